/*
 * Picks the status icon, status text and flags shown for a speaker group in a list, by running an
 * ordered set of switchable rules over the group's update needs, source state, name and stereo
 * layout. A public entry point merges the caller's rule overrides onto one of two static base rule
 * maps, chosen by whether the speaker is in the selected zone. It then calls resolveStatus with
 * the controller's current source state. resolveStatus tries aux, update, in-update and
 * source-state rules in turn, each only while no icon has been chosen, then falls back to
 * resolveDefaultStatus for default, name-keyword and stereo icons, and finally fills in receiver
 * or stereo text. Results come back through caller-supplied AtomicBoolean and StringBuilder
 * holders, plus a drawable that is tinted when the status is active.
 */
package com.solrovia.garrabex.speaker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.PluralIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DeviceRole;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SourceState;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import app.update.state.UpdateAvailability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instances hold keyword strings read from the context, while the rule maps are static and shared
 * by all instances.
 */
public class SpeakerStatusResolver {
    /**
     * Switches for the individual checks, which resolveStatus and resolveDefaultStatus look up by
     * key; some, such as LIST_ITEM_LINE_IN_RULE and LIST_ITEM_REAR_CHANNEL_RULE, gate more than
     * one source state.
     */
    public enum ListItemRule{
        LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE,
        LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE,
        LIST_ITEM_MCU_UPDATE_RULE,
        LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE,
        LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE,
        LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE,
        LIST_ITEM_SPOTIFY_RULE,
        LIST_ITEM_BLUETOOTH_RULE,
        LIST_ITEM_PAIRED_RULE,
        LIST_ITEM_LINKED_RULE,
        LIST_ITEM_LINE_IN_RULE,
        LIST_ITEM_EXTERNAL_SOURCE_RULE,
        LIST_ITEM_NAME_BASED_RULE,
        LIST_ITEM_STEREO_RULE,
        LIST_ITEM_STEREO_MISSING_SPEAKER_RULE,
        LIST_ITEM_DEFAULT_RULE,
        LIST_ITEM_REAR_CHANNEL_RULE,
        LIST_ITEM_IN_UPDATE_RULE,
        LIST_ITEM_TV_MULTIROOM_RULE,
    }

    private static final List<Integer> speakerTypeIds = new ArrayList<>();
    /**
     * Base map with every rule on, used for speakers outside the selected zone or when no zone is
     * given.
     */
    private static final Map<ListItemRule, Boolean> allRulesEnabled = new HashMap<>();
    private static final Map<ListItemRule, Boolean> defaultRuleSettings = new HashMap<>();
    /**
     * The views are declared before the static block fills the backing collections, which works
     * because unmodifiable wrappers read through to those collections rather than copying them.
     */
    public static final List<Integer> speakerTypeIdsView = Collections.unmodifiableList(speakerTypeIds);
    public static final Map<ListItemRule, Boolean> allRulesEnabledView = Collections.unmodifiableMap(allRulesEnabled);
    public static final Map<ListItemRule, Boolean> defaultRuleSettingsView = Collections.unmodifiableMap(defaultRuleSettings);

    static {
        // Six type ids in a fixed order; outside this class the list is reachable only read-only,
        // through speakerTypeIdsView.
        speakerTypeIds.add(StringIds.speakerTypeId1);
        speakerTypeIds.add(StringIds.speakerTypeId2);
        speakerTypeIds.add(StringIds.speakerTypeId3);
        speakerTypeIds.add(StringIds.speakerTypeId4);
        speakerTypeIds.add(StringIds.speakerTypeId5);
        speakerTypeIds.add(StringIds.speakerTypeId6);

        // Every enum value gets an entry in both maps, so a rule map built from either has all
        // keys and the Boolean unboxing in resolveStatus never meets a missing key.
        for( ListItemRule rule : ListItemRule.values() ){
            allRulesEnabled.put(rule, true);
            defaultRuleSettings.put(rule, false);
        }

        // Base rules for a speaker in the selected zone: only default, name-based, stereo,
        // missing-stereo, paired and linked are on, so the update, aux, line-in, rear-channel and
        // other source rules stay off.
        defaultRuleSettings.put(ListItemRule.LIST_ITEM_NAME_BASED_RULE, true);
        defaultRuleSettings.put(ListItemRule.LIST_ITEM_STEREO_RULE, true);
        defaultRuleSettings.put(ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, true);
        defaultRuleSettings.put(ListItemRule.LIST_ITEM_DEFAULT_RULE, true);

        defaultRuleSettings.put(ListItemRule.LIST_ITEM_PAIRED_RULE, true);
        defaultRuleSettings.put(ListItemRule.LIST_ITEM_LINKED_RULE, true);
    }

