package com.solrovia.garrabex.sdk.update;

import android.content.Context;

import com.solrovia.garrabex.sdk.webserver.WebServerManager;

/**
 * The local HTTP server the speakers download their update files from, run by {@link UpdateServerService}. It is the
 * web server SDK's server ({@link WebServerManager}); the update threads of {@link GarraBexUpdateSingleton} add the files it hosts.
 */
class HttpServer {
    private final Context context;
    private final int updateType;

    HttpServer(Context context, int updateType) {
        this.context = context;
        this.updateType = updateType;
    }

    /**
     * Starts serving. Starting clears the hosted files, so the update files are added afterwards.
     */
    void start() {
        UpdateLog.logDebug("temp3", "HttpServer - start - updateType: " + updateType);
        WebServerManager.getInstance().startWebServer(context);
    }

    void stop() {
        UpdateLog.logDebug("temp3", "HttpServer - stop - updateType: " + updateType);
        WebServerManager.getInstance().stopWebServer(context);
    }
}
