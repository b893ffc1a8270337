package com.solrovia.garrabex.sdk.webserver;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Manages the primary listening server. Also keeps track of shared HashMaps regarding server hosted files and bitmaps.
 */
class WebServerSingleton {
    /**
     * Guards only port, which the listening thread writes and callers read. The maps, server and
     * savedIpAddress are used without this lock.
     */
    private final Object mLock = new Object();

    private ListeningServerThread server;

    /**
     * Raw maps keyed by the name without the leading '/': files map to path strings, bitmaps to
     * Bitmap objects.
     */
    private HashMap files = new HashMap();

    private HashMap bitmaps = new HashMap();

    private WebServerWifiMonitor wifiMonitor;

    private String savedIpAddress;

    private int port;

    /**
     * Static Get Instance
     *
     * @return the singleton instance
     */
    public static WebServerSingleton getInstance() {
        return WebServerSingletonHolder.instance;
    }

    private abstract static class WebServerSingletonHolder {
        private static final WebServerSingleton instance = new WebServerSingleton();
    }

    void addBitmap(final String name, final Bitmap bitmap) {
        // bitmap is converted to a byte array when it is requested to add to the server .. see WebServerRequestHandler
        synchronized (bitmaps) {
            bitmaps.put(name, bitmap);
        }
    }

    void addFile(final String name, final String filePath) {
        synchronized (files) {
            files.put(name, filePath);
        }
    }

    void clearSavedIpAddress() {
        savedIpAddress = null;
    }

    String getHostAddress() {
        final GarraBexController controller = GarraBexController.getInstance();

        String ipAddress = (controller != null) ? controller.getIpAddress() : null;

        final String value = (ipAddress != null) ? "http://" + ipAddress + ":" + getPort() + "/" : null;

        WebServerLog.logWarning("GarraBexWebServerSingleton", "getHostAddress returning - \"" + value + "\"");

        return value;
    }

    Bitmap getBitmap(final String name) {
        synchronized (bitmaps) {
            return (Bitmap) bitmaps.get(name);
        }
    }

    String getFilePath(final String name) {
        synchronized (files) {
            return (String) files.get(name);
        }
    }

    int getPort() {
        synchronized (mLock) {
            return port;
        }
    }

    void logHostedFiles() {
        final String hostAddress = getHostAddress();

        // Each line is the host address followed by the name, which is the URL a client requests.
        // It shows "null" text when there is no address.
        synchronized (files) {
            for (final Iterator i = files.keySet().iterator(); i.hasNext(); ) {
                WebServerLog.logWarning("GarraBexWebServerSingleton", "outputLogOfHostedFiles() - " + hostAddress + (String) i.next());
            }
        }
    }

    void removeBitmap(final String name) {
        final Bitmap bitmap;

        synchronized (bitmaps) {
            bitmap = (Bitmap) bitmaps.remove(name);
        }

        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    void removeFile(final String name) {
        synchronized (files) {
            files.remove(name);
        }
    }

    /**
     * Unlike startWebServer, this keeps hosted files, bitmaps and the receiver. Only the listener
     * is replaced, and it may get a different port.
     */
    void restartServer() {
        WebServerLog.logInfo("GarraBexWebServerSingleton", "restartWebServer()");

        if (server != null) {
            server.stopServer();
            server = null;
        }

        // A Thread can be started only once, so a fresh instance is needed.
        server = new ListeningServerThread();

        server.startServer();
    }

    /**
     * This will update the retrieve the IP address from the Control Point. If the IP address has change the function
     * will return 'true.' In this case it is expected that the caller restart the server.
     *
     * @return true if the network address has changed
     */
    boolean updateIpAddress() {
        final GarraBexController controller = GarraBexController.getInstance();
        String ipAddress = controller.getIpAddress();

        WebServerLog.logDebug("GarraBexWebServerSingleton", "setIpAddress() - mSavedIpAddress: " + savedIpAddress + ", ipAddress: " + ipAddress);

        // A null saved address always counts as a change, so the first call after start or a
        // disconnect returns true. A null address from the controller also counts as a change
        // and clears the saved address.
        boolean change = false;

        // Determine if the IP Address has been updated
        if ((savedIpAddress != null) && (savedIpAddress.equals(ipAddress))) {
            // do nothing
        } else {
            savedIpAddress = ipAddress;

            change = true;
        }

        return change;
    }

    void setPort(final int port) {
        synchronized (mLock) {
            this.port = port;
        }
    }

    void startWebServer(final Context context) {
        WebServerLog.logInfo("GarraBexWebServerSingleton", "startWebServer()");

        // The result is ignored because the server starts anyway. Saving the address stops a later
        // broadcast with the same address from causing a restart.
        updateIpAddress();

        // Stopping first closes any earlier listener and unregisters any earlier receiver, so
        // repeated starts don't register twice. It also empties both maps.
        stopWebServer(context);

        server = new ListeningServerThread();

        server.startServer();

        startWifiMonitor(context);
    }

    void startWifiMonitor(final Context context) {
        WebServerLog.logInfo("GarraBexWebServerSingleton", "startWifiMonitor()");

        wifiMonitor = new WebServerWifiMonitor();

        final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        // Supplicant changes fire often. The monitor restarts only when the address differs.
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        context.registerReceiver(wifiMonitor, filter);
    }

    void stopWebServer(final Context context) {
        WebServerLog.logInfo("GarraBexWebServerSingleton", "stopWebServer()");

        if (server != null) {
            server.stopServer();
            server = null;
        }

        if (files != null) {
            synchronized (files) {
                files.clear();
            }
        }

        if (bitmaps != null) {
            synchronized (bitmaps) {
                bitmaps.clear();
            }
        }

        stopWifiMonitor(context);
    }

    void stopWifiMonitor(final Context context) {
        WebServerLog.logInfo("GarraBexWebServerSingleton", "stopWifiMonitor()");

        if (wifiMonitor != null) {
            try {
                // This throws if the receiver isn't registered on this context. The error is
                // logged, and the reference is dropped either way.
                context.unregisterReceiver(wifiMonitor);
            } catch(final Exception e) {
                WebServerLog.logError("GarraBexWebServerSingleton", "stopWifiMonitor exception - ", e);
            }

            wifiMonitor = null;
        }
    }

    private WebServerSingleton() {
    }
}
