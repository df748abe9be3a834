/*
 * Drives InAppAdView end to end in the Robolectric activity set up by HostSupport, with its
 * requests going to local HTTP servers whose recorded queries received() filters. Most tests host
 * a banner, request an ad and then run the main looper with await or idleFor until a request, a
 * result message or a view state shows up, since loading happens on the banner's own threads.
 * Requests and results build up during a test, so several checks compare counts taken before and
 * after a step rather than absolute numbers. The web view never renders, so page loads are
 * finished by calling its client's onPageFinished directly.
 */
package com.huawei.hiad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.hiad.android.manager.DownloadManager;
import com.huawei.hiad.android.util.JuAdUtil;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class BannerTest extends HostSupport {

    @Test
    public void showsTheCreativeThenTheBannerOnceThePageHasLoaded() throws Exception {
        InAppAdView view = host(new InAppAdView(activity, "banner", 60, null));
        ShadowWebView engine = showAd(view);

        // get(0) is the first ad request for the banner slot; its query must carry the view size
        // as SzLen (height) and SzWid (width), which the server echoes into the creative.
        String request = received("ADID=banner").get(0);
        // Pins the request endpoint to /result.ad on the ad host, the path whose queries
        // received() matches against.
        assertTrue(JuAdUtil.AD_SERVER_URL.startsWith("https://adserver.example/result.ad?"));
        assertTrue(request, request.contains("SzLen=" + JuAdUtil.getAdViewHeight()
                + "&SzWid=" + JuAdUtil.getAdViewWidth()));
        // The creative's document.write anchor must reach the web view wrapped in an HTML body,
        // with the link built from the ad id, here /page/banner.
        assertTrue(engine.getLastLoadDataWithBaseURL().data.startsWith(
                "<html><body><a href='http://adserver.example/page/banner'>"));
        // The banner stays invisible while only the creative has been loaded; it is expected to
        // appear only once the page reports that it has finished.
        assertEquals(View.INVISIBLE, view.getVisibility());

        // ShadowWebView records loadDataWithBaseURL calls without rendering, so the page finish is
        // signalled by hand through the client the banner installed.
        engine.getWebViewClient().onPageFinished(webView(view), null);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Child 1 and the close button (child 0 of child 2, per closeButton) must both be shown
        // once the page has finished.
        assertEquals(View.VISIBLE, view.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, closeButton(view).getVisibility());

        // Only the document.write argument is kept: f("a") is dropped, and <b>ad</b> is unescaped
        // and wrapped, giving exactly <html><body><b>ad</b></body></html>.
        webView(view).showAdBanner("f(\"a\");document.write(\"<b>ad</b>\");");
        assertEquals("<html><body><b>ad</b></body></html>", engine.getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void closeReportsAndEmptiesTheBanner() throws Exception {
        InAppAdView view = host(new InAppAdView(activity, "banner", 60, null));
        showAd(view).getWebViewClient().onPageFinished(webView(view), null);
        closeButton(view).performClick();
        // The creative sets action_report_url to /report/banner/@actionType, so this waits for
        // @actionType to be replaced by closeBanner.
        await(() -> !received("/report/banner/closeBanner").isEmpty());
        // The first message the banner sends to the host's handler after a close must have what
        // 1001.
        assertEquals(1001, results.get(0).what);
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(0, view.getChildCount());
        // Counts the requests so far, so that the window hide and show below can be shown to ask
        // for nothing new.
        int asked = received("ADID=banner").size();
        view.dispatchWindowVisibilityChanged(View.GONE);
        view.dispatchWindowVisibilityChanged(View.VISIBLE);
        // One second of looper time; a closed banner must not resume rotation when its window
        // comes back.
        idleFor(1000);
        assertEquals(asked, received("ADID=banner").size());

        // The fixed slot's inventory entry sets ad_can_be_closed for its creative, and the test
        // expects that banner to show no close button.
        InAppAdView fixed = host(new InAppAdView(activity, "fixed", 60, null));
        showAd(fixed).getWebViewClient().onPageFinished(webView(fixed), null);
        assertEquals(View.INVISIBLE, closeButton(fixed).getVisibility());
    }

    @Test
    public void noAdRemovesTheViewsAndAsksAgainAfterTheInterval() throws Exception {
        // The id unknown is absent from the inventory, so the ad server answers an empty body;
        // delayTime 1 is the retry interval in seconds.
        InAppAdView view = host(new InAppAdView(activity,
                new JSONObject().put("adId", "unknown").put("delayTime", 1), null));
        view.requestAd();
        await(() -> !results.isEmpty());
        // The first result for an empty answer must have what 1002, and every child view must be
        // removed.
        assertEquals(1002, results.get(0).what);
        assertEquals(0, view.getChildCount());
        // await gives up after 20 s, so this only passes if the JSON delay of 1 s is used as given
        // rather than raised to the 30 s floor of the int constructor.
        await(() -> received("ADID=unknown").size() >= 2);
    }

    @Test
    public void skipsAnAdForAnAppThatIsRunning() throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.example.running";
        // Makes the ActivityManager report one running process; the running slot is expected to
        // advertise this package, so the banner must not load its creative.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        InAppAdView view = host(new InAppAdView(activity, "running", 60, null));
        view.requestAd();
        await(() -> !received("ADID=running").isEmpty());
        // Leaves half a second for a load that should not happen before checking that the web view
        // was never given data.
        idleFor(500);
        assertNull(shadowOf(webView(view)).getLastLoadDataWithBaseURL());
    }

    @Test
    public void warnsAboutMissingPermissions() {
        host(new InAppAdView(activity, "banner", 60, null));
        // setUpDevice granted every permission in the manifest, so a hosted banner must show no
        // toast.
        assertEquals(0, ShadowToast.shownToastCount());

        // Denying two permissions must produce one toast naming them in this order after Missing
        // Permission:, joined by a semicolon and a space.
        shadowOf(activity.getApplication()).denyPermissions("android.permission.CAMERA",
                "android.permission.BROADCAST_STICKY");
        host(new InAppAdView(activity, "banner", 60, null));
        assertEquals("Missing Permission:android.permission.CAMERA; android.permission.BROADCAST_STICKY",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hidingStopsRotationAndShowingStartsItAgain() throws Exception {
        InAppAdView view = host(new InAppAdView(activity,
                new JSONObject().put("adId", "paused").put("delayTime", 1), null));
        showAd(view);
        view.dispatchWindowVisibilityChanged(View.GONE);
        // Lets a request already under way finish before counting, so that it is not mistaken for
        // rotation continuing.
        idleFor(200);
        int asked = received("ADID=paused").size();
        // 2.5 s covers more than two one-second intervals, so an unchanged count shows rotation
        // has stopped.
        idleFor(2500);
        assertEquals(asked, received("ADID=paused").size());

        // Builds a DownloadManager and registers its static receiver under a dummy action with
        // hasAppListener raised; showing the window again must unregister that receiver, set the
        // field to null and resume requests.
        new DownloadManager(activity, "http://adserver.example/app/advertised.apk", "", 0);
        activity.registerReceiver(DownloadManager.appListenerBroadcast, new android.content.IntentFilter("x"));
        DownloadManager.hasAppListener = true;
        view.dispatchWindowVisibilityChanged(View.VISIBLE);
        await(() -> received("ADID=paused").size() > asked);
        assertNull(DownloadManager.appListenerBroadcast);
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void leavingTheWindowEndsTheLocationTimer() throws Exception {
        // Takes a snapshot of the live threads so that the new Timer- thread, the default name
        // java.util.Timer gives its thread, can be told apart as the one the banner started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        InAppAdView view = host(new InAppAdView(activity, "banner", 60, null));
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
        ((ViewGroup) view.getParent()).removeView(view);
        // Waits up to 5 s for the timer thread to end after the view has been removed from its
        // parent.
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void delayIsClampedTo30To300Seconds() throws Exception {
        // refreshInterval is a private long, so the values are compared as Long: 10 is raised to
        // 30, 600 is cut to 300, and 120 stays.
        Field interval = InAppAdView.class.getDeclaredField("refreshInterval");
        interval.setAccessible(true);
        assertEquals(30L, interval.get(new InAppAdView(activity, "banner", 10, null)));
        assertEquals(300L, interval.get(new InAppAdView(activity, "banner", 600, null)));
        assertEquals(120L, interval.get(new InAppAdView(activity, "banner", 120, null)));
    }

    @Test
    public void jsonWithoutAdIdAsksForOne() throws Exception {
        // Built without a host: a JSON config with no adId must only show the Please input adId!
        // toast and add no child views.
        InAppAdView view = new InAppAdView(activity, new JSONObject().put("delayTime", 40), null);
        assertEquals("Please input adId!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, view.getChildCount());
    }
}
