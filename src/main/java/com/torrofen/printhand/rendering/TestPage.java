/*
 * Supplies a single fixed page drawn from the bundled asset test_page.png, either as a recorded
 * Picture or as a Bitmap for a requested rectangle. renderRegion returns an object whose two
 * methods each decode the asset through loadTestPage. Each places the image on a 2550 by 3300 page
 * with a 75-unit margin and centres it when it is larger than the 2400 by 3150 area inside that
 * margin. loadTestPage retries decoding at coarser sample sizes after OutOfMemoryError. The page
 * count is one, measure and render return null, and the source, state and title hooks do nothing,
 * so output depends only on the asset.
 */
package com.torrofen.printhand.rendering;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.rendering.utils.LibraryInfo;

import java.io.IOException;
import java.io.InputStream;

public class TestPage extends Page {

	
	@Override
	public Pair<Integer, Integer> measure(int pageWidth, int pageHeight) {
		// Returns null rather than a size, so a caller that unpacks the Pair must check for null
		// first.
		return null;
	}

	@Override
	public RenderedPage render(int pageNumber, int pageWidth, int pageHeight, int dpi) {
		// Returns null; drawable output for this page comes only from renderRegion.
		return null;
	}

	@Override
	public RenderedPage renderRegion(int pageNumber, int pageWidth, int pageHeight, int dpi, int mode) {
		// Builds a new anonymous page on each call, so its yOffset starts at zero and is never
		// shared with objects from earlier calls. The output is the same whatever arguments are
		// passed.
		return new RenderedPage() {
			
			// Source row where the next getBitmap band starts reading. getBitmap resets it when a
			// band begins at area top 0 and adds each drawn band's height, so the bands of one
			// page must be requested top to bottom, starting at 0.
			private float yOffset;
			
			@Override
			public Picture getPicture() {
				
				// The asset is decoded afresh on every call; nothing is cached between calls.
				Bitmap bitmap = loadTestPage();
				int bitmapWidth = 0;
				int bitmapHeight = 0;
				int desiredWidth = 0;
				int desiredHeight = 0;
				if (bitmap != null) {
					bitmapWidth = bitmap.getWidth();
					bitmapHeight = bitmap.getHeight();
				}
				// For a decoded bitmap both ratio checks compare a value with itself and hold, and
				// w * h / h - w is 0. A 2400 by 3150 bitmap therefore takes the second branch and
				// gets desiredWidth 2400 and desiredHeight 3150, the full image. With no bitmap
				// both sizes are 0, so 0.0/0 is NaN, every test fails and the desired sizes stay
				// 0.
				if (bitmapWidth > bitmapHeight && (double) bitmapWidth / bitmapHeight <= (double) bitmapWidth / bitmapHeight) {
					desiredHeight = bitmapHeight;
					desiredWidth = bitmapWidth - (((bitmapWidth * bitmapHeight / bitmapHeight) - bitmapWidth) * bitmapHeight / bitmapHeight / 2 * 2);
				} else if (bitmapWidth <= bitmapHeight && (double) bitmapWidth / bitmapHeight <= (double) bitmapWidth / bitmapHeight) {
					desiredHeight = bitmapHeight;
					desiredWidth = bitmapWidth - (((bitmapWidth * bitmapHeight / bitmapHeight) - bitmapWidth) * bitmapHeight / bitmapHeight / 2 * 2);
				} else if (bitmap != null) {
					desiredWidth = bitmapWidth;
					desiredHeight = bitmapHeight - (((bitmapHeight * bitmapWidth / bitmapWidth) - bitmapHeight) * bitmapWidth / bitmapWidth / 2 * 2);
				}
				
				// Images up to 2400 wide keep left at 75; wider ones are shifted left by half the
				// excess so they centre on 1275, half the 2550 width. For a 2600-wide image r is
				// 200, becomes -100, and left is -25, so the image spans -25 to 2575.
				int left = 75;
				int top = 75;
				int r = bitmapWidth - 2400;
				if (r < 0) {
					r = 0;
				} else {
					r = -r / 2;
				}
				left += r;

				// The same rule applies vertically against 3150: a 3300-high image gets r = -75
				// and top 0, spanning 0 to 3300 and centred on 1650.
				r = bitmapHeight - 3150;
				if (r < 0) {
					r = 0;
				} else {
					r = -r / 2;
				}
				top += r;
				
				Picture picture = new Picture();
				Paint paint = Page.createPaint();
				
				// The recording is always 2550 by 3300, whatever pageWidth, pageHeight and dpi
				// were passed to renderRegion.
				Canvas canvas = picture.beginRecording(2550, 3300);
				
				canvas.drawColor(Color.WHITE);
						
				canvas.save();
				if (bitmap != null) {
					// Source and destination rectangles have the same size, so the image is copied
					// pixel for pixel without scaling.
					canvas.drawBitmap(bitmap, new Rect(0, 0, desiredWidth, desiredHeight), new Rect(left, top, left + bitmapWidth, top + bitmapHeight), paint);
				}
				canvas.restore();
		
				Paint whitePaint = Page.createPaint();
				whitePaint.setColor(Color.WHITE);
				whitePaint.setStyle(Paint.Style.FILL);
				
				// The four white strips are drawn after the image so they cover any part of it
				// lying in the 75-unit margin, leaving content only within 75..2475 horizontally
				// and 75..3225 vertically.
				canvas.drawRect(new Rect(0, 0, 2550, 75), whitePaint);
				canvas.drawRect(new Rect(0, 3225, 2550, 3300), whitePaint);
				canvas.drawRect(new Rect(0, 0, 75, 3300), whitePaint);
				canvas.drawRect(new Rect(2475, 0, 2550, 3300), whitePaint);
				
				picture.endRecording();
				
				return picture;
				
			}
			
			@Override
			public Bitmap getBitmap(Rect area) {
				// Works on a copy so the caller's Rect is never changed. The area's width and
				// height set the output size, and Bitmap.createBitmap throws
				// IllegalArgumentException when either is zero or less.
				Rect areaToRender = new Rect(area);
				Bitmap bitmap = Bitmap.createBitmap(areaToRender.width(), areaToRender.height(), Bitmap.Config.ARGB_8888);
				Bitmap bitmapRendered = loadTestPage();
				int bitmapWidth = 0;
				int bitmapHeight = 0;
				if (bitmapRendered != null) {
					bitmapWidth = bitmapRendered.getWidth();
					bitmapHeight = bitmapRendered.getHeight();
				}
				
				// Uses the same placement as getPicture, so bands line up with the recorded
				// picture.
				int left = 75;
				int top = 75;
				int r = bitmapWidth - 2400;
				if (r < 0) {
					r = 0;
				} else {
					r = -r / 2;
				}
				left += r;

				r = bitmapHeight - 3150;
				if (r < 0) {
					r = 0;
				} else {
					r = -r / 2;
				}
				top += r;

				Paint paint = createPaint();
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(Color.WHITE);
				// A missing asset yields an all-white band of the requested size.
				if (bitmapRendered == null) {
					return bitmap;
				}
				
				RectF bitmapSourcePartBounds = new RectF(left, top, left + bitmapWidth, top + bitmapHeight);
				// Read before the intersect below, while the rectangle's height still equals
				// bitmapHeight, so scale is 1.0 and each page row maps to one source row.
				float scale = bitmapHeight / bitmapSourcePartBounds.height();
				// intersect clips bitmapSourcePartBounds to the band in place and returns false
				// when they do not overlap; in that case the band stays white.
				if (!bitmapSourcePartBounds.intersect(new RectF(areaToRender))) {
					return bitmap;
				}
				
				if (areaToRender.top == 0) {
					yOffset = 0;
				}
				
				// Traced with 1000-high bands and the image at top 75. The first band (top 0)
				// clips to rows 75..1000, so partRegion reads source rows 0..925 and yOffset
				// becomes 925. The next band (top 1000) clips to rows 1000..2000 and reads source
				// rows 925..1925, continuing where the first stopped.
				RectF partRegion = new RectF(0, yOffset, bitmapWidth, yOffset + scale * bitmapSourcePartBounds.height());
				yOffset += scale * bitmapSourcePartBounds.height();

				RectF toRender = new RectF(bitmapSourcePartBounds);
				// Moves the clipped rectangle into band-local coordinates by subtracting the
				// band's origin, so page rows 1000..2000 become rows 0..1000 of the output bitmap.
				toRender.offsetTo(bitmapSourcePartBounds.left - areaToRender.left, bitmapSourcePartBounds.top - areaToRender.top);

				Matrix renderMatrix = new Matrix();
				// FILL stretches partRegion exactly onto toRender, independently on each axis.
				renderMatrix.setRectToRect(partRegion, toRender, Matrix.ScaleToFit.FILL); 
				canvas.drawBitmap(bitmapRendered, renderMatrix, paint);
				
				return bitmap;
			}
			
		}; //new RenderedPage()
	}

