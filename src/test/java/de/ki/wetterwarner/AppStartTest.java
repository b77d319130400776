package de.ki.wetterwarner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Startet MainActivity über den Launcher-Intent des Manifests. */
    static ActivityController<MainActivity> starte() {
        Context context = RuntimeEnvironment.getApplication();
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, start).setup();
    }

    @Test
    public void ersterStartZeigtWillkommenUndSetztKeineAuswahl() {
        MainActivity activity = starte().get();

        assertTrue(MeinWetterwarner.getAppContext() != null);
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(activity.findViewById(R.id.webView) instanceof WebView);
        assertNotNull(activity.result);
        assertNotNull(activity.result.getDrawerLayout());

        AlertDialog willkommen = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Willkommen", shadowOf(willkommen).getTitle().toString());
        android.content.SharedPreferences prefs = activity.getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);
        assertEquals("KEINE AUSWAHL", prefs.getString("kreiskuerzel", null));
        assertEquals("KEINE AUSWAHL", prefs.getString("kreiskuerzel2", null));
        assertFalse(prefs.getBoolean("bFirstStart", true));

        willkommen.dismiss();
        ShadowAlertDialog.reset();
        MainActivity zweiterStart = starte().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(900, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(ShadowAlertDialog.getLatestDialog() == null || !"Willkommen".equals(
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString()));
        // die verzögerte Startseite ist geladen
        assertTrue(shadowOf((WebView) zweiterStart.findViewById(R.id.webView)).getLastLoadData().data.contains("KEINE WARNUNG VORHANDEN"));
    }
}
