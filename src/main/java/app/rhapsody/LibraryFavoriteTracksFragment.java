/*
 * Shows the user's favorite tracks as a SearchMenuFragment list and keeps that list current. The
 * base class loads pages and reports them under the success and fail actions returned here. Both
 * onRefresh and a local broadcast receiver drop the held result set and reload the list. The
 * receiver is created and registered in createContentView and unregistered in onDestroyView, so
 * those two calls bracket the time the list listens for favorite changes.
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
import app.rhapsody.favorites.ContentType;

/**
 * Fragment to show a list of the user's Rhapsody tracks that
 * are added to the Favorites list.
 *
 */
public class LibraryFavoriteTracksFragment extends SearchMenuFragment implements Refreshable {
    /**
     * Set on each createContentView call and read by onDestroyView, which unregisters that same
     * instance; it is null until the first content view is created.
     */
    private BroadcastReceiver favoriteTrackReceiver;

    /**
     * Tags the list's content as ContentType.FAVORITE for the base class.
     */
    @Override
    protected ContentType getSourceType() { return ContentType.FAVORITE; }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Shown when the list is empty: no_items_format is filled with the lowercased tracks
        // label, and the view is inflated without a parent so it is not attached here.
        TextView textView = (TextView) inflater.inflate(ResourceIdsSetOne.list_item_text_simple, null, false);
        textView.setText(String.format(getString(StringResourceIds.no_items_format),getString(StringResourceIds.tracks).toLowerCase()));
        return textView;
    }

    @Override
    protected int getMenuResId() {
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
        return "com.solrovia.garrabex.rhapsody.user_favorite_tracks_fail";
    }

    @Override
    public void onRefresh(){
        // This cache key is a separate literal from getDataKey. The list is reset only when
        // consume returns true.
        if (RhapsodySingleton.getInstance().getRhapsodyManager().consume("MyMusicFavoriteTrackSFragment", null)){
            setResultSet(null);
            reloadListView();
        }
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.user_favorite_tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyUserLibraryFavoriteTracksFragment";
    }

    @Override
    protected View createContentView(Context inflaterContext, ViewGroup container, Bundle savedInstanceState){
        View v = super.createContentView(inflaterContext, container, savedInstanceState);

        // Both favorite actions are listened for, so adding or removing any favorite track
        // invalidates the whole list rather than editing one row.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.favorite_track_added");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.favorite_track_removed");

        // Reloads the list whenever a track is added to or removed from the favorites
        favoriteTrackReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // The check repeats the filter's two actions, and any other action is ignored.
                // Clearing the result set before reloadListView leaves no held tracks for the
                // reload to reuse.
                if (action.equals("com.solrovia.garrabex.rhapsody.favorite_track_removed") || action.equals("com.solrovia.garrabex.rhapsody.favorite_track_added")){
                    String xdataKey = dataKey;
                    setResultSet(null);
                    reloadListView();
                }
            }
        };

        // The receiver created here is the same instance handed to e in onDestroyView. createContentView and
        // onDestroyView must stay paired.
        getLocalBroadcastManager().registerReceiver(favoriteTrackReceiver, intentFilter);
        return v;
    }

    @Override
    protected String getFilterAction() {
        return "favoriteTracks";
    }

    @Override
    protected String getContextMenuResId() {
        // Returns the resolved favorite_tracks string itself, not a resource id, despite the
        // method name.
        return getString(StringResourceIds.favorite_tracks);
    }

    protected int getTrackArtResId() {
        return ResourceIdsSetTwo.favorite_track_art;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super.onDestroyView pairs with the registration in
        // createContentView; each new view registers a fresh receiver into the same field.
        getLocalBroadcastManager().unregisterReceiver(favoriteTrackReceiver);
        super.onDestroyView();
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.favorite_tracks);
    }
}
