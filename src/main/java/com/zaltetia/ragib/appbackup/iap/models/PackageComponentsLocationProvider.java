/*
 * Works out where one installed package keeps its files: its internal data directory, its
 * device-protected data directory on Android 7.0 and later, its folders on up to two external
 * storage volumes, and its installed APK files. The constructor captures every root once, from the
 * PackageInfo and from the calling app's own external files directories. Each getter then builds a
 * new File by appending a fixed subpath to one of those roots, without touching the disk. The
 * device-protected and external getters return null when their root is unavailable.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PackageComponentsLocationProvider {
    private final ApplicationInfo applicationInfo;
    private final PackageInfo packageInfo;
    /**
     * Copied from the package's ApplicationInfo. The protected root stays null below Android 7.0,
     * where deviceProtectedDataDir does not exist.
     */
    private final String internalDataRoot, internalProtectedDataRoot;
    /**
     * Volume roots, meaning the part of a path before /Android/data. A root stays null when the
     * calling app reports no matching external files directory, and the external getters test for
     * that null.
     */
    private String primaryExternalStorageRoot, secondaryExternalStorageRoot;

    public PackageComponentsLocationProvider(Context context, PackageInfo packageInfo){
        this.packageInfo = packageInfo;
        this.applicationInfo = packageInfo.applicationInfo;
        this.internalDataRoot = packageInfo.applicationInfo.dataDir;
        String ipd_temp = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            ipd_temp = packageInfo.applicationInfo.deviceProtectedDataDir;
        this.internalProtectedDataRoot = ipd_temp;

        // Called on the calling app's own Context, so only the volume prefix of each result is
        // useful, because the volumes are shared by every package. Index 0 is the primary volume.
        // Later entries can be null while their volume is unavailable, hence the null check on
        // index 1.
        File[] edird = context.getExternalFilesDirs(null);
        if(edird.length >= 1) {
            // Only the first two entries are used, so a third or later volume is ignored.
            if(edird.length > 1){
                String path = edird[0].getAbsolutePath();
                // Strips the calling app's own /Android/data/<its package>/files suffix to leave
                // the volume root. For example, /storage/emulated/0/Android/data/com.example/files
                // becomes /storage/emulated/0.
                path = path.substring(0, path.lastIndexOf(String.format("/Android/data/%s/files", context.getPackageName())));
                this.primaryExternalStorageRoot = path;

                if(edird[1] != null) {
                    path = edird[1].getAbsolutePath();
                    path = path.substring(0, path.lastIndexOf(String.format("/Android/data/%s/files", context.getPackageName())));
                    this.secondaryExternalStorageRoot = path;
                }
            }else {
                String path = edird[0].getAbsolutePath();
                path = path.substring(0, path.lastIndexOf(String.format("/Android/data/%s/files", context.getPackageName())));
                this.primaryExternalStorageRoot = path;
                // With a single volume the secondary root is set to null, so every secondary
                // getter returns null.
                this.secondaryExternalStorageRoot = null;
            }
        }
    }

    public File getInternalDataRootDir(){
        return new File(this.internalDataRoot);
    }

    /**
     * The internal getters do not check existence, so a returned File may name a folder the
     * package never created.
     */
    public File getInternalCacheDir(){
        return new File(String.format("%s/cache", this.internalDataRoot));
    }

    public File getInternalCodeCacheDir(){
        return new File(String.format("%s/code_cache", this.internalDataRoot));
    }

    public File getInternalFilesDir(){
        return new File(String.format("%s/files", this.internalDataRoot));
    }

    public File getInternalDatabaseDir(){
        return new File(String.format("%s/databases", this.internalDataRoot));
    }

    public File getInternalNoBackupDir(){
        return new File(String.format("%s/no_backup", this.internalDataRoot));
    }

    public File getInternalPreferencesDir(){
        return new File(String.format("%s/shared_prefs", this.internalDataRoot));
    }

    /**
     * subdirName is inserted as given, so "a/b" yields a nested path.
     */
    public File getInternalSubDir(String subdirName){
        return new File(String.format("%s/%s", this.internalDataRoot, subdirName));
    }

    public File getInternalProtectedDataRootDir(){
        // Below Android 7.0 each protected getter returns null instead of building a path on the
        // null root.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return new File(this.internalProtectedDataRoot);
        return null;
    }

    public File getInternalProtectedCacheDir(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return new File(String.format("%s/cache", this.internalProtectedDataRoot));
        return null;
    }

    public File getInternalProtectedCodeCacheDir(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return new File(String.format("%s/code_cache", this.internalProtectedDataRoot));
        return null;
    }

    public File getInternalProtectedFilesDir(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return new File(String.format("%s/files", this.internalProtectedDataRoot));
        return null;
    }

    public File getInternalProtectedDatabaseDir(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return new File(String.format("%s/databases", this.internalProtectedDataRoot));
        return null;
    }

    public File getInternalProtectedNoBackupDir(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return new File(String.format("%s/no_backup", this.internalProtectedDataRoot));
        return null;
    }

    public File getInternalProtectedPreferencesDir(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return new File(String.format("%s/shared_prefs", this.internalProtectedDataRoot));
        return null;
    }

    public File getInternalProtectedSubDir(String subdirName){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return new File(String.format("%s/%s", this.internalProtectedDataRoot, subdirName));
        return null;
    }

    /**
     * Rebuilt from the volume root and the target package's name. For example, root
     * /storage/emulated/0 with package com.example gives
     * /storage/emulated/0/Android/data/com.example.
     */
    public File getPrimaryExternalDataRootDir(){
        if(this.primaryExternalStorageRoot != null)
            return new File(String.format("%s/Android/data/%s", this.primaryExternalStorageRoot, this.packageInfo.packageName));
        return null;
    }

    public File getPrimaryExternalFilesDir(){
        if(this.primaryExternalStorageRoot != null)
            return new File(String.format("%s/Android/data/%s/files", this.primaryExternalStorageRoot, this.packageInfo.packageName));
        return null;
    }

    public File getPrimaryExternalCacheDir(){
        if(this.primaryExternalStorageRoot != null)
            return new File(String.format("%s/Android/data/%s/cache", this.primaryExternalStorageRoot, this.packageInfo.packageName));
        return null;
    }

    /**
     * OBB and media folders live in their own Android/obb and Android/media trees beside
     * Android/data.
     */
    public File getPrimaryExternalObbDir(){
        if(this.primaryExternalStorageRoot != null)
            return new File(String.format("%s/Android/obb/%s", this.primaryExternalStorageRoot, this.packageInfo.packageName));
        return null;
    }

    public File getPrimaryExternalMediaDir(){
        if(this.primaryExternalStorageRoot != null)
            return new File(String.format("%s/Android/media/%s", this.primaryExternalStorageRoot, this.packageInfo.packageName));
        return null;
    }

    /**
     * Mirrors the primary getters against the second volume.
     */
    public File getSecondaryExternalDataRootDir(){
        if(this.secondaryExternalStorageRoot != null)
            return new File(String.format("%s/Android/data/%s", this.secondaryExternalStorageRoot, this.packageInfo.packageName));
        return null;
    }

    public File getSecondaryExternalFilesDir(){
        if(this.secondaryExternalStorageRoot != null)
            return new File(String.format("%s/Android/data/%s/files", this.secondaryExternalStorageRoot, this.packageInfo.packageName));
        return null;
    }

    public File getSecondaryExternalCacheDir(){
        if(this.secondaryExternalStorageRoot != null)
            return new File(String.format("%s/Android/data/%s/cache", this.secondaryExternalStorageRoot, this.packageInfo.packageName));
        return null;
    }

    public File getSecondaryExternalObbDir(){
        if(this.secondaryExternalStorageRoot != null)
            return new File(String.format("%s/Android/obb/%s", this.secondaryExternalStorageRoot, this.packageInfo.packageName));
        return null;
    }

    public File getSecondaryExternalMediaDir(){
        if(this.secondaryExternalStorageRoot != null)
            return new File(String.format("%s/Android/media/%s", this.secondaryExternalStorageRoot, this.packageInfo.packageName));
        return null;
    }

    /**
     * Puts the base APK first, then any split APKs in the order ApplicationInfo lists them.
     * splitPublicSourceDirs is null when there are no splits, and the loop condition then leaves a
     * one-element list.
     */
    public List<File> getArchiveLocations(){
        List<File> archives = new ArrayList<>(0);
        archives.add(new File(this.applicationInfo.publicSourceDir));
        String[] splits = this.applicationInfo.splitPublicSourceDirs;
        for(int i = 0; splits !=  null && i < splits.length; i++)
            archives.add(new File(splits[i]));
        return archives;
    }
}
