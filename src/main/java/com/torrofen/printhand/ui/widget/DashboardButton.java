/*
 * A checkable dashboard or toolbar button built from an icon resource, a label and a type string.
 * The type chooses the layout to inflate and, together with PrintHand.darkTheme, the normal and
 * checked backgrounds from the static maps. Both backgrounds and both text colours are loaded once
 * in the constructor, so setChecked only swaps them. Buttons sort by the order passed to the
 * five-argument constructor.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.IntegerMapFactory;
import com.happy2print.premium.R;

import java.util.Map;

public class DashboardButton extends LinearLayout implements Checkable, Comparable {

 /**
  * The layout for each button type; the null key is the entry for a button built without a type.
  * The type must be null or one of the keys listed in these maps, since the constructor looks it
  * up in every map.
  */
 public static final Map<String, Integer> layoutByType = IntegerMapFactory.newMap();
 static {
  layoutByType.put(null, R.layout.dashboard_button);
  layoutByType.put("printer_dashboard", R.layout.printer_dashboard_button);
  layoutByType.put("files_device" , R.layout.files_toolbar_button);
  layoutByType.put("settings", R.layout.settings_dashboard_button);
 }
 
 public static final Map<String, Integer> backgroundByType;
 static {
	 backgroundByType = IntegerMapFactory.newMap();
	 backgroundByType.put(null, R.drawable.dashboard_button_bg);
	 backgroundByType.put("printer_dashboard", R.drawable.dashboard_button_bg);
	 backgroundByType.put("files_device" , R.drawable.files_toolbar_device_button_bg);
	 backgroundByType.put("settings", R.drawable.dashboard_button_bg);
 }
 public static final Map<String, Integer> darkBackgroundByType;
 static {
	 darkBackgroundByType = IntegerMapFactory.newMap();
	 darkBackgroundByType.put(null, R.drawable.dashboard_button_bg_dark);
	 darkBackgroundByType.put("printer_dashboard", R.drawable.dashboard_button_bg_dark);
	 darkBackgroundByType.put("files_device", R.drawable.files_toolbar_device_button_bg_dark);
	 darkBackgroundByType.put("settings", R.drawable.dashboard_button_bg_dark);
 }
 
 public static final Map<String, Integer> checkedBackgroundByType;
 static {
	 checkedBackgroundByType = IntegerMapFactory.newMap();
	 checkedBackgroundByType.put(null, R.drawable.dashboard_button_checked_bg);
	 checkedBackgroundByType.put("printer_dashboard", R.drawable.dashboard_button_checked_bg);
	 checkedBackgroundByType.put("files_device" , R.drawable.files_toolbar_device_button_checked_bg);
	 checkedBackgroundByType.put("settings", R.drawable.dashboard_button_checked_bg);
 }
 public static final Map<String, Integer> darkCheckedBackgroundByType;
 static {
	 darkCheckedBackgroundByType = IntegerMapFactory.newMap();
	 darkCheckedBackgroundByType.put(null, R.drawable.dashboard_button_checked_bg_dark);
	 darkCheckedBackgroundByType.put("printer_dashboard", R.drawable.dashboard_button_checked_bg_dark);
	 darkCheckedBackgroundByType.put("files_device", R.drawable.files_toolbar_device_button_checked_bg_dark);
	 darkCheckedBackgroundByType.put("settings", R.drawable.dashboard_button_checked_bg_dark);
 }
  
 protected boolean checked;
 private Drawable background;
 private Drawable checkedBackground;
 private Drawable icon;
 private String text;
 private String type;
 private ColorStateList textColor;
 private ColorStateList checkedTextColor;
 private int order;

 public DashboardButton(Context context, int icon, String text, String type, int order) {
  this(context, icon, text, type);
  this.order = order;
 }
 
 public DashboardButton(Context context, int icon, String text, String type) {
  super(context);
  
  Resources resources = getResources();
  
  setFocusable(true);
  setGravity(Gravity.CENTER_VERTICAL);
  
  textColor = resources.getColorStateList(PrintHand.darkTheme ? R.color.button_color_dark : R.color.button_color);
  // Checked buttons always use solid white text, whatever the theme.
  checkedTextColor = resources.getColorStateList(R.color.solid_white);

  this.type = type;

  // An icon resource of 0 means no icon, and the icon view is left as inflated.
  if (icon != 0) {
   this.icon = resources.getDrawable(icon);
  }
  this.text = text;
  
  background = resources.getDrawable((PrintHand.darkTheme ? darkBackgroundByType : backgroundByType).get(this.type));
  checkedBackground = resources.getDrawable((PrintHand.darkTheme ? darkCheckedBackgroundByType : checkedBackgroundByType).get(this.type));
  
  setBackgroundDrawable(background);
  
  LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  // Inflated after the background is set; the item_icon, item_text and item_arrow views used below
  // come from this layout.
  layoutInflater.inflate(layoutByType.get(this.type), this);

  if (this.icon != null) {
   ((ImageView) findViewById(R.id.item_icon)).setImageDrawable(this.icon);
  }
  // With null text the label keeps its inflated text, but its colour is still set, so the colour
  // always follows the theme.
  if (this.text != null) {
   ((TextView) findViewById(R.id.item_text)).setText(this.text);
  }
  ((TextView) findViewById(R.id.item_text)).setTextColor(textColor);
  
  // The arrow shows only on untyped buttons and only when arrows are turned on or needed; a layout
  // without an item_arrow view is skipped.
  if ((PrintHand.showArrows || PrintHand.needsArrows()) && (this.type == null)) {
   View arrowView = findViewById(R.id.item_arrow);
   if (arrowView != null) {
    arrowView.setVisibility(View.VISIBLE);
   }
  }
 }
  
 @Override
 public void setChecked(boolean checked) {
  this.checked = checked;
  // Swaps between the drawables and colours loaded in the constructor, so toggling reloads no
  // resources.
  setBackgroundDrawable(checked ? checkedBackground : background);
  ((TextView) findViewById(R.id.item_text)).setTextColor(checked ? checkedTextColor : textColor);
 }

 @Override
 public boolean isChecked() {
  return checked;
 }

 @Override
 public void toggle() {
  setChecked(!checked);
 }
 
 public void setBitmapIcon(Bitmap bitmap) {
  ((ImageView) findViewById(R.id.item_icon)).setImageBitmap(bitmap);
 }
 
 public ImageView getImageView() {
  return (ImageView) findViewById(R.id.item_icon);
 }
 
 /**
  * Stores the text as well, so getText returns what the label shows.
  */
 public void setText(String text) {
	 this.text = text;
	 TextView textView = ((TextView) findViewById(R.id.item_text));
	 textView.setText(this.text);
	 textView.invalidate();
 }
 
 public String getText() {
	 return this.text;
 }
 
 public int compareOrder(DashboardButton another) {
  // Sorts ascending by order: 3 against 5 gives -2, so the first button comes earlier. Buttons
  // from the four-argument constructor have order 0.
  return order - another.order;
 }
 
 @Override
 public int compareTo(Object another) {
  return compareOrder((DashboardButton)another);
 }
}
