/*
 * Shows the locally stored playlists as a list with alphabetical fast-scroll sections, and lets
 * the user open, rename or delete a playlist from row clicks and a context menu.
 * createBackgroundTask starts a PlaylistLoadTask, which reads every playlist from
 * LocalMediaRepository off the UI thread and broadcasts it in a "ResultSet" extra; getResultCount
 * reads that same key and stores the Playlist entries in the view model's secondaryItems.
 * secondaryItems is the shared list: toItemList turns it into rows, and click, selection and
 * dialog code index into it by row position. The rename, delete and invalid-name dialogs share the
 * alertDialog, currentDialog, alertPosition, playlistNameInput and invalidNameReason fields, which
 * saveResultSet writes to the bundle and restoreResultSet reads to reopen the same dialog. The
 * menuVisible flag, set from setMenuVisibility, decides whether content-change broadcasts reload
 * the list and whether a missing storage permission may be requested.
 */
package app.localmedia2;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.mediabrowser.ui.MediaBrowserActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.localmedia.LocalMediaRepository;
import app.localmedia.MediaCategory;
import app.localmedia.Playlist;
import app.listing.ListingData;
import app.ui.ActionCallbacks;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.RuntimePermissionsHelper;
import app.ui.MediumPriorityAsyncTask;
import app.util.SectionLetters;
import util.StringUtils;

/**
 * Positions passed between methods are row indexes into ((ListingData) viewModel).secondaryItems,
 * which holds Playlist objects.
 */
public class PlaylistsFragment extends MediaListFragment {

    private final String logTag = "PlaylistsFragment - ";

    protected GarraBexController deviceController;
    protected PlayerFacade playerController;
    protected LocalMediaRepository playlistManager;
    protected ApplicationSingleton appSettings;

    /**
     * Text typed in the rename dialog, updated on every keystroke by its TextWatcher and saved so
     * a recreated rename dialog can be prefilled with it.
     */
    private String playlistNameInput;
    /**
     * Set by each show*Dialog method; restoreResultSet switches on it to decide which dialog to
     * reopen.
     */
    private DialogType currentDialog;
    /**
     * Only the most recently shown dialog is kept here; each show*Dialog method overwrites it, and
     * saveResultSet writes dialog state only while it is non-null.
     */
    private AlertDialog alertDialog;
    private BroadcastReceiver playlistChangeReceiver;
    /**
     * Loaded from a string resource in onAttach; each character is one fast-scroll section, and
     * index 0 is handled as the numeric section by getPositionForSection2.
     */
    private String alphabetLetters;
    /**
     * Row of the playlist the dialog state refers to, set when the context menu opens or when
     * state is restored.
     */
    private int alertPosition;
    /**
     * Mirrors the last value passed to setMenuVisibility; the broadcast receiver ignores events
     * while it is false, and the permission checks only prompt when it is true.
     */
    private boolean menuVisible;
    private RuntimePermissionsHelper storagePermissionHelper;
    private InvalidNameReason invalidNameReason;
    // Housekeeping Members for Saving and Restoring Data
    private final String playlistTrackPositionKey = "com.solrovia.garrabex.mediabrowser.playlist_track_position";
    /**
     * Bundle keys for the dialog state; restoreResultSet reads the showing flag with a default of
     * false, so a bundle saved with no dialog reopens nothing.
     */
    private final String alertDialogShowingKey = "com.solrovia.garrabex.mediabrowser.alert_dialog_showing";
    private final String currentDialogKey = "com.solrovia.garrabex.mediabrowser.current_dialog";
    private final String playlistRenameKey = "com.solrovia.garrabex.mediabrowser.playlist_rename";
    private final String invalidNameEnumKey = "com.solrovia.garrabex.mediabrowser.invalid_name_enum";

    /**
     * Gives the fast-scroll code the text whose first character is matched against a section; the
     * single-space fallback means charAt(0) on the result cannot fail for a missing item, null
     * title or empty title.
     */
    private String getSectionLetter(int position) {
        ListItemConfig item = getItemAt(position);
        String title;

        if (item != null && item.getTitle() != null) {
            title = item.getTitle().toString();
        } else {
            title = null;
        }
        // Use a single space for an empty title, never NULL
        return StringUtils.isEmpty(title) ? " " : title;
    }

