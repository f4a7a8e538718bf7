/*
 * Shows a bottom message bar and simple dialogs for the activities that extend this class.
 * snackbar fills in and reveals the bar's views in the given activity, shows the action button
 * only when a listener is given, and schedules a dismissal three seconds later on a shared static
 * Handler. dismissSnackbar hides the bar and drops the static view references. Each new snackbar
 * call cancels the pending dismissal first, so only the latest message's timer runs.
 */
package com.norveren.wakelock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressLint("Registered")
public class BaseActivity extends Activity {
    /**
     * These static views belong to whichever activity last called snackbar and keep it reachable
     * until dismissSnackbar clears them.
     */
    private static  TextView snack_bar_tip;
    private static LinearLayout snack_bar_layout;
    private static Handler handler = new Handler();
    /**
     * CANCEL and OK hold framework string resource ids, which the dialog builders here and in
     * subclasses use as button labels.
     */
    public static int CANCEL = android.R.string.cancel;
    public static int OK = android.R.string.ok;
    private static Button snack_bar_button;
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            dismissSnackbar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static void snackbar(BaseActivity activity, String message){
        snackbar(activity, message, null);
    }

    /**
     * The activity's current layout must contain views with the ids snack_bar_layout,
     * snack_bar_tip and snack_bar_button, otherwise findViewById returns null and setText throws
     * NullPointerException.
     */
    public static void snackbar(BaseActivity activity,String message, final View.OnClickListener listener) {
        snack_bar_layout = (LinearLayout) activity.findViewById(R.id.snack_bar_layout);
        snack_bar_tip = (TextView)activity.findViewById(R.id.snack_bar_tip);
        snack_bar_tip.setText(message);
        snack_bar_layout.setVisibility(View.VISIBLE);
        snack_bar_button = (Button)activity.findViewById(R.id.snack_bar_button);
        snack_bar_button.setOnClickListener(listener);
        // With no listener the button is removed from the layout, so a plain message shows only
        // the text.
        snack_bar_button.setVisibility(listener == null ? View.GONE : View.VISIBLE);
        if (runnable != null){
            // Removing the pending dismissal restarts the timer: calls at 0 s and 2 s hide the bar
            // at 5 s, not 3 s.
            handler.removeCallbacks(runnable);
        }
        handler.postDelayed(runnable, 3000);
    }


    public static void dismissSnackbar(){
        if (snack_bar_layout != null){
            snack_bar_layout.setVisibility(View.GONE);
            // Clearing the references makes a second dismiss a no-op and lets the activity go.
            snack_bar_layout = null;
            snack_bar_tip = null;
            snack_bar_button = null;
        }
    }

        /**
         * Returns a fresh fade from fully transparent to opaque over 500 ms, which the caller must
         * start on a view.
         */
        public Animation show(){
        AlphaAnimation animation = new AlphaAnimation(0,1);
        animation.setDuration(500);
        return animation;
    }

    /**
     * The dialog cannot be cancelled with back or an outside tap, so only OK closes it.
     */
    public void showErrorDialog(Context context, String message){
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(OK,null)
                .setCancelable(false)
                .show();
    }
}
