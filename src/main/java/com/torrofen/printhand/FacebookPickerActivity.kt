/*
 * Lets a signed-in Facebook user browse their albums, or search their uploaded photos by name, and
 * hands the chosen photos back to the caller as a list of file URIs in the cache directory. The
 * activity only draws the screen. FacebookPickerViewModel keeps the login state, the current
 * folder, a back stack of folders, the item list and the download progress in LiveData, and the
 * activity's observers redraw from those values. Folder listings come from paged Graph API
 * requests and are kept in a process-wide cache keyed by folder id. A photo is picked by a tap or
 * by multi-select in an action mode; either way every chosen image is downloaded into the cache
 * directory, and on success the view model holds a result intent that the activity finishes with.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.MenuCompat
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

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

import javax.net.ssl.HttpsURLConnection

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

import com.torrofen.CrashReporter
import ssl.DelegatingSocketFactory as TlsSocketFactory

/**
 * Views are looked up lazily, so no findViewById runs before setContentView in onCreate.
 */
class FacebookPickerActivity : BaseActivity() {

    private val refreshView by lazy { createRefreshView() }
    private val listView by lazy { createListView() }
    private val loginButtonView by lazy { createLoginButton() }
    /**
     * progressView holds the login progress view (p_progress) and progressLinearView the
     * folder-loading bar (p_progress_linear), as wired by the creator each one calls.
     */
    private val progressView by lazy { createProgressLinearView() }
    private val progressLinearView by lazy { createProgressView() }
    private val progressFullSizeView by lazy { createProgressFullSizeView() }
    private val contentLocker by lazy { createContentLocker() }

    /**
     * Assigned in onCreate after the adapter is attached; binding happens only at layout, after
     * the tracker exists, and onBindViewHolder reads it.
     */
    private lateinit var tracker: SelectionTracker<String>
    private var actionMode: ActionMode? = null
    private var snackbar: Snackbar? = null
    private var searchMenuItem: MenuItem? = null
    /**
     * Receives the SDK's sign-in results, which onActivityResult forwards to it.
     */
    private val callbackManager = CallbackManager.Factory.create()

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // null stands for the "up" entry, ItemFolder for an album (or the root) and ItemImage for
        // a photo. updateItems replaces the whole list on every change.
        val items = mutableListOf<Any?>()

        override fun getItemCount() = items.size

        // The layout resource id doubles as the view type, so onCreateViewHolder inflates viewType
        // directly. After a switch between list and thumbnails, notifyDataSetChanged makes the
        // list create holders of the other layout.
        override fun getItemViewType(position: Int): Int {
            if (viewModel.showAs == "list") {
                return R.layout.p_picker_list_item
            } else {
                return R.layout.p_picker_grid_item
            }
        }

