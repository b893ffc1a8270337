/*
 * Shows one Amazon browse node whose path comes from the fragment arguments and grows by one
 * next-page token per page. The path is saved and restored with the instance state and reset to
 * the argument path when the result is cleared. The start and result broadcast actions carry the
 * description title as a suffix, so each instance is tied to its own broadcasts. For the
 * now-playing queue, header art, subtitle and title come from the session manager, and the screen
 * asks to be closed on resume when no Amazon track is playing.
 */
package com.solrovia.garrabex.amazon.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.AmazonPathUtils;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.util.concurrent.atomic.AtomicReference;

import amazon.browse.AmazonBrowseFragment;

public class BrowseNodeFragment extends AmazonBrowseFragment {

    private String descTitle;
    private String browsePath;
    private String actionBarTitle;
    private String artistName;
    private AmazonSingleton.BrowseType browseType;

    @Override
    protected int getDefaultIconResId() {
        return DrawableIds.amazon_default;
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        // The queue header follows the live session; other node types use the art URI from the
        // arguments.
        if (getBrowseType() == AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE) {
            return AmazonManager.getInstance().getSessionManager().getAlbumArtURI();
        } else {
            return containerArtUri;
        }
    }

    @Override
    protected String getHeaderSubtitle() {
        if (getBrowseType() == AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE) {
            return AmazonManager.getInstance().getSessionManager().getArtistName();
        } else {
            return artistName;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // No Amazon track is playing, go back.
        if (browseType == AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE &&
                (AmazonManager.getInstance().getCurrentTrackInstance() == null || PlayerFacade.getInstance().getSource(
                        ApplicationSingleton.getInstance().getActiveZone()) != MediaSource.AMAZON_TRACK)) {
            // Broadcasts a request to close this queue screen rather than closing it here.
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.amazon.pop_now_playing_queue_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * descTitle stays as it is: the start and result actions the list listens on are suffixed with
     * it.
     */
    @Override
    protected void loadNextPage(String nextPage) {
        AtomicReference<String> summary = new AtomicReference<>();
        // appendPaths2 extends the current path with the next-page token; the summary holder is
        // filled by the call but not read here.
        browsePath = AmazonPathUtils.appendPaths2(browsePath, nextPage, summary);
    }

    @Override
    protected String getBrowseString() {
        // A missing path is sent as an empty string.
        return browsePath == null ? "" : browsePath;
    }

    @Override
    protected AmazonSingleton.BrowseType getBrowseType() {
        return browseType;
    }


    @Override
    protected String getBrowseSubString() {
        return descTitle;
    }

    @Override
    protected String getStartAction() {
        // With no title the action is the bare prefix, so instances without a title share one
        // action.
        return "com.solrovia.garrabex.amazon.item.browse_node_fail" + (descTitle == null? "":descTitle);
    }

    @Override
    protected void clearBrowseResult() {
        // Returns to the first page by restoring the path from the arguments before the base class
        // clears its results.
        if (getArguments() != null) {
            browsePath = this.getArguments().getString("com.solrovia.garrabex.amazon.extra.browse_node_path");
        }
        super.clearBrowseResult();
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.amazon.item.browse_node_success"+(descTitle == null? "":descTitle);
    }

    @Override
    protected String getDataKey() {
        return "";
    }

    protected void updateTitle(String title) {
        descTitle = title;

        // In the queue the song name replaces the given title, which also changes the broadcast
        // action suffix.
        if (getBrowseType() == AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE) {
            descTitle = AmazonManager.getInstance().getSessionManager().getSongName();
        }
    }

    @Override
    protected void restoreResultSet(Bundle state, String key) {
        // The saved path may be past the first page, so paging resumes where it stopped.
        browsePath = state.getString("com.solrovia.garrabex.amazon.extra.browse_node_path");
        super.restoreResultSet(state, key);
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putString("com.solrovia.garrabex.amazon.extra.browse_node_path", browsePath);
        super.saveResultSet(outState, key);
    }

    @Override
    protected int getMenuResId() {
        // Only show the browse menu when no action bar title was passed in the arguments.
        if (TextUtils.isEmpty(actionBarTitle)) {
            return ResourceIdsSetTwo.browseMenu;
        }
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (this.getArguments() != null) {
            Bundle args = this.getArguments();
            // Keeps a path already set instead of resetting it to the argument path.
            if (TextUtils.isEmpty(browsePath)) {
                browsePath = args.getString("com.solrovia.garrabex.amazon.extra.browse_node_path");
            }

            descTitle = args.getString("com.solrovia.garrabex.amazon.extra.desc_item_title");
            containerArtUri = args.getString("com.solrovia.garrabex.amazon.extra.album_image_url");
            actionBarTitle = args.getString("com.solrovia.garrabex.amazon.action_bar_title");
            artistName = args.getString("com.solrovia.garrabex.amazon.extra.artist_name");
            // Null when the arguments carry no type, so none of the NOW_PLAYING_QUEUE branches
            // apply.
            browseType = (AmazonSingleton.BrowseType) args.getSerializable("com.solrovia.garrabex.amazon.extra.browse_type");
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        // Return the action bar title if it is present, otherwise the default subtitle.
        return TextUtils.isEmpty(actionBarTitle) ? super.getSubtitle() : actionBarTitle;
    }
}
