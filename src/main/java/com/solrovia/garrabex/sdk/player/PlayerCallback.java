/*
 * Extends PlayerCore with hooks for track changes, next-track and zone checks, and muting;
 * implementers decide what each boolean result means.
 */
package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;

public interface PlayerCallback extends PlayerCore {

    boolean onTrackChanged(MediaSource source, ZoneId zone, boolean isPlaying);

    boolean hasNext();

    boolean canPlayItem(DeviceGroup current, ZoneId expected);

    boolean isCurrent(ZoneId zone);

    void setMuted(boolean muted);
}
