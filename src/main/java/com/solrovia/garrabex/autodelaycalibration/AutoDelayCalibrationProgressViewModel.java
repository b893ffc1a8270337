/*
 * Runs an automatic speaker-delay calibration and publishes each step as a Result on LiveData.
 * startCalibrationFlow first sends a DSP delay of 0. It then pairs ZONE_3 to the selected device,
 * builds a test signal, and starts microphone recording and RTP playback together. Once playback
 * ends, the WAV recording is cross-correlated with a reference sine to find the acoustic delay.
 * That delay is turned into a DSP delay and sent to the device. Steps hand off through async-task
 * callbacks and the zone-event listener, and the task fields, the start timestamps and the
 * RenderScript context are shared between them.
 */
package com.solrovia.garrabex.autodelaycalibration;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.os.SystemClock;
import android.renderscript.RenderScript;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.directstream.SolroviaRtpSender;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.ui.MediumPriorityAsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registers itself as a zone event listener in observeState and unregisters in onCleared. The
 * pairing step moves on only when a STATE_PAIRED event for ZONE_3 arrives.
 */
public class AutoDelayCalibrationProgressViewModel extends AndroidViewModel implements ZoneEventListener {

    private final GarraBexController controller;
    private final PlayerFacade playerManager;

    // Local member variables
    private MutableLiveData<Result> stateLiveData;
    /**
     * Each task field holds the running instance of its step, or null once that step's completion
     * callback has run, so onCleared can cancel whatever is still in flight.
     */
    private PairingTask pairingTask;
    private PrepareSignalTask prepareSignalTask;
    private RecordTask recordTask;
    private PlaySignalTask playSignalTask;
    private CalibrationTask calibrationTask;
    private DspDelayTask dspDelayTask;
    private RenderScript renderScript;
    /**
     * Set only by the first observeState call after the LiveData is created or cleared. Every
     * later step pairs to, sends to and sets the delay on this group.
     */
    private DeviceGroup device;
    /**
     * Volume of ZONE_3 read right after pairing, before the test level is applied;
     * onPlaybackSuccess restores it.
     */
    private int pairedVolume;
    private final AtomicLong playbackStartNanos; // The source clock time when the playback starts
    private final AtomicLong recordStartNanos; // The source clock time when the recording starts
    /**
     * True while unpairAllZones waits for the selected device to be reported again through
     * FOUND_DEVICES.
     */
    private boolean unpairing;

    // Constructor
    public AutoDelayCalibrationProgressViewModel(Application application) {
        super(application);
        controller = GarraBexController.getInstance();
        playerManager = PlayerFacade.getInstance();
        playbackStartNanos = new AtomicLong();
        recordStartNanos = new AtomicLong();
    }

    /**
     * Immutable wrapper that gives each state posted to LiveData its own object, even when the
     * same enum constant is posted twice.
     */
    static class Result {
        private final StateEnum state;

        Result(StateEnum state) {
            this.state = state;
        }

        /**
         * Besides naming a step, some constants carry a payload (a delay value and an error
         * message). The payload is stored on the enum constant itself, so it is shared by every
         * Result holding that constant, and each post overwrites the previous payload.
         */
        enum StateEnum implements Parcelable {
            STATE_ENUM_NONE,
            STATE_ENUM_ZONE_PAIRED,
            STATE_ENUM_ZONE_UNPAIRED,

            STATE_ENUM_SYNC_HELPER_READY,
            STATE_ENUM_UNPAIR_ZONES_PROGRESS,
            STATE_ENUM_PAIRING_PROGRESS,
            STATE_ENUM_PAIRING_FAILED,
            STATE_ENUM_PAIRING_SUCCESS,
            STATE_ENUM_PLAYBACK_PROGRESS,
            STATE_ENUM_PLAYBACK_FAILED,
            STATE_ENUM_PLAYBACK_SUCCESS,
            STATE_ENUM_RECORDING_FAILED,
            STATE_ENUM_RECORDING_START,
            STATE_ENUM_RECORDING_STOP,
            STATE_ENUM_CALIBRATION_PROGRESS,
            STATE_ENUM_CALIBRATION_RESULT,
            STATE_ENUM_DSP_DELAY_PROGRESS,
            STATE_ENUM_DSP_DELAY_SUCCESS,
            STATE_ENUM_DSP_DELAY_FAILED;

            /**
             * Holds a Double for CALIBRATION_RESULT and an Integer for DSP_DELAY_SUCCESS, as set
             * by reportCalibration and reportDspDelay.
             */
            private Object value;
            private String message;

            Object getValue() {
                return value;
            }

            void setValue(Object value) {
                this.value = value;
            }

            void setMessage(String errorMessage) {
                this.message = errorMessage;
            }

