/*
 * Runs the trip setup screen of a ride-booking app. The whole trip (origin, destinations, options,
 * price) lives in static fields of DataService, and on every resume those fields decide which
 * screen opens next: point picking, driver search, an active service or this screen's own summary.
 * Each option toggle writes DataService and reprices through calcShowPrice. Fares come from a
 * static point-to-point table, from straight-line distance, or from a Google Directions request on
 * a background thread while a Timer cycles random fares. Those paths end in calcPrice and
 * showPriceInUI, which apply surcharges and rounding and store DataService.finalPrice;
 * reserveClick and okClick copy that value into myFinalPrice before opening the next screen.
 */
package com.melrevio.TaxiMohajerBabak;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trip state is kept in DataService's static fields rather than here, so it outlives this
 * activity's views and is read again on each resume.
 */
public class CabStart extends AppCompatActivity {

    /**
     * isInside is true between onResume and onPause. itIsFirstTime makes showSvr set the options
     * panel defaults only on the first summary after an origin or destination pick.
     */
    boolean isInside=false,itIsFirstTime=true;
    /**
     * Counts resumes without an origin: 0 opens the origin picker, 1 also shows the
     * press-back-again toast, and 2 closes the app. It is set to 1 once an origin exists and back
     * to 0 after a reservation.
     */
    int closeapp=0;
    TextView fromT,toT,dollerT,titleT,moreMotorT;
    Button minB,hurryB,dest2B,willBackB;
    EditText adrE,offE,weightE,valueE;
    LinearLayout filtterL,filtterMotorL;
    ImageView mapI;
    AlertDialog progDialog;
    Timer timer;

