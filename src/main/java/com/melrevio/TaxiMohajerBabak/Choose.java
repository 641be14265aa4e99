/*
 * Lets the user pick a point by sliding an osmdroid map under a fixed center pin, for one of four
 * jobs chosen by the "type" extra: type 1 sets the trip origin, type 2 the destination, type 3 a
 * second destination, and type 4 returns an address only. A 2-second timer reverse-geocodes the
 * map center into the address label. For type 1, a 400 ms timer waits for the map to stop and then
 * asks the server for nearby drivers of the selected car type, drawing them as markers. Confirming
 * stores the center and address in shared DataService fields and returns them as result extras;
 * types 2 and 3 first zoom to a box around all chosen points and start a map snapshot into
 * DataService.svrBm. Voice and text search, a saved-places picker, a side menu and an FCM token
 * upload round it out.
 */
package com.melrevio.TaxiMohajerBabak;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.drawing.MapSnapshot;
import org.osmdroid.views.overlay.Marker;

public class Choose extends AppCompatActivity {

    private TextView titleT;
    private TextView carTypeT;
    private TextView priceT;
    private TextView addressT;
    private TextView nameT;

    LinearLayout blackLy;
    ScrollView sliderLy;
    LinearLayout searchPan;

    Button okB;
    Button freeB;

    ImageView pos;

    ListView list;
    /**
     * Display names for the search list, backed directly by AddressAdapter; kept index-for-index
     * with AddressList2 so a tapped row index picks the matching entry.
     */
    ArrayList<String> Names = new ArrayList<String>();
    ArrayList<MyAddress> AddressList2 = new ArrayList<>();

    /**
     * Address text for the current pick, filled by reverse geocoding or a chosen place and sent
     * back in every result extra on confirm.
     */
    String address = "";

    LinearLayout carTypeL;

    AlertDialog progDialog;

    /**
     * Point the map opens on; chosen in onCreate from extras, the last device fix, or a fixed
     * fallback.
     */
    GeoPoint def;
    /**
     * Markers for points already chosen earlier in the flow, shown as fixed context while the user
     * picks the next one.
     */
    Marker fromMarker;
    Marker toMarker;
    MapView mapView;
    IMapController mapController;

