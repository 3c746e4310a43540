/*
 * The application under Robolectric, for the tests and the start: registers the Android Keystore
 * stand-in from stubs/ before any screen opens.
 */
package com.valnonix.manager;

import android.app.Application;

import androidkeystore.AndroidKeyStoreProvider;

public class FusionTestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
    }
}
