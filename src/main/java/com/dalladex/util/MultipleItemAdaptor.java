/*
 * Cursor adapter that packs several consecutive cursor rows into one list row. Count, item and id
 * are remapped so that list position p starts at cursor row p times the group size. Subclasses
 * bind the grouped rows themselves.
 */
package com.dalladex.util;

import android.content.Context;
import android.database.Cursor;
import android.widget.ResourceCursorAdapter;

public abstract class MultipleItemAdaptor extends ResourceCursorAdapter {

    private int mMultipleSize = 1;

    public MultipleItemAdaptor(Context context, int layout, Cursor c, int flags, int multipleSize) {
        super(context, layout, c, flags);
        if (multipleSize > 0) {
            // A zero or negative size leaves the default of 1, one row per item.
            mMultipleSize = multipleSize;
        }
    }

    @Override
    public int getCount() {
        int c = super.getCount();
        // Ceiling division, so a short last group still gets a row: 7 rows with size 3 give 2 + 1
        // = 3.
        return c / mMultipleSize + (c % mMultipleSize == 0 ? 0 : 1);
    }

    @Override
    public Object getItem(int position) {
        // Returns only the first row of the group: position 2 with size 3 gives cursor row 6.
        return super.getItem(position * mMultipleSize);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position * mMultipleSize);
    }

}
