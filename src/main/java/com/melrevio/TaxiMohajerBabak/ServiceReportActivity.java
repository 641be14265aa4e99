/*
 * Lists the user's past services. onCreate binds the views and calls loadReport, which posts a
 * "report" request with DataService.idS on a background thread and then parses the reply back on
 * the UI thread. A res of 1 hands the "r" array to showList, which keeps it in svrList, builds
 * nList as the adapter's backing list, and swaps the empty-state message and image for the list.
 * IconicAdapter reads each row's fields from svrList by position, so nList and svrList must keep
 * the same order and length. Tapping a row opens ServiceShowActivity with that entry's JSON.
 */
package com.melrevio.TaxiMohajerBabak;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceReportActivity extends AppCompatActivity {
    TextView placesDes ;
    public ListView list ;
    public 	ImageView im ;
    JSONArray svrList ;
    /**
     * Holds one string per entry of svrList, at the same index; the adapter holds this list, so
     * showList clears and refills it in place.
     */
    ArrayList<String> nList=new ArrayList<>();
    /**
     * Created in init and shown for the length of the report request.
     */
    AlertDialog progDialog ;
//region activity
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_servicereport);
    init() ;
    loadReport();
}
    public void backClick(View v) {
        finish();
    }
    private void init() {
        ((TextView)findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        placesDes= findViewById(R.id.msgT);
        im= findViewById(R.id.imI);
        list= findViewById(R.id.list);
        placesDes.setTypeface(DataService.Yekan);
        // The empty state is the starting view until a non-empty report arrives.
        placesDes.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        im.setVisibility(View.VISIBLE);
        progDialog= DataService.getProcessBox(this,true);
    }
    public void showList(JSONArray svr) {
        svrList=svr ;
        nList.clear();
        for (int i=0 ;i<svrList.length();i++ ) {
            try {
                // An entry without "dname" still gets a "-" placeholder, so indexes stay aligned
                // with svrList.
                nList.add(svrList.getJSONObject(i).getString("dname"));
            }catch (JSONException jsonException) {
                nList.add("-");
            }
        }
        // nList gets one item per array entry, so this is false only for an empty array.
        if (!nList.isEmpty()){
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            im.setVisibility(View.GONE);
            list.setAdapter(new IconicAdapter());
            // position indexes svrList directly; the row's JSON text goes to ServiceShowActivity
            // under "svr", the key that activity reads.
            list.setOnItemClickListener((parent, view, position, id) -> {
                try {
                    Bundle b = new Bundle();
                    b.putString("svr", svrList.getJSONObject(position).toString());
                    Intent i = new Intent( ServiceReportActivity.this, ServiceShowActivity.class);
                    i.putExtras(b);
                    startActivity(i);
                }
                catch (JSONException e){
                     }
                });
        }else{
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            im.setVisibility(View.VISIBLE);
        }
    }
    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            super(ServiceReportActivity.this, R.layout.row_svr, R.id.nameT, nList);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView recycles convertView and sets nameT from nList; the lines below
            // overwrite that text with the Name field.
            View row = super.getView(position, convertView, parent);
            TextView preT = row.findViewById(R.id.nameT) ;
            try {
                JSONObject js=svrList.getJSONObject(position) ;
                if(js.isNull("Name"))
                    preT.setText("راننده : ارسال نشده");
                else
                    preT.setText("راننده : "+js.getString("Name"));
                preT.setTypeface(DataService.Titr);
                preT= row.findViewById(R.id.addressT) ;
                preT.setTypeface(DataService.Yekan);
                // Rows are reused, so visibility is reset to VISIBLE before a case may hide it;
                // otherwise a row hidden for one entry would stay hidden when shown for the next.
                preT.setVisibility(View.VISIBLE);
                if (js.isNull("FromAddress"))
                    preT.setVisibility(View.GONE);
                else if (js.isNull("ToAddress") ||js.getString("ToAddress").equals("null")  )
                    preT.setText("        از : "+js.getString("FromAddress"));
                else preT.setText("        از : "+js.getString("FromAddress")+"\n        به : "+js.getString("ToAddress"));

                preT=row.findViewById(R.id.kmT) ;
                preT.setTypeface(DataService.Yekan);
                preT.setVisibility(View.VISIBLE);
                // Status values below 3, and the values 3, 4 and 6, each get a fixed label. Status
                // 5 shows the distance and, if present, the minutes, so KM 12.4 with MinReal 18
                // reads as 12.4 km in 18 minutes. Any other value hides the view.
                if (js.getInt("Status")<3)
                    preT.setText("تکميل نشده");
                else if (js.getInt("Status")==3)
                    preT.setText("کنسل توسط راننده");
                else if (js.getInt("Status")==4)
                    preT.setText("کنسل توسط مسافر");
                else if (js.getInt("Status")==6)
                    preT.setText("کنسل توسط مرکز");
                else if (js.getInt("Status")==5) {
                    String km ;
                    if (!js.isNull("KM"))
                        km=js.getString("KM");
                    else km="0" ;
                    if (js.isNull("MinReal"))
                        preT.setText(km + " کيلومتر ");
                    else
                        preT.setText(km + " کيلومتر در " + js.getString("MinReal") + " دقيقه");
                }else preT.setVisibility(View.GONE);
                preT= row.findViewById(R.id.priceT) ;
                if (js.isNull("FinalPrice"))
                    preT.setText("0");
                else
                    preT.setText(DataService.format.format(Math.round(js.getDouble("FinalPrice"))));
                preT.setTypeface(DataService.Yekan);
                preT=row.findViewById(R.id.dateT) ;
                preT.setText(js.getString("Date")+"  "+js.getString("Time")) ;
                preT.setTypeface(DataService.Yekan);
            } catch (JSONException jsonException) {}
            return(row);
        }
    }
    //endregion
//region  json
protected void loadReport(){
    progDialog .show();
    // Each call creates a new single-thread executor; the shutdown inside the task lets its thread
    // end once this one request is done.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> {
        // This is a blocking network call, kept off the UI thread; the UI work that follows is
        // posted back with runOnUiThread.
        String r= DataService.post("report","id="+ DataService.idS,0) ;
        runOnUiThread(() -> {
            if (progDialog!=null)
                progDialog.dismiss() ;
            // The reply needs at least 5 characters and both braces before it is parsed; anything
            // else is reported as a server error.
            if (r.length()>=5 && r.contains("{") && r.contains("}")){
                try {
                    // keep only the JSON object part of the response
                    JSONObject js=new JSONObject(r.substring(r.indexOf("{"), r.lastIndexOf("}") + 1));
                    // A res of -1 means there are no services and 0 means a server error, each
                    // shown as an alert; only res 1 fills the list, and other values do nothing.
                    if (js.getInt("res")==-1)
                        DataService.showAlert(this,"بدون سرويس","سرويس برای نمايش وجود ندارد", getString(R.string.ok),"",null) ;
                    else if (js.getInt("res")==0)
                        DataService.showAlert(this,getString(R.string.serverErr),getString(R.string.serverErrFull), getString(R.string.ok),"",null) ;
                    if (js.getInt("res")==1)
                        showList(js.getJSONArray("r")) ;
                }catch (Exception e){DataService.showAlert(this,getString(R.string.serverErr),getString(R.string.serverErrFull), getString(R.string.ok),"",null) ;}
            }else
                DataService.showAlert(this,getString(R.string.serverErr),getString(R.string.serverErrFull), getString(R.string.ok),"",null) ;

        });
        executor.shutdown();
    });
}
//endregion

}
