/*
 * Application class that only defers to its parent and exposes a DEBUG flag that is always true.
 */
package com.norveren.wakelock;

import android.app.Application;

public class TeaApplication extends Application{
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
