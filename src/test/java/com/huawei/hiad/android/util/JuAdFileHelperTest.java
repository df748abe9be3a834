/*
 * Checks that JuAdFileHelper loads a nine-patch from the assets, either by full path or by
 * directory and name, answers null when there is nothing it can load, and creates nested
 * directories.
 */
package com.huawei.hiad.android.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Decodes for real, as a device does, so that a file that is no image gives no bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JuAdFileHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsANinePatchFromTheAssets() {
        assertNotNull(JuAdFileHelper.getImageFromAssetFile(context, "ninepatch/test.9.png"));
        assertNotNull(JuAdFileHelper.getImageFromAssetFile(context, "ninepatch", "test.9.png"));
    }

    @Test
    public void noDrawableForAnEmptyNameAMissingFileOrNoImage() {
        // Null is expected for an empty name and for a file missing from the assets; the last case
        // pairs a null directory with the plugin zip, which the example host opens from the asset
        // root.
        assertNull(JuAdFileHelper.getImageFromAssetFile(context, ""));
        assertNull(JuAdFileHelper.getImageFromAssetFile(context, "ninepatch", ""));
        assertNull(JuAdFileHelper.getImageFromAssetFile(context, "ninepatch/missing.9.png"));
        assertNull(JuAdFileHelper.getImageFromAssetFile(context, "ninepatch", "missing.9.png"));
        assertNull(JuAdFileHelper.getImageFromAssetFile(context, null, "juad_plugin.zip"));
    }

    @Test
    public void makeDirCreatesTheWholePathOrKeepsIt() {
        File dir = new File(context.getFilesDir(), "a/b/c");
        assertTrue(JuAdFileHelper.makeDir(dir.getPath()));
        assertTrue(dir.isDirectory());
        // A second call on a directory that already exists still answers true.
        assertTrue(JuAdFileHelper.makeDir(dir.getPath()));
    }
}
