/*
 * Reads app backup metadata from separate entries under info/ in a zip archive. The presence of
 * apk/apk_src.apk decides whether the split-package flag and version code are read. Missing string
 * entries become null, numbers fall back to defaults, and cryptor_metadata is split into a type
 * code, an IV and an encrypted IV. Failures outside the per-field guards are printed and rethrown
 * as one invalid-file exception.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;

import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;

public class DataPackCompat
{   private final String name;
    private final String packageName;
    private final String versionName;
    private final String ssaid;
    private final String[] permissions;

    /**
     * versionCode uses -1 for an archive without the apk and 0 for one whose code could not be
     * parsed.
     */
    private int versionCode, bundleVersion;
    private long timeStamp;
    private final boolean isSplitPkg;
    private final boolean containsInstaller;
    /**
     * Raw icon bytes, or null when the archive has no icon entry.
     */
    private byte[] icon_data;
    private byte[] iv, encrypted_iv;
    private boolean encrypted;

    public DataPackCompat(AndroidZip zip) throws Exception
    {
        try {
            ZipEntry entry = zip.getEntry("apk/apk_src.apk");
            // The apk entry's presence alone sets this flag; its contents are not examined here.
            containsInstaller = (entry != null);
            // Split only when the apk is present and the flag entry text is exactly "1"; "true" or
            // "1\n" count as not split.
            isSplitPkg = containsInstaller && testEquity(zip, "info/isSplitPkg", "1");

            try {
                byte[] data = getRawValue(zip, "info/cryptor_metadata");
                if (data != null) {
                    // Same layout as the call log header: type, IV length, IV, then the rest as
                    // the encrypted IV.
                    ByteBuffer buffer = ByteBuffer.wrap(data);
                    int type = buffer.getInt();

                    iv = new byte[buffer.getInt()];
                    buffer.get(iv);

                    encrypted_iv = new byte[buffer.remaining()];
                    buffer.get(encrypted_iv);
                    // Either of the two data backup type codes marks the pack as encrypted; the
                    // arrays are filled regardless of the type.
                    encrypted = (type == EncryptionManager.DATA_TYPE_EXT_DATA_BACKUP_CONTENT || type == EncryptionManager.DATA_TYPE_FULL_DATA_BACKUP_CONTENT);
                }
            } catch (Exception err) {
                err.printStackTrace();
                // A malformed header can leave iv set while encrypted stays false.
                encrypted = false;
            }

            // Each of these is null when its entry is missing, and they are not covered by
            // per-field catches.
            name = getStringValue(zip, "info/app_name");
            packageName = getStringValue(zip, "info/pkg_name");
            versionName = getStringValue(zip, "info/version_name");
            ssaid = getStringValue(zip, "info/ssaid_data");

            byte[] data = getRawValue(zip, "info/appPerms");
            // A missing entry gives null, not an empty array; "a\nb\n" gives {"a", "b"} because
            // split drops trailing empty strings.
            permissions = (data != null ? new String(data).split("\n") : null);
            if (containsInstaller) {
                // Without this branch, an archive with an apk but a bad version entry would be
                // indistinguishable from one without an apk.
                versionCode = 0;
                try {
                    versionCode = Integer.parseInt(getStringValue(zip, "info/version_code"));
                } catch (Exception err) {
                    versionCode = 0;
                }
            } else versionCode = -1;

            bundleVersion = 0;
            try {
                // A missing or non-numeric entry leaves 0, which fails DataPack.isValid.
                bundleVersion = Integer.parseInt(getStringValue(zip, "info/bundleVersion"));
            } catch (Exception err) {
                bundleVersion = 0;
            }

            timeStamp = 0L;
            try {
                timeStamp = Long.parseLong(getStringValue(zip, "info/time_stamp"));
            } catch (Exception err) {
                // Falls back to the archive file's last-modified time when the entry is absent or
                // not a number.
                timeStamp = zip.getSrc().lastModified();
            }

            icon_data = null;
            try {
                // Left null when the entry is missing; DataPack then ends up with no icon.
                icon_data = getRawValue(zip, "info/app_icon");
            } catch (Exception err) {
                err.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Error while extracting backup package metadata: Invalid or damaged file.");
        }
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getSSAID() {
        return ssaid;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public int getBundleVersion() {
        return bundleVersion;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isSplitPkg() {
        return isSplitPkg;
    }

    public boolean containsInstaller() {
        return containsInstaller;
    }

    public byte[] getIconData() {
        return icon_data;
    }

    public byte[] getIV() {
        return iv;
    }

    public byte[] getEncryptedIV() {
        return encrypted_iv;
    }

    /**
     * A null expected value matches only a missing entry; present data must equal expected
     * exactly, compared in the default charset.
     */
    private boolean testEquity(AndroidZip zip, String path, String expected) {
        byte[] data = zip.getEntryData(path);
        if (data != null) {
            return ((expected != null && expected.equals(new String(data))));
        }
        return (expected == null);
    }

    private String getStringValue(AndroidZip zip, String path) {
        byte[] data = zip.getEntryData(path);
        // Bytes are decoded with the platform default charset.
        return data != null ? new String(data) : null;
    }

    private byte[] getRawValue(AndroidZip zip, String path) {
        return zip.getEntryData(path);
    }
}