    // Keywords matched against speaker names.
    private final String nameKeyword1;
    private final String nameKeyword2;
    private final String nameKeyword3;
    private final String nameKeyword4;
    private final String nameKeyword5;
    private final String nameKeyword6;
    private final String nameKeyword7;
    private final String nameKeyword8;
    private final String nameKeyword9;
    private final String nameKeyword10;
    private final String nameKeyword11;
    private final String nameKeyword12;
    private final String nameKeyword13;
    private final String nameKeyword14;
    private final String nameKeyword15;
    private final String nameKeyword16;
    private final String nameKeyword17;
    private final String nameKeyword18;
    private final String nameKeyword19;


    /**
     * Shared singletons are fetched once in the constructor; the controller supplies zone
     * membership and the current source state.
     */
    private final GarraBexController speakerController;
    private final ApplicationSingleton speakerHelper;
    private final Context context;

    /**
     * Constructor
     * @param context application context.
     */
    public SpeakerStatusResolver(Context context) {
        // Keywords are read from resources once here, and matchNameKeyword compares against these
        // cached strings for the resolver's whole lifetime.
        Resources resources = context.getResources();
        nameKeyword1 = resources.getString(StringResourceIds.stringIdNameKeyword1);
        nameKeyword2 = resources.getString(StringResourceIds.stringIdNameKeyword2);
        nameKeyword3 = resources.getString(StringResourceIds.stringIdNameKeyword3);
        nameKeyword4 = resources.getString(StringResourceIds.stringIdNameKeyword4);
        nameKeyword5 = resources.getString(StringResourceIds.stringIdNameKeyword5);
        nameKeyword6 = resources.getString(StringResourceIds.stringIdNameKeyword6);
        nameKeyword7 = resources.getString(StringResourceIds.stringIdNameKeyword7);
        nameKeyword8 = resources.getString(StringResourceIds.stringIdNameKeyword8);
        nameKeyword9 = resources.getString(StringResourceIds.stringIdNameKeyword9);
        nameKeyword10 = resources.getString(StringResourceIds.stringIdNameKeyword10);
        nameKeyword11 = resources.getString(StringResourceIds.stringIdNameKeyword11);
        nameKeyword12 = resources.getString(StringResourceIds.stringIdNameKeyword12);
        nameKeyword13 = resources.getString(StringResourceIds.stringIdNameKeyword13);
        nameKeyword14 = resources.getString(StringResourceIds.stringIdNameKeyword14);
        nameKeyword15 = resources.getString(StringResourceIds.stringIdNameKeyword15);
        nameKeyword16 = resources.getString(StringResourceIds.stringIdNameKeyword16);
        nameKeyword17 = resources.getString(StringResourceIds.stringIdNameKeyword17);
        nameKeyword18 = resources.getString(StringResourceIds.stringIdNameKeyword18);
        nameKeyword19 = resources.getString(StringResourceIds.stringIdNameKeyword19);

        speakerController = GarraBexController.getInstance();
        this.context = context;
        speakerHelper = ApplicationSingleton.getInstance();
    }

    /**
     * Icon used by the default rule when hasAnySOrB reports true.
     */
    private int getPlaceholderStatusId() { return ResourceIds.stereo_pairing_icon_white; }

