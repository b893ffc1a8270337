/*
 * Runs a polling loop that binds a local TCP server socket, accepts one client connection at a
 * time and reads one line from it. When the helper reports that line as a complete message, the
 * loop parses it into device and group data and pushes that data into the controller singleton.
 * run() calls listenOnce() until stop() sets the stopped flag; each pass binds the server socket
 * if needed, accepts a client if none is held, wraps it in a reader if none exists, then calls
 * readAnnouncement(). The server socket, client socket, reader, idle count and message count carry
 * over between passes, and their null checks decide which steps a pass repeats. A connection is
 * closed after one line, after a read error, or after 10000 straight polls with nothing ready.
 */
package com.solrovia.garrabex.sdk.controller;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Listens on a local server socket for replies to device announcements and hands each parsed reply
 * to the controller.
 */
class AnnouncementListenerThread implements Runnable {
    private final String logTag = "sdk.announcementprotocol";
    private final String logPrefix = "AnnouncementListenerThread - ";
    private final long startTime = System.currentTimeMillis();

    /**
     * Created by bindServerSocket(); while it is null, each pass retries the bind.
     */
    protected ServerSocket localServerSocket;
    /**
     * Fetched from the singleton when this object is built; it receives the enabled flag, the
     * selected zone and all device updates.
     */
    private GarraBexSingleton controller = GarraBexSingleton.getInstance();
    private SSLSocketJNI sslHelper = new SSLSocketJNI();
    /**
     * Written by stop() and read by the run() loop; volatile so the loop sees a change made on the
     * thread that called stop().
     */
    private volatile boolean stopped = false;
    /**
     * Holds the line being checked and parsed; it is cleared once the line is consumed or
     * rejected.
     */
    private String pendingData = "";
    /**
     * Counts connections closed on the normal path of readAnnouncement(); lines are parsed only
     * while it is even.
     */
    private int messageCount = 0;
    /**
     * Non-null while a client connection is held; acceptClient() only accepts when it is null.
     */
    private Socket communicationsSocket;
    private int listenPort;
    private BufferedReader clientReader;
    /**
     * Consecutive polls in which the reader had nothing ready; any readLine() resets it.
     */
    private int idleCount;

    /**
     * Blocks in accept() only when the server socket exists and no client socket is held, and
     * otherwise does nothing. On success it raises the controller's enabled flag, which run()
     * lowers after the pass. It also sets a 10 second read timeout, so a readLine() that stalls
     * mid-line fails in readAnnouncement(). When accept() fails, including on a server socket
     * closed by stop(), communicationsSocket stays null, so listenOnce() returns and the next pass
     * tries again.
     */
    private void acceptClient() {
        // waits for the next client connection on the local server socket
        if (localServerSocket == null) {
            new StringBuilder().append(logTag + " ").append(startTime);
        } else if (communicationsSocket == null) {
            try {
                new StringBuilder().append(logTag + " ").append(startTime);
                communicationsSocket = localServerSocket.accept();
                controller.setEnabledFlag(true);
                controller.getPendingCount();
                communicationsSocket.setSoTimeout(10000); // 10 seconds
                communicationsSocket.setReuseAddress(true);
            } catch (SecurityException se) {
                new StringBuilder().append(logTag + " ").append(startTime);
                new StringBuilder()
                        .append(logPrefix)
                        .append("run()-mLocalServerListeningSocket.accept() failed with an SecurityException - ")
                        .append(se.getMessage());
            } catch (SocketTimeoutException ste) {
                new StringBuilder().append(logTag + " ").append(startTime);
                new StringBuilder()
                        .append(logPrefix)
                        .append("run()-mLocalServerListeningSocket.accept() failed with an SocketTimeoutException - ")
                        .append(ste.getMessage());
            } catch (IllegalBlockingModeException ibme) {
                new StringBuilder().append(logTag + " ").append(startTime);
                new StringBuilder()
                        .append(logPrefix)
                        .append("run()-mLocalServerListeningSocket.accept() failed with an IllegalBlockingModeException - ")
                        .append(ibme.getMessage());
            } catch (IOException e) {
                new StringBuilder().append(logTag + " ").append(startTime);
                new StringBuilder()
                        .append(logPrefix)
                        .append("run()-mLocalServerListeningSocket.accept() failed with an IOException - ")
                        .append(e.getMessage());
            } catch (NullPointerException npe) {
                new StringBuilder().append(logTag + " ").append(startTime);
                new StringBuilder()
                        .append(logPrefix)
                        .append("run()-mLocalServerListeningSocket.accept() failed due to a NullPointerException, Socket [")
                        .append(communicationsSocket)
                        .append("]");
            }
        }
    }

