/*
 * Runs the subwoofer step as a one-item static list with an increment/decrement text box over
 * SetupOptions.OPTIONS_ONE_TWO, and selectedIndex holds the current option. Tapping the text opens
 * a popup to pick an option directly, a long click steps down and a touch steps up. Each change
 * updates the header icon and rebuilds the item through getDummyItems. The header shows the rear
 * speaker name from the activity-scoped SpeakerSelectionViewModel. The footer button stores the
 * choice in that view model and broadcasts the select-subwoofer action. An open popup is dismissed
 * when the view is destroyed.
 */
package app.alleren.setup;

import android.content.Context;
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

import androidx.appcompat.widget.ListPopupWindow;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.alleren.setup2.SpeakerSelectionViewModel;
import app.setup3.SetupOptions;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subwoofer selection step during setup.  Where the user will select the Home Theater configuration.
 */

public class SelectSubwooferFragment extends BaseStaticListFragment {
    private TextView valueView;
    private ImageView imageView;
    private SpeakerSelectionViewModel viewModel;

    /**
     * Index into OPTIONS_ONE_TWO, starting at 0. The step handlers keep it within the array, and
     * popup positions come from an adapter over the same array.
     */
    private int selectedIndex;

    /**
     * Non-null only while the popup is open; both dismiss paths set it back to null.
     */
    private ListPopupWindow popupWindow;

    private LocalBroadcastManager broadcaster;

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.selectSubwooferSubtitle);
    }

    private void onChooseClick(View view) {
        chooseSubwooferMode();
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.subwooferListLayout;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.alleRenListTheme;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item) {

    }

    @Override
    protected void onTextClick(ListItemConfig item, int position, TextView textView) {
        Context listContext = textView.getContext();
        AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The popup lists the same options in the same order, so the clicked position is
                // used as the index directly.
                selectedIndex = position;
                updateIcon();

                reloadItems();

                popupWindow.dismiss();
                // Cleared so that onDestroyView does not dismiss a popup that is already closed.
                popupWindow = null;
            }
        };

        // The popup's adapter gets its own list built from the option array.
        ArrayList<String> defaults = new ArrayList<>(Arrays.asList(SetupOptions.OPTIONS_ONE_TWO));

        ArrayAdapter<String> options = new ArrayAdapter<>(listContext, ResourceIdsSetOne.popupItemLayout, defaults);
        popupWindow = new ListPopupWindow(listContext);
        popupWindow.setOnItemClickListener(mItemClickListener);

        popupWindow.setModal(true);
        popupWindow.setAnchorView(textView);
        popupWindow.setInputMethodMode(2);
        popupWindow.setAdapter(options);
        // The height is 100 dp converted to pixels.
        popupWindow.setHeight(ApplicationSingleton.dpToPx(100));
        popupWindow.show();
        // Called after show so that the current option is highlighted in the open list.
        popupWindow.setSelection(selectedIndex);
    }

    @Override
    protected boolean onTextLongClick(ListItemConfig item, int position, TextView textView) {
        // Stops at the first option: at index 0 nothing changes, and at index 1 the index becomes
        // 0.
        if (selectedIndex - 1 >= 0) {
            selectedIndex--;
            updateIcon();
            reloadItems();
        }
        // Returns true even when nothing changed, so the long click is always consumed.
        return true;
    }

    @Override
    protected boolean onTextTouch(ListItemConfig item, int position, TextView textView) {
        // Stops at the last option. With two options, index 0 becomes 1 and index 1 stays.
        if (selectedIndex + 1 < SetupOptions.OPTIONS_ONE_TWO.length) {
            selectedIndex++;
            updateIcon();
            reloadItems();
        }
        return true;
    }

    /**
     * canDecrement is false only at index 0, and canIncrement is false only at the last index.
     */
    private boolean canDecrement(int position) {
        return position == 0 ? false : true;
    }

    private boolean canIncrement(int position, int length) {
        return position == length - 1 ? false : true;
    }

    @Override
    protected String getDataKey() {
        return "SelectSubwooferLayoutFragment";
    }

    @Override
    protected View createContentView(Context context, ViewGroup root, Bundle savedInstanceState) {
        View view = super.createContentView(context, root, savedInstanceState);

        ListView listView = this.getListView();
        listView.setDivider(null);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View miniLayoutView = inflater.inflate(ResourceIdsSetOne.subwooferHeaderLayout, null);
        // The header is added as not selectable, so taps on it do not reach onListItemClick.
        listView.addHeaderView(miniLayoutView, null, false);

        TextView textView = view.findViewById(ViewIds.footerButton);
        textView.setText(getString(StringResourceIds.nextButton));
        // The footer button finishes the step through onChooseClick and chooseSubwooferMode.
        textView.setOnClickListener(this::onChooseClick);

        imageView = miniLayoutView.findViewById(ViewIds.layoutImage);
        valueView = miniLayoutView.findViewById(ViewIds.layoutText);

        // Needs viewModel from onCreate and the header views looked up just above.
        updateSummary();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcaster = LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected List getDummyItems() {
        List<ListItemConfig> items = new ArrayList<>();

        ListItemConfig item = new ListItemConfig(ListItemType.HOME_THEATER_LIST_ITEM_TEXT_INC_DEC_TEXTBOX);
        item.setTitle(getString(StringResourceIds.subwooferItemTitle));
        // Both flags follow selectedIndex. At index 0 the divider is shown and the item is set not
        // visible, and at the last index the divider is hidden.
        item.setShowDivider(canIncrement(selectedIndex, SetupOptions.OPTIONS_ONE_TWO.length));
        item.setVisible(canDecrement(selectedIndex));
        // Assumes selectedIndex is within OPTIONS_ONE_TWO, which the step handlers and the popup
        // ensure.
        item.setDescription(SetupOptions.OPTIONS_ONE_TWO[selectedIndex]);
        items.add(item);

        return items;
    }

    //region Utility Methods
    private void updateSummary() {
        // Gives "label: " followed by the rear speaker name, or the label and separator alone when
        // no rear speaker is set.
        String summary = getString(StringResourceIds.rearSpeakersLabel) + ": ";
        if (viewModel.getRearSpeaker() != null) {
            summary += viewModel.getRearSpeaker().getSelectedName();
        }

        valueView.setText(summary);
        // Always resets to the default image, whatever selectedIndex holds when the view is built.
        imageView.setImageResource(R.drawable.subwooferLayoutDefault);
    }

    private void updateIcon() {
        // Only index 1 shows the selected image; every other index shows the default one.
        if (selectedIndex == 1) {
            imageView.setImageResource(R.drawable.subwooferLayoutSelected);
        } else {
            imageView.setImageResource(R.drawable.subwooferLayoutDefault);
        }
    }

    private void reloadItems() {
        // Rebuilding the list lets the item's description, divider and visibility follow the new
        // selectedIndex.
        setItems2(getDummyItems());
    }

    private void chooseSubwooferMode() {
        // The view model receives 2 when index 1 is selected and 1 otherwise, so index 0 gives 1.
        viewModel.setSelectedIndex(selectedIndex == 1 ? 2 : 1);

        Intent intent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer");
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // viewModel stays null without an activity. updateSummary and chooseSubwooferMode read it
        // without a check.
        if (getActivity() != null) {
            viewModel = androidx.lifecycle.ViewModelProviders.of(getActivity()).get(SpeakerSelectionViewModel.class);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a popup still open while the view goes away and clears the reference.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
    //endregion
}
