/*
 * Starts the ad library through PManager in its documented order: attachBaseContext with the base
 * context first, then onCreate and setChannel with channel "example" once the Application exists.
 */
package com.example.hostapp;

import android.app.Application;
import android.content.Context;

import com.braranix.hoclib.PManager;

/** The host app's Application: it starts the ad library as the library asks. */
public class HostApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        PManager.getInstance().attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PManager.getInstance().onCreate(this);
        PManager.getInstance().setChannel(this, "example");
    }
}
