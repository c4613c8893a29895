/*
 * Shows a full-screen, swipeable onboarding guide whose pages are built in code and handed to a
 * pager adapter, with a tab strip acting as the page indicator. onCreate picks a style from the
 * stored theme id, inflates the layout and then runs data setup, view lookup and page building in
 * that order, because the later steps read the skip flag and the package manager set by the first.
 * One page is a live, color-coded sample of list rows built from this app's own package and APK
 * file. The back key is ignored, so the guide closes only through the Next button on the last page
 * or, when allowed, the Skip button.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.GuidePagerAdapter;
import com.zaltetia.ragib.appbackup.iap.models.GuideNode;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.OsBuildInfoUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GuideActivity extends AppCompatActivity{
    private ViewPager mPager;
    private GuidePagerAdapter pagerAdapter;
    private TabLayout counter_tab;
    private Button next_guide, skip_guide;
    /**
     * True only when the launching intent carried the "updated" extra as true; it decides whether
     * the Skip button stays visible.
     */
    private boolean can_skip = false;
    private LinearLayout additional_view_holder;

    private PackageManager packageManager;
    private AttributeResolver themeResolver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set on the window before the content view is inflated, so the
        // layout is measured without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The theme must be applied before setContentView below, otherwise the inflated views keep
        // the manifest theme. Ids 1 to 3 are fixed styles, 4 to 7 follow the system night mode and
        // any other value, including the default 0, falls back to the light style.
        switch (RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false)) {
            case 1:
                setTheme(R.style.BlackWhiteNoActionBar);
                break;
            case 2:
                setTheme(R.style.DarkNoActionBar);
                break;
            case 3:
                setTheme(R.style.DeepDarkNoActionBar);
                break;
            case 4: {
                // The night-mode bits of uiMode equal UI_MODE_NIGHT_YES only while the system is
                // in dark mode; for example with theme id 5 and dark mode on, DeepDarkNoActionBar
                // is chosen, otherwise AppThemeNoActionBar.
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeNoActionBar);
                else setTheme(R.style.DarkNoActionBar);
                break;
            }
            case 5: {
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeNoActionBar);
                else setTheme(R.style.DeepDarkNoActionBar);
                break;
            }
            case 6: {
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteNoActionBar);
                else setTheme(R.style.DarkNoActionBar);
                break;
            }
            case 7: {
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteNoActionBar);
                else setTheme(R.style.DeepDarkNoActionBar);
                break;
            }
            default:
                setTheme(R.style.AppThemeNoActionBar);
        }
        setContentView(R.layout.activity_guide);
        initialize();
    }

    /**
     * Order matters: initializeActivityData fills can_skip and packageManager, which
     * initializeUIComponents reads for the Skip button and getListCellDetailsView reads while the
     * pages are built.
     */
    private void initialize(){
        initializeActivityData();
        initializeUIComponents();
        initializeUIComponentsData();
    }

    private void initializeActivityData(){
        // A missing extra yields false, which hides the Skip button further down.
        can_skip = getIntent().getBooleanExtra("updated", false);
        packageManager = getApplicationContext().getPackageManager();
        themeResolver = new AttributeResolver(this);
        try {
            // Records the running app's versionCode under this preference key each time the guide
            // opens; if the own package cannot be looked up the exception is only logged and
            // nothing is stored.
            RunTimeDataStorage.preferenceHandler.putInt("guide_activity_preview_data", packageManager.getPackageInfo(getPackageName(), 0).versionCode);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initializeUIComponents(){
        mPager = findViewById(R.id.pager);
        counter_tab = findViewById(R.id.counter_tab);
        next_guide = findViewById(R.id.next_guide);
        skip_guide = findViewById(R.id.skip_guide);
        skip_guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        next_guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page Next closes the guide; on any other page it moves the pager
                // forward by exactly one page.
                if(mPager.getCurrentItem() == pagerAdapter.getCount()-1) finish();
                else mPager.setCurrentItem(mPager.getCurrentItem()+1);
            }
        });
        counter_tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Because the tab strip is bound to the pager, selecting a tab changes the pager
                // page, so the button reads Finish only while the last page (index count minus
                // one) is showing and Next otherwise.
                if(mPager.getCurrentItem() == pagerAdapter.getCount()-1) next_guide.setText(R.string.finish_str);
                else next_guide.setText(R.string.next_STR);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Hidden with GONE rather than INVISIBLE, so the Skip button takes no space in the layout.
        if(!can_skip) skip_guide.setVisibility(View.GONE);
    }

    private void initializeUIComponentsData(){
        // Pages appear in the order they are added here. Each node gets either a text, which may
        // hold HTML markup as in the definitions page, or a ready view with null text, plus a
        // drawable id.
        List<GuideNode> guideNodes = new ArrayList<>(0);
        guideNodes.add(new GuideNode(getString(R.string.guide_tt_1), getString(R.string.guide_desc_1), null, R.drawable.tap_icon));
        guideNodes.add(new GuideNode(getString(R.string.guide_ttl_2), getString(R.string.guide_desc_2), null, R.drawable.long_tap_icon));
        guideNodes.add(new GuideNode(getString(R.string.guide_ttl_7), getString(R.string.guide_desc_7), null, R.drawable.swipe_down_icon));
        // This page shows the color-coded sample built by getListCellDetailsView instead of text,
        // and its title is a fixed English string rather than a resource.
        guideNodes.add(new GuideNode("Get familiar with list components", null, getListCellDetailsView(), R.drawable.side_nav_menu_icon));
        // Five labelled sections are joined into one HTML string: each has an underlined bold
        // heading, a small-text body and blank lines between sections.
        guideNodes.add(new GuideNode(getString(R.string.guide_ttl_3), "<u><b>"+getString(R.string.apk_str)+"</b></u><br><small>"+getString(R.string.guide_dest_3_1)+"</small><br>"+"<br><br>"+"<u><b>SAPK</b></u><br><small><br>"+getString(R.string.guide_desc_3_2)+"</small><br>"+"<br><br>"+"<u><b>"+getString(R.string.ext_data_small)+"</b></u><br><small><br>"+getString(R.string.guide_desc_3_3)+"</small><br>"+"<br><br>"+"<u><b>"+getString(R.string.internal_data_small)+"</b></u><br><small><br>"+getString(R.string.guide_desc_3_4)+"</small><br>"+"<br><br>"+"<u><b>"+getString(R.string.comp_data)+"</b></u><br><small>"+getString(R.string.guide_desc_3_5)+"</small><br>", null, R.drawable.defining_icon));
        guideNodes.add(new GuideNode(getString(R.string.guide_ttl_4), getString(R.string.guide_desc_4), null, R.drawable.sapk_file_icon));
        // Inflated with no parent, so the help layout's root layout params are not applied until
        // the pager attaches it.
        guideNodes.add(new GuideNode(getString(R.string.guide_ttl_5), null, getLayoutInflater().inflate(R.layout.help_layout, null, false), R.drawable.meaning_icon));
        guideNodes.add(new GuideNode(getString(R.string.guide_ttl_8), getString(R.string.guide_desc_8)+"<br><br>"+getString(R.string.storage_selector_helper_str_3)+"<br><br>"+getString(R.string.guide_dsc_8_1), null, R.drawable.info_icon));
        guideNodes.add(new GuideNode(getString(R.string.guide_ttl_6), getString(R.string.guide_desc_6), null, R.drawable.support_icon));

        pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager(), 0, guideNodes);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(pagerAdapter);
        // Passing true makes the tab strip rebuild its tabs whenever the adapter's data changes,
        // giving one tab per guide page.
        counter_tab.setupWithViewPager(mPager, true);
    }

    /**
     * Left empty so the back key does nothing while the guide is open.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Builds the sample view in three blocks: an installed-app row filled from this app's own
     * PackageInfo, a backup row filled from this app's own APK file, and a fixed backup-file row.
     * Matching elements in the two app rows get the same highlight color, for example both icons
     * red and both app names cyan. If a lookup fails, that block is skipped and its views keep the
     * layout defaults.
     */
    private View getListCellDetailsView(){
        View colorCodedView = getLayoutInflater().inflate(R.layout.app_list_node_help_layout, null, false);
        InstalledPackageInfo installedPackageInfo = null;
        try {
            // A NameNotFoundException is only logged and leaves installedPackageInfo null, which
            // skips the whole installed-row block below.
            installedPackageInfo = new InstalledPackageInfo(this, packageManager, packageManager.getPackageInfo(getPackageName(), 0));
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (installedPackageInfo != null) {
            ImageView appIcon = colorCodedView.findViewById(R.id.installed_app_icon);
            TextView installerTypeDesc = colorCodedView.findViewById(R.id.installed_installer_type_desc);
            TextView appName = colorCodedView.findViewById(R.id.installed_app_name);
            TextView packageName = colorCodedView.findViewById(R.id.installed_package_name);
            TextView versionName = colorCodedView.findViewById(R.id.installed_version_name);
            TextView componentMetadata = colorCodedView.findViewById(R.id.installed_component_metadata);
            ImageView disableStatus = colorCodedView.findViewById(R.id.installed_disable_status);
            ImageView autoBackupIcon = colorCodedView.findViewById(R.id.installed_auto_backup_icon);
            ImageView updatedSystemAppIndicator = colorCodedView.findViewById(R.id.installed_updated_system_app_indicator);
            ImageView storageIcon = colorCodedView.findViewById(R.id.installed_storage_icon);

            appIcon.setImageDrawable(installedPackageInfo.getAppIcon());
            appName.setText(installedPackageInfo.getAppName());
            packageName.setText(installedPackageInfo.getPackageName());
            // Renders as "versionName (versionCode)" followed by a bold separator and the OS name
            // returned for the min and target SDK range.
            versionName.setText(Html.fromHtml(installedPackageInfo.getVersionName()+" ("+installedPackageInfo.getVersionCode()+")"+"<b> \u2219 "+ OsBuildInfoUtils.getCompOSName(this, installedPackageInfo.getMinSDK(), installedPackageInfo.getTargetSDK(), true)+"</b>"));
            // Shows the total source size in bold, then the last update date as for example "Mar
            // 05, 2024", then the bold no-backup label.
            componentMetadata.setText(Html.fromHtml(String.format("<b>%s \u2219 </b>%s%s", FileUtils.getFileSizeStr(installedPackageInfo.getTotalSrcSize(), getString(R.string.file_too_large)), new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(new Date(installedPackageInfo.getLastUpdateTime())), "<b> \u2219 "+getString(R.string.no_backup_found_str)+"</b>")));
            // Split packages are labelled SAPK, single-file packages APK.
            installerTypeDesc.setText(installedPackageInfo.isSplitPkg() ? "SAPK":"APK");
            disableStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.disable_icon));
            autoBackupIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.auto_backup_icon));
            storageIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.device_icon));
            updatedSystemAppIndicator.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.updated_icon));

            appIcon.setBackground(getColoredRect("#FF0000"));
            installerTypeDesc.setBackground(getColoredRect("#FFFF00"));
            appName.setBackground(getColoredRect("#00EAFF"));
            packageName.setBackground(getColoredRect("#AA00FF"));
            versionName.setBackground(getColoredRect("#FF7F00"));
            componentMetadata.setBackground(getColoredRect("#BFFF00"));
            disableStatus.setBackground(getColoredRect("#0095FF"));
            autoBackupIcon.setBackground(getColoredRect("#FF00AA"));
            updatedSystemAppIndicator.setBackground(getColoredRect("#FFD400"));
            storageIcon.setBackground(getColoredRect("#6AFF00"));
        }

        SourceContainer installer_bk = null;
        try {
            // Reads this app's own installed APK, opened in "r" mode, as if it were a backup file;
            // any exception is logged and leaves installer_bk null.
            installer_bk = new SourceContainer(this, packageManager, new Gson(), new AndroidFile(getApplicationContext(), new File(getPackageCodePath()), "r"));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        PackageInfo remote_pkg_info = null;
        if (installer_bk != null) {
            try {
                // Looks up the installed package with the same name as the backup, so its
                // versionCode can be compared with the backup's further down.
                remote_pkg_info = packageManager.getPackageInfo(installer_bk.getPackageName(), 0);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        // the backup row is only filled when the own package could be resolved
        if (remote_pkg_info != null) {
            ImageView appIcon = colorCodedView.findViewById(R.id.backup_app_icon);
            TextView installerTypeDesc = colorCodedView.findViewById(R.id.backup_installer_type_desc);
            TextView appName = colorCodedView.findViewById(R.id.backup_app_name);
            TextView packageName = colorCodedView.findViewById(R.id.backup_package_name);
            TextView versionName = colorCodedView.findViewById(R.id.backup_version_name);
            TextView componentMetadata = colorCodedView.findViewById(R.id.backup_component_metadata);
            ImageView disableStatus = colorCodedView.findViewById(R.id.backup_disable_status);
            ImageView autoBackupIcon = colorCodedView.findViewById(R.id.backup_auto_backup_icon);
            ImageView updatedSystemAppIndicator = colorCodedView.findViewById(R.id.backup_updated_system_app_indicator);
            ImageView storageIcon = colorCodedView.findViewById(R.id.backup_storage_icon);

            appName.setText(installer_bk.getAppName());
            packageName.setText(installer_bk.getPackageName());
            versionName.setText(Html.fromHtml(String.format("%s (%s)<b> \u2219 %s</b>", installer_bk.getVersionName(), installer_bk.getVersionCode(), OsBuildInfoUtils.getCompOSName(this, installer_bk.getMinSDK(), installer_bk.getTargetSDK(), true))));
            // Size and date here come from the APK file itself: its length in bytes and its
            // last-modified time.
            componentMetadata.setText(Html.fromHtml(String.format("<b>%s \u2219 </b>%s", FileUtils.getFileSizeStr(installer_bk.getSrc().length(), getString(R.string.file_too_large)), new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(new Date(installer_bk.getSrc().lastModified())))));
            installerTypeDesc.setText("APK");
            // Without an icon in the backup, a generic Android head icon tinted green is used;
            // otherwise the tint is cleared so the real icon keeps its colors.
            if(installer_bk.getAppIcon() == null){
                appIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.android_head_icon));
                appIcon.setColorFilter(ContextCompat.getColor(this, (R.color.android_green)));
            }
            else {
                appIcon.setImageDrawable(installer_bk.getAppIcon());
                appIcon.setColorFilter(null);
            }
            disableStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.doule_tick_icon));
            // The double tick turns red when the backup's versionCode differs from the installed
            // one and gray when they are equal.
            if(installer_bk.getVersionCode() != remote_pkg_info.versionCode) disableStatus.setColorFilter(ContextCompat.getColor(this, R.color.gentle_red));
            else disableStatus.setColorFilter(ContextCompat.getColor(this, R.color.mid_intensity_gray));
            autoBackupIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.auto_backup_icon));
            updatedSystemAppIndicator.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.locked_icon));
            // The device icon is used when the APK path starts with the external storage directory
            // path, and the SD card icon for any other path.
            storageIcon.setImageDrawable(ContextCompat.getDrawable(this, (installer_bk.getSrc().getPath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) ? R.drawable.device_icon : R.drawable.sd_card_icon)));

            appIcon.setBackground(getColoredRect("#FF0000"));
            installerTypeDesc.setBackground(getColoredRect("#FFFF00"));
            appName.setBackground(getColoredRect("#00EAFF"));
            packageName.setBackground(getColoredRect("#AA00FF"));
            versionName.setBackground(getColoredRect("#FF7F00"));
            componentMetadata.setBackground(getColoredRect("#BFFF00"));
            disableStatus.setBackground(getColoredRect("#0095FF"));
            autoBackupIcon.setBackground(getColoredRect("#FF00AA"));
            updatedSystemAppIndicator.setBackground(getColoredRect("#FFD400"));
            storageIcon.setBackground(getColoredRect("#6AFF00"));
        }
        {
            ImageView backupIcon = colorCodedView.findViewById(R.id.backup_icn);
            TextView backupFileTtl = colorCodedView.findViewById(R.id.backup_file_ttl);
            TextView backupFileMetadataDesc = colorCodedView.findViewById(R.id.backup_file_metadata_desc);
            ImageView encryptedIndicator = colorCodedView.findViewById(R.id.encrypted_indicator);

            backupFileTtl.setText("messages_1234567890.zip");
            backupFileMetadataDesc.setText(Html.fromHtml("<b>32 "+getString(R.string.conversations_str)+" \u2022 </b>"+new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(new Date(System.currentTimeMillis()))));

            backupIcon.setBackground(getColoredRect("#FF0000"));
            backupFileTtl.setBackground(getColoredRect("#FFFF00"));
            backupFileMetadataDesc.setBackground(getColoredRect("#00EAFF"));
            encryptedIndicator.setBackground(getColoredRect("#AA00FF"));
        }
        return colorCodedView;
    }

    /**
     * Returns a rectangle filled with the given color and outlined with a 4-pixel stroke of the
     * same color, so the outline does not show separately. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse; every caller here passes a "#RRGGBB"
     * value.
     */
    private GradientDrawable getColoredRect(String colorValue){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.parseColor(colorValue));
        gradientDrawable.setStroke(4, Color.parseColor(colorValue));
        gradientDrawable.setColor(Color.parseColor(colorValue));
        return gradientDrawable;
    }
}
