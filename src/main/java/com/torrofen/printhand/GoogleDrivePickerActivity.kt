/*
 * Implements a picker activity that signs in to Google Drive with an OAuth authorization-code flow
 * using PKCE, browses folders and searches, then downloads one chosen file into the app cache and
 * returns it to the caller. The activity only renders state: PickerViewModel holds the tokens,
 * back stack, current folder, item list, active-request id and operation state as LiveData, and
 * the static handlers in ActivityCompanion apply each change to the views. Taps flow from
 * ItemAdapter to navigateTo, navigateBack or pickFile, which set the current folder or start a
 * coroutine. That coroutine fetches Drive pages or a file and writes results back to the LiveData
 * on the main thread. Tokens, the current folder and the back stack are kept in default shared
 * preferences, so a restart reopens the last folder.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateUtils
import android.util.Base64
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
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

import kotlin.jvm.internal.Ref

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
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Sign-in begins with the browser and finishes when the redirect reaches onNewIntent; a finished
 * download sets the result and closes the activity.
 */
class GoogleDrivePickerActivity : BaseActivity() {

    /**
     * UI callbacks are static functions that take the activity as a parameter; each one reads the
     * ViewModel and sets view properties.
     */
    companion object ActivityCompanion {

        /**
         * Starts the browser sign-in; the result comes back later through onNewIntent.
         */
        private fun onLoginClicked(activity: GoogleDrivePickerActivity, view: View) {
            activity.viewModel.signIn(activity)
        }

        /**
         * Pull-to-refresh reloads the current folder from the network, bypassing the cache, and
         * does nothing at the root, where currentFolder is null.
         */
        private fun onRefresh(activity: GoogleDrivePickerActivity) {
            activity.viewModel.currentFolder.value?.let {
                activity.viewModel.openFolder(it)
            }
        }

        /**
         * Exactly one of the list, the login button and the spinner is shown for each of the three
         * sign-in states.
         */
        private fun onSignInStateChanged(activity: GoogleDrivePickerActivity, state: SignInState) {
            activity.refreshView.visibility = if (state == SignInState.SIGNED_IN) View.VISIBLE else View.GONE
            activity.loginButtonView.visibility = if (state == SignInState.NOT_SIGNED_IN) View.VISIBLE else View.GONE
            activity.progressView.visibility = if (state == SignInState.IN_PROCESSING) View.VISIBLE else View.GONE
        }

        /**
         * A null folder is the root, which has no Drive query to reload, so swipe refresh is
         * disabled there and the generic title is shown.
         */
        private fun onFolderChanged(activity: GoogleDrivePickerActivity, folder: ItemFolder?) {
            val title = folder?.name ?: activity.getString(R.string.title_google_drive)
            activity.title = title
            activity.refreshView.isEnabled = folder != null
        }

        /**
         * Replaces the adapter contents wholesale, so every row is rebound on each change.
         */
        private fun onItemsChanged(activity: GoogleDrivePickerActivity, items: List<Any?>) {
            activity.adapter.items().clear()
            activity.adapter.items().addAll(items)
            activity.adapter.notifyDataSetChanged()
        }

        /**
         * The swipe spinner stays on only while a request id is set. It is turned off as soon as
         * activeRequest becomes null. A load started elsewhere (navigation, not a swipe) shows the
         * thin linear bar and disables swiping until it ends. Example: a swipe sets isRefreshing,
         * openFolder sets an id, so the bar stays hidden; when the id goes null, isRefreshing
         * becomes false and swiping is enabled again.
         */
        private fun onRefreshingChanged(activity: GoogleDrivePickerActivity, requestId: String?) {
            activity.refreshView.isRefreshing = activity.refreshView.isRefreshing && requestId != null
            activity.refreshView.isEnabled = activity.viewModel.currentFolder.value != null && (activity.refreshView.isRefreshing || requestId == null)
            activity.progressLinearView.visibility = if (requestId != null && !activity.refreshView.isRefreshing) View.VISIBLE else View.GONE
        }

        /**
         * The full-size overlay shows while a download runs and absorbs touches through its no-op
         * click listener.
         */
        private fun onOperationChanged(activity: GoogleDrivePickerActivity, state: OperationState) {
            activity.progressFullSizeView.visibility = if (state == OperationState.PROCESSING) View.VISIBLE else View.GONE
            // Only one indefinite snackbar exists at a time; its Retry action sets IDLE, which
            // dismisses it in the branch below and lets back navigation work again.
            if (state == OperationState.ERROR && activity.snackbar == null) {
                val snackbar = Snackbar.make(activity.progressFullSizeView, R.string.alert_google_drive_error, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.button_retry) { activity.viewModel.operation.value = OperationState.IDLE }
                snackbar.show()
                activity.snackbar = snackbar
            }
            if (state != OperationState.ERROR) {
                activity.snackbar?.dismiss()
                activity.snackbar = null
            }
            // DONE with a result intent ends the picker; PickerContract.parseResult reads the data
            // URI and MIME type from that intent.
            if (state == OperationState.DONE && activity.viewModel.resultIntent != null) {
                activity.setResult(RESULT_OK, activity.viewModel.resultIntent)
                activity.finish()
            }
        }

        /**
         * Fires on both focus gain and loss. If the focus change did not come from a submit or
         * suggestion click, the action view collapses when no search is active, or the active
         * query text is put back so the field matches the shown results.
         */
        private fun onSearchFocusChanged(activity: GoogleDrivePickerActivity, isNotSubmitted: Ref.BooleanRef, menuItem: MenuItem, searchView: SearchView, view: View, hasFocus: Boolean) {
            activity.contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE
            if (isNotSubmitted.element) {
                if (activity.viewModel.searchQuery == null) {
                    menuItem.collapseActionView()
                } else {
                    searchView.setQuery(activity.viewModel.searchQuery, false)
                }
            }
            // Reset after every focus change, so only the focus change that directly follows a
            // submit or suggestion click is treated as submitted.
            isNotSubmitted.element = true
        }

        /**
         * Every menu item, search and sort included, is hidden until signed in.
         */
        private fun setMenuVisibility(menu: Menu, state: SignInState) {
            for (i in 0 until menu.size()) {
                menu.getItem(i).isVisible = state == SignInState.SIGNED_IN
            }
        }

        /**
         * Collapsing the search first fires onMenuItemActionCollapse, which clears any search
         * before clearAll wipes tokens, stack and cache.
         */
        private fun onSignOutConfirmed(activity: GoogleDrivePickerActivity, di: DialogInterface, which: Int) {
            activity.searchMenuItem?.collapseActionView()
            activity.viewModel.clearAll()
        }

        private fun onContentClick(view: View) {
            // Swallows clicks so the content below stays untouchable
        }

        private fun onNoopClick(view: View) {
            // NOOP
        }
    }

