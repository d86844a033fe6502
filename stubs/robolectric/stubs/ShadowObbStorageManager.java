/*
 * 代替品（スタブ）: 端末のOBBマウントサービス。Robolectric の StorageManager のシャドウ。
 * OBB（ここでは OBB イメージの代わりの zip）をアプリのフォルダに展開して「マウント」し、
 * 結果（MOUNTED かエラー）をメインルーパーでリスナーに返す。端末と同じく、リスナーは弱参照でしか持たない。
 */
package stubs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {

	/** OBBのパス → マウント先 */
	private static final Map<String, String> sMounted = new HashMap<String, String>();

	/**
	 * Android mounts the file as an OBB image, using the key for encrypted ones, and rejects a
	 * null listener; this shadow ignores the key, unpacks the file as a zip into the app's obb
	 * folder and accepts a null listener.
	 */
	@Implementation
	protected boolean mountObb(final String rawPath, String key, final OnObbStateChangeListener listener) {
		final File mountDir = new File(RuntimeEnvironment.getApplication().getDir("obb", Context.MODE_PRIVATE),
				new File(rawPath).getName());
		int state;
		try {
			unzip(new File(rawPath), mountDir);
			sMounted.put(rawPath, mountDir.getAbsolutePath());
			state = OnObbStateChangeListener.MOUNTED;
		} catch (Exception e) {
			state = OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
		}
		final int result = state;
		final WeakReference<OnObbStateChangeListener> ref = new WeakReference<OnObbStateChangeListener>(listener);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final OnObbStateChangeListener held = ref.get();
				if (held != null) {
					held.onObbStateChange(rawPath, result);
				}
			}
		});
		return true;
	}

	@Implementation
	protected boolean isObbMounted(String rawPath) {
		return sMounted.containsKey(rawPath);
	}

	@Implementation
	protected String getMountedObbPath(String rawPath) {
		return sMounted.get(rawPath);
	}

	@Resetter
	public static void reset() {
		ShadowStorageManager.reset();
		sMounted.clear();
	}

	private static void unzip(File obb, File dir) throws Exception {
		try (ZipFile zip = new ZipFile(obb)) {
			final Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				final File out = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
