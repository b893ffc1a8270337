package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

/**
 * The signed-in TuneIn user's details as the native SDK returns them.
 */
public final class UserInfoDataSet implements Serializable {
    private static final long mSerialVersionUID = 4417296508561903312L;
    public static final Companion Companion = new Companion();

    /** The profile item: its properties hold the user info, its image the profile picture. */
    private Item mItems;

    public final Item getItems() {
        return mItems;
    }

    public final void setItems(Item items) {
        this.mItems = items;
    }

    @Override
    public String toString() {
        return "UserInfoDataSet{mItems=" + mItems + '}';
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
