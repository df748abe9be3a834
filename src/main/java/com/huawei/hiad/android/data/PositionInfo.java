/*
 * Holds a latitude/longitude pair with place names, and tells whether the place description is
 * incomplete.
 */
package com.huawei.hiad.android.data;

public class PositionInfo {
	public double lat = 0;
	public double lng = 0;
	public String countryName = "";
	public String provinceName = "";
	public String cityName = "";
	public String thoroughfare = "";//详细
	public String info = "";

	public boolean isEmpty() {
		// Any one of country, province, city or info being null or blank makes it empty;
		// thoroughfare and the coordinates are not checked.
		if ((this.countryName == null || this.countryName.trim().length() == 0)
				|| (this.provinceName == null || this.provinceName.trim().length() == 0)
				|| (this.cityName == null || this.cityName.trim().length() == 0)
				|| (this.info == null || this.info.trim().length() == 0)) {
			return true;
		}
		return false;
	}

}
