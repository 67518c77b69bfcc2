/*
 * Backs a filter list view with three kinds of rows held in one list: plain check-box items,
 * section headers, and And/Or label rows. The three add methods append rows and record header and
 * And/Or positions in two index sets. getItemViewType reads those sets, so a row's kind is fixed
 * by the position it was added at. getView inflates a layout per kind once, caches its widgets in
 * a ViewHolder, and on every call rebinds text, tags, check state and header icon from the
 * FilterItem. Check boxes and the radio group write user changes straight back into the FilterItem
 * found through the position kept in the widget's tag.
 */
package com.ixnovik.surgiapp;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixnovik.surgi.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class CustomFilterAdapter extends BaseAdapter {

    /**
     * Rows in display order. An adapter position is an index into this list, and both index sets
     * hold such indexes.
     */
    private ArrayList<FilterItem> mData = new ArrayList<>();
    /**
     * Indexes in mData of header rows, recorded by addSectionHeaderItem.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<>();
    /**
     * Indexes in mData of And/Or rows, recorded by addAndOrItem as each one is appended.
     */
    private TreeSet<Integer> andOrSet = new TreeSet<>();

    private LayoutInflater mInflater;

    /**
     * View type ids. They must stay within 0 to getViewTypeCount() - 1, because the list view uses
     * them to pick a recycle pool.
     */
    private final static int TYPE_ITEM = 0;
    private final static int TYPE_SEPARATOR = 1;
    private final static int TYPE_AND_OR = 2;

    public CustomFilterAdapter(Context context) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Empties the rows and both index sets together, since the sets hold positions into mData and
     * would otherwise mark unrelated new rows.
     */
    public void Clear(){
        mData.clear();
        sectionHeader.clear();
        andOrSet.clear();
    }

    /**
     * Appends a check-box row. Its index goes into neither set, so it renders as TYPE_ITEM.
     */
    public void addItem(final FilterItem item) {
        item.IsHeader = false;
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addAndOrItem(final FilterItem item) {
        // Replaces whatever name the item had with the label, and leaves IsHeader as it was.
        item.Name = "And/Or";
        mData.add(item);
        // After the add, mData.size() - 1 is the new row's index. The first row added to an empty
        // list records 0.
        andOrSet.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final FilterItem item) {
        // Header rows are flagged on the item and indexed in sectionHeader, which is what
        // getItemViewType actually reads.
        item.IsHeader = true;
        mData.add(item);
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {

        // And/Or is tested first, so an index present in both sets renders as an And/Or row.
        return andOrSet.contains(position)  ? TYPE_AND_OR:(sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM);
    }

    @Override
    public int getViewTypeCount() {
        // One per TYPE_ constant above.
        return 3;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public FilterItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Any exception while binding is printed, and null is returned in place of a view.
        try {
            final ViewHolder holder;
            int rowType = getItemViewType(position);


            final FilterItem item = mData.get(position);
            Log.d("SURGIAPP-FILTER", item.Name);

            // A non-null convertView comes from the recycle pool of the same view type, so its
            // holder already has this kind's widgets. Holder fields of other kinds stay null, and
            // the null checks in the rebinding block rely on that.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (rowType) {
                    case TYPE_ITEM:
                        convertView = mInflater.inflate(R.layout.filter_body, null);
                        holder.txtFilterItem = (TextView) convertView.findViewById(R.id.txtFilterItem);
                        holder.chkFilterItem = (CheckBox) convertView.findViewById(R.id.chkFilterItem);
                        holder.txtFilterItem.setText(mData.get(position).Name);
                        // This runs before the listener is attached, so it does not fire it.
                        holder.chkFilterItem.setChecked(mData.get(position).IsSelected);
                        // The rebinding block below replaces this item tag with the Integer
                        // position before the view is returned, which the listener's cast needs.
                        holder.chkFilterItem.setTag(item);


                        holder.chkFilterItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The tag is this row's position. The listener copies the new
                                // check state into that row's FilterItem.
                                int getPosition = (Integer) buttonView.getTag();
                                mData.get(getPosition).IsSelected = buttonView.isChecked();
                            }
                        });
                        break;
                    case TYPE_SEPARATOR:
                        convertView = mInflater.inflate(R.layout.filter_header, null);
                        holder.txtFilterItem = (TextView) convertView.findViewById(R.id.filterSeparator);
                        holder.txtFilterItem.setTextColor(Color.BLACK);
                        holder.txtFilterItem.setText(mData.get(position).Name);
                        holder.imageViewIcon = (ImageView) convertView.findViewById(R.id.iconFilterHeader);
                        holder.imageViewIcon.setTag(item);

                        holder.rbnAnd = (RadioButton)convertView.findViewById(R.id.radioAndHeader);
                        holder.rbnOr = (RadioButton)convertView.findViewById(R.id.radioOrHeader);
                        // The initial And/Or choice comes from a shared global flag rather than
                        // from this item, and is applied only when the view is first inflated. The
                        // group's listener is attached after this, so these setChecked calls do
                        // not write IsAndSelected.
                        boolean andSelected = Globals.getInstance().FilterActivityAndSelected;
                        if(andSelected) {
                            holder.rbnAnd.setChecked(true);
                            Log.d("SURGIAPP-FILTER", "AND");
                        }else{
                            holder.rbnOr.setChecked(true);
                            Log.d("SURGIAPP-FILTER", "OR");
                        }
                        holder.radioGroup = (RadioGroup)convertView.findViewById(R.id.radioAndOrGroupHeader);
                        holder.radioGroup.setTag(item);
                        holder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                int getPosition = (Integer) group.getTag();
                                // Checking the And button sets IsAndSelected true. Any other id,
                                // including the Or button, sets it false.
                                if(checkedId == R.id.radioAndHeader){
                                    mData.get(getPosition).IsAndSelected = true;
                                }else {
                                    mData.get(getPosition).IsAndSelected = false;
                                }
                            }
                        });
                        holder.chkFilterItemHeader = (CheckBox) convertView.findViewById(R.id.chkFilterItemHeader);
                        holder.chkFilterItemHeader.setTag(item);

                        holder.chkFilterItemHeader.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                int getPosition = (Integer) buttonView.getTag();
                                FilterItem item = mData.get(getPosition);

                                // Apply the header's state to every item of the same filter type
                                for(int c = 0; c < mData.size(); c++) {
                                    if(mData.get(c).FilterType == item.FilterType){
                                        mData.get(c).IsSelected = buttonView.isChecked();
                                    }
                                }
                                // Redraws the list so visible item check boxes pick up the new
                                // IsSelected values in the rebinding block.
                                notifyDataSetChanged();
                            }
                        });

                        // Picks the header icon by filter type. CoSurgeon keeps the radio group as
                        // inflated, while Status, Hospital, Type, Surgeon and PA hide it.
                        switch (mData.get(position).FilterType){
                            case Status:
                                holder.radioGroup.setVisibility(View.INVISIBLE);
                                holder.imageViewIcon.setImageResource(R.drawable.status);
                                break;
                            case Hospital:
                                holder.radioGroup.setVisibility(View.INVISIBLE);
                                holder.imageViewIcon.setImageResource(R.drawable.hospital);
                                break;
                            case Type:
                                holder.radioGroup.setVisibility(View.INVISIBLE);
                                holder.imageViewIcon.setImageResource(R.drawable.type);
                                break;
                            case Surgeon:
                                holder.radioGroup.setVisibility(View.INVISIBLE);
                                holder.imageViewIcon.setImageResource(R.drawable.surgeon);
                                break;
                            case CoSurgeon:
                                holder.imageViewIcon.setImageResource(R.drawable.surgeon);
                                break;
                            case PA:
                                holder.radioGroup.setVisibility(View.INVISIBLE);
                                holder.imageViewIcon.setImageResource(R.drawable.pa);
                                break;
                            default:
                                break;
                        }
                        break;
                    case TYPE_AND_OR:
                        // The label alone, on the body layout without its check box.
                        convertView = mInflater.inflate(R.layout.filter_body, null);
                        holder.txtFilterItem = (TextView) convertView.findViewById(R.id.txtFilterItem);
                        // With no holder field for the hidden check box, the rebinding block sets
                        // only this row's text.
                        convertView.findViewById(R.id.chkFilterItem).setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                // Stores the holder on the view so a recycled view skips inflation and
                // findViewById.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rebinding runs for new and recycled views alike, so every per-row value must be set
            // here and not only at inflation.
            if (item != null) {
                holder.txtFilterItem.setText(item.Name);
                if (holder.chkFilterItem != null) {
                    // The tag is set before setChecked. On a recycled view, the listener that
                    // setChecked fires then writes into this row and not the previous one.
                    holder.chkFilterItem.setTag(position);
                    holder.chkFilterItem.setChecked(item.IsSelected);
                }
                if(holder.chkFilterItemHeader != null){
                    holder.chkFilterItemHeader.setTag(position);
                }
                if (holder.radioGroup != null) {
                    holder.radioGroup.setTag(position);
                }
                if (holder.imageViewIcon != null) {
                    // Repeats the inflation switch, and also sets the CoSurgeon radio group
                    // VISIBLE because a recycled header may have had it hidden for another type.
                    switch (item.FilterType) {
                        case Status:
                            holder.radioGroup.setVisibility(View.INVISIBLE);
                            holder.imageViewIcon.setImageResource(R.drawable.status);
                            break;
                        case Hospital:
                            holder.radioGroup.setVisibility(View.INVISIBLE);
                            holder.imageViewIcon.setImageResource(R.drawable.hospital);
                            break;
                        case Type:
                            holder.radioGroup.setVisibility(View.INVISIBLE);
                            holder.imageViewIcon.setImageResource(R.drawable.type);
                            break;
                        case Surgeon:
                            holder.radioGroup.setVisibility(View.INVISIBLE);
                            holder.imageViewIcon.setImageResource(R.drawable.surgeon);
                            break;
                        case CoSurgeon:
                            holder.radioGroup.setVisibility(View.VISIBLE);
                            holder.imageViewIcon.setImageResource(R.drawable.surgeon);
                            break;
                        case PA:
                            holder.radioGroup.setVisibility(View.INVISIBLE);
                            holder.imageViewIcon.setImageResource(R.drawable.pa);
                            break;
                        default:
                            break;
                    }
                }
            }


            return convertView;
        }catch(Exception e){
            e.printStackTrace();
        }
        // Reached only after the catch above.
        return null;
    }

    /**
     * Widget cache kept as a row view's tag. Item rows fill txtFilterItem and chkFilterItem,
     * header rows fill every field except chkFilterItem, and And/Or rows fill only txtFilterItem.
     */
    public static class ViewHolder {
        public TextView txtFilterItem;
        public CheckBox chkFilterItem;
        public CheckBox chkFilterItemHeader;
        public ImageView imageViewIcon;
        public RadioGroup radioGroup;
        public RadioButton rbnAnd;
        public RadioButton rbnOr;

    }

}
