/*
 * Shows procedure rows from a database cursor that has "cpt", "name" and "procedureId" columns:
 * newView inflates procedure_item, and bindView fills the CPT and name text and clears the image.
 * Alongside the cursor it keeps an in-memory ProcedureItem list fed by addItem, and the filter
 * from getFilter searches that list by case-insensitive name prefix.
 */
package com.ixnovik.surgiapp;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovik.surgi.R;

import java.util.ArrayList;

public class ProcedureCursorAdapter extends CursorAdapter {

    private ArrayList<ProcedureItem> mData = new ArrayList<ProcedureItem>();

    public ProcedureCursorAdapter(Context context, Cursor c, int flags) {
        // The flags argument is ignored and 0 is passed, so the adapter neither requeries nor
        // observes the cursor on its own.
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing parent with attachToRoot false applies the parent's layout params while leaving
        // it to the list to attach the row.
        return LayoutInflater.from(context).inflate(R.layout.procedure_item, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        TextView tvCPT = (TextView) view.findViewById(R.id.procedure_item_cpt);
        TextView tvName = (TextView) view.findViewById(R.id.procedure_item_name);
        final ImageView image = (ImageView) view.findViewById(R.id.procedure_item_image);

        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
        // cursor must include all three columns.
        String cpt = cursor.getString(cursor.getColumnIndexOrThrow("cpt"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        cursor.getString(cursor.getColumnIndexOrThrow("procedureId"));

        tvCPT.setText(cpt);
        tvName.setText(String.valueOf(name));

        // Resets the image on every bind so a recycled row never shows a previous row's picture.
        image.setImageResource(android.R.color.transparent);
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                ArrayList<ProcedureItem> filteredItems = new ArrayList<ProcedureItem>();

                // Lowercases the query once, and each name is lowercased in the loop, so "ap"
                // matches both "Appendectomy" and "APPY".
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < mData.size(); i++) {
                    ProcedureItem item = mData.get(i);
                    if (item.Name.toLowerCase().startsWith(constraint.toString())) {
                        filteredItems.add(item);
                    }
                }
                results.count = filteredItems.size();
                results.values = filteredItems;
                return results;
            }
        };
        return filter;
    }

    /**
     * Each add refreshes the list, and the new item becomes searchable by the filter at once.
     */
    public void addItem(final ProcedureItem item) {
        mData.add(item);
        notifyDataSetChanged();
    }
}
