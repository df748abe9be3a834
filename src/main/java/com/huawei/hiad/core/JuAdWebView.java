/*
 * Web view that shows the ad banner. It enables JavaScript, uses UTF-8 as the text encoding,
 * installs its own client and stores the platform user agent string in JuAdUtil. showAdBanner
 * takes the markup passed to a document.write(" call in the ad response and loads it wrapped in a
 * minimal HTML page.
 */
package com.huawei.hiad.core;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.huawei.hiad.android.util.JuAdLog;
import com.huawei.hiad.android.util.JuAdUtil;

import java.lang.ref.WeakReference;

/**
 * This class is the WebView class that shows InAppAd Banners.
 */
public class JuAdWebView extends WebView {

    public WeakReference<RelativeLayout> superViewReference;

    private JuAdWebviewClient webviewClient;

    public JuAdWebView(Context context,
            WeakReference<RelativeLayout> superViewReference) {
        super(context);
        this.superViewReference = superViewReference;
        initWebView(context);
    }

    private void initWebView(Context context) {
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setDefaultTextEncodingName("UTF-8");
        webviewClient = new JuAdWebviewClient();
        this.setWebViewClient(webviewClient);
        this.setBackgroundColor(Color.BLACK);// load背景色

        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);

        // Each new web view overwrites the shared user agent value.
        JuAdUtil.userAgent = this.getSettings().getUserAgentString();
    }

    /**
     * For a response containing document.write("<b>ad</b>"), begin + 16 skips the 15-character
     * call prefix and the opening quote, so the data is <b>ad</b>. If either marker is missing,
     * nothing is loaded and the previous page stays.
     */
    public synchronized void showAdBanner(String webviewUrl) {
        JuAdLog.v("JuAdWebView", "showAdBanner webviewUrl====" + webviewUrl);

        int begin = webviewUrl.indexOf("document.write(");
        // The end marker is the first quote-and-parenthesis after the opening quote.
        int end = webviewUrl.indexOf("\")", begin + 16);
        if (begin >= 0 && end >= 0) {
            String data = webviewUrl.substring(begin + 16, end);
            StringBuffer dataappend = new StringBuffer();
            dataappend.append("<html><body>");
            dataappend.append(data);
            dataappend.append("</body></html>");

            this.loadDataWithBaseURL(null, dataappend.toString(), "text/html",
                    "UTF-8", null);

        }

    }

}
