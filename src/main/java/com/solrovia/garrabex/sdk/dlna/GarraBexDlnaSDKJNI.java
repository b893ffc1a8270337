package com.solrovia.garrabex.sdk.dlna;

/**
 * Static bridge to the native playfidlna library. Each public method forwards to a native method
 * of similar name.
 */
public abstract class GarraBexDlnaSDKJNI {
    
    static {
    	// Runs once, on first use of this class. If the library cannot be found, loading throws
    	// UnsatisfiedLinkError and no method here is usable.
    	System.loadLibrary("playfidlna");
    }
    
    /**
     * Cleans up the native DLNA library.
     */
    public static void cleanup() {
        cleanupNative();
    }
    
    /**
     * The native method names, parameter types and this class's package must match the library's
     * JNI exports. Otherwise calls fail at runtime with UnsatisfiedLinkError.
     */
    public native static void cleanupNative();
    
    /**
     * Returns the list of DLNA servers known to the native library.
     *
     * @param e DlnaException.
     * @return Array of MediaServer objects.
     */
    public static MediaServer [] getServerList (DlnaException e){
        // Failure is reported by filling e rather than by throwing, so callers check
        // e.getErrorEnum() afterwards.
        return getMediaServerList (e);
    }
    
    public native static MediaServer [] getMediaServerList (DlnaException e);
    

	/**
	 * Fetches content of the selected media server.
	 *
	 * @param token container to browse.
	 * @param startIndex startIndex.
	 * @param totalItemsCount totalItemsCount.
	 * @param e DlnaException.
	 * @return BrowseContentSuperSet BrowseContentSuperSet.
	 */
	public static BrowseContentSuperSet browseContent(String token, int startIndex, int totalItemsCount, DlnaException e)
	{
		return getMediaContent(token, startIndex, totalItemsCount, e);
	}
	
	public native static BrowseContentSuperSet getMediaContent( String token, int startIndex, int totalItemsCount, DlnaException e);
	
	
	/**
	 * Initializes the native DLNA library.
	 * @param loader
	 * @param DLNAFolder path passed to the native library.
	 * @param e
	 */
    public static void initialize(ClassLoader loader, String DLNAFolder, DlnaException e) {
        initNative(loader, DLNAFolder, e);
    }
    
    public native static void initNative(ClassLoader loader, String dir, DlnaException e);
    

    /**
     * This method determines if the content list is modified / changed.
     * @return TRUE if modified.
     */
    public static boolean hasContentChanged(){
    	return isContentModified();
    }

    public native static boolean isContentModified();

    
    /**
    * Searches for DLNA servers.
    *
	* @param e DlnaException.
	*/
    public static void searchServers(DlnaException e){
    	searchServer(e);
    }
    
    public native static void searchServer(DlnaException e);

    
    /**
     * Sets the selected media server in the native library.
     *
     * @param deviceName deviceName.
     * @param deviceUdn deviceUdn.
     * @param deviceSid deviceSid.
     * @param deviceType deviceType.
     * @param contentServiceType contentServiceType.
     * @param serviceType serviceType.
     * @param connectionServiceType connectionServiceType.
     * @param renderingServiceType renderingServiceType.
     * @param setSinPort setSinPort.
     * @param setSinFamily setSinFamily.
     * @param setSAddress setSAddress.
	 * @param e DlnaException.
	 */
    public static void selectServer(String deviceName, String deviceUdn, String deviceSid, String deviceType, String contentServiceType, String serviceType, String connectionServiceType, String renderingServiceType, short setSinPort, short setSinFamily, long setSAddress, DlnaException e){
    	// Arguments go through in the same order, with setSinPort before setSinFamily.
    	setSelectedMediaServer( deviceName,  deviceUdn,  deviceSid,  deviceType,  contentServiceType,  serviceType,  connectionServiceType,  renderingServiceType,  setSinPort,  setSinFamily,  setSAddress, e);
    }
    
    public native static void setSelectedMediaServer(String deviceName, String deviceUdn, String deviceSid, String deviceType, String contentServiceType, String serviceType, String connectionServiceType, String renderingServiceType, short setSinPort, short setSinFamily, long setSAddress, DlnaException e);



}
