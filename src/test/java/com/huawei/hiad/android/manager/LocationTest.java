/*
 * Checks how JuAdManager locates the device and writes the place and the network type into the ad
 * request, using HostSupport's activity and recorded requests. The location comes from a GPS fix
 * that is reverse geocoded, from a geocoder address, or, without a fix, from the serving cell
 * tower. Each test starts with no cached place, a fixed user agent and an empty DeviceGeocoder
 * list, so a place found by one test does not carry into the next.
 */
package com.huawei.hiad.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.huawei.hiad.android.util.JuAdUtil;
import com.huawei.hiad.core.DeviceGeocoder;
import com.huawei.hiad.core.HostSupport;
import com.huawei.hiad.core.InAppAdView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

public class LocationTest extends HostSupport {

    private JuAdManager manager;

    @Before
    public void forgetPlace() {
        // JuAdUtil keeps the place and user agent in static fields that all tests share.
        JuAdUtil.cachedPositionInfo = null;
        JuAdUtil.userAgent = "agent";
        DeviceGeocoder.addresses.clear();
        manager = new JuAdManager(new WeakReference<Context>(activity), "located");
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider and feeds it the fix, so a lookup by the manager finds these
        // coordinates.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
    }

    @Test
    public void theHourlyTimerPutsTheReverseGeocodedPlaceIntoTheNextRequest() throws Exception {
        fix(39.9042, 116.4074);
        // Hosting the banner starts the location work, and the wait lasts until a place has been
        // cached.
        InAppAdView view = host(new InAppAdView(activity, "located", 60, null));
        await(() -> JuAdUtil.cachedPositionInfo != null);
        // The web geocoding request carries the fix as q=latitude,longitude, here
        // q=39.9042,116.4074.
        assertTrue(received("ditu.google.cn/maps/geo").get(0).endsWith("q=39.9042,116.4074"));
        view.requestAd();
        await(() -> !received("ADID=located").isEmpty());
        // The place parts are form-encoded in the query: the apostrophe in the street becomes %27
        // and its spaces become plus signs.
        assertTrue(received("ADID=located").get(0).contains(
                "&geoCNY=China&geoPV=Beijing&geoCTY=Beijing&geoInfo=Chang%27an+Avenue+1&"));
    }

    @Test
    public void withoutAFixTheCellTowersLocateTheDevice() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        // Operator 46000 on EDGE with a GSM cell of LAC 4113 and id 28521, and no GPS fix, so the
        // place must come from the tower; HttpTest posts this same tower and gets back latitude
        // 31.231.
        phone.setNetworkOperator("46000");
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4113, 28521);
        phone.setCellLocation(cell);
        manager.getLocationData();
        // info joins country, province, city, street and number with no separator between them.
        assertEquals("ChinaShanghaiShanghaiNanjing Road100", JuAdUtil.cachedPositionInfo.info);
        // Locating also rewrites the static AD_SERVER_URL, which now carries the city.
        assertTrue(JuAdUtil.AD_SERVER_URL.contains("&geoCTY=Shanghai&"));
    }

    @Test
    public void aGeocoderAddressComesFirst() {
        fix(22.54, 114.05);
        Address address = new Address(Locale.CHINA);
        address.setCountryName("中国");
        address.setAdminArea("广东");
        address.setLocality("深圳");
        address.setThoroughfare("深南大道");
        // A geocoder address is used as it is, with its Chinese parts joined, and no request for
        // these coordinates goes to the web geocoder.
        DeviceGeocoder.addresses.add(address);
        manager.getLocationData();
        assertEquals("中国广东深圳深南大道", JuAdUtil.cachedPositionInfo.info);
        assertTrue(received("/maps/geo?output=json&key=abcdef&q=22.54").isEmpty());
    }

    @Test
    public void networkTypeByConnection() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // getCachedLocationData rebuilds NT from the active connection each time: Wi-Fi gives
        // wifi, mobile on UMTS gives 3G, and mobile on EDGE gives mobile.
        manager.getCachedLocationData();
        assertTrue(JuAdUtil.AD_SERVER_URL.contains("&NT=wifi&"));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        manager.getCachedLocationData();
        assertTrue(JuAdUtil.AD_SERVER_URL.contains("&NT=3G&"));
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        manager.getCachedLocationData();
        assertTrue(JuAdUtil.AD_SERVER_URL.contains("&NT=mobile&"));
    }
}
