/*
 * Lists the members of a stereo-paired speaker group as Left and Right rows and, when an available
 * row is tapped, loads that member's hardware presets and passes them on in a local broadcast.
 * onAttach reads the group and the other settings from the arguments and asks for a pop back when
 * no group arrives. onListItemClick sets mDeviceIndex and starts loader 3010, whose callbacks show
 * a progress dialog, then hide it, destroy the loader and broadcast the result. The load flag,
 * group and index go into the saved state so an unfinished load restarts after recreation.
 */
package app.preset.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ChannelMode;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;
import com.solrovia.garrabex.speaker.SpeakerViewUtils;

import app.devices.DeviceUtils;
import app.preset2.Preset;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import hardware.SelriFenLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that displays the left/right pairs in a stereo pair setup.
 */
public class SelriFenStereoSelectFragment extends BaseStaticListFragment {
    private static final String CLASS_NAME = "SelriFenStereoSelectFragment";
    /**
     * Saved-state key recording whether the progress dialog was visible, so restoreResultSet can
     * show it again.
     */
    private static final String SAVED_STATE_PROGRESS_DIALOG = "please_wait_dialog";

    /**
     * Group whose members are listed; onAttach clears it and refills it from the arguments, and it
     * is saved and restored with the instance state.
     */
    private DeviceGroup mDevice;
    private Preset mPreset;
    private ProgressDialog mProgressDialog;
    private String mReturnFragmentTag;
    /**
     * Member to load presets for: 0 for a row whose payload is Left, 1 otherwise; the loader reads
     * it when it is created.
     */
    private int mDeviceIndex;
    private int mDeviceColorIndex;
    private boolean mSendMode;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * True from startPresetLoader until the load finishes, marking a load that must be restarted
     * if the fragment is recreated meanwhile.
     */
    private boolean mLoaderInitialized;

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.presetListTheme;
    }

    @Override
    protected String getDataKey() {
        return CLASS_NAME;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String dataKey) {
        super.restoreResultSet(savedInstanceState, dataKey);
        mLoaderInitialized = savedInstanceState.getBoolean("loader_initialized");
        mDevice = (DeviceGroup) savedInstanceState.getSerializable("garrabex_device");
        mDeviceIndex = savedInstanceState.getInt("device_index");
        // A load was running when state was saved, so it is started again with the restored group
        // and index.
        if (mLoaderInitialized && mDevice != null) {
            startPresetLoader(mDevice);
        }
        if (savedInstanceState.getBoolean(SAVED_STATE_PROGRESS_DIALOG, false)) {
            showProgressDialog();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Cleared first so a group from an earlier attach cannot survive when the new arguments
        // lack one.
        mDevice = null;

        Bundle arguments = getArguments();
        if (arguments != null) {
            mDevice = (DeviceGroup) arguments.getSerializable("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device");
            mPreset = (Preset) arguments.getSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset");
            mReturnFragmentTag = arguments.getString("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag", "preset.ui.SelriFenFragment");
            mDeviceColorIndex = arguments.getInt("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_color_index", 0);
            mSendMode = arguments.getBoolean("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", false);
        }

        // With no group there is nothing to list, so a toast is shown and a local broadcast asks
        // for a pop back to mReturnFragmentTag.
        if (mDevice == null) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.no_speaker_found, Toast.LENGTH_SHORT).show();
            popToPresetTag();
        }
    }

    @Override
    protected void saveResultSet(Bundle outState, String dataKey) {
        super.saveResultSet(outState, dataKey);
        outState.putBoolean("loader_initialized", mLoaderInitialized);
        outState.putSerializable("garrabex_device", mDevice);
        outState.putInt("device_index", mDeviceIndex);
        if (mProgressDialog != null) {
            outState.putBoolean(SAVED_STATE_PROGRESS_DIALOG, mProgressDialog.isShowing());
        }
    }

    @Override
    protected List getDummyItems() {
        List<ListItemConfig> listItems = new ArrayList<>();

        if (mDevice != null && mDevice.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && mDevice.getAllNames() != null) {/* only stereo pairs list their members */

            for (int i = 0; i < mDevice.getAllNames().size(); i++) {
                ListItemConfig listItem = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);

                // The colour index wraps by the list size: an index of 7 over a list of 5 picks
                // entry 2.
                int colorResourceId = SpeakerStatusResolver.speakerTypeIdsView
                    .get(mDeviceColorIndex % SpeakerStatusResolver.speakerTypeIdsView.size());
                listItem.setTitle(getDeviceDisplayName(mDevice.getAllNames().get(i)));

                ChannelMode channelMode = mDevice.getChannelModeByName(mDevice.getAllNames().get(i));
                // Any channel mode other than STEREO_LEFT is labelled Right; onListItemClick turns
                // this payload back into the device index.
                listItem.setPayload(channelMode == ChannelMode.STEREO_LEFT ? "Left" : "Right");
                boolean isVersionThree = DeviceUtils.isRegisteredVersionThree(mDevice, i);
                // A member not registered as version three gets the capability error text as its
                // key, the unavailable tint and the clickable flag, which onListItemClick treats
                // as a row to ignore.
                if (!isVersionThree) {
                    listItem.setClickable(true);
                    listItem.setKey(getString(StringResourceIds.no_player_capabilities));// error message
                    colorResourceId = StringIds.unavailableTint;
                }

                // The icon uses the same left test as the payload and is tinted with either the
                // speaker colour or the unavailable tint.
                listItem.setIcon(getTintedIcon(mDevice.getChannelModeByName(mDevice.getAllNames().get(i)) == ChannelMode.STEREO_LEFT ?
                        ResourceIds.stereoLeftIcon : ResourceIds.stereoRightIcon, colorResourceId));
                listItem.setHidden(true);
                listItem.setLoadingState(true, -1);

                listItems.add(listItem);
            }
        }

        return listItems;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog was built on this view's activity, so it is dismissed and dropped here, and
        // the next showProgressDialog builds a new one.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        if (mDevice != null) {
            return mDevice.getSelectedName();
        } else {
            return getResources().getString(StringResourceIds.hardware_preset_title);
        }
    }

    @Override
    protected int getTitleColor() {
        return StringIds.titleColor;
    }

    @Override
    protected Drawable getNavigationIcon() {
        final Drawable resource = ApplicationSingleton.combineResources(getResources(),
            ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.navigationIconTheme), ResourceIds.navigationIcon);

        // mutate gives this drawable its own state, so tinting it does not change other users of
        // the same resource.
        final Drawable wrappedDrawable = DrawableCompat.wrap(resource.mutate());
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getThemedContext(), StringIds.navigationIconTint));

        return wrappedDrawable;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig listItem) {
        // Clickable rows are the unavailable members flagged in getDummyItems, so taps on them do
        // nothing.
        if (listItem.isClickable()) {
            return;
        }
        // The index must be set before the loader starts, because onCreateLoader reads
        // mDeviceIndex when it builds SelriFenLoader.
        mDeviceIndex = listItem.getPayload().equals("Left") ? 0 : 1;
        startPresetLoader(mDevice);
    }

    private Drawable getTintedIcon(int drawableResourceId, int tintResourceId) {
        Drawable mutate = ContextCompat.getDrawable(getThemedContext(), drawableResourceId);
        if (mutate != null) {
            mutate = SpeakerViewUtils.tintDrawable(mutate, ContextCompat.getColor(getThemedContext(), tintResourceId));
            return mutate;
        } else {
            return null;
        }
    }

    private String getDeviceDisplayName(String deviceName) {
        String displayName = "";

        if (mDevice != null) {
            // Only a stereo pair with exactly two names gets an address label: for address A on
            // the right channel the text is "A (Right) " with a trailing space. Other groups show
            // the selected name, and no group gives an empty string.
            if (mDevice.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && mDevice.getAllNames().size() == 2) {
                displayName += mDevice.getAddressByName(deviceName);
                displayName += " (";
                displayName += (mDevice.getChannelModeByName(deviceName) == ChannelMode.STEREO_LEFT ? "Left" : "Right");
                displayName += ") ";
            } else {
                displayName = mDevice.getSelectedName();
            }
        }
        return displayName;
    }

    /**
     * Sends the pop request as a local broadcast carrying mReturnFragmentTag; mBroadcastManager
     * must already be set by onAttach.
     */
    private void popToPresetTag() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", mReturnFragmentTag);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void startPresetLoader(final DeviceGroup device) {
        // Set before initLoader so the flag is already true if state is saved while the load runs.
        mLoaderInitialized = true;
        // initLoader builds a new loader only when none with id 3010 exists and otherwise reuses
        // the existing one, which is why the id is destroyed after each result so the next tap
        // gets a loader for its own index.
        getLoaderManager().initLoader(3010, null, new LoaderManager.LoaderCallbacks() {

            @Override
            public Loader onCreateLoader(final int id, final Bundle args) {
                showProgressDialog();

                // The device and mDeviceIndex are taken at creation, so a reused loader keeps the
                // index it was built with.
                return new SelriFenLoader(getActivity(), device, mDeviceIndex);
            }

            @Override
            public void onLoadFinished(Loader loader, Object data) {
                onLoadFinishedList(loader, (ArrayList) data);
            }

            public void onLoadFinishedList(final Loader loader, ArrayList presets) {
                // The dialog is hidden and the flag cleared before broadcasting, so a state save
                // after this point does not restart the load.
                dismissProgressDialog();
                mLoaderInitialized = false;
                getLoaderManager().destroyLoader(3010);

                // Broadcast select intent
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.preset.ui.hardware_preset_select_fragment");
                intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device", mDevice);
                intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset", mPreset);
                // The return tag sent on is this fragment's own, not mReturnFragmentTag.
                intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag", "preset.ui.SelriFenStereoSelectFragment");
                intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_index", mDeviceIndex);
                intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", mSendMode);
                Bundle extras = new Bundle();
                extras.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_list", presets);
                intent.putExtras(extras);

                mBroadcastManager.sendBroadcast(intent);
            }

            @Override
            public void onLoaderReset(Loader loader) {
            }
        });
    }

    ////////// Progress Dialog Methods //////////////

    private void showProgressDialog() {
        // The dialog is built once and reused until dismissProgressDialog or onDestroyView clears
        // it; show runs on every call.
        if (mProgressDialog == null) { // initialize

            mProgressDialog = new ProgressDialog(getActivity());

            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false); // Prevents the user from canceling the progress dialog in the middle
            // of the process.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes only the first press of the search key by returning true for it;
                    // all other keys are left to the dialog.
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            mProgressDialog.setMessage(getString(StringResourceIds.please_wait));
        }
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        // Does nothing when no dialog exists; otherwise the reference is dropped so the next show
        // builds a fresh dialog.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
