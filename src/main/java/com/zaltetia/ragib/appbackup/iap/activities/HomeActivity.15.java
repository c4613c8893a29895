package com.zaltetia.ragib.appbackup.iap.activities;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.tabs.TabLayout;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.DataBundleAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstalledApplicationAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstallerBackupAdapter;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorker;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorkerUnitResult;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{

    /**
     * Tabs 0 to 2 hold the device, SD card and system app lists, matched to their adapters in
     * updateActionModeUi; any other position is treated as the backups side.
     */
    private TabLayout app_location;

    /**
     * Set to null when the action mode is destroyed, so null means no multi-select is active.
     */
    private MultiSelectActionMode multichoice_actionmode;
     private DrawerLayout home_drawer;
    /**
     * Sub-tabs on the backups side: 0 is APK installers, 1 is external data bundles and 2 is full
     * data bundles.
     */
    private TabLayout backup_type_tab;

    private InstalledApplicationAdapter device_app_adapter,sd_card_app_adapter,system_app_adapter;
    private InstallerBackupAdapter installerAdapter;
    private DataBundleAdapter fullDataBundleAdapter,extDataBundleAdapter;
    private PackageManager packageManager;

/**
 * Drives multi-select on either the app lists or the backup lists. selected_tab_pos picks the
 * side: below 3 uses app_location's current tab, otherwise backup_type_tab's.
 */
private class MultiSelectActionMode implements ActionMode.Callback
{

    private ActionMode main_mode;
    private int selected_tab_pos;
    private TextView title_txt_view;
    private CheckBox selection_status_box;

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode)
    {
        home_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // Only 0 to 2 count as the app side here. updateActionModeUi tests only below 3, so a
        // negative position lands on different sides in the two methods.
        if(selected_tab_pos <3 && selected_tab_pos >= 0)
        {
            app_location.getTabAt(3).view.setVisibility(View.VISIBLE);
            toggleInnerDeviceSelections(false);
            toggleInnerSdCardSelections(false);
            toggleInnerSystemSelections(false);
        }
        else
        {
            app_location.getTabAt(0).view.setVisibility(View.VISIBLE);
            app_location.getTabAt(1).view.setVisibility(View.VISIBLE);
            app_location.getTabAt(2).view.setVisibility(View.VISIBLE);

            toggleAPKSelections(false);
            toggleExtBundleSelections(false);
            toggleBundleSelections(false);
        }

        multichoice_actionmode=null;
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which clears every marked map. Callers must
     * collect the selection before calling this.
     */
    private void finish()
    {
        main_mode.finish();
    }

    /**
     * With apply_select set, every row of the visible list is marked or all marks are cleared. The
     * title and the select-all box are refreshed either way.
     */
    public void updateActionModeUi(boolean apply_select,boolean act_select_status)
    {
        if(selected_tab_pos <3)
        {
            switch (app_location.getSelectedTabPosition())
            {
                case 0:
                    if(apply_select)
                    {
                        toggleInnerDeviceSelections(act_select_status);
                    }
                    // Plural form only above one, so 0 shows as "0 item", 1 as "1 item" and 2 as
                    // "2 items".
                    setTitle(String.format(Locale.getDefault(),"%d %s", device_app_adapter.marked.size(), device_app_adapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR)));
                    // The box is checked only when the list is non-empty and every row is marked.
                    // With 5 rows, 5 marks check it, 4 do not, and an empty list never does.
                    changeSelectionState(device_app_adapter.marked.size() != 0 && device_app_adapter.marked.size() == device_app_adapter.getCount());
                    break;
                case 1:
                    if(apply_select)
                    {
                        toggleInnerSdCardSelections(act_select_status);
                    }
                    setTitle(String.format(Locale.getDefault(),"%d %s", sd_card_app_adapter.marked.size(), sd_card_app_adapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR)));
                    changeSelectionState(sd_card_app_adapter.marked.size() != 0 && sd_card_app_adapter.marked.size() == sd_card_app_adapter.getCount());
                    break;
                case 2:
                    if(apply_select)
                    {
                        toggleInnerSystemSelections(act_select_status);
                    }
                    setTitle(String.format(Locale.getDefault(),"%d %s", system_app_adapter.marked.size(), system_app_adapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR)));
                    changeSelectionState(system_app_adapter.marked.size() != 0 && system_app_adapter.marked.size() == system_app_adapter.getCount());
                    break;
            }
        }
        else
        {
            switch (backup_type_tab.getSelectedTabPosition())
            {
                case 0:
                    if(apply_select)
                    {
                        toggleAPKSelections(act_select_status);
                    }
                    setTitle(String.format(Locale.getDefault(),"%d %s", installerAdapter.marked.size(), installerAdapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR)));
                    changeSelectionState(installerAdapter.marked.size() != 0 && installerAdapter.marked.size() == installerAdapter.getCount());
                    break;
                case 1:
                    if(apply_select)
                    {
                        toggleExtBundleSelections(act_select_status);
                    }
                    setTitle(String.format(Locale.getDefault(),"%d %s", extDataBundleAdapter.marked.size(), extDataBundleAdapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR)));
                    changeSelectionState(extDataBundleAdapter.marked.size() != 0 && extDataBundleAdapter.marked.size() == extDataBundleAdapter.getCount());
                    break;
                case 2:
                    if(apply_select)
                    {
                        toggleBundleSelections(act_select_status);
                    }
                    setTitle(String.format(Locale.getDefault(),"%d %s", fullDataBundleAdapter.marked.size(), fullDataBundleAdapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR)));
                    changeSelectionState(fullDataBundleAdapter.marked.size() != 0 && fullDataBundleAdapter.marked.size() == fullDataBundleAdapter.getCount());
                    break;
            }
        }
    }

    private void setTitle(String title)
    {
        title_txt_view.setText(title);
    }

    private void changeSelectionState(boolean checked_state)
    {
        selection_status_box.setChecked(checked_state);
    }

    /**
     * Selecting marks each index from 0 to getCount()-1. Deselecting clears the whole map rather
     * than writing false entries. The adapter is then redrawn so row check states follow.
     */
    private void toggleInnerDeviceSelections(boolean select_status)
    {
        if(select_status)
        {
            for(int i=0; i< device_app_adapter.getCount(); i++)
            {
                device_app_adapter.marked.put(i, true);
            }
        }
        else
        {
            device_app_adapter.marked.clear();
        }
        device_app_adapter.notifyDataSetChanged();
    }

    private void toggleInnerSdCardSelections(boolean select_status)
    {
        if(select_status)
        {
            for(int i = 0; i< sd_card_app_adapter.getCount(); i++)
            {
                sd_card_app_adapter.marked.put(i, true);
            }
        }
        else
        {
            sd_card_app_adapter.marked.clear();
        }
        sd_card_app_adapter.notifyDataSetChanged();
    }

    private void toggleInnerSystemSelections(boolean select_status)
    {
        if(select_status)
        {
            for(int i = 0; i< system_app_adapter.getCount(); i++)
            {
                system_app_adapter.marked.put(i, true);
            }
        }
        else
        {
            system_app_adapter.marked.clear();
        }
        system_app_adapter.notifyDataSetChanged();
    }

    private void toggleAPKSelections(boolean select_status)
    {
        if(select_status)
        {
            for(int i=0; i< installerAdapter.getCount(); i++)
            {
                installerAdapter.marked.put(i, true);
            }
        }
        else
        {
            installerAdapter.marked.clear();
        }
        installerAdapter.notifyDataSetChanged();
    }

    private void toggleBundleSelections(boolean select_status)
    {
        if(select_status)
        {
            for(int i=0; i< fullDataBundleAdapter.getCount(); i++)
            {
                fullDataBundleAdapter.marked.put(i, true);
            }
        }
        else
        {
            fullDataBundleAdapter.marked.clear();
        }
        fullDataBundleAdapter.notifyDataSetChanged();
    }

    private void toggleExtBundleSelections(boolean select_status)
    {
        if(select_status)
        {
            for(int i=0; i< extDataBundleAdapter.getCount(); i++)
            {
                extDataBundleAdapter.marked.put(i, true);
            }
        }
        else
        {
            extDataBundleAdapter.marked.clear();
        }
        extDataBundleAdapter.notifyDataSetChanged();
    }

    /**
     * Gathers marks from all three app lists, not just the visible tab, in device, SD card, system
     * order. The lists are always walked in that order, whatever the order of marking.
     */
    public List<InstalledPackageInfo> getSelectedInstalledAppInfo()
    {
        List<InstalledPackageInfo> selected_package_info=new ArrayList<>(0);

        for(int i=0; i< device_app_adapter.getCount(); i++)
        {
            if(device_app_adapter.marked.get(i))
            {
                selected_package_info.add(device_app_adapter.getItem(i));
            }
        }

        for(int i=0; i< sd_card_app_adapter.getCount(); i++)
        {
            if(sd_card_app_adapter.marked.get(i))
            {
                selected_package_info.add(sd_card_app_adapter.getItem(i));
            }
        }

        for(int i=0; i< system_app_adapter.getCount(); i++)
        {
            if(system_app_adapter.marked.get(i))
            {
                selected_package_info.add(system_app_adapter.getItem(i));
            }
        }

        return selected_package_info;
    }

    /**
     * Gathers URIs of the marked backup files from all three backup lists, in APK, external
     * bundle, full bundle order. This differs from the order of the sub-tabs.
     */
    private ArrayList<Uri> getSelectedBackupFileUris()
    {
        ArrayList<Uri> uris=new ArrayList<>(0);
        for (int i=0; i < installerAdapter.getCount(); i++)
        {
            if(installerAdapter.marked.get(i))
            {
                uris.add(installerAdapter.getItem(i).getSrc().getUri());
            }
        }
        for (int i=0; i < extDataBundleAdapter.getCount(); i++)
        {
            if(extDataBundleAdapter.marked.get(i))
            {
                uris.add(extDataBundleAdapter.getItem(i).getSrc().getUri());
            }
        }
        for (int i=0; i < fullDataBundleAdapter.getCount(); i++)
        {
            if(fullDataBundleAdapter.marked.get(i))
            {
                uris.add(fullDataBundleAdapter.getItem(i).getSrc().getUri());
            }
        }
       return uris;
    }

    /**
     * Does nothing but toast when the list is empty. Otherwise the action mode ends first, then
     * every package is processed by one BatchWorker.
     */
    private void backupMultipleInstallers(final List<InstalledPackageInfo> package_infos)
    {
        if(package_infos.size() > 0)
        {
            finish();
            new BatchWorker(HomeActivity.this, package_infos, getString(R.string.backing_up), getString(R.string.initializing_str), getString(R.string.finalizing_), true, true, new BatchWorker.BatchWorkerInterface()
            {

                @Override
                public void onPreWork(List<?> payload) {}

                @Override
                public BatchWorkerUnitResult onTaskRepeat(List<?> payload, int pos)
                {
                    return new BatchWorkerUnitResult(backupInstaller((InstalledPackageInfo) payload.get(pos), 0, false), null);
                }

                @Override
                public void onPostWork(List<BatchWorkerUnitResult> results) {}

                @Override
                public String getCurrentInfoMessage(List<?> payload, int pos) {return ((InstalledPackageInfo) payload.get(pos)).getAppName();}

                // Both values are shown one-based, so pos 0 with max 2 prints "1/3".
                @Override
                public String getCurrentProgressMessage(List<?> payload, int pos, int max) {return String.format(Locale.getDefault(),"%d/%d", pos+1,max+1);}
            }).start();
        }
        else
        {
            Toast.makeText(HomeActivity.this, getString(R.string.no_items_selected_str), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The root check comes before the empty check. Without root, only the root toast appears, even
     * when nothing is selected.
     */
    private void backupMultipleDataPacks(final List<InstalledPackageInfo> package_infos, final boolean external)
    {
        boolean can_backup_data=true;
        // Root is needed unless only external data is backed up below API 30
        if(external && Build.VERSION.SDK_INT < 30)
        {
            can_backup_data=true;
        }
        else if(!Shell.SU.available())
        {
            can_backup_data=false;
            // Uses the application context, unlike the other toasts here, which use the activity.
            Toast.makeText(getApplicationContext(), R.string.root_required_str,Toast.LENGTH_SHORT).show();
        }

        if(can_backup_data)
        {
            if(package_infos.size() > 0)
            {
                // The payload list is already built, so clearing the marks in finish() does not
                // change what is backed up.
                finish();
                new BatchWorker(HomeActivity.this, package_infos, getString(R.string.backing_up), getString(R.string.initializing_str), getString(R.string.finalizing_), true, true, new BatchWorker.BatchWorkerInterface()
                {

                    @Override
                    public void onPreWork(List<?> payload) {}

                    @Override
                    public BatchWorkerUnitResult onTaskRepeat(List<?> payload, int pos)
                    {
                        return new BatchWorkerUnitResult(backupDataPack((InstalledPackageInfo) payload.get(pos), external, false), null);
                    }

                    @Override
                    public void onPostWork(List<BatchWorkerUnitResult> results) {}

                    @Override
                    public String getCurrentInfoMessage(List<?> payload, int pos) {return ((InstalledPackageInfo) payload.get(pos)).getAppName();}

                    @Override
                    public String getCurrentProgressMessage(List<?> payload, int pos, int max) {return String.format(Locale.getDefault(),"%d/%d", pos+1,max+1);}
                }).start();
            }
            else
            {
                // The empty-selection toast is posted to the UI thread. The other branches show
                // their toasts directly.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        Toast.makeText(HomeActivity.this, getString(R.string.no_items_selected_str), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * The selection is sent only if package_str is null or names an installed app. Otherwise
     * error_msg_str is shown and the action mode stays open.
     */
    private void sendMultipleInstallers(List<InstalledPackageInfo> package_infos, String package_str, String mime_str, String chooser_title_str, String error_msg_str, int app_share_type)
    {
        if(package_infos.size() > 0)
        {
            PackageInfo packageInfo = null;
            try
            {
                packageInfo = packageManager.getPackageInfo(package_str, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // A null package means any receiving app may be used
                if(package_str == null || packageInfo != null)
                {
                    finish();
                    sendInstallers(package_infos, package_str, mime_str, chooser_title_str, error_msg_str, app_share_type);
                }
                else
                {
                    Toast.makeText(HomeActivity.this, error_msg_str, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else
        {
            Toast.makeText(HomeActivity.this, R.string.no_items_selected_str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same target check as sendMultipleInstallers, with the root rule of backupMultipleDataPacks
     * applied first. Without root it returns after the toast and leaves selection mode open.
     */
    private void sendMultipleDataPacks(List<InstalledPackageInfo> package_infos, String package_str, String mime_str, String chooser_title_str, String error_msg_str, boolean external)
    {
        boolean can_send_data=true;
        // Root is needed unless only external data is sent below API 30
        if(external && Build.VERSION.SDK_INT < 30)
        {
            can_send_data=true;
        }
        else if(!Shell.SU.available())
        {
            can_send_data=false;
            Toast.makeText(getApplicationContext(), R.string.root_required_str,Toast.LENGTH_SHORT).show();
        }

        if(can_send_data)
        {
            if(package_infos.size() > 0)
            {
                PackageInfo packageInfo = null;
                try
                {
                    packageInfo = packageManager.getPackageInfo(package_str, 0);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if(package_str == null || packageInfo != null)
                    {
                        finish();
                        sendDataPackages(package_infos, package_str, mime_str, chooser_title_str, error_msg_str, external);
                    }
                    else
                    {
                        Toast.makeText(HomeActivity.this, error_msg_str, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else
            {
                Toast.makeText(HomeActivity.this, R.string.no_items_selected_str, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Backup files are sent with no root check, only the empty-list and target-app checks.
     */
    private void sendMultipleBackupFiles(ArrayList<Uri> backup_file_uris, String package_str, String mime_str, String chooser_title_str, String error_msg_str)
    {
        if(backup_file_uris.size() > 0)
        {
            PackageInfo packageInfo = null;
            try
            {
                packageInfo = packageManager.getPackageInfo(package_str, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if(package_str == null || packageInfo != null)
                {
                    finish();
                    requestToSend(backup_file_uris, package_str, mime_str, chooser_title_str, error_msg_str);
                }
                else
                {
                    Toast.makeText(HomeActivity.this, error_msg_str, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else
        {
            Toast.makeText(HomeActivity.this, R.string.no_items_selected_str, Toast.LENGTH_SHORT).show();
        }
    }

}
}
