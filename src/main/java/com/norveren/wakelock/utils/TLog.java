/*
 * Static log methods that take any object; every body is empty, so each call has no effect.
 */
package com.norveren.wakelock.utils;

public class TLog {
  public static String TAG = "TeaWakeLock";

  public static void v(Object msg) {
  }

  public static void i(Object msg) {
  }

  public static void w(Object msg) {
  }

  public static void e(Object msg) {
  }

  public static void d(Object msg) {
  }
}
