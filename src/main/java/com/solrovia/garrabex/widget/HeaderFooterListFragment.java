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
 * <p>
 * Fragment to show header and footer view with data.
 * </p>
 */
public abstract class HeaderFooterListFragment extends BaseHeaderListFragment {
    private ListAdapter listAdapter;

    protected final void handleItemClick(AdapterView parent, View view, int position, long thisId) {
        // The first row is left out of the position passed to the subclass.
        int forwardingPosition = position - 1;

        int headerCount = getListView().getHeaderViewsCount();
        int footerCount = getListView().getFooterViewsCount();
        int totalCount = getListView().getCount();
        int actualInAdapter = -1;
        // Example: 1 header, no footer and 5 items give a count of 6. Position 1 forwards 0 and 0;
        // position 0 forwards -1 and -1.
        if(position >= headerCount && position < (totalCount - footerCount)) {
            actualInAdapter = position - headerCount;
        }

        onListItemClick(parent, view, forwardingPosition, actualInAdapter, thisId);
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.headerFooterListLayoutId;
    }

    @Override
    protected final void reloadListView(){
        // The adapter is only notified here, not released. The reload later repopulates this same
        // adapter after resetting it in updateListView.
        if(listAdapter != null){
            onAdapterDetaching(listAdapter);
        }

        super.reloadListView();
    }

    /**
     * This method will be called to create the adapter when data is shown for the first time.
     */
    protected abstract BaseAdapter createAdapter(Context context, Object data);

    /**
     * This method will be called for inserting new data into the existing adapter.
     */
    protected abstract void populateAdapter(BaseAdapter existingAdapter, Object data);

    /**
     * Method called when one of the items in the list is clicked.
     *
     * @param adapterView {@link AdapterView} where the click happened
     * @param view View with in the adapter where the click was detected.
     * @param adapterViewIndex Position of the clicked item in the list view, minus one
     * @param realIndex Position of the clicked item without header views, or -1 if a
     *                  header or footer view was clicked
     * @param id ID of the sub item within the clicked adapter item
     */
    protected abstract void onListItemClick(AdapterView adapterView, View view, int adapterViewIndex, int realIndex, long id);

    @Override
    protected final void updateListView(ListView view, Object data, boolean showToastIfEmpty){
        // Same flow as in SimpleListFragment, but this one uses the themed context for both the
        // adapter and the toast.
        if(listAdapter == null) {
            listAdapter = createAdapter(getThemedContext(), data);
            view.setAdapter(listAdapter);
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
            if(reason == TaskType.TASK_TYPE_RELOAD) {
                onAdapterReset(listAdapter);
            }
            populateAdapter((BaseAdapter) listAdapter, data);
            ((BaseAdapter)listAdapter).notifyDataSetChanged();
            if(showToastIfEmpty && reason != TaskType.TASK_TYPE_RELOAD) {
                // A negative id means there is no message to show.
                int messageId = getSecondaryLayoutId();
                if(messageId >= 0) {
                    Toast.makeText(getThemedContext(), messageId, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Method called when adapter needs to be reset ie previous data need to be removed.
     *
     * <p>
     * Called before repopulating the adapter after a reload, and when the adapter is released.
     * </p>
     *
     * @param existingAdapter Adapter which should be reset.
     */
    protected void onAdapterReset(ListAdapter existingAdapter) {}

    /**
     * Method called when adapter is being detached from fragment.
     *
     * @param adapter Adapter that is being detached from fragment.
     */
    protected void onAdapterDetaching(ListAdapter adapter){}

    protected ListAdapter getListAdapter() {
        return listAdapter;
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
