/*
 * Runs the example host app once and prints what happened rather than asserting. It starts Stubs,
 * grants the permissions and builds BannerActivity. It then polls the main looper until the
 * banner's web view has a creative or 20 seconds have passed, and prints the requests Stubs
 * recorded. When a creative arrived, it fires the page-finished callback itself and prints whether
 * the banner, the frame and the close button became visible.
 */
package com.huawei.hiad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.huawei.hiad.core.InAppAdView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.Stubs;

/**
 * Runs the example host app on Robolectric against the stand-ins: mvn test -Dtest=ExampleApp.
 * It plays what Robolectric leaves out of a device (the install-time grant of the manifest's
 * permissions, the web engine's page-finished call), and no user's part.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @BeforeClass
    public static void startStubs() throws Exception {
        Stubs.start();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, read back from the package info, before
        // the banner is built.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.buildActivity(BannerActivity.class).setup();
        InAppAdView view = (InAppAdView) BannerActivity.banner;
        WebView web = (WebView) view.getChildAt(0);
        ShadowWebView engine = shadowOf(web);
        // The ad arrives through work off the main thread, so each pass idles the main looper to
        // run what was posted to it and then sleeps 50 ms; the deadline ends the wait 20 seconds
        // on.
        long end = System.currentTimeMillis() + 20000;
        while (engine.getLastLoadDataWithBaseURL() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (String request : Stubs.received()) {
            System.out.println("Request:  " + request);
        }
        if (engine.getLastLoadDataWithBaseURL() == null) {
            System.out.println("No creative shown.");
            return;
        }
        System.out.println("Creative: " + engine.getLastLoadDataWithBaseURL().data);
        engine.getWebViewClient().onPageFinished(web, null);
        // Child 0 of the banner is its web view, child 1 the frame, and child 2 a group whose
        // first child is the close button; visible is false for both INVISIBLE and GONE.
        System.out.println("Visible:  banner " + visible(view) + ", frame " + visible(view.getChildAt(1))
                + ", close button " + visible(((ViewGroup) view.getChildAt(2)).getChildAt(0)));
    }

    private static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
