package app.playback;

import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Every method takes the ZoneId it concerns; checkFormat and validateMetadata report through a
 * CheckResult, while the others answer yes or no or a status code.
 */
public interface TrackChecker {
    /**
     * Check the next track to see if playback is supported
     * @param nextSong the song to check
     * @param zoneId the current active zone
     * @return the check result
     */
    CheckResult checkFormat(SongInfo nextSong, ZoneId zoneId);

    /**
     * Check the next track to see if playback is available
     * @param zoneId the current active zone
     */
    boolean isAvailable(ZoneId zoneId);

    /**
     * Check the next track to see it is valid
     * @param zoneId the current active zone
     */
    boolean isValid(ZoneId zoneId);

    /**
     * Checks if a next track is supported
     * @param zoneId the current active zone
     */
    boolean isSupported(ZoneId zoneId);

    /**
     * Checks the status of the next track
     * @param zoneId the current active zone
     */
    int getStatus(ZoneId zoneId);

    /**
     * Validate track metadata
     *
     * @param trackSong the song to check
     * @param zoneId the current active zone
     * @return the check result
     */
    CheckResult validateMetadata(SongInfo trackSong, ZoneId zoneId);

    /**
     * Prepare the next track for potential playback
     * @param zoneId the current active zone
     */
    void prepare(ZoneId zoneId);

    /**
     * Release the track checking for the zone
     * @param zoneId the zone to release
     */
    void release(ZoneId zoneId);

    /**
     * reset the next track and checking
     * @param zoneId the current active zone
     */
    void reset(ZoneId zoneId);
}
