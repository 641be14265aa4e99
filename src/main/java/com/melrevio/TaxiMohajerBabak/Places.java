/*
 * Lists saved places, each an address with a latitude and longitude, held in DataService.places
 * and persisted in DataService.settings. fillList reloads the places from settings and wires the
 * row taps. With type 1 a tap returns the chosen place to the caller; otherwise a tap or long
 * press opens a menu to relocate the place through Choose, edit its address through
 * placeEditActivity, or delete it. New and relocated places come back through onActivityResult and
 * address edits through DataService.resAddress, and each change is saved with saveDefPlace before
 * fillList reloads. selectedPos carries the chosen row from the click to those later callbacks.
 */
package com.melrevio.TaxiMohajerBabak;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class Places extends Activity {
    int type, selectedPos;
    ArrayList<String> Names = new ArrayList<>();
    TextView placesDes;
    public ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places);
        // type stays 0 when the extras lack "type"; a null bundle throws inside the try and is
        // ignored. Only type 1 changes how a row tap behaves.
        type = 0;
        try {
            Bundle extra = getIntent().getExtras();
            if (extra.containsKey("type")) type = extra.getInt("type");
        } catch (Exception ignored) {
        }
        init();
        fillList();
    }

    public void backClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Request code 1 tells onActivityResult to add the returned place as a new entry; type 4 is
     * passed on to Choose.
     */
    public void addClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 4);
        Intent intent = new Intent(this, Choose.class);
        intent.putExtras(bundle);
        Toast.makeText(this, getResources().getString(R.string.selectforplace), Toast.LENGTH_LONG).show();
        startActivityForResult(intent, 1);

    }

    /**
     * This is an inner (non-static) class, so creating one needs a Places instance. That is why
     * loadDefPlace is an instance method while saveDefPlace, which only reads fields, can be
     * static.
     */
    class Place {
        public double lat, lng;
        public String address;

        public Place(String add, double lat, double lng) {
            this.address = add;
            this.lat = lat;
            this.lng = lng;
        }
    }

    /**
     * Writes the count under "placesC" and each place under "ad"+i, "lat"+i and "lng"+i, with
     * coordinates stored as strings. After a removal the higher-index keys remain but are ignored,
     * because reading stops at placesC: with two places, deleting one leaves placesC=1 and ad1
     * unused.
     */
    public static void saveDefPlace() {
        SharedPreferences.Editor editor = DataService.settings.edit();
        editor.putInt("placesC", DataService.places.size());
        for (int i = 0; i < DataService.places.size(); i++) {
            editor.putString("ad" + i, DataService.places.get(i).address);
            editor.putString("lat" + i, String.valueOf(DataService.places.get(i).lat));
            editor.putString("lng" + i, String.valueOf(DataService.places.get(i).lng));

        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the loadDefPlace that follows already sees the new values.
        editor.apply();
    }

    /**
     * Replaces DataService.places with the saved entries. Missing keys fall back to address "-"
     * and coordinates 0.
     */
    public void loadDefPlace() {
        int count = DataService.settings.getInt("placesC", 0);
        DataService.places.clear();
        for (int i = 0; i < count; i++) {
            Place place = new Place(DataService.settings.getString("ad" + i, "-"),
                    Double.parseDouble(DataService.settings.getString("lat" + i, "0")),
                    Double.parseDouble(DataService.settings.getString("lng" + i, "0")));
            DataService.places.add(place);
        }
    }

    /**
     * Because this reloads from settings, any change to DataService.places that was not saved
     * first is discarded here.
     */
    public void fillList() {
        Names.clear();
        loadDefPlace();
        if (DataService.places.isEmpty()) {
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            // Names follows the order of the places, so adapter position i is DataService.places
            // index i.
            for (int i = 0; i < DataService.places.size(); i++) Names.add(DataService.places.get(i).address);
            list.setAdapter(new AddressAdapter());
            // The listeners are set again on every refill, replacing the previous ones.
            list.setOnItemLongClickListener((parent, view, position, id) -> {
                selectedPos = position;
                PopupMenu popupMenu = new PopupMenu(Places.this, placesDes);
                popupMenu.getMenuInflater().inflate(R.menu.place_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // "change" opens Choose with the current address and coordinates, and
                        // request code 2 writes the result over the place at selectedPos. "edit"
                        // starts placeEditActivity with only the address and no request code; a
                        // non-empty DataService.resAddress is picked up in onResume instead.
                        if (id == R.id.change) {
                            Bundle bundle = new Bundle();
                            bundle.putString("address", DataService.places.get(selectedPos).address);
                            bundle.putInt("type", 4);
                            bundle.putDouble("lat", DataService.places.get(selectedPos).lat);
                            bundle.putDouble("lng", DataService.places.get(selectedPos).lng);
                            Intent intent = new Intent(Places.this, Choose.class);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 2);
                            Toast.makeText(Places.this, getResources().getString(R.string.selectedit), Toast.LENGTH_LONG).show();
                        } else if (id == R.id.edit) {
                            Bundle bundle = new Bundle();
                            bundle.putString("address", DataService.places.get(selectedPos).address);
                            Intent intent = new Intent(Places.this, placeEditActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            // Any other menu item deletes the place; saving and reloading shifts
                            // the later rows down one position.
                            DataService.places.remove(selectedPos);
                            saveDefPlace();
                            fillList();
                        }
                        return true;
                    }
                });
                popupMenu.show();
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            });
            list.setOnItemClickListener((parent, view, position, id) -> {
                selectedPos = position;
                // In pick mode the place goes back as "address", "lat" and "lng" extras with
                // RESULT_OK and the screen closes. Any other type shows the same menu as a long
                // press.
                if (type == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("address", DataService.places.get(selectedPos).address);
                    intent.putExtra("lat", DataService.places.get(selectedPos).lat);
                    intent.putExtra("lng", DataService.places.get(selectedPos).lng);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    PopupMenu popupMenu = new PopupMenu(Places.this, placesDes);
                    popupMenu.getMenuInflater().inflate(R.menu.place_menu, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            if (id == R.id.change) {
                                Bundle bundle = new Bundle();
                                bundle.putString("address", DataService.places.get(selectedPos).address);
                                bundle.putInt("type", 4);
                                bundle.putDouble("lat", DataService.places.get(selectedPos).lat);
                                bundle.putDouble("lng", DataService.places.get(selectedPos).lng);
                                Intent intent = new Intent(Places.this, Choose.class);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 2);
                                Toast.makeText(Places.this, getResources().getString(R.string.selectedit), Toast.LENGTH_LONG).show();
                            } else if (id == R.id.edit) {
                                Bundle bundle = new Bundle();
                                bundle.putString("address", DataService.places.get(selectedPos).address);
                                Intent intent = new Intent(Places.this, placeEditActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                DataService.places.remove(selectedPos);
                                saveDefPlace();
                                fillList();
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 appends a new place only when the picker returned data; missing coordinates
        // default to 0.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    DataService.places.add(new Place(data.getStringExtra("address"),
                            data.getDoubleExtra("lat", 0),
                            data.getDoubleExtra("lng", 0)));
                    saveDefPlace();
                    fillList();
                }
            }
        } else if (requestCode == 2) {
            // Request 2 overwrites the place at selectedPos, which is still the row that opened
            // Choose.
            if (resultCode == Activity.RESULT_OK) {
                DataService.places.get(selectedPos).address = data.getStringExtra("address");
                DataService.places.get(selectedPos).lat = data.getDoubleExtra("lat", 0);
                DataService.places.get(selectedPos).lng = data.getDoubleExtra("lng", 0);
                saveDefPlace();
                fillList();
            }
        } else if (requestCode == 3) {
            // Request 3 takes the new address from DataService.resAddress and clears it so it is
            // applied only once.
            if (!DataService.resAddress.isEmpty()) {
                DataService.places.get(selectedPos).address = DataService.resAddress;
                DataService.resAddress = "";
                saveDefPlace();
                fillList();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same handling as request 3, run on each return to this screen. Clearing resAddress stops
        // the same address from being applied again on the next resume.
        if (!DataService.resAddress.isEmpty()) {
            DataService.places.get(selectedPos).address = DataService.resAddress;
            DataService.resAddress = "";
            saveDefPlace();
            fillList();
        }
    }

    class AddressAdapter extends ArrayAdapter<String> {
        AddressAdapter() {
            super(Places.this, R.layout.row_place, R.id.addressT, Names);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            ((TextView) row.findViewById(R.id.addressT)).setTypeface(DataService.Titr);
            ((TextView) row.findViewById(R.id.addressT)).setText(Names.get(position));
            return row;
        }
    }

    /**
     * Finds the views and applies the fonts. It has to run before fillList, which uses list and
     * placesDes.
     */
    private void init() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        placesDes = findViewById(R.id.msgT);
        list = findViewById(R.id.list);
        placesDes.setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.payb)).setTypeface(DataService.Yekan);
    }
}
