/*
 * Shows Alexa and connected-speaker settings for one device group, or for one member of it, as a
 * list rebuilt from a few boolean flags. onAttach reads the device and member index from the
 * arguments and fills the flags from the controller. getDummyItems then builds the full list when
 * the index is -1, or a shorter per-member list otherwise. Async loaders fetch and set the Alexa
 * locale, sign out of Alexa or the connected speaker, and run the setup-skip step; each shows one
 * shared progress dialog while it runs and destroys its loader when done. Screens change through
 * local broadcasts, and the queried locale is saved and restored so a recreated fragment does not
 * query it again.
 */
package com.solrovia.garrabex.alexa.ui;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import alexa.AlexaDevicesLoader;

import alexa.endpoints.AlexaEndpoints;

import alexa.loader.AlexaConnectedSpeakerSignOutAsyncTaskLoader;
import alexa.loader.AlexaGetLocaleAsyncTaskLoader;
import alexa.loader.AlexaSetLocaleAsyncTaskLoader;
import alexa.loader.AlexaSetupSkipAsyncTaskLoader;
import alexa.loader.AlexaSignOutAsyncTaskLoader;

import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static app.ui.ListItemType.LIST_ITEM_DIALOG_SPINNER;
import static app.ui.ListItemType.LIST_ITEM_HEADER_UNDERLINE;
import static app.ui.ListItemType.LIST_ITEM_INDETERMINATE_PROGRESSBAR;
import static app.ui.ListItemType.LIST_ITEM_TEXT;
import static app.ui.ListItemType.LIST_ITEM_TEXT_SUBTEXT;

public class AlexaSettingsFragment extends DummyWidgetFragment {
    /**
     * Payload strings tag each list item so onListItemClick can route a tap with a switch on the
     * string; the values only need to differ from each other.
     */
    private static final String PAYLOAD_LIST_ITEM_LANGUAGE = "list_item_set_language";
    private static final String PAYLOAD_LIST_ITEM_SOUNDS = "list_item_sounds";
    private static final String PAYLOAD_LIST_ITEM_SIGN_IN = "list_item_alexa_sign_in";
    private static final String PAYLOAD_LIST_ITEM_SIGN_OUT = "list_item_alexa_sign_out";
    private static final String PAYLOAD_LIST_ITEM_PROGRESS_BAR = "list_item_progress_bar";
    private static final String PAYLOAD_LIST_ITEM_THIRD_PARTY_SIGN_IN = "list_item_3pda_sign_in";
    private static final String PAYLOAD_LIST_ITEM_THIRD_PARTY_SIGN_OUT = "list_item_3pda_sign_out";
    private static final String PAYLOAD_LIST_ITEM_DEBUG = "list_item_3pda_debug_info";
    private static final String PAYLOAD_LIST_ITEM_HIDE_ORANGE_LIGHT = "list_item_hide_orange_light";
    /**
     * Bundle key under which saveResultSet stores queriedLocale and restoreResultSet reads it
     * back.
     */
    private static final String KEY_QUERIED_LOCALE = "queried_locale_key";
    private static final String PAYLOAD_LIST_ITEM_REMOTE_VOICE_CONTROL_NOT_WORKING = "list_item_remote_voice_control_not_working";
    private static final String PAYLOAD_LIST_ITEM_ENABLE_GARRABEX_SKILL = "list_item_enable_garrabex_skill";
    /**
     * Loader ids must differ within this fragment's LoaderManager, because initLoader returns any
     * live loader that already has the same id instead of creating a new one.
     */
    private static final int LOADER_ID_ALEXA_GET_LOCALE = 2031;
    private static final int LOADER_ID_ALEXA_SET_LOCALE = 2032;
    /**
     * Used by both the Alexa and the connected-speaker sign-out loaders; each destroys this id in
     * onLoadFinished, so the next sign-out starts a fresh loader.
     */
    private static final int LOADER_ID_ALEXA_SIGN_OUT = 2030;
    // LOADER ID FOR SETUP_SKIP
    private static final int LOADER_ID_ALEXA_DEVICE_SETTINGS_SETUP_SKIP = 2033;

    // Members
    private LocalBroadcastManager broadcastManager;
    /**
     * Created lazily by showProgressDialog and set back to null by dismissProgressDialog, so a
     * non-null value means a dialog was shown and not yet dismissed.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private ProgressDialog progressDialog;
    /**
     * Group read from the arguments in onAttach. It may be null; the screen then heads to the main
     * menu, and each loader starter logs and shows an error instead of starting.
     */
    private DeviceGroup device;
    /**
     * -1 selects the whole-group list. Any other value picks one member and the shorter per-member
     * list, and it is passed on to the locale, sign-in, sounds and sign-out flows.
     */
    private int deviceIndex;
    /**
     * Gates the Alexa rows together with isSignedIn; both stay false when the controller throws,
     * or when the group is a two-member stereo pair with no member chosen.
     */
    private boolean hasAlexaSupport;
    private boolean isSignedIn;
    /**
     * Locale code returned by the get-locale loader or restored from saved state. A null value
     * shows a progress row in place of the language spinner and lets onViewCreated start the
     * query.
     */
    private String queriedLocale;

