/*
 * Callback through which each loader reports the media type it loaded and its PlaybackError
 * result.
 */
package app.rhapsody.nowplaying;

import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyConstants;

public interface LoadResultListener {
   void onLoadResult(RhapsodyConstants.MediaType mediaType, PlaybackError playbackError);
}
