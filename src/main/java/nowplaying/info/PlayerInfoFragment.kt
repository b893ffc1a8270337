/*
 * Drives the now-playing screen for podcast and station content, switching between full-size album
 * art and a shrunken art view that shows the title, a description and a profile link. A tap on the
 * art flips infoShowing. showInfo fills the text views from TuneInManager's current child and
 * animateToMinimized shrinks the art, while hideInfo grows it back; both animations resize the
 * art's layout params frame by frame between the geometry of minLayout and maxLayout. Follow and
 * unfollow requests go through TuneInViewModel, and their LiveData results update the cached
 * child's follow flag, show a toast and refresh the menu and controls. bindViews must run before
 * any art click or redraw, because it assigns the lateinit views that the animations and the info
 * view read.
 */
package nowplaying.info

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.tunein.TuneInManager
import app.tunein.TuneInSection
import app.ui.TapTargetCallback
import app.ui.TapTargetHelper
import com.solrovia.garrabex.AppResIds
import com.solrovia.garrabex.ApplicationSingleton
import com.solrovia.garrabex.ConnectionListener
import com.solrovia.garrabex.DimenIds
import com.solrovia.garrabex.StringIds
import com.solrovia.garrabex.StringResourceIds
import com.solrovia.garrabex.ViewIds
import com.solrovia.garrabex.preset.GarraBexPresetManager
import com.solrovia.garrabex.sdk.controller.RepeatMode
import com.solrovia.garrabex.sdk.controller.SongInfo
import com.solrovia.garrabex.sdk.controller.SortOrder
import com.solrovia.garrabex.sdk.controller.ZoneId
import com.solrovia.garrabex.sdk.player.PlayerQueue
import com.solrovia.garrabex.sdk.tunein.models.Actions
import com.solrovia.garrabex.sdk.tunein.models.Child
import com.solrovia.garrabex.sdk.tunein.models.Follow
import com.solrovia.garrabex.sdk.tunein.models.ProfileDataSet
import com.solrovia.garrabex.widget.BasePlaybackFragment
import com.solrovia.garrabex.widget.BasePlaybackFragment.ControlButton
import tunein.viewmodel.TuneInViewModel
import java.util.Locale

/**
 * Base fragment for showing now playing details for podcasts and stations.
 *
 * The fragment toggles between the album art and an info view that shows the title,
 * the description and a link to the profile of the content.
 */
abstract class PlayerInfoFragment : BasePlaybackFragment() {

    companion object {
        /**
         * Bundle key under which onSaveState stores infoShowing and from which onRestoreState
         * reads it back.
         */
        private const val STATE_KEY_INFO_IS_SHOWING = "info_is_showing"
    }

    /**
     * Read from an integer resource in onAttach and used as the duration of both the shrink and
     * the grow animation of the art.
     */
    private var animationDuration = 0

    /**
     * Created on first use, by showTip or by setHelperState, whichever runs first.
     */
    private val helper: TapTargetHelper by lazy { TapTargetHelper() }

    /**
     * Shared source of the current child, the selected child, now-playing header text and profile
     * lookups that this fragment reads and whose follow flags it updates.
     */
    private val nowPlayingController: TuneInManager = TuneInManager.getInstance()

    /**
     * Scoped to this fragment through ViewModelProvider(this), so its follow and unfollow LiveData
     * outlive view recreation and are observed again after each bindViews.
     */
    protected val viewModel: TuneInViewModel by lazy {
        ViewModelProvider(this).get(TuneInViewModel::class.java)
    }

    private lateinit var primaryTitleTextView: TextView
    private lateinit var primaryInfoTextView: TextView
    /**
     * The size and margins of minLayout are the target geometry of the shrunken art, and
     * maxLayout's size minus its padding gives the expanded art size.
     */
    private lateinit var minLayout: View
    private lateinit var maxLayout: RelativeLayout

    private lateinit var gotoProfileTextView: TextView
    /**
     * Anchor view that the tap target tip in showTip points at.
     */
    private lateinit var tipTargetView: View

