/*
 * Robolectric tests for the launcher flow, which depends on the expansion file. When the file is
 * missing, DownloadActivity starts and binds ResourceDownloaderService and shows download
 * progress. When a file of the expected length exists, it is mounted and Geten starts with the
 * mount path. A file that cannot be mounted shows a toast, and a mount with no answer within three
 * seconds arms a restart alarm and kills the process. The download alarm and restart receivers are
 * also covered.
 */
package jp.co.obnonix.Geten;

import static jp.co.obnonix.Geten.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.obnonix.Geten.receiver.ResourceDownloadAlarmReceiver;
import jp.co.obnonix.Geten.receiver.RestartReceiver;
import jp.co.obnonix.Geten.service.ResourceDownloaderService;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMessenger;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

	/** ホーム画面のように MAIN/LAUNCHER で起動する */
	private ActivityController<DownloadActivity> launch() {
		// The launch intent resolved from the manifest must point at DownloadActivity.
		final Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(DownloadActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(DownloadActivity.class, launcher);
	}

	/** Android のように、開始を頼まれたダウンロードサービスを起動してバインドできるようにする */
	private DownloadActivity launchWithDownloadService() throws Exception {
		// create() alone must ask for the download service, before start and resume.
		final ActivityController<DownloadActivity> controller = launch().create();
		assertEquals(ResourceDownloaderService.class.getName(),
				shadowOf(app()).peekNextStartedService().getComponent().getClassName());
		Start.startServices(app());
		final DownloadActivity activity = controller.start().resume().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private long expansionLength() {
		// The expected file length comes from a string resource; files made with this length count
		// as downloaded.
		return Long.parseLong(app().getString(R.string.expansion_file_length));
	}

	private Intent startedGeten(DownloadActivity activity) {
		// Idling first lets the mount callback run and record the start of Geten.
		shadowOf(Looper.getMainLooper()).idle();
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(Geten.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void noExpansionFileShowsDownloadAndTheLicenceIsRefused() throws Exception {
		// With no file and a refused licence, the progress bar stays indeterminate, the download
		// image stays visible and Geten is not started.
		final DownloadActivity activity = launchWithDownloadService();

		final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressBar1);
		assertTrue(progress.isIndeterminate());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView_file_dl).getVisibility());
		assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
		// サービスからクライアントへ最後に届いたのはライセンス拒否の状態
		final Message last = ShadowMessenger.getLastMessageSent();
		final int state = last.getData().getInt(DownloaderClientMarshaller.PARAM_NEW_STATE);
		assertEquals(IDownloaderClient.STATE_FAILED_UNLICENSED, state);
		assertEquals("ライセンスを確認できないためダウンロードできません",
				activity.getString(Helpers.getDownloaderStringResourceIDFromState(state)));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		// Stopping the activity must release the single service binding.
		activity.onStop();
		assertEquals(0, shadowOf(app()).getBoundServiceConnections().size());
	}

	@Test
	public void expansionFileIsMountedAndGetenStarts() throws Exception {
		final File obb = TestSupport.makeObb(expansionLength(), "sound/bgm.txt", new byte[] {1});
		final ActivityController<DownloadActivity> controller = launch().create();
		// マウント中にガベージコレクションが走っても結果は届く
		System.gc();
		final DownloadActivity activity = controller.start().resume().visible().get();

		// A fresh mount passes the mounted path plus "/", the stored file is readable under it,
		// the activity finishes and no download service is started.
		final Intent geten = startedGeten(activity);
		final String mountPath = geten.getStringExtra("ObbMountPath");
		assertTrue(mountPath.endsWith("/"));
		assertTrue(new File(mountPath, "sound/bgm.txt").isFile());
		final StorageManager storage = (StorageManager) app().getSystemService(Context.STORAGE_SERVICE);
		assertEquals(storage.getMountedObbPath(obb.getPath()) + "/", mountPath);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void alreadyMountedPassesThePathAsReturned() throws Exception {
		final File obb = TestSupport.makeObb(expansionLength());
		final StorageManager storage = (StorageManager) app().getSystemService(Context.STORAGE_SERVICE);
		storage.mountObb(obb.getPath(), null, new OnObbStateChangeListener() {
		});
		// An OBB that is already mounted passes the path exactly as returned, with no "/" added.
		final DownloadActivity activity = launch().setup().get();

		assertEquals(storage.getMountedObbPath(obb.getPath()),
				startedGeten(activity).getStringExtra("ObbMountPath"));
	}

	@Test
	public void mountFailureShowsToastAndFinishes() throws Exception {
		// 長さは合っているが OBB として読めないファイル
		final File obb = TestSupport.obbFile();
		obb.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(obb)) {
			// A zero-filled file of the right length passes the length check but fails to mount.
			out.write(new byte[(int) expansionLength()]);
		}
		final DownloadActivity activity = launch().setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		final Toast toast = ShadowToast.getLatestToast();
		assertEquals("起動に失敗しました", ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
		assertEquals(Toast.LENGTH_LONG, toast.getDuration());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noMountAnswerWithinThreeSecondsRestartsTheProcess() throws Exception {
		TestSupport.makeObb(expansionLength());
		final long before = System.currentTimeMillis();
		// メインルーパーを回さずに onCreate だけを呼ぶので、マウント結果は届かない
		final DownloadActivity activity = launch().get();
		ShadowInstrumentation.getInstrumentation().callActivityOnCreate(activity, null);
		Thread.sleep(4000);

		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 3000 + 1000);
		assertEquals(RestartReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void licensedDownloadShowsProgressThenMountsOnCompletion() throws Exception {
		final DownloadActivity activity = launchWithDownloadService();
		final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressBar1);

		// 25,000,000 of 100,000,000 bytes shows 25, and the bar stops being indeterminate.
		activity.onDownloadProgress(new DownloadProgressInfo(100000000L, 25000000L));
		assertFalse(progress.isIndeterminate());
		assertEquals(25, progress.getProgress());

		TestSupport.makeObb(expansionLength());
		// Completion with the file in place sets the bar to 100, hides the download image and
		// starts Geten.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertEquals(100, progress.getProgress());
		assertEquals(View.GONE, activity.findViewById(R.id.imageView_file_dl).getVisibility());
		assertTrue(startedGeten(activity).getStringExtra("ObbMountPath").endsWith("/"));
	}

	@Test
	public void downloadAlarmStartsTheServiceOnlyWhileTheFileIsMissing() throws Exception {
		// The first broadcast, with no file present, starts the service; after the file exists,
		// the same broadcast starts nothing.
		app().sendBroadcast(new Intent(app(), ResourceDownloadAlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ResourceDownloaderService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());

		TestSupport.makeObb(expansionLength());
		app().sendBroadcast(new Intent(app(), ResourceDownloadAlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void restartReceiverStartsTheLauncherInANewTask() {
		app().sendBroadcast(new Intent(app(), RestartReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();

		final Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), started.getComponent().getClassName());
		// The start comes from a receiver, not an activity, so the intent must carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
