/*
 * A Picasso transformation that centres the source on a square the size of its shorter side and
 * paints a circle with it. The corners outside the circle stay transparent.
 */
package utils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/** Crops a contact's photo to a circle. */
object AvatarTransformation : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(Matrix().apply { setTranslate(-(source.width - size) / 2f, -(source.height - size) / 2f) })
        val avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(avatar).drawCircle(size / 2f, size / 2f, size / 2f, Paint(Paint.ANTI_ALIAS_FLAG).also { it.shader = shader })
        // The source is recycled because Picasso requires a transformation that returns a new
        // bitmap to recycle its input.
        source.recycle()
        return avatar
    }

    override fun key() = "avatar"
}
