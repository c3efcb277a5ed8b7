/*
 * When a suggestion is tapped, puts its text in the search box without submitting, clears the
 * shared flag and drops focus.
 */
package com.torrofen.printhand

import android.database.Cursor
import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref.BooleanRef

class SuggestionClickListener(private val view: SearchView, private val flag: BooleanRef) : SearchView.OnSuggestionListener {
    override fun onSuggestionSelect(position: Int) = false

    override fun onSuggestionClick(position: Int) : Boolean {
        val cursor: Cursor? = view.suggestionsAdapter.cursor
        // With no cursor, or a position the cursor cannot reach, the query stays as it is.
        if (cursor != null && cursor.moveToPosition(position)) {
            val text = view.suggestionsAdapter.convertToString(cursor)
            if (text != null) {
                view.setQuery(text, false)
                flag.element = false
                view.clearFocus()
            }
        }
        // false is returned on every path, so the SearchView still runs its own suggestion
        // handling.
        return false
    }
}
