/*
 * A dashboard row for one cloud service, showing its icon, its name, a sign-in or logout button
 * and a progress wheel. The authorised flag is kept on the button under the cloud_auth_id tag key
 * as well as in the button label. A listener set through setOnAuthClickListener can therefore read
 * the flag from the clicked view, and setAuthorised updates the tag and the label together.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.happy2print.premium.R;

public class CloudAuthRow extends LinearLayout {

	ImageView iconView;
	TextView nameView;
	Button authButton;
	ProgressBar progressBar;
	
	public CloudAuthRow(Context context, int drawable, int name, boolean authorised) {
		super(context);
		
		// Set view
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.row_cloud_auth, this);
		
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg));
		setMinimumHeight((int)getResources().getDimension(R.dimen.large_list_item_height));

        // Set icon
        iconView = (ImageView) findViewById(R.id.cloud_icon);
        iconView.setImageDrawable(context.getResources().getDrawable((drawable)));
		
        // Set name
        nameView = (TextView) findViewById(R.id.cloud_name);
        nameView.setText(name);
        
        // Set button
        authButton = (Button) findViewById(R.id.button_auth);
        // This keyed tag is separate from the plain tag that setTag copies, so a click handler can
        // tell whether the click means sign in or log out.
        authButton.setTag(R.id.cloud_auth_id, authorised);
        authButton.setText(authorised ? R.string.button_logout : R.string.label_sign_in);
        
        // Get progress bar
        progressBar = (ProgressBar) findViewById(R.id.progress_wheel);
	}

	/**
	 * Copies the row's tag onto the button, so the click listener, which receives the button, sees
	 * the same tag as the row.
	 */
	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		authButton.setTag(tag);
	}
	
	public void setName(String name) {
		nameView.setText(name);
	}
	
	public void setAuthorised(boolean authorised) {
		authButton.setTag(R.id.cloud_auth_id, authorised);
        authButton.setText(authorised ? R.string.button_logout : R.string.label_sign_in);
	}
	
	public void setOnAuthClickListener(View.OnClickListener listener) {
		authButton.setOnClickListener(listener);
	}
	
	public void setScanning(boolean scanning) {
		// While scanning, the wheel shows and the button is disabled; INVISIBLE keeps the wheel's
		// space, so the row does not shift when it hides.
		progressBar.setVisibility(scanning ? View.VISIBLE : View.INVISIBLE);
		authButton.setEnabled(!scanning);
	}
	
	public void setButtonEnabled(boolean enabled) {
		authButton.setEnabled(enabled);
	}
	
}
