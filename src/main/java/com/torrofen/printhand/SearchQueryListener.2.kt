package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class SearchQueryListener(private var isNotSubmitted: Ref.BooleanRef, private val searchView: SearchView) : SearchView.m_2 {
    override fun a(query: String?): Boolean {
        return false
    }

    /**
     * Returns true for null or fewer than three characters. From three characters on, the query
     * counts as taken and focus is cleared.
     */
    override fun b(newText: String?): Boolean {
        return (newText == null || newText.length < 3).also {
            if (!it) {
                isNotSubmitted.element = false
                searchView.clearFocus()
            }
        }
    }
}
