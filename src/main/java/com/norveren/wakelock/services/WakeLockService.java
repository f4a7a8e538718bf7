/*
 * Runs as an accessibility service that watches which window comes to the front. When that
 * window's class is in Item.classList, it shows a secondary floating window and counts down the
 * minutes stored under "time". The class list is loaded through Database.getData(1) in onCreate
 * and reloaded by refreshData. Each window-state event that passes canAdd first stops a running
 * countdown if the class changed, then starts a new one for a listed class. The static isRunning
 * flags here and in QSService keep the two from acting at once. Screen off and unbinding also stop
 * the countdown.
 */
package com.norveren.wakelock.services;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import com.norveren.wakelock.database.Database;
import com.norveren.wakelock.entries.Item;
import com.norveren.wakelock.entries.ScreenObserver;
import com.norveren.wakelock.utils.TLog;
import com.norveren.wakelock.widgets.FloatWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WakeLockService extends AccessibilityService {

    /**
     * The last foreground window that passed canAdd. It is public and static, so other code can
     * read it.
     */
    public static String className = "";
    public static String packageName = "";
    private static Timer timer;
    private static TimerTask timerTask;
    /**
     * Holds the Items from getData(1), replaced on each load.
     */
    public static List<Item> list = new ArrayList<>();
    /**
     * Set in onServiceConnected and cleared in onUnbind, so getInstance returns null outside that
     * span.
     */
    private static WakeLockService wakeLockService;

    /**
     * Created in onCreate. If refreshData is called before that, the failure is caught and list is
     * left empty.
     */
    public static Database database;
    private SharedPreferences sharedPreferences;
    
    private int pre_min=5;
    private int min = -1;
    private int sec = -1;
    public static boolean isRunning = false;
    private ScreenObserver screenObserver;

    // Counts down once per second and stops the wake lock when time is up
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (min == 0) {
                if (sec == 0) {
                    timerStop();
                } else {
                    sec--;
                }
            } else {
                if (sec == 0) {
                    sec = 59;
                    min--;
                } else {
                    sec--;
                }
            }
            TLog.i("min=" + min + ",  sec=" + sec);
        }
    };
    
    public static WakeLockService getInstance() {
        return wakeLockService;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        database = new Database(getApplicationContext());
        // A failure to open or read is swallowed, leaving the class list as it was.
        try {
            database.open();
            list = database.getData(1);
        } catch (Exception ignored) {
        }
        screenObserver = new ScreenObserver(this);
        screenObserver.requestScreenStateUpdate(new ScreenObserver.ScreenStateListener() {
            @Override
            public void onScreenOn() {

            }

            @Override
            public void onScreenOff() {
                TLog.v("onScreenOff");
                if(isRunning) {
                    timerStop();
                }
            }
        });
    }

    @SuppressLint("NewApi")
    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // Only window state changes are handled; every other event type is ignored.
        if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            String string_packageName = accessibilityEvent.getPackageName().toString();
            String string_className = accessibilityEvent.getClassName().toString();
            TLog.i("string_className = " + string_className);
            TLog.i("canAdd="+canAdd(string_className));
            // A rejected window such as a keyboard or dialog leaves className unchanged, so a
            // running countdown carries on over it.
            if(canAdd(string_className)&&!QSService.isRunning) {
                // Moving between two listed classes stops the first countdown, and the block below
                // starts a fresh one.
                if(!string_className.equals(className)){
                    if(isRunning) {
                        TLog.i("!string_className.equals(className)");
                        timerStop();
                    }
                }
                packageName = string_packageName;
                className = string_className;
                TLog.i("className = " + className);
                if(shouldWakeLock(className)&&!QSService.isRunning) {
                    // timerStart calls timerStop, which sets min back to -1, so it reloads min
                    // from preferences itself. A repeated event for the same listed class while
                    // running, as after a rotation, starts the countdown again.
                    min = sharedPreferences.getInt("time", 5);
                    timerStart();
                    TLog.i("timerStart()");
                }
            }
        }
    }

    // Ignores system views, dialogs, input windows and this app's own windows
    public static boolean canAdd(String className){
        // Matching uses substrings, so "android.widget" excludes every widget class and
        // "com.norveren.wakelock" excludes this app's own windows.
        String[] filter = {
        		"android.view.View",
                "android.inputmethodservice.SoftInputWindow",
                "recents.RecentsActivity",
                "miui.app.ProgressDialog",
                "android.app.AlertDialog",
                "android.app.ProgressDialog",
                "android.support.v7.app.AlertDialog",
                "fooview",
                "android.widget",
                "android.widget.FrameLayout",
                "com.norveren.wakelock",
        };
        // The first substring match rejects the class. "com.example.MainActivity" matches none and
        // returns true, while "android.widget.LinearLayout" returns false.
        for (String f : filter) {
            if (className.contains(f)) return false;
        }
        return true;
    }
    
    /**
     * Call this after changing the table so shouldWakeLock sees the new class list. Item.classList
     * is emptied before the reload.
     */
    public static void refreshData(){
    	try {
    		Item.classList.clear();
			list.clear();
	        list = database.getData(1);
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Needs an exact, case-sensitive match of the full class name.
     */
    public boolean shouldWakeLock(String className) {
    	return className != null && Item.classList.contains(className);
    }

    private void timerStart() {
        // Cancels any earlier timer so two never tick together. It also resets sec to -1, which is
        // then replaced by 0.
        timerStop();
        if(!QSService.isRunning) {
            // The secondary window is only shown while the QS tile countdown is idle.
            FloatWindow.showSecondary(getApplicationContext(), sharedPreferences);
        }
        isRunning=true;
        pre_min = sharedPreferences.getInt("time",5);
        if(min == -1 && sec == -1) {
            min = pre_min;
        }
        sec = 0;
        // In "always" mode isRunning stays true with no timer. Only a class change or the screen
        // going off stops it.
        if(sharedPreferences.getBoolean("always",false)){
            return;
        }
        timerTask = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 0,1000);
    }
    private void timerStop(){
        // Clearing the flag first means a later screen-off or unbind does not call this again.
        isRunning=false;
        min = -1;
        sec = -1;
        if (timer != null)
            timer.cancel();
        // Removes ticks already queued so none decrement the reset counters.
        handler.removeCallbacksAndMessages(null);
        // The secondary window is left up while the QS tile countdown runs.
        if(!QSService.isRunning) {
            FloatWindow.dismissSecondary(getApplicationContext());
        }
    }
    @Override
    public void onInterrupt() {
        
    }

    @Override
    protected void onServiceConnected() {
        wakeLockService = this;
        super.onServiceConnected();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        wakeLockService = null;
        // Stops screen-off callbacks, a running countdown with its window, and the database once
        // the service is unbound.
        screenObserver.stopScreenStateUpdate();
        if(isRunning) {
            timerStop();
        }
        database.close();
        return super.onUnbind(intent);
    }
}
