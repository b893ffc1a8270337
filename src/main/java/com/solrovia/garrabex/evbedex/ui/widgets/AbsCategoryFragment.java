/*
 * Shows podcast categories as a paged text list and loads them with a nested background task. The
 * fragment supplies its view model class, task class, task data (a Parameter) and task parameter
 * (the EvbeDexService singleton) through overrides. The task fetches one page with
 * getPodcastCategories(limit, offset) and broadcasts an Intent that carries either the
 * CategoryDataSet or the error. Each page that comes back is appended to the CategoryDataSet held
 * in the EvbeDexDataSets view model, and toItemList turns that set into list rows. Tapping a row
 * broadcasts the category's ID and name through the local broadcast manager.
 */
package com.solrovia.garrabex.evbedex.ui.widgets;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexSession;
import com.solrovia.garrabex.sdk.evbedex.models.Category;
import com.solrovia.garrabex.sdk.evbedex.models.CategoryDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;
import com.solrovia.garrabex.widget.ServiceBoundTaskFragment;

import app.evbedex.EvbeDexDataSets;

import java.util.ArrayList;
import java.util.List;

import parameter.Parameter;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ResultListener;
import app.ui.MediumPriorityAsyncTask;

import util.ArrayUtils;

/**
 * A list for displaying categories.
 */
public abstract class AbsCategoryFragment extends ServiceBoundTaskFragment implements AsyncTaskExecutorService.TaskListener {

    /**
     * Page counter used as the offset. It starts at 1, getOffset returns it and getResultCount
     * advances it.
     */
    private int page = 1;
    /**
     * Handed to the loader task as its task data; onAttach creates a fresh one each time the
     * fragment attaches.
     */
    private Parameter loaderState;

    protected ApplicationSingleton settings;
    protected PlayerFacade playbackManager;
    protected EvbeDexService evbeDexManager;

    /**
     * Appends a page to the stored set. With stored [A, B] and incoming [C], a new CategoryDataSet
     * holding the concatenation [A, B, C] replaces the stored one. With nothing stored, the
     * incoming set is stored as is, and a null page leaves the store unchanged.
     */
    private void mergeCategories(CategoryDataSet categories) {
        if (categories != null) {
            if (getCategorySet() != null) {
                CategoryDataSet category = new CategoryDataSet();
                Category[] stations = ArrayUtils.concat(getCategorySet().getCategory(), categories.getCategory());
                category.setCategory(stations);
                setCategorySet(category);
            } else {
                setCategorySet(categories);
            }
        }
    }

    @Override
    protected Class getViewModelClass() {
        return EvbeDexDataSets.class;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.listFragmentTheme;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Inflates without a parent; the cast below needs the layout's root view to be a TextView.
        View view = inflater.inflate(ResourceIdsSetOne.listEmptyView, null, false);
        ((TextView) view).setText(getEmptyTextResId());

        return view;
    }

    /**
     * Subclasses override this to show a different empty-list message.
     */
    protected int getEmptyTextResId() {
        return StringResourceIds.listEmptyText;
    }

    @Override
    protected int getDefaultLimit() {
        // Page size; it matches the 20 that accumulateResult and the task's deliverResult use to
        // decide there is no more data.
        return 20;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected int getOffset() {
        return page;
    }

    /**
     * The cast relies on getViewModelClass returning EvbeDexDataSets, so the view model holds both
     * the category and episode sets.
     */
    protected CategoryDataSet getCategorySet() {
        return ((EvbeDexDataSets) viewModel).category;
    }

    protected void setCategorySet(CategoryDataSet category) {
        ((EvbeDexDataSets) viewModel).category = category;
    }

    @Override
    protected Object getSavedResultSet() {
        return ((EvbeDexDataSets) viewModel).category;
    }

    @Override
    public boolean shouldRetry(String tag, Intent resultSet) {
        resetBackgroundTaskState();

        // Always try the request again
        return true;
    }

    @Override
    public void onTaskCanceled(String tag) {
        resetBackgroundTaskState();
    }

    /**
     * Builds one text row per non-null category, titled with its name and carrying the Category as
     * payload for onListItemClick. A null result or a null array gives an empty list, and [X,
     * null, Y] gives two rows.
     */
    @Override
    protected List toItemList(Object result) {
        ArrayList list = new ArrayList();

        if (result != null) {
            Category[] categories = ((CategoryDataSet) result).getCategory();

            int size = categories != null ? categories.length : 0;
            for (int i = 0; i < size; i++) {
                Category category = categories[i];
                if (category != null) {
                    ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);

                    config.setTitle(category.getName());
                    config.setPayload(category);

                    list.add(config);
                }
            }
        }

        return list;
    }

    @Override
    protected Class getTaskClass() {
        return AsyncCategoryLoaderTask.class;
    }

    @Override
    protected Object getTaskData() {
        // The task's showData casts this object to Parameter.
        return loaderState;
    }

    @Override
    protected AsyncTaskExecutorService.TaskListener getTaskListener() {
        return this;
    }

    @Override
    protected Object getTaskParam() {
        // The task's onDataReceived casts this object to EvbeDexService.
        return EvbeDexService.getInstance();
    }

    @Override
    protected String getTaskKey() {
        return null;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig config) {

        // Only rows whose payload is a Category send a broadcast; other taps do nothing.
        if (config.getPayload() instanceof Category) {
            Category category = (Category) config.getPayload();

            Intent resultIntent = new Intent();
            // Receivers of this action read the category's ID and name from these two extras.
            resultIntent.putExtra("com.solrovia.garrabex.evbedex.extra.category_id", category.getID());
            resultIntent.putExtra("com.solrovia.garrabex.evbedex.extra.category_name", category.getName());
            resultIntent.setAction("com.solrovia.garrabex.radio.category_podcast_Fragment");
            getLocalBroadcastManager().sendBroadcast(resultIntent);
        }
    }

