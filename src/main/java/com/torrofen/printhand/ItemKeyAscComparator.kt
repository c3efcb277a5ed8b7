/*
 * Sorts ItemFolder values by ascending date, so earlier dates come first.
 */
package com.torrofen.printhand

class ItemKeyAscComparator: Comparator<FacebookPickerActivity.ItemFolder> {
    override fun compare(a: FacebookPickerActivity.ItemFolder, b: FacebookPickerActivity.ItemFolder): Int = compareValues(a.date, b.date)
}
