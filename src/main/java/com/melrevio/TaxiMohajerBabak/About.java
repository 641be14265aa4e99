/*
 * Shows an information screen styled with DataService fonts; backClick closes it and lowClick
 * opens DataService.LowLink in an external viewer via ACTION_VIEW.
 */
package com.melrevio.TaxiMohajerBabak;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class About extends AppCompatActivity {

	public ListView list;
	TextView placesDes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		init();
	}

	public void backClick(View v) {
		finish();
	}

	public void lowClick(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse(DataService.LowLink)));
	}

	private void init() {
		TextView t = findViewById(R.id.titleT);
		t.setTypeface(DataService.Titr);
		placesDes = findViewById(R.id.msgT);
		placesDes.setTypeface(DataService.Yekan);
		Button bt = findViewById(R.id.signupB);
		bt.setTypeface(DataService.Yekan);
		// A blank or whitespace-only link hides the signupB button entirely, and any other value
		// shows it, so visibility tracks the link each time the screen is created.
		if (DataService.LowLink.trim().isEmpty())
			findViewById(R.id.signupB).setVisibility(View.GONE);
		else
			findViewById(R.id.signupB).setVisibility(View.VISIBLE);
	}
}
