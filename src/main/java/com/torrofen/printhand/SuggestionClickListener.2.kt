package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class SuggestionClickListener(val view: SearchView, val searchEnabled: Ref.BooleanObject): SearchView.OnSuggestionListener {
    override fun a(position: Int): Boolean {
        return false
    }

    /**
     * Puts the chosen suggestion's text into the query without submitting it, turns search off and
     * drops focus.
     */
    override fun b(position: Int): Boolean {
        val cursor = view.suggestionsAdapter.cursor
        // Does nothing when there is no cursor or the position is outside it.
        if (cursor != null && cursor.moveToPosition(position))
            view.suggestionsAdapter.convertToString(cursor)?.let {
                view.setQuery(it, false)
                searchEnabled.element = false
                view.clearFocus()
            }
        return false
    }
}
