/*
 * Robolectric tests of both navigation drawers and the back key in MainActivity. They run against
 * the local WarnServer and the GeraeteWebView shadow, so getUrl and the back history behave as on
 * a device. Each test starts the activity fresh and taps entries by their visible text with
 * tippeImDrawer. It then checks the last URL given to the WebView, the progress dialog, the HTTP
 * auth handling or the selection dialogs. Back behaviour that depends on time is driven by
 * advancing the main looper's clock.
 */
package de.ki.wetterwarner;

import static de.ki.wetterwarner.TestHilfe.prefs;
import static de.ki.wetterwarner.TestHilfe.standIn;
import static de.ki.wetterwarner.TestHilfe.tippeImDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHilfe.GeraeteWebView.class)
public class DrawerTest {

    private MainActivity activity;

    /**
     * Shared setup: standIn with no lines writes empty warning data, the app is launched, and one
     * second of looper time loads the start page. The welcome dialog must then be the latest alert
     * so that it can be dismissed.
     */
    private MainActivity starte() throws Exception {
        standIn();
        activity = TestHilfe.starte();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Startseite
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // Begrüßung
        return activity;
    }

    private ShadowWebView webView() {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /**
     * After a tap in the drawer, this is the selection or error dialog that the tap opened.
     */
    private static AlertDialog auswahl() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void linkerDrawerLaedtSeitenMitFortschrittsanzeige() throws Exception {
        starte();
        tippeImDrawer(activity, Gravity.START, "Hochwasser");
        assertEquals("http://mhwz.de/", webView().getLastLoadedUrl());
        // The progress dialog shown while loading closes only through the client's onPageFinished,
        // so the test calls that directly.
        Dialog fortschritt = ShadowDialog.getLatestDialog();
        assertTrue(fortschritt instanceof ProgressDialog && fortschritt.isShowing());
        webView().getWebViewClient().onPageFinished((WebView) activity.findViewById(R.id.webView), "http://mhwz.de/");
        assertFalse(fortschritt.isShowing());

        tippeImDrawer(activity, Gravity.START, "Bevölkerungsschutz");
        assertEquals("http://www.warnung.bund.de/", webView().getLastLoadedUrl());
    }

    @Test
    public void fewisNurMitZugangsdatenUndNurFuerSeinenHost() throws Exception {
        starte();
        tippeImDrawer(activity, Gravity.START, "FeWIS");
        assertEquals("Authentifikation notwendig!", shadowOf(auswahl()).getTitle().toString());

        // The credentials are written straight into the preferences. The pause/resume pair is what
        // lets the activity pick them up before the next tap.
        prefs("de.ki.wetterwarner_preferences").edit().putString("fewis_benutzer", "nutzer").putString("fewis_passwort", "geheim").commit();
        activity.onPause();
        activity.onResume(); // zurück aus den Einstellungen
        tippeImDrawer(activity, Gravity.START, "FeWIS");
        assertEquals("https://www.fewis.dwd.de/mobil/", webView().getLastLoadedUrl());

        String[] antwort = new String[1];
        // Records which method the WebView client calls: proceed with the stored credentials, or
        // cancel.
        class Anmeldung extends HttpAuthHandler {
            @Override
            public void proceed(String benutzer, String passwort) {
                antwort[0] = benutzer + ":" + passwort;
            }

            @Override
            public void cancel() {
                antwort[0] = "abgebrochen";
            }
        }
        WebView view = activity.findViewById(R.id.webView);
        webView().getWebViewClient().onReceivedHttpAuthRequest(view, new Anmeldung(), "www.fewis.dwd.de", "FeWIS");
        assertEquals("nutzer:geheim", antwort[0]);
        // A request from a different host must be cancelled rather than answered with the stored
        // credentials.
        webView().getWebViewClient().onReceivedHttpAuthRequest(view, new Anmeldung(), "www.example.org", "FeWIS");
        assertEquals("abgebrochen", antwort[0]);
    }

    @Test
    public void lawinenAuswahl() throws Exception {
        starte();
        tippeImDrawer(activity, Gravity.START, "Lawinen");
        // The avalanche dialog offers two entries, and each item index leads to its own URL.
        assertEquals(2, auswahl().getListView().getAdapter().getCount());
        shadowOf(auswahl()).clickOnItem(0);
        assertEquals("http://www.lawinenwarndienst-bayern.de/mobile/", webView().getLastLoadedUrl());

        tippeImDrawer(activity, Gravity.START, "Lawinen");
        shadowOf(auswahl()).clickOnItem(1);
        assertEquals("http://www.avalanches.org/eaws/en/main.php", webView().getLastLoadedUrl());

        tippeImDrawer(activity, Gravity.START, "Lawinen");
        AlertDialog dialog = auswahl();
        // Cancel only dismisses the dialog: after idling, the dialog is closed and the last URL is
        // still the one from the previous choice.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("http://www.avalanches.org/eaws/en/main.php", webView().getLastLoadedUrl());
    }

    @Test
    public void rechterDrawerUndSozialeMedien() throws Exception {
        starte();
        // Pairs of entry text and expected URL. The text doubles as the assertion message, so a
        // failure names the entry.
        String[][] seiten = {{"DWD Übersicht", "http://www.dwd.de/warnungen"}, {"Waldbrand", "http://www.dwd.de/waldbrand"},
                {"Pollenflug", "http://www.dwd.de/pollenflug"}, {"Radar", "http://www.dwd.de/radarfilm"},
                {"Satellit", "http://www.dwd.de/satellitenwetter"}, {"UV-Index", "http://www.dwd.de/uvindex"}};
        for (String[] seite : seiten) {
            tippeImDrawer(activity, Gravity.END, seite[0]);
            assertEquals(seite[0], seite[1], webView().getLastLoadedUrl());
        }

        String[] medien = {"http://www.twitter.com/DWD_presse", "http://www.youtube.com/user/DWDderWetterdienst",
                "http://www.facebook.com/DeutscherWetterdienst", "http://www.flickr.com/photos/deutscherwetterdienst"};
        for (int i = 0; i < medien.length; i++) {
            // The list is reopened every round so that item i is picked from a fresh dialog, and
            // the count check confirms four entries each time.
            tippeImDrawer(activity, Gravity.END, "Soziale Medien");
            assertEquals(4, auswahl().getListView().getAdapter().getCount());
            shadowOf(auswahl()).clickOnItem(i);
            assertEquals(medien[i], webView().getLastLoadedUrl());
        }
    }

    @Test
    public void zurueckTaste() throws Exception {
        // auf der Startseite liegt davor about:blank: nicht zurück; zweimal in einer Sekunde beendet
        starte();
        // No looper time passes between these two presses, so they fall within the one-second
        // window.
        activity.onBackPressed();
        assertEquals(0, webView().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // eine Seite weiter: zurück geht im WebView zurück
        starte();
        // Loading another page puts a history entry behind it, so the first back press calls
        // goBack.
        tippeImDrawer(activity, Gravity.START, "Hochwasser");
        activity.onBackPressed();
        assertEquals(1, webView().getGoBackInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        activity.onBackPressed(); // mehr als eine Sekunde später: wieder der erste Druck
        assertEquals(1, webView().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // offene Leiste: zurück schließt sie und beendet nichts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ((DrawerLayout) activity.result.getSlider().getParent()).openDrawer(activity.result.getSlider(), false);
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(1, webView().getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }
}
