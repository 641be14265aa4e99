/*
 * Shows a running taxi service to the passenger: an osmdroid map with the driver's marker and
 * route, the driver's details, and buttons to call, share, cancel or pay. loadStatus polls the
 * server on a background thread and passes each reply to publishProgress through the shared fields
 * spost, tm, myPath and lastStatus; publishProgress then updates the views on the main thread, but
 * only while the activity is resumed. Payment starts with getBalance, whose reply sets finalValue,
 * prvPayment and isCharge. payStartClick then reads those fields to check the amount and either
 * opens a payment URL or calls setPay. Each network task runs on its own single-thread executor,
 * and any UI work it does is posted back with runOnUiThread.
 */
package com.melrevio.TaxiMohajerBabak;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class ServiceActivity extends AppCompatActivity {
    MapView mapView;
    IMapController mapController;
    /**
     * Route polyline built on the polling thread from the latest routing reply. publishProgress(3)
     * later puts it on the map as roadOverlay.
     */
    Polyline myPath;
    View ajancL;
    ImageView driverPic, shareI;
    TextView balancaL, paylabel;
    LinearLayout payStartL;
    TextView nameT, carT, pelakT, ajancT, titleT;
    /**
     * The polyline currently on the map. It is kept so the next route update can remove it before
     * adding the new one, which leaves at most one route drawn.
     */
    Polyline roadOverlay;
    EditText priceE;
    Button payB, paydueB,cancelB, callAjancB;
    /**
     * Created on the first position with a positive latitude, then only moved, so a single car
     * marker stays in the overlays.
     */
    Marker driverM ;

    /**
     * isInside is true only between onResume and onPause. While it is false, background results
     * skip alerts and publishProgress drops map and title updates.
     */
    boolean isInside = false, Closed = false;
    /**
     * balance is the account balance from the last getBalance reply. prvPayment is the amount
     * already paid for this service; getBalance resets it to 0 before each parse.
     */
    double balance = 0, prvPayment = 0;
    /**
     * true means the payment panel tops up the account, false means it pays for the service. It
     * starts true and only setPayB changes it.
     */
    boolean isCharge = true;

    /**
     * Created in init and shown by cancelTask, getBalance and setPay while their request runs.
     */
    AlertDialog progDialog;

    /**
     * loadStatus starts before init has bound the views. Its view updates are posted to the main
     * thread, so they run after onCreate returns, and publishProgress skips them until onResume
     * sets isInside.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        mapView = findViewById(R.id.map_view);
        // Sets the user agent in the shared osmdroid configuration before any tiles are requested.
        Configuration.getInstance().setUserAgentValue("com.google.firebase.encoders.json");
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapController = mapView.getController();
        mapController.setZoom(15.0);
        // The map opens centred on the service's start coordinates at zoom 15.
        GeoPoint startPoint = new GeoPoint(DataService.fromLat, DataService.fromLng);
        mapController.setCenter(startPoint);
        loadStatus();
        init();
    }

    public void driverPosClick(View v){

        // dLat and dLng stay 0 until publishProgress reads a position, so the button does nothing
        // before then. A position with a coordinate of zero or below is ignored as well.
        if (dLat>0 && dLng>0) {
            mapView.getController().setZoom(15.0);
            mapView.getController().animateTo(new GeoPoint(dLat, dLng));
        }
    }

    public void menu10Click(View v){
        // With no service id the user sees only an information alert; its second button label is
        // empty.
        if(DataService.svrID==0){
            DataService.showAlert(this,"\u0627\u0631\u0633\u0627\u0644 \u0644\u064a\u0646\u06a9 \u0631\u062f\u064a\u0627\u0628\u06cc","\u0633\u0631\u0648\u064a\u0633\u06cc \u0628\u0631\u0627\u06cc \u0627\u0631\u0633\u0627\u0644 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f"
                    ,"\u0628\u0644\u0647","",null);
        }else{
            DataService.showAlert(this, "\u0627\u0631\u0633\u0627\u0644", "\u0635\u0627\u062d\u0628 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0627\u062f\u0631 \u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f \u0645\u0633\u064a\u0631 \u062d\u0631\u06a9\u062a \u0633\u0631\u0648\u064a\u0633 \u0631\u0627 \u0645\u0634\u0627\u0647\u062f\u0647 \u06a9\u0646\u062f. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0627\u0631\u0633\u0627\u0644 \u0647\u0633\u062a\u064a\u062f\u061f"
                    , "\u0628\u0644\u0647", "\u062e\u064a\u0631", choice -> {
                        // Choice 1 is the first button of the confirmation. Any other choice
                        // shares nothing.
                        if (choice == 1) {
                            try {
                                // The id and the idS value and its length are joined with no
                                // separators. Example: svrID 42 and idS "abc" give "?id=42abc3".
                                String msg = "\u0631\u062f\u064a\u0627\u0628\u06cc \u0633\u0631\u0648\u064a\u0633 \u0645\u0646: " + DataService.senSvrLink+"?id="+DataService.svrID+DataService.idS+DataService.idS.length();
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                                i.putExtra(Intent.EXTRA_TEXT, msg);
                                startActivity(Intent.createChooser(i, "\u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc \u0633\u0631\u0648\u064a\u0633"));
                            } catch (Exception ex) {
                                // A failed chooser launch is reported as a toast with the
                                // exception message instead of crashing.
                                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }
    public void callClick(View v){
        // A trimmed driver number shorter than 10 characters is rejected before any call is tried,
        // and this check comes before the call_url test.
        if(DataService.driverMobile.trim().length()<10){
            Toast.makeText(this,"\u0634\u0645\u0627\u0631\u0647 \u062a\u0645\u0627\u0633 \u0631\u0627\u0646\u0646\u062f\u0647 \u0646\u0627\u0645\u0634\u062e\u0635 \u0627\u0633\u062a",Toast.LENGTH_LONG).show();
            return;
        }
        // A call_url of 5 characters or more switches to a server-relayed call (relayCall)
        // instead of dialing directly. A number without a leading 0 gets one prepended.
        if(DataService.call_url.length()<5){
            Intent callIntent = new Intent(Intent.ACTION_VIEW);
            if(DataService.driverMobile.trim().charAt(0)!='0'){
                callIntent.setData(Uri.parse("tel:0"+DataService.driverMobile.trim()));
            }else{
                callIntent.setData(Uri.parse("tel:"+DataService.driverMobile.trim()));
            }
            startActivity(callIntent);
        }else{
            relayCall();
            Toast.makeText(this,"\u062a\u0645\u0627\u0633 \u0627\u0645\u0646 \u0628\u0627 \u0631\u0627\u0646\u0646\u062f\u0647. \u0644\u0637\u0641\u0627 \u062d\u062f\u0648\u062f 30 \u062b\u0627\u0646\u06cc\u0647 \u0635\u0628\u0631 \u0646\u0645\u0627\u06cc\u06cc\u062f",Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Follows the same rules as the direct branch of callClick: a trimmed number under 10
     * characters is rejected, and a missing leading 0 is added only in the dial URI, not in the
     * stored value.
     */
    public void callAjancClick(View v){
        if(DataService.ajancPhone.trim().length()<10){
            Toast.makeText(this,"\u0634\u0645\u0627\u0631\u0647 \u062a\u0645\u0627\u0633 \u0645\u0648\u0633\u0633\u0647 \u0646\u0627\u0645\u0634\u062e\u0635 \u0627\u0633\u062a",Toast.LENGTH_LONG).show();
            return;
        }
        Intent callIntent = new Intent(Intent.ACTION_VIEW);
        if(DataService.ajancPhone.trim().charAt(0)!='0'){
            callIntent.setData(Uri.parse("tel:0"+DataService.ajancPhone.trim()));
        }else{
            callIntent.setData(Uri.parse("tel:"+DataService.ajancPhone.trim()));
        }
        startActivity(callIntent);
    }

    /**
     * Does not open the panel itself. getBalance shows payStartL only after a valid fresh balance
     * arrives.
     */
    public void payClick(View v){
        getBalance();
    }

    public void cancelClick(View v){
        // Cancellation runs only after the user confirms with the first button (choice 1).
        DataService.showAlert(this, "\u0627\u0646\u0635\u0631\u0627\u0641 \u0627\u0632 \u0633\u0631\u0648\u064a\u0633", "\u0628\u0627 \u0627\u064a\u0646\u06a9\u0627\u0631 \u0633\u0631\u0648\u064a\u0633 \u06a9\u0646\u0633\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0627\u0646\u062c\u0627\u0645 \u0627\u064a\u0646 \u06a9\u0627\u0631 \u0647\u0633\u062a\u064a\u062f\u061f"
                , "\u0628\u0644\u0647", "\u062e\u064a\u0631", choice -> {
                    if (choice == 1) {
                        cancelTask();
                    }
                });
    }

    public void payStartClick(View view){
        // The minimum amount is 1000 by default and 10000 when isrial is set. isothercurency is
        // checked last, so it sets 10 even when isrial is also set.
        int minprice = 1000;
        if (DataService.isrial)
            minprice = 10000;
        if (DataService.isothercurency){
            minprice = 10;
        }
        // Charge mode tops up the account through the payment URL with t=2. The pay branch below
        // uses t=3 and adds the driver id.
        if (isCharge) {
            double price = 0;
            try {
                // Text that does not parse leaves price at 0, and the check below rejects it.
                price = Double.parseDouble(priceE.getText().toString());
            } catch (Exception ex) {
            }
            // Any amount below minprice is rejected with an alert that names the minimum and
            // DataService.moneyStr.
            if (price == 0 || price < minprice) {
                DataService.showAlert(ServiceActivity.this, "\u0645\u0628\u0644\u063a \u0646\u0627\u062f\u0631\u0633\u062a", " \u062d\u062f\u0627\u0642\u0644 \u0645\u0628\u0644\u063a \u0634\u0627\u0631\u0698 " + minprice + " " + DataService.moneyStr + " \u0627\u0633\u062a"
                        , getString(R.string.ok), "", null);
                return;
            }
            // Example: entering 5000 with neither currency flag set sends p=50000.0. The double is
            // concatenated as it is, so the URL carries a decimal part, and amounts of 10,000,000
            // or more print in exponent form such as 1.0E7.
            if (!DataService.isrial && !DataService.isothercurency)
                price *= 10;
            // With payinternal set, the URL goes to PayActivity as the "url" extra; otherwise an
            // ACTION_VIEW intent hands it to another app.
            if (DataService.payinternal) {
                Bundle b = new Bundle();
                b.putString("url", DataService.payURL + "?p=" + price + "&id=" + DataService.idS + "&t=2&svr=" + DataService.svrID);
                Intent i = new Intent(ServiceActivity.this, PayActivity.class);
                i.putExtras(b);
                startActivity(i);
            } else {
                Intent t = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(DataService.payURL + "?p=" + price + "&id=" + DataService.idS + "&t=2&svr=" + DataService.svrID));
                startActivity(t);
            }
        }else {
            double price = 0;
            try {
                price = Double.parseDouble(priceE.getText().toString());
            } catch (Exception ex) {
            }
            // An amount below minprice is still accepted when it covers the remaining due.
            // Example: minprice 1000, finalValue 21000 and prvPayment 20400 leave 600 due; 600
            // passes and 500 is rejected. When nothing remains due, the second test is false and
            // any nonzero amount passes.
            if (price==0 || (price<minprice && price<(finalValue - prvPayment))) {
                DataService.showAlert(ServiceActivity.this, "\u0645\u0628\u0644\u063a \u0646\u0627\u062f\u0631\u0633\u062a", "\u062d\u062f\u0627\u0642\u0644 \u0645\u0628\u0644\u063a \u067e\u0631\u062f\u0627\u062e\u062a\u064a " + minprice + " " + DataService.moneyStr + " \u0627\u0633\u062a"
                        , getString(R.string.ok), "", null);
                return;
            }
            // directpay sends the amount to the payment gateway. Otherwise setPay records it
            // against the account balance, using the amount as entered, without the ×10.
            if(DataService.directpay){
                if (!DataService.isrial && !DataService.isothercurency)
                    price *= 10;
                if (DataService.payinternal) {
                    Bundle b = new Bundle();
                    b.putString("url", DataService.payURL + "?p=" + price + "&id=" + DataService.idS + "&t=3&did="+DataService.driverID+"&svr=" + DataService.svrID);
                    Intent i = new Intent(ServiceActivity.this, PayActivity.class);
                    i.putExtras(b);
                    startActivity(i);
                } else {
                    Intent t = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(DataService.payURL + "?p=" + price + "&id=" + DataService.idS + "&t=3&did="+DataService.driverID+"&svr=" + DataService.svrID));
                    startActivity(t);
                }
            }else{
                setPay(price);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        isInside = true;
        if(!DataService.serviceStarted)
            finish();
        payStartL.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing isInside makes later background results fall back to toasts, finish() or
        // silence instead of dialogs.
        isInside = false;
    }

    @Override
    public void onStop(){
        super.onStop();
        Closed = true;
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Binds the views, applies the two typefaces and the driver text, and creates progDialog. It
     * must run before any click handler or task that shows progDialog.
     */
    private void init()
    {
        nameT=findViewById(R.id.nameT);
        carT=findViewById(R.id.carT);
        shareI=findViewById(R.id.shareI);
        pelakT=findViewById(R.id.pelakT);
        titleT=findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.payB)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.cancelB)).setTypeface(DataService.Titr);
        nameT.setTypeface(DataService.Yekan);
        carT.setTypeface(DataService.Yekan);
        pelakT.setTypeface(DataService.Yekan);
        ajancL=findViewById(R.id.ajancL);
        ajancT=findViewById(R.id.ajancT);
        driverPic=findViewById(R.id.driverPic);
        balancaL=findViewById(R.id.balancaL);
        paylabel=findViewById(R.id.paylabel);
        priceE=findViewById(R.id.priceE);
        paydueB=findViewById(R.id.paydueB);
        payB=findViewById(R.id.payB);
        balancaL.setTypeface(DataService.Yekan);
        paylabel.setTypeface(DataService.Yekan);
        priceE.setTypeface(DataService.Yekan);
        paydueB.setTypeface(DataService.Titr);
        payB.setTypeface(DataService.Titr);
        cancelB=findViewById(R.id.cancelB);
        callAjancB=findViewById(R.id.callAjancB);
        payStartL =findViewById(R.id.payStartL);

        ajancT.setTypeface(DataService.Yekan);
        paydueB.setTypeface(DataService.Titr);
        payB.setTypeface(DataService.Titr);
        cancelB.setTypeface(DataService.Titr);
        callAjancB.setTypeface(DataService.Titr);

        nameT.setText("\u0631\u0627\u0646\u0646\u062f\u0647: "+DataService.driverName+"    \u06a9\u062f: "+DataService.driverCode);
        carT.setText("\u062e\u0648\u062f\u0631\u0648: "+DataService.driverCar+ "  "+DataService.driverColor);
        pelakT.setText(DataService.driverPelak);
        // The agency row, its text and its call button start hidden, and nothing in this class
        // makes them visible again.
        ajancL.setVisibility(View.GONE);
        ajancT.setVisibility(View.GONE);
        callAjancB.setVisibility(View.GONE);
        progDialog= DataService.getProcessBox(this,true);
        // The pay button is shown only when payURL has non-blank content.
        if(DataService.payURL.trim().isEmpty())
            payB.setVisibility(View.GONE);
        else
            payB.setVisibility(View.VISIBLE);
        try {
            // Clears any earlier picture so an old image does not show while Picasso loads the new
            // one.
            driverPic.setImageResource(0);
            driverPic.setImageResource(android.R.color.transparent);
        }catch (Exception e){}
        try {
            // The share icon is shown only when a share link base is configured.
            if (DataService.senSvrLink.isEmpty())
                shareI.setVisibility(View.GONE);
            else
                shareI.setVisibility(View.VISIBLE);
        }catch (Exception e){}
        // Falls back to profile.png on the picture host when no driver picture extension is known.
        String driverP = "http://"+ DataService.IP1 +"/mc/pi/profile.png";
        if (!DataService.driverPic.isEmpty()){
            // Only the part after the first dot is kept and stored back into the shared value.
            // Example: "photo.jpg" becomes "jpg" and the URL ends in "/pi/<driverCode>.jpg". A
            // value with no dot is used directly as the extension.
            if (DataService.driverPic.contains("."))
                DataService.driverPic = DataService.driverPic.substring(DataService.driverPic.indexOf(".") + 1);
            driverP = "http://"+ DataService.IP1 +"/mc/pi/"+DataService.driverCode+"."+DataService.driverPic;
        }
        Picasso.get().load(driverP).into(driverPic);
    }

    public boolean onKeyDown(int keyCode,
                             KeyEvent event) {
        // Back first closes an open payment panel. Otherwise it only shows an alert, and returning
        // true stops the activity from closing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(payStartL.getVisibility()==View.VISIBLE){
                payStartL.setVisibility(View.GONE);
            }else {
                DataService.showAlert(this,"\u062f\u0631 \u062d\u0627\u0644 \u0633\u0631\u0648\u064a\u0633","\u0634\u0645\u0627 \u062f\u0631 \u062d\u0627\u0644 \u0633\u0631\u0648\u064a\u0633 \u0647\u0633\u062a\u064a\u062f. \u0628\u0631\u0627\u06cc \u0627\u0646\u0635\u0631\u0627\u0641 \u0627\u0632 \u0633\u0631\u0648\u064a\u0633 \u0627\u0632 \u06af\u0632\u064a\u0646\u0647 \u0627\u0646\u0635\u0631\u0627\u0641 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u064a\u064a\u062f"
                        ,"\u0628\u0644\u0647","",null);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //tasks----------------
    protected void cancelTask(){
        // The dialog is shown on the UI thread before the request starts, and it is dismissed in
        // the posted callback.
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String res = DataService.post("cancel", "svr=" + DataService.svrID + "&id="+DataService.idS
                    +"&did="+DataService.driverID, 0);
            runOnUiThread(()->{
                if(progDialog!=null)
                    progDialog.dismiss();
                try{
                    // "true" is tested before "nosvr". Both clear the shared service data and
                    // close the screen with different toasts. Any other reply shows the server
                    // error only while resumed.
                    if(res.contains("true")){
                        DataService.clearService();
                        Toast.makeText(this,"\u0633\u0631\u0648\u064a\u0633 \u06a9\u0646\u0633\u0644 \u0634\u062f",Toast.LENGTH_LONG).show();
                        finish();
                    }else if (res.contains("nosvr")){
                        DataService.clearService();
                        Toast.makeText(this,"\u0633\u0631\u0648\u064a\u0633 \u0627\u062a\u0645\u0627\u0645 \u064a\u0627\u0641\u062a\u0647 \u0627\u0633\u062a",Toast.LENGTH_LONG).show();
                        finish();
                    }else{
                        if(isInside)
                            DataService.showAlert(this,getString(R.string.serverErr),getString(R.string.serverErrFull),getString(R.string.ok)
                                    ,"",null);
                    }
                }catch (Exception e){}
            });
            // The executor runs only this one task, so it is shut down once the result has been
            // posted.
            executor.shutdown();
        });

    }
    /**
     * dLat and dLng hold the last driver position and stay 0 until one arrives. finalValue is the
     * discounted price from getBalance. lastStatus stays -1 until a status arrives; below 2 the
     * route leads to the start point, otherwise to the destination.
     */
    double dLat = 0, dLng = 0, finalValue = 0;
    int lastStatus = -1;
    /**
     * spost is the raw last "pos" reply, written by the polling thread and parsed again by
     * publishProgress. tm is the ETA title text built by the polling thread.
     */
    String spost = "", tm = "";
    /**
     * Loads the picture named by id and extension off the main thread. On any failure it tries the
     * default profile picture, and then sets whatever bitmap it got, which may be null.
     */
    protected void downloadImageTask(ImageView image, int id, String extension){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            Bitmap bmp = null;
            // Example: id 7 with extension "jpg" requests ".../mc/pi/7.jpg", and an empty
            // extension requests "7.png".
            String url = "http://"+ DataService.IP1 +"/mc/pi/"+id+".";
            if (!extension.isEmpty()){
                url = url + extension;
            }else{
                url = url + "png";
            }

            try {
                InputStream in = new URL(url).openStream();
                // decodeStream returns null for data it cannot decode without throwing, so the
                // fallback runs only on an exception such as a failed connection.
                bmp = BitmapFactory.decodeStream(in);
            }catch (Exception e){
                // fall back to the default profile picture
                url = "http://"+ DataService.IP1 +"/mc/pi/profile.png";
                bmp = null;
                try {
                    InputStream in = new URL(url).openStream();
                    bmp = BitmapFactory.decodeStream(in);
                }catch (Exception e1){}
            }
            final Bitmap finalBmp = bmp;
            runOnUiThread(()->{
                try {
                    // A null bitmap clears the ImageView.
                    image.setImageBitmap(finalBmp);
                }catch (Exception e){}
            });
            executor.shutdown();
        });
    }

    /**
     * Fetches the balance and earlier payment for this service, works out finalValue, picks charge
     * or pay mode through setPayB, fills the summary text and prefilled amount, and shows the
     * payment panel.
     */
    protected void getBalance(){
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // res stays empty when the post throws, which leads to the server error alert below.
            String res="";
            try {
                res = DataService.post("mudebt", "id=" + DataService.idS +"&svr="+DataService.svrID, 0);
            }catch (Exception e){}
            final String result = res;
            runOnUiThread(()->{
                if(progDialog!=null)
                    progDialog.dismiss();
                // The panel is hidden first so it reappears only when a reply parses fully.
                payStartL.setVisibility(View.GONE);
                if (!result.trim().isEmpty()) {
                    if (result.contains("{") && result.contains("}")) {
                        try {
                            // Only the text from the first "{" to the last "}" is parsed, so text
                            // around the JSON is tolerated.
                            JSONObject obj = new JSONObject(result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1));
                            // The reply is used only when res is nonzero and b is present;
                            // otherwise the server error is shown.
                            if (obj.getInt("res") != 0 && !obj.isNull("b")){
                                String text = "";
                                prvPayment = 0;
                                if(!obj.isNull("offvalue")){
                                    // Static discount example: finalPrice 20000 and offvalue 3000
                                    // give 17000. A discount larger than the price clamps to 0.
                                    if (obj.getBoolean("offisstatic")){
                                        finalValue = DataService.finalPrice - obj.getDouble("offvalue");
                                        if (finalValue<0)
                                            finalValue = 0;
                                    }else{
                                        // Percentage example: finalPrice 23450 with offvalue 10
                                        // gives 21105. With isrial, m is 1000, so
                                        // Math.round(21.105) is 21 and finalValue becomes 21000.
                                        finalValue = DataService.finalPrice*(1 - obj.getDouble("offvalue")/100);
                                        if (finalValue<0)
                                            finalValue = 0;
                                        int m = 1000;
                                        if (!DataService.isrial)
                                            m = 100;
                                        if (DataService.isothercurency)
                                            m = 1;
                                        // Rounds to the nearest multiple of m: 1000 with isrial,
                                        // 100 without it, and 1 with isothercurency. Static
                                        // discounts are not rounded.
                                        finalValue = m * Math.round(finalValue/m);
                                    }
                                }else{
                                    finalValue = DataService.finalPrice;
                                }
                                // In directpay mode the account balance is not compared.
                                // setPayB(false) runs only when a payment is reported; otherwise
                                // isCharge keeps its earlier value.
                                if(DataService.directpay){
                                    if(!obj.isNull("pay")){
                                        text = "  \u067e\u0631\u062f\u0627\u062e\u062a\u06cc : " + DataService.format.format(Math.round(obj.getDouble("pay")))+" "+DataService.moneyStr;
                                        prvPayment = obj.getDouble("pay");
                                        setPayB(false);
                                    }
                                    text += "\n\u0645\u0628\u0644\u063a \u067e\u0627\u064a\u0647 \u0633\u0631\u0648\u064a\u0633 : "+DataService.format.format(Math.round(DataService.finalPrice))+" "+DataService.moneyStr;
                                }else{
                                    text = "\u0645\u0648\u062c\u0648\u062f\u06cc : " +DataService.format.format(Math.round(obj.getDouble("b")))+" "+DataService.moneyStr;
                                    if(!obj.isNull("pay")){
                                        text += "  \u067e\u0631\u062f\u0627\u062e\u062a\u06cc : " + DataService.format.format(Math.round(obj.getDouble("pay")))+" "+DataService.moneyStr;
                                        prvPayment = obj.getDouble("pay");
                                    }
                                    text += "\n\u0645\u0628\u0644\u063a \u067e\u0627\u064a\u0647 \u0633\u0631\u0648\u064a\u0633 : "+DataService.format.format(Math.round(DataService.finalPrice))+" "+DataService.moneyStr;
                                    balance = obj.getDouble("b");

                                    // Charge mode is chosen when the balance cannot cover what
                                    // remains. Example: balance 15000, finalValue 21000 and
                                    // prvPayment 5000 leave 16000 due, so charge mode is chosen.
                                    setPayB(!(balance >= (finalValue - prvPayment)));
                                }
                                if(!obj.isNull("offvalue")){
                                    text +="\n\u0628\u0627 \u0627\u0639\u0645\u0627\u0644 \u062a\u062e\u0641\u064a\u0641 : "+ DataService.format.format(Math.round(finalValue))+" "+DataService.moneyStr;
                                }
                                balancaL.setText(text);
                                // Unless setPayB has put in a top-up amount (charge mode without
                                // directpay), the prefilled value is what is still due after the
                                // discount and any earlier payment.
                                if ((DataService.directpay || !isCharge) && (finalValue - prvPayment) > 0){
                                    // "0.#" keeps at most one decimal and drops a trailing .0. For
                                    // example, 16000.0 shows as "16000" and 1234.56 as "1234.6".
                                    // This overwrites the whole-number value setPayB wrote.
                                    DecimalFormat format = new DecimalFormat("0.#");
                                    priceE.setText(format.format(finalValue - prvPayment));
                                }
                                payStartL.setVisibility(View.VISIBLE);
                            } else {
                                if (isInside)
                                    DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok)
                                            , "", null);
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        if (isInside)
                            DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok)
                                    , "", null);
                    }
                } else {
                    if (isInside)
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok)
                                , "", null);
                }
            });
            executor.shutdown();
        });
    }

    /**
     * The parameter shadows the field, and the first line copies it over. Charge mode prefills a
     * fixed top-up of 10, 100000 or 10000 depending on the currency flags. Pay mode prefills the
     * rounded remaining due, or 0 when nothing is left.
     */
    public void setPayB(boolean isCharge){
        this.isCharge = isCharge;
        if (isCharge){
            paylabel.setText("\u0645\u0648\u062c\u0648\u062f\u06cc \u06a9\u0627\u0641\u06cc \u0646\u064a\u0633\u062a. \u0645\u0628\u0644\u063a \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0628\u0631\u0627\u06cc \u0634\u0627\u0631\u0698 \u062d\u0633\u0627\u0628 \u062e\u0648\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f("+DataService.moneyStr+")");
            paydueB.setText("\u0634\u0627\u0631\u0698 \u062d\u0633\u0627\u0628");
            if (DataService.isothercurency)
                priceE.setText("10");
            else if (DataService.isrial)
                priceE.setText("100000");
            else
                priceE.setText("10000");
        }else{
            paylabel.setText("\u0645\u0628\u0644\u063a \u067e\u0631\u062f\u0627\u062e\u062a\u06cc \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u064a\u0633 ("+DataService.moneyStr+")");
            paydueB.setText("\u067e\u0631\u062f\u0627\u062e\u062a");
            // Example: finalValue 21000 and prvPayment 5000 prefill "16000". A remaining due below
            // 0.5 rounds to 0 or less and shows "0".
            if(Math.round(finalValue - prvPayment) <= 0)
                priceE.setText("0");
            else
                priceE.setText(String.valueOf(Math.round(finalValue - prvPayment)));
        }
    }

    /**
     * Records a payment from the account balance for this service and reports the result as an
     * alert, or as a toast when the activity is not resumed.
     */
    protected void setPay(final double price){
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String res="";
            try {
                res = DataService.post("setpay", "id=" + DataService.idS +"&v="+price+"&svr="+DataService.svrID, 0);
            }catch (Exception e){}
            final String result = res;
            runOnUiThread(()->{
                if(progDialog!=null)
                    progDialog.dismiss();
                // The reply must be longer than one character and must not contain "false".
                // "nocreadit" is then checked, and the panel stays open so the amount can be
                // changed.
                if (result.length() > 1 && !result.contains("false")) {
                    if (result.contains("nocreadit")) {
                        if (isInside)
                            DataService.showAlert(ServiceActivity.this, "\u0645\u0648\u062c\u0648\u062f \u0646\u0627\u06a9\u0627\u0641\u06cc", "\u0645\u0648\u062c\u0648\u062f\u06cc \u062d\u0633\u0627\u0628 \u0634\u0645\u0627 \u0628\u0631\u0627\u06cc \u067e\u0631\u062f\u0627\u062e\u062a \u0627\u064a\u0646 \u0645\u0628\u0644\u063a \u06a9\u0627\u0641\u06cc \u0646\u064a\u0633\u062a"
                                    , getString(R.string.ok), "", null);
                    } else {
                        // Only a successful payment closes the panel.
                        payStartL.setVisibility(View.GONE);
                        if (isInside)
                            DataService.showAlert(ServiceActivity.this, "\u067e\u0631\u062f\u0627\u062e\u062a \u0645\u0648\u0641\u0642", "\u067e\u0631\u062f\u0627\u062e\u062a\u06cc \u0634\u0645\u0627 \u0628\u0631\u0627\u06cc \u0627\u064a\u0646 \u0633\u0631\u0648\u064a\u0633 \u062b\u0628\u062a \u0634\u062f"
                                    , getString(R.string.ok), "", null);
                        else Toast.makeText(this,"\u067e\u0631\u062f\u0627\u062e\u062a\u06cc \u0634\u0645\u0627 \u0628\u0631\u0627\u06cc \u0627\u064a\u0646 \u0633\u0631\u0648\u064a\u0633 \u062b\u0628\u062a \u0634\u062f", Toast.LENGTH_LONG).show();
                    }
                } else
                if (isInside)
                    DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok)
                            , "", null);
            });
            executor.shutdown();
        });
    }

    /**
     * Polls the "pos" endpoint on its own thread until the server reports the service is over (res
     * 1 with a price, or res 10). The first request is sent at once, and later ones wait 8
     * seconds. A thrown post waits 10 seconds and retries without clearing firstRun. The loop
     * keeps running after onStop until that end state arrives or the activity is destroyed.
     */
    protected void loadStatus(){
        // The polling thread owns firstRun and params. spost is shared with publishProgress and
        // the end-state callback.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean firstRun=true;
            String params="did="+DataService.driverID+"&id="+DataService.idS+"&svr="+DataService.svrID;
            // isDestroyed is checked once per pass, so a pass already started finishes its request
            // first.
            while (!isDestroyed()){
                if(!firstRun){
                    SystemClock.sleep(8000);
                }
                try {
                    // A thrown post skips the firstRun update below, so the next pass does not add
                    // the 8-second wait on top of the 10 seconds.
                    spost = DataService.post("pos", params,0);
                } catch (Exception e) {
                    SystemClock.sleep(10000);
                    continue;
                }
                firstRun = false;
                try {
                    // An empty reply moves to the next pass, which waits the normal 8 seconds.
                    if (spost.isEmpty()) {
                        continue;
                    }
                    JSONObject obj = new JSONObject(spost.substring(spost.indexOf("{"), spost.lastIndexOf("}") + 1));
                    // A reassigned driver id is stored in the shared data and in params, so later
                    // polls ask about the new driver.
                    if (obj.has("driverid")) {
                        DataService.driverID = obj.getInt("driverid");
                        params="did="+DataService.driverID+"&id="+DataService.idS+"&svr="+DataService.svrID;
                    }
                    // res 1 without a price means the service is still running. State 1 updates
                    // the position, status and title from spost.
                    if (obj.getInt("res")==1 && !obj.has("price")){
                        publishProgress(1);
                    }else if(obj.getInt("res")==1 || obj.getInt("res")==10){
                        // the service is over: priced, finished or cancelled
                        runOnUiThread(()-> {
                            // The service id is copied to starSvrID before clearService clears the
                            // shared service data.
                            DataService.starSvrID = DataService.svrID;
                            DataService.clearService();
                            // spost is parsed again on the UI thread. This is safe here because
                            // the loop breaks right after posting, so spost is not overwritten.
                            try{JSONObject obj3 = new JSONObject(spost.substring(spost.indexOf("{"), spost.lastIndexOf("}") + 1));
                                // Status 5 opens starActivity with the final price and leaves this
                                // screen open. res 10 and every other end reply finish after an
                                // alert, or at once when not resumed. A parse failure finishes at
                                // once.
                                if (obj3.has("status") && obj3.getInt("status") == 5) {
                                    DataService.starSvrPrice = obj3.getDouble("price");
                                    Intent intent = new Intent(ServiceActivity.this, starActivity.class);
                                    startActivity(intent);
                                } else if (obj3.getInt("res") == 10) {
                                    if (isInside)
                                        DataService.showAlert(ServiceActivity.this, "\u0633\u0631\u0648\u064a\u0633 \u0627\u062a\u0645\u0627\u0645 \u064a\u0627\u0641\u062a\u0647 \u0627\u0633\u062a"
                                                , "\u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u064a\u0633 \u062b\u0628\u062a \u0634\u062f\u0647 \u0627\u0633\u062a!", "\u0628\u0644\u0647", "", result -> finish());
                                    else
                                        finish();
                                } else {
                                    if (isInside)
                                        DataService.showAlert(ServiceActivity.this, "\u0633\u0631\u0648\u064a\u0633 \u06a9\u0646\u0633\u0644 \u0634\u062f"
                                                , "\u0633\u0631\u0648\u064a\u0633 \u06a9\u0646\u0633\u0644 \u0634\u062f", "\u0628\u0644\u0647", "", result -> finish());
                                    else
                                        finish();
                                }
                            }catch (Exception e){
                                finish();
                            }
                        });
                        // Ends polling, so the end state is handled only once.
                        break;
                    }
                    // A route is requested only when showroute is set, a driver position has been
                    // seen (dLat is set on the UI thread by publishProgress), and the start
                    // latitude is positive.
                    if(DataService.showroute && dLat>0 && DataService.fromLat>0){
                        String output = "";
                        try{
                            String path = "";
                            // Before status 2 the route runs from the driver to the start point;
                            // from status 2 on it runs to the destination.
                            if(lastStatus<2) {
                                path = DataService.fromLng + "," + DataService.fromLat;
                            } else
                                path = DataService.toLng + "," + DataService.toLat;
                            String urlString ="https://map.ir/routes/route/v1/driving/"
                                    +dLng+","+dLat+";"+path+"?alternatives=true&steps=true&x-api-key="+DataService.mapAPI;
                            URL url= new URL(urlString);
                            HttpURLConnection urlConnection= (HttpURLConnection) url.openConnection();
                            urlConnection.setRequestMethod("GET");
                            InputStream is=urlConnection.getInputStream();
                            BufferedInputStream bis=new BufferedInputStream(is);
                            // Any failure in the routing request leaves output empty.
                            output=convertStreamToString(bis);
                        }catch (Exception e){
                            output="";
                        }
                        JSONObject obj2;
                        JSONObject leg;
                        JSONArray jArray;
                        try {
                            if(!output.isEmpty()){
                                obj2= new JSONObject(output.substring(output.indexOf("{"),output.lastIndexOf("}")+1));
                                jArray=obj2.getJSONArray("routes");
                                // Only the first route and its first leg are used. Each step's
                                // maneuver location becomes one vertex, so the line joins turn
                                // points, not the full road geometry.
                                leg=jArray.getJSONObject(0).getJSONArray("legs").getJSONObject(0);
                                jArray=leg.getJSONArray("steps");
                                myPath=new Polyline(mapView);
                                for (int i=0; i<jArray.length(); i++){
                                    // Each location array is [longitude, latitude], so index 1 is
                                    // passed as the GeoPoint latitude.
                                    myPath.addPoint(
                                            new GeoPoint(jArray.getJSONObject(i)
                                                    .getJSONObject("maneuver").getJSONArray("location").getDouble(1)
                                                    , jArray.getJSONObject(i).getJSONObject("maneuver")
                                                    .getJSONArray("location").getDouble(0)));
                                }
                                // The ETA text is built only on the way to the pickup; once the
                                // passenger is on board, publishProgress shows the trip title.
                                if (lastStatus<2){
                                    JSONObject route=obj2.getJSONArray("routes").getJSONObject(0);
                                    int dist = (int) Math.round(route.getDouble("distance"));
                                    int duration = (int) Math.round(obj2.getJSONArray("routes").getJSONObject(0).getDouble("duration"));
                                    if(dist>0 && duration>0) {
                                        tm = "\u062e\u0648\u062f\u0631\u0648 \u062f\u0631 \u0631\u0627\u0647 \u0627\u0633\u062a: " + DataService.GetTimeString(String.valueOf(duration));
                                        // The arithmetic is in integers. For 2345, 2345/10 is 234
                                        // and 234/100 is 2, so "2" is added with the first unit
                                        // label. For 1500 the quotient is 1, so the full 1500 is
                                        // added with the second label. For 800 it is 0 and only
                                        // the time is shown.
                                        if (Math.round(dist / 10) / 100 > 0) {
                                            if(Math.round(dist / 10) / 100>1)
                                                tm += "-"+Math.round(dist / 10) / 100 + " \u06a9\u064a\u0644\u0648\u0645\u062a\u0631";
                                            else
                                                tm +=  "-"+Math.round(dist)+"\u0645\u062a\u0631 ";
                                        }
                                        // State 2 only refreshes the title; tm is set only in this
                                        // branch.
                                        publishProgress(2);
                                    }
                                }
                            }
                            // Runs whenever parsing did not throw, even when output was empty, so
                            // the overlay is swapped for whatever myPath currently holds.
                            publishProgress(3);
                        } catch (Exception err2) {
                        }
                    }
                    // Skips the 10-second sleep below. That sleep is reached only when handling
                    // the "pos" reply throws, for example when it has no braces.
                    continue;
                } catch (Exception e) {
                }
                SystemClock.sleep(10000);
            }
            executor.shutdown();
        });

    }

    /**
     * States 1 and 2 share the else branch and differ only in when they are posted; state 3 swaps
     * the route overlay. All updates are dropped while isInside is false.
     */
    protected void publishProgress(int state) {
            runOnUiThread(()-> {
                try {
                    if (!isInside) {
                        return;
                    }
                    if(state == 3 && mapController!=null) {
                        try {
                            if (roadOverlay != null) {
                                // The previous route is removed before the new one is added, so at
                                // most one route polyline stays on the map.
                                mapView.getOverlays().remove(roadOverlay);
                            }
                        } catch (Exception err2) {
                        }
                        roadOverlay = myPath;
                        mapView.getOverlays().add(roadOverlay);
                    }else {

                        // The ETA text, built on the way to the pickup, is the title until the
                        // passenger is on board.
                        if (tm.length() > 2)
                            titleT.setText(tm);
                        if (lastStatus > 1){
                            titleT.setText("\u0633\u0641\u0631 \u062e\u0648\u0628\u06cc \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u064a\u062f");
                            cancelB.setVisibility(View.GONE);
                        }
                        // spost may already be newer than the reply that posted this update,
                        // because the polling thread overwrites it.
                        JSONObject obj = new JSONObject(spost.substring(spost.indexOf("{"), spost.lastIndexOf("}") + 1));

                        if(obj.has("lat") ){
                            dLat = obj.getDouble("lat");
                            dLng = obj.getDouble("lng");
                            // dLat and dLng are updated even when the latitude is not positive,
                            // but the marker is created or moved only for a positive latitude.
                            if (mapController!=null && obj.getDouble("lat")>0) {
                                if (driverM == null) {
                                    driverM = new Marker(mapView);
                                    driverM.setAnchor(.5f, 1f);
                                    driverM.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_car, null));
                                    driverM.setInfoWindow(null);
                                    driverM.setPosition(new GeoPoint(dLat, dLng));
                                    mapView.getOverlays().add(driverM);
                                } else {
                                    driverM.setPosition(new GeoPoint(dLat, dLng));
                                }
                            }
                        }
                        if(obj.has("status")) {
                            lastStatus = obj.getInt("status");
                            // Checking that cancelB is still visible makes this change, including
                            // the toast, happen once, on the first status above 1.
                            if(lastStatus>1 && cancelB.getVisibility()==View.VISIBLE) {
                                cancelB.setVisibility(View.GONE);
                                titleT.setText("\u0633\u0641\u0631 \u062e\u0648\u0628\u06cc \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u064a\u062f");
                                Toast.makeText(this,"\u0633\u0648\u0627\u0631 \u0634\u062f\u0646 \u0645\u0633\u0627\u0641\u0631 \u062a\u0648\u0633\u0637 \u0631\u0627\u0646\u0646\u062f\u0647 \u0627\u0639\u0644\u0627\u0645 \u0634\u062f",Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }catch (Exception e){}
            });
    }



    /**
     * Reads the stream line by line and adds '\n' after each line, so the text always ends with a
     * newline when non-empty. A read error returns what was read so far, and the stream is closed
     * either way.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader=new BufferedReader(new InputStreamReader(is));
        StringBuilder sb=new StringBuilder();
        String line=null;
        try{
            while ((line=reader.readLine())!=null){
                sb.append(line).append('\n');
            }
        }catch (IOException e){
        }finally {
            try{
                is.close();
            }catch (IOException e){
            }
        }
        return sb.toString();
    }

    /**
     * Fills the [DR] and [CU] placeholders in call_url with the driver's and the user's numbers
     * and issues a GET. Both shared numbers gain a leading 0 permanently. The response body is
     * read but discarded. An empty number throws at charAt and the request is skipped. Any
     * failure shows the server error.
     */
    protected void relayCall() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            BufferedReader reader = null;
            HttpURLConnection connection = null;
            try {
                // The leading 0 is written back to the shared numbers, so it stays for the rest of
                // the app.
                if (DataService.driverMobile.charAt(0) != '0')
                    DataService.driverMobile = "0" + DataService.driverMobile;
                if(DataService.Mobile.charAt(0) != '0')
                    DataService.Mobile = "0" + DataService.Mobile;
                String dr = DataService.call_url.replace("[DR]",DataService.driverMobile.trim());
                String url = dr.replace("[CU]",DataService.Mobile.trim());
                URL url2 = new URL(url);
                connection = (HttpURLConnection) url2.openConnection();
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Only a connect timeout of 5 seconds is set; no read timeout is set.
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                connection.connect();
                int responseCode = connection.getResponseCode();
                // The body is read only for HTTP 200, and its content is not used afterwards.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    reader = new BufferedReader(new InputStreamReader(
                            connection.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                }

            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show());
            } finally {
                if (connection != null)
                    connection.disconnect();
                try {
                    reader.close();
                } catch (Exception ex) {
                }
            }
            executor.shutdown();
        });
    }
}
