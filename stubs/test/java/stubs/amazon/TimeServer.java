package stubs.amazon;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Stand-in for the network time servers Amazon Music's playback reports and ratings ask (the
 * app's amazon_ntp_server setting), on 127.0.0.1 at the NTP port, which the app's client always
 * uses. Each request is answered with this machine's clock. Where the port cannot be had, nothing
 * answers and the app falls back to the device clock after its own timeout.
 */
public class TimeServer {

    private final DatagramSocket socket;

    public TimeServer() throws IOException {
        DatagramSocket bound;
        try {
            bound = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), NtpV3Packet.NTP_PORT));
        } catch (SocketException e) {
            bound = null;
        }
        socket = bound;
        if (socket != null) {
            Thread thread = new Thread(this::serve, "time stand-in");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                NtpV3Impl request = new NtpV3Impl();
                request.setDatagramPacket(packet);
                NtpV3Impl answer = new NtpV3Impl();
                answer.setMode(NtpV3Packet.MODE_SERVER);
                answer.setVersion(NtpV3Packet.VERSION_3);
                answer.setStratum(1);
                answer.setOriginateTimeStamp(request.getTransmitTimeStamp());
                answer.setReceiveTimeStamp(TimeStamp.getCurrentTime());
                answer.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket reply = answer.getDatagramPacket();
                reply.setSocketAddress(packet.getSocketAddress());
                socket.send(reply);
            } catch (IOException e) {
                // closed by stop, or one bad packet: the loop's condition decides
            }
        }
    }

    public void stop() {
        if (socket != null) {
            socket.close();
        }
    }
}
