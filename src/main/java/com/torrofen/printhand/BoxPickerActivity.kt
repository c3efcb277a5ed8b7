/*
 * Lets the user sign in to Box with an OAuth authorization-code flow, browse folders or search
 * results in a grid, and pick a file that is downloaded into the external cache and handed back to
 * the caller as a file URI plus MIME type. The activity only renders and forwards events.
 * PickerViewModel holds sign-in, navigation, loading and download state as LiveData, keeps tokens,
 * the current folder and the back stack in default shared preferences, and calls the Box REST
 * endpoints with OkHttp on IO dispatchers. The OAuth redirect comes back through onNewIntent, and
 * the code is exchanged only if the saved random state matches. ItemAdapter shows a null go-back
 * row, folders and files, and PickerContract lets other screens launch the picker and read its
 * result.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.core.view.MenuCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.torrofen.CrashReporter as ErrorLog
import com.torrofen.printhandutils.ServiceHosts
import net.TlsSetup
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import androidx.preference.PreferenceManager
import util.UriOpener

/**
 * Views are looked up lazily, so each lookup runs after setContentView in onCreate. State that
 * must survive a rotation lives in PickerViewModel, not in fields here.
 */
class BoxPickerActivity : BaseActivity() {
    /**
     * Holds the indefinite error snackbar while viewState is ERROR, so repeated ERROR emissions do
     * not stack snackbars and leaving ERROR can dismiss it.
     */
    private var snackbar: Snackbar? = null
    /**
     * Kept so that sign-out can collapse an open search before the view model clears its state.
     */
    private var searchMenuItem: MenuItem? = null
    private val refreshLayout by lazy { findRefreshLayout() }
    private val listView by lazy { findListView() }
    private val loginButtonView by lazy { findLoginButton() }
    private val progressView by lazy { findProgressView() }
    private val progressLinearView by lazy { findProgressLinearView() }
    private val progressFullSizeView by lazy { findProgressFullSizeView() }
    /**
     * Overlay shown while the search field has focus. Registering a no-op click listener makes it
     * clickable, so it absorbs taps meant for the list beneath.
     */
    private val contentLocker by lazy { createContentLocker() }
    /**
     * Created eagerly, unlike the views, because the span-size lookup set up in onCreate reads its
     * items.
     */
    private val adapter = ItemAdapter()
    /**
     * ViewModelProvider returns the same PickerViewModel across configuration changes, so the
     * folder stack, tokens and loads in flight survive a rotation.
     */
    private val viewModel by lazy { createViewModel() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ph_activity_file_picker)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, BaseActivity.ToolbarInsetsListener())
        setSupportActionBar(toolbar)
        setupViews()
        loginButtonView.setOnClickListener { c -> onLoginClicked(c) }
        refreshLayout.apply {
            ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.ListInsetsListener())
            setOnRefreshListener { onRefresh() }
        }
        listView.apply {
            // The column count comes from a resource, so it can differ between screen
            // configurations.
            layoutManager = GridLayoutManager(this@BoxPickerActivity, resources.getInteger(R.integer.ph_number_columns)).also { manager ->
                manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // A null item is the go-back row and spans the whole row. Folders and files
                    // take one cell each.
                    override fun getSpanSize(position: Int): Int = if (this@BoxPickerActivity.adapter.items[position] == null) manager.spanCount else 1
                }
            }
            adapter = this@BoxPickerActivity.adapter
        }
        // Back first goes up one folder. goBack returns false both when the stack is empty and
        // while viewState is not IDLE, and in either case the callback is passed to
        // removeBackCallback.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!viewModel.goBack(listView)) removeBackCallback(this)
            }
        })
        // On recreation, an active search is dropped: onListViewAttached clears it and pops back
        // to the folder the search was opened from. This runs before the observers attach, so they
        // receive the restored folder as their first value.
        if (savedInstanceState != null) viewModel.onListViewAttached(listView)
        // LiveData replays its latest value to each new observer, so these five registrations also
        // paint the initial state once the activity starts.
        viewModel.authState.observe(this) { s -> onAuthStateChanged(s) }
        viewModel.currentFolder.observe(this) { c -> onCurrentFolderChanged(c) }
        viewModel.items.observe(this) { i -> onItemsChanged(i) }
        viewModel.loadingToken.observe(this) { t -> onLoadingTokenChanged(t) }
        viewModel.viewState.observe(this) { vs -> onViewStateChanged(vs) }
    }

    /**
     * Inflates the picker menu, wires the search action view and checks the sort item that matches
     * the stored sort order.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var lastSelectedItemId: Int
        MenuCompat.setGroupDividerEnabled(menu, true)
        menuInflater.inflate(R.menu.ph_picker, menu)
        menu.findItem(R.id.search)?.let { searchItem ->
            searchMenuItem = searchItem
            val searchView = searchItem.actionView as SearchView
            // Shared by reference with the suggestion and query-text listeners and with
            // onSearchFocusChanged, which reads it and then resets it to true on every focus
            // change.
            val notSubmitted = Ref.BooleanRef().apply { element = true }
            searchView.apply {
                isQueryRefinementEnabled = true
                val searchManager = ContextCompat.getSystemService(this@BoxPickerActivity, SearchManager::class.java)
                // getSystemService can return null, in which case null searchable info is passed
                // to the view.
                setSearchableInfo(searchManager?.getSearchableInfo(componentName))
                setOnSuggestionListener(SuggestionClickListener(this, notSubmitted))
                setOnQueryTextListener(QueryTextListener(notSubmitted, this))
            }
            // On each focus change the locker overlay is toggled, and the field is restored or
            // collapsed unless the shared flag was cleared.
            searchView.setOnQueryTextFocusChangeListener { v, hasFocus -> onSearchFocusChanged(notSubmitted, searchItem, searchView, v, hasFocus) }
            searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean = true
                // Collapsing the search view ends an active search and returns to the folder the
                // search started from.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.onListViewAttached(listView)
                    return true
                }
            })
        }
        // Maps the persisted sort key to its menu id. An unknown key gives -1, findItem then
        // returns null and no item is checked.
        lastSelectedItemId = when (viewModel.sortOrder) {
            "title_asc" -> R.id.sort_title_asc
            "title_desc" -> R.id.sort_title_desc
            "modify_older_first" -> R.id.sort_modify_older_first
            "modify_newer_first" -> R.id.sort_modify_newer_first
            else -> -1
        }
        menu.findItem(lastSelectedItemId)?.isChecked = true
        // Hides every menu entry, search and sort included, unless signed in. Each call of
        // onCreateOptionsMenu adds another observer bound to the new menu.
        viewModel.authState.observe(this) { state -> updateMenuVisibility(menu, state) }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Handles two intents delivered to the running activity: the OAuth redirect and a submitted
     * search.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The redirect is accepted only with the configured scheme and only when its state
        // parameter equals the value startOAuth stored. The stored value is removed once it
        // matches, so the same redirect cannot start a second exchange.
        if (intent?.action == Intent.ACTION_VIEW && intent.data?.scheme == getString(R.string.ph_box_redirect_scheme)) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val expectedState = prefs.getString("box_oauth_state", null)
            if (expectedState != null && intent.data?.getQueryParameter("state") == expectedState) {
                prefs.edit { remove("box_oauth_state") }
                intent.data?.getQueryParameter("code")?.let { code -> viewModel.exchangeCode(code) }
            }
        }
        if (intent?.action == Intent.ACTION_SEARCH) {
            // A missing query becomes an empty string, which is still remembered for suggestions
            // and searched for.
            val query = intent.getStringExtra(SearchManager.QUERY).orEmpty()
            BoxSearchSuggestionsProvider.remember(application, query)
            viewModel.apply {
                // Any open search is closed first, so the new search is pushed on top of the real
                // folder and not on top of earlier results.
                onListViewAttached(listView)
                openSearch(query, listView)
            }
        }
    }

    /**
     * Each sort item stores its key through setSortOrder, which also re-sorts the items already
     * shown, and then marks itself checked.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.sign_out -> {
            // Sign-out runs only after the user confirms it in a dialog.
            com.google.android.material.dialog.MaterialAlertDialogBuilder(this).setTitle(R.string.ph_sign_out).setMessage(R.string.ph_are_your_sure_signout).setPositiveButton(R.string.ph_yes) { _, _ -> onSignOutConfirmed() }
                .setNegativeButton(R.string.ph_no, null).show()
            true
        }
        R.id.sort_modify_older_first -> {
            viewModel.setSortOrder("modify_older_first")
            item.isChecked = true
            true
        }
        R.id.sort_modify_newer_first -> {
            viewModel.setSortOrder("modify_newer_first")
            item.isChecked = true
            true
        }
        R.id.sort_title_desc -> {
            viewModel.setSortOrder("title_desc")
            item.isChecked = true
            true
        }
        R.id.sort_title_asc -> {
            viewModel.setSortOrder("title_asc")
            item.isChecked = true
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun findRefreshLayout(): SwipeRefreshLayout = findViewById(R.id.refresh)
    private fun findListView(): RecyclerView = findViewById(R.id.list)
    private fun findLoginButton(): View = findViewById(R.id.login)
    private fun findProgressView(): View = findViewById(R.id.progress)
    private fun findProgressLinearView(): View = findViewById(R.id.progress_linear)
    /**
     * The no-op click listener makes the full-size progress view clickable, so taps during a
     * download do not reach the list.
     */
    private fun findProgressFullSizeView(): View =
        findViewById<View>(R.id.progress_full_size).apply { setOnClickListener { view -> onNoticeClick(view) } }

    private fun createContentLocker(): View =
        findViewById<View>(R.id.content_locker).apply { setOnClickListener { view -> onContentLockerClick(view) } }

    private fun onContentLockerClick(view: View?) = Unit
    private fun onNoticeClick(view: View?) = Unit

    private fun createViewModel(): PickerViewModel = ViewModelProvider(this)[PickerViewModel::class.java]

    private fun onLoginClicked(view: View?) {
        viewModel.startOAuth(this)
    }

    /**
     * Pull-to-refresh reloads the current folder from the network. With no current folder nothing
     * happens.
     */
    private fun onRefresh() {
        viewModel.currentFolder.value?.let { current -> viewModel.loadFolder(current) }
    }

    /**
     * For each of the three states exactly one of list, login button and spinner is visible. A
     * null state hides all three.
     */
    private fun onAuthStateChanged(state: AuthState?) {
        refreshLayout.visibility = if (state == AuthState.SIGNED_IN) View.VISIBLE else View.GONE
        loginButtonView.visibility = if (state == AuthState.NOT_SIGNED_IN) View.VISIBLE else View.GONE
        progressView.visibility = if (state == AuthState.IN_PROCESSING) View.VISIBLE else View.GONE
    }

    private fun onCurrentFolderChanged(current: ItemFolder?) {
        // A null folder, the root (stored with an empty name) and a search pseudo-folder (also
        // empty-named) all show the app_home string as the title.
        title = if (current?.name.isNullOrEmpty()) getString(R.string.app_home) else current?.name
        refreshLayout.isEnabled = current != null
    }

    /**
     * Copies the new list into the adapter's own ArrayList and redraws everything, with no
     * diffing.
     */
    private fun onItemsChanged(items: List<Any?>) {
        adapter.items.clear()
        adapter.items.addAll(items)
        adapter.notifyDataSetChanged()
    }

    /**
     * A non-null token means a load is running. For example, a pull-to-refresh sets isRefreshing,
     * loadFolder sets a token, the spinner stays and the linear bar stays hidden. A load started
     * by opening a folder shows the linear bar and disables pull-to-refresh until the token goes
     * null.
     */
    private fun onLoadingTokenChanged(token: String?) {
        refreshLayout.apply {
            // Keeps the swipe spinner only while a load is still in flight.
            isRefreshing = isRefreshing && token != null
            // Pull-to-refresh is allowed only with a folder, and only when nothing is loading or
            // the running load was started by a pull.
            isEnabled = viewModel.currentFolder.value != null && (isRefreshing || token == null)
        }
        progressLinearView.visibility = if (token == null || refreshLayout.isRefreshing) View.GONE else View.VISIBLE
    }

    /**
     * Maps the download state to the UI: full-size progress for PROCESSING, a retry snackbar for
     * ERROR, and finishing with the result for DONE.
     */
    private fun onViewStateChanged(state: UiState?) {
        progressFullSizeView.visibility = if (state == UiState.PROCESSING) View.VISIBLE else View.GONE
        if (state == UiState.ERROR && snackbar == null) {
            val snackbarLocal = Snackbar.make(progressFullSizeView, R.string.ph_file_upload_error, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ph_retry) { onRetryClicked() }
            snackbarLocal.show()
            snackbar = snackbarLocal
        }
        if (state != UiState.ERROR && snackbar != null) {
            snackbar?.dismiss()
            snackbar = null
        }
        // onFilePicked sets pendingResult just before DONE, so the caller receives RESULT_OK with
        // that intent's URI and MIME type.
        if (state == UiState.DONE && viewModel.pendingResult != null) {
            setResult(RESULT_OK, viewModel.pendingResult)
            finish()
        }
    }

    private fun onRetryClicked() {
        // Setting IDLE first makes the observer dismiss the snackbar. The failed file is then
        // downloaded again.
        viewModel.viewState.value = UiState.IDLE
        viewModel.retryFile?.let { file -> viewModel.downloadFile(file) }
    }

    /**
     * While the flag is still true, a focus change restores the field: with no active search the
     * action view collapses, otherwise it shows the active query again without submitting it. The
     * flag is reset to true afterwards, so clearing it skips only one focus change.
     */
    private fun onSearchFocusChanged(isNotSubmitted: Ref.BooleanRef, searchItem: MenuItem, searchView: SearchView, focusedView: View?, hasFocus: Boolean) {
        contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE
        if (isNotSubmitted.element) {
            if (viewModel.searchQuery == null) searchItem.collapseActionView() else searchView.setQuery(viewModel.searchQuery, false)
        }
        isNotSubmitted.element = true
    }

    private fun updateMenuVisibility(menu: Menu, state: AuthState?) {
        for (i in 0 until menu.size()) menu.getItem(i).isVisible = state == AuthState.SIGNED_IN
    }

    /**
     * Collapsing first makes the collapse listener end any search through onListViewAttached, and
     * then signOut clears all state.
     */
    private fun onSignOutConfirmed() {
        searchMenuItem?.collapseActionView()
        viewModel.signOut()
    }

    /**
     * IN_PROCESSING covers the token exchange after the OAuth redirect.
     */
    enum class AuthState {
        NOT_SIGNED_IN,
        IN_PROCESSING,
        SIGNED_IN,
    }

    /**
     * Tracks a single file download. goBack works only in IDLE.
     */
    enum class UiState {
        IDLE,
        PROCESSING,
        DONE,
        ERROR,
    }

    /**
     * Id "0" is the root. A search is represented by an empty-named pseudo-folder whose id holds
     * the query text. Equality is by identity because this is a plain class.
     */
    class ItemFolder(val name: String, val date: Long, val id: String)
    /**
     * Owns all picker state so that it survives configuration changes. Navigation goes through
     * openFolder, goBack and setCurrentFolder, listings come from loadFolder and fetchItems, and
     * downloads go through downloadFile, each reporting back through its LiveData fields.
     */
    class PickerViewModel(app: Application) : AndroidViewModel(app) {
        /**
         * Set only when a download succeeds, and read by the activity when viewState becomes DONE.
         */
        var pendingResult: Intent? = null
        /**
         * The last file passed to downloadFile, downloaded again when the user taps retry.
         */
        var retryFile: ItemFile? = null
        private val application = app
        private val httpClient = TlsSetup.enableTls(OkHttpClient.Builder()).build()
        private val clientId = application.getString(R.string.ph_box_client_id)
        private val clientSecret = application.getString(R.string.ph_box_client_secret)
        private val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        /**
         * Folders above the current one, restored from preferences so that the navigation depth
         * survives process death. Entries can be null because currentFolder.value is pushed as it
         * is.
         */
        private val folderStack = ArrayDeque(loadFolderStack())
        /**
         * Saved RecyclerView hierarchy state, keyed by the folder object that was current when a
         * child was opened. Keys compare by identity, and goBack pops that same instance, so the
         * lookup finds it.
         */
        private val scrollStates = mutableMapOf<Any?, SparseArray<Parcelable>>()
        /**
         * True while a search pseudo-folder is on top. It switches fetchItems to the search
         * endpoint and turns off caching, persisting and the go-back row.
         */
        private var isSearchActive = false
        var searchQuery: String? = null
            private set
        /**
         * Counts as signed in at start only if both tokens are stored. There is no check against
         * the server.
         */
        val authState: MutableLiveData<AuthState> = MutableLiveData(
            if (getRefreshToken() != null && loadAccessToken() != null) AuthState.SIGNED_IN else AuthState.NOT_SIGNED_IN
        )
        val currentFolder = MutableLiveData(loadCurrentFolder())
        val loadingToken = MutableLiveData<String?>(null)
        /**
         * Kotlin runs property initializers in order, so authState, currentFolder and loadingToken
         * must be declared above this. buildItems reads the first two and may start a load that
         * writes loadingToken.
         */
        val items: MutableLiveData<List<Any?>> = MutableLiveData(
            if (authState.value == AuthState.SIGNED_IN) buildItems(currentFolder.value) else emptyList<Any?>()
        )
        val viewState = MutableLiveData<UiState>(UiState.IDLE)
        /**
         * Read from preferences on every access, with title_asc as the default.
         */
        val sortOrder: String?
            get() = prefs.getString("box_picker_sort_by", "title_asc")

        /**
         * Stores a fresh random state in preferences and hands the authorize URL, carrying that
         * state, to UriOpener. The redirect later returns through onNewIntent, which checks the
         * state.
         */
        fun startOAuth(activity: Activity) {
            val state = UUID.randomUUID().toString()
            prefs.edit { putString("box_oauth_state", state) }
            val uri = ServiceHosts.url("https://www.box.com/api/oauth2/authorize?response_type=code").toUri().buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("state", state)
                .build()
            UriOpener.open(activity, uri)
        }

        /**
         * Despite its name, this only ends an active search: it clears the search fields and pops
         * the pseudo-folder. isSearchActive is cleared before goBack, so setCurrentFolder persists
         * the real folder that is popped.
         */
        fun onListViewAttached(listView: RecyclerView) {
            if (isSearchActive) {
                isSearchActive = false
                searchQuery = null
                goBack(listView)
            }
        }

        /**
         * Pushes the current folder, saves the list's scroll position under it, then switches.
         * setCurrentFolder serves cached items or starts a load.
         */
        fun openFolder(folder: ItemFolder, listView: RecyclerView) {
            folderStack.addLast(currentFolder.value)
            val parcelable = SparseArray<Parcelable>().also { listView.saveHierarchyState(it) }
            scrollStates[currentFolder.value] = parcelable
            setCurrentFolder(folder)
        }

        /**
         * The flags are set before openFolder, so setCurrentFolder skips persisting, buildItems
         * adds no go-back row and fetchItems receives the query as the folder id.
         */
        fun openSearch(query: String, listView: RecyclerView) {
            isSearchActive = true
            searchQuery = query
            openFolder(ItemFolder("", 0L, query), listView)
        }

        /**
         * Returns true only when a folder was popped, and refuses while a download is processing,
         * failed or done.
         */
        fun goBack(listView: RecyclerView): Boolean {
            if (viewState.value == UiState.IDLE && folderStack.isNotEmpty()) {
                setCurrentFolder(folderStack.removeLast())
                // Restores the scroll position saved when the popped folder was left. remove drops
                // the entry, so it is used only once.
                scrollStates.remove(currentFolder.value)?.let { listView.restoreHierarchyState(it) }
                return true
            }
            return false
        }

        /**
         * Exchanges the authorization code for tokens on IO, then switches to Main for onSignedIn.
         * optString returns "" for missing keys, so a response without either token fails like an
         * HTTP error. Every failure is reported and resets the state to NOT_SIGNED_IN.
         */
        fun exchangeCode(code: String) {
            authState.value = AuthState.IN_PROCESSING
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val request = Request.Builder()
                        .url(ServiceHosts.url("https://www.box.com/api/oauth2/token"))
                        .post(
                            FormBody.Builder()
                                .add("grant_type", "authorization_code")
                                .add("client_id", clientId)
                                .add("client_secret", clientSecret)
                                .add("code", code)
                                .build()
                        )
                        .build()
                    httpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
                        val body = response.body ?: throw Exception("Response body is null")
                        val json = JSONObject(body.string())
                        val refresh = json.optString("refresh_token")
                        val access = json.optString("access_token")
                        if (refresh.isEmpty() || access.isEmpty()) throw Exception("Response json $json")
                        withContext(Dispatchers.Main) { onSignedIn(refresh, access) }
                    }
                } catch (e: Exception) {
                    ErrorLog.report(e)
                    withContext(Dispatchers.Main) { onSignedOut() }
                }
            }
        }

        /**
         * Clears stored tokens and navigation, the in-memory state and the shared folder cache.
         * The cache lives in the companion, so without clearing it the next sign-in would see the
         * previous listings.
         */
        fun signOut() {
            saveRefreshToken(null)
            saveAccessToken(null)
            folderStack.clear()
            scrollStates.clear()
            saveFolderStack(emptyList())
            currentFolder.value = null
            saveCurrentFolder(null)
            authState.value = AuthState.NOT_SIGNED_IN
            items.value = emptyList()
            loadingToken.value = null
            folderCache.clear()
        }

        /**
         * Each load gets a random token in loadingToken. fetchItems does the network work on IO,
         * while the completion runs on the main dispatcher of viewModelScope.
         */
        fun loadFolder(folder: ItemFolder) {
            val token = UUID.randomUUID().toString()
            loadingToken.value = token
            viewModelScope.launch {
                val list = try { fetchItems(folder.id) } catch (e: Exception) { null }
                // Results of a load that was superseded by a newer one are dropped
                if (loadingToken.value == token) {
                    // On a failed fetch the shown items stay as they were and only the token is
                    // cleared, so the spinner stops without an error message.
                    if (list != null) {
                        // Search results are not cached, because a pseudo-folder id is query text,
                        // not a folder id.
                        if (!isSearchActive) folderCache[folder.id] = list
                        items.value = applySortAndFilter(list)
                    }
                    loadingToken.value = null
                }
            }
        }

        /**
         * Downloads the file on IO into the external cache under its Box name. The MIME type comes
         * from the response Content-Type. Errors switch viewState to ERROR with the file kept in
         * retryFile.
         */
        fun downloadFile(file: ItemFile) {
            retryFile = file
            viewState.value = UiState.PROCESSING
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    // Sends whichever access token is currently stored. A 401 here ends in the
                    // ERROR state like any other failure.
                    val request = Request.Builder().get().url(ServiceHosts.url("https://api.box.com/2.0/files/${file.id}/content")).header("Authorization", "Bearer ${loadAccessToken()}").build()
                    httpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
                        val body = response.body ?: throw Exception("Response body is null")
                        // resolveCacheFile throws for names that would land outside the cache
                        // directory, which ends in ERROR.
                        val outputFile = resolveCacheFile(file.name)
                        outputFile.outputStream().use { o -> body.byteStream().copyTo(o) }
                        val uri = outputFile.toUri()
                        // The content type is read only after the body has been written to the
                        // file.
                        val contentType = body.contentType() ?: throw Exception("Response content type is null ")
                        val mime = "${contentType.type}/${contentType.subtype}"
                        withContext(Dispatchers.Main) { onFilePicked(uri, mime) }
                    }
                } catch (e: Exception) {
                    ErrorLog.report(e)
                    withContext(Dispatchers.Main) { onUploadError() }
                }
            }
        }

        fun setSortOrder(order: String?) {
            prefs.edit { putString("box_picker_sort_by", order) }
            val current = items.value
            // A null or empty list is left alone. Later loads are sorted by applySortAndFilter
            // anyway.
            if (!current.isNullOrEmpty()) items.value = sortItems(current)
        }

        /**
         * Resets navigation to the root folder (id "0") and persists it. setCurrentFolder then
         * loads the root listing, since sign-out leaves the cache empty.
         */
        private fun onSignedIn(refreshToken: String, accessToken: String): ItemFolder {
            saveRefreshToken(refreshToken)
            saveAccessToken(accessToken)
            folderStack.clear()
            saveFolderStack(emptyList())
            // The root is created with an empty name and a zero date, which hides its date row and
            // gives the app_home title.
            val root = ItemFolder("", 0L, "0")
            saveCurrentFolder(root)
            authState.value = AuthState.SIGNED_IN
            setCurrentFolder(root)
            return root
        }

        private fun onSignedOut() {
            // Only the state changes. Any tokens already stored stay where they are.
            authState.value = AuthState.NOT_SIGNED_IN
        }

        private fun onFilePicked(uri: Uri, mimeType: String) {
            pendingResult = Intent().setDataAndType(uri, mimeType)
            viewState.value = UiState.DONE
        }

        private fun onUploadError() {
            viewState.value = UiState.ERROR
        }

        /**
         * For example, "a.pdf" resolves to cacheDir/a.pdf, whose canonical parent is cacheDir, so
         * it is accepted. "../a.pdf" or "sub/a.pdf" has a different parent and throws.
         */
        private fun resolveCacheFile(name: String): File {
            val dir = application.externalCacheDir
            val file = File(dir, name)
            // When externalCacheDir is null, the file is a relative path and is compared against
            // the canonical working directory instead.
            val base = (dir ?: File("")).canonicalFile
            if (file.canonicalFile.parentFile != base) throw Exception("Invalid file name $name")
            return file
        }

        private fun getRefreshToken(): String? = prefs.getString("box_refresh_token", null)
        private fun saveRefreshToken(token: String?) = prefs.edit { putString("box_refresh_token", token) }
        private fun loadAccessToken(): String? = prefs.getString("box_access_token", null)
        private fun saveAccessToken(token: String?) = prefs.edit { putString("box_access_token", token) }
        /**
         * A missing value, an empty value or the literal "null" written for a null folder all give
         * null. Unparseable JSON is reported and also gives null.
         */
        private fun loadCurrentFolder(): ItemFolder? = try {
            prefs.getString("box_folder", "")?.takeIf { value -> value.isNotEmpty() && value != "null" }?.let { folderCodec.fromJson(JSONObject(it)) }
        } catch (e: Exception) {
            ErrorLog.report(e)
            null
        }
        private fun setCurrentFolder(folder: ItemFolder?) {
            // Clearing the token first makes any load still running for the previous folder drop
            // its result. buildItems may then start a new load with a fresh token.
            loadingToken.value = null
            currentFolder.value = folder
            // A search pseudo-folder is not stored, so a restart reopens the folder it began in.
            if (!isSearchActive) {
                saveCurrentFolder(folder)
                saveFolderStack(folderStack.toList())
            }
            items.value = buildItems(folder)
        }

        /**
         * A null folder is stored as the text of JSONObject.NULL, which loadCurrentFolder maps
         * back to null.
         */
        private fun saveCurrentFolder(folder: ItemFolder?) = prefs.edit { putString("box_folder", (folderCodec.toJson(folder) ?: JSONObject.NULL).toString()) }
        private fun loadFolderStack(): List<ItemFolder?> = try {
            prefs.getString("box_stack", "")?.takeIf { value -> value.isNotEmpty() && value != "null" }?.let { json ->
                val array = JSONArray(json)
                // Each element is decoded on its own. An element that is not a JSON object decodes
                // to a null entry.
                buildList { for (i in 0 until array.length()) add(folderCodec.fromJson(array.opt(i))) }
            } ?: emptyList()
        } catch (e: Exception) {
            ErrorLog.report(e)
            emptyList()
        }

        private fun saveFolderStack(stack: List<ItemFolder?>) = prefs.edit { putString("box_stack", JSONArray(stack.map(folderCodec::toJson)).toString()) }
        /**
         * Pages through a folder listing or search results, up to 1000 entries per request, and
         * turns the entries into ItemFolder and ItemFile objects.
         */
        private suspend fun fetchItems(folderId: String): List<Any?> = withContext(Dispatchers.IO) {
            val result = mutableListOf<Any?>()
            // Null ends the loop. Each page sets the next offset from the response.
            var nextOffset: Int? = 0
            try {
                while (nextOffset != null) {
                    // In search mode the folderId argument carries the query text, which goes into
                    // the query parameter.
                    val endpoint = if (isSearchActive) "/search?type=file&content_types=name" else "/folders/$folderId/items"
                    var urlBuilder = ServiceHosts.url("https://api.box.com/2.0$endpoint").toHttpUrl().newBuilder()
                    if (isSearchActive) urlBuilder = urlBuilder.addQueryParameter("query", folderId)
                    urlBuilder = urlBuilder.addQueryParameter("fields", "id,type,name,modified_at,extension")
                        .addQueryParameter("limit", "1000")
                        .addQueryParameter("offset", nextOffset.toString())
                    val request = Request.Builder()
                        .url(urlBuilder.build())
                        .header("Authorization", "Bearer ${loadAccessToken()}")
                        .get()
                        .build()
                    httpClient.newCall(request).execute().use { response ->
                        // Expired token: refresh it and request the same page again
                        if (response.code == 401 || response.message.contains("token expired", ignoreCase = true)) {
                            // A failed refresh throws and ends the whole load. On success the loop
                            // repeats with the same offset and the new token.
                            if (!refreshAccessToken()) throw Exception("Access token refresh failed")
                            return@use
                        }
                        if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
                        val body = response.body ?: throw Exception("Response body is null")
                        val json = JSONObject(body.string())
                        val entries = json.optJSONArray("entries")
                        if (entries != null) {
                            for (i in 0 until entries.length()) {
                                // Entries that are not JSON objects are skipped.
                                val entry = entries.optJSONObject(i) ?: continue
                                val id = entry.optString("id")
                                val type = entry.optString("type")
                                val name = entry.optString("name")
                                val date = folderCodec.parseTimestamp(entry.optString("modified_at"))
                                // Entries whose type is neither folder nor file become UNKNOWN
                                // files with an empty id.
                                val item = when (type) {
                                    "folder" -> ItemFolder(name, date, id)
                                    "file" -> {
                                        val extension = entry.optString("extension")
                                        // The checks run in order and the first match wins, so an
                                        // extension matched by two checks gets the earlier type.
                                        val matcher = FileTypes
                                        ItemFile(
                                            name = name, date = date, type = when {
                                                matcher.isImage(extension) -> ItemFile.FileType.IMAGE
                                                matcher.isPlainText(extension) -> ItemFile.FileType.TEXT_PLAIN
                                                matcher.isHtml(extension) -> ItemFile.FileType.TEXT_HTML
                                                matcher.isPdf(extension) -> ItemFile.FileType.DOCUMENT_PDF
                                                matcher.isText(extension) -> ItemFile.FileType.DOCUMENT_TEXT
                                                matcher.isSheet(extension) -> ItemFile.FileType.DOCUMENT_SHEET
                                                matcher.isPresentation(extension) -> ItemFile.FileType.DOCUMENT_PRESENTATION
                                                else -> ItemFile.FileType.UNKNOWN
                                            }, id = id
                                        )
                                    }
                                    else -> ItemFile(name, date, ItemFile.FileType.UNKNOWN, "")
                                }
                                result.add(item)
                            }
                        }
                        // For example, offset 0, limit 1000 and total 2500 give 1000, then 2000,
                        // then 3000. 3000 exceeds 2500, so the loop stops after three pages.
                        nextOffset = json.optInt("offset") + json.optInt("limit")
                        // The test is strictly greater: with total 1000, the next offset 1000 is
                        // not past the total, so one more page is requested, and only its 2000
                        // ends the loop.
                        if (nextOffset!! > json.optInt("total_count")) nextOffset = null
                    }
                }
            } catch (e: Exception) {
                ErrorLog.report(e)
                // Reported here and rethrown. loadFolder turns the exception into a null list.
                throw e
            }
            result
        }

        /**
         * Runs synchronously on the caller's thread, which is IO inside fetchItems. With no stored
         * refresh token an empty one is sent. Both new tokens are stored on success, and any
         * failure is reported and returns false.
         */
        private fun refreshAccessToken(): Boolean = try {
            val request = Request.Builder()
                .url(ServiceHosts.url("https://www.box.com/api/oauth2/token"))
                .post(
                    FormBody.Builder()
                        .add("grant_type", "refresh_token")
                        .add("client_id", clientId)
                        .add("client_secret", clientSecret)
                        .add("refresh_token", getRefreshToken() ?: "")
                        .build()
                )
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
                val body = response.body ?: throw Exception("Response body is null")
                val json = JSONObject(body.string())
                val refresh = json.optString("refresh_token")
                val access = json.optString("access_token")
                // Both tokens must be present before either is saved, so a partial response leaves
                // the old pair untouched.
                if (refresh.isEmpty() || access.isEmpty()) throw Exception("Response json $json")
                saveRefreshToken(refresh)
                saveAccessToken(access)
            }
            true
        } catch (e: Exception) {
            ErrorLog.report(e)
            false
        }

        private fun buildItems(current: ItemFolder?): List<Any?> {
            if (current == null) return emptyList()
            // The cache lives in the companion, so a hit can come from an earlier view model in
            // the same process.
            folderCache[current.id]?.let { cached -> return applySortAndFilter(cached) }
            // On a cache miss a load starts, and until it completes only the go-back row, if any,
            // is shown.
            loadFolder(current)
            return applySortAndFilter(emptyList<Any?>())
        }

        private fun applySortAndFilter(list: List<Any?>): List<Any?> {
            // The null go-back row is added everywhere except the root (id "0") and search
            // results. For example, in folder "123", [fileB, folderA] becomes [null, folderA,
            // fileB] under title_asc.
            val nullItem = if (!isSearchActive && currentFolder.value?.id != "0") listOf(null) else emptyList<Any?>()
            return sortItems(nullItem + list)
        }

        /**
         * The null row always comes first, then folders, then files. Each group is sorted by name
         * ignoring case, or by modified time. An unknown key keeps the given order.
         */
        private fun sortItems(list: List<Any?>): List<Any?> = when (sortOrder) {
            "title_asc" -> list.filter { it == null } + list.filterIsInstance<ItemFolder>().sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }) +
                    list.filterIsInstance<ItemFile>().sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            "title_desc" -> list.filter { it == null } + list.filterIsInstance<ItemFolder>().sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name }) +
                    list.filterIsInstance<ItemFile>().sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name })
            "modify_older_first" -> list.filter { it == null } + list.filterIsInstance<ItemFolder>().sortedBy { it.date } + list.filterIsInstance<ItemFile>().sortedBy { it.date }
            "modify_newer_first" -> list.filter { it == null } + list.filterIsInstance<ItemFolder>().sortedByDescending { it.date } + list.filterIsInstance<ItemFile>().sortedByDescending { it.date }
            else -> list
        }

        /**
         * Converts folders to and from the JSON kept in preferences, and parses the modified_at
         * timestamps from listings.
         */
        class FolderCodec {
            fun toJson(folder: ItemFolder?): JSONObject? = folder?.let {
                JSONObject().apply {
                    put("name", it.name)
                    put("date", it.date)
                    put("id", it.id)
                }
            }

            /**
             * Any value that is not a JSONObject, JSONObject.NULL included, gives null. Missing
             * fields become "" or 0.
             */
            fun fromJson(value: Any?): ItemFolder? = (value as? JSONObject)?.let {
                ItemFolder(
                    name = it.optString("name"), date = it.optLong("date"), id = it.optString("id")
                )
            }

            fun parseTimestamp(value: String): Long = parseIso8601(value)
            /**
             * SimpleDateFormat is not thread-safe and the instance is shared through the
             * companion, so parsing is synchronized. fetchItems calls this from IO threads. Empty
             * or unparseable values give 0, which hides the date row.
             */
            private fun parseIso8601(value: String): Long = try {
                (synchronized(dateFormat) { dateFormat.parse(value) }?.time ?: 0L)
            } catch (e: Exception) {
                ErrorLog.report(e)
                0L
            }
        }

        /**
         * Shared by every PickerViewModel in the process, so the folder cache outlives any single
         * view model until signOut clears it.
         */
        companion object {
            private val folderCodec = FolderCodec()
            private val folderCache = mutableMapOf<String, List<Any?>>()
            /**
             * Fixed to Locale.US so that parsing does not depend on the device locale.
             */
            private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)
        }
    }

    /**
     * The type is decided from the extension in fetchItems and drives the icon, the tint and
     * whether the action view is shown.
     */
    class ItemFile(val name: String, val date: Long, val type: FileType, val id: String) {
        enum class FileType {
            UNKNOWN,
            IMAGE,
            TEXT_PLAIN,
            TEXT_HTML,
            DOCUMENT_PDF,
            DOCUMENT_TEXT,
            DOCUMENT_SHEET,
            DOCUMENT_PRESENTATION,
        }
    }

    /**
     * Takes no input. parseResult ignores resultCode and returns null unless the returned intent
     * carries both a URI and a type. A cancelled pick sets no intent and so gives null.
     */
    class PickerContract : ActivityResultContract<Void?, PickerContract.PickResult?>() {
        override fun createIntent(context: Context, input: Void?): Intent = Intent(context, BoxPickerActivity::class.java)
        override fun parseResult(resultCode: Int, intent: Intent?): PickResult? = intent?.let {
            val uri = it.data ?: return@let null
            val type = it.type ?: return@let null
            PickResult(uri, type)
        }

        class PickResult(val uri: Uri, val mimeType: String)
    }

    /**
     * Uses the ph_box string both as its authority and as the label that remember saves queries
     * under, so the search screen and this provider agree.
     */
    class BoxSearchSuggestionsProvider : BaseContentProvider() {
        override fun onCreate(): Boolean {
            authority = label(context)
            return super.onCreate()
        }

        companion object {
            /**
             * A null context gives an empty label.
             */
            fun label(context: Context?): String = context?.getString(R.string.ph_box) ?: ""
            fun remember(context: Context, query: String) {
                BaseContentProvider.save(context, label(context), query)
            }
        }
    }

    /**
     * An inner class so that it can reach viewModel, listView and the activity context. Entries
     * are null (the go-back row), ItemFolder or ItemFile, all shown with one layout.
     */
    inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val items = ArrayList<Any?>()
        /**
         * One tint per file type, created once per adapter.
         */
        private val magentaTint = ColorStateList.valueOf(0xFFFF00FF.toInt())
        private val cyanTint = ColorStateList.valueOf(0xFF00FFFF.toInt())
        private val purpleTint = ColorStateList.valueOf(0xFF7F00FF.toInt())
        private val redTint = ColorStateList.valueOf(0xFFFF0000.toInt())
        private val blueTint = ColorStateList.valueOf(0xFF0000FF.toInt())
        private val greenTint = ColorStateList.valueOf(0xFF00FF00.toInt())
        private val orangeTint = ColorStateList.valueOf(0xFFFF7F00.toInt())
        override fun getItemCount(): Int = items.size
        /**
         * Listeners are attached once per holder and read holder.item at click time, so rebinding
         * needs no new listeners.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = ItemHolder(parent).apply {
            itemView.setOnClickListener { view -> onItemClick(this, view) }
            actionView.setOnClickListener { view -> onNoticeClick(view) }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Stored on the holder for the click handler.
            val h = holder as ItemHolder
            h.item = items[position]
            when (val item = h.item) {
                null -> {
                    h.iconView.setImageResource(R.drawable.ph_ic_local)
                    // Restores the layout's original tint, because a recycled holder may still
                    // carry a file-type tint.
                    ImageViewCompat.setImageTintList(h.iconView, h.iconTint)
                    h.title.setText(R.string.ph_local_storage)
                    h.dateView.visibility = View.GONE
                    h.actionView.visibility = View.GONE
                }
                is ItemFolder -> {
                    h.iconView.setImageResource(R.drawable.ph_ic_folder)
                    ImageViewCompat.setImageTintList(h.iconView, h.iconTint)
                    h.title.text = item.name
                    // A zero date, meaning missing or unparsed, hides the date row.
                    h.dateView.visibility = if (item.date > 0) View.VISIBLE else View.GONE
                    // Flags of 0 give DateUtils' default format.
                    h.dateView.text = DateUtils.formatDateTime(this@BoxPickerActivity, item.date, 0)
                    h.actionView.visibility = View.GONE
                }
                is ItemFile -> {
                    h.iconView.setImageResource(
                        when (item.type) {
                            ItemFile.FileType.IMAGE -> R.drawable.ph_ic_pic_file
                            ItemFile.FileType.TEXT_PLAIN -> R.drawable.ph_ic_txt_file
                            ItemFile.FileType.TEXT_HTML -> R.drawable.ph_ic_html_file
                            ItemFile.FileType.DOCUMENT_PDF -> R.drawable.ph_ic_pdf_file
                            ItemFile.FileType.DOCUMENT_TEXT -> R.drawable.ph_ic_doc_file
                            ItemFile.FileType.DOCUMENT_SHEET -> R.drawable.ph_ic_xls_file
                            ItemFile.FileType.DOCUMENT_PRESENTATION -> R.drawable.ph_ic_ppt_file
                            else -> R.drawable.ph_ic_file
                        }
                    )
                    ImageViewCompat.setImageTintList(
                        h.iconView, when (item.type) {
                            ItemFile.FileType.IMAGE -> magentaTint
                            ItemFile.FileType.TEXT_PLAIN -> cyanTint
                            ItemFile.FileType.TEXT_HTML -> purpleTint
                            ItemFile.FileType.DOCUMENT_PDF -> redTint
                            ItemFile.FileType.DOCUMENT_TEXT -> blueTint
                            ItemFile.FileType.DOCUMENT_SHEET -> greenTint
                            ItemFile.FileType.DOCUMENT_PRESENTATION -> orangeTint
                            else -> h.iconTint
                        }
                    )
                    h.title.text = item.name
                    h.dateView.visibility = if (item.date > 0) View.VISIBLE else View.GONE
                    h.dateView.text = DateUtils.formatDateTime(this@BoxPickerActivity, item.date, 0)
                    // The action view appears only for UNKNOWN files, and clicking it does
                    // nothing.
                    h.actionView.visibility = if (item.type == ItemFile.FileType.UNKNOWN) View.VISIBLE else View.GONE
                }
            }
        }

        /**
         * The go-back row pops a folder, a folder is pushed, and a file starts a download.
         */
        private fun onItemClick(holder: ItemHolder, view: View?) {
            when (val item = holder.item) {
                null -> viewModel.goBack(listView)
                is ItemFolder -> viewModel.openFolder(item, listView)
                is ItemFile -> viewModel.downloadFile(item)
            }
        }

        private fun onNoticeClick(view: View?) = Unit
        /**
         * Caches the child views of one grid cell and the item currently bound to it.
         */
        inner class ItemHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ph_picker_item_file, parent, false)) {
            val iconView = itemView.findViewById<ImageView>(R.id.icon)
            val title = itemView.findViewById<TextView>(R.id.title)
            val dateView = itemView.findViewById<TextView>(R.id.date)
            val actionView = itemView.findViewById<View>(R.id.action)
            /**
             * Captured before any binding, so it is the tint defined in the layout.
             */
            val iconTint = ImageViewCompat.getImageTintList(iconView)
            /**
             * Replaced on every bind. It is null for the go-back row.
             */
            var item: Any? = null
        }
    }
}
