package com.jalmetix.jalmetix;

import android.app.Application;

import com.jalmetix.jalmetixSDK.JalmetixSDK;

/**
 * Starts the SDK with the app's API key.
 */
public class JalmetixApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        JalmetixSDK.initWithAPIKey(this, getString(R.string.BSK_API_KEY));
    }
}
