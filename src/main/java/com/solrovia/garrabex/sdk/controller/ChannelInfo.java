/*
 * Describes one channel entry of a speaker group, built by the package-private constructor from
 * string fields. The constructor parses the timestamp and bit depth and resolves the raw role code
 * into a ChannelRole, a SpeakerChannel, a display name and a speaker rank. Most getters return
 * these stored values, and several aliases return the same field, such as the channel id under
 * getId, getDeviceId and getHostName. getState, getLevel and getDistance instead query the
 * GarraBexController and GarraBexSingleton instances anew on each call, keyed by the channel id.
 * Equality and hashing use one fixed subset of the fields.
 */
package com.solrovia.garrabex.sdk.controller;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Objects;

public class ChannelInfo implements Serializable {

    /**
     * Each of the four codes also matches a SpeakerChannel code, so an entry whose role is "rl"
     * gets both LEFT_CHANNEL here and REAR_LEFT as its speaker channel.
     */
    public static enum ChannelRole {
        MASTER_CHANNEL("s"),
        LEFT_CHANNEL("rl"),
        RIGHT_CHANNEL("rr"),
        REAR_CHANNEL("rs");

        private final String code;

        ChannelRole(String code) {
            this.code = code;
        }

        /**
         * Matches the code exactly and case-sensitively, and a null or unknown code returns null.
         * SpeakerChannel.fromCode ignores case, so "RS" yields REAR_STEREO but no role.
         */
        static ChannelRole fromCode(String code) {
            for (ChannelRole r : values()) {
                if (r.getCode().equals(code) ) {
                    return r;
                }
            }
            return null;
        }

        public String getCode() {
            return code;
        }
    }

    private final String encoding;
    private final int bitsPerSample;
    private final ChannelRole channelRole;
    private final SpeakerChannel speakerChannel;
    private final String groupId;
    private final String label;
    private final String channelId;
    private final String sourceId  ;
    private final String groupName;
    private final String channelMapString;
    private final String mapIndex;
    private final String streamFormat;
    private final String streamType;
    private int speakerRank;
    private final String displayName;
    private final String description;
    private final long timestamp;
    private final String roleText;

    /**
     * Maps a speaker channel to a rank: CENTER 1, LEFT and LEFT_HEIGHT 2, RIGHT and RIGHT_HEIGHT
     * 3, FRONT_STEREO 4, the rear left and right pairs 5 and 6, REAR_STEREO 7, the two LFE
     * channels 10 and 11, and the listed soundbar layouts 12. Any constant without a case keeps
     * the starting value 100. The argument must not be null, since a switch on a null enum throws
     * NullPointerException.
     */
    private int computeRank(SpeakerChannel speakerChannel) {
        int speakerRank = 100;
        switch (speakerChannel) {
            case LEFT_HEIGHT:
            case LEFT:
                speakerRank = 2;
                break;
            case RIGHT_HEIGHT:
            case RIGHT:
                speakerRank = 3;
                break;
            case CENTER:
                speakerRank = 1;
                break;
            case REAR_LEFT_HEIGHT:
            case REAR_LEFT:
                speakerRank = 5;
                break;
            case REAR_RIGHT_HEIGHT:
            case REAR_RIGHT:
                speakerRank = 6;
                break;
            case LOW_FREQUENCY_EFFECTS:
                speakerRank = 10;
                break;
            case LOW_FREQUENCY_EFFECTS_2:
                speakerRank = 11;
                break;
            case SOUNDBAR_2CH:
            case SOUNDBAR_202CH:
            case SOUNDBAR_21CH:
            case SOUNDBAR_212CH:
            case SOUNDBAR_3CH:
            case SOUNDBAR_302CH:
            case SOUNDBAR_31CH:
            case SOUNDBAR_312CH:
            case SOUNDBAR_5CH:
            case SOUNDBAR_51CH:
            case SOUNDBAR_512CH:
            case SOUNDBAR_7CH:
            case SOUNDBAR_71CH:
            case SOUNDBAR_712CH:
                speakerRank = 12;
                break;
            case FRONT_STEREO:
                speakerRank = 4;
                break;
            case REAR_STEREO:
                speakerRank = 7;
                break;
            default:
                break;
        }
        return speakerRank;
    }

