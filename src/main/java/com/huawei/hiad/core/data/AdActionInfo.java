/*
 * Holds one ad's click URL, report URL and a flag for a running download; the flag starts false,
 * and only the click URL can be read back.
 */
package com.huawei.hiad.core.data;

/**
 * 广告行为信息：点击地址、上报地址及是否有下载任务
 */
public class AdActionInfo {
	private String actionUrl;
	private String reportUrl;
	private boolean hasDownloadTask = false;

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public void setReportUrl(String reportUrl) {
		this.reportUrl = reportUrl;
	}

	public boolean getHasDownloadTask() {
		return hasDownloadTask;
	}

	public void setHasDownloadTask(boolean hasDownloadTask) {
		this.hasDownloadTask = hasDownloadTask;
	}
}
