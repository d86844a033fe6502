/*
 * Holds app-wide constants: the app name used as the log tag, the debug switch that gates
 * LogUtiles output, the decryption key read by AbsSoundEngine.decode, preference keys with their
 * clock values, date patterns, markup tags, broadcast action names, intent extra keys and storage
 * paths. Every member is static final, so values are shared by all classes and never change at run
 * time.
 */
package jp.co.obnonix.Geten.com;

public class ConstantDefine {
    // 下天の華
    public static final String APP_NAME = "下天の華";
    
    // デバッグフラグ
    public static final boolean DEBUG_FLG = false;
    
    // 暗号化キー
    public static final String ENCRYPT_KEY = "YOUR_ENCRYPT_KEY";
    
    /** KEY：選択されたアラーム時計 */
    public static final String PREFERENCE_KYE_SELECT_CLOCK = "select_clock";

    /** KEY：選択されたアラーム時計 */
    public static final String PREFERENCE_KYE_ALARMCLOCK = "AlarmClock";

    /** VALUE：未選択 */
    public static final int SELECT_CLOCK_NO = 0;

    /** VALUE：アラーム時計1(上半期) */
    public static final int SELECT_CLOCK_DEGITAL1 = 1;

    /**
     * This is a preference key string, not one of the SELECT_CLOCK values around it.
     */
    public static final String PREFERENCE_KYE_DISPLAY_CONTROL_NO = "control_no";

    /** VALUE：アラーム時計2(下半期) */
    public static final int SELECT_CLOCK_DEGITAL2 = 2;

    /** VALUE：アナログ時計 */
    public static final int SELECT_CLOCK_ANALOG = 3;

    /** フォントファイル */
    public static final String FONT_TTF_FILE = "font/df_gokubutokaisho_w12_1001.ttf";

    /** Uei用JNIライブラリ */
    public static final String UEI_JNI_NAME = "Geten";

    /**
     * The pattern gives 17 digits with no separators, so timestamps of equal length sort as text
     * in time order.
     */
    public static final String DATE_FORMAT_yyyyMMddHHmmssSSS = "yyyyMMddHHmmssSSS";

    /**
     * Same fields as the pattern above, but with separators for display.
     */
    public static final String DATE_FORMAT_yyyyMMddHHmmssSSS2 = "yyyy/MM/dd HH:mm:ss.SSS";

    /**
     * Uses a two-digit year and stops at minutes.
     */
    public static final String DATE_FORMAT_yyMMddHHmm = "yy/MM/dd HH:mm";

    // 構文解析用日付書式
    public static final String[] PARSE_DATE_PATTERNS = {
        "yyyy/MM/dd", "yyyy/MM/dd HH:mm:ss"
    };

    public static final String NAME_USER = "USER";

    public static final String PASSWORD = "PASSWORD";

    //<用語>タグ
    public static final String FROMT_TAG = "<用語>";
    //</用語>タグ
    public static final String END_TAG = "</用語>";
    //<用語>フロントフォントタグ
    public static final String FROMT_FONT_TAG = "<font color=\"#FEF263\">";
    //</用語>フロントフォントタグ
    public static final String END_FONT_TAG = "</font>";

  //黒眩
    public static final String EFFECT_BLACKOUT = "blackout";
    /**
     * Counterpart of EFFECT_BLACKOUT.
     */
    public static final String EFFECT_BLACKIN = "blackin";

    // リソース種別
    public static final String RES_DRAWABLE = "drawable";
    /**
     * These are Android resource type names, matching the drawable, raw and string resource
     * folders.
     */
    public static final String RES_RAW = "raw";
    public static final String RES_STRING = "string";

    /**
     * Action strings carry the app's package prefix so that they do not collide with actions from
     * other apps.
     */
    public static final String ALARM_CHARACTER_SET_CHANG = "jp.co.obnonix.geten.util.CHARACTER_CHANG";

    public static final String ACTIVITY_EXIT = "jp.co.obnonix.geten.util.ACTIVITY_EXIT";

    public static final String SE_PLAY = "jp.co.obnonix.geten.SE_PLAY";

    public static final String EXTRA_ALARM_DATA = "alarm_data";

    public static final String APP_DATA_FOLDER = "/Android/data/jp.co.obnonix.Geten";
    /**
     * The leading dot marks a hidden folder on Unix-style file systems, and RESOURCES_FOLDER_PATH
     * nests Resources under that same folder name.
     */
    public static final String HIDDEN_FOLDER_PATH = ".resources";
    public static final String RESOURCES_FOLDER_PATH = "/.resources/Resources/";
    /**
     * Written in the second format of PARSE_DATE_PATTERNS, so it can be parsed with that pattern.
     */
    public static final String LIMIT_IMAGE_RELEASE_DATE = "2013/10/06 00:00:00";
    public static final String LIMIT_IMAGE = "1";

    public static final String EXTRA_ORIENTATION = "Orientation";

    // MP3拡張子
    public static final String EXTENSION_MP3 = ".mp3";

    // return值:表示
    public static final String STR_DISPLAYED = "1";
    // return值:非表示
    public static final String STR_UNDISPLAYED = "0";

    /**
     * Integer counterparts of STR_UNDISPLAYED and STR_DISPLAYED, with the same 0 and 1 meaning.
     */
    public static final int UNDISPLAYED = 0;

    public static final int DISPLAYED = 1;

    public static final String SLASH = "/";

    public static final String EXTRA_VALUE_MUSIC = "Music";

    /**
     * Keys for passing a dialog's title, message and close label through an intent.
     */
    public static final String EXTRA_DIALOG_TITLE = "Title";

    public static final String EXTRA_DIALOG_MESSAGE = "Message";

    public static final String EXTRA_DIALOG_CLOSE = "Close";

    public static final String EXTRA_EDIT_TEXT = "EditText";

    public static final String EXTRA_MOUNT_PATH = "mount_path";

    public static final String EXTRA_FILE_PATH = "file_path";
}
