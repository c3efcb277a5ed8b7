/*
 * Renders a page either as one captured Picture or as a Bitmap of a given region.
 */
package com.torrofen.printservice;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;

public interface PageRenderer {
	
	public Picture capture();
	
	public Bitmap renderRegion(Rect viewPort);
}
