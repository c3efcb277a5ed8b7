package util

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens an address in the app that shows it, such as the browser. */
object UriOpener {
    fun open(context: Context, uri: Uri) = context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}
