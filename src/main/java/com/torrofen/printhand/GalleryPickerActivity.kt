/*
 * Lets the user pick one or more images from the device's MediaStore and returns their URIs to the
 * caller as ClipData. The activity owns the toolbar, the search field, the options menu and the
 * storage permission flow. PickerViewModel is shared by the activity and both fragments and holds
 * the loaded albums, view state, display mode, sort order and last query. AlbumsFragment lists
 * albums grouped by bucket; tapping one pushes an ImagesFragment, which also shows search results
 * when an ACTION_SEARCH intent arrives. Picks go through finishWithImages, which also remembers
 * the album so the next launch reopens it.
 */
package com.torrofen.printhand

import kotlinx.coroutines.Dispatchers
import android.Manifest
import android.app.Application
import android.app.SearchManager
import android.content.ClipData
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.torrofen.CrashReporter
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.selection.ItemKeyProvider
import android.preference.PreferenceManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ActionMode
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.squareup.picasso.Picasso

/**
 * Display mode, sort order and the last picked album live in default shared preferences under the
 * gallery_picker_* keys; onCreate reads them, while the menu handlers and finishWithImages write
 * them.
 */
class GalleryPickerActivity : BaseActivity() {

    /**
     * Registered while the activity is constructed, because result launchers must be registered
     * before the activity starts; the callback moves the view state to DATA_VIEW or
     * PERMISSION_VIEW.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> onStoragePermissionResult(granted) }
    /**
     * These views are looked up lazily and must not be read before setContentView has run in
     * onCreate.
     */
    private val loadingView by lazy { createLoadingView() }
    private val permissionView by lazy { createPermissionView() }
    /**
     * The first access to the content locker also installs its click listener.
     */
    private val contentLocker by lazy { createContentLocker() }
    /**
     * Scoped to the activity, so both fragments get this same instance through requireActivity(),
     * and it outlives configuration changes.
     */
    private val viewModel by lazy { createViewModel() }
    private val preferences by lazy { createPreferences() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_picker)

