/*
 * Shows each rendered page as a full-width image, with the page's picture wrapped in a
 * PictureDrawable when its row is bound. setItems swaps the whole list.
 */
package com.torrofen.rendering.ui.adapter

import android.graphics.drawable.PictureDrawable
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import com.torrofen.printhand.rendering.RenderedPage

/**
 * Lists the rendered pages, each drawn whole from its picture.
 */
class PreviewAdapter(private var items: ArrayList<RenderedPage>) : RecyclerView.Adapter<PreviewAdapter.PageHolder>() {

    class PageHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    fun setItems(items: ArrayList<RenderedPage>) {
        /**
         * Replaces the list rather than copying it, and every row is rebound afterwards.
         */
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PageHolder(ImageView(parent.context).apply {
        // With the WRAP_CONTENT height, this makes the row's height follow the picture's aspect
        // ratio at full width.
        adjustViewBounds = true
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        holder.image.setImageDrawable(PictureDrawable(items[position].picture))
    }
}
