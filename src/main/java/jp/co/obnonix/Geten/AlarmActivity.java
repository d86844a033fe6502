/*
 * Shows a full-screen alarm. It wakes the screen, lifts the keyguard, paints a decrypted
 * background for the alarm's character, shows the message, optionally vibrates, and plays a voice
 * file several times in a row. onCreate reads the mount path and AlartBean from the starting
 * intent and sets all of this up. A listener chain (completion, seekTo, seek complete, start)
 * replays the sound until count reaches LOOP_MAX. The buttons, the end of the loop and a missing
 * or unplayable sound file all end in finish(), which frees the player, wake lock and keyguard
 * lock. Snooze paths register with Alarms and post a notification keyed by the alarm id.
 */
package jp.co.obnonix.Geten;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.co.obnonix.Geten.bean.AlartBean;
import jp.co.obnonix.Geten.com.ConstantDefine;
import jp.co.obnonix.Geten.com.LogUtiles;
import jp.co.obnonix.Geten.receiver.AlarmReceiver;
import jp.co.obnonix.Geten.util.Alarms;
import jp.co.obnonix.Geten.util.FileEncrypter;

import org.apache.commons.lang3.StringUtils;

public class AlarmActivity extends Activity {


	// ログ用
	private static final String LOG_TAG = AlarmActivity.class.getSimpleName();
	// アラーム音ループ数
	private static final int LOOP_MAX = 7;
	private static final int index = 1;

	/**
	 * Vibrator pattern of alternating off and on durations in milliseconds, starting with a
	 * zero-length pause; vibrate(pattern, 0) loops it from element 0 until cancel() in onDestroy.
	 */
	private static final long[] pattern = {0, 60, 130, 60, 130, 60, 340, 60,
			130, 60, 130, 60, 340, 60, 130, 60, 130, 60, 130, 60, 130, 60, 130,
			60, 130, 60, 1000};

	// ボリューム調整
	private int iVolume;
	private float leftVolume, rightVolume;

	// オーディオコントローラー
	private MediaPlayer mediaPlayer;
	// ループカウンタ
	private int count;

	// バイブレーター
	private Vibrator vib;

	// アラーム情報
	private AlartBean mAlartBean;

	// スリープロック
	private WakeLock wakelock;
	private KeyguardLock keylock;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

