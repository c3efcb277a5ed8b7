/*
 * Publishes a finished folder listing only if searchQuery still equals the query it was started
 * for, so a superseded load is dropped. Folders sort with INBOX first and messages newest first.
 * Folders come before messages in the merged list, which passes through mergeWithHeader. The block
 * then clears searchQuery and sets loading to IDLE.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

import kotlinx.coroutines.CoroutineScope

internal fun folderListMergeCoroutine(
    viewModel: EmailPickerViewModel,
    query: String,
    folders: MutableList<EmailPickerViewModel.FolderInfo>,
    messages: MutableList<EmailPickerViewModel.MessageInfo>,
    folder: EmailPickerViewModel.FolderInfo
): suspend CoroutineScope.() -> Unit = {
        if (viewModel.searchQuery == query) {
            if (folders.size > 1) {
                folders.sortWith(InboxFirstComparator())
            }
            if (messages.size > 1) {
                messages.sortWith(DescendingMailboxComparator())
            }
            val mergedList = folders + messages
            // Results are cached by folder path only when no search is active.
            if (viewModel.searchActive.not()) {
                viewModel.folderCache.put(folder.path, mergedList)
            }
            viewModel.folderContents.value = viewModel.mergeWithHeader(mergedList)
            viewModel.searchQuery = null
            viewModel.loadState.value = EmailPickerViewModel.LoadState.IDLE
        }
    }
