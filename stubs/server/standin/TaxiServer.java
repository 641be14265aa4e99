/*
 * Answers the taxi app's HTTP paths from in-memory maps, with every call to handle made under one
 * lock; /sms, /test/pay and /test/dend let a test read codes, switch the payment gateway between
 * paying and not paying, and end rides. Under /mc/cu/, the registration, login, password-reset and
 * code-resend actions take a mobile number, and every other action first needs a verified user
 * found by the id parameter, otherwise the reply is false. A ride waits at status 0, gets the
 * nearest free driver of its type on the second check poll, and then each pos poll moves that
 * driver up to 300 metres, first to the pickup (status 2) and then to each destination. The ride
 * then ends at status 5, and if no price was sent, one is set from the kilometres driven. Statuses
 * 3 and above are final, and ending a ride frees its driver.
 */
package standin;

import static standin.Servers.distance;
import static standin.Servers.obj;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Stand-in for the taxi company's own server (http://IP1/mc/...). It keeps users, codes, drivers,
 * services, balances, payments, notifications, ratings, support requests, push tokens and
 * reservations in memory. SMS messages go to an inbox read with GET /sms?m=<mobile>. The payment
 * gateway is a billing service: it answers unpaid unless a test calls /test/pay?paid=1. The
 * driver's side ends a service with /test/dend?svr=<id>&status=<3 driver cancel, 6 centre
 * cancel, 5 completion recorded by the centre>.
 */
class TaxiServer {
    static final double CENTER_LAT = 30.125467, CENTER_LNG = 55.112211, NEAR_METRES = 3000, STEP_METRES = 300;
    static final int MAX_CANCELS = 3, MAX_TRIES = 5;

    static class User {
        int id, failed, regs, forgots, cancels;
        String mobile, pass, name, code = "", token = "";
        boolean verified;
        long blockedUntil;
        double balance;
        List<Map<String, Object>> payments = new ArrayList<>(), messages = new ArrayList<>();
    }

    static class Driver {
        int id, code, type;
        String name, mobile, car, color, pelak, pic;
        double lat, lng;
        boolean busy;
    }

    static class Service {
        int id, userId, type, status, offcode, willback, hurry;
        Driver driver;
        double fromLat, fromLng, toLat, toLng, to2Lat, to2Lng, price, paid, km, star;
        String fromAddress, toAddress, to2Address, min, time = "", des = "", date, clock;
        boolean reserve, ended, secondLeg;
        int polls, option;
    }

    final Map<String, User> users = new HashMap<>();
    final Map<Integer, User> usersById = new HashMap<>();
    final List<Driver> drivers = new ArrayList<>();
    final Map<Integer, Service> services = new TreeMap<>();
    final Map<String, List<String>> sms = new HashMap<>();
    final List<Map<String, Object>> tickets = new ArrayList<>();
    final Random rnd = new Random();
    int nextUser = 101, nextService = 5001;
    boolean gatewayPays = false;

    TaxiServer() {
        String[][] seed = {
                {"1", "سواری", "پژو ۴۰۵", "سفید", "جواد رضایی"}, {"1", "سواری", "سمند", "نقره ای", "علی احمدی"},
                {"1", "سواری", "پراید", "سفید", "حسن کریمی"}, {"2", "ویژه", "تویوتا کمری", "مشکی", "رضا محمدی"},
                {"3", "موتور", "هوندا ۱۲۵", "قرمز", "مهدی صادقی"}, {"3", "موتور", "یاماها", "آبی", "امیر نوری"},
                {"4", "وانت", "نیسان", "آبی", "محسن جعفری"}};
        for (int i = 0; i < seed.length; i++) {
            Driver d = new Driver();
            d.id = 11 + i;
            d.code = 301 + i;
            d.type = Integer.parseInt(seed[i][0]);
            d.car = seed[i][2];
            d.color = seed[i][3];
            d.name = seed[i][4];
            d.mobile = "9130000" + (100 + i);
            d.pelak = (21 + i) + " ط " + (351 + i) + " ایران 75";
            d.pic = i % 2 == 0 ? d.code + ".jpg" : "";
            d.lat = CENTER_LAT + 0.004 * Math.cos(i * 1.3) * (1 + i % 3);
            d.lng = CENTER_LNG + 0.004 * Math.sin(i * 1.3) * (1 + i % 3);
            drivers.add(d);
        }
    }

