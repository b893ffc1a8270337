/*
 * Serves one accepted client socket on its own thread. The superclass constructor sees
 * isChildConnection() return true and builds the HttpService and context that run() passes, with
 * the socket, to handleConnection().
 */
package com.solrovia.garrabex.sdk.webserver;

import java.net.Socket;
import java.net.SocketException;

/**
 * Represents a thread for a child connection.
 */
class ChildConnectionThread extends WebServerThread {
    private final Socket socket;

    ChildConnectionThread(final Socket socket) {
        this.socket = socket;

        try {
            // Asks for a 1 MiB send buffer; if the socket rejects it, the error is logged and the
            // default size stays.
            this.socket.setSendBufferSize(1024 * 1024);
        } catch (final SocketException e) {
            WebServerLog.logException(e);
            WebServerLog.logError("GarraBexWebServerSDK::WebServerChildThread", "SocketException caught", e);
        }
    }

    @Override
    protected boolean isChildConnection() {
        return true;
    }

    @Override
    public void run() {
        WebServerThread.handleConnection("GarraBexWebServerSDK::WebServerChildThread", socket, httpService, httpContext);
    }
}
