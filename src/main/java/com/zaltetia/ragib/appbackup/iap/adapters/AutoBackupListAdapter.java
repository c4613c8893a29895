/*
 * Renders installed apps as list rows, each with the app name, the package name and an icon, and
 * lets callers mark rows by position. getView inflates or reuses a row, reads the item at that
 * position and picks the icon from the mark state. A marked row shows an accent-tinted checkbox.
 * An unmarked row shows the app's own icon, or a tinted fallback when it has none. Marks change
 * only the icon, never the row background.
 */
package com.zaltetia.ragib.appbackup.iap.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;

import java.util.List;

public class AutoBackupListAdapter extends ArrayAdapter<InstalledPackageInfo> {
    /**
     * Keys are adapter positions, and a position never set reads as false, so every row starts
     * unmarked. Marks follow the index, not the item, so if the list changes they stay on whatever
     * item now sits at that index.
     */
    public final SparseBooleanArray marked;
    private final AttributeResolver themeResolver;

    public AutoBackupListAdapter(Context context, List<InstalledPackageInfo> objects) {
        super(context, R.layout.auto_backup_list_node, objects);
        // Reads the accent colour from the context's theme to tint the checkbox and fallback
        // icons.
        themeResolver = new AttributeResolver(context);
        marked = new SparseBooleanArray(0);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.auto_backup_list_node, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.app_icn = convertView.findViewById(R.id.app_icn);
            viewHolder.app_ttl = convertView.findViewById(R.id.app_ttl);
            viewHolder.app_pkg = convertView.findViewById(R.id.app_pkg);
            // Keeping the holder on the row lets a recycled view skip the findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        InstalledPackageInfo target = getItem(position);
        viewHolder.app_ttl.setText(target.getAppName());
        viewHolder.app_pkg.setText(target.getPackageName());
        if (marked.get(position)) {
            viewHolder.app_icn.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.checkbox_icon));
            viewHolder.app_icn.setColorFilter(themeResolver.getColor(R.attr.accent_color_ref));
        } else {
            if (target.getAppIcon() != null) {
                viewHolder.app_icn.setImageDrawable(target.getAppIcon());
                // Removes a tint a recycled row may still carry from the checkbox or fallback, so
                // the real app icon keeps its own colours.
                viewHolder.app_icn.setColorFilter(null);
            } else {
                viewHolder.app_icn.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.android_head_icon));
                viewHolder.app_icn.setColorFilter(themeResolver.getColor(R.attr.accent_color_ref));
            }
        }

        return convertView;
    }

    @Nullable
    @Override
    public InstalledPackageInfo getItem(int position) {
        // Only adds the nullable annotation. getView uses the result without a check, so the
        // position must be in range.
        return super.getItem(position);
    }

    private static class ViewHolder {
        ImageView app_icn;
        TextView app_ttl, app_pkg;
    }
}
