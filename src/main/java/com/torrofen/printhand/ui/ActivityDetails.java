/*
 * Shows the details screen named by the intent's "type" extra, closing at once when the type is
 * missing or details are disabled; a "permission_denied" request is still served while details are
 * disabled. Only on first creation does it put either the permission-request fragment or a details
 * fragment into details_content. The title comes from a per-type resource map.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.happy2print.premium.R;
import resources.Layouts;

import util.AppUtils;
import util.TitleMaps;

import logging.Logger;

public class ActivityDetails extends BaseActivity {

	private String type;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		type = getIntent().getStringExtra("type");

		Intent intent = getIntent();

		
		if (type == null || (AppUtils.isDetailsScreenDisabled(this) && ! "permission_denied".equals(type))) {
			finish();
			return;
		}

		setContentView(Layouts.activityDetails);

		// type is non-null past the earlier check, so _type always equals type here.
		String _type = (type == null) ? getIntent().getStringExtra("type") : type;
		String title;
		title = getResources().getString(TitleMaps.detailsTitles.get(String.valueOf(_type)));

		W().s(title);

		if (savedInstanceState == null) {
			if ("permission_denied".equals(type)) {
				FragmentDetailsPermissionRequired.showPermissionRequired(E(), R.id.details_content,
						intent.getStringArrayExtra("permissions"),
						intent.getIntExtra("rationale", 0),
						intent.getStringExtra("source_type"),
						null,
						intent.getParcelableExtra("old_intent")
				);
			} else {

				Fragment f = FragmentDetails.newInstance(type, false);

				// the activity extras are passed on together with the type and the fragment's service
				Bundle args = getIntent().getExtras();
				if (args == null) {
					args = new Bundle();
				}
				args.putString("type", type);
				args.putString("service", f.v().getString("service"));
				f.M1(args);

				// A failed transaction is only logged, so the activity stays open.
				try {
					E().l().b(R.id.details_content, f).h();
				} catch (Exception e) {
					Logger.e(e);
				}
			}
		}
	}


}
