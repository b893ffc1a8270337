/*
 * Loads categories one page at a time and lists them, handling the new-release category type
 * differently from the others. The base list fragment gets a CategoryLoadTask, which calls the
 * subclass's fetchCategories and broadcasts either the page with a NoMoreData flag or the error
 * code and Error. getResultCount reads the page back, and storeCategories appends it to the
 * category set in the BrivalorBrowseResults view model. getCategoryType decides whether rows are
 * text-only under a header row or carry artwork, and which action a tapped row is broadcast under.
 */
package app.brivalor.lists;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.ErrorCode;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.Category;
import com.solrovia.garrabex.sdk.brivalor.models.CategoryDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Error;
import com.solrovia.garrabex.sdk.brivalor.models.ImageUtility;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import app.brivalor.data.BrivalorBrowseResults;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.MediumPriorityAsyncTask;
import brivalor.ImageSize;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

@SuppressWarnings("ALL")
public abstract class CategoryListFragment extends MediaListFragment {
    /**
     * Singleton handle assigned in onAttach and open to subclasses.
     */
    protected BrivalorManager brivalorManager;

    /**
     * One page load; the fetched set or the caught Error is kept in fields for deliverResult.
     */
    private class CategoryLoadTask extends MediumPriorityAsyncTask {
        private CategoryDataSet result;
        private Error error;
        private int limit;
        /**
         * Window handed to fetchCategories, which takes offset first and limit second.
         */
        private final int offset;

        public CategoryLoadTask(int limit, int offset) {
            this.limit = limit;
            this.offset = offset;
        }

        @Override
        protected void onPostExecute(Object errorCode) {
            deliverResult((ErrorCode) errorCode);
        }

        protected ErrorCode loadData(Void... params) {
            ErrorCode retCode = ErrorCode.GARRABEX_BRIVALOR_SUCCESS;
            try {
                result = fetchCategories(offset, limit);
            } catch (BrivaLorException e) {
                // The stack trace is printed, then the exception's enum and Error are kept for the
                // failure broadcast.
                e.printStackTrace();
                retCode = e.getErrorEnum();
                error = e.getError();
            }
            return retCode;
        }