    /**
     * Sets the field to null even when close() fails, so listenOnce() builds a fresh reader for
     * the next connection.
     */
    private void closeReader() {
        // cleanup if necessary
        if (clientReader != null) {
            try {
                clientReader.close();
            } catch (IOException e) {
                new StringBuilder().append(logTag + " ").append(startTime);
                new StringBuilder()
                        .append(logPrefix)
                        .append("error closing the mBufferedReaderFromClient... error = ")
                        .append(e);
            }
            clientReader = null;
        }
    }

    private void closeServerSocket() {
        // cleanup if necessary
        if (localServerSocket != null && !localServerSocket.isClosed()) {
            try {
                new StringBuilder().append(logTag + " ").append(startTime);
                localServerSocket.close();
                new StringBuilder().append(logTag + " ").append(startTime);
            } catch (IOException e2) {
                new StringBuilder().append(logTag + " ").append(startTime);
                new StringBuilder()
                        .append(logPrefix)
                        .append("error closing the mLocalServerListeningSocket... error = ")
                        .append(e2);
            }
        }
    }

    /**
     * Nulls the field whether or not close() succeeded, so acceptClient() accepts a new client on
     * the next pass.
     */
    private void closeCommunicationsSocket() {
        // close communication socket if necessary
        if (communicationsSocket != null) {
            if (!communicationsSocket.isClosed()) {
                try {
                    communicationsSocket.close();
                } catch (IOException e) {
                    new StringBuilder().append(logTag + " ").append(startTime);
                    new StringBuilder()
                            .append(logPrefix)
                            .append("error closing the mCommunicationsSocket... error = ")
                            .append(e);
                }
            }
            communicationsSocket = null;
        }
    }

    /**
     * Tries port 10108 first. After each IOException it closes any half-made socket, increments
     * hack and tries 10100 minus hack, giving 10108, 10100, 10099 and so on down to 10001, 101
     * attempts in all. For even hack the backlog is 100 minus hack, e.g. 98 on port 10098; hack -1
     * (since -1 % 2 is -1 in Java) and odd values use the default backlog. Returns true after
     * passing the bound port to controller.setSelectedZone(), or false with localServerSocket null
     * once hack reaches 100.
     */
    private boolean bindServerSocket() {
        // bind the server socket, falling back to other ports while the default one fails
        int hack = -1;
        boolean bound = false;
        do {
            try {
                // clear any network the process is bound to
                Context context = controller.getContext();
                controller.getContext();
                ConnectivityManager connmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                connmgr.bindProcessToNetwork(null);

                int port;
                if (hack == -1) {
                    new StringBuilder().append(logTag + " ").append(startTime);
                    port = 10108; // ANNOUNCE_RESPONSE_LISTENER_PORT
                } else {
                    port = 10100 - hack;
                    new StringBuilder().append(logTag + " ").append(startTime);
                    new StringBuilder()
                            .append(logPrefix)
                            .append("ANNOUNCE_RESPONSE_LISTENER_PORT 10108 failed! Trying port: ")
                            .append(port);
                }
                // Set before the bind attempt, so after a failed attempt it still holds the port
                // that failed.
                listenPort = port;
                new StringBuilder().append(logTag + " ").append(startTime);
                new StringBuilder()
                        .append(logPrefix)
                        .append("Using ")
                        .append(port)
                        .append(" for ServerSocket port!!");
                if (hack % 2 == 0) {
                    localServerSocket = new ServerSocket(port, 100 - hack);
                } else {
                    localServerSocket = new ServerSocket(port);
                }
                localServerSocket.setReuseAddress(true);
                controller.setSelectedZone(port);
                bound = true;
            } catch (IOException e2) {
                new StringBuilder().append(logTag + " ").append(startTime);
                new StringBuilder()
                        .append(logPrefix)
                        .append("run()-new ServerSocket() failed - not sure why but, going to close the socket to try to allow it to be created.. Error = ")
                        .append(e2.getMessage());
                try {
                    if (localServerSocket != null && !localServerSocket.isClosed()) {
                        localServerSocket.close();
                    }
                } catch (IOException e3) {
                    new StringBuilder().append(logTag + " ").append(startTime);
                    new StringBuilder()
                            .append(logPrefix)
                            .append("couldn't close the socket (2). Error =")
                            .append(e3);
                }
                if (++hack >= 100) {
                    localServerSocket = null;
                    return false;
                }
            }
        } while (!bound);
        return true;
    }

