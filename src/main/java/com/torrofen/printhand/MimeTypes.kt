package com.torrofen.printhand

/** Groups of content by MIME type, as the pickers show them. */
object MimeTypes {
    fun isImage(mime: String) = mime.startsWith("image/")
    fun isPdf(mime: String) = mime == "application/pdf"
    fun isOffice(mime: String) = mime == "application/msword" || mime.startsWith("application/vnd.ms-") ||
        mime.startsWith("application/vnd.openxmlformats-officedocument.") || mime.startsWith("application/vnd.oasis.opendocument.")
    fun isDocument(mime: String) = mime == "text/plain" || mime == "text/rtf" || mime == "application/rtf" || mime == "text/csv"
    fun isWeb(mime: String) = mime == "text/html" || mime == "application/xhtml+xml"
    fun isApk(mime: String) = mime == "application/vnd.android.package-archive"
    fun isArchive(mime: String) = mime in setOf("application/zip", "application/x-tar", "application/gzip", "application/x-7z-compressed", "application/x-rar-compressed")
}
