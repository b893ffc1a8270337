/*
 * Applies the DummyStaticListFragment pattern to MediaListFragment: toItemList returns
 * getDummyItems regardless of its argument. The loading, counting and saving hooks return zero,
 * null or a fresh Object, or do nothing. It also returns -1 for the secondary layout ID and false
 * from shouldAddFooter, and builds an empty placeholder view.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.List;

public abstract class DummyWidgetFragment extends MediaListFragment
{
    @Override
    protected final int getDefaultLimit()
    {
        return 0;
    }

    @Override
    protected final String getResultAction()
    {
        return "com.solrovia.widget.dummy_success";
    }

    @Override
    protected final String getStartAction()
    {
        return "com.solrovia.widget.dummy_fail";
    }

    protected abstract List getDummyItems();

    @Override
    protected final List toItemList(Object object)
    {
        return getDummyItems();
    }

    @Override
    protected final void handleTaskStarted(Intent intent)
    {
    }

    /**
     * Returns null instead of a PriorityAsyncTask.
     */
    @Override
    protected final PriorityAsyncTask createBackgroundTask(int offset, int limit)
    {
        return null;
    }

    @Override
    protected final int getResultCount(Intent intent)
    {
        return 0;
    }

    @Override
    protected final Object getSavedResultSet()
    {
        return new Object();
    }

    /**
     * Overridable, unlike most hooks here; by default nothing is restored or saved.
     */
    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key)
    {
    }

    @Override
    protected void saveResultSet(Bundle outState, String key)
    {
    }

    @Override
    protected final int getSecondaryLayoutId()
    {
        return -1;
    }

    /**
     * Plain placeholder View created from the inflater's context.
     */
    @Override
    protected View getEmptyView2(LayoutInflater layoutInflater)
    {
        return new View(layoutInflater.getContext());
    }

    @Override
    protected final boolean shouldAddFooter()
    {
        return false;
    }
}
