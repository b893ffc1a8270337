/*
 * Accepts TCP connections on a free port chosen by the system and starts a ChildConnectionThread
 * for each one, so the listener itself never builds an HttpService. startServer() sets the
 * volatile running flag before start() so the accept loop runs. stopServer() clears the flag and
 * closes the socket, which unblocks accept() with a SocketException and ends the loop. The chosen
 * port is published to WebServerSingleton so host addresses include it. A thread can be started
 * only once, so a restart needs a new instance.
 */
package com.solrovia.garrabex.sdk.webserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

class ListeningServerThread extends WebServerThread {
    /**
     * Read by the accept loop on this thread and written by startServer() and stopServer() on the
     * caller's thread, hence volatile.
     */
    private volatile boolean running;

    private volatile ServerSocket serverSocket;

    @Override
    protected boolean isChildConnection() {
        return false;
    }

    synchronized void startServer() {
        WebServerLog.logInfo("GarraBexWebServerSDK::WebServer", "WebServer - startServer()");

        running = true;

        start();
    }

    synchronized void stopServer() {
        WebServerLog.logInfo("GarraBexWebServerSDK::WebServer", "WebServer - stopServer()");

        // terminate the server thread loop
        running = false;

        // Null when stopServer() runs before run() has created the socket. Clearing running alone
        // then makes run() skip the loop and close the socket it just opened.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        WebServerLog.logInfo("GarraBexWebServerSDK::WebServer", "WebServer - run()");

        // Thread.run() with no Runnable target does nothing, so this call has no effect on the
        // loop below.
        super.run();

        try {
            // Create a server socket on the local phone
            serverSocket = new ServerSocket(0);

            // Set socket reuse true
            serverSocket.setReuseAddress(true);

            // Retrieve the port
            final int port = serverSocket.getLocalPort();

            WebServerLog.logInfo("GarraBexWebServerSDK::WebServer", "WebServer - local port: " + port);

            // Update the singleton with this port value
            WebServerSingleton.getInstance().setPort(port);

            while (running) {
                try {
                    // Wait for a new connection
                    WebServerLog.logInfo("GarraBexWebServerSDK::WebServer", "mServerSocket.accept()");
                    // Blocks until a client connects or stopServer() closes the socket.
                    final Socket socket = serverSocket.accept();

                    // Launch new thread: Socket will be closed from within thread
                    WebServerLog.logInfo("GarraBexWebServerSDK::WebServer", "WebServerChildThread launched");

                    new ChildConnectionThread(socket).start();

                    WebServerLog.logInfo("GarraBexWebServerSDK::WebServer", "WebServerChildThread returned");
                } catch (final SocketException se) {
                    WebServerLog.logError("GarraBexWebServerSDK::WebServer", "SocketException caught", se);

                    // A closed socket is expected on shutdown
                    if (se.getMessage().equals("Socket closed")) {
                        // stopServer() closes the socket while accept() above is blocking, which ends up here.
                        WebServerLog.logVerbose("GarraBexWebServerSDK::WebServer", "SocketException - socket closed occurs on app shutdown when accept is blocking");
                    } else {
                        WebServerLog.logException(se);
                    }
                } catch (final IOException ioException) {
                    WebServerLog.logException(ioException);
                    WebServerLog.logError("GarraBexWebServerSDK::WebServer", "IOException caught", ioException);
                }
            }

            // Socket close
            if (!serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (final IOException ioException) {
            WebServerLog.logException(ioException);
            WebServerLog.logError("GarraBexWebServerSDK::WebServer", "IOException caught", ioException);
        }

        running = false;
    }
}
