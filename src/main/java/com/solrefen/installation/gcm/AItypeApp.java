/*
 * Application subclass whose onCreate adds nothing; the static initialize method must be called
 * explicitly to run ClientRegistrar.initialize with a context.
 */
package com.solrefen.installation.gcm;

import android.app.Application;
import android.content.Context;

import unnamed.ClientRegistrar;

/**
 * Main Application class.
 * Its static initializer hook initializes the client registrar.
 */
public class AItypeApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static void initialize(Context context){
        ClientRegistrar.initialize(context);
    }
}
