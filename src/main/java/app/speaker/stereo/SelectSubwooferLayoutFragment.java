/*
 * Lets the user pick how many subwoofers the stereo setup uses and routes to the next step from
 * that choice. selectedCount is the single piece of shared state: the popup, tap and long-tap
 * handlers change it, and the list row, the header illustration and proceed all read it. On
 * continue, proceed compares the count with the eligible device count from zoneManager. It then
 * writes the count as the mode, clears device and account, and broadcasts the state either to the
 * confirm step or to device selection. onAttach must run before any handler, because it sets
 * zoneManager, resultTarget and stereoSetup.
 */
package app.speaker.stereo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.tidal.state.ControllerState;

import app.ui.ListItemType;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SelectSubwooferLayoutFragment extends BaseStaticListFragment {
    /**
     * Matches count 0, the value selectedCount starts at, so the first header image agrees with
     * the first row.
     */
    private int defaultIllustrationRes = ResourceIds.noSubwooferLayout;
    /**
     * Index into StereoConstants.modeNames and the value later stored as the mode; the popup sets
     * it to the picked position, taps raise it while another name exists, and long taps lower it
     * to no less than 0.
     */
    private int selectedCount;
    private GarraBexController zoneManager;
    private View headerView;
    private TextView continueButton;
    /**
     * Kept so onDestroyView can dismiss a popup that is still open.
     */
    private ListPopupWindow optionsPopup;
    /**
     * Built on first need and then reused, so repeated warnings show one dialog instead of
     * stacking new ones.
     */
    private AlertDialog subwooferDialog;
    private LocalBroadcastManager resultTarget;
    private ControllerState stereoSetup;
    /**
     * Assigned in bindHeader; every handler that changes the count updates this view.
     */
    private ImageView illustrationView;
    private static String fragmentName = "SelectSubwooferLayoutFragment";

    @Override
    protected int getThemeResId() { return ResourceIdsSetSeven.selectSubwooferLayout; }
    @Override
    protected String getDataKey() { return fragmentName; }
    @Override
    protected int getLayoutId2() { return ResourceIdsSetOne.listWithButton; }
    @Override
    protected boolean shouldUseActionBar() { return true; }
    @Override
    protected CharSequence getSubtitle() { return getString(StringResourceIds.subwooferLayoutTitle); }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState)
    {
        View root = super.createContentView(context, container, savedInstanceState);

        // Add the illustration header above the list
        ListView listView = getListView();
        listView.setDivider(null);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(ResourceIdsSetOne.illustrationHeader, null);
        listView.addHeaderView(headerView, null, false);
        // bindHeader runs here so illustrationView is set before any count handler can use it.
        bindHeader(headerView);
        continueButton = (TextView) root.findViewById(ViewIds.actionButton);
        continueButton.setText(getString(StringResourceIds.nextButtonText));
        continueButton.setOnClickListener(v -> onContinueClicked(v));
        return root;
    }

    private void onContinueClicked(View v)
    {
        proceed();
    }

    private void proceed()
    {
        // If the count is greater than the amount of eligible devices, alert
        // the user that they cannot proceed
        if(selectedCount > zoneManager.getEligibleDeviceCount())
        {
            showSubwooferNeededDialog();
        }
        else
        {
            // Device and account are cleared on every pass, so only a choice made after this step
            // reaches later screens. Example: count 2 with one eligible device shows the dialog
            // and sends nothing; count 1 with one eligible device goes to openNextStep, which
            // picks that device.
            stereoSetup.setMode(selectedCount);
            stereoSetup.setDevice(null);
            stereoSetup.setAccount(null);
            if(selectedCount > 0)
            {
                openNextStep();
            }
            else
            {
                // If this is zero, then we can skip the devices/accounts steps
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_confirm_speaker_fragment");
                // The state goes out under the same extra key that onAttach reads.
                intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", stereoSetup);
                resultTarget.sendBroadcast(intent);
            }
        }
    }

    @Override
    protected void onTextClick(final ListItemConfig item, int position, TextView view)
    {
        Context context = view.getContext();

        // The popup lists every mode name in order, so a row's position equals the subwoofer count
        // it stands for.
        ArrayList items = new ArrayList(Arrays.asList(StereoConstants.modeNames));

        ArrayAdapter adapter = new ArrayAdapter(context, ResourceIdsSetOne.popupListItem, items);

        optionsPopup = new ListPopupWindow(context);
        optionsPopup.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The picked position becomes the count directly; it is checked against eligible
                // devices only on continue, not here.
                selectedCount = position;
                refreshItems();
                optionsPopup.dismiss();
                // Cleared so onDestroyView does not dismiss this popup a second time.
                optionsPopup = null;
                if(getIllustrationRes(selectedCount) != 0)
                {
                    illustrationView.setImageResource(getIllustrationRes(selectedCount));
                }
            }
        });

        optionsPopup.setModal(true);
        optionsPopup.setAnchorView(view);
        optionsPopup.setInputMethodMode(2);
        optionsPopup.setAdapter(adapter);
        // The height is a dp value converted to pixels, so it scales with screen density.
        optionsPopup.setHeight(ApplicationSingleton.dpToPx(StereoConstants.limit));
        optionsPopup.show();
        // The selection is set after show because the popup's list exists only once it is showing;
        // this highlights the current count.
        optionsPopup.setSelection(selectedCount);
    }

    @Override
    protected boolean onTextTouch(final ListItemConfig item, int position, TextView view)
    {
        // Increment stops at the last name; with three names, for example, the count stops at 2.
        if (selectedCount + 1 < StereoConstants.modeNames.length)
        {
            selectedCount++;
            // Unlike the popup, a tap warns at once when the new count exceeds the eligible
            // devices, but it keeps the raised count.
            if(selectedCount > zoneManager.getEligibleDeviceCount())
            {
                showSubwooferNeededDialog();
            }
            // The image changes only for counts that have an illustration, meaning 0, 1 or 2.
            if(getIllustrationRes(selectedCount) != 0)
            {
                illustrationView.setImageResource(getIllustrationRes(selectedCount));
            }
            refreshItems();
        }
        return true;
    }

    @Override
    protected boolean onTextLongClick(ListItemConfig item, int position, TextView view)
    {
        // Decrement stops at 0, so the count never goes negative.
        if(selectedCount - 1 >= 0)
        {
            selectedCount--;
            illustrationView.setImageResource(getIllustrationRes(selectedCount));
            refreshItems();
        }
        return true;
    }

    private boolean canIncrement()
    {
        // Feeds the row's divider flag in getDummyItems: true for every count except 2.
        return selectedCount != 2;
    }

    private boolean canDecrement()
    {
        // Feeds the row's visible flag in getDummyItems: true for every count except 0.
        return selectedCount != 0;
    }

    private void refreshItems()
    {
        // Rebuilds the single row from the current count so its description shows the new mode
        // name.
        setItems2(getDummyItems());
    }

    private void bindHeader(View headerView)
    {
        illustrationView = headerView.findViewById(ViewIds.illustrationImage);
        illustrationView.setImageResource(defaultIllustrationRes);
        TextView tv = headerView.findViewById(ViewIds.illustrationText);
        // This screen shows only the image, so the header text view is hidden.
        tv.setVisibility(View.GONE);
    }

    /**
     * The parameter shadows the field; callers check for a non-zero result before setting the
     * image.
     */
    private int getIllustrationRes(int selectedCount)
    {
        switch(selectedCount)
        {
            case 0:
                return ResourceIds.noSubwooferLayout;
            case 1:
                return ResourceIds.oneSubwooferLayout;
            case 2:
                return ResourceIds.twoSubwooferLayout;
        }

        return 0;
    }

    private void showSubwooferNeededDialog()
    {
        if(subwooferDialog == null)
        {
            AlertDialog.Builder alertDialogBuilder = DialogHelper
                    .createDialogBuilder(getActivity());
            alertDialogBuilder.setTitle(getString(StringResourceIds.subwooferNeededTitle));
            alertDialogBuilder.setMessage(getString(StringResourceIds.subwooferNeededMessage));
            // With cancel disabled, back or an outside tap cannot close the dialog; only the OK
            // button dismisses it.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            subwooferDialog = alertDialogBuilder.create();
        }
        // This check keeps a tap and a continue press from calling show again on a dialog already
        // on screen.
        if(!subwooferDialog.isShowing())
        {
            subwooferDialog.show();
        }
    }

    private void openNextStep()
    {
        // The eligible device count, not the chosen count, decides the route.
        int connectedSubwoofers = zoneManager.getEligibleDeviceCount();
        // If there aren't any subwoofers, error
        switch(connectedSubwoofers)
        {
            case 0:
                showSubwooferNeededDialog();
                break;
            case 1:
                // If there's only one subwoofer, proceed with that one automatically
                stereoSetup.setDevice((DeviceGroup) zoneManager.getEligibleDevices().get(0));
                Intent newIntent = new Intent();
                newIntent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_confirm_speaker_fragment");
                newIntent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", stereoSetup);
                resultTarget.sendBroadcast(newIntent);
                break;
            default:
                // If there's more than one subwoofer, select one
                Intent intent = new Intent("com.solrovia.garrabex.speaker.ui.stereo.stereo_select_device_fragment");
                intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", stereoSetup);
                // A count of 1 sends the one-subwoofer text and image resources, and any other
                // count sends the two-subwoofer ones; for example, count 2 with three eligible
                // devices gets the two-subwoofer extras.
                if(selectedCount == 1)
                {
                    intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_text_for_device_intent_extra", StringResourceIds.oneSubwooferDeviceText);
                    intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_image_for_device_intent_extra", ResourceIds.oneSubwooferDeviceImage);
                }
                else
                {
                    intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_text_for_device_intent_extra", StringResourceIds.twoSubwooferDeviceText);
                    intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_image_for_device_intent_extra", ResourceIds.twoSubwooferDeviceImage);
                }
                resultTarget.sendBroadcast(intent);
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String resultSet)
    {
        super.restoreResultSet(savedInstanceState, resultSet);
        // Reads the flag written in saveResultSet; a missing key reads as false, so no dialog
        // appears. savedInstanceState must be non-null here.
        if(savedInstanceState.getBoolean("subwoofer_needed_dialog_showing", false))
        {
            showSubwooferNeededDialog();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Set before any broadcast can be sent, since proceed and openNextStep use it without a
        // null check.
        resultTarget = LocalBroadcastManager.getInstance(context);
        zoneManager = GarraBexController.getInstance();
        Bundle arguments = getArguments();
        // Same extra key and null check as the confirm screen; without the extra, stereoSetup
        // stays null.
        if (arguments != null && arguments.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra") != null)
        {
            stereoSetup = (ControllerState) arguments.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
        }
    }

    /**
     * Row clicks do nothing; the count changes only through the text click, touch and long-click
     * handlers.
     */
    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item)
    {}

    @Override
    protected void saveResultSet(Bundle out, String resultSet)
    {
        super.saveResultSet(out, resultSet);
        // Persist whether the dialog is showing
        if (subwooferDialog != null)
        {
            // Written only once the dialog exists; otherwise the key is absent and the restore
            // path reads it as false.
            out.putBoolean("subwoofer_needed_dialog_showing", subwooferDialog.isShowing());
        }
    }

    @Override
    protected List getDummyItems() {
        // Build the list
        List items = new ArrayList();
        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_INC_DEC_TEXTBOX);
        item.setTitle(getString(StringResourceIds.subwooferCountTitle));
        // The index must stay within modeNames, which the increment bound and the popup positions
        // ensure.
        item.setDescription(StereoConstants.modeNames[selectedCount]);
        item.setVisible(canDecrement());
        item.setShowDivider(canIncrement());
        items.add(item);
        return items;
    }

    @Override
    public void onDestroyView()
    {
        // The popup and dialog are dismissed with the view so their windows do not outlive it.
        super.onDestroyView();
        if (optionsPopup != null)
        {
            optionsPopup.dismiss();
            optionsPopup = null;
        }
        if (subwooferDialog != null)
        {
            subwooferDialog.dismiss();
            // Nulled so the next view builds a new dialog from the activity it is attached to at
            // that time.
            subwooferDialog = null;
        }
    }
}
