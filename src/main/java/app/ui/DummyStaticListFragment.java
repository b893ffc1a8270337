/*
 * Abstract ItemListFragment whose rows come from getDummyItems rather than from a loaded result:
 * toItemList ignores its argument and returns that list. The hooks for limits, counts, saved
 * results, task start and the background task return zero, a fresh Object or null, or do nothing.
 * Most of these overrides are final, so subclasses mainly supply the items.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.List;

public abstract class DummyStaticListFragment extends ItemListFragment
{

    protected abstract List getDummyItems();

    @Override
    protected final int getDefaultLimit()
    {
        return 0;
    }

    @Override
    protected final int getResultCount(Intent intent)
    {
        return 0;
    }

    /**
     * A new Object is returned on every call.
     */
    @Override
    protected final Object getSavedResultSet()
    {
        return new Object();
    }

    /**
     * Left overridable, unlike most hooks here; by default nothing is restored or saved.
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
    protected View getEmptyView3(LayoutInflater layoutInflater)
    {
        return new View(layoutInflater.getContext());
    }

    /**
     * Fixed action strings, distinct from those in DummyWidgetFragment.
     */
    @Override
    protected final String getResultAction()
    {
        return "com.solrovia.widget.absstaticlistviewadapterfragment_dummy_success";
    }

    @Override
    protected final String getStartAction()
    {
        return "com.solrovia.widget.absstaticlistviewadapterfragment_dummy_fail";
    }

    @Override
    protected final void handleTaskStarted(Intent intent)
    {
    }

    /**
     * -1 is returned where a layout resource ID is expected.
     */
    @Override
    protected final int getListLayoutId()
    {
        return -1;
    }

    @Override
    protected final List toItemList(Object object)
    {
        return getDummyItems();
    }

    /**
     * Returns null rather than a PriorityAsyncTask.
     */
    @Override
    protected final PriorityAsyncTask createBackgroundTask(int offset, int limit)
    {
        return null;
    }
}
