/*
 * Shows one page thumbnail in a list row, with a check button and a caption that is either a page
 * label or a fixed title. A list adapter creates or reuses the row and calls bindPage, which
 * cancels the preview job for the old page and asks PreviewLoader for a new one. The bitmap
 * arrives through setPreviewBitmap, which only records a new size; restoreLayout later applies
 * that size and redraws. Tapping the check button reports the page number to a HorizontalListView
 * parent.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PreviewLoader;
import com.torrofen.printhand.PreviewTask;
import com.torrofen.printservice.PageRenderer;
import com.happy2print.premium.R;

public class CheckablePageView extends LinearLayout implements Checkable {

	private int pageCount;

	private ViewGroup paperContainer;

	private PageSurfaceView surfaceView;

	private CheckButton checkButton;

	private TextView pageNumView;

	private PreviewTask renderTask;

	/**
	 * -1 means no page has been bound yet, so the first bindPage cancels nothing.
	 */
	private int pageNum = -1;
	private int viewWidth, viewHeight;

	private String scanTitle = "";
	/**
	 * Read by setup and bindPage; when true, the check button is hidden and the caption is
	 * scanTitle instead of the page label.
	 */
	public boolean showTitle = false;

	/**
	 * Size recorded by setPreviewBitmap when the bitmap differs from the container; it is null
	 * when restoreLayout has nothing to apply.
	 */
	private ViewGroup.LayoutParams pendingLayoutParams;

	public CheckablePageView(Context context, int pageNum, int pageCnt,
			int viewW, int viewH, boolean showTitle, String title) {
		super(context);
		this.showTitle = showTitle;
		this.scanTitle = title;
		setup(context, pageNum, pageCnt, viewW, viewH);
	}

	public void setScanTitleString(String title) {
		this.scanTitle = title;
	}

	private void setup(Context context, int pageNum, int pageCnt, int viewW,
			int viewH) {
		pageCount = pageCnt;
		viewWidth = viewW;
		viewHeight = viewH;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root puts the layout's children inside this LinearLayout, so the
		// findViewById calls below can find them.
		inflater.inflate(R.layout.page_preview, this);

		paperContainer = (ViewGroup) findViewById(R.id.item_paper);

		ViewGroup.LayoutParams layoutParams = paperContainer.getLayoutParams();
		layoutParams.width = viewW;
		layoutParams.height = viewH;
		paperContainer.setLayoutParams(layoutParams);

		surfaceView = (PageSurfaceView) findViewById(R.id.item_surface);
		surfaceView.setDrawingCacheEnabled(false);

		checkButton = (CheckButton) findViewById(R.id.check_button);
		// In title mode the button keeps its space but is invisible and gets no click listener, so
		// it raises no check events.
		if (showTitle) {
			checkButton.setVisibility(INVISIBLE);
		} else {
			checkButton.setChecked(false);
			checkButton.setOnClickListener(checkClickListener);
		}

		pageNumView = (TextView) findViewById(R.id.item_page_num);
		if (showTitle) {
			pageNumView.setText(scanTitle);
		} else {
			// pageNum is zero-based; page index 0 of 5 is formatted with the numbers 1 and 5.
			pageNumView.setText(String.format(
					getResources().getString(R.string.label_of_pages),
					pageNum + 1, pageCnt));
		}
	}

	private View.OnClickListener checkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Only a HorizontalListView parent is told about the tap; under any other parent the
			// click has no effect here.
			ViewParent parent = getParent();
			if (parent != null) {
				if (parent instanceof HorizontalListView) {
					((HorizontalListView) parent).onItemChecked(
							CheckablePageView.this, pageNum);
				}
			}
		}
	};

	/**
	 * Applies the size stored by setPreviewBitmap and then clears it, so a second call reapplies
	 * nothing; the surface is invalidated on every call, whether or not a size was pending.
	 */
	public void restoreLayout() {
		if (pendingLayoutParams != null) {
			int left = getLeft();
			int oW = paperContainer.getWidth();
			int oH = paperContainer.getHeight();
			// Compares the laid-out size with the pending size, so setLayoutParams runs only when
			// the drawn size really differs.
			if (oW != pendingLayoutParams.width
					|| oH != pendingLayoutParams.height) {
				paperContainer.setLayoutParams(pendingLayoutParams);
				if (left < 0) {
					offsetLeftAndRight(oW - oH);
				}
			}
			pendingLayoutParams = null;
		}
		surfaceView.invalidate();
	}

	/**
	 * Records a new size instead of applying it, but hands the bitmap to the surface at once. For
	 * a 200x300 bitmap in a 300x300 container, width 200 is stored as pending.
	 */
	public void setPreviewBitmap(Bitmap bitmap) {
		ViewGroup.LayoutParams layoutParams = paperContainer.getLayoutParams();
		if (layoutParams.width != bitmap.getWidth()
				|| layoutParams.height != bitmap.getHeight()) {
			layoutParams.width = bitmap.getWidth();
			layoutParams.height = bitmap.getHeight();
			pendingLayoutParams = layoutParams;
		}
		surfaceView.setPreviewBitmap(bitmap);
	}

	public void bindPage(PageRenderer newPage, int newPageNum) {
		// The old job is cancelled only when a different page was bound before; rebinding the same
		// page number skips the cancel and still obtains a new task.
		if ((pageNum != -1) && (pageNum != newPageNum)) {
			PreviewLoader.cancel(renderTask, pageNum);
		}

		pageNum = newPageNum;
		renderTask = PreviewLoader.obtain(this, newPage);

		if (showTitle) {
			pageNumView.setText(scanTitle);
		} else {
			pageNumView.setText(String.format(
					getResources().getString(R.string.label_of_pages),
					newPageNum + 1, pageCount));
		}
	}

	public int getPageNum() {
		return pageNum;
	}

	/**
	 * Clears the shown bitmap and forces a repaint, leaving the bound page and its task unchanged.
	 */
	public void redraw() {
		surfaceView.clearPreview();
		surfaceView.invalidate();
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	/**
	 * The Checkable methods pass through to the check button, which holds the checked state.
	 */
	@Override
	public boolean isChecked() {
		return checkButton.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		checkButton.setChecked(checked);
	}

	@Override
	public void toggle() {
		checkButton.toggle();
	}
}
