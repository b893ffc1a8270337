package com.solrovia.garrabex.directstream;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sends raw PCM samples to one speaker as an RTP stream (L16/L24, big-endian payload).
 */
public class SolroviaRtpSender {

    /** The speaker's RTP port. */
    public static int rtpPort = 5004;

    private static final int PAYLOAD_TYPE = 96;

    private final String address;
    private final int sampleRate;
    private final int bitDepth;
    private final int channels;
    private final int framesPerPacket;
    private final int ssrc = (int) System.nanoTime();
    private int sequence;
    private long timestamp;

    public SolroviaRtpSender(String address, int sampleRate, int bitDepth, int channels, int framesPerPacket) {
        this.address = address;
        this.sampleRate = sampleRate;
        this.bitDepth = bitDepth;
        this.channels = channels;
        this.framesPerPacket = framesPerPacket;
    }

    public String getAddress() {
        return address;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Sends the interleaved samples, paced at the sample rate.
     *
     * @return the wall-clock time (System.currentTimeMillis() in nanoseconds) at which the first packet left
     */
    public long send(short[] samples) throws IOException {
        int bytesPerSample = bitDepth / 8;
        int samplesPerPacket = framesPerPacket * channels;
        long packetNanos = framesPerPacket * 1000000000L / sampleRate;
        long start = 0;
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress host = InetAddress.getByName(address);
            for (int offset = 0; offset < samples.length; offset += samplesPerPacket) {
                int count = Math.min(samplesPerPacket, samples.length - offset);
                ByteBuffer packet = ByteBuffer.allocate(12 + count * bytesPerSample).order(ByteOrder.BIG_ENDIAN);
                packet.put((byte) 0x80);
                packet.put((byte) ((offset == 0 ? 0x80 : 0) | PAYLOAD_TYPE));
                packet.putShort((short) sequence++);
                packet.putInt((int) timestamp);
                packet.putInt(ssrc);
                for (int i = 0; i < count; i++) {
                    short sample = samples[offset + i];
                    packet.putShort(sample);
                    if (bytesPerSample == 3) {
                        packet.put((byte) 0);
                    }
                }
                long now = System.nanoTime();
                if (start == 0) {
                    start = now;
                } else {
                    long due = start + (offset / samplesPerPacket) * packetNanos;
                    if (due > now) {
                        try {
                            Thread.sleep((due - now) / 1000000L, (int) ((due - now) % 1000000L));
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new IOException("interrupted", e);
                        }
                    }
                }
                socket.send(new DatagramPacket(packet.array(), packet.position(), host, rtpPort));
                timestamp += count / channels;
            }
        }
        return start - System.nanoTime() + System.currentTimeMillis() * 1000000L;
    }
}
