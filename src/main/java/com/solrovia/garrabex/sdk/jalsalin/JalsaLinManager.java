/*
 * Acts as the app-facing entry point for the iHeart feature. Most public methods pass straight to
 * the shared JalsaLinSingleton session, and often the method name differs from the session call,
 * for example startPlayback toggles a favorite station. A second group reads or fills a
 * JalsaLinLocalCache that opens lazily. Genres, states, cities and live stations are downloaded
 * once and then served from that cache. EncryptedPrefs flags such as stations_cached mark which
 * lists are stored. initialize should run before the first cache access, because the cache is
 * built from the context it stores.
 */
package com.solrovia.garrabex.sdk.jalsalin;

import android.content.Context;
import android.net.Uri;

import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used as a central manager for all iHeart activity for the GarraBex SDK
 *
 */
public class JalsaLinManager {

    /**
     * Same session instance that IHeartPlayer uses, so settings changed here, such as shuffle, are
     * what the player reports.
     */
    private JalsaLinSingleton session = JalsaLinSingleton.getInstance();
    /**
     * Holds the four source objects added by the constructor. getListeners returns this list
     * itself, not a copy.
     */
    private List sources = new ArrayList();
    /**
     * Null until the first getLocalCache call, and null again after clearCache closes it.
     */
    private JalsaLinLocalCache localCache;
    private Context context;

    /*
     * Locks for the state, city and station caches
     */
    private Object stateLock = new Object();
    /**
     * Each lock serializes one download-and-store sequence: stateLock for getStates, cityLock for
     * getCities, stationLock for loadLiveStations. Because the locks are separate, the three lists
     * can download at the same time.
     */
    private Object cityLock = new Object();
    private Object stationLock = new Object();

    private abstract static class SingletonHolder {
        /**
         * Created when the holder is first loaded, which is the first getInstance call.
         */
        private static JalsaLinManager INSTANCE = new JalsaLinManager();
    }

    public static JalsaLinManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Runs once, through the holder. It registers the sources in a fixed order, custom radio,
     * custom talk, live radio, then playlist, and getListeners returns them in that order.
     */
    private JalsaLinManager() {
        // set up the different sources
        sources.add(IHeartCustomRadioSessionPolicy.getInstance());
        sources.add(IHeartCustomTalkSessionPolicy.getInstance());
        sources.add(IHeartLiveRadioSource.getInstance());
        sources.add(IHeartPlaylistSource.getInstance());
    }

    /*
     * Lazily creates and opens the local cache
     */
    private synchronized JalsaLinLocalCache getLocalCache() {
        // The method is synchronized, so callers on other threads, such as saveInBackground, share
        // one cache. open runs once, right after the cache is constructed.
        if (localCache == null) {
            localCache = new JalsaLinLocalCache(context);
            localCache.open();
        }
        return localCache;
    }

    public String getSessionId() {
        return session.getDefaultLiveStateId();
    }

    public boolean hasPremium() {
        return session.hasDeviceExternalId();
    }

    public void setSessionToken(String token) {
        session.removeFavoriteStation(token);
    }

    public String getUserName() {
        return session.getDefaultLiveMarketId();
    }

    public boolean isSubscribed() {
        return session.isFollowingShow();
    }

    public String getAccountType() {
        return session.getOptOutUrl();
    }

    public boolean isStreamActive() {
        return session.toggleFollowShow();
    }

    public boolean startPlayback(String id, String name, FavoriteStationType listener) {
        return session.toggleFavoriteStation(id, name, listener);
    }

    public boolean playStationById(int stationId, String title, VoteType zone) {
        return session.voteOnLiveTrack(stationId, title, zone);
    }

    public String getCurrentTrackId() {
        return session.getUserName();
    }

    public boolean hasStation(String stationId) {
        return session.isFavoriteStation(stationId);
    }

