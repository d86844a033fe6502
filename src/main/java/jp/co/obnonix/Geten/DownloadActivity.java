/*
 * Gates the game's start on its main expansion (OBB) file. onCreate checks that the file exists
 * with the expected size; if it does not, onCreate starts ResourceDownloaderService and shows
 * progress through the downloader client stub. Once the file is present, either at launch or when
 * the download reports completion, mountObbAndStartGame mounts it through StorageManager and
 * launches Geten with the mount path in the ObbMountPath extra. A three-second timer guards the
 * mount: if the OBB listener has not fired by then, a restart broadcast is scheduled and the
 * process is killed. The flag obbStateChanged is shared between that listener and the timer
 * thread.
 */
package jp.co.obnonix.Geten;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Process;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jp.co.obnonix.Geten.com.LogUtiles;
import jp.co.obnonix.Geten.receiver.RestartReceiver;
import jp.co.obnonix.Geten.service.ResourceDownloaderService;

public class DownloadActivity extends Activity implements IDownloaderClient {
	/**
	 * Describes one expected expansion file: whether it is the main file, its version code and its
	 * exact byte size, which expansionFilesDelivered compares against the file on disk.
	 */
	private static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	public static final String LOG_TAG = DownloadActivity.class
			.getSimpleName();

	/**
	 * Holds only the main file; the slot is filled in onCreate before expansionFilesDelivered
	 * reads it.
	 */
	private final XAPKFile[] xAPKS = new XAPKFile[1];

	private ProgressBar mProgressBar;
	/**
	 * Stays null unless a download was started, so onStart and onStop connect or disconnect only
	 * in that case.
	 */
	private IStub mDownloaderClientStub;
	/**
	 * Proxy to the download service, set in onServiceConnected.
	 */
	private IDownloaderService mRemoteService;

	/**
	 * Written by the OBB listener and read by the watchdog timer thread; it is cleared before each
	 * mount attempt so an earlier true cannot suppress the restart.
	 */
	private boolean obbStateChanged;

	/** StorageManager は弱参照でしか持たないので、マウント結果が届くまでここで持つ */
	private OnObbStateChangeListener obbListener;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final int fileVersion = getExpansionFileVersion();
		// The expected size comes from a string resource parsed as a long, so a non-numeric value
		// throws NumberFormatException here.
		xAPKS[0] = new XAPKFile(true, fileVersion,
				Long.parseLong(getString(R.string.expansion_file_length)));

		setContentView(R.layout.activity_download);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mProgressBar = findViewById(R.id.progressBar1);
		// Stays indeterminate until the first onDownloadProgress call supplies real byte counts.
		mProgressBar.setIndeterminate(true);

		final ImageView fileDlView = findViewById(R.id.imageView_file_dl);
		findViewById(R.id.file_refresh0).setVisibility(View.INVISIBLE);
		fileDlView.setVisibility(View.GONE);

