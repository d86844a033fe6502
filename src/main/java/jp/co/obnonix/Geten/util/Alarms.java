/*
 * Schedules, snoozes and cancels alarm broadcasts with AlarmManager. Each alarm is identified by
 * the base URI with its id appended, set as the data of an ALARM_ALERT_ACTION broadcast to
 * AlarmReceiver. Since PendingIntent matching compares action, data and component, addAlarm,
 * addSnooze and deleteAlarm all address the same pending broadcast for a given id, and setting a
 * new time replaces the old one. addAlarm works out the next firing time from the alarm's hour,
 * minute and weekdays.
 */
package jp.co.obnonix.Geten.util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;

import jp.co.obnonix.Geten.bean.AlartBean;
import jp.co.obnonix.Geten.com.LogUtiles;
import jp.co.obnonix.Geten.db.DatabaseAdapter;
import jp.co.obnonix.Geten.receiver.AlarmReceiver;

/**
 * アラーム関連
 */
public class Alarms {

    private static final String LOG_TAG = Alarms.class.getSimpleName();

    /**
     * Index 0 is Monday, matching the bit order of the alarm's weekday BitSet.
     */
    private static final int DAY_OF_WEEKS[] = {
        Calendar.MONDAY, Calendar.TUESDAY,
        Calendar.WEDNESDAY, Calendar.THURSDAY,
        Calendar.FRIDAY, Calendar.SATURDAY,
        Calendar.SUNDAY,
    };

    /**
     * The intent to alert the user that an alarm has gone off.
     */
    public static final String ALARM_ALERT_ACTION = "jp.co.obnonix.Geten.ALARM_ALERT";
    public static final String ALARM_CANCEL_SNOOZE = "jp.co.obnonix.Geten.CANCEL_SNOOZE";

    /**
     * アラームのベースとなるURI
     * @return ベースURI
     */
    public static Uri getAlarmUri() {
        return Uri.parse("koeitecmogeten:alarm/alart");
    }

    /**
     * アラームを登録する。
     *
     * @param context コンテキスト
     * @param alarmId アラームID
     */
    public static void addAlarm(Context context, int alarmId) {
        DatabaseAdapter da = new DatabaseAdapter(context);
        try {
            da.open();
            final AlartBean bean = da.selectAlarmData(alarmId);
            addAlarm(context, bean);

        } finally {
            // The adapter is closed even if loading or scheduling throws.
            da.close();
        }
    }

    /**
     * アラームを登録する。
     *
     * @param context コンテキスト
     * @param bean アラーム情報のビーン
     */
    public static void addAlarm(Context context, AlartBean bean) {
        LogUtiles.d(LOG_TAG, "addAlarm Alarm Id : " + bean.getAlarm_id());

        Uri uri = ContentUris.withAppendedId(getAlarmUri(), bean.getAlarm_id());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // A disabled alarm is cancelled instead of scheduled.
        if (!bean.isAlaram_enabled()) {
            deleteAlarm(context, bean.getAlarm_id());
        } else {

            Calendar cal = Calendar.getInstance();
            // 曜日のインデックスと同じく、週は月曜日から始める
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            // Starts from today at the alarm's hour and minute with seconds 0; milliseconds keep
            // their current value.
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DATE), bean.getAlarm_hour(),
                    bean.getAlarm_minutes(), 0);

            LogUtiles.d(LOG_TAG, "cal = " + cal.getTime());

            if (bean.isLoop()) {
                BitSet days = bean.getAlarm_days_of_week();
                // 月曜日を0とした曜日のインデックス
                int base = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % DAY_OF_WEEKS.length;
                LogUtiles.d(LOG_TAG, "base(1) = " + base);
                // If today's time has already passed, the search starts from tomorrow.
                if (cal.getTime().before(new Date())) {
                    base = (base + 1) % DAY_OF_WEEKS.length;
                }
                LogUtiles.d(LOG_TAG, "base(2) = " + base);

                int min = -1;
                // BitSet.length is one past the highest set bit, so min becomes the first chosen
                // day from base up to Sunday, or stays -1.
                for (int i = base; i < days.length(); i++) {
                    if (days.get(i)) {
                        min = i;
                        break;
                    }
                }
                LogUtiles.d(LOG_TAG, "min = " + min);

                if (min != -1) {
                    // With Monday as the first day of the week, setting DAY_OF_WEEK stays within
                    // the current Monday-to-Sunday week. Example: on Wednesday after the alarm
                    // time, base becomes 3; with Monday and Friday chosen, min is 4 and the alarm
                    // lands on this Friday.
                    cal.set(Calendar.DAY_OF_WEEK, DAY_OF_WEEKS[min]);
                    if (cal.getTime().before(new Date())) {
                        cal.add(Calendar.DAY_OF_MONTH, 7);
                    }
                } else {
                    // No chosen day remains this week, so the earliest chosen day is moved into
                    // next week; with only Monday chosen it becomes next Monday.
                    for (int i = 0; i < DAY_OF_WEEKS.length; i++) {
                        if (days.get(i)) {
                            cal.set(Calendar.DAY_OF_WEEK, DAY_OF_WEEKS[i]);
                            cal.add(Calendar.DAY_OF_MONTH, 7);
                            break;
                        }
                    }
                }
            } else {
                // A one-off alarm whose time has passed today moves to tomorrow.
                if (new Date().after(cal.getTime())) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }
            }

            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction(ALARM_ALERT_ACTION);
            intent.setData(uri);

            // Request code and flags are 0 for every id; the data URI is what keeps alarms apart.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
            LogUtiles.d(LOG_TAG, "アラーム設定 " + cal.getTime());
        }
    }

    /**
     * スヌーズを登録する。
     *
     * @param context
     *            コンテキスト
     * @param bean 設定するアラーム
     */
    public static void addSnooze(Context context, AlartBean bean) {
        LogUtiles.d(LOG_TAG, "addSnooze Alarm Id : " + bean.getAlarm_id());

        Uri uri = ContentUris.withAppendedId(getAlarmUri(), bean.getAlarm_id());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Snooze fires the alarm's snooze minutes from now, whatever its configured time.
        cal.add(Calendar.MINUTE, bean.getAlarm_snooze());

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ALARM_ALERT_ACTION);
        intent.setData(uri);

        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);

        // The bean's hour and minute are overwritten with the snooze time in memory only; nothing
        // here stores them.
        bean.setAlarm_hour(cal.get(Calendar.HOUR_OF_DAY));
        bean.setAlarm_minutes(cal.get(Calendar.MINUTE));

        LogUtiles.d(LOG_TAG, "スヌーズ設定 " + cal.getTime());
    }

    /**
     * アラームを解除する。
     *
     * @param context
     *            コンテキスト
     * @param alarmId
     *            アラームID
     */
    public static void deleteAlarm(Context context, long alarmId) {

        LogUtiles.d(LOG_TAG, "アラーム解除 Alarm Id : " + alarmId);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, AlarmReceiver.class);
        i.setAction(ALARM_ALERT_ACTION);
        i.setData(ContentUris.withAppendedId(getAlarmUri(), alarmId));
        // An equal intent yields the same PendingIntent, so this cancels whatever addAlarm or
        // addSnooze set for this id.
        am.cancel(PendingIntent.getBroadcast(context, 0, i, 0));

        // 通知も消す
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification whose id is the alarm id cast to int.
        nm.cancel((int) alarmId);
    }

}
