/*
 * Checks CellIdInfoUtil.getCellIdInfoList, which turns the operator string, the network type and
 * the cell location into CellIdInfo records and, on GSM, adds the neighbouring cells. The
 * neighbours come from the platform's cached telephony service, which the test swaps for a proxy
 * and resets after every test. describe flattens a record into mcc, mnc, lac, cell id and radio
 * type for comparison.
 */
package com.huawei.hiad.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.android.internal.telephony.ITelephony;
import com.huawei.hiad.android.data.CellIdInfo;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CellIdInfoUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private final ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

    /** Plays the device's telephony service, which reports the neighbouring cells. */
    private static void neighbours(NeighboringCellInfo... cells) {
        List<NeighboringCellInfo> list = Arrays.asList(cells);
        // TelephonyManager caches its telephony service in the static sITelephony; the proxy
        // answers getNeighboringCellInfo with the given cells and null for every other call.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", Proxy.newProxyInstance(
                ITelephony.class.getClassLoader(), new Class<?>[] {ITelephony.class},
                (proxy, method, args) -> method.getName().equals("getNeighboringCellInfo") ? list : null));
    }

    @After
    public void forgetTelephonyService() {
        // Resetting the field to null stops the proxy from answering in later tests.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", null);
    }

    @Test
    public void gsmServingCellThenItsNeighbours() {
        // 46001 splits into mcc 460 and mnc 1, as the first expected line shows.
        phone.setNetworkOperator("46001");
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4113, 28521);
        phone.setCellLocation(cell);
        // The neighbour shares the serving cell's mcc and mnc, its location string is expected to
        // give LAC 4113 and cell 2, and it comes second, after the serving cell.
        neighbours(new NeighboringCellInfo(-60, "10110002", TelephonyManager.NETWORK_TYPE_GPRS));
        List<CellIdInfo> cells = CellIdInfoUtil.getCellIdInfoList(context);
        assertEquals(2, cells.size());
        assertEquals("460 1 4113 28521 gsm", describe(cells.get(0)));
        assertEquals("460 1 4113 2 gsm", describe(cells.get(1)));
    }

    @Test
    public void cdmaMapsBaseStationSystemAndNetworkIds() {
        phone.setNetworkOperator("46003");
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_1xRTT);
        CdmaCellLocation cell = new CdmaCellLocation();
        // CDMA ids land in other slots: system id 13824 goes in mnc, network id 7 in lac and base
        // station 3301 in the cell id.
        cell.setCellLocationData(3301, 0, 0, 13824, 7);
        phone.setCellLocation(cell);
        assertEquals("460 13824 7 3301 cdma", describe(CellIdInfoUtil.getCellIdInfoList(context).get(0)));
    }

    @Test
    public void noListWithoutAnOperatorOrOnAnotherNetworkType() {
        // An empty operator yields null; with an operator set, LTE still yields null even though a
        // GSM cell is present.
        phone.setNetworkOperator("");
        assertNull(CellIdInfoUtil.getCellIdInfoList(context));
        phone.setNetworkOperator("46001");
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        phone.setCellLocation(new GsmCellLocation());
        assertNull(CellIdInfoUtil.getCellIdInfoList(context));
    }

    private static String describe(CellIdInfo cell) {
        return cell.mcc + " " + cell.mnc + " " + cell.lac + " " + cell.cellId + " " + cell.radioType;
    }
}
