/*
 * Gives the selection tracker a row's adapter position and its image id as the key; the header row
 * gives a null key.
 */
package com.torrofen.printhand

import androidx.recyclerview.selection.ItemDetailsLookup

class SelectionItemDetails(private val holder: GalleryPickerActivity.ImagesFragment.ImageViewHolder) : ItemDetailsLookup.ItemDetails<Long>() {
    override fun getPosition() = holder.bindingAdapterPosition
    override fun getSelectionKey() = holder.image?.id
}
