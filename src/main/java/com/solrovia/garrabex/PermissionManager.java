/*
 * Works out which runtime permissions still need requesting and reports the answer through local
 * broadcasts. It sends ASK_PERMISSION with the names in the EXTRA_PERMISSIONS string array, or
 * PERMISSION_FLOW_COMPLETED when nothing is needed or the context is gone. storageReady holds a
 * result only after checkPermissions has run.
 */
package com.solrovia.garrabex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class PermissionManager {

    public static PermissionManager instance;

    public boolean storageReady = false;

    /**
     * Held weakly so this object does not keep the context alive; the broadcaster is obtained
     * once, in the constructor.
     */
    public final WeakReference<Context> contextRef;
    public final LocalBroadcastManager broadcaster;

    public PermissionManager(Context context) {
        contextRef = new WeakReference<Context>(context);
        broadcaster = LocalBroadcastManager.getInstance(context);
    }

    public final void checkPermissions() {
        if(contextRef.get() == null){
            // context is gone: report the flow as completed
            broadcaster.sendBroadcast(new Intent("PERMISSION_FLOW_COMPLETED"));
            return;
        }
        //check for permissions.
        ArrayList<String> permissions = new ArrayList<String>();
        boolean storageGranted = ContextCompat.checkSelfPermission(contextRef.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        int sdkVersion = Build.VERSION.SDK_INT;
        // from Android Q on, the storage permission is not requested
        storageReady = storageGranted || sdkVersion>=Build.VERSION_CODES.Q;
        // On API 30 without the grant, storageReady is still true and nothing is added, so the
        // flow completes at once.
        if(!storageReady) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Added on API 33 and above whether or not it is already granted, so those devices always
        // get ASK_PERMISSION.
        if(sdkVersion>=Build.VERSION_CODES.TIRAMISU){
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if(!permissions.isEmpty()){
            String[] permissionsArray = new String[permissions.size()];
            for(int i = 0;i<permissions.size();i++){
                permissionsArray[i] = permissions.get(i);
            }
            Intent intent = new Intent("ASK_PERMISSION");
            intent.putExtra("EXTRA_PERMISSIONS",permissionsArray);
            broadcaster.sendBroadcast(intent);
        }else{
            broadcaster.sendBroadcast(new Intent("PERMISSION_FLOW_COMPLETED"));
        }
    }
}
