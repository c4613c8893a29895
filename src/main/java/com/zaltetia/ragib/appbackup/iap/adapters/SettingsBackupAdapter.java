/*
 * Turns settings backup packs into rows of the other_backup_node layout. Each row shows the backup
 * file name with the search key highlighted, the OS version name for the SDK level recorded in the
 * pack, the pack's time, and a fixed icon. replaceAll locates matches in a lowercased copy of the
 * name, then wraps slices of the original name in font tags for Html.fromHtml. The public marked
 * array, keyed by adapter position, decides on every bind whether a row gets the selected
 * background.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.models.SettingsBackupPackContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._static.GraphicUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.OsBuildInfoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsBackupAdapter extends ArrayAdapter<SettingsBackupPackContainer> {
    private final String search_key;
    /**
     * Positions set to true are drawn as selected. It is keyed by position, so it matches only the
     * current list order; it starts empty.
     */
    public final SparseBooleanArray marked;
    public SettingsBackupAdapter(@NonNull Context context, @NonNull List<SettingsBackupPackContainer> objects,String key) {
        super(context, R.layout.other_backup_node, objects);
        search_key=key;
        marked=new SparseBooleanArray(0);
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder view_holder;
        // Only the icon, title and metadata views are cached; this adapter does not touch the
        // layout's encrypted indicator.
        if (convertView==null){
            convertView=LayoutInflater.from(getContext()).inflate(R.layout.other_backup_node,parent,false);
            view_holder=new ViewHolder();
            view_holder.backup_icon=convertView.findViewById(R.id.backup_icn);
            view_holder.backup_name=convertView.findViewById(R.id.backup_file_ttl);
            view_holder.backup_metadatas=convertView.findViewById(R.id.backup_file_metadata_desc);
            convertView.setTag(view_holder);
        }
        else view_holder=(ViewHolder) convertView.getTag();
        SettingsBackupPackContainer pack_container=getItem(position);
        // Highlights the key in the file name in red, ignoring case.
        view_holder.backup_name.setText(Html.fromHtml(replaceAll(pack_container.getSrc().getName(),search_key,"#FF4545",false,false,true)));
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat format=new SimpleDateFormat("EEE, MMM d, hh:mm aa \u2219 yyyy",Locale.getDefault());
        // A bold OS version name for the pack's recorded SDK level, a bullet, then weekday, month,
        // day, 12-hour time and year.
        view_holder.backup_metadatas.setText(Html.fromHtml(String.format("<b>%s \u2022 </b>%s", OsBuildInfoUtils.getOsVersionName(pack_container.getOsBuildSdkInt(),false),format.format(new Date(pack_container.getTimeStamp())))));
        // Every row gets the same call_icon drawable.
        view_holder.backup_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(),R.drawable.call_icon));
        // Both branches set a background so recycled rows never keep another position's selection.
        if (marked.get(position)) convertView.setBackgroundColor(GraphicUtils.getAppropriateListNodeSelectedBG(getContext(), RunTimeDataStorage.preferenceHandler));
        else convertView.setBackgroundResource(GraphicUtils.getAppropriateListNodeBG());
        return convertView;
    }

    @Nullable
    @Override
    public SettingsBackupPackContainer getItem(int position) {
        return super.getItem(position);
    }

    // Wraps every occurrence of search_key in data with the requested HTML formatting tags
    private String replaceAll(String data,String search_key,String font_color,boolean is_underlined,boolean is_italic,boolean is_case_insensitive){
        // A null or empty key returns the data unchanged.
        if (search_key==null||search_key.length()<=0)return data;
        StringBuilder string_builder=new StringBuilder(data);
        // The Locale.ROOT lowercased copy is only searched; the wrapped text comes from
        // string_builder, so it keeps its case.
        StringBuilder editable_copy=new StringBuilder(is_case_insensitive?data.toLowerCase(Locale.ROOT):data);
        String to_be_found=is_case_insensitive?search_key.toLowerCase(Locale.ROOT):search_key;
        int missed_char_count=0;
        List<Integer> index_store=new ArrayList<>(0);
        while (true){
            // Each search starts after the previous match, so matches never overlap: "aa" in
            // "aaaa" gives 0 and 2.
            int index=editable_copy.indexOf(to_be_found,missed_char_count);
            if (index==-1) break;
            index_store.add(index);
            missed_char_count=index+to_be_found.length();
        }
        for (int index=0;index<index_store.size();index++){
            // With only a font colour, the wrapper is "<font color='#FF4545'>" plus "</font>", 29
            // characters around the match.
            String formated=String.format("%s%s%s%s%s%s%s",
                    font_color==null?"":String.format("<font color='%s'>",font_color),
                    is_underlined?"<u>":"",
                    is_italic?"<i>":"",
                    string_builder.substring(index_store.get(index),(index_store.get(index)+to_be_found.length())),
                    is_italic?"</i>":"",
                    is_underlined?"</u>":"",
                    font_color==null?"":"</font>"
            );
            // For key "ab" in "abxab", matches 0 and 3 become 0 and 32 once the first wrapper is
            // inserted.
            string_builder.replace(index_store.get(index),(index_store.get(index)+to_be_found.length()),formated);
            // shift the remaining match positions by the length added through the tags
            for (int offset=index+1;offset<index_store.size();offset++) index_store.set(offset,index_store.get(offset)+formated.length()-search_key.length());
        }
        return string_builder.toString();
    }

    /**
     * Cached child views of one settings backup row, stored as its tag.
     */
    private static class ViewHolder{
        ImageView backup_icon;
        TextView backup_name;
        TextView backup_metadatas;
    }
}