    /**
     * Expanded art size cached from maxLayout. A value of 0 means it has not been measured yet,
     * and startMinimizeAnimation then measures it itself.
     */
    private var expandedHeight: Int = 0
    private var expandedWidth: Int = 0

    /**
     * Will hold the state of if we are showing our podcast info or the normal view.
     */
    private var infoShowing = false

    /**
     * Where the art is or is animating towards. Both animate functions return early when the
     * requested state already holds, so repeated redraws never restart an animation. It starts as
     * MAXIMIZED, so a first hideInfo does nothing.
     */
    private var displayState = DisplayState.MAXIMIZED

    /**
     * The type of content this fragment is showing.
     */
    protected enum class ContentType {
        PODCAST, STATION
    }

    enum class DisplayState {
        MAXIMIZED,
        MINIMIZED
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Resources are reachable from here on, which is why the duration is read in onAttach
        // rather than at construction.
        animationDuration = resources.getInteger(DimenIds.a)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        " onCreateOptionsMenu [$this]"
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onFragmentCreated(bundle: Bundle?) {
        setHasOptionsMenu(true) /* Needed to use option menu */
    }

    override fun bindViews(context: Context?, fragmentView: View, bundle: Bundle?) {
        primaryTitleTextView = fragmentView.findViewById(ViewIds.I8)
        primaryInfoTextView = fragmentView.findViewById(ViewIds.d4)
        minLayout = fragmentView.findViewById(ViewIds.b4)
        maxLayout = fragmentView.findViewById(ViewIds.m0)
        tipTargetView = fragmentView.findViewById(ViewIds.l0)
        gotoProfileTextView = fragmentView.findViewById(ViewIds.o3)

        // The label's first letter is upper-cased for the default locale and the label is then
        // wrapped in underline and bold HTML tags, so it renders as a link-styled text.
        val gotoProfile = getString(StringResourceIds.c7)
        gotoProfileTextView.text = Html.fromHtml("<u><b>${gotoProfile.capitalize(Locale.getDefault())}</b></u>")

        gotoProfileTextView.setOnClickListener {
            openProfile()
        }

        observeFollowChanges()
    }

