/*
 * Instance front for the JNI bridge: each method calls the matching GarraBexPandoraSDKJNI method,
 * then hands the PandoraException to handleError. handleError returns quietly when no status is
 * set; otherwise it may notify PandoraErrorHandler and then throws the exception. The result is
 * returned only when no status was set, so callers get either data or a thrown exception. login
 * and reAuthenticate create a fresh exception, while every other call uses the caller's, so that
 * object must carry no status beforehand or the call throws even when the native side succeeds.
 */
package com.solrovia.garrabex.sdk.pandora;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.pandora.models.AddStationSeedData;
import com.solrovia.garrabex.sdk.pandora.models.CategoryType;
import com.solrovia.garrabex.sdk.pandora.models.CollectionDataSet;
import com.solrovia.garrabex.sdk.pandora.models.DiscoveryData;
import com.solrovia.garrabex.sdk.pandora.models.Error;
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

import lombok.SneakyThrows;
import app.pandora.MediaType;
import app.pandora.PandoraErrorHandler;
import app.pandora.PandoraStatus;

class PandoraSdkWrapper {

    /**
     * Pattern shared by the methods below: capture the native result, run handleError, which may
     * throw, then return the result.
     */
    public AddStationSeedData addStationSeed(String user_auth_token, String station_token, PandoraException ex) {
        AddStationSeedData data = GarraBexPandoraSDKJNI.addStationSeed(user_auth_token, station_token, ex);
        handleError(ex);
        return data;
    }

    public PlaybackData endCurrentTrack(String user_auth_token, String track_token, int positive_feedback, long track_length_ms, Reason end_reason, PandoraException ex) {
        PlaybackData data = GarraBexPandoraSDKJNI.endCurrentTrack(user_auth_token, track_token, positive_feedback, track_length_ms, end_reason, ex);
        handleError(ex);
        return data;
    }

    public PlaybackData fetchNextTrack(String user_auth_token, String station_token, PandoraException ex) {
        PlaybackData data = GarraBexPandoraSDKJNI.fetchNextTrack(user_auth_token, station_token, ex);
        handleError(ex);
        return data;
    }

    public PlaybackData getCurrentSourceForDevice(String device_id, PandoraException ex) {
        PlaybackData data = GarraBexPandoraSDKJNI.getCurrentSourceForDevice(device_id, ex);
        handleError(ex);
        return data;
    }

    public DiscoveryData getGenreStationsByCategory(CategoryType categoryType, PandoraException ex) {
        DiscoveryData data = GarraBexPandoraSDKJNI.getGenreStationsByCategory(categoryType, ex);
        handleError(ex);
        return data;
    }

    public CollectionDataSet getMyCollection(int[] searchables, int offset, int limit,
                                             int type, int station_id, PandoraException ex) {
        CollectionDataSet set = GarraBexPandoraSDKJNI.getMyCollection(searchables, offset, limit, type, station_id, ex);
        handleError(ex);
        return set;
    }

    public ProfileData getUserProfileData(PandoraException ex) {
        ProfileData data = GarraBexPandoraSDKJNI.getUserProfileData(ex);
        handleError(ex);
        return data;
    }

    public StationData getQuickMix(PandoraException ex) {
        StationData data = GarraBexPandoraSDKJNI.getQuickMix(ex);
        handleError(ex);
        return data;
    }

    public SearchDataSet search(String filter, int[] searchables, int limit, int offset,
                         PandoraException ex) {
        SearchDataSet set = GarraBexPandoraSDKJNI.search(filter, searchables, limit, offset, ex);
        handleError(ex);
        return set;
    }
    
    /**
     * Takes no exception slot and makes no handleError call, so initialization failures are not
     * surfaced here.
     */
    void initialize(String api_endpoint,
                                 String cert_bundle_path,
                                 String hostname,
                                 int protocol_agnostic) {
        GarraBexPandoraSDKJNI.initialize(api_endpoint,cert_bundle_path,hostname,protocol_agnostic);
    }

    /**
     * Creates its own exception, so nothing left over from a caller can trigger a throw.
     */
    LoginData login(String username, String password) {
        PandoraException ex = new PandoraException();
        LoginData data = GarraBexPandoraSDKJNI.login(username, password, ex);
        // A null result or a missing token overrides any native status with AUTHENTICATION_FAILED,
        // which handleError throws without notifying.
        if (data == null || data.getAccessToken() == null || data.getRefreshToken() == null) {
            ex.setErrorEnum(PandoraStatus.GARRABEX_PANDORA_AUTHENTICATION_FAILED);
        }
        handleError(ex);
        return data;
    }

