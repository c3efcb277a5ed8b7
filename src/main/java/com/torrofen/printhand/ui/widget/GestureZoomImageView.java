/*
 * Adds pinch zoom to ZoomImageView. Its own touch listener replaces the parent's: it feeds each
 * event to a ScaleGestureDetector and then runs the same one-finger pan and tap logic. The shared
 * touchMode field links the two paths, since ACTION_DOWN sets it to 1 so that moves pan and
 * onScaleBegin sets it to 2 so that moves stop panning. Both paths edit the inherited imageMatrix
 * and clamp its translation to maxOffsetX and maxOffsetY, which onScale recomputes after each zoom
 * change.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class GestureZoomImageView extends ZoomImageView {

	ScaleGestureDetector _scaleDetector;

	public GestureZoomImageView(Context context) {
		super(context);
		_scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				_scaleDetector.onTouchEvent(event);
				
				// Index 2 and 5 of the matrix values are the translations, the image's left and
				// top positions in the view.
				imageMatrix.getValues(matrixValues);
	    		float x = matrixValues[2];
	    		float y = matrixValues[5];
	    		PointF curr = new PointF(event.getX(), event.getY());
	    		
	            switch (event.getAction()) {
	            
	                case MotionEvent.ACTION_DOWN:
	                	lastTouch.set(event.getX(), event.getY());
	                	downTouch.set(lastTouch);
	                    touchMode = 1;
	                    break;
	                    
	                case MotionEvent.ACTION_POINTER_DOWN:
	                    break;

	                case MotionEvent.ACTION_MOVE:
	                    if (touchMode == 1) {					                        
	                    	
	    	                // Each translation is kept within [-maxOffset, 0], and an axis whose
	    	                // scaled content is narrower than the view is not panned at all.
	    	                // Example: x = -10 and a drag of +25 give x + deltaX = 15 > 0, so
	    	                // deltaX becomes 10 and the left edge stops at 0.
	    	                float deltaX = curr.x - lastTouch.x;
	    	                float deltaY = curr.y - lastTouch.y;
	    	                float scaledImageWidth = Math.round(contentWidth * zoomLevel);
	    	                float scaledImageHeight = Math.round(contentHeight * zoomLevel);
	    	                // Narrow content allows only vertical motion, short content only
	    	                // horizontal motion, and the final branch clamps both axes.
	    	                if (scaledImageWidth < viewWidth) {
	    	                    deltaX = 0;
	    	                    if ((y + deltaY) > 0) {
	    	                        deltaY = -y;
	    	                    } else if ((y + deltaY) < -maxOffsetY) { 
	    	                        deltaY = -(y + maxOffsetY);
	    	                    } 
	    	                } else if (scaledImageHeight < viewHeight) {
	    	                    deltaY = 0;
	    	                    if ((x + deltaX) > 0) {
	    	                        deltaX = -x;
	    	                    } else if ((x + deltaX) < -maxOffsetX) { 
	    	                        deltaX = -(x + maxOffsetX);
	    	                    } 
	    	                } else {
	    	                    if ((x + deltaX) > 0) {
	    	                        deltaX = -x;
	    	                    } else if ((x + deltaX) < -maxOffsetX) { 
	    	                        deltaX = -(x + maxOffsetX);
	    	                    }
	    	                    
	    	                    if ((y + deltaY) > 0) {
	    	                        deltaY = -y;
	    	                    } else if ((y + deltaY) < -maxOffsetY) { 
	    	                        deltaY = -(y + maxOffsetY);
	    	                    } 
	    	                }
	    	               						                        
		
	    	                
	    	                // Move the image with the matrix
	    	                imageMatrix.postTranslate(deltaX, deltaY);
	    	                // Set the last touch location to the current
	    	                lastTouch.set(curr.x, curr.y);
	                    }
	                    break;


	                case MotionEvent.ACTION_POINTER_UP:
	                	touchMode = 0;
	                    break;

	                case MotionEvent.ACTION_UP:
	                	touchMode = 0;
	                	// A release less than 3 pixels from the touch-down point on both axes
	                	// counts as a tap and fires the click listener.
	                	int xDiffUp = (int) Math.abs(curr.x - downTouch.x);
	                    int yDiffUp= (int) Math.abs(curr.y - downTouch.y);
	                    if (xDiffUp < 3 && yDiffUp < 3) {
	                    	performClick();
	                    }
	                    break;
	            }   
	            
	            setImageMatrix(imageMatrix);
	            invalidate();
	            
	            scheduleHide();
				
				return true;
	        }
	    });
	}

    /**
     * Handles pinch zoom. Its changes to zoomLevel, maxOffsetX, maxOffsetY and imageMatrix are the
     * same state that the pan code and the zoom buttons read.
     */
    private class ScaleListener 
    extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
    	@Override
    	public boolean onScaleBegin(ScaleGestureDetector detector) {
    		touchMode = 2;
    		return true;
    	}
    	
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	// Each callback changes the zoom by at most 5% either way. Because the bound 1.05 is a
        	// double, Math.min returns a double, hence the cast.
        	float scaleFactor = (float) Math.min(Math.max(.95f, detector.getScaleFactor()), 1.05);
            float lastZoomLevel = zoomLevel;
            zoomLevel *= scaleFactor;
            float scaleK = scaleFactor;
            // On clamping, scaleK is the factor that lands exactly on the limit. Example:
            // zoomLevel 2.9 times 1.05 gives 3.045 > maxZoom 3, so zoomLevel becomes 3 and scaleK
            // = 3 / 2.9 ≈ 1.034.
            if (zoomLevel > maxZoom) {
                zoomLevel = maxZoom;
                scaleK = maxZoom / lastZoomLevel;
            } else if (zoomLevel < minZoom) {
                zoomLevel = minZoom;
                scaleK = minZoom / lastZoomLevel;
            } 
            
            // Since viewWidth = contentWidth + 2 * offsetX, this equals the scaled content width
            // minus the view width. For example, view 1000, content 800 and zoom 2 give 2000 -
            // 1000 - 400 = 600.
            maxOffsetX = (viewWidth * zoomLevel) - viewWidth - offsetX * 2 * zoomLevel;
            maxOffsetY = (viewHeight * zoomLevel) - viewHeight - offsetY * 2 * zoomLevel;
            
            // While the content still fits the view on either axis, scaling is centred on the view
            // rather than on the fingers. On zoom-out, the narrower axis is then re-centred and
            // the other axis is clamped.
            if (contentWidth * zoomLevel <= viewWidth || contentHeight * zoomLevel <= viewHeight) {
            	imageMatrix.postScale(scaleK, scaleK, viewWidth / 2, viewHeight / 2);
            	            	
            	if (scaleK < 1) {
            		imageMatrix.getValues(matrixValues);
            		float x = matrixValues[2];
    	            float y = matrixValues[5];
    	            
    	            int scaledImageWidth = Math.round(contentWidth * zoomLevel);
    	    		
    	    		if (scaledImageWidth < viewWidth) {
    	    			// This shift puts the scaled content in the middle. For example, view
    	    			// 1000, scaled width 600 and x 220 give 200 - 220 = -20.
    	    			int deltaX = Math.round(((float) (viewWidth - Math.round(contentWidth * zoomLevel))) / 2 - x);
    	    			
    	                if (y < -maxOffsetY) {
    	                    imageMatrix.postTranslate(deltaX, -(y + maxOffsetY));
    	                } else if (y > 0) {
    	                    imageMatrix.postTranslate(deltaX, -y);
    	                } else {
    	                	if (deltaX != 0) {
    	                		imageMatrix.postTranslate(deltaX, 0);
    	                	}
    	                }
    	    		} else {
    	    			int deltaY = Math.round(((float) (viewHeight - Math.round(contentHeight * zoomLevel))) / 2 - y);
    	    			
    	                if (x < -maxOffsetX) {
    	                	imageMatrix.postTranslate(-(x + maxOffsetX), deltaY);
    	                } else if (x > 0) {
    	                	imageMatrix.postTranslate(-x, deltaY);
    	                } else {
    	                	if (deltaY != 0) {
    	                		imageMatrix.postTranslate(0, deltaY);
    	                	}
    	                }	    			
    	    		}
            	}
            	
            } else {
            	// Once the content overflows both axes, scaling follows the gesture focus. A
            	// shrink may then expose an edge, so both translations are pulled back into range.
            	imageMatrix.postScale(scaleK, scaleK, detector.getFocusX(), detector.getFocusY());
            	imageMatrix.getValues(matrixValues);
            	float x = matrixValues[2];
    	        float y = matrixValues[5];
            	
            	if (scaleK < 1) {
    	            if (x < -maxOffsetX) {
    	                imageMatrix.postTranslate(-(x + maxOffsetX), 0);
    	            } else if (x > 0) {
    	                imageMatrix.postTranslate(-x, 0);
    	            }
    	            
    	            if (y < -maxOffsetY) {
    	                imageMatrix.postTranslate(0, -(y + maxOffsetY));
    	            } else if (y > 0) {
    	                imageMatrix.postTranslate(0, -y);
    	            }
            	}
            	
            }
            
            return true;                        
        }
    }

}
