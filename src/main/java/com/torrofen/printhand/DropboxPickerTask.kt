package com.torrofen.printhand

import android.content.Intent
import android.net.Uri

/**
 * Left out of the build: the Dropbox picker's sign-in, result and error steps and its sort
 * comparators under the names of another version of its view model (FolderEntry, pickerState,
 * listing, ...), which exist nowhere; PickerViewModel does these steps, and nothing calls this.
 */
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
