package app.brivalor.fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleResourceIds;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

/**
 * Dummy fragment class for displaying the settings options on the brivalor interface.
 */
public class BrivalorSettingsFragment extends DummyWidgetFragment implements Serializable {

    /**
     * Null until onCreate runs; createListItem dereferences it, so no list item can be built before
     * then.
     */
    private BrivalorManager brivalorSession;

    /**
     * Utility method to create a listItemConfig object with the specified text.
     *
     * @param text the text to set as the listItem title.
     * @return List item configured with the specified text.
     */
    private ListItemConfig createListItem(String text) {
        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        item.setTitle(text);
        // The item's key is the session's access token. A BrivaLorException thrown while building the
        // item is caught in getDummyItems, which then returns an empty list with no sign-out row.
        item.setKey(brivalorSession.getAccessToken());
        return item;
    }

    /**
     * Utility method to construct sign out dialog and launch it through local broadcast manager functionality.
     */
    private void showSignOutDialog() {
        Intent intentAlertDialog = new Intent();
        intentAlertDialog.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_Id", "");
        intentAlertDialog.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_title", getResources().getString(StringResourceIds.sign_out));
        intentAlertDialog.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_message", getResources().getString(StringResourceIds.sign_out_message));
        intentAlertDialog.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_positive_button_text", getResources().getString(StringResourceIds.sign_out));
        intentAlertDialog.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_negative_button_text", getResources().getString(StringResourceIds.cancel));
        // The SIGN_OUT action travels with the intent, so whoever receives the launch action knows
        // which task the dialog stands for.
        intentAlertDialog.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_taskenum", AlertDialogFragment.AlertAction.SIGN_OUT);
        // The dialog is not built here. It exists only if something is registered for this local
        // action.
        intentAlertDialog.setAction("com.solrovia.garrabex.brivalor.launch_alert_dialog");
        getLocalBroadcastManager().sendBroadcast(intentAlertDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything that reads brivalorSession depends on this assignment having run first.
        brivalorSession = BrivalorManager.getInstance();
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * Configures the action bar of the hosting activity before creating the content view.
     */
    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        ActionBar actionBar = null;
        FragmentActivity activity = getActivity();
        // The action bar is only configured when the host is an AppCompatActivity. Any other host,
        // or a missing bar, skips the setup without error.
        if (activity instanceof AppCompatActivity) {
            actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        }

        if (null != actionBar) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        return super.createContentView(context, container, savedInstanceState);
    }

    @Override
    protected String getDataKey() {
        return "BrivaLorSettingsFragment";
    }

    /**
     * This should be the resource id of the theme to use for the content area.
     */
    @Override
    protected int getThemeResId() {
        return StyleResourceIds.brivalor_theme;
    }

    /**
     * This should return the subtitle of the widget that is allowed to change.
     */
    @Override
    protected CharSequence getSubtitle() {
        return "Settings";
    }

    /**
     * This should return a {@link java.util.List} of {@link ListItemConfig}s to display.
     */
    @Override
    protected List getDummyItems() {
        Resources resources = getResources();
        List<ListItemConfig> itemList = new ArrayList<ListItemConfig>();
        try{
            // This list has exactly one entry, the sign-out row.
            itemList.add(createListItem(resources.getString(StringResourceIds.sign_out)));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return itemList;
    }

    /**
     * Function that is ran when a list item is clicked.
     *
     * @param adapterView The listview/gridview that was clicked.
     * @param view        The view that was clicked.
     * @param index       The index of the list that was clicked
     * @param id
     * @param config      The config of the list item that was clicked.
     */
    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int index, long id, ListItemConfig config) {
        // Every click opens the sign-out dialog whatever the index, which holds only while the
        // list has a single row.
        showSignOutDialog();
    }
}
