/*
 * Lets the user pick SMS/MMS conversation threads and hands them back to the caller as one URI
 * listing their thread ids. The view model reads threads, canonical addresses and contact names
 * and photos from the telephony and contacts providers on an IO coroutine. It publishes state
 * through LiveData: view state, conversations, sort order, search query and processing state. The
 * activity observes these, toggles overlay views and has the adapter re-sort and re-filter its
 * copy on every change. Permission handling and the initial fetch run from onResume. Tapping a
 * thread, or confirming a multi-selection, sets the result intent and finishes the activity.
 */
package com.torrofen.printhand

import android.Manifest
import android.app.Application
import android.app.SearchManager
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.provider.Telephony
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.torrofen.CrashReporter
import utils.AvatarTransformation
import android.preference.PreferenceManager
import util.UriOpener

class MessagesPickerActivity : BaseActivity() {

    /**
     * Holds its own sorted and filtered copy of the view model's conversations; getKey and
     * getPosition of the selection tracker index into this same list, so both always refer to what
     * is on screen.
     */
    inner class ConversationAdapter : RecyclerView.Adapter<ConversationViewHolder>() {
        val items = mutableListOf<Conversation>()

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder =
            ConversationViewHolder(parent, tracker)

        override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) =
            holder.bind(items[position])