    /**
     * hasStation, hasCustomRadio and isStationSaved all answer with the same isFavoriteStation
     * check.
     */
    public boolean hasCustomRadio(String id) {
        return session.isFavoriteStation(id);
    }

    public boolean playCollectionItem(long start, String title, VoteType zone) {
        return session.voteOnCustomRadioTrack(start, title, zone);
    }

    public UserCollectionInfo getUserCollection(int maxItems, int skipCount, String type, boolean isAlexa, String guideInfo) {
        return session.getUserCollection(maxItems, skipCount, type, isAlexa, guideInfo);
    }

    public CustomRadioDataSet getCustomRadioById(String customRadioId) {
        return session.loadCustomRadio(customRadioId);
    }

    public boolean isInFavorites(String stationId, String[] customRadioIds) {
        return session.deleteItems(stationId, customRadioIds);
    }

    public boolean hasCity(String name) {
        // pull from the database
        return getLocalCache().containsCity(name);
    }

    public String getTermsUrl() {
        return "http://www.iheart.com/legal/terms/";
    }

    /**
     * getProfileInfo makes this same call and returns the same result.
     */
    public UserSubscriptionInfo getSubscriptionInfo() {
        return session.getSubscriptionInfo();
    }

    public String getRegion() {
        return session.getWebHost();
    }

    public LiveRadioDataSet getLiveRadioForQuery(String searchTerm) {
        return session.getLiveRadio(searchTerm);
    }

    public boolean isStationSaved(String stationId) {
        return session.isFavoriteStation(stationId);
    }

    public DeviceProfile getDeviceProfile(String deviceId) {
        return session.getDeviceProfileForHost(deviceId);
    }

    /**
     * The signed-in account's profile id, as the service's profile answers it.
     */
    public String getProfileId() {
        Profile profile = session.getProfile();
        // A null profile gives an empty string. renamePlaylist checks for that string, and
        // deletePlaylist passes it on as it is.
        return profile != null ? String.valueOf(profile.getProfileId()) : "";
    }

    public String getProfileKey(int type) {
        return session.fetchName(type);
    }

    public List getListeners() {
        return sources;
    }

    public String getSessionKey() {
        return session.getCountryCode();
    }

    public CodeDataSet getCodes(String initialId) {
        return session.getActivationCode(initialId);
    }

    public void initialize(Context context, String country, String host, String ipAddress) {
        this.context = context;
        session.init(context, country, host, ipAddress);
    }

    public String getSecureToken() {
        return session.getZipCode();
    }

    public UserSubscriptionInfo getProfileInfo() {
        return session.getSubscriptionInfo();
    }

    public int getTotalCount() {
        return session.getEpisodeIndex();
    }

    public EpisodeDataSet getEpisodes(int startIndex, int count, String showId) {
        return session.getEpisodes(startIndex, count, showId);
    }

    public boolean isSessionValid() {
        return session.isDaySkipLimitReached();
    }

    public boolean hasActiveSession() {
        return session.isHourSkipLimitReached();
    }

    public CuratedPlaylists getCuratedPlaylistsByUser(long userId, String playlistId) {
        return session.getCuratedPlaylists(userId, playlistId);
    }

    public CuratedPlaylists getCuratedPlaylistsFiltered(String playlistId, int[] playlists, String[] filter, String type) {
        return session.updatePlaylist(playlistId, playlists, filter, type);
    }

    public StreamingUrlInfo getStreamingUrlInfo() {
        return session.getStreamingInfo();
    }

    /**
     * Removes the tracks from the account's playlist; true when the service answered with the
     * changed playlist.
     */
    public boolean deletePlaylistTracks(String playlistId, String[] trackIds) {
        // Each id is parsed with Integer.parseInt before any request is sent; for example
        // {"12","7"} becomes {12, 7}. A non-numeric or out-of-range id throws
        // NumberFormatException, and a null array throws NullPointerException.
        int[] ids = new int[trackIds.length];
        for (int i = 0; i < trackIds.length; i++) {
            ids[i] = Integer.parseInt(trackIds[i]);
        }
        // Success means only that the answer is non-null. The returned playlist is not kept.
        return session.removeTracksFromPlaylist(playlistId, ids) != null;
    }

