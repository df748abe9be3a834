/*
 * Checks JuAdUtil's helpers on a Robolectric Activity: hashing and hex, the device id, rounding,
 * density scaling, the banner size clamped to the screen, and the yes/no option dialog.
 */
package com.huawei.hiad.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class JuAdUtilTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void md5IsUppercaseHexOfTheDigest() {
        // md5 gives the uppercase hex of the digest and null for the empty string, while
        // convertToHex on its own writes lowercase digits.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", JuAdUtil.md5("abc"));
        assertNull(JuAdUtil.md5(""));
        assertEquals("a50f", JuAdUtil.convertToHex(new byte[] {(byte) 0xA5, 0x0F}));
    }

    @Test
    public void deviceIdIsTheHashOfAndroidIdUnlessOnAnEmulatorOrMissing() {
        // With no ANDROID_ID set, the id is the hash of "emulator"; once abc is stored, it is the
        // hash of abc.
        assertEquals(JuAdUtil.md5("emulator"), JuAdUtil.getEncodedDeviceId(activity));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        assertEquals("900150983CD24FB0D6963F7D28E17F72", JuAdUtil.getEncodedDeviceId(activity));
        // Board unknown with device and brand generic counts as an emulator, which wins over the
        // stored ANDROID_ID.
        ShadowBuild.setBoard("unknown");
        ShadowBuild.setDevice("generic");
        ShadowBuild.setBrand("generic");
        assertEquals(JuAdUtil.md5("emulator"), JuAdUtil.getEncodedDeviceId(activity));
    }

    @Test
    public void round4RoundsHalfUpAndRefusesANegativeScale() {
        // 2.675 has no exact double and is stored just below it, so the expected 2.68 means round4
        // rounds the decimal value half up; a negative scale throws IllegalArgumentException.
        assertEquals(2.68, JuAdUtil.round4(2.675, 2), 0);
        assertEquals(75.0, JuAdUtil.round4(74.5, 0), 0);
        try {
            JuAdUtil.round4(1.0, -1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void screenPixelsScaleByAPositiveDensityOnly() {
        // Density 1.5 scales 10 to 15, and density 0 leaves 10.0 as it is.
        assertEquals(15, JuAdUtil.convertToScreenPixels(10, 1.5));
        assertEquals(10.0, JuAdUtil.convertToScreenPixels(10.0, 0), 0);
    }

    @Test
    public void bannerSizeIsClampedToTheScreen() throws Exception {
        int width = JuAdUtil.getScreenWidth(activity);
        int height = JuAdUtil.getScreenHeight(activity);
        // The Application context gives a screen width of 0; the sizes are read from the Activity.
        assertEquals(0, JuAdUtil.getScreenWidth(activity.getApplication()));
        // A size above the screen clamps to it. Zero picks a default: for height it is the shorter
        // screen side times 5/32, so 320 px gives 50; for width it is the shorter side itself.
        JuAdUtil.setAdViewWidth(activity, width + 1);
        assertEquals(width, JuAdUtil.getAdViewWidth());
        JuAdUtil.setAdViewWidth(activity, 100);
        assertEquals(100, JuAdUtil.getAdViewWidth());
        JuAdUtil.setAdViewHeight(activity, height + 1);
        assertEquals(height, JuAdUtil.getAdViewHeight());
        JuAdUtil.setAdViewHeight(activity, 0);
        assertEquals(Math.min(width, height) * 5 / 32, JuAdUtil.getAdViewHeight());
        JuAdUtil.setAdViewWidth(activity, 0);
        assertEquals(Math.min(width, height), JuAdUtil.getAdViewWidth());
        try {
            // A null context throws an exception whose message is CONTEXT IS NULL.
            JuAdUtil.setAdViewHeight(null, 10);
            fail();
        } catch (Exception expected) {
            assertEquals("CONTEXT IS NULL", expected.getMessage());
        }
    }

    @Test
    public void optionDialogHasAYesAndANoButton() {
        List<Integer> clicked = new ArrayList<Integer>();
        AlertDialog dialog = (AlertDialog) JuAdUtil.optionDialog(activity, "title", "message",
                (d, which) -> clicked.add(which), null, android.R.string.yes, android.R.string.no);
        dialog.show();
        assertEquals(activity.getString(android.R.string.yes),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The dialog delivers button clicks as messages on the main looper, so the listener sees
        // them, in click order, only after the idle below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), clicked);
    }
}
