/*
 * Robolectric tests for ServiceActivity, the screen for a trip in progress. They cover the flow
 * from request to rating, calling, sharing, recentring on the driver, cancelling, stopping old
 * polling threads on recreate, ending from the server side, and paying by discount, balance and
 * gateway. The inService helper takes a Choose through pickTrip and the confirmation alert into a
 * live service. Each test then reads driver and trip data from static DataService fields and
 * checks server-side effects by posting to the same endpoints.
 */
package com.melrevio.TaxiMohajerBabak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class ServiceTest extends AppTest {

    /** From the origin picker: a trip, its discount code, and the request until a driver comes. */
    ServiceActivity inService(Choose origin, double fromLat, double fromLng, double toLat, double toLng, String discount) throws Exception {
        CabStart start = pickTrip(origin, fromLat, fromLng, toLat, toLng);
        // The discount is typed only once a price has arrived from the server.
        assertTrue(host.waitUntil(() -> DataService.finalPrice > 0, 5000));
        type(start, R.id.offE, discount);
        click(start, R.id.okB);
        // Confirms the request alert. The service screen appears once a driver is assigned, hence
        // the longer wait.
        answer(waitAlert(), 1);
        return host.waitFor(ServiceActivity.class, 8000);
    }

    @Test
    public void theServiceFollowsTheDriverToTheRating() throws Exception {
        ServiceActivity svc = inService(signUp(newMobile()), 30.1050, 55.1280, 30.1320, 55.1050, "");
        assertTrue(text(svc, R.id.nameT).contains(DataService.driverName));
        assertTrue(text(svc, R.id.nameT).contains(String.valueOf(DataService.driverCode)));
        assertTrue(text(svc, R.id.carT).contains(DataService.driverCar));
        assertEquals(DataService.driverPelak, text(svc, R.id.pelakT));
        // tm is filled by polling and copied into the title.
        assertTrue(host.waitUntil(() -> svc.tm.length() > 2 && text(svc, R.id.titleT).equals(svc.tm), 8000));
        assertTrue(shown(svc, R.id.cancelB));
        assertTrue(host.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return ((android.widget.ImageView) svc.findViewById(R.id.driverPic)).getDrawable() != null;
        }, 5000));
        // The cancel button disappears as the trip advances, and the rating screen follows once it
        // ends.
        assertTrue(host.waitUntil(() -> !shown(svc, R.id.cancelB), 10000));
        assertNotNull(svc.driverM);
        starActivity rate = host.waitFor(starActivity.class, 15000);
        assertFalse(DataService.serviceStarted);
        // By the end, the driver marker sits at the destination latitude.
        assertTrue(near(30.1320, svc.driverM.getPosition().getLatitude()));
        assertTrue(text(rate, R.id.msgT).contains(String.valueOf(Math.round(DataService.starSvrPrice))));

        int served = DataService.ServerSvrID;
        // An unknown service id makes the rating fail with two alerts, and the screen stays open.
        // The real id is then restored so the retry succeeds.
        DataService.ServerSvrID = served + 100000;
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4.5f);
        type(rate, R.id.desE, "Good driver");
        click(rate, R.id.endB);
        answer(waitAlert(), 1);
        answer(waitAlert(), 1);
        assertFalse(rate.isFinishing());
        DataService.ServerSvrID = served;
        click(rate, R.id.endB);
        answer(waitAlert(), 1);
        assertTrue(host.waitUntil(rate::isFinishing, 5000));
        // A second rating for the same trip is refused with "false".
        assertEquals("false", DataService.post("star", "id=" + DataService.idS + "&star=9.0&svr=" + served + "&des=", 0));
    }

    @Test
    public void callShareCentreAndCancel() throws Exception {
        ServiceActivity svc = inService(signUp(newMobile()), 0, 0, 30.1650, 55.1250, "");
        int svr = DataService.svrID;
        svc.callClick(null);
        host.settle();
        assertEquals("tel:0" + DataService.driverMobile, host.outside.get(host.outside.size() - 1).getDataString());
        click(svc, R.id.shareI);
        answer(waitAlert(), 1);
        Intent share = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        // The share link is the service id, then idS, then idS's length: id 17 with idS "ab" gives
        // "?id=17ab2".
        String link = DataService.senSvrLink + "?id=" + svr + DataService.idS + DataService.idS.length();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        assertTrue(call(link.substring(link.indexOf("/mc/"))).contains(DataService.driverPelak));
        assertTrue(host.waitUntil(() -> svc.dLat > 0, 5000));
        // Moves the map away so driverPosClick has to recentre it on the driver.
        svc.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(30.0, 55.0));
        double driverLat = svc.dLat;
        svc.driverPosClick(null);
        assertTrue(host.waitUntil(() -> near(driverLat, svc.mapView.getMapCenter().getLatitude()), 5000));
        svc.cancelClick(null);
        answer(waitAlert(), 1);
        assertTrue(host.waitUntil(svc::isFinishing, 5000));
        assertFalse(DataService.serviceStarted);
        // Cancelling the same trip again returns "nosvr", so the cancel above reached the server.
        assertEquals("nosvr", DataService.post("cancel", "svr=" + svr + "&id=" + DataService.idS + "&did=0", 0));
    }

    @Test
    public void aRecreatedServiceScreenStopsItsOldPoller() throws Exception {
        inService(signUp(newMobile()), 0, 0, 30.2500, 55.2500, "");
        List<String> old = busyWorkers();
        // Keeps only executor threads, which the default thread factory names "pool-N-thread-M".
        old.removeIf(n -> !n.startsWith("pool-"));
        host.stack.get(host.stack.size() - 1).recreate();
        // After recreation, none of the old threads may still be busy, while the service stays
        // marked as started.
        assertTrue(host.waitUntil(() -> busyWorkers().stream().noneMatch(old::contains), 3000));
        assertTrue(DataService.serviceStarted);
    }

    @Test
    public void anEndFromTheOtherSideClosesTheScreen() throws Exception {
        ServiceActivity svc = inService(signUp(newMobile()), 0, 0, 30.1650, 55.1250, "");
        // Status 3 from the test endpoint ends the trip with an alert that closes the screen.
        assertEquals("true", call("/test/dend?svr=" + DataService.svrID + "&status=3"));
        answer(waitAlert(), 1);
        assertTrue(svc.isFinishing());

        ServiceActivity second = inService(host.waitFor(Choose.class, 5000), 0, 0, 30.1650, 55.1250, "");
        assertEquals("true", call("/test/dend?svr=" + DataService.svrID + "&status=5"));
        answer(waitAlert(), 1);
        assertTrue(second.isFinishing());
        // Status 5 also closes the screen, but leaves no rating screen on top.
        assertFalse(host.top() instanceof starActivity);
    }

    @Test
    public void payingForTheServiceWithDiscountBalanceAndGateway() throws Exception {
        ServiceActivity svc = inService(signUp(newMobile()), 0, 0, 30.1650, 55.1250, "1234");
        int svr = DataService.svrID;
        // Due is finalPrice less 10% for the code, rounded to hundreds. For example, 45250 × 0.9 =
        // 40725, and round(407.25) × 100 = 40700.
        double due = 100 * Math.round(DataService.finalPrice * 0.9 / 100);
        click(svc, R.id.payB);
        assertTrue(host.waitUntil(() -> shown(svc, R.id.payStartL), 5000));
        // The first payB opens top-up mode, pre-filled with 10000. An amount of 500 is refused.
        assertTrue(svc.isCharge);
        assertEquals("10000", text(svc, R.id.priceE));
        type(svc, R.id.priceE, "500");
        click(svc, R.id.paydueB);
        answer(waitAlert(), 1);

        call("/test/pay?paid=1");
        type(svc, R.id.priceE, "200000");
        click(svc, R.id.paydueB);
        PayActivity pay = host.waitFor(PayActivity.class, 5000);
        // The gateway URL carries ten times the amount plus the service id, so 200000 becomes
        // p=2000000.0.
        assertTrue(shadowOf((WebView) pay.findViewById(R.id.webView1)).getLastLoadedUrl()
                .endsWith("?p=2000000.0&id=" + DataService.idS + "&t=2&svr=" + svr));
        payPage(pay);
        call("/test/pay?paid=0");
        answer(waitAlert(), 1);
        host.waitFor(ServiceActivity.class, 5000);

        click(svc, R.id.payB);
        // Once the balance is topped up, payB opens debt mode pre-filled with the due amount.
        assertTrue(host.waitUntil(() -> shown(svc, R.id.payStartL) && !svc.isCharge, 5000));
        assertEquals(String.valueOf(Math.round(due)), text(svc, R.id.priceE));
        type(svc, R.id.priceE, "300000");
        click(svc, R.id.paydueB);
        // 300000 is refused with an alert and the form stays open. Only the exact due amount is
        // accepted.
        answer(waitAlert(), 1);
        assertTrue(shown(svc, R.id.payStartL));
        type(svc, R.id.priceE, String.valueOf(Math.round(due)));
        click(svc, R.id.paydueB);
        answer(waitAlert(), 1);
        assertFalse(shown(svc, R.id.payStartL));
        JSONObject debt = new JSONObject(DataService.post("mudebt", "id=" + DataService.idS + "&svr=" + svr, 0));
        assertEquals(due, debt.getDouble("pay"), 0);
        // The server records the due amount as paid and leaves 200000 minus due as the balance.
        assertEquals(200000 - due, debt.getDouble("b"), 0);
        DataService.post("cancel", "svr=" + svr + "&id=" + DataService.idS + "&did=0", 0);
    }

    @Test
    public void anUnpaidGatewayPageShowsTheFailure() throws Exception {
        ServiceActivity svc = inService(signUp(newMobile()), 0, 0, 30.1650, 55.1250, "");
        int svr = DataService.svrID;
        click(svc, R.id.payB);
        assertTrue(host.waitUntil(() -> shown(svc, R.id.payStartL), 5000));
        click(svc, R.id.paydueB);
        PayActivity pay = host.waitFor(PayActivity.class, 5000);
        // With no paid flag, the gateway page fails, its screen closes and the balance stays 0.
        payPage(pay);
        answer(waitAlert(), 1);
        assertTrue(pay.isFinishing());
        assertEquals(0, new JSONObject(DataService.post("mudebt", "id=" + DataService.idS + "&svr=" + svr, 0)).getDouble("b"), 0);
        DataService.post("cancel", "svr=" + svr + "&id=" + DataService.idS + "&did=0", 0);
    }
}
