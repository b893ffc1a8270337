/*
 * Lists the media search history as text rows under a header and passes a tapped entry up to the
 * parent fragment. It also offers a menu action that clears the history. The entries come from the
 * MediaBrowser singleton, fetched in onCreate. getDummyItems rebuilds the rows from it on every
 * call, so the list must be set again after the history changes.
 */
package app.search2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.IdResources;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.dialog2.MediaBrowser;
import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.StringReceiver;
import app.ui.StringSelectListener;

public class SearchHistoryFragment extends DummyWidgetFragment implements StringSelectListener {
    /**
     * This is null until onCreate runs, so the row builder and the menu handler depend on onCreate
     * having happened first.
     */
    private MediaBrowser historyStore;

    @Override
    protected String getDataKey() {
        return "MediaSearchHistoryFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        historyStore = MediaBrowser.getInstance();
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig dummyItemConfig) {
        // The clicked row's title text is used directly as the query.
        forwardSearch(dummyItemConfig.getTitle().toString());
    }

    @Override
    public void onStringSelected(String string) {
        // A selected string is added to the history rather than searched.
        historyStore.updateSearchHistory(string);
    }

    @Override
    protected List getDummyItems() {
        List<ListItemConfig> configs = new ArrayList<ListItemConfig>();

        List<String> searchHistory = historyStore.getSearchHistory();
        // The header is added only when there is history. For ["cats", "dogs"] the result is three
        // configs: the header, then "cats", then "dogs". An empty history yields an empty list.
        if (searchHistory.size() > 0) {
            ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
            // The header title is upper-cased using the device's default locale.
            config.setTitle(getString(StringResourceIds.searchHistoryHeader).toUpperCase(Locale.getDefault()));
            config.setCheckable(false);
            configs.add(config);
        }
        for (String historyItem : searchHistory) {
            ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            config.setTitle(historyItem);
            configs.add(config);
        }

        return configs;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The view is inflated with no parent and not attached. The cast below requires the
        // layout's root to be a TextView.
        View emptyView = inflater.inflate(ResourceIdsSetOne.listEmptyText, null, false);
        ((TextView) emptyView).setText(StringResourceIds.searchHistoryEmpty);
        return emptyView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");
        inflater.inflate(ResourceIdsSetTwo.searchHistoryMenu, menu);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.mediaSearchTheme;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == IdResources.clearHistory) {
            // After clearing, the rows are rebuilt; with no history even the header is dropped.
            // Returning true marks the item as handled.
            historyStore.clearSearchHistory();
            setItems2(getDummyItems());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void forwardSearch(String query) {
        Fragment parentFragment = getParentFragment();
        // The parent must implement StringReceiver; otherwise this throws IllegalStateException.
        if (parentFragment instanceof StringReceiver) {
            ((StringReceiver) parentFragment).onStringReceived(query);
        } else {
            throw new IllegalStateException("SearchHistoryFragment should be hosted as a child of" + "a Fragment implementing ISearchProvider");
        }
    }
}
