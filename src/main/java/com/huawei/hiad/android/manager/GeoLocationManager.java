/*
 * Resolves the device's last known location into a PositionInfo with coordinates, country,
 * province, city and a combined address string. getPositionInfo tries the platform Geocoder when
 * the SDK level is above 4. It falls back to a JSON reverse-geocoding GET, and then to a POST of
 * cell-tower data built by createRequestBody. Each non-empty result is also stored in the shared
 * static JuAdUtil.cachedPositionInfo, which getCachedPositionInfo reads without any location or
 * network call. The Geocoder and GET paths take their coordinates from getCurrentLocation, which
 * first asks getLocationProviderName for a provider.
 */
package com.huawei.hiad.android.manager;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.huawei.hiad.android.data.CellIdInfo;
import com.huawei.hiad.android.data.PositionInfo;
import com.huawei.hiad.android.request.HttpGetRequest;
import com.huawei.hiad.android.request.HttpPostRequest;
import com.huawei.hiad.android.util.CellIdInfoUtil;
import com.huawei.hiad.android.util.JuAdUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class GeoLocationManager {
    /**
     * Template whose two %s slots receive latitude then longitude in getByGoogleServer1.
     */
    private static final String GOOGLEMAP_SERVER1_URL = "https://ditu.google.cn/maps/geo?output=json&key=abcdef&q=%s,%s";
    /**
     * Endpoint that receives the cell-tower JSON body in getByGoogleServer2.
     */
    private static final String GOOGLEMAP_SERVER2_URL2 = "https://www.google.com/loc/json";

    private Context context;
    private LocationManager locationManager;

 /**
  * Both the context and its LOCATION_SERVICE LocationManager must be non-null, or construction
  * fails at once.
  */
 public GeoLocationManager(Context ctx) throws NullPointerException {
  if (ctx == null) {
   throw new NullPointerException("NULL context!");
  }
  this.context = ctx;
  this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
  if (locationManager == null) {
   throw new NullPointerException("NULL LocationManager!");
  }
 }


 public PositionInfo getPositionInfo() {
  PositionInfo pi;
  // Geocoder API on newer SDKs; the Google web services are the fallback when it yields nothing
  if (Build.VERSION.SDK_INT > 4 && (pi = getByAPI()) != null) {
   // A non-null but empty Geocoder result skips both web lookups and reaches the empty
   // PositionInfo below.
   if (!pi.isEmpty()) {
    JuAdUtil.cachedPositionInfo = pi;
    return pi;
   }
  } else {
   pi = getByGoogleServer1();
   if (pi != null) {
    if (!pi.isEmpty()) {
     JuAdUtil.cachedPositionInfo = pi;
     return pi;
    }
   } else {
    // The POST lookup runs only when the SDK level is above 4, the Geocoder gave null and the GET
    // gave null; a non-null empty GET result ends the search.
    if (Build.VERSION.SDK_INT > 4) {
     pi = getByGoogleServer2();
     if (pi != null) {
      if (!pi.isEmpty()) {
       JuAdUtil.cachedPositionInfo = pi;
       return pi;
      }
     }
    }
   }
  }

  // Callers never receive null; when no source gave a non-empty result, a fresh PositionInfo is
  // returned and the cache keeps its previous value.
  return new PositionInfo();
 }

 /**
  * Creates the shared entry lazily so this never returns null; it keeps the last successful result
  * until getPositionInfo succeeds again.
  */
 public PositionInfo getCachedPositionInfo() {
  if (JuAdUtil.cachedPositionInfo == null) {
   JuAdUtil.cachedPositionInfo = new PositionInfo();
  }
  return JuAdUtil.cachedPositionInfo;
 }



 private PositionInfo getByGoogleServer1() {
  Location location = getCurrentLocation();
  if (location != null) {
   HttpGetRequest httpGet = new HttpGetRequest(context);

   // The doubles are rendered through %s, so latitude 39.9 and longitude 116.4 fill the query as
   // 39.9,116.4.
   String url = String.format(GOOGLEMAP_SERVER1_URL, location.getLatitude(), location.getLongitude());
   HttpResponse result = httpGet.get(url);

   if (result != null) {
    int statusCode = result.getStatusLine().getStatusCode();

    // Only status 200 is parsed; any other status, a missing entity, a read error or malformed
    // JSON ends in null, and the empty catch hides the exception.
    if (statusCode == 200) {
     HttpEntity entity = result.getEntity();

     try {
      if (entity != null) {
       InputStream in = entity.getContent();
       InputStreamReader reader = new InputStreamReader(in, "UTF-8");
       char[] bf = new char[2048];
       int len = bf.length;
       StringBuffer sb = new StringBuffer();

       int count;
       // The response is read in 2048-char chunks, and only the chars actually read are appended.
       // The reader, and with it the stream, is closed once read.
       while ((count = reader.read(bf, 0, len)) != -1) {
        sb.append(bf, 0, count);
       }
       reader.close();

       String temp = sb.toString();
       JSONObject JObject = new JSONObject(temp);

       // A response without Placemark, or with an empty Placemark array, gives null because the
       // return sits inside the length check. Each nested level is tested with has, so a missing
       // field leaves that PositionInfo field as it was.
       if (JObject.has("Placemark")) {
        PositionInfo pInfo = new PositionInfo();
        pInfo.lat = location.getLatitude();
        pInfo.lng = location.getLongitude();

        JSONArray Placemark_JArray = JObject.getJSONArray("Placemark");
        if (Placemark_JArray.length() > 0) {

         JSONObject Placemark_JObject_0 = Placemark_JArray.getJSONObject(0);
         if (Placemark_JObject_0.has("address")) {
          pInfo.info = Placemark_JObject_0.getString("address");
         }
         if (Placemark_JObject_0.has("AddressDetails")) {
          JSONObject AddressDetails_JObject = Placemark_JObject_0.getJSONObject("AddressDetails");
          if (AddressDetails_JObject.has("Country")) {
           JSONObject Country_JObject = AddressDetails_JObject.getJSONObject("Country");
           if (Country_JObject.has("CountryName")) {
            pInfo.countryName = Country_JObject.getString("CountryName");
           }
           if (Country_JObject.has("AdministrativeArea")) {
            JSONObject AdministrativeArea_JObject = Country_JObject.getJSONObject("AdministrativeArea");
            if (AdministrativeArea_JObject.has("AdministrativeAreaName")) {
             pInfo.provinceName = AdministrativeArea_JObject.getString("AdministrativeAreaName");
            }
            if (AdministrativeArea_JObject.has("Locality")) {
             JSONObject Locality_JObject = AdministrativeArea_JObject.getJSONObject("Locality");
             if (Locality_JObject.has("LocalityName")) {
              pInfo.cityName = Locality_JObject.getString("LocalityName");
             }
            }
           }
          }
         }
         return pInfo;
        }
       }

      }

     } catch (Exception e) {}
    }
   }

  }
  return null;
 }

 private PositionInfo getByGoogleServer2() {
  PositionInfo positionInfo = null;
  HttpPostRequest httpPost = null;
  String[] result = null;
  byte[] buf = null;
  try {
   // An exception while building, posting or parsing is printed; whatever positionInfo holds then
   // is returned, which is null before the location object is reached and a partly filled object
   // after.
   httpPost = new HttpPostRequest(context, GOOGLEMAP_SERVER2_URL2);
   buf = createRequestBody();
   result = httpPost.post(buf);

   // result[1] is read as the response body; result[0] is not used here.
   if (result != null && result[1] != null) {

    JSONObject jsonResult = new JSONObject(result[1]);
    if (jsonResult.has("location")) {

     JSONObject location = jsonResult.getJSONObject("location");
     if (location != null) {
      positionInfo = new PositionInfo();
      if (location.has("latitude")) {
       positionInfo.lat = location.getDouble("latitude");
      }
      if (location.has("longitude")) {
       positionInfo.lng = location.getDouble("longitude");
      }
      if (location.has("address")) {
       JSONObject address = location.getJSONObject("address");
       if (address.has("country")) {
        positionInfo.countryName = address.getString("country");
       }
       if (address.has("region")) {
        positionInfo.provinceName = address.getString("region");
       }
       if (address.has("city")) {
        positionInfo.cityName = address.getString("city");
       }
       if (address.has("street")) {
        positionInfo.info = address.getString("street");
        if (address.has("street_number")) {
         positionInfo.info += address.getString("street_number");
        }
        // info is rebuilt only when street is present, by joining country, province, city, street
        // and number with no separators. Fields missing from the response contribute whatever
        // those PositionInfo fields already hold.
        positionInfo.info = positionInfo.countryName + positionInfo.provinceName + positionInfo.cityName + positionInfo.info;
       }
      }
     }
    }
   }
  } catch (Exception e) {
   e.printStackTrace();
  }
  return positionInfo;
 }

 private byte[] createRequestBody() {

  // A missing or empty cell list yields a zero-length body, which getByGoogleServer2 still posts.
  byte[] buf = new byte[0];
  ArrayList<CellIdInfo> cellIdInfoList = CellIdInfoUtil.getCellIdInfoList(context);
  if (cellIdInfoList == null || cellIdInfoList.isEmpty()) {
   return buf;
  }
  JSONObject data = new JSONObject();
  try {
   data.put("version", "1.1.0");
   data.put("host", "maps.google.com");
   // The home codes and radio type come from the first cell only; that cell is also listed again
   // in cell_towers with the others.
   data.put("home_mobile_country_code", cellIdInfoList.get(0).mcc);
   data.put("home_mobile_network_code", cellIdInfoList.get(0).mnc);
   data.put("radio_type", cellIdInfoList.get(0).radioType);
   data.put("request_address", true);

   {
    // An mcc of 460 on the first cell requests zh_CN addresses; any other value requests en_US.
    if (cellIdInfoList.get(0).mcc == 460) {
     data.put("address_language", "zh_CN");
    } else {
     data.put("address_language", "en_US");
    }
   }

   JSONArray array = new JSONArray();
   int size = cellIdInfoList.size();
   for (int i = 0; i < size; i++) {
    JSONObject object = new JSONObject();
    object.put("cell_id", cellIdInfoList.get(i).cellId);
    object.put("location_area_code", cellIdInfoList.get(i).lac);
    object.put("mobile_country_code", cellIdInfoList.get(i).mcc);
    object.put("mobile_network_code", cellIdInfoList.get(i).mnc);
    // Each tower reports an age of 0.
    object.put("age", 0);
    array.put(object);
   }
   data.put("cell_towers", array);
  } catch (Exception e) {
   e.printStackTrace();
  }

  // Reached even after a JSON failure, so a partly filled object is still serialized, using the
  // platform default charset.
  buf = data.toString().getBytes();
  return buf;
 }

 private PositionInfo getByAPI() {
  Location location = getCurrentLocation();
  if (location != null) {
   Geocoder gc = new Geocoder(context, Locale.getDefault());
   List<Address> addresses = null;
   try {
    // Asks for at most one address; a null or empty list, or a Geocoder exception, leads to null.
    addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
    if (addresses != null && addresses.size() > 0) {
     Address address = addresses.get(0);
     PositionInfo pInfo = new PositionInfo();
     pInfo.lat = location.getLatitude();
     pInfo.lng = location.getLongitude();
     // Null address parts become empty strings so the concatenation below never contains the text
     // null.
     pInfo.provinceName = (null == address.getAdminArea() ? "" : address.getAdminArea());
     pInfo.countryName = (null == address.getCountryName() ? "" : address.getCountryName());
     pInfo.cityName = (null == address.getLocality() ? "" : address.getLocality());
     String additionalInfo = (null == address.getThoroughfare() ? "" : address.getThoroughfare());
     String infoTmp = (null == address.getAddressLine(2) ? "" : address.getAddressLine(2));

     pInfo.info = pInfo.countryName + pInfo.provinceName + pInfo.cityName + additionalInfo + infoTmp;

     return pInfo;
    }
   } catch (Exception e) {
    e.printStackTrace();
   }
  }
  return null;
 }

 /**
  * Uses the best provider's last fix. If that throws or is null and the network provider is
  * enabled, the network provider's last fix is used instead. No fresh fix is requested, so null is
  * a normal outcome, and a null provider skips both lookups.
  */
 private Location getCurrentLocation() {
  Location location = null;

  String provider = getLocationProviderName();
  if (provider != null) {
   try {
    location = locationManager.getLastKnownLocation(provider);
   } catch (Exception e) {
    e.printStackTrace();
    location = null;
   }
   if (location == null) {
    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
     location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
   }
  }
  return location;
 }

 /**
  * Asks for an enabled provider with fine accuracy and no altitude, bearing, speed or power needs,
  * with cost allowed. A null or blank answer is replaced by GPS even when GPS may be disabled.
  */
 private String getLocationProviderName() {
  String provider = null;

  if (locationManager != null) {
   Criteria criteria = new Criteria();
   criteria.setAccuracy(Criteria.ACCURACY_FINE);
   criteria.setAltitudeRequired(false);
   criteria.setBearingRequired(false);
   criteria.setCostAllowed(true);
   criteria.setSpeedRequired(false);
   criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);

   provider = locationManager.getBestProvider(criteria, true);
   if (provider == null || provider.trim().length() == 0) {
    provider = LocationManager.GPS_PROVIDER;
   }
  }
  return provider;
 }
}
