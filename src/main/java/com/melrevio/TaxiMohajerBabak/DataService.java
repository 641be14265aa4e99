/*
 * Keeps the client's process-wide state in static fields and offers the helpers its screens share.
 * CheckSettings has to run before the rest: it opens the preferences and sets IP1, from which
 * post, shareApp and the links build their URLs. Every request goes through post, which adds the
 * stored credentials and tries IP1 and then IP2 through postOne, whose empty string stands for
 * every failure. clearService resets the trip and driver fields between trips; showAlert and
 * getProcessBox build dialogs, and the remaining helpers normalise mobiles, digits and durations.
 */
package com.melrevio.TaxiMohajerBabak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's shared state: settings, fonts, the server address, the login configuration, the
 * current trip and driver, and the helpers every screen calls.
 */
public class DataService {

    /** Listener of showAlert: button 1 or 2 was pressed. */
    public interface DialogInterface {
        void callBack(int button);
    }

    // infrastructure
    public static SharedPreferences settings;
    public static Typeface Titr, Yekan;
    /**
     * IP1 is the host that requests and links go to first; IP2 is where post retries when IP1
     * gives an empty reply.
     */
    public static String IP1 = "", IP2 = "", IP1_ = "", IP2_ = "", IP1__ = "", IP2__ = "";
    /**
     * LowLink and senSvrLink are built from IP1 once, in CheckSettings, and do not follow later
     * changes to IP1.
     */
    public static String LowLink = "", senSvrLink = "", call_url = "", mapAPI = "YOUR_API_KEY";
    public static boolean FCMActive = true;
    public static double version = 1.0;
    public static DecimalFormat format = new DecimalFormat("#,###");
    /**
     * Written by MyLocation.onLocationChanged; 0 means no position yet, and MyLocation seeds a
     * last known fix only while myLat is 0.
     */
    public static double myLat = 0, myLng = 0;
    public static boolean isAcurate = false, locating = false;

    // session
    public static boolean closeApp = false, loggedIn = false;
    public static int id = 0;
    public static String idS = "", uu = "", pp = "";

    // configuration from the login reply
    public static String payURL = "", moneyStr = "", supportCall = "", Mobile = "", Name = "";
    public static double payDef = 200000, hurryInc = 30, lyoff = 0;
    public static boolean isrial = true, isothercurency = false, payinternal = true, directCalc = false,
            directpay = false, roundto500 = false, dest2IsNew = true, showroute = false, isStaticPoints = false;
    public static int roundcnt = 1000;
    /**
     * These arrays all start empty, so indexing one before it is filled throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] minNames = new String[0], carTypName = new String[0], totalPrice = new String[0], ourpoints = new String[0];
    public static double[] minPrices = new double[0], carTypBackInc = new double[0], carTypStartPrice = new double[0],
            carTypMinPrice = new double[0], carTypKmPrice = new double[0], carTypExtraKMPrice = new double[0],
            carTypExtraKM = new double[0], carTypMinKM = new double[0], carTypNightInc = new double[0];
    public static int[] carTypIds = new int[0], carTypNightStart = new int[0], carTypNightEnd = new int[0];
    public static List<Location> ourpointLocs = new ArrayList<>();
    public static List<String> prices = new ArrayList<>();
    public static double zonelat1, zonelat2, zonelng1, zonelng2;

    // the current trip
    public static int carType = 1, minInc = -1, offCode = 0, svrID = 0;
    public static boolean hurry = false, willBack = false, serviceStarted = false;
    public static double fromLat, fromLng, toLat, toLng, to2Lat, to2Lng, finalPrice = 0;
    public static String fromAddress = "", toAddress = "", to2Address = "", weight = "", value = "", myFinalPrice = "";
    public static Bitmap svrBm;

    // the driver and the service
    public static int driverID, driverCode, AjancID, ServerSvrID, starSvrID;
    public static double starSvrPrice;
    public static String driverName = "", driverCar = "", driverColor = "", driverPelak = "", driverPic = "",
            driverMobile = "", ajancName = "", ajancPhone = "", ClientIP = "";

    // other client state
    public static List<Places.Place> places = new ArrayList<>();
    public static String resAddress = "", selectedAddress = "";
    public static double selectedLat, selectedLng;

    /** Opens the settings, loads the fonts and the server address; called first by CabStart. */
    public static void CheckSettings(Context context) {
        // Every helper that reads or writes settings needs this call to have run first, or
        // settings is still null.
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A missing or broken font asset is ignored; getProcessBox then passes whatever Yekan
        // holds, possibly null, to setTypeface.
        try {
            Titr = Typeface.createFromAsset(context.getAssets(), "fonts/BTitr.ttf");
            Yekan = Typeface.createFromAsset(context.getAssets(), "fonts/BYekan.ttf");
        } catch (Exception ignored) {
        }
        IP1 = settings.getString("ip1", "");
        // A blank or whitespace-only stored host falls back to the local host name, so the URLs
        // below never get an empty host.
        if (IP1.trim().isEmpty())
            IP1 = "localhost";
        IP2 = settings.getString("ip2", "");
        LowLink = "http://" + IP1 + "/mc/rules.html";
        senSvrLink = "http://" + IP1 + "/mc/track.php";
    }

