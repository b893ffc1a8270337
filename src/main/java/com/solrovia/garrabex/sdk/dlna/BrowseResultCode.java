package com.solrovia.garrabex.sdk.dlna;

/**
 * Outcome of one browse call, carried in BrowseContentSuperSet.getResponseError (null on success).
 */
public enum BrowseResultCode {
    SUCCESS,
    FAILURE,
    BROWSE_REQUEST_FAILED,
    DATA_MORE_THAN_REQUESTED,
    NO_AUDIO_FOUND,
    NO_AUDIO_FOUND_FOR_THIS_CALL,
    UPNP_SOCKET_CONNECT,
    UPNP_SOCKET_READ_WRITE_TIMEOUT
}
