/*
 * Fetches the notification messages for the account in DataService.idS from the server and shows
 * them in a list, and tapping a row opens its full title and body in an alert. onCreate binds the
 * views and starts loadReport, whose background request hands the parsed JSON array to showList on
 * the UI thread. showList keeps the array in svrList, fills nList and attaches IconicAdapter,
 * which reads each row's title, body and image back from svrList. Keeping svrList lets onResume
 * rebuild the list without a new request.
 */
package com.melrevio.TaxiMohajerBabak;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyListActivity extends AppCompatActivity {
    TextView placesDes;
    public ListView list;
    ArrayList<String> nList = new ArrayList<>();
    AlertDialog progDialog;
    JSONArray svrList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_list);
        init();
        loadReport();
        // Position indexes svrList directly. Any failure, such as svrList still being null before
        // the response arrives, is swallowed, so the tap does nothing; a missing Title shows "-".
        list.setOnItemClickListener(( parent,  view,  position,  id) -> {
            try {
                DataService.showAlert(NotifyListActivity.this,svrList.getJSONObject(position).optString("Title", "-"),svrList.getJSONObject(position).optString("Body"),getString(R.string.ok),"",null);
            }catch (Exception e) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets to the placeholder state first. On the first resume svrList is still null because
        // loadReport runs asynchronously, so the placeholder stays until the response arrives.
        placesDes.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        if (svrList != null) showList(svrList);
    }

    public void backClick(View view) {
        finish();
    }

    private void init() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        placesDes = findViewById(R.id.msgT);
        list = findViewById(R.id.list);
        progDialog = DataService.getProcessBox(this,true);
    }


    /**
     * Rebuilds nList from the array in reverse index order, so three entries give the titles of
     * entries 2, 1, 0. A null Title or an unreadable entry adds "-", keeping one string per entry.
     * With no entries the placeholder text is shown instead of the list.
     */
    public void showList(JSONArray list) {
        this.svrList = list;
        nList.clear();
        for (int i = svrList.length() - 1; i >= 0; i--) {
            try {
                if(!svrList.getJSONObject(i).isNull("Title"))
                nList.add(svrList.getJSONObject(i).getString("Title"));
                else  nList.add("-");
            } catch (JSONException ignored) {
                nList.add("-");
            }
        }
        if (!nList.isEmpty()) {
            placesDes.setVisibility(View.GONE);
            this.list.setVisibility(View.VISIBLE);
            this.list.setAdapter(new IconicAdapter());
        } else {
            placesDes.setVisibility(View.VISIBLE);
            this.list.setVisibility(View.GONE);
        }
    }


    /**
     * Shows the progress box, runs DataService.post on a one-thread executor, then returns to the
     * UI thread to parse the reply and touch views.
     */
    protected void loadReport() {
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            final String result = DataService.post("report_msg", "id=" + DataService.idS, 0);
            runOnUiThread(() -> {
                if (progDialog != null) progDialog.dismiss();
                // A reply shorter than 5 characters, or one with no braces, is reported as a
                // server error.
                if (result.length() >= 5) {
                    if (result.contains("{") && result.contains("}")) {
                        try {
                            // Keeps only the text from the first "{" to the last "}", so output
                            // around it is dropped; "ok{"res":1,"r":[]}\n" parses as
                            // {"res":1,"r":[]}. A res other than 1 shows nothing and raises no
                            // alert.
                            JSONObject resultJObj = new JSONObject(result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1));
                            if (resultJObj.getInt("res") == 1) {
                                showList(resultJObj.getJSONArray("r"));
                            }
                        } catch (Exception e) {
                            DataService.showAlert(NotifyListActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                        }
                    } else
                        DataService.showAlert(NotifyListActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                } else
                    DataService.showAlert(NotifyListActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
            });
            // Shutting down from inside the task lets the executor's thread end once this single
            // task is done; the UI work has already been posted.
            executor.shutdown();
        });
    }

    /**
     * The base class supplies recycled rows of R.layout.notification and fills R.id.title from
     * nList; getView then overwrites the row's fields from svrList.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            super(NotifyListActivity.this, R.layout.notification, R.id.title, nList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            try {
                // Reads svrList at the same position in forward index order, and the title set
                // below replaces the text the base class took from nList.
                JSONObject obj = svrList.getJSONObject(position);
                TextView title = row.findViewById(R.id.title);
                title.setText(obj.optString("Title", "-"));
                title.setTypeface(DataService.Titr);

                TextView msg = row.findViewById(R.id.message);
                // Bodies longer than 150 characters are cut, so a 200-character body shows its
                // first 150 characters followed by " ...".
                if(obj.optString("Body").length()>150)
                   msg.setText(obj.optString("Body").substring(0,150)+" ...");
                else  msg.setText(obj.optString("Body"));
                msg.setTypeface(DataService.Yekan);

                // Picasso loads an image only when "img" is present and non-empty.
                if (obj.has("img")) {
                    if (!obj.getString("img").isEmpty())
                        Picasso.get().load(obj.getString("img")).into((ImageView) row.findViewById(R.id.icon));
                }
            } catch (JSONException ignored) {

            }
            return row;
        }
    }

}
