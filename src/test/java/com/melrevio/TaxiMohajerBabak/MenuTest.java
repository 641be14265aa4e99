/*
 * Robolectric tests for the side-menu screens reached from Choose: balance and top-up, service
 * history with details and the driver map, support requests, notifications, about, share and exit,
 * and the one-time push token and launcher shortcut. Tests create server state by calling
 * DataService.post, and control payment results through test endpoints via call("/test/..."). Each
 * then opens the screen and checks that lists, texts and outgoing intents match. Gateway results
 * hang on the /test/pay flag, so tests that set paid=1 reset it to paid=0 afterwards.
 */
package com.melrevio.TaxiMohajerBabak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

public class MenuTest extends AppTest {

    /**
     * Creates a trip request through the svr3 endpoint with fixed points, price 45000 and
     * addresses A and B, and returns the server id. The history checks expect "45,000" and "B"
     * because of these values.
     */
    int request() throws Exception {
        return new JSONObject(DataService.post("svr3", "fromlat=30.1255&fromlng=55.1122&tolat=30.14&tolng=55.121&to2lat=0&to2lng=0"
                + "&t=1&price=45000&fromAddress=A&toAddress=B&id=" + DataService.idS, 0)).getInt("id");
    }

    @Test
    public void balanceShowsThePaymentsAndTopsUp() throws Exception {
        Choose c = signUp(newMobile());
        assertTrue(shown(c, R.id.menu1Lay));
        c.menu1Click(null);
        BalanceActivity balance = host.waitFor(BalanceActivity.class, 5000);
        // A new account shows a zero balance, the empty message and no list.
        assertTrue(host.waitUntil(() -> text(balance, R.id.balanceT).contains("0"), 5000));
        assertTrue(shown(balance, R.id.msgT));
        assertFalse(shown(balance, R.id.list));

        click(balance, R.id.payb);
        assertTrue(shown(balance, R.id.payStartL));
        assertEquals("50000", text(balance, R.id.priceE));
        // An amount of 500 is refused with an alert and opens no payment page.
        type(balance, R.id.priceE, "500");
        click(balance, R.id.bottonB2);
        answer(waitAlert(), 1);
        type(balance, R.id.priceE, "20000");
        click(balance, R.id.bottonB2);
        PayActivity failed = host.waitFor(PayActivity.class, 5000);
        // With no paid flag set, the gateway page ends in a failure alert and returns to the
        // balance screen.
        payPage(failed);
        answer(waitAlert(), 1);
        host.waitFor(BalanceActivity.class, 5000);
        // Makes the next gateway visit succeed. It is reset to 0 afterwards so later payments are
        // unaffected.
        call("/test/pay?paid=1");
        click(balance, R.id.payb);
        type(balance, R.id.priceE, "20000");
        click(balance, R.id.bottonB2);
        PayActivity pay = host.waitFor(PayActivity.class, 5000);
        payPage(pay);
        call("/test/pay?paid=0");
        answer(waitAlert(), 1);
        host.waitFor(BalanceActivity.class, 5000);
        // After the successful 20000 top-up, the balance shows 20,000 and one payment row.
        assertTrue(host.waitUntil(() -> text(balance, R.id.balanceT).contains("20,000") && shown(balance, R.id.list), 5000));
        assertEquals(1, ((ListView) balance.findViewById(R.id.list)).getCount());

        int svr = request();
        // Charges 5000 of the balance to a request. After toggling onlySucT, the list holds three
        // rows, and the newest shows -5,000 in red.
        assertEquals("true", DataService.post("setpay", "id=" + DataService.idS + "&v=5000.0&svr=" + svr, 0));
        click(balance, R.id.onlySucT);
        assertTrue(host.waitUntil(() -> ((ListView) balance.findViewById(R.id.list)).getCount() == 3, 5000));
        TextView paid = row(balance, 0).findViewById(R.id.priceT);
        assertTrue(paid.getText().toString().startsWith("-5,000"));
        assertEquals(Color.RED, paid.getCurrentTextColor());

        // With internal payment off, the top-up goes to an outside browser. The default 50000 is
        // sent as p=500000.0, ten times the entered amount.
        DataService.payinternal = false;
        click(balance, R.id.payb);
        click(balance, R.id.bottonB2);
        Intent browser = host.outside.get(host.outside.size() - 1);
        assertEquals(DataService.payURL + "?p=500000.0&id=" + DataService.idS + "&t=2", browser.getDataString());

        // With directpay set, a fresh Choose hides the balance entry and liout1.
        DataService.directpay = true;
        Choose noTopUp = Robolectric.buildActivity(Choose.class, new Intent().putExtra("type", 1)).setup().get();
        host.opened.add(noTopUp);
        assertFalse(shown(noTopUp, R.id.menu1Lay));
        assertFalse(shown(noTopUp, R.id.liout1));
    }

