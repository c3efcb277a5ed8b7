package preview;

import android.graphics.Paint;
import android.graphics.Picture;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.torrofen.printservice.ErrorHandler;

/**
 * A document as the later preview screens show it: drawn at the width of the paper as one
 * picture, as tall as the document needs, which the preview screen cuts into pages.
 */
public abstract class Preview {

	/**
	 * What a screen chooses for its preview before it is shown.
	 */
	public static class Options {

		private String marginPreset;

		public void setMarginPreset(String marginPreset) {
			this.marginPreset = marginPreset;
		}

		public String getMarginPreset() {
			return marginPreset;
		}
	}

	private final Options options = new Options();
	protected final ErrorHandler errors;

	protected Preview(ErrorHandler errors) {
		this.errors = errors;
	}

	public Options getOptions() {
		return options;
	}

	/**
	 * Draws the document for a page of the given size, both in 96ths of an inch.
	 */
	public abstract Picture draw(int width, int height);

	/**
	 * Lays text out in lines of the given width, at 12 points.
	 */
	protected static Picture drawText(CharSequence text, int width) {
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(16);
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		Picture picture = new Picture();
		layout.draw(picture.beginRecording(width, layout.getHeight()));
		picture.endRecording();
		return picture;
	}
}