        findViewById<View>(R.id.toolbar).apply {
            ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.ToolbarInsetsListener())
            setSupportActionBar(this as Toolbar)
        }
        setupActionBar()

        // When the back stack empties, the title falls back to the gallery string; showAlbum sets
        // the title when an album is pushed.
        supportFragmentManager.addOnBackStackChangedListener {
            updateTitleOnBackStack()
        }
        // On a fresh start the album list is installed, and a remembered album is pushed on top of
        // it so back returns to the list. On recreation the framework restores the fragments, so
        // only the title needs restoring.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, AlbumsFragment())
                .commit()

            // Open latest album
            val lastId = preferences.getLong("gallery_picker_last_album_id", 0)
            // 0 is the default and means no album is remembered, since finishWithImages never
            // stores an id of 0.
            if (lastId != 0L) {
                val lastTitle = preferences.getString("gallery_picker_last_album_title", "") ?: ""
                showAlbum(Album(lastId, lastTitle))
            }
        } else {
            title = savedInstanceState.getCharSequence("state_title")
            // On recreation any search results page is dropped: the query is reset and the
            // tag_search entry is popped.
            clearSearchQuery()
        }

        findViewById<Button>(R.id.permission_button).setOnClickListener { onPermissionButtonClick(it) }

        // Seeds the shared view model from preferences, defaulting to thumbnails and title_asc;
        // the fragments observe these values to change their layout and re-sort.
        viewModel.displayMode.setValue(preferences.getString("gallery_picker_show_as", "thumbnails"))
        viewModel.sortOrder.setValue(preferences.getString("gallery_picker_sort_by", "title_asc"))

        // Only the visibility of the progress and permission views depends on viewState here.
        viewModel.viewState.observe(this, FunctionObserver { state ->
            updateViewVisibility(state as ViewState?)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.gallery_picker, menu)

        // The search item may be missing from the menu. When present, its SearchView is tied to
        // this activity's searchable configuration, and any failure while doing so is reported and
        // the item hidden so the rest of the menu still works.
        menu.findItem(R.id.menu_search)?.let { searchItem ->
            try {
                (searchItem.actionView as SearchView).apply {
                    // make sure search view is not focused
                    isFocusable = false
                    isFocusableInTouchMode = false

                    // Flag shared by the suggestion listener, the query listener and the focus
                    // handler. True means a focus loss should restore the previous query or
                    // collapse the view; SearchSuggestionListener sets it to false just before
                    // clearing focus.
                    val isNotSubmitted = Ref.BooleanRef()
                    isNotSubmitted.element = true

                    setQueryRefinementEnabled(true)
                    val manager = ContextCompat.getSystemService(this@GalleryPickerActivity, SearchManager::class.java)
                    // A null SearchManager leaves the searchable info null.
                    setSearchableInfo(manager?.getSearchableInfo(componentName))
                    setOnSuggestionListener(SearchSuggestionListener(this, isNotSubmitted))
                    setOnQueryTextListener(SearchQueryListener(isNotSubmitted, this))
                    setOnQueryTextFocusChangeListener { _, hasFocus ->
                        onSearchFocusChanged(isNotSubmitted, searchItem, this, hasFocus)
                    }
                }
            } catch (e: Exception) {
                CrashReporter.report(e)
                searchItem.isVisible = false
            }

            // Expanding is always allowed; collapsing clears the query and pops any search
            // results.
            searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    this@GalleryPickerActivity.onSearchCollapsed()
                    return true
                }
            })
        }

        return true
    }

    /**
     * For ACTION_SEARCH, the query is saved as a recent suggestion and stored in the view model,
     * and results are pushed under the back stack name tag_search so that clearSearchQuery can pop
     * them in one call. A missing query becomes an empty string.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
            GallerySearchSuggestionsProvider.saveSuggestion(application, query)

            viewModel.query = query
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, ImagesFragment().apply { setArguments(Bundle().apply { putString("arg_query", query) }) })
                .setReorderingAllowed(true)
                .addToBackStack("tag_search")
                .commit()
        }
    }

    /**
     * Display and sort choices update the shared LiveData that the fragments observe and are
     * persisted at once. The ImagesFragment action mode also routes its menu clicks here; unknown
     * items fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_show_as_thumbnails, R.id.menu_show_as_list -> {
                (if (item.itemId == R.id.menu_show_as_thumbnails) "thumbnails" else "list").let { newValue ->
                    viewModel.displayMode.setValue(newValue)
                    preferences.edit().putString("gallery_picker_show_as", newValue).apply()
                    item.isChecked = true
                    return true
                }
            }

            R.id.menu_sort_title_asc, R.id.menu_sort_title_desc, R.id.menu_sort_newer_first, R.id.menu_sort_older_first -> {
                // Maps the menu item to its stored sort key; the only item left for the else
                // branch is menu_sort_title_asc.
                when (item.itemId) {
                    R.id.menu_sort_older_first -> "modify_older_first"
                    R.id.menu_sort_newer_first -> "modify_newer_first"
                    R.id.menu_sort_title_desc -> "title_desc"
                    else -> "title_asc"
                }.let { newValue ->
                    viewModel.sortOrder.setValue(newValue)
                    preferences.edit().putString("gallery_picker_sort_by", newValue).apply()
                    item.isChecked = true
                    return true
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Checks the items that match the current view model values: any mode but list checks
     * thumbnails, and an unknown or null sort key checks title ascending. The ImagesFragment
     * action mode calls this too, to prepare its own copy of the menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val displayModeItemId = if (viewModel.displayMode.value == "list") R.id.menu_show_as_list else  R.id.menu_show_as_thumbnails
        menu.findItem(displayModeItemId)?.isChecked = true

        val sortOrderItemId = when (viewModel.sortOrder.value) {
            "title_desc" -> R.id.menu_sort_title_desc
            "modify_newer_first" -> R.id.menu_sort_newer_first
            "modify_older_first" -> R.id.menu_sort_older_first
            else -> R.id.menu_sort_title_asc
        }
        menu.findItem(sortOrderItemId)?.isChecked = true

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Loads albums once permission is held, unless a load is running or albums already exist,
     * since the view model keeps them across recreation. Without permission it asks only when not
     * already asking or showing the permission view, so resuming after the system dialog or after
     * a denial does not prompt again.
     */
    override fun onResume() {
        super.onResume()
        if (hasStoragePermission()
                && viewModel.viewState.value != ViewState.DATA_FETCH
                && viewModel.albums.value == null) {
            viewModel.loadAlbums()
        } else if (!hasStoragePermission()
                && viewModel.viewState.value != ViewState.PERMISSION_REQUEST
                && viewModel.viewState.value != ViewState.PERMISSION_VIEW) {
            requestStoragePermission()
        }
    }

    /**
     * Restored in onCreate, because the title comes from the album picked rather than from the
     * back stack.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence("state_title", title)
    }

    private fun createLoadingView() = findViewById<View>(R.id.progress)
    private fun createPermissionView() = findViewById<View>(R.id.permission_view)
    private fun createContentLocker() = findViewById<View>(R.id.content_locker).apply {
        setOnClickListener { onContentLockerClick(it) }
    }

    private fun onContentLockerClick(view: View) {
        // Only swallows clicks so the content below can't be touched
    }
    private fun createPreferences() = PreferenceManager.getDefaultSharedPreferences(this)
    private fun createViewModel() = ViewModelProvider(this).get(PickerViewModel::class.java)

    private fun hasStoragePermission() = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    /**
     * The state is set before launching so the progress view shows and the onResume that follows
     * the system dialog does not start a second request.
     */
    private fun requestStoragePermission() {
        viewModel.viewState.setValue(ViewState.PERMISSION_REQUEST)
        permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * PERMISSION_REQUEST and DATA_FETCH show the progress view, PERMISSION_VIEW shows the
     * permission view, and DATA_VIEW or null hides both.
     */
    private fun updateViewVisibility(state: ViewState?) {
        loadingView.isVisible = (state == ViewState.PERMISSION_REQUEST
                || state == ViewState.DATA_FETCH)
        permissionView.isVisible = (state == ViewState.PERMISSION_VIEW)
    }

    private fun updateTitleOnBackStack() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            setTitle(R.string.btn_gallery)
        }
    }

    /**
     * When Android reports that a rationale should be shown, the permission can still be requested
     * in the app; otherwise the app's system settings page is opened so the user can grant it
     * there.
     */
    private fun onPermissionButtonClick(view: View) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestStoragePermission()
        } else {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
    }

    /**
     * Runs on each focus change of the search field. While the field has focus, the content locker
     * covers the list so taps don't reach it. A focus loss without submission puts back the last
     * submitted query without submitting it, or collapses the item if there was none. The flag is
     * then reset, so a suggestion click exempts only the single focus loss that follows it.
     */
    private fun onSearchFocusChanged(isNotSubmitted: Ref.BooleanRef, item: MenuItem, searchView: SearchView, hasFocus: Boolean) {
        contentLocker.isVisible = hasFocus
        if (isNotSubmitted.element && !hasFocus) {
            // Restore the submitted query or collapse the search view
            val query = viewModel.query
            if (!query.isNullOrEmpty()) {
                searchView.setQuery(query, false)
            } else {
                item.collapseActionView()
            }
        }
        isNotSubmitted.element = true
    }

    /**
     * Pushed with no back stack name, so back returns to the album list, which resets the title
     * through updateTitleOnBackStack.
     */
    private fun showAlbum(album: Album) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, ImagesFragment().apply { setArguments(Bundle().apply { putLong("arg_album_id", album.id) }) })
            .addToBackStack(null)
            .commit()

        title = album.title
    }

    /**
     * Back stack operations are not allowed after the state is saved, so the pop is skipped then,
     * but the query is cleared either way. POP_BACK_STACK_INCLUSIVE removes the tag_search entry
     * itself along with everything above it.
     */
    private fun clearSearchQuery() {
        viewModel.query = null
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack("tag_search", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    private fun onSearchCollapsed() {
        clearSearchQuery()
    }

    private fun onStoragePermissionResult(granted: Boolean) {
        viewModel.viewState.setValue(if (granted) ViewState.DATA_VIEW else ViewState.PERMISSION_VIEW)
    }

    private fun finishWithImages(id: Long, uris: Iterable<Uri>) {
        if (id != 0L) {
            preferences.edit()
                .putLong("gallery_picker_last_album_id", id)
                .putString("gallery_picker_last_album_title", title.toString())
                .apply()
        }

        Intent().let { intent ->
            val list = uris.map { ClipData.Item(it) }
            val data = ClipData("", arrayOf("image/*"), list.firstOrNull())
            list.drop(1).forEach { item ->
                data.addItem(item)
            }
            intent.clipData = data
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    /**
     * viewState starts at DATA_VIEW, and albums stays null until the first load completes;
     * onResume checks that null to decide whether to load.
     */
    class PickerViewModel(application: Application) : androidx.lifecycle.AndroidViewModel(application) {
        val viewState = MutableLiveData(ViewState.DATA_VIEW)
        val albums = MutableLiveData<List<Album>>()
        val displayMode = MutableLiveData<String>()
        val sortOrder = MutableLiveData<String>()
        /**
         * The last submitted search, put back into the search view when it loses focus
         * unsubmitted, and cleared by clearSearchQuery.
         */
        var query: String? = null

        /**
         * Runs in viewModelScope, so the load is cancelled if the view model is cleared. The
         * MediaStore query runs on the IO dispatcher while the state is DATA_FETCH. Back on the
         * main thread the albums are published before the state returns to DATA_VIEW.
         */
        fun loadAlbums() {
            this.viewModelScope.launch {
                val list = mutableListOf<Album>()

                viewState.setValue(ViewState.DATA_FETCH)
                withContext(Dispatchers.IO) {
                    queryAlbums(list)
                }
                albums.setValue(list)
                viewState.setValue(ViewState.DATA_VIEW)
            }
        }

        /**
         * Makes one Album per bucket id and adds each row's image to it. The query has no
         * selection or sort order, so albums appear in the order their first image comes from the
         * provider. Each row scans the albums found so far, and a null cursor leaves the list
         * empty.
         */
        private fun queryAlbums(as_: MutableList<Album>) {
            getApplication<Application>().contentResolver.query(
                    imagesUri,
                    projection,
                    null,
                    null,
                    null
                )?.use { ips ->
                    val bucketIdDex = ips.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID)
                    val titleDex = ips.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
                    val idDex = ips.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID)
                    val dnDex = ips.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME)
                    val dmDex = ips.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED)

                    while (ips.moveToNext()) {
                        // Buckets group images by folder; a null bucket name gets a placeholder
                        // title.
                        val folderId = ips.getLong(bucketIdDex);
                        val album = as_.firstOrNull { it.id == folderId }
                            ?: Album(folderId, ips.getString(titleDex) ?: "<???>").also { as_.add(it) }

                        val imageId = ips.getLong(idDex)
                        val imageName = ips.getString(dnDex)
                        // DATE_MODIFIED is in seconds, while DateUtils and the date sorts use
                        // milliseconds; for example, 1500000000 becomes 1500000000000.
                        val ts = ips.getLong(dmDex) * 1000
                        album.images.add(Image(imageId, imageName ?: "<???>", ts))
                        // Ends up as the newest image time in the album, starting from 0.
                        album.latestModified = maxOf(album.latestModified, ts)
                    }
                }
        }
    }

    /**
     * Rebuilds the album list whenever the albums or the sort order change, and changes the span
     * count when the display mode changes.
     */
    class AlbumsFragment : Fragment(R.layout.fragment_gallery_list) {
        private val viewModel by lazy { createViewModel() }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // The span count is set from the current mode here, and the displayMode observer keeps
            // it up to date afterwards.
            val layoutManager = GridLayoutManager(requireContext(), calcColumnCount())
            view.findViewById<RecyclerView>(R.id.recycler_view).apply {
                ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.ListInsetsListener())

                this.layoutManager = layoutManager
                this.adapter = this@AlbumsFragment.adapter
            }

            // Observers are bound to the view lifecycle so they detach when the view is destroyed,
            // and LiveData delivers any value already set, so existing albums show at once.
            viewModel.albums.observe(this.viewLifecycleOwner, FunctionObserver {
                reloadAlbums()
            })

            viewModel.displayMode.observe(this.viewLifecycleOwner, FunctionObserver {
                updateColumnCount(layoutManager, it as String?)
            })

            viewModel.sortOrder.observe(this.viewLifecycleOwner, FunctionObserver {
                onSortChanged(it as String?)
            })
        }

        private fun createViewModel() = ViewModelProvider(requireActivity()).get(PickerViewModel::class.java)

        /**
         * viewType is the layout resource id returned by getItemViewType, so it is inflated directly.
         */
        private inner class AlbumViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(viewType, parent, false)
        ) {
            private val titleView = itemView.findViewById<TextView>(R.id.title)
            private val dateView = itemView.findViewById<TextView>(R.id.date)
            private val thumbnailView = itemView.findViewById<ImageView>(R.id.thumbnail)
            private var album: Album? = null

            init {
                itemView.setOnClickListener { onItemClick() }
            }

            // The album stays null until the first bind, so taps before that do nothing.
            private fun onItemClick() {
                val activity = requireActivity()
                if (album != null && activity is GalleryPickerActivity) {
                    activity.showAlbum(album!!)
                }
            }

            fun bind(data: Album) {
                album = data
                titleView.text = data.title
                dateView.text = album?.let { DateUtils.formatDateTime(requireContext(), it.latestModified, 0) } ?: ""

                // The thumbnail is the album's first image in provider order. An album with no
                // images passes a null URI, for which Picasso shows only the placeholder. The size
                // is 40dp in list mode and 128dp in grid mode; at density 2 that is 80 or 256 px.
                Picasso.get()
                    .load(album?.let { it.images.getOrNull(0)?.uri })
                    .placeholder(AppCompatResources.getDrawable(thumbnailView.context, R.drawable.ic_image)!!)
                    .error(AppCompatResources.getDrawable(thumbnailView.context, R.drawable.ic_error)!!)
                    .resize(calcItemSpacing(), calcItemSpacing())
                    .centerCrop()
                    .into(thumbnailView)
            }
        }

        /**
         * The view type is the layout id chosen from the current display mode, and AlbumViewHolder
         * inflates it directly.
         */
        private val adapter = object : RecyclerView.Adapter<AlbumViewHolder>() {
            val items = mutableListOf<Album>()

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AlbumViewHolder(parent, viewType)
            override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) = holder.bind(items[position])
            override fun getItemViewType(position: Int) = if (isListMode()) R.layout.item_gallery_list else R.layout.item_gallery_grid
            override fun getItemCount() = items.size
        }

        /**
         * Grid mode gives one column per whole 160dp of screen width: 1080 px at density 2.625
         * gives 160 × 2.625 = 420, so 1080 / 420 = 2 columns. List mode uses a resource integer.
         */
        private fun calcColumnCount(): Int {
            return if (isListMode()) {
                resources.getInteger(R.integer.gallery_list_columns)
            } else {
                resources.displayMetrics.widthPixels / (resources.displayMetrics.density * 160).toInt()
            }
        }
        private fun calcItemSpacing(): Int {
            return ((if (isListMode()) 40 else 128).toFloat() * resources.displayMetrics.density).toInt()
        }
        private fun isListMode() = viewModel.displayMode.value == "list"

        /**
         * Sorts a copy, so the view model's list keeps provider order. Title sorts ignore case,
         * date sorts compare latestModified, and an unknown key leaves provider order. A null
         * albums value leaves the adapter empty, and a full data set change follows in every case.
         */
        private fun reloadAlbums() {
            adapter.items.clear()
            viewModel.albums.value?.toMutableList()?.let { list ->
                when (viewModel.sortOrder.value) {
                    "title_asc" -> list.sortWith { lhs, rhs -> String.CASE_INSENSITIVE_ORDER
                        .compare(lhs.title, rhs.title) }
                    "title_desc" -> list.sortWith { lhs, rhs -> String.CASE_INSENSITIVE_ORDER
                        .compare(rhs.title, lhs.title) }
                    "modify_newer_first" -> if (list.size > 1) {
                        list.sortWith { lhs, rhs -> compareValues(rhs.latestModified, lhs.latestModified) }
                    }

                    "modify_older_first" -> if (list.size > 1) {
                        list.sortWith { lhs, rhs -> compareValues(lhs.latestModified, rhs.latestModified) }
                    }
                }
                adapter.items.addAll(list)
            }
            adapter.notifyDataSetChanged()
        }

        /**
         * Every mode takes the same branch; calcColumnCount reads the mode from the view model,
         * which already holds the new value when this observer runs.
         */
        private fun updateColumnCount(layoutManager: GridLayoutManager, newValue: String?) {
            val count = when (newValue) {
                else -> calcColumnCount()
            }

            layoutManager.spanCount = count
        }

        private fun onSortChanged(newValue: String?) {
            reloadAlbums()
        }
    }

    /**
     * Shows one album's images after a null header entry that acts as a back button, or, when
     * arg_query is set, the matching images from all albums with no header. Selection is tracked
     * by image id, and any selection opens an action mode from which the selected images can be
     * picked.
     */
    class ImagesFragment : Fragment(R.layout.fragment_gallery_list) {
        /**
         * 0 when no album argument is set, as on search pages.
         */
        private val albumIdArg by lazy { requireArguments().getLong("arg_album_id", 0) }
        private val queryArg by lazy { requireArguments().getString("arg_query", null) }
        private val albumId: Long
            get() = albumIdArg
        private val viewModel by lazy { createViewModel() }
        /**
         * Set while the selection action mode is shown, and cleared in onDestroyActionMode so the
         * next selection starts a new mode.
         */
        private var actionMode: ActionMode? = null
        private lateinit var tracker: SelectionTracker<Long>

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val layoutManager = GridLayoutManager(requireContext(), calcColumnCount()).apply {
                spanSizeLookup = (object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // In list mode the null header spans the whole row; images, and the header
                        // in grid mode, take one span each.
                        return if (adapter.items[position] == null && this@ImagesFragment.isListMode()) spanCount else 1
                    }
                })
            }
            view.findViewById<RecyclerView>(R.id.recycler_view).apply {
                ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.ListInsetsListener())

                this.layoutManager = layoutManager
                this.adapter = this@ImagesFragment.adapter
            }

            // The selection id combines the query or the album id, so saved selection state
            // belongs to this page. Keys are image ids and the header's key is null; getPosition
            // scans the adapter list and returns -1 for an id not shown. Scope 0 is
            // ItemKeyProvider.SCOPE_MAPPED.
            tracker = SelectionTracker.Builder<Long>(
                "${queryArg ?: albumId}_gallery_selection",
                view.findViewById<RecyclerView>(R.id.recycler_view),
                object : ItemKeyProvider<Long>(0) {
                    override fun getKey(position: Int): Long? {
                        return adapter.items[position]?.id
                    }

                    override fun getPosition(key: Long): Int {
                        return adapter.items.indexOfFirst { it?.id == key }
                    }
                },
                ImageDetailsLookup(view.findViewById<RecyclerView>(R.id.recycler_view)),
                StorageStrategy.createLongStorage()
            ).withSelectionPredicate(SelectionPredicates.createSelectAnything()).build()
            // The first selection change opens the action mode, and its title shows the selected
            // count. An empty selection finishes the mode, which runs onDestroyActionMode.
            tracker.addObserver(object : SelectionTracker.SelectionObserver<Long>() {
                override fun onSelectionChanged() {
                    super.onSelectionChanged()
                    if (actionMode == null) {
                        actionMode = (activity as GalleryPickerActivity).startSupportActionMode(actionModeCallback)
                    }
                    if (tracker.hasSelection()) {
                        actionMode?.title = getString(R.string.selected_count, tracker.selection.size())
                    } else {
                        actionMode?.finish()
                    }
                }
            })

            viewModel.albums.observe(this.viewLifecycleOwner, FunctionObserver {
                reloadImages()
            })

            viewModel.displayMode.observe(this.viewLifecycleOwner, FunctionObserver {
                updateColumnCount(layoutManager, it as String?)
            })

            viewModel.sortOrder.observe(this.viewLifecycleOwner, FunctionObserver {
                // A sort order change rebuilds the image list through onQueryChanged.
                onQueryChanged(it as String?)
            })
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // Finishing runs onDestroyActionMode, which also clears the tracker's selection.
            actionMode?.finish()
        }

        override fun onSaveInstanceState(outState: Bundle) {
            // The tracker's selection is saved with the fragment state and restored in
            // onViewStateRestored, which runs after onViewCreated has built the tracker.
            tracker.onSaveInstanceState(outState)
            super.onSaveInstanceState(outState)
        }

        override fun onViewStateRestored(savedInstanceState: Bundle?) {
            tracker.onRestoreInstanceState(savedInstanceState)
            super.onViewStateRestored(savedInstanceState)
        }

        private fun createViewModel() = ViewModelProvider(requireActivity()).get(PickerViewModel::class.java)

        /**
         * Binds either an image or the null header; the tracker is passed in when the adapter
         * creates the holder.
         */
        inner class ImageViewHolder(parent: ViewGroup, viewType: Int, private val tracker: SelectionTracker<Long>) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(viewType, parent, false)
        ) {
            private val titleView = itemView.findViewById<TextView>(R.id.title)
            private val dateView = itemView.findViewById<TextView>(R.id.date)
            private val thumbnailView = itemView.findViewById<ImageView>(R.id.thumbnail)
            private val selectionView = itemView.findViewById<View>(R.id.selection_overlay)
            private val selectionToggle = itemView.findViewById<View>(R.id.selection_toggle)
            // Readable from outside because SelectionItemDetails takes the selection key from it;
            // it is null for the header.
            var image: Image? = null
                private set

            init {
                itemView.setOnClickListener { onItemClick() }
                selectionToggle.setOnClickListener { onSelectClick() }

                // In list mode thumbnail also works as a selection toggle
                if (isListMode()) {
                    thumbnailView.setOnClickListener { onSelectClick() }
                }
            }

            // The header shows a gray back arrow padded by calcItemSpacing, with no date or
            // selection controls, and its title only in list mode. Image rows reset that padding,
            // because a recycled holder may have shown the header.
            fun bind(item: Image?) {
                image = item
                if (item == null) {
                    titleView.text = if (isListMode()) getString(R.string.back_to_albums) else null
                    dateView.isVisible = false
                    val drawable = AppCompatResources.getDrawable(thumbnailView.context, R.drawable.ic_arrow_back)!!
                    DrawableCompat.setTint(drawable, Color.GRAY)
                    val px = calcItemSpacing()
                    thumbnailView.setPadding(px, px, px, px)
                    thumbnailView.setImageDrawable(drawable)
                    selectionView.isVisible = false
                    selectionToggle.isVisible = false
                } else {
                    titleView.text = item.title
                    dateView.isVisible = true
                    dateView.text = DateUtils.formatDateTime(requireContext(), item.date, 0)
                    thumbnailView.setPadding(0, 0, 0, 0)

                    // 40dp thumbnails in list mode and 128dp in grid mode.
                    Picasso.get()
                        .load(item.uri)
                        .placeholder(AppCompatResources.getDrawable(thumbnailView.context, R.drawable.ic_image)!!)
                        .error(AppCompatResources.getDrawable(thumbnailView.context, R.drawable.ic_error)!!)
                        .resize(calcItemSize(), calcItemSize())
                        .centerCrop()
                        .into(thumbnailView)

                    // The tracker's state drives both the overlay and the toggle's activated look
                    // on every bind.
                    val selected = tracker.isSelected(item.id)
                    selectionView.isVisible = selected
                    selectionToggle.isVisible = true
                    selectionToggle.isActivated = selected
                }
            }

            // Tapping an image picks only that image and finishes at once; tapping the header goes
            // through normal back handling.
            private fun onItemClick() {
                val item = this.image
                if (item != null) {
                    (requireActivity() as GalleryPickerActivity).finishWithImages(albumId, listOf(item.uri))
                } else {
                    (requireActivity().onBackPressedDispatcher)
                        .onBackPressed()
                }
            }

            private fun onSelectClick() {
                image?.also {
                    if (tracker.isSelected(it.id)) {
                        tracker.deselect(it.id)
                    } else {
                        tracker.select(it.id)
                    }
                } ?: run {
                    // header item: navigate back
                    requireActivity().onBackPressedDispatcher
                        .onBackPressed()
                }
            }
        }

        /**
         * null marks the header entry. Holders get the tracker when they are created, and it is
         * built in onViewCreated before any layout pass.
         */
        private val adapter = object : RecyclerView.Adapter<ImageViewHolder>() {
            val items = mutableListOf<Image?>()

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ImageViewHolder(parent, viewType, tracker)
            override fun onBindViewHolder(holder: ImageViewHolder, position: Int) = holder.bind(items[position])
            override fun getItemViewType(position: Int) = if (this@ImagesFragment.isListMode()) R.layout.item_gallery_list else R.layout.item_gallery_grid
            override fun getItemCount() = items.size
        }

        private fun calcColumnCount(): Int {
            return if (isListMode()) {
                resources.getInteger(R.integer.gallery_list_columns)
            } else {
                resources.displayMetrics.widthPixels / (resources.displayMetrics.density * 160).toInt()
            }
        }
        private fun calcItemSize(): Int {
            return ((if (isListMode()) 40 else 128).toFloat() * resources.displayMetrics.density).toInt()
        }
        /**
         * Header padding: 8dp in list mode and 32dp in grid mode, so 16 or 64 px at density 2.
         */
        private fun calcItemSpacing(): Int {
            return ((if (isListMode()) 8 else 32).toFloat() * resources.displayMetrics.density).toInt()
        }
        private fun isListMode() = viewModel.displayMode.value == "list"

        /**
         * Album pages put the header first and then that album's images; if the album id is not
         * found, only the header remains. Searches lowercase the query, split it on single spaces
         * and keep each image whose lowercased title contains every token: "cat 12" matches
         * "Cat_12.jpg" but not "cat.jpg". Empty tokens, from an empty query or doubled spaces,
         * match every title. Only the images are sorted, so the header stays at position 0.
         */
        private fun reloadImages() {
            adapter.items.clear()
            viewModel.albums.value?.also {
                val images = mutableListOf<Image>()

                if (queryArg == null) {
                    adapter.items.add(null)
                    it.firstOrNull { album -> album.id == albumId }?.also { album ->
                        images.addAll(album.images)
                    }
                } else {
                    val qtokens = queryArg!!.lowercase().split(" ")
                    it.forEach { album ->
                        album.images.forEach { image ->
                            val title = image.title.lowercase()
                            if (qtokens.all { token -> title.contains(token) }) {
                                images.add(image)
                            }
                        }
                    }
                }

                when (viewModel.sortOrder.value) {
                    "title_asc" -> images.sortWith { lhs, rhs -> String.CASE_INSENSITIVE_ORDER
                        .compare(lhs.title, rhs.title) }
                    "title_desc" -> images.sortWith { lhs, rhs -> String.CASE_INSENSITIVE_ORDER
                        .compare(rhs.title, lhs.title) }
                    "modify_newer_first" -> if (images.size > 1) {
                        images.sortWith { lhs, rhs -> compareValues(rhs.date, lhs.date) }
                    }

                    "modify_older_first" -> if (images.size > 1) {
                        images.sortWith { lhs, rhs -> compareValues(lhs.date, rhs.date) }
                    }
                }

                adapter.items.addAll(images)
            }
            adapter.notifyDataSetChanged()
        }

        private fun updateColumnCount(layoutManager: GridLayoutManager, newValue: String?) {
            // Every mode takes the same branch; the count comes from the display mode already
            // stored in the view model.
            val count = when (newValue) {
                else -> calcColumnCount()
            }

            layoutManager.spanCount = count
        }

        private fun onQueryChanged(newValue: String?) {
            reloadImages()
        }

        private val actionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                // The selection menu is combined with the activity's menu minus search, so display
                // and sort stay available while selecting.
                mode.menuInflater?.inflate(R.menu.gallery_selection, menu)
                mode.menuInflater?.inflate(R.menu.gallery_picker, menu)
                menu.removeItem(R.id.menu_search)
                return true
            }

            // Pick selected collects the selected URIs in display order, skipping the header since
            // its uri is null, and finishes only if at least one was collected. Select all selects
            // every shown image id. Other items go to the activity's options handler. Every click
            // counts as handled.
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                if (item.itemId == R.id.menu_pick_selected) {
                    val uris = mutableListOf<Uri>()

                    adapter.items.forEach {
                        val uri = if (tracker.isSelected(it?.id)) it?.uri else null

                        uri?.run { uris.add(uri) }
                    }

                    uris.takeIf { it.isNotEmpty() }?.run {
                        (requireActivity() as GalleryPickerActivity).finishWithImages(albumId, this)
                    }
                } else if (item.itemId == R.id.menu_select_all) {
                    // select all shown images
                    val ids = mutableListOf<Long>()
                    adapter.items.forEach {
                        it?.id?.also { ids.add(it) }
                    }
                    tracker.setItemsSelected(ids, true)
                } else {
                    requireActivity().onOptionsItemSelected(item)
                }

                return true
            }

            // Uses the activity's logic to check the display and sort items in this menu.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                (requireActivity() as GalleryPickerActivity).onPrepareOptionsMenu(menu)
                return true
            }

            override fun onDestroyActionMode(mode: ActionMode) {
                tracker.clearSelection()
                actionMode = null
            }
        }
    }

    /**
     * Launches the picker with no input and returns the result intent's ClipData, or null when no
     * intent comes back; resultCode is not checked.
     */
    class PickImageContract : ActivityResultContract<Void?, ClipData?>() {

        override fun createIntent(context: Context, input: Void?): Intent =
            Intent(context, GalleryPickerActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): ClipData? = intent?.clipData

    }

    /**
     * Both the provider and saveSuggestion read the suggestion authority from the same string
     * resource, so they agree on it.
     */
    class GallerySearchSuggestionsProvider : BaseContentProvider() {

        override fun onCreate(): Boolean {
            setAuthority(getSearchHint(context)!!)
            return super.onCreate()
        }

        companion object {
            fun getSearchHint(context: Context?): String? {
                return context?.getString(R.string.gallery_search_authority)
            }

            fun saveSuggestion(context: Context, query: String) {
                BaseContentProvider.saveRecentQuery(context, getSearchHint(context)!!, query)
            }
        }
    }

    /**
     * date is in milliseconds. uri is built from the images collection and the id, and since it is
     * declared in the body it is left out of equals and hashCode.
     */
    data class Image(val id: Long, val title: String, val date: Long) {
        val uri = ContentUris.withAppendedId(imagesUri, id)
    }

    /**
     * images and latestModified are filled by queryAlbums and, as body properties, are left out of
     * equality.
     */
    data class Album(val id: Long, val title: String) {
        val images = mutableListOf<Image>()
        var latestModified = 0L
    }

    /**
     * PERMISSION_REQUEST holds while the permission is being asked for, PERMISSION_VIEW after a
     * denial, and DATA_FETCH during a load; DATA_VIEW is the resting state.
     */
    enum class ViewState {
        PERMISSION_REQUEST,
        PERMISSION_VIEW,
        DATA_FETCH,
        DATA_VIEW,
    }

    companion object {
        /**
         * queryAlbums reads the projection's columns by name, so their order here does not matter.
         */
        private val imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        private val projection = arrayOf(
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)

    }
}
