/*
 * Handles search submissions: an accepted query resets the shared flag and drops focus, and a
 * short one is swallowed.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref.BooleanRef

class QueryTextListener(private val flag: BooleanRef, private val view: SearchView) : SearchView.OnQueryTextListener {
    override fun onQueryTextChange(text: String?) = false

    // Queries shorter than three characters are consumed here.
    override fun onQueryTextSubmit(query: String?) = ((query?.length ?: 0) < 3).apply {
        // A query of three or more characters returns false, so the SearchView goes on with its
        // own submit handling.
        if (!this) {
            flag.element = false
            view.clearFocus()
        }
    }
}
