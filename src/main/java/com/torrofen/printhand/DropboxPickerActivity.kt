/*
 * Signs a user in to Dropbox with an authorization code and PKCE, lets them browse or search their
 * files, and downloads one into the cache, returning its file URI and MIME type through
 * PickerContract. PickerViewModel owns all state: tokens, the current folder and back stack kept
 * in default shared preferences, a process-wide folder cache, and LiveData for sign-in, listing,
 * the running load and the download. The activity renders those values and forwards clicks, back
 * presses, menu choices and searches to the view model. Both the login redirect and search queries
 * arrive through onNewIntent.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.torrofen.CrashReporter
import com.torrofen.printhandutils.ServiceHosts
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import androidx.preference.PreferenceManager
import util.UriOpener
import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.jvm.internal.Ref

class DropboxPickerActivity : BaseActivity() {

    /**
     * On a suggestion click, copies the suggestion's text into the field without submitting,
     * clears the shared flag and drops focus; returning false leaves the SearchView's own click
     * handling in place.
     */
    private class SuggestionClickListener(
        private val searchTextView: SearchView,
        private val queryTextFlag: Ref.BooleanRef
    ) :
            SearchView.OnSuggestionListener {
        override fun onSuggestionSelect(i: kotlin.Int): kotlin.Boolean {
            return false
        }

        override fun onSuggestionClick(position: kotlin.Int): kotlin.Boolean {
            val cursor = searchTextView.getSuggestionsAdapter().getCursor()
            if (cursor != null && cursor.moveToPosition(position)) {
                val filterQuery = searchTextView.getSuggestionsAdapter().convertToString(cursor)
                if (filterQuery != null) {
                    searchTextView.setQuery(filterQuery, false)
                    queryTextFlag.element = false
                    searchTextView.clearFocus()
                }
            }
            return false
        }
    }

    /**
     * Ref.BooleanRef is a mutable box, so this listener and SuggestionClickListener can write the
     * same flag.
     */
    private class QueryTextListener(
        private val queryTextFlag: Ref.BooleanRef,
        private val searchTextView: SearchView
    ) :
            SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(s: String?): kotlin.Boolean {
            return false
        }

        // Queries shorter than three characters are consumed here
        override fun onQueryTextChange(s: String?): kotlin.Boolean {
            // For example, "ab" returns true and keeps focus, while "abc" clears the flag, drops
            // focus and returns false.
            val allowSuggestion = s == null || s.length < 3
            if (!allowSuggestion) {
                queryTextFlag.element = false
                searchTextView.clearFocus()
            }
            return allowSuggestion
        }
    }

    class PickerContract :
        ActivityResultContract<Void?, PickerContract.PickedResult?>() {
        override fun createIntent(context: Context, input: Void?): Intent =
            Intent(context, DropboxPickerActivity::class.java)

        override fun parseResult(
            resultCode: Int,
            intent: Intent?
        ): PickedResult? {
            // A null intent, data URI or type each make the result null, which is how a cancelled
            // pick reaches the caller; the result code is not consulted.
            if (intent == null) return null
            return PickedResult(
                intent.data ?: return null,
                intent.type ?: return null
            )
        }

        class PickedResult(
            val uri: Uri,
            val mimeType: String
        )
    }

    /**
     * Passes search queries to BaseContentProvider.save under the authority read from the
     * search_suggestions_authority_dropbox string.
     */
    class DropboxSearchSuggestionsProvider : BaseContentProvider() {

        override fun onCreate(): Boolean {
            authority = suggestionsAuthority(context)
            return super.onCreate()
        }

        companion object {
            fun suggestionsAuthority(context: Context?) =
                context?.getString(R.string.search_suggestions_authority_dropbox)
                    ?: ""

            fun save(context: Context, query: String) {
                BaseContentProvider.save(context, suggestionsAuthority(context), query)
            }
        }
    }

    /**
     * date is milliseconds since the epoch, 0 when unknown; id is the Dropbox id that openFile
     * sends as the download path.
     */
    class FileItem(
        val name: String,
        val date: Long,
        val type: FileType,
        val id: String
    ) {
        /**
         * The type drives only the icon and tint in the list; UNKNOWN files also show the action
         * button.
         */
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
     * id serves as the list_folder path, the folderCache key and, for search pseudo-folders, the
     * query text; folders from listings keep date 0.
     */
    class FolderItem(
        val name: String,
        val date: Long,
        val id: String
    )

    enum class SignInState {
        NOT_SIGNED_IN,
        IN_PROCESSING,
        SIGNED_IN
    }

    /**
     * Tracks the download started by openFile; failed folder loads also report ERROR here.
     * navigateUp works only in IDLE, so DONE or ERROR must go back to IDLE, for example through
     * the snackbar's Retry, before the user can go up.
     */
    enum class LoadState {
        IDLE,
        PROCESSING,
        DONE,
        ERROR
    }

    class PickerViewModel(app: Application) : AndroidViewModel(app) {

        companion object {

            /**
             * Held in the companion, so every view model in the process shares it and it outlives
             * closing the picker. It is keyed by folder id, filled only for plain listings, not
             * while searching, and emptied by signOut.
             */
            private val folderCache = mutableMapOf<String, List<Any?>>()

            /**
             * SimpleDateFormat keeps mutable state and this instance is shared, so parseDate locks
             * on it; the pattern reads server_modified values as UTC with a literal Z.
             */
            private val dateFormat =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }

            val jsonType = "application/json; charset=utf-8".toMediaType()

            /**
             * Malformed or missing text yields 0, which the list treats as no date and hides.
             */
            private fun parseDate(text: String): Long = try {
                synchronized(dateFormat) { dateFormat.parse(text) }?.time ?: 0L
            } catch (e: Exception) {
                CrashReporter.report(e)
                0L
            }

            /**
             * Anything other than a JSONObject, including the JSONObject.NULL stored for no
             * folder, reads back as null; missing fields become empty strings or 0.
             */
            fun folderFromJson(obj: Any?) = when (obj) {
                !is JSONObject -> null
                else -> FolderItem(
                    obj.optString("name"),
                    obj.optLong("date"),
                    obj.optString("id")
                )
            }

            fun folderToJson(folder: FolderItem?) = folder?.let {
                JSONObject().apply {
                    put("name", folder.name)
                    put("date", folder.date)
                    put("id", folder.id)
                }
            }
        }

        private val app = app
        private val client = OkHttpClient.Builder().build()
        private val clientId = app.getString(R.string.dropbox_app_key)
        /**
         * Built from the same dropbox_scheme string that onNewIntent checks, and the token request
         * must send the same value as the authorize request.
         */
        private val redirectUri = "${app.getString(R.string.dropbox_scheme)}://auth-dropbox"
        private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

        /**
         * Parent folders in order, restored from preferences so the way back survives process
         * death; an entry is null if currentFolder was null when it was pushed.
         */
        private val folderStack = ArrayDeque(loadStack())
        /**
         * List view state per folder, saved by openFolder and restored by navigateUp, held only in
         * memory. FolderItem does not override equals, so keys match by instance; this works
         * because the instance popped from the stack is the one that becomes current again.
         */
        private val stateMap = mutableMapOf<FolderItem?, SparseArray<Parcelable>>()

        // true while the list shows search results
        private var loggedIn = false
        /**
         * The last search query, used to refill the search field when it loses focus without a new
         * submit; resetList clears it.
         */
        var searchText: String? = null
            private set

        /**
         * Starts as SIGNED_IN whenever both tokens are stored; an expired token shows up later, as
         * a 401 during a listing.
         */
        val signInState = MutableLiveData(
            if (refreshToken() != null && accessToken() != null) {
                SignInState.SIGNED_IN
            } else {
                SignInState.NOT_SIGNED_IN
            }
        )

        /**
         * Restored from preferences; null means nothing is listed and pull-to-refresh is disabled.
         */
        val currentFolder = MutableLiveData(loadFolder())

        // id of the running folder load, null when none is running
        val searchQuery = MutableLiveData<String?>(null)

        /**
         * Declared after currentFolder and searchQuery because, during construction, buildFiles
         * reads the current folder and loadFolderContents writes searchQuery. A cached folder
         * fills the list at once; otherwise a network load starts.
         */
        val files = MutableLiveData<List<Any?>>(
            when (signInState.value) {
                SignInState.SIGNED_IN -> buildFiles(currentFolder.value)
                else -> listOf()
            }
        )

        /**
         * PKCE verifier, regenerated by each startLogin and held only in memory; completeLogin
         * sends it back with the code.
         */
        private var codeVerifier = ""

        val loadState = MutableLiveData(LoadState.IDLE)

        /**
         * Set on the main thread just before loadState becomes DONE, so the DONE observer finds it
         * already set.
         */
        var result: Intent? = null

        /**
         * One of title_asc, title_desc, modify_newer_first and modify_older_first; any other
         * stored value leaves lists unsorted.
         */
        fun sortBy() = prefs.getString("dropbox_picker_sort_by", "title_asc")

        private fun accessToken() = prefs.getString("dropbox_access_token", null)

        private fun refreshToken() = prefs.getString("dropbox_refresh_token", null)

        /**
         * The text "null" is what saveFolder writes for no folder, so it is skipped along with the
         * empty default; corrupt JSON is reported and read as no folder.
         */
        private fun loadFolder() = try {
            prefs.getString("dropbox_folder", "")?.takeIf { it.isNotEmpty() && it != "null" }
                ?.let { folderFromJson(JSONObject(it)) }
        } catch (e: Exception) {
            CrashReporter.report(e)
            null
        }

        /**
         * Null array entries come back as null folders, so stack positions are kept; any parse
         * failure drops the whole stack.
         */
        private fun loadStack() = try {
            mutableListOf<FolderItem?>().apply {
                prefs.getString("dropbox_stack", "")?.takeIf { it.isNotEmpty() && it != "null" }
                    ?.let {
                        JSONArray(it).let { array ->
                            repeat(array.length()) { i ->
                                add(folderFromJson(array.opt(i)))
                            }
                        }
                    }
            }
        } catch (e: Exception) {
            CrashReporter.report(e)
            mutableListOf()
        }

        /**
         * Pages through list_folder or, while loggedIn is set, search_v2, following has_more
         * cursors into the continue endpoints until the last page. Folders, files and other
         * entries come back mixed in one list. In search mode, path carries the query text. cursor
         * starts as a non-null value with no text, so the first pass sends the opening request
         * without a cursor.
         */
        private fun fetchFiles(path: String): MutableList<Any?> = mutableListOf<Any?>().apply {
            var cursor: String? = ""
            try {
                while (cursor != null) {
                    // The endpoint is built from three parts: a first folder page calls
                    // list_folder, a later one list_folder/continue, a first search page
                    // search_v2, and a later one search/continue_v2.
                    val request = Request.Builder()
                        .url(
                            ServiceHosts.url("https://api.dropboxapi.com/2/files/") +
                                (if (loggedIn) "search" else "list_folder") +
                                (if (!cursor.isNullOrEmpty()) "/continue" else "") +
                                (if (loggedIn) "_v2" else "")
                        )
                        .addHeader("Authorization", "Bearer ${accessToken()}")
                    // A continuation request carries only the cursor; an opening request carries
                    // either the search query with its category filters or the folder path, each
                    // capped at 1000 results per page.
                    val json = JSONObject().apply {
                        if (!cursor.isNullOrEmpty()) {
                            put("cursor", cursor)
                        } else if (loggedIn) {
                            put("query", path)
                            put("options", JSONObject().apply {
                                put("filename_only", true)
                                put("file_categories", JSONArray().apply {
                                    put("image")
                                    put("document")
                                    put("pdf")
                                    put("spreadsheet")
                                    put("presentation")
                                    put("audio")
                                    put("video")
                                    put("paper")
                                    put("others")
                                })
                                put("max_results", 1000)
                            })
                        } else {
                            put("path", path)
                            put("limit", 1000)
                        }
                    }
                    client.newCall(
                        request.post(json.toString().toRequestBody(jsonType)).build()
                    ).execute().use { response ->
                        if (
                            response.code == 401 ||
                            "token expired".equals(response.message, ignoreCase = true)
                        ) {
                            // After a 401 or "token expired" with a successful refresh, the same
                            // page is requested again with the new token. If the refresh fails,
                            // the listing fails.
                            if (!refreshAccessToken()) {
                                throw Exception("Access token refresh failed")
                            }
                            return@use
                        }
                        // Any other non-2xx reply ends the listing with an exception that carries
                        // the status code and message.
                        if (!response.isSuccessful) {
                            throw Exception("Response http ${response.code} :: ${response.message}")
                        }
                        val bodyText =
                            response.body?.string() ?: throw Exception("Response body is null")
                        val responseJson = JSONObject(bodyText)
                        // Search replies wrap each entry as metadata.metadata inside a match,
                        // while folder listings list entries directly; anything that is not a
                        // JSONObject at either level is skipped.
                        responseJson.optJSONArray(if (loggedIn) "matches" else "entries")?.let {
                            repeat(it.length()) { i ->
                                var obj = it.optJSONObject(i) ?: return@repeat
                                if (loggedIn) {
                                    obj = obj.optJSONObject("metadata")?.optJSONObject("metadata")
                                        ?: return@repeat
                                }
                                val id = obj.optString("id")
                                val name = obj.optString("name")
                                // The .tag value decides the item kind; any tag other than folder
                                // or file becomes an UNKNOWN FileItem with no id and date 0.
                                when (obj.optString(".tag")) {
                                    "folder" ->
                                        add(FolderItem(name, 0L, id))
                                    "file" -> {
                                        // The extension is the text after the last dot, or empty
                                        // if there is none; for example, report.tar.gz gives gz.
                                        // The MimeTypes checks run in order and the first match
                                        // wins.
                                        val extension = name.substringAfterLast(".", "")
                                        add(
                                            FileItem(
                                                name,
                                                parseDate(obj.optString("server_modified")),
                                                when {
                                                    MimeTypes.isImage(extension) ->
                                                        FileItem.FileType.IMAGE
                                                    MimeTypes.isPlainText(extension) ->
                                                        FileItem.FileType.TEXT_PLAIN
                                                    MimeTypes.isHtml(extension) ->
                                                        FileItem.FileType.TEXT_HTML
                                                    MimeTypes.isPdf(extension) ->
                                                        FileItem.FileType.DOCUMENT_PDF
                                                    MimeTypes.isTextDocument(extension) ->
                                                        FileItem.FileType.DOCUMENT_TEXT
                                                    MimeTypes.isSpreadsheet(extension) ->
                                                        FileItem.FileType.DOCUMENT_SHEET
                                                    MimeTypes.isPresentation(extension) ->
                                                        FileItem.FileType.DOCUMENT_PRESENTATION
                                                    else -> FileItem.FileType.UNKNOWN
                                                },
                                                id
                                            )
                                        )
                                    }
                                    else ->
                                        add(FileItem(name, 0L, FileItem.FileType.UNKNOWN, ""))
                                }
                            }
                        }
                        // Without has_more the cursor becomes null and the loop ends.
                        cursor = if (responseJson.optBoolean("has_more")) {
                            responseJson.optString("cursor")
                        } else {
                            null
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure ends the listing and is passed on to the caller.
                CrashReporter.report(e)
                throw e
            }
        }

        /**
         * Puts a null entry, shown as the up row, before the items, except while searching or at
         * the root, whose id is empty. This relies on currentFolder already being the folder being
         * listed, which openFolderInternal ensures by setting it before buildFiles. With no
         * argument, the result is just that row, shown while a load runs.
         */
        private fun filterAndSort(list: List<Any?> = listOf()) =
            sortItems(
                (if (!loggedIn && currentFolder.value?.id != "") listOf(null) else listOf()) +
                    list
            )

        /**
         * apply writes in the background; writing null removes the key, so later reads get the
         * default.
         */
        private fun saveAccessToken(token: String?) =
            prefs.edit().putString("dropbox_access_token", token).apply()

        private fun saveRefreshToken(token: String?) =
            prefs.edit().putString("dropbox_refresh_token", token).apply()

        /**
         * No folder is stored as the text of JSONObject.NULL, which loadFolder reads back as no
         * folder.
         */
        private fun saveFolder(folder: FolderItem?) =
            prefs.edit().putString(
                "dropbox_folder",
                (folderToJson(folder) ?: JSONObject.NULL).toString()
            ).apply()

        private fun saveStack(list: List<FolderItem?>) =
            prefs.edit().putString(
                "dropbox_stack",
                JSONArray().apply {
                    for (item in list) {
                        put(folderToJson(item) ?: JSONObject.NULL)
                    }
                }.toString()
            ).apply()

        /**
         * Each order passes the same comparator twice, typed once for FolderItem and once for
         * FileItem; an unknown sort key returns the list as given.
         */
        private fun sortItems(list: List<Any?>) = when (sortBy()) {
            "title_asc" ->
                sortBy(
                    list,
                    compareBy(String.CASE_INSENSITIVE_ORDER) { it.name },
                    compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }
                )
            "title_desc" ->
                sortBy(
                    list,
                    compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name },
                    compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name }
                )
            "modify_newer_first" ->
                sortBy(list, compareByDescending { it.date }, compareByDescending { it.date })
            "modify_older_first" ->
                sortBy(list, compareBy { it.date }, compareBy { it.date })
            else -> list
        }

        /**
         * The result is null rows first, then folders, then files, each group sorted on its own,
         * so folders stay above files in all four orders; entries with an UNKNOWN tag are
         * FileItems and sort with the files.
         */
        private fun sortBy(
            list: List<Any?>,
            folderOrder: Comparator<FolderItem>,
            fileOrder: Comparator<FileItem>
        ) =
            list.filter { it == null } +
                list.filterIsInstance<FolderItem>().sortedWith(folderOrder) +
                list.filterIsInstance<FileItem>().sortedWith(fileOrder)

        /**
         * Exchanges the stored refresh token for a new access token and saves it. Any failure,
         * including a reply without access_token, is reported and returns false instead of
         * throwing, so fetchFiles decides what to do next.
         */
        private fun refreshAccessToken() = try {
            client.newCall(
                Request.Builder()
                    .url(ServiceHosts.url("https://api.dropboxapi.com/oauth2/token"))
                    .post(
                        FormBody.Builder().add("grant_type", "refresh_token")
                            .add("refresh_token", refreshToken() ?: "")
                            .add("client_id", clientId).build()
                    ).build()
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    throw Exception("Response http ${response.code} :: ${response.message}")
                }
                val bodyText =
                    response.body?.string() ?: throw Exception("Response body is null")
                JSONObject(bodyText).let {
                    val newToken = it.optString("access_token")
                    if (newToken.isEmpty()) {
                        throw Exception("Response json $it")
                    } else {
                        saveAccessToken(newToken)
                    }
                }
            }
            true
        } catch (e: Exception) {
            CrashReporter.report(e)
            false
        }

        /**
         * Uses the plain PKCE method, so the challenge sent here is the verifier itself, and
         * token_access_type offline asks for a refresh token. The verifier must still be in this
         * view model when the redirect reaches completeLogin.
         */
        fun startLogin(activity: Activity) {
            // 32 random bytes encode to 43 URL-safe characters with no padding or line breaks.
            codeVerifier = ByteArray(32).also { SecureRandom().nextBytes(it) }.let {
                Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            }
            UriOpener.open(
                activity,
                Uri.Builder().scheme("https").encodedAuthority(ServiceHosts.get("www.dropbox.com")).path("oauth2/authorize")
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("token_access_type", "offline")
                    .appendQueryParameter("client_id", clientId)
                    .appendQueryParameter("redirect_uri", redirectUri)
                    .appendQueryParameter("code_challenge_method", "plain")
                    .appendQueryParameter("code_challenge", codeVerifier)
                    .build()
            )
        }

        /**
         * Refused while a download runs or while its DONE or ERROR state is pending, and when the
         * stack is empty, so back then finishes the activity. Otherwise it pops the parent, opens
         * it and restores that folder's saved list state.
         */
        fun navigateUp(listView: RecyclerView): Boolean =
            if (loadState.value == LoadState.IDLE && folderStack.isNotEmpty()) {
                openFolderInternal(folderStack.removeLast())
                // This lookup has to follow openFolderInternal, because it is keyed on
                // currentFolder.value, which by then is the popped instance.
                stateMap.remove(currentFolder.value)?.let { listView.restoreHierarchyState(it) }
                true
            } else {
                false
            }

        /**
         * Leaves search mode. loggedIn is cleared first, so the navigateUp that pops the search
         * pseudo-folder reopens the real folder and saves it and the stack to preferences again.
         */
        fun resetList(listView: RecyclerView) {
            if (loggedIn) {
                loggedIn = false
                searchText = null
                navigateUp(listView)
            }
        }

        /**
         * Pushes the current folder and saves the list's view state before switching, so
         * navigateUp can return to the same scroll position.
         */
        fun openFolder(folder: FolderItem, listView: RecyclerView) {
            folderStack.addLast(currentFolder.value)
            stateMap[currentFolder.value] = SparseArray<Parcelable>().also {
                listView.saveHierarchyState(it)
            }
            openFolderInternal(folder)
        }

        /**
         * Results are shown as a pseudo-folder whose id is the query, so fetchFiles gets the query
         * as its path. loggedIn is set before openFolder, so the pseudo-folder is neither cached,
         * persisted nor given an up row.
         */
        fun search(query: String, listView: RecyclerView) {
            loggedIn = true
            searchText = query
            openFolder(FolderItem("", 0L, query), listView)
        }

        /**
         * Clearing searchQuery first makes any running load's UUID stale, so a late result from it
         * is dropped instead of replacing the new folder's list.
         */
        private fun openFolderInternal(folder: FolderItem?) {
            searchQuery.value = null
            currentFolder.value = folder
            if (!loggedIn) {
                saveFolder(folder)
                saveStack(folderStack)
            }
            files.value = buildFiles(folder)
        }

        /**
         * On an IO thread, exchanges the redirect's code and the stored verifier for both tokens;
         * on the main thread, saves them and opens the root folder. Any failure, including a reply
         * missing either token, sets the state back to NOT_SIGNED_IN.
         */
        fun completeLogin(code: String) {
            signInState.value = SignInState.IN_PROCESSING
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    client.newCall(
                        Request.Builder()
                            .url(ServiceHosts.url("https://api.dropboxapi.com/oauth2/token"))
                            .post(
                                FormBody.Builder().add("grant_type", "authorization_code")
                                    .add("code", code)
                                    .add("client_id", clientId)
                                    .add("redirect_uri", redirectUri)
                                    .add("code_verifier", codeVerifier).build()
                            ).build()
                    ).execute().use { response ->
                        if (!response.isSuccessful) {
                            throw Exception("Response http ${response.code} :: ${response.message}")
                        }
                        val bodyText =
                            response.body?.string() ?: throw Exception("Response body is null")
                        val responseJson = JSONObject(bodyText)
                        val newRefreshToken = responseJson.optString("refresh_token")
                        val newAccessToken = responseJson.optString("access_token")
                        if (newRefreshToken.isEmpty() || newAccessToken.isEmpty()) {
                            throw Exception("Response json ${responseJson.names()}")
                        }
                        // LiveData.setValue and openFolderInternal have to run on the main thread,
                        // hence the switch back before state is touched.
                        withContext(Dispatchers.Main) {
                            saveRefreshToken(newRefreshToken)
                            saveAccessToken(newAccessToken)
                            signInState.value = SignInState.SIGNED_IN
                            // The root is a FolderItem with empty id and name; list_folder takes
                            // the empty path as the account root, and onFolderChanged titles it
                            // with dropbox_root.
                            FolderItem("", 0L, "").also { openFolderInternal(it) }
                        }
                    }
                } catch (e: Exception) {
                    CrashReporter.report(e)
                    withContext(Dispatchers.Main) {
                        signInState.value = SignInState.NOT_SIGNED_IN
                    }
                }
            }
        }

        /**
         * Streams the file into the external cache under its own name, replacing any earlier file
         * of that name. It then publishes a file URI with a MIME type chosen from the extension,
         * and the activity finishes once loadState reaches DONE.
         */
        fun openFile(file: FileItem) {
            loadState.value = LoadState.PROCESSING
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    client.newCall(
                        Request.Builder()
                            .url(ServiceHosts.url("https://content.dropboxapi.com/2/files/download"))
                            .addHeader("Authorization", "Bearer ${accessToken()}")
                            .addHeader(
                                "Dropbox-API-Arg",
                                JSONObject().apply { put("path", file.id) }.toString()
                            )
                            .post(ByteArray(0).toRequestBody())
                            .build()
                    ).execute().use { response ->
                        if (!response.isSuccessful) {
                            throw Exception("Response http ${response.code} :: ${response.message}")
                        }
                        val body = response.body ?: throw Exception("Response body is null")
                        val target = File(getApplication<Application>().externalCacheDir, file.name)
                        FileOutputStream(target).use { body.byteStream().copyTo(it) }
                        val uri = Uri.fromFile(target)
                        val mimeType = MimeTypes.mimeTypeFor(file.name.substringAfterLast(".", ""))
                        withContext(Dispatchers.Main) {
                            result = Intent().setDataAndType(uri, mimeType)
                            loadState.value = LoadState.DONE
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        loadState.value = LoadState.ERROR
                    }
                }
            }
        }

        /**
         * Stores the choice and re-sorts the list already shown without fetching again; an empty
         * list is left as it is.
         */
        fun setSortBy(sort: String) {
            prefs.edit().putString("dropbox_picker_sort_by", sort).apply()
            files.value?.takeIf { it.isNotEmpty() }?.let {
                files.value = sortItems(it)
            }
        }

        /**
         * Clears tokens, navigation, saved state and the shared folder cache, and sets searchQuery
         * to null so the result of any pending load is discarded.
         */
        fun signOut() {
            saveRefreshToken(null)
            saveAccessToken(null)
            folderStack.clear()
            stateMap.clear()
            saveStack(listOf())
            currentFolder.value = null
            saveFolder(null)
            signInState.value = SignInState.NOT_SIGNED_IN
            files.value = listOf()
            searchQuery.value = null
            folderCache.clear()
        }

        /**
         * A cached folder is listed at once, in the current sort order; otherwise a load starts
         * and the placeholder list from filterAndSort is returned until the result arrives through
         * files.
         */
        private fun buildFiles(folder: FolderItem?) = when (folder) {
            null -> listOf()
            else -> folderCache[folder.id]?.let { filterAndSort(it) } ?: run {
                loadFolderContents(folder)
                filterAndSort()
            }
        }

        /**
         * Each call tags itself with a new UUID in searchQuery, and only a call whose tag is still
         * current when fetchFiles returns may publish, so a newer load, a folder change or a
         * sign-out discards older results. Pull-to-refresh calls this directly, skipping the cache
         * check and then replacing the cached entry.
         */
        fun loadFolderContents(folder: FolderItem) {
            val uuid = UUID.randomUUID().toString()
            searchQuery.value = uuid
            viewModelScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        fetchFiles(folder.id)
                    }
                } catch (e: Exception) {
                    // Cancellation has to propagate so the coroutine stops when the view model is
                    // cleared; any other failure becomes a null result.
                    if (e is CancellationException) throw e
                    null
                }.let {
                    if (searchQuery.value == uuid) {
                        if (it == null) {
                            searchQuery.value = null
                            // The error goes out through loadState, as download errors do, so the
                            // snackbar appears; the list keeps what it showed before.
                            loadState.value = LoadState.ERROR
                            return@let
                        }
                        if (!loggedIn) {
                            folderCache[folder.id] = it
                        }
                        files.value = filterAndSort(it)
                        searchQuery.value = null
                    }
                }
            }
        }
    }

    private val listView by lazy { findViewById<RecyclerView>(R.id.lvFiles) }

    private val refreshView by lazy { findViewById<SwipeRefreshLayout>(R.id.rvRefresh) }

    private val loginButtonView by lazy { findViewById<View>(R.id.btnDropboxPicker) }

    private val progressView by lazy { findViewById<View>(R.id.pbDropboxPicker) }

    private val progressLinearView by lazy { findViewById<View>(R.id.plpDropboxPicker) }

    /**
     * The empty click listener makes the overlay take all taps, blocking the list under it while a
     * download runs.
     */
    private val progressFullSizeView by lazy {
        findViewById<View>(R.id.pfspDropboxPicker).apply { setOnClickListener { } }
    }

    /**
     * Shown while the search field has focus; its empty click listener takes taps that would
     * otherwise reach the list.
     */
    private val contentLocker by lazy {
        findViewById<View>(R.id.contentLocker).apply { setOnClickListener { } }
    }

    private val viewModel by lazy { ViewModelProvider(this)[PickerViewModel::class.java] }

    private var searchMenuItem: MenuItem? = null

    private var snackbar: Snackbar? = null

    private val adapter = FileListAdapter()

    private inner class FileListAdapter : RecyclerView.Adapter<FileListAdapter.ItemHolder>() {

        // Copy of the view model's files list; null entries are up rows, which the span lookup
        // also stretches across the grid.
        val items = mutableListOf<Any?>()
        val magentaTint = ColorStateList.valueOf(Color.MAGENTA)
        val cyanTint = ColorStateList.valueOf(Color.CYAN)
        val violetTint = ColorStateList.valueOf(Color.rgb(0x7f, 0x00, 0xff))
        val redTint = ColorStateList.valueOf(Color.RED)
        val blueTint = ColorStateList.valueOf(Color.BLUE)
        val greenTint = ColorStateList.valueOf(Color.GREEN)
        val orangeTint = ColorStateList.valueOf(Color.rgb(0xff, 0x7f, 0x00))

        override fun getItemCount() = items.size

        // bind stores the item first so a later click can read holder.item. Each branch sets the
        // icon, tint, title, date and action again, because a holder can be reused for any kind of
        // row.
        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            holder.bind(items[position])
            when (val item = holder.item) {
                null -> {
                    holder.icon.setImageResource(R.drawable.ic_item_up)
                    ImageViewCompat.setImageTintList(holder.icon, holder.defaultTint)
                    holder.title.setText(R.string.filepicker_up)
                    holder.date.visibility = View.GONE
                    holder.action.visibility = View.GONE
                }
                is FolderItem -> {
                    holder.icon.setImageResource(R.drawable.ic_item_folder)
                    ImageViewCompat.setImageTintList(holder.icon, holder.defaultTint)
                    holder.title.text = item.name
                    // Folders from listings have date 0, so their date row stays hidden.
                    holder.date.visibility =
                        if (item.date > 0L) View.VISIBLE else View.GONE
                    holder.date.text = DateUtils.formatDateTime(
                        this@DropboxPickerActivity, item.date, 0
                    )
                    holder.action.visibility = View.GONE
                }
                is FileItem -> {
                    holder.icon.setImageResource(
                        when (item.type) {
                            FileItem.FileType.IMAGE ->
                                R.drawable.ic_item_file_image
                            FileItem.FileType.TEXT_PLAIN ->
                                R.drawable.ic_item_file_text_plain
                            FileItem.FileType.TEXT_HTML ->
                                R.drawable.ic_item_file_text_web
                            FileItem.FileType.DOCUMENT_PDF ->
                                R.drawable.ic_item_file_document_pdf
                            FileItem.FileType.DOCUMENT_TEXT ->
                                R.drawable.ic_item_file_document_text
                            FileItem.FileType.DOCUMENT_SHEET ->
                                R.drawable.ic_item_file_document_sheet
                            FileItem.FileType.DOCUMENT_PRESENTATION ->
                                R.drawable.ic_item_file_document_presentation
                            else -> R.drawable.ic_item_file
                        }
                    )
                    ImageViewCompat.setImageTintList(
                        holder.icon,
                        when (item.type) {
                            FileItem.FileType.IMAGE -> magentaTint
                            FileItem.FileType.TEXT_PLAIN -> cyanTint
                            FileItem.FileType.TEXT_HTML -> violetTint
                            FileItem.FileType.DOCUMENT_PDF -> redTint
                            FileItem.FileType.DOCUMENT_TEXT -> blueTint
                            FileItem.FileType.DOCUMENT_SHEET -> greenTint
                            FileItem.FileType.DOCUMENT_PRESENTATION -> orangeTint
                            else -> holder.defaultTint
                        }
                    )
                    holder.title.text = item.name
                    holder.date.visibility =
                        if (item.date > 0L) View.VISIBLE else View.GONE
                    holder.date.text = DateUtils.formatDateTime(
                        this@DropboxPickerActivity, item.date, 0
                    )
                    // The action button shows only for files of UNKNOWN type, and its click
                    // listener does nothing.
                    holder.action.visibility = if (item.type == FileItem.FileType.UNKNOWN) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            }
        }

        // The click handler reads the item from the holder when the click happens, so a holder
        // rebound to another row acts on its current item.
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ) = ItemHolder(parent).apply {
            itemView.setOnClickListener {
                onItemClicked(this@apply)
            }
            action.setOnClickListener { }
        }

        private fun onItemClicked(holder: ItemHolder) =
            when (val item = holder.item) {
                // An up-row click calls navigateUp, which does nothing while a download is running
                // or pending.
                null -> viewModel.navigateUp(listView)
                is FolderItem -> viewModel.openFolder(item, listView)
                is FileItem -> viewModel.openFile(item)
                else -> Unit
            }

        inner class ItemHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.filepicker_item, parent, false)
        ) {
            val icon = itemView.findViewById<ImageView>(R.id.iivFileIcon)
            val title = itemView.findViewById<TextView>(R.id.tvFileName)
            val date = itemView.findViewById<TextView>(R.id.tvDate)
            val action = itemView.findViewById<View>(R.id.btnFileAction)
            /**
             * The layout's own tint, taken per holder, gives folders, up rows and UNKNOWN files
             * their normal look again after the holder showed a tinted file.
             */
            val defaultTint: ColorStateList? = ImageViewCompat.getImageTintList(icon)

            var item: Any? = null

            fun bind(value: Any?) {
                item = value
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dropbox_picker)
        findViewById<Toolbar>(R.id.tbDropboxPicker).apply {
            ViewCompat.setOnApplyWindowInsetsListener(
                this,
                BaseActivity.ToolbarInsetsListener()
            )
            setSupportActionBar(this)
        }
        setupBackHandling()
        loginButtonView.setOnClickListener { viewModel.startLogin(this) }
        refreshView.apply {
            ViewCompat.setOnApplyWindowInsetsListener(
                this,
                BaseActivity.ListInsetsListener()
            )
            // Pull-to-refresh reloads the current folder from the network without checking the
            // cache first.
            setOnRefreshListener {
                viewModel.currentFolder.value?.let {
                    viewModel.loadFolderContents(it)
                }
            }
        }
        listView.apply {
            layoutManager = GridLayoutManager(
                this@DropboxPickerActivity,
                resources.getInteger(R.integer.filepicker_grid_span_count)
            ).apply {
                // Up rows span the full width, while folders and files take one cell each; for
                // example, with a span count of 3, the list up, A, B, C, D becomes an up row, then
                // A B C, then D.
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int) =
                        if (this@DropboxPickerActivity.adapter.items[position] == null) {
                            spanCount
                        } else {
                            1
                        }
                }
            }
            adapter = this@DropboxPickerActivity.adapter
        }
        // Back first walks up the folder stack; only when navigateUp refuses does the activity
        // finish.
        onBackPressedDispatcher.addCallback(
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (!viewModel.navigateUp(listView)) {
                        finishAfterBack(this)
                    }
                }
            }
        )
        // After recreation, any search mode left in the surviving view model is ended, and the
        // list goes back to the folder under the search.
        if (savedInstanceState != null) {
            viewModel.resetList(listView)
        }
        viewModel.signInState.observe(this) {
            onSignInStateChanged(it)
        }
        viewModel.currentFolder.observe(this) {
            onFolderChanged(it)
        }
        viewModel.files.observe(this) {
            onFilesChanged(it)
        }
        viewModel.searchQuery.observe(this) {
            onSearchQueryChanged(it)
        }
        viewModel.loadState.observe(this) {
            onLoadStateChanged(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MenuCompat.setGroupDividerEnabled(menu, true)
        menuInflater.inflate(R.menu.activity_dropbox_picker, menu)
        // searchView
        menu.findItem(R.id.menuDropboxPickerSearch)?.let { item ->
            searchMenuItem = item
            (item.actionView as SearchView).apply {
                // A submit or a suggestion click clears this flag, so the next focus change keeps
                // the query. Any other focus change refills the last search text or, if there is
                // none, collapses the search item.
                var isNotSubmitted = true
                isQueryRefinementEnabled = true
                setSearchableInfo(
                    ContextCompat.getSystemService(
                        this@DropboxPickerActivity,
                        SearchManager::class.java
                    )?.getSearchableInfo(componentName)
                )
                setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                    override fun onSuggestionSelect(position: Int) = false
                    override fun onSuggestionClick(position: Int): Boolean {
                        isNotSubmitted = false
                        return false
                    }
                })
                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        isNotSubmitted = false
                        return false
                    }
                    override fun onQueryTextChange(newText: String?) = false
                })
                setOnQueryTextFocusChangeListener { _, hasFocus ->
                    contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE
                    if (isNotSubmitted) {
                        viewModel.searchText?.let {
                            setQuery(it, false)
                        } ?: item.collapseActionView()
                    }
                    // The flag is set again after every focus change, so a skip covers only one
                    // change.
                    isNotSubmitted = true
                }
            }
            item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem) = true
                // Collapsing the search item leaves search mode and returns the list to the folder
                // under the search.
                override fun onMenuItemActionCollapse(item: MenuItem) = run {
                    viewModel.resetList(listView)
                    true
                }
            })
        }
        // radioGroup
        menu.findItem(
            when (viewModel.sortBy()) {
                "title_asc" -> R.id.menuDropboxPickerSortByTitleAsc
                "title_desc" -> R.id.menuDropboxPickerSortByTitleDesc
                "modify_newer_first" -> R.id.menuDropboxPickerSortByDateNewer
                "modify_older_first" -> R.id.menuDropboxPickerSortByDateOlder
                else -> -1
            }
        )?.let { it.isChecked = true }
        // visibility
        viewModel.signInState.observe(this) {
            // Every item, search and sort included, is shown only while signed in.
            val visible = it == SignInState.SIGNED_IN
            for (i in 0 until menu.size()) {
                menu.getItem(i).isVisible = visible
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null && intent.action == Intent.ACTION_VIEW) {
            if (
                intent.data?.scheme == getString(R.string.dropbox_scheme) &&
                intent.data?.getQueryParameter("code") != null
            ) {
                // The code comes back on the redirect URI built in startLogin; completeLogin pairs
                // it with that view model's verifier.
                viewModel.completeLogin(intent.data?.getQueryParameter("code")!!)
            }
        }
        if (intent != null && intent.action == Intent.ACTION_SEARCH) {
            val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
            // The query is saved for later suggestions. resetList then ends any earlier search, so
            // its pseudo-folder is popped rather than stacked under the new one.
            DropboxSearchSuggestionsProvider.save(application, query)
            viewModel.resetList(listView)
            viewModel.search(query, listView)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        // sign out
        R.id.menuDropboxPickerSignOut -> {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.welcome_reuest_connection_title)
                .setMessage(R.string.welcome_reuest_connection_message)
                .setPositiveButton(R.string.Disconnect) { _, _ ->
                    searchMenuItem?.collapseActionView()
                    // Collapsing the search item first runs resetList through the expand listener,
                    // leaving search mode before signOut clears the stack.
                    viewModel.signOut()
                }
                .setNegativeButton(R.string.Cancel, null)
                .show()
            true
        }
        // sort by modify
        R.id.menuDropboxPickerSortByDateOlder -> {
            // Menu items do not check themselves, so each handler stores the order, re-sorts the
            // list and marks the chosen item.
            viewModel.setSortBy("modify_older_first")
            item.isChecked = true
            true
        }
        R.id.menuDropboxPickerSortByDateNewer -> {
            viewModel.setSortBy("modify_newer_first")
            item.isChecked = true
            true
        }
        // sort by title
        R.id.menuDropboxPickerSortByTitleDesc -> {
            viewModel.setSortBy("title_desc")
            item.isChecked = true
            true
        }
        R.id.menuDropboxPickerSortByTitleAsc -> {
            viewModel.setSortBy("title_asc")
            item.isChecked = true
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * For each state, exactly one of the list, the login button and the progress view is visible.
     */
    private fun onSignInStateChanged(state: SignInState) {
        refreshView.visibility =
            if (state == SignInState.SIGNED_IN) View.VISIBLE else View.GONE
        loginButtonView.visibility =
            if (state == SignInState.NOT_SIGNED_IN) View.VISIBLE else View.GONE
        progressView.visibility =
            if (state == SignInState.IN_PROCESSING) View.VISIBLE else View.GONE
    }

    private fun onFolderChanged(folder: FolderItem?) {
        // Both the root and search pseudo-folders have empty names, so both are titled with
        // dropbox_root.
        title = folder?.name?.takeIf { it.isNotEmpty() } ?: getString(R.string.dropbox_root)
        refreshView.isEnabled = folder != null
    }

    private fun onFilesChanged(files: List<Any?>) {
        adapter.items.clear()
        adapter.items.addAll(files)
        adapter.notifyDataSetChanged()
    }

    private fun onLoadStateChanged(state: LoadState) {
        progressFullSizeView.visibility =
            if (state == LoadState.PROCESSING) View.VISIBLE else View.GONE
        // Only one snackbar is shown at a time. Retry only sets loadState back to IDLE, which
        // hides the snackbar and allows navigation again; it does not repeat the failed request.
        if (state == LoadState.ERROR && snackbar == null) {
            Snackbar.make(
                progressFullSizeView,
                R.string.error_loading_failed,
                Snackbar.LENGTH_INDEFINITE
            ).setAction(R.string.Retry) {
                viewModel.loadState.value = LoadState.IDLE
            }.also {
                it.show()
                snackbar = it
            }
        }
        if (state != LoadState.ERROR) {
            snackbar?.let {
                it.dismiss()
                snackbar = null
            }
        }
        // Finishing here hands the downloaded file's intent to PickerContract.parseResult.
        if (state == LoadState.DONE && viewModel.result != null) {
            setResult(RESULT_OK, viewModel.result)
            finish()
        }
    }

    /**
     * A null query means no folder load is running, and the swipe spinner stops then. While a load
     * runs, refresh stays enabled only if the swipe started it, and the linear bar shows only for
     * loads not started by the swipe. For example, opening a folder shows the bar and disables the
     * swipe until the result arrives.
     */
    private fun onSearchQueryChanged(query: String?) {
        refreshView.isRefreshing = refreshView.isRefreshing && query != null
        refreshView.isEnabled =
            viewModel.currentFolder.value != null &&
            (refreshView.isRefreshing || query == null)
        progressLinearView.visibility =
            if (query == null || refreshView.isRefreshing) View.GONE else View.VISIBLE
    }
}
