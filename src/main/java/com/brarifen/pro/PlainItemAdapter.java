/*
 * Adapts a list of strings into two-line rows with the launcher's text colour, a 16 sp size and a
 * 52 dp minimum height.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class PlainItemAdapter extends ArrayAdapter<String> {
    private final Activity activity;

    PlainItemAdapter(Context context, int layout, List<String> rows, Activity owner) {
        super(context, layout, rows);
        activity = owner;
    }

    /**
     * Styles the row view produced by ArrayAdapter, which must be a TextView, and sizes it from
     * the activity's display density.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(CarUi.color("TEXT", 0xFFEDF5FA)); view.setTextSize(16);
        view.setMinHeight(CarUi.dp(activity, 52)); view.setMaxLines(2); return view;
    }
}
