/*
 * Checks the first and second launch. The first launch must build the toolbar, WebView, action bar
 * and both drawers, show the welcome dialog and store the default selections. The second launch
 * must skip the dialog and render the page for no warning.
 */
package de.ki.wetterwarner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void ersterStartBegruesstUndSetztKeineAuswahl() {
        MainActivity activity = TestHilfe.starte();

        assertNotNull(MeinWetterwarner.getAppContext());
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(activity.findViewById(R.id.webView) instanceof WebView);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.result.getSlider());
        AlertDialog willkommen = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Willkommen", shadowOf(willkommen).getTitle().toString());
        assertTrue(willkommen.isShowing());
        // The social-media entry opens its own selection dialog, so the latest dialog dismissed
        // next is that one and not the welcome.
        TestHilfe.tippeImDrawer(activity, Gravity.END, "Soziale Medien"); // die rechte Leiste ist gebaut
        ShadowAlertDialog.getLatestDialog().dismiss();

        SharedPreferences prefs = TestHilfe.prefs("de.ki.wetterwarner_preferences");
        assertEquals("KEINE AUSWAHL", prefs.getString("kreiskuerzel", null));
        assertEquals("KEINE AUSWAHL", prefs.getString("kreiskuerzel2", null));
        assertFalse(prefs.getBoolean("bFirstStart", true));
        // Reset so that the null check after the second start only sees dialogs created by that
        // start.
        ShadowAlertDialog.reset();

        MainActivity zweiterStart = TestHilfe.starte();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // One second of main-looper time lets the start page be built before its HTML is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TestHilfe.seite(zweiterStart).contains("KEINE WARNUNG VORHANDEN<br>(KEINE AUSWAHL)"));
    }
}
