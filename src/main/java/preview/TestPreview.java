/*
 * Draws a single page: the test-page bitmap stretched to the full page size, with the info map
 * written over its top as "key: value" lines. Until setInfo is called the map is empty, so only
 * the bitmap is drawn, or nothing when no test page loads.
 */
package preview;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.ui.BasePreviewActivity;
import com.torrofen.printservice.ErrorHandler;

import java.util.Collections;
import java.util.Map;

/**
 * The test page as one page, with the printer's details written over its top.
 */
public class TestPreview extends Preview {

	private Map<String, Object> info = Collections.emptyMap();

	public TestPreview(Application application, ErrorHandler errors) {
		super(errors);
	}

	public void setInfo(Map<String, Object> info) {
		this.info = info;
	}

	@Override
	public Picture draw(int width, int height) {
		Picture picture = new Picture();
		Canvas canvas = picture.beginRecording(width, height);
		Bitmap testPage = ServiceLocator.getDispatcher().loadTestPage();
		if (testPage != null) {
			// A null source rect takes the whole bitmap and scales it to fill width by height,
			// whatever its aspect ratio.
			canvas.drawBitmap(testPage, null, new Rect(0, 0, width, height), BasePreviewActivity.createPaint());
		}
		StringBuilder lines = new StringBuilder();
		for (Map.Entry<String, Object> entry : info.entrySet()) {
			lines.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
		}
		canvas.drawPicture(drawText(lines, width));
		picture.endRecording();
		return picture;
	}
}
