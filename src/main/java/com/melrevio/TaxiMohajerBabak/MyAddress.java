package com.melrevio.TaxiMohajerBabak;

/** A place found by the address lookups: its name and position. */
public class MyAddress {
    /**
     * Starts empty rather than null; lat and lng start at 0.
     */
    public String name = "";
    public double lat, lng;
}
