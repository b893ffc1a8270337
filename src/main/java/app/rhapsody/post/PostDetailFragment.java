/*
 * Shows one Rhapsody post. onCreate reads the post id and name from the arguments and any saved
 * post data, and onCreateView inflates a themed layout. onViewStateRestored then either binds the
 * saved PostDataSet or starts a PostLoader that fetches it through RhapsodyService. Binding fills
 * the image, title, author, date and Markdown description from the first entry of the data set,
 * and sets postType, which drives the options menu. The menu opens the linked playlist by local
 * broadcast, or plays a playlist, album or station through RhapsodySingleton. The postData field
 * is shared by the loader, the saved state and the menu handlers, and the loader is canceled on
 * pause or save and restarted on resume.
 */
package app.rhapsody.post;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.commonsware.cwac.anddown.AndDown;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyConstants;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.ContentData;
import com.solrovia.garrabex.sdk.rhapsody.models.PostDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.StationData;
import com.solrovia.garrabex.widget.ImageLoader;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.rhapsody.nowplaying.ContainerTrackLoader;
import app.ui.MediumPriorityAsyncTask;
import util.StringUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * {@code Fragment} to view details of a Rhapsody Post.
 */
public class PostDetailFragment extends Fragment {
    private final String logTag = "RhapsodyPostDetailFragment";
    /**
     * Set in onCreate; the loader calls getPost with postId on it.
     */
    private RhapsodyService rhapsodyService;
    private String postId;
    /**
     * Starts empty so the action bar title and title view have a value when the fragment has no
     * arguments.
     */
    private String postName = "";
    private ImageView imageView;
    private TextView titleView;
    private TextView authorView;
    private TextView dateView;
    /**
     * Built in onCreateView around the inflater's context with the Rhapsody theme; bindPostData
     * resolves the default image attribute from it, and the loader's failure toast is shown only
     * when it is non-null.
     */
    private ContextThemeWrapper themeContext;
    /**
     * Stays non-null after the task finishes, so startLoadTask will not start a second load; only
     * cancelLoadTask clears it.
     */
    private PostLoader loadTask;
    private TextView descriptionView;
    private View loadingProgress;
    private View listContainer;
    /**
     * Obtained in onAttach; used to send the playlist broadcast and passed to RhapsodySingleton
     * for playback.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Filled by a successful load or by restorePostData; null means nothing is loaded yet, which
     * the menu handlers and onPrepareOptionsMenu check.
     */
    private PostDataSet postData;

    /**
     * Set when onPause() or onSaveInstanceState() canceled the load task, so that onResume() starts it again.
     */
    private boolean canceledTasks;

    /**
     * Enum for Rhapsody Post Types
     */
    enum PostType {
        ALBUM,
        PLAYLIST,
        POST,
        STATION,
        VIDEO,
        NO_TYPE
    }

    //Type of the loaded post
    private PostType postType = PostType.NO_TYPE;

    /**
     * Shows the given post data if the fragment is still visible.
     *
     * @param data DataSet from results.
     */
    private void onPostDataLoaded(Object data) {
        // No view means there are no widgets to fill, so the data is ignored.
        if (getView() == null) {
            return;
        }
        showListView();
        bindPostData((PostDataSet) data);
    }

    /**
     * Method to cancel the {@link PostLoader}.
     *
     * @return {@code true} if a task got canceled, {@code false} otherwise.
     */
    private boolean cancelLoadTask() {
        boolean canceled = false;
        // A finished task is left alone and reported as not canceled, so onPause does not schedule
        // a reload after a completed load.
        if (loadTask != null && loadTask.getStatus2() != PriorityAsyncTask.Status.FINISHED) {
            loadTask.cancel2(true);
            // Clearing the reference lets startLoadTask create a fresh PostLoader later.
            loadTask = null;
            canceled = true;
        }
        return canceled;
    }

