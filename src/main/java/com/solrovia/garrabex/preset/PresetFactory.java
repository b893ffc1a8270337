package com.solrovia.garrabex.preset;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import amazon.preset.AmazonPresetService;
import app.music.auth.ServiceAuthenticator;
import app.deezer.menu.DeezerPresetHandler;
import garrabex.preset.dlna.DlnaPresetProvider;
import app.briraria.JalsaLinPresetHandler;
import app.brivalor.fragment.BrivaLorPresetService;
import app.dialog2.PresetPlaybackHandler;
import pandora.PandoraPresetService;
import app.preset2.Preset;
import app.pririlor.VeltabexPresetProvider;
import evbedex.EvbeDexPresets;
import app.teldavia.ui.TeldaViaPresetHandler;
import ixsavex.IxsaVexPresetHandler;
import app.tidal2.TidalPresetHandler;
import app.tunein.presets.TuneInPresetHandler;
import app.bralavio.BralavioPresetProvider;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyPresetHandler;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class PresetFactory
{
    /**
     * Creates and returns an {@link AlertDialog} for presets.
     *
     * @param activity The {@link Activity} from which this method is being called.
     * @param posListener A click listener to be invoked for the positive button.
     * @param negListener A click listener to be invoked for the negative button.
     *
     * @return The configured {@link AlertDialog} instance.
     */
    public static AlertDialog createAlertDialog(final Activity activity, DialogInterface.OnClickListener posListener,
                                                DialogInterface.OnClickListener negListener)
    {
        final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);
        builder.setTitle(StringResourceIds.presetDialogTitle).setMessage(StringResourceIds.presetDialogMessage)
               .setOnKeyListener(new DialogInterface.OnKeyListener()
               {
                   @Override
                   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                   {
                       // Returning true marks the first search key press as handled. Repeats and
                       // all other keys fall through to default handling.
                       return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                   }
               }).setCancelable(false)
               .setNegativeButton(StringResourceIds.presetDialogNegativeLabel, negListener)
               .setPositiveButton(StringResourceIds.presetDialogPositiveLabel, posListener);
        return builder.create();
    }

    /**
     * A convenience method to check whether any Zone in the system is actively using Critical Listening mode and returning the result.
     *
     * @return true if any Zone is using Critical Listening mode, false otherwise.
     */
    public static boolean isCriticalListeningDisabled()
    {
        final ApplicationSingleton applicationSingleton = ApplicationSingleton.getInstance();
        final GarraBexController garrabexController = GarraBexController.getInstance();

        boolean anyZoneInCriticalListening = false;
        // Only zone indices 0 through 3 are checked. The loop stops at the first zone in critical
        // listening, and the result is false when none is found.
        for (int i = 0; i < 4; i++)
        {
            final ZoneId currentZone = applicationSingleton.getZoneAt(i);
            final boolean isZoneInCriticalListening = garrabexController.getInputSource(currentZone) == InputSource.CRITICAL_LISTENING;
            if (isZoneInCriticalListening)
            {
                anyZoneInCriticalListening = true;
                break;
            }
        }
        return anyZoneInCriticalListening;
    }

    /**
     * Retrieves the current devices found in the preset. This method may return an empty list if there are no devices in the system.
     *
     * @param preset The {@link Preset} with devices that are yet to be retrieved.
     *
     * @return A {@link List} of {@link DeviceGroup} objects found in that preset.
     */
    public static List getPresetDevices(Preset preset)
    {
        final List deviceList = new ArrayList();
        // Devices come back sorted alphabetically for zone 0, and the result keeps that order. A
        // null answer yields an empty list.
        List devicesList = GarraBexController.getInstance().getSortedDevices(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);
        if (devicesList != null)
        {
            // Creates hash set based off preset device IDs.
            final Set devicesInPresetSet = new HashSet(preset.getDeviceIds());

            // If any device from those IDs exist in the system, then those IDs will be added to the device list.
            final Iterator iter = devicesList.iterator();
            while (iter.hasNext())
            {
                DeviceGroup deviceGroup = (DeviceGroup) iter.next();
                List deviceNames = deviceGroup.getDeviceIds();
                // For groups with more than one ID, only the first two IDs are checked. A match on
                // either one adds the whole group once.
                if (deviceNames.size() > 1)
                {
                    String primaryDeviceName = (String) deviceNames.get(0);
                    String linkedDeviceName = (String) deviceNames.get(1);
                    if (devicesInPresetSet.contains(primaryDeviceName) || devicesInPresetSet.contains(linkedDeviceName))
                    {
                        deviceList.add(deviceGroup);
                    }
                }
                else if (devicesInPresetSet.contains(deviceGroup.getDeviceId()))
                {
                    deviceList.add(deviceGroup);
                }
            }
        }
        return deviceList;
    }

    /**
     * Returns the {@link PresetProvider} appropriate for the {@link MediaSource} passed in.
     *
     * @param mediaSource The {@link MediaSource} for the current preset
     *
     * @return The {@link PresetProvider} appropriate for the {@link MediaSource} passed in.
     */
    public static PresetProvider getPresetProvider(MediaSource mediaSource)
    {
        // Each media source maps to one singleton. Sources not listed return null, which callers
        // must check. A null mediaSource throws NullPointerException at this switch.
        switch (mediaSource)
        {
            case LOCAL_MEDIA:
                return PresetPlaybackHandler.getInstance();
            case PANDORA_MEDIA:
                return PandoraPresetService.getInstance();
            case DLNA_MEDIA:
                return DlnaPresetProvider.getInstance();
            case BRALAVIO_RADIO:
            case BRALAVIO_PODCAST:
            case BRALAVIO_AUTOMATED_TEST:
                return BralavioPresetProvider.getInstance();
            case DEEZER_TRACK:
            case DEEZER_ARTIST:
            case DEEZER_RADIO:
                return DeezerPresetHandler.getInstance();
            case TELDAVIA_RADIO:
            case TELDAVIA_EPISODE:
                return TeldaViaPresetHandler.getInstance();
            case TIDAL_MEDIA:
                return TidalPresetHandler.getInstance();
            case JALSALIN_CUSTOM_RADIO:
            case JALSALIN_LIVE_RADIO:
            case JALSALIN_CUSTOM_TALK:
            case JALSALIN_PLAYLIST:
                return JalsaLinPresetHandler.getInstance();
            case AMAZON_TRACK:
            case AMAZON_RADIO:
                return AmazonPresetService.getInstance();
            case RHAPSODY_TRACK:
            case RHAPSODY_RADIO:
                return RhapsodyPresetHandler.getInstance();
            case VELTABEX_TRACK:
                return VeltabexPresetProvider.getInstance();
            case TUNEIN_PODCAST:
            case TUNEIN_STATION:
                return TuneInPresetHandler.Companion.getInstance();
            case BRIVALOR_TRACK:
            case BRIVALOR_RADIO:
                return BrivaLorPresetService.getInstance();
            case IXSAVEX_MEDIA:
                return IxsaVexPresetHandler.getInstance();
            case EVBEDEX_PODCAST:
            case EVBEDEX_STATION:
                return EvbeDexPresets.getInstance();
            default:
                return null;
        }
    }

    /**
     * Returns the {@link ServiceAuthenticator} appropriate for the {@link MediaSource} passed in.
     *
     * @param mediaSource The {@link MediaSource} for the current preset
     * @return The {@link ServiceAuthenticator} appropriate for the {@link MediaSource} passed in.
     */
    public static ServiceAuthenticator getAuthenticator(MediaSource mediaSource)
    {
        // Keep this mapping in step with getPresetProvider, since the same singleton serves as
        // both provider and authenticator for a source.
        switch (mediaSource)
        {
            case LOCAL_MEDIA:
                return PresetPlaybackHandler.getInstance();
            case PANDORA_MEDIA:
                return PandoraPresetService.getInstance();
            case DLNA_MEDIA:
                return DlnaPresetProvider.getInstance();
            case BRALAVIO_RADIO:
            case BRALAVIO_PODCAST:
            case BRALAVIO_AUTOMATED_TEST:
                return BralavioPresetProvider.getInstance();
            case DEEZER_TRACK:
            case DEEZER_ARTIST:
            case DEEZER_RADIO:
                return DeezerPresetHandler.getInstance();
            case TELDAVIA_RADIO:
            case TELDAVIA_EPISODE:
                return TeldaViaPresetHandler.getInstance();
            case TIDAL_MEDIA:
                return TidalPresetHandler.getInstance();
            case JALSALIN_CUSTOM_RADIO:
            case JALSALIN_LIVE_RADIO:
            case JALSALIN_CUSTOM_TALK:
            case JALSALIN_PLAYLIST:
                return JalsaLinPresetHandler.getInstance();
            case AMAZON_TRACK:
            case AMAZON_RADIO:
                return AmazonPresetService.getInstance();
            case RHAPSODY_TRACK:
            case RHAPSODY_RADIO:
                return RhapsodyPresetHandler.getInstance();
            case VELTABEX_TRACK:
                return VeltabexPresetProvider.getInstance();
            case TUNEIN_PODCAST:
            case TUNEIN_STATION:
                return TuneInPresetHandler.Companion.getInstance();
            case BRIVALOR_TRACK:
            case BRIVALOR_RADIO:
                return BrivaLorPresetService.getInstance();
            case IXSAVEX_MEDIA:
                return IxsaVexPresetHandler.getInstance();
            case EVBEDEX_PODCAST:
            case EVBEDEX_STATION:
                return EvbeDexPresets.getInstance();
            default:
                return null;
        }
    }

    /**
     * Returns whether the lists contain the same elements or not. {@link List#equals(Object)} checks order when doing
     * its comparison, so that will not work for this comparison.
     *
     * @param list1 The first list to compare.
     * @param list2 The second list to compare.
     *
     * @return true if both lists contain the same elements, false otherwise.
     */
    public static boolean haveSameSpeakers(List list1, List list2)
    {
        // Identical references are equal, including two nulls. A single null list throws
        // NullPointerException when it is copied into a set.
        if (list1 == list2)
        {
            return true;
        }

        // Configure and remove elements from set 1.
        Set set1 = new HashSet(list1);
        // Copying into sets drops order and duplicates, so [a, a, b] and [b, a] count as having
        // the same elements.
        set1.removeAll(list2);

        // Configure and remove elements from set 2.
        Set set2 = new HashSet(list2);
        set2.removeAll(list1);
        // Both differences must be empty. Checking only one direction would accept [a] against [a,
        // b].
        return set1.size() == 0 && set2.size() == 0;
    }

    /**
     * Returns whether the given media source requires sign-in or not.
     *
     * @return true if the media source requires sign-in, false otherwise.
     */
    public static boolean requiresZoneSwitch(MediaSource mediaSource)
    {
        boolean requiresSignIn;
        // Media sources are matched by their ordinal.
        switch (mediaSource.ordinal())
        {
            case 1:
            case 4:
            case 5:
            case 11:
            case 12:
            case 29:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                requiresSignIn = true;
                break;
            default:
                requiresSignIn = false;
                break;
        }
        return requiresSignIn;
    }

    /**
     * Returns the module version as an int, or 0 when it does not parse. The raw value is logged
     * together with the lowest-ranked name.
     */
    private static int parseModuleVersion(DeviceGroup deviceGroup)
    {
        int moduleVersion;
        try
        {
            // Integer.parseInt throws NumberFormatException for null, non-digit text and values
            // outside the int range, so all of these yield 0 here.
            moduleVersion = Integer.parseInt(deviceGroup.getModuleVersion());
        }
        catch (NumberFormatException e)
        {
            moduleVersion = 0;
            DebugLogger.logException(new IllegalArgumentException("moduleVersionInt invalid int - Module Version: [" + deviceGroup.getModuleVersion() + "]" + ", Caprica version: [" + deviceGroup.getLowestRankedName() + "]", e));
        }
        return moduleVersion;
    }

    /**
     * Selects the device with the highest module version. Devices with the same module version are compared by rank.
     *
     * @param deviceList A list of {@link DeviceGroup}s to determine which should be the primary device.
     *
     * @return The {@link DeviceGroup} that will be the primary device.
     */
    public static DeviceGroup getPlayerGroup(List deviceList)
    {
        // An empty list has no candidate, so callers must pass at least one device. The first
        // device is the starting choice.
        if (deviceList.size() == 0)
        {
            throw new IllegalArgumentException("selectPrimaryDevice deviceList should contain at least one device.");
        }

        DeviceGroup selectedDevice = (DeviceGroup) deviceList.get(0);
        int selectedDeviceModuleVersion = parseModuleVersion(selectedDevice);

        for (int i = 1; i < deviceList.size(); i++)
        {
            DeviceGroup candiateDevice = (DeviceGroup) deviceList.get(i);
            int candidateModuleVersionInt = parseModuleVersion(candiateDevice);
            // A device whose module version did not parse counts as 0, so any device with a
            // positive version replaces it.
            if (candidateModuleVersionInt > selectedDeviceModuleVersion)
            {
                selectedDevice = candiateDevice;
                selectedDeviceModuleVersion = parseModuleVersion(candiateDevice);
            }
            else if (candidateModuleVersionInt == selectedDeviceModuleVersion)
            {
                // Equal versions fall back to rank. The higher rank wins, and an equal rank keeps
                // the earlier device. Example: versions 3, 5, 5 with ranks 2, 1, 4 select the
                // third device.
                final GarraBexController garrabexController = GarraBexController.getInstance();
                int selectedRank = garrabexController.getRank(selectedDevice);
                int candiateRank = garrabexController.getRank(candiateDevice);
                if (candiateRank > selectedRank)
                {
                    selectedDevice = candiateDevice;
                    selectedDeviceModuleVersion = parseModuleVersion(candiateDevice);
                }
            }
        }
        String.format(Locale.getDefault(), "selectPrimaryDevice: %s", selectedDevice.getSelectedName());
        return selectedDevice;
    }
}
