/*
 * Sorts ItemImage values by ascending date, so earlier dates come first.
 */
package com.torrofen.printhand

class ItemIdAscComparator: Comparator<FacebookPickerActivity.ItemImage> {
    override fun compare(a: FacebookPickerActivity.ItemImage, b: FacebookPickerActivity.ItemImage): Int = compareValues(a.date, b.date)
}
