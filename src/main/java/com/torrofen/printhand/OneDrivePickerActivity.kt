/*
 * Lets the user sign in to OneDrive with an OAuth authorization-code flow, browse or search drive
 * folders in a grid, and return a chosen file, downloaded to the external cache, as the activity
 * result. The activity only renders LiveData published by PickerViewModel and forwards clicks,
 * back presses, search intents and the OAuth redirect to it. The view model keeps a stack of
 * visited folders, a scroll state per folder and a process-wide folder cache, and it stores the
 * current folder, the stack, the tokens and the sort order in default shared preferences so
 * browsing resumes after a restart. Sign-in has to finish through exchangeAuthCode before folders
 * can load. Each folder request that gets a 401 refreshes the access token and is sent again.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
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
import androidx.core.view.MenuCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder as DialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.torrofen.CrashReporter
import com.torrofen.printhandutils.ServiceHosts
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import androidx.preference.PreferenceManager
import util.UriOpener
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Picker screen. It owns the views and the menu, and it turns view model LiveData into visibility,
 * title, list contents and the final result.
 */
class OneDrivePickerActivity : BaseActivity() {

  /**
   * Preference keys shared by the view model for the persisted folder, folder stack, sort order
   * and both tokens.
   */
  companion object {
    private const val KEY_ONE_DRIVE_FOLDER = "one_drive_folder"
    private const val KEY_ONE_DRIVE_STACK = "one_drive_stack"
    private const val KEY_ONE_DRIVE_SORT_BY = "one_drive_picker_sort_by"
    private const val KEY_ONE_DRIVE_TOKEN = "microsoft_access_token"
    private const val KEY_ONE_DRIVE_REFRESH_TOKEN = "microsoft_refresh_token"
  }

  /**
   * These lookups are lazy, so they are valid only after setContentView has run in onCreate.
   */
  private val refreshView by lazy { findViewById<SwipeRefreshLayout>(R.id.refresh) }
  private val listView by lazy { findViewById<RecyclerView>(R.id.list) }
  private val loginButtonView by lazy { findViewById<View>(R.id.login) }
  private val progressView by lazy { findViewById<View>(R.id.progress) }
  private val progressLinearView by lazy { findViewById<View>(R.id.progress_linear) }
  private val progressFullSizeView by lazy {
    findViewById<View>(R.id.progress_full_size).apply {
      // swallows clicks so the views underneath don't get them
      setOnClickListener { }
    }
  }
  /**
   * Shown while the search field has focus (see the focus listener in onCreateOptionsMenu), so
   * taps on the list underneath are blocked during typing.
   */
  private val contentLocker by lazy {
    findViewById<View>(R.id.content_locker).apply {
      // swallows clicks so the views underneath don't get them
      setOnClickListener { }
    }
  }
  /**
   * ViewModelProvider hands back the same PickerViewModel across configuration changes, so the
   * folder stack, search mode and in-flight loads survive rotation.
   */
  private val viewModel by lazy { createViewModel() }
  
  /**
   * Kept so that sign-out can collapse an open search field.
   */
  private var searchItem: MenuItem? = null

  private fun onLoginClicked(view: View) {
    viewModel.startSignIn(this)
  }

  /**
   * At most one error snackbar exists at a time; applyLoadState creates it on ERROR and dismisses
   * it on any other state.
   */
  private var snackbar: Snackbar? = null

  /**
   * Created with the activity; its contents are replaced wholesale by applyItems.
   */
  private val adapter = ItemAdapter()

