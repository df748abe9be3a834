/*
 * Collects the serving cell and any neighboring cells that the telephony service reports into a
 * list of CellIdInfo records, each tagged "gsm" or "cdma" according to the current network type.
 * The one static method reads the operator code and splits it into country and network codes. It
 * then picks a branch by network type; any other network type falls through both branches and
 * returns null. Any exception thrown during the lookup is caught and turns the result into null,
 * so callers must treat null as "no data".
 */
package com.huawei.hiad.android.util;

import android.content.Context;
import android.os.Build;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.huawei.hiad.android.data.CellIdInfo;

import java.util.ArrayList;
import java.util.List;

public class CellIdInfoUtil
{
	/**
	 * Returns null for a blank operator, a missing cell location, an unlisted network type or any
	 * exception; otherwise the serving cell is element 0, followed by the neighbors in the order
	 * reported.
	 */
	public static ArrayList<CellIdInfo> getCellIdInfoList(Context context)
	{
		ArrayList<CellIdInfo> cellIdInfoList = null;
		List<NeighboringCellInfo> neighboringCellInfoList;
		
		try
		{
			TelephonyManager telManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = telManager.getNetworkOperator();
			JuAdLog.i("CellIdInfoUtil", "networkOperator = " + networkOperator);

			// Blank or literal "null" operator strings are rejected before the code is sliced
			// below.
			if (networkOperator == null || "".equals(networkOperator.trim())
					|| "null".equalsIgnoreCase(networkOperator.trim()))
			{
				return null;
			}

			// The first three characters are the country code and characters 3 to 4 the network
			// code, so "12345" gives mcc "123" and mnc "45", parsed to 123 and 45; a string
			// shorter than five characters throws and ends in the catch.
			String mcc = telManager.getNetworkOperator().substring(0, 3);
			String mnc = telManager.getNetworkOperator().substring(3, 5);
			int netType = telManager.getNetworkType();
			int phoneType = telManager.getPhoneType();
			Log.i("CellIdInfoUtil", "netType, phoneType = "
					+ netType + "," + phoneType + ", Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
			
			// The cast assumes getCellLocation gives a GsmCellLocation for these types; a
			// ClassCastException would also land in the catch and yield null.
			if (netType == TelephonyManager.NETWORK_TYPE_GPRS
					|| netType == TelephonyManager.NETWORK_TYPE_EDGE
					|| netType == TelephonyManager.NETWORK_TYPE_HSPA)
			{

				GsmCellLocation gsmCellLocation = (GsmCellLocation) telManager
						.getCellLocation();

				if (gsmCellLocation == null)
				{
					return null;
				}
				CellIdInfo currCellInfo = new CellIdInfo();
				cellIdInfoList = new ArrayList<CellIdInfo>();
				currCellInfo.cellId = gsmCellLocation.getCid();
				currCellInfo.mcc = Integer.valueOf(mcc).intValue();
				currCellInfo.mnc = Integer.valueOf(mnc).intValue();
				currCellInfo.lac = gsmCellLocation.getLac();
				currCellInfo.radioType = "gsm";

				cellIdInfoList.add(currCellInfo);
				// Only cid and lac come from each neighbor, so every neighbor reuses the serving
				// cell's mcc and mnc.
				neighboringCellInfoList = telManager
						.getNeighboringCellInfo();
				if (neighboringCellInfoList != null
						&& neighboringCellInfoList.size() > 0)
				{
					int size = neighboringCellInfoList.size();
					for (int index = 0; index < size; index++)
					{
						CellIdInfo cellIdInfo = new CellIdInfo();
						cellIdInfo.cellId = neighboringCellInfoList
								.get(index).getCid();
						cellIdInfo.lac = neighboringCellInfoList
								.get(index).getLac();
						cellIdInfo.mcc = Integer.valueOf(mcc).intValue();
						cellIdInfo.mnc = Integer.valueOf(mnc).intValue();
						cellIdInfo.radioType = "gsm";
						cellIdInfoList.add(cellIdInfo);
					}

				}
				
			}
			else if (netType == TelephonyManager.NETWORK_TYPE_CDMA
					|| netType == TelephonyManager.NETWORK_TYPE_EVDO_A
					|| netType == TelephonyManager.NETWORK_TYPE_1xRTT
					|| netType == TelephonyManager.NETWORK_TYPE_EVDO_0)
			{

				// CDMA identifiers fill the same record fields: base station id as cellId, system
				// id as mnc and network id as lac, while mcc still comes from the operator string.
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) telManager
						.getCellLocation();
				if (cdmaCellLocation == null)
				{
					return null;
				}
				CellIdInfo currCellInfo = new CellIdInfo();
				cellIdInfoList = new ArrayList<CellIdInfo>();

				currCellInfo.cellId = cdmaCellLocation.getBaseStationId();
				currCellInfo.mcc = Integer.valueOf(mcc);
				currCellInfo.mnc = cdmaCellLocation.getSystemId();
				currCellInfo.lac = cdmaCellLocation.getNetworkId();
				currCellInfo.radioType = "cdma";

				cellIdInfoList.add(currCellInfo);
				neighboringCellInfoList = telManager
						.getNeighboringCellInfo();

				if (neighboringCellInfoList != null
						&& neighboringCellInfoList.size() > 0)
				{
					int size = neighboringCellInfoList.size();

					for (int index = 0; index < size; index++)
					{
						CellIdInfo cellIdInfo = new CellIdInfo();
						cellIdInfo.cellId = neighboringCellInfoList.get(index)
								.getCid();
						cellIdInfo.lac = neighboringCellInfoList.get(index)
								.getLac();
						cellIdInfo.mcc = Integer.valueOf(mcc);
						// Neighbors take the serving cell's system id as mnc, since
						// NeighboringCellInfo supplies only cid and lac here.
						cellIdInfo.mnc = cdmaCellLocation.getSystemId();
						cellIdInfo.radioType = "cdma";
						cellIdInfoList.add(cellIdInfo);
					}
				}
				
			}
		}
		catch (Exception e)
		{
			// A failure at any step discards the partly built list rather than returning it.
			cellIdInfoList = null;
			e.printStackTrace();
			return cellIdInfoList;
		}
		return cellIdInfoList;
	}

}
