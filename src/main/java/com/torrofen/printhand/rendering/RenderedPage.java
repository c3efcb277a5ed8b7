package com.torrofen.printhand.rendering;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;

/**
 * One page of a document as a renderer gives it: the whole page as a picture, or an area of it as
 * a bitmap.
 */
public interface RenderedPage {

	Picture getPicture();

	Bitmap getBitmap(Rect area);

}