    synchronized Object handle(String path, Map<String, String> p) throws Exception {
        if (path.equals("/sms")) {
            List<String> box = sms.getOrDefault(p.get("m"), List.of());
            return box.isEmpty() ? "" : box.get(box.size() - 1);
        }
        if (path.equals("/test/pay")) {
            gatewayPays = "1".equals(p.get("paid"));
            return "true";
        }
        if (path.equals("/test/dend")) {
            Service s = services.get(parseInt(p.get("svr")));
            int status = parseInt(p.get("status"));
            if (!endService(s, status))
                return "nosvr";
            s.ended = status == 5;
            return "true";
        }
        if (path.startsWith("/mc/pi/"))
            return picture(path.substring(7));
        if (path.equals("/mc/pay/start.php"))
            return pay(p);
        if (path.equals("/mc/rules.html"))
            return "<html><body><h3>قوانین و مقررات</h3><p>کرایه بر اساس تعرفه مصوب محاسبه می شود.</p></body></html>";
        if (path.equals("/mc/track.php"))
            return track(p.getOrDefault("id", ""));
        if (!path.startsWith("/mc/cu/") || !path.endsWith(".php"))
            return null;
        String action = path.substring(7, path.length() - 4);
        switch (action) {
            case "reg": return reg(p.get("m"), p.get("p"), p.get("name"));
            case "verify": return verify(p.get("m"), p.get("name"));
            case "login": return login(p.get("m"), p.get("p"));
            case "forgot": return forgot(p.get("m"));
            case "sendverify": return sendVerify(p.get("m"));
        }
        User u = usersById.get(parseInt(p.get("id")));
        if (u == null || !u.verified)
            return "false";
        switch (action) {
            case "near": return near(parseInt(p.get("t")), Double.parseDouble(p.get("x")), Double.parseDouble(p.get("y")));
            case "svr3": return request(u, p, false);
            case "svr2": return request(u, p, true);
            case "svr3check": return check(u, parseInt(p.get("svrid")));
            case "cancel": return cancel(u, parseInt(p.get("svr")));
            case "pos": return pos(u, parseInt(p.get("svr")));
            case "mudebt": return debt(u, parseInt(p.get("svr")));
            case "setpay": return setPay(u, Double.parseDouble(p.get("v")), parseInt(p.get("svr")));
            case "payreport": return payReport(u, "1".equals(p.get("s")));
            case "report": return report(u);
            case "report_msg": return u.messages.isEmpty() ? obj("res", -1) : obj("res", 1, "r", u.messages);
            case "star": return star(u, Double.parseDouble(p.get("star")), parseInt(p.get("svr")), p.getOrDefault("des", ""));
            case "support":
                tickets.add(obj("user", u.id, "item", p.get("item"), "svr", p.get("svr"), "des", p.get("des")));
                return "true";
            case "token":
                u.token = p.getOrDefault("t", "");
                return u.token.isEmpty() ? "false" : "true";
        }
        return null;
    }

