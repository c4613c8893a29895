/*
 * Backs up an installed app as APK or split-APK packages and as data packs, and restores data
 * packs into the installed app. The split-APK writers share openZip for the compression level and
 * writeArchives for the APK entries; backupBundle reuses backupSplitAPK to build its embedded
 * installer. backupBundle and restoreBundle walk the same getComponents table, so entry names
 * written on backup are the names looked up on restore. All shell work goes through run, which
 * picks su or sh from asRoot, except readSsaid, which always uses su; every value put into a
 * command passes through quote first.
 */
package com.zaltetia.ragib.appbackup.iap.utils._static;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.enums.DataPackType;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.DataPackMetadata;
import com.zaltetia.ragib.appbackup.iap.models.FilePermissionInfo;
import com.zaltetia.ragib.appbackup.iap.models.PackageComponentsLocationProvider;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.models.SplitPackageMetadata;
import com.zaltetia.ragib.appbackup.iap.preferences.PreferenceHandler;
import com.zaltetia.ragib.appbackup.iap.shell.CommandResult;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes and reads the app's installer packages (.apk, .sapk, plain zip of APKs) and data packs.
 * A data pack is a zip holding its validation entry, metadata/metadata.json, the optional
 * installer apk/apk_src.apk (a .sapk for split apps) and one tar archive per app folder, encrypted
 * with the pack's key when it has one. Failures are printed and reported as null or false.
 */
public final class BackupUtils {

    /**
     * Used as the entry name under metadata/ and, followed by ":3", as that entry's body;
     * backupBundle writes its own keys in the same name-and-body form but at the zip root.
     */
    private static final String SPLIT_KEY = "appbackup_split_apk_package_file_validation_key_1503050";

    /**
     * One folder of an app inside a data pack. kind indexes the include/restore flags (data, int
     * cache, ext data, ext cache, obb, media); volume is 0 internal, 1 primary, 2 secondary
     * external; children named in skip are neither backed up nor wiped on restore.
     */
    private static final class Component {
        /**
         * Name of this folder's tar inside the pack; restoreBundle checks that the pack holds it
         * before restoring.
         */
        final String entry;
        /**
         * May be null; backupComponent and restoreBundle both skip a component whose dir is null.
         */
        final File dir;
        /**
         * kind indexes the six include or restore flags and volume indexes backupBundle's
         * three-element volume array; restoreBundle reads only kind, so volume has no effect on
         * restore.
         */
        final int kind, volume;
        /**
         * Matched exactly against each entry listChildPaths returns on backup, and turned into one
         * find "! -name" test per name on restore.
         */
        final List<String> skip;

        /**
         * With no skip names the list is empty, so every child is kept and every child is wiped.
         */
        Component(String entry, File dir, int kind, int volume, String... skip) {
            this.entry = entry;
            this.dir = dir;
            this.kind = kind;
            this.volume = volume;
            this.skip = Arrays.asList(skip);
        }
    }

    /**
     * Both backup and restore iterate this fixed twelve-entry table, so a pack's entry names must
     * equal these strings. Internal folders all use volume 0, so they depend only on their kind
     * flag; the two internal data roots skip their cache folders, which get their own cache
     * entries under kind 1. Example: "data/ext_0" is written only when includeExtData and
     * includePrimaryExternal are both true.
     */
    private static List<Component> getComponents(Context context, PackageInfo packageInfo) {
        PackageComponentsLocationProvider l = new PackageComponentsLocationProvider(context, packageInfo);
        return Arrays.asList(
                new Component("data/int", l.getInternalDataRootDir(), 0, 0, "cache", "code_cache", "lib"),
                new Component("cache/int", l.getInternalCacheDir(), 1, 0),
                new Component("data/int_de", l.getInternalProtectedDataRootDir(), 0, 0, "cache", "code_cache"),
                new Component("cache/int_de", l.getInternalProtectedCacheDir(), 1, 0),
                new Component("data/ext_0", l.getPrimaryExternalDataRootDir(), 2, 1, "cache"),
                new Component("cache/ext_0", l.getPrimaryExternalCacheDir(), 3, 1),
                new Component("obb/ext_0", l.getPrimaryExternalObbDir(), 4, 1),
                new Component("media/ext_0", l.getPrimaryExternalMediaDir(), 5, 1),
                new Component("data/ext_1", l.getSecondaryExternalDataRootDir(), 2, 2, "cache"),
                new Component("cache/ext_1", l.getSecondaryExternalCacheDir(), 3, 2),
                new Component("obb/ext_1", l.getSecondaryExternalObbDir(), 4, 2),
                new Component("media/ext_1", l.getSecondaryExternalMediaDir(), 5, 2));
    }

