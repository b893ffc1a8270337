/*
 * Exposes Tidal SDK operations to Java as static wrappers, one per operation, each forwarding to a
 * private native method in the playfitidal library that is loaded when the class initializes. The
 * wrappers turn numeric ids, offsets and limits into decimal strings with String.valueOf and
 * replace enum arguments with their ordinal(). They also reorder arguments to fit each native
 * signature: in every paged native call the offset string comes before the limit string. Every
 * wrapper except init passes its TidalException argument to the native call unchanged; no code
 * here throws, reads or checks it, and the class keeps no state of its own.
 */
package com.solrovia.garrabex.sdk.tidal;

/**
 * Abstract, package-private and made only of static members, so it is never instantiated and only
 * classes in this package can reach these wrappers.
 */
abstract class GarraBexTidalSDKJNI {
    static {
        // Runs once, when the class initializes, so the first call to any wrapper triggers it. If
        // the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError, the class
        // fails to initialize, and no wrapper can run.
        System.loadLibrary("playfitidal");

    }
    static Subscriptions getSubscriptions(TidalException data) {
        return getSubscriptionsNative(data);
    }
    /**
     * The Java side takes count before offset, but the native side takes offset first. For
     * example, getTrackContributors(20, 40, 123, e) calls the native method with "40", "20",
     * "123". Zero or negative values go through as "0" or "-1", because nothing here checks
     * ranges.
     */
    static ContributorResultSet getTrackContributors(int count, int offset, int trackId, TidalException data) {
        return getTrackContributorNative(String.valueOf(offset), String.valueOf(count), String.valueOf(trackId), data);
    }
    static Track getTrackDetails(int trackId, TidalException data) {
        return getTrackDetailsNative(String.valueOf(trackId), data);
    }
    /**
     * The category is sent as its ordinal, so reordering the BrowseCategory constants changes the
     * number the native side receives, and a null category throws NullPointerException before the
     * native call. Here the id comes before the ordinal.
     */
    static TrackResultSet getTrackByType(String id, BrowseCategory category, int limit, int offset, TidalException data) {
        return getTrackByTypeNative(String.valueOf(offset), String.valueOf(limit), id, category.ordinal(), data);
    }
    /**
     * As with the other track lookups, count and offset swap places and the int id becomes a
     * string, e.g. id 7 goes out as "7".
     */
    static TrackResultSet getTrackRadio(int id, int count, int offset, TidalException data) {
        return getTrackRadioNative(String.valueOf(offset), String.valueOf(count), String.valueOf(id), data);
    }
    static GenreResultSet getTypeList(BrowseCategory category, int limit, int offset, TidalException data) {
        return getTypeListNative(String.valueOf(offset), String.valueOf(limit), category.ordinal(), data);
    }
    /**
     * Java takes sortOrder before sortField, but the native method receives the sortField ordinal
     * first and the sortOrder ordinal second.
     */
    static PlaylistResultSet getUserPlaylists(SortOrder sortOrder, PlaylistSortField sortField, int limit, int offset, TidalException data) {
        return getUserPlaylistsNative(String.valueOf(offset), String.valueOf(limit), sortField.ordinal(), sortOrder.ordinal(), data);
    }
    /**
     * The only wrapper without a TidalException argument; its four values reach the native call
     * exactly as given.
     */
    static void init(String clientId, String clientSecret, int sessionTdType, String sessionStorageDir) { initNative(clientId, clientSecret, sessionTdType, sessionStorageDir); }
    /**
     * The isFavorite wrappers pass ids to native code in their own types (long for albums and
     * artists, int for tracks, String for playlists). The add and remove wrappers instead convert
     * numeric ids to decimal strings first.
     */
    static boolean isFavoriteAlbum(long id, TidalException data) {
        return isFavoriteAlbumNative(id, data);
    }
    static boolean isFavoriteArtist(long id, TidalException data) {
        return isFavoriteArtistNative(id, data);
    }
    static boolean isFavoritePlaylist(String id, TidalException data) {
        return isFavoritePlaylistNative(id, data);
    }
    static boolean isFavoriteTrack(int id, TidalException data) {
        return isFavoriteTrackNative(id, data);
    }
    static LoginData login(String userName, String password, TidalException data) { return loginNative(userName, password, data); }
    static void logout(TidalException data) { logoutNative(data); }
    /**
     * All four arguments are already strings and pass through unchanged, so any formatting of
     * trackIds and newTrackPosition is up to the caller.
     */
    static String moveTracksInPlaylist(String id, String trackIds, String newTrackPosition, String eTag, TidalException data) {
        return moveTracksInPlaylistNative(id, trackIds, newTrackPosition, eTag, data);
    }
    static LoginData reAuthenticate(String refToken, TidalException data) { return reAuthenticateNative(refToken, data); }
    static boolean removeAlbumFromFavorites(long id, TidalException data) {
        return removeAlbumFromFavoritesNative(String.valueOf(id), data);
    }
    static boolean removeArtistFromFavorites(long id, TidalException data) {
        return removeArtistFromFavoritesNative(String.valueOf(id), data);
    }
    static boolean removePlaylistFromFavorites(String id, TidalException data) {
        return removePlaylistFromFavoritesNative(id, data);
    }
    static boolean removeTrackFromFavorites(int id, TidalException data) {
        return removeTrackFromFavoritesNative(String.valueOf(id), data);
    }
    /**
     * The search wrappers take query, count, offset, while the native calls receive offset, count,
     * query in that order.
     */
    static AlbumResultSet searchAlbums(String query, int count, int offset, TidalException data) { return searchAlbumsNative(String.valueOf(offset), String.valueOf(count), query, data); }
    static ArtistResultSet searchArtists(String query, int count, int offset, TidalException data) { return searchArtistsNative(String.valueOf(offset), String.valueOf(count), query, data); }
    static SearchAutoCompleteResultSet searchAutoComplete(String query, int count, int offset, TidalException data) {
        // The type list and the trailing flag are fixed here, so every auto-complete request asks
        // for the same four types and a caller cannot narrow it.
        return searchAutoCompleteNative(String.valueOf(offset), String.valueOf(count), query, "TRACKS,ALBUMS,ARTISTS,PLAYLISTS", "true", data);
    }
    static PlaylistResultSet searchPlaylists(String query, int count, int offset, TidalException data) { return searchPlaylistsNative(String.valueOf(offset), String.valueOf(count), query, data); }
    static TrackResultSet searchTracks(String query, int count, int offset, TidalException data) { return searchTracksNative(String.valueOf(offset), String.valueOf(count), query, data); }
    static boolean updatePlaylist(String id, String newTitle, String newDesc, TidalException data) { return updatePlaylistNative(id, newTitle, newDesc, data); }

