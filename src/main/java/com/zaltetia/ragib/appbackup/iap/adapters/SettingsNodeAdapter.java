/*
 * Binds a list of Triple items to rows of the settings_node layout, filling a name, a description
 * and a value text in each row. Rows are recycled through a ViewHolder stored as the row's tag,
 * and a flag given to the constructor decides, for every row alike, whether the value text is
 * filled or hidden.
 */
package com.zaltetia.ragib.appbackup.iap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.models.Triple;

import java.util.List;

public class SettingsNodeAdapter extends ArrayAdapter<Triple> {
    /**
     * Fixed for the adapter's lifetime; when true, every row's value text is hidden instead of
     * being filled.
     */
    private final boolean hide_mid_view;
    /**
     * Holds the three text views found in a row, so a recycled row does not need findViewById
     * again.
     */
    private static class ViewHolder {
        TextView setting_name;
        TextView setting_info;
        TextView setting_value;
    }

    public SettingsNodeAdapter(@NonNull Context context, @NonNull List<Triple> objects, boolean hide_mid_view) {
        super(context, R.layout.settings_node, objects);
        this.hide_mid_view = hide_mid_view;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_node, parent, false);

            holder = new ViewHolder();
            holder.setting_name = convertView.findViewById(R.id.setting_name);
            holder.setting_info = convertView.findViewById(R.id.setting_info);
            holder.setting_value = convertView.findViewById(R.id.setting_value);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder that was attached when it was first
            // inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        // getItem reads from the list passed to the constructor, so position must lie within that
        // list's size.
        Triple node = getItem(position);
        holder.setting_name.setText(node.getName());
        holder.setting_info.setText(node.getDescription());
        // With the flag off, the value text shows the node's value; with it on, the view is set to
        // GONE so it takes no space in the row.
        if(!hide_mid_view) {
            holder.setting_value.setText(node.getValue());
        } else {
            holder.setting_value.setVisibility(View.GONE);
        }
        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public Triple getItem(int position) {
        return super.getItem(position);
    }
}
