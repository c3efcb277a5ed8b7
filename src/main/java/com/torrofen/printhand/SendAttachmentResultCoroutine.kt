package com.torrofen.printhand

import android.content.Intent
import android.net.Uri

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * uri may be null, which gives a result intent with the attachment's MIME type and no data.
 * Navigation is saved only outside search.
 */
internal fun sendAttachmentResultCoroutine(
    viewModel: EmailPickerViewModel,
    uri: Uri?,
    attachment: EmailPickerViewModel.AttachmentInfo
): suspend CoroutineScope.() -> Unit = {
        if (viewModel.searchActive.not()) {
            viewModel.saveStack(viewModel.folderStack)
            viewModel.saveLastFolder(viewModel.currentFolder.e())
        }

        viewModel.setResultIntent(Intent().setDataAndType(uri, attachment.mimeType))
        viewModel.submitState.l(EmailPickerViewModel.SubmitState.DONE)
    }
