/*
 * Shows one rendered page thumbnail in a list row, with a check button and a page label.
 * RenderedPageAdapter builds or reuses the row and calls bindPage, which cancels the render job of
 * the page shown before and obtains a new one from PreviewRenderer. The bitmap comes back through
 * setPreviewBitmap, which stores any new size; restoreLayout later applies that size and repaints.
 * A tap on the check button is passed, with the page number, to a HorizontalListView parent.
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

import com.torrofen.printhand.PageRenderTask;
import com.torrofen.printhand.PreviewRenderer;
import com.torrofen.printhand.rendering.RenderedPage;
import com.happy2print.premium.R;

public class PagePreviewView extends LinearLayout implements Checkable {

	private int pageCount;

	private ViewGroup paperContainer;

	private PageSurfaceView surfaceView;

	private CheckButton checkButton;

	private TextView pageNumView;

	private PageRenderTask renderTask;

	/**
	 * -1 marks a view that was never bound, so the first bindPage cancels nothing.
	 */
	private int pageNum = -1;
	private int viewWidth, viewHeight;

	/**
	 * Size waiting for restoreLayout to apply; null when the container already matches the last
	 * bitmap.
	 */
	private ViewGroup.LayoutParams pendingLayoutParams;

	public PagePreviewView(Context context, int pageNum, int pageCnt,
			int viewW, int viewH) {
		super(context);
		setup(context, pageNum, pageCnt, viewW, viewH);
	}
	
	private void setup(Context context, int pageNum, int pageCnt, int viewW,
			int viewH) {
		pageCount = pageCnt;
		viewWidth = viewW;
		viewHeight = viewH;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root places the layout's children inside this LinearLayout for
		// the lookups below.
		inflater.inflate(R.layout.page_preview, this);

		paperContainer = (ViewGroup) findViewById(R.id.item_paper);

		// The container starts at the fixed cell size given by the adapter; a bitmap of another
		// size later replaces it through pendingLayoutParams.
		ViewGroup.LayoutParams layoutParams = paperContainer.getLayoutParams();
		layoutParams.width = viewW;
		layoutParams.height = viewH;
		paperContainer.setLayoutParams(layoutParams);

		surfaceView = (PageSurfaceView) findViewById(R.id.item_surface);
		surfaceView.setDrawingCacheEnabled(false);

		checkButton = (CheckButton) findViewById(R.id.check_button);
		checkButton.setChecked(false);
		checkButton.setOnClickListener(checkClickListener);

		pageNumView = (TextView) findViewById(R.id.item_page_num);
		// The label comes from a resource format filled with the one-based page number and the
		// total, so index 2 of 10 gives 3 and 10.
		pageNumView.setText(String.format(
				getResources().getString(R.string.label_of_pages), pageNum + 1,
				pageCnt));
	}

	private View.OnClickListener checkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The tap is forwarded only when the parent is a HorizontalListView; otherwise nothing
			// happens.
			ViewParent parent = getParent();
			if (parent != null) {
				if (parent instanceof HorizontalListView) {
					((HorizontalListView) parent).onItemChecked(
							PagePreviewView.this, pageNum);
				}
			}
		}
	};

	/**
	 * Applies and then clears the size stored by setPreviewBitmap, so repeated calls do nothing
	 * extra; the surface is repainted on every call.
	 */
	public void restoreLayout() {
		if (pendingLayoutParams != null) {
			int left = getLeft();
			// The laid-out size is checked against the pending size, so layout params are set
			// again only when the drawn size differs.
			int oW = paperContainer.getWidth();
			int oH = paperContainer.getHeight();
			if (oW != pendingLayoutParams.width
					|| oH != pendingLayoutParams.height) {
				paperContainer.setLayoutParams(pendingLayoutParams);
				if (left < 0) {
					// When the view starts left of the parent edge, it shifts by the width
					// change. For example, 300 to 200 wide moves it +100 px.
					offsetLeftAndRight(oW - pendingLayoutParams.width);
				}
			}
			pendingLayoutParams = null;
		}
		surfaceView.invalidate();
	}

	/**
	 * Stores the bitmap's size as pending instead of resizing now, but gives the bitmap to the
	 * surface at once. A 200x300 bitmap in a 300x300 container leaves width 200 pending.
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

	public void bindPage(RenderedPage newPage, int newPageNum) {
		// Cancels only when a different page was bound before; binding the same number again skips
		// the cancel but still obtains a new task.
		if ((pageNum != -1) && (pageNum != newPageNum)) {
			PreviewRenderer.cancel(renderTask, pageNum);
		}

		pageNum = newPageNum;
		renderTask = PreviewRenderer.obtain(this, newPage);

		pageNumView.setText(String.format(
				getResources().getString(R.string.label_of_pages),
				newPageNum + 1, pageCount));
	}

	public int getPageNum() {
		return pageNum;
	}

	/**
	 * Drops the shown bitmap and repaints; the bound page and task are kept.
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
	 * The Checkable methods delegate to the check button, which owns the state.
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
