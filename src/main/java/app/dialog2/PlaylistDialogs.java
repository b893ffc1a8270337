package app.dialog2;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.SongInfo;

import java.util.ArrayList;
import java.util.List;

import app.localmedia.LocalMediaRepository;
import app.localmedia.Playlist;
import util.StringUtils;

/**
 * Helper to build the playlist-related dialogs.
 */

@SuppressWarnings({"SameParameterValue", "unchecked"})
public abstract class PlaylistDialogs {

	public enum DialogType {
		ADD_TO_PLAYLIST_DIALOG,
		CREATE_NEW_PLAYLIST_DIALOG,
		INVALID_NAME_DIALOG,
		ALREADY_ADDED_TRACK_DIALOG
	}

	// Callbacks for the flow that adds a list of tracks (path) to a playlist. The dialogs built
	// for this flow have no default actions, so every outcome goes through these methods.
	public interface AlbumPlaylistCallback {
		void onPlaylistNameChanged(@NonNull String playlistName);
		/**
		 * Called with an empty name when name entry should be opened or reopened, for example from
		 * the create row or after a failed attempt.
		 */
		void onCreateNewPlaylist(@NonNull Context context, @NonNull ArrayList<SongInfo> path, @NonNull String playlistName);
		/**
		 * isNewPlaylist is true when a playlist with that name already exists (result -2). It is
		 * false for an empty or rejected name.
		 */
		void onPlaylistCreationFailed(@NonNull Context context, boolean isNewPlaylist, @NonNull ArrayList<SongInfo> path);

		/**
		 * Callback invoked when no tracks could be added to the selected playlist.
		 * @param context   the current context.
		 */
		void onTracksNotAdded(@NonNull Context context);
	}


	// Callbacks for adding a single track. Each one is optional: when no callback is given, the
	// built-in dialogs in this class handle the same step.
	public interface PlaylistCallback {
		void onPlaylistNameChanged(@NonNull String playlistName);
		void onCreateNewPlaylist(@NonNull Context context, @NonNull SongInfo songInfo, @NonNull String playlistName);
		/**
		 * isNewPlaylist is true when the name already exists (result -2). It is false for an empty
		 * name or a result of -1.
		 */
		void onPlaylistCreationFailed(@NonNull Context context, boolean isNewPlaylist, @NonNull SongInfo songInfo);

		/**
		 * Callback invoked when a user tries to add a track to a playlist already containing it.
		 * @param context   the current context.
		 */
		void onTrackAlreadyInPlaylist(@NonNull Context context);
	}

	/**
	 * Show the already added track dialog.
	 * @param context       the current instance of context
	 */
	static void showAlreadyAddedTrackDialog(@NonNull final Context context) {
		showAlreadyAddedTrackDialogNow(context);
	}
	
	/**
	 * Show the dialog to create a new playlist associated to the given track.
	 * @param context       the current instance of context
	 * @param track         the track
	 */
	static void showCreatePlaylistDialogForTrack(@NonNull final Context context, @NonNull final SongInfo track) {
		showCreatePlaylistDialog(context, track);
	}

	/**
	 * Show the confirm dialog for the given track.
	 * @param context   the current instance of context
	 * @param newTrack  selects which message is shown
	 * @param track     the track
	 */
	static void showConfirmDialogForTrack(@NonNull final Context context, final boolean newTrack, @NonNull final SongInfo track){
		showConfirmDialog(context, newTrack, track);
	}


	/**
	 * Builds an alert dialog to add a list to an existing playlist.
	 * @param context       the current instance of context
	 * @param path          the path
	 * @param callback      the AlbumPlaylistCallback, must not be null
	 * @return              the built dialog
	 */
	@NonNull
	public static AlertDialog createAddAlbumToPlaylistDialog(@NonNull final Context context, @NonNull final ArrayList path,
															  @Nullable final AlbumPlaylistCallback callback) {
		// There is no default action for the create row on a list of tracks, so a callback is
		// required and a null one fails at build time rather than on the first click.
		if (callback == null) {
			throw new IllegalStateException("createAddAlbumToPlaylistDialog - callback was null");
		}

		// This list is read once, when the dialog is built. The click handler indexes this same
		// list, so positions match what was displayed even if playlists change while the dialog is
		// open.
		final List<Playlist> playlists = LocalMediaRepository.getInstance().getPlaylists();

		// Entry 0 is always the "create new playlist" row and playlist i sits at entry i+1, so a
		// clicked item maps back with item - 1. Three playlists give four entries, and tapping
		// entry 2 selects playlists.get(1). With no playlists the array holds only the create row.
		final CharSequence[] items = new CharSequence[!playlists.isEmpty()? playlists.size()+1: 1];
		items[0] = context.getText(StringResourceIds.createNewPlaylist);
		for (int i=0; i<playlists.size(); i++) {
			items[i+1] = playlists.get(i).getName();
		}

		final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
		builder.setCancelable(true);
		// Consumes only the first press of the search key so it does nothing while the dialog is
		// up. Returning false for other keys lets Back still cancel the dialog.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});
		builder.setTitle(StringResourceIds.addToPlaylist);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				new StringBuilder().append("addToPlaylistDialog - clicked ").append(item);

				if (item == 0) {
					if (callback != null) {
						callback.onCreateNewPlaylist(context, path, "");
					}
				} else {

					// android.permission-group.STORAGE
					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
						if(MediaBrowser.getInstance().hasManageStoragePermission()){
							// Do nothing because permissions have already been checked
						}
						else {
							return;
						}
					}else {
						// Check the runtime permission
						int hasWriteExternalPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
							// Write access to the folder is not granted, do nothing
							return;
						}
					}

