package com.torrofen.printhand

import n0.q_2

class EmailIndexer(private val activity: EmailPickerActivity) : q_2<String>(0) {
    override fun b(key: String) : Int {
        // Gives -1 when no MessageInfo row has the key.
        val index = activity.items.indexOfFirst {
            (it as? EmailPickerActivity.EmailPickerViewModel.MessageInfo)?.key == key
        }
        return index
    }

    /**
     * Rows that are not MessageInfo give a null key.
     */
    override fun a(position: Int) = (activity.items[position] as? EmailPickerActivity.EmailPickerViewModel.MessageInfo)?.key
}
