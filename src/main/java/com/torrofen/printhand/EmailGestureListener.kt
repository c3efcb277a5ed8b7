/*
 * Finds the list row under a touch point and wraps its view holder for selection; a touch outside
 * every row gives null details.
 */
package com.torrofen.printhand

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup

class EmailGestureListener(private val activity: EmailPickerActivity) : ItemDetailsLookup<String>() {
    override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<String>? =
        activity.listView.findChildViewUnder(e.x, e.y)?.let {
            EmailItemInfo(activity.listView.getChildViewHolder(it), activity)
        }
}
