package com.huawei.hiad.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.Stubs;

/** What the tests share: the stand-ins, a host Activity on a device that granted the manifest's permissions, and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostSupport {

    protected Activity activity;

    /** What the banners sent to the host's result handler. */
    protected final List<Message> results = new ArrayList<Message>();

    /**
     * The message is copied because the looper recycles the original once dispatch returns.
     */
    protected final Handler resultHandler = new Handler(Looper.getMainLooper(), msg -> results.add(Message.obtain(msg)));

    /** The banners on screen. */
    protected final List<InAppAdView> shown = new ArrayList<InAppAdView>();

    @BeforeClass
    public static void startStubs() throws Exception {
        // This runs once per test class, before any banner sends a request.
        Stubs.start();
    }

    /** Grants what the manifest asks for, as a device does at install. */
    @Before
    public void setUpDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without these grants, each banner would toast "Missing Permission", which
        // warnsAboutMissingPermissions expects not to happen.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Hides the banners' windows, so that their rotation stops. */
    @After
    public void hideBanners() {
        for (InAppAdView view : shown) {
            // Hiding the banners stops their threads from asking for ads after the test ends.
            view.dispatchWindowVisibilityChanged(View.GONE);
        }
    }

    /** Puts the banner on the host's screen, as a host app does. */
    protected InAppAdView host(InAppAdView view) {
        // Messages reach results only through this handler.
        view.setResultHandler(resultHandler);
        activity.setContentView(view);
        shown.add(view);
        return view;
    }

    /** Requests an ad and waits until the banner's web view has loaded its creative. */
    protected static ShadowWebView showAd(InAppAdView view) throws InterruptedException {
        view.requestAd();
        ShadowWebView engine = shadowOf(webView(view));
        await(() -> engine.getLastLoadDataWithBaseURL() != null);
        return engine;
    }

    protected static JuAdWebView webView(InAppAdView view) {
        // Child 0 is the web view. Child 2 is a group whose first child is the close button.
        return (JuAdWebView) view.getChildAt(0);
    }

    protected static View closeButton(InAppAdView view) {
        return ((ViewGroup) view.getChildAt(2)).getChildAt(0);
    }

    /** Runs the main looper while the banner's threads work, until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // The wait gives up after 20 s. Each round runs the main looper, because the banner posts
        // its work there. The 50 ms sleep lets background threads progress.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // The condition is checked once more, so a timeout fails with "timed out" only if it still
        // does not hold.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper for the given time. */
    protected static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The main looper keeps running for the whole wait instead of plainly sleeping, so posted
        // work still runs.
        await(() -> System.currentTimeMillis() >= end);
    }

    /** The requests the stand-ins received that contain the fragment. */
    protected static List<String> received(String fragment) {
        return Stubs.received().stream().filter(r -> r.contains(fragment)).collect(Collectors.toList());
    }
}