    static Playlist createPlaylist(String title, String description, TidalException data) {
        return createPlaylistNative(title, description, data);
    }


    /**
     * The long album id becomes its decimal string, e.g. 1234567890123L goes out as
     * "1234567890123", with no loss from narrowing.
     */
    static boolean addAlbumToFavorite(long albumId, TidalException data) {
        return addAlbumToFavoriteNative(String.valueOf(albumId), data);
    }
    static String addAlbumTracksToPlaylist(long albumId, String playlistId, String eTag, TidalException data) {
        return addAlbumTracksToPlaylistNative(String.valueOf(albumId), playlistId, eTag, data);
    }
    static boolean addArtistToFavorite(long artistId, TidalException data) {
        return addArtistToFavoriteNative(String.valueOf(artistId), data);
    }
    static boolean addPlaylistToFavorite(String PlaylistId, TidalException data) {
        return addPlaylistToFavoriteNative(PlaylistId, data);
    }
    static String addPlaylistTracksToPlaylist(String destinationPlaylist, String sourcePlaylist, String eTag, TidalException data) {
        return addPlaylistTracksToPlaylistNative(destinationPlaylist, sourcePlaylist, eTag, data);
    }
    static boolean addTrackToFavorite(int trackId, TidalException data) {
        return addTrackToFavoriteNative(String.valueOf(trackId), data);
    }
    /**
     * This overload sends a single int as the trackIds string, e.g. trackIds 5 and position 0
     * become "5" and "0". The String overload below passes a caller-built trackIds value through
     * untouched.
     */
    static String addTracksInPlaylist(String playlistId, int trackIds, int position, String eTag, TidalException data) {
        return addTracksInPlaylistNative(playlistId, String.valueOf(trackIds), String.valueOf(position), eTag, data);
    }
    static String addTracksInPlaylist(String playlistId, String trackIds, int position, String eTag, TidalException data) {
        return addTracksInPlaylistNative(playlistId, trackIds, String.valueOf(position), eTag, data);
    }
    static boolean deletePlaylist(String id, String eTag, TidalException data) {
        return deletePlaylistNative(id, eTag, data);
    }
    /**
     * itemId travels in the native parameter named position, converted to a decimal string.
     */
    static String deleteTracksFromPlaylist(String id, int itemId, String eTag, TidalException data) {
        return deleteTracksFromPlaylistNative(id, String.valueOf(itemId), eTag, data);
    }
    /**
     * Unlike getTrackByType and getPlaylistForType, this native call takes the category ordinal
     * before the id.
     */
    static AlbumResultSet getAlbumForType(String id, BrowseCategory category, int limit, int offset, TidalException data) {
        return getAlbumForTypeNative(String.valueOf(offset), String.valueOf(limit), category.ordinal(), id, data);
    }
    static TrackResultSet getAlbumTracks(long id, int limit, int offset, TidalException data) {
        return getAlbumTrackNative(String.valueOf(offset), String.valueOf(limit), String.valueOf(id), data);
    }
    /**
     * The native order is filter ordinal, artist id, offset, limit. The filter leads here, whereas
     * other paged calls start with offset.
     */
    static AlbumResultSet getAlbumByArtist(long artistId, AlbumFilter albumFilter, int limit, int offset, TidalException data){
        return getAlbumByArtistNative(albumFilter.ordinal(),String.valueOf(artistId), String.valueOf(offset), String.valueOf(limit), data);
    }
    static TrackResultSet getTopTracksForArtist(long artistId,int limit, int offset, TidalException data){
        return getTopTracksForArtistNative(String.valueOf(offset),String.valueOf(limit),String.valueOf(artistId),data);

    }
    static Session getCurrentSessionDetails(TidalException data){
        return getCurrentSessionDetailsNative(data);
    }
    /**
     * Each favorites wrapper sends its three enum ordinals in Java parameter order, then offset
     * and limit. A null in any of the three enum arguments throws NullPointerException before
     * native code is reached.
     */
    static AlbumResultSet getFavoriteAlbums(SortOrder sortOrder, AlbumSortEnum albumSortEnum, SortDirectionEnum sortDirection, int limit, int offset, TidalException data){
        return getFavoriteAlbumsNative(sortOrder.ordinal(),albumSortEnum.ordinal(),sortDirection.ordinal(),String.valueOf(offset),String.valueOf(limit),data) ;
    }
    static ArtistResultSet getFavoriteArtists(SortOrder sortOrder, ArtistSortEnum artistSortEnum, SortDirectionEnum sortDirection, int limit, int offset, TidalException data){
        return getFavoriteArtistsNative(sortOrder.ordinal(),artistSortEnum.ordinal(),sortDirection.ordinal(),String.valueOf(offset),String.valueOf(limit),data);
    }
    static PlaylistResultSet getFavoritePlaylists(SortOrder sortOrder, PlaylistSortField playlistSortEnum, SortDirectionEnum sortDirection, int limit, int offset, TidalException data){
        return getFavoritePlaylistNative(sortOrder.ordinal(), playlistSortEnum.ordinal(), sortDirection.ordinal(),String.valueOf(offset),String.valueOf(limit),data);
    }
    static TrackResultSet getFavoriteTracks(SortOrder sortOrder, TidalSortField tidalSortField, SortDirectionEnum sortDirection, int limit, int offset, TidalException data){
        return getFavoriteTrackssNative(sortOrder.ordinal(), tidalSortField.ordinal(), sortDirection.ordinal(),String.valueOf(offset),String.valueOf(limit),data) ;
    }
    /**
     * The mix wrappers pass their strings through with no conversion.
     */
    static MixTrackResultSet getMixTracks(String id, String eTag, TidalException data) {return getMixTracksNative(id,eTag,data);}
    static MixResultSet getMixes(String locale, TidalException data) {return getMixesNative(locale,data);}


