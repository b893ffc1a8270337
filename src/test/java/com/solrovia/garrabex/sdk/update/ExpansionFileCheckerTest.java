package com.solrovia.garrabex.sdk.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Speaker firmware update: before an update the app checks that the update files are on the phone, in its
 * assets or, for a Play expansion build, in the patch expansion file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExpansionFileCheckerTest {

    @Test
    public void updateFilesComeFromTheAssets() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new ExpansionFileChecker(context, context.getAssets(), context.getPackageName(), false, 3).loadInBackground());
    }

    @Test
    public void anExpansionBuildNeedsItsPatchFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ExpansionFileChecker checker = new ExpansionFileChecker(context, context.getAssets(), context.getPackageName(), true, 3);
        assertFalse(checker.loadInBackground());

        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
        obbDir.mkdirs();
        assertTrue(new File(obbDir, "patch.3." + context.getPackageName() + ".obb").createNewFile());
        assertTrue(checker.loadInBackground());
    }
}
