package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class SearchSuggestionListener(private val searchView: SearchView, private var isNotSubmitted: Ref.BooleanRef) : SearchView.n_2 {
    override fun a(position: Int): Boolean {
        return false
    }

    /**
     * Picking a suggestion fills the field without submitting it. It then marks the query as taken
     * so the focus loss that follows neither restores nor collapses the search.
     */
    override fun b(position: Int): Boolean {
        searchView.suggestionsAdapter.b()?.also { cursor ->
            if (cursor.moveToPosition(position)) {
                searchView.suggestionsAdapter.c(cursor)?.let {
                    searchView.d0(it, false)
                    isNotSubmitted.element = false
                    searchView.clearFocus()
                }

            }
        }
        return false
    }
}