    override fun onPause() {
        super.onPause()

        // Passes false to the helper so that any open tip is dismissed while the screen is paused.
        setHelperState(false)

        activity?.window?.decorView?.let {
            // APPEARANCE_LIGHT_STATUS_BARS is set again when leaving, and onResume clears it, so
            // the dark status bar icons apply only while this screen is away; the safe calls skip
            // the change when there is no window or controller.
            it.windowInsetsController?.setSystemBarsAppearance(android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
    }

    override fun onResume() {
        super.onResume()

        showTip()

        activity?.window?.decorView?.let {
            it.windowInsetsController?.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
    }

    open fun showTip() {
        val id = getTipId()
        val activity = requireActivity()
        // The tip is offered only once tap target 101 has been marked shown and this subclass's
        // own tip id has not.
        if (ApplicationSingleton.getInstance().isTapTargetShown(101) && !ApplicationSingleton.getInstance().isTapTargetShown(id)) {
            val view = tipTargetView
            val title = getString(StringResourceIds.de)

            // The tip string is a format pattern whose single argument is the podcast or the
            // station wording, picked by getContentType.
            val text = String.format(title,
                    if (getContentType() == ContentType.PODCAST) getString(StringResourceIds.Mf)
                    else getString(StringResourceIds.Xg))

            helper.show(activity, view, id, text,
                    object : TapTargetCallback() {
                        override fun onTargetDismissed(dismissedView: View) {
                            super.onTargetDismissed(dismissedView)
                            // Marking the id on dismissal keeps the tip from appearing again on
                            // later resumes.
                            ApplicationSingleton.getInstance().markTapTargetShown(id)
                            setHelperState(true)
                        }
                    })
        }
    }

    /**
     * Hands the flag straight to helper.dismiss. onPause passes false, while the tip's dismissal
     * callback passes true.
     */
    open fun setHelperState(disabled: Boolean) {
        helper.dismiss(disabled)
    }

    /**
     * The tool tip id that the subclass uses to determine if we should show the tool tip.
     *
     * @return the tool tip id.
     */
    protected abstract fun getTipId(): Int

    /**
     * Always true, so every art tap reaches onAlbumArtClick and toggles the info view.
     */
    override fun isArtClickable(): Boolean {
        return true
    }

    override fun onFavoriteClicked(view: View?) {
        super.onFavoriteClicked(view)

        // Without a current child or a guide id nothing is sent, and a missing title becomes an
        // empty string. A cached follow flag of true sends an unfollow check; otherwise, including
        // when the child has no actions or follow entry, a follow check is sent. The results come
        // back through observeFollowChanges.
        val nowPlayingChild: Child = nowPlayingController.getCurrentChild()
                ?: return
        val actions: Actions? = nowPlayingChild.getActions()
        val title: String = nowPlayingChild.getTitle() ?: ""
        val contentId: String = nowPlayingChild.getGuideId() ?: return
        val follow: Follow? = actions?.getFollow()
        if (follow != null && follow.getIsFollowing()) {
            viewModel.checkUnfollowing(title, contentId)
        } else {
            viewModel.checkFollowing(title, contentId)
        }
    }

    private fun observeFollowChanges() {
        val followLiveData = viewModel.followData
        // The observers are tied to the view lifecycle. Since bindViews runs on each view creation, they
        // are removed with the view and added again with the next one.
        followLiveData.observe(viewLifecycleOwner, FunctionObserver {
            // Only a non-null Pair whose first value is true is acted on, and its second value is
            // formatted into the toast text.
            val followInfo: Pair<Boolean, String>? = it?.consume() as Pair<Boolean, String>?
            if (followInfo != null && followInfo.first) {
                // The new follow state is written onto the cached current child, so later reads
                // such as isCurrentFavorite and onFavoriteClicked see it without fetching again.
                val nowPlayingChild: Child? = nowPlayingController.getCurrentChild()
                nowPlayingChild?.apply {
                    getActions()?.getFollow()?.setIsFollowing(true)
                }
                Toast.makeText(requireContext(), getString(StringResourceIds.ks, followInfo.second), Toast.LENGTH_SHORT)
                        .show()
                // Rebuilding the options menu and redrawing the play controls lets both pick up
                // the follow flag that was just written.
                requireActivity().invalidateOptionsMenu()

                updatePlayControls()
            }
        })

        val unFollowLiveData = viewModel.unfollowData
        unFollowLiveData.observe(viewLifecycleOwner, FunctionObserver {
            // Mirrors the follow observer, clearing the cached flag instead of setting it and
            // using the unfollow toast text.
            val followInfo: Pair<Boolean, String>? = it?.consume() as Pair<Boolean, String>?
            if (followInfo != null && followInfo.first) {
                val nowPlayingChild: Child? = nowPlayingController.getCurrentChild()
                nowPlayingChild?.apply {
                    getActions()?.getFollow()?.setIsFollowing(false)
                }
                Toast.makeText(requireContext(), getString(StringResourceIds.ps, followInfo.second), Toast.LENGTH_SHORT)
                        .show()
                requireActivity().invalidateOptionsMenu()

                updatePlayControls()
            }
        })
    }

    /**
     * Subclasses will override to provide the type of content we are dealing with, either a podcast or a station.
     *
     * @return the content type.
     */
    protected abstract fun getContentType(): ContentType

    override fun onAlbumArtClick(view: View?) {
        super.onAlbumArtClick(view)

        // Any tap on the art counts as having seen the tip, so showTip will not offer it again.
        ApplicationSingleton.getInstance().markTapTargetShown(getTipId())

        if (infoShowing) {
            hideInfo(view as ImageView)
        } else {
            // The expanded size is measured here while the art is still full size. For example,
            // maxLayout 1080 px wide with 48 px padding on each side gives an expandedWidth of
            // 984.
            expandedHeight = maxLayout.height - maxLayout.paddingTop
            expandedWidth = maxLayout.width - maxLayout.paddingLeft - maxLayout.paddingRight
            showInfo(view as ImageView)
        }
    }

    override fun updateNowPlayingViews(view: ImageView?, trackName: TextView, artistName: TextView,
                    albumName: TextView?, forceFullRedraw: Boolean) {
        // For podcasts the pair is subtitle then title, and for stations it is title then
        // subtitle; the first value goes to trackName and the second to artistName. A station with
        // no status falls back to the selected child, and only a child of type "Url" shows its
        // title; every other case gives two empty strings.
        val data: Pair<String?, String?> = when (getContentType()) {
            ContentType.PODCAST -> {
                val nowPlaying = nowPlayingController.getNowPlaying()
                if (nowPlaying != null) {
                    Pair(nowPlaying.getHeaderSubtitle(), nowPlaying.getHeaderTitle())
                } else {
                    Pair("", "")
                }
            }
            ContentType.STATION -> {
                val guideInfo = nowPlayingController.getNowPlayingStatus()
                if (guideInfo != null) {
                    Pair(guideInfo.getHeaderTitle(), guideInfo.getHeaderSubtitle())
                } else {
                    val child: Child? = nowPlayingController.getSelectedChild()
                    if (child != null) {
                        if (child.getType() == "Url") {
                            Pair(child.getTitle() ?: "", "")
                        } else {
                            Pair("", "")
                        }
                    } else {
                        Pair("", "")
                    }
                }
            }
        }

        trackName.text = data.first
        artistName.text = data.second
        /* Just needed to make sure the view scroll is always used when the text is long */
        artistName.isSelected = true

        if (view != null) {
            // updateAlbumArt also re-applies infoShowing, which is how a restored or toggled state
            // reaches the screen on each redraw.
            updateAlbumArt(view)
        }
    }

    /**
     * Only infoShowing is saved. onRestoreState restores it, and the next redraw applies it.
     */
    override fun onSaveState(outState: Bundle) {
        outState.putBoolean(STATE_KEY_INFO_IS_SHOWING, infoShowing)
    }

    override fun onRestoreState(savedInstanceState: Bundle) {
        // Only the flag is set here, and the view changes on the next updateAlbumArt.
        infoShowing = savedInstanceState.getBoolean(STATE_KEY_INFO_IS_SHOWING)
    }

    override fun getPrimaryColorResId(): Int {
        return StringIds.stringIdH2
    }

    override fun getServiceIconRes(): Int {
        return AppResIds.resourceId2131232281
    }

    /**
     * Broadcasts the data for a saved-preset dialog. The art URL and title come from the current
     * child and are null extras when there is none.
     */
    override fun showSavedPresetDialog() {
        val presetDialogIntent = Intent()
        presetDialogIntent.action = "com.solrovia.garrabex.tunein.show_saved_preset_dialog"
        presetDialogIntent.putExtra("audio_content_source_enum", getMediaSource())
        presetDialogIntent.putExtra("album_art_url_string",
                TuneInManager.getInstance().getCurrentChild()?.getImage())
        presetDialogIntent.putExtra("service_icon_drawable_res", AppResIds.resourceId2131232287)
        presetDialogIntent.putExtra("title_text_string",
                TuneInManager.getInstance().getCurrentChild()?.getTitle())

        val zones = zoneUtils.getSortedDevices(getZone(), SortOrder.CONNECTED_TO_ZONE)
        val subTitle = StringBuilder()

        // The subtitle is the first sorted zone's name plus a count of the others, so three zones
        // give "Name (+2)". With no zones it stays empty.
        if (zones != null && zones.isNotEmpty()) {
            subTitle.append(zones[0].getSelectedName())
            if (zones.size > 1) {
                subTitle.append(" (+")
                subTitle.append(zones.size - 1)
                subTitle.append(")")
            }
        }

        presetDialogIntent.putExtra("sub_text_string",
                subTitle.toString())

        getLocalBroadcastManager().sendBroadcast(presetDialogIntent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Without an active zone, every item goes to the default handling.
        val zoneId = getZone() ?: return super.onOptionsItemSelected(item)

        return when (item.itemId) {
            // Saves a preset and shows a confirmation toast. When there is no song info or
            // container id it falls back to the default handling without a toast, and the song
            // name fills several preset fields.
            ViewIds.d -> {
                /* If there is no song info don't show the added toast */
                val songInfo: SongInfo = playbackController.getSongInfo(zoneId) ?: return super.onOptionsItemSelected(item)
                val presetId: String = songInfo.getContainerId() ?: return super.onOptionsItemSelected(item)
                val title: String = songInfo.getSongName() ?: ""
                val context = requireActivity()
                GarraBexPresetManager.getInstance().savePreset(zoneId,
                        getMediaSource().getDisplayName(), presetId, title, title,
                        songInfo.getArtistName() ?: "",
                        songInfo.getAlbumName() ?: "",
                        title, context.applicationContext)
                Toast.makeText(context.applicationContext, StringResourceIds.Sj,
                        Toast.LENGTH_SHORT).show()
                true
            }
            // Builds a preset from the same song info, this time passing the album art URI,
            // without showing a toast; it falls back the same way when data is missing.
            ViewIds.I -> {
                val songInfo: SongInfo = playbackController.getSongInfo(zoneId) ?: return super.onOptionsItemSelected(item)
                val containerId = songInfo.getContainerId() ?: return super.onOptionsItemSelected(item)
                GarraBexPresetManager.getInstance().buildPreset(zoneId,
                        getMediaSource().getDisplayName(), containerId, songInfo.getSongName() ?: "",
                        songInfo.getAlbumArtURI() ?: "", songInfo.getArtistName() ?: "",
                        songInfo.getAlbumName() ?: "", songInfo.getSongName() ?: "")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Repeat, shuffle and seek are fixed off for this content.
     */
    override fun getRepeatMode(): RepeatMode {
        return RepeatMode.REPEAT_OFF
    }

    override fun isShuffleEnabled(): Boolean {
        return false
    }

    override fun isSeekEnabled(): Boolean {
        return false
    }

    /**
     * Queries the playback controller with fixed arguments for the active zone and returns true
     * only when the result is a PlayerQueue; updateNextTrackButton uses this to choose the next
     * button's state.
     */
    protected open fun isPlayerInstance(): Boolean {
        val controller = playbackController.queryCommand(391802,
                "YOUR_PLAYER_KEY", ApplicationSingleton.getInstance().getActiveZone(), true)
        return controller is PlayerQueue
    }

    /**
     * Children of type "Topic" report their cached follow flag. All others fetch a profile by
     * guide id and item token, using an empty token when none is present. The fetched flag is
     * copied onto the current child and then returned. A missing guide id or profile yields false.
     */
    override fun isCurrentFavorite(): Boolean {
        val currentChild = nowPlayingController.getCurrentChild() ?: return false
        return when (currentChild.getType()) {
            "Topic" -> {
                currentChild.getActions()?.getFollow()?.getIsFollowing() ?: false
            }
            else -> {
                val item: ProfileDataSet?
                val contentId: String = currentChild.getGuideId() ?: return false
                item = nowPlayingController.getProfile(contentId, currentChild.getContext()?.getItemToken() ?: "")

                nowPlayingController.getCurrentChild()?.getActions()?.getFollow()?.setIsFollowing(
                        item?.getActions()?.getFollow()?.getIsFollowing() ?: false)

                item?.getActions()?.getFollow()?.getIsFollowing() ?: false
            }
        }
    }

    override fun getAccentColorResId(): Int {
        return StringIds.stringIdL2
    }

    override fun getZone(): ZoneId? {
        return ApplicationSingleton.getInstance().getActiveZone()
    }

    override fun getNowPlayingThemeRes(): Int {
        return ConnectionListener.G1
    }

    /**
     * animateToMaximized does nothing when the art is already maximized, so the flag is cleared
     * whether or not an animation runs.
     */
    private fun hideInfo(imageView: ImageView) {
        animateToMaximized(imageView)
        infoShowing = false
    }

    private fun showInfo(imageView: ImageView) {
        // The flag is set before the checks, so if there is no current child the method returns
        // before animating, leaving infoShowing true and the art unchanged.
        infoShowing = true

        // Both ContentType values pass this check.
        if (getContentType() == ContentType.PODCAST || getContentType() == ContentType.STATION) {
            val nowPlayingChild = nowPlayingController.getCurrentChild() ?: return

            val title = nowPlayingChild.getTitle()
            // A null or blank value hides the view with GONE, so it takes no space in the info
            // layout.
            if (title != null && !title.isBlank()) {
                primaryTitleTextView.text = nowPlayingChild.getTitle()
                primaryTitleTextView.visibility = View.VISIBLE
            } else {
                primaryTitleTextView.visibility = View.GONE
            }

            val description = nowPlayingChild.getDescription()
            if (description != null && !description.isBlank()) {
                primaryInfoTextView.text = nowPlayingChild.getDescription()
                primaryInfoTextView.visibility = View.VISIBLE
            } else {
                primaryInfoTextView.visibility = View.GONE
            }
        }

        animateToMinimized(imageView)
    }

    /**
     * Opens the profile only when the current child has a non-blank profile URL. The broadcast
     * carries the whole child with the PROFILE section rather than the URL, a blank URL shows a
     * toast instead, and when there is no child nothing happens.
     */
    private fun openProfile() {
        val child: Child? = nowPlayingController.getCurrentChild()
        val finalClickUrl: String
        if (child != null) {
            finalClickUrl = child.getActions()?.getProfile()?.getUrl() ?: ""

            if (!finalClickUrl.isBlank()) {
                val profileIntent = Intent("com.solrovia.garrabex.tunein.launch_common_fragment")
                profileIntent.putExtra("com.solrovia.garrabex.tunein.extras.child", child)

                profileIntent.putExtra("com.solrovia.garrabex.tunein.extras.content_type", TuneInSection.PROFILE)

                getLocalBroadcastManager().sendBroadcast(profileIntent)
            } else {
                Toast.makeText(requireContext(), getString(StringResourceIds.Fd), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun animateToMaximized(albumArtImageView: ImageView) {
        if (displayState != DisplayState.MAXIMIZED) {
            displayState = DisplayState.MAXIMIZED

            val animatorSet = AnimatorSet()
            albumArtImageView.pivotX = (albumArtImageView.left + albumArtImageView.width).toFloat()

            // The start geometry is minLayout's current margins and size, and the end geometry is
            // the expanded size with all margins at zero.
            val minLayoutRelativeLayoutParams = minLayout.layoutParams as RelativeLayout.LayoutParams

            /* Bottom always is the starting base */
            val startBottom = minLayoutRelativeLayoutParams.bottomMargin

            val startTop = minLayoutRelativeLayoutParams.topMargin
            val startLeft = minLayoutRelativeLayoutParams.leftMargin
            val startRight = minLayoutRelativeLayoutParams.rightMargin
            val startHeight = minLayout.height
            val startWidth = minLayout.width

            /* Needed for animation into fullscreen which will always be at 0. */
            val endMargin = 0

            val endHeight = expandedHeight
            val endWidth = expandedWidth

            // The animator's values are never read; the listener uses animatedFraction, which
            // moves from 0 to 1 over the duration, to drive every frame.
            val alphaAnimator = ValueAnimator.ofFloat(0f, 0f)
            alphaAnimator.duration = animationDuration.toLong()
            alphaAnimator.addUpdateListener { valueAnimator: ValueAnimator ->
                applyMaximizeFrame(startWidth, endWidth, startHeight, endHeight,
                    startBottom, endMargin, startTop, startLeft, startRight, albumArtImageView, valueAnimator)
            }

            animatorSet.play(alphaAnimator)
            animatorSet.start()
            // Called as soon as the animation starts, not when it finishes.
            onAlbumArtMaximized()
        }
    }

    private fun applyMaximizeFrame(startWidth: Int, endWidth: Int, startHeight: Int, endHeight: Int,
                                   startBottom: Int, endMargin: Int, startTop: Int, startLeft: Int, startRight: Int,
                                   albumArtImageView: ImageView, valueAnimator: ValueAnimator) {
        val fraction = valueAnimator.animatedFraction

        // Each value moves linearly with the fraction and is truncated by toInt. With a start
        // width of 300, an end width of 984 and a fraction of 0.5, widthDiff is 342 and the width
        // is 642; a bottom margin of 40 becomes 20 at the same fraction and 0 at 1.
        val widthDiff = ((endWidth - startWidth) * fraction).toInt()
        val currentWidth = startWidth + widthDiff

        val heightDiff = ((endHeight - startHeight) * fraction).toInt()
        val currentHeight = startHeight + heightDiff

        val bottomDiff = ((startBottom - endMargin) * fraction).toInt()
        val currentBottom = startBottom - bottomDiff

        val topDiff = ((startTop - endMargin) * fraction).toInt()
        val currentTop = startTop - topDiff

        val leftDiff = ((startLeft - endMargin) * fraction).toInt()
        val currentLeft = startLeft - leftDiff

        val rightDiff = ((startRight - endMargin) * fraction).toInt()
        val currentRight = startRight - rightDiff

        // The art's parent must give it FrameLayout params, and assigning them back is what
        // applies the new frame to the view.
        val initialParams = albumArtImageView.layoutParams as FrameLayout.LayoutParams

        initialParams.width = currentWidth
        initialParams.height = currentHeight
        initialParams.bottomMargin = currentBottom
        initialParams.leftMargin = currentLeft
        initialParams.topMargin = currentTop
        initialParams.rightMargin = currentRight

        albumArtImageView.layoutParams = initialParams
    }

    private fun animateToMinimized(albumArtImageView: ImageView) {
        if (displayState != DisplayState.MINIMIZED) {
            // The state is set before the post, so a second call made before the posted block runs
            // does not queue another animation.
            displayState = DisplayState.MINIMIZED

            /* Run after the current layout pass so the pivot starts at the correct place */
            albumArtImageView.post { startMinimizeAnimation(albumArtImageView) }
        }
    }

    private fun startMinimizeAnimation(albumArtImageView: ImageView) {
        val animatorSet = AnimatorSet()
        albumArtImageView.pivotX = (albumArtImageView.left + albumArtImageView.width).toFloat()

        val minLayoutRelativeLayoutParams = minLayout.layoutParams as RelativeLayout.LayoutParams

        // When infoShowing was restored without a tap, onAlbumArtClick never measured the expanded
        // size, so it is measured here once layout has run.
        if (expandedWidth == 0 || expandedHeight == 0) {
            expandedHeight = maxLayout.height - maxLayout.paddingTop
            expandedWidth = maxLayout.width - maxLayout.paddingLeft - maxLayout.paddingRight
        }

        val startWidth = expandedWidth
        val startHeight = expandedHeight

        // The bottom margin of minLayout is the end value for the art's bottom margin, and every
        // margin starts from zero.
        val endMargin = minLayoutRelativeLayoutParams.bottomMargin

        val endTop = minLayoutRelativeLayoutParams.topMargin
        val endLeft = minLayoutRelativeLayoutParams.leftMargin
        val endRight = minLayoutRelativeLayoutParams.rightMargin

        val startMargin = 0

        val endHeight = minLayout.height
        val endWidth = minLayout.width

        val alphaAnimator = ValueAnimator.ofFloat(0f, 0f)
        alphaAnimator.duration = animationDuration.toLong()
        alphaAnimator.addUpdateListener { valueAnimator: ValueAnimator ->
            applyMinimizeFrame(startWidth, endWidth, startHeight, endHeight, startMargin,
                endMargin, endTop, endLeft, endRight, albumArtImageView, valueAnimator)
        }

        animatorSet.play(alphaAnimator)
        animatorSet.start()
        // Called as the shrink animation starts, not when it ends.
        onAlbumArtMinimized()
    }

    private fun applyMinimizeFrame(startWidth: Int, endWidth: Int, startHeight: Int, endHeight: Int,
                                   startMargin: Int, endMargin: Int, endTop: Int, endLeft: Int, endRight: Int,
                                   albumArtImageView: ImageView, valueAnimator: ValueAnimator) {
        val fraction = valueAnimator.animatedFraction

        // This mirrors applyMaximizeFrame in the other direction. With a start width of 984, an
        // end width of 300 and a fraction of 0.25, widthDiff is 171 and the width is 813; a top
        // margin target of 24 is at 6 at that fraction.
        val widthDiff = ((startWidth - endWidth) * fraction).toInt()
        val currentWidth = startWidth - widthDiff

        val heightDiff = ((startHeight - endHeight) * fraction).toInt()
        val currentHeight = startHeight - heightDiff

        val bottomDiff = ((endMargin - startMargin) * fraction).toInt()
        val currentBottom = startMargin + bottomDiff

        val topDiff = ((endTop - startMargin) * fraction).toInt()
        val currentTop = startMargin + topDiff

        val leftDiff = ((endLeft - startMargin) * fraction).toInt()
        val currentLeft = startMargin + leftDiff

        val rightDiff = ((endRight - startMargin) * fraction).toInt()
        val currentRight = startMargin + rightDiff

        val initialParams = albumArtImageView.layoutParams as FrameLayout.LayoutParams

        initialParams.width = currentWidth
        initialParams.height = currentHeight
        initialParams.bottomMargin = currentBottom
        initialParams.leftMargin = currentLeft
        initialParams.topMargin = currentTop
        initialParams.rightMargin = currentRight

        albumArtImageView.layoutParams = initialParams
    }

    fun updateNextTrackButton() {
        // Only podcasts change the next-track button: it is disabled when isPlayerInstance is true
        // and enabled otherwise, and stations leave it untouched.
        if (getContentType() == ContentType.PODCAST) {
            if (isPlayerInstance()) {
                setControlEnabled(getControlView(ControlButton.NEXT_TRACK), false, true)
            } else {
                setControlEnabled(getControlView(ControlButton.NEXT_TRACK), true, false)
            }
        }
    }

    private fun updateAlbumArt(albumArtImageView: ImageView) {
        // The active zone's artwork is used when present; otherwise the drawable from
        // getDefaultArtResId() is decoded.
        val artBitmap = playbackController.getArtwork(false, ApplicationSingleton.getInstance().getActiveZone())
        if (artBitmap != null) {
            setAlbumArt(artBitmap)
        } else {
            // When the zone has no art, the drawable from getDefaultArtResId() is decoded instead. If that decode
            // returns null, the current art is left as is.
            val bitmap = BitmapFactory.decodeResource(requireContext().resources, getDefaultArtResId())

            if (bitmap != null) {
                setAlbumArt(bitmap)
            }
        }

        // Each redraw re-applies the info state. The text views are refilled every time, but the
        // animations run only when displayState differs.
        if (infoShowing) {
            showInfo(albumArtImageView)
        } else {
            hideInfo(albumArtImageView)
        }
    }

    /**
     * Wraps a lambda as a LiveData Observer. Equality and hash come from the wrapped function, so
     * two wrappers around the same lambda are treated as one observer when LiveData looks
     * observers up by equality.
     */
    private class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T> {
        override fun onChanged(t: T) {
            function(t)
        }

        override fun equals(other: Any?): Boolean {
            return other is FunctionObserver<*> && other.function == function
        }

        override fun hashCode(): Int {
            return function.hashCode()
        }
    }
}
