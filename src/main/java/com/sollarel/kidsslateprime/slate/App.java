/*
 * Application subclass that holds two ad identifier constants and adds nothing to the framework's
 * startup.
 */
package com.sollarel.kidsslateprime.slate;

import android.app.Application;

public class App extends Application {

    public static final String AD_BANNER_ID = "YOUR_AD_BANNER_ID";
    public static final String AD_APP_ID = "YOUR_AD_APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
