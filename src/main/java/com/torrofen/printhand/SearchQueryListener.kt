/*
 * Acts only on submitted queries of three or more characters, clearing searchEnabled and the
 * view's focus.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class SearchQueryListener(val searchEnabled: Ref.BooleanRef, val view: SearchView): SearchView.OnQueryTextListener {
    override fun onQueryTextChange(newText: String?): Boolean {
        return false
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        val ignore = query == null || query.length < 3
        if (!ignore) {
            searchEnabled.element = false
            view.clearFocus()
        }
        // Returns true for null or short queries, marking them handled, and false for others, so
        // the SearchView's default submit action still runs.
        return ignore
    }
}
