package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Paging link of a response: the URL of the next page, if any.
 */
public class Link implements Serializable
{
    private static final long serialVersionUID = 20010925911361L;

    private String mNext;

    public Link()
    {}

    public String getNext()
    { return (mNext); }

    public void setNext(String next)
    { mNext = next; }
}