            /**
             * Rebuilds a constant by indexing values() with the parcelled ordinal, so reordering
             * the constants changes what an old parcel decodes to. The value and message are not
             * carried in the parcel.
             */
            public static final Parcelable.Creator<StateEnum> CREATOR = new Creator<StateEnum>() {

                public StateEnum createFromParcel(Parcel source) {
                    return values()[source.readInt()];
                }

                public StateEnum[] newArray(int size) {
                    return new StateEnum[size];
                }
            };

            public int describeContents() {
                return 0;
            }

            /**
             * Only the ordinal is written, matching createFromParcel.
             */
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(ordinal());
            }
        }

        StateEnum getState() {
            return state;
        }

    }

    DeviceGroup getSelectedDevice() {
        return device;
    }

    /**
     * Returns true if the controller reports any of the four zones, ZONE_0 to ZONE_3, as paired.
     */
    public boolean isAnyZonePaired() {
        return (this.controller.isZonePaired(ZoneId.ZONE_0) ||
                this.controller.isZonePaired(ZoneId.ZONE_1) ||
                this.controller.isZonePaired(ZoneId.ZONE_2) ||
                this.controller.isZonePaired(ZoneId.ZONE_3));
    }

    /**
     * Dropping the LiveData makes the next observeState create a fresh one and register the
     * listener again. Releasing all RenderScript contexts makes startCalibrationFlow create a new
     * one.
     */
    void clearState() {
        stateLiveData = null;
        RenderScript.releaseAllContexts();
        renderScript = null;
    }

    /**
     * Must be called before any step posts a state, because postState writes straight to
     * stateLiveData. The device argument is ignored while a LiveData already exists.
     */
    public LiveData observeState(DeviceGroup device) {
        if (stateLiveData == null) {
            stateLiveData = new MutableLiveData<>();
            this.device = device;
            controller.addZoneEventListener(this);
        }
        return stateLiveData;
    }

    /**
     * The RenderScript context is created lazily and reused by CalibrationTask for normalization
     * and correlation.
     */
    public void startCalibrationFlow() {
        if (renderScript == null) {
            renderScript = RenderScript.create(getApplication());
            renderScript.setErrorHandler(new RenderScriptErrorHandler());
        }

        // A DSP delay of 0 is set on the device before measuring, and pairing starts only if that
        // write reports success. On failure the flow stops with DSP_DELAY_FAILED.
        startDspDelay(device, 0, new Runnable() {
            @Override
            public void run() {
                pairingTask = new PairingTask(device, 25);
                pairingTask.execute();
            }
        }, new Runnable() {
            @Override
            public void run() {
                postState(Result.StateEnum.STATE_ENUM_DSP_DELAY_FAILED);
            }
        });
    }

    /**
     * Tears down in a fixed order: stop listening for zone events, drop any ZONE_3 playback,
     * cancel every running task, unpair ZONE_3, then delete the recording and release
     * RenderScript.
     */
    @Override
    protected void onCleared() {
        controller.removeZoneEventListener(this);

        // Playback is cleared when it is either running or queued for ZONE_3.
        if (playerManager.isBusy(ZoneId.ZONE_3) || playerManager.hasPending(ZoneId.ZONE_3)) {
            playerManager.clearPlayback(ZoneId.ZONE_3);
        }

        if (pairingTask != null) {
            pairingTask.cancel2(true);
        }
        if (prepareSignalTask != null) {
            prepareSignalTask.cancel2(true);
        }
        // Recording is stopped with discard set, so RecordTask returns false and no calibration
        // starts from partial audio.
        if (recordTask != null) {
            recordTask.stopRecording(true);
        }
        if (playSignalTask != null) {
            playSignalTask.cancel2(true);
        }
        if (calibrationTask != null) {
            calibrationTask.cancel2(true);
        }
        if (dspDelayTask != null) {
            dspDelayTask.cancel2(true);
        }

        // ZONE_3 is unpaired here without restarting the controller.
        if (controller.isZonePaired(ZoneId.ZONE_3)) {
            controller.unpairZone(ZoneId.ZONE_3);
        }
        releaseRecordingFile();
    }

    /**
     * Used both on teardown and after calibration finishes. The cache WAV is deleted once its
     * samples have been read or are no longer needed.
     */
    private void releaseRecordingFile() {
        RenderScript.releaseAllContexts();
        renderScript = null;
        calibrationTask = null;
        CalibrationFileUtils.getCacheFile(getApplication(), "garrabex_sync_helper_record.wav").delete();
    }

    /**
     * Reached when the signal could not be prepared or sendRtp returned an error. ZONE_3 is
     * unpaired and the controller restarted before the failure is posted.
     */
    private void onPlaybackFailed() {
        removeZoneAndRestart(ZoneId.ZONE_3);
        // No recording is running when the test signal could not be created
        if (recordTask != null) {
            recordTask.stopRecording(true);
        }
        postState(Result.StateEnum.STATE_ENUM_PLAYBACK_FAILED);
    }

    /**
     * Restores the volume saved at pairing and unpairs ZONE_3. It then stops the recording with
     * discard false, so RecordTask keeps its data and goes on to calibration. recordTask is
     * expected to be set here because onSignalReady starts recording before playback.
     */
    private void onPlaybackSuccess() {
        controller.setVolume(pairedVolume, ZoneId.ZONE_3);
        removeZoneAndRestart(ZoneId.ZONE_3);
        recordTask.stopRecording(false);
        postState(Result.StateEnum.STATE_ENUM_PLAYBACK_SUCCESS);
    }

    private void onPlaybackProgress() {
        postState(Result.StateEnum.STATE_ENUM_PLAYBACK_PROGRESS);
    }

    /**
     * A delay of -1000.0 marks that no delay was found; the message explains why and may be null
     * on success.
     */
    private void reportCalibration(double delay, String errorMessage) {
        Result.StateEnum state = Result.StateEnum.STATE_ENUM_CALIBRATION_RESULT;
        state.setValue(delay);
        state.setMessage(errorMessage);
        postState(state);
    }

    private void reportDspDelay(int delay) {
        Result.StateEnum state = Result.StateEnum.STATE_ENUM_DSP_DELAY_SUCCESS;
        state.setValue(delay);
        postState(state);
    }

    /**
     * LiveData.setValue must run on the main thread, so this is called only from task pre/post
     * callbacks and controller events, never from doInBackground.
     */
    private void postState(Result.StateEnum state) {
        stateLiveData.setValue(new Result(state));
    }

    /**
     * Events for other zones, and all other event types, are ignored.
     */
    @Override
    public void onZoneEvent(ControllerEvent event, String hostId, ZoneId zoneId) {
        switch (event) {
            case STATE_PAIRED:
                if (zoneId == ZoneId.ZONE_3) {
                    /*
                       The pairing task waiting for this zone to pair to the selected device
                       has succeeded.  Cancel the counter.
                     */
                    postState(Result.StateEnum.STATE_ENUM_PAIRING_SUCCESS);
                    pairingTask.cancel2(true);
                    pairingTask = null;

                    // Store current volume and set the paired speaker's volume for the test signal
                    pairedVolume = controller.getVolume(ZoneId.ZONE_3);
                    // 40 is the fixed test-signal volume; the original level is put back in
                    // onPlaybackSuccess.
                    controller.setVolume(40, ZoneId.ZONE_3);
                    prepareSignalTask = startPrepareSignal();
                }
                break;
            case FOUND_DEVICES:
                // Only while unpairAllZones is waiting: the device list is scanned for a group
                // paired to the same host as the selected device. The first match clears the flag
                // and reports the sync helper as ready.
                if (unpairing) {
                    List<DeviceGroup> groups = controller.getDeviceGroups();
                    if (groups != null) {
                        for (DeviceGroup group : groups) {
                            // Compares paired host IDs rather than object identity, because the
                            // groups are re-read from the controller after unpairing.
                            if (device.getPairedHostId().equals(group.getPairedHostId())) {
                                unpairing = false;
                                postState(Result.StateEnum.STATE_ENUM_SYNC_HELPER_READY);
                                break;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Issues a pair request for ZONE_3 and polls for success once per second, up to maxCount
     * times. With maxCount 25 the wait is roughly 25 seconds. Success is normally signalled by the
     * STATE_PAIRED event, which cancels this task.
     */
    private final class PairingTask extends MediumPriorityAsyncTask<Void, Void, Void> {
        private final int maxCount;
        private final DeviceGroup device;
        private int counter = 0;

        PairingTask(DeviceGroup device, int maxCount) {
            this.device = device;
            this.maxCount = maxCount;
        }

        @Override
        protected void onPreExecute2() {
            new StringBuilder()
                    .append("Attempt pair to [")
                    .append(device.getSelectedName())
                    .append("]");
            // A ControllerException from the pair request is ignored, so the polling loop below
            // still runs and ends in onPairingFailed if pairing never happens.
            try {
                controller.pairZone(device, ZoneId.ZONE_3);
            } catch (DeviceGroup.ControllerException e) {
            }
            postState(Result.StateEnum.STATE_ENUM_PAIRING_PROGRESS);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each pass sleeps 1000 ms before checking, so the first check happens one second
            // after the pair request.
            while (!isCancelled() && counter < maxCount) {
                new StringBuilder()
                        .append("PairingCounterTask - ")
                        .append("Counter [")
                        .append(counter)
                        .append("]");
                SystemClock.sleep(1000L);
                if (controller.isZonePaired(ZoneId.ZONE_3)) {
                    new StringBuilder()
                            .append("Paired to device [")
                            .append(device)
                            .append("] ")
                            .append("Cancel PairingCounterTask");
                    // The task cancels itself when polling sees the zone paired, in case the
                    // STATE_PAIRED event has not yet done so.
                    cancel2(true);
                }
                counter++;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onPairingFailed(result);
        }

        // Fail in case the controller doesn't pair in time
        protected void onPairingFailed(Void result) {
            // Runs from onPostExecute when the loop finishes. The task field is cleared and ZONE_3
            // unpaired with a controller restart before PAIRING_FAILED is posted.
            new StringBuilder()
                    .append("Pairing failed ")
                    .append(" for device [")
                    .append(device.getSelectedName())
                    .append("]");
            pairingTask = null;
            removeZoneAndRestart(ZoneId.ZONE_3);
            postState(Result.StateEnum.STATE_ENUM_PAIRING_FAILED);
        }
    }

    /**
     * Builds the test signal and an RTP sender aimed at the selected device's address off the main
     * thread, then starts recording and playback together.
     */
    private final class PrepareSignalTask extends MediumPriorityAsyncTask<Void, Void, Void> {
        SolroviaRtpSender sender;
        short[] signal;

        PrepareSignalTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            signal = SignalProcessing.createSignal(500, 2);
            String address = controller.getDeviceAddress(device);
            int bitDepth = AutoDelayDeviceFilter.toBitDepth(2);
            // The sender is set up for 48000 Hz, the same rate RecordTask records at and
            // CalibrationTask assumes. The 800 passed here is the value subtracted in
            // onCalibrationComplete.
            sender = new SolroviaRtpSender(
                    address,
                    48000,
                    bitDepth, 2,
                    800);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onSignalReady(result);
        }

        /**
         * The task field is cleared first so onCleared no longer treats this step as running.
         */
        protected void onSignalReady(Void result) {
            prepareSignalTask = null;
            if (signal != null) {
                // Recording is launched before playback so the microphone is capturing when the
                // signal plays. The two start timestamps they record are later compared in
                // onCalibrationComplete.
                recordTask = startRecording();
                playSignalTask = startPlayback(signal, sender);
            } else {
                onPlaybackFailed();
            }
        }
    }

    /**
     * Captures mono 16-bit audio at 48000 Hz into a cache WAV file until stopRecording is called.
     * It also stores the recording start time in recordStartNanos on the same time base as
     * currentTimeMillis, expressed in nanoseconds.
     */
    private final class RecordTask extends PriorityAsyncTask<Void, Void, Boolean> {

        private short[] buffer;
        /**
         * Cleared by any setup failure or by stopRecording. The read loop checks it under the
         * task's monitor, and stopRecording writes it under the same monitor.
         */
        private boolean recordingOk = true;
        private String errorMessage;
        /**
         * Set by stopRecording(true). It turns a stop request into a false result, so no
         * calibration runs.
         */
        private boolean stopRequested = false;

        private File file;
        private byte[] byteBuffer;
        private AudioRecord recorder;
        private BufferedOutputStream output;
        // Clock offset between System.nanoTime() and System.currentTimeMillis() in nanosecond
        private final AtomicLong clockOffsetNanos = new AtomicLong();

        RecordTask() {
        }

        @Override
        protected int getPriority() {
            return 5;
        }

        @Override
        protected void onPreExecute2() {
            // getMinBufferSize returns a size in bytes, or a negative error code.
            int minBufSize = AudioRecord.getMinBufferSize(
                    48000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            // On an error code, 96000 is used instead, which the log text describes as twice the
            // sample rate.
            if (minBufSize == AudioRecord.ERROR || minBufSize == AudioRecord.ERROR_BAD_VALUE) {
                new StringBuilder()
                        .append("Unable to fetch buffer size ")
                        .append("[")
                        .append(minBufSize)
                        .append("] ")
                        .append("fallback to")
                        .append("twice of sample rate");

                // Reset the value
                minBufSize = 96000;
            }

            new StringBuilder()
                    .append("buffsize = [ ").append(minBufSize).append(" ] ");

            // Sizes the short buffer in samples using the byte count, and the byte buffer at two
            // bytes per 16-bit sample.
            buffer = new short[minBufSize];
            byteBuffer = new byte[minBufSize * 2];
            recorder = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    48000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufSize);
            // Only an initialized recorder goes on to create the output file. Any failure sets
            // recordingOk false and leaves errorMessage for onRecordingComplete.
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                postState(Result.StateEnum.STATE_ENUM_RECORDING_STOP);
                file = CalibrationFileUtils
                        .getCacheFile(AutoDelayCalibrationProgressViewModel.this.getApplication(),
                                "garrabex_sync_helper_record.wav");
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    new StringBuilder()
                            .append("File [")
                            .append(file.getAbsolutePath())
                            .append("] ")
                            .append("creation failed");
                    errorMessage = "record.wav creation failed";
                    recordingOk = false;
                }
                new StringBuilder()
                        .append("File [")
                        .append(file.getAbsolutePath())
                        .append("] ")
                        .append("exists [")
                        .append(recordingOk)
                        .append("]");
                if (recordingOk) {
                    output = null;
                    try {
                        output = new BufferedOutputStream(
                                new FileOutputStream(file.getAbsolutePath()));
                        postState(Result.StateEnum.STATE_ENUM_RECORDING_START);
                    } catch (FileNotFoundException e) {
                        postState(Result.StateEnum.STATE_ENUM_RECORDING_FAILED);
                        errorMessage = "record.wav not found to save recorded audio";
                        recordingOk = false;
                    }
                }
            } else {
                postState(Result.StateEnum.STATE_ENUM_RECORDING_FAILED);
                errorMessage = "Audio Record initialize failed";
                recordingOk = false;
                cancel2(true);
            }
            // On failure the recorder is released here, because doInBackground skips the whole
            // loop when recordingOk is false.
            if (!recordingOk) {
                recorder.release();
            }
            // Sample the offset between System.nanoTime() and System.currentTimeMillis()
            // 50 times and keep the median value.
            final long[] samples = new long[50];
            // Each sample is nanoTime minus currentTimeMillis scaled to nanoseconds. Taking the
            // median of the 50 sorted values (index 25) discards outliers where the thread was
            // interrupted between the two calls.
            for (int i = 0; i < samples.length; i++) {
                samples[i] = System.nanoTime() - System.currentTimeMillis() * 1000000;
            }
            Arrays.sort(samples);
            new StringBuilder()
                    .append("Clock - nanoTime() and currentTimeMillis() - median offset = ")
                    .append(samples[samples.length/2]);
            clockOffsetNanos.set(samples[samples.length/2]);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // readOk carries the result out of the method, while recordingOk acts as the loop's
            // stop flag.
            boolean readOk = recordingOk;
            if (readOk) {
                try {
                    SignalProcessing.writeWavHeader(
                            output,
                            AutoDelayDeviceFilter.toChannelCount(16),
                            48000,
                            AutoDelayDeviceFilter.toBitDepth(2));
                } catch (IOException e) {
                    recordingOk = false;
                    readOk = false;
                    errorMessage = "record.wav write header failed";
                }
                // The previous thread priority is saved so it can be restored after recording
                // ends, and the thread runs at audio priority while reading.
                int currentPriority =
                        Process.getThreadPriority(Process.myTid());
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                // Audio is collected in memory and written to the file once after the loop, so no
                // file writes happen between reads.
                ByteArrayOutputStream mem = new ByteArrayOutputStream();

                recorder.startRecording();
                boolean firstPacket = false;
                // The loop ends on a stop request, on setup failure, or on a read error.
                while (true) {
                    synchronized(this) {
                        if (!recordingOk) {
                            // A discard request turns the result false. A plain stop keeps readOk
                            // as it was, so the captured audio goes on to calibration.
                            if (stopRequested) {
                                readOk = false;
                            }
                            break;
                        }
                    }
                    // read returns the number of 16-bit samples read, or one of the negative error
                    // codes tested below.
                    int readFrames = recorder.read(buffer, 0, buffer.length);
                    if (readFrames == AudioRecord.ERROR_INVALID_OPERATION ||
                            readFrames == AudioRecord.ERROR_BAD_VALUE ||
                            readFrames == AudioRecord.ERROR_DEAD_OBJECT ||
                            readFrames == AudioRecord.ERROR) {
                        new StringBuilder()
                                .append("Byte read failed with ")
                                .append("[")
                                .append(readFrames)
                                .append("]");
                        errorMessage = "recorded buffer failed ["+ readFrames +"]";
                        readOk = false;
                        break;
                    } else {
                        // The timestamp from System.nanoTime() when record began
                        // is the timestamp of the first frame minus the packet duration in nanoseconds
                        if (!firstPacket) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                AudioTimestamp timestamp = new AudioTimestamp();
                                recorder.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC);
                                // AudioTimestamp.TIMEBASE_MONOTONIC = CLOCK_MONOTONIC
                                final long firstFrameNanoTime = timestamp.nanoTime - clockOffsetNanos.get();
                                // Example: a first read of 4800 frames gives 4800 × 1,000,000,000
                                // / 48000 = 100,000,000 ns, so the start is placed 100 ms before
                                // the first frame's timestamp.
                                final long packetDurationNanos = readFrames * 1000000000L / 48000L;
                                final long nanoTimeRecStart = firstFrameNanoTime - packetDurationNanos;
                                recordStartNanos.set(nanoTimeRecStart);
                                new StringBuilder()
                                        .append("packet duration = [")
                                        .append(((readFrames * 1000.0) / 48000.0))
                                        .append("]");
                                firstPacket = true;
                            } else {
                                // If AudioTimestamp isn't available, just use System.nanoTime()
                                final long now = System.nanoTime() - clockOffsetNanos.get();
                                final long packetDurationNanos = readFrames * 1000000000L / 48000L;
                                final long nanoTimeRecStart = now - packetDurationNanos;
                                recordStartNanos.set(nanoTimeRecStart);
                                new StringBuilder()
                                        .append("packet duration = [")
                                        .append(((readFrames * 1000.0) / 48000.0))
                                        .append("]");
                                firstPacket = true;
                            }
                        }
                        // The readFrames differ on every run for AudioRecord::read so copy only
                        // bytes corresponding to the number of frames read from buffer to byteBuffer
                        ByteBuffer.wrap(byteBuffer).order(
                                ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buffer);
                        // Only readFrames × 2 bytes are kept, which is two bytes per mono 16-bit
                        // frame.
                        mem.write(byteBuffer, 0, (readFrames * 2));
                    }
                }
                // Buffered audio is written after the header that was emitted before the loop.
                // Each I/O failure below sets its own errorMessage, so the last failure wins.
                try {
                    mem.writeTo(output);
                } catch (IOException e) {
                    errorMessage = "Unable to write to a record.wav";
                    readOk = false;
                }
                try {
                    output.close();
                } catch (IOException e) {
                    errorMessage = "Unable to close record.wav";
                    readOk = false;
                }
                // The recorder is stopped and released only after the stream is closed, and before
                // the header is patched.
                recorder.stop();
                recorder.release();
                try {
                    // Rewrites the header's chunk sizes now that the file length is known, since
                    // the header was written before any data.
                    SignalProcessing.updateWavHeader(file);
                } catch (IOException e) {
                    errorMessage = "Unable to update header with chunk size in record.wav";
                    readOk = false;
                }
                // Restores the priority saved before recording started.
                Process.setThreadPriority(currentPriority);
            }
            return readOk;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onRecordingComplete(result);
        }

        // After reading the complete record wav, calibrate it
        protected void onRecordingComplete(Boolean result) {
            // The field is cleared before calibration starts, so onPlaybackFailed and onCleared no
            // longer try to stop this task.
            recordTask = null;
            new StringBuilder()
                    .append("Recording task completed ")
                    .append("[").append(result).append("]");
            postState(Result.StateEnum.STATE_ENUM_RECORDING_STOP);
            // Calibration reads the file written above. On failure the -1000.0 sentinel is
            // reported with the recording error message.
            if (result) {
                calibrationTask = startCalibration(file.getAbsolutePath(), false);
            } else {
                reportCalibration(-1000.0, errorMessage);
            }
        }

        /**
         * Synchronized with the check in the read loop, so the loop sees both flags together. The
         * loop exits at its next check after the current read returns.
         */
        synchronized void stopRecording(boolean discard) {
            recordingOk = false;
            stopRequested = discard;
        }
    }

    /**
     * Sets a DSP delay on the device off the main thread. The outcome goes to one of two
     * callbacks, which is how both the flow start and the final result step move on.
     */
    private class DspDelayTask extends MediumPriorityAsyncTask<Void, Void, Boolean> {
        private final DeviceGroup device;
        private final int delay;
        private final Runnable onSuccess;
        private final Runnable onFailure;

        DspDelayTask(DeviceGroup device, int delay, Runnable onSuccess, Runnable onFailure) {
            this.device = device;
            this.delay = delay;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        @Override
        protected void onPreExecute2() {
            postState(Result.StateEnum.STATE_ENUM_DSP_DELAY_PROGRESS);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // isSet stays false if setDspDelay throws, so the failure callback runs.
            boolean isSet = false;
            int i = 0;
            // After removeZoneAndRestart the device may not be listed yet. This waits up
            // to 50 × 100 ms = 5 s and sends the DSP delay even if the device never appears.
            while (i < 50 && controller.findDevice(this.device.getPairedHostId()) == null) {
                SystemClock.sleep(100);
                i++;
            }
            try {
                isSet = controller.setDspDelay(this.device, this.delay);
            } catch (DeviceGroup.ControllerException e) {
            }
            return isSet;
        }

        @Override
        protected void onPostExecute(Boolean isSet) {
            // The field is cleared before the callback runs, so a callback that starts another DSP
            // delay task can store it in dspDelayTask.
            dspDelayTask = null;
            super.onPostExecute(isSet);
            if (isSet) {
                onSuccess.run();
            } else {
                onFailure.run();
            }
        }
    }

    /**
     * Each start helper creates a task, executes it right away and returns it so the caller can
     * keep it for cancellation.
     */
    private CalibrationTask startCalibration(String pathname, boolean saveNormalized) {
        CalibrationTask task = new CalibrationTask(pathname, saveNormalized);
        task.execute();
        return task;
    }

    private PlaySignalTask startPlayback(short[] signal, SolroviaRtpSender sender) {
        PlaySignalTask task = new PlaySignalTask(signal, sender);
        task.execute();
        return task;
    }

    private PrepareSignalTask startPrepareSignal() {
        PrepareSignalTask task = new PrepareSignalTask();
        task.execute();
        return task;
    }

    private RecordTask startRecording() {
        RecordTask task = new RecordTask();
        task.execute();
        return task;
    }

    /**
     * Also stores the task in dspDelayTask itself, so callers that assign the return value store
     * the same instance.
     */
    private DspDelayTask startDspDelay(DeviceGroup device, final int delay,
                                       Runnable onSuccess, Runnable onFailure) {
        dspDelayTask = new DspDelayTask(device, delay, onSuccess, onFailure);
        dspDelayTask.execute();
        return dspDelayTask;
    }

    /**
     * Cross-correlates the recorded WAV against a reference sine to find the delay of the signal
     * in the recording. The result is in the unit that onCalibrationComplete scales by 1E06 to get
     * microseconds, or -1000.0 when nothing was found.
     */
    private final class CalibrationTask extends PriorityAsyncTask<Void, Void, Double> {

        private final boolean saveNormalized;
        private InputStream input;
        private String errorMessage;
        CalibrationTask(String pathname, boolean saveNormalized) {
            this.saveNormalized = saveNormalized;
            // The file is opened in the constructor, on the calling thread. If it is missing,
            // input stays null and doInBackground returns -1000.0 with this message.
            try {
                input = new BufferedInputStream(new FileInputStream(pathname));
            } catch (FileNotFoundException e) {
                errorMessage = "record.wav file not found";
                input = null;
            }
        }

        @Override
        protected int getPriority() {
            return 5;
        }

        @Override
        protected void onPreExecute2() {
            postState(Result.StateEnum.STATE_ENUM_CALIBRATION_PROGRESS);
        }

        @Override
        protected Double doInBackground(Void... voids) {
            // Starts at the not-found sentinel, so every early exit reports failure.
            double delay = -1000.0;
            if (input != null) {
                short[] sine = SignalProcessing.createSineWave(500);
                short[] recorded = SignalProcessing.readSamples(input);
                if (sine != null && recorded != null) {
                    // reduceRange returns the amplitude range of the recording, which is used as
                    // the divisor for normalization.
                    final int range = SignalProcessing.reduceRange(
                            recorded, 128);
                    // Scales the recording so its range fills the full integer range of the target
                    // bit depth, computed as (2^bits − 1) / range.
                    final float normFactor =
                            (float) ((int) Math.pow(2.0, AutoDelayDeviceFilter.toBitDepth(2)) - 1) / range;
                    new StringBuilder()
                            .append("Reduced Recorded Audio Range is [")
                            .append(range)
                            .append("] Normalize Factor [")
                            .append(normFactor)
                            .append("]");
                    // Normalization runs in place on the RenderScript context created by
                    // startCalibrationFlow, so clearState or releaseRecordingFile must not run
                    // before this point.
                    SignalProcessing.normalize(recorded, normFactor, renderScript);
                    if (saveNormalized) {
                        try {
                            SignalProcessing.saveWav(
                                    AutoDelayCalibrationProgressViewModel.this.getApplication(),
                                    "norm.wav", recorded);
                        } catch (IOException e) {
                        }
                    }
                    new StringBuilder()
                            .append("Calibration started ")
                            .append("Source [")
                            .append(sine.length)
                            .append("] ")
                            .append("Destination [")
                            .append(recorded.length)
                            .append("]");
                    // correlate returns -1000.0 when the pattern is not found, which is the same
                    // sentinel this method uses for every failure.
                    delay = SignalProcessing.correlate(getApplication(), sine, recorded, renderScript);
                    if (delay == -1000.0) {
                        errorMessage = "Pattern not found";
                    }
                    new StringBuilder()
                            .append("Calibration Finished [").append(delay).append("]");
                } else {
                    if (sine == null) {
                        errorMessage = "Unable to extract source sine wave";
                    } else {
                        errorMessage = "Unable to extract recorded sine wave";
                    }
                }
                // The input is closed whether or not correlation succeeded.
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            return delay;
        }

        @Override
        protected void onPostExecute(Double result) {
            onCalibrationComplete(result);
        }

        /**
         * Worked example: delay 1.25 gives delayMicro 1,250,000. If playback started 300 ms after
         * recording, recordingDiff is 300,000 µs and the compensation is 950,000 µs. That is 950
         * ms, minus 800, so a DSP delay of 150 ms is sent.
         */
        protected void onCalibrationComplete(final Double delay) {
            // The WAV and RenderScript contexts are released before the result is handled, whether
            // or not the task was cancelled.
            releaseRecordingFile();
            // A cancelled calibration reports nothing and sets no delay.
            if (!isCancelled()) {
                reportCalibration(delay, errorMessage);
                if (delay != -1000.0) {
                    // Multiplying by 1E06 and casting truncates toward zero, so fractional
                    // microseconds are dropped.
                    final long delayMicro = (long) (delay * 1E06);
                    final long playbackNanos = playbackStartNanos.get();
                    final long recordNanos = recordStartNanos.get();
                    // Both timestamps are in nanoseconds, so dividing by 1000 gives microseconds.
                    // The value is positive when playback started after recording.
                    final long recordingDiff = (playbackNanos - recordNanos) / 1000;
                    // Subtracting the lag between recording start and playback start leaves the
                    // time from playback start to the signal being heard.
                    final long playbackCompensation =  delayMicro - recordingDiff;
                    // Subtract the 800 ms sender buffer from the playback compensation
                    // to get the DSP delay in milliseconds.
                    final double dspDelayMs = (double) playbackCompensation / 1000.0 - 800.0;
                    new StringBuilder()
                            .append("Recording Diff is [").append(recordingDiff).append("]");
                    new StringBuilder()
                            .append("Set a DSP delay of [").append(dspDelayMs).append("] milli-seconds");
                    // (int) truncates toward zero, for example 150.9 becomes 150 and -20.4 becomes
                    // -20. The same truncated value is sent and reported.
                    dspDelayTask = startDspDelay(device, (int) dspDelayMs, new Runnable() {
                        @Override
                        public void run() {
                            reportDspDelay((int) dspDelayMs);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            postState(Result.StateEnum.STATE_ENUM_DSP_DELAY_FAILED);
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends the prepared signal through the RTP sender on a background thread and passes the
     * shared playbackStartNanos holder to sendRtp. onCalibrationComplete later reads that holder
     * against recordStartNanos.
     */
    private final class PlaySignalTask extends MediumPriorityAsyncTask<Void, Void, PlaybackError> {
        private final short[] signal;
        private final SolroviaRtpSender sender;

        PlaySignalTask(short[] signal, SolroviaRtpSender sender) {
            this.signal = signal;
            this.sender = sender;
        }

        @Override
        protected void onPreExecute2() {
            onPlaybackProgress();
        }

        @Override
        protected PlaybackError doInBackground(Void... voids) {
            // The call blocks in the background for the whole send and returns NO_ERROR on
            // success.
            return playerManager.sendRtp(
                    this.signal,
                    this.sender,
                    playbackStartNanos);
        }

        @Override
        protected void onPostExecute(PlaybackError result) {
            onPlaybackComplete(result);
        }

        /**
         * Any result other than NO_ERROR is treated as a failure, and on failure the recording is
         * discarded.
         */
        protected void onPlaybackComplete(PlaybackError result) {
            playSignalTask = null;
            if (result == PlaybackError.NO_ERROR) {
                onPlaybackSuccess();
            } else {
                onPlaybackFailed();
            }
        }
    }

    /**
     * Used wherever one zone is released and the controller must be running again for the next
     * step.
     */
    private void removeZoneAndRestart(ZoneId zoneId) {
        removeZone(zoneId, true);
    }

    /**
     * Unpairing several zones passes false and restarts once at the end, as unpairAllZones does.
     */
    private void removeZone(ZoneId zoneId, boolean restartController) {
        controller.unpairZone(zoneId);
        if (restartController) {
            startControllerIfIdle();
        }
    }

    private void startControllerIfIdle() {
        // The controller is started only when getControllerState returns 0.
        if (controller.getControllerState() == 0) {
            controller.startController();
        }
    }

    /**
     * Reports RenderScript runtime errors, with the message and error number, through DebugLogger
     * as a Throwable.
     */
    private static class RenderScriptErrorHandler extends RenderScript.RSErrorHandler {
        @Override
        public void run() {
            DebugLogger.logException(new Throwable(mErrorMessage +
                    " ErrorNum [" + mErrorNum + "]"));
        }
    }

    /**
     * Each zone is checked separately. Non-short-circuit |= ensures every paired zone is unpaired,
     * not just the first one found.
     */
    public void unpairAllZones() {
        boolean unPaired  = removeZoneIfPaired(ZoneId.ZONE_0);
        unPaired |= removeZoneIfPaired(ZoneId.ZONE_1);
        unPaired |= removeZoneIfPaired(ZoneId.ZONE_2);
        unPaired |= removeZoneIfPaired(ZoneId.ZONE_3);

        // When any zone was unpaired, readiness is reported later by onZoneEvent once
        // FOUND_DEVICES lists the selected device again.
        unpairing = unPaired;

        if (unPaired) {
            postState(Result.StateEnum.STATE_ENUM_UNPAIR_ZONES_PROGRESS);
        } else {
            postState(Result.StateEnum.STATE_ENUM_SYNC_HELPER_READY);
        }

        // The controller restart is called once after all zones are handled, whether or not any
        // were unpaired.
        startControllerIfIdle();
    }

    /**
     * Returns true only if the zone was paired and has now been unpaired. The controller is not
     * restarted here.
     */
    private boolean removeZoneIfPaired(ZoneId zone) {
        boolean isUnpaired = false;
        if (controller.isZonePaired(zone)) {
            removeZone(zone, false);
            isUnpaired = true;
        }
        return isUnpaired;
    }
}
