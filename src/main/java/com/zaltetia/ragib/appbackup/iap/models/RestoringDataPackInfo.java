/*
 * Immutable record of one restore request: the backup file, the target package and display name,
 * and three flags for the kind and scope of the pack. It only stores and returns what its
 * constructor receives.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;

public class RestoringDataPackInfo {
    private final AndroidFile dataFileToRestore;
    private final String packageName, appName;
    /**
     * Fixed at construction; nothing here checks that the flags agree with one another.
     */
    private final boolean isDataPack, external, forAllUsers;

    public RestoringDataPackInfo(AndroidFile dataFileToRestore, String packageName, String appName,
                                 boolean isDataPack, boolean external, boolean forAllUsers){
        this.dataFileToRestore = dataFileToRestore;
        this.packageName = packageName;
        this.appName = appName;
        this.isDataPack = isDataPack;
        this.external = external;
        this.forAllUsers = forAllUsers;
    }

    public AndroidFile getDataFileToRestore() {
        return dataFileToRestore;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isDataPack() {
        return isDataPack;
    }

    public boolean isExternal() {
        return external;
    }

    public boolean isForAllUsers() {
        return forAllUsers;
    }
}
