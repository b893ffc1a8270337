/*
 * Builds a two-row settings list and handles the logout row. getDummyItems makes the first row
 * show the access token and the second the logout title. A tap on the second row sends a local
 * broadcast that asks for a confirmation dialog, with its texts and the logout task passed as
 * extras. The service facade is fetched in onAttach, so list building and the dialog request rely
 * on the fragment being attached first.
 */
package app.deezer.settings;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ThemeResourceIds;
import com.solrovia.garrabex.deezer.ui.AlertDialogFragment;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;

import java.util.ArrayList;
import java.util.List;

public class DeezerSettingsFragment extends DummyWidgetFragment {

    // Services
    private DeezerServiceFacade deezerManager;

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig itemConfig) {
        // Position 1 is the logout row, by the order getDummyItems adds rows. A tap on the token
        // row at position 0 does nothing, so reordering rows means changing this index.
        if (position == 1) {
            showLogoutDialog();
        }
    }

    @Override
    protected int getThemeResId() {
        return ThemeResourceIds.deezerSettingsTheme;
    }

    @Override
    protected String getDataKey() {
        return "DeezerSettingsFragment";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both getDummyItems and showLogoutDialog read this field, so before attach it is still
        // null.
        deezerManager = DeezerServiceFacade.getInstance();
    }

    @Override
    protected List getDummyItems() {
        List<ListItemConfig> list = new ArrayList<>();
        ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        // The row title is the access token text itself.
        config.setTitle(deezerManager.getAccessToken());
        list.add(config);
        config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        config.setTitle(getString(StringResourceIds.logoutTitle));
        list.add(config);
        return list;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.settingsTitle);
    }

    private void showLogoutDialog() {
        Intent intent = new Intent();
        intent.putExtra("alert_dialog_title", getResources().getString(StringResourceIds.logoutTitle));
        // The message resource is a format string whose first placeholder receives the access
        // token.
        intent.putExtra("alert_dialog_message", String.format(getString(StringResourceIds.logoutMessage), deezerManager.getAccessToken()));
        intent.putExtra("alert_dialog_positive_button_text", getResources().getString(StringResourceIds.confirmButton).toUpperCase());
        intent.putExtra("alert_dialog_negative_button_text", getResources().getString(StringResourceIds.cancelButton));
        intent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.LOGOUT);
        // No dialog is built here: the title, message, button texts and task enum travel as extras
        // on a local broadcast with this action.
        intent.setAction("com.solrovia.garrabex.deezer.launch_alert_dialog");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

}