    /** Ends the current trip and driver; the ids the rating and support screens send stay. */
    public static void clearService() {
        // carType, offCode, finalPrice, the configuration and the session are left as they are, so
        // the next trip keeps the same login and settings.
        fromLat = fromLng = toLat = toLng = to2Lat = to2Lng = 0;
        fromAddress = toAddress = to2Address = "";
        svrID = 0;
        serviceStarted = false;
        driverID = driverCode = AjancID = 0;
        driverName = driverCar = driverColor = driverPelak = driverPic = driverMobile = "";
        ajancName = ajancPhone = ClientIP = "";
        minInc = -1;
        willBack = false;
        hurry = false;
    }

    public static void closeTheApp(Activity activity) {
        closeApp = true;
        activity.finish();
    }

    /**
     * The body is params followed by &uu= and &pp= with the stored values; for example, params
     * id=7 is sent as id=7 plus those two pairs to the action's script under the cu folder of IP1.
     * Only an empty reply starts the retry on IP2, and postOne gives an empty string both on
     * failure and on a 200 with no body, so either case is retried with the same body and timeout.
     */
    public static String post(String action, String params, int timeout) {
        String body = params + "&uu=" + uu + "&pp=" + pp;
        String res = postOne("http://" + IP1 + "/mc/cu/" + action + ".php", body, timeout);
        if (res.isEmpty() && !IP2.trim().isEmpty())
            res = postOne("http://" + IP2 + "/mc/cu/" + action + ".php", body, timeout);
        return res;
    }

    /** POSTs params to url; the reply body, or "" on any failure. */
    public static String postOne(String url, String params, int timeout) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // A timeout of 0 or less means 20 seconds, applied to connecting and again to each
            // read.
            con.setConnectTimeout(timeout > 0 ? timeout : 20000);
            con.setReadTimeout(timeout > 0 ? timeout : 20000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = con.getOutputStream()) {
                os.write(params.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 yields the same empty string as a network error, so
            // callers cannot tell the two apart.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "";
            try (InputStream is = con.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read blocks until it has at least one byte or returns -1 at the end of the
                // stream, so the loop ends only there.
                for (int n; (n = is.read(buf)) > 0; )
                    bo.write(buf, 0, n);
                return bo.toString("UTF-8");
            }
        } catch (Exception e) {
            return "";
        }
    }

    /** Shows a dialog with one or two buttons, from any thread; button 1 calls back 1, button 2 calls back 2. */
    public static void showAlert(Context ctx, String title, String message, String button1, String button2, DialogInterface listener) {
        // setCancelable(false) keeps back or an outside tap from closing the dialog without a
        // button callback.
        Runnable show = () -> {
            AlertDialog.Builder b = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(button1, (d, w) -> {
                        if (listener != null) listener.callBack(1);
                    });
            // A null or empty button2 gives a one-button dialog, in which callBack(2) never
            // happens.
            if (button2 != null && !button2.isEmpty())
                b.setNegativeButton(button2, (d, w) -> {
                    if (listener != null) listener.callBack(2);
                });
            b.show();
        };
        // Dialogs must be built and shown on the main thread; from any other thread the work is
        // posted to the main looper, and showAlert returns before the dialog exists.
        if (Looper.myLooper() == Looper.getMainLooper())
            show.run();
        else
            new Handler(Looper.getMainLooper()).post(show);
    }

