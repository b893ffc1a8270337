package com.solrovia.garrabex.autodelaycalibration;

import android.content.Context;
import android.renderscript.RenderScript;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Signal helpers of the delay calibration: the test tone the speaker plays, the WAV file the microphone recording is
 * written to, and the cross-correlation that finds the tone in the recording. Audio is 16-bit PCM at 48 kHz.
 */
abstract class SignalProcessing {
    static final int SAMPLE_RATE = 48000;
    /** Length of the test tone. */
    static final int TONE_MS = 200;
    /** Correlation below this (normalised, 0..1) means the tone is not in the recording. */
    static final double MIN_CORRELATION = 0.3;

    private static final int WAV_HEADER_SIZE = 44;

    /**
     * The reference tone: a Hann-windowed sine of the given frequency, mono.
     */
    static short[] createSineWave(int frequency) {
        int count = SAMPLE_RATE * TONE_MS / 1000;
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            double window = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (count - 1));
            samples[i] = (short) Math.round(0.8 * Short.MAX_VALUE * window * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
        }
        return samples;
    }

    /**
     * The tone as the speaker plays it: {@link #createSineWave} on both channels, interleaved, then a second of
     * silence, so that the sending (which ends the recording) lasts until the speaker has played the tone.
     */
    static short[] createSignal(int frequency, int encoding) {
        AutoDelayDeviceFilter.toBitDepth(encoding);
        short[] mono = createSineWave(frequency);
        short[] stereo = new short[(mono.length + SAMPLE_RATE) * 2];
        for (int i = 0; i < mono.length; i++) {
            stereo[2 * i] = mono[i];
            stereo[2 * i + 1] = mono[i];
        }
        return stereo;
    }

    /**
     * Writes a PCM WAV header with zero sizes; {@link #updateWavHeader} fills them in once the data is written.
     */
    static void writeWavHeader(OutputStream out, int channels, int sampleRate, int bitDepth) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'R', 'I', 'F', 'F'}).putInt(0).put(new byte[]{'W', 'A', 'V', 'E'});
        header.put(new byte[]{'f', 'm', 't', ' '}).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * bitDepth / 8)
                .putShort((short) (channels * bitDepth / 8)).putShort((short) bitDepth);
        header.put(new byte[]{'d', 'a', 't', 'a'}).putInt(0);
        out.write(header.array());
    }

    /**
     * Sets the RIFF and data chunk sizes of a WAV file from its length.
     */
    static void updateWavHeader(File file) throws IOException {
        try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
            long length = wav.length();
            ByteBuffer size = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            wav.seek(4);
            wav.write(size.putInt(0, (int) (length - 8)).array());
            wav.seek(40);
            wav.write(size.putInt(0, (int) (length - WAV_HEADER_SIZE)).array());
        }
    }

    /**
     * The samples of a 16-bit WAV stream, or null when it holds none.
     */
    static short[] readSamples(InputStream in) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            byte[] data = bytes.toByteArray();
            if (data.length <= WAV_HEADER_SIZE + 1) {
                return null;
            }
            short[] samples = new short[(data.length - WAV_HEADER_SIZE) / 2];
            ByteBuffer.wrap(data, WAV_HEADER_SIZE, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return samples;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The peak-to-peak range of the samples once the given number of most extreme samples at each end is left out,
     * so a few clicks do not set the range.
     */
    static int reduceRange(short[] samples, int discard) {
        short[] sorted = samples.clone();
        java.util.Arrays.sort(sorted);
        int low = Math.min(discard, sorted.length - 1);
        int high = Math.max(sorted.length - 1 - discard, low);
        return sorted[high] - sorted[low];
    }

    /**
     * Scales the samples in place by the factor, clipped to the 16-bit range.
     */
    static void normalize(short[] samples, float factor, RenderScript renderScript) {
        for (int i = 0; i < samples.length; i++) {
            float value = samples[i] * factor;
            samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
        }
    }

    /**
     * Saves mono samples as a WAV file in the app's files directory.
     */
    static void saveWav(Context context, String fileName, short[] samples) throws IOException {
        File file = new File(context.getFilesDir(), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            writeWavHeader(out, 1, SAMPLE_RATE, 16);
            ByteBuffer data = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            data.asShortBuffer().put(samples);
            out.write(data.array());
        }
        updateWavHeader(file);
    }

    /**
     * Where the source first appears in the recording, in seconds from the recording's start, by normalised
     * cross-correlation (through the FFT); -1000.0 when it is not found.
     */
    static double correlate(Context context, short[] source, short[] recorded, RenderScript renderScript) {
        if (source.length == 0 || recorded.length < source.length) {
            return -1000.0;
        }
        int size = Integer.highestOneBit(recorded.length + source.length - 1);
        if (size < recorded.length + source.length - 1) {
            size <<= 1;
        }
        double[] aRe = new double[size], aIm = new double[size], bRe = new double[size], bIm = new double[size];
        for (int i = 0; i < recorded.length; i++) {
            aRe[i] = recorded[i];
        }
        for (int i = 0; i < source.length; i++) {
            bRe[i] = source[i];
        }
        fft(aRe, aIm, false);
        fft(bRe, bIm, false);
        for (int i = 0; i < size; i++) {
            // recorded times the conjugate of source
            double re = aRe[i] * bRe[i] + aIm[i] * bIm[i];
            double im = aIm[i] * bRe[i] - aRe[i] * bIm[i];
            aRe[i] = re;
            aIm[i] = im;
        }
        fft(aRe, aIm, true);

        double sourceEnergy = 0;
        for (short s : source) {
            sourceEnergy += (double) s * s;
        }
        // energy of each recorded window of the source's length
        double windowEnergy = 0;
        for (int i = 0; i < source.length; i++) {
            windowEnergy += (double) recorded[i] * recorded[i];
        }
        double best = 0;
        int bestLag = -1;
        for (int lag = 0; lag + source.length <= recorded.length; lag++) {
            if (lag > 0) {
                double out = recorded[lag - 1];
                double in = recorded[lag + source.length - 1];
                windowEnergy += in * in - out * out;
            }
            double denominator = Math.sqrt(sourceEnergy * Math.max(windowEnergy, 0));
            if (denominator > 0) {
                double score = aRe[lag] / denominator;
                if (score > best) {
                    best = score;
                    bestLag = lag;
                }
            }
        }
        if (bestLag < 0 || best < MIN_CORRELATION) {
            return -1000.0;
        }
        return (double) bestLag / SAMPLE_RATE;
    }

    /** In-place radix-2 FFT; the inverse is scaled by 1/n. */
    private static void fft(double[] re, double[] im, boolean inverse) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = 2 * Math.PI / len * (inverse ? 1 : -1);
            double wRe = Math.cos(angle), wIm = Math.sin(angle);
            for (int i = 0; i < n; i += len) {
                double curRe = 1, curIm = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = i + k + len / 2;
                    double vRe = re[b] * curRe - im[b] * curIm;
                    double vIm = re[b] * curIm + im[b] * curRe;
                    re[b] = re[a] - vRe; im[b] = im[a] - vIm;
                    re[a] += vRe; im[a] += vIm;
                    double nextRe = curRe * wRe - curIm * wIm;
                    curIm = curRe * wIm + curIm * wRe;
                    curRe = nextRe;
                }
            }
        }
        if (inverse) {
            for (int i = 0; i < n; i++) {
                re[i] /= n;
                im[i] /= n;
            }
        }
    }
}
