package com.torrofen.printhand

import n0.p_2

/**
 * The selection key is the bound image's id, which is null for the header.
 */
class SelectionItemDetails(private val holder: GalleryPickerActivity.ImagesFragment.ImageViewHolder) : p_2.a_2<Long>() {
    override fun a() = holder.j()
    override fun b() = holder.image?.id
}
