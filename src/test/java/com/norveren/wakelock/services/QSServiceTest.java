/*
 * Tests the quick settings tile QSService, bound with a system-side binder that accepts every
 * call. With overlay permission, a click keeps the screen on through a float window and counts
 * down on the tile label. A second click, screen off, or the end of the count stops it. The tile
 * and WakeLockService are also checked not to start while the other is running.
 */
package com.norveren.wakelock.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import android.view.View;

import com.norveren.wakelock.R;
import com.norveren.wakelock.database.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class QSServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private QSService service;
    private Tile tile;

    /** The system's side of a bound tile: it hands out no tile and takes every call. */
    private static class SystemTiles extends IQSService.Stub {
        public Tile getTile(IBinder token) { return null; }
        public void updateQsTile(Tile tile, IBinder token) { }
        public void updateStatusIcon(IBinder token, Icon icon, String contentDescription) { }
        public void onShowDialog(IBinder token) { }
        public void onStartActivity(IBinder token) { }
        public void startActivity(IBinder token, PendingIntent pendingIntent) { }
        public boolean isLocked() { return false; }
        public boolean isSecure() { return false; }
        public void startUnlockAndRun(IBinder token) { }
        public void onDialogHidden(IBinder token) { }
        public void onStartSuccessful(IBinder token) { }
    }

    @Before
    public void addTile() {
        Bundle extras = new Bundle();
        // The bind intent carries the system binder and a token under the "service" and "token"
        // keys.
        extras.putBinder("service", new SystemTiles());
        extras.putBinder("token", new Binder());
        service = Robolectric.buildService(QSService.class, new Intent().putExtras(extras)).create().bind().get();
        service.onTileAdded();
        service.onStartListening();
        // The same Tile object is kept and read after each step, so later state and label changes
        // show through it.
        tile = service.getQsTile();
    }

    @After
    public void tearDown() {
        WakeLockServiceTest.disconnect();
    }

    /**
     * Stopped means an inactive tile, the app name as label, the running flag cleared and no float
     * window left.
     */
    private void assertStopped() {
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals(context.getString(R.string.app_wakelock), tile.getLabel());
        assertFalse(QSService.isRunning);
        assertNull(WakeLockServiceTest.floatWindow(context));
    }

    private void assertLabelAfter(int ticks, String label) throws Exception {
        WakeLockServiceTest.tick(service, ticks);
        assertEquals(label, tile.getLabel());
    }

    @Test
    public void clickKeepsScreenOnAndCountsDownToZero() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        service.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertTrue(QSService.isRunning);
        View window = WakeLockServiceTest.floatWindow(context);
        assertTrue(window.getKeepScreenOn());
        // The float window's image stays invisible while the tile runs.
        assertEquals(View.INVISIBLE, window.findViewById(R.id.float_window_img).getVisibility());
        // The countdown steps are 1+54+185+1+1+58 = 300 ticks to the zero label, and the next tick
        // stops the tile; the minute field shows down to 59 and is dropped from 58.
        assertLabelAfter(1, "4分59秒");
        assertLabelAfter(54, "4分05秒");
        assertLabelAfter(185, "1分00秒");
        assertLabelAfter(1, "0分59秒");
        assertLabelAfter(1, "58秒");
        assertLabelAfter(58, "0秒");
        WakeLockServiceTest.tick(service, 1);
        assertStopped();

        // After the countdown ends, a listed app can still start WakeLockService, so the stopped
        // tile holds nothing back.
        new Database(context).open().addItem(WakeLockServiceTest.APP, WakeLockServiceTest.LISTED);
        WakeLockService wakeLock = WakeLockServiceTest.connect();
        WakeLockServiceTest.event(wakeLock, WakeLockServiceTest.APP, WakeLockServiceTest.LISTED);
        assertTrue(WakeLockService.isRunning);
        WakeLockServiceTest.screenOff(context);
    }

    @Test
    public void secondClickOrScreenOffStopsAndAlwaysModeShowsNoCountdown() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        service.onClick();
        // A second click stops the tile, and after a third click, screen off stops it too.
        service.onClick();
        assertStopped();
        service.onClick();
        WakeLockServiceTest.screenOff(context);
        assertStopped();

        // With "always" set, the label shows the always text instead of a countdown.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("always", true).commit();
        service.onClick();
        // The label arrives after a delay, so the test waits 300 ms and then runs the main looper.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.string_tile_always), tile.getLabel());
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        service.onClick();
        assertStopped();
    }

    @Test
    public void clickWithoutOverlayPermissionOrBesideTheServiceTimerChangesNothing() {
        // Without overlay permission, a click shows the error dialog and the tile stays stopped.
        service.onClick();
        assertEquals(context.getString(R.string.string_error_tip2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertStopped();

        ShadowSettings.setCanDrawOverlays(true);
        new Database(context).open().addItem(WakeLockServiceTest.APP, WakeLockServiceTest.LISTED);
        WakeLockService wakeLock = WakeLockServiceTest.connect();
        WakeLockServiceTest.event(wakeLock, WakeLockServiceTest.APP, WakeLockServiceTest.LISTED);
        // While WakeLockService runs for a listed app, a tile click leaves the tile inactive.
        service.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        WakeLockServiceTest.screenOff(context);

        // The other way round, with the tile running, the app event does not start
        // WakeLockService.
        service.onClick();
        WakeLockServiceTest.event(wakeLock, WakeLockServiceTest.APP, WakeLockServiceTest.LISTED);
        assertFalse(WakeLockService.isRunning);
        service.onClick();
        assertStopped();
    }
}
