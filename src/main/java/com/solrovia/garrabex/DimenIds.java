package com.solrovia.garrabex;

/**
 * Public, static and reassignable like ViewIds; values ascend and exceed every ViewIds value.
 */
public abstract class DimenIds
{

    public static int dimen_a = 2131427335;
    public static int dimen_b = 2131427364;
    public static int dimen_c = 2131427367;

}
