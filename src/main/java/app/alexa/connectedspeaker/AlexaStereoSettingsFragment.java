/*
 * Shows the settings screen for a group of speakers, listing each speaker of a stereo pair and the
 * sign-in, skill, troubleshooting and debug rows that apply to it. onAttach reads the serialized
 * DeviceGroup and a color index from the arguments and snapshots the controller's flags.
 * getDummyItems turns that state into the list, and it is rebuilt whenever the view model delivers
 * debug info. Row clicks navigate by sending local broadcasts. Sign-out runs as a chain: a confirm
 * dialog, then a loader that removes the pairing, then a sign-out loader, then a broadcast that
 * pops back to the tag "AlexaFragment".
 */
package app.alexa.connectedspeaker;

import androidx.appcompat.app.AlertDialog;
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
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;

import alexa.DeviceInfoViewModel;
import alexa.endpoints.AlexaEndpoints;
import alexa.loader.AlexaConnectedSpeakerSignOutAsyncTaskLoader;
import alexa.stereo.DeleteStereoPairLoader;

import app.toast.OperationToaster;
import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ChannelMode;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;
import com.solrovia.garrabex.speaker.SpeakerViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * List rendering, the view model and setItems2 come from the base class. This class only supplies
 * the rows and reacts to clicks, using state captured in onAttach.
 */
public class AlexaStereoSettingsFragment extends DummyWidgetFragment {
    /**
     * The two loader ids must differ because the removal loader and the sign-out loader run back
     * to back on the same LoaderManager.
     */
    private static final int LOADER_ID_SIGN_OUT = 2030;
    private static final int LOADER_ID_REMOVE_PAIR = 2002;
    /**
     * Payload strings tag each row so onListItemClick can switch on them. They must stay distinct
     * from each other and from the Left and Right tags.
     */
    private static final String LIST_ITEM_3PDA_SIGN_OUT = "list_item_3pda_sign_out";
    private static final String LIST_ITEM_3PDA_SIGN_IN = "list_item_3pda_sign_in";
    private static final String LIST_ITEM_ENABLE_GARRABEX_SKILL = "list_item_enable_garrabex_skill";
    private static final String LIST_ITEM_REMOTE_VOICE_CONTROL_NOT_WORKING = "list_item_remote_voice_control_not_working";
    private static final String LIST_ITEM_3PDA_DEBUG_INFO = "list_item_3pda_debug_info";
    private static final String LIST_ITEM_PROGRESS = "list_item_progress_bar";

