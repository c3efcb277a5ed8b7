/*
 * Orders messages newest first by passing the timestamps to compareValues in swapped order, b
 * before a.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

internal class DescendingMailboxComparator : Comparator<EmailPickerViewModel.MessageInfo> {
    override fun compare(a: EmailPickerViewModel.MessageInfo, b: EmailPickerViewModel.MessageInfo): Int {
        return compareValues(b.timestamp, a.timestamp)
    }
}
