/*
 * Runs the example host app's banner and ad page against the requests HostSupport records. banner
 * opens BannerActivity for an ad id, waits for the creative and fires the page-finished callback
 * itself. adPage opens the banner first, because AdPageActivity reads it from BannerActivity's
 * static field. The tests cover a tap on the creative, the page's links, reports and Back key, the
 * close image, a download through to the install and run reports, a failed download, and the
 * images read from the plugin zip.
 */
package com.huawei.hiad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.huawei.hiad.android.manager.DownloadManager;
import com.huawei.hiad.android.util.JuAdUtil;
import com.huawei.hiad.example.AdPageActivity;
import com.huawei.hiad.example.BannerActivity;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 8 to 11, through the example host app's Activities. */
public class AdPageTest extends HostSupport {

    private static final String REPORT_URL = "http://adserver.example/report/download/@actionType";

    private BannerActivity bannerActivity;

    private InAppAdView banner(String adId) throws InterruptedException {
        bannerActivity = Robolectric.buildActivity(BannerActivity.class,
                new Intent().putExtra(BannerActivity.EXTRA_AD_ID, adId)).setup().get();
        InAppAdView view = (InAppAdView) bannerView();
        shown.add(view);
        ShadowWebView engine = shadowOf(webView(view));
        // Robolectric's web view does not finish pages itself, so once the creative is loaded, the
        // client's onPageFinished is called here to show the banner.
        await(() -> engine.getLastLoadDataWithBaseURL() != null);
        engine.getWebViewClient().onPageFinished(webView(view), null);
        return view;
    }

    private ActivityController<AdPageActivity> adPage(String adId) throws InterruptedException {
        // AdPageActivity takes its report URL, ad info and download handler from
        // BannerActivity.banner, so the banner has to exist first.
        banner(adId);
        return Robolectric.buildActivity(AdPageActivity.class, new Intent().putExtra(AdPageActivity.EXTRA_URL,
                "http://adserver.example/page/" + adId)).setup();
    }

