/*
 * Builds the list of speaker groups that a preset can be aimed at, as an abstract base whose
 * subclasses supply the row type, the selection handlers and the selectability checks. onAttach
 * reads the arguments into either hardware preset data plus its callback, or an app Preset. On
 * first creation only, onCreate passes whichever is present to onSelriFenSelected or
 * onPresetSelected. getDummyItems asks the controller for the ZONE_0 groups in alphabetical order
 * and builds one row per qualifying group. Its icons come from the SpeakerStatusResolver that
 * createContentView creates, and which groups are kept depends on which argument is present.
 */
package app.preset.ui2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexAppCompatActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver.ListItemRule;

import selrifen.SelriFenData;
import selrifen.PresetListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import app.preset2.Preset;
import app.preset2.PresetRepository;

public abstract class PresetListFragment extends BaseStaticListFragment {
    /**
     * Passed as both map arguments of resolveDrawable and filled once in the static block, with 4
     * of its 19 rules set to true.
     */
    private static final Map<ListItemRule, Boolean> RULE_DEFAULTS = new HashMap<>();

    /**
     * Created in createContentView with the view's context; getDummyItems dereferences it, so it
     * must exist before the list is built.
     */
    private SpeakerStatusResolver itemBuilder;

    protected GarraBexController controller;
    protected PresetRepository presetInfoProvider;
    /**
     * Hardware preset data from the arguments; when it is non-null, presetArg stays null and
     * getDummyItems takes the hardware branch.
     */
    protected SelriFenData selriFen;
    protected PresetListener hardwareCallback;
    protected Preset presetArg;

