package com.huawei.hiad.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.hiad.core.IInAppAdView;
import com.huawei.hiad.core.InAppAdView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The example host app's screen: installs the plugin, puts the banner on screen and opens the ad
 * page when the creative is tapped.
 */
public class BannerActivity extends Activity {

    public static final String PLUGIN_NAME = "juad_plugin.zip";

    public static final String EXTRA_AD_ID = "adId";

    /** What the banner sends its result handler for a tap on the creative. */
    private static final int AD_CLICK = 1003;

    /** The banner that the ad page works with. */
    static IInAppAdView banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the banner is built, so the zip is in place once the view is given
        // PLUGIN_NAME.
        installPlugin();
        String adId = getIntent().getStringExtra(EXTRA_AD_ID);
        // Without an adId extra the ad id "example" is used.
        InAppAdView view = new InAppAdView(this, adId == null ? "example" : adId, PLUGIN_NAME);
        // Static so that AdPageActivity can reach it; each new BannerActivity replaces it.
        banner = view;
        // The main looper makes the handler run on the main thread, where it may start an
        // Activity. Every message counts as handled, not only AD_CLICK.
        banner.setResultHandler(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == AD_CLICK) {
                // The message's obj carries the tapped URL.
                startActivity(new Intent(this, AdPageActivity.class)
                        .putExtra(AdPageActivity.EXTRA_URL, (String) msg.obj));
            }
            return true;
        }));
        setContentView(view);
        banner.requestAd();
    }

    /** Copies the plugin zip from the app's assets to where the library reads it. */
    private void installPlugin() {
        File plugin = new File(getFilesDir(), "juad_plugins/" + PLUGIN_NAME);
        // An existing file is never replaced, so a changed asset is not copied over an earlier
        // copy.
        if (!plugin.exists()) {
            plugin.getParentFile().mkdirs();
            try (InputStream in = getAssets().open(PLUGIN_NAME)) {
                Files.copy(in, plugin.toPath());
            } catch (IOException e) {
                Log.e("BannerActivity", "plugin not installed: " + e);
            }
        }
    }
}