    @Test
    public void serviceHistoryWithDetailsMapAndSupport() throws Exception {
        Choose c = signUp(newMobile());
        c.menu2Click(null);
        ServiceReportActivity empty = host.waitFor(ServiceReportActivity.class, 5000);
        // An empty history raises an alert and shows the empty message.
        answer(waitAlert(), 1);
        assertTrue(shown(empty, R.id.msgT));
        empty.finish();
        host.settle();

        int cancelled = request();
        DataService.post("cancel", "svr=" + cancelled + "&id=" + DataService.idS + "&did=0", 0);
        // A request with zero destination and price, cancelled at once, provides the row without
        // an address.
        int noAddress = new JSONObject(DataService.post("svr3", "fromlat=30.1255&fromlng=55.1122&tolat=0&tolng=0&to2lat=0&to2lng=0"
                + "&t=1&price=0&id=" + DataService.idS, 0)).getInt("id");
        DataService.post("cancel", "svr=" + noAddress + "&id=" + DataService.idS + "&did=0", 0);
        int done = request();
        // The request is polled twice before the test endpoint ends it with status 5, giving a
        // completed trip.
        DataService.post("svr3check", "id=" + DataService.idS + "&svrid=" + done, 0);
        DataService.post("svr3check", "id=" + DataService.idS + "&svrid=" + done, 0);
        assertEquals("true", call("/test/dend?svr=" + done + "&status=5"));
        c.menu2Click(null);
        ServiceReportActivity report = host.waitFor(ServiceReportActivity.class, 5000);
        assertTrue(host.waitUntil(() -> shown(report, R.id.list), 5000));
        View last = row(report, 0);
        assertTrue(((TextView) last.findViewById(R.id.nameT)).getText().toString().length() > 10);
        assertTrue(((TextView) last.findViewById(R.id.kmT)).getText().toString().contains("\u06a9\u064a\u0644\u0648\u0645\u062a\u0631"));
        assertEquals("45,000", ((TextView) last.findViewById(R.id.priceT)).getText().toString());
        // Rows are newest first, so row 0 is the completed trip and row 1 the cancelled one, with
        // the fixed cancellation text.
        assertEquals("\u06a9\u0646\u0633\u0644 \u062a\u0648\u0633\u0637 \u0645\u0633\u0627\u0641\u0631",
                ((TextView) row(report, 1).findViewById(R.id.kmT)).getText().toString());
        ListView rows = report.findViewById(R.id.list);
        // Row 1 hides its address. The same view is then passed back as convertView for row 2,
        // which must show the address again, so a recycled row cannot keep GONE.
        View noAddressRow = rows.getAdapter().getView(1, null, rows);
        assertEquals(View.GONE, noAddressRow.findViewById(R.id.addressT).getVisibility());
        assertEquals(View.VISIBLE, rows.getAdapter().getView(2, noAddressRow, rows).findViewById(R.id.addressT).getVisibility());

        pick(report, 0);
        ServiceShowActivity show = host.waitFor(ServiceShowActivity.class, 5000);
        assertTrue(text(show, R.id.titleT).endsWith(String.valueOf(done)));
        assertTrue(text(show, R.id.addressT).contains("B"));
        assertEquals(((TextView) last.findViewById(R.id.kmT)).getText().toString(), text(show, R.id.kmT));
        // The detail map holds two overlays for this trip.
        assertEquals(2, show.mapView.getOverlays().size());
        click(show, R.id.RB);
        ServiceRActivity map = host.waitFor(ServiceRActivity.class, 5000);
        assertEquals("MX-" + done, text(map, R.id.CodeT));
        // Each poll advances the main looper by 250 ms so the driver photo load can finish and
        // replace the profile placeholder.
        assertTrue(host.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            android.graphics.drawable.Drawable pic = ((ImageView) map.findViewById(R.id.driverPic)).getDrawable();
            return pic != null && shadowOf(pic).getCreatedFromResId() != R.mipmap.profile;
        }, 5000));
        map.finish();
        host.settle();
        click(show, R.id.endB);
        supportsvrActivity support = host.waitFor(supportsvrActivity.class, 5000);
        // Support opened from a trip carries that trip's id, while the menu entry below opens it
        // with 0.
        assertEquals(done, support.svr);
    }

    @Test
    public void supportRequestNeedsADescription() throws Exception {
        Choose c = signUp(newMobile());
        c.menu6Click(null);
        supportsvrActivity support = host.waitFor(supportsvrActivity.class, 5000);
        assertEquals(0, support.svr);
        // Sending without a description raises an alert and keeps the screen open.
        click(support, R.id.endB);
        answer(waitAlert(), 1);
        assertFalse(support.isFinishing());
        support.t3Click(null);
        type(support, R.id.desE, "The fare was wrong");
        click(support, R.id.endB);
        answer(waitAlert(), 1);
        assertTrue(host.waitUntil(support::isFinishing, 5000));
        // t3Click chose item 3, which is what was sent.
        assertEquals(3.0f, support.item, 0);
        c.menu6Click(null);
        supportsvrActivity again = host.waitFor(supportsvrActivity.class, 5000);
        click(again, R.id.callB);
        assertEquals("tel:" + DataService.supportCall, host.outside.get(host.outside.size() - 1).getDataString());
        // With no support number, a new support screen hides the call button.
        DataService.supportCall = "";
        assertFalse(shown(Robolectric.buildActivity(supportsvrActivity.class).setup().get(), R.id.callB));
    }

    @Test
    public void notificationsListTheMessagesWithTheirImages() throws Exception {
        Choose c = signUp(newMobile());
        c.menu60Click(null);
        NotifyListActivity notes = host.waitFor(NotifyListActivity.class, 5000);
        assertTrue(host.waitUntil(() -> shown(notes, R.id.list), 5000));
        View first = row(notes, 0);
        String title = ((TextView) first.findViewById(R.id.title)).getText().toString();
        assertTrue(title.length() > 0);
        // The list icon starts as ic_launcher and must be replaced by the downloaded image, so the
        // looper is advanced between checks.
        assertTrue(host.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            android.graphics.drawable.Drawable icon = ((ImageView) first.findViewById(R.id.icon)).getDrawable();
            return icon != null && shadowOf(icon).getCreatedFromResId() != R.mipmap.ic_launcher;
        }, 5000));
        pick(notes, 0);
        assertEquals(((TextView) first.findViewById(R.id.message)).getText().toString(), message(waitAlert()));
        // Cycles the top activity through pause, stop, restart and resume. The list must still be
        // shown afterwards.
        host.stack.get(host.stack.size() - 1).pause().stop().restart().resume();
        assertTrue(shown(notes, R.id.list));
    }

    @Test
    public void aboutShareAndExit() throws Exception {
        Choose c = signUp(newMobile());
        c.menu7Click(null);
        About about = host.waitFor(About.class, 5000);
        assertTrue(shown(about, R.id.signupB));
        click(about, R.id.signupB);
        assertEquals(DataService.LowLink, host.outside.get(host.outside.size() - 1).getDataString());
        // Only the path from "/mc/" on is fetched, from the test server, and it must return an
        // HTML page.
        assertTrue(call(DataService.LowLink.substring(DataService.LowLink.indexOf("/mc/"))).startsWith("<html"));
        about.finish();
        host.settle();
        c.menu9Click(null);
        host.settle();
        // Share is sent as a chooser, so the text is read from the wrapped EXTRA_INTENT.
        Intent share = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/mc/download/Passenger.apk"));
        c.menu8Click(null);
        host.settle();
        // The exit entry leaves no activity on top.
        assertNull(host.top());
    }

    @Test
    public void thePushTokenIsSentOnceAndTheShortcutAddedOnce() throws Exception {
        signUp(newMobile());
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The push token must end up stored in settings.
        assertTrue(host.waitUntil(() -> token.equals(DataService.settings.getString("token", "")), 5000));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Exactly one INSTALL_SHORTCUT broadcast is sent, and shAdded is then set.
        assertEquals(1, sent.stream().filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count());
        assertTrue(DataService.settings.getBoolean("shAdded", false));
        restart(false, Choose.class);
        sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // After a restart the count is still one, so the stored flag blocks a second shortcut.
        assertEquals(1, sent.stream().filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count());
    }
}
