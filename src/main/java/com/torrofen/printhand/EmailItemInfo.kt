package com.torrofen.printhand

import androidx.recyclerview.widget.RecyclerView
import n0.p_2

class EmailItemInfo(private val holder: RecyclerView.ViewHolder, private val activity: EmailPickerActivity) : p_2.a_2() {
    override fun a() = holder.j()

    /**
     * Rows that are not MessageInfo give a null key.
     */
    override fun b() = (activity.items[holder.j()] as? EmailPickerActivity.EmailPickerViewModel.MessageInfo)?.key
}
