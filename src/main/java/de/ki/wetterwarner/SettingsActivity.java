/*
 * Shows the app's settings as preference headers and fragments, keeps each preference's summary in
 * line with its stored value, and reschedules the repeating AlarmReceiver broadcast when the check
 * interval was changed. The shared listener sBindPreferenceSummaryToValueListener runs both when a
 * fragment first binds a preference (bBinden true, display only) and on every later user edit.
 * Only a real, accepted edit of the interval sets the static flag bRestartBackgroundService.
 * onStop reads that flag, rebuilds the alarm from the stored "intervall" value and clears the
 * flag. Other parts open an email chooser with device data, optionally with a logcat dump, from
 * the feedback header and the version screen.
 */
package de.ki.wetterwarner;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.List;

public class SettingsActivity extends AppCompatPreferenceActivity {

    // Persönliche Variablen
    static boolean bRestartBackgroundService = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lege ActionBar an
        try {
            // A failure while setting up the action bar is only logged, so the settings screen
            // still opens.
            setupActionBar();
        } catch (Exception e) {
            Log.e("Fehler 600", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
        }
    }

    // Jedes Mal beim Verlassen der Settings --> BackgroundService neu starten, wenn bRestartBackgroundService auf true gesetzt wurde
    static SharedPreferences sharedpreferences;

    // Variablen für die Planung des AlarmReceivers
    Long IntervallMinuten;
    /**
     * Hold the last computed first trigger time and repeat interval in milliseconds, plus the
     * PendingIntent used to cancel and reschedule the alarm.
     */
    Long ZeitFuerAlarmReceiver;
    Long IntervallFuerAlarmReceiver;
    PendingIntent pendingIntent;

