/*
 * Robolectric tests for WakeLockService, an accessibility service that reacts to window-change
 * events for a package and class stored in the Database. When a stored window comes up, it shows a
 * float window that keeps the screen on and counts down in one-second ticks. setUp stores one
 * entry, sets the "time" preference to 1 and connects a fresh service, and tearDown destroys it.
 * The static helpers let each test send window events, drive the countdown, find the float window
 * and turn the screen off. Each test then asserts on the service's static isRunning, packageName
 * and className fields.
 */
package com.norveren.wakelock.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.norveren.wakelock.R;
import com.norveren.wakelock.database.Database;
import com.norveren.wakelock.entries.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class WakeLockServiceTest {
    static final String APP = "com.example.app";
    /**
     * The only class stored in the Database by setUp, so it is the only window that starts the
     * service.
     */
    static final String LISTED = "com.example.app.MainActivity";
    /**
     * Kept static so the static disconnect() can reach the service that the last connect() built.
     */
    private static ServiceController<WakeLockService> controller;
    private final Context context = RuntimeEnvironment.getApplication();
    private WakeLockService service;

    /** Starts and connects the accessibility service as the system does once it is enabled. */
    public static WakeLockService connect() {
        // Item.classList is reached statically, so it is cleared to keep one test's entries out of
        // the next service.
        Item.classList.clear();
        controller = Robolectric.buildService(WakeLockService.class).create();
        // create() alone does not connect an accessibility service, so onServiceConnected() is
        // called by hand before any event is sent.
        controller.get().onServiceConnected();
        return controller.get();
    }

    public static void disconnect() {
        if (controller != null) {
            // The service is unbound before it is destroyed, and the field is nulled so a second
            // call does nothing.
            controller.unbind().destroy();
            controller = null;
        }
    }

    /**
     * Sends a TYPE_WINDOW_STATE_CHANGED event, the kind raised when a new window comes to the
     * front.
     */
    public static void event(WakeLockService service, String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
    }

    /** Delivers one-second ticks of the service's countdown, as its Timer does. */
    public static void tick(Object service, int times) throws Exception {
        // The handler is private, so reflection reads the "handler" field by name; renaming that
        // field makes this throw NoSuchFieldException.
        java.lang.reflect.Field field = service.getClass().getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(service);
        for (int i = 0; i < times; i++) {
            // handleMessage is called directly, so each tick runs at once without waiting on any
            // looper or timer.
            handler.handleMessage(Message.obtain());
        }
    }

    /** The float window on the screen, or null. */
    public static View floatWindow(Context context) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            // The float window is told apart from other overlay views by the cup image it
            // contains.
            if (view.findViewById(R.id.float_window_img) != null) {
                return view;
            }
        }
        return null;
    }

    public static void screenOff(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is only queued by sendBroadcast, so the main looper is idled to let the
        // service's receiver run before the asserts.
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        new Database(context).open().addItem(APP, LISTED);
        // A time of 1 gives the one-minute countdown that the first test checks.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("time", 1).commit();
        service = connect();
    }

    @After
    public void tearDown() {
        disconnect();
    }

    @Test
    public void listedAppKeepsScreenOnForTimeMinutes() throws Exception {
        event(service, "com.other", "com.other.Main");
        assertFalse(WakeLockService.isRunning);
        assertNull(floatWindow(context));

        event(service, APP, LISTED);
        assertTrue(WakeLockService.isRunning);
        assertEquals(APP, WakeLockService.packageName);
        assertEquals(LISTED, WakeLockService.className);
        View window = floatWindow(context);
        assertTrue(window.getKeepScreenOn());
        View cup = window.findViewById(R.id.float_window_img);
        assertEquals(View.VISIBLE, cup.getVisibility());
        assertEquals(0.5f, cup.getAlpha(), 0);

        // With time 1, the service is still running after 60 ticks (one minute) and stops on the
        // 61st tick.
        tick(service, 60);
        assertTrue(WakeLockService.isRunning);
        tick(service, 1);
        assertFalse(WakeLockService.isRunning);
        assertNull(floatWindow(context));
    }

    @Test
    public void leavingOrScreenOffStopsWhileRepeatsAndFilteredWindowsKeepRunning() {
        event(service, APP, LISTED);
        // Dialogs, the input method window and this app's own GetTaskActivity are filtered
        // windows, so the running state and the stored className stay unchanged.
        event(service, "android", "android.app.AlertDialog");
        event(service, "android", "android.inputmethodservice.SoftInputWindow");
        event(service, context.getPackageName(), "com.norveren.wakelock.activities.GetTaskActivity");
        assertTrue(WakeLockService.isRunning);
        assertEquals(LISTED, WakeLockService.className);
        event(service, "com.other", "com.other.Main");
        assertFalse(WakeLockService.isRunning);
        assertNull(floatWindow(context));

        event(service, APP, LISTED);
        // A repeat event for the same window leaves the service running with its float window
        // still in place.
        event(service, APP, LISTED);
        assertTrue(WakeLockService.isRunning);
        assertTrue(floatWindow(context).getKeepScreenOn());

        event(service, APP, LISTED);
        screenOff(context);
        assertFalse(WakeLockService.isRunning);
        assertNull(floatWindow(context));
    }

    @Test
    public void alwaysModeRunsWithoutCountdownAndCoffeeOffHidesCup() throws Exception {
        // A time of 0 with always set means no countdown, and setting coffee to false hides the
        // cup.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("time", 0).putBoolean("coffee", false).putBoolean("always", true).commit();
        event(service, APP, LISTED);
        // The sleep followed by idling the main looper gives any work done off the main thread
        // time to reach it before the asserts.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(WakeLockService.isRunning);
        assertEquals(View.INVISIBLE, floatWindow(context).findViewById(R.id.float_window_img).getVisibility());
        screenOff(context);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("always", false).commit();
        event(service, APP, LISTED);
        // Polls for up to 100 rounds of 10 ms, about one second, for the service to stop once
        // always is off and time is 0.
        for (int i = 0; i < 100 && WakeLockService.isRunning; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(WakeLockService.isRunning);
    }

    @Test
    public void canAddSkipsSystemWindowsDialogsInputAndThisApp() {
        for (String name : new String[]{"android.view.View", "android.widget.FrameLayout",
                "android.app.AlertDialog", "android.app.ProgressDialog",
                "android.inputmethodservice.SoftInputWindow", "com.norveren.wakelock.activities.MainActivity"}) {
            // The class name is passed as the assert message, so a failure shows which name canAdd
            // wrongly accepted.
            assertFalse(name, WakeLockService.canAdd(name));
        }
        assertTrue(WakeLockService.canAdd(LISTED));
    }
}
