package com.solrovia.garrabex.speaker;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Polls the speaker once a second until its command thread is reported as stopped or
 * the poll limit is reached, then passes the result to the listener.
 */
public class SpeakerPollingThread extends Thread {

    private final PollingListener listener;
    private int pollCount;

    final DeviceGroup device;
    final String speakerId;
    final ZoneId speaker;

    public SpeakerPollingThread(final String speakerId, final ZoneId speaker, final DeviceGroup device, final PollingListener listener) {
        this.speakerId = speakerId;
        this.speaker = speaker;
        this.device = device;
        this.listener = listener;

        new StringBuilder().append("SpeakerPollingTimerThread Constructor - mPollingTimer(start): ")
                .append(pollCount)
                .append(", mDevice: ")
                .append(device);
    }

    @Override
    public void run() {
        boolean threadStopped = true;
        GarraBexController controller = GarraBexController.getInstance();
        while (true) {
            // pollCount starts at 0 and is checked before each command. That allows up to 11
            // commands, about 11 seconds, before the thread gives up with threadStopped false.
            if (pollCount > 10) {
                threadStopped = false;
                break;
            }
            final Boolean running = (Boolean) controller.dispatchCommand(4000012, "de23hn2207d99r74hkp169a3fyz035h633t65o94", speaker);

            new StringBuilder().append("SwitchAsyncTaskLoader Polling - mPollingTimer: ").
                    append(pollCount).append(", commandThreadAlive: ").append(running);

            // A value of false means the thread is not found; null keeps polling
            if (running != null && !running) {
                break;
            }

            pollCount ++;
            try {
                // An interrupt does not end polling. The loop continues and the count still
                // advances.
                sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The extra 1.5 second wait applies only when the command thread was reported stopped. A
        // timeout reports at once.
        if (threadStopped) {
            // Wait another 1500 ms before notifying the listener
            try {
                sleep(1500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The listener is called on this polling thread, not on the main thread.
        listener.onPollingFinished(threadStopped, device);
    }

    /**
     * Minimalist polling listener interface. This is for when polling is done.
     * The result of the polling is passed to the callback.
     */
    interface PollingListener {
        void onPollingFinished(final boolean threadStopped, final DeviceGroup device);
    }

}
