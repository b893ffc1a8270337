/*
 * Runs a list screen for browsing an audio catalogue. Each load asks the fragment's view model to
 * fetch a section, and the view model's LiveData streams come back through observeViewModel as
 * local broadcasts on the success and failure actions this class names. getResultCount merges each
 * successful result into the view model's dataSet, and toItemList flattens a data set into header
 * rows, child rows, see-more rows and account rows. Row taps and popup-menu choices become
 * playback, navigation, follow or details requests. mIoScope exists only between onResume and
 * onPause and is used only for the follow-state lookup in onMenuShowing.
 */
package browse.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.solrovia.garrabex.ApplicationSingleton
import com.solrovia.garrabex.R
import com.solrovia.garrabex.ViewIds
import com.solrovia.garrabex.sdk.player.MediaSource
import com.solrovia.garrabex.sdk.player.PlayerFacade
import com.solrovia.garrabex.sdk.tunein.models.Behaviors
import com.solrovia.garrabex.sdk.tunein.models.Child
import com.solrovia.garrabex.sdk.tunein.models.CommonDataSet
import com.solrovia.garrabex.sdk.tunein.models.DefaultBehavior
import com.solrovia.garrabex.sdk.tunein.models.FavoritesDataSet
import com.solrovia.garrabex.sdk.tunein.models.Item
import com.solrovia.garrabex.sdk.tunein.models.MoreDataSet
import com.solrovia.garrabex.sdk.tunein.models.TuneInException
import com.solrovia.garrabex.tunein.ui.TuneInAlertDialogFragment
import com.solrovia.garrabex.widget.PriorityAsyncTask

import tunein.viewmodel.TuneInViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.ui.ListItemConfig
import app.ui.MediaListFragment
import app.ui.ListItemType

import app.tunein.TuneInErrorCode
import app.tunein.TuneInManager
import app.tunein.TuneInSection

abstract class AbsBrowseFragment : MediaListFragment() {

    /**
     * Used only to read the active zone, the zone whose playback state playChild and canSelectItem
     * inspect.
     */
    private val settingsManager = ApplicationSingleton.getInstance()
    /**
     * Asked whether the active zone has pending or busy playback and which media source it is
     * playing.
     */
    private val playbackManager = PlayerFacade.getInstance()
    /**
     * Holds currentChild, whose follow flag onFollowed and onUnfollowed flip and whose guideId
     * canSelectItem compares against.
     */
    protected val childSelector = TuneInManager.getInstance()
    /**
     * Scoped to this fragment through ViewModelProvider, so its dataSet outlives view recreation
     * and configuration changes.
     */
    protected val viewModel: TuneInViewModel by lazy {
        ViewModelProvider(this).get(TuneInViewModel::class.java)
    }
    /**
     * Text for the empty view. onCreate sets a default, a "Prompt" child overwrites it, and it is
     * kept across restarts by saveResultSet and restoreResultSet.
     */
    protected var emptyMessage: String? = null

    /**
     * Set by onFollowed before a reload. The next top-level favourites result first empties the
     * list through setItems2 and then clears this flag, so the reload replaces the rows instead of
     * adding to them.
     */
    protected var isLoadingMore = false
    /**
     * Passed to onSectionSelected when a child is played from a MORE screen, and to loadBrowseData
     * when a follow succeeds there.
     */
    protected var sectionId: String? = null
    /**
     * Subclasses supply the section identity: the selection callback, the URL to load, whether the
     * screen is top level, and the section type that picks layouts and load paths.
     */
    protected abstract fun onSectionSelected(sectionId: String?)
    protected abstract fun getSectionUrl(): String?
    protected abstract fun isTopLevel(): Boolean
    protected abstract fun getContentType(): TuneInSection?
    protected lateinit var mIoScope: CoroutineScope

