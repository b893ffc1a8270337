/*
 * Runs a TuneIn browse screen on top of the shared browse base class. onCreate reads the starting
 * entry from the arguments and picks the first section URL. Once the content view exists, an
 * observer turns each browse result into a local broadcast that carries an end-of-data flag, and
 * it moves the section URL on to the next page link. The header text and images are read from the
 * profile part of the latest result. The follow menu item works through the view model, and the
 * follow callbacks and a background profile lookup keep its icon matching the follow state.
 */
package app.tunein.presets

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import browse.ui.AbsBrowseFragment

import com.solrovia.garrabex.ResourceIds
import com.solrovia.garrabex.ResourceIdsSetOne
import com.solrovia.garrabex.ResourceIdsSetSeven
import com.solrovia.garrabex.ResourceIdsSetTwo
import com.solrovia.garrabex.StringIds
import com.solrovia.garrabex.StringResourceIds
import com.solrovia.garrabex.ViewIds
import com.solrovia.garrabex.sdk.tunein.models.Child
import com.solrovia.garrabex.sdk.tunein.models.Item
import com.solrovia.garrabex.sdk.tunein.models.ProfileDataSet

import app.tunein.TuneInSection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TuneInBrowseFragment : AbsBrowseFragment() {

    companion object {
    }

    /**
     * The entry passed in the arguments. It is null when the screen was opened with only a title
     * and URL, and most methods here branch on it.
     */
    private var child: Child? = null
    private var contentType: TuneInSection? = null
    private var type: String? = null
    /**
     * Copy of the fragment arguments taken in onCreate. Null selects the standalone theme and the
     * browse menu.
     */
    private var arguments: Bundle? = null
    /**
     * Current section URL. It is set in onCreate, replaced by each non-blank next-page link, and
     * saved under "browse_string".
     */
    private var browseUrl: String? = null
    private var actionBarTitle: String? = null
    private var guideId: String? = null
    private var moreItem: Item? = null

    override fun getContentType(): TuneInSection? = contentType

    override fun getSectionUrl(): String =
        browseUrl ?: ""

    private var followMenuItem: MenuItem? = null

    /**
     * True only when the child title is exactly "Favorites". getEmptyView2 uses the same test.
     */
    override fun isTopLevel(): Boolean =
        child?.title == "Favorites"

    /**
     * Re-read from the view model on every access. It stays null until a result with a profile
     * arrives, so the header getters fall back to "".
     */
    private val profileDataSet: ProfileDataSet?
        get() = viewModel.browseData.value?.value?.profileDataSet

    override fun getEmptyView2(inflater: LayoutInflater): View {
        return if (child?.title == "Favorites") {
            // The header is inflated with the fragment's root as parent for layout params but is
            // not attached to it.
            val view = inflater.inflate(ResourceIdsSetOne.favoritesHeader, getView() as? ViewGroup, false)
            view.findViewById<ImageView>(ViewIds.headerImage)
                .setImageResource(ResourceIds.favoritesImage)
            val title = view.findViewById<TextView>(ViewIds.headerTitle)
            title.text = child?.title
            val layoutParams = title.layoutParams as ConstraintLayout.LayoutParams
            // Converts 32 dp to pixels, so a density of 2.0 gives 64 px after toInt truncates.
            // Only the top margin changes and the other margins are kept.
            val scaledSp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 32F, title.resources.displayMetrics
            )
            layoutParams.setMargins(
                layoutParams.leftMargin, scaledSp.toInt(), layoutParams.rightMargin, layoutParams.bottomMargin
            )
            // Assigning the params back is what makes the title lay itself out again with the new
            // margin.
            title.layoutParams = layoutParams
            view.findViewById<TextView>(ViewIds.headerSubtitle).text = getString(StringResourceIds.favoritesSubtitle)
            view.findViewById<TextView>(ViewIds.headerSubtitle).setTextColor(
                ContextCompat.getColor(view.context, StringIds.subtitleColor)
            )
            view
        } else {
            super.getEmptyView2(inflater)
        }
    }

    /**
     * The generic browse title appears only when there is no child and the section is not MORE.
     * Otherwise the action bar title or "" is shown.
     */
    override fun getSubtitle(): CharSequence =
        if (child == null && contentType != TuneInSection.MORE) {
            getString(StringResourceIds.browseTitle)
        } else {
            actionBarTitle ?: ""
        }

    fun getPositionFromIntent(intent: Intent): Int = 0

    override fun getHeaderImageUrl(): String =
        profileDataSet?.image ?: ""

    /**
     * The cached follow flag is cleared first, so the next tap on the follow item goes to
     * checkFollowing rather than checkUnfollowing.
     */
    override fun onUnfollowed(name: String) {
        child?.actions?.follow?.isFollowing = false
        val icon = ContextCompat.getDrawable(requireContext(), ResourceIds.followIcon)
        icon?.setTint(ContextCompat.getColor(requireContext(), StringIds.menuIconTint))
        followMenuItem?.icon = icon
        super.onUnfollowed(name)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            ViewIds.followItem -> {
                val follow = child?.actions?.follow
                val title = child?.title ?: ""
                // While following, the tap counts as handled even when guideId is null and no
                // check is made.
                if (follow?.isFollowing == true) {
                    child?.guideId?.let { viewModel.checkUnfollowing(title, it) }
                    true
                } else {
                    // Without a guideId, false is returned so the selection is left unhandled.
                    val id = child?.guideId ?: return false
                    viewModel.checkFollowing(title, id)
                    true
                }
            }

            ViewIds.infoItem -> {
                reinitializeHeader()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun onSectionSelected(url: String?) {
        // A null or blank URL is ignored and the previous section URL is kept.
        url?.takeIf { it.isNotBlank() }?.let {
            browseUrl = it
        }
    }

    /**
     * Uses the same profile image as the primary header image.
     */
    override fun getHeaderSecondaryImageUrl(): String =
        profileDataSet?.image ?: ""

    override fun onFollowed(name: String) {
        child?.actions?.follow?.isFollowing = true
        val icon = ContextCompat.getDrawable(requireContext(), ResourceIds.followingIcon)
        icon?.setTint(ContextCompat.getColor(requireContext(), StringIds.menuIconTint))
        followMenuItem?.icon = icon
        super.onFollowed(name)
    }

    fun refreshTitle() {
        // updateActionBar only rebuilds the header from the getters, so the values passed here do
        // not change what is shown.
        updateActionBar(getHeaderTitle(), getHeaderDetail(), "")
    }

    fun updateActionBar(title: String?, subtitle: String?, backgroundImageUrl: String?) {
        reinitializeHeader()
    }

    override fun getHeaderDetail(): String =
        profileDataSet?.description ?: ""

    override fun createContentView(
        context: android.content.Context?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.createContentView(context, container, savedInstanceState)
        // The observer is tied to viewLifecycleOwner, so each new content view gets its own
        // observer that ends with that view.
        observeProfileData()
        return view
    }

    override fun getHeaderTitle(): String =
        profileDataSet?.title ?: ""

    val isProfilePage: Boolean
        get() = contentType == TuneInSection.PROFILE

    // -1 means the page has no menu of its own
    override fun getOptionsMenuResId(): Int {
        // With arguments, only the "Program" type gets a menu; a missing child leaves type null
        // and gives -1. Without arguments the browse menu is used.
        return if (arguments != null) {
            if (type == "Program") ResourceIdsSetTwo.programMenu else -1
        } else {
            ResourceIdsSetTwo.browseMenu
        }
    }

    override fun getThemeResId(): Int {
            return if (arguments == null) {
                ResourceIdsSetSeven.standaloneStyle
            } else {
                super.getThemeResId()
            }
        }

    fun isCollapsible(): Boolean {
        return true
    }

    override fun saveResultSet(outState: Bundle, key: String) {
        super.saveResultSet(outState, key)
        // Stored under a fixed key whatever key is passed. restoreResultSet reads it back and gets
        // null if the key is absent.
        outState.putString("browse_string", browseUrl)
    }

    override fun restoreResultSet(savedInstanceState: Bundle, key: String) {
        super.restoreResultSet(savedInstanceState, key)
        browseUrl = savedInstanceState.getString("browse_string")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments = super.getArguments()
        arguments?.let {
            // The as? casts yield null for a missing extra or a wrong type, so a bad child extra
            // falls into the title-and-URL branch.
            child = it.getSerializable("com.solrovia.garrabex.tunein.extras.child") as? Child
            contentType =
                it.getSerializable("com.solrovia.garrabex.tunein.extras.content_type") as? TuneInSection
            moreItem =
                it.getSerializable("com.solrovia.garrabex.tunein.extras.more_item_list") as? Item

            // The let block ends in Unit, so the run branch below runs only when child is null.
            child?.let {
                actionBarTitle = it.childTitle
                type = it.type
                guideId = it.guideId
                // The section is chosen only on a fresh creation (the list's first fetch loads it);
                // on recreation browseUrl comes back through restoreState.
                if (savedInstanceState == null) {
                    // The "Browse" behaviour loads the child's Browse action URL. The "Profile"
                    // behaviour or the PROFILE section loads the guideId instead. Any other
                    // behaviour leaves browseUrl null.
                    if (child?.behaviors?.defaultBehaviourActionString == "Browse") {
                        val behaviorUrl = child?.getActionUrl("Browse")
                        browseUrl = behaviorUrl
                        sectionId = behaviorUrl
                    } else if (child?.behaviors?.defaultBehaviourActionString == "Profile" || contentType == TuneInSection.PROFILE) {
                        browseUrl = guideId
                        sectionId = guideId
                    }
                }
            } ?: run {
                // Without a child, both the title and the starting URL come from string extras.
                actionBarTitle = it.getString("com.solrovia.garrabex.tunein.extras.action_bar_title")
                if (savedInstanceState == null) {
                    browseUrl = it.getString("com.solrovia.garrabex.tunein.extras.browse_string")
                    sectionId = browseUrl
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.findItem(ViewIds.followItem)?.icon?.setTint(
            ContextCompat.getColor(requireContext(), StringIds.menuIconTint)
        )
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Kept so onFollowed and onUnfollowed can swap the icon later.
        followMenuItem = menu.findItem(ViewIds.followItem)
        if (followMenuItem != null && child != null) {
            // Refresh the follow icon from the current profile state
            mIoScope.launch {
                val guideId = child?.guideId ?: ""
                val token = child?.context?.itemToken ?: ""
                val profileDataSet = childSelector.getProfile(guideId, token) ?: return@launch
                val actions = profileDataSet.actions ?: return@launch
                val isFollowing = actions.follow?.isFollowing ?: return@launch
                child?.actions?.follow?.isFollowing = isFollowing
                withContext(Dispatchers.Main) {
                    val drawable = if (isFollowing) {
                        ContextCompat.getDrawable(
                            requireContext(),
                            ResourceIds.followingIcon
                        )
                    } else {
                        ContextCompat.getDrawable(
                            requireContext(),
                            ResourceIds.followIcon
                        )
                    }
                    drawable?.setTint(
                        ContextCompat.getColor(
                            requireContext(),
                            StringIds.menuIconTint
                        )
                    )
                    followMenuItem?.icon = drawable
                }
            }
        }
    }

    private fun observeProfileData() {
        viewModel.browseData.observe(viewLifecycleOwner) { event ->
            val response = event?.consume() ?: return@observe
            // When a load-more is pending, the list is emptied and the flag reset before this
            // result is broadcast.
            if (isLoadingMore) {
                setItems2(arrayListOf<Any>())
                isLoadingMore = false
            }
            // If next is "", NoMoreData stays true. If next is a non-blank link, it becomes the
            // section URL and NoMoreData is false.
            var hasEnded = true
            response.moreDataSet?.paging?.next?.takeIf {
                it.isNotBlank()
            }?.let {
                hasEnded = false
                onSectionSelected(it)
            }

            val intent = Intent(getResultAction()).apply {
                putExtra("ResultSet", response)
                putExtra("NoMoreData", hasEnded)
            }
            localBroadcastManager.sendBroadcast(intent)
            // The header is rebuilt only when the result carries a profile. Otherwise the header
            // keeps its earlier content.
            if (response.profileDataSet != null) {
                reinitializeHeader()
            }
        }
    }
}
