/*
 * Builds backup file names for app installers and data archives in the form
 * name-package-versionCode-versionName, followed by an optional "-timestamp" and an extension
 * chosen by installer or data-pack type. Hyphens inside the app name and version name become
 * underscores before the parts are joined with hyphens. Every name then passes through
 * getValidLinuxFileName, which replaces path-unsafe characters and collapses runs of underscores.
 */
package com.zaltetia.ragib.appbackup.iap.utils._static;

import android.content.Context;

import com.zaltetia.ragib.appbackup.iap.enums.DataPackType;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;

public final class FileNameUtils {

    /**
     * Names an installer backup from loose fields. installerType 1 forces ".apk", 2 forces
     * ".sapk", 0 picks by isSplitPkg, and any other value gives ".zip".
     */
    public static String getInstallerBackupFileName(String appName, String packageName, String versionName, int versionCode, boolean isSplitPkg, int installerType, long timeStamp)
    {
        // A zero timestamp means no timestamp part, so the name ends straight in the extension.
        String timeStampStr = (timeStamp != 0) ? Long.toString(timeStamp) : null;
        StringBuilder extSB = new StringBuilder();

        switch (installerType)
        {
            case 1:
                extSB.append(timeStampStr != null ? "-" + timeStampStr + ".apk" : ".apk");
                break;

            case 2:
                extSB.append(timeStampStr != null ? "-" + timeStampStr + ".sapk" : ".sapk");
                break;

            case 0:
                extSB.append(timeStampStr != null ? "-" + (isSplitPkg ? timeStampStr + ".sapk" : timeStampStr + ".apk") : (isSplitPkg ? ".sapk" : ".apk"));
                break;

            default:
                extSB.append(timeStampStr != null ? "-" + timeStampStr + ".zip" : ".zip");
                break;
        }

        // Example: "My-App", "com.ex", 12, "1.2-beta", type 0, not split, timestamp 0 gives
        // "My_App-com.ex-12-1.2_beta.apk". A null version name is replaced by the absolute version
        // code, so "12" would appear twice.
        return getValidLinuxFileName(String.format("%s-%s-%s-%s%s", appName.replaceAll("-", "_"), packageName, versionCode, versionName != null ? versionName.replaceAll("-", "_") : Integer.toString(Math.abs(versionCode)), extSB.toString()));
    }


    /**
     * Same naming rule as the overload above, with every field taken from the
     * InstalledPackageInfo.
     */
    public static String getInstallerBackupFileName(Context context, InstalledPackageInfo ipi, int installerType, long timeStamp)
    {
        String timeStampStr = (timeStamp != 0) ? Long.toString(timeStamp) : null;
        StringBuilder extSB = new StringBuilder();

        switch (installerType)
        {
            case 1:
                extSB.append(timeStampStr != null ? "-" + timeStampStr + ".apk" : ".apk");
                break;

            case 2:
                extSB.append(timeStampStr != null ? "-" + timeStampStr + ".sapk" : ".sapk");
                break;

            case 0:
                extSB.append(timeStampStr != null ? "-" + (ipi.isSplitPkg() ? timeStampStr + ".sapk" : timeStampStr + ".apk") : (ipi.isSplitPkg() ? ".sapk" : ".apk"));
                break;

            default:
                extSB.append(timeStampStr != null ? "-" + timeStampStr + ".zip" : ".zip");
                break;
        }

        return getValidLinuxFileName(String.format("%s-%s-%s-%s%s", ipi.getAppName().replaceAll("-", "_"), ipi.getPackageName(), ipi.getVersionCode(), ipi.getVersionName() != null ? ipi.getVersionName().replaceAll("-", "_") : Integer.toString(Math.abs(ipi.getVersionCode())), extSB.toString()));
    }