    /**
     * All three enums go out as ordinals. Playback's setters map ints back through values(), so
     * the order of constants in these enums decides which value each side sees.
     */
    static Playback getPlaybackTrackUrl(int trackId, StreamMode streamMode, PresentationType assetPresentation, TidalSoundQuality trackSoundQuality, TidalException data){
        return getPlaybackTrackUrlNative(String.valueOf(trackId),streamMode.ordinal(),assetPresentation.ordinal(),trackSoundQuality.ordinal(),data);
    }
    static Playlist getPlaylistDetails(String playlistId,TidalException data){ return getPlaylistDetailsNative(playlistId,data); }

    static PlaylistResultSet getPlaylistForType(String id,BrowseCategory category,int limit ,int offset,TidalException data){
        return getPlaylistForTypeNative(String.valueOf(offset),String.valueOf(limit),id,category.ordinal(),data);
    }

    /**
     * The native call takes playlistId, offset, limit, then the sort field ordinal before the
     * order ordinal. This is the reverse of the Java order for the two enums.
     */
    static TrackResultSet getPlaylistTracks(String playlistId, SortOrder order, TidalSortField sortFieldType, int limit, int offset,TidalException data){
        return getPlaylistTrackNative(playlistId, String.valueOf(offset),String.valueOf(limit), sortFieldType.ordinal(), order.ordinal(),data);

    }