    /**
     * Each observer handles a value only when consume() returns non-null. All four are bound to
     * viewLifecycleOwner, so they stop delivering when the view is destroyed.
     */
    private fun observeViewModel() {
        viewModel.errorData.observe(viewLifecycleOwner) {
            it?.consume()?.let { error ->
                localBroadcastManager.sendBroadcast(Intent(getStartAction()).apply {
                    putExtra("com.solrovia.garrabex.tunein.extras.error_code_enum", error.tuneInErrorEnum)
                })
            }
        }

        viewModel.favoritesData.observe(viewLifecycleOwner) {
            it?.consume()?.let { dataSet ->
                if (isTopLevel()) {
                    if (isLoadingMore) {
                        setItems2(arrayListOf<Any>())
                        isLoadingMore = false
                    }

                    // Favourites arrive as one complete set, so NoMoreData is always true
                    // alongside the ResultSet extra.
                    localBroadcastManager.sendBroadcast(Intent(getResultAction()).apply {
                        putExtra("ResultSet", dataSet)
                        putExtra("NoMoreData", true)
                    })
                }
            }
        }

        // The pair holds a success flag first and the display name for the toast second. Failed
        // follows produce no visible reaction.
        viewModel.followData.observe(viewLifecycleOwner) {
            it?.consume()?.let { dataPair ->
                if (dataPair.first) {
                    onFollowed(dataPair.second)
                }
            }
        }

        viewModel.unfollowData.observe(viewLifecycleOwner) {
            it?.consume()?.let { dataPair ->
                if (dataPair.first) {
                    onUnfollowed(dataPair.second)
                }
            }
        }
    }

    /**
     * Helper method for playing the desired [Child]
     */
    private fun playChild(childContent: Child) {
        // On a MORE screen the subclass is told about the current section before playback begins.
        if (getContentType() == TuneInSection.MORE) {
            onSectionSelected(sectionId)
        }

        val type = childContent.type
        var isCurrentlyPlaying = false
        var isCurrentlyBuffering = false
        val zone = settingsManager.activeZone

        // The tapped child is compared with the current playback only while the active zone is
        // pending or busy. A station matches on nowPlayingStatus.primaryId and a podcast on
        // nowPlaying.secondaryId, both against the child's guideId. For example, if a station is
        // playing with primaryId "s1" and the tapped child has guideId "s1", the station
        // now-playing screen opens and the stream is not restarted.
        if (playbackManager.hasPending(zone) || playbackManager.isBusy(zone)) {
            if (playbackManager.getSource(zone) == MediaSource.TUNEIN_STATION) {
                val currentStatus = TuneInManager.getInstance().nowPlayingStatus
                if (currentStatus != null && currentStatus.primaryId == childContent.guideId) {
                    isCurrentlyPlaying = true
                }
            }

            if (!isCurrentlyPlaying && playbackManager.getSource(zone) == MediaSource.TUNEIN_PODCAST) {
                val currentStatus = TuneInManager.getInstance().nowPlaying
                if (currentStatus != null && currentStatus.secondaryId == childContent.guideId) {
                    isCurrentlyBuffering = true
                }
            }
        }

        // On a match, only the now-playing screen is opened. Otherwise a loading broadcast goes
        // out first, and then the view model starts the new item.
        if (isCurrentlyPlaying) {
            // Show the NowPlaying fragment
            launchNowPlaying(true)
        } else if (isCurrentlyBuffering) {
            // Show the NowPlaying fragment
            launchNowPlaying(false)
        } else {
            // Otherwise launch and start playing the selected item
            localBroadcastManager.sendBroadcast(Intent().apply {
                action = "com.solrovia.garrabex.tunein.launch_now_playing_loading"
            })
            viewModel.launchNowPlaying(childContent, type, localBroadcastManager)
        }
    }

    /**
     * Helper method for launching NowPlaying
     */
    private fun launchNowPlaying(forStation: Boolean) {
        // The flag chooses between the station and podcast now-playing actions. No other data is
        // attached to the intent.
        localBroadcastManager.sendBroadcast(Intent().apply {
            action = if (forStation) {
                "com.solrovia.garrabex.tunein.launch_now_playing_station"
            } else {
                "com.solrovia.garrabex.tunein.launch_now_playing_podcast"
            }
        })
    }

    /**
     * Helper method for mapping [childTitle] to corresponding drawable ids
     */
    private fun getIconResId(childTitle: String): Int {
        // Matching is exact and case-sensitive. For example, "Sports" maps to the football icon,
        // while "sports", an empty title or any unlisted title falls through to the arrow.
        if (childTitle.isNotEmpty()) {
            when (childTitle) {
                "Home" -> return R.drawable.ic_home_white_24dp
                "Trending" -> return R.drawable.ic_trending_up_white_24dp
                "Local Radio" -> return R.drawable.world
                "By Location" -> return R.drawable.ic_location_white_24dp
                "clock" -> return R.drawable.ic_clock_white
                "Podcasts" -> return R.drawable.ic_podcasts_white_24dp
                "Music" -> return R.drawable.ic_note_white_24dp
                "Sports" -> return R.drawable.ic_football_white_24dp
                "News & Talk" -> return R.drawable.ic_microphone_white_24dp
                "Favorites" -> return R.drawable.ic_heart_white_24dp
                "By Language" -> return R.drawable.ic_language_white_24dp
            }
        }

        // Default icon
        return R.drawable.arrow
    }

