/*
 * Loads every installed package once from PackageManager, sorts the full list, then splits it into
 * system, device and SD card lists and a map by package name. All five structures hold the same
 * InstalledPackageInfo instances. addOrReplace and remove keep them in step after install, update
 * or uninstall events, and sorting reads the order preference afresh each time.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zaltetia.ragib.appbackup.iap.preferences.PreferenceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to store relevant data about all installed apps,
 * grouped by location, with a map to speed up search by package name.
 */
public class GlobalAppData {
    /**
     * Every entry of all_apps is also in exactly one category list and in map, as the same object;
     * the removals below rely on that shared identity.
     */
    private final List<InstalledPackageInfo> system_apps, device_apps, sd_card_apps, all_apps;
    private final Map<String, InstalledPackageInfo> map;

    public GlobalAppData(Context context, PreferenceHandler preferenceHandler) {
        map = new HashMap<>(0);
        all_apps = new ArrayList<>(0);
        system_apps = new ArrayList<>(0);
        device_apps = new ArrayList<>(0);
        sd_card_apps = new ArrayList<>(0);

        PackageManager pm = context.getPackageManager();
        // Permissions and meta-data are requested so each PackageInfo carries them into
        // InstalledPackageInfo.
        List<PackageInfo> tmp_all_apps = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
        for(int i = 0; i < tmp_all_apps.size(); ++i) {
            all_apps.add(new InstalledPackageInfo(context, pm, tmp_all_apps.get(i)));
        }
        // Sorting before the split lets each category list inherit the order, since the loop below
        // appends in all_apps order.
        sortAppList(preferenceHandler, all_apps);

        // total map all apps
        for(InstalledPackageInfo inst : all_apps) {
            map.put(inst.getPackageName(), inst);
            // FLAG_SYSTEM is tested first, so a system app that also has FLAG_EXTERNAL_STORAGE
            // goes into system_apps only.
            if((inst.getPackageInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                system_apps.add(inst);
            else if((inst.getPackageInfo().applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
                sd_card_apps.add(inst);
            else
                device_apps.add(inst);
        }
    }

    public Map<String, InstalledPackageInfo> getGlobalAppDataMap() {
        return map;
    }

    public List<InstalledPackageInfo> getSystemAppInfoList() {
        return system_apps;
    }

    public List<InstalledPackageInfo> getDeviceAppInfoList() {
        return device_apps;
    }

    public List<InstalledPackageInfo> getSdCardAppInfoList() {
        return sd_card_apps;
    }

    public List<InstalledPackageInfo> getAllAppInfoList() {
        return all_apps;
    }

    /**
     * Call this method when a new app installed, or an existing app updated.
     * information will be updated appropriately.
     */
    public void addOrReplace(PreferenceHandler preferenceHandler, String package_name, InstalledPackageInfo info) {
        // put returns the replaced entry, or null for a new package. InstalledPackageInfo defines
        // no equals, so the category removals below match by identity and only find the exact
        // instance stored earlier.
        InstalledPackageInfo old_info = map.put(package_name, info);

        // Linear search by package name; if nothing matches, i ends equal to size and the new info
        // is appended.
        int i = 0;
        for(; i < all_apps.size(); ++i) {
            if(all_apps.get(i).getPackageName().equals(package_name)) {
                all_apps.set(i, info);
                break;
            }
        }
        if(i == all_apps.size())
            all_apps.add(info);

        // The previous entry is dropped from every category, as its location may have changed.
        system_apps.remove(old_info);
        sd_card_apps.remove(old_info);
        device_apps.remove(old_info);

        List<InstalledPackageInfo> arrayList;
        // Same category precedence as the constructor: system first, then external storage,
        // otherwise device.
        if((info.getPackageInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
            arrayList = system_apps;
        else if((info.getPackageInfo().applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
            arrayList = sd_card_apps;
        else
            arrayList = device_apps;

        // The old instance was already removed, so this scan normally finds nothing and appends;
        // it only replaces if another entry for the package is still present.
        for(i = 0; i < arrayList.size(); ++i) {
            if(arrayList.get(i).getPackageName().equals(package_name)) {
                arrayList.set(i, info);
                break;
            }
        }
        if(i == arrayList.size())
            arrayList.add(info);

        // New entries were appended at the end, so all four lists are re-sorted to restore the
        // preferred order.
        reSortAppList(preferenceHandler);
    }

    /**
     * Removes package from the map and all app lists
     */
    public void remove(String package_name) {
        // The instance is fetched before the map entry is deleted because list removal needs the
        // exact object.
        InstalledPackageInfo installedPackageInfo = map.get(package_name);
        all_apps.remove(installedPackageInfo);
        device_apps.remove(installedPackageInfo);
        sd_card_apps.remove(installedPackageInfo);
        system_apps.remove(installedPackageInfo);
        map.remove(package_name);
    }

    private void reSortAppList(PreferenceHandler preferenceHandler) {
        sortAppList(preferenceHandler, all_apps);
        sortAppList(preferenceHandler, device_apps);
        sortAppList(preferenceHandler, sd_card_apps);
        sortAppList(preferenceHandler, system_apps);
    }

    /**
     * Mode comes from the "app_list_order_id" preference, default 1: 2 is name Z to A, 3 and 4 are
     * source size ascending and descending, 5 and 6 are last update ascending and descending, and
     * 1 or any other value is name A to Z ignoring case. Collections.sort is stable, so ties keep
     * their previous order.
     */
    private void sortAppList(PreferenceHandler preferenceHandler, List<InstalledPackageInfo> arrayList) {
        int sort_mode = preferenceHandler.getInt("app_list_order_id", 1, false);
        switch(sort_mode) {
            case 2:
                Collections.sort(arrayList, new Comparator<InstalledPackageInfo>() {
                    @Override
                    public int compare(InstalledPackageInfo a, InstalledPackageInfo b)
                    {
                        // Arguments are swapped relative to the default case to reverse the name
                        // order.
                        return b.getAppName().compareToIgnoreCase(a.getAppName());
                    }
                });
                break;
            case 3:
                Collections.sort(arrayList, new Comparator<InstalledPackageInfo>() {
                    @Override
                    public int compare(InstalledPackageInfo a, InstalledPackageInfo b)
                    {
                        // Long.compare avoids the overflow a subtraction cast to int could cause
                        // on large sizes.
                        return Long.compare(a.getTotalSrcSize(), b.getTotalSrcSize());
                    }
                });
                break;
            case 4:
                Collections.sort(arrayList, new Comparator<InstalledPackageInfo>() {
                    @Override
                    public int compare(InstalledPackageInfo a, InstalledPackageInfo b)
                    {
                        return Long.compare(b.getTotalSrcSize(), a.getTotalSrcSize());
                    }
                });
                break;
            case 5:
                Collections.sort(arrayList, new Comparator<InstalledPackageInfo>() {
                    @Override
                    public int compare(InstalledPackageInfo a, InstalledPackageInfo b)
                    {
                        return Long.compare(a.getLastUpdateTime(), b.getLastUpdateTime());
                    }
                });
                break;
            case 6:
                Collections.sort(arrayList, new Comparator<InstalledPackageInfo>() {
                    @Override
                    public int compare(InstalledPackageInfo a, InstalledPackageInfo b)
                    {
                        return Long.compare(b.getLastUpdateTime(), a.getLastUpdateTime());
                    }
                });
                break;
            default:
                Collections.sort(arrayList, new Comparator<InstalledPackageInfo>() {
                    @Override
                    public int compare(InstalledPackageInfo a, InstalledPackageInfo b)
                    {
                        return a.getAppName().compareToIgnoreCase(b.getAppName());
                    }
                });
                break;
        }
    }
}
