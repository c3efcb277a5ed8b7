/*
 * Base for dialogs that appear just below the action bar. newInstance picks the subclass from the
 * type code and stores the anchor position and screen width in the arguments. onCreateView
 * inflates a list, animates it in and places it at that position. Subclasses call
 * super.onCreateView first and then fill the shared protected listView and adapter fields. A tap
 * on the root view around the list, the back key or any configuration change dismisses the dialog.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torrofen.printhand.util.PrintUtils;
import com.happy2print.premium.R;

/**
 * Dialog that appears under the action bar 
 */
public class ActionBarDialogFragment extends android.support.v4.app.DialogFragment {

    protected View rootView;
    protected ListView listView;

    protected BaseAdapter adapter;

    public static ActionBarDialogFragment newInstance(int type, int left, int top, int width) {
        ActionBarDialogFragment fragment;
        // Only type 1 gives the choice list; every other value, including 0 and negative numbers,
        // gives the menu.
        if (type != 1) {
            fragment = new ActionBarMenuDialogFragment();
        } else {
            fragment = new ActionBarChoiceDialogFragment();
        }
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("x", left);
        args.putInt("y", top);
        args.putInt("screen_width", width);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        rootView = inflater.inflate(R.layout.actionbar_dialog, null);
        listView = (ListView) rootView.findViewById(android.R.id.list);

        // The list's own rows have item click listeners, so this catches only taps on the root
        // view itself, around the list.
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }

        });

        listView.startAnimation(createEnterAnimation());

        // This must run after listView is looked up, because it edits the list's layout params;
        // the arguments written by newInstance are required here.
        positionDialog(args.getInt("x"), args.getInt("y"), args.getInt("screen_width"));
        return rootView;
    }

    /**
     * Enter animation
     */
    protected Animation createEnterAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.actionbar_dialog_enter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only a freshly created dialog gets the custom theme and the back-key handling; when the
        // fragment is restored from saved state, the default DialogFragment dialog is used.
        return savedInstanceState == null ? new Dialog(getActivity(), R.style.Theme_SemiDialog) {

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            }

        } : super.onCreateDialog(savedInstanceState);
    }

    /**
     * Sets position of the dialog in the screen coordinates
     * @param width Width of the screen
     */
    public void positionDialog(int x, int y, int width) {
        // The cast requires the list's parent layout to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
        // The list starts 8 dp left of x. If its right edge would pass the screen width by more
        // than 6 dp, it is pinned so its right edge sits 6 dp past the width. Example, treating dp
        // as px: with x=700, list width 300 and screen 800, 692+300=992 is more than 806, so
        // leftMargin becomes 800-300+6=506.
        int calculatedLeftMargin = x - PrintUtils.dpToPx(8.0);
        if (calculatedLeftMargin + layoutParams.width > width + PrintUtils.dpToPx(6.0)) {
            layoutParams.leftMargin = width - layoutParams.width + PrintUtils.dpToPx(6.0);
        } else {
            layoutParams.leftMargin = calculatedLeftMargin;
        }
        // The top margin is taken from y as it is, with no vertical clamping.
        layoutParams.topMargin = y;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // dismiss can throw IllegalStateException once the fragment's state has been saved; any
        // exception is swallowed so that a configuration change does not crash here.
        try {
            dismiss();
        } catch (Exception e) {
            // do nothing
        }
    }

}
