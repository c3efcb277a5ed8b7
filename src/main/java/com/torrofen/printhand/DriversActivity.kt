/*
 * Shows a tree of printer drivers that can be browsed and searched, and can also work as a picker
 * that returns one chosen driver handle to its caller. The activity holds a stack of list
 * fragments that all share one activity-scoped view model. That view model loads the tree once
 * through DriverLookup and publishes it as LiveData. The activity observes it to hide the loading
 * view, and each fragment observes it to fill its grid. Each fragment takes its pick flag, branch
 * path and query from its arguments. Tapping a branch pushes a child fragment, and a search intent
 * replaces the content with a results fragment on a "search" back-stack entry. Driver handles
 * cross intents as three string extras, and printer specs cross them as a bundle.
 */
package com.torrofen.printhand

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList
import java.util.Locale

import com.torrofen.printservice.DriverHandlesTreeBranch
import com.torrofen.printservice.core.DriverHandle
import com.torrofen.printservice.core.DriverLookup
import com.torrofen.printservice.core.Printer

class DriversActivity : BaseActivity() {
    /**
     * The activity and every fragment obtain this with the activity as owner, so they all observe
     * the same results LiveData, and the loaded tree survives recreation of the activity.
     */
    class DriverViewModel(application: Application) : AndroidViewModel(application) {
        /**
         * Set before the fetch finishes, so an onCreate that runs again while the lookup is still
         * pending does not start a second lookup.
         */
        private var loaded = false
        private val results = MutableLiveData<DriverHandlesTreeBranch>()
        /**
         * Holds the last submitted search text. The focus listener reads it to restore the search
         * box, and clearSearch resets it to null.
         */
        var query: String? = null

        fun onResults(): MutableLiveData<DriverHandlesTreeBranch> = results

        /**
         * postValue delivers the branch to observers on the main thread, whichever thread the
         * fetch callback runs on.
         */
        fun load(specs: DriverLookup.PrinterSpecs?) {
            loaded = true
            DriverLookup(PrintHand.printersManager).fetch(specs) {
                results.postValue(it)
            }
        }

        fun isLoaded() = loaded
    }

    private class FunctionObserver<T>(
        private val function: (T) -> Unit
    ) : Observer<T> {
        override fun onChanged(value: T) {
            function.invoke(value)
        }
    }

    /**
     * One mutable box shared by the suggestion, query-text and focus listeners built in
     * onCreateOptionsMenu. true means a loss of focus was not caused by a submission or a
     * suggestion pick.
     */
    private class BooleanRef(
        var value: Boolean = true
    )

    private class SuggestionClickListener(
        private val view: SearchView,
        private val isNotSubmitted: BooleanRef
    ) : SearchView.OnSuggestionListener {
        override fun onSuggestionSelect(position: Int): Boolean {
            return false
        }

        /**
         * Moves the suggestions cursor to the clicked row, turns that row into query text and
         * fills the box without submitting it. Returning false leaves SearchView's own suggestion
         * handling in place.
         */
        override fun onSuggestionClick(position: Int): Boolean {
            val cursor = view.suggestionsAdapter.cursor
            if (cursor?.moveToPosition(position) == true) {
                view.suggestionsAdapter.convertToString(cursor)?.let {
                    view.setQuery(
                        /* query = */ it,
                        /* submit = */ false
                    )
                    // Must be cleared before clearFocus, because clearFocus fires the focus
                    // listener, which would otherwise revert the text to the previous query.
                    isNotSubmitted.value = false
                    view.clearFocus()
                }
            }
            return false
        }
    }

