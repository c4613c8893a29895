/*
 * Keeps an in-memory index of backups, keyed by package name, with each package's list holding
 * entries of package, timestamp and version code. The constructors fill it from source containers,
 * which get stamp 0, or from data pack containers, which keep their version code only when they
 * contain an installer. The static parsers turn dash-separated file names into entries without
 * adding them. Lookups scan one package's list in insertion order.
 */
package com.zaltetia.ragib.appbackup.iap.utils._dynamic;

import com.zaltetia.ragib.appbackup.iap.enums.DataPackType;
import com.zaltetia.ragib.appbackup.iap.enums.InstallerType;
import com.zaltetia.ragib.appbackup.iap.models.BackupDatabaseEntry;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupDatabase {
    private final Map<String, List<BackupDatabaseEntry>> backupMap;

    public BackupDatabase(){
        backupMap = new HashMap<>(0);
    }

    /**
     * The installerType argument is not read; every entry gets stamp 0L.
     */
    public BackupDatabase(List<SourceContainer> sourceContainers, InstallerType installerType){
        backupMap = new HashMap<>(0);

        for(int i=0; i<sourceContainers.size(); i++){
            SourceContainer sourceContainer = sourceContainers.get(i);

            add(sourceContainer.getPackageName(), 0L, sourceContainer.getVersionCode());
        }
    }

    public BackupDatabase(List<DataPackContainer> dataPackContainers, DataPackType dataPackType){
        backupMap = new HashMap<>(0);

        for(int i=0; i<dataPackContainers.size(); i++){
            DataPackContainer dataPackContainer = dataPackContainers.get(i);

            add(dataPackContainer.getPackageName(), dataPackContainer.getTimeStamp(), dataPackContainer.containsInstaller()?dataPackContainer.getVersionCode():0);
        }
    }

    /**
     * Reads "category-package-version.ext" or "category-package-version-types.ext". For example
     * "a-com.x-42.apk" splits into three parts, and "42.apk" is cut at its first dot to give
     * version 42. Every result carries stamp -1.
     */
    public static BackupDatabaseEntry getInstallerBackupDatabaseEntry(String nameWithExtension){
        String[] splitParts = nameWithExtension.split("-");
        if(splitParts.length<3) //too few name parts
            return null;
        else {
            String category = null;
            String packageName = null;
            int versionCode = 0;

            try {
                category = splitParts[0];
                packageName = splitParts[1];

                if(splitParts.length>3) {
                    // A fourth part with no dot makes substring throw, which the outer catch turns
                    // into a null return.
                    String packTypes = splitParts[3].substring(0, splitParts[3].lastIndexOf("."));

                    try {
                        // A version that is not a number is logged and left at 0, so the entry is
                        // still returned.
                        versionCode = Integer.parseInt(splitParts[2]);
                    }catch (Exception E) {
                        E.printStackTrace();
                    }
                }else{
                    try {
                        // If the third part has no dot, the throw is caught here and the version
                        // stays 0.
                        String packTypes = splitParts[2].substring(0, splitParts[2].indexOf("."));
                        versionCode = Integer.parseInt(packTypes);
                    }catch (Exception E) {
                        E.printStackTrace();
                    }
                }
            }catch (Exception E){
                E.printStackTrace();
                return null;
            }

            return new BackupDatabaseEntry(packageName, -1L, versionCode);
        }
    }

    /**
     * Needs at least four dash parts. Five or more parts give the version from the third part and
     * the stamp from the fifth, so "d-com.x-42-t-1700" gives version 42 and stamp 1700. Exactly
     * four parts give only a stamp, with version 0.
     */
    public static BackupDatabaseEntry getDataBackupDatabaseEntry(String nameWithExtension){
        String[] splitParts = nameWithExtension.split("-");
        if(splitParts.length<4) //too few name parts
            return null;
        else {
            String category = null;
            String packageName = null;
            int versionCode = 0;
            long stamp = 0;

            try {
                category = splitParts[0];
                packageName = splitParts[1];

                if(splitParts.length > 4){
                    String packageNameWithExtension = splitParts[3];

                    try {
                        versionCode = Integer.parseInt(splitParts[2]);
                    }catch (Exception E) {
                        E.printStackTrace();
                    }

                    try {
                        stamp = Long.parseLong(splitParts[4]);
                    }catch (Exception E) {
                        E.printStackTrace();
                    }
                }else{
                    try {
                        // The whole fourth part is parsed, so any trailing extension makes parsing
                        // fail and leaves the stamp at 0.
                        stamp = Long.parseLong(splitParts[3]);
                    }catch (Exception E) {
                        E.printStackTrace();
                    }
                }
            }catch (Exception E){
                E.printStackTrace();
                return null;
            }

            return new BackupDatabaseEntry(packageName, stamp, versionCode);
        }
    }

    /**
     * Returns a new flattened list that skips null entries. Packages come out in HashMap iteration
     * order, which is not defined.
     */
    public List<BackupDatabaseEntry> getAllEntries(){
        List<BackupDatabaseEntry> database = new ArrayList<>(0);
        for(Map.Entry<String, List<BackupDatabaseEntry>> entry : backupMap.entrySet()){
            List<BackupDatabaseEntry> packageBackups = entry.getValue();

            for(int i=0; i<packageBackups.size(); i++){
                BackupDatabaseEntry temp = packageBackups.get(i);

                if(temp!=null)
                    database.add(temp);
            }
        }

        return database;
    }

    public List<BackupDatabaseEntry> getEntriesFor(String packageName){
        // Returns the stored list itself, so changes to it change the database. Returns null for
        // an unknown package.
        return backupMap.get(packageName);
    }

    /**
     * Ties keep the entry added earliest, because only a strictly greater version code replaces
     * the current pick.
     */
    public BackupDatabaseEntry getLatestVersionCodeEntry(String packageName){
        List<BackupDatabaseEntry> temp = backupMap.get(packageName);


        if(temp==null || temp.isEmpty()) return null;
        else {
            BackupDatabaseEntry latestVersion = temp.get(0);

            for(int i=1; i<temp.size(); i++){
                BackupDatabaseEntry curr = temp.get(i);
                if(curr.getVersionCode()>latestVersion.getVersionCode()){
                    latestVersion = curr;
                }
            }

            return latestVersion;
        }
    }

    /**
     * Compares stamps in the same way, and the earliest-added entry wins ties.
     */
    public BackupDatabaseEntry getLatestStampEntry(String packageName){
        List<BackupDatabaseEntry> temp = backupMap.get(packageName);

        if(temp==null || temp.isEmpty()) return null;
        else {
            BackupDatabaseEntry latestVersion = temp.get(0);

            for(int i=1; i<temp.size(); i++){
                BackupDatabaseEntry curr = temp.get(i);

                if(curr.getStamp()>latestVersion.getStamp()){
                    latestVersion = curr;
                }
            }

            return latestVersion;
        }
    }

    /**
     * Returns the first entry with that version code, even if several share it with different
     * stamps.
     */
    public BackupDatabaseEntry getSpecificVersionCodeEntry(String packageName, int versionCode){
        List<BackupDatabaseEntry> temp = backupMap.get(packageName);

        if(temp==null || temp.isEmpty())
            return null;
        else {
            for(int i=0; i<temp.size(); i++){
                BackupDatabaseEntry curr = temp.get(i);

                if(curr.getVersionCode() == versionCode){
                    return curr;
                }
            }

            return null;
        }
    }

    public BackupDatabaseEntry getSpecificStampEntry(String packageName, long timeStamp){
        List<BackupDatabaseEntry> temp = backupMap.get(packageName);

        if(temp==null || temp.isEmpty())
            return null;
        else {
            for(int i=0; i<temp.size(); i++){
                BackupDatabaseEntry curr = temp.get(i);

                if(curr.getStamp()==timeStamp){
                    return curr;
                }
            }

            return null;
        }
    }

    /**
     * Adds an entry unless one with the same package, version and stamp already exists. Entries
     * differing in only one of these are kept side by side.
     */
    public void add(String packageName, long timeStamp, int versionCode){
        List<BackupDatabaseEntry> backupDatabaseEntries = backupMap.get(packageName);
        if(backupDatabaseEntries==null){
            backupDatabaseEntries = new ArrayList<>(0);
            backupDatabaseEntries.add(new BackupDatabaseEntry(packageName, timeStamp, versionCode));

            backupMap.put(packageName, backupDatabaseEntries);
        }else{
            int index = -1;
            for(int i=0; i<backupDatabaseEntries.size(); i++){
                BackupDatabaseEntry temp = backupDatabaseEntries.get(i);
                if( temp.getPackageName().equals(packageName)
                        && temp.getVersionCode()==versionCode
                        && temp.getStamp()==timeStamp)
                {
                    index = i;
                    break;
                }
            }

            if(index==-1){
                backupDatabaseEntries.add(new BackupDatabaseEntry(packageName, timeStamp, versionCode));
            }
        }
    }

    public void add(BackupDatabaseEntry backupDatabaseEntry){
        add(backupDatabaseEntry.getPackageName(), backupDatabaseEntry.getStamp(), backupDatabaseEntry.getVersionCode());
    }

    /**
     * Removes only the first entry with that version code, whatever its stamp. An emptied list
     * stays in the map, so containsPackage still returns true afterwards.
     */
    public void removeDatabaseEntry(String packageName, int versionCode){
        List<BackupDatabaseEntry> entries = backupMap.get(packageName);
        if(!(entries==null || entries.isEmpty())){
            int index = -1;
            for(int i=0; i<entries.size(); i++){
                BackupDatabaseEntry temp = entries.get(i);

                if(temp.getPackageName().equals(packageName)
                        && temp.getVersionCode() == versionCode)
                {
                    index = i;
                    break;
                }
            }

            if(index!=-1)
                entries.remove(index);
        }
    }

    public boolean containsPackage(String packageName){
        // Checks only that a list exists, not that it has entries.
        return backupMap.get(packageName)!=null;
    }

    public void clearAll(){
        try {
            backupMap.clear();
        }catch (Exception E) {
            E.printStackTrace();
        }
    }
}
