package com.solrovia.garrabex.sdk.webserver;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * This is the Web Server SDK's interface through which the Presentation May Interact with the Web Server SDK
 */
public class WebServerManager {
    /**
     * Every public method forwards to the package-private singleton and adds no checks of its own.
     */
    private WebServerSingleton webServer = WebServerSingleton.getInstance();

    /**
     * Static Get Instance
     *
     * @return the singleton instance
     */
    public static WebServerManager getInstance() {
        return WebServerManagerHolder.instance;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance() call, and class
     * initialisation makes that thread-safe.
     */
    private abstract static class WebServerManagerHolder {
        private static final WebServerManager instance = new WebServerManager();
    }

    /**
     * This will add the given bitmap to this web server. The given string will serve as the path from the host
     * address. For example: if the host address is: "http://localhost:8000/" and we add a bitmap as:
     * addBitmap("bitmap", bitmap); the bitmap can now be viewed at this URL: "http://localhost:8000/bitmap"
     *
     * @param name   the name of the bitmap as viewed through the web server
     * @param bitmap the bitmap to add
     */
    public void addBitmap(final String name, final Bitmap bitmap) {
        // Names are matched without the leading '/'. If a name is used for both a file and a
        // bitmap, the file is served.
        webServer.addBitmap(name, bitmap);
    }

    /**
     * This will add the given file to this web server. The given string will serve as the path from the host
     * address. For example: if the host address is: "http://localhost:8000/" and we add a file as:
     * addFile("file.mp3", "some/path/file.mp3"); the mp3 can now be streamed at this URL: "http://localhost:8000/file.mp3"
     *
     * @param name     the name of the file as viewed through the web server
     * @param filePath the absolute file path to the file
     */
    public void addFile(final String name, final String filePath) {
        webServer.addFile(name, filePath);
    }

    /**
     * @return the web server's host address
     */
    public String getHostAddress() {
        // Null when the controller has no IP address. The port reads 0 until the listening thread
        // has bound its socket.
        return webServer.getHostAddress();
    }

    /**
     * Logs its files.
     */
    public void logHostedFiles() {
        webServer.logHostedFiles();
    }

    /**
     * This will remove the given bitmap from the web server.
     *
     * @param name the name of the bitmap to remove
     */
    public void removeBitmap(final String name) {
        // The removed bitmap is recycled, so callers must not draw it afterwards.
        webServer.removeBitmap(name);
    }

    /**
     * This will remove the given name from the web server.
     *
     * @param name the name of the file to remove
     */
    public void removeFile(final String name) {
        webServer.removeFile(name);
    }

    /**
     * Starts the web server.
     */
    public void startWebServer(final Context context) {
        // Starting clears all hosted files and bitmaps, so add them after this call.
        webServer.startWebServer(context);
    }

    /**
     * Stops the web server.
     */
    public void stopWebServer(final Context context) {
        // Pass the same context used to start, because the Wi-Fi receiver is unregistered on it.
        webServer.stopWebServer(context);
    }

    private WebServerManager() {
    }
}
