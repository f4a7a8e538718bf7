/*
 * Drives GetTaskActivity through its three outcomes. Without overlay permission it shows an error.
 * With permission but no connected WakeLockService it sends the user to accessibility settings.
 * With both, it offers the class of the app in front for saving. ShadowSettings grants the
 * permission, WakeLockServiceTest helpers connect the service, and tearDown disconnects it.
 */
package com.norveren.wakelock.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.norveren.wakelock.activities.MainActivityTest.dialog;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;

import com.norveren.wakelock.R;
import com.norveren.wakelock.database.Database;
import com.norveren.wakelock.entries.Item;
import com.norveren.wakelock.services.WakeLockService;
import com.norveren.wakelock.services.WakeLockServiceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class GetTaskActivityTest {

    @After
    public void tearDown() {
        WakeLockServiceTest.disconnect();
    }

    private static GetTaskActivity start() {
        return Robolectric.buildActivity(GetTaskActivity.class).setup().get();
    }

    @Test
    public void withoutOverlayPermissionShowsErrorAndFinishes() {
        GetTaskActivity activity = start();
        // Nothing has granted overlay permission yet, so the first dialog is the error message.
        assertEquals(activity.getString(R.string.string_error_tip2), shadowOf(dialog()).getMessage());
        MainActivityTest.press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutServiceLeadsToAccessibilitySettingsOrCancels() {
        ShadowSettings.setCanDrawOverlays(true);
        GetTaskActivity activity = start();
        assertEquals(activity.getString(R.string.string_accessibility), shadowOf(dialog()).getMessage());
        MainActivityTest.press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        // A new activity shows the same dialog again, and the negative button only finishes it.
        activity = start();
        MainActivityTest.press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickDialogSavesTheAppInFrontOnce() {
        ShadowSettings.setCanDrawOverlays(true);
        ManagerActivityTest.install("com.example.app", "Example");
        WakeLockService service = WakeLockServiceTest.connect();
        // This makes "com.example.app" with an inner class the app in front, as the service
        // reports it.
        WakeLockServiceTest.event(service, "com.example.app", "com.example.app.Main$Inner");
        Database database = new Database(RuntimeEnvironment.getApplication()).open();
        // Both rounds pick the same class, and the count staying at 1 shows that the second pick
        // adds no duplicate row.
        for (int i = 0; i < 2; i++) {
            GetTaskActivity activity = start();
            assertEquals("Example", shadowOf(dialog()).getTitle().toString());
            // The item drops the package prefix and the dollar sign, so
            // "com.example.app.Main$Inner" shows as "MainInner".
            assertArrayEquals(new CharSequence[]{"MainInner"}, shadowOf(dialog()).getItems());
            MainActivityTest.press(dialog(), AlertDialog.BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
            assertEquals(1, database.getCount());
            // Saving also puts the full class name into the shared static Item.classList.
            assertTrue(Item.classList.contains("com.example.app.Main$Inner"));
        }

        WakeLockServiceTest.event(service, "com.unknown", "com.unknown.Main");
        start();
        // A package that is not installed has no label, so the dialog title is empty.
        assertEquals("", shadowOf(dialog()).getTitle().toString());
        assertArrayEquals(new CharSequence[]{"Main"}, shadowOf(dialog()).getItems());
    }
}
