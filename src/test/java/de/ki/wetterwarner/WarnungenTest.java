/*
 * Tests the warning flow end to end under Robolectric: district data is registered with standIn,
 * areas 1 and 2 are chosen with waehle, and loads are started by the activity, by AlarmReceiver or
 * by system broadcasts. Each load writes the "Warnbereich1" or "Warnbereich2" preferences, ending
 * with a "Timestamp" key. The tests therefore wait for that key before checking the stored values,
 * the rendered page or the notifications. The app's preferences live in
 * "de.ki.wetterwarner_preferences" and switch colours, alarms and notifications on or off.
 */
package de.ki.wetterwarner;

import static de.ki.wetterwarner.TestHilfe.prefs;
import static de.ki.wetterwarner.TestHilfe.seite;
import static de.ki.wetterwarner.TestHilfe.standIn;
import static de.ki.wetterwarner.TestHilfe.starte;
import static de.ki.wetterwarner.TestHilfe.waehle;
import static de.ki.wetterwarner.TestHilfe.warte;
import static de.ki.wetterwarner.TestHilfe.warnung;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHilfe.GeraeteWebView.class)
public class WarnungenTest {

    /**
     * One day in milliseconds; a warning from JETZT to JETZT + TAG is shown as running from
     * "Heute" to "Morgen" at the same clock time.
     */
    static final long TAG = 24L * 60 * 60 * 1000;
    /**
     * Fixed once when the class loads, so every warning in every test shares one start time and
     * uhrzeit(JETZT) matches all of them.
     */
    static final long JETZT = System.currentTimeMillis();
    /**
     * Selection text meaning no district is chosen; the page echoes it as "(KEINE AUSWAHL)".
     */
    static final String KEINE = "KEINE AUSWAHL";

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs the toolbar menu action, then drains the main looper so the page it triggers is
     * rendered before the caller inspects it.
     */
    private static void tippe(MainActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Loads area 1 the way an alarm does and blocks until that load finishes.
     */
    private static void ladeBereich1() throws InterruptedException {
        // Removing Timestamp first is what lets the wait below detect this load; a Timestamp left
        // by an earlier load would end the wait at once.
        prefs("Warnbereich1").edit().remove("Timestamp").commit();
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        warte(() -> prefs("Warnbereich1").contains("Timestamp"));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Looks up an active notification by id (1 for area 1, 2 for area 2) and returns null when
     * none is showing, which the tests use to prove no notification was sent.
     */
    private Notification notification(int id) {
        for (android.service.notification.StatusBarNotification n : notifications().getActiveNotifications()) {
            if (n.getId() == id) {
                return n.getNotification();
            }
        }
        return null;
    }

    /**
     * Formats the clock time the way the app's page and notification texts do, e.g. "14:05".
     */
    private static String uhrzeit(long zeit) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(zeit));
    }

