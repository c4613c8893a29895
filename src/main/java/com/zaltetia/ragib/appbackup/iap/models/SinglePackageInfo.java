/*
 * Collects display and version details for one app. They come either from an installed package's
 * PackageInfo or, for an APK file alone, from the file name. Both PackageInfo constructors fill
 * the same fields and keep minSDK no greater than targetSDK. They differ only in whether the label
 * and icon are loaded from the PackageManager or passed in. Unexpected errors during construction
 * are logged and rethrown as one generic exception.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;

import java.io.File;

public class SinglePackageInfo {
    /**
     * In the file-name constructor this is a bare PackageInfo whose ApplicationInfo carries only
     * the source paths.
     */
    private final PackageInfo packageInfo;
    private int versionCode, minSDK, targetSDK;
    private String packageName, sourcePath, appName, versionName;
    private Drawable app_icon;

    public SinglePackageInfo(Context con, PackageManager packageManager, Gson gsonParser, PackageInfo packageInfo) throws Exception {
        try{
            this.packageInfo = packageInfo;
            this.versionCode = packageInfo.versionCode;
            // Below Android 7.0 ApplicationInfo has no minSdkVersion, so the minimum is read from
            // the APK through InstallerMetaData. If that fails, the device's own SDK level is
            // used.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                InstallerMetaData im = null;
                try{
                    this.sourcePath = packageInfo.applicationInfo.sourceDir;
                    im = new InstallerMetaData(con, gsonParser, new AndroidFile(con, new File(this.sourcePath), "r"));
                }catch (Exception e){ e.printStackTrace(); }

                this.minSDK = im != null ? im.minSdkVersion : Build.VERSION.SDK_INT;
                this.targetSDK = packageInfo.applicationInfo.targetSdkVersion;
                // Swaps the two values so minSDK never exceeds targetSDK. For example, a fallback
                // minimum of 23 with target 21 becomes minimum 21 and target 23.
                if(this.minSDK > this.targetSDK){
                    int s = this.minSDK;
                    this.minSDK = this.targetSDK;
                    this.targetSDK = s;
                }
            }else{ // for >= android 7.0
                this.minSDK = packageInfo.applicationInfo.minSdkVersion;
                this.targetSDK = packageInfo.applicationInfo.targetSdkVersion;
                if(this.minSDK > this.targetSDK){
                    int s = this.minSDK;
                    this.minSDK = this.targetSDK;
                    this.targetSDK = s;
                }
            }
            this.versionName = packageInfo.versionName;
            this.packageName = packageInfo.packageName;
            // Replaces the sourceDir set above, so the stored path is publicSourceDir on both
            // branches.
            this.sourcePath = packageInfo.applicationInfo.publicSourceDir;
            // The not-available text is set first, so a failed label load still leaves a name.
            this.appName = con.getString(R.string.NOT_AVAILABLE_STR);
            try{
                this.appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            }catch (Exception e){
                e.printStackTrace();
            }

            // Stays null when loading fails, so getAppIcon can return null.
            this.app_icon = null;
            try{
                this.app_icon = packageInfo.applicationInfo.loadIcon(packageManager);
            }catch (Exception e){
                e.printStackTrace();
            }

        }catch (Exception e){
            e.printStackTrace();
            throw new Exception("Error while creating SinglePackageInfo instance.");
        }
    }

    /**
     * Same steps as above, except the label and icon are taken as given, and either may be null.
     */
    public SinglePackageInfo(Context con, PackageManager packageManager, Gson gsonParser, PackageInfo packageInfo,
                             String appName, Drawable app_icon) throws Exception {
        try{
            this.packageInfo = packageInfo;
            this.versionCode = packageInfo.versionCode;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                InstallerMetaData im = null;
                try{
                    this.sourcePath = packageInfo.applicationInfo.sourceDir;
                    im = new InstallerMetaData(con, gsonParser, new AndroidFile(con, new File(this.sourcePath), "r"));
                }catch (Exception e){ e.printStackTrace(); }

                this.minSDK = im != null ? im.minSdkVersion : Build.VERSION.SDK_INT;
                this.targetSDK = packageInfo.applicationInfo.targetSdkVersion;
                if(this.minSDK > this.targetSDK){
                    int s = this.minSDK;
                    this.minSDK = this.targetSDK;
                    this.targetSDK = s;
                }
            }else{ // for >= android 7.0
                this.minSDK = packageInfo.applicationInfo.minSdkVersion;
                this.targetSDK = packageInfo.applicationInfo.targetSdkVersion;
                if(this.minSDK > this.targetSDK){
                    int s = this.minSDK;
                    this.minSDK = this.targetSDK;
                    this.targetSDK = s;
                }
            }
            this.versionName = packageInfo.versionName;
            this.packageName = packageInfo.packageName;
            this.sourcePath = packageInfo.applicationInfo.publicSourceDir;
            this.appName = appName;
            this.app_icon = app_icon;
        }catch (Exception e){
            e.printStackTrace();
            throw new Exception("Error while creating SinglePackageInfo instance.");
        }
    }

    /**
     * Parses a file name of the form name-package-versionCode-versionName.ext. For example,
     * MyApp-com.example.app-42-1.2.apk gives MyApp, com.example.app, 42 and 1.2. A three-part name
     * such as MyApp-com.example.app-42.apk gives versionCode 42 and versionName "42".
     */
    public SinglePackageInfo(Context con, String sourcePath) throws Exception {
        try{
            this.packageInfo = new PackageInfo();
            // No manifest is read, so both SDK levels default to the running device's level.
            this.minSDK = Build.VERSION.SDK_INT;
            this.targetSDK = Build.VERSION.SDK_INT;
            this.app_icon = null;
            this.sourcePath = sourcePath;
            this.packageInfo.applicationInfo = new ApplicationInfo();
            // Both fields point at the file, so code reading either one finds the APK.
            this.packageInfo.applicationInfo.publicSourceDir = this.packageInfo.applicationInfo.sourceDir = sourcePath;
            String name = sourcePath.substring(sourcePath.lastIndexOf(File.separator) + 1);
            String[] array = name.split("-");
            if(array.length < 3)
                throw new Exception("Error while creating SinglePackageInfo instance: Invalid name");
            // Version parse errors are only logged. They leave versionCode at 0, and in the
            // four-part case versionName stays null.
            try{
                this.appName = array[0]; this.packageName = array[1];
                if(array.length > 3){
                    this.versionCode = Integer.parseInt(array[2]);
                    this.versionName = array[3].substring(0, array[3].lastIndexOf("."));
                }else{
                    this.versionCode = 0;
                    try{ this.versionCode = Integer.parseInt(array[2].substring(0, array[2].indexOf("."))); }
                    catch (Exception e){ e.printStackTrace(); }
                    this.versionName = this.versionCode + "";
                }
            }catch (Exception e){ e.printStackTrace(); }
        }catch (Exception e){
            e.printStackTrace();
            throw new Exception("Error while creating SinglePackageInfo instance.");
        }
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public int getMinSDK() {
        return minSDK;
    }

    public int getTargetSDK() {
        return targetSDK;
    }

    /**
     * Falls back to the absolute version code when no name is set. For example, versionCode -5
     * with no name gives "5".
     */
    public String getVersionName(){
        return this.versionName == null ? Integer.toString(Math.abs(this.versionCode)) : this.versionName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getAppIcon() {
        return app_icon;
    }
}
