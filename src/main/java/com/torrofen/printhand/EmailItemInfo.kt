/*
 * Gives the selection library one row's adapter position and key, both read from its view holder
 * on each call.
 */
package com.torrofen.printhand

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.selection.ItemDetailsLookup

class EmailItemInfo(private val holder: RecyclerView.ViewHolder, private val activity: EmailPickerActivity) : ItemDetailsLookup.ItemDetails<String>() {
    override fun getPosition() = holder.bindingAdapterPosition

    /**
     * A holder with no adapter position, or a row that is not a MessageInfo, yields a null key.
     */
    override fun getSelectionKey() = holder.bindingAdapterPosition.let { if (it == RecyclerView.NO_POSITION) null else (activity.items[it] as? EmailPickerActivity.EmailPickerViewModel.MessageInfo)?.key }
}