    /**
     * Rows are null for the back row, ItemFolder or ItemFile; the element type decides both the
     * binding and the click action.
     */
    private inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Shared with the grid's span lookup in onCreate, which makes a null entry span the full
         * row.
         */
        val entries = mutableListOf<Any?>()

        fun items(): MutableList<Any?> {
            return entries
        }

        /**
         * Files with an empty URL are those of UNKNOWN type; tapping them does nothing.
         */
        private fun onItemClick(holder: ItemHolder, activity: GoogleDrivePickerActivity, view: View) {
            when (val item = holder.item) {
                null -> activity.viewModel.navigateBack(activity.listView)
                is ItemFolder -> activity.viewModel.navigateTo(item, activity.listView)
                is ItemFile -> if (item.url.isNotEmpty()) activity.viewModel.pickFile(item)
            }
        }

        /**
         * Tints applied to file icons by type in onBindViewHolder; back rows, folders and unknown
         * files keep the layout's default tint.
         */
        private val colorMagenta = ColorStateList.valueOf(-0xff01)
        private val colorCyan = ColorStateList.valueOf(-0xff0001)
        private val colorLime = ColorStateList.valueOf(-0x80ff01)
        private val colorRed = ColorStateList.valueOf(-0x10000)
        private val colorBlue = ColorStateList.valueOf(-0xffff01)
        private val colorGreen = ColorStateList.valueOf(-0xff0100)
        private val colorOrange = ColorStateList.valueOf(-0x8100)

        private fun onMenuButtonClick(view: View) {
            // Intentionally empty
        }

