/*
 * Backs a list of account names in which the last entry is always drawn as the add-account row,
 * with its own icon and no remove button. Each row keeps its views in an AccountViewHolder stored
 * as the row's tag. When built as removable, tapping a row's remove button deletes that entry from
 * the list, refreshes the list and sends the handler a message with what set to 4 and the removed
 * index in arg1.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.happy2print.premium.R;

import java.util.List;

public class AccountListAdapter extends BaseAdapter {

	/**
	 * Set only by the four-argument constructor; it receives the removal message.
	 */
	private Handler handler;
	
	private boolean removable;
	
	private List<String> items;
	
	private LayoutInflater inflater;

	public AccountListAdapter(Context context, List<String> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}
	
	public AccountListAdapter(Context context, List<String> items, Handler handler, boolean removable) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.handler = handler;
		this.removable = removable;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates row_account only when no recycled view is given; a recycled view reuses the holder
	 * from its tag and only gets a new title.
	 */
	public View getView(final int position, View v, ViewGroup parent) {
	      
		AccountViewHolder holder;
		if (v == null) {	
			v = inflater.inflate(R.layout.row_account, parent, false);
			holder = new AccountViewHolder(v, items.get(position));
			v.setTag(holder);
		} else {	    
			holder = (AccountViewHolder) v.getTag();
			holder.title.setText(items.get(position));
		}		
		
		ImageView icon = (ImageView) v.findViewById(R.id.item_icon);
		// With three items, position 2 gets the add icon and positions 0 and 1 get the account
		// icon.
		if (position == items.size() - 1) {
			icon.setImageResource(R.drawable.icon_add_account);
		} else {
			icon.setImageResource(R.drawable.icon_account);
		}
		
		// The listener is set again on every bind, so the captured position matches the row now
		// shown.
		if(removable && position < items.size()-1){
			holder.setRemoveVisible(true);
			holder.setRemoveListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Removes from the list object given to the constructor, so that list shrinks
					// as well.
					items.remove(position);
					notifyDataSetChanged();
					Message msg = Message.obtain();
					msg.what = 4;
					msg.arg1 = position;
					handler.sendMessage(msg);
				}
			});
		}else{
			holder.setRemoveVisible(false);
		}
		
		return v;
	}
	
	static class AccountViewHolder {
	    
		public TextView title;
	    public LinearLayout removeButton;
	      	    
	    AccountViewHolder(View root, String itemTitle) {	      
	    	title = (TextView) root.findViewById(R.id.item_text);
	    	title.setText(itemTitle);
	    	removeButton = (LinearLayout) root.findViewById(R.id.bt_remove_account);
	    }
	    
	    public void setRemoveVisible(boolean visible){
	    	removeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	    }
	    
	    public void setRemoveListener(View.OnClickListener listener){
	    	removeButton.setOnClickListener(listener);
	    }
	}
}
