package com.torrofen.printhand

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.selection.ItemDetailsLookup

class EmailItemInfo(private val holder: RecyclerView.ViewHolder, private val activity: EmailPickerActivity) : ItemDetailsLookup.ItemDetails<String>() {
    override fun getPosition() = holder.bindingAdapterPosition

    /**
     * Rows that are not MessageInfo give a null key.
     */
    override fun getSelectionKey() = (activity.items[holder.bindingAdapterPosition] as? EmailPickerActivity.EmailPickerViewModel.MessageInfo)?.key
}
