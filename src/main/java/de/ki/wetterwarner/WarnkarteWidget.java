/*
 * Fills the map home-screen widget from karte_tmp.png in the app's files directory, optionally
 * turning near-white pixels transparent. When that file is missing it falls back to the muster_map
 * drawable. Each widget instance gets two click targets: the update view starts
 * StartImageLoadService and the map opens MainActivity. onReceive rebuilds every placed instance
 * on any broadcast it gets, so other code can repaint all widgets by sending a broadcast to this
 * receiver.
 */
package de.ki.wetterwarner;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

/**
 * Implementation of App Widget functionality.
 */
public class WarnkarteWidget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.warnkarte_widget);

        try {
            // The refresh button is made visible each time the views are rebuilt.
            views.setViewVisibility(R.id.UpdateImageView, View.VISIBLE);

            // Datei aus PNG generieren
            try {
                // Pfad zur Datei
                File image = new File(context.getFilesDir(), "/karte_tmp.png");
                Log.i("WarnkarteWidget", "Pfad: " + context.getFilesDir() + "/karte_tmp.png");

                // Kontrolle, ob Datei existiert
                if (image.exists()) {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);

                    // Transparente Karte: weiße Pixel entfernen
                    Konstanten.bKarteTransparent = context.getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE)
                            .getBoolean("transparentes_karten_widget", false);
                    // The setting is reread on every update and written to the shared Konstanten
                    // flag, so a change takes effect at the next repaint.
                    if (Konstanten.bKarteTransparent) {
                        // Decoded bitmaps are immutable by default; a mutable ARGB_8888 copy is
                        // needed for setPixels and to hold an alpha channel.
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        // Pixels are handled as one row-major int array of width * height, with
                        // the row stride equal to the width.
                        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                        for (int i = 0; i < pixels.length; i++) {
                            if (match(pixels[i])) {
                                pixels[i] = Color.TRANSPARENT;
                            }
                        }
                        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    }

                    // Bettet Bitmap Image in ImageView ein, mit transparentem Hintergrund
                    views.setInt(R.id.KarteImageView, "setBackgroundColor", Color.argb(0, 255, 255, 255));
                    // With the transparent background set just above, removed pixels let the home
                    // screen show through.
                    views.setImageViewBitmap(R.id.KarteImageView, bitmap);
                    Log.i("WarnkarteWidget", "image.exists ausgeführt");
                } else {
                    // Wenn image.exists() == false, zeig default Map an
                    int mapid = context.getResources()
                            .getIdentifier("muster_map", "drawable", context.getPackageName());
                    // The fallback drawable is looked up by name at run time; getIdentifier
                    // returns 0 when no such drawable exists.
                    views.setImageViewResource(R.id.KarteImageView, mapid);
                    Log.i("WarnkarteWidget", "image.exists else ausgeführt");
                }
            } catch (Exception e) {
                Log.e("Fehler 1000", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
            }
        } catch (Exception e) {
            Log.e("Fehler 1002", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
        }

        // Button Handler!
        Intent intent1 = new Intent(context, StartImageLoadService.class);
        // Request code 0 and flags 0, so an existing matching PendingIntent for the service is
        // reused.
        PendingIntent pendingIntent1 = PendingIntent.getService(context, 0, intent1, 0);
        views.setOnClickPendingIntent(R.id.UpdateImageView, pendingIntent1);

        // Bild Handler!
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("WeWaNoti", "DREI");
        // PendingIntent matching ignores extras but compares actions, so this action keeps the
        // intent apart from other request-code-0 intents for MainActivity, which receives the
        // extra "WeWaNoti" with "DREI".
        intent.setAction("DREI");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.KarteImageView, pendingIntent);

        // Instruct the widget manager to update the widget
        Log.i("WarnkarteWidget", "updateAppWidget ausgeführt");
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    // Transparente Karte -> TRANSPARENT
    private static final int[] FROM_COLOR = new int[] {255, 255, 255};
    private static final int THRESHOLD = 3;
    // Muss dieses Pixel entfernt werden?
    static boolean match(int pixel) {
        // Each channel must lie within less than 3 of 255, i.e. 253 to 255; e.g. (254, 255, 253)
        // becomes transparent, while (252, 255, 255) stays because 255 - 252 = 3 is not below the
        // threshold.
        return Math.abs(Color.red(pixel) - FROM_COLOR[0]) < THRESHOLD &&
                Math.abs(Color.green(pixel) - FROM_COLOR[1]) < THRESHOLD &&
                Math.abs(Color.blue(pixel) - FROM_COLOR[2]) < THRESHOLD;
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget actions, such as update, before the manual
        // refresh below.
        super.onReceive(context, intent);
        try {
            // The optional "Platzhalter" extra is only logged.
            if (intent.getStringExtra("Platzhalter") != null) {
                String sPlatzhalter = intent.getStringExtra("Platzhalter");
                Log.i("WarnkarteWidget", "Platzhalter: " + sPlatzhalter);
            }

            // Alle Widgets manuell aktualisieren
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, WarnkarteWidget.class);  // widget class
            // Ids of all placed instances of this provider; each one is rebuilt through onUpdate.
            int [] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            this.onUpdate(context, appWidgetManager, appWidgetIds);

            Log.i("WarnkarteWidget", "onReceive ausgeführt");
        } catch (Exception e) {
            Log.e("Fehler 1001", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
        }
    }

}
