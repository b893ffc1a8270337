package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * The track a station will play next, in the same shape as the current one.
 */
public class PeekTrackData extends CurrentPlayback {
}
