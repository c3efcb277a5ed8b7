/*
 * Completes a successful connection: if the picker is still in CONNECTIVITY_PROCESSING, it saves
 * the server settings, keeps the open store on the view model and switches to CONTENT.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

import jakarta.mail.Store

import kotlinx.coroutines.CoroutineScope

internal fun connectivityStartCoroutine(
    viewModel: EmailPickerViewModel,
    serverSettings: EmailPickerViewModel.ServerSettings,
    store: Store
): suspend CoroutineScope.() -> Unit = {
        with (viewModel) {
            if (pickerState.value == EmailPickerViewModel.PickerState.CONNECTIVITY_PROCESSING) {
                saveSettings(serverSettings)
                mailStore = store

                pickerState.value = EmailPickerViewModel.PickerState.CONTENT

                // A folder with empty fields stands for the root, which is opened and then saved
                // as the current folder.
                val rootFolder = EmailPickerViewModel.FolderInfo("", "")
                navigateToFolder(rootFolder)
                saveFolder(rootFolder)
            }
        }
    }
