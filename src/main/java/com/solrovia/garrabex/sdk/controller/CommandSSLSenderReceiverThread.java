/*
 * Runs the command channel for one zone over an SSLSocketJNI connection. run() checks for incoming
 * messages about every 100 ms and passes each to a handler that updates the shared
 * GarraBexSingleton state and the PublicPlayer. Outgoing messages go through sendProtocolCommand2,
 * which picks one of three typed senders. Callers start with pairWithPrimarySpeaker, which opens
 * the connection and sends the pairing request; a granted pairing reply starts a keep-alive thread
 * and allows streaming, in which track-data requests from the gateway are answered with chunks and
 * acks. Flags such as threadKilled, threadRunning and the chunk-pending booleans are shared by the
 * run loop, the keep-alive thread, short-lived helper threads and outside callers. terminate2 and
 * terminateResponse2 end the loop by setting threadKilled, after which run() closes its sockets
 * and clears threadRunning.
 */
package com.solrovia.garrabex.sdk.controller;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each instance serves the zone index given to its constructor. run() is the receive loop.
 * terminate2 and terminateResponse2 wait for it by polling threadRunning, so if they were called
 * from the thread executing run() they would only use up their wait limit before returning.
 */
class CommandSSLSenderReceiverThread implements Runnable {
    private int unpairToken;
    /**
     * The connection for this zone. createConnectionToPrimary replaces it, and it is set to null
     * when connecting fails or throws and when run() exits. Some methods copy it to a local before
     * a null check but later read the field again; a NullPointerException from such a read is
     * caught and logged by the surrounding handlers.
     */
    private SSLSocketJNI sslSocket;
    private DataOutputStream outputStream;
    private Socket clientSocket;
    private BufferedReader readerFromServer;
    /**
     * The zone index passed to the singleton, player and socket calls. It is compared with
     * getZoneIndex(...) to choose remote-control, rear-channel and redistribution behaviour.
     */
    private int zoneId;

    private final int bufferSize = 4100;
    private RemoteControlMessageType remoteControlCommand;
    private ProtocolCommand currentCommand;
    private GarraBexSingleton playerSingleton;
    /**
     * A second SSLSocketJNI made in the constructor. The receive path only tests it for null; all
     * sends and reads go through sslSocket.
     */
    private SSLSocketJNI protocolJNI;
    private long creationTime = System.currentTimeMillis();
    private String remotePortString;
    private int bytesSentToSpeaker;
    /**
     * firstChunkPending is set, together with streamStartPending, when a metadata request arrives
     * or when a seek is sent while streaming. The next track-data request then sends the first
     * chunk and hands over to secondChunkPending, so the two flags are consumed in that order.
     */
    private boolean firstChunkPending;
    private boolean secondChunkPending;
    /**
     * Consumed by the first track-data ack sent with trackDataFlag 0 after a metadata request or
     * seek. That ack marks streaming as started in the player and sets the zone state to currently
     * streaming.
     */
    private boolean streamStartPending;

    private PublicPlayer publicPlayer;
    /**
     * The second field of the last track-data request, parsed as an int. It is sent back in every
     * ack. A nonzero value makes a shuffled player drop the request and prevents an ack from
     * marking streaming as started.
     */
    private int trackDataFlag;
    /**
     * Set true at the top of run() and false after run() has closed its sockets. It is volatile
     * because terminate2 and terminateResponse2 poll it from other threads while they wait.
     */
    private volatile boolean threadRunning;
    /**
     * Limits attemptReconnectToPrimary to one try. A granted pairing reply clears it, which allows
     * another try.
     */
    private boolean reconnectAttempted;
    /**
     * Stop signal read by run(), the keep-alive thread and createConnectionToPrimary. Nothing in
     * this class sets it back to false, so once it is set run() exits and the instance cannot
     * serve the zone again.
     */
    private volatile boolean threadKilled;
    /**
     * Result of the last connect attempt. receivePacket2 reads nothing until it is true, and it is
     * reset to false before each attempt.
     */
    private boolean connectSucceeded;
    /**
     * False while receivePacketRemoteControl2 is reading and true once it has returned, whether or
     * not a message was read.
     */
    private boolean remoteControlReading;
    /**
     * Alternates on each track-data request that reaches the chunk-sending branch. When it is
     * already true on the next such request, setNextTrackPending(true) is raised and the flag goes
     * back to false.
     */
    private boolean trackDataAcked;
    private long chunkStartTime;
    private int chunkBytes;
    /**
     * Starts true so the first track change can be sent. It is cleared when a track-changed
     * message goes out and set again by each track-data ack, so another track change needs an ack
     * (or one of the other permits) in between.
     */
    private boolean canSendTrackChanged = true;
    /**
     * A second permit for the track-changed message. markTrackChangeError sets it, and it is
     * cleared together with canSendTrackChanged as soon as one track-changed message is attempted.
     */
    private boolean canSendTrackChangedOnError;
    private boolean ackPending;

    private final int packetSize = 192;

    private final String logTag = "sdk.commandsenderreceiver";
    private final String logPrefix = "CommandSSLSenderReceiverThread - ";
    private final boolean sslConnection = true;

    /**
     * Input mode stored by the last pairWithPrimarySpeaker call. While it is UPDATE, track-data
     * requests from the gateway are dropped without an answer.
     */
    private InputSource pairingMode = InputSource.PLAY_FI;

    /* Force synchronization on these Atomic flags */
    final private AtomicBoolean nextTrackInProgress = new AtomicBoolean(false);
    final private AtomicBoolean previousTrackInProgress = new AtomicBoolean(false);
    final private AtomicBoolean shuffleInProgress = new AtomicBoolean(false);
    final private AtomicBoolean repeatInProgress = new AtomicBoolean(false);
    /**
     * The compare-and-set in the pairing handler checks this flag. Nothing here resets it, so
     * pairing again on the same instance reuses the keep-alive thread that is already running
     * rather than starting a second one.
     */
    final private AtomicBoolean keepAliveStarted = new AtomicBoolean(false);

    /**
     * True from each volume send until 400 ms after the latest one. While it is set, incoming
     * volume responses are skipped, so they neither update the volume nor raise
     * MANUAL_VOLUME_CHANGE.
     */
    final private AtomicBoolean manualVolumeChangeInProgress = new AtomicBoolean(false);
    /**
     * Keep-alive intervals: the short one while the zone is streaming or paused in a stream, the
     * long one otherwise.
     */
    final private long shortDelayMs = 750L;
    final private long longDelayMs = 3000L;

    /**
     * Keep-alive loop started by the first granted pairing reply. It wakes every 250 ms so a kill
     * signal is noticed quickly, and sends a pulse once the time it has counted passes the current
     * interval. It stops when threadKilled is set.
     */
    private Runnable keepAliveRunnable = new Runnable() {

        public void run() {
            // Milliseconds counted since the last pulse. It grows by 250 per pass and is set back
            // to 0 after each pulse attempt.
            int sendTimeout = 0;
            long pollingDelay;

            while (!threadKilled) {
                // The interval is chosen again on every pass, so starting or stopping a stream
                // takes effect at the next 250 ms tick without waiting for the current count to
                // run out.
                if (playerSingleton.isZoneStreamingPaused(zoneId) ||
                        playerSingleton.isZoneStreaming(zoneId)) {
                    pollingDelay = shortDelayMs;
                } else {
                    pollingDelay = longDelayMs;
                }

                try { //Check for kill signal more frequently than polling delay
                    Thread.sleep(250L);
                } catch (InterruptedException ex) {
                    new StringBuilder().append(zoneId).append(logPrefix).append("Thread.sleep() failed");
                }
                sendTimeout += 250;

                // Worked example: with the 750 ms interval the count reads 250, 500, 750 and then
                // 1000, and only 1000 passes the strict test, so a pulse goes out about every
                // second. With 3000 ms the pulse comes at 3250, that is every 13 ticks.
                if (sendTimeout > pollingDelay) {
                    // The pulse is skipped while there is no socket or the socket reports closed
                    // for this zone. The count still resets, so the next chance comes one full
                    // interval later.
                    if (sslSocket != null && !sslSocket.isClosed(zoneId)) {
                        sendProtocolCommand2(ProtocolCommand.KEEP_ALIVE_PULSE_TO_GATEWAY, 0, null);
                    }
                    sendTimeout = 0;
                }
            }
        }
    };

    /**
     * Posted to the main looper by scheduleVolumeChangeReset. It ends the window in which incoming
     * volume responses are skipped.
     */
    private Runnable volumeChangeResetRunnable = new Runnable() {
        @Override
        public void run() {
            manualVolumeChangeInProgress.set(false);
        }
    };
    /**
     * Bound to the main looper, so the volume-window reset runs on the main thread whatever thread
     * sent the volume request.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only prepares fields. sslSocket stays null until createConnectionToPrimary runs, so
     * receivePacket2 logs and returns, and senders fail into their catch blocks, until pairing
     * starts.
     */
    CommandSSLSenderReceiverThread(PublicPlayer player, int zoneId) {
        new StringBuilder().append(this.zoneId).append(logPrefix).append("Contructed mThreadId: ").append(creationTime);
        protocolJNI = new SSLSocketJNI();
        playerSingleton = GarraBexSingleton.getInstance();
        this.zoneId = zoneId;
        remotePortString = "";
        publicPlayer = player;
        currentCommand = ProtocolCommand.NO_COMMAND;
    }

    /**
     * Pauses the zone in the singleton first and then the player, if there is one. Both a gateway
     * pause message and a transport-control pause request end up here.
     */
    private void pausePlayback() {
        playerSingleton.pauseZone(zoneId);

        if (publicPlayer != null)
            publicPlayer.pause(zoneId);
    }

