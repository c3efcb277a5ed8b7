/*
 * Finishes an attachment pick: outside search, it saves the folder stack and current folder. It
 * then stores a result intent with the Uri and the attachment's MIME type and sets the submit
 * state to DONE.
 */
package com.torrofen.printhand

import android.content.Intent
import android.net.Uri

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

import kotlinx.coroutines.CoroutineScope

internal fun sendAttachmentResultCoroutine(
    viewModel: EmailPickerViewModel,
    uri: Uri?,
    attachment: EmailPickerViewModel.AttachmentInfo
): suspend CoroutineScope.() -> Unit = {
        if (viewModel.searchActive.not()) {
            viewModel.saveFolderStack(viewModel.folderStack)
            viewModel.saveFolder(viewModel.folder.value)
        }

        viewModel.resultIntent = Intent().setDataAndType(uri, attachment.mimeType)
        viewModel.submitState.value = EmailPickerViewModel.SubmitState.DONE
    }
