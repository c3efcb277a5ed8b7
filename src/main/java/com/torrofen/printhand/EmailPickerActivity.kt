/*
 * Lets the user pick a document from a mail account. The user enters an email address, then fills
 * in and tests IMAP or POP3 settings, then browses folders and messages in a grid. A tapped
 * attachment, or one or more messages exported to JSON, is written to the external cache directory
 * and returned to the caller as an intent carrying a uri and a mime type. The activity only
 * renders LiveData published by the nested view model, which holds the mail store, a folder back
 * stack with scroll states, a per-path cache of contents, and the picker, load and submit states.
 * Mail work runs on the IO dispatcher behind one mutex. Settings, the current folder and the
 * folder stack are kept in default shared preferences, so a new view model can start straight in
 * the content state.
 */
package com.torrofen.printhand

import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.util.Patterns
import android.util.SparseArray
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.AddressInfo
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.AttachmentInfo
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.ConnectionSecurity
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.ConnectivitySettings
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.FolderInfo
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.LoadState
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.MessageInfo
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.PickerState
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.ProtocolType
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.ServerSettings
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.SubmitState
import com.google.android.material.button.MaterialButtonToggleGroup
import com.torrofen.CrashReporter
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.sun.mail.imap.IMAPStore
import com.sun.mail.pop3.POP3Store
import jakarta.mail.Address
import jakarta.mail.FetchProfile
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.Store
import jakarta.mail.URLName
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.internet.MimePart
import jakarta.mail.internet.MimeUtility
import jakarta.mail.search.BodyTerm
import jakarta.mail.search.FromStringTerm
import jakarta.mail.search.OrTerm
import jakarta.mail.search.RecipientStringTerm
import jakarta.mail.search.SearchTerm
import jakarta.mail.search.SubjectTerm
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedHashMap
import java.util.Properties
import java.util.UUID
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import model.EmailDocument
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class EmailPickerActivity : BaseActivity() {

    /**
     * Kept so that a confirmed reset can collapse the search view first; stays null until
     * onCreateOptionsMenu finds the search item.
     */
    private var searchMenuItem: MenuItem? = null

    /**
     * Views are looked up lazily by id, so none of them may be touched before setContentView runs
     * in onCreate.
     */
    private val progressView by lazy { findViewById<View>(R.id.progressView) }

    private val emailInputView by lazy {
        findViewById<TextInputLayout>(R.id.emailInputLayout)
    }
    private val connectivityInputView by lazy {
        findViewById<View>(R.id.connectivityInputView)
    }

    private val connectivityTypeGroup by lazy {
        findViewById<MaterialButtonToggleGroup>(R.id.connectivityTypeGroup)
    }

    private val imapConnectivityInputView by lazy {
        findViewById<View>(R.id.imapConnectivityInputView)
    }
    private val imapUsernameLayout by lazy {
        findViewById<TextInputLayout>(R.id.imapUsernameLayout)
    }
    private val imapPasswordLayout by lazy {
        findViewById<TextInputLayout>(R.id.imapPasswordLayout)
    }
    private val imapHostLayout by lazy {
        findViewById<TextInputLayout>(R.id.imapHostLayout)
    }
    private val imapPortLayout by lazy {
        findViewById<TextInputLayout>(R.id.imapPortLayout)
    }
    private val imapSecurityGroup by lazy {
        findViewById<MaterialButtonToggleGroup>(R.id.imapSecurityGroup)
    }
    /**
     * Enabled only while all four IMAP fields hold text; the text watchers set up in onCreate
     * recompute this after every edit.
     */
    internal val imapSubmitButton by lazy {
        findViewById<View>(R.id.imapSubmitButton)
    }

    private val pop3ConnectivityInputView by lazy {
        findViewById<View>(R.id.pop3ConnectivityInputView)
    }
    private val pop3UsernameLayout by lazy { findViewById<TextInputLayout>(R.id.pop3UsernameLayout) }
    private val pop3PasswordLayout by lazy { findViewById<TextInputLayout>(R.id.pop3PasswordLayout) }
    private val pop3HostLayout by lazy { findViewById<TextInputLayout>(R.id.pop3HostLayout) }
    private val pop3PortLayout by lazy { findViewById<TextInputLayout>(R.id.pop3PortLayout) }
    private val pop3SecurityGroup by lazy {
        findViewById<MaterialButtonToggleGroup>(R.id.pop3SecurityGroup)
    }
    /**
     * Enabled only while all four POP3 fields hold text, by the same watcher rule as the IMAP
     * button.
     */
    internal val pop3SubmitButton by lazy {
        findViewById<View>(R.id.pop3SubmitButton)
    }

    /**
     * Made visible by showError when a connection test fails, and hidden again when fresh
     * connectivity settings are applied.
     */
    private val errorConnectivityInputView by lazy {
        findViewById<View>(R.id.errorConnectivityInputView)
    }

    private val errorTextView by lazy {
        findViewById<TextView>(R.id.errorTextView)
    }

    /**
     * Wraps the list and is visible only in CONTENT. Its enabled flag is written both by
     * updateTitle, when a folder is present, and by applyLoadState, when idle or already
     * refreshing.
     */
    private val refreshView by lazy {
        findViewById<SwipeRefreshLayout>(R.id.refreshView)
    }
    /**
     * Backing list of the adapter, replaced as a whole by updateItems. It holds FolderInfo rows,
     * MessageInfo rows and null, where null is the back entry that spans a full grid row.
     */
    internal val items: MutableList<Any?> = mutableListOf()
    internal val listView by lazy {
        findViewById<RecyclerView>(R.id.listView)
    }

    /**
     * Thin progress bar for loads that were not started by a swipe; a swipe-started load shows the
     * refresh spinner instead.
     */
    private val progressLinearView by lazy {
        findViewById<View>(R.id.progressLinearView)
    }

    // The empty click listeners keep touches from reaching the views underneath
    private val progressFullSizeView by lazy {
        findViewById<View>(R.id.progressFullSizeView).apply { setOnClickListener { } }
    }
    private val contentLocker by lazy {
        findViewById<View>(R.id.contentLocker).apply { setOnClickListener { } }
    }

    /**
     * Selection keys are MessageInfo.key strings, so only messages can be selected. Folder rows
     * and the null back row give no key and no item details, so the tracker ignores them. The
     * selection goes into the instance bundle as string storage under the id given here.
     */
    internal val selectionTracker: SelectionTracker<String> by lazy {
        SelectionTracker.Builder(
            "email_selection",
            listView,
            object : ItemKeyProvider<String>(SCOPE_MAPPED) {
                // Example: message 7 in folder "INBOX" gives the key "INBOX|7". Positions that
                // hold a folder or the null header give null.
                override fun getKey(position: Int): String? = (items[position] as? MessageInfo)?.key

                // Linear scan over the current items. It returns -1 when the key is no longer
                // listed, for example after navigating to another folder.
                override fun getPosition(key: String): Int =
                    items.indexOfFirst { (it as? MessageInfo)?.key == key }
            },
            object : ItemDetailsLookup<String>() {
                override fun getItemDetails(e: MotionEvent): ItemDetails<String>? {
                    // A touch that lands outside any child returns null, so the tracker does not
                    // treat it as a selection gesture.
                    val view = listView.findChildViewUnder(e.x, e.y) ?: return null
                    // During layout changes the adapter position can be NO_POSITION (-1);
                    // getOrNull then yields null and no details are returned.
                    val position = listView.getChildAdapterPosition(view)
                    val key = (items.getOrNull(position) as? MessageInfo)?.key ?: return null
                    return object : ItemDetails<String>() {
                        override fun getPosition(): Int = position
                        override fun getSelectionKey(): String = key
                    }
                }
            },
            StorageStrategy.createStringStorage()
        ).withSelectionPredicate(SelectionPredicates.createSelectAnything()).build()
    }

    /**
     * Non-null only while the error snackbar is showing. This keeps applySubmitState from stacking
     * a second snackbar when ERROR is delivered again, for example after recreation.
     */
    private var snackbar: Snackbar? = null

    /**
     * Taken from ViewModelProvider, so the same instance, with its store, stack and cache,
     * outlives configuration changes of the activity.
     */
    internal val viewModel: EmailPickerViewModel by lazy {
        ViewModelProvider(this).get(EmailPickerViewModel::class.java)
    }

    /**
     * Starts this activity with no input and turns the result intent into a uri and a mime type.
     * parseResult does not look at resultCode: any intent carrying both data and type yields a
     * value. A missing intent, uri or type yields null. The view model builds that intent, and
     * applySubmitState returns it with RESULT_OK.
     */
    class EmailPickerContract : ActivityResultContract<Void?, EmailPickerContract.ParseResultValue?>() {
        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, EmailPickerActivity::class.java)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): ParseResultValue? {
            if (intent == null) return null
            val uri = intent.data ?: return null
            val type = intent.type ?: return null
            return ParseResultValue(uri, type)
        }

        data class ParseResultValue(val uri: Uri, val mimeType: String)

        companion object
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setContentView(R.layout.activity_email_picker)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, BaseActivity.ToolbarInsetsListener())
        setSupportActionBar(toolbar)

        setupBackPressed()

        emailInputView.apply {
            // The end icon fires IME_ACTION_DONE on the field, so a click on the icon and the
            // keyboard's done key both go through onEmailEditorAction.
            setEndIconOnClickListener { view -> submitEditText(this, view) }
            editText?.setOnEditorActionListener(this@EmailPickerActivity::onEmailEditorAction)
        }

        ViewCompat.setOnApplyWindowInsetsListener(connectivityInputView, BaseActivity.ListInsetsListener())

        connectivityTypeGroup.addOnButtonCheckedListener(this::onConnectivityTypeChanged)

        // Initial visibility follows whichever toggle is checked after inflation; later switches
        // are handled by onConnectivityTypeChanged.
        imapConnectivityInputView.visibility =
            if (connectivityTypeGroup.checkedButtonId == R.id.imapToggle) View.VISIBLE
            else View.GONE

        // Each watcher clears its own field's error and recomputes the submit button over all four
        // fields. For example, deleting the last digit of the port disables IMAP submit again.
        val imapFields = arrayOf(imapUsernameLayout, imapPasswordLayout, imapHostLayout, imapPortLayout)
        imapFields.forEach { field ->
            field.editText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    field.error = null
                    imapSubmitButton.isEnabled = imapFields.all { !it.editText?.text.isNullOrEmpty() }
                }
            })
        }

        imapSubmitButton.setOnClickListener(this::onImapSubmitClick)

        pop3ConnectivityInputView.visibility =
            if (connectivityTypeGroup.checkedButtonId == R.id.pop3Toggle) View.VISIBLE
            else View.GONE

        // Same watcher rule as for IMAP, applied to the POP3 fields and the POP3 submit button.
        val pop3Fields = arrayOf(pop3UsernameLayout, pop3PasswordLayout, pop3HostLayout, pop3PortLayout)
        pop3Fields.forEach { field ->
            field.editText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    field.error = null
                    pop3SubmitButton.isEnabled = pop3Fields.all { !it.editText?.text.isNullOrEmpty() }
                }
            })
        }

        pop3SubmitButton.setOnClickListener(this::onPop3SubmitClick)

        ViewCompat.setOnApplyWindowInsetsListener(refreshView, BaseActivity.ListInsetsListener())

        refreshView.setOnRefreshListener(this::onRefresh)

        // The span count comes from a resource. A null item (the back entry) takes the full row,
        // while folders and messages take one cell each. With 3 spans, [null, A, B, C] renders the
        // back row and then A, B and C side by side.
        val layoutManager = GridLayoutManager(this, listView.resources.getInteger(R.integer.grid_span))
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (items[position] == null) layoutManager.spanCount else 1
        }
        listView.let {
            it.layoutManager = layoutManager
            it.adapter = EmailListAdapter()
        }

        // The options menu is rebuilt whenever the selection changes.
        selectionTracker.addObserver(object : SelectionTracker.SelectionObserver<String>() {
            override fun onSelectionChanged() {
                invalidateOptionsMenu()
            }
        })
        selectionTracker.addObserver(ActionModeController(this))

        // goBack returns false in EMAIL_INPUT, in CONTENT while submitState is not IDLE, and in
        // CONTENT when the folder stack is empty. Only then is this callback handed to remove.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!viewModel.goBack(listView)) {
                    this@EmailPickerActivity.remove(this)
                }
            }
        })

        viewModel.let {
            // The view model outlives the activity. On recreation an active search is therefore
            // ended, and clearSearch's goBack pops the search pseudo folder off the stack.
            if (bundle != null) it.clearSearch(listView)
            it.pickerState.observe(this, ::applyPickerState)
            it.connectivitySettings.observe(this, ::applyConnectivitySettings)
            it.errorMessage.observe(this, ::showError)
            it.folder.observe(this, ::updateTitle)
            it.folderContents.observe(this, ::updateItems)
            it.loadState.observe(this, ::applyLoadState)
            it.submitState.observe(this, ::applySubmitState)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_email_picker, menu)

        menu.findItem(R.id.searchMenuItem)?.let { item ->
            searchMenuItem = item
            val searchView = item.actionView as SearchView

            // Tells the focus listener whether focus was lost through a submit or a suggestion
            // click. If neither happened, the search view is reverted rather than left showing
            // half-typed text.
            var isNotSubmitted = true

            searchView.isQueryRefinementEnabled = true
            val searchManager = ContextCompat.getSystemService(this, SearchManager::class.java)
            // Uses the activity's searchable configuration, which supplies the suggestions cursor
            // and delivers submitted queries as ACTION_SEARCH intents. If the SearchManager is
            // unavailable, null is passed.
            searchView.setSearchableInfo(
                searchManager?.getSearchableInfo(componentName)
            )
            searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                // Reads the first text column of the clicked suggestion row and submits it. If the
                // item is not a cursor, an empty query is submitted. The flag is cleared first so
                // the focus change that follows does not revert the text.
                override fun onSuggestionClick(position: Int): Boolean {
                    isNotSubmitted = false
                    searchView.setQuery(
                        searchView.suggestionsAdapter
                            .getItem(position)
                            .let { it as? Cursor }?.run {
                                getString(getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1))
                            } ?: "", true
                    )
                    return true
                }

                override fun onSuggestionSelect(position: Int): Boolean {
                    return false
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
            // While the field has focus, contentLocker covers the content, and its empty click
            // listener swallows touches.
            searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
                contentLocker.visibility =
                    if (hasFocus) View.VISIBLE
                    else View.GONE

                // Example: the user types "inv" and taps away without submitting. With no active
                // search the item collapses; with an active search for "invoice" the field shows
                // "invoice" again.
                if (isNotSubmitted) {
                    if (viewModel.searchQuery == null) item.collapseActionView()
                    else searchView.setQuery(viewModel.searchQuery, false)
                }

                // Reset after every focus change, so the next focus loss without a submit reverts
                // again.
                isNotSubmitted = true
            }

            item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                // Collapsing ends the search; clearSearch pops back to the folder shown before the
                // search.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.clearSearch(listView)
                    return true
                }
                override fun onMenuItemActionExpand(item: MenuItem): Boolean = true
            })
        }

        // The menu follows the current state, and applyPickerState recreates it on every change.
        // Every item is hidden outside CONTENT.
        update(menu, viewModel.pickerState.value)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Each submitted query is first stored as a recent suggestion, then searched. A missing
        // query extra becomes an empty string.
        if (intent?.action == Intent.ACTION_SEARCH) {
            intent.getStringExtra(SearchManager.QUERY)
                .orEmpty()
                .let {
                    EmailSearchSuggestionsProvider.saveQuery(application, it)
                    viewModel.search(it, listView)
                }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Reset goes through a confirmation dialog. Only the positive button reaches
        // onResetConfirmed; cancel just closes the dialog.
        if (item.itemId == R.id.action_reset) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.reset_title)
                .setMessage(getString(R.string.reset_message))
                .setPositiveButton(R.string.reset_ok, this::onResetConfirmed)
                .setNegativeButton(R.string.cancel, null)
                .show()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The tracker's selection is read back from the same bundle it was written to in
     * onSaveInstanceState.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        selectionTracker.onRestoreInstanceState(savedInstanceState)
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        selectionTracker.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Uses the decor view's window token, so the keyboard is hidden whichever field has focus. It
     * does nothing when no input method manager is available or none is active.
     */
    private fun hideKeyboard() {
        val inputMethodManager = ContextCompat.getSystemService(this, InputMethodManager::class.java)
        if (inputMethodManager != null && inputMethodManager.isActive) {
            val windowToken = window.decorView.windowToken
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    /**
     * Keeps all mail state across configuration changes and runs the mail operations. During
     * construction it reads preferences: with a complete saved setting set it creates a store and
     * starts in CONTENT, loading the saved folder; otherwise it starts in EMAIL_INPUT. The order
     * of the fields below matters, because pickerState reads mailStore, and folderContents reads
     * pickerState, folder and, through loadFolder, loadState, the mutex and the cache.
     */
    class EmailPickerViewModel(private val app: Application) : AndroidViewModel(app) {

        /**
         * Screens in the order the user goes through them. goBack steps from the processing and
         * connectivity states back toward EMAIL_INPUT.
         */
        enum class PickerState {
            EMAIL_INPUT, EMAIL_PROCESSING, CONNECTIVITY_INPUT, CONNECTIVITY_PROCESSING, CONTENT
        }

        /**
         * State of an attachment download or export. DONE with a resultIntent finishes the
         * activity, ERROR shows the snackbar, and any value but IDLE blocks back navigation in
         * CONTENT.
         */
        enum class SubmitState {
            IDLE, PROCESSING, DONE, ERROR
        }

        enum class LoadState {
            IDLE, PROCESSING
        }

        enum class ProtocolType {
            IMAP, POP3
        }

        /**
         * Stored in preferences by enum name and restored with valueOf.
         */
        enum class ConnectionSecurity(val id: Int) {
            UNSECURED(1), STARTTLS(2), SSL(3)
        }

        /**
         * The port is kept as the text the user entered. createStore converts it, and text that is
         * not a number becomes -1, which URLName treats as no port given.
         */
        class ServerSettings(
            val type: ProtocolType,
            val username: String,
            val password: String = "",
            val host: String = "",
            val port: String = "",
            val security: ConnectionSecurity = ConnectionSecurity.UNSECURED,
        )

        /**
         * Prefill for both forms. applyConnectivitySettings reads it once and then sets it back to
         * null.
         */
        class ConnectivitySettings(
            val imap: ServerSettings,
            val pop3: ServerSettings,
        )

        class AddressInfo(
            val email: String,
            val name: String,
        )

        class FolderInfo(
            val path: String,
            val name: String
        )

        class AttachmentInfo(
            val mimeType: String,
            val title: String
        )

        /**
         * number is the message's number in its folder and is used later to reopen it with
         * getMessage. timestamp is in epoch milliseconds, or 0 when the message has neither a sent
         * nor a received date.
         */
        class MessageInfo(
            val number: Int,
            val folderPath: String,
            val timestamp: Long,
            val from: List<AddressInfo>,
            val to: List<AddressInfo>,
            val subject: String,
            val attachments: List<AttachmentInfo>,
        ) {
            /**
             * Example: message 12 in "Work/Invoices" gives "Work/Invoices|12". Including the
             * folder path keeps keys distinct when search results mix folders.
             */
            val key = "$folderPath|$number"
        }

        /**
         * While true, folder.value is the search pseudo folder whose path holds the query. In that
         * state loads search every folder, the cache is not read, and no back header is added.
         */
        internal var searchActive = false
        /**
         * Only the load whose id still equals this value may publish. navigateToFolder and reset
         * clear it, so results of an abandoned load are dropped.
         */
        private var currentRequestId: String? = null
        /**
         * Set on the main thread just before submitState becomes DONE; applySubmitState hands it
         * to setResult.
         */
        var resultIntent: Intent? = null

        internal val httpClient = OkHttpClient.Builder().build()
        /**
         * Prefetches envelope and content info for all of a folder's messages in one batch, before
         * toMessageInfo reads them.
         */
        private val fetchProfile = FetchProfile().apply {
            add(FetchProfile.Item.ENVELOPE)
            add(FetchProfile.Item.CONTENT_INFO)
        }
        private val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        /**
         * Created from saved settings without connecting. Each operation connects it and closes it
         * when done. It is null when the saved settings are incomplete and after reset.
         */
        internal var mailStore: Store? = loadSavedSettings()?.let { createStore(it) }
        /**
         * Folders to return to, oldest first, restored from preferences. An entry is null when a
         * folder was pushed while none was shown.
         */
        internal val folderStack = ArrayDeque<FolderInfo?>(loadFolderStack())
        /**
         * RecyclerView hierarchy state for each folder that was left. pushFolder stores it, and
         * goBack removes and restores it. It is not persisted, so it is lost with the view model.
         */
        private val scrollStates: MutableMap<FolderInfo?, SparseArray<Parcelable>> = LinkedHashMap()
        /**
         * Contents by folder path, without the header, filled in by each successful load. Search
         * results are also stored under the query as the key, but loadFolderContents does not read
         * the cache while searching.
         */
        internal val folderCache: MutableMap<String, List<Any?>> = LinkedHashMap()

        /**
         * Serializes every store operation, since they connect and close the shared mailStore.
         * testConnectivity also takes it, although it uses its own store.
         */
        private val loadMutex = Mutex()

        /**
         * Starts in CONTENT only when saved settings produced a store; otherwise the user begins
         * by entering an email address.
         */
        val pickerState = MutableLiveData<PickerState>(
            if (mailStore != null) PickerState.CONTENT else PickerState.EMAIL_INPUT
        )
        val connectivitySettings = MutableLiveData<ConnectivitySettings?>(null)
        val errorMessage = MutableLiveData<String?>(null)
        val folder: MutableLiveData<FolderInfo?> = MutableLiveData(loadSavedFolder())
        val loadState = MutableLiveData(LoadState.IDLE)
        /**
         * At construction the cache is still empty, so in CONTENT this starts a load of the saved
         * folder and shows only the header until the load publishes.
         */
        val folderContents = MutableLiveData<List<Any?>>(
            if (pickerState.value == PickerState.CONTENT) loadFolderContents(folder.value) else emptyList()
        )
        val submitState = MutableLiveData(SubmitState.IDLE)
        /**
         * The submitted query while searching and null otherwise; the search view restores its
         * text from it when focus leaves.
         */
        var searchQuery: String? = null
            internal set

        /**
         * Returns the header plus the cached contents when they exist and no search is active.
         * Otherwise it starts loadFolder and returns just the header, which the load later
         * replaces. mergeWithHeader reads folder.value, so callers set folder first. Example: a
         * cached "INBOX" holding [A, B] gives [null, A, B]; the root path "" gives [A, B]. A null
         * folder gives an empty list.
         */
        private fun loadFolderContents(folder: FolderInfo?): List<Any?> {
            if (folder == null) return emptyList()
            val contents = folderCache[folder.path]
            return if (contents != null && !searchActive)
                mergeWithHeader(contents)
            else {
                loadFolder(folder)
                mergeWithHeader()
            }
        }

        /**
         * All six keys must be present; any missing one yields null, so no partial settings can
         * build a store.
         */
        private fun loadSavedSettings(): ServerSettings? {
            val type = preferences.getString("email_type", null) ?: return null
            return ServerSettings(
                ProtocolType.valueOf(type),
                preferences.getString("email_username", null) ?: return null,
                preferences.getString("email_password", null) ?: return null,
                preferences.getString("email_host", null) ?: return null,
                preferences.getString("email_port", null) ?: return null,
                ConnectionSecurity.valueOf(preferences.getString("email_security", null) ?: return null)
            )
        }

        /**
         * A stored folder that fails to parse is reported and treated as no folder.
         */
        private fun loadSavedFolder(): FolderInfo? = try {
            preferences.getString("email_folder", null)?.let { parseFolder(JSONObject(it)) }
        } catch (e: Exception) {
            CrashReporter.report(e)
            null
        }

        /**
         * JSON nulls come back as null entries at the same positions. Any parse failure is
         * reported and yields an empty stack.
         */
        private fun loadFolderStack(): List<FolderInfo?> = try {
            mutableListOf<FolderInfo?>().apply {
                preferences.getString("email_stack", null)?.let {
                    JSONArray(it).let { array ->
                        for (i in 0 until array.length()) {
                            add(array.optJSONObject(i)?.let(this@EmailPickerViewModel::parseFolder))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            CrashReporter.report(e)
            emptyList()
        }

        /**
         * Maps the security choice to provider properties. SSL sets mail.<protocol>.ssl.enable,
         * STARTTLS sets mail.<protocol>.starttls.required, and UNSECURED sets neither. Example:
         * POP3 with STARTTLS sets "mail.pop3.starttls.required" to "true". The store comes back
         * unconnected, with a new session made from these properties.
         */
        private fun createStore(settings: ServerSettings): Store {
            val storeName = when (settings.type) {
                ProtocolType.IMAP -> "imap"
                ProtocolType.POP3 -> "pop3"
            }
            val properties = Properties()
            when (settings.security) {
                ConnectionSecurity.SSL -> properties.setProperty("mail.$storeName.ssl.enable", "true")
                ConnectionSecurity.STARTTLS -> properties.setProperty("mail.$storeName.starttls.required", "true")
                ConnectionSecurity.UNSECURED -> Unit
            }
            val session = Session.getInstance(properties)
            // The file part of the URL is null; host, port, user and password come from the
            // settings.
            val urlName = URLName(
                storeName,
                settings.host,
                settings.port.toIntOrNull() ?: -1,
                null,
                settings.username,
                settings.password
            )
            return when (settings.type) {
                ProtocolType.IMAP -> IMAPStore(session, urlName)
                ProtocolType.POP3 -> POP3Store(session, urlName)
            }
        }

        // Non-root folders get a leading null entry that is shown as the "back" item
        internal fun mergeWithHeader(list: List<Any?> = emptyList()) =
            (if (searchActive || folder.value?.path == "") emptyList() else listOf(null)) + list

        /**
         * Clearing the request id first drops the result of any load still running. folder is set
         * before the contents are computed, because the header depends on folder.value.
         */
        internal fun navigateToFolder(folder: FolderInfo?) {
            currentRequestId = null
            loadState.value = LoadState.IDLE
            this.folder.value = folder
            folderContents.value = loadFolderContents(folder)
        }

        /**
         * Passing null writes null for every key, which removes them from preferences, so
         * loadSavedSettings returns null after a reset.
         */
        internal fun saveSettings(settings: ServerSettings?) {
            preferences.edit()
                .putString("email_type", settings?.type?.name)
                .putString("email_username", settings?.username)
                .putString("email_password", settings?.password)
                .putString("email_host", settings?.host)
                .putString("email_port", settings?.port)
                .putString("email_security", settings?.security?.name)
                .apply()
        }

        /**
         * Null removes the saved folder.
         */
        internal fun saveFolder(folder: FolderInfo?) {
            preferences.edit().putString(
                "email_folder",
                folder?.let(this@EmailPickerViewModel::folderToJson)?.toString()
            ).apply()
        }

        /**
         * Null entries are written as JSON null, so loadFolderStack restores them at the same
         * positions.
         */
        internal fun saveFolderStack(list: List<FolderInfo?>) {
            val array = JSONArray()
            list.forEach { folder ->
                array.put(folder?.let(this@EmailPickerViewModel::folderToJson) ?: JSONObject.NULL)
            }
            preferences.edit().putString("email_stack", array.toString()).apply()
        }

        /**
         * optString gives "" for a missing key, so an object without a path parses as the root
         * folder.
         */
        private fun parseFolder(obj: JSONObject) = FolderInfo(
            obj.optString("path"),
            obj.optString("name")
        )

        private fun folderToJson(folder: FolderInfo) = JSONObject().apply {
            put("path", folder.path)
            put("name", folder.name)
        }

        // Visits the part itself and then, for multiparts, every nested body part
        private fun forEachPart(part: Part, action: (Part) -> Unit) {
            // Pre-order walk. Example: multipart/mixed holding multipart/alternative (text, html)
            // and a PDF visits the message, the alternative part, text, html, and then the PDF.
            action(part)
            if (part.isMimeType("multipart/*")) {
                val multipart = MimeMultipart(part.dataHandler.dataSource)
                for (i in 0 until multipart.count) {
                    forEachPart(multipart.getBodyPart(i), action)
                }
            }
        }

        /**
         * Depth first: subfolders are searched before this folder's own messages. Example: if
         * INBOX holds messages and "INBOX/Archive", Archive's matches are added first. Each folder
         * is opened read-only and closed without expunge.
         */
        private fun searchFolder(mailFolder: Folder, term: SearchTerm, messages: MutableList<MessageInfo>) {
            if ((mailFolder.type and Folder.HOLDS_FOLDERS) != 0) {
                mailFolder.list().forEach { searchFolder(it, term, messages) }
            }
            if ((mailFolder.type and Folder.HOLDS_MESSAGES) != 0) {
                mailFolder.open(Folder.READ_ONLY)
                val found = mailFolder.search(term).also { mailFolder.fetch(it, fetchProfile) }
                found.forEach { messages.add(toMessageInfo(it)) }
                mailFolder.close(false)
            }
        }

        /**
         * The full name is the path later passed to getFolder; the short name is what the list
         * shows.
         */
        private fun toFolderInfo(mailFolder: Folder) = FolderInfo(mailFolder.fullName, mailFolder.name)

        /**
         * The canonical path of the file must lie strictly under the canonical directory. "a.pdf"
         * passes, while "../a.pdf" or "x/../../a.pdf" throws. With a null dir, the check runs
         * against the canonical form of the relative path "".
         */
        private fun attachmentFile(dir: File?, title: String): File {
            val file = File(dir, title)
            val basePath = (dir ?: File("")).canonicalPath
            if (!file.canonicalPath.startsWith(basePath + File.separator)) {
                throw Exception("Invalid attachment name")
            }
            return file
        }

        /**
         * Every part that has a file name, wherever it is nested, becomes an attachment, with
         * MIME-encoded words in the name decoded. For application/octet-stream the type comes from
         * the extension: "report.pdf" asks FileTypes for "pdf", and a name without a dot asks for
         * "". Other types drop their parameters: "image/png; name=a.png" becomes "image/png".
         */
        private fun toMessageInfo(message: Message): MessageInfo {
            val attachments = ArrayList<AttachmentInfo>()
            forEachPart(message) { part ->
                if (!part.fileName.isNullOrEmpty()) {
                    val title = MimeUtility.decodeText(part.fileName)
                    val mimeType = if (part.contentType.startsWith("application/octet-stream"))
                        FileTypes.getMimeType(title.substringAfterLast(".", ""))
                    else
                        part.contentType.substringBefore(';')
                    attachments.add(AttachmentInfo(mimeType, title))
                }
            }
            return MessageInfo(
                message.messageNumber,
                message.folder.fullName,
                (message.sentDate ?: message.receivedDate)?.time ?: 0L,
                message.from?.map { toAddressInfo(it) } ?: emptyList(),
                message.getRecipients(Message.RecipientType.TO)?.map { toAddressInfo(it) } ?: emptyList(),
                message.subject ?: "",
                attachments
            )
        }

        /**
         * Addresses that are not internet addresses keep their string form as the email and an
         * empty name.
         */
        private fun toAddressInfo(address: Address): AddressInfo =
            if (address is InternetAddress) AddressInfo(address.address ?: "", address.personal ?: "")
            else AddressInfo(address.toString(), "")

        /**
         * Same mapping as toAddressInfo, but into the export model; it is used for CC and BCC,
         * which MessageInfo does not keep.
         */
        private fun toDocumentAddress(address: Address): EmailDocument.Address =
            if (address is InternetAddress) EmailDocument.Address(address.address ?: "", address.personal ?: "")
            else EmailDocument.Address(address.toString(), "")

        /**
         * Each call gets a fresh request id, and only the newest one may publish its result. On an
         * exception, nothing is cached and the error state is shown.
         */
        fun loadFolder(folder: FolderInfo) {
            val requestId = UUID.randomUUID().toString()
            currentRequestId = requestId
            // Set on the calling thread, so the progress UI appears before the IO work starts.
            loadState.value = LoadState.PROCESSING

            viewModelScope.launch(Dispatchers.IO) {
                val folders = ArrayList<FolderInfo>()
                val messages = ArrayList<MessageInfo>()
                var failed = false
                try {
                    // The lock is held across connect, the listing, the main-thread publish and
                    // close, so two loads never share the open store.
                    loadMutex.lock()
                    mailStore?.connect()
                    // In search mode the pseudo folder's path is the query. A message matches on
                    // sender, To, CC or BCC recipients, subject or body, in every folder reachable
                    // from the default folder.
                    if (searchActive) {
                        val query = folder.path
                        val term = OrTerm(
                            arrayOf<SearchTerm>(
                                FromStringTerm(query),
                                RecipientStringTerm(Message.RecipientType.TO, query),
                                RecipientStringTerm(Message.RecipientType.CC, query),
                                RecipientStringTerm(Message.RecipientType.BCC, query),
                                SubjectTerm(query),
                                BodyTerm(query)
                            )
                        )
                        mailStore?.defaultFolder?.list()?.forEach { searchFolder(it, term, messages) }
                    } else if (folder.path == "") {
                        mailStore?.defaultFolder?.list()?.forEach { folders.add(toFolderInfo(it)) }
                    } else {
                        mailStore?.getFolder(folder.path)?.let { mailFolder ->
                            if ((mailFolder.type and Folder.HOLDS_FOLDERS) != 0) {
                                mailFolder.list().forEach { folders.add(toFolderInfo(it)) }
                            }
                            if ((mailFolder.type and Folder.HOLDS_MESSAGES) != 0) {
                                mailFolder.open(Folder.READ_ONLY)
                                val found = mailFolder.messages.also { mailFolder.fetch(it, fetchProfile) }
                                found.forEach { messages.add(toMessageInfo(it)) }
                                mailFolder.close(false)
                            }
                        }
                    }
                } catch (e: Exception) {
                    CrashReporter.report(e)
                    failed = true
                }
                withContext(Dispatchers.Main) {
                    // A result for a request that is no longer current is dropped, whether it
                    // failed or not. A current failure surfaces through submitState ERROR and its
                    // snackbar, and the shown contents stay at the header only.
                    if (requestId == currentRequestId && failed) {
                        currentRequestId = null
                        loadState.value = LoadState.IDLE
                        submitState.value = SubmitState.ERROR
                    } else if (requestId == currentRequestId) {
                        currentRequestId = null
                        val contents = folders + messages
                        // Cached under folder.path; during a search that key is the query.
                        folderCache[folder.path] = contents
                        folderContents.value = mergeWithHeader(contents)
                        loadState.value = LoadState.IDLE
                        // Folder and stack are saved only after a successful load, so a restart
                        // reopens the last folder that actually loaded.
                        saveFolder(folder)
                        saveFolderStack(folderStack)
                    }
                }
                mailStore?.close()
                loadMutex.unlock()
            }
        }

        /**
         * Reopens the message by folder path and number. Each part whose decoded file name equals
         * the title is written under that title into the external cache directory; if several
         * parts match, each overwrites the same file and the uri points to it. No match throws and
         * ends in ERROR. On success resultIntent carries the attachment's mime type, and DONE
         * finishes the activity.
         */
        fun downloadAttachment(
            message: MessageInfo,
            attachment: AttachmentInfo,
        ) {
            submitState.value = SubmitState.PROCESSING

            viewModelScope.launch(Dispatchers.IO) {
                try {
                    loadMutex.lock()
                    mailStore?.connect()

                    var uri: Uri? = null
                    mailStore?.getFolder(message.folderPath)?.let { mailFolder ->
                        mailFolder.open(Folder.READ_ONLY)
                        mailFolder.getMessage(message.number)?.let { mailMessage ->
                            forEachPart(mailMessage) { part ->
                                if (!part.fileName.isNullOrEmpty() &&
                                    MimeUtility.decodeText(part.fileName) == attachment.title
                                ) {
                                    val file = attachmentFile(getApplication<Application>().externalCacheDir, attachment.title)
                                    FileOutputStream(file).use { part.inputStream.copyTo(it) }
                                    uri = Uri.fromFile(file)
                                }
                            }
                        }
                        mailFolder.close(false)
                    }
                    val attachmentUri = uri ?: throw Exception("Failed find attachment in message")
                    withContext(Dispatchers.Main) {
                        resultIntent = Intent().setDataAndType(attachmentUri, attachment.mimeType)
                        submitState.value = SubmitState.DONE
                    }
                } catch (e: Exception) {
                    CrashReporter.report(e)
                    withContext(Dispatchers.Main) {
                        submitState.value = SubmitState.ERROR
                    }
                }
                mailStore?.close()
                loadMutex.unlock()
            }
        }

        /**
         * Builds one document entry per message and writes them all to one JSON file named after
         * the current time in milliseconds. If getFolder returns null for a message, that message
         * is skipped. Base64 from kotlin.io.encoding requires the opt-in.
         */
        @OptIn(ExperimentalEncodingApi::class)
        fun exportMessages(messages: List<MessageInfo>) {
            submitState.value = SubmitState.PROCESSING

            viewModelScope.launch(Dispatchers.IO) {
                try {
                    loadMutex.lock()
                    mailStore?.connect()

                    val uri = Uri.fromFile(
                        File(
                            getApplication<Application>().externalCacheDir,
                            "email_${System.currentTimeMillis()}.json"
                        )
                    )

                    val emails = buildList {
                        for (message in messages) {
                            val mailFolder = mailStore?.getFolder(message.folderPath) ?: continue
                            mailFolder.open(Folder.READ_ONLY)
                            mailFolder.getMessage(message.number)?.let { mailMessage ->
                                var html = ""
                                var text = ""
                                val inlineParts = LinkedHashMap<String, Part>()
                                // Parts with a file name are kept by content id with the angle
                                // brackets trimmed: "<img1@host>" becomes "img1@host". Only the
                                // first html part and the first plain text part in walk order
                                // become bodies.
                                forEachPart(mailMessage) { part ->
                                    if (!part.fileName.isNullOrEmpty()) {
                                        (part as? MimePart)?.contentID?.let {
                                            inlineParts[it.trim('<', '>')] = part
                                        }
                                    } else if (part.isMimeType("text/html") && html.isEmpty()) {
                                        html = (part.content as? String).orEmpty()
                                    } else if (part.isMimeType("text/plain") && text.isEmpty()) {
                                        text = (part.content as? String).orEmpty()
                                    }
                                }
                                // Keep only the html body, turned into a div so it can be embedded
                                var body = if (html.isNotBlank())
                                    // Example: "<html><head></head><body class=a>Hi</body></html>"
                                    // becomes "<div class=a>Hi</div>". When a delimiter is
                                    // missing, replaceBefore and replaceAfter leave the string as
                                    // it is. Without html, plain text line breaks become <br />
                                    // tags.
                                    html.replaceBefore("<body", "")
                                        .replaceAfter("</body>", "")
                                        .replace("<body", "<div")
                                        .replace("</body>", "</div>")
                                else
                                    Regex("(\r\n|\n)").replace(text, "<br />")
                                // Inline images referenced by content id become data urls
                                for ((contentId, part) in inlineParts) {
                                    // Example: content id "img1@host" turns every "cid:img1@host"
                                    // in the body into "data:image/png;base64,..." using that
                                    // part's type. Parts the body never references are not read.
                                    val reference = "cid:$contentId"
                                    if (body.contains(reference)) {
                                        val mimeType = part.contentType.substringBefore(';')
                                        body = body.replace(
                                            reference,
                                            "data:$mimeType;base64," + Base64.encode(part.inputStream.readBytes())
                                        )
                                    }
                                }
                                // Date, From, To, subject and attachment titles come from the
                                // MessageInfo read at load time. CC and BCC are read from the
                                // freshly opened message.
                                add(
                                    EmailDocument.Message(
                                        message.timestamp,
                                        message.from.map { EmailDocument.Address(it.email, it.name) },
                                        message.to.map { EmailDocument.Address(it.email, it.name) },
                                        mailMessage.getRecipients(Message.RecipientType.CC)
                                            ?.map { toDocumentAddress(it) } ?: emptyList(),
                                        mailMessage.getRecipients(Message.RecipientType.BCC)
                                            ?.map { toDocumentAddress(it) } ?: emptyList(),
                                        message.subject,
                                        body,
                                        message.attachments.map { it.title }
                                    )
                                )
                            }
                            mailFolder.close(false)
                        }
                    }
                    EmailDocument.write(EmailDocument(emails), uri)
                    withContext(Dispatchers.Main) {
                        resultIntent = Intent().setDataAndType(uri, "application/json")
                        submitState.value = SubmitState.DONE
                    }
                } catch (e: Exception) {
                    CrashReporter.report(e)
                    withContext(Dispatchers.Main) {
                        submitState.value = SubmitState.ERROR
                    }
                }
                mailStore?.close()
                loadMutex.unlock()
            }
        }

        fun testConnectivity(connectivitySettings: ServerSettings) {
            // Set before launching, so the progress screen replaces the form right away.
            pickerState.value = PickerState.CONNECTIVITY_PROCESSING

            viewModelScope.launch(Dispatchers.IO) {
                // A separate store is built here, and it becomes mailStore only after it connects.
                // A failed test therefore leaves the previous store untouched.
                val store = createStore(connectivitySettings)
                try {
                    loadMutex.lock()
                    store.connect()
                    withContext(Dispatchers.Main) {
                        // On success the settings are saved and the root folder "" is opened. Its
                        // load waits on loadMutex until this coroutine unlocks below.
                        mailStore = store
                        saveSettings(connectivitySettings)
                        pickerState.value = PickerState.CONTENT
                        navigateToFolder(FolderInfo("", ""))
                    }
                } catch (e: Throwable) {
                    CrashReporter.report(e)
                    withContext(Dispatchers.Main) {
                        errorMessage.value = e.message ?: e.toString()
                        pickerState.value = PickerState.CONNECTIVITY_INPUT
                    }
                }
                // mailStore is left disconnected after the test; the load started above connects
                // it again.
                store.close()
                loadMutex.unlock()
            }
        }

        /**
         * The activity calls this once the typed text matches Patterns.EMAIL_ADDRESS.
         */
        fun lookupEmailAccount(email: String) {
            // The servers are looked up by the address's domain; without them both protocols are
            // prefilled with the email as username, and host and port stay empty.
            pickerState.value = PickerState.EMAIL_PROCESSING
            viewModelScope.launch(Dispatchers.IO, block = autoconfigLookupCoroutine(email, this))
        }

        /**
         * EMAIL_PROCESSING and CONNECTIVITY_INPUT go back to EMAIL_INPUT, and
         * CONNECTIVITY_PROCESSING goes back to CONNECTIVITY_INPUT. In CONTENT the last folder is
         * popped and shown, with its scroll state if one was saved. Example: root, then INBOX,
         * then Archive; back shows INBOX and a second back shows the root. It returns false when
         * nothing is undone, so the caller lets the activity close.
         */
        fun goBack(listView: RecyclerView): Boolean {
            when (pickerState.value) {
                PickerState.EMAIL_PROCESSING, PickerState.CONNECTIVITY_INPUT ->
                    pickerState.value = PickerState.EMAIL_INPUT
                PickerState.CONNECTIVITY_PROCESSING ->
                    pickerState.value = PickerState.CONNECTIVITY_INPUT
                PickerState.CONTENT -> {
                    if (submitState.value != SubmitState.IDLE || folderStack.isEmpty()) return false

                    navigateToFolder(folderStack.removeLast())

                    // FolderInfo is compared by identity. The popped instance is the same object
                    // pushFolder used as the key, so the lookup finds its state.
                    val scrollState = scrollStates.remove(folder.value)
                    if (scrollState != null)
                        listView.restoreHierarchyState(scrollState)
                }
                else -> return false
            }

            return true
        }

        /**
         * Does nothing unless a search is active. searchActive is cleared before goBack, so the
         * folder popped back loads from the cache with its header.
         */
        fun clearSearch(listView: RecyclerView) {
            if (searchActive) {
                searchActive = false
                searchQuery = null
                goBack(listView)
            }
        }

        /**
         * The current folder and its scroll position are saved before navigateToFolder replaces
         * folder.value; reversing the order would save the new folder instead.
         */
        fun pushFolder(folder: FolderInfo, listView: RecyclerView) {
            folderStack.addLast(this.folder.value)
            val scrollState = SparseArray<Parcelable>()
            listView.saveHierarchyState(scrollState)
            scrollStates[this.folder.value] = scrollState
            navigateToFolder(folder)
        }

        /**
         * searchActive is set before the push, so the pseudo folder (path = query, empty name)
         * loads as a search and gets no header. Searching again during a search pushes another
         * level.
         */
        fun search(query: String, listView: RecyclerView) {
            searchActive = true
            searchQuery = query
            pushFolder(
                FolderInfo(query, ""),
                listView
            )
        }

        /**
         * Clears the persisted and in-memory state and returns to email input. Clearing
         * currentRequestId keeps a load that is still running from publishing afterward.
         */
        fun reset() {
            saveSettings(null)
            mailStore = null
            folderStack.clear()
            scrollStates.clear()
            saveFolderStack(emptyList())
            folder.value = null
            saveFolder(null)
            folderContents.value = emptyList()
            currentRequestId = null
            loadState.value = LoadState.IDLE
            folderCache.clear()
            pickerState.value = PickerState.EMAIL_INPUT
        }
    }

    /**
     * Chooses a row by the runtime type of each item: FolderInfo gives a folder row, MessageInfo a
     * message card, and anything else, which is the null header, a back row. Click handlers read
     * items at the holder's current position when clicked.
     */
    private inner class EmailListAdapter :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val backViewType = 1
        private val folderViewType = 2
        private val messageViewType = 3

        /**
         * Icon tints for each attachment category, chosen in onBindViewHolder.
         */
        private val magentaTint = ColorStateList.valueOf(-0xff01)
        private val cyanTint = ColorStateList.valueOf(-0xff0001)
        private val purpleTint = ColorStateList.valueOf(-0x80ff01)
        private val redTint = ColorStateList.valueOf(-0x10000)
        private val blueTint = ColorStateList.valueOf(-0xffff01)
        private val greenTint = ColorStateList.valueOf(-0xff0100)
        private val orangeTint = ColorStateList.valueOf(-0x8100)
        private val defaultTint = ColorStateList.valueOf(-0x67000000)

        private inner class FolderHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_folder, parent, false)
            )
        {
            val text: TextView = itemView.findViewById(R.id.folderName)

            init {
                // The position can be NO_POSITION while the list changes; getOrNull and the type
                // check then skip the click.
                itemView.setOnClickListener {
                    (items.getOrNull(adapterPosition) as? FolderInfo)?.let {
                        viewModel.pushFolder(it, listView)
                    }
                }
            }
        }

        private inner class MessageHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_message, parent, false)
            )
        {
            val date: TextView = itemView.findViewById(R.id.date)
            val from: TextView = itemView.findViewById(R.id.from)
            val to: TextView = itemView.findViewById(R.id.to)
            val subject: TextView = itemView.findViewById(R.id.subject)
            val selectionMark: View = itemView.findViewById(R.id.selectionMark)
            val selectionOverlay: View = itemView.findViewById(R.id.selectionOverlay)

            val flow: Flow = itemView.findViewById(R.id.attachmentFlow)
            /**
             * The Flow lays out only views that are children of its ConstraintLayout parent, so
             * each chip is added to both.
             */
            val chipGroup = flow.parent as? ViewGroup

            init {
                // Tapping a message card exports just that message. The select button starts a
                // multi-selection with it instead.
                itemView.setOnClickListener {
                    (items.getOrNull(adapterPosition) as? MessageInfo)?.let {
                        viewModel.exportMessages(listOf(it))
                    }
                }
                itemView.findViewById<View>(R.id.selectButton).setOnClickListener {
                    (items.getOrNull(adapterPosition) as? MessageInfo)?.let {
                        selectionTracker.select(it.key)
                    }
                }
            }
        }

        private inner class BackHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_back, parent, false)
            )
        {
            init {
                // Same effect as the system back in CONTENT: pops the folder stack.
                itemView.setOnClickListener {
                    viewModel.goBack(listView)
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            return if (item is FolderInfo) folderViewType
            else if (item is MessageInfo) messageViewType
            else backViewType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                folderViewType -> FolderHolder(parent)
                messageViewType -> MessageHolder(parent)
                else -> BackHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is FolderHolder) {
                (items[position] as? FolderInfo)?.let {
                    holder.text.text = folderDisplayName(it)
                }
            }

            // Selection is shown through the mark and overlay; the menu observer refreshes actions
            // when the selection changes.
            if (holder is MessageHolder) {
                (items[position] as? MessageInfo)?.let { item ->
                    val isSelected = selectionTracker.isSelected(item.key)
                    holder.selectionMark.visibility = if (isSelected) View.VISIBLE else View.GONE
                    holder.selectionOverlay.visibility = if (isSelected) View.VISIBLE else View.GONE

                    holder.date.text = DateUtils.formatDateTime(this@EmailPickerActivity, item.timestamp, 0)
                    // Each address shows its name, or the email when the name is blank, joined by
                    // commas.
                    holder.from.text = item.from.joinToString(",") { addressLabel(it) }
                    holder.to.text = item.to.joinToString(",") { addressLabel(it) }
                    holder.subject.text = item.subject

                    // Drop the chips left over from the previously bound message
                    for (id in holder.flow.referencedIds) {
                        // Holders are reused, so the chips referenced by the Flow belong to the
                        // previously bound message; each is removed from both the Flow and its
                        // parent.
                        val chipView = holder.itemView.findViewById<View>(id)
                        if (chipView != null) {
                            holder.flow.removeView(chipView)
                            holder.chipGroup?.removeView(chipView)
                        }
                    }

                    item.attachments.forEach { attachment ->
                        val chip = layoutInflater.inflate(R.layout.item_attachment_chip, holder.chipGroup, false) as Chip
                        chip.layoutParams = ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply { constrainedWidth = true }
                        // The Flow references views by id, so each new chip needs a unique one.
                        chip.id = View.generateViewId()
                        chip.text = attachment.title
                        // The first matching category wins, so the order of these checks decides a
                        // type that fits more than one. Anything unmatched gets the generic icon.
                        val (icon, tint) = when {
                            FileTypes.isImage(attachment.mimeType) -> R.drawable.ic_file_image to magentaTint
                            FileTypes.isText(attachment.mimeType) -> R.drawable.ic_file_text to cyanTint
                            FileTypes.isHtml(attachment.mimeType) -> R.drawable.ic_file_html to purpleTint
                            FileTypes.isPdf(attachment.mimeType) -> R.drawable.ic_file_pdf to redTint
                            FileTypes.isWord(attachment.mimeType) -> R.drawable.ic_file_word to blueTint
                            FileTypes.isExcel(attachment.mimeType) -> R.drawable.ic_file_excel to greenTint
                            FileTypes.isPowerPoint(attachment.mimeType) -> R.drawable.ic_file_powerpoint to orangeTint
                            else -> R.drawable.ic_file to defaultTint
                        }
                        chip.setChipIconResource(icon)
                        chip.chipIconTint = tint
                        // Only supported file types can be picked
                        if (icon != R.drawable.ic_file) {
                            chip.setOnClickListener {
                                viewModel.downloadAttachment(item, attachment)
                            }
                        }
                        holder.chipGroup?.addView(chip)
                        holder.flow.addView(chip)
                    }
                }
            }
        }

        override fun getItemCount(): Int = items.size

        private fun addressLabel(address: AddressInfo): String =
            address.name.takeUnless { it.isBlank() } ?: address.email
    }

    /**
     * The spinner keeps running only if it was already running and the load is still going.
     * Example: a swipe starts a load, so the spinner stays and the bar is hidden. A load from
     * navigation has no spinner, so the bar shows and swiping is disabled until IDLE. updateTitle
     * also writes the enabled flag.
     */
    private fun applyLoadState(state: LoadState?) {
        refreshView.isRefreshing = refreshView.isRefreshing && state == LoadState.PROCESSING
        refreshView.isEnabled = refreshView.isRefreshing || state == LoadState.IDLE

        progressLinearView.visibility =
            if (state == LoadState.PROCESSING && !refreshView.isRefreshing) View.VISIBLE
            else View.GONE
    }

    private fun applySubmitState(state: SubmitState?) {
        // The full-size overlay swallows touches while a download or export runs.
        progressFullSizeView.visibility =
            if (state == SubmitState.PROCESSING) View.VISIBLE
            else View.GONE

        if (state == SubmitState.ERROR && snackbar == null) {
            // An indefinite snackbar. Its action only sets submitState back to IDLE, which
            // dismisses it and allows back navigation again.
            snackbar = Snackbar
                .make(
                    progressFullSizeView,
                    R.string.error_title,
                    Snackbar.LENGTH_INDEFINITE
                )
                .setAction(R.string.retry) {
                    viewModel.submitState.value = SubmitState.IDLE
                }
                .also { it.show() }
        }

        if (state != SubmitState.ERROR) {
            snackbar?.dismiss()
            snackbar = null
        }

        // DONE finishes only when resultIntent is set, returning it with RESULT_OK to the
        // contract's parseResult.
        if (state == SubmitState.DONE && viewModel.resultIntent != null) {
            setResult(RESULT_OK, viewModel.resultIntent)
            finish()
        }
    }

    private fun applyPickerState(state: PickerState?) {
        // Each state shows only its own pane: progress for the two processing states, the email
        // field, the connectivity form, or the list in CONTENT.
        progressView.visibility =
            if (state == PickerState.EMAIL_PROCESSING || state == PickerState.CONNECTIVITY_PROCESSING)
                View.VISIBLE
            else
                View.GONE

        emailInputView.visibility =
            if (state == PickerState.EMAIL_INPUT) View.VISIBLE
            else View.GONE

        connectivityInputView.visibility =
            if (state == PickerState.CONNECTIVITY_INPUT) View.VISIBLE
            else View.GONE

        refreshView.visibility =
            if (state == PickerState.CONTENT) View.VISIBLE
            else View.GONE

        // The menu is rebuilt so that update can hide its items outside CONTENT.
        invalidateOptionsMenu()
    }

    private fun applyConnectivitySettings(settings: ConnectivitySettings?) {
        if (settings != null) {
            // IMAP is chosen when the lookup found an IMAP host or found no POP3 host; POP3 only
            // when just a POP3 host was found. Example: both hosts empty chooses IMAP.
            val checkedId = if (settings.imap.host.isNotEmpty() || settings.pop3.host.isEmpty())
                R.id.imapToggle
            else R.id.pop3Toggle
            connectivityTypeGroup.check(checkedId)

            imapUsernameLayout.editText?.setText(settings.imap.username)
            // Passwords are cleared, so after the prefill the watchers leave submit disabled until
            // the user types one.
            imapPasswordLayout.editText?.setText(null)
            imapHostLayout.editText?.setText(settings.imap.host)
            imapPortLayout.editText?.setText(settings.imap.port)

            imapSecurityGroup.check(when (settings.imap.security) {
                ConnectionSecurity.UNSECURED -> R.id.imapUnsecured
                ConnectionSecurity.STARTTLS -> R.id.imapStarttls
                ConnectionSecurity.SSL -> R.id.imapSsl
            })

            pop3UsernameLayout.editText?.setText(settings.pop3.username)
            pop3PasswordLayout.editText?.setText(null)
            pop3HostLayout.editText?.setText(settings.pop3.host)
            pop3PortLayout.editText?.setText(settings.pop3.port)

            pop3SecurityGroup.check(when (settings.pop3.security) {
                ConnectionSecurity.UNSECURED -> R.id.pop3Unsecured
                ConnectionSecurity.STARTTLS -> R.id.pop3Starttls
                ConnectionSecurity.SSL -> R.id.pop3Ssl
            })

            errorConnectivityInputView.visibility = View.GONE
            // Consumes the prefill. Re-observing after recreation then does not overwrite what the
            // user has edited since.
            viewModel.connectivitySettings.value = null
        }
    }

    /**
     * One-shot: the message is shown and then cleared, so a recreated activity does not show it
     * again.
     */
    private fun showError(value: String?) {
        if (value == null) return

        errorConnectivityInputView.visibility = View.VISIBLE
        errorTextView.text = value
        viewModel.errorMessage.value = null
    }

    private fun updateTitle(folder: FolderInfo?) {
        // Root and search pseudo folders have empty names, so they fall back to the default title,
        // as does a null folder.
        title = folder?.let(this::folderDisplayName)
            ?.takeIf { it.isNotEmpty() }
            ?: getString(R.string.email_picker_title)

        refreshView.isEnabled = folder != null
    }

    /**
     * A full rebind. Selected keys whose messages are gone no longer match any position.
     */
    private fun updateItems(items: List<Any?>?) {
        this.items.clear()
        this.items.addAll(items!!)

        listView.adapter?.notifyDataSetChanged()
    }

    /**
     * Every menu item is visible only in CONTENT.
     */
    private fun update(menu: Menu, resultType: PickerState?) {
        for (i in 0 until menu.size()) {
            menu.getItem(i).isVisible = resultType == PickerState.CONTENT
        }
    }

    private fun onResetConfirmed(dialog: DialogInterface, which: Int) {
        // Collapsing first runs clearSearch while the stack still exists; only then does reset
        // wipe the state.
        searchMenuItem?.collapseActionView()
        viewModel.reset()
    }

    /**
     * The fields are sent as typed. Any security choice other than SSL or STARTTLS, including none
     * checked, becomes UNSECURED.
     */
    private fun onImapSubmitClick(view: View) {
        hideKeyboard()
        viewModel.testConnectivity(
            ServerSettings(
                ProtocolType.IMAP,
                imapUsernameLayout.editText?.text.toString(),
                imapPasswordLayout.editText?.text.toString(),
                imapHostLayout.editText?.text.toString(),
                imapPortLayout.editText?.text.toString(),
                when (imapSecurityGroup.checkedButtonId) {
                    R.id.imapSsl -> ConnectionSecurity.SSL
                    R.id.imapStarttls -> ConnectionSecurity.STARTTLS
                    else -> ConnectionSecurity.UNSECURED
                }
            )
        )
    }

    /**
     * Same mapping as the IMAP form, for POP3.
     */
    private fun onPop3SubmitClick(view: View) {
        hideKeyboard()
        viewModel.testConnectivity(
            ServerSettings(
                ProtocolType.POP3,
                pop3UsernameLayout.editText?.text.toString(),
                pop3PasswordLayout.editText?.text.toString(),
                pop3HostLayout.editText?.text.toString(),
                pop3PortLayout.editText?.text.toString(),
                when (pop3SecurityGroup.checkedButtonId) {
                    R.id.pop3Ssl -> ConnectionSecurity.SSL
                    R.id.pop3Starttls -> ConnectionSecurity.STARTTLS
                    else -> ConnectionSecurity.UNSECURED
                }
            )
        )
    }

    /**
     * The folder with path "INBOX" gets a localized title; every other folder shows its server
     * name.
     */
    private fun folderDisplayName(folder: FolderInfo) =
        if (folder.path == "INBOX") getString(R.string.inbox_title)
        else folder.name

    /**
     * Calls loadFolder directly, bypassing the cache. During a search this reruns the query, since
     * the pseudo folder's path holds it.
     */
    private fun onRefresh() {
        viewModel.folder.value?.let {
            viewModel.loadFolder(
                it
            )
        }
    }

    /**
     * A valid address with the done action starts the lookup and returns false, which leaves the
     * event to the text view's own handling. Any other action, or text that is not an address, is
     * consumed and does nothing.
     */
    private fun onEmailEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val text = v.text.toString()
        if (actionId == EditorInfo.IME_ACTION_DONE && Patterns.EMAIL_ADDRESS.matcher(text)
                .matches()
        ) {

            viewModel.lookupEmailAccount(text)

            return false
        }

        return true
    }

    /**
     * Routes the end icon through the same editor-action path as the keyboard's done key.
     */
    private fun submitEditText(field: TextInputLayout, view: View) {
        field.editText?.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /**
     * Each call changes only the form of the button it reports, showing it on check and hiding it
     * on uncheck. A switch arrives as one call for each button.
     */
    private fun onConnectivityTypeChanged(
        group: MaterialButtonToggleGroup?,
        checkedId: Int,
        isChecked: Boolean
    ) {
        if (checkedId == R.id.imapToggle) {
            imapConnectivityInputView.visibility =
                if (isChecked) View.VISIBLE
                else View.GONE
        } else if (checkedId == R.id.pop3Toggle) {
            pop3ConnectivityInputView.visibility =
                if (isChecked) View.VISIBLE
                else View.GONE
        }
    }

    /**
     * Content provider for recent search suggestions. Its authority comes from a string resource,
     * and saveQuery stores a query under that same authority. getAuthority returns an empty string
     * when there is no context.
     */
    class EmailSearchSuggestionsProvider : BaseContentProvider() {
        override fun onCreate(): Boolean {
            authority = getAuthority(context)
            return super.onCreate()
        }

        companion object {
            fun getAuthority(context: Context?): String =
                context?.getString(R.string.email_search_authority) ?: ""

            fun saveQuery(context: Context, query: String) {
                BaseContentProvider.saveQuery(context, getAuthority(context), query)
            }
        }
    }
}
