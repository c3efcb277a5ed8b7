package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list that lays its items out in one row and scrolls sideways. Views that scroll out are
 * recycled. In MULTIPLE choice mode the list keeps which positions are checked and shows that on
 * every Checkable item it lays out.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	public enum ChoiceMode {
		NONE, MULTIPLE
	}

	/**
	 * Told about every item view that scrolls out and waits to be reused.
	 */
	public interface RecyclerListener {
		void onMovedToScrapHeap(View view);
	}

	private ListAdapter adapter;
	private ChoiceMode choiceMode = ChoiceMode.NONE;
	private SparseBooleanArray checkedPositions = new SparseBooleanArray();
	private RecyclerListener recyclerListener;

	/**
	 * Positions just outside the shown items on either side.
	 */
	private int leftViewIndex = -1;
	private int rightViewIndex = 0;
	private int currentX;
	private int nextX;
	private int maxX = Integer.MAX_VALUE;
	/**
	 * How far the first shown item starts left of this view, as a negative offset.
	 */
	private int displayOffset = 0;
	private boolean dataChanged = false;

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private Queue<View> removedViewQueue = new LinkedList<View>();

	private DataSetObserver dataObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			synchronized (HorizontalListView.this) {
				dataChanged = true;
			}
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
			invalidate();
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private synchronized void initView() {
		leftViewIndex = -1;
		rightViewIndex = 0;
		displayOffset = 0;
		currentX = 0;
		nextX = 0;
		maxX = Integer.MAX_VALUE;
		scroller = new Scroller(getContext());
		gestureDetector = new GestureDetector(getContext(), gestureListener);
	}

	private synchronized void reset() {
		initView();
		removeAllViewsInLayout();
		requestLayout();
	}

	public void setChoiceMode(ChoiceMode choiceMode) {
		this.choiceMode = choiceMode;
	}

	public void setRecyclerListener(RecyclerListener listener) {
		recyclerListener = listener;
	}

	/**
	 * Checked positions map to true. Unchecked positions are absent or false.
	 */
	public SparseBooleanArray getCheckedItemPositions() {
		return checkedPositions;
	}

	/**
	 * Called by an item when its check control is clicked: flips the check of that position.
	 */
	public void onItemChecked(View view, int position) {
		if (choiceMode == ChoiceMode.NONE) {
			return;
		}
		boolean checked = !checkedPositions.get(position);
		checkedPositions.put(position, checked);
		if (view instanceof Checkable) {
			((Checkable) view).setChecked(checked);
		}
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * A new adapter starts at the left end with nothing checked.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		checkedPositions.clear();
		removedViewQueue.clear();
		reset();
	}

	@Override
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public View getSelectedView() {
		// Items are checked, never selected.
		return null;
	}

	/**
	 * Scrolls so that the item at the position starts at the left edge. Items are taken to be as
	 * wide as the first one shown.
	 */
	@Override
	public void setSelection(int position) {
		View first = getChildAt(0);
		if (first == null) {
			return;
		}
		scrollTo(position * first.getMeasuredWidth());
	}

	public synchronized void scrollTo(int x) {
		scroller.startScroll(nextX, 0, x - nextX, 0);
		requestLayout();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("superState", super.onSaveInstanceState());
		state.putInt("scrollX", nextX);
		int[] checked = new int[checkedPositions.size()];
		int count = 0;
		for (int i = 0; i < checkedPositions.size(); i++) {
			if (checkedPositions.valueAt(i)) {
				checked[count++] = checkedPositions.keyAt(i);
			}
		}
		int[] checkedOnly = new int[count];
		System.arraycopy(checked, 0, checkedOnly, 0, count);
		state.putIntArray("checked", checkedOnly);
		return state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof Bundle)) {
			super.onRestoreInstanceState(state);
			return;
		}
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("superState"));
		checkedPositions.clear();
		int[] checked = bundle.getIntArray("checked");
		if (checked != null) {
			for (int position : checked) {
				checkedPositions.put(position, true);
			}
		}
		// The views laid out so far keep their offsets; they are built again at the saved place.
		synchronized (this) {
			removeAllViewsInLayout();
			leftViewIndex = -1;
			rightViewIndex = 0;
			displayOffset = 0;
			currentX = 0;
			nextX = bundle.getInt("scrollX");
			maxX = Integer.MAX_VALUE;
		}
		requestLayout();
	}

	private void addAndMeasureChild(final View child, int viewPos, int position) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		if (choiceMode != ChoiceMode.NONE && child instanceof Checkable) {
			((Checkable) child).setChecked(checkedPositions.get(position));
		}
		addViewInLayout(child, viewPos, params, true);
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (adapter == null) {
			return;
		}

		if (dataChanged) {
			// Everything is built again at the same scroll position.
			int oldCurrentX = currentX;
			initView();
			removeAllViewsInLayout();
			nextX = oldCurrentX;
			dataChanged = false;
		}

		if (scroller.computeScrollOffset()) {
			nextX = scroller.getCurrX();
		}

		if (nextX <= 0) {
			nextX = 0;
			scroller.forceFinished(true);
		}
		if (nextX >= maxX) {
			nextX = maxX;
			scroller.forceFinished(true);
		}

		int dx = currentX - nextX;

		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);

		currentX = nextX;

		if (!scroller.isFinished()) {
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	private void fillList(final int dx) {
		int edge = 0;
		View child = getChildAt(getChildCount() - 1);
		if (child != null) {
			edge = child.getRight();
		}
		fillListRight(edge, dx);

		edge = 0;
		child = getChildAt(0);
		if (child != null) {
			edge = child.getLeft();
		}
		fillListLeft(edge, dx);
	}

	private void fillListRight(int rightEdge, final int dx) {
		while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
			View child = adapter.getView(rightViewIndex, removedViewQueue.poll(), this);
			addAndMeasureChild(child, -1, rightViewIndex);
			rightEdge += child.getMeasuredWidth();

			if (rightViewIndex == adapter.getCount() - 1) {
				// The last item is in: the list cannot scroll further than its right edge.
				maxX = currentX + rightEdge - getWidth();
			}
			if (maxX < 0) {
				maxX = 0;
			}
			rightViewIndex++;
		}
	}

	private void fillListLeft(int leftEdge, final int dx) {
		while (leftEdge + dx > 0 && leftViewIndex >= 0) {
			View child = adapter.getView(leftViewIndex, removedViewQueue.poll(), this);
			addAndMeasureChild(child, 0, leftViewIndex);
			leftEdge -= child.getMeasuredWidth();
			leftViewIndex--;
			displayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeNonVisibleItems(final int dx) {
		View child = getChildAt(0);
		while (child != null && child.getRight() + dx <= 0) {
			displayOffset += child.getMeasuredWidth();
			recycle(child);
			removeViewInLayout(child);
			leftViewIndex++;
			child = getChildAt(0);
		}

		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			recycle(child);
			removeViewInLayout(child);
			rightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void recycle(View child) {
		removedViewQueue.offer(child);
		if (recyclerListener != null) {
			recyclerListener.onMovedToScrapHeap(child);
		}
	}

	private void positionItems(final int dx) {
		if (getChildCount() > 0) {
			displayOffset += dx;
			int left = displayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
				left += childWidth;
			}
		}
	}

	/**
	 * Children get every touch first, so a check control inside an item still receives its
	 * clicks; the gesture detector sees the same events for scrolling and item clicks.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= gestureDetector.onTouchEvent(ev);
		return handled;
	}

	/**
	 * True when a clickable view inside the item lies under the point, in the item's coordinates.
	 */
	private boolean hitsClickableChild(View view, int x, int y) {
		if (!(view instanceof ViewGroup)) {
			return false;
		}
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getVisibility() == VISIBLE
					&& x >= child.getLeft() && x < child.getRight()
					&& y >= child.getTop() && y < child.getBottom()) {
				if (child.isClickable() || hitsClickableChild(child, x - child.getLeft(), y - child.getTop())) {
					return true;
				}
			}
		}
		return false;
	}

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			scroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			synchronized (HorizontalListView.this) {
				scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
			}
			requestLayout();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			synchronized (HorizontalListView.this) {
				nextX += (int) distanceX;
			}
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			int x = (int) e.getX();
			int y = (int) e.getY();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
					if (hitsClickableChild(child, x - child.getLeft(), y - child.getTop())) {
						// The control inside the item has taken this tap.
						return true;
					}
					int position = leftViewIndex + 1 + i;
					performItemClick(child, position, adapter.getItemId(position));
					return true;
				}
			}
			return true;
		}
	};
}
