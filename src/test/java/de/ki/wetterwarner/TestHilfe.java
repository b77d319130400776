/*
 * Shared helpers for the Robolectric tests. They write warning data and start the local
 * WarnServer, wait for background work by advancing the main looper, and launch MainActivity as
 * the system would. They also set preferences and tap drawer entries by their visible text.
 * GeraeteWebView shadows WebView so that loaded data pages report a data: URL and every load
 * enters the history, which the back-key tests depend on.
 */
package de.ki.wetterwarner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import warnserver.WarnServer;

/** Gemeinsames der Tests: Warnungs-Stand-in, Warten auf den Hintergrund, WebView wie ein Gerät. */
final class TestHilfe {

    /**
     * The file the server reads. standIn overwrites it before each start, and a server already
     * running from another class loader reads the same path.
     */
    static final Path DATEN = Paths.get("target", "stand-in-warnungen.txt");

    private TestHilfe() {
    }

    /** Schreibt die Daten des Stand-ins (Zeilen wie in stubs/warnungen.txt) und startet ihn einmal je JVM. */
    static void standIn(String... zeilen) throws IOException {
        // Lines are joined with newlines; with no lines, the file is written empty.
        Files.write(DATEN, String.join("\n", zeilen).getBytes(StandardCharsets.UTF_8));
        try {
            WarnServer.start(Integer.getInteger("http.proxyPort"), DATEN.toAbsolutePath());
        } catch (BindException schonDa) {
            // läuft schon (aus einem anderen Sandbox-Klassenlader) und liest dieselbe Datei
        }
    }

    /**
     * Builds one tab-separated WARNUNG row: area code, number, headline, start and end in
     * milliseconds, a text made from the headline, a fixed event, the instruction, and the level
     * twice.
     */
    static String warnung(String kreis, String nummer, String headline, long start, long ende, String level, String instruction) {
        return String.join("\t", "WARNUNG", kreis, nummer, headline, String.valueOf(start), String.valueOf(ende),
                "Text " + headline, "EREIGNIS", instruction, level, level);
    }

    /** Lässt den Hauptthread (mit seiner Uhr) laufen, bis die Bedingung gilt (Hintergrund-Tasks laufen auf eigenen Threads). */
    static void warte(BooleanSupplier bedingung) throws InterruptedException {
        // Gives up after 20 seconds of wall time. Each round advances the looper clock by 50 ms,
        // checks the condition, then sleeps 20 ms so that background threads can progress.
        long ende = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < ende) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (bedingung.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Bedingung nicht erfüllt");
    }

    /** Startet MainActivity über den Launcher-Intent des Manifests, wie Android. */
    static MainActivity starte() {
        Context context = RuntimeEnvironment.getApplication();
        // Taking the manifest's launcher intent means the activity and intent are the ones Android
        // itself would use.
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, start).setup().get();
    }

    /** Warnbereiche wählen, wie in den Einstellungen (ohne Begrüßung beim Start). */
    static void waehle(String kreis1, String kreis2) {
        // commit writes synchronously, so the values are in place before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("bFirstStart", false).putString("kreiskuerzel", kreis1).putString("kreiskuerzel2", kreis2).commit();
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Die Seite, die der WebView zuletzt bekommen hat. */
    static String seite(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadData().data;
    }

    /** Tippt in der linken (START) oder rechten (END) Navigationsleiste auf den (letzten) Eintrag mit diesem Text. */
    static void tippeImDrawer(MainActivity activity, int seite, String text) {
        if (!tippe(activity.getWindow().getDecorView(), seite, text)) {
            throw new AssertionError("kein Eintrag " + text);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean tippe(View view, int seite, String text) {
        // A drawer list is recognised as a RecyclerView whose parent carries DrawerLayout params
        // with the requested gravity, START or END.
        if (view instanceof RecyclerView && view.getParent() instanceof View
                && ((View) view.getParent()).getLayoutParams() instanceof DrawerLayout.LayoutParams
                && ((DrawerLayout.LayoutParams) ((View) view.getParent()).getLayoutParams()).gravity == seite) {
            RecyclerView liste = (RecyclerView) view;
            // Scans from the last position upward and checks visible children from last to first,
            // so the last match wins. Only bound children exist, hence the scroll before each
            // check.
            for (int position = liste.getAdapter().getItemCount() - 1; position >= 0; position--) {
                liste.scrollToPosition(position); // wie Wischen in der Liste
                shadowOf(Looper.getMainLooper()).idle();
                for (int p = liste.getChildCount() - 1; p >= 0; p--) {
                    if (enthaeltText(liste.getChildAt(p), text)) {
                        // performClick's result is returned, so a row without click handling
                        // counts as not found.
                        return liste.getChildAt(p).performClick();
                    }
                }
            }
        }
        // Otherwise the search recurses depth-first through the children until a tap succeeds.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tippe(((ViewGroup) view).getChildAt(i), seite, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean enthaeltText(View view, String text) {
        // Requires an exact match of the whole text, found in this view or any of its descendants.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (enthaeltText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Wie auf einem Gerät: nach loadData gibt getUrl() die data:-URL mit der Seite zurück; jede Seite kommt in den Verlauf. */
    @Implements(WebView.class)
    public static class GeraeteWebView extends ShadowWebView {
        private String dataUrl;

        @Implementation
        @Override
        protected void loadData(String data, String mimeType, String encoding) {
            super.loadData(data, mimeType, encoding);
            // Kept so that getUrl returns it until a later loadUrl clears it.
            dataUrl = "data:" + mimeType + "," + data;
            pushEntryToHistory(dataUrl);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            dataUrl = null;
            // URL loads also enter the history, so goBack has an earlier entry to return to.
            pushEntryToHistory(url);
        }

        @Implementation
        @Override
        protected String getUrl() {
            return dataUrl != null ? dataUrl : super.getUrl();
        }
    }
}
