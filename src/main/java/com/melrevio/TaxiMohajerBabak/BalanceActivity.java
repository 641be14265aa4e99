/*
 * Shows the user's balance and payment history and lets them start a top-up payment. Each onResume
 * calls loadReport, which posts a "payreport" request on a background thread, then on the UI
 * thread sets the balance and, when the server reports entries, hands them to showList. showList
 * keeps svrList and nList aligned by index so IconicAdapter can read row i from both. payClick
 * swaps the history views for the amount panel and records in visibleIM which history view was
 * showing, so onResume and the back key can restore it.
 */
package com.melrevio.TaxiMohajerBabak;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class BalanceActivity extends AppCompatActivity {

	public ListView list;
	TextView placesDes, onlySucT, balanceT, paylabel;
	LinearLayout payl, payStartL;
	EditText priceE;
	JSONArray svrList;
	ArrayList<String> nList = new ArrayList<>();
	/**
	 * True requests only successful payments (s=1), false requests all (s=0); statusClick flips it
	 * and reloads.
	 */
	boolean onlySuc = true;
	/**
	 * Set by payClick: true when the empty-history message was showing, false when the list was,
	 * so closing the amount panel restores the right one.
	 */
	boolean visibleIM = true;
	AlertDialog progDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning with the amount panel open, for example after the payment page, closes the
		// panel and restores the earlier view before reloading, so a new payment appears in the
		// report.
		if (payStartL.getVisibility() == View.VISIBLE) {
			payStartL.setVisibility(View.GONE);
			if (visibleIM)
				placesDes.setVisibility(View.VISIBLE);
			else
				list.setVisibility(View.VISIBLE);
			payl.setVisibility(View.VISIBLE);
		}
		loadReport();
	}

	public void payClick(View v) {
		visibleIM = placesDes.getVisibility() == View.VISIBLE;
		placesDes.setVisibility(View.GONE);
		list.setVisibility(View.GONE);
		payl.setVisibility(View.GONE);
		payStartL.setVisibility(View.VISIBLE);
		// The default amount is rounded to a whole number, e.g. a payDef of 1500.6 shows as
		// "1501".
		priceE.setText(String.valueOf(Math.round(DataService.payDef)));
		priceE.setSelectAllOnFocus(true);
		priceE.selectAll();
	}

	public void statusClick(View v) {
		onlySuc = !onlySuc;
		if (onlySuc)
			onlySucT.setText("پرداخت های موفق");
		else
			onlySucT.setText("همه پرداخت ها");
		loadReport();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& payStartL.getVisibility() == View.VISIBLE) {
			payStartL.setVisibility(View.GONE);
			if (visibleIM)
				placesDes.setVisibility(View.VISIBLE);
			else
				list.setVisibility(View.VISIBLE);
			payl.setVisibility(View.VISIBLE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void payStartClick(View v) {
		// Minimum is 1000 by default, 10000 when isrial, and 10 when isothercurency; the last
		// check wins if both flags are set.
		int minCharge = 1000;
		if (DataService.isrial)
			minCharge = 10000;
		if (DataService.isothercurency)
			minCharge = 10;
		// Unparsable text leaves price at 0, which fails the minimum check below.
		double price = 0;
		try {
			price = Double.parseDouble(priceE.getText().toString());
		} catch (Exception e) {
		}
		if (price == 0 || price < minCharge) {
			DataService.showAlert(
					this,
					"مبلغ نادرست",
					" حداقل مبلغ شارژ " + minCharge + " " + DataService.moneyStr
							+ " است", getString(R.string.ok), "", null);
			return;
		}
		// In the default currency the amount is multiplied by 10 before sending, e.g. entering
		// 2000 sends p=20000.0, since price is a double.
		if (!DataService.isothercurency && !DataService.isrial)
			price *= 10;
		// Both paths send the same query with t=2; payinternal opens it inside PayActivity through
		// the "url" extra, otherwise in an external viewer.
		if (DataService.payinternal) {
			Bundle bundle = new Bundle();
			bundle.putString("url", DataService.payURL + "?p=" + price
					+ "&id=" + DataService.idS + "&t=2");
			final Intent intent = new Intent(this, PayActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(DataService.payURL + "?p=" + price + "&id="
							+ DataService.idS + "&t=2")));
	}

	public void backClick(View v) {
		finish();
	}

	private void init() {
		TextView t = findViewById(R.id.titleT);
		t.setTypeface(DataService.Titr);
		placesDes = findViewById(R.id.msgT);
		onlySucT = findViewById(R.id.onlySucT);
		balanceT = findViewById(R.id.balanceT);
		list = findViewById(R.id.list);
		payl = findViewById(R.id.payl);
		payStartL = findViewById(R.id.payStartL);
		priceE = findViewById(R.id.priceE);
		paylabel = findViewById(R.id.paylabel);
		paylabel.setText("مبلغ مورد نظر را به " + DataService.moneyStr
				+ " وارد کنيد");

		onlySucT.setTypeface(DataService.Titr);
		progDialog = DataService.getProcessBox(this, true);
		payStartL.setVisibility(View.GONE);
		// The payment panel is offered only when payURL is non-blank and directpay is false.
		if (!DataService.payURL.trim().isEmpty() && !DataService.directpay)
			payl.setVisibility(View.VISIBLE);
		else
			payl.setVisibility(View.GONE);

		balanceT.setTypeface(DataService.Yekan);
		paylabel.setTypeface(DataService.Yekan);
		placesDes.setTypeface(DataService.Yekan);
		TextView b = findViewById(R.id.payb);
		b.setTypeface(DataService.Titr);
		Button gib = findViewById(R.id.bottonB2);
		gib.setTypeface(DataService.Titr);
		EditText e = findViewById(R.id.priceE);
		e.setTypeface(DataService.Yekan);

		list.setVisibility(View.GONE);
	}

	/**
	 * Builds one label per server entry from its rounded "Value"; an entry that fails to parse
	 * still gets "-" so nList indices stay aligned with svrList.
	 */
	public void showList(JSONArray result) {

		svrList = result;

		nList.clear();
		for (int i = 0; i < svrList.length(); i++) {
			try {
				nList.add(DataService.format.format(Math.round(svrList.getJSONObject(
						i).getDouble("Value")))
						+ " " + DataService.moneyStr);
			} catch (JSONException e) {
				nList.add("-");
			}
		}
		if (!nList.isEmpty()) {
			placesDes.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			list.setAdapter(new IconicAdapter());
		} else {
			placesDes.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}

	}

	/**
	 * ArrayAdapter writes the nList label into priceT; getView then fills status, date, reference
	 * and price colour from the svrList object at the same position. A JSON error stops filling
	 * that row, leaving its remaining fields unchanged.
	 */
	class IconicAdapter extends ArrayAdapter<String> {
		IconicAdapter() {
			super(BalanceActivity.this, R.layout.row_pay, R.id.priceT, nList);
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			try {
				final JSONObject obj = svrList.getJSONObject(position);
				TextView b = row.findViewById(R.id.statusT);
				if (obj.getInt("Status") == 1)
					b.setText("وضعيت : پرداخت شده");
				else
					b.setText("وضعيت : ناموفق");
				b.setTypeface(DataService.Titr);
				b = row.findViewById(R.id.dateT);
				b.setText(obj.getString("Date") + " " + obj.getString("Time"));
				b.setTypeface(DataService.Yekan);
				b = row.findViewById(R.id.refT);
				// Without a reference, Status 1 is labelled as a cash payment and any other status
				// as failed.
				if (obj.isNull("ref")) {
					if (obj.getInt("Status") == 1)
						b.setText("پرداخت نقدی");
					else
						b.setText("ناموفق");
				} else
					b.setText(obj.getString("ref"));
				b.setTypeface(DataService.Yekan);
				b = row.findViewById(R.id.priceT);
				b.setTypeface(DataService.Titr);
				// Negative values are shown in red, the others in the row's own text colour.
				if (obj.getDouble("Value") < 0)
					b.setTextColor(Color.RED);
				else
					b.setTextColor(((TextView) row.findViewById(R.id.dateT)).getTextColors());
			} catch (JSONException e) {

			}
			return (row);
		}

	}

	/**
	 * Shows the progress dialog, then runs the request on a new single-thread executor each call
	 * and posts the result back to the UI thread.
	 */
	protected void loadReport() {

		progDialog.show();

		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
		String reportPost = "id=" + DataService.idS;
		if (onlySuc)
			reportPost += "&s=1";
		else
			reportPost += "&s=0";
		String reportResult = DataService.post("payreport", reportPost, 0);
		runOnUiThread(() -> {
			if (progDialog != null)
				progDialog.dismiss();
			// A response shorter than 5 characters or lacking either brace is treated as a server
			// error.
			if (reportResult.length() < 5 || !reportResult.contains("{")
					|| !reportResult.contains("}")) {
				DataService.showAlert(BalanceActivity.this,
						getString(R.string.serverErr),
						getString(R.string.serverErrFull),
						getString(R.string.ok), "", null);
				return;
			} else
				try {
					// Only the text from the first "{" to the last "}" is parsed, so anything
					// around the object is ignored.
					JSONObject jobj = new JSONObject(reportResult.substring(
							reportResult.indexOf("{"),
							reportResult.lastIndexOf("}") + 1));
					// The balance "b" is set before "res" is checked, so it updates for every
					// parsed reply; a res other than -1, 0 or 1 changes only the balance.
					balanceT.setText("موجودی شما : "
							+ DataService.format.format(jobj.getDouble("b")) + " "
							+ DataService.moneyStr);
					if (jobj.getInt("res") == -1) {
						placesDes.setVisibility(View.VISIBLE);
						list.setVisibility(View.GONE);
					} else if (jobj.getInt("res") == 0) {
						DataService.showAlert(
								BalanceActivity.this,
								getString(R.string.serverErr),
								getString(R.string.serverErrFull),
								getString(R.string.ok), "", null);
					}
					if (jobj.getInt("res") == 1)
						showList(jobj.getJSONArray("r"));

				} catch (Exception e) {
					DataService.showAlert(BalanceActivity.this,
							getString(R.string.serverErr),
							getString(R.string.serverErrFull),
							getString(R.string.ok), "", null);
				}
		});
		// Called from inside the task after the UI work is posted; the executor takes no new tasks
		// and its thread ends once this task returns.
		executor.shutdown();
		});
	}
}