    /**
     * Reads type before init() because init shows and hides widgets by type, then sets up the map
     * and places the context markers that match that type.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_choose);

        address = "";

        if (getIntent().hasExtra("type"))
            type = getIntent().getIntExtra("type", 1);

        init();

        // Shows the name of the current car type; if DataService.carType matches no configured id,
        // the label keeps its layout text.
        for (int qu = 0; qu < DataService.carTypIds.length; qu++) {
            if (DataService.carType == DataService.carTypIds[qu])
                carTypeT.setText(DataService.carTypName[qu]);
        }

        mapView = findViewById(R.id.map_view);
        // osmdroid sends this value as the User-Agent of its tile downloads, so it is set before
        // any tiles are requested.
        Configuration.getInstance().setUserAgentValue("com.google.firebase.encoders.json");
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapController = mapView.getController();
        mapController.setZoom(15d);
        // Initial center only; it is replaced further down once def is known.
        GeoPoint startPoint = new GeoPoint(30.125467, 55.112211);
        mapController.setCenter(startPoint);

        Bundle extras = getIntent().getExtras();
        // Re-reads type from the extras; Bundle.getInt gives 0 when the key is absent, and the pin
        // then falls to the plain image below.
        type = extras.getInt("type");

        // The pin is a fixed view over the map, so the point it marks is always the map center
        // that okClick reads.
        if (type == 1)
            pos.setImageResource(R.mipmap.pos_from_ex);
        else if (type == 2)
            pos.setImageResource(R.mipmap.pos_to_ex);
        else if (type == 3)
            pos.setImageResource(R.mipmap.pos_to2_ex);
        else
            pos.setImageResource(R.mipmap.pos);

        if (!DataService.isGPSEnabled(this))
            Toast.makeText(this, "\u062c\u06cc \u067e\u06cc \u0627\u0633 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644 \u0646\u064a\u0633\u062a. \u062c\u06cc \u067e\u06cc \u0627\u0633 \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u064a\u062f \u062a\u0627 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0645\u0648\u0642\u0639\u064a\u062a \u0634\u0645\u0627 \u0631\u0627 \u0628\u064a\u0627\u0628\u062f.", Toast.LENGTH_LONG).show();

        // Start center priority: caller-given lat/lng with its address, else the last device fix,
        // else the fallback point. posFinded records whether the device fix was already used; when
        // it was not, posTask later offers once to jump to it.
        if (extras.containsKey("lat")) {
            def = new GeoPoint(extras.getDouble("lat"), extras.getDouble("lng"));
            address = extras.getString("address");
        } else if (DataService.myLat != 0) {
            def = new GeoPoint(DataService.myLat, DataService.myLng);
            posFinded = true;
        } else {
            posFinded = false;
            def = new GeoPoint(30.125467, 55.112211);
        }

        // Types 1 and 4 open on def and start the driver poll timer. Types 2 and 3 instead center
        // on markers for points picked earlier.
        if (type == 1 || type == 4) {
            mapController.setCenter(def);
            mapController.setZoom(14d);
            startPosTimer();

        } else if (type == 2) {
            if (fromMarker == null) {
                fromMarker = new Marker(mapView);
                fromMarker.setAnchor(0.5f, 1f);
                fromMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_from, null));
                fromMarker.setInfoWindow(null);
                fromMarker.setPosition(new GeoPoint(DataService.fromLat, DataService.fromLng));

                mapView.getOverlays().add(fromMarker);
                mapView.getController().setZoom(15d);
                mapView.getController().animateTo(fromMarker.getPosition());
            }

        } else if (type == 3) {
            // A positive toLat is treated as "destination set"; freeClick stores 0 when the
            // destination is cleared.
            if (toMarker == null && DataService.toLat > 0) {
                toMarker = new Marker(mapView);
                toMarker.setAnchor(0.5f, 1f);
                toMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to, null));
                toMarker.setInfoWindow(null);
                toMarker.setPosition(new GeoPoint(DataService.toLat, DataService.toLng));

                mapView.getOverlays().add(toMarker);
                mapView.getController().setZoom(15d);
                mapView.getController().animateTo(toMarker.getPosition());
            }

            if (fromMarker == null) {
                fromMarker = new Marker(mapView);
                fromMarker.setAnchor(0.5f, 1f);
                fromMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_from, null));
                fromMarker.setInfoWindow(null);
                fromMarker.setPosition(new GeoPoint(DataService.fromLat, DataService.fromLng));

                mapView.getOverlays().add(fromMarker);
                mapView.getController().setZoom(15d);
                mapView.getController().animateTo(fromMarker.getPosition());
            }
        }

        // The address timer runs for every type.
        startTimer();
    }

    /**
     * isInside gates marker drawing in posTask, so replies that arrive while the screen is paused
     * are dropped.
     */
    @Override
    public void onResume() {
        super.onResume();
        isInside = true;

        // The token is fetched only when FCM is on and none is saved yet. A failed task is
        // ignored, and because save_token stores the token only after the server accepts it, the
        // fetch is simply repeated on a later resume.
        if (DataService.FCMActive && DataService.settings.getString("token", "").isEmpty()) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            String token = task.getResult();
                            save_token(token);
                        }
                    });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    /**
     * Both timers post work that reads mapView, so they are stopped here. timer always exists
     * because onCreate starts it; posTimer may be null, which stopPosTimerTask tolerates.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        stopPosTimerTask();
    }

    /**
     * Each TypNClick sets carType to N and shows its name. Setting posChanged makes the next still
     * tick of the pos timer refresh drivers for the new type. If N is not configured, findCarTyp
     * returns 0 and the first name is shown.
     */
    public void Typ1Click(View v) {
        int pos = findCarTyp(1);
        DataService.carType = 1;
        carTypeT.setText(DataService.carTypName[pos]);
        posChanged = true;
    }

    public void Typ2Click(View v) {
        int pos = findCarTyp(2);
        DataService.carType = 2;
        carTypeT.setText(DataService.carTypName[pos]);
        posChanged = true;
    }

    public void Typ3Click(View v) {
        int pos = findCarTyp(3);
        DataService.carType = 3;
        carTypeT.setText(DataService.carTypName[pos]);
        posChanged = true;
    }

    public void Typ4Click(View v) {
        int pos = findCarTyp(4);
        DataService.carType = 4;
        carTypeT.setText(DataService.carTypName[pos]);
        posChanged = true;
    }

    public void Typ5Click(View v) {
        int pos = findCarTyp(5);
        DataService.carType = 5;
        carTypeT.setText(DataService.carTypName[pos]);
        posChanged = true;
    }

    public void Typ6Click(View v) {
        int pos = findCarTyp(6);
        DataService.carType = 6;
        carTypeT.setText(DataService.carTypName[pos]);
        posChanged = true;
    }

    public void Typ7Click(View v) {
        int pos = findCarTyp(7);
        DataService.carType = 7;
        carTypeT.setText(DataService.carTypName[pos]);
        posChanged = true;
    }

    public void Typ8Click(View v) {
        int pos = findCarTyp(8);
        DataService.carType = 8;
        carTypeT.setText(DataService.carTypName[pos]);
        posChanged = true;
    }

    public void Typ9Click(View v) {
        int pos = findCarTyp(9);
        DataService.carType = 9;
        carTypeT.setText(DataService.carTypName[pos]);
        posChanged = true;
    }

    public void Typ10Click(View v) {
        int pos = findCarTyp(10);
        DataService.carType = 10;
        carTypeT.setText(DataService.carTypName[pos]);
        posChanged = true;
    }

    /**
     * Linear search for the index of car-type id n. It returns 0 both for a match at index 0 and
     * for no match; with ids {1, 3}, findCarTyp(2) gives 0.
     */
    public int findCarTyp(int n) {
        for (int qu = 0; qu < DataService.carTypIds.length; qu++) {
            if (DataService.carTypIds[qu] == n)
                return qu;
        }
        return 0;
    }

    /**
     * myLat of 0 means no position is known yet. isAcurate picks between the message for a real
     * fix and the one for a custom position.
     */
    public void myposClick(View v) {
        if (DataService.myLat == 0)
            Toast.makeText(this, getResources().getString(R.string.gpsNotFindYet), Toast.LENGTH_LONG).show();
        else {
            mapView.getController().setZoom(15d);
            mapView.getController().animateTo(new GeoPoint(DataService.myLat, DataService.myLng));

            if (DataService.isAcurate)
                Toast.makeText(this, getResources().getString(R.string.yourpos), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, getResources().getString(R.string.yourcustompos), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Result comes back to onActivityResult with request code 1. Recognition is asked for in
     * Persian (fa-IR), and a device without a recognizer raises ActivityNotFoundException, shown
     * as a toast.
     */
    public void voiceClick(View v) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");

        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(this, getResources().getString(R.string.noSupportVoiceReg), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The picked point is the map center under the fixed pin, not a tap position. It is put in the
     * result extras first, so every branch returns the same lat, lng and address.
     */
    public void okClick(View v) {
        Intent resultIntent = new Intent();
        IGeoPoint pos = mapView.getMapCenter();

        resultIntent.putExtra("lat", pos.getLatitude());
        resultIntent.putExtra("lng", pos.getLongitude());
        resultIntent.putExtra("address", address);

        // The origin returns immediately with no snapshot; only the destination branches go
        // through captureClose.
        if (type == 1) {
            DataService.fromLat = pos.getLatitude();
            DataService.fromLng = pos.getLongitude();
            DataService.fromAddress = address;

            setResult(RESULT_OK, resultIntent);
            finish();

        } else if (type == 2) {
            // Stored before captureClose runs, because captureClose builds its box from these
            // DataService fields.
            DataService.toLat = pos.getLatitude();
            DataService.toLng = pos.getLongitude();
            DataService.toAddress = address;

            // The destination marker is added before captureClose zooms to the route box and
            // snapshots the map.
            Marker toMarker = new Marker(mapView);
            toMarker.setAnchor(0.5f, 1f);
            toMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to, null));
            toMarker.setInfoWindow(null);
            toMarker.setPosition(new GeoPoint(DataService.toLat, DataService.toLng));
            mapView.getOverlays().add(toMarker);

            captureClose(resultIntent);

        } else if (type == 3) {
            // Same as type 2, but for the second destination, with its own icon; captureClose
            // includes it once to2Lat is positive.
            DataService.to2Lat = pos.getLatitude();
            DataService.to2Lng = pos.getLongitude();
            DataService.to2Address = address;

            Marker to2Marker = new Marker(mapView);
            to2Marker.setAnchor(0.5f, 1f);
            to2Marker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to2, null));
            to2Marker.setInfoWindow(null);
            to2Marker.setPosition(new GeoPoint(DataService.to2Lat, DataService.to2Lng));
            mapView.getOverlays().add(to2Marker);

            captureClose(resultIntent);

        } else if (type == 4) {
            // Type 4 leaves all DataService trip fields untouched and only hands back the picked
            // point. Any type other than 1 to 4 makes this button do nothing.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("address", address);
            returnIntent.putExtra("lat", pos.getLatitude());
            returnIntent.putExtra("lng", pos.getLongitude());

            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Clears the destination for type 2 or 3 by storing 0 and "-"; the zero is what the later
     * toLat > 0 and to2Lat > 0 checks read as "not set". The result still goes through
     * captureClose, so the snapshot covers the remaining points.
     */
    public void freeClick(View v) {
        if (type == 2) {
            DataService.toLat = 0;
            DataService.toLng = 0;
            DataService.toAddress = "-";

        } else if (type == 3) {
            DataService.to2Lat = 0;
            DataService.to2Lng = 0;
            DataService.to2Address = "-";
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("lat", 0);
        resultIntent.putExtra("lng", 0);
        resultIntent.putExtra("address", "-");

        captureClose(resultIntent);
    }

    /**
     * Finishes with resultIntent after fitting the map to the route and starting a snapshot. With
     * no map view it only clears svrBm and finishes.
     */
    public void captureClose(Intent resultIntent) {
        if (mapView == null) {
            DataService.svrBm = null;
            setResult(RESULT_OK, resultIntent);
            finish();

        } else {
            // Each set point adds itself plus corners 0.04 degrees away on both axes. The box is
            // therefore at least 0.08 degrees wide around every point: an origin alone at (10.00,
            // 20.00) yields north 10.04, south 9.96, west 19.96 and east 20.04.
            ArrayList<GeoPoint> posList = new ArrayList<GeoPoint>();
            posList.add(new GeoPoint(DataService.fromLat, DataService.fromLng));
            posList.add(new GeoPoint(DataService.fromLat - 0.04, DataService.fromLng - 0.04));
            posList.add(new GeoPoint(DataService.fromLat + 0.04, DataService.fromLng + 0.04));

            // A destination counts only when its latitude is positive, so a cleared (0)
            // destination adds no points.
            if (DataService.toLat > 0) {
                posList.add(new GeoPoint(DataService.toLat, DataService.toLng));
                posList.add(new GeoPoint(DataService.toLat - 0.04, DataService.toLng - 0.04));
                posList.add(new GeoPoint(DataService.toLat + 0.04, DataService.toLng + 0.04));
            }

            if (DataService.to2Lat > 0) {
                posList.add(new GeoPoint(DataService.to2Lat, DataService.to2Lng));
                posList.add(new GeoPoint(DataService.to2Lat - 0.04, DataService.to2Lng - 0.04));
                posList.add(new GeoPoint(DataService.to2Lat + 0.04, DataService.to2Lng + 0.04));
            }

            // The start values are the opposite extremes, so the first point sets all four edges.
            double north = -90, south = 90, left = 180, right = -180;
            for (GeoPoint pos : posList) {
                north = Math.max(pos.getLatitude(), north);
                south = Math.min(pos.getLatitude(), south);
                left = Math.min(pos.getLongitude(), left);
                right = Math.max(pos.getLongitude(), right);
            }

            DataService.svrBm = null;
            // osmdroid's BoundingBox takes north, east, south and west in that order, which is why
            // right comes before south.
            BoundingBox boundingBox = new BoundingBox(north, right, south, left);
            // Passing false zooms without animation, so the viewport is already at the box when
            // the snapshot reads it.
            mapView.zoomToBoundingBox(boundingBox, false);

            // The snapshot is taken on its own thread and the bitmap is copied into
            // DataService.svrBm only when the canvas was drawn; on any other status svrBm stays
            // empty.
            MapSnapshot mapSnapshot = new MapSnapshot(new MapSnapshot.MapSnapshotable() {
                @Override
                public void callback(MapSnapshot pMapSnapshot) {
                    if (pMapSnapshot.getStatus() == MapSnapshot.Status.CANVAS_OK) {
                        DataService.svrBm = Bitmap.createBitmap(pMapSnapshot.getBitmap());
                    }
                }
            }, 1, mapView);

            // The activity finishes right after starting the thread, and svrBm was cleared above.
            // A reader that looks at svrBm as soon as this result arrives may still find it null.
            new Thread(mapSnapshot).start();
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Opens the saved-places list in pick mode (type 1); the chosen place comes back with request
     * code 3.
     */
    public void selectposClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);

        Intent places = new Intent(this, Places.class);
        places.putExtras(bundle);
        startActivityForResult(places, 3);
    }

    /**
     * Request codes: 1 is voice recognition, 2 is address search, 3 is the saved-places pick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == 1) {
            // A cancelled recognizer or one with no data is ignored.
            if (resultCode != RESULT_OK || result == null) return;

            // Only the first, most likely hypothesis is used; it is shown and then passed as the
            // search text.
            ArrayList<String> recos = result.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Toast.makeText(this, recos.get(0), Toast.LENGTH_LONG).show();

            Intent sear = new Intent(this, SearchAddressActivity.class);
            sear.putExtra("searchText", recos.get(0));
            startActivityForResult(sear, 2);

        } else if (requestCode == 2) {
            // A search result only moves the map; the address timer then notices the new center
            // and looks up its address.
            if (resultCode == RESULT_OK) {
                GeoPoint geo = new GeoPoint(result.getDoubleExtra("lat", 0), result.getDoubleExtra("lng", 0));

                mapView.getController().setZoom(14d);
                mapView.getController().animateTo(geo);
            }

        } else if (requestCode == 3) {
            // A saved place also sets selectedLat/Lng/Address. While the center stays within
            // 0.00008 degrees of that point, myRunnable skips its lookup, so the place's stored
            // name is not replaced by a geocoded one.
            if (resultCode == RESULT_OK) {
                GeoPoint geo = new GeoPoint(result.getDoubleExtra("lat", 0), result.getDoubleExtra("lng", 0));
                DataService.selectedAddress = address = result.getStringExtra("address");
                DataService.selectedLat = result.getDoubleExtra("lat", 0);
                DataService.selectedLng = result.getDoubleExtra("lng", 0);
                addressT.setText(address);

                mapView.getController().setZoom(14d);
                mapView.getController().animateTo(geo);
            }
        }
    }

    /**
     * Opens the search screen with empty text; its result is handled under request code 2.
     */
    public void searchClick(View v) {
        Intent sear = new Intent(this, SearchAddressActivity.class);
        sear.putExtra("searchText", "");
        startActivityForResult(sear, 2);
    }

    /**
     * Drives the 2-second address lookup; cancelled in onDestroy.
     */
    Timer timer;
    /**
     * Last center sent for reverse geocoding. It is updated when the request is sent, not when it
     * succeeds, so a failed lookup is not retried until the map moves again.
     */
    double lastLat2 = 0;
    double lastLng2 = 0;
    /**
     * Created during construction on the main thread, so runnables posted to it run on that
     * thread, where mapView may be touched.
     */
    final Handler myHandler = new Handler();
    // Reverse-geocodes the map center whenever it has moved away from the last looked-up point
    final Runnable myRunnable = new Runnable() {
        public void run() {
            IGeoPoint centerPos = mapView.getMapCenter();
            // Keeps a picked place's address while the map rests on it. For example, selectedLat
            // 10.00000 and center 10.00005 differ by 0.00005, under 0.00008, so no lookup happens.
            if (DataService.selectedLat > 0 &&
                    Math.abs(DataService.selectedLat - centerPos.getLatitude()) < 0.00008 &&
                    Math.abs(DataService.selectedLng - centerPos.getLongitude()) < 0.00008)
                return;

            // Exact comparison, so any movement triggers a lookup. The picked place is also
            // forgotten, so the new center's geocoded address takes over.
            if ((centerPos.getLatitude() != lastLat2) || (centerPos.getLongitude() != lastLng2)) {
                DataService.selectedLat = 0;
                DataService.selectedLng = 0;
                DataService.selectedAddress = "";

                // An empty name makes addressGeted2 treat this as a label update, not a search
                // list.
                chooseAddressSingle("", centerPos.getLatitude(), centerPos.getLongitude());
                lastLat2 = centerPos.getLatitude();
                lastLng2 = centerPos.getLongitude();
            }
        }
    };

    /**
     * The first run happens at once, then every 2000 ms. TimerTask runs on the Timer's own thread,
     * which is why UpdateGUI only posts to the main-thread handler.
     */
    public void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() { UpdateGUI(); }
        }, 0, 2000);
    }

    private void UpdateGUI() {
        myHandler.post(myRunnable);
    }

    /**
     * Does nothing when dataFind is false, so the label keeps its last text. isSearch picks
     * between updating the address label and filling the search list.
     */
    public void addressGeted2(boolean dataFind, boolean isSearch, List<MyAddress> addressList) {
        if (dataFind) {
            if (!isSearch) {
                // Uses the first entry only; an empty list shows "-" but leaves address unchanged.
                if (!addressList.isEmpty()) {
                    address = addressList.get(0).name;
                    addressT.setText(address);
                } else {
                    addressT.setText("-");
                }
            } else {
                // Both lists are cleared and refilled together so their indexes stay aligned for
                // the row click below.
                Names.clear();
                AddressList2.clear();
                for (int q = 0; q < addressList.size(); q++) {
                    Names.add(addressList.get(q).name);
                    AddressList2.add(addressList.get(q));
                }

                list.setAdapter(new AddressAdapter());
                // A tapped row sets the address, moves the map to that entry and closes the search
                // panel.
                list.setOnItemClickListener((adapterView, view, i, l) -> {
                    GeoPoint Pos1 = new GeoPoint(AddressList2.get(i).lat, AddressList2.get(i).lng);
                    address = AddressList2.get(i).name;
                    addressT.setText(address);

                    mapView.getController().setZoom(14d);
                    mapView.getController().animateTo(Pos1);
                    searchPan.setVisibility(View.GONE);
                });
            }
        }
    }

    /**
     * The back key closes, in order, the side menu and then the search panel. Otherwise, for type
     * 2 or lower, it clears the stored origin and finishes without setting a result. Types 3 and 4
     * fall through to the default back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (blackLy.getVisibility() == View.VISIBLE) {
                showMenu(false);
                return true;
            } else if (searchPan.getVisibility() == View.VISIBLE) {
                searchPan.setVisibility(View.GONE);
                return true;
            } else if (type <= 2) {
                DataService.fromLat = 0;
                DataService.fromLng = 0;
                DataService.fromAddress = "";

                finish();
                return true;
            }
        } else if ((keyCode == KeyEvent.KEYCODE_MENU)) {
            showMenu(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * blackLy and sliderLy are always toggled together, so onKeyDown can test blackLy alone to
     * know whether the menu is open.
     */
    public void showMenu(boolean b) {
        if (b) {
            blackLy.setVisibility(View.VISIBLE);
            sliderLy.setVisibility(View.VISIBLE);

        } else {
            blackLy.setVisibility(View.GONE);
            sliderLy.setVisibility(View.GONE);
        }
    }

    public void menuClick(View v) { showMenu(true); }

    public void backlyClick(View v) { showMenu(false); }

    public void menu1Click(View v) {
        showMenu(false);
        startActivity(new Intent(this, BalanceActivity.class));
    }

    public void menu2Click(View v) {
        showMenu(false);
        startActivity(new Intent(this, ServiceReportActivity.class));
    }

    /**
     * Opens the saved-places screen in type 0 and expects no result, unlike selectposClick, which
     * uses type 1 and request code 3.
     */
    public void menu3Click(View v) {
        showMenu(false);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 0);
        Intent places = new Intent(this, Places.class);
        places.putExtras(bundle);

        startActivity(places);
    }

    public void menu6Click(View v) {
        showMenu(false);
        DataService.starSvrID = 0;
        startActivity(new Intent(this, supportsvrActivity.class));
    }

    public void menu60Click(View v) {
        showMenu(false);
        startActivity(new Intent(this, NotifyListActivity.class));
    }

    public void menu7Click(View v) {
        showMenu(false);
        startActivity(new Intent(this, About.class));
    }

    public void menu8Click(View v) { DataService.closeTheApp(this); }

    public void menu9Click(View v) { DataService.shareApp(this); }

    /**
     * Builds the menu from the configured car types each time it opens.
     */
    public void cartypeClick(View v) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenu);
        PopupMenu popup = new PopupMenu(ctw, carTypeL);

        // The item id is the car-type id and the order is its index, so the click handler can copy
        // the id straight into DataService.carType.
        for (int q = 0; q < DataService.carTypIds.length; q++)
            popup.getMenu().add(0, DataService.carTypIds[q], q, DataService.carTypName[q]);

        // Same effect as the TypNClick buttons: the new type takes effect on the next driver
        // refresh through posChanged.
        popup.setOnMenuItemClickListener(item -> {
            DataService.carType = item.getItemId();
            carTypeT.setText(item.getTitle());
            posChanged = true;
            return false;
        });
        popup.show();
    }

    /**
     * The driver poll timer, started for types 1 and 4 and stopped in onDestroy.
     */
    Timer posTimer;
    TimerTask posTimerTask;
    final Handler posHandler = new Handler();

    /**
     * Written by each tick on the main thread and read by posTask's worker when it builds the
     * request.
     */
    IGeoPoint centerPos;
    double lastLat = 0;
    double lastLng = 0;
    /**
     * Set by map movement or a car-type change and cleared when a refresh is issued. posTask also
     * reads it to drop a request or reply that has gone stale.
     */
    boolean posChanged = false;
    /**
     * Counts idle ticks since the last refresh.
     */
    int changeCounter = 0;

    /**
     * Cancels any running timer first, so only one poll timer posts ticks at a time.
     */
    public void startPosTimer() {
        if (posTimer != null) stopPosTimerTask();

        posTimer = new Timer();
        initializeTimerTask();
        posTimer.schedule(posTimerTask, 0, 400);
    }

    /**
     * Nulling the field after cancel lets startPosTimer and onDestroy call this more than once.
     */
    public void stopPosTimerTask() {
        if (posTimer != null) {
            posTimer.cancel();
            posTimer = null;
        }
    }

    // Once the map center stops moving (or every few ticks), refresh the nearby drivers
    public void initializeTimerTask() {
        posTimerTask = new TimerTask() {
            public void run() {
                // Ticks come from the Timer thread; the work is posted to the main thread because
                // mapView is a view.
                posHandler.post(() -> {
                    centerPos = mapView.getMapCenter();
                    // While the map moves, each tick only records the center. A refresh waits for
                    // a tick that finds the center unchanged, meaning the map has been still for
                    // one 400 ms period.
                    if (centerPos.getLatitude() != lastLat || centerPos.getLongitude() != lastLng) {
                        posChanged = true;
                        lastLat = centerPos.getLatitude();
                        lastLng = centerPos.getLongitude();

                    } else {
                        // Only type 1 asks for drivers; type 4 runs the timer but never sends a
                        // request.
                        if (type == 1) {
                            // Without movement a refresh is still forced once changeCounter passes
                            // 13, i.e. about every 14 idle ticks, roughly 14 × 400 ms = 5.6 s.
                            if (posChanged || changeCounter > 13) {
                                posChanged = false;
                                posTask();
                                changeCounter = 0;
                            } else
                                changeCounter++;
                        }
                    }
                });
            }
        };
    }

    /**
     * Records that the device position was already offered or used, so the jump-to-me prompt
     * appears at most once.
     */
    boolean posFinded = false;
    /**
     * True between onResume and onPause.
     */
    boolean isInside = false;

    /**
     * Each call makes its own single-thread executor; the task shuts it down at the end, so its
     * thread ends after one request.
     */
    protected void posTask() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // The request sends the car type, the center latitude as x and longitude as y, and the
            // user id.
            String param = "t=" + DataService.carType + "&x=" + centerPos.getLatitude() + "&y=" + centerPos.getLongitude() + "&id=" + DataService.idS;

            // posChanged is checked again on the worker. If the map moved after the tick cleared
            // it, this request is skipped, and a later still tick sends a fresh one.
            if (!posChanged) {
                String result = DataService.post("near", param, 0);

                runOnUiThread(() -> {
                    // Runs once, the first time a device fix exists and the start center did not
                    // come from it. Only a callback value of 1 moves the map there.
                    if (DataService.myLat > 0 && DataService.myLng > 0 && type == 1 && !posFinded) {
                        posFinded = true;

                        DataService.showAlert(Choose.this,
                                "\u0645\u0648\u0642\u0639\u064a\u062a \u0634\u0645\u0627",
                                "\u062f\u0633\u062a\u06af\u0627\u0647 \u0645\u0648\u0642\u0639\u064a\u062a \u0634\u0645\u0627 \u0631\u0627 \u064a\u0627\u0641\u062a\u0647 \u0627\u0633\u062a. \u0622\u06cc\u0627 \u0645\u06cc \u062e\u0648\u0627\u0647\u064a\u062f \u0628\u0631 \u0631\u0648\u06cc \u0646\u0642\u0634\u0647 \u0628\u0647 \u0645\u0648\u0642\u0639\u064a\u062a \u0634\u0645\u0627 \u0631\u062c\u0648\u0639 \u0634\u0648\u062f\u061f",
                                "\u0628\u0644\u0647", "\u062e\u064a\u0631", which -> {
                                    if (which != 1) return;
                                    mapView.getController().setZoom(14d);
                                    mapView.getController().animateTo(new GeoPoint(DataService.myLat, DataService.myLng));
                                });
                    }

                    // Drops the reply if the map moved meanwhile or the screen is paused. That way
                    // markers for an old position or car type are not drawn.
                    if (!posChanged && isInside) {
                        try {
                            // All earlier driver markers are removed before new ones are drawn.
                            // The label is reset to the noMac30 text, so any early return or parse
                            // failure below leaves that text shown.
                            for (int qu = nearMarker.size() - 1; qu >= 0; qu--)
                                nearMarker.get(qu).remove(mapView);
                            nearMarker.clear();
                            priceT.setText(getString(R.string.noMac30));

                            // Replies shorter than three characters, or without braces, leave the
                            // map empty. Otherwise the text from the first { to the last } is
                            // parsed, so extra text around the JSON is tolerated.
                            if (result.length() >= 3) {
                                if (result.contains("{") && result.contains("}")) {
                                    String res2 = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
                                    JSONObject jObject = new JSONObject(res2);
                                    // A res of 0 or below ends here with no markers and the
                                    // noMac30 label.
                                    if (jObject.getInt("res") <= 0) return;

                                    JSONArray mArray = jObject.getJSONArray("drivers");
                                    for (int q = 0; q < mArray.length(); q++) {
                                        int imgId;

                                        // Icons cycle through three variants by index: q = 0, 3, 6
                                        // use variant 2, q = 1, 4 use variant 3, and q = 2, 5 use
                                        // variant 4. The car type picks the family; 3 and 7 share
                                        // one, and every type not listed uses the plain car icons.
                                        if (q % 3 == 0) {
                                            imgId =
                                                    (DataService.carType == 3 || DataService.carType == 7) ? R.mipmap.pos_motor2 :
                                                            (DataService.carType == 2) ? R.mipmap.pos_carlux2 :
                                                                    (DataService.carType == 4) ? R.mipmap.pos_carv2 :
                                                                            (DataService.carType == 8) ? R.mipmap.pos_carx2 :
                                                                                    (DataService.carType == 9) ? R.mipmap.pos_van2 :
                                                                                            (DataService.carType == 10) ? R.mipmap.pos_bus2 :
                                                                                                    (DataService.carType == 5) ? R.mipmap.pos_carbb2 :
                                                                                                            R.mipmap.pos_car2;

                                        } else if (q % 3 == 1) {
                                            imgId =
                                                    (DataService.carType == 3 || DataService.carType == 7) ? R.mipmap.pos_motor3 :
                                                            (DataService.carType == 2) ? R.mipmap.pos_carlux3 :
                                                                    (DataService.carType == 4) ? R.mipmap.pos_carv3 :
                                                                            (DataService.carType == 8) ? R.mipmap.pos_carx3 :
                                                                                    (DataService.carType == 9) ? R.mipmap.pos_van3 :
                                                                                            (DataService.carType == 10) ? R.mipmap.pos_bus3 :
                                                                                                    (DataService.carType == 5) ? R.mipmap.pos_carbb3 :
                                                                                                            R.mipmap.pos_car3;
                                        } else {
                                            imgId =
                                                    (DataService.carType == 3 || DataService.carType == 7) ? R.mipmap.pos_motor4 :
                                                            (DataService.carType == 2) ? R.mipmap.pos_carlux4 :
                                                                    (DataService.carType == 4) ? R.mipmap.pos_carv4 :
                                                                            (DataService.carType == 8) ? R.mipmap.pos_carx4 :
                                                                                    (DataService.carType == 9) ? R.mipmap.pos_van4 :
                                                                                            (DataService.carType == 10) ? R.mipmap.pos_bus4 :
                                                                                                    (DataService.carType == 5) ? R.mipmap.pos_carbb4 : R.mipmap.pos_car4;
                                        }

                                        // Each driver needs numeric lat and lng. A missing or bad
                                        // value throws, and the catch below then keeps the markers
                                        // already added while the label stays at noMac30.
                                        JSONObject row = mArray.getJSONObject(q);

                                        Marker carM = new Marker(mapView);
                                        carM.setAnchor(0.5f, 1f);
                                        carM.setIcon(ResourcesCompat.getDrawable(getResources(), imgId, null));
                                        carM.setPosition(new GeoPoint(row.getDouble("lat"), row.getDouble("lng")));
                                        carM.setInfoWindow(null);
                                        mapView.getOverlays().add(carM);

                                        nearMarker.add(carM);
                                    }

                                    // The label shows the count of drivers drawn; for example, 4
                                    // drivers gives "4 " followed by the mac30Persent text.
                                    if (mArray.length() == 0)
                                        priceT.setText(getString(R.string.noMac30));
                                    else
                                        priceT.setText(mArray.length() + " " + getString(R.string.mac30Persent));
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
            executor.shutdown();
        });
    }

    /**
     * Driver markers currently on the map, so the next reply can remove exactly these.
     */
    ArrayList<Marker> nearMarker = new ArrayList<>();
    /**
     * Defaults to 1 until onCreate reads the caller's value.
     */
    protected int type = 1;

    /**
     * Binds views and fonts, then shows only the controls that fit the current type.
     */
    private void init() {
        titleT = findViewById(R.id.titleT);
        carTypeT = findViewById(R.id.carTypeT);
        carTypeL = findViewById(R.id.carTypeL);
        priceT = findViewById(R.id.priceT);
        addressT = findViewById(R.id.addressT);
        nameT = findViewById(R.id.nameT);

        okB = findViewById(R.id.okB);
        freeB = findViewById(R.id.freeB);

        titleT.setTypeface(DataService.Titr);
        nameT.setTypeface(DataService.Titr);
        freeB.setTypeface(DataService.Titr);
        carTypeT.setTypeface(DataService.Titr);
        priceT.setTypeface(DataService.Yekan);
        addressT.setTypeface(DataService.Yekan);
        okB.setTypeface(DataService.Titr);

        blackLy = findViewById(R.id.blackLy);
        sliderLy = findViewById(R.id.sliderLy);
        searchPan = findViewById(R.id.searchPan);
        list = findViewById(R.id.list);
        pos = findViewById(R.id.pos);
        ((TextView) findViewById(R.id.mobileT)).setTypeface(DataService.Titr);

        progDialog = DataService.getProcessBox(this, true);
        nameT.setText(DataService.Name);
        ((TextView) findViewById(R.id.mobileT)).setText(DataService.Mobile);

        // The car-type buttons appear only when picking the origin and more than one type is
        // configured. Each of the ten buttons is hidden first and shown only when its id is
        // configured; ids outside 1 to 10 get no button.
        if (type > 1 || DataService.carTypIds.length <= 1) {
            findViewById(R.id.typesSlider).setVisibility(View.GONE);
        } else {
            findViewById(R.id.Typ1I).setVisibility(View.GONE);
            findViewById(R.id.Typ2I).setVisibility(View.GONE);
            findViewById(R.id.Typ3I).setVisibility(View.GONE);
            findViewById(R.id.Typ4I).setVisibility(View.GONE);
            findViewById(R.id.Typ5I).setVisibility(View.GONE);
            findViewById(R.id.Typ6I).setVisibility(View.GONE);
            findViewById(R.id.Typ7I).setVisibility(View.GONE);
            findViewById(R.id.Typ8I).setVisibility(View.GONE);
            findViewById(R.id.Typ9I).setVisibility(View.GONE);
            findViewById(R.id.Typ10I).setVisibility(View.GONE);

            for (int qu = 0; qu < DataService.carTypIds.length; qu++) {
                if (DataService.carTypIds[qu] == 1)
                    findViewById(R.id.Typ1I).setVisibility(View.VISIBLE);

                else if (DataService.carTypIds[qu] == 2)
                    findViewById(R.id.Typ2I).setVisibility(View.VISIBLE);

                else if (DataService.carTypIds[qu] == 3)
                    findViewById(R.id.Typ3I).setVisibility(View.VISIBLE);

                else if (DataService.carTypIds[qu] == 4)
                    findViewById(R.id.Typ4I).setVisibility(View.VISIBLE);

                else if (DataService.carTypIds[qu] == 5)
                    findViewById(R.id.Typ5I).setVisibility(View.VISIBLE);

                else if (DataService.carTypIds[qu] == 6)
                    findViewById(R.id.Typ6I).setVisibility(View.VISIBLE);

                else if (DataService.carTypIds[qu] == 7)
                    findViewById(R.id.Typ7I).setVisibility(View.VISIBLE);

                else if (DataService.carTypIds[qu] == 8)
                    findViewById(R.id.Typ8I).setVisibility(View.VISIBLE);

                else if (DataService.carTypIds[qu] == 9)
                    findViewById(R.id.Typ9I).setVisibility(View.VISIBLE);

                else if (DataService.carTypIds[qu] == 10)
                    findViewById(R.id.Typ10I).setVisibility(View.VISIBLE);
            }
        }

        ((TextView) findViewById(R.id.menu1T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu2T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu3T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu6T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu7T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu8T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu9T)).setTypeface(DataService.Yekan);

        // Hidden by default and shown again below: the car-type picker for type 1, the free button
        // for types 2 and 3.
        freeB.setVisibility(View.GONE);
        carTypeL.setVisibility(View.GONE);

        // Each type sets its own title, toast and hint in priceT. For type 1, posTask later
        // overwrites that hint with the driver count.
        if (type == 1) {
            titleT.setText(getResources().getString(R.string.whereare));
            carTypeL.setVisibility(View.VISIBLE);

            Toast.makeText(this, "\u0645\u0628\u062f\u0627 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f", Toast.LENGTH_LONG).show();
            priceT.setText("\u0645\u0648\u0642\u0639\u064a\u062a \u0645\u0628\u062f\u0627\u0621 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f");
            if (mapView != null) startPosTimer();

        } else if (type == 2) {
            titleT.setText(getResources().getString(R.string.wherego));
            Toast.makeText(this, "\u0645\u0642\u0635\u062f \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f", Toast.LENGTH_LONG).show();
            priceT.setText("\u0645\u0648\u0642\u0639\u064a\u062a \u0645\u0642\u0635\u062f \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f");

            if (mapView != null) {
                fromMarker = new Marker(mapView);
                fromMarker.setAnchor(0.5f, 1f);
                fromMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_from, null));
                fromMarker.setInfoWindow(null);
                fromMarker.setPosition(new GeoPoint(DataService.fromLat, DataService.fromLng));

                mapView.getOverlays().add(fromMarker);
                mapView.getController().setZoom(14d);
                mapView.getController().animateTo(fromMarker.getPosition());
            }

            freeB.setVisibility(View.VISIBLE);

        } else if (type == 3) {
            titleT.setText(getResources().getString(R.string.wherego2));
            Toast.makeText(this, "\u0645\u0642\u0635\u062f \u062f\u0648\u0645 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f", Toast.LENGTH_LONG).show();
            priceT.setText("\u0645\u0648\u0642\u0639\u064a\u062a \u0645\u0642\u0635\u062f \u062f\u0648\u0645 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f");

            // Type 3 shows the first destination when one is set, otherwise the origin.
            if (mapView != null && DataService.toLat > 0) {
                toMarker = new Marker(mapView);
                toMarker.setAnchor(0.5f, 1f);
                toMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to, null));
                toMarker.setInfoWindow(null);
                toMarker.setPosition(new GeoPoint(DataService.toLat, DataService.toLng));

                mapView.getOverlays().add(toMarker);
                mapView.getController().setZoom(14d);
                mapView.getController().animateTo(toMarker.getPosition());

            } else if (mapView != null) {
                fromMarker = new Marker(mapView);
                fromMarker.setAnchor(0.5f, 1f);
                fromMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_from, null));
                fromMarker.setInfoWindow(null);
                fromMarker.setPosition(new GeoPoint(DataService.fromLat, DataService.fromLng));

                mapView.getOverlays().add(fromMarker);
                mapView.getController().setZoom(14d);
                mapView.getController().animateTo(fromMarker.getPosition());
            }

            freeB.setVisibility(View.VISIBLE);

        } else if (type == 4) {
            titleT.setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0622\u062f\u0631\u0633 \u067e\u064a\u0634\u0641\u0631\u0636");
            Toast.makeText(this, "\u0622\u062f\u0631\u0633 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f", Toast.LENGTH_LONG).show();
            priceT.setText("\u0645\u0648\u0642\u0639\u064a\u062a \u0622\u062f\u0631\u0633 \u0631\u0627 \u062a\u0639\u064a\u064a\u0646 \u06a9\u0646\u064a\u062f");
        }

        // The menu1 entry and its row (liout1) are hidden when no payment URL is configured or
        // direct payment is on.
        if (DataService.payURL.trim().isEmpty() || DataService.directpay) {
            findViewById(R.id.menu1Lay).setVisibility(View.GONE);
            findViewById(R.id.liout1).setVisibility(View.GONE);
        }
    }

    /**
     * Reverse-geocodes one point on a worker thread and hands the result to addressGeted2 on the
     * UI thread. A non-blank name marks the call as a search.
     */
    protected void chooseAddressSingle(final String name, final double lat, final double lng) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Each lookup fills its own list, which is handed to the UI thread afterwards.
            List<MyAddress> addresses = new ArrayList<>();

            HttpURLConnection urlConnection = null;
            String result = "";
            try {
                // Plain GET with the point and the key from DataService.mapAPI. Any network error
                // leaves result empty, and then nothing is posted to the UI.
                URL url = new URL("https://map.ir/reverse?lat=" + lat + "&lon=" + lng + "&x-api-key=" + DataService.mapAPI);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                result = convertStreamToString(in);
            } catch (Exception e) {
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            // An empty body stops here, so the label keeps its previous text.
            if (!result.isEmpty()) {
                try {
                    JSONObject jRoot2 = new JSONObject(result);

                    MyAddress row = new MyAddress();
                    row.lat = lat;
                    row.lng = lng;
                    // Only postal_address is read. If it is missing the exception is swallowed,
                    // the list stays empty, hasAddress is false and addressGeted2 changes nothing.
                    row.name = jRoot2.getString("postal_address");
                    addresses.add(row);

                } catch (Exception e) {
                }
                // Copied into effectively final locals so the UI-thread runnable can capture them.
                boolean hasAddress = !addresses.isEmpty();

                runOnUiThread(new Runnable() {
                    public void run() {
                        // The address timer always passes an empty name, so its results update the
                        // label rather than the search list.
                        addressGeted2(hasAddress, !name.trim().isEmpty(), addresses);
                    }
                });
            }
            executor.shutdown();
        });
    }

    /**
     * Reads the stream line by line and closes it in finally, even when reading fails.
     */
    protected String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            // Each line gets a trailing newline, so even a one-line body ends with '\n'.
            while ((line = reader.readLine()) != null)
                sb.append(line).append('\n');
        } catch (IOException e) {
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        // A read error returns whatever was read before it, possibly an empty string.
        return sb.toString();
    }

    /**
     * Shows Names in row_place rows; the list is passed by reference, and addressGeted2 refills it
     * and then sets a new adapter.
     */
    class AddressAdapter extends ArrayAdapter<String> {
        AddressAdapter() {
            // Each name goes into the row's addressT text view.
            super(Choose.this, R.layout.row_place, R.id.addressT, Names);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);

            // The font is set on every call because rows may be recycled views.
            TextView titleT = row.findViewById(R.id.addressT);
            titleT.setTypeface(DataService.Titr);

            return (row);
        }
    }

    /**
     * Sends the FCM token to the server on a worker thread. The token is stored in settings only
     * when the reply contains "true"; an exception leaves res empty, so nothing is saved and
     * onResume tries again later.
     */
    protected void save_token(String token) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String res = "";
            try {
                String param = "id=" + DataService.idS + "&t=" + token;
                res = DataService.post("token", param, 0);
            } catch (Exception e) {
            }

            if (res.contains("true")) {
                SharedPreferences.Editor editor = DataService.settings.edit();
                editor.putString("token", token);
                editor.apply();
            }

            // Shuts down this call's own executor once its single task ends.
            executor.shutdown();
        });
    }
}