    /**
     * Connected-speaker account flags. They are set only on the whole-group path (index -1), so
     * the per-member list never shows that section.
     */
    private boolean showAccountSection;
    private boolean isThirdPartyLinked;
    private boolean isSkillEnabled;

    /**
     * Filled by the device-settings observer registered in onCreate. The debug rows read entries 0
     * to 3, so the array must hold at least four values once it is non-null.
     */
    private String[] debugInfo;

    /**
     * Reads the target device from the arguments. An index of -1 means no single member was
     * chosen. A null device sends the user back to the main menu, which needs broadcastManager,
     * so that field must be assigned before the arguments are checked.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);

        Bundle args = getArguments();
        device = (DeviceGroup) args.getSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
        // A missing key yields -1, which selects whole-group mode.
        deviceIndex = args.getInt("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", -1);

        if (device == null) {
            // Shows the error through the application context, then leaves this screen by
            // broadcast; every flag stays at its default.
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.noDeviceError, Toast.LENGTH_SHORT).show();
            navigateToMainMenu();
        } else {
            try {
                GarraBexController controller = GarraBexController.getInstance();
                // A chosen member is checked on its own. The account flags stay false here because
                // the per-member list does not show that section.
                if (deviceIndex != -1) {
                    hasAlexaSupport = device.isAlexaSupportedAt(deviceIndex);
                    isSignedIn = controller.isAlexaAuthorizedAt(device, deviceIndex);
                } else if (device.getGroupMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && device.getDeviceIds().size() == 2) {
                    // stereo pair
                    showAccountSection = device.isConnectedSpeakerSupported();
                    // For a two-member stereo pair with no member chosen, only the account flags
                    // are read. hasAlexaSupport therefore stays false, and the list shows just the
                    // account rows without their header.
                    isThirdPartyLinked = controller.isConnectedSpeakerLinked(device);
                    isSkillEnabled = controller.isGarraBexSkillEnabled(device);
                } else {
                    // single device
                    hasAlexaSupport = device.isAlexaSupported();
                    // Every other group, including a stereo pair whose id count is not two, is
                    // treated as a single device and reads all five flags.
                    isSignedIn = controller.isAlexaAuthorized(device);
                    showAccountSection = device.isConnectedSpeakerSupported();
                    isThirdPartyLinked = controller.isConnectedSpeakerLinked(device);
                    isSkillEnabled = controller.isGarraBexSkillEnabled(device);
                }

            } catch (DeviceGroup.ControllerException e) {
                // flags keep their defaults
            }
        }
    }

	@Override
    protected String getDataKey() {
        return "AlexaSettingsFragment";
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.alexaSettingsTheme;
    }

    @Override
    protected CharSequence getSubtitle() {
        String title;
        if (device != null) {
            // The chosen member's own name is used only for a stereo pair whose id list is longer
            // than the index. For example, index 1 with ids [a, b] shows the name of b, while
            // index 1 on a group that is not paired falls back to the group's selected name.
            if (deviceIndex != -1 && device.getGroupMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && device.getDeviceIds().size() > deviceIndex) {
                title = device.getDeviceName(device.getDeviceIds().get(deviceIndex));
            } else {
                title = device.getSelectedName();
            }
        } else {
            // Without a device, a generic subtitle string is shown.
            title = requireContext().getResources().getString(StringResourceIds.defaultSubtitle);
        }
        return title;
    }

    @Override
    protected Drawable getNavigationIcon() {
        Drawable drawable;
        int navigationIconResourceId;
        navigationIconResourceId = ResourceIds.resourceId2131231245;
        // Resolves a theme attribute to a resource and combines it with the icon resource to get
        // the base drawable.
        drawable = ApplicationSingleton.combineResources(getResources(),
                ApplicationSingleton.resolveThemeResourceId(requireContext(), AttrIds2.attrIdLowerJ), navigationIconResourceId);
        // Mutating before tinting gives this drawable its own state, so the tint does not spread
        // to other drawables loaded from the same resource.
        drawable = drawable.mutate();
        drawable = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable);
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, androidx.core.content.ContextCompat.getColor(requireContext(), StringIds.stringIdLowerE));
        return drawable;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the locale query once the view exists. startGetLocaleTask2 skips it when
        // queriedLocale already holds a value, for example after restoreResultSet.
        startGetLocaleTask2();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Debug info is observed only in whole-group mode. deviceIndex is already set here because
        // onAttach runs before onCreate.
        if (deviceIndex == -1) {
            if (device != null) {
                ((AlexaDevicesLoader) viewModel).getDeviceSettings(device).observe(this, new Observer<String[]>() {
                    @Override
                    public void onChanged(final String[] info) {
                        // A null update keeps the previous debugInfo but still rebuilds the list,
                        // so the current flags are redrawn either way.
                        if (info != null) {
                            debugInfo = info;
                        }
                        refreshListItems();
                    }
                });
            }
        }
    }

    @Override
    protected void onListItemClick(final AdapterView parent, final View view, final int position, final long id, final ListItemConfig listItem) {
        // A switch on a null String throws NullPointerException, so every item that can be tapped
        // must carry a payload. Payloads without a case, such as the language spinner's, do
        // nothing here.
        final String payload = (String) listItem.getPayload();
        switch (payload) {
            case PAYLOAD_LIST_ITEM_SIGN_IN:
                Brand brand = null;
                // The paired resolver is used only for a chosen member of a two-member stereo
                // pair; every other case resolves the partner for the whole group.
                if (deviceIndex != -1 && device.getGroupMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && device.getDeviceIds().size() == 2) {
                    brand = AlexaPartnerResolver.resolvePairedPartner(device, deviceIndex);
                } else {
                    brand = AlexaPartnerResolver.resolvePartner(device);
                }

                // A non-null brand sends the other-app-required screen that brand. Otherwise the
                // Alexa splash screen gets the device and index so sign-in can begin.
                if (brand != null) {
                    final Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.alexa.ui.alexa_other_app_required_fragment");
                    intent.putExtra("com.solrovia.garrabex.alexa.extra.partner_serializable_arg", brand);
                    broadcastManager.sendBroadcast(intent);
                } else {
                    final Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.alexa.ui.alexa_splash_screen_fragment");
                    intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
                    intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", deviceIndex);
                    broadcastManager.sendBroadcast(intent);
                }
                break;
            // The connected-speaker tip screen needs no device extra.
            case PAYLOAD_LIST_ITEM_REMOTE_VOICE_CONTROL_NOT_WORKING:
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_tip_fragment");
                broadcastManager.sendBroadcast(intent);
                break;
            case PAYLOAD_LIST_ITEM_ENABLE_GARRABEX_SKILL:
                // Reuses the intent variable declared in the previous case, since all cases of a
                // switch share one scope.
                intent = new Intent();
                intent.setAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_skill_settings_fragment");
                intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
                broadcastManager.sendBroadcast(intent);
                break;
            case PAYLOAD_LIST_ITEM_SOUNDS:
                intent = new Intent();
                intent.setAction("com.solrovia.garrabex.alexa.ui.alexa_sounds_fragment");
                intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
                intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", deviceIndex);
                broadcastManager.sendBroadcast(intent);
                break;
            // Sign-out goes through a confirmation dialog first; the loader starts only from its
            // positive button.
            case PAYLOAD_LIST_ITEM_SIGN_OUT:
                showAlexaSignOutDialog();
                break;
            case PAYLOAD_LIST_ITEM_THIRD_PARTY_SIGN_IN:
                intent = new Intent();
                intent.setAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_splash_screen_fragment");
                intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
                broadcastManager.sendBroadcast(intent);
                break;
            case PAYLOAD_LIST_ITEM_THIRD_PARTY_SIGN_OUT:
                showThirdPartySignOutDialog();
                break;
            case PAYLOAD_LIST_ITEM_HIDE_ORANGE_LIGHT:
                // Runs the setup-skip loader for this device and member index. The check covers
                // the null-device path from onAttach.
                if (device != null) {
                    startDeviceListLoader(device, deviceIndex);
                }
                break;
            // Debug rows only display values; a tap on them does nothing.
            case PAYLOAD_LIST_ITEM_DEBUG:
                break;
        }
    }

    @Override
    protected void onItemHold(ListItemConfig listItem, final int positionInList, final int itemPosition, final long id) {
        // itemPosition indexes localeNames, and localeCodes turns that name into a code. The
        // set-locale loader starts only for a known code that differs from queriedLocale, so
        // picking the current language sends nothing.
        String localeCode = AlexaLocales.localeCodes.get(AlexaLocales.localeNames.get(itemPosition));
        if (localeCode != null && !localeCode.equals(queriedLocale)) {
            startSetLocaleTask2(localeCode);
        }
    }

    @Override
    protected Class getViewModelClass() {
        return AlexaDevicesLoader.class;
    }

    @Override
    protected List getDummyItems() {
        List<ListItemConfig> listItemConfigs;
        // -1 builds the whole-group list with headers and the account section. A member index
        // builds the per-member list, which has only Alexa rows.
        if (deviceIndex != -1) {
            listItemConfigs = buildAlexaListItems();
        } else {
            listItemConfigs = buildSettingsListItems();
        }
        return listItemConfigs;
    }

    /**
     * Builds the whole-group list from the flags in up to three sections: settings (Alexa support
     * and signed in), Alexa (Alexa support), and connected-speaker account (showAccountSection).
     * For example, an unselected stereo pair with a linked speaker and the skill enabled gets a
     * sign-out row, the voice-control tip row and, when AlexaEndpoints.isProduction() is true, the
     * debug rows or a progress row, all without headers.
     */
    private List buildSettingsListItems() {
        List<ListItemConfig> listItemConfigs = new ArrayList<>();

        // Build Alexa section
        if (hasAlexaSupport && isSignedIn) {
            ListItemConfig listItem;
            listItem = new ListItemConfig(LIST_ITEM_HEADER_UNDERLINE);
            listItem.setCheckable(false);
            listItem.setTitle(getString(StringResourceIds.settings).toUpperCase(Locale.getDefault()));
            listItemConfigs.add(listItem);
            if (queriedLocale != null) {
                // The inverse mapping turns the queried code back into a display name, and that
                // name's position in localeNames becomes the spinner's selection. An unknown code
                // gives a null name and an index of -1.
                String defaultItem = AlexaLocales.localeCodes.inverse().get(queriedLocale);
                List<String> locales = AlexaLocales.localeNames;
                int indexOfDefault = locales.indexOf(defaultItem);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, locales);
                adapter.setDropDownViewResource(ResourceIdsSetOne.spinnerDropDownLayout);
                listItem = new ListItemConfig(LIST_ITEM_DIALOG_SPINNER);
                listItem.setAdapter(adapter);
                listItem.setSelectedIndex(indexOfDefault);
                listItem.setPayload(PAYLOAD_LIST_ITEM_LANGUAGE);
                listItemConfigs.add(listItem);
            } else {
                // Until the locale query returns, a progress row holds the spinner's place; the
                // get-locale loader then sets queriedLocale and rebuilds the list.
                listItem = new ListItemConfig(LIST_ITEM_INDETERMINATE_PROGRESSBAR);
                listItem.setPayload(PAYLOAD_LIST_ITEM_PROGRESS_BAR);
                listItemConfigs.add(listItem);
            }
            listItem = new ListItemConfig(LIST_ITEM_TEXT_SUBTEXT);
            listItem.setTitle(getString(StringResourceIds.sounds));
            listItem.setHidden(true);
            listItem.setPayload(PAYLOAD_LIST_ITEM_SOUNDS);
            listItemConfigs.add(listItem);
        }

