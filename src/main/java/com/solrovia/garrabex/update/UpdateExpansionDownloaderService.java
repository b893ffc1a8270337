package com.solrovia.garrabex.update;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloader service for the app's expansion files. Supplies the licensing public key, the salt and the alarm receiver
 * class to the downloader.
 */
public class UpdateExpansionDownloaderService extends DownloaderService {
    // Replace with the app's own random salt.
    private static final byte[] salt = new byte[] {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };

    private String applicationKey = "YOUR_BASE64_PUBLIC_KEY";

    @Override
    public String getPublicKey() {
        return applicationKey;
    }

    /**
     * Returns the same shared array on every call, so a caller that changes its contents changes
     * the salt for every later call.
     */
    @Override
    public byte[] getSALT() {
        return salt;
    }

    /**
     * Built from the class reference, so renaming or moving UpdateExpansionAlarmReceiver keeps
     * this name correct.
     */
    @Override
    public String getAlarmReceiverClassName() {
        return UpdateExpansionAlarmReceiver.class.getName();
    }
}
