/*
 * Sorts content into the groups the pickers show, by MIME type. Each check first passes its
 * argument through type(), so a caller may give either a full MIME type or a bare file extension.
 * An extension the platform's MimeTypeMap does not know becomes application/octet-stream, which
 * matches none of the groups.
 */
package com.torrofen.printhand

import android.webkit.MimeTypeMap

/** The same groups, under the name the mail and cloud pickers use. */
typealias FileTypes = MimeTypes

/** Groups of content by MIME type (or by file extension, for the pickers that only have that), as the pickers show them. */
object MimeTypes {
    /**
     * A string containing '/' is used as a MIME type unchanged; anything else is treated as an
     * extension, so "PDF" is looked up as "pdf".
     */
    private fun type(mime: String) = if ('/' in mime) mime else getMimeType(mime)

    fun isImage(mime: String) = type(mime).startsWith("image/")
    fun isPdf(mime: String) = type(mime) == "application/pdf"
    fun isOffice(mime: String) = type(mime) == "application/msword" || type(mime).startsWith("application/vnd.ms-") ||
        type(mime).startsWith("application/vnd.openxmlformats-officedocument.") || type(mime).startsWith("application/vnd.oasis.opendocument.")
    fun isDocument(mime: String) = type(mime) == "text/plain" || type(mime) == "text/rtf" || type(mime) == "application/rtf" || type(mime) == "text/csv"
    fun isWeb(mime: String) = type(mime) == "text/html" || type(mime) == "application/xhtml+xml"
    fun isApk(mime: String) = type(mime) == "application/vnd.android.package-archive"
    /**
     * Only exact matches count; a zip variant with a different type string is not an archive here.
     */
    fun isArchive(mime: String) = type(mime) in setOf("application/zip", "application/x-tar", "application/gzip", "application/x-7z-compressed", "application/x-rar-compressed")
    fun getMimeType(extension: String) = mimeTypeFor(extension) ?: "application/octet-stream"
    fun mimeTypeFor(extension: String): String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
    fun isText(mime: String) = type(mime) == "text/plain"
    fun isPlainText(mime: String) = isText(mime)
    fun isHtml(mime: String) = isWeb(mime)
    fun isWord(mime: String) = type(mime) == "application/msword" || type(mime).startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml")
    fun isWordDocument(mime: String) = isWord(mime)
    /**
     * Like isDocumentText, this means a Word file, not plain text; plain text is isText.
     */
    fun isTextDocument(mime: String) = isWord(mime)
    fun isExcel(mime: String) = type(mime) == "application/vnd.ms-excel" || type(mime).startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml")
    fun isSpreadsheet(mime: String) = isExcel(mime)
    fun isSheet(mime: String) = isExcel(mime)
    fun isPowerPoint(mime: String) = type(mime) == "application/vnd.ms-powerpoint" || type(mime).startsWith("application/vnd.openxmlformats-officedocument.presentationml")
    fun isPresentation(mime: String) = isPowerPoint(mime)
    fun isTextPlain(mime: String) = isText(mime)
    fun isTextHtml(mime: String) = isWeb(mime)
    fun isDocumentPdf(mime: String) = isPdf(mime)
    fun isDocumentText(mime: String) = isWord(mime)
    fun isDocumentSheet(mime: String) = isExcel(mime)
    fun isDocumentPresentation(mime: String) = isPowerPoint(mime)
}