        // Build Alexa section
        if (hasAlexaSupport) {
            ListItemConfig listItem = new ListItemConfig(LIST_ITEM_HEADER_UNDERLINE);
            listItem.setCheckable(false);
            listItem.setTitle(getString(StringResourceIds.alexaSection).toUpperCase(Locale.getDefault()));
            listItemConfigs.add(listItem);

            // When signed in, only sign-out is offered. When signed out, sign-in and the
            // hide-orange-light action are offered.
            if (isSignedIn) {
                listItem = new ListItemConfig(LIST_ITEM_TEXT_SUBTEXT);
                listItem.setTitle(getString(StringResourceIds.signOut));
                listItem.setKey(getString(StringResourceIds.alexaSignOutSubtext));
                listItem.setPayload(PAYLOAD_LIST_ITEM_SIGN_OUT);
                listItemConfigs.add(listItem);
            } else {
                listItem = new ListItemConfig(LIST_ITEM_TEXT_SUBTEXT);
                listItem.setTitle(getString(StringResourceIds.signIn));
                listItem.setKey(getString(StringResourceIds.signInSubtext));
                listItem.setPayload(PAYLOAD_LIST_ITEM_SIGN_IN);
                listItemConfigs.add(listItem);

                listItem = new ListItemConfig(LIST_ITEM_TEXT_SUBTEXT);
                listItem.setTitle(getString(StringResourceIds.hideOrangeLight));
                listItem.setKey(getString(StringResourceIds.hideOrangeLightSubtext));
                listItem.setPayload(PAYLOAD_LIST_ITEM_HIDE_ORANGE_LIGHT);
                listItemConfigs.add(listItem);
            }
        }

