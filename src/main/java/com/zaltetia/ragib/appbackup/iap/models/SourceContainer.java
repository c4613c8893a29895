/*
 * Identifies an installer file and exposes its package details the same way whether it is a single
 * APK or a split-APK container. Parsing happens once, in a private constructor helper that setSrc
 * can run again. The file is opened as a zip, and a marker entry decides whether it takes the
 * split path. The result lands in exactly one of singlePackageInfo or splitPackageInfo, with
 * srcType recording which. Each getter switches on srcType and delegates to that object, and
 * extractSource copies or unpacks the file according to the same type.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.enums.InstallerType;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;
import com.zaltetia.ragib.appbackup.iap.utils._static.BackupUtils;

import java.io.File;

public class SourceContainer {
    private Context context;
    private Gson parser;
    private SplitPackageInfo splitPackageInfo;
    private AndroidFile src;
    private PackageManager pm;
    private SinglePackageInfo singlePackageInfo;
    /**
     * Set to TYPE_SAPK or TYPE_APK only by the parsing helpers; the two-argument constructor
     * leaves it unset, and every getter switches on it.
     */
    private InstallerType srcType;

    /**
     * Stores only the context and file without parsing, so pm, parser, srcType and both info
     * fields stay null.
     */
    public SourceContainer(Context context, AndroidFile srcFile) {
        this.context = context;
        this.src = srcFile;
    }

    /**
     * Parses src immediately and lets any failure propagate, so a constructed instance always has
     * a type and a matching info object.
     */
    public SourceContainer(Context context, PackageManager pm, Gson parser, AndroidFile src) throws Exception {
        constructor(context, pm, parser, src);
    }

    public SourceContainer(Context context, PackageManager pm, Gson parser, AndroidFile src, String defaultAppName, Drawable defaultAppIcon) throws Exception {
        constructor(context, pm, parser, src, defaultAppName, defaultAppIcon);
    }

    private void constructor(Context context, PackageManager pm, Gson parser, AndroidFile src) throws Exception {
        this.context = context;
        this.pm = pm;
        this.parser = parser;
        this.src = src;
        AndroidZip zip = null;
        try {
            // Plain APKs are zips too, so this must succeed for both kinds; if AndroidZip throws,
            // the failure is printed and turned into the generic exception below.
            zip = new AndroidZip(context, src, 128 * 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (zip == null) {
            throw new Exception("Unexpected file type, or corrupted zip, or not enough permission.");
        }
        // A split container is recognized solely by the presence of this marker entry; its
        // contents are never read.
        boolean isSplitAPK = zip.getEntry("metadata/appbackup_split_apk_package_file_validation_key_1503050") != null;
        if (isSplitAPK) {
            // Containers without metadata.json store each value as its own zip entry, and
            // SplitPackageInfoCompat reads those entries.
            byte[] metadata = zip.getEntryData("metadata/metadata.json");
            if (metadata == null) {
                splitPackageInfo = new SplitPackageInfo(new SplitPackageInfoCompat(zip));
            } else {
                splitPackageInfo = new SplitPackageInfo(metadata, parser);
                // If the JSON leaves required fields empty (for example containerVersion at 0), it
                // is parsed again with an alternate metadata class whose convertToValid() maps it
                // into the expected shape.
                if (!splitPackageInfo.isValid()) {
                    splitPackageInfo = new SplitPackageInfo(new ObfuscatedSplitPackageMetadata(parser.fromJson(new String(metadata), ObfuscatedSplitPackageMetadata.class)).convertToValid());
                }
            }
            // Whichever path built it, a container with a missing name or package, or a zero
            // containerVersion, is rejected here.
            if (!splitPackageInfo.isValid()) {
                throw new Exception("Could not parse metadata.");
            }
            srcType = InstallerType.TYPE_SAPK;
            singlePackageInfo = null;
        } else {
            // Not a split container, so PackageManager reads the manifest of the archive at this
            // path.
            PackageInfo packageArchiveInfo = pm.getPackageArchiveInfo(this.src.getPath(), 0);
            if (packageArchiveInfo != null) {
                srcType = InstallerType.TYPE_APK;
                // getPackageArchiveInfo leaves the source paths unset; pointing both at the
                // archive lets later resource lookups through this ApplicationInfo, such as label
                // and icon, read from the file.
                packageArchiveInfo.applicationInfo.sourceDir = packageArchiveInfo.applicationInfo.publicSourceDir = this.src.getPath();
                singlePackageInfo = new SinglePackageInfo(context, pm, parser, packageArchiveInfo);
                splitPackageInfo = null;
            } else {
                SinglePackageInfo singlePackageInfoFromFileName = null;
                try {
                    // When the manifest cannot be read, SinglePackageInfo derives the details from
                    // the path alone; if that throws too, the file is refused.
                    singlePackageInfoFromFileName = new SinglePackageInfo(context, this.src.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (singlePackageInfoFromFileName == null) {
                    throw new IllegalStateException("Restricted access mode : Invalid file name and/or not an installer file.");
                } else {
                    srcType = InstallerType.TYPE_APK;
                    singlePackageInfo = singlePackageInfoFromFileName;
                    splitPackageInfo = null;
                }
            }
        }
    }

    /**
     * Follows the same steps as the four-argument helper, giving the same type and info fields for
     * the same file.
     */
    private void constructor(Context context, PackageManager pm, Gson parser, AndroidFile src, String defaultAppName, Drawable defaultAppIcon) throws Exception {
        this.context = context;
        this.pm = pm;
        this.parser = parser;
        this.src = src;
        AndroidZip zip = null;
        try {
            zip = new AndroidZip(context, src, 128 * 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (zip == null) {
            throw new Exception("Unexpected file type, or corrupted zip, or not enough permission.");
        }
        boolean isSplitAPK = zip.getEntry("metadata/appbackup_split_apk_package_file_validation_key_1503050") != null;
        if (isSplitAPK) {
            byte[] metadata = zip.getEntryData("metadata/metadata.json");
            if (metadata == null) {
                splitPackageInfo = new SplitPackageInfo(new SplitPackageInfoCompat(zip));
            } else {
                splitPackageInfo = new SplitPackageInfo(metadata, parser);
                if (!splitPackageInfo.isValid()) {
                    splitPackageInfo = new SplitPackageInfo(new ObfuscatedSplitPackageMetadata(parser.fromJson(new String(metadata), ObfuscatedSplitPackageMetadata.class)).convertToValid());
                }
            }
            if (!splitPackageInfo.isValid()) {
                throw new Exception("Could not parse metadata.");
            }
            srcType = InstallerType.TYPE_SAPK;
            singlePackageInfo = null;
        } else {
            PackageInfo packageArchiveInfo = pm.getPackageArchiveInfo(this.src.getPath(), 0);
            if (packageArchiveInfo != null) {
                srcType = InstallerType.TYPE_APK;
                packageArchiveInfo.applicationInfo.sourceDir = packageArchiveInfo.applicationInfo.publicSourceDir = this.src.getPath();
                singlePackageInfo = new SinglePackageInfo(context, pm, parser, packageArchiveInfo);
                splitPackageInfo = null;
            } else {
                SinglePackageInfo singlePackageInfoFromFileName = null;
                try {
                    singlePackageInfoFromFileName = new SinglePackageInfo(context, this.src.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (singlePackageInfoFromFileName == null) {
                    throw new IllegalStateException("Restricted access mode : Invalid file name and/or not an installer file.");
                } else {
                    srcType = InstallerType.TYPE_APK;
                    singlePackageInfo = singlePackageInfoFromFileName;
                    splitPackageInfo = null;
                }
            }
        }
    }

    public InstallerType getSrcType() {
        return srcType;
    }

    public AndroidFile getSrc() {
        return src;
    }

    /**
     * Reparses from scratch with the stored context, PackageManager and parser, so it relies on an
     * instance built by a parsing constructor. src is assigned before parsing, so a failure leaves
     * src on the new file while the info fields hold earlier or partial results.
     */
    public void setSrc(AndroidFile src) throws Exception {
        constructor(context, pm, parser, src);
    }

    /**
     * Delegates to whichever info object srcType selects and returns -1 for any other type; the
     * getters below follow the same pattern and return null for object results.
     */
    public int getVersionCode() {
        switch (srcType) {
            case TYPE_APK: {
                return singlePackageInfo.getVersionCode();
            }
            case TYPE_SAPK: {
                return splitPackageInfo.getVersionCode();
            }
            default: {
                return -1;
            }
        }
    }

    public int getMinSDK() {
        switch (srcType) {
            case TYPE_APK: {
                return singlePackageInfo.getMinSDK();
            }
            case TYPE_SAPK: {
                return splitPackageInfo.getMinSDK();
            }
            default: {
                return -1;
            }
        }
    }

    public int getTargetSDK() {
        switch (srcType) {
            case TYPE_APK: {
                return singlePackageInfo.getTargetSDK();
            }
            case TYPE_SAPK: {
                return splitPackageInfo.getTargetSDK();
            }
            default: {
                return -1;
            }
        }
    }

    public String getVersionName() {
        switch (srcType) {
            case TYPE_APK: {
                return singlePackageInfo.getVersionName();
            }
            case TYPE_SAPK: {
                return splitPackageInfo.getVersionName();
            }
            default: {
                return null;
            }
        }
    }

    public String getPackageName() {
        switch (srcType) {
            case TYPE_APK: {
                return singlePackageInfo.getPackageName();
            }
            case TYPE_SAPK: {
                return splitPackageInfo.getPackageName();
            }
            default: {
                return null;
            }
        }
    }

    public String getAppName() {
        switch (srcType) {
            case TYPE_APK: {
                return singlePackageInfo.getAppName();
            }
            case TYPE_SAPK: {
                return splitPackageInfo.getAppName();
            }
            default: {
                return null;
            }
        }
    }

    public Drawable getAppIcon() {
        switch (srcType) {
            case TYPE_APK: {
                return singlePackageInfo.getAppIcon();
            }
            case TYPE_SAPK: {
                return splitPackageInfo.getAppIcon();
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Returns false for a null folder or one that cannot be created. A single APK is copied as
     * src.apk inside the folder, and a split container is unpacked by BackupUtils.extractSplitApks
     * using the context argument rather than the stored one.
     */
    public boolean extractSource(Context context, File folder) {
        if (folder != null) {
            switch (srcType) {
                case TYPE_APK: {
                    if (!folder.exists() && !folder.mkdirs()) {
                        return false;
                    }
                    final File srcFile = new File(folder, "src.apk");
                    return src.copy(srcFile);
                }
                case TYPE_SAPK: {
                    if (!folder.exists() && !folder.mkdirs()) {
                        return false;
                    }
                    return BackupUtils.extractSplitApks(context, src, folder);
                }
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A single APK counts as valid only when its name, package and version name are all non-null;
     * a split container defers to SplitPackageInfo.isValid, which it already passed during
     * parsing.
     */
    public boolean isValidPackage() {
        switch (srcType) {
            case TYPE_APK: {
                return singlePackageInfo.getAppName() != null && singlePackageInfo.getPackageName() != null && singlePackageInfo.getVersionName() != null;
            }
            case TYPE_SAPK: {
                return splitPackageInfo.isValid();
            }
            default: {
                return false;
            }
        }
    }
}
