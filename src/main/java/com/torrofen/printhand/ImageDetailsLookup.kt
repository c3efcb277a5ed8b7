/*
 * Finds the row under a touch point in the images list and wraps its holder as selection details,
 * so the tracker knows which image a gesture hits; touches outside any row give null.
 */
package com.torrofen.printhand

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.selection.ItemDetailsLookup

class ImageDetailsLookup(private val recycler: RecyclerView) : ItemDetailsLookup<Long>() {
    override fun getItemDetails(event: MotionEvent): ItemDetailsLookup.ItemDetails<Long>? {
        return recycler.findChildViewUnder(event.x, event.y)
            ?.let { view ->
                (recycler.getChildViewHolder(view) as GalleryPickerActivity.ImagesFragment.ImageViewHolder)
                    .run { SelectionItemDetails(this) }
            }
    }
}
