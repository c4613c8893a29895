/*
 * Scans the installer, full-data and external-data backup folders, builds a container for each
 * readable backup file, and returns the containers filtered by an optional keyword, pruned to a
 * per-package limit and optionally sorted by a stored order preference. Each public getter first
 * calls a private loader. The loader lists either a File directory or a DocumentFile directory
 * held in RunTimeDataStorage. The getter then groups the results by package name, deletes surplus
 * backup files and, when enabled, duplicate ones from storage, and finally sorts. All the loops
 * share the volatile stop flag: once requestStopCleanup sets it, the remaining grouping, deletion
 * and sorting steps are skipped and whatever has been collected so far is returned. Preferences
 * are read on every call, so a changed limit or order applies to the next call.
 */
package com.zaltetia.ragib.appbackup.iap.utils._dynamic;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.enums.DataPackType;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.preferences.PreferenceHandler;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupFilter {

    private final Context context;
    private final PackageManager pm;
    private final Gson parser;
    /**
     * Written by requestStopCleanup, possibly from another thread, and read at each loop step;
     * volatile makes that write visible to the thread running a filter. Nothing resets it to false
     * after construction, so an instance stays stopped for good.
     */
    private volatile boolean stop;

    /**
     * The three collaborators are kept for the loaders, which receive them as arguments; stop
     * starts false so filtering runs until a stop is requested.
     */
    public BackupFilter(Context context, PackageManager pm, Gson parser) {
        this.context = context;
        this.pm = pm;
        this.parser = parser;
        this.stop = false;
    }

    /**
     * Sorts in place by the stored order id. Id 2 sorts by app name Z to A, 3 and 4 by backup file
     * size ascending and descending, and 5 and 6 by the file's last-modified time oldest and
     * newest first. Id 1 and any unknown id use A to Z by name, ignoring case.
     */
    private void sortApkList(PreferenceHandler prefs, List<SourceContainer> src) {

        switch(prefs.getInt("app_backup_list_order_id", 1, false)) {

            case 2:
                Collections.sort(src, new Comparator<SourceContainer>() {
                    public int compare(SourceContainer s1, SourceContainer s2) {
                        return s2.getAppName().compareToIgnoreCase(s1.getAppName());
                    }});
                break;

            case 3:
                Collections.sort(src, new Comparator<SourceContainer>() {
                    public int compare(SourceContainer s1, SourceContainer s2) {
                        return Long.compare(s1.getSrc().length(), s2.getSrc().length());
                    }});
                break;

            case 4:
                Collections.sort(src, new Comparator<SourceContainer>() {
                    public int compare(SourceContainer s1, SourceContainer s2) {
                        return Long.compare(s2.getSrc().length(), s1.getSrc().length());
                    }});
                break;

            case 5:
                Collections.sort(src, new Comparator<SourceContainer>() {
                    public int compare(SourceContainer s1, SourceContainer s2) {
                        return Long.compare(s1.getSrc().lastModified(), s2.getSrc().lastModified());
                    }});
                break;

            case 6:
                Collections.sort(src, new Comparator<SourceContainer>() {
                    public int compare(SourceContainer s1, SourceContainer s2) {
                        return Long.compare(s2.getSrc().lastModified(), s1.getSrc().lastModified());
                    }});
                break;
            // Id 1 has no body of its own and falls through to the default, so it shares the A to
            // Z ordering with unknown ids.
            case 1:

            default:
                Collections.sort(src, new Comparator<SourceContainer>() {
                    public int compare(SourceContainer s1, SourceContainer s2) {
                        return s1.getAppName().compareToIgnoreCase(s2.getAppName());
                    }});
                break;
        }
    }

    /**
     * Uses the same order ids as sortApkList, but names come from getName and ids 5 and 6 use the
     * pack's stored timestamp rather than the file's modification time.
     */
    private void sortBundleList(PreferenceHandler prefs, List<DataPackContainer> src) {

        switch(prefs.getInt("app_backup_list_order_id", 1, false)) {

            case 2:
                Collections.sort(src, new Comparator<DataPackContainer>() {
                    public int compare(DataPackContainer dp1, DataPackContainer dp2) {
                        return dp2.getName().compareToIgnoreCase(dp1.getName().toLowerCase());
                    }});
                break;

            case 3:
                Collections.sort(src, new Comparator<DataPackContainer>() {
                    public int compare(DataPackContainer dp1, DataPackContainer dp2) {
                        return Long.compare(dp1.getSrc().length(), dp2.getSrc().length());
                    }});
                break;

            case 4:
                Collections.sort(src, new Comparator<DataPackContainer>() {
                    public int compare(DataPackContainer dp1, DataPackContainer dp2) {
                        return Long.compare(dp2.getSrc().length(), dp1.getSrc().length());
                    }});
                break;

            case 5:
                Collections.sort(src, new Comparator<DataPackContainer>() {
                    public int compare(DataPackContainer dp1, DataPackContainer dp2) {
                        return Long.compare(dp1.getTimeStamp(), dp2.getTimeStamp());
                    }});
                break;

            case 6:
                Collections.sort(src, new Comparator<DataPackContainer>() {
                    public int compare(DataPackContainer dp1, DataPackContainer dp2) {
                        return Long.compare(dp2.getTimeStamp(), dp1.getTimeStamp());
                    }});
                break;
            case 1:

            default:
                Collections.sort(src, new Comparator<DataPackContainer>() {
                    public int compare(DataPackContainer dp1, DataPackContainer dp2) {
                        return dp1.getName().compareToIgnoreCase(dp2.getName().toLowerCase());
                    }});
                break;
        }
    }

    /**
     * Returns installer backups, at most maxBackup per package with the highest version codes
     * kept. It deletes from storage any backup beyond that limit and, when the duplicate flag is
     * on, any repeat of a version already seen.
     */
    public List<SourceContainer> getFilteredContainerList(
            PreferenceHandler prefs,
            String keyword,
            boolean shouldSort
    ) {

        boolean delDupInstall =
                prefs.getBoolean("delete_duplicate_installers_flag", true, false);

        // A limit of 0 means no limit; any other value caps how many versions per package are
        // kept.
        int maxBackup =
                prefs.getInt("max_installer_backup_per_package_id", 0, false);

        List<SourceContainer> resultList = new ArrayList<>(0);

        Map<String, List<SourceContainer>> map = new HashMap<>(0);

        List<SourceContainer> incList = loadInstallerBackups(prefs, context, pm, parser, keyword);

        // Groups by package name. The first container seen for a given version code stays; a later
        // one with the same code is left out of the result and, with the duplicate flag on, its
        // file is deleted. A list never holds two equal codes, so at most one match is found per
        // container.
        for (int i = 0; !stop && i < incList.size(); ++i) {
            SourceContainer cont = incList.get(i);
            String name = cont.getPackageName();
            int versionCode = cont.getVersionCode();
            List<SourceContainer> list = map.get(name);
            if (list == null) {
                list = new ArrayList<>(0);
                list.add(incList.get(i));
                map.put(name, list);
            } else {
                boolean duplicateFound = false;
                for (int o = 0; !stop && o < list.size(); ++o) {
                    int versionCode2 = list.get(o).getVersionCode();
                    if (versionCode == versionCode2) {
                        if (delDupInstall) {
                            cont.getSrc().delete();
                        }
                        duplicateFound = true;
                    }
                }

                if (!duplicateFound) {
                    list.add(incList.get(i));
                }
            }
        }

        // HashMap iteration order is unspecified, so without shouldSort the result has no defined
        // order across packages.
        for (Map.Entry<String, List<SourceContainer>> entry : map.entrySet()) {
            if (stop)
                break;
            List<SourceContainer> list = entry.getValue();
            // Sorting highest version first lets the cap below keep the newest codes.
            Collections.sort(list, new Comparator<SourceContainer>() {
                public int compare(SourceContainer s1, SourceContainer s2) {
                    return s2.getVersionCode() - s1.getVersionCode();
                }});
            for (int i = 0; !stop && i < list.size(); ++i) {
                // Example: with maxBackup 2 and versions sorted as 30, 20, 10, indexes 0 and 1 are
                // returned and the file for version 10 is deleted. With maxBackup 0 this test
                // always fails, so everything is kept.
                if (i >= maxBackup && maxBackup != 0) {
                    list.get(i).getSrc().delete();
                } else {
                    resultList.add(list.get(i));
                }
            }
        }

        // Skipped after a stop, so a partial result comes back in map order.
        if (!stop && shouldSort)
            sortApkList(prefs, resultList);

        return resultList;
    }

    /**
     * Returns full-data packs. When the per-package limit is positive, it keeps only the newest
     * packs by timestamp and deletes the files of older ones; otherwise the loaded list is
     * returned without pruning.
     */
    public List<DataPackContainer> getFilteredBundleList(
            PreferenceHandler prefs,
            String keyword,
            boolean shouldSort
    ) {

        int maxBackup = prefs.getInt("max_full_data_backup_per_package_id", 0, false);

        // lastList collects the kept packs only on the pruning path; otherwise it is replaced by
        // the loaded list.
        List<DataPackContainer> tempList, lastList = new ArrayList<>(0);

        tempList = loadAppBundleBackups(prefs, context, pm, parser, keyword, DataPackType.TYPE_FULL_DATA);

        // A limit of 0 or below skips grouping entirely, and no file is deleted.
        if (maxBackup > 0) {

            Map<String, List<DataPackContainer>> map = new HashMap<>(0);

            for (int i = 0; !stop && i < tempList.size(); ++i) {
                List<DataPackContainer> list;
                list = map.get(tempList.get(i).getPackageName());
                if (list == null) {
                    list = new ArrayList<>(0);
                    list.add(tempList.get(i));
                    map.put(tempList.get(i).getPackageName(), list);
                } else {
                    list.add(tempList.get(i));
                }
            }

            if (!stop) {
                for (Map.Entry<String, List<DataPackContainer>> entry : map.entrySet()) {
                    if (stop)
                        break;
                    List<DataPackContainer> list = entry.getValue();
                    Collections.sort(list, new Comparator<DataPackContainer>() {
                        public int compare(DataPackContainer p1, DataPackContainer p2) {
                            return Long.compare(p2.getTimeStamp(), p1.getTimeStamp());
                        }
                    });
                    // Example: with maxBackup 1 and three packs of one package stamped 300, 200
                    // and 100, the pack stamped 300 is kept and the other two files are deleted.
                    for (int i = 0; !stop && i < list.size(); ++i) {
                        if (i < maxBackup) {
                            lastList.add(list.get(i));
                        } else {
                            list.get(i).getSrc().delete();
                        }
                    }
                }
            }
        } else {
            // The loader's list is used as is, so the sort below rearranges that same list in
            // place.
            lastList = tempList;
        }

        if (!stop && shouldSort)
            sortBundleList(prefs, lastList);

        return lastList;
    }

    /**
     * Mirrors getFilteredBundleList for external-data packs, with its own limit preference; the
     * same pruning and deletion rules apply.
     */
    public List<DataPackContainer> getFilteredExtBundleList(
            PreferenceHandler prefs,
            String keyword,
            boolean shouldSort
    ) {

        int maxBackup = prefs.getInt("max_ext_data_backup_per_package_id", 0, false);

        List<DataPackContainer> tempList, lastList = new ArrayList<>(0);

        tempList = loadAppBundleBackups(prefs, context, pm, parser, keyword, DataPackType.TYPE_EXTERNAL_DATA);

        // As in the full-data path, a limit of 0 or below returns the loaded list unpruned and
        // deletes nothing.
        if (maxBackup > 0) {

            Map<String, List<DataPackContainer>> map = new HashMap<>(0);

            for (int i = 0; !stop && i < tempList.size(); ++i) {
                List<DataPackContainer> list;
                list = map.get(tempList.get(i).getPackageName());
                if (list == null) {
                    list = new ArrayList<>(0);
                    list.add(tempList.get(i));
                    map.put(tempList.get(i).getPackageName(), list);
                } else {
                    list.add(tempList.get(i));
                }
            }

            if (!stop) {
                for (Map.Entry<String, List<DataPackContainer>> entry : map.entrySet()) {
                    if (stop)
                        break;
                    List<DataPackContainer> list = entry.getValue();
                    Collections.sort(list, new Comparator<DataPackContainer>() {
                        public int compare(DataPackContainer p1, DataPackContainer p2) {
                            return Long.compare(p2.getTimeStamp(), p1.getTimeStamp());
                        }
                    });
                    // Packs are newest first, so indexes below the limit are the newest ones; the
                    // rest are deleted from storage.
                    for (int i = 0; !stop && i < list.size(); ++i) {
                        if (i < maxBackup) {
                            lastList.add(list.get(i));
                        } else {
                            list.get(i).getSrc().delete();
                        }
                    }
                }
            }
        } else {
            lastList = tempList;
        }

        if (!stop && shouldSort)
            sortBundleList(prefs, lastList);

        return lastList;
    }

    /**
     * Lists the installer backup folder and builds a SourceContainer for each file that matches
     * the keyword. The File directory is preferred and the DocumentFile directory is used only
     * when no File directory is set; with neither set, an empty list is returned.
     */
    private List<SourceContainer> loadInstallerBackups(
            PreferenceHandler prefs,
            Context context,
            PackageManager pm,
            Gson parser,
            String keyword
    ) {

        boolean deleteCorruptBackups =
                prefs.getBoolean("delete_corrupted_backups_flag", true, false);

        List<SourceContainer> list = new ArrayList<>(0);

        if (RunTimeDataStorage.apk_backup_dir != null) {

            File[] files = RunTimeDataStorage.apk_backup_dir.listFiles();

            // File.listFiles returns null for a path that cannot be listed, which the loop test
            // treats as an empty folder.
            for (int i = 0; files != null && i < files.length; ++i) {

                AndroidFile file;

                // A file that cannot be opened is logged and skipped rather than aborting the
                // whole scan.
                try {
                    file = new AndroidFile(context, files[i], "rw");
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                // only files whose name carries "-keyword-" when a keyword is given
                if (file.isFile() && (keyword != null ? file.getName().contains("-" + keyword + "-") : true)) {

                    SourceContainer cont;
                    // Construction may throw for a file that cannot be parsed, and such a file is
                    // skipped; one that builds but fails isValidPackage is also left out. Neither
                    // kind is deleted here.
                    try {
                        cont = new SourceContainer(context, pm, parser, file);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    if (cont.isValidPackage()) {
                        list.add(cont);
                    }
                }
            }
        } else if (RunTimeDataStorage.apk_backup_doc_dir != null) {

            DocumentFile[] docFiles = RunTimeDataStorage.apk_backup_doc_dir.listFiles();

            for (int i = 0; docFiles != null && i < docFiles.length; ++i) {

                AndroidFile file;

                try {
                    file = new AndroidFile(context, docFiles[i], "rw", false);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                // Keyword match example: with keyword abc, a name holding -abc- matches, while one
                // holding only -abcd- does not; a null keyword accepts every file.
                if (file.isFile() && (keyword != null ? file.getName().contains("-" + keyword + "-") : true)) {

                    SourceContainer cont;
                    try {
                        cont = new SourceContainer(context, pm, parser, file);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    if (cont.isValidPackage()) {
                        list.add(cont);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Runs the same scan as loadInstallerBackups, with packType choosing between the full-data and
     * external-data folders in both the File case and the DocumentFile case.
     */
    private List<DataPackContainer> loadAppBundleBackups(
            PreferenceHandler prefs,
            Context context,
            PackageManager pm,
            Gson parser,
            String keyword,
            DataPackType packType
    ) {

        boolean deleteCorruptBackups =
                prefs.getBoolean("delete_corrupted_backups_flag", true, false);

        List<DataPackContainer> list = new ArrayList<>(0);

        if (packType == DataPackType.TYPE_FULL_DATA ?
                RunTimeDataStorage.full_bundle_backup_dir != null : RunTimeDataStorage.ext_bundle_backup_dir != null) {

            File[] files = packType == DataPackType.TYPE_FULL_DATA ?
                    RunTimeDataStorage.full_bundle_backup_dir.listFiles() : RunTimeDataStorage.ext_bundle_backup_dir.listFiles();

            for (int i = 0; files != null && i < files.length; ++i) {

                AndroidFile file;

                try {
                    file = new AndroidFile(context, files[i], "rw");
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                if (file.isFile() && (keyword != null ? file.getName().contains("-" + keyword + "-") : true)) {

                    DataPackContainer cont;
                    try {
                        cont = new DataPackContainer(context, parser, file);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    if (cont.isValidPackage()) {
                        // A valid pack is kept only when its own recorded type equals the
                        // requested one, so a folder holding both kinds yields each kind only to
                        // its matching getter; any other packType adds nothing.
                        switch (packType) {
                            case TYPE_FULL_DATA:
                                if (cont.getDataPackType()
                                        == DataPackType.TYPE_FULL_DATA) {
                                    list.add(cont);
                                }
                                break;
                            case TYPE_EXTERNAL_DATA:
                                if (cont.getDataPackType()
                                        == DataPackType.TYPE_EXTERNAL_DATA) {
                                    list.add(cont);
                                }
                                break;
                        }
                    }
                }
            }
        } else if (packType == DataPackType.TYPE_FULL_DATA ?
                RunTimeDataStorage.full_bundle_backup_doc_dir != null : RunTimeDataStorage.ext_bundle_backup_doc_dir != null) {

            DocumentFile[] docFiles = packType == DataPackType.TYPE_FULL_DATA ?
                    RunTimeDataStorage.full_bundle_backup_doc_dir.listFiles() : RunTimeDataStorage.ext_bundle_backup_doc_dir.listFiles();

            for (int i = 0; docFiles != null && i < docFiles.length; ++i) {

                AndroidFile file;

                try {
                    // Apart from the extra constructor argument, this DocumentFile path follows
                    // the same skip rules as the File path above.
                    file = new AndroidFile(context, docFiles[i], "rw", false);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                if (file.isFile() && (keyword != null ? file.getName().contains("-" + keyword + "-") : true)) {

                    DataPackContainer cont;
                    try {
                        cont = new DataPackContainer(context, parser, file);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    if (cont.isValidPackage()) {
                        switch (packType) {
                            case TYPE_FULL_DATA:
                                if (cont.getDataPackType()
                                        == DataPackType.TYPE_FULL_DATA) {
                                    list.add(cont);
                                }
                                break;
                            case TYPE_EXTERNAL_DATA:
                                if (cont.getDataPackType()
                                        == DataPackType.TYPE_EXTERNAL_DATA) {
                                    list.add(cont);
                                }
                                break;
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * Only sets the flag. A loop in progress finishes its current step, and the loaders do not
     * check the flag, so a scan already listing files runs to completion before filtering stops.
     */
    public void requestStopCleanup() {
        stop = true;
    }
}
