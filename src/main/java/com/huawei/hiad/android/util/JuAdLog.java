/*
 * Passes each tagged message straight on to android.util.Log at verbose, info or error level.
 */
package com.huawei.hiad.android.util;

import android.util.Log;

/**
 * 日志输出
 */
public class JuAdLog {

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