    /**
     * Created on the main thread while the activity is constructed, so runnables that the Timer
     * thread posts here run on the UI thread.
     */
    final Handler myHandler = new Handler();
    int cnt=0;
    /**
     * Fare animation tick: shows a random fare from 10,000 to 100,000 in steps of 10,000. After 51
     * ticks (about 10 s at 200 ms) it stops the timer and shows the real fare, or a no-connection
     * text that priceClick lets the user tap to retry.
     */
    final Runnable myRunnable = new Runnable() {
        public void run() {
            Random rnd=new Random();
            int d= rnd.nextInt(10)+1;
            dollerT.setText("کرايه: "+String.valueOf(d*10000));
            cnt++;
            if(cnt>50){
                stopTimer();
                // calcShowPrice zeroes finalPrice before the timer starts, so a positive value
                // here means showPriceInUI finished in the meantime.
                if(DataService.finalPrice>0)
                    dollerT.setText("کرايه: " + DataService.format.format(Math.round(DataService.finalPrice)) + " " + DataService.moneyStr);
                else
                    dollerT.setText("کرايه: عدم اتصال - لمس کنيد");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cab_start);

        // Clears a close request left in the static field; otherwise the first onResume would
        // close the app at once.
        DataService.closeApp=false;
        DataService.CheckSettings(this);
        DataService.supportCall=this.getResources().getString(R.string.supportphone);
        // Skipped once the stored shAdded flag is true.
        if(!DataService.settings.getBoolean("shAdded",false))
            DataService.addShortcut(getApplicationContext());
        MyLocation ml=new MyLocation();
        ml.getLocation(CabStart.this);
        // init must run before onResume, which writes to offE and reads the other views.
        init();
        // Login opens over this screen with request 1. onActivityResult closes the app if it
        // returns result 1 while nobody is logged in.
        startActivityForResult(new Intent(this, LoginActivity.class), 1);
    }

    @Override
    public void onPause(){
        super.onPause();
        isInside=false;
    }

    @Override
    public void onResume(){
        super.onResume();
        isInside=true;
        // okClick reads the discount code from offE, so clearing it here means each send needs the
        // code typed again.
        offE.setText("");

        // The order of checks is the trip's state machine: a close request wins, nothing happens
        // until login, then come origin, destination, running service, pending search, and finally
        // the summary.
        if(DataService.closeApp){
            DataService.closeTheApp(this);
        }
        else if(DataService.loggedIn){
            // A fromLat of 0 marks a trip with no origin yet.
            if(DataService.fromLat==0) {
                if (closeapp == 2)
                    DataService.closeTheApp(this);
                else {
                    if (closeapp == 1) {
                        Toast.makeText(this, "برای خروج دوباره برگشت را بزنيد", Toast.LENGTH_SHORT).show();
                        closeapp++;
                    } else
                        closeapp++;
                    goSelectPos(1);
                }
            }
            else {
                closeapp=1;
                // The destination picker opens unless toAddress, trimmed, is exactly "-", which
                // marks a trip with no fixed destination. For example, " - " skips the picker and
                // "Main St" opens it.
                if(DataService.toLat==0 && (DataService.toAddress.trim().length()>1 || !DataService.toAddress.trim().contains("-")))
                    goSelectPos(2);
                else if(DataService.serviceStarted)
                    startActivity(new Intent(this, ServiceActivity.class));
                else if(DataService.svrID>0)
                    startActivityForResult(new Intent(this, SearchCar.class), 2);
                else
                    showSvr();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Covers login (1) and driver search (2): result 1 with no logged-in user closes the app.
        if(requestCode<24 && resultCode==1 && !DataService.loggedIn)
            DataService.closeTheApp(this);
        // A completed reservation clears the whole trip; onResume then restarts from picking the
        // origin, without counting it as a return.
        if(requestCode==24 && resultCode==Activity.RESULT_OK){
            DataService.fromLat=0;
            DataService.fromLng=0;
            DataService.toLat=0;
            DataService.toLng=0;
            DataService.to2Lat=0;
            DataService.to2Lng=0;
            DataService.svrID=0;
            DataService.toAddress="";
            DataService.fromAddress="";
            DataService.to2Address="";
            DataService.serviceStarted=false;
            DataService.driverID=0;
            DataService.minInc=-1;
            DataService.willBack=false;
            DataService.hurry=false;
            closeapp=0;
        }
    }


    /**
     * Back closes an open options panel first. Only when both panels are hidden does it offer to
     * restart the destination.
     */
    public boolean onKeyDown(int key,  KeyEvent event) {
        if (key == KeyEvent.KEYCODE_BACK) {
            if(filtterL.getVisibility()==View.VISIBLE)
                filtterL.setVisibility(View.GONE);
            else if(filtterMotorL.getVisibility()==View.VISIBLE)
                filtterMotorL.setVisibility(View.GONE);
            else
                goBack();
            // Returning true for every back press means the system never finishes the activity
            // from here.
            return true;
        }
        return super.onKeyDown(key, event);
    }

    /**
     * Callers pass 1 for origin, 2 for destination and 3 for the second destination. Types 1 and 2
     * re-arm itIsFirstTime so the next summary applies the panel defaults again; type 3 keeps the
     * current panels.
     */
    protected void goSelectPos(int type){
        if(type<3)
            itIsFirstTime=true;
        Bundle b=new Bundle();
        b.putInt("type", type);
        Intent intent = new Intent(this, Choose.class);
        intent.putExtras(b);
        startActivity(intent);
    }

    public void backClick(View v){
        goBack();
    }
    protected void goBack(){
        // which==1 is the confirm button. Destination, second destination and options are cleared
        // but the origin is kept, then the destination picker opens.
        DataService.showAlert(this, "شروع مجدد", "با اينکار مقصد تعيين شده ، حذف شده و از ابتدا باید انتخاب شود. مطمئن به برگشت هستيد؟", "بله", "انصراف", (which) -> {
            if(which==1){
                DataService.toLat=0;
                DataService.toLng=0;
                DataService.to2Lat=0;
                DataService.to2Lng=0;
                DataService.svrID=0;
                DataService.toAddress="";
                DataService.to2Address="";
                DataService.serviceStarted=false;
                DataService.driverID=0;
                DataService.minInc=-1;
                DataService.willBack=false;
                DataService.hurry=false;
                goSelectPos(2);
            }
        });

    }

    protected void calcShowPrice(){
        // Zeroed first, so if the animation ends before a new fare is shown, its end check sees 0
        // and shows the no-connection text.
        DataService.finalPrice=0;

        // Returns early with the tariff text when there is no destination, or when the second
        // destination address is just "-".
        if(DataService.toLat==0 || (DataService.to2Address.trim().length()==1 && DataService.to2Address.trim().contains("-"))) {
            dollerT.setText("کرايه: برابر تعرفه");
            return;
        }
        if(DataService.isStaticPoints) {
            // findNear returns 0 when no point lies within 8 km, which leaves toI at -1 and skips
            // the table. to2I stays -1 when there is no second destination.
            int fI = findNear(DataService.fromLat, DataService.fromLng), toI = -1, to2I = -1;
            double stPrice = 0;
            if (fI > 0) {
                Location l2 = new Location("gps");
                l2.setLatitude(DataService.fromLat);
                l2.setLongitude(DataService.fromLng);
                Location l3 = new Location("gps");
                l3.setLatitude(DataService.toLat);
                l3.setLongitude(DataService.toLng);
                // Origin and destination under 1 m apart reuse the origin's point id, so the
                // lookup asks for a same-point pair such as [4-4].
                if (l3.distanceTo(l2) < 1)
                    toI = fI;
                else
                    toI = findNear(DataService.toLat, DataService.toLng);
            }
            if (toI > 0) {
                if (DataService.to2Lat != 0)
                    to2I = findNear(DataService.to2Lat, DataService.to2Lng);
                // to2I of 0 means a second destination exists but lies far from every point, so
                // the table is skipped for the whole trip.
                if (to2I != 0) {
                    stPrice = getStaticPrice(fI, toI);
                    // A pair missing from the table returns 0 and falls through to distance
                    // pricing. A missing second-leg pair just adds nothing.
                    if (stPrice > 0) {
                        if (to2I > 0) {
                            stPrice = stPrice + getStaticPrice(toI, to2I);
                        }
                        showPriceInUI(stPrice, -1);
                        return;
                    }
                }
            }
        }
        // directCalc prices by straight line without any network call. Otherwise the animation
        // starts before posTask, so the request's stopTimer can end it.
        if(DataService.directCalc)
            direct2Points();
        else {
            startTimer();
            posTask();
        }
    }

    protected void direct2Points(){
        double Distance=0,Distance2=0;
        Location l2=new Location("gps");
        l2.setLatitude(DataService.fromLat);
        l2.setLongitude(DataService.fromLng);
        Location l3=new Location("gps");
        l3.setLatitude(DataService.toLat);
        l3.setLongitude(DataService.toLng);
        // distanceTo gives meters; both distances become kilometers below.
        Distance=l2.distanceTo(l3);
        if(DataService.to2Lat!=0) {
            Location l4 = new Location("gps");
            l4.setLatitude(DataService.to2Lat);
            l4.setLongitude(DataService.to2Lng);
            Distance2 = l3.distanceTo(l4);
        }
        Distance=(Distance)/1000;
        Distance2=(Distance2)/1000;
        // Duration is estimated at 48 per km (x/5*60*4), for example 480 for 10 km. It takes the
        // place of the seconds that the Directions path passes.
        showPrice(Distance,Distance/5*60*4,Distance2,Distance2/5*60*4);
    }

    public void priceClick(View v){
        // timer is non-null while a Directions request is animating, so taps during it are
        // ignored.
        if(timer==null)
            calcShowPrice();
    }

    protected void showSvr(){
        calcShowPrice();
        fromT.setText("مبداء: "+DataService.fromAddress);
        if(DataService.toAddress.isEmpty())
            toT.setText("مقصد: در اختيار");
        else
            toT.setText("مقصد: "+DataService.toAddress);
        adrE.setText(DataService.fromAddress);
        weightE.setText(DataService.weight);
        valueE.setText(DataService.value);
        if(DataService.to2Lat==0)
            dest2B.setText("مقصد دوم : تعيين نشده");
        else
            dest2B.setText("مقصد دوم : انتخاب شده");
        if(DataService.willBack)
            willBackB.setText("رفت و برگشت");
        else
            willBackB.setText("بدون برگشت");
        if(DataService.hurry)
            hurryB.setText("عجله دارم");
        else
            hurryB.setText("عجله ندارم");
        if(DataService.minInc==-1)
            minB.setText("بدون توقف");
        else
            minB.setText(DataService.minNames[DataService.minInc]+" دقيقه توقف");
        // If the map bitmap is not ready, this polls every 500 ms for up to 30 s and stops once
        // the bitmap appears.
        if(DataService.svrBm!=null)
            mapI.setImageBitmap(DataService.svrBm);
        else
            new CountDownTimer(30000, 500){
                public void onTick(long millisUntilFinished){
                    if(DataService.svrBm!=null) {
                        mapI.setImageBitmap(DataService.svrBm);
                        cancel();
                    }
                }

                public void onFinish(){
                }
            }.start();
        // Car types 3 and 7 open the goods panel on the first summary after a pick; other types
        // close both panels.
        if(itIsFirstTime){
            itIsFirstTime=false;
            if(DataService.carType==3 || DataService.carType==7) {
                filtterMotorL.setVisibility(View.VISIBLE);
                filtterL.setVisibility(View.GONE);
            }
            else{
                filtterMotorL.setVisibility(View.GONE);
                filtterL.setVisibility(View.GONE);
            }
        }
        // Types 3 and 7 get the details link labelled goods, and types 4 and 5 get it labelled
        // load. Every other type hides the link and its panel.
        if(DataService.carType==3 || DataService.carType==4 || DataService.carType==5 || DataService.carType==7){
            moreMotorT.setVisibility(View.VISIBLE);
            if(DataService.carType==3 || DataService.carType==7)
                moreMotorT.setText("مشخصات کالا");
            else
                moreMotorT.setText("مشخصات بار");
        }
        else{
            filtterMotorL.setVisibility(View.GONE);
            moreMotorT.setVisibility(View.GONE);
        }
    }

    public void reserveClick(View v){
        // A finalPrice of -1 is treated as outside the service area. Any other value, including 0,
        // proceeds.
        if(DataService.finalPrice==-1)
            DataService.showAlert(this, "خارج از محدوده", "متاسفانه در محدوده انتخاب شده امکان سرويس دهی وجود ندارد", "بله", "", null);
        else {
            DataService.myFinalPrice=String.valueOf(DataService.finalPrice);
            // Request 24: a RESULT_OK return clears the whole trip in onActivityResult.
            startActivityForResult(new Intent(this, Reserve.class),24);
        }
    }

    public void okClick(View v){
        if(DataService.finalPrice==-1)
            DataService.showAlert(this, "خارج از محدوده", "متاسفانه در محدوده انتخاب شده امکان سرويس دهی وجود ندارد", "بله", "", null);
        else {
            DataService.myFinalPrice=String.valueOf(DataService.finalPrice);
            DataService.showAlert(this, "ارسال به راننده", "نزديکترين راننده برای سرويس دهي شما اعزام می شود. انجام شود؟", "بله", "خير", (which) -> {
                if(which==1) {
                    try {
                        // A blank code, a non-numeric code or one beyond int range all become 0.
                        if (offE.getText().toString().trim().isEmpty() || offE.getText().toString().isEmpty())
                            DataService.offCode = 0;
                        else
                            DataService.offCode = Integer.parseInt(offE.getText().toString());
                    } catch (Exception ex) {
                        DataService.offCode = 0;
                    }
                    startActivityForResult(new Intent(this, SearchCar.class), 2);
                }
            });
        }
    }

    public void dest2Click(View v){
        // With no second destination this opens picker type 3. With one, it asks to remove it,
        // then reprices.
        if(DataService.to2Lat==0)
            goSelectPos(3);
        else {
            DataService.showAlert(this, "حذف مقصد دوم", "مقصد دوم حذف شود؟", "بله", "خير", (which) -> {
                if(which==1){
                    DataService.to2Lat=0;
                    DataService.to2Lng=0;
                    DataService.to2Address="";
                    dest2B.setText("مقصد دوم : تعيين نشده");
                    calcShowPrice();
                }
            });
        }
    }

    public void willBackClick(View v){
        // Only the flag flips here; showPriceInUI applies the round-trip percentage when
        // repricing.
        DataService.willBack= !DataService.willBack;
        if(DataService.willBack)
            willBackB.setText("رفت و برگشت");
        else
            willBackB.setText("بدون برگشت");
        calcShowPrice();
    }

    public void hurryClick(View v){
        DataService.hurry= !DataService.hurry;
        if(DataService.hurry)
            hurryB.setText("عجله دارم");
        else
            hurryB.setText("عجله ندارم");
        calcShowPrice();
    }

    public void minClick(View v){
        PopupMenu pop = new PopupMenu(this, minB);
        pop.getMenuInflater().inflate(R.menu.min_menu, pop.getMenu());
        // Item 0 keeps its title. Items from 1 on get minNames[i-1], and the length check leaves
        // items past the names array unchanged.
        for(int i=1;i<pop.getMenu().size();i++)
            if(DataService.minNames.length>=i)
                pop.getMenu().getItem(i).setTitle(DataService.minNames[i-1]+" دقيقه");
        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            public boolean onMenuItemClick(MenuItem item){
                // Menu ids map to minInc 0 to 3, which indexes both minNames and minPrices. Any
                // unknown id means no stop.
                if(item.getItemId() == R.id.noStop)
                    DataService.minInc=-1;
                else if(item.getItemId() == R.id.Stop10)
                    DataService.minInc=0;
                else if(item.getItemId() == R.id.Stop20)
                    DataService.minInc=1;
                else if(item.getItemId() == R.id.Stop40)
                    DataService.minInc=2;
                else if(item.getItemId() == R.id.Stop60)
                    DataService.minInc=3;
                else
                    DataService.minInc=-1;
                if(item.getItemId() == R.id.noStop)
                    minB.setText(item.getTitle());
                else
                    minB.setText(item.getTitle()+" توقف");
                calcShowPrice();
                return false;
            }
        });
        pop.show();
    }

    public void moreClick(View v){
        // The two panels are kept exclusive: opening one hides the other.
        if(filtterL.getVisibility()==View.VISIBLE)
            filtterL.setVisibility(View.GONE);
        else {
            filtterMotorL.setVisibility(View.GONE);
            filtterL.setVisibility(View.VISIBLE);
            filtterL.bringToFront();
        }
    }

    public void moreMotorClick(View v){
        if(filtterMotorL.getVisibility()==View.VISIBLE)
            filtterMotorL.setVisibility(View.GONE);
        else {
            filtterL.setVisibility(View.GONE);
            filtterMotorL.setVisibility(View.VISIBLE);
        }
    }

    private void init(){

        fromT = findViewById(R.id.fromT);
        toT = findViewById(R.id.toT);
        dollerT = findViewById(R.id.dollerT);
        titleT = findViewById(R.id.titleT);
        moreMotorT = findViewById(R.id.moreMotorT);
        dest2B = findViewById(R.id.dest2B);
        hurryB = findViewById(R.id.hurryB);
        willBackB = findViewById(R.id.willBackB);
        minB = findViewById(R.id.minB);
        filtterL = findViewById(R.id.filtterL);
        filtterMotorL = findViewById(R.id.filtterMotorL);
        mapI= findViewById(R.id.mapI);
        adrE= findViewById(R.id.adrE);
        weightE= findViewById(R.id.weightE);
        valueE= findViewById(R.id.valueE);
        offE = findViewById(R.id.offE);

        fromT.setTypeface(DataService.Yekan);
        toT.setTypeface(DataService.Yekan);
        dollerT.setTypeface(DataService.Yekan);
        titleT.setTypeface(DataService.Titr);
        minB.setTypeface(DataService.Yekan);
        dest2B.setTypeface(DataService.Yekan);
        hurryB.setTypeface(DataService.Yekan);
        willBackB.setTypeface(DataService.Yekan);
        offE.setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.moreT)).setTypeface(DataService.Titr);
        ((Button) findViewById(R.id.okB)).setTypeface(DataService.Titr);