    /**
     * Stores the raw role code before resolving it. timeStamp and bitsPerSample must be decimal
     * numbers, because Long.parseLong and Integer.parseInt throw NumberFormatException otherwise,
     * so a bad entry fails construction.
     */
    ChannelInfo(String channelRole, String channelId, String mapIndex, String sourceId, String groupName, String groupId, String timeStamp,
                String streamType, String streamFormat, String encoding, String stereoRange, String groupLabel,
                String description, String bitsPerSample) {
        this.roleText = channelRole;
        this.channelRole = ChannelRole.fromCode(channelRole);
        this.speakerChannel = SpeakerChannel.fromCode(channelRole);
        this.groupId = groupId;
        this.groupName = groupName;
        this.channelId = channelId;
        this.mapIndex = mapIndex;
        this.sourceId = sourceId;
        this.timestamp = Long.parseLong(timeStamp);
        this.streamType = streamType;
        this.streamFormat = streamFormat;
        this.encoding = encoding;
        this.channelMapString = stereoRange;
        this.label = groupLabel;
        this.description = description;
        // The role's code is used first, then the speaker channel's code, and otherwise nothing is
        // appended. Channel id "abc" with role "c" has no ChannelRole but resolves to CENTER,
        // giving "abcc"; an unresolved role gives just "abc".
        this.displayName = channelId + ((this.channelRole != null) ? this.channelRole.getCode() : (this.speakerChannel != null ? this.speakerChannel.getCode() : ""));
        this.bitsPerSample = Integer.parseInt(bitsPerSample);
        // Guards against a null speaker channel, which computeRank cannot take, and uses the same
        // fallback rank of 100.
        speakerRank = (speakerChannel != null) ? computeRank(speakerChannel) : 100;
    }

    public String getEncoding() {
        return encoding;
    }

    public ChannelRole getChannelRole() {
        return channelRole;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getLabel() {
        return label;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getSourceId()
    {
        return sourceId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getChannelMapString() {
        return channelMapString;
    }

    /**
     * Parses the stored channel map string through ClientConfig.parseVersion on every call; no
     * result is kept.
     */
    public int[] getChannelIndices() {
        return ClientConfig.parseVersion(channelMapString);
    }

    public SpeakerChannel getSpeakerChannel() {
        return speakerChannel;
    }

    public String getMapIndex() {
        return mapIndex;
    }

    public String getStreamFormat() { return streamFormat; }

    public String getStreamType() { return streamType; }

    public int getSpeakerRank() { return speakerRank; }

    public String getDisplayName() {
        return displayName;
    }

    /** The role code as the entry gave it, before it is resolved to a role or a channel. */
    public String getRoleText() {
        return roleText;
    }

    /** 1 while the channel's speaker is online, else 0. */
    public int getState() {
        DeviceGroup speaker = GarraBexController.getInstance().findDevice(getDeviceId());
        return speaker != null && speaker.isOnline() ? 1 : 0;
    }

    /** The channel's trim level as last set on the speaker; "0" until one is set. */
    public String getLevel() {
        return Integer.toString(GarraBexSingleton.getInstance().getChannelSetting("level", getDeviceId()));
    }

    /** The channel's distance as last set on the speaker; "0" until one is set. */
    public String getDistance() {
        return Integer.toString(GarraBexSingleton.getInstance().getChannelSetting("distance", getDeviceId()));
    }

    public String getChannelName() {
        return getName();
    }

    public String getName() {
        return groupName;
    }

    public String getId() {
        return channelId;
    }

    /** The id of the speaker the channel plays on. */
    public String getDeviceId() {
        return channelId;
    }

    public String getHostName() {
        return channelId;
    }

    public ChannelRole getRole() {
        return channelRole;
    }

    public SpeakerChannel getChannel() {
        return speakerChannel;
    }

    /** 0 for the main entry of a group. */
    public int getIndex() {
        // Returns the parsed bitsPerSample value.
        return bitsPerSample;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChannelInfo that = (ChannelInfo) o;
        // Compares ten fields, with two nulls counting as equal. bitsPerSample, speakerChannel,
        // groupId, groupName and channelMapString are ignored, so entries with roles "c" and "l",
        // which both have a null channelRole, are equal when the compared fields match.
        return TextUtils.equals(encoding, that.encoding) &&
                TextUtils.equals(streamFormat, that.streamFormat) &&
                TextUtils.equals(streamType, that.streamType) &&
                TextUtils.equals(label, that.label) &&
                TextUtils.equals(description, that.description) &&
                this.timestamp == that.timestamp &&
                TextUtils.equals(sourceId, that.sourceId) &&
                TextUtils.equals(mapIndex, that.mapIndex) &&
                TextUtils.equals(channelId, that.channelId) &&
                channelRole == that.channelRole;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals, so equal entries always hash alike; a null field
        // contributes 0.
        int result = Objects.hashCode(encoding);
        result = 31 * result + Objects.hashCode(streamFormat);
        result = 31 * result + Objects.hashCode(streamType);
        result = 31 * result + Objects.hashCode(label);
        result = 31 * result + Objects.hashCode(description);
        // Folds the 64-bit timestamp into 32 bits by XOR of its high and low halves, as
        // Long.hashCode does.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + Objects.hashCode(sourceId);
        result = 31 * result + Objects.hashCode(mapIndex);
        result = 31 * result + Objects.hashCode(channelId);
        result = 31 * result + Objects.hashCode(channelRole);
        return result;
    }
}
