/*
 * Downloads each chosen image in turn into the external cache directory, collecting a file Uri for
 * each. After all succeed, it switches to the main thread, fills in the pending folder if none is
 * current, and stores a result intent carrying every Uri in its stream extra. Any exception stops
 * the loop, is reported, and sets the failure state instead. No result intent is set on failure,
 * and files already written stay in the cache.
 */
package com.torrofen.printhand

import U5.A_2
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import reporting.ErrorReporter

suspend fun downloadFiles(files: List<FacebookPickerActivity.ItemImage>, viewModel: FacebookPickerActivity.FacebookPickerViewModel) {
    val fileUris = arrayListOf<Uri>()
    try {
        files.forEach { image ->
            val request = A_2.a_2()
                .j(image.downloadUrl)
                .c()
                .a()
            val response = viewModel.httpClient.a(request).k()
            response.use {
                // One failed response aborts the whole batch, not just this image.
                if (!it.G()) throw Exception("Response http " + it.m() + " :: " + it.H())
                val body = it.a() ?: throw Exception("Response body is null")
                // The file name comes from the image id, so downloading the same image again
                // overwrites its earlier cache file.
                val file = File(viewModel.context.externalCacheDir, "fb_${image.id}")
                FileOutputStream(file).use { stream -> body.a().copyTo(stream) }
                fileUris.add(Uri.fromFile(file))
            }
        }
        withContext(Dispatchers.Main) {
            // The folder is only replaced when none is current; the folder value is then read back
            // from folderLiveData and cast to ItemFolder.
            if (!viewModel.isCurrentFolderSet()) {
                viewModel.setCurrentFolder(viewModel.takePendingFolder())
                viewModel.setFolderValue(viewModel.folderLiveData.e() as FacebookPickerActivity.ItemFolder)
            }
            val intent = Intent().apply {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(fileUris))
            }
            viewModel.setResultIntent(intent)
            // 2: all files downloaded
            viewModel.progressStateLiveData.l(2)
        }
    } catch (e: Exception) {
        ErrorReporter.report(e)
        // 3: download failed
        withContext(Dispatchers.Main) { viewModel.progressStateLiveData.l(3) }
    }
}