	// Retries with a larger sample size when decoding runs out of memory.
	private Bitmap loadTestPage() {
		
		AssetManager am = context.getAssets();
		Bitmap bitmap = null;
		boolean freedExternal = false;
		// Attempt i uses the default sample size first, then inSampleSize 2 and 4 (1 << i). Each
		// step halves both dimensions, cutting pixel memory to a quarter.
		for (int i = 0; i < 3; i++) {
			try {
				collectGarbage();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inDither = false;
				if (i > 0) {
					options.inSampleSize = 1 << i;
				}
				// The stream is reopened on each attempt because the previous decode consumed it.
				// The finally block closes it even when decoding throws OutOfMemoryError.
				InputStream in = am.open("test_page.png");
				try {
					bitmap = BitmapFactory.decodeStream(in, null, options);
				} finally {
					in.close();
				}
				// Probes for headroom after a successful decode. If this allocation throws
				// OutOfMemoryError, the catch below recycles the decoded image and the loop tries
				// again at the next sample size.
				allocateAndRecycle();
				break;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			} catch (OutOfMemoryError e) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				// Runs at most once, and only after the second attempt (i = 1) fails, so only the
				// third attempt, at sample size 4, follows the release. If that attempt also
				// fails, the loop ends and null is returned.
				if (!freedExternal && i > 0) {
					releaseExternalMemory();
					freedExternal = true;
				}
			}
		}
		return bitmap;
		
	}

	/**
	 * Allocates 512 * 512 pixels at 4 bytes each, 1,048,576 bytes, and frees them at once. The
	 * caller relies only on whether this allocation throws.
	 */
	private static void allocateAndRecycle() {
		Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	// Tells the Dalvik runtime that its tracked external bytes have been freed.
	private void releaseExternalMemory() {
		Class<?> vmRuntime = null;
		try {
			vmRuntime = Class.forName("dalvik.system.VMRuntime");
		} catch (ClassNotFoundException e) {
		}
		// If the class is absent, nothing happens. Reflection failures are printed and passed to
		// CrashReporter.report, never rethrown.
		if (vmRuntime != null) {
			try {
				// invoke(null) requires getRuntime to be static. The count read on the next line
				// is passed unchanged to trackExternalFree as the number of bytes freed.
				Object runtime = vmRuntime.getMethod("getRuntime").invoke(null);
				Object externalBytes = vmRuntime.getMethod("getExternalBytesAllocated").invoke(runtime);
				vmRuntime.getMethod("trackExternalFree", long.class).invoke(runtime, externalBytes);
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.report(e);
			}
		}
		
	}

	@Override
	public void applyState(OptionsListener optionsListener,
			boolean invalidateRenderEngine) {
		
	}

	@Override
	public void setSource(String source) {
		
	}

	@Override
	public void invalidate() {
		
	}

	@Override
	public int getPageCount() {
		// Always exactly one page.
		return 1;
	}

	@Override
	public LibraryInfo[] getSupportedFormats() {
		// Returns an empty array, so this page declares no supported formats.
		return new LibraryInfo[0];
	}

	
	
    public TestPage() {
        // Both constructors set the same name, so a copy rebuilt from a Parcel keeps it.
        name = "testpage";
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void setTitle(String title) {
	}
	
    
    protected TestPage(Parcel in) {
        // super(in) reads the fields Page wrote. name is then set again, so whatever name the
        // parcel carried, the rebuilt object is named testpage.
        super (in);
        name = "testpage";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only what Page writes, which matches the protected constructor reading only
        // through super(in). Any field added to this class must be written here and read there in
        // the same order.
        super.writeToParcel(dest, flags);
    }


	/**
	 * Android looks up this static CREATOR field to rebuild a TestPage from a Parcel through the
	 * protected constructor.
	 */
	public static final Parcelable.Creator<TestPage> CREATOR =
        new Parcelable.Creator<TestPage>() {
            public TestPage createFromParcel(Parcel in) {
                return new TestPage (in);
            }

            public TestPage[] newArray (int size) {
            	return new TestPage[size];
            }

    };
	
}
