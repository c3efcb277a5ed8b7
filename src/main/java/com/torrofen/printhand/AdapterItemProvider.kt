/*
 * Gives the selection library a holder's position and key: the image id, or null when the row
 * holds no ItemImage.
 */
package com.torrofen.printhand

import androidx.recyclerview.selection.ItemDetailsLookup

class AdapterItemProvider(val holder: FacebookPickerActivity.ViewHolder): ItemDetailsLookup.ItemDetails<String>() {
    override fun getPosition(): Int = holder.position
    override fun getSelectionKey(): String? {
        return (holder.item as? FacebookPickerActivity.ItemImage)?.id
    }
}