    static int parseInt(String s) {
        try {
            return (int) Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    void sendSms(String mobile, String text) {
        sms.computeIfAbsent(mobile, k -> new ArrayList<>()).add(text);
    }

    String newCode() {
        return String.valueOf(100000 + rnd.nextInt(900000));
    }

    void notify(User u, String title, String body) {
        u.messages.add(obj("Title", title, "Body", body, "img", "http://localhost/mc/pi/profile.png"));
    }

    Object reg(String m, String pass, String name) {
        if (m == null || !m.matches("9[0-9]{9}") || pass == null || pass.length() < 6)
            return obj("res", -1);
        User u = users.get(m);
        if (u != null && u.verified)
            return obj("res", -1);
        if (u == null) {
            u = new User();
            u.id = nextUser++;
            u.mobile = m;
            users.put(m, u);
            usersById.put(u.id, u);
        }
        if (++u.regs > MAX_TRIES)
            return obj("res", -2);
        u.pass = pass;
        u.name = name;
        u.code = newCode();
        sendSms(m, u.code);
        return obj("res", 1, "reged", false);
    }

    Object verify(String m, String code) {
        User u = users.get(m);
        if (u == null || u.verified || u.code.isEmpty())
            return obj("res", -1);
        if (!u.code.equals(code == null ? "" : code.trim()))
            return obj("res", -3);
        u.verified = true;
        u.code = "";
        notify(u, "خوش آمدید", "ثبت نام شما با موفقیت انجام شد. سفر خوبی داشته باشید.");
        Map<String, Object> r = session(u);
        r.put("msgstart", "به سامانه خوش آمدید. اولین سفر خود را درخواست کنید.");
        return r;
    }

    Object login(String m, String pass) {
        User u = users.get(m);
        if (u == null)
            return obj("res", -1);
        if (u.blockedUntil > System.currentTimeMillis())
            return obj("res", -3);
        if (!u.pass.equals(pass)) {
            if (++u.failed >= MAX_TRIES)
                u.blockedUntil = System.currentTimeMillis() + 2 * 3600 * 1000;
            return obj("res", -1);
        }
        if (!u.verified)
            return obj("res", -2);
        u.failed = 0;
        return session(u);
    }

    Object forgot(String m) {
        User u = users.get(m);
        if (u == null)
            return "nothing";
        if (++u.forgots > MAX_TRIES)
            return "more";
        u.pass = newCode();
        sendSms(m, u.pass);
        return "true";
    }

    Object sendVerify(String m) {
        User u = users.get(m);
        if (u == null)
            return "nothing";
        if (u.verified)
            return "false";
        u.code = newCode();
        sendSms(m, u.code);
        return "true";
    }

    /** The login reply: the user, the company's configuration and the running service. */
    Map<String, Object> session(User u) {
        Map<String, Object> r = obj("res", 1, "id", u.id, "Name", u.name, "Mobile", "0" + u.mobile,
                "payurl", "self", "payDef", 50000, "isrial", false, "payinternal", true, "support", "03534123456",
                "directcalc", false, "directpay", false, "roundto500", false, "hurryInc", 30, "dest2IsNew", true,
                "roundcnt", 1000, "showroute", true, "lyoff", 0, "version", 1.0,
                "points", "1-30.2000-55.2000-2-30.2500-55.2500", "pointprices", ":1:[1-2]45000:2:[1-2]70000");
        r.put("min", List.of(obj("name", "10", "price", 10000), obj("name", "20", "price", 20000),
                obj("name", "40", "price", 35000), obj("name", "60", "price", 50000)));
        r.put("carTyp", List.of(
                carType("سواری", 1, 50, 30000, 500, 8000, 6000, 20, 2, null),
                carType("ویژه", 2, 50, 50000, 800, 12000, 10000, 20, 2, null),
                carType("موتور", 3, 0, 20000, 300, 5000, 4000, 20, 2, "5:25000-10:40000-20:70000"),
                carType("وانت", 4, 40, 60000, 700, 10000, 9000, 30, 3, null)));
        ((Map<String, Object>) ((List<?>) r.get("carTyp")).get(1)).putAll(obj("nightInc", 20, "nightStart", 22, "nightEnd", 6));
        r.put("zone", obj("lat1", 29.9, "lat2", 30.4, "lng1", 54.8, "lng2", 55.4));
        for (Service s : services.values())
            if (s.userId == u.id && !s.reserve && s.driver != null && s.status < 3)
                r.put("svr", obj("ID", s.id, "Fromlat", s.fromLat, "Fromlng", s.fromLng, "FromAddress", s.fromAddress,
                        "Tolat", s.toLat, "Tolng", s.toLng, "ToAddress", s.toLat == 0 ? "-" : s.toAddress,
                        "To2lat", s.to2Lat, "To2lng", s.to2Lng, "To2Address", s.to2Address, "BPrice", s.price, "SPrice", 0,
                        "DriverID", s.driver.id, "Willback", s.willback, "drivername", s.driver.name, "drivercode", s.driver.code,
                        "driverajancid", 1, "driverajancip", "127.0.0.1", "AjancName", "آژانس مرکزی", "Phone", "03534123456",
                        "drivermobile", s.driver.mobile, "Pic", s.driver.pic, "drivercar", s.driver.car,
                        "drivercolor", s.driver.color, "driverpelak", s.driver.pelak));
        return r;
    }

    static Map<String, Object> carType(String name, int id, double backinc, double start, double minPrice, double km,
                                       double extraKmPrice, double extraKm, double minKm, String total) {
        Map<String, Object> c = obj("name", name, "id", id, "backinc", backinc, "startPrice", start, "minPrice", minPrice,
                "kmPrice", km, "extraKMPrice", extraKmPrice, "extraKM", extraKm, "minKM", minKm);
        if (total != null)
            c.put("totalPrice", total);
        return c;
    }

    Object near(int type, double lat, double lng) {
        List<Object> found = new ArrayList<>();
        for (Driver d : drivers)
            if (d.type == type && !d.busy && distance(lat, lng, d.lat, d.lng) <= NEAR_METRES)
                found.add(obj("lat", d.lat, "lng", d.lng));
        return obj("res", 1, "drivers", found);
    }

    Object request(User u, Map<String, String> p, boolean reserve) {
        if (u.cancels >= MAX_CANCELS)
            return obj("res", -3);
        Service s = new Service();
        s.id = nextService++;
        s.userId = u.id;
        s.reserve = reserve;
        s.type = parseInt(p.get("t"));
        s.fromLat = Double.parseDouble(p.get("fromlat"));
        s.fromLng = Double.parseDouble(p.get("fromlng"));
        s.toLat = Double.parseDouble(p.get("tolat"));
        s.toLng = Double.parseDouble(p.get("tolng"));
        s.to2Lat = Double.parseDouble(p.get("to2lat"));
        s.to2Lng = Double.parseDouble(p.get("to2lng"));
        s.fromAddress = p.get("fromAddress");
        s.toAddress = p.getOrDefault("toAddress", "");
        s.to2Address = p.getOrDefault("to2Address", "");
        s.price = Double.parseDouble(p.getOrDefault("price", "0"));
        s.offcode = parseInt(p.get("offcode"));
        s.willback = parseInt(p.get("willback"));
        s.hurry = parseInt(p.get("hurry"));
        s.min = p.getOrDefault("min", "n");
        s.date = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        s.clock = new SimpleDateFormat("HH:mm").format(new Date());
        if (reserve) {
            s.time = p.get("time");
            s.option = parseInt(p.get("dt"));
            services.put(s.id, s);
            return obj("res", 1, "id", s.id);
        }
        if (nearest(s) == null)
            return obj("res", -1);
        services.put(s.id, s);
        return obj("res", 1, "id", s.id);
    }

    Driver nearest(Service s) {
        Driver best = null;
        for (Driver d : drivers)
            if (d.type == s.type && !d.busy && (best == null
                    || distance(s.fromLat, s.fromLng, d.lat, d.lng) < distance(s.fromLat, s.fromLng, best.lat, best.lng)))
                best = d;
        return best;
    }

    Object check(User u, int id) {
        Service s = services.get(id);
        if (s == null || s.userId != u.id || s.status != 0)
            return obj("res", 0);
        if (s.driver == null) {
            if (s.polls++ == 0)
                return obj("res", 0);
            Driver d = nearest(s);
            if (d == null)
                return obj("res", 0);
            d.busy = true;
            s.driver = d;
            s.status = 1;
        }
        Driver d = s.driver;
        return obj("res", 1, "id", s.id, "driver", obj("ID", d.id, "AjancID", 1, "Code", d.code, "CarTyp", d.car,
                "CarColor", d.color, "Pelak", d.pelak, "Name", d.name, "Pic", d.pic, "AjancName", "آژانس مرکزی",
                "Phone", "03534123456", "Mobile", d.mobile, "IP", "127.0.0.1"));
    }

    /** Ends a running service with the status given; false when it is over already. */
    boolean endService(Service s, int status) {
        if (s == null || s.status >= 3)
            return false;
        s.status = status;
        if (s.driver != null)
            s.driver.busy = false;
        return true;
    }

    Object cancel(User u, int id) {
        Service s = services.get(id);
        if (s == null || s.userId != u.id || !endService(s, 4))
            return "nosvr";
        u.cancels++;
        return "true";
    }

    /** One poll of a running service: the driver moves one step to the pickup, then to the destination. */
    Object pos(User u, int id) {
        Service s = services.get(id);
        if (s == null || s.userId != u.id || s.driver == null)
            return obj("res", 0);
        Driver d = s.driver;
        if (s.status >= 3) {
            if (s.ended)
                return obj("res", 10);
            s.ended = true;
            return s.status == 5 ? obj("res", 1, "status", 5, "price", s.price, "lat", d.lat, "lng", d.lng)
                    : obj("res", 1, "status", s.status, "price", 0);
        }
        boolean onBoard = s.status == 2;
        double tLat = !onBoard ? s.fromLat : s.secondLeg ? s.to2Lat : s.toLat, tLng = !onBoard ? s.fromLng : s.secondLeg ? s.to2Lng : s.toLng;
        if (onBoard && tLat == 0) {
            tLat = d.lat;
            tLng = d.lng;
        }
        double left = distance(d.lat, d.lng, tLat, tLng);
        if (left <= STEP_METRES) {
            if (onBoard)
                s.km += left / 1000;
            d.lat = tLat;
            d.lng = tLng;
            if (!onBoard)
                s.status = 2;
            else if (s.to2Lat != 0 && !s.secondLeg)
                s.secondLeg = true;
            else {
                endService(s, 5);
                if (s.price <= 0)
                    s.price = 30000 + Math.round(s.km * 8) * 1000;
                notify(u, "پایان سفر", "سفر شما به پایان رسید. کرایه: " + Math.round(s.price));
            }
        } else {
            double f = STEP_METRES / left;
            d.lat += (tLat - d.lat) * f;
            d.lng += (tLng - d.lng) * f;
            if (onBoard)
                s.km += STEP_METRES / 1000;
        }
        return obj("res", 1, "status", s.status, "lat", d.lat, "lng", d.lng);
    }

    Object debt(User u, int id) {
        Service s = services.get(id);
        Map<String, Object> r = obj("res", 1, "b", u.balance, "pay", s == null || s.paid == 0 ? null : s.paid, "offvalue", null);
        if (s != null && s.offcode == 1234)
            r.putAll(obj("offvalue", 10, "offisstatic", false));
        else if (s != null && s.offcode == 5000)
            r.putAll(obj("offvalue", 5000, "offisstatic", true));
        return r;
    }

    void log(User u, double value, int status, String ref) {
        Date now = new Date();
        u.payments.add(0, obj("Value", value, "Status", status, "Date", new SimpleDateFormat("yyyy/MM/dd").format(now),
                "Time", new SimpleDateFormat("HH:mm").format(now), "ref", ref));
    }

    Object setPay(User u, double v, int id) {
        Service s = services.get(id);
        if (s == null || s.userId != u.id || v <= 0)
            return "false";
        if (u.balance < v)
            return "nocreadit";
        u.balance -= v;
        s.paid += v;
        log(u, -v, 1, null);
        return "true";
    }

    Object payReport(User u, boolean onlyPaid) {
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> pay : u.payments)
            if (!onlyPaid || pay.get("Status").equals(1))
                r.add(pay);
        return r.isEmpty() ? obj("res", -1, "b", u.balance) : obj("res", 1, "b", u.balance, "r", r);
    }

    /** The gateway page: amounts come in rials (this company's currency is the toman). */
    Object pay(Map<String, String> p) {
        User u = usersById.get(parseInt(p.get("id")));
        double amount = Double.parseDouble(p.getOrDefault("p", "0")) / 10;
        if (u == null || amount <= 0)
            return "<html><body><p id='endpayment'>خطا در اطلاعات پرداخت</p></body></html>";
        if (!gatewayPays) {
            log(u, amount, 0, null);
            return "<html><body><p id='endpayment'>پرداخت انجام نشد</p></body></html>";
        }
        String ref = String.valueOf(10000000 + rnd.nextInt(90000000));
        Service s = services.get(parseInt(p.get("svr")));
        if ("3".equals(p.get("t")) && s != null)
            s.paid += amount;
        else
            u.balance += amount;
        log(u, amount, 1, ref);
        return "<html><body><p id='endpayment' class='success'>پرداخت موفق، کد پیگیری " + ref + "</p></body></html>";
    }

    Object report(User u) {
        List<Object> r = new ArrayList<>();
        for (Service s : services.values()) {
            if (s.userId != u.id)
                continue;
            Driver d = s.driver;
            Map<String, Object> row = obj("ID", s.id, "dname", d == null ? "-" : d.name, "Name", d == null ? null : d.name,
                    "Code", d == null ? null : d.code, "DriverCode", d == null ? null : d.code,
                    "FromAddress", s.fromAddress, "ToAddress", s.toLat == 0 ? null : s.toAddress, "Status", s.status,
                    "KM", s.status == 5 ? String.format("%.1f", s.km) : null, "MinReal", s.status == 5 ? String.valueOf(Math.round(s.km * 2 + 3)) : null,
                    "FinalPrice", s.price, "Date", s.date, "Time", s.reserve ? s.time : s.clock, "Des", s.reserve ? "رزرو" : null,
                    "Fromlat", s.fromLat, "Fromlng", s.fromLng, "Tolat", s.toLat, "Tolng", s.toLng, "To2lat", s.to2Lat, "To2lng", s.to2Lng);
            r.add(0, row);
        }
        return r.isEmpty() ? obj("res", -1) : obj("res", 1, "r", r);
    }

    Object star(User u, double star, int id, String des) {
        Service s = services.get(id);
        if (s == null || s.userId != u.id || s.status != 5 || star < 0 || star > 5)
            return "false";
        s.star = star;
        s.des = des;
        return "true";
    }

    /** The tracking page of a shared link: id is the service id, the user id and its length. */
    Object track(String id) {
        for (Service s : services.values()) {
            String uid = String.valueOf(s.userId);
            if (id.equals("" + s.id + uid + uid.length()))
                return "<html><body><p>" + (s.driver == null ? "-" : s.driver.name + " " + s.driver.pelak)
                        + "</p><p>" + (s.driver == null ? "" : s.driver.lat + "," + s.driver.lng) + "</p></body></html>";
        }
        return "<html><body><p>سرویس پیدا نشد</p></body></html>";
    }

    /** A placeholder picture: one solid square, coloured by its name. */
    static byte[] picture(String name) throws Exception {
        return Servers.png(64, new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f)), null);
    }
}
