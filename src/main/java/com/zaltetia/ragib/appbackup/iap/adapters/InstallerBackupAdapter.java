/*
 * Turns a list of archived installer packages (SourceContainer) into rows of the app_list_node
 * layout. Each row shows the search key highlighted in the app name and package name, a version
 * line, file size and date, an icon, whether the package is installed and at which version, its
 * auto-backup status and its storage location. getView reuses rows through a ViewHolder kept in
 * each row's tag. replaceAll and indexOfMatch build the highlighted HTML that Html.fromHtml
 * renders. Selection lives in the public marked array, keyed by adapter position and read on every
 * bind, so callers change entries and then refresh the list.
 */
package com.zaltetia.ragib.appbackup.iap.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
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
import androidx.core.content.ContextCompat;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.enums.InstallerType;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.GraphicUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.OsBuildInfoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InstallerBackupAdapter extends ArrayAdapter<SourceContainer>{
    private final PackageManager pm;
    /**
     * Fixed at construction; when null or empty, replaceAll returns the text unchanged, so no row
     * is highlighted.
     */
    private final String search_key;
    /**
     * Positions set to true get the selected background. It is keyed by position, not by item, so
     * it only matches the list in its current order; it starts empty, so every position reads
     * false.
     */
    public final SparseBooleanArray marked;
    public InstallerBackupAdapter(@NonNull Context context, @NonNull List<SourceContainer> objects, String key) {
        super(context, R.layout.app_list_node, objects);
        search_key=key;
        // Kept for the installed-version lookup that runs on every bind.
        pm=context.getPackageManager();
        marked=new SparseBooleanArray(0);
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        // Child views are looked up only when a row is first inflated; a recycled row carries its
        // holder in its tag.
        if (convertView==null){
            convertView= LayoutInflater.from(getContext()).inflate(R.layout.app_list_node,parent,false);
            viewHolder=new ViewHolder();
            viewHolder.app_name=convertView.findViewById(R.id.app_name);
            viewHolder.version_name=convertView.findViewById(R.id.version_name);
            viewHolder.package_name=convertView.findViewById(R.id.package_name);
            viewHolder.installer_type_desc=convertView.findViewById(R.id.installer_type_desc);
            viewHolder.component_metadata=convertView.findViewById(R.id.component_metadata);
            viewHolder.app_icon=convertView.findViewById(R.id.app_icon);
            viewHolder.installed_indicator=convertView.findViewById(R.id.status_indicator_1);
            viewHolder.auto_backup_icon=convertView.findViewById(R.id.status_indicator_2);
            viewHolder.storage_icon=convertView.findViewById(R.id.status_indicator_4);
            convertView.setTag(viewHolder);
        }else {
            viewHolder=(ViewHolder) convertView.getTag();
        }
        SourceContainer archive_data=getItem(position);
        // Highlights case-insensitively in red. For example, key "cam" in "Camera" becomes "<font
        // color='#FF4545'>Cam</font>era", keeping the original capital.
        viewHolder.app_name.setText(Html.fromHtml(replaceAll(archive_data.getAppName(),search_key,"#FF4545",false,false,true)));
        viewHolder.package_name.setText(Html.fromHtml(replaceAll(archive_data.getPackageName(),search_key,"#FF4545",false,false,true)));
        // Produces "name (code)", then a bold bullet and the OS compatibility text built from the
        // archive's min and target SDK.
        viewHolder.version_name.setText(Html.fromHtml(
                String.format(Locale.getDefault(),
                        "%s (%d)<b> \u2219 %s</b>",
                        archive_data.getVersionName(),
                        archive_data.getVersionCode(),
                        OsBuildInfoUtils.getCompOSName(getContext(),archive_data.getMinSDK(),archive_data.getTargetSDK(),true)
                )
        ));
        // Any source type other than TYPE_APK is labelled SAPK.
        viewHolder.installer_type_desc.setText(archive_data.getSrcType()== InstallerType.TYPE_APK?"APK":"SAPK");
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("MMM dd, yyyy",Locale.getDefault());
        // Bold size of the source file, using a fallback string when it is too large, then its
        // last-modified time as abbreviated month, day and year.
        viewHolder.component_metadata.setText(Html.fromHtml(
                String.format("<b>%s \u2219 </b>%s",
                        FileUtils.getFileSizeStr(archive_data.getSrc().length(),getContext().getString(R.string.file_too_large)),
                        simpleDateFormat.format(new Date(archive_data.getSrc().lastModified()))
                )
        ));
        // The placeholder is tinted green. The real icon clears the filter because a recycled row
        // may still carry the tint from a previous row.
        if (archive_data.getAppIcon()==null){
            viewHolder.app_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(),R.drawable.android_head_icon));
            viewHolder.app_icon.setColorFilter(ContextCompat.getColor(getContext(),R.color.android_green));
        }
        else {
            viewHolder.app_icon.setImageDrawable(archive_data.getAppIcon());
            viewHolder.app_icon.setColorFilter(null);
        }
        // -1 means the package is not installed on this device.
        int installed_version_code=getInstalledVersionCode(pm,archive_data.getPackageName());
        if (installed_version_code==-1){
            viewHolder.installed_indicator.setImageDrawable(AppCompatResources.getDrawable(getContext(),R.drawable.delete_icon));
            viewHolder.installed_indicator.setColorFilter(ContextCompat.getColor(getContext(),R.color.gentle_red));
        }
        else {
            viewHolder.installed_indicator.setImageDrawable(AppCompatResources.getDrawable(getContext(),R.drawable.doule_tick_icon));
            // Gray when the installed version code equals the archived one; red for any
            // difference, higher or lower.
            viewHolder.installed_indicator.setColorFilter(ContextCompat.getColor(getContext(),installed_version_code==archive_data.getVersionCode()?R.color.mid_intensity_gray:R.color.gentle_red));
        }
        // Setting null clears the icon so a recycled row does not keep the auto-backup mark of a
        // previous package.
        viewHolder.auto_backup_icon.setImageDrawable(RunTimeDataStorage.apk_auto_backup_map.contains(archive_data.getPackageName())? AppCompatResources.getDrawable(getContext(),R.drawable.auto_backup_icon):null);
        // Device icon when the source path starts with the primary external storage directory,
        // SD-card icon otherwise.
        viewHolder.storage_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(),archive_data.getSrc().getPath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())? R.drawable.device_icon: R.drawable.sd_card_icon));
        viewHolder.storage_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(),!(archive_data.getSrc().getPath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))? R.drawable.sd_card_icon: R.drawable.device_icon));
        // Both branches set a background so recycled rows never keep another position's selection.
        if (marked.get(position)){
            convertView.setBackgroundColor(GraphicUtils.getAppropriateListNodeSelectedBG(getContext(), RunTimeDataStorage.preferenceHandler));
        }
        else {
            convertView.setBackgroundResource(GraphicUtils.getAppropriateListNodeBG());
        }
        return convertView;
    }

    @Nullable
    @Override
    public SourceContainer getItem(int position) {
        return super.getItem(position);
    }

    /**
     * getPackageInfo throws when the package is not installed; the exception is caught, pi stays
     * null and the method returns -1.
     */
    private int getInstalledVersionCode(PackageManager pm,String appPackageName) {
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(appPackageName, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi==null?-1:pi.versionCode;
    }

    // Wraps every occurrence of search_key in data with the requested HTML formatting tags
    private String replaceAll(String data,String search_key,String font_color,boolean is_underlined,boolean is_italic,boolean is_case_insensitive){
        // A null or empty key returns the data unchanged.
        if (search_key==null||search_key.length()<=0)return data;
        StringBuilder string_builder=new StringBuilder(data);
        // Matches are compared character by character in the original, ignoring case if asked, so
        // match indices fit the original and highlighted text keeps its own case.
        int missed_char_count=0;
        // Collects every match start first. Searching resumes after each match's end, so matches
        // never overlap: "aa" in "aaaa" gives 0 and 2.
        List<Integer> index_store=new ArrayList<>(0);
        while (true){
            int index=indexOfMatch(data,search_key,missed_char_count,is_case_insensitive);
            if (index==-1) break;
            index_store.add(index);
            missed_char_count=index+search_key.length();
        }
        // Replaces matches left to right. Each slice comes from the builder, so the text inside
        // the tags keeps its original case.
        for (int index=0;index<index_store.size();index++){
            String formated=String.format("%s%s%s%s%s%s%s",
                    font_color==null?"":String.format("<font color='%s'>",font_color),
                    is_underlined?"<u>":"",
                    is_italic?"<i>":"",
                    string_builder.substring(index_store.get(index),(index_store.get(index)+search_key.length())),
                    is_italic?"</i>":"",
                    is_underlined?"</u>":"",
                    font_color==null?"":"</font>"
            );
            // With only a font colour set, the tags add 29 characters. For key "ab" in "abxab",
            // indices 0 and 3 become 0 and 32 after the first replacement.
            string_builder.replace(index_store.get(index),(index_store.get(index)+search_key.length()),formated);
            // shift the remaining match positions by the length added through the tags
            for (int offset=index+1;offset<index_store.size();offset++) index_store.set(offset,index_store.get(offset)+formated.length()-search_key.length());
        }
        return string_builder.toString();
    }

    /**
     * Tries each start from "from" up to the last position where the key still fits, comparing
     * with regionMatches and ignoring case if asked. Returns -1 when nothing matches or the key is
     * longer than the remaining text.
     */
    private static int indexOfMatch(String data,String key,int from,boolean ignore_case){
        for (int i=from;i<=data.length()-key.length();i++){
            if (data.regionMatches(ignore_case,i,key,0,key.length())) return i;
        }
        return -1;
    }

    /**
     * Cached child views of one row, stored as that row's tag.
     */
    private static class ViewHolder{
        TextView app_name;
        TextView version_name;
        TextView package_name;
        TextView installer_type_desc;
        TextView component_metadata;
        ImageView app_icon;
        ImageView installed_indicator;
        ImageView auto_backup_icon;
        ImageView storage_icon;
    }
}
