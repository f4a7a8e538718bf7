/*
 * Shows the entries stored in the app's database, each a package name plus a class name, as a
 * searchable list with each app's icon and label. onCreate runs init, actions, setUpListView and
 * then loadData(1) in that order: actions needs the views found by init, and the adapter must
 * exist before a finished load calls notifyDataSetChanged. Loading runs on a SingleAsyncTask. Its
 * result fills list, which the adapter shows, and list_bk, the full copy that search filters from.
 * Each delete or undo writes to the database, reloads the list, and asks WakeLockService to
 * refresh when an instance exists.
 */
package com.norveren.wakelock.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.norveren.wakelock.BaseActivity;
import com.norveren.wakelock.R;
import com.norveren.wakelock.asyntask.SingleAsyncTask;
import com.norveren.wakelock.database.Database;
import com.norveren.wakelock.entries.Item;
import com.norveren.wakelock.services.WakeLockService;

import java.util.ArrayList;
import java.util.List;

public class ManagerActivity extends BaseActivity implements SearchView.OnQueryTextListener {

    private ListView listView;
    private RelativeLayout relativeLayout;
    /**
     * Static, so every instance of this activity shares these two; actions sets them before the
     * first-run tip flag is read or written.
     */
    private static SharedPreferences.Editor editor;
    private static SharedPreferences sharedPreferences;
    private AppAdapter appAdapter;
    private Database database;
    private ProgressDialog progressDialog = null;
    private ImageView imageView;
    /**
     * The rows the adapter shows. search and the delete-all handler may swap in a new list object,
     * and the adapter still works because it reads this field on every call.
     */
    private List<Item> list = new ArrayList<Item>();
    /**
     * Full result of the last load, kept so an empty query can put back every row after filtering.
     */
    private List<Item> list_bk = new ArrayList<Item>();
    /**
     * The entry removed by the last long-press delete, kept so the snackbar's undo can add its
     * package and class name back.
     */
    private Item backup = null;
    /**
     * True while the search box holds text; onBackPressed reads it.
     */
    private boolean searching = false;
    private Context context = this;
    /**
     * Runs on the main thread. A what of 1 closes the progress dialog after the first load, and a
     * what of 2 shows msg.obj as an error dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                setProgressing(false);
            } else if (msg.what == 2) {
                showErrorDialog(context, (String) msg.obj);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager);

        init();
        actions();
        setUpListView();
        loadData(1);
    }

    private void init() {
        listView = (ListView) findViewById(R.id.activity_manager_listView);
        relativeLayout = (RelativeLayout) findViewById(R.id.activity_manager_empty);
        imageView = (ImageView) findViewById(R.id.activity_manager_clear);
    }

    private void actions() {
        // Set here rather than in init because the tip check below reads them in the same call.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();
        database = new Database(context);
        database.open();

        setTitle(R.string.settings_title_single);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete-all asks for confirmation first. On OK it wipes the table, re-reads it,
                // and if nothing came back clears both lists and hides this clear button.
                new AlertDialog.Builder(context).setMessage(getResources().getString(R.string.string_cannot_undo))
                        .setPositiveButton(OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    database.deleteAll();

                                    // Reassigning the field is enough for the adapter, which reads
                                    // list on each call.
                                    list = database.getData(2);
                                    appAdapter.notifyDataSetChanged();

                                    if (list.size() == 0) {
                                        setEmpty(true);
                                        imageView.setVisibility(View.GONE);
                                        list.clear();
                                        list_bk.clear();
                                    }

                                    if (WakeLockService.getInstance() != null) {
                                        WakeLockService.refreshData();
                                    }
                                } catch (Exception e) {
                                    showErrorDialog(context, e.toString());
                                }
                            }
                        }).setNegativeButton(CANCEL, null).show();
            }
        });

        // The tip shows only while manager_first is missing or true; saving false right after
        // means it shows on the first visit only.
        if (sharedPreferences.getBoolean("manager_first", true)) {
           snackbar(getResources().getString(R.string.manager_string_tip));
            editor.putBoolean("manager_first", false).apply();
        }
    }

    private void setUpListView() {
        appAdapter = new AppAdapter();
        listView.setAdapter(appAdapter);
    }

    /**
     * A type of 1 is the first load: it shows the blocking progress dialog and animates the list
     * in. A type of 2 is a reload after a delete or undo: it only hides the empty view and shows
     * no dialog.
     */
    private void loadData(final int type) {

        if (type == 1) {
            setProgressing(true);
        } else if (type == 2) {
            relativeLayout.setVisibility(View.GONE);
        }

        SingleAsyncTask singleAsyncTask = new SingleAsyncTask<Void, List<Item>>() {
            @Override
            protected List<Item> doInBackground() {

                // This works on its own list. The adapter's list and list_bk are read on the main
                // thread, so onExecuteSucceed fills them from the result there.
                List<Item> list = database.getData(2);


                final PackageManager packageManager = getPackageManager();

                // Entries whose package cannot be resolved keep no icon or label; their exception
                // is swallowed so one missing app does not fail the whole load.
                for (int i = 0; i < list.size(); i++) {
                    try {
                        PackageInfo packageInfo = packageManager.getPackageInfo(list.get(i).getPackageName(), 0);

                        if (packageInfo != null) {
                            list.get(i).setDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
                            list.get(i).setAppName(packageManager.getApplicationLabel(packageInfo.applicationInfo).toString());
                        }
                    } catch (Exception e) {

                    }
                }
                List<String> packageNames = new ArrayList<String>();
                List<String> groupedPackages = new ArrayList<String>();
                List<Item> grouped = new ArrayList<Item>();

                for (int i = 0; i < list.size(); i++) {
                    packageNames.add(list.get(i).getPackageName());
                }
                // group items by package, each package handled once
                for (int i = 0; i < packageNames.size(); i++) {
                    String value = packageNames.get(i);

                    if (groupedPackages.contains(value)) {
                        continue;
                    } else {
                        groupedPackages.add(value);
                    }
                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j).getPackageName().equals(value)) {
                            grouped.add(0, list.get(j));
                        }
                    }
                }
                return grouped;
            }

            @Override
            protected void onExecuteSucceed(List<Item> result) {
                // Copying into the existing objects keeps list and list_bk separate, so a later
                // filter of list never changes the backup.
                list.clear();
                list.addAll(result);
                list_bk.clear();
                list_bk.addAll(list);
                if (type == 1) {
                    // The dialog is closed through the handler's what 1 branch instead of by
                    // calling setProgressing here.
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }

                appAdapter.notifyDataSetChanged();
                // Shows the empty layout when nothing loaded. The clear button is only made
                // visible here, never hidden, so hiding it is left to the delete-all handler.
                setEmpty(list.size() == 0);

                if (list.size() != 0) {
                    imageView.setVisibility(View.VISIBLE);
                }

                if (type == 1) {
                    listView.setAnimation(show());
                }
                super.onExecuteSucceed(result);
            }

            @Override
            protected void onExecuteFailed(Exception e) {
                super.onExecuteFailed(e);
                // Closes the dialog directly and also sends what 2 so the handler shows the
                // exception text in an error dialog.
                setProgressing(false);

                Message message = new Message();
                message.what = 2;
                message.obj = e.toString();
                handler.sendMessage(message);
            }
        };

        singleAsyncTask.executeSingle();
    }

    private void snackbar(String text) {
        snackbar(this, text);
    }

    private void snackbar(String text, View.OnClickListener onClickListener) {
        snackbar(this, text, onClickListener);
    }

    /**
     * Toggles the empty-state layout. It is animated in when shown and hidden with no animation.
     */
    private void setEmpty(boolean isEmpty) {
        if (isEmpty) {
            relativeLayout.setVisibility(View.VISIBLE);
            relativeLayout.setAnimation(show());
        } else {
            relativeLayout.setVisibility(View.GONE);
        }
    }

    private void setProgressing(boolean working) {
        if (working) {
            // The trailing true and false make the dialog indeterminate and not cancelable, so
            // only what 1 from the handler or a failed load dismisses it.
            progressDialog = ProgressDialog.show(context,
                    "", getResources().getString(R.string.string_progressing),
                    true, false);
        } else {
            // Guards against a call before any dialog was created.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * An empty query copies list_bk back into list. Any other query builds a new list of the
     * entries whose lowercase app name plus class name contains the lowercase query, so "wake"
     * matches a label or a class holding "Wake". Matching runs on the joined string, so a match
     * may also span the end of the name and the start of the class.
     */
    private void search(String string) {
        if (string.isEmpty()) {
            list.clear();
            list.addAll(list_bk);
            listView.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.GONE);
        } else {
            List<Item> list = new ArrayList<Item>();

            for (int i = 0; i < list_bk.size(); i++) {
                if ((list_bk.get(i).getAppName().toLowerCase() + list_bk.get(i).getClassName().toLowerCase()).contains(string.toLowerCase())) {
                    list.add(list_bk.get(i));
                }
            }
            this.list = list;
        }
        appAdapter.notifyDataSetChanged();
        // In the non-empty branch, list here is the local filtered list, which by now is also
        // this.list.
        setEmpty(list.size() == 0);

        if (this.list.size() != 0) {
            imageView.setVisibility(View.VISIBLE);
        }
        listView.setAnimation(show());
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        search(newText);
        // A submit always sets searching to false, while a change sets it to true only for a
        // non-empty query.
        searching = !newText.isEmpty();
        // Returning false leaves the SearchView to run its default handling as well.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        searching = false;
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manager, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_manager_search).getActionView();

        searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getResources().getString(R.string.manager_string_search_hint));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {

        // While a search is active the press does nothing here: finish is skipped and super is not
        // called.
        if (!searching) {
            finish();
        }
    }

    /**
     * Binds list to rows of R.layout.item_manager. getCount and getItem read the outer list field
     * on every call, so both see the current filtered or reloaded list.
     */
    private class AppAdapter extends BaseAdapter {

        /**
         * Row state is shared by every getView call; the click handlers use the final position
         * rather than these fields.
         */
        private Item item;
        private ListViewLayout listViewLayout = null;

        public int getCount() {
            return list.size();
        }

        public Object getItem(int i) {
            return list.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row stores its view holder in the tag, and a recycled row reads it back, so
            // findViewById runs once per inflated row.
            if (convertView == null) {
                listViewLayout = new ListViewLayout();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_manager, null);

                listViewLayout.item_layout = (LinearLayout) convertView.findViewById(R.id.item_manager_layout);
                listViewLayout.item_img = (ImageView) convertView.findViewById(R.id.item_manager_img);
                listViewLayout.item_appName = (TextView) convertView.findViewById(R.id.item_manager_appName);
                listViewLayout.item_class = (TextView) convertView.findViewById(R.id.item_manager_class);


                convertView.setTag(listViewLayout);
            } else {
                listViewLayout = (ListViewLayout) convertView.getTag();
            }

            item = (Item) getItem(position);
            // An empty click listener on the row layout.
            listViewLayout.item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            listViewLayout.item_layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    new AlertDialog.Builder(context).setMessage(getResources().getString(R.string.string_delete_confirm))
                            .setPositiveButton(OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Looks the row up again when the user confirms, by the
                                    // position captured when the row was bound.
                                    backup = list.get(position);

                                    try {
                                        // Deletes by the id of the first entry in list with the
                                        // same class name as the chosen one, then stops, so at
                                        // most one row goes per confirm.
                                        for (int i1 = 0; i1 < list.size(); i1++) {
                                            if (list.get(i1).getClassName().equals(backup.getClassName())) {
                                                database.delete(list.get(i1).getId());
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        showErrorDialog(context, e.toString());
                                    }
                                    // Reloads from the database instead of removing the row
                                    // locally, so list and list_bk both match the table again.
                                    loadData(2);
                                    snackbar(getResources().getString(R.string.manager_string_deleted),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    try {
                                                        // Undo adds the saved package and class name back to
                                                        // the database, reloads, and refreshes the service.
                                                        database.addItem(backup.getPackageName(),
                                                                backup.getClassName());
                                                    } catch (Exception e) {
                                                        showErrorDialog(context, e.toString());
                                                    }
                                                    loadData(2);

                                                    if (WakeLockService.getInstance() != null) {
                                                        WakeLockService.refreshData();
                                                    }
                                                    dismissSnackbar();
                                                }
                                            });

                                    if (WakeLockService.getInstance() != null) {
                                        WakeLockService.refreshData();
                                    }
                                }
                            }).setNegativeButton(CANCEL, null).show();
                    // Returning false leaves the long press unconsumed by this listener.
                    return false;
                }
            });


            Drawable item_img = item.getDrawable();
            String item_appName = item.getAppName();
            // Shortens the class name for display. For package com.example and class
            // com.example.Foo$Bar, dropping "$" gives com.example.FooBar, dropping the package
            // gives .FooBar, and the dot check below leaves FooBar.
            String item_class = item.getClassName().replace("$", "").replace(item.getPackageName(), "");

            if (item_class.startsWith(".")) {
                item_class = item_class.substring(1, item_class.length());
            }

            if (item_img != null) {
                listViewLayout.item_img.setImageDrawable(item_img);
            } else {
                // A recycled row must lose the previous item's icon, so resource 0 clears the
                // image when this entry has none.
                listViewLayout.item_img.setImageResource(0);
            }

            listViewLayout.item_appName.setText(item_appName);
            listViewLayout.item_class.setText(item_class);

            return convertView;
        }

        /**
         * The view holder kept in each row's tag, holding the row's layout, icon and two text
         * views.
         */
        private final class ListViewLayout {
            private TextView item_appName, item_class;
            private ImageView item_img;
            private LinearLayout item_layout;
        }
    }
}
