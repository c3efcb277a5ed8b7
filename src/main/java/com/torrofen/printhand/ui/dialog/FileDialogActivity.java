/*
 * Lets the user browse folders in an embedded FileListFragment and pick one as the working folder.
 * OK reads the fragment's current path and saves it with PrintHand.setWorkingFolder only if the
 * folder is writable, then closes; otherwise a toast naming the app appears and the activity stays
 * open. Cancel closes without saving.
 */
package com.torrofen.printhand.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FileListFragment;
import com.happy2print.premium.R;

import java.io.File;

public class FileDialogActivity extends BaseActivity implements View.OnClickListener {
	
	FileListFragment fileListFragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.file_dialog_activity);
		
		fileListFragment = new FileListFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// The tag identifies the fragment in the manager, while the field keeps the direct
		// reference that onClick uses.
		fragmentTransaction.add(R.id.files_view, fileListFragment, "fragment_explorer");
		fragmentTransaction.commit();		
		
		((Button)findViewById(R.id.button_ok)).setOnClickListener(this);
		((Button)findViewById(R.id.button_cancel)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.button_ok:
		    File dir = new File(fileListFragment.getCurrentPath());
		    // canWrite() is false for a path that does not exist, so such a path is refused just
		    // like a read-only one.
		    if (dir.canWrite()) {
		        PrintHand.setWorkingFolder(fileListFragment.getCurrentPath());
		        finish();
		    } else {
		        String appName = getResources().getString(R.string.app_name);
		        Toast.makeText(getApplicationContext(),
		                getResources().getString(R.string.label_cannot_write_folder, appName), Toast.LENGTH_LONG).show();
		    }
			break;
		case R.id.button_cancel:
			finish();
			break;

		}
	}
}
