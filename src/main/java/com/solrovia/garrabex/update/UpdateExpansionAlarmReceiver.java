package com.solrovia.garrabex.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import expansion.ExpansionAlarmUtils;

/**
 * Receiver that triggers on alarms to check the status of the expansion downloads.
 */
public class UpdateExpansionAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A NameNotFoundException is only printed, so the receiver then returns without
            // starting a download.
            ExpansionAlarmUtils.startDownloadFromAlarm(context, intent, UpdateExpansionDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