    @Override
    protected void onStop() {
        super.onStop();
        // Reschedule only when an accepted interval edit happened; otherwise leaving the settings
        // keeps the existing alarm untouched.
        if (bRestartBackgroundService == true) {
            try {
                // Intervall für AlarmReceiver errechnen
                sharedpreferences = MeinWetterwarner.getAppContext().getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);
                // The interval is stored as text by an EditTextPreference, default "30" minutes;
                // non-numeric text throws here and is caught below, so no alarm is touched but the
                // flag is still reset.
                IntervallMinuten = Long.parseLong(sharedpreferences.getString("intervall", "30"));

                // AlarmReceiver
                Intent alarmIntent = new Intent(MeinWetterwarner.getAppContext(), AlarmReceiver.class);

                // Request code 0 and the AlarmReceiver intent identify this alarm;
                // AlarmManager.cancel matches by an equal intent, so the cancel below removes any
                // earlier schedule of it.
                pendingIntent = PendingIntent.getBroadcast(MeinWetterwarner.getAppContext(), 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager manager = (AlarmManager) MeinWetterwarner.getAppContext().getSystemService(ALARM_SERVICE);

                if (IntervallMinuten != null) {
                    // Accepted range is 10 to 180 minutes, the same bounds the listener enforces;
                    // e.g. 45 minutes gives 45 * 60000 = 2,700,000 ms for both the repeat interval
                    // and the delay before the first run.
                    if (IntervallMinuten >= 10 && IntervallMinuten <= 180) {
                        IntervallFuerAlarmReceiver = IntervallMinuten * 60000;
                        ZeitFuerAlarmReceiver = System.currentTimeMillis() + (IntervallMinuten * 60000);
                    } else {
                        // Wenn Intervall nicht im erlaubten Bereich liegt, Standardwert übernehmen
                        IntervallFuerAlarmReceiver = AlarmManager.INTERVAL_HALF_HOUR;
                        // Out-of-range values fall back to thirty minutes, with the first run
                        // thirty minutes from now.
                        ZeitFuerAlarmReceiver = System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR;
                    }
                    // AlarmReceiver neu starten
                    manager.cancel(pendingIntent); // Beenden, falls Task noch besteht
                    Log.i("SettingsActivity", "Vorhandene manager beenden");
                    // RTC uses wall-clock time and does not wake the device; setInexactRepeating
                    // lets the system batch deliveries, so runs may drift from the exact interval.
                    manager.setInexactRepeating(AlarmManager.RTC, ZeitFuerAlarmReceiver, IntervallFuerAlarmReceiver, pendingIntent);
                    Log.i("SettingsActivity", "Neuer Task geplant: " + ZeitFuerAlarmReceiver + " Intervall: " + IntervallFuerAlarmReceiver);
                }
            } catch (Exception e) {
                Log.e("Fehler 611", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
            }
            // Reset whether or not scheduling succeeded, so a failed attempt is not repeated on
            // every later stop.
            bRestartBackgroundService = false;
        }
    }

    /**
     * Legt Zurück-Button in der Action Bar an
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow; its click arrives as android.R.id.home in onMenuItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The home item is offered to the superclass first; only if nothing handles it does the
        // activity navigate up to its parent, and the event is consumed either way.
        if (item.getItemId() == android.R.id.home) {
            if (!super.onMenuItemSelected(featureId, item)) {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Send-Button für Feedback-Report
     * @param header angeklickter Header
     */
    public void onHeaderClick(Header header, int position) {
        // The superclass still handles the header click before the feedback header additionally
        // opens the email chooser.
        super.onHeaderClick(header, position);
        try {
            if (header.id == R.id.key_preference_feedback)
                SendeEMail();
        } catch (Exception e) {
            Log.e("Fehler 604", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
        }
    }

    /**
     * Öffnet einen eMail-Client für eine Nachricht an den Support
     */
    private void SendeEMail() {
        try {
            // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the body starts
            // with empty lines for the user's text, followed by device name, model, manufacturer
            // and Android release.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:support@mail.example"));
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Wetterwarner v.2.0.8");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Ihre Nachricht:" + "\r\n" + "\r\n" + "\r\n" + "\r\n"
                    + "========================" + "\r\n" + "Gerät: " + Build.DEVICE + " (" + Build.MODEL + ")" + "\r\n"
                    + "Hersteller: " + Build.MANUFACTURER + "\r\n" + "Android: " + Build.VERSION.RELEASE);

            try {
                // A failure to start the chooser is logged as 603, apart from failures while
                // building the intent, which are logged as 602.
                startActivity(Intent.createChooser(emailIntent, "Wähle eine eMail-App ..."));
            }
            catch (Exception e)
            {
                Log.e("Fehler 603", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
            }
        }
        catch (Exception e)
        {
            Log.e("Fehler 602", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
        }
    }

	/**
	 * Mehrspaltiges Layout auf sehr großen Tablets
	 */
    @Override
    public boolean onIsMultiPane() {
        // The two-pane header layout is used only on extra-large screens.
        return isXLargeTablet(this);
    }

    private static boolean isXLargeTablet(Context context) {
        // screenLayout packs several flags; masking keeps only the size bits, which are then
        // compared with the XLARGE size constant.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Lädt Einstellungen Header-Layout
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Header ids in pref_headers must include R.id.key_preference_feedback for onHeaderClick
        // to open the email chooser.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    // true, solange bindPreferenceSummaryToValue nur den gespeicherten Wert anzeigt
    private static boolean bBinden = false;

    /**
     * A preference value change listener that updates the preference's summary to reflect its new value.
     */

    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

        // Returning true lets Android store the new value, false rejects it; only an out-of-range
        // interval is rejected. When called from bindPreferenceSummaryToValue the result is
        // ignored and nothing is stored.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // value is the new value on an edit or the stored string on a bind; its text is
            // compared against entry values and placeholders below.
            String stringValue = value.toString();
            try {
                if (preference instanceof ListPreference) {
                    // Führt dies aus, wenn Listview als Einstellung ausgewählt ist
                    ListPreference listPreference = (ListPreference) preference;
                    // Maps the value to its position among the entry values so the readable entry
                    // is shown; an unknown value gives -1 and a null summary.
                    int index = listPreference.findIndexOfValue(stringValue);

                    CharSequence entry = null;
                    if (index >= 0) {
                        entry = listPreference.getEntries()[index];
                    }
                    preference.setSummary(entry);
                    try {
                        Log.i("Preference", stringValue + " " + listPreference.getEntries()[index]);

                        // Webseite im Hintergrund laden, wenn neuer Kreis ausgewählt wurde (nicht beim Anzeigen des gespeicherten)
                        if (preference.getKey().equals("kreiskuerzel")) {
                            // Loading is skipped for the placeholder "KEINE AUSWAHL" and while
                            // bBinden is set, so opening the screen starts no download, only
                            // choosing a new district does; the URL is Konstanten.ADAPTER followed
                            // by the chosen value.
                            if (!stringValue.equals("KEINE AUSWAHL") && !bBinden) {
                                new ParseURL().execute(Konstanten.ADAPTER + stringValue, "NULL");
                                Log.i("Preference", "ParseURL von Einstellungen ausgeführt");
                            }
                        }
                        else if (preference.getKey().equals("kreiskuerzel2")) {
                            if (!stringValue.equals("KEINE AUSWAHL") && !bBinden) {
                                // Same rule for the second district, handled by ParseURL2.
                                new ParseURL2().execute(Konstanten.ADAPTER + stringValue, "NULL");
                                Log.i("Preference", "ParseURL2 von Einstellungen ausgeführt");
                            }
                        }

                        // If anything above throws, the error is logged and the method reaches the
                        // final return true, so the new value is still stored.
                        return true;
                    } catch (Exception e) {
                        Log.e("Fehler 606", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
                    }
                }
                else if (preference instanceof EditTextPreference) {
                    // Führt dies aus, wenn Textview als Einstellung ausgewählt ist
                    if (preference.getKey().equals("intervall")) {
                        try {
                            // Starts at 0 so non-numeric text, e.g. "abc", stays 0 and is rejected
                            // by the range check.
                            int myNum = 0;
                            try {
                                myNum = Integer.parseInt(stringValue);
                            } catch (NumberFormatException nfe) {
                            }

                            // Example: "60" sets summary "60"; "5" or "200" shows the error
                            // summary and a toast and returns false, keeping the old value. Only
                            // an accepted edit, not a bind, then sets the restart flag read by
                            // onStop.
                            if (myNum >= 10 && myNum <= 180) {
                                preference.setSummary(String.valueOf(myNum));
                            } else {
                                preference.setSummary("Fehlerhafte Eingabe");
                                Toast.makeText(preference.getContext(), R.string.fehler_falscher_wert_intervall, Toast.LENGTH_SHORT)
                                        .show();
                                // Fehlerhafte Eingabe nicht speichern
                                return false;
                            }

                            // Keine anderen Fehler erkannt, also Background-Task neu starten (nicht beim Anzeigen des gespeicherten Werts)
                            if (!bBinden) bRestartBackgroundService = true;
                        }
                        catch (Exception e) {
                            Log.e("Fehler 605", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
                        }
                    } else if (preference.getKey().equals("fewis_benutzer")) {
                        // The user name is shown exactly as typed.
                        preference.setSummary(stringValue);
                    } else if (preference.getKey().equals("fewis_passwort")) {
                        // Prüfe, ob schon ein Passwort gesetzt ist
                        if (!stringValue.equals("")) {
                            // Wenn schon Daten vorhanden sind, blende sie aus
                            preference.setSummary("***");
                        } else {
                            // An empty stored password leaves the summary blank; a non-empty one
                            // is shown as "***", never as its text.
                            preference.setSummary("");
                        }
                    }
                }
                else if (preference instanceof RingtonePreference) {
                    // Führt dies aus, wenn Ringtone Picker als Einstellung ausgewählt ist
                    try {
                        // For ringtone preferences, look up the correct display value
                        // using RingtoneManager.
                        if (TextUtils.isEmpty(stringValue)) {
                            // Kein Klingelton gesetzt/Stumm
                            preference.setSummary(R.string.pref_ringtone_silent);
                        } else {
                            // An empty string means silent; otherwise the URI is looked up and its
                            // title shown, or no summary when it cannot be resolved.
                            Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                            if (ringtone == null) {
                                // Klingelton nicht gefunden
                                preference.setSummary(null);
                            }
                            else {
                                // Namen des Klingeltons anzeigen
                                String name = ringtone.getTitle(preference.getContext());
                                preference.setSummary(name);
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e("Fehler 607", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
                    }
                }
                else {
                    // Any other preference type shows its raw string value.
                    try {
                        // Ansonsten Wert darstellen
                        preference.setSummary(stringValue);
                    }
                    catch (Exception e) {
                        Log.e("Fehler 608", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
                    }
                }

            } catch (Exception e1) {
                // Catches whatever the branch-level catches miss; the value is still accepted.
                Log.e("Fehler 609", e1.getMessage() != null ? e1.getMessage() : "Unbekannter Fehler, Exception e war null.");
            }

            return true;
        }
    };

    /**
     * Wertedarstellung der Einstellung in Summary
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // bBinden is true only around this direct call, so the listener just refreshes the summary
        // and skips downloads and the restart flag; being static and shared, the set and reset
        // must stay around the call. The stored string, or "" if absent, is passed as if it were
        // new.
        bBinden = true;
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
        bBinden = false;
    }

    protected boolean isValidFragment(String fragmentName) {
        // Only these fragment class names may be loaded from the headers; a new settings fragment
        // must be added here or it is refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || VersionPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Each key bound below must exist in pref_general, since findPreference returns null
            // for a missing key and binding it would fail.
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            // Init
            bindPreferenceSummaryToValue(findPreference("kreiskuerzel"));
            bindPreferenceSummaryToValue(findPreference("kreiskuerzel2"));
            bindPreferenceSummaryToValue(findPreference("intervall"));
            bindPreferenceSummaryToValue(findPreference("widgetkarteland"));
            bindPreferenceSummaryToValue(findPreference("fewis_benutzer"));
            bindPreferenceSummaryToValue(findPreference("fewis_passwort"));

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up from a fragment starts SettingsActivity again instead of popping the
                // fragment.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Klingeltöne
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
            setHasOptionsMenu(true);

            // The ringtone and light colour keys must exist in pref_notification.
            bindPreferenceSummaryToValue(findPreference("notifications_new_message_ringtone"));
            bindPreferenceSummaryToValue(findPreference("notifications_new_lights_color"));

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Infos über die verwendete App-Version werden hier gelistet.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class VersionPreferenceFragment extends PreferenceFragment {
        private Writer writer;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_version);
            setHasOptionsMenu(true);

            // Fragments, die nur angezeigt werden:
            try {
                // These entries are display-only; one try covers all four, so a missing key stops
                // filling the rest and is only logged.
                findPreference("key_info_version").setSummary("2.0.8");

                Preference infoGerat = findPreference("key_info_gerat");
                infoGerat.setSummary(Build.MODEL + " (" + Build.DEVICE + ")");

                Preference infoHersteller = findPreference("key_info_hersteller");
                infoHersteller.setSummary(Build.MANUFACTURER);

                Preference infoAndroid = findPreference("key_info_android");
                infoAndroid.setSummary(Build.VERSION.RELEASE);

            } catch (Exception e) {
                Log.e("Fehler 601", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
            }

            // Logcat per eMail zurücksenden
            Preference SendLogcat = findPreference("send_logcat");
            SendLogcat.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    Process process = null;
                    try {
                        // logcat -d dumps the current log buffer and exits, so the read loop below
                        // ends at end of stream.
                        process = Runtime.getRuntime().exec("logcat -d");

                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                                process.getInputStream()));

                        StringBuilder log = new StringBuilder();
                        String line = "";
                        while ((line = bufferedReader.readLine()) != null) {
                            // Lines are joined with CRLF to match the email body formatting.
                            log.append(line + "\r\n");
                        }
                        bufferedReader.close();

                        SendeEMailDirekt(log.toString());
                    } catch (IOException e) {
                        Log.e("Fehler 610", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
                    } finally {
                        // The process is destroyed in every case, including after a read failure;
                        // only IOException is caught here.
                        if (process != null) process.destroy();
                    }
                    // Returning false leaves the click to the default preference handling.
                    return false;
                }

            });

            // Klickzähler auf der Android-Version
            Preference InfoVersion = findPreference("key_info_android");
            InfoVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                // The countdown lives in this listener instance and starts over when the fragment
                // is recreated.
                public int count = 70;
                public Toast mToast;

                @Override
                public boolean onPreferenceClick(Preference pref) {
                    // Trace: the first click shows "Klicks: 70" and leaves 69, the 70th shows
                    // "Klicks: 1" and leaves 0, and from the 71st on the fixed text is shown;
                    // mToast is created on the first click, so it exists once count reaches 0.
                    if (count == 0) {
                        mToast.setText("Gerade dachte ich, dass das Gehirn schon faszinierend ist.\r\n\r\nDann ist mir aufgefallen, dass das Gehirn das gedacht hat.\r\n\r\nArroganter Fleischklumpen!");
                        mToast.show();
                    } else {
                        if (mToast == null)
                            mToast = Toast.makeText(MeinWetterwarner.getAppContext(), "Klicks: 70", Toast.LENGTH_LONG);
                        // One Toast is reused with new text, so rapid clicks update the same
                        // message instead of queuing new ones.
                        mToast.setText("Klicks: " + count--);
                        mToast.show();
                    }
                    return false;
                }
            });
        }

        /**
         * Like SendeEMail, but with a logcat subject and the log text appended after the device
         * data.
         */
        private void SendeEMailDirekt(String daten) {
            try {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:support@mail.example"));
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Logcat - Wetterwarner v.2.0.8");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Gerät: " + Build.DEVICE + " (" + Build.MODEL + ")" + "\r\n"
                        + "Hersteller: " + Build.MANUFACTURER + "\r\n" + "Android: " + Build.VERSION.RELEASE
                        + "\r\n\nLogcat:\r\n\r\n" + daten);

                try {
                    startActivity(Intent.createChooser(emailIntent, "Wähle eine eMail-App ..."));
                } catch (Exception e) {
                    Log.e("Fehler 630", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
                }
            } catch (Exception e) {
                Log.e("Fehler 631", e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler, Exception e war null.");
            }

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
