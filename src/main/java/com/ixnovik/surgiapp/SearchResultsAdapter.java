/*
 * Keeps SearchResultsItem rows in a list that is only appended to or cleared, and each change
 * calls notifyDataSetChanged so the list redraws. Every row uses one layout, so a recycled view
 * only has its three texts replaced.
 */
package com.ixnovik.surgiapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnovik.surgi.R;

import java.util.ArrayList;

/**
 * Rows of the search results in the order they are added, each showing the date and time, the
 * patient's name and the subject.
 */
public class SearchResultsAdapter extends BaseAdapter {

    private final ArrayList<SearchResultsItem> _items = new ArrayList<SearchResultsItem>();
    private final LayoutInflater _inflater;

    public SearchResultsAdapter(Context context) {
        _inflater = LayoutInflater.from(context);
    }

    public void Clear() {
        _items.clear();
        notifyDataSetChanged();
    }

    public void addItem(SearchResultsItem item) {
        _items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public SearchResultsItem getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift after Clear and a refill.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = _inflater.inflate(R.layout.search_results_item, parent, false);

        // All three texts are set on every bind, even when empty, so a recycled row never keeps a
        // previous result's text.
        SearchResultsItem item = _items.get(position);
        ((TextView) convertView.findViewById(R.id.lblSearchResultsDate)).setText(item.DateText);
        ((TextView) convertView.findViewById(R.id.lblSearchResultsPatientName)).setText(item.PatientName);
        ((TextView) convertView.findViewById(R.id.lblSearchResultsSubject)).setText(item.Subject);
        return convertView;
    }
}
