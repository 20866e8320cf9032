/*
 * Wraps lists or arrays in platform ArrayAdapters that use the stock spinner layouts, so each row
 * shows the item's toString().
 */
package com.dalredex.lib.list;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Builds spinner adapters that show each item's toString().
 */
public final class AdapterUtil {

    private AdapterUtil() {
    }

    public static <T> ArrayAdapter<T> buildArrayAdapter(List<T> items, Context context) {
        ArrayAdapter<T> adapter = new ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    public static <T> ArrayAdapter<T> buildNumericOptionAdapter(T[] options, Context context) {
        // Arrays.asList gives a fixed-size list over the array, so adding to or removing from this
        // adapter throws UnsupportedOperationException.
        return buildArrayAdapter(Arrays.asList(options), context);
    }
}
