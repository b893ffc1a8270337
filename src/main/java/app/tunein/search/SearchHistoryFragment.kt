package app.tunein.search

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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.tunein.StringValue
import tunein.viewmodel.TuneInViewModel
import app.ui.StringSelectListener
import app.ui.ListItemConfig
import app.ui.ListItemType
import app.ui.MediaListFragment
import app.ui.StringReceiver
import com.solrovia.garrabex.R
import com.solrovia.garrabex.widget.PriorityAsyncTask
import java.io.Serializable

/**
 * Fragment in charge of displaying search history to the user. Tapping an item in the list passes
 * its text to the parent fragment.
 */
class SearchHistoryFragment : MediaListFragment(), StringSelectListener
{
    private var searchResults: List<*>? = null
    // Scoped to this fragment, not to the parent or the activity. The history data belongs to this
    // fragment instance and survives configuration changes with it.
    val viewModel by lazy { ViewModelProvider(this).get(TuneInViewModel::class.java) }

    /**
     * Sends the selected history item String back to the parent for dispatching through the
     * search flow
     * @param selection The String that was selected by the user for a search
     */
    private fun dispatchSearch(selection: String) {
        // Hosting rule: the parent fragment must implement StringReceiver. Any other parent, or
        // none at all, makes a tap throw IllegalStateException.
        val parent = this.parentFragment
        if (parent is StringReceiver) {
            val searchProvider = parent as StringReceiver
            searchProvider.onStringReceived(selection)
        } else {
            throw IllegalStateException(
                "SearchHistoryFragment should be hosted as a child of" +
                        "a Fragment implementing ISearchProvider"
            )
        }
    }

    /**
     * Watches the search history and broadcasts each new result as a completed load
     */
    private fun observeSearchResults() {
        // Bound to the view lifecycle, so the observer is dropped when the view is destroyed and
        // added again on each onCreateFragmentView. Only a non-null result of consume() is acted
        // on.
        viewModel.favoriteListData.observe(viewLifecycleOwner, Observer {
            it?.consume()?.let { list ->
                setItems2(arrayListOf<Any>())
                val intent = Intent(getResultAction()).also { it.putExtra("ResultSet", list as Serializable); it.putExtra("NoMoreData", true); }
                localBroadcastManager.sendBroadcast(intent)
            }
        })
    }

    override fun getEmptyView2(inflater: LayoutInflater?): View {
        val emptyView = inflater?.inflate(R.layout.list_empty_text, null, false)
        (emptyView as TextView).text = getString(R.string.search_history_empty)
        return emptyView
    }

    /**
     * Unused in this fragment.
     * @param selection
     */
    override fun onStringSelected(selection: String?) {

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The search action is consumed here with no further handling.
        return if (id == R.id.action_search) {
            true
        } else if (id == R.id.action_clear_history) {
            // Clearing shows the empty list at once instead of waiting for the view model to
            // report back.
            val empty = ArrayList<Any>()
            viewModel.refreshFavorites()
            super.setItems2(empty)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_history, menu)
    }

    override fun getSecondaryLayoutId(): Int {
        return -1
    }

    /**
     * Converts the raw result list to something the DynamicListAdapter can understand.
     * @param raw           A generic object to be converted. This function assumes it is a
     * `List` of [StringValue] items; anything else is skipped.
     * @return A list of ListItemConfig objects.
     */
    override fun toItemList(raw: Any?): List<ListItemConfig> {
        // Input that is not a list gives an empty list. List elements that are not StringValue are
        // skipped, and order is kept. Example: [StringValue "jazz", 5, StringValue "news"] gives
        // two text items, "jazz" then "news".
        val returnList = ArrayList<ListItemConfig>()
        if (raw is List<*>)
        {
            for (i in raw)
            {
                if (i is StringValue)
                {
                    val text = i.value
                    val item = ListItemConfig(ListItemType.LIST_ITEM_TEXT)
                    item.title = text
                    returnList.add(item)
                }
            }
        }
        return returnList
    }


    override fun onListItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long, item: ListItemConfig) {
        val selectedItem = item.title.toString()
        dispatchSearch(selectedItem)
    }

    /**
     * Finalizes initialization of the list that will be displayed.
     * @param view               The view that was created in onCreateView.
     * @param savedInstanceState State usually held in a Bundle from onSaveInstanceState.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
    }


    override fun getDefaultLimit(): Int {
        return 0
    }

    override fun getResultCount(resultIntent: Intent?): Int {
        // Requires a non-null intent carrying a "ResultSet" list and a loaded view-model value. If
        // any of these is null, a NullPointerException is thrown. The count returned is the size
        // of the view model's list.
        val raw = resultIntent!!.getSerializableExtra("ResultSet") as MutableList<*>?
        searchResults = raw!!
        return cachedResults!!.size
    }

    override fun createBackgroundTask(startOffset: Int, limit: Int): PriorityAsyncTask<*, *, *>? {
        // startOffset and limit are ignored: the full list is always requested.
        viewModel.loadFavoriteList()

        // The view model does the loading and its result is observed, so there is no task to
        // return here.
        return null
    }

    override fun handleTaskStarted(startIntent: Intent?) {
    }

    // Nothing is written to or read from the Bundle. The result set comes from the view model
    // through getSavedResultSet.
    override fun restoreResultSet(savedInstanceState: Bundle?, extraKey: String?) {
    }

    override fun saveResultSet(outState: Bundle?, extraKey: String?) {
    }

    override fun getThemeResId(): Int {
        return R.style.search_history_theme
    }

    override fun getStartAction(): String {
        return "com.solrovia.garrabex.tunein.search_history_load_failed_intent_action"
    }

    override fun getResultAction(): String {
        return "com.solrovia.garrabex.tunein.search_history_load_success_intent_action"
    }

    override fun getDataKey(): String {
        return SearchHistoryFragment::class.java.simpleName
    }

    override fun getSavedResultSet(): List<*>? {
        return cachedResults
    }

    override fun createContentView(context: Context?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        observeSearchResults()
        return super.createContentView(context, container, savedInstanceState)
    }

    // Reads the view model's current value on every access. It is null until something has been
    // loaded, and a value that is not a list throws ClassCastException.
    private val cachedResults: List<*>?
        get() = (viewModel.favoriteListData.value?.value as List<*>?)

    companion object
}
