package com.solrovia.garrabex.autodelaycalibration;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * Automatic delay calibration: the played tone is found in the microphone recording at its delay, through
 * the WAV file the calibration writes and reads back; a recording without the tone gives the no-result value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignalProcessingTest {

    private static short[] recording(int delayMs, boolean withTone) {
        short[] tone = SignalProcessing.createSineWave(500);
        short[] recorded = new short[48000];
        Random noise = new Random(1);
        int start = delayMs * 48;
        for (int i = 0; i < recorded.length; i++) {
            int value = (int) (noise.nextGaussian() * 300);
            if (withTone && i >= start && i - start < tone.length) {
                value += tone[i - start] / 4;
            }
            recorded[i] = (short) value;
        }
        return recorded;
    }

    private static short[] throughWav(short[] samples) throws Exception {
        File file = File.createTempFile("record", ".wav");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            SignalProcessing.writeWavHeader(out, 1, 48000, 16);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (short s : samples) {
                data.write(s & 0xff);
                data.write((s >> 8) & 0xff);
            }
            out.write(data.toByteArray());
        }
        SignalProcessing.updateWavHeader(file);
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(bytes.length - 8, (bytes[4] & 0xff) | (bytes[5] & 0xff) << 8 | (bytes[6] & 0xff) << 16);
        return SignalProcessing.readSamples(new ByteArrayInputStream(bytes));
    }

    @Test
    public void findsTheToneAtItsDelay() throws Exception {
        short[] recorded = throughWav(recording(237, true));
        int range = SignalProcessing.reduceRange(recorded, 128);
        SignalProcessing.normalize(recorded, 65535f / range, null);

        double delay = SignalProcessing.correlate(RuntimeEnvironment.getApplication(), SignalProcessing.createSineWave(500), recorded, null);

        assertEquals(0.237, delay, 0.001);
    }

    @Test
    public void noToneMeansNoResult() {
        assertEquals(-1000.0, SignalProcessing.correlate(RuntimeEnvironment.getApplication(),
                SignalProcessing.createSineWave(500), recording(100, false), null), 0.0);
    }
}
