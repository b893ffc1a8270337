/*
 * Shows a read-only summary of the stereo setup passed in the fragment arguments and lets the user
 * confirm it. onAttach takes the ControllerState from the arguments. getDummyItems turns it into
 * title and value rows, and the illustration header picks its image from the state's mode. The
 * confirm button sends a local broadcast that carries the same state object under the same extra
 * key it was read from. When the arguments hold no state, the list is empty and the header gets
 * image value 0.
 */
package app.speaker.stereo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import java.util.ArrayList;
import java.util.List;

import app.tidal.state.ControllerState;

import app.ui.ListItemType;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;

public class ConfirmStereoSetupFragment extends BaseStaticListFragment {
    /**
     * Also returned as the data key, so it identifies this screen's data to the base list
     * fragment.
     */
    public static String fragmentName = "ConfirmStereoSetupFragment";
    /**
     * Stays null until onAttach finds the extra, and both getDummyItems and getModeImageRes check
     * for null before using it.
     */
    private ControllerState stereoSetup;
    private View headerView;
    private TextView setupButton;

    @Override
    protected int getThemeResId() { return ResourceIdsSetSeven.confirmStereoSetup; }
    @Override
    protected String getDataKey() { return fragmentName; }
    @Override
    protected int getLayoutId2() { return ResourceIdsSetOne.listWithButton; }
    @Override
    protected boolean shouldUseActionBar() { return true; }
    @Override
    protected CharSequence getSubtitle() { return getString(StringResourceIds.confirmStereoTitle); }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState)
    {
        View root = super.createContentView(context, container, savedInstanceState);

        // Add the illustration header above the list
        ListView listView = getListView();
        // With the divider removed, the summary rows and the header read as one block.
        listView.setDivider(null);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(ResourceIdsSetOne.illustrationHeader, null);
        // The false flag makes the header unselectable, so taps on the illustration are not
        // handled as list item clicks.
        listView.addHeaderView(headerView, null, false);
        setupButton = (TextView) root.findViewById(ViewIds.actionButton);
        setupButton.setText(getString(StringResourceIds.confirmButtonText));
        // The click only forwards to openThreeSpeakerSetup, which broadcasts the state unchanged.
        setupButton.setOnClickListener(v -> onSetupClicked(v));
        // Fill in the header
        bindHeader(headerView);
        return root;
    }

    /**
     * Summary rows are display only, so row clicks do nothing.
     */
    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item)
    {}

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Bundle args = getArguments();
        // If the key is missing or maps to null, stereoSetup keeps its previous value, which is
        // null on the first attach.
        if(args != null && args.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra") != null)
        {
            stereoSetup = (ControllerState) args.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
        }
        new StringBuilder().append("onAttach() - ").append(stereoSetup);
    }

    @Override
    protected List getDummyItems()
    {
        List items = new ArrayList();

        if(stereoSetup != null)
        {
            // Each row carries a fixed title and the selected name as its key; the zone and source
            // rows always appear once a state is present.
            ListItemConfig zone = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            zone.setTitle(getString(StringResourceIds.zoneItemTitle));
            zone.setKey(stereoSetup.getZone().getSelectedName());
            items.add(zone);

            ListItemConfig station = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            station.setTitle(getString(StringResourceIds.sourceItemTitle));
            station.setKey(stereoSetup.getSource().getSelectedName());
            items.add(station);

            // SelectSubwooferLayoutFragment clears device and account before it routes onward and
            // sets only a device when exactly one is eligible, so a zero-subwoofer setup shows two
            // rows here and that one-device case shows three.
            if(stereoSetup.getDevice() != null)
            {
                ListItemConfig subwoofer = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                subwoofer.setTitle(getString(StringResourceIds.deviceItemTitle));
                subwoofer.setKey(stereoSetup.getDevice().getSelectedName());
                items.add(subwoofer);
            }

            if(stereoSetup.getAccount() != null)
            {
                ListItemConfig account = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                account.setTitle(getString(StringResourceIds.accountItemTitle));
                account.setKey(stereoSetup.getAccount().getSelectedName());
                items.add(account);
            }
        }
        return items;
    }

    private void openThreeSpeakerSetup()
    {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_mode_three_setup_fragment");
        // The state travels under the same key onAttach reads, so the next screen can unpack it
        // the same way.
        intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", stereoSetup);
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    private void onSetupClicked(View v)
    {
        openThreeSpeakerSetup();
    }

    private void bindHeader(View headerView)
    {
        // Bind the mode image
        ImageView imageView = headerView.findViewById(ViewIds.illustrationImage);
        imageView.setImageResource(getModeImageRes());
        // Bind the message
        StringBuilder builder = new StringBuilder();
        // The header text is only the mode label followed by a colon, for example "Label:".
        builder.append(getString(StringResourceIds.stereoModeLabel)).append(":");
        ((TextView)headerView.findViewById(ViewIds.illustrationText)).setText(builder.toString());
    }

    private int getModeImageRes()
    {
        if(stereoSetup != null)
        {
            // The mode is the subwoofer count that SelectSubwooferLayoutFragment stores with
            // setMode, so 0, 1 and 2 map to the matching layout illustrations and any other value
            // falls through to 0.
            switch(stereoSetup.getMode())
            {
                case 0:
                    return ResourceIds.noSubwooferLayout;
                case 1:
                    return ResourceIds.oneSubwooferLayout;
                case 2:
                    return ResourceIds.twoSubwooferLayout;
            }
        }
        return 0;
    }
}