        // Listeners are attached once per holder and read holder.item when clicked, so a recycled
        // holder acts on whatever it was last bound to. In list layout the thumbnail toggles
        // selection just as the selector does.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(parent, viewType).apply {
                itemView.setOnClickListener { onItemClick(this) }
                selectView.setOnClickListener { onSelectClick(this) }
                if (viewModel.showAs == "list") {
                    thumbnailView.setOnClickListener { onSelectClick(this) }
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).apply {
                // Kept on the holder so click handlers and ItemDetailsLookup can find the bound
                // item without a position lookup.
                item = items[position]
                when (val item = item) {
                    // The up entry shows a gray folder-up icon with extra padding. It has a title
                    // only in list layout and shows no date, check, selector or selection mark.
                    null -> {
                        thumbnailView.apply {
                            val base = itemPadding()
                            setPadding(base, base, base, base)
                            val drawable = AppCompatResources.getDrawable(
                                thumbnailView.context, R.drawable.vec_folder_up
                            )
                            drawable?.let {
                                DrawableCompat.setTint(it, Color.GRAY)
                            }
                            setImageDrawable(drawable)
                        }
                        titleView.text = if (viewModel.showAs == "list") getString(R.string.p_up) else null
                        subtitleView.visibility = View.GONE
                        checkView.visibility = View.GONE
                        selectView.visibility = View.GONE
                        progressView.visibility = View.GONE
                    }
                    is ItemFolder -> {
                        thumbnailView.apply {
                            setPadding(0, 0, 0, 0)
                            loadThumbnail(this, item.coverImageUrl)
                        }
                        titleView.text = item.name
                        // A date of 0 means updated_time was missing or could not be parsed (see
                        // toDate), so the subtitle is hidden.
                        subtitleView.visibility = if (item.date > 0L) View.VISIBLE else View.GONE
                        subtitleView.text = DateUtils.formatDateTime(
                            this@FacebookPickerActivity, item.date, 0
                        )
                        // Folders show the check mark but no selector, because they are never
                        // selectable.
                        checkView.visibility = View.VISIBLE
                        selectView.visibility = View.GONE
                        progressView.visibility = View.GONE
                    }
                    is ItemImage -> {
                        thumbnailView.apply {
                            setPadding(0, 0, 0, 0)
                            loadThumbnail(this, item.previewImageUrl)
                        }
                        titleView.text = item.name
                        subtitleView.visibility = if (item.date > 0L) View.VISIBLE else View.GONE
                        subtitleView.text = DateUtils.formatDateTime(
                            this@FacebookPickerActivity, item.date, 0
                        )
                        checkView.visibility = View.GONE
                        selectView.visibility = View.VISIBLE
                        // Selection is keyed by image id, so the selection mark and the activated
                        // selector follow tracker state on every rebind, even after the list is
                        // re-sorted.
                        val isSelected = tracker.isSelected(item.id)
                        progressView.visibility = if (isSelected) View.VISIBLE else View.GONE
                        selectView.isActivated = isSelected
                    }
                }
            }
        }

        // A plain tap goes up, opens an album, or starts the upload of that one image at once,
        // without touching the selection.
        private fun onItemClick(holder: ViewHolder) {
            when (val item = holder.item) {
                null -> viewModel.navigateUp(listView)
                is ItemFolder -> viewModel.openFolder(item, listView)
                is ItemImage -> viewModel.uploadImages(listOf(item))
            }
        }

        // The selector toggles the image's selection; for the up entry and folders it acts like a
        // plain tap.
        private fun onSelectClick(holder: ViewHolder) {
            when (val item = holder.item) {
                null -> viewModel.navigateUp(listView)
                is ItemFolder -> viewModel.openFolder(item, listView)
                is ItemImage -> {
                    if (tracker.isSelected(item.id)) {
                        tracker.deselect(item.id)
                    } else {
                        tracker.select(item.id)
                    }
                }
            }
        }
    }

    private val actionModeCallback = object : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            return true
        }

        // The selection is cleared before actionMode is nulled, so any selection-change callback
        // raised by the clear still sees a live mode and does not start a new one.
        override fun onDestroyActionMode(mode: ActionMode?) {
            tracker.clearSelection()
            actionMode = null
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.p_done -> {
                    // Only images still in the list are sent; a selected id that no longer appears
                    // in items is dropped. Finishing the mode clears the selection through
                    // onDestroyActionMode.
                    val selectedItems = adapter.items.filterIsInstance<ItemImage>()
                        .filter { tracker.isSelected(it.id) }
                    viewModel.uploadImages(selectedItems)
                    mode.finish()
                }
                R.id.p_select_all -> {
                    // Selects every image in the list. The up entry and folders have no keys, so
                    // they stay out.
                    tracker.setItemsSelected(
                        adapter.items.filterIsInstance<ItemImage>().map { it.id }, true
                    )
                }
                else -> {
                    // Layout and sort choices stay usable during the action mode because the
                    // activity's own menu handler serves them.
                    onOptionsItemSelected(item)
                }
            }
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The activity's options menu is added after the action items. Then search and
            // sign-out are removed, so only layout and sort choices remain beside done and
            // select-all.
            mode.menuInflater?.inflate(R.menu.p_picker_cab, menu)
            onCreateOptionsMenu(menu)
            menu.removeItem(R.id.p_search)
            menu.removeItem(R.id.p_sign_out)
            return true
        }
    }

    /**
     * ViewModelProvider keeps the same instance across configuration changes, so the folder, the
     * stack and a running search survive rotation.
     */
    private val viewModel by lazy { createViewModel() }

    private fun createRefreshView(): SwipeRefreshLayout {
        return findViewById(R.id.p_swipe)
    }

    private fun createViewModel(): FacebookPickerViewModel {
        return ViewModelProvider(this).get(FacebookPickerViewModel::class.java)
    }

    /**
     * Shown while the search field has focus; its click listener blocks taps on the list beneath.
     */
    private fun createContentLocker(): View {
        return findViewById<View>(R.id.p_content_locker).apply {
            setOnClickListener { onContentLockerClick(it) }
        }
    }

    private fun onContentLockerClick(view: View) {
        // swallows clicks so they do not reach the views below
    }

    private fun createListView(): RecyclerView {
        return findViewById(R.id.p_list)
    }

    private fun createLoginButton(): LoginButton {
        return findViewById(R.id.p_login_button)
    }

    /**
     * Covers the screen while images download; its click listener keeps taps from reaching the
     * list.
     */
    private fun createProgressFullSizeView(): View {
        return findViewById<View>(R.id.p_progress_full_size).apply {
            setOnClickListener { onEmptyClick(it) }
        }
    }

    private fun onEmptyClick(view: View) {
        // swallows clicks so they do not reach the views below
    }

    private fun createProgressView(): View {
        return findViewById(R.id.p_progress_linear)
    }

    private fun createProgressLinearView(): View {
        return findViewById(R.id.p_progress)
    }

    /**
     * A login button click moves the state to IN_PROCESSING. The FacebookCallback registered in
     * onCreate then sets SIGNED_IN or NOT_SIGNED_IN.
     */
    private fun onLoginClick(view: View) {
        viewModel.setInProcessing()
    }

    /**
     * Fetches the current folder from the network again, even if folderCache has it. With no
     * folder nothing is loaded; updateTitle and updateRefreshing disable the pull in that case
     * anyway.
     */
    private fun onRefreshRequested() {
        val folder = viewModel.folderLiveData.value
        if (folder != null) {
            viewModel.loadFolder(folder)
        }
    }

    /**
     * For each of the three states exactly one of the list area, the login button and the login
     * progress is visible.
     */
    private fun updateLoginState(loginState: LoginState) {
        refreshView.visibility = if (loginState == LoginState.SIGNED_IN) View.VISIBLE else View.GONE
        loginButtonView.visibility = if (loginState == LoginState.NOT_SIGNED_IN) {
            View.VISIBLE
        } else {
            View.GONE
        }
        progressView.visibility = if (loginState == LoginState.IN_PROCESSING) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * The root listing and a search both use folders with an empty name, so both show the generic
     * p_select title. Pull-to-refresh is enabled only while some folder is open.
     */
    private fun updateTitle(folder: ItemFolder?) {
        title = folder?.name.takeUnless { it.isNullOrEmpty() } ?: getString(R.string.p_select)
        refreshView.isEnabled = folder != null
    }

    private fun updateItems(newItems: List<Any?>) {
        adapter.items.clear()
        adapter.items.addAll(newItems)
        adapter.notifyDataSetChanged()
    }

    /**
     * The spinner survives only if it was already running and a load is still pending. Traced: a
     * tap-started load (pending set, not refreshing) gives spinner off, pull disabled and the
     * linear bar shown. A pull (refreshing, pending set) gives spinner on, pull enabled and no
     * bar. Once pending clears, the spinner stops and the pull is enabled again if a folder is
     * open.
     */
    private fun updateRefreshing(pendingFolder: String?) {
        refreshView.isRefreshing = refreshView.isRefreshing && pendingFolder != null
        refreshView.isEnabled = viewModel.folderLiveData.value != null &&
                (refreshView.isRefreshing || pendingFolder == null)
        progressLinearView.visibility = if (pendingFolder == null || refreshView.isRefreshing) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * The download overlay shows only while IN_PROGRESS. ERROR raises a snackbar, and any other
     * state dismisses it.
     */
    private fun updateState(progressState: Int?) {
        progressFullSizeView.visibility =
            if (progressState == FacebookPickerViewModel.PROGRESS_STATE_IN_PROGRESS) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // The snackbar == null guard keeps repeated ERROR values from stacking snackbars.
        if (progressState == FacebookPickerViewModel.PROGRESS_STATE_ERROR && snackbar == null) {
            snackbar = Snackbar.make(
                progressFullSizeView, R.string.p_failed, Snackbar.LENGTH_INDEFINITE
            ).setAction(R.string.p_retry) { onRetryClick(it) }.also { it.show() }
        }
        if (progressState != FacebookPickerViewModel.PROGRESS_STATE_ERROR) {
            snackbar?.dismiss()
            snackbar = null
        }
        // The view model sets resultIntent before it posts SUCCESS, so the intent is already there
        // when this observer runs.
        if (progressState == FacebookPickerViewModel.PROGRESS_STATE_SUCCESS &&
            viewModel.resultIntentValue != null
        ) {
            setResult(Activity.RESULT_OK, viewModel.resultIntentValue)
            finish()
        }
    }

    private fun onRetryClick(view: View) {
        // Returns to IDLE only, which dismisses the snackbar and lets navigateUp work again; the
        // download is not restarted.
        viewModel.progressStateLiveData.value = FacebookPickerViewModel.PROGRESS_STATE_IDLE
    }

    /**
     * Runs on both gaining and losing focus. Unless the change came from a submit or a suggestion
     * click, which clear isNotSubmitted just before dropping focus, the field collapses when no
     * search is active or has its text reset to the active query. The flag is then set again for
     * the next change.
     */
    private fun onSearchFocusChanged(
        isNotSubmitted: Ref.BooleanRef,
        searchMenuItem: MenuItem,
        searchView: SearchView,
        view: View,
        hasFocus: Boolean
    ) {
        contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE
        if (isNotSubmitted.element) {
            if (viewModel.query == null) {
                searchMenuItem.collapseActionView()
            } else {
                searchView.setQuery(viewModel.query, false)
            }
        }
        isNotSubmitted.element = true
    }

    /**
     * Every menu item, action-mode items included when this menu is passed in, is hidden unless
     * the user is signed in.
     */
    private fun updateMenuVisibility(menu: Menu, loginState: LoginState) {
        (0 until menu.size()).forEach {
            menu.getItem(it).isVisible = loginState == LoginState.SIGNED_IN
        }
    }

    private fun onSignOutConfirmed(di: DialogInterface, which: Int) {
        // The search view collapses before sign-out, so its collapse handler runs while the view
        // model still has its state.
        searchMenuItem?.collapseActionView()
        viewModel.signOut()
    }

    /**
     * Thumbnails get one column per 160dp of screen width. Example: 1080px at density 2.625 gives
     * 1080 / 420 = 2 columns. List layout takes its count from a resource.
     */
    private fun getColumnCount(): Int {
        return if (viewModel.showAs == "list") {
            resources.getInteger(R.integer.p_columns_count)
        } else {
            resources.displayMetrics.widthPixels / (160 * resources.displayMetrics.density).toInt()
        }
    }

    /**
     * Thumbnail edge in pixels: 40dp in list layout, 128dp in grid. At density 3 that is 120px or
     * 384px.
     */
    private fun itemWidth(): Int {
        val dp = if (viewModel.showAs == "list") 40 else 128
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Padding around the up icon: 8dp in a list, 32dp in a grid.
     */
    private fun itemPadding(): Int {
        val dp = if (viewModel.showAs == "list") 8 else 32
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun loadThumbnail(imageView: ImageView, coverUrl: String) {
        val size = itemWidth()
        // An empty URL becomes null, and for a null path Picasso shows only the placeholder.
        // Images are resized to a square of itemWidth and center-cropped.
        Picasso.get().load(coverUrl.takeIf { coverUrl.isNotEmpty() })
            .placeholder(AppCompatResources.getDrawable(imageView.context, R.drawable.vec_folder)!!)
            .error(AppCompatResources.getDrawable(imageView.context, R.drawable.vec_warning)!!)
            .resize(size, size)
            .centerCrop()
            .into(imageView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.p_picker_content)
        // The default factory is wrapped only if it is not already a TlsSocketFactory, so
        // launching this activity again does not wrap the wrapper.
        if (HttpsURLConnection.getDefaultSSLSocketFactory() !is TlsSocketFactory) {
            val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
            val tlsSocketFactory = TlsSocketFactory(defaultFactory)
            HttpsURLConnection.setDefaultSSLSocketFactory(tlsSocketFactory)
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.p_toolbar)?.apply {
            ViewCompat.setOnApplyWindowInsetsListener(this, ToolbarInsetsListener())
        })
        setupActionBar()
        // Asks only for user_photos, which the album and photo requests below depend on, and signs
        // in through a web page only.
        loginButtonView.setPermissions("user_photos")
        loginButtonView.loginBehavior = LoginBehavior.WEB_ONLY
        loginButtonView.setOnClickListener { onLoginClick(it) }
        loginButtonView.registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    viewModel.onSignInResult(true)
                }
                override fun onCancel() {
                    viewModel.onSignInResult(false)
                }
                override fun onError(error: FacebookException) {
                    viewModel.onSignInResult(false)
                }
            }
        )
        refreshView.apply {
            ViewCompat.setOnApplyWindowInsetsListener(this, ListInsetsListener())
            setOnRefreshListener { onRefreshRequested() }
        }
        listView.apply {
            // In list layout the up entry spans the whole row. Every other cell, and the up entry
            // in grid layout, takes one span.
            val manager = GridLayoutManager(this@FacebookPickerActivity, getColumnCount())
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (this@FacebookPickerActivity.adapter.items[position] == null &&
                        viewModel.showAs == "list"
                    ) {
                        manager.spanCount
                    } else {
                        1
                    }
                }
            }
            layoutManager = manager
            adapter = this@FacebookPickerActivity.adapter
        }
        // The selection id includes the folder id current when the activity is created. Keys are
        // image ids, stored as strings so the selection survives onSaveInstanceState.
        tracker = SelectionTracker.Builder(
            (viewModel.folderLiveData.value?.id.orEmpty()) + "_facebook_selection",
            listView, object : ItemKeyProvider<String>(ItemKeyProvider.SCOPE_MAPPED) {
                // Returns null for the up entry and for folders, so they can never be selected.
                override fun getKey(position: Int) = (adapter.items[position] as? ItemImage)?.id
                // Gives -1 when the image is no longer in the list, for example after a folder
                // change.
                override fun getPosition(key: String) = adapter.items.indexOfFirst {
                    (it as? ItemImage)?.id == key
                }
            },
            object : ItemDetailsLookup<String>() {
                // Finds the holder under the touch point. Only an ItemImage yields a non-null
                // selection key; touches outside any child return null.
                override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<String>? {
                    listView.findChildViewUnder(e.x, e.y)?.let {
                        val holder = listView.getChildViewHolder(it) as ViewHolder
                        return object : ItemDetailsLookup.ItemDetails<String>() {
                            override fun getPosition() = holder.bindingAdapterPosition
                            override fun getSelectionKey() = (holder.item as? ItemImage)?.id
                        }
                    }
                    return null
                }
            },
            StorageStrategy.createStringStorage()
        ).withSelectionPredicate(SelectionPredicates.createSelectAnything()).build()
        // The first selection change starts the action mode. Its title shows the selected count,
        // and emptying the selection finishes the mode.
        tracker.addObserver(object : SelectionTracker.SelectionObserver<String>() {
            override fun onSelectionChanged() {
                super.onSelectionChanged()
                if (actionMode == null) {
                    actionMode = startSupportActionMode(actionModeCallback)
                }
                if (tracker.hasSelection()) {
                    actionMode?.title = getString(R.string.p_selected, tracker.selection.size())
                } else {
                    actionMode?.finish()
                }
            }
        })
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first goes up a folder or leaves a search. When navigateUp refuses (empty
                // stack, or a download not idle), this callback is handed to removeBackCallback.
                if (!viewModel.navigateUp(listView)) {
                    removeBackCallback(this)
                }
            }
        })
        // The view model outlived the old activity, so a search it carried is ended here and the
        // folder from before the search comes back.
        if (savedInstanceState != null) {
            viewModel.restoreScroll(listView)
        }
        // Each LiveData hands its current value on registration, so the screen is drawn from view
        // model state right away.
        viewModel.loginStateLiveData.observe(this) { updateLoginState(it) }
        viewModel.folderLiveData.observe(this) { updateTitle(it) }
        viewModel.itemsLiveData.observe(this) { updateItems(it) }
        viewModel.pendingFolderLiveData.observe(this) { updateRefreshing(it) }
        viewModel.progressStateLiveData.observe(this) { updateState(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MenuCompat.setGroupDividerEnabled(menu, true)
        menuInflater.inflate(R.menu.p_picker, menu)
        // Search runs through the platform searchable configuration: a submitted query comes back
        // as an ACTION_SEARCH intent to onNewIntent.
        menu.findItem(R.id.p_search)?.also { searchMenuItem ->
            this.searchMenuItem = searchMenuItem
            val searchView = searchMenuItem.actionView as SearchView
            // Shared by the listeners below. It is false only between a submit or suggestion click
            // and the focus loss that follows.
            val isNotSubmitted = Ref.BooleanRef().apply { element = true }
            searchView.setQueryRefinementEnabled(true)
            val searchManager = ContextCompat.getSystemService(this, SearchManager::class.java)
            searchView.setSearchableInfo(searchManager?.getSearchableInfo(componentName))
            searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                override fun onSuggestionSelect(position: Int): Boolean {
                    return false
                }
                // Returning false lets SearchView still fire the search intent for the suggestion.
                override fun onSuggestionClick(position: Int): Boolean {
                    isNotSubmitted.element = false
                    searchView.clearFocus()
                    return false
                }
            })
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    isNotSubmitted.element = false
                    searchView.clearFocus()
                    return false
                }
                override fun onQueryTextChange(newText: String?): Boolean {
                    return false
                }
            })
            searchView.setOnQueryTextFocusChangeListener { view, hasFocus ->
                onSearchFocusChanged(isNotSubmitted, searchMenuItem, searchView, view, hasFocus)
            }
            searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }
                // Collapsing the field ends a running search and goes back to the folder that was
                // open before it.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.restoreScroll(listView)
                    return true
                }
            })
        }
        // Checks the radio item for the stored layout and sort order. An unknown sort order maps
        // to -1, for which findItem finds nothing.
        menu.findItem(if (viewModel.showAs == "list") R.id.p_as_list else R.id.p_as_thumbnails)?.also {
            it.isChecked = true
        }
        menu.findItem(
            when (viewModel.sortOrder) {
                "title_asc" -> R.id.p_sort_by_title_asc
                "title_desc" -> R.id.p_sort_by_title_desc
                "modify_newer_first" -> R.id.p_sort_by_modify_newer_first
                "modify_older_first" -> R.id.p_sort_by_modify_older_first
                else -> -1
            }
        )?.also { it.isChecked = true }
        // Observed per menu, so each menu, the action-mode one included, follows later login
        // changes.
        viewModel.loginStateLiveData.observe(this) { updateMenuVisibility(menu, it) }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Records the query for search suggestions, ends any running search so its pseudo-folder
        // is popped, then pushes a new search folder.
        if (intent != null && intent.action == Intent.ACTION_SEARCH) {
            val query = intent.getStringExtra(SearchManager.QUERY).orEmpty()
            FacebookSearchSuggestionsProvider.notifySearch(application, query)
            viewModel.restoreScroll(listView)
            viewModel.startSearch(query, listView)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.p_sign_out -> {
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.w_sign_out)
                    .setMessage(R.string.w_alert_sign_out)
                    .setPositiveButton(R.string.w_ok) { di, which -> onSignOutConfirmed(di, which) }
                    .setNegativeButton(R.string.w_cancel, null).show()
            }
            R.id.p_sort_by_modify_older_first -> {
                viewModel.setSortOrder("modify_older_first")
                item.isChecked = true
            }
            R.id.p_sort_by_modify_newer_first -> {
                viewModel.setSortOrder("modify_newer_first")
                item.isChecked = true
            }
            R.id.p_sort_by_title_desc -> {
                viewModel.setSortOrder("title_desc")
                item.isChecked = true
            }
            R.id.p_sort_by_title_asc -> {
                viewModel.setSortOrder("title_asc")
                item.isChecked = true
            }
            R.id.p_as_thumbnails -> {
                // The layout preference changes first, because getColumnCount and getItemViewType
                // read it; then the span count and all holders are rebuilt.
                viewModel.setShowAs("thumbnails")
                item.isChecked = true
                (listView.layoutManager as GridLayoutManager).spanCount = getColumnCount()
                adapter.notifyDataSetChanged()
            }
            R.id.p_as_list -> {
                viewModel.setShowAs("list")
                item.isChecked = true
                (listView.layoutManager as GridLayoutManager).spanCount = getColumnCount()
                adapter.notifyDataSetChanged()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /** The SDK's sign-in screen answers here; its callback manager takes the result. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The SDK's callback manager turns the result into the callback calls registered in
        // onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // The tracker restores its selection from the bundle it wrote in onSaveInstanceState.
        tracker.onRestoreInstanceState(savedInstanceState)
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        tracker.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Contract for callers: it starts this activity with no input and gives back the file URIs of
     * the downloaded images.
     */
    class PickImagesContract : ActivityResultContract<Void?, ArrayList<Uri>?>() {

        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, FacebookPickerActivity::class.java)
        }

        /**
         * resultCode is not checked. The list comes from EXTRA_STREAM alone and is null when there
         * is no intent, as when the picker is left with back.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): ArrayList<Uri>? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent?.getParcelableArrayListExtra(
                    Intent.EXTRA_STREAM, Uri::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent?.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            }
        }
    }

    /**
     * Drives which of the list, login button and login progress is visible, and whether menu items
     * show.
     */
    enum class LoginState { NOT_SIGNED_IN, IN_PROCESSING, SIGNED_IN }

    /**
     * Plain class without equals, so scrollStates matches folders by instance. An empty id means
     * the root album list, and for a search the id holds the query.
     */
    class ItemFolder(
        val name: String,
        val coverImageUrl: String,
        val date: Long,
        val id: String
    )

    /**
     * previewImageUrl is the smallest rendition Graph returned and downloadImageUrl the largest;
     * see fetchPhotos.
     */
    class ItemImage(
        val name: String,
        val previewImageUrl: String,
        val date: Long,
        val id: String,
        val downloadImageUrl: String
    )

    class ViewHolder(
        parent: ViewGroup, layout: Int
    ) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(layout, parent, false)
    ) {

        /**
         * What onBindViewHolder last bound: null for the up entry, else an ItemFolder or
         * ItemImage.
         */
        var item: Any? = null

        val thumbnailView: ImageView = itemView.findViewById(R.id.p_thumbnail)
        val titleView: TextView = itemView.findViewById(R.id.p_title)
        val subtitleView: TextView = itemView.findViewById(R.id.p_subtitle)
        val checkView: View = itemView.findViewById(R.id.p_check)
        val selectView: View = itemView.findViewById(R.id.p_selector)
        val progressView: View = itemView.findViewById(R.id.p_selection)
    }

    class FacebookSearchSuggestionsProvider : BaseContentProvider() {

        override fun onCreate(): Boolean {
            // The authority comes from a string resource and is empty when there is no context.
            setAuthority(authority(context))
            return super.onCreate()
        }

        companion object {

            fun authority(context: Context?): String {
                return context?.getString(R.string.p_facebook_search_authority).orEmpty()
            }

            fun notifySearch(context: Context, query: String) {
                // Saves the query through BaseContentProvider so it can come back as a suggestion.
                BaseContentProvider.notifyQuery(context, authority(context), query)
            }
        }
    }

    /**
     * Holds all picker state so it survives configuration changes. Folder navigation goes through
     * setFolder, which serves items from folderCache or starts loadFolder. Downloads run on
     * Dispatchers.IO and report back through progressState.
     */
    class FacebookPickerViewModel(
        private val app: Application
    ) : AndroidViewModel(app) {

        /**
         * Properties initialize in the order declared. folderStack needs prefs, and items needs
         * loginState, currentFolder, pendingFolder and prefs (through sortOrder), so moving items
         * above any of them would touch an uninitialized property.
         */
        private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        /**
         * Starts from the stack saved at the last successful upload, so the picker reopens where
         * the user left off.
         */
        private val folderStack = ArrayDeque(loadSavedStack())
        /**
         * Saved list states keyed by the folder that was open when a child was opened; navigateUp
         * removes and reapplies the entry for the folder it returns to.
         */
        private val scrollStates = LinkedHashMap<ItemFolder?, SparseArray<Parcelable>>()
        /**
         * True while the current folder is a search pseudo-folder. It changes the request, filters
         * by name, skips caching and hides the up entry.
         */
        private var searching = false
        var query: String? = null
            private set
        private val loginState = MutableLiveData(
            if (AccessToken.isCurrentAccessTokenActive())
                LoginState.SIGNED_IN
            else
                LoginState.NOT_SIGNED_IN
        )
        private val currentFolder = MutableLiveData(loadSavedFolder())
        private val pendingFolder = MutableLiveData<String?>(null)
        /**
         * When signed in, the saved folder comes from the cache or starts a network load right
         * away.
         */
        private val items = MutableLiveData(
            if (loginState.value == LoginState.SIGNED_IN) {
                loadItems(currentFolder.value)
            } else {
                emptyList()
            }
        )
        private val httpClient = OkHttpClient.Builder().build()
        /**
         * One of the PROGRESS_STATE_ constants; anything but IDLE blocks navigateUp.
         */
        private val progressState = MutableLiveData(PROGRESS_STATE_IDLE)
        private var resultIntent: Intent? = null

        val folderLiveData: MutableLiveData<ItemFolder?> get() = currentFolder

        val pendingFolderLiveData: MutableLiveData<String?> get() = pendingFolder

        val resultIntentValue: Intent? get() = resultIntent

        val progressStateLiveData: MutableLiveData<Int> get() = progressState

        val itemsLiveData: MutableLiveData<List<Any?>> get() = items

        val loginStateLiveData: MutableLiveData<LoginState> get() = loginState

        /**
         * Read from preferences on each access, so a setShowAs call takes effect at once for every
         * reader.
         */
        val showAs: String? get() = prefs.getString("facebook_picker_show_as", "thumbnails")

        val sortOrder: String? get() = prefs.getString("facebook_picker_sort_by", "title_asc")

        /**
         * Despite its name, it only ends a running search: it clears the query and pops the search
         * pseudo-folder, which also restores the scroll position saved when the search began.
         * Outside a search it does nothing.
         */
        fun restoreScroll(listView: RecyclerView) {
            if (searching) {
                searching = false
                query = null
                navigateUp(listView)
            }
        }

        /**
         * Pushes the current folder, which can be null, and saves the list's view state under it
         * before switching, so going back restores the scroll position.
         */
        fun openFolder(folder: ItemFolder, listView: RecyclerView) {
            folderStack.addLast(currentFolder.value)
            val parcelable = SparseArray<Parcelable>().also {
                listView.saveHierarchyState(it)
            }
            scrollStates[currentFolder.value] = parcelable
            setFolder(folder)
        }

        /**
         * The search is a pseudo-folder with an empty name and the query as its id; fetchPhotos
         * reads that id as the text to match.
         */
        fun startSearch(query: String, listView: RecyclerView) {
            searching = true
            this.query = query
            openFolder(ItemFolder("", "", 0L, query), listView)
        }

        /**
         * Pops only while no download is running or failed. It returns whether it moved, which the
         * back handler in the activity uses.
         */
        fun navigateUp(listView: RecyclerView): Boolean {
            if (progressState.value == PROGRESS_STATE_IDLE && folderStack.isNotEmpty()) {
                setFolder(folderStack.removeLast())
                scrollStates.remove(currentFolder.value)?.also {
                    listView.restoreHierarchyState(it)
                }
                return true
            }
            return false
        }

        fun onSignInResult(success: Boolean) {
            if (success) {
                loginState.value = LoginState.SIGNED_IN
                // After sign-in the root folder (empty id) is opened and saved, which starts
                // loading the album list.
                ItemFolder("", "", 0L, "").also {
                    setFolder(it)
                    saveFolder(it)
                }
            }
            else {
                loginState.value = LoginState.NOT_SIGNED_IN
            }
        }

        fun setInProcessing() {
            loginState.value = LoginState.IN_PROCESSING
        }

        fun setResultIntent(intent: Intent?) {
            resultIntent = intent
        }

        fun setShowAs(showAs: String) {
            prefs.edit().putString(FACEBOOK_SHOW_AS, showAs).apply()
        }

        fun setSortOrder(sortOrder: String) {
            // The current list is re-sorted in place, so there is no network trip; the up entry
            // stays first.
            prefs.edit().putString(FACEBOOK_SORT_BY, sortOrder).apply()
            val list = items.value
            if (!list.isNullOrEmpty()) {
                items.value = sortItems(list)
            }
        }

        /**
         * Resets everything to the signed-out state, saved stack and folder included. folderCache
         * is shared by all instances, so its albums are dropped for the whole process.
         */
        fun signOut() {
            LoginManager.getInstance().logOut()
            folderStack.clear()
            scrollStates.clear()
            saveStack(emptyList())
            currentFolder.value = null
            saveFolder(currentFolder.value)
            loginState.value = LoginState.NOT_SIGNED_IN
            items.value = emptyList()
            pendingFolder.value = null
            folderCache.clear()
        }

        /**
         * The overlay shows at once on the main thread; downloads then run on IO. Images download
         * one after another, and any failure drops the whole batch.
         */
        fun uploadImages(images: List<ItemImage>) {
            progressState.value = PROGRESS_STATE_IN_PROGRESS
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val uris = ArrayList<Uri>()
                    images.forEach { image ->
                        val file = File(app.cacheDir, "facebook_" + image.id)
                        // Images download one after another into the cache directory, named by
                        // image id, so downloading the same image again overwrites its file. Any
                        // failure, an HTTP error status too, abandons the whole batch and reports
                        // an error.
                        httpClient.newCall(Request.Builder().url(image.downloadImageUrl).build())
                            .execute().use { response ->
                                if (!response.isSuccessful) throw IOException("HTTP " + response.code)
                                file.outputStream().use { output ->
                                    response.body?.byteStream()?.copyTo(output)
                                }
                            }
                        uris.add(Uri.fromFile(file))
                    }
                    // The folder and stack are saved only after every download succeeded, so the
                    // next launch reopens this folder.
                    saveFolder(currentFolder.value)
                    saveStack(folderStack.toList())
                    // The intent is set before SUCCESS is posted so the observer in the activity
                    // finds it.
                    setResultIntent(Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris))
                    // postValue, since this runs on an IO thread.
                    progressState.postValue(PROGRESS_STATE_SUCCESS)
                } catch (e: Exception) {
                    CrashReporter.report(e)
                    progressState.postValue(PROGRESS_STATE_ERROR)
                }
            }
        }

        /**
         * Each load gets a fresh token in pendingFolder. A result is applied only if the token is
         * still there: a newer load or a folder change through setFolder replaces or clears it,
         * and the stale result is dropped.
         */
        fun loadFolder(folder: ItemFolder) {
            val id = UUID.randomUUID().toString()
            pendingFolder.value = id
            viewModelScope.launch {
                // A failed fetch gives null, which leaves the items unchanged but still clears the
                // pending token.
                val loaded = try { fetchPhotos(folder.id) } catch (e: Exception) { null }
                if (pendingFolder.value == id) {
                    if (loaded != null) {
                        if (!searching) {
                            // Search results are never cached, so each search asks the network
                            // again.
                            folderCache[folder.id] = loaded
                        }
                        items.value = filterItems(loaded)
                    }
                    pendingFolder.value = null
                }
            }
        }

        /**
         * Collects every page of one listing on Dispatchers.IO. A non-empty id lists that folder's
         * photos as ItemImage, an empty id lists albums as ItemFolder, and a search lists uploaded
         * photos whose name contains the query (case-sensitive).
         */
        private suspend fun fetchPhotos(
            id: String
        ) = withContext(Dispatchers.IO) {
            mutableListOf<Any>().also {
                try {
                    // An empty cursor asks for the first page. The loop ends when the response has
                    // no next page and the cursor becomes null.
                    var cursor: String? = ""
                    while (cursor != null) {

                        val accessToken = AccessToken.getCurrentAccessToken()
                        // While searching, id holds the query, so the photo fields are requested
                        // and ItemImage objects are built, but from the uploaded-photos listing.
                        val request = if (searching) {
                            "me/photos/uploaded"
                        } else {
                            if (id.isNotEmpty()) {
                                "$id/photos"
                            } else {
                                "me/albums"
                            }
                        }
                        val bundle = Bundle().also {
                            // Up to 1000 entries per page; further pages follow through the after
                            // cursor.
                            it.putInt("limit", 1000)
                            it.putString(
                                "fields",
                                if (id.isNotEmpty()) {
                                    "id,name,updated_time,images"
                                } else {
                                    "id,name,updated_time,cover_photo{images}"
                                }
                            )
                            if (!cursor.isNullOrEmpty()) {
                                it.putString("after", cursor)
                            }
                        }
                        val response = GraphRequest(
                            accessToken, request, bundle, HttpMethod.GET
                        ).executeAndWait().jsonObject

                        if (response != null) {
                            // The after cursor is taken only if paging has a next link, so the
                            // last page ends the loop.
                            cursor = response.optJSONObject("paging")?.takeIf {
                                it.has("next")
                            }?.optJSONObject("cursors")?.optString("after")
                            val respItems = response.optJSONArray("data")
                            // During a search, entries whose name does not contain the query are
                            // skipped; outside a search every entry is kept.
                            if (respItems != null) {
                                (0 until respItems.length()).forEach { position ->
                                    respItems.optJSONObject(position)?.also { respItem ->
                                        if (!searching || respItem.optString("name").contains(id)) {
                                            it.add(
                                                if (id.isNotEmpty()) {
                                                    // Picks the smallest rendition, replacing it when
                                                    // width or height is smaller. For 720x480, 320x213
                                                    // and 130x87 the preview ends as 130x87.
                                                    val name = respItem.optString("name")
                                                    var preview = ""
                                                    var width = Int.MAX_VALUE
                                                    var height = Int.MAX_VALUE
                                                    respItem.optJSONArray("images")
                                                        ?.also { previews ->
                                                            (0 until previews.length())
                                                                .forEach { index ->
                                                                    previews.optJSONObject(index)
                                                                        ?.apply {
                                                                            val localWidth =
                                                                                optInt("width")
                                                                            val localHeight =
                                                                                optInt("height")
                                                                            if (localWidth < width || localHeight < height) {
                                                                                width = localWidth
                                                                                height = localHeight
                                                                                preview =
                                                                                    optString("source")
                                                                            }
                                                                        }
                                                                }
                                                        }
                                                    val date = respItem.optString("updated_time")
                                                        .toDate()
                                                    val id = respItem.optString("id")
                                                    var file = ""
                                                    // Resets the bounds to find the largest rendition.
                                                    // For the same three, file ends as 720x480. Missing
                                                    // width or height read as 0.
                                                    width = Int.MIN_VALUE
                                                    height = Int.MIN_VALUE
                                                    respItem.optJSONArray("images")
                                                        ?.also { previews ->
                                                            (0 until previews.length())
                                                                .forEach { index ->
                                                                    previews.optJSONObject(index)
                                                                        ?.apply {
                                                                            val localWidth =
                                                                                optInt("width")
                                                                            val localHeight =
                                                                                optInt("height")
                                                                            if (localWidth > width || localHeight > height) {
                                                                                width = localWidth
                                                                                height = localHeight
                                                                                file =
                                                                                    optString("source")
                                                                            }
                                                                        }
                                                                }
                                                        }
                                                    ItemImage(
                                                        name, preview, date, id, file
                                                    )
                                                } else {
                                                    // An album's cover thumbnail is the smallest
                                                    // rendition of its cover photo; with no cover photo
                                                    // it stays empty and the folder icon is shown.
                                                    val name = respItem.optString("name")
                                                    var preview = ""
                                                    var width = Int.MAX_VALUE
                                                    var height = Int.MAX_VALUE
                                                    respItem.optJSONObject("cover_photo")
                                                        ?.optJSONArray("images")?.also { previews ->
                                                            (0 until previews.length())
                                                                .forEach { index ->
                                                                    previews.optJSONObject(index)
                                                                        ?.apply {
                                                                            val localWidth =
                                                                                optInt("width")
                                                                            val localHeight =
                                                                                optInt("height")
                                                                            if (localWidth < width || localHeight < height) {
                                                                                width = localWidth
                                                                                height = localHeight
                                                                                preview =
                                                                                    optString("source")
                                                                            }
                                                                        }
                                                                }
                                                        }
                                                    val date = respItem.optString("updated_time")
                                                        .toDate()
                                                    val id = respItem.optString("id")
                                                    ItemFolder(name, preview, date, id)
                                                }
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // A null response fails the listing, and so does an exception, which
                            // is logged and passed on to the caller.
                            throw Exception("Response json is null")
                        }
                    }
                } catch (e: Exception) {
                    // The failure goes to CrashReporter and is rethrown, so loadFolder sees it and
                    // keeps the old items.
                    CrashReporter.report(e)
                    throw e
                }
            }
        }

        /**
         * Adds the up entry only inside an album, not at the root (empty id) and not in a search,
         * then sorts. Called with no list, it gives just that entry, shown while a load is
         * pending.
         */
        private fun filterItems(items: List<Any?> = emptyList()): List<Any?> {
            return sortItems((if (!searching && currentFolder.value?.id != "") {
                listOf(null)
            } else {
                emptyList()
            }) + items)
        }

        /**
         * Clearing pendingFolder first makes any load still running for the previous folder drop
         * its result.
         */
        private fun setFolder(folder: ItemFolder?) {
            pendingFolder.value = null
            currentFolder.value = folder
            items.value = loadItems(folder)
        }

        /**
         * The up entry always stays first, then folders, then images, each group sorted by the
         * stored order. Names compare without regard to case. An unknown order leaves the list as
         * it is.
         */
        private fun sortItems(items: List<Any?>): List<Any?> {
            return when (sortOrder) {
                "title_asc" -> items.filter { it == null } + items.filterIsInstance<ItemFolder>()
                    .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }) + items
                    .filterIsInstance<ItemImage>().sortedWith(
                        compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }
                    )
                "title_desc" -> items.filter { it == null } + items.filterIsInstance<ItemFolder>()
                    .sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name }) + items
                    .filterIsInstance<ItemImage>().sortedWith(
                        compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name }
                    )
                "modify_newer_first" -> items.filter { it == null } + items
                    .filterIsInstance<ItemFolder>().sortedByDescending { it.date } + items
                    .filterIsInstance<ItemImage>().sortedByDescending { it.date }
                "modify_older_first" -> items.filter { it == null } + items
                    .filterIsInstance<ItemFolder>().sortedBy { it.date } + items
                    .filterIsInstance<ItemImage>().sortedBy { it.date }
                else -> items
            }
        }

        /**
         * A cached folder gives its items at once; otherwise a load starts and only the up entry
         * (if any) is shown until it finishes. A null folder gives an empty list.
         */
        private fun loadItems(folder: ItemFolder?): List<Any?> {
            return if (folder != null) {
                val cachedItems = folderCache[folder.id]
                if (cachedItems != null) {
                    filterItems(cachedItems)
                }
                else {
                    loadFolder(folder)
                    filterItems()
                }
            }
            else {
                emptyList()
            }
        }

        private fun loadSavedFolder(): ItemFolder? {
            return try {
                // saveFolder writes the text "null" for no folder, so that text and an empty value
                // both mean none. Unparseable JSON goes to CrashReporter and is treated as none.
                val string = prefs.getString(FACEBOOK_FOLDER, "")
                    .takeIf { it.isNullOrEmpty().not() }.takeUnless { it == "null" }
                string?.let { folderFromJson(JSONObject(it)) }
            } catch (e: Exception) {
                CrashReporter.report(e)
                null
            }
        }

        private fun loadSavedStack(): List<ItemFolder?> {
            return try {
                mutableListOf<ItemFolder?>().also {
                    // Entries saved as JSON null come back as null folders, as openFolder may have
                    // pushed. Any parse failure gives an empty stack.
                    val string = prefs.getString(FACEBOOK_STACK, "")
                        .takeIf { it.isNullOrEmpty().not() }.takeUnless { it == "null" }
                    if (string != null) {
                        val json = JSONArray(string)
                        (0 until json.length()).forEach { position ->
                            it.add(folderFromJson(json.opt(position)))
                        }
                    }
                }
            } catch (e: Exception) {
                CrashReporter.report(e)
                emptyList()
            }
        }

        private fun saveFolder(folder: ItemFolder?) {
            // A null folder is written as JSONObject.NULL, whose text loadSavedFolder reads back
            // as none.
            prefs.edit().putString(FACEBOOK_FOLDER, (folderToJson(folder) ?: JSONObject.NULL)
                    .toString()).apply()
        }

        private fun saveStack(stack: List<ItemFolder?>) {
            val json = JSONArray()
            // Order is kept, so the last entry is the top of the stack when reloaded into the
            // ArrayDeque.
            stack.forEach { json.put(folderToJson(it) ?: JSONObject.NULL) }
            prefs.edit().putString(FACEBOOK_STACK, json.toString()).apply()
        }

        companion object {

            /**
             * Values of progressState: IDLE allows navigation, IN_PROGRESS shows the overlay,
             * SUCCESS finishes with the result, ERROR shows the retry snackbar.
             */
            const val PROGRESS_STATE_IDLE = 0
            const val PROGRESS_STATE_IN_PROGRESS = 1
            const val PROGRESS_STATE_SUCCESS = 2
            const val PROGRESS_STATE_ERROR = 3

            private const val FACEBOOK_SHOW_AS = "facebook_picker_show_as"
            private const val FACEBOOK_SORT_BY = "facebook_picker_sort_by"
            private const val FACEBOOK_STACK = "facebook_stack"
            private const val FACEBOOK_FOLDER = "facebook_folder"

            /**
             * In the companion, so it is shared by every view model in the process and outlives
             * the activity. Keys are folder ids, the root's being empty.
             */
            private val folderCache = LinkedHashMap<String, List<Any>>()

            /**
             * Parses updated_time with a numeric zone offset. SimpleDateFormat is not thread-safe,
             * and fetchPhotos runs on IO threads, so toDate locks on it.
             */
            private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)

            /**
             * Any parse failure goes to CrashReporter and gives 0, which hides the date in the
             * list.
             */
            private fun String.toDate(): Long {
                return try {
                    synchronized(dateFormat) { dateFormat.parse(this) }?.time ?: 0L
                }
                catch (e: Exception) {
                    CrashReporter.report(e)
                    0L
                }
            }

            /**
             * Anything but a JSONObject, such as JSONObject.NULL, gives null. Missing fields
             * become empty strings or 0.
             */
            fun folderFromJson(any: Any?): ItemFolder? {
                return (any as? JSONObject)?.let {
                    ItemFolder(
                        it.optString("name"),
                        it.optString("cover"),
                        it.optLong("date"),
                        it.optString("id")
                    )
                }
            }

            fun folderToJson(folder: ItemFolder?): JSONObject? {
                return folder?.let {
                    JSONObject().also { json ->
                        json.put("name", it.name)
                        json.put("cover", it.coverImageUrl)
                        json.put("date", it.date)
                        json.put("id", it.id)
                    }
                }
            }
        }
    }
}
