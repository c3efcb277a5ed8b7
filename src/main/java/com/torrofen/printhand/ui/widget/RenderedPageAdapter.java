/*
 * Supplies PagePreviewView rows for a fixed page count. It asks a RenderedPageSource for each page
 * and binds the page to a new or recycled row, which starts that page's preview render.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.rendering.RenderedPage;

public class RenderedPageAdapter extends BaseAdapter {

	private Context context;

	private RenderedPageSource pageSource;

	/**
	 * Set once; the source must be able to serve every position below this count.
	 */
	private int count;
	private int pageWidth, pageHeight;

	@Override
	public Object getItem(int position) {
		return getPage(position);
	}

	public RenderedPageAdapter(Context context, RenderedPageSource pageSource,
			int pageCount, int pageWidth, int pageHeight) {
		this.context = context;
		this.pageSource = pageSource;
		this.count = pageCount;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
	}

	@Override
	public int getCount() {
		return count;
	}

	public RenderedPage getPage(int position) {
		return pageSource.getPage(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PagePreviewView view;
		if (convertView == null) {
			view = new PagePreviewView(context, position, getCount(),
					pageWidth, pageHeight);
		} else {
			// A recycled row keeps the cell size and page total it was built with; bindPage
			// updates only the page and its label.
			view = (PagePreviewView) convertView;
		}
		view.bindPage(getPage(position), position);
		return view;
	}

	public interface RenderedPageSource {

		public RenderedPage getPage(int position);
	}
}
