/*
 * Lists the radios of one Deezer category that arrives in the fragment arguments, without making a
 * network request. onCreate stores the category's title, which is shown as the subtitle, and its
 * radio list. fetchRadios wraps that stored list in a RadioDataSet.
 */
package app.deezer.ui2;

import android.os.Bundle;

import app.deezer.browse.RadioListFragment;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.deezer.models.RadioCategory;
import com.solrovia.garrabex.sdk.deezer.models.RadioDataSet;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Fragment class that displays a list of radios in that category from Deezer.
 */
public class DeezerRadioContentsFragment extends RadioListFragment {

    private String categoryTitle;
    private ArrayList radios;

    @Override
    protected RadioDataSet fetchRadios(int offset) {
        RadioDataSet resultSet = new RadioDataSet();
        // Every call returns the same whole list and only records the offset. For example,
        // fetchRadios(20) still holds all radios, with offset 20.
        resultSet.setRadios(radios);
        resultSet.setOffset(offset);
        return resultSet;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.deezerTheme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.radio_channels_load_failed";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.radio_channels_load_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerRadioContentsFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return categoryTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // When the key is missing or holds another type, categoryTitle and radios stay null.
            Serializable obj = args.getSerializable("com.solrovia.garrabex.deezer.extra.radio_object");
            if (obj instanceof RadioCategory) {
                RadioCategory category = (RadioCategory) args.getSerializable("com.solrovia.garrabex.deezer.extra.radio_object");
                categoryTitle = category.getRadioCategoryTitle();
                radios = (ArrayList) category.getListOfRadios();
            }
        }
    }
}
