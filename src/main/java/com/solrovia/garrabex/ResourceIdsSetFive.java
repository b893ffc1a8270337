/*
 * Holds two groups of static int resource ids and has no methods, so it carries no behaviour
 * beyond the values themselves. The first group stores literal numbers whose field names give the
 * same value in hex. The second group copies ids from the generated R.raw class when this class is
 * initialized.
 */
package com.solrovia.garrabex;

/**
 * Being abstract, it cannot be instantiated itself, and its ids are read as static fields.
 */
public abstract class ResourceIdsSetFive {
    /**
     * Each literal equals the hex in its field name: 0x7f110000 is 2131820544, so res_7f110022
     * adds 0x22 (34) to give 2131820578.
     */
    public static int res_7f110022 = 2131820578;
    public static int res_7f110023 = 2131820579;
    public static int res_7f110024 = 2131820580;
    public static int res_7f110025 = 2131820581;
    public static int res_7f110026 = 2131820582;
    public static int res_7f110028 = 2131820584;
    public static int res_7f110029 = 2131820585;
    public static int res_7f11002a = 2131820586;
    public static int res_7f11002b = 2131820587;
    public static int res_7f11002c = 2131820588;
    public static int res_7f11002d = 2131820589;
    public static int res_7f11002e = 2131820590;
    public static int res_7f11002f = 2131820591;
    /**
     * Declaration order is not numeric order, since the 0x7f110022 to 0x7f11002f run comes first,
     * but no value depends on order because each literal stands alone.
     */
    public static int res_7f110000 = 2131820544;
    public static int res_7f110001 = 2131820545;
    public static int res_7f110002 = 2131820546;
    public static int res_7f110003 = 2131820547;
    public static int res_7f110004 = 2131820548;
    public static int res_7f110005 = 2131820549;
    public static int res_7f110006 = 2131820550;
    public static int res_7f110007 = 2131820551;
    public static int res_7f110008 = 2131820552;
    public static int res_7f110009 = 2131820553;
    public static int res_7f11000d = 2131820557;
    public static int res_7f11000e = 2131820558;
    public static int res_7f110010 = 2131820560;
    public static int res_7f110011 = 2131820561;
    public static int res_7f110012 = 2131820562;
    public static int res_7f110013 = 2131820563;
    public static int res_7f110014 = 2131820564;
    public static int res_7f110015 = 2131820565;
    public static int res_7f110016 = 2131820566;
    public static int res_7f110017 = 2131820567;
    public static int res_7f11001b = 2131820571;
    public static int res_7f11001c = 2131820572;
    public static int res_7f11001e = 2131820574;
    public static int res_7f11001f = 2131820575;
    public static int res_7f110020 = 2131820576;
    public static int res_7f110021 = 2131820577;

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int legacy_soundbar_with_single_surround = R.raw.legacy_soundbar_with_single_surround;
    /**
     * These ids come from R.raw rather than being written out, so they always match whatever
     * values the build assigns to those raw resources.
     */
    public static int legacy_soundbar_with_surrounds = R.raw.legacy_soundbar_with_surrounds;
    public static int soundbar_with_single_surround = R.raw.soundbar_with_single_surround;
    public static int soundbar_with_single_surround_and_subwoofer = R.raw.soundbar_with_single_surround_and_subwoofer;
    public static int soundbar_with_single_surround_and_two_subwoofers = R.raw.soundbar_with_single_surround_and_two_subwoofers;
    public static int soundbar_with_subwoofer = R.raw.soundbar_with_subwoofer;
    public static int soundbar_with_surrounds_and_subwoofer = R.raw.soundbar_with_surrounds_and_subwoofer;
    public static int soundbar_with_surrounds_and_two_subwoofers = R.raw.soundbar_with_surrounds_and_two_subwoofers;
    public static int soundbar_with_two_subwoofers = R.raw.soundbar_with_two_subwoofers;
    public static int soundbar_with_two_surrounds = R.raw.soundbar_with_two_surrounds;
    // END named resource ids
}
