/*
 * Support-request form: the user picks one of six categories, writes a description and, after
 * confirmation, the request is posted to the "support" endpoint with the user id and a service id
 * copied from DataService.starSvrID in onCreate. The t1Click to t6Click handlers clear all six
 * radio buttons and then check one, so they act as a single choice. sendClick maps the checked
 * button to item 1 to 6, rejects short descriptions and asks for confirmation before sendSupport
 * posts on a worker thread; callClick opens the dialer with DataService.supportCall.
 */
package com.melrevio.TaxiMohajerBabak;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class supportsvrActivity extends AppCompatActivity {

    /**
     * Not reset between sends: with no button checked it keeps its last value, 0 on the first
     * send. It is sent as float text, so category 3 goes out as item=3.0.
     */
    float item = 0 ;
    EditText desE;
    String des;
    /**
     * Read once in onCreate, so later changes to DataService.starSvrID do not reach a request from
     * this screen.
     */
    int svr = 0;
    boolean isInside = false;
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supportsvr);
        svr=DataService.starSvrID;
        init();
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
     * Unchecks all six buttons; each t1Click to t6Click handler calls it first so at most one is
     * left checked.
     */
    public void clear(){
        RadioButton r = findViewById(R.id.supr1);
        r.setChecked(false);
        r = findViewById(R.id.supr2);
        r.setChecked(false);
        r = findViewById(R.id.supr3);
        r.setChecked(false);
        r = findViewById(R.id.supr4);
        r.setChecked(false);
        r = findViewById(R.id.supr5);
        r.setChecked(false);
        r = findViewById(R.id.supr6);
        r.setChecked(false);
    }

    public void sendClick(View view){
        des = desE.getText().toString().trim();

        RadioButton r = findViewById(R.id.supr1);
        if(r.isChecked()){
            item = 1;
        }else {
            r = findViewById(R.id.supr2);
            if(r.isChecked()){
                item = 2;
            }else {
                r = findViewById(R.id.supr3);
                if(r.isChecked()){
                    item = 3;
                }else {
                    r = findViewById(R.id.supr4);
                    if(r.isChecked()){
                        item = 4;
                    }else {
                        r = findViewById(R.id.supr5);
                        if(r.isChecked()){
                            item = 5;
                        }else {
                            r = findViewById(R.id.supr6);
                            if(r.isChecked()){
                                item = 6;
                            }
                        }
                    }
                }
            }
        }
        // des is already trimmed, so "a" or an empty box shows a one-button alert and nothing is
        // posted, while "ab" goes on to the confirmation.
        if (des.trim().length()<2){
            DataService.showAlert(this, "\u062a\u0648\u0636\u06cc\u062d\u0627\u062a \u062e\u0627\u0644\u06cc", "\u0644\u0637\u0641\u0627 \u062a\u0648\u0636\u06cc\u062d \u06a9\u0627\u0645\u0644 \u062f\u0631 \u0645\u0648\u0631\u062f \u0646\u064a\u0627\u0632 \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u062e\u0648\u062f \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f", "\u0628\u0644\u0647", "",  null);
        }else {
            // 1 is the confirm button of DataService.showAlert
            DataService.showAlert(this, "\u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc", "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u0627\u0631\u0633\u0627\u0644 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", which -> {
                if (which == 1) {
                    sendSupport();
                }
            });
        }
    }

    /**
     * Clicking a category selects its radio button; t2Click to t6Click do the same for the other
     * five.
     */
    public void t1Click(View view){
        clear();
        RadioButton r = findViewById(R.id.supr1);
        r.setChecked(true);
    }
    public void t2Click(View view){
        clear();
        RadioButton r = findViewById(R.id.supr2);
        r.setChecked(true);
    }
    public void t3Click(View view){
        clear();
        RadioButton r = findViewById(R.id.supr3);
        r.setChecked(true);
    }
    public void t4Click(View view){
        clear();
        RadioButton r = findViewById(R.id.supr4);
        r.setChecked(true);
    }
    public void t5Click(View view){
        clear();
        RadioButton r = findViewById(R.id.supr5);
        r.setChecked(true);
    }
    public void t6Click(View view){
        clear();
        RadioButton r = findViewById(R.id.supr6);
        r.setChecked(true);
    }

    public void callClick(View view){
        // The call starts only when the number is longer than 2 characters; init hides the button
        // otherwise.
        if (DataService.supportCall.length()>2){
            // ACTION_VIEW with a tel: URI opens the dialer with the number filled in; the user
            // still places the call.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("tel:" + DataService.supportCall));
            startActivity(intent);
        }
    }
    public void backClick(View view){
        this.finish();
    }

    private void init(){
        TextView t1 = findViewById(R.id.titleT);
        t1.setTypeface(DataService.Titr);
        t1 = findViewById(R.id.supt1);
        t1.setTypeface(DataService.Yekan);
        t1 = findViewById(R.id.supt2);
        t1.setTypeface(DataService.Yekan);
        t1 = findViewById(R.id.supt3);
        t1.setTypeface(DataService.Yekan);
        t1 = findViewById(R.id.supt4);
        t1.setTypeface(DataService.Yekan);
        t1 = findViewById(R.id.supt4);
        t1.setTypeface(DataService.Yekan);
        t1 = findViewById(R.id.supt5);
        t1.setTypeface(DataService.Yekan);
        t1 = findViewById(R.id.supt6);
        t1.setTypeface(DataService.Yekan);
        Button b =findViewById(R.id.endB);
        b.setTypeface(DataService.Yekan);
        desE = findViewById(R.id.desE);
        desE.setTypeface(DataService.Yekan);
        // Uses the same two-character limit as callClick; View.GONE also frees the button's space
        // in the layout.
        if(DataService.supportCall.length()<=2){
            View c = findViewById(R.id.callB);
            c.setVisibility(View.GONE);
        }else {
            b = findViewById(R.id.callB);
            b.setTypeface(DataService.Yekan);
        }
        progDialog = DataService.getProcessBox(this, true);
    }


    /**
     * Posts the request on a fresh single-thread executor and hands the answer back to the UI
     * thread, so the UI thread is not blocked while the request waits for the server.
     */
    protected void sendSupport(){
        progDialog.show();
        ExecutorService execService = Executors.newSingleThreadExecutor();
        execService.execute(() -> {
            // Stays "" if post throws, which the length test below reports as a server error.
            String res = "";
            try {
                // The description passes through DataService.setInputPostParam and is URL-encoded
                // as UTF-8 so characters such as & or spaces cannot break the form fields.
                res = DataService.post("support", "id=" + DataService.idS + "&item=" + item + "&svr=" + svr + "&des=" + URLEncoder.encode(DataService.setInputPostParam(des), "UTF-8"), 0);
            } catch (Exception e) {
            }
            String finalRes = res;
            this.runOnUiThread(() -> {
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                try {
                    // An answer under 3 characters or containing "false" is a failure; for example
                    // "" or "no" fails, and "saved" succeeds.
                    if (finalRes.length() < 3|| finalRes.contains("false") ) {
                        if(isInside) {
                            DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                        }else{
                            Toast.makeText(this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(supportsvrActivity.this, "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u0634\u0645\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f \u0648 \u062a\u0648\u0633\u0637 \u0645\u062f\u064a\u0631\u0627\u0646 \u0628\u0631\u0631\u0633\u06cc \u062e\u0648\u0627\u0647\u062f \u0634\u062f", Toast.LENGTH_LONG).show();
                        // Only a successful send closes the form; after a failure the entered text
                        // stays for another try.
                        this.finish();
                    }
                } catch (Exception ex) {
                }
            });
            // Called from inside the running task, so that task completes and the executor then
            // lets its thread end; each sendSupport call makes its own executor.
            execService.shutdown();
        });

    }

}
