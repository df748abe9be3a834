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

@RunWith(RobolectricTestRunner.class)
public class JuAdFileHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsANinePatchFromTheAssets() {
        assertNotNull(JuAdFileHelper.getImageFromAssetFile(context, "ninepatch/test.9.png"));
        assertNotNull(JuAdFileHelper.getImageFromAssetFile(context, "ninepatch", "test.9.png"));
    }

    @Test
    public void noDrawableForAnEmptyNameOrAMissingFile() {
        assertNull(JuAdFileHelper.getImageFromAssetFile(context, ""));
        assertNull(JuAdFileHelper.getImageFromAssetFile(context, "ninepatch", ""));
        assertNull(JuAdFileHelper.getImageFromAssetFile(context, "ninepatch/missing.9.png"));
        assertNull(JuAdFileHelper.getImageFromAssetFile(context, "ninepatch", "missing.9.png"));
    }

    @Test
    public void makeDirCreatesTheWholePathOrKeepsIt() {
        File dir = new File(context.getFilesDir(), "a/b/c");
        assertTrue(JuAdFileHelper.makeDir(dir.getPath()));
        assertTrue(dir.isDirectory());
        assertTrue(JuAdFileHelper.makeDir(dir.getPath()));
    }
}
