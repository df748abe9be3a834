package com.huawei.hiad.android.data;

/**
 * Plain value holder. Every int field starts at 0, so 0 also means "not filled in".
 */
public class CellIdInfo {

	/**
	 * 移动国家码：(460) 国际移动用户识别码须由三部分组成，其中最前面的一组数字（预定为三位10进制数）表示移动用户所属国家，
	 * 简称移动国家码（Mobile Country Code,MCC），用来识别移动用户所属国家。中国的MCC规定为460。
	 */
	public int mcc = 0;
	/**
	 * 运营商编号：01为中国联通GSM系统使用 00、02为中国移动GSM系统使用
	 */
	public int mnc = 0;
	/**
	 * 服务区域识别码：为一个2 字节的16 进制数，范围为0000 到FFFF，最多65536 个。当位置区改变时，移动台根据LAC 区分是否
	 * 要发起位置更新请求。检测LAC 是系统广播消息中包含的重要部分。
	 */
	public int lac = 0;

	/**
	 * 基站编号：range: 0 to 65535，共有65536个 (0 to 0xffff)
	 */
	public int cellId = 0;
	/**
	 * gsm,cdma,unknown
	 */
	public String radioType;

}
