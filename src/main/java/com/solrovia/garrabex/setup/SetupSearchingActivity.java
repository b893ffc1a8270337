/*
 * Shows a searching screen while a background thread posts a tick every 500 ms to SearchHandler,
 * which calls checkForDevices on the main thread. Once the thread flags a timeout, a check opens
 * the no-devices screen. Once the setup controller's saved-network list is non-empty, a check
 * stops the thread and opens the one- or multiple-device screen. mDeviceIsFound acts as a latch so
 * that only the first deciding check navigates, and the thread is stopped in onDestroy.
 */
package com.solrovia.garrabex.setup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.solrovia.garrabex.GarraBexActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;

import java.lang.ref.WeakReference;
import java.util.List;

import garrabex.setup.WifiSetupController;

/**
 * Activity that provides a "Searching" screen while polling for new, unsetup devices.
 */
public class SetupSearchingActivity extends GarraBexActivityWithOptions {

    private final String mPackageName = "com.solrovia.garrabex";
    private final String mLogTag = "SetupSearchingActivity - ";

    private WifiSetupController mDeviceManager;
    private SearchHandler mHandler;
    /**
     * Set on either outcome, not only when devices are found, so ticks still queued after
     * navigation do nothing.
     */
    private boolean mDeviceIsFound;
    /**
     * Written by the polling thread after more than maxTicks ticks and read by checkForDevices on
     * the main thread.
     */
    private boolean mTimedOut;
    private SearchPollThread mPollThread;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes a 4001 from later screens back to this screen's caller and closes it.
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(ResourceIdsSetOne.setupSearchingLayout);

        mDeviceManager = WifiSetupController.getInstance();
        mHandler = new SearchHandler(this);
        mDeviceIsFound = false;
        mTimedOut = false;
        mPollThread = new SearchPollThread(mHandler);
        mPollThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPollThread != null) {
            mPollThread.stopPolling();
            mPollThread = null;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The first Back press is consumed so the search cannot be left with Back; repeated key
        // events fall through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return (super.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return false;
    }

    /**
     * Launches the appropriate activity/fragment based on the number of devices found.
     */
    private void navigateByDeviceCount() {

        int numberOfDevices = mDeviceManager.getSavedNetworks().size();

        // Zero devices does nothing here, since checkForDevices calls this only after seeing a
        // non-empty list. Forwarded results let this screen finish at once.
        if (numberOfDevices == 1) {
            Intent nextIntentOneDevice = new Intent(getApplicationContext(), SetupOneDeviceDetectedActivity.class);
            nextIntentOneDevice.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(nextIntentOneDevice);
            finish();
        } else if (numberOfDevices > 1) {
            Intent nextIntentMultiple = new Intent(getApplicationContext(), SetupMultipleDevicesDetectedActivity.class);
            nextIntentMultiple.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(nextIntentMultiple);
            finish();
        }
    }

    private void navigateToNoDevices() {
        Intent nextIntentNoDevices = new Intent(getApplicationContext(), NoDevicesFoundActivity.class);
        nextIntentNoDevices.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(nextIntentNoDevices);
        finish();
    }

    /**
     * Checks if we have timed out or found any devices and navigates if we have done either.
     */
    private void checkForDevices() {

        // Timeout is checked before the device list, so a check that sees both a timeout and
        // devices still ends on the no-devices screen.
        if (!mDeviceIsFound && mTimedOut) {
            mTimedOut = false;
            mDeviceIsFound = true;
            navigateToNoDevices();
            return;
        }

        List<?> list = mDeviceManager.getSavedNetworks();
        if (!mDeviceIsFound && list != null && list.size() > 0) {
            // Stopping the thread ends further ticks once devices are seen.
            if (mPollThread != null) {
                mPollThread.stopPolling();
            }
            mDeviceIsFound = true;
            navigateByDeviceCount();
        }
    }

    private static class SearchHandler extends Handler {
        /* Using a WeakReference avoids leaking the Activity instance. */
        private final WeakReference mActivity;

        @Override
        public void handleMessage(final Message msg) {
            final SetupSearchingActivity activity = (SetupSearchingActivity) mActivity.get();
            if (activity != null) {
                activity.checkForDevices();
            }
        }

        private SearchHandler(final SetupSearchingActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
    }

    private class SearchPollThread extends Thread {

        Handler h;
        volatile int running;
        private int tickCount = 0;
        private int maxTicks = 10;

        SearchPollThread(final Handler mHandler) {
            h = mHandler;
            running = 1;
        }

        public void stopPolling() {
            running = 0;
        }

        @Override
        public void run() {

            // Runs until stopPolling clears running. The timeout path does not stop it, so ticks
            // continue until onDestroy and are ignored because mDeviceIsFound is set.
            while (running == 1) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // keep polling
                }
                Message m = h.obtainMessage();
                h.sendMessage(m);

                // The test is greater-than, so the timeout comes on tick 11, after about 5.5 s of
                // sleeps. The flag is set after that tick's message is sent, so a later message
                // acts on it, and the counter reset sets it again every 11 ticks.
                tickCount++;
                if (tickCount > maxTicks) {
                    tickCount = 0;
                    mTimedOut = true;
                }
            }
        }
    }
}
