package com.solrovia.garrabex.sdk.controller;

/**
 * This enum represents all the different type of channels that can be seen in a speaker group.
 */
@SuppressWarnings("SpellCheckingInspection")
public enum SpeakerChannel {
    /**
     * Each constant holds a short code, a rank, an input source and a lookup key. Codes must stay
     * unique, because fromCode returns the first match in declaration order. Some codes ("s",
     * "rl", "rr", "rs") are also ChannelRole codes, and ChannelInfo resolves both enums from the
     * same string.
     */
    CENTER("c", 8, InputSource.MULTICHANNEL_CENTER, "multichannelcenter"),
    LEFT("l", 9, InputSource.MULTICHANNEL_LEFT, "multichannelleft"),
    RIGHT("r", 10, InputSource.MULTICHANNEL_RIGHT, "multichannelright"),
    REAR_LEFT("rl", 6, InputSource.REARSURROUND_LEFT, "rearsurroundleft"),
    REAR_RIGHT("rr", 7, InputSource.REARSURROUND_RIGHT, "rearsurroundright"),
    LOW_FREQUENCY_EFFECTS("lfe", 13, InputSource.MULTICHANNEL_LFE, "multichannellfe"),
    LOW_FREQUENCY_EFFECTS_2("lfe2", 14, InputSource.MULTICHANNEL_LFE_2, "multichannellfe"),
    SOUNDBAR_2CH("sb2ch", 8, InputSource.MULTICHANNEL_SOUNDBAR_2CH, "multichannelsb2ch"),
    SOUNDBAR_202CH("sb202ch", 8, InputSource.MULTICHANNEL_SOUNDBAR_202CH, "multichannelsb202ch"),
    SOUNDBAR_21CH("sb21ch", 8, InputSource.MULTICHANNEL_SOUNDBAR_21CH, "multichannelsb21ch"),
    SOUNDBAR_212CH("sb212ch", 8, InputSource.MULTICHANNEL_SOUNDBAR_212CH, "multichannelsb212ch"),
    SOUNDBAR_3CH("sb3ch", 8, InputSource.MULTICHANNEL_SOUNDBAR_3CH, "multichannelsb3ch"),
    SOUNDBAR_302CH("sb302ch", 8, InputSource.MULTICHANNEL_SOUNDBAR_302CH, "multichannelsb302ch"),
    SOUNDBAR_31CH("sb31ch", 8, InputSource.MULTICHANNEL_SOUNDBAR_31CH, "multichannelsb31ch"),
    SOUNDBAR_312CH("sb312ch", 8, InputSource.MULTICHANNEL_SOUNDBAR_312CH, "multichannelsb312ch"),
    SOUNDBAR_5CH("sb5ch", 8, InputSource.MULTICHANNEL_SOUNDBAR_5CH, "multichannelsb5ch"),
    SOUNDBAR_502CH("sb502ch", 8, InputSource.MULTICHANNEL_SOUNDBAR_502CH, "multichannelsb502ch"),
    SOUNDBAR_51CH("sb51ch", 8, InputSource.MULTICHANNEL_SOUNDBAR_51CH, "multichannelsb51ch"),
    SOUNDBAR_512CH("sb512ch", 8, InputSource.MULTICHANNEL_SOUNDBAR_512CH, "multichannelsb512ch"),
    SOUNDBAR_7CH("sb7ch", 8, InputSource.MULTICHANNEL_SOUNDBAR_7CH, "multichannelsb7ch"),
    SOUNDBAR_71CH("sb71ch", 8, InputSource.MULTICHANNEL_SOUNDBAR_71CH, "multichannelsb71ch"),
    SOUNDBAR_712CH("sb712ch", 8, InputSource.MULTICHANNEL_SOUNDBAR_712CH, "multichannelsb712ch"),
    /**
     * The only constant with no input source, a rank of -1 and an empty lookup key.
     */
    FRONT_STEREO("s", -1, null, ""),
    REAR_STEREO("rs", 6, InputSource.REARSURROUND_STEREO, "rearsurroundstereo"),
    LEFT_HEIGHT("lh", 9, InputSource.MULTICHANNEL_LEFT_HEIGHT, "multichanneltvfrontleftfrontleftheight"),
    RIGHT_HEIGHT("rh", 10, InputSource.MULTICHANNEL_RIGHT_HEIGHT, "multichanneltvfrontrightfrontrightheight"),
    REAR_LEFT_HEIGHT("rlh", 6, InputSource.REARSURROUND_LEFT_HEIGHT, "multichannelsurroundleftsurroundleftheight"),
    REAR_RIGHT_HEIGHT("rrh", 7, InputSource.REARSURROUND_RIGHT_HEIGHT, "multichannelsurroundrightsurroundrightheight")

    ;


    /**
     * String representing the speaker channel.
     */
    private String code;
    /**
     * Number representing the rank of this channel.
     */
    private int rank;
    /**
     * The input source associated to this speaker channel.
     */
    private InputSource channelType;

    /**
     * Language independent lookup key for this speaker channel.
     *
     */
    private String lookupKey;

    SpeakerChannel(String code, int rank, InputSource channelType, String lookupKey) {
        this.code = code;
        this.rank = rank;
        this.channelType = channelType;
        this.lookupKey = lookupKey;
    }

    /**
     * Static constructor to create SpeakerChannel from a string code.
     * @param rangeCode the code representing a speaker channel.
     * @return the speaker channel corresponding to that code OR null if there is no channel that supports that code.
     */
    public static SpeakerChannel fromCode(String rangeCode) {
        // Matches against the short code through toString, not the constant name, ignoring case:
        // "RL" gives REAR_LEFT. Unknown or null input gives null.
        for (SpeakerChannel r : values()) {
            if (r.toString().equalsIgnoreCase(rangeCode)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Get the code of this range.
     * @return the string representing the range represented by this object.
     */
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Returns the short code rather than the constant name, and fromCode depends on this. Use
        // name() where the constant name is needed.
        return code;
    }
}
