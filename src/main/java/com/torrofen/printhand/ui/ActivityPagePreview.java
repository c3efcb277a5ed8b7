/*
 * Shows one page picture full screen with zoom and pan, up to four times. The picture comes from
 * the static BasePreviewActivity.pagePicture, and the view is rebuilt with the same picture when
 * the configuration changes.
 */
package com.torrofen.printhand.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torrofen.printhand.ui.widget.ZoomImageView;
import com.torrofen.printhand.util.VendorChecks;
import com.happy2print.premium.R;

public class ActivityPagePreview extends BaseActivity {

	ZoomImageView pictureView;
	
	@Override    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fullScreen = true;
		
		// The full-screen flag and the no-title feature are applied before setContentView, which
		// requestWindowFeature requires.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);			
		
		setContentView(R.layout.activity_page_preview);					
		FrameLayout layout = (FrameLayout) findViewById(R.id.image_holder);
		
		pictureView = ZoomImageView.create(this);
		pictureView.setPicture(BasePreviewActivity.pagePicture);
		// The static is cleared once taken, so it no longer holds the picture after this
		// hand-over.
		BasePreviewActivity.pagePicture = null;

		pictureView.setMaxZoom(4f);		
		pictureView.setupZoomPanel(layout.findViewById(R.id.zoom_panel));
		layout.addView(pictureView, 0);
		
		if (VendorChecks.showsPreviewTitle())
			getMenuHelper().setupActionBar(getResources().getString(R.string.label_preview));
	}
	
	@Override
	protected void onDestroy() {
		// Drops the view's picture before the activity goes.
		pictureView.setPicture(null);
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    
	    // re-apply the current picture to the view
	    if (pictureView.pictureDrawable != null) {
	    	// Sets the same picture again so the view lays itself out for the new configuration.
	    	pictureView.setPicture(pictureView.pictureDrawable.getPicture());
	    }
	}
}
