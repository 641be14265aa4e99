/*
 * Shows one service from the "svr" JSON extra. The map is set up first, then init binds the views,
 * then the JSON fills the title, driver, addresses, status, price, date and description. Positive
 * coordinates add origin, destination and second-destination markers. sendClick stores svrID in
 * the static DataService.starSvrID and opens supportsvrActivity, and RClick forwards the unchanged
 * JSON text to ServiceRActivity. svrID is set from the JSON in onCreate, so sendClick sends 0 when
 * the record has no ID.
 */
package com.melrevio.TaxiMohajerBabak;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class ServiceShowActivity extends AppCompatActivity {
        TextView titleT ;
        TextView nameT ;
        TextView priceT ;
		TextView addressT ;
        TextView dateT ;
        TextView kmT ;
    	TextView desT ;
        JSONObject js ;
    //region osm
    MapView mapView ;
    IMapController mapController;
    //endregion
    int  svrID=0 ;
    /**
     * Starts false and becomes true after any marker is placed; only the destination block reads
     * it.
     */
    boolean included=false ;
    //region Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_show);
        //region osm
        mapView = findViewById(R.id.map_view);
        Configuration.getInstance().setUserAgentValue("com.google.firebase.encoders.json");
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapController=mapView.getController();
        mapController.setZoom(15.0);
        GeoPoint startPoint = new GeoPoint(30.125467, 55.112211);
        mapController.setCenter(startPoint);
        //endregion
        init() ;
        try {
            // Because parsing happens inside this try, a bad extra skips every text fill and the
            // views keep their layout text.
            js=new JSONObject(getIntent().getStringExtra("svr"));
            if (!js.isNull("ID"))
                titleT.setText(getString(R.string.service)+"  کد "+String.valueOf(js.getInt("ID"))) ;
            if(js.isNull("Name"))
                nameT.setText("راننده : ارسال نشده");
            else if (js.isNull("Code"))
                nameT.setText("راننده : "+js.getString("Name"));
            else nameT.setText("راننده : "+js.getString("Name")+" کد "+js.getString("Code"));
            nameT.setTypeface(DataService.Titr);
            // With no FromAddress the address view is hidden, even when ToAddress is set.
            if (js.isNull("FromAddress"))
                addressT.setVisibility(View.GONE);
            else if (js.isNull("ToAddress"))
                addressT.setText(" از :"+js.getString("FromAddress"));
            else addressT.setText(" از :"+js.getString("FromAddress")+"\n"+" به : "+js.getString("ToAddress"));
            if (js.isNull("ID"))
                svrID=0 ;
            else svrID=js.getInt("ID") ;
            kmT.setTypeface(DataService.Titr);
            // Uses the same status mapping as the report list rows: values below 3, and 3, 4 and
            // 6, are labels, 5 shows km and minutes, and any other value hides kmT.
            if (js.getInt("Status")<3)
                kmT.setText("تکميل نشده");
            else if (js.getInt("Status")==3)
                kmT.setText("کنسل توسط راننده");
            else if (js.getInt("Status")==4)
                kmT.setText("کنسل توسط مسافر");
            else if (js.getInt("Status")==6)
                kmT.setText("کنسل توسط مرکز");
            else if (js.getInt("Status")==5) {
                // KM defaults to "0", so a finished service without a distance still shows a
                // number.
                String km="0" ;
                if (!js.isNull("KM"))
                    km=js.getString("KM");
                if (js.isNull("MinReal"))
                    kmT.setText(km + " کيلومتر ");
                else
                    kmT.setText(km + " کيلومتر در " + js.getString("MinReal") + " دقيقه");
            }else kmT.setVisibility(View.GONE );
            if (js.isNull("FinalPrice"))
                priceT.setText("0");
            else
                priceT.setText(DataService.format.format(Math.round(js.getDouble("FinalPrice"))));
            priceT.setTypeface(DataService.Yekan);
            // getString throws on a missing Date or Time, which skips the description below and
            // leaves desT visible with its layout text.
            dateT.setText(js.getString("Date")+"  "+js.getString("Time"));
            dateT.setTypeface(DataService.Yekan);
            // Des is trimmed before both the blank check and the display, so text made only of
            // whitespace hides the view.
            if (js.isNull("Des")|| js.getString("Des").trim().isEmpty() )
                desT.setVisibility(View.GONE);
            else desT.setText(js.getString("Des").trim()) ;
        } catch (JSONException jsonException) {}
        try {
            // A positive latitude counts as a present point. When an origin exists, it sets the
            // map center at zoom 15, and the destination block then leaves the center alone.
            if (js.getDouble("Fromlat")>0) {
                Marker m_Marker = new Marker(mapView);
                m_Marker.setAnchor(0.5f,1f);
                m_Marker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_from, null));
                m_Marker.setInfoWindow(null);
                m_Marker.setPosition(new GeoPoint(js.getDouble("Fromlat"), js.getDouble("Fromlng")));
                mapView.getOverlays().add(m_Marker);
                mapController.setZoom(15.0);
                mapController.setCenter(new GeoPoint(js.getDouble("Fromlat"), js.getDouble("Fromlng")));
                included = true;
            }
            if (js.getDouble("Tolat")>0) {
                Marker m_Marker = new Marker(mapView);
                m_Marker.setAnchor(0.5f,1f);
                m_Marker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to, null));
                m_Marker.setInfoWindow(null);
                m_Marker.setPosition(new GeoPoint(js.getDouble("Tolat"), js.getDouble("Tolng")));
                mapView.getOverlays().add(m_Marker);
                // only center on the destination when there is no origin marker
                if (!included) {
                    mapController.setZoom(15.0);
                    mapController.setCenter(new GeoPoint(js.getDouble("Tolat"), js.getDouble("Tolng")));
                }
                included = true;
            }
            // The second destination only adds its pin and never recenters the map.
            if (js.getDouble("To2lat")>0) {
                Marker m_Marker = new Marker(mapView);
                m_Marker.setAnchor(0.5f,1f);
                m_Marker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to2, null));
                m_Marker.setInfoWindow(null);
                m_Marker.setPosition(new GeoPoint(js.getDouble("To2lat"), js.getDouble("To2lng")));
                mapView.getOverlays().add(m_Marker);
                included = true;
            }
        } catch (JSONException jsonException) {}
    }

    public void backClick(View v) {
        finish();
    }
    /**
     * Stores the ID in the static DataService.starSvrID before starting supportsvrActivity; the
     * intent itself carries no extras.
     */
    public void sendClick(View v) {
        DataService.starSvrID=this.svrID ;
        startActivity(new Intent( this, supportsvrActivity.class));
    }
    public void RClick(View v) {
        // Passes the original extra string rather than js.toString(), so ServiceRActivity parses
        // exactly the text this screen received.
        Bundle b = new Bundle();
        b.putString("svr", getIntent().getStringExtra("svr"));
        Intent i = new Intent( this, ServiceRActivity.class);
        i.putExtras(b);
        startActivity(i);
    }

    //endregion
    private void init() {
        titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);
        nameT = findViewById(R.id.nameT);
        nameT .setTypeface(DataService.Titr);
        kmT = findViewById(R.id.kmT);
        kmT.setTypeface(DataService.Titr);
		addressT = findViewById(R.id.addressT);
        addressT.setTypeface(DataService.Yekan);
        priceT = findViewById(R.id.priceT);
        priceT.setTypeface(DataService.Yekan);
        dateT = findViewById(R.id.dateT);
        dateT.setTypeface(DataService.Titr);
        desT = findViewById(R.id.desT);
        desT.setTypeface(DataService.Yekan);
        ((Button)findViewById(R.id.RB)).setTypeface(DataService.Titr);
        ((Button)findViewById(R.id.endB)).setTypeface(DataService.Titr);
    }

}
