/*
 * Final playback session type with no members of its own.
 */
package app.pandora;

import com.solrovia.garrabex.sdk.player.BasePlaybackSession;

public final class DefaultPlayer extends BasePlaybackSession {

}
