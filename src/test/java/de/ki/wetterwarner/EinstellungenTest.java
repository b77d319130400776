/*
 * Robolectric tests of SettingsActivity: the header list, the action bar with its up arrow, the
 * general, notification and info pages, and the feedback header. Helpers drive the preference UI
 * as a user would. seite taps a header and returns the page fragment, following a newly started
 * activity if one was launched. tippe clicks a preference by its adapter position, and waehleAus
 * and gibEin answer the list or text dialog that opens. Assertions check summaries, stored
 * preferences, the warning areas saved by background loading, toasts, scheduled alarms and started
 * intents.
 */
package de.ki.wetterwarner;

import static de.ki.wetterwarner.TestHilfe.prefs;
import static de.ki.wetterwarner.TestHilfe.standIn;
import static de.ki.wetterwarner.TestHilfe.warte;
import static de.ki.wetterwarner.TestHilfe.warnung;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.view.Gravity;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EinstellungenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Lets a test drive the current activity's lifecycle, for example pause and stop to trigger
     * rescheduling. seite replaces it when a header opens a new activity.
     */
    private ActivityController<SettingsActivity> controller;

    /**
     * Fixed once per class load. Warning times are offsets from it; for example, JETZT + 3600000
     * ends one hour later.
     */
    private static final long JETZT = System.currentTimeMillis();

    private SettingsActivity einstellungen() {
        controller = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
        return controller.get();
    }

    /** Tippt auf den Header an dieser Stelle und gibt die Seite (das Fragment) zurück. */
    private PreferenceFragment seite(SettingsActivity activity, int header) {
        // The header may start a new SettingsActivity or show its page in place. Idling first lets
        // a started intent be recorded before it is checked.
        shadowOf(activity.getListView()).performItemClick(header);
        shadowOf(Looper.getMainLooper()).idle();
        Intent neu = shadowOf(app).getNextStartedActivity();
        if (neu != null) {
            controller = Robolectric.buildActivity(SettingsActivity.class, neu).setup();
            activity = controller.get();
        }
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private static void tippe(PreferenceFragment seite, String key) {
        PreferenceScreen screen = seite.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are matched by identity with findPreference because onItemClick needs the
            // root-adapter position, not the key. A key that is not listed fails with the key as
            // the message.
            if (adapter.getItem(i) == seite.findPreference(key)) {
                screen.onItemClick(null, null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    /** Wählt in der Liste des Eintrags den n-ten Wert, wie im Dialog. */
    private static void waehleAus(PreferenceFragment seite, String key, int index) {
        tippe(seite, key);
        // The index counts entries as shown in the list dialog; for kreiskuerzel, index 5 gives
        // the summary Sigmaringen in these tests.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void gibEin(PreferenceFragment seite, String key, String text) {
        tippe(seite, key);
        ((EditTextPreference) seite.findPreference(key)).getEditText().setText(text);
        // The text goes into the preference's own EditText and is confirmed with the positive
        // button, so the change listener and its validation run as they would for real input.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String summary(PreferenceFragment seite, String key) {
        CharSequence s = seite.findPreference(key).getSummary();
        return s == null ? null : s.toString();
    }

    @Test
    public void oeffnenAusDemDrawerMitHeadernUndZurueckPfeil() {
        MainActivity main = TestHilfe.starte();
        TestHilfe.tippeImDrawer(main, Gravity.START, "Einstellungen");
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), start.getComponent().getClassName());

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, start).setup().get();
        assertEquals(4, activity.getListAdapter().getCount());
        ActionBar actionBar = activity.getSupportActionBar();
        assertNotNull(actionBar);
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing()); // zurück zu MainActivity, der Elternseite im Manifest
    }

    @Test
    public void allgemeinZeigtWerteUndLaedtGewaehlteBereiche() throws Exception {
        // Two areas are served. Each REGION line gives a code and its full name, and warnung
        // builds a row that is valid from now for one hour.
        standIn("REGION\tSIG\tKreis Sigmaringen", warnung("SIG", "N1", "WARNUNG A", JETZT, JETZT + 3600000, "2", ""),
                "REGION\tM\tStadt München", warnung("M", "M1", "WARNUNG B", JETZT, JETZT + 3600000, "2", ""));
        PreferenceFragment seite = seite(einstellungen(), 0);
        assertEquals("KEINE AUSWAHL", summary(seite, "kreiskuerzel"));
        assertEquals("30", summary(seite, "intervall"));
        assertEquals("Deutschland", summary(seite, "widgetkarteland"));

        // The stored value is the code, not the shown name, and the choice starts loading. A
        // Timestamp in Warnbereich1 marks a finished load.
        waehleAus(seite, "kreiskuerzel", 5);
        assertEquals("Sigmaringen", summary(seite, "kreiskuerzel"));
        assertEquals("SIG", prefs("de.ki.wetterwarner_preferences").getString("kreiskuerzel", ""));
        warte(() -> prefs("Warnbereich1").contains("Timestamp"));
        assertEquals("Kreis Sigmaringen", prefs("Warnbereich1").getString("sKreis", ""));

        waehleAus(seite, "kreiskuerzel2", 4);
        assertEquals("München", summary(seite, "kreiskuerzel2"));
        warte(() -> prefs("Warnbereich2").contains("Timestamp"));
        assertEquals("Stadt München", prefs("Warnbereich2").getString("sKreis", ""));

        gibEin(seite, "fewis_benutzer", "nutzer");
        assertEquals("nutzer", summary(seite, "fewis_benutzer"));
        gibEin(seite, "fewis_passwort", "geheim");
        // The summary is masked and the field uses the password input type, so neither shows the
        // text.
        assertEquals("***", summary(seite, "fewis_passwort"));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditTextPreference) seite.findPreference("fewis_passwort")).getEditText().getInputType());

        // neues Intervall: beim Verlassen der Einstellungen wird der Alarm neu geplant
        gibEin(seite, "intervall", "60");
        assertEquals("60", summary(seite, "intervall"));
        // Pausing and stopping the activity is what reschedules the alarm; 60 minutes become an
        // interval of 3600000 ms.
        controller.pause().stop();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(3600000L, shadowOf(alarmManager).peekNextScheduledAlarm().interval);
    }

    @Test
    public void intervallGrenzenUndKeineAuswahl() throws Exception {
        standIn("REGION\tSIG\tKreis Sigmaringen", warnung("SIG", "N1", "WARNUNG A", JETZT, JETZT + 3600000, "2", ""));
        PreferenceFragment seite = seite(einstellungen(), 0);
        String fehler = app.getString(R.string.fehler_falscher_wert_intervall);
        // Each case pairs an input with the expected summary. 10 and 180 are the accepted bounds,
        // while 9, 181 and non-numbers are rejected and must raise the error toast.
        String[][] faelle = {{"10", "10"}, {"180", "180"}, {"9", "Fehlerhafte Eingabe"}, {"181", "Fehlerhafte Eingabe"}, {"abc", "Fehlerhafte Eingabe"}};
        for (String[] fall : faelle) {
            // Reset per case so that the toast check only sees a toast caused by this input.
            ShadowToast.reset();
            gibEin(seite, "intervall", fall[0]);
            assertEquals(fall[0], fall[1], summary(seite, "intervall"));
            assertEquals(fall[0], fall[1].equals("Fehlerhafte Eingabe"), fehler.equals(ShadowToast.getTextOfLatestToast()));
        }

        // "KEINE AUSWAHL" lädt nichts
        waehleAus(seite, "kreiskuerzel", 5);
        warte(() -> prefs("Warnbereich1").contains("Timestamp"));
        // Clearing the area first means that any Timestamp seen later could only come from the
        // KEINE AUSWAHL choice.
        prefs("Warnbereich1").edit().clear().commit();
        waehleAus(seite, "kreiskuerzel", 0);
        assertEquals("KEINE AUSWAHL", prefs("de.ki.wetterwarner_preferences").getString("kreiskuerzel", ""));
        // Real sleep plus looper time gives any background load a chance to finish; the Timestamp
        // must still be absent.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(prefs("Warnbereich1").contains("Timestamp"));
    }

    @Test
    public void benachrichtigungenKlingeltonUndLedFarbe() {
        // Set before the page opens, so the summaries show the silent text and the localized
        // colour name.
        prefs("de.ki.wetterwarner_preferences").edit().putString("notifications_new_message_ringtone", "").putString("notifications_new_lights_color", "BLUE").commit();
        PreferenceFragment seite = seite(einstellungen(), 1);
        assertEquals(app.getString(R.string.pref_ringtone_silent), summary(seite, "notifications_new_message_ringtone"));
        assertEquals("Blau", summary(seite, "notifications_new_lights_color"));
        // The summary shows the display entry Gelb, while the stored value is the constant YELLOW.
        waehleAus(seite, "notifications_new_lights_color", 2);
        assertEquals("Gelb", summary(seite, "notifications_new_lights_color"));
        assertEquals("YELLOW", prefs("de.ki.wetterwarner_preferences").getString("notifications_new_lights_color", ""));
        for (String stufe : new String[]{"intens_vorwarnung", "intens_gelb", "intens_orange", "intens_rot", "intens_extrem", "intens_hitze", "notifications_new_message_vibrate", "notifications_new_message_lights"}) {
            assertNotNull(stufe, seite.findPreference(stufe));
        }
    }

    @Test
    public void versionLogcatUndKlickzaehler() {
        PreferenceFragment seite = seite(einstellungen(), 2);
        assertEquals("2.0.8", summary(seite, "key_info_version"));
        assertEquals(android.os.Build.MANUFACTURER, summary(seite, "key_info_hersteller"));
        assertEquals(android.os.Build.VERSION.RELEASE, summary(seite, "key_info_android"));
        assertTrue(summary(seite, "key_info_gerat").contains(android.os.Build.DEVICE));

        android.util.Log.i("EinstellungenTest", "Eintrag im Protokoll");
        // The logcat mail comes wrapped in a chooser, and its inner intent's text must contain the
        // line logged just before.
        tippe(seite, "send_logcat");
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("mailto:support@mail.example"), mail.getData());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Eintrag im Protokoll"));

        // Each tap on the Android row counts down and toasts the remaining clicks, here 70 and
        // then 69.
        tippe(seite, "key_info_android");
        assertEquals("Klicks: 70", ShadowToast.getTextOfLatestToast());
        tippe(seite, "key_info_android");
        assertEquals("Klicks: 69", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackOeffnetMailAnDenSupport() {
        SettingsActivity activity = einstellungen();
        // Header 3 opens no page; it starts a chooser around a SENDTO mail whose body includes
        // device data.
        shadowOf(activity.getListView()).performItemClick(3);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:support@mail.example"), mail.getData());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Hersteller: " + android.os.Build.MANUFACTURER));
    }
}