    /**
     * Resolves the speaker status as a drawable resource ID, based on the given rules.
     * @param speaker speaker to resolve
     * @param state current source state of the speaker
     * @param active output: whether the status icon should be tinted
     * @param appliedTextStatus output: whether a status text was applied
     * @param statusText output: the status text
     * @param applyStatusToImage output: whether the status is applied to the image
     * @param isCriticalUpdate output: whether the status concerns a critical update
     * @param rules structure on which rules are active/off
     * @return resource index (non negative number), or -1 if no speaker status found
     */
    private int resolveStatus(DeviceGroup speaker, SourceState state, AtomicBoolean active, AtomicBoolean appliedTextStatus, StringBuilder statusText, AtomicBoolean applyStatusToImage, AtomicBoolean isCriticalUpdate, Map<ListItemRule, Boolean> rules) {
        Resources resources = context.getResources();
        // -1 marks that no rule has claimed the icon yet; most later steps run only while it stays
        // -1, so the order of the blocks sets each rule's priority.
        int statusId = -1;
        String status = "";
        boolean isActive = false;
        boolean isTextApplied = false;
        boolean isStatusApplied = false;
        boolean isCritical = false;

        // An aux speaker claims the status first, which keeps the update rules below from running.
        // It is not marked critical.
        if( rules.get(ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE) ){
            if( ApplicationSingleton.isSpeakerDevice(speaker) ){
                status = resources.getString(StringResourceIds.stringIdAuxSpeaker);
                // The aux icon is applied to the image with text, but isActive stays false, so it
                // is not tinted.
                statusId = ResourceIds.aux_speaker_icon;
                isStatusApplied = true;

                isCritical = false;
                isTextApplied = true;
            }
        }

        // Computed up front because both the MCU branch and the later unsupported-speaker check
        // read it, and it is evaluated even when the aux rule already chose a status.
        boolean isNoSupportedSpeaker = rules.get(ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE)
                && ApplicationSingleton.isNoLongerSupported(speaker);

        // Also computed up front: the MCU branch reads it to pick the plural, and the mandatory
        // rule further down reads it again.
        boolean isMandatoryUpdateSpeaker = rules.get(ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE)
                ? ApplicationSingleton.needsMandatoryUpdate(speaker)
                : false;

        // The MCU and optional-update lookups run only when no aux status was chosen.
        if( statusId == -1 ){
            boolean isRequiredMCUUpdate = rules.get(ListItemRule.LIST_ITEM_MCU_UPDATE_RULE)
                    && speakerHelper.needsMcuUpdate(speaker);

            boolean isCapricaOptionalSpeaker = rules.get(ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE)
                    && (UpdateManager.getInstance().getUpdateSession(speaker) == UpdateAvailability.UPDATE);

            if( isRequiredMCUUpdate ){

                statusId = ResourceIds.update_needed_icon;

                int stringId;
                int iUpdateCount;
                // Example: an MCU update plus an optional Caprica update gives the optional plural
                // with count 2, and an MCU update alone gives count 1. If the speaker also needs a
                // mandatory update or is no longer supported, the mandatory plural with count 2 is
                // used instead, and the status is marked critical and applied to the image.
                if( !isMandatoryUpdateSpeaker && !isNoSupportedSpeaker ){
                    iUpdateCount = (isCapricaOptionalSpeaker) ? 2 : 1;
                    stringId = PluralIds.optionalUpdates;
                }else{
                    stringId = PluralIds.mandatoryUpdates;
                    isCritical = true;

                    isStatusApplied = true;
                    iUpdateCount = 2;
                }

                // getQuantityString picks the plural form from iUpdateCount and also formats that
                // same count into the text.
                status = resources.getQuantityString(stringId, iUpdateCount, iUpdateCount);
                isTextApplied = true;

            }else if( isCapricaOptionalSpeaker ){
                // An optional update alone gets the suggested icon with text for one update; it is
                // neither critical nor applied to the image.
                statusId = ResourceIds.update_suggested_icon;
                status = resources.getQuantityString(PluralIds.optionalUpdates, 1, 1);
                isTextApplied = true;
            }
        }

        // Reached only for an unsupported speaker that got no MCU or optional update status. It
        // shows the suggested icon with the mandatory text for one update and is marked critical.
        if( statusId == -1 && isNoSupportedSpeaker ){
            statusId = ResourceIds.update_suggested_icon;
            status = resources.getQuantityString(PluralIds.mandatoryUpdates, 1, 1);
            isCritical = true;

            isStatusApplied = true;
            isTextApplied = true;
        }

        // Caprica mandatory update rule, checked after the other update rules.
        if( statusId == -1 && rules.get(ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE) ){
            // A speaker needing a Caprica mandatory update gets the mandatory update text.
            if( isMandatoryUpdateSpeaker ){
                status = resources.getQuantityString(PluralIds.mandatoryUpdates, 1, 1);
            }

            // ... and the update icon, marked as a critical update.
            if( isMandatoryUpdateSpeaker ){
                statusId = ResourceIds.update_suggested_icon;
                isCritical = true;

                isStatusApplied = true;
                isTextApplied = true;
            }
        }


        // rule to override the update status if the speaker is currently in update
        if( statusId != -1 && state == SourceState.IN_UPDATE && rules.get(ListItemRule.LIST_ITEM_IN_UPDATE_RULE) ){
            // Replaces any status chosen so far, including the aux and update ones, and clears the
            // critical flag. When nothing was chosen, the IN_UPDATE case of the switch below
            // handles this state instead.
            statusId = ResourceIds.update_widget_progress_bar_drawable;
            status = resources.getString(StringResourceIds.stringIdInUpdate);
            isTextApplied = true;
            isStatusApplied = true;
            isCritical = false;
        }

        // Source-state rules run only when no aux or update status was found. Each case leaves
        // statusId at -1 when its rule is off, which sends the group on to the default resolution.
        if( statusId == -1 ){
            switch(state){
                case SPOTIFY:
                    if( rules.get(ListItemRule.LIST_ITEM_SPOTIFY_RULE) ){
                        statusId = ResourceIds.speaker_info_spotify;
                        status = resources.getString(StringResourceIds.stringIdSpotify);
                        isTextApplied = true;
                    }
                    break;
                case BLUETOOTH:
                    if( rules.get(ListItemRule.LIST_ITEM_BLUETOOTH_RULE) ){
                        // Bluetooth, paired and linked set only the icon, with no text or flags,
                        // so the stereo text branch further down may still add text.
                        statusId = ResourceIds.speaker_info_bluetooth;
                    }
                    break;
                case PAIRED:
                    if( rules.get(ListItemRule.LIST_ITEM_PAIRED_RULE) ){
                        statusId = ResourceIds.speaker_info_spotify;
                    }
                    break;
                case LINKED:
                    if( rules.get(ListItemRule.LIST_ITEM_LINKED_RULE) ){
                        statusId = ResourceIds.speaker_info_spotify;
                    }
                    break;
                case LINE_IN_ACTIVE:
                    if( rules.get(ListItemRule.LIST_ITEM_LINE_IN_RULE) ){
                        statusId = ResourceIds.speaker_info_line_in;
                    }
                    break;
                case LINE_IN_PAIRED:
                    if( rules.get(ListItemRule.LIST_ITEM_LINE_IN_RULE) ){
                        statusId = ResourceIds.speaker_info_line_in;
                        status = resources.getString(StringResourceIds.stringIdLinePaired);
                        // Paired line-in shows the icon untinted but applied to the image, with
                        // the paired text, whereas LINE_IN_ACTIVE sets only the icon.
                        isActive = false;
                        isStatusApplied = true;
                        isTextApplied = true;
                        isCritical = false;
                    }
                    break;
                case EXTERNAL_SOURCE:
                    if( rules.get(ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE) ) {
                        // Only the text is set here. statusId stays -1 and isTextApplied stays
                        // false, so the default resolution still picks the icon, and the label
                        // survives unless a later step applies its own text.
                        status = state.getLabel();
                    }
                    break;
                case REAR_CHANNEL_ACTIVE:
                    if( rules.get(ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE) ) {
                        // The surround icon needs all three conditions: the group is a
                        // SpeakerLayout, hasAnySOrB is false and isThreeMode is true. Any other
                        // group gets the subwoofers icon.
                        if( speaker instanceof SpeakerLayout && !speaker.hasAnySOrB() && ((SpeakerLayout)speaker).isThreeMode() ) {
                            statusId = ResourceIds.surround_icon_white;
                        } else {
                            statusId = ResourceIds.subwoofers_icon_white;
                        }
                        status = state.getLabel();
                        // The active rear channel is tinted and shows the state label, yet
                        // isTextApplied stays false, so the receiver or stereo text below may
                        // replace the label.
                        isActive = true;
                    }
                    break;
                case REAR_CHANNEL_PAIRED:
                    if( rules.get(ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE) ) {
                        if( speaker instanceof SpeakerLayout && !speaker.hasAnySOrB() && ((SpeakerLayout)speaker).isThreeMode() ) {
                            statusId = ResourceIds.surround_icon_white;
                        } else {
                            statusId = ResourceIds.subwoofers_icon_white;
                        }
                        status = resources.getString(StringResourceIds.stringIdLinePaired);
                        isStatusApplied = true;
                        isTextApplied = true;
                        isCritical = false;
                    }
                    break;
                case TV_MULTIROOM_ACTIVE:
                    if( rules.get(ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE) ) {
                        statusId = ResourceIds.tv_multiroom_icon_white;
                        status = state.getLabel();
                    }
                    break;
                case IN_UPDATE:
                    // Only reached when no earlier status was set, since the override above
                    // handles IN_UPDATE otherwise.
                    if( rules.get(ListItemRule.LIST_ITEM_IN_UPDATE_RULE) ) {
                        statusId = ResourceIds.update_widget_progress_bar_drawable;
                        status = resources.getString(StringResourceIds.stringIdInUpdate);
                        isStatusApplied = true;
                        isTextApplied = true;
                        isCritical = false;
                    }
                    break;
            }
        }

        // If we did not find any rules or the current state to match the present source state,
        // continue to get the default match.
        if( statusId == -1 ){
            // Output holders for resolveDefaultStatus.
            AtomicBoolean defaultAppliedStatus = new AtomicBoolean(false);
            AtomicBoolean defaultAppliedText = new AtomicBoolean(false);
            StringBuilder defaultStatusText = new StringBuilder();

            // Fresh holders keep resolveDefaultStatus from writing into the caller's outputs. Only
            // its active flag, its text flag and, when text was applied, its text are copied back,
            // while the image and critical flags keep their current values.
            statusId = resolveDefaultStatus(speaker, defaultAppliedStatus, defaultAppliedText, defaultStatusText, rules);

            isActive = defaultAppliedStatus.get();
            isTextApplied = defaultAppliedText.get();

            if( isTextApplied ) {
                status = defaultStatusText.toString();
            }
        }

        // Show the "Aux" text for an inactive receiver that has no status text yet.
        if( rules.get(ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE) && !isTextApplied && !state.isActive() && speaker.getDeviceType() == DeviceRole.RECEIVER ) {
            status = resources.getString(StringResourceIds.stringIdAuxReceiver);
            // Clearing isActive leaves the icon untinted even when the default rule had marked it
            // active.
            isActive = false;
            isTextApplied = true;
        }
        // Check if the speaker is part stereo and the other speaker is missing.
        else if( !isTextApplied && rules.get(ListItemRule.LIST_ITEM_STEREO_RULE) && rules.get(ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE) ) {
            // Runs only when no text was applied so far, so it can label icons from source-state
            // rules such as Bluetooth. A group with exactly one name whose channel mode is left or
            // right gets that side's text; any other name count or mode adds nothing.
            List<String> allNames = speaker.getAllNames();

            if( allNames.size() == 1 ) {
                String name = allNames.get(0);
                switch(speaker.getChannelModeByName(name)) {
                    case STEREO_LEFT:
                        status = resources.getString(StringResourceIds.stringIdStereoLeft);
                        isTextApplied = true;
                        break;
                    case STEREO_RIGHT:
                        status = resources.getString(StringResourceIds.stringIdStereoRight);
                        isTextApplied = true;
                        break;
                }
            }
        }

        // Each output is written only when its holder is non-null, so callers may pass null for
        // values they ignore.
        if( active != null ) {
            active.set(isActive);
        }

        if( appliedTextStatus != null ) {
            appliedTextStatus.set(isTextApplied);
        }

        if( applyStatusToImage != null ) {
            applyStatusToImage.set(isStatusApplied);
        }

        if( isCriticalUpdate != null ) {
            isCriticalUpdate.set(isCritical);
        }

        // The text is appended, not set, so the holder must be empty beforehand; resolveDrawable
        // clears it for that reason.
        if( statusText != null ) {
            statusText.append(status);
        }

        return statusId;
    }

