/*
 * Lists call-log backup packs as rows. Each row shows the file name with the search key
 * highlighted, the entry count with the pack's timestamp, a fixed call icon and an encryption
 * badge. replaceAll wraps every case-insensitive match of the search key in a red font tag, and
 * Html.fromHtml turns that markup into styled text. Marks are kept by position and switch the row
 * between the selected and plain backgrounds.
 */
package com.zaltetia.ragib.appbackup.iap.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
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
import com.zaltetia.ragib.appbackup.iap.models.CallLogBackupPackContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._static.GraphicUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallLogBackupAdapter extends ArrayAdapter<CallLogBackupPackContainer> {

    public final SparseBooleanArray marked;
    /**
     * The text highlighted in file names. A null or empty key leaves names unchanged.
     */
    private final String search_key;
    public CallLogBackupAdapter(Context context, List<CallLogBackupPackContainer> objects, String search_key) {
        super(context, R.layout.other_backup_node, objects);
        this.search_key = search_key;
        marked = new SparseBooleanArray(0);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NodeHolder nodeHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.other_backup_node, parent, false);
            nodeHolder = new NodeHolder();
            nodeHolder.backup_icon = convertView.findViewById(R.id.backup_icn);
            nodeHolder.backup_name = convertView.findViewById(R.id.backup_file_ttl);
            nodeHolder.backup_metadatas = convertView.findViewById(R.id.backup_file_metadata_desc);
            nodeHolder.encrypted_indicator = convertView.findViewById(R.id.encrypted_indicator);
            convertView.setTag(nodeHolder);
        } else {
            nodeHolder = (NodeHolder) convertView.getTag();
        }

        final CallLogBackupPackContainer item = getItem(position);
        // Highlights in red, with no underline or italics, matching regardless of case.
        nodeHolder.backup_name.setText(Html.fromHtml(replaceAll(item.getSrc().getName(), search_key, "#FF4545", false, false, true)));
        // Builds a bold "count entries •" prefix followed by the date. A count of 0 or 1 picks the
        // singular string, so an empty pack reads as singular.
        nodeHolder.backup_metadatas.setText(Html.fromHtml(String.format(Locale.getDefault(),"<b>%d %s • </b>%s", item.getEntryCount(), getContext().getString(item.getEntryCount() <= 1?R.string.entry_str:R.string.entries_str), new SimpleDateFormat("EEE, MMM d, hh:mm aa ∙ yyyy", Locale.getDefault()).format(new Date(item.getTimeStamp())) )));
        nodeHolder.backup_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.call_icon));
        // Visibility is set in both branches, so a recycled row never keeps another item's badge.
        if (item.isEncrypted()) nodeHolder.encrypted_indicator.setVisibility(View.VISIBLE);
        else nodeHolder.encrypted_indicator.setVisibility(View.GONE);
        // Both branches set a background, so a previously marked recycled row loses its highlight.
        if (marked.get(position)) convertView.setBackgroundColor(GraphicUtils.getAppropriateListNodeSelectedBG(getContext(), RunTimeDataStorage.preferenceHandler));
        else convertView.setBackgroundResource(GraphicUtils.getAppropriateListNodeBG());

        return convertView;
    }

    @Nullable
    @Override
    public CallLogBackupPackContainer getItem(int position) {
        return super.getItem(position);
    }

    private static class NodeHolder {
        TextView backup_name, backup_metadatas;
        ImageView backup_icon, encrypted_indicator;
    }

    /**
     * Returns the text with each non-overlapping match wrapped in the requested tags. Matches are
     * found on lowered copies when ignoreCase is set, then replaced left to right. Each later
     * index is shifted by how much the replacement grew. For example, "abcABC" with "bc" and
     * colour "#FF4545" finds 1 and 4. The first wrap is 22 + 2 + 7 = 31 chars, so index 4 moves to
     * 4 + 29 = 33.
     */
    private String replaceAll(String text, String pattern, String color, boolean underline, boolean italics, boolean ignoreCase) {
        if (pattern == null || pattern.length() <= 0) return text;
        StringBuilder sb = new StringBuilder(text);
        StringBuilder temp_text = new StringBuilder(ignoreCase ? text.toLowerCase(Locale.ROOT) : text);
        String temp_pattern = ignoreCase ? pattern.toLowerCase(Locale.ROOT) : pattern;
        List<Integer> indexes = new ArrayList<>(0);
        int result, start = 0;
        while ((result = temp_text.indexOf(temp_pattern, start)) != -1) {
            indexes.add(result);
            // The search resumes after each match, so overlapping hits are skipped: "aa" in "aaa"
            // is found only at 0.
            start = result + temp_pattern.length();
        }
        for (int i = 0; i < indexes.size(); i++) {
            // The wrapped slice is taken from sb, not from the lowered copy, so the text keeps its
            // original casing, for example "BC" stays uppercase.
            String lower_case_equivalent = String.format("%s%s%s%s%s%s%s", (color!=null?String.format("<font color='%s'>", color): ""), (underline?"<u>":""), (italics?"<i>":""), sb.substring(indexes.get(i), indexes.get(i) + temp_pattern.length()), (italics?"</i>":""), (underline?"</u>":""), (color!=null?"</font>":""));
            sb.replace(indexes.get(i), indexes.get(i) + temp_pattern.length(), lower_case_equivalent);
            for (int j = i + 1; j < indexes.size(); j++)
                indexes.set(j, indexes.get(j) + lower_case_equivalent.length() - pattern.length());
        }
        return sb.toString();
    }

}
