/*
 * Keeps one static, process-wide HashMap of AdActionInfo by string key; the getter hands out the
 * live map itself, and the setter replaces it whole.
 */
package com.huawei.hiad.android.data;

import com.huawei.hiad.core.data.AdActionInfo;

import java.util.HashMap;

public class AdActionInfoMap {
	private static HashMap<String, AdActionInfo> adInfoHashMap = new HashMap<String, AdActionInfo>();

	public static HashMap<String, AdActionInfo> getAdInfoHashMap() {
		return adInfoHashMap;
	}

	public static void setAdInfoHashMap(
			HashMap<String, AdActionInfo> adInfoHashMap) {
		AdActionInfoMap.adInfoHashMap = adInfoHashMap;
	}

}
