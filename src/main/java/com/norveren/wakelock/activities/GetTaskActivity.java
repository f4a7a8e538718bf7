/*
 * Adds the class most recently recorded by WakeLockService to the stored list after the user
 * confirms. The checks run in order. Without overlay permission, an error dialog closes the
 * activity. With no running service instance, the user is offered the accessibility settings. With
 * neither problem, the app label for WakeLockService.packageName is looked up, the class name is
 * shortened for display, and a one-item choice dialog is shown. Confirming writes the pair to
 * Database unless Item.classList already holds it, then calls WakeLockService.refreshData. Every
 * path ends by finishing the activity, either at once or from a dialog button.
 */
package com.norveren.wakelock.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import com.norveren.wakelock.BaseActivity;
import com.norveren.wakelock.R;
import com.norveren.wakelock.database.Database;
import com.norveren.wakelock.entries.Item;
import com.norveren.wakelock.services.WakeLockService;
import com.norveren.wakelock.utils.AppUtils;

public class GetTaskActivity extends BaseActivity {
    /**
     * Kept as a field so the anonymous dialog listeners can build further dialogs and the Database
     * from it.
     */
    private Context context = this;
    /**
     * Starts empty, so the choice dialog has a blank title if the label lookup fails.
     */
    private String appName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (!AppUtils.canDrawOverlays(context)){
            new AlertDialog.Builder(context, R.style.AppTheme_Dialog).setMessage(getResources().getString(R.string.string_error_tip2))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setCancelable(false)
                    .show();
            // Stops here so no further dialogs are stacked on the error dialog, whose OK finishes
            // the activity.
            return;
        }
        // The static className and packageName fields are read only on the branch where a service
        // instance exists.
        if (WakeLockService.getInstance() == null){
            new AlertDialog.Builder(context, R.style.AppTheme_Dialog).setMessage(R.string.string_accessibility)
                    .setPositiveButton(OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            startActivity(intent);
                            finish();
                        }
                    }).setNegativeButton(CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setCancelable(false)
                    .show();
        }else {
            // The pick dialog is built only when the service has recorded a non-empty class name.
            // Otherwise there is nothing to pick, and the activity closes.
            if (WakeLockService.className != null && !WakeLockService.className.isEmpty()){
                try {
                    final PackageManager packageManager = getPackageManager();
                    // getPackageInfo throws PackageManager.NameNotFoundException for an unknown
                    // package. The empty catch below swallows that and any other exception,
                    // leaving appName empty and going on to the choice dialog.
                    PackageInfo packageInfo = packageManager.getPackageInfo(WakeLockService.packageName, 0);
                    if (packageInfo == null) {
                        new AlertDialog.Builder(context, R.style.AppTheme_Dialog).setMessage(getResources().getString(R.string.string_error_tip1))
                                .setPositiveButton(OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).setCancelable(false)
                                .show();
                    }else {
                        appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                    }
                }catch (Exception e){
                }
                // Example: className "a.b.Main$Inner" with packageName "a.b" becomes
                // "a.b.MainInner", then ".MainInner", and the next line strips the dot to give
                // "MainInner". String.replace removes every occurrence of the package text, not
                // only the prefix.
                String shortName = WakeLockService.className.replace("$","")
                        .replace(WakeLockService.packageName, "");
                String[] items = {shortName.startsWith(".") ? shortName.substring(1, shortName.length()) : shortName};
                // The single item is preselected at index 0 and its click does nothing. The value
                // saved on OK comes from WakeLockService.className, not from the selection.
                new AlertDialog.Builder(context, R.style.AppTheme_Dialog).setTitle(appName).setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Database database = new Database(context);
                        try {
                            database.open();
                            // Checking Item.classList first keeps a class that is already listed
                            // from being inserted a second time.
                            if (!Item.classList.contains(WakeLockService.className)){
                                database.addItem(WakeLockService.packageName,
                                        WakeLockService.className);
                            }
                            // Runs only if open and any insert succeeded. If either throws,
                            // control jumps to the catch, and finishing is left to the error
                            // dialog's OK.
                            WakeLockService.refreshData();
                            finish();
                        }catch (Exception e){
                            // Shows the exception's text in a dialog that cannot be cancelled, and
                            // its OK closes the activity.
                            new AlertDialog.Builder(context, R.style.AppTheme_Dialog).setMessage(e.toString())
                                    .setPositiveButton(OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                        // Sits after the try/catch so the database is closed on the success path
                        // and the failure path alike.
                        database.close();
                    }
                }).setNegativeButton(CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false)
                        .show();

            }else {
                // No class name has been recorded, so there is nothing to add, and the activity
                // closes without showing anything.
                finish();
            }
        }

    }

}
