/*
 * Builds the ad-server request URL from the device's location, network type, screen size and a
 * derived device identifier, and performs the HTTP GETs that fetch ad content and report ad
 * actions. getLocationData or getCachedLocationData takes a PositionInfo from GeoLocationManager
 * and passes it to sendLocation. sendLocation checks for an active mobile or Wi-Fi connection,
 * picks a network-type string and calls updateAdRequestUrl. updateAdRequestUrl writes the result
 * into the shared static JuAdUtil.AD_SERVER_URL for other code to read. Helpers also report
 * running processes and show a toast for missing permissions.
 */
package com.huawei.hiad.android.manager;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.huawei.hiad.android.data.PositionInfo;
import com.huawei.hiad.android.request.HttpGetRequest;
import com.huawei.hiad.android.util.JuAdLog;
import com.huawei.hiad.android.util.JuAdUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * 广告请求及定位管理类。
 */
public class JuAdManager {

    private static final String TAG = "JuAdManager";
    private static final String COMMA = ",";
    public static String CACHE_URL = "";
    /**
     * Stays null when the constructor gets a null reference; the two public location methods check
     * it and do nothing in that case.
     */
    private GeoLocationManager geoLocationManager;

    /**
     * Read once from the weak reference and then held as a strong reference. If the referent was
     * already cleared, this is null, and every method that calls getSystemService on it will fail.
     */
    private Context context;

    private String keyJuAd;

    /**
     * Permission names checked by checkPermission through getMissPermission.
     */
    private static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    private static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    private static final String ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";
    private static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    private static final String INTERNET = "android.permission.INTERNET";
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String VIBRATE = "android.permission.VIBRATE";
    private static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String ACCESS_LOCATION_EXTRA_COMMANDS = "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS";
    private static final String ACCESS_WIFI_STATE = "android.permission.ACCESS_WIFI_STATE";
    private static final String BROADCAST_STICKY = "android.permission.BROADCAST_STICKY";

    /**
     * With a null ctx both context and geoLocationManager stay null. Only the location entry
     * points guard against that; the other context-based methods do not.
     */
    public JuAdManager(WeakReference<Context> ctx, String keyJuAd) {
        this.keyJuAd = keyJuAd;
        if(ctx != null) {
            this.context = ctx.get();
            this.geoLocationManager = new GeoLocationManager(this.context);
        }
    }

    /**
     * 获得位置信息
     */
    public void getLocationData() {
        if (geoLocationManager != null) {
            PositionInfo positionInfo = geoLocationManager.getPositionInfo();
            sendLocation(positionInfo);
        }
    }

    /**
     * Same flow as getLocationData, but uses the position GeoLocationManager has cached instead of
     * a fresh one.
     */
    public void getCachedLocationData() {
        if (geoLocationManager != null) {
            PositionInfo cachedPositionInfo = geoLocationManager.getCachedPositionInfo();
            sendLocation(cachedPositionInfo);
        }
    }

    /**
     * 获取当前运行程序。
     */
    private Map<String, RunningAppProcessInfo> getRunningProcess() {
        // Builds a map keyed by process name that skips the "system" and "com.Android.phone"
        // entries. If two processes share a name, the later one replaces the earlier.
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> run = mActivityManager.getRunningAppProcesses();
        Map<String, RunningAppProcessInfo> map = new HashMap<String, RunningAppProcessInfo>();
        for (ActivityManager.RunningAppProcessInfo appProcess : run) {
            if (appProcess.processName.equals("system")) {
                continue;
            }
            if (appProcess.processName.equals("com.Android.phone")) {
                continue;
            }
            String processName = appProcess.processName;
            map.put(processName, appProcess);
        }
        return map;
    }

    /**
     * 判断列表中是否有正在运行的程序。
     */
    public boolean hasSameApp(String packageNameList) {
        boolean hasSame = false;
        if (packageNameList != null && !("".equals(packageNameList))) {
            Map<String, RunningAppProcessInfo> processMap = getRunningProcess();
            // String.split drops trailing empty tokens, so "a.b," yields one element.
            String[] packageNameArray = packageNameList.split(COMMA);
            if (packageNameArray != null && packageNameArray.length > 0) {
                int size = packageNameArray.length;
                for (int i = 0; i < size; i++) {
                    String packageName = packageNameArray[i];
                    if (processMap != null && processMap.containsKey(packageName)) {
                        return true;
                    }
                }
            }
        }
        return hasSame;
    }

