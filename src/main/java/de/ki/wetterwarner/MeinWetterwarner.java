package de.ki.wetterwarner;

import android.app.Application;
import android.content.Context;

/**
 * Application der App: hält den Anwendungskontext für Klassen ohne eigenen Kontext bereit.
 */
public class MeinWetterwarner extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        MeinWetterwarner.context = getApplicationContext();
    }

    public static Context getAppContext() {
        return MeinWetterwarner.context;
    }
}
