package utils

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

object BitmapUtils {
    /** The picture as Base64 PNG, for an exported document; null without one. */
    fun prepareForExport(bitmap: Bitmap?): String? = bitmap?.let {
        val png = ByteArrayOutputStream()
        it.compress(Bitmap.CompressFormat.PNG, 100, png)
        Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
    }
}
