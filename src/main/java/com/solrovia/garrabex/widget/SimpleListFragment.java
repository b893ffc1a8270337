package com.solrovia.garrabex.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.solrovia.garrabex.ResourceIdsSetOne;

/**
 * List Fragment for showing a list of items.
 *
 * <p>
 * The adapter is created when data is shown for the first time; later data is
 * inserted into the same adapter.
 * </p>
 *
 * <p>
 * The implementing class must:
 * <ul>
 *     <li>Extend this class and implement the required methods.</li>
 *     <li>Properly handle existence of header and footer view. If they are not provided, then
 *         the position of item should be handled gracefully.</li>
 * </ul>
 * </p>
 */
public abstract class SimpleListFragment extends BaseListFragment {
    private ListAdapter listAdapter;

    @Override
    protected final void updateListView(ListView view, Object data, boolean showToastIfEmpty) {
        // The first data creates and attaches the adapter. Later calls reuse it until onDestroyView clears
        // the field.
        if(listAdapter == null) {
            listAdapter = createAdapter(getContext(), data);
            view.setAdapter(listAdapter);
            // Set once, together with the adapter. Clicks after onDestroyView has cleared the adapter are
            // ignored.
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long thisId) {
                    // Only propagate to the subclass if the list adapter is set.
                    if (listAdapter != null) {
                        handleItemClick(parent, view, position, thisId);
                    }
                }
            });
        } else {
            TaskType reason = getLastTaskReason();
            // After a reload the old rows are cleared first. For any other reason, new data is
            // added to what the adapter already holds.
            if(reason == TaskType.TASK_TYPE_RELOAD) {
                onAdapterReset(listAdapter);
            }
            populateAdapter((BaseAdapter) listAdapter, data);
            ((BaseAdapter)listAdapter).notifyDataSetChanged();
            // Reached only on the reuse path, so the first data set never shows the toast. Reloads
            // never show it either.
            if(showToastIfEmpty && reason != TaskType.TASK_TYPE_RELOAD) {
                int messageId = getListLayoutId();
                // A negative id means there is no message to show.
                if(messageId >= 0) {
                    Toast.makeText(getContext(), messageId, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected int getLayoutId4() {
        return ResourceIdsSetOne.simpleListLayoutId;
    }

    protected ListAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * Method populate the provided adapter.
     * @param existingAdapter Adapter that may have data but needs to be populated with new data.
     * @param data new data that needs to be inserted into the adapter.
     */
    protected abstract void populateAdapter(BaseAdapter existingAdapter, Object data);

    /**
     * <p>
     * Create a new adapter on which data can be inserted and re-populated.
     * The adapter is created again only after it has been released in {@link #onDestroyView()}.
     * </p>
     *
     * @param context Context of the view for which layout is being created.
     * @return Adapter that needs to be used for displaying item.
     */
    protected abstract BaseAdapter createAdapter(Context context, Object data);

    /**
     * Method called when one of the items in the list is clicked.
     *
     * @param adapterView {@link android.widget.AdapterView} where the click happened
     * @param view View with in the adapter where the click was detected.
     * @param adapterViewIndex Position of the clicked item in the list view
     * @param realIndex Position of the clicked item without header views, or -1 if a
     *                  header or footer view was clicked
     * @param id ID of the sub item within the clicked adapter item
     */
    protected abstract void onListItemClick(AdapterView adapterView, View view, int adapterViewIndex, int realIndex, long id);

    /**
     * Method called when adapter needs to be reset ie previous data need to be removed.
     *
     * <p>
     * Called before repopulating the adapter after a reload, and when the adapter is released.
     * </p>
     */
    protected void onAdapterReset(ListAdapter existingAdapter) {}

    /**
     * Method called when adapter is being detached from fragment.
     */
    protected void onAdapterDetaching(ListAdapter adapter) {

    }

    protected final void handleItemClick(AdapterView parent, View view, int position, long thisId) {
        // If the click was over a header or footer view then the position is -1,
        // otherwise it is the position among the adapter items
        int headerCount = getListView().getHeaderViewsCount();
        int footerCount = getListView().getFooterViewsCount();
        int totalCount = getListView().getCount();
        int realPosition = -1;
        // Example: 2 headers, 1 footer and 10 items give a count of 13. Positions 2–11 map to 0–9;
        // positions 0, 1 and 12 stay -1.
        if(position >= headerCount && position < (totalCount - footerCount)) {
            realPosition = position - headerCount;
        }

        onListItemClick(parent, view, position, realPosition, thisId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching comes before reset, and the field is then cleared so the next data creates a
        // fresh adapter.
        if(listAdapter != null) {
            onAdapterDetaching(listAdapter);
            onAdapterReset(listAdapter);
            listAdapter = null;
        }
    }
}
