package jp.co.obnonix.Geten.bean;

import java.io.Serializable;
import java.util.BitSet;

/**
 * アラーム周りの変数
 *
 */
public class AlartBean implements Serializable{
	
	/**
	 * Version ID
	 */
	private static final long serialVersionUID = 6361343534172119028L;
	
	/**
	 * manage alarm ID
	 */
	private int alarm_id;
	
	/**
	 * alarm_enabled
	 * 0 : OFF
	 * 1 : ON
	 */
	private boolean alaram_enabled;
	
	/**
	 * esper time	: hour
	 */
	private int alarm_hour;
	/**
	 * esper time	: minutes
	 */
	private int alarm_minutes;
	
	/**
	 * snooze time (none:0)
	 */
	private int alarm_snooze;
	
	/**
	 * text loop days
	 */
	private String loop;
	
	/**
	 * bit loop days
	 */
	private BitSet alarm_days_of_week;

	/**
	 * アラーム発動時メッセージID
	 */
	private int alert_id;
	
	/**
	 * alarm vibrate
	 */
	private boolean alaram_vibrate;
	
	/**
	 * sound file name
	 */
	private String sound_file_name;
	
	/**
	 * alert message
	 */
	private String alert_message;
	
	/**
	 * @return the alarm_id
	 */
	public int getAlarm_id() {
		return alarm_id;
	}

	/**
	 * @param alarm_id the alarm_id to set
	 */
	public void setAlarm_id(int alarm_id) {
		this.alarm_id = alarm_id;
	}

	/**
	 * @return true : ON false : OFF
	 */
	public boolean isAlaram_enabled() {
		return alaram_enabled;
	}

	/**
	 * @param alaram_enabled the alaram_enabled to set
	 */
	public void setAlaram_enabled(boolean alaram_enabled) {
		this.alaram_enabled = alaram_enabled;
	}
	/**
	 * @param alaram_enabled 1 : ON, otherwise OFF
	 */
	public void setAlaram_enabled(int alaram_enabled) {
		// Only exactly 1 enables; 0, 2 or -1 all disable.
		if(alaram_enabled==1){
			this.alaram_enabled = true;
		}else{
			this.alaram_enabled = false;
		}
	}

	/**
	 * @return the alarm_hour
	 */
	public int getAlarm_hour() {
		return alarm_hour;
	}

	/**
	 * @param alarm_hour the alarm_hour to set
	 */
	public void setAlarm_hour(int alarm_hour) {
		this.alarm_hour = alarm_hour;
	}

	/**
	 * @return the alarm_minutes
	 */
	public int getAlarm_minutes() {
		return alarm_minutes;
	}

	/**
	 * @param alarm_minutes the alarm_minutes to set
	 */
	public void setAlarm_minutes(int alarm_minutes) {
		this.alarm_minutes = alarm_minutes;
	}

	/**
	 * @return the alarm_snooze
	 */
	public int getAlarm_snooze() {
		return alarm_snooze;
	}

	/**
	 * @param alarm_snooze the alarm_snooze to set
	 */
	public void setAlarm_snooze(int alarm_snooze) {
		// Takes a choice index, not a value: n in 1..6 stores n*5 (3 becomes 15), and 0 or any
		// other input stores 0, which isSnooze reads as off. Feeding getAlarm_snooze() back in
		// does not round-trip: 5 becomes 25, 10 becomes 0.
		switch(alarm_snooze){
		case 0:
			this.alarm_snooze = alarm_snooze;
			return;
		case 1:
			this.alarm_snooze = 5;
			break;
		case 2:
			this.alarm_snooze = 10;
			break;
		case 3:
			this.alarm_snooze = 15;
			break;
		case 4:
			this.alarm_snooze = 20;
			break;
		case 5:
			this.alarm_snooze = 25;
			break;
		case 6:
			this.alarm_snooze = 30;
			break;
		default:
			this.alarm_snooze = 0;
			break;
		}
	}

	/**
	 * アラーム発動時にESPERの呼び出しをするかどうかを判断する。
	 * @return
	 */
	public boolean isSnooze(){
		if(alarm_snooze==0){
			return false;
		}
		return true;
	}

	/**
	 * @return the alarm_days_of_week
	 */
	public BitSet getAlarm_days_of_week() {
		return alarm_days_of_week;
	}

	/**
	 * @param day the alarm_days_of_week to set
	 */
	public void setAlarm_days_of_week(String day) {
		// loop keeps the raw string for isLoop. A null day is stored here and then throws on the
		// next line, leaving the old bit set in place.
		loop = day;
		// Bit i follows character i; any character other than '1' leaves the bit clear.
		BitSet bs = new BitSet(day.length());
		for(int i=0; i<day.length(); i++){
			bs.set(i,(day.charAt(i)=='1'));
		}
		alarm_days_of_week = bs;
	}

	/**
	 * 各曜日にアラーム設定があるかどうか
	 * @return true　いずれかの曜日にある false いずれの曜日も設定がない
	 */
	public boolean isLoop(){
		// Checks the raw string, not the bits. A null or a string of another length, such as
		// "000000", counts as repeating even with no day set.
		if("0000000".equals(loop)){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * @return the alert_id
	 */
	public int getAlert_id() {
		return alert_id;
	}

	/**
	 * @param alert_id the alert_id to set
	 */
	public void setAlert_id(int alert_id) {
		this.alert_id = alert_id;
	}

	public int getCharacterId(){
		int ret = 0;	
		// Ids up to 100, including 0 and negatives, give 0, as do ids above 736. 701–736 split
		// into six-id blocks, one per character in 0..5 order (715 gives 2); character 6 has only
		// 501–600.
		if(alert_id <= 100 || (701 <= alert_id && alert_id <= 706) ) {
			// アオイ
			ret = 0;
		} else if((100 < alert_id && alert_id <= 200) || (707 <= alert_id && alert_id <= 712) ) {
			// イト
			ret = 1;
		} else if((200 < alert_id && alert_id <= 300) || (713 <= alert_id && alert_id <= 718) ) {
			// カナ
			ret = 2;
		} else if((300 < alert_id && alert_id <= 400) || (719 <= alert_id && alert_id <= 724) ) {
			// カオリ
			ret = 3;
		} else if((400 < alert_id && alert_id <= 500) || (725 <= alert_id && alert_id <= 730) ) {
			// サラ
			ret = 4;
		} else if((600 < alert_id && alert_id <= 700) || (731 <= alert_id && alert_id <= 736) ) {
			// ミッケ
			ret = 5;
		} else if(500 < alert_id && alert_id <= 600) {
			// ヌシ
			ret = 6;
		}
		return ret;
	}
	
	/**
	 * @return true:ON false:OFF
	 */
	public boolean isAlaram_vibrate() {
		return alaram_vibrate;
	}

	/**
	 * @param alaram_vibrate the alaram_vibrate to set
	 */
	public void setAlaram_vibrate(int alaram_vibrate) {
		if(alaram_vibrate == 1){
			this.alaram_vibrate = true;
		}else{
			this.alaram_vibrate = false;
		}
	}

	/**
	 * @return the sound_file_name
	 */
	public String getSound_file_name() {
		return sound_file_name;
	}

	/**
	 * @param sound_file_name the sound_file_name to set
	 */
	public void setSound_file_name(String sound_file_name) {
		this.sound_file_name = sound_file_name;
	}

	/**
	 * @return the alert_message
	 */
	public String getAlert_message() {
		return alert_message;
	}

	/**
	 * @param alert_message the alert_message to set
	 */
	public void setAlert_message(String alert_message) {
		this.alert_message = alert_message;
	}

}