		// スリープ禁止
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the alarm fires, and ON_AFTER_RELEASE
		// keeps it lit briefly after finish() releases the lock.
		wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "disableLock");
		wakelock.acquire();

		// スクリーンロックの解除
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		keylock = km.newKeyguardLock("disableLock");
		// The keyguard stays disabled until finish() calls reenableKeyguard on this same lock.
		keylock.disableKeyguard();

		leftVolume = rightVolume = 1f;

		Intent startIntet = getIntent();

		String mount_path = startIntet.getStringExtra(ConstantDefine.EXTRA_MOUNT_PATH);

		// The bean is dereferenced from here on without a null check, so every start intent must
		// carry EXTRA_ALARM_DATA.
		mAlartBean = (AlartBean) startIntet.getSerializableExtra(ConstantDefine.EXTRA_ALARM_DATA);

		/**
		 * 背景設定
		 */
		int iCharaId = mAlartBean.getCharacterId();
		// Character ids 5 and 6 swap background images; other ids pass through unchanged, e.g. id
		// 5 loads bg_clock_06_00.pg and id 3 loads bg_clock_03_00.pg.
		if (iCharaId == 5) {
			iCharaId = 6;
		} else if (iCharaId == 6) {
			iCharaId = 5;
		}

		File fbg = new File(mount_path,
				"crono/gallery/bg_clock_0" + iCharaId + "_00.pg");
		String bgfile = fbg.getAbsolutePath();

		String vofile = null;
		if (StringUtils.isNotBlank(bgfile)) {
			byte[] dstOutBg = null;
			Bitmap bmp = null;

			// 複合化処理
			FileEncrypter encrypter = new FileEncrypter("YOUR_16_CHAR_KEY");
			// A failed decryption is only logged; dstOutBg stays null and the layout's own
			// background is kept.
			try {
				dstOutBg = encrypter.decrypt(new File(bgfile));
			} catch (Exception e) {
				LogUtiles.e(LOG_TAG, e);
			}

			if (dstOutBg != null) {
				bmp = BitmapFactory.decodeByteArray(dstOutBg, 0, dstOutBg.length);

				View alertImage = findViewById(R.id.alert_message_background);
				Drawable d = new BitmapDrawable(getResources(), bmp);
				alertImage.setBackgroundDrawable(d);
			}
		}

		// スヌーズ機能
		if (!(mAlartBean.isSnooze())) {
			// Without snooze the button is both disabled and removed from the layout, so
			// onClickSnooz cannot be reached.
			Button snooz = findViewById(R.id.snooze);
			snooz.setEnabled(false);
			snooz.setVisibility(View.GONE);
		}

		// バイブレーター設定
		if (mAlartBean.isAlaram_vibrate()) {
			vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vib.vibrate(pattern, 0);
		}

		// メッセージ設定
		TextView tv = findViewById(R.id.alarm_aert_text);
		tv.setText(mAlartBean.getAlert_message());

		// サウンド設定
		File fSound = new File(mount_path, "sound/voice/chrono/"
				+ mAlartBean.getSound_file_name());
		// 音声ファイル
		vofile = fSound.getAbsolutePath();

		// If the sound file is absent, the else branch closes the screen at once; vibration then
		// stops in onDestroy.
		if (StringUtils.isNotBlank(vofile) && fSound.isFile()) {
			LogUtiles.i(LOG_TAG, "Alarm_id:" + mAlartBean.getAlarm_id()
					+ " file:" + vofile);

			FileInputStream fis = null;

			// 音声設定
			mediaPlayer = new MediaPlayer();
			try {
				try {
					fis = new FileInputStream(vofile);
					// The stream is closed in the finally block below once setDataSource has taken
					// the descriptor, and the player keeps playing from its own copy.
					mediaPlayer.setDataSource(fis.getFD());
					// 対象外ストリーム
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					// Looping is off because repeats are counted by hand in the completion
					// listener.
					mediaPlayer.setLooping(false);
					mediaPlayer
							.setOnCompletionListener(new OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									// count starts at 0 and rises once per finished play, so with
									// LOOP_MAX 7 the sound plays 8 times: the first play plus 7
									// replays (count 0 to 7). After the eighth play the screen
									// closes and, as with the snooze button, a snooze is
									// registered only when enabled.
									if (count < LOOP_MAX) {
										count++;
										// seekTo is asynchronous; playback restarts in
										// onSeekComplete, not here.
										mediaPlayer.seekTo(0);
									} else {
										mediaPlayer.release();
										finish();
										// スヌーズ有効の場合
										if (mAlartBean.isSnooze()) {
											// アラーム設定を登録
											Alarms.addSnooze(
													getApplicationContext(),
													mAlartBean);
											setNotification();
										}

									}
								}
							});
					mediaPlayer
							.setOnSeekCompleteListener(new OnSeekCompleteListener() {

								@Override
								public void onSeekComplete(MediaPlayer mp) {
									mediaPlayer.start();
								}
							});
					mediaPlayer
							.setOnPreparedListener(new OnPreparedListener() {

								@Override
								public void onPrepared(MediaPlayer mp) {
									// Nothing else in onCreate calls start(), so the first play
									// depends on this listener.
									mediaPlayer.start();
								}
							});
					// On an IOException here the screen closes the same way as for a missing file.
					mediaPlayer.prepare();
				} catch (IOException e) {
					LogUtiles.e(LOG_TAG, e);
					// 再生できないファイルでも、ファイル無しと同じくすぐ閉じる
					finish();
				} finally {
					if (fis != null) {
						fis.close();
					}
				}
			} catch (IOException e) {
			}
		} else {
			LogUtiles.w(LOG_TAG, "ファイル無し " + vofile);
			// 終了処理
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 停止
		if (vib != null && vib.hasVibrator()) {
			vib.cancel();
		}

		// アプリが残っている場合は
		if (!isTaskRoot()) {
			// Runs only when other activities of this task sit below the alarm, so the list they
			// show is refreshed.
			Geten.reloadAlarmList();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Closes with a fade-out and no enter animation for the screen beneath.
		overridePendingTransition(0, R.anim.fadeout);

		// Each release is guarded so finish() can be reached from the buttons, the loop end and
		// onCreate's failure paths.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// スリープ
		if (wakelock != null && wakelock.isHeld()) {
			wakelock.release();
		}

		if (keylock != null) {
			keylock.reenableKeyguard();
		}
	}

	/**
	 * Back is ignored so the alarm can only be ended through the dismiss or snooze button.
	 */
	@Override
	public void onBackPressed() {
		// BackKey無効
	}

	/**
	 * 終了ボタン
	 * 
	 * @param v
	 */
	public void onClickDismiss(View v) {
		stopPlayer();
		// 通知を削除する
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The notification id is the alarm id, the same id setNotification posts under, so this
		// also clears a pending snooze notice.
		notificationManager.cancel(mAlartBean.getAlarm_id());
		// トースト
		showToast(getString(R.string.alarm_release));
		finish();
	}

	/**
	 * スヌーズボタン
	 * 
	 * @param v
	 */
	public void onClickSnooz(View v) {
		// スヌーズを登録
		Alarms.addSnooze(getApplicationContext(), mAlartBean);
		// stopPlayer nulls the field, so finish() below finds nothing left to release.
		stopPlayer();
		setNotification();
		finish();
	}

	/**
	 * Builds the label with an unpadded hour and a two-digit minute, e.g. hour 7, minute 5 gives
	 * "スヌーズ設定中(7:05)".
	 */
	private void setNotification() {

		// 例　スヌーズ設定中(17:54)
		final String label = "スヌーズ設定中(" + mAlartBean.getAlarm_hour() + ":"
				+ StringUtils.leftPad(String.valueOf(mAlartBean.getAlarm_minutes()), 2, "0") + ")";
		// 通知文
		final String messeage = "タップでスヌーズを解除します。";

		// Alarmマネージャーで使うためURIを作る
		final Uri uri = ContentUris.withAppendedId(Alarms.getAlarmUri(),
				mAlartBean.getAlarm_id());

		// インテント
		final Intent intent = new Intent(AlarmActivity.this,
				AlarmReceiver.class);
		intent.setAction(Alarms.ALARM_CANCEL_SNOOZE);
		// The id in the data URI keeps intents for different alarms distinct when broadcasts are
		// matched.
		intent.setData(uri);
		// The alarm id is also the PendingIntent request code, so each alarm gets its own pending
		// broadcast to AlarmReceiver.
		intent.putExtra("ALARM_ID", mAlartBean.getAlarm_id());

		// アラーム通知時にインテントの解析を行う
		final PendingIntent pendingintent = PendingIntent.getBroadcast(
				AlarmActivity.this, mAlartBean.getAlarm_id(), intent, 0);

		// 通知バーの設定
		final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		final Notification notification = new Notification(
				R.drawable.ic_launcher, label, 0);
		notification.setLatestEventInfo(AlarmActivity.this, label, messeage,
				pendingintent);

		// Ongoing keeps the notice from being swiped away; auto-cancel removes it once it is
		// tapped to cancel the snooze.
		notification.flags |= Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(mAlartBean.getAlarm_id(), notification);

		// トースト
		final String msg = "スヌーズを設定しました。\n" + mAlartBean.getAlarm_snooze() + "分後に再通知されます。";
		// The toast states the snooze interval in minutes from the bean.
		showToast(msg);
	}

	/**
	 * プレイヤー停止
	 */
	private void stopPlayer() {
		// Nulling the field after release keeps finish() from releasing the same player twice.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void showToast(String message) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No parent is passed because the view becomes the toast's own content.
		View view = inflater.inflate(R.layout.toaat_01, null);

		TextView toastText = view.findViewById(R.id.toast_text);
		toastText.setText(message);

		// トーストの表示
		Toast toast = new Toast(this);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		// Centers the custom toast on the screen with no offset.
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
				0, 0);
		toast.show();
	}
}
