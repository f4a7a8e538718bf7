/*
 * Settings screen built from a PreferenceFragment, with dialogs for the wake time and for help.
 * Most state is held in static fields, such as the activity, the default SharedPreferences and its
 * editor, and the Preference objects. These let the static helpers and the nested fragment share
 * it, and onCreate must assign it before anything reads it. The fragment looks up its preferences,
 * syncs each switch with the real system state, and dispatches clicks by comparing each preference
 * with findPreference of a key. onResume syncs the switches again, because the battery, overlay
 * and accessibility settings can change while another screen is open.
 */
package com.norveren.wakelock.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norveren.wakelock.BaseActivity;
import com.norveren.wakelock.R;
import com.norveren.wakelock.services.WakeLockService;
import com.norveren.wakelock.utils.AppUtils;
import com.norveren.wakelock.utils.TLog;

public class MainActivity extends BaseActivity {

    private static Context context;
    private static BaseActivity baseActivity;
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;
    private FragmentLayout fragmentLayout;
    private FrameLayout frameLayout;
    /**
     * Minutes shown in the time dialog, loaded from key "time" (default 5). Seek bar progress i
     * maps to i + 1, so progress 0 means 1 minute.
     */
    private static int min = 5;
    private static Preference time;
    private static Preference ignore;
    private static Preference single;
    private static Preference floatWindow;
    private static Preference version1;
    private static Preference version2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment's onCreate reads sharedPreferences and context. After the process was
        // killed, super.onCreate recreates the fragment itself, so they are assigned before it.
        context = this;
        baseActivity = this;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_App);
        setContentView(R.layout.activity_main);
        init();

        // On recreation the fragment manager restores the previous fragment, so a new one is
        // created only on the first launch.
        if (savedInstanceState == null){
            fragmentLayout = new FragmentLayout();
            replaceFragment(R.id.main_activity_frameLayout, fragmentLayout);
        }
        min = getTime();
        // The "main_first" flag defaults to true, so help is shown once. It is then cleared with
        // apply, which writes asynchronously.
        if (sharedPreferences.getBoolean("main_first", true)){
            showHelpDialog();
            editor.putBoolean("main_first", false).apply();
        }
        if (!AppUtils.canDrawOverlays(context)){
            snackbar(this, getResources().getString(R.string.string_warning));
        }
    }


    private void init() {
        frameLayout = (FrameLayout) findViewById(R.id.main_activity_frameLayout);
    }

    public void replaceFragment(int id,Fragment fragment){
        // commit only schedules the transaction, so the fragment's onCreate and the preference
        // lookups run after this returns.
        getFragmentManager().beginTransaction().replace(id, fragment).commit();
    }

    public static class FragmentLayout extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be loaded from XML before the lookups below, or findPreference
            // returns null.
            addPreferencesFromResource(R.xml.preferences);
            ignore = findPreference("ignore");
            time = findPreference("time");
            floatWindow = findPreference("floatWindow");
            single = findPreference("single");
            version1 = findPreference("version1");
            version2 = findPreference("version2");
            // The setters read the static Preference fields, so they run only after all six
            // lookups.
            setIgnore();
            setTime();
            setFloatWindow();
            setSingleState();
            setVersion();
        }

        /**
         * Always returns false. The result of super is ignored, and each branch compares the
         * clicked preference with findPreference for its key.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            super.onPreferenceTreeClick(preferenceScreen, preference);
            if (preference == findPreference("time")){
                showSettingTimeDialog();
            }else if (preference == findPreference("help")){
                showHelpDialog();
            }else if (preference == findPreference("single")){
                // With no service instance, GetTaskActivity is opened, and it offers the
                // accessibility settings itself. Returning early skips the switch handling below.
                if (WakeLockService.getInstance() == null){
                    startActivity(new Intent(context, GetTaskActivity.class));
                    return false;
                }
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }else if (preference == findPreference("manage")){
                startActivity(new Intent(context, ManagerActivity.class));
            }
            // A SwitchPreference toggles before this callback runs, so isChecked reports the state
            // this click just set.
            if (preference instanceof SwitchPreference){
                if (preference == findPreference("ignore")){
                    // Only switching on asks for an exemption, and setIgnore locks the switch once
                    // the exemption is granted.
                    if (((SwitchPreference) ignore).isChecked()){
                        ignoreBatteryOptimization();
                    }
                }else if (preference == findPreference("floatWindow")){
                    if (((SwitchPreference) floatWindow).isChecked()){
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        try {
                            startActivity(intent);
                        }catch (Exception e){
                            // Reached when no activity can handle the overlay-permission intent.
                            snackbar(baseActivity, getResources().getString(R.string.string_error_tip2));
                        }
                        // Resets the switch to the real permission state at once, since the user
                        // has not granted it yet. onResume checks again on return.
                        setFloatWindow();
                    }
                }else if (preference == findPreference("always")){
                    // Toggling "always" stores that key in the default preferences, and setTime
                    // disables the time entry while it is true.
                    setTime();
                }
            }

            return false;
        }
    }

    private static void showSettingTimeDialog(){
        // Remembered so Cancel can undo the live changes. From 5 (progress 4), dragging to
        // progress 9 sets min to 10. OK saves 10 and Cancel restores 5.
        final int tmp_time = min;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_time, null);
        final TextView textView = (TextView)view.findViewById(R.id.dialog_time_tip);
        SeekBar seekBar = (SeekBar)view.findViewById(R.id.dialog_time_seekBar);

        textView.setText(String.valueOf(min));
        seekBar.setProgress(min - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                min = i + 1;
                textView.setText(String.valueOf(min));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        new AlertDialog.Builder(context).setView(view).setPositiveButton(OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // save uses commit, so the new time is written before the dialog closes.
                MainActivity.save(min);
            }
        }).setNegativeButton(CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                min = tmp_time;
            }
        }).setCancelable(false)
                .show();
    }

    private static void showHelpDialog(){
        new AlertDialog.Builder(context)
                .setMessage(context.getResources().getString(R.string.string_help))
                .setPositiveButton(OK, null).show();
    }

    /**
     * Once the exemption is granted, the switch shows on and is disabled, since it offers no way
     * to revoke it.
     */
    private static void setIgnore(){
        ((SwitchPreference)ignore).setChecked(getIgnoreBatteryStatus());
        ignore.setEnabled(!getIgnoreBatteryStatus());
    }

    private static void setTime(){
        time.setEnabled(!sharedPreferences.getBoolean("always", false));
    }

    /**
     * Checked exactly when WakeLockService.getInstance() returns an instance.
     */
    private static void setSingleState(){
        ((SwitchPreference)single).setChecked(WakeLockService.getInstance() != null);
    }

    private static void setVersion(){
        version1.setSummary(AppUtils.getVersion(context));
        version2.setSummary(AppUtils.getVersionCode(context));
    }

    /**
     * Same pattern as setIgnore: checked and locked once overlay permission is granted.
     */
    private static void setFloatWindow(){
        ((SwitchPreference)MainActivity.floatWindow).setChecked(AppUtils.canDrawOverlays(context));
        MainActivity.floatWindow.setEnabled(!AppUtils.canDrawOverlays(context));
    }
    private static int getTime(){
        return sharedPreferences.getInt("time", 5);
    }
    private static void save(int m){
        editor.putInt("time", m).commit();
    }

    public static boolean getIgnoreBatteryStatus(){
        PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * The request needs a "package:" URI naming this app. A failure to start it, such as no
     * handler, is only logged.
     */
    public static void ignoreBatteryOptimization(){
        TLog.w("getIgnoreBatteryStatus() = " + getIgnoreBatteryStatus());
        if (!getIgnoreBatteryStatus()){
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            }catch (Exception e){
                TLog.e(e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The time entry is not refreshed here, since only the in-app "always" switch changes it.
        setIgnore();
        setSingleState();
        setFloatWindow();
    }

}
