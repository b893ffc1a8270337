/*
 * Wraps the native DLNA calls, handing each one a fresh DlnaException that the native side fills
 * in; a non-null error code afterwards means the call failed. Listing, browsing and selecting
 * rethrow that exception unchecked through Lombok's SneakyThrows. initialize and searchServers
 * print the code and return false instead. A connected flag tracks server selection and cleanup.
 */
package com.solrovia.garrabex.sdk.dlna;

import java.util.ArrayList;
import java.util.Arrays;

import lombok.SneakyThrows;

class DlnaServerApi {

    /**
     * True once a server was selected without error, until the next cleanup.
     */
    private boolean connected;

    public void cleanup() {
        // Cleared before the native cleanup, so isConnected reads false even if the native call
        // throws.
        connected = false;
        GarraBexDlnaSDKJNI.cleanup();
    }

    protected boolean isConnected() {
        return connected;
    }

    @SneakyThrows
    protected ArrayList getServerList() {
        DlnaException e = new DlnaException();
        ArrayList listOfMSservers =null;
        MediaServer[] mediaServer = GarraBexDlnaSDKJNI.getServerList(e);
        if (e.getErrorEnum() != null) {
            throw e;
        }
        if (mediaServer != null) {
            // Copies into a growable list. When the native side returns null, the method returns
            // null, not an empty list.
            listOfMSservers = new ArrayList<>(Arrays.asList(mediaServer));
        }

        return listOfMSservers;

    }

    @SneakyThrows
    protected BrowseContentSuperSet browseContent(String containerName, int startIndex, int totalItemsCount) {
        BrowseContentSuperSet contentSuperSet = null;
        DlnaException e = new DlnaException();

        if(containerName != null) {
            contentSuperSet = GarraBexDlnaSDKJNI.browseContent(containerName, startIndex, totalItemsCount, e);
            if (e.getErrorEnum() != null) {
                throw e;
            }
        } else {
            // A null container is rejected with code 400 before any native call is made.
            e.setErrorEnum(400);
            throw e;
        }
        return contentSuperSet;
    }

    protected boolean initialize(ClassLoader loader, String DlnaFile) {
        DlnaException e = new DlnaException();
        GarraBexDlnaSDKJNI.initialize(loader, DlnaFile, e);
        if (e.getErrorEnum() != null) {
            System.out.println("=========DLNA============ EXCEPTION = " + e.getErrorEnum());
            return false;
        }
        return true;
    }

    protected boolean hasContentChanged(){
        return GarraBexDlnaSDKJNI.hasContentChanged();
    }

    protected boolean searchServers(){
        DlnaException e = new DlnaException();
        GarraBexDlnaSDKJNI.searchServers(e);
        if (e.getErrorEnum() != null) {
            System.out.println("=========DLNA===========searchMediaServer= EXCEPTION = "+ e.getErrorEnum());
            return false;
        }
        return true;
    }

    @SneakyThrows
    protected void selectServer(String deviceName, String deviceUdn, String deviceSid, String deviceType, String contentServiceType, String serviceType, String connectionServiceType, String renderingServiceType, short setSinPort, short setSinFamily, long setSAddress){
        DlnaException e = new DlnaException();
        GarraBexDlnaSDKJNI.selectServer(deviceName,deviceUdn,deviceSid,deviceType,contentServiceType,serviceType,connectionServiceType,renderingServiceType,setSinPort,setSinFamily,setSAddress, e);
        if (e.getErrorEnum() != null) {
            throw e;
        }
        // Reached only when selection raised no error code; after a throw, the flag keeps its
        // earlier value.
        connected = true;
    }
}
