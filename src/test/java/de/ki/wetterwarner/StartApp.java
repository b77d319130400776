/*
 * Launches the app through its launcher intent against the local WarnServer and writes out what
 * the screen shows: the page HTML and a PNG of the decor view. System properties choose the data
 * file, the port the server listens on and optional preselected warning areas. When an area is
 * chosen, the run waits for loading to finish and rebuilds the page before saving.
 */
package de.ki.wetterwarner;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import warnserver.WarnServer;

/**
 * Startet die App wie Android (Launcher-Intent) in Robolectric, mit dem Warnungs-Stand-in aus
 * stubs/, und legt ab, was der Bildschirm zeigt: target/start/seite.html und target/start/bildschirm.png.
 * Kein Test: README, "Start". Optional -Dkreiskuerzel=SIG als gewählter Warnbereich 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHilfe.GeraeteWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        WarnServer.start(Integer.getInteger("http.proxyPort"), Paths.get(System.getProperty("daten", "stubs/warnungen.txt")));
        if (System.getProperty("kreiskuerzel") != null) {
            // Selecting areas also clears the first-start flag, so no welcome dialog appears; the
            // second area defaults to KEINE AUSWAHL.
            TestHilfe.waehle(System.getProperty("kreiskuerzel"), System.getProperty("kreiskuerzel2", "KEINE AUSWAHL"));
        }
        MainActivity activity = TestHilfe.starte();
        WebView webView = activity.findViewById(R.id.webView);
        TestHilfe.warte(() -> shadowOf(webView).getLastLoadData() != null);
        if (System.getProperty("kreiskuerzel") != null) {
            // nach dem Laden der Warnungen die Seite neu aufbauen, wie "Aktualisieren"
            TestHilfe.warte(() -> TestHilfe.prefs("Warnbereich1").contains("Timestamp"));
            // The first page may be built before the warnings arrive, so it is rebuilt once area 1
            // has its Timestamp.
            activity.LadeDWDmitEigenerHTML(1);
        }

        Files.createDirectories(Paths.get("target/start"));
        Files.write(Paths.get("target/start/seite.html"), shadowOf(webView).getLastLoadData().data.getBytes(StandardCharsets.UTF_8));
        bild(activity.getWindow().getDecorView(), "target/start/bildschirm.png");
        System.out.println("Start: target/start/seite.html, target/start/bildschirm.png");
    }

    private static void bild(View view, String datei) throws Exception {
        // The bitmap is at least 1×1 pixels, because createBitmap rejects zero sizes when the view
        // has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(datei)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
