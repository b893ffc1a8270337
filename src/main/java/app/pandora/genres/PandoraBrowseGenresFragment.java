/*
 * Lists the genre categories from the Pandora discovery call and lets the user pick one. A
 * BrowseGenresTask from createBackgroundTask fetches the discovery data in the background. It
 * stores the data in the activity-scoped PandoraCollectionData view model and reports success or
 * failure by local broadcast on the result or start action. toItemList turns the stored categories
 * into one row each, with a station count, and a row click broadcasts the chosen category name.
 * The data lives in the shared view model rather than the saved-state bundle, so createContentView
 * must bind viewModel before the base class builds the list.
 */
package app.pandora.genres;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.solrovia.garrabex.LayoutResourceIds;
import com.solrovia.garrabex.PluralsResourceIds;
import com.solrovia.garrabex.StyleResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.CategoryData;
import com.solrovia.garrabex.sdk.pandora.models.CategoryType;
import com.solrovia.garrabex.sdk.pandora.models.DiscoveryData;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.pandora.PandoraErrorHandler;
import app.pandora.PandoraStatus;
import app.pandora.models.PandoraCollectionData;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.MediumPriorityAsyncTask;

public class PandoraBrowseGenresFragment extends MediaListFragment {


    /**
     * The inflated root is cast to TextView, so the empty_list_text layout's root must be a
     * TextView or this cast fails.
     */
    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View emptyListView = inflater.inflate(LayoutResourceIds.empty_list_text, null, false);
        ((TextView) emptyListView).setText(StringResourceIds.no_genres_found);
        return emptyListView;
    }

    /**
     * The resultSet argument is ignored and rows are built from viewModel.discoveryData instead. A
     * null value there, meaning nothing has been fetched yet, fails the instanceof test and
     * throws. Null categories produce no row.
     */
    @Override
    protected List toItemList(Object resultSet) {
        if (this.viewModel.discoveryData instanceof DiscoveryData) {
            List<ListItemConfig> itemList = new ArrayList<ListItemConfig>();
            DiscoveryData discoveryData = this.viewModel.discoveryData;
            if (discoveryData.getGenreStationsByCategoryDataSet().getCategoriesData() != null
                    && discoveryData.getGenreStationsByCategoryDataSet().getCategoriesData().length > 0) {
                CategoryData[] categoryDataSet = discoveryData.getGenreStationsByCategoryDataSet().getCategoriesData();
                for (CategoryData category : categoryDataSet) {
                    if (category != null) {
                        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                        item.setTitle(category.getName());
                        // A category whose station array is null counts as 0. The count is passed
                        // twice, once to pick the plural form and once as the format argument, so
                        // 1 station and 3 stations get different wording.
                        final int count = category.getGenreStationsData() != null ? category.getGenreStationsData().length : 0;
                        item.setKey(getResources().getQuantityString(PluralsResourceIds.station_count, count, count));
                        itemList.add(item);
                    }
                }
            }
            getListView().setDivider(null);
            return itemList;
        } else {
            throw new IllegalStateException("getListDataSet invoked with a type other than CategoryResultSet");
        }
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * The row title is the category name. It is sent under the same extra key that
     * PandoraGenreStationsFragment reads from its arguments and compares with category names.
     */
    @Override
    protected void onListItemClick(AdapterView parent, View v, int position, long id, ListItemConfig listConfig) {
        /**
         * Send a local broadcast with the name of the selected item.
         */

        Intent genreItemClickIntent = new Intent("com.solrovia.garrabex.pandora.browse_genres_fragment");
        genreItemClickIntent.putExtra("com.solrovia.garrabex.pandora.extra.genre_name", listConfig.getTitle());
        getLocalBroadcastManager().sendBroadcast(genreItemClickIntent);
    }

    /**
     * Offset and limit are ignored because the whole genre list comes from one call, which fits
     * the NoMoreData flag set on success.
     */
    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        return new BrowseGenresTask();
    }

    /**
     * Runs fetchGenres off the main thread and keeps the fetched data in its own field until
     * onPostExecute passes the status to deliverResult on the main thread.
     */
    private class BrowseGenresTask extends MediumPriorityAsyncTask {

        private DiscoveryData discoveryData;

        /**
         * The exception object passed to getDiscoveryData is not read afterward. Only a thrown
         * PandoraException changes the status, to the enum that exception carries.
         */
        protected PandoraStatus fetchGenres(Void... params) {
            try {
                PandoraException exception = new PandoraException();
                discoveryData = PandoraApi.getInstance().getDiscoveryData(CategoryType.GENRE, exception);
            } catch (PandoraException exception) {
                return exception.getPandoraErrorEnum();
            }
            return PandoraStatus.GARRABEX_PANDORA_SUCCESS;
        }

        /**
         * The view model is written before the success broadcast so that receivers find the new
         * data. Any other case, including a success status with null data, sends the status on the
         * start action, where handleTaskStarted reads it.
         */
        protected void deliverResult(PandoraStatus result) {
            // The task completed

            if (result == PandoraStatus.GARRABEX_PANDORA_SUCCESS && discoveryData != null) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(getResultAction());
                viewModel.discoveryData = discoveryData;
                // Marks the list complete so that no further page is requested.
                resultIntent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(resultIntent);
            } else {
                Intent startIntent = new Intent();
                startIntent.setAction(getStartAction());
                startIntent.putExtra("com.solrovia.garrabex.pandora.extra.error_code_enum", result);
                getLocalBroadcastManager().sendBroadcast(startIntent);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because doInBackground only returns fetchGenres' PandoraStatus.
            deliverResult((PandoraStatus) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchGenres((Void[]) params);
        }
    }

    /**
     * Get the default number of items to fetch on a single page.
     *
     * @return default limit to use on a single page
     */
    @Override
    protected int getDefaultLimit() {
        return 0;
    }

    @Override
    protected int getThemeResId() {
        return StyleResourceIds.pandora_theme;
    }

    @Override
    protected String getStartAction() {
        // Despite being the start action, this name marks failure, and deliverResult uses it to
        // report errors.
        return "com.solrovia.garrabex.pandora.browse_genres_result_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.pandora.browse_genres_result_success";
    }

    @Override
    protected String getDataKey() {
        return "PandoraBrowseGenresFragment";
    }

    @Override
    protected Class getViewModelClass() {
        return PandoraCollectionData.class;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // The view model is scoped to the activity, so PandoraGenreStationsFragment gets this same
        // instance and reads the discovery data stored here. It is assigned before super so that
        // the base class can use it.
        PandoraCollectionData viewModel = new ViewModelProvider(requireActivity())
            .get(PandoraCollectionData.class);
        this.viewModel = viewModel;
        return super.createContentView(context, container, savedInstanceState);
    }

    /**
     * Left empty because results survive in the activity-scoped view model, not in the bundle.
     */
    @Override
    protected void saveResultSet(Bundle outState, String key) {
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
    }

    @Override
    protected Object getSavedResultSet() {
        // Null until a fetch succeeds.
        return this.viewModel.discoveryData;
    }

    @Override
    protected int getResultCount(Intent dataIntent) {
        // Returns 0 when the extra is missing or of another type. Otherwise it replaces the view
        // model data and counts category slots including null ones, so categories [A, null, B]
        // report 3 while toItemList builds 2 rows.
        Object resultSet = dataIntent.getSerializableExtra("ResultSet");
        if (!(resultSet instanceof DiscoveryData)) {
            return 0;
        }

        DiscoveryData discoveryData = (DiscoveryData) resultSet;

        this.viewModel.discoveryData = discoveryData;

        return discoveryData.getGenreStationsByCategoryDataSet().getCategoriesData() != null ? discoveryData.getGenreStationsByCategoryDataSet().getCategoriesData().length : 0;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // An intent carrying a non-null error status passes that status, with the API listener, to
        // the error handler. Any other intent only shows a short generic error toast.
        if (intent != null && intent.hasExtra("com.solrovia.garrabex.pandora.extra.error_code_enum") && intent.getSerializableExtra("com.solrovia.garrabex.pandora.extra.error_code_enum") != null) {
            PandoraStatus errorCode = (PandoraStatus) intent.getSerializableExtra("com.solrovia.garrabex.pandora.extra.error_code_enum");
            PandoraErrorHandler.getInstance().notifyError(errorCode, PandoraApi.getInstance().getListener());
        } else {
            // Something was wrong with the initial intent. Tell the user an issue occurred.
            Toast.makeText(getThemedContext(), getString(StringResourceIds.generic_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This should return the subtitle of the widget that is allowed to change.
     */
    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.genres);
    }
    /**
     * Null until createContentView runs, and toItemList, getSavedResultSet and getResultCount all
     * dereference it.
     */
    private PandoraCollectionData viewModel;
}
