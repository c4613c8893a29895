/*
 * Binds backup pack entries to list rows, reusing one row layout per item. getView inflates a row
 * or takes a recycled one, and caches its child views in a ViewHolder stored as the row's tag. It
 * then fills in the name and package, with search matches highlighted by replaceAll, plus version,
 * installer kind, and the size and date of the pack's source file. It also sets status icons from
 * the package manager, the auto backup maps in RunTimeDataStorage and the pack's own flags. The
 * public marked array, keyed by list position, picks each row's background when the row is next
 * bound.
 */
package com.zaltetia.ragib.appbackup.iap.adapters;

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
import com.zaltetia.ragib.appbackup.iap.enums.DataPackType;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.GraphicUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataBundleAdapter extends ArrayAdapter<DataPackContainer> {

    /**
     * Holds the row's child views so findViewById runs only when a row is first inflated; the
     * holder lives in the row view's tag.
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
        ImageView encryption_status_indicator;
        ImageView storage_icon;
    }

    private final PackageManager pm;
    private final String search_key;
    /**
     * Marked state per list position, not per item; a position with no entry reads as false, so
     * every row starts unmarked.
     */
    public SparseBooleanArray marked;

    /**
     * A null or empty search_key turns highlighting off, because replaceAll then returns its input
     * unchanged.
     */
    public DataBundleAdapter(Context context, List<DataPackContainer> packInfoList, String search_key){
        super(context, R.layout.app_list_node, packInfoList);
        this.search_key = search_key;
        pm = context.getPackageManager();
        marked = new SparseBooleanArray(0);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        ViewHolder vh;
        // A recycled row already carries its holder, so only fresh inflations need the lookups;
        // every field below is rewritten because a recycled row still shows the previous item's
        // content.
        if(view == null){
            view = LayoutInflater.from(getContext()).inflate(R.layout.app_list_node, parent, false);
            vh = new ViewHolder();
            vh.app_name = view.findViewById(R.id.app_name);
            vh.version_name = view.findViewById(R.id.version_name);
            vh.package_name = view.findViewById(R.id.package_name);
            vh.installer_type_desc = view.findViewById(R.id.installer_type_desc);
            vh.component_metadata = view.findViewById(R.id.component_metadata);
            vh.app_icon = view.findViewById(R.id.app_icon);
            vh.installed_indicator = view.findViewById(R.id.status_indicator_1);
            vh.auto_backup_icon = view.findViewById(R.id.status_indicator_2);
            vh.encryption_status_indicator = view.findViewById(R.id.status_indicator_3);
            vh.storage_icon = view.findViewById(R.id.status_indicator_4);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        DataPackContainer container = getItem(position);
        // Matches of search_key are found case-insensitively, wrapped in a red font tag, and
        // rendered by Html.fromHtml.
        vh.app_name.setText(Html.fromHtml(replaceAll(container.getName(), search_key, "#FF4545", false, false, true)));
        vh.package_name.setText(Html.fromHtml(replaceAll(container.getPackageName(), search_key, "#FF4545", false, false, true)));
        // With an installer this shows the version name and code, e.g. "2.1 (42)"; without one it
        // shows a fixed string resource.
        vh.version_name.setText(container.containsInstaller() ?
                String.format(Locale.getDefault(), "%s (%d)", container.getVersionName(), container.getVersionCode())
                :
                getContext().getString(R.string.installer_unavailable_str));
        // No installer gives "N/A"; otherwise a split package gives "SAPK" and a single one "APK".
        vh.installer_type_desc.setText(container.containsInstaller() ? container.isSplitPkg() ? "SAPK" : "APK" : "N/A");
        // Size and date both come from the pack's source file: its length is formatted by
        // FileUtils with a fallback string, and lastModified is shown as abbreviated month,
        // two-digit day and four-digit year in the device locale.
        vh.component_metadata.setText(Html.fromHtml(String.format("<b>%s ∙ </b>%s",
                FileUtils.getFileSizeStr(container.getSrc().length(), getContext().getString(R.string.file_too_large)),
                new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                        .format(new Date(container.getSrc().lastModified())))));
        // Set the app icon
        if(container.getAppIcon() == null) {
            // With no app icon, a generic drawable is tinted green; the else branch clears the
            // filter so a recycled row does not keep that tint on a real icon.
            vh.app_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.android_head_icon));
            vh.app_icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.android_green));
        } else {
            vh.app_icon.setImageDrawable(container.getAppIcon());
            vh.app_icon.setColorFilter(null);
        }
        // Installed status indicator
        final int installed_pkg_version_code = getInstalledVersionCode(pm, container.getPackageName());
        // -1 means getPackageInfo failed, which is taken as not installed and shown with a red
        // delete icon.
        if(installed_pkg_version_code == -1) {
            vh.installed_indicator.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.delete_icon));
            vh.installed_indicator.setColorFilter(ContextCompat.getColor(getContext(), R.color.gentle_red));
        }
        else {
            vh.installed_indicator.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.doule_tick_icon));
            // An installed package gets a double tick, gray when the installed version code equals
            // the pack's and red when it differs in either direction.
            vh.installed_indicator.setColorFilter(ContextCompat.getColor(getContext(),
                    installed_pkg_version_code == container.getVersionCode() ? R.color.mid_intensity_gray : R.color.gentle_red));
        }
        // Auto backup icon
        // Can be ext_data auto backup or full data auto backup
        if(container.getDataPackType() == DataPackType.TYPE_EXTERNAL_DATA)
            vh.auto_backup_icon.setImageDrawable(RunTimeDataStorage.ext_data_auto_backup_map.contains(container.getPackageName())
                    ? AppCompatResources.getDrawable(getContext(), R.drawable.auto_backup_icon) : null);
        else
            vh.auto_backup_icon.setImageDrawable(RunTimeDataStorage.full_data_auto_backup_map.contains(container.getPackageName())
                    ? AppCompatResources.getDrawable(getContext(), R.drawable.auto_backup_icon) : null);
        // Set storage indicator icon
        vh.storage_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(),
                container.getSrc().getPath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) ?
                        R.drawable.device_icon : R.drawable.sd_card_icon));
        // Setting a null drawable here, and for the auto backup icon above, empties the view so a
        // recycled row never keeps another item's icon.
        vh.encryption_status_indicator.setImageDrawable(container.isEncrypted() ? AppCompatResources.getDrawable(getContext(), R.drawable.locked_icon) : null);
        // Set the background color according to row marked status
        if(marked.get(position))
            view.setBackgroundColor(GraphicUtils.getAppropriateListNodeSelectedBG(getContext(), RunTimeDataStorage.preferenceHandler));
        else
            view.setBackgroundResource(GraphicUtils.getAppropriateListNodeBG());
        return view;
    }

    @Nullable
    @Override
    public DataPackContainer getItem(int position) {
        return super.getItem(position);
    }

    /**
     * Returns the installed versionCode of pkgName, or -1 when the lookup throws, as it does for a
     * package that is not installed; the exception is printed and not rethrown.
     */
    private int getInstalledVersionCode(@NonNull PackageManager manager, String pkgName) {
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(pkgName, 0);
        }
        catch (Exception e) { e.printStackTrace(); }
        return info == null ? -1 : info.versionCode;
    }

    /**
     * Wraps every non-overlapping match of select in the optional font, underline and italic tags
     * and returns the result. Matching runs on a lowercased copy when ignore_case is set, but the
     * wrapped text is copied from the original, so its case is kept. Example: input "App", select
     * "p", color "#FF4545" finds positions 1 and 2. The first wrap adds 29 characters (22 for the
     * opening tag and 7 for the closing one), which moves the second match to 31. The result is
     * "A<font color='#FF4545'>p</font><font color='#FF4545'>p</font>".
     */
    private String replaceAll(@NonNull String input, String select, String color, boolean underlined, boolean italic, boolean ignore_case){
        // Besides skipping the work, this guard stops an endless loop, since an empty select would
        // match at the same offset every time and offset would never advance.
        if(select == null || select.length() <= 0) return input;
        StringBuilder builder = new StringBuilder(input);
        if(ignore_case) input = input.toLowerCase(Locale.ROOT);
        StringBuilder check = new StringBuilder(input);
        if(ignore_case) select = select.toLowerCase(Locale.ROOT);
        List<Integer> positions = new ArrayList<>(0);
        int offset = 0;
        // offset jumps past each match, so matches never overlap: "aaa" searched for "aa" yields
        // only position 0.
        while(offset < check.length()) {
            int index = check.indexOf(select, offset);
            if(index == -1) break;
            positions.add(index);
            offset = index + select.length();
        }
        int diff = 0;
        int g = 0;
        // Positions were found in the unmodified text, so after each replacement every later
        // position is pushed forward by that replacement's growth; diff is reset because earlier
        // growth has already been added to the positions that remain.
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
