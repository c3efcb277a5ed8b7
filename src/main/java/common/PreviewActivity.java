package common;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.happy2print.premium.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.ui.ActivityPreviewWebPages;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.ErrorHandler;
import com.torrofen.printservice.Printer2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import preview.Preview;

/**
 * Base of the later preview screens. A screen loads its document on the executor and hands the
 * preview it makes to setPreview on the handler; the preview is drawn at the width of the paper
 * as one picture, which the web pages preview cuts into pages, shows and prints.
 */
public abstract class PreviewActivity extends ActivityPreviewWebPages {

	/**
	 * The presets in the order of the keys of the preview's margins option: none, 1/4", 1/3", 1/2".
	 */
	private static final List<String> MARGIN_PRESETS = Arrays.asList("margin_zero", "margin_quarter", "margin_third", "margin_half");

	protected String title;
	protected String subtitle;
	protected int icon;
	protected final Handler handler = new Handler(Looper.getMainLooper());
	protected final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;

	private final ContextType printContextType;
	private final Set<String> progress = new HashSet<>();
	private Preview preview;

	public PreviewActivity(String type, String contextType) {
		printType = type;
		printContextType = ContextType.valueOf(contextType);
	}

	public static Intent createIntent(Context context, Class<? extends PreviewActivity> screen, String historyItemId) {
		return new Intent(context, screen).putExtra("history_item_id", historyItemId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// the picture another screen left is not this screen's document
		setPreviewPicture(null);
		getIntent().putExtra("type", printType);
		super.onCreate(savedInstanceState);
		contextType = printContextType;
	}

	/**
	 * Where the previews report what goes wrong: the app's crash reports.
	 */
	protected ErrorHandler getPrintContext() {
		return PrintHand.printingContext;
	}

	protected void addProgress(String id, String text) {
		progress.add(id);
		showProgressMessage(text);
	}

	protected void removeProgress(String id) {
		progress.remove(id);
		if (progress.isEmpty()) {
			dismissProgress();
		}
	}

	/**
	 * The preview's margin preset selects the margins option, unless a choice saved for this type
	 * of preview replaces it.
	 */
	protected void setPreview(Preview preview) {
		this.preview = preview;
		int margins = MARGIN_PRESETS.indexOf(preview.getOptions().getMarginPreset());
		for (PrintOption option : options) {
			if (margins >= 0 && option.getKey().equals("margins")) {
				option.selectKey(margins);
			}
		}
		refreshPages();
	}

	/**
	 * Lets a screen add what it knows to its preview each time the preview is drawn.
	 */
	public void fillInfo() {
	}

	/**
	 * Draws the preview again for the current printer's paper, then pages it.
	 */
	@Override
	protected void refreshPages() {
		if (preview != null) {
			fillInfo();
			int width = pageHeight;
			int height = pageWidth;
			Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
			if (printer != null) {
				try {
					width = printer.getPrintableArea().getPaperWidth();
					height = printer.getPrintableArea().getPaperHeight();
				} catch (Exception e) {
					CrashReporter.report(e);
				}
			}
			setPreviewPicture(preview.draw(width * 96 / 72, height * 96 / 72));
		}
		super.refreshPages();
	}

	/**
	 * The dashboards show this screen's icon, its subtitle over its title, and the page count.
	 */
	@Override
	public void bindHeader(ViewGroup dashboard, String label, String name, String pages) {
		super.bindHeader(dashboard, subtitle, title, pages);
		if (icon != 0) {
			((ImageView) dashboard.findViewById(R.id.file_icon)).setImageResource(icon);
		}
	}
}
