/*
 * Lets the user edit an address, prefilled from the optional "address" intent extra, and returns
 * the trimmed text through the shared static DataService.resAddress rather than an activity
 * result. onResume resets resAddress to "" each time the screen comes to the front, so a caller
 * reading it after this screen closes gets "" unless sendClick stored text; endClick and backClick
 * only close the screen.
 */
package com.melrevio.TaxiMohajerBabak;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class placeEditActivity  extends AppCompatActivity {

    String adr ;
    EditText desE;
    boolean isInside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placeedit);
        init();
        if (getIntent().hasExtra("address")) {
            desE.setText(getIntent().getStringExtra("address"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DataService.resAddress ="";
        isInside = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    public void sendClick(View view){
        adr = desE.getText().toString().trim();
        DataService.resAddress = adr;
        this.finish();
    }
    public void endClick(View view){
        this.finish();
    }

    public void backClick(View view){
        this.finish();
    }

    /**
     * Must run before onCreate applies the intent extra, because this is where desE is assigned.
     */
    private void init(){
        TextView t1 = findViewById(R.id.titleT);
        t1.setTypeface(DataService.Titr);
        TextView b =findViewById(R.id.endB);
        b.setTypeface(DataService.Yekan);
        b =findViewById(R.id.endCuB);
        b.setTypeface(DataService.Yekan);
        t1 = findViewById(R.id.msgT);
        t1.setTypeface(DataService.Yekan);
        desE = findViewById(R.id.desE);
    }

}
