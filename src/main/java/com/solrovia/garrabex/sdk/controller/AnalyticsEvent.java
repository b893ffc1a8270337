/*
 * Maps each analytics event constant to the fixed string label that getLabel returns. That label,
 * not name(), is the form to send or store. The two often differ in spelling and case:
 * IHEART_RADIO has the label "jalsaLin", and SOUND_MACHINE has "IxsaVex". The constants fall into
 * several groups: per-service source labels, Alexa variants of four services, Presets/Recent
 * variants, and session, pairing, linking, update and transport events. No lookup from label back
 * to constant is provided.
 */
package com.solrovia.garrabex.sdk.controller;

public enum AnalyticsEvent {
    /**
     * Base service labels. Of these seventeen, QQMUSIC and JUKE are the only ones with no
     * Presets_/Recent_ pair in the block below.
     */
    MEDIA_BROWSER("MediaBrowser"),
    PANDORA("Pandora"),
    BRALAVIO("bralaVio"),
    DLNA("DLNA"),
    QQMUSIC("QQMusic"),
    BRIVALOR("BrivaLor"),
    DEEZER("Deezer"),
    TELDAVIA("TeldaVia"),
    NAPSTER("Napster"),
    IHEART_RADIO("jalsaLin"),
    TIDAL("Tidal"),
    AMAZON_MUSIC("AmazonMusic"),
    JUKE("Juke"),
    VELTABEX("Veltabex"),
    TUNE_IN("TuneIn"),
    AUDACY("Audacy"),
    SOUND_MACHINE("IxsaVex"),
    /**
     * Each Alexa label is "Alexa_" or "Alexa3pda_" followed by a base label. For example,
     * "Alexa3pda_" + "TuneIn" gives "Alexa3pda_TuneIn". Only four services (jalsaLin, Pandora,
     * TuneIn, AmazonMusic) have these variants.
     */
    ALEXA_IHEAR_RADIO("Alexa_jalsaLin"),
    ALEXA_PANDORA("Alexa_Pandora"),
    ALEXA_TUNE_IN("Alexa_TuneIn"),
    ALEXA_AMAZON_MUSIC("Alexa_AmazonMusic"),
    ALEXA_3PDA_IHEART_RADIO("Alexa3pda_jalsaLin"),
    ALEXA_3PDA_PANDORA("Alexa3pda_Pandora"),
    ALEXA_3PDA_TUNE_IN("Alexa3pda_TuneIn"),
    ALEXA_3PDA_AMAZON_MUSIC("Alexa3pda_AmazonMusic"),

    /**
     * Each label in this block is "Presets_" or "Recent_" followed by the matching base label
     * above, e.g. "Presets_" + "bralaVio" gives "Presets_bralaVio".
     */
    PRESETS_MEDIA_BROWSER("Presets_MediaBrowser"),
    RECENT_MEDIA_BROWSER("Recent_MediaBrowser"),
    PRESETS_PANDORA("Presets_Pandora"),
    RECENT_PANDORA("Recent_Pandora"),
    PRESETS_BRALAVIO("Presets_bralaVio"),
    RECENT_BRALAVIO("Recent_bralaVio"),
    PRESETS_DLNA("Presets_DLNA"),
    RECENT_DLNA("Recent_DLNA"),
    PRESETS_NAPSTER("Presets_Napster"),
    RECENT_NAPSTER("Recent_Napster"),
    PRESETS_TELDAVIA("Presets_TeldaVia"),
    RECENT_TELDAVIA("Recent_TeldaVia"),
    PRESETS_TIDAL("Presets_Tidal"),
    RECENT_TIDAL("Recent_Tidal"),
    PRESETS_AMAZON_MUSIC("Presets_AmazonMusic"),
    RECENT_AMAZON_MUSIC("Recent_AmazonMusic"),
    PRESETS_IHEART_RADIO("Presets_jalsaLin"),
    RECENT_IHEART_RADIO("Recent_jalsaLin"),
    PRESETS_VELTABEX("Presets_Veltabex"),
    RECENT_VELTABEX("Recent_Veltabex"),
    PRESETS_TUNE_IN("Presets_TuneIn"),
    RECENT_TUNE_IN("Recent_TuneIn"),
    PRESETS_DEEZER("Presets_Deezer"),
    RECENT_DEEZER("Recent_Deezer"),
    PRESETS_SOUND_MACHINE("Presets_IxsaVex"),
    RECENT_SOUND_MACHINE("Recent_IxsaVex"),
    PRESETS_AUDACY("Presets_Audacy"),
    RECENT_AUDACY("Recent_Audacy"),
    PRESETS_BRIVALOR("Presets_BrivaLor"),
    RECENT_BRIVALOR("Recent_BrivaLor"),

