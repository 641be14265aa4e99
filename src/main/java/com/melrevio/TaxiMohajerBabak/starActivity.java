/*
 * Shows a fixed message containing the rounded DataService.starSvrPrice and DataService.moneyStr,
 * collects a rating and a comment, and after a confirmation dialog posts them to the "star"
 * endpoint with the user id and DataService.ServerSvrID. The rating bar listener keeps field star
 * current, and sendClick captures the trimmed comment into des before asking. upStar sends on a
 * worker thread, then returns to the UI thread to dismiss the progress dialog and report;
 * isInside, kept by onResume and onPause, picks a dialog or a toast for failures.
 */
package com.melrevio.TaxiMohajerBabak;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class starActivity extends AppCompatActivity {

    RatingBar ratingBar;
    /**
     * Stays 0 until the listener fires, so confirming without touching the bar shows and sends
     * 0.0.
     */
    float star = 0 ;
    TextView placesDes;
    EditText desE;
    String des;
    boolean isInside = false;
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star);
        init();
        // Math.round turns a price such as 12345.6 into 12346, so the message shows no fraction.
        placesDes.setText("\u0627\u0645\u064a\u062f\u0648\u0627\u0631\u064a\u0645 \u0633\u0641\u0631 \u062e\u0648\u0628\u06cc \u0631\u0627 \u0628\u0627 \u0645\u0627 \u062a\u062c\u0631\u0628\u0647 \u06a9\u0631\u062f\u0647 \u0628\u0627\u0634\u064a\u062f\n\u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u064a\u0633 \u0628\u0627 \u0645\u0628\u0644\u063a : "+Math.round(DataService.starSvrPrice)+" "+DataService.moneyStr + "\n\u0628\u0627 \u062b\u0628\u062a \u0627\u0645\u062a\u064a\u0627\u0631 \u0645\u0627 \u0631\u0627 \u062f\u0631 \u0628\u0647\u0628\u0648\u062f \u062e\u062f\u0645\u0627\u062a \u064a\u0627\u0631\u06cc \u0646\u0645\u0627\u064a\u064a\u062f");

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

    public void sendClick(View view){
        des = desE.getText().toString().trim();
        // 1 is the confirm button of DataService.showAlert
        DataService.showAlert(starActivity.this, "\u062b\u0628\u062a \u0646\u0638\u0631", "\u0627\u0645\u062a\u064a\u0627\u0632 "+star + " \u0627\u0632 5 \u0628\u0631\u0627\u06cc \u0627\u064a\u0646 \u0631\u0627\u0646\u0646\u062f\u0647 \u062b\u0628\u062a \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647","\u062e\u064a\u0631", (which -> {if (which == 1) {upStar();}}));

    }
    public void endClick(View view){
        this.finish();
    }

    public void backClick(View view){
        this.finish();
    }

    private void init(){
        TextView t1 = findViewById(R.id.titleT);
        t1.setTypeface(DataService.Titr);
        TextView b =findViewById(R.id.endB);
        b.setTypeface(DataService.Titr);
        b =findViewById(R.id.endCuB);
        b.setTypeface(DataService.Titr);
        ratingBar = findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                star = ratingBar.getRating();
            }
        });
        placesDes = findViewById(R.id.msgT);
        desE = findViewById(R.id.desE);
        desE.setTypeface(DataService.Yekan);
        placesDes.setTypeface(DataService.Yekan);
        // Built once here and reused by every upStar call, which shows it before the request and
        // dismisses it when the answer arrives.
        progDialog = DataService.getProcessBox(this, true);

    }

    protected void upStar(){
        progDialog.show();
        ExecutorService execService = Executors.newSingleThreadExecutor();
        execService.execute(() -> {
            // If post throws, res stays "" and the length check below treats it as a failure.
            String res = "";
            try {
                // The comment goes through DataService.setInputPostParam and is then URL-encoded
                // as UTF-8; star is appended as float text, so a rating of 4 goes out as star=4.0.
                res = DataService.post("star", "id=" + DataService.idS + "&star=" + star + "&svr=" + DataService.ServerSvrID + "&des=" + URLEncoder.encode(DataService.setInputPostParam(des), "UTF-8"), 0);
            } catch (Exception e) {
            }
            String finalRes = res;
            this.runOnUiThread(() -> {
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                try {
                    // Any answer shorter than 3 characters, or one containing "false", counts as
                    // failure; "" and "ok" both fail, while a longer answer without "false"
                    // succeeds.
                    if (finalRes.length() < 3|| finalRes.contains("false") ) {
                        // When the activity is paused no dialog is shown; a long toast carries the
                        // error instead.
                        if(isInside) {
                            DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                        }else{
                            Toast.makeText(this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(starActivity.this, "\u0627\u0645\u062a\u064a\u0627\u0632 \u0648 \u0646\u0638\u0631 \u0634\u0645\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f \u0648 \u062a\u0648\u0633\u0637 \u0645\u062f\u064a\u0631\u0627\u0646 \u0628\u0631\u0631\u0633\u06cc \u062e\u0648\u0627\u0647\u062f \u0634\u062f", Toast.LENGTH_LONG).show();
                        // Only success closes the screen; after a failure the user stays here and
                        // can send again.
                        this.finish();
                    }
                } catch (Exception ex) {
                }
            });
            // Runs inside the executor's own task, so the current task still finishes; the
            // executor then accepts no more work and its thread can end, since each upStar call
            // makes a fresh executor.
            execService.shutdown();
        });

    }

}