    /**
     * Names a data archive. External data gets "-ext.zip", full data gets "-comp.zip" and other
     * pack types get plain ".zip". The version fields are included only when the pack also
     * contains an installer.
     */
    public static String getDataBackupFileName(Context context, DataPackContainer dataPackContainer)
    {
        String timeStampStr = (dataPackContainer.getTimeStamp() != 0) ? Long.toString(dataPackContainer.getTimeStamp()) : null;
        String ext;

        switch (dataPackContainer.getDataPackType())
        {
            case TYPE_EXTERNAL_DATA:
                ext = timeStampStr != null ? "-" + timeStampStr + "-ext" + ".zip" : "-ext" + ".zip";
                break;

            case TYPE_FULL_DATA:
                ext = timeStampStr != null ? "-" + timeStampStr + "-comp" + ".zip" : "-comp" + ".zip";
                break;

            default:
                ext = timeStampStr != null ? "-" + timeStampStr + ".zip" : ".zip";
                break;
        }

        if (dataPackContainer.containsInstaller())
        {
            return getValidLinuxFileName(String.format("%s-%s-%s-%s%s", dataPackContainer.getName().replaceAll("-", "_"), dataPackContainer.getPackageName(), dataPackContainer.getVersionCode(), dataPackContainer.getVersionName() != null ? dataPackContainer.getVersionName().replaceAll("-", "_") : Integer.toString(Math.abs(dataPackContainer.getVersionCode())), ext));
        }
        else
        {
            // Without an installer the name is only name-package plus the suffix, for example
            // "My_App-com.ex-1700-comp.zip" when the timestamp is 1700.
            return getValidLinuxFileName(String.format("%s-%s%s", dataPackContainer.getName().replaceAll("-", "_"), dataPackContainer.getPackageName(), ext));
        }
    }

    /**
     * Same rule as the container overload, except that makeInstaller decides whether the version
     * fields are included.
     */
    public static String getDataBackupFileName(Context context, InstalledPackageInfo ipi, DataPackType dataPackType, long timeStamp, boolean makeInstaller)
    {
        String timeStampStr = (timeStamp != 0) ? Long.toString(timeStamp) : null;
        String ext;

        switch (dataPackType)
        {
            case TYPE_EXTERNAL_DATA:
                ext = timeStampStr != null ? "-" + timeStampStr + "-ext" + ".zip" : "-ext" + ".zip";
                break;

            case TYPE_FULL_DATA:
                ext = timeStampStr != null ? "-" + timeStampStr + "-comp" + ".zip" : "-comp" + ".zip";
                break;

            default:
                ext = timeStampStr != null ? "-" + timeStampStr + ".zip" : ".zip";
                break;
        }

        if (makeInstaller)
        {
            return getValidLinuxFileName(String.format("%s-%s-%s-%s%s", ipi.getAppName().replaceAll("-", "_"), ipi.getPackageName(), ipi.getVersionCode(), ipi.getVersionName() != null ? ipi.getVersionName().replaceAll("-", "_") : Integer.toString(Math.abs(ipi.getVersionCode())), ext));
        }
        else
        {
            return getValidLinuxFileName(String.format("%s-%s%s", ipi.getAppName().replaceAll("-", "_"), ipi.getPackageName(), ext));
        }
    }

    /**
     * Replaces each of / \ : " | ? * < > with an underscore and keeps every other character, then
     * collapses repeated underscores. Example: "a:/b" becomes "a__b" and then "a_b".
     */
    public static String getValidLinuxFileName(final String name)
    {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < name.length(); i++)
        {
            boolean invalidChar = (name.charAt(i) == '/' || name.charAt(i) == '\\' || name.charAt(i) == ':' || name.charAt(i) == '"'
                    || name.charAt(i) == '|' || name.charAt(i) == '?' || name.charAt(i) == '*' || name.charAt(i) == '<' || name.charAt(i) == '>');
            if (invalidChar)
            {
                stringBuilder.append('_');
                continue;
            }
            stringBuilder.append(name.charAt(i));
        }
        return getNonRepeatedUnderScoreStr(stringBuilder.toString());
    }


    /**
     * Repeatedly replaces the first "__" with "_" until none remain. Example: "a___b" becomes
     * "a__b", then "a_b"; any run of underscores ends as one.
     */
    public static String getNonRepeatedUnderScoreStr(String s)
    {
        while (s.contains("__"))
        {
            s = s.replaceFirst("__", "_");
        }
        return s;
    }
}
