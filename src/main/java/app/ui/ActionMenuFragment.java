/*
 * Gives a MediaListFragment subclass an options menu with a single broadcasting item, the subclass
 * naming the menu resource and the action string.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.solrovia.garrabex.ViewIds;

/**
 * Inflates getMenuResId(), adding nothing when it is negative. The ViewIds.action_item entry
 * becomes an Intent with getActionName() passed to getLocalBroadcastManager().sendBroadcast(). Other items go to the
 * superclass.
 */
public abstract class ActionMenuFragment extends MediaListFragment {

    /**
     * Zero and positive ids are inflated; a negative id leaves this fragment contributing no
     * items.
     */
    protected abstract int getMenuResId();

    protected abstract String getActionName();

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int menuItemId = menuItem.getItemId();
        if (menuItemId == ViewIds.action_item) {
            final Intent intent = new Intent();
            intent.setAction(getActionName());
            getLocalBroadcastManager().sendBroadcast(intent);
            // True consumes the selection; the broadcast Intent carries only the action, with no
            // extras or target.
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this opt-in the framework never calls onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        final int menuResId = getMenuResId();
        if (menuResId >= 0) {
            inflater.inflate(menuResId, menu);
        }
    }

}
