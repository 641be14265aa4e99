/*
 * Tests the trip screen CabStart and the car search SearchCar, driving them through host and the
 * helpers inherited from AppTest, and reading the outcome from DataService's static fields and
 * from the server's "report" reply. Expected fares are worked out apart from the app: leg prices
 * one leg from the Directions reply, round brings it to whole thousands, and fareIs polls until
 * DataService.finalPrice equals that exact value. Most tests start from trip(30.1400, 55.1210),
 * then press buttons or call click handlers, waiting with host.waitFor for the expected activity
 * to be on top before touching it. pricingRules instead fills the tariff arrays by hand and calls
 * the pricing methods directly.
 */
package com.melrevio.TaxiMohajerBabak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import android.location.Location;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class TripTest extends AppTest {

    /** The fare of one leg by the first car type's tariff, from the Directions stand-in's distance and time. */
    static double leg(double lat1, double lng1, double lat2, double lng2) throws Exception {
        // The reply is read whole as UTF-8 and only routes[0].legs[0] is used, which is the shape
        // Servers.directions builds.
        try (InputStream in = new URL("http://maps.googleapis.com/maps/api/directions/json?origin=" + lat1 + "," + lng1
                + "&destination=" + lat2 + "," + lng2).openStream()) {
            JSONObject l = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
            double km = l.getJSONObject("distance").getInt("value") / 1000.0;
            // The start price 30000 includes 2 km. Each further km costs 8000, or 6000 for the
            // whole excess once the leg is 20 km or more, and each minute of driving adds 500. For
            // 5 km and 600 s: 30000 + 3 × 8000 + 600 × 500 / 60 = 59000.
            return 30000 + Math.max(0, km - 2) * (km >= 20 ? 6000 : 8000) + l.getJSONObject("duration").getInt("value") * 500 / 60.0;
        }
    }

    static double round(double price) {
        // Rounds to the nearest thousand, with halves going up: 123456 gives 123000 and 88500
        // gives 89000.
        return Math.round(price / 1000) * 1000.0;
    }

    boolean fareIs(double expected) {
        // The comparison is exact, so the expected value must already be rounded the way the app
        // rounds; the check is repeated for up to 5000 ms.
        return host.waitUntil(() -> DataService.finalPrice == expected, 5000);
    }

    ListView popupList() {
        // Takes the most recent popup window and follows the first child down to a ListView; a
        // level that is neither a ListView nor a ViewGroup ends in a ClassCastException.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(content instanceof ListView))
            content = ((ViewGroup) content).getChildAt(0);
        return (ListView) content;
    }

    SearchCar requestCar(CabStart start) {
        // Presses OK, answers the confirmation with choice 1, and waits up to 5 s for a SearchCar
        // on top.
        click(start, R.id.okB);
        answer(waitAlert(), 1);
        return host.waitFor(SearchCar.class, 5000);
    }

    @Test
    public void theFareFollowsTheTripOptions() throws Exception {
        CabStart start = trip(30.1400, 55.1210);
        // base prices the leg between the origin and destination now held in DataService. It stays
        // unrounded because each option is expected to multiply before rounding.
        double base = leg(DataService.fromLat, DataService.fromLng, DataService.toLat, DataService.toLng);
        assertTrue(fareIs(round(base)));
        assertTrue(text(start, R.id.dollerT).contains(DataService.format.format(round(base))));
        start.willBackClick(null);
        // The multiplier comes before rounding: a base of 59000 gives round(88500) = 89000, not
        // round(59000) × 1.5 = 88500.
        assertTrue(fareIs(round(base * 1.5)));
        // The return trip is switched off first so the hurry factor is checked alone. A second
        // hurryClick switches hurry off again, and the fare must fall back to the plain rounded
        // base.
        start.willBackClick(null);
        start.hurryClick(null);
        assertTrue(fareIs(round(base * 1.3)));
        start.hurryClick(null);
        assertTrue(fareIs(round(base)));
        start.minClick(null);
        // minClick opens a popup list of waiting times. Picking item 1 must add 10000 after
        // rounding, so the total is round(base) + 10000.
        ListView stops = popupList();
        assertEquals("10 \u062f\u0642\u064a\u0642\u0647", stops.getAdapter().getItem(1).toString());
        stops.performItemClick(stops.getAdapter().getView(1, null, stops), 1, 1);
        assertEquals(0, DataService.minInc);
        assertTrue(fareIs(round(base) + 10000));
        // Clearing finalPrice before the label click shows that the click computes the fare again,
        // rather than leaving the last value in place.
        DataService.finalPrice = 0;
        click(start, R.id.dollerT);
        assertTrue(fareIs(round(base) + 10000));
    }

    @Test
    public void pricingRules() {
        // Built directly rather than through trip and only recorded in host.opened. The arrays
        // below hold one entry per position in carTypIds.
        CabStart start = Robolectric.buildActivity(CabStart.class).setup().get();
        host.opened.add(start);
        DataService.carTypIds = new int[]{1, 3};
        DataService.totalPrice = new String[]{"", "-5:25000-10:40000-"};
        DataService.carTypStartPrice = new double[]{30000, 20000};
        DataService.carTypMinKM = new double[]{2, 2};
        DataService.carTypKmPrice = new double[]{8000, 5000};
        DataService.carTypExtraKM = new double[]{20, 20};
        DataService.carTypExtraKMPrice = new double[]{6000, 4000};
        DataService.carTypMinPrice = new double[]{600, 300};
        DataService.carTypBackInc = new double[]{50, 0};
        DataService.carTypNightInc = new double[]{0, 0};
        DataService.carTypNightStart = new int[]{0, 0};
        DataService.carTypNightEnd = new int[]{0, 0};
        // The expectations show carType holding an id (1, then 3), while the tariff arrays are
        // read at that id's position in carTypIds.
        DataService.carType = 1;
        // 30000 + (5 − 2) × 8000 + 600 × 600 / 60, the time part coming from carTypMinPrice.
        assertEquals(30000 + 8000 * 3 + 6000, start.calcPrice(5, 600), 0.001);
        // At 25 km the carTypExtraKM limit of 20 is reached, so all 23 km past the included two
        // are charged at 6000, not only the 5 km beyond 20.
        assertEquals(30000 + 6000 * 23 + 6000, start.calcPrice(25, 600), 0.001);
        // 1 km is under the 2 km minimum, so only the start price and the time charge remain.
        assertEquals(30000 + 6000, start.calcPrice(1, 600), 0.001);
        DataService.carType = 3;
        // Type 3 uses its table "-5:25000-10:40000-". 7 km falls in the band up to 10 km and costs
        // a flat 40000, while 12 km lies past the last band and gives 0.
        assertEquals(40000, start.calcPrice(7, 900), 0);
        assertEquals(0, start.calcPrice(12, 900), 0);

        DataService.carType = 1;
        // With isrial false the fare is rounded to thousands (123456 to 123000), with isrial true
        // to ten thousands (120000), and with isothercurency to whole units (123.4 to 123).
        DataService.isrial = false;
        start.showPriceInUI(123456, -1);
        assertEquals(123000, DataService.finalPrice, 0);
        DataService.isrial = true;
        start.showPriceInUI(123456, -1);
        assertEquals(120000, DataService.finalPrice, 0);
        DataService.isothercurency = true;
        start.showPriceInUI(123.4, -1);
        assertEquals(123, DataService.finalPrice, 0);
        DataService.isothercurency = false;
        DataService.isrial = false;
        // roundto500 is expected to give 125000 for 123456, 130000 for 127400 and 120000 for
        // 121600.
        DataService.roundto500 = true;
        start.showPriceInUI(123456, -1);
        assertEquals(125000, DataService.finalPrice, 0);
        start.showPriceInUI(127400, -1);
        assertEquals(130000, DataService.finalPrice, 0);
        start.showPriceInUI(121600, -1);
        assertEquals(120000, DataService.finalPrice, 0);
        DataService.roundto500 = false;
        // A 20 percent night increase over hours 0 to 24 covers the current hour, so 100000
        // becomes 120000.
        DataService.carTypNightInc[0] = 20;
        DataService.carTypNightEnd[0] = 24;
        start.showPriceInUI(100000, -1);
        assertEquals(120000, DataService.finalPrice, 0);
        // The window now starts at the next hour, wrapped with % 24, and lasts one hour, so the
        // current hour lies outside it and no increase applies.
        DataService.carTypNightStart[0] = (java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) + 1) % 24;
        DataService.carTypNightEnd[0] = DataService.carTypNightStart[0] + 1;
        start.showPriceInUI(100000, -1);
        assertEquals(100000, DataService.finalPrice, 0);
        DataService.carTypNightInc[0] = 0;
        // With lyoff 10 the label must lead with 110,000, ten percent above the charged 100,000,
        // and must also show 100,000.
        DataService.lyoff = 10;
        start.showPriceInUI(100000, -1);
        assertTrue(text(start, R.id.dollerT).startsWith("\u06a9\u0631\u0627\u064a\u0647: 110,000"));
        assertTrue(text(start, R.id.dollerT).contains("100,000"));
        DataService.lyoff = 0;

        DataService.fromLat = 30.2001;
        DataService.fromLng = 55.2001;
        DataService.toLat = 30.2499;
        DataService.toLng = 55.2502;
        DataService.isStaticPoints = true;
        // Each entry is id-lat-lng, and the id is carried in the Location's speed field. The rule
        // "[1-2]45000" prices a trip from point 1 to point 2, and the origin and destination set
        // above lie a few metres from those points.
        for (String p : new String[]{"1-30.2-55.2", "2-30.25-55.25"}) {
            String[] f = p.split("-");
            Location l = new Location("gps");
            l.setLatitude(Double.parseDouble(f[1]));
            l.setLongitude(Double.parseDouble(f[2]));
            l.setSpeed(Float.parseFloat(f[0]));
            DataService.ourpointLocs.add(l);
        }
        DataService.prices.add("[1-2]45000");
        start.calcShowPrice();
        assertEquals(45000, DataService.finalPrice, 0);
        DataService.isStaticPoints = false;
        // With directCalc the expected fare is calcPrice on the straight-line distance in km, with
        // km / 5 × 60 × 4 as the time argument (240 for 5 km), then rounded to thousands.
        DataService.directCalc = true;
        start.calcShowPrice();
        Location a = new Location("gps");
        a.setLatitude(30.2001);
        a.setLongitude(55.2001);
        Location b = new Location("gps");
        b.setLatitude(30.2499);
        b.setLongitude(55.2502);
        double km = a.distanceTo(b) / 1000;
        assertEquals(round(start.calcPrice(km, km / 5 * 60 * 4)), DataService.finalPrice, 0);
        // Without a destination the fare is 0 and the label shows the fixed text of the assertion.
        DataService.toLat = 0;
        start.calcShowPrice();
        assertEquals(0, DataService.finalPrice, 0);
        assertEquals("\u06a9\u0631\u0627\u064a\u0647: \u0628\u0631\u0627\u0628\u0631 \u062a\u0639\u0631\u0641\u0647", text(start, R.id.dollerT));
    }

    @Test
    public void removingTheSecondDestinationIsPricedAfterTheAnswer() throws Exception {
        CabStart start = trip(30.1400, 55.1210);
        start.dest2Click(null);
        moveTo(host.waitFor(Choose.class, 5000), 30.1450, 55.1000);
        click(host.top(), R.id.okB);
        host.waitFor(CabStart.class, 5000);
        double one = round(leg(DataService.fromLat, DataService.fromLng, DataService.toLat, DataService.toLng));
        // The two legs are added before rounding, so the total is rounded once rather than leg by
        // leg.
        assertTrue(fareIs(round(leg(DataService.fromLat, DataService.fromLng, DataService.toLat, DataService.toLng)
                + leg(DataService.toLat, DataService.toLng, DataService.to2Lat, DataService.to2Lng))));
        double two = DataService.finalPrice;
        start.dest2Click(null);
        // A condition that never holds turns waitUntil into a 300 ms wait; the fare must not
        // change while the question is still open.
        host.waitUntil(() -> false, 300);
        assertEquals(two, DataService.finalPrice, 0);
        // Only answering choice 1 clears to2Lat and brings back the one-leg fare.
        answer(waitAlert(), 1);
        assertEquals(0, DataService.to2Lat, 0);
        assertTrue(fareIs(one));
    }

    @Test
    public void aRequestedCarIsAssignedAndTheServiceOpens() throws Exception {
        CabStart start = trip(30.1400, 55.1210);
        // The fare must exist before the request, since the server's record is compared with it.
        assertTrue(host.waitUntil(() -> DataService.finalPrice > 0, 5000));
        double fare = DataService.finalPrice;
        type(start, R.id.adrE, "Kuche 5");
        requestCar(start);
        // The longer wait allows for the server's delayed svr3check and pos replies.
        host.waitFor(ServiceActivity.class, 8000);
        assertTrue(DataService.serviceStarted);
        assertFalse(DataService.driverName.isEmpty());
        // The first row of the report is the request just made; its price, address and driver name
        // must match what the app holds.
        JSONObject svr = new JSONObject(DataService.post("report", "id=" + DataService.idS, 0)).getJSONArray("r").getJSONObject(0);
        assertEquals(fare, svr.getDouble("FinalPrice"), 0);
        assertEquals("Kuche \u06f5", svr.getString("FromAddress"));
        assertEquals(DataService.driverName, svr.getString("Name"));
    }

    @Test
    public void noFreeCarOffersACallToSupport() throws Exception {
        CabStart start = trip(30.1400, 55.1210);
        // A second user is registered, verified with the code from sms, and books a car of type 4
        // near the trip's origin. The second svr3check is expected to report res 1 before this
        // user asks for the same car type.
        String m = newMobile();
        DataService.post("reg", "m=" + m + "&p=secret1&name=Other", 0);
        String other = String.valueOf(new JSONObject(DataService.post("verify", "m=" + m + "&name=" + sms(m), 0)).getInt("id"));
        String ask = "fromlat=30.1255&fromlng=55.1122&tolat=0&tolng=0&to2lat=0&to2lng=0&t=4&price=0&id=" + other;
        int van = new JSONObject(DataService.post("svr3", ask, 0)).getInt("id");
        DataService.post("svr3check", "id=" + other + "&svrid=" + van, 0);
        assertEquals(1, new JSONObject(DataService.post("svr3check", "id=" + other + "&svrid=" + van, 0)).getInt("res"));
        DataService.carType = 4;
        SearchCar search = requestCar(start);
        AlertDialog noCar = waitAlert();
        // The other booking is cancelled only after the no-car alert has appeared, so it cannot
        // change that answer.
        DataService.post("cancel", "svr=" + van + "&id=" + other + "&did=0", 0);
        // Choice 2 must send a dial intent for the support number out of the app, as the last
        // intent recorded in host.outside, and must close the search.
        answer(noCar, 2);
        Intent dial = host.outside.get(host.outside.size() - 1);
        assertEquals("tel:" + DataService.supportCall, dial.getDataString());
        assertTrue(search.isFinishing());
    }

    @Test
    public void aUserWhoCancelledTooOftenIsRefused() throws Exception {
        CabStart start = trip(30.1400, 55.1210);
        // Three bookings are made and cancelled directly on the server, each cancel answering
        // "true", before the app asks for a car.
        for (int i = 0; i < 3; i++) {
            JSONObject r = new JSONObject(DataService.post("svr3", "fromlat=30.1255&fromlng=55.1122&tolat=0&tolng=0&to2lat=0&to2lng=0&t=1&price=0&id=" + DataService.idS, 0));
            assertEquals("true", DataService.post("cancel", "svr=" + r.getInt("id") + "&id=" + DataService.idS + "&did=0", 0));
        }
        SearchCar search = requestCar(start);
        answer(waitAlert(), 1);
        assertTrue(search.isFinishing());
        assertFalse(DataService.serviceStarted);
    }

    SearchCar waiting(CabStart start) {
        SearchCar search = requestCar(start);
        // The search counts as waiting once svrID is positive.
        assertTrue(host.waitUntil(() -> DataService.svrID > 0, 5000));
        return search;
    }

    @Test
    public void cancellingTheSearch() throws Exception {
        CabStart start = trip(30.1400, 55.1210);
        SearchCar search = waiting(start);
        int svr = DataService.svrID;
        // A full back press, down and then up, must raise a question rather than close the search.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = waitAlert();
        assertFalse(search.isFinishing());
        answer(ask, 1);
        host.waitFor(CabStart.class, 5000);
        assertEquals(0, DataService.svrID);
        // Cancelling the same service again must give "nosvr" within 3 s, so the app has already
        // cancelled it on the server; polling allows for that cancel still being under way.
        assertTrue(host.waitUntil(() -> DataService.post("cancel", "svr=" + svr + "&id=" + DataService.idS + "&did=0", 0).equals("nosvr"), 3000));
        assertFalse(DataService.serviceStarted);
    }

    @Test
    public void inAHurryRaisesTheFareAndReturnsToTheTrip() throws Exception {
        CabStart start = trip(30.1400, 55.1210);
        assertTrue(host.waitUntil(() -> DataService.finalPrice > 0, 5000));
        double fare = DataService.finalPrice;
        SearchCar search = waiting(start);
        click(search, R.id.hurryB);
        answer(waitAlert(), 1);
        assertTrue(DataService.hurry);
        // myFinalPrice holds the raised fare as String.valueOf of a double, for example "77000.0"
        // for round(59000 × 1.3) = round(76700).
        assertEquals(String.valueOf(round(fare * 1.3)), DataService.myFinalPrice);
        host.waitFor(CabStart.class, 5000);
        assertEquals("\u0639\u062c\u0644\u0647 \u062f\u0627\u0631\u0645", text(start, R.id.hurryB));
        assertTrue(fareIs(round(fare * 1.3)));
        assertTrue(host.waitUntil(() -> busyWorkers().isEmpty(), 5000));
    }

    @Test
    public void aSearchThatRunsOutSaysSo() throws Exception {
        CabStart start = trip(30.1400, 55.1210);
        SearchCar search = waiting(start);
        // Setting cnt to 5 brings the countdown near its end, so the give-up alert comes soon.
        search.cnt = 5;
        waitAlert();
        assertFalse(DataService.serviceStarted);
        assertTrue(host.waitUntil(() -> !search.progDialog.isShowing(), 5000));
        // The four checks expect myRunnable to show cnt − 1 in minutes and seconds: 71 gives 70 s,
        // "01:10", and 10 gives 9 s, "00:09".
        search.cnt = 71;
        search.myRunnable.run();
        assertEquals("01:10", text(search, R.id.timerT));
        search.cnt = 61;
        search.myRunnable.run();
        assertEquals("01:00", text(search, R.id.timerT));
        search.cnt = 11;
        search.myRunnable.run();
        assertEquals("00:10", text(search, R.id.timerT));
        search.cnt = 10;
        search.myRunnable.run();
        assertEquals("00:09", text(search, R.id.timerT));
    }

    @Test
    public void reservingForLaterClearsTheTripAndOpensOnePicker() throws Exception {
        CabStart start = trip(30.1400, 55.1210);
        start.reserveClick(null);
        Reserve reserve = host.waitFor(Reserve.class, 5000);
        // Reserve opens at 12:30, the time the report later carries.
        assertEquals("12", text(reserve, R.id.hourE));
        assertEquals("30", text(reserve, R.id.minE));
        reserve.t2Click(null);
        click(reserve, R.id.endB);
        // Two alerts are answered with choice 1 before the origin picker (type 1) opens.
        answer(waitAlert(), 1);
        answer(waitAlert(), 1);
        Choose origin = host.waitFor(Choose.class, 5000);
        assertEquals(1, origin.type);
        // Two activities on the stack means one picker was opened, not two. The origin must be
        // cleared, and the latest toast must not be the text in the assertion.
        assertEquals(2, host.stack.size());
        assertEquals(0, DataService.fromLat, 0);
        assertNotEquals("\u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0631\u06af\u0634\u062a \u0631\u0627 \u0628\u0632\u0646\u064a\u062f",
                ShadowToast.getTextOfLatestToast());
        JSONObject svr = new JSONObject(DataService.post("report", "id=" + DataService.idS, 0)).getJSONArray("r").getJSONObject(0);
        assertEquals("12:30", svr.getString("Time"));
    }

    @Test
    public void aReservationSavedWhileItsScreenIsAwayStillClosesIt() throws Exception {
        CabStart start = trip(30.1400, 55.1210);
        start.reserveClick(null);
        click(host.waitFor(Reserve.class, 5000), R.id.endB);
        AlertDialog confirm = waitAlert();
        // The top activity is paused before the confirmation is answered, so the save completes
        // while its screen is away. It must still open the origin picker, show no serverErrFull
        // toast, and leave exactly one booking in the report.
        host.stack.get(host.stack.size() - 1).pause();
        answer(confirm, 1);
        assertEquals(1, host.waitFor(Choose.class, 5000).type);
        assertFalse(ShadowToast.showedToast(start.getString(R.string.serverErrFull)));
        assertEquals(1, new JSONObject(DataService.post("report", "id=" + DataService.idS, 0)).getJSONArray("r").length());
    }

    @Test
    public void backOnTheTripScreenAsksThenPicksTheDestinationAgain() throws Exception {
        CabStart start = trip(30.1400, 55.1210);
        // Back on the trip screen raises a question. Choice 1 must open the destination picker
        // (type 2), clearing toLat and keeping the origin.
        start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(waitAlert(), 1);
        Choose destination = host.waitFor(Choose.class, 5000);
        assertEquals(2, destination.type);
        assertEquals(0, DataService.toLat, 0);
        assertTrue(DataService.fromLat > 0);
    }

    @Test
    public void goodsDetailsAndDiscountCodeGoWithTheRequest() throws Exception {
        Choose origin = signUp(newMobile());
        // Typ3Click switches the origin screen to goods. The trip screen must then show
        // filtterMotorL and moreMotorT, and moreT reveals filtterL with the discount field.
        origin.Typ3Click(null);
        click(origin, R.id.okB);
        moveTo(host.waitFor(Choose.class, 5000), 30.1400, 55.1210);
        click(host.top(), R.id.okB);
        CabStart start = host.waitFor(CabStart.class, 5000);
        assertTrue(shown(start, R.id.filtterMotorL));
        assertTrue(shown(start, R.id.moreMotorT));
        type(start, R.id.weightE, "20");
        type(start, R.id.valueE, "5000000");
        click(start, R.id.moreT);
        assertTrue(shown(start, R.id.filtterL));
        type(start, R.id.offE, "1234");
        requestCar(start);
        // The discount code is expected as a number and the weight as the typed text.
        assertEquals(1234, DataService.offCode);
        assertEquals("20", DataService.weight);
        host.waitFor(ServiceActivity.class, 8000);
    }
}
