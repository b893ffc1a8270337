/*
 * Lists podcast categories and turns a tapped category into a broadcast for the contents screen. A
 * background task calls JalsaLinManager.getCategories, keeping either the data set or the
 * exception's errors in its fields. It then broadcasts the result action with the set, or the
 * start action with the error code and errors. getResultCount reads the ResultSet extra, which
 * only the success broadcast carries, and appends those categories to the view model's stored set;
 * getSavedResultSet hands that set back. The controller is fetched in onAttach, so the task must
 * not run before the fragment is attached.
 */
package app.iheart.podcasts;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.jalsalin.JalsaLinCatalog;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.MediumPriorityAsyncTask;
import util.ArrayUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.jalsalin.Category;
import com.solrovia.garrabex.sdk.jalsalin.CategoryDataSet;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the podcast categories from JalsaLinManager as plain text rows. The task ignores paging
 * and always fetches the whole category set.
 */
public class JalsaLinPodcastsFragment extends MediaListFragment {

    /** A reference to {@link JalsaLinManager} */
    private JalsaLinManager controller;

    @Override
    protected View getEmptyView2(LayoutInflater inflator) {
        // Inflated with no parent, so the root gets no parent layout params; the cast below
        // requires the layout's root to be a TextView.
        View emptyView = inflator.inflate(ResourceIdsSetOne.layoutEmptyView, null, false);
        ((TextView) emptyView).setText(StringResourceIds.stringEmptyPodcasts);
        return emptyView;
    }

    @Override
    protected List toItemList(Object object) {
        List<ListItemConfig> list = new ArrayList<>();
        // Anything other than a CategoryDataSet, including null, gives an empty list.
        if (object instanceof CategoryDataSet) {
            CategoryDataSet categories = (CategoryDataSet)object;
            Category[] entries = categories.getCategories();
            // A null categories array also gives an empty list, and null entries are skipped, so
            // row positions follow only the non-null categories.
            if (entries != null) {
                for (Category entry : entries) {
                    if (entry != null) {
                        String title = entry.getName();
                        ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                        config.setTitle(title);
                        // The payload keeps the whole Category so onListItemClick can read its id
                        // and name without another lookup.
                        config.setPayload(entry);
                        list.add(config);
                    }
                }
            }
        }
        return list;
    }

    @Override
    protected Drawable getNavigationIcon() {
        return ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.navigationIconAttr), ResourceIds.resourceId2131231314);
    }

    @Override
    protected int getSecondaryLayoutId() {
        return StringResourceIds.stringPodcastsTitle;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View v, int position, long id, ListItemConfig item) {
        // The row is looked up again by position; a missing row or a payload that is not a
        // Category ends the click with no broadcast.
        ListItemConfig configItem = getItemAt(position);
        if (configItem != null) {
            Object payload = configItem.getPayload();
            if (payload instanceof Category) {
                Category category = (Category) payload;

                Intent intent = new Intent();
                // Id and name travel as extras under the contents action, so the receiving screen
                // needs no access to this list.
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.category_id", category.getCategoryId());
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.category_name", category.getName());
                intent.setAction("com.solrovia.garrabex.jalsalin.podcasts_contents_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int pageIdx, int pageSize) {
        // Each load gets a fresh task, because the task's fields hold the outcome of one fetch
        // only.
        return new LoadPodcastsTask();
    }

    @Override
    protected Object getSavedResultSet() {
        // The stored set lives in the view model, which getResultCount keeps up to date.
        return ((JalsaLinCatalog) viewModel).categories;
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeResource;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.jalsalin.podcasts_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.podcasts_success";
    }

    @Override
    protected String getDataKey() {
        return "JalsaLinPodcastsFragment";
    }

    @Override
    protected Class getViewModelClass() {
        return JalsaLinCatalog.class;
    }

    @Override
    protected void handleTaskStarted(Intent broadcast) {
        // The incoming broadcast itself is relabelled with the load_failure action and sent again,
        // so its extras are passed on unchanged.
        broadcast.setAction("com.solrovia.garrabex.jalsalin.load_failure");
        getLocalBroadcastManager().sendBroadcast(broadcast);
    }

    private class LoadPodcastsTask extends MediumPriorityAsyncTask {

        private CategoryDataSet dataSet;

        private com.solrovia.garrabex.sdk.jalsalin.Error[] errors;

        @Override
        protected void onPostExecute(Object resultCode) {
            // The finished task reports its result code: the data set on SUCCESS, else the failure.
            reportResult((JalsaLinErrorCode) resultCode);
        }

        /**
         * Runs on the background thread through doInBackground. On success dataSet is filled; on a
         * JalsaLinException the errors and the exception's own error code are kept instead, and
         * reportResult reads whichever field was set.
         */
        protected JalsaLinErrorCode loadPodcasts(Void... params) {
            try {
                dataSet = controller.getCategories();
            } catch (JalsaLinException e) {
                errors = e.getErrors();
                return e.getJalsaLinErrorEnum();
            }
            return JalsaLinErrorCode.SUCCESS;
        }

        /**
         * On SUCCESS the result action carries dataSet with NoMoreData set to true, since one call
         * returns the whole set. Any other code sends the start action with the code and the saved
         * errors array.
         */
        protected void reportResult(JalsaLinErrorCode errorCode) {
            if (errorCode == JalsaLinErrorCode.SUCCESS) {
                Intent success = new Intent();
                success.setAction(getResultAction());
                success.putExtra("ResultSet", dataSet);
                success.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(success);
            } else {
                Intent fail = new Intent();
                fail.setAction(getStartAction());
                fail.putExtra("com.solrovia.garrabex.jalsalin.error_code", errorCode);
                fail.putExtra("com.solrovia.garrabex.jalsalin.error_object", errors);
                getLocalBroadcastManager().sendBroadcast(fail);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPodcasts((Void[]) params);
        }
    }

    @Override
    protected int getResultCount(Intent broadcast) {
        // New categories are appended to any stored ones. Example: 3 stored and 2 delivered leaves
        // 5 in the view model and returns 2, the count of this delivery only.
        CategoryDataSet resultSet = (CategoryDataSet) broadcast.getSerializableExtra("ResultSet");
        if (((JalsaLinCatalog) viewModel).categories != null) {
            CategoryDataSet combinedSet = new CategoryDataSet();
            Category[] combinedArray = ArrayUtils.concat(((JalsaLinCatalog) viewModel).categories.getCategories(), resultSet.getCategories());
            combinedSet.setCategories(combinedArray);
            ((JalsaLinCatalog) viewModel).categories = combinedSet;
        } else {
            ((JalsaLinCatalog) viewModel).categories = resultSet;
        }
        Category[] temp = resultSet.getCategories();
        // A delivery with a null categories array counts as 0.
        return temp != null ? temp.length : 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The task reads this singleton reference.
        controller = JalsaLinManager.getInstance();
    }

    /**
     * Left empty: the categories survive in the view model rather than in the bundle.
     */
    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {

    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {

    }

    @Override
    protected CharSequence getSubtitle() {
        // Resolved through the themed context so the string follows that context's resources.
        return getThemedContext().getResources().getString(StringResourceIds.stringPodcastsSubtitle);
    }


}
