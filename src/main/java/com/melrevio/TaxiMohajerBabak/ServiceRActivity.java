/*
 * Shows the details of one service passed in as JSON text under the "svr" intent extra. onCreate
 * parses it, sets up an osmdroid map with a default center and zoom, binds the text views through
 * init, then fills them from the JSON and adds up to three markers for origin, destination and
 * second destination. init must run before the filling block, because the fields it assigns are
 * the views that block writes to. Each JSON block sits in its own try, so a missing key stops only
 * the rest of that block.
 */
package com.melrevio.TaxiMohajerBabak;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class ServiceRActivity extends AppCompatActivity {
    TextView titleT ;
    TextView nameT ;
    TextView priceT ;
    TextView codeT ;
    TextView dateT ;
    TextView timeT ;
	TextView addressT ;
    JSONObject js ;
    ImageView driverPic;
    //region osm
    MapView mapView ;
    IMapController mapController;
    //endregion
    int  svrID=0 ;
    /**
     * Starts false and becomes true once any marker is placed; the destination block reads it so
     * that it recenters the map only when no origin marker came first.
     */
    boolean included=false ;

    //region Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_r);
        try {
            // The record arrives as the JSON text of one service, as ServiceShowActivity forwards
            // it unchanged under "svr".
            js=new JSONObject(getIntent().getStringExtra("svr"));
        }catch (JSONException jsonException){}
        mapView = findViewById(R.id.map_view);
        Configuration.getInstance().setUserAgentValue("com.google.firebase.encoders.json");
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapController=mapView.getController();
        // This is the view before the service is read; the marker code below recenters on the
        // origin or destination when either has a positive latitude.
        mapController.setZoom(15.0);
        GeoPoint startPoint = new GeoPoint(30.125467, 55.112211);
        mapController.setCenter(startPoint);
        init() ;
        try {
            // The photo URL is built from the server address in DataService.IP1 and the integer
            // DriverCode, so code 17 gives .../mc/pi/17.png; a failed load shows the profile
            // placeholder.
            if (!js.isNull("DriverCode"))
                Picasso.get().load("http://"+DataService.IP1+"/mc/pi/"+js.getInt("DriverCode")+".png").error(R.mipmap.profile).into(driverPic);
            // The origin is checked first: with no FromAddress both parts read as unknown, even
            // when ToAddress is present.
            if (js.isNull("FromAddress"))
                addressT.setText(" مبداء : نامشخص\n\nمقصد : نامشخص");
            else if (js.isNull("ToAddress"))
                addressT.setText(" مبداء :"+js.getString("FromAddress")+"\n\nمقصد : نامشخص");
            else addressT.setText(" مبداء :"+js.getString("FromAddress")+"\n\nمقصد : "+js.getString("ToAddress"));
            if (js.isNull("Name"))
                nameT.setText("ارسال نشده");
            else if (js.isNull("Code"))
                nameT.setText(js.getString("Name"));
            else nameT.setText(js.getString("Name")+" کد "+js.getString("Code"));
            nameT.setTypeface(DataService.Yekan);
            // getString throws on a missing Date or Time key, and the catch then skips the ID,
            // code and price below, leaving those views as the layout set them.
            dateT.setText(js.getString("Date"));
            dateT.setTypeface(DataService.Yekan);
            timeT.setText(js.getString("Time"));
            timeT.setTypeface(DataService.Yekan);
            if (!js.isNull("ID"))
                codeT.setText("MX-"+js.getInt("ID")) ;
            else
                codeT.setText("-");
            codeT.setTypeface(DataService.Yekan);
            if (js.isNull("ID"))
                svrID=0 ;
            else svrID=js.getInt("ID") ;
            if (js.isNull("FinalPrice"))
                priceT.setText("0");
            else
                priceT.setText(DataService.format.format(Math.round(js.getDouble("FinalPrice"))));
            priceT.setTypeface(DataService.Yekan);

        } catch (JSONException jsonException) {}
        try {
            // A positive latitude counts as a present point. getDouble throws on a missing key,
            // which ends this block, so the later markers are not placed.
            if (js.getDouble("Fromlat")>0) {
                Marker m_Marker = new Marker(mapView);
                // The anchor is at the horizontal center and bottom edge, so the pin's tip sits on
                // the point; a null info window means a tap opens no popup.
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
            // The second destination only adds its pin and never moves the map.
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

    /**
     * Closes this screen and returns to the previous one on the back stack.
     */
    public void backClick(View v) {
        finish();
    }

    //endregion
    private void init() {
        titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);
        nameT = findViewById(R.id.nameT);
        nameT .setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.nameLT)).setTypeface(DataService.Titr);
		addressT = findViewById(R.id.addressT);
        addressT.setTypeface(DataService.Titr);
        priceT = findViewById(R.id.priceT);
        priceT.setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.priceLT)).setTypeface(DataService.Titr);
        dateT = findViewById(R.id.dateT);
        dateT.setTypeface(DataService.Yekan);
        timeT = findViewById(R.id.timeT);
        timeT.setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.dateLT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.timeLT)).setTypeface(DataService.Titr);
        codeT = findViewById(R.id.CodeT);
        driverPic = findViewById(R.id.driverPic);

        ((TextView)findViewById(R.id.codeLT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.CodeT)).setTypeface(DataService.Yekan);
    }
}