    private void showListView() {
        if (getView() == null) {
            return;
        }

        // The swap happens once: after the progress view is gone, later calls do nothing, so both
        // the loader and the restore path can call this.
        if (loadingProgress.getVisibility() == View.VISIBLE) {
            loadingProgress.setVisibility(View.GONE);

            if (listContainer != null) {
                listContainer.setVisibility(View.VISIBLE);
            } else {
                // listContainer is not checked in onCreateView, so a layout without it is only
                // detected the first time the content is shown.
                throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a R.id.list_view_container");
            }
        }
    }

    private Object getSavedPostData() {
        return postData;
    }

    /**
     * @param dateToBeFormatted post created date
     * @return formatted date
     */
    private String formatDate(long dateToBeFormatted) {
        try {
            // The output looks like "Mar 07, 2015" for a date in that month under an English
            // default locale; any exception is printed and null is returned, which leaves the date
            // view empty.
            final SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("gtm"));
            calendar.setTimeInMillis(dateToBeFormatted);
            return formatter.format(calendar.getTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private void configureActionBar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                // postName comes from the arguments, so the title is known before the post loads.
                actionBar.setTitle(postName);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }


    private void restorePostData(Bundle savedInstanceState) {
        // Reads back what savePostData stored under the same key; null when nothing had loaded
        // before the state was saved.
        postData = (PostDataSet) savedInstanceState.getSerializable("ResultSet");
    }

    private void savePostData(Bundle outState) {
        outState.putSerializable("ResultSet", postData);
    }

    private void startLoadTask() {
        // Guarded so repeated calls from onViewStateRestored and onResume start at most one load
        // at a time.
        if (loadTask == null) {
            loadTask = new PostLoader();
            // The task receives an empty argument array; it reads postId from the fragment
            // instead.
            loadTask.execute(new Void[0]);
        }
    }


    /**
     * Fetches the post for postId and, on success, stores it in postData and binds it; a failure
     * shows a short toast.
     */
    private class PostLoader extends MediumPriorityAsyncTask {
        /**
         * Holds the fetched data set between fetchPost and handleResult, since the task's own
         * return value is only the error code.
         */
        private PostDataSet result;

        protected RhapsodyErrorEnum fetchPost(Void... params) {
            RhapsodyErrorEnum error = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                // A RhapsodyException becomes its error enum; no other exception is caught here.
                result = rhapsodyService.getPost(postId);
            } catch (RhapsodyException ex) {
                error = ex.getErrorEnum();
            }
            return error;
        }

        protected void handleResult(RhapsodyErrorEnum result) {
            // On success, showListView runs before binding so the progress bar is replaced by the
            // content.
            if (result == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                showListView();
                // Storing the data lets onSaveInstanceState persist it and lets the menu actions
                // use it.
                postData = this.result;
                bindPostData(this.result);
            } else if (themeContext != null) {
                Toast.makeText(themeContext, "Load failure...", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((RhapsodyErrorEnum) result);
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            // The background step only fetches; all view updates happen in handleResult, reached
            // through onPostExecute.
            return fetchPost((Void[]) arg0);
        }
    }

    /**
     * Displays the post data in the UI.
     *
     * @param data List of posts
     */
    private void bindPostData(PostDataSet data) {
        if (getView() == null) {
            return;
        }
        int imageBackgroundColor;
        TypedValue typedValue = new TypedValue();
        // The theme attribute resolves to a resource id, which is passed to the image loader as
        // the default for the image view.
        themeContext.getTheme().resolveAttribute(AttrIds2.defaultImage, typedValue, true);
        imageBackgroundColor = typedValue.resourceId;
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Only the first post in the data set is shown; each field below reads index zero.
        String href = RhapsodyService.getInstance().getImageUrl(data.getPostData()[0].getImage());
        imageView.setTag(href);
        imageLoader.loadDefault(href, imageView, imageBackgroundColor);
        titleView.setText(data.getPostData()[0].getName());
        authorView.setText(data.getPostData()[0].getAuthor());
        String subType = data.getPostData()[0].getSubType();
        // An unknown subtype leaves postType as it was (NO_TYPE on a first load), so the play
        // action reaches its default toast.
        switch (subType) {
            case "POST":
                postType = PostType.POST;
                break;
            case "ALBUM":
                postType = PostType.ALBUM;
                break;
            case "STATION":
                postType = PostType.STATION;
                break;
            case "PLAYLIST":
                postType = PostType.PLAYLIST;
                break;
            case "VIDEO":
                postType = PostType.VIDEO;
                break;
            default:
                break;
        }
        if (getActivity() != null) {
            // Rebuilding the menu makes onPrepareOptionsMenu reevaluate the open-playlist item
            // against the new postType and postData.
            getActivity().supportInvalidateOptionsMenu();
        }
        String dateStr = data.getPostData()[0].getDate();
        // Expects minute precision, for example "2015-03-07T14:30"; a string that cannot be parsed
        // makes this method throw a RuntimeException.
        DateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        Date date = null;
        try {
            date = parser.parse(dateStr);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        // Continuing the example, the parsed time is shown as "Mar 07, 2015".
        String formattedDate = formatDate(date.getTime());
        dateView.setText(formattedDate);
        ContentData[] contentData = data.getPostData()[0].getContentData();
        // The description is left untouched when there is no content array or its first entry has
        // no content.
        if (contentData != null && contentData[0].getContent() != null   && descriptionView != null) {
            // Empty content shows a centered "content unavailable" string instead of rendered
            // Markdown.
            if (StringUtils.isEmpty(contentData[0].getContent())) {
                descriptionView.setGravity(Gravity.CENTER);
                descriptionView.setText(StringResourceIds.content_unavailable);
            } else {
                AndDown andDown = new AndDown();
                // AndDown converts the Markdown body to HTML, which Html.fromHtml turns into
                // styled text.
                String result = andDown.markdownToHtml(contentData[0].getContent());
                descriptionView.setText(Html.fromHtml(result));
            }
            // Makes links in the rendered text respond to taps.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Opening the playlist needs the first post's linked playlist ids; the first id is sent
        // together with the post name.
        if (itemId == ViewIds.menu_open_playlist) {
            if (postData == null) {
                Toast.makeText(getActivity(), getString(StringResourceIds.post_not_loaded), Toast.LENGTH_SHORT).show();
            } else if (postData.getPostData() != null
                    && postData.getPostData()[0] != null
                    && postData.getPostData()[0].getLinkData() != null
                    && postData.getPostData()[0].getLinkData().getPlaylists() != null
                    && postData.getPostData()[0].getLinkData().getPlaylists().getIds() != null) {
                if (postData.getPostData() != null && postData.getPostData().length > 0) {
                    String playlistId = postData.getPostData()[0].getLinkData().getPlaylists().getIds()[0];
                    Intent intent = new Intent();
                    intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id", playlistId);
                    intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name", postName);
                    intent.putExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", false);
                    intent.putExtra("com.solrovia.garrabex.rhapsody.extra.editorial_playlist", true);
                    intent.setAction("com.solrovia.garrabex.rhapsody.playlist_contents_fragment");
                    // The broadcast is delivered within the app to receivers registered for this
                    // action; this fragment does not handle any reply.
                    localBroadcastManager.sendBroadcast(intent);
                }
            } else {
                Toast.makeText(getActivity(), getString(StringResourceIds.playlist_unavailable), Toast.LENGTH_SHORT).show();
            }
            // The item counts as handled even when only a toast was shown.
            return true;
        } else if (itemId == ViewIds.menu_play) {
            if (postData == null) {
                Toast.makeText(getActivity(), getString(StringResourceIds.post_not_loaded), Toast.LENGTH_SHORT).show();
            } else {
                // POST and PLAYLIST play the first linked playlist, ALBUM and VIDEO play the first
                // linked album, and STATION builds a station from the post itself. When the post
                // array is null or empty, a case has no break and falls through to the next group,
                // ending at the default toast. For example, a POST with an empty array skips the
                // album and station blocks and shows "content unavailable", as NO_TYPE does.
                switch (postType) {
                    case POST:
                    case PLAYLIST: {
                        if (postData.getPostData() != null && postData.getPostData().length > 0) {
                            if (postData.getPostData()[0] == null
                                    || postData.getPostData()[0].getLinkData() == null
                                    || postData.getPostData()[0].getLinkData().getPlaylists() == null
                                    || postData.getPostData()[0].getLinkData().getPlaylists().getIds() == null) {
                                Toast.makeText(getActivity(), getString(StringResourceIds.playlist_unavailable), Toast.LENGTH_SHORT).show();
                                // The break leaves the switch here, so the later cases are not
                                // tried.
                                break;
                            }
                            String playlistId = postData.getPostData()[0].getLinkData().getPlaylists().getIds()[0];
                            playContainer(playlistId, postName, ContainerTrackLoader.ContainerType.PLAYLIST);
                            break;
                        }
                    }
                    case ALBUM:
                    case VIDEO: {
                        if (postData.getPostData() != null && postData.getPostData().length > 0) {
                            if (postData.getPostData()[0] == null
                                    || postData.getPostData()[0].getLinkData() == null
                                    || postData.getPostData()[0].getLinkData().getAlbums() == null
                                    || postData.getPostData()[0].getLinkData().getAlbums().getIds() == null) {
                                Toast.makeText(getActivity(), getString(StringResourceIds.content_unavailable), Toast.LENGTH_SHORT).show();
                                break;
                            }
                            String albumId = postData.getPostData()[0].getLinkData().getAlbums().getIds()[0];
                            playContainer(albumId, postName, ContainerTrackLoader.ContainerType.ALBUM);
                            break;
                        }
                    }
                    case STATION: {
                        if (postData.getPostData() != null && postData.getPostData().length > 0) {
                            // The station is built from the post's own fields rather than from a
                            // linked id: the subtype goes into both summary and subtype, the date
                            // into description, and the author into both artist and author.
                            StationData stationData = new StationData();
                            stationData.setId(postData.getPostData()[0].getId());
                            stationData.setName(postData.getPostData()[0].getName());
                            stationData.setType(postData.getPostData()[0].getType());
                            stationData.setHref(postData.getPostData()[0].getHref());
                            stationData.setSummary(postData.getPostData()[0].getSubType());
                            stationData.setDescription(postData.getPostData()[0].getDate());
                            stationData.setArtist(postData.getPostData()[0].getAuthor());
                            stationData.setAuthor(postData.getPostData()[0].getAuthor());
                            stationData.setSubType(postData.getPostData()[0].getSubType());
                            stationData.setLinkData(postData.getPostData()[0].getLinkData());
                            playStation(stationData);
                            break;
                        }
                    }
                    default: {
                        Toast.makeText(getActivity(), getString(StringResourceIds.content_unavailable), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Plays the given Station through {@link RhapsodySingleton}.
     */
    private void playStation(StationData station) {
        // Played as radio media, with the loader class that RhapsodySingleton supplies.
        RhapsodySingleton.getInstance().playStation(localBroadcastManager, station, RhapsodySingleton.getInstance().getLoaderClass(), RhapsodyConstants.MediaType.RADIO);
    }

    /**
     * Plays all tracks in a Container through {@link RhapsodySingleton}.
     *
     * @param containerId The Container Id to play.
     * @param containerType The {@link ContainerTrackLoader.ContainerType} type enum.
     */
    private void playContainer(String containerId, String name, ContainerTrackLoader.ContainerType containerType) {
        // Sends the container id, display name and type so the whole playlist or album is queued
        // as media tracks.
        RhapsodySingleton.getInstance().playMediaTrack(localBroadcastManager, containerId, name, containerType, RhapsodySingleton.getInstance().getLoaderClass(), RhapsodyConstants.MediaType.MEDIA_TRACK);
    }

    /**
     * If there is a load {@code Task} currently running, it gets canceled and the {@link #canceledTasks} flag is set to
     * indicate to {@link #onResume()} that it should start the {@code Task} back up again.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Remembering whether a load was interrupted lets onResume restart it.
        canceledTasks = cancelLoadTask();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem itemPlaylist = menu.findItem(ViewIds.menu_open_playlist);
        if (itemPlaylist != null) {
            // The playlist item shows only once data is loaded and the type is POST, PLAYLIST or
            // NO_TYPE.
            itemPlaylist.setVisible(postData != null && postType != PostType.STATION && postType != PostType.ALBUM && postType != PostType.VIDEO);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * If there was a load {@code Task} that was canceled in {@link #onPause()}, it is started up again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (canceledTasks) {
            // onViewStateRestored may already have started a new load, so one is started only if
            // none exists.
            if (loadTask == null) {
                startLoadTask();
            }
            // Reset so that a later resume without a cancel does not reload.
            canceledTasks = false;
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // If onPause already canceled the task, the flag stays true; calling cancelLoadTask again
        // would return false and lose it.
        if (!canceledTasks) {
            canceledTasks = cancelLoadTask();
        }
        // onCreate reads this flag back, so after recreation onResume restarts an interrupted
        // load.
        outState.putBoolean("CanceledBackgroundTasks", canceledTasks);
        // Only loaded data is saved; a null postData makes onViewStateRestored load again.
        savePostData(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the saved post data, or starts loading it if there is none.
     */
    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Comes from onCreate's restore after recreation, or from an earlier load when only the
        // view is recreated on the same instance.
        Object resultSet = getSavedPostData();
        if (resultSet == null) {
            if (loadTask == null) {
                startLoadTask();
            }
        } else {
            // Saved data is bound directly, with no network call.
            onPostDataLoaded(resultSet);
        }
    }

    /**
     * Gets the broadcast manager used to send the playlist contents request.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    /**
     * Reads the post id and name from the arguments and restores the saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseBundle bundle = getArguments();
        rhapsodyService = RhapsodyService.getInstance();
        if (bundle != null) {
            postId = bundle.getString("com.solrovia.garrabex.rhapsody.extra.post_id");
            // postId is what the loader fetches; both keys must match the extras the caller put in
            // the arguments.
            postName = bundle.getString("com.solrovia.garrabex.rhapsody.extra.post_name");
        }
        // Without this call the fragment's menu callbacks are not invoked.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            canceledTasks = savedInstanceState.getBoolean("CanceledBackgroundTasks");
            // Saved data lets onViewStateRestored skip the network load.
            restorePostData(savedInstanceState);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(ResourceIdsSetTwo.post_detail, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Inflates, configures, and returns the view to be used for this UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view below is inflated through this wrapper, so the Rhapsody theme applies
        // whatever the host activity's theme is.
        themeContext = new ContextThemeWrapper(inflater.getContext(), ResourceIdsSetSeven.rhapsody_theme);
        configureActionBar();

        LayoutInflater localInflater = (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = localInflater.inflate(ResourceIdsSetOne.post_detail_fragment, container, false);

        View header = rootView.findViewById(ViewIds.list_header);
        if (header != null) {
            header.setVisibility(View.VISIBLE);
        } else {
            // The header, description view and progress bar are required; a layout missing any of
            // them fails here rather than later.
            throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a Header View ( R.id.list_header) ");
        }

        imageView = (ImageView) rootView.findViewById(ViewIds.post_image);
        descriptionView = (TextView) rootView.findViewById(ViewIds.post_description);
        titleView = (TextView) rootView.findViewById(ViewIds.post_title);
        authorView = (TextView) rootView.findViewById(ViewIds.post_author);
        dateView = (TextView) rootView.findViewById(ViewIds.post_date);
        // The title shows the argument name until the loaded post replaces it.
        titleView.setText(postName);
        configureActionBar();
        if (descriptionView == null) {
            throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a ListView");
        }

        loadingProgress = rootView.findViewById(ViewIds.loading_progress_bar);
        listContainer = rootView.findViewById(ViewIds.list_view_container);
        // listContainer is not checked here; showListView checks it.
        if (loadingProgress == null) {
            throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a R.id.loading_progress_bar");
        }

        return rootView;
    }
}
