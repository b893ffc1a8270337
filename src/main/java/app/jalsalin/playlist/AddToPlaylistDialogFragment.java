/*
 * Shows a dialog list of the user's playlists so the track ids from the fragment arguments can be
 * added to one of them, or a new playlist created instead. The base list fragment asks
 * createBackgroundTask for pages of getDefaultLimit items. CreatePlaylistTask fetches each page
 * through JalsaLinManager and broadcasts it under getResultAction or getStartAction.
 * getResultCount merges every received page into collectionInfo, which is saved and restored
 * across state changes, and toItemList turns a page into rows with a single create-playlist row
 * first. Clicking a playlist starts AddToPlaylistTask and dismisses. The first row, or an empty
 * load, broadcasts a request for the create-playlist alert dialog instead.
 */
package app.jalsalin.playlist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.jalsalin.playlists.AddToPlaylistTask;
import app.ui.ItemListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;
import util.ArrayUtils;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.jalsalin.ui.JalsaLinAlertDialogFragment;
import com.solrovia.garrabex.sdk.jalsalin.CuratedPlaylists;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.UserCollectionInfo;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class AddToPlaylistDialogFragment extends ItemListFragment {
    /**
     * Set once the create-playlist row has been emitted, so later pages passed to toItemList do
     * not repeat it and that row stays at position 0.
     */
    private boolean headerAdded;
    /**
     * Every playlist page received so far, concatenated in arrival order; also what
     * getSavedResultSet returns and what is written to the saved state.
     */
    private UserCollectionInfo collectionInfo;
    /**
     * Taken from JalsaLinManager.getInstance() in onAttach, so a background page load relies on
     * the fragment having been attached first.
     */
    private JalsaLinManager manager;

    /**
     * Track ids read from the arguments in onCreate; stays null when there are no arguments, and
     * is forwarded as is to both the create dialog request and AddToPlaylistTask.
     */
    private int[] trackIds;

    /**
     * Loads a page of the user's playlists in the background and broadcasts the result.
     */
    private class CreatePlaylistTask extends MediumPriorityAsyncTask {
        /**
         * Set only when the fetch succeeds; notifyResult reads it only on SUCCESS.
         */
        private UserCollectionInfo result;
        /**
         * Server errors from a failed fetch, sent along in the failure broadcast.
         */
        private com.solrovia.garrabex.sdk.jalsalin.Error[] errors;
        private final int offset;
        private final int limit;

        CreatePlaylistTask(int offset, int limit) {
            super();
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(Object reason) {
            // The cancel reason must be an JalsaLinErrorCode or the cast fails. A non-SUCCESS
            // reason is broadcast the same way as a load failure.
            notifyResult((JalsaLinErrorCode) reason);
        }

        /**
         * A JalsaLinException is turned into its error code rather than propagating, so the code
         * reaches onPostExecute like a success does.
         */
        protected JalsaLinErrorCode runInBackground(final Void... params) {
            JalsaLinErrorCode result = JalsaLinErrorCode.SUCCESS;
            try {
                // This fetches up to limit playlists starting at offset. On JalsaLinException,
                // the errors and code are kept so notifyResult can broadcast them.
                this.result = manager.getUserCollection(offset, limit, "published", true, "");
            } catch (JalsaLinException e) {
                errors = e.getErrors();
                result = e.getJalsaLinErrorEnum();
            }
            return result;
        }

        /**
         * On success the page goes out under getResultAction with a NoMoreData flag: with a limit
         * of 20, a page of 20 playlists gives false, while a page of 13 or a null array gives
         * true. Otherwise the error code and error array go out under getStartAction.
         */
        protected void notifyResult(final JalsaLinErrorCode result) {
            Intent intent = new Intent();
            if (result == JalsaLinErrorCode.SUCCESS) {
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", this.result);
                intent.putExtra("NoMoreData", this.result.getCuratedPlaylists() == null || this.result.getCuratedPlaylists().length < limit);
            } else {
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.jalsalin.error_code", result);
                intent.putExtra("com.solrovia.garrabex.jalsalin.error_object", errors);
            }
            getLocalBroadcastManager().sendBroadcast(intent);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Bridges the untyped task entry point to runInBackground; params are cast to Void[],
            // so callers must pass a Void array.
            return runInBackground((Void[]) params);
        }
    }

    /**
     * Asks the alert dialog host by local broadcast to show the create-playlist dialog, passing
     * the track ids and naming this fragment as parent, then closes this dialog.
     */
    private void showCreatePlaylistDialog() {
        Intent intent = new Intent("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
        intent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_track_ids", trackIds);
        intent.putExtra("com.solrovia.garrabex.jalsalin.extra.parentFragment", "AddToPlaylistDialogFragment");
        intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type",
                JalsaLinAlertDialogFragment.AlertDialogType.CREATE_PLAYLIST_DIALOG.getCode());
        getLocalBroadcastManager().sendBroadcast(intent);

        dismiss();
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // Rebroadcasts the incoming intent under the load_failure action, keeping its extras as
        // received.
        intent.setAction("com.solrovia.garrabex.jalsalin.load_failure");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getResultCount(Intent intent) {
        // Only a UserCollectionInfo result counts; anything else yields zero and leaves
        // collectionInfo unchanged.
        if(intent.getSerializableExtra("ResultSet") instanceof UserCollectionInfo){
            UserCollectionInfo userCollectionInfo = (UserCollectionInfo) intent.getSerializableExtra("ResultSet");
            // Appends the new page to those already held: 20 stored playlists plus a page of 13
            // give an aggregate of 33, while the method still returns 13, the size of this page
            // alone. The aggregate is a fresh UserCollectionInfo carrying only the concatenated
            // playlists.
            if (collectionInfo != null) {
                UserCollectionInfo aggregateInfo = new UserCollectionInfo();
                aggregateInfo.setCuratedPlaylists(ArrayUtils.concat(collectionInfo.getCuratedPlaylists(), userCollectionInfo.getCuratedPlaylists()));
                collectionInfo = aggregateInfo;
            } else {
                collectionInfo = userCollectionInfo;
            }
            return userCollectionInfo.getCuratedPlaylists() != null ? userCollectionInfo.getCuratedPlaylists().length : 0;
        } else {
            return 0;
        }
    }

    @Override
    protected void restoreResultSet(final Bundle savedState, final String dataKey) {
        // Restores the merged playlists that saveResultSet wrote under the same key.
        collectionInfo = (UserCollectionInfo) savedState.getSerializable(dataKey);
    }

    @Override
    protected void saveResultSet(final Bundle outState, final String dataKey) {
        outState.putSerializable(dataKey, collectionInfo);
    }

    @Override
    protected CharSequence getTitle3() {
        return getString(R.string.add_to_playlist);
    }

    @Override
    protected View getEmptyView3(final LayoutInflater inflater) {
        TextView emptyView = (TextView) inflater.inflate(R.layout.empty_list_view_item, null, false);
        emptyView.setText(R.string.no_playlists);
        return emptyView;
    }

    @Override
    protected int getListLayoutId() {
        return -1;
    }

    @Override
    protected void onDataBound(final Object result) {
        // Only a missing or empty playlist array opens the create dialog, so a user without
        // playlists goes straight to creating one.
        if (!(result instanceof UserCollectionInfo)) {
            return;
        }
        UserCollectionInfo resultType = (UserCollectionInfo) result;
        if ( resultType.getCuratedPlaylists() == null || resultType.getCuratedPlaylists().length == 0) {
            showCreatePlaylistDialog();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Create the Dialog here
        return new AppCompatDialog(getActivity(), getThemeResId());
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Light_Dialog_MinWidth;
    }

    @Override
    protected List toItemList(final Object response) {
        if (!(response instanceof UserCollectionInfo)) {
            // Rejects anything but UserCollectionInfo, since the rows are built from its playlist
            // array.
            throw new IllegalStateException("getListDataSet invoked with a type other than UserCollectionInfo");
        }

        List listConfigs = new ArrayList();
        CuratedPlaylists[] playlists = ((UserCollectionInfo) response).getCuratedPlaylists();
        int length = playlists != null ? playlists.length : 0;
        // The header row carries a placeholder playlist with an empty id and the create-playlist
        // name, giving it a CuratedPlaylists payload like the other rows. Clicks on it are told
        // apart by position 0, not by payload.
        if(!headerAdded) {
            ListItemConfig itemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            itemConfig.setTitle(getResources().getString(R.string.create_playlist));
            CuratedPlaylists playlist = new CuratedPlaylists();
            playlist.setName(getResources().getString(R.string.create_playlist));
            playlist.setId("");
            itemConfig.setPayload(playlist);
            listConfigs.add(itemConfig);
            headerAdded = true;
        }
        if(length > 0) {
            for (CuratedPlaylists playlist: playlists) {
                String displayName = playlist.getName();
                ListItemConfig itemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                itemConfig.setTitle(displayName);
                itemConfig.setPayload(playlist);
                listConfigs.add(itemConfig);
                // Writeable playlists become checkable rows and the rest clickable ones; the two
                // flags are always opposite.
                itemConfig.setCheckable(playlist.isWriteable());
                itemConfig.setClickable(!playlist.isWriteable());
            }
        }
        return listConfigs;
    }

    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);

        // Set here so manager exists before any CreatePlaylistTask runs.
        manager = JalsaLinManager.getInstance();
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        return new CreatePlaylistTask(offset, limit);
    }

    @Override
    protected Object getSavedResultSet() {
        return collectionInfo;
    }

    @Override
    protected int getDefaultLimit() {
        // Page size passed as limit to each CreatePlaylistTask and used in its NoMoreData test.
        return 20;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.jalsalin.playlist_for_add_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.playlist_for_add_success";
    }

    @Override
    protected String getDataKey() {
        return "AddToPlaylistDialogFragment";
    }

    @Override
    protected void onListItemClickAction(final AdapterView parent, final View view, final int position, final long id, final ListItemConfig itemConfig) {
        // Position 0 is the create-playlist row that toItemList places first.
        if (position == 0) {
            //Create a new playlist
            showCreatePlaylistDialog();
        } else {
            if (itemConfig != null && itemConfig.getPayload() != null && itemConfig.getPayload() instanceof CuratedPlaylists) {
                CuratedPlaylists playlist = (CuratedPlaylists) itemConfig.getPayload();

                // Uses the application context, which outlives this dialog that is dismissed right
                // after.
                new AddToPlaylistTask(getActivity().getApplicationContext(), playlist.getName(), playlist.getId(), trackIds, false,
                        getLocalBroadcastManager()).execute(new Void[0]);

                // Any exception from dismiss is swallowed, and the add task has already been started
                // either way.
                try {
                    dismiss();
                } catch (Exception ex) {

                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            trackIds = args.getIntArray("com.solrovia.garrabex.jalsalin.extra.playlist_track_ids");
        }
    }
}
