package com.solrovia.garrabex.sdk.tidal;

public enum AudioModeEnum {
    STEREO, SONY_360RA, DOLBY_ATMOS
}
