/*
 * Shows a page, given as a Picture or a Bitmap, scaled to fit and centred, and lets the user pan
 * with one finger and zoom with two buttons. Everything runs through imageMatrix. onMeasure resets
 * it to the fitted, centred state and sets the margins and content sizes that the pan and zoom
 * code clamp against. setupZoomPanel must run before the first touch, because touch-down shows the
 * panel and the delayed hide hides it. For page pictures, the drawable caches a rendered bitmap
 * and draws it while a touch is in progress.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.util.DeviceUtils;
import com.happy2print.premium.R;

public class ZoomImageView extends ImageView {
	
	/**
	 * Holds the scale and translation applied to the drawable. Index 2 and 5 of its values are the
	 * image's left and top positions in the view.
	 */
	Matrix imageMatrix = new Matrix();

	Context context;

	/**
	 * Margins left on each side after fitting at zoom 1, computed in onMeasure.
	 */
	float offsetX;
	float offsetY;

	float viewWidth;
	float viewHeight;
	
	/**
	 * The furthest the image may be translated left or up. Pan and zoom-out keep the translation
	 * within [-maxOffset, 0] on axes where the content overflows the view.
	 */
	float maxOffsetX;
	float maxOffsetY;
	
	/**
	 * Size of the fitted image at zoom 1, that is, the view size minus both margins.
	 */
	float contentWidth;
	float contentHeight;
	
	float imageWidth;
	float imageHeight;
	
	public PictureDrawable pictureDrawable;

	protected boolean isPicture;
	protected Bitmap cachedBitmap;
	protected boolean bitmapFailed;
	
	float[] matrixValues;
	
    /**
     * 0 when idle and 1 while a one-finger drag is active; the gesture subclass also uses 2 while
     * pinching. Page pictures draw from their cached bitmap whenever this is non-zero.
     */
    int touchMode = 0;
	PointF lastTouch = new PointF();
	PointF downTouch = new PointF();
	
	
    float minZoom = 1;
    float maxZoom = 3;
    float zoomLevel = 1;
    
    private View controlsView;
    private View zoomInButton;
    private View zoomOutButton;
    
    private Handler handler = new Handler();
    /**
     * Posted by scheduleHide. Each touch reposts it, so the panel hides 2 seconds after the last
     * event.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hidePanel();
        }
    };

    private Paint bitmapPaint = new Paint();
    private Matrix bitmapMatrix = new Matrix();

	
	public ZoomImageView(Context context) {
		super(context);
		super.setClickable(true);

		this.context = context;

		imageMatrix.setTranslate(1f, 1f);
		matrixValues = new float[9];
		setImageMatrix(imageMatrix);
		setScaleType(ImageView.ScaleType.MATRIX);


		setOnTouchListener(new OnTouchListener() { 

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	
	    		imageMatrix.getValues(matrixValues);
	    		float x = matrixValues[2];
	    		float y = matrixValues[5];
	    		PointF curr = new PointF(event.getX(), event.getY());
	    		
	            switch (event.getAction() & MotionEvent.ACTION_MASK) {
	            
	                case MotionEvent.ACTION_DOWN:
	                	lastTouch.set(event.getX(), event.getY());
	                	downTouch.set(lastTouch);
	                	showPanel();
	                    touchMode = 1;
	                    break;
	                    
	                case MotionEvent.ACTION_POINTER_DOWN:
	                    break;

	                // Clamping example: y = -590, maxOffsetY 600 and a drag of -30 give -620 <
	                // -600, so deltaY becomes -10.
	                case MotionEvent.ACTION_MOVE:
	                    if (touchMode == 1) {					                        
	                    	
	    	                float deltaX = curr.x - lastTouch.x;
	    	                float deltaY = curr.y - lastTouch.y;
	    	                float scaledImageWidth = Math.round(contentWidth * zoomLevel);
	    	                float scaledImageHeight = Math.round(contentHeight * zoomLevel);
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
	                	// A release within 3 pixels of the down point on both axes is a tap and
	                	// fires the click listener set on this view.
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
	 * Returns the pinch-capable subclass when DeviceUtils reports ScaleGestureDetector support;
	 * otherwise returns this class, which offers only buttons and panning.
	 */
	public static ZoomImageView create(Context context) {
		if (!DeviceUtils.hasScaleGestureDetector()) {
			return new ZoomImageView(context);
		} else {
			return new GestureZoomImageView(context);
		}
	}
	
	/**
	 * Wires the zoom buttons and sets their enabled state. Until this runs, touches fail when they
	 * show the panel or later hide it.
	 */
	public void setupZoomPanel(View controlsView) {
		this.controlsView = controlsView;

		this.zoomInButton = controlsView.findViewById(R.id.button_zoom_in);
		this.zoomOutButton = controlsView.findViewById(R.id.button_zoom_out);
			
		zoomInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomIn();				
			}
		});
		
		zoomOutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomOut();						
			}
		});
		
		updateZoomButtons();
	}

	protected void scheduleHide() {
	    handler.removeCallbacks(hideRunnable);
	    handler.postDelayed(hideRunnable, 2000);
	}

	private void hidePanel() {
		controlsView.setVisibility(View.GONE);
	}
	
	protected void showPanel() {
		updateZoomButtons();
		controlsView.setVisibility(View.VISIBLE);
	}

	private void updateZoomButtons() {
		zoomInButton.setEnabled(zoomLevel < maxZoom);
		zoomOutButton.setEnabled(zoomLevel > minZoom);
	}

	void zoomIn() {
		// 1.25 and 0.8 are reciprocals, so zooming in and then out returns to the same level
		// unless a limit was hit.
		zoom(1.25f);
		updateZoomButtons();
	}
	
	void zoomOut() {
		zoom(0.8f);
		updateZoomButtons();
	}
	
	/**
	 * Multiplies zoomLevel by deltaZoom within [minZoom, maxZoom], always scaling about the view
	 * centre, then keeps the image centred or in bounds. Example: zoomLevel 2.5 with 1.25 gives
	 * 3.125, clamped to 3, so the matrix scales by 1.2.
	 */
	public void zoom(float deltaZoom) {
		
		float lastZoomLevel = zoomLevel;
        zoomLevel *= deltaZoom;
        float scaleK = deltaZoom;
        if (zoomLevel > maxZoom) {
            zoomLevel = maxZoom;
            scaleK = maxZoom / lastZoomLevel;
        } else if (zoomLevel < minZoom) {
            zoomLevel = minZoom;
            scaleK = minZoom / lastZoomLevel;
        } 
        
        maxOffsetX = (viewWidth * zoomLevel) - viewWidth - offsetX * 2 * zoomLevel;
        maxOffsetY = (viewHeight * zoomLevel) - viewHeight - offsetY * 2 * zoomLevel;
        
        // If the content still fits the view on either axis, a zoom-out re-centres that axis and
        // clamps the other. Once the content overflows both axes, a zoom-out only pulls the edges
        // back into [-maxOffset, 0].
        if (contentWidth * zoomLevel <= viewWidth || contentHeight * zoomLevel <= viewHeight) {
        	imageMatrix.postScale(scaleK, scaleK, viewWidth / 2, viewHeight / 2);
        	
        	if (scaleK < 1) {
        		imageMatrix.getValues(matrixValues);
        		float x = matrixValues[2];
	            float y = matrixValues[5];
	            
	            int scaledImageWidth = Math.round(contentWidth * zoomLevel);
	    		
	    		if (scaledImageWidth < viewWidth) {
	    			// Centring shift: for example, view 800, scaled width 500 and x 170 give (800
	    			// - 500) / 2 - 170 = -20.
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
        	
        	imageMatrix.postScale(scaleK, scaleK, viewWidth / 2, viewHeight / 2);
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

        
        setImageMatrix(imageMatrix);
        invalidate();
	}
	
	public void setPicture(final Picture picture) {
		// Detaches the old picture from the previous drawable and drops the cache built for it.
		if (pictureDrawable != null) {
			pictureDrawable.setPicture(null);
		}
		pictureDrawable = null;
		cachedBitmap = null;
		bitmapFailed = false;

		// Only ActivityPreviewFiles.PageImagePicture pages get page drawing and the bitmap cache;
		// other pictures are drawn directly.
		isPicture = picture != null && picture instanceof ActivityPreviewFiles.PageImagePicture;
		
		pictureDrawable = new PictureDrawable(null) {
			@Override
			public void draw(Canvas canvas) {
				// While a finger is down, the cached bitmap is drawn instead of the page being
				// rendered again on each frame.
				if (isPicture && touchMode != 0 && cachedBitmap != null) {
					Rect bounds = getBounds();
					canvas.save();
					canvas.clipRect(bounds);
					canvas.drawBitmap(cachedBitmap, bitmapMatrix, bitmapPaint);
					canvas.restore();
				} else {
					Picture picture = getPicture();
					if (picture != null) {
						Rect bounds = getBounds();
						canvas.save();
						canvas.clipRect(bounds);
						if (isPicture) {
							((ActivityPreviewFiles.PageImagePicture) picture).drawPage(canvas, false);
							canvas.restore();
							// After the first full render, the page is drawn once into an RGB_565
							// bitmap of getSize() dimensions. Any exception or out-of-memory error
							// sets bitmapFailed, which stops further attempts until the next
							// setPicture.
							if (cachedBitmap == null && !bitmapFailed) {
								try {
									int[] size = ((ActivityPreviewFiles.PageImagePicture) picture).getSize();
									cachedBitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.RGB_565);
									picture.draw(new Canvas(cachedBitmap));
								} catch (Exception | OutOfMemoryError th) {
									bitmapFailed = true;
									cachedBitmap = null;								
								}
							}
						} else {
							picture.draw(canvas);
							canvas.restore();
						}
					}
				}
			}
		};
		pictureDrawable.setFilterBitmap(true);
		pictureDrawable.setDither(false);
		pictureDrawable.setPicture(picture);
		setImageDrawable(pictureDrawable);
		if (picture != null) {
			// Records the source size so the next onMeasure can fit it; a null picture keeps the
			// previous size.
			imageWidth = picture.getWidth();
			imageHeight = picture.getHeight();
		}

	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);

		if (bitmap != null) {
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
		}

	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;	
	}	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// The fit scale is the smaller axis ratio. Example: view 1000x800 and image 500x500 give
		// ratios 2 and 1.6, so the scale is 1.6, the content is 800x800, offsetX is 100 and
		// offsetY is 0. Each measure pass also discards any pan or zoom.
		float scaleH = viewWidth / imageWidth;                      
		float scaleV = viewHeight / imageHeight;                                   
		float scale = Math.min(scaleH, scaleV); 

		imageMatrix.setScale(scale, scale);
		setImageMatrix(imageMatrix);
		
		zoomLevel = 1;
		
		offsetY = viewHeight - imageHeight * scale;
		offsetX = viewWidth - imageWidth * scale;
		
		offsetY /= 2;
		offsetX /= 2;
		
		imageMatrix.postTranslate(offsetX, offsetY);
		
		contentWidth = viewWidth - offsetX * 2;
		contentHeight = viewHeight - offsetY * 2;
		
		// At zoom 1 these are the content size minus the view size, so they are zero or negative.
		// With the example above, maxOffsetX = 1000 - 1000 - 200 = -200.
		maxOffsetX = (viewWidth * zoomLevel) - viewWidth - offsetX * 2 * zoomLevel;
		maxOffsetY = (viewHeight * zoomLevel) - viewHeight - offsetY * 2 * zoomLevel;
		
		setImageMatrix(imageMatrix);
	}

}
