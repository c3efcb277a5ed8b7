/*
 * An activity that lists SMB hosts found on the network, opens a host to list its shared printers,
 * and can search printer names across all hosts or open a host typed by the user. It returns the
 * chosen printer's host and name as its result. Clicks, menu actions and back presses call
 * PrinterViewModel. The view model runs SmbBrowser lookups in coroutines and publishes a printer
 * set, a LoadState and credential requests as LiveData, which the activity turns into adapter rows
 * and panel visibility. Host and printer lists are cached in companion state that outlives the
 * view model, and a request id drops results that a newer request has superseded.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.MenuCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.UUID

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.launch

import com.torrofen.CrashReporter
import com.torrofen.smbv2client.SmbBrowser

import ssl.DelegatingSocketFactory

class WindowsSharedPrinterPickerActivity : BaseActivity() {

    /**
     * Every view is looked up lazily, so none of these properties may be read before
     * setContentView in onCreate.
     */
    private val refreshView by lazy { findViewById<SwipeRefreshLayout>(R.id.refresh_layout) }
    private val itemsView by lazy { findViewById<RecyclerView>(R.id.items_list) }
    private val progressView by lazy { findViewById<View>(R.id.progress) }
    private val failedView by lazy { findViewById<View>(R.id.failed) }
    private val titleView by lazy { findViewById<TextView>(R.id.title_text) }
    private val emptyView by lazy { findViewById<View>(R.id.empty) }
    private val messageView by lazy { findViewById<TextView>(R.id.message_text) }
    private val deniedView by lazy { findViewById<View>(R.id.denied) }
    /**
     * The click listener is attached the first time this view is read, which happens in the search
     * field's focus listener when the locker is first shown or hidden.
     */
    private val contentLocker by lazy {
        findViewById<View>(R.id.content_locker).apply {
            setOnClickListener { onContentLockerClick(it) }
        }
    }
    /**
     * Created with the activity, so its item list is empty until the first printers value arrives
     * through updateList.
     */
    private val adapter = ResultsAdapter()

    /**
     * The view model survives configuration changes, so loaded lists, the current host, the query
     * and the saved scroll states outlast a rotation.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(PrinterViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_windows_shared_printer_picker)

        // The default SSL socket factory is process-wide. The type check stops a second activity
        // instance, or a recreated one, from wrapping the existing wrapper again.
        if (HttpsURLConnection.getDefaultSSLSocketFactory() !is DelegatingSocketFactory) {
            HttpsURLConnection.setDefaultSSLSocketFactory(
                DelegatingSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory())
            )
        }

        findViewById<Toolbar>(R.id.toolbar).let {
            ViewCompat.setOnApplyWindowInsetsListener(it, BaseActivity.ToolbarInsetsListener())
            setSupportActionBar(it)
            enableUpNavigation()
        }
        refreshView.let {
            ViewCompat.setOnApplyWindowInsetsListener(it, BaseActivity.ContentInsetsListener())
            it.setOnRefreshListener { onRefreshRequested() }
        }
        itemsView.let {
            val columnCount = it.resources.getInteger(R.integer.grid_column_count)
            val layoutManager = GridLayoutManager(this, columnCount)
            // A null item is the "up" row that leads back to the host list, so it spans the full
            // row width; every host or printer cell takes one column.
            layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) =
                    when (adapter.items[position]) {
                        null -> layoutManager.spanCount
                        else -> 1
                    }
            })
            it.layoutManager = layoutManager
            it.adapter = adapter
        }

        findViewById<View>(R.id.retry_button).setOnClickListener { onRetry(it) }
        findViewById<View>(R.id.empty_retry_button).setOnClickListener { onEmptyRetry(it) }
        findViewById<View>(R.id.denied_retry_button).setOnClickListener { onFailedRetry(it) }

        // Back first steps out of an active search, then out of an open host, and only at the
        // top-level host list does it fall through to the base activity's default handling.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!viewModel.reloadIfPending(itemsView)) {
                    defaultBackPressed(this)
                }
            }
        })

        // On recreation, restoreState drops any active search and shows the host or host list
        // again; with no active query it does nothing.
        if (savedInstanceState != null) {
            viewModel.restoreState(itemsView)
        }

        // LiveData hands each observer its current value at once, so these three calls also
        // repaint the list, the panels and any pending credentials request after a rotation.
        viewModel.getPrinters().observe(this) { updateList(it) }
        viewModel.getState().observe(this) { applyState(it) }
        viewModel.getCredentialsRequest().observe(this) { showCredentialsDialog(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MenuCompat.setGroupDividerEnabled(menu, true)
        menuInflater.inflate(R.menu.windows_shared_printer_picker, menu)
        val searchItem = menu.findItem(R.id.action_search)
        searchItem?.run {
            // Stored so that onSearchConfirm can collapse the search field after a host is
            // entered.
            this@WindowsSharedPrinterPickerActivity.searchItem = this
            (actionView as SearchView).run {
                isFocusable = false
                isFocusableInTouchMode = false

                // Becomes false when a suggestion is picked or a long enough query is submitted,
                // just before clearFocus. The focus listener reads it to tell a real submission
                // from the field merely losing focus, and then sets it back to true.
                var isNotSubmitted = true
                setQueryRefinementEnabled(true)
                setSearchableInfo(
                    ContextCompat.getSystemService(
                        this@WindowsSharedPrinterPickerActivity,
                        SearchManager::class.java
                    )?.getSearchableInfo(componentName)
                )
                setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                    override fun onSuggestionSelect(position: Int) = false
                    // Puts the suggestion's text into the field without submitting it. Returning
                    // false lets SearchView carry on with its own handling of the click.
                    override fun onSuggestionClick(position: Int): Boolean {
                        val cursor = suggestionsAdapter.cursor
                        if (cursor != null && cursor.moveToPosition(position)) {
                            suggestionsAdapter.convertToString(cursor)?.let {
                                setQuery(it, false)
                                isNotSubmitted = false
                                clearFocus()
                            }
                        }
                        return false
                    }
                })
                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(newText: String?) = false
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        // Queries shorter than three characters are swallowed instead of submitted.
                        (query?.length ?: 0).let { length ->
                            val disconnected = length < 3
                            if (!disconnected) {
                                isNotSubmitted = false
                                clearFocus()
                            }
                            // Returning false lets SearchView send its ACTION_SEARCH intent, which
                            // onNewIntent handles. For example, "ab" (length 2) returns true and
                            // keeps focus, while "lab" (length 3) returns false and clears focus.
                            return disconnected
                        }
                    }
                })
                // The locker covers the list while the field has focus. When focus changes without
                // a submission, the field is reset to the view model's active query, or the search
                // view is collapsed if no query is active.
                setOnQueryTextFocusChangeListener { _, hasFocus ->
                    contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE
                    if (isNotSubmitted) {
                        if (viewModel.getQuery() != null) {
                            setQuery(viewModel.getQuery(), false)
                        } else {
                            searchItem.collapseActionView()
                        }
                    }
                    isNotSubmitted = true
                }
            }
            setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                // Collapsing the search view leaves any active search and restores the previous
                // list and its scroll position.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.restoreState(itemsView)
                    return true
                }
            })
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.action == Intent.ACTION_SEARCH) {
            val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
            // Stores the query for the suggestions provider, so that it can be offered again
            // later.
            WindowsSharedPrinterSearchSuggestionsProvider.saveQuery(application, query)
            // Any earlier search is cleared first, so search() saves the scroll position of the
            // underlying host or host list and not that of the old results. If restoreState starts
            // a host load, searchPrinters sets a newer request id, and that load's result is then
            // dropped.
            viewModel.restoreState(itemsView)
            viewModel.search(query, itemsView)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Builds a dialog for typing a host name. Its OK button starts disabled in
        // onSearchDialogShow and is enabled by the watcher only while the field holds at least one
        // character.
        return if (item.itemId == R.id.action_enter_host) {
            MaterialAlertDialogBuilder(this).create().run {
                setTitle(R.string.smb_enter_host)
                View.inflate(context, R.layout.dialog_enter_host, null).apply {
                    findViewById<EditText>(R.id.host_input)!!.apply {
                        addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(
                                s: CharSequence?,
                                start: Int,
                                count: Int,
                                after: Int
                            ) {
                            }

                            override fun onTextChanged(
                                s: CharSequence?,
                                start: Int,
                                before: Int,
                                count: Int
                            ) {
                            }

                            // Here `text` is the EditText's own content. getButton returns the
                            // button because the dialog is already showing by the time the user
                            // can type.
                            override fun afterTextChanged(s: Editable?) {
                                getButton(DialogInterface.BUTTON_POSITIVE).isEnabled =
                                    text.length > 0
                            }
                        })
                    }.also { text ->
                        setButton(
                            DialogInterface.BUTTON_POSITIVE,
                            getString(R.string.ok)
                        ) { _, _ ->
                            onSearchConfirm(text)
                        }
                        // The show listener runs after show(), the point at which the positive
                        // button exists and can be disabled.
                        setOnShowListener { onSearchDialogShow(this@run, text) }
                    }
                }.run {
                    setView(this)
                    setButton(
                        DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.cancel)
                    ) { _, _ ->
                        onSearchDialogCancel()
                    }
                    show()
                }
                true
            }
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * The whole list is replaced and the adapter is told everything changed. Entries are host-name
     * strings, SmbBrowser.Printer objects, or a single null "up" entry at the front.
     */
    private fun updateList(printers: Set<Any?>?) {
        adapter.items.run {
            clear()
            addAll(printers!!)
        }
        adapter.notifyDataSetChanged()
    }

    private fun applyState(state: PrinterViewModel.LoadState?) {
        // Once the state is anything other than LOADING, the swipe spinner is stopped. This line
        // must run before the visibility and progress checks below, which read the updated flag.
        refreshView.isRefreshing =
            refreshView.isRefreshing && state == PrinterViewModel.LoadState.LOADING
        // Once the refresh flag has been updated, the swipe layout stays visible while a
        // pull-to-refresh is still loading, or when a list is shown.
        refreshView.run {
            visibility =
                if (isRefreshing || state == PrinterViewModel.LoadState.LIST) View.VISIBLE
                else View.GONE
        }
        progressView.run {
            // The full-screen progress view appears only for loads that were not started by a
            // swipe. For example, the first load shows this view, while a pull-to-refresh on a
            // list keeps the list and its spinner visible instead.
            visibility =
                if (state == PrinterViewModel.LoadState.LOADING && !refreshView.isRefreshing) View.VISIBLE
                else View.GONE
        }
        failedView.run {
            visibility =
                if (state == PrinterViewModel.LoadState.FAILED) View.VISIBLE
                else View.GONE
        }
        emptyView.run {
            visibility =
                if (state == PrinterViewModel.LoadState.EMPTY) View.VISIBLE
                else View.GONE
        }
        deniedView.run {
            visibility =
                if (state == PrinterViewModel.LoadState.DENIED) View.VISIBLE
                else View.GONE
        }
        val host = viewModel.getHost()
        // Both texts depend only on the current mode: an active query comes first, then an open
        // host, then the host list. They fill the failed and empty panels, so they are set
        // whatever the state is.
        titleView.text =
            when {
                viewModel.getQuery() != null ->
                    getString(R.string.smb_search_failed)
                host != null ->
                    getString(R.string.smb_host_failed)
                else ->
                    getString(R.string.smb_hosts_failed)
            }
        messageView.text =
            when {
                viewModel.getQuery() != null ->
                    getString(R.string.smb_search_empty)
                host != null ->
                    getString(R.string.smb_host_empty)
                else ->
                    getString(R.string.smb_hosts_empty)
            }
        // The action bar shows the open host's name, or the default title on the host list.
        setTitle(viewModel.getHost() ?: getString(R.string.smb_title))
    }

    /**
     * All four refresh and retry handlers repeat whichever load matches the current mode; see
     * PrinterViewModel.reload.
     */
    private fun onRefreshRequested() {
        viewModel.reload()
    }

    private fun onRetry(v: View) {
        viewModel.reload()
    }

    private fun onEmptyRetry(v: View) {
        viewModel.reload()
    }

    private fun onFailedRetry(v: View) {
        viewModel.reload()
    }

    // Consumes clicks on the content while the search field has focus.
    private fun onContentLockerClick(v: View) {
    }

    /**
     * The keys "host" and "name" must match the ones SearchResultContract.parseResult reads.
     */
    private fun createResultBundle(printer: SmbBrowser.Printer) = Bundle().apply {
        putString("host", printer.host)
        putString("name", printer.name)
    }

    /**
     * Any non-null value counts as a request; its content is never read.
     */
    private fun showCredentialsDialog(request: Any?) {
        request?.run {
            MaterialAlertDialogBuilder(this@WindowsSharedPrinterPickerActivity)
                .create().run {
                    setTitle(R.string.smb_credentials_title)
                    setView(View.inflate(context, R.layout.dialog_credentials, null))
                    setButton(
                        DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.cancel)
                    ) { _, _ ->
                        onCredentialsCancel()
                    }
                    setButton(
                        DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.ok)
                    ) { _, _ ->
                        saveCredentials(this)
                    }
                    setOnShowListener {
                        onCredentialsShow(this)
                    }
                    show()
                }
            // Clearing the value stops LiveData from handing the same request to a new observer,
            // for example after a rotation, which would open the dialog a second time.
            viewModel.getCredentialsRequest().value = null
        }
    }

    /**
     * Saves the typed user, password and domain for the open host, then reloads so that the host
     * is queried again with the new credentials.
     */
    private fun saveCredentials(dialog: AlertDialog) {
        SmbBrowser.CredentialsStore(application).save(
            viewModel.getHost()!!,
            dialog.findViewById<EditText>(R.id.credentials_user)!!.text.toString(),
            dialog.findViewById<EditText>(R.id.credentials_password)!!.text.toString(),
            dialog.findViewById<EditText>(R.id.credentials_domain)!!.text.toString()
        )
        viewModel.reload()
    }

    private fun onCredentialsCancel() {
    }

    /**
     * Opens the soft keyboard for the user-name field as soon as the dialog appears.
     */
    private fun onCredentialsShow(dialog: AlertDialog) {
        WindowInsetsControllerCompat(dialog.window!!, dialog.findViewById<View>(R.id.credentials_user)!!)
            .show(WindowInsetsCompat.Type.ime())
    }

    /**
     * Collapses the search view first, which also leaves any active search through its collapse
     * listener, and then opens the typed host.
     */
    private fun onSearchConfirm(text: EditText) {
        searchItem?.collapseActionView()
        viewModel.selectHost(text.text.toString(), itemsView)
    }

    private fun onSearchDialogShow(
        searchDialog: AlertDialog,
        text: EditText
    ) {
        WindowInsetsControllerCompat(searchDialog.window!!, text).show(WindowInsetsCompat.Type.ime())
        // The host field starts out empty, so OK stays disabled until the text watcher sees input.
        searchDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
    }

    private fun onSearchDialogCancel() {
    }

    /**
     * Null until onCreateOptionsMenu finds the search menu item.
     */
    private var searchItem: MenuItem? = null

    /**
     * Holds the browsing mode: the host list when host is null, one host's printers when host is
     * set, and search results whenever query is set. Each load runs in viewModelScope and
     * publishes through the three LiveData fields.
     */
    class PrinterViewModel(app: Application) : AndroidViewModel(app) {

        /**
         * LOADING, FAILED, DENIED and EMPTY each select one panel in applyState; LIST shows the
         * list itself.
         */
        enum class LoadState {
            LOADING, FAILED, DENIED, EMPTY, LIST
        }

        private val application = app

        private val repository = SmbBrowser.CredentialsStore(application)
        /**
         * Each load stores a fresh UUID here. A coroutine publishes its result only if the id is
         * unchanged, so a newer load, or reloadIfPending setting it to null, makes an older result
         * be dropped.
         */
        private var pendingRequestId: String? = null

        /**
         * Holds host-name strings on the host list, SmbBrowser.Printer objects in a host or search
         * view, and possibly a leading null "up" entry.
         */
        private val printers = MutableLiveData<Set<Any?>>(emptySet())
        private val state = MutableLiveData(LoadState.LIST)
        private val credentialsRequest = MutableLiveData<Any?>(null)

        private var query: String? = null
        /**
         * hostScrollState keeps the host list's scroll position from before a host was opened or a
         * search ran from the host list. queryScrollState keeps a host's scroll position from
         * before a search ran inside that host.
         */
        private var hostScrollState: SparseArray<Parcelable>? = null
        private var queryScrollState: SparseArray<Parcelable>? = null
        private var host: String? = null

        init {
            // Cached results are reused for ten minutes.
            if (System.currentTimeMillis() - lastLoadTime < 10 * 60 * 1000) {
                // The host last opened with selectHost is reopened, from its cached printers when
                // there are any. For example, a list loaded 9 minutes ago (540000 ms) is reused,
                // while one loaded 11 minutes ago is discarded.
                host = cachedHostQuery
                if (host != null) {
                    cachedByHost[host!!].let { cached ->
                        if (cached != null) {
                            // A leading null entry is the item that leads back to the host list.
                            printers.value =
                                if (cached.isEmpty()) {
                                    cached
                                } else {
                                    setOf<Any?>(null) + cached
                                }
                            state.value = if (cached.isEmpty()) LoadState.EMPTY else LoadState.LIST
                        } else {
                            loadHostPrinters(host!!)
                        }
                    }
                } else {
                    cachedPrinters?.let { cached ->
                        printers.value = cached
                        state.value = if (cached.isEmpty()) LoadState.EMPTY else LoadState.LIST
                    } ?: loadPrinters()
                }
            } else {
                // Once the cache has expired, every cached host and printer list is dropped and
                // the host list is fetched again.
                lastLoadTime = 0
                cachedPrinters = null
                cachedByHost.clear()
                cachedHostQuery = null
                loadPrinters()
            }
        }

        fun getCredentialsRequest() = credentialsRequest

        fun getHost() = host

        fun getPrinters() = printers

        fun getQuery() = query

        fun getState() = state

        private fun loadPrinters() {
            UUID.randomUUID().toString().let { requestId ->
                pendingRequestId = requestId
                state.value = LoadState.LOADING
                viewModelScope.launch {
                    // Lookup errors are reported whether or not the request is still current, and
                    // even when some hosts were found.
                    val result = SmbBrowser.findHosts()
                    for (error in result.errors) {
                        CrashReporter.report(error)
                    }
                    if (pendingRequestId == requestId) {
                        if (result.hosts != null) {
                            // The cache age is reset only here, so per-host printer lists expire
                            // together with the host list.
                            lastLoadTime = System.currentTimeMillis()
                            cachedPrinters = result.hosts
                            printers.value = result.hosts
                            state.value = if (result.hosts.isEmpty()) LoadState.EMPTY else LoadState.LIST
                        } else {
                            state.value = LoadState.FAILED
                        }
                        pendingRequestId = null
                    }
                }
            }
        }

        /**
         * Loads the printers of one host. On success, an "up" entry is put before a non-empty
         * result; an access-denied result raises a credentials request and the DENIED state.
         */
        private fun loadHostPrinters(host: String) {
            UUID.randomUUID().toString().let { requestId ->
                pendingRequestId = requestId
                state.value = LoadState.LOADING
                viewModelScope.launch {
                    val result = SmbBrowser.findPrinters(host, repository)
                    result.error?.let { CrashReporter.report(it) }
                    if (pendingRequestId == requestId) {
                        if (result.printers != null) {
                            cachedByHost[host] = result.printers
                            printers.value =
                                if (result.printers.isEmpty()) result.printers
                                else setOf<Any?>(null) + result.printers
                            state.value = if (result.printers.isEmpty()) LoadState.EMPTY else LoadState.LIST
                        } else if (result.accessDenied) {
                            credentialsRequest.value = Any()
                            state.value = LoadState.DENIED
                        } else {
                            state.value = LoadState.FAILED
                        }
                        pendingRequestId = null
                    }
                }
            }
        }

        private fun searchPrinters(query: String) {
            // The query is split on single spaces, and a printer matches when its name contains
            // every term, ignoring case. For example, "hp lab" matches "HP LaserJet Lab". A
            // doubled space creates an empty term, which every name contains.
            val terms = query.split(" ")
            UUID.randomUUID().toString().let { requestId ->
                pendingRequestId = requestId
                state.value = LoadState.LOADING
                viewModelScope.launch {
                    // The cached host list is used if there is one; otherwise hosts are fetched,
                    // and the cache is written only if this search is still current.
                    val hosts = cachedPrinters ?: SmbBrowser.findHosts().let { result ->
                        for (error in result.errors) {
                            CrashReporter.report(error)
                        }
                        if (result.hosts != null && pendingRequestId == requestId) {
                            cachedPrinters = result.hosts
                        }
                        result.hosts
                    }
                    // Hosts are searched one after another, using cached printer lists and
                    // fetching missing ones. Once the search is superseded, the remaining hosts
                    // are skipped without network calls.
                    val found = if (hosts == null) {
                        null
                    } else {
                        buildSet<SmbBrowser.Printer> {
                            for (host in hosts) {
                                if (pendingRequestId == requestId) {
                                    val hostPrinters = cachedByHost[host]
                                        ?: SmbBrowser.findPrinters(host, repository).let { result ->
                                            result.error?.let { CrashReporter.report(it) }
                                            if (result.printers != null && pendingRequestId == requestId) {
                                                cachedByHost[host] = result.printers
                                            }
                                            result.printers
                                        }
                                    if (pendingRequestId == requestId && hostPrinters != null) {
                                        for (printer in hostPrinters) {
                                            // Every known host is searched even when a host is
                                            // open, and results carry no "up" entry.
                                            if (terms.all { printer.name.contains(it, ignoreCase = true) }) {
                                                add(printer)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A failed host lookup gives FAILED, while a printer lookup failing for a
                    // single host only leaves that host's printers out of the results.
                    if (pendingRequestId == requestId) {
                        if (found != null) {
                            printers.value = found
                            state.value = if (found.isEmpty()) LoadState.EMPTY else LoadState.LIST
                        } else {
                            state.value = LoadState.FAILED
                        }
                        pendingRequestId = null
                    }
                }
            }
        }

        /**
         * Does anything only while a query is active. It ends the search, shows the open host's
         * printers or the host list from cache (or loads them), and then restores the matching
         * saved scroll state once.
         */
        fun restoreState(listView: RecyclerView) {
            if (query != null) {
                query = null
                host?.run {
                    cachedByHost[this].let { cached ->
                        if (cached != null) {
                            printers.value =
                                if (cached.isEmpty()) {
                                    cached
                                } else {
                                    setOf<Any?>(null) + cached
                                }
                            state.value = if (cached.isEmpty()) LoadState.EMPTY else LoadState.LIST
                        } else {
                            loadHostPrinters(host!!)
                        }
                    }
                    queryScrollState?.run { listView.restoreHierarchyState(this) }
                    queryScrollState = null
                } ?: run {
                    cachedPrinters?.let { cached ->
                        printers.value = cached
                        state.value = if (cached.isEmpty()) LoadState.EMPTY else LoadState.LIST
                    } ?: loadPrinters()
                    hostScrollState?.run { listView.restoreHierarchyState(this) }
                    hostScrollState = null
                }
            }
        }

        fun selectHost(host: String, listView: RecyclerView) {
            // Saves the host list's scroll position before it is replaced, so that back can return
            // to the same place.
            hostScrollState = SparseArray<Parcelable>().apply { listView.saveHierarchyState(this) }
            this.host = host
            // Stored in the companion, so a new view model created within the cache window reopens
            // this host.
            cachedHostQuery = host
            cachedByHost[host]?.run {
                printers.value = if (isEmpty()) this else setOf<Any?>(null) + this
                state.value = if (isEmpty()) LoadState.EMPTY else LoadState.LIST
            } ?: loadHostPrinters(host)
        }

        fun search(query: String, listView: RecyclerView) {
            this.query = query
            // A search started inside a host saves that host's scroll position; one started from
            // the host list saves the host list's position.
            val scrollState = SparseArray<Parcelable>().apply { listView.saveHierarchyState(this) }
            if (host != null) {
                queryScrollState = scrollState
            } else {
                hostScrollState = scrollState
            }
            searchPrinters(query)
        }

        /**
         * Returns true when it stepped back one level: out of a search, or out of a host to the
         * host list. Returns false at the top level, so the caller falls back to its default back
         * action.
         */
        fun reloadIfPending(listView: RecyclerView): Boolean {
            return if (query != null) {
                restoreState(listView)
                true
            } else if (host != null) {
                host = null
                cachedHostQuery = null
                // Clearing the id drops a host load that is still running, so it cannot overwrite
                // the host list that is about to be shown.
                pendingRequestId = null
                cachedPrinters?.run {
                    printers.value = this
                    state.value = if (isEmpty()) LoadState.EMPTY else LoadState.LIST
                } ?: loadPrinters()
                hostScrollState?.run { listView.restoreHierarchyState(this) }
                hostScrollState = null
                true
            } else {
                false
            }
        }

        /**
         * An active query takes priority over an open host, so refreshing a search inside a host
         * repeats the search.
         */
        fun reload() {
            when {
                query != null ->
                    searchPrinters(query!!)
                host != null ->
                    loadHostPrinters(host!!)
                else ->
                    loadPrinters()
            }
        }

        companion object {

            /**
             * Companion state lasts as long as the process and is shared by every PrinterViewModel
             * instance; the init block resets all of it once lastLoadTime is ten minutes or more
             * in the past.
             */
            private var lastLoadTime: Long = 0
            private var cachedPrinters: Set<String>? = null
            private val cachedByHost = mutableMapOf<String, Set<SmbBrowser.Printer>>()
            private var cachedHostQuery: String? = null
        }
    }

    /**
     * Serves recent search queries as suggestions, registered under an authority read from a
     * string resource.
     */
    class WindowsSharedPrinterSearchSuggestionsProvider : BaseContentProvider() {

        companion object {
            /**
             * Both the provider and saveQuery take the authority from this one function, so saved
             * queries go to the same authority the provider registers.
             */
            fun getAuthority(context: Context?) = context?.getString(R.string.smb_suggestions_authority) ?: ""

            fun saveQuery(context: Context, query: String) {
                BaseContentProvider.saveQuery(context, getAuthority(context), query)
            }
        }

        override fun onCreate(): Boolean {
            setAuthority(getAuthority(context))
            return super.onCreate()
        }
    }

    /**
     * Starts this activity with no input and turns its result into a printer.
     */
    class SearchResultContract : ActivityResultContract<Void?, SmbBrowser.Printer?>() {
        override fun createIntent(context: Context, input: Void?) =
            Intent(context, WindowsSharedPrinterPickerActivity::class.java)

        /**
         * The result code is ignored; a null Intent or one without extras gives null, and missing
         * keys fall back to the defaults given here.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) =
            intent?.extras?.run {
                val host = getString("host", "")
                val name = getString("name", "")
                SmbBrowser.Printer(host, name)
            }
    }

    private inner class ResultsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val items = mutableListOf<Any?>()

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // The position is read at click time, and a click is ignored while the holder has no
            // adapter position, for example during a pending update.
            val h = ItemViewHolder(parent)
            h.itemView.setOnClickListener {
                if (h.bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // A host-name string opens that host, and a printer ends the activity with it as
                // the result. The null "up" entry goes back one level through reloadIfPending.
                items[h.bindingAdapterPosition]?.let {
                    if (it is String) {
                        viewModel.selectHost(it, itemsView)
                    } else if (it is SmbBrowser.Printer) {
                        setResult(Activity.RESULT_OK, Intent().putExtras(createResultBundle(it)))
                        finish()
                    }
                } ?: viewModel.reloadIfPending(itemsView)
            }
            return h
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ItemViewHolder).run {
                (items[position]).let { item ->
                    when (item) {
                        // The placeholder text is set even on hidden detail views, so a recycled
                        // holder does not keep a previous printer's host text.
                        null -> {
                            iconView.setImageResource(R.drawable.icon_up)
                            chevronView.visibility = View.GONE
                            titleView.setText(R.string.smb_up)
                            detailView.visibility = View.GONE
                            detailView.setText(R.string.smb_detail_placeholder)
                        }
                        is String -> {
                            iconView.setImageResource(R.drawable.icon_smb)
                            chevronView.visibility = View.VISIBLE
                            titleView.text = item
                            detailView.visibility = View.GONE
                            detailView.setText(R.string.smb_detail_placeholder)
                        }
                        is SmbBrowser.Printer -> {
                            iconView.setImageResource(R.drawable.icon_printer2_smb)
                            chevronView.visibility = View.VISIBLE
                            titleView.text = item.name
                            detailView.visibility = View.VISIBLE
                            detailView.text = item.host
                        }
                    }
                }
            }
        }
    }

    /**
     * The row is inflated without attaching it to the parent, because RecyclerView adds it itself.
     */
    private class ItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_windows_shared_printer, parent, false)
    ) {

        val iconView: ImageView = itemView.findViewById(R.id.icon)
        val chevronView: View = itemView.findViewById(R.id.chevron)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val detailView: TextView = itemView.findViewById(R.id.detail)
    }
}