    /**
     * These native methods are private, so callers reach them only through the wrappers above. JNI
     * binds each one to a library symbol built from the package, class and method names. Renaming
     * any of those without matching the library breaks the binding, which shows up as
     * UnsatisfiedLinkError on the first call.
     */
    private static native boolean addAlbumToFavoriteNative(String id, TidalException data);
    private static native String addAlbumTracksToPlaylistNative(String albumId, String intoPlaylistUuid, String etag, TidalException data);
    private static native boolean addArtistToFavoriteNative(String id, TidalException data);
    private static native boolean addPlaylistToFavoriteNative(String id, TidalException data);
    private static native String addPlaylistTracksToPlaylistNative(String sourcePlaylistUuid, String intoPlaylistUuid, String etag, TidalException data);
    private static native boolean addTrackToFavoriteNative(String id, TidalException data);
    private static native String addTracksInPlaylistNative(String id, String tracks, String position, String eTag, TidalException data);
    private static native boolean deletePlaylistNative(String id, String eTag, TidalException data);
    private static native String deleteTracksFromPlaylistNative(String id, String position, String eTag, TidalException data);
    private static native AlbumResultSet getAlbumByArtistNative(int filterOrdinal, String artistId, String offset, String limit,
                                                                TidalException data);
    private static native AlbumResultSet getAlbumForTypeNative(String offset,String limit,int type,String id,TidalException data);
    private static native Subscriptions getSubscriptionsNative(TidalException data);
    private static native ContributorResultSet getTrackContributorNative(final String offset, final String limit, final String id, final TidalException data);
    private static native TrackResultSet getAlbumTrackNative(String offset,String limit,String id,TidalException data);
    private static native AlbumResultSet getFavoriteAlbumsNative(int orderOrdinal, int albumSortEnumOrdinal, int sortDirectionOrdinal, String offset, String limit, TidalException data);
    private static native ArtistResultSet getFavoriteArtistsNative(int orderOrdinal, int artistSortEnumOrdinal, int sortDirectionOrdinal, String offset, String limit, TidalException data);
    private static native PlaylistResultSet getFavoritePlaylistNative(int orderOrdinal, int playlistSortEnumOrdinal, int sortDirectionOrdinal, String offset, String limit, TidalException data);
    private static native TrackResultSet getFavoriteTrackssNative(int orderOrdinal, int tidalSortFieldOrdinal, int sortDirectionOrdinal, String offset, String limit, TidalException data);
    private static native MixTrackResultSet getMixTracksNative(String id, String etag, TidalException data);
    private static native MixResultSet getMixesNative(String locale, TidalException data);
    private static native Session getCurrentSessionDetailsNative(TidalException data);
    private static native Playback getPlaybackTrackUrlNative(String id, int streamModeOrdinal, int assetPresentationOrdinal, int trackSoundQualityOrdinal, TidalException data);
    private static native Playlist getPlaylistDetailsNative(String id, TidalException data);
    private static native PlaylistResultSet getPlaylistForTypeNative(String offset, String limit, String id, int categoryOrdinal, TidalException data);
    private static native TrackResultSet getPlaylistTrackNative(String id, final String offset, final String limit, final int tidalSortFieldOrdinal, final int sortOrder, TidalException data);

