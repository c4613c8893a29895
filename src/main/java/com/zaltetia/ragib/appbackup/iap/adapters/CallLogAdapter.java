/*
 * Renders call-log entries as list rows and marks rows by position. getView inflates or reuses a
 * row, then fills in the caller label, a metadata line with the number and the formatted duration,
 * a dated timestamp, and either the contact photo or a tinted placeholder. It also sets a coloured
 * icon and label chosen from the call type. Marked positions get a selection background from
 * GraphicUtils, and the rest get a plain background resource. getFormattedTime turns the duration
 * into the compact text used on the metadata line.
 */
package com.zaltetia.ragib.appbackup.iap.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.models.CallLogUnitNode;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import com.zaltetia.ragib.appbackup.iap.utils._static.GraphicUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallLogAdapter extends ArrayAdapter<CallLogUnitNode> {
    /**
     * Marks are keyed by adapter position, and absent keys read as false. They stay on an index,
     * not on an entry, when the list contents change.
     */
    public final SparseBooleanArray marked;
    private final AttributeResolver themeResolver;

    public CallLogAdapter(Context context, List<CallLogUnitNode> objects) {
        super(context, R.layout.unit_call_log_item_layout, objects);
        // Theme lookup for the accent colour that tints the placeholder contact icon.
        themeResolver = new AttributeResolver(context);
        marked = new SparseBooleanArray(0);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.unit_call_log_item_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.call_log_contact_icon = convertView.findViewById(R.id.id_call_log_contact_icon);
            viewHolder.call_log_log_entry_type_icon = convertView.findViewById(R.id.id_call_log_log_entry_type_icon);
            viewHolder.call_log_log_entry_type_desc = convertView.findViewById(R.id.id_call_log_log_entry_type_desc);
            viewHolder.call_log_contact_name = convertView.findViewById(R.id.id_call_log_contact_name);
            viewHolder.call_log_metadata = convertView.findViewById(R.id.id_call_log_metadata);
            viewHolder.call_log_timestamp = convertView.findViewById(R.id.id_call_log_timestamp);
            // Caching the holder on the view lets recycled rows skip the six view lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CallLogUnitNode callLogUnitNode = getItem(position);
        // Falls back to the number when the name is null or empty, so unsaved numbers still get a
        // label.
        viewHolder.call_log_contact_name.setText(!TextUtils.isEmpty(callLogUnitNode.getName()) ? callLogUnitNode.getName(): callLogUnitNode.getNumber());
        // Two spaces on each side of the bullet separate the number from the duration. For
        // example, a 125-second call shows the number, then "  •  2m 5s".
        viewHolder.call_log_metadata.setText(String.format("%s  •  %s", callLogUnitNode.getNumber(), getFormattedTime(callLogUnitNode.getDuration())));
        // A new formatter is built for each row with the default locale. It gives the weekday,
        // month and day, a 12-hour time with its marker, then the year after a dot.
        viewHolder.call_log_timestamp.setText(new SimpleDateFormat("EEE, MMM d, hh:mm aa ∙ yyyy", Locale.getDefault()).format(new Date(callLogUnitNode.getTimestamp())));
        if(callLogUnitNode.getPhoto() != null) {
            viewHolder.call_log_contact_icon.setImageDrawable(callLogUnitNode.getPhoto());
            // Resets the tint so the accent filter a recycled row got for the placeholder does not
            // colour a real photo.
            viewHolder.call_log_contact_icon.setColorFilter(null);
        }else{
            viewHolder.call_log_contact_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_account));
            viewHolder.call_log_contact_icon.setColorFilter(themeResolver.getColor(R.attr.accent_color_ref));
        }
        // Every branch sets the label text, the icon and its tint, so nothing from a recycled
        // row's previous type stays visible. Missed and rejected calls share one red style, and
        // incoming and externally answered calls share one green style.
        switch (callLogUnitNode.getType()) {
            case CallLog.Calls.OUTGOING_TYPE: {
                // The label is padded with one space on each side before display.
                viewHolder.call_log_log_entry_type_desc.setText(String.format(" %s ", getContext().getString(R.string.outgoing)));
                viewHolder.call_log_log_entry_type_desc.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                viewHolder.call_log_log_entry_type_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_call_out));
                viewHolder.call_log_log_entry_type_icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                break;
            }
            case CallLog.Calls.MISSED_TYPE:
            case CallLog.Calls.REJECTED_TYPE: {
                viewHolder.call_log_log_entry_type_desc.setText(String.format(" %s ", getContext().getString(R.string.missed)));
                viewHolder.call_log_log_entry_type_desc.setTextColor(ContextCompat.getColor(getContext(), R.color.gentle_red));
                viewHolder.call_log_log_entry_type_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_call_missed));
                viewHolder.call_log_log_entry_type_icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.gentle_red));
                break;
            }
            case CallLog.Calls.INCOMING_TYPE:
            case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE: {
                viewHolder.call_log_log_entry_type_desc.setText(String.format(" %s ", getContext().getString(R.string.incoming)));
                viewHolder.call_log_log_entry_type_desc.setTextColor(ContextCompat.getColor(getContext(), R.color.android_green));
                viewHolder.call_log_log_entry_type_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_call_in));
                viewHolder.call_log_log_entry_type_icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.android_green));
                break;
            }
            case CallLog.Calls.BLOCKED_TYPE: {
                viewHolder.call_log_log_entry_type_desc.setText(String.format(" %s ", getContext().getString(R.string.blocked)));
                viewHolder.call_log_log_entry_type_desc.setTextColor(ContextCompat.getColor(getContext(), R.color.gentle_red));
                viewHolder.call_log_log_entry_type_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.disable_icon));
                viewHolder.call_log_log_entry_type_icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.gentle_red));
                break;
            }
            // Any other type shows no icon and no description text.
            default: {
                viewHolder.call_log_log_entry_type_desc.setText("");
                viewHolder.call_log_log_entry_type_icon.setImageDrawable(null);
                viewHolder.call_log_log_entry_type_icon.setColorFilter(null);
            }
        }
        if (marked.get(position)) {
            // The selected colour is chosen by GraphicUtils from the stored preferences held in
            // RunTimeDataStorage.
            convertView.setBackgroundColor(GraphicUtils.getAppropriateListNodeSelectedBG(getContext(), RunTimeDataStorage.preferenceHandler));
        } else{
            // Setting the plain background in this branch clears the highlight from a recycled row
            // that was marked.
            convertView.setBackgroundResource(GraphicUtils.getAppropriateListNodeBG());
        }

        return convertView;
    }

    @Nullable
    @Override
    public CallLogUnitNode getItem(int position) {
        // Only adds the nullable annotation. getView uses the item without a check, so the
        // position must be in range.
        return super.getItem(position);
    }

    /**
     * Holds one row's child views so they are looked up once per inflated view.
     */
    static class ViewHolder {
        ImageView call_log_contact_icon, call_log_log_entry_type_icon;
        TextView call_log_contact_name, call_log_metadata, call_log_timestamp, call_log_log_entry_type_desc;
    }

    /**
     * Splits a count into seconds, minutes and hours. Below 60 gives "45s". Below 3600 gives
     * minutes and seconds, so 125 gives "2m 5s". Below 86400 gives all three parts, so 3725 = 3600
     * + 120 + 5 gives "1h 2m 5s". Zero parts are still printed, so 3600 gives "1h 0m 0s". Any
     * value of 86400 or more collapses to ">1d". A negative value falls into the first branch, so
     * -5 gives "-5s".
     */
    @SuppressLint("DefaultLocale")
    String getFormattedTime(long duration) {
        if (duration < 60) return  duration + "s";
        else if (duration<3600) return  duration /60 +"m " + duration % 60 +"s";
        else if (duration < 86400) return  (duration / 3600) + "h " + (duration % 3600)/60 + "m " + (duration % 3600) % 60 + "s";
        else return ">1d";
    }
}
