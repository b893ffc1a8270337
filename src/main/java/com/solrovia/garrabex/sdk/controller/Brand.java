/*
 * Lists every brand the controller knows, each with an optional display name and package name plus
 * push-notification settings: an enabled flag, a topic ARN and a topic key. Constants built with
 * the three-argument constructor delegate to the full one with null display and package names. The
 * full constructor rejects a push-enabled brand that lacks a topic ARN or key. Because this check
 * runs while the enum's constants are being built, one misconfigured constant makes class
 * initialization fail, so no constant can be used. The getters return the stored values unchanged.
 */
package com.solrovia.garrabex.sdk.controller;

/**
 * Enumeration of all possible supported brands.
 */
public enum Brand {

    SOLROVIA("Vendor A", "com.example.vendora", true,
            "SNS_TOPIC_ARN_PLACEHOLDER_01", "SolroviaTopicKey"),
    WREN(true, "SNS_TOPIC_ARN_PLACEHOLDER_02", "WrenTopicKey"),
    /**
     * Push is off here, so null topic values are accepted; SOLROVIA_TEST and UNKNOWN follow the
     * same pattern.
     */
    DTS(false, null, null),
    POLK_OMNI(true, "SNS_TOPIC_ARN_PLACEHOLDER_03", "PolkOmniTopicKey"),
    DEFINITIVE(true, "SNS_TOPIC_ARN_PLACEHOLDER_04", "DefinitiveTopicKey"),
    MARTIN_LOGAN(true, "SNS_TOPIC_ARN_PLACEHOLDER_05", "MartinLoganTopicKey"),
    PARADIGM(true, "SNS_TOPIC_ARN_PLACEHOLDER_06", "ParadigmTopicKey"),
    ANTHEM(true, "SNS_TOPIC_ARN_PLACEHOLDER_07", "AnthemTopicKey"),
    MCINTOSH(true, "SNS_TOPIC_ARN_PLACEHOLDER_08", "McintoshTopicKey"),
    KLIPSCH(true, "SNS_TOPIC_ARN_PLACEHOLDER_09", "KlipschTopicKey"),
    DISH(true, "SNS_TOPIC_ARN_PLACEHOLDER_10", "DishTopicKey"),
    ONKYO("Vendor B Music Control App", "com.example.vendorb", true,
            "SNS_TOPIC_ARN_PLACEHOLDER_11", "OnkyoTopicKey"),
    PIONEER("Vendor C Music Control App", "com.example.vendorc", true,
            "SNS_TOPIC_ARN_PLACEHOLDER_12", "PioneerTopicKey"),
    INTEGRA(true, "SNS_TOPIC_ARN_PLACEHOLDER_13", "IntegraTopicKey"),
    THIEL(true, "SNS_TOPIC_ARN_PLACEHOLDER_14", "ThielTopicKey"),
    SONUS_FABER(true, "SNS_TOPIC_ARN_PLACEHOLDER_15", "SonusFaberTopicKey"),
    ROTEL(true, "SNS_TOPIC_ARN_PLACEHOLDER_16", "RotelTopicKey"),
    ARCAM(true, "SNS_TOPIC_ARN_PLACEHOLDER_17", "ArcamTopicKey"),
    ACE(true, "SNS_TOPIC_ARN_PLACEHOLDER_18", "AceTopicKey"),
    SOUNDCAST(true, "SNS_TOPIC_ARN_PLACEHOLDER_19", "SoundcastTopicKey"),
    PHILIPS("Vendor D", "com.example.vendord", true,
            "SNS_TOPIC_ARN_PLACEHOLDER_20", "PhilipsTopicKey"),
    PORSCHE("Vendor E", "com.example.vendore", true,
            "SNS_TOPIC_ARN_PLACEHOLDER_21", "PorscheTopicKey"),
    SOLROVIA_TEST(false, null, null),
    UNKNOWN(false, null, null);

    private final String displayName;
    private final String packageName;
    private final boolean pushEnabled;
    private final String topicArn;
    private final String topicKey;

    Brand(String displayName, String packageName, boolean pushEnabled, String topicArn, String topicKey) {
        this.displayName = displayName;
        this.packageName = packageName;
        this.pushEnabled = pushEnabled;
        this.topicArn = topicArn;
        this.topicKey = topicKey;

        // Only push-enabled brands need both topic values, e.g. WREN passes with both set while
        // DTS passes with push off and nulls.
        if (pushEnabled && (topicArn == null || topicKey == null)) {
            throw new IllegalArgumentException("Config is mandatory for push notification");
        }

    }

    /**
     * Leaves displayName and packageName null, so their getters return null for brands such as
     * WREN.
     */
    Brand(boolean pushEnabled, String topicArn, String topicKey) {
        this(null, null, pushEnabled, topicArn, topicKey);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTopicArn() {
        return topicArn;
    }

    public String getTopicKey() {
        return topicKey;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }


}
