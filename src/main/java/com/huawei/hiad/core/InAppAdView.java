/*
 * Shows a rotating in-app ad banner made of three layers centred in this layout: a web view
 * holding the ad markup, a frame image above it, and a close button on top. Control runs through a
 * single-thread scheduler. InitRunnable or RotateAdRunnable calls rotateAd, which posts
 * HandleAdRunnable to the main handler, which starts DownloadAdTask to fetch the ad response. Its
 * onPostExecute reads semicolon-terminated parameters from the response, records the action info
 * in the shared AdActionInfoMap keyed by report URL, shows and animates the banner, and schedules
 * the next rotation. The flags hasWindow, isScheduled and isClosed, together with the download
 * flag of the current map entry, decide whether rotation goes on. An optional result handler
 * receives AD_CLOSE or AD_FAILED.
 */
package com.huawei.hiad.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.huawei.hiad.android.data.AdActionInfoMap;
import com.huawei.hiad.android.manager.DownloadManager;
import com.huawei.hiad.android.manager.JuAdManager;
import com.huawei.hiad.android.util.JuAdLog;
import com.huawei.hiad.android.util.JuAdUtil;
import com.huawei.hiad.core.data.AdActionInfo;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppAdView extends RelativeLayout implements
        IInAppAdView, View.OnClickListener {

    /**
     * Sent to the result handler after the close button is clicked and the close has been
     * reported.
     */
    private static final int AD_CLOSE = 1001;

    /**
     * Sent to the result handler when the ad response comes back null or empty.
     */
    private static final int AD_FAILED = 1002;

    static final int AD_CLICK = 1003;

    /**
     * Placeholder in the report URL that submitAction replaces with the action name.
     */
    private static final String REPLACECHAR = "@actionType";

    private static final String SEMICOLON = ";";

    /**
     * Prefix searched in the ad response; getUrlParam returns the text after it up to the next
     * semicolon.
     */
    private static final String APP_PACKAGE_NAME = "HIAD.app_package_name=";

    /**
     * Only the one character after this prefix is read, and "N" hides the close button.
     */
    private static final String AD_CAN_BE_CLOSED = "HIAD.ad_can_be_closed=";

    private static final String ACTION_REPORT_URL = "HIAD.action_report_url=";

    private static final String ACTION_URL = "HIAD.action_url=";

    /**
     * If the ad response contains this text anywhere, JuAdUtil.openByOutSide is set to true.
     */
    private static final String HIAD2EXT = "hiad2ext";

    private static final String CLOSE = "closeBanner";

    private static final String TAG = "InAppAdView";

    /**
     * The animation id last drawn by setRandomAnimation, from 1 to 5.
     */
    private int randomId = 1;

    /**
     * Ad key handed to InitRunnable, which builds a JuAdManager from it when the view has none.
     */
    private String key = "";

    /**
     * Created on the constructing thread; rotateAd posts through it so that handleAd, and with it
     * the AsyncTask start, runs on that thread.
     */
    private final Handler handler = new Handler();

    private Context context;

    /**
     * Single-thread pool. Every schedule call first shuts down the previous pool, so at most one
     * init or rotation task from this view is pending.
     */
    private ScheduledExecutorService scheduler = null;

    /**
     * True while the window is visible. rotateAd, InitRunnable and onPostExecute stop the rotation
     * chain when it is false.
     */
    private boolean hasWindow;

    /**
     * Seconds between rotations, 30 by default; only the delay constructor clamps it to the range
     * 30 to 300.
     */
    private long refreshInterval = 30L;

    private Animation animSecHalf;

    private Animation animFirstHalf;

    private JuAdWebView webview;

    /**
     * Report URL parsed from the last shown ad; it is the key for this view's entry in
     * AdActionInfoMap.
     */
    private String reportUrl = "";

    /**
     * Whether a rotation chain counts as running; onWindowVisibilityChanged restarts one only when
     * this is false.
     */
    private boolean isScheduled = true;

    /**
     * Set only in onClick; once true, startAdThread returns before scheduling anything.
     */
    private boolean isClosed = false;

    private Timer timer;

    /**
     * 6 picks one of the animations 1 to 5 at random for each ad, 1 to 5 select a fixed one, and
     * any other value shows no animation.
     */
    private int animationType = 6;

    private JuAdManager juAdManager;

    private Handler resultHandler;

    /**
     * Weak reference to this layout, handed to the web view; addAllViews builds nothing while it
     * is null.
     */
    private WeakReference<RelativeLayout> superViewReference;

    private ImageView adFrame = null;

    private boolean showAdFrame = true;

    /**
     * Overwritten from each ad response by getAdCloseBtShowOrNot.
     */
    private boolean showCloseBtn = true;

    private ImageView closeBtn;

    /**
     * Identity map of the animation ids 1 to 5, filled by initAnimation; setRandomAnimation
     * animates only ids found here.
     */
    private HashMap<Integer, Integer> animationMap = new HashMap<Integer, Integer>();

    /**
     * Banner size read from JuAdUtil; every layer is laid out with this width and height.
     */
    private int bannerWidth;

    private int bannerHeight;

    /**
     * 3,600,000 ms is one hour, the period of the location refresh timer.
     */
    private static final int UPDATE_LOCATION_INTERVAL = 3600000;// ms

    /**
     * With a null object or a missing or empty adId, initAd never runs, so the view has no web
     * view, manager or timer. A JSONException is printed and swallowed.
     */
    public InAppAdView(Context context, JSONObject jsonObject, String pluginName) {
        super(context);
        if (null != jsonObject) {
            try {
                if (jsonObject.has("delayTime")) {
                    // delayTime is used as given here, without going through getRefreshInterval.
                    this.refreshInterval = jsonObject.getLong("delayTime");
                }
                if (jsonObject.has("adId")
                        && !jsonObject.getString("adId").equals("")) {
                    initAd(context, jsonObject.getString("adId"), pluginName);
                } else {
                    Toast.makeText(context, "Please input adId!", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the default refresh interval of 30 seconds.
     */
    public InAppAdView(Context context, String key, String pluginName) {
        super(context);
        initAd(context, key, pluginName);
    }

    /**
     * The delay is clamped first, so 10 becomes 30 and 600 becomes 300.
     */
    public InAppAdView(Context context, String key, long delay, String pluginName) {
        super(context);
        this.refreshInterval = this.getRefreshInterval(delay);
        initAd(context, key, pluginName);
    }

    /**
     * Stores the width in JuAdUtil and reads it back, so bannerWidth holds whatever value JuAdUtil
     * kept; any exception is printed.
     */
    private void setAdViewWidth(int AdViewWidth) {
        try {
            JuAdUtil.setAdViewWidth(this.context, AdViewWidth);
            bannerWidth = JuAdUtil.getAdViewWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setAdViewHeight(int AdViewHeight) {
        try {
            JuAdUtil.setAdViewHeight(context, AdViewHeight);
            bannerHeight = JuAdUtil.getAdViewHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is applied when controlAdFrameVisible runs next.
     */
    public void setShowAdFrame(boolean isShowAdFrame) {

        this.showAdFrame = isShowAdFrame;
    }

    public void setAnimationMode(int animationMode) {
        this.animationType = animationMode;
    }

    /**
     * May stay null; every send to it is guarded.
     */
    public void setResultHandler(Handler resultHandler) {
        this.resultHandler = resultHandler;
    }

    Handler getResultHandler() {
        return this.resultHandler;
    }

    /**
     * Order matters: JuAdUtil must size the ad view before the banner size is read, and
     * superViewReference must be set before addAllViews, because the layout params use that size
     * and addAllViews does nothing while the reference is null.
     */
    private void initAd(Context context, String adKey, String pluginName) {
        JuAdLog.v(TAG, "key = " + adKey + ", pluginName = " + pluginName);
        this.context = context;
        JuAdUtil.initAdViewSize(context);
        JuAdUtil.setPluginName(pluginName);

        this.bannerWidth = JuAdUtil.getAdViewWidth();
        this.bannerHeight = JuAdUtil.getAdViewHeight();

        initAnimation();
        this.superViewReference = new WeakReference<RelativeLayout>(this);
        this.key = adKey;

        // Marking the chain as scheduled keeps the first visibility event from starting a second
        // chain, since onWindowVisibilityChanged starts one only when isScheduled is false.
        this.hasWindow = true;
        this.isScheduled = true;

        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);

        addAllViews();

        // Created here once; InitRunnable replaces it only when it is null.
        juAdManager = new JuAdManager(new WeakReference<Context>(context),
                adKey);
        juAdManager.checkPermission(context);

        // The location refresh runs on its own Timer, first at once and then every hour, until the
        // view leaves its window.
        timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                juAdManager.getLocationData();
            }
        };
        timer.schedule(task, 0, UPDATE_LOCATION_INTERVAL);

    }

    /**
     * Clamps to 30 through 300 seconds; for example 45 stays 45.
     */
    private long getRefreshInterval(long refreshInterval) {
        if (refreshInterval < 30L) {
            refreshInterval = 30L;
        } else if (refreshInterval > 300L) {
            refreshInterval = 300L; // 5 minutes
        }
        return refreshInterval;
    }

    /**
     * Any click, in practice on the close button, stops rotation for good: hasWindow and
     * isScheduled are cleared, the view is marked closed and the scheduler is shut down, and the
     * close is reported before AD_CLOSE is sent.
     */
    @Override
    public void onClick(View v) {
        isClosed = true;
        hasWindow = false;
        isScheduled = false;
        this.removeAllViews();
        this.setVisibility(View.INVISIBLE);

        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
        }
        submitAction(CLOSE);
        if (resultHandler != null) {
            resultHandler.sendEmptyMessage(AD_CLOSE);
        }
    }

    private Handler apkDownloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case JuAdUtil.APK_DOWNLOAD_SUCCESS:

                    downloadApkSuccess();
                    break;
                case JuAdUtil.APK_DOWNLOAD_FAILED:
                    downloadApkFailed();
                    break;
            }
        }
    };

    public Handler getApkDownloadHandler() {
        return apkDownloadHandler;
    }

    /**
     * Hides the view and starts a fresh init after 3 seconds, unless the entry for the current
     * report URL has a download pending.
     */
    public void requestAd() {
        this.setVisibility(View.INVISIBLE);
        boolean hasDownloadTask = false;
        if (AdActionInfoMap.getAdInfoHashMap().get(reportUrl) != null) {

            AdActionInfo adActionInfo = AdActionInfoMap.getAdInfoHashMap()
                    .get(reportUrl);
            hasDownloadTask = adActionInfo.getHasDownloadTask();
        }
        if (!hasDownloadTask) {
            startInitRunnable(3);
        }

    }

    /**
     * Runs on the scheduler thread. Without a window it only clears isScheduled, so the next
     * visible event restarts the chain; otherwise it hands the fetch to the main thread.
     */
    private void rotateAd() {
        if (!hasWindow) {
            isScheduled = false;
        } else {
            handler.post(new HandleAdRunnable(this));
            JuAdLog.v(TAG, "Rotating ad!");
        }
    }

    /**
     * A new AsyncTask is needed for each rotation, because a task instance can be executed only
     * once.
     */
    private void handleAd() {
        new DownloadAdTask().execute("");
    }

    /**
     * For a response containing "HIAD.ad_can_be_closed=N;" this returns false; any other character
     * after the prefix, or no prefix at all, gives true.
     */
    private boolean getAdCloseBtShowOrNot(String adBannerUrl) {

        boolean isShow = true;

        int startIndex = adBannerUrl.indexOf(AD_CAN_BE_CLOSED);
        if (startIndex >= 0) {
            int keyLen = AD_CAN_BE_CLOSED.length();
            String keyValue = adBannerUrl.substring(startIndex + keyLen,
                    startIndex + keyLen + 1);
            if ("N".equals(keyValue)) {

                isShow = false;

            }
        }
        return isShow;
    }

    /**
     * A null or empty response gives false.
     */
    private boolean getOpenAdPageByOutBrowser(String adBannerUrl) {

        boolean isOpenOut = false;

        if (adBannerUrl != null && !"".equals(adBannerUrl)) {

            isOpenOut = adBannerUrl.contains(HIAD2EXT);
        }
        return isOpenOut;
    }

    /**
     * Hides the view, replaces the scheduler so that any pending task is dropped, and runs
     * rotateAd after the given number of seconds.
     */
    private void rotateAdThreadDelay(long refreshInterval) {
        this.setVisibility(View.INVISIBLE);
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
        }
        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.schedule(new RotateAdRunnable(this),
                refreshInterval, TimeUnit.SECONDS);
    }

    /**
     * Children are added as web view, frame, then close layer, so later ones draw on top. An
     * existing web view is reused rather than rebuilt.
     */
    private void addAllViews() {
        if (superViewReference != null) {
            removeAllViews();
            if (webview == null) {
                webview = new JuAdWebView(context, superViewReference);
            }
            // 100 sets the initial scale to 100 percent, so the page is not zoomed to fit.
            webview.setInitialScale(100);

            RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
                    bannerWidth, bannerHeight);
            adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            addView(webview, adLayoutParams);
            addAdFrame();
            addAdCloseButton();
        }

    }

    /**
     * The frame starts invisible; controlAdFrameVisible shows it when showAdFrame is true.
     */
    private void addAdFrame() {

        if (adFrame == null) {

            adFrame = new ImageView(context);
        }
        adFrame.setVisibility(INVISIBLE);
        adFrame.setImageBitmap(JuAdUtil.getJuAdBitmap(this.context,
                JuAdUtil.PNG_BANNER_FRAME));

        RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
                bannerWidth, bannerHeight);
        adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        addView(adFrame, adLayoutParams);
    }

    /**
     * The close button sits in a transparent layer the size of the banner, so it can be placed at
     * the banner's right edge, vertically centred.
     */
    private void addAdCloseButton() {

        RelativeLayout adCloseBtLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
                bannerWidth, bannerHeight);
        adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        addView(adCloseBtLayout, adLayoutParams);

        if (closeBtn == null) {

            closeBtn = new ImageView(context);
        }
        closeBtn.setImageBitmap(JuAdUtil.getJuAdBitmap(this.context,
                JuAdUtil.PNG_BANNER_CLOSE));
        closeBtn.setAdjustViewBounds(true);
        closeBtn.setOnClickListener(this);
        closeBtn.setVisibility(INVISIBLE);
        // The button is square, one fifteenth of the ad width; for a width of 480 it is 32 pixels
        // on each side.
        int closeBtlayoutWidth = JuAdUtil.getAdViewWidth() / 15;

        RelativeLayout.LayoutParams closeBtnParm = new RelativeLayout.LayoutParams(
                closeBtlayoutWidth, closeBtlayoutWidth);
        closeBtnParm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeBtnParm.addRule(RelativeLayout.CENTER_VERTICAL);

        // The 10 pixel right padding keeps the button off the banner edge.
        adCloseBtLayout.setPadding(0, 0, 10, 0);

        adCloseBtLayout.addView(closeBtn, closeBtnParm);
    }

    void controlAdFrameVisible() {
        if (adFrame != null) {

            if (showAdFrame) {
                adFrame.setVisibility(VISIBLE);
            } else {
                adFrame.setVisibility(INVISIBLE);
            }
        }
    }

    void controlCloseBtVisible() {
        if (closeBtn != null) {

            if (showCloseBtn) {
                closeBtn.setVisibility(VISIBLE);
            } else {
                closeBtn.setVisibility(INVISIBLE);
            }
        }
    }

    private void setRandomAnimation() {
        // generate random id 1 ~5 (5 is the number of animations)
        randomId = new Random().nextInt(5) + 1;

        // The map holds 1 to 5 once initAd has run, so any drawn id animates; if the map is empty,
        // nothing animates.
        if (animationMap.containsKey(randomId)) {
            AnimationController control = new AnimationController(this,
                    animationListener);
            control.animateAndSwapWebView(animationMap.get(randomId));
        }
    }

    private void initAnimation() {
        animationMap.put(1, 1);
        animationMap.put(2, 2);
        animationMap.put(3, 3);
        animationMap.put(4, 4);
        animationMap.put(5, 5);
    }

    /**
     * On becoming visible it restarts rotation if no chain is scheduled and no download is
     * pending, and it unregisters the app listener receiver held in DownloadManager's static
     * fields. Any other visibility stops rotation.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        JuAdLog.v(TAG, "onWindowVisibilityChanged, visibility = " + visibility);
        if (visibility == VISIBLE) {
            hasWindow = true;

            boolean hasDownloadTask = false;
            if (AdActionInfoMap.getAdInfoHashMap().get(reportUrl) != null) {

                AdActionInfo adActionInfo = AdActionInfoMap.getAdInfoHashMap()
                        .get(reportUrl);
                hasDownloadTask = adActionInfo.getHasDownloadTask();

            }

            JuAdLog.v(TAG,
                    "onWindowVisibilityChanged, hasDownloadTask = "
                            + hasDownloadTask + ", isScheduled = "
                            + isScheduled);
            if (!hasDownloadTask) {
                if (!isScheduled) {
                    startAdThread();
                }
            }

            JuAdLog.v(TAG,
                    "onWindowVisibilityChanged, DownloadManager.appListenerBroadcast = "
                            + DownloadManager.appListenerBroadcast
                            + ", DownloadManager.hasAppListener = "
                            + DownloadManager.hasAppListener);
            if (DownloadManager.appListenerBroadcast != null
                    && DownloadManager.hasAppListener) {
                JuAdLog.v(TAG,
                        "onWindowVisibilityChanged, unregisterReceiver");
                try {
                    // An exception from unregistering is only logged; the static fields are
                    // cleared either way.
                    context.unregisterReceiver(DownloadManager.appListenerBroadcast);
                } catch (Exception e) {
                    JuAdLog.v(TAG,
                            "onWindowVisibilityChanged, unregisterReceiver "
                                    + e.toString());
                }

                DownloadManager.hasAppListener = false;
                DownloadManager.appListenerBroadcast = null;
            }

        } else {
            hasWindow = false;
            isScheduled = false;
        }

    }

    /**
     * Leaving the window for good ends the hourly location timer and the rotation's scheduler.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            timer.cancel();
        }
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
        }
    }

    Animation getAnimFirstHalf() {
        return this.animFirstHalf;
    }

    void setAnimFirstHalf(Animation newAnimation) {
        animFirstHalf = newAnimation;
    }

    void setAnimSecHalf(Animation newAnimation) {
        animSecHalf = newAnimation;
    }

    /**
     * The random case builds its own controller inside setRandomAnimation, so this controller is
     * used only for modes 1 to 5.
     */
    private void startAnimation() {
        AnimationController control = new AnimationController(this,
                animationListener);
        if (animationType == 6) {
            setRandomAnimation();

        } else if (animationType > 0 && animationType < 6) {
            control.animateAndSwapWebView(animationType);
        }
    }

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation anim) {}

        @Override
        public void onAnimationRepeat(Animation anim) {}

        @Override
        public void onAnimationEnd(Animation anim) {

            // Chains the two halves: when the first half ends, the inherited View.startAnimation
            // runs the second half on this view.
            if (anim.equals(animFirstHalf)) {
                startAnimation(animSecHalf);
            }
        }
    };

    /**
     * The action URL is URL-decoded before it is stored. An entry is added only when none exists
     * for the report URL, so an existing entry keeps its download flag.
     */
    private void setAdActionInfo(String adBannerUrl) {
        String actionUrl = getUrlParam(adBannerUrl, ACTION_URL);
        this.reportUrl = getUrlParam(adBannerUrl, ACTION_REPORT_URL);
        JuAdLog.i(TAG, "reportUrl = " + reportUrl
                + ", actionUrl + " + actionUrl);

        AdActionInfo adActionInfo = new AdActionInfo();
        adActionInfo.setActionUrl(URLDecoder.decode(actionUrl));
        adActionInfo.setReportUrl(this.reportUrl);

        if (AdActionInfoMap.getAdInfoHashMap().get(reportUrl) == null) {
            AdActionInfoMap.getAdInfoHashMap().put(reportUrl, adActionInfo);
        }

    }

    /**
     * For "a;HIAD.action_url=x%2Fy;b" and ACTION_URL this returns "x%2Fy". A missing prefix, or no
     * semicolon after the value, gives "".
     */
    private String getUrlParam(String url, String startString) {

        String urlParam = "";

        int startIndex = url.indexOf(startString);
        if (startIndex >= 0) {
            int keyLen = startString.length();

            String valueAndRest = url.substring(startIndex + keyLen);

            int endIndex = valueAndRest.indexOf(SEMICOLON);
            if (endIndex >= 0) {
                urlParam = valueAndRest.substring(0, endIndex);
            }
        }

        return urlParam;
    }

    /**
     * A successful download and a failed one have the same effect: the pending flag is cleared and
     * rotation resumes if the window is visible.
     */
    private void downloadApkSuccess() {
        JuAdLog.i(TAG, "downloadApkSuccess , hasWindow = " + hasWindow);
        setHasNoDownloadTask();

        if (hasWindow) {
            startAdThread();
        }
    }

    private void downloadApkFailed() {
        setHasNoDownloadTask();
        JuAdLog.i(TAG, "downloadApkFailed , hasWindow = " + hasWindow);

        if (hasWindow) {
            startAdThread();
        }
    }

    /**
     * Does nothing when the map has no entry for the current report URL.
     */
    private void setHasNoDownloadTask() {

        if (AdActionInfoMap.getAdInfoHashMap().get(reportUrl) != null) {

            AdActionInfo adActionInfo = AdActionInfoMap.getAdInfoHashMap()
                    .get(reportUrl);
            adActionInfo.setHasDownloadTask(false);
        }
    }

    /**
     * A fresh init run is needed when nothing is scheduled yet; otherwise a rotation after 1
     * second is enough. A closed view does not rotate again.
     */
    private void startAdThread() {
        // The download flag is cleared even for a closed view.
        setHasNoDownloadTask();
        if (isClosed) {
            return;
        }

        isScheduled = true;

        // The view needs a new init task when no scheduler exists or the last one was shut down,
        // for example after onClick or onDetachedFromWindow.
        if (webview == null || scheduler == null || scheduler.isShutdown()) {
            startInitRunnable(0);
        } else {
            rotateAdThreadDelay(1);
        }
    }

    /**
     * Replaces any existing scheduler, so that only one init or rotation task is pending.
     */
    private void startInitRunnable(int delay) {
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
        }
        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.schedule(new InitRunnable(this, key), delay,
                TimeUnit.SECONDS);
    }

    private void submitAction(String op) {
        if (juAdManager != null) {
            juAdManager.submitAdAction(reportUrl.replace(REPLACECHAR, op));
        }
        JuAdLog.v(TAG, "submitAction op = " + op
                + ", reportUrl.replace(REPLACECHAR, op) = "
                + reportUrl.replace(REPLACECHAR, op));
    }

    /**
     * Holds only a weak reference, so a pending scheduler task does not keep the view alive; if
     * the view has been collected, the task does nothing.
     */
    private class RotateAdRunnable implements Runnable {
        private WeakReference<InAppAdView> adViewReference;

        public RotateAdRunnable(InAppAdView adView) {
            adViewReference = new WeakReference<InAppAdView>(
                    adView);
        }

        @Override
        public void run() {
            InAppAdView adView = adViewReference.get();
            if (null != adView) {
                adView.rotateAd();
            }
        }

    }

    private class HandleAdRunnable implements Runnable {
        private WeakReference<InAppAdView> adViewReference;

        public HandleAdRunnable(InAppAdView adView) {
            adViewReference = new WeakReference<InAppAdView>(
                    adView);
        }

        @Override
        public void run() {
            InAppAdView adView = adViewReference.get();
            if (null != adView) {
                adView.handleAd();
            }
        }
    }

    /**
     * The location lookup and the ad request run in the background; onPostExecute then updates the
     * views on the main thread.
     */
    private class DownloadAdTask extends AsyncTask<String, Object, Object> {

        @Override
        protected Object doInBackground(String... params) {
            juAdManager.getCachedLocationData();
            String adResponseUrl = juAdManager.requestAdContent(
                    JuAdUtil.AD_SERVER_URL, context);
            
            JuAdLog.i(TAG, "adResponseUrl = " + adResponseUrl 
            		+ ", JuAdUtil.AD_SERVER_URL = " + JuAdUtil.AD_SERVER_URL);
            return adResponseUrl;
        }

        @Override
        protected void onPostExecute(Object adResponseUrl) {
            String tempReq = (String) adResponseUrl;
            if (tempReq != null && !tempReq.equals("")) {

                // If the window went away during the fetch, nothing is shown or rescheduled; the
                // next visible event starts a new chain, because isScheduled was cleared.
                if (!hasWindow) {
                    return;
                }

                showCloseBtn = getAdCloseBtShowOrNot(tempReq);

                JuAdUtil.openByOutSide = getOpenAdPageByOutBrowser(tempReq);

                String juAdAppPackageName = getUrlParam(tempReq,
                        APP_PACKAGE_NAME);

                JuAdLog.i(TAG, "JuAdUtil.openByOutSide = "
                        + JuAdUtil.openByOutSide + "; showCloseBtn = "
                        + showCloseBtn + "; packageNameList = "
                        + juAdAppPackageName);
                // When juAdManager.hasSameApp matches the package name from the response, this ad
                // is skipped and the next rotation comes after 10 seconds.
                if (juAdManager != null
                        && juAdManager.hasSameApp(juAdAppPackageName)) {
                    JuAdLog.i(TAG, "curr app exist!");

                    rotateAdThreadDelay(10);// 10 seconds
                    return;
                }

                setAdActionInfo(tempReq);

                // showAdBanner loads only the markup found inside a document.write(" call in the
                // response.
                webview.showAdBanner(tempReq);
                startAnimation();

                rotateAdThreadDelay(refreshInterval);

            } else {
                // A null or empty response clears every child layer.
                removeAllViews();

                if (resultHandler != null) {
                    resultHandler.sendEmptyMessage(AD_FAILED);
                }
            }
            // Runs after a shown ad and after a failure alike. It replaces any scheduler created
            // just before, leaving one rotation pending after refreshInterval seconds.
            rotateAdThreadDelay(refreshInterval);
        }
    }

    /**
     * Runs on the scheduler thread. It creates a manager for the key if the view has none, then
     * either clears isScheduled when there is no window or rotates right away.
     */
    private class InitRunnable implements Runnable {
        private WeakReference<InAppAdView> adViewReference;
        private String keyAd;

        public InitRunnable(InAppAdView adView, String keyAd) {
            adViewReference = new WeakReference<InAppAdView>(
                    adView);
            this.keyAd = keyAd;
        }

        @Override
        public void run() {
            InAppAdView adView = adViewReference.get();
            if (null != adView) {

                if (context != null) {

                    if (adView.juAdManager == null) {
                        adView.juAdManager = new JuAdManager(
                                new WeakReference<Context>(context), keyAd);
                    }

                    if (!adView.hasWindow) {
                        adView.isScheduled = false;
                    } else {
                        adView.rotateAd();
                    }

                }
            }
        }
    }

    public String getReportUrl() {
        return reportUrl;
    }

    /**
     * Exposes the shared map itself, keyed by report URL, not a copy.
     */
    public HashMap<String, AdActionInfo> getAdInfoHashMap() {
        return AdActionInfoMap.getAdInfoHashMap();
    }

}
