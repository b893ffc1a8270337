/*
 * Static JNI bridge to a native library loaded in the class's static initializer; if loading
 * fails, the first use of the class throws UnsatisfiedLinkError and later uses throw
 * NoClassDefFoundError. Each static method forwards its arguments to a private native method of
 * matching name and returns that method's result unchanged, adding only small conversions such as
 * enum ordinals. Most calls also hand over a PandoraException, which PandoraSdkWrapper examines
 * after the call returns, so this class performs no error checks of its own.
 */
package com.solrovia.garrabex.sdk.pandora;

import com.solrovia.garrabex.sdk.pandora.models.AddStationSeedData;
import com.solrovia.garrabex.sdk.pandora.models.CategoryType;
import com.solrovia.garrabex.sdk.pandora.models.CollectionDataSet;
import com.solrovia.garrabex.sdk.pandora.models.DiscoveryData;
import com.solrovia.garrabex.sdk.pandora.models.FeedbackData;
import com.solrovia.garrabex.sdk.pandora.models.LoginData;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;
import com.solrovia.garrabex.sdk.pandora.models.PlaybackData;
import com.solrovia.garrabex.sdk.pandora.models.ProfileData;
import com.solrovia.garrabex.sdk.pandora.models.Reason;
import com.solrovia.garrabex.sdk.pandora.models.RemoveFromUserCollectionData;
import com.solrovia.garrabex.sdk.pandora.models.SearchDataSet;
import com.solrovia.garrabex.sdk.pandora.models.SetStationDetailsData;
import com.solrovia.garrabex.sdk.pandora.models.StationData;

/**
 * Abstract, with only static members, so it cannot be instantiated directly and serves only as a
 * holder for the bridge calls.
 */
public abstract class GarraBexPandoraSDKJNI {

    static {System.loadLibrary("playfipandora");}

    /**
     * Passes the connection settings straight through; it takes no PandoraException, so a failure
     * here is not reported through one.
     */
    static void initialize(String api_endpoint,
                                 String cert_bundle_path,
                                 String hostname,
                                 int protocol_agnostic) {
        getInitializeNative(api_endpoint,cert_bundle_path,hostname,protocol_agnostic);
    }

    /**
     * Credentials pass through untouched; PandoraSdkWrapper.login treats a null result or a
     * missing access or refresh token as an authentication failure.
     */
    static LoginData login(String username, String password, PandoraException ex) {
        return loginNative(username, password,ex);
    }

    /**
     * Takes an existing token and an exception slot; unlike login, the wrapper checks no tokens on
     * this result.
     */
    static LoginData reAuthenticate(String user_auth_token, PandoraException ex) {
        return reAuthenticateNative(user_auth_token,ex);
    }

    public static AddStationSeedData addStationSeed(String user_auth_token, String station_token, PandoraException ex) {
        return addStationSeedNative(user_auth_token, station_token, ex);
    }

    /**
     * Reason is sent as its ordinal, which is its declaration position, so reordering Reason's
     * constants changes the value the native side receives. A null end_reason throws
     * NullPointerException here before any native call. Flags such as positive_feedback travel as
     * int, not boolean.
     */
    public static PlaybackData endCurrentTrack(String user_auth_token, String track_token, int positive_feedback, long track_length_ms, Reason end_reason, PandoraException ex) {
        return endCurrentTrackNative(user_auth_token, track_token, positive_feedback, track_length_ms, end_reason.ordinal(), ex);
    }

    static PlaybackData fetchNextTrack(String user_auth_token, String station_token, PandoraException ex) {
        return fetchNextTrackNative(user_auth_token, station_token, ex);
    }

    /**
     * Takes no token or other input besides the exception slot.
     */
    public static ProfileData getUserProfileData(PandoraException ex) {
        return getUserProfileDataNative(ex);
    }

    /**
     * progress_time is an int here and widens to the native method's long parameter; the same
     * widening applies in notifyTrackStatus and pauseTrack.
     */
    public static PlaybackData notifyEventProgress(String user_auth_token, String track_token, int type, int progress_time,
                                                   PlaybackData data, PandoraException ex) {
        return notifyEventProgressNative(user_auth_token, track_token, type, progress_time, ex);
    }

    public static PlaybackData notifyTrackStatus(String user_auth_token, String track_token, int status,
                                                 int progress_time, PlaybackData data, PandoraException ex) {
        return notifyTrackStatusNative(user_auth_token, track_token, status, progress_time, ex);
    }

    public static PlaybackData pauseTrack(String user_auth_token, String track_token, int type, int progress_time,
                                          PlaybackData data, PandoraException ex) {
        return pauseTrackNative(user_auth_token, track_token, type, progress_time, ex);
    }

    /**
     * is_kill_ad travels as an int flag and track_length_ms as a long, both passed as given.
     */
    public static PlaybackData skipCurrentTrack(String user_auth_token, String track_token, int is_kill_ad, long track_length_ms, PandoraException ex) {
        return skipCurrentTrackNative(user_auth_token, track_token, is_kill_ad, track_length_ms, ex);
    }

