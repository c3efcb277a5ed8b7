/*
 * Sets the view model's submit state to ERROR; the block runs only once the caller launches it.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

import kotlinx.coroutines.CoroutineScope

internal fun setUriErrorStateCoroutine(viewModel: EmailPickerViewModel): suspend CoroutineScope.() -> Unit = {
        viewModel.submitState.value = EmailPickerViewModel.SubmitState.ERROR
    }