    public PlaybackData notifyEventProgress(String user_auth_token, String track_token, int type, int progress_time,
                                            PlaybackData data, PandoraException ex) {
        PlaybackData result = GarraBexPandoraSDKJNI.notifyEventProgress(user_auth_token, track_token, type, progress_time, data, ex);
        handleError(ex);
        return result;
    }

    public PlaybackData notifyTrackStatus(String user_auth_token, String track_token, int status,
                                          int progress_time, PlaybackData data, PandoraException ex) {
        PlaybackData result = GarraBexPandoraSDKJNI.notifyTrackStatus(user_auth_token, track_token, status, progress_time, data, ex);
        handleError(ex);
        return result;
    }

    public PlaybackData pauseTrack(String user_auth_token, String track_token, int type, int progress_time,
                                   PlaybackData data, PandoraException ex) {
        PlaybackData result = GarraBexPandoraSDKJNI.pauseTrack(user_auth_token, track_token, type, progress_time, data, ex);
        handleError(ex);
        return result;
    }

    /**
     * Uses its own exception like login, but only statuses set by the native side cause a throw;
     * the returned tokens are not checked.
     */
    LoginData reAuthenticate(String user_auth_token) {
        PandoraException ex = new PandoraException();
        LoginData data = GarraBexPandoraSDKJNI.reAuthenticate(user_auth_token, ex);
        handleError(ex);
        return data;
    }

    public RemoveFromUserCollectionData removeFromUserCollection(String[] source_ids,PandoraException ex) {
        RemoveFromUserCollectionData data = GarraBexPandoraSDKJNI.removeFromUserCollection(source_ids,ex);
        handleError(ex);
        return data;
    }

    public SetStationDetailsData setStationDetails(String pandora_id, String name, String description, PandoraException ex) {
        SetStationDetailsData data = GarraBexPandoraSDKJNI.setStationDetails(pandora_id,name, description, ex);
        handleError(ex);
        return data;
    }

    public FeedbackData setFeedbackOnSource(String user_auth_token, String source_id, int positive, String music_token, String station_token, long feedback_id, PandoraException ex) {
        FeedbackData data = GarraBexPandoraSDKJNI.setFeedbackOnSource(user_auth_token, source_id, positive, music_token, station_token, feedback_id, ex);
        handleError(ex);
        return data;
    }

    /**
     * Forwards the call without any error handling.
     */
    public void setReAuthCb() {
        GarraBexPandoraSDKJNI.setReAuthCb();
    }

    /**
     * The media type is fixed to the ordinal of MediaType.AUDIO, so callers cannot pick another.
     */
    public PlaybackData setSourceToStartPlayback(String user_auth_token, String pandora_id, PandoraException ex) {
        PlaybackData data = GarraBexPandoraSDKJNI.setSourceToStartPlayback(user_auth_token, pandora_id, MediaType.AUDIO.ordinal(), ex);
        handleError(ex);
        return data;
    }

    public PlaybackData skipCurrentTrack(String user_auth_token, String track_token, int is_kill_ad, long track_length_ms, PandoraException ex) {
        PlaybackData data = GarraBexPandoraSDKJNI.skipCurrentTrack(user_auth_token, track_token, is_kill_ad, track_length_ms, ex);
        handleError(ex);
        return data;
    }

