/*
 * Runs an address autocomplete search against a remote web service and returns the chosen result
 * to the caller. onCreate or searchClick calls doSearch, which stores the query, shows the message
 * view in place of the list and starts posTask. posTask fetches and parses JSON on a background
 * thread, then swaps the new list into places and calls fillList on the UI thread. fillList
 * rebuilds Names in the same order as places, so a tapped row's position indexes places directly.
 * The activity then finishes with RESULT_OK and address, lat and lng extras.
 */
package com.melrevio.TaxiMohajerBabak;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchAddressActivity extends Activity {

    TextView placesDes;
    /**
     * Replaced whole on the UI thread by posTask; the background thread never writes to it.
     */
    public ArrayList<MyPlace> places = new ArrayList<MyPlace>();
    public ListView list;
    public String searchText = "";
    EditText searchBox;
    int selectedPos;
    /**
     * Labels for the list adapter, with one address per entry of places in the same order.
     */
    ArrayList<String> Names = new ArrayList<String>();
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Bundle e = getIntent().getExtras();
        // The launching intent is expected to carry a "searchText" extra; an empty value shows a
        // prompt message instead of searching.
        searchText = e.getString("searchText");
        init();

        if (!searchText.isEmpty()) {
            searchBox.setText(searchText);
            doSearch(searchText);
        } else
            placesDes.setText("\u0645\u062a\u0646 \u062c\u0633\u062a\u062c\u0648 \u0631\u0627 \u062f\u0631 \u0628\u0627\u06a9\u0633 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f");
    }

    public void doSearch(String searchText) {

        // Stored in the field because posTask's background thread reads searchText from it.
        this.searchText = searchText;

        placesDes.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        placesDes.setText("\u062f\u0631 \u062d\u0627\u0644 \u062c\u0633\u062a\u062c\u0648");
        posTask();
    }

    public void backClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void searchClick(View v) {
        // Searches only when there are more than two characters, so "ab" is ignored and "abc"
        // runs.
        if (searchBox.getText().toString().length() > 2)
            doSearch(searchBox.getText().toString());
    }

    public void fillList() {

        // Cleared first so that a repeated search does not append to old labels; the adapter built
        // below reads this same list.
        Names.clear();

        if (places.isEmpty()) {
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            placesDes.setText("\u0645\u0648\u0631\u062f\u06cc \u0628\u0631\u0627\u06cc \u062c\u0633\u062a\u062c\u0648\u06cc \u0634\u0645\u0627 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f");
        } else {

            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);

            for (int i = 0; i < places.size(); i++)
                Names.add(places.get(i).address);

            list.setAdapter(new AddressAdapter());

            // position comes straight from Names, which matches places index by index.
            list.setOnItemClickListener((parent, view, position, id) -> {

                selectedPos = position;
                Intent intent = new Intent();
                intent.putExtra("address", places.get(selectedPos).address);
                intent.putExtra("lat", places.get(selectedPos).lat);
                intent.putExtra("lng", places.get(selectedPos).lng);
                setResult(RESULT_OK, intent);
                finish();
            });
        }
    }

    private void init() {
        TextView titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);
        placesDes = findViewById(R.id.msgT);
        searchBox = findViewById(R.id.searchBox);
        list = findViewById(R.id.list);
        placesDes.setTypeface(DataService.Yekan);
        searchBox.setTypeface(DataService.Yekan);
        progDialog = DataService.getProcessBox(this, true);
    }

    /**
     * Fetches results into a new list on a background thread. The UI thread then makes it places
     * and runs fillList whether the fetch succeeded or not, and failures show as "no results".
     */
    protected void posTask() {

        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(new Runnable() {

            @Override
            public void run() {

                ArrayList<MyPlace> found = new ArrayList<MyPlace>();
                String result = "";

                try {
                    // The query is biased to a fixed point within 50km.
                    URL url = new URL("https://map.ir/search/v2/autocomplete?text=" + URLEncoder.encode(searchText, "UTF-8") + "&lat=30.125467&lon=55.112211&" + "$filter=distance eq 50km&x-api-key=" + DataService.mapAPI);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    result = convertStreamToString(in);
                } catch (Exception ignored) {
                }

                // A reply of 10 characters or fewer, including the empty string left by a failed
                // request, skips parsing and yields no results.
                if (result.length() > 10) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        JSONArray lines = obj.getJSONArray("value");
                        // A parse error stops the loop but keeps the entries already added, so a
                        // partly bad reply can still show its first results.
                        for (int i = 0; i < lines.length(); i++) {
                            MyPlace p = new MyPlace();
                            p.address = lines.getJSONObject(i).getString("address");
                            // The coordinates array holds longitude first and latitude second, so
                            // index 1 goes to lat and index 0 goes to lng.
                            p.lat = lines.getJSONObject(i).getJSONObject("geom").getJSONArray("coordinates").getDouble(1);
                            p.lng = lines.getJSONObject(i).getJSONObject("geom").getJSONArray("coordinates").getDouble(0);
                            found.add(p);
                        }
                    } catch (Exception ignored) {
                    }

                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // found is a fresh list built only by the worker, so handing it over here
                        // keeps all access to places on the UI thread.
                        places = found;
                        fillList();
                    }
                });
                executor.shutdown();
            }
        });
    }

    /**
     * Reads the stream line by line and appends '\n' after each line, so the text ends with a
     * newline. On a read error it returns the text read so far, and it closes the stream in every
     * case.
     */
    private String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        return sb.toString();
    }

    /**
     * Shows the Names entries in the row_place layout and sets the addressT view's typeface and
     * text for each row.
     */
    class AddressAdapter extends ArrayAdapter<String> {

        AddressAdapter() {
            super(SearchAddressActivity.this, R.layout.row_place, R.id.addressT, Names);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = super.getView(position, convertView, parent);
            TextView addressT = row.findViewById(R.id.addressT);
            addressT.setTypeface(DataService.Titr);
            addressT.setText(Names.get(position));

            return (row);
        }
    }

    /**
     * One search result: the address label and its coordinates as parsed in posTask.
     */
    class MyPlace {
        public String address;
        public double lat;
        public double lng;

    }
}
