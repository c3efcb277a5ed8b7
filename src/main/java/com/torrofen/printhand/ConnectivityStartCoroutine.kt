package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

import jakarta.mail.u_2

import kotlinx.coroutines.CoroutineScope

internal fun connectivityStartCoroutine(
    viewModel: EmailPickerViewModel,
    serverSettings: EmailPickerViewModel.ServerSettings,
    store: u_2
): suspend CoroutineScope.() -> Unit = {
        with (viewModel) {
            // The guard drops a result that arrives after the picker has left
            // CONNECTIVITY_PROCESSING. Settings and store are kept only on success.
            if (pickerState.e() == EmailPickerViewModel.PickerState.CONNECTIVITY_PROCESSING) {
                saveSettings(serverSettings)
                mailStore = store

                pickerState.l(EmailPickerViewModel.PickerState.CONTENT)

                val rootFolder = EmailPickerViewModel.FolderInfo("", "")
                navigateTo(rootFolder)
                saveLastFolder(rootFolder)
            }
        }
    }
