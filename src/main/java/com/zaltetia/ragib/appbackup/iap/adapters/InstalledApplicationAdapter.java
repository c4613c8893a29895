/*
 * Binds installed packages to the same row layout the backup list uses, with child views cached in
 * a NodeHolder tag. Each row shows the name and package with search matches highlighted, the
 * version with an OS range built from min and target SDK, and APK or SAPK according to split
 * names. It also shows the total source size and last update date, followed by a backup-state note
 * drawn from the three backup databases in RunTimeDataStorage. Status icons mark disabled apps,
 * auto backup in any of the three maps, updated system apps and storage type. The public marked
 * array picks the background for each position.
 */
package com.zaltetia.ragib.appbackup.iap.adapters;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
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
import com.zaltetia.ragib.appbackup.iap.models.BackupDatabaseEntry;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.GraphicUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.OsBuildInfoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InstalledApplicationAdapter extends ArrayAdapter<InstalledPackageInfo> {

    /**
     * Holds the row's child views; the status_indicator slots are reused here for the disabled,
     * auto backup, updated and storage icons.
     */
    private static class NodeHolder{
        TextView app_name;
        TextView version_name;
        TextView package_name;
        TextView installer_type_desc;
        TextView component_metadata;
        ImageView app_icon;
        ImageView disable_status;
        ImageView auto_backup_icon;
        ImageView updated_system_app_indicator;
        ImageView storage_icon;
    }

    private final String highlight_text;
    /**
     * Marked state per list position; a missing entry reads as false, so rows start unmarked.
     */
    public SparseBooleanArray marked;

    /**
     * highlight_text may be null or empty, which makes replaceAll return names unchanged.
     */
    public InstalledApplicationAdapter(Activity activity, List<InstalledPackageInfo> installedPackageInfos, String highlight_text){
        super(activity, R.layout.app_list_node, installedPackageInfos);
        this.highlight_text = highlight_text;
        marked = new SparseBooleanArray(0);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View view, @NonNull ViewGroup parent) {
        NodeHolder nodeHolder;
        // Only fresh inflations need the lookups; all fields are reset below, and null drawables
        // empty icons a recycled row may still show.
        if(view == null){
            view = LayoutInflater.from(getContext()).inflate(R.layout.app_list_node, parent, false);
            nodeHolder = new NodeHolder();
            nodeHolder.app_name = view.findViewById(R.id.app_name);
            nodeHolder.version_name = view.findViewById(R.id.version_name);
            nodeHolder.package_name = view.findViewById(R.id.package_name);
            nodeHolder.installer_type_desc = view.findViewById(R.id.installer_type_desc);
            nodeHolder.component_metadata = view.findViewById(R.id.component_metadata);
            nodeHolder.app_icon = view.findViewById(R.id.app_icon);
            nodeHolder.disable_status = view.findViewById(R.id.status_indicator_1);
            nodeHolder.auto_backup_icon = view.findViewById(R.id.status_indicator_2);
            nodeHolder.updated_system_app_indicator = view.findViewById(R.id.status_indicator_3);
            nodeHolder.storage_icon = view.findViewById(R.id.status_indicator_4);
            view.setTag(nodeHolder);
        } else {
            nodeHolder = (NodeHolder) view.getTag();
        }
        final InstalledPackageInfo info = getItem(position);
        // Set the application name and highlight according to the given text
        nodeHolder.app_name.setText(Html.fromHtml(replaceAll(info.getAppName(), highlight_text, "#FF4545", false, false, true)));
        nodeHolder.package_name.setText(Html.fromHtml(replaceAll(info.getPackageName(), highlight_text, "#FF4545", false, false, true)));
        // Renders e.g. "1.4 (14)" followed by a bold OS description from OsBuildInfoUtils for the
        // min and target SDK.
        nodeHolder.version_name.setText(Html.fromHtml(String.format(Locale.getDefault(), "%s (%d)<b> ∙ %s</b>",
                info.getVersionName(),
                info.getVersionCode(),
                OsBuildInfoUtils.getCompOSName(getContext(), info.getMinSDK(), info.getTargetSDK(), true))));
        // A non-null splitNames means the package is installed as split APKs, so it is labelled
        // "SAPK".
        nodeHolder.installer_type_desc.setText(info.getPackageInfo().splitNames != null ? "SAPK" : "APK");
        // File metadata
        nodeHolder.component_metadata.setText(Html.fromHtml(String.format("<b>%s ∙ </b>%s%s",
                FileUtils.getFileSizeStr(info.getTotalSrcSize(), getContext().getString(R.string.file_too_large)),
                new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                        .format(new Date(info.getLastUpdateTime())),
                getApplicationStateMetadata(info))));
        // Set the app icon
        if(info.getAppIcon() == null) {
            // With no app icon, a generic drawable is tinted green; the else branch clears the
            // filter so a reused row loses that tint.
            nodeHolder.app_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.android_head_icon));
            nodeHolder.app_icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.android_green));
        } else {
            nodeHolder.app_icon.setImageDrawable(info.getAppIcon());
            nodeHolder.app_icon.setColorFilter(null);
        }
        // Disabled app feat
        nodeHolder.disable_status.setImageDrawable(!info.getPackageInfo().applicationInfo.enabled ?
                AppCompatResources.getDrawable(getContext(), R.drawable.disable_icon) : null);
        // Auto backup feat
        nodeHolder.auto_backup_icon.setImageDrawable(RunTimeDataStorage.apk_auto_backup_map.contains(info.getPackageName()) ||
                RunTimeDataStorage.ext_data_auto_backup_map.contains(info.getPackageName()) ||
                RunTimeDataStorage.full_data_auto_backup_map.contains(info.getPackageName()) ?
                AppCompatResources.getDrawable(getContext(), R.drawable.auto_backup_icon)
                :
                null);
        // Updated system app
        nodeHolder.updated_system_app_indicator.setImageDrawable((info.getPackageInfo().applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ?
                AppCompatResources.getDrawable(getContext(), R.drawable.updated_icon) : null);
        // Set storage type indicator image
        nodeHolder.storage_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), getStorageTypeIndicatorImage(info)));
        // Set the background color according to row marked status
        if(marked.get(position))
            view.setBackgroundColor(GraphicUtils.getAppropriateListNodeSelectedBG(getContext(), RunTimeDataStorage.preferenceHandler));
        else
            view.setBackgroundResource(GraphicUtils.getAppropriateListNodeBG());
        return view;
    }

    @Nullable
    @Override
    public InstalledPackageInfo getItem(int position) {
        return super.getItem(position);
    }

    /**
     * FLAG_SYSTEM is tested first, so a system app shows the gear even if FLAG_EXTERNAL_STORAGE is
     * also set; apps with neither flag show the device icon.
     */
    private int getStorageTypeIndicatorImage(@NonNull InstalledPackageInfo info){
        return (info.getPackageInfo().applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM) != 0 ?
                R.drawable.system_gear_icon :
                (info.getPackageInfo().applicationInfo.flags&ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0 ?
                R.drawable.sd_card_icon :
                R.drawable.device_icon;
    }

    /**
     * Takes the latest entry for the package in the installer, external data and full data backup
     * databases and finds the highest versionCode among them. It returns an HTML fragment placed
     * after the date: a bold help string when no backup counts, bold red action_required when the
     * installed version is newer than all of them, and an empty string otherwise.
     */
    private String getApplicationStateMetadata(@NonNull InstalledPackageInfo info){
        final BackupDatabaseEntry apk_backup_entry = RunTimeDataStorage.installer_backup_database.getLatestVersionCodeEntry(info.getPackageName());
        final BackupDatabaseEntry ext_data_backup_entry = RunTimeDataStorage.ext_data_backup_database.getLatestVersionCodeEntry(info.getPackageName());
        final BackupDatabaseEntry full_data_backup_entry = RunTimeDataStorage.full_data_backup_database.getLatestVersionCodeEntry(info.getPackageName());
        // Calculate the max versionCode
        int max_version = apk_backup_entry != null ? apk_backup_entry.getVersionCode() : -1;
        // A data entry with versionCode 0 or less leaves max_version unchanged, because the
        // ternary substitutes the current maximum; the installer entry is used as is, so an
        // installer version of 0 still counts as a backup.
        if(ext_data_backup_entry != null)
            max_version = Math.max(
                    max_version,
                    ext_data_backup_entry.getVersionCode() > 0 ? ext_data_backup_entry.getVersionCode() : max_version
            );
        if(full_data_backup_entry != null)
            max_version = Math.max(
                    max_version,
                    full_data_backup_entry.getVersionCode() > 0 ? full_data_backup_entry.getVersionCode() : max_version
            );
        // Example: installer 10, external 12, full 15 give 15, so installed 16 shows
        // action_required and installed 15 shows nothing; with only an external entry at version
        // 0, max stays -1 and the no-backup text appears.
        return max_version == -1 ?
                String.format("<b> ∙ %s</b>",
                        getContext().getString(R.string.help_ttl_15))
                :
                info.getVersionCode() > max_version ?
                        String.format("<b> ∙ <font color=\"#DB3236\">%s</font></b>", getContext().getString(R.string.action_required))
                        :
                        "";
    }

    /**
     * Wraps each non-overlapping match of select in the chosen tags, matching on a lowercased copy
     * when ignore_case is set while copying the original text into the tags. A null or empty
     * select returns input unchanged, which also keeps the search loop from spinning at one offset
     * forever.
     */
    private String replaceAll(@NonNull String input, String select, String color, boolean underlined, boolean italic, boolean ignore_case){
        if(select == null || select.length() <= 0) return input;
        StringBuilder builder = new StringBuilder(input);
        if(ignore_case) input = input.toLowerCase(Locale.ROOT);
        StringBuilder check = new StringBuilder(input);
        if(ignore_case) select = select.toLowerCase(Locale.ROOT);
        List<Integer> positions = new ArrayList<>(0);
        int offset = 0;
        // Jumping offset past each match keeps matches from overlapping: "aaa" searched for "aa"
        // gives only position 0.
        while(offset < check.length()) {
            int index = check.indexOf(select, offset);
            if(index == -1) break;
            positions.add(index);
            offset = index + select.length();
        }
        int diff = 0;
        int g = 0;
        // Each replacement lengthens builder, so later positions, found in the unmodified text,
        // are shifted by that growth. For "App" and "p" the red font wrap adds 29 characters,
        // which moves the second match from 2 to 31.
        while(g < positions.size()) {
            String v = String.format("%s%s%s%s%s%s%s",
                    color != null ? String.format("<font color='%s'>", color) : "",
                    underlined ? "<u>" : "",
                    italic ? "<i>" : "",
                    builder.substring(positions.get(g), positions.get(g)+select.length()),
                    italic ? "</i>" : "",
                    underlined ? "</u>" : "",
                    color != null ? "</font>" : ""
            );
            builder.replace(positions.get(g), positions.get(g)+select.length(), v);
            diff += v.length()-select.length();
            // The positions of the following matches are shifted by the inserted markup
            g++;
            for(int j = g; j < positions.size(); j++)
                positions.set(j, positions.get(j)+diff);
            diff = 0;
        }
        positions.clear();
        return builder.toString();
    }
}
