package com.solrovia.garrabex.sdk.ixsavex;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.ixsavex.models.AccountDetails;
import com.solrovia.garrabex.sdk.ixsavex.models.GenreDataSet;
import com.solrovia.garrabex.sdk.ixsavex.models.IxsaVexException;
import com.solrovia.garrabex.sdk.ixsavex.models.MixDataSet;
import com.solrovia.garrabex.sdk.ixsavex.models.PlaybackMetaData;
import com.solrovia.garrabex.sdk.ixsavex.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.ixsavex.models.ToggleStatus;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.util.HashMap;

import app.brametec.MethodCallCache;
import app.brametec.PlaybackListener;
import app.brametec.SectionType;

/**
 * Public face of the sound machine client (GarraBexIxsaVex) for the app's screens. Each browse
 * call is remembered in MethodCallCache so an error dialog can send the user back to it.
 */
public class IxsaVex {

    private final GarraBexIxsaVex engine;
    private final IxsaVexApi accountApi = new IxsaVexApi();
    private volatile ZoneId activeZone;

    private IxsaVex() {
        engine = GarraBexIxsaVex.getInstance();
    }

    private static abstract class InstanceHolder {
        private static final IxsaVex INSTANCE = new IxsaVex();
    }

    public static IxsaVex getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init(Context context) {
        IxsaVexApi.setContext(context);
        engine.init(context);
    }

    public boolean isLoggedIn() {
        return engine.isLoggedIn();
    }

    /**
     * True while the service session of the signed-in account is open.
     */
    public boolean isAuthenticated() {
        return engine.isLoggedIn();
    }

    public String getUsername() {
        return engine.getUsername();
    }

    /**
     * The account signs in with its e-mail address, so that is its username.
     */
    public String getEmail() {
        return engine.getUsername();
    }

    public HashMap getCredentials() {
        return engine.getStoredCredentials();
    }

    public AccountDetails login(String username, String password) throws IxsaVexException {
        return engine.login(username, password);
    }

    public void signIn(String username, String password) throws IxsaVexException {
        engine.login(username, password);
    }

    public void signOut(Context context) {
        if (context != null) {
            init(context);
        }
        engine.logout();
    }

    public void logout() {
        engine.logout();
    }

    public void resetPassword(String email) throws IxsaVexException {
        accountApi.resetPassword(email);
    }

    public void registerListener(PlaybackListener listener) {
        engine.setListener(listener);
    }

    public void setActiveZone(ZoneId zone) {
        activeZone = zone;
    }

    /**
     * Starts a playlist, mix or schedule on the zone, or on the active zone when none is given.
     */
    public PlaybackError play(Object playbackObject, PlayerContentType contentType, ZoneId zone) throws IxsaVexException {
        return engine.startPlayback(playbackObject, contentType, false, zone != null ? zone : activeZone);
    }

    public boolean resumePlayback() {
        return engine.restartPlayback();
    }

    public ZoneId getSession() {
        return engine.getSession();
    }

    /**
     * Id of the playlist, mix or schedule that is playing.
     */
    public String getCurrentStreamId() {
        return engine.getContainerId();
    }

    public String getStationName() {
        return engine.getContainerName();
    }

    public PlaybackMetaData getCurrentMetadata() {
        return engine.getCurrentMetaData();
    }

    /**
     * The playlist, mix or schedule that is playing, or null.
     */
    public Object getCurrentItem() {
        return engine.getPlaybackObject();
    }

    public PlayerContentType getCurrentContentType() {
        return engine.getContentType();
    }

    public boolean supportsGenres() {
        return engine.getGenresLoaded();
    }

    public ToggleStatus toggleLike(String songId) throws IxsaVexException {
        return engine.getLikeStatus(songId);
    }

    public ToggleStatus toggleBlock(String songId) throws IxsaVexException {
        return engine.getBlockStatus(songId);
    }

    public GenreDataSet getGenres() throws IxsaVexException {
        MethodCallCache.getInstance().record(SectionType.GENRES, null, null);
        return engine.getGenres();
    }

    public PlaylistDataSet getStations() throws IxsaVexException {
        MethodCallCache.getInstance().record(SectionType.STATIONS, null, null);
        return engine.getPlaylists();
    }

    public PlaylistDataSet getGenrePlaylists(String genreId, String title) throws IxsaVexException {
        MethodCallCache.getInstance().record(SectionType.GENRE_PLAYLIST, genreId, title);
        return engine.getPlaylistPage(genreId, null);
    }

    public MixDataSet getMixes() throws IxsaVexException {
        MethodCallCache.getInstance().record(SectionType.MIXES, null, null);
        return engine.getMixes();
    }

    public MixDataSet getSchedules() throws IxsaVexException {
        MethodCallCache.getInstance().record(SectionType.SCHEDULES, null, null);
        return engine.getMixPage();
    }
}
