/*
 * Finishes a message pick the same way as an attachment pick. It tags the Uri with the fixed
 * printhand/email_messages type, and saves the navigation position only when no search is active.
 */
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
            viewModel.saveFolderStack(viewModel.folderStack)
            viewModel.saveFolder(viewModel.folder.value)
        }

        viewModel.resultIntent = Intent().setDataAndType(uri, "printhand/email_messages")
        viewModel.submitState.value = EmailPickerViewModel.SubmitState.DONE
    }
