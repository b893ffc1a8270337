/*
 * Holds static int ids for plural resources and has no methods. The first group stores literals
 * that match the hex in each name, and the second group copies ids from R.plurals when the class
 * is initialized.
 */
package com.solrovia.garrabex;

public abstract class ResourceIdsSetThree {
    /**
     * The same rule holds here: 0x7f100000 is 2131755008, and res_7f10000c adds 12 to give
     * 2131755020.
     */
    public static int res_7f100000 = 2131755008;
    public static int res_7f100001 = 2131755009;
    public static int res_7f100003 = 2131755011;
    public static int res_7f100005 = 2131755013;
    public static int res_7f100006 = 2131755014;
    public static int res_7f100007 = 2131755015;
    public static int res_7f100008 = 2131755016;
    public static int res_7f100009 = 2131755017;
    public static int res_7f10000a = 2131755018;
    public static int res_7f10000b = 2131755019;
    public static int res_7f10000c = 2131755020;
    public static int res_7f10000d = 2131755021;
    public static int res_7f10000e = 2131755022;
    public static int res_7f10000f = 2131755023;
    public static int res_7f100010 = 2131755024;
    public static int res_7f100011 = 2131755025;
    /**
     * This is the highest literal, 0x7f100012, which is 2131755026 once 18 is added to the base.
     */
    public static int res_7f100012 = 2131755026;

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int albumCountPlural = R.plurals.albumCountPlural;
    public static int albumCountPlurals = R.plurals.albumCountPlurals;
    public static int album_count = R.plurals.album_count;
    public static int artistAlbumCount = R.plurals.artistAlbumCount;
    public static int device_count = R.plurals.device_count;
    public static int missingSpeakersCount = R.plurals.missingSpeakersCount;
    public static int missing_speakers = R.plurals.missing_speakers;
    public static int missing_speakers_count = R.plurals.missing_speakers_count;
    public static int playlistTrackCount = R.plurals.playlistTrackCount;
    public static int radioCount = R.plurals.radioCount;
    public static int speakerCount = R.plurals.speakerCount;
    public static int track_count = R.plurals.track_count;
    public static int tracksCount = R.plurals.tracksCount;
    public static int tracksPlural = R.plurals.tracksPlural;
    public static int updates_available = R.plurals.updates_available;
    public static int updates_required = R.plurals.updates_required;
    // END named resource ids
}
