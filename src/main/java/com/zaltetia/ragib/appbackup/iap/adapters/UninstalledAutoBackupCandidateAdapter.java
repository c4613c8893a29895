/*
 * Lists package-name strings, pairing each name with an icon that also acts as a selection mark.
 * The public marked array, keyed by row position, is read on every bind. A marked row shows a
 * checkbox icon tinted with the theme's accent colour, and an unmarked row shows the Android head
 * icon tinted android_green. The adapter never writes to marked after creating it, so callers
 * change it and then need the list redrawn before the icons follow.
 */
package com.zaltetia.ragib.appbackup.iap.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;

import java.util.List;

public class UninstalledAutoBackupCandidateAdapter extends ArrayAdapter<String> {
    private static class ViewHolder {
        TextView uninstalled_package_name;
        ImageView uninstalled_app_icon;
    }

    /**
     * Selection state keyed by list position; a position missing from the array reads as false, so
     * a new adapter starts with nothing marked. Because the keys are positions, each entry refers
     * to whatever string currently sits at that index.
     */
    public final SparseBooleanArray marked;
    /**
     * Resolves theme attributes so that the tint of a marked row follows the current theme's
     * accent colour.
     */
    private final AttributeResolver themeResolver;

    public UninstalledAutoBackupCandidateAdapter(@NonNull Context context, @NonNull List<String> objects) {
        super(context, R.layout.uninstalled_package_node, objects);
        themeResolver = new AttributeResolver(context);
        marked = new SparseBooleanArray(0);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.uninstalled_package_node, parent, false);

            holder = new ViewHolder();
            holder.uninstalled_package_name = convertView.findViewById(R.id.uninstalled_package_name);
            holder.uninstalled_app_icon = convertView.findViewById(R.id.uninstalled_app_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // getItem reads from the list given to the constructor, so position must be within its
        // size.
        String package_name = getItem(position);
        holder.uninstalled_package_name.setText(package_name);
        // Both the drawable and the tint are set on every bind, so a recycled row never keeps the
        // look of the row it showed before.
        holder.uninstalled_app_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), marked.get(position) ? R.drawable.checkbox_icon : R.drawable.android_head_icon));
        if(marked.get(position)) {
            holder.uninstalled_app_icon.setColorFilter(themeResolver.getColor(R.attr.accent_color_ref));
        } else {
            holder.uninstalled_app_icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.android_green));
        }
        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public String getItem(int position) {
        return super.getItem(position);
    }
}
