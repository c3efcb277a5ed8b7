/*
 * When a recent suggestion is tapped, its text fills the field without submitting, the shared flag
 * is cleared so the next focus loss keeps that text, and focus is dropped. Returning false lets
 * SearchView's default suggestion handling go on.
 */
package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class SearchSuggestionListener(private val searchView: SearchView, private var isNotSubmitted: Ref.BooleanRef) : SearchView.OnSuggestionListener {
    override fun onSuggestionSelect(position: Int): Boolean {
        return false
    }

    override fun onSuggestionClick(position: Int): Boolean {
        searchView.suggestionsAdapter.cursor?.also { cursor ->
            if (cursor.moveToPosition(position)) {
                searchView.suggestionsAdapter.convertToString(cursor)?.let {
                    searchView.setQuery(it, false)
                    isNotSubmitted.element = false
                    searchView.clearFocus()
                }

            }
        }
        return false
    }
}
