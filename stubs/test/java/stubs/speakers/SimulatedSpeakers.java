package stubs.speakers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the speakers on the home network: a simulated speaker set described in
 * stubs/test/resources/stubs/speakers/speakers.json (ids, names, models, addresses on 127.0.0.x,
 * zones, capabilities, inputs, volumes and the tracks of each speaker's own source). It keeps the
 * state that the controller's commands change (pairing, links, stereo pairs, volume, transport, now playing,
 * names, groups, inputs, settings, surround setups, preset buttons) and answers from that state. Discovery works like the real
 * network: the phone's announcement arrives by UDP on port 10102 of the address the setting
 * "garrabex.broadcast.address" names (127.0.0.1 unless set) and the speakers answer
 * by connecting to the port the announcement names and sending one line that lists them.
 * ShadowSSLSocketJNI is the other half: it stands in for the native speaker protocol library.
 */
public final class SimulatedSpeakers {

    /** One simulated speaker and everything commands can change on it. */
    public static final class Speaker {
        public final String id;
        public final String model;
        public String family;
        public final String manufacturer;
        public final String address;
        public String version;
        public final List<String> capabilities = new ArrayList<>();
        public final List<String> inputs = new ArrayList<>();
        public final List<String[]> tracks = new ArrayList<>();
        public final Map<String, String> settings = new LinkedHashMap<>();
        public final List<String> groups = new ArrayList<>();
        /** The service groups among those, each group's name by the id the phone made it with. */
        public final Map<String, String> serviceGroups = new LinkedHashMap<>();
        public String name;
        public String zone;
        public String source;
        public String input;
        public int volume;
        public int volumeBeforeMute = -1;
        public boolean muted;
        public String linkedTo;
        public String pairedWith;
        public boolean playing;
        public boolean paused;
        public int trackIndex;
        public int positionSeconds;
        public boolean shuffle;
        public String repeat = "off";
        public int audioCues;
        public String nowPlayingTitle;
        public String nowPlayingArtist;
        public String nowPlayingAlbum;
        public boolean online = true;
        /** True while the speaker installs software; it announces itself updating meanwhile. */
        public volatile boolean updating;
        /** The stereo pair this speaker is in (its name), its side "l" or "r", and the other speaker's id. */
        public String stereoPair;
        public String stereoSide;
        public String stereoPartner;
        /** The proof key the speaker made for its last voice-service sign-in; it keeps it to redeem the code. */
        public String codeVerifier;
        /** The speaker's board type as the announcement carries it ("7" to "10" for the newer platform, "0" otherwise). */
        public final String board;
        /** The surround setup this speaker fronts: its own channel first, then the rear ones; empty without one. */
        public final List<SurroundChannel> surround = new ArrayList<>();
        /** The presets the speaker keeps on its preset buttons, by button number: each as the speaker reports it. */
        public final Map<Integer, List<String>> presets = new java.util.TreeMap<>();

        Speaker(JSONObject o) throws org.json.JSONException {
            id = o.getString("id");
            name = o.getString("name");
            model = o.getString("model");
            family = o.getString("family");
            manufacturer = o.optString("manufacturer", "");
            address = o.getString("address");
            version = o.getString("version");
            volume = o.getInt("volume");
            zone = o.optString("zone", "");
            source = o.optString("source", "");
            linkedTo = o.has("linkedTo") ? o.getString("linkedTo") : null;
            JSONArray caps = o.getJSONArray("capabilities");
            for (int i = 0; i < caps.length(); i++) {
                capabilities.add(caps.getString(i));
            }
            JSONArray ins = o.getJSONArray("inputs");
            for (int i = 0; i < ins.length(); i++) {
                inputs.add(ins.getString(i));
            }
            JSONArray tr = o.getJSONArray("tracks");
            for (int i = 0; i < tr.length(); i++) {
                JSONObject t = tr.getJSONObject(i);
                tracks.add(new String[] {t.getString("title"), t.getString("artist"), t.getString("album"), Integer.toString(t.getInt("seconds"))});
            }
            input = inputs.isEmpty() ? "" : inputs.get(0);
            board = o.optString("board", "0");
        }

