package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Podcast categories of one response.
 */
public class CategoryDataSet implements Serializable
{
    private static final long serialVersionUID = 8277817191318L;

    private Error[] mErrors;
    private Category[] mCategories;

    public CategoryDataSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public Category[] getCategories()
    { return (mCategories); }

    public void setCategories(Category[] categories)
    { mCategories = categories; }
}
