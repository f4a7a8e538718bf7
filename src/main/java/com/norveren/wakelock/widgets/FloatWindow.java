/*
 * Keeps the screen awake by attaching small overlay windows in the bottom-right corner, each with
 * keep-screen-on set, and detaching them again. The primary overlay is built lazily by show and
 * reused by dismiss; its image is hidden. The secondary overlay is rebuilt on every showSecondary
 * call, and its half-transparent image is hidden only when the "coffee" preference is false. Each
 * dismiss method is meant to follow its matching show call.
 */
package com.norveren.wakelock.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.norveren.wakelock.R;

public class FloatWindow {

  /**
   * Primary overlay state, set once by init and shared by later show and dismiss calls.
   */
  private static WindowManager windowManager;
  private static WindowManager.LayoutParams layoutParams;
  private static View floatView;


  /**
   * Secondary overlay state, replaced on each showSecondary call, so dismissSecondary acts on the
   * latest view.
   */
  private static WindowManager secondaryWindowManager;
  private static WindowManager.LayoutParams secondaryLayoutParams;
  private static View secondaryView;

  public static void init(Context context) {
    windowManager = (WindowManager) context.getApplicationContext()
        .getSystemService(Context.WINDOW_SERVICE);
    layoutParams = new WindowManager.LayoutParams();
    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    layoutParams.format = PixelFormat.TRANSLUCENT;
    // The system-alert type draws above other apps, and the two flags let touches and key input
    // pass to the windows beneath.
    layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

    // With the image hidden, the window is invisible and only carries the keep-screen-on flag.
    floatView = LayoutInflater.from(context).inflate(R.layout.float_window, null);
    ImageView view = (ImageView) floatView.findViewById(R.id.float_window_img);
    view.setVisibility(View.INVISIBLE);
  }

  public static void show(Context context) {
    // The null check means init runs only on the first show.
    if (windowManager == null) {
      FloatWindow.init(context);
    }
    try {
      // Adding a view that is already attached throws, and the catch turns a repeated show into a
      // no-op.
      floatView.setKeepScreenOn(true);
      windowManager.addView(floatView, layoutParams);
    } catch (Exception e) {
      // adding the window may fail; ignored
    }
  }

  public static void dismiss(Context context) {
    try {
      // Before any show, floatView is null, and the resulting exception is swallowed.
      floatView.setKeepScreenOn(false);
      windowManager.removeView(floatView);
    } catch (Exception e) {
      // the view may not be attached; ignored
    }
  }

  public static void showSecondary(Context context, SharedPreferences sp) {
    secondaryWindowManager = (WindowManager) context.getApplicationContext()
        .getSystemService(Context.WINDOW_SERVICE);
    secondaryLayoutParams = new WindowManager.LayoutParams();
    secondaryLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    secondaryLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    secondaryLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    secondaryLayoutParams.format = PixelFormat.TRANSLUCENT;
    secondaryLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    secondaryLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

    secondaryView =
        LayoutInflater.from(context).inflate(R.layout.float_window, null);
    ImageView view = (ImageView) secondaryView.findViewById(R.id.float_window_img);
    view.setAlpha(0.5f);
    secondaryView.setKeepScreenOn(true);
    // "coffee" defaults to true, so the image stays visible unless the preference is stored as
    // false.
    if (!sp.getBoolean("coffee", true)) {
      view.setVisibility(View.INVISIBLE);
    }
    // This call has no try block, so an addView failure reaches the caller.
    secondaryWindowManager.addView(secondaryView, secondaryLayoutParams);
  }

  public static void dismissSecondary(Context context) {
    try {
      secondaryView.setKeepScreenOn(false);
      secondaryWindowManager.removeView(secondaryView);
    } catch (Exception e) {
      // the view may not be attached; ignored
    }
  }
}
