package com.solrovia.garrabex.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solrovia.garrabex.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Speaker firmware update, download: without its Play expansion files the update screen starts the expansion
 * download service; the Play licensing stand-in grants no licence, so the screen reports the refused download.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloadTest {

    @Test
    public void missingExpansionFilesStartTheDownloadWhichIsRefusedWithoutALicence() {
        Intent serviceIntent = new Intent(RuntimeEnvironment.getApplication(), UpdateExpansionDownloaderService.class);
        IBinder binder = Robolectric.buildService(UpdateExpansionDownloaderService.class).create().get().onBind(serviceIntent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(RuntimeEnvironment.getApplication(), UpdateExpansionDownloaderService.class), binder);

        UpdateExpansionDownloaderActivity activity = Robolectric.buildActivity(UpdateExpansionDownloaderActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateExpansionDownloaderService.class.getName(), started.getComponent().getClassName());
        assertEquals("Download failed because you may not have purchased this app",
                ((TextView) activity.findViewById(ViewIds.status_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(ViewIds.download_progress).getVisibility());
    }
}
