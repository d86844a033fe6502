/*
 * 起動（README の起動コマンド）: Robolectric を端末の代わりにしてアプリを起動する。
 * ホーム画面のようにマニフェストの MAIN/LAUNCHER を起動し、Android のように
 * 開始を頼まれたサービスを起動・バインドし、前面に来た画面とその表示を出力する。
 * -Dobb=ファイル を付けると、その拡張ファイル（OBB の代わりの zip）を Helpers の場所に置いてから起動する。
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.co.obnonix.Geten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMessenger;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final String obb = System.getProperty("obb");
		if (obb != null && obb.length() > 0) {
			final int version = app.getResources().getInteger(R.integer.expansion_file_version);
			final File saved = new File(Helpers.generateSaveFileName(app,
					Helpers.getExpansionAPKFileName(app, true, version)));
			saved.getParentFile().mkdirs();
			Files.copy(new File(obb).toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println("expansion file: " + saved);
		}

		// ホーム画面: MAIN/LAUNCHER の画面を起動する
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int i = 0; i < 10 && next != null; i++) {
			final Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, next).create();
			// Android runs a requested service start later on the main thread, not in the middle
			// of the requesting screen's start-up; here services start right after the screen's
			// create and before its start.
			startServices(app);
			final Activity activity = controller.start().resume().visible().get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("front: " + screen.getSimpleName() + (next.getExtras() != null ? " " + next.getExtras() : ""));
			print(activity.getWindow().getDecorView(), "  ");
			if (ShadowMessenger.getLastMessageSent() != null) {
				final int state = ShadowMessenger.getLastMessageSent().getData()
						.getInt(DownloaderClientMarshaller.PARAM_NEW_STATE);
				System.out.println("  download state: " + app.getString(Helpers.getDownloaderStringResourceIDFromState(state)));
			}
			final Toast toast = ShadowToast.getLatestToast();
			if (toast != null) {
				System.out.println("  toast: " + ((TextView) toast.getView().findViewById(R.id.toast_text)).getText());
			}
			next = shadowOf(app).getNextStartedActivity();
		}
	}

	/** Android のように、開始を頼まれたサービスを起動し、バインドできるようにする */
	@SuppressWarnings("unchecked")
	public static void startServices(Application app) throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			final Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Android keeps one instance per service and passes each new start to it with a rising
			// start id; here each start request builds a new instance, always with start id 1 and
			// no flags, and registers its onBind binder for bindService.
			final Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
			shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
			System.out.println("service started: " + cls.getSimpleName());
		}
	}

	/** 画面に見えているものを出力する */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		final String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
				? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView) {
			System.out.println(indent + name + " text: " + ((TextView) view).getText());
		} else if (view instanceof ProgressBar) {
			final ProgressBar bar = (ProgressBar) view;
			System.out.println(indent + name + (bar.isIndeterminate() ? " progress: indeterminate"
					: " progress: " + bar.getProgress() + "/" + bar.getMax()));
		} else if (view instanceof ImageView && name.length() > 0) {
			System.out.println(indent + name + " image shown");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
