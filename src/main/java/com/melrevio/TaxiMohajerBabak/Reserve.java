/*
 * Lets the user pick a time and one of three options, then, after a confirmation dialog, posts a
 * reservation request built from trip data held in static DataService fields. The hour and minute
 * spinners copy each choice into text views, and the time is read from those views. sendClick
 * captures the option and time, and loadStatus sends them on a background thread and handles the
 * reply on the UI thread. The isInside flag, kept by onResume and onPause, decides whether results
 * appear as a dialog or, when the screen is not in the foreground, as a Toast. init must run
 * before the spinner setup in onCreate because the listeners write into the views it looks up.
 */
package com.melrevio.TaxiMohajerBabak;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Reserve extends AppCompatActivity {

    EditText desE;
    TextView hour, min;
    String[] hourItems, minItems;
    /**
     * Index of the checked option: 0 for supr1 or when nothing is checked, 1 for supr2, 2 for
     * supr3. Because it is a float, the string form sent as dt is "0.0", "1.0" or "2.0".
     */
    float item = 0;
    /**
     * time and dt are filled only on confirmation in sendClick, and loadStatus's worker thread
     * reads them when it builds the request.
     */
    String des, time, dt;
    Spinner hourSp, minSp;
    AlertDialog progDialog;
    /**
     * True only between onResume and onPause; loadStatus checks it so that it does not show a
     * dialog while the activity is not in the foreground.
     */
    boolean isInside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve);

        init();

        // Spinner positions are zero-based, so position 11 here is "12". The listener below copies
        // the chosen label into the hour text view, which is where sendClick reads the time from.
        hourItems = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, hourItems);
        hourSp.setAdapter(adapter);

        // The minute list begins with "00" but later entries are not zero-padded, so hour "9" with
        // minute "5" becomes the time "9:5".
        minItems = new String[]{"00", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, minItems);
        minSp.setAdapter(adapter2);

        hourSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                hour.setText(hourItems[pos]);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                hour.setText("12");
            }
        });

        minSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                min.setText(minItems[pos]);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                min.setText("00");
            }
        });

        // Preselects 12:30, because index 11 of hourItems is "12" and index 6 of minItems is "30".
        // The listeners then set the text views, so they hold a value before any user action.
        hourSp.setSelection(11);
        minSp.setSelection(6);

        // Starts with only the first option checked. clear runs first because the three buttons
        // are kept exclusive by hand, through clear and the t1Click to t3Click handlers.
        clear();
        RadioButton r = findViewById(R.id.supr1);
        r.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        isInside = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    /**
     * Unchecks all three option buttons. Each tNClick handler calls this before checking its own
     * button, so at most one stays checked.
     */
    public void clear() {
        RadioButton r = findViewById(R.id.supr1);
        r.setChecked(false);
        r = findViewById(R.id.supr2);
        r.setChecked(false);
        r = findViewById(R.id.supr3);
        r.setChecked(false);
    }

    /**
     * Reads the checked option, with 0 when none is checked, and asks for confirmation. Time and
     * option are captured only when the user confirms (button == 1).
     */
    public void sendClick(View v) {

        des = desE.getText().toString().trim();

        RadioButton r;

        // The first checked button, tested in the order supr1, supr2, supr3, decides item.
        r = findViewById(R.id.supr1);
        if (r.isChecked()) {
            item = 0;
        } else {
            r = findViewById(R.id.supr2);
            if (r.isChecked()) {
                item = 1;
            } else {
                r = findViewById(R.id.supr3);
                if (r.isChecked()) {
                    item = 2;
                } else {
                    item = 0;
                }
            }
        }

        DataService.showAlert(this, "\u0631\u0632\u0631\u0648 \u0633\u0631\u0648\u064a\u0633", "\u0633\u0631\u0648\u064a\u0633 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u0631\u0632\u0631\u0648 \u0648 \u062f\u0631 \u0633\u0627\u0639\u062a \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0627\u0631\u0633\u0627\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f. \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
            @Override
            public void callBack(int button) {
                if (button == 1) {
                    // Time is read from the text views at the moment of confirmation, not when the
                    // dialog opened; hour "12" and minute "30" give "12:30".
                    time = hour.getText().toString() + ":" + min.getText().toString();
                    dt = String.valueOf(item);
                    loadStatus();
                }

            }
        });
    }

    public void t1Click(View v) {
        clear();
        RadioButton r = findViewById(R.id.supr1);
        r.setChecked(true);
    }

    public void t2Click(View v) {
        clear();
        RadioButton r = findViewById(R.id.supr2);
        r.setChecked(true);
    }

    public void t3Click(View v) {
        clear();
        RadioButton r = findViewById(R.id.supr3);
        r.setChecked(true);
    }

    public void backClick(View v) {
        finish();
    }

    /**
     * Opens the hour spinner's dropdown, so tapping the hour text acts like tapping the spinner;
     * minClick does the same for minutes.
     */
    public void hourClick(View v) {
        hourSp.performClick();
    }

    public void minClick(View v) {
        minSp.performClick();
    }

    private void init() {

        TextView titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);

        TextView t1 = findViewById(R.id.supt1);
        t1.setTypeface(DataService.Yekan);
        TextView t2 = findViewById(R.id.supt2);
        t2.setTypeface(DataService.Yekan);
        TextView t3 = findViewById(R.id.supt3);
        t3.setTypeface(DataService.Yekan);

        Button end = findViewById(R.id.endB);
        end.setTypeface(DataService.Titr);
        desE = findViewById(R.id.desE);
        desE.setTypeface(DataService.Yekan);
        Button call = findViewById(R.id.callB);
        call.setTypeface(DataService.Titr);

        hour = findViewById(R.id.hourE);
        min = findViewById(R.id.minE);
        hour.setTypeface(DataService.Yekan);
        min.setTypeface(DataService.Yekan);
        hourSp = findViewById(R.id.hourSpinner);
        minSp = findViewById(R.id.minSpinner);

        // The progress box is created once here, and loadStatus shows and dismisses it on each
        // request.
        progDialog = DataService.getProcessBox(this, true);
    }

    protected void loadStatus() {

        // Shown on the UI thread before the work starts; the UI-thread callback dismisses it
        // whether the request succeeded or not.
        progDialog.show();

        // Each request gets a new single-thread executor, and the task shuts it down at its end so
        // the thread can finish.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(new Runnable() {

            @Override
            public void run() {

                String result = "";

                try {
                    String postData = "";

                    // The request is built and sent only when DataService.svrID is 0. Otherwise
                    // result stays empty and the reply handler shows the server error.
                    if (DataService.svrID == 0) {


                        // Address and value text goes through setInputPostParam and, for
                        // addresses, SetPrNumbers before URL encoding. Coordinates, weight,
                        // carType, myFinalPrice, offCode, dt and time are appended raw, so a time
                        // such as "12:30" is sent with its colon unencoded, and a fixed
                        // reserve=true is always added.
                        postData += "fromlat=" + DataService.fromLat + "&fromlng=" + DataService.fromLng + "&weight=" + DataService.weight + "&value=" + URLEncoder.encode(DataService.setInputPostParam(DataService.value), "UTF-8") + "&fromAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.fromAddress)), "UTF-8") +
                                "&tolat=" + DataService.toLat + "&tolng=" + DataService.toLng + "&toAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.toAddress)), "UTF-8") +
                                "&to2lat=" + DataService.to2Lat + "&to2lng=" + DataService.to2Lng + "&to2Address=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.to2Address)), "UTF-8") + "&t=" + DataService.carType + "&price=" + DataService.myFinalPrice + "&offcode=" + DataService.offCode + "&dt=" + dt + "&time=" + time + "&reserve=true&id=" + DataService.idS;

                        if (DataService.willBack)
                            postData += "&willback=1";
                        else
                            postData += "&willback=0";

                        // A minInc of -1 sends the literal "n". Any other value indexes
                        // DataService.minNames, and an encoding failure also falls back to "n".
                        if (DataService.minInc == -1)
                            postData += "&min=n";
                        else {
                            try {
                                postData += "&min=" + URLEncoder.encode(DataService.minNames[DataService.minInc], "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                postData += "&min=n";
                            }
                        }
                        // Any exception from building or posting is swallowed by the outer catch,
                        // which leaves result empty so the UI thread reports a server error.
                        result = DataService.post("svr2", postData, 0);

                    }
                } catch (Exception e) {
                }

                // Copied into an effectively final local so the UI-thread Runnable can capture it.
                String finalResult = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progDialog != null)
                            progDialog.dismiss();

                        // svrID is reset to 0 after every attempt, whether it succeeded or failed.
                        DataService.svrID = 0;

                        try {
                            // A reply that lacks either brace is treated as a failure without any
                            // parsing.
                            if (finalResult.isEmpty() || !finalResult.contains("{") || !finalResult.contains("}")) {
                                if (isInside)
                                    DataService.showAlert(Reserve.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                                else
                                    Toast.makeText(Reserve.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                            } else {
                                // Only the span from the first '{' to the last '}' is parsed, so a
                                // reply like ok{"res":1} followed by a newline becomes {"res":1}.
                                JSONObject jObj = new JSONObject(finalResult.substring(finalResult.indexOf("{"), finalResult.lastIndexOf("}") + 1));
                                // Only "res" == 1 counts as success. Parse errors or a missing key
                                // show the server error.
                                if (jObj.getInt("res") == 1) {
                                    // In the foreground, success waits for the dialog's callback
                                    // before returning RESULT_OK and finishing. Otherwise a Toast
                                    // is shown and the activity finishes at once.
                                    if (isInside)
                                        DataService.showAlert(Reserve.this, "\u062b\u0628\u062a \u0634\u062f", "\u0633\u0631\u0648\u064a\u0633 \u0631\u0632\u0631\u0648 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u062b\u0628\u062a \u0634\u062f \u0648  \u062f\u0631 \u0645\u0648\u0639\u062f \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0627\u0631\u0633\u0627\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f", getString(R.string.ok), "",
                                                new DataService.DialogInterface() {
                                                    @Override
                                                    public void callBack(int button) {
                                                        setResult(RESULT_OK);
                                                        finish();
                                                    }
                                                }
                                        );
                                    else {
                                        Toast.makeText(Reserve.this, "\u0633\u0631\u0648\u064a\u0633 \u0631\u0632\u0631\u0648 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u062b\u0628\u062a \u0634\u062f \u0648  \u062f\u0631 \u0645\u0648\u0639\u062f \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0627\u0631\u0633\u0627\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f", Toast.LENGTH_LONG).show();
                                        setResult(RESULT_OK);
                                        finish();
                                    }

                                } else {
                                    if (isInside)
                                        DataService.showAlert(Reserve.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                                    else
                                        Toast.makeText(Reserve.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();

                                }
                            }
                        } catch (Exception e) {
                            if (isInside)
                                DataService.showAlert(Reserve.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                            else
                                Toast.makeText(Reserve.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Called from inside the running task; shutdown lets the submitted work complete,
                // after which the executor's thread ends.
                executor.shutdown();
            }
        });
    }
}
