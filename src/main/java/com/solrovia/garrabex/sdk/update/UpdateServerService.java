package com.solrovia.garrabex.sdk.update;

import android.app.Service;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.IBinder;

/**
 * This is the service class used to start a local HTTP server.
 */
public class UpdateServerService extends Service {

    private HttpServer httpService = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Not used
        return null;
    }

    @Override
    public void onCreate() {
        UpdateLog.logDebug("temp3", "HTTP SERVER - onCreate - Creating and starting httpService");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        UpdateLog.logDebug("temp3", "HTTP SERVER - Destroying httpService");
        // Null when onStartCommand never ran, so there is no server to stop.
        if (httpService != null) {
            httpService.stop();
        }
        super.onDestroy();
    }

    /**
     * This method is in charge of starting a HTTP server.
     * @param intent the intent to start the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays 0 when the intent is null, as on a restart by the system, or when the extra is
        // missing.
        int updateType = 0;
        BaseBundle bundle = null;
        UpdateLog.logDebug("temp3", "HTTP SERVER - onStartCommand - Creating and starting httpService");
        if (intent != null) {
            bundle = intent.getExtras();
        } else {
            UpdateLog.logNotice("temp3", "onStartCommand - intent was null");
        }

        if (bundle != null) {
            updateType = bundle.getInt("garrabex.extra.updateType", 0);
        }
        UpdateLog.logDebug("temp3", "UpdateServerService - updateType: " + updateType);
        // Each start command builds and starts a new server from the current updateType.
        httpService = new HttpServer(UpdateServerService.this, updateType);
        httpService.start();
        return super.onStartCommand(intent, flags, startId);
    }
}