    /**
     * Copies the base APK to out. Returns the container read back from out, or null.
     */
    public static SourceContainer backupAPK(Context context, PackageManager pm, Gson gson, PackageInfo packageInfo, AndroidFile out) {
        try {
            // publicSourceDir is the base APK only; for a split app this method stores no splits.
            File apk = new File(packageInfo.applicationInfo.publicSourceDir);
            // A false result from the copy falls through to null, the same as an exception.
            if (CatCopyUtil.copyFromSrc(apk.getAbsolutePath(), out, apk.length(), false))
                return new SourceContainer(context, pm, gson, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes a .sapk: validation entry, metadata/metadata.json, sources/base.apk and the splits
     * under their own names. Returns the container read back from out, or null.
     */
    public static SourceContainer backupSplitAPK(Context context, PackageManager pm, PackageInfo packageInfo, Gson gson, AndroidFile out, int compressionModeId) {
        try {
            ApplicationInfo ai = packageInfo.applicationInfo;
            // Opens out for writing with the level that compressionModeId selects; see openZip.
            ZipOutputStream zos = openZip(out, compressionModeId);
            try {
                // The first entry; unlike a data pack's validation entry, this one sits under
                // metadata/.
                StreamUtils.writeZipEntry(zos, "metadata/" + SPLIT_KEY, (SPLIT_KEY + ":3").getBytes());
                // ApplicationInfo.minSdkVersion exists only from API 24 (N), so older devices
                // record their own SDK level instead; the icon may be null when getIconData fails.
                StreamUtils.writeZipEntry(zos, "metadata/metadata.json", gson.toJson(new SplitPackageMetadata(ai.loadLabel(pm).toString(),
                        packageInfo.packageName, packageInfo.versionName, packageInfo.versionCode,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? ai.minSdkVersion : Build.VERSION.SDK_INT, ai.targetSdkVersion,
                        3, getIconData(pm, ai))).getBytes());
                // The sources/ prefix is what extractSplitApks filters on.
                writeArchives(context, packageInfo, zos, "sources/");
            } finally {
                // Closed in finally so the stream is released even when a write throws; the
                // exception still reaches the outer catch and yields null.
                zos.close();
            }
            // Built only after close, so the container reads a finished zip.
            return new SourceContainer(context, pm, gson, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes base.apk and the splits at the root of a plain zip, for sharing. The returned
     * container only wraps out; it is not parsed.
     */
    public static SourceContainer getSplitZipPackage(Context context, PackageManager pm, PackageInfo packageInfo, Gson gson, AndroidFile out, int compressionModeId) {
        try {
            ZipOutputStream zos = openZip(out, compressionModeId);
            try {
                // An empty prefix puts base.apk and the splits at the zip root.
                writeArchives(context, packageInfo, zos, "");
            } finally {
                zos.close();
            }
            // This constructor gets no PackageManager or Gson.
            return new SourceContainer(context, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unpacks every sources/*.apk of a .sapk into folder by its simple name. False when none was
     * found or one failed.
     */
    public static boolean extractSplitApks(Context context, AndroidFile src, File folder) {
        try {
            AndroidZip zip = new AndroidZip(context, src, 0);
            int count = 0;
            for (ZipEntry entry : zip.getEntries()) {
                String name = entry.getName();
                // Keeps only file entries under sources/ that end in .apk, so the validation and
                // metadata entries are ignored.
                if (entry.isDirectory() || !name.startsWith("sources/") || !name.endsWith(".apk")) continue;
                // new File(name).getName() drops the folder part, so sources/split_config.en.apk
                // lands at folder/split_config.en.apk; the first failed extraction returns false
                // and leaves files already written in place.
                if (!StreamUtils.extractEntry(context, zip, name, new File(folder, new File(name).getName()), false)) return false;
                count++;
            }
            // A zip with no matching entry gives false.
            return count > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes a data pack of the app to out and returns it read back, or null. key, when not null,
     * encrypts the folder archives. asRoot runs the shell commands through su.
     */
    public static DataPackContainer backupBundle(Context context, PackageManager pm, PackageInfo packageInfo, Gson gson, File cacheDir, AndroidFile out,
                                                 DataPackType type, String key, int compressionModeId, boolean includeApk, boolean includeData,
                                                 boolean includeIntCache, boolean includeExtData, boolean includeExtCache, boolean includeObb,
                                                 boolean includeMedia, boolean includePrimaryExternal, boolean includeSecondaryExternal, boolean asRoot) {
        // nanoTime gives a unique-looking name in cacheDir; the file is used only for split apps,
        // and the outer finally deletes it on every path.
        File splitPackage = new File(cacheDir, System.nanoTime() + ".sapk");
        try {
            ApplicationInfo ai = packageInfo.applicationInfo;
            // splitNames is null when the app has only a base APK.
            boolean split = packageInfo.splitNames != null;
            // One encryptor for the whole pack, so the IV stored in the metadata matches every
            // encrypted archive.
            EncryptionManager.Encryptor encryptor = key != null ? new EncryptionManager.Encryptor(key) : null;
            // Only TYPE_FULL_DATA gets the first key; every other type gets the ext key.
            String validationKey = type == DataPackType.TYPE_FULL_DATA ? "appbackup_datapack_validation_key_1503050" : "appbackup_ext_datapack_validation_key_1503050";
            ZipOutputStream zos = openZip(out, compressionModeId);
            try {
                StreamUtils.writeZipEntry(zos, validationKey, (validationKey + ":3").getBytes());
                // The SSAID is read only for full packs, through su, and is null when that read
                // fails. The IV and encrypted IV are stored so restoreBundle can test a key before
                // touching any file; the timestamp is the backup time in milliseconds.
                StreamUtils.writeZipEntry(zos, "metadata/metadata.json", gson.toJson(new DataPackMetadata(ai.loadLabel(pm).toString(),
                        packageInfo.packageName, packageInfo.versionName,
                        type == DataPackType.TYPE_FULL_DATA ? readSsaid(context, packageInfo.packageName) : null,
                        getGrantedPermissions(pm, packageInfo.packageName),
                        encryptor != null ? encryptor.getIV() : null, encryptor != null ? encryptor.getEncryptedIV() : null,
                        getIconData(pm, ai), packageInfo.versionCode, 3, System.currentTimeMillis(),
                        encryptor != null, split, includeApk)).getBytes());
                // The installer entry is always named apk_src.apk, whether it holds a plain APK or
                // a .sapk.
                if (includeApk) {
                    File apk = new File(ai.publicSourceDir);
                    if (split) {
                        // Builds the .sapk in cacheDir with the same compression mode, then embeds
                        // that file in place of the base APK.
                        if (backupSplitAPK(context, pm, packageInfo, gson, new AndroidFile(context, splitPackage, "rw"), compressionModeId) == null)
                            throw new Exception("Could not back up the split package.");
                        apk = splitPackage;
                    }
                    // The installer is stored with a null encryptor, so it stays unencrypted even
                    // in a keyed pack.
                    StreamUtils.writeZipEntry(zos, "apk/apk_src.apk", apk, null, apk.length(), false);
                }
                // The index order must match Component.kind: data, internal cache, external data,
                // external cache, obb, media.
                boolean[] kinds = {includeData, includeIntCache, includeExtData, includeExtCache, includeObb, includeMedia};
                // Index 0 is internal storage and is always true. Example: "obb/ext_1" is written
                // only when includeObb and includeSecondaryExternal are both true.
                boolean[] volumes = {true, includePrimaryExternal, includeSecondaryExternal};
                for (Component component : getComponents(context, packageInfo))
                    if (kinds[component.kind] && volumes[component.volume])
                        backupComponent(component, zos, cacheDir, encryptor, asRoot);
            } finally {
                // A component that throws skips every later component and sends control to the
                // catch, so the method returns null.
                zos.close();
            }
            // The pack is read back from out only after the zip is closed.
            return new DataPackContainer(context, gson, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when no .sapk was made; deleting a missing file just returns false.
            splitPackage.delete();
        }
        return null;
    }

    /**
     * Writes the pack's selected folders back into the installed app's folders, which keep their
     * owner; restored files take it over. An encrypted pack needs the decryptor of its key. Only
     * entries the pack holds are touched.
     */
    public static boolean restoreBundle(Context context, PackageInfo packageInfo, DataPackContainer container, File cacheDir, PreferenceHandler preferenceHandler,
                                        EncryptionManager.Decryptor decryptor, boolean restoreData, boolean restoreIntCache, boolean restoreExtData,
                                        boolean restoreExtCache, boolean restoreObb, boolean restoreMedia, boolean restoreSsaid,
                                        boolean restorePermissions, boolean suspendApp, boolean asRoot) throws Exception {
        // The stored IV decrypts only with the right key.
        if (container.isEncrypted() && (decryptor == null || decryptor.getDecryptedDataFromData(container.getEncryptedIV(), false) == null))
            return false;
        // Opened once, and each component's entry is looked up in it by name.
        AndroidZip zip = new AndroidZip(context, container.getSrc(), 0);
        // Quoted once for reuse in every shell command below.
        String pkg = quote(packageInfo.packageName);
        // The index order matches Component.kind. There is no volume array, so a selected kind
        // restores on every volume the pack holds.
        boolean[] kinds = {restoreData, restoreIntCache, restoreExtData, restoreExtCache, restoreObb, restoreMedia};
        // Starts true and is ANDed with each component's outcome, so one failed folder makes the
        // result false while later folders are still restored.
        boolean result = true;
        // Stops the app before its files are replaced; with suspendApp, both commands run in one
        // call and the finally below undoes the suspend. The result of this call is not checked.
        run(asRoot, "am force-stop " + pkg + (suspendApp ? "; pm suspend " + pkg : ""));
        try {
            for (Component component : getComponents(context, packageInfo))
                if (kinds[component.kind] && component.dir != null && zip.getEntry(component.entry) != null)
                    result &= restoreComponent(context, zip, component, cacheDir, container.isEncrypted() ? decryptor : null, asRoot);
            String[] permissions = container.getPermissions();
            if (restorePermissions && permissions != null) {
                String[] grants = new String[permissions.length];
                // One pm grant line per permission, e.g. pm grant 'com.x.data'
                // 'android.permission.CAMERA'; all of them go to one run call and its result is
                // not checked.
                for (int i = 0; i < permissions.length; i++) grants[i] = String.format("pm grant %s %s", pkg, quote(permissions[i]));
                run(asRoot, grants);
            }
            if (restoreSsaid && container.getSSAID() != null) {
                // Android 12+ keeps the file as binary XML: edit a text copy and convert it back.
                String file = quote(String.format("/data/system/users/%s/settings_ssaid.xml", UserUtils.getCurrentUserId(context)));
                // A text copy in cacheDir; the trailing rm -f in the command removes it even when
                // an earlier step fails.
                String copy = quote(new File(cacheDir, "settings_ssaid.xml").getAbsolutePath());
                // The first step converts the file to text with abx2xml or copies it as is. sed
                // then rewrites the value attribute on the line for this package. xml2abx converts
                // it back, or cat writes the text over the original file. The result is ignored,
                // so the SSAID step never changes the return value.
                run(asRoot, String.format("(abx2xml %1$s %2$s || cp %1$s %2$s) && sed -i %3$s %2$s && (xml2abx %2$s %1$s || cat %2$s > %1$s); rm -f %2$s", file, copy,
                        quote(String.format("/package=\"%s\"/s/ value=\"[^\"]*\"/ value=\"%s\"/", packageInfo.packageName, sedReplacement(container.getSSAID())))));
            }
        } finally {
            // Unsuspends even when a restore step throws.
            if (suspendApp) run(asRoot, "pm unsuspend " + pkg);
        }
        return result;
    }

    private static ZipOutputStream openZip(AndroidFile out, int compressionModeId) throws Exception {
        // Buffered so that small entry writes are gathered before they reach the file stream;
        // closing zos closes both.
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(out.getOutputStream("w")));
        // 1 gives the default level, 2 the best, and any other value, including 0, sets
        // NO_COMPRESSION.
        zos.setLevel(compressionModeId == 1 ? Deflater.DEFAULT_COMPRESSION : compressionModeId == 2 ? Deflater.BEST_COMPRESSION : Deflater.NO_COMPRESSION);
        return zos;
    }

    private static void writeArchives(Context context, PackageInfo packageInfo, ZipOutputStream zos, String prefix) throws Exception {
        // Index 0 is always stored as base.apk whatever its file name, and later locations keep
        // their own names, so the provider must list the base APK first.
        List<File> archives = new PackageComponentsLocationProvider(context, packageInfo).getArchiveLocations();
        for (int i = 0; i < archives.size(); i++) {
            File apk = archives.get(i);
            // Example with prefix "sources/": the base becomes sources/base.apk and a split keeps
            // its name, as in sources/split_config.en.apk.
            StreamUtils.writeZipEntry(zos, prefix + (i == 0 ? "base.apk" : apk.getName()), apk, null, apk.length(), false);
        }
    }

    /**
     * Tars the folder's children, save the skipped ones, into the cache and stores the tar as the
     * component's entry. A missing or empty folder writes nothing.
     */
    private static void backupComponent(Component component, ZipOutputStream zos, File cacheDir, EncryptionManager.Encryptor encryptor, boolean asRoot) throws Exception {
        // The folder check runs through the shell with asRoot, so folders the app cannot read
        // itself can still be seen.
        if (component.dir == null || !ShellUtils.dirExists(null, component.dir.getAbsolutePath(), asRoot)) return;
        StringBuilder children = new StringBuilder(0);
        // Builds the newline-separated member list that tar reads with -T; skipped names never
        // enter it.
        for (String child : ShellUtils.listChildPaths(null, component.dir.getAbsolutePath(), false, asRoot))
            if (!component.skip.contains(child)) children.append(child).append("\n");
        // With nothing to archive no entry is written, so restoreBundle finds no entry and leaves
        // that folder alone.
        if (children.length() == 0) return;
        File list = new File(cacheDir, "" + System.nanoTime());
        File tar = new File(cacheDir, "" + System.nanoTime());
        try {
            // The member list is written to a temporary file in cacheDir.
            StreamUtils.writeToFile(list, children.toString().getBytes(), false);
            // Created by this app first, so the root tar writes into a file the app can read.
            StreamUtils.writeToFile(tar, "".getBytes(), false);
            // -C makes member paths relative to the folder, so restore can extract them with -C
            // into the same folder; a non-zero tar exit throws and aborts the whole pack.
            if (!run(asRoot, String.format("tar c -f %s -C %s -T %s", quote(tar.getAbsolutePath()), quote(component.dir.getAbsolutePath()), quote(list.getAbsolutePath()))).isSuccessful())
                throw new Exception("Could not archive " + component.entry + ".");
            // tar.length() is read after tar has finished; when an encryptor is set, the stored
            // bytes are encrypted.
            StreamUtils.writeZipEntry(zos, component.entry, tar, encryptor, tar.length(), false);
        } finally {
            // Both temporary files are removed on every path.
            list.delete();
            tar.delete();
        }
    }

    /**
     * Replaces the folder's children, save the skipped ones, with the entry's tar, then gives them
     * the folder's owner (or its parent's, for a folder made here).
     */
    private static boolean restoreComponent(Context context, AndroidZip zip, Component component, File cacheDir, EncryptionManager.Decryptor decryptor, boolean asRoot) {
        File tar = new File(cacheDir, "" + System.nanoTime());
        try {
            // Extracts the entry, decrypting it when a decryptor is given; on failure the folder
            // has not been changed yet.
            if (!(decryptor != null ? StreamUtils.extractEntry(context, zip, component.entry, tar, decryptor, false)
                    : StreamUtils.extractEntry(context, zip, component.entry, tar, false))) return false;
            String dir = component.dir.getAbsolutePath();
            // The owner is read before the folder may be created: from the folder itself, or from
            // its parent when the folder is missing. A null owner skips the chown and restorecon
            // step.
            FilePermissionInfo owner = ShellUtils.getFileInfo(null, ShellUtils.dirExists(null, dir, asRoot) ? dir : component.dir.getParent(), asRoot);
            ShellUtils.createDirIfNotExist(null, dir, asRoot);
            // The same find prefix deletes the children first and later chowns them. For
            // "data/int" it reads: find '<dir>' -mindepth 1 -maxdepth 1 ! -name 'cache' ! -name
            // 'code_cache' ! -name 'lib'.
            StringBuilder children = new StringBuilder(String.format("find %s -mindepth 1 -maxdepth 1", quote(dir)));
            for (String skipped : component.skip) children.append(" ! -name ").append(quote(skipped));
            // Wiping the children means files that are not in the backup are gone after restore;
            // the result of this command is ignored.
            run(asRoot, children + " -exec rm -rf {} +");
            // -o drops the tar's stored owners and -p keeps the stored modes; only this command's
            // success decides the return value.
            boolean result = run(asRoot, String.format("tar x -o -p -f %s -C %s", quote(tar.getAbsolutePath()), quote(dir))).isSuccessful();
            if (owner != null) {
                String ids = owner.getOwnerInt() + ":" + owner.getGroupInt();
                // Three commands in one call: chown the folder, chown -R each non-skipped child,
                // then restorecon to reset SELinux labels. None of their results is checked.
                run(asRoot, String.format("chown %s %s", ids, quote(dir)), String.format("%s -exec chown -R %s {} +", children, ids), String.format("restorecon -FDR %s", quote(dir)));
            }
            return result;
        } finally {
            // The extracted tar is deleted on every path.
            tar.delete();
        }
    }

    /**
     * Always runs through su. grep keeps the lines containing package="<name>", and the first
     * value="..." in the output is returned, so a line holding value="abc" yields abc. No match or
     * a failed command gives null.
     */
    private static String readSsaid(Context context, String packageName) {
        try {
            // When abx2xml fails (its errors hidden by 2>/dev/null), cat prints the file as is, so
            // both binary and text files can be searched.
            CommandResult result = Shell.SU.run(String.format("f=%s; (abx2xml $f - 2>/dev/null || cat $f) | grep %s",
                    quote(String.format("/data/system/users/%s/settings_ssaid.xml", UserUtils.getCurrentUserId(context))), quote(String.format("package=\"%s\"", packageName))));
            // Only the first match is used.
            Matcher matcher = Pattern.compile(" value=\"([^\"]*)\"").matcher(result.getStdout());
            if (matcher.find()) return matcher.group(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Flags at index i belong to requestedPermissions[i]; only the names flagged
     * REQUESTED_PERMISSION_GRANTED are kept.
     */
    private static String[] getGrantedPermissions(PackageManager pm, String packageName) {
        List<String> granted = new ArrayList<>(0);
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            for (int i = 0; info.requestedPermissions != null && i < info.requestedPermissions.length; i++)
                if ((info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) granted.add(info.requestedPermissions[i]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Never null: a failed lookup or an app that requests nothing gives an empty array.
        return granted.toArray(new String[0]);
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect on it. Null when the icon cannot be
     * drawn to a bitmap or compression fails.
     */
    private static byte[] getIconData(PackageManager pm, ApplicationInfo ai) {
        try {
            Bitmap bitmap = GraphicUtils.drawableToBitmap(ai.loadIcon(pm));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)) return bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every command in one call goes to the same su or sh invocation and shares one CommandResult.
     */
    private static CommandResult run(boolean asRoot, String... commands) {
        return asRoot ? Shell.SU.run(commands) : Shell.SH.run(commands);
    }

    /**
     * Single-quotes the value and turns each ' into '\'' so the shell reads it literally; e.g.
     * it's becomes 'it'\''s'.
     */
    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Backslash is escaped first so later escapes are not doubled, then the / delimiter, & (the
     * whole match) and newline; e.g. a/b&c becomes a\/b\&c.
     */
    private static String sedReplacement(String value) {
        return value.replace("\\", "\\\\").replace("/", "\\/").replace("&", "\\&").replace("\n", "\\n");
    }
}
