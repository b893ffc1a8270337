/*
 * Settings screen built on DummyWidgetFragment that shows a single text item for logging out.
 * Tapping that item does not log out directly. It sends an in-process local broadcast that asks an
 * alert-dialog handler to show a confirmation carrying the LOGOUT action. getDummyItems builds the
 * list, and onListItemClick maps the tapped position back to an action, so both must keep the same
 * item order. No list state is saved or restored.
 */
package ixsavex.account;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVex;
import com.solrovia.garrabex.ixsavex.ui.AlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

public class IxsaVexSettingsFragment extends DummyWidgetFragment {
    @Override
    protected CharSequence getSubtitle()
    {
        return getString(StringResourceIds.settingsSubtitle);
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater)
    {
        TextView emptyView;
        (emptyView = (TextView)inflater.inflate(ResourceIdsSetOne.emptyViewLayout, null, false)).setText(StringResourceIds.emptyListText);
        return emptyView;
    }

    @Override
    protected List getDummyItems()
    {
        ArrayList items = new ArrayList();
        ListItemConfig logoutItem;
        (logoutItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT)).setTitle(getResources().getString(StringResourceIds.logoutItemTitle));
        items.add(logoutItem);
        return items;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item)
    {
        // Position 0 is the only item getDummyItems builds, and any other position falls through
        // and is ignored, so a new item also needs a case here at the same index.
        switch(position)
        {
            case 0:
                showLogoutDialog();
                return;
        }
    }

    @Override
    protected int getThemeResId()
    {
        return ResourceIdsSetSeven.settingsTheme;
    }

    @Override
    protected String getDataKey()
    {
        return "IxsaVexSettingsFragment";
    }

    /**
     * Left empty, like saveResultSet, because the list holds only the fixed logout item, which
     * getDummyItems rebuilds from resources each time.
     */
    @Override
    protected void restoreResultSet(Bundle bundle, String key)
    {
    }

    @Override
    protected void saveResultSet(Bundle bundle, String key)
    {
    }

    @Override
    protected Drawable getNavigationIcon()
    {
        return getResources().getDrawable(ResourceIds.navigationIcon);
    }

    @Override
    protected boolean shouldUseActionBar()
    {
        return true;
    }

    private void showLogoutDialog()
    {
        Intent intent;
        (intent = new Intent()).putExtra("alert_dialog_title", getResources().getString(StringResourceIds.logoutDialogTitle));
        // The message resource is used as a format pattern with the signed-in email from the
        // IxsaVex singleton as its only argument, so a %s in the pattern is replaced by that
        // address.
        intent.putExtra("alert_dialog_message", String.format(getResources().getString(StringResourceIds.logoutDialogMessage), new Object[]
                {
                        IxsaVex.getInstance().getEmail()
                }));
        intent.putExtra("alert_dialog_positive_button_text", getResources().getString(StringResourceIds.dialogPositiveButton).toUpperCase());
        intent.putExtra("alert_dialog_negative_button_text", getResources().getString(StringResourceIds.dialogNegativeButton).toUpperCase());
        intent.putExtra("alert_dialog_taskenum", AlertDialogFragment.AlertAction.LOGOUT);
        // The action string and the alert_dialog_* extra keys form the contract with the dialog
        // receiver, and LocalBroadcastManager delivers it only inside this app's process.
        intent.setAction("com.solrovia.garrabex.ixsavex.alert_dialog_fragment");
        this.getLocalBroadcastManager().sendBroadcast(intent);
    }
}