    public boolean deletePlaylist(String playlistId) {
        // Sends the profile id, which may be empty, together with a one-element array holding the
        // playlist id.
        return session.deleteItems(getProfileId(), new String[]{playlistId});
    }

    /**
     * Renames the playlist, keeping its tracks.
     */
    public CuratedPlaylists renamePlaylist(String playlistId, String name) {
        String profileId = getProfileId();
        // Without a profile id there is no user id to fetch the playlist with, so null is returned
        // and no request is made.
        if (profileId.isEmpty()) {
            return null;
        }
        // Long.parseLong throws NumberFormatException if the stored profile id is not numeric.
        CuratedPlaylists playlist = session.getCuratedPlaylists(Long.parseLong(profileId), playlistId);
        // The current track ids are sent back so the update keeps them, with a null filter and the
        // new name as the last argument. If the playlist could not be loaded, an empty track array
        // is sent.
        return session.updatePlaylist(playlistId, playlist != null ? playlist.getTrackIds() : new int[0], null, name);
    }

    /**
     * The name shown for the playlist that is streaming.
     */
    public void setCurrentPlaylistName(String name) {
        StreamingUrlInfo info = session.getStreamingInfo();
        // With no streaming info, the name is dropped without any error.
        if (info != null) {
            info.setPlaylistName(name);
        }
    }

    public DeviceProfile getDevice(String deviceId, String token) {
        return session.getDeviceProfile(deviceId, token);
    }

    public void refreshStates() {
        getLocalCache().clearStates();
    }

    public String getPrivacyUrl() {
        return "http://news.iheart.com/legal/privacy/";
    }

    public String getLanguage() {
        return session.getForgotPasswordUrl();
    }

    public boolean isSettingEnabled(int identifier) {
        return session.isThumbsDown(identifier);
    }

    public RecentPlayListInfo getRecentPlaylists(int playlistId, int continueWatching, int params, int settings) {
        return session.getRecentlyPlayed(playlistId, continueWatching, params, settings);
    }

    public void setPlaylistItems(ArrayList items) {
        session.setFollowedShowIds(items);
    }

    public ForYouDataSet getForYouData(int id, int size, int type, String options, String guideInfo, String token) {
        return session.getForYou(id, size, type, options, guideInfo, token);
    }

    public List getRecords() {
        return getLocalCache().getRecords();
    }

    public String getStreamUrl(com.solrovia.garrabex.sdk.player.MediaSource mediaSource, long id) {
        return session.buildExtraData(mediaSource, id);
    }

    public LiveRadioDataSet getLiveRadioData(int radioId, String keyword) {
        return session.registerLiveStation(radioId, keyword);
    }

    public TalkStationDataSet getTalkStations(int id, boolean status) throws JalsaLinException {
        return session.getTalkStation(id, status);
    }

    public TalkStation getTalkStation() {
        return session.getTalkStation();
    }

    public MarketDataSet[] getMarkets(int id, int health, String status, String territory, String range, String stateCode, String title, String region, boolean zipCode, String request) {
        return session.getMarkets(id, health, status, territory, range, stateCode, title, region, zipCode, request);
    }

    public PodcastDataSet getPodcasts(int id) {
        return session.getPodcast(id);
    }

    public void clearCache() {
        // The cache is closed only when it is open and the stations_cached flag is set. The next
        // cache access reopens it through getLocalCache.
        String code = EncryptedPrefs.getInstance(context).getString2("stations_cached", null);
        if (localCache != null && code != null) {
            localCache.close();
            localCache = null;
        }
    }

    public void setListener(JalsaLinListener listener) {
        session.setListener(listener);
    }

