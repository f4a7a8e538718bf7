package com.norveren.wakelock.entries;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * One saved row. classList holds the class names of every row that Database.getData(1) read.
 */
public class Item {
    public static List<String> classList = new ArrayList<String>();

    private int id;
    private String packageName;
    private String className;
    // Stays empty for a package that is not installed, so a search can still lowercase it.
    private String appName = "";
    private Drawable drawable;

    public void addClass(String className) {
        classList.add(className);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