    /**
     * PROFILE screens get a layout with a subtitle field; every other screen gets a bare TextView.
     * Both show whatever emptyMessage holds when the view is inflated.
     */
    override fun getEmptyView2(inflater: LayoutInflater): View {
        return if (getContentType() == TuneInSection.PROFILE) {
            val view = inflater.inflate(R.layout.fragment_tunein_media_browse_profile, null, false).apply {
                findViewById<TextView>(R.id.subtitle_tv).text = emptyMessage
            }
            view
        } else {
            (inflater.inflate(R.layout.fragment_tunein_media_browse_message_tv, null, false) as TextView).apply {
                text = emptyMessage
            }
        }
    }

    /**
     * Only the toast and the follow flag of childSelector.currentChild change. No reload is
     * started, unlike onFollowed.
     */
    protected open fun onUnfollowed(name: String) {
        Toast.makeText(requireContext(), getString(R.string.tunein_unfollow_message, name), Toast.LENGTH_SHORT).show()

        childSelector.currentChild?.actions?.let { actions ->
            actions.follow?.isFollowing = false
        }
    }

    /**
     * Setting isLoadingMore first makes the favourites observer clear the old rows when the
     * reloaded set arrives.
     */
    protected open fun onFollowed(name: String) {
        Toast.makeText(requireContext(), getString(R.string.tunein_follow_message, name), Toast.LENGTH_SHORT).show()
        isLoadingMore = true

        // A MORE screen reloads its own section by sectionId; every other section type reloads the
        // favourites.
        if (getContentType()?.equals(TuneInSection.MORE)!!) {
            viewModel.loadBrowseData(sectionId, getContentType())
        } else {
            viewModel.loadFavoritesData()
        }

        childSelector.currentChild?.actions?.let { actions ->
            actions.follow?.isFollowing = true
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here stops any follow-state lookup still running, so it cannot rename a menu
        // item after the screen pauses.
        mIoScope.cancel("On Pause")
    }

    override fun onResume() {
        super.onResume()
        // A fresh scope is needed on every resume because launches in the scope cancelled by
        // onPause would be cancelled at once.
        mIoScope = CoroutineScope(Dispatchers.IO)
    }

    /**
     * Only CommonDataSet and FavoritesDataSet produce rows; any other input yields an empty list.
     * Every return path hides the loading indicator first.
     */
    override fun toItemList(dataSet: Any): List<Any> {
        // The divider is cleared each time a result is converted.
        getListView().setDivider(null)
        val resultList = ArrayList<ListItemConfig>()
        var itemsArray: Array<Item> = arrayOf()
        var nestedChildsArray: Array<Child> = arrayOf()
        val isCommon = dataSet is CommonDataSet
        val isFavorites = dataSet is FavoritesDataSet
        if (isCommon || isFavorites) {
            if (isCommon) {
                // A common set contributes browse items, which get headers, and more-set children,
                // which are appended flat at the end.
                val commonDataSet = dataSet as CommonDataSet
                val browseDataSet = commonDataSet.browseDataSet
                val moreDataSet = commonDataSet.moreDataSet
                browseDataSet?.items?.let { itemsArray = it }
                moreDataSet?.childs?.let { nestedChildsArray = it }
            }

            if (isFavorites) {
                // Favourites drop every "Card" container. If nothing is left, the method returns
                // the empty list right away.
                val filteredItemList = (dataSet as FavoritesDataSet).items.filter {
                    it.containerType != "Card"
                }
                if (filteredItemList.isEmpty()) {
                    hideLoadingIndicator()
                    return resultList
                }
                itemsArray = filteredItemList.toTypedArray()
            }

            for (item in itemsArray) {
                // "Card" containers are skipped only on PROFILE screens, and an item titled "Home
                // Banners" is skipped on every screen.
                if ((getContentType() != TuneInSection.PROFILE || item.containerType != "Card")
                    && item.itemTitle != "Home Banners") {

                    val itemTitle = item.itemTitle
                    var hasMore = false
                    // A header row is added only for a non-blank title. hasMore is computed inside
                    // its apply block, so an item with a blank title never gets a see-more row.
                    if (itemTitle.isNotBlank()) {
                        val itemHeader = ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE).apply {
                            item.pivots?.more?.url?.let { url ->
                                hasMore = url.isNotBlank()
                            }

                            title = itemTitle
                            isCheckable = false
                        }
                        resultList.add(itemHeader)
                    }

                    // childCount, not the array size, decides whether the item's children, its
                    // see-more row and its account row are added.
                    if (item.childCount > 0) {
                        item.childs.forEach { child ->
                            addChildListToItemInfo(child, resultList, isFavorites)
                        }

                        // The see-more row carries the Item itself as payload. onListItemClick
                        // recognises the row by this title, either the pivot's display name or the
                        // see_more string.
                        if (hasMore) {
                            resultList.add(
                                ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT, getContentType()?.ordinal ?: 0).apply {
                                    title = item.pivots?.more?.displayName ?: getString(R.string.see_more)
                                    iconRes = R.drawable.chevron_down
                                    payload = item
                                })
                        }

                        // Screens with a null or blank section URL add an account row after every
                        // item that has children. The row's synthetic Child has default action
                        // "Account", which onListItemClick turns into the account broadcast.
                        if (getSectionUrl().isNullOrBlank()) {
                            resultList.add(
                                ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT).apply {
                                    iconRes = R.drawable.ic_user_profile
                                    title = getString(R.string.tunein_account_title)
                                    payload = Child().apply {
                                        behaviors = Behaviors().apply {
                                            setDefaultBehavior(DefaultBehavior().apply {
                                                actionName = "Account"
                                            })
                                        }
                                    }
                                })
                        }
                    }
                }
            }