    public RegisterClient registerClient(String one, String two, String three) {
        return session.registerClient(one, two, three);
    }

    public CustomRadioDataSet getCustomRadio(String url) {
        return session.fetchCustomRadio(url);
    }

    public void addListener(final JalsaLinSingleton.RecommendationCallback callback) {
        session.setRecommendationCallback(callback);
    }

    public LiveStation getCurrentLiveStation() {
        return session.getLiveStation();
    }

    public void clearSessionData() {
        session.release();
    }

    public String getPodcastTitle(String title) {
        return session.getSavedPassword(title);
    }

    public LiveStationDataSet getLiveStationPage(int currentTime, int date, long count) {
        return session.getLiveStationsById(currentTime, date, count);
    }

    public void setShuffle(boolean status) {
        // Writes the same shuffle flag that IHeartPlayer.stop toggles and IHeartPlayer.isPlaying
        // reports.
        session.setShuffleMode(status);
    }

    public void resetPlayback() {
        // Same session call that IHeartPlayer.pause makes.
        session.cycleRepeatMode();
    }

    public boolean isAuthenticated() {
        return session.isLoggedIn();
    }

    public boolean isRegistered() {
        return session.hasPlaylistEntitlements();
    }

    public Track getTrack() {
        return session.getCurrentTrack();
    }

    public String getAboutUrl() {
        return "http://news.iheart.com/about/";
    }

    public com.solrovia.garrabex.sdk.player.MediaSource getPlaybackState() {
        return session.getCurrentPlayerType();
    }

    public CustomRadioDataSet getCustomRadioData(int skipCount, int params, int startIndex, String type) {
        return session.createCustomRadio(skipCount, params, startIndex, type);
    }

    public int getCacheVersion() {
        return session.getPlayedFrom();
    }

    public CategoryDataSet getCategories() {
        return session.getCategories();
    }

    public FavoriteStation[] getFavoriteStations(int skipCount, int startIndex) {
        return session.getFavoriteStations(skipCount, startIndex);
    }

    public RepeatMode getRepeatSetting() {
        return session.getRepeatMode();
    }

    public void saveFavorites(FavoriteStation[] stations) {
        session.addFavoriteStations(stations);
    }

    public Uri getArtworkUri(String stationId) {
        return session.getActivationUri(stationId);
    }

    public boolean isFeatureEnabled(int identifier) {
        return session.isThumbsUp(identifier);
    }

    public boolean isShuffled() {
        return session.isShuffleEnabled();
    }

    public void refreshCities() {
        getLocalCache().clearCities();
    }

    public void setPlaybackMode(String playing) {
        session.setZipCode(playing);
    }

    public void clearLocalData() {
        getLocalCache().clearAll();
    }

    public int getPlaybackPosition() {
        return session.getPlaylistPosition();
    }