    /**
     *发送位置信息
     */
    private void sendLocation(PositionInfo positionInfo) {
        JuAdLog.v(TAG,
                "sendLocation positionInfo countryName==" + positionInfo.countryName
                        + ",provinceName==" + positionInfo.provinceName
                        + ",cityName==" + positionInfo.cityName
                        + ",info==" + positionInfo.info);
        // Only a connected mobile or Wi-Fi network leads to a URL update. Any other connected
        // type, or no connection at all, leaves JuAdUtil.AD_SERVER_URL as it was.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isAvailable() && networkinfo.getState() == NetworkInfo.State.CONNECTED) {
            if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // getNetType can return an empty string for radio types it does not list, and that
                // empty value is still sent as the net type.
                updateAdRequestUrl(positionInfo, getNetType());
            } else if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                updateAdRequestUrl(positionInfo, "wifi");
            }
        }
    }

    /**
     * 获得连接类型
     */
    private String getNetType() {
        // Maps the telephony network type to "3G", "mobile" or "" in three branches by SDK level.
        // SDK 8 and above also counts HSDPA, HSUPA and HSPA as 3G and IDEN as mobile; SDK 5 to 7
        // drops IDEN; SDK 4 and below knows only UMTS, CDMA and 1xRTT as 3G and GPRS and EDGE as
        // mobile. For example, HSPA gives "3G" on SDK 8 but "" on SDK 3.
        String netType = "";
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            int type = telManager.getNetworkType();
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion > 7) {
                switch (type) {
                case (TelephonyManager.NETWORK_TYPE_UMTS):
                case (TelephonyManager.NETWORK_TYPE_CDMA):
                case (TelephonyManager.NETWORK_TYPE_1xRTT):
                case (TelephonyManager.NETWORK_TYPE_HSDPA):
                case (TelephonyManager.NETWORK_TYPE_HSUPA):
                case (TelephonyManager.NETWORK_TYPE_HSPA):
                    netType = "3G";
                    break;
                case (TelephonyManager.NETWORK_TYPE_GPRS):
                case (TelephonyManager.NETWORK_TYPE_EDGE):
                case (TelephonyManager.NETWORK_TYPE_IDEN):
                    netType = "mobile";
                    break;
                }
            } else if (sdkVersion > 4 && sdkVersion < 8) {
                switch (type) {
                case (TelephonyManager.NETWORK_TYPE_UMTS):
                case (TelephonyManager.NETWORK_TYPE_CDMA):
                case (TelephonyManager.NETWORK_TYPE_1xRTT):
                case (TelephonyManager.NETWORK_TYPE_HSDPA):
                case (TelephonyManager.NETWORK_TYPE_HSUPA):
                case (TelephonyManager.NETWORK_TYPE_HSPA):
                    netType = "3G";
                    break;
                case (TelephonyManager.NETWORK_TYPE_GPRS):
                case (TelephonyManager.NETWORK_TYPE_EDGE):
                    netType = "mobile";
                    break;
                }
            } else {
                switch (type) {
                case (TelephonyManager.NETWORK_TYPE_UMTS):
                case (TelephonyManager.NETWORK_TYPE_CDMA):
                case (TelephonyManager.NETWORK_TYPE_1xRTT):
                    netType = "3G";
                    break;
                case (TelephonyManager.NETWORK_TYPE_GPRS):
                case (TelephonyManager.NETWORK_TYPE_EDGE):
                    netType = "mobile";
                    break;
                }
            }
            JuAdLog.v(TAG, "getNetType, type = " + type + ", sdkVersion = " + sdkVersion);
        }
        return netType;
    }

    /**
     * 更新广告请求url 及提交参数.
     * 
     * @param positionInfo
     *            位置信息
     * @param netType
     *            连接类型 3g 或 wifi or mobile
     */
    private void updateAdRequestUrl(PositionInfo positionInfo, String netType) {
        JuAdLog.v(TAG, "updateAdRequestUrl netType = " + netType);
        // The device id and screen metrics are computed before the null check, but nothing is
        // written when positionInfo is null.
        String deviceId = getMyUUID();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        int nowWidth = dm.widthPixels;
        int nowHeight = dm.heightPixels;
        if (positionInfo != null) {
            double lat = positionInfo.lat;// 纬度
            double lng = positionInfo.lng;// 经度
            // 地理位置信息，国家代码（GeoCNY）
            String geoCNY = positionInfo.countryName;
            // 地理位置信息，省份（GeoPV）
            String geoPV = positionInfo.provinceName;
            // 地理位置信息，城市（GeoCTY）
            String geoCTY = positionInfo.cityName;
            // 地理位置信息，地址（GeoInfo）
            String geoInfo = positionInfo.info;
            // 机型(TT)
            String TT = Build.MODEL;
            // 浏览器user-agent信息，urlEncode编码(userAgent)
            String userAgent = JuAdUtil.userAgent;
            // 操作系统(OS)
            String OS = "android " + Build.VERSION.RELEASE;
            // 可访问区域的宽（SiWid）
            int SiWid = JuAdUtil.getAdViewWidth();
            // 可访问区域的长（SzLen）
            int SzLen = JuAdUtil.getAdViewHeight();

            JuAdLog.v(TAG,
                    "updateAdRequestUrl lat = " + lat + ", OS = " + OS + ", lng = " + lng + ","
                    	+" TT = " + TT + ", userAgent = " + userAgent);

            String url = null;
            try {
                // The format string in JuAdUtil.requestUrl receives these seven values
                // positionally: key, minimum OS version, height, width, encoded net type, device
                // id and SDK version. Their order must match its placeholders.
                url = String.format(JuAdUtil.requestUrl,
                        keyJuAd,
                        JuAdUtil.MIN_OS_VERSION, SzLen,
                        SiWid, URLEncoder.encode(netType, "UTF-8"), deviceId,
                        JuAdUtil.SDK_VERSION);
                // Each text field is UTF-8 encoded. Res is height then width; a 1920x1080 screen
                // gives "1920*1080", which URLEncoder leaves unchanged because '*' is not escaped.
                url += String.format("&geoCNY=%s&geoPV=%s&geoCTY=%s&geoInfo=%s&TT=%s&userAgent=%s&OS=%s&Res=%s",
                        URLEncoder.encode(geoCNY, "UTF-8"), URLEncoder.encode(geoPV, "UTF-8"),
                        URLEncoder.encode(geoCTY, "UTF-8"), URLEncoder.encode(geoInfo, "UTF-8"),
                        URLEncoder.encode(TT, "UTF-8"),
                        URLEncoder.encode(userAgent, "UTF-8"),
                        URLEncoder.encode(OS, "UTF-8"),
                        URLEncoder.encode(nowHeight + "*" + nowWidth));
                // URLEncoder already turns spaces in the encoded values into '+', so this only
                // affects spaces coming from requestUrl itself or from the unencoded key and
                // device id.
                JuAdUtil.AD_SERVER_URL = url.replaceAll(" ", "%20");
                JuAdLog.v(TAG, "updateAdRequestUrl JuAdUtil.AD_SERVER_URL===" + JuAdUtil.AD_SERVER_URL);
            } catch (Exception e) {
                e.printStackTrace();
                JuAdUtil.AD_SERVER_URL = "";
            }
        }
    }

    /**
     * 得到设备唯一标识
     */
    private String getMyUUID() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Concatenating with "" turns a null return into the text "null", so the hashCode calls
        // below never see a null.
        final String tmDevice = "" + tm.getDeviceId();
        final String tmSerial = "" + tm.getSimSerialNumber();
        final String androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The Android ID hash forms the high 64 bits, and the device id hash shifted left by 32 is
        // ORed with the SIM serial hash for the low bits. The same three inputs always give the
        // same UUID, so the id stays stable across calls.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String uuid = deviceUuid.toString();

        JuAdLog.v(TAG, "uuid = " + uuid);
        return uuid;
    }

    /**
     * 请求广告内容。
     * @return 返回json串
     */
    public String requestAdContent(String url, Context context) {
        // Runs synchronously on the caller's thread and uses the Context argument rather than the
        // field. Returns null when there is no response, the status is not 200, the entity is
        // missing, or reading fails.
        JuAdLog.v(TAG, "requestAdContent url = " + url);
        HttpGetRequest getReq = new HttpGetRequest(context);
        String jsonString = null;
        try {
            HttpResponse resp = getReq.get(url);
            if (resp != null) {
                JuAdLog.v(TAG, "resp.toString = " + resp.getStatusLine().toString());
                if (resp.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = resp.getEntity();
                    if (entity != null) {
                        // convertStreamToString closes this stream in its finally block.
                        InputStream inputStream = entity.getContent();
                        jsonString = convertStreamToString(inputStream);
                        JuAdLog.v(TAG, "jsonString = " + jsonString);
                    }
                }
            }
        } catch (IllegalStateException e) {
            JuAdLog.e(TAG, e.toString());
        } catch (IOException e) {
            JuAdLog.e(TAG, e.toString());
        }
        return jsonString;
    }

    /**
     * 提交广告行为到服务器
     */
    public void submitAdAction(final String url) {
        // Each call starts a new thread and returns at once. The outcome is only logged, and a
        // non-200 or null response is silently ignored.
        JuAdLog.v(TAG, "submitAdAction url = " + url);
        new Thread() {
            public void run() {
                super.run();
                HttpGetRequest getReq = new HttpGetRequest(context);
                HttpResponse resp;
                try {
                    resp = getReq.get(url);
                    if (resp != null && resp.getStatusLine().getStatusCode() == 200) {
                        JuAdLog.v(TAG, "submit ad action success");
                    }
                } catch (IllegalStateException e) {
                    JuAdLog.v(TAG, "submit ad action failed");
                }
            };
        }.start();
    }

    /**
     * inputstream转换为String，读取或关闭失败时返回null。
     */
    private String convertStreamToString(InputStream is) {
        // Appends "\n" after every line read, so "a\r\nb" becomes "a\nb\n", and empty input gives
        // "". The 8192 value is the reader's buffer size in characters.
        String s = null;
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8192);
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            s = sb.toString();
        } catch (UnsupportedCharsetException ue) {
            JuAdLog.e("JuAdWebView", "Caught UnsupportedCharsetException in convertStreamToString()" + ue.toString());
        } catch (IOException e) {
            JuAdLog.e("JuAdWebView", "Caught IOException in convertStreamToString()" + e.toString());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                JuAdLog.e("JuAdWebView", "Caught IOException in convertStreamToString()" + e.toString());
                // Returning from finally replaces any successfully read text with null when
                // closing the stream fails.
                return null;
            }
        }
        return s;
    }
    
    /**
     * 检测权限。
     */
    public void checkPermission(Context context) {
        
        String[] permissionArray = {ACCESS_NETWORK_STATE, INTERNET, ACCESS_WIFI_STATE, READ_PHONE_STATE,
                                    WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, CAMERA,
                                    VIBRATE, RECORD_AUDIO, ACCESS_LOCATION_EXTRA_COMMANDS, BROADCAST_STICKY
        };
        if(permissionArray != null && permissionArray.length > 0) {
            List<String> resultList = new ArrayList<String>();
            
            StringBuffer resultBuffer = new StringBuffer();
            resultBuffer.append("Missing Permission:");
            
            for(int i = 0; i < permissionArray.length; i++) {
                String missPermission = getMissPermission(context, permissionArray[i]);
                if(missPermission != null && !("".equals(missPermission))) {
                    resultList.add(missPermission);
                }
            }
            
            if(resultList != null && resultList.size() > 0) {
                int resultSize = resultList.size();
                // Appends every entry except the last with "; " and then the last one alone, so
                // the text has no trailing separator.
                for(int j = 0; j < resultSize - 1; j++) {
                    resultBuffer.append(resultList.get(j)).append("; ");
                }
                resultBuffer.append(resultList.get(resultSize - 1));
                Toast.makeText(context, resultBuffer, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * 获取缺失权限。
     */
    private String getMissPermission(final Context context, String permission) {
        String result = null;
        // checkCallingOrSelfPermission also counts permissions held by a calling process during
        // IPC. It returns the permission name when it is not granted and null otherwise.
        if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            result = permission;
        }
        return result;
    } 

}
