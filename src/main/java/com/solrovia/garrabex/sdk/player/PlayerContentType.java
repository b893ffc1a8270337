package com.solrovia.garrabex.sdk.player;

/**
 * Content categories, each with the lowercase string that names it. getValue returns that string.
 */
public enum PlayerContentType
{
    /**
     * The data is for a particular Album
     */
    ALBUM("album"),

    /**
     * The data is for a particular Artist
     */
    ARTIST("artist"),

    /**
     * The data is a list of charts
     */
    CHARTS("charts"),

    /**
     * The data comes from a Discovery feature
     */
    DISCOVERY("discovery"),

    /**
     * The data comes from a Featured feature
     */
    FEATURED("featured"),

    /**
     * The data is a list of Favorites
     */
    FAVORITE("favorite"),

    /**
     * The data comes from a flow
     */
    FLOW("flow"),

    /**
     * The data is based off a genre
     */
    GENRE("genre"),

    /**
     * The data comes from the library
     */
    LIBRARY("library"),

    /**
     * The data is for a particular Mix
     */
    MIX("mix"),

    /**
     * The data is for a particular Playlist
     */
    PLAYLIST("playlist"),

    /**
     * The data is a list of popular content
     */
    POPULAR("popular"),

    /**
     * The data is a list of purchases
     */
    PURCHASED("purchased"),

    /**
     * The data is a list of Stations
     */
    RADIO("radio"),

    /**
     * The data is a list of rising content
     */
    RISING("rising"),

    /**
     * The data is a list of scheduled events
     */
    SCHEDULE("schedule"),

    /**
     * The data is retrieved from search
     */
    SEARCH("search"),

    /**
     * The data is for songs
     */
    SONG("song"),

    /**
     * The data is for a particular Podcast.
     */
    PODCAST("podcast"),

    /**
     * The data contains no content
     */
    NO_CONTENT("");


    private final String stringValue;

    PlayerContentType(String value) {
        stringValue = value;
    }

    /**
     * Case-insensitive lookup by string value. Null or unmatched input returns null. An empty
     * string returns NO_CONTENT, whose value is empty.
     */
    public static PlayerContentType fromValue(String stringValue)
    {
        if (stringValue != null)
        {
            for (PlayerContentType value : values())
            {
                // values() returns a fresh array on each call, so every lookup copies and scans
                // all constants.
                if (stringValue.equalsIgnoreCase(value.getValue()))
                {
                    return value;
                }
            }
        }

        return null;
    }

    public String getValue()
    {
        return stringValue;
    }
}
