/*
 * Handles a failed connection attempt: while the picker is still in CONNECTIVITY_PROCESSING, it
 * shows the error's message and returns to settings input.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

import kotlinx.coroutines.CoroutineScope

internal fun connectivityErrorCoroutine(
    viewModel: EmailPickerViewModel,
    error: Throwable
): suspend CoroutineScope.() -> Unit = {
        with (viewModel) {
            if (pickerState.value == EmailPickerViewModel.PickerState.CONNECTIVITY_PROCESSING) {
                errorMessage.value = error.message
                pickerState.value = EmailPickerViewModel.PickerState.CONNECTIVITY_INPUT
            }
        }
    }
