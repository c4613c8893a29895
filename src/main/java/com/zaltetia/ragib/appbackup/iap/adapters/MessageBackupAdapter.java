/*
 * Turns message backup packs into rows of the other_backup_node layout. Each row shows the backup
 * file name with the search key highlighted, the conversation count and creation time, a fixed
 * message icon, and an indicator shown only for encrypted packs. replaceAll finds matches in a
 * lowercased copy of the name, then wraps slices of the untouched name in font tags for
 * Html.fromHtml. The public marked array, keyed by adapter position, chooses the selected
 * background on every bind.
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
import com.zaltetia.ragib.appbackup.iap.models.MessageBackupPackContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._static.GraphicUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageBackupAdapter extends ArrayAdapter<MessageBackupPackContainer>{
    private final String search_key;
    /**
     * Keyed by position and read on every bind. It is not final, so callers may swap in a new
     * array and then refresh.
     */
    public SparseBooleanArray marked;
    public MessageBackupAdapter(@NonNull Context context, @NonNull List<MessageBackupPackContainer> objects,String key) {
        super(context, R.layout.other_backup_node, objects);
        search_key=key;
        marked=new SparseBooleanArray(0);
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are looked up only when a row is first inflated; recycled rows reuse their tagged
        // holder.
        if (convertView==null){
            convertView= LayoutInflater.from(getContext()).inflate(R.layout.other_backup_node,parent,false);
            viewHolder=new ViewHolder();
            viewHolder.backup_icon=convertView.findViewById(R.id.backup_icn);
            viewHolder.backup_name=convertView.findViewById(R.id.backup_file_ttl);
            viewHolder.backup_metadatas=convertView.findViewById(R.id.backup_file_metadata_desc);
            viewHolder.encrypted_indicator=convertView.findViewById(R.id.encrypted_indicator);

            convertView.setTag(viewHolder);
        }else {
            viewHolder=(ViewHolder) convertView.getTag();
        }
        MessageBackupPackContainer archive_data=getItem(position);
        // Highlights the key in the file name in red, ignoring case.
        viewHolder.backup_name.setText(Html.fromHtml(replaceAll(archive_data.getSrc().getName(),search_key,"#FF4545",false,false,true)));
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat format=new SimpleDateFormat("EEE, MMM d, hh:mm aa \u2219 yyyy",Locale.getDefault());
        // Uses the singular string when the count is 1 or less, 0 included, and the plural
        // otherwise: 5 gives the conversations_str text. This is followed by the pack's timestamp.
        viewHolder.backup_metadatas.setText(Html.fromHtml(String.format(Locale.getDefault(),"<b>%d %s \u2022 </b>%s",archive_data.getConversationCount(),getContext().getString(archive_data.getConversationCount()<=1?R.string.conversation_str:R.string.conversations_str),format.format(new Date(archive_data.getTimeStamp())))));
        viewHolder.backup_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(),R.drawable.message_icon));
        // Visibility is set both ways so a recycled row does not keep the indicator of an
        // encrypted pack.
        if (archive_data.isEncrypted()) viewHolder.encrypted_indicator.setVisibility(View.VISIBLE);
        else viewHolder.encrypted_indicator.setVisibility(View.GONE);
        // Both branches set a background so recycled rows never keep another position's selection.
        if (marked.get(position)) convertView.setBackgroundColor(GraphicUtils.getAppropriateListNodeSelectedBG(getContext(), RunTimeDataStorage.preferenceHandler));
        else convertView.setBackgroundResource(GraphicUtils.getAppropriateListNodeBG());
        return convertView;
    }

    @Nullable
    @Override
    public MessageBackupPackContainer getItem(int position) {
        return super.getItem(position);
    }

    // Wraps every occurrence of search_key in data with the requested HTML formatting tags
    private String replaceAll(String data,String search_key,String font_color,boolean is_underlined,boolean is_italic,boolean is_case_insensitive){
        // A null or empty key returns the data unchanged.
        if (search_key==null||search_key.length()<=0)return data;
        StringBuilder string_builder=new StringBuilder(data);
        // The Locale.ROOT lowercased copy is only searched; the wrapped text is sliced from
        // string_builder, so it keeps the original case.
        StringBuilder editable_copy=new StringBuilder(is_case_insensitive?data.toLowerCase(Locale.ROOT):data);
        String to_be_found=is_case_insensitive?search_key.toLowerCase(Locale.ROOT):search_key;
        int missed_char_count=0;
        List<Integer> index_store=new ArrayList<>(0);
        while (true){
            // Searching resumes at the end of the previous match, so matches never overlap: "aa"
            // in "aaaa" yields 0 and 2.
            int index=editable_copy.indexOf(to_be_found,missed_char_count);
            if (index==-1) break;
            index_store.add(index);
            missed_char_count=index+to_be_found.length();
        }
        for (int index=0;index<index_store.size();index++){
            String formated=String.format("%s%s%s%s%s%s%s",
                    font_color==null?"":String.format("<font color='%s'>",font_color),
                    is_underlined?"<u>":"",
                    is_italic?"<i>":"",
                    string_builder.substring(index_store.get(index),(index_store.get(index)+to_be_found.length())),
                    is_italic?"</i>":"",
                    is_underlined?"</u>":"",
                    font_color==null?"":"</font>"
            );
            // A red font wrapper adds 29 characters, so for key "ab" in "abxab" the second match
            // moves from 3 to 32.
            string_builder.replace(index_store.get(index),(index_store.get(index)+to_be_found.length()),formated);
            // shift the remaining match positions by the length added through the tags
            for (int offset=index+1;offset<index_store.size();offset++) index_store.set(offset,index_store.get(offset)+formated.length()-search_key.length());
        }
        return string_builder.toString();
    }

    /**
     * Cached child views of one backup row, stored as its tag.
     */
    private static class ViewHolder{
        ImageView backup_icon;
        TextView backup_name;
        TextView backup_metadatas;
        ImageView encrypted_indicator;
    }
}
