package com.solrovia.garrabex.sdk.teldavia;

import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.teldavia.models.Episode;

/**
 * What TeldaVia is playing: the item (an Episode, or a station), its stream and art, the partner
 * that supplies it and the speaker it plays on. Set when playback starts, cleared when it stops.
 */
public class TeldaViaManager {

    private Object attachment;
    private String streamUrl;
    private String imageUrl;
    private String partnerId;
    private String deviceName;

    private TeldaViaManager() {
    }

    private static abstract class InstanceHolder {
        private static final TeldaViaManager INSTANCE = new TeldaViaManager();
    }

    public static TeldaViaManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Records an episode that started playing on the named speaker for the partner.
     */
    public synchronized void setEpisode(Episode episode, String partnerId, String deviceName) {
        this.attachment = episode;
        this.streamUrl = episode != null ? episode.getStreamUrl() : null;
        this.imageUrl = episode != null ? episode.getImageUrl() : null;
        this.partnerId = partnerId;
        this.deviceName = deviceName;
    }

    public synchronized void clear() {
        attachment = null;
        streamUrl = null;
        imageUrl = null;
        partnerId = null;
        deviceName = null;
    }

    public synchronized Object getAttachment() {
        return attachment;
    }

    public synchronized String getStreamUrl() {
        return streamUrl;
    }

    public synchronized String getImageUrl() {
        return imageUrl;
    }

    public synchronized String getPartnerId() {
        return partnerId;
    }

    public synchronized String getDeviceName() {
        return deviceName;
    }

    /**
     * How far the playing item has got, as the player reports it.
     */
    public int getRetryCount() {
        return (int) PlayerFacade.getInstance().getPlaybackTime();
    }
}