					// The returned count is the number of tracks actually added. Zero goes to
					// onTracksNotAdded so the caller can report it.
					final int trackCount = LocalMediaRepository.getInstance().addTracks(playlists.get(item - 1), path);
					if (trackCount > 0) {
						String tracksString = context.getResources().getString(StringResourceIds.tracksAddedTo);
						// Picks the singular string for exactly one track. Three tracks into
						// "Road" give a toast like "3 <tracksAddedTo> Road".
						if (trackCount == 1) {
							tracksString = context.getResources().getString(StringResourceIds.trackAddedTo);
						}

						Toast.makeText(context, trackCount + " " + tracksString + " " + playlists.get(item - 1).getName(), Toast.LENGTH_SHORT).show();
					} else {
						// no tracks could be added to the playlist
						if (callback != null) {
							callback.onTracksNotAdded(context);
						}
					}
				}
			}
		});

		// A null listener means Cancel only dismisses the dialog.
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}
	
	/**
	 * Builds an alert dialog to add the song to an existing playlist.
	 * @param context       the current instance of context
	 * @param track         the track to add
	 * @param callback      the PlaylistCallback
	 * @return              the built dialog
	 */
	@NonNull
	public static AlertDialog createAddToPlaylistDialog(@NonNull final Context context, @NonNull final SongInfo track,
														 @Nullable final PlaylistCallback callback) {
		final List<Playlist> playlists = LocalMediaRepository.getInstance().getPlaylists();

		final CharSequence[] items = new CharSequence[!playlists.isEmpty()? playlists.size()+1: 1];
		items[0] = context.getText(StringResourceIds.createNewPlaylist);
		for (int i=0; i<playlists.size(); i++) {
			items[i+1] = playlists.get(i).getName();
		}

		final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
		builder.setCancelable(true);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});
		builder.setTitle(StringResourceIds.addToPlaylist);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				new StringBuilder().append("addToPlaylistDialog - clicked ").append(item);

				// With a callback, the caller decides how to open name entry and gets an empty
				// name. Without one, the default create dialog opens. The same split is used
				// throughout this class.
				if (item == 0) {
					if (callback != null) {
						callback.onCreateNewPlaylist(context, track, "");
					} else {
						showCreatePlaylistDialogForTrack(context, track);
					}
				} else {

					// android.permission-group.STORAGE
					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
						if(MediaBrowser.getInstance().hasManageStoragePermission()){
							// Do nothing because permissions have already been checked
						}
						else {
							return;
						}
					}else {
						// Check the runtime permission
						int hasWriteExternalPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
							// Write access to the folder is not granted, do nothing
							return;
						}
					}

					// A return of -1 means the track was already in the chosen playlist and
					// nothing was added. Any other value counts as success.
					long trackId = LocalMediaRepository.getInstance().addTrack(playlists.get(item - 1), track);
					if (trackId == -1) {

						// user trying to add a track to the playlist but it already exists
						new StringBuilder().append("Track ").append(track.getSongName()).append(" was already in playlist!");
						if (callback != null) {
							callback.onTrackAlreadyInPlaylist(context);
						} else {
							showAlreadyAddedTrackDialog(context);
						}
					} else {
						Toast.makeText(context, track.getSongName() + " " + context.getResources().getString(StringResourceIds.addedTo) + " " + playlists.get(item - 1).getName(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}

	/**
	 * Builds an alert dialog to show a track already exist in playlist..
	 * @param context       the current instance of context
	 * @return              the built dialog
	 */
	@NonNull
	public static AlertDialog createAlreadyAddedTrackDialog(@NonNull final Context context) {
		final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
		builder.setCancelable(true);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});
		builder.setTitle(StringResourceIds.alreadyAddedTitle);
		builder.setMessage(StringResourceIds.alreadyAddedMessage);
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}


	/**
	 * Builds an alert dialog to add the song to a new playlist.
	 * <br><br>Will internally use {@link #createCreateNewPlaylistDialog(Context, SongInfo, PlaylistCallback, String)}
	 * with no callback.
	 * @param context       the current instance of context
	 * @param track         the track to add
	 * @return              the built dialog
	 * @see PlaylistDialogs#createCreateNewPlaylistDialog(Context, SongInfo, PlaylistCallback, String)
	 */
	@NonNull
	private static AlertDialog createCreatePlaylistDialogForTrack(@NonNull final Context context, @NonNull final SongInfo track) {
		// Passing no callback makes every step of the flow fall back to the built-in dialogs.
		return createCreateNewPlaylistDialog(context, track, null, "");
	}

	/**
	 * Builds an alert dialog to add the song to a new playlist.
	 * <br><br>If a valid callback is passed it will make use of it. Otherwise default actions will be performed.
	 * @param context       the current instance of context
	 * @param track         the track to add
	 * @param callback      the PlaylistCallback
	 * @param initText      text prefilled
	 * @return              the built dialog
	 */
	@NonNull
	public static AlertDialog createCreateNewPlaylistDialog(@NonNull final Context context, @NonNull final SongInfo track, @Nullable final PlaylistCallback callback, String initText) {
		final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
		builder.setCancelable(true);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});
		builder.setTitle(StringResourceIds.newPlaylist);

		final EditText editText = new EditText(context);
		editText.setText(initText);
		editText.setPadding(20,20,20,20);
		editText.setSingleLine();
		editText.setHint(StringResourceIds.newPlaylist);

		final InputFilter[] filters;
		// The shared filters limit what can be typed into a playlist name. They also apply to
		// initText, because setFilters runs after setText.
		filters = ApplicationSingleton.getInstance().getPlaylistNameFilters();
		editText.setFilters(filters);

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every edit is reported, including deletions down to an empty name. A null text
				// is passed on as "", so the callback can rely on getting a non-null string. The
				// caller can keep this value and pass it back as initText when reopening.
				new StringBuilder().append("createCreateNewPlaylistDialog - onTextChanged - s: ").append(s)
						.append(", start: ").append(start).append(", before: ").append(before).append(", count: ").append(count);
				if(callback != null){
					callback.onPlaylistNameChanged((s == null? "": s).toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The keyboard request is posted so it runs after the focus change has been
				// handled and the view is attached. It runs on focus loss as well as on focus
				// gain.
				editText.post(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
					}
				});

			}
		});
		editText.requestFocus();
		// The EditText is the whole content view, so the 20-pixel padding is the only spacing
		// around it.
		builder.setView(editText);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String playlistName = editText.getText().toString();
				new StringBuilder().append("createNewPlaylistDialog - playlist name: \"").append(playlistName).append("\"");

				// An empty name is handled like a -1 from createPlaylist: the invalid-name message
				// (false) is shown, and the user is sent back to name entry from there.
				if (StringUtils.isEmpty(playlistName)) {
					if(callback != null){
						callback.onPlaylistCreationFailed(context, false, track);
					}else {
						showConfirmDialogForTrack(context, false, track);
					}
				} else {

					// android.permission-group.STORAGE
					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
						if(MediaBrowser.getInstance().hasManageStoragePermission()){
							// Do nothing because permissions have already been checked
						}
						else {
							return;
						}
					}else {
						// Check the runtime permission
						int hasWriteExternalPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
							// Write access to the folder is not granted, do nothing
							return;
						}
					}

					// Result codes: -1 means the name was rejected, which shows the invalid-name
					// message (false). -2 means a playlist with that name exists, which shows the
					// exists message (true). Any other value is the new playlist's id.
					int playlistId = LocalMediaRepository.getInstance().createPlaylist(playlistName);

					if (playlistId == -1) {
						if (callback != null) {
							callback.onPlaylistCreationFailed(context, false, track);
						} else {
							showConfirmDialogForTrack(context, false, track);
						}
					} else {
						if (playlistId == -2) {
							if (callback != null) {
								callback.onPlaylistCreationFailed(context, true, track);
							} else {
								showConfirmDialogForTrack(context, true, track);
							}
						} else {
							// search for the playlist
							Playlist playlist = null;
							// The id is looked up in a fresh playlist list, not in a cached one,
							// so the playlist just created is included. If no match is found, the
							// track is not added and the user sees nothing.
							for (Playlist playlist2 : LocalMediaRepository.getInstance().getPlaylists()) {
								if (playlist2.getId() == playlistId) {
									playlist = playlist2;
									break;
								}
							}

							if (playlist != null) {
								// The result of addTrack is not checked here. A new playlist
								// cannot already hold the track.
								LocalMediaRepository.getInstance().addTrack(playlist, track);
								Playlist finalPlaylist = playlist;
								Toast.makeText(context, track.getSongName() + " " + context.getResources().getString(StringResourceIds.addedTo) + " " + finalPlaylist.getName(), Toast.LENGTH_SHORT).show();
							} else {
								new StringBuilder().append("createNewPlaylistDialog - the playlist ").append(playlistName)
										.append("is null!!! Id should be ").append(playlistId);
							}
						}
					}
				}
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}


	/**
	 * Builds an alert dialog to add the list to a new playlist.
	 * @param context       the current instance of context
	 * @param path          the path
	 * @param callback      the AlbumPlaylistCallback, must not be null
	 * @param initText      text prefilled
	 * @return              the built dialog
	 */
	@NonNull
	public static AlertDialog createCreateNewPlaylistDialogForList(@NonNull final Context context, @NonNull final ArrayList path,
																	@NonNull final AlbumPlaylistCallback callback, String initText) {
		final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
		builder.setCancelable(true);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});
		builder.setTitle(StringResourceIds.newPlaylist);

		final EditText editText = new EditText(context);
		editText.setText(initText);
		editText.setPadding(20,20,20,20);
		editText.setSingleLine();
		editText.setHint(StringResourceIds.newPlaylist);

		final InputFilter[] filters;
		filters = ApplicationSingleton.getInstance().getPlaylistNameFilters();
		editText.setFilters(filters);

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				new StringBuilder().append("createCreateNewPlaylistDialog - onTextChanged - s: ").append(s)
						.append(", start: ").append(start).append(", before: ").append(before).append(", count: ").append(count);
				if(callback != null){
					callback.onPlaylistNameChanged((s == null? "": s).toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				editText.post(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
					}
				});

			}
		});
		editText.requestFocus();
		builder.setView(editText);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String playlistName = editText.getText().toString();
				new StringBuilder().append("createNewPlaylistDialog - playlist name: \"").append(playlistName).append("\"");

				if (StringUtils.isEmpty(playlistName)) {
					callback.onPlaylistCreationFailed(context, false, path);
				} else {

					// android.permission-group.STORAGE
					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
						if(MediaBrowser.getInstance().hasManageStoragePermission()){
							// Do nothing because permissions have already been checked
						}
						else {
							return;
						}
					}else {
						// Check the runtime permission
						int hasWriteExternalPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
							// Write access to the folder is not granted, do nothing
							return;
						}
					}

					// Same result codes as for a single track: -1 means invalid name, -2 means the
					// name exists, anything else is the new id.
					int playlistId = LocalMediaRepository.getInstance().createPlaylist(playlistName);

					if (playlistId == -1) {
						callback.onPlaylistCreationFailed(context, false, path);
					} else {
						if (playlistId == -2) {
							callback.onPlaylistCreationFailed(context, true, path);
						} else {
							// search for the playlist
							Playlist playlist = null;
							for (Playlist playlist2 : LocalMediaRepository.getInstance().getPlaylists()) {
								if (playlist2.getId() == playlistId) {
									playlist = playlist2;
									break;
								}
							}

							if (playlist != null) {
								// When this adds zero tracks, onTracksNotAdded is called instead
								// of showing a toast.
								final int trackCount = LocalMediaRepository.getInstance().addTracks(playlist, path);
								if (trackCount > 0) {
									String tracksString = context.getResources().getString(StringResourceIds.tracksAddedTo);
									if (trackCount == 1) {
										tracksString = context.getResources().getString(StringResourceIds.trackAddedTo);
									}

									Playlist finalPlaylist = playlist;
									Toast.makeText(context, trackCount + " " + tracksString + " " + finalPlaylist.getName(), Toast.LENGTH_SHORT).show();
								} else {
									// no tracks could be added to the playlist
									callback.onTracksNotAdded(context);
								}
							} else {
								new StringBuilder().append("createNewPlaylistDialog - the playlist ").append(playlistName)
										.append("is null!!! Id should be ").append(playlistId);
							}
						}
					}
				}
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}


	/**
	 * Builds an alert dialog to add a new confirm playlist.
	 * <br><br>Will internally use {@link #createConfirmDialog(Context, boolean, SongInfo, PlaylistCallback)}
	 * with no callback.
	 * @param newTrack      selects which message is shown
	 * @param track         the track
	 * @return              the built dialog
	 * @see PlaylistDialogs#createConfirmDialog(Context, boolean, SongInfo, PlaylistCallback)
	 */
	@NonNull
	private static AlertDialog createConfirmDialogForTrack(@NonNull final Context context, final boolean newTrack, @NonNull final SongInfo track) {
		// Passing no callback makes OK and Back reopen the built-in create dialog.
		return createConfirmDialog(context, newTrack, track, null);
	}

	/**
	 * Builds an alert dialog to add a new confirm playlist.
	 * <br><br>If a valid callback is passed it will make use of it. Otherwise default actions will be performed.
	 * @param context       the current instance of context
	 * @param newTrack      selects which message is shown
	 * @param track         the track
	 * @param callback      the PlaylistCallback
	 * @return              the built dialog
	 */
	@NonNull
	public static AlertDialog createConfirmDialog(@NonNull final Context context, final boolean newTrack, @NonNull final SongInfo track, @Nullable final PlaylistCallback callback) {
		final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
		builder.setCancelable(true);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0){
					return true;
				}
				// Back is handled on key-up, not key-down. It reopens name entry with an empty
				// name and dismisses this dialog, so Back returns the user to naming instead of
				// leaving the flow. The event is consumed so the default cancel does not also run.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN){
					if(callback != null){
						callback.onCreateNewPlaylist(context, track,"");
					}
					else {
						showCreatePlaylistDialogForTrack(context, track);
					}
					dialog.dismiss();
					return true;
				}
				else {
					return false;
				}
			}
		});
		builder.setTitle(StringResourceIds.newPlaylist);
		// true selects the "playlist exists" message (createPlaylist returned -2). false selects
		// the invalid-name message, used for an empty name or a -1 result.
		if (newTrack) {
			builder.setMessage(StringResourceIds.playlistExistsMessage);
		}
		else {
			builder.setMessage(StringResourceIds.playlistNameInvalidMessage);
		}
		// OK reopens name entry with an empty name, the same as Back, so the user can try another
		// name.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (callback != null) {
					callback.onCreateNewPlaylist(context, track, "");
				} else {
					showCreatePlaylistDialogForTrack(context, track);
				}
			}
		});

		return builder.create();
	}


	/**
	 * Builds an alert dialog to add a new confirm playlist for a list of tracks.
	 * @param context       the current instance of context
	 * @param newTrack      selects which message is shown
	 * @param tracks        the tracks
	 * @param callback      the AlbumPlaylistCallback, must not be null
	 * @return              the built dialog
	 */
	@NonNull
	public static AlertDialog createConfirmDialogForList(@NonNull final Context context, final boolean newTrack,
									  @NonNull final ArrayList tracks, @NonNull final AlbumPlaylistCallback callback) {
		final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
		builder.setCancelable(true);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0){
					return true;
				}
				// The same Back handling as for a single track, but it always goes through the
				// callback because this flow has no default dialog.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN){
					callback.onCreateNewPlaylist(context, tracks,"");
					dialog.dismiss();
					return true;
				}
				else {
					return false;
				}
			}
		});
		builder.setTitle(StringResourceIds.newPlaylist);
		if (newTrack) {
			builder.setMessage(StringResourceIds.playlistExistsMessage);
		}
		else {
			builder.setMessage(StringResourceIds.playlistNameInvalidMessage);
		}
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				callback.onCreateNewPlaylist(context, tracks, "");
			}
		});

		return builder.create();
	}

	/**
	 * Internal actual show-already-exists-track method.
	 * @param context   the current instance of context
	 */
	private static void showAlreadyAddedTrackDialogNow(@NonNull final Context context) {
		createAlreadyAddedTrackDialog(context).show();
	}

	/**
	 * Internal actual show-create-track method.
	 * @param context   the current instance of context
	 * @param track     the track
	 */
	private static void showCreatePlaylistDialog(@NonNull final Context context, @NonNull final SongInfo track) {
		createCreatePlaylistDialogForTrack(context, track).show();
	}

	/**
	 * Internal actual show-confirm-track method.
	 * @param context   the current instance of context
	 * @param newTrack  selects which message is shown
	 * @param track     the track
	 */
	private static void showConfirmDialog(@NonNull final Context context, final boolean newTrack, @NonNull final SongInfo track) {
		createConfirmDialogForTrack(context, newTrack, track).show();
	}
}
