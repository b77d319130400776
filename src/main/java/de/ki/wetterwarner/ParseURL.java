/*
 * Downloads a weather warning document in the background, copies its fields into the shared
 * Konstanten.TempSpeicher table, and then, on the UI thread, saves them to preferences, refreshes
 * two widgets and may post a notification. doInBackground takes the document URL in strings[0] and
 * a marker in strings[1]; the marker "KARTE" also downloads a map image and stores it as
 * karte_tmp.png. The returned string is empty on success and "Fehler 209" when parsing fails, and
 * onPostExecute saves and notifies only when it is empty. The static preference handles,
 * sWidgetCode and the Konstanten fields carry state from the background phase to the UI phase and
 * from one run to the next. After the widgets are refreshed, the marker "EINS" together with a
 * configured second district starts ParseURL2 for that district.
 */
package de.ki.wetterwarner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The String result is used only as an error marker; all parsed data goes through Konstanten
 * instead.
 */
class ParseURL extends AsyncTask<String, Void, String> {

    /**
     * Reassigned to different files as the code runs: the app settings in Notifi and in the
     * finally block, "Warnbereich1" in onPostExecute. HoechsteWarnstufeErmitteln reads "iZaehler"
     * from whichever file it holds at that moment, so it must be called while it points at
     * "Warnbereich1".
     */
    static SharedPreferences sharedpreferences;
    /**
     * Set in doInBackground and read both by the KARTE download and by BenachrichtigungAbfrage on
     * the UI thread.
     */
    static SharedPreferences sharedpreferences2;        // App-Einstellungen
    static SharedPreferences sharedPreferences3;
    /**
     * Colour of the highest warning level as six hex digits with no '#'. Being static, it keeps
     * the last run's value when onPostExecute returns early or stores no warning rows, and the
     * finally block sends that value to the widget.
     */
    static String sWidgetCode = "";