        /**
         * Rebuilds the list from scratch on each call: copy, sort, filter, then a full refresh.
         * Any of the conversations, sortBy or searchQuery observers can trigger it.
         */
        fun update() {
            items.clear()
            viewModel.conversations.value?.let {
                items.addAll(it)
            }
            // An unknown or null sort value matches no branch, so the rows keep the order the
            // threads query returned.
            when (viewModel.sortBy.value) {
                PREF_SORT_BY_DATE_NEWER_FIRST -> items.sortByDescending { it.date }
                PREF_SORT_BY_DATE_OLDER_FIRST -> items.sortBy { it.date }
                PREF_SORT_BY_COMPANION_NAME_ASC -> items.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.companionsDisplayName })
                PREF_SORT_BY_COMPANION_NAME_DESC -> items.sortWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.companionsDisplayName })
            }
            // A conversation is kept only if every space-separated term occurs in its companion
            // names, ignoring case. For example "ann bo" keeps "Anna, Bob" but drops "Anna, Carl".
            // An empty query splits to one empty term, which every name contains, so nothing is
            // removed.
            viewModel.searchQuery.value?.let { terms ->
                items.removeAll { conversation ->
                    val query = terms.split(" ")
                    query.any {
                        !conversation.companionsDisplayName.contains(it, true)
                    }
                }
            }
            // A whole-list refresh is needed because sorting and filtering can move or remove any
            // row.
            notifyDataSetChanged()
        }
    }

    /**
     * One grid cell bound to a Conversation. A tap on the cell exports that thread at once, while
     * a tap on the photo or card toggles its selection in the tracker.
     */
    inner class ConversationViewHolder(
        parent: ViewGroup,
        private val tracker: SelectionTracker<Long>
    ) : RecyclerView.ViewHolder(this@MessagesPickerActivity.layoutInflater.inflate(R.layout.list_item_conversation, parent, false)) {
        private val titleView = itemView.findViewById<TextView>(R.id.title)
        private val snippetView = itemView.findViewById<TextView>(R.id.snippet)
        private val dateView = itemView.findViewById<TextView>(R.id.date)
        private val photoView = itemView.findViewById<ImageView>(R.id.photo)
        private val checkView = itemView.findViewById<View>(R.id.check)
        private val cardView = itemView.findViewById<View>(R.id.card)
        /**
         * Null until bind runs; the click listeners and ItemDetailsLookup read it and do nothing
         * for an unbound holder.
         */
        private var conversation: Conversation? = null

        /**
         * The listeners are set once per holder and read the current conversation field, so they
         * follow rebinding without being replaced.
         */
        init {
            // A single-thread export: processConversations runs, and its COMPLETE state makes the
            // activity return the result and finish.
            itemView.setOnClickListener { _ ->
                conversation?.let { conversation ->
                    viewModel.processConversations(listOf(conversation))
                }
            }
            // Toggles only this thread's id. The tracker observer then starts or ends the action
            // mode and updates its count.
            val selectOnClickListener = View.OnClickListener { _ ->
                conversation?.let { conversation ->
                    if (tracker.isSelected(conversation.id)) {
                        tracker.deselect(conversation.id)
                    } else {
                        tracker.select(conversation.id)
                    }
                }
            }
            photoView.setOnClickListener(selectOnClickListener)
            cardView.setOnClickListener(selectOnClickListener)
        }

        /**
         * Also called again after selection changes, so the check mark and the activated card must
         * be derived here from the tracker's state.
         */
        fun bind(conversation: Conversation?) {
            this.conversation = conversation
            conversation?.let {
                titleView.text = conversation.companionsDisplayName
                snippetView.text = conversation.snippet
                // The date line combines the message count with the thread date, formatted with
                // time, date and year.
                dateView.text = getString(
                    R.string.conversation_data,
                    conversation.messagesCount,
                    DateUtils.formatDateTime(this@MessagesPickerActivity, conversation.date, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE)
                )

                // Square avatar of thumbnailSize pixels, center-cropped and then passed through
                // AvatarTransformation; the contact icon is shown while loading.
                val photoPlaceHolder = AppCompatResources.getDrawable(photoView.context, R.drawable.ic_contact)
                Picasso.get()
                    .load(it.companionsPhotoUri)
                    .placeholder(photoPlaceHolder!!)
                    .resize(thumbnailSize, thumbnailSize)
                    .centerCrop()
                    .transform(AvatarTransformation)
                    .into(photoView)

                // Selection is keyed by thread id, not adapter position, so it survives re-sorting
                // and filtering.
                val selected = tracker.isSelected(conversation.id)
                checkView.visibility = if (selected) View.VISIBLE else View.GONE
                cardView.isActivated = selected
            }
        }

        fun boundConversation(): Conversation? = conversation

    }

    /**
     * Obtained through ViewModelProvider, so loaded conversations, search and sort state outlive
     * configuration changes of the activity.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(
            MessagesViewModel::class.java
        )
    }

    /**
     * Progress overlay, visible while permissions are requested or threads are fetched.
     */
    private val progressView by lazy { findViewById<View>(R.id.fetch) }
    private val permissionsView by lazy { findViewById<View>(R.id.permissions) }
    private val accessView by lazy { findViewById<View>(R.id.access) }
    /**
     * Shown while the search field has focus. Its empty click listener consumes taps so they never
     * reach the list underneath.
     */
    private val contentLocker by lazy { findViewById<View>(R.id.content_locker).also { v -> v.setOnClickListener {  } } }

    /**
     * Overlay shown during export; its empty click listener likewise blocks taps on the list while
     * the result is being built.
     */
    private val processingView by lazy { findViewById<View>(R.id.processing).also { v -> v.setOnClickListener {  } } }

    /**
     * Holds the chosen sort order under KEY_SORT_BY, so it persists across launches.
     */
    private val sortPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    /**
     * Drives the contextual action bar that is shown while at least one thread is selected.
     */
    private val actionModeCallback = object : ActionMode.Callback {
        // Reuses the activity's menu preparation, so the current sort item is checked in the
        // action menu too.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            onPrepareOptionsMenu(menu)
            return true
        }

        // Runs when the user closes the action mode or the observer finishes it on an empty
        // selection. Clearing currentActionMode lets the next selection start a new mode.
        override fun onDestroyActionMode(mode: ActionMode?) {
            tracker.clearSelection()
            currentActionMode = null
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_select_all -> {
                    val selection = mutableListOf<Conversation>()
                    conversationAdapter.items.forEach {
                        if (tracker.isSelected(it.id)) selection.add(it)
                    }
                    viewModel.processConversations(selection)
                    mode.finish()
                }
                R.id.action_select_none -> {
                    val conversations = mutableListOf<Long>()
                    conversationAdapter.items.forEach {
                        conversations.add(it.id)
                    }
                    tracker.setItemsSelected(conversations, true)
                }
                else -> onOptionsItemSelected(item)
            }
            return true
        }

        // The search menu is inflated beside the picker menu, and its search item is then removed,
        // so the action bar in selection mode has no search field.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater?.inflate(R.menu.picker, menu)
            mode.menuInflater?.inflate(R.menu.search, menu)
            menu.removeItem(R.id.menu_search)
            return true
        }
    }
    /**
     * Non-null exactly while the action mode is shown; the selection observer uses it to start
     * only one mode.
     */
    private var currentActionMode: ActionMode? = null

    private val conversationAdapter = ConversationAdapter()
    /**
     * 40 dp converted to pixels, e.g. density 2.75 gives 110 px; lazy because resources are not
     * ready during construction.
     */
    private val thumbnailSize by lazy { (resources.displayMetrics.density * 40.0f).toInt() }

    /**
     * Built in onCreate. onSaveInstanceState, onRestoreInstanceState and the view holders use it
     * after that point.
     */
    private lateinit var tracker: SelectionTracker<Long>

    /**
     * Both permissions are required: READ_SMS for threads and MMS data, READ_CONTACTS for names
     * and photos.
     */
    private val requiredPermissions = arrayOf(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)

    /**
     * Registered at construction, as the Activity Result API requires registration before the
     * activity starts.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { p ->
        val state = viewModel.viewState
        // An empty result map, as when the request is cancelled, is treated like a grant.
        // CONVERSATIONS_VIEW only hides the overlays; onResume then decides whether to fetch after
        // checking the permissions again.
        if (p.isNotEmpty()) {
            if (p.values.all { it }) {
                state.value = ViewState.CONVERSATIONS_VIEW
            } else {
                state.value = ViewState.PERMISSIONS_VIEW
            }
        } else {
            state.value = ViewState.CONVERSATIONS_VIEW
        }
    }

    /**
     * One thread row. The id is the thread id, used as the selection key and in the exported URI,
     * and date is the epoch milliseconds shown and sorted on.
     */
    data class Conversation(
        val id: Long,
        val companionsDisplayName: String,
        val companionsPhotoUri: Uri?,
        val snippet: String?,
        val messagesCount: Int,
        val date: Long,
    )

    /**
     * Lets a caller launch the picker with no input and receive the exported URI, or null when no
     * intent comes back.
     */
    class PickerContract : ActivityResultContract<Void?, Uri?>() {
        override fun createIntent(context: Context, input: Void?) =
            Intent(context, MessagesPickerActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? = intent?.data
    }

    /**
     * Wires the views, the selection tracker and the LiveData observers; the lifecycle methods
     * below rely on tracker being set here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_messages_picker)

        findViewById<Toolbar>(R.id.toolbar).also { toolbar ->
            ViewCompat.setOnApplyWindowInsetsListener(toolbar, BaseActivity.ToolbarInsetsListener())
            setSupportActionBar(toolbar)
            setupActionBar()
        }

        findViewById<RecyclerView>(R.id.list).also { list ->
            ViewCompat.setOnApplyWindowInsetsListener(list, BaseActivity.ListInsetsListener())
            // The column count comes from a resource, so it can vary by screen configuration.
            list.layoutManager = GridLayoutManager(this, list.resources.getInteger(R.integer.columns))
            list.adapter = conversationAdapter
            // The mapped key provider translates ids and positions through the adapter's current
            // list. getPosition returns -1 for an id filtered out of view.
            tracker = SelectionTracker.Builder<Long>(
                "messages_selection",
                list,
                object : ItemKeyProvider<Long>(ItemKeyProvider.SCOPE_MAPPED) {
                    override fun getKey(position: Int): Long = conversationAdapter.items[position].id

                    override fun getPosition(key: Long): Int =
                        conversationAdapter.items.indexOfFirst { it.id == key }
                },
                object : ItemDetailsLookup<Long>() {
                    // Identifies the touched row for the tracker; it returns null when the touch
                    // is outside any child or on a holder with no conversation, so no selection
                    // starts.
                    override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<Long>? {
                        val view = list.findChildViewUnder(e.x, e.y) ?: return null
                        val holder = list.getChildViewHolder(view) as ConversationViewHolder
                        val conversation = holder.boundConversation() ?: return null
                        return object : ItemDetailsLookup.ItemDetails<Long>() {
                            override fun getPosition(): Int = holder.adapterPosition

                            override fun getSelectionKey(): Long = conversation.id
                        }
                    }
                },
                StorageStrategy.createLongStorage()
            ).withSelectionPredicate(
                SelectionPredicates.createSelectAnything()
            ).build()

            // The first change opens the action mode and later ones update its title. When the
            // selection becomes empty the mode is finished, and onDestroyActionMode then clears
            // the tracker and the field.
            tracker.addObserver(object : SelectionTracker.SelectionObserver<Long>() {
                override fun onSelectionChanged() {
                    super.onSelectionChanged()
                    if (currentActionMode == null) {
                        currentActionMode = startSupportActionMode(actionModeCallback)
                    }
                    if (tracker.hasSelection()) {
                        currentActionMode?.title =
                            getString(
                                R.string.selected_messages_count,
                                tracker.selection.size()
                            )
                    } else {
                        currentActionMode?.finish()
                    }
                }
            })
        }

        findViewById<Button>(R.id.help).setOnClickListener {
            UriOpener.open(this, Uri.parse(getString(R.string.help_url)))
        }
        findViewById<Button>(R.id.permission_button).setOnClickListener {
            // Opens the app's system settings when some permission is still denied and the
            // platform does not suggest a rationale for it; otherwise a plain request is made
            // again.
            if (requiredPermissions.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, it) }) {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            } else {
                requestSmsPermissions()
            }
        }

        // Loaded before the observers are attached, so the first adapter update already uses the
        // stored sort, defaulting to newest first.
        viewModel.sortBy.value = sortPreferences.getString(KEY_SORT_BY, PREF_SORT_BY_DATE_NEWER_FIRST)

        // CONVERSATIONS_VIEW hides all three overlays and leaves the list visible.
        viewModel.viewState.observe(this) { state ->
            accessView.visibility = if (state == ViewState.ACCESS_VIEW) View.VISIBLE else View.GONE
            progressView.visibility =
                if (state == ViewState.PERMISSIONS_REQUEST || state == ViewState.CONVERSATIONS_FETCH) View.VISIBLE else View.GONE
            permissionsView.visibility =
                if (state == ViewState.PERMISSIONS_VIEW) View.VISIBLE else View.GONE
        }
        // Each of these three observers rebuilds the adapter list, since changes to data, sort or
        // query all affect what is shown.
        viewModel.conversations.observe(this) { onConversationsChanged() }
        viewModel.sortBy.observe(this) { onConversationsChanged() }
        viewModel.searchQuery.observe(this) { onConversationsChanged() }
        // resultIntent is set before COMPLETE is posted, so it is ready here. The activity returns
        // RESULT_OK with the URI and closes.
        viewModel.processingState.observe(this) { state ->
            processingView.visibility = if (state == ProcessingState.PROCESSING) View.VISIBLE else View.GONE
            if (state == ProcessingState.COMPLETE) {
                viewModel.resultIntent?.let {
                    setResult(RESULT_OK, it)
                    finish()
                }
            }
        }
    }

    /**
     * Sets up the search field: suggestions come from the recent-query provider, and a submitted
     * query reaches onNewIntent as ACTION_SEARCH.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search, menu)

        menu.findItem(R.id.menu_search)?.let { searchItem ->
            val searchView: SearchView = searchItem.actionView as SearchView
            // Tells the focus listener whether focus was lost by a submit or a suggestion click.
            // Only when it is true is the field reverted to the applied query.
            var isNotSubmitted = true
            searchView.setQueryRefinementEnabled(true)
            val searchableInfo =
                (ContextCompat.getSystemService(this, SearchManager::class.java)?.getSearchableInfo(componentName))
            searchView.setSearchableInfo(searchableInfo)
            searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                override fun onSuggestionSelect(position: Int): Boolean = false

                // Takes the suggestion's text column and submits it as if typed, so it goes
                // through the same path to onNewIntent.
                override fun onSuggestionClick(position: Int): Boolean {
                    isNotSubmitted = false
                    val cursor = searchView.suggestionsAdapter.getItem(position) as Cursor
                    searchView.setQuery(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)), true)
                    return true
                }
            })
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false lets the search view deliver the query through onNewIntent
                override fun onQueryTextSubmit(query: String?): Boolean {
                    isNotSubmitted = false
                    searchView.clearFocus()
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean = false
            })
            // Losing focus without submitting restores the last applied query or collapses the
            // field if none is applied, so the text shown always matches the filter in effect. The
            // flag is reset afterwards for the next edit.
            searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
                contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE
                if (isNotSubmitted) {
                    val query = viewModel.searchQuery.value
                    query?.let {
                        searchView.setQuery(query, false)
                    } ?: searchItem.collapseActionView()
                }
                isNotSubmitted = true
            }
            searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {

                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                // Collapsing clears the query, and the searchQuery observer then shows all threads
                // again.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.searchQuery.value = null
                    return true
                }
            })
        }

        return true
    }

    /**
     * The saved selection is restored only when no search is active, then the query is cleared.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (viewModel.searchQuery.value == null) tracker.onRestoreInstanceState(savedInstanceState)
        viewModel.searchQuery.value = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        tracker.onSaveInstanceState(outState)
    }

    /**
     * The search query is recorded for suggestions, then applied by setting searchQuery, which
     * re-filters the list. A missing query becomes an empty string, which filters nothing.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent!!.action) {
            val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
            MessagesSearchSuggestionsProvider.saveQuery(application, query)
            viewModel.searchQuery.value = query
        }
    }

    /**
     * Sort items update the view model, which re-sorts through its observer, and are saved to
     * preferences. Every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val sortBy = when (item.itemId) {
            R.id.action_date_newer_first -> PREF_SORT_BY_DATE_NEWER_FIRST
            R.id.action_date_older_first -> PREF_SORT_BY_DATE_OLDER_FIRST
            R.id.action_companion_name_asc -> PREF_SORT_BY_COMPANION_NAME_ASC
            R.id.action_companion_name_desc -> PREF_SORT_BY_COMPANION_NAME_DESC
            else -> null
        }
        sortBy?.let {
            viewModel.sortBy.value = sortBy
            sortPreferences.edit().putString(KEY_SORT_BY, sortBy).apply()
            item.isChecked = true
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Checks the menu item for the current sort. An unknown value maps to id 0, findItem returns
     * null and nothing is checked.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val id = when (viewModel.sortBy.value) {
            PREF_SORT_BY_COMPANION_NAME_ASC -> R.id.action_companion_name_asc
            PREF_SORT_BY_COMPANION_NAME_DESC -> R.id.action_companion_name_desc
            PREF_SORT_BY_DATE_OLDER_FIRST -> R.id.action_date_older_first
            PREF_SORT_BY_DATE_NEWER_FIRST -> R.id.action_date_newer_first
            else -> 0
        }
        menu.findItem(id)?.isChecked = true
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Skipped entirely when access is restricted (ACCESS_VIEW).
     */
    override fun onResume() {
        super.onResume()
        if (viewModel.viewState.value != ViewState.ACCESS_VIEW) {
            // Fetches only once: not while a fetch runs and not when conversations are already
            // loaded, which they stay across configuration changes.
            if (
                hasReadPermissions() &&
                viewModel.viewState.value != ViewState.CONVERSATIONS_FETCH &&
                viewModel.conversations.value == null
            ) {
                viewModel.fetchConversations()
            }
            // The state checks keep resume from asking again while a request is pending or after a
            // denial has shown the permissions view.
            if (!hasReadPermissions() &&
                viewModel.viewState.value != ViewState.PERMISSIONS_REQUEST &&
                viewModel.viewState.value != ViewState.PERMISSIONS_VIEW
            ) {
                requestSmsPermissions()
            }
        }
    }

    private fun onConversationsChanged() {
        conversationAdapter.update()
    }

    /**
     * True only when every entry of requiredPermissions is granted.
     */
    private fun hasReadPermissions() = requiredPermissions.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Setting PERMISSIONS_REQUEST first shows the progress overlay and keeps onResume from
     * starting a second request.
     */
    private fun requestSmsPermissions() {
        viewModel.viewState.value = ViewState.PERMISSIONS_REQUEST
        permissionLauncher.launch(requiredPermissions)
    }

    /**
     * Selects the overlay: ACCESS_VIEW shows the access view, PERMISSIONS_REQUEST and
     * CONVERSATIONS_FETCH the progress view, PERMISSIONS_VIEW the permissions view,
     * CONVERSATIONS_VIEW none.
     */
    enum class ViewState {
        ACCESS_VIEW,
        PERMISSIONS_REQUEST,
        PERMISSIONS_VIEW,
        CONVERSATIONS_FETCH,
        CONVERSATIONS_VIEW
    }

    /**
     * Export lifecycle: PROCESSING shows the blocking overlay and COMPLETE makes the activity
     * return the result.
     */
    enum class ProcessingState {
        IDLE,
        PROCESSING,
        COMPLETE
    }

    /**
     * Content provider for recent search suggestions; its authority string comes from a resource,
     * so the provider and saveQuery use the same one.
     */
    class MessagesSearchSuggestionsProvider : BaseContentProvider() {

        companion object {

            fun getAuthority(context: Context?) =
                context?.getString(R.string.message_search_provider_authority)

            /**
             * Stores a submitted query through BaseContentProvider.saveRecentQuery under this
             * provider's authority.
             */
            fun saveQuery(context: Context, query: String) {
                BaseContentProvider.saveRecentQuery(context, getAuthority(context)!!, query)
            }
        }

        /**
         * The authority is set up before the base onCreate runs.
         */
        override fun onCreate(): Boolean {
            setupAuthority(getAuthority(context)!!)
            return super.onCreate()
        }

    }

    /**
     * Owns all picker state and does the provider I/O; the queries run on Dispatchers.IO and
     * LiveData is written only from the main-thread coroutine.
     */
    class MessagesViewModel(val app: Application) : AndroidViewModel(app) {
        var resultIntent: Intent? = null
        /**
         * Starts in ACCESS_VIEW when the restriction preference "sourceMessages" is true,
         * otherwise in CONVERSATIONS_VIEW.
         */
        val viewState = MutableLiveData(
            if (PrintHand.getRestrictionPreferences().getBoolean("sourceMessages", false)) ViewState.ACCESS_VIEW else ViewState.CONVERSATIONS_VIEW
        )
        /**
         * Null until the first fetch completes; onResume uses null to mean "not yet loaded".
         */
        val conversations = MutableLiveData<List<Conversation>>()
        val sortBy = MutableLiveData<String?>()
        val searchQuery = MutableLiveData<String?>()
        val processingState = MutableLiveData(ProcessingState.IDLE)

        /**
         * Shows the overlay, builds the URI off the main thread, stores the intent and then
         * signals COMPLETE. The activity's observer depends on this order.
         */
        fun processConversations(conversations: List<Conversation>) {
            viewModelScope.launch {
                processingState.value = ProcessingState.PROCESSING
                resultIntent = Intent().setData(withContext(Dispatchers.IO) { exportConversations(conversations) })
                processingState.value = ProcessingState.COMPLETE
            }
        }

        /**
         * The list is filled on the IO dispatcher and published whole on the main thread, so
         * observers never see a partial list.
         */
        fun fetchConversations() {
            viewModelScope.launch {
                viewState.value = ViewState.CONVERSATIONS_FETCH
                val list = ArrayList<Conversation>()
                withContext(Dispatchers.IO) { loadConversations(list) }
                conversations.value = list
                viewState.value = ViewState.CONVERSATIONS_VIEW
            }
        }

        // Builds the result uri that refers to the selected conversation threads
        private fun exportConversations(conversations: List<Conversation>): Uri =
            conversationsUri.buildUpon().apply {
                // One parameter per thread, e.g. ids 5 and 9 give "?thread_id=5&thread_id=9" on
                // the conversations URI.
                conversations.forEach { appendQueryParameter("thread_id", it.id.toString()) }
            }.build()

        // Reads the conversation threads together with their companions' names and photos
        private fun loadConversations(conversations: MutableList<Conversation>) {
            // On any exception the error is reported and the threads added so far stay in the
            // list.
            val resolver = app.contentResolver
            try {
                val addresses = mutableMapOf<String, String>()
                // Maps canonical address ids to addresses, which thread rows reference through
                // recipient_ids.
                resolver.query(canonicalAddressesUri, arrayOf("_id", "address"), null, null, null)?.use { cursor ->
                    while (cursor.moveToNext()) {
                        addresses[cursor.getString(0)] = cursor.getString(1)
                    }
                }
                resolver.query(threadsUri, arrayOf("_id", "recipient_ids", "snippet", "message_count", "date"), null, null, null)?.use { cursor ->
                    val idIndex = cursor.getColumnIndex("_id")
                    val recipientsIndex = cursor.getColumnIndex("recipient_ids")
                    val snippetIndex = cursor.getColumnIndex("snippet")
                    val countIndex = cursor.getColumnIndex("message_count")
                    val dateIndex = cursor.getColumnIndex("date")
                    while (cursor.moveToNext()) {
                        // recipient_ids holds space-separated address ids, e.g. "3 7" becomes two
                        // companions. Ids with no address are dropped, and each address is
                        // resolved to a contact name and lookup key.
                        val companions = cursor.getString(recipientsIndex).orEmpty().split(" ")
                            .mapNotNull { addresses[it] }
                            .map { findContact(resolver, it) }
                        // The photo comes from the first companion with a contact lookup key.
                        // Without one the URI is null, and the holder then shows the placeholder.
                        val lookupKey = companions.firstNotNullOfOrNull { it.second }
                        // Names are joined with ", ", the joinToString default. A missing name
                        // adds an empty entry, and a thread with no companions gets an empty name.
                        conversations.add(
                            Conversation(
                                cursor.getLong(idIndex),
                                companions.joinToString { it.first.orEmpty() },
                                lookupKey?.let { Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, it) },
                                cursor.getString(snippetIndex),
                                cursor.getInt(countIndex),
                                cursor.getLong(dateIndex)
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                CrashReporter.report(e)
            }
        }

        // Returns the contact's display name and lookup key for a phone number or e-mail address
        internal fun findContact(resolver: ContentResolver, address: String): Pair<String?, String?> {
            try {
                // Phone numbers are compared with PHONE_NUMBERS_EQUAL, which tolerates formatting
                // differences, while e-mail addresses must match exactly.
                resolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    arrayOf("display_name", "lookup"),
                    "(PHONE_NUMBERS_EQUAL(data1,?) AND mimetype=?) OR (data1=? AND mimetype=?)",
                    arrayOf(address, "vnd.android.cursor.item/phone_v2", address, "vnd.android.cursor.item/email_v2"),
                    null
                )?.use { cursor ->
                    val nameIndex = cursor.getColumnIndex("display_name")
                    val lookupIndex = cursor.getColumnIndex("lookup")
                    // Only the first matching row is used.
                    if (cursor.moveToNext()) {
                        return cursor.getString(nameIndex) to cursor.getString(lookupIndex)
                    }
                }
            } catch (e: Exception) {
                CrashReporter.report(e)
            }
            // No match, an empty or null cursor, or a failure returns the raw address as the name
            // and no lookup key.
            return address to null
        }

        // Type 137 marks the sender's address of an MMS
        internal fun queryMmsSender(resolver: ContentResolver, messageId: Long): String? {
            try {
                // Reads the address rows of the given message id through the version-appropriate
                // addr URI.
                resolver.query(
                    addrUriForMessage(messageId),
                    arrayOf("address", "charset"),
                    "type=?",
                    arrayOf("137"),
                    null
                )?.use { cursor ->
                    val addressIndex = cursor.getColumnIndex("address")
                    val charsetIndex = cursor.getColumnIndex("charset")
                    if (cursor.moveToNext()) {
                        // The address is re-decoded from ISO-8859-1 bytes using the row's charset.
                        return cursor.getString(addressIndex)?.let { decodeAddress(it, cursor.getInt(charsetIndex)) }
                    }
                }
            } catch (e: Exception) {
                CrashReporter.report(e)
            }
            // Null when no sender row exists or the query fails.
            return null
        }

        // Returns the joined text parts and the decoded image parts of an MMS
        internal fun queryMmsParts(resolver: ContentResolver, messageId: Long): Pair<String, List<Bitmap>?> {
            try {
                // Reads every part of the message; rows are handled one by one by content type.
                resolver.query(
                    partUriForMessage(messageId),
                    arrayOf("_id", "ct", "text", "chset", "_data"),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    val texts = ArrayList<String>()
                    val images = ArrayList<Bitmap>()
                    val idIndex = cursor.getColumnIndex("_id")
                    val typeIndex = cursor.getColumnIndex("ct")
                    val textIndex = cursor.getColumnIndex("text")
                    val charsetIndex = cursor.getColumnIndex("chset")
                    while (cursor.moveToNext()) {
                        // Parts without a content type are skipped, and so are text parts without
                        // text and types other than text or image.
                        val contentType = cursor.getString(typeIndex) ?: continue
                        if (contentType.startsWith("text/")) {
                            val text = cursor.getString(textIndex) ?: continue
                            texts.add(decodeText(text, cursor.getInt(charsetIndex)))
                        } else if (contentType.startsWith("image/")) {
                            // Image bytes are streamed from the part's own URI by id. Undecodable
                            // images are skipped.
                            resolver.openInputStream(ContentUris.withAppendedId(partUri, cursor.getLong(idIndex)))?.use { stream ->
                                BitmapFactory.decodeStream(stream)?.let { images.add(it) }
                            }
                        }
                    }
                    // Text parts are joined with newlines. The image list is empty, not null, when
                    // the query succeeded without images.
                    return texts.joinToString("\n") to images
                }
            } catch (e: Exception) {
                CrashReporter.report(e)
            }
            // Null images signal that no cursor was returned or that the query failed.
            return "" to null
        }

        // Re-decodes the value with the MMS charset (MIBenum), 0 means unspecified
        private fun decode(value: String, sourceCharset: Charset, charset: Int): String {
            // For any other value the string is turned back into bytes with sourceCharset and read
            // again in the target charset, e.g. charset 4 reads UTF-8 bytes as ISO-8859-1; an
            // unlisted value falls back to UTF-8.
            if (charset == 0) return value
            val bytes = value.toByteArray(sourceCharset)
            return String(
                bytes,
                when (charset) {
                    3 -> Charsets.US_ASCII
                    4 -> Charsets.ISO_8859_1
                    1015 -> Charsets.UTF_16
                    else -> Charsets.UTF_8
                }
            )
        }

        /**
         * Addresses are rebuilt from ISO-8859-1 bytes.
         */
        private fun decodeAddress(value: String, charset: Int) = decode(value, Charsets.ISO_8859_1, charset)

        /**
         * Text parts are rebuilt from UTF-8 bytes.
         */
        private fun decodeText(value: String, charset: Int) = decode(value, Charsets.UTF_8, charset)
    }

    /**
     * Sort values stored in preferences and compared in the adapter, plus the provider URIs used
     * by the view model.
     */
    companion object {
        private const val KEY_SORT_BY = "messages_picker_sort_by"
        private const val PREF_SORT_BY_DATE_NEWER_FIRST = "date_newer_first"
        private const val PREF_SORT_BY_DATE_OLDER_FIRST = "date_older_first"
        private const val PREF_SORT_BY_COMPANION_NAME_ASC = "companion_name_asc"
        private const val PREF_SORT_BY_COMPANION_NAME_DESC = "companion_name_desc"

        /**
         * Queried with simple=true and the columns named in loadConversations.
         */
        private val threadsUri: Uri =
            Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true")
                .build()
        private val canonicalAddressUri: Uri = Uri.parse("content://mms-sms/canonical-address")
        private val canonicalAddressesUri: Uri = Uri.parse("content://mms-sms/canonical-addresses")
        private val conversationsUri: Uri = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI
        /**
         * The platform constant is used from Q on, and the same path is given literally below
         * that.
         */
        private val partUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Telephony.Mms.Part.CONTENT_URI
        } else {
            Uri.parse("content://mms/part")
        }

        /**
         * From R the platform helper builds the URI; older versions append the id and "addr" to
         * the MMS URI.
         */
        private fun addrUriForMessage(messageId: Long): Uri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Telephony.Mms.Addr.getAddrUriForMessage(messageId.toString())
            } else {
                Telephony.Mms.CONTENT_URI.buildUpon().appendPath(messageId.toString())
                    .appendPath("addr").build()
            }

        /**
         * Same version split as addrUriForMessage, ending in "part".
         */
        private fun partUriForMessage(messageId: Long): Uri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Telephony.Mms.Part.getPartUriForMessage(messageId.toString())
            } else {
                Telephony.Mms.CONTENT_URI.buildUpon().appendPath(messageId.toString())
                    .appendPath("part").build()
            }
    }
}
