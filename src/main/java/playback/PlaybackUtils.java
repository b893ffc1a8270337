/*
 * Maps a playback source to the SourceFactory that builds it, collects the device names of the
 * other groups attached to a zone, and binds zone long-click listeners to views.
 * PlaybackDialogs.applyPlaybackSource calls createSourceHandler first, stops when it gets null,
 * and later passes the names from getOtherZoneSources to the handler's createSourceForController.
 */
package playback;

import android.view.View;

import amazon.preset.AmazonPresetMetadataProvider;
import music.deezer.DeezerContainerProvider;
import app.dlna.adapter.DlnaPlaybackSource;
import app.jalsalin.service.JalsaLinMediaInfoProvider;
import garrabex.pandora.PandoraMediaItemProvider;
import app.veltabex.service.VeltabexTrackInfoProvider;
import radio.RadioSourceFactory;
import rhapsody.metadata.RhapsodyTrackInfoProvider;
import app.teldavia.playback.MediaTrackFactory;
import ixsavex.IxsaVexSourceFactory;
import app.source.factory.SourceFactory;
import app.tidal.TidalMetadataProvider;
import bralavio.BralaVioSourceFactory;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.ArrayList;
import java.util.List;

public abstract class PlaybackUtils {
    /**
     * Returns an empty list when the controller reports no groups for the zone. Otherwise, for
     * groups A (names a1, a2) and B (name b1) with A as the given group, the result is [b1].
     */
    public static List getOtherZoneSources(ZoneId zone, DeviceGroup group) {
        GarraBexController controller = GarraBexController.getInstance();
        List names = new ArrayList<>();
        List deviceGroups = controller.getDeviceGroups(zone, SortOrder.CONNECTED_TO_ZONE);
        if (deviceGroups != null) {
            // Removing the caller's own group keeps its device names out of the result;
            // List.remove drops only the first equal element.
            deviceGroups.remove(group);
            for (DeviceGroup stringList : (List<DeviceGroup>) deviceGroups) {
                names.addAll(stringList.getAllNames());
            }
        }
        return names;
    }

    /**
     * Works like getOtherZoneSources on a list the caller supplies, so it edits that list in
     * place. A null list throws NullPointerException.
     */
    public static List collectSources(DeviceGroup deviceGroup, List groups) {
        List<String> names = new ArrayList<String>();
        groups.remove(deviceGroup);

        for (DeviceGroup group : (List<DeviceGroup>) groups) {
            names.addAll(group.getAllNames());
        }
        return names;
    }

    /**
     * Returns null for any ordinal not listed here, and PlaybackDialogs.applyPlaybackSource then
     * makes no callback at all. A null source throws NullPointerException at ordinal().
     */
    public static SourceFactory createSourceHandler(MediaSource source) {
        // The cases are ordinals of MediaSource
        switch (source.ordinal()) {
            case 1:
                return new PandoraMediaItemProvider();
            case 2:
                return new DlnaPlaybackSource();
            case 4:
            case 5:
            case 6:
                return new BralaVioSourceFactory();
            case 8:
            case 9:
            case 10:
                return new DeezerContainerProvider();
            case 11:
            case 12:
                return new MediaTrackFactory();
            case 17:
                return new TidalMetadataProvider();
            case 18:
            case 19:
            case 20:
            case 21:
                return new JalsaLinMediaInfoProvider();
            case 22:
            case 23:
                return new AmazonPresetMetadataProvider();
            case 25:
            case 26:
                return new RhapsodyTrackInfoProvider();
            case 29:
                return new VeltabexTrackInfoProvider();
            case 30:
            case 31:
                return new RadioSourceFactory();
            case 41:
                return new IxsaVexSourceFactory();

            default:
                return null;
        }
    }

    /**
     * Replaces any earlier long-click listener on the view; the new listener consumes the long
     * click and hands the zone to the callback.
     */
    public static void setZoneLongClick(View aView, ZoneId aZoneEnum, ZoneLongClickListener.ZoneLongClickCallback aZoneClickCallback){
        aView.setOnLongClickListener(new ZoneLongClickListener(aZoneEnum, aZoneClickCallback));
    }
}
