/*
 * Thin wrappers over android.util.Log that write verbose, error and debug messages under one fixed
 * tag.
 */
package cn.zenvora.actionblog_per;

public class Log {
    public static final String LOGTAG = "ad";
    static final boolean LOGV = true;

    public static void v(String msg) {
        android.util.Log.v(LOGTAG, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(LOGTAG, msg);
    }

    public static void d(String msg) {
        android.util.Log.d(LOGTAG, msg);
    }
}
