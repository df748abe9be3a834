package com.huawei.hiad.core;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays the device's geocoding service for every Geocoder: it answers the addresses a test sets. */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    /**
     * This list is static, so it is shared by every Geocoder in every test until a test replaces
     * it.
     */
    public static List<Address> addresses = new ArrayList<Address>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Coordinates and maxResults are ignored, and the whole list is returned.
        return addresses;
    }
}
