package com.torrofen.printhand

import android.content.Intent
import android.net.Uri

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

import kotlinx.coroutines.CoroutineScope

internal fun sendUriResultCoroutine(
    viewModel: EmailPickerViewModel,
    uri: Uri
): suspend CoroutineScope.() -> Unit = {
        if (viewModel.searchActive.not()) {
            // Navigation is saved only outside search. Picking from search results leaves the
            // saved stack and last folder unchanged.
            viewModel.saveStack(viewModel.folderStack)
            viewModel.saveLastFolder(viewModel.currentFolder.e())
        }

        viewModel.setResultIntent(Intent().setDataAndType(uri, "printhand/email_messages"))
        viewModel.submitState.l(EmailPickerViewModel.SubmitState.DONE)
    }