    /**
     * Writes the bitmap as PNG into the app-private file karte_tmp.png, replacing any earlier
     * file. PNG is lossless, so the quality value 100 has no effect. A null bitmap, which
     * decodeStream returns for data it cannot decode, writes nothing and is logged as Fehler 211.
     */
    public void saveImageToInternalStorage(Bitmap image) {
        if (image!=null) {
            try{
            FileOutputStream fos = MeinWetterwarner.getAppContext().openFileOutput("karte_tmp.png", MainActivity.MODE_PRIVATE);
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            Log.i("ParseURL","SaveImageToStorage");}
        catch (Exception e) {
             if (e instanceof IOException ) {
                Log.e("Fehler 208io", e.getMessage()==null ? "Unbekannter Fehler, IOException e war null." : e.getMessage());
            } else {
                 Log.e("Fehler 208e", e.getMessage()==null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
             }
        }
    } else {
            Log.e("Fehler 211","Bitmap image = null");
        }

    }


    @Override
    protected String doInBackground(String... strings) {
        // Stored before any network work because the finally block of onPostExecute reads it to
        // decide on chaining ParseURL2. The caller must pass at least two arguments.
        Konstanten.sFirstWarnkreis = strings[1];
        try {                           // Einstellungen aufrufen
        // Loaded first because the KARTE branch below needs "widgetkarteland". If loading fails,
        // the static field keeps whatever an earlier run assigned.
        sharedpreferences2 = MeinWetterwarner.getAppContext().getSharedPreferences("de.ki.wetterwarner_preferences",
                MainActivity.MODE_PRIVATE);

        } catch (Exception e) {
            Log.e("Fehler 205", e.getMessage()==null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
        }
            // Kartenupdate im Hintergrund durchführen
      if (strings[1].equals("KARTE")) {
             // Karte im Hintergrund laden und intern speichern
          HttpURLConnection connection = null;
          try{
          // The map address is Konstanten.URL followed by the chosen country code and ".png". With
          // the default "de", the request goes to Konstanten.URL + "de.png".
          URL url = new URL(Konstanten.URL + sharedpreferences2.getString("widgetkarteland", "de") + ".png");
          connection = (HttpURLConnection) url.openConnection();
          connection.setDoInput(true);
          connection.connect();
          InputStream input = connection.getInputStream();
          // Yields null when the response is not a decodable image, which
          // saveImageToInternalStorage then logs instead of writing.
          Bitmap myBitmap = BitmapFactory.decodeStream(input);
          input.close();
          saveImageToInternalStorage(myBitmap);}
          catch (Exception e) {
              Log.e("Fehler 204", e.getMessage()==null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
          } finally {
              // Disconnecting in finally releases the connection whether or not the download
              // worked. A map failure is only logged, and warning parsing below still runs.
              if (connection != null) connection.disconnect();
          }
    }
        // Stays empty unless the parse fails, so an empty return value means success to
        // onPostExecute.
        StringBuilder buffer = new StringBuilder();


        try {

            Document doc;
            Log.d("JSwa", "Verbinde mit [" + strings[0] + "]");
            // Fetches and parses in one call. Network and HTTP errors throw and end up in the
            // catch below.
            doc = Jsoup.connect(strings[0]).get();
            Log.d("JSwa", "Verbunden: [" + strings[0] + "]");

            // Konstanten is static and still holds the previous run's count, so the count must
            // start again from zero.
            Konstanten.iZaehler = 0;        // Vorher die Anzahl der gefundenen Warnungen zurücksetzen und neu zählen

            // Temporären Archivspeicher leeren

            Log.d("ParseURL", "Leere Array");

            // Clears rows and columns 0 to 14, so TempSpeicher must be at least 15 by 15. This
            // also stops rows left from an earlier run with more warnings from showing up again.
            for (int f = 0; f <= 14; f++) {
                for (int e = 0; e <= 14; e++) {
                    Konstanten.TempSpeicher[f][e] = "";
                }
            }

            //Elemente durchsuchen nach Nr der Warnungen und wenn diese gefunden werden, Zähler hochsetzen je nach Anzahl Warnungen
            Elements topicList0 = doc.select("nummer");
            // Each non-empty <nummer> counts as one warning. This count becomes iZaehler, which
            // sets every later loop bound here and in onPostExecute.
            for (Element topic : topicList0) {
                String data = topic.text();
                if (!data.equals("")) {
                    Konstanten.iZaehler++;
                    Log.i("[nummer] zählen", String.valueOf(Konstanten.iZaehler));
                }
            }
            // Elemente durchsuchen nach dem Namen der Region (Landkreis/Stadt)
            Elements topicList = doc.select("regionName");
            // Each non-empty regionName overwrites sKreis, so the last one in the document wins.
            // If there is none, sKreis keeps the previous run's value.
            for (Element topic : topicList) {
                String data = topic.text();
                if (!data.equals("")) {
                    Konstanten.sKreis = data;
                    Log.i("[regionName]", data);
                }
            }

            // Entsprechend der Anzahl der vorhandenen Warnungen Schleife durchlaufen
            for (int i = 1; i <= Konstanten.iZaehler; i++) {
                //Elemente durchsuchen nach den Überschriften der Warnung
                Elements headline = doc.select("headline");
                // Each pass of the loop over i selects the same elements and writes the same
                // cells, so the table ends up as after a single pass; with iZaehler 0 no field is
                // copied. The n-th element of each tag goes into row n, and row 0 is never filled.
                // Columns: 1 headline, 2 start, 3 end, 4 description, 5 event, 6 instruction, 7
                // type, 8 level, 9 nummer.
                int iZ=1;
                for (Element topic : headline) {
                    String data = topic.text();
                    if (!data.equals("")) {
                        Konstanten.TempSpeicher[iZ][1] = data;
                        Log.i("[headline]", data);
                    }
                    // Counting outside the if keeps the row tied to the element's position. An
                    // empty element leaves its cell as "" from the clearing step instead of
                    // shifting later warnings up a row.
                    iZ=iZ+1;
                }

                //Elemente durchsuchen nach dem Startdatum der Warnung
                Elements start = doc.select("start");
                iZ=1;
                for (Element topic : start) {
                    String data = topic.text();
                    if (!data.equals("")) {
                        // The text is read as epoch milliseconds, as createDate expects. Text that
                        // is not numeric throws NumberFormatException, which ends the whole parse
                        // as Fehler 209.
                        long lTimestamp = Long.parseLong(data);
                        // createDate always returns "dd.MM.yy HH:mm", so substring(0, 8) is the
                        // date and substring(9) is the time after the space. A start on the
                        // current day at 14:30 becomes "Heute - 14:30 Uhr"; a start on any other
                        // day keeps its dd.MM.yy date.
                        Konstanten.TempSpeicher[iZ][2] = (TodayTomorrow(createDate(lTimestamp).substring(0, 8))) + " - " + createDate(lTimestamp).substring(9) + " Uhr";
                        Log.i("[start]", Konstanten.TempSpeicher[iZ][2]);
                    }
                    iZ=iZ+1;
                }

                //Elemente durchsuchen nach dem Enddatum der Warnung
                Elements end = doc.select("end");
                iZ=1;
                for (Element topic : end) {
                    String data = topic.text();
                    if (!data.equals("")) {
                        long lTimestamp = Long.parseLong(data);
                        // Same formatting as the start time, stored in column 3.
                        Konstanten.TempSpeicher[iZ][3] = (TodayTomorrow(createDate(lTimestamp).substring(0, 8))) + " - " + createDate(lTimestamp).substring(9) + " Uhr";
                        Log.i("[end]", Konstanten.TempSpeicher[iZ][3]);
                    }
                    iZ=iZ+1;
                }

                //Elemente durchsuchen nach den Hinweisen zur Warnung
                Elements description = doc.select("description");
                iZ=1;
                for (Element topic : description) {
                    String data = topic.text();
                    if (!data.equals("")) {
                        Konstanten.TempSpeicher[iZ][4] = data;
                        Log.i("[description]", data);
                    }
                    iZ=iZ+1;
                }

                //Elemente durchsuchen nach dem Warnereignis
                Elements event = doc.select("event");
                iZ=1;
                for (Element topic : event) {
                    String data = topic.text();
                    if (!data.equals("")) {
                        Konstanten.TempSpeicher[iZ][5] = data;
                        Log.i("[event]", data);
                    }
                    iZ=iZ+1;
                }

                //Elemente durchsuchen nach dem Warntyp
                Elements type = doc.select("type");
                iZ=1;
                for (Element topic : type) {
                    String data = topic.text();
                    if (!data.equals("")) {
                        // Column 7; the level goes into column 8 and the instruction into column
                        // 6, so column numbers do not follow the order of the tags here.
                        // onPostExecute relies on exactly this mapping.
                        Konstanten.TempSpeicher[iZ][7] = data;
                        Log.i("[type]", data);
                    }
                    iZ=iZ+1;
                }

                // Elemente durchsuchen nach dem Warnlevel 0-5
                Elements level = doc.select("level");
                iZ=1;
                for (Element topic : level) {
                    String data = topic.text();
                    if (!data.equals("")) {
                        // Stored as text. HoechsteWarnstufeErmitteln later parses it as an int,
                        // and LevelFarbcodeConverter recognises "0" to "5" and "10".
                        Konstanten.TempSpeicher[iZ][8] = data;
                        Log.i("[level]", data);
                    }
                    iZ=iZ+1;
                }

                //Elemente durchsuchen nach der Warnanweisung
                Elements instruction = doc.select("instruction");
                iZ=1;
                for (Element topic : instruction) {
                    String data = topic.text();
                    if (!data.equals("")) {
                        Konstanten.TempSpeicher[iZ][6] = data;
                        Log.i("[instruction]", data);
                    }
                    iZ=iZ+1;
                }

                //Elemente durchsuchen nach der Nummer der Warnung
                Elements nummer = doc.select("nummer");
                iZ=1;
                for (Element topic : nummer) {
                    String data = topic.text();
                    if (!data.equals("")) {
                        // Column 9 is saved as "sNummer[n]" by onPostExecute.
                        Konstanten.TempSpeicher[iZ][9]=data;
                        Log.i("[nummer]", data);
                    }
                    iZ=iZ+1;
                }

            }
        } catch (Exception e) {
            // Any failure ends parsing. TempSpeicher and iZaehler keep whatever was set up to that
            // point; the returned text names the failure, so onPostExecute saves none of it.
            Log.e("Fehler 209", e.getMessage()==null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
            buffer.append("Fehler 209");
        }
        // Either "" or "Fehler 209"; onPostExecute checks for the empty string before saving
        // anything.
        return buffer.toString();
    }


    //Methode um int Farbwerte aus drei ints, für die jeweiligen Rot, Grün und Blau Spektren, zu erhalten

    private static int getIntFromColor(int Red, int Green, int Blue){
        // The mask keeps only the low 8 bits of each channel, so 256 turns into 0 instead of
        // spilling into the next channel. For example, (0xfb, 0x8c, 0x00) gives 0xFFFB8C00, a
        // fully opaque orange.
        Red = (Red << 16) & 0x00FF0000; //Shift red 16-bits and mask out other stuff
        Green = (Green << 8) & 0x0000FF00; //Shift Green 8-bits and mask out other stuff
        Blue = Blue & 0x000000FF; //Mask out anything not blue.

        return 0xFF000000 | Red | Green | Blue; //0xFF000000 for 100% Alpha. Bitwise OR everything together.
    }

    //Methode um einen Zeitstempel in Millisekunden in ein ordentliches Datumsformat zu wandeln

    public static String createDate(long timestamp) {
        // Uses the device's default time zone and locale. A new formatter on every call means no
        // formatter is shared between the background thread and the UI thread.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        Date d = c.getTime();
        // The result is always 14 characters long, which the substring calls in doInBackground
        // depend on.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
        return sdf.format(d);
    }

    //Methode um das übergebene Datum auf "Morgen", "Heute", "Gestern" oder den eigentlichen Wert, zu prüfen und umzuformatieren

    public static String TodayTomorrow(String datum) {

        // Dates are compared as text in this same day-only pattern, so the time of day never
        // affects the result.
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

        String uebergabedatum = "";

        try {
            // Parsing and formatting again puts the input into the pattern's exact form. On a
            // ParseException uebergabedatum stays "", matches none of the three days, and the
            // input is returned unchanged.
            Date date1 = dateFormat.parse(datum);
            uebergabedatum = dateFormat.format(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();

        Date today = calendar.getTime();
        // Tomorrow is one day after now, and the later step of minus two moves back past today to
        // yesterday. Calendar handles month and year boundaries.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        Date tomorrow = calendar.getTime();

        // Zurück zu "Gestern"
        calendar.add(Calendar.DAY_OF_YEAR, -2);
        Date yesterday = calendar.getTime();


        String todayAsString = dateFormat.format(today);
        String tomorrowAsString = dateFormat.format(tomorrow);
        String yesterdayAsString = dateFormat.format(yesterday);

        // Today is checked first. The result is "Heute", "Morgen" or "Gestern", or otherwise the
        // original string.
        if (uebergabedatum.equals(todayAsString)) {
            datum = "Heute";
        } else if (uebergabedatum.equals(tomorrowAsString)) {
            datum = "Morgen";
        } else if (uebergabedatum.equals(yesterdayAsString)) {
            datum = "Gestern";
        }

        return datum;
    }

    //Methode um Notifications aufzurufen mittels Textübergabe und id

    private static void Notifi(String title, String text, int id, int rot, int gruen, int blau, String subtext) {
        try {
        // The settings are read again on every call, so changes apply to the next notification.
        // Defaults: notifications on, vibration on, light on, red light, and the system
        // notification sound.
        sharedpreferences = MeinWetterwarner.getAppContext().getSharedPreferences("de.ki.wetterwarner_preferences",
                MainActivity.MODE_PRIVATE);

        Uri SoundURI = Uri.parse(sharedpreferences.getString("notifications_new_message_ringtone","content://settings/system/notification_sound"));
        boolean Vibr = sharedpreferences.getBoolean("notifications_new_message_vibrate",true);
        boolean LED = sharedpreferences.getBoolean("notifications_new_message_lights",true);
        boolean Noti = sharedpreferences.getBoolean("notifications_new_message",true);
        String LEDColor = sharedpreferences.getString("notifications_new_lights_color","RED");


        // With notifications turned off in the settings, nothing is built or posted.
        if (Noti) { // Benachrichtigung in den Einstellungen eingeschaltet?
            NotificationManager mNotificationManager =
                    (NotificationManager) MeinWetterwarner.getAppContext().getSystemService(MainActivity.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(MeinWetterwarner.getAppContext());
            // The accent colour comes from getIntFromColor, so it always has full alpha.
            builder.setSmallIcon(R.drawable.ic_filter_drama_white_48dp)
                    .setContentTitle(title)
                    .setOngoing(false)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setSubText(subtext)
                    .setColor(getIntFromColor(rot, gruen, blau));


              // Welche LED Farbe soll benutzt werden?
            switch (LEDColor) {
                // With the light setting off, every branch leaves the light unset. A colour name
                // not listed here falls back to red.
                case "RED":
                    if (LED) {
                        builder.setLights(Color.RED, 1000, 500);
                    } break;
                case "BLUE":
                    if (LED) {
                        builder.setLights(Color.BLUE, 1000, 500);
                    } break;
                case "YELLOW":
                    if (LED) {
                        builder.setLights(Color.YELLOW, 1000, 500);
                    } break;
                default:
                    if (LED) {
                        builder.setLights(Color.RED, 1000, 500);
                    } break;
            }

            // Soll Vibrationsalarm ablaufen?
            if (Vibr) {
                // The first value is the delay before vibrating; after it, on and off times
                // alternate in milliseconds: wait 1 s, vibrate 0.5 s, pause 1 s, vibrate 0.5 s,
                // pause 1 s.
                builder.setVibrate(new long[]{1000, 500, 1000, 500, 1000});
            }

            // Klingelton abspielen
            builder.setSound(SoundURI)

                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(text));

            // Tapping the notification opens MainActivity with the action and the extra "WeWaNoti"
            // both set to "EINS".
            Intent targetIntent = new Intent(MeinWetterwarner.getAppContext(), MainActivity.class);
            targetIntent.putExtra("WeWaNoti","EINS");
            targetIntent.setAction("EINS");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces
            // its extras instead of creating another one.
            PendingIntent contentIntent = PendingIntent.getActivity(MeinWetterwarner.getAppContext(), 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(contentIntent);
            // id erlaubt ein späteres Aktualisieren der Notification
            Notification notification = builder.build();

            // Posting under an id already in use replaces that notification. onPostExecute passes
            // 1, so a new warning replaces the earlier one instead of adding a second.
            mNotificationManager.notify(id, notification);
        }

    } catch (Exception e) {
        Log.e("Fehler 201", e.getMessage()==null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
    }}

    //Methode zur Ermittlung der gerade vorhandenen höchsten Warnstufe

    private int HoechsteWarnstufeErmitteln() {
        // Returns the row index, not the level, of the first row with the strictly highest level
        // in rows 1 to iZaehler. Levels "2", "4", "4" give row 2. If every level is 0, or the
        // count is 0, the result is row 0, whose level cell is always "".
        int iHoechsteStufe = 0;
        int tmprueckgabe2 = 0;
        int rueckgabe = 0;
        try {
        // The count comes from preferences, not from Konstanten, so it is the value onPostExecute
        // has just stored while sharedpreferences points at "Warnbereich1". It defaults to 1.
        for (int o=1; o <= sharedpreferences.getInt("iZaehler", 1); o++) {

                // A level that is not numeric, such as "", throws. This ends the scan and keeps
                // the best row found up to that point.
                tmprueckgabe2 = Integer.parseInt(Konstanten.TempSpeicher[o][8]);

                if (tmprueckgabe2 > iHoechsteStufe) {
                    iHoechsteStufe = tmprueckgabe2;
                    rueckgabe = o;
                } } } catch (Exception e) {
            Log.e("Fehler 270", e.getMessage()==null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
        }
        Log.i("HoechsteWarnstufe", "sLevel: "+rueckgabe);
        return rueckgabe;
    }

    //Methode zur Abfrage des Starts einer Notification durch Abfrage anhand Warnart und Einstellungen

    private boolean BenachrichtigungAbfrage() {
        // Checks the highest level against the per-level settings, each of which defaults to true.
        // Level "3" with "intens_orange" off gives false; levels 0 and unknown levels always give
        // false. When the highest row is 0, parseInt("") throws here, and the caller's catch then
        // skips the notification.
        boolean rueckgabe = true;
        switch (Integer.parseInt(Konstanten.TempSpeicher[HoechsteWarnstufeErmitteln()][8])) {
            case 0:
                rueckgabe = false;
                break;
            case 1:
                if (!sharedpreferences2.getBoolean("intens_vorwarnung", true)) {
                    rueckgabe = false;
                }
                break;
            case 2:
                if (!sharedpreferences2.getBoolean("intens_gelb", true)) {
                    rueckgabe = false;
                }
                break;
            case 3:
                if (!sharedpreferences2.getBoolean("intens_orange", true)) {
                    rueckgabe = false;
                }
                break;
            case 4:
                if (!sharedpreferences2.getBoolean("intens_rot", true)) {
                    rueckgabe = false;
                }
                break;
            case 5:
                if (!sharedpreferences2.getBoolean("intens_extrem", true)) {
                    rueckgabe = false;
                }
                break;
            case 10:
                if (!sharedpreferences2.getBoolean("intens_hitze", true)) {
                    rueckgabe = false;
                }
                break;
            default:
                rueckgabe = false;
                break;
        }

        return rueckgabe;
    }

    //Methode zum Erhalten des entsprechenden int-Wertes für RGB für einen entsprechenden Farbcode

    private int RGBausFarbcode(String sRGB, String sFarbcode) {
     // Returns one channel, 0 to 255, of the colour codes listed below; for example "fb8c00" gives
     // R 0xfb, G 0x8c, B 0. Any other code, including "c5e566", and any other channel name give
     // 255.
     int rueckgabe = 255;
        switch (sRGB) {
            case "R":
            //Welche Farbe prüfen?
                switch (sFarbcode) {
                // Farbcode mit dem jeweiligen RGB-Rotspektrumwert belegen
                    case "e79695":      // Rot
                        rueckgabe = 0xe7;
                        break;
                    case "ffeb3b":      // Gelb
                        rueckgabe = 0xff;
                        break;
                    case "fb8c00":      // Orange
                        rueckgabe = 0xfb;
                        break;
                    case "e53935":      // Rot
                        rueckgabe = 0xe5;
                        break;
                    case "880e4f":      // Violett
                        rueckgabe = 0x88;
                        break;
                    case "cc99ff":      // Rosalila
                        rueckgabe = 0xcc;
                        break;
                } break;
            case "G":
            //Welche Farbe prüfen?
                switch (sFarbcode) {
                // Farbcode mit dem jeweiligen RGB-Grünspektrumwert belegen
                    case "e79695":      // Rot
                        rueckgabe = 0x96;
                        break;
                    case "ffeb3b":      // Gelb
                        rueckgabe = 0xeb;
                        break;
                    case "fb8c00":      // Orange
                        rueckgabe = 0x8c;
                        break;
                    case "e53935":      // Rot
                        rueckgabe = 0x39;
                        break;
                    case "880e4f":      // Violett
                        rueckgabe = 0x0e;
                        break;
                    case "cc99ff":      // Rosalila
                        rueckgabe = 0x99;
                        break;
                } break;
            case "B":
            //Welche Farbe prüfen?
                switch (sFarbcode) {
                // Farbcode mit dem jeweiligen RGB-Blauwert belegen
                    case "e79695":      // Rot
                        rueckgabe = 0x95;
                        break;
                    case "ffeb3b":      // Gelb
                        rueckgabe = 0x3b;
                        break;
                    case "fb8c00":      // Orange
                        rueckgabe = 0;
                        break;
                    case "e53935":      // Rot
                        rueckgabe = 0x35;
                        break;
                    case "880e4f":      // Violett
                        rueckgabe = 0x4f;
                        break;
                    case "cc99ff":      // Rosalila
                        rueckgabe = 0xff;
                        break;
                } break;
        }
    return rueckgabe;
    }

    // Es wird der Übergebene Wert geprüft und entsprechend des Ranges wird ein entsprechender Farbcode zurückgegeben

    private String LevelFarbcodeConverter(String Levelstring) {
        // Maps a level string to a six-hex-digit colour. "0", "" and any unknown value give
        // "c5e566". Every other result is one of the codes RGBausFarbcode handles.
        String rueckgabestring;
        switch (Levelstring) {
            case "0":
                //Hintergrundfarbe für gar keine Warnung

                rueckgabestring = "c5e566";
                break;
            case "5":
                rueckgabestring = "880e4f";
                break;
            case "4":
                rueckgabestring = "e53935";
                break;
            case "3":
                rueckgabestring = "fb8c00";
                break;
            case "2":
                rueckgabestring = "ffeb3b";
                break;
            case "1":
                rueckgabestring = "e79695";
                break;
            case "10":
                rueckgabestring = "cc99ff";
                break;
            default:
                rueckgabestring = "c5e566";
                break;
        }
        return rueckgabestring;
    }

    /**
     * Does nothing for a null code. The explicit intent sends the broadcast only to
     * WetterwarnerWidget, with the colour in the extra "FarbCode".
     */
    private void updateWidget(String FarbCode) {
        if (FarbCode!=null) {
            try{
                     Intent intent = new Intent(MeinWetterwarner.getAppContext(), WetterwarnerWidget.class);
                intent.putExtra("FarbCode",FarbCode);

            MeinWetterwarner.getAppContext().sendBroadcast(intent); //kommuniziere mit dem Wetterwarner(Haupt-Widget)
            Log.i("ParseURL","updateWidget ausgeführt");}
        catch (Exception e) {
            Log.e("Fehler 206", e.getMessage()==null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
        }
        }
    }

    // Methode um dem Karten-Widget mitzuteilen, dass es sich neu aktualisieren soll

    private void updateKarteWidget() {
        //Auch das Karten - Widget updaten und einfach mal ne Brotsuppe dazu senden
        try{

            // The broadcast goes to the WarnkarteWidget class only and tells it to refresh; the
            // widget is not given any warning data.
            Intent intent = new Intent(MeinWetterwarner.getAppContext(), WarnkarteWidget.class);
            intent.putExtra("Platzhalter","Brotsuppe");

            MeinWetterwarner.getAppContext().sendBroadcast(intent); //kommuniziere mit der Karten-Widget-Klasse
            Log.i("ParseURL","updateKarteWidget ausgeführt"); }
        catch (Exception e) {
            Log.e("Fehler 207", e.getMessage()==null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
        }
    }

    // Nacharbeit nach dem Parsen

    @Override
    protected void onPostExecute(String s) {
        // Runs on the UI thread after doInBackground, so the Konstanten fields it reads have
        // already been filled.
        super.onPostExecute(s);
        Log.i("onPostExecute",s);
        try {
            // Laden oder Parsen fehlgeschlagen: gespeicherte Warnungen und Zeitstempel bleiben
            if (!s.equals("")) return;
            // Points the static handle at the saved-warnings file. This is what lets
            // HoechsteWarnstufeErmitteln below read the count stored just afterwards.
            sharedpreferences = MeinWetterwarner.getAppContext().getSharedPreferences("Warnbereich1",
                    MainActivity.MODE_PRIVATE);

            //Erste Warnung speichern (Für Notification Anzeige)
            String sErsteWarnung = sharedpreferences.getString("sWarnung[1]", "");
            // The first headline saved by the previous run has already been read above, before
            // anything is overwritten, so that new warnings can be detected further down.
            SharedPreferences.Editor edit = sharedpreferences.edit();

            // Seconds since the epoch, stored as text.
            Long tsLong = System.currentTimeMillis() / 1000;

            // apply writes to disk later, but the values are visible in memory at once, so the
            // getInt("iZaehler") calls below already see the new count.
            edit
                    .putString("Timestamp", tsLong.toString())
                    .putString("sKreis", Konstanten.sKreis)
                    .putInt("iZaehler", Konstanten.iZaehler)
                    .apply();

            // The exact region text "KEINE WARNUNG VORHANDEN" selects the branch that blanks all
            // 15 slots and stores the no-warning colour.
            if (Konstanten.sKreis.equals("KEINE WARNUNG VORHANDEN")) { //Wenn keine Warnung, dann Preferences leeren
                for (int p = 1; p <= 15; p++) {

                    edit
                            .putString("sWarnung[" + p + "]", "")
                            .putString("sZeitB[" + p + "]", "")
                            .putString("sZeitE[" + p + "]", "")
                            .putString("sHinweis[" + p + "]", "")
                            .putString("sType[" + p + "]", "")
                            .putString("sLevel[" + p + "]", "")
                            .putString("sInstruction[" + p + "]", "")
                            .putString("sNummer[" + p +"]","")
                            .putString("sKreis]", "KEINE WARNUNG VORHANDEN")
                            .putString("sFarbcode", "c5e566")
                            .apply();

                }
                sWidgetCode = "c5e566";

            } else { // Wenn eine oder mehrere Warnungen vorhanden, dann Preferences leeren und mit temporärem dwd Archiv-Array befüllen

                // All 15 slots are blanked first so that slots beyond the new count do not keep
                // old warnings; with 3 warnings before and 1 now, slots 2 and 3 end up empty.
                int o = 1;
                for (int p = 1; p <= 15; p++) {

                    edit
                            .putString("sWarnung[" + p + "]", "")
                            .putString("sZeitB[" + p + "]", "")
                            .putString("sZeitE[" + p + "]", "")
                            .putString("sHinweis[" + p + "]", "")
                            .putString("sType[" + p + "]", "")
                            .putString("sLevel[" + p + "]", "")
                            .putString("sInstruction[" + p + "]", "")
                            .putString("sNummer[" + p +"]","")
                            .putString("sKreis]", "")
                            .putString("sFarbcode", "")
                            .apply();


                }

                // Runs iZaehler times, as stored above. A count of 0 writes nothing. A count past
                // TempSpeicher already failed in doInBackground, so nothing gets here.
                for (o = 1; o <= sharedpreferences.getInt("iZaehler", 1); o++) {

                    // Slot o gets row o, with columns stored under names: 1 sWarnung, 2 sZeitB, 3
                    // sZeitE, 4 sHinweis, 7 sType, 8 sLevel, 6 sInstruction, 9 sNummer. sFarbcode
                    // is recomputed on every pass and gets the same value each time.
                    edit
                            .putString("sWarnung[" + o + "]", Konstanten.TempSpeicher[o][1])
                            .putString("sZeitB[" + o + "]", Konstanten.TempSpeicher[o][2])
                            .putString("sZeitE[" + o + "]", Konstanten.TempSpeicher[o][3])
                            .putString("sHinweis[" + o + "]", Konstanten.TempSpeicher[o][4])
                            .putString("sType[" + o + "]", Konstanten.TempSpeicher[o][7])
                            .putString("sLevel[" + o + "]", Konstanten.TempSpeicher[o][8])
                            .putString("sInstruction[" + o + "]", Konstanten.TempSpeicher[o][6])
                            .putString("sNummer[" + o +"]",Konstanten.TempSpeicher[o][9])
                            .putString("sKreis", Konstanten.sKreis)
                            .putString("sFarbcode", LevelFarbcodeConverter(Konstanten.TempSpeicher[HoechsteWarnstufeErmitteln()][8]))
                            .apply();


                    Log.i("Speichern", "sWarnung: " + Konstanten.TempSpeicher[o][1] + " o: " + o);
                    // Set only inside this loop, so with a stored count of 0 it keeps the value
                    // from an earlier run.
                    sWidgetCode = LevelFarbcodeConverter(Konstanten.TempSpeicher[HoechsteWarnstufeErmitteln()][8]);

                }

                // A notification is posted only when the first headline differs from the one saved
                // before. A change that leaves the first headline the same raises no notification,
                // and any exception here ends in Fehler 203.
                try {
                    // Wenn neue Warnung und Notifikation erlaubt dann Meldung anzeigen
                    if (!sErsteWarnung.equals(Konstanten.TempSpeicher[1][1])) {
                        if (BenachrichtigungAbfrage()) {

                        // The title reads "1 Warnung vorhanden" or, for example, "3 Warnungen
                        // vorhanden". Description and start and end times are added only when
                        // there is exactly one warning.
                        int iTmp = Konstanten.iZaehler;
                        String sText = "";
                        String sTmp = "Warnungen";
                        if (iTmp == 1) {
                            sTmp = "Warnung";
                            sText =
                                    "\r\n\r\n" +
                                            Konstanten.TempSpeicher[1][4] +
                                            "\r\n\r\n Von:\t\t" + Konstanten.TempSpeicher[1][2] +
                                            "\r\n Bis:\t\t\t" + Konstanten.TempSpeicher[1][3];
                        } else {
                            sText="";
                        }
                        String sTmpLocalWarnungen = "";
                        // Builds one bullet line per headline. For a headline containing
                        // "Amtliche", the first nine characters are dropped, whatever position the
                        // word is at.
                        for (o = 1; o <= Konstanten.iZaehler; o++) {
                            if (Konstanten.TempSpeicher[o][1].contains("Amtliche")) {
                                sTmpLocalWarnungen = sTmpLocalWarnungen + "\r\n* " + Konstanten.TempSpeicher[o][1].substring(9);

                            } else sTmpLocalWarnungen = sTmpLocalWarnungen + "\r\n* " + Konstanten.TempSpeicher[o][1];


                        }
                        // Uses id 1, the highest level's colour split into channels for the
                        // accent, and the region name as subtext.
                        Notifi(iTmp + " " + sTmp + " vorhanden",
                                sTmpLocalWarnungen +
                                        sText,1, RGBausFarbcode("R", sWidgetCode),RGBausFarbcode("G", sWidgetCode),RGBausFarbcode("B", sWidgetCode),Konstanten.sKreis);
                        Toast.makeText(MeinWetterwarner.getAppContext(), Konstanten.TempSpeicher[1][1], Toast.LENGTH_LONG).show();
                        Log.i("ParseURL", "Benachrichtigung ausgelöst");
                    }

                }

                }
                catch (Exception e) {
                    Log.e("Fehler 203", e.getMessage()==null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
                }    }

            } catch (Exception e) {
                Log.e("Fehler 200", e.getMessage()==null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

            }

        finally {
            // finally also runs after the early return, so the widgets are refreshed on failure
            // too, with the previous sWidgetCode.
            updateWidget(sWidgetCode);

            updateKarteWidget();


        // The static handle is pointed back at the app settings; after this, only Notifi and this
        // block read it.
        try {                           // Einstellungen aufrufen
            sharedpreferences = MeinWetterwarner.getAppContext().getSharedPreferences("de.ki.wetterwarner_preferences",
                    MainActivity.MODE_PRIVATE);

            // Only the marker "EINS" can start a second run. "ZWEI", "NULL" and any other value,
            // including "KARTE", fall through with no action.
            String KreisKuerzel2 = sharedpreferences.getString("kreiskuerzel2", "KEINE AUSWAHL");
            // Wenn erster Warnkreis und ein zweiter Warnkreis gespeichert ist, dann zweiten Warnkreis parsen
            switch (Konstanten.sFirstWarnkreis) {
                case "EINS":
                    if (!KreisKuerzel2.equals("KEINE AUSWAHL")) //Wenn Preference einen Wert besitzt
                    {
                        // zweiten Warnkreis parsen über ParseURL2
                        new ParseURL2().execute(Konstanten.ADAPTER + KreisKuerzel2, "NULL");
                        // Resetting the marker stops a later run of this block from starting
                        // ParseURL2 a second time for the same district.
                        Konstanten.sFirstWarnkreis = "NULL"; // Warnkreiszähler resetten
                    }
                    break;
                case "ZWEI":
                    break;
                case "NULL":
                    break;
            }
        }
        catch (Exception e) {
            Log.e("Fehler 202", e.getMessage()==null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
        }
    } }
}
