package com.torrofen.printhand

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.torrofen.printhand.GmailPickerActivity.AttachmentInfo
import com.torrofen.printhand.GmailPickerActivity.LabelItem
import com.torrofen.printhand.GmailPickerActivity.MessageItem
import com.torrofen.printhand.GmailPickerActivity.ThreadItem

/**
 * The view model of a mail account picker: the steps that read the account (its labels, a page of
 * a label's threads, a thread's messages) and hand on what is picked (the messages written to a
 * file, an attachment saved), and what an error does.
 */
abstract class BaseViewModel(app: Application) : AndroidViewModel(app) {
    abstract suspend fun labelListFetcher(labelList: ArrayList<LabelItem>)
    abstract suspend fun threadMessagesFetcher(threadItem: ThreadItem, messageList: ArrayList<MessageItem>)
    /** Adds a page of the label's threads to threadList and returns the next page's token. */
    abstract suspend fun threadPageFetcher(labelItem: LabelItem, page: String?, threadList: ArrayList<ThreadItem>): String?
    abstract suspend fun inlineImageMessageBuilder(storeUri: Uri, messageList: List<MessageItem>)
    abstract suspend fun attachmentDelivery(storeUri: Uri, attachmentItem: AttachmentInfo)
    abstract suspend fun errorReporter(error: Exception)
}
