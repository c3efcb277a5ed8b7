package preview;

import android.graphics.Picture;

import com.torrofen.printservice.ErrorHandler;

/**
 * Plain text, in lines as wide as the paper.
 */
public class TextPreview extends Preview {

	private final String text;

	public TextPreview(String text, ErrorHandler errors) {
		super(errors);
		this.text = text;
	}

	@Override
	public Picture draw(int width, int height) {
		return drawText(text, width);
	}
}