        /**
         * Inflates one row and caches its child views; item holds the bound entry so the click
         * listener can read it after rebinding.
         */
        inner class ItemHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_file, parent, false)) {

            var item: Any? = null

            val icon: ImageView = itemView.findViewById(R.id.item_icon)
            val title: TextView = itemView.findViewById(R.id.item_title)
            val date: TextView = itemView.findViewById(R.id.item_date)
            val menuButton: View = itemView.findViewById(R.id.item_menu_button)

            /**
             * Captured once at inflation so recycled holders can reset a type-specific tint back
             * to the layout default.
             */
            val defaultTint = ImageViewCompat.getImageTintList(icon)

        }

        override fun getItemCount(): Int {
            return entries.size
        }

        /**
         * Every branch sets icon, tint, title, date and menu visibility, so a recycled holder
         * carries nothing over from its previous row.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val vh = holder as ItemHolder
            val activity = this@GoogleDrivePickerActivity

            // Stored before binding because onItemClick dispatches on this value, not on the
            // adapter position.
            vh.item = entries[position]

            when (val item = vh.item) {
                null -> {
                    vh.icon.setImageResource(R.drawable.ic_back_24)
                    ImageViewCompat.setImageTintList(vh.icon, vh.defaultTint)
                    vh.title.setText(R.string.item_title_back)
                    vh.date.visibility = View.GONE
                    vh.menuButton.visibility = View.GONE
                }
                is ItemFolder -> {
                    vh.icon.setImageResource(R.drawable.ic_folder_24)
                    ImageViewCompat.setImageTintList(vh.icon, vh.defaultTint)
                    vh.title.text = item.name
                    // A time of 0 means Drive gave none or it failed to parse, so the date is
                    // hidden; the text is still set but not visible.
                    vh.date.visibility = if (item.modifiedTime > 0L) View.VISIBLE else View.GONE
                    vh.date.text = DateUtils.formatDateTime(activity, item.modifiedTime, 0)
                    vh.menuButton.visibility = View.GONE
                }
                is ItemFile -> {
                    vh.icon.setImageResource(when (item.type) {
                        ItemFile.FileType.IMAGE -> R.drawable.ic_image_24
                        ItemFile.FileType.TEXT_PLAIN -> R.drawable.ic_code_24
                        ItemFile.FileType.TEXT_HTML -> R.drawable.ic_html_24
                        ItemFile.FileType.DOCUMENT_PDF -> R.drawable.ic_pdf_24
                        ItemFile.FileType.DOCUMENT_TEXT -> R.drawable.ic_docword_24
                        ItemFile.FileType.DOCUMENT_SHEET -> R.drawable.ic_docsheet_24
                        ItemFile.FileType.DOCUMENT_PRESENTATION -> R.drawable.ic_docslide_24
                        else -> R.drawable.ic_file_24
                    })
                    ImageViewCompat.setImageTintList(vh.icon, when (item.type) {
                        ItemFile.FileType.IMAGE -> colorMagenta
                        ItemFile.FileType.TEXT_PLAIN -> colorCyan
                        ItemFile.FileType.TEXT_HTML -> colorLime
                        ItemFile.FileType.DOCUMENT_PDF -> colorRed
                        ItemFile.FileType.DOCUMENT_TEXT -> colorBlue
                        ItemFile.FileType.DOCUMENT_SHEET -> colorGreen
                        ItemFile.FileType.DOCUMENT_PRESENTATION -> colorOrange
                        else -> vh.defaultTint
                    })
                    vh.title.text = item.name
                    vh.date.visibility = if (item.modifiedTime > 0L) View.VISIBLE else View.GONE
                    vh.date.text = DateUtils.formatDateTime(activity, item.modifiedTime, 0)
                    // The overflow button appears only for files of unknown type, and its click
                    // handler is empty.
                    vh.menuButton.visibility = if (item.type == ItemFile.FileType.UNKNOWN) View.VISIBLE else View.GONE
                }
            }
        }

        /**
         * Listeners are attached once per holder and read holder.item at click time, so they stay
         * correct after recycling.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder = ItemHolder(parent)
            val activity = this@GoogleDrivePickerActivity

            holder.itemView.setOnClickListener { onItemClick(holder, activity, it) }
            holder.menuButton.setOnClickListener { onMenuButtonClick(it) }

            return holder
        }

    }

    /**
     * NOT_SIGNED_IN and SIGNED_IN are derived from whether both tokens are stored; IN_PROCESSING
     * lasts while a code exchange runs.
     */
    enum class SignInState { NOT_SIGNED_IN, IN_PROCESSING, SIGNED_IN }

    /**
     * Download lifecycle: PROCESSING while a file downloads, then DONE or ERROR; back navigation
     * works only in IDLE.
     */
    enum class OperationState { IDLE, PROCESSING, DONE, ERROR }

    /**
     * query is the Drive search expression that lists this folder's children and also serves as
     * the cache key. The class has no equals, so map lookups compare by instance.
     */
    class ItemFolder(val name: String, val modifiedTime: Long, val query: String)

    /**
     * url is a download or export endpoint, or empty when the type is UNKNOWN.
     */
    class ItemFile(val name: String, val modifiedTime: Long, val type: FileType, val url: String) {
        enum class FileType {
            UNKNOWN, IMAGE, TEXT_PLAIN, TEXT_HTML, DOCUMENT_PDF, DOCUMENT_TEXT, DOCUMENT_SHEET, DOCUMENT_PRESENTATION
        }
    }

    /**
     * Launches the picker without input and yields the picked file, or null.
     */
    class PickerContract : ActivityResultContract<Void?, PickerContract.PickerResult?>() {
        class PickerResult(val uri: Uri, val mimeType: String)
        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, GoogleDrivePickerActivity::class.java)
        }
        /**
         * Null when the activity returned no intent, no data or no type, which covers a cancel and
         * a download whose response had no content type.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): PickerResult? {
            val data = intent?.data ?: return null
            val mimeType = intent.type ?: return null
            return PickerResult(data, mimeType)
        }
    }

    /**
     * Search suggestions provider; queries are saved under the search hint string as their key.
     */
    class GoogleDriveSearchSuggestionsProvider : BaseContentProvider() {
        override fun onCreate(): Boolean {
            initSuggestions(defaultQuery(context))
            return super.onCreate()
        }
        companion object SuggestionsCompanion {
            /**
             * Without a context the key falls back to an empty string.
             */
            fun defaultQuery(context: Context?): String {
                return context?.getString(R.string.search_query_hint_google_drive) ?: ""
            }
            fun publishQuery(context: Context, query: String) {
                BaseContentProvider.saveQuery(context, defaultQuery(context), query)
            }
        }
    }

    /**
     * Holds all picker state across configuration changes and performs network work on
     * Dispatchers.IO, posting LiveData updates on the main thread.
     */
    class PickerViewModel(app: Application) : AndroidViewModel(app) {

        companion object ViewModelCompanion {

            /**
             * Process-wide listing cache keyed by folder query and shared by every ViewModel
             * instance; only clearAll empties it, so entries last until sign-out or process death.
             */
            private val cache = mutableMapOf<String, List<Any?>>()

            // Drive reports modification times in UTC
            private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

            /**
             * SimpleDateFormat is not thread-safe and this runs on IO threads, hence the lock. A
             * malformed or empty time is reported and becomes 0, which hides the date.
             */
            private fun parseTime(s: String): Long {
                return try { synchronized(dateFormat) { dateFormat.parse(s) }?.time ?: 0L } catch (e: Exception) { CrashReporter.report(e); 0L }
            }

            /**
             * Plain media download for stored binary files; the host passes through
             * ServiceHosts.url first.
             */
            fun downloadUrl(fileId: String): String {
                return ServiceHosts.url("https://www.googleapis.com/drive/v3/files/$fileId?alt=media")
            }

            /**
             * Google-native files have no binary content and must be exported to the given MIME
             * type.
             */
            fun exportUrl(fileId: String, exportMimeType: String): String {
                return ServiceHosts.url("https://www.googleapis.com/drive/v3/files/$fileId/export?mimeType=$exportMimeType")
            }

            /**
             * Rebuilds a folder from preferences JSON; anything other than a JSONObject, including
             * JSON null, becomes null, which means root. Missing keys yield an empty string or 0.
             */
            fun folderFromJson(o: Any?): ItemFolder? {
                val json = o as? JSONObject ?: return null
                val name = json.optString("name")
                val date = json.optLong("date")
                val query = json.optString("query")
                return ItemFolder(name, date, query)
            }

            /**
             * The modification time is stored under the key "date", which must match
             * folderFromJson.
             */
            fun folderToJson(folder: ItemFolder?): JSONObject? {
                if (folder == null) return null
                val json = JSONObject()
                json.put("name", folder.name)
                json.put("date", folder.modifiedTime)
                json.put("query", folder.query)
                return json
            }

        }

        private val app = app

        private val client = OkHttpClient.Builder().build()
        private val clientId = app.getString(R.string.google_drive_client_id)
        /**
         * Must equal the redirect URI sent in signIn and in exchangeCode; onNewIntent matches only
         * on its scheme.
         */
        private val redirectUri = app.getString(R.string.google_drive_redirect_scheme) + ":///" + "google_drive"
        private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

        /**
         * The two virtual entries shown at the root. They are never fetched, carry no back row and
         * are compared against in setSortOrder so the root list is never re-sorted.
         */
        private val rootFolders = listOf(
            ItemFolder(app.getString(R.string.google_drive_dir_my), 0L, "'me' in owners and 'root' in parents"),
            ItemFolder(app.getString(R.string.google_drive_dir_shared), 0L, "sharedWithMe")
        )

        val signInState: MutableLiveData<SignInState>
        val currentFolder: MutableLiveData<ItemFolder?>
        /**
         * Id of the listing request whose result may still be applied; null means nothing is
         * loading.
         */
        val activeRequest = MutableLiveData<String?>(null)
        val items: MutableLiveData<List<Any?>>
        /**
         * Drives the download overlay, the error snackbar and finishing with a result.
         */
        val operation = MutableLiveData(OperationState.IDLE)

        /**
         * Read from preferences on each access, so a change from setSortOrder applies to the next
         * sort straight away.
         */
        val sortOrder: String? get() = prefs.getString("google_drive_picker_sort_by", "title_asc")
        var searchQuery: String? = null
            private set

        /**
         * Set by downloadFile just before operation becomes DONE, so the observer always sees it
         * set.
         */
        var resultIntent: Intent? = null

        /**
         * Holds folders to return to; null entries mean root. It is initialised before init, which
         * may already read it indirectly.
         */
        private val backStack = ArrayDeque(loadStack())
        /**
         * Scroll and view state of the list saved per folder when leaving it, keyed by instance,
         * and restored on return.
         */
        private val savedStates = mutableMapOf<ItemFolder?, SparseArray<Parcelable>?>()

        private var searchActive = false

        /**
         * PKCE verifier for the sign-in in flight; kept only in memory, so exchangeCode on another
         * instance throws and falls back to finishSignIn.
         */
        private var codeVerifier: String? = null

        /**
         * Order matters: activeRequest, prefs, cache and searchActive are declared above, and
         * loadItems may call openFolder, which sets activeRequest.
         */
        init {

            // Both tokens must be stored to count as signed in; sign-out stores null for both.
            signInState = MutableLiveData(if (refreshToken() == null || accessToken() == null) SignInState.NOT_SIGNED_IN else SignInState.SIGNED_IN)
            currentFolder = MutableLiveData(loadFolder())
            // When signed in, the restored folder shows cached items, or starts a fetch and shows
            // only the back row until it returns.
            items = MutableLiveData(if (signInState.value == SignInState.SIGNED_IN) loadItems(currentFolder.value) else emptyList())

        }

        private fun refreshToken(): String? {
            return prefs.getString("google_drive_refresh_token", null)
        }

        private fun accessToken(): String? {
            return prefs.getString("google_drive_access_token", null)
        }

        /**
         * saveFolder(null) stores the text "null", so both that and a missing value restore the
         * root; a corrupt value is reported and also gives root.
         */
        private fun loadFolder(): ItemFolder? {
            return try {
                // The return inside the elvis leaves loadFolder directly with null, skipping the
                // JSON parse.
                folderFromJson(JSONObject(prefs.getString("google_drive_folder", "")?.takeIf { it.isNotEmpty() && it != "null" } ?: return null))
            } catch (e: Exception) {
                CrashReporter.report(e)
                null
            }
        }

        /**
         * Mirrors saveStack: each array element becomes a folder or null. A parse error discards
         * the whole stack instead of keeping a partial one.
         */
        private fun loadStack(): List<ItemFolder?> {
            val stack = mutableListOf<ItemFolder?>()
            return try {
                val json = JSONArray(prefs.getString("google_drive_stack", "")?.takeIf { it.isNotEmpty() && it != "null" } ?: return stack)
                for (i in 0 until json.length()) {
                    // opt returns JSONObject.NULL for null slots, which folderFromJson turns into
                    // null, so a root entry survives the round trip.
                    stack.add(folderFromJson(json.opt(i)))
                }
                stack
            } catch (e: Exception) {
                CrashReporter.report(e)
                emptyList()
            }
        }

        private fun saveAccessToken(s: String?) {
            prefs.edit().putString("google_drive_access_token", s).apply()
        }

        private fun saveRefreshToken(s: String?) {
            prefs.edit().putString("google_drive_refresh_token", s).apply()
        }

        private fun saveFolder(folder: ItemFolder?) {
            // Null is written as the text "null", which loadFolder treats as root.
            prefs.edit().putString("google_drive_folder", folderToJson(folder)?.toString() ?: JSONObject.NULL.toString()).apply()
        }

        private fun saveStack(list: List<ItemFolder?>) {
            val json = JSONArray()
            for (item in list) {
                json.put(folderToJson(item) ?: JSONObject.NULL)
            }
            prefs.edit().putString("google_drive_stack", json.toString()).apply()
        }

        /**
         * Only place that changes the folder during navigation; it persists folder and stack, then
         * swaps in the new items.
         */
        private fun setCurrentFolder(folder: ItemFolder?) {
            // Cleared first so a fetch still running for the previous folder finds its id stale
            // and drops its result; loadItems below may then set a new id.
            activeRequest.value = null
            currentFolder.value = folder
            // A search pseudo-folder is not stored, so a restart reopens the folder it began in.
            if (!searchActive) {
                saveFolder(folder)
                saveStack(backStack)
            }
            // Must run after currentFolder is set, because observers react to items and the
            // refresh state depends on the folder.
            items.value = loadItems(folder)
        }

        /**
         * Root shows rootFolders. A cached query shows cached items at once. Otherwise a fetch
         * starts and the list holds only the back row, or nothing during search, until openFolder
         * replaces it.
         */
        private fun loadItems(folder: ItemFolder?): List<Any?> {
            return if (folder == null) {
                rootFolders
            } else cache[folder.query]?.let {
                withBackRow(it)
            } ?: run {
                openFolder(folder)
                withBackRow(emptyList())
            }
        }

        /**
         * Runs on Dispatchers.IO and collects every page of results for a Drive query. Each page
         * is converted into ItemFolder and ItemFile entries, and the method returns once there is
         * no next page. Errors are reported and rethrown to the caller.
         */
        private suspend fun fetchItems(query: String): List<Any?> {
            return withContext(Dispatchers.IO) {
                val items = mutableListOf<Any?>()
                try {
                    var nextPageToken: String? = null
                    // An empty string means done; optString gives "" when a page has no
                    // nextPageToken, and the initial null requests the first page.
                    while (nextPageToken != "") {
                        // Up to 1000 entries per page, trashed files excluded, and only the fields
                        // used below are requested; the token is read fresh each pass so a refresh
                        // takes effect on retry.
                        val request = Request.Builder().url(ServiceHosts.url("https://www.googleapis.com/drive/v3/files?trashed=false&pageSize=1000&fields=nextPageToken,files(id,name,mimeType,modifiedTime)").toHttpUrl().newBuilder().addQueryParameter("pageToken", nextPageToken).addQueryParameter("q", query).build()).header("Authorization", "Bearer ${accessToken()}").get().build()
                        client.newCall(request).execute().use {
                            // On expiry the same page is requested again after a successful
                            // refresh; if refresh fails the loop ends and whatever was collected
                            // so far is returned.
                            if (it.code == 401 || "token expired".equals(it.message, true)) {
                                if (!refreshAccessToken()) {
                                    nextPageToken = ""
                                } // else try again
                            } else {
                                // Any other failure status throws, and openFolder turns that into
                                // OperationState.ERROR.
                                if (!it.isSuccessful) throw Exception("Response http ${it.code} :: ${it.message}")
                                val body = it.body ?: throw Exception("Response body is null")
                                val json = JSONObject(body.string())
                                val files = json.optJSONArray("files")
                                if (files != null) {
                                    for (i in 0 until files.length()) {
                                        val fileJson = files.optJSONObject(i)
                                        if (fileJson == null) continue
                                        val fileId = fileJson.optString("id")
                                        val fileName = fileJson.optString("name")
                                        val fileTime = parseTime(fileJson.optString("modifiedTime"))
                                        val mimeType = fileJson.optString("mimeType")
                                        // Drive folders and native drawings, documents, sheets and
                                        // slides are matched by exact type; the rest is classified
                                        // by the MimeTypes checks below.
                                        when (mimeType) {
                                            "application/vnd.google-apps.folder" -> {
                                                // A subfolder is listed by querying for children
                                                // whose parent is its id.
                                                items.add(ItemFolder(fileName, fileTime, "'$fileId' in parents"))
                                            }
                                            "application/vnd.google-apps.drawing" -> {
                                                items.add(ItemFile(fileName, fileTime, ItemFile.FileType.IMAGE, exportUrl(fileId, "image/jpeg")))
                                            }
                                            "application/vnd.google-apps.document" -> {
                                                items.add(ItemFile(fileName, fileTime, ItemFile.FileType.DOCUMENT_TEXT, exportUrl(fileId, "application/vnd.openxmlformats-officedocument.wordprocessingml.document")))
                                            }
                                            "application/vnd.google-apps.spreadsheet" -> {
                                                items.add(ItemFile(fileName, fileTime, ItemFile.FileType.DOCUMENT_SHEET, exportUrl(fileId, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")))
                                            }
                                            "application/vnd.google-apps.presentation" -> {
                                                items.add(ItemFile(fileName, fileTime, ItemFile.FileType.DOCUMENT_PRESENTATION, exportUrl(fileId, "application/vnd.openxmlformats-officedocument.presentationml.presentation")))
                                            }
                                            else -> {
                                                // Checks run in order and the first match wins; a
                                                // type matching none becomes UNKNOWN with an empty
                                                // URL, which cannot be picked.
                                                when {
                                                    MimeTypes.isImage(mimeType) -> items.add(ItemFile(fileName, fileTime, ItemFile.FileType.IMAGE, downloadUrl(fileId)))
                                                    MimeTypes.isPlainText(mimeType) -> items.add(ItemFile(fileName, fileTime, ItemFile.FileType.TEXT_PLAIN, downloadUrl(fileId)))
                                                    MimeTypes.isHtml(mimeType) -> items.add(ItemFile(fileName, fileTime, ItemFile.FileType.TEXT_HTML, downloadUrl(fileId)))
                                                    MimeTypes.isPdf(mimeType) -> items.add(ItemFile(fileName, fileTime, ItemFile.FileType.DOCUMENT_PDF, downloadUrl(fileId)))
                                                    MimeTypes.isWordDocument(mimeType) -> items.add(ItemFile(fileName, fileTime, ItemFile.FileType.DOCUMENT_TEXT, downloadUrl(fileId)))
                                                    MimeTypes.isSpreadsheet(mimeType) -> items.add(ItemFile(fileName, fileTime, ItemFile.FileType.DOCUMENT_SHEET, downloadUrl(fileId)))
                                                    MimeTypes.isPresentation(mimeType) -> items.add(ItemFile(fileName, fileTime, ItemFile.FileType.DOCUMENT_PRESENTATION, downloadUrl(fileId)))
                                                    else -> items.add(ItemFile(fileName, fileTime, ItemFile.FileType.UNKNOWN, ""))
                                                }
                                            }
                                        }
                                    }
                                }
                                // Only reached after a successful page, so the retry branch above
                                // keeps the token unchanged.
                                nextPageToken = json.optString("nextPageToken")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Reported here once, then rethrown so the caller can set the error state.
                    CrashReporter.report(e)
                    throw e
                }
                items
            }
        }

        /**
         * Prepends the null back row unless a search is active, so search results show no back
         * row. Example: while browsing, [fileB, folderA] becomes [null, folderA, fileB] under
         * title_asc.
         */
        private fun withBackRow(list: List<Any?>): List<Any?> {
            return sortItems((if (!searchActive) listOf<Any?>(null) else emptyList()) + list)
        }

        /**
         * Each known order keeps null rows first, then folders, then files, each group sorted on
         * its own; an unknown order value returns the list untouched.
         */
        private fun sortItems(list: List<Any?>): List<Any?> {
            when (sortOrder) {
                "title_asc" -> {
                    val folders = list.filterIsInstance<ItemFolder>().sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { folder -> folder.name })
                    val files = list.filterIsInstance<ItemFile>().sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { file -> file.name })
                    // Entries that are neither null, a folder nor a file are dropped here.
                    return list.filter { it == null } + folders + files
                }
                "title_desc" -> {
                    val folders = list.filterIsInstance<ItemFolder>().sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { folder -> folder.name })
                    val files = list.filterIsInstance<ItemFile>().sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { file -> file.name })
                    return list.filter { it == null } + folders + files
                }
                "modify_newer_first" -> {
                    val folders = list.filterIsInstance<ItemFolder>().sortedByDescending { folder -> folder.modifiedTime }
                    val files = list.filterIsInstance<ItemFile>().sortedByDescending { file -> file.modifiedTime }
                    return list.filter { it == null } + folders + files
                }
                "modify_older_first" -> {
                    val folders = list.filterIsInstance<ItemFolder>().sortedBy { folder -> folder.modifiedTime }
                    val files = list.filterIsInstance<ItemFile>().sortedBy { file -> file.modifiedTime }
                    return list.filter { it == null } + folders + files
                }
                else -> return list
            }
        }

        /**
         * Blocking call made from IO contexts. It trades the stored refresh token for a new access
         * token and saves it. Returns false and reports on any failure, including a response
         * without access_token.
         */
        private fun refreshAccessToken(): Boolean {
            try {
                // A missing refresh token is sent as an empty string, which the server rejects, so
                // this returns false.
                val request = Request.Builder().url(ServiceHosts.url("https://oauth2.googleapis.com/token")).post(FormBody.Builder().add("grant_type", "refresh_token").add("client_id", clientId).add("refresh_token", refreshToken() ?: "").build()).build()
                client.newCall(request).execute().use {
                    if (!it.isSuccessful) throw Exception("Response http ${it.code} :: ${it.message}")
                    val body = it.body ?: throw Exception("Response body is null")
                    val json = JSONObject(body.string())
                    val accessToken = json.optString("access_token")
                    if (accessToken.isEmpty()) throw Exception("Response json $json")
                    saveAccessToken(accessToken)
                }
                return true
            } catch (e: Exception) {
                CrashReporter.report(e)
                return false
            }
        }

        /**
         * URL-safe, unpadded and unwrapped, as PKCE requires; 32 input bytes give 43 characters.
         */
        private fun base64Url(bytes: ByteArray): String {
            return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }

        /**
         * Starts PKCE sign-in for read-only Drive access in the browser. The verifier is kept for
         * exchangeCode and only its SHA-256 challenge is sent. The browser later redirects to
         * redirectUri with a code.
         */
        fun signIn(activity: Activity) {
            // 32 random bytes encode to a 43-character verifier, inside the 43 to 128 characters
            // PKCE allows.
            val verifier = base64Url(ByteArray(32).also { SecureRandom().nextBytes(it) })
            codeVerifier = verifier
            // The challenge is the base64url SHA-256 of the verifier's ASCII text, matching method
            // S256 below.
            val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
            val uri = Uri.parse(ServiceHosts.url("https://accounts.google.com/o/oauth2/v2/auth?response_type=code")).buildUpon().appendQueryParameter("scope", "https://www.googleapis.com/auth/drive.readonly").appendQueryParameter("client_id", clientId).appendQueryParameter("redirect_uri", redirectUri).appendQueryParameter("code_challenge", challenge).appendQueryParameter("code_challenge_method", "S256").build()
            UriOpener.open(activity, uri)
        }

        /**
         * Trades the authorization code and stored verifier for both tokens. Success saves them on
         * the main thread and shows the root. Any failure resets state from whatever tokens are
         * already stored.
         */
        fun exchangeCode(code: String) {
            val verifier = codeVerifier
            // Cleared up front so one verifier can serve only one exchange, even if this attempt
            // fails.
            codeVerifier = null
            signInState.value = SignInState.IN_PROCESSING
            // Network work on IO; LiveData.value may be set only on the main thread, hence the
            // withContext(Main) blocks below.
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    if (verifier == null) throw Exception("No sign in in progress")
                    val request = Request.Builder().url(ServiceHosts.url("https://oauth2.googleapis.com/token")).post(FormBody.Builder().add("grant_type", "authorization_code").add("client_id", clientId).add("redirect_uri", redirectUri).add("code", code).add("code_verifier", verifier).build()).build()
                    client.newCall(request).execute().use {
                        if (!it.isSuccessful) throw Exception("Response http ${it.code} :: ${it.message}")
                        val body = it.body ?: throw Exception("Response body is null")
                        val json = JSONObject(body.string())
                        val refreshToken = json.optString("refresh_token")
                        val accessToken = json.optString("access_token")
                        // Only the keys are reported, the response may carry a token
                        if (refreshToken.isEmpty() || accessToken.isEmpty()) throw Exception("Response json keys ${json.names()}")
                        withContext(Dispatchers.Main) {
                            saveTokens(refreshToken, accessToken)
                        }
                    }
                } catch (e: Exception) {
                    // finishSignIn moves the state out of IN_PROCESSING, back to NOT_SIGNED_IN
                    // unless older tokens are still stored.
                    CrashReporter.report(e)
                    withContext(Dispatchers.Main) {
                        finishSignIn()
                    }
                }
            }
        }

        /**
         * Writes both tokens before finishSignIn, which reads them back to decide the state.
         */
        private fun saveTokens(refreshToken: String, accessToken: String) {
            saveRefreshToken(refreshToken)
            saveAccessToken(accessToken)
            // Shows the root list whatever folder was current before.
            items.value = rootFolders
            finishSignIn()
        }

        /**
         * Derives the state only from stored tokens, so it is correct after both success and
         * failure.
         */
        private fun finishSignIn() {
            signInState.value = if (refreshToken() == null || accessToken() == null) SignInState.NOT_SIGNED_IN else SignInState.SIGNED_IN
        }

        /**
         * Stores the choice and re-sorts the shown list in place; empty lists and the root list
         * are left alone.
         */
        fun setSortOrder(sortId: String) {
            prefs.edit().putString("google_drive_picker_sort_by", sortId).apply()
            // The comparison with rootFolders is list equality, so the fixed root order is never
            // re-sorted.
            items.value?.takeIf { it.isNotEmpty() && it != rootFolders }?.let { items.value = sortItems(it) }
        }

        /**
         * Does nothing unless a search is active. The flag is cleared before navigateBack so the
         * folder restored from the stack is persisted again and gets its back row.
         */
        fun clearSearch(listView: RecyclerView) {
            if (searchActive) {
                searchActive = false
                searchQuery = null
                // Pops the search pseudo-folder pushed by search, returning to the folder the
                // search started from.
                navigateBack(listView)
            }
        }

        /**
         * Sign-out: forgets tokens, navigation history, saved scroll states, the persisted folder
         * and the shared listing cache, and cancels interest in any running fetch.
         */
        fun clearAll() {
            saveRefreshToken(null)
            saveAccessToken(null)
            backStack.clear()
            savedStates.clear()
            saveStack(emptyList())
            currentFolder.value = null
            saveFolder(null)
            signInState.value = SignInState.NOT_SIGNED_IN
            items.value = emptyList()
            activeRequest.value = null
            cache.clear()
        }

        /**
         * Fetches a folder's listing in the background and applies it only if no newer request
         * replaced this one. Also used by pull-to-refresh.
         */
        fun openFolder(folder: ItemFolder) {
            // A fresh id per call lets a late result from an earlier call see that it is stale and
            // be dropped.
            val id = UUID.randomUUID().toString()
            activeRequest.value = id
            viewModelScope.launch {
                val items = try {
                    fetchItems(folder.query)
                } catch (e: Exception) {
                    // A stale failure is ignored; a current one clears the loading state and shows
                    // the error snackbar.
                    if (activeRequest.value == id) {
                        activeRequest.value = null
                        operation.value = OperationState.ERROR
                    }
                    return@launch
                }
                if (activeRequest.value == id) {
                    // Search results are not cached, so each search goes to the network.
                    if (!searchActive) cache[folder.query] = items
                    // Qualified because the local val items shadows the LiveData property.
                    this@PickerViewModel.items.value = withBackRow(items)
                    activeRequest.value = null
                }
            }
        }

        /**
         * Saves where the user was and how the list was scrolled, then opens the target folder.
         */
        fun navigateTo(folder: ItemFolder, listView: RecyclerView) {
            backStack.addLast(currentFolder.value)
            // Keyed by the current folder instance, or null at root; navigateBack pops the same
            // instance and restores it.
            savedStates[currentFolder.value] = SparseArray()
            listView.saveHierarchyState(savedStates[currentFolder.value])
            setCurrentFolder(folder)
        }

        /**
         * Treats a search as a pseudo-folder pushed on the back stack. Setting searchActive first
         * stops setCurrentFolder from persisting it and stops withBackRow from adding a back row.
         */
        fun search(query: String, listView: RecyclerView) {
            searchActive = true
            searchQuery = query
            // Quotes and backslashes must be escaped inside a Drive query string
            val escapedQuery = query.replace("\\", "\\\\").replace("'", "\\'")
            // Matches files only, excluding folders, whose name contains the text. Example:
            // O'Brien is sent as name contains 'O\'Brien'.
            navigateTo(ItemFolder("", 0L, "mimeType != 'application/vnd.google-apps.folder' and name contains '$escapedQuery'"), listView)
        }

        /**
         * Returns false when there is nothing to pop or a download is running or has failed, so
         * the back press then falls through to onBackNotHandled.
         */
        fun navigateBack(listView: RecyclerView): Boolean {
            if (operation.value == OperationState.IDLE && !backStack.isEmpty()) {
                setCurrentFolder(backStack.removeLast())
                // Must follow setCurrentFolder so the restored state applies to the new list; a
                // folder without saved state keeps the current scroll.
                savedStates.remove(currentFolder.value)?.let { listView.restoreHierarchyState(it) }
                return true
            }
            return false
        }

        /**
         * Downloads one file to the app cache on IO and publishes the result intent and DONE on
         * main. Any failure, including a failed token refresh, sets ERROR.
         */
        private suspend fun downloadFile(file: ItemFile): Unit = withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(file.url).header("Authorization", "Bearer ${accessToken()}").get().build()
                client.newCall(request).execute().use {
                    if (it.code == 401 || "token expired".equals(it.message, true)) {
                        if (!refreshAccessToken()) throw Exception("Access token expired")
                        // After a successful refresh the whole download is repeated with the new
                        // token.
                        return@withContext downloadFile(file) // try again
                    }
                    if (!it.isSuccessful) throw Exception("Response http ${it.code} :: ${it.message}")
                    val body = it.body ?: throw Exception("Response body is null")
                    // Only the last path segment of the Drive name is used, so a name such as
                    // a/b.pdf is saved as b.pdf in the cache directory; an existing file of that
                    // name is overwritten.
                    val target = File(app.cacheDir, File(file.name).name)
                    target.outputStream().use { out -> body.byteStream().copyTo(out) }
                    // The result intent is set before DONE because the DONE observer reads it to
                    // finish the activity.
                    withContext(Dispatchers.Main) {
                        resultIntent = Intent().setDataAndType(Uri.fromFile(target), body.contentType()?.toString())
                        operation.value = OperationState.DONE
                    }
                }
            } catch (e: Exception) {
                CrashReporter.report(e)
                withContext(Dispatchers.Main) {
                    operation.value = OperationState.ERROR
                }
            }
        }

        /**
         * The PROCESSING state shows the blocking overlay before the coroutine starts, and it
         * blocks back navigation until the download ends.
         */
        fun pickFile(file: ItemFile) {
            operation.value = OperationState.PROCESSING
            viewModelScope.launch {
                downloadFile(file)
            }
        }

    }

    /**
     * Currently shown error snackbar, tracked so it is shown once and dismissed when the state
     * leaves ERROR.
     */
    private var snackbar: Snackbar? = null
    private var searchMenuItem: MenuItem? = null

    private val refreshView by lazy { findViewById<SwipeRefreshLayout>(R.id.refresh_view) }
    private val listView by lazy { findViewById<RecyclerView>(R.id.list_view) }

    /**
     * Overlay shown while the search field has focus; its click listener absorbs taps so the list
     * under it cannot be used.
     */
    private val contentLocker by lazy { findViewById<View>(R.id.content_locker).apply { setOnClickListener { onContentClick(it) } } }
    private val loginButtonView by lazy { findViewById<View>(R.id.login_button_view) }
    private val progressView by lazy { findViewById<View>(R.id.progress_view) }
    private val progressLinearView by lazy { findViewById<View>(R.id.progress_linear_view) }
    /**
     * Its no-op click listener stops taps from reaching the list while a download runs.
     */
    private val progressFullSizeView by lazy { findViewById<View>(R.id.progress_full_size_view).apply { setOnClickListener { onNoopClick(it) } } }

    private val adapter = ItemAdapter()

    /**
     * Scoped to the activity through ViewModelProvider, so state and running coroutines survive
     * rotation.
     */
    private val viewModel by lazy { ViewModelProvider(this)[PickerViewModel::class.java] }

    /**
     * Builds the views, wires input, then subscribes to ViewModel state; each observe delivers the
     * current value at once, so the UI matches the state on start.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // 0. Content view
        setContentView(R.layout.activity_google_drive_picker)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, BaseActivity.ToolbarInsetsListener())
        setSupportActionBar(toolbar)
        setupActionBar()

        // 1. Views
        loginButtonView.setOnClickListener { onLoginClicked(this, it) }
        refreshView.apply {
            ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.ListInsetsListener())
            setOnRefreshListener { onRefresh(this@GoogleDrivePickerActivity) }
        }
        // The span count comes from resources, so it can vary by configuration.
        val layoutManager = GridLayoutManager(this, listView.resources.getInteger(R.integer.picker_grid_span_count))
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Reads the adapter's live list, so the back row always fills a whole row.
                return if (adapter.items()[position] == null) layoutManager.spanCount else 1
            }
        }
        listView.layoutManager = layoutManager
        listView.adapter = adapter

        // 2. Events
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            // Back first pops a folder or the search; only when that fails does it fall through.
            override fun handleOnBackPressed() {
                if (!viewModel.navigateBack(listView)) onBackNotHandled(this)
            }
        })

        // 3. State
        if (bundle != null) {
            // On recreation the search view's text is not restored, so an active search is ended
            // and the folder it began in is shown.
            viewModel.clearSearch(listView)
        }
        // The refresh observer reads currentFolder in onRefreshingChanged, so both are in place
        // before any update arrives.
        viewModel.signInState.observe(this) { onSignInStateChanged(this, it) }
        viewModel.currentFolder.observe(this) { onFolderChanged(this, it) }
        viewModel.items.observe(this) { onItemsChanged(this, it) }
        viewModel.activeRequest.observe(this) { onRefreshingChanged(this, it) }
        viewModel.operation.observe(this) { onOperationChanged(this, it) }
    }

    /**
     * Sets up the search action view and the sort checkmark, then ties menu visibility to the
     * sign-in state.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MenuCompat.setGroupDividerEnabled(menu, true)
        menuInflater.inflate(R.menu.google_drive_picker, menu)
        menu.findItem(R.id.search_menu_item)?.let { searchMenuItem ->
            this.searchMenuItem = searchMenuItem
            val searchView = searchMenuItem.actionView as SearchView
            // Mutable flag shared by the listeners below; it tells the focus handler whether focus
            // was lost by submitting or by leaving.
            val isNotSubmitted = Ref.BooleanRef()
            isNotSubmitted.element = true
            searchView.setQueryRefinementEnabled(true)
            searchView.setSearchableInfo(ContextCompat.getSystemService(this, SearchManager::class.java)?.getSearchableInfo(componentName))
            searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                override fun onSuggestionSelect(position: Int): Boolean {
                    return false
                }
                // Returning false lets SearchView launch the search for the suggestion, which
                // arrives through onNewIntent as ACTION_SEARCH.
                override fun onSuggestionClick(position: Int): Boolean {
                    isNotSubmitted.element = false
                    searchView.clearFocus()
                    return false
                }
            })
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false lets SearchView send the ACTION_SEARCH intent handled in
                // onNewIntent.
                override fun onQueryTextSubmit(query: String): Boolean {
                    isNotSubmitted.element = false
                    searchView.clearFocus()
                    return false
                }
                override fun onQueryTextChange(newText: String): Boolean {
                    return false
                }
            })
            // Closes the field, or restores the active query, when focus is lost without
            // submitting.
            searchView.setOnQueryTextFocusChangeListener { view, hasFocus -> onSearchFocusChanged(this, isNotSubmitted, searchMenuItem, searchView, view, hasFocus) }
            searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                // Closing the search view ends an active search and returns to the folder it
                // started in.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.clearSearch(listView)
                    return true
                }
            })
        }
        // An unknown stored order maps to -1, which findItem does not match, so no item is
        // checked.
        val sortMenuItemId = when(viewModel.sortOrder) {
            "title_asc" -> R.id.sort_by_title_asc
            "title_desc" -> R.id.sort_by_title_desc
            "modify_newer_first" -> R.id.sort_by_modify_newer_first
            "modify_older_first" -> R.id.sort_by_modify_older_first
            else -> -1
        }
        // Sort items are checked individually here and in onOptionsItemSelected.
        menu.findItem(sortMenuItemId)?.let { it.isChecked = true }
        // Each time the menu is built it subscribes, and the current state is applied at once.
        viewModel.signInState.observe(this) { setMenuVisibility(menu, it) }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Receives both the OAuth redirect and search intents; the manifest must deliver them to this
     * same instance.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // 1. Parse Google Drive auth response
        if (intent?.action == Intent.ACTION_VIEW && intent.data?.scheme == getString(R.string.google_drive_redirect_scheme)) {
            // Only a redirect carrying a code starts the exchange; one without a code is ignored
            // and the state stays as it was.
            intent.data?.getQueryParameter("code")?.let(viewModel::exchangeCode)
        }

        // Saves the query for suggestions and replaces any running search instead of stacking a
        // second pseudo-folder on top.
        if (intent?.action == Intent.ACTION_SEARCH) {
            val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
            GoogleDriveSearchSuggestionsProvider.publishQuery(application, query)
            // Must run before search so the earlier search pseudo-folder is popped before the new
            // one is pushed.
            viewModel.clearSearch(listView)
            viewModel.search(query, listView)
        }
    }

    /**
     * Sign-out asks for confirmation first; each sort item saves its order, re-sorts and checks
     * itself.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.sign_out_menu_item -> {
                // Only the positive button signs out; cancel just closes the dialog.
                MaterialAlertDialogBuilder(this).setTitle(R.string.alert_sign_out).setMessage(R.string.message_google_drive_sign_out).setPositiveButton(R.string.button_sign_out) { di, which -> onSignOutConfirmed(this, di, which) }.setNegativeButton(R.string.cancel, null).show()
            }
            R.id.sort_by_title_asc -> {
                 viewModel.setSortOrder("title_asc")
                 item.isChecked = true
            }
            R.id.sort_by_title_desc -> {
                viewModel.setSortOrder("title_desc")
                item.isChecked = true
            }
            R.id.sort_by_modify_newer_first -> {
                viewModel.setSortOrder("modify_newer_first")
                item.isChecked = true
            }
            R.id.sort_by_modify_older_first -> {
                viewModel.setSortOrder("modify_older_first")
                item.isChecked = true
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

}
