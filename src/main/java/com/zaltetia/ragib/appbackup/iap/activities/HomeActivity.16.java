package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.InstalledApplicationAdapter;
import com.zaltetia.ragib.appbackup.iap.models.GlobalAppData;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback{

    private ActionMode search_actionmode;
    private InstalledApplicationAdapter lastInstalledApplicationSearchAdapter;

    private GlobalAppData appData;

    private PackageManager packageManager;

    // Keeps the app list in sync with package install, update and removal broadcasts.
    private class ForeGroundAppMonitor extends BroadcastReceiver{
        @Override
        public void onReceive(Context context,Intent intent) {
            if(intent.getData()==null || intent.getAction()==null) return;
            String packageName;
            try{
                // Package broadcasts carry a "package:" URI, and its scheme-specific part is the
                // package name.
                packageName = intent.getData().getSchemeSpecificPart();
                if(packageName==null){
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
                return;
            }
            int i;
            switch (intent.getAction()) {
                case Intent.ACTION_PACKAGE_CHANGED:
                case Intent.ACTION_PACKAGE_REPLACED:
                    try {
                        // Only packages already in the list are refreshed. Changes to unknown
                        // packages are ignored.
                        if ((InstalledPackageInfo) appData.getGlobalAppDataMap().get(packageName) == null) {
                            break;
                        }
                        InstalledPackageInfo packageInfo = new InstalledPackageInfo(getApplicationContext(), packageManager, packageManager.getPackageInfo(packageName, 0));
                        if (search_actionmode != null) {
                            i = -1;
                            for (int j = 0; j < lastInstalledApplicationSearchAdapter.getCount(); j++) {
                                if (lastInstalledApplicationSearchAdapter.getItem(j).getPackageName().equals(packageName)) {
                                    i = j;
                                    break;
                                }
                            }
                            // The entry is swapped in place so search results keep their order.
                            // The search adapter is only updated while the search action mode is
                            // open.
                            if (i >= 0) {
                                lastInstalledApplicationSearchAdapter.remove(lastInstalledApplicationSearchAdapter.getItem(i));
                                lastInstalledApplicationSearchAdapter.insert(packageInfo, i);
                            }

                        }
                        appData.addOrReplace(RunTimeDataStorage.preferenceHandler,packageName, packageInfo);
                        notifyListDataChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // FULLY_REMOVED is used rather than REMOVED because REMOVED is also sent while a
                // package is being replaced.
                case Intent.ACTION_PACKAGE_FULLY_REMOVED: {
                    InstalledPackageInfo packageInfo;
                    try {
                        packageInfo = (InstalledPackageInfo) appData.getGlobalAppDataMap().get(packageName);
                        if (packageInfo == null) {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                    if (search_actionmode != null) {
                        lastInstalledApplicationSearchAdapter.remove(packageInfo);
                    }
                    appData.remove(packageName);
                    notifyListDataChanged();
                    break;
                }
                case Intent.ACTION_PACKAGE_ADDED:
                    // An add with EXTRA_REPLACING set is an update, already handled by
                    // ACTION_PACKAGE_REPLACED, so it is skipped to avoid rebuilding the entry
                    // twice.
                    boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING,false);
                    if(!replacing) {
                        try {
                            InstalledPackageInfo packageInfo = new InstalledPackageInfo(getApplicationContext(), packageManager, packageManager.getPackageInfo(packageName, 0));
                            appData.addOrReplace(RunTimeDataStorage.preferenceHandler,packageName, packageInfo);
                            notifyListDataChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives PackageInstaller session status broadcasts and forwards the system's confirmation
     * screen to the user.
     */
    public static class InstallCallbackReceiver extends BroadcastReceiver{
            @Override
            public void onReceive(Context context,Intent intent) {

                // -999 is only the default for a missing extra. Any status other than
                // pending-user-action, including that default, is ignored here.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);

                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent conf = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if(conf!=null && isExternalActivity(context,conf)){
                        // Grant flags are cleared before launch so the confirmation intent cannot
                        // pass this app's URI permissions to whatever activity it opens.
                        conf.setFlags(conf.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        try {
                            // A receiver context has no task of its own, so the activity must
                            // start in a new one.
                            context.startActivity(conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        Toast.makeText(context,R.string.installation_failed_str,Toast.LENGTH_SHORT).show();
                    }
                }

            }

            /**
             * True only when the intent resolves to an activity in another package. Unresolvable
             * intents, or ones pointing back into this app, are refused and reported as a failed
             * installation.
             */
            private static boolean isExternalActivity(Context context,Intent target){
                ComponentName component = target.resolveActivity(context.getPackageManager());
                return component != null && !context.getPackageName().equals(component.getPackageName());
            }
    }
}
