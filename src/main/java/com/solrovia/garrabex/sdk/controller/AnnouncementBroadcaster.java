/*
 * Announces the controller's listening port by UDP broadcast until stopped. run() waits one second
 * and then polls the controller for its listener port, falling back to 10108 if none appears. It
 * then builds the announcement bytes once and, every two seconds, broadcasts them to port 10102,
 * but only while zone 0 is searching for or has found unpaired devices and setup is not complete.
 * stop() may be called from another thread; the loop sees the flag at its next check, and the
 * socket is closed after the loop ends.
 */
package com.solrovia.garrabex.sdk.controller;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

class AnnouncementBroadcaster implements Runnable {

    private final String logTag = "sdk.announcementprotocol";
    private final String logPrefix = "AnnouncementBroadcasterThread - ";
    private final int    broadcastIntervalMs = 2000;

    /**
     * Volatile so that a stop() call on another thread is seen by the loop in run().
     */
    private volatile boolean              stopped;
    /**
     * Recorded once at construction; the log builders in both stop() and run() append it.
     */
    private final long                    startTime;
    private       GarraBexSingleton         controller;
    private       SSLSocketJNI            announcer;
    /**
     * Written once by run() after the port is settled, and used afterwards only in the send log.
     */
    private       int                     listeningPort;


    AnnouncementBroadcaster() {

        startTime = System.currentTimeMillis();

        controller = GarraBexSingleton.getInstance();

        stopped = false;

        announcer = new SSLSocketJNI();
    }

    /**
     * Does not interrupt the thread, so run() may still finish one sleep of up to
     * broadcastIntervalMs before it exits.
     */
    void stop() {

        new StringBuilder().append(logTag + " ").append(startTime);

        stopped = true;
    }

    @Override
    public void run() {

        DatagramSocket  socket = null;
        byte[]          buf = null;

        try {
            // Gives the listener a moment to start. An interrupt here is only printed, and the
            // polling continues.
            Thread.sleep(1000);
        } catch (final InterruptedException exc) {
            exc.printStackTrace();
        }

        boolean gotThePort = false;
        int     iteration  = 0;
        int     port;

        // Polls without sleeping between calls; -1 from getListenerPort means no port yet.
        // iteration goes up from 0, so the fallback is taken on the pass where iteration is 1001,
        // the 1002nd call, if every earlier call returned -1.
        do {

            port = controller.getListenerPort();

            if (port != -1) {
                gotThePort = true;
            }

            new StringBuilder().append(logTag + " ").append(startTime);
            new StringBuilder().append(logPrefix + "Getting Port: ").append(port).append(", got the port? ").append(gotThePort).append(" Iteration: ").append(iteration);

            if (iteration > 1000 && !gotThePort) {
                new StringBuilder().append(logTag + " ").append(startTime);
                new StringBuilder().append(logPrefix + "Failed to get the port! Setting to default ").append(10108);
                port = 10108;
                break;
            }

            iteration++;

        } while (!gotThePort);

        listeningPort = port;

        new StringBuilder().append(logTag + " ").append(startTime);
        new StringBuilder().append(logPrefix + "The port used by listener - ").append(port);

        // The port goes in as a decimal string. The bytes are built once and reused for every
        // packet; a null result ends the thread before any socket is opened.
        buf = announcer.createAnnounceMessage("garbage", "garbage", "" + port);

        if( buf == null )
            return;

        DatagramPacket  announcementPacket = null;

        while (!stopped) {

            // The socket is created lazily. If creation throws SocketException it stays null, no
            // send happens on that pass, and creation is tried again after the next sleep.
            if (socket == null) {

                try {

                    new StringBuilder().append(logTag + " ").append(startTime);

                    socket = new DatagramSocket();

                    socket.setBroadcast(true);

                    socket.setReuseAddress(true);

                } catch (SocketException e) {

                    new StringBuilder().append(logTag + " ").append(startTime);
                }
            }

            // In any other zone 0 state, or once setup is complete, the pass only sleeps, but the
            // socket stays open.
            if ((controller.getZoneState(0) == ControllerConstants.ConnectionState.SEARCHING_FOR_GARRABEX_DEVICES_STATE || controller.getZoneState(0) == ControllerConstants.ConnectionState.GARRABEX_DEVICES_FOUND_NOT_PAIRED_STATE) && !controller.isSetupComplete()) {

                try {

                    // Only create a new packet if none exists yet or the network has changed
                    if (announcementPacket == null || controller.isNetworkChanged()) {

                        // The packet is rebuilt with the current broadcast address so that a
                        // network change redirects later sends; it reuses the same buf.
                        announcementPacket = new DatagramPacket(buf, buf.length, controller.getBroadcastAddress(), 10102);
                    }

                    if (announcementPacket != null && socket != null) {

                        new StringBuilder().append(logTag + " ").append(startTime);
                        new StringBuilder().append(logPrefix + "sending the broadcast pulse to: ").append(announcementPacket.getAddress()).append(":").append(announcementPacket.getPort()).append(". Listening port: ").append(listeningPort);
                        new StringBuilder().append(logTag + " ").append(startTime);
                        new StringBuilder().append(logPrefix).append(new String(org.apache.commons.codec.binary.Base64.encodeBase64(buf)));
                        socket.send(announcementPacket);

                        // Every successful send is counted. When getZoneLimit exceeds 14, zone 0
                        // is put back to searching, and an empty NetworkInformation is installed
                        // as the registry and handed to handleEmptyNetworkInfo.
                        controller.incrementUpdateCount();

                        if (controller.getZoneLimit() > 14) {

                            NetworkInformation currentDeviceRegistry = new NetworkInformation();
                            controller.setZoneState(ControllerConstants.ConnectionState.SEARCHING_FOR_GARRABEX_DEVICES_STATE, 0);
                            controller.setDeviceRegistry( currentDeviceRegistry, false );
                            controller.handleEmptyNetworkInfo(currentDeviceRegistry);
                        }
                    }

                } catch (IOException e) {

                    // A failed send does not end the loop. The retry count is reset, and the same
                    // packet and socket are used on the next pass.
                    controller.resetRetryCount();
                    new StringBuilder().append(logTag + " ").append(startTime);
                }
            }

            try {
                // An interrupted sleep only logs; the loop ends only through the stopped flag.
                Thread.sleep(broadcastIntervalMs);
            } catch (final InterruptedException exc) {
                new StringBuilder().append(logTag + " ").append(startTime);
            }
        }

        // Reached only after stop(); the socket is closed once here.
        if (socket != null && !socket.isClosed()) {

            new StringBuilder().append(logTag + " ").append(startTime);

            socket.close();

            new StringBuilder().append(logTag + " ").append(startTime);
        }
    }
}