    /**
     * Helper method to resolve default status values, when none of the previous resolvers have been applied
     * @param speaker speaker group object
     * @param active return if the view has a status active for the image or not
     * @param appliedTextStatus return if a status text was applied
     * @param statusText text status
     * @param rules structure on which rules are active/off
     * @return status icon
     */
    private int resolveDefaultStatus(DeviceGroup speaker, AtomicBoolean active, AtomicBoolean appliedTextStatus, StringBuilder statusText, Map<ListItemRule, Boolean> rules) {
        final Resources resources = context.getResources();
        boolean isTextApplied = false;
        int resourceIndicator = -1;
        // active is written without a null check, so it must not be null; resolveStatus always
        // passes its own holder.
        active.set(false);

        if( rules.get(ListItemRule.LIST_ITEM_DEFAULT_RULE) ){
            // Example: with the default rule on, a group where hasAnySOrB is true gets the stereo
            // pairing placeholder, and any other group gets the default speaker icon; both are
            // marked active and so tinted.
            resourceIndicator = speaker.hasAnySOrB() ? getPlaceholderStatusId() : getDefaultIconId();
            active.set(true);
        }
        // Runs after the default rule, so a keyword match replaces the default icon. With no
        // match, the default choice stays, or -1 when that rule is off.
        if( rules.get(ListItemRule.LIST_ITEM_NAME_BASED_RULE) ) {
            int keywordId = matchNameKeyword(speaker);
            if( keywordId != -1 ) {
                active.set(true);
                resourceIndicator = keywordId;
            }
        }

        String text = "";
        if( rules.get(ListItemRule.LIST_ITEM_STEREO_RULE) ) {

            // get mode of speaker
            switch (speaker.getMode()) {
                case STEREO_PAIRED_DEVICES:
                    // A stereo paired group overrides any earlier icon, keyword ones included,
                    // with the tinted surround icon.
                    resourceIndicator = ResourceIds.surround_icon_white;
                    active.set(true);

                    if( rules.get(ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE) ) {
                        List<String> allNames = speaker.getAllNames();

                        // A single name means only one side of the pair is present. The icon then
                        // shows that side untinted, with matching text, while other channel modes
                        // keep the surround icon without text.
                        if( allNames.size() == 1 ) {
                            String name = allNames.get(0);

                            switch(speaker.getChannelModeByName(name)) {
                                case STEREO_LEFT:
                                    resourceIndicator = ResourceIds.stereo_left_icon_white;
                                    isTextApplied = true;
                                    active.set(false);
                                    text = resources.getString(StringResourceIds.stringIdStereoLeft);
                                    break;
                                case STEREO_RIGHT:
                                    resourceIndicator = ResourceIds.stereo_right_icon_white;
                                    isTextApplied = true;
                                    active.set(false);
                                    text = resources.getString(StringResourceIds.stringIdStereoRight);
                                    break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if( appliedTextStatus != null ) {
            appliedTextStatus.set(isTextApplied);
        }
        if( statusText != null ) {
            // Appending the empty string when no stereo text was found leaves the holder
            // unchanged.
            statusText.append(text);
        }

        // -1 when the default rule is off, no keyword matched and the group is not stereo paired.
        return resourceIndicator;
    }

    /**
     * @return default speaker icon resource id
     */
    public int getDefaultIconId() {
        return ResourceIds.default_speaker_icon_white;
    }

    public Drawable getSpeakerDrawable(DeviceGroup speaker, int iconColor, AtomicBoolean active, AtomicBoolean appliedTextStatus, StringBuilder statusText, AtomicBoolean applyStatusToImage, AtomicBoolean isCriticalUpdate) {
        // Applies every rule with no zone given, so the zone check in resolveDrawable is skipped
        // and all rules stay on.
        return getDrawableWithRules(speaker, iconColor, active, appliedTextStatus, statusText, applyStatusToImage, isCriticalUpdate, allRulesEnabledView);
    }

    /**
     * Method to resolve the resolved and tinted drawable of the speaker for a DeviceGroup
     */
    public Drawable getSpeakerDrawableForGroup(DeviceGroup speaker, int iconColor, AtomicBoolean active, AtomicBoolean appliedTextStatus, StringBuilder statusText, AtomicBoolean applyStatusToImage, AtomicBoolean isCriticalUpdate, ZoneId selectedZone) {
        // Because the full base maps are passed, a speaker in the selected zone gets only the
        // in-zone default rule set, and any other speaker gets every rule.
        return resolveDrawable(speaker, iconColor, active, appliedTextStatus, statusText, applyStatusToImage, isCriticalUpdate, selectedZone, allRulesEnabledView, defaultRuleSettingsView);
    }


    /**
     * Resolves a speaker into a resolved and tinted drawable
     * @param speaker speaker to be drawn
     * @param iconColor resource index of icon color
     * @param active output parameter returning if the status is active or not
     * @param applyStatusToImage output parameter signaling if the status is used as image or not
     * @param statusText output parameter returning the status text
     * @param rules set of rules to apply
     * @return resolved and tinted drawable, or null if not found
     */
    public Drawable getDrawableWithRules(DeviceGroup speaker, int iconColor, AtomicBoolean active, AtomicBoolean appliedTextStatus, StringBuilder statusText, AtomicBoolean applyStatusToImage, AtomicBoolean isCriticalUpdate, Map<ListItemRule, Boolean> rules) {
        // With no zone passed, the caller's rules always overlay the all-enabled base, so any rule
        // missing from the map stays on.
        return resolveDrawable(speaker, iconColor, active, appliedTextStatus, statusText, applyStatusToImage, isCriticalUpdate, null, rules, defaultRuleSettingsView);
    }

    /**
     * Public entry that picks the rule map, reads the source state from the controller and turns
     * the status id into a drawable. active must be non-null whenever a status is found, because
     * it is then read without a check. When active, the drawable is tinted through
     * SpeakerViewUtils.tintDrawable with the color from the iconColor resource; a -1 status gives
     * null.
     */
    public Drawable resolveDrawable(DeviceGroup speaker, int iconColor, AtomicBoolean active, AtomicBoolean appliedTextStatus, StringBuilder statusText, AtomicBoolean applyStatusToImage, AtomicBoolean isCriticalUpdate, ZoneId selectedZone, Map<ListItemRule, Boolean> allRules, Map<ListItemRule, Boolean> defaultRules) {
        // reset the outputs
        if( statusText != null ) {
            // Clearing first is required because resolveStatus appends to the text. active is not
            // reset here, since resolveStatus always writes it.
            statusText.setLength(0);
        }
        if( applyStatusToImage != null ) {
            applyStatusToImage.set(false);
        }

        if( isCriticalUpdate != null ) {
            isCriticalUpdate.set(false);
        }

        if( appliedTextStatus != null ) {
            appliedTextStatus.set(false);
        }

        // A new map is built on each call, so the static bases are never modified, and callers may
        // pass partial maps that change only the rules they list. Example: a map holding just the
        // Spotify rule set to false gives a speaker outside the zone every rule except that one.
        Map<ListItemRule, Boolean> usedRules = new HashMap<>();
        if((selectedZone != null) && speakerController.isInZone(speaker, selectedZone)) {
            usedRules.putAll(defaultRuleSettingsView);

            // The reference comparison skips the overlay when the caller passed the very same base
            // view, since copying it again would change nothing.
            if(defaultRules != defaultRuleSettingsView) {
                for( Map.Entry<ListItemRule, Boolean> setting : defaultRules.entrySet() ) {
                    usedRules.put(setting.getKey(), setting.getValue());
                }
            }
        } else {
            usedRules.putAll(allRulesEnabledView);

            if(allRules != allRulesEnabledView) {
                for( Map.Entry<ListItemRule, Boolean> setting : allRules.entrySet() ) {
                    usedRules.put(setting.getKey(), setting.getValue());
                }
            }
        }

        // resolve the status drawable
        int statusDrawable = resolveStatus(speaker, speakerController.getSourceState(speaker), active, appliedTextStatus, statusText, applyStatusToImage, isCriticalUpdate, usedRules);

        // tint the drawable when the status is active, otherwise return it as is.
        Drawable resourceImage = statusDrawable != -1 ?
                (active.get()) ? SpeakerViewUtils.tintDrawable(ContextCompat.getDrawable(context, statusDrawable), ContextCompat.getColor(context, iconColor)) : ContextCompat.getDrawable(context, statusDrawable)
                : null;
        return resourceImage;
    }

    /**
     * Search for known keywords in the speaker name, that can give a clue what type of speaker the speaker might be
     * @param speaker speaker to check
     * @return drawable id of the first keyword found, or -1 if nothing could be found
     */
    public int matchNameKeyword(DeviceGroup speaker) {
        // Keywords are tested in a fixed order that is not numeric, and the first substring match
        // wins; a name containing both keyword1 and keyword2 gets the soundbar icon. A null
        // selected name returns -1.
        String name = speaker.getSelectedName();
        if( name != null ) {
            if( name.contains(nameKeyword1) ) {
                return ResourceIds.drawer_speakers_soundbar_icon;
            } else if ( name.contains(nameKeyword13) ) {
                return ResourceIds.drawer_speakers_wireless_adapter_icon;
            } else if ( name.contains(nameKeyword2) ) {
                return ResourceIds.drawer_speakers_speaker_icon;
            } else if ( name.contains(nameKeyword10) ) {
                return ResourceIds.drawer_speakers_sub_woofer_icon;
            } else if ( name.contains(nameKeyword12) ) {
                return ResourceIds.drawer_speakers_surround_icon;
            } else if ( name.contains(nameKeyword15) ) {
                return ResourceIds.drawer_speakers_wireless_speaker_icon;
            } else if ( name.contains(nameKeyword3) ) {
                return ResourceIds.drawer_speakers_keyword3_icon;
            } else if ( name.contains(nameKeyword4) ) {
                return ResourceIds.drawer_speakers_keyword4_icon;
            } else if ( name.contains(nameKeyword5) ) {
                return ResourceIds.drawer_speakers_link_icon;
            } else if ( name.contains(nameKeyword6) ) {
                return ResourceIds.drawer_speakers_keyword6_icon;
            } else if ( name.contains(nameKeyword7) ) {
                return ResourceIds.drawer_speakers_keyword7_icon;
            } else if ( name.contains(nameKeyword8) ) {
                return ResourceIds.drawer_speakers_keyword8_icon;
            } else if ( name.contains(nameKeyword9) ) {
                return ResourceIds.drawer_speakers_keyword9_icon;
            } else if ( name.contains(nameKeyword11) ) {
                return ResourceIds.drawer_speakers_keyword11_icon;
            } else if ( name.contains(nameKeyword14) ) {
                return ResourceIds.drawer_speakers_keyword14_icon;
            } else if ( name.contains(nameKeyword16) ) {
                return ResourceIds.drawer_speakers_wireless_speaker_v2_icon;
            } else if ( name.contains(nameKeyword17) ) {
                return ResourceIds.drawer_speakers_keyword17_icon;
            } else if ( name.contains(nameKeyword18) ) {
                return ResourceIds.drawer_speakers_keyword18_icon;
            } else if ( name.contains(nameKeyword19) ) {
                return ResourceIds.drawer_speakers_keyword19_icon;
            }
        }
        return -1;
    }
}