    // The native layer reports failures through ex; once reported, the exception is thrown.
    @SneakyThrows
    private void handleError(PandoraException ex) {
        // Statuses fall into four groups. Authentication statuses throw unchanged, request and
        // server statuses inspect the attached errors, the skip limit sends one notification, and
        // anything else is rewritten to SERVER_ERROR. Each group reaches the final throw.
        if (ex.getPandoraErrorEnum() != null) {
            Error[] errors;
            switch (ex.getPandoraErrorEnum()){
                // No notifications are sent for these; the caller receives the exception with its
                // original status.
                case GARRABEX_PANDORA_AUTHENTICATION_FAILED:
                case GARRABEX_PANDORA_REQ_ERROR_UNAUTH:
                    break;
                case GARRABEX_PANDORA_SERVER_ERROR:
                case GARRABEX_PANDORA_REQ_ERROR_BAD_REQ:
                case GARRABEX_PANDORA_REQ_ERROR_SERV_ERR:
                case GARRABEX_PANDORA_REQ_ERROR_NOT_FIND:
                case GARRABEX_PANDORA_INVALID_PARAMS:
                case GARRABEX_PANDORA_OPERATION_FAILED:
                    // Every attached error is examined, so one call can send several
                    // notifications, and for each error only the first matching condition acts.
                    // Example: BAD_REQ with a country-code error carrying a message, plus an
                    // account-suspended error without a NOT_SUPPORTED extension, ends with status
                    // INVALID_COUNTRY_CODE, one notifyApiError call, then the throw.
                    if (ex.getError() != null) {
                        for (Error error : ex.getError()) {
                            // A country-code error rewrites the thrown status to
                            // GARRABEX_PANDORA_INVALID_COUNTRY_CODE without sending a notification.
                            if (error.getMessage() != null && error.getCode() == PandoraStatus.INVALID_COUNTRY_CODE.getCode()) {
                                ex.setErrorEnum(PandoraStatus.GARRABEX_PANDORA_INVALID_COUNTRY_CODE);
                            } else if (error.getExtension() != null && error.getExtension().getCode() != null && error.getExtension().getCode().contains("NOT_SUPPORTED")) {
                                // Matches by substring, so any extension code containing
                                // NOT_SUPPORTED qualifies. The raw error goes out with the current
                                // source, and the status is left unchanged.
                                PandoraErrorHandler.getInstance().notifyApiError(error, PandoraSingleton.getInstance().getCurrentSource());
                            } else if (error.getCode() == PandoraStatus.ACCOUNT_SUSPENDED.getCode()) {
                                // Compared by numeric code alone, so the message may be null here.
                                PandoraErrorHandler.getInstance().notifyApiError(error, PandoraSingleton.getInstance().getCurrentSource());
                            } else if (error.getMessage() != null && error.getMessage().toLowerCase().contains("station not found")) {
                                // Matched by a lowercase substring of the message and reported as
                                // the STATION_DOES_NOT_EXIST status instead of as the raw error.
                                PandoraErrorHandler.getInstance().notifyError(PandoraStatus.GARRABEX_PANDORA_STATION_DOES_NOT_EXIST, PandoraSingleton.getInstance().getCurrentSource());
                            }
                        }
                    } else {
                        // With no details to inspect, the status is normalized to OPERATION_FAILED
                        // and one generic notification goes out with the current source.
                        PandoraStatus s = PandoraStatus.GARRABEX_PANDORA_OPERATION_FAILED;
                        ex.setErrorEnum(s);
                        ZoneId source = PandoraSingleton.getInstance().getCurrentSource();
                        PandoraErrorHandler.getInstance().notifyError(s, source );

                    }
                    break;
                case GARRABEX_PANDORA_SKIP_LIMIT_REACHED:
                    // Reported once, without inspecting the attached errors.
                    PandoraErrorHandler.getInstance().notifyError(PandoraStatus.GARRABEX_PANDORA_SKIP_LIMIT_REACHED, PandoraSingleton.getInstance().getCurrentSource());
                    break;
                default:
                    // Unlisted statuses, including INVALID_COUNTRY_CODE and STATION_DOES_NOT_EXIST
                    // if present on entry, become SERVER_ERROR. Each attached error is then sent
                    // raw through notifyApiError.
                    ex.setErrorEnum(PandoraStatus.GARRABEX_PANDORA_SERVER_ERROR);
                    if (ex.getError() != null) {
                        errors = ex.getError();
                        for (Error error : errors) {
                            // The source is read from PandoraSingleton for each error, so every
                            // notification carries the source that is current at that moment.
                            ZoneId source = PandoraSingleton.getInstance().getCurrentSource();
                            PandoraErrorHandler.getInstance().notifyApiError(error, source );
                        }
                    }
                    break;

            }
            // Thrown with whatever status the switch left. SneakyThrows lets the exception escape
            // without a throws clause even if PandoraException is checked, so callers get no
            // compile-time prompt to catch it.
            throw ex;
        }
    }
}
