/*
 * Builds the about screen: it inflates a details layout, fills the slogan with the app name, bolds
 * marked text, optionally superscripts each registered trademark sign, and hides the slogan when
 * PrintHand.sloganHidden is set or VendorChecks reports either partner build. The slogan steps run
 * in order on the same TextView, and each reads back the text the previous step set, so the bold
 * spans carry over into the trademark pass.
 */
package com.torrofen.printhand.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhand.util.VendorChecks;
import com.happy2print.premium.R;

public class AboutFragment extends SourceFragment {
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		
		// Without a container there is nowhere to attach the view, so no view is returned.
		if (container == null) {
			return null;
		}			
		
		View rootView = inflater.inflate(R.layout.fragment_details, null);

		TextView vSlogan = (TextView) rootView.findViewById(R.id.text_slogan);
		vSlogan.setText(getString(R.string.label_slogan, getString(R.string.app_name)));
 	
		applyBoldMarkup(vSlogan);
		
		// render the registered trademark sign as superscript
		if (PrintHand.superscriptTrademark) {
			vSlogan = (TextView) rootView.findViewById(R.id.text_slogan);
			SpannableStringBuilder slogan = new SpannableStringBuilder(vSlogan.getText());
			// Searching again from i + 1 visits each sign once; for the text "A®B®" the two spans
			// go on positions 1 and 3.
			for (int i = TextUtils.indexOf(slogan, '\u00AE'); i >= 0; i = TextUtils.indexOf(slogan, '\u00AE', i + 1)) {
				slogan.setSpan(new SuperscriptSpan(), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				slogan.setSpan(new RelativeSizeSpan(0.8f), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			vSlogan.setText(slogan, TextView.BufferType.SPANNABLE);
		}
					
		if (PrintHand.sloganHidden) {
			 rootView.findViewById(R.id.text_slogan).setVisibility(View.GONE);
		}
			
		// some vendor builds hide the slogan
		if (VendorChecks.isFirstPartnerBuild() || VendorChecks.isSecondPartnerBuild()) {
			vSlogan.setVisibility(View.GONE);
		}	   
	
		return rootView;
	}
	
    /**
     * The result is set as a SPANNABLE buffer so that later steps can read the text back with its
     * spans still attached.
     */
    private void applyBoldMarkup(TextView textView) {
        CharSequence originalText = textView.getText();
        String from = "[b]";
        CharSequence weighted = PrintUtils.applySpans(originalText, from, new StyleSpan(Typeface.BOLD));

        textView.setText(weighted, TextView.BufferType.SPANNABLE);
    }
	
}
