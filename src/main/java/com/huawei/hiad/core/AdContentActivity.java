/*
 * Shows a full-screen ad landing page inside a host Activity. setParam should run before onCreate,
 * which builds a WebView, a close button and a progress bar on the Activity's content view and
 * loads the start URL. Each link the page follows goes through
 * AppViewClient.shouldOverrideUrlLoading into handleUrl. handleUrl hands phone, map, mail and SMS
 * links to other apps and reloads web URLs in the same WebView, reporting an action when a URL
 * matches the ad's action URL. Page downloads pass through a confirmation dialog to a
 * DownloadManager, and the host forwards its lifecycle calls and key events to the matching
 * methods here.
 */
package com.huawei.hiad.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.huawei.hiad.android.data.AdActionInfoMap;
import com.huawei.hiad.android.manager.DownloadManager;
import com.huawei.hiad.android.request.HttpGetRequest;
import com.huawei.hiad.android.util.JuAdLog;
import com.huawei.hiad.android.util.JuAdUtil;
import com.huawei.hiad.core.data.AdActionInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class AdContentActivity {

    private static final String TAG = "BrowserActivity";

    /**
     * Title of the download confirmation dialog built in showQueryDialog.
     */
    private static final String TIPS_STRING = "应用下载";

    /**
     * Message body of the same confirmation dialog.
     */
    private static final String TIPS_CONTENT = "您确认下载此应用吗？您的支持是我们开发免费应用最大的动力！";

    /**
     * Action type substituted into the report URL when onDestroy runs.
     */
    private static final String CLOSEPAGE = "closePage";

    /**
     * Action type reported when a followed URL starts with the ad's action URL.
     */
    private static final String ACTION = "action";

    /**
     * Marker getRealUrl searches for, so only plain http links embedded in a URL are extracted,
     * not https ones.
     */
    private static final String HTTP = "http://";

    /**
     * Placeholder in reportUrl that submitAction replaces with the action type before sending the
     * request.
     */
    private static final String REPLACECHAR = "@actionType";

    /**
     * Ad action records keyed by report URL; only the entry for reportUrl is read or updated here.
     */
    private HashMap<String, AdActionInfo> actionMap;

    /**
     * Passed on unchanged to each DownloadManager that startDownload creates.
     */
    private Handler apkDownloadHandler;

    /**
     * Address of the first followed link; while the WebView shows this URL, the back key closes
     * the page instead of going back.
     */
    private String indexUrl = null;

    /**
     * Stays true only until the first shouldOverrideUrlLoading call has captured indexUrl.
     */
    private boolean isIndex = true;

    /**
     * True until the first onPageStarted call; after that, a page start on startUrl closes the
     * Activity. onDestroy sets it back to true.
     */
    private boolean isFirst = true;

    private WebView appView;

    private ImageView imageBtn;

    private ProgressBar progressbar;
    
    private Context context;
    
    private DownloadManager downloadManager;
    
    private Dialog queryDialog;
    
    /**
     * Both are empty until setParam runs. reportUrl is also the key looked up in actionMap.
     */
    private String startUrl = "", reportUrl = "";
    
    /**
     * Requires the context to be an Activity, because every view is added with addContentView and
     * the close button finishes it. A null context returns before anything is built, yet onResume
     * and dispatchKeyEvent expect appView to exist.
     */
    public void onCreate(Context context) {
        if (context == null) {
            return;
        }
        this.context = context;
        appView = new WebView(context);
        
        WebViewClient core = new AppViewClient();
        appView.setWebViewClient(core);
        // Starts the page at 100 percent scale; wide viewport and overview mode then fit wide
        // pages to the screen.
        appView.setInitialScale(100);

        //Set up the WebView instance
        WebSettings settings = appView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setPluginsEnabled(true);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // The explicit sizes override FILL_PARENT, so the WebView covers the screen minus the
        // status bar.
        lp.height = JuAdUtil.getScreenHeightNoStatusBar(context);
        lp.width = JuAdUtil.getScreenWidth(context);
        ((Activity) context).addContentView(appView, lp);
        appView.setVisibility(View.VISIBLE);
        // The close button is a square one tenth of the shorter screen edge; for example, a 480 by
        // 800 screen gives a 48 pixel button.
        int btSize = JuAdUtil.getScreenShortEdgeLength(context)/10;
        RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams(btSize,btSize);
        imageBtn = new ImageView(context);
        imageBtn.setImageBitmap(JuAdUtil.getJuAdBitmap(context, JuAdUtil.PNG_BIG_OFF));
        imageBtn.setAdjustViewBounds(true);
        imageBtn.setLayoutParams(imageLp);
        ((Activity) context).addContentView(imageBtn, imageLp);
        // Hidden until the slide-in animation ends, when appearAnimation fades it in.
        imageBtn.setVisibility(View.INVISIBLE);
        
        // The animation is attached before the page load starts, so the WebView slides in while
        // the page loads.
        appearAnimation();

        addProgressBar();

        // Loads an empty URL if setParam was not called first.
        appView.loadUrl(startUrl);
        appView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, final long contentLength) {
                JuAdLog.i(TAG, "onDownloadStart url =" + url);
                // A download never starts directly; it starts only if the user accepts the dialog.
                showQueryDialog(context, url, contentLength);        
            }
        });
        

        appView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Open new windows in the same WebView
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                // A request for a new window is given this same WebView, so links that ask for a
                // new window stay on the page.
                transport.setWebView(view);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress){
                setProgressBarStatus(newProgress);
            }
        });
        imageBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // JavaScript is switched off before finishing, so page scripts do not keep running
                // while the Activity closes.
                appView.getSettings().setJavaScriptEnabled(false);
                ((Activity) context).finish();
            }
        });
    }
    
    /**
     * The object must be a HashMap or null, or the cast throws ClassCastException; its key and
     * value types are not checked here.
     */
    public void setParam(String startUrl, String report, Object object, Handler apkDownloadHandler, String pluginName) {
        this.startUrl = startUrl;
        reportUrl = report;
        actionMap = (HashMap<String, AdActionInfo>) object;
        this.apkDownloadHandler = apkDownloadHandler;
        JuAdUtil.setPluginName(pluginName);
        JuAdLog.i(TAG, "actionMap = " + object + ", pluginName = " + pluginName);
    }

    public void onResume() {
        appView.requestFocus();
        // Resumes WebView platform notifications; onStop pauses them again.
        WebView.enablePlatformNotifications();
        if (downloadManager != null) {
            downloadManager.destroy();
        }
    }

    public void onStop() {
        WebView.disablePlatformNotifications();
    }
    
    /**
     * Reports the close action through the report URL on a background thread. Clearing isFirst
     * lets a later onCreate treat its first page start as the initial load again.
     */
    public void onDestroy() {
        if (downloadManager != null) {
            downloadManager.destroy();
        }
        submitAction(CLOSEPAGE);
        isFirst = true;
    }

    /**
     * Returns true only for a BACK key-down, so the host knows the key was handled. Key-up events
     * and all other keys return false.
     */
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean isKeyEventDispatched = false;

        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = keyEvent.getKeyCode();
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                JuAdLog.v(TAG, "dispatchKeyEvent, appView.getUrl() = " + appView.getUrl()
                        + ", indexUrl = " + indexUrl + ", super.appView.canGoBack() = "
                        + appView.canGoBack());
                // Goes back while history exists, unless the current page is indexUrl. While
                // indexUrl is still null because no link has been followed, any history is used.
                if (appView.canGoBack() && (indexUrl == null || !appView.getUrl().equals(indexUrl))) {
                    appView.goBack();
                } else {
                    // Stops scripts, loading and history before finishing, the same teardown used
                    // when the start URL starts again.
                    appView.getSettings().setJavaScriptEnabled(false);
                    appView.stopLoading();
                    appView.clearFocus();
                    appView.clearHistory();
                    ((Activity) context).finish();
                }
                isKeyEventDispatched = true;
                break;
            default:
                break;
            }
        }
        return isKeyEventDispatched;
    }

    /**
     * Called from onProgressChanged. Values below 100 show the bar and set its value; 100 hides it
     * and redraws the WebView. Nothing happens until addProgressBar has created the bar.
     */
    private void setProgressBarStatus(int progress) {
        if (progressbar != null) {
            if (progress < 100) {
                if (progressbar.getVisibility() != View.VISIBLE) {
                    progressbar.setVisibility(View.VISIBLE);
                }
                progressbar.setProgress(progress);
            } else {
                progressbar.setVisibility(View.INVISIBLE);
                appView.invalidate();
            }
        }
    }

    private void addProgressBar() {
        this.progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressbar.setMax(100);

        // Fixed at 150 by 8 pixels, centered at the bottom with a 10 pixel margin, over the
        // WebView.
        FrameLayout.LayoutParams progressbarLayout = new FrameLayout.LayoutParams(150, 8);
        progressbarLayout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        progressbarLayout.bottomMargin = 10;

        ((Activity) context).addContentView(progressbar, progressbarLayout);
    }
    
    private void appearAnimation() {
        // Moves the WebView from one full height of itself below its place up to its place,
        // decelerating over 500 ms.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,      
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        animation.setInterpolator(decelerateInterpolator);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {            
            @Override
            public void onAnimationStart(Animation anim) {
            }
            @Override
            public void onAnimationRepeat(Animation anim) {
            }
            @Override
            public void onAnimationEnd(Animation anim) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setDuration(750);
                imageBtn.startAnimation(alphaAnimation);
                imageBtn.setVisibility(View.VISIBLE);
            }
        });
        // setAnimation schedules the slide for the view's next draw instead of starting it at
        // once.
        appView.setAnimation(animation);
    }

    /**
     * Marks the ad's action entry as having a download task and publishes the whole map to
     * AdActionInfoMap. It then starts a new DownloadManager, which replaces any earlier reference
     * held in downloadManager.
     */
    private void startDownload(String url, long contentLength) {
        if (actionMap != null && actionMap.size() > 0) {
            AdActionInfo ai = actionMap.get(reportUrl);
            if (ai != null) {
                ai.setHasDownloadTask(true);
                actionMap.put(reportUrl, ai);
                AdActionInfoMap.setAdInfoHashMap(actionMap);
            }
        }
        downloadManager = new DownloadManager(context, url, reportUrl, contentLength);
        downloadManager.setJuAdParentActivity(context);
        downloadManager.setApkDownloadHandler(apkDownloadHandler);
        downloadManager.start();
    }
    
    private String getRealUrl(String url) {
        String temp = url;
        if (url != null && !"".equals(url)) {
            int index = url.lastIndexOf(HTTP);
            if (index > 0) {
                temp = url.substring(index);
            }
        }
        return temp;
    }
    
    /**
     * Does nothing when reportUrl is null or empty. Otherwise each placeholder in reportUrl is
     * replaced with the action type, and the GET request runs on a new thread so the UI thread
     * does not wait on the network.
     */
    private void submitAction(String actionType) {
        if (reportUrl != null && !"".equals(reportUrl)) {
            final String url = reportUrl.replace(REPLACECHAR, actionType);
            Thread notifyServer = new Thread() {
                public void run() {
                    super.run();
                    HttpGetRequest getReq = new HttpGetRequest(context);
                    try {
                        HttpResponse resp = getReq.get(url);
                        if (resp != null) {
                            // A response is only logged; whatever the status code, the request is
                            // not retried and the result is not reported back.
                            StatusLine sl = resp.getStatusLine();
                            if (sl.getStatusCode() == 200) {
                                JuAdLog.v(TAG, "submit ad action success");
                            }
                        }
                    } catch (IllegalStateException ex) {
                        JuAdLog.v(TAG, "submit ad action failed");
                    }
                }
            };
            notifyServer.start();
            JuAdLog.v(TAG, "submitAction op = " + actionType + ", reportUrl.replace(REPLACECHAR, op) = "
                    + reportUrl.replace(REPLACECHAR, actionType));
        }
    }
    
    /**
     * Picks a handler by scheme in the order shown. An ActivityNotFoundException from any
     * startActivity call becomes a toast, so the WebView stays open.
     */
    private void handleUrl(WebView view, String url) {
        if (view == null || url == null || "".equals(url)) {
            return;
        }
        Context context = view.getContext();
        if (context != null) {
            try {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                } else if (url.startsWith("geo:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                } else if (url.startsWith("sms:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String address = null;
                    // The address is the text between the 4-character "sms:" prefix and the first
                    // '?'. For example, "sms:12345?body=hi" gives address "12345" and message body
                    // "hi". The body is taken only when the query starts with "body=".
                    int parmIndex = url.indexOf('?');
                    if (parmIndex == -1) {
                        address = url.substring(4);
                    } else {
                        address = url.substring(4, parmIndex);
                        Uri uri = Uri.parse(url);
                        String query = uri.getQuery();
                        if (query != null) {
                            if (query.startsWith("body=")) {
                                intent.putExtra("sms_body", query.substring(5));
                            }
                        }
                    }
                    intent.setData(Uri.parse("sms:" + address));
                    intent.putExtra("address", address);
                    intent.setType("vnd.android-dir/mms-sms");
                    context.startActivity(intent);
                } else if (url.startsWith("file://")) {
                    // A file link is loaded only when the current page is itself a file URL;
                    // otherwise it is ignored.
                    if (URLUtil.isFileUrl(view.getUrl())) {
                        view.loadUrl(url);
                    }
                } else if (URLUtil.isNetworkUrl(url)) {
                    handleHttpUrl(context, view, url);
                } else {
                    // Any scheme not matched above only shows a toast.
                    Toast.makeText(context, "Server error, open failed!", Toast.LENGTH_SHORT).show();
                }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "ActivityNotFoundException, Please check your AndroidManifest.xml!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void handleHttpUrl(Context context, WebView view, String url) {
        if (actionMap != null && actionMap.size() > 0) {
            AdActionInfo ai = actionMap.get(reportUrl);
            if (ai != null) {
                String oriActionUrl = ai.getActionUrl();
                JuAdLog.i(TAG, "shouldOverrideUrlLoading url = " + url + ", actionUrl = " + oriActionUrl);
                if (oriActionUrl != null && !"".equals(oriActionUrl)) {
                    if (url.startsWith(oriActionUrl)) {
                        submitAction(ACTION);
                        JuAdLog.i(TAG, "submit CPA!");
                    }
                }
            }
        }
        // Above API 7, the URL loads in the same WebView with the current page sent as Referer.
        // Otherwise it opens in an external viewer and this page closes.
        if (Build.VERSION.SDK_INT > 7) {
            Map<String, String> extra = new HashMap<String, String>();
            extra.put("Referer", view.getUrl());
            appView.loadUrl(url, extra);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            ((Activity) context).finish();
        }
    }
    
    /**
     * Keeps the dialog in queryDialog so the key listener can dismiss it. The back key only
     * dismisses it, and only the positive button starts the download; the negative button does
     * nothing more.
     */
    protected void showQueryDialog(Context context, final String url, final long contentLength) {
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                        queryDialog.dismiss();
                        return true;
                    } else {
                        return false;
                    }
                }
        };
        DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  // "OK"
                  case DialogInterface.BUTTON_POSITIVE:
                        startDownload(url, contentLength);
                        break;
                    }
                }
            };
        queryDialog = JuAdUtil.optionDialog(context, TIPS_STRING, TIPS_CONTENT, onclickListener,
                keyListener, android.R.string.yes, android.R.string.no);
        queryDialog.show();
    }
      
    private void playNetworkMedia(Context context, String url) {
        try {
          if (context != null && url != null && !"".equals(url)) {
            if (url.toLowerCase().endsWith(".3gp")
                  || url.toLowerCase().endsWith(".mp4")
                  || url.toLowerCase().endsWith(".mp3")) {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              Uri uri = Uri.parse(url);
              String type;
              if (url.toLowerCase().endsWith(".mp3")) {
                type = "audio/*";
              } else {
                type = "video/*";
              }
              intent.setDataAndType(uri, type);
              context.startActivity(intent);
            }
          }
        } catch (Exception e) {
            Toast.makeText(context, "Server error, open failed!", Toast.LENGTH_LONG).show();
        }
      }
    
    /**
     * Receives the page events of appView and shares the state fields above with it.
     */
    private class AppViewClient extends WebViewClient {
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The first page start is the initial load. Any later start on startUrl means the page
            // navigated back to its start, so the Activity is closed.
            if (!isFirst && url != null) {
                JuAdLog.v(TAG, "onPageStarted, isFirst = " + isFirst + ", url = " + url + ", indexUrl = "
                        + indexUrl + ", startUrl = " + startUrl + ", url.equals(indexUrl) = "
                        + url.equals(indexUrl) + ", url.equals(startUrl) = " + url.equals(startUrl));
                if (url.equals(startUrl)) {
                    appView.stopLoading();
                    appView.getSettings().setJavaScriptEnabled(false);
                    appView.clearFocus();
                    appView.clearHistory();
                    ((Activity) context).finish();
                    return;
                }
            } 
            isFirst = false;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            JuAdLog.i(TAG, "onPageFinished");
        }

        /**
         * Always returns true, so the WebView never loads a link by itself; handleUrl decides for
         * every URL, including the one captured as indexUrl.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            JuAdLog.v(TAG, "shouldOverrideUrlLoading, url = " + url + ", reportUrl = " + reportUrl);
            if (isIndex) {
                indexUrl = getRealUrl(url);
                isIndex = false;
            }
            handleUrl(view, url);
            return true;
        }
        
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            // Cancels any page load that hits an SSL certificate error, instead of continuing.
            handler.cancel();
        }
    }
    
}