        /** True for a speaker with casting built in (capability "cast"). */
        boolean castCapable() {
            return capabilities.contains("cast");
        }

        /** The product port the speaker announces: its family, with "_GC" when it has casting built in. */
        String port() {
            return castCapable() ? family + "_GC" : family;
        }

        /** Capability bits as the announcement carries them. */
        long capabilityBits() {
            long bits = 0;
            // busy: the speaker plays from one of its inputs
            if (!input.isEmpty()) {
                bits |= 1L << 5;
            }
            if (capabilities.contains("line-in")) {
                bits |= 1L;
            }
            if (capabilities.contains("rear-channel")) {
                bits |= 1L << 8;
            }
            if (capabilities.contains("tv-multiroom")) {
                bits |= 1L << 25;
            }
            if (capabilities.contains("voice")) {
                bits |= 1L << 29;
            }
            if (capabilities.contains("subwoofer")) {
                bits |= 1L << 50;
            }
            if (capabilities.contains("surround")) {
                bits |= 1L << 4 | 1L << 20;
            }
            if (!surround.isEmpty()) {
                bits |= 1L << 9;
            }
            return bits;
        }

        /** The track now playing from the speaker's own source, or null without one. */
        public String[] currentTrack() {
            return tracks.isEmpty() ? null : tracks.get(trackIndex % tracks.size());
        }

        /** The pair as the speaker announces it: "name$leftId$rightId", or "" when not paired. */
        String stereoPath() {
            if (stereoPair == null) {
                return "";
            }
            String left = "l".equals(stereoSide) ? id : stereoPartner;
            String right = "l".equals(stereoSide) ? stereoPartner : id;
            return stereoPair + "$" + left + "$" + right;
        }

        /** The model number the speaker announces after its model: the number in the model (300 for "GB Speaker 300"). */
        String modelNumber() {
            return model.replaceAll("[^0-9]", "");
        }

        /** Transport as the speaker reports it: 1 playing, 2 paused, 0 stopped. */
        public int transportState() {
            return playing ? 1 : (paused ? 2 : 0);
        }
    }

    /** One channel of a surround setup: the speaker that plays it, its role ("s" front, "rs" rear), distance and level. */
    public static final class SurroundChannel {
        public final String speakerId;
        public final String role;
        public int distance;
        public int level;

        public SurroundChannel(String speakerId, String role, int distance) {
            this.speakerId = speakerId;
            this.role = role;
            this.distance = distance;
        }
    }

    /**
     * The setup as the front speaker announces it: "true" and the setup fields, the channels as
     * "$"-separated entries of ":"-separated fields (role, speaker id, index, speaker id, level,
     * distance, time, stream type, format, the speaker's software version, channel map, two spare
     * fields, mode (3 for a stereo pair's layout, -1 otherwise), and 0 for the front's entry or 1 for a channel whose level and distance are set);
     * "false" without a setup.
     */
    private static void addSurroundFields(Speaker s, List<String> fields) {
        if (s.surround.isEmpty()) {
            fields.add("false");
            return;
        }
        List<String> entries = new ArrayList<>();
        String mode = "l".equals(s.surround.get(0).role) ? "3" : "-1";
        for (int i = 0; i < s.surround.size(); i++) {
            SurroundChannel c = s.surround.get(i);
            Speaker member = byId(c.speakerId);
            String version = member != null ? member.version : "0";
            entries.add(String.join(":", c.role, c.speakerId, Integer.toString(i), c.speakerId, Integer.toString(c.level), Integer.toString(c.distance),
                    "0", "pcm", "pcm", version, "0", "0", "0", mode, i == 0 ? "0" : "1"));
        }
        fields.add("true");
        fields.add(String.join("$", entries));
        fields.add("0");
        for (int i = 0; i < 5; i++) {
            fields.add("");
        }
        fields.add("false");
    }