    /**
     * Polls ready() instead of blocking, so a pass with no data returns at once and run() loops
     * straight back here through listenOnce().
     */
    private void readAnnouncement() {
        // assume we got something... but if we didn't, let's close out and try again later
        try {
            if ( clientReader == null ) {
                new StringBuilder().append(logTag + " ").append(startTime);
                return;
            }
            // Because of the post-increment, polls that see old counts 0 to 9999 return quietly.
            // The poll that sees 10000, the 10001st idle one in a row, resets the count and drops
            // the connection without advancing messageCount.
            if ( !clientReader.ready() ) {
                int i = this.idleCount;
                this.idleCount = i + 1;
                if ( i < 10000 ) {
                    return;
                }
                new StringBuilder().append(logTag + " ").append(startTime);
                idleCount = 0;
                closeReader();
                closeCommunicationsSocket();
                return;
            }
            new StringBuilder().append(logTag + " ").append(startTime);
            new StringBuilder().append("AnnouncementListenerThread - YES!... it's ready!!... Listening port: ").append(this.listenPort);
            // readLine() can still block until the line ends; the 10 second socket timeout bounds
            // that wait, and a timeout lands in the IOException handler below.
            String lineReadFromClient = clientReader.readLine();
            this.idleCount = 0;
            // only a single line is handled per connection
            if (lineReadFromClient != null) {
                String announcement = lineReadFromClient;
                // An empty line is ignored, but it still ends the connection and advances
                // messageCount.
                if (announcement.length() < 1) {
                    new StringBuilder().append(logTag + " ").append(startTime);
                } else {
                    pendingData = announcement;
                    // The body runs at most once, because both exits clear pendingData. The loop
                    // is entered only when messageCount is even: counts 0, 2 and 4 get their line
                    // parsed, while counts 1 and 3 do not.
                    while (pendingData.length() > 0 && messageCount % 2 == 0) {
                        new StringBuilder().append(logTag + " ").append(startTime);
                        new StringBuilder().append("AnnouncementListenerThread - in 'listenForAnAnnouncePulseResponse()... lineToRead != null && mBufferForBytesFromTCPAsAString.length() > 0 - it's: ").append(pendingData.length());
                        // A line the helper does not report as complete is discarded rather than
                        // kept, since the connection is closed right after.
                        if (!sslHelper.checkCompleteMessage(pendingData)) {
                            pendingData = "";
                            break;
                        }
                        announcement = pendingData;
                        pendingData = "";
                        if (announcement.length() == 0) {
                            new StringBuilder().append(logTag + " ").append(startTime);
                        }

                        // The helper fills these holders and dataToParse as out-parameters; their
                        // lists are read only after a non-null result.
                        AtomicReference<List<String>> foundTypeValue = new AtomicReference<>();
                        AtomicReference<List<String>> foundOSValue = new AtomicReference<>();
                        AtomicReference<List<String>> foundSerialValue = new AtomicReference<>();
                        AtomicReference<List<String>> foundNameValue = new AtomicReference<>();

                        AtomicReference<List<String>> foundGroupNameValue = new AtomicReference<>();
                        AtomicReference<List<String>> foundGroupIdValue = new AtomicReference<>();
                        AtomicReference<List<String>> foundGroupNetworkIdValue = new AtomicReference<>();
                        AtomicReference<List<String>> foundGroupNetworkNameValue = new AtomicReference<>();
                        StringBuilder dataToParse = new StringBuilder();
                        // The group id holder is passed before the group name holder, the same
                        // order updateGroupLists() takes them.
                        NetworkInformation mCurrentRegisterOfDevices = sslHelper.parseAnnouncement(announcement, foundTypeValue, foundOSValue, foundSerialValue, foundNameValue, foundGroupIdValue, foundGroupNameValue, foundGroupNetworkIdValue, foundGroupNetworkNameValue, dataToParse);
                        // With a null result nothing reaches the controller, and the connection is
                        // still closed below.
                        if (mCurrentRegisterOfDevices == null) {
                            new StringBuilder().append(logTag + " ").append(startTime);
                        } else {
                            // Negotiation and the retry count are cleared and the registry stored
                            // before FOUND_DEVICES is sent, so the registry is already set when
                            // listeners are notified.
                            controller.setNegotiating(false);
                            controller.resetRetryCount();
                            controller.setDeviceRegistry(mCurrentRegisterOfDevices,false);
                            // Only zone 0 changes, and only out of the searching state; any other
                            // state is left as it is.
                            if (controller.getZoneState(0) == ControllerConstants.ConnectionState.SEARCHING_FOR_GARRABEX_DEVICES_STATE) {
                                    controller.setZoneState(ControllerConstants.ConnectionState.GARRABEX_DEVICES_FOUND_NOT_PAIRED_STATE, 0);
                                }

                                controller.notifyListeners(ControllerEvent.FOUND_DEVICES, null, 0);
                                controller.refreshDeviceLists(dataToParse.toString(), (List) foundTypeValue.get(), (List) foundOSValue.get(), (List) foundSerialValue.get(), (List) foundNameValue.get());
                                controller.updateGroupLists(dataToParse.toString(), (List) foundGroupIdValue.get(), (List) foundGroupNameValue.get(), (List) foundGroupNetworkIdValue.get(), (List) foundGroupNetworkNameValue.get());
                        }
                    }
                }
            }
            // Reached after any line, null or not, so each connection yields at most one line;
            // messageCount then advances, which flips whether the next line is parsed.
            closeReader();
            closeCommunicationsSocket();
            messageCount++;
        } catch (IOException ioe) {
            new StringBuilder().append(logTag + " ").append(startTime);
                new StringBuilder().append("AnnouncementListenerThread - IOException error...").append(ioe);
            closeReader();
            closeCommunicationsSocket();
        }
    }

