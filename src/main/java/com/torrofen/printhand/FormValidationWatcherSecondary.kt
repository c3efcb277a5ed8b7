/*
 * Watches one POP3 form field, flagging it while empty, and enables the POP3 submit button only
 * when no listed field is empty.
 */
package com.torrofen.printhand

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout

class FormValidationWatcherSecondary(
    private val layout: TextInputLayout,
    private val activity: EmailPickerActivity,
    private val layouts: Array<TextInputLayout>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A blank error keeps an empty field marked without showing a message.
        layout.error =
            if (s == null || s.isEmpty()) " " else ""
        // Every layout in the array is rechecked on each keystroke, so emptying any single field
        // turns the button off; a layout without an EditText counts as empty.
        activity.pop3SubmitButton.isEnabled =
            layouts.count { it.editText?.text.isNullOrEmpty() } == 0
    }

    override fun afterTextChanged(s: Editable?) {}
}
