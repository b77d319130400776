/*
 * Downloads a warning document in the background and stores what it finds. doInBackground fetches
 * the address with Jsoup and fills the shared Konstanten.TempSpeicher2 table, the warning count
 * iZaehler2 and the region sKreis2. onPostExecute then runs on the UI thread: it copies the rows
 * into the "Warnbereich2" preferences, derives a colour code from the highest warning level, and
 * may post a notification and a toast. Its finally block always refreshes two widgets and, when
 * the caller passed "ZWEI", starts a ParseURL task. State lives in static fields that outlast a
 * single run, and onPostExecute must call HoechsteWarnstufeErmitteln while the static
 * sharedpreferences still points at "Warnbereich2".
 */
package de.ki.wetterwarner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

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
 * Takes String arguments, reports no progress and returns a String, which is empty on success and
 * an error marker otherwise.
 */
class ParseURL2 extends AsyncTask<String, Void, String> {

    static SharedPreferences sharedPreferences3;
    /**
     * Shared handle that is pointed at different preference files in turn: "Warnbereich2" in
     * onPostExecute, and the settings file in Notifi2 and in the finally block.
     * HoechsteWarnstufeErmitteln reads "iZaehler" through whichever file it points at when called.
     */
    static SharedPreferences sharedpreferences;
    /**
     * Settings file handle set in doInBackground; BenachrichtigungAbfrage reads the per-level
     * notification switches through it.
     */
    static SharedPreferences sharedpreferences2;

    /**
     * Colour code of the highest warning, kept across runs because it is static. The finally block
     * sends it to the widget even when the current run stored nothing.
     */
    static String sWidgetCode = "";




