/*
 * Shows one fixed entry that opens favorite channels, then a header and one row per Deezer radio
 * category. createBackgroundTask returns a LoadRadioCategoriesTask, which fetches the categories
 * from DeezerServiceFacade and broadcasts them under getResultAction, or broadcasts an error code
 * under getStartAction. getResultCount copies the list from the result intent into categories,
 * which the save, restore and getSavedResultSet methods share, and toItemList turns that list into
 * rows. Row clicks send local broadcasts rather than navigating directly.
 */
package app.deezer.ui2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.RadioCategory;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment class that displays an entry for the favorite channels and the list of radio categories from Deezer.
 */
public class DeezerRadioChannelsFragment extends MediaListFragment {

    /**
     * Last category list taken from a result intent or from saved state; saveResultSet writes it
     * under the data key.
     */
    private ArrayList categories;

    @Override
    protected int getDefaultLimit() {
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

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.deezerTheme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.ui.radio_channels_load_failed";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.ui.radio_channels_load_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerRadioChannelFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.radioChannels);
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(final int offset, final int limit) {
        // Offset and limit are not passed on, and the task's success broadcast sets NoMoreData to
        // true, so the categories arrive as a single page.
        return new LoadRadioCategoriesTask();
    }

    @Override
    protected void handleTaskStarted(final Intent intent) {
        // Shows a short toast with the loading-error string; the intent's contents are not read.
        Toast.makeText(getThemedContext(), getString(StringResourceIds.loadingError), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getResultCount(final Intent intent) {
        // Example: a ResultSet of 4 categories is stored in categories and 4 is returned. With no
        // ResultSet extra the count is 0 and the earlier categories are kept.
        ArrayList result = (ArrayList) intent.getSerializableExtra("ResultSet");
        if (result != null) {
            categories = result;
            return result.size();
        }
        return 0;
    }

    @Override
    protected void restoreResultSet(final Bundle savedInstanceState, final String dataKey) {
        // Reads back the list that saveResultSet wrote under the same key; a missing entry leaves
        // categories null.
        categories = (ArrayList) savedInstanceState.getSerializable(dataKey);
    }

    @Override
    protected void saveResultSet(final Bundle outState, final String dataKey) {
        outState.putSerializable(dataKey, categories);
    }

    @Override
    protected Object getSavedResultSet() {
        return categories;
    }

    @Override
    protected List toItemList(final Object results) {
        List<ListItemConfig> items = new ArrayList<ListItemConfig>();
        int categoriesCount = 0;
        // Null results give an empty list, and an empty category list gives only the favorite
        // entry. Example: 3 categories give 5 items, namely the favorite entry, the RADIOS header
        // and 3 rows.
        if (results != null) {
            // Without getContext() the list comes back empty, even though results were delivered.
            if (getContext() == null) {
                return items;
            }
            ArrayList categoryList = (ArrayList) results;
            categoriesCount = categoryList.size();

            ListItemConfig listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
            listItemConfig.setTitle(getString(StringResourceIds.favoriteChannels));
            listItemConfig.setIcon(ContextCompat.getDrawable(getContext(), ResourceIds.favoriteChannelsIcon));
            // Added first, so this entry sits at position 0, which onListItemClick treats as the
            // favorite channels link.
            items.add(listItemConfig);

            if (categoriesCount > 0) {
                // Add another header for the Radio list
                ListItemConfig listItemHeader = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
                listItemHeader.setTitle(getString(StringResourceIds.radios).toUpperCase(Locale.getDefault()));
                items.add(listItemHeader);

                for (Object categoryObject : categoryList) {
                    RadioCategory category = (RadioCategory) categoryObject;
                    // Null categories are skipped and add no row.
                    if (category != null) {
                        String subtext = category.getRadioCategoryTitle();
                        // The quantity string is chosen by the category's radio count and also
                        // takes that count as its format argument.
                        String title = getResources().getQuantityString(ResourceIdsSetThree.radioCount, category.getListOfRadios().size(), category.getListOfRadios().size());
                        String thumbnailUrl = category.getListOfRadios().get(0).getThumbnailUrl();
                        // The category title becomes the title, the count string the key and the
                        // first radio's thumbnail URL the subtitle. The category itself is the
                        // payload that a click reads back.
                        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT);
                        item.setTitle(subtext);
                        item.setKey(title);
                        item.setSubtitle(thumbnailUrl);
                        item.setPayload(category);
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    @Override
    protected View getEmptyView2(final LayoutInflater inflater) {
        // Inflated without a parent, so the caller decides where the message view is placed.
        TextView emptyMessage = (TextView) inflater.inflate(ResourceIdsSetOne.messageText, null, false);
        emptyMessage.setText(StringResourceIds.radioChannelsEmpty);
        return emptyMessage;

    }

    @Override
    protected void onListItemClick(final AdapterView parent, final View view, final int position, final long id, final ListItemConfig item) {
        if (position == 0) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.solrovia.garrabex.deezer.launch_favorite_channels");
            getLocalBroadcastManager().sendBroadcast(broadcastIntent);
        } else if (item != null && item.getPayload() != null && item.getPayload() instanceof RadioCategory) {
            RadioCategory category = (RadioCategory) item.getPayload();
            final Intent broadcastIntent = new Intent();
            // DeezerRadioContentsFragment reads this same extra key back as a RadioCategory in onCreate.
            broadcastIntent.putExtra("com.solrovia.garrabex.deezer.extra.radio_object", category);
            broadcastIntent.setAction("com.solrovia.garrabex.deezer.launch_radio_channels");
            getLocalBroadcastManager().sendBroadcast(broadcastIntent);
        }
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    /**
     * Task that loads radio categories from Deezer
     */
    private class LoadRadioCategoriesTask extends MediumPriorityAsyncTask {

        /**
         * Written in loadRadioCategories and read in deliverResult from onPostExecute. It keeps
         * its previous value when the SDK call throws.
         */
        private ArrayList radioCategories;

        /**
         * Passes the task result on to {@link #deliverResult(DeezerErrorCode)}.
         */
        @Override
        protected void onPostExecute(final Object result) {
            // doInBackground returns the DeezerErrorCode from loadRadioCategories, which is what
            // this cast expects.
            deliverResult((DeezerErrorCode) result);
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            return loadRadioCategories((Void[]) params);
        }

        /**
         * Calls into the SDK to load the radio categories.
         */
        protected DeezerErrorCode loadRadioCategories(Void... unused) {
            // Starts as success and is replaced only by the error enum of a caught
            // DeezerException.
            DeezerErrorCode deezerError = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;

            try {
                DeezerServiceFacade deezerService = DeezerServiceFacade.getInstance();
                // The cast to ArrayList lets deliverResult put the list into the intent as a
                // Serializable extra.
                radioCategories = (ArrayList) deezerService.getQueue();
            } catch (DeezerException e) {
                e.printStackTrace();
                deezerError = e.getErrorEnum();
            }
            return deezerError;
        }

        /**
         * Broadcasts the loaded categories, or the error code when loading failed.
         */
        protected void deliverResult(DeezerErrorCode resultCode) {

            // On failure the error code is sent under getStartAction, whose action string names a
            // failed load.
            if (resultCode == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", radioCategories);
                intent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.deezer.extra.error_code_enum", resultCode);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
