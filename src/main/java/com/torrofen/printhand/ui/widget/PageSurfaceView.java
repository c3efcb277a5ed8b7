/*
 * Draws a preview bitmap shifted by the view's own left and top, so the bitmap is placed in the
 * parent's coordinates; with no bitmap it draws transparent.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class PageSurfaceView extends View {
	
	public void setPreviewBitmap(Bitmap bitmap) {
		this.previewBitmap = bitmap;
	}

	private Bitmap previewBitmap;

	public PageSurfaceView(Context context) {
		super(context);
	}

	public PageSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (previewBitmap != null) {			
			// A view at left 40, top 100 shows the bitmap pixel (40, 100) at its own origin.
			canvas.drawBitmap(previewBitmap,  -getLeft(), -getTop(), null);
		} else {
			canvas.drawColor(Color.TRANSPARENT);
		}
	}
	
	/**
	 * Neither setter invalidates the view, so the change appears on the next redraw.
	 */
	public void clearPreview() {
		this.previewBitmap = null;
	}

}
