/*
 * Shows the music services as a grid of tiles for one zone and turns a tile tap into the matching
 * action. onStart reads the zone and any remote playback session from the fragment arguments.
 * buildItems uses that zone to mark unavailable services, and onItemClicked uses that mark and the
 * session type to choose a line-in edit broadcast, a confirm dialog or openMusicService.
 * openMusicService checks source support, makes the zone active, stops a pending or busy stream,
 * records the chosen service in the shared ZoneModuleStore and broadcasts a launch request. A
 * single "not available" dialog is kept in a field so it can be dismissed, saved and shown again.
 */
package com.solrovia.garrabex.speaker;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ui.ItemLayoutType;
import app.ui.RecyclerListItemConfig;
import app.ui.RecyclerListFragment;
import util.StringUtils;
import app.zone.control.SpeakerZoneUtils;
import app.zone.control.ZoneMenuEntry;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.DimenIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexAppCompatActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.util.ArrayList;
import java.util.List;

public class SourceBrowserFragment extends RecyclerListFragment {

    /**
     * Zone that the tiles and playback actions apply to. It is set only from the arguments in
     * onStart or from a bundle in restoreSavedState, and is null before either runs.
     */
    private ZoneId zone;

    /**
     * Playback session passed in by the caller. Its session type decides whether the stream-from
     * tile opens line-in editing instead of a service.
     */
    private PlaybackState remoteSession;

    private ZoneModuleStore zoneModules;

    protected PlayerFacade playbackManager;

    /**
     * The one unavailable-service dialog currently held. It is replaced on each show and cleared
     * when the view is destroyed.
     */
    private AlertDialog dialog;

    @Override
    protected LayoutType getLayoutType() {
        // Returning GRID here also makes getSpanCount2 read its column count from a resource.
        return LayoutType.GRID;
    }

    @Override
    protected int getLayoutId3() {
        return ResourceIdsSetOne.source_browser_layout;
    }

    @Override
    protected String getStartAction() {
        return "GarraBexSourceBrowser";
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.source_browser_theme;
    }

    @Override
    protected int getSpanCount2() {
        // The span count is read from the grid_column_count resource for the GRID layout, and
        // stays 0 for any other layout type.
        int spanCount = 0;
        if (getLayoutType() == LayoutType.GRID) {
            spanCount = getResources().getInteger(DimenIds.grid_column_count);
        }

        return spanCount;
    }

    @Override
    protected List getItems() {
        return buildItems();
    }

    /**
     * Builds one tile per service entry from ApplicationSingleton, in the order they are returned.
     * Each tile's tag is the entry's getZone value, which onItemClicked casts back to the service
     * type. The play-icon flag is set when SpeakerZoneUtils reports the entry unavailable for the
     * current zone. For example, an entry unavailable here gets showPlayIcon true, so a tap on it
     * shows the confirm dialog instead of opening the service.
     */
    private List buildItems() {
        List items = new ArrayList<>();

        List serviceEntries = ApplicationSingleton.getInstance().getServices(true);
        for (Object serviceEntry : serviceEntries) {
            ZoneMenuEntry zoneMenuEntry = (ZoneMenuEntry) serviceEntry;

            final RecyclerListItemConfig item = new RecyclerListItemConfig(ItemLayoutType.GRID_ITEM_TILE_ICON_TEXT, "music_service_item");
            item.setTitle(zoneMenuEntry.getTitle());
            item.setTextColor(zoneMenuEntry.getSummaryRes());
            item.setTag(zoneMenuEntry.getZone());

            final boolean isAvailable = SpeakerZoneUtils.isZoneAvailable(zoneMenuEntry, zone);
            item.setShowPlayIcon(!isAvailable);

            items.add(item);
        }

        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both are shared instances fetched once; zoneModules receives the launch action and the
        // chosen service in openMusicService.
        zoneModules = ZoneModuleStore.getInstance();
        playbackManager = PlayerFacade.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Arguments are read on every start, so changed arguments take effect the next time the
        // fragment starts. With no arguments, both fields keep their previous values.
        if (getArguments() != null) {
            zone = (ZoneId) getArguments()
                    .getSerializable("com.solrovia.garrabex.speaker.extra.current_zone");

            remoteSession = (PlaybackState) getArguments()
                    .getSerializable("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession");
        }
    }