    /**
     * The id array is handed to the native side by reference, as given.
     */
    static RemoveFromUserCollectionData removeFromUserCollection(String[] source_ids, PandoraException ex) {
        return removeFromUserCollectionNative(source_ids,ex);
    }

    static SetStationDetailsData setStationDetails(String pandora_id, String name, String description, PandoraException ex){
        return setStationDetailsNative(pandora_id,name, description, ex);
    }

    /**
     * Takes offset before limit, while search takes limit before offset. Each method forwards its
     * arguments in the order it receives them, so swapped arguments at a call site are not caught.
     */
    static CollectionDataSet getMyCollection(int[] searchables, int offset, int limit,
                                             int type, int station_id, PandoraException ex) {
        return getMyCollectionNative(searchables,offset,limit,type,station_id,ex);
    }
    
    static SearchDataSet search(String filter, int[] searchables, int limit, int offset,
                                PandoraException ex) {
        return searchNative(filter,searchables,limit,offset,ex);
    }

    static FeedbackData setFeedbackOnSource(String user_auth_token, String source_id, int positive, String music_token, String station_token, long feedback_id, PandoraException ex) {
        return setFeedbackOnSourceNative(user_auth_token, source_id, positive, music_token, station_token, feedback_id, ex);
    }

    /**
     * CategoryType goes to the native side as the enum object itself, not as an ordinal the way
     * Reason does in endCurrentTrack.
     */
    static DiscoveryData getGenreStationsByCategory(CategoryType categoryType, PandoraException ex) {
        return getGenreStationsByCategoryNative(categoryType, ex);
    }

    /**
     * media_type is a raw int; PandoraSdkWrapper always passes the ordinal of MediaType.AUDIO.
     */
    static PlaybackData setSourceToStartPlayback(String user_auth_token, String pandora_id, int media_type, PandoraException ex) {
        return setSourceToStartPlaybackNative(user_auth_token, pandora_id, media_type, ex);
    }

    static PlaybackData getCurrentSourceForDevice(String device_id, PandoraException ex) {
        return getCurrentSourceForDeviceNative(device_id, ex);
    }

    static StationData getQuickMix(PandoraException ex) {
        return getQuickMixNative(ex);
    }

    /**
     * Registers the native callback through setReAuthCbNative. It takes no arguments and returns
     * nothing, so no failure is reported.
     */
    public static void setReAuthCb() {
        setReAuthCbNative();
    }

    /**
     * Each native declaration must match a symbol exported by the loaded library in both name and
     * signature. A mismatch surfaces only when that method is first called, as
     * UnsatisfiedLinkError.
     */
    private static native void getInitializeNative(String api_endpoint,
                                         String cert_bundle_path,
                                         String hostname,
                                         int protocol_agnostic);

    private static native LoginData loginNative(String username, String password, PandoraException ex);

    private static native LoginData reAuthenticateNative(String user_auth_token, PandoraException ex);

    private static native AddStationSeedData addStationSeedNative(String user_auth_token, String station_token, PandoraException ex);

    private static native PlaybackData endCurrentTrackNative(String user_auth_token, String track_token, int positive_feedback, long track_length_ms, int end_reason, PandoraException ex);

    private static native PlaybackData fetchNextTrackNative(String user_auth_token, String station_token, PandoraException ex);

    private static native ProfileData getUserProfileDataNative(PandoraException ex);

    /**
     * Declared with a long progress_time, while the public method takes an int.
     */
    private static native PlaybackData notifyEventProgressNative(String user_auth_token, String track_token, int type, long progress_time, PandoraException ex);

    private static native PlaybackData notifyTrackStatusNative(String user_auth_token, String track_token, int status, long progress_time, PandoraException ex);

    private static native PlaybackData pauseTrackNative(String user_auth_token, String track_token, int type, long progress_time, PandoraException ex);

    private static native PlaybackData skipCurrentTrackNative(String user_auth_token, String track_token, int is_kill_ad, long track_length_ms, PandoraException ex);

    private static native RemoveFromUserCollectionData removeFromUserCollectionNative(String[] source_ids,PandoraException ex);

    private static native SetStationDetailsData setStationDetailsNative(String pandora_id, String name, String description, PandoraException ex);

    private static native CollectionDataSet getMyCollectionNative(int[] searchables, int offset, int limit,
                                             int type, int station_id, PandoraException ex);
    
    private static native SearchDataSet searchNative(String filter, int[] searchables, int limit, int offset,
                                PandoraException ex);

    private static native FeedbackData setFeedbackOnSourceNative(String user_auth_token, String source_id, int positive, String music_token, String station_token, long feedback_id, PandoraException ex);

    private static native DiscoveryData getGenreStationsByCategoryNative (CategoryType category, PandoraException ex);

    private static native PlaybackData setSourceToStartPlaybackNative(String user_auth_token, String pandora_id, int media_type, PandoraException ex);

    private static native PlaybackData getCurrentSourceForDeviceNative(String device_id, PandoraException ex);

    private static native StationData getQuickMixNative(PandoraException ex);

    //Callbacks
    private static native void setReAuthCbNative();
}
