/*
 * Keeps a playlist type and a tracks provider type as raw strings, and converts them to enum
 * values through fromLabel and fromValue on every getter call rather than when they are set.
 */
package app.brivalor.fragment;

import app.brivalor.lists.TracksProviderType;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;

/**
 * Holds a playlist type and a tracks provider type, both stored as strings.
 */
public class MediaSelection {

    private String brivalorType;
    private String mediaType;

    public BrivaLorConstants.PlaylistType getBrivalorType() {
        // The conversion runs on each call, and the stored string is never replaced by its
        // converted value.
        return BrivaLorConstants.PlaylistType.fromLabel(brivalorType);
    }

    public TracksProviderType getMediaType() {
        return TracksProviderType.fromValue(mediaType);
    }

    public void setBrivalorType(String brivalorType) {
        this.brivalorType = brivalorType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

}