    @Test
    public void startseiteLaedtBeideBereicheUndZeigtWarnungen() throws Exception {
        standIn("REGION\tSIG\tKreis Sigmaringen",
                warnung("SIG", "N1", "Amtliche WARNUNG vor GLÄTTE", JETZT, JETZT + TAG, "2", "Vorsicht auf Gehwegen"),
                warnung("SIG", "N2", "Amtliche WARNUNG vor STURMBÖEN", JETZT, JETZT + TAG, "3", ""),
                "REGION\tM\tStadt München",
                warnung("M", "M1", "Amtliche UNWETTERWARNUNG vor ORKAN", JETZT, JETZT + TAG, "4", ""));
        waehle("SIG", "M");

        MainActivity activity = starte();
        // Waits for area 2's Timestamp before reading the stored values of both areas.
        warte(() -> prefs("Warnbereich2").contains("Timestamp"));

        assertEquals("Kreis Sigmaringen", prefs("Warnbereich1").getString("sKreis", ""));
        // Two SIG warnings are counted, even though they have different levels.
        assertEquals(2, prefs("Warnbereich1").getInt("iZaehler", 0));
        // The highest level decides the area colour: levels 2 and 3 give fb8c00, the level-3
        // colour, and München's level 4 gives e53935.
        assertEquals("fb8c00", prefs("Warnbereich1").getString("sFarbcode", ""));
        assertEquals("Stadt München", prefs("Warnbereich2").getString("sKreis", ""));
        assertEquals("e53935", prefs("Warnbereich2").getString("sFarbcode", ""));

        // The page is rebuilt only after refresh, so it contains the data just loaded.
        tippe(activity, R.id.refresh);
        String seite = seite(activity);
        assertTrue(seite.contains("<!--WARNBEREICH1-->"));
        assertTrue(seite.contains("<h2>Kreis Sigmaringen</h2>"));
        // Umlauts in headlines come out as HTML entities, and each warning's table header is
        // coloured by its own level: level 2 gives ffeb3b here.
        assertTrue(seite.contains("<caption>Amtliche WARNUNG vor GL&Auml;TTE</caption><tr><th bgcolor=\"#ffeb3b\""));
        assertTrue(seite.contains("<caption>Amtliche WARNUNG vor STURMB&Ouml;EN</caption><tr><th bgcolor=\"#fb8c00\""));
        // Both ends of the range show the same clock time, one day apart, as "Heute" and "Morgen".
        assertTrue(seite.contains("<td>Heute - " + uhrzeit(JETZT) + " Uhr</td><td>bis</td><td>Morgen - " + uhrzeit(JETZT) + " Uhr</td>"));
        // A non-empty instruction becomes a hidden div that toggles open under the warning's
        // nummer; N2 has an empty instruction, so it gets no toggle link.
        assertTrue(seite.contains("javascript:toggle('N1')\">M&ouml;gliche Gefahren</a><div id=\"N1\" style=\"display:none\">Vorsicht auf Gehwegen</div>"));
        assertFalse(seite.contains("toggle('N2')"));
        assertTrue(seite.contains("Zuletzt Aktualisiert: "));
    }

    @Test
    public void bereichOhneWarnungUndOhneAuswahl() throws Exception {
        standIn("REGION\tB\tBerlin");
        waehle("B", KEINE);
        MainActivity activity = starte();
        warte(() -> prefs("Warnbereich1").contains("Timestamp"));
        // An area without warnings gets c5e566.
        assertEquals("c5e566", prefs("Warnbereich1").getString("sFarbcode", ""));
        tippe(activity, R.id.refresh);
        // When there are no warnings, the heading shows the district code in brackets, not the
        // region name.
        assertTrue(seite(activity).contains("<h2>KEINE WARNUNG VORHANDEN<br>(B)</h2>"));
        assertFalse(seite(activity).contains("<table"));

        // keine Auswahl: nichts wird geholt
        prefs("Warnbereich1").edit().clear().commit();
        waehle(KEINE, KEINE);
        activity.LadeDWDmitEigenerHTML(1);
        // Advances the main looper two seconds. The sleep then gives any load that did start time
        // to write, so the missing Timestamp afterwards shows that nothing was fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs("Warnbereich1").contains("Timestamp"));
        assertTrue(seite(activity).contains("KEINE WARNUNG VORHANDEN<br>(KEINE AUSWAHL)"));
    }

    @Test
    public void wechselnNurMitZweiBereichenUndAktualisieren() throws Exception {
        standIn("REGION\tSIG\tKreis Sigmaringen", warnung("SIG", "N1", "Amtliche WARNUNG vor FROST", JETZT, JETZT + TAG, "2", ""),
                "REGION\tM\tStadt München", warnung("M", "M1", "Amtliche WARNUNG vor NEBEL", JETZT, JETZT + TAG, "2", ""));
        waehle("SIG", "M");
        MainActivity activity = starte();
        // The page marker is awaited too, so the first page has already been drawn before change
        // is pressed.
        warte(() -> prefs("Warnbereich2").contains("Timestamp") && seite(activity).contains("<!--WARNBEREICH1-->"));
        // With two areas chosen, the change menu item is enabled.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.change).isEnabled());

        // Each press of change swaps the displayed area; refresh in between keeps the area
        // currently shown.
        tippe(activity, R.id.change);
        assertTrue(seite(activity).contains("<!--WARNBEREICH2-->"));
        assertTrue(seite(activity).contains("Stadt M&uuml;nchen"));
        tippe(activity, R.id.refresh);
        assertTrue(seite(activity).contains("<!--WARNBEREICH2-->"));
        tippe(activity, R.id.change);
        assertTrue(seite(activity).contains("<!--WARNBEREICH1-->"));
        assertTrue(seite(activity).contains("Amtliche WARNUNG vor FROST"));

        // With only one area chosen, a newly started activity keeps change disabled.
        waehle("SIG", KEINE);
        MainActivity einer = starte();
        assertFalse(((Toolbar) einer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.change).isEnabled());
    }

