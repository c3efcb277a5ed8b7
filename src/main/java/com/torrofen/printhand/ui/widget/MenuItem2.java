package com.torrofen.printhand.ui.widget;

/**
 * One source in the reorderable menu: its id, icon and title, and its place in the list. Items
 * sort by position.
 */
public class MenuItem2 implements Comparable<MenuItem2> {

	private String id;
	private int iconRes;
	private int titleRes;
	private int position;

	public MenuItem2(String id, int iconRes, int titleRes, int position) {
		this.id = id;
		this.iconRes = iconRes;
		this.titleRes = titleRes;
		this.position = position;
	}

	public String getId() {
		return id;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getTitleRes() {
		return titleRes;
	}

	@Override
	public int compareTo(MenuItem2 another) {
		return position < another.position ? -1 : (position == another.position ? 0 : 1);
	}
}
