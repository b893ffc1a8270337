/*
 * Shows the user's own playlists in the shared playlist screen. When the list is empty, it
 * inflates a view whose button label depends on whether the package manager returns a launch
 * intent for the package named by brivalorManager.getUserName(). A click on that button sends a
 * local broadcast with the brivalor_app action. Pages come from
 * brivalorManager.getFeaturedPlaylists with the caller's offset and limit.
 */
package app.brivalor.collection;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import app.brivalor.lists.BrivalorPlaylistFragment;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.PlaylistDataSet;

public class MyPlaylistsFragment extends BrivalorPlaylistFragment {

    private void addLaunchButton(View rootView) {
        // getLaunchIntentForPackage returns null when no launchable package has that name, and the
        // null later selects the get-app label.
        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(brivalorManager.getUserName());
        bindAppButton(rootView, intent);
    }

    private void bindAppButton(View rootView, Intent launchIntent) {
        Button button = (Button) rootView.findViewById(ViewIds.emptyViewButton);
        // Final so the anonymous listener can capture it; it is built once here and sent on every
        // click.
        final Intent actionIntent = new Intent();
        // launchIntent chooses only the label: open-app when a launch intent exists, get-app
        // otherwise. The broadcast action is brivalor_app in either branch.
        if (launchIntent != null) {
            button.setText(StringResourceIds.openAppButtonText);
            actionIntent.setAction("com.solrovia.garrabex.brivalor.brivalor_app");
        } else {
            button.setText(StringResourceIds.getAppButtonText);
            actionIntent.setAction("com.solrovia.garrabex.brivalor.brivalor_app");
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLocalBroadcastManager().sendBroadcast(actionIntent);
            }
        });
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View rootView = inflater.inflate(R.layout.brivalor_empty_view_layout, null, false);
        addLaunchButton(rootView);
        return rootView;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.my_playlists_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.my_playlists_pass";
    }

    @Override
    protected String getDataKey() {
        return "MyPlaylistsFragment";
    }

    @Override
    protected PlaylistType getPlaylistType() {
        return PlaylistType.TYPE_MY_PLAYLIST;
    }

    @Override
    protected int getEmptyTextResId() {
        // Returns -1 rather than a string id; the empty view built in getEmptyView2 sets its
        // button but not the emptyViewText view.
        return -1;
    }

    @Override
    protected PlaylistDataSet loadPlaylists(int offset, int limit) throws BrivaLorException {
        return brivalorManager.getFeaturedPlaylists(offset, limit);
    }

    @Override
    protected BrivaLorConstants.PlaylistType getPlaylistTracksType() {
        return BrivaLorConstants.PlaylistType.MY_PLAYLIST;
    }

    @Override
    protected CharSequence getSubtitle() {
        return "My Playlists";
    }


}
