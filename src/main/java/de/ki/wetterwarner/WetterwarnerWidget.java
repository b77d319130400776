package de.ki.wetterwarner;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class WetterwarnerWidget extends AppWidgetProvider {
    // Zugriff auf die gespeicherten Werte der Warnbereiche und die ID des ersten Widgets
    static SharedPreferences sharedpreferences;
    static SharedPreferences sharedpreferences2;
    // Code zur Darstellung der im Widget angezeigten Farbe
    static String sFarbCode;
    static String sFarbCode2;

    /**
     * Only the instance whose ID equals the stored FirstWidgetID shows Warnbereich1. Every other
     * ID shows Warnbereich2, and so does every ID while the key is missing, because the -1 default
     * matches none.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // erzeugen Views um das Layout für das Widget zu ändern
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wetterwarner_widget);
        try {
            // erzeugen sharedpreferences2. Liest die ersten App Widget ID aus dem Speicher aus
            sharedpreferences2 = context.getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);
            // prüft ob die erste Widget ID übereinstimmt (erstes Widget)
            if (sharedpreferences2.getInt("FirstWidgetID", -1) == appWidgetId) {
                // log info
                Log.i("Widget1", "FirstWidgetID " + appWidgetId);
                // erzeugt sharepreferences um auf shared preferences von Warnbereich 1 zu zugreifen
                sharedpreferences = context.getSharedPreferences("Warnbereich1", Context.MODE_PRIVATE);
                // holt die gespeicherte sFarbcode Variable aus dem Speicher und stellt ein "w" voran
                sFarbCode = "w" + sharedpreferences.getString("sFarbcode", "c5e566");
                // Prüft ob sFarbCode einen leeren String enthält. Wenn ja, wird "wc5e566" gesetzt und ein Logeintrag in der Konsole erzeugt
                if (sFarbCode.equals("") || sFarbCode.equals("w") || sFarbCode.equals("grau")) {
                    // An empty stored value arrives here as "w", which names no drawable. It is
                    // replaced by the same name the missing-key default "c5e566" produces.
                    sFarbCode = "wc5e566";
                    Log.i("Widget", "sFarbCode leer oder grau -> wc5e566");
                }
                // try and catch Block um mögliche Exceptions auszufangen und zu verarbeiten
                try {
                    // findet anhand des String der im sFarbCode steckt die ID des entsprechenden drawables
                    int resId = context.getResources().getIdentifier(sFarbCode, "drawable", context.getPackageName());
                    // Setzt das Image mit der passenden Farbe
                    views.setImageViewResource(R.id.imageView2, resId);
                    // log info und zum prüfen
                    Log.i("Widget1", "updateAppWidget sFarbcode: " + sFarbCode + " ID: " + resId);
                    // Fehlerbehandlung um Fehler / Fehlermeldung auszugeben.
                } catch (Exception e) {
                    Log.e("Fehler 900", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
                }
                // expliziter Intent. Von icon Klick auf das App Starten
                Intent intent = new Intent(context, MainActivity.class);
                // The extra and the action carry which widget was tapped, "EINS" for Warnbereich1.
                intent.putExtra("WeWaNoti", "EINS");
                // Action des Intents setzen
                intent.setAction("EINS");
                // The request code is 0 in both branches, so the two PendingIntents stay separate
                // only because their actions differ ("EINS" and "ZWEI"). Extras are ignored when
                // intents are matched, so giving both the same action would make one widget's tap
                // open the other's area.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                views.setOnClickPendingIntent(R.id.imageView2, pendingIntent);
                // Ansonsten, wenn die ID nicht übereinstimmt, wird das zweite Widget aktualisiert + Logeintrag
            } else {
                // Log Info
                Log.i("Widget2", "Widget ID " + appWidgetId);
                // erzeugt sharedpreferences um auf shared preferences von Warnbereich 2 zu zugreifen
                sharedpreferences = context.getSharedPreferences("Warnbereich2", Context.MODE_PRIVATE);
                // holt die gespeicherte sFarbcode Variable aus dem Speicher und stellt ein "w" voran
                sFarbCode2 = "w" + sharedpreferences.getString("sFarbcode", "c5e566");
                // Prüft ob sFarbCode einen leeren String enthält. Wenn ja, wird "wc5e566" gesetzt und ein Logeintrag in der Konsole erzeugt
                if (sFarbCode2.equals("") || sFarbCode2.equals("w") || sFarbCode2.equals("grau")) {
                    sFarbCode2 = "wc5e566";
                    Log.i("Widget", "sFarbCode2 leer oder grau -> wc5e566");
                }
                // try and catch Block um mögliche Exceptions auszufangen und zu verarbeiten
                try {
                    // findet anhand des String der im sFarbCode steckt die ID des entsprechenden drawables
                    int resId2 = context.getResources().getIdentifier(sFarbCode2, "drawable", context.getPackageName());
                    // Setzt das Image mit der passenden Farbe
                    views.setImageViewResource(R.id.imageView2, resId2);
                    // log info und zum prüfen
                    Log.i("Widget2", "updateAppWidget2. sFarbcode: " + sFarbCode2 + " ID: " + resId2);
                    // Fehlerbehandlung um Fehler / Fehlermeldung auszugeben.
                } catch (Exception e) {
                    Log.e("Fehler 904", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
                }
                // expliziter Intent. Von icon Klick auf das App Starten
                Intent intent = new Intent(context, MainActivity.class);
                // "ZWEI" marks a tap on a widget showing Warnbereich2.
                intent.putExtra("WeWaNoti", "ZWEI");
                // Action des Intents setzen
                intent.setAction("ZWEI");
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                views.setOnClickPendingIntent(R.id.imageView2, pendingIntent);
            }
            // Fehlerbehandlung um Fehler / Fehlermeldung auszugeben.
        } catch (Exception e) {
            Log.e("Fehler 903", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
        }
        // Widget aktualisieren
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // innerhalb dieser Schleife wird für jede App Widget Instanz die Methode updateAppWidget aufgerufen
        for (int appWidgetId : appWidgetIds) {
            // Methode updateAppWidget wird ausgeführt
            updateAppWidget(context, appWidgetManager, appWidgetId);
            // This is logged once per instance, not once per call.
            Log.i("WetterwarnerWidget", "onUpdate ausgeführt");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled first. The code below then redraws every instance on every broadcast, so an
        // update broadcast runs onUpdate twice.
        super.onReceive(context, intent);
        // try and catch Block um mögliche Exceptions auszufangen und zu verarbeiten
        try {
            // Überprüft ob der Intent gesetzt wurde. Wenn ja, wird er übernommen, andernfalls erhält sFarbcode den String grau
            if (intent.getStringExtra("FarbCode") != null) {
                // sFarbCode von Intent FarbCode nehmen
                sFarbCode = intent.getStringExtra("FarbCode");
                // log info und zum prüfen
                Log.i("Widget", "FarbCode übernommen: " + sFarbCode);
            } else {
                sFarbCode = "grau";
                Log.i("Widget", "null, FarbCode " + sFarbCode);
            }
            // Überprüft ob der Intent gesetzt wurde. Wenn ja, wird er übernommen, andernfalls erhält sFarbcode2 den String grau
            if (intent.getStringExtra("FarbCode2") != null) {
                // sFarbCode2 von Intent FarbCode2 nehmen
                sFarbCode2 = intent.getStringExtra("FarbCode2");
                // log info
                Log.i("Widget2", "FarbCode2 übernommen: " + sFarbCode2);
            } else {
                sFarbCode2 = "grau";
                Log.i("Widget2", "null, FarbCode2 " + sFarbCode2);
            }
            // Es wird der gesamte Widget Kontext geholt
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // This names this provider class, so the IDs fetched cover every instance of this
            // widget and no other widget.
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), WetterwarnerWidget.class.getName());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            // Kompletten Widget Kontext aktualisieren
            onUpdate(context, appWidgetManager, appWidgetIds);
            // log info und zum prüfen
            Log.i("Widget", "onReceive ausgeführt");
            // Fehlerbehandlung um Fehler / Fehlermeldung auszugeben.
        } catch (Exception e) {
            Log.e("Fehler 901", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
        }
    }

    /**
     * This runs when the first instance of this widget is added. The ID saved here decides which
     * instance shows Warnbereich1 from then on.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // init zum speichern der ersten ID
        int iFirstWidgetID = 0;
        // holt sich vom System den kompletten Widget Kontext
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), WetterwarnerWidget.class.getName());
        // try and catch Block um mögliche Exceptions auszufangen und zu verarbeiten
        try {
            // erzeugt zweite sharedpreferences und nimmt das Schlüssel Wert Paar aus dem Speicher
            sharedpreferences2 = context.getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = sharedpreferences2.edit();
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            // speichert ersten Wert des Arrays appwidgetIds in iFirstWidgetID
            for (int appWidgetId : appWidgetIds) {
                iFirstWidgetID = appWidgetId;
                break;
            }
            // setzt das Key Value Paar iFirstWidgetID in den Speicher
            editor2.putInt("FirstWidgetID", iFirstWidgetID);
            // apply writes to disk in the background, but later reads in this process see the new
            // value at once.
            editor2.apply();
            // Loginfo
            Log.i("FirstWidgetID", "First ID: " + iFirstWidgetID);
            // Fehlerbehandlung um Fehler / Fehlermeldung auszugeben.
        } catch (Exception e) {
            Log.e("Fehler 902", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
        }
    }

    /**
     * This runs when the last instance is removed. Without the key, no ID matches until onEnabled
     * stores a new one.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // try and catch Block um mögliche Exceptions auszufangen und zu verarbeiten
        try {
            // erzeugt zweite sharedpreferences und nimmt das Schlüssel Wert Paar aus dem Speicher
            sharedpreferences2 = context.getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = sharedpreferences2.edit();
            // Löschen der ID für das erste Widget aus dem Speicher
            editor2.remove("FirstWidgetID");
            editor2.apply();
            Log.i("FirstWidgetID", "RemoveID");
            // Fehlerbehandlung um Fehler / Fehlermeldung auszugeben.
        } catch (Exception e) {
            Log.e("Fehler 903", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
        }
    }
}
