package preview;

import android.app.Application;
import android.graphics.Picture;
import android.net.Uri;
import android.text.Html;

import com.torrofen.printservice.ErrorHandler;

import java.io.InputStream;
import java.util.Scanner;

/**
 * An HTML page laid out as styled text, as wide as the paper. Without HTML text of its own, the
 * page is read from the base URL.
 */
public class HtmlPreview extends Preview {

	private final CharSequence page;

	public HtmlPreview(Application application, String html, String baseUrl, ErrorHandler errors) {
		super(errors);
		page = Html.fromHtml(html != null ? html : read(application, baseUrl));
	}

	@Override
	public Picture draw(int width, int height) {
		return drawText(page, width);
	}

	private String read(Application application, String url) {
		if (url != null) {
			try (InputStream in = application.getContentResolver().openInputStream(Uri.parse(url))) {
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
				return scanner.hasNext() ? scanner.next() : "";
			} catch (Exception e) {
				errors.onError(e);
			}
		}
		return "";
	}
}