        protected void deliverResult(ErrorCode resultCode) {
            if (resultCode == ErrorCode.GARRABEX_BRIVALOR_SUCCESS) {
                Intent loadFinishedIntent = new Intent();
                loadFinishedIntent.setAction(getResultAction());
                loadFinishedIntent.putExtra("ResultSet", result);
                int categoryCount = 0;
                Category[] categories = null;
                // A null result or a null array leaves the count at 0, which makes NoMoreData true
                // before summary or paging is read.
                if (result != null && result.getCategories() != null) {
                    categories = result.getCategories();
                    categoryCount = categories.length;
                }
                // Otherwise NoMoreData is true when the summary total is 0 or when offset plus
                // this page's size equals the total. Example: offset 40, 15 categories and total
                // 55 gives true.
                loadFinishedIntent.putExtra("NoMoreData", (categoryCount == 0 || result.getSummary().getTotal() == 0 || (categoryCount + result.getPaging().getOffset() == result.getSummary().getTotal())));
                getLocalBroadcastManager().sendBroadcast(loadFinishedIntent);
            } else {
                // Failure goes out under getStartAction with the ErrorCode and the Error stored by
                // loadData.
                Intent loadFinishedIntent = new Intent();
                loadFinishedIntent.setAction(getStartAction());
                loadFinishedIntent.putExtra("com.solrovia.garrabex.brivalor.extra.error_code", resultCode);
                loadFinishedIntent.putExtra("com.solrovia.garrabex.brivalor.error", error);
                getLocalBroadcastManager().sendBroadcast(loadFinishedIntent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadData((Void[]) params);
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int limit, int offset) {
        // Arguments arrive as limit, offset and reach fetchCategories as offset, limit.
        return new CategoryLoadTask(limit, offset);
    }

    @Override
    protected int getDefaultLimit() {
        // Number of categories requested per page.
        return 20;
    }

    @Override
    protected void handleTaskStarted(Intent startIntent) {
        // Relabels the base class's intent with the load_failed action and sends it through the
        // local broadcast manager.
        startIntent.setAction("com.solrovia.garrabex.brivalor.load_failed");
        getLocalBroadcastManager().sendBroadcast(startIntent);
    }

    @Override
    protected int getResultCount(Intent resultIntent) {
        int categoryCount = 0;
        // A missing ResultSet means zero results and nothing stored; otherwise the page is merged
        // into the view model first and its own array length is returned.
        CategoryDataSet searchResult = (CategoryDataSet) resultIntent.getSerializableExtra("ResultSet");
        if (searchResult == null) {
            return 0;
        }

        storeCategories(searchResult);
        if (searchResult.getCategories() != null) {
            categoryCount = searchResult.getCategories().length;
        }
        return categoryCount;
    }

    private void storeCategories(CategoryDataSet searchResult) {
        // Appends the new page after the saved categories and takes paging and summary from the
        // new page; with nothing saved yet, the page itself is stored.
        if (getSavedCategories() != null) {
            CategoryDataSet categoryDataSet = new CategoryDataSet();
            categoryDataSet.setCategories(ArrayUtils.addAll(getSavedCategories().getCategories(), searchResult.getCategories()));
            categoryDataSet.setPaging(searchResult.getPaging());
            categoryDataSet.setSummary(searchResult.getSummary());
            setSavedCategories(categoryDataSet);
        } else {
            setSavedCategories(searchResult);
        }
    }

    /**
     * Subclasses fetch one page for the given offset and limit; a thrown BrivaLorException becomes
     * the failure broadcast.
     */
    protected abstract CategoryDataSet fetchCategories(int offset, int limit) throws BrivaLorException;

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View emptyView = inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        // The inflated empty view must be a TextView or this cast throws; its text comes from
        // getHeaderTextResId.
        TextView emptyText = (TextView) emptyView;
        emptyText.setText(getHeaderTextResId());
        return emptyView;
    }

    protected abstract int getHeaderTextResId();

    /**
     * Read by toItemList and onListItemClick; only TYPE_NEW_RELEASE_CATEGORY changes their
     * behaviour.
     */
    protected abstract BrivaLorConstants.CategoryType2 getCategoryType();

    @Override
    protected List toItemList(Object result) {
        List items = new ArrayList();
        // New-release lists start with a text header row that has no payload, so onListItemClick
        // returns early when it is tapped. The header is added even for a null result, so such a
        // list always has at least one row.
        if (getCategoryType() == BrivaLorConstants.CategoryType2.TYPE_NEW_RELEASE_CATEGORY) {
            ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            item.setTitle(getString(StringResourceIds.newReleasesHeader));
            items.add(item);
        }
        if (result != null) {
            CategoryDataSet response = (CategoryDataSet) result;
            Category[] categoryList = response.getCategories();
            int categoryCount = (categoryList != null) ? categoryList.length : 0;
            if (categoryCount > 0) {
                for (Category category : categoryList) {
                    String categoryId = category.getId();
                    String name = category.getTitle();
                    String artworkUrl;
                    ListItemConfig item;
                    // New-release rows are text only; other rows use the art-text layout with the
                    // small image URL as subtitle.
                    if (getCategoryType() == BrivaLorConstants.CategoryType2.TYPE_NEW_RELEASE_CATEGORY) {
                        item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                    } else {
                        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
                        artworkUrl = ImageUtility.getImageUrl(category.getImages(), ImageSize.SMALL);
                        item.setSubtitle(artworkUrl);
                        StringBuilder sb = new StringBuilder();
                        sb.append(" Category id = ").append(categoryId).append(" \t CategoryImageURl = ").append(artworkUrl);
                    }
                    // Both row kinds get the title and the Category payload that a click
                    // broadcasts.
                    item.setTitle(name);
                    item.setPayload(category);
                    items.add(item);
                }
            }
        }
        return items;
    }

    @Override
    protected Object getSavedResultSet() {
        // Returns the accumulated categories held in the view model.
        return getSavedCategories();
    }

    /**
     * Saving and restoring state do nothing here; loaded pages live in the BrivalorBrowseResults view
     * model.
     */
    @Override
    protected void saveResultSet(Bundle savedState, String key) {
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String key) {
    }

    @Override
    protected Class getViewModelClass() {
        return BrivalorBrowseResults.class;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, final ListItemConfig item) {
        // This check also skips the payload-less new-release header row.
        if (item == null || item.getPayload() == null)
        {
            return;
        }

        Category category = (Category) item.getPayload();
        Intent i = new Intent();
        // New-release categories are broadcast with the category_albums_fragment action and the
        // others with featured_playlist; both carry the Category.
        if (getCategoryType() == BrivaLorConstants.CategoryType2.TYPE_NEW_RELEASE_CATEGORY) {
            i.setAction("com.solrovia.garrabex.brivalor.category_albums_fragment");
        } else {
            i.setAction("com.solrovia.garrabex.brivalor.featured_playlist");
        }
        i.putExtra("com.solrovia.garrabex.brivalor.extra.category", category);
        getLocalBroadcastManager().sendBroadcast(i);
    }

    private CategoryDataSet getSavedCategories()
    {
        // The cast holds because getViewModelClass returns BrivalorBrowseResults; categories are kept
        // in its categoryResults field.
        return ((BrivalorBrowseResults)viewModel).categoryResults;
    }

    /**
     * Replaces the saved category set; storeCategories is its only caller here.
     */
    private void setSavedCategories(CategoryDataSet savedCategories)
    {
        ((BrivalorBrowseResults)viewModel).categoryResults = savedCategories;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // brivalorManager stays null until the fragment is attached.
        brivalorManager = BrivalorManager.getInstance();
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.listTheme;
    }
}
