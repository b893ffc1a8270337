package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Interface for naming {@link MediaSource}s.
 *
 */
public interface ServiceNames {

    /**
     * Retrieve the external ID of the {@link MediaSource}.
     *
     * @param mediaSource the type of {@link MediaSource} being retrieved
     * @return {@link String} representing the external ID of the given {@link MediaSource}.
     */
    public String getServiceId(MediaSource mediaSource);

    /**
     * Formats a zone name.
     *
     * @param zone - zone info
     * @param mediaSource - the media source this name is for
     * @return formatted zone name
     */
    public String formatZoneName(ZoneId zone, String mediaSource);

    /**
     * Returns the associated label for the given {@link MediaSource}.
     *
     * @param mediaSource - the {@link MediaSource} associated with this label
     * @return the associated {@link String} label to a {@link MediaSource}.
     */
    public String getServiceLabel(MediaSource mediaSource);
}
