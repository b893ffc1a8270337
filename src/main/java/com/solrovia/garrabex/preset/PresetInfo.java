package com.solrovia.garrabex.preset;

import com.solrovia.garrabex.sdk.controller.RepeatMode;

/**
 * Holds the information that a content service provides for a preset.
 */

public class PresetInfo
{
    /**
     * Every field is final and is set once in the constructor, so an instance never changes after
     * creation. No value is checked for null.
     */
    private final String name;
    private final String description;
    private final String imageUrl;
    private final String artUrl;
    private final String subtitle;
    private final String id;
    private final String title;
    private final String token;
    private final boolean active;
    private final boolean shuffleEnabled;
    /**
     * Repeat enabled and repeat mode are stored independently, and nothing here ties one to the
     * other.
     */
    private final boolean repeatEnabled;
    private final RepeatMode repeatMode;
    private final boolean critical;

    /**
     * Thirteen positional arguments, eight of them Strings in a row, so swapping two of them still
     * compiles; check the order against the field list.
     */
    public PresetInfo(String name, String description, String imageUrl, String artUrl, String subtitle, String id,
                String title, String token, boolean active, boolean shuffleEnabled, boolean repeatEnabled,
                RepeatMode repeatMode, boolean critical)
    {
        this.name = name;
        this.description = description;
        this.imageUrl = imageUrl;
        this.artUrl = artUrl;
        this.subtitle = subtitle;
        this.id = id;
        this.title = title;
        this.token = token;
        this.active = active;
        this.shuffleEnabled = shuffleEnabled;
        this.repeatEnabled = repeatEnabled;
        this.repeatMode = repeatMode;
        this.critical = critical;
    }

    /**
     * Returns the name of this preset.
     *
     * @return The name of this preset.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the description of this preset.
     *
     * @return The description of this preset.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Returns the image url of this preset.
     *
     * @return The image url of this preset.
     */
    public String getImageUrl()
    {
        return imageUrl;
    }

    /**
     * Returns the art url of this preset.
     *
     * @return The art url of this preset.
     */
    public String getArtUrl()
    {
        return artUrl;
    }

    /**
     * Return the subtitle for this preset.
     *
     * @return The subtitle for this preset.
     */
    public String getSubtitle()
    {
        return subtitle;
    }

    /**
     * Returns the id of this preset.
     *
     * @return The id of this preset.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Returns the title of this preset.
     *
     * @return The title of this preset.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Returns the token for this preset.
     *
     * @return The token for this preset.
     */
    public String getToken()
    {
        return token;
    }

    /**
     * Returns the repeat mode type.
     *
     * @return The repeat mode type.
     */
    public RepeatMode getRepeatMode()
    {
        return repeatMode;
    }

    /**
     * Returns true if repeat is enabled, false otherwise.
     *
     * @return true if repeat is enabled, false otherwise.
     */
    public boolean isRepeatEnabled()
    {
        return repeatEnabled;
    }

    /**
     * Returns true if preset is active, false otherwise.
     *
     * @return true if preset is active, false otherwise.
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Returns true if shuffle is enabled, false otherwise.
     *
     * @return true if shuffle is enabled, false otherwise.
     */
    public boolean isShuffleEnabled()
    {
        return shuffleEnabled;
    }

    /**
     * Returns true if this preset is critical listening, false otherwise.
     *
     * @return true if this preset is critical listening, false otherwise.
     */
    public boolean isCritical()
    {
        return critical;
    }
}
