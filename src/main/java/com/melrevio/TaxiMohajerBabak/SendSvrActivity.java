/*
 * Shares a service link through the platform share intent after a confirmation dialog. The link is
 * built from DataService.senSvrLink, svrID and idS. sendClick requires at least seven characters
 * in the input box before it asks, then opens a chooser with a subject. sendOClick skips the
 * length check and starts the send intent directly. Both act only when the dialog callback reports
 * button 1.
 */
package com.melrevio.TaxiMohajerBabak;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SendSvrActivity extends AppCompatActivity {

    EditText desE;
    TextView placesDes;
    String des;
    /**
     * Set true in onResume and false in onPause, so it tracks whether the screen is in the
     * foreground.
     */
    boolean isInside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendsvr);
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

    public void sendClick(View v) {

        des = desE.getText().toString().trim();

        // The value is already trimmed, so 7 or more characters remain after trimming; "123456"
        // gets the error dialog and "1234567" gets the confirmation.
        if (des.trim().length() < 7) {
            DataService.showAlert(this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0646\u0627\u062f\u0631\u0633\u062a", "\u0644\u0637\u0641\u0627 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644\u06cc \u06a9\u0647 \u0645\u06cc \u062e\u0648\u0627\u0647\u06cc\u062f \u0633\u0631\u0648\u064a\u0633 \u0634\u0645\u0627 \u0631\u0627 \u0631\u062f\u064a\u0627\u0628\u06cc \u06a9\u0646\u062f \u0628\u0647 \u062f\u0631\u0633\u062a\u06cc \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f", "\u0628\u0644\u0647", "", null);
        } else {
            DataService.showAlert(this, "\u0627\u0631\u0633\u0627\u0644", "\u0635\u0627\u062d\u0628 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0627\u062f\u0631 \u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f \u0645\u0633\u064a\u0631 \u062d\u0631\u06a9\u062a \u0633\u0631\u0648\u064a\u0633 \u0631\u0627 \u0645\u0634\u0627\u0647\u062f\u0647 \u06a9\u0646\u062f. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0627\u0631\u0633\u0627\u0644 \u0647\u0633\u062a\u064a\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
                @Override
                public void callBack(int button) {
                    if (button == 1) {
                        try {
                            // The id parameter joins svrID, idS and the length of idS with no
                            // separator; for svrID 42 and idS "abc" it ends "?id=42abc3".
                            String res =
                                    "\u0631\u062f\u064a\u0627\u0628\u06cc \u0633\u0631\u0648\u064a\u0633 \u0645\u0646: " + DataService.senSvrLink + "?id=" +
                                            String.valueOf(DataService.svrID) + DataService.idS + String.valueOf(DataService.idS.length());
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "\u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc \u0633\u0631\u0648\u064a\u0633");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, res);
                            // createChooser makes the system show an app picker each time instead
                            // of using a default app.
                            startActivity(Intent.createChooser(sendIntent, "\u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc \u0633\u0631\u0648\u064a\u0633"));
                        } catch (Exception e) {
                            // Any exception while building the text or starting the chooser is
                            // shown as its message in a Toast.
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    public void sendOClick(View v) {

        des = desE.getText().toString().trim();
        DataService.showAlert(this, "\u0627\u0631\u0633\u0627\u0644", "\u0635\u0627\u062d\u0628 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0627\u062f\u0631 \u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f \u0645\u0633\u064a\u0631 \u062d\u0631\u06a9\u062a \u0633\u0631\u0648\u064a\u0633 \u0631\u0627 \u0645\u0634\u0627\u0647\u062f\u0647 \u06a9\u0646\u062f. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0627\u0631\u0633\u0627\u0644 \u0647\u0633\u062a\u064a\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
            @Override
            public void callBack(int button) {
                if (button == 1) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // Builds the same text as sendClick; here string concatenation converts the
                    // numbers implicitly.
                    String res =
                            "\u0631\u062f\u064a\u0627\u0628\u06cc \u0633\u0631\u0648\u064a\u0633 \u0645\u0646: " + DataService.senSvrLink + "?id=" +
                                    DataService.svrID + DataService.idS + DataService.idS.length();
                    sendIntent.putExtra(Intent.EXTRA_TEXT, res);
                    sendIntent.setType("text/plain");
                    // Unlike sendClick, this path uses no chooser, subject or exception handling,
                    // and no length check comes before the dialog.
                    startActivity(sendIntent);
                }

            }
        });
    }

    public void backClick(View v) {
        finish();
    }

    private void init() {

        TextView titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);
        TextView end = findViewById(R.id.endB);
        end.setTypeface(DataService.Titr);
        TextView endO = findViewById(R.id.endOtherB);
        endO.setTypeface(DataService.Titr);
        placesDes = findViewById(R.id.msgT);
        desE = findViewById(R.id.desE);
        placesDes.setTypeface(DataService.Titr);
    }

}