    static {
        Map<ListItemRule, Boolean> map = PresetListFragment.RULE_DEFAULTS;
        map.put(ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        map.put(ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, false);
        map.put(ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        map.put(ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, false);
        map.put(ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, false);
        map.put(ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE, false);
        map.put(ListItemRule.LIST_ITEM_SPOTIFY_RULE, false);
        map.put(ListItemRule.LIST_ITEM_BLUETOOTH_RULE, false);
        map.put(ListItemRule.LIST_ITEM_PAIRED_RULE, false);
        map.put(ListItemRule.LIST_ITEM_LINKED_RULE, false);
        map.put(ListItemRule.LIST_ITEM_LINE_IN_RULE, false);
        map.put(ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE, false);
        map.put(ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE, false);
        map.put(ListItemRule.LIST_ITEM_IN_UPDATE_RULE, false);
        map.put(ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        map.put(ListItemRule.LIST_ITEM_NAME_BASED_RULE, true);
        map.put(ListItemRule.LIST_ITEM_STEREO_RULE, true);
        map.put(ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, true);
        map.put(ListItemRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof GarraBexAppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null && actionBar.getTitle() != null) {
                // Tint the action bar title
                SpannableString title = new SpannableString(actionBar.getTitle());
                // The span covers the whole title with the color from getTitleColor; the up arrow
                // is enabled only when a title exists to tint.
                title.setSpan(new ForegroundColorSpan(getResources().getColor(getTitleColor())), 0, title.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                actionBar.setTitle(title);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        // For the DTS brand only, the status bar gets the brand color and the light status bar
        // flag, which draws its icons dark.
        if (activity != null && BrandConstants.brand == Brand.DTS) {
            activity.getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(activity, StringIds.dtsStatusBar));
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.presetListTheme;
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        // Assigned before super.createContentView so the resolver already exists if the list is
        // built during that call.
        this.itemBuilder = new SpeakerStatusResolver(context);

        return super.createContentView(context, parent, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        // The arguments bundle must be present. It must carry either hardware preset data or a
        // preset, because getDummyItems reads presetArg whenever selriFen is null.
        super.onAttach(context);
        controller = GarraBexController.getInstance();
        // getActivity is non-null once super.onAttach has run, so the repository can take its
        // Application here.
        this.presetInfoProvider = new PresetRepository(getActivity().getApplication());

        // getArguments must be non-null or the first getSerializable throws; any missing key
        // yields null.
        Bundle bundle = getArguments();
        this.selriFen = (SelriFenData) bundle.getSerializable(
                "com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
        this.hardwareCallback = (PresetListener) bundle.getSerializable(
                "com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback");
        if (this.selriFen == null) {
            this.presetArg =
                    (Preset) bundle.getSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset");
        }

    }

    @Override
    protected List getDummyItems() {
        List<ListItemConfig> items = new ArrayList<>();
        int demoPropertyIndex;
        int speakerTypeId;
        Drawable tempIcon;
        AtomicBoolean speakerEnabled;
        AtomicBoolean soundbarEnabled;
        StringBuilder info;
        AtomicBoolean speakerOnline;
        AtomicBoolean secondarySpeakerOnline;
        ListItemConfig dummyItem;
        // When the controller returns no groups, an empty list is returned.
        List<DeviceGroup> deviceGroups = controller.getDeviceGroups(ZoneId.ZONE_0,
                SortOrder.ALPHABETICAL);

        if (deviceGroups != null) {
            demoPropertyIndex = 0;
            for (DeviceGroup deviceGroup : deviceGroups) {
                // demoPropertyIndex advances only when the resolver reports the speaker enabled,
                // and the modulo wraps it. With three type ids, groups get the first id until one
                // is enabled, then the second. After three enabled groups it wraps back to the
                // first.
                int propertiesListIndex = demoPropertyIndex % SpeakerStatusResolver.speakerTypeIdsView.size();
                speakerTypeId = SpeakerStatusResolver.speakerTypeIdsView.get(propertiesListIndex);
                // Fresh holders are made on each pass; resolveDrawable writes its outputs into
                // them, and only speakerEnabled is read afterwards.
                speakerEnabled = new AtomicBoolean(false);
                soundbarEnabled = new AtomicBoolean(false);
                info = new StringBuilder();
                speakerOnline = new AtomicBoolean(false);
                secondarySpeakerOnline = new AtomicBoolean(false);

                tempIcon =
                        this.itemBuilder.resolveDrawable(deviceGroup, speakerTypeId,
                                speakerEnabled, soundbarEnabled, info, speakerOnline, secondarySpeakerOnline,
                                null, PresetListFragment.RULE_DEFAULTS,
                                PresetListFragment.RULE_DEFAULTS);

                if (speakerEnabled.get()) {
                    demoPropertyIndex++;
                }
                dummyItem = new ListItemConfig(createPresetsTarget());
                dummyItem.setIcon(tempIcon);
                dummyItem.setTitle(deviceGroup.getSelectedName());
                // A group's paired host id must be non-null here. The two branches below are
                // mutually exclusive, so each row is added at most once. Non-primary groups are
                // listed only when critical listening is off (mode 0).
                if (selriFen != null) {
                    // Every row in the hardware branch is put in the loading state, whether
                    // primary or not.
                    dummyItem.setLoadingState(true, -1);
                    if (deviceGroup.getPairedHostId().equals(selriFen.getPrimaryDeviceId())) {
                        // Only the primary device's row gets the label key, is marked clickable
                        // and has its highlight turned off.
                        dummyItem.setKey(getString(StringResourceIds.primaryDeviceLabel));
                        dummyItem.setClickable(true);
                        dummyItem.setHidden(true);
                        dummyItem.setHighlight(false, Color.BLACK);
                        dummyItem.setSticky(isDeviceSelectable(deviceGroup));
                        dummyItem.setPayload(deviceGroup);
                        items.add(dummyItem);
                    }
                    if (!deviceGroup.getPairedHostId().equals(selriFen.getPrimaryDeviceId())
                            && selriFen.getCriticalListeningMode() == 0) {
                        dummyItem.setSticky(isDeviceSelectable(deviceGroup));
                        dummyItem.setHidden(true);
                        dummyItem.setPayload(deviceGroup);
                        items.add(dummyItem);
                    }
                } else {
                    // Stereo pairs are left out while critical listening is enabled
                    if (!presetArg.isCriticalListeningEnabled() || deviceGroup.getMode() != DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                        // A group failing canSelectDevice is dropped unless isPlaybackSelected is
                        // true, and then it is kept with the unsupported label. For example, a
                        // single device whose id parses to 2 is left out until playback is
                        // selected.
                        if (!canSelectDevice(deviceGroup)) {
                            if (!isPlaybackSelected()) {
                                continue;
                            } else {
                                dummyItem.setKey(getString(StringResourceIds.unsupportedDeviceLabel));
                            }
                        }
                        dummyItem.setHidden(true);
                        dummyItem.setSticky(isDeviceSelectable(deviceGroup));
                        dummyItem.setPayload(deviceGroup);
                        items.add(dummyItem);
                    }
                }
            }
        }

        return items;
    }

    /**
     * A stereo pair whose members parse to 2 and 4 stops at 4 and returns true. One whose members
     * both parse to 2 returns false, as does a pair with no names. A single device uses only
     * getFirstB, so 3 gives true and 1 gives false.
     */
    protected boolean canSelectDevice(DeviceGroup deviceGroup) {
        // A device qualifies when its parsed id is at least 3; a stereo pair when any member does
        if (deviceGroup.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
            boolean truth = false;
            for (int i = 0; i < deviceGroup.getAllNames().size(); i++) {
                int driverId = ApplicationSingleton.parseIntSafe(deviceGroup.getBByName(deviceGroup.getAllNames().get(i)));

                if (driverId >= 3) {
                    truth = true;
                } else {
                    truth = false;
                }
                if (truth) {
                    break;
                }
            }

            return truth;
        } else {
            boolean truth = true;
            int driverId = ApplicationSingleton.parseIntSafe(deviceGroup.getFirstB());

            if (driverId < 3) {
                truth = false;
            }
            return truth;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A non-null bundle means recreation, so the selection is not dispatched again; onAttach
        // has already run and filled selriFen or presetArg.
        if (bundle == null) {
            if (selriFen != null)
                onSelriFenSelected(selriFen);
            else
                onPresetSelected(presetArg);
        }
    }

    /**
     * The row type given to every row that getDummyItems builds.
     */
    protected abstract ListItemType createPresetsTarget();

    /**
     * Decides whether groups failing canSelectDevice stay in the app-preset list.
     */
    protected abstract boolean isPlaybackSelected();

    protected abstract void onPresetSelected(Preset preset);

    protected abstract void onSelriFenSelected(SelriFenData preset);

    /**
     * Its result sets the sticky flag of each kept row.
     */
    protected abstract boolean isDeviceSelectable(DeviceGroup deviceGroup);
}
