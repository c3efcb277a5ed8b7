package com.torrofen.printhand

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

/**
 * Asks the user where to save a document of the given name and format, through the system's
 * document picker; gives the chosen document, or null when none was chosen.
 */
class ExportContract : ActivityResultContract<ExportContract.ExportRequest, Uri?>() {

    enum class ExportFormat(val extension: String, val mimeType: String) {
        PDF("pdf", "application/pdf"), ZIP("zip", "application/zip"), JPG("jpg", "image/jpeg")
    }

    class ExportRequest(val name: String, val format: ExportFormat)

    override fun createIntent(context: Context, input: ExportRequest) = Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(input.format.mimeType)
        .putExtra(Intent.EXTRA_TITLE, input.name + "." + input.format.extension)

    override fun parseResult(resultCode: Int, intent: Intent?) = if (resultCode == Activity.RESULT_OK) intent?.data else null
}
