/*
 * Tests the two home-screen widgets. WetterwarnerWidget shows an area's colour as a drawable named
 * "w" plus the stored sFarbcode: the first widget created shows area 1, every other widget area 2,
 * and taps open the app with "EINS" or "ZWEI". WarnkarteWidget starts with the muster_map
 * placeholder until StartImageLoadService fetches the map, caches it as karte_tmp.png and
 * optionally turns white pixels transparent; tapping the map opens the app with "DREI". The map
 * served is 200 × 240, white with an fb8c00 block, which fixes the pixel checks.
 */
package de.ki.wetterwarner;

import static de.ki.wetterwarner.TestHilfe.prefs;
import static de.ki.wetterwarner.TestHilfe.standIn;
import static de.ki.wetterwarner.TestHilfe.waehle;
import static de.ki.wetterwarner.TestHilfe.warte;
import static de.ki.wetterwarner.TestHilfe.warnung;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private View bild(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    /**
     * Returns the resource id the colour image was made from, e.g. R.drawable.we53935, so the
     * tests can compare colours by resource.
     */
    private int farbe(int widgetId) {
        return shadowOf(((ImageView) bild(widgetId, R.id.imageView2)).getDrawable()).getCreatedFromResId();
    }

    /** Das Widget zeigt die geladene Karte statt muster_map. */
    private boolean geladen(int widgetId) {
        return shadowOf(((ImageView) bild(widgetId, R.id.KarteImageView)).getDrawable()).getCreatedFromResId() != R.drawable.muster_map;
    }

    /**
     * The cast only holds once the map is loaded; the placeholder is checked by resource id
     * instead.
     */
    private Bitmap karte(int widgetId) {
        return ((BitmapDrawable) ((ImageView) bild(widgetId, R.id.KarteImageView)).getDrawable()).getBitmap();
    }

    @Test
    public void warnfarbeErstesWidgetBereichEinsAndereBereichZwei() throws Exception {
        prefs("Warnbereich1").edit().putString("sFarbcode", "e53935").commit();
        // An empty colour code shows as wc5e566, the no-warning colour.
        prefs("Warnbereich2").edit().putString("sFarbcode", "").commit();
        // The id of the first widget is stored as FirstWidgetID, and that widget shows area 1.
        int[] ids = widgets.createWidgets(WetterwarnerWidget.class, R.layout.wetterwarner_widget, 2);
        assertEquals(ids[0], prefs("de.ki.wetterwarner_preferences").getInt("FirstWidgetID", -1));
        assertEquals(R.drawable.we53935, farbe(ids[0]));
        assertEquals(R.drawable.wc5e566, farbe(ids[1]));

        bild(ids[1], R.id.imageView2).performClick();
        assertEquals("ZWEI", shadowOf(app).getNextStartedActivity().getStringExtra("WeWaNoti"));
        bild(ids[0], R.id.imageView2).performClick();
        assertEquals("EINS", shadowOf(app).getNextStartedActivity().getStringExtra("WeWaNoti"));

        // neue Warnungen: ParseURL und ParseURL2 lassen alle Widgets neu zeichnen
        long jetzt = System.currentTimeMillis();
        // Levels 3 and 5 give fb8c00 and 880e4f. The load redraws both widgets, so the test waits
        // for the second one and then checks the first.
        standIn("REGION\tSIG\tKreis Sigmaringen", warnung("SIG", "N1", "WARNUNG A", jetzt, jetzt + 3600000, "3", ""),
                "REGION\tM\tStadt München", warnung("M", "M1", "WARNUNG B", jetzt, jetzt + 3600000, "5", ""));
        waehle("SIG", "M");
        new AlarmReceiver().onReceive(app, new Intent());
        warte(() -> farbe(ids[1]) == R.drawable.w880e4f);
        assertEquals(R.drawable.wfb8c00, farbe(ids[0]));

        // When the last widget is removed, FirstWidgetID is deleted, so a later first widget takes
        // area 1 again.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, WetterwarnerWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs("de.ki.wetterwarner_preferences").contains("FirstWidgetID"));
    }

    @Test
    public void warnkarteLadenTransparentUndTippen() throws Exception {
        standIn();
        int id = widgets.createWidget(WarnkarteWidget.class, R.layout.warnkarte_widget);
        // Before any load, the placeholder map and the update icon are shown.
        assertEquals(R.drawable.muster_map, shadowOf(((ImageView) bild(id, R.id.KarteImageView)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, bild(id, R.id.UpdateImageView).getVisibility());

        // Transparency is switched on before the load, so the cached bitmap is made transparent.
        prefs("de.ki.wetterwarner_preferences").edit().putBoolean("transparentes_karten_widget", true).commit();
        bild(id, R.id.UpdateImageView).performClick();
        // The tap only records the service start; creating it by hand runs the load and shows the
        // toast.
        Intent dienst = shadowOf(app).getNextStartedService();
        assertEquals(StartImageLoadService.class.getName(), dienst.getComponent().getClassName());
        Robolectric.buildService(StartImageLoadService.class, dienst).create();
        assertEquals(app.getString(R.string.warnkarte_widget_toast), ShadowToast.getTextOfLatestToast());

        warte(() -> geladen(id));
        assertTrue(new File(app.getFilesDir(), "karte_tmp.png").exists());
        Bitmap karte = karte(id);
        // The bitmap keeps the served map's width of 200 px.
        assertEquals(200, karte.getWidth());
        assertEquals(Color.TRANSPARENT, karte.getPixel(5, 5));          // weiß wird durchsichtig
        assertEquals(0xFFFB8C00, karte.getPixel(100, 120));             // die Karte bleibt

        // neuer Prozess: das static ist zurückgesetzt, die Einstellung gilt weiter
        Konstanten.bKarteTransparent = false;
        // A widget update redraws from the cached file and reads the transparency setting again,
        // so the white pixel stays transparent.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, WarnkarteWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.TRANSPARENT, karte(id).getPixel(5, 5));

        // Tapping the map opens the app with "DREI", which shows the Germany map page ("_de.png").
        bild(id, R.id.KarteImageView).performClick();
        Intent oeffnen = shadowOf(app).getNextStartedActivity();
        assertEquals("DREI", oeffnen.getStringExtra("WeWaNoti"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, oeffnen).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TestHilfe.seite(activity).contains("<img src=\"http://www.wettergefahren.de/DWD/warnungen/warnapp_gemeinden/warnungen_gemeinde_map_de.png\""));
    }

    @Test
    public void warnkarteOhneTransparenzBehaeltWeiss() throws Exception {
        standIn();
        int id = widgets.createWidget(WarnkarteWidget.class, R.layout.warnkarte_widget);
        Robolectric.buildService(StartImageLoadService.class).create();
        warte(() -> geladen(id));
        // Without the setting, white pixels stay opaque white.
        assertEquals(Color.WHITE, karte(id).getPixel(5, 5));

        // The pair marks the edge of what counts as white: 253 in a channel still matches, 252
        // does not.
        assertTrue(WarnkarteWidget.match(Color.rgb(253, 254, 255)));
        assertFalse(WarnkarteWidget.match(Color.rgb(252, 255, 255)));
    }

    @Test
    public void warnkarteImRechtenDrawerNachEinstellung() throws Exception {
        standIn();
        // The widgetkarteland setting picks the region map, "bay" giving
        // warnungen_gemeinde_map_bay.png in the right drawer.
        prefs("de.ki.wetterwarner_preferences").edit().putString("widgetkarteland", "bay").commit();
        MainActivity activity = TestHilfe.starte();
        TestHilfe.tippeImDrawer(activity, Gravity.END, "Warnkarte");
        assertTrue(TestHilfe.seite(activity).contains("warnungen_gemeinde_map_bay.png"));
    }
}