    /**
     * One pass of the run() loop; each early return hands control back to run(), which lowers the
     * enabled flag and calls this again.
     */
    private void listenOnce() {
        if (localServerSocket == null) {
            // On bind failure the pass sleeps one second before returning, so the 101-port scan is
            // not repeated back to back; an interrupt only cuts the sleep short.
            if (!this.bindServerSocket()) {
                // couldn't bind the server socket, so sleep a second and try again
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    new StringBuilder().append(logTag + " ").append(startTime);
                }
                return;
            }
        }
        acceptClient();

        if (communicationsSocket == null) {
            new StringBuilder().append(logTag + " ").append(startTime);
                return;
        }

        // The reader is created once per connection and kept across idle passes, so its 32768-char
        // buffer is not lost between polls; closeReader() clears it when the connection ends.
        if (clientReader == null) {
            try {
                InputStreamReader inputStream = new InputStreamReader(communicationsSocket.getInputStream());
                clientReader = new BufferedReader(inputStream, 32768);
                new StringBuilder().append(logTag + " ").append(startTime);
                new StringBuilder().append("AnnouncementListenerThread - just read packet from IP address: ").append(this.communicationsSocket.getInetAddress().getHostAddress());
            } catch (IOException e2) {
                new StringBuilder().append(logTag + " ").append(startTime);
                        new StringBuilder().append("AnnouncementListenerThread - run()-new BufferedReader() failed - ").append(e2.getMessage());
                return;
            } catch (NullPointerException npe) {
                new StringBuilder().append(logTag + " ").append(startTime);
                        new StringBuilder().append("AnnouncementListenerThread - run()-new BufferedReader() failed - due to a NullPointerException").append(npe.getMessage());
                return;
            }
        }

        readAnnouncement();

        if (controller == null) {
            new StringBuilder().append(logTag + " ").append(startTime);
        }
    }

    /**
     * Field initializers take startTime and fetch the controller singleton when the object is
     * built; no socket is opened until run().
     */
    AnnouncementListenerThread()
    {
        new StringBuilder().append(logTag + " ").append(startTime);
    }

    /**
     * Closes both sockets before setting stopped, so an accept() blocked in run() throws, is
     * caught in acceptClient(), and the loop can reach its stopped check. The server socket is
     * closed but not nulled, so a pass that starts in between does not rebind it. The reader is
     * left for run() to close after the loop.
     */
    void stop() {
        controller.setEnabledFlag(false);
        new StringBuilder().append(logTag + " ").append(startTime);
        closeCommunicationsSocket();
        new StringBuilder().append(logTag + " ").append(startTime);
        closeServerSocket();
        new StringBuilder().append(logTag + " ").append(startTime);
        stopped = true;
    }

    /**
     * Resets the controller's retry count once, then repeats listenOnce() until stopped is set,
     * lowering the enabled flag after every pass. On exit it releases the reader and both sockets;
     * stop() may already have closed them, which is fine because each helper checks for null or
     * closed first.
     */
    @Override
    public void run()
    {
        new StringBuilder().append(logTag + " ").append(startTime);
        controller.resetRetryCount();
        while ( stopped == false)
        {
            listenOnce();
            controller.setEnabledFlag(false);
        }
        new StringBuilder().append(logTag + " ").append(startTime);
        closeReader();
        closeCommunicationsSocket();
        closeServerSocket();
        new StringBuilder().append(logTag + " ").append(startTime);
    }

}
