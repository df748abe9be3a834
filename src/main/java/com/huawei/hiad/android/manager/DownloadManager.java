/*
 * Downloads an APK on a background thread into a fixed sdcard folder, shows progress in a
 * status-bar notification, then opens the file in the system installer. Progress, success and
 * failure travel as messages to DownLoadHandler on the constructing thread's looper, which updates
 * the notification and forwards the outcome to the handler given to setApkDownloadHandler. At
 * install time a package-added receiver is registered; when the installed package matches the
 * APK's package name it reports "install" to the report URL, then polls running processes to
 * report "run". Call setApkDownloadHandler and setJuAdParentActivity before start(), since
 * messages are dropped without the first and the install steps use the second.
 */
package com.huawei.hiad.android.manager;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import com.huawei.hiad.android.request.HttpGetRequest;
import com.huawei.hiad.android.util.JuAdLog;
import com.huawei.hiad.android.util.JuAdUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class DownloadManager {
	private static final String TAG = "DownloadManager";
	private static final int DOWNLOADING = 1;
	private static final int DOWNLOAD_SUCCESS = 0;
	private static final int DOWNLOAD_FAILED = 2;
	private static final int NOTIFICATION_ID = 18;
	/**
	 * Download folder; the file inside is named after the URL's last segment, so two URLs ending
	 * in the same name overwrite each other.
	 */
	private static final String TEMPATH = "sdcard/juadDownload/";
	private static final String REPLACECHAR = "@actionType";
	private static final String RUN = "run";
	private static final String INSTALL = "install";
	/**
	 * With SCAN_TIME, at most 36 polls 5 s apart after the first, so about three minutes of
	 * watching for the app to run.
	 */
	private static final int SCAN_COUNT = 36;
	private static final int SCAN_TIME = 5000;//5S
	
	/**
	 * Static, so shared by all instances: each new instance's init replaces the receiver, and
	 * unregisterAppReceiver clears it for all.
	 */
	public static AppListenerBroadcast appListenerBroadcast;
	public static boolean hasAppListener = false;

	private String downloadUrl;
	private String reportUrl;
	private long contentLength;
	private String appPackageName;
	private File tempFile = null;
	private Context context;
	private boolean cancelUpdate = false;
	private DownLoadHandler downloadHandler;
	private String fileName;
	private Notification notification = null;
	private NotificationManager manager = null;
	private Handler apkDownloadHandler;
	private IntentFilter apkInstallListener;
	/**
	 * Last percent sent to the notification; a new DOWNLOADING message is sent only when progress
	 * rises by at least 3 points.
	 */
	private int downloadPercent = 0;	
	private Handler scanAppRunHandler;
	private ScanAppRunThread scanAppRunThread;
	private int scanCount = 0;
	
	/**
	 * Context used to register and unregister the receiver, read the downloaded APK and list
	 * processes; the constructor's context drives the notification and the fallback installer
	 * intent.
	 */
	private Context juadContext;

	/**
	 * Must run on a thread with a Looper, because init binds DownLoadHandler to Looper.myLooper().
	 * contentLength is the divisor for progress: 30720 of 1024000 bytes gives 3%.
	 */
	public DownloadManager(Context thisContext, String thisDownloadUrl,
			String thisReportUrl,
			long contentLength) {
		context = thisContext;
		downloadUrl = thisDownloadUrl;
		reportUrl = thisReportUrl;
		this.contentLength = contentLength;
		JuAdLog.i("url", "DownloadManager, downloadUrl = " + downloadUrl
				+ ", reportUrl = " + reportUrl);
		init();
	}

	private void init() {
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.tickerText = "downloading";
		notification.contentView = new RemoteViews(context.getPackageName(),
				android.R.layout.select_dialog_item);
		Intent intent = new Intent();
		notification.contentIntent = PendingIntent.getActivity(context, 0,
				intent, 0);
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Binding to the constructing thread's looper makes handleMessage, and thus notification
		// and install work, run there instead of on the download thread.
		downloadHandler = new DownLoadHandler(Looper.myLooper());
		apkInstallListener = new IntentFilter();
		apkInstallListener
				.addAction(Intent.ACTION_PACKAGE_ADDED);
		// ACTION_PACKAGE_ADDED broadcasts carry "package:" data URIs, so without this scheme the
		// filter would match nothing.
		apkInstallListener.addDataScheme("package");
		appListenerBroadcast = new AppListenerBroadcast();
	}
	
	/**
	 * Clears both flags and shows the notification before the download thread starts; the
	 * notification text is filled in from that thread.
	 */
	public void start() {
		hasAppListener = false;
		cancelUpdate = false;
		manager.notify(NOTIFICATION_ID, notification);
		downFile(downloadUrl);
	}

	public void setJuAdParentActivity(Context parentActivity) {
		if(parentActivity != null){
			this.juadContext = parentActivity;

			JuAdLog.i("DownloadManager", "juadContext = " + juadContext);
		} else {
			// A null parent is reported at once as a failure through the normal DOWNLOAD_FAILED
			// path.
			downloadHandler.sendEmptyMessage(DOWNLOAD_FAILED);
		}
	}
	
	public void destroy() {
	}
	
	class DownLoadHandler extends Handler {
		public DownLoadHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			// Every message, failure included, is dropped while no apkDownloadHandler has been
			// set.
			if (msg != null && apkDownloadHandler != null) {
				switch (msg.what) {
				case DOWNLOADING:
					// The shown percent comes from the downloadPercent field, not from msg.obj.
					notification.setLatestEventInfo(context, fileName, downloadPercent + "%",
							notification.contentIntent);
					manager.notify(NOTIFICATION_ID, notification);
					break;
				case DOWNLOAD_SUCCESS:
					JuAdLog.v(TAG, "download success");
					apkDownloadHandler.sendEmptyMessage(JuAdUtil.APK_DOWNLOAD_SUCCESS);
					notification.setLatestEventInfo(context, fileName, "100%",
							notification.contentIntent);
					downloadPercent = 0;
					manager.cancel(NOTIFICATION_ID);
					// The package name is read from the saved APK before install so
					// AppListenerBroadcast can match it; TEMPATH + fileName is the path tempFile
					// was written to.
					getAppInfo(juadContext, TEMPATH + fileName);
					install((File) msg.obj, juadContext);
					break;
				case DOWNLOAD_FAILED:
					JuAdLog.v(TAG, "download failed");
					manager.cancel(NOTIFICATION_ID);
					apkDownloadHandler.sendEmptyMessage(JuAdUtil.APK_DOWNLOAD_FAILED);
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	}

	private void install(File tempFile, Context context) {
		// hasAppListener is set even when no receiver was registered; unregisterAppReceiver also
		// needs juadContext, so it skips unregistering in that case.
		if(context != null) {
			context.registerReceiver(appListenerBroadcast, apkInstallListener);
		}
		hasAppListener = true;
		// Viewing the file URI with the APK MIME type hands it to the system package installer;
		// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("android.intent.action.VIEW");
		intent.setDataAndType(Uri.fromFile(tempFile),
				"application/vnd.android.package-archive");
		(context != null ? context : this.context).startActivity(intent);
	}

	private void downFile(final String url) {
		JuAdLog.i(TAG, "url = " + url);
		new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL myurl = new URL(url);
					conn = (HttpURLConnection) myurl.openConnection();
					InputStream is = conn.getInputStream();
					long total = 0;
					// Everything after the last slash becomes the name, query string included:
					// ".../files/game.apk" gives "game.apk".
					fileName = url.substring(url.lastIndexOf("/") + 1);
					notification.setLatestEventInfo(context, fileName, 0 + "%",
							notification.contentIntent);
					if (is != null) {
						File fileDir = new File(TEMPATH);
						// mkdir creates only the last folder level, so the download fails if its
						// parent is missing.
						if(!fileDir.exists() && !fileDir.isDirectory()) {
							fileDir.mkdir();
						}
						
						tempFile = new File(TEMPATH, fileName);
						// Any older file of the same name is replaced, not appended to.
						if(tempFile.exists()) {
							tempFile.delete();
						}
						tempFile.createNewFile();
						BufferedInputStream bis = new BufferedInputStream(is);
						FileOutputStream fos = new FileOutputStream(tempFile);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						byte[] buffer = new byte[1024];
						int len;
						while ((len = bis.read(buffer)) != -1) {
							// Checked once per 1 KB read; after a cancel the partial file is
							// deleted below and no success message is sent.
							if (cancelUpdate) {
								break;
							}
							bos.write(buffer, 0, len);
							total += len;
							int percent = (int) ((double)total / contentLength * 100);
							// The 3-point step limits traffic: going from 0 to 2% sends nothing,
							// reaching 3% sends one update.
							if (percent - downloadPercent >= 3) {
								downloadPercent = percent;
								Message message = downloadHandler.obtainMessage(
										DOWNLOADING, percent);
								downloadHandler.sendMessage(message);
							}
						}
						bos.flush();
						bos.close();
						fos.flush();
						fos.close();
						is.close();
						bis.close();
					}
					if (!cancelUpdate) {
						Message message = downloadHandler.obtainMessage(
								DOWNLOAD_SUCCESS, tempFile);
						downloadHandler.sendMessage(message);
					} else {
						tempFile.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
					JuAdLog.i(TAG, "download error, notify DOWNLOAD_FAILED");
					downloadHandler.sendEmptyMessage(DOWNLOAD_FAILED);
				}

			}
		}.start();
	}

	public void setApkDownloadHandler(Handler apkDownloadHandler) {
		this.apkDownloadHandler = apkDownloadHandler;
	}

	/**
	 * Leaves appPackageName as it was when the context is null or the archive cannot be parsed;
	 * the install receiver then never matches.
	 */
	private void getAppInfo(Context context, String path) {
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(path,
					PackageManager.GET_ACTIVITIES);

			if (info != null) {
				ApplicationInfo appInfo = info.applicationInfo;
				appPackageName = appInfo.packageName; // 得到包名
			}
		}

	}
	
	/**
	 * Keys are process names; an app's main process is named after its package, which is how
	 * ScanAppRunThread detects a running app. Returns null without juadContext.
	 */
	private Map<String, ActivityManager.RunningAppProcessInfo> getRunningProcess() {
		if (juadContext == null) {
			return null;
		}
		ActivityManager mActivityManager = (ActivityManager) juadContext
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> list = mActivityManager
				.getRunningAppProcesses();
		Map<String, ActivityManager.RunningAppProcessInfo> runningProcess = new HashMap<String, ActivityManager.RunningAppProcessInfo>();

		for (ActivityManager.RunningAppProcessInfo appProcess : list) {
			if (appProcess.processName.equals("system"))
				continue;
			if (appProcess.processName.equals("com.Android.phone"))
				continue;

			String processName = appProcess.processName;

			runningProcess.put(processName, appProcess);
		}
		return runningProcess;
	}

	/**
	 * Posted as a Runnable on scanAppRunHandler, so run executes on that handler's looper thread
	 * rather than as a separate thread.
	 */
	class ScanAppRunThread extends Thread {
		private String packageName;

		public ScanAppRunThread(String packageName) {
			this.packageName = packageName;
		}

		public void run() {
			scanCount ++;
			Map<String, ActivityManager.RunningAppProcessInfo> processMap = getRunningProcess();
			JuAdLog.v(TAG, "ScanAppRunThread run, processMap = "
					+ processMap.toString());
			// A null or empty process map ends polling, since nothing reschedules the next check.
			if (processMap != null && !processMap.isEmpty()) {
				if (packageName != null
						&& processMap.containsKey(packageName)) {
					JuAdLog.v(TAG, "check " + packageName + " is running!");
					// Once found, "run" is reported once and the handler and runnable are cleared,
					// so a later matching install builds fresh ones.
					scanCount = 0;
					submitAction(RUN);// 提交运行信息
					
					scanAppRunHandler.removeCallbacks(scanAppRunThread);
					scanAppRunThread.interrupt();
					scanAppRunThread = null;
					scanAppRunHandler = null;
				} else {
					// After 36 polls without a match the runnable and handler are dropped, which
					// ends the watch.
					if(scanCount < SCAN_COUNT) {
						startScanThread();
					} else {
						scanAppRunHandler.removeCallbacks(scanAppRunThread);
						scanAppRunThread.interrupt();
						scanAppRunThread = null;
						scanAppRunHandler = null;
						JuAdLog.v(TAG, "stop check app isRunning thread!");
					}
					JuAdLog.v(TAG, "check " + packageName + " not running! checkCount = " + scanCount);
				}
			}
			super.run();
		}

	}
	
	/**
	 * Reposts the same runnable object; a null handler, cleared when polling ends, makes this a
	 * no-op.
	 */
	private void startScanThread() {
		if (scanAppRunHandler != null) {
			scanAppRunHandler.postDelayed(scanAppRunThread, SCAN_TIME);
		}
	}
	
	class AppListenerBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 广播通知成功安装之后，向服务器上报
			if (intent.getAction()
					.equals(Intent.ACTION_PACKAGE_ADDED)) {
				// Data strings look like "package:com.example.app"; substring(8) drops the
				// eight-character "package:" prefix.
				String packageName = intent.getDataString().substring(8);
				JuAdLog.v(TAG, "install success packageName = " + packageName
						+ "; appPackageName = " + appPackageName);
				if (appPackageName != null
						&& appPackageName.equals(packageName)) {
					submitAction(INSTALL);
					if(scanAppRunThread == null) {
						scanAppRunThread = new ScanAppRunThread(appPackageName);
					}
					if(scanAppRunHandler == null) {
						// Created without a looper argument, so it binds to the looper of the
						// thread delivering the broadcast.
						scanAppRunHandler = new Handler();
					}
					// Unregistering on the first match keeps later installs from being reported
					// again.
					unregisterAppReceiver();
					scanCount = 0;
					// Removing pending callbacks first keeps only one polling chain alive; the
					// first check comes after 1 s, later ones every SCAN_TIME.
					scanAppRunHandler.removeCallbacks(scanAppRunThread);
					scanAppRunHandler.postDelayed(scanAppRunThread, 1000);
				}
			}
		}
	}
	
	/**
	 * A failed unregister is swallowed; in every case the flag is reset and the shared receiver is
	 * nulled.
	 */
	public void unregisterAppReceiver() {
		JuAdLog.v(TAG, "unregisterAppReceiver, hasAppListener = " + hasAppListener
				+ ", juadContext = " + juadContext + ", appListenerBroadcast = " + appListenerBroadcast);
		if(hasAppListener && juadContext != null && appListenerBroadcast != null) {
			try {
				juadContext.unregisterReceiver(appListenerBroadcast);
				JuAdLog.v(TAG, "unregisterAppReceiver success!!!");
			} catch(Exception e) {
				hasAppListener = false;
			}
		}
		hasAppListener = false;
		appListenerBroadcast = null;
	}

	private void submitAction(String actionType) {
		if (reportUrl == null || "".equals(reportUrl)) {
			return;
		}
		final String url = reportUrl.replace(REPLACECHAR, actionType);
		new Thread() {
			public void run() {
				super.run();
				HttpGetRequest getReq = new HttpGetRequest(context);
				try {
					HttpResponse response = getReq.get(url);
					if (response != null) {
						// 如果状态码为200,服务器有响应
						if (response.getStatusLine().getStatusCode() == 200) {
							JuAdLog.v(TAG, "submit ad action success");
						}
					}
				} catch (IllegalStateException e) {
					JuAdLog.v(TAG, "submit ad action failed");
				}
			}
		}.start();
		JuAdLog.v(TAG, "submitAction op = " + actionType
				+ ", reportUrl.replace(REPLACECHAR, op) = "
				+ reportUrl.replace(REPLACECHAR, actionType));
	}
}
