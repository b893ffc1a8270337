/*
 * Shows a list loaded for one content object taken from the arguments: a list request, a station
 * item or a category, each routed to a different session-manager query in loadResults. Flags from
 * the same arguments mark the list as a favorites or location list and turn on a header whose
 * description comes from the first episode in the results. Favorite changes travel by local
 * broadcasts: a removal first goes through an alert dialog, whose positive button broadcasts back
 * to the receiver registered in createContentView. That receiver toggles the favorite, toasts the
 * outcome and refreshes the screen, and it stays registered until onDestroyView.
 */
package app.bralavio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.garrabex.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.ui.ListItemConfig;

import util.StringUtils;

import bralavio.BralavioListFragment;

import telretia.BralavioCategory;
import telretia.BralavioEpisode;
import telretia.BralavioException;
import telretia.BralavioListRequest;
import telretia.StationItem;

/**
 * The fragment that is used to show Lists of BralaVio items. Implemented as a {@link bralavio.BralavioListFragment}.
 *
 *
 */

public class CommonListFragment extends BralavioListFragment implements BackHandler {
    /**
     * Holds a BralavioListRequest, StationItem or BralavioCategory taken from the arguments. Its type
     * picks the loader, the subtitle and whether the favorite menu is active.
     */
    private Object contentObject;
    /**
     * Set from the arguments. It turns drags into removal requests, makes back run the exit check
     * and allows a reload in onStart.
     */
    private boolean favorite;
    private boolean location;
    /**
     * Drives the header views, the podcast menu and the search for a description in the results.
     */
    private boolean headerVisible;
    /**
     * Format strings loaded in onAttach that take the content name as their one argument. The
     * receiver formats with them, so they must be set before the first success broadcast.
     */
    private String addedMessageFormat;
    private String removedMessageFormat;
    /**
     * Set in onPrepareOptionsMenu only when the content is a station item; the receiver hands it
     * to toggleFavorite.
     */
    private MenuItem favoriteMenuItem;
    private BroadcastReceiver favoritesReceiver;
    /**
     * Read once from the arguments and shown as the header title.
     */
    private String podcastTitle;
    /**
     * Taken from the first episode in the results and kept across state saves.
     */
    private String podcastDescription;
    /**
     * Only getResultCount sets this to true, and only restoreResultSet can set it back. While
     * true, the description view is kept hidden.
     */
    private boolean descriptionEmpty;
    /**
     * Found in onViewCreated only when the header is shown, and null otherwise. The show and hide
     * helpers allow the null.
     */
    private TextView descriptionView;


    @Override
    protected boolean isFavoriteList() {
        return favorite;
    }

    @Override
    protected boolean isLocationList() {
        return location;
    }


    @Override
    protected CharSequence getSubtitle() {
        CharSequence subtitle;

        // A request names itself, and a station item uses a fixed string. A category, or anything
        // else, falls back to the generic title.
        if (contentObject instanceof BralavioListRequest) {
            subtitle = (((BralavioListRequest)contentObject).getName());
        } else if (contentObject instanceof StationItem) {
            subtitle = getString(R.string.lists_for);
        } else {
            subtitle = getResources().getString(R.string.bralavio_title);
        }

        return subtitle;
    }

    @Override
    protected ArrayList loadResults() throws BralavioException {
        // Null or unrecognised content leaves results null, and casting null returns null.
        List results = null;
        if (contentObject != null) {
            if (contentObject instanceof BralavioListRequest) {
                results = mSessionManager.listSearchResults((BralavioListRequest) contentObject);
            } else if (contentObject instanceof StationItem) {
                results = mSessionManager.listEpisodes((StationItem) contentObject);
            } else if (contentObject instanceof BralavioCategory) {
                results = mSessionManager.listCategoryItems((BralavioCategory) contentObject);
            }
        }

        // The cast requires each session-manager query to return an ArrayList or null.
        return (ArrayList) results;
    }

    /**
     * Long clicks are consumed without any action.
     */
    @Override
    protected boolean onItemLongClick(ListItemConfig item, int position) {        return true;
    }