        // Build 3PDA section
        if (showAccountSection) {
            // The account header is added only when Alexa rows can come before it, so a list with
            // only account rows has no header.
            if (hasAlexaSupport) {
                ListItemConfig listItem = new ListItemConfig(LIST_ITEM_HEADER_UNDERLINE);
                listItem.setCheckable(false);
                listItem.setTitle(getString(StringResourceIds.thirdPartySection).toUpperCase(Locale.getDefault()));
                listItemConfigs.add(listItem);
            }

            // When linked, the sign-out row always appears, together with exactly one of two rows
            // chosen by isSkillEnabled: enable-skill before it, or the voice-control tip after it.
            if (isThirdPartyLinked) {
                if (!isSkillEnabled) {
                    ListItemConfig listItem = new ListItemConfig(LIST_ITEM_TEXT_SUBTEXT);
                    listItem.setTitle(getString(StringResourceIds.enableSkill));
                    listItem.setKey(getString(StringResourceIds.enableSkillSubtext));
                    listItem.setPayload(PAYLOAD_LIST_ITEM_ENABLE_GARRABEX_SKILL);
                    listItemConfigs.add(listItem);
                }

                ListItemConfig listItem = new ListItemConfig(LIST_ITEM_TEXT_SUBTEXT);
                listItem.setTitle(getString(StringResourceIds.signOut));
                listItem.setKey(getString(StringResourceIds.thirdPartySignOutSubtext));
                listItem.setPayload(PAYLOAD_LIST_ITEM_THIRD_PARTY_SIGN_OUT);
                listItemConfigs.add(listItem);

                if (isSkillEnabled) {
                    listItem = new ListItemConfig(LIST_ITEM_TEXT_SUBTEXT);
                    listItem.setTitle(getString(StringResourceIds.remoteVoiceNotWorking));
                    listItem.setKey(getString(StringResourceIds.remoteVoiceNotWorkingSubtext));
                    listItem.setPayload(PAYLOAD_LIST_ITEM_REMOTE_VOICE_CONTROL_NOT_WORKING);
                    listItemConfigs.add(listItem);
                }

                // Build 3PDA debug section, if appropriate
                if (AlexaEndpoints.isProduction()) {
                    if (debugInfo != null) {
                        // Stage info
                        listItem = new ListItemConfig(LIST_ITEM_TEXT);
                        listItem.setTitle("Stage Info [" + debugInfo[0] + "]");
                        listItem.setPayload(PAYLOAD_LIST_ITEM_DEBUG);
                        listItemConfigs.add(listItem);

                        // Show email info
                        listItem = new ListItemConfig(LIST_ITEM_TEXT);
                        listItem.setTitle("Email Info [" + debugInfo[1] + "]");
                        listItem.setPayload(PAYLOAD_LIST_ITEM_DEBUG);
                        listItemConfigs.add(listItem);

                        // Show userID info
                        listItem = new ListItemConfig(LIST_ITEM_TEXT);
                        listItem.setTitle("UserId Info [" + debugInfo[2] + "]");
                        listItem.setPayload(PAYLOAD_LIST_ITEM_DEBUG);
                        listItemConfigs.add(listItem);

                        // Show token info
                        listItem = new ListItemConfig(LIST_ITEM_TEXT);
                        listItem.setTitle("Token Info [" + debugInfo[3] + "]");
                        listItem.setPayload(PAYLOAD_LIST_ITEM_DEBUG);
                        listItemConfigs.add(listItem);
                    } else {
                        listItem = new ListItemConfig(LIST_ITEM_INDETERMINATE_PROGRESSBAR);
                        listItem.setPayload(PAYLOAD_LIST_ITEM_PROGRESS_BAR);
                        listItemConfigs.add(listItem);
                    }
                }
            } else {
                // When unlinked, only the connected-speaker sign-in row is shown.
                ListItemConfig listItem = new ListItemConfig(LIST_ITEM_TEXT_SUBTEXT);
                listItem.setTitle(getString(StringResourceIds.signIn));
                listItem.setKey(getString(StringResourceIds.thirdPartySignInSubtext));
                listItem.setPayload(PAYLOAD_LIST_ITEM_THIRD_PARTY_SIGN_IN);
                listItemConfigs.add(listItem);
            }
        }

