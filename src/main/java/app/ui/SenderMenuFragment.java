package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.solrovia.garrabex.ViewIds;

/**
 * Provides functionality around the menu corresponding with a {@link Fragment}.
 */
public abstract class SenderMenuFragment extends AdapterPagerFragment {

    /**
     * Obtained in m3. D3 uses it without a check, so menu actions need m3 to have run.
     */
    private t0.a_2 actionSender;

    protected abstract int getMenuResId();

    protected abstract String getActionName();

    @Override
    public boolean D3(final MenuItem menuItem) {
        final int menuItemId = menuItem.getItemId();
        // Only this item is handled here: it becomes an Intent whose action is getActionName().
        if (menuItemId == ViewIds.action_item) {
            final Intent intent = new Intent();
            intent.setAction(getActionName());
            actionSender.d(intent);
            return true;
        } else {
            return super.D3(menuItem);
        }
    }

    @Override
    public void O3(final View view, final Bundle savedInstanceState) {
        super.O3(view, savedInstanceState);
        B4(true);
    }

    @Override
    public void m3(final Context activity) {
        super.m3(activity);
        actionSender = t0.a_2.b(activity);
    }

    @Override
    public void s3(final Menu menu, final MenuInflater inflater) {
        final int menuResId = getMenuResId();
        // A negative id adds no items.
        if (menuResId >= 0) {
            inflater.inflate(menuResId, menu);
        }
    }

}
