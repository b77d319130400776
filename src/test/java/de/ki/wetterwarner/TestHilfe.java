package de.ki.wetterwarner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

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

    static final Path DATEN = Paths.get("target", "stand-in-warnungen.txt");

    private TestHilfe() {
    }

    /** Schreibt die Daten des Stand-ins (Zeilen wie in stubs/warnungen.txt) und startet ihn einmal je JVM. */
    static void standIn(String... zeilen) throws IOException {
        Files.write(DATEN, String.join("\n", zeilen).getBytes(StandardCharsets.UTF_8));
        try {
            WarnServer.start(Integer.getInteger("http.proxyPort"), DATEN.toAbsolutePath());
        } catch (BindException schonDa) {
            // läuft schon (aus einem anderen Sandbox-Klassenlader) und liest dieselbe Datei
        }
    }

    static String warnung(String kreis, String nummer, String headline, long start, long ende, String level, String instruction) {
        return String.join("\t", "WARNUNG", kreis, nummer, headline, String.valueOf(start), String.valueOf(ende),
                "Text " + headline, "EREIGNIS", instruction, level, level);
    }

    /** Lässt den Hauptthread (mit seiner Uhr) laufen, bis die Bedingung gilt (Hintergrund-Tasks laufen auf eigenen Threads). */
    static void warte(BooleanSupplier bedingung) throws InterruptedException {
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

    /** Wie auf einem Gerät: nach loadData gibt getUrl() die data:-URL mit der Seite zurück. */
    @Implements(WebView.class)
    public static class GeraeteWebView extends ShadowWebView {
        private String dataUrl;

        @Implementation
        @Override
        protected void loadData(String data, String mimeType, String encoding) {
            super.loadData(data, mimeType, encoding);
            dataUrl = "data:" + mimeType + "," + data;
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            dataUrl = null;
        }

        @Implementation
        @Override
        protected String getUrl() {
            return dataUrl != null ? dataUrl : super.getUrl();
        }
    }
}
