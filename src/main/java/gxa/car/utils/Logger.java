/*
 * Static wrappers over android.util.Log that either send each line under its caller's tag or, once
 * setAggregateLog(true) is called, send every line under the single tag Logger with the caller's
 * tag put in front of the message. Each level has a string form, and some have a Throwable form,
 * that branches on the shared flag. The Exception forms turn the exception into stack-trace text
 * through prepareStackTrace and then reuse the string form of the same level.
 */
package gxa.car.utils;

import android.util.Log;

/**
 * Logger that can optionally aggregate all tags under one tag.
 */
@SuppressWarnings("ALL")
public final class Logger {

  private static final String APP_TAG = "Logger";

  /**
   * Starts false, so lines keep their own tags until setAggregateLog(true) is called; one change
   * affects every later call from any class.
   */
  private static boolean sAggregateLog = false;

  /**
   * set aggregate log.
   */
  public static void setAggregateLog(boolean aggregateLog) {
    sAggregateLog = aggregateLog;
  }

  /**
   * verbose.
   */
  public static void verbose(String tag, String msg) {
    if (sAggregateLog) {
      // For example, tag Nav and message ready become the message Nav ready under the tag Logger.
      Log.v(APP_TAG, tag + " " + msg);
    } else {
      Log.v(tag, msg);
    }
  }

  /**
   * verbose.
   */
  public static void verbose(String tag, Exception e) {
    // A null exception gives a null message here, because prepareStackTrace returns null for it.
    verbose(tag, prepareStackTrace(e));
  }

  /**
   * debug.
   */
  public static void debug(String tag, String msg) {
    if (sAggregateLog) {
      Log.d(APP_TAG, tag + " " + msg);
    } else {
      Log.d(tag, msg);
    }
  }

  /**
   * debug.
   */
  public static void debug(String tag, Exception e) {
    debug(tag, prepareStackTrace(e));
  }

  /**
   * info.
   */
  public static void info(String tag, String msg, Throwable tr) {
    if (sAggregateLog) {
      Log.i(APP_TAG, tag + " " + msg, tr);
    } else {
      Log.i(tag, msg, tr);
    }
  }
  
  /**
   * info.
   */
  public static void info(String tag, String msg) {
    if (sAggregateLog) {
      Log.i(APP_TAG, tag + " " + msg);
    } else {
      Log.i(tag, msg);
    }
  }

  /**
   * info.
   */
  public static void info(String tag, Exception e) {
    info(tag, prepareStackTrace(e));
  }

  /**
   * info for uml.
   */
  public static void infoForUml(String fromTag, String msg) {
    // In aggregate mode the separator goes into the message, as Nav : start; otherwise it is
    // appended to the tag itself, so tag Nav is logged as Nav : with the message alone.
    if (sAggregateLog) {
      Log.i(APP_TAG, fromTag + " : " + msg);
    } else {
      Log.i(fromTag + " : ", msg);
    }
  }

  /**
   * warning.
   */
  public static void warning(String tag, String msg) {
    if (sAggregateLog) {
      Log.w(APP_TAG, tag + " " + msg);
    } else {
      Log.w(tag, msg);
    }
  }

  /**
   * warning.
   */
  public static void warning(String tag, String msg, Throwable tr) {
    if (sAggregateLog) {
      Log.w(APP_TAG, tag + " " + msg, tr);
    } else {
      Log.w(tag, msg, tr);
    }
  }

  /**
   * warning.
   */
  public static void warning(String tag, Exception e) {
    warning(tag, prepareStackTrace(e));
  }

  /**
   * error.
   */
  public static void error(String tag, String msg, Throwable tr) {
    if (sAggregateLog) {
      Log.e(APP_TAG, tag + " " + msg, tr);
    } else {
      Log.e(tag, msg, tr);
    }
  }

  /**
   * error.
   */
  public static void error(String tag, String msg) {
    if (sAggregateLog) {
      Log.e(APP_TAG, tag + " " + msg);
    } else {
      Log.e(tag, msg);
    }
  }

  /**
   * error.
   */
  public static void error(String tag, Exception e) {
    error(tag, prepareStackTrace(e));
  }

  /**
   * trace.
   */
  public static String prepareStackTrace(Exception exception) {
    if (null == exception) {
      return null;
    }
    // Log.getStackTraceString gives the full trace text, including any chained causes.
    return Log.getStackTraceString(exception);
  }
}