        return listItemConfigs;
    }

    /**
     * Per-member list with the same language, sounds and Alexa sign-in or sign-out rows as the
     * whole-group list, but with no headers. It has no account section because onAttach leaves the
     * account flags false on this path.
     */
    private List buildAlexaListItems() {
        List<ListItemConfig> listItemConfigs = new ArrayList<>();
        if (hasAlexaSupport && isSignedIn) {
            ListItemConfig listItem;
            // Uses the same spinner and progress-row logic as buildSettingsListItems, so a change
            // to one usually belongs in both.
            if (queriedLocale != null) {
                String defaultItem = AlexaLocales.localeCodes.inverse().get(queriedLocale);
                List<String> locales = AlexaLocales.localeNames;
                int indexOfDefault = locales.indexOf(defaultItem);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, locales);
                adapter.setDropDownViewResource(ResourceIdsSetOne.spinnerDropDownLayout);
                listItem = new ListItemConfig(LIST_ITEM_DIALOG_SPINNER);
                listItem.setAdapter(adapter);
                listItem.setSelectedIndex(indexOfDefault);
                listItem.setPayload(PAYLOAD_LIST_ITEM_LANGUAGE);
                listItemConfigs.add(listItem);
            } else {
                listItem = new ListItemConfig(LIST_ITEM_INDETERMINATE_PROGRESSBAR);
                listItem.setPayload(PAYLOAD_LIST_ITEM_PROGRESS_BAR);
                listItemConfigs.add(listItem);
            }
            listItem = new ListItemConfig(LIST_ITEM_TEXT_SUBTEXT);
            listItem.setTitle(getString(StringResourceIds.sounds));
            listItem.setHidden(true);
            listItem.setPayload(PAYLOAD_LIST_ITEM_SOUNDS);
            listItemConfigs.add(listItem);
        }

        // Build Alexa section
        if (hasAlexaSupport) {

            if (isSignedIn) {
                ListItemConfig listItem = new ListItemConfig(LIST_ITEM_TEXT_SUBTEXT);
                listItem.setTitle(getString(StringResourceIds.signOut));
                listItem.setKey(getString(StringResourceIds.alexaSignOutSubtext));
                listItem.setPayload(PAYLOAD_LIST_ITEM_SIGN_OUT);
                listItemConfigs.add(listItem);
            } else {
                ListItemConfig listItem = new ListItemConfig(LIST_ITEM_TEXT_SUBTEXT);
                listItem.setTitle(getString(StringResourceIds.signIn));
                listItem.setKey(getString(StringResourceIds.signInSubtext));
                listItem.setPayload(PAYLOAD_LIST_ITEM_SIGN_IN);
                listItemConfigs.add(listItem);

                listItem = new ListItemConfig(LIST_ITEM_TEXT_SUBTEXT);
                listItem.setTitle(getString(StringResourceIds.hideOrangeLight));
                listItem.setKey(getString(StringResourceIds.hideOrangeLightSubtext));
                listItem.setPayload(PAYLOAD_LIST_ITEM_HIDE_ORANGE_LIGHT);
                listItemConfigs.add(listItem);
            }
        }

        return listItemConfigs;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        super.restoreResultSet(savedInstanceState, key);
        // A missing key gives null, which lets onViewCreated query the locale again.
        queriedLocale = savedInstanceState.getString(KEY_QUERIED_LOCALE, null);
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        super.saveResultSet(outState, key);
        // Saving queriedLocale spares a recreated fragment another get-locale query and keeps the
        // spinner's selection.
        outState.putString(KEY_QUERIED_LOCALE, queriedLocale);
    }

    /* Custom Methods */
    private void navigateToMainMenu() {
        // The fragment does not switch screens itself. It broadcasts an action, and a receiver
        // registered for that action performs the move.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.alexa.ui.app_main_menu");
        broadcastManager.sendBroadcast(intent);
    }

    private void showGenericErrorToast() {
        Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.genericError, Toast.LENGTH_SHORT).show();
    }

    private void showLocaleChangedToast(final String localeCode) {
        // Turns the code back into its display name for the message; an unknown code passes null
        // to the format.
        String newLocale = AlexaLocales.localeCodes.inverse().get(localeCode);
        Toast.makeText(getActivity().getApplicationContext(), getString(StringResourceIds.localeChanged, newLocale), Toast.LENGTH_SHORT).show();
    }

    private void showAlexaSignOutDialog() {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(StringResourceIds.alexaSignOutTitle);
        builder.setMessage(StringResourceIds.alexaSignOutMessage);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // Consumes the first press of the search key so that key cannot act on the dialog.
                // With setCancelable(false), only the two buttons close it.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setCancelable(false);
        // A null listener means cancel only closes the dialog.
        builder.setNegativeButton(StringResourceIds.cancel, null);
        builder.setPositiveButton(StringResourceIds.signOut, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                startSignOutAlexaLoader();
            }
        });

        builder.show();
    }

    /**
     * Built like showAlexaSignOutDialog, but its positive button starts the connected-speaker
     * sign-out.
     */
    private void showThirdPartySignOutDialog() {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(StringResourceIds.thirdPartySignOutTitle);
        builder.setMessage(StringResourceIds.thirdPartySignOutMessage);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setCancelable(false);
        builder.setNegativeButton(StringResourceIds.cancel, null);
        builder.setPositiveButton(StringResourceIds.signOut, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                startSignOutSpeakerLoader();
            }
        });
        builder.show();
    }

    private void showProgressDialog() {
        // Created once and reused until dismissProgressDialog clears it, so repeated calls show
        // the same indeterminate, non-cancelable dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            progressDialog.setMessage(getString(StringResourceIds.loadingMessage));
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes the next showProgressDialog build a new dialog for the
            // current activity.
            progressDialog = null;
        }
    }

    private void refreshListItems() {
        // Rebuilds every row from the current flags, queriedLocale and debugInfo. It is called
        // when the locale or the debug info arrives.
        setItems2(getDummyItems());
    }

    private void showSignOutToast() {
        Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.signOutToast, Toast.LENGTH_SHORT).show();
    }

    private void showSignInErrorToast() {
        Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.signInError, Toast.LENGTH_SHORT).show();
    }

    /**
     * Loaders
     **/

    private void startGetLocaleTask2() {
        if (device != null) {
            if (queriedLocale == null) {
                // onLoadFinished destroys this id, so a later query creates a new loader and does
                // not receive the old result again.
                getLoaderManager().initLoader(LOADER_ID_ALEXA_GET_LOCALE, null, new androidx.loader.app.LoaderManager.LoaderCallbacks<String>() {
                    @Override
                    public androidx.loader.content.Loader<String> onCreateLoader(final int id, final Bundle args) {
                        return new AlexaGetLocaleAsyncTaskLoader(getActivity(), device, deviceIndex);
                    }

                    @Override
                    public void onLoadFinished(final androidx.loader.content.Loader<String> objectLoader, final String locale) {
                        // The id is destroyed before the result is used. A null locale leaves the
                        // progress row in place after the rebuild.
                        getLoaderManager().destroyLoader(LOADER_ID_ALEXA_GET_LOCALE);
                        queriedLocale = locale;
                        refreshListItems();
                    }

                    @Override
                    public void onLoaderReset(final androidx.loader.content.Loader<String> objectLoader) {
                    }
                });
            }
        } else {
            // Without a device, the loader id is shown as the error code in the toast.
            DebugLogger.logException(new Throwable("startGetLocaleTask() - mDevice was NULL!"));
            Toast.makeText(getActivity().getApplicationContext(), getString(StringResourceIds.errorCodeFormat, LOADER_ID_ALEXA_GET_LOCALE), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps the device in a one-element list for the setup-skip loader. The parameters shadow the
     * fields of the same name.
     */
    private void startDeviceListLoader(final DeviceGroup device, final int index) {

        final List<DeviceGroup> devices = new ArrayList<>();
        devices.add(device);

        getLoaderManager().initLoader(LOADER_ID_ALEXA_DEVICE_SETTINGS_SETUP_SKIP, null, new androidx.loader.app.LoaderManager.LoaderCallbacks<Integer>() {
            @Override
            public void onLoadFinished(final androidx.loader.content.Loader<Integer> objectLoader, final Integer result) {
                dismissProgressDialog();
                getLoaderManager().destroyLoader(LOADER_ID_ALEXA_DEVICE_SETTINGS_SETUP_SKIP);
                // 0 counts as success. Any other code is shown to the user through the error-code
                // format.
                if (result == 0) {
                    showSuccessToast();
                } else {
                    showErrorCodeToast(result);
                }
            }

            @Override
            public androidx.loader.content.Loader<Integer> onCreateLoader(final int id, final Bundle args) {
                // The progress dialog is shown when the loader is created and dismissed in
                // onLoadFinished, so it covers the whole run.
                showProgressDialog();
                return new AlexaSetupSkipAsyncTaskLoader(getActivity(), devices, index);
            }

            @Override public void onLoaderReset(final androidx.loader.content.Loader<Integer> objectLoader) {
            }
        });

    }

    private void startSetLocaleTask2(final String locale) {
        if (device != null) {
            getLoaderManager().initLoader(LOADER_ID_ALEXA_SET_LOCALE, null, new androidx.loader.app.LoaderManager.LoaderCallbacks<Boolean>() {
                @Override
                public androidx.loader.content.Loader<Boolean> onCreateLoader(final int id, final Bundle args) {
                    showProgressDialog();
                    return new AlexaSetLocaleAsyncTaskLoader(getActivity(), device, deviceIndex, locale);
                }

                @Override
                public void onLoadFinished(final androidx.loader.content.Loader<Boolean> objectLoader, final Boolean result) {
                    dismissProgressDialog();
                    getLoaderManager().destroyLoader(LOADER_ID_ALEXA_SET_LOCALE);
                    // On success the new code becomes queriedLocale, so choosing it again in
                    // onItemHold sends nothing. The list itself is not rebuilt here.
                    if (result) {
                        showLocaleChangedToast(locale);
                        queriedLocale = locale;
                    } else {
                        showGenericErrorToast();
                    }
                }

                @Override
                public void onLoaderReset(final androidx.loader.content.Loader<Boolean> objectLoader) {
                }
            });
        } else {
            DebugLogger.logException(new Throwable("startSetLocaleTask() - mDevice was NULL!"));
            Toast.makeText(getActivity().getApplicationContext(), getString(StringResourceIds.errorCodeFormat, LOADER_ID_ALEXA_SET_LOCALE), Toast.LENGTH_SHORT).show();
        }
    }

    private void startSignOutAlexaLoader() {
        if (device != null) {
            // Shares LOADER_ID_ALEXA_SIGN_OUT with startSignOutSpeakerLoader; this loader also
            // receives the member index.
            getLoaderManager().initLoader(LOADER_ID_ALEXA_SIGN_OUT, null, new androidx.loader.app.LoaderManager.LoaderCallbacks<Boolean>() {
                @Override
                public androidx.loader.content.Loader<Boolean> onCreateLoader(final int id, final Bundle args) {
                    showProgressDialog();
                    return new AlexaSignOutAsyncTaskLoader(getActivity(), device, deviceIndex);
                }

                @Override
                public void onLoadFinished(final androidx.loader.content.Loader<Boolean> objectLoader, final Boolean result) {
                    dismissProgressDialog();
                    getLoaderManager().destroyLoader(LOADER_ID_ALEXA_SIGN_OUT);
                    if (result) {
                        showSignOutToast();
                    } else {
                        showSignInErrorToast();
                    }

                    // Either outcome broadcasts the pop to the AlexaFragment tag after its toast.
                    popToAlexaFragment();
                }

                @Override
                public void onLoaderReset(final androidx.loader.content.Loader<Boolean> objectLoader) {
                }
            });
        } else {
            DebugLogger.logException(new Throwable("startSignOutAlexaTask() - mDevice was NULL!"));
            // Without a device, the sign-in error message is shown and nothing is started.
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.signInError, Toast.LENGTH_SHORT).show();
        }
    }

    private void startSignOutSpeakerLoader() {
        if (device != null) {
            // Uses the same id as the Alexa sign-out loader. The connected-speaker loader takes
            // only the device, not the member index.
            getLoaderManager().initLoader(LOADER_ID_ALEXA_SIGN_OUT, null, new androidx.loader.app.LoaderManager.LoaderCallbacks<Boolean>() {
                @Override
                public androidx.loader.content.Loader<Boolean> onCreateLoader(final int id, final Bundle args) {
                    showProgressDialog();
                    return new AlexaConnectedSpeakerSignOutAsyncTaskLoader(getActivity(), device);
                }

                @Override
                public void onLoadFinished(final androidx.loader.content.Loader<Boolean> objectLoader, final Boolean result) {
                    dismissProgressDialog();
                    getLoaderManager().destroyLoader(LOADER_ID_ALEXA_SIGN_OUT);
                    if (result) {
                        showSignOutToast();
                    } else {
                        showSignInErrorToast();
                    }

                    popToAlexaFragment();
                }

                @Override
                public void onLoaderReset(final androidx.loader.content.Loader<Boolean> objectLoader) {
                }
            });
        } else {
            DebugLogger.logException(new Throwable("startSignOutConnectedSpeakerTask() - mDevice was NULL!"));
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.signInError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Broadcasts the pop action with AlexaFragment as its tag argument; both sign-out callbacks
     * call it after their toast.
     */
    private void popToAlexaFragment() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.alexa.ui.pop_to_specified_tag");
        intent.putExtra("com.solrovia.garrabex.alexa.ui.pop_tag_arg", "AlexaFragment");
        broadcastManager.sendBroadcast(intent);
    }

    private void showSuccessToast() {
        Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.successToast, Toast.LENGTH_SHORT).show();
    }
    private void showErrorCodeToast(Integer resultCode) {
        // Formats the numeric result into the error-code string; for example, a result of 3 shows
        // that number in the message.
        Toast.makeText(getActivity().getApplicationContext(), getString(StringResourceIds.errorCodeFormat, resultCode), Toast.LENGTH_SHORT).show();
    }
}
