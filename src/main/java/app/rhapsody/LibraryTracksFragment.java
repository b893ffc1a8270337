/*
 * Lists the user's library tracks on top of SearchMenuFragment, which handles paging and rows. The
 * list is reset and reloaded in two ways: by onRefresh when the manager consumes the tracks key,
 * and by a receiver for the library track removed action. The receiver lives between
 * createContentView, which registers it, and onDestroyView, which unregisters it.
 * setMenuVisibility ties the listening flag, and a list refresh, to whether the fragment's menu is
 * visible.
 */
package app.rhapsody;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;

import app.rhapsody.favorites.Refreshable;

/**
 * Fragment to show a list of the user's Rhapsody tracks
 *
 */
public class LibraryTracksFragment extends SearchMenuFragment implements Refreshable {

    /**
     * Holds the receiver registered by the latest createContentView, so onDestroyView can
     * unregister that same instance.
     */
    private BroadcastReceiver trackRemovedReceiver;

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        TextView textView = (TextView) inflater.inflate(ResourceIdsSetOne.list_item_text_simple, null, false);
        textView.setText(String.format(getString(StringResourceIds.no_items_format),getString(StringResourceIds.tracks).toLowerCase()));
        return textView;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        new StringBuilder().append("setMenuVisibility this [").append(this).append("], visible: ").append(menuVisible);
        super.setMenuVisibility(menuVisible);
        // listening follows menu visibility on every call, whether the menu is hidden or shown. A
        // refresh runs only when the menu becomes visible and both player fields are already set;
        // refreshList is called with false, and what false selects is decided by the base class.
        listening = menuVisible;
        if (playerManager != null && playerController != null){
            if (menuVisible) {
                refreshList(false);
            }
        }
    }

    @Override
    protected int getMenuResId(){
        return ResourceIdsSetTwo.track_menu;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.tracks_theme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.user_library_tracks_fail";
    }

    @Override
    public void onRefresh(){
        // The held tracks are cleared and reloaded only when consume returns true for this key.
        if (RhapsodySingleton.getInstance().getRhapsodyManager().consume("MyMusicTracksFragment", null)){
            setResultSet(null);
            reloadListView();
        }
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.user_library_tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyUserLibraryTracksFragment";
    }

    @Override
    protected View createContentView(Context inflaterContext, ViewGroup container, Bundle savedInstanceState){
        View v = super.createContentView(inflaterContext, container, savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        // Only removals are listened for, so additions to the library do not trigger a reload
        // here.
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.library_track_removed");

        // Reloads the list whenever a track is removed from the library
        trackRemovedReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("com.solrovia.garrabex.rhapsody.library_track_removed")) {
                    String xdataKey = dataKey;
                    // The whole list is cleared and reloaded, not just the removed row.
                    setResultSet(null);
                    reloadListView();
                }
            }
        };

        // The receiver created here is the same instance handed to e in onDestroyView. createContentView and
        // onDestroyView must stay paired.
        getLocalBroadcastManager().registerReceiver(trackRemovedReceiver, intentFilter);
        return v;
    }

    @Override
    protected String getFilterAction(){
        return "LibraryTracks";
    }

    @Override
    protected String getContextMenuResId(){
        // Returns a literal label rather than a resource id or a resolved resource string.
        return "Library Tracks";
    }

    protected int getTrackArtResId() {
        // Library rows use library_track_art, while the favorites list supplies
        // favorite_track_art.
        return ResourceIdsSetTwo.library_track_art;
    }

    @Override
    public void onDestroyView() {
        // Must run before super.onDestroyView and only after createContentView has set the field,
        // since it unregisters the receiver stored there.
        getLocalBroadcastManager().unregisterReceiver(trackRemovedReceiver);
        super.onDestroyView();
    }

    /** {@inheritDoc} */
    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.library_tracks);
    }
}
