/*
 * Finds the InAppAdView that owns the web view through JuAdWebView's weak superViewReference.
 * Where that view is gone or is not an InAppAdView, the banner steps are skipped. A finished page
 * makes the banner visible and lets it set its frame and close button. A link becomes either a
 * browser intent or an AD_CLICK message carrying the URL to the banner's result handler, chosen by
 * the static JuAdUtil.openByOutSide.
 */
package com.huawei.hiad.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.huawei.hiad.android.util.JuAdLog;
import com.huawei.hiad.android.util.JuAdUtil;

/**
 * The client of the banner's web view: shows the banner once its page has loaded, and hands a tap
 * on the creative to the outside browser or to the host.
 */
public class JuAdWebviewClient extends WebViewClient {

    private static final String TAG = "JuAdWebviewClient";

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        InAppAdView adView = getAdView(view);
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
            adView.controlAdFrameVisible();
            adView.controlCloseBtVisible();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        JuAdLog.v(TAG, "shouldOverrideUrlLoading url = " + url
                + ", openByOutSide = " + JuAdUtil.openByOutSide);
        if (JuAdUtil.openByOutSide) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the start succeed from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
        } else {
            InAppAdView adView = getAdView(view);
            Handler resultHandler = adView == null ? null : adView.getResultHandler();
            if (resultHandler != null) {
                resultHandler.obtainMessage(InAppAdView.AD_CLICK, url).sendToTarget();
            }
        }
        // Returning true keeps the web view from loading any link itself, whichever path handled
        // it.
        return true;
    }

    private InAppAdView getAdView(WebView view) {
        // Only a JuAdWebView can use this client, since any other WebView fails the cast.
        RelativeLayout superView = ((JuAdWebView) view).superViewReference.get();
        return superView instanceof InAppAdView ? (InAppAdView) superView : null;
    }
}
