/*
 * Adds an options menu to an AdapterPagerFragment whose action item sends a local broadcast.
 * onAttach fetches the LocalBroadcastManager for the context, onViewCreated opts into the menu and
 * onCreateOptionsMenu inflates the subclass's resource. Choosing ViewIds.action_item broadcasts an
 * Intent carrying only getActionName() as its action.
 */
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
     * Obtained in onAttach. onOptionsItemSelected uses it without a check, so menu actions need onAttach to have run.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager actionSender;

    /**
     * A negative id adds no items; zero and above are inflated.
     */
    protected abstract int getMenuResId();

    protected abstract String getActionName();

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int menuItemId = menuItem.getItemId();
        if (menuItemId == ViewIds.action_item) {
            final Intent intent = new Intent();
            intent.setAction(getActionName());
            actionSender.sendBroadcast(intent);
            // True consumes the selection; any other item goes to the superclass.
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);
        // Fetched again on each attach, from the context being attached to.
        actionSender = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        final int menuResId = getMenuResId();
        if (menuResId >= 0) {
            inflater.inflate(menuResId, menu);
        }
    }

}