    /**
     * Reads and handles at most one message per call. It returns at once unless a socket exists,
     * the connection succeeded and the socket reports data ready. The message is split into
     * fields, field 0 is mapped to a ProtocolCommand, and the matching handler updates the
     * singleton, the player or replies through sendProtocolCommand2. Finally currentCommand is set
     * back to NO_COMMAND, except on the paths that return early.
     */
    private void receivePacket2() {
        // A local copy, so the null check and ready() see the same object even if another thread
        // replaces or clears the field meanwhile.
        SSLSocketJNI socket = sslSocket;

        if (null != socket) {
            try {
                // Without a successful connect there is nothing to read, so the socket is not
                // polled.
                if (!connectSucceeded || !socket.ready(zoneId)) {
                    return;
                }
            } catch (IOException IOEx) {
                new StringBuilder().append(zoneId).append(logPrefix).
                        append("IOException error... BufferedReader.ready() somehow failed!!!!!... Error = ").append(IOEx);
                return;
            }

            String[] split = null;
            try {
                try {
                    // Field 0 of the result holds the numeric command code that getCommand maps.
                    // When the result is null, the while loop below is skipped and the call ends.
                    split = sslSocket.receiveParsedMessage(zoneId);
                    if (null != split) {
                        try {
                            // A code that is not a number becomes NO_COMMAND, which falls into the
                            // default branch of the dispatch and is logged as unknown.
                            currentCommand = sslSocket.getCommand(Integer.parseInt(split[0]));
                        } catch (NumberFormatException nfe) {
                            new StringBuilder().append(zoneId).append(logPrefix).append("NumberFormatException!");
                            currentCommand = ProtocolCommand.NO_COMMAND;
                        }
                    }
                } catch (NullPointerException nullPointerException) {
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("NullPointerException when trying to read!!! mbCurrentConnectionIsOpenSSL: ").append(true).
                            append(", mClientSSLSocket: ").append(sslSocket).append(", mBufferedReaderFromServer: ").append(readerFromServer);
                }

                // The loop body sets split to null at the end, so it runs at most once. Each call
                // therefore handles one message, and run() reaches the next one about 100 ms
                // later.
                while (split != null) {
                    if (currentCommand != ProtocolCommand.KEEP_ALIVE_PULSE_FROM_GATEWAY) {
                        new StringBuilder().append(zoneId).append(logPrefix).append(currentCommand);
                    } else {
                        new StringBuilder().append(zoneId).append(logPrefix).append(currentCommand).append(":").append(split[1]);
                    }

                    if (protocolJNI == null) {
                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("mProtocolJNI is null... but, it shouldn't ever be!!");
                    }

                    // The cases below are matched on enum ordinals rather than names. Inserting or
                    // reordering ProtocolCommand constants would silently send messages to the
                    // wrong handler, so these numbers must stay in step with the enum.
                    try {
                        // Dispatch on the ordinal of the received command
                        switch (currentCommand.ordinal()) {
                            case 0: {
                                // The eight AtomicReference holders and the StringBuilder act as
                                // out-parameters. processAnnounceResponse fills them, and they are
                                // read only when it returns non-null information.
                                AtomicReference<List<String>> devicesRef = new AtomicReference<>();
                                AtomicReference<List<String>> devicesReferenceNames = new AtomicReference<>();
                                AtomicReference<List<String>> devicesRefPrimary = new AtomicReference<>();
                                AtomicReference<List<String>> devicesReferenceNamesPrimary = new AtomicReference<>();
                                AtomicReference<List<String>> dv2ListRef = new AtomicReference<>();
                                AtomicReference<List<String>> dv2NamesListRef = new AtomicReference<>();
                                AtomicReference<List<String>> dv1ListRef = new AtomicReference<>();
                                AtomicReference<List<String>> dv1NamesListRef = new AtomicReference<>();
                                StringBuilder systemName = new StringBuilder();

                                NetworkInformation information = sslSocket.processAnnounceResponse(split, zoneId, null,
                                        devicesRef, devicesReferenceNames, devicesRefPrimary, devicesReferenceNamesPrimary,
                                        dv2ListRef, dv2NamesListRef, dv1ListRef, dv1NamesListRef, systemName);

                                if (information != null) {
                                    // The new registry is stored before listeners are notified, so
                                    // handlers of NETWORK_HAS_CHANGED read the updated devices.
                                    playerSingleton.setDeviceRegistry(information, true);

                                    // With two zones, status code 0 is set when the new network
                                    // information has no name matching the current source.
                                    if (playerSingleton.getMaxZones() == 2 && !information.hasMatchingName(playerSingleton.getCurrentSource())) {
                                        playerSingleton.setStatusCode(0);
                                    }

                                    playerSingleton.notifyListeners(ControllerEvent.NETWORK_HAS_CHANGED, null, zoneId);
                                    playerSingleton.setNegotiating(false);
                                    // The device and group lists come from the holders filled
                                    // above. A holder the parser did not set passes null.
                                    playerSingleton.refreshDeviceLists(systemName.toString(), devicesRef.get(), devicesReferenceNames.get(), devicesRefPrimary.get(), devicesReferenceNamesPrimary.get());
                                    playerSingleton.updateGroupLists(systemName.toString(), dv2ListRef.get(), dv2NamesListRef.get(), dv1ListRef.get(), dv1NamesListRef.get());
                                } else {
                                    new StringBuilder().append(zoneId).append(logPrefix).
                                            append("in parseAnnounceResponseMessage(), theNetworkInformation was null... FIX THIS!!");
                                }

                                break;
                            }
                            case 1:
                                // The keep-alive is recorded before the response is parsed, so a
                                // parse that throws still counts as contact from the gateway.
                                playerSingleton.touchKeepAlive(zoneId);
                                sslSocket.processKeepAliveResponse(split, zoneId);
                                break;
                            case 4: {
                                // Records the time the pairing reply arrived, whatever its
                                // outcome. Fields 2 to 4 are read here without a length check.
                                playerSingleton.setTimestamp(System.currentTimeMillis(), zoneId);
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append("Received a pairing response!.... mErrorString(2) == ").append(split[1]);
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append("Received a pairing response!.... mInfoString2(2) == ").append(split[2]);
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append("Received a pairing response!.... latency(2) == ").append(split[3]);

                                // The match ignores case, so "Granted" counts here. The
                                // remote-control pairing handler compares exactly.
                                if (split[1].equalsIgnoreCase("granted")) {
                                    // The input channel is the optional fifth field. Four fields
                                    // give null, which leads to the audio-path switch further
                                    // down.
                                    String inputChannel = split.length >= 5 ? split[4] : null;
                                    playerSingleton.setInputChannel(inputChannel);

                                    playerSingleton.setZoneState(ControllerConstants.ConnectionState.PAIRED_NOT_STREAMING_STATE, zoneId);
                                    playerSingleton.setZoneSourceName(playerSingleton.getPrimaryDevice(zoneId).getHostId(), zoneId);

                                    // A granted pairing allows attemptReconnectToPrimary to try
                                    // again later.
                                    reconnectAttempted = false;

                                    if (publicPlayer != null) {
                                        publicPlayer.setMetadataPending(false, zoneId);
                                    }

                                    String remotePortText = split[2];
                                    String strCurrentPortInfo = split[3];
                                    new StringBuilder().append(zoneId).append(logPrefix).
                                            append("Our remotePortString is ").append(remotePortText);

                                    // -1 stays when field 3 does not parse. Both parses share one
                                    // try, so a bad field 4 after a good field 3 keeps the parsed
                                    // port: for "5000" and "x", mPort is 5000.
                                    int mPort = -1;

                                    try {
                                        mPort = Integer.parseInt(remotePortText);
                                        Integer.parseInt(strCurrentPortInfo);
                                    } catch (Exception ex) {
                                        new StringBuilder().append(zoneId).append(logPrefix).append("Failed to parseInt, error is ").append(ex);
                                    }

                                    new StringBuilder().append(zoneId).append(logPrefix).
                                            append("Parsed Remote Port Integer - ").append(mPort);
                                    // The parsed field 3 is passed on as the volume override for
                                    // this zone, -1 when it did not parse.
                                    playerSingleton.setVolumeOverride(mPort, zoneId);
                                    playerSingleton.sendHostAddress(zoneId);
                                    playerSingleton.setVolume(playerSingleton.getPrimaryDeviceId(zoneId), playerSingleton.getVolumeLevel(zoneId), zoneId);

                                    // When volume is not adjusted on connection, the zone is
                                    // marked ready here; otherwise setReady is left to other code.
                                    if (!playerSingleton.isAdjustVolumeOnConnection()) {
                                        playerSingleton.setReady();
                                    }

                                    // With no input channel and a zone that is not the rear
                                    // channel, a single-zone setup sets status code 2 and asks for
                                    // Bluetooth audio, while a multi-zone setup asks for Wi-Fi
                                    // audio.
                                    if (inputChannel == null && zoneId != playerSingleton.getZoneIndex(ZoneId.REAR_CHANNEL_ZONE)) {
                                        if (playerSingleton.getMaxZones() == 1) {
                                            playerSingleton.setStatusCode(2);
                                            sendProtocolCommand2(ProtocolCommand.SWITCH_TO_BLUETOOTH_AUDIO_TO_GATEWAY, 0, null);
                                        } else {
                                            sendProtocolCommand2(ProtocolCommand.SWITCH_TO_WIFI_AUDIO_TO_GATEWAY, 0, null);
                                        }
                                    }

                                    // The first granted pairing response starts the keep-alive
                                    // thread, which runs until threadKilled is set.
                                    if (keepAliveStarted.compareAndSet(false, true)) {
                                        new Thread(keepAliveRunnable).start();
                                    }
                                }
                                // Returns from receivePacket2 for every pairing reply, granted or
                                // not. The reset of currentCommand at the end of the loop is
                                // therefore skipped on this path.
                                return;
                            }
                            case 6:
                                new StringBuilder().append("<example-sdk>---- UNPAIR_RESPONSE!!!!!!!!! ")
                                        .append(split.length);
                                // Field 3 is the reason passed to terminateResponse2. That method
                                // sets threadKilled and disconnects the zone before the zone
                                // states are reset and STATE_UNPAIRED is sent, so run() ends after
                                // this message.
                                terminateResponse2(split[2]);

                                playerSingleton.resetZoneStates(zoneId);
                                playerSingleton.notifyListeners(ControllerEvent.STATE_UNPAIRED, null, zoneId);
                                break;
                            case 13: {
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append("Got a Metadata request! Sending the response");
                                // Without a player, the metadata reply carries empty service and
                                // content ids.
                                String serviceId = "";
                                String contentId;
                                if (publicPlayer != null) {
                                    publicPlayer.setSendingTrackData(false, zoneId);
                                    publicPlayer.setStreamDataPending(false, zoneId);
                                    publicPlayer.setSeekPending(false, zoneId);
                                    serviceId = publicPlayer.getServiceId(zoneId);
                                    contentId = publicPlayer.getContentId(zoneId);
                                } else {
                                    contentId = "";
                                }

                                sendProtocolCommand2(ProtocolCommand.METADATA_RESPONSE, 0, null, serviceId, contentId);
                                // Arms the chunk sequence, so the next track-data request sends
                                // the first chunk and the first zero-flag ack after it marks
                                // streaming started.
                                firstChunkPending = true;
                                streamStartPending = true;

                                if (publicPlayer != null) {
                                    publicPlayer.setEnabled(false, zoneId);
                                    if (publicPlayer.isConnected(zoneId)) {
                                        publicPlayer.setJustSentTrackChangedCommand(false, zoneId);
                                    }
                                }
                                break;
                            }
                            case 16: {
                                new StringBuilder().append(zoneId).append(logPrefix).append("Got a track data request!");

                                // In UPDATE mode, track-data requests are dropped without a chunk
                                // or an ack.
                                if (pairingMode != null && pairingMode == InputSource.UPDATE) {
                                    break;
                                }

                                // While the player reports isConnected for this zone, the request
                                // is dropped. The metadata handler clears
                                // setJustSentTrackChangedCommand only in that same state.
                                if (publicPlayer != null && publicPlayer.isConnected(zoneId)) {
                                    break;
                                }

                                // Only a playing player serves data. Otherwise the request falls
                                // through to break with no reply.
                                if (publicPlayer != null && publicPlayer.isPlaying(zoneId)) {
                                    boolean bAlreadyLoggedSongInformation = false;
                                    int numberOfTimesSlept = 0;
                                    int maxNumberOfSeconds = 10;
                                    // 10 seconds times 2 gives 20 waits of 500 ms, so the wait for
                                    // the player to become free lasts at most about 10 seconds.
                                    int maxNumberOfTimesToLoopWhileWaitingForAnswer = maxNumberOfSeconds * 2;
                                    /* Block until we can send data */
                                    while (publicPlayer.isPresent(zoneId) || publicPlayer.isAvailable(zoneId) || publicPlayer.isValid(zoneId)) {
                                        // After 20 sleeps the request is given up. This returns
                                        // from receivePacket2 without a reply and skips the reset
                                        // of currentCommand.
                                        if (numberOfTimesSlept == maxNumberOfTimesToLoopWhileWaitingForAnswer) {
                                            return;
                                        }

                                        // The early exit below is checked only on the first pass.
                                        // Later passes just sleep until the busy checks clear or
                                        // the limit is reached.
                                        if (!bAlreadyLoggedSongInformation) {
                                            /* Blocked */
                                            if (publicPlayer.isPresent(zoneId)) {
                                                if (!(publicPlayer.isOpen(zoneId) || publicPlayer.isSupported(zoneId))) {
                                                    new StringBuilder().append(zoneId).append(logPrefix)
                                                            .append("waiting until we can handle the track data request because we're currently busy handling one... ");
                                                } else {
                                                    // This break leaves the waiting while loop, not the
                                                    // switch. The request is then handled at once
                                                    // because the player is present and already open or
                                                    // supported.
                                                    break;
                                                }
                                            } else if (publicPlayer.isAvailable(zoneId)) {
                                                new StringBuilder().append(zoneId).append(logPrefix)
                                                        .append("waiting until we can handle the track data request because we're currently busy in a streamData() call...");
                                            } else {
                                                new StringBuilder().append(zoneId).append(logPrefix)
                                                        .append("waiting until we can handle the track data request because we're currently busy in a seekTo() call...");
                                            }
                                            bAlreadyLoggedSongInformation = true;
                                        }

                                        try {
                                            Thread.sleep(500L);
                                        } catch (InterruptedException ex) {
                                            new StringBuilder().append(zoneId).append(logPrefix).append("Thread.sleep() failed");
                                        }
                                        numberOfTimesSlept++;
                                    }

                                    // Field 2 must be an integer. A NumberFormatException here is
                                    // not one of the exceptions caught in this method.
                                    trackDataFlag = Integer.parseInt(split[1]);

                                    // A shuffled player ignores requests whose flag is not zero,
                                    // with no reply.
                                    if (publicPlayer.isShuffled(zoneId) && trackDataFlag != 0) {
                                        return;
                                    }

                                    publicPlayer.setDataPending(false, zoneId);

                                    // When the player is open or supported, no further data is
                                    // sent: an ack for 0 bytes answers the request and the
                                    // player's paired flag is cleared.
                                    if (publicPlayer.isOpen(zoneId) || publicPlayer.isSupported(zoneId)) {
                                        new StringBuilder().append("track_data_request 11... -> about to send ack with 0(1)...mPublicPlayerSingleton.getTranscodingCompleted()==")
                                                .append(publicPlayer.isOpen(zoneId))
                                                .append(", mPublicPlayerSingleton.getAlreadySentAllTheData()==")
                                                .append(publicPlayer.isSupported(zoneId));

                                        new StringBuilder().append(zoneId).append(logPrefix).append("getTranscodingCompleted() returned true OR getAlreadySentAllTheData() returned true.... going to send data_ack '0'...");
                                        publicPlayer.setEnabled(false, zoneId);

                                        // The one-element list with "" makes sendProtocolCommand2
                                        // route through the single-device sender with target "".
                                        // The ack path there parses "0" into a byte count of 0.
                                        ArrayList<String> listWithEmptyString = new ArrayList<>();
                                        listWithEmptyString.add("");
                                        sendProtocolCommand2(ProtocolCommand.TRACK_DATA_ACK, 1, listWithEmptyString, "0");
                                        publicPlayer.setPaired(false, zoneId);
                                    } else if (!publicPlayer.isLinked(zoneId) || trackDataFlag == 0) {
                                        publicPlayer.setOpen(false, zoneId);
                                        publicPlayer.setSendingTrackData(true, zoneId);

                                        // Chunk order after a metadata request or seek: the first
                                        // request sends the first chunk, the second sends the next
                                        // chunk (or a zero ack if the player is open) and reports
                                        // playing, and later requests send further chunks.
                                        if (firstChunkPending) {
                                            new StringBuilder().append(zoneId).append(logPrefix).append("about to send the first chunk...");
                                            // The time of the first chunk is recorded along with
                                            // the state change.
                                            chunkStartTime = System.currentTimeMillis();
                                            firstChunkPending = false;
                                            secondChunkPending = true;
                                            publicPlayer.sendFirstChunk(zoneId);
                                            publicPlayer.setFlag(false, zoneId);
                                        } else if (secondChunkPending) {
                                            new StringBuilder().append(zoneId).append(logPrefix).append("about to send the second chunk...");
                                            secondChunkPending = false;

                                            if (publicPlayer.isOpen(zoneId)) {
                                                ArrayList<String> tempList = new ArrayList<>();
                                                tempList.add("");
                                                sendProtocolCommand2(ProtocolCommand.TRACK_DATA_ACK, 1, tempList, "0");
                                                publicPlayer.setPaired(false, zoneId);
                                            } else {
                                                publicPlayer.sendNextChunk(zoneId);
                                            }

                                            publicPlayer.notifyPlaying(zoneId);
                                        } else if (publicPlayer.isOpen(zoneId)) {
                                            ArrayList<String> tempList = new ArrayList<>();
                                            tempList.add("");
                                            sendProtocolCommand2(ProtocolCommand.TRACK_DATA_ACK, 1, tempList, "0");
                                            publicPlayer.setPaired(false, zoneId);
                                        } else {
                                            new StringBuilder().append(zoneId).append(logPrefix).append("about to send the 'not first nor second' chunk...");
                                            publicPlayer.sendNextChunk(zoneId);
                                        }

                                        // Worked example: starting false with the next track not
                                        // ready, the first request sets the flag true, and the
                                        // next request finds it true, raises
                                        // setNextTrackPending(true) and sets it false again.
                                        if (!trackDataAcked &&
                                            !publicPlayer.isNextTrackReady(zoneId)) {

                                            trackDataAcked = true;
                                        } else {
                                            if (trackDataAcked) {
                                                publicPlayer.setNextTrackPending(true, zoneId);
                                                trackDataAcked = false;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            case 25:
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append("received a PAUSE_THE_AUDIO_RESPONSE.. error code == ").append(split[1]);

                                // Any status other than "success", in any case, leaves state and
                                // player untouched.
                                if (!split[1].equalsIgnoreCase("success")) {
                                    break;
                                }

                                // The state moves to paused only from currently streaming, so a
                                // pause reply in another state does not change it.
                                if (ControllerConstants.ConnectionState.PAIRED_CURRENTLY_STREAMING_STATE == playerSingleton.getZoneState(zoneId)) {
                                    playerSingleton.setZoneState(ControllerConstants.ConnectionState.PAIRED_STREAMING_PAUSED_STATE, zoneId);
                                }

                                if (publicPlayer != null) {
                                    publicPlayer.onPaused(zoneId);
                                    publicPlayer.notifyPaused(zoneId);
                                }

                                break;
                            case 27:
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append("received a RESUME_THE_AUDIO_RESPONSE.. error code == ").append(split[1]);

                                if (!split[1].equalsIgnoreCase("success")) {
                                    break;
                                }

                                // A successful resume sets streaming whatever the previous state
                                // was.
                                playerSingleton.setZoneState(ControllerConstants.ConnectionState.PAIRED_CURRENTLY_STREAMING_STATE, zoneId);

                                if (publicPlayer != null) {
                                    publicPlayer.notifyPlaying(zoneId);
                                    publicPlayer.notifyResumed(zoneId);
                                }

                                break;
                            case 28: {
                                // playNextTrack runs on its own thread so the receive loop can go
                                // on reading while the player changes track.
                                Thread t = new Thread(new Runnable() {
                                    public void run() {
                                        if (publicPlayer == null) {
                                            return;
                                        }

                                        publicPlayer.playNextTrack(zoneId, false, true, false);
                                    }
                                });
                                t.start();
                                break;
                            }
                            case 21:
                                sslSocket.processIgnoredResponse(split);
                                break;
                            case 22:
                                // Inside the 400 ms window after a local volume send, a gateway
                                // volume response is dropped entirely.
                                if (!isVolumeChangeInProgress()) {
                                    sslSocket.processVolumeResponse(split, zoneId);
                                    playerSingleton.notifyListeners(ControllerEvent.MANUAL_VOLUME_CHANGE, null, zoneId);
                                }
                                break;
                            case 23:
                                sslSocket.processSetDeviceValueResponse(split);
                                playerSingleton.notifyListeners(ControllerEvent.RSSI_HAS_CHANGED, null, zoneId);
                                break;
                            case 8: {
                                // As in the pairing reply, the zone is marked ready here unless
                                // volume is adjusted on connection.
                                if (!playerSingleton.isAdjustVolumeOnConnection()) {
                                    playerSingleton.setReady();
                                }

                                // The id returned by the parser is recorded as a redistribution
                                // device for this zone and passed to listeners with
                                // LINK_ATTEMPT_COMPLETE.
                                String linkedId = sslSocket.processLinkDeviceResponse(split, zoneId);
                                playerSingleton.addRedistributionDevice(zoneId, linkedId);

                                playerSingleton.notifyListeners(ControllerEvent.LINK_ATTEMPT_COMPLETE,
                                        linkedId, zoneId);
                                break;
                            }
                            case 10: {
                                // The unlinked id is added to the zone's pending devices before
                                // UNLINK_ATTEMPT_COMPLETE is raised.
                                String unlinkedId = sslSocket.processUnlinkDeviceResponse(split, zoneId);
                                playerSingleton.addPendingDevice(zoneId, unlinkedId);

                                playerSingleton.notifyListeners(ControllerEvent.UNLINK_ATTEMPT_COMPLETE,
                                        unlinkedId, zoneId);
                                break;
                            }
                            case 43: {
                                String deviceNameB = sslSocket.processDeviceUnlinkResponse(split, zoneId);
                                playerSingleton.notifyListeners(ControllerEvent.LINKED_DEVICE_TAKE_OVER,
                                        deviceNameB, zoneId);
                                break;
                            }
                            case 12: {
                                String deviceNameA = sslSocket.processDeviceInfoResponse(split);
                                playerSingleton.notifyListeners(ControllerEvent.SET_DEVICE_NAME,
                                        deviceNameA, zoneId);
                                break;
                            }
                            case 30:
                                //ignore..
                                break;
                            case 51:
                                sslSocket.processRemoveDeviceResponse(split);
                                break;
                            case 32:
                                sslSocket.processDeviceRestartResponse(split);
                                break;
                            case 37:
                                sslSocket.processAddNewDeviceResponse(split);
                                break;
                            case 39:
                                sslSocket.processUpdateStatusResponse(split);
                                break;
                            case 49:
                                sslSocket.processPowerOffResponse(split, zoneId);
                                playerSingleton.setZoneStatus(zoneId, ControllerEvent.POWER_OFF);
                                playerSingleton.notifyListeners(ControllerEvent.POWER_OFF, null, zoneId);
                                break;
                            case 52:
                                pausePlayback();
                                break;
                            case 53:
                                startPlayback();
                                break;
                            case 55:
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append(" CommandListenerThread received MCU_DATA_PASS_THROUGH_RESPONSE");
                                sslSocket.processMCUDataPassThroughResponse(split);
                                break;
                            case 57:
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append(" CommandListenerThread received MCU_DATA_PASS_THROUGH_QUERY_RESPONSE");
                                sslSocket.processMCUDataPassThroughQueryResponse(split);
                                break;
                            case 61: {
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append(" CommandListenerThread received START_AUDIO_REDISTRIBUTION_RESPONSE");
                                boolean isSuccess = false;

                                // Fewer than two fields, or any status other than "granted",
                                // counts as failure, and the cast flag is stored as false.
                                if (split.length >= 2) {
                                    String response = split[1];
                                    new StringBuilder().append(zoneId).append(logPrefix).
                                            append("Received a response!.... Status == ").append(response);
                                    isSuccess = response != null && response.equalsIgnoreCase("granted");
                                }

                                playerSingleton.setCastOtherFlag(isSuccess);

                                if (isSuccess) {
                                    playerSingleton.notifyListeners(ControllerEvent.STATE_REDISTRIBUTION_START_SUCCEED,
                                            null, zoneId);
                                } else {
                                    playerSingleton.notifyListeners(ControllerEvent.STATE_REDISTRIBUTION_START_FAILED,
                                            null, zoneId);
                                }

                                break;
                            }
                            case 59: {
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append(" CommandListenerThread received SWITCH_INPUT_CHANNEL_RESPONSE");
                                boolean isSwitchingGranted = false;

                                // Same rule as the redistribution reply: only a second field equal
                                // to "granted", ignoring case, counts as success.
                                if (split.length >= 2) {
                                    String response = split[1];
                                    new StringBuilder().append(zoneId).append(logPrefix).
                                            append("Received a response!.... Status == ").append(response);
                                    isSwitchingGranted = response != null && response.equalsIgnoreCase("granted");
                                }

                                playerSingleton.setCastReportingFlag(isSwitchingGranted);

                                if (isSwitchingGranted) {
                                    playerSingleton.notifyListeners(ControllerEvent.STATE_REDISTRIBUTION_CHANNEL_SWITCH_SUCCEED,
                                            null, zoneId);
                                } else {
                                    playerSingleton.notifyListeners(ControllerEvent.STATE_REDISTRIBUTION_CHANNEL_SWITCH_FAILED,
                                            null, zoneId);
                                }

                                break;
                            }
                            case 63: {
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append(" ##### CommandListenerThread received REAR_CHANNEL_CONNECT_RESPONSE");
                                ControllerEvent eventForRearConnect = null;

                                // With fewer than two fields, no event is raised and only field 0
                                // is read.
                                if (split.length >= 2) {
                                    String response = split[1];
                                    new StringBuilder().append(zoneId).append(logPrefix).
                                            append("Received a response!.... Status == ").append(response).
                                            append(", reason: ").append(split.length >= 3 ? split[2] : "");

                                    // "success" and "rear speaker restored" each map to their own
                                    // event. "fail" maps to the connect-failed event unless there
                                    // are exactly three fields and the third is the soft-AP text.
                                    // Any other status raises nothing.
                                    if (null != response) {
                                        if (response.equalsIgnoreCase("success")) {
                                            eventForRearConnect = ControllerEvent.STATE_REAR_CHANNEL_CONNECT_SUCCEED;
                                        } else if (response.equalsIgnoreCase("fail")) {
                                            eventForRearConnect = ControllerEvent.STATE_REAR_CHANNEL_CONNECT_FAILED;

                                            //Test case if split.length is 3 and split[2] equals "failed to start softAP"
                                            if (split.length == 3 && split[2].equalsIgnoreCase("failed to start softAP")) {
                                                eventForRearConnect = ControllerEvent.STATE_REAR_CHANNEL_SOFT_AP_FAILURE;
                                            }
                                        } else if (response.equalsIgnoreCase("rear speaker restored")) {
                                            eventForRearConnect = ControllerEvent.STATE_REAR_CHANNEL_CONNECT_REAR_RESTORED;
                                        }
                                    }
                                } else {
                                    new StringBuilder().
                                            append("##### dataToProcess[0] = ").append(split[0]);
                                }

                                if (null != eventForRearConnect) {
                                    playerSingleton.notifyListeners(eventForRearConnect, null, zoneId);
                                }
                                break;
                            }
                            case 65: {
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append(" CommandListenerThread received REAR_CHANNEL_DELETE_RESPONSE");
                                boolean deleteSuccess = false;

                                // Only "success", ignoring case, counts; the result is stored with
                                // setCommandFlag before the event is raised.
                                if (split.length >= 2) {
                                    String response = split[1];
                                    new StringBuilder().append(zoneId).append(logPrefix).
                                            append("Received a response!.... Status == ").append(response);
                                    deleteSuccess = response != null && response.equalsIgnoreCase("success");
                                }

                                playerSingleton.setCommandFlag(deleteSuccess);

                                if (deleteSuccess) {
                                    playerSingleton.notifyListeners(ControllerEvent.STATE_REAR_CHANNEL_DELETE_SUCCEED,
                                            null, zoneId);
                                } else {
                                    playerSingleton.notifyListeners(ControllerEvent.STATE_REAR_CHANNEL_DELETE_FAILED,
                                            null, zoneId);
                                }

                                break;
                            }
                            case 66:
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append(" CommandListenerThread received TRANSPORT_CONTROL_REQUEST_FROM_GATEWAY");
                                // A transport request needs a second field. Without one, the
                                // message is ignored with no log.
                                if (split.length >= 2) {
                                    String request = split[1];
                                    TransportControlCommand cmd = TransportControlCommand.fromValue(request);
                                    if (cmd == null) {
                                        // An unknown transport command is logged and ignored.
                                        new StringBuilder().append(zoneId).append(logPrefix).
                                                append("Received a request!.... Invalid Command == [").append(request).append("]");
                                        break;
                                    }
                                    new StringBuilder().append(zoneId).append(logPrefix).
                                            append("Received a request!.... Command == ").append(request);
                                    handleTransportControlRequest(cmd);
                                }
                                break;
                            case 67:
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append(" CommandListenerThread received PLAYER_BUFFER_UNDERRUN");
                                handleBufferUnderrun();
                                break;
                            case 18:
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append(" CommandListenerThread received TRACK_NEARLY_FINISHED");
                                handleTrackNearlyFinished(split);
                                break;
                            case 72:
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append(" CommandListenerThread received CAPRICA_SERVICE_LOGIN_REQUEST");
                                handleLoginResponse(split, zoneId);
                                break;
                            case 74:
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append(" CommandListenerThread received ALEXA_3PDA_CERTIFICATE_SIGNING_REQUEST_RESPONSE");
                                handleCertificateSigningResponse(split, zoneId);
                                break;
                            case 76:
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append(" CommandListenerThread received ALEXA_3PDA_DEVICE_CONFIGURATION_REQUEST_RESPONSE");
                                handleDeviceConfigurationResponse(split, zoneId);
                                break;
                            default:
                                // Unmatched ordinals, including NO_COMMAND from a bad code, end
                                // here and are logged as unknown.
                                currentCommand = ProtocolCommand.NO_COMMAND;
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append("ERROR! - CommandListenerThread received an unknown command");
                        }
                    } catch (NullPointerException nullPointerException) {
                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("caught a NullPointerException, most likely caused by terminate!");
                    }

                    // done
                    currentCommand = ProtocolCommand.NO_COMMAND;
                    // Clearing split ends the while loop after this one message.
                    split = null;
                }
            } catch (IOException IOEx) {
                new StringBuilder().append(zoneId).append(logPrefix).
                        append("IOException error... SOCKET WAS CLOSED!!... Error = ").append(IOEx);
            }
        } else {
            new StringBuilder().append(zoneId).append(logPrefix).
                    append("mClientSSLSocket is null!!  Were we not able to pair?.... going to try to re-create the buffered reader...");
        }
    }

    /**
     * Receive path for the remote-control zone. It reads one message when the socket is ready,
     * maps field 0 to a RemoteControlMessageType and handles the pairing reply and the two
     * passthrough replies; other types are ignored.
     */
    private void receivePacketRemoteControl2() {
        // Held false for the whole read and set true at the end, on every path through the method.
        remoteControlReading = false;

        SSLSocketJNI socket = sslSocket;
        if (null == socket) {
            new StringBuilder().append(zoneId).append(" ").append(logPrefix).
                    append("mClientSSLSocket is null!!  Were we not able to pair?.... going to try to re-create the buffered reader...");
        } else {
            try {
                if (socket.ready(zoneId)) {
                    try {
                        // The log lines below read fields 2 and 3, so a message with fewer than
                        // three fields throws ArrayIndexOutOfBoundsException, which the catch
                        // blocks here do not cover.
                        String[] split = sslSocket.receiveParsedMessageRemoteControl(zoneId);
                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("receiveParsedMessageRemoteControl ").append(split);
                        if (null != split) {
                            new StringBuilder().append(" Get from JNI : ( ").append(split[0])
                                    .append(", ").append(split[1])
                                    .append(", ").append(split[2]).append(")");

                            try {
                                // A code that is not a number becomes
                                // REMOTE_CONTROL_INVALID_COMMAND, which the default case ignores.
                                remoteControlCommand = sslSocket.getRemoteControlCommand(Integer.parseInt(split[0]));
                            } catch (NumberFormatException nfe) {
                                new StringBuilder().append(zoneId).append(logPrefix).append("NumberFormatException!");
                                remoteControlCommand = RemoteControlMessageType.REMOTE_CONTROL_INVALID_COMMAND;
                            }
                            // Unlike receivePacket2, this switch matches enum constants by name,
                            // so reordering RemoteControlMessageType does not change dispatch.
                            switch (remoteControlCommand) {
                                case REMOTE_CONTROL_PAIRING_RESPONSE:
                                    handlePairingResponseRemote(split[1]);
                                    break;
                                case REMOTE_CONTROL_DATA_PASS_THROUGH_RESPONSE:
                                    // The passthrough reply passes field 2, while the query reply
                                    // below passes field 3.
                                    handleDataPassthroughResponse(split[1]);
                                    break;
                                case REMOTE_CONTROL_DATA_PASS_THROUGH_QUERY_RESPONSE:
                                    handleDataPassthroughQueryResponse(split[2]);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (IOException IOEx) {
                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("IOException error... SOCKET WAS CLOSED!!... Error = ").append(IOEx);
                    } catch (NullPointerException nullPointerException) {
                        new StringBuilder().append(zoneId).append(logPrefix)
                                .append("NullPointerException when trying to read!!! mbCurrentConnectionIsOpenSSL: ").append(true)
                                .append(", mClientSSLSocket: ").append(sslSocket)
                                .append(", mBufferedReaderFromServer: ").append(readerFromServer);
                    }
                }
            } catch (IOException e1) {
                new StringBuilder().append(zoneId).append(logPrefix).
                        append("IOException error... BufferedReader.ready() somehow failed!!!!!... Error = ").append(e1);
            }
        }

        remoteControlReading = true;
    }

    /**
     * With a queue in the player, the zone is resumed through the singleton; otherwise the player
     * replays if it can. With no player, nothing happens.
     */
    private void startPlayback() {
        if (publicPlayer != null) {
            if (publicPlayer.hasQueue(zoneId)) {
                playerSingleton.resumeZone(zoneId);
            } else if (publicPlayer.canReplay(zoneId)) {
                publicPlayer.replay(zoneId, true);
            }
        }
    }

    /**
     * Route used by sendProtocolCommand2 mode 2. It only passes the exclude list and parameters on
     * to sendSslCommandWithDeviceId.
     */
    private void sendSslCommandWithList(ProtocolCommand command,
                                        ArrayList<String> deviceIdOfPlayerToExclude, String... parameterToSend) {

        new StringBuilder().append(zoneId).append(logPrefix).
                append("huh? -> we are in sendProtocolCommand() but we are going to call sendSSLCommand( withDeviceId & parameter ) because mbCurrentConnectionIsOpenSSL is true!?!");

        sendSslCommandWithDeviceId(command, deviceIdOfPlayerToExclude, parameterToSend);
    }

    /**
     * Route used by sendProtocolCommand2 mode 0. It forwards to sendSslCommandNoParams, whose
     * commands take any extra values from the varargs.
     */
    private void sendSslCommandNoList(ProtocolCommand command, String... parameterToSend) {
        sendSslCommandNoParams(command, parameterToSend);
    }

    /**
     * Route used by sendProtocolCommand2 mode 1. It forwards the single target id to
     * sendSslCommandWithParams.
     */
    private void sendSslCommandWithParameter(String someDeviceId, ProtocolCommand command, String... parameterToSend) {
        sendSslCommandWithParams(someDeviceId, command, parameterToSend);
    }

    /**
     * Only the device-update and restart commands are handled for a device list. Any other command
     * is logged and nothing is sent.
     */
    private void sendSslCommandWithDeviceId(ProtocolCommand command,
                                            ArrayList<String> deviceIdOfPlayerToExclude, String... parameterToSend) {

        int sendOutLen = 0;

        try {
            switch (command) {
                case UPDATE_THE_DEVICE_REQUEST:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( withDeviceId & parameter ) - sending UPDATE_THE_DEVICE_REQUEST");

                    // The update command needs at least one parameter; parameterToSend[0] is
                    // passed with the exclude list.
                    sendOutLen = sslSocket.sendDeviceUpdateMessageList(deviceIdOfPlayerToExclude, parameterToSend[0], zoneId);
                    break;
                case RESTART_THE_DEVICES_REQUEST_COMMAND:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( withDeviceId & parameter ) - sending RESTART_THE_DEVICE_REQUEST_COMMAND");

                    sendOutLen = sslSocket.sendRebootDeviceMessageList(deviceIdOfPlayerToExclude, zoneId);
                    break;
                default:
                    new StringBuilder().append(logPrefix).
                            append("error in sendSSLCommand(1) - ").append(command);
            }
        } catch (IOException e) {
            new StringBuilder().append(zoneId).append(logPrefix).
                    append("there was an error calling send[command type]()... did the gateway crash or close it's socket or something?? Error is: ").append(e);
        } catch (NullPointerException nullPointerException) {
            new StringBuilder().append(zoneId).append(logPrefix).
                    append("caught a NullPointerException on sendSSLCommand!");
        }


        // sendOutLen stays 0 when the command is unhandled or a send throws, so those cases are
        // logged here as well.
        if (sendOutLen <= 0) {
            new StringBuilder().append(zoneId).append(logPrefix).
                    append("sendSSLCommand( withDeviceId & parameter ) - The send amount was 0 or below!!! amountSent == ").append(sendOutLen);
        }
    }

    /**
     * Sends commands that need no target device. It returns early when the zone has no name, and
     * otherwise dispatches on the command's ordinal; some branches read extra values from
     * parameterToSend.
     */
    private void sendSslCommandNoParams(ProtocolCommand command, String... parameterToSend) {

        int sendOutLen;

        if (ProtocolCommand.KEEP_ALIVE_PULSE_TO_GATEWAY == command) {
            new StringBuilder().append(zoneId).append(logPrefix).
                    append("sendSSLCommand( with no parameters )");
        } else {
            new StringBuilder().append(zoneId).append(logPrefix).
                    append("sendSSLCommand( with no parameters )");
        }

        // The unpair branch below sets the zone name to null, so after an unpair every command
        // through this method, the keep-alive pulse included, is dropped until
        // pairWithPrimarySpeaker sets a name again.
        if (playerSingleton.getZoneName(zoneId) == null) {
            return;
        }

        sendOutLen = 0;

        // As in receivePacket2, the cases key on ordinals, so they must match the ProtocolCommand
        // order.
        try {
            // Dispatch on the ordinal of the command to send
            switch (command.ordinal()) {
                case 20: {
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( genericCommand ) - sending VOLUME_CHANGE_REQUEST with all the devices in there(2)");
                    // getVolumeLists fills three parallel lists: ids, volumes and extras. Position
                    // i in each list describes the same device.
                    ArrayList<String> deviceIds = new ArrayList<>();
                    ArrayList<String> deviceVolumes = new ArrayList<>();
                    ArrayList<String> deviceExtras = new ArrayList<>();
                    playerSingleton.getCurrentNetwork().getVolumeLists(deviceIds, deviceVolumes, deviceExtras, zoneId);
                    ArrayList<String> mappedVolumes = new ArrayList<>();
                    Iterator<String> iterator = deviceIds.iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        String deviceId = iterator.next();
                        String volLabel = playerSingleton.getDeviceName2(deviceId);
                        // index walks deviceVolumes in step with the iterator over deviceIds. A
                        // volume that is not numeric throws NumberFormatException, which escapes
                        // the catch blocks below.
                        int volume = Integer.parseInt(deviceVolumes.get(index));
                        // Each volume is remapped with the device's label before sending, so the
                        // gateway receives remapped codes, not raw 0 to 100 values.
                        mappedVolumes.add(Integer.toString(playerSingleton.remapCommandCode(volLabel, volume)));
                        index++;
                    }
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");
                    sendOutLen = sslSocket.sendVolumeRequestMessageNativeWithVolumePair(deviceIds.toArray(),
                            mappedVolumes.toArray(), deviceExtras.toArray(), zoneId);
                    playerSingleton.notifyListeners(ControllerEvent.VOLUME_REQUEST_SENT, null, zoneId);
                    // Opens the 400 ms window in which gateway volume responses are skipped.
                    scheduleVolumeChangeReset();
                    break;
                }
                case 2:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendKeepAlivePulseToGatewayMessage(zoneId);
                    break;
                case 5:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( genericCommand ) - sendSSLCommand(UNPAIR_REQUEST_COMMAND).. also, setting mSingleton.setSystemState to CONNECTION_PAIRING_PHASE...");

                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    // The socket is copied so the null check and the send use one object. The
                    // local zone cleanup below runs even when nothing was sent.
                    SSLSocketJNI socket = sslSocket;
                    if (null != socket) {
                        sendOutLen = socket.sendUnpairRequestMessage(zoneId);
                    }
                    // The zone map, zone name, input channel and volume override (-1) are cleared
                    // whatever the send result.
                    playerSingleton.clearZoneMap(zoneId);

                    if (sendOutLen <= 0) {
                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("UNPAIR_REQUEST_COMMAND amountSend <= 0!!");
                    } else if (sendOutLen > 0) {
                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("did not call negotiateCancel when sending unpair (SSL)! amountSent was proper amount");
                    }

                    playerSingleton.setZoneName(null, zoneId);
                    playerSingleton.setInputChannel(null);
                    playerSingleton.setVolumeOverride(-1, zoneId);
                    break;
                case 24:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( genericCommand ) - sending PAUSE_THE_AUDIO_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendPauseRequestMessage(zoneId);

                    break;
                case 26:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( genericCommand ) - sending RESUME_THE_AUDIO_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendResumeRequestMessage(zoneId);

                    break;
                case 15:
                    if (publicPlayer != null) {
                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("sendSSLCommand( genericCommand ) - sending TRACK_CHANGED_COMMAND");

                        // An open player is also allowed to send a track change, even without a
                        // prior ack or error.
                        boolean bPlayerPreviouslyDisabled = publicPlayer.isOpen(zoneId);

                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("mbWeCanSendTrackChangedCommandBecauseATrackDataAckWasSentOut: ").append(canSendTrackChanged).
                                append(", mbWeCanSendTrackChangedCommandBecauseOfError: ").append(canSendTrackChangedOnError).
                                append(", mPublicPlayerSingleton.getTranscodingCompleted(): ").append(bPlayerPreviouslyDisabled);

                        // Worked example: after an ack has set canSendTrackChanged, one track
                        // change goes out and clears both permits, so a second track change
                        // straight after is refused and logged until another ack or
                        // markTrackChangeError.
                        if (canSendTrackChanged
                                || canSendTrackChangedOnError
                                || bPlayerPreviouslyDisabled) {

                            new StringBuilder().append(zoneId).append(logPrefix).
                                    append("mbWeCanSendTrackChangedCommandBecauseATrackDataAckWasSentOut was set to true so, therefore, we are going to attempt to send!");
                            // Both permits are cleared before sending, so a failed send also uses
                            // up the permit.
                            canSendTrackChanged = canSendTrackChangedOnError = false;
                            publicPlayer.setJustSentTrackChangedCommand(true, zoneId);
                            // The chunk counters restart for the new track.
                            chunkBytes = 0;
                            chunkStartTime = System.currentTimeMillis();

                            new StringBuilder().append(zoneId).append(logPrefix).
                                    append("the connection is open so going to ACTUALLY going to call send()");

                            sendOutLen = sslSocket.sendTrackChangedMessage(zoneId);

                            // A result of 0 or less triggers one more send, and no more than one.
                            if (sendOutLen <= 0) {
                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append("TRACK_CHANGED_COMMAND - amount sent was \"").append(sendOutLen).append("\" so we will try to send again.");

                                sendOutLen = sslSocket.sendTrackChangedMessage(zoneId);

                                new StringBuilder().append(zoneId).append(logPrefix).
                                        append("TRACK_CHANGED_COMMAND - second try amount sent was \"").append(sendOutLen).append("\"");
                            }

                            // The player is told the track change was sent after both attempts,
                            // even if both failed.
                            publicPlayer.onTrackChangedSent(zoneId);
                            publicPlayer.resetTrackProgress(zoneId);
                        } else {
                            new StringBuilder().append(zoneId).append(logPrefix).
                                    append("  CANT send TRACK_CHANGE");
                        }
                    }
                    break;
                case 14:
                    if (publicPlayer != null) {
                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("sendSSLCommand( genericCommand ) - sending METADATA_RESPONSE ( ").append(publicPlayer.getName(zoneId)).append(" )");
                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("the connection is open so going to ACTUALLY going to call send()");

                        // The metadata reply expects parameterToSend[0] to be the service id and
                        // [1] the content id, as the metadata-request handler passes them.
                        String serviceId = parameterToSend[0];
                        String contentId = parameterToSend[1];
                        sendOutLen = sslSocket.sendMetadataResponseMessage(publicPlayer.getName(zoneId), serviceId, contentId, zoneId);
                        SongInfo x = publicPlayer.getCurrentSongInfo(zoneId);
                        if (x != null) {
                            new StringBuilder().append("MetaData - ").append(x.getAlbumArtURI()).append(", ").
                                    append(x.getSongName()).append(", ").
                                    append(x.getAlbumName()).append(", ").
                                    append(x.getArtistName());
                        }

                        publicPlayer.setMetadataPending(false, zoneId);
                        // The total of bytes acked is set back to 0 for the new track.
                        bytesSentToSpeaker = 0;
                    }
                    break;
                case 40:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( genericCommand ) - sending SWITCH_TO_BLUETOOTH_AUDIO_TO_GATEWAY");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendSwitchToBluetoothAudioMessage(zoneId);
                    break;
                case 41:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( genericCommand ) - sending SWITCH_TO_WIFI_AUDIO_TO_GATEWAY");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendSwitchToWifiAudioMessage(zoneId);
                    break;
                case 42:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( genericCommand ) - sending SWITCH_TO_DIRECT_STREAM_AUDIO_TO_GATEWAY");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendSwitchToDirectStreamAudioMessage(zoneId);
                    break;
                case 68:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( genericCommand ) - sending METADATA_UPDATE_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");
                    // Expects thirteen values, with [10] and [12] parsed as ints.
                    sendOutLen = sslSocket.sendMetadataUpdateMessage(parameterToSend[0], parameterToSend[1],
                            parameterToSend[2], parameterToSend[3], parameterToSend[4], parameterToSend[5],
                            parameterToSend[6], parameterToSend[7], parameterToSend[8], parameterToSend[9],
                            Integer.parseInt(parameterToSend[10]), parameterToSend[11], Integer.parseInt(parameterToSend[12]),
                            zoneId);
                    break;
                case 62:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( genericCommand ) - sending REAR_CHANNEL_CONNECT_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendMultiChannelConnectRequestMessage(parameterToSend, 150, zoneId);
                    break;
                case 64:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( genericCommand ) - sending REAR_CHANNEL_DELETE_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendRearChannelDeleteRequestMessage(zoneId);
                    break;
                case 69:
                case 70: {
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( genericCommand ) - sending [").append(command).append("]");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");
                    // The primary device's lowest-ranked name has its digits extracted and mapped
                    // to a version number; with no primary device the number is 0.
                    int versionNBR;
                    DeviceGroup primaryDevice = playerSingleton.getPrimaryDevice(zoneId);
                    if (primaryDevice != null) {
                        String primaryDevName = primaryDevice.getLowestRankedName();
                        versionNBR = playerSingleton.getVersionNumber(playerSingleton.extractDigits(primaryDevName));
                    } else {
                        new StringBuilder().append(zoneId).append(logPrefix).append(command).
                                append(" Primary speaker was null!");
                        versionNBR = 0;
                    }
                    // Below 480000 nothing is sent: with no primary device, versionNBR is 0 and
                    // the report is dropped.
                    if (versionNBR < 480000) {
                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("Not sending ").append(command).append(" msg due to Caprica version is too low ").append(versionNBR);
                    } else {
                        sendOutLen = sslSocket.sendReportTransportControlMessage(parameterToSend[0], zoneId);
                    }
                    break;
                }
                case 71:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( genericCommand ) - sending SERVICE_LOGIN_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendServiceLoginRequestMessage(parameterToSend[0], parameterToSend[1], parameterToSend[2], parameterToSend[3], zoneId);
                    break;
                case 73:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( genericCommand ) - sending ALEXA_3PDA_CERTIFICATE_SIGNING_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.send3PDACertificateSigningRequestMessage(zoneId);
                    break;
                case 75:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( genericCommand ) - sending ALEXA_3PDA_DEVICE_CONFIGURATION_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.send3PDADeviceConfigurationRequestMessage(parameterToSend[0], parameterToSend[1],
                            parameterToSend[2], parameterToSend[3], parameterToSend[4], parameterToSend[5],
                            parameterToSend[6], parameterToSend[7], zoneId);
                    break;
                case 77:

                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("#### sendSSLCommand( genericCommand ) - sending MULTICHANNEL_MODE_ZERO_CONNECT_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    // The mode variants 77 to 81 use the same call with mode values 0, 2, 3, 5 and
                    // 6, while 62 uses the overload without a mode.
                    sendOutLen = sslSocket.sendMultiChannelConnectRequestMessage(parameterToSend, 150, 0, zoneId);
                    new StringBuilder().append("#### amountSent in MULTICHANNEL_MODE_ZERO_CONNECT_REQUEST = ").append(sendOutLen);
                    break;

                case 78:

                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("#### sendSSLCommand( genericCommand ) - sending MULTICHANNEL_CONNECT_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendMultiChannelConnectRequestMessage(parameterToSend, 150, 2, zoneId);
                    new StringBuilder().append("#### amountSent in MULTICHANNEL_MODE_TWO_CONNECT_REQUEST = ").append(sendOutLen);
                    break;

                case 79:

                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("#### sendSSLCommand( genericCommand ) - sending MULTICHANNEL_CONNECT_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendMultiChannelConnectRequestMessage(parameterToSend, 150, 3, zoneId);
                    new StringBuilder().append("#### amountSent in MULTICHANNEL_MODE_THREE_CONNECT_REQUEST = ").append(sendOutLen);
                    break;

                case 80:

                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("#### sendSSLCommand( genericCommand ) - sending MULTICHANNEL_CONNECT_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendMultiChannelConnectRequestMessage(parameterToSend, 150, 5, zoneId);
                    new StringBuilder().append("#### amountSent in MULTICHANNEL_MODE_FIVE_CONNECT_REQUEST = ").append(sendOutLen);
                    break;

                case 81:

                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("#### sendSSLCommand( genericCommand ) - sending MULTICHANNEL_CONNECT_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendMultiChannelConnectRequestMessage(parameterToSend, 150, 6, zoneId);
                    new StringBuilder().append("#### amountSent in MULTICHANNEL_MODE_SIX_CONNECT_REQUEST = ").append(sendOutLen);
                    break;
                default:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( genericCommand ) - sending SOME_UNKOWN_COMMAND! - should never see this!");
            }
        } catch (IOException e) {
            new StringBuilder().append(zoneId).append(logPrefix).
                    append("sendSSLCommand( genericCommand ) - there was an error calling send[command type]()... did the gateway crash or close it's socket or something?? Error is: ").append(e);
        } catch (NullPointerException nullPointerException) {
            new StringBuilder().append(zoneId).append(logPrefix).
                    append("sendSSLCommand( genericCommand ) - caught a NullPointerException on sendSSLCommand!");
        }

        if (sendOutLen <= 0) {
            new StringBuilder().append(zoneId).append(logPrefix).
                    append("##### sendSSLCommand( genericCommand ) - The send amount was 0 or below!!! amountSent == ").append(sendOutLen);
        }
    }

    /**
     * Sends commands aimed at one device id, or that take fixed parameters. It returns early when
     * the zone has no name. After the switch, a track-data ack always clears the player's sending
     * flag, and a result of 0 or less is logged.
     */
    private void sendSslCommandWithParams(String someDeviceId, ProtocolCommand command, String... parametersToSend) {

        new StringBuilder().append(zoneId).append(logPrefix).
                append("about to attempt sendSSLCommand( with parameters ).. mSingleton.getAddressOfPrimarySpeaker() == ").append(playerSingleton.getZoneName(zoneId));

        // Same gate as sendSslCommandNoParams: a zone whose name was cleared by unpair sends
        // nothing through here, not even track-data acks.
        if (playerSingleton.getZoneName(zoneId) == null) {
            return;
        }

        int sendOutLen = 0;

        try {
            switch (command) {
                case VOLUME_CHANGE_REQUEST: {
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( withDeviceId & parameter ) - sending VOLUME_CHANGE_REQUEST");

                    String volume = parametersToSend[0];
                    int volInt;
                    try {
                        volInt = Integer.parseInt(volume);
                    } catch (Exception ex) {
                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("parameter wasn't a number!  It's: ").append(volume).append(", the error is: ").append(ex);
                        volInt = 0;
                    }

                    // Worked example: "150" parses to 150 and becomes "255", while "40" is sent
                    // unchanged. A value that does not parse falls to 0, so its original text is
                    // passed on as it is.
                    String volumeToSend = volInt > 100 ? "255" : volume;

                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendVolumeRequestMessageWithVolumePair(someDeviceId, volumeToSend, parametersToSend[1], zoneId);

                    playerSingleton.notifyListeners(ControllerEvent.VOLUME_REQUEST_SENT, null, zoneId);
                    // Same 400 ms window as for the multi-device volume send.
                    scheduleVolumeChangeReset();
                    break;
                }
                case PAIRING_REQUEST_COMMAND:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( withDeviceId & parameter ) - sending PAIRING_REQUEST_COMMAND.. also, setting mSingleton.setSystemState to CONNECTION_PAIRING_PHASE...");

                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    // The four pairing values are the volume, the volume label, the "1"/"0" source
                    // flag and the mode string built by pairWithPrimarySpeaker.
                    sendOutLen = sslSocket.sendPairingRequestMessageWithVolumePair(DeviceInfo.getManufacturer(), DeviceInfo.getModel(), "", parametersToSend[0], parametersToSend[1], parametersToSend[2], parametersToSend[3], zoneId, playerSingleton.getClientName());
                    break;
                case LINK_REQUEST_TO_GATEWAY:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( withDeviceId & parameter ) - sending LINK_REQUEST_TO_GATEWAY ").append(someDeviceId);
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    // The link status is recorded before the send. The boolean arguments differ
                    // only in the third position, true for link here and false for unlink below.
                    GarraBexSingleton.getInstance().setLinkStatus(someDeviceId, true, true, zoneId);
                    sendOutLen = sslSocket.sendLinkdeviceRequestMessageWithVolumePair(someDeviceId, parametersToSend[0], parametersToSend[1], zoneId);
                    break;
                case UNLINK_REQUEST_TO_GATEWAY:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( withDeviceId & parameter ) - sending UNLINK_REQUEST_TO_GATEWAY ").append(someDeviceId);
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    GarraBexSingleton.getInstance().setLinkStatus(someDeviceId, true, false, zoneId);
                    sendOutLen = sslSocket.sendUnlinkdeviceRequestMessage(someDeviceId, zoneId);
                    break;
                case DEVICE_AUDIO_CUE_REQUEST:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( withDeviceId & parameter ) - sending DEVICE_AUDIO_CUE");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendAudioCueMessage(someDeviceId, zoneId);
                    break;
                case RESTART_THE_DEVICES_REQUEST_COMMAND:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( withDeviceId & parameter ) - sending RESTART_THE_DEVICE_REQUEST_COMMAND");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendRebootDeviceMessage(someDeviceId, zoneId);
                    break;
                case CHANGE_DEVICE_NAME_REQUEST_TO_GATEWAY:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( withDeviceId & parameter ) - sending CHANGE_DEVICE_NAME_REQUEST_TO_GATEWAY");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendChangeDeviceNameMessage(someDeviceId, parametersToSend[0], zoneId);
                    break;
                case UPDATE_THE_DEVICE_REQUEST:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( withDeviceId & parameter ) - sending UPDATE_THE_DEVICE_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendDeviceUpdateMessage(someDeviceId, parametersToSend[0], zoneId);
                    break;
                case UPDATE_THE_DEVICE_RECOVERY_REQUEST:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( withDeviceId & parameter ) - sending UPDATE_THE_DEVICE_RECOVERY_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY call send()");

                    sendOutLen = sslSocket.sendDeviceUpdateRecoveryMessage(someDeviceId, parametersToSend[0], parametersToSend[1], zoneId);
                    break;
                case TRACK_SEEK_COMMAND_TO_GATEWAY:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( withDeviceId & parameter ) - sending TRACK_SEEK_COMMAND_TO_GATEWAY");

                    // A seek while streaming starts the chunk sequence from the first chunk again,
                    // and the next zero-flag ack marks streaming started again.
                    if (playerSingleton.isZoneStreaming(zoneId)) {
                        firstChunkPending = true;
                        streamStartPending = true;
                    }

                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendTrackSeekMessage(parametersToSend[0], zoneId);
                    break;
                case MULTICHANNEL_REQUEST:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( withDeviceId & parameter ) - sending MULTICHANNEL_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");


                    sendOutLen = sslSocket.sendMultiChannelRequestMessage(someDeviceId, parametersToSend[0], zoneId);
                    break;
                case UNMULTICHANNEL_REQUEST:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( withDeviceId & parameter ) - sending UNMULTICHANNEL_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");

                    sendOutLen = sslSocket.sendUnMultiChannelRequestMessage(someDeviceId, parametersToSend[0], zoneId);
                    break;
                case SWITCH_INPUT_CHANNEL_REQUEST:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( parameter ) - sending SWITCH_INPUT_CHANNEL_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");
                    sendOutLen = sslSocket.sendSwitchInputChannelMessage(parametersToSend[0], zoneId);
                    break;
                case START_AUDIO_REDISTRIBUTION_REQUEST:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("sendSSLCommand( parameter ) - sending START_AUDIO_REDISTRIBUTION_REQUEST");
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("the connection is open so going to ACTUALLY going to call send()");
                    sendOutLen = sslSocket.sendStartAudioRedistributionMessage(parametersToSend[0], zoneId);
                    break;
                case MCU_DATA_PASS_THROUGH_REQUEST:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("SSL: before calling sendMCUDataPassThroughMessage()");
                    sendOutLen = sslSocket.sendMCUDataPassThroughMessage(parametersToSend[0], zoneId);
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("after calling sendMCUDataPassThroughMessage()");
                    break;
                case MCU_DATA_PASS_THROUGH_QUERY_REQUEST:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("SSL: before calling sendMCUDataPassThroughQueryMessage()");
                    sendOutLen = sslSocket.sendMCUDataPassThroughQueryMessage(parametersToSend[0], zoneId);
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("after calling sendMCUDataPassThroughQueryMessage()");
                    break;
                case TRACK_DATA_ACK:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("about to try to send a track_data_ack...");

                    // While the player reports isConnected for the zone, the ack is withheld; the
                    // sending flag is still cleared after the switch.
                    if (publicPlayer != null && publicPlayer.isConnected(zoneId)) {
                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("getJustSentTrackChangedCommandSoDontStreamDataOrSendAckUntilARequestIsReceived() is true so we aren't going to send the ack!");
                    } else {

                        // Only the first ack with flag 0 after a metadata request or seek sets
                        // streaming as started and moves the zone to currently streaming.
                        if (streamStartPending && trackDataFlag == 0) {
                            streamStartPending = false;
                            publicPlayer.setFlag(true, zoneId);
                            publicPlayer.onStreamingStarted(zoneId);
                            GarraBexSingleton.getInstance().setZoneState(ControllerConstants.ConnectionState.PAIRED_CURRENTLY_STREAMING_STATE, zoneId);
                        }

                        // Worked example: acks of 4096 and 4096 after a metadata reply give
                        // bytesSentToSpeaker 8192, and chunkBytes counts from the last track
                        // change.
                        int numberOfBytes = Integer.parseInt(parametersToSend[0]);
                        bytesSentToSpeaker += numberOfBytes;
                        chunkBytes += numberOfBytes;
                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("sendSSLCommand( withDeviceId & parameter ) - sending TRACK_DATA_ACK... total to speaker so far == ").append(bytesSentToSpeaker);
                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("the connection is open so going to ACTUALLY call send()");

                        sendOutLen = sslSocket.sendDataAckRequestMessage(numberOfBytes, trackDataFlag, zoneId);
                        // Each ack, even one for 0 bytes, allows the next track-changed message.
                        canSendTrackChanged = true;
                        ackPending = true;
                    }
                    break;
                default:
                    new StringBuilder().append(logPrefix).
                            append("error in sendSSLCommand(0) - ").append(command);
            }
        } catch (IOException e) {
            new StringBuilder().append(zoneId).append(logPrefix).
                    append("sendSSLCommand( withDeviceId & parameter ) - there was an error calling send[command type]()... did the gateway crash or close it's socket or something?? Error is: ").append(e);
        } catch (NullPointerException nullPointerException) {

            new StringBuilder().append(zoneId).append(logPrefix).
                    append("sendSSLCommand( withDeviceId & parameter ) - caught a NullPointerException on sendSSLCommand!");
        } catch (Exception ex) {
            new StringBuilder().append(zoneId).append(logPrefix).
                    append("sendSSLCommand( withDeviceId & parameter ) - caught some exception - exception == ").append(ex);
        }

        // The sending flag is cleared after every ack attempt, including one withheld, skipped or
        // failed.
        if (ProtocolCommand.TRACK_DATA_ACK == command) {
            if (publicPlayer != null) {
                publicPlayer.setSendingTrackData(false, zoneId);
            }
        }

        if (sendOutLen <= 0) {
            new StringBuilder().append(zoneId).append(logPrefix).
                    append("sendSSLCommand( withDeviceId & parameter ) - The send amount was 0 or below!!! amountSent == ").append(sendOutLen);
        }
    }

    /**
     * removeCallbacks first, so repeated sends extend the window. Worked example: sends at 0 ms
     * and 300 ms leave the flag set until 700 ms, not 400 ms.
     */
    private void scheduleVolumeChangeReset() {
        mainHandler.removeCallbacks(volumeChangeResetRunnable);
        manualVolumeChangeInProgress.set(true);
        mainHandler.postDelayed(volumeChangeResetRunnable, 400L);
    }

    /**
     * A call is ignored while a previous toggle is running. The flag is set before the player
     * call starts on its own thread and cleared after that call.
     */
    private void toggleRepeat() {
        synchronized (repeatInProgress) {
            if (repeatInProgress.get()) {
                return;
            }
            repeatInProgress.set(true);

            // The player call runs on its own thread so the receive loop is not blocked. The flag
            // is checked and set while holding its own monitor.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (publicPlayer != null) {
                        publicPlayer.toggleRepeat(zoneId);
                        synchronized (repeatInProgress) {
                            repeatInProgress.set(false);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Same pattern as toggleRepeat, with shuffleInProgress: a toggle requested while one is
     * running is dropped, not queued.
     */
    private void toggleShuffle() {
        synchronized (shuffleInProgress) {
            if (shuffleInProgress.get()) {
                return;
            }
            shuffleInProgress.set(true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (publicPlayer != null) {
                        publicPlayer.toggleShuffle(zoneId);
                        synchronized (shuffleInProgress) {
                            shuffleInProgress.set(false);
                        }
                    }
                }
            }).start();
        }
    }

    private boolean isVolumeChangeInProgress() {
        return manualVolumeChangeInProgress.get();
    }

    /**
     * Drops the request while a previous next-track action is still running. Otherwise it runs the
     * action on a new thread so the receive loop is not blocked.
     */
    private void skipToNextTrack() {
        synchronized (nextTrackInProgress) {
            if (nextTrackInProgress.get()) {
                return;
            }
            nextTrackInProgress.set(true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (publicPlayer != null) {

                        // With a queue, the current track is skipped and the next one is played
                        // only if the skip succeeded. Without a queue, the player replays if it
                        // can.
                        if (publicPlayer.hasQueue(zoneId)) {
                            boolean isTrackSkipped = publicPlayer.skipCurrentTrack(zoneId);
                            boolean isNextTrackPlayed = false;

                            if (isTrackSkipped) {
                                isNextTrackPlayed = publicPlayer.playNextTrack(zoneId, true, false, true);
                            }

                            new StringBuilder().append(zoneId).append(logPrefix).append("goToNextTrack Skip Track [").append(isTrackSkipped).append("], Next Track [").append(isNextTrackPlayed).append("]");
                        } else if (publicPlayer.canReplay(zoneId)) {
                            publicPlayer.replay(zoneId, true);
                        }

                        synchronized (nextTrackInProgress) {
                            nextTrackInProgress.set(false);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Same pattern as skipToNextTrack, guarded by previousTrackInProgress. toStart is passed to
     * playPreviousTrack; the transport-control path passes true.
     */
    private void skipToPreviousTrack(final boolean toStart) {
        synchronized (previousTrackInProgress) {
            if (previousTrackInProgress.get()) {
                return;
            }
            previousTrackInProgress.set(true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (publicPlayer != null) {

                        if (publicPlayer.hasQueue(zoneId)) {
                            boolean isTrackSkipped = publicPlayer.skipCurrentTrack(zoneId);
                            boolean isTrackJumped = false;

                            if (isTrackSkipped) {
                                isTrackJumped = publicPlayer.playPreviousTrack(zoneId, toStart);
                            }

                            new StringBuilder().append(zoneId).append(logPrefix).append("goToPreviousTrack Skip Track [").append(isTrackSkipped).append("] Previous Track [").append(isTrackJumped).append("]");
                        } else if (publicPlayer.canReplay(zoneId)) {
                            publicPlayer.replay(zoneId, true);
                        }

                        synchronized (previousTrackInProgress) {
                            previousTrackInProgress.set(false);
                        }
                    }
                }
            }).start();
        }
    }

    private void handleCertificateSigningResponse(String[] split, int zone) {
        // Four or more fields give name, type and contents. Exactly three give name and contents
        // with an empty type. Fewer are ignored.
        if (split.length >= 4) {
            String serviceName = split[1];
            String serviceType = split[2];
            String contents = split[3];
            new StringBuilder().append("handle3PDACertificateSigningRequestResponse - result: ").append(contents);
            playerSingleton.onCertificateSigningResponse(serviceName, serviceType, contents, zone);
        } else if (split.length >= 3) {
            String serviceName = split[1];
            String contents1 = split[2];
            new StringBuilder().append("handle3PDACertificateSigningRequestResponse - result: ").append(contents1);
            playerSingleton.onCertificateSigningResponse(serviceName, "", contents1, zone);
        }
    }

    private void handleDeviceConfigurationResponse(String[] split, int zone) {
        // Needs a second field, which is passed on as the result; shorter messages are ignored.
        if (split.length >= 2) {
            String result = split[1];
            new StringBuilder().append("handle3PDADeviceConfigurationRequestResponse - result: ").append(result);
            playerSingleton.onDeviceConfigurationResponse(result, zone);
        }
    }

    private void handleLoginResponse(String[] split, int zone) {
        int commandLength = split.length;
        String serviceName, message, entitlement_data;

        // Needs a player and at least four fields. The player receives the message before the
        // service name, unlike their field order.
        if (publicPlayer == null || commandLength < 4) {
            return;
        }

        serviceName = split[1];
        message = split[2];
        entitlement_data = split[3];
        publicPlayer.onServiceLoginRequest(zone, message, serviceName, entitlement_data);
    }

    private void handleBufferUnderrun() {
        // Forwarded to the player when there is one; otherwise the underrun is ignored.
        if (publicPlayer != null) {
            publicPlayer.onBufferUnderrun(zoneId);
        }
    }

    private void handleTrackNearlyFinished(String[] split) {
        if (publicPlayer == null || split.length < 2) {
            return;
        }

        // Field 2 is parsed as the byte count passed to the player. A value that is not a number
        // throws NumberFormatException, which is not caught in this class.
        int nbytesRead = Integer.parseInt(split[1]);
        publicPlayer.onTrackNearlyFinished(zoneId, nbytesRead);
    }

    private void handleTransportControlRequest(TransportControlCommand command) {
        // Maps each gateway transport request to the matching local action. Next, previous,
        // shuffle and repeat each run on their own helper thread, and unknown values are ignored.
        switch (command) {
            case TRANSPORT_CONTROL_PAUSE_REQUEST:
                pausePlayback();
                break;
            case TRANSPORT_CONTROL_PLAY_REQUEST:
                startPlayback();
                break;
            case TRANSPORT_CONTROL_NEXT_REQUEST:
                skipToNextTrack();
                break;
            case TRANSPORT_CONTROL_PREVIOUS_REQUEST:
                skipToPreviousTrack(true);
                break;
            case TRANSPORT_CONTROL_SHUFFLE_TOGGLE_REQUEST:
                toggleShuffle();
                break;
            case TRANSPORT_CONTROL_REPEAT_TOGGLE_REQUEST:
                toggleRepeat();
                break;
            default:
                break;
        }
    }

    /**
     * Pairing entry point. It stores the device name and volume for the zone, opens the
     * connection, records the input mode and sends the pairing request when the volume is valid.
     * It is synchronized on this, so a slow connect with retries blocks other sends, keep-alive
     * pulses included, until it returns.
     */
    synchronized void pairWithPrimarySpeaker(String ipAddressAndDeviceId, int volume, boolean isSource, InputSource zone) {

        new StringBuilder().append(zoneId).append(logPrefix).
                append("pairWithThePrimarySpeaker(").append(ipAddressAndDeviceId).append(")");

        // getDeviceName on the current network gives the name stored for the zone.
        // createConnectionToPrimary calls the same method to get the host it connects to.
        String strDeviceId = playerSingleton.getCurrentNetwork().getDeviceName(ipAddressAndDeviceId);

        playerSingleton.setZoneName(strDeviceId, zoneId);

        if (publicPlayer != null) {
            publicPlayer.setDeviceName(strDeviceId, zoneId);
        }

        playerSingleton.setDeviceVolume(ipAddressAndDeviceId, zoneId);

        String deviceVersion;
        // Any exception while reading the version leaves deviceVersion null, and that null is
        // still stored with setZoneName2.
        try {
            deviceVersion = playerSingleton.getCurrentNetwork().getDeviceVersion(ipAddressAndDeviceId);
        } catch (Exception ex) {
            new StringBuilder().append(zoneId).append(logPrefix).
                    append("We saw an error when trying to get the Device Name from network information");
            deviceVersion = null;
        }
        new StringBuilder().append(zoneId).append(logPrefix).
                append("pairWithThePrimaryDevice - the Name: ").append(deviceVersion);

        playerSingleton.setZoneName2(deviceVersion, zoneId);

        // The pairing request below goes out even if this connect failed. In that case sslSocket
        // is null and the send is caught and logged.
        createConnectionToPrimary(ipAddressAndDeviceId);

        // The mode is stored after connecting, so while createConnectionToPrimary runs the
        // previous mode still applies to incoming track-data requests.
        pairingMode = zone;

        String strEnableAdjustVolume, strEnableAdjustVolume2;

        // A source pairing sends "1" plus a mode string for LINE_IN, CRITICAL_LISTENING,
        // REAR_CHANNEL or UPDATE, and "" for other modes. A non-source pairing sends "0" and "".
        if (isSource) {
            strEnableAdjustVolume2 = "1";
            switch (zone) {
                case LINE_IN:
                    strEnableAdjustVolume = "redist";
                    break;

                case CRITICAL_LISTENING:
                    strEnableAdjustVolume = "criticallistening";
                    break;

                case REAR_CHANNEL:
                    strEnableAdjustVolume = "rcn";
                    break;

                case UPDATE:
                    strEnableAdjustVolume = "update";
                    break;

                default:
                    strEnableAdjustVolume = "";
                    break;
            }
        } else {
            strEnableAdjustVolume2 = "0";
            strEnableAdjustVolume = "";
        }

        // Worked example: with adjust-on-connection off and the device recently unpaired the
        // result is 0, so the pairing volume is sent as "". Any other combination gives 1.
        int adjustVolOnConnect = playerSingleton.isAdjustVolumeOnConnection() ? 1 : (!playerSingleton.isRecentlyUnpaired(ipAddressAndDeviceId) ? 1 : 0);
        // 0 to 100 is remapped with the device's label. 255 is sent unmapped. Any other value
        // sends no pairing request and reports IllegalArgumentException to the error listener if
        // one is set.
        if (volume >= 0 && volume < 101) {
            //Pair and then set volume.
            ArrayList<String> emptyList = new ArrayList<>();
            emptyList.add("");

            String volLabel = playerSingleton.getDeviceName2(ipAddressAndDeviceId);
            String pairVolume = adjustVolOnConnect == 1 ? Integer.toString(playerSingleton.remapCommandCode(volLabel, volume)) : "";
            sendProtocolCommand2(ProtocolCommand.PAIRING_REQUEST_COMMAND,
                    1, emptyList,
                    pairVolume,
                    playerSingleton.getVolumeLabel(ipAddressAndDeviceId, playerSingleton.remapCommandCode(volLabel, volume)),
                    strEnableAdjustVolume2,
                    strEnableAdjustVolume);
        } else if (volume == 255) {
            // The 255 case keeps the value as it is both for the pairing volume and for the label
            // lookup.
            ArrayList<String> emptyList = new ArrayList<>();
            emptyList.add("");

            String pairVolume = adjustVolOnConnect == 1 ? Integer.toString(255) : "";
            sendProtocolCommand2(ProtocolCommand.PAIRING_REQUEST_COMMAND, 1,
                    emptyList,
                    pairVolume,
                    playerSingleton.getVolumeLabel(ipAddressAndDeviceId, 255),
                    strEnableAdjustVolume2,
                    strEnableAdjustVolume);
        } else {

            new StringBuilder().
                    append("CommandSSLSenderReceiverThread - pairWithThePrimarySpeaker - volume value invalid: ").append(volume);

            // The connection opened above stays in place even though no pairing request is sent.
            GarraBexErrorCallback listener = playerSingleton.getListener();
            if (listener != null) {
                listener.onFailure(new IllegalArgumentException("pairWithThePrimarySpeaker - volume value invalid: " + volume));
            }
        }

        // The keep-alive time is touched on every path, including an invalid volume.
        playerSingleton.touchKeepAlive(zoneId);
    }

    /**
     * Mode 0 sends without a target, mode 1 sends to the single entry of listP, and mode 2 sends
     * with listP as a list of devices to exclude. Other mode values send nothing. Synchronized on
     * this, so the keep-alive thread, the receive loop and outside callers never send at the same
     * time.
     */
    synchronized void sendProtocolCommand2(ProtocolCommand command,
                                           int howto,
                                           ArrayList<String> listP,
                                           String... params) {
        // 0 for no list, 1 for single device, 2 for list

        if (0 == howto) {
            sendSslCommandNoList(command, params);

        } else if (1 == howto) {
            String strTarget = null;
            // A target is taken only from a list of exactly one entry. Worked example: null, an
            // empty list or a two-entry list gives a null target, and [""] gives "".
            if (null != listP && 1 == listP.size())
                strTarget = listP.get(0);
            try {
                sendSslCommandWithParameter(strTarget, command, params);
            } catch (Exception e) {
                new StringBuilder().append(zoneId).append(logPrefix).
                        append("caught exception on sendProtocolCommand(1)");
            }

        } else if (2 == howto) {
            sendSslCommandWithList(command, listP, params);
        }
    }

    /**
     * Allows one track-changed message even without a track-data ack since the last one; it is
     * used up by the next track-changed attempt.
     */
    synchronized void markTrackChangeError() {
        canSendTrackChangedOnError = true;
        new StringBuilder().append(zoneId).append(logPrefix).
                append(" set mbWeCanSendTrackChangedCommandBecauseOfError = " + canSendTrackChangedOnError);
    }

    /**
     * Sends an unpair, sets threadKilled, then waits for run() to clear threadRunning. The wait
     * checks every 10 ms for at most 5000 ms, which is 500 checks, and returns after that even if
     * run() has not finished.
     */
    void terminate2() {
        int msDelay = 5000;

        new StringBuilder().append(zoneId).append(logPrefix).
                append("terminate() mThreadId: ").append(creationTime);

        new StringBuilder().append(zoneId).append(logPrefix).
                append("calling sendCommand - UNPAIR_REQUEST_COMMAND in terminate!");

        // The remote-control zone sends its own unpair message with unpairToken. Other zones use
        // the normal unpair command, which also clears the zone name and input channel.
        if (zoneId == playerSingleton.getZoneIndex(ZoneId.REMOTE_CONTROL_ZONE)) {
            SSLSocketJNI socket = sslSocket;
            if (null != socket) {
                socket.sendUnPaingRequest2RemoteControlMessage(zoneId, unpairToken);
            }
        } else {
            sendProtocolCommand2(ProtocolCommand.UNPAIR_REQUEST_COMMAND, 0, null);
        }

        new StringBuilder().append(zoneId).append(logPrefix).
                append("returned from sendCommand - UNPAIR_REQUEST_COMMAND in terminate!");

        // Set after the unpair send, so the keep-alive thread and the receive loop may still run
        // while the unpair is going out.
        threadKilled = true;

        new StringBuilder().append(zoneId).append(logPrefix).
                append("terminate() - about to kill the thread by setting mbKillTheThread = true");

        int msWaited = 0;

        while (threadRunning && msWaited < msDelay) {
            new StringBuilder().append(zoneId).append(logPrefix).
                    append("terminate() - waiting for thread to finish...");

            try {
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
                new StringBuilder().append(zoneId).append(logPrefix).append("Thread.sleep() failed");
            }
            msWaited += 10;
            threadKilled = true;
        }
    }

    /**
     * Handles an unpair reported by the gateway. onError, the reason field, decides whether the
     * end counts as an error takeover, a stopped redistribution or a takeover by "mcu". The method
     * reports analytics once, stops the loop, disconnects the zone and raises the matching event.
     */
    void terminateResponse2(String onError) {
        new StringBuilder().append(zoneId).append(logPrefix).
                append("terminateResponse() source: ").append(onError);

        ControllerEvent eventToDispatch;
        boolean fromError, fromRedistribution;
        // Redistribution zone: null or an unknown reason is an error, "redistribution" is a stop
        // and "mcu" is an mcu takeover. Rear-channel zone: only "mcu" avoids the error path. Any
        // other zone is always an error.
        if (zoneId == playerSingleton.getZoneIndex(ZoneId.REDISTRIBUTION_ZONE)) {
            if (null == onError) {
                fromError = true;
                fromRedistribution = false;
            } else if (onError.equalsIgnoreCase("redistribution")) {
                fromError = false;
                fromRedistribution = true;
            } else if (onError.equalsIgnoreCase("mcu")) {
                fromError = false;
                fromRedistribution = false;
            } else {
                fromError = true;
                fromRedistribution = false;
            }
        } else if (zoneId == playerSingleton.getZoneIndex(ZoneId.REAR_CHANNEL_ZONE)) {
            if (null == onError) {
                fromError = true;
                fromRedistribution = false;
            } else if (onError.equalsIgnoreCase("mcu")) {
                fromError = false;
                fromRedistribution = false;
            } else {
                fromError = true;
                fromRedistribution = false;
            }
        } else {
            fromError = true;
            fromRedistribution = false;
        }

        new StringBuilder().append(zoneId).append(logPrefix).
                append("terminate() mThreadId: ").append(creationTime);

        // Analytics are sent only when a last-update time is recorded, and setTimestamp(0) follows
        // right away.
        if (playerSingleton.getLastUpdateTime(zoneId) != 0) {
            // Whole seconds since the last update. Worked example: 90500 ms ago gives 90, and the
            // int cast drops the fraction.
            int time = (int) ((System.currentTimeMillis() - playerSingleton.getLastUpdateTime(zoneId)) / 1000);
            new StringBuilder().append("Reporting unpair-takeover, time: ").append(time);

            playerSingleton.setTimestamp(0, zoneId);
            if (fromError) {
                String key = AnalyticsEvent.DEVICES.getLabel() + "_" + AnalyticsEvent.UNPAIR_TAKEOVER_USER;
                Map<String, String> map = new HashMap<>();
                map.put(ReportField.DURATION.getLabel(), String.valueOf(time));
                playerSingleton.logAnalyticsEvent(key, map);
            } else if (fromRedistribution) {
                playerSingleton.trackAnalyticsEvent("devices", playerSingleton.getContext().getPackageName(), "unpair-stop-redistribution", time);
            } else {
                playerSingleton.trackAnalyticsEvent("devices", playerSingleton.getContext().getPackageName(), "unpair-mcu-takeover", time);
            }
        }

        // The run loop stops at its next check. On the error path, onError is passed on with
        // TAKEN_OVER, while the other two events carry null.
        threadKilled = true;

        new StringBuilder().append(zoneId).append(logPrefix).
                append("terminateResponse() - about to kill the thread by setting mbKillTheThread = true");

        int msWaited = 0;

        int msDelay = 500;

        // The loop has no sleep: it counts 500 quick passes, not 500 ms, before moving on whether
        // or not run() has finished.
        while (threadRunning && msWaited < msDelay) {
            new StringBuilder().append(zoneId).append(logPrefix).
                    append("terminate() - waiting for thread to finish...");

            msWaited += 1;
            threadKilled = true;
        }

        // The zone is disconnected before the pending name is stored and before listeners hear the
        // event.
        playerSingleton.disconnectZone(zoneId);

        playerSingleton.setPendingName(zoneId, onError);
        if (fromError) {
            eventToDispatch = ControllerEvent.TAKEN_OVER;
            playerSingleton.setZoneStatus(zoneId, eventToDispatch);
            playerSingleton.notifyListeners(eventToDispatch, onError, zoneId);

        } else if (fromRedistribution) {
            eventToDispatch = ControllerEvent.REDISTRIBUTION_STOPPED;
            playerSingleton.setZoneStatus(zoneId, eventToDispatch);
            playerSingleton.notifyListeners(eventToDispatch, null, zoneId);

        } else {
            eventToDispatch = ControllerEvent.TAKEN_OVER_MCU;
            playerSingleton.setZoneStatus(zoneId, eventToDispatch);
            playerSingleton.notifyListeners(eventToDispatch, null, zoneId);
        }
    }

    /**
     * Re-pairs with the previous primary as a source, using the zone's stored volume. It does
     * nothing if it has already tried since the last granted pairing, or if the zone is in any of
     * the three paired states.
     */
    void attemptReconnectToPrimary(String previousSpeakerId, InputSource recipient) {
        ControllerConstants.ConnectionState systemState = playerSingleton.getZoneState(zoneId);
        new StringBuilder().
                append("ReconnectionThread - attemptToPairToPreviouslyPairedSpeakerStreaming - systemState: ").append(systemState).append(", idOfPreviousPrimary: ").append(previousSpeakerId);

        if (reconnectAttempted) {
            return;
        }

        // Any paired state, streaming or not, means there is nothing to reconnect.
        if (systemState == ControllerConstants.ConnectionState.PAIRED_NOT_STREAMING_STATE
                || systemState == ControllerConstants.ConnectionState.PAIRED_CURRENTLY_STREAMING_STATE
                || systemState == ControllerConstants.ConnectionState.PAIRED_STREAMING_PAUSED_STATE) {
            return;
        }

        reconnectAttempted = true;

        // A stored volume outside 0 to 100 and other than 255 makes pairWithPrimarySpeaker report
        // an invalid volume and send no pairing request.
        pairWithPrimarySpeaker(previousSpeakerId, playerSingleton.getZoneVolume2(zoneId), true, recipient);
    }

    /**
     * Opens a new connection to the device named by the argument. On failure within 5 s of the
     * first attempt it retries at once, with no delay, until it succeeds, 5 s have passed since
     * the first attempt, or the thread is killed. Success calls setFlagAt(false); a final failure
     * clears the sockets and calls setFlagAt(true) unless the thread was killed.
     */
    synchronized void createConnectionToPrimary(String ipAddressAndDeviceId) {
        new StringBuilder().append(zoneId).append(logPrefix).
                append("createTCPClientConnectionToPrimaryWithId(").append(ipAddressAndDeviceId).append(")");

        // The serial is looked up but its result is not used here.
        playerSingleton.getCurrentNetwork().getDeviceSerial(ipAddressAndDeviceId);

        new StringBuilder().append(zoneId).append(logPrefix).
                append("createTCPClientConnectionToPrimaryWithId( ").append(ipAddressAndDeviceId).append(" ) - mbCurrentConnectionIsOpenSSL: ").append(sslConnection);

        // A null lookup result returns before discovery is stopped and before any socket is
        // created, leaving the old sslSocket in place.
        String ipAddressOfTheServerToConnectTo = playerSingleton.getCurrentNetwork().getDeviceName(ipAddressAndDeviceId);

        if (null == ipAddressOfTheServerToConnectTo) {
            new StringBuilder().append(zoneId).append(logPrefix).append("ipAddressOfTheServerToConnectTo == null?!");

            return;
        }

        new StringBuilder().append(zoneId).append(logPrefix).
                append("createTCPClientConnectionToPrimaryWithID - stopSearchingForDevices()");
        // Device discovery is stopped before connecting, even if the connect then fails.
        playerSingleton.stopSearchingForDevices();

        long startTime = System.currentTimeMillis();
        try {
            // The buffer size passed to the connect call: 32 * 1024 = 32768.
            int sockBufferSize = 32 * 1024;

            sslSocket = new SSLSocketJNI();
            new StringBuilder().append(zoneId).append(logPrefix).append(" socket number: ").
                    append(zoneId).append(" calling connectSSLSocket( ").
                    append(ipAddressOfTheServerToConnectTo).append("): tag - ").
                    append(startTime);

            connectSucceeded = false;

            // Connections are made in non-blocking mode, both the first attempt and every retry.
            boolean blocking = false;

            new StringBuilder().append(zoneId).append(logPrefix).append("connectSSLSocket ").append((blocking ? "blocking" : "non-blocking"));

            connectSucceeded = sslSocket.connectSSLSocket(ipAddressOfTheServerToConnectTo, 10109,
                    sockBufferSize, blocking, playerSingleton.getConnectionParams(), zoneId);

            // A kill during the connect returns at once, without setting any pairing-failed flag
            // and without clearing sslSocket; run() closes it on exit.
            if (threadKilled) {
                new StringBuilder().append(zoneId).append(logPrefix).
                        append("connectSSLSocket returned after thread was killed! Bailing out!");
                return;
            }

            new StringBuilder().append(zoneId).append(logPrefix).
                    append("returned from connectSSLSocket( ").append(ipAddressOfTheServerToConnectTo).append("): tag - ").
                    append(startTime);

            new StringBuilder().append(zoneId).append(logPrefix).
                    append("connectSSLSocket( ").append(ipAddressOfTheServerToConnectTo).
                    append(") returned: ").append(connectSucceeded);

            // setFlagAt(false) on success and setFlagAt(true) on final failure; both use the zone
            // index.
            if (connectSucceeded) {

                playerSingleton.setFlagAt(false, zoneId);

            } else {
                long timeItTookForPairingToFail = System.currentTimeMillis() - startTime;
                new StringBuilder().append("timeItTookForPairingToFail - ").append(timeItTookForPairingToFail);

                boolean killed = threadKilled;
                // The first attempt's kill state is kept in killed. Worked example: a failure
                // after 1200 ms with no kill retries, while a failure after 6000 ms goes straight
                // to the failure handling below.
                if (!killed && timeItTookForPairingToFail <= 5000) {
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("timeItTookForPairingToFail was within 5 seconds, we will retry creating the connection!");

                    //attempt it again if we got an error less than 5 seconds in.
                    boolean wasSuccessful;
                    // The elapsed time is measured from the first attempt, so all retries together
                    // fit into the same 5 s budget.
                    do {
                        connectSucceeded = false;

                        new StringBuilder().append(zoneId).append(logPrefix).append("calling connectSSLSocket( ").
                                append(ipAddressOfTheServerToConnectTo).append(") [retry]: tag - ").
                                append(startTime);

                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("connectSSLSocket ").append((blocking ? "blocking" : "non-blocking")).append(" (retry)");

                        connectSucceeded = sslSocket.connectSSLSocket(ipAddressOfTheServerToConnectTo, 10109, sockBufferSize, blocking, playerSingleton.getConnectionParams(), zoneId);

                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("returned from connectSSLSocket( ").append(ipAddressOfTheServerToConnectTo).append(") [retry]: tag - ").
                                append(startTime);

                        new StringBuilder().append(zoneId).append(logPrefix).append("connectSSLSocket( ").
                                append(ipAddressOfTheServerToConnectTo).append(") [retry] returned: ").
                                append(connectSucceeded);

                        if (!connectSucceeded) {
                            timeItTookForPairingToFail = System.currentTimeMillis() - startTime;
                            new StringBuilder().append("timeItTookForPairingToFail (2) - ").append(timeItTookForPairingToFail);
                        }

                        wasSuccessful = connectSucceeded;
                    } while (!wasSuccessful && (timeItTookForPairingToFail <= 5000) && !threadKilled);

                    // A retry that succeeds records success and returns; the socket created before
                    // the loop is the one that connected.
                    if (wasSuccessful) {
                        playerSingleton.setFlagAt(false, zoneId);
                        return;
                    }

                    // Both socket fields are cleared, so receivePacket2 and the senders see no
                    // connection.
                    clientSocket = null;
                    sslSocket = null;

                    if (!threadKilled) {
                        //We don't want to change the state of mPairingHasFailed if we're meant to be dead
                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("setPairingHasFailed (1) - true");

                        playerSingleton.setFlagAt(true, zoneId);
                    }
                    return;
                }

                // The no-retry failure path clears the sockets too. Whether the failure flag is
                // set depends on the kill state saved at the first failure.
                clientSocket = null;
                sslSocket = null;

                if (!killed) {
                    //We don't want to change the state of mPairingHasFailed if we're meant to be dead
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("setPairingHasFailed (2) - true");

                    playerSingleton.setFlagAt(true, zoneId);
                }
            }

        } catch (Exception e) {
            new StringBuilder().append(zoneId).append(logPrefix).append("connectSSLSocket(ipAddressOfTheServerToConnectTo, PORT) failed! tag - ").append(startTime);

            // An exception from the connect or from a lookup clears the sockets but leaves the
            // pairing-failed flag untouched.
            clientSocket = null;
            sslSocket = null;
        }
    }

    InputSource getPairingMode() {
        return pairingMode;
    }

    /**
     * Receive loop. It sets threadRunning, then every 100 ms acts on the zone state until
     * threadKilled is set: idle while searching or found, polling for the pairing reply while
     * pairing, and reading one message otherwise. On exit it closes the socket, client socket,
     * output stream and reader, then clears threadRunning.
     */
    @Override
    public void run() {

        threadRunning = true;

        while (!threadKilled) {
            switch (playerSingleton.getZoneState(zoneId)) {
                // While searching for or seeing devices with nothing paired, the loop only sleeps.
                case SEARCHING_FOR_GARRABEX_DEVICES_STATE:
                case GARRABEX_DEVICES_FOUND_NOT_PAIRED_STATE:
                    break;
                // This polls up to 50 times, 100 ms apart, for the pairing response, until the
                // thread is told to stop, then falls through to the outer 100 ms sleep.
                case ATTEMPTING_TO_PAIR_STATE:
                    new StringBuilder().append(zoneId).append(logPrefix).
                            append("In CONNECTION_PAIRING_PHASE...");

                    int pairingAttempts = 0;
                    do {

                        if (zoneId == playerSingleton.getZoneIndex(ZoneId.REMOTE_CONTROL_ZONE)) {

                            new StringBuilder().append(zoneId).append(logPrefix).
                                    append("receivePacketRemoteControl() about to be called because we were expecting a pairing response but received something else! - we received: ").append(currentCommand).append(", retryCount == ").append(pairingAttempts).append(", pairing_response==").append(ProtocolCommand.PAIRING_RESPONSE);

                            receivePacketRemoteControl2();
                        } else {

                            new StringBuilder().append(zoneId).append(logPrefix).
                                    append("receivePacket() about to be called because we were expecting a pairing response but received something else! - we received: ").append(currentCommand).append(", retryCount == ").append(pairingAttempts).append(", pairing_response==").append(ProtocolCommand.PAIRING_RESPONSE);

                            receivePacket2();
                        }

                        pairingAttempts++;

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            new StringBuilder().append(zoneId).append(logPrefix).
                                    append("Thread.sleep() failed");
                        }

                    } while (!playerSingleton.isZonePaired(zoneId) && pairingAttempts < 50 && !threadKilled);
                    // This is reached when the fiftieth poll leaves the zone unpaired. When no
                    // zone is paired and no device is active, zone 0 returns to devices-found and
                    // zones 1 to 15 to not-paired; otherwise only this zone is reset.
                    if (pairingAttempts > 49 && !playerSingleton.isZonePaired(zoneId)) {
                        if (playerSingleton.getPairedZoneCount() <= 0 && playerSingleton.countActiveDevices(zoneId) <= 0) {
                            // No zone is paired
                            playerSingleton.setZoneState(ControllerConstants.ConnectionState.GARRABEX_DEVICES_FOUND_NOT_PAIRED_STATE, 0);
                            for (int i = 1; i < 16; i++) {
                                playerSingleton.setZoneState(ControllerConstants.ConnectionState.ZONE_NOT_PAIRED, i);
                            }
                        } else {
                            playerSingleton.setZoneState(ControllerConstants.ConnectionState.ZONE_NOT_PAIRED, zoneId);
                        }

                        new StringBuilder().append(zoneId).append(logPrefix).
                                append("we couldn't get the pairing response!... so, setting the state back to the pairing phase state!");
                    }

                    break;
                // Any other state reads at most one message per pass, through the remote-control
                // path for that zone index and through receivePacket2 otherwise.
                default:
                    if (zoneId == playerSingleton.getZoneIndex(ZoneId.REMOTE_CONTROL_ZONE)) {
                        receivePacketRemoteControl2();
                    } else {
                        receivePacket2();
                    }
            }


            // This sleep follows every branch, so in the pairing state one pass takes about 5 s of
            // polls plus 100 ms.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                new StringBuilder().append(zoneId).append(logPrefix).
                        append("Thread.sleep() failed");
            }
        }

        new StringBuilder().append(zoneId).append(logPrefix).
                append("- about to be terminated so, closing mRemoteServerSocket and mClientSocket!");

        // Each close has its own try, so a failure closing one resource does not stop the others
        // from closing.
        try {
            if (null != sslSocket) {
                sslSocket.close(zoneId);
                sslSocket = null;
            }
        } catch (IOException ex) {
            new StringBuilder().append(zoneId).append(logPrefix).append(ex);
        }

        try {
            if (null != clientSocket && !clientSocket.isClosed()) {
                clientSocket.close();
                clientSocket = null;
            }
        } catch (IOException ex) {
            new StringBuilder().append(zoneId).append(logPrefix).append(ex);
        }

        try {
            if (null != outputStream) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException ex) {
            new StringBuilder().append(zoneId).append(logPrefix).append(ex);
        }

        try {
            if (null != readerFromServer) {
                readerFromServer.close();
            }
        } catch (IOException ex) {
            new StringBuilder().append(zoneId).append(logPrefix).append(ex);
        }

        // Cleared only after the closes, so terminate2 sees run() as finished once the resources
        // have been released.
        threadRunning = false;

        new StringBuilder().append(zoneId).append(logPrefix).
                append("- TERMINATED!");
    }

    /**
     * Stores the query result, field 3 of the remote-control message, as the last SSID in the
     * singleton.
     */
    void handleDataPassthroughQueryResponse(String ssid) {
        new StringBuilder().append(zoneId).append("handleDataPassthroughQueryResponseFromTheMCURemoteControl strStatus : ").append(ssid);
        playerSingleton.setLastSsid(ssid);
    }

    /**
     * Stores the passthrough status, field 2, with the same setter as the query reply, replacing
     * any earlier value.
     */
    void handleDataPassthroughResponse(String status) {
        playerSingleton.setLastSsid(status);
    }

    void handlePairingResponseRemote(String strStatus) {
        new StringBuilder().append(zoneId).append("handlePairingResponseMessageRemoteControl strStatus : ").append(strStatus);

        // An exact, case-sensitive match: "Granted" fails here though the zone pairing handler
        // accepts it. Failure only logs and leaves the zone state as it was.
        if (strStatus.compareTo("granted") == 0) {
            playerSingleton.setZoneState(ControllerConstants.ConnectionState.PAIRED_NOT_STREAMING_STATE, zoneId);
            new StringBuilder().append(zoneId).append(logPrefix).append(" PAIRED");
        } else {

            new StringBuilder().append(zoneId).append(logPrefix).append("PAIRE fail");
        }
    }

    /**
     * Reads the volatile flag that run() sets on entry and clears after cleanup.
     */
    boolean isThreadRunning() {
        return threadRunning;
    }
}