    private static WebView pageView(Activity page) {
        // The content frame's children are the web view at 0, the close image at 1 and the
        // progress bar at 2.
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void aTapOnTheCreativeOpensTheAdPageOrTheOutsideBrowser() throws Exception {
        InAppAdView view = banner("page");
        // For the ad id page, the tap goes to the banner's result handler, whose message the idle
        // runs, and it starts AdPageActivity with the tapped URL.
        shadowOf(webView(view)).getWebViewClient().shouldOverrideUrlLoading(webView(view), "http://adserver.example/page/page");
        idleFor(100);
        Intent opened = shadowOf(bannerActivity).getNextStartedActivity();
        assertEquals(AdPageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://adserver.example/page/page", opened.getStringExtra(AdPageActivity.EXTRA_URL));

        view = banner("outside");
        // For the ad id outside, the client starts a browser view intent at once with the URL as
        // data, so no idling is needed.
        shadowOf(webView(view)).getWebViewClient().shouldOverrideUrlLoading(webView(view), "http://adserver.example/page/outside");
        opened = shadowOf(bannerActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://adserver.example/page/outside", opened.getDataString());
    }

    @Test
    public void theAdPageLoadsReportsAndHandsOnItsLinks() throws Exception {
        ActivityController<AdPageActivity> controller = adPage("page");
        AdPageActivity page = controller.get();
        WebView web = pageView(page);
        ShadowWebView engine = shadowOf(web);
        assertEquals("http://adserver.example/page/page", engine.getLastLoadedUrl());
        // Fires the progress callback directly; 40 shows up on the progress bar, which is visible.
        engine.getWebChromeClient().onProgressChanged(web, 40);
        ProgressBar progress = (ProgressBar) ((ViewGroup) web.getParent()).getChildAt(2);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Each navigation is pushed to the shadow's history by hand, so the Back key below has
        // pages to step back through.
        engine.pushEntryToHistory("http://adserver.example/page/page");
        engine.getWebViewClient().shouldOverrideUrlLoading(web, "http://adserver.example/page/page/action");
        engine.pushEntryToHistory("http://adserver.example/page/page/action");
        // A link on the same server is reported under /report/page/action and loaded with the
        // current page as Referer.
        await(() -> !received("/report/page/action").isEmpty());
        assertEquals("http://adserver.example/page/page", engine.getLastAdditionalHttpHeaders().get("Referer"));
        engine.getWebViewClient().shouldOverrideUrlLoading(web, "http://adserver.example/page/banner");
        engine.pushEntryToHistory("http://adserver.example/page/banner");
        // The file URL is not loaded, so the last loaded URL stays the banner page.
        engine.getWebViewClient().shouldOverrideUrlLoading(web, "file:///etc/hosts");
        assertEquals("http://adserver.example/page/banner", engine.getLastLoadedUrl());

        // tel opens the dialer, sms takes address and sms_body from the number and its body query,
        // mailto keeps the address as data, and geo opens a view intent.
        engine.getWebViewClient().shouldOverrideUrlLoading(web, "tel:12345");
        assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());
        engine.getWebViewClient().shouldOverrideUrlLoading(web, "sms:12345?body=hello");
        Intent sms = shadowOf(page).getNextStartedActivity();
        assertEquals("12345", sms.getStringExtra("address"));
        assertEquals("hello", sms.getStringExtra("sms_body"));
        engine.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:ads@example.com");
        assertEquals(Uri.parse("mailto:ads@example.com"), shadowOf(page).getNextStartedActivity().getData());
        engine.getWebViewClient().shouldOverrideUrlLoading(web, "geo:31.23,121.47");
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back steps the web view back to the action page and keeps the Activity; the
        // second finishes it.
        page.dispatchKeyEvent(back);
        assertFalse(page.isFinishing());
        assertEquals("http://adserver.example/page/page/action", web.getUrl());
        page.dispatchKeyEvent(back);
        assertTrue(page.isFinishing());
        // Destroying the page sends the closePage report.
        controller.pause().stop().destroy();
        await(() -> !received("/report/page/closePage").isEmpty());
    }

    @Test
    public void theCloseImageFinishesThePage() throws Exception {
        AdPageActivity page = adPage("page").get();
        ImageView close = (ImageView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(1);
        assertNotNull(close.getDrawable());
        close.performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void downloadsTheAdvertisedAppAndReportsItsInstallAndRun() throws Exception {
        // The download is written under sdcard/juadDownload relative to the working directory, as
        // the length check below reads, so the sdcard folder is made first.
        new File("sdcard").mkdir();
        ActivityController<AdPageActivity> controller = adPage("download");
        AdPageActivity page = controller.get();
        // Counts the ad requests before the download, so the wait below can see one more once the
        // download is done.
        int asked = received("ADID=download").size();
        startDownload(page, "http://adserver.example/app/advertised.apk");

        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent installer = shadowOf(page).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(new File("sdcard/juadDownload/advertised.apk").length() > 0);
        assertFalse(bannerView().getAdInfoHashMap().get(REPORT_URL).getHasDownloadTask());
        await(() -> received("ADID=download").size() > asked);

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.example.advertised";
        // A running process named after the package, together with the PACKAGE_ADDED broadcast,
        // brings the install report; the run report is awaited after the main looper has advanced
        // one second.
        shadowOf((ActivityManager) page.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        page.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.advertised")));
        await(() -> !received("/report/download/install").isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        await(() -> !received("/report/download/run").isEmpty());
    }

    @Test
    public void aDownloadWithoutAParentActivityStillOpensTheInstaller() throws Exception {
        new File("sdcard").mkdir();
        // Built directly on HostSupport's activity with an empty report URL and size 1000, the
        // download still starts the installer from that activity.
        DownloadManager download = new DownloadManager(activity, "http://adserver.example/app/advertised.apk", "", 1000);
        download.setApkDownloadHandler(resultHandler);
        download.start();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
    }

    /** Starts a download from the ad page and confirms it; the banner holds its rotation meanwhile. */
    private NotificationManager startDownload(AdPageActivity page, String url) {
        // The web view's download listener raises a confirm dialog, and its positive button starts
        // the download.
        shadowOf(pageView(page)).getDownloadListener().onDownloadStart(url, "agent", null,
                "application/vnd.android.package-archive", 1000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationManager notifications = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tasks run one at a time and stop as soon as a notification is posted, while the download
        // flag is still set and before the download can finish and clear it.
        while (shadowOf(notifications).size() == 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(bannerView().getAdInfoHashMap().get(REPORT_URL).getHasDownloadTask());
        return notifications;
    }

    private IInAppAdView bannerView() {
        // BannerActivity sets the banner as its content view, so it is the content frame's first
        // child.
        return (IInAppAdView) ((ViewGroup) bannerActivity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void aFailedDownloadReleasesTheBanner() throws Exception {
        AdPageActivity page = adPage("download").get();
        // missing.apk answers 404, so the download fails: the flag is cleared, no notification
        // remains and no installer is started.
        NotificationManager notifications = startDownload(page, "http://adserver.example/app/missing.apk");
        await(() -> !bannerView().getAdInfoHashMap().get(REPORT_URL).getHasDownloadTask());
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void pluginImagesComeOutOfTheZip() throws Exception {
        InAppAdView view = banner("banner");
        // The frame image is 320 px wide and the close image 48; reading the frame also leaves
        // juad_frame.png under juad_img in the files directory.
        Bitmap frame = JuAdUtil.getJuAdBitmap(bannerActivity, JuAdUtil.PNG_BANNER_FRAME);
        assertEquals(320, frame.getWidth());
        assertEquals(48, JuAdUtil.getJuAdBitmap(bannerActivity, JuAdUtil.PNG_BANNER_CLOSE).getWidth());
        assertTrue(new File(bannerActivity.getFilesDir(), "juad_img/juad_frame.png").exists());
        for (int i = 0; i < 50; i++) {
            JuAdUtil.getJuAdBitmap(bannerActivity, JuAdUtil.PNG_BANNER_FRAME);
        }
        // After 50 more reads, no open descriptor of the process, as listed in /proc/self/fd,
        // points at the plugin zip.
        for (File open : new File("/proc/self/fd").listFiles()) {
            assertFalse(open.getCanonicalPath().endsWith(BannerActivity.PLUGIN_NAME));
        }
        assertNotNull(((ImageView) view.getChildAt(1)).getDrawable());

        // With a missing plugin zip, or none named, images come back null, even the frame whose
        // extracted file is already on disk.
        JuAdUtil.setPluginName("missing.zip");
        assertNull(JuAdUtil.getJuAdBitmap(bannerActivity, JuAdUtil.PNG_BIG_OFF));
        JuAdUtil.setPluginName(null);
        assertNull(JuAdUtil.getJuAdBitmap(bannerActivity, JuAdUtil.PNG_BANNER_FRAME));
    }
}
