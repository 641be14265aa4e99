/*
 * Loads the place list, then accepts connections on port 80 and, over TLS, on 443, with one daemon
 * thread per connection. serve reads one request, reply picks a handler by path (TaxiServer or the
 * map and directions handlers), and json writes their nested maps and lists as the body.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-ins for the servers the app talks to, which can't be had here: the taxi company's own
 * server (/mc/..., see TaxiServer), Google Directions (maps.googleapis.com), map.ir's
 * reverse geocoding, search and routing, and the OpenStreetMap tile server the map draws from.
 * They listen on 127.0.0.1:80 and, for the HTTPS ones, 127.0.0.1:443 with the self-signed
 * certificate in stubs/map.ir.p12; stubs/hosts maps the names to this machine.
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
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/map.ir.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        listen(new ServerSocket(80, 50, local));
        listen(ssl.getServerSocketFactory().createServerSocket(443, 50, local));
        started = true;
        System.setProperty("standin.started", "true");
    }

    static void listen(ServerSocket server) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread c = new Thread(() -> serve(socket));
                    c.setDaemon(true);
                    c.start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * One request per connection. The request line is taken leniently, from the first to the last
     * space and as UTF-8, since the app sends the search filter unencoded; Android's own HTTP
     * client would have encoded it, and this reads it as a server would then.
     */
    static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
            int length = 0;
            for (String h; !(h = readLine(in)).isEmpty(); )
                if (h.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(h.substring(15).trim());
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Object reply;
            try {
                reply = reply(path, params((q < 0 ? "" : target.substring(q + 1)) + "&" + body));
            } catch (Exception e) {
                reply = e;
            }
            byte[] out;
            String type = "application/json; charset=utf-8";
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = "image/png";
            } else if (reply instanceof String) {
                out = ((String) reply).getBytes(StandardCharsets.UTF_8);
                type = ((String) reply).startsWith("<html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
            } else
                out = json(reply).getBytes(StandardCharsets.UTF_8);
            String status = reply == null ? "404 Not Found" : reply instanceof Exception ? "500 Server Error" : "200 OK";
            OutputStream os = s.getOutputStream();
            os.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                    + (reply instanceof Exception ? 0 : out.length) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            if (!(reply instanceof Exception))
                os.write(out);
            os.flush();
        } catch (Exception ignored) {
        }
    }

    static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                throw new java.io.EOFException();
            if (c != '\r')
                b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    static Object reply(String path, Map<String, String> p) throws Exception {
        if (path.startsWith("/mc/") || path.startsWith("/sms") || path.startsWith("/test/")) {
            // a driver's answer and position come from the driver's app, a moment later
            if (path.endsWith("/svr3check.php") || path.endsWith("/pos.php"))
                Thread.sleep(path.endsWith("/pos.php") ? 300 : 600);
            return taxi.handle(path, p);
        }
        if (path.equals("/maps/api/directions/json"))
            return directions(p);
        if (path.equals("/reverse"))
            return reverse(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon")));
        if (path.equals("/search/v2/autocomplete"))
            return autocomplete(p.getOrDefault("text", ""));
        if (path.startsWith("/routes/route/v1/driving/"))
            return route(path.substring("/routes/route/v1/driving/".length()));
        if (path.matches("/[0-9]+/[0-9]+/[0-9]+\\.png"))
            return tile(path);
        return null;
    }

    static Map<String, String> params(String all) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String kv : all.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0)
                p.put(kv.substring(0, i), decode(kv.substring(i + 1)));
        }
        return p;
    }

    /** A map tile of the OpenStreetMap tile server: plain land with the tile's border. */
    static byte[] tile(String path) throws Exception {
        // The zoom and tile numbers in the path are ignored, so every tile is the same image,
        // unlike OpenStreetMap's tiles, which show the map at that place.
        return png(256, new Color(0xF2EFE9), new Color(0xD0CCC4));
    }

    /** A square PNG of one colour, with a border when one is given. */
    static byte[] png(int size, Color fill, Color border) throws Exception {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, size, size);
        if (border != null) {
            g.setColor(border);
            g.drawRect(0, 0, size - 1, size - 1);
        }
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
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
        // Google Directions follows real roads; here the great-circle length is scaled by 1.3 and
        // timed at 30 km/h, so a 5000 m straight line gives 6500 m and 780 s. Every parameter
        // except origin and destination is ignored.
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
        // Only the first two points are used, read as longitude,latitude; OSRM-style routing would
        // pass through every ;-separated point and follow roads.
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