		try {
			if (!expansionFilesDelivered()) {
				LogUtiles.i(LOG_TAG, "expansion file is not downloaded.");

				fileDlView.setVisibility(View.VISIBLE);

				final Intent launchIntent = getIntent();
				final Intent intentToLaunchThisActivityFromNotification = new Intent(
						this, DownloadActivity.class);
				// The notification re-opens this activity with the launch intent's action and
				// categories; CLEAR_TOP removes activities above an existing instance instead of
				// stacking a new one.
				intentToLaunchThisActivityFromNotification
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
				// getCategories returns null when the launch intent has no categories, hence the
				// check.
				if (launchIntent.getCategories() != null) {
					for (final String category : launchIntent.getCategories()) {
						intentToLaunchThisActivityFromNotification.addCategory(category);
					}
				}

				final PendingIntent pendingIntent = PendingIntent
						.getActivity(this, 0,
								intentToLaunchThisActivityFromNotification,
								PendingIntent.FLAG_UPDATE_CURRENT);

				// Start the download service (if required)
				final int startResult = DownloaderClientMarshaller
						.startDownloadServiceIfRequired(this, pendingIntent,
								ResourceDownloaderService.class);
				LogUtiles.i(LOG_TAG, "startResult = " + startResult);

				// If download has started, initialize this activity to show
				// download progress
				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					LogUtiles.i(LOG_TAG, "download required");
					initializeDownloadUI();
				} else {
					LogUtiles.i(LOG_TAG, "download not required");

					// If the download wasn't necessary, fall through to start
					// the app
					fileDlView.setVisibility(View.VISIBLE);
					// The service found nothing to fetch, so the file is mounted right away.
					mountObbAndStartGame();
				}

			} else {
				LogUtiles.i(LOG_TAG, "obb already exists");

				mountObbAndStartGame();
			}
		} catch (final PackageManager.NameNotFoundException e) {
			LogUtiles.e(LOG_TAG, e);
			// Rethrowing as RuntimeException ends the activity with a crash instead of continuing
			// without the file.
			throw new RuntimeException(e);
		}
	}

	private int getExpansionFileVersion() {
		return this.getResources().getInteger(
				R.integer.expansion_file_version);
	}

	/**
	 * Reuses an existing mount if there is one; otherwise it mounts asynchronously and relies on
	 * the listener to launch Geten and finish this activity.
	 */
	private void mountObbAndStartGame() {
		final String fileName = Helpers.getExpansionAPKFileName(this, true,
				getExpansionFileVersion());

		final String obbPath = Helpers.generateSaveFileName(this, fileName);

		final StorageManager stmgr = (StorageManager) getSystemService(STORAGE_SERVICE);

		boolean mountOK = false;
		// If the file is already mounted, Geten starts at once with the current mount path and
		// this activity finishes, skipping the timer and the listener.
		if (stmgr.isObbMounted(obbPath)) {
			LogUtiles.i(LOG_TAG, "obb is already mounted");
			final Intent i = new Intent(DownloadActivity.this, Geten.class);
			final String mountPath = stmgr.getMountedObbPath(obbPath);
			i.putExtra("ObbMountPath", mountPath);
			startActivity(i);
			finish();

			mountOK = true;
		}
		if (mountOK == false) {
			LogUtiles.i(LOG_TAG, "try obb mount");

			obbStateChanged = false;

			// Watchdog that fires once, three seconds later, on the Timer's own thread.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// 自分自身を止める（タイマーのスレッドも終わらせる）
					timer.cancel();

					// If no listener callback arrived within three seconds, an RTC alarm sends
					// RestartReceiver a broadcast one second later, then the process kills itself,
					// so the broadcast arrives after this process is gone.
					if (obbStateChanged == false) {
						// 再起動動作
						LogUtiles.w(LOG_TAG, "マウントされていない!");
						final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						final Intent intent = new Intent(DownloadActivity.this,
								RestartReceiver.class);
						final PendingIntent operation = PendingIntent
								.getBroadcast(DownloadActivity.this, 0, intent,
										0);
						alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()+1000, operation);

						// プロセス終了
						Process.killProcess(Process.myPid());
					} else {
						LogUtiles.i(LOG_TAG, "マウントされたかも!");
					}
				}
			}, TimeUnit.SECONDS.toMillis(3));

			obbListener = new OnObbStateChangeListener() {

				@Override
				public void onObbStateChange(final String path,
						final int state) {
					// Set before anything else so the watchdog, if it has not fired yet, takes the
					// non-restart branch whatever the mount state turns out to be.
					obbStateChanged = true;
					LogUtiles.d(LOG_TAG, "path = " + path + " state = " + state);
					if (state == OnObbStateChangeListener.MOUNTED) {
						final StorageManager stmgr = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
						// A slash is appended so the path handed to Geten ends with a separator.
						final String mountPath = stmgr.getMountedObbPath(path)
								+ "/";
						LogUtiles.d(LOG_TAG, "mountPath = " + mountPath);

						final Intent i = new Intent(DownloadActivity.this,
								Geten.class);
						i.putExtra("ObbMountPath", mountPath);
						startActivity(i);
					} else {
						LogUtiles.e(LOG_TAG, "マウント失敗");
						showToast("起動に失敗しました");
					}
					// Finishes on success and failure alike; after a failure only the toast
					// remains on screen.
					DownloadActivity.this.finish();
				}
			};
			stmgr.mountObb(obbPath, null, obbListener);
		}
	}

	@Override
	protected void onStart() {
		// Connecting before super.onStart binds the stub to the download service each time the
		// activity starts; onStop undoes it.
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(this);
			LogUtiles.i(LOG_TAG, "downloader client stub connect");
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
			LogUtiles.i(LOG_TAG, "downloader client stub disconnect");
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressBar != null) {
			mProgressBar = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed so the user cannot leave this screen while the download or mount is in
		// progress.
		return;
	}

	/**
	 * ダウンロードサービスと接続したときに呼ばれます。
	 */
	@Override
	public void onServiceConnected(final Messenger m) {
		LogUtiles.i(LOG_TAG, "onServiceConnected messenger = " + m);

		// Registers this client's messenger with the service so that state and progress callbacks
		// reach this activity; the stub is non-null here because this callback follows the stub's
		// connect in onStart.
		this.mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		this.mRemoteService.onClientUpdated(this.mDownloaderClientStub
				.getMessenger());
	}

	/**
	 * ダウンロード状態が変化する度に呼ばれます。
	 */
	@Override
	public void onDownloadStateChanged(final int newState) {
		LogUtiles.i(LOG_TAG, "onDownloadStateChanged newState = " + newState);

		LogUtiles.i(LOG_TAG, " "
				+ getString(Helpers.getDownloaderStringResourceIDFromState(newState)));

		// Only STATE_COMPLETED is acted on; every other state is just logged.
		switch (newState) {
		case IDownloaderClient.STATE_COMPLETED:
			mProgressBar.setProgress(100);

			final ImageView fileDlView = findViewById(R.id.imageView_file_dl);
			fileDlView.setVisibility(View.GONE);

			// Completion runs the same mount path as a launch that finds the file already present.
			mountObbAndStartGame();
			break;
		}
	}

	/**
	 * ダウンロードの進捗情報が変化した場合にコールされます。
	 */
	@Override
	public void onDownloadProgress(final DownloadProgressInfo progress) {
		LogUtiles.d(LOG_TAG, "onDownloadProgress overall="
				+ progress.mOverallProgress + " overallTotal="
				+ progress.mOverallTotal);

		// For example, 2,500,000 of 10,000,000 bytes gives 2,500,000 × 100.0 / 10,000,000 = 25;
		// the double is truncated to an int percentage.
		mProgressBar.setIndeterminate(false);
		mProgressBar.setMax(100);
		mProgressBar
				.setProgress((int) (progress.mOverallProgress * 100.0 / progress.mOverallTotal));
	}

	/**
	 * 期待されているOBBファイル群がデバイス上に配置済みかどうかを 調べます。
	 *
	 * @return 妥当なOBBファイル全てがデバイス上に配置済みの場合には真。
	 */
	private boolean expansionFilesDelivered() {

		// Returns false at the first file that is missing or whose size differs from mFileSize,
		// because doesFileExist checks both existence and size.
		for (final XAPKFile xf : xAPKS) {
			final String fileName = Helpers.getExpansionAPKFileName(this,
					xf.mIsMain, xf.mFileVersion);

			LogUtiles.i(LOG_TAG,
					"expansion file name = " + new File(Helpers.generateSaveFileName(
							this, fileName)));
			if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false)) {
				return false;
			}

		}
		return true;
	}

	/**
	 * Create the downloader client stub; it is connected in onStart.
	 */
	private void initializeDownloadUI() {
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
				ResourceDownloaderService.class);
	}

	private void showToast(String text) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// Inflated with no parent because the Toast takes ownership of the view.
		View layout = inflater.inflate(R.layout.toaat_01,
				null);

		TextView textbox = layout.findViewById(R.id.toast_text);
		textbox.setText(text);

		// A toast with a custom view, centred on screen and shown for the long duration.
		Toast toast = new Toast(this);
		toast.setView(layout);

		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