    public void saveInBackground(final String message) {
        // Starts a new thread on every call, so the caller never waits and never sees an exception
        // from execute. Statements from several calls may finish in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getLocalCache().execute(message);
            }
        }).start();

    }

    public void reorderQueue(long[] queue, long[] shuffleQueue) {
        session.setCustomThumbs(queue, shuffleQueue);
    }

    public CuratedPlaylists getCuratedPlaylistsFor(String playlistId, int[] playlists) {
        return session.addTracksToPlaylist(playlistId, playlists);
    }

    public CuratedPlaylists getCuratedPlaylists(String playlistId, String type) {
        return session.getCategoryPlaylists(playlistId, type);
    }

    public void setPlaybackCallback(ZoneId zone) {
        session.sendServiceInfo(zone);
    }

    /**
     * Reloads the shows the account follows, after a follow was toggled.
     */
    public void updateFavorites() {
        // Passes 100 to the same session call that getFollowedPodcasts exposes. Null entries are
        // skipped, and ids are collected in the order they are returned.
        FollowedPodcastDataSet followed = session.getFollowedPodcasts(100);
        if (followed != null && followed.getPodcasts() != null) {
            ArrayList<Integer> showIds = new ArrayList<>();
            for (Podcast podcast : followed.getPodcasts()) {
                if (podcast != null) {
                    showIds.add(podcast.getPodcastId());
                }
            }
            // The followed ids are replaced only when the fetch returned a list. A null result
            // leaves the previous ids in place.
            session.setFollowedShowIds(showIds);
        }
    }

    public FollowedPodcastDataSet getFollowedPodcasts(int skipCount) {
        return session.getFollowedPodcasts(skipCount);
    }

    public Login login(String name, String token) {
        return session.login(name, token);
    }

    public Login loginWithCredentials(String accessTokenType, String accessToken, String oauthUuid, boolean createAccount) {
        return session.loginThirdParty(accessTokenType, accessToken, oauthUuid, createAccount);
    }

    public GenreDataSet getGenres(Context context, boolean fullList) throws JalsaLinException {
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(context);
        GenreDataSet data;
        // Without the genres_cached flag, genres are fetched from the session and inserted into
        // the cache. The flag is set only when the fetch returned data; otherwise null is returned.
        if (prefs.getString2("genres_cached", null) == null) {
            // This branch runs only when genres_cached is unset. Every genre is inserted before
            // the flag is written, so a failure part way leaves the flag unset.
            data = session.getGenres();
            if (data != null) {
                // save all the genres
                for (Genre genre : data.getGenreInfo()) {
                    getLocalCache().insertGenre(genre);
                }
            } else {
                return null;
            }
            prefs.putString("genres_cached", "true");
        } else {
            // The flag was already set, so data starts as null and the loop below has to load it
            // from the cache.
            data = null;
        }

        // wait until the local cache returns a valid genre list
        do {
            // The loop ends only when the cache returns a non-empty list whose first genre id is
            // not -1. There is no wait between tries.
            if (prefs.getString2("genres_cached", null) != null) {
                if (fullList) {
                    // fullList picks getFullGenres; otherwise getGenres is read.
                    data = getLocalCache().getFullGenres();
                } else {
                    data = getLocalCache().getGenres();
                }
            }
        } while (data == null || data.getGenreInfo().length == 0 || data.getGenreInfo()[0].getGenreId() == -1);
        return data;
    }

    public LiveStationDataSet loadLiveStations(Context context, String keyword, int time) throws JalsaLinException {
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(context);
        String code = prefs.getString2("stations_cached", null);
        LiveStationDataSet data = new LiveStationDataSet();

        // A download happens only while stations_cached is unset. The lock makes concurrent
        // downloads run one after another.
        if (code == null) {
            synchronized (stationLock) {

                // resume downloading from the last saved offset
                String lastKnownOffsetString = prefs.getString2("stations_cached_to_offset", null);
                // A saved offset lets a download that stopped on a failed page resume. For
                // example, if stations 0 to 4999 were stored, the next call starts at 5000.
                int offsetToDownload = 0;
                if (lastKnownOffsetString != null) {
                    offsetToDownload = Integer.valueOf(lastKnownOffsetString);
                }

                int countOfState = 0;
                boolean failed = false;

                // number of stations requested per page
                final int pageSize = 2500;

                // loop through the pages and save all the stations we get back
                do {
                    // Only the offset changes between pages: the page size stays at 2500, every
                    // filter is empty and the flag is false. For example, pages of 2500, 2500 and
                    // 1200 stations move the offset to 2500, 5000 and 6200, then the loop stops
                    // because 1200 is less than a full page. A total that is an exact multiple of
                    // 2500 needs one more request, which returns 0.
                    data = session.getLiveStations(offsetToDownload, pageSize, "",
                            "", "", "", "", "", "", false, "");
                    // A null or error response ends the loop and leaves the download incomplete,
                    // so a later call resumes from the saved offset.
                    if (data != null && data.getErrors() == null) {
                        // A response without a station array counts as an empty page, which also
                        // ends the loop.
                        if (data.getLivestations() != null) {
                            countOfState =  data.getLivestations().length;
                        } else {
                            countOfState = 0;
                        }

                        // update the offset to download
                        offsetToDownload += countOfState;

                        // save all of the stations
                        if (countOfState > 0) {
                            // don't try to save with no results
                            for (LiveStation station : data.getLivestations()) {
                                saveStation(station);
                            }
                        }
                    } else {
                        countOfState = 0;
                        failed = true;
                    }

                    // The offset is saved after every page. On a failed page it is saved
                    // unchanged.
                    prefs.putString("stations_cached_to_offset",
                            String.valueOf(offsetToDownload));
                }
                while (countOfState == pageSize); // if the last page was full, we need to ask for more

                // The timestamp and the completion flag are written only once the loop ends with
                // no failed request. The saved offset is left in place.
                if (!failed) {
                    prefs.putString("jalsalin_new_changed_since_time",
                            String.valueOf(System.currentTimeMillis()));
                    prefs.putString("stations_cached",
                            "true");
                }
            }
        }

        // A keyword takes precedence: stations are matched by name. Otherwise a time other than -1
        // looks up ids with getStationIdsById. With neither, the result is the empty set created
        // above or the last page downloaded in this call.
        if (keyword != null) {
            // get the matching stations
            String[] stringStation = getLocalCache().getStationIdsByName(keyword);
            LiveStation[] stations = new LiveStation[stringStation.length];

            int index = 0;
            for (String string : stringStation) {
                // Each id is resolved with its own cache lookup through getLiveStation, and
                // results keep the order of the ids.
                stations[index] = getLiveStation(string);
                index++;
            }
            data.setLiveStation(stations);
        } else if (time != -1) {
            // get the matching stations
            String[] stringStation = getLocalCache().getStationIdsById(time);
            LiveStation[] stations = new LiveStation[stringStation.length];

            int index = 0;
            for (String string : stringStation) {
                stations[index] = getLiveStation(string);
                index++;
            }
            data.setLiveStation(stations);
        }

        return data;
    }

    // this method is local and will save a state.
    public long saveState(State state) {
        // These helpers work only on the local cache, never the service, and open the cache on
        // first use.
        return getLocalCache().insertState(state);
    }

    // this method is local and will save a city.
    public long saveCity(City city) {
        return getLocalCache().insertCity(city);
    }

    // this method is local and will save a station.
    public long saveStation(LiveStation station) {
        return getLocalCache().insertStation(station);
    }

    // this method is local and will return a station.
    public LiveStation getLiveStation(String stationId) {
        return getLocalCache().getStation(stationId);
    }

    // this method is local and will remove a station.
    public int removeStation(LiveStation station) {
         return getLocalCache().deleteStation(station);
    }

    public StateDataSet getStates(Context context) throws JalsaLinException {
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(context);
        String code = prefs.getString2("states_cached", null);

        StateDataSet data = null;
        // The first call downloads under stateLock. states_cached is written after the lock
        // whether or not the download returned data, and from then on states come from the local
        // cache.
        if (code == null) {
            synchronized (stateLock) {
                // Clearing first means the table holds only rows from this download.
                refreshStates();
                data = session.getStates();
                if (data != null) {
                    // save all the states
                    for (State state : data.getStateInfo()) {
                        saveState(state);
                    }
                }
            }
            // Written after the lock is released, so a caller that read the flag as unset before
            // this point will also download.
            prefs.putString("states_cached", "true");
        } else {
            // pull from the database
            data = getLocalCache().getStates();
        }
        return data;
    }

    public void setDeviceName(String one) {
        session.setPlaylistName(one);
    }

    public CitiesDataSet getCities(Context context) throws JalsaLinException {
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(context);
        String code = prefs.getString2("cities_cached", null);

        CitiesDataSet data = null;
        if (code == null) {
            // Follows the same steps as getStates: clear, download, store, then set cities_cached
            // whatever the download returned.
            synchronized (cityLock) {
                refreshCities();
                data = session.getCities();
                if (data != null) {
                    // save all the cities
                    for (City city : data.getCities()) {
                        saveCity(city);
                    }
                }
            }
            // Set even when getCities returned null, so later calls read the local table.
            prefs.putString("cities_cached", "true");
        } else {
            // pull from the database
            data = getLocalCache().getCities();
        }
        return data;
    }

    public ArtistDataSet getArtist(long artistId) {
        return session.getArtist(artistId);
    }

    public boolean updatePassword(String password, String confirmPassword) {
        return session.updateCustomRadio(password, confirmPassword);
    }

    public CitiesDataSet getCitiesByName(String state) {
        // Reads only the local cache, so it finds cities only after getCities has stored them.
        return getLocalCache().getCitiesForState(state);
    }

    public CustomRadioInfo createCustomRadio(int skipId, int effect, boolean flag) {
        return session.createCustomRadioInfo(skipId, effect, flag);
    }

    public StreamingUrlInfo getStreamingUrl(String digest, int startIndex, int range, int endIndex, int[] playlists, int location, int scanId) {
        return session.getStreamingUrlInfo(digest, startIndex, range, endIndex, playlists, location, scanId);
    }

    public StreamItems getStreamItems() {
        return session.getNowPlayingItems();
    }

    public LiveStationDataSet getLiveStations(int one, int two, String three, String four, String five, String six, String seven, String eight, String nine, boolean enabled, String noTTSEnabled) throws JalsaLinException {
        return session.getLiveStations(one, two, three, four, five, six, seven, eight, nine, enabled, noTTSEnabled);
    }

    public CustomRadioInfo getCurrentCustomRadio() {
        return session.getCustomRadioInfo();
    }

    public com.solrovia.garrabex.sdk.player.PlaybackError createStreamPlayer(StreamingUrlInfo streamingUrl, int startIndex, boolean status, RepeatMode repeatMode, ZoneId zone) {
        return session.playPlaylist(streamingUrl, startIndex, status, repeatMode, zone);
    }

    public com.solrovia.garrabex.sdk.player.PlaybackError createLiveStationPlayer(LiveStation station, ZoneId zone) {
        return session.playLiveRadio(station, zone);
    }

    public com.solrovia.garrabex.sdk.player.PlaybackError createCustomRadioPlayer(CustomRadioInfo customRadioInfo, int id, ZoneId zone) {
        return session.playCustomRadio(customRadioInfo, id, zone);
    }

    public com.solrovia.garrabex.sdk.player.PlaybackError createTalkPlayer(TalkStation talkStation, int showToggle, ZoneId zone) {
        return session.playTalkStation(talkStation, showToggle, zone);
    }

    public Episode getEpisode() {
        return session.getCurrentEpisode();
    }

    public void stopPlayback() {
        session.onStreamStopped(StreamReport.StopReason.STREAM_STOPPED);
    }

    public CuratedPlaylists getCuratedPlaylistsByIds(String playlistId, int[] playlists) {
        // Same session call as getCuratedPlaylistsFor.
        return session.addTracksToPlaylist(playlistId, playlists);
    }

    public SearchSuperSet search(String query, String searchQuery, String region, String livestations, int count, boolean flag, boolean custom, boolean stations, boolean talk, boolean tracks, boolean artists, boolean episodes, boolean markets, boolean states, boolean cities, boolean codes) {
        // All sixteen arguments are passed unchanged and in the same order.
        return session.search(query, searchQuery, region, livestations, count, flag, custom, stations, talk, tracks, artists, episodes, markets, states, cities, codes);
    }
}
