/*
 * Sorts ItemFolder values by descending date, so later dates come first.
 */
package com.torrofen.printhand

class ItemKeyDescComparator: Comparator<FacebookPickerActivity.ItemFolder> {
    override fun compare(a: FacebookPickerActivity.ItemFolder, b: FacebookPickerActivity.ItemFolder): Int = compareValues(b.date, a.date)
}