    @Override
    protected void onItemClicked(View itemView, int position, RecyclerListItemConfig item) {
        final ApplicationSingleton.MusicServiceType type = (ApplicationSingleton.MusicServiceType) item.getTag();
        // A tile with no tag does nothing.
        if (type != null) {
            final ZoneMenuEntry zoneMenuEntry;

            // Only the stream-from tile depends on the remote session. For a redistribution or TV
            // multiroom session it broadcasts the line-in edit request and returns before the
            // availability check.
            if (type == ApplicationSingleton.MusicServiceType.STREAM_FROM) {
                zoneMenuEntry = ApplicationSingleton.getInstance().getServiceInfoOrStreamFrom(type, true);

                if (remoteSession != null &&
                        (remoteSession.getSessionType() == SessionType.GARRABEX_REDISTRIBUTION_SESSION ||
                                remoteSession.getSessionType() == SessionType.GARRABEX_TV_MULTIROOM_SESSION)) {
                    launchLineInEdit();
                    return;
                }

            } else {
                zoneMenuEntry = ApplicationSingleton.getInstance().getServiceInfo(type);
            }
            // Tiles marked unavailable (play icon shown) get the confirm dialog; only available
            // tiles reach openMusicService.
            if (item.isShowPlayIcon()) {
                final SpeakerDialogs speakerDialogs = new SpeakerDialogs(getContext());
                speakerDialogs.showConfirmDialog();
            } else openMusicService(zoneMenuEntry);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the showing state is saved. If no dialog was ever created the key is absent, so
        // restoreState reads false and shows nothing.
        if (dialog != null) {
            outState.putBoolean("internet_radio_not_available_dialog", dialog.isShowing());
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        if (savedInstanceState.getBoolean("internet_radio_not_available_dialog")) {
            showUnavailableDialog();
        }
    }

    /**
     * Asks for the line-in edit screen by local broadcast and passes the remote session along;
     * whatever receives the action does the launching.
     */
    private void launchLineInEdit() {
        Intent lineInEditIntent = new Intent();
        lineInEditIntent.setAction("com.solrovia.garrabex.speaker.source.action.line_in_edit_activity");
        lineInEditIntent.putExtra("com.solrovia.garrabex.linein.ui.session_extra", remoteSession);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getDefaultLimit());
        localBroadcastManager.sendBroadcast(lineInEditIntent);
    }

    /**
     * Makes the given zone the active zone and tells the hosting activity which zone is being viewed.
     *
     * @param zoneToPlayOn The zone to set as the active zone and use for streaming.
     */
    private void applyZone(ZoneId zoneToPlayOn) {
        ApplicationSingleton.getInstance().setZone(zoneToPlayOn);

        FragmentActivity activity = getActivity();
        if (activity instanceof GarraBexAppCompatActivity) ((GarraBexAppCompatActivity) activity).setCurrentlyViewedZone(zoneToPlayOn);
    }

    /**
     * Any earlier dialog is dismissed first, so at most one is held. With no attached activity
     * nothing is shown and the field stays null, so a later save records nothing.
     */
    private void showUnavailableDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder builder =
                    DialogHelper.createDialogBuilder(activity);

            builder.setTitle(StringResourceIds.internet_radio_not_available_title);
            builder.setMessage(StringResourceIds.internet_radio_not_available_message);
            builder.setCancelable(true);
            // Returning true consumes the first press of the search key (repeat count 0), so that
            // press goes no further; every other key passes through.
            builder.setOnKeyListener((dialog1, keyCode, event) -> isSearchKey(dialog1, keyCode, event));
            // The OK button has no action of its own; the dialog closes as AlertDialog buttons do.
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onDialogOk(dialogInterface, i));

