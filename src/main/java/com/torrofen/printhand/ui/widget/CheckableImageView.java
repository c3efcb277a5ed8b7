/*
 * A thumbnail tile with a check-mark overlay that implements Checkable. The constructor picks a
 * light or dark background from PrintHand.darkTheme, shows a placeholder thumbnail and draws the
 * starting check state. Every state change goes through setChecked, which keeps the checked field
 * and the overlay image in step.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torrofen.printhand.PrintHand;
import com.happy2print.premium.R;

public class CheckableImageView extends FrameLayout implements Checkable {

    private boolean checked;
    ImageView thumbnailView;
    ImageView checkView;
    
    public CheckableImageView(Context context, boolean checked) {
        super(context);
        
        Resources resources = getResources();
        
        setBackgroundDrawable(resources.getDrawable(PrintHand.darkTheme ? R.drawable.checkable_image_view_dark : R.drawable.checkable_image_view));
        
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.checkable_image_view, this);

        thumbnailView = (ImageView) findViewById(R.id.item_image);
        thumbnailView.setImageDrawable(resources.getDrawable(R.drawable.thumbnail));
        
        checkView = (ImageView) findViewById(R.id.check_image);

        this.checked = checked;
        setChecked(checked);
    }

	@Override
	public boolean isChecked() {
		return checked;
	}

	public ImageView getImage() {
		return thumbnailView;
	}

	public void setImage(Bitmap bitmap) {
		thumbnailView.setImageBitmap(bitmap);
		// Re-applies the current check state so the overlay is redrawn after the thumbnail
		// changes; the state itself stays the same.
		setChecked(checked);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// The overlay drawable is loaded from resources again on each call: icon_ok4 when checked,
		// icon_not_ok4 otherwise.
		checkView.setImageDrawable(getResources().getDrawable(checked ? R.drawable.icon_ok4 : R.drawable.icon_not_ok4));
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

}
