/*
 * Runs a Quick Settings tile. A tap shows a floating window and counts down the minutes stored
 * under "time", writing the remaining time into the tile label, then turns the tile off. A Timer
 * thread posts one message per second to the handler, which changes min and sec on the main
 * thread. The static isRunning flag is shared with WakeLockService: taps are ignored while that
 * service's countdown runs, and WakeLockService holds back while this one runs. timerStop resets
 * the counters to -1, cancels the timer, drops queued ticks and deactivates the tile. Screen off
 * also stops it.
 */
package com.norveren.wakelock.services;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.norveren.wakelock.R;
import com.norveren.wakelock.entries.ScreenObserver;
import com.norveren.wakelock.utils.AppUtils;
import com.norveren.wakelock.utils.TLog;
import com.norveren.wakelock.widgets.FloatWindow;

import java.util.Timer;
import java.util.TimerTask;

public class QSService extends TileService {
    /**
     * Static, so only the latest Timer is kept for cancelling.
     */
    private static Timer timer;
    private static TimerTask timerTask;
    private int pre_min = 5;
    /**
     * min and sec both at -1 mean no countdown is in progress.
     */
    private int min = -1;
    private int sec = -1;
    public static boolean isRunning=false;
    private SharedPreferences sharedPreferences;
    private ScreenObserver screenObserver;

    // Counts down once per second and shows the remaining time on the tile
    private Handler handler = new Handler() {
        // The first tick comes at once. From min=5, sec=0 it gives min=4, sec=59, label "4分59秒";
        // later min=4, sec=4 gives "4分04秒" with a padded zero. In the last minute only seconds
        // show, unpadded. The tick after 0:00 calls timerStop, so five minutes take 301 ticks.
        @Override
        public void handleMessage(Message msg) {
            if (min == 0) {
                if (sec == 0) {
                    timerStop();
                } else {
                    sec--;
                    setTip(sec+"秒");
                }
            } else {
                if (sec == 0) {
                    sec = 59;
                    min--;
                } else {
                    sec--;
                }
                setTip(min+"分"+((sec>=10) ? "" : "0")+sec+"秒");
            }
            TLog.i("min=" + min + ",  sec=" + sec);
        }
    };

    @Override
    public void onCreate() {
    	super.onCreate();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        screenObserver = new ScreenObserver(this);
        screenObserver.requestScreenStateUpdate(new ScreenObserver.ScreenStateListener() {
            @Override
            public void onScreenOn() {

            }

            @Override
            public void onScreenOff() {
                TLog.v("onScreenOff");
                // Only a running countdown is stopped, so screen off while idle changes nothing.
                if(isRunning) {
                    timerStop();
                }
            }
        });
        TLog.i("onCreate()");
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        // A newly added tile always starts inactive.
        switchState(false);
    }

    @Override
    public void onTileRemoved() {
        isRunning=false;
        screenObserver.stopScreenStateUpdate();
        super.onTileRemoved();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
          // The state is restored from the static flag each time the tile becomes visible. The
          // label is reset to the app name until the next tick rewrites it.
          switchState(isRunning());
        setTip(getResources().getString(R.string.app_wakelock));
    }

    @Override
    public void onClick() {
        super.onClick();
        // The floating window needs overlay permission. Without it, as reported by AppUtils, a
        // dialog is shown and the tap does nothing else.
        if(!AppUtils.canDrawOverlays(getApplicationContext())){
            AlertDialog.Builder dialog = new AlertDialog.Builder(getApplication(), R.style.AppTheme_Dialog);
            dialog.setMessage(getResources().getString(
                    R.string.string_error_tip2)).setPositiveButton(android.R.string.ok,null);
            showDialog(dialog.create());
            return;
        }
        if(WakeLockService.isRunning){
            return;
        }
        // Reads the tile's own state through the private isRunning() rather than the static flag.
        if(!isRunning()) {
            switchState(true);
            timerStart();
        }else {
            switchState(false);
            timerStop();
        }
    }

    /**
     * The static flag changes even when getQsTile() returns null; only the visible tile update is
     * skipped.
     */
    private void switchState(boolean b){
        Tile tile = this.getQsTile();
        isRunning=b;
        if (tile != null){
            tile.setState(b ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.setIcon(Icon.createWithResource(getApplicationContext(),b?R.drawable.ic_coffee_black_48dp:R.drawable.ic_coffee_outline_white_48dp));
            tile.updateTile();
        }
        TLog.i("switchState(" + b + ")");
    }
    private void timerStart(){
        TLog.i("timerStart()");
        FloatWindow.show(getApplicationContext());
        pre_min = sharedPreferences.getInt("time",5);
        // In "always" mode the window and label are shown but no timer is scheduled, so only a tap
        // or screen off ends it.
        if(sharedPreferences.getBoolean("always",false)){
            setTip(getResources().getString(R.string.string_tile_always));
            return;
        }
        // min is reloaded from preferences only when idle. sec is set to 0, so the countdown
        // starts on a whole minute.
        if(min == -1 && sec == -1) {
            min = pre_min;
        }
        sec = 0;
        timerTask = new TimerTask () {
            public void run () {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 0,1000);
    }
    private void timerStop(){
        TLog.i("timerStop()");
        min = -1;
        sec = -1;
        setTip(getResources().getString(R.string.app_wakelock));
        if (timer != null)
            timer.cancel();
        // Drops ticks already queued. Otherwise a late tick would run on min=-1, sec=-1, turn sec
        // into -2 and rewrite the label.
        handler.removeCallbacksAndMessages(null);
        switchState(false);
        // The window stays up while WakeLockService.isRunning is set.
        if(!WakeLockService.isRunning) {
            FloatWindow.dismiss(getApplicationContext());
        }
    }
    private void setTip(String text){
        Tile tile = this.getQsTile();
        if (tile != null){
            tile.setLabel(text);
            tile.updateTile();
        }
    }

    /**
     * Returns false whenever getQsTile() returns null.
     */
    private boolean isRunning(){
        Tile tile = getQsTile();
        return tile != null && tile.getState() == Tile.STATE_ACTIVE;
    }
}
