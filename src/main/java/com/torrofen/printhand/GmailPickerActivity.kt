/*
 * Lets the user sign in to Gmail with an OAuth code flow that uses PKCE, browse labels, threads
 * and messages, run searches, and hand either one downloaded attachment or a bundle of messages
 * back to the caller as the activity result. GmailViewModel keeps the navigation state (selected
 * label, selected thread, search query), the tokens in default SharedPreferences, process-wide
 * caches in its companion and the LiveData that the activity observes. Each list load is stamped
 * with a random request id, and only the newest stamp may publish its items. The activity renders
 * those items in a grid RecyclerView and sends clicks back to the ViewModel. When ActionState.DONE
 * arrives with a resultIntent, the activity returns it with setResult and finishes.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.net.Uri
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
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import bundle.MessageBundle
import com.google.android.material.chip.Chip
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.torrofen.printhandutils.ServiceHosts
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.Headers.Companion.headersOf
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import com.torrofen.CrashReporter
import util.UriOpener
import androidx.preference.PreferenceManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.io.encoding.decodingWith

/**
 * The activity holds only view wiring and a mirror of the current item list. Everything that has
 * to survive recreation, including navigation, caches, tokens and the pending result, is kept in
 * GmailViewModel, which is obtained through vm.
 */
class GmailPickerActivity : AuthPickerActivity() {

    /**
     * Starts this activity with no input and turns the intent it finishes with into a Result. That
     * intent is the resultIntent that GmailViewModel builds in openMessage, attachmentDelivery or
     * onDownloadClick.
     */
    class PickFileContract : ActivityResultContract<Void?, PickFileContract.Result?>() {

        companion object

