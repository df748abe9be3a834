/*
 * Hosts the library's ad page inside a plain Activity. onCreate hands the page the URL from the
 * intent, plus the report URL, ad info map and download handler of the banner that BannerActivity
 * keeps in its static field. After that, each lifecycle call and key event is passed on to the
 * page.
 */
package com.huawei.hiad.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.huawei.hiad.core.AdContentActivity;

/** The example host app's ad page: hosts the library's AdContentActivity for the banner's ad. */
public class AdPageActivity extends Activity {

    public static final String EXTRA_URL = "url";

    private final AdContentActivity page = new AdContentActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BannerActivity.banner must already be set, so this Activity works only after the banner
        // screen has been created in the same process.
        page.setParam(getIntent().getStringExtra(EXTRA_URL), BannerActivity.banner.getReportUrl(),
                BannerActivity.banner.getAdInfoHashMap(), BannerActivity.banner.getApkDownloadHandler(),
                BannerActivity.PLUGIN_NAME);
        page.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        page.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        page.onStop();
    }

    @Override
    protected void onDestroy() {
        page.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The page sees each key first, and super runs only when the page does not consume it, so
        // a Back key the page handles does not finish the Activity.
        return page.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }
}
