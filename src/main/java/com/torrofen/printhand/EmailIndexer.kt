/*
 * Maps selection keys to list positions and back for the selection tracker; only MessageInfo rows
 * carry keys, so other rows map to null.
 */
package com.torrofen.printhand

import androidx.recyclerview.selection.ItemKeyProvider

class EmailIndexer(private val activity: EmailPickerActivity) : ItemKeyProvider<String>(SCOPE_MAPPED) {
    override fun getPosition(key: String) : Int {
        // indexOfFirst gives -1 when no row has the key.
        val index = activity.items.indexOfFirst {
            (it as? EmailPickerActivity.EmailPickerViewModel.MessageInfo)?.key == key
        }
        return index
    }

    override fun getKey(position: Int) = (activity.items[position] as? EmailPickerActivity.EmailPickerViewModel.MessageInfo)?.key
}
