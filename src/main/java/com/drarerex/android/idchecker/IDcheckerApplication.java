/*
 * Creates the app's local directories on every process start, before any activity is created.
 */
package com.drarerex.android.idchecker;

import android.app.Application;

import com.drarerex.android.idchecker.util.LocalFileUtils;

public class IDcheckerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        
        LocalFileUtils.createDirectories(this);
    }
}
