/*
 * Shows the tracks of one curated playlist as a list fragment and keeps the header in step with
 * playback. onCreate copies the playlist from the fragment arguments into the shared
 * JalsaLinCatalog view model and into local fields. createBackgroundTask starts
 * PlaylistTracksTask, which refetches the playlist if its track data is missing, requests
 * streaming info for the ids in batches of 100, pairs stream items with playlist entries and
 * broadcasts the outcome. getResultCount takes in that broadcast and merges the streaming info
 * into the view model, and toItemList turns it into list rows. Subclasses choose the menu and can
 * switch rows to an editable drag layout through getContentsType.
 */
package app.jalsalin.search2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.common.primitives.Ints;
import app.jalsalin.JalsaLinCatalog;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;
import util.ArrayUtils;
import util.StringUtils;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.jalsalin.CuratedPlaylists;
import com.solrovia.garrabex.sdk.jalsalin.CuratedTracks;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.ImageUtils;
import com.solrovia.garrabex.sdk.jalsalin.ItemContent;
import com.solrovia.garrabex.sdk.jalsalin.PlayedFromType;
import com.solrovia.garrabex.sdk.jalsalin.StationType;
import com.solrovia.garrabex.sdk.jalsalin.StreamItems;
import com.solrovia.garrabex.sdk.jalsalin.StreamingUrlInfo;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class PlaylistContentsActivity extends JalsaLinListFragment implements PlayerEventListener {

	protected long userId;
	protected String playlistId;
	protected String playlistName;
	protected String reportingKey;
	protected String imageUrl;
	/**
	 * Parallel to curatedTracks: entry j of one describes the same playlist position as entry j of
	 * the other. The matching step in fetchTracks relies on this when it copies a track id by the
	 * index of the matched curated track.
	 */
	protected int[] trackIds;
	protected CuratedTracks[] curatedTracks;

	public enum ContentsType {
		TYPE_PLAYLIST_CONTENTS,
		TYPE_PLAYLIST_EDIT_CONTENTS
	}

	protected CuratedPlaylists getCuratedPlaylist() {
		return ((JalsaLinCatalog)viewModel).curatedPlaylists;
	}

	protected StreamingUrlInfo getStreamingUrlInfo() {
		return ((JalsaLinCatalog)viewModel).streamingUrlInfo;
	}

	/*
	 * Updates the name of the playlist with the given id.
	 */
	public void updatePlaylistName(final String id, final String newName) {
		// playlistId must be non-null here, since equals is called on it; the curated playlist is
		// instead checked against its own id.
		if (playlistId.equals(id)) {
			playlistName = newName;
		}
		// The streaming info name, the playlist name and the curated playlist change only when
		// the id matches.
		if (getStreamingUrlInfo() != null && playlistId.equals(id)) {
			getStreamingUrlInfo().setPlaylistName(newName);
		}
		if (getCuratedPlaylist() != null && getCuratedPlaylist().getId().equals(id)) {
			getCuratedPlaylist().setName(newName);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		final Bundle args = getArguments();
		if (args != null) {
			((JalsaLinCatalog)viewModel).curatedPlaylists = (CuratedPlaylists) args.getSerializable("com.solrovia.garrabex.jalsalin.extra.curated_playlist_object");
			// Without a serialized playlist in the arguments, every playlist field keeps its null
			// or zero default.
			if (getCuratedPlaylist() != null) {
				playlistId = getCuratedPlaylist().getId();
				playlistName = getCuratedPlaylist().getName();
				reportingKey = getCuratedPlaylist().getReportingKey();
				// A playlist without its own image falls back to the URL passed separately in the
				// arguments, which may itself be null; getHeaderSecondaryImageUrl turns null into
				// an empty string.
				imageUrl = StringUtils.isNullOrEmpty(getCuratedPlaylist().getImageUrl()) ? args.getString("com.solrovia.garrabex.jalsalin.extra.playlist_image_url") : getCuratedPlaylist().getImageUrl();
				// The user id arrives as a string, and a value that is not a decimal long makes
				// parseLong throw NumberFormatException here.
				userId = Long.parseLong(getCuratedPlaylist().getUserId());

				// Track data is taken from the arguments only on first creation; after recreation
				// the arrays hold whatever restoreResultSet reads from the saved bundle.
				if (savedInstanceState == null) {
					trackIds = getCuratedPlaylist().getTrackIds();
					curatedTracks = getCuratedPlaylist().getCuratedTracks();
				}
			}
		}
	}

	/*
	 * Inflates the menu returned by getMenuResId().
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		int menuResId = getMenuResId();
		if (menuResId >= 0) {
			inflater.inflate(menuResId, menu);
		}
	}

	/*
	 * Returns the menu resource to inflate in onCreateOptionsMenu(), or a negative value for none.
	 */
	abstract protected int getMenuResId();

	@Override
	protected CharSequence getSubtitle() {
		return (playlistName == null) ? "" : playlistName;
	}

	// Override this method to set the content type
	protected ContentsType getContentsType() {
		return ContentsType.TYPE_PLAYLIST_CONTENTS;
	}

	@Override
	protected String getHeaderSecondaryImageUrl() {
		return (imageUrl == null) ? "" : imageUrl;
	}

	@Override
	protected int getSecondaryLayoutId() {
		return StringResourceIds.playlistContentsLayout;
	}

	@Override
	protected int getDefaultLimit() {
		return 10;
	}

	@Override
	protected int getEmptyTextResId() {
		return StringResourceIds.playlistEmptyText;
	}

	@Override
	protected Class getViewModelClass() {
		return JalsaLinCatalog.class;
	}

	/*
	 * Broadcasts the given intent as a load failure.
	 */
	@Override
	protected void handleTaskStarted(Intent intent) {
		intent.setAction("com.solrovia.garrabex.jalsalin.load_failure");
		getLocalBroadcastManager().sendBroadcast(intent);
	}

	/**
	 * Reads the result broadcast built by PlaylistTracksTask.deliverResult: it first stores the
	 * paired tracks and ids from the extras, then merges the streaming info.
	 */
	@Override
	protected int getResultCount(Intent intent) {

		int count = 0;
		final StreamingUrlInfo streamingInfo = (StreamingUrlInfo) intent.getSerializableExtra("ResultSet");
		curatedTracks = (CuratedTracks[]) intent.getSerializableExtra("com.solrovia.garrabex.jalsalin.extra.playlist_tracks");
		// getCuratedPlaylist must be non-null here, and the stored count is 0 when no track array
		// came with the intent.
		getCuratedPlaylist().setCuratedTracks(curatedTracks);
		getCuratedPlaylist().setCuratedTracksCount(curatedTracks == null ? 0 : curatedTracks.length);
		trackIds = intent.getIntArrayExtra("com.solrovia.garrabex.jalsalin.extra.playlist_track_ids");

		if (streamingInfo != null) {

			// When earlier results exist, a fresh info object holds the old stream items followed
			// by the new ones, while its name, id, key, owner and image come from the newer
			// response.
			if (getStreamingUrlInfo() != null) {
				final StreamingUrlInfo newStreamUrlInfo = new StreamingUrlInfo();
				newStreamUrlInfo.setStreamItems(ArrayUtils.concat(
						getStreamingUrlInfo().getStreamItems(), streamingInfo.getStreamItems()));
				newStreamUrlInfo.setPlaylistName(streamingInfo.getPlaylistName());
				newStreamUrlInfo.setPlaylistId(streamingInfo.getPlaylistId());
				newStreamUrlInfo.setReportingKey(streamingInfo.getReportingKey());
				newStreamUrlInfo.setOwnerId(streamingInfo.getOwnerId());
				newStreamUrlInfo.setImageUrl(streamingInfo.getImageUrl());
				((JalsaLinCatalog)viewModel).streamingUrlInfo = newStreamUrlInfo;

			} else {
				((JalsaLinCatalog)viewModel).streamingUrlInfo = streamingInfo;
			}

			// The returned count covers this response only, not the merged list: 30 earlier items
			// plus a 20-item response returns 20.
			count = streamingInfo.getItemsCount();

			// The header and options menu are rebuilt only while the fragment is attached to an
			// activity.
			if (getActivity() != null && getStreamingUrlInfo() != null) {
				reinitializeHeader();
				getActivity().supportInvalidateOptionsMenu();
			}
		}

		return count;
	}

	@Override
	protected void restoreResultSet(final Bundle savedInstanceState, final String listTag) {
		curatedTracks = (CuratedTracks[]) savedInstanceState.getSerializable("com.solrovia.garrabex.jalsalin.extra.curated_tracks");
		trackIds = savedInstanceState.getIntArray("com.solrovia.garrabex.jalsalin.extra.playlist_track_ids");
	}

	@Override
	protected void saveResultSet(final Bundle outState, final String listTag) {
		// A null array is left out of the bundle, so restoreResultSet then reads it back as null.
		if (curatedTracks != null) {
			outState.putSerializable("com.solrovia.garrabex.jalsalin.extra.curated_tracks", curatedTracks);
		}
		if (trackIds != null) {
			outState.putIntArray("com.solrovia.garrabex.jalsalin.extra.playlist_track_ids", trackIds);
		}
	}

	@Override
	protected Object getSavedResultSet() {
		return getStreamingUrlInfo();
	}

	@Override
	protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
		// offset and limit are unused: the task loads the whole playlist and marks its result
		// NoMoreData. The fragment's current arrays are handed over by reference as the task's
		// starting data.
		return new PlaylistTracksTask(playlistId, playlistName, userId, trackIds, curatedTracks, imageUrl);
	}

	@Override
	protected List toItemList(final Object source) {
		final List c = new ArrayList();
		if (source instanceof StreamingUrlInfo) {
			final StreamItems[] items = ((StreamingUrlInfo) source).getStreamItems();
			// When the manager reports no registration, every row is built disabled and not
			// clickable.
			final boolean disableClick = !jalsaLinManager.isRegistered() ? true : false;
			if (items != null) {
				String title = ""; //will be primary text
				String thumbnail = "";
				String subtitle = ""; //will be secondary text
				for (StreamItems item : items) {
					if (item != null) {
						// Only TRACK items with content fill in the title, subtitle and thumbnail;
						// other items still become rows.
						if (item.getContentType().contentEquals("TRACK") && item.getItemContent() != null) {
							final ItemContent itemContent = item.getItemContent();
							if(itemContent != null) {
								if (StringUtils.hasText(itemContent.getTitle())) {
									title = itemContent.getTitle();
								}
								// Gives "artist / album" when both have text, else the artist if
								// it has text, else the album as given, even if null or empty;
								// artist "A" with album "" gives "A".
								subtitle = StringUtils.hasText(itemContent.getArtistName()) && StringUtils.hasText(itemContent.getAlbumName()) ? (itemContent.getArtistName() + " / " + itemContent.getAlbumName()) : (StringUtils.hasText(itemContent.getArtistName()) ? itemContent.getArtistName() : itemContent.getAlbumName());
								thumbnail = ImageUtils.getScaledImageUrl(String.valueOf(itemContent.getId()), ImageUtils.ImageType.TYPE_TRACK, ImageUtils.ImageSize.SIZE_SMALL);
							}
						}

						final ListItemConfig i;
						// Edit mode uses a drag row without artwork. The normal row takes its
						// layout from getListLayoutId2 and gets the thumbnail URL through
						// setSubtitle.
						if (getContentsType() == ContentsType.TYPE_PLAYLIST_EDIT_CONTENTS) {
							i = new ListItemConfig(ListItemType.LIST_ITEM_DRAG_TEXT_SUBTEXT_PLAYICON);
						} else {
							i = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
							i.setTitleRes(getListLayoutId2());
							i.setSubtitle(thumbnail);
						}

						i.setTitle(title);
						// The artist/album text goes into the key, and the whole StreamItems
						// object is kept as the payload.
						i.setKey(subtitle);
						i.setEnabled(!disableClick);
						i.setClickable(!disableClick);
						i.setPayload(item);

						c.add(i);
					}
				}
			}
		}

		return c;
	}

	@Override
	public void onResume() {
		new StringBuilder().append("onResume this [").append(this).append("]");
		super.onResume();
		// Listening is tied to the zone selected at resume time, and onPause removes the listener
		// from the zone selected at pause time.
		playerManager.registerZoneListener(this, mainController.getSelectedZone());
	}

	@Override
	public void onPause() {
		new StringBuilder().append("onPause this [").append(this).append("]");
		super.onPause();
		playerManager.removePlayerEventListener(this, mainController.getSelectedZone());
	}


	/** Refreshes the header controls when an jalsaLin playlist changes playback state in the selected zone. */
	@Override
	public void onPlayerEvent(final ZoneId zoneEnum, final MediaSource audioSourceEnum, final PlayerEvent status) {
		new StringBuilder().append("onSystemStateChanged - status: ").append(status).append(", zoneEnum: ")
		.append(zoneEnum).append(", audioSourceEnum: ").append(audioSourceEnum);
		// Events from other zones or other media sources are ignored.
		if (zoneEnum == mainController.getSelectedZone()) {
			if (audioSourceEnum == MediaSource.JALSALIN_PLAYLIST) {
				switch (status) {
				// Only these playback transitions refresh the header controls; every other event
				// reaches default and does nothing.
				case PLAY_STARTED:
				case END_OF_TRACK:
				case PAUSED:
				case EXTERNAL_PAUSE:
				case RESUMED:

					reinitializeHeaderActionControls();
					break;
				default:
					break;
				} // end switch
			}
		}
	}


	/**
	 * Sets the title to the playlist name, or to empty text, only when the host is an
	 * AppCompatActivity, the fragment uses the action bar and a support action bar exists.
	 */
	public void updateActionBar() {
		final FragmentActivity activity = getActivity();
		if (activity instanceof AppCompatActivity && this.shouldUseActionBar()) {
			final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(getSubtitle());
				actionBar.setDisplayHomeAsUpEnabled(shouldShowHomeUp());
				actionBar.setBackgroundDrawable(getBackgroundDrawable());
			}
		}
	}

	/*
	 * Loads the playlist's tracks in batches of 100 and broadcasts the result.
	 */
	private class PlaylistTracksTask extends MediumPriorityAsyncTask {

		private final String playlistId;
		private final String playlistName;

		private final long userId;

		/**
		 * Built up across batches by fetchTracks and sent by deliverResult; errors holds the error
		 * list from a caught JalsaLinException.
		 */
		private StreamingUrlInfo streamingInfo;
		private com.solrovia.garrabex.sdk.jalsalin.Error[] errors;

		/**
		 * fetchTracks replaces these two arrays on the task itself, and the fragment sees the new
		 * values only through the broadcast extras.
		 */
		private int[] trackIds;
		private CuratedTracks[] curatedTracks;
		private final String imageUrl;

		public PlaylistTracksTask(final String playlistId, final String playlistName, final long userId, int[] trackIds, CuratedTracks[] curatedTracks, String imageUrl) {
			this.playlistId = playlistId;
			this.trackIds = trackIds;
			this.userId = userId;
			this.playlistName = playlistName;
			this.curatedTracks = curatedTracks;
			this.imageUrl = imageUrl;
		}

		@Override
		protected void onPostExecute(final Object result) {
			// The finished task broadcasts its result, so the list leaves its loading state.
			deliverResult((JalsaLinErrorCode)result);
		}

		@Override
		protected Object doInBackground(final Object[] params) {
			return fetchTracks((Void[])params);
		}

		/**
		 * Returns SUCCESS unless a JalsaLinException is thrown, in which case its error code and
		 * errors are kept for deliverResult. Fields set before the throw keep their values.
		 */
		protected JalsaLinErrorCode fetchTracks(final Void ... params) {
			JalsaLinErrorCode result = JalsaLinErrorCode.SUCCESS;
			try {
				// Fetch the playlist again when its tracks or track ids are missing
				if(curatedTracks == null || curatedTracks.length < 1 || trackIds == null || trackIds.length < 1) {
					// The refetch uses the outer fragment's playlistId. Ids and tracks are
					// replaced only when the fetched playlist has a track id array, and a
					// still-missing id array becomes empty so the loop below can run.
					CuratedPlaylists curatedPlaylist = jalsaLinManager.getCuratedPlaylistsByUser(userId, PlaylistContentsActivity.this.playlistId);
					if (curatedPlaylist != null && curatedPlaylist.getTrackIds() != null) {
						curatedTracks = curatedPlaylist.getCuratedTracks();
						trackIds = curatedPlaylist.getTrackIds();
					}
					if (trackIds == null) {
						trackIds = new int[0];
					}
				}
				int index = 0;

				// Sends at most 100 ids per request. With 250 ids the ranges are 0–100, 100–200
				// and 200–250, and the loop stops once maxCount (300) reaches the length. An empty
				// array still makes one request with an empty list.
				while (true) {

					int maxCount = index + 100;

					final int[] subList = Arrays.copyOfRange(trackIds, index, (maxCount > trackIds.length ? trackIds.length : maxCount));

					final StreamingUrlInfo info = jalsaLinManager.getStreamingUrl(PlaylistContentsActivity.this.playlistId, StationType.STATION_COLLECTION.ordinal(), PlayedFromType.PLAYED_FROM_TYPE_PLAYLIST_COLLECTION.ordinal(), 100, subList, subList.length, -1);

					if (info != null) {
						// The first response becomes the result. Each later one adds its item
						// count, items and errors to it, and its duration replaces the stored one.
						if (index == 0) { //first set
							streamingInfo = info;
						} else {
							// Save duration
							streamingInfo.setDuration(info.getDuration());
							// Update ResultSet with new response.
							streamingInfo.appendItemCount(info.getItemsCount());
							streamingInfo.appendStreamItems(info.getStreamItems());
							streamingInfo.setErrors(info.getErrors());
						}
					}

					if (maxCount >= trackIds.length) {
						break;
					}

					index = maxCount;
				}

				// Match each stream item to the first unused playlist track with the same track id
				if(streamingInfo != null && streamingInfo.getStreamItems() != null && curatedTracks != null) {
					List<CuratedTracks> curatedTracksList = new ArrayList<>();
					List<Integer> trackIdsList = new ArrayList<>();

					// apiTracks is a fixed-size view over the curatedTracks array, so
					// setTrackId(-1) below marks that CuratedTracks object as used. A later stream
					// item with the same id then matches the next unused entry.
					List<CuratedTracks> apiTracks = Arrays.asList(curatedTracks);
					List<Integer> playlistTracks = Ints.asList(trackIds);

					for(int i =0; i< streamingInfo.getStreamItems().length; i++) {
						StreamItems streamItem = streamingInfo.getStreamItems()[i];
						int streamTrackId = streamItem.getItemContentId();

						// With ids [7, 9, 7], curated entries A, B, C and stream items 7, 9, 7,
						// the pairs are A, B and C. Each stream item's content gets the unique id
						// of its entry, and a stream item with no match adds nothing to the new
						// lists.
						for(int j=0; j< apiTracks.size(); j++) {
							if (streamTrackId == apiTracks.get(j).getTrackId()) {
								curatedTracksList.add(new CuratedTracks(apiTracks.get(j).getTrackId(), apiTracks.get(j).getId()));
								trackIdsList.add(playlistTracks.get(j));
								streamItem.getItemContent().setUniqueId(apiTracks.get(j).getId());
								apiTracks.get(j).setTrackId(-1);
								break;
							}
						}
					}

					// Both arrays are rebuilt in stream item order and hold only matched entries.
					curatedTracks = curatedTracksList.toArray(new CuratedTracks[curatedTracksList.size()]);
					trackIds = Ints.toArray(trackIdsList);
					streamingInfo.setImageUrl(imageUrl);
				}
			} catch (JalsaLinException e) {
				errors = e.getErrors();
				result = e.getJalsaLinErrorEnum();
			}
			return result;
		}

		protected void deliverResult(final JalsaLinErrorCode result) {

			final Intent intent = new Intent();

			// A failure is broadcast only when there are track ids; with an empty id array, an
			// error result falls through to the ordinary result broadcast.
			if (trackIds.length != 0 && result != JalsaLinErrorCode.SUCCESS) {
				intent.setAction(getStartAction());
				intent.putExtra("com.solrovia.garrabex.jalsalin.error_object", errors);
				intent.putExtra("com.solrovia.garrabex.jalsalin.error_code", result);
			} else {
				if(streamingInfo == null) {
					// With no response at all, an info object is built from the playlist values so
					// the list still receives a result. Otherwise the response's identity fields
					// are overwritten with this task's values and the fragment's reportingKey.
					streamingInfo = new StreamingUrlInfo(playlistId, playlistName, imageUrl, userId, reportingKey);
				} else {
					streamingInfo.setPlaylistName(playlistName);
					streamingInfo.setPlaylistId(playlistId);
					streamingInfo.setReportingKey(reportingKey);
					streamingInfo.setOwnerId(userId);
				}

				intent.setAction(getResultAction());
				intent.putExtra("ResultSet", streamingInfo);
				intent.putExtra("NoMoreData", true); //all data is fetched at once
				intent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_tracks", curatedTracks);
				intent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_track_ids", trackIds);
			}
			getLocalBroadcastManager().sendBroadcast(intent);
		}
	}
}
