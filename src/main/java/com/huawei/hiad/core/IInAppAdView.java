package com.huawei.hiad.core;

import android.os.Handler;

import com.huawei.hiad.core.data.AdActionInfo;

import java.util.HashMap;

/**
 * The calls that a host app makes on the banner.
 */
public interface IInAppAdView {

    void requestAd();

    /**
     * This handler gets the banner's messages, such as a tap on the creative with its URL in obj.
     */
    void setResultHandler(Handler resultHandler);

    String getReportUrl();

    HashMap<String, AdActionInfo> getAdInfoHashMap();

    Handler getApkDownloadHandler();
}