    /**
     * strings[0] is the address and strings[1] decides in onPostExecute whether ParseURL follows;
     * fewer than two arguments throws before any try. The result is "", or the error when loading or
     * parsing failed.
     */
    @Override
    protected String doInBackground(String... strings) {
        // Stored before any step that can fail, so the chaining decision in onPostExecute's
        // finally block applies even when loading fails.
        Konstanten.sFirstWarnkreis = strings[1];
        try {
            // If this throws, the field keeps whatever an earlier run set, and stays null if no
            // run has set it yet.
            sharedpreferences2 = MeinWetterwarner.getAppContext().getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);

        } catch (Exception e) {

            Log.e("Fehler 805", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
        }
        // Stays empty unless the catch below runs; onPostExecute treats any non-empty result as
        // failure and saves nothing.
        StringBuilder buffer = new StringBuilder();
        try {
            Log.d("JSwa", "Verbinde mit [" + strings[0] + "]");

            // When connect or get fails, the catch below is reached before the clearing loop, so
            // TempSpeicher2, iZaehler2 and sKreis2 keep the values of the previous run; onPostExecute
            // then saves nothing.
            Document doc= Jsoup.connect(strings[0]).get();
            Log.d("JSwa", "Verbunden: [" + strings[0] + "]");
            Konstanten.iZaehler2 = 0;
            Log.d("ParseURL2", "Leere Array");
            // Clears rows and columns 0 to 14, so a tag missing from this document leaves "" and
            // not text from the previous run. Row 0 is never filled, because parsing starts at row
            // 1, so it always holds "".
            for (int f=0; f<=14; f++) {
                for (int e=0; e<=14; e++) {
                    Konstanten.TempSpeicher2[f][e] = "";
                }
            }
            // Only non-empty nummer elements are counted. The count bounds the outer loop, is
            // saved as "iZaehler", and becomes the notification's number.
            Elements topicList0 = doc.select("nummer");
            for (Element topic : topicList0) {
                String data = topic.text();
                if (!data.equals("")) {
                    Konstanten.iZaehler2++;
                    Log.i("[nummer] zählen", String.valueOf(Konstanten.iZaehler2));
                }
            }

            // When several regionName elements have text, the last one wins; with none, sKreis2
            // keeps its value from the previous run.
            Elements topicList = doc.select("regionName");
            for (Element topic : topicList) {
                String data = topic.text();
                if (!data.equals("")) {
                    Konstanten.sKreis2 = data;
                    Log.i("[regionName]", data);
                }
            }



            for (int i=1; i<=Konstanten.iZaehler2; i++) {

                Elements headline = doc.select("headline");
                // The row is the element's position among elements of the same tag, counted from
                // 1. ix also advances on empty text, so the third headline and the third start
                // time both land in row 3, and an empty element leaves its cell "".
                int ix = 1;
                for(Element topic : headline){
                    String data = topic.text();
                    if (!data.equals("")) {
                        Konstanten.TempSpeicher2[ix][1] = data;
                        Log.i("[headline]", data);
                    }
                    ix++;
                }

                Elements start = doc.select("start");
                ix = 1;
                for(Element topic : start){
                    String data = topic.text();
                    if (!data.equals("")) {
                        // The value is read as epoch milliseconds, since createDate passes it to
                        // setTimeInMillis. Text that is not a number throws NumberFormatException,
                        // which reaches the catch and yields "Fehler 809".
                        long lTimestamp = Long.parseLong(data);
                        // createDate yields "dd.MM.yy HH:mm", so substring(0, 8) is the date and
                        // substring(9) is the time after the space. A start time at 14:30 today
                        // becomes "Heute - 14:30 Uhr", and a date outside yesterday to tomorrow
                        // keeps its dd.MM.yy form.
                        Konstanten.TempSpeicher2[ix][2] = TodayTomorrow(createDate(lTimestamp).substring(0, 8)) + " - " + createDate(lTimestamp).substring(9) + " Uhr";
                        Log.i("[start]", Konstanten.TempSpeicher2[ix][2]);
                    }
                    ix++;
                }

                Elements end = doc.select("end");
                ix = 1;
                for(Element topic : end){
                    String data = topic.text();
                    if (!data.equals("")) {
                        long lTimestamp2 = Long.parseLong(data);
                        // Same conversion as the start time, written to column 3.
                        Konstanten.TempSpeicher2[ix][3] = TodayTomorrow(createDate(lTimestamp2).substring(0, 8)) + " - " + createDate(lTimestamp2).substring(9) + " Uhr";
                        Log.i("[end]", Konstanten.TempSpeicher2[ix][3]);
                    }
                    ix++;
                }

                Elements description = doc.select("description");
                ix = 1;
                for(Element topic : description){
                    String data = topic.text();
                    if (!data.equals("")) {
                        Konstanten.TempSpeicher2[ix][4] = data;
                        Log.i("[description]", data);
                    }
                    ix++;
                }

                Elements event = doc.select("event");
                ix = 1;
                for(Element topic : event){
                    String data = topic.text();
                    if (!data.equals("")) {
                        Konstanten.TempSpeicher2[ix][5] = data;
                        Log.i("[event]", data);
                    }
                    ix++;
                }

                Elements type = doc.select("type");
                ix = 1;
                for(Element topic : type){
                    String data = topic.text();
                    if (!data.equals("")) {
                        Konstanten.TempSpeicher2[ix][7] = data;
                        Log.i("[type]", data);
                    }
                    ix++;
                }

                Elements level = doc.select("level");
                ix = 1;
                for(Element topic : level){
                    String data = topic.text();
                    if (!data.equals("")) {
                        // Column 8 must hold an integer string: HoechsteWarnstufeErmitteln and
                        // BenachrichtigungAbfrage parse it, and LevelFarbcodeConverter maps it to
                        // a colour.
                        Konstanten.TempSpeicher2[ix][8] = data;
                        Log.i("[level]", data);
                    }
                    ix++;
                }

                Elements instruction = doc.select("instruction");
                ix = 1;
                for(Element topic : instruction){
                    String data = topic.text();
                    if (!data.equals("")) {
                        // Instructions go to column 6, ahead of type (7) and level (8), and
                        // onPostExecute reads them from there under "sInstruction".
                        Konstanten.TempSpeicher2[ix][6] = data;
                        Log.i("[instruction]", data);
                    }
                    ix++;
                }

                Elements nummer = doc.select("nummer");
                ix = 1;
                for(Element topic : nummer){
                    String data = topic.text();
                    if (!data.equals("")) {
                        Konstanten.TempSpeicher2[ix][9] = data;
                        Log.i("[nummer]", data);
                    }
                    ix++;
                }
            }


        } catch (Exception e) {

            Log.e("Fehler 809", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
            // Any failure in fetching, parsing or indexing ends up here, so the table may be
            // partly filled when onPostExecute sees this marker.
            buffer.append("Fehler 809");

        }
        return buffer.toString();
    }

    /**
     * Formats with the device's default time zone and locale into "dd.MM.yy HH:mm", which is 14
     * characters with the space at index 8. TodayTomorrow and the substring calls in
     * doInBackground rely on that layout.
     */
    public static String createDate(long timestamp){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        Date d = c.getTime();

        final String requiredPattern = "dd.MM.yy HH:mm";
        final SimpleDateFormat sdf = new SimpleDateFormat(requiredPattern, Locale.getDefault());
        return sdf.format(d);
    }




    /**
     * Returns "Heute", "Morgen" or "Gestern" when the dd.MM.yy string matches today, tomorrow or
     * yesterday on the device clock; otherwise it returns the input unchanged.
     */
    public static String TodayTomorrow(String datum) {
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        String uebergabedatum = "";
        try {
            Date date = dateFormat.parse(datum);
            // Parsing and then formatting again brings the input into the same form as the
            // comparison strings. If parsing fails the value stays "", which matches none of them,
            // so the input comes back as given.
            uebergabedatum = dateFormat.format(date);

        } catch (ParseException e1) {
            e1.printStackTrace();
        }


        Calendar calendar = Calendar.getInstance();

        Date today = calendar.getTime();
        // The calendar moves +1 day to get tomorrow and then -2 days to get yesterday, so it ends
        // one day before today.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        Date tomorrow = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -2);
        Date yesterday = calendar.getTime();


        String todayAsString = dateFormat.format(today);
        String tomorrowAsString = dateFormat.format(tomorrow);
        String yesterdayAsString = dateFormat.format(yesterday);


        if (uebergabedatum.equals(todayAsString)) {
            datum = "Heute";
        }
        else if (uebergabedatum.equals(tomorrowAsString)) {
            datum = "Morgen";
        }
        else if (uebergabedatum.equals(yesterdayAsString)) {
            datum = "Gestern";
        }
        return datum;
    }

    /**
     * Packs three channels into an opaque ARGB int; for example 229, 57, 53 gives 0xFFE53935. Each
     * channel is masked to 8 bits, so values above 255 keep only their low byte.
     */
    private static int getIntFromColor(int Red, int Green, int Blue) {
        Red = (Red << 16) & 0x00FF0000; //Shift red 16-bits and mask out other stuff
        Green = (Green << 8) & 0x0000FF00; //Shift Green 8-bits and mask out other stuff
        Blue = Blue & 0x000000FF; //Mask out anything not blue.
        return 0xFF000000 | Red | Green | Blue; //0xFF000000 for 100% Alpha. Bitwise OR everything together.
    }



    /**
     * Builds and posts a notification using the sound, vibration, light and on/off settings from
     * the settings file. Any failure, including a missing system service, is logged as "Fehler
     * 801" and no notification is posted.
     */
    private static void Notifi2(String title, String text, int id, int rot, int gruen, int blau, String subtext){
        Uri SoundURI;
        boolean Vibr;
        boolean LED;
        boolean Noti;

        try {
            // This reassigns the shared static handle to the settings file, so
            // HoechsteWarnstufeErmitteln must not be called after this point within the same
            // onPostExecute.
            sharedpreferences = MeinWetterwarner.getAppContext().getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);
            SoundURI = Uri.parse(sharedpreferences.getString("notifications_new_message_ringtone", "content://settings/system/notification_sound"));

            Vibr = sharedpreferences.getBoolean("notifications_new_message_vibrate", true);
            LED = sharedpreferences.getBoolean("notifications_new_message_lights", true);
            Noti = sharedpreferences.getBoolean("notifications_new_message", true);
            String LEDColor = sharedpreferences.getString("notifications_new_lights_color", "RED");

            // With the master switch off the method returns without posting and without any
            // message.
            if (Noti) {
                NotificationManager notificationManager = (NotificationManager) MeinWetterwarner.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(MeinWetterwarner.getAppContext());

                builder.setSmallIcon(R.drawable.ic_filter_drama_white_48dp).setContentTitle(title).setOngoing(false).setContentText(text).setAutoCancel(true).setSubText(subtext).setColor(getIntFromColor(rot, gruen, blau));

                // Unknown colour names fall back to red; the light blinks 1000 ms on and 500 ms
                // off, and only when the light setting is on.
                switch (LEDColor) {
                    case "RED":
                        if (LED) {
                            builder.setLights(Color.RED, 1000, 500);
                        }
                        break;
                    case "BLUE":
                        if (LED) {
                            builder.setLights(Color.BLUE, 1000, 500);
                        }
                        break;
                    case "YELLOW":
                        if (LED) {
                            builder.setLights(Color.YELLOW, 1000, 500);
                        }
                        break;
                    default:
                        if (LED) {
                            builder.setLights(Color.RED, 1000, 500);
                        }
                        break;
                }
                if (Vibr) {
                    // The first value is the delay before vibrating starts; after it the values
                    // alternate between vibrating and pausing.
                    builder.setVibrate(new long[]{1000, 500, 1000, 500, 1000});
                }


                builder.setSound(SoundURI).setStyle(new NotificationCompat.BigTextStyle().bigText(text));


                Intent targetIntent = new Intent(MeinWetterwarner.getAppContext(), MainActivity.class);
                targetIntent.putExtra("WeWaNoti", "ZWEI");
                targetIntent.setAction("ZWEI");
                // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and
                // replaces its extras, so a tap always opens MainActivity with the latest "ZWEI"
                // extra and action.
                PendingIntent contentIntent = PendingIntent.getActivity(MeinWetterwarner.getAppContext(), 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);


                Notification notification = builder.build();

                // Posting again with the same id replaces the earlier notification; onPostExecute
                // always passes 2.
                notificationManager.notify(id, notification);
            }
        } catch (Exception e) {

            Log.e("Fehler 801", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

        }

    }


    /**
     * Returns the row holding the highest level among rows 1 up to the "iZaehler" value in the
     * current file; the first row wins ties. For levels 2, 4, 4 it returns row 2. It returns 0
     * when every level is 0 or below, or when row 1 fails to parse, and a later parse failure
     * keeps the best row found so far.
     */
    private int HoechsteWarnstufeErmitteln() {
        int rueckgabe = 0;
        int tmprueckgabe = 0;
        int tmprueckgabe2 = 0;
        try {
            // The bound comes from the preference file, not from iZaehler2. In onPostExecute that
            // file is "Warnbereich2", which apply() has already updated in memory with iZaehler2.
            for(int o=1; o<=sharedpreferences.getInt("iZaehler", 1); o++){
                tmprueckgabe = Integer.parseInt(Konstanten.TempSpeicher2[o][8]);
                if (tmprueckgabe > tmprueckgabe2) {
                    tmprueckgabe2 = tmprueckgabe;
                    rueckgabe = o;
                }
            }
        } catch (Exception e) {

            Log.e("Fehler 870", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

        }
        Log.i("HoechsteWarnstufe", "sLevel: " + rueckgabe);
        return rueckgabe;
    }





    /**
     * Decides from the highest row's level whether its notification setting is on. Levels 1 to 5
     * and 10 check their own switch, which defaults to on; 0 and any other value return false.
     */
    private boolean BenachrichtigungAbfrage() {
        boolean rueckgabe = true;

        // When HoechsteWarnstufeErmitteln returns 0, this parses row 0's "" and throws
        // NumberFormatException. The caller catches it as "Fehler 803", so no notification is
        // posted.
        switch (Integer.parseInt(Konstanten.TempSpeicher2[HoechsteWarnstufeErmitteln()][8])) {
            case 0:
                return false;
            case 1:
                if (!sharedpreferences2.getBoolean("intens_vorwarnung", true)) {
                    rueckgabe = false;
                }
                return rueckgabe;
            case 2:
                if (!sharedpreferences2.getBoolean("intens_gelb", true)) {
                    rueckgabe = false;
                }
                return rueckgabe;
            case 3:
                if (!sharedpreferences2.getBoolean("intens_orange", true)) {
                    rueckgabe = false;
                }
                return rueckgabe;
            case 4:
                if (!sharedpreferences2.getBoolean("intens_rot", true)) {
                    rueckgabe = false;
                }
                return rueckgabe;
            case 5:
                if (!sharedpreferences2.getBoolean("intens_extrem", true)) {
                    rueckgabe = false;
                }
                return rueckgabe;
            case 10:
                if (!sharedpreferences2.getBoolean("intens_hitze", true)) {
                    rueckgabe = false;
                }
                return rueckgabe;
            default:
                return false;
        }
    }


    /**
     * Looks up one channel of one of six known hex colour codes; for example "fb8c00" gives 251,
     * 140 and 0. Any other code or channel letter gives 255, so "c5e566" produces white.
     */
    private int RGBausFarbcode(String sRGB, String sFarbcode) {
        int iRueck = 255;
        switch (sRGB) {
            case "R":
                switch (sFarbcode) {
                    case "cc99ff":
                        iRueck = 204;
                        break;
                    case "e53935":
                        iRueck = 229;
                        break;
                    case "e79695":
                        iRueck = 231;
                        break;
                    case "fb8c00":
                        iRueck = 251;
                        break;
                    case "ffeb3b":
                        iRueck = 255;
                        break;
                    case "880e4f":
                        iRueck = 136;
                        break;
                }
                return iRueck;
            case "G":
                switch (sFarbcode) {
                    case "cc99ff":
                        iRueck = 153;
                        break;
                    case "e53935":
                        iRueck = 57;
                        break;
                    case "e79695":
                        iRueck = 150;
                        break;
                    case "fb8c00":
                        iRueck = 140;
                        break;
                    case "ffeb3b":
                        iRueck = 235;
                        break;
                    case "880e4f":
                        iRueck = 14;
                        break;
                }
                return iRueck;
            case "B":
                switch (sFarbcode) {
                    case "cc99ff":
                        iRueck = 255;
                        break;
                    case "e53935":
                        iRueck = 53;
                        break;
                    case "e79695":
                        iRueck = 149;
                        break;
                    case "fb8c00":
                        iRueck = 0;
                        break;
                    case "ffeb3b":
                        iRueck = 59;
                        break;
                    case "880e4f":
                        iRueck = 79;
                        break;
                }
                return iRueck;
            default:
                return iRueck;
        }
    }


    /**
     * Maps a level string to a hex colour code; level "0", "" and unknown levels all fall back to
     * "c5e566". Every other result is one of the codes that RGBausFarbcode knows.
     */
    private String LevelFarbcodeConverter(String Levelstring) {

        String Farbcode;

        switch (Levelstring) {
            case "0":
                Farbcode = "c5e566";
                break;
            case "1":
                Farbcode = "e79695";
                break;
            case "2":
                Farbcode = "ffeb3b";
                break;
            case "3":
                Farbcode = "fb8c00";
                break;
            case "4":
                Farbcode = "e53935";
                break;
            case "5":
                Farbcode = "880e4f";
                break;
            case "10":
                Farbcode = "cc99ff";
                break;
            default:
                Farbcode = "c5e566";
                break;
        }

        return Farbcode;

    }

    /**
     * Sends an explicit broadcast to WetterwarnerWidget carrying the colour as "FarbCode2"; a null
     * code sends nothing, and failures are logged as "Fehler 806".
     */
    private void updateWidget(String FarbCode) {

        try {

            if (FarbCode !=null) {
                Intent i = new Intent(MeinWetterwarner.getAppContext(), WetterwarnerWidget.class);

                i.putExtra("FarbCode2", FarbCode);

                MeinWetterwarner.getAppContext().sendBroadcast(i);
                Log.i("ParseURL2", "updateWidget ausgeführt");
            }
        } catch (Exception e) {
            Log.e("Fehler 806", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
        }

    }


    /**
     * Sends an explicit broadcast to WarnkarteWidget carrying only a fixed extra; failures are
     * logged as "Fehler 807".
     */
    private void updateKarteWidget() {
        try {
            Intent i = new Intent(MeinWetterwarner.getAppContext(), WarnkarteWidget.class);

            i.putExtra("Platzhalter", "Ketchup");
            MeinWetterwarner.getAppContext().sendBroadcast(i);
            Log.i("ParseURL2", "updateKarteWidget ausgeführt");
        } catch (Exception e) {

            Log.e("Fehler 807", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

        }
    }



    /**
     * Runs on the UI thread. The inner try saves results and may notify, and it returns early on a
     * load failure. The outer finally still updates both widgets and handles chaining in every
     * case, including that early return.
     */
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.i("onPostExecute", s);
        try {
            try {
                // Laden oder Parsen fehlgeschlagen: gespeicherte Warnungen und Zeitstempel bleiben
                if (!s.equals("")) return;
                sharedpreferences = MeinWetterwarner.getAppContext().getSharedPreferences("Warnbereich2", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedpreferences.edit();
                // The time of saving is stored in seconds, not the milliseconds used for the
                // warning times.
                Long tsLong = System.currentTimeMillis() / 1000;

                // apply() updates the in-memory preferences at once, which lets the loop below
                // read the new "iZaehler" right away. The same editor is reused afterwards, and
                // each later apply() commits the puts made since the previous one.
                edit.putString("Timestamp", tsLong.toString())
                        .putString("sKreis", Konstanten.sKreis2)
                        .putInt("iZaehler", Konstanten.iZaehler2).apply();


                // This region text is the marker for "no warnings": all 15 slots are cleared and
                // the widget colour is set to the level-0 colour.
                if (Konstanten.sKreis2.equals("KEINE WARNUNG VORHANDEN")) {
                    for (int p = 1; p <= 15; p++) {
                        edit.putString("sWarnung[" + p + "]", "").putString("sZeitB[" + p + "]", "")
                                .putString("sZeitE[" + p + "]", "").putString("sHinweis[" + p + "]", "")
                                .putString("sType[" + p + "]", "").putString("sLevel[" + p + "]", "")
                                .putString("sInstruction[" + p + "]", "")
                                .putString("sNummer[" + p + "]", "")
                                .putString("sKreis]", "KEINE WARNUNG VORHANDEN")
                                .putString("sFarbcode", "c5e566")
                                .apply();
                    }

                    sWidgetCode = "c5e566";

                } else {

                    // The previous first headline is read before the slots are cleared, because it
                    // is the reference for deciding whether to notify.
                    String sErsteWarnung2 = sharedpreferences.getString("sWarnung[1]", "");

                    for (int p = 1; p <= 15; p++) {
                        edit.putString("sWarnung[" + p + "]", "").putString("sZeitB[" + p + "]", "")
                                .putString("sZeitE[" + p + "]", "").putString("sHinweis[" + p + "]", "")
                                .putString("sType[" + p + "]", "").putString("sLevel[" + p + "]", "")
                                .putString("sInstruction[" + p + "]", "")
                                .putString("sNummer[" + p + "]", "")
                                .putString("sKreis]", "")
                                .putString("sFarbcode", "")
                                .apply();
                    }
                    int o;
                    // With iZaehler2 at 0 nothing is stored and sWidgetCode keeps its earlier
                    // value. A count above 14 already failed in doInBackground, so nothing gets here.
                    for (o = 1; o <= sharedpreferences.getInt("iZaehler", 1); o++) {
                        edit.putString("sWarnung[" + o + "]", Konstanten.TempSpeicher2[o][1])
                                .putString("sZeitB[" + o + "]", Konstanten.TempSpeicher2[o][2])
                                .putString("sZeitE[" + o + "]", Konstanten.TempSpeicher2[o][3])
                                .putString("sHinweis[" + o + "]", Konstanten.TempSpeicher2[o][4])
                                .putString("sType[" + o + "]", Konstanten.TempSpeicher2[o][7])
                                .putString("sLevel[" + o + "]", Konstanten.TempSpeicher2[o][8])
                                .putString("sInstruction[" + o + "]", Konstanten.TempSpeicher2[o][6])
                                .putString("sNummer[" + o + "]", Konstanten.TempSpeicher2[o][9])
                                .putString("sKreis", Konstanten.sKreis2)
                                .putString("sFarbcode", LevelFarbcodeConverter(Konstanten.TempSpeicher2[HoechsteWarnstufeErmitteln()][8]))
                                .apply();

                        Log.i("Speichern", "sWarnung: " + Konstanten.TempSpeicher2[o][1] + " o: " + o);
                        // Recomputed on each pass with the same result, since it depends only on
                        // the highest row and not on o.
                        sWidgetCode = LevelFarbcodeConverter(Konstanten.TempSpeicher2[HoechsteWarnstufeErmitteln()][8]);
                    }


                    try {

                        // A notification is posted only when the first headline changed. Changes
                        // that leave row 1's headline the same post nothing, and so does an empty
                        // result, because row 1 stays "".
                        if (!sErsteWarnung2.equals(Konstanten.TempSpeicher2[1][1])) {
                            if (BenachrichtigungAbfrage()) {

                                //Benachrichtigung
                                String sTmp2;
                                String sText2 = "";
                                // One warning adds its description and from/to times to the text;
                                // with more warnings only the list of headlines is shown.
                                int iTmp2 = Konstanten.iZaehler2;
                                if (iTmp2 == 1) {
                                    sTmp2 = "Warnung";
                                    sText2 = "\r\n\r\n" +
                                            Konstanten.TempSpeicher2[1][4] +
                                            "\r\n\r\n Von:\t\t" + Konstanten.TempSpeicher2[1][2] +
                                            "\r\n Bis:\t\t\t" + Konstanten.TempSpeicher2[1][3];
                                } else {
                                    sTmp2 = "Warnungen";
                                }
                                String sTmpLocalWarnungen = "";
                                for (o = 1; o <= Konstanten.iZaehler2; o++) {
                                    // A headline containing "Amtliche" anywhere loses its first 9
                                    // characters, which is the 8 letters of that word plus one
                                    // more character when the word comes first.
                                    if (Konstanten.TempSpeicher2[o][1].contains("Amtliche")) {
                                        sTmpLocalWarnungen = sTmpLocalWarnungen + "\r\n" + "* " + Konstanten.TempSpeicher2[o][1].substring(9);
                                    } else {
                                        sTmpLocalWarnungen = sTmpLocalWarnungen + "\r\n" + "* " + Konstanten.TempSpeicher2[o][1];
                                    }
                                }

                                //Benachrichtigung
                                Notifi2(iTmp2 + " " + sTmp2 + " vorhanden", sTmpLocalWarnungen + sText2, 2, RGBausFarbcode("R", sWidgetCode), RGBausFarbcode("G", sWidgetCode), RGBausFarbcode("B", sWidgetCode), Konstanten.sKreis2);
                                // The toast shows only the first headline, whatever the number of
                                // warnings.
                                Toast.makeText(MeinWetterwarner.getAppContext(), Konstanten.TempSpeicher2[1][1], Toast.LENGTH_LONG).show();
                                Log.i("ParseURL2", "Benachrichtigung ausgelöst");
                            }
                        }
                    } catch (Exception e) {

                        Log.e("Fehler 803", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

                    }
                }

            } catch (Exception e) {

                Log.e("Fehler 800", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

            }
        } finally {

            //Widget bearbeiten
            updateWidget(sWidgetCode);

            //Karte bearbeiten
            updateKarteWidget();


            try {

                // Points the shared handle back at the settings file, so the next run's
                // HoechsteWarnstufeErmitteln sees the settings file's "iZaehler" unless
                // onPostExecute resets the handle first.
                sharedpreferences = MeinWetterwarner.getAppContext().getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);

                String KreisKuerzel = sharedpreferences.getString("kreiskuerzel", MeinWetterwarner.getAppContext().getString(R.string.DefKurzel));

                // Only "ZWEI" chains a ParseURL run, and only when a region code has been chosen.
                // Setting the value to "NULL" afterwards keeps later code that reads this static
                // from chaining again.
                switch (Konstanten.sFirstWarnkreis) {
                    case "ZWEI":
                        if (!KreisKuerzel.equals("KEINE AUSWAHL")) {
                            // The request address is Konstanten.ADAPTER followed by the stored
                            // region code, and "NULL" is passed as that task's second argument.
                            new ParseURL().execute(Konstanten.ADAPTER + KreisKuerzel, "NULL");
                            Konstanten.sFirstWarnkreis = "NULL";
                        }
                        break;
                    case "EINS":
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {

                Log.e("Fehler 802", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

            }
        }
    }


}