    private static native TrackResultSet getTopTracksForArtistNative(String offset,String limit,String artistId,TidalException data);
    private static native TrackResultSet getTrackByTypeNative(String offset, String limit, String id, int categoryOrdinal, TidalException data);
    private static native Track getTrackDetailsNative(final String id, TidalException data);
    private static native TrackResultSet getTrackRadioNative(String offset, String limit, String id, TidalException data);
    private static native GenreResultSet getTypeListNative(String offset, String limit, int categoryOrdinal, TidalException data);

    private static native void initNative(String clientId, String clientSecret, int sessionTdType, String sessionStorageDir);
    private static native boolean isFavoriteAlbumNative(long id, TidalException data);
    private static native boolean isFavoriteArtistNative(long id, TidalException data);
    private static native boolean isFavoritePlaylistNative(final String id, TidalException data);
    private static native boolean isFavoriteTrackNative(final int id, TidalException data);
    private static native LoginData loginNative(final String userName, final String password, TidalException data);
    private static native void logoutNative(TidalException data);
    private static native String moveTracksInPlaylistNative(String id, String trackIds, String newTrackPosition, String eTag, TidalException data);
    private static native LoginData reAuthenticateNative(final String refToken, TidalException data);
    private static native boolean removeAlbumFromFavoritesNative(String id, TidalException data);
    private static native boolean removeArtistFromFavoritesNative(String id, TidalException data);
    private static native boolean removePlaylistFromFavoritesNative(String id, TidalException data);
    private static native boolean removeTrackFromFavoritesNative(String id, TidalException data);
    private static native AlbumResultSet searchAlbumsNative(String offset, String limit, String query, TidalException data);
    private static native ArtistResultSet searchArtistsNative(String offset, String limit, String query, TidalException data);
    private static native SearchAutoCompleteResultSet searchAutoCompleteNative(String offset, String limit, String query, String types, String includePlaylists, TidalException data);

    private static native PlaylistResultSet searchPlaylistsNative(String offset, String limit, String query, TidalException data);
    private static native TrackResultSet searchTracksNative(String offset, String limit, String query, TidalException data);
    private static native boolean updatePlaylistNative(String id, String newTitle, String newDesc, TidalException data);

    private static native Playlist createPlaylistNative(String title, String description, TidalException data);

    /**
     * The parameter names put the sort field ordinal before the sort order ordinal, which is the
     * order getUserPlaylists uses when it calls this method.
     */
    private static native PlaylistResultSet getUserPlaylistsNative(String offset, String limit, int playlistSortFieldOrdinal, int sortOrderOrdinal, TidalException data);
}
