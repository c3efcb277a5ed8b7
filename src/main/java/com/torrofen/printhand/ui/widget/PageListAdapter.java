/*
 * Supplies CheckablePageView rows for a fixed number of pages. Each page is fetched from a
 * PageSource on demand and bound to a new or recycled row. The title mode and title string are
 * passed to the rows.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printservice.PageRenderer;

public class PageListAdapter extends BaseAdapter {

	private Context context;

	private PageSource pageSource;

	/**
	 * Fixed at construction; getCount never asks the PageSource, so the source must be able to
	 * answer every position from 0 to count-1.
	 */
	private int count;
	private int pageWidth, pageHeight;
	public boolean showTitle = false;
	private String sTitle = "";

	@Override
	public Object getItem(int position) {
		return getPage(position);
	}

	public PageListAdapter(Context context, PageSource pageSource, int pageCount, int pageWidth, int pageHeight) {
		init(context, pageSource, pageCount, pageWidth, pageHeight);
	}

	public PageListAdapter(Context context, PageSource pageSource,
			int pageCount, int pageWidth, int pageHeight, String title,
			boolean show) {
		showTitle = show;
		sTitle = title;
		init(context, pageSource, pageCount, pageWidth, pageHeight);
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public int getPageHeight() {
		return pageHeight;
	}

	private void init(Context context, PageSource pageSource, int pageCount, int pageWidth,
			int pageHeight) {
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

	public PageRenderer getPage(int position) {
		return pageSource.getPage(position);
	}

	/**
	 * Ids equal positions, and hasStableIds reports true on that basis.
	 */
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
		CheckablePageView view;
		if (convertView == null) {
			view = new CheckablePageView(context, position, getCount(),
					pageWidth, pageHeight, showTitle, sTitle);
		} else {
			// A recycled row gets the current showTitle and bindPage relabels it. Its title string
			// and the visibility of its check button still come from the row's construction.
			view = (CheckablePageView) convertView;
			view.showTitle = showTitle;
		}
		view.bindPage(getPage(position), position);
		return view;
	}
	
	/**
	 * Callback that returns the renderer for a zero-based page position.
	 */
	public interface PageSource {

		public PageRenderer getPage(int position);
	}
}
