package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * Implements Checkable so a checked layout reports state_checked to its drawables, such as a
 * background selector.
 */
public class CheckedRelativeLayout extends RelativeLayout implements Checkable {

	private static final int[] checkedState = { android.R.attr.state_checked };

    private boolean checked;
    
    public CheckedRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
 
    public CheckedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
 
    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // Add the state to the drawables
        final int customSpace = extraSpace + 1;
        // One extra slot is reserved so mergeDrawableStates has room for state_checked; without it
        // the checked state would not fit in the returned array.
        final int[] drawableState = super.onCreateDrawableState(customSpace);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedState);
        }
        return drawableState;
    }
 
    /**
     * Changes the checked state of this layout.
     * 
     * @param checked
     *            true to check the layout, false to uncheck it
     */
    @Override
    public void setChecked(final boolean checked) {
        // Refreshes only on a real change, so repeated calls with the same value skip rebuilding
        // the drawable state.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }
 
    /**
     * @see #setChecked(boolean)
     * 
     * @return The current checked state of the view
     */
    @Override
    public boolean isChecked() {
        return checked;
    }
 
    @Override
    public void toggle() {
        setChecked(!checked);
    }
    
}
