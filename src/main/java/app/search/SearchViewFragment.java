/*
 * Search screen that keeps the keyboard and a master volume footer in step with whether the
 * more-results view is showing. onAttach gets the LocalBroadcastManager, and onViewCreated finds
 * the SearchView in the action bar's custom view and listens for its focus changes. Both that
 * listener and onQueryChanged go through updateSoftInputMode, which switches the window between
 * resize and no-adjust modes and broadcasts an intent that hides or shows the footer. onAttach
 * must run before any such update, because the broadcast goes through the manager it sets.
 */
package app.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import app.jalsalin.search.MoreSearchResultsFragment;
import app.jalsalin.search.SearchFragment;

public class SearchViewFragment extends SearchFragment
{

    /**
     * Assigned in onViewCreated; stays null when the activity is not an AppCompatActivity or has
     * no support action bar.
     */
    private SearchView searchView;
    /**
     * Obtained in onAttach and used only to send the footer show and hide intents.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager    localBroadcastManager;

    static void applySoftInputMode(SearchViewFragment functionWrapper, boolean forceShow)
    {
        functionWrapper.updateSoftInputMode(forceShow);
    }

    /**
     * With forceShow true it acts only in the more-results state: it shows the keyboard, sets
     * ADJUST_RESIZE and broadcasts the hide-footer action. With forceShow false it always sets
     * ADJUST_NOTHING and broadcasts the show-footer action. It does nothing while the fragment has
     * no activity.
     */
    private void updateSoftInputMode(boolean forceShow)
    {
        if (getActivity() != null)
        {
            // Stays null when forceShow is true outside the more-results state, which is what
            // skips the broadcast below.
            Intent intent = null;
            if (forceShow)
            {
                if (isMoreResultState())
                {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(getView(), InputMethodManager.SHOW_IMPLICIT);
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    intent = new Intent("com.solrovia.garrabex.jalsalin.force_hide_master_volume_footer");

                }
            }
            else
            {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                intent = new Intent("com.solrovia.garrabex.jalsalin.force_show_master_volume_footer");
            }
            if (intent != null)
            {
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity)
        {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar == null)
            {
                // Returning here leaves searchView null and installs no focus listener, so the
                // window mode then changes only through onQueryChanged.
                return;
            }
            // Assumes the custom view exists and holds a SearchView under actionBarSearchView;
            // otherwise this line throws.
            searchView = (SearchView) actionBar.getCustomView().findViewById(ViewIds.actionBarSearchView);
            // isSearchMode always returns false in this class, so this check only asks whether the
            // SearchView already has focus. Even then, the keyboard is shown only in the
            // more-results state.
            if (!isSearchMode() && searchView.hasFocus())
            {
                updateSoftInputMode(true);
            }

            searchView.setOnQueryTextFocusChangeListener(new android.view.View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(android.view.View v, boolean hasFocus)
                {
                    // Gaining focus in the more-results state is the only case that asks for the
                    // keyboard. Losing focus, or any focus change outside that state, restores
                    // ADJUST_NOTHING and shows the footer.
                    if (isMoreResultState())
                    {
                        if (hasFocus)
                        {
                            applySoftInputMode(SearchViewFragment.this, true);
                        }
                        else
                        {
                            applySoftInputMode(SearchViewFragment.this, false);
                        }
                    }
                    else
                    {
                        applySoftInputMode(SearchViewFragment.this, false);
                    }
                }
            });
        }

    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }


    @Override
    protected String getQueryHint()
    {
        return getAttachedContext().getResources().getString(StringResourceIds.searchHint);
    }

    @Override
    protected void onQueryChanged(String queryText)
    {
        super.onQueryChanged(queryText);
        if (getActivity() != null)
        {
            // After the base class handles the query, the window mode is brought in line with the
            // state. Leaving more-results while in ADJUST_RESIZE switches back to ADJUST_NOTHING,
            // and entering more-results while in ADJUST_NOTHING switches to ADJUST_RESIZE. When
            // the mode already matches the state, nothing changes and nothing is broadcast.
            if (!isMoreResultState() && getActivity().getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            {
                updateSoftInputMode(false);
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
            else if (isMoreResultState() && getActivity().getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            {
                updateSoftInputMode(true);
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
    }

    @Override
    protected Fragment newMoreResultFragment()
    {
        Fragment fragment = new MoreSearchResultsFragment();
        Bundle args = new Bundle();
        // This extra tells the more-results fragment it was not opened in search mode, in line
        // with isSearchMode below.
        args.putBoolean("com.solrovia.garrabex.jalsalin.extra.is_search", false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean isSearchMode()
    {
        return false;
    }
}
