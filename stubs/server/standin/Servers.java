package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-ins for the servers the app talks to, which can't be had here: the taxi company's own
 * server (/mc/..., see TaxiServer), Google Directions (maps.googleapis.com) and map.ir's
 * reverse geocoding, search and routing. They listen on 127.0.0.1:80 and, for map.ir,
 * 127.0.0.1:443 with the self-signed certificate in stubs/map.ir.p12; stubs/hosts maps the
 * names to this machine.
 */
public class Servers {
    static final double ROAD_FACTOR = 1.3, SPEED_KMH = 30;
    static final TaxiServer taxi = new TaxiServer();
    static final List<double[]> placePos = new ArrayList<>();
    static final List<String> placeNames = new ArrayList<>();
    static boolean started;

    /** Starts both listeners once in this JVM. */
    public static synchronized void start() throws Exception {
        if (started || System.getProperty("standin.started") != null)
            return;
        for (String line : Files.readAllLines(Paths.get("stubs/server/places.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty())
                continue;
            String[] f = line.split(",", 3);
            placePos.add(new double[]{Double.parseDouble(f[0]), Double.parseDouble(f[1])});
            placeNames.add(f[2].trim());
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", Servers::handle);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/map.ir.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Servers::handle);
        https.start();
        started = true;
        System.setProperty("standin.started", "true");
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            Object reply;
            if (path.startsWith("/mc/") || path.startsWith("/sms") || path.startsWith("/test/"))
                reply = taxi.handle(path, p);
            else if (path.equals("/maps/api/directions/json"))
                reply = directions(p);
            else if (path.equals("/reverse"))
                reply = reverse(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon")));
            else if (path.equals("/search/v2/autocomplete"))
                reply = autocomplete(p.getOrDefault("text", ""));
            else if (path.startsWith("/routes/route/v1/driving/"))
                reply = route(path.substring("/routes/route/v1/driving/".length()));
            else
                reply = null;
            byte[] body;
            String type = "application/json; charset=utf-8";
            if (reply instanceof byte[]) {
                body = (byte[]) reply;
                type = "image/png";
            } else if (reply instanceof String) {
                body = ((String) reply).getBytes(StandardCharsets.UTF_8);
                type = ((String) reply).startsWith("<html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
            } else
                body = json(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** Query and form parameters; the app sends some text unencoded, so raw bytes are read as UTF-8. */
    static Map<String, String> params(HttpExchange ex) throws Exception {
        String q = ex.getRequestURI().getRawQuery();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(bo);
        String all = (q == null ? "" : new String(q.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8))
                + "&" + bo.toString(StandardCharsets.UTF_8);
        Map<String, String> p = new LinkedHashMap<>();
        for (String kv : all.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0)
                p.put(kv.substring(0, i), decode(kv.substring(i + 1)));
        }
        return p;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    static double[] point(String latLng) {
        String[] f = latLng.split(",");
        return new double[]{Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim())};
    }

    /** Road distance and driving time from the straight line between the two points. */
    static Object directions(Map<String, String> p) {
        double[] o = point(p.get("origin")), d = point(p.get("destination"));
        long metres = Math.round(distance(o[0], o[1], d[0], d[1]) * ROAD_FACTOR);
        long seconds = Math.round(metres / (SPEED_KMH / 3.6));
        Map<String, Object> leg = obj("distance", obj("value", metres, "text", metres / 1000.0 + " km"),
                "duration", obj("value", seconds, "text", seconds / 60 + " mins"));
        return obj("status", "OK", "routes", List.of(obj("legs", List.of(leg))));
    }

    /** The postal address of a point: the nearest listed place, with the distance and direction from it. */
    static Object reverse(double lat, double lng) {
        int best = 0;
        for (int i = 1; i < placePos.size(); i++)
            if (distance(lat, lng, placePos.get(i)[0], placePos.get(i)[1]) < distance(lat, lng, placePos.get(best)[0], placePos.get(best)[1]))
                best = i;
        double[] b = placePos.get(best);
        long m = Math.round(distance(b[0], b[1], lat, lng));
        String address = placeNames.get(best);
        if (m >= 30) {
            String[] dirs = {"شمال", "شمال شرق", "شرق", "جنوب شرق", "جنوب", "جنوب غرب", "غرب", "شمال غرب"};
            double angle = Math.toDegrees(Math.atan2((lng - b[1]) * Math.cos(Math.toRadians(lat)), lat - b[0]));
            address += "، " + m + " متر " + dirs[(int) Math.round(((angle + 360) % 360) / 45) % 8];
        }
        return obj("postal_address", address, "address_compact", address);
    }

    static Object autocomplete(String text) {
        List<Object> found = new ArrayList<>();
        for (int i = 0; i < placeNames.size(); i++)
            if (!text.trim().isEmpty() && placeNames.get(i).contains(text.trim()))
                found.add(obj("address", placeNames.get(i), "title", placeNames.get(i),
                        "geom", obj("type", "Point", "coordinates", List.of(placePos.get(i)[1], placePos.get(i)[0]))));
        return obj("odata.count", found.size(), "value", found);
    }

    /** A driving route as a straight line cut into steps, with its length and time. */
    static Object route(String coords) {
        String[] pts = coords.split(";");
        double[] a = point(pts[0]), b = point(pts[1]);
        List<Object> steps = new ArrayList<>();
        for (int i = 0; i <= 4; i++)
            steps.add(obj("maneuver", obj("location", List.of(a[0] + (b[0] - a[0]) * i / 4, a[1] + (b[1] - a[1]) * i / 4))));
        double metres = distance(a[1], a[0], b[1], b[0]) * ROAD_FACTOR;
        double seconds = metres / (SPEED_KMH / 3.6);
        return obj("code", "Ok", "routes", List.of(obj("distance", metres, "duration", seconds,
                "legs", List.of(obj("distance", metres, "duration", seconds, "steps", steps)))));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o == null)
            return "null";
        if (o instanceof Number || o instanceof Boolean)
            return o.toString();
        if (o instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                b.append(b.length() > 1 ? "," : "").append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
            return b.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object e : (List<?>) o)
                b.append(b.length() > 1 ? "," : "").append(json(e));
            return b.append(']').toString();
        }
        return '"' + o.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }
}
