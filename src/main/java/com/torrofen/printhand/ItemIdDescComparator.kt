/*
 * Sorts ItemImage values by descending date, so later dates come first.
 */
package com.torrofen.printhand

class ItemIdDescComparator: Comparator<FacebookPickerActivity.ItemImage> {
    override fun compare(a: FacebookPickerActivity.ItemImage, b: FacebookPickerActivity.ItemImage): Int = compareValues(b.date, a.date)
}
