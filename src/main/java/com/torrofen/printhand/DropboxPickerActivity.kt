package com.torrofen.printhand

import android.content.Intent
import android.net.Uri
import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

class DropboxPickerActivity {

    class DropboxPickerTask {

        /**
         * Tokens and state are stored before openFolder, so the first listing request runs as
         * signed in.
         */
        private fun handleSignedIn(refreshToken: String, oAuthToken: String): FolderEntry {
            this.refreshToken = refreshToken
            this.oAuthToken = oAuthToken
            signInState.value = SignInState.SIGNED_IN
            // An empty path and name mark the root folder, which also becomes the start folder.
            val rootFolder = FolderEntry("", 0L, "")
            startFolder = rootFolder
            openFolder(rootFolder)
            return rootFolder
        }

        private fun handleNotSignedIn() {
            signInState.value = SignInState.NOT_SIGNED_IN
        }

        private fun handleResultUri(uri: Uri, mimeType: String?) {
            // Restores the saved listing and reloads the current folder
            if (!keepListing) {
                listing = savedListing
                openFolder(currentFolder.value)
            }
            // The listing is restored before the result is set, so an observer reacting to DONE
            // sees the current folder again.
            setResultIntent(Intent().setDataAndType(uri, mimeType))
            pickerState.value = PickerState.DONE
        }

        private fun handleError() {
            pickerState.value = PickerState.ERROR
        }

        class AscendingFolderEntryComparator : Comparator<FolderEntry> {
            override
            fun compare(firstFolder: FolderEntry, secondFolder: FolderEntry): kotlin.Int {
                return compareValues(firstFolder.name, secondFolder.name)
            }
        }

        /**
         * Descending order swaps the arguments instead of negating the result, so equal names
         * still compare as 0.
         */
        class DescendingFolderEntryComparator : Comparator<FolderEntry> {
            override
            fun compare(firstFolder: FolderEntry, secondFolder: FolderEntry): kotlin.Int {
                return compareValues(secondFolder.name, firstFolder.name)
            }
        }

        class AscendingFileEntryComparator : Comparator<FileEntry> {
            override
            fun compare(firstFile: FileEntry, secondFile: FileEntry): kotlin.Int {
                return compareValues(firstFile.name, secondFile.name)
            }
        }

        class DescendingFileEntryComparator : Comparator<FileEntry> {
            override
            fun compare(firstFile: FileEntry, secondFile: FileEntry): kotlin.Int {
                return compareValues(secondFile.name, firstFile.name)
            }
        }
    }

    private class SuggestionClickListener(
        private val searchTextView: SearchView,
        private val queryTextFlag: Ref.BooleanRef
    ) :
            SearchView.OnSuggestionListener {
        /**
         * Returning false keeps SearchView's default handling of suggestion selection.
         */
        override fun onSuggestionSelect(i: kotlin.Int): kotlin.Boolean {
            return false
        }

        /**
         * A null cursor or an out-of-range position leaves the query untouched. A valid pick
         * clears the flag and focus the same way a query of three or more characters does.
         */
        override fun onSuggestionClick(position: kotlin.Int): kotlin.Boolean {
            val cursor = searchTextView.getSuggestionsAdapter().getCursor()
            if (cursor != null && cursor.moveToPosition(position)) {
                val filterQuery = searchTextView.getSuggestionsAdapter().convertToString(cursor)
                if (filterQuery != null) {
                    searchTextView.setQuery(filterQuery, false)
                    queryTextFlag.element = false
                    searchTextView.clearFocus()
                }
            }
            return false
        }
    }

    private class QueryTextListener(
        private val queryTextFlag: Ref.BooleanRef,
        private val searchTextView: SearchView
    ) :
            SearchView.OnQueryTextListener {
        /**
         * Returning false lets SearchView run its default submit.
         */
        override fun onQueryTextSubmit(s: String?): kotlin.Boolean {
            return false
        }

        // Queries shorter than three characters are consumed here
        override fun onQueryTextChange(s: String?): kotlin.Boolean {
            // "ab" or null returns true, and focus is kept. "abc" returns false after clearing the
            // flag and focus.
            val allowSuggestion = s == null || s.length < 3
            if (!allowSuggestion) {
                queryTextFlag.element = false
                searchTextView.clearFocus()
            }
            return allowSuggestion
        }
    }
}
