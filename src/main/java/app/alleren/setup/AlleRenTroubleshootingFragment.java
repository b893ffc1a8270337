/*
 * Shows the speaker groups that setup could not find, as a list under a header with a setup-type
 * image and a button that opens a support web page. The setup state arrives as a fragment
 * argument, goes to the view model that supplies the missing groups, and is sent on again when the
 * user comes back from the support page, in a broadcast that asks for a new search. A menu item
 * opens a dialog whose positive button broadcasts a move to the intro screen. Whether that dialog
 * is open is kept in the saved state, and onCreate reopens it after recreation.
 */
package app.alleren.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProviders;

import app.setup3.SetupState;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui3.SoundbarUtils;
import app.alleren.setup2.AlleRenSetupDisbandViewModel;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GroupListener;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import java.util.ArrayList;
import java.util.List;

public class AlleRenTroubleshootingFragment extends BaseStaticListFragment {
    private static String TAG = "AlleRenTroubleshootingFragment";
    protected AlleRenSetupDisbandViewModel viewModel;
    private ImageView troubleshootingImage;
    private Button troubleshootingButton;
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;
    private SetupState setup;
    /**
     * True from the moment showTroubleshootingDialog runs until either dialog button clears it.
     */
    private boolean dialogShowing = false;
    /**
     * Key under which saveResultSet stores dialogShowing and onCreate reads it back.
     */
    private String dialogShowingKey = "IsDialogShowing" ;
    private View headerView;
    /**
     * Set when the support page is opened. onResume consumes it once to start a new search.
     */
    private boolean launchSearchPending = false ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
        if (getArguments() != null) {
            // bindHeader reads setup's type, so this fragment expects the "alleRenSetup"
            // argument to be present.
            setup = (SetupState) getArguments().getSerializable("alleRenSetup");
        }

        // The view model is scoped to this fragment and gets setup here, before getDummyItems asks
        // it for the missing groups.
        viewModel = ViewModelProviders.of(this).get(AlleRenSetupDisbandViewModel.class);
        viewModel.setAlleRen(setup);
        if (savedInstanceState != null) {
            // A missing key reads as false, so a saved state without this entry does not reopen
            // the dialog.
            boolean wasDialogShowing = savedInstanceState.getBoolean(dialogShowingKey, false);
            if (wasDialogShowing) {
                this.showTroubleshootingDialog();
            }
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.createContentView(context, parent, savedInstanceState);
        ListView list = getListView();
        list.setDivider(null);

        /* Header of the listView */
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(ResourceIdsSetOne.headerLayout, null);
        // Passing false makes the header unselectable, so taps on it do not count as item clicks.
        list.addHeaderView(headerView, null, false);

        // The button belongs to the fragment layout, not the header. It must be found before
        // bindHeader runs, because bindHeader attaches its click listener.
        troubleshootingButton = view.findViewById(ViewIds.troubleshootingButton);
        troubleshootingButton.setText(getString(StringResourceIds.troubleshootingButtonText));

        bindHeader(headerView);
        return view;
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.layoutTroubleshooting;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both the dialog's positive button and onResume send broadcasts through this manager.
        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(GroupListener.troubleshootingMenu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menuTroubleshooting) {
            showTroubleshootingDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        super.saveResultSet(outState, key);
        outState.putBoolean(dialogShowingKey, dialogShowing);
    }
    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.troubleshootingSubtitle);
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig itemConfig) {

    }

    @Override
    protected boolean shouldShowHomeUp() {
        return false;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeAlleRen;
    }

    @Override
    protected String getDataKey() {
        return TAG;
    }

    @Override
    protected List getDummyItems() {
        List<ListItemConfig> configs = new ArrayList<>();

        viewModel.areAllDevicesFound();

        ListItemConfig config;
        // Each missing group becomes one plain text row titled with its selected name. If no group
        // is missing, the list is empty.
        for (DeviceGroup group : viewModel.getMissingDevices()) {
            config = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
            config.setTitle(group.getSelectedName());
            configs.add(config);
        }

        return configs;
    }

    private void showTroubleshootingDialog() {
        // Set before the dialog is built, so a state save that happens while it is open records it
        // as showing.
        dialogShowing = true;
        SoundbarUtils.showDialog(getActivity(), StringResourceIds.dialogTitle, getString(StringResourceIds.dialogMessage), StringResourceIds.positiveButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogShowing = false;
                        dialog.dismiss();

                        // Only the positive button sends a broadcast, which asks the receiver to
                        // move on to the intro screen.
                        Intent up = new Intent("com.solrovia.garrabex.alleren.action.home_theater_intro");
                        broadcastManager.sendBroadcast(up);
                    }
                }, StringResourceIds.negativeButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogShowing = false;
                        dialog.dismiss();
                    }
                });
    }

    private void openTroubleshootingPage(View v) {
        Uri uri = Uri.parse("http://www.vendor.example/support/trouble_shooting.html");
        ApplicationSingleton.openUri(v.getContext(), uri);
        // The flag is raised after the page opens, so coming back to this fragment triggers the
        // search in onResume.
        launchSearchPending = true;
    }

    private void bindHeader(View view) {
        troubleshootingImage = view.findViewById(ViewIds.headerImage);
        // setup must be non-null here, otherwise the header cannot pick its image.
        int headerImageRes = SoundbarUtils.getSetupResId(setup.getSetupType());
        // A result of 0 means there is no image for this setup type, and the layout's own image
        // stays in place.
        if (headerImageRes != 0) {
            troubleshootingImage.setImageResource(headerImageRes);
        }

        troubleshootingButton.setOnClickListener(v -> openTroubleshootingPage(v));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from the troubleshooting page starts a new search
        if (launchSearchPending) {
            // Cleared first so that each visit to the support page triggers exactly one search.
            launchSearchPending = false;

            Intent upsa = new Intent("com.solrovia.garrabex.alleren.action.home_theater_troubleshooting_searching_fragment");
            Bundle bundle = new Bundle();
            // Same key that onCreate reads from the arguments, so the receiving screen continues
            // with this setup.
            bundle.putSerializable("alleRenSetup", setup);
            upsa.putExtras(bundle);
            broadcastManager.sendBroadcast(upsa);
        }
    }
}