    private static final Map<String, Speaker> speakers = new LinkedHashMap<>();
    private static String networkName;
    private static DatagramSocket discoverySocket;
    private static Thread discoveryThread;
    private static int announcementsAnswered;

    private SimulatedSpeakers() {
    }

    /** Reads the speakers again from the data file and stops the discovery service. */
    public static synchronized void reset() {
        stopDiscoveryService();
        speakers.clear();
        announcementsAnswered = 0;
        load();
    }

    private static void load() {
        try (InputStream in = SimulatedSpeakers.class.getResourceAsStream("/stubs/speakers/speakers.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            JSONObject data = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            networkName = data.getString("network");
            JSONArray list = data.getJSONArray("speakers");
            for (int i = 0; i < list.length(); i++) {
                Speaker s = new Speaker(list.getJSONObject(i));
                speakers.put(s.id, s);
            }
        } catch (Exception e) {
            throw new IllegalStateException("speaker data unreadable", e);
        }
    }

    public static synchronized List<Speaker> all() {
        if (speakers.isEmpty()) {
            load();
        }
        return new ArrayList<>(speakers.values());
    }

    public static synchronized Speaker byId(String id) {
        for (Speaker s : all()) {
            if (s.id.equalsIgnoreCase(id)) {
                return s;
            }
        }
        return null;
    }

    public static synchronized Speaker byName(String name) {
        for (Speaker s : all()) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    public static synchronized Speaker byAddress(String address) {
        for (Speaker s : all()) {
            if (s.address.equals(address) && s.online) {
                return s;
            }
        }
        return null;
    }

    /** The speakers linked to this one, which plays for them. */
    public static synchronized List<Speaker> membersOf(Speaker leader) {
        List<Speaker> members = new ArrayList<>();
        for (Speaker s : all()) {
            if (leader.id.equals(s.linkedTo)) {
                members.add(s);
            }
        }
        return members;
    }

    public static synchronized int announcementsAnswered() {
        return announcementsAnswered;
    }

    // -- the announcement --------------------------------------------------------------------------

    /** One line listing every speaker that is on, in the layout the native library parses. */
    static synchronized String announcementLine() {
        List<String> fields = new ArrayList<>();
        fields.add("ANNOUNCE-RESPONSE");
        fields.add(networkName);
        fields.add("");
        List<Speaker> on = new ArrayList<>();
        for (Speaker s : all()) {
            if (s.online) {
                on.add(s);
            }
        }
        fields.add(Integer.toString(on.size()));
        for (Speaker s : on) {
            fields.add(s.id);
            fields.add(s.address);
            fields.add(s.name);
            fields.add(s.pairedWith != null ? s.pairedWith : "null");
            fields.add(s.model);
            fields.add(s.modelNumber());
            fields.add(s.manufacturer);
            fields.add(s.linkedTo != null ? s.linkedTo : "null");
            fields.add(Integer.toString(s.volume));
            fields.add("");
            fields.add(Integer.toString(s.volume));
            fields.add("3");
            fields.add("");
            // the software version as one whole number ("1.0.5.000" gives 105000)
            fields.add(s.version.replaceAll("[^0-9]", ""));
            fields.add(s.address);
            fields.add(s.version);
            fields.add(s.input);
            fields.add("");
            fields.add("disconnected");
            fields.add("speakerin1offout1on");
            fields.add("-1");
            fields.add(s.board);
            fields.add(s.address);
            fields.add(s.port());
            fields.add("wireless-5g$" + s.input);
            fields.add("off");
            fields.add(s.stereoPath());
            fields.add(s.stereoPair != null ? s.stereoSide : "s");
            fields.add(Long.toString(s.capabilityBits()));
            fields.add(s.updating ? "1" : "0");
            fields.add("31");
            fields.add("false");
            // caps of the network: sessions (32) and service groups (64)
            fields.add("96");
            addSurroundFields(s, fields);
            fields.add("");
            fields.add(s.name);
            fields.add("");
            fields.add(Integer.toString(s.inputs.size()));
            for (String in : s.inputs) {
                fields.add(in);
                fields.add(in.equals(s.input) ? "1" : "0");
            }
            fields.add(Integer.toString(s.groups.size()));
            for (String g : s.groups) {
                fields.add(g);
                fields.add("PLAY_FI");
                fields.add(s.id);
            }
        }
        fields.add("END");
        return String.join("\t", fields);
    }

    /** The announcement line as the speakers would send it now, for tests of the parser. */
    public static String announcementLineForTests() {
        return announcementLine();
    }

    // -- software update ------------------------------------------------------------------------------

    /**
     * A speaker told to update fetches the firmware file at url (from the phone's update server) and
     * installs it in the background: it announces itself updating for a few seconds, then runs version.
     * False when the file can't be fetched or is empty.
     */
    public static boolean install(final Speaker s, String url, final String version) {
        final byte[] firmware;
        try (InputStream in = new java.net.URL(url).openStream()) {
            firmware = in.readAllBytes();
        } catch (Exception e) {
            return false;
        }
        if (firmware.length == 0 || version == null || version.isEmpty()) {
            return false;
        }
        s.updating = true;
        Thread installer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    return;
                }
                s.version = version;
                s.updating = false;
            }
        }, "SimulatedSpeakers-install-" + s.id);
        installer.setDaemon(true);
        installer.start();
        return true;
    }

    // -- discovery service ---------------------------------------------------------------------------

    /** A loopback address of this run's own, so that runs side by side don't answer each other's announcements. */
    public static String discoveryAddress() {
        long pid = ProcessHandle.current().pid();
        return "127." + (1 + (pid >> 16) % 250) + "." + ((pid >> 8) & 255) + "." + (pid & 255);
    }

    /**
     * Listens for the phone's announcements on port 10102 of the address the announcements go to
     * (the setting "garrabex.broadcast.address", 127.0.0.1 unless set). Each one names the port the phone
     * listens on; the speakers connect there and send the announcement line.
     */
    public static synchronized void startDiscoveryService() {
        if (discoveryThread != null && discoveryThread.isAlive()) {
            return;
        }
        try {
            discoverySocket = new DatagramSocket(null);
            discoverySocket.setReuseAddress(true);
            discoverySocket.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("garrabex.broadcast.address", "127.0.0.1")), 10102));
        } catch (Exception e) {
            throw new IllegalStateException("discovery port 10102 unavailable", e);
        }
        final DatagramSocket socket = discoverySocket;
        discoveryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[512];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                        if (!text.startsWith("GARRABEX-ANNOUNCE ")) {
                            continue;
                        }
                        int port = Integer.parseInt(text.substring("GARRABEX-ANNOUNCE ".length()).trim());
                        answer(packet.getAddress(), port);
                    } catch (Exception e) {
                        // a closed socket ends the loop; anything else waits for the next packet
                    }
                }
            }
        }, "SimulatedSpeakers-discovery");
        discoveryThread.setDaemon(true);
        discoveryThread.start();
    }

    private static void answer(InetAddress phone, int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(phone, port), 2000);
            OutputStream out = s.getOutputStream();
            out.write((announcementLine() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            synchronized (SimulatedSpeakers.class) {
                announcementsAnswered++;
            }
            Thread.sleep(200);
        } catch (Exception e) {
            // the phone stopped listening: nothing to answer
        }
    }

    public static synchronized void stopDiscoveryService() {
        if (discoverySocket != null) {
            discoverySocket.close();
        }
        discoverySocket = null;
        discoveryThread = null;
    }
}
