package com.torrofen.printhand

import n0.p_2

class AdapterItemProvider(val holder: FacebookPickerActivity.ViewHolder): p_2.a_2() {
    override fun a(): Int = holder.position
    override fun b(): String? {
        // Gives null when the holder's item is not an image.
        return (holder.item as? FacebookPickerActivity.ItemImage)?.id
    }
}
