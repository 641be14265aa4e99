/*
 * Robolectric tests for the map screens. They cover picking an origin and a destination on Choose,
 * jumping to the GPS position, a second destination, a trip with no destination, searching
 * addresses by text and by voice, managing saved places, and the back key. Most tests start from a
 * fresh sign-up. They drive the activities through clicks or by calling click handlers directly.
 * Because server replies and screen changes arrive asynchronously, results are polled with
 * host.waitUntil and host.waitFor. State that moves between screens lives in static DataService
 * fields, so tests check those fields as well as the visible text.
 */
package com.melrevio.TaxiMohajerBabak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class MapTest extends AppTest {

    /**
     * Returns the resource id the marker's icon drawable was created from, read through its
     * Robolectric shadow. Tests compare it with R.mipmap ids to tell car, motor and destination
     * markers apart.
     */
    static int icon(Marker m) {
        return shadowOf(m.getIcon()).getCreatedFromResId();
    }

    @Test
    public void originShowsTheAddressAndTheNearbyCarsOfTheChosenType() throws Exception {
        Choose c = signUp(newMobile());
        assertTrue(host.waitUntil(() -> text(c, R.id.addressT).equals("\u0645\u06cc\u062f\u0627\u0646 \u0627\u0645\u0627\u0645"), 5000));
        // Asks the "near" endpoint directly for car type 1 at the starting coordinates. The
        // screen's price label and marker list must then agree with this driver count.
        int cars = new JSONObject(DataService.post("near", "t=1&x=30.125467&y=55.112211&id=" + DataService.idS, 0))
                .getJSONArray("drivers").length();
        assertTrue(cars > 0);
        // The label is the count, a space and a string resource, so 4 drivers gives "4 " followed
        // by that text.
        assertTrue(host.waitUntil(() -> text(c, R.id.priceT).equals(cars + " " + c.getString(R.string.mac30Persent)), 8000));
        assertEquals(cars, c.nearMarker.size());
        assertEquals(R.mipmap.pos_car2, icon(c.nearMarker.get(0)));
        // Switching to type 3 refreshes the markers. The wait checks for an empty list first so
        // get(0) is never called while the list is being refilled.
        c.Typ3Click(null);
        assertEquals(3, DataService.carType);
        assertTrue(host.waitUntil(() -> !c.nearMarker.isEmpty() && icon(c.nearMarker.get(0)) == R.mipmap.pos_motor2, 8000));
        // Recentring the map must trigger a new address lookup, whose text replaces the first one.
        moveTo(c, 30.1320, 55.1050);
        assertTrue(text(c, R.id.addressT).startsWith("\u067e\u0627\u0631\u06a9 \u0645\u0644\u062a"));
        click(c, R.id.okB);
        // Confirming the origin opens a second Choose in destination mode (type 2).
        Choose destination = host.waitFor(Choose.class, 5000);
        assertEquals(2, destination.type);
        // Once the origin screen is destroyed, its position timer is nulled and its Timer is
        // cancelled. A cancelled java.util.Timer throws IllegalStateException on schedule, which
        // is what the assertThrows below relies on.
        assertTrue(host.waitUntil(c::isDestroyed, 5000));
        assertNull(c.posTimer);
        assertThrows(IllegalStateException.class, () -> c.timer.schedule(new java.util.TimerTask() {
            public void run() {
            }
        }, 0));
        // The confirmed origin is kept in DataService for the later screens.
        assertTrue(near(30.1320, DataService.fromLat));
        assertTrue(DataService.fromAddress.startsWith("\u067e\u0627\u0631\u06a9"));
    }

    @Test
    public void myPositionAndTheOfferToJumpThere() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Grants fine location and enables the GPS provider on the shadows so the app can receive
        // simulated fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Choose c = signUp(newMobile());
        // Before any fix arrives, the button only shows the "not found yet" toast.
        c.myposClick(null);
        assertEquals(c.getString(R.string.gpsNotFindYet), ShadowToast.getTextOfLatestToast());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.1400);
        fix.setLongitude(55.1210);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix reaches the app's listener once the looper settles, which fills
        // DataService.myLat.
        shadowOf(lm).simulateLocation(fix);
        host.settle();
        assertTrue(near(30.1400, DataService.myLat));
        // The fix raises an alert offering to move the map. Answering with button 2 leaves the map
        // on its starting centre, as the next assertion shows.
        answer(waitAlert(), 2);
        // The condition is never true, so this is a plain 600 ms pause.
        host.waitUntil(() -> false, 600);
        assertTrue(near(30.125467, c.mapView.getMapCenter().getLatitude()));
        // With a fix now known, the button shows the "your position" toast and recentres on the
        // fix.
        c.myposClick(null);
        assertEquals(c.getString(R.string.yourpos), ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitUntil(() -> near(30.1400, c.mapView.getMapCenter().getLatitude()), 5000));
    }

    @Test
    public void destinationsAreStoredAndShownWithANewMapImage() throws Exception {
        // Builds a full trip to this destination and returns the CabStart screen that summarises
        // it.
        CabStart start = trip(30.1180, 55.1230);
        assertTrue(DataService.toAddress.startsWith("\u062a\u0631\u0645\u06cc\u0646\u0627\u0644"));
        assertTrue(text(start, R.id.toT).contains(DataService.toAddress));
        assertTrue(text(start, R.id.fromT).contains(DataService.fromAddress));
        assertTrue(host.waitUntil(() -> DataService.svrBm != null, 8000));
        // Keeps the current map image so the check below can prove it is later replaced.
        android.graphics.Bitmap first = DataService.svrBm;
        // Adding a second destination opens Choose in type 3, which shows the first destination
        // with the pos_to icon.
        start.dest2Click(null);
        Choose second = host.waitFor(Choose.class, 5000);
        assertEquals(3, second.type);
        assertEquals(R.mipmap.pos_to, icon(second.toMarker));
        moveTo(second, 30.1050, 55.1280);
        second.okClick(null);
        Marker to2 = null;
        // Searches the overlays for the second destination marker, identified by its pos_to2 icon.
        for (Overlay o : second.mapView.getOverlays())
            if (o instanceof Marker && icon((Marker) o) == R.mipmap.pos_to2)
                to2 = (Marker) o;
        assertNotNull(to2);
        assertTrue(near(30.1050, to2.getPosition().getLatitude()));
        // Right after confirming, DataService.svrBm no longer refers to the first image.
        assertFalse(first == DataService.svrBm);
        host.waitFor(CabStart.class, 5000);
        assertTrue(near(30.1050, DataService.to2Lat));
        // A new image, distinct from the first, must then be fetched.
        assertTrue(host.waitUntil(() -> DataService.svrBm != null && DataService.svrBm != first, 8000));
    }

    @Test
    public void noDestinationIsPricedAsPerTariff() throws Exception {
        Choose origin = signUp(newMobile());
        click(origin, R.id.okB);
        Choose destination = host.waitFor(Choose.class, 5000);
        // The destination screen offers a "no destination" button.
        assertTrue(shown(destination, R.id.freeB));
        click(destination, R.id.freeB);
        CabStart start = host.waitFor(CabStart.class, 5000);
        // With no destination, the address is "-", the coordinates stay 0 and finalPrice stays 0,
        // yet a price text is still shown.
        assertEquals("-", DataService.toAddress);
        assertEquals(0, DataService.toLat, 0);
        assertTrue(text(start, R.id.dollerT).length() > 0);
        assertEquals(0, DataService.finalPrice, 0);
    }

    @Test
    public void addressSearchByTextAndByVoice() throws Exception {
        Choose c = signUp(newMobile());
        c.searchClick(null);
        SearchAddressActivity search = host.waitFor(SearchAddressActivity.class, 5000);
        type(search, R.id.searchBox, "\u067e\u0627");
        search.searchClick(null);
        // A two-character query leaves the result list hidden.
        assertFalse(shown(search, R.id.list));
        type(search, R.id.searchBox, "\u0628\u0648\u0644\u0648\u0627\u0631 \u0646\u06cc\u0633\u062a");
        search.searchClick(null);
        // Waits for the no-result message. Checking it is not the ok string skips any interim
        // text.
        host.waitUntil(() -> text(search, R.id.msgT).length() > 0 && search.places.isEmpty() && !text(search, R.id.msgT).equals(search.getString(R.string.ok)), 5000);
        assertTrue(host.waitUntil(() -> shown(search, R.id.msgT) && !shown(search, R.id.list) && search.places.isEmpty(), 5000));
        type(search, R.id.searchBox, "\u067e\u0627\u0631\u06a9");
        search.searchClick(null);
        assertTrue(host.waitUntil(() -> shown(search, R.id.list), 5000));
        // This query must match exactly one place. Picking it returns to Choose centred on that
        // place.
        assertEquals(1, search.places.size());
        pick(search, 0);
        host.waitFor(Choose.class, 5000);
        assertTrue(host.waitUntil(() -> near(30.1320, c.mapView.getMapCenter().getLatitude()), 5000));

        ArrayList<String> said = new ArrayList<>();
        said.add("\u062a\u0631\u0645\u06cc\u0646\u0627\u0644");
        // Simulates a speech recognition result arriving on request code 1. The spoken text should
        // open a new search screen already showing matches.
        shadowOf(c).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", said));
        host.settle();
        SearchAddressActivity voice = host.waitFor(SearchAddressActivity.class, 5000);
        assertTrue(host.waitUntil(() -> shown(voice, R.id.list), 5000));
        assertTrue(voice.places.get(0).address.startsWith(said.get(0)));
    }

    @Test
    public void savedPlacesAreAddedRenamedMovedDeletedAndKept() throws Exception {
        Choose c = signUp(newMobile());
        c.menu3Click(null);
        Places places = host.waitFor(Places.class, 5000);
        assertTrue(shown(places, R.id.msgT));
        // The add button on Places opens Choose in type 4, used to pin a saved place.
        click(places, R.id.payb);
        Choose pickPlace = host.waitFor(Choose.class, 5000);
        assertEquals(4, pickPlace.type);
        moveTo(pickPlace, 30.1100, 55.1150);
        click(pickPlace, R.id.okB);
        host.waitFor(Places.class, 5000);
        // One place is stored after confirming the pin.
        assertEquals(1, DataService.places.size());
        assertTrue(shown(places, R.id.list));

        pick(places, 0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener with the edit item directly, as if it had been tapped.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.edit));
        host.settle();
        placeEditActivity edit = host.waitFor(placeEditActivity.class, 5000);
        // The surrounding spaces are there to show the saved name is trimmed.
        type(edit, R.id.desE, "  Home ");
        click(edit, R.id.endB);
        host.waitFor(Places.class, 5000);
        assertEquals("Home", DataService.places.get(0).address);

        pick(places, 0);
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // The change item reopens the map centred on the stored place so it can be moved.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.change));
        host.settle();
        Choose move = host.waitFor(Choose.class, 5000);
        assertTrue(near(30.1100, move.mapView.getMapCenter().getLatitude()));
        moveTo(move, 30.1350, 55.1300);
        click(move, R.id.okB);
        host.waitFor(Places.class, 5000);
        assertTrue(near(30.1350, DataService.places.get(0).lat));

        // Restarting must keep the saved place, which is loaded again from storage.
        Choose origin = restart(false, Choose.class);
        origin.selectposClick(null);
        Places kept = host.waitFor(Places.class, 5000);
        assertEquals(1, DataService.places.size());
        pick(kept, 0);
        host.waitFor(Choose.class, 5000);
        // A fixed 2.5 s pause lets the map move and the address lookup finish.
        host.waitUntil(() -> false, 2500);
        assertTrue(near(30.1350, origin.mapView.getMapCenter().getLatitude()));
        assertTrue(text(origin, R.id.addressT).startsWith("\u0634\u0647\u0631\u06a9"));

        origin.menu3Click(null);
        Places manage = host.waitFor(Places.class, 5000);
        pick(manage, 0);
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // Deleting clears both the in-memory list and the persisted placesC count, and brings back
        // the empty message.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete));
        assertTrue(DataService.places.isEmpty());
        assertEquals(0, DataService.settings.getInt("placesC", -1));
        assertTrue(shown(manage, R.id.msgT));
    }

    @Test
    public void backOnTheOriginScreenAsksAgainThenClosesTheApp() throws Exception {
        Choose c = signUp(newMobile());
        // The bottom activity of the stack, used to check that the whole app closes.
        CabStart start = (CabStart) host.stack.get(0).get();
        // The first back press does not exit. It opens a fresh origin screen, resets fromLat to 0
        // and shows a toast.
        c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle();
        Choose again = host.waitFor(Choose.class, 5000);
        assertFalse(again == c);
        assertEquals(0, DataService.fromLat, 0);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // The second back press finishes the bottom CabStart and leaves no activity on top.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle();
        assertTrue(start.isFinishing());
        assertNull(host.top());
    }
}