        progDialog=DataService.getProcessBox(this,true);

        // These watchers copy each edit into DataService so the values survive leaving the screen.
        // showSvr writing the same text back fires them with unchanged values.
        adrE.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s){
                DataService.fromAddress = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after){
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count){
            }
        });

        weightE.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s){
                DataService.weight = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after){
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count){
            }
        });

        valueE.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s){
                DataService.value = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after){
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count){
            }
        });


    }

    public void startTimer() {
        // Stopping first means at most one Timer runs. Resetting cnt restarts the 51-tick window.
        stopTimer();
        timer = new Timer();
        cnt=0;
        // Runs at once and then every 200 ms on the Timer's own thread, which is why UpdateGUI
        // posts through the Handler.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                UpdateGUI();
            }}, 0, 200L);
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            // Setting timer to null is what lets priceClick see that no request is running.
            timer = null;
        }
    }

    private void UpdateGUI() {
        myHandler.post(myRunnable);
    }


    protected void posTask(){
        // A new single-thread executor is made per call, keeping the network off the main thread,
        // and it shuts down at the end of its own task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String data = "";
            String url="http://maps.googleapis.com/maps/api/directions/json?origin="+DataService.fromLat+","+DataService.fromLng+"&destination="+DataService.toLat+","+DataService.toLng+"&sensor=false";
            data = DataService.postOne(url, "",0);
            String data2 = "";
            if(DataService.to2Lat!=0) {
                url = "http://maps.googleapis.com/maps/api/directions/json?origin=" + DataService.toLat + "," + DataService.toLng + "&destination=" + DataService.to2Lat + "," + DataService.to2Lng + "&sensor=false";
                data2 = DataService.postOne(url, "", 0);
                // If the second leg fails, the first result is cleared too, so the whole fare
                // falls back to the tariff text instead of pricing one leg.
                if(data2.isEmpty())
                    data="";
            }
            String finalData = data;
            String finalData2 = data2;
            runOnUiThread(() -> {
                // If the request took longer than about 10 s, the animation has already stopped
                // and shown the no-connection text, and this result overwrites it.
                stopTimer();
                // Text outside the outermost braces is cut off before parsing.
                if(finalData.length()>1 && finalData.contains("{") && finalData.contains("}")) {
                    try {
                        double duration = 0;
                        int ind = 0;
                        double distance = 0;
                        double duration2 = 0;
                        double distance2 = 0;
                        JSONObject jsonRoot = new JSONObject(finalData.substring(finalData.indexOf("{"),finalData.lastIndexOf("}")+1));
                        // Only with several routes does each route's sum of leg distance values
                        // (meters) get compared. With a single route, ind stays 0.
                        double allMin=999999999;
                        // pick the shortest of the alternative routes
                        if (jsonRoot.getJSONArray("routes").length() > 1) {
                            for(int i=0;i<jsonRoot.getJSONArray("routes").length();i++){
                                double curSum=0;
                                for(int j=0;j<jsonRoot.getJSONArray("routes").getJSONObject(i).getJSONArray("legs").length();j++)
                                    curSum+=jsonRoot.getJSONArray("routes").getJSONObject(i).getJSONArray("legs").getJSONObject(j).getJSONObject("distance").getDouble("value");
                                if(curSum<allMin){
                                    allMin=curSum;
                                    ind=i;
                                }
                            }
                        }
                        // Only the first leg of the chosen route is priced. The Directions API
                        // gives distance in meters and duration in seconds.
                        JSONArray legs = jsonRoot.getJSONArray("routes").getJSONObject(ind).getJSONArray("legs");
                        JSONObject jsonObj; /* first leg */
                        jsonObj = legs.getJSONObject(0);
                        distance = jsonObj.getJSONObject("distance").getInt("value");
                        duration = jsonObj.getJSONObject("duration").getInt("value");
                        // The second request always uses its first route, with no shortest-route
                        // choice.
                        if(!finalData2.isEmpty()) {
                            JSONObject jsonRoot2 = new JSONObject(finalData2);
                            JSONArray legs2 = jsonRoot2.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
                            jsonObj = legs2.getJSONObject(0);
                            distance2 = jsonObj.getJSONObject("distance").getInt("value");
                            duration2 = jsonObj.getJSONObject("duration").getInt("value");
                            // Distances become kilometers. Durations stay in seconds, since
                            // calcPrice divides them by 60.
                            distance2 = distance2 / 1000;
                        }
                        distance = distance / 1000;
                        showPrice(distance,duration,distance2,duration2);
                    } catch (Exception e) {
                        dollerT.setText("کرايه: طبق تعرفه");
                    }
               }
               else
                   dollerT.setText("کرايه: طبق تعرفه");

            });
            executor.shutdown();
        });
    }

    public void showPrice(double Distance,double duration,double Distance2,double duration2){
        double price=0;
        // When dest2IsNew is true, each leg is priced on its own, so the start price is charged
        // twice; otherwise both legs are priced together once. For example, legs of 5 and 3 km
        // with a start of 50,000 give two starts against one.
        if(Distance2>0){
            if(DataService.dest2IsNew)
                price=calcPrice(Distance,duration)+calcPrice(Distance2,duration2);
            else
                price=calcPrice(Distance+Distance2,duration+duration2);
        }
        else
            price=calcPrice(Distance,duration);
        // calcPrice returns 0 on any failure or unmatched bracket, so 0 shows the tariff text.
        if(price==0)
            dollerT.setText("کرايه: طبق تعرفه");
        else
            showPriceInUI(price, -1);
    }

    public double calcPrice(double Distance,double duration){
        try {
            int ind=0;
            double cDis=0;
            // A carType not found in carTypIds falls back to index 0.
            for(int i=0;i<DataService.carTypIds.length;i++){
                if(DataService.carType==DataService.carTypIds[i]) {
                    ind = i;
                    break;
                }
            }
            // A totalPrice entry longer than 3 characters switches to the distance-bracket table,
            // which ignores duration.
            if(DataService.totalPrice[ind].length()>3){
                cDis=calcTotalPrice(Distance,DataService.totalPrice[ind]);
            }
            else {
                double minKM = DataService.carTypMinKM[ind];
                double kmPrice = DataService.carTypKmPrice[ind];
                // At or beyond carTypExtraKM, the extra rate applies to the whole chargeable
                // distance, not only to the part past the threshold.
                if (Distance >= DataService.carTypExtraKM[ind])
                    kmPrice = DataService.carTypExtraKMPrice[ind];
                // Example: start 50,000, minKM 2, rate 10,000, per-minute 600, 5 km and 600 s
                // gives 50,000 + 3*10,000 + 600*600/60 = 86,000.
                if (Distance - minKM > 0)
                    cDis = DataService.carTypStartPrice[ind] + ((Distance - minKM) * kmPrice) + (duration * DataService.carTypMinPrice[ind]) / 60;
                else
                    cDis = DataService.carTypStartPrice[ind] + (duration * DataService.carTypMinPrice[ind]) / 60;
            }
            return cDis;
        }
        catch (Exception e) {
            return 0;
        }
    }

    // prStr holds "-limit:price" pairs; returns the price of the first limit not below Distance
    public double calcTotalPrice(double Distance,String prStr){
        int ind=prStr.indexOf(':');
        int ind2=prStr.indexOf('-');
        double fromD=0,price;
        // Walks the pairs until a limit reaches Distance. Example "-5:20000-10:30000-" with 7 km:
        // the limit 5 is passed, the limit 10 stops the loop, and the price read is 30000.
        while(ind!=-1 && ind2!=-1 && ind2<ind) {
            try {
                fromD = Double.parseDouble(prStr.substring(ind2 + 1, ind));
            }
            catch (Exception e) {
                return 0;
            }
            if(Distance<=fromD)
                break;
            else {
                ind2=prStr.indexOf('-',ind+1);
                ind=prStr.indexOf(':',ind+1);
            }
        }
        // A distance beyond the last limit, or a malformed string, gives 0.
        if(ind==-1 || ind2==-1 || ind2>ind)
            return 0;
        // The price must be followed by a '-'. A non-numeric price throws to calcPrice's catch.
        ind2=prStr.indexOf('-',ind+1);
        if(ind2!=-1)
            price=Double.parseDouble(prStr.substring(ind+1,ind2));
        else
            return 0;
        return price;
    }

    public void showPriceInUI(double price,int fInd){
        try {
            int ind=0;
            // fInd of -1 means the index is looked up from carType, with 0 if it is not found.
            if(fInd==-1)
                for(int i=0;i<DataService.carTypIds.length;i++){
                    if(DataService.carType==DataService.carTypIds[i]) {
                        ind = i;
                        break;
                    }
                }
            else
                ind=fInd;
            // The order is round-trip percentage, then hurry percentage, then the stop fee.
            // Example: 86,000 with 50% becomes 129,000, with 10% more becomes 141,900, and
            // rounding by 1,000 gives 142,000.
            if(DataService.willBack)
                price=price*(1+(DataService.carTypBackInc[ind]/100.0));
            if(DataService.hurry)
                price=price*(1+(DataService.hurryInc/100.0));
            if(DataService.minInc>-1)
                price=price+DataService.minPrices[DataService.minInc];
            // The rounding unit is roundcnt, or ten times it for rial, or 1 for other currencies.
            double roundc=DataService.roundcnt;
            if(DataService.isrial)
                roundc=10*DataService.roundcnt;
            if(DataService.isothercurency)
                roundc=1;
            DataService.finalPrice=Math.round(price/roundc)*roundc;
            // The night percentage is applied to the surcharged price before rounding, so it
            // replaces finalPrice rather than multiplying it.
            if(DataService.carTypNightInc[ind]>0){
                Calendar cal = Calendar.getInstance();
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                // The night window can wrap past midnight. With a start of 22 and an end of 6,
                // hours 22 to 23 and 0 to 5 count as night; with 0 and 6, hours 0 to 5.
                int nightStart=DataService.carTypNightStart[ind], nightEnd=DataService.carTypNightEnd[ind];
                if(nightStart<nightEnd ? hour>=nightStart && hour<nightEnd : hour>=nightStart || hour<nightEnd)
                    DataService.finalPrice=Math.round(price*(1+(DataService.carTypNightInc[ind]/100.0))/roundc)*roundc;
            }
            // This rounds the digit at the rounding unit's place to 0 or 5, or carries up. With a
            // unit of 1,000: 142,000 becomes 140,000, 144,000 becomes 145,000, and 147,000 becomes
            // 150,000.
            if(DataService.roundto500){
                int intPrice=(int)DataService.finalPrice;
                String s=String.valueOf(intPrice);
                int index=s.length()-String.valueOf((int)roundc).length();
                // Applies only when the unit has at least 3 digits and at least one digit sits
                // before that place, so units of 1 or 10 skip it.
                if (index < s.length() - 2 && index>0) {
                    if (Character.getNumericValue(s.charAt(index))>=7) {
                        int newprc=Integer.parseInt(s.substring(0,index))+1;
                        DataService.finalPrice=Integer.parseInt(String.valueOf(newprc)+"0"+s.substring(index+1));
                    }
                    else if (Character.getNumericValue(s.charAt(index))<=2) {
                        DataService.finalPrice=Integer.parseInt(s.substring(0,index)+"0"+s.substring(index+1));
                    }
                    else {
                        DataService.finalPrice=Integer.parseInt(s.substring(0,index)+"5"+s.substring(index+1));
                    }
                }
            }
            // A positive lyoff shows an inflated list price first and the real fare as discounted.
            // Example: with 140,000 and 10%, it shows 154,000, then 10 percent discount: 140,000.
            if(DataService.lyoff<=0)
                dollerT.setText("کرايه: "+DataService.format.format(Math.round(DataService.finalPrice))+" "+DataService.moneyStr);
            else
            dollerT.setText("کرايه: "+DataService.format.format(Math.round(Math.round(DataService.finalPrice*(1+(DataService.lyoff/100.0))/roundc)*roundc))+" "+DataService.moneyStr+"\n"+Math.round(DataService.lyoff)+" درصد تخفيف: "+DataService.format.format(Math.round(DataService.finalPrice))+" "+DataService.moneyStr);
        }
        catch (Exception e) {
            dollerT.setText("کرايه: طبق تعرفه");
        }
    }

    // the speed field of each static point holds its id
    public int findNear(double llat,double llng){
        // Only points within 8000 m count, and 0 means none. On equal distances the first point
        // found is kept.
        double min=8000d;
        int minV=0;
        Location l2=new Location("gps");
        l2.setLatitude(llat);
        l2.setLongitude(llng);
        for(int i=0;i<DataService.ourpointLocs.size();i++){
            if(l2.distanceTo(DataService.ourpointLocs.get(i))<min) {
                minV=Math.round(DataService.ourpointLocs.get(i).getSpeed());
                min=l2.distanceTo(DataService.ourpointLocs.get(i));
            }
        }
        return minV;
    }

    public double getStaticPrice(int i1,int i2){
        // Sorts the pair smaller-first, so the table needs each pair only once in either
        // direction.
        if(i1>i2){
            int dd=i2;
            i2=i1;
            i1=dd;
        }
        // prices is indexed by carType-1, so types past the list's end get 0.
        if(DataService.carType>DataService.prices.size())
            return 0;
        String all=DataService.prices.get(DataService.carType-1);
        // Example "[1-3]25000[2-4]30000" with 3 and 1: after the swap it finds [1-3] and reads
        // 25000 up to the next '['.
        int ind=all.indexOf("["+String.valueOf(i1)+"-"+String.valueOf(i2)+"]");
        if(ind==-1)
            return 0;
        ind=all.indexOf(']',ind+1);
        if(ind!=-1) {
            int from = ind + 1;
            ind = all.indexOf('[', from);
            if (ind == -1)
                ind = all.length();
            try {
                return Double.parseDouble(all.substring(from, ind));
            }
            catch (Exception e){
                return 0;
            }
        }
        return 0;
    }

}