    @Test
    public void neueWarnungenMeldenUndOeffnenIhrenBereich() throws Exception {
        standIn("REGION\tSIG\tKreis Sigmaringen",
                warnung("SIG", "N1", "Amtliche WARNUNG vor STURMBÖEN", JETZT, JETZT + TAG, "3", ""),
                "REGION\tM\tStadt München",
                warnung("M", "M1", "Amtliche WARNUNG vor FROST", JETZT, JETZT + TAG, "2", ""),
                warnung("M", "M2", "Amtliche UNWETTERWARNUNG vor ORKAN", JETZT, JETZT + TAG, "4", ""));
        waehle("SIG", "M");
        starte();
        // Waits for area 2's notification, then checks both.
        warte(() -> notification(2) != null);

        Notification eins = notification(1);
        // The title counts the warnings, singular for one ("Warnung") and plural for two
        // ("Warnungen").
        assertEquals("1 Warnung vorhanden", eins.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kreis Sigmaringen", eins.extras.getString(Notification.EXTRA_SUB_TEXT));
        String text = eins.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        // For a single warning, the big text lists it without the "Amtliche " prefix and then adds
        // details such as "Text ..." and "Von:". Area 2's two warnings give only the list, as the
        // exact match below shows.
        assertTrue(text.startsWith("\r\n* WARNUNG vor STURMBÖEN\r\n\r\nText Amtliche WARNUNG vor STURMBÖEN"));
        assertTrue(text.contains("Von:\t\tHeute - " + uhrzeit(JETZT) + " Uhr"));
        // The notification colour is the area colour of the highest level: level 3 gives
        // 0xFFFB8C00 and level 4 gives 0xFFE53935.
        assertEquals(0xFFFB8C00, eins.color);
        // Without any settings, the LED is red, the phone vibrates 1000/500/1000/500/1000 ms and
        // the system's default notification sound plays.
        assertEquals(Color.RED, eins.ledARGB);
        assertArrayEquals(new long[]{1000, 500, 1000, 500, 1000}, eins.vibrate);
        assertEquals("content://settings/system/notification_sound", eins.sound.toString());

        Notification zwei = notification(2);
        assertEquals("2 Warnungen vorhanden", zwei.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("\r\n* WARNUNG vor FROST\r\n* UNWETTERWARNUNG vor ORKAN", zwei.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(0xFFE53935, zwei.color);

        // Tippen öffnet die App auf dem Bereich der Meldung
        zwei.contentIntent.send();
        Intent oeffnen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("ZWEI", oeffnen.getStringExtra("WeWaNoti"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, oeffnen).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(seite(activity).contains("<!--WARNBEREICH2-->"));
        // The area 1 notification carries "EINS", so each notification opens its own area.
        assertEquals("EINS", shadowOf(eins.contentIntent).getSavedIntent().getStringExtra("WeWaNoti"));
    }

    @Test
    public void meldungNurBeiNeuerWarnungUndEingeschalteterStufe() throws Exception {
        waehle("SIG", KEINE);
        // The LED colour setting "BLUE" and vibration off are reflected in the next notification.
        prefs("de.ki.wetterwarner_preferences").edit().putString("notifications_new_lights_color", "BLUE")
                .putBoolean("notifications_new_message_vibrate", false).commit();
        standIn("REGION\tSIG\tKreis Sigmaringen", warnung("SIG", "N1", "WARNUNG A", JETZT, JETZT + TAG, "3", ""));
        ladeBereich1();
        assertEquals(Color.BLUE, notification(1).ledARGB);
        assertNull(notification(1).vibrate);

        // dieselbe erste Warnung: keine neue Meldung
        notifications().cancelAll();
        ladeBereich1();
        assertNull(notification(1));

        // Stufe 3 ausgeschaltet: keine Meldung; die höchste Stufe zählt
        prefs("de.ki.wetterwarner_preferences").edit().putBoolean("intens_orange", false).commit();
        standIn("REGION\tSIG\tKreis Sigmaringen", warnung("SIG", "N2", "WARNUNG B", JETZT, JETZT + TAG, "2", ""),
                warnung("SIG", "N3", "WARNUNG C", JETZT, JETZT + TAG, "3", ""));
        ladeBereich1();
        assertNull(notification(1));
        // The area colour is still stored when the notification is suppressed.
        assertEquals("fb8c00", prefs("Warnbereich1").getString("sFarbcode", ""));

        // Stufe 0: keine Meldung
        standIn("REGION\tSIG\tKreis Sigmaringen", warnung("SIG", "N4", "VORABINFORMATION", JETZT, JETZT + TAG, "0", ""));
        ladeBereich1();
        assertNull(notification(1));
        assertEquals("c5e566", prefs("Warnbereich1").getString("sFarbcode", ""));

        // Benachrichtigungen aus: keine Meldung
        prefs("de.ki.wetterwarner_preferences").edit().putBoolean("notifications_new_message", false).commit();
        standIn("REGION\tSIG\tKreis Sigmaringen", warnung("SIG", "N5", "WARNUNG D", JETZT, JETZT + TAG, "4", ""));
        ladeBereich1();
        assertNull(notification(1));
        assertEquals("e53935", prefs("Warnbereich1").getString("sFarbcode", ""));
    }

    @Test
    public void teilenAufDerWarnseiteSonstHinweis() throws Exception {
        standIn("REGION\tSIG\tKreis Sigmaringen", warnung("SIG", "N1", "Amtliche WARNUNG vor GLÄTTE", JETZT, JETZT + TAG, "2", ""));
        waehle("SIG", KEINE);
        MainActivity activity = starte();
        warte(() -> prefs("Warnbereich1").contains("Timestamp"));
        tippe(activity, R.id.refresh);

        // On the warning page, sharing opens a chooser whose text starts with the district in
        // asterisks, followed by each headline after "> " without "Amtliche ".
        TestHilfe.tippeImDrawer(activity, Gravity.START, "Teilen");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent teilen = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(teilen.getStringExtra(Intent.EXTRA_TEXT).startsWith("*Kreis Sigmaringen*\r\n\r\n> WARNUNG vor GLÄTTE"));

        // Once the Hochwasser page is open, sharing shows a dialog titled "Wetterwarnung aufrufen"
        // instead of a chooser.
        TestHilfe.tippeImDrawer(activity, Gravity.START, "Hochwasser");
        TestHilfe.tippeImDrawer(activity, Gravity.START, "Teilen");
        assertEquals("Wetterwarnung aufrufen", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void zweiMinutenRegel() throws Exception {
        standIn("REGION\tSIG\tKreis Sigmaringen", warnung("SIG", "N1", "WARNUNG A", JETZT, JETZT + TAG, "2", ""));
        waehle("SIG", KEINE);
        MainActivity activity = starte();
        // Timestamp is stored as epoch seconds in a string, so the test builds its values in
        // seconds.
        long sekunden = System.currentTimeMillis() / 1000;

        // A Timestamp 100 s old is within two minutes, so ParsenStarten does not load and the
        // value stays unchanged.
        prefs("Warnbereich1").edit().putString("Timestamp", String.valueOf(sekunden - 100)).commit();
        activity.ParsenStarten(1);
        // The one-second pause gives a load that did start time to overwrite Timestamp before the
        // check.
        Thread.sleep(1000);
        warte(() -> true);
        assertEquals(String.valueOf(sekunden - 100), prefs("Warnbereich1").getString("Timestamp", ""));

        // At 121 s old the two minutes have passed, so the load runs and replaces Timestamp.
        prefs("Warnbereich1").edit().putString("Timestamp", String.valueOf(sekunden - 121)).commit();
        activity.ParsenStarten(1);
        warte(() -> !prefs("Warnbereich1").getString("Timestamp", "").equals(String.valueOf(sekunden - 121)));
        assertEquals("WARNUNG A", prefs("Warnbereich1").getString("sWarnung[1]", ""));
    }

    @Test
    public void heuteMorgenGestern() {
        // Dates use the "dd.MM.yy" format.
        SimpleDateFormat tag = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        // ParseURL names today and tomorrow; ParseURL2 names yesterday and returns dates outside
        // that range unchanged.
        assertEquals("Heute", ParseURL.TodayTomorrow(tag.format(new Date())));
        assertEquals("Morgen", ParseURL.TodayTomorrow(tag.format(new Date(System.currentTimeMillis() + TAG))));
        assertEquals("Gestern", ParseURL2.TodayTomorrow(tag.format(new Date(System.currentTimeMillis() - TAG))));
        assertEquals("01.01.20", ParseURL2.TodayTomorrow("01.01.20"));
    }

    private ShadowAlarmManager alarme() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void alarmIntervallBeimFortsetzen() throws Exception {
        standIn();
        waehle(KEINE, KEINE);
        // Each pair is an "intervall" setting in minutes and the expected repeat in ms: 60 gives
        // 60 × 60000 = 3600000 and 181 gives 10860000, while 9 and 182 fall back to 1800000 (30
        // minutes).
        String[][] faelle = {{"60", "3600000"}, {"10", "600000"}, {"181", "10860000"}, {"9", "1800000"}, {"182", "1800000"}};
        for (String[] fall : faelle) {
            prefs("de.ki.wetterwarner_preferences").edit().putString("intervall", fall[0]).commit();
            starte();
            // Every start leaves exactly one alarm, so restarting replaces the alarm instead of
            // adding another.
            assertEquals(1, alarme().getScheduledAlarms().size());
            assertEquals(Long.parseLong(fall[1]), alarme().getScheduledAlarms().get(0).interval);
        }
        // With notifications off, starting the app leaves no alarm scheduled.
        prefs("de.ki.wetterwarner_preferences").edit().putBoolean("notifications_new_message", false).commit();
        starte();
        assertTrue(alarme().getScheduledAlarms().isEmpty());
    }

    @Test
    public void hintergrundLadenNachAlarmUndNeustart() throws Exception {
        standIn("REGION\tSIG\tKreis Sigmaringen", warnung("SIG", "N1", "WARNUNG A", JETZT, JETZT + TAG, "2", ""),
                "REGION\tM\tStadt München", warnung("M", "M1", "WARNUNG B", JETZT, JETZT + TAG, "2", ""));
        waehle("SIG", "M");
        // After boot, a half-hour alarm is scheduled with no "intervall" set, and firing it loads
        // both areas.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarme().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);

        alarme().fireAlarm(alarm);
        warte(() -> prefs("Warnbereich2").contains("Timestamp"));
        assertEquals("WARNUNG A", prefs("Warnbereich1").getString("sWarnung[1]", ""));
        assertEquals("WARNUNG B", prefs("Warnbereich2").getString("sWarnung[1]", ""));
    }

    @Test
    public void ladenNachNeuerVerbindung() throws Exception {
        standIn("REGION\tSIG\tKreis Sigmaringen", warnung("SIG", "N1", "WARNUNG A", JETZT, JETZT + TAG, "2", ""));
        waehle("SIG", KEINE);
        // With pref_connection on, a connectivity change starts a load.
        prefs("de.ki.wetterwarner_preferences").edit().putBoolean("pref_connection", true).commit();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The load has not finished when the main looper goes idle, so the result has to be
        // awaited.
        assertFalse(prefs("Warnbereich1").contains("Timestamp"));
        warte(() -> prefs("Warnbereich1").contains("Timestamp"));
        assertEquals("WARNUNG A", prefs("Warnbereich1").getString("sWarnung[1]", ""));
    }

    @Test
    public void ladenNachFlugmodusAus() throws Exception {
        standIn("REGION\tSIG\tKreis Sigmaringen", warnung("SIG", "N1", "WARNUNG A", JETZT, JETZT + TAG, "2", ""));
        waehle("SIG", KEINE);
        // Leaving airplane mode ("state" false) starts a load of the chosen area.
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        shadowOf(Looper.getMainLooper()).idle();
        warte(() -> prefs("Warnbereich1").contains("Timestamp"));
        assertEquals("WARNUNG A", prefs("Warnbereich1").getString("sWarnung[1]", ""));
    }
}
