/*
 * Robolectric tests of the passenger account flows: onboarding, sign-up with an SMS code, login
 * with typed and stored credentials, password recovery, the offline start, the back key and the
 * update offer. They drive the screens through AppTest's helpers, which restore DataService's
 * static fields before each test. Most tests register a new random mobile so the server holds a
 * fresh account, and restart imitates a new process, with or without cleared settings.
 */
package com.melrevio.TaxiMohajerBabak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    @Test
    public void signUpWithTheSmsCodeLogsInAndAppliesTheConfiguration() throws Exception {
        // signUp ends on the origin picker, type 1; the asserts below check that the login reply's
        // configuration reached DataService's fields.
        String m = newMobile();
        Choose origin = signUp(m);
        assertEquals(1, origin.type);
        assertTrue(DataService.loggedIn);
        assertEquals(m, DataService.settings.getString("m", ""));
        assertEquals("Ali Karimi", DataService.Name);
        assertEquals(4, DataService.carTypIds.length);
        assertEquals(4, DataService.minNames.length);
        assertEquals("03534123456", DataService.supportCall);
        assertFalse(DataService.isrial);
        assertTrue(DataService.isStaticPoints);
        assertEquals(2, DataService.ourpointLocs.size());
        assertEquals("[1-2]45000", DataService.prices.get(0));
        assertEquals("-", DataService.prices.get(2));
        assertTrue(DataService.payURL.endsWith("/mc/pay/start.php"));
    }

    @Test
    public void formErrorsShowTheirLabelsAndSendNothing() {
        host.launch(CabStart.class);
        click(host.waitFor(FirstTimeActivity.class, 5000), R.id.closeB);
        LoginActivity login = host.waitFor(LoginActivity.class, 5000);
        // Each submit below fixes the previous error and breaks the next rule: a 7-character
        // mobile, a 5-character password, then a one-letter name.
        type(login, R.id.phone, "0912123");
        type(login, R.id.pass, "secret1");
        type(login, R.id.name, "Ali");
        click(login, R.id.signupB);
        assertTrue(shown(login, R.id.mobErr));
        type(login, R.id.phone, "+989121234567");
        type(login, R.id.pass, "12345");
        click(login, R.id.signupB);
        assertFalse(shown(login, R.id.mobErr));
        assertTrue(shown(login, R.id.passEr));
        type(login, R.id.pass, "123456");
        type(login, R.id.name, "A");
        click(login, R.id.signupB);
        assertTrue(shown(login, R.id.nameEr));
        // A password with Persian letters and digits is refused through an alert, and the form
        // stays on page 1.
        type(login, R.id.pass, "رمز۱۲۳۴۵۶");
        click(login, R.id.signupB);
        assertTrue(message(waitAlert()).length() > 0);
        assertEquals(1, login.pageState);
        assertEquals("9121234567", DataService.roundMobile("09121234567"));
    }

    @Test
    public void aWrongCodeIsRefusedAndResendSendsANewOne() throws Exception {
        String m = newMobile();
        LoginActivity login = register(m);
        String first = sms(m);
        // Types a code that cannot match the one sent.
        type(login, R.id.verify, first.equals("111111") ? "222222" : "111111");
        click(login, R.id.signupB);
        answer(waitAlert(), 1);
        assertFalse(DataService.loggedIn);
        // The refused code keeps the form on verification, page 4.
        assertEquals(4, login.pageState);
        // On the verification page this link resends the code; the toast marks the send, and the
        // new SMS must differ from the first before the right code is entered.
        click(login, R.id.loginLink);
        answer(waitAlert(), 1);
        host.waitUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        assertFalse(first.equals(sms(m)));
        verify(login, m);
    }

    @Test
    public void loginWithTypedThenStoredCredentials() throws Exception {
        String m = newMobile();
        signUp(m);
        // Clearing the settings drops what was stored, so the app opens the login screen;
        // loginLink switches it to page 2.
        LoginActivity login = restart(true, LoginActivity.class);
        click(login, R.id.loginLink);
        assertEquals(2, login.pageState);
        type(login, R.id.phone, "0" + m);
        type(login, R.id.pass, "wrong12");
        click(login, R.id.signupB);
        AlertDialog failed = waitAlert();
        assertEquals(login.getString(R.string.loginfail), message(failed));
        answer(failed, 1);
        type(login, R.id.pass, "secret1");
        click(login, R.id.signupB);
        host.waitFor(Choose.class, 5000);
        // Without clearing, the stored credentials log in on start and go straight to the picker.
        restart(false, Choose.class);
        assertTrue(DataService.loggedIn);
    }

    @Test
    public void offlineTheStoredLoginWaitsForTheNetwork() throws Exception {
        signUp(newMobile());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, isNetworkOK is false and the stored login has to wait; waitUntil
        // with a false condition only lets the app run for a second.
        shadowOf(cm).setActiveNetworkInfo(null);
        restart(false, LoginActivity.class);
        host.waitUntil(() -> false, 1000);
        assertFalse(DataService.loggedIn);
        // Restoring the network lets the pending login finish on its own.
        shadowOf(cm).setActiveNetworkInfo(online);
        host.waitFor(Choose.class, 5000);
    }

    @Test
    public void anUnverifiedAccountGoesToTheVerificationPage() throws Exception {
        String m = newMobile();
        LoginActivity login = register(m);
        // The account exists but was never verified, so logging in leads to page 4 instead of the
        // picker.
        LoginActivity again = restart(true, LoginActivity.class);
        click(again, R.id.loginLink);
        type(again, R.id.phone, m);
        type(again, R.id.pass, "secret1");
        click(again, R.id.signupB);
        answer(waitAlert(), 1);
        assertEquals(4, again.pageState);
        assertTrue(shown(again, R.id.verifyL));
        verify(again, m);
    }

    @Test
    public void forgottenPasswordIsSentBySmsAndLogsIn() throws Exception {
        String m = newMobile();
        signUp(m);
        LoginActivity login = restart(true, LoginActivity.class);
        click(login, R.id.forgotLink);
        // Page 3 is the recovery form, and an unknown mobile gets an alert first.
        assertEquals(3, login.pageState);
        type(login, R.id.phone, newMobile());
        click(login, R.id.signupB);
        AlertDialog unknown = waitAlert();
        assertTrue(message(unknown).length() > 0);
        answer(unknown, 1);
        type(login, R.id.phone, "0" + m);
        click(login, R.id.signupB);
        // After a known mobile the form returns to login, page 2, with status 1 stored, and the
        // SMS holds the password to type.
        host.waitUntil(() -> login.pageState == 2, 5000);
        assertEquals(1, DataService.settings.getInt("status", 0));
        type(login, R.id.pass, sms(m));
        click(login, R.id.signupB);
        host.waitFor(Choose.class, 5000);
    }

    @Test
    public void backOnTheLoginScreenClosesTheApp() {
        CabStart start = host.launch(CabStart.class);
        click(host.waitFor(FirstTimeActivity.class, 5000), R.id.closeB);
        LoginActivity login = host.waitFor(LoginActivity.class, 5000);
        // Back on the login screen finishes it and CabStart beneath it, leaving no activity.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle();
        assertTrue(login.isFinishing());
        assertTrue(start.isFinishing());
        assertNull(host.top());
    }

    @Test
    public void aNewerServerVersionOffersTheDownload() throws Exception {
        String m = newMobile();
        signUp(m);
        LoginActivity login = restart(true, LoginActivity.class);
        // A server version above DataService.version makes startApp offer the update; accepting
        // sends a view intent for the download link and finishes the login screen.
        login.startApp(DataService.version + 1);
        answer(waitAlert(), 1);
        Intent download = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().endsWith("/mc/download/Passenger.apk"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void onboardingWalksItsPagesAndIsSeenOnce() {
        host.launch(CabStart.class);
        FirstTimeActivity pages = host.waitFor(FirstTimeActivity.class, 5000);
        // Previous is disabled on the first page; four nexts reach step 5, and previous then next
        // come back to it.
        assertFalse(pages.findViewById(R.id.prvB).isEnabled());
        String first = text(pages, R.id.titleT);
        for (int i = 0; i < 4; i++)
            pages.nextClick(null);
        assertEquals(5, pages.step);
        pages.prvClick(null);
        assertEquals(4, pages.step);
        pages.nextClick(null);
        String privacy = text(pages, R.id.titleT);
        // Next on the last page finishes the onboarding and stores isfirsttime; the login screen's
        // lowLink then reopens it on that last page, whose title differs from the first.
        pages.nextClick(null);
        host.settle();
        assertTrue(pages.isFinishing());
        assertTrue(DataService.settings.contains("isfirsttime"));
        LoginActivity login = host.waitFor(LoginActivity.class, 5000);
        click(login, R.id.lowLink);
        FirstTimeActivity later = host.waitFor(FirstTimeActivity.class, 5000);
        assertEquals(privacy, text(later, R.id.titleT));
        assertFalse(privacy.equals(first));
    }
}