        data class Result(
            val uri: Uri,
            val mimeType: String
        )

        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, GmailPickerActivity::class.java)
        }

        /**
         * Whatever resultCode is, the result is built only from the intent's data and type. It is
         * null when the intent, its data or its type is missing, for example when the user backs
         * out and no intent comes back.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Result? {
            val uri: Uri = intent?.data ?: return null
            val mimeType: String = intent.type ?: return null
            return Result(uri, mimeType)
        }
    }

    /**
     * Which list is shown follows a fixed priority: an active searchQuery first, then
     * selectedThread, then selectedLabel, and the label list otherwise. getCurrentItems applies
     * that order, and onBack unwinds it one level at a time. Network calls use OkHttp's blocking
     * execute(), so each one runs either inside a withContext(Dispatchers.IO) block or on a
     * coroutine launched on Dispatchers.IO. LiveData values are only set from the main thread.
     */
    class GmailViewModel(app: Application) : BaseViewModel(app) {

        /**
         * One request fetches every label with only its id and name, and labelList is filled in
         * place. An auth error triggers refreshToken and another pass. Any other failure is
         * reported through CrashReporter and leaves labelList with whatever had been added by
         * then.
         */
        override suspend fun labelListFetcher(labelList: ArrayList<LabelItem>) {
            try {
                var retry = true
                while (retry) {
                    apiClient.newCall(
                        Request.Builder()
                            .url(
                                ServiceHosts.url(GMAIL_API_BASE_URL).toHttpUrl()
                                    .newBuilder()
                                    .addPathSegment("labels")
                                    .addQueryParameter("fields", "labels(id,name)")
                                    .build()
                            )
                            .addHeader("Authorization", "Bearer $accessToken")
                            .get()
                            .build()
                    ).execute().use { response ->
                        if (isAuthError(response)) {
                            // A successful refresh has already stored the new token, and the
                            // accessToken getter reads preferences again, so the next pass sends
                            // it. A failed refresh ends the loop with the list unchanged.
                            if (!refreshToken()) retry = false
                        } else {
                            if (!response.isSuccessful) {
                                throw Exception(
                                    "Response http ${response.code} :: ${response.message}"
                                )
                            }
                            val responseBody = response.body
                                ?: throw Exception("Response body is null")
                            val responseBodyText = responseBody.string()
                            val responseBodyJson = JSONObject(responseBodyText)
                            val labelsJson = responseBodyJson.optJSONArray("labels")
                            if (labelsJson != null) {
                                for (i in 0 until labelsJson.length()) {
                                    val labelJson = labelsJson.optJSONObject(i) ?: continue
                                    val id = labelJson.optString("id")
                                    val name = labelJson.optString("name")
                                    // CHAT is the only label id this fetcher drops. fetchDefault
                                    // keeps every label the server returns.
                                    if (id != "CHAT") {
                                        labelList.add(LabelItem(id, name))
                                    }
                                }
                                // The pseudo label with an empty id stands for all mail:
                                // threadPageFetcher and loadLabel leave out labelIds when the id
                                // is empty, and getLabelTitle shows label_all for it.
                                labelList.add(LabelItem("", "ALL"))
                                if (labelList.size > 1) {
                                    // For example, labels SENT, Work, INBOX plus the pseudo label
                                    // get the indexes 5, 1000, 1 and 7 and sort to INBOX, SENT,
                                    // all mail, Work. sortWith is stable, so user labels that
                                    // share index 1000 keep the order the server sent.
                                    labelList.sortWith(SystemLabelComparator())
                                }
                            }
                            retry = false
                        }
                    }
                }
            } catch (e: Exception) {
                CrashReporter.report(e)
            }
        }

        /**
         * Fetches one thread in full format, keeping only the id, date, snippet and payload of
         * each message, and appends each message parsed by parseMessage to messageList. Errors are
         * reported, and messageList keeps whatever had been added before the failure.
         */
        override suspend fun threadMessagesFetcher(
            threadItem: ThreadItem,
            messageList: ArrayList<MessageItem>
        ) {
            try {
                var retry = true
                while (retry) {
                    apiClient.newCall(
                        Request.Builder()
                            .url(
                                ServiceHosts.url(GMAIL_API_BASE_URL).toHttpUrl()
                                    .newBuilder()
                                    .addPathSegment("threads")
                                    .addPathSegment(threadItem.threadId)
                                    .addQueryParameter("format", "full")
                                    .addQueryParameter(
                                        "fields",
                                        "messages(id,internalDate,snippet,payload)"
                                    )
                                    .build()
                            )
                            .addHeader("Authorization", "Bearer $accessToken")
                            .get()
                            .build()
                    ).execute().use { response ->
                        if (isAuthError(response)) {
                            if (!refreshToken()) retry = false
                        } else {
                            if (!response.isSuccessful) {
                                throw Exception(
                                    "Response http ${response.code} :: ${response.message}"
                                )
                            }
                            val responseBody = response.body
                                ?: throw Exception("Response body is null")
                            val responseBodyText = responseBody.string()
                            val responseBodyJson = JSONObject(responseBodyText)
                            val messagesJson = responseBodyJson.optJSONArray("messages")
                            if (messagesJson != null) {
                                for (i in 0 until messagesJson.length()) {
                                    val messageJson = messagesJson.optJSONObject(i) ?: continue
                                    messageList.add(parseMessage(messageJson))
                                }
                            }
                            retry = false
                        }
                    }
                }
            } catch (e: Exception) {
                CrashReporter.report(e)
            }
        }

        /**
         * Reads one page of up to THREAD_PAGE_SIZE thread ids (20) and then loads their metadata
         * in a single batch through fetchThreads. The returned token is "" on the last page,
         * because optString gives "" for a missing key, and stays null if an exception struck
         * before the token was read.
         */
        override suspend fun threadPageFetcher(
            labelItem: LabelItem,
            page: String?,
            threadList: ArrayList<ThreadItem>
        ): String? {
            var nextPage: String? = null
            try {
                var retry = true
                while (retry) {
                    val request = ServiceHosts.url(GMAIL_API_BASE_URL).toHttpUrl()
                        .newBuilder()
                        .addPathSegment("threads")
                        .addQueryParameter("maxResults", THREAD_PAGE_SIZE.toString())
                        .addQueryParameter(
                            "fields",
                            "nextPageToken,threads(id)"
                        )
                    // The empty id of the all-mail pseudo label leaves the listing unfiltered.
                    if (labelItem.labelId.isNotEmpty()) {
                        request.addQueryParameter("labelIds", labelItem.labelId)
                    }
                    // A null page asks for the first page, and any later token continues from
                    // where the previous page stopped.
                    if (page != null) {
                        request.addQueryParameter("pageToken", page)
                    }
                    apiClient.newCall(
                        Request.Builder()
                            .url(
                                request.build()
                            )
                            .addHeader("Authorization", "Bearer $accessToken")
                            .get()
                            .build()
                    ).execute().use { response ->
                        if (isAuthError(response)) {
                            if (!refreshToken()) retry = false
                        } else {
                            if (!response.isSuccessful) {
                                throw Exception(
                                    "Response http ${response.code} :: ${response.message}"
                                )
                            }
                            val responseBody = response.body
                                ?: throw Exception("Response body is null")
                            val responseBodyText = responseBody.string()
                            val responseBodyJson = JSONObject(responseBodyText)
                            val threadsJson = responseBodyJson.optJSONArray("threads")
                            if (threadsJson != null) {
                                val threadIdList = ArrayList<String>()
                                for (i in 0 until threadsJson.length()) {
                                    val threadJson = threadsJson.optJSONObject(i) ?: continue
                                    val threadId = threadJson.optString("id")
                                    threadIdList.add(threadId)
                                }
                                fetchThreads(
                                    threadIdList,
                                    threadList
                                )
                            }
                            // Read even when the response has no threads array, so an empty page
                            // still reports whether more pages follow.
                            nextPage = responseBodyJson.optString("nextPageToken")
                            retry = false
                        }
                    }
                }
            } catch (e: Exception) {
                CrashReporter.report(e)
            }
            return nextPage
        }

        /**
         * Produces one MessageBundle.Record per message, in list order, and writes them all to
         * storeUri. Inline images are fetched one attachment at a time on the calling thread;
         * openMessage calls this on Dispatchers.IO.
         */
        override suspend fun inlineImageMessageBuilder(
            storeUri: Uri,
            messageList: List<MessageItem>
        ) {
            val records = messageList.map { messageItem ->
                var text = messageItem.bodyText
                // Replace each referenced inline attachment with a base64 data URI
                for (attachment in messageItem.attachments) {
                    // For example, an attachment whose cid is img1 is looked up as cid:img1.
                    // Attachments that had no X-Attachment-Id header carry the placeholder from
                    // parsePart, so they are looked up as cid:__none__.
                    val cidReference = "cid:${attachment.cid}"
                    // Attachments that the body does not reference are not downloaded; they appear
                    // in the record only by title.
                    if (!text.contains(cidReference)) continue
                    try {
                        var retry = true
                        while (retry) {
                            buildAttachmentRequest(messageItem, attachment).execute()
                                .use { attachmentResponse ->
                                    if (isAuthError(attachmentResponse)) {
                                        if (!refreshToken()) retry = false
                                    } else {
                                        if (!attachmentResponse.isSuccessful) {
                                            throw Exception(
                                                "Response http ${attachmentResponse.code} :: ${attachmentResponse.message}"
                                            )
                                        }
                                        val attachmentBody = attachmentResponse.body
                                            ?: throw Exception("Response body is null")
                                        val attachmentJson = JSONObject(attachmentBody.string())
                                        // URL-safe base64 to standard base64
                                        val data = attachmentJson
                                            .optString("data")
                                            .replace('-', '+')
                                            .replace('_', '/')
                                        // With a mimeType of image/png the reference becomes
                                        // data:image/png;base64, followed by the converted
                                        // attachment data.
                                        val dataUri =
                                            "data:${attachment.mimeType};base64,$data"
                                        // replace rewrites every occurrence, so an image
                                        // referenced twice is fetched only once.
                                        text = text.replace(cidReference, dataUri)
                                        retry = false
                                    }
                                }
                        }
                    } catch (e: Exception) {
                        // A failure on one attachment is reported and its cid reference is left in
                        // the text; the loop continues with the next attachment and the record is
                        // still written.
                        CrashReporter.report(e)
                    }
                }
                // The record carries the rewritten body, while attachments are reduced to their
                // titles; the recipient lists are copied address by address.
                MessageBundle.Record(
                    date = messageItem.dateMillis,
                    from = MessageBundle.Address(
                        messageItem.from.email,
                        messageItem.from.displayName
                    ),
                    toList = messageItem.toRecipients.map { address ->
                        MessageBundle.Address(address.email, address.displayName)
                    },
                    ccList = messageItem.ccRecipients.map { address ->
                        MessageBundle.Address(address.email, address.displayName)
                    },
                    bccList = messageItem.bccRecipients.map { address ->
                        MessageBundle.Address(address.email, address.displayName)
                    },
                    subject = messageItem.subject,
                    body = text,
                    attachments = messageItem.attachments.map { it.title }
                )
            }
            MessageBundle.writer.write(MessageBundle(records), storeUri)
        }

        /**
         * The open label and thread are stored only outside a search, so a later launch reopens
         * the same screen. Setting resultIntent and then DONE lets the activity's action observer
         * call setResult and finish. The actionLiveData.value assignment needs the main thread.
         */
        override suspend fun attachmentDelivery(
            storeUri: Uri,
            attachmentItem: AttachmentInfo
        ) {
            if (searchQuery == null) {
                storeSelectedLabel(selectedLabel)
                storeSelectedThread(selectedThread)
            }
            resultIntent = Intent().setDataAndType(storeUri, attachmentItem.mimeType)
            actionLiveData.value = ActionState.DONE
        }

        /**
         * The exception itself is not looked at; ERROR makes the activity show its indefinite
         * snackbar until the user taps retry.
         */
        override suspend fun errorReporter(error: Exception) {
            actionLiveData.value = ActionState.ERROR
        }

        /**
         * Gives each system label a fixed place: inbox, unread, starred, important, sent and
         * drafts come first, then the all-mail pseudo label, trash and spam, then the five
         * categories. Any other id gets 1000, which puts user labels last.
         */
        private class SystemLabelComparator : Comparator<LabelItem> {

            override fun compare(a: LabelItem, b: LabelItem): Int {
                return compareValues(sortIndex(a), sortIndex(b))
            }

            private fun sortIndex(a: LabelItem): Int = when (a.labelId) {
                "CATEGORY_PERSONAL"-> 10
                "CATEGORY_SOCIAL" -> 11
                "CATEGORY_PROMOTIONS" -> 12
                "CATEGORY_UPDATES" -> 13
                "CATEGORY_FORUMS" -> 14
                "STARRED" -> 3
                "INBOX" -> 1
                "IMPORTANT" -> 4
                "SENT" -> 5
                "DRAFT" -> 6
                "" -> 7
                "TRASH" -> 8
                "SPAM" -> 9
                "UNREAD" -> 2
                else -> 1000
            }
        }

        /**
         * These companion values are shared by every GmailViewModel in the process and outlive any
         * single instance, so a recreated activity finds lists it already loaded. logout clears
         * all of them.
         */
        companion object {

            /**
             * Maps a label id to every thread loaded for it so far, with pages appended in order
             * by loadLabel.
             */
            private val CACHE_LABEL = mutableMapOf<String, List<Any?>>()

            /**
             * Maps a thread id to its parsed messages; fetchThread writes an entry only when its
             * load ended without an exception.
             */
            private val CACHE_THREAD = mutableMapOf<String, List<Any?>>()

            // next page token of every loaded label
            private val QUERY_THREAD = mutableMapOf<String, String>()

            /**
             * Messages of the current search across every loaded page. onSearch resets it to null,
             * which makes getCurrentItems start a fresh search.
             */
            private var LOCAL_SEARCH: List<Any?>? = null

            // next page token of the current search
            private var LAST_QUERY: String? = null

            /**
             * Label list of the top screen; null means it has not been loaded yet, so
             * getCurrentItems calls fetchDefault.
             */
            private var DEFAULT_CACHE: List<Any?>? = null

            /**
             * Content type of each inner part of a batch request, whose body is a single request
             * line for the batch endpoint to run.
             */
            private val MEDIA_TYPE_HTTP_JSON = "application/http; charset=utf-8".toMediaType()

            private fun isAuthError(response: Response): Boolean {
                // Either a 401 response.code or a response.message equal to "token expired" (case ignored)
                // counts as an expired token. Callers answer it by refreshing once per pass and
                // retrying.
                return response.code == 401 || "token expired".equals(response.message, true)
            }

            /**
             * URL-safe alphabet, no trailing = padding and no line breaks: the base64url form PKCE
             * expects for both the verifier and the challenge.
             */
            private const val PKCE_FLAGS =
                android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP

            /**
             * 32 random bytes are 256 bits, and 256 / 6 rounds up to 43 base64url characters,
             * which sits inside the 43 to 128 characters PKCE allows.
             */
            private fun createCodeVerifier(): String {
                val bytes = ByteArray(32)
                SecureRandom().nextBytes(bytes)
                return android.util.Base64.encodeToString(bytes, PKCE_FLAGS)
            }

            /**
             * S256 challenge: the SHA-256 digest of the verifier's ASCII bytes, encoded the same
             * way, also gives 43 characters. The token endpoint checks it against the
             * code_verifier that onAuth sends.
             */
            private fun createCodeChallenge(verifier: String): String {
                val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
                return android.util.Base64.encodeToString(digest, PKCE_FLAGS)
            }

            /**
             * Splits a single header address. For N <E>, substringAfter gives E> and removeSuffix
             * strips the >, while substringBefore gives N. For <E> with no space before it, the
             * whole value is kept, the < and > are stripped, and the name is "" because the
             * default is used when the delimiter is missing. A bare E passes through unchanged
             * with an empty name.
             */
            private fun parseAddress(data: String): EmailAddress {
                return EmailAddress(
                    data.substringAfter(" <").removePrefix("<").removeSuffix(">"),
                    data.substringBefore(" <", "")
                )
            }

            /**
             * Splits a header on comma plus space outside double quotes. For "B, A" <x>, C <y> the
             * comma inside the quotes is skipped, and the result is "B, A" <x> and C <y>.
             */
            private fun splitAddresses(data: String): List<String> {
                val result = ArrayList<String>()
                var quoted = false
                var start = 0
                for (i in data.indices) {
                    // Each quote flips the state, so a quoted display name containing ", " stays
                    // in one piece.
                    if (data[i] == '"') {
                        quoted = !quoted
                    } else if (!quoted && data.startsWith(", ", i)) {
                        result.add(data.substring(start, i))
                        // Skips both the comma and the space, so the next segment starts at its
                        // first real character.
                        start = i + 2
                    }
                }
                // The tail is always added, so an empty header gives one empty string, which
                // parseAddress turns into an address with empty email and name.
                result.add(data.substring(start))
                return result
            }

            /**
             * Stores a label as a JSON string of id and name, or null when no label is open.
             * storeSelectedLabel writes the null, which removes the preference.
             */
            private fun toJsonLabel(label: LabelItem?): String? {
                return if (label != null) {
                    val json = JSONObject()
                    json.put("id", label.labelId)
                    json.put("name", label.labelName)
                    json.toString()
                } else {
                    null
                }
            }

            /**
             * Stores every field parseThread needs to rebuild the ThreadItem on the next launch,
             * including each sender as an email and name pair.
             */
            private fun toJsonThread(thread: ThreadItem?): String? {
                return if (thread != null) {
                    val json = JSONObject()
                    json.put("id", thread.threadId)
                    json.put("subject", thread.subject)
                    val from = JSONArray()
                    for (address in thread.from) {
                        val item = JSONObject()
                        item.put("email", address.email)
                        item.put("name", address.displayName)
                        from.put(item)
                    }
                    json.put("from", from)
                    json.put("date", thread.dateMillis)
                    json.put("messages_count", thread.messageCount)
                    json.put("snippet", thread.snippet)
                    json.toString()
                } else {
                    null
                }
            }

            /**
             * A missing preference, an empty string or the text null all mean no label. Malformed
             * JSON is reported and also gives null, so startup falls back to the label list.
             */
            private fun parseLabel(data: String?): LabelItem? {
                var label: LabelItem? = null
                val value = if (data.isNullOrEmpty() || data == "null") null else data
                if (value != null) {
                    try {
                        val json = JSONObject(value)
                        label = LabelItem(json.optString("id"), json.optString("name"))
                    } catch (e: Exception) {
                        CrashReporter.report(e)
                    }
                }
                return label
            }

            /**
             * Missing fields fall back to optString's "" and to 0 for the date and the message
             * count; malformed JSON is reported and gives null.
             */
            private fun parseThread(data: String?): ThreadItem? {
                var thread: ThreadItem? = null
                val value = if (data.isNullOrEmpty() || data == "null") null else data
                if (value != null) {
                    try {
                        val json = JSONObject(value)
                        val from = ArrayList<EmailAddress>()
                        val array = json.optJSONArray("from")
                        if (array != null) {
                            for (i in 0 until array.length()) {
                                val item = array.optJSONObject(i)
                                if (item != null) {
                                    from.add(EmailAddress(item.optString("email"), item.optString("name")))
                                }
                            }
                        }
                        thread = ThreadItem(
                            json.optString("id"),
                            json.optString("subject"),
                            from,
                            json.optLong("date"),
                            json.optInt("messages_count"),
                            json.optString("snippet")
                        )
                    } catch (e: Exception) {
                        CrashReporter.report(e)
                    }
                }
                return thread
            }
        }

        private val app: Application = app

        /**
         * One client per ViewModel. Every call made with it blocks until the response arrives, so
         * no caller may run on the main thread.
         */
        private val apiClient = OkHttpClient.Builder().build()

        private val clientId: String = app.getString(R.string.gmail_client_id)

        /**
         * The scheme comes from resources, and the redirect must match exactly what onAuth sends
         * again to the token endpoint.
         */
        private val redirectUri: String = "${app.getString(R.string.gmail_redirect_scheme)}:///gmail"

        /**
         * Set by onLogin and consumed once by onAuth. If it is null when the code arrives, for
         * example because this ViewModel was recreated in between, the exchange is refused.
         */
        private var codeVerifier: String? = null

        /**
         * Declared before selectedLabel, selectedThread and the LiveData fields, because their
         * initializers read preferences through it.
         */
        private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)

        /**
         * Saved scroll state of the label list, taken by openLabel and restored by onBack when the
         * label is closed.
         */
        private val listStateDefaultList = SparseArray<Parcelable>()

        /**
         * Saved scroll state of a label's thread list, taken by openThread, or by onSearch when a
         * search starts over a label.
         */
        private val listStateLabel = SparseArray<Parcelable>()

        /**
         * Saved scroll state of a thread's message list, taken only when a search starts while a
         * thread is open.
         */
        private val listStateThread = SparseArray<Parcelable>()

        /**
         * Restored from what openMessage or attachmentDelivery stored, so a new launch opens
         * directly on the last used label and thread.
         */
        private var selectedLabel: LabelItem? = loadSelectedLabel()

        private var selectedThread: ThreadItem? = loadSelectedThread()

        /**
         * A non-null query outranks the selected thread and label in getCurrentItems, getFilter
         * and onBack.
         */
        var searchQuery: String? = null
            private set

        /**
         * Read by the activity once action becomes DONE, and then passed to setResult.
         */
        var resultIntent: Intent? = null

        /**
         * Starts as OK only when both tokens are stored; with either token missing the login
         * button is shown.
         */
        private val authLiveData = MutableLiveData(
            if (refreshToken != null && accessToken != null) AuthState.OK else AuthState.NONE
        )

        private val titleLiveData = MutableLiveData<ListItem?>(getCurrentTitle())

        private val loadStateLiveData = MutableLiveData(LoadState.IDLE)

        /**
         * Id of the newest pending list load, or null when none is pending. A finishing load
         * publishes only if its id still matches, and onLoadMore starts paging only while this is
         * null.
         */
        private var loadRequestId: String? = null

        /**
         * Declared after loadStateLiveData and the selection fields, because getCurrentItems
         * writes the load state and may start a fetch during construction. Without stored tokens
         * the list starts empty and no request is made.
         */
        private val itemsLiveData = MutableLiveData<List<Any?>?>(
            if (authLiveData.value == AuthState.OK) {
                getCurrentItems()
            } else {
                emptyList()
            }
        )

        private val actionLiveData = MutableLiveData(ActionState.IDLE)

        /**
         * Read from preferences on every access, so a token saved by refreshToken is used by the
         * next request that is built. Assigning null removes the key, as SharedPreferences does
         * for a null string.
         */
        private var accessToken: String?
            get() {
                return prefs.getString("gmail_access_token", null)
            }
            set(value) {
                prefs.edit().putString("gmail_access_token", value).apply()
            }

        private var refreshToken: String?
            get() {
                return prefs.getString("gmail_refresh_token", null)
            }
            set(value) {
                prefs.edit().putString("gmail_refresh_token", value).apply()
            }

        /**
         * Address of the signed-in account, "" when unknown; formatRecipient compares against it
         * to show the account's own messages as the gmail_me string.
         */
        var myEmail: String
            get() {
                return prefs.getString("gmail_my_email", "") ?: ""
            }
            private set(value) {
                prefs.edit().putString("gmail_my_email", value).apply()
            }

        val items: MutableLiveData<List<Any?>?>
            get() {
                return itemsLiveData
            }

        val loadState: MutableLiveData<LoadState>
            get() {
                return loadStateLiveData
            }

        val title: MutableLiveData<ListItem?>
            get() {
                return titleLiveData
            }

        /**
         * Exposed as a mutable value because the activity writes it back to IDLE from the
         * snackbar's retry action.
         */
        val action: MutableLiveData<ActionState>
            get() {
                return actionLiveData
            }

        val auth: MutableLiveData<AuthState>
            get() {
                return authLiveData
            }

        /**
         * parseLabel reads the "" default for a missing key the same way as a stored null.
         */
        private fun loadSelectedLabel(): LabelItem? {
            return parseLabel(prefs.getString("gmail_label", ""))
        }

        private fun loadSelectedThread(): ThreadItem? {
            return parseThread(prefs.getString("gmail_thread", ""))
        }

        /**
         * Picks the list for the current level and returns it through getFilter, either cached or
         * empty. If it is empty because nothing is cached, a fetch is started, and its result
         * later replaces itemsLiveData. loadRequestId is cleared first, so a load still running
         * for the previous level finishes without publishing or caching. For example, opening a
         * label and pressing back before it loads discards that label's result.
         */
        private fun getCurrentItems(): List<Any?> {
            this.loadRequestId = null
            loadStateLiveData.value = LoadState.IDLE

            val query = searchQuery
            if (query != null) {
                // The also block runs only when there is no cached search, so a search that is
                // already loaded is not requested again.
                val localSearch: List<Any?> = LOCAL_SEARCH ?: emptyList<Any?>().also {
                    search(query)
                }

                return getFilter(localSearch)
            }

            val thread = selectedThread
            if (thread != null) {
                val threadCache: List<Any?> = CACHE_THREAD[thread.threadId] ?: emptyList<Any?>().also {
                    fetchThread(thread)
                }

                return getFilter(threadCache)
            }

            val label = selectedLabel
            if (label != null) {
                val labelCache: List<Any?> = CACHE_LABEL[label.labelId] ?: emptyList<Any?>().also {
                    loadLabel(label)
                }

                return getFilter(labelCache)
            }

            return getFilter(DEFAULT_CACHE ?: emptyList<Any?>().also {
                fetchDefault()
            })
        }

        /**
         * A thread's subject outranks its label; with neither selected, the activity falls back to
         * the btn_gmail string.
         */
        private fun getCurrentTitle(): ListItem? {
            return selectedThread ?: selectedLabel
        }

        /**
         * Takes the token as a parameter because onAuth calls it before the new tokens are stored.
         * Failures are only reported, so sign-in continues with an empty or stale address.
         */
        private fun fetchProfile(token: String) {
            try {
                val url = ServiceHosts.url("https://gmail.googleapis.com/gmail/v1/users/me/").toHttpUrl()
                    .newBuilder()
                    .addPathSegment("profile")
                    .addQueryParameter("fields", "emailAddress")
                    .build()

                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $token")
                    .get()
                    .build()

                this@GmailViewModel.apiClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw Exception("Response http ${response.code} :: ${response.message}")
                    }

                    val body = response.body
                        ?: throw Exception("Response body is null")

                    val json = JSONObject(body.string())
                    // The setter writes to preferences before the emptiness check, so an empty
                    // response still overwrites any earlier address.
                    myEmail = json.optString("emailAddress")

                    if (myEmail.isEmpty()) {
                        throw Exception("Response json $json")
                    }
                }
            } catch (ex: Exception) {
                CrashReporter.report(ex)
            }
        }

        /**
         * Loads every message of one thread in full format. The request id stamped here lets a
         * newer navigation discard this result.
         */
        private fun fetchThread(thread: ThreadItem) {
            val requestId = UUID.randomUUID().toString()

            loadRequestId = requestId

            loadStateLiveData.value = LoadState.PROCESSING

            viewModelScope.launch {
                val messages = ArrayList<MessageItem>()
                var failed = false

                withContext(Dispatchers.IO) {
                    var retry = true
                    while (retry) {
                        try {
                            val url = ServiceHosts.url("https://gmail.googleapis.com/gmail/v1/users/me/").toHttpUrl()
                                .newBuilder()
                                .addPathSegment("threads")
                                .addPathSegment(thread.threadId)
                                .addQueryParameter("format", "full")
                                .build()

                            val request = Request.Builder()
                                .url(url)
                                .header("Authorization", "Bearer $accessToken")
                                .get()
                                .build()

                            apiClient.newCall(request).execute().use { response ->
                                if (isAuthError(response)) {
                                    // A successful refresh repeats the request with the new token;
                                    // a failed refresh ends the loop with the messages still
                                    // empty.
                                    retry = refreshToken()
                                } else {
                                    if (!response.isSuccessful) {
                                        throw Exception("Response http ${response.code} :: ${response.message}")
                                    }

                                    val body = response.body
                                        ?: throw Exception("Response body is null")

                                    val array = JSONObject(body.string()).optJSONArray("messages")
                                    if (array != null) {
                                        for (i in 0 until array.length()) {
                                            val json = array.optJSONObject(i) ?: continue
                                            messages.add(parseMessage(json))
                                        }
                                    }
                                    retry = false
                                }
                            }
                        } catch (e: Exception) {
                            CrashReporter.report(e)
                            failed = true
                            retry = false
                        }
                    }
                }

                // A stale request is dropped entirely: nothing is cached and neither the items nor
                // the load state change.
                if (loadRequestId == requestId) {
                    // Only a load without an exception is cached, so after a failure the next
                    // visit fetches again, even though the partial list is shown now.
                    if (!failed) CACHE_THREAD[thread.threadId] = messages
                    itemsLiveData.value = getFilter(messages)
                    loadRequestId = null
                    loadStateLiveData.value = LoadState.IDLE
                }
            }
        }

        /**
         * Builds a MessageItem from one message resource. Subject and addresses come only from the
         * top-level payload headers, while parsePart walks the MIME tree for attachments and the
         * body. bodyText prefers non-blank HTML and falls back to the plain text.
         */
        @OptIn(ExperimentalEncodingApi::class)
        private fun parseMessage(json: JSONObject): MessageItem {
            val messageId = json.optString("id")
            val dateMillis = json.optLong("internalDate")
            var subject = ""
            var from = EmailAddress("", "")
            var toRecipients = emptyList<EmailAddress>()
            var ccRecipients = emptyList<EmailAddress>()
            var bccRecipients = emptyList<EmailAddress>()
            var html = ""
            var text = ""
            val attachments = ArrayList<AttachmentInfo>()

            // walks the MIME tree: parts with a file name are attachments, the others give the body text
            fun parsePart(part: JSONObject) {
                // optString yields "" for a missing filename, and blank names count as absent, so
                // such a part is treated as body content.
                val fileName = part.optString("filename").takeUnless { it.isNullOrBlank() }
                if (fileName != null) {
                    // An empty attachmentId is kept when the body has none.
                    val attachmentId = part.optJSONObject("body")?.optString("attachmentId") ?: ""
                    val mimeType = part.optString("mimeType")
                    // Placeholder for attachments that have no X-Attachment-Id header, so their
                    // lookup in inlineImageMessageBuilder matches only if the body literally
                    // contains cid:__none__.
                    var cid = "__none__"
                    val headers = part.optJSONArray("headers")
                    if (headers != null) {
                        for (i in 0 until headers.length()) {
                            val header = headers.optJSONObject(i)
                            // When several matching headers exist, the last one wins.
                            if (header != null && header.optString("name") == "X-Attachment-Id") {
                                cid = header.optString("value")
                            }
                        }
                    }
                    // A part with a file name is not walked into, so any children it has are
                    // ignored.
                    attachments.add(AttachmentInfo(attachmentId, mimeType, fileName, cid))
                } else {
                    // data is null only when the part has no body object; a body without data
                    // gives "", which decodes to an empty string.
                    val data = part.optJSONObject("body")?.optString("data")
                    if (data != null) {
                        // The body data is decoded as URL-safe base64 and then as UTF-8.
                        val decoded = Base64.UrlSafe.decode(data).decodeToString()
                        val mimeType = part.optString("mimeType")
                        if (mimeType == "text/html") {
                            if (html.isEmpty()) {
                                // Only the first HTML part found is kept, trimmed to its body
                                // element, which is turned into a div. For example,
                                // <html><head></head><body class=x>Hi</body></html> becomes <div
                                // class=x>Hi</div>. Without a <body tag, the delimiter calls leave
                                // the text unchanged.
                                html = decoded
                                    .replaceBefore("<body", "")
                                    .replaceAfter("</body>", "")
                                    .replace("<body", "<div")
                                    .replace("</body>", "</div>")
                            }
                        } else if (mimeType == "text/plain" && text.isEmpty()) {
                            // Keeps the first plain part and turns line breaks into HTML breaks.
                            // For example, a CRLF b LF c becomes a<br />b<br />c; the alternative
                            // \r\n comes first in the pattern, so CRLF yields one break and not
                            // two.
                            text = Regex("(\r\n|\n)").replace(decoded, "<br />")
                        }
                    }
                    // Children are walked after the part's own data, depth first, so the first
                    // HTML and text parts in document order win.
                    val parts = part.optJSONArray("parts")
                    if (parts != null) {
                        for (i in 0 until parts.length()) {
                            parts.optJSONObject(i)?.let { parsePart(it) }
                        }
                    }
                }
            }

            val payload = json.optJSONObject("payload")
            if (payload != null) {
                val headers = payload.optJSONArray("headers")
                if (headers != null) {
                    for (i in 0 until headers.length()) {
                        val header = headers.optJSONObject(i) ?: continue
                        when (header.optString("name")) {
                            "Subject" -> subject = header.optString("value")
                            "From" -> from = parseAddress(header.optString("value"))
                            "To" -> toRecipients = splitAddresses(header.optString("value")).map { parseAddress(it) }
                            "Cc" -> ccRecipients = splitAddresses(header.optString("value")).map { parseAddress(it) }
                            "Bcc" -> bccRecipients = splitAddresses(header.optString("value")).map { parseAddress(it) }
                        }
                    }
                }
                // The payload itself goes through parsePart, so a single-part message that has no
                // file name supplies the body directly.
                parsePart(payload)
            }

            // The snippet arrives HTML-escaped; fromHtml turns entities back into plain characters
            // for display.
            val snippet = HtmlCompat.fromHtml(json.optString("snippet"), 0, null, null).toString()

            // bodyText is HTML in both cases, since the plain text already has its line breaks
            // converted to <br />.
            return MessageItem(
                messageId = messageId,
                dateMillis = dateMillis,
                from = from,
                toRecipients = toRecipients,
                ccRecipients = ccRecipients,
                bccRecipients = bccRecipients,
                subject = subject,
                snippet = snippet,
                bodyText = html.takeUnless { it.isBlank() } ?: text,
                attachments = attachments
            )
        }

        /**
         * For example, with a label open, no search and three cached threads, the result is null
         * followed by the three threads. At the top level, or during any search, the items pass
         * through unchanged.
         */
        private fun getFilter(items: List<Any?>): List<Any?> {
            // a null entry is shown as the "back" row while a label is open
            return (if (searchQuery == null && selectedLabel != null) {
                listOf(null)
            } else {
                emptyList()
            }) + items
        }

        /**
         * Exchanges the stored refresh token for a new access token and stores it; the refresh
         * token is kept. A missing refresh token is sent as "", and the failed request then
         * returns false. Callers keep retrying for as long as this returns true.
         */
        private fun refreshToken(): Boolean {
            try {

                val request = Request.Builder()
                    .url(ServiceHosts.url("https://oauth2.googleapis.com/token"))
                    .post(FormBody.Builder()
                        .add("grant_type", "refresh_token")
                        .add("client_id", this.clientId)
                        .add("refresh_token", this.refreshToken ?: "")
                        .build())
                    .build()

                this.apiClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw Exception("Response http ${response.code} :: ${response.message}")
                    }

                    val body = response.body
                        ?: throw Exception("Response body is null")

                    val json = JSONObject(body.string())
                    val newAccessToken = json.optString("access_token")
                    if (newAccessToken.isEmpty()) {
                        throw Exception("Response json $json")
                    }

                    this.accessToken = newAccessToken
                }

                return true

            } catch (e: Exception) {
                CrashReporter.report(e)
                return false
            }

        }

        /**
         * Loads one page of thread ids for a label without maxResults, then loads their metadata
         * in one batch. pageToken is null for the first page, or the token saved in QUERY_THREAD
         * when paging.
         */
        private fun loadLabel(label: LabelItem, pageToken: String? = null) {
            val requestId = UUID.randomUUID().toString()

            loadRequestId = requestId

            loadStateLiveData.value = LoadState.PROCESSING

            viewModelScope.launch {
                var nextPageToken = ""
                val threads = ArrayList<ThreadItem>()
                var failed = false

                withContext(Dispatchers.IO) {
                    var retry = true
                    while (retry) {
                        try {
                            val url = ServiceHosts.url("https://gmail.googleapis.com/gmail/v1/users/me/").toHttpUrl()
                                .newBuilder()
                                .addPathSegment("threads")
                            if (label.labelId.isNotEmpty()) {
                                url.addQueryParameter("labelIds", label.labelId)
                            }
                            if (pageToken != null) {
                                url.addQueryParameter("pageToken", pageToken)
                            }

                            val request = Request.Builder()
                                .url(url.build())
                                .header("Authorization", "Bearer $accessToken")
                                .get()
                                .build()

                            // Created anew on each pass, so a pass that ended in an auth error
                            // leaves it empty and skips the batch.
                            val ids = ArrayList<String>()
                            apiClient.newCall(request).execute().use { response ->
                                if (isAuthError(response)) {
                                    retry = refreshToken()
                                } else {
                                    if (!response.isSuccessful) {
                                        throw Exception("Response http ${response.code} :: ${response.message}")
                                    }

                                    val body = response.body
                                        ?: throw Exception("Response body is null")

                                    val json = JSONObject(body.string())
                                    val array = json.optJSONArray("threads")
                                    if (array != null) {
                                        for (i in 0 until array.length()) {
                                            array.optJSONObject(i)?.let { ids.add(it.optString("id")) }
                                        }
                                    }
                                    nextPageToken = json.optString("nextPageToken")
                                    retry = false
                                }
                            }
                            // fetchThreads is skipped when the page has no threads, because an
                            // empty batch would be sent for nothing.
                            if (ids.isNotEmpty()) {
                                fetchThreads(ids, threads)
                            }
                        } catch (e: Exception) {
                            CrashReporter.report(e)
                            failed = true
                            retry = false
                        }
                    }
                }

                if (loadRequestId == requestId) {
                    // earlier pages are kept only when this request continued them
                    val cache = CACHE_LABEL[label.labelId]?.takeIf { QUERY_THREAD[label.labelId] == pageToken }

                    // For example, if QUERY_THREAD holds t2 for INBOX and onLoadMore passes t2,
                    // the 20 cached threads are kept and the new page is appended. A reload passes
                    // null and no longer matches, so the page replaces the cache. The first load
                    // matches null with null, but there is no cache yet.
                    val result = (cache ?: emptyList()) + threads

                    // After an exception, the cache and the saved token keep their earlier values
                    // while the partial result is still shown.
                    if (!failed) CACHE_LABEL[label.labelId] = result

                    if (!failed) QUERY_THREAD[label.labelId] = nextPageToken

                    itemsLiveData.value = getFilter(result)

                    loadRequestId = null
                    loadStateLiveData.value = LoadState.IDLE
                }
            }
        }

        /**
         * Searches messages with the query and loads every hit in full through fetchMessages.
         * Unlike loadLabel, the result and next token are stored whether or not an exception
         * occurred.
         */
        private fun search(query: String, pageToken: String? = null) {
            val requestId = UUID.randomUUID().toString()

            loadRequestId = requestId

            loadStateLiveData.value = LoadState.PROCESSING

            viewModelScope.launch {
                var nextPageToken = ""
                val messages = ArrayList<MessageItem>()

                withContext(Dispatchers.IO) {
                    var retry = true
                    while (retry) {
                        try {
                            val url = ServiceHosts.url("https://gmail.googleapis.com/gmail/v1/users/me/").toHttpUrl()
                                .newBuilder()
                                .addPathSegment("messages")
                                .addQueryParameter("q", query)
                            if (pageToken != null) {
                                url.addQueryParameter("pageToken", pageToken)
                            }

                            val request = Request.Builder()
                                .url(url.build())
                                .header("Authorization", "Bearer $accessToken")
                                .get()
                                .build()

                            val ids = ArrayList<String>()
                            apiClient.newCall(request).execute().use { response ->
                                if (isAuthError(response)) {
                                    retry = refreshToken()
                                } else {
                                    if (!response.isSuccessful) {
                                        throw Exception("Response http ${response.code} :: ${response.message}")
                                    }

                                    val body = response.body
                                        ?: throw Exception("Response body is null")

                                    val json = JSONObject(body.string())
                                    val array = json.optJSONArray("messages")
                                    if (array != null) {
                                        for (i in 0 until array.length()) {
                                            array.optJSONObject(i)?.let { ids.add(it.optString("id")) }
                                        }
                                    }
                                    nextPageToken = json.optString("nextPageToken")
                                    retry = false
                                }
                            }
                            if (ids.isNotEmpty()) {
                                fetchMessages(ids, messages)
                            }
                        } catch (e: Exception) {
                            CrashReporter.report(e)
                            retry = false
                        }
                    }
                }

                if (loadRequestId == requestId) {
                    // Same append rule as loadLabel: earlier pages are kept only when this request
                    // continues from the token saved by the previous page.
                    val cache = LOCAL_SEARCH?.takeIf { LAST_QUERY == pageToken }

                    val result = (cache ?: emptyList()) + messages

                    LOCAL_SEARCH = result

                    LAST_QUERY = nextPageToken

                    itemsLiveData.value = getFilter(result)

                    loadRequestId = null
                    loadStateLiveData.value = LoadState.IDLE
                }
            }
        }

        /**
         * Loads the label list for the top screen. Unlike labelListFetcher, it keeps every label,
         * CHAT included, adds no all-mail entry and does not sort.
         */
        private fun fetchDefault() {
            val requestId = UUID.randomUUID().toString()

            loadRequestId = requestId

            loadStateLiveData.value = LoadState.PROCESSING

            viewModelScope.launch {
                val labels = ArrayList<LabelItem>()
                var failed = false

                withContext(Dispatchers.IO) {
                    var retry = true
                    while (retry) {
                        try {
                            val url = ServiceHosts.url("https://gmail.googleapis.com/gmail/v1/users/me/").toHttpUrl()
                                .newBuilder()
                                .addPathSegment("labels")
                                .build()

                            val request = Request.Builder()
                                .url(url)
                                .header("Authorization", "Bearer $accessToken")
                                .get()
                                .build()

                            apiClient.newCall(request).execute().use { response ->
                                if (isAuthError(response)) {
                                    retry = refreshToken()
                                } else {
                                    if (!response.isSuccessful) {
                                        throw Exception("Response http ${response.code} :: ${response.message}")
                                    }

                                    val body = response.body
                                        ?: throw Exception("Response body is null")

                                    val array = JSONObject(body.string()).optJSONArray("labels")
                                    if (array != null) {
                                        for (i in 0 until array.length()) {
                                            val json = array.optJSONObject(i) ?: continue
                                            labels.add(LabelItem(json.optString("id"), json.optString("name")))
                                        }
                                    }
                                    retry = false
                                }
                            }
                        } catch (e: Exception) {
                            CrashReporter.report(e)
                            failed = true
                            retry = false
                        }
                    }
                }

                if (loadRequestId == requestId) {
                    // Only a load without an exception is cached, so a failure is retried the next
                    // time the top level is shown.
                    if (!failed) DEFAULT_CACHE = labels

                    itemsLiveData.value = getFilter(labels)

                    loadRequestId = null
                    loadStateLiveData.value = LoadState.IDLE
                }
            }
        }

        /**
         * Sends one multipart/mixed POST to the batch endpoint with one inner GET per id, each
         * tagged by a Content-ID. Parsed messages are appended in the order they appear in the
         * response. An auth error with a successful refresh rebuilds the batch with the new token,
         * and any other exception stops the loop, keeping whatever had been added.
         */
        private fun fetchMessages(ids: List<String>, result: MutableList<MessageItem>) {
            var retry = true
            while (retry) {
                try {
                    // Rebuilt on every pass so the Authorization header carries the token current
                    // at that moment.
                    val request = Request.Builder()
                        .url(ServiceHosts.url("https://www.googleapis.com/batch/gmail/v1"))
                        .header("Authorization", "Bearer $accessToken")

                    val multipart = MultipartBody.Builder().setType(MultipartBody.MIXED)
                    for (id in ids) {
                        multipart.addPart(
                            headersOf("Content-ID", "message$id"),
                            "GET /gmail/v1/users/me/messages/$id?format=full&fields=id,internalDate,snippet,payload".toRequestBody(MEDIA_TYPE_HTTP_JSON)
                        )
                    }

                    apiClient.newCall(request.post(multipart.build()).build()).execute().use { response ->
                        if (!isAuthError(response)) {
                            if (!response.isSuccessful) {
                                throw Exception("Response http ${response.code} :: ${response.message}")
                            }

                            val body = response.body
                                ?: throw Exception("Response body is null")

                            // The multipart response declares its boundary in its content type,
                            // and the parts below are found by splitting on that boundary.
                            val boundary = body.contentType()?.parameter("boundary")
                                ?: throw Exception("Boundary is null")

                            // With three ids, the pieces are the text before the first boundary,
                            // three responses and the trailer after the closing boundary; the loop
                            // reads only the inner pieces.
                            val parts = body.string().split(boundary)
                            if (parts.size > 1) {
                                for (i in 1 until parts.size - 1) {
                                    val part = parts[i]
                                    // Each piece holds an embedded HTTP status line and headers
                                    // before the JSON, so slicing from the first { to the last }
                                    // keeps just the body.
                                    val data = part.substring(part.indexOf('{'), part.lastIndexOf('}') + 1)
                                    try {
                                        result.add(parseMessage(JSONObject(data)))
                                    } catch (e: JSONException) {
                                        CrashReporter.report(e)
                                    }
                                }
                            }
                            retry = false
                        } else if (!refreshToken()) {
                            retry = false
                        }
                    }
                } catch (e: Exception) {
                    CrashReporter.report(e)
                    break
                }
            }
        }

        /**
         * Same batch exchange as fetchMessages, but each inner request asks for thread metadata
         * limited to the Subject and From headers, and each piece becomes a ThreadItem.
         */
        private fun fetchThreads(ids: List<String>, result: MutableList<ThreadItem>) {
            var retry = true
            while (retry) {
                try {
                    val request = Request.Builder()
                        .url(ServiceHosts.url("https://www.googleapis.com/batch/gmail/v1"))
                        .header("Authorization", "Bearer $accessToken")

                    val multipart = MultipartBody.Builder().setType(MultipartBody.MIXED)
                    for (id in ids) {
                        multipart.addPart(
                            headersOf("Content-ID", "thread$id"),
                            "GET /gmail/v1/users/me/threads/$id?format=metadata&metadataHeaders=Subject&metadataHeaders=From&fields=id,messages(internalDate,snippet,payload/headers)".toRequestBody(MEDIA_TYPE_HTTP_JSON)
                        )
                    }

                    apiClient.newCall(request.post(multipart.build()).build()).execute().use { response ->
                        if (isAuthError(response)) {
                            if (!refreshToken()) {
                                retry = false
                            }
                        } else {
                            if (!response.isSuccessful) {
                                throw Exception("Response http ${response.code} :: ${response.message}")
                            }

                            val body = response.body
                                ?: throw Exception("Response body is null")

                            val boundary = body.contentType()?.parameter("boundary")
                                ?: throw Exception("Boundary is null")

                            val parts = body.string().split(boundary)
                            if (parts.size > 1) {
                                for (i in 1 until parts.size - 1) {
                                    val part = parts[i]
                                    val data = part.substring(part.indexOf('{'), part.lastIndexOf('}') + 1)
                                    try {
                                        val json = JSONObject(data)
                                        val threadId = json.optString("id")
                                        val from = ArrayList<EmailAddress>()
                                        val messages = json.optJSONArray("messages")
                                        var subject = ""
                                        var dateMillis = 0L
                                        var snippet = ""
                                        var messageCount = 0
                                        if (messages != null) {
                                            val count = messages.length()
                                            for (j in 0 until count) {
                                                val message = messages.optJSONObject(j) ?: continue
                                                // date and snippet come from the last message
                                                if (j == messages.length() - 1) {
                                                    dateMillis = message.optLong("internalDate")
                                                    snippet = HtmlCompat.fromHtml(message.optString("snippet"), 0, null, null).toString()
                                                }
                                                val headers = message.optJSONObject("payload")?.optJSONArray("headers")
                                                if (headers != null) {
                                                    for (k in 0 until headers.length()) {
                                                        val header = headers.optJSONObject(k) ?: continue
                                                        val name = header.optString("name")
                                                        val value = header.optString("value")
                                                        if (name == "Subject") {
                                                            // The subject shown comes from the first message, so
                                                            // replies with changed subjects do not alter it.
                                                            if (j == 0) {
                                                                subject = value
                                                            }
                                                        } else if (name == "From") {
                                                            val address = parseAddress(value)
                                                            // Removing before adding keeps each sender once,
                                                            // placed by their latest message. Senders A, B, A
                                                            // end as B, A; equality comes from the EmailAddress
                                                            // data class, so both email and name must match.
                                                            from.remove(address)
                                                            from.add(address)
                                                        }
                                                    }
                                                }
                                            }
                                            // Counts every entry in the array, including entries
                                            // skipped above as null.
                                            messageCount = messages.length()
                                        }
                                        result.add(ThreadItem(threadId, subject, from, dateMillis, messageCount, snippet))
                                    } catch (e: JSONException) {
                                        CrashReporter.report(e)
                                    }
                                }
                            }
                            retry = false
                        }
                    }
                } catch (e: Exception) {
                    CrashReporter.report(e)
                    break
                }
            }
        }

        /**
         * A null label stores null, which clears the preference, so the next launch starts at the
         * label list.
         */
        private fun storeSelectedLabel(label: LabelItem?) {
            prefs.edit().putString("gmail_label", toJsonLabel(label)).apply()
        }

        private fun storeSelectedThread(thread: ThreadItem?) {
            prefs.edit().putString("gmail_thread", toJsonThread(thread)).apply()
        }

        /**
         * Returns a fresh Call instead of executing it, because an OkHttp Call runs only once and
         * each retry needs a new one that carries the current token.
         */
        private fun buildAttachmentRequest(message: MessageItem, att: AttachmentInfo): Call {
            val folder = ServiceHosts.url("https://gmail.googleapis.com/gmail/v1/users/me/").toHttpUrl()
                .newBuilder()
                .addPathSegment("messages")
                .addPathSegment(message.messageId)
                .addPathSegment("attachments")
                .addPathSegment(att.attachmentId)
                .addQueryParameter("fields", "data")
                .build()

            val httpRequest = Request.Builder()
                .url(folder)
                .header("Authorization", "Bearer ${this.accessToken}")
                .get()
                .build()

            return apiClient.newCall(httpRequest)
        }

        /**
         * The label list's scroll state is saved before switching, so onBack can restore it.
         * getCurrentItems then shows the cached threads or starts loadLabel.
         */
        fun openLabel(label: LabelItem, listView: RecyclerView) {
            listView.saveHierarchyState(this.listStateDefaultList)

            selectedLabel = label

            titleLiveData.value = getCurrentTitle()

            itemsLiveData.value = getCurrentItems()
        }

        /**
         * Saves the thread list's scroll state; the thread's messages come from CACHE_THREAD or
         * from fetchThread.
         */
        fun openThread(thread: ThreadItem, listView: RecyclerView) {
            listView.saveHierarchyState(this.listStateLabel)

            selectedThread = thread

            titleLiveData.value = getCurrentTitle()

            itemsLiveData.value = getCurrentItems()
        }

        /**
         * Resets search paging so the new query starts from its first page. Scroll state is saved
         * only when entering search from a normal level, so a second search in a row does not
         * overwrite the state saved for the level underneath.
         */
        fun onSearch(query: String, listView: RecyclerView) {
            LOCAL_SEARCH = null
            LAST_QUERY = null
            if (searchQuery == null) {
                listView.saveHierarchyState(
                    when {
                        selectedThread != null -> this.listStateThread
                        selectedLabel != null -> this.listStateLabel
                        else -> this.listStateDefaultList
                    }
                )
            }
            searchQuery = query
            titleLiveData.value = getCurrentTitle()
            itemsLiveData.value = getCurrentItems()
        }

        /**
         * Unwinds one level: first the search, then the thread, then the label. Returns false with
         * nothing to unwind, and also while an action is not IDLE, so the activity falls back to
         * default back handling during a download or while an error is showing.
         */
        fun onBack(listView: RecyclerView): Boolean {
            val action = actionLiveData.value

            if (action != ActionState.IDLE) {
                return false
            }

            if (searchQuery != null) {
                searchQuery = null
                titleLiveData.value = getCurrentTitle()
                itemsLiveData.value = getCurrentItems()
                // Restored after the items are replaced, so the saved position applies to the list
                // it was taken from.
                listView.restoreHierarchyState(
                    when {
                        selectedThread != null -> this.listStateThread
                        selectedLabel != null -> this.listStateLabel
                        else -> this.listStateDefaultList
                    }
                )
                return true
            }

            if (selectedThread != null) {
                selectedThread = null
                titleLiveData.value = getCurrentTitle()
                itemsLiveData.value = getCurrentItems()
                listView.restoreHierarchyState(this.listStateLabel)
                // Cleared after use, so a state saved for one label is not applied later to
                // another.
                this.listStateLabel.clear()
                return true
            }

            if (selectedLabel != null) {
                selectedLabel = null
                titleLiveData.value = getCurrentTitle()
                itemsLiveData.value = getCurrentItems()
                listView.restoreHierarchyState(this.listStateDefaultList)
                this.listStateDefaultList.clear()
                return true
            }

            return false
        }

        /**
         * Downloads one attachment on Dispatchers.IO and returns it as a file in the external
         * cache dir. The attachment response is JSON around a URL-safe base64 string, which is
         * streamed to a temp file, trimmed and decoded to the final file.
         */
        @OptIn(ExperimentalEncodingApi::class)
        fun onDownloadClick(message: MessageItem, att: AttachmentInfo) {
            actionLiveData.value = ActionState.PROCESSING

            viewModelScope.launch(Dispatchers.IO) {
                try {
                    var retry = true
                    while (retry) {
                        buildAttachmentRequest(message, att).execute().use { response ->
                            if (isAuthError(response)) {
                                if (!refreshToken()) {
                                    retry = false
                                }
                            } else {
                                if (!response.isSuccessful) {
                                    throw Exception("Response http ${response.code} :: ${response.message}")
                                }

                                val body = response.body
                                    ?: throw Exception("Response body is null")

                                // the JSON wrapper around the base64 data is cut off so the data can be streamed
                                val stream = body.byteStream()
                                // Advances the stream by the UTF-8 length of the opening literal.
                                stream.skip("{\n\"  data\": \"".toByteArray(Charsets.UTF_8).size.toLong())

                                val tempFile = File(getApplication<Application>().externalCacheDir, "ga-tmp")
                                FileOutputStream(tempFile).use { output ->
                                    stream.copyTo(output)
                                }
                                // Shortens the temp file by the length of the closing literal, so
                                // only the remaining bytes are decoded as URL-safe base64.
                                RandomAccessFile(tempFile, "rw").use { file ->
                                    file.setLength(file.length() - "\"\n}\n".toByteArray(Charsets.UTF_8).size)
                                }

                                // File(att.title).name keeps only the last path segment, so a
                                // title of x/y.pdf is written as y.pdf directly in the cache dir.
                                FileInputStream(tempFile).decodingWith(Base64.UrlSafe).use { decoded ->
                                    val file = File(getApplication<Application>().externalCacheDir, File(att.title).name)
                                    FileOutputStream(file).use { output ->
                                        decoded.copyTo(output)
                                    }
                                    val uri = Uri.fromFile(file)
                                    // LiveData can only be set from the main thread, while this
                                    // coroutine runs on Dispatchers.IO.
                                    withContext(Dispatchers.Main) {
                                        this@GmailViewModel.resultIntent = Intent().setDataAndType(uri, att.mimeType)
                                        this@GmailViewModel.actionLiveData.value = ActionState.DONE
                                    }
                                }
                                // The temp file is deleted only on the success path; an exception
                                // leaves it in place until the next download overwrites it.
                                tempFile.delete()
                                retry = false
                            }
                        }
                    }
                } catch (e: Exception) {
                    CrashReporter.report(e)
                    withContext(Dispatchers.Main) {
                        actionLiveData.value = ActionState.ERROR
                    }
                }
            }
        }

        /**
         * Bundles the given messages into a JSON file in the external cache dir and returns it as
         * the activity result. While this runs, PROCESSING shows the blocking full-size progress
         * view.
         */
        fun openMessage(messages: List<MessageItem>) {
            actionLiveData.value = ActionState.PROCESSING

            viewModelScope.launch {
                // The file is named from the current time in milliseconds, for example
                // gmail_1000.json at 1000 ms, so each export gets its own file.
                val uri = Uri.fromFile(
                    File(getApplication<Application>().externalCacheDir, "gmail_${System.currentTimeMillis()}.json")
                )

                withContext(Dispatchers.IO) {
                    inlineImageMessageBuilder(uri, messages)
                }

                // The open label and thread are stored only outside a search. The next launch, via
                // loadSelectedLabel and loadSelectedThread, then reopens the same screen.
                if (searchQuery == null) {
                    storeSelectedLabel(selectedLabel)
                    storeSelectedThread(selectedThread)
                }

                // The custom type printhand/gmail_messages tells the receiver that the file is a
                // message bundle, not an attachment.
                resultIntent = Intent().setDataAndType(uri, "printhand/gmail_messages")
                actionLiveData.value = ActionState.DONE
            }
        }

        /**
         * Starts the authorization-code flow with PKCE and read-only Gmail scope in an external
         * page. The redirect comes back through the activity's onNewIntent, which passes the code
         * to onAuth.
         */
        fun onLogin(activity: Activity) {
            val verifier = createCodeVerifier()
            this.codeVerifier = verifier

            val uri = Uri.parse(ServiceHosts.url("https://accounts.google.com/o/oauth2/v2/auth?response_type=code"))
                .buildUpon()
                .appendQueryParameter("scope", "https://www.googleapis.com/auth/gmail.readonly")
                .appendQueryParameter("client_id", this.clientId)
                .appendQueryParameter("redirect_uri", this.redirectUri)
                .appendQueryParameter("code_challenge", createCodeChallenge(verifier))
                .appendQueryParameter("code_challenge_method", "S256")
                .build()

            UriOpener.open(activity, uri)
        }

        /**
         * Exchanges the authorization code for both tokens. Any failure, including a missing
         * verifier or a response without both tokens, returns the state to NONE so the login
         * button shows again.
         */
        fun onAuth(code: String) {
            authLiveData.value = AuthState.PROCESSING

            val verifier = this.codeVerifier
            // Cleared before use, so a code can be exchanged only once per onLogin.
            this.codeVerifier = null

            viewModelScope.launch(Dispatchers.IO) {
                try {
                    if (verifier == null) {
                        throw Exception("Authorization was not started by this app")
                    }

                    val request = Request.Builder()
                        .url(ServiceHosts.url("https://oauth2.googleapis.com/token"))
                        .post(FormBody.Builder()
                            .add("grant_type", "authorization_code")
                            .add("client_id", this@GmailViewModel.clientId)
                            .add("redirect_uri", this@GmailViewModel.redirectUri)
                            .add("code", code)
                            .add("code_verifier", verifier)
                            .build())
                        .build()

                    this@GmailViewModel.apiClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            throw Exception("Response http ${response.code} :: ${response.message}")
                        }

                        val body = response.body
                            ?: throw Exception("Response body is null")

                        val json = JSONObject(body.string())
                        val refreshToken = json.optString("refresh_token")
                        val accessToken = json.optString("access_token")

                        if (refreshToken.isEmpty() || accessToken.isEmpty()) {
                            throw Exception("Response json $json")
                        }

                        // The profile is fetched with the new token before the tokens are saved;
                        // its failures are only reported and do not stop sign-in.
                        fetchProfile(accessToken)

                        // The tokens are stored and the first list is loaded on the main thread,
                        // because getCurrentItems writes LiveData.
                        withContext(Dispatchers.Main) {
                            this@GmailViewModel.accessToken = accessToken
                            this@GmailViewModel.refreshToken = refreshToken
                            authLiveData.value = AuthState.OK
                            itemsLiveData.value = getCurrentItems()
                        }
                    }
                } catch (e: Exception) {
                    CrashReporter.report(e)
                    withContext(Dispatchers.Main) {
                        authLiveData.value = AuthState.NONE
                    }
                }
            }
        }

        /**
         * Refetches the current level, ignoring its cache. For a label, the null page token
         * replaces the whole cached list with the first page. The requests are not cancelled, but
         * the new request id makes any older one drop its result.
         */
        fun reload() {
            val query = searchQuery
            val thread = selectedThread
            val label = selectedLabel
            if (query != null) {
                search(query)
            } else if (thread != null) {
                fetchThread(thread)
            } else if (label != null) {
                loadLabel(label)
            } else {
                fetchDefault()
            }
        }

        /**
         * Clears the tokens, the stored selection, every cache and every saved scroll state, so a
         * later login starts from the label list. Clearing loadRequestId makes any load still
         * running finish without publishing.
         */
        fun logout() {
            this.accessToken = null
            this.refreshToken = null
            this.myEmail = ""
            authLiveData.value = AuthState.NONE
            selectedLabel = null
            selectedThread = null
            searchQuery = null
            storeSelectedLabel(null)
            storeSelectedThread(null)
            titleLiveData.value = null
            itemsLiveData.value = emptyList()
            loadRequestId = null
            loadStateLiveData.value = LoadState.IDLE
            DEFAULT_CACHE = null
            CACHE_LABEL.clear()
            CACHE_THREAD.clear()
            QUERY_THREAD.clear()
            LOCAL_SEARCH = null
            LAST_QUERY = null
            listStateDefaultList.clear()
            listStateLabel.clear()
            listStateThread.clear()
        }

        /**
         * Leaves an active search through onBack. This is called when the activity is recreated
         * and when the search action view collapses.
         */
        fun restoreListState(listView: RecyclerView) {
            if (searchQuery != null) {
                onBack(listView)
            }
        }

        /**
         * Starts the next page only when no load is pending and a non-empty next token exists.
         * Searches page through LAST_QUERY and an open label through QUERY_THREAD. A thread view
         * and the label list have no paging. The label branch runs only when there is no query at
         * all.
         */
        fun onLoadMore() {
            if (loadRequestId == null) {
                val query = searchQuery
                val searched = if (query != null) {
                    LAST_QUERY.takeUnless { it.isNullOrEmpty() }?.let { pageToken ->
                        search(query, pageToken)
                    }
                } else {
                    null
                }
                if (searched == null && query == null && selectedThread == null) {
                    val label = selectedLabel
                    if (label != null) {
                        QUERY_THREAD[label.labelId].takeUnless { it.isNullOrEmpty() }?.let { pageToken ->
                            loadLabel(label, pageToken)
                        }
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Base path that the override fetchers resolve through ServiceHosts.url; each adds its own
         * path segments.
         */
        private const val GMAIL_API_BASE_URL =
            "https://gmail.googleapis.com/gmail/v1/users/me/"

        /**
         * Sent as maxResults by threadPageFetcher.
         */
        private const val THREAD_PAGE_SIZE = 20
    }

    /**
     * Implemented by LabelItem and ThreadItem, so the title LiveData can hold either.
     */
    interface ListItem

    /**
     * A data class, so two addresses are equal when both email and name match; fetchThreads relies
     * on this to remove duplicate senders.
     */
    data class EmailAddress(
        val email: String,
        val displayName: String
    )

    /**
     * cid is the X-Attachment-Id header value, or the __none__ placeholder, and is used to find
     * inline references in the body.
     */
    class AttachmentInfo(
        val attachmentId: String,
        val mimeType: String,
        val title: String,
        val cid: String
    )

    /**
     * An empty labelId denotes the all-mail pseudo label.
     */
    class LabelItem(
        val labelId: String,
        val labelName: String
    ) : ListItem

    /**
     * bodyText is HTML: either the trimmed HTML part or the plain text with <br /> breaks.
     */
    class MessageItem(
        val messageId: String,
        val dateMillis: Long,
        val from: EmailAddress,
        val toRecipients: List<EmailAddress>,
        val ccRecipients: List<EmailAddress>,
        val bccRecipients: List<EmailAddress>,
        val subject: String,
        val snippet: String,
        val bodyText: String,
        val attachments: List<AttachmentInfo>,
    )

    /**
     * from lists distinct senders ordered by their latest message; dateMillis and snippet come
     * from the thread's last message.
     */
    class ThreadItem(
        val threadId: String,
        val subject: String,
        val from: List<EmailAddress>,
        val dateMillis: Long,
        val messageCount: Int,
        val snippet: String
    ) : ListItem

    /**
     * PROCESSING while a list load is pending, shown either as the swipe spinner or as the linear
     * progress bar.
     */
    enum class LoadState {
        IDLE,
        PROCESSING,
    }

    /**
     * PROCESSING covers the screen with the blocking progress view; DONE with a resultIntent ends
     * the activity; ERROR shows a snackbar whose retry only resets the state to IDLE.
     */
    enum class ActionState {
        IDLE,
        PROCESSING,
        DONE,
        ERROR,
    }

    /**
     * PROCESSING while a code is being exchanged; NONE shows the login button and OK shows the
     * list.
     */
    enum class AuthState {
        NONE,
        PROCESSING,
        OK,
    }

    private val refreshView by lazy {
        findViewById<SwipeRefreshLayout>(R.id.refresh)
    }

    /**
     * Copy of the ViewModel's current list, replaced wholesale by the items observer. The adapter,
     * the span lookup and the selection key provider all index into it by position.
     */
    private val items = mutableListOf<Any?>()

    private val listView by lazy {
        findViewById<RecyclerView>(R.id.list)
    }

    private val loginButtonView by lazy {
        findViewById<View>(R.id.login)
    }

    private val progressView by lazy {
        findViewById<View>(R.id.progress)
    }

    private val progressLinearView by lazy {
        findViewById<View>(R.id.progress_linear)
    }

    private val progressFullSizeView by lazy {
        findViewById<View>(R.id.progress_full_size).apply {
            // swallows clicks so they don't reach the views below
            setOnClickListener { }
        }
    }

    private val contentLocker by lazy {
        findViewById<View>(R.id.content_locker).apply {
            // swallows clicks so they don't reach the views below
            setOnClickListener { }
        }
    }

    /**
     * Only message rows produce keys and item details, so labels, threads and the back row cannot
     * be selected. A key that is no longer in the list maps to position -1 through indexOfFirst.
     */
    private val selectionTracker by lazy {
        SelectionTracker.Builder(
            "gmail_selection",
            listView,
            object : ItemKeyProvider<String>(ItemKeyProvider.SCOPE_MAPPED) {
                override fun getKey(position: Int): String? {
                    return (items.getOrNull(position) as? MessageItem)?.messageId
                }

                override fun getPosition(key: String): Int {
                    return items.indexOfFirst { (it as? MessageItem)?.messageId == key }
                }
            },
            object : ItemDetailsLookup<String>() {
                // Touches outside any child, or on a row that is not a message, give null, so the
                // tracker ignores them.
                override fun getItemDetails(e: MotionEvent): ItemDetails<String>? {
                    val child = listView.findChildViewUnder(e.x, e.y) ?: return null
                    val position = listView.getChildAdapterPosition(child)
                    val message = items.getOrNull(position) as? MessageItem ?: return null
                    return object : ItemDetails<String>() {
                        override fun getPosition(): Int {
                            return position
                        }

                        override fun getSelectionKey(): String {
                            return message.messageId
                        }
                    }
                }
            },
            StorageStrategy.createStringStorage()
        )
                .withSelectionPredicate(SelectionPredicates.createSelectAnything())
                .build()
    }

    /**
     * ViewModelProvider returns the same GmailViewModel across configuration changes, so state and
     * pending loads survive rotation.
     */
    private val vm by lazy {
        ViewModelProvider(this).get(GmailViewModel::class.java)
    }

    private var snackbar: Snackbar? = null

    private var searchItem: MenuItem? = null

    /**
     * Wires views and observers in a fixed order: the list, the adapter and the selection observer
     * are set up before the LiveData observers, whose first callbacks immediately render the
     * restored state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ph_activity_file_picker)

        val toolbar = findViewById<Toolbar>(R.id.toolbar).also { toolbar ->
            ViewCompat.setOnApplyWindowInsetsListener(toolbar, BaseActivity.ToolbarInsetsListener())
        }

        setSupportActionBar(toolbar)

        initActionBar()

        loginButtonView.setOnClickListener { onLoginClick() }

        refreshView.also { view ->
            ViewCompat.setOnApplyWindowInsetsListener(view, BaseActivity.ContentInsetsListener())
        }.setOnRefreshListener { onRefresh() }

        // The number of columns comes from resources; the back row spans all of them.
        listView.also { view ->
            val layoutManager = GridLayoutManager(this, view.resources.getInteger(R.integer.grid_span)).also { layoutManager ->
                layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {

                    override fun getSpanSize(position: Int): Int {
                        // The null back row, from getFilter, is given the span from spanCount; every
                        // other cell takes one column.
                        return if (items[position] == null) {
                            layoutManager.spanCount
                        } else {
                            1
                        }
                    }
                })
            }

            view.layoutManager = layoutManager
            // The view type follows the element's class, and anything else, which here means the
            // null from getFilter, becomes the back row.
            view.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

                private val VIEW_TYPE_BACK = 1

                private val VIEW_TYPE_LABEL = 2

                private val VIEW_TYPE_THREAD = 3

                private val VIEW_TYPE_MESSAGE = 4

                // Tints for attachment chip icons, chosen by file type in onBindViewHolder.
                private val COLOR_MAGENTA = ColorStateList.valueOf(-65281)

                private val COLOR_CYAN = ColorStateList.valueOf(-16711681)

                private val COLOR_VIOLET = ColorStateList.valueOf(-8453889)

                private val COLOR_RED = ColorStateList.valueOf(-65536)

                private val COLOR_BLUE = ColorStateList.valueOf(-16776961)

                private val COLOR_GREEN = ColorStateList.valueOf(-16711936)

                private val COLOR_ORANGE = ColorStateList.valueOf(-33024)

                private val COLOR_TRANSLUCENT_BLACK = ColorStateList.valueOf(-1728053248)

                override fun getItemCount(): Int {
                    return items.size
                }

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    return when (viewType) {
                        VIEW_TYPE_LABEL -> LabelHolder(parent)
                        VIEW_TYPE_THREAD -> ThreadHolder(parent)
                        VIEW_TYPE_MESSAGE -> MessageHolder(parent)
                        else -> BackHolder(parent)
                    }
                }

                override fun getItemViewType(position: Int): Int {
                    val item = items[position]

                    return when (item) {
                        is LabelItem -> VIEW_TYPE_LABEL
                        is ThreadItem -> VIEW_TYPE_THREAD
                        is MessageItem -> VIEW_TYPE_MESSAGE
                        else -> VIEW_TYPE_BACK
                    }
                }

                // Each branch re-casts the element and does nothing on a type mismatch, so a list
                // swapped between layout and binding does not crash.
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    if (holder is LabelHolder) {
                        val item = items[position] as? LabelItem

                        if (item != null) {
                            holder.title.text = getLabelTitle(item)
                        }
                    }

                    if (holder is ThreadHolder) {
                        val item = items[position] as? ThreadItem

                        if (item != null) {
                            // Senders are joined with formatRecipient, which shows the signed-in
                            // account as gmail_me.
                            holder.from.text = item.from.joinToString(",") { formatRecipient(it) }
                            // A count of 0 or 1 shows nothing.
                            holder.messageCount.text = item.messageCount.takeIf { count -> count > 1 }?.toString() ?: ""
                            holder.date.text = DateUtils.formatDateTime(this@GmailPickerActivity, item.dateMillis, 0)
                            holder.subject.text = item.subject
                            holder.snippet.text = item.snippet
                        }
                    }

                    if (holder is MessageHolder) {
                        val item = items[position] as? MessageItem

                        if (item != null) {
                            // Selection state drives both the check mark and the overlay; the
                            // observer below rebinds rows whenever it changes.
                            val selected = selectionTracker.isSelected(item.messageId)

                            holder.selectCheck.visibility = if (selected) View.VISIBLE else View.GONE
                            holder.selectView.visibility = if (selected) View.VISIBLE else View.GONE
                            holder.date.text = DateUtils.formatDateTime(this@GmailPickerActivity, item.dateMillis, 0)
                            holder.sender.text = nameOrEmail(item.from)
                            holder.recipients.text = item.toRecipients.joinToString(",") { formatSender(it) }
                            holder.snippet.text = item.snippet

                            // Holders are recycled, so chips from the previous message are removed
                            // from both the Flow and its parent before new ones are added.
                            for (id in holder.chipFlow.referencedIds) {
                                val view = holder.itemView.findViewById<View?>(id)
                                if (view != null) {
                                    holder.chipFlow.removeView(view)
                                    holder.chipGroup?.removeView(view)
                                }
                            }

                            for (attachment in item.attachments) {
                                val chip = layoutInflater.inflate(R.layout.item_attachment_chip, holder.chipGroup, false)
                                        as Chip

                                // constrainedWidth lets a long file name wrap inside the Flow
                                // instead of overflowing the row.
                                chip.layoutParams = ConstraintLayout.LayoutParams(-2, -2).also { params ->
                                    params.constrainedWidth = true
                                }

                                // Flow references its views by id, so each chip needs a fresh
                                // unique id.
                                chip.id = View.generateViewId()
                                chip.text = attachment.title

                                val iconColor = when {
                                    FileTypes.isImage(attachment.mimeType) -> R.drawable.ic_file_image to COLOR_MAGENTA
                                    FileTypes.isHtml(attachment.mimeType) -> R.drawable.ic_file_html to COLOR_CYAN
                                    FileTypes.isText(attachment.mimeType) -> R.drawable.ic_file_text to COLOR_VIOLET
                                    FileTypes.isPdf(attachment.mimeType) -> R.drawable.ic_file_pdf to COLOR_RED
                                    FileTypes.isDocument(attachment.mimeType) -> R.drawable.ic_file_word to COLOR_BLUE
                                    FileTypes.isSpreadsheet(attachment.mimeType) -> R.drawable.ic_file_excel to COLOR_GREEN
                                    FileTypes.isPresentation(attachment.mimeType) -> R.drawable.ic_file_powerpoint to COLOR_ORANGE
                                    else -> R.drawable.ic_file to COLOR_TRANSLUCENT_BLACK
                                }

                                chip.setChipIconResource(iconColor.first)
                                chip.setChipIconTint(iconColor.second)

                                // Only chips with a recognized file type are clickable; generic
                                // files cannot be downloaded from here.
                                if (iconColor.first != R.drawable.ic_file) {
                                    chip.setOnClickListener { view ->
                                        onAttachmentClick(item, attachment, view)
                                    }
                                }

                                // Added to the parent layout first, because Flow arranges views of
                                // its own ConstraintLayout by id.
                                holder.chipGroup?.addView(chip)
                                holder.chipFlow.addView(chip)
                            }
                        }
                    }

                }

                private fun formatSender(item: EmailAddress): CharSequence {
                    return nameOrEmail(item)
                }

                private fun formatRecipient(item: EmailAddress): CharSequence {
                    // The signed-in account's own address shows as the gmail_me string; any other
                    // address shows its name, or its email when the name is blank.
                    return (if (item.email != vm.myEmail) item else null)
                            ?.let { nameOrEmail(it) }
                            ?: getString(R.string.gmail_me)
                }

                private fun nameOrEmail(item: EmailAddress): String {
                    return item.displayName.takeUnless { it.isBlank() }
                            ?: item.email
                }

                private fun onAttachmentClick(message: MessageItem, attachment: AttachmentInfo, view: View) {
                    vm.onDownloadClick(message, attachment)
                }

                // Tapping a row opens that single message as the result, and the select button
                // adds it to the selection. A row that is no longer bound gives position -1, which
                // getOrNull turns into null.
                inner class MessageHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)) {

                    val date: TextView = itemView.findViewById<TextView>(R.id.date)

                    val sender: TextView = itemView.findViewById<TextView>(R.id.from)

                    val recipients: TextView = itemView.findViewById<TextView>(R.id.to)

                    val snippet: TextView = itemView.findViewById<TextView>(R.id.snippet)

                    val selectCheck: View = itemView.findViewById<View>(R.id.selectionMark)

                    val selectView: View = itemView.findViewById<View>(R.id.selectionOverlay)

                    val chipFlow: Flow = itemView.findViewById<Flow>(R.id.attachmentFlow)

                    /**
                     * The ConstraintLayout that owns the Flow, where chips are added as views.
                     */
                    val chipGroup: ViewGroup? = chipFlow.parent as? ViewGroup

                    init {
                        itemView.setOnClickListener { onMessageClick(it) }
                        itemView.findViewById<View>(R.id.selectButton).setOnClickListener { onSelectClick(it) }
                    }

                    private fun onMessageClick(view: View) {
                        val item = items.getOrNull(bindingAdapterPosition) as? MessageItem

                        if (item != null) {
                            vm.openMessage(listOf(item))
                        }
                    }

                    private fun onSelectClick(view: View) {
                        val item = items.getOrNull(bindingAdapterPosition) as? MessageItem

                        if (item != null) {
                            selectionTracker.select(item.messageId)
                        }
                    }
                }

                // Tapping a thread opens it through openThread, which saves the current scroll
                // state first.
                inner class ThreadHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_gmail_thread, parent, false)) {

                    val from: TextView = itemView.findViewById<TextView>(R.id.from)

                    val messageCount: TextView = itemView.findViewById<TextView>(R.id.messageCount)

                    val date: TextView = itemView.findViewById<TextView>(R.id.date)

                    val subject: TextView = itemView.findViewById<TextView>(R.id.subject)

                    val snippet: TextView = itemView.findViewById<TextView>(R.id.snippet)

                    init {
                        itemView.setOnClickListener { onThreadClick(it) }
                    }

                    private fun onThreadClick(view: View) {
                        (items.getOrNull(bindingAdapterPosition) as? ThreadItem)?.let { thread ->
                            vm.openThread(thread, listView)
                        }
                    }
                }

                // Tapping a label opens it through openLabel, which saves the label list's scroll
                // state first.
                inner class LabelHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_folder, parent, false)) {

                    val title: TextView = itemView.findViewById<TextView>(R.id.folderName)

                    init {
                        itemView.setOnClickListener { onLabelClick(it) }
                    }

                    private fun onLabelClick(view: View) {
                        (items.getOrNull(bindingAdapterPosition) as? LabelItem)?.let { label ->
                            vm.openLabel(label, listView)
                        }
                    }
                }

                // The back row does the same as the system back, but its false result is ignored,
                // so it never leaves the activity.
                inner class BackHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_back, parent, false)) {

                    init {
                        itemView.setOnClickListener { onBackClick(it) }
                    }

                    private fun onBackClick(view: View) {
                        vm.onBack(listView)
                    }
                }
            }

            // onLoadMore ignores calls while a load is pending, so repeated scroll events at the
            // bottom start at most one request.
            view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // the end of the list asks for the next page
                    if (!view.canScrollVertically(1)) {
                        vm.onLoadMore()
                    }
                }
            })
        }

        selectionTracker.addObserver(object : SelectionTracker.SelectionObserver<String>() {
            override fun onSelectionChanged() {
                // Rebinds every row so check marks follow the tracker; posting delays this until
                // the current event has finished.
                listView.post { listView.adapter?.notifyDataSetChanged() }
            }
        })

        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // When the ViewModel has nothing to unwind, or an action is running, the default
                // back behavior takes over.
                if (!vm.onBack(listView)) {
                    defaultBackPressed(this)
                }
            }
        })

        // On recreation, any active search is left, returning to the level underneath.
        if (savedInstanceState != null) {
            vm.restoreListState(listView)
        }

        vm.auth.observe(this) { state ->
            refreshView.visibility = if (state == AuthState.OK) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // The login button is shown only for NONE; during PROCESSING only the progress view is
            // visible.
            loginButtonView.visibility = if (state == AuthState.NONE) {
                View.VISIBLE
            } else {
                View.GONE
            }

            progressView.visibility = if (state == AuthState.PROCESSING) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        vm.title.observe(this) { item ->
            setTitle(when (item) {
                is ThreadItem -> item.subject
                is LabelItem -> getLabelTitle(item)
                else -> getString(R.string.btn_gmail)
            })
        }

        vm.items.observe(this) { newItems ->
            items.clear()
            // Relies on the ViewModel never setting null; every path assigns a list.
            items.addAll(newItems!!)
            listView.adapter?.notifyDataSetChanged()
        }

        vm.loadState.observe(this) { loadState ->
            refreshView.setRefreshing(refreshView.isRefreshing && loadState == LoadState.PROCESSING)

            // Swipe refresh is disabled while a load that was not started by a swipe is pending,
            // so two refreshes cannot overlap.
            refreshView.isEnabled = refreshView.isRefreshing || loadState == LoadState.IDLE

            // The linear bar shows pending loads that were not started by a swipe, so only one
            // indicator is visible at a time.
            progressLinearView.visibility = if (loadState == LoadState.PROCESSING && !refreshView.isRefreshing) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        vm.action.observe(this) { action ->
            progressFullSizeView.visibility = if (action == ActionState.PROCESSING) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // The snackbar field keeps a repeated ERROR from stacking a second snackbar.
            if (action == ActionState.ERROR && snackbar == null) {
                Snackbar.make(progressFullSizeView, R.string.error_title, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry) { vm.action.value = ActionState.IDLE }
                        .also { it.show() }
                        .let { snackbar = it }
            }

            // Any other state, including the reset done by retry, dismisses the snackbar.
            if (action != ActionState.ERROR) {
                snackbar?.dismiss()
                snackbar = null
            }

            // The result is returned only when a resultIntent exists; a DONE without one leaves
            // the activity open.
            if (action == ActionState.DONE && vm.resultIntent != null) {
                setResult(RESULT_OK, vm.resultIntent)
                finish()
            }
        }

    }

    /**
     * System ids and the all-mail pseudo label get translated names; user labels show their own
     * name.
     */
    private fun getLabelTitle(label: LabelItem): String {
        return when (label.labelId) {
            "INBOX" -> getString(R.string.label_inbox)
            "UNREAD" -> getString(R.string.label_unread)
            "IMPORTANT" -> getString(R.string.label_important)
            "STARRED" -> getString(R.string.label_starred)
            "SENT" -> getString(R.string.label_sent)
            "DRAFT" -> getString(R.string.label_draft)
            "SPAM" -> getString(R.string.label_spam)
            "TRASH" -> getString(R.string.label_trash)
            "CATEGORY_PERSONAL" -> getString(R.string.label_personal)
            "CATEGORY_SOCIAL" -> getString(R.string.label_social)
            "CATEGORY_PROMOTIONS" -> getString(R.string.label_promotions)
            "CATEGORY_UPDATES" -> getString(R.string.label_updates)
            "CATEGORY_FORUMS" -> getString(R.string.label_forums)
            "" -> getString(R.string.label_all)
            else -> label.labelName
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_email_picker, menu)

        val item = menu.findItem(R.id.searchMenuItem)

        if (item != null) {
            searchItem = item

            val searchView = item.actionView as SearchView

            // false while a query is being submitted, so losing focus keeps the typed text
            var isNotSubmitted = true

            searchView.apply {
                // Query refinement lets suggestion rows be copied into the field for editing.
                isQueryRefinementEnabled = true

                val manager = ContextCompat.getSystemService(this@GmailPickerActivity, SearchManager::class.java)

                // Suggestions come from the searchable configuration of this activity's component.
                setSearchableInfo(manager?.getSearchableInfo(componentName))

                setOnSuggestionListener(object : SearchView.OnSuggestionListener {

                    override fun onSuggestionSelect(position: Int): Boolean {
                        return false
                    }

                    override fun onSuggestionClick(position: Int): Boolean {
                        // A picked suggestion is submitted like a typed query, so the focus
                        // listener must not reset the field.
                        isNotSubmitted = false
                        searchView.clearFocus()
                        return false
                    }

                })

                setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                    override fun onQueryTextChange(newText: String?): Boolean {
                        return false
                    }

                    override fun onQueryTextSubmit(query: String?): Boolean {
                        isNotSubmitted = false
                        searchView.clearFocus()
                        // Returning false lets SearchView send the search intent, which arrives in
                        // onNewIntent as ACTION_SEARCH.
                        return false
                    }
                })
            }

            searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
                contentLocker.visibility = if (hasFocus) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // On a focus change without submission: with no active search, the action view
                // collapses; with one, the field is reset to the active query.
                if (isNotSubmitted) {
                    if (vm.searchQuery == null) {
                        item.collapseActionView()
                    } else {
                        searchView.setQuery(vm.searchQuery, false)
                    }
                }

                // Reset after every focus change, so only the change right after a submit is
                // skipped.
                isNotSubmitted = true
            }

            val searchActionExpandListener = object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    // Collapsing the search view leaves the search and restores the list
                    // underneath.
                    vm.restoreListState(listView)
                    return true
                }
            }

            item.setOnActionExpandListener(searchActionExpandListener)
        }

        // Every menu item, search included, is visible only while signed in.
        vm.auth.observe(this) { state ->
            for (i in 0 until menu.size()) {
                menu.getItem(i).isVisible = state == AuthState.OK
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_reset) {
            MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.logout)
                    .setMessage(R.string.reset_message)
                    .setPositiveButton(R.string.logout) { _, _ ->
                        searchItem?.collapseActionView()
                        vm.logout()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun onRefresh() {
        vm.reload()
    }

    private fun onLoginClick() {
        vm.onLogin(this)
    }

    /**
     * Receives two kinds of intent: the OAuth redirect, recognized by its scheme and carrying a
     * code, and search submissions from the SearchView.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent?.action == Intent.ACTION_VIEW) {
            val uri = intent.data

            // A redirect without a code query parameter is ignored, and the login state stays
            // unchanged.
            if (uri?.scheme == getString(R.string.gmail_redirect_scheme)) {
                intent.data?.getQueryParameter("code")?.let { authCode ->
                    vm.onAuth(authCode)
                }
            }
        }

        if (intent?.action == Intent.ACTION_SEARCH) {
            var query = intent.getStringExtra(SearchManager.QUERY)

            if (query == null) {
                // A missing query becomes "", which is still saved and searched.
                query = ""
            }
            // The query is saved as a recent suggestion before the search starts.
            GmailSearchSuggestionsProvider.saveRecentSearch(application, query)
            vm.onSearch(query, listView)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Restored here so the selection is back before rows are rebound.
        this.selectionTracker.onRestoreInstanceState(savedInstanceState)
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        this.selectionTracker.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Backs the search suggestions; its authority string is read from resources.
     */
    class GmailSearchSuggestionsProvider : BaseContentProvider() {

        companion object {

            /**
             * Returns the authority string, or "" without a context; both saveRecentSearch and
             * onCreate pass it to BaseContentProvider.
             */
            fun getSearchHint(context: Context?): String {
                return context?.getString(R.string.gmail_search_authority) ?: ""
            }

            fun saveRecentSearch(context: Context, query: String) {
                BaseContentProvider.saveRecentQuery(context, getSearchHint(context), query)
            }
        }

        override fun onCreate(): Boolean {
            initSuggestions(getSearchHint(context))

            return super.onCreate()
        }
    }
}
