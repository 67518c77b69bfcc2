/*
 * Holds one list of AgendaItem rows, headers and events mixed, and draws each with one of two
 * layouts chosen by the item's IsHeader flag. Items are only appended or cleared, and each change
 * calls notifyDataSetChanged so the attached list redraws at once. The caller must add a day's
 * header before that day's events for the rows to read in order.
 */
package com.ixnovik.surgiapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnovik.surgi.R;

import java.util.ArrayList;

/**
 * Rows of the agenda list in the order they are added: a header row per day showing its date,
 * and an item row per event showing its time, its several-line subject and a colour mark, struck
 * through when the event is cancelled.
 */
public class CustomAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    private final ArrayList<AgendaItem> _items = new ArrayList<AgendaItem>();
    private final LayoutInflater _inflater;

    public CustomAdapter(Context context) {
        _inflater = LayoutInflater.from(context);
    }

    public void Clear() {
        _items.clear();
        notifyDataSetChanged();
    }

    public void addItem(AgendaItem item) {
        _items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Marks the item as a header, so a click on it is ignored by the agenda.
     */
    public void addSectionHeaderItem(AgendaItem item) {
        item.IsHeader = true;
        _items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public AgendaItem getItem(int position) {
        return _items.get(position);
    }

    /**
     * The position is the id, so ids change after Clear and are not stable across refills.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the list recycle a header row only into a header and an item row only
        // into an item. getItemViewType must return 0 or 1 to stay below this count.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return _items.get(position).IsHeader ? TYPE_HEADER : TYPE_ITEM;
    }

    /**
     * A recycled row is always of the same type, so only its texts, mark and strike-through are
     * set again. An empty Color shows Globals.DEFAULT_CALENDAR_EVENT_COLOR.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AgendaItem item = _items.get(position);

        if (item.IsHeader) {
            if (convertView == null)
                convertView = _inflater.inflate(R.layout.agenda_header_item, parent, false);
            TextView lblDate = (TextView) convertView.findViewById(R.id.lblAgendaHeaderDate);
            lblDate.setText(item.DateText);
            return convertView;
        }

        if (convertView == null)
            convertView = _inflater.inflate(R.layout.agenda_item, parent, false);

        // Color must be a text that Color.parseColor reads, such as "#RRGGBB"; the fallback is
        // chosen before parsing.
        String color = Utils.isNullOrEmpty(item.Color) ? Globals.DEFAULT_CALENDAR_EVENT_COLOR : item.Color;
        convertView.findViewById(R.id.viewAgendaItemColor).setBackgroundColor(Color.parseColor(color));

        TextView lblDate = (TextView) convertView.findViewById(R.id.lblAgendaItemDate);
        lblDate.setText(item.DateText);
        TextView lblSubject = (TextView) convertView.findViewById(R.id.lblAgendaItemSubject);
        lblSubject.setText(item.Subject);

        // The flag is set or cleared on every bind, because a row recycled from a cancelled event
        // would otherwise stay struck through when it shows an active one.
        setStrikeThrough(lblDate, item.IsCancelled);
        setStrikeThrough(lblSubject, item.IsCancelled);

        return convertView;
    }

    private void setStrikeThrough(TextView textView, boolean strike) {
        int flags = textView.getPaintFlags();
        // Only the strike-through bit changes; any other paint flags already on the view are kept.
        textView.setPaintFlags(strike ? flags | Paint.STRIKE_THRU_TEXT_FLAG : flags & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
