package com.torrofen.printhand

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class SearchQueryListener(val searchEnabled: Ref.BooleanObject, val view: SearchView): SearchView.OnQueryTextListener {
    override fun a(newText: String?): Boolean {
        return false
    }

    override fun b(query: String?): Boolean {
        // A null query or one under 3 characters returns true and keeps focus.
        val ignore = query == null || query.length < 3
        if (!ignore) {
            searchEnabled.element = false
            view.clearFocus()
        }
        return ignore
    }
}
