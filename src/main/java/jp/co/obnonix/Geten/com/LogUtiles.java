/*
 * Wraps android.util.Log so that every message goes out under APP_NAME as the Android tag, and the
 * caller's own tag is folded into the text. Verbose, debug, info and warning output appears only
 * when ConstantDefine.DEBUG_FLG is true, while error output is always written.
 */
package jp.co.obnonix.Geten.com;

import android.util.Log;

public class LogUtiles {

    public static void v(String message) {
        // DEBUG_FLG is a static final constant, so changing it in ConstantDefine turns every
        // non-error level on or off at once.
        if (ConstantDefine.DEBUG_FLG) {
            Log.v(ConstantDefine.APP_NAME, message);
        }
    }

    public static void v(String tag, String message) {
        if (ConstantDefine.DEBUG_FLG) {
            // For example, tag "Foo" and message "bar" are logged as "Foo - bar" under the app
            // name.
            Log.v(ConstantDefine.APP_NAME, tag + " - " + message);
        }
    }

    public static void d(String message) {
        if (ConstantDefine.DEBUG_FLG) {
            Log.d(ConstantDefine.APP_NAME, message);
        }
    }

    public static void d(String tag, String message) {
        if (ConstantDefine.DEBUG_FLG) {
            Log.d(ConstantDefine.APP_NAME, tag + " - " + message);
        }
    }

    public static void i(String message) {
        if (ConstantDefine.DEBUG_FLG) {
            Log.i(ConstantDefine.APP_NAME, message);
        }
    }

    public static void i(String tag, String message) {
        if (ConstantDefine.DEBUG_FLG) {
            Log.i(ConstantDefine.APP_NAME, tag + " - " + message);
        }
    }

    public static void w(String message) {
        if (ConstantDefine.DEBUG_FLG) {
            Log.w(ConstantDefine.APP_NAME, message);
        }
    }

    public static void w(String tag, String message) {
        if (ConstantDefine.DEBUG_FLG) {
            Log.w(ConstantDefine.APP_NAME, tag + " - " + message);
        }
    }

    public static void w(String message, Throwable throwable) {
        if (ConstantDefine.DEBUG_FLG) {
            // The throwable is passed to Log so its stack trace is printed after the message.
            Log.w(ConstantDefine.APP_NAME, message, throwable);
        }
    }

    public static void w(String tag, String message, Throwable throwable) {
        if (ConstantDefine.DEBUG_FLG) {
            Log.w(ConstantDefine.APP_NAME, tag + " - " + message, throwable);
        }
    }

    /**
     * Error level has no DEBUG_FLG check, so failures are logged in release builds too.
     */
    public static void e(String message) {
        Log.e(ConstantDefine.APP_NAME, message);
    }

    public static void e(String tag, String message) {
        Log.e(ConstantDefine.APP_NAME,tag + " - " + message);
    }

    /**
     * AbsSoundEngine and Mp3Decoder call this overload with their LOG_TAG as the message, so the
     * entry shows only the class name followed by the stack trace.
     */
    public static void e(String message, Throwable throwable) {
        Log.e(ConstantDefine.APP_NAME,message, throwable);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(ConstantDefine.APP_NAME, tag + " - " + message, throwable);
    }
}
