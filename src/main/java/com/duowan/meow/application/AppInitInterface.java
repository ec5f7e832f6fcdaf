package com.duowan.meow.application;

import android.app.Application;

/**
 * A part of the app that MeowApp starts with the application and stops with it.
 */
public interface AppInitInterface {
    /**
     * Called once from MeowApp.onCreate.
     */
    public void onAppStarted(Application app);

    /**
     * Called from MeowApp.onTerminate, in start order.
     */
    public void onAppStop();
}
