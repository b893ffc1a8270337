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
 * becomes an Intent with getActionName() passed to getActionSender().d(). Other items go to the
 * superclass.
 */
public abstract class ShareMenuFragment extends DummyWidgetFragment {

    protected abstract int getMenuResId();

    protected abstract String getActionName();

    @Override
    public boolean D3(final MenuItem menuItem) {
        final int menuItemId = menuItem.getItemId();
        if (menuItemId == ViewIds.action_item) {
            final Intent intent = new Intent();
            intent.setAction(getActionName());
            getActionSender().d(intent);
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
    public void s3(final Menu menu, final MenuInflater inflater) {
        final int menuResId = getMenuResId();
        if (menuResId >= 0) {
            inflater.inflate(menuResId, menu);
        }
    }

}
