package com.solrovia.garrabex;

/**
 * Raw attribute resource ids. Each field holds the number in its own name, and the fields are not
 * final, so they cannot be used as switch case labels.
 */
public abstract class AttrIds {
    public static int id2130771996 = 2130771996;
    public static int id2130771998 = 2130771998;
    public static int id2130772007 = 2130772007;
    public static int id2130772008 = 2130772008;
    public static int id2130772009 = 2130772009;
    public static int id2130772010 = 2130772010;
    public static int id2130772012 = 2130772012;
    public static int id2130772013 = 2130772013;
    public static int id2130772014 = 2130772014;
    public static int id2130772016 = 2130772016;
    public static int id2130772017 = 2130772017;
    public static int id2130772018 = 2130772018;
}