    /**
     * From here the labels no longer follow one casing scheme. The session and pairing events use
     * lower_snake_case, the update events use CamelCase, and the transport events use Title case,
     * so a label must be copied exactly rather than derived from the constant name.
     */
    DEVICES("devices"),
    PLAY("play"),
    ENTRY("entry"),
    UNPAIR_USER("unpair_user"),
    UNPAIR_CONNECTION_LOST("unpair_connectionlost"),
    UNPAIR_TAKEOVER_USER("unpair_takeover_user"),
    UNPAIR_TAKEOVER_BT("unpair_takeover_bt"),
    UNPAIR_TAKEOVER_AUX("unpair_takeover_aux"),
    /**
     * Of the update events, only Caprica has Finish, Status and Backgrounded labels. MCU has a
     * start label only.
     */
    CAPRICA_UPDATE_START("CapricaUpdateStart"),
    MCU_UPDATE_START("MCUUpdateStart"),
    CAPRICA_UPDATE_FINISH("CapricaUpdateFinished"),
    CAPRICA_UPDATE_STATUS("CapricaUpdateStatus"),
    CAPRICA_UPDATE_BACKGROUNDED("CapricaUpdateBackgrounded"),
    /**
     * Pair and link events come in single and group forms, and the group label inserts "grp_". For
     * example, PAIR_FAIL_TIMEOUT is "pair_fail_timeout" and PAIR_GROUP_FAIL_TIMEOUT is
     * "pair_grp_fail_timeout".
     */
    PAIR_ATTEMPT("pair_attempt"),
    PAIR_GROUP_ATTEMPT("pair_grp_attempt"),
    PAIR_SUCCESS("pair_success"),
    PAIR_GROUP_SUCCESS("pair_grp_success"),
    PAIR_FAIL_TIMEOUT("pair_fail_timeout"),
    PAIR_GROUP_FAIL_TIMEOUT("pair_grp_fail_timeout"),
    PAIR_FAIL_SSL_SOCKET("pair_fail_SSL_socket"),
    PAIR_GROUP_FAIL_SSL_SOCKET("pair_grp_fail_SSL_socket"),
    PAIR_FAIL_DEVICE_MISSING("pair_fail_device_missing"),
    PAIR_GROUP_FAIL_DEVICE_MISSING("pair_grp_fail_device_missing"),
    LINK_ATTEMPT("link_attempt"),
    LINK_GROUP_ATTEMPT("link_grp_attempt"),
    LINK_SUCCESS("link_success"),
    LINK_GROUP_SUCCESS("link_grp_success"),
    LINK_FAIL("link_fail"),
    LINK_GROUP_FAIL("link_grp_fail"),
    REMOTE_SESSION("remote_session"),
    LINK("Link"),
    UNLINK("Unlink"),
    PAUSE("Pause"),
    NEXT("Next"),
    PREVIOUS("Previous"),
    SHUFFLE("Shuffle"),
    REPEAT("Repeat"),
    LINE_IN_STARTED("Line_In_Start");

    /**
     * Set once by the constructor and never changed, so a constant's label stays the same for the
     * life of the process.
     */
    private final String label;

    AnalyticsEvent(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