    private class QueryTextListener(
        private val isNotSubmitted: BooleanRef,
        private val view: SearchView
    ) : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            // On submission, focus is dropped and the flag cleared so the focus listener keeps the
            // typed text.
            isNotSubmitted.value = false
            view.clearFocus()
            // false lets SearchView carry on with its default submission, which reaches this
            // activity as an ACTION_SEARCH intent in onNewIntent.
            return false
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            // true (handled) suppresses suggestions for null text or text under three characters:
            // "hp" gives true and shows no suggestions, while "hp l" gives false and lets them
            // show.
            val result = newText?.let { it.length < 3 } ?: true
            return result
        }
    }

    /**
     * Shows either one level of the driver tree, reached by the "path" names from the root, or a
     * flat list of the drivers that match "query". A non-empty query takes precedence over the
     * path.
     */
    class DriverListFragment : Fragment(R.layout.a_driver_list) {

        companion object {
            /**
             * These readers fall back to false, an empty list and an empty string when a key is
             * missing. newListFragment always sets all three keys.
             */
            private fun readIsPick(fragment: DriverListFragment): Boolean {
                return fragment.requireArguments().getBoolean("is_pick", false)
            }

            private fun readPaths(fragment: DriverListFragment): ArrayList<String> {
                return fragment.requireArguments().getStringArrayList("path") ?: ArrayList()
            }

            private fun readQuery(fragment: DriverListFragment): String {
                return fragment.requireArguments().getString("query") ?: ""
            }

            /**
             * Chooses the action by the type of the bound item: a null row goes back, a branch
             * opens a child level, and a driver handle is either returned to the caller or opened
             * in DriverActivity. Clicks do nothing unless the fragment is hosted by
             * DriversActivity.
             */
            private fun onItemClick(fragment: DriverListFragment, holder: DriverViewHolder) {
                val activity = fragment.requireActivity()
                if (activity is DriversActivity) {
                    if (holder.item == null) {
                        // A null item is the back row that populateList puts first on non-root
                        // levels, so going back pops to the parent level.
                        fragment.requireActivity().onBackPressedDispatcher.onBackPressed()
                    }

                    if (holder.item is DriverHandlesTreeBranch) {
                        // The child's path is this path plus the branch name, for example ["HP"] +
                        // "LaserJet" gives ["HP", "LaserJet"]. The query is null so the child
                        // browses rather than searches, and the back-stack entry lets the back row
                        // return here.
                        fragment.parentFragmentManager
                            .beginTransaction()
                            .replace(
                                R.id.m_screen_content,
                                Navigator.newListFragment(
                                    /* isPick = */ fragment.isPick,
                                    /* paths = */ ArrayList(fragment.paths + (holder.item as DriverHandlesTreeBranch).name),
                                    /* query = */ null
                                )
                            )
                            .setReorderingAllowed(true)
                            .addToBackStack(null)
                            .commit()
                    }

                    if (holder.item is DriverHandle) {
                        if (fragment.isPick) {
                            fragment.setResultAndFinish(result = holder.item as DriverHandle)
                        } else {
                            DriverActivity.start(
                                /* context = */ fragment.requireActivity(),
                                /* handle = */ holder.item as DriverHandle
                            )
                        }
                    }
                }
            }

            /**
             * bind makes the action icon visible only for driver handles in pick mode, so the item
             * behind a visible icon is a DriverHandle. The result comes back through handleResult.
             */
            private fun onActionClick(fragment: DriverListFragment, holder: DriverViewHolder) {
                fragment.resultLauncher.launch(
                    holder.item as DriverHandle
                )
            }

            /**
             * Rebuilds the adapter contents from the whole tree every time the LiveData emits, so
             * results and path walking always start from the root branch.
             */
            private fun populateList(fragment: DriverListFragment, branch: DriverHandlesTreeBranch) {
                fragment.adapter.items.clear()
                val query = fragment.query
                if (query.isNotEmpty()) {
                    // The query is lowercased and split on single spaces. "HP  Laser" gives ["hp",
                    // "", "laser"], and the empty part matches every name, since contains("") is
                    // true.
                    val queryParts = query.lowercase(Locale.ROOT).split(" ")
                    val driverHandles = mutableListOf<DriverHandle>()
                    collectMatches(driverHandles, queryParts, branch)
                    fragment.adapter.items.addAll(driverHandles)
                } else {
                    if (fragment.paths.isNotEmpty()) {
                        // The null back row goes first and is drawn at full width by the span
                        // lookup.
                        fragment.adapter.items.add(null)
                    }

                    // Walk down the tree along the stored path
                    var scope: DriverHandlesTreeBranch = branch
                    // For each path segment, scope moves to the child with that name. A segment
                    // with no matching child leaves scope unchanged, and if names repeat, the last
                    // match wins. Path ["HP", "LaserJet"] walks root → HP → LaserJet.
                    for (path in fragment.paths) {
                        for (nested in scope.branches) {
                            if (nested.name == path) {
                                scope = nested
                            }
                        }
                    }
                    // Sub-branches are listed before the driver leaves at the same level.
                    fragment.adapter.items.addAll(scope.branches)
                    fragment.adapter.items.addAll(scope.leaves)
                }
                // The whole list was replaced, so no finer-grained change notification applies.
                fragment.adapter.notifyDataSetChanged()
            }

            /**
             * Depth-first: child branches are searched before this branch's own leaves. Leaves
             * sitting directly in "_pos_com_" are skipped, but its sub-branches are still searched
             * because the recursion runs first. A driver matches only if every query part occurs
             * in its lowercased name: ["hp", "laser"] matches "HP LaserJet 1020" but not "HP
             * DeskJet".
             */
            private fun collectMatches(
                driverHandles: MutableList<DriverHandle>,
                queryParts: List<String>,
                branch: DriverHandlesTreeBranch
            ) {
                for (nested in branch.branches) {
                    collectMatches(driverHandles, queryParts, nested)
                }
                if (branch.name != "_pos_com_") {
                    for (driverHandle in branch.leaves) {
                        // A handle already collected, judged by equals, is not added a second
                        // time.
                        if (!driverHandles.contains(driverHandle)) {
                            val driverName = driverHandle.driverName.lowercase(Locale.ROOT)
                            var match = true
                            for (queryPart in queryParts) {
                                if (!driverName.contains(queryPart)) {
                                    match = false
                                    break
                                }
                            }
                            if (match) {
                                driverHandles.add(driverHandle)
                            }
                        }
                    }
                }
            }

            private fun getAdapterOf(fragment: DriverListFragment): DriverListAdapter {
                return fragment.adapter
            }

            private fun isPickOf(fragment: DriverListFragment): Boolean {
                return fragment.isPick
            }

            /**
             * A null result from the pick contract is ignored. A non-null one is passed back to
             * this activity's caller.
             */
            private fun handleResult(fragment: DriverListFragment, result: DriverHandle?) {
                if (result != null) {
                    fragment.setResultAndFinish(result)
                }
            }
        }

        /**
         * The item field holds whatever was last bound: null for the back row, a branch or a
         * driver handle. The click handlers read it at click time.
         */
        private inner class DriverViewHolder(
            parent: ViewGroup
        ) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.a_driver_item, parent, false)) {
            private val titleView: TextView = itemView.findViewById(R.id.m_driver_item_title)
            private val iconView: ImageView = itemView.findViewById(R.id.m_driver_item_icon)
            private val actionView: ImageView = itemView.findViewById(R.id.m_driver_item_action)

            var item: Any? = null

            init {
                itemView.setOnClickListener { onItemClick(this@DriverListFragment, this) }
                actionView.setOnClickListener { onActionClick(this@DriverListFragment, this) }
            }

            /**
             * Views are recycled, so each case sets both title and icon, and the action icon's
             * visibility is reset on every bind.
             */
            fun bind(item: Any?) {
                this.item = item
                if (item == null) {
                    titleView.setText(R.string.strings_back)
                    iconView.setImageResource(R.drawable.c_back)
                }
                if (item is DriverHandlesTreeBranch) {
                    // The "_pos_com_" branch is shown under the localized "other" label instead of
                    // its raw name.
                    titleView.text = if (item.name == "_pos_com_")
                        getString(R.string.strings_other)
                    else
                        item.name
                    iconView.setImageResource(R.drawable.c_folder)
                }
                if (item is DriverHandle) {
                    titleView.text = item.driverName
                    iconView.setImageResource(R.drawable.c_printer)
                }
                actionView.visibility = if (item is DriverHandle && isPickOf(this@DriverListFragment))
                    View.VISIBLE
                else
                    View.GONE
            }
        }

        private inner class DriverListAdapter : RecyclerView.Adapter<DriverViewHolder>() {
            /**
             * populateList mutates this list directly and then notifies the adapter.
             */
            val items: MutableList<Any?> = ArrayList()

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): DriverViewHolder = DriverViewHolder(parent)

            override fun getItemCount(): Int = items.size

            override fun onBindViewHolder(holder: DriverViewHolder, position: Int) {
                holder.bind(items[position])
            }
        }

        private val adapter = DriverListAdapter()
        /**
         * These are lazy, so the arguments are read on first use after creation, when the
         * arguments bundle is available.
         */
        private val isPick: Boolean by lazy { readIsPick(this) }
        private val paths: ArrayList<String> by lazy { readPaths(this) }
        private val query: String by lazy { readQuery(this) }
        /**
         * Registered as a property initializer, so registration happens while the fragment is
         * being constructed, before it reaches STARTED, as the result API requires.
         */
        val resultLauncher = registerForActivityResult(DriverActivity.PickDriverContract()) { handleResult(this, it) }

        @SuppressLint("NotifyDataSetChanged")
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val context = requireContext()
            val spanCount = resources.getInteger(R.integer.span_count)
            val layoutManager = GridLayoutManager(context, spanCount)
            // The null back row spans every column, and every other row takes one. With spanCount
            // 3, the back row uses 3 columns and the drivers fill 3 per row.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (getAdapterOf(this@DriverListFragment).items[position] == null)
                        layoutManager.spanCount
                    else
                        1
                }
            }

            view.findViewById<RecyclerView>(R.id.m_driver_list).also { recyclerView ->
                ViewCompat.setOnApplyWindowInsetsListener(recyclerView, BaseActivity.ListInsetsListener())
                recyclerView.layoutManager = layoutManager
                recyclerView.adapter = adapter
            }

            // The activity-scoped view model is shared with the activity and sibling fragments.
            // Observing with viewLifecycleOwner detaches when the view is destroyed, and LiveData
            // hands the latest tree to a new observer, so a fragment pushed after loading fills at
            // once.
            ViewModelProvider(
                /* owner = */ requireActivity()
            ).get(DriverViewModel::class.java).also { viewModel ->
                viewModel.onResults().observe(viewLifecycleOwner, FunctionObserver { populateList(this, it) })
            }
        }

        /**
         * The handle travels as intent extras, read back by getDriverHandle or
         * DriverPickContract.parseResult.
         */
        fun setResultAndFinish(result: DriverHandle) {
            requireActivity().setResult(
                Activity.RESULT_OK,
                Navigator.putDriverHandle(
                    /* intent = */ Intent(),
                    /* handle = */ result
                )
            )
            requireActivity().finish()
        }
    }

    companion object Navigator {
        /**
         * Reverses packSpecs. Every key of the "caps" bundle is copied as a string into an ordered
         * map, and a missing caps bundle gives an empty map rather than null.
         */
        private fun readSpecs(bundle: Bundle?): DriverLookup.PrinterSpecs? {
            if (bundle != null) {
                return DriverLookup.PrinterSpecs(
                    bundle.getString("model"),
                    bundle.getString("title"),
                    bundle.getBoolean("ipp", false),
                    LinkedHashMap<String, String?>().also { map ->
                        bundle.getBundle("caps")?.also { caps ->
                            for (key in caps.keySet()) {
                                map[key] = caps.getString(key)
                            }
                        }
                    }
                )
            } else {
                return null
            }
        }

        /**
         * A "caps" bundle is always stored, empty when specs.caps is null.
         */
        private fun packSpecs(specs: DriverLookup.PrinterSpecs?): Bundle? {
            if (specs != null) {
                return Bundle().apply {
                    putString("model", specs.model)
                    putString("title", specs.title)
                    putBoolean("ipp", specs.ipp)
                    Bundle().also { caps ->
                        specs.caps?.forEach { caps.putString(it.key, it.value) }
                        putBundle("caps", caps)
                    }
                }
            } else {
                return null
            }
        }

        /**
         * A null path or query is stored as an empty list or an empty string, and an empty query
         * puts populateList in browse mode.
         */
        private fun newListFragment(
            isPick: Boolean,
            paths: ArrayList<String>?,
            query: String?
        ): DriverListFragment {
            return DriverListFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("is_pick", isPick)
                    putStringArrayList("path", paths ?: ArrayList<String>())
                    putString("query", query ?: "")
                }
            }
        }

        /**
         * Returns a handle only when all three extras are present. Any missing extra, or a null
         * intent such as on cancellation, gives null.
         */
        fun getDriverHandle(data: Intent?): DriverHandle? {
            return data?.getStringExtra("driver_pack_id")?.let { packId ->
                data.getStringExtra("driver_id")?.let { driverId ->
                    data.getStringExtra("driver_name")?.let { driverName ->
                        DriverHandle(packId, driverId, driverName)
                    }
                }
            }
        }

        /**
         * A null handle writes null extras, which getDriverHandle reads back as null.
         */
        fun putDriverHandle(intent: Intent, handle: DriverHandle?): Intent {
            return intent.apply {
                putExtra("driver_pack_id", handle?.driverPackId)
                putExtra("driver_id", handle?.driverId)
                putExtra("driver_name", handle?.driverName)
            }
        }

        /**
         * Starts in browse mode: with no pick flag and no specs extra, the lookup runs with null
         * specs.
         */
        fun start(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    DriversActivity::class.java,
                )
            )
        }
    }

    /**
     * addSuggestion saves submitted queries through BaseContentProvider.saveQuery under the
     * authority read from resources. onCreate registers that same authority, so both sides use the
     * same value.
     */
    class DriversSearchSuggestionsProvider : BaseContentProvider() {
        companion object {
            fun getAuthority(context: Context?): String? {
                return context?.getString(R.string.drivers_search_suggestions_provider_authority)
            }

            fun addSuggestion(context: Context, query: String) {
                BaseContentProvider.saveQuery(context, getAuthority(context)!!, query)
            }
        }

        override fun onCreate(): Boolean {
            setAuthority(getAuthority(context)!!)
            return super.onCreate()
        }
    }

    /**
     * Opens this activity in pick mode with the printer's specs packed into the
     * "printer_specs_raw" bundle. parseResult ignores the result code and relies on the extras
     * alone, so a cancelled pick yields null.
     */
    class DriverPickContract : ActivityResultContract<Printer, DriverHandle?>() {
        override fun createIntent(context: Context, input: Printer): Intent {
            return Intent(context, DriversActivity::class.java)
                .putExtra("is_pick", true)
                .putExtra(
                    "printer_specs_raw",
                    Navigator.packSpecs(
                        specs = DriverLookup.PrinterSpecs(input)
                    )
                )
        }

        override fun parseResult(resultCode: Int, intent: Intent?): DriverHandle? {
            return Navigator.getDriverHandle(
                data = intent
            )
        }
    }

    private fun createViewModel() = ViewModelProvider(
        /* owner = */ this

    ).get(
        DriverViewModel::class.java
    )

    /**
     * Null when no specs bundle was passed, as in browse mode.
     */
    private fun readPrinterSpecs() = Navigator.readSpecs(
        bundle = intent?.getBundleExtra("printer_specs_raw")
    )

    private fun readIsPick() =
        intent?.getBooleanExtra("is_pick", false) ?: false

    private val isPick: Boolean by lazy { readIsPick() }
    private val printerSpecs: DriverLookup.PrinterSpecs? by lazy { readPrinterSpecs() }
    private val viewModel: DriverViewModel by lazy { createViewModel() }
    /**
     * The first access attaches a do-nothing click listener. That makes the overlay clickable, so
     * taps on it are consumed while it is visible during search focus.
     */
    private val contentLocker: View by lazy { findContentLocker() }

    private fun findContentLocker() =
        findViewById<View>(R.id.g_content_locker)
            .apply { setOnClickListener { onLockerClick(it) } }

    private fun onLockerClick(view: View) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.f_stack)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.m_toolbar), BaseActivity.ToolbarInsetsListener())
        setSupportActionBar(findViewById(R.id.m_toolbar))
        setupActionBar()

        // On first creation this adds the root fragment without a back-stack entry. On recreation
        // the restored fragments are kept, but the stored query and any "search" entry are
        // dropped.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.m_screen_content,
                    Navigator.newListFragment(
                        /* isPick = */ isPick,
                        /* paths = */ null,
                        /* query = */ null
                    )
                )
                .setReorderingAllowed(true)
                .commit()
        } else {
            clearSearch()
        }

        // The first emission hides the loading view. Loading starts only if this view model has
        // not loaded yet.
        viewModel.onResults().observe(this, FunctionObserver { hideLoadingView(it) })
        if (viewModel.isLoaded().not()) {
            viewModel.load(printerSpecs)
        }
    }

    private fun hideLoadingView(branch: DriverHandlesTreeBranch) {
        findViewById<View>(R.id.m_loading_view).visibility = View.GONE
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.fd_search, menu)
        menu.findItem(R.id.m_search)?.let { item ->
            (item.actionView as SearchView).also { searchView ->
                searchView.isFocusable = false
                searchView.isFocusableInTouchMode = false

                val isNotSubmitted = BooleanRef(value = true)

                searchView.setQueryRefinementEnabled(true)
                searchView.setSearchableInfo(
                    /* searchable = */ ContextCompat.getSystemService(this, SearchManager::class.java)?.getSearchableInfo(
                        componentName
                    )
                )
                searchView.setOnSuggestionListener(
                    SuggestionClickListener(
                        view = searchView,
                        isNotSubmitted = isNotSubmitted
                    )
                )
                searchView.setOnQueryTextListener(
                    QueryTextListener(
                        isNotSubmitted = isNotSubmitted,
                        view = searchView
                    )
                )
                // While focused, the content locker covers the list. If focus is lost without a
                // submission or a suggestion pick, the view collapses when no search is active, or
                // its text reverts to the active query, discarding unsubmitted edits. The flag is
                // then rearmed for the next loss of focus.
                searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
                    contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE
                    if (isNotSubmitted.value && hasFocus.not()) {
                        if (viewModel.query.isNullOrEmpty()) {
                            item.collapseActionView()
                        } else {
                            searchView.setQuery(viewModel.query, false)
                        }
                    }
                    isNotSubmitted.value = true
                }
            }

            item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                // Collapsing the search view ends the search and returns to the list shown before
                // it.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    clearSearch()
                    return true
                }
            })
        }

        return true
    }

    /**
     * Pops the "search" entry together with everything pushed above it, such as branches opened
     * from the results.
     */
    private fun clearSearch() {
        viewModel.query = null
        supportFragmentManager.popBackStack("search", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * A search that arrives here with no query extra becomes an empty query. The query is saved as
     * a suggestion and becomes the active query, and a results fragment replaces the content on a
     * back-stack entry named "search", which clearSearch later pops.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (Intent.ACTION_SEARCH == intent.action) {
            intent.getStringExtra(SearchManager.QUERY).orEmpty().let { query ->
                DriversSearchSuggestionsProvider.addSuggestion(application, query)
                viewModel.query = query
                supportFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.m_screen_content,
                        Navigator.newListFragment(
                            /* isPick = */ isPick,
                            /* paths = */ null,
                            /* query = */ query
                        )
                    )
                    .setReorderingAllowed(true)
                    .addToBackStack("search")
                    .commit()
            }
        }
    }
}
