/*
 * Shows the top-level menu of a media catalogue as a list of text rows and routes taps through
 * local broadcasts. createBackgroundTask starts a LoadMenuTask, which loads all categories off the
 * main thread. If one category is named like the localized favorites string, it also loads that
 * category's entries. Back on the main thread the task broadcasts either the success action,
 * carrying the result set and, when favorites hold anything playable, the favorites request, or
 * the failure action with an error code. getResultCount reads a result intent, keeps its result
 * set for saving and restoring, and rebroadcasts it as the launch action to open favorites
 * directly when the favorite extras are present. toItemList turns each list request into a row,
 * and a tap broadcasts the same launch action with favorite and location flags.
 */
package app.bralavio;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import telretia.BralavioCommonResultSet;
import util.StringUtils;
import bralavio.BralavioBaseFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import telretia.ErrorCode;
import telretia.StationItem;
import telretia.TrackItem;
import telretia.BralavioFacade;
import telretia.BralavioException;
import telretia.BralavioListRequest;

/**
 * Fragment showing the bralaVio main menu.
 */
public class MainMenuFragment extends BralavioBaseFragment {
    /**
     * Returned by getDataKey.
     */
    private static final String DATA_KEY = "MainMenuFragment";
    /**
     * Page size to call BralaVio SDK with.
     */
    private static final int DEFAULT_LIMIT = 20;
    /**
     * Last loaded menu. Set in getResultCount, written to and read from the saved state bundle,
     * and returned by getSavedResultSet.
     */
    private BralavioCommonResultSet resultSet;
    private BralavioFacade bralavioManager;
    /**
     * Both are read from string resources in onAttach. Entry names are compared with them ignoring
     * case, so the menu's names must match the localized strings.
     */
    private String favoriteName;
    private String locationName;

    /**
     * Loads the main menu and the entries of its favorites item in the background.
     */
    private class LoadMenuTask extends MediumPriorityAsyncTask {
        /**
         * Written by fetchMenu in the background and read by deliverResult afterwards.
         */
        List favoriteEntries;
        ArrayList items;
        BralavioListRequest favoriteItem = null;

        /**
         * Cancellation still reports: the background result, an ErrorCode, goes to deliverResult,
         * which also runs the base onPostExecute before broadcasting.
         */
        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because doInBackground only ever returns fetchMenu's ErrorCode.
            deliverResult((ErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchMenu((Void[]) params);
        }

        /**
         * Loads the whole main menu and, if it has a favorites entry, that entry's list as well.
         * Any BralavioException becomes the returned error code; on failure, items and
         * favoriteEntries may be partly set but are only read on SUCCESS.
         */
        protected ErrorCode fetchMenu(Void... params) {
            ErrorCode error = ErrorCode.SUCCESS;
            try {
                // The cast requires getCategories to return an ArrayList.
                items = (ArrayList) bralavioManager.getCategories();
                for (Object entry : items) {
                    if (entry instanceof BralavioListRequest) {
                        BralavioListRequest mEntry = (BralavioListRequest) entry;
                        // The loop never breaks, so if several entries match, the last one wins.
                        // For example, with "Favorites" followed by "FAVORITES", the second is
                        // kept.
                        if ((mEntry.getName() != null) && (mEntry.getName().equalsIgnoreCase(favoriteName))) {
                            favoriteItem = mEntry;
                        }
                    }
                }
                if (favoriteItem != null) {
                    // This is the only extra request, and it is made only when a favorites entry
                    // exists.
                    favoriteEntries = bralavioManager.listSearchResults(favoriteItem);
                }
            } catch (BralavioException e) {
                e.printStackTrace();
                // The exception's code replaces SUCCESS and is handed on to deliverResult.
                error = e.getErrorCode();
            }
            return error;
        }

        protected void deliverResult(ErrorCode error) {
            // The base class's onPostExecute runs before anything is broadcast.
            super.onPostExecute(error);
            Intent intent = new Intent();
            if (error == ErrorCode.SUCCESS) {
                BralavioCommonResultSet loadedSet = new BralavioCommonResultSet();
                loadedSet.setItems(items);
                boolean anyPlayable = false;
                // One TrackItem or StationItem among the favorites is enough. Favorites holding
                // only other types, or none at all, leave the flag false and add no favorite
                // extras.
                if ((favoriteEntries != null) && (favoriteEntries.size() > 0)) {
                    for (Object entry : favoriteEntries) {
                        if (entry instanceof TrackItem || entry instanceof StationItem) {
                            anyPlayable = true;
                            break;
                        }
                    }
                }
                if (anyPlayable) {
                    intent.putExtra("com.solrovia.garrabex.bralavio.extras.is_favorite", anyPlayable);
                    intent.putExtra("com.solrovia.garrabex.bralavio.extras.general_object", favoriteItem);
                }

                // Indicate action and state of result set returned
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", loadedSet);
                // The whole menu arrives in one result, so no further page is signalled.
                intent.putExtra("NoMoreData", true);
            } else {
                // getStartAction returns the main menu's load-failure action, which carries the
                // error code.
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.error_code", error);
            }
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bralavioManager = BralavioFacade.getInstance();
        favoriteName = getString(StringResourceIds.favorites);
        locationName = getString(StringResourceIds.location);
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The cast below requires the inflated layout's root to be a TextView.
        View result = inflater.inflate(ResourceIdsSetOne.emptyListLayout, null, false);
        TextView tv = (TextView) result;
        tv.setText(getString(StringResourceIds.emptyListText));
        return result;
    }

    @Override
    protected List toItemList(Object result) {
        // Only BralavioListRequest entries become rows; other types are skipped. An empty title is
        // shown as "".
        List adapterItems = new ArrayList<ListItemConfig>();
        if (result instanceof BralavioCommonResultSet) {
            // getItems must not return null here.
            ArrayList<Object> listResults = ((BralavioCommonResultSet) result).getItems();
            if (listResults.size() > 0) {
                for (Object mObject : listResults) {
                    if (mObject instanceof BralavioListRequest) {
                        BralavioListRequest listRequest = (BralavioListRequest) mObject;
                        String title = listRequest.getTitle();

                        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                        item.setTitle(StringUtils.isEmpty(title) ? "" : title);
                        item.setData(listRequest);
                        adapterItems.add(item);
                    }
                }
            }
        }
        return adapterItems;
    }

    @Override
    protected Drawable getNavigationIcon() {
        TypedValue menuIconValue = new TypedValue();
        // The resource id behind the navigationIconTint theme attribute is passed, together with
        // the navigationIcon resource, to combineResources to build the icon.
        getThemedContext().getTheme().resolveAttribute(AttrIds2.navigationIconTint, menuIconValue, true);
        int resourceId = menuIconValue.resourceId;
        return ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(getThemedContext(),
                AttrIds2.navigationIcon), resourceId);
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig itemConfig) {
        if ((itemConfig != null) && (itemConfig.getData() != null)) {
            Object entry = itemConfig.getData();
            if (entry instanceof BralavioListRequest) {
                BralavioListRequest mBralavioListRequest = (BralavioListRequest) entry;
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.bralavio.launch_common_list_fragment");
                // The flags come from comparing names while ignoring case. Example: an entry named
                // "favorites" when the string is "Favorites" sets is_favorite true.
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.general_object", mBralavioListRequest);
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.is_favorite", (mBralavioListRequest.getName() != null)
                        && (mBralavioListRequest.getName().equalsIgnoreCase(favoriteName)));
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.is_location", (mBralavioListRequest.getName() != null)
                        && (mBralavioListRequest.getName().equalsIgnoreCase(locationName)));
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int start, int end) {
        return new LoadMenuTask();
    }

