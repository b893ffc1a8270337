package stubs.speakers;

import android.media.AudioRecord;
import android.media.AudioTimestamp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Stand-in for the phone's microphone (a shadow of AudioRecord, in place of Robolectric's ShadowAudioRecord) in the
 * room with one simulated speaker, and for that speaker's sound output. The speaker takes the stereo 16-bit RTP
 * stream the app sends to its address, on the port this stand-in listens on, and plays each stream out 800 ms (its
 * playout buffer) plus its own latency plus its DSP delay setting after the stream's first packet arrived. The
 * microphone records, in real time from its start, the left channel of what the speaker plays (silence otherwise),
 * and gives timestamps on System.nanoTime(), the clock it records on.
 */
@Implements(AudioRecord.class)
public class ShadowMicrophone {

    private static final int SAMPLE_RATE = 48000;
    private static final long BUFFER_NANOS = 800000000L;

    private static DatagramSocket socket;
    private static SimulatedSpeakers.Speaker speaker;
    private static int latencyMs;
    /** System.nanoTime() at which the current stream's first packet arrived; 0 before any stream. */
    private static long streamStartNanos;
    /** The left channel of the current stream, by frame (the RTP timestamp). */
    private static short[] played = new short[0];

    private long startNanos;
    private long position;

    /**
     * Puts the microphone in the room with the speaker, whose own latency is latencyMs, and returns the port its
     * stream is to be sent to.
     */
    public static synchronized int inRoomWith(SimulatedSpeakers.Speaker inRoom, int ownLatencyMs) throws Exception {
        speaker = inRoom;
        latencyMs = ownLatencyMs;
        streamStartNanos = 0;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(inRoom.address), 0));
        final DatagramSocket listening = socket;
        Thread receiver = new Thread(() -> {
            byte[] buffer = new byte[65536];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    listening.receive(packet);
                    play(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
                }
            } catch (Exception closed) {
                // the room was left
            }
        }, "simulated speaker RTP");
        receiver.setDaemon(true);
        receiver.start();
        return socket.getLocalPort();
    }

    /** Takes the microphone out of the room and stops the speaker listening. */
    public static synchronized void leaveRoom() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        speaker = null;
        played = new short[0];
    }

    private static synchronized void play(ByteBuffer packet) {
        boolean marker = (packet.get(1) & 0x80) != 0;
        int frame = packet.getInt(4);
        if (marker) {
            streamStartNanos = System.nanoTime();
            played = new short[0];
        }
        int frames = (packet.limit() - 12) / 4;
        if (played.length < frame + frames) {
            played = java.util.Arrays.copyOf(played, frame + frames);
        }
        for (int i = 0; i < frames; i++) {
            played[frame + i] = packet.getShort(12 + 4 * i);
        }
    }

    /** What the microphone hears at that System.nanoTime(). */
    private static synchronized short heardAt(long nanos) {
        if (speaker == null || streamStartNanos == 0) {
            return 0;
        }
        String dspDelay = speaker.settings.get("playbackCommand1");
        long delayNanos = BUFFER_NANOS + (latencyMs + (dspDelay == null ? 0 : Integer.parseInt(dspDelay))) * 1000000L;
        long frame = (nanos - streamStartNanos - delayNanos) * SAMPLE_RATE / 1000000000L;
        return frame >= 0 && frame < played.length ? played[(int) frame] : 0;
    }

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        // 100 ms of 16-bit samples, in bytes
        return sampleRateInHz / 10 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        startNanos = System.nanoTime();
        position = 0;
        return 0;
    }

    @Implementation
    protected int native_read_in_short_array(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        long end = startNanos + (position + sizeInShorts) * 1000000000L / SAMPLE_RATE;
        long wait = end - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        }
        for (int i = 0; i < sizeInShorts; i++) {
            audioData[offsetInShorts + i] = heardAt(startNanos + (position + i) * 1000000000L / SAMPLE_RATE);
        }
        position += sizeInShorts;
        return sizeInShorts;
    }

    @Implementation
    protected int native_get_timestamp(AudioTimestamp outTimestamp, int timebase) {
        outTimestamp.framePosition = position;
        outTimestamp.nanoTime = startNanos + position * 1000000000L / SAMPLE_RATE;
        return 0;
    }
}
