/*
 * Shows the rows of the printhand_menu table in a drag-sortable list and writes every reorder and
 * toggle straight back to that table. onActivityCreated opens the database if needed and
 * loadMenuItems turns the rows into sorted MenuItem2 objects plus check states. The drop listener
 * keeps the stored positions in step with the list. onPause raises the app-wide menu-changed flag,
 * and onDestroy closes the database.
 */
package com.torrofen.printhand.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.DragSortListView;
import com.torrofen.printhand.ui.widget.MenuAdapter;
import com.torrofen.printhand.ui.widget.MenuItem2;
import com.torrofen.printhand.util.DatabaseHelper;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.PrintUtils;
import com.happy2print.premium.R;

import java.util.Collections;
import java.util.List;

/// <summary>
/// Displays a list of menu items that can be dragged and toggled.
/// </summary>
public class MenuFragment extends SettingsDetailsFragment {

    private DragSortListView listView;
    MenuAdapter menuAdapter;

    /**
     * Opened in onActivityCreated and closed in onDestroy; the click and drop listeners write
     * through it in between.
     */
    private SQLiteDatabase database;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (DragSortListView) inflater.inflate(R.layout.fragment_settings_details_menu, container, false);
        listView.setDragEnabled(true);

        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new helper is used only when there is no handle or it was closed, so a repeated
        // onActivityCreated reuses an open connection.
        if (database == null || !database.isOpen()) {
            database = new DatabaseHelper(getActivity()).getWritableDatabase();
        }

        // Populate the items from the database
        loadMenuItems();

        listView.setDropListener(dropListener);
    }

    @Override
    public void onPause() {
        // The changed flag is set on every pause, whether or not anything was moved or toggled.
        super.onPause();

        // Mark the menu as changed
        PrintHand.menuChanged = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (database != null) {
            database.close();
        }
    }

    // Fill the list of items with information from the database
    public void loadMenuItems() {
        List<MenuItem2> items = ListFactory.newArrayList();
        SparseBooleanArray checkedItems = new SparseBooleanArray();

        // String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit
        Cursor cursor = database.query("printhand_menu", null, null, null, null, null, null, null);

        // Columns are read by index from a query that selects all columns, so the table order must
        // be id, position, enabled; enabled counts as true only when it is stored as 1.
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(0);
                int position = cursor.getInt(1);
                boolean enabled = cursor.getInt(2) == 1;
                items.add(new MenuItem2(id, PrintUtils.sourceIconIds.get(id), PrintUtils.sourceTitleIds.get(id), position));
                // Check states are keyed by the stored position, so stored positions must equal
                // the row indexes the sorted list ends up with.
                checkedItems.append(position, enabled);
            } while (cursor.moveToNext());
        }
        cursor.close();

        Collections.sort(items);
        menuAdapter = new MenuAdapter(getActivity(), items);
        listView.setAdapter(menuAdapter);
        listView.setItemsChecked(checkedItems);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // NOT flips the stored flag inside SQL, so each click alternates it without
                // reading the current value first.
                database.execSQL("UPDATE printhand_menu SET enabled = NOT enabled WHERE id = ?", new Object[]{menuAdapter.getItemAt(pos).getId()});
            }
        });
    }

    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Dropping an item back where it started writes nothing.
                    if (from != to) {
                        final MenuItem2 item = menuAdapter.getItemAt(from);
                        menuAdapter.removeItem(item);
                        menuAdapter.insertItem(item, to);

                        listView.moveCheckState(from, to);

                        final String rel1 = (from < to ? " >= " : " <= ");
                        final String rel2 = (from < to ? " <= " : " >= ");
                        final String sign = (from < to ? "-" : "+");
                        // Shifts every row between the two positions by one toward the vacated
                        // slot, then gives the moved row its target. Moving from 1 to 4 applies
                        // position - 1 to positions 1 through 4: rows at 2, 3 and 4 become 1, 2
                        // and 3, and the moved row, briefly 0, is set to 4 below.
                        database.execSQL("UPDATE printhand_menu SET position = position " + sign + " 1 WHERE position" + rel1 + from + " AND position" + rel2 + to + ";");

                        ContentValues values = new ContentValues();
                        values.put("position", to);
                        database.update("printhand_menu", values, "id=?", new String[]{item.getId()});
                    }
                }
            };
}
