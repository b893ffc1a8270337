package playerevents;

import com.solrovia.garrabex.sdk.player.PlaybackError;

/**
 * Interface that can be implemented to provide a callback mechanism for when an item is selected
 * for playback.
 */
public interface ItemSelectionListener {
    void onItemSelected(PlaybackError playbackError,
                        String message,
                        String errorResource,
                        String errorConfig);
}
