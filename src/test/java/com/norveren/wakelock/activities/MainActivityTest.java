/*
 * Tests MainActivity's settings screen through the PreferenceFragment in its frame layout,
 * clicking preferences by key and reading dialogs through ShadowAlertDialog. start keeps the
 * controller so that later steps can pause, resume or save the same activity. press clicks a
 * dialog button and idles the main looper, so posted work runs before assertions. dialog and press
 * are shared with the other activity tests.
 */
package com.norveren.wakelock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norveren.wakelock.R;
import com.norveren.wakelock.services.WakeLockServiceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the controller of the latest start call. The resume steps and the saved-state step use
     * it.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void disconnect() {
        WakeLockServiceTest.disconnect();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static PreferenceFragment fragment(MainActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.main_activity_frameLayout);
    }

    private static Preference find(MainActivity activity, String key) {
        return fragment(activity).findPreference(key);
    }

    private static void click(MainActivity activity, String key) {
        find(activity, key).performClick(fragment(activity).getPreferenceScreen());
    }

    static AlertDialog dialog() {
        // Gives the most recent alert dialog shown by any activity, so it can still be an earlier
        // one if nothing newer appeared.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Button handlers may post work, and idling runs it before the caller checks results.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsScreenShowsHelpOnceWarningAndVersion() throws Exception {
        MainActivity activity = start();
        assertTrue(find(activity, "time") != null && find(activity, "coffee") != null);
        // The first start shows the help dialog without any click.
        AlertDialog help = dialog();
        assertEquals(activity.getString(R.string.string_help), shadowOf(help).getMessage());
        View snackbar = activity.findViewById(R.id.snack_bar_layout);
        assertEquals(View.VISIBLE, snackbar.getVisibility());
        assertEquals(activity.getString(R.string.string_warning),
                ((TextView) activity.findViewById(R.id.snack_bar_tip)).getText().toString());
        // After three seconds of main-looper time, the warning bar has been hidden.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, snackbar.getVisibility());
        // The summaries show AppUtils' version name and version code, which this build reports as
        // "1.0" and "1".
        assertEquals("1.0", find(activity, "version1").getSummary());
        assertEquals("1", find(activity, "version2").getSummary());

        MainActivity second = start();
        // The latest dialog is still the first help dialog, so the second start shows no help of
        // its own.
        assertSame(help, dialog());
        click(second, "help");
        assertEquals(second.getString(R.string.string_help), shadowOf(dialog()).getMessage());

        // With overlay permission granted, the warning bar stays hidden from the start.
        ShadowSettings.setCanDrawOverlays(true);
        start();
        assertEquals(View.GONE, controller.get().findViewById(R.id.snack_bar_layout).getVisibility());

        // The process is killed in the background, which empties the static fields, and the
        // screen is then recreated from its saved state.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Nulling these static fields of MainActivity imitates a new process, so the restored
        // screen must rebuild what it needs; the version summary checks that it did.
        for (String name : new String[]{"context", "baseActivity", "sharedPreferences", "editor"}) {
            Field field = MainActivity.class.getDeclaredField(name);
            // The fields are private, so reflection has to open them first.
            field.setAccessible(true);
            field.set(null, null);
        }
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals("1.0", find(restored, "version1").getSummary());
    }

    @Test
    public void timeDialogStoresOnOkOnlyAndAlwaysDisablesTime() {
        MainActivity activity = start();
        click(activity, "time");
        SeekBar seekBar = dialog().findViewById(R.id.dialog_time_seekBar);
        TextView number = dialog().findViewById(R.id.dialog_time_tip);
        // Progress is the stored value minus one: the default of 5 shows as progress 4, and
        // progress 9 shows the number 10.
        assertEquals(4, seekBar.getProgress());
        assertEquals("5", number.getText().toString());
        seekBar.setProgress(9);
        assertEquals("10", number.getText().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // OK stores the shown number, 10, under the "time" key.
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(activity).getInt("time", 5));

        activity = start();
        click(activity, "time");
        seekBar = dialog().findViewById(R.id.dialog_time_seekBar);
        assertEquals(9, seekBar.getProgress());
        seekBar.setProgress(2);
        // Cancel keeps the stored 10, and the next open shows progress 9 again.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(activity).getInt("time", 5));
        click(activity, "time");
        assertEquals(9, ((SeekBar) dialog().findViewById(R.id.dialog_time_seekBar)).getProgress());

        // Turning "always" on disables the time entry, and turning it off enables it again.
        click(activity, "always");
        assertFalse(find(activity, "time").isEnabled());
        click(activity, "always");
        assertTrue(find(activity, "time").isEnabled());
    }

    @Test
    public void systemSwitchesAskAndLockOnceGranted() {
        MainActivity activity = start();
        // Each system switch opens its system request screen for this package through a "package:"
        // data URI and stays unchecked until the permission is granted.
        click(activity, "ignore");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:com.norveren.wakelock", intent.getDataString());
        click(activity, "floatWindow");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:com.norveren.wakelock", intent.getDataString());
        assertFalse(((SwitchPreference) find(activity, "floatWindow")).isChecked());

        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        // Pause and resume re-read both permissions, and once they are granted each switch shows
        // checked and disabled.
        controller.pause().resume();
        for (String key : new String[]{"ignore", "floatWindow"}) {
            assertTrue(((SwitchPreference) find(activity, key)).isChecked());
            assertFalse(find(activity, key).isEnabled());
        }
        click(activity, "ignore");
        // A disabled switch ignores the click, so no screen starts.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serviceSwitchesOpenTheirScreens() {
        MainActivity activity = start();
        // Without a connected service, "single" opens GetTaskActivity and "manage" opens
        // ManagerActivity.
        click(activity, "single");
        assertEquals(GetTaskActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, "manage");
        assertEquals(ManagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        // The switch state follows whether WakeLockService is connected, read again on resume.
        assertFalse(((SwitchPreference) find(activity, "single")).isChecked());

        WakeLockServiceTest.connect();
        controller.pause().resume();
        assertTrue(((SwitchPreference) find(activity, "single")).isChecked());
        // Once the service is connected, the same click leads to accessibility settings instead.
        click(activity, "single");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
