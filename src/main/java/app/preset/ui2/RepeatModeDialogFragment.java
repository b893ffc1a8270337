/*
 * Shows three radio rows, repeat all, repeat one and repeat off; the row matching the repeatMode
 * field is marked. Tapping a row updates repeatMode and rebuilds the list. OK writes the choice
 * either to the hardware preset data and calls its callback, when hardware data was given, or to
 * PresetRepository for presetId, and then dismisses. The mode and the hardware values come from
 * the arguments on first creation and from the saved result set afterwards, while presetId is
 * always read from the arguments. The dialog has no title bar and spans the screen width.
 */
package app.preset.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.annotation.NonNull;

import app.preset2.PresetRepository;
import app.ui.DummyStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.RepeatMode;

import selrifen.SelriFenData;
import selrifen.PresetListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog with a list of repeat mode choices for a preset or a hardware preset.
 */

public class RepeatModeDialogFragment extends DummyStaticListFragment {
    private RepeatMode repeatMode;
    private long presetId;
    /**
     * Created in onCreate from the activity's application; used only on the non-hardware OK path.
     */
    private PresetRepository presetManager;
    // Hardware preset callback and hardware preset data
    private PresetListener selriFenCallback;
    private SelriFenData selriFenData;


    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.repeatModeDialogTheme;
    }

    @Override
    protected int getLayoutId4() {
        return ResourceIdsSetOne.repeatModeDialogLayout;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState){
        View parent = super.createContentView(context, container, savedInstanceState);

        // Add an OK button to the bottom of the contents
        Button okButton = (Button) parent.findViewById(ViewIds.okButton);
        okButton.setVisibility(View.VISIBLE);

        // The label is upper-cased with the default locale.
        okButton.setText(getString(StringResourceIds.okLabel).toUpperCase());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-null selriFenData selects the hardware preset path;
                // selriFenCallback comes from the same arguments or saved state and is used
                // alongside it.
                if(selriFenData != null) {
                    // Save the changes to Hardware Preset Data and Callback
                    selriFenData.setRepeatState(toRepeatModeValue());
                    // State 1 is what toRepeatModeValue gives for REPEAT_ONE, so choosing repeat
                    // one also clears the shuffle state.
                    if(selriFenData.getRepeatState() == 1) {
                        selriFenData.setShuffleState(0);
                    }
                    selriFenCallback.onPresetChanged();
                }else {
                    // Writes the chosen mode for presetId through setOutputDevice.
                    presetManager.setOutputDevice(presetId, repeatMode);
                    // With repeat one, turn critical listening off
                    if(repeatMode == RepeatMode.REPEAT_ONE){
                        presetManager.setCriticalListeningEnabled(presetId, false);
                    }
                }
                // Dismisses after either path has written its values.
                dismiss();
            }
        });
        return parent;
    }

    @Override
    protected String getDataKey(){
        return "SettingsRepeatModeDialogFragment";
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String suffix){
        super.restoreResultSet(savedInstanceState, suffix);

        // Read back with the same fixed keys that saveResultSet writes; the suffix is not used for
        // these keys.
        repeatMode = (RepeatMode)savedInstanceState.getSerializable("repeat_mode_enum");
        // Hardware preset data and callback
        selriFenData = (SelriFenData) savedInstanceState.getSerializable("hardware_preset_data");
        selriFenCallback = (PresetListener) savedInstanceState.getSerializable("hardware_preset_data_interface");

    }

    @Override
    protected void saveResultSet(Bundle outState, String suffix){
        super.saveResultSet(outState, suffix);
        outState.putSerializable("repeat_mode_enum", repeatMode);
        // Hardware preset data and callback
        outState.putSerializable("hardware_preset_data", selriFenData);
        outState.putSerializable("hardware_preset_data_interface", selriFenCallback);
    }

    /**
     * Return a list of repeat options.
     * @return Repeat options
     */
    @Override
    protected List getDummyItems(){
        List list = new ArrayList();

        ListItemConfig repeatAll = new ListItemConfig(ListItemType.LIST_ITEM_RADIO_BUTTON_TEXT);
        repeatAll.setTitle(getString(StringResourceIds.repeatAllLabel));
        // Marks only the row whose payload equals repeatMode. If repeatMode is null, no row is
        // marked.
        repeatAll.setSticky(repeatMode == RepeatMode.REPEAT_ALL);
        repeatAll.setPayload(RepeatMode.REPEAT_ALL);
        list.add(repeatAll);

        ListItemConfig repeatOne = new ListItemConfig(ListItemType.LIST_ITEM_RADIO_BUTTON_TEXT);
        repeatOne.setTitle(getString(StringResourceIds.repeatOneLabel));
        repeatOne.setSticky(repeatMode == RepeatMode.REPEAT_ONE);
        repeatOne.setPayload(RepeatMode.REPEAT_ONE);
        list.add(repeatOne);

        ListItemConfig repeatOff = new ListItemConfig(ListItemType.LIST_ITEM_RADIO_BUTTON_TEXT);
        repeatOff.setTitle(getString(StringResourceIds.repeatOffLabel));
        repeatOff.setSticky(repeatMode == RepeatMode.REPEAT_OFF);
        repeatOff.setPayload(RepeatMode.REPEAT_OFF);
        list.add(repeatOff);

        return list;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Let the dialog fill the screen width
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Applied in onStart, when the dialog window exists, so the width matches the
                // parent while the height wraps the content.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    private int toRepeatModeValue(){
        int repeatModeValue = 0;
        // Maps the mode to the hardware value: REPEAT_ONE gives 1, REPEAT_ALL gives 2, and
        // REPEAT_OFF or any other mode gives 0.
        switch (repeatMode) {
            case REPEAT_ONE:    // Repeat one
                repeatModeValue = 1;
                break;
            case REPEAT_ALL:
                repeatModeValue = 2;
                break;
            default:
                repeatModeValue = 0;
        }
        return repeatModeValue;
    }

    @Override
    protected void onListItemClickAction(AdapterView parent, View view, int position, long id,
                                         ListItemConfig itemConfig) {
        repeatMode = (RepeatMode)itemConfig.getPayload();
        // Rebuilding the items moves the marked row to the tapped option; nothing is saved until
        // OK.
        setItems(getDummyItems());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        presetManager = new PresetRepository(activity.getApplication());

        Bundle bundle = getArguments();

        // Arguments supply the values only on first creation; after recreation the values from
        // restoreResultSet are kept.
        if(savedInstanceState == null) {
            repeatMode = (RepeatMode)bundle.getSerializable("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.repeat_mode_extra");
            selriFenData = (SelriFenData) bundle.getSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
            selriFenCallback = (PresetListener) bundle.getSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback");
        }

        // presetId is not part of the saved state, so it is read from the arguments every time.
        presetId = bundle.getLong("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.identifier_extra");
    }
}
