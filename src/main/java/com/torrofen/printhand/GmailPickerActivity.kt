package com.torrofen.printhand

import android.content.Intent
import android.net.Uri
import bundle.MessageBundle
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import reporting.ExceptionReporter

class GmailPickerActivity : AuthPickerActivity() {

    class GmailViewModel : BaseViewModel() {

        override suspend fun labelListFetcher(labelList: ArrayList<LabelItem>) {
            // Each request below retries only after an auth error and a successful token refresh.
            // If the refresh fails, the loop ends quietly and the list is left unchanged. A token
            // that refreshes but is still rejected keeps the loop going. Any other failure is
            // reported here and is not rethrown, so entries already added stay in the list.
            try {
                var retry = true
                while (retry) {
                    // The fields mask limits the reply to each label's id and name.
                    apiClient.newCall(
                        Request.Builder()
                            .url(
                                GMAIL_API_BASE_URL.toHttpUrl()
                                    .newBuilder()
                                    .addPathSegment("labels")
                                    .addQueryParameter("fields", "labels(id,name)")
                                    .build()
                            )
                            .addHeader("Authorization", "Bearer $accessToken")
                            .get()
                            .build()
                    ).execute().use { response ->
                        if (response.isAuthError()) {
                            if (!refreshAccessToken()) retry = false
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
                                    // Chat labels are left out of the picker.
                                    if (id != "CHAT") {
                                        labelList.add(LabelItem(id, name))
                                    }
                                }
                                // A synthetic label with an empty id stands for all mail. It is
                                // added only when the response has a labels array, so a failed
                                // fetch yields no ALL entry either.
                                labelList.add(LabelItem("", "ALL"))
                                if (labelList.size > 1) {
                                    // The comparator ranks only by the fixed table below. Because
                                    // sortWith is stable, labels with the same rank keep their API
                                    // order, so user labels (rank 1000) follow the system ones in
                                    // the order the server returned them.
                                    labelList.sortWith(SystemLabelComparator())
                                }
                            }
                            retry = false
                        }
                    }
                }
            } catch (e: Exception) {
                ExceptionReporter.report(e)
            }
        }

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
                                GMAIL_API_BASE_URL.toHttpUrl()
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
                        if (response.isAuthError()) {
                            if (!refreshAccessToken()) retry = false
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
                ExceptionReporter.report(e)
            }
        }

        override suspend fun threadPageFetcher(
            labelItem: LabelItem,
            page: String?,
            threadList: ArrayList<ThreadItem>
        ): String? {
            var nextPage: String? = null
            try {
                var retry = true
                while (retry) {
                    // The URL is rebuilt on every pass so a retry after a token refresh sends the
                    // same query.
                    val request = GMAIL_API_BASE_URL.toHttpUrl()
                        .newBuilder()
                        .addPathSegment("threads")
                        .addQueryParameter("maxResults", THREAD_PAGE_SIZE.toString())
                        .addQueryParameter(
                            "fields",
                            "nextPageToken,threads(id)"
                        )
                    // The ALL label has an empty id, so it sends no labelIds filter and lists
                    // threads from every label.
                    if (labelItem.labelId.isNotEmpty()) {
                        request.addQueryParameter("labelIds", labelItem.labelId)
                    }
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
                        if (response.isAuthError()) {
                            if (!refreshAccessToken()) retry = false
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
                                fetchThreadBatch(
                                    threadIdList,
                                    threadList
                                )
                            }
                            // optString returns an empty string, not null, when the token is
                            // absent, so the last page yields "". Null comes back only if no
                            // successful response was read.
                            nextPage = responseBodyJson.optString("nextPageToken")
                            retry = false
                        }
                    }
                }
            } catch (e: Exception) {
                ExceptionReporter.report(e)
            }
            return nextPage
        }

        override suspend fun inlineImageMessageBuilder(
            storeUri: Uri,
            messageList: List<MessageItem>
        ) {
            val records = messageList.map { messageItem ->
                var text = messageItem.bodyText
                // Replace each referenced inline attachment with a base64 data URI
                for (attachment in messageItem.attachments) {
                    // Only attachments whose content id appears in the body are downloaded. Others
                    // are listed by title only.
                    val cidReference = "cid:${attachment.cid}"
                    if (!text.contains(cidReference)) continue
                    try {
                        var retry = true
                        while (retry) {
                            buildAttachmentRequest(messageItem, attachment).execute()
                                .use { attachmentResponse ->
                                    if (attachmentResponse.isAuthError()) {
                                        if (!refreshAccessToken()) retry = false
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
                                        val dataUri =
                                            "data:${attachment.mimeType};base64,$data"
                                        // Every occurrence of the reference is replaced, so an
                                        // image used twice is fetched once.
                                        text = text.replace(cidReference, dataUri)
                                        retry = false
                                    }
                                }
                        }
                    } catch (e: Exception) {
                        ExceptionReporter.report(e)
                    }
                }
                MessageBundle.Record(
                    date = messageItem.date,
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

        override suspend fun attachmentDelivery(
            storeUri: Uri,
            attachmentItem: AttachmentItem
        ) {
            // The label and thread selection is saved only when the user was browsing rather than
            // searching.
            if (searchQuery == null) {
                storeSelectedLabel(selectedLabel)
                storeSelectedThread(selectedThread)
            }
            resultIntent = Intent().setDataAndType(storeUri, attachmentItem.mimeType)
            actionLiveData.value = ActionState.DONE
        }

        override suspend fun errorReporter(error: Exception) {
            actionLiveData.value = ActionState.ERROR
        }

        private class SystemLabelComparator : Comparator<LabelItem> {

            override fun compare(a: LabelItem, b: LabelItem): Int {
                return compareValues(todoListIndex(a), todoListIndex(b))
            }

            /**
             * Lower numbers sort first, for example INBOX 1, UNREAD 2, STARRED 3. The empty-id ALL
             * entry is 7, between DRAFT and TRASH, and any id not listed here gets 1000.
             */
            private fun todoListIndex(a: LabelItem): Int = when (a.labelId) {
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
    }

    companion object {

        /**
         * The trailing slash matters. OkHttp's addPathSegment replaces the final empty segment, so
         * "labels" gives ".../users/me/labels" and not "me//labels".
         */
        private const val GMAIL_API_BASE_URL =
            "https://gmail.googleapis.com/gmail/v1/users/me/"

        /**
         * This is sent as maxResults, so each page asks for at most 20 thread ids.
         */
        private const val THREAD_PAGE_SIZE = 20
    }
}
