/*
 * Runs as a one-shot service started from the map widget's update button. On creation it reads the
 * first district and the transparency setting from the app's preferences and shows a toast. It
 * hands Konstanten.ADAPTER plus the district, with mode "KARTE", to ParseURL, then stops itself.
 */
package de.ki.wetterwarner;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

public class StartImageLoadService extends Service {

    SharedPreferences sharedpreferences;
    public StartImageLoadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("StartImageLoadService", "onCreate ausgeführt");

        try {
            // Shared Preferences
            sharedpreferences = getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);
            // Falls back to the DefKurzel string resource when no district has been chosen.
            String KreisKuerzel = sharedpreferences.getString("kreiskuerzel", getString(R.string.DefKurzel));
            // Tranzparenz Einstellung lesen
            Konstanten.bKarteTransparent = sharedpreferences.getBoolean("transparentes_karten_widget", false);

            // Benachrichtigung an Benutzer, dass Bild geladen wird
            Toast.makeText(MeinWetterwarner.getAppContext(), R.string.warnkarte_widget_toast, Toast.LENGTH_LONG).show();

            // Lokales Bild neu generieren
            new ParseURL().execute(Konstanten.ADAPTER + KreisKuerzel, "KARTE");

        }
        catch (Exception e) {
            Log.e("Fehler 1300", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
        }
        finally {
            // stopSelf runs even after an error, so the next widget click creates the service
            // again and reruns onCreate.
            stopSelf();
        }
    }
}
