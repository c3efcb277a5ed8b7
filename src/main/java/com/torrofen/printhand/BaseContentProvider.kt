package com.torrofen.printhand

import android.content.Context
import android.content.SearchRecentSuggestionsProvider
import android.provider.SearchRecentSuggestions

/**
 * The recent-search suggestions of a picker's search field. The subclass sets its authority before
 * super.onCreate(); the picker saves each query it runs.
 */
open class BaseContentProvider : SearchRecentSuggestionsProvider() {

    fun setAuthority(authority: String) = setupSuggestions(authority, MODE)
    fun setSearchAuthority(authority: String) = setAuthority(authority)
    fun setupAuthority(authority: String) = setAuthority(authority)
    fun initSuggestions(authority: String) = setAuthority(authority)
    fun setSearchHint(authority: String) = setAuthority(authority)

    /** The same set-up, as a property. */
    var authority = ""
        @JvmName("assignAuthority") set(value) {
            field = value
            setAuthority(value)
        }

    companion object {
        const val MODE = DATABASE_MODE_QUERIES

        fun saveRecentQuery(context: Context, authority: String, query: String?) =
            SearchRecentSuggestions(context, authority, MODE).saveRecentQuery(query, null)

        fun saveQuery(context: Context, authority: String, query: String?) = saveRecentQuery(context, authority, query)
        fun save(context: Context, authority: String, query: String?) = saveRecentQuery(context, authority, query)
        fun notifyQuery(context: Context, authority: String, query: String?) = saveRecentQuery(context, authority, query)
    }
}