            dialog = builder.create();
            dialog.show();
        }
    }

    private static boolean isSearchKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
    }

    private static void onDialogOk(DialogInterface dialogInterface, int i) {
        // Nothing to do.
    }

    /**
     * For BRALAVIO, first checks whether the zone's player supports either radio or podcasts. If
     * not, it shows the unavailable dialog and does nothing else.
     */
    public void openMusicService(ZoneMenuEntry zoneMenuEntry) {
        // The support check looks for a device group in this order: the controller's group for the
        // zone, then the controller's fallback, then the player stored in ZoneModuleStore. If none
        // is found, the check is skipped and the service opens.
        boolean none = false;
        final PlayerFacade playerFacade = PlayerFacade.getInstance();
        GarraBexController garraBexController = GarraBexController.getInstance();
        if (zoneMenuEntry.getZone() == ApplicationSingleton.MusicServiceType.BRALAVIO) {
            DeviceGroup zonePlayer = null;

            zonePlayer = garraBexController.getDeviceGroupForZone(zone);
            if (zonePlayer == null && garraBexController.getDeviceGroupFallback(zone) != null) {
                zonePlayer = garraBexController.getDeviceGroupFallback(zone);
            }

            if(zonePlayer == null) {
                zonePlayer = ZoneModuleStore.getInstance().getZonePlayer(ZoneModuleStore.zoneModuleKey(zone));
            }

            if (zonePlayer != null && !playerFacade.isSourceSupported(zonePlayer, MediaSource.BRALAVIO_RADIO, zone) && !playerFacade.isSourceSupported(zonePlayer, MediaSource.BRALAVIO_PODCAST, zone)) {
                none = true;
            }
        }

        if (none) {
            showUnavailableDialog();
            return;
        }

        // An entry with a non-empty tag but no target class skips zone switching and stream
        // stopping. Every other entry goes on to make this fragment's zone the active one.
        final String musicServiceUrl = zoneMenuEntry.getTag();
        final Class musicServiceClass = zoneMenuEntry.getTargetClass();
        if (StringUtils.isNotEmpty(musicServiceUrl) && musicServiceClass == null) {
            new StringBuilder().append("MusicService URL is NOT Empty! musicServiceURL: ").append(musicServiceUrl);
        } else {
            // The active zone is read before applyZone overwrites it, so the comparison below can
            // tell whether the zone changed.
            final ZoneId currentGlobalZone = ApplicationSingleton.getInstance().getActiveZone();
            final ZoneId zoneToPlayOn = zone;

            applyZone(zoneToPlayOn);
            // A stream is stopped only when it is pending or busy on the target zone, and either
            // the active zone changed (compared by reference) or a playlist exists.
            if (currentGlobalZone != zoneToPlayOn || playerFacade.getPlaylist() != null) {
                if (playerFacade.hasPending(zoneToPlayOn) || playerFacade.isBusy(zoneToPlayOn)) {
                    playerFacade.stopStream(zoneToPlayOn);
                }
            }
        }

        // Without an attached activity nothing is recorded or broadcast. The two store updates
        // take effect only if a module was added for this zone's key; otherwise ZoneModuleStore
        // logs and ignores them.
        if (getActivity() != null) {
            this.zoneModules.setLaunchAction(ConnectionState.CONNECTED_SELECT_MUSIC_WITH_NO_CONTENT, ZoneModuleStore.zoneModuleKey(zone));
            this.zoneModules.setMusicService(zoneMenuEntry, ZoneModuleStore.zoneModuleKey(zone));

            // The receiver of this local broadcast gets the zone, the chosen entry, and the
            // pop-now-playing extra set to true.
            Intent launchMusicServiceActivity = new Intent();
            launchMusicServiceActivity.setAction("com.solrovia.garrabex.speaker.source.action.launch_music_service_activity");
            launchMusicServiceActivity.putExtra("com.solrovia.garrabex.speaker.extra.current_zone", zone);
            launchMusicServiceActivity.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", true);
            launchMusicServiceActivity.putExtra("com.solrovia.garrabex.speaker.source.extra.launch_music_service_activity", zoneMenuEntry);
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getDefaultLimit());
            localBroadcastManager.sendBroadcast(launchMusicServiceActivity);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing here keeps the dialog from outliving the view, and the null reset lets the
        // next show start from scratch.
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Reads the zone from the same key the arguments use, then rebuilds the tiles so their
     * availability flags match that zone.
     */
    public void restoreSavedState(Bundle bundle) {
        zone = (ZoneId) bundle.getSerializable("com.solrovia.garrabex.speaker.extra.current_zone");

        setItems(buildItems());
        getNavigationIcon();
    }
}
