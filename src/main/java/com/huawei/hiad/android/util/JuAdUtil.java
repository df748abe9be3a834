/*
 * Holds shared static state and helpers for the ad views: the request URL template and asset
 * names, screen and density measurement, banner sizes, a hashed device id, and loading images from
 * a plugin zip. Banner size works in two layers: initAdViewSize stores a default width (the
 * screen's short edge) and height (5/32 of it), and setAdViewWidth and setAdViewHeight store
 * clamped overrides. getAdViewWidth and getAdViewHeight prefer those overrides whenever they are
 * not -1. Images come from the zip named by setPluginName under files/juad_plugins; getJuAdBitmap
 * extracts the requested entry once into the files directory and reads the extracted copy on later
 * calls.
 */
package com.huawei.hiad.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.huawei.hiad.android.data.PositionInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JuAdUtil {
	public static final String TAG = "JuAdUtil";
	public static final String SDK_VERSION = "1.2.0";
	public static final String MIN_OS_VERSION = "1.5.0";
	private static final String url = "https://adserver.example";
	/**
	 * Has seven %s slots in order: ad id, version, length, width, net type, device id and SDK
	 * version.
	 */
	public static final String requestUrl = url + "/result.ad?ADID=%s&v=%s&SzLen=%s&SzWid=%s&NT=%s&DeviceID=%s&sdk_version=%s";	
	public final static String NET_TYPE_3G = "3G";	
	public final static String NET_TYPE_2G = "mobile";	
	public static final String PNG_BANNER_CLOSE = "juad_img/juad_close.9.png";
	public static final String PNG_BANNER_FRAME = "juad_img/juad_frame.png";
	public static final String PNG_BIG_OFF = "juad_img/big_off.png";
	public static final int APK_DOWNLOAD_SUCCESS = 100;
	public static final int APK_DOWNLOAD_FAILED = 101;
	
	public static String AD_SERVER_URL = ""; // 广告服务器地址
	public static boolean openByOutSide = false;  //通知栏打开
	public static String userAgent = null; // User Agent字符串
	public static PositionInfo cachedPositionInfo = null;  //位置信息缓存
	/**
	 * -1 means not yet measured; getDensity fills it on first use.
	 */
	private static double density = -1; // 屏幕密度
	
	private static String pluginName;  //插件名称
	private static final String PLUGIN_IMG= "juad_img";  //图片目录
	
	/**
	 * -1 means no override has been set, so the getters fall back to the defaults.
	 */
	private static int mAdWidth = -1;
	private static int mAdHeight = -1;
	/**
	 * Written only by initAdViewSize and zero until it runs.
	 */
	private static int mDefaultBannerWidth;
	private static int mDefaultBannerHeight;
	
	/**
	 * 字节转十六进制
	 * 
	 * @param data
	 */
	public static String convertToHex(byte[] data) {
		// Each byte becomes two lowercase hex digits, high nibble first: byte 0xA5 (-91) is
		// sign-extended, shifted and masked to 0xA, giving 'a', then masked to 5, giving "a5".
		StringBuffer buf = new StringBuffer();
		int len = data.length;
		for (int i = 0; i < len; i++) {
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int twoHalfs = 0;
			// The body runs exactly twice, because the test passes with twoHalfs at 0 and fails at
			// 1.
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9)) {
					buf.append((char) ('0' + halfbyte));
				} else {
					buf.append((char) ('a' + (halfbyte - 10)));
				}
				halfbyte = data[i] & 0x0F;
			} while (twoHalfs++ < 1);
		}
		return buf.toString();
	}
	
	
	public static double getDensity(Activity activity){
		//计算缩放比例
		if(density == -1){
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			density = dm.density;
		} 
		return density;
	}
	
	public static int convertToScreenPixels(int dipPixels, double density) {
		// Truncates toward zero: 50 dp at density 1.5 gives 75, and 33 dp gives 49 (from 49.5).
		return (int) convertToScreenPixels((double)dipPixels, density);
	}
	
	/**
	 * dp & px转换-根据缩放比例（dp转px）
	 * 
	 * @param dipPixels 待转换整数
	 * @param density 缩放比例
	 * @return 转换后的值
	 */
	public static double convertToScreenPixels(double dipPixels, double density) {
		// A non-positive density, such as the -1 sentinel, leaves the value unscaled.
		if (density > 0){
			return dipPixels * density;
		} else {
			return dipPixels;
		}
	}
	
	/**
	 * 获取设备Id
	 * 
	 * @param context
	 */
	public static String getEncodedDeviceId(Context context) {
		// Emulators and devices without an ANDROID_ID all share one id, the hash of "emulator".
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceId == null || isEmulator()) {
			deviceId = md5("emulator");
		} else {
			deviceId = md5(deviceId);
		}

		// md5 already yields uppercase hex; the result is null only when md5 got an empty string.
		return deviceId == null ? null : deviceId.toUpperCase(Locale.US);
	}
	
	/**
	 * Get MD5
	 * @param str String
	 * @return md5后的字符串
	 */
	public static String md5(String str) {
		String ret = null;
		if (str != null && str.length() > 0) {
			MessageDigest md5;
			try {
				md5 = MessageDigest.getInstance("MD5");
				md5.update(str.getBytes(), 0, str.length());
				// Signum 1 makes the digest a positive number, and %032X keeps leading zeros,
				// giving exactly 32 uppercase hex digits.
				ret = String.format("%032X", new BigInteger(1, md5.digest()));
			} catch (NoSuchAlgorithmException e) {
				ret = str.substring(0, 32);
			}
		}
		return ret;
	}
	
	/**
	 * 判断是否是模拟器
	 */
	public static boolean isEmulator() {
		// Reports an emulator only when all three build fields match the generic values at once.
		return (Build.BOARD.equals("unknown") && Build.DEVICE.equals("generic") && Build.BRAND.equals("generic"));

	}
	
	/**
	 * 获取屏幕宽度
	 * 
	 * @param context
	 */
	public static int getScreenWidth(Context context) {
		int screenWidth = 0;
		// A context that isn't an Activity gives 0, which also makes the short edge 0.
		if (context instanceof Activity) {
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
		}
		return screenWidth;
	}
	
	/**
	 * 获取屏幕高度
	 * 
	 * @param context
	 */
	public static int getScreenHeight(Context context) {
		int screenHeight = 0;
		if (context instanceof Activity) {
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenHeight = dm.heightPixels;
		}
		return screenHeight;
	}
	
	public static void initAdViewSize(Context context){
		mDefaultBannerWidth = getScreenShortEdgeLength(context);
		// A short edge of 720 px gives 720 * 5 / 32 = 112.5, rounded half up to 113.
		mDefaultBannerHeight = (int) (round4(mDefaultBannerWidth * 5d / 32d, 0));
		JuAdLog.v("AdViewSize", "width = " + mDefaultBannerWidth + " height = " + mDefaultBannerHeight);
	}
	
	public static int getScreenHeightNoStatusBar(Context context){
		return getScreenHeight(context) - getStatusBarHeight(context);
	}
	
	/**
	 * The internal dimen id is looked up by reflection; any failure, such as a missing class or
	 * field, falls back to the density-based estimate.
	 */
	private static int getStatusBarHeight(Context context){
		int statusBarHeight;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			statusBarHeight = getStatusBarHeightByDm(context);
		} 
		return statusBarHeight;
	}
	
	private static int getStatusBarHeightByDm(Context context){
		if(context instanceof Activity){
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The estimate is 25 px at medium and unlisted densities and 0 at low density; a
			// context that isn't an Activity gets 38.
			int density =  dm.densityDpi;
			float statusBarHeight = 25f;
			float f = 1.0f;
			switch(density){
				case DisplayMetrics.DENSITY_LOW :
					f = 0.0f;
					break;
				case DisplayMetrics.DENSITY_MEDIUM :
					f = 1.0f;
					break;
				default :
					break;
			}
			statusBarHeight *= f;
			return (int)statusBarHeight;
		} else {
			return 38;
		}
	}
	
	public static int getScreenShortEdgeLength(Context context){
		return Math.min(getScreenWidth(context), getScreenHeight(context));
	}
	
	public static int getAdViewWidth(){
		return mAdWidth == -1 ? mDefaultBannerWidth : mAdWidth;
	}
	
	public static int getAdViewHeight(){
		return mAdHeight == -1 ? mDefaultBannerHeight : mAdHeight;
	}
	
	public static void setAdViewWidth(Context context, int bannerWidth) throws Exception{
			if(context == null){
				throw new Exception("CONTEXT IS NULL");
			}
			// A non-positive request resets the width to the short edge, and a width over the
			// screen is clamped: a 1200 request on a 1080-wide screen stores 1080.
			int screenWidth = getScreenWidth(context);
			if(bannerWidth <= 0){
				mAdWidth = getScreenShortEdgeLength(context);
			} else {
				if(bannerWidth > screenWidth){
					mAdWidth = screenWidth;
				} else {
					mAdWidth = bannerWidth;
				}
			}
	}
	
	public static void setAdViewHeight(Context context, int bannerHeight) throws Exception{
		if(context == null){
			throw new Exception("CONTEXT IS NULL");
		}
		int screenHeight = getScreenHeight(context);
		if(bannerHeight <= 0){
			// Integer math truncates here, so a 720 short edge gives 112, while initAdViewSize
			// rounds the same case to 113.
			mAdHeight = getScreenShortEdgeLength(context) * 5 / 32;
		} else {
			if(bannerHeight > screenHeight){
				mAdHeight = screenHeight;
			} else {
				mAdHeight = bannerHeight;
			}
		}
	}
	
	/**
	 * Rounds half up to scale decimal places; scale 0 turns 112.5 into 113.0.
	 */
	public static double round4(double v, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException("The scale must be a positive integer or zero");
		} else {
			BigDecimal b = new BigDecimal(Double.toString(v));
			// Going through Double.toString rounds the decimal form, so 2.675 at scale 2 gives 2.68.
			return b.divide(BigDecimal.ONE, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
		}
	}
	
	
	/**
	 * 获取JuAd图片资源
	 */
	public static Bitmap getJuAdBitmap(Context context, String picName) {
		JuAdLog.i(TAG, "pluginName = " + pluginName);
		// Nothing can be opened until setPluginName has supplied the zip name.
		if(pluginName == null || "".equals(pluginName)){
			return null;
		}
		if(context == null || picName == null || "".equals(picName)){
			return null;
		}
		// With plugin name "p.zip" this is the files directory plus "/juad_plugins/p.zip".
		String pluginFullName = getAppFilesPath(context) + "/juad_plugins/" + pluginName;
		/** 开始拿到输入流 */
		InputStream inStream = null;
		/** 把输入流转换成bitmap */
		Bitmap bm = null;

		try {
			// 解压ZIP包，得到数据文件流
			inStream = unZipFile(context, pluginFullName, picName);
			// available() may be 0 for a non-empty stream, so such entries return null.
			if (inStream != null && inStream.available() > 0) {
				// 得到bitmap
				bm = BitmapFactory.decodeStream(inStream);
			}
			if (inStream != null) {
				inStream.close();
			}
		} catch (IOException e) {
			bm = null;
		}

		return bm;
	}
	
	/**
	 * 解压缩文件
	 * 
	 * @param context 上下文
	 * @param filePath 压缩插件包全路径
	 * @param fileName 需要解压的文件名
	 */
	private static InputStream unZipFile(Context context, String filePath, String fileName) {
		// Scans entries in order until an entry's full in-zip path equals fileName, skipping
		// directory entries.
		InputStream inputStream = null;
		ZipEntry zipEntry = null;
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(new FileInputStream(filePath));
		} catch (IOException e) {
			return inputStream;
		}
		try {
			while ((zipEntry = zin.getNextEntry()) != null) {
				if (zipEntry.isDirectory()) {
					continue;
				} else {
					if (zipEntry.getName().equals(fileName)) {
						// 先创建目录
						String realFileDir = getAppFilesPath(context) + File.separator + PLUGIN_IMG;
						if (JuAdFileHelper.makeDir(realFileDir)) {
							String realFilePath;
							File tempF = new File(zipEntry.getName());
							realFilePath = getAppFilesPath(context) + File.separator + tempF.getPath();
							File realFile = new File(realFilePath);
							// A non-empty earlier copy is reused without rewriting it; a
							// zero-length file is extracted again.
							if (JuAdFileHelper.isFileExist(realFile) && realFile.length() > 0) {
								inputStream = readLocalFile(realFilePath);
								return inputStream;
							}
							FileOutputStream fout = new FileOutputStream(realFilePath);
							DataOutputStream dout = new DataOutputStream(fout);
							byte[] by = new byte[1024];
							int c;
							// Within an entry, read returns -1 at the end of that entry, so only
							// this file's bytes are copied.
							while ((c = zin.read(by)) != -1) {
								dout.write(by, 0, c);
							}
							dout.flush();
							fout.flush();
							dout.close();
							fout.close();
							zin.closeEntry();

							// The returned stream reads the extracted file, so it stays usable
							// after the finally block closes the zip.
							inputStream = new FileInputStream(realFile);
							return inputStream;
						}
						// If the image directory can't be created, the result is null.
						return inputStream;
					}
				}
			}

		} catch (IOException e) {
			inputStream = null;

		} finally {
			try {
				// Runs on every return after the zip opened, including the early return of a
				// cached copy.
				zin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return inputStream;
	}

	private static InputStream readLocalFile(String fileName) {
		JuAdLog.i(TAG, "readLocalFile, filePath = " + fileName);
		InputStream is = null;
		try {
			File file = new File(fileName);
			// A missing file gives null instead of throwing.
			if (file != null && file.exists()) {
				is = new FileInputStream(file);
			}
		} catch (FileNotFoundException e) {
			is = null;
			e.printStackTrace();
		}
		return is;
	}
	
    private static String getAppFilesPath(Context context) {  
    	// This relative fallback path is used only when the context is null.
    	String path = "sdcard/juadDownload";
    	if(context != null){
    		path = context.getFilesDir().getAbsolutePath();
    	}
        return path;
    }
    
    public static void setPluginName(String name){
    	pluginName = name;
    }
    
    public static Dialog optionDialog(Context context, String title,
			String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnKeyListener onKeyListener, int pbtnTextRes,
			int nbtnTextRes) {
		// One listener serves both buttons and gets which button was pressed through its which
		// argument; the dialog is only created, not shown.
		Dialog dialog = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message)
				.setPositiveButton(context.getString(pbtnTextRes), onClickListener)
				.setNegativeButton(context.getString(nbtnTextRes), onClickListener)
				.setOnKeyListener(onKeyListener).create();
		return dialog;
	}
}
