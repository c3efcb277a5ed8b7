package com.torrofen.printhand

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import n0.p_2

/**
 * A touch on no child gives null. Every child is assumed to be an ImageViewHolder.
 */
class ImageDetailsLookup(private val recycler: RecyclerView) : p_2<Long>() {
    override fun a(event: MotionEvent): p_2.a_2<Long>? {
        return recycler.R(event.x, event.y)
            ?.let { view ->
                (recycler.g0(view) as GalleryPickerActivity.ImagesFragment.ImageViewHolder)
                    .run { SelectionItemDetails(this) }
            }
    }
}