    /**
     * Used both as the payload of a speaker row and as switch cases in onListItemClick, so the row
     * payload alone decides which side is opened.
     */
    private static final String FRAGMENT_TAG_LEFT = "Left";
    private static final String FRAGMENT_TAG_RIGHT = "Right";
    private GarraBexController controller;
    private DeviceGroup device;
    /**
     * Kept at zero or above so the modulo in getDummyItems always yields a valid list index.
     */
    private int colorIndex;
    /**
     * The three flags are read once in onAttach. If a controller call throws, that flag and the
     * ones after it keep their earlier value, which is false on a fresh instance.
     */
    private boolean supportsAlexa;
    private boolean signedIn;
    private boolean voiceControlNotWorking;
    /**
     * Set to true while the pairing-removal loader runs and cleared when it finishes.
     */
    private boolean signingOut;
    /**
     * Shared with DeleteStereoPairLoader and OperationToaster so the toaster can report on the
     * same operation. It is recreated with -1 for each removal.
     */
    private AtomicInteger loaderId;
    private LocalBroadcastManager navigator;
    /**
     * Filled by the view model observer and read at indexes 0 to 3. While it is null, a progress
     * row stands in for the debug rows.
     */
    private String[] debugInfo;
    /**
     * Created lazily and set back to null on hide, so the next showProgress builds a fresh dialog.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        controller = GarraBexController.getInstance();
        navigator = LocalBroadcastManager.getInstance(context);

        // Cleared first so a re-attach without arguments does not keep a device from an earlier
        // attach.
        device = null;
        final Bundle arguments = getArguments();
        if (arguments != null) {
            device = (DeviceGroup) arguments.getSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
            colorIndex = arguments.getInt("com.solrovia.garrabex.alexa.extra.garrabex_device_color_index_arg", 0);
            // A stored value of -3, for example, becomes 0, so the modulo in getDummyItems never
            // receives a negative index.
            if (colorIndex < 0) {
                colorIndex = 0;
            }
        }

        // With no device, the screen shows a toast and pops back. The flags stay false, so any
        // list built afterwards has no rows.
        if (device == null) {
            Toast.makeText(getActivity().getApplicationContext(),
                    StringResourceIds.noDeviceMessage, Toast.LENGTH_SHORT).show();
            popToAlexaFragment();
            return;
        }

        try {
            supportsAlexa = device.hasAutoConnectDevice();
            signedIn = controller.isAlexaAuthorized(device);
            voiceControlNotWorking = controller.isVoiceControlNotWorking(device);
        } catch (DeviceGroup.ControllerException e) {
            // ignore
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        // Falls back to a default string while no device is set, for example when onAttach found
        // no argument.
        if (device != null) {
            return device.getSelectedName();
        } else {
            return requireContext().getResources().getString(StringResourceIds.defaultSubtitle);
        }
    }

    @Override
    protected Class getViewModelClass() {
        return DeviceInfoViewModel.class;
    }

    @Override
    protected List getDummyItems() {
        final List<ListItemConfig> items = new ArrayList<>();

        // Speaker rows are built only for a stereo-paired group whose name list exists. Any other
        // mode goes straight to the voice-assistant section.
        if (device != null && device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && device.getAllNames() != null) {
            // Makes sure the section header is added once, just before the first speaker row.
            boolean alreadyDisplayed = false;
            for (int deviceIndex = 0; deviceIndex < device.getAllNames().size(); deviceIndex++) {
                if (!alreadyDisplayed) {
                    alreadyDisplayed = true;

                    ListItemConfig stereoHeaderItem = new ListItemConfig(
                        ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                    stereoHeaderItem.setCheckable(false);
                    stereoHeaderItem.setTitle(getString(
                        StringResourceIds.stereoSpeakersHeader).toUpperCase(Locale.getDefault()));
                    items.add(stereoHeaderItem);
                }
                ListItemConfig settingsItem = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);
                // Wraps the color index around the palette size. With colorIndex 5 and four
                // entries, the index is 5 % 4 = 1.
                int index = colorIndex % SpeakerStatusResolver.speakerTypeIdsView.size();

                int colorId = SpeakerStatusResolver.speakerTypeIdsView.get(index);
                settingsItem.setTitle(buildDeviceTitle(device.getAllNames().get(deviceIndex)));
                // A channel of STEREO_LEFT maps to the Left tag. Every other channel mode maps to
                // Right.
                settingsItem.setPayload(device.getChannelModeByName(device.getAllNames().get(deviceIndex)) == ChannelMode.STEREO_LEFT ? FRAGMENT_TAG_LEFT : FRAGMENT_TAG_RIGHT);

                try {
                    // An unreachable speaker is marked clickable, which onListItemClick treats as
                    // "ignore the tap", and is drawn in the unreachable color. A speaker that is
                    // reachable but not ready only gets a subtitle.
                    if (!device.isReachable(deviceIndex)) {
                        settingsItem.setClickable(true);
                        settingsItem.setKey(getString(StringResourceIds.unreachableText));
                        colorId = StringIds.unreachableSpeakerColor;
                    } else if (!controller.isSpeakerReady(device, deviceIndex)) {
                        settingsItem.setKey(getString(StringResourceIds.notReadyText));
                    }

                    // Picks the left or right icon from the channel mode and tints it with
                    // colorId. If a controller call throws before this, the row is still added,
                    // just without an icon.
                    settingsItem.setIcon(buildSpeakerIcon(
                        device.getChannelModeByName(device.getAllNames().get(deviceIndex)) ==
                            ChannelMode.STEREO_LEFT ?
                            ResourceIds.speakerLeftIcon :
                            ResourceIds.speakerRightIcon, colorId));
                } catch (DeviceGroup.ControllerException e) {
                    e.printStackTrace();
                }

                // Every speaker row is marked hidden.
                settingsItem.setHidden(true);

                items.add(settingsItem);
            }
        }

        // The whole voice-assistant section, header included, appears only when the device
        // supports it.
        if (supportsAlexa) {
            ListItemConfig alexaHeaderItem = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
            alexaHeaderItem.setCheckable(false);
            alexaHeaderItem.setTitle(getString(StringResourceIds.alexaSectionHeader).toUpperCase(Locale.getDefault()));
            items.add(alexaHeaderItem);

            // When signed in, the list shows either the skill row or the troubleshooting row,
            // never both, and always shows the sign-out row between them.
            if (signedIn) {
                if (!voiceControlNotWorking) {
                    ListItemConfig enableGarrabexSkillItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                    enableGarrabexSkillItem.setTitle(getString(StringResourceIds.enableSkillTitle));
                    enableGarrabexSkillItem.setKey(getString(StringResourceIds.enableSkillSubtitle));
                    enableGarrabexSkillItem.setPayload(LIST_ITEM_ENABLE_GARRABEX_SKILL);
                    items.add(enableGarrabexSkillItem);
                }

                ListItemConfig signOffItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                signOffItem.setTitle(getString(StringResourceIds.signOutLabel));
                signOffItem.setKey(getString(StringResourceIds.signOutSubtitle));
                signOffItem.setPayload(LIST_ITEM_3PDA_SIGN_OUT);
                items.add(signOffItem);

                if (voiceControlNotWorking) {
                    ListItemConfig remoteVoiceControlNotWorkingItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                    remoteVoiceControlNotWorkingItem.setTitle(getString(StringResourceIds.voiceControlTitle));
                    remoteVoiceControlNotWorkingItem.setKey(getString(StringResourceIds.voiceControlSubtitle));
                    remoteVoiceControlNotWorkingItem.setPayload(LIST_ITEM_REMOTE_VOICE_CONTROL_NOT_WORKING);
                    items.add(remoteVoiceControlNotWorkingItem);
                }

                // Debug rows appear only when isProduction() returns true. Until the observer
                // delivers data, a single progress row stands in for them.
                if (AlexaEndpoints.isProduction()) {
                    if (debugInfo != null) {
                        ListItemConfig debugItem1 = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
                        // Reads indexes 0 to 3 of debugInfo, so the array from the view model must
                        // hold at least four entries.
                        debugItem1.setTitle("Stage Info [" + debugInfo[0] + "]");
                        debugItem1.setPayload(LIST_ITEM_3PDA_DEBUG_INFO);
                        items.add(debugItem1);

                        ListItemConfig debugItem2 = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                        debugItem2.setTitle("Email Info [" + debugInfo[1] + "]");
                        debugItem2.setPayload(LIST_ITEM_3PDA_DEBUG_INFO);
                        items.add(debugItem2);

                        ListItemConfig debugItem3 = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
                        debugItem3.setTitle("UserId Info [" + debugInfo[2] + "]");
                        debugItem3.setPayload(LIST_ITEM_3PDA_DEBUG_INFO);
                        items.add(debugItem3);

                        ListItemConfig debugItem4 = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
                        debugItem4.setTitle("Token Info [" + debugInfo[3] + "]");
                        debugItem4.setPayload(LIST_ITEM_3PDA_DEBUG_INFO);
                        items.add(debugItem4);
                    } else {
                        ListItemConfig progressItem = new ListItemConfig(ListItemType.LIST_ITEM_INDETERMINATE_PROGRESSBAR);
                        progressItem.setPayload(LIST_ITEM_PROGRESS);
                        items.add(progressItem);
                    }
                }
            } else {
                // When not signed in, sign-in is the only row under the header.
                ListItemConfig signInItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                signInItem.setTitle(getString(StringResourceIds.signInTitle));
                signInItem.setKey(getString(StringResourceIds.signInSubtitle));
                signInItem.setPayload(LIST_ITEM_3PDA_SIGN_IN);
                items.add(signInItem);
            }
        }

        return items;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.stereoSettingsTheme;
    }

    @Override
    protected String getDataKey() {
        // Key the base class uses to identify this screen's data.
        return "AlexaConnectedSpeakerStereoSettingFragment";
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected Drawable getNavigationIcon() {
        // mutate() gives this drawable its own state, so the tint below does not change other
        // users of the same resource.
        Drawable initialDrawable = ApplicationSingleton.getDrawable(getResources(),
            ApplicationSingleton.resolveThemeResourceId(requireContext(), AttrIds2.navigationIconAttr),
            ResourceIds.navigationUpIcon).mutate();

        /* apply tint to the UP drawable */
        initialDrawable = DrawableCompat.wrap(initialDrawable);
        DrawableCompat.setTint(initialDrawable, ContextCompat.getColor(requireContext(), StringIds.navigationIconTint));