    /**
     * createBackgroundTask ignores the row and limit it is given and loads every playlist in one
     * pass.
     */
    @Override
    protected int getDefaultLimit() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach runs before onCreate in the fragment lifecycle, so the helper normally exists
        // here and gets back the permission state that saveResultSet stored.
        super.onCreate(savedInstanceState);
        if (storagePermissionHelper != null) {
            if (savedInstanceState != null) {
                storagePermissionHelper.restoreState(savedInstanceState);
            }
        }
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.mediabrowser.action.media_browser_content_changed");
        // Registered here and unregistered in onDestroy, so the receiver lives for the fragment's
        // whole life, not just while its view exists; menuVisible filters the events in between.
        playlistChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only respond to events while the menu is visible.
                if (!menuVisible) {
                    return;
                }
                switch (intent.getAction()) {
                    case "com.solrovia.garrabex.mediabrowser.action.media_browser_content_changed":
                        // Refresh list if playlist has been updated
                        if (hasAdapter()) {
                            reloadListView();
                        }
                        break;
                }
            }
        };
        // Paired with unregisterReceiver in onDestroy on the same local broadcast manager.
        getLocalBroadcastManager().registerReceiver(playlistChangeReceiver, intentFilter);
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);
        // The singletons are fetched before any list callback runs, since toItemList,
        // canSelectItem and the dialogs read these fields.
        deviceController = GarraBexController.getInstance();
        playerController = PlayerFacade.getInstance();
        playlistManager = LocalMediaRepository.getInstance();
        appSettings = ApplicationSingleton.getInstance();
        // Read here because getSections2 and getPositionForSection2 index into it.
        alphabetLetters = getResources().getString(StringResourceIds.section_letters);
        // onBindActions and onUnbindActions behave the same: show the storage-denied toast, step
        // back when hosted by MediaBrowserActivity, and finish the activity unless it is already
        // finishing; onDataChanged only reloads the list.
        ActionCallbacks permissionCallbacks = new ActionCallbacks() {
            @Override
            public void onBindActions() {
                String tag = PlaylistsFragment.this.logTag;
                FragmentActivity parent = getActivity();
                if (parent != null) {
                    Toast.makeText(parent.getApplicationContext(), StringResourceIds.storage_permission_denied, Toast.LENGTH_SHORT).show();
                    if (parent instanceof MediaBrowserActivity) {
                        ((MediaBrowserActivity) parent).onBackNavigation();
                    }
                    if (!parent.isFinishing()) {
                        parent.finish();
                    }
                }
            }

            @Override
            public void onUnbindActions() {
                String tag = PlaylistsFragment.this.logTag;
                FragmentActivity parent = getActivity();
                if (parent != null) {
                    Toast.makeText(parent.getApplicationContext(), StringResourceIds.storage_permission_denied, Toast.LENGTH_SHORT).show();
                    if (parent instanceof MediaBrowserActivity) {
                        ((MediaBrowserActivity) parent).onBackNavigation();
                    }
                    if (!parent.isFinishing()) {
                        parent.finish();
                    }
                }
            }

            @Override
            public void onDataChanged() {
                String tag = PlaylistsFragment.this.logTag;
                if (hasAdapter()) {
                    reloadListView();
                }
            }
        };
        // Storage permission helper for this fragment
        storagePermissionHelper = new RuntimePermissionsHelper(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionCallbacks, true, "com.solrovia.garrabex.mediabrowser.PlaylistsFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume makes the list reflect playlist changes made while the fragment was
        // paused.
        if (hasAdapter()) {
            reloadListView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the dialog from outliving the view it was built for; setting the
        // field to null means saveResultSet no longer records it.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        new StringBuilder().append("onDestroy this [").append(this).append("]");
        super.onDestroy();
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        // The receiver registered in onCreate must be unregistered here, or the local broadcast
        // manager keeps a reference to this fragment.
        getLocalBroadcastManager().unregisterReceiver(playlistChangeReceiver);
    }

    /**
     * canSelectItem compares this value with the repository's current category, so a row is only
     * marked as playing while playlist playback is active.
     */
    protected MediaCategory getCategory() {
        return MediaCategory.PLAYLISTS;
    }

    @Override
    public boolean onMenuItemSelected(PopupMenu menu,
                                      MenuItem menuItem,
                                      ListItemConfig item,
                                      final int position) {
        boolean retValue = false;
        // Only the rename and delete menu ids are handled and report true; any other item returns
        // false so it can be handled elsewhere. Rename starts without prefilled text.
        if (menuItem.getItemId() == ViewIds.playlist_rename) {
            new StringBuilder().append("onContextMenuClicked - playlist_rename clicked at position ").append(position);
            showRenameDialog(position, null);
            retValue = true;
        } else if (menuItem.getItemId() == ViewIds.playlist_delete) {
            new StringBuilder().append("onContextMenuClicked - playlist_delete clicked at position ").append(position);
            showDeleteDialog(position);
            retValue = true;
        }
        return retValue;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to the helper after the base class, so its callbacks (denied or
        // data changed) fire for this fragment's request.
        storagePermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onMenuShowing(PopupMenu menu, ListItemConfig item, final int position) {
        // Recording the row when the menu opens lets saveResultSet store which playlist a dialog
        // opened from this menu belongs to.
        alertPosition = position;
    }

    @Override
    public int getPositionForSection2(int section) {
        // Searches from the requested section downward and returns the first row whose title
        // starts with that section's character, as judged by SectionLetters.matches. For example,
        // with no title for section 4 but one for section 2, the loop tries i = 4, then 3, then 2
        // and returns the first such row. At i = 0 each row is tested against the digits 0 to 9.
        // If nothing matches at any level the first row, 0, is returned.
        for (int i = section; i >= 0; i--) {
            for (int j = 0; j < getItemCount(); j++) {
                if (i == 0) {
                    // For numeric section
                    for (int k = 0; k <= 9; k++) {
                        if (SectionLetters.matches(String.valueOf(getSectionLetter(j).charAt(0)), String.valueOf(k)))
                            return j;
                    }
                } else {
                    if (SectionLetters.matches(String.valueOf(getSectionLetter(j).charAt(0)), String.valueOf(alphabetLetters.charAt(i))))
                        return j;
                }
            }
        }
        return 0;
    }

    @Override
    protected int getSectionForPosition2(int position) {
        // Every position reports section 0.
        return 0;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        new StringBuilder().append("setMenuVisibility this [").append(this).append("], visible: ").append(visible);
        super.setMenuVisibility(visible);
        // The flag is stored before the reload so the receiver and the permission checks see the
        // new visibility at once.
        this.menuVisible = visible;
        if (visible && hasAdapter()) {
            reloadListView();
        }
    }

    @Override
    protected final boolean isMultiTypeList() {
        return true;
    }

    @Override
    protected Object[] getSections2() {
        // One single-character string per character of alphabetLetters, so section index i here is
        // the same i that getPositionForSection2 looks up.
        final String[] sections = new String[alphabetLetters.length()];

        for (int i = 0; i < alphabetLetters.length(); i++) {
            sections[i] = String.valueOf(alphabetLetters.charAt(i));
        }
        return sections;
    }

    @Override
    protected List toItemList(Object object) {
        // The argument is not used; rows are built from secondaryItems in order. getResultCount
        // keeps only Playlist instances, which excludes null, so a list it built yields exactly
        // one row per entry and row i maps to secondaryItems index i.
        final List itemList = new ArrayList<>();
        for (Playlist playListItem : (ArrayList<Playlist>) ((ListingData) viewModel).secondaryItems) {
            if (null != playListItem) {
                ListItemConfig item;
                // The feature flag picks the row type: the context-menu row with the playlist_item
                // title resource when set, otherwise the plain play-icon row. Both get the
                // playlist name as title.
                if (ApplicationSingleton.getInstance().isDisabledFeature()) {
                    item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_PLAYICON_CONTEXT_MENU);
                    item.setTitleRes(ResourceIdsSetTwo.playlist_item);
                } else {
                    item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_PLAYICON);
                }
                item.setTitle(playListItem.getName());
                itemList.add(item);
            }
        }
        return itemList;
    }

    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int position, long id, ListItemConfig item) {
        // The bounds check guards against rows that no longer match secondaryItems after a reload.
        // A playlist with fewer than one song only shows a toast; otherwise a local broadcast
        // carrying the playlist and the PLAYLISTS category asks for its song list to be shown.
        if (position < ((ListingData) viewModel).secondaryItems.size()) {
            final Playlist playlist = (Playlist) ((ListingData) viewModel).secondaryItems.get(position);
            final int songCount = playlistManager.getPlaylistSongCount(playlist);
            if (songCount < 1) {
                Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.playlist_empty, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.mediabrowser.songs_of_a_playlist_fragment");
                intent.putExtra("com.solrovia.garrabex.mediabrowser.extra.playlist", playlist);
                intent.putExtra("com.solrovia.garrabex.mediabrowser.extra.category", MediaCategory.PLAYLISTS);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    protected RuntimePermissionsHelper getPermissionHelper() {
        return storagePermissionHelper;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.playlists_theme;
    }

    @Override
    protected boolean isFastScrollEnabled() {
        return true;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return StringResourceIds.playlists_title;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        return inflater.inflate(ResourceIdsSetOne.playlists_empty_view, null, false);
    }

    @Override
    protected boolean canSelectItem(ListItemConfig item, int positionFromAbsoluteStart) {
        // Returns true if this track is currently playing - sourced from Local Media Playlist
        MediaCategory category = playlistManager.getCurrentCategory();
        ZoneId zoneId = appSettings.getActiveZone();
        // Three conditions must all hold first: the active zone has pending or busy playback, the
        // player's source is LOCAL_MEDIA, and the position is inside secondaryItems, which also
        // keeps the get call below in range.
        boolean isPlaying = (playerController.hasPending(zoneId) || playerController.isBusy(zoneId)) &&
                (playerController.getSource(zoneId) == MediaSource.LOCAL_MEDIA) &&
                (((ListingData) viewModel).secondaryItems.size() > positionFromAbsoluteStart);
        if (isPlaying) {
            SongInfo songInfo = playerController.getCurrentSource(zoneId);
            // Reset so that a missing SongInfo gives false.
            isPlaying = false;
            if (songInfo != null) {
                final String genreId = songInfo.getGenreId();
                Playlist listItem = (Playlist) ((ListingData) viewModel).secondaryItems.get(positionFromAbsoluteStart);
                final String localPlaylistIdStr = "" + listItem.getId();
                int itemSize = playlistManager.getPlaylistSongCount(listItem);
                // The playing song's genre id is compared, ignoring case, with the playlist id as
                // text; for a playlist with id 42 a genre id of "42" matches. The repository's
                // category must also be PLAYLISTS, and the playlist must contain at least one
                // song.
                isPlaying = ((genreId != null) && genreId.equalsIgnoreCase(localPlaylistIdStr) && (getCategory() == category) && (itemSize > 0));
            }
        }
        return isPlaying;
    }

    @Override
    protected int getResultCount(Intent intent) {
        final ArrayList<Playlist> playlistMediaItems = new ArrayList<>();
        // Only Playlist entries are kept. A missing or non-list extra gives an empty list and a
        // count of 0. Either way, secondaryItems is replaced, not merged.
        Serializable object = intent.getSerializableExtra("ResultSet");
        if (object instanceof ArrayList) {
            List responseList = (ArrayList) object;
            // A list holding two playlists, a string and a null gives two entries and a count of
            // 2, because the instanceof test rejects both the string and the null.
            for (int i = 0; i < responseList.size(); i++) {
                Object entry = responseList.get(i);
                if (entry instanceof Playlist) {
                    playlistMediaItems.add((Playlist) entry);
                }
            }
        }
        ((ListingData) viewModel).secondaryItems = playlistMediaItems;
        return playlistMediaItems.size();
    }

    // Restores the dialog state
    @Override
    protected void restoreResultSet(Bundle data, String internalTag) {
        // getInt gives 0 when the key is missing, so without saved state alertPosition points at
        // the first row, but nothing is reopened because the showing flag defaults to false.
        alertPosition = data.getInt(playlistTrackPositionKey);
        boolean bAlertDialogShowing = data.getBoolean(alertDialogShowingKey, false);
        currentDialog = (DialogType) data.getSerializable(currentDialogKey);
        playlistNameInput = data.getString(playlistRenameKey);
        invalidNameReason = (InvalidNameReason) data.getSerializable(invalidNameEnumKey);

        new StringBuilder().append("onRestoreDataSet - mCurrentAlertPosition: ").append(alertPosition)
                .append(", bAlertDialogShowing: ").append(bAlertDialogShowing).append(", mCurrentDialog: ").append(currentDialog)
                .append(", mInvalidNameEnum: ").append(invalidNameReason);

        // The size check skips reopening when the saved row is no longer in the list, for example
        // after a playlist was removed. A restored rename dialog is prefilled with the saved text.
        if (bAlertDialogShowing && ((ListingData) viewModel).secondaryItems.size() > alertPosition) {
            switch (currentDialog) {
                case RENAME_DIALOG: {
                    showRenameDialog(alertPosition, playlistNameInput);
                    break;
                }
                case REMOVE_DIALOG: {
                    showDeleteDialog(alertPosition);
                    break;
                }
                case INVALID_DIALOG: {
                    showInvalidNameDialog(invalidNameReason, alertPosition);
                    break;
                }
            }
        }
    }

    // Saves the dialog state
    @Override
    protected void saveResultSet(Bundle outState, String internalTag) {
        if (getPermissionHelper() != null) {
            // Permission state is saved every time; dialog fields are written only while a dialog
            // is referenced.
            getPermissionHelper().saveState(outState);
        }
        if (alertDialog != null) {
            new StringBuilder().append("onSaveDataSet - mCurrentAlertPosition: ").append(alertPosition)
                    .append(", mAlertDialog.isShowing(): ").append(alertDialog.isShowing()).append(", mCurrentDialog: ")
                    .append(currentDialog).append(", mInvalidNameEnum: ").append(invalidNameReason);
            outState.putInt(playlistTrackPositionKey, alertPosition);
            // Storing isShowing rather than true means a dialog that was cancelled but is still
            // referenced in alertDialog is not reopened after recreation.
            outState.putBoolean(alertDialogShowingKey, alertDialog.isShowing());
            outState.putSerializable(currentDialogKey, currentDialog);
            outState.putString(playlistRenameKey, playlistNameInput);
            outState.putSerializable(invalidNameEnumKey, invalidNameReason);
        }
    }

    @Override
    protected Object getSavedResultSet() {
        // Returns the live list from the view model, not a copy made here.
        return ((ListingData) viewModel).secondaryItems;
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.mediabrowser.playlists_load_success";
    }

    @Override
    protected String getDataKey() {
        return "MediaPlaylistsFragment";
    }

    @Override
    protected String getStartAction() {
        // deliverResult broadcasts this action when a load does not report success.
        return "com.solrovia.garrabex.mediabrowser.playlists_load_fail";
    }

    @Override
    protected boolean shouldShowLoadingIndicator() {
        return false;
    }

    @Override
    protected boolean shouldAddFooter() {
        return false;
    }

    @Override
    protected Class getViewModelClass() {
        return ListingData.class;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {

    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int row, int limit) {
        // A new task is built for each load; row and limit are not passed on because the task
        // always loads every playlist.
        return new PlaylistLoadTask();
    }

    private void showRenameDialog(final int position, final String prefillName) {
        // prefillName is null when opened from the menu or the invalid-name dialog, and holds the
        // saved text when restoreResultSet reopens the dialog.
        final Playlist playlist = (Playlist) ((ListingData) viewModel).secondaryItems.get(position);
        if (playlist == null) {
            return;
        }
        final Activity activity = getActivity();
        currentDialog = DialogType.RENAME_DIALOG;
        final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);
        builder.setCancelable(true);
        // Swallow the search key
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first press of the search key is consumed; any other key falls through
                // to the dialog's normal handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });

        builder.setTitle(StringResourceIds.rename_playlist_title);
        final EditText input = new EditText(activity);
        input.setPadding(20, 20, 20, 20);
        input.setSingleLine();
        // The current name shows as a hint, so the field starts empty unless prefilled; the
        // singleton's input filters are applied to what the user types.
        input.setHint(playlist.getName());
        input.setFilters(ApplicationSingleton.getInstance().getNameFilters());
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                String tag = logTag;
                new StringBuilder().append("onTextChanged - [").append(cs).append("]");
                // get the cs converted to a String
                playlistNameInput = (cs != null) ? cs.toString() : null;
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        // Set before setText so that a null prefill clears text left over from an earlier dialog;
        // when prefilled, setText fires onTextChanged, which stores the same value again.
        playlistNameInput = prefillName;
        if (prefillName != null) {
            input.setText(prefillName);
        }
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting the request delays showing the soft keyboard until after the current
                // focus change has been handled.
                input.post(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            }
        });
        input.requestFocus();
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Renaming goes ahead if the permission is already held. Otherwise it only goes
                // ahead when the fragment's menu is visible and checkPermissions returns true; if
                // the permission is missing and the menu is hidden, the click does nothing.
                if (!getPermissionHelper().hasPermissions() && (!menuVisible || !getPermissionHelper().checkPermissions(StringResourceIds.storage_permission_rationale))) {
                    return;
                }
                String playlistName = input.getText().toString();
                new StringBuilder().append("renamePlaylistDialog - playlist name: \"").append(playlistName).append("\"");
                if (StringUtils.isBlank(playlistName)) {
                    showInvalidNameDialog(InvalidNameReason.BLANK, position);
                } else {
                    long oldId = playlist.getId();
                    // Any result other than the two error codes handled below is taken as the
                    // playlist's new id; it is passed with the old id to updatePlaylistInPlayback
                    // before the list reloads.
                    int newId = playlistManager.findIndexByName(playlist, playlistName);
                    if (newId == -1) {
                        // This name contains invalid character(s)
                        String tag = logTag;
                        showInvalidNameDialog(InvalidNameReason.INVALID, position);
                    } else if (newId == -2) {
                        // This is a duplicate playlist name
                        String tag = logTag;
                        showInvalidNameDialog(InvalidNameReason.DUPLICATE, position);
                    } else {
                        String tag = logTag;
                        // See if we are playing this playlist and should update the session name in the player
                        updatePlaylistInPlayback(oldId, newId);
                        reloadListView();
                    }
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        // Replaces any earlier reference, so saveResultSet now records this rename dialog.
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void showDeleteDialog(final int position) {
        // Checked before currentDialog is set, so an out-of-range row leaves the earlier dialog
        // state untouched.
        if (position >= ((ListingData) viewModel).secondaryItems.size()) {
            return;
        }
        currentDialog = DialogType.REMOVE_DIALOG;
        final Playlist playlist = (Playlist) ((ListingData) viewModel).secondaryItems.get(position);
        final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // The title joins the prompt resource, a space, the playlist name and a question mark.
        builder.setTitle(getResources().getString(StringResourceIds.delete_playlist_prompt) + " " + playlist.getName() + "?");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface arg0, int arg1) {
                // Same permission gate as the rename dialog: proceed only if the permission is
                // held, or if the menu is visible and checkPermissions returns true.
                if (!getPermissionHelper().hasPermissions() && (!menuVisible || !getPermissionHelper().checkPermissions(StringResourceIds.storage_permission_rationale))) {
                    return;
                }
                // The list is reloaded right after deletion so rows and secondaryItems agree
                // before the next click.
                playlistManager.deletePlaylist(playlist);
                reloadListView();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void showInvalidNameDialog(InvalidNameReason invalidNameReason, int position) {
        // Dismissing the previous dialog first keeps only one dialog referenced from alertDialog.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        final FragmentActivity activity = getActivity();
        currentDialog = DialogType.INVALID_DIALOG;
        // Stored on the field so saveResultSet can persist the reason and restoreResultSet can
        // show the same message again.
        this.invalidNameReason = invalidNameReason;
        final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);
        builder.setCancelable(true);
        // Swallow the search key; the back key returns to the rename dialog
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getAction() != KeyEvent.ACTION_DOWN) {
                    // Return to the rename dialog
                    showRenameDialog(position, null);
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        builder.setTitle(StringResourceIds.rename_playlist_title);
        int errorText;
        // BLANK and DUPLICATE have their own messages; INVALID, and any other value, uses the
        // generic invalid-name text.
        switch (invalidNameReason) {
            case BLANK: {
                errorText = StringResourceIds.playlist_name_blank;
                break;
            }
            case DUPLICATE: {
                errorText = StringResourceIds.playlist_name_duplicate;
                break;
            }
            default: {
                errorText = StringResourceIds.playlist_name_invalid;
                break;
            }
        }
        builder.setMessage(errorText);
        // OK reopens the rename dialog empty for another try; the button press also closes this
        // dialog.
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                showRenameDialog(position, null);
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    // If we're playing this playlist change its name in the PlayerFacade object
    private void updatePlaylistInPlayback(long oldId, long newId) {
        // Get the active zone
        ZoneId zoneId = ApplicationSingleton.getInstance().getActiveZone();
        PlayerFacade controller = PlayerFacade.getInstance();
        boolean isPlaying = (controller.isBusy(zoneId) || controller.hasPending(zoneId)) &&
                (controller.getSource(zoneId) == MediaSource.LOCAL_MEDIA);
        if (isPlaying) {
            boolean doRename = false;
            SongInfo songInfo = controller.getCurrentSource(zoneId);
            if (songInfo != null) {
                final String genreId = songInfo.getGenreId();
                final String localPlaylistIdStr = "" + oldId;
                doRename = (genreId != null) && genreId.contentEquals(localPlaylistIdStr);
            }
            if (doRename) {
                controller.setSessionName("" + newId, zoneId);
                playlistManager.renamePlaylist("" + oldId, "" + newId);
            }
        }
    }

    /**
     * Persisted with putSerializable, which works because Java enums are Serializable.
     */
    private enum DialogType {RENAME_DIALOG, REMOVE_DIALOG, INVALID_DIALOG}

    /**
     * Picks the message in showInvalidNameDialog; BLANK is chosen in the dialog, and DUPLICATE and
     * INVALID come from findIndexByName's error codes.
     */
    private enum InvalidNameReason {BLANK, DUPLICATE, INVALID}

    // Playlist Load Handler
    private class PlaylistLoadTask extends MediumPriorityAsyncTask {

        /**
         * Stays null if the permission gate in loadPlaylists returns early; the broadcast then
         * carries a null "ResultSet", which getResultCount turns into an empty list and a count of
         * 0.
         */
        private ArrayList playlists;

        protected Boolean loadPlaylists(Void... params) {
            // Both exits return Boolean.TRUE, so every run of the task broadcasts the success
            // action, with or without playlists.
            if (!getPermissionHelper().hasPermissions() && (!menuVisible || !getPermissionHelper().checkPermissions(StringResourceIds.storage_permission_rationale))) {
                return Boolean.TRUE;
            }
            // The repository's result is cast to ArrayList so it can be put into the intent as a
            // Serializable extra.
            playlists = (ArrayList) playlistManager.getPlaylists();
            return Boolean.TRUE;
        }

        @Override
        protected Object doInBackground(Object[] x) {
            return loadPlaylists((Void[]) x);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((Boolean) o);
        }

        protected void deliverResult(Boolean result) {
            // The identity test works because loadPlaylists returns the Boolean.TRUE constant
            // itself.
            if (result == Boolean.TRUE) {
                Intent intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", playlists);
                // The task loads every playlist in one call, so each result broadcast carries
                // NoMoreData set to true.
                intent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(getStartAction());
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
