package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * The genre categories of a discovery answer.
 */
public class CategoriesDataSet implements Serializable {

    private CategoryData[] mCategoriesData;

    public CategoryData[] getCategoriesData() { return mCategoriesData; }

    public void setCategoriesData(CategoryData[] categoriesData) { mCategoriesData = categoriesData; }
}
