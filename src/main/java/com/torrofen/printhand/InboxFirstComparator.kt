/*
 * Sorts INBOX to the front of a folder list.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

// Puts the INBOX folder ahead of all other folders.
internal class InboxFirstComparator : Comparator<EmailPickerViewModel.FolderInfo> {
    override fun compare(a: EmailPickerViewModel.FolderInfo, b: EmailPickerViewModel.FolderInfo): Int {
        // The match is exact: INBOX scores 1 and Sent scores 1000, while any two non-INBOX folders
        // tie and keep their order under a stable sort.
        val aPathValue = if (a.path == "INBOX") 1 else 1000
        val bPathValue = if (b.path == "INBOX") 1 else 1000
        return compareValues(aPathValue, bPathValue)
    }
}
