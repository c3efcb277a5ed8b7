/*
 * Shows the action-bar dialog as a pick list. The caller supplies the adapter and an optional
 * selection listener before the view is built. A tap on a row reports its position to the listener
 * and then closes the dialog.
 */
package com.torrofen.printhand.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * List dialog proceeding list item click
 */
public class ActionBarChoiceDialogFragment extends ActionBarDialogFragment {

    /**
     * Inner listener for selecting item
     */
    public interface ItemSelectionListener {

        public void onItemSelected(int position);

    }

    private ItemSelectionListener itemListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Without a listener the tap still closes the dialog, so a missing listener loses
                // the choice without any error.
                if (itemListener != null) {
                    itemListener.onItemSelected(i);
                }
                dismiss();
            }

        });

        return rootView;
    }

    /**
     * Call this before onCreateView runs, because the adapter is attached to the list only there;
     * a later call does not change a list that is already shown.
     */
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void setItemListener(ItemSelectionListener listener) {
        this.itemListener = listener;
    }

}
