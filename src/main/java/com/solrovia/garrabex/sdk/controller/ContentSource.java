/*
 * Groups DeviceGroup items under a named, typed source. Two sources are equal when their type and
 * name match. They sort by name. The item list rejects duplicates only through addItem, using
 * DeviceGroup equality, while the list constructor filters nulls but keeps duplicates.
 */
package com.solrovia.garrabex.sdk.controller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Item which represents a source.
 */
public class ContentSource implements Serializable, Comparable {

    public enum ContentSourceType {
        NONE, SPOTIFY, MAX;
    }

    private String name, subtitle;
    /**
     * Holds DeviceGroup objects and never null entries added by the list constructor; addItem does
     * not check for null.
     */
    private final ArrayList items;
    private final ContentSourceType type;

    /**
     * Copies every non-null group from deviceGroups in order, keeping repeats; deviceGroups itself
     * must not be null because its iterator is taken.
     */
    ContentSource(String name, String subitle, ContentSourceType type, ArrayList deviceGroups) {
        this.type = type;
        this.name = name;
        this.subtitle = subitle;
        items = new ArrayList();

        Iterator it = deviceGroups.iterator();

        while (it.hasNext()) {
            DeviceGroup dg = (DeviceGroup) it.next();
            if (dg != null) {
                items.add(dg);
            }
        }
    }

    ContentSource(String name, String subitle, ContentSourceType type) {
        this.type = type;
        this.name = name;
        this.subtitle = subitle;
        this.items = new ArrayList();
    }

    /**
     * Skips a group already present by equals, so adding the same group twice leaves one entry.
     */
    void addItem(DeviceGroup deviceGroup) {
        if (!items.contains(deviceGroup)) {
            items.add(deviceGroup);
        }
    }

    // Compares by name; other types compare as equal
    @Override
    public int compareTo(Object obj) {
        if (obj instanceof ContentSource) {
            ContentSource temp = (ContentSource)obj;
            return getName().compareTo(temp.getName());
        }

        return 0;
    }

    public boolean containsItem(DeviceGroup deviceGroup) {
        return items.contains(deviceGroup);
    }

    @Override
    public boolean equals(Object that) {
        boolean result = false;

        if (that != null && that instanceof ContentSource) {
            ContentSource temp = (ContentSource) that;
            // Subtitle and items play no part, so two sources with the same type and name but
            // different groups are equal.
            if (getType() == temp.getType() && getName().equals(temp.getName())) {
                result = true;
            }
        }

        return result;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getSubtitle() {
        return subtitle;
    }

    /**
     * @return list of content source items.
     */
    public List getItems() {
        // Returns the internal list itself, so changes made through it change this source's items.
        return items;
    }

    /**
     * @return ContentSourceType
     */
    public ContentSourceType getType() {
        return type;
    }

    /** The speaker groups of the source, as getItems returns them. */
    public List getDevices() {
        return getItems();
    }
}
