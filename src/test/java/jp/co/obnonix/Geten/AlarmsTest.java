/*
 * Robolectric tests for the alarm flow. setUp creates the game's alarm table and each test inserts
 * rows. Alarms are armed through Geten.addAlarm, a boot broadcast or firing an alert, and then
 * checked against the shadow AlarmManager by the alarm's data URI. fixLocalNow moves the default
 * time zone so the current instant becomes a chosen local weekday and hour, and localTime gives
 * the expected trigger times from that point. Firing an alert mounts the OBB and starts
 * AlarmActivity. The last test checks how AlartBean converts raw table values.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import jp.co.obnonix.Geten.bean.AlartBean;
import jp.co.obnonix.Geten.db.DatabaseAdapter;
import jp.co.obnonix.Geten.receiver.AlarmReceiver;
import jp.co.obnonix.Geten.util.Alarms;
import jp.co.obnonix.Geten.util.FileEncrypter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

	/**
	 * One minute in milliseconds (60,000).
	 */
	private static final long MINUTE = 60 * 1000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * zone and locale hold the defaults from before the test, because tests change both and
	 * tearDown puts them back.
	 */
	private TimeZone zone;
	private Locale locale;
	/**
	 * now and nowHour are set by fixLocalNow and read by localTime.
	 */
	private long now;
	private int nowHour;

	@Before
	public void setUp() {
		// The alarm table is created here because the tests insert rows before any code under test
		// opens the database.
		zone = TimeZone.getDefault();
		locale = Locale.getDefault();
		// ゲームが作るテーブル（DatabaseAdapter の10列の順）
		sql("CREATE TABLE ch_alarm_tbl (alarm_id INTEGER PRIMARY KEY, alaram_enabled INTEGER, alarm_hour INTEGER,"
				+ " alarm_minutes INTEGER, alarm_snooze INTEGER, alarm_days_of_week TEXT, alert_id INTEGER,"
				+ " alaram_vibrate INTEGER, sound_file_name TEXT, alert_message TEXT)");
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		Locale.setDefault(locale);
	}

	private static void sql(String sql, Object... args) {
		// Opens the database under DatabaseAdapter's name, creating it on first use, runs one
		// statement with bound arguments, and closes it, so each call stands alone.
		final SQLiteDatabase db = app().openOrCreateDatabase(DatabaseAdapter.DATABASE_NAME, Context.MODE_PRIVATE, null);
		db.execSQL(sql, args);
		db.close();
	}

	private static void insert(int id, int enabled, int hour, int minutes, int snooze, String days, int alertId,
			int vibrate, String sound) {
		// Values are bound in column order. The message column always gets the same greeting,
		// which the alarm-screen test reads back.
		sql("INSERT INTO ch_alarm_tbl VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, enabled, hour, minutes, snooze, days,
				alertId, vibrate, sound, "おはようございます");
	}

	/** 既定のタイムゾーンをずらし、いまの現地時刻を今週のその曜日のその時刻（0分）にする */
	private void fixLocalNow(int dayOfWeek, int hour) {
		// ShadowAlarmManager は読み込まれたときのタイムゾーンにテストごとに戻すので、先に読み込ませる
		alarms();
		// The UTC calendar is moved to the wanted weekday and hour within the current week, whose
		// weeks start on Sunday under Locale.JAPAN. The offset is target minus now, so now plus
		// the offset reads exactly hour:00:00.000 locally. For example, a Monday 03:00:20 UTC now
		// with target Wednesday 12:00 gives an offset of 2 days, 8 hours, 59 minutes and 40
		// seconds.
		now = System.currentTimeMillis();
		nowHour = hour;
		final Calendar target = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.JAPAN);
		target.setTimeInMillis(now);
		target.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		target.set(Calendar.HOUR_OF_DAY, hour);
		target.set(Calendar.MINUTE, 0);
		target.set(Calendar.SECOND, 0);
		target.set(Calendar.MILLISECOND, 0);
		// An offset of at most about a week (604,800,000 ms) fits in an int.
		TimeZone.setDefault(new SimpleTimeZone((int) (target.getTimeInMillis() - now), "TEST"));
	}

	/** いまから days 日後の hour:minutes */
	private long localTime(int days, int hour, int minutes) {
		// Counts minutes from the local hour fixed at now. With nowHour 12, localTime(1, 11, 0) =
		// now + ((24 + 11 − 12) × 60) minutes = now + 23 hours.
		return now + ((days * 24L + hour - nowHour) * 60 + minutes) * MINUTE;
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	private static ShadowAlarmManager.ScheduledAlarm alarmOf(long id) {
		// Matches on the data URI of the saved PendingIntent (alarm URI plus id) and returns null
		// when none matches, which is how the tests check that an alarm is not armed.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (ContentUris.withAppendedId(Alarms.getAlarmUri(), id).equals(shadowOf(alarm.operation).getSavedIntent().getData())) {
				return alarm;
			}
		}
		return null;
	}

	private static void assertArmedAt(long id, long expected) {
		final ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(id);
		// Alarms must wake the device, and the trigger time must be within one second of the
		// expected time; the failure message reports the difference.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue("off by " + (alarm.triggerAtTime - expected), Math.abs(alarm.triggerAtTime - expected) < 1000);
	}

	private static void fire(String action, long id) {
		// An explicit broadcast to AlarmReceiver with the alarm URI for the id. runOneTask
		// delivers it, and idle then runs whatever the receiver queued.
		app().sendBroadcast(new Intent(app(), AlarmReceiver.class).setAction(action)
				.setData(ContentUris.withAppendedId(Alarms.getAlarmUri(), id)));
		shadowOf(Looper.getMainLooper()).runOneTask();
		// マウント中にガベージコレクションが走っても結果は届く
		System.gc();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toastText() {
		// Reads the text from the toast_text view of the app's custom toast layout, not from a
		// plain toast.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
	}

	private byte[] encrypt(byte[] data, String key) throws Exception {
		// Writes data to one temp file, encrypts it into another with FileEncrypter, and returns
		// the encrypted bytes.
		final File plain = folder.newFile();
		final File encrypted = folder.newFile();
		Files.write(plain.toPath(), data);
		new FileEncrypter(key).encrypt(plain, encrypted);
		return Files.readAllBytes(encrypted.toPath());
	}

	/** ゲームのデータを入れたOBBを用意し、アラームを鳴らして開いた画面を起動する */
	private ActivityController<AlarmActivity> openAlarmScreen(int id) throws Exception {
		// The OBB holds one background that decodes to an image and one of three bytes that does
		// not, so the background chosen can be told from the bitmap width. It also holds the voice
		// file. A missing voice name is not stored.
		final byte[] png = Files.readAllBytes(new File("res/drawable/ic_launcher.png").toPath());
		TestSupport.makeObb(0, "crono/gallery/bg_clock_05_00.pg", encrypt(png, "YOUR_16_CHAR_KEY"),
				"crono/gallery/bg_clock_06_00.pg", encrypt(new byte[] {1, 2, 3}, "YOUR_16_CHAR_KEY"),
				"sound/voice/chrono/v01.mp3", Files.readAllBytes(new File(CodecTest.mp3("voice")).toPath()));
		// 端末のデコーダの代わり: 1 秒の音声
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// setup() on the started intent runs the screen through create, start, resume and visible.
		fire(Alarms.ALARM_ALERT_ACTION, id);
		final Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AlarmActivity.class, intent).setup();
	}

	@Test
	public void gameSavedAlarmsAreArmedTodayTomorrowOrOnTheNextMarkedDay() {
		// Local time is Wednesday 12:00. Day strings start at Monday (index 0), as the Sunday test
		// shows. Row 1 (13:30, no days) fires today. Row 2 (11:00) has passed, so it fires
		// tomorrow. Row 3 (Friday, index 4) fires in 2 days. Row 4 (Wednesday 09:00) has passed
		// today, so it fires in 7 days.
		fixLocalNow(Calendar.WEDNESDAY, 12);
		insert(1, 1, 13, 30, 0, "0000000", 1, 0, "v01.mp3");
		insert(2, 1, 11, 0, 0, "0000000", 1, 0, "v01.mp3");
		insert(3, 1, 8, 0, 0, "0000100", 1, 0, "v01.mp3");
		insert(4, 1, 9, 0, 0, "0010000", 1, 0, "v01.mp3");
		insert(5, 0, 9, 0, 0, "0010000", 1, 0, "v01.mp3");
		TestSupport.startGeten("/mnt/obb/main/");
		for (int id = 1; id <= 4; id++) {
			Geten.addAlarm(id);
		}
		assertArmedAt(1, localTime(0, 13, 30));
		assertArmedAt(2, localTime(1, 11, 0));
		assertArmedAt(3, localTime(2, 8, 0));
		assertArmedAt(4, localTime(7, 9, 0));

		// Re-adding a row that is now disabled clears its existing alarm, and a row that was never
		// enabled stays unarmed.
		sql("UPDATE ch_alarm_tbl SET alaram_enabled = 0 WHERE alarm_id = ?", 4);
		Geten.addAlarm(4);
		Geten.addAlarm(5);
		assertNull(alarmOf(4));
		assertNull(alarmOf(5));
	}

	@Test
	public void onASundayMorningAMondayOnlyAlarmIsSetForTheNextDay() {
		Locale.setDefault(Locale.JAPAN);
		// Under this locale the week starts on Sunday, so a Monday-only 08:00 alarm set on Sunday
		// 07:00 must fire 1 day later, not 8.
		fixLocalNow(Calendar.SUNDAY, 7);
		insert(1, 1, 8, 0, 0, "1000000", 1, 0, "v01.mp3");
		TestSupport.startGeten("/mnt/obb/main/");
		Geten.addAlarm(1);
		assertArmedAt(1, localTime(1, 8, 0));
	}

	@Test
	public void bootArmsOnlyTheEnabledAlarms() {
		insert(1, 1, 8, 0, 0, "1111111", 1, 0, "v01.mp3");
		insert(2, 0, 8, 0, 0, "1111111", 1, 0, "v01.mp3");
		// Only the boot broadcast arms the alarms here; Geten.addAlarm is never called.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(alarmOf(1));
		assertNull(alarmOf(2));
	}

	@Test
	public void firingReArmsAWeeklyAlarmAndMountsTheObbForTheAlarmScreen() throws Exception {
		// A row with all seven days set stays armed after firing. No OBB is mounted beforehand, so
		// the receiver mounts it and passes the mounted path plus "/".
		insert(1, 1, 8, 0, 5, "1111111", 1, 0, "v01.mp3");
		TestSupport.makeObb(0);
		fire(Alarms.ALARM_ALERT_ACTION, 1);

		assertNotNull(alarmOf(1));
		final Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, ((AlartBean) intent.getSerializableExtra("alarm_data")).getAlarm_id());
		final StorageManager storage = (StorageManager) app().getSystemService(Context.STORAGE_SERVICE);
		assertEquals(storage.getMountedObbPath(TestSupport.obbFile().getAbsolutePath()) + "/", intent.getStringExtra("mount_path"));
	}

	@Test
	public void firingDisablesAOneShotAlarmAndUsesTheMountedObb() throws Exception {
		insert(1, 1, 8, 0, 0, "0000000", 1, 0, "v01.mp3");
		final String obb = TestSupport.makeObb(0).getAbsolutePath();
		final StorageManager storage = (StorageManager) app().getSystemService(Context.STORAGE_SERVICE);
		// Mounted before firing, so mount_path is the path exactly as StorageManager returns it,
		// with no "/" added. The one-shot row is disarmed and its enabled column set to 0.
		storage.mountObb(obb, null, new OnObbStateChangeListener() {
		});
		fire(Alarms.ALARM_ALERT_ACTION, 1);

		assertNull(alarmOf(1));
		final SQLiteDatabase db = app().openOrCreateDatabase(DatabaseAdapter.DATABASE_NAME, Context.MODE_PRIVATE, null);
		try (Cursor c = db.rawQuery("SELECT alaram_enabled FROM ch_alarm_tbl WHERE alarm_id = ?", new String[] {"1"})) {
			c.moveToFirst();
			assertEquals(0, c.getInt(0));
		}
		db.close();
		assertEquals(storage.getMountedObbPath(obb), shadowOf(app()).getNextStartedActivity().getStringExtra("mount_path"));
	}

	@Test
	public void aMountFailureToastsAndAnIntentWithoutIdDoesNothing() {
		// No OBB exists, so mounting fails: a toast is shown and no screen opens.
		insert(1, 1, 8, 0, 0, "1111111", 1, 0, "v01.mp3");
		fire(Alarms.ALARM_ALERT_ACTION, 1);
		assertEquals("アラームの起動に失敗しました。", toastText());
		assertNull(shadowOf(app()).getNextStartedActivity());

		// A URI with no id appended is ignored: the toast count stays at 1 and nothing starts.
		app().sendBroadcast(new Intent(app(), AlarmReceiver.class).setAction(Alarms.ALARM_ALERT_ACTION)
				.setData(Uri.parse("koeitecmogeten://alarm")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void alarmScreenShowsTheCharacterVibratesAndClosesAfterEightPlaysWithASnooze() throws Exception {
		// アラートID 550 はキャラクター6、背景は入れ替えで bg_clock_05_00.pg
		insert(1, 1, 8, 0, 1, "0000000", 550, 1, "v01.mp3");
		// Vibrate flag 1 makes the screen vibrate with repeat index 0, and it holds a wake lock
		// while shown.
		final ActivityController<AlarmActivity> controller = openAlarmScreen(1);
		final AlarmActivity activity = controller.get();

		final BitmapDrawable background = (BitmapDrawable) activity.findViewById(R.id.alert_message_background).getBackground();
		assertEquals(48, background.getBitmap().getWidth());
		assertEquals("おはようございます", ((TextView) activity.findViewById(R.id.alarm_aert_text)).getText().toString());
		final Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(0, shadowOf(vibrator).getRepeat());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Back does not close the screen. With each play lasting 1000 ms, eight plays end between
		// 7,500 and 9,000 ms, when the screen closes and releases the wake lock. Snooze value 1
		// arms the alarm 5 minutes later and posts one notification.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(activity.isFinishing());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(Math.abs(alarmOf(1).triggerAtTime - System.currentTimeMillis() - 5 * MINUTE) < 2000);
		assertEquals(1, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());

		// Destroying the screen cancels the vibration.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(vibrator).isCancelled());
	}

	@Test
	public void withoutAVoiceFileTheScreenClosesAtOnceAndSnoozeZeroHidesItsButton() throws Exception {
		// The voice name is not in the OBB, so the screen finishes at once; snooze 0 hides the
		// snooze button.
		insert(1, 1, 8, 0, 0, "0000000", 1, 0, "none.mp3");
		final AlarmActivity activity = openAlarmScreen(1).get();
		assertTrue(activity.isFinishing());
		assertEquals(View.GONE, activity.findViewById(R.id.snooze).getVisibility());
	}

	@Test
	public void dismissClearsTheNotificationToastsAndCloses() throws Exception {
		insert(1, 1, 8, 0, 2, "0000000", 1, 0, "v01.mp3");
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification already posted under the alarm id must be cleared by the dismiss button.
		nm.notify(1, new Notification());
		final AlarmActivity activity = openAlarmScreen(1).get();

		activity.findViewById(R.id.dismiss).performClick();
		assertEquals(0, shadowOf(nm).size());
		assertEquals(app().getString(R.string.alarm_release), toastText());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void snoozeArmsTheAlarmAndItsNotificationCancelsIt() throws Exception {
		insert(1, 1, 8, 0, 2, "1111111", 1, 0, "v01.mp3");
		final AlarmActivity activity = openAlarmScreen(1).get();

		// Snooze value 2 arms the alarm 10 minutes ahead. The ongoing notification's ticker shows
		// that time as H:MM, for example "スヌーズ設定中(8:05)".
		activity.findViewById(R.id.snooze).performClick();
		final ShadowAlarmManager.ScheduledAlarm snooze = alarmOf(1);
		assertTrue(Math.abs(snooze.triggerAtTime - System.currentTimeMillis() - 10 * MINUTE) < 2000);
		final Calendar at = Calendar.getInstance();
		at.setTimeInMillis(snooze.triggerAtTime);
		final String label = String.format("スヌーズ設定中(%d:%02d)", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notification = shadowOf(nm).getNotification(1);
		assertEquals(label, notification.tickerText);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("スヌーズを設定しました。\n10分後に再通知されます。", toastText());
		assertTrue(activity.isFinishing());

		// 通知をタップ: スヌーズ解除、毎日のアラームは次の時刻で設定し直す
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("スヌーズを解除しました。", toastText());
		assertNull(shadowOf(nm).getNotification(1));
		assertNotNull(alarmOf(1));
		assertTrue(alarmOf(1).triggerAtTime != snooze.triggerAtTime);
	}

	@Test
	public void alarmRulesFromTheTableValues() {
		// Snooze values 1 to 6 become 5 minutes per step (1→5, 3→15, 6→30), and 7 or −1 become 0,
		// which also means no snooze. An all-zero day string is not repeating; "0000001" repeats
		// and sets index 6. Alert ids map to characters as in the table, and only the value 1
		// counts as true for enabled and vibrate.
		final AlartBean bean = new AlartBean();
		final int[][] snooze = {{0, 0}, {1, 5}, {3, 15}, {6, 30}, {7, 0}, {-1, 0}};
		for (int[] pair : snooze) {
			bean.setAlarm_snooze(pair[0]);
			assertEquals(pair[1], bean.getAlarm_snooze());
			assertEquals(pair[1] != 0, bean.isSnooze());
		}
		bean.setAlarm_days_of_week("0000000");
		assertFalse(bean.isLoop());
		bean.setAlarm_days_of_week("0000001");
		assertTrue(bean.isLoop());
		assertTrue(bean.getAlarm_days_of_week().get(6));
		final int[][] character = {{0, 0}, {100, 0}, {101, 1}, {300, 2}, {401, 4}, {550, 6}, {650, 5},
				{706, 0}, {715, 2}, {736, 5}, {737, 0}};
		for (int[] pair : character) {
			bean.setAlert_id(pair[0]);
			assertEquals("alert " + pair[0], pair[1], bean.getCharacterId());
		}
		bean.setAlaram_enabled(1);
		bean.setAlaram_vibrate(1);
		assertTrue(bean.isAlaram_enabled() && bean.isAlaram_vibrate());
		bean.setAlaram_enabled(2);
		bean.setAlaram_vibrate(2);
		assertFalse(bean.isAlaram_enabled() || bean.isAlaram_vibrate());
	}
}
