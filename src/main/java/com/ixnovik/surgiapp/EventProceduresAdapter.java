/*
 * Backs a list of event procedures with an in-memory list of EventProcedureItem rows, building
 * each row through a ViewHolder cached in the row's tag. Each row shows the name, CPT code, notes
 * and a three-way performed choice, and the item's ReadOnly and CreatedByMe flags decide which
 * controls are live. Changing the performed choice writes straight into the item and marks the
 * hosting EventProceduresActivity as changed. The notes button opens NotesActivity and the delete
 * button calls back into that activity. Callers fill the list with addItem and empty it with
 * Clear.
 */
package com.ixnovik.surgiapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixnovik.surgi.EventProceduresActivity;
import com.ixnovik.surgi.NotesActivity;
import com.ixnovik.surgi.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class EventProceduresAdapter extends BaseAdapter {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private boolean _hasChanged;

    private ArrayList<EventProcedureItem> mData = new ArrayList<EventProcedureItem>();
    /**
     * Positions held here report TYPE_SEPARATOR from getItemViewType, and every other position is
     * an ordinary row.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

    private LayoutInflater mInflater;

    /**
     * Kept so row callbacks can reach the hosting activity; the notes button casts it to Activity
     * to start NotesActivity, so the adapter must be built with an Activity context.
     */
    private Context _context;

    public EventProceduresAdapter(Context context) {
        _context = context;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Empties rows and section positions without calling notifyDataSetChanged, so the list keeps
     * drawing the old rows until the next addItem or an explicit notify.
     */
    public void Clear() {
        mData.clear();
        sectionHeader.clear();
    }

    /**
     * Every add refreshes the whole list, so adding n items triggers n refreshes.
     */
    public void addItem(final EventProcedureItem item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return (0 and 1) so the
        // list keeps a separate recycling pool per row type.
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public EventProcedureItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift after Clear or when rows are re-added in a
        // different order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int rowType = getItemViewType(position);

        if (convertView == null) {
            holder = new ViewHolder();
            switch (rowType) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.event_procedure_item, null);

                    holder.textProcedure = (TextView) convertView.findViewById(R.id.lblProcedureEventProcedureItem);
                    holder.textCPT = (TextView) convertView.findViewById(R.id.lblCPTEventProcedureItem);
                    holder.radioPerformedYes = (RadioButton) convertView.findViewById(R.id.radioEventProcedurePerformedYes);
                    holder.radioPerformedNo = (RadioButton) convertView.findViewById(R.id.radioEventProcedurePerformedNo);
                    holder.radioPerformedUnknown = (RadioButton) convertView.findViewById(R.id.radioEventProcedurePerformedUnknown);
                    holder.radioGroup = (RadioGroup) convertView.findViewById(R.id.radioEventProcedurePerformedGroup);
                    holder.btnEditNotes = (ImageButton) convertView.findViewById(R.id.btnEventProceduresEditNotes);
                    holder.btnDelete = (ImageButton) convertView.findViewById(R.id.btnEventProcedureDelete);
                    holder.textNotes = (TextView) convertView.findViewById(R.id.lblEventProcedureNotesValue);
                    break;

                default:
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set every control, because a recycled row may still carry the enabled or
        // hidden state of the row it last showed.
        if (mData.get(position).ReadOnly) {
            holder.btnEditNotes.setVisibility(View.INVISIBLE);
            holder.radioPerformedYes.setEnabled(false);
            holder.radioPerformedNo.setEnabled(false);
            holder.radioPerformedUnknown.setEnabled(false);
        } else {
            holder.btnEditNotes.setVisibility(View.VISIBLE);
            holder.radioPerformedYes.setEnabled(true);
            holder.radioPerformedNo.setEnabled(true);
            holder.radioPerformedUnknown.setEnabled(true);
        }

        // Only items the current user created expose the delete button; the others keep its space
        // but hide it.
        if (mData.get(position).CreatedByMe) {
            holder.btnDelete.setVisibility(View.VISIBLE);
        } else {
            holder.btnDelete.setVisibility(View.INVISIBLE);
        }

        holder.textProcedure.setText(mData.get(position).Name);
        holder.textCPT.setText(mData.get(position).CPT);
        holder.textNotes.setText(mData.get(position).Notes);
        // A recycled row still carries the listener bound to its previous position
        holder.radioGroup.setOnCheckedChangeListener(null);
        // Performed is coded 1 for yes and 0 for no, and any other value shows Unknown; for
        // example, a stored 5 checks Unknown, and the listener later writes back 2 when Unknown is
        // picked.
        if (mData.get(position).Performed == 1) {
            holder.radioPerformedYes.setChecked(true);
        } else if (mData.get(position).Performed == 0) {
            holder.radioPerformedNo.setChecked(true);
        } else {
            holder.radioPerformedUnknown.setChecked(true);
        }

        // The anonymous listener below needs an effectively final reference to this row's holder.
        final ViewHolder finalHolder = holder;
        holder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The listener reads which button is checked rather than checkedId; because it was
                // detached while the stored value was applied above, only user taps reach this
                // code.
                if (finalHolder.radioPerformedYes.isChecked()) {
                    mData.get(position).Performed = 1;
                } else if (finalHolder.radioPerformedNo.isChecked()) {
                    mData.get(position).Performed = 0;
                } else if (finalHolder.radioPerformedUnknown.isChecked()) {
                    mData.get(position).Performed = 2;
                }
                // Flags unsaved edits on the activity; hosts of any other type get the item
                // updated but no flag.
                if (_context instanceof EventProceduresActivity) {
                    ((EventProceduresActivity) _context).HasChanged = true;
                }
            }
        });

        holder.btnEditNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notes editor opens only when the activity's CheckForChanges returns false;
                // other hosts always open it.
                boolean hasChanges = false;
                if (_context instanceof EventProceduresActivity) {
                    hasChanges = ((EventProceduresActivity) _context).CheckForChanges();
                }
                if (!hasChanges) {
                    // Sends the item Id, its current notes and the EventProcedure notes type.
                    // Request code 0 routes the result to the host activity's onActivityResult.
                    Intent in = new Intent(_context, NotesActivity.class);
                    in.putExtra("Id", mData.get(position).Id);
                    in.putExtra("SurgeonNotes", mData.get(position).Notes);
                    in.putExtra("NotesType", NotesActivity.NotesType.EventProcedure);
                    ((Activity) _context).startActivityForResult(in, 0);
                }
            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion goes through the activity by item Id, not by list position.
                if (_context instanceof EventProceduresActivity) {
                    ((EventProceduresActivity) _context).DeleteEventProcedure(mData.get(position).Id);
                }
            }
        });

        return convertView;
    }

    /**
     * Caches the row's findViewById lookups; getView stores it as the row's tag and reads it back
     * when a row is recycled.
     */
    public static class ViewHolder {
        public TextView textProcedure;
        public TextView textCPT;
        public TextView textNotes;
        public RadioButton radioPerformedYes;
        public RadioButton radioPerformedNo;
        public RadioButton radioPerformedUnknown;
        public RadioGroup radioGroup;
        public ImageButton btnEditNotes;
        public ImageButton btnDelete;
    }
}
