/*
 * Plays a single BRIVALOR radio station, captured from brivalorManager when the fragment is
 * created and used for the title, the playing check and the favorite button. Clicking favorite on
 * a station already favorited does not remove it directly: it broadcasts a request for a
 * confirmation dialog. A receiver registered in onViewCreated and unregistered in onViewDestroyed
 * listens for the remove_favorite broadcast and then refreshes the controls and options menu.
 * Adding a favorite calls the manager directly and shows a toast only on success.
 */
package brivalor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.brivalor.fragment.AlertDialogFragment;
import app.brivalor.lists.BrivalorTrackPresetFragment;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.models.Station;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import java.util.ArrayList;

/**
 * Playback screen for a BRIVALOR radio station: favorite, play/stop and next only, with no shuffle or
 * repeat.
 */
public class BrivalorStationFragment extends BrivalorTrackPresetFragment {

    /**
     * Snapshot taken in onFragmentCreated and not updated afterwards; when null, the title falls
     * back to the base and favorite clicks do nothing.
     */
    private Station station;
    /**
     * Created per view in onViewCreated and unregistered in onViewDestroyed, so a recreated view
     * does not leave an earlier receiver registered.
     */
    private BroadcastReceiver favoriteReceiver;

    /**
     * Only requests the dialog: id, name as title, a formatted message, uppercased button labels
     * and the REMOVE_FAVORITE task, sent on the launch_alert_dialog action.
     */
    private void showRemoveFavoriteDialog(Station stationObj) {
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_Id", stationObj.getId());
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_title", stationObj.getName());
        // The localized message is the format string and the station name fills its placeholder,
        // so a station "Jazz FM" appears inside the removal message.
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_message", String.format(getString(StringResourceIds.removeFavoriteMessage), stationObj.getName()));
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_positive_button_text", getResources().getString(StringResourceIds.dialogPositiveText).toUpperCase());
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_negative_button_text", getResources().getString(StringResourceIds.dialogNegativeText).toUpperCase());
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_taskenum", AlertDialogFragment.AlertAction.REMOVE_FAVORITE);
        intent.setAction("com.solrovia.garrabex.brivalor.launch_alert_dialog");
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected boolean isCurrentTrackPlaying() {
        // The snapshot is compared with the manager's current station, so this turns false once
        // the manager moves to another station; a null snapshot is never playing.
        return this.station != null && this.station.equals(brivalorManager.getStation());
    }

    @Override
    protected boolean isLiveStream() {
        return true;
    }

    @Override
    protected boolean isSeekEnabled() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only remove_favorite is registered, so the default branch receives nothing through this
        // filter.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.brivalor.remove_favorite");
        this.favoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.solrovia.garrabex.brivalor.remove_favorite":
                        // A null getActivity() means there is nothing to refresh or invalidate, so the
                        // broadcast is ignored.
                        if (getActivity() != null) {
                            // Refreshing the controls redraws the favorite button, and
                            // invalidating the menu rebuilds any favorite-dependent menu items.
                            updatePlayControls();
                            getActivity().invalidateOptionsMenu();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // Registered on the same broadcast manager used to send the dialog request.
        getBroadcastManager().registerReceiver(this.favoriteReceiver, filter);
    }

    @Override
    protected boolean isCurrentFavorite() {
        // Checks the manager's current station rather than the snapshot, and reports false when
        // the fragment context or that station is missing.
        if (getFragmentContext() != null && brivalorManager.getStation() != null) {
            return brivalorManager.isFavorite(brivalorManager.getStation().getId());
        }
        return false;
    }

    @Override
    protected void onFragmentCreated(Bundle savedInstanceState) {
        super.onFragmentCreated(savedInstanceState);
        // Runs after the base setup; the options menu is enabled and the station snapshot is taken
        // for the rest of this fragment's life.
        setHasOptionsMenu(true);
        this.station = brivalorManager.getStation();
    }

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.BRIVALOR_RADIO;
    }

    @Override
    protected void onViewDestroyed() {
        getBroadcastManager().unregisterReceiver(this.favoriteReceiver);
        super.onViewDestroyed();
    }

    @Override
    protected CharSequence getTitleText() {
        if (this.station != null) {
            return this.station.getName();
        }
        return super.getTitleText();
    }

    @Override
    protected void onFavoriteClicked(View v) {
        if (this.station != null) {
            if (brivalorManager.isFavorite(this.station.getId())) {
                showRemoveFavoriteDialog(this.station);
            } else {
                // Called with the station's id, name and category; a false result skips both the
                // toast and the control refresh.
                final boolean result = brivalorManager.authenticate(station.getId(), station.getName(), station.getCategory());
                // The toast and refresh happen only when the call reported success and getActivity() is
                // non-null.
                if (getActivity() != null && result) {
                    Toast.makeText(getFragmentContext(), String.format(getString(StringResourceIds.favoriteAddedMessage), station.getName()), Toast.LENGTH_SHORT).show();
                    updatePlayControls();
                }
            }
        }
    }

    @Override
    protected ArrayList getControlButtons() {
        // A new list is built on each call, so callers may modify it.
        ArrayList<BasePlaybackFragment.ControlButton> buttons = new ArrayList<>();
        buttons.add(BasePlaybackFragment.ControlButton.FAVORITE);
        buttons.add(BasePlaybackFragment.ControlButton.PLAY_STOP);
        buttons.add(BasePlaybackFragment.ControlButton.NEXT_TRACK);
        return buttons;
    }
}
