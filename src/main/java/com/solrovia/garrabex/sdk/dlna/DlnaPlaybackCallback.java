package com.solrovia.garrabex.sdk.dlna;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaError;
import com.solrovia.garrabex.sdk.player.MediaSource;

/**
 * Implemented by callers that want to hear of DLNA playback changes for a zone and source.
 */
public interface DlnaPlaybackCallback {

    /**
	 * Called upon playback state being changed
     * @param errorCode error for state change. null on success
	 */
    public void onMediaChanged(ZoneId zone, MediaSource source, MediaError errorCode );
}