            // More-set children use the default presentation: Topic and AudioClip rows get a
            // chevron instead of a context menu.
            if (nestedChildsArray.isNotEmpty()) {
                nestedChildsArray.forEach { child ->
                    addChildListToItemInfo(child, resultList)
                }
            }
        }

        hideLoadingIndicator()
        return resultList
    }

    /**
     * Picks a row layout from the child's type and appends the row. Station, Program, Topic and
     * AudioClip become art-with-subtext rows, "Prompt" adds no row, and anything else becomes an
     * icon, image or text row.
     */
    protected fun addChildListToItemInfo(child: Child,
                                         resultList: ArrayList<ListItemConfig>,
                                         accountsPresentationLogic: Boolean = false) {
        val favoritesListItem: ListItemConfig
        val searchListItem: ListItemConfig
        val childTitle = child.childTitle
        val childSubtitle = child.subtitle
        val childImage = child.image
        val childType = child.type

        if (childType != null && !childType.isBlank() &&
                (child.type == "Station" ||
                        child.type == "Program" ||
                        child.type == "Topic" ||
                        child.type == "AudioClip")) {
            // Favourites pass true, which gives Topic and AudioClip rows the context menu too. For
            // example, a Topic gets a chevron row when this is false and a context-menu row when
            // it is true.
            searchListItem = if (accountsPresentationLogic) {
                ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU).apply {
                    setContextMenuRes(R.menu.tunein_item_menu)
                }
            } else if (child.type == "Topic" || child.type == "AudioClip") {
                ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_ICON).apply {
                    textRes = R.drawable.ic_chevron_right_black_24dp
                }
            } else {
                ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU).apply {
                    setContextMenuRes(R.menu.tunein_item_menu)
                }
            }

            // A child whose default action is Play but which is not playable is marked selected.
            // onListItemClick ignores selected rows, so tapping it does nothing.
            if (child.behaviors?.defaultBehaviourActionString == "Play" && !child.isPlayable) {
                searchListItem.isSelected = true
                searchListItem.isClickable = true
                searchListItem.titleRes = -1
            }
            searchListItem.imageUrl = childImage
            // The subtitle is carried in key.
            searchListItem.key = childSubtitle
        } else if (child.type == "Prompt") {
            // A prompt adds no row; its title becomes the text getEmptyView2 shows.
            emptyMessage = childTitle
            return
        } else {
            // A non-blank imageKey wins. The icon is then looked up from the child's title through
            // getIconResId, and the imageKey value itself is not used. Without either an imageKey
            // or an image, the row is text only.
            if ((child.imageKey != null && !child.imageKey.isNullOrBlank()) || (childImage != null && !childImage.isBlank())) {
                favoritesListItem = ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT)

                if (child.imageKey != null && !child.imageKey.isNullOrBlank()) {
                    favoritesListItem.icon =
                        ContextCompat.getDrawable(requireContext(), getIconResId(child.title ?: ""))
                } else {
                    favoritesListItem.imageUrl = child.image
                }
            } else {
                favoritesListItem = ListItemConfig(ListItemType.LIST_ITEM_TEXT_2)
            }

            searchListItem = favoritesListItem
        }

        // The Child is stored as payload so that click, menu, drag and selection handlers can get
        // it back.
        searchListItem.title = childTitle
        searchListItem.payload = child
        resultList.add(searchListItem)
    }

    override fun createContentView(context: Context?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The observers are registered before the base class builds the content view.
        observeViewModel()
        return super.createContentView(context, container, savedInstanceState)
    }

    /**
     * With no error code, or a null one, a general error toast is shown. OPERATION_TIMED_OUT shows
     * no toast, and any other code shows its enum name. In every case the back stack is popped
     * while the fragment is attached, so a failed load leaves the screen. For example, a timeout
     * closes the screen silently.
     */
    override fun handleTaskStarted(intent: Intent) {
        if (!intent.hasExtra("com.solrovia.garrabex.tunein.extras.error_code_enum") || intent.getSerializableExtra("com.solrovia.garrabex.tunein.extras.error_code_enum") == null) {
            Toast.makeText(requireContext(), getString(R.string.tunein_error_general_error), Toast.LENGTH_SHORT).show()
        } else {
            val errorCode = intent.getSerializableExtra("com.solrovia.garrabex.tunein.extras.error_code_enum") as TuneInErrorCode?
            if (errorCode != TuneInErrorCode.OPERATION_TIMED_OUT) {
                Toast.makeText(requireContext(), errorCode?.name ?: getString(R.string.tunein_error_general_error), Toast.LENGTH_SHORT).show()
            }
        }

        if (activity != null) {
            requireActivity().supportFragmentManager.popBackStack()
        }
    }

    /**
     * Merges an incoming CommonDataSet into viewModel.dataSet. If a more set already exists, the
     * new children are appended to it; otherwise the whole data set is replaced. Inputs that are
     * not a CommonDataSet are ignored, and the return value is always 0.
     */
    override fun getResultCount(intent: Intent): Int {
        val dataSet = intent.getSerializableExtra("ResultSet") as? CommonDataSet
        if (dataSet != null) {
            val existingDataSetInViewModel = viewModel.dataSet
            val existingMoreDataSetInViewModel = existingDataSetInViewModel?.moreDataSet
            if (existingMoreDataSetInViewModel != null) {
                // Create more data set
                val moreDataSet = MoreDataSet().apply {
                    // Copy the previously loaded childs
                    val previousChildsArrayList: MutableList<Child>? = existingMoreDataSetInViewModel.childs?.toMutableList()

                    // Update childs array with new childs array from newly fetched data set
                    previousChildsArrayList?.addAll(dataSet.moreDataSet?.childs ?: arrayOf())

                    // Initialize child related properties for the data set
                    childs = previousChildsArrayList?.toTypedArray()
                    // Example: 20 earlier children plus 10 new ones give 30 children and a
                    // childCount of 30, and paging comes from the newest page.
                    childCount = previousChildsArrayList?.size ?: 0
                    paging = dataSet.moreDataSet?.paging
                }

                // Assign the updated more data set to the view model's data set
                viewModel.dataSet?.moreDataSet = moreDataSet
            } else {
                viewModel.dataSet = dataSet
            }
        }

        return 0
    }

    fun isHeaderEnabled(): Boolean {
        // A list header appears only on PROFILE screens.
        return this.getContentType() == TuneInSection.PROFILE
    }

    fun isPagingEnabled(): Boolean {
        return true
    }

    fun isEmptyViewEnabled(): Boolean {
        return true
    }

    override fun restoreResultSet(savedInstanceState: Bundle, key: String) {
        // The message is read from a fixed bundle key, and the key argument is not used.
        this.emptyMessage = savedInstanceState.getString("com.solrovia.garrabex.tunein.empty_string_message")
    }

    override fun saveResultSet(outState: Bundle, key: String) {
        outState.putString("com.solrovia.garrabex.tunein.empty_string_message", this.emptyMessage)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default is set only on a fresh start, so it does not overwrite a message kept in
        // saved state. Top-level screens get the home text and all others get the more text.
        if (savedInstanceState == null) {
            emptyMessage = if (isTopLevel()) {
                getString(R.string.tunein_home_empty_text)
            } else {
                getString(R.string.tunein_more_empty_text)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val menuResource = getOptionsMenuResId()
        // A negative id, which is the default from getOptionsMenuResId, adds no options menu.
        if (menuResource >= 0) {
            inflater.inflate(menuResource, menu)
        }
    }

    override fun onListItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long, item: ListItemConfig) {
        // Rows without a payload and rows marked selected are ignored. Among Child payloads, a
        // default action that is not listed below does nothing.
        if (item.payload != null && !item.isSelected) {
            if (item.payload is Child) {
                val child = item.payload as Child
                when (child.behaviors?.defaultBehaviourActionString) {
                    "Search" -> localBroadcastManager.sendBroadcast(Intent().apply {
                        action = "com.solrovia.garrabex.tunein.launch_search"
                        putExtra("com.solrovia.garrabex.tunein.extras.search_query", child.title)
                    })
                    "Play" -> {
                        // A null actions object counts as not playable, so the child gets the
                        // cannot-be-played toast.
                        if (child.actions?.canPlay() == true) {
                            playChild(child)
                        } else {
                            // Show error that content can't be played
                            Toast.makeText(requireContext(), getString(R.string.tunein_cant_be_played_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                    "Browse" -> localBroadcastManager.sendBroadcast(Intent().apply {
                        // Browse and Profile both open the common fragment for the child; they
                        // differ only in the section type they pass.
                        action = "com.solrovia.garrabex.tunein.launch_common_fragment"
                        putExtra("com.solrovia.garrabex.tunein.extras.child", child)
                        putExtra("com.solrovia.garrabex.tunein.extras.content_type", TuneInSection.BROWSE)
                    })
                    "Profile" -> localBroadcastManager.sendBroadcast(Intent().apply {
                        action = "com.solrovia.garrabex.tunein.launch_common_fragment"
                        putExtra("com.solrovia.garrabex.tunein.extras.child", child)
                        putExtra("com.solrovia.garrabex.tunein.extras.content_type", TuneInSection.PROFILE)
                    })
                    "Account" -> localBroadcastManager.sendBroadcast(Intent().apply {
                        action = "com.solrovia.garrabex.tunein.account"
                    })
                }
            } else if (item.payload is Item) {
                // Only a see-more row is acted on, matched by its title or tag. A non-blank more
                // URL is sent so the target can load it; otherwise the whole Item is passed so its
                // own children can be shown.
                val moreItem = item.payload as Item
                if (item.title == getString(R.string.see_more) || item.tag as String? == getString(R.string.see_more_dynamic) || item.title == moreItem.pivots?.more?.displayName) {
                    localBroadcastManager.sendBroadcast(Intent().apply {
                        action = "com.solrovia.garrabex.tunein.launch_common_fragment"
                        val moreUrl = moreItem.pivots?.more?.url
                        if (moreUrl != null && !moreUrl.isBlank()) {
                            putExtra("com.solrovia.garrabex.tunein.extras.browse_string", moreUrl)
                        } else {
                            putExtra("com.solrovia.garrabex.tunein.extras.more_item_list", moreItem)
                        }
                        putExtra("com.solrovia.garrabex.tunein.extras.content_type", TuneInSection.MORE)
                        putExtra("com.solrovia.garrabex.tunein.extras.action_bar_title", moreItem.title)
                    })
                }
            }
        }
    }

    /**
     * No task is returned. The load is started on the view model and the loading indicator is
     * shown, and results come back through observeViewModel. A section URL containing
     * "profiles/me" loads favourites unless the screen is MORE; every other case loads browse data
     * for the URL.
     */
    override fun createBackgroundTask(offset: Int, limit: Int): PriorityAsyncTask<*, *, *>? {
        "${getContentType()} ${getSectionUrl()}"

        if (getSectionUrl()?.contains("profiles/me") == true) {
            if (!getContentType()?.equals(TuneInSection.MORE)!!) {
                viewModel.loadFavoritesData()
            } else {
                viewModel.loadBrowseData(getSectionUrl(), getContentType())
            }
        } else {
            viewModel.loadBrowseData(getSectionUrl(), getContentType())
        }

        showLoadingIndicator()
        return null
    }

    override fun getThemeResId(): Int {
        return R.style.TuneInBrowseList
    }

    override fun getSavedResultSet(): Any? {
        // Returns the data set accumulated by getResultCount.
        return viewModel.dataSet
    }

    override fun getDefaultLimit(): Int {
        return 0
    }

    override fun getDataKey(): String {
        return "AbsBrowseFragment"
    }

    override fun getSecondaryLayoutId(): Int {
        return -1
    }

    /**
     * The failure action that observeViewModel broadcasts errors on.
     */
    override fun getStartAction(): String {
        return "com.solrovia.garrabex.tunein.browse_load_fail_intent_action"
    }

    /**
     * The success action that observeViewModel broadcasts favourites results on.
     */
    override fun getResultAction(): String {
        return "com.solrovia.garrabex.tunein.browse_load_success_intent_action"
    }

    override fun onMenuItemSelected(popupMenu: PopupMenu, menuItem: MenuItem, item: ListItemConfig, positionInList: Int): Boolean {
        // The follow item's current title, set by onMenuShowing, decides the request. The follow
        // title calls checkFollowing and the following title calls checkUnfollowing, and results
        // arrive on followData or unfollowData. While the title is still the check-follow
        // placeholder, neither branch matches and only true is returned.
        when (menuItem.itemId) {
            R.id.follow -> {
                // Get the associated child
                val thisChild = item.payload as? Child

                if (thisChild != null) {
                    if (menuItem.title == getString(R.string.tunein_follow_menu_item_string)) {
                        thisChild.guideId?.let { guideId ->
                            viewModel.checkFollowing(thisChild.title ?: "", guideId)
                        }
                        return true
                    }

                    if (menuItem.title == getString(R.string.tunein_following_menu_item_string)) {
                        thisChild.guideId?.let { guideId ->
                            viewModel.checkUnfollowing(thisChild.title ?: "", guideId)
                        }
                        return true
                    }
                }
                return true
            }
            // Two broadcasts on the details action go out: one from showContentDetailsDialog, and
            // one here that also carries the image URL and OK button text.
            R.id.details -> {
                // Get the associated child
                val thisChild = item.payload as? Child

                if (thisChild != null) {
                    showContentDetailsDialog(thisChild.title ?: "", thisChild.subtitle ?: "",
                            thisChild.description ?: "", true)
                    localBroadcastManager.sendBroadcast(Intent().apply {
                        action = "com.solrovia.garrabex.tunein.launch_item_details"
                        putExtra("alert_dialog_title", thisChild.title)
                        putExtra("alert_dialog_subtitle", thisChild.subtitle)
                        putExtra("alert_dialog_message", thisChild.description)
                        putExtra("alert_dialog_image_url", thisChild.image)
                        putExtra("alert_dialog_positive_button_text", getString(R.string.ok_str))
                        putExtra("alert_dialog_taskenum", TuneInAlertDialogFragment.AlertType.ITEM_DETAILS)
                    })
                }
                return true
            }
            // Unlike follow and details, this choice returns false even after it sends the profile
            // broadcast.
            R.id.go_to_profile -> {
                // Get the associated child
                val thisChild = item.payload as? Child

                if (thisChild != null) {
                    localBroadcastManager.sendBroadcast(Intent().apply {
                        action = "com.solrovia.garrabex.tunein.launch_common_fragment"
                        putExtra("com.solrovia.garrabex.tunein.extras.child", thisChild)
                        putExtra("com.solrovia.garrabex.tunein.extras.content_type", TuneInSection.PROFILE)
                    })
                }
                return false
            }
            else -> return false
        }
    }

    fun isItemEnabled(item: ListItemConfig, itemPosition: Int): Boolean {
        return true
    }

    override fun onMenuShowing(popupMenu: PopupMenu, item: ListItemConfig, positionInList: Int) {
        // AudioClip children hide the follow item, and Topic children use the follow flag they
        // already carry. For every other type, a placeholder title is shown while guide info is
        // fetched on mIoScope, and the title is then set on the main thread.
        super.onMenuShowing(popupMenu, item, positionInList)
        val thisChild = item.payload as? Child

        if (thisChild != null) {
            val followItem = popupMenu.menu.findItem(R.id.follow)
            if (followItem != null) {
                if (thisChild.type == "AudioClip") {
                    // Hide follow for AudioClips
                    followItem.isVisible = false
                } else {
                    if (thisChild.type == "Topic") {
                        val isFollowing = thisChild.actions?.follow?.isFollowing ?: false
                        if (isFollowing) {
                            followItem.title = getString(R.string.tunein_following_menu_item_string)
                        } else {
                            followItem.title = getString(R.string.tunein_follow_menu_item_string)
                        }
                    } else {
                        followItem.title = getString(R.string.tunein_check_follow)

                        mIoScope.launch {
                            var isFollowing = false
                            // A child with no guideId leaves the placeholder title in place.
                            val guideId = thisChild.guideId ?: return@launch
                            try {
                                val itemToken = thisChild.context?.itemToken ?: ""
                                val response = viewModel.fetchGuideInfo(guideId, itemToken)
                                isFollowing = response?.actions?.follow?.isFollowing ?: false
                            } catch (e: TuneInException) {
                                e.printStackTrace()
                            }

                            withContext(Dispatchers.Main) {
                                if (isFollowing) {
                                    followItem.title = getString(R.string.tunein_following_menu_item_string)
                                } else {
                                    followItem.title = getString(R.string.tunein_follow_menu_item_string)
                                }
                            }
                        }
                    }
                }
            }

            val goToProfileItem = popupMenu.menu.findItem(R.id.go_to_profile)
            // The profile item is hidden on PROFILE screens and for Topic children. The safe call
            // covers a menu that lacks the item.
            if (goToProfileItem != null && getContentType() == TuneInSection.PROFILE || thisChild.type == "Topic") {
                goToProfileItem?.isVisible = false
            }
        }
    }

    override fun onItemDrag(item: ListItemConfig, position: Int): Boolean {
        // Topic and AudioClip drags open the details dialog and are consumed; other types are
        // handed to the base class.
        val childItem = item.payload as Child
        if (childItem.type == "Topic" || childItem.type == "AudioClip") {
            showContentDetailsDialog(
                    childItem.title ?: "", childItem.subtitle ?: "",
                    childItem.description ?: "", true)
            return true
        }
        return super.onItemDrag(item, position)
    }

    override fun canSelectItem(item: ListItemConfig, position: Int): Boolean {
        // True only when the active zone is pending or busy on a station or podcast source, the
        // row's guideId equals that of childSelector.currentChild, and the row's default action is
        // Play. Any other row returns false.
        val childItem = item.payload as Child

        // Check if this child title item is the most recent playing item
        val zone = settingsManager.activeZone
        if (playbackManager.hasPending(zone) || playbackManager.isBusy(zone)) {

            // Check the player's state
            val isPlayingStation = playbackManager.getSource(zone) == MediaSource.TUNEIN_STATION
            val isPlayingPodcast = playbackManager.getSource(zone) == MediaSource.TUNEIN_PODCAST
            if (isPlayingStation || isPlayingPodcast) {

                // Verify that the child is what's loaded into the selected
                // player
                val currentStatus = childSelector.currentChild
                if (currentStatus != null && (childItem.guideId == currentStatus.guideId)) {
                    return childItem.behaviors?.defaultBehaviourActionString == "Play"
                }
            }
        }

        return false
    }

    /** The options menu of the screen; a negative id means none. */
    protected open fun getOptionsMenuResId(): Int = -1

    /** Shows the list's progress bar in place of the list while a load runs. */
    protected fun showLoadingIndicator() {
        // Does nothing while the fragment has no view.
        view?.findViewById<View>(ViewIds.loading_progress_bar)?.visibility = View.VISIBLE
        view?.findViewById<View>(ViewIds.list_view_container)?.visibility = View.GONE
    }

    /** Shows the list again in place of the progress bar. */
    protected fun hideLoadingIndicator() {
        view?.findViewById<View>(ViewIds.loading_progress_bar)?.visibility = View.GONE
        view?.findViewById<View>(ViewIds.list_view_container)?.visibility = View.VISIBLE
    }

    /**
     * Helper method for showing item details
     */
    protected fun showContentDetailsDialog(title: String, subtitle: String, description: String, showSubtitle: Boolean = false) {
        localBroadcastManager.sendBroadcast(Intent("com.solrovia.garrabex.tunein.launch_item_details").apply {
            putExtra("alert_dialog_title", title)
            // The subtitle is blanked unless showSubtitle is true. The parameter defaults to
            // false, but every call in this class passes true.
            putExtra("alert_dialog_subtitle", if (!showSubtitle) "" else subtitle)
            putExtra("alert_dialog_message", description)
            putExtra("alert_dialog_taskenum", TuneInAlertDialogFragment.AlertType.ITEM_DETAILS)
        })
    }
}