    @Override
    protected Object getSavedResultSet() {
        return resultSet;
    }

    @Override
    protected int getDefaultLimit() {
        return DEFAULT_LIMIT;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // The intent passed in is given the load-failure action and broadcast as is.
        intent.setAction("com.solrovia.garrabex.bralavio.load_failure_intent_action");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getResultCount(Intent results) {
        // Only a BralavioCommonResultSet replaces the stored set; otherwise the previous one is
        // kept.
        if (results.getSerializableExtra("ResultSet") instanceof BralavioCommonResultSet) {
            resultSet = (BralavioCommonResultSet) results.getSerializableExtra("ResultSet");
        }

        // Open the favorites list directly when the load reported playable favorites
        if ((results.hasExtra("com.solrovia.garrabex.bralavio.extras.is_favorite")) &&
                (results.hasExtra(
                        "com.solrovia.garrabex.bralavio.extras.general_object"))) {
            // This requires both extras with the flag true. The same intent object is then
            // rebroadcast with the launch action, and the favorite and location flags are
            // recomputed from the request's name, as in onListItemClick.
            if (results.getBooleanExtra("com.solrovia.garrabex.bralavio.extras.is_favorite", false)) {
                results.setAction("com.solrovia.garrabex.bralavio.launch_common_list_fragment");
                BralavioListRequest mBralavioListRequest =
                        (BralavioListRequest) results.getSerializableExtra("com.solrovia.garrabex.bralavio.extras.general_object");
                results.putExtra("com.solrovia.garrabex.bralavio.extras.general_object", mBralavioListRequest);
                results.putExtra("com.solrovia.garrabex.bralavio.extras.is_favorite", (mBralavioListRequest.getName() != null)
                        && (mBralavioListRequest.getName().equalsIgnoreCase(favoriteName)));
                results.putExtra("com.solrovia.garrabex.bralavio.extras.is_location", (mBralavioListRequest.getName() != null)
                        && (mBralavioListRequest.getName().equalsIgnoreCase(locationName)));
                getLocalBroadcastManager().sendBroadcast(results);
            }
        }
        // Always returns 0, whatever the intent carried.
        return 0;
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // A missing key leaves resultSet null.
        resultSet = (BralavioCommonResultSet) savedInstanceState.getSerializable(key);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.mainMenuTheme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.bralavio.main_menu_load_fail_intent_action";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.bralavio.main_menu_load_success_intent_action";
    }

    @Override
    protected String getDataKey() {
        return DATA_KEY;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.mainMenuSubtitle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The shared playback helper is cleared every time this fragment starts; getPlaybackHelper
        // creates it on first use.
        BralavioController.getInstance().getPlaybackHelper().clear();
    }

    @Override
    protected int getSecondaryLayoutId() {
        return 0;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }
}