    /** The busy dialog shown while a request runs. */
    public static AlertDialog getProcessBox(Context context, boolean cancelable) {
        LinearLayout l = new LinearLayout(context);
        l.setPadding(40, 40, 40, 40);
        l.addView(new ProgressBar(context));
        TextView t = new TextView(context);
        t.setText("لطفا صبر کنید...");
        t.setTypeface(Yekan);
        t.setPadding(30, 0, 30, 0);
        l.addView(t);
        return new AlertDialog.Builder(context).setView(l).setCancelable(cancelable).create();
    }

    /** 09121234567, +989121234567 or 00989121234567 become 9121234567. */
    public static String roundMobile(String mobile) {
        // Only spaces are removed: +98 912 123 4567 becomes +989121234567, then loses +98 to give
        // 9121234567. No length or digit check is made.
        String m = mobile.trim().replace(" ", "");
        if (m.startsWith("+98")) m = m.substring(3);
        else if (m.startsWith("0098")) m = m.substring(4);
        // Runs after the country prefix is stripped and drops a single 0, so 09121234567 gives
        // 9121234567, while a number that starts with 00 but not 0098 keeps one leading 0.
        if (m.startsWith("0")) m = m.substring(1);
        return m;
    }

    /** Free text for a post: trimmed, with the Arabic forms of ye and kaf written the Persian way. */
    public static String setInputPostParam(String s) {
        if (s == null) return "";
        // Maps Arabic yeh U+064A to Farsi yeh U+06CC and Arabic kaf U+0643 to keheh U+06A9.
        return s.trim().replace('ي', 'ی').replace('ك', 'ک');
    }

    /** Writes the digits of s in Persian. */
    public static String SetPrNumbers(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Shifts each digit by its offset from zero, so '7' becomes the Persian digit seven.
            // Arabic-Indic digits get the same shift, and other characters pass through unchanged.
            if (c >= '0' && c <= '9') c = (char) ('۰' + c - '0');
            else if (c >= '٠' && c <= '٩') c = (char) ('۰' + c - '٠');
            b.append(c);
        }
        return b.toString();
    }

    /** A duration in seconds as hours and minutes. */
    public static String GetTimeString(String seconds) {
        long s = Math.round(Double.parseDouble(seconds));
        // Rounds up to whole minutes after rounding the seconds: 125.6 gives 126 s, then
        // (126+59)/60 = 3; 0 s gives 0.
        long min = (s + 59) / 60;
        if (min < 60)
            return min + " دقیقه";
        // For example, 3725 s gives 63 minutes, shown as 1 hour and 3 minutes.
        return (min / 60) + " ساعت و " + (min % 60) + " دقیقه";
    }

    public static boolean isNetworkOK(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Puts the app's icon on the home screen once. */
    public static void addShortcut(Context context) {
        Intent launch = new Intent(context, CabStart.class);
        launch.setAction(Intent.ACTION_MAIN);
        // The launcher action is a broadcast with no reply, so shAdded is written whether or not a
        // shortcut was made; duplicate false asks the launcher not to add a second copy.
        Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        add.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_namefa));
        add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_launcher));
        add.putExtra("duplicate", false);
        context.sendBroadcast(add);
        settings.edit().putBoolean("shAdded", true).apply();
    }

    /** Shares the app's download link through the share sheet. */
    public static void shareApp(Activity activity) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_namefa) + ": http://" + IP1 + "/mc/download/Passenger.apk");
        activity.startActivity(Intent.createChooser(i, activity.getString(R.string.app_namefa)));
    }
}
