package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Paging counts of a response.
 */
public class Meta implements Serializable
{
    private static final long serialVersionUID = 15910217312581L;

    private int mOffset;
    private int mLimit;
    private int mTotal;

    public Meta()
    {}

    public int getOffset()
    { return (mOffset); }

    public void setOffset(int offset)
    { mOffset = offset; }

    public int getLimit()
    { return (mLimit); }

    public void setLimit(int limit)
    { mLimit = limit; }

    public int getTotal()
    { return (mTotal); }

    public void setTotal(int total)
    { mTotal = total; }
}
