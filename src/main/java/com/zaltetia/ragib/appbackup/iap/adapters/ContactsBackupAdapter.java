/*
 * Lists contact backup files as rows. Each row shows the file name with the search key
 * highlighted, the file's size and last-modified time, a fixed contacts icon and an encryption
 * badge. replaceAll wraps every case-insensitive match in a red font tag, and Html.fromHtml
 * renders that markup. Marks are kept by position and switch the row between the selected and
 * plain backgrounds. The badge shows only when the container has an IV.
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
import com.zaltetia.ragib.appbackup.iap.models.ContactsBackupContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.GraphicUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ContactsBackupAdapter extends ArrayAdapter<ContactsBackupContainer> {

    public final SparseBooleanArray marked;
    /**
     * The text to highlight in file names. A null or empty key leaves names unchanged.
     */
    private final String search_key;
    public ContactsBackupAdapter(Context context, List<ContactsBackupContainer> objects, String search_key) {
        super(context, R.layout.other_backup_node, objects);
        this.search_key = search_key;
        marked = new SparseBooleanArray(0);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.other_backup_node, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.backup_icon = convertView.findViewById(R.id.backup_icn);
            viewHolder.backup_name = convertView.findViewById(R.id.backup_file_ttl);
            viewHolder.backup_metadatas = convertView.findViewById(R.id.backup_file_metadata_desc);
            viewHolder.encrypted_indicator = convertView.findViewById(R.id.encrypted_indicator);
            // The holder is cached on the row so recycled views skip the four lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ContactsBackupContainer item = getItem(position);
        // Highlights in red, with no underline or italics, matching regardless of case.
        viewHolder.backup_name.setText(Html.fromHtml(replaceAll(item.getSrc().getName(), search_key, "#FF4545", false, false, true)));
        // Shows the bold size text, then the file's last-modified time in the default locale.
        // FileUtils receives the localized file_too_large text as its second argument.
        viewHolder.backup_metadatas.setText(Html.fromHtml(String.format("<b>%s • </b>%s", FileUtils.getFileSizeStr(item.getSrc().length(), getContext().getString(R.string.file_too_large)), new SimpleDateFormat("EEE, MMM d, hh:mm aa ∙ yyyy", Locale.getDefault()).format(new Date(item.getSrc().lastModified())) )));
        viewHolder.backup_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.contacts_icon));
        // Visibility is set in both branches, so a recycled row never keeps another file's badge.
        if (item.getIv() != null) viewHolder.encrypted_indicator.setVisibility(View.VISIBLE);
        else viewHolder.encrypted_indicator.setVisibility(View.GONE);
        // Both branches set a background, so a previously marked recycled row is reset.
        if (marked.get(position)) convertView.setBackgroundColor(GraphicUtils.getAppropriateListNodeSelectedBG(getContext(), RunTimeDataStorage.preferenceHandler) );
        else convertView.setBackgroundResource(GraphicUtils.getAppropriateListNodeBG());

        return convertView;
    }

    @Nullable
    @Override
    public ContactsBackupContainer getItem(int position) {
        return super.getItem(position);
    }

    private static class ViewHolder {
        TextView backup_name, backup_metadatas;
        ImageView backup_icon, encrypted_indicator;
    }

    /**
     * Wraps each non-overlapping match of the pattern in font, underline and italic tags as
     * requested. It keeps the text's own letters and returns the text unchanged for a null or
     * empty pattern. For example, "xAbab" with "ab" finds 1 and 3. After the first 31-char wrap,
     * index 3 shifts by 29 to 32, and the second match is wrapped there.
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
            // Restarting after the whole match means overlapping occurrences are not counted: "aa"
            // in "aaaa" is found at 0 and 2 only.
            start = result + temp_pattern.length();
        }
        for (int i = 0; i < indexes.size(); i++) {
            String lower_case_equivalent = String.format("%s%s%s%s%s%s%s", (color!=null?String.format("<font color='%s'>", color): ""), (underline?"<u>":""), (italics?"<i>":""), sb.substring(indexes.get(i), indexes.get(i) + temp_pattern.length()), (italics?"</i>":""), (underline?"</u>":""), (color!=null?"</font>":""));
            sb.replace(indexes.get(i), indexes.get(i) + temp_pattern.length(), lower_case_equivalent);
            for (int j = i + 1; j < indexes.size(); j++)
                indexes.set(j, indexes.get(j) + lower_case_equivalent.length() - pattern.length());
        }
        return sb.toString();
    }

}
