package com.melrevio.TaxiMohajerBabak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import standin.AndroidHost;
import standin.Servers;

/** Starts the stand-in servers, gives each test a fresh DataService and an Android host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Each static field's value from the first newProcess call, i.e. its initializer value in this
     * JVM.
     */
    static final Map<Field, Object> initial = new HashMap<>();
    AndroidHost host;

    @Before
    public void startApp() throws Exception {
        Servers.start();
        newProcess();
        host = new AndroidHost();
    }

    /**
     * Ends what the test left running, so that nothing of it reaches the next test: the screens'
     * timers (the app never stops them), and the last user's services, whose polling then stops.
     * It then waits until the app's worker threads are idle: a reply they hand to the main thread
     * after the test would run in Robolectric's set-up of the next test, before its application exists.
     */
    @After
    public void endApp() throws Exception {
        stopTimers();
        // Only a logged-in user has services to cancel.
        if (!DataService.idS.isEmpty()) {
            JSONArray services = new JSONObject(DataService.post("report", "id=" + DataService.idS, 0)).optJSONArray("r");
            for (int i = 0; services != null && i < services.length(); i++)
                if (services.getJSONObject(i).getInt("Status") < 3)
                    DataService.post("cancel", "svr=" + services.getJSONObject(i).getInt("ID") + "&id=" + DataService.idS + "&did=0", 0);
        }
        // A one-second pause that lets posted work run; the second stopTimers covers screens
        // opened during it.
        host.waitUntil(() -> false, 1000);
        stopTimers();
        for (Activity a : host.opened)
            if (a instanceof SearchCar)
                ((SearchCar) a).cnt = 0; // a stopped countdown would keep the search's poll running
        // Allows up to 20 s. The assert lists the names of the busy threads when it fails.
        host.waitUntil(() -> busyWorkers().isEmpty(), 20000);
        assertEquals(new ArrayList<String>(), busyWorkers());
        host.settle();
    }

    /** The app's executor and timer threads that still have work. */
    static List<String> busyWorkers() {
        List<String> busy = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ((t.getName().startsWith("pool-") || t.getName().startsWith("Timer-")) && t.getState() != Thread.State.WAITING)
                busy.add(t.getName());
        return busy;
    }

    void stopTimers() {
        for (Activity a : host.opened) {
            if (a instanceof Choose) {
                if (((Choose) a).timer != null)
                    ((Choose) a).timer.cancel();
                ((Choose) a).stopPosTimerTask();
            } else if (a instanceof CabStart)
                ((CabStart) a).stopTimer();
            else if (a instanceof SearchCar)
                ((SearchCar) a).stopTimer();
            else if (a instanceof LoginActivity && ((LoginActivity) a).timerAnim != null)
                ((LoginActivity) a).timerAnim.cancel();
        }
    }

    /** The app's static state as a new process has it. */
    static void newProcess() throws Exception {
        for (Field f : DataService.class.getDeclaredFields()) {
            // Final fields cannot be set, and instance fields belong to objects.
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
                continue;
            if (!initial.containsKey(f))
                initial.put(f, f.get(null));
            Object v = initial.get(f);
            // A List is copied so that a test's additions do not change the kept value. Other
            // values, arrays among them, are set back as the same object.
            f.set(null, v instanceof List ? new ArrayList<>((List<?>) v) : v);
        }
    }

    /** Ends every screen and the process, then starts the app again; the settings stay unless cleared. */
    <T extends Activity> T restart(boolean clearSettings, Class<T> expected) throws Exception {
        stopTimers();
        // Screens are torn down from the top of the stack down.
        for (int i = host.stack.size() - 1; i >= 0; i--)
            host.stack.get(i).pause().stop().destroy();
        // Dismissed so that alert() cannot find a dialog left from before the restart.
        for (Dialog d : ShadowDialog.getShownDialogs())
            d.dismiss();
        if (clearSettings)
            DataService.settings.edit().clear().putBoolean("isfirsttime", false).apply();
        newProcess();
        host = new AndroidHost();
        host.launch(CabStart.class);
        return host.waitFor(expected, 5000);
    }

    static String newMobile() {
        // "912" plus seven digits, e.g. 9121234567: the ten-digit form roundMobile returns.
        return "912" + (1000000 + new Random().nextInt(9000000));
    }

    /** The last SMS the stand-in server sent to the mobile. */
    static String sms(String mobile) throws Exception {
        try (InputStream in = new URL("http://localhost/sms?m=" + mobile).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String call(String path) throws Exception {
        try (InputStream in = new URL("http://localhost" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The postal address the map.ir stand-in gives the point. */
    static String placeAt(double lat, double lng) throws Exception {
        try (InputStream in = new URL("https://map.ir/reverse?lat=" + lat + "&lon=" + lng).openStream()) {
            return new org.json.JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("postal_address");
        }
    }

    /** Moves the picker's map to the point and waits for its address. */
    void moveTo(Choose c, double lat, double lng) throws Exception {
        String expected = placeAt(lat, lng);
        c.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(lat, lng));
        // Waits up to 5 s for the picker's address to match the reverse lookup.
        assertTrue(host.waitUntil(() -> c.address.equals(expected), 5000));
    }

    /** The showing alert (not the busy box) opened last, or null. */
    static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first. Requiring a visible positive button skips the busy box, which has no
        // buttons.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()
                    && ((AlertDialog) shown.get(i)).getButton(AlertDialog.BUTTON_POSITIVE) != null
                    && ((AlertDialog) shown.get(i)).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE)
                return (AlertDialog) shown.get(i);
        return null;
    }

    AlertDialog waitAlert() {
        host.waitUntil(() -> alert() != null, 5000);
        AlertDialog a = alert();
        assertNotNull("an alert", a);
        return a;
    }

    static String message(AlertDialog a) {
        return ((TextView) a.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses button 1 or 2 of the alert and lets the app go on. */
    void answer(AlertDialog a, int button) {
        // 1 presses the positive button; any other number presses the negative one.
        a.getButton(button == 1 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    void click(Activity a, int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    /** From the app's start: skips the onboarding and fills the sign-up form; returns the verification page. */
    LoginActivity register(String mobile) {
        host.launch(CabStart.class);
        click(host.waitFor(FirstTimeActivity.class, 5000), R.id.closeB);
        LoginActivity login = host.waitFor(LoginActivity.class, 5000);
        type(login, R.id.phone, "0" + mobile);
        type(login, R.id.pass, "secret1");
        type(login, R.id.name, "Ali Karimi");
        click(login, R.id.signupB);
        assertTrue(host.waitUntil(() -> login.pageState == 4, 5000));
        return login;
    }

    /** From the app's start: skips the onboarding, signs up with the code from the SMS inbox, and returns the origin picker. */
    Choose signUp(String mobile) throws Exception {
        return verify(register(mobile), mobile);
    }

    /** Types the code from the SMS inbox on the verification page, sends it, and returns the origin picker. */
    Choose verify(LoginActivity login, String mobile) throws Exception {
        type(login, R.id.verify, sms(mobile));
        click(login, R.id.signupB);
        answer(waitAlert(), 1);
        return host.waitFor(Choose.class, 5000);
    }

    static boolean near(double a, double b) {
        // 0.0001 degrees of latitude is about 11 m.
        return Math.abs(a - b) < 0.0001;
    }

    /** Signs up, picks the origin at the map's start, then the destination at the given point. */
    CabStart trip(double toLat, double toLng) throws Exception {
        return pickTrip(signUp(newMobile()), 0, 0, toLat, toLng);
    }

    /** On the origin picker: the origin (the map's start when fromLat is 0), then the destination. */
    CabStart pickTrip(Choose origin, double fromLat, double fromLng, double toLat, double toLng) throws Exception {
        // A fromLat of 0 keeps the map's starting point, so a latitude of exactly 0 cannot be
        // chosen as the origin.
        if (fromLat != 0)
            moveTo(origin, fromLat, fromLng);
        // The address must be shown before OK is pressed.
        host.waitUntil(() -> text(origin, R.id.addressT).length() > 0, 5000);
        click(origin, R.id.okB);
        Choose destination = host.waitFor(Choose.class, 5000);
        moveTo(destination, toLat, toLng);
        click(destination, R.id.okB);
        return host.waitFor(CabStart.class, 5000);
    }

    /** Hands the page of the pay URL to the page's JavaScript interface, as the WebView's script would. */
    void payPage(PayActivity pay) throws Exception {
        android.webkit.WebView web = pay.findViewById(R.id.webView1);
        String url = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
        String html = call(url.substring(url.indexOf("/mc/")));
        Object js = org.robolectric.Shadows.shadowOf(web).getJavascriptInterface("HtmlViewer");
        // A WebView calls its JavaScript interface off the main thread, so the call runs on a
        // thread of its own; join waits for it to finish.
        Thread t = new Thread(() -> {
            try {
                js.getClass().getMethod("showHTML", String.class).invoke(js, "<html>" + html + "</html>");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        t.start();
        t.join();
    }

    static View row(Activity a, int position) {
        android.widget.ListView list = a.findViewById(R.id.list);
        // A null convertView builds a new row, which stands as the clicked view.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row of the screen's list. */
    void pick(Activity a, int position) {
        ((android.widget.ListView) a.findViewById(R.id.list)).performItemClick(row(a, position), position, position);
        host.settle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
