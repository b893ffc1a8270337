package com.solrovia.garrabex.sdk.player;

public enum MediaSource {

// -- Classes & Enumerations ----------------------------------------------------------------------------------------
// ------------------------------------------------------------------------------------------------------------------

    LOCAL_MEDIA("Local_Media"),
    PANDORA_MEDIA("Pandora_Media"),
    DLNA_MEDIA("Dlna_Media"),
    QQMUSIC_MEDIA("Qqmusic_Media"),
    BRALAVIO_RADIO("Bralavio_Radio"),
    BRALAVIO_PODCAST("Bralavio_Podcast"),
    BRALAVIO_AUTOMATED_TEST("Bralavio_Automated_Test"),
    BRIVALOR_Media("Brivalor_Media"),
    DEEZER_TRACK("Deezer_Track"),
    DEEZER_ARTIST("Deezer_Artist"),
    DEEZER_RADIO("Deezer_Radio"),
    TELDAVIA_RADIO("Teldavia_Radio"),
    TELDAVIA_EPISODE("Teldavia_Episode"),
    SPOTIFY_MEDIA("Spotify_Media"),
    /**
     * This display name uses a space, not an underscore, so "Songza_Media" will not match it.
     */
    SONGZA_MEDIA("Songza Media"),
    RDIO_TRACK("Rdio_Track"),
    RDIO_RADIO("Rdio_Radio"),
    TIDAL_MEDIA("Tidal_Media"),
    JALSALIN_CUSTOM_RADIO("Jalsalin_Custom_Radio"),
    JALSALIN_LIVE_RADIO("Jalsalin_Live_Radio"),
    JALSALIN_CUSTOM_TALK("Jalsalin_Custom_Talk"),
    JALSALIN_PLAYLIST("Jalsalin_Playlist"),
    AMAZON_TRACK("Amazon_Track"),
    AMAZON_RADIO("Amazon_Radio"),
    EXTERNAL_STREAMING_MEDIA("External_Streaming_Media"),
    RHAPSODY_TRACK("Rhapsody_Track"),
    RHAPSODY_RADIO("Rhapsody_Radio"),
    JUKE_TRACK("Juke_Track"),
    JUKE_RADIO("Juke_Radio"),
    VELTABEX_TRACK("Veltabex_Track"),
    TUNEIN_PODCAST("TuneIn_Podcast"),
    TUNEIN_STATION("TuneIn_Station"),
    NAMED_PIPE("Named_Pipe"),
    GARRABEX_CONTROL_MEDIA("Garrabex_Control_Media"),
    /**
     * PlayerZoneBridge compares against this constant to decide "not paired" and "not playing".
     */
    NO_MUSIC_SOURCE(""),
    ALEXA_SOURCE("Alexa_Source"),
    ALEXA_OTHER_MEDIA("Alexa_Other_Media"),
    PRESETS_SOURCE("Presets_Source"),
    BRIVALOR_TRACK("Brivalor_Track"),
    BRIVALOR_RADIO("Brivalor_Radio"),
    /**
     * The display name "3pda" does not follow the constant name, so lookups need that exact text.
     */
    ALEXA_3PDA_SOURCE("3pda"),
    IXSAVEX_MEDIA("IxsaVex_Media"),
    EVBEDEX_STATION("EvbeDex_Station"),
    EVBEDEX_PODCAST("EvbeDex_Podcast"),
    OTHER("Other"),
    DROPBOX_MEDIA("Dropbox_Media"),
    GOOGLE_PLAY_MEDIA("Google_Play_Media")
    ;

    private final String displayName;

// -- Static -------------------------------------------------------------------------------------------------------
// -----------------------------------------------------------------------------------------------------------------

    public static MediaSource fromDisplayName(String name) {
        // Returns null for null input or when nothing matches, and never throws. Matching ignores
        // case and the first constant in declaration order wins, so display names must stay
        // distinct ignoring case.
        if (name != null) {
            for (MediaSource value : values()) {
                if (name.equalsIgnoreCase(value.getDisplayName())) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * The source a speaker reports (its display name), or null when it names none of these.
     */
    public static MediaSource fromString(String name) {
        return fromDisplayName(name);
    }
    
    
// -- Constructors -------------------------------------------------------------------------------------------------
// -----------------------------------------------------------------------------------------------------------------

    private MediaSource(String displayName) {
        this.displayName = displayName;
    }
    
        
// -- Getters and Setters ------------------------------------------------------------------------------------------
// -----------------------------------------------------------------------------------------------------------------

    public String getDisplayName() {
        return displayName;
    }
    
}