  /**
   * Wires the toolbar, list, refresh and back handling, then subscribes to every view model
   * LiveData. Each observer gets the current value at once, so the screen reflects state restored
   * from preferences.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.ph_activity_file_picker)
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    ViewCompat.setOnApplyWindowInsetsListener(toolbar, BaseActivity.ToolbarInsetsListener())
    setSupportActionBar(toolbar)
    initActionBar()

    loginButtonView.setOnClickListener { onLoginClicked(it) }

    refreshView.apply {
      ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.ListInsetsListener())
      setOnRefreshListener { onRefreshRequested() }
    }

    listView.apply {
      val layoutManager = GridLayoutManager(
        this@OneDrivePickerActivity,
        resources.getInteger(R.integer.ph_number_columns)
      ).apply {
        // A null entry is the "up" row and spans the full width. With 3 columns, for example, it
        // takes all 3 cells while folders and files take 1 each.
        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
          override fun getSpanSize(position: Int): Int {
            return if (this@OneDrivePickerActivity.adapter.items[position] == null) {
              spanCount
            } else {
              1
            }
          }
        }
      }
      this.layoutManager = layoutManager
      this.adapter = this@OneDrivePickerActivity.adapter
      
    }

    // The view model pops its folder stack. It refuses when the stack is empty or a download is in
    // progress or has failed, and only then does the default back action run.
    onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        if (!viewModel.navigateBack(listView)) {
          performDefaultBack(this)
        }
      }
    })

    // On recreation, a search that is still active in the retained view model is ended, which pops
    // back to the folder it started from. A new view model is not searching, so the call then does
    // nothing.
    if (savedInstanceState != null) {
      viewModel.resetSearch(listView)
    }

    viewModel.authState.observe(this, this::applyAuthState)
    viewModel.folder.observe(this, this::applyFolderTitle)
    viewModel.items.observe(this, this::applyItems)
    viewModel.searchRequestId.observe(this, this::applyRefreshState)
    viewModel.loadState.observe(this, this::applyLoadState)
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    MenuCompat.setGroupDividerEnabled(menu, true)
    menuInflater.inflate(R.menu.ph_picker, menu)
    // Wires the search action view to the activity's searchable config. Submitting sends
    // ACTION_SEARCH back to this activity, which handles it in onNewIntent.
    menu.findItem(R.id.search)?.let {
      searchItem = it
      val searchView = it.actionView as SearchView
      // Set to false by a submit or a suggestion click, so that the focus loss which follows is
      // not treated as the user abandoning the field.
      var isNotSubmitted = true
      searchView.setQueryRefinementEnabled(true)
      searchView.setSearchableInfo(
        ContextCompat.getSystemService(this, SearchManager::class.java)
          ?.getSearchableInfo(componentName)
      )
      searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
        override fun onSuggestionSelect(position: Int): Boolean = false
        override fun onSuggestionClick(position: Int): Boolean {
          isNotSubmitted = false
          searchView.clearFocus()
          return false
        }
      })
      searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
          isNotSubmitted = false
          searchView.clearFocus()
          return false
        }

        override fun onQueryTextChange(newText: String?): Boolean = false
      })
      // When focus leaves without a submit, the field collapses if no search is active, or
      // otherwise shows the active query again, dropping any half-typed text. The flag is reset
      // after every focus change.
      searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
        contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE
        if (isNotSubmitted) {
          if (viewModel.searchQuery == null) {
            it.collapseActionView()
          } else {
            searchView.setQuery(viewModel.searchQuery, false)
          }
        }
        isNotSubmitted = true
      }
      it.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
        override fun onMenuItemActionExpand(item: MenuItem): Boolean = true
        // Collapsing the search item always ends search mode and returns to the folder it started
        // from.
        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
          viewModel.resetSearch(listView)
          return true
        }
      })
    }
    // Restore selected sort option
    val sortId = when (viewModel.sortOrder) {
      "title_asc"          -> R.id.sort_title_asc
      "title_desc"         -> R.id.sort_title_desc
      "modify_newer_first" -> R.id.sort_modify_newer_first
      "modify_older_first" -> R.id.sort_modify_older_first
      else                 -> -1
    }
    // An unknown stored order maps to -1, which findItem does not match, so no sort item is
    // checked.
    menu.findItem(sortId)?.isChecked = true

    // A new observer is added each time the menu is created. It hides every menu item unless the
    // user is signed in.
    viewModel.authState.observe(this) { setMenuVisibility(menu, it) }
    return super.onCreateOptionsMenu(menu)
  }

  /**
   * Handles two kinds of intent: the OAuth redirect carrying the app's custom scheme, and search
   * submissions.
   */
  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    if (intent?.action == Intent.ACTION_VIEW && intent.data?.scheme == getString(R.string.one_drive_scheme)) {
      val data = intent.data
      val state = data?.getQueryParameter("state")
      // The redirect is accepted only if its state matches the random value stored by startSignIn.
      // A redirect with no state, or one answering another request, is ignored, and its code is
      // never exchanged.
      if (state != null && state == viewModel.authRequestState) {
        data.getQueryParameter("code")?.let { viewModel.exchangeAuthCode(it) }
      }
    }
    // The query is saved to recent suggestions. Any earlier search is then ended first, so the
    // stack holds only one search entry above the real folder.
    if (intent?.action == Intent.ACTION_SEARCH) {
      val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
      OneDriveSearchSuggestionsProvider.saveRecentQuery(application, query)
      viewModel.resetSearch(listView)
      viewModel.search(query, listView)
    }
  }

  private fun createViewModel(): PickerViewModel {
    return ViewModelProvider(this)[PickerViewModel::class.java]
  }

  /**
   * Shows exactly one of the list, the login button or the progress view for each auth state.
   */
  private fun applyAuthState(state: AuthState) {
    refreshView.isVisible = state == AuthState.SIGNED_IN
    loginButtonView.isVisible = state == AuthState.NOT_SIGNED_IN
    progressView.isVisible = state == AuthState.IN_PROCESSING
  }

  private fun setMenuVisibility(menu: Menu, authState: AuthState) {
    for (i in 0 until menu.size()) {
      menu.getItem(i).isVisible = authState == AuthState.SIGNED_IN
    }
  }
  /**
   * The root folder built in exchangeAuthCode has an empty name, so it falls back to the generic
   * title string. Pull-to-refresh is disabled while no folder is open.
   */
  private fun applyFolderTitle(folder: ItemFolder?) {
    title = folder?.let {
      it.name.takeUnless(String::isNullOrEmpty) ?: getString(R.string.btn_skydrive)
    } ?: getString(R.string.btn_skydrive)
    refreshView.isEnabled = folder != null
  }

  /**
   * Replaces the adapter contents and redraws the whole list.
   */
  private fun applyItems(items: List<Any?>?) {
    adapter.items.clear()
    adapter.items.addAll(items!!)
    adapter.notifyDataSetChanged()
  }

  /**
   * searchRequestId is non-null while a folder load is in flight. A swipe-started load keeps the
   * swipe spinner and hides the linear bar. A load started in code shows the linear bar and
   * disables swiping until the id goes back to null, and at that point the spinner also stops.
   */
  private fun applyRefreshState(searching: String?) {
    refreshView.isRefreshing = refreshView.isRefreshing && searching != null
    refreshView.isEnabled = viewModel.folder.value != null && (refreshView.isRefreshing || searching == null)
    progressLinearView.isVisible = searching != null && !refreshView.isRefreshing
  }

  /**
   * Drives the full-size blocking progress, the error snackbar and finishing with the downloaded
   * file.
   */
  private fun applyLoadState(state: ProcessState) {
    progressFullSizeView.visibility = when (state) {
      ProcessState.PROCESSING -> View.VISIBLE
      else -> View.GONE
    }
    if (state == ProcessState.ERROR) {
      if (snackbar == null) {
        // Retry only sets IDLE. That dismisses the snackbar through the else branch below and
        // unblocks navigation, but it does not repeat the download.
        snackbar = Snackbar
          .make(progressFullSizeView, R.string.error_loading_failed, Snackbar.LENGTH_INDEFINITE)
          .setAction(R.string.retry) { viewModel.loadState.value = ProcessState.IDLE }
        snackbar?.show()
      }
    } else {
      snackbar?.dismiss()
      snackbar = null
    }
    // DONE is posted only after openFile has set pendingIntent, so the activity returns the cached
    // file's Uri and MIME type and closes.
    if (state == ProcessState.DONE && viewModel.pendingIntent != null) {
      setResult(Activity.RESULT_OK, viewModel.pendingIntent)
      finish()
    }
  }

  /**
   * Reloads the current folder from the network, bypassing and then updating the cache. It does
   * nothing when no folder is open.
   */
  private fun onRefreshRequested() {
    val folder = viewModel.folder.value ?: return
    viewModel.loadFolder(folder)
  }

  /**
   * Collapsing the search first ends any search mode, and then all tokens, stack and cache state
   * are cleared.
   */
  private fun onSignOutConfirmed(dialog: DialogInterface, which: Int) {
    searchItem?.collapseActionView()
    viewModel.signOut()
  }

  /**
   * Sign-out asks for confirmation. Each sort item stores its order, re-sorts the current list and
   * checks itself.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
    R.id.sign_out -> {
      DialogBuilder(this)
        .setTitle(R.string.ph_sign_out)
        .setMessage(R.string.ph_are_your_sure_signout)
        .setPositiveButton(R.string.ph_sign_out, this::onSignOutConfirmed)
        .setNegativeButton(R.string.cancel, null)
        .show()
      true
    }
    R.id.sort_modify_older_first -> { viewModel.setSortOrder("modify_older_first"); item.isChecked = true; true }
    R.id.sort_modify_newer_first -> { viewModel.setSortOrder("modify_newer_first"); item.isChecked = true; true }
    R.id.sort_title_desc -> { viewModel.setSortOrder("title_desc"); item.isChecked = true; true }
    R.id.sort_title_asc -> { viewModel.setSortOrder("title_asc"); item.isChecked = true; true }
    else -> super.onOptionsItemSelected(item)
  }

  /**
   * Launches the picker with no input. The result is null when the activity ends without a file
   * Uri and MIME type, for example after back or cancel.
   */
  class PickerContract : ActivityResultContract<Void?, PickerContract.PickerResult?>() {

    override fun createIntent(context: Context, input: Void?): Intent {
      return Intent(context, OneDrivePickerActivity::class.java)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): PickerResult? {
      val uri = intent?.data ?: return null
      val type = intent.type ?: return null
      return PickerResult(uri, type)
    }

    class PickerResult(val uri: Uri, val mimeType: String)
  }

  /**
   * id is the path segment appended to the drive URL: "root", "items/<id>", or, for the search
   * pseudo-folder, the query text itself.
   */
  class ItemFolder(
    val name: String,
    val date: Long,
    val id: String
  )

  /**
   * id is "items/<id>" for real files. It is empty for entries that are neither file nor folder,
   * and the adapter ignores taps on those.
   */
  class ItemFile(
    val name: String,
    val date: Long,
    val type: FileType,
    val id: String,
  ) {

    enum class FileType {
      UNKNOWN,
      IMAGE,
      TEXT_PLAIN,
      TEXT_HTML,
      DOCUMENT_PDF,
      DOCUMENT_TEXT,
      DOCUMENT_SHEET,
      DOCUMENT_PRESENTATION
    }

  }

  /**
   * State of a file download. Navigation back is allowed only while it is IDLE.
   */
  enum class ProcessState {
    IDLE, PROCESSING, DONE, ERROR
  }

  enum class AuthState {
    NOT_SIGNED_IN, IN_PROCESSING, SIGNED_IN
  }

  /**
   * Recent-query suggestions provider whose authority string comes from resources. The same
   * authority is used when saving queries from onNewIntent.
   */
  class OneDriveSearchSuggestionsProvider : BaseContentProvider() {

    override fun onCreate(): Boolean {
      setSearchHint(getSearchHint(context))
      return super.onCreate()
    }

    companion object {

      fun getSearchHint(context: Context?): String {
        return context?.getString(R.string.one_drive_suggestions_authority) ?: ""
      }

      fun saveRecentQuery(context: Context, query: String) {
        BaseContentProvider.saveRecentQuery(context, getSearchHint(context), query)
      }
    }
  }

  /**
   * Binds a mixed list: null is the "up" row, and the other entries are ItemFolder or ItemFile.
   * Any other type would leave the recycled holder unchanged.
   */
  inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val items = ArrayList<Any?>()
    /**
     * Icon tints per file type, built once per adapter rather than per bind.
     */
    private val tintMagenta = ColorStateList.valueOf(Color.MAGENTA)
    private val tintCyan = ColorStateList.valueOf(Color.CYAN)
    private val tintViolet = ColorStateList.valueOf(0xFF7F00FF.toInt())
    private val tintRed = ColorStateList.valueOf(Color.RED)
    private val tintBlue = ColorStateList.valueOf(Color.BLUE)
    private val tintGreen = ColorStateList.valueOf(Color.GREEN)
    private val tintOrange = ColorStateList.valueOf(0xFFFF8000.toInt())

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      holder as ItemViewHolder
      holder.item = items[position]
      when (val item = holder.item) {
        null -> {
          holder.icon.apply {
            setImageResource(R.drawable.ic_arrow_back)
            // Holders are recycled, so the tint captured from the layout is reapplied to clear any
            // file-type tint from an earlier bind.
            ImageViewCompat.setImageTintList(this, holder.tint)
          }
          holder.title.setText(R.string.filepicker_up)
          holder.dateView.isVisible = false
          holder.container.isVisible = false
        }
        is ItemFolder -> {
          holder.icon.apply {
            setImageResource(R.drawable.icon_folder)
            ImageViewCompat.setImageTintList(this, holder.tint)
          }
          holder.title.text = item.name
          // A date of 0, which parseDateString returns on failure, hides the date line.
          holder.dateView.isVisible = item.date > 0
          holder.dateView.text = DateUtils.formatDateTime(this@OneDrivePickerActivity, item.date, 0)
          holder.container.isVisible = false
        }
        is ItemFile -> {
          holder.icon.apply {
            setImageResource(
              when (item.type) {
                ItemFile.FileType.IMAGE -> R.drawable.icon_file_image
                ItemFile.FileType.TEXT_PLAIN -> R.drawable.icon_file_txt
                ItemFile.FileType.TEXT_HTML -> R.drawable.icon_files
                ItemFile.FileType.DOCUMENT_PDF -> R.drawable.icon_file_pdf
                ItemFile.FileType.DOCUMENT_TEXT -> R.drawable.icon_file_word
                ItemFile.FileType.DOCUMENT_SHEET -> R.drawable.icon_file_excel
                ItemFile.FileType.DOCUMENT_PRESENTATION -> R.drawable.icon_file_ppt
                else -> R.drawable.icon_file_unknown
              }
            )
            ImageViewCompat.setImageTintList(this, when (item.type) {
              ItemFile.FileType.IMAGE -> tintMagenta
              ItemFile.FileType.TEXT_PLAIN -> tintCyan
              ItemFile.FileType.TEXT_HTML -> tintViolet
              ItemFile.FileType.DOCUMENT_PDF -> tintRed
              ItemFile.FileType.DOCUMENT_TEXT -> tintBlue
              ItemFile.FileType.DOCUMENT_SHEET -> tintGreen
              ItemFile.FileType.DOCUMENT_PRESENTATION -> tintOrange
              else -> holder.tint
            })
          }
          holder.title.text = item.name
          holder.dateView.isVisible = item.date > 0
          holder.dateView.text = DateUtils.formatDateTime(this@OneDrivePickerActivity, item.date, 0)
          // The action view is shown only for files of unknown type. Its no-op click listener
          // keeps taps on it from opening the item.
          holder.container.isVisible = item.type == ItemFile.FileType.UNKNOWN
        }
      }
    }

    /**
     * Click listeners are set once per holder and read holder.item at click time, so they follow
     * whatever item was last bound.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      val holder = ItemViewHolder(parent)
      holder.itemView.setOnClickListener { onItemClicked(holder, it) }
      holder.container.setOnClickListener(this::onNoOpClick)
      return holder
    }

    /**
     * Up goes back a level, a folder is pushed and opened, and a file with a non-empty id is
     * downloaded.
     */
    private fun onItemClicked(holder: ItemViewHolder, view: View) {
      when (val item = holder.item) {
        null -> viewModel.navigateBack(listView)
        is ItemFolder -> viewModel.navigateBackTo(item, listView)
        is ItemFile -> if (item.id.isNotEmpty()) viewModel.openFile(item)
      }
    }

    private fun onNoOpClick(view: View) {}

    /**
     * Inflates one grid cell and caches its child views.
     */
    inner class ItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
      LayoutInflater.from(parent.context).inflate(R.layout.ph_picker_item_file, parent, false)
    ) {
      var item: Any? = null
      val icon: ImageView = itemView.findViewById(R.id.icon)
      val title: TextView = itemView.findViewById(R.id.title)
      val dateView: TextView = itemView.findViewById(R.id.date)
      val container: View = itemView.findViewById(R.id.action)
      /**
       * Read at creation, before any bind changes the tint, so it holds the layout's own tint.
       */
      val tint: ColorStateList? = ImageViewCompat.getImageTintList(icon)

    }

  }

  /**
   * Holds the browsing state, talks to the drive and token endpoints through OkHttp, and publishes
   * results through LiveData that the activity observes.
   */
  class PickerViewModel(app: Application) : AndroidViewModel(app) {

    private val application = app
    private val httpClient = OkHttpClient.Builder().build()
    private val clientId = application.getString(R.string.one_drive_client_id)
    private val clientSecret = application.getString(R.string.one_drive_client_secret)
    private val redirectUri =
      application.getString(R.string.one_drive_scheme) + "://auth-one-drive"
    private val prefs = PreferenceManager.getDefaultSharedPreferences(application)

    /**
     * Restored from preferences, so back navigation continues after a process restart.
     */
    private val stack = ArrayDeque(readSavedStack())
    /**
     * ItemFolder has no equals, so these keys match by identity. That works because the instance
     * saved here is the same one pushed onto the stack and restored on pop.
     */
    private val scrollStates = mutableMapOf<ItemFolder?, SparseArray<Parcelable>>()
    private var searching = false
    var searchQuery: String? = null
      private set
    /**
     * Random value sent with the sign-in request. onNewIntent compares it with the redirect's
     * state, and it is cleared once a code is exchanged.
     */
    var authRequestState: String? = null
      private set

    /**
     * The user counts as signed in only when both tokens are stored.
     */
    val authState = MutableLiveData(
      if (getRefreshToken() == null || readAccessToken() == null)
        AuthState.NOT_SIGNED_IN
      else
        AuthState.SIGNED_IN
    )
    val folder = MutableLiveData(readSavedFolder())
    val searchRequestId = MutableLiveData<String?>(null)
    /**
     * This initializer may call loadFolder, which uses searchRequestId and viewModelScope, so
     * searchRequestId has to be declared above it.
     */
    val items = MutableLiveData(
      when (authState.value) {
        AuthState.SIGNED_IN -> getItemsForFolder(folder.value)
        else -> emptyList()
      }
    )
    val loadState = MutableLiveData(ProcessState.IDLE)
    var pendingIntent: Intent? = null

    /**
     * Defaults to "title_asc" when no order has been chosen.
     */
    val sortOrder: String?
      get() = prefs.getString(KEY_ONE_DRIVE_SORT_BY, "title_asc")

    /**
     * Fetches one folder listing, or a search result when searching is set, on the IO dispatcher.
     * It follows paging links until none remain and throws on any failure. A URL that cannot be
     * built returns an empty list instead.
     */
    private suspend fun addItems(path: String): List<Any?> = withContext(Dispatchers.IO) {
      val itemList = arrayListOf<Any?>()
      var url: String? = try {
        // In search mode path is the query. Single quotes are doubled for the query literal and
        // the result is then URI-encoded, so it's becomes it''s before encoding.
        val urlBuilder = (ServiceHosts.url("https://api.onedrive.com/v1.0/drive") + if (searching) {
          "/root/oneDrive.search(q='${Uri.encode(path.replace("'", "''"))}')"
        } else {
          "/$path/children"
        }).toHttpUrl().newBuilder()
        if (searching) {
          // Search results are limited to files, so folders never show up in search mode.
          urlBuilder.addQueryParameter("filter", "file ne null")
        }
        urlBuilder
          .addQueryParameter("select", "id,name,lastModifiedDateTime,folder,file")
          .addQueryParameter("top", "1000")
          .toString()
      } catch (ioe: Exception) {
        CrashReporter.report(ioe)
        return@withContext itemList
      }
      // Every pass requests url. A 401 or a "token expired" message refreshes the token and
      // repeats the same url, and a failed refresh throws. A success reads the page and moves url
      // to the next page link, or to null to stop.
      do {
        try {
          httpClient.newCall(Request.Builder().url(url!!)
            .addHeader("Authorization", "Bearer ${readAccessToken()}")
            .get().build()).execute().use { response ->
              if (response.code == 401 || "token expired".equals(response.message, true)) {
                if (!refreshAccessToken()) {
                  throw Exception("Token refresh failed")
                }
              } else if (response.isSuccessful) {
                val body = response.body?.string() ?: throw Exception("Response body is null")
                val jsonObject = JSONObject(body)
                val jsonItems = jsonObject.optJSONArray("value")
                if (jsonItems != null) {
                  for (i in 0 until jsonItems.length()) {
                    val folderItem = jsonItems.optJSONObject(i)
                    if (folderItem != null) {
                      val id = folderItem.optString("id")
                      val name = folderItem.optString("name")
                      val date = parseDateString(folderItem.optString("lastModifiedDateTime"))
                      if (folderItem.has("folder")) {
                        // Ids get the "items/" prefix so they can be appended straight to the
                        // drive URL by loadFolder and openFile.
                        itemList.add(ItemFolder(name, date, "items/$id"))
                      } else if (folderItem.has("file")) {
                        val mime = folderItem.optJSONObject("file")?.optString("mimeType") ?: ""
                        val type = when {
                          MimeTypes.isImage(mime) -> ItemFile.FileType.IMAGE
                          MimeTypes.isTextPlain(mime) -> ItemFile.FileType.TEXT_PLAIN
                          MimeTypes.isTextHtml(mime) -> ItemFile.FileType.TEXT_HTML
                          MimeTypes.isDocumentPdf(mime) -> ItemFile.FileType.DOCUMENT_PDF
                          MimeTypes.isDocumentText(mime) -> ItemFile.FileType.DOCUMENT_TEXT
                          MimeTypes.isDocumentSheet(mime) -> ItemFile.FileType.DOCUMENT_SHEET
                          MimeTypes.isDocumentPresentation(mime) -> ItemFile.FileType.DOCUMENT_PRESENTATION
                          else -> ItemFile.FileType.UNKNOWN
                        }
                        itemList.add(ItemFile(name, date, type, "items/$id"))
                      } else {
                        // An entry with neither facet is listed with an empty id, which the
                        // adapter ignores on tap.
                        itemList.add(ItemFile(name, date, ItemFile.FileType.UNKNOWN, ""))
                      }
                    }
                  }
                }
                // A missing next link gives an empty string, which becomes null and ends the loop.
                url = jsonObject.optString("@odata.nextLink").takeIf(String::isNotEmpty)
              } else {
                throw Exception("Response http ${response.code} :: ${response.message}")
              }
            }
        } catch (ioe: Exception) {
          CrashReporter.report(ioe)
          throw ioe
        }
      } while (url != null)
      itemList
    }

    // Prepends the "up" entry (null) outside of search and the root folder, then sorts
    private fun applySort(list: List<Any?>): List<Any?> {
      val current = if (searching) emptyList<Any?>() else {
        // The up row is left out at the drive root and in search mode.
        if (folder.value?.id == "root") emptyList() else listOf(null)
      }
      return sortItems(current + list)
    }

    /**
     * The up row is kept first, folders come before files, and each group is ordered by name,
     * case-insensitively, or by date. For example [fileB, null, folderZ, fileA] under "title_asc"
     * becomes [null, folderZ, fileA, fileB]. An unknown order leaves the list as it is.
     */
    private fun sortItems(list: List<Any?>): List<Any?> {
      return when (sortOrder) {
        "title_asc" ->
          list.filter { it == null } +
          list.filterIsInstance<ItemFolder>().sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }) +
          list.filterIsInstance<ItemFile>().sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        "title_desc" ->
          list.filter { it == null } +
          list.filterIsInstance<ItemFolder>().sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name }) +
          list.filterIsInstance<ItemFile>().sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name })
        "modify_newer_first" ->
          list.filter { it == null } +
          list.filterIsInstance<ItemFolder>().sortedByDescending { it.date } +
          list.filterIsInstance<ItemFile>().sortedByDescending { it.date }
        "modify_older_first" ->
          list.filter { it == null } +
          list.filterIsInstance<ItemFolder>().sortedBy { it.date } +
          list.filterIsInstance<ItemFile>().sortedBy { it.date }
        else -> list
      }
    }

    /**
     * Returns the cached listing at once, except in search mode. Otherwise it starts a load and
     * returns only the up row until the load publishes.
     */
    private fun getItemsForFolder(folder: ItemFolder?): List<Any?> {
      if (folder == null) {
        return emptyList()
      }
      folderCache[folder.id]?.takeUnless { searching }?.let {
        return applySort(it)
      }
      loadFolder(folder)
      return applySort(emptyList<Any?>())
    }

    private fun getRefreshToken(): String? {
      return prefs.getString(KEY_ONE_DRIVE_REFRESH_TOKEN, null)
    }

    private fun readAccessToken(): String? {
      return prefs.getString(KEY_ONE_DRIVE_TOKEN, null)
    }

    /**
     * saveFolder writes JSONObject.NULL as the text "null", so that text is read back as no
     * folder. Parse errors are reported and also give null.
     */
    private fun readSavedFolder(): ItemFolder? {
      return try {
        prefs.getString(KEY_ONE_DRIVE_FOLDER, "").takeUnless {
          it.isNullOrEmpty() || it == "null"
        }?.let(::JSONObject)?.let { parseFolder(it) }
      } catch (e: Exception) {
        CrashReporter.report(e)
        null
      }
    }

    /**
     * Null entries, written as JSON null by saveStack, come back as null folders through
     * parseFolder.
     */
    private fun readSavedStack(): List<ItemFolder?> {
      return try {
        prefs.getString(KEY_ONE_DRIVE_STACK, "").takeUnless {
          it.isNullOrEmpty() || it == "null"
        }?.let { JSONArray(it).let { json -> List(json.length()) { i -> parseFolder(json.opt(i)) } } } ?: emptyList()
      } catch (e: Exception) {
        CrashReporter.report(e)
        emptyList()
      }
    }

    /**
     * Runs on the caller's thread, which is IO inside addItems. It trades the stored refresh token
     * for a new pair and stores both. Any failure is reported and gives false.
     */
    private fun refreshAccessToken(): Boolean {
      return try {
        httpClient.newCall(Request.Builder()
          .url(ServiceHosts.url("https://login.live.com/oauth20_token.srf"))
          .post(FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("refresh_token", getRefreshToken() ?: "")
            .add("client_id", clientId)
            .add("client_secret", clientSecret)
            .add("redirect_uri", redirectUri)
            .build()
          ).build()
        ).execute().use { response ->
          if (!response.isSuccessful) {
            throw Exception("Response http ${response.code} :: ${response.message}")
          }
          val body = response.body?.string() ?: throw Exception("Response body is null")
          val newJson = JSONObject(body)
          val accessToken = newJson.optString("access_token")
          val refreshToken = newJson.optString("refresh_token")
          if (refreshToken.isNullOrEmpty() || accessToken.isNullOrEmpty()) {
            throw Exception("Response json without tokens")
          }
          saveAccessToken(accessToken)
          saveRefreshToken(refreshToken)
          true
        }
      } catch (e: Exception) {
        CrashReporter.report(e)
        false
      }
    }

    private fun saveAccessToken(accessToken: String?) {
      prefs.edit().putString(KEY_ONE_DRIVE_TOKEN, accessToken).apply()
    }

    /**
     * Clearing searchRequestId makes any in-flight load drop its result, because its id no longer
     * matches. Search pseudo-folders are never written to preferences.
     */
    private fun saveFolderState(folder: ItemFolder?) {
      searchRequestId.value = null
      this.folder.value = folder
      if (!searching) {
        saveFolder(folder)
        saveStack(stack)
      }
      items.value = getItemsForFolder(folder)
    }

    private fun saveRefreshToken(refreshToken: String?) {
      prefs.edit().putString(KEY_ONE_DRIVE_REFRESH_TOKEN, refreshToken).apply()
    }

    /**
     * A null folder is stored as JSON null, and readSavedFolder treats that as no folder.
     */
    private fun saveFolder(folder: ItemFolder?) {
      prefs.edit()
        .putString(KEY_ONE_DRIVE_FOLDER, (folderToJson(folder) ?: JSONObject.NULL).toString())
        .apply()
    }

    private fun saveStack(stack: List<ItemFolder?>) {
      prefs.edit().putString(KEY_ONE_DRIVE_STACK, JSONArray().apply {
        stack.forEach { put(folderToJson(it) ?: JSONObject.NULL) }
      }.toString()).apply()
    }

    /**
     * Downloads the file on IO while the UI shows the blocking progress. On success the activity
     * finishes with pendingIntent; on failure it shows the error snackbar.
     */
    fun openFile(file: ItemFile) {
      loadState.value = ProcessState.PROCESSING
      viewModelScope.launch {
        withContext(Dispatchers.IO) {
          // The file is downloaded to the cache under its own name, and that copy is the result.
          try {
            httpClient.newCall(Request.Builder().url(ServiceHosts.url("https://api.onedrive.com/v1.0/drive/${file.id}/content"))
              .addHeader("Authorization", "Bearer ${readAccessToken()}").get().build()).execute().use { response ->
              if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
              // The cache copy is named after the drive file, so a download with the same name
              // replaces the earlier one.
              val target = File(application.externalCacheDir, file.name)
              target.outputStream().use { response.body!!.byteStream().copyTo(it) }
              // The MIME type comes from the text after the last dot, so "report.pdf" gives "pdf".
              // A name with no dot passes an empty extension.
              pendingIntent = Intent().setDataAndType(Uri.fromFile(target), MimeTypes.getMimeType(file.name.substringAfterLast(".", "")))
            }
            // postValue is used because this runs on an IO thread.
            loadState.postValue(ProcessState.DONE)
          } catch (e: Exception) {
            CrashReporter.report(e)
            loadState.postValue(ProcessState.ERROR)
          }
        }
      }
    }

    /**
     * Tags the load with a fresh id. A later load, or any folder change, replaces that id, so only
     * the newest request may publish items or errors.
     */
    fun loadFolder(folder: ItemFolder) {
      val requestId = UUID.randomUUID().toString()
      searchRequestId.value = requestId
      viewModelScope.launch {
        val newItems = try {
          addItems(folder.id)
        } catch (e: Exception) {
          if (searchRequestId.value == requestId) {
            searchRequestId.value = null
            loadState.value = ProcessState.ERROR
          }
          return@launch
        }
        // Only the latest request may publish its result
        if (searchRequestId.value == requestId) {
          if (!searching) {
            // Search results are never cached, so a search cannot overwrite a folder's cached
            // listing.
            folderCache[folder.id] = newItems
          }
          items.value = applySort(newItems)
          searchRequestId.value = null
        }
      }
    }

    /**
     * Opens the browser on the authorize endpoint with read-only and offline scopes. The redirect
     * comes back to onNewIntent through the custom scheme.
     */
    fun startSignIn(activity: Activity) {
      val state = UUID.randomUUID().toString()
      authRequestState = state
      val uri = Uri.Builder()
        .scheme("https")
        .encodedAuthority(ServiceHosts.get("login.live.com"))
        .path("oauth20_authorize.srf")
        .appendQueryParameter("scope", "onedrive.readonly offline_access")
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("client_id", clientId)
        .appendQueryParameter("redirect_uri", redirectUri)
        .appendQueryParameter("state", state)
        .build()
      UriOpener.open(activity, uri)
    }

    /**
     * Leaves search mode and pops the search pseudo-folder. It does nothing when not searching.
     */
    fun resetSearch(listView: RecyclerView) {
      if (!searching) return
      searching = false
      searchQuery = null
      navigateBack(listView)
    }

    /**
     * Pushes the current folder with the list's current scroll state, then shows the given folder.
     */
    fun navigateBackTo(folder: ItemFolder, listView: RecyclerView) {
      stack.addLast(this.folder.value)
      val scrollState = SparseArray<Parcelable>()
      listView.saveHierarchyState(scrollState)
      scrollStates[this.folder.value] = scrollState
      saveFolderState(folder)
    }

    /**
     * The query is wrapped as a pseudo-folder with its id set to the query. addItems then treats
     * that id as search text.
     */
    fun search(query: String, listView: RecyclerView) {
      searching = true
      searchQuery = query
      navigateBackTo(ItemFolder("", 0, query), listView)
    }

    /**
     * Pops and shows the previous folder, then restores its saved scroll position once the new
     * items have been published.
     */
    fun navigateBack(listView: RecyclerView): Boolean {
      if (loadState.value != ProcessState.IDLE || stack.isEmpty()) return false
      saveFolderState(stack.removeLast())
      scrollStates.remove(this.folder.value)?.let(listView::restoreHierarchyState)
      return true
    }

    /**
     * Trades the redirect's code for tokens on IO. On success it signs in at the drive root; on
     * failure it returns to the signed-out state.
     */
    fun exchangeAuthCode(code: String) {
      authRequestState = null
      authState.value = AuthState.IN_PROCESSING
      viewModelScope.launch(Dispatchers.IO) {
        try {
          httpClient.newCall(Request.Builder()
            .url(ServiceHosts.url("https://login.live.com/oauth20_token.srf"))
            .post(FormBody.Builder()
              .add("grant_type", "authorization_code")
              .add("code", code)
              .add("client_id", clientId)
              .add("client_secret", clientSecret)
              .add("redirect_uri", redirectUri)
              .build()
            ).build()
          ).execute().use { response ->
            if (!response.isSuccessful) {
              throw Exception("Response http ${response.code} :: ${response.message}")
            }
            val body = response.body?.string() ?: throw Exception("Response body is null")
            val newJson = JSONObject(body)
            val refreshToken = newJson.optString("refresh_token")
            val accessToken = newJson.optString("access_token")
            if (refreshToken.isNullOrEmpty() || accessToken.isNullOrEmpty()) {
              throw Exception("Response json without tokens")
            }
            // LiveData setValue has to run on the main thread.
            withContext(Dispatchers.Main) {
              saveAccessToken(accessToken)
              saveRefreshToken(refreshToken)
              authState.value = AuthState.SIGNED_IN
              // Every sign-in starts at the drive root, replacing any persisted folder.
              ItemFolder("", 0L, "root").also {
                saveFolder(it)
                saveFolderState(it)
              }
            }
          }
        } catch (e: Exception) {
          CrashReporter.report(e)
          withContext(Dispatchers.Main) {
            authState.value = AuthState.NOT_SIGNED_IN
          }
        }
      }
    }

    /**
     * Stores the order and re-sorts the items already shown without reloading. An empty list is
     * left alone.
     */
    fun setSortOrder(order: String) {
      prefs.edit().putString(KEY_ONE_DRIVE_SORT_BY, order).apply()
      items.value?.takeIf { it.isNotEmpty() }?.let { items.value = sortItems(it) }
    }

    /**
     * Clears the tokens, the stack, scroll states, the persisted folder and the cache. Setting
     * searchRequestId to null also drops any load still in flight.
     */
    fun signOut() {
      saveRefreshToken(null)
      saveAccessToken(null)
      stack.clear()
      scrollStates.clear()
      saveStack(listOf())
      folder.value = null
      saveFolder(null)
      authState.value = AuthState.NOT_SIGNED_IN
      items.value = listOf()
      searchRequestId.value = null
      folderCache.clear()
    }

    companion object {
      /**
       * Lives in the companion, so it is shared by all view models for the process lifetime until
       * signOut clears it.
       */
      private val folderCache = mutableMapOf<String, List<Any?>>()
      private val isoDateFormatMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
      private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

      /**
       * Tries the format with milliseconds first, then the one without. A string that matches
       * neither is reported and gives 0, which hides the date in the list.
       */
      private fun parseDateString(dateString: String): Long = synchronized(isoDateFormatMillis) {
        try {
          isoDateFormatMillis.parse(dateString)?.time ?: 0L
        } catch (e: Exception) {
          try {
            isoDateFormat.parse(dateString)?.time ?: 0L
          } catch (e: Exception) {
            CrashReporter.report(e)
            0L
          }
        }
      }

      /**
       * Anything that is not a JSONObject, such as JSON null entries from the stack, becomes null.
       */
      fun parseFolder(json: Any?): ItemFolder? = (json as? JSONObject)?.run {
        ItemFolder(optString("name"), optLong("date"), optString("id"))
      }

      /**
       * A null folder gives null, which callers write as JSON null.
       */
      fun folderToJson(folder: ItemFolder?): JSONObject? = folder?.run {
        JSONObject().apply {
          put("name", name)
          put("date", date)
          put("id", id)
        }
      }
    }

  }


}
