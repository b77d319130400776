package warnserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.imageio.ImageIO;

/**
 * Stand-in for the warnings server the app fetches from (Konstanten.ADAPTER, Konstanten.URL).
 * It is not that server: it answers from a data file, re-read on every request, and the app
 * reaches it as its HTTP proxy (http.proxyHost / http.proxyPort), so every host is answered here.
 *
 *   GET .../json.php?kreis=CODE  the warnings of district CODE as XML (regionName, then per
 *                                warning nummer, headline, start, end, description, event,
 *                                type, level, instruction); "KEINE WARNUNG VORHANDEN" as
 *                                regionName when CODE has none
 *   GET ....png                  a plain warning map (white with one coloured area)
 *
 * Data file, tab-separated, lines starting with # are comments:
 *   REGION  CODE  region name
 *   WARNUNG CODE  nummer headline start end description event instruction type level
 * (start and end in epoch milliseconds)
 *
 * Start: java stubs/warnserver/WarnServer.java DATA_FILE [PORT]   (port 18089 by default)
 */
public class WarnServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18089;
        start(port, Paths.get(args[0]));
        System.out.println("Warnungs-Stand-in auf 127.0.0.1:" + port + " mit " + args[0]);
    }

    public static void start(int port, Path daten) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, daten);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, Path daten) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.endsWith("json.php") && query != null && query.startsWith("kreis=")) {
            String xml = warnungen(Files.readAllLines(daten, StandardCharsets.UTF_8), query.substring(6));
            send(exchange, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", karte());
        } else {
            send(exchange, 404, "text/plain", "nicht gefunden".getBytes(StandardCharsets.UTF_8));
        }
    }

    static String warnungen(Iterable<String> zeilen, String kreis) {
        String region = null;
        StringBuilder warnungen = new StringBuilder();
        for (String zeile : zeilen) {
            if (zeile.startsWith("#") || zeile.isBlank()) {
                continue;
            }
            String[] f = zeile.split("\t", -1);
            if (f.length < 2 || !f[1].equals(kreis)) {
                continue;
            }
            if (f[0].equals("REGION") && f.length >= 3) {
                region = f[2];
            } else if (f[0].equals("WARNUNG") && f.length >= 11) {
                warnungen.append("<warnung>")
                        .append(tag("nummer", f[2])).append(tag("headline", f[3]))
                        .append(tag("start", f[4])).append(tag("end", f[5]))
                        .append(tag("description", f[6])).append(tag("event", f[7]))
                        .append(tag("type", f[9])).append(tag("level", f[10]))
                        .append(tag("instruction", f[8])).append("</warnung>\n");
            }
        }
        if (region == null || warnungen.length() == 0) {
            region = "KEINE WARNUNG VORHANDEN";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<warnungen>\n" + tag("regionName", region) + "\n"
                + warnungen + "</warnungen>\n";
    }

    private static String tag(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static byte[] karte() throws IOException {
        BufferedImage bild = new BufferedImage(200, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bild.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 240);
        g.setColor(new Color(0xfb8c00));
        g.fillRect(50, 30, 100, 180);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(bild, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