        return initialDrawable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach runs before onCreate, so device is already set or null here.
        super.onCreate(savedInstanceState);

        // Only register for device info if we have a device
        if (device != null) {
            // Observe the device info provided by the view model of this fragment
            ((DeviceInfoViewModel) viewModel).getDeviceInfo(device).observe(this, new Observer<String[]>() {
                @Override
                public void onChanged(String[] returnedDebugInfo) {
                    // A null result keeps the previous debug info, but the list is still rebuilt.
                    if (returnedDebugInfo != null) {
                        debugInfo = returnedDebugInfo;
                    }
                    // Each emission rebuilds every row from the current fields, swapping the
                    // progress row for the four debug rows once data arrives.
                    reloadSettingsList();
                }
            });
        }
    }

    @Override
    protected void onListItemClick(final AdapterView parent, final View view, final int position, final long id, final ListItemConfig ListItemConfig) {
        // Rows flagged clickable are ignored. getDummyItems sets this flag only on unreachable
        // speakers.
        if (ListItemConfig.isClickable()) return;
        final String payload = (String) ListItemConfig.getPayload();
        switch (payload) {
            // Opens the sign-in screen and passes the device along as a serializable extra.
            case LIST_ITEM_3PDA_SIGN_IN:
                Intent signInIntent = new Intent();
                signInIntent.setAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_splash_screen_fragment");
                signInIntent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
                navigator.sendBroadcast(signInIntent);
                break;
            case LIST_ITEM_3PDA_SIGN_OUT:
                // Sign-out only starts after the user confirms in the dialog.
                showSignOutDialog();
                break;
            case LIST_ITEM_ENABLE_GARRABEX_SKILL:
                Intent settingsIntent = new Intent();
                settingsIntent.setAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_skill_settings_fragment");
                settingsIntent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
                navigator.sendBroadcast(settingsIntent);
                break;
            case LIST_ITEM_REMOTE_VOICE_CONTROL_NOT_WORKING:
                Intent tipsIntent = new Intent();
                tipsIntent.setAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_tip_fragment");
                navigator.sendBroadcast(tipsIntent);
                break;
            // Debug rows are display only.
            case LIST_ITEM_3PDA_DEBUG_INFO:
                break;
            // Both sides send the same action and differ only in the index extra: 0 for Left, 1
            // for Right.
            case FRAGMENT_TAG_LEFT:
                Intent leftIntent = new Intent();
                leftIntent.setAction("com.solrovia.garrabex.alexa.ui.alexa_settings_fragment");
                leftIntent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
                leftIntent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", ListItemConfig.getPayload().equals(FRAGMENT_TAG_LEFT) ? 0 : 1);
                navigator.sendBroadcast(leftIntent);
                break;
            case FRAGMENT_TAG_RIGHT:
                Intent rightIntent = new Intent();
                rightIntent.setAction("com.solrovia.garrabex.alexa.ui.alexa_settings_fragment");
                rightIntent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
                rightIntent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", ListItemConfig.getPayload().equals(FRAGMENT_TAG_LEFT) ? 0 : 1);
                navigator.sendBroadcast(rightIntent);
                break;
        }
    }

    /**
     * Loads the image resource and tints it with the color resource through SpeakerViewUtils.
     */
    private Drawable buildSpeakerIcon(int imgId,
            int colorId) {
        return SpeakerViewUtils.tintDrawable(ContextCompat.getDrawable(requireContext(), imgId),
            ContextCompat.getColor(requireContext(), colorId));
    }

    /**
     * For a stereo pair with exactly two names, builds the address followed by the side, for
     * example "<address> (Left) " with a trailing space. Otherwise it uses the group's selected
     * name, and it returns an empty string when there is no device.
     */
    private String buildDeviceTitle(String deviceName) {
        String title = "";
        if (device != null) {
            if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && device.getAllNames().size() == 2) {
                title += device.getAddressByName(deviceName);
                title += " (";
                title += device.getChannelModeByName(deviceName) == ChannelMode.STEREO_LEFT ?
                    "Left" : "Right";
                title += ") ";
            } else {
                title = device.getSelectedName();
            }
        }
        return title;
    }

    /**
     * Asks the host, through a local broadcast, to pop the back stack to the fragment tagged
     * "AlexaFragment".
     */
    private void popToAlexaFragment() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.alexa.ui.pop_to_specified_tag");
        intent.putExtra("com.solrovia.garrabex.alexa.ui.pop_tag_arg", "AlexaFragment");
        navigator.sendBroadcast(intent);
    }

    /**
     * Rebuilds the rows from the current flags and debugInfo and hands them to the base class.
     */
    private void reloadSettingsList() {
        setItems2(getDummyItems());
    }

    /**
     * First step of sign-out: removes the stereo pairing, then always moves on to
     * startSignOutTask.
     */
    private void startRemovePairing(final DeviceGroup stereoPair) {
        if (device != null) {
            signingOut = true;
            // A fresh counter per run, so the toaster reads only this removal's state.
            loaderId = new AtomicInteger(-1);
            // initLoader reuses an existing loader with the same id. Destroying it in
            // onLoadFinished lets a later run create a new one.
            getLoaderManager().initLoader(LOADER_ID_REMOVE_PAIR, null,
                new LoaderManager.LoaderCallbacks<Boolean>() {
                    @Override
                    public androidx.loader.content.Loader<Boolean> onCreateLoader(int id, Bundle args) {
                        // The progress dialog opens when the loader is created and closes in
                        // onLoadFinished.
                        showProgress();
                        return new DeleteStereoPairLoader(getActivity(),
                            stereoPair.getSelectedName(), stereoPair, loaderId, true);
                    }

                    @Override
                    public void onLoadFinished(androidx.loader.content.Loader<Boolean> loader, Boolean success) {
                        hideProgressDialog();
                        signingOut = false;
                        getLoaderManager().destroyLoader(LOADER_ID_REMOVE_PAIR);
                        // A failed removal only shows a toast. Sign-out still goes ahead.
                        if (!success) {
                            new OperationToaster().showOperationResult(
                                getActivity(), "DELETE", loaderId);
                        }
                        // Chains into the sign-out loader whatever the result, and reuses the
                        // progress dialog slot.
                        startSignOutTask();
                    }

                    @Override
                    public void onLoaderReset(androidx.loader.content.Loader<Boolean> loader) {
                    }
                });
        }
    }

    private void showProgress() {
        // Reuses the dialog if it is still showing from an earlier step.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            // Consume the search key while the dialog is shown
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode,
                        KeyEvent keyEvent) {
                    // Returns true only for the first press of the search key, which consumes it.
                    // All other keys are passed on.
                    return keyCode == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0;
                }
            });
            progressDialog.setMessage(getString(StringResourceIds.progressMessage));
        }
        progressDialog.show();
    }

    private void hideProgressDialog() {
        // Nulling the field lets showProgress tell whether a dialog exists.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Second step of sign-out. It runs the sign-out loader for the device and then leaves the
     * screen.
     */
    private void startSignOutTask() {
        if (device != null) {
            getLoaderManager().initLoader(LOADER_ID_SIGN_OUT, null,
                new LoaderManager.LoaderCallbacks<Boolean>() {
                    @Override
                    public androidx.loader.content.Loader<Boolean> onCreateLoader(int id, Bundle args) {
                        showProgress();

                        return new AlexaConnectedSpeakerSignOutAsyncTaskLoader(getActivity(), device);
                    }

                    @Override
                    public void onLoadFinished(androidx.loader.content.Loader<Boolean> loader, Boolean success) {
                        hideProgressDialog();
                        getLoaderManager().destroyLoader(LOADER_ID_SIGN_OUT);

                        // Shows a success or failure toast, and pops back in either case.
                        if (success) {
                            showSignOutSuccess();
                        } else {
                            showSignOutFailure();
                        }
                        popToAlexaFragment();
                    }

                    @Override
                    public void onLoaderReset(androidx.loader.content.Loader<Boolean> loader) {
                    }
                });
        } else {
            // Reached only if device is null. The failure is logged and a toast is shown, and no
            // loader is started.
            DebugLogger.logException(new Throwable("startSignOutConnectedSpeakerTask() - mDevice was NULL!"));
            Toast.makeText(getActivity().getApplicationContext(),
                StringResourceIds.signOutFailedMessage, Toast.LENGTH_SHORT).show();
        }
    }

    private void showSignOutSuccess() {
        Toast.makeText(getActivity().getApplicationContext(),
            StringResourceIds.signOutSuccessMessage, Toast.LENGTH_SHORT).show();
    }

    private void showSignOutFailure() {
        Toast.makeText(getActivity().getApplicationContext(),
            StringResourceIds.signOutFailedMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Confirmation step. Only the positive button starts the removal and sign-out chain.
     */
    private void showSignOutDialog() {
        final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());

        builder.setTitle(StringResourceIds.signOutTitle);
        builder.setMessage(StringResourceIds.signOutMessage);
        // Consume the search key while the dialog is shown
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first search key press so the search key does not act while the
                // dialog is open.
                return (keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0);
            }
        });
        // Not cancelable, so only the two buttons close the dialog.
        builder.setCancelable(false);
        // A null listener means Cancel just dismisses the dialog.
        builder.setNegativeButton(StringResourceIds.cancelLabel, null);
        builder.setPositiveButton(StringResourceIds.signOutLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the screen's own device as the stereo pair to remove.
                startRemovePairing(device);
            }
        });

        builder.show();
    }

}