    @Override
    protected boolean onItemDrag(ListItemConfig item, int position) {
        boolean handled = false;

        // In a favorites list, a drag asks for confirmation to remove the item instead of running
        // the default drag handling.
        if (favorite) {
            showRemoveFavoriteDialog(String.valueOf(item.getTitle()), item.getPayload());
            handled = true;
        } else {
            handled = super.onItemDrag(item, position);
        }

        return handled;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_favorite) {
            if (contentObject instanceof StationItem) {
                StationItem stationItem = (StationItem) contentObject;
                // A checked station asks for confirmation before removal; an unchecked one is
                // toggled at once without a dialog.
                if (mSessionManager.hasChecked(stationItem)) {
                    showRemoveFavoriteDialog(stationItem.getName(), stationItem);
                } else {
                    thumbnailCache.toggleFavorite(item, contentObject, getThemedContext());
                }
            }
            // The favorite menu id is consumed even when the content is not a station.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private MenuItem getFavoriteMenuItem() {
        return favoriteMenuItem;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem favBtn = menu.findItem(R.id.menu_favorite);
        // Only station content gets a live favorite button, and the item is cached so the receiver
        // can update it later.
        if (favBtn != null && contentObject instanceof StationItem) {
            favoriteMenuItem = favBtn;

            if (!favBtn.isEnabled()) {
                favBtn.setEnabled(true);
            }

            StationItem stationItem = (StationItem) contentObject;
            // The icon mirrors hasChecked, and the same check in onOptionsItemSelected decides
            // between the dialog and a direct toggle.
            if (mSessionManager.hasChecked(stationItem)) {
                favBtn.setIcon(R.drawable.ic_favorite_on);
            } else {
                favBtn.setIcon(R.drawable.ic_favorite_off);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getStartAction() {
        // Suffixing the identity hash in hex gives each fragment instance its own action string;
        // for example, an identity hash of 6699 yields the suffix "-1a2b".
        return "com.solrovia.garrabex.bralavio.commonlist_load_fail_intent_action-" + Integer.toHexString(System.identityHashCode(this));
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.bralavio.commonlist_load_success_intent_action-" + Integer.toHexString(System.identityHashCode(this));
    }

    @Override
    protected String getDataKey() {
        return "CommonListFragment";
    }

    @Override
    protected int getMenuResId() {
        int menuResId;
        // A visible header swaps in the podcast menu; otherwise the base class chooses the menu.
        if (headerVisible) {
            menuResId = R.menu.bralavio_podcast_menu;
        } else {
            menuResId = super.getMenuResId();
        }
        return menuResId;
    }

    @Override
    protected boolean shouldShowHeader() {
        return headerVisible;
    }

    @Override
    protected boolean shouldShowSecondaryImage() {
        return false;
    }

    @Override
    public void onStart() {
        // For a non-station favorites list, the cached results are dropped and reloaded when the
        // playback helper's remove call for this fragment's data key returns true. The reset
        // happens before super.onStart runs.
        if (!(contentObject instanceof StationItem) && favorite && BralavioController.getInstance().getPlaybackHelper().remove("CommonListFragment")) {
            setResultSet(null);
            reloadListView();
        }

        super.onStart();
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);

        // Listens for three actions: a finished favorite task, the confirmed removal coming from
        // AlertDialogFragment's positive button, and the end-of-track reload.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.bralavio.favorite_task_success");
        filter.addAction("com.solrovia.garrabex.bralavio.launch_remove_favorite_task");
        filter.addAction("com.solrovia.garrabex.sdk.bralavio_reload_podcast_list_on_end_of_track");

        favoritesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                switch (action) {
                    case "com.solrovia.garrabex.bralavio.favorite_task_success": {
                        // The flag defaults to false, so a broadcast without it is reported with
                        // the added message.
                        boolean removed = intent.getBooleanExtra("com.solrovia.garrabex.bralavio.extras.is_removed_from_favorite", false);
                        String contentName = intent.getStringExtra("com.solrovia.garrabex.bralavio.extras.name");
                        String messageFormat = removed ? removedMessageFormat : addedMessageFormat;
                        String message = String.format(messageFormat, contentName);
                        Toast.makeText(getThemedContext(), message, Toast.LENGTH_SHORT).show();

                        // In the favorites list, check whether this list still has to be shown;
                        // otherwise refresh the options menu.
                        if (favorite) {
                            exitIfNotFavorite();
                        } else if (getActivity() != null) {
                            getActivity().invalidateOptionsMenu();
                        }

                        break;
                    }
                    case "com.solrovia.garrabex.bralavio.launch_remove_favorite_task": {
                        // This local shadows the field: the object toggled is the one the dialog
                        // carried, which may differ from this list's content.
                        Object contentObject = intent.getSerializableExtra("com.solrovia.garrabex.bralavio.extras.general_object");
                        thumbnailCache.toggleFavorite(getFavoriteMenuItem(), contentObject, getThemedContext());
                        break;
                    }
                    case "com.solrovia.garrabex.sdk.bralavio_reload_podcast_list_on_end_of_track": {
                        // Only station content rebuilds its items, and it uses the result set
                        // already held; nothing is fetched again.
                        if (contentObject instanceof StationItem) {
                            // Rebuild the list items from the current result set.
                            final List itemList = toItemList(getResultSet());
                            setItems2(itemList);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        // Paired with the unregister call in onDestroyView.
        getLocalBroadcastManager().registerReceiver(favoritesReceiver, filter);

        return view;
    }

    /**
     * A station that is no longer checked asks the host, by broadcast, to pop the favorites
     * screen. Other content reloads when the playback helper's remove returns true, the same check
     * that onStart makes.
     */
    private void exitIfNotFavorite() {
        if (contentObject instanceof StationItem && !mSessionManager.hasChecked((StationItem) contentObject)) {
            Intent intent = new Intent("com.solrovia.garrabex.bralavio.pop_favorites");
            getLocalBroadcastManager().sendBroadcast(intent);
        } else if (!(contentObject instanceof StationItem) && BralavioController.getInstance().getPlaybackHelper().remove("CommonListFragment")) {
            setResultSet(null);
            reloadListView();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Resources resources = context.getResources();
        // Read at attach time, before any view or receiver exists, so the receiver can format
        // toasts as soon as it is registered.
        addedMessageFormat = resources.getString(R.string.favorite_added);
        removedMessageFormat = resources.getString(R.string.favorite_removed);
    }

    @Override
    protected void saveResultSet(Bundle savedResultSet, String key) {
        super.saveResultSet(savedResultSet, key);
        // Stored next to the base result set so a restored fragment keeps its header description
        // without a new load.
        savedResultSet.putSerializable("podcast_description", podcastDescription);
        savedResultSet.putSerializable("is_description_empty", descriptionEmpty);
    }

    @Override
    protected void restoreResultSet(Bundle savedResultSet, String key) {
        // An empty saved description does not overwrite the value already held.
        if (StringUtils.isNotEmpty(savedResultSet.getString("podcast_description"))) {
            podcastDescription = savedResultSet.getString("podcast_description");
        }
        // Set before the base restore runs, so any header work that restore triggers sees these
        // values.
        descriptionEmpty = savedResultSet.getBoolean("is_description_empty", false);
        super.restoreResultSet(savedResultSet, key);
    }

    @Override
    protected int getResultCount(Intent resultIntent) {
        final int resultCount = super.getResultCount(resultIntent);
        // Only header lists look for a description; other lists just pass the base count through.
        if (headerVisible) {
            // Only the first BralavioEpisode supplies the description. With none, podcastDescription
            // keeps its earlier value.
            List items = getResultSet().getItems();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof BralavioEpisode ) {
                    BralavioEpisode episodeItem = (BralavioEpisode) ((items.get(i)));
                    podcastDescription = episodeItem.getDescription();
                    showDescriptionView();
                    break;
                }
            }
            // If no episode had a description, the flag sticks. hideDescriptionView then hides the
            // view, and reinitializeHeader redraws it with the current title and description.
            if (TextUtils.isEmpty(podcastDescription)) {
                descriptionEmpty = true;
            }
            hideDescriptionView();
            reinitializeHeader();
        }
        return resultCount;
    }

    /**
     * Both helpers gate on descriptionEmpty, so once a description is marked empty it stays hidden
     * until a restored state clears the flag.
     */
    private void hideDescriptionView() {
        if (descriptionEmpty) {
            if (descriptionView != null) {
                descriptionView.setVisibility(View.GONE);
            }
        }
    }

    private void showDescriptionView() {
        if (!descriptionEmpty) {
            if (descriptionView != null) {
                descriptionView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getHeaderTitle() {
        // Blank titles become empty strings for the header.
        return StringUtils.isBlank(podcastTitle) ? "" : podcastTitle;
    }

    @Override
    protected String getHeaderSubtitle() {
        // The header subtitle shows the episode description, not the subtitle view that
        // onViewCreated hides.
        return StringUtils.isBlank(podcastDescription) ? "" : podcastDescription;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        if (arguments != null) {
            // Without arguments every flag stays false and the content stays null, so loadResults
            // returns null.
            contentObject = arguments.getSerializable("com.solrovia.garrabex.bralavio.extras.general_object");
            favorite = arguments.getBoolean("com.solrovia.garrabex.bralavio.extras.is_favorite", false);
            location = arguments.getBoolean("com.solrovia.garrabex.bralavio.extras.is_location", false);
            podcastTitle = arguments.getString("com.solrovia.garrabex.bralavio.extras.podcast_title");
            headerVisible = arguments.getBoolean("com.solrovia.garrabex.bralavio.extras.is_fragment_header_visible", false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (headerVisible) {
            // Hides the header's two images and its subtitle, and limits the description to four
            // lines with an ellipsis at the end.
            View header = getView().findViewById(R.id.header);
            if (header != null) {
                ImageView primaryImage = (ImageView) header.findViewById(R.id.header_image);
                if (primaryImage != null) {
                    primaryImage.setVisibility(View.GONE);
                }

                ImageView secondaryImage = (ImageView) header.findViewById(R.id.header_secondary_image);
                if (secondaryImage != null) {
                    secondaryImage.setVisibility(View.GONE);
                }

                TextView subtitle = (TextView) header.findViewById(R.id.header_subtitle);
                if (subtitle != null) {
                    subtitle.setVisibility(View.GONE);
                }

                descriptionView = (TextView) header.findViewById(R.id.header_description);
                descriptionView.setEllipsize(TextUtils.TruncateAt.END);
                descriptionView.setMaxLines(4);
            }
        }
        // Runs whether or not the header exists, because hideDescriptionView tolerates a null
        // view.
        hideDescriptionView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getLocalBroadcastManager().unregisterReceiver(favoritesReceiver);
    }

    @Override
    public void onBackPressed() {
        // Non-favorite lists do nothing when back is pressed.
        if (favorite) {
            exitIfNotFavorite();
        }
    }

    /**
     * The extra keys match those AlertDialogFragment reads, and the dialog's positive button
     * answers with the launch-remove broadcast that this fragment's receiver handles.
     */
    private void showRemoveFavoriteDialog(String name, Object object) {
        Intent intent = new Intent();
        intent.putExtra("alert_dialog_title", getResources().getString(R.string.remove_favorite_title));
        // The item name fills the message's format placeholder.
        intent.putExtra("alert_dialog_message", String.format(getString(R.string.remove_favorite_message), name));
        intent.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.remove).toUpperCase());
        intent.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.cancel));
        intent.putExtra("alert_dialog_taskenum", AlertDialogFragment.AlertTask.REMOVE_FAVORITE);
        intent.putExtra("com.solrovia.garrabex.bralavio.extras.general_object", (Serializable) object);
        intent.setAction("com.solrovia.garrabex.bralavio.launch_alert_dialog");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected StationItem getCurrentPodcast() {
        // Station content is itself the current podcast; for anything else the base class decides.
        if (contentObject instanceof StationItem) {
            return (StationItem) contentObject;
        }

        return super.getCurrentPodcast();
    }
}
