/*
 * Tests ManagerActivity's list of saved rows against a real Database. setUp seeds it with two rows
 * under the installed package "a", labelled "Alpha", and one under the uninstalled "b". start
 * opens the activity and checks its progress dialog. settle then waits for the background load by
 * queuing an empty task behind it on AsyncTask's serial executor, and runs the main looper so the
 * result is delivered.
 */
package com.norveren.wakelock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.norveren.wakelock.R;
import com.norveren.wakelock.database.Database;
import com.norveren.wakelock.entries.Item;
import com.norveren.wakelock.services.WakeLockServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ManagerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Database database = new Database(context).open();
    private ManagerActivity activity;

    /** Installs a package with a label, as the launcher would see it. */
    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Registers the package with the shadow package manager, so label lookups for it return
        // the given label.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Waits until the loads that SingleAsyncTask runs off the main thread have ended. */
    private static void settle() throws Exception {
        FutureTask<Void> done = new FutureTask<>(() -> null);
        // The serial executor runs tasks one at a time in order, so this task completes only after
        // every load queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        // Waits at most ten seconds, and throws TimeoutException if the loads do not end.
        done.get(10, TimeUnit.SECONDS);
        // Loaded results reach the list through work posted to the main thread, which idling runs.
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void setUp() {
        database.addItem("a", "a.One");
        database.addItem("b", "b.One");
        // Package "b" is never installed, so its row keeps Item's empty app name.
        database.addItem("a", "a.Two$Inner");
        install("a", "Alpha");
    }

    @After
    public void tearDown() {
        WakeLockServiceTest.disconnect();
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.string_progressing),
                shadowOf((ProgressDialog) progress).getMessage());
        settle();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(progress.isShowing());
    }

    private ListView list() {
        return activity.findViewById(R.id.activity_manager_listView);
    }

    private String row(int i, int id) {
        // Builds a new row view from the adapter instead of reading a list child, so the row is
        // found even off screen.
        View view = list().getAdapter().getView(i, null, list());
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void search(String query, boolean submit) {
        searchView(activity.getWindow().getDecorView()).setQuery(query, submit);
    }

    /**
     * Depth-first search for the first SearchView in the view tree; a null from one branch lets
     * the loop try the next child.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        // The instanceof check in the loop condition stops the loop at once for a view that is not
        // a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void savedListGroupsByPackageWithLabelsAndTipOnce() throws Exception {
        start();
        // The order is "b.One" with an empty label, then "a.One" and "a.Two$Inner" under "Alpha",
        // with class names shown without the package or the dollar sign.
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("One", row(0, R.id.item_manager_class));
        assertEquals("", row(0, R.id.item_manager_appName));
        assertEquals("One", row(1, R.id.item_manager_class));
        assertEquals("Alpha", row(1, R.id.item_manager_appName));
        assertEquals("TwoInner", row(2, R.id.item_manager_class));
        assertEquals("Alpha", row(2, R.id.item_manager_appName));
        View first = list().getAdapter().getView(1, null, list());
        // The row of an installed package carries its icon.
        assertNotNull(((ImageView) first.findViewById(R.id.item_manager_img)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_manager_empty).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_manager_clear).getVisibility());
        assertEquals(activity.getString(R.string.manager_string_tip),
                ((TextView) activity.findViewById(R.id.snack_bar_tip)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.snack_bar_layout).getVisibility());

        // The tip bar shows only the first time the screen opens.
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.snack_bar_layout).getVisibility());
        // With no rows left, the empty view shows and the clear button hides.
        database.deleteAll();
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_manager_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_manager_clear).getVisibility());
    }

    @Test
    public void searchMatchesLabelAndClassInAnyCaseAndHoldsBack() throws Exception {
        start();
        // "ALPHAa.T" matches only the row where the label "Alpha" runs into the class
        // "a.Two$Inner", so the label and the class are matched together, ignoring case.
        search("ALPHAa.T", false);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("TwoInner", row(0, R.id.item_manager_class));
        search("b.o", false);
        assertEquals(1, list().getAdapter().getCount());
        search("nothing", false);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_manager_empty).getVisibility());
        // Back does not close the screen while an unsubmitted query is in the box.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // An empty query brings back all three rows and hides the empty view.
        search("", false);
        assertEquals(3, list().getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_manager_empty).getVisibility());
        search("one", true);
        assertEquals(2, list().getAdapter().getCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteUndoAndClearReachTheDatabaseAndService() throws Exception {
        WakeLockServiceTest.connect();
        start();
        // The reload's background part runs before the main thread takes its result, which must
        // leave the rows that the list view shows untouched until then.
        List<Runnable> loads = new ArrayList<>();
        // Tasks given to the AsyncTask executor are collected instead of run, so the background
        // part can be run by hand.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // Long-clicking the third row, "a.Two$Inner", opens a dialog whose positive button deletes
        // it.
        list().getChildAt(2).performLongClick();
        MainActivityTest.press(MainActivityTest.dialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Only the background part has run, so the list must still hold three rows until the main
        // looper delivers the result.
        loads.get(0).run();
        assertEquals(3, list().getAdapter().getCount());
        ShadowLooper.idleMainLooper();
        assertEquals(2, database.getCount());
        assertEquals(2, list().getAdapter().getCount());
        assertFalse(Item.classList.contains("a.Two$Inner"));
        assertEquals(activity.getString(R.string.manager_string_deleted),
                ((TextView) activity.findViewById(R.id.snack_bar_tip)).getText().toString());

        // The snack bar button undoes the delete, and settle waits for the reload that follows.
        activity.findViewById(R.id.snack_bar_button).performClick();
        settle();
        assertEquals(3, database.getCount());
        assertEquals(3, list().getAdapter().getCount());
        assertTrue(Item.classList.contains("a.Two$Inner"));
        assertEquals(View.GONE, activity.findViewById(R.id.snack_bar_layout).getVisibility());

        // Clearing first asks for confirmation, then empties the database, the list and
        // Item.classList.
        activity.findViewById(R.id.activity_manager_clear).performClick();
        AlertDialog confirm = MainActivityTest.dialog();
        assertEquals(activity.getString(R.string.string_cannot_undo), shadowOf(confirm).getMessage());
        MainActivityTest.press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(0, database.getCount());
        assertTrue(Item.classList.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_manager_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_manager_clear).getVisibility());
        // The new row gets id 1 because ids restart once the table is empty.
        assertEquals(1, database.addItem("c", "c.One"));
        search("", false);
        // The empty search filters only the rows loaded before, so the new database row does not
        // appear.
        assertEquals(0, list().getAdapter().getCount());
    }
}
