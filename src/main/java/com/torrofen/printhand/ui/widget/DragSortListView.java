package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be reordered: a long press lifts a row, it follows the finger, and on
 * release the DropListener learns where it was dropped. The list itself does not move rows; the
 * listener changes the adapter and calls moveCheckState.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private boolean dragEnabled;
	private DropListener dropListener;

	/**
	 * The lifted row drawn at the finger, and where it was picked up.
	 */
	private Bitmap floatBitmap;
	private View floatSourceView;
	private int dragFrom = INVALID_POSITION;
	private int floatTop;
	private int touchOffsetY;
	private final Paint floatPaint = new Paint();

	private final GestureDetector gestureDetector;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChoiceMode(CHOICE_MODE_MULTIPLE);
		floatPaint.setAlpha(180);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				startDrag((int) e.getX(), (int) e.getY());
			}
		});
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	/**
	 * Sets the check of each position in the array to its value.
	 */
	public void setItemsChecked(SparseBooleanArray checkedItems) {
		for (int i = 0; i < checkedItems.size(); i++) {
			setItemChecked(checkedItems.keyAt(i), checkedItems.valueAt(i));
		}
	}

	/**
	 * Moves the check of the row at from to to; the rows between shift by one toward from, as
	 * the rows themselves did.
	 */
	public void moveCheckState(int from, int to) {
		SparseBooleanArray checked = getCheckedItemPositions();
		if (checked == null || from == to) {
			return;
		}
		boolean moved = checked.get(from);
		if (from < to) {
			for (int i = from; i < to; i++) {
				setItemChecked(i, checked.get(i + 1));
			}
		} else {
			for (int i = from; i > to; i--) {
				setItemChecked(i, checked.get(i - 1));
			}
		}
		setItemChecked(to, moved);
	}

	private void startDrag(int x, int y) {
		if (!dragEnabled || dropListener == null) {
			return;
		}
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
			return;
		}
		floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(floatBitmap));
		floatSourceView = row;
		row.setVisibility(INVISIBLE);
		dragFrom = position;
		touchOffsetY = y - row.getTop();
		floatTop = row.getTop();
		invalidate();
	}

	private void stopDrag(int y, boolean drop) {
		int from = dragFrom;
		dragFrom = INVALID_POSITION;
		if (floatSourceView != null) {
			floatSourceView.setVisibility(VISIBLE);
			floatSourceView = null;
		}
		if (floatBitmap != null) {
			floatBitmap.recycle();
			floatBitmap = null;
		}
		invalidate();
		if (drop) {
			int to = dropPosition(y);
			if (to != INVALID_POSITION) {
				dropListener.drop(from, to);
				invalidateViews();
			}
		}
	}

	/**
	 * The row under the finger; above the first row it is the first, below the last the last.
	 */
	private int dropPosition(int y) {
		if (getCount() == 0) {
			return INVALID_POSITION;
		}
		int position = pointToPosition(getWidth() / 2, y);
		if (position != INVALID_POSITION) {
			return position;
		}
		return y < getPaddingTop() ? getFirstVisiblePosition() : Math.min(getLastVisiblePosition(), getCount() - 1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		return dragFrom != INVALID_POSITION || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			gestureDetector.onTouchEvent(ev);
			if (dragFrom == INVALID_POSITION) {
				return super.onTouchEvent(ev);
			}
			// The long press has just lifted a row; the list stops treating this touch as a
			// scroll or a click.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				floatTop = y - touchOffsetY;
				// Near the top or bottom edge the list scrolls under the lifted row.
				int edge = getHeight() / 6;
				if (y < edge) {
					smoothScrollBy(-edge / 4, 50);
				} else if (y > getHeight() - edge) {
					smoothScrollBy(edge / 4, 50);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				stopDrag(y, true);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag(y, false);
				break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (floatBitmap != null) {
			canvas.drawBitmap(floatBitmap, 0, floatTop, floatPaint);
		}
	}
}