    @Override
    protected void handleTaskStarted(Intent resultIntent) {
        resultIntent.setAction("com.solrovia.garrabex.evbedex_load_failure");
        getLocalBroadcastManager().sendBroadcast(resultIntent);
    }

    @Override
    protected void saveResultSet(Bundle outState, String tag) {

    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String tag) {

    }

    /**
     * Merges the page from the intent's "ResultSet" extra, then returns the page number before
     * advancing it. On the first call it returns 1 and page becomes 2.
     */
    @Override
    protected int getResultCount(Intent resultSet) {
        // Merge current list
        mergeCategories((CategoryDataSet) resultSet.getSerializableExtra("ResultSet"));

        return page++;
    }

    /**
     * Merges a page with a non-null array, sets the offset to getOffset (the page) plus one, and
     * flags noMoreData when the page is short: 20 items leaves it false, 7 sets it true. It
     * returns the item count, or 0 when result is not a CategoryDataSet or its array is null.
     */
    @Override
    public int accumulateResult(String tag, Object result, Intent resultSet, boolean processLeftovers) {
        resetBackgroundTaskState();

        if (result instanceof CategoryDataSet) {
            CategoryDataSet categories = (CategoryDataSet) result;
            if (categories.getCategory() != null) {
                mergeCategories(categories);

                setOffset(getOffset() + 1);

                int size = categories.getCategory().length;

                noMoreData = size < 20 ? true : false;

                return categories.getCategory().length;
            }
        }

        return 0;
    }

    /**
     * Caches the player, settings and service singletons, creates the Parameter, then sets the
     * starting offset from the current page.
     */
    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);

        playbackManager = PlayerFacade.getInstance();

        settings = ApplicationSingleton.getInstance();

        evbeDexManager = EvbeDexService.getInstance();

        loaderState = new Parameter();

        setOffset(page);
    }

    /**
     * Background loader for one page of podcast categories. Its setters only store values:
     * setFailureAction holds the action for error results, showError the action for success results,
     * setPageLimit the limit, setProgress the offset, showData the Parameter, and onDataReceived
     * the service.
     */
    public static class AsyncCategoryLoaderTask extends MediumPriorityAsyncTask implements ResultListener {

        /**
         * Replaced by onDataReceived with the service the fragment supplies as its task parameter.
         */
        private EvbeDexService evbeDexManager = EvbeDexService.getInstance();
        private Parameter parameter;
        private int offset;
        private int limit;

        // Error object for sending back to clients
        private com.solrovia.garrabex.sdk.evbedex.models.Error firstError;

        private CategoryDataSet result;

        private LocalBroadcastManager resultCallback;

        private String successAction;
        private String errorAction;

        @Override
        public void setFailureAction(String action) {
            errorAction = action;
        }

        @Override
        public void setPageLimit(int limit) {
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(Object res) {
            deliverResult((EvbeDexSession) res);
        }

        /**
         * Runs the fetch and maps the outcome to a session code. The code is success unless
         * EvbeDexException is thrown; in that case the exception's enum is returned and its first
         * error is kept for deliverResult.
         */
        protected EvbeDexSession loadCategories(Void... params) {
            EvbeDexSession errorCode = EvbeDexSession.GARRABEX_RADIO_DOT_COM_SUCCESS;

            // Attempt to get categories
            try {
                result = evbeDexManager.getPodcastCategories(limit, offset);
            } catch (EvbeDexException rte) {
                errorCode = rte.getErrorEnum();
                firstError = rte.getFirstError();
            }

            return errorCode;
        }

        @Override
        public void setLoader(LocalBroadcastManager sender) {
            resultCallback = sender;
        }

        @Override
        public void setProgress(int offset) {
            this.offset = offset;
        }

        @Override
        public void showData(Object object) {
            parameter = (Parameter) object;
        }

        @Override
        public void showError(String action) {
            successAction = action;
        }

        @Override
        public void onDataReceived(Object object) {
            evbeDexManager = (EvbeDexService)object;
        }

        /**
         * The returned EvbeDexSession reaches deliverResult through onPostExecute.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadCategories((Void[])objects);
        }

        /**
         * On success it broadcasts the page under successAction with the Parameter's count and
         * enabled flag. NoMoreData is true when the page has fewer than 20 categories or none, so
         * 12 items gives true and 20 gives false. Any other code broadcasts under errorAction with
         * the first error and the code enum.
         */
        protected void deliverResult(EvbeDexSession errorCode) {
            Intent resultIntent = new Intent();

            if (errorCode == EvbeDexSession.GARRABEX_RADIO_DOT_COM_SUCCESS) { // SUCCESS
                resultIntent.setAction(successAction);
                resultIntent.putExtra("ResultSet", result);
                resultIntent.putExtra("com.solrovia.garrabex.evbedex.extra.position", parameter.getCount());
                resultIntent.putExtra("com.solrovia.garrabex.evbedex.extra.is_shuffle", parameter.getEnabled());

                int size = result.getCategory() != null ? result.getCategory().length : 0;
                boolean noMoreData = result != null && result.getCategory() != null
                        && result.getCategory().length < 20
                        || size == 0;

                resultIntent.putExtra("NoMoreData", noMoreData);
            } else { // ERROR
                resultIntent.setAction(errorAction);

                resultIntent.putExtra("com.solrovia.garrabex.evbedex.error_code", firstError);
                resultIntent.putExtra("com.solrovia.garrabex.evbedex.error_code_enum", errorCode);
            }

            // setLoader must have supplied the broadcast manager before this point, since
            // resultCallback is used directly.
            resultCallback.sendBroadcast(resultIntent);
        }
    }
}
