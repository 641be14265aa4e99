package com.melrevio.TaxiMohajerBabak;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
    static final Map<Field, Object> initial = new HashMap<>();
    AndroidHost host;

    @Before
    public void startApp() throws Exception {
        Servers.start();
        for (Field f : DataService.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
                continue;
            if (!initial.containsKey(f))
                initial.put(f, f.get(null));
            Object v = initial.get(f);
            f.set(null, v instanceof List ? new ArrayList<>((List<?>) v) : v);
        }
        host = new AndroidHost();
    }

    static String newMobile() {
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

    /** The showing alert (not the busy box) opened last, or null. */
    static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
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
        a.getButton(button == 1 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
