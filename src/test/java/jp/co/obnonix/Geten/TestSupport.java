/*
 * Shared test setup: a log of the "native " lines printed to standard output, helpers that build a
 * main OBB zip where the downloader Helpers expect it, and a launcher that starts Geten with an
 * ObbMountPath extra.
 */
package jp.co.obnonix.Geten;

import android.app.Application;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * テストの共通処理: ネイティブ代替品の出力の記録、OBBの作成、Geten の起動。
 */
public class TestSupport {

	/** ネイティブ代替品が System.out に出した行 */
	public static final List<String> NATIVE_CALLS = new CopyOnWriteArrayList<String>();

	static {
		// Standard output is replaced once, when this class loads; only println(String) is
		// inspected, and lines starting with "native " are logged without that prefix while still
		// being printed. The copy-on-write list lets lines added from other threads be compared
		// without a ConcurrentModificationException.
		System.setOut(new PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				if (line != null && line.startsWith("native ")) {
					NATIVE_CALLS.add(line.substring("native ".length()));
				}
				super.println(line);
			}
		});
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Helpers が示す場所の main OBB */
	public static File obbFile() {
		// The name comes from Helpers for the main expansion file at the version in
		// R.integer.expansion_file_version.
		final int version = app().getResources().getInteger(R.integer.expansion_file_version);
		return new File(Helpers.generateSaveFileName(app(), Helpers.getExpansionAPKFileName(app(), true, version)));
	}

	/**
	 * 名前と中身の組を入れたOBB（zip）を作る。length が 0 より大きければ zip のコメントで長さを合わせる。
	 */
	public static File makeObb(long length, Object... entries) throws Exception {
		// The zip is first written without a comment to learn its size, then rewritten with a
		// comment of spaces filling the gap; a 300-byte zip and a length of 1000 give a 700-space
		// comment and a 1000-byte file. length must not be below that first size, and the comment
		// cannot exceed 65535 bytes.
		final File obb = obbFile();
		obb.getParentFile().mkdirs();
		writeZip(obb, "", entries);
		if (length > 0) {
			writeZip(obb, new String(new char[(int) (length - obb.length())]).replace('\0', ' '), entries);
		}
		return obb;
	}

	private static void writeZip(File file, String comment, Object... entries) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// entries alternates name strings and byte-array contents, so its count must be even.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				zip.write((byte[]) entries[i + 1]);
				zip.closeEntry();
			}
			zip.setComment(comment);
		}
	}

	/** ゲームのように "ObbMountPath" を付けて Geten を起動する */
	public static Geten startGeten(String mountPath) {
		final Intent intent = new Intent(app(), Geten.class);
		intent.putExtra("ObbMountPath", mountPath);
		// The log is emptied before setup, so anything Geten prints while starting is kept.
		NATIVE_CALLS.clear();
		return Robolectric.buildActivity(Geten.class, intent).setup().get();
	}
}
