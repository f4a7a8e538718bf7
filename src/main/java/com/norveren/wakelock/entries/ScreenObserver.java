/*
 * Forwards the system's screen-on and screen-off broadcasts to one listener.
 * requestScreenStateUpdate stores the listener and registers the receiver for both actions on the
 * given context, and stopScreenStateUpdate unregisters it, so the two calls come in pairs.
 */
package com.norveren.wakelock.entries;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells a listener when the screen turns on or off.
 */
public class ScreenObserver {
    private final Context context;
    private ScreenStateListener screenStateListener;
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action falls through both branches and is ignored.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenStateListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenStateListener.onScreenOff();
            }
        }
    };

    public ScreenObserver(Context context) {
        this.context = context;
    }

    public void requestScreenStateUpdate(ScreenStateListener listener) {
        // The listener is stored before registering, so the first broadcast finds it set.
        screenStateListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(screenReceiver, filter);
    }

    public void stopScreenStateUpdate() {
        context.unregisterReceiver(screenReceiver);
    }

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();
    }
}
