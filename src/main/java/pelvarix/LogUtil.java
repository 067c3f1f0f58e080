/*
 * Static wrappers over android.util.Log, one per level from verbose to error, plus an error call
 * that also logs a throwable.
 */
package pelvarix;

import android.util.Log;

/**
 * The SDK's logging, over android.util.Log.
 */
public class LogUtil {
  public static void verbose(String tag, String message) {
    Log.v(tag, message);
  }

  public static void debug(String tag, String message) {
    Log.d(tag, message);
  }

  public static void warn(String tag, String message) {
    Log.w(tag, message);
  }

  public static void error(String tag, String message) {
    Log.e(tag, message);
  }

  public static void logException(String tag, String message, Throwable throwable) {
    Log.e(tag, message, throwable);
  }
}
