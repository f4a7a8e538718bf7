/*
 * Static helpers that read this app's overlay permission and its own package record; the version
 * name and the version code both come from the same getPackageInfo lookup.
 */
package com.norveren.wakelock.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class AppUtils {

  /**
   * Whether the system lets this app add overlay windows.
   */
  public static boolean canDrawOverlays(Context context) {
    return Settings.canDrawOverlays(context);
  }

  public static String getVersion(Context context) {
    return getPackageInfo(context).versionName;
  }

  public static String getVersionCode(Context context) {
    return String.valueOf(getPackageInfo(context).versionCode);
  }

  private static PackageInfo getPackageInfo(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      // The checked exception is rethrown unchecked, so callers need no try block and a failed
      // lookup ends with IllegalStateException.
      throw new IllegalStateException(e);
    }
  }
}
