/*
 * 代替品（スタブ）: Google の APK 拡張ファイル ダウンローダーライブラリ。
 * このプロジェクトが呼ぶメンバーだけを、呼び出し側から書き起こしたもの。
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import jp.co.obnonix.Geten.R;

public class Helpers {

	/**
	 * 拡張ファイル名 main.<バージョン>.<パッケージ名>.obb（false なら patch.）
	 */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/**
	 * 外部ストレージ上のアプリのOBBフォルダにおける保存先
	 */
	public static String generateSaveFileName(Context c, String fileName) {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/obb/" + c.getPackageName() + "/" + fileName).getPath();
	}

	/**
	 * ファイルがあり、サイズが一致するか。一致しなければ指定時のみ削除する。
	 */
	public static boolean doesFileExist(Context c, String fileName, long fileSize,
			boolean deleteFileOnMismatch) {
		final File file = new File(generateSaveFileName(c, fileName));
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}

	/**
	 * サービスが送る状態の文字列リソースID
	 */
	public static int getDownloaderStringResourceIDFromState(int state) {
		// The library maps each downloader state to a string; this stub maps only two and gives
		// state_unknown for the rest.
		switch (state) {
		case IDownloaderClient.STATE_COMPLETED:
			return R.string.state_completed;
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			return R.string.state_failed_unlicensed;
		default:
			return R.string.state_unknown;
		}
	}
}
