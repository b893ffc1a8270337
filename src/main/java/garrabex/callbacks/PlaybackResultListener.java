package garrabex.callbacks;

import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.player.PlaybackError;

/**
 * Callback for reporting the result of playing content.
 */
public interface PlaybackResultListener {
    /**
     * Receives the content kind together with the playback error code describing the outcome.
     */
    public void onResult(final BrivaLorConstants.ContentKind source, final PlaybackError playbackErrorCode);
}
