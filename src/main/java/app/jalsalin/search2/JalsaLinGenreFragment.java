/*
 * Shows a genre list inside the shared media list fragment, loading it in a single pass. A
 * GenreLoadTask calls the subclass's fetchGenres and broadcasts the resulting GenreDataSet under
 * the result action. If fetchGenres throws, it broadcasts an error intent under the start action
 * instead. getResultCount takes the set from an intent's ResultSet extra, stores it in the
 * JalsaLinCatalog view model and returns its size. toItemList turns the set into text rows
 * carrying a GenreItem payload, and a row click broadcasts that genre's id and name under the
 * genre contents action.
 */
package app.jalsalin.search2;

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

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.sdk.jalsalin.Genre;
import com.solrovia.garrabex.sdk.jalsalin.GenreDataSet;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Common parent class for jalsaLin genre lists.
 */
public abstract class JalsaLinGenreFragment extends MediaListFragment {
    /**
     * Row payload holding only the genre's id and name, copied out of a Genre so the click handler
     * can build its broadcast without the data set.
     */
    private static class GenreItem {
        private int id;
        private String name;

        public GenreItem(int id, String name){
            this.id = id;
            this.name = name;
        }

        public int getGenreId() {
            return id;
        }

        public String getGenreName() {
            return name;
        }
    }

    /** Task for retrieving domain data from jalsaLin. */
    private class GenreLoadTask extends MediumPriorityAsyncTask {
        /**
         * Written by loadInBackground and read by deliverResult, so it carries the fetched set
         * between the two steps; it stays null if fetchGenres threw.
         */
        private GenreDataSet genreData;

        protected JalsaLinErrorCode loadInBackground(Void...voids) {
            JalsaLinErrorCode result = JalsaLinErrorCode.SUCCESS;
            try {
                genreData = fetchGenres();
            } catch (JalsaLinException e) {
                e.printStackTrace();
                // A null result is not SUCCESS, so deliverResult takes its error branch and the
                // error code extra it sends is null.
                result = null;
            }

            return result;
        }

        protected void deliverResult(JalsaLinErrorCode result) {
            Intent intent = null;
            if (result == JalsaLinErrorCode.SUCCESS) {
                intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", genreData);
                // NoMoreData is true because each task fetches the full set in one call.
                intent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                intent = new Intent();
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.jalsalin.error_code", result);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((JalsaLinErrorCode) result);
        }

    }

    protected JalsaLinManager jalsaLinManager;

    private String getGenreContentsAction() {
        return "com.solrovia.garrabex.jalsalin.genre_contents_fragment";
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Inflated without a parent, so the layout's root view is returned detached.
        TextView emptyView = (TextView) inflater.inflate(LayoutIds.emptyTextLayout, null, false);
        emptyView.setText(StringResourceIds.emptyText);
        return emptyView;
    }

    /**
     * Returns an empty list when the result set is null, of another type, or has a null genre
     * array; null genres are skipped, so an array of A, null, B gives two rows.
     */
    @Override
    protected List toItemList(Object resultSet) {
        List<ListItemConfig> items = new ArrayList<>();
        if (resultSet instanceof GenreDataSet) {
            GenreDataSet dataSet = (GenreDataSet) resultSet;

            Genre[] genreInfo = dataSet.getGenreInfo();

            if (genreInfo != null) {

                for (Genre genre : genreInfo) {
                    if (genre != null) {
                        String genreName = genre.getGenreName();
                        int id = genre.getGenreId();
                        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                        item.setTitle(genreName);
                        item.setPayload(new GenreItem(id, genreName));
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    @Override
    protected Drawable getNavigationIcon() {
        return ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(getContext(), AttrIds2.navigationIconTintAttr), ResourceIds.navigationIcon);
    }

    @Override
    protected int getSecondaryLayoutId() {
        return StringResourceIds.genreListTitle;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return StyleIds.jalsaLinTheme;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item) {
        if (item != null && item.getPayload() instanceof GenreItem) {
            GenreItem genre = (GenreItem) item.getPayload();

            // The id and name travel as extras under the genre contents action; this method opens
            // nothing itself.
            Intent intent = new Intent();
            intent.putExtra("com.solrovia.garrabex.jalsalin.extra.genre_id", genre.getGenreId());
            intent.putExtra("com.solrovia.garrabex.jalsalin.extra.genre_name", genre.getGenreName());
            intent.setAction(getGenreContentsAction());
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Limit and offset are ignored: every task fetches the whole genre set.
     */
    @Override
    protected PriorityAsyncTask createBackgroundTask(int limit, int offset) {
        return new GenreLoadTask();
    }

    /**
     * Left empty because the last set is kept in the JalsaLinCatalog view model, which
     * getSavedResultSet reads back.
     */
    @Override
    protected void saveResultSet(Bundle outState, String tag) {
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String tag) {
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected Object getSavedResultSet() {
        // getResultCount writes this field whenever an intent carries a GenreDataSet.
        return ((JalsaLinCatalog)viewModel).genres;
    }

    @Override
    protected String getDataKey() {
        return "JalsaLinAbsGenreFragment";
    }

    @Override
    protected Class getViewModelClass() {
        return JalsaLinCatalog.class;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // Reuses the incoming intent with all its extras, changing only its action before
        // broadcasting it locally.
        intent.setAction("com.solrovia.garrabex.jalsalin.load_failure");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getResultCount(Intent intent) {
        // The count is the raw array length, null entries included; it is 0 when the array is null
        // or the extra is not a GenreDataSet.
        int result = 0;
        if (intent.getSerializableExtra("ResultSet") instanceof GenreDataSet) {
            GenreDataSet dataSet = (GenreDataSet) intent.getSerializableExtra("ResultSet");
            ((JalsaLinCatalog)viewModel).genres = dataSet;
            if (dataSet.getGenreInfo() != null) {
                result = dataSet.getGenreInfo().length;
            }
        }

        return result;
    }

    /**
     * Subclasses supply the genre source. It is called from the task's doInBackground, and the
     * task catches any JalsaLinException it throws.
     */
    protected abstract GenreDataSet fetchGenres() throws JalsaLinException;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The field is null until the fragment is attached.
        jalsaLinManager = JalsaLinManager.getInstance();
    }
}
