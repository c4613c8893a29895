/*
 * App backup metadata that adds a decoded icon. Each constructor fills the metadata from JSON
 * bytes, another metadata object or a reader of per-entry archive fields, then decodes the stored
 * icon bytes into a Drawable and calls clearIconData. A failed decode is only printed and leaves
 * the icon null, while other failures become one generic exception.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.graphics.drawable.Drawable;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;

public class DataPack extends DataPackMetadata
{
    private Drawable app_icon;

    public DataPack(byte[] data, Gson gson) throws Exception
    {
        // Bytes are decoded with the platform default charset before Gson maps them.
        super(gson.fromJson(new String(data), DataPackMetadata.class));
        try {
            app_icon = null;
            try {
                // With no icon bytes, ByteArrayInputStream throws NullPointerException, which is
                // caught here and leaves app_icon null.
                app_icon = Drawable.createFromStream(new ByteArrayInputStream(super.getIconData()), null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, so clearIconData is called after every decode
                // attempt.
                super.clearIconData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Error while creating SplitPackageInfo instance.");
        }
    }

    public DataPack(DataPackMetadata infoCompat) throws Exception {
        super(infoCompat);
        try {
            app_icon = null;
            try {
                app_icon = Drawable.createFromStream(new ByteArrayInputStream(super.getIconData()), null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                super.clearIconData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Error while creating SplitPackageInfo instance.");
        }
    }

    /**
     * Arguments follow DataPackMetadata's positional order, so reordering either side shifts
     * values into the wrong fields without a compile error.
     */
    public DataPack(DataPackCompat packageInfoCompat) throws Exception {
        super(packageInfoCompat.getName(),
                packageInfoCompat.getPackageName(),
                packageInfoCompat.getVersionName(),
                packageInfoCompat.getSSAID(),
                packageInfoCompat.getPermissions(),
                packageInfoCompat.getIV(), packageInfoCompat.getEncryptedIV(),
                packageInfoCompat.getIconData(),
                packageInfoCompat.getVersionCode(),
                packageInfoCompat.getBundleVersion(),
                packageInfoCompat.getTimeStamp(),
                packageInfoCompat.isEncrypted(),
                packageInfoCompat.isSplitPkg(),
                packageInfoCompat.containsInstaller());
        try {
            app_icon = null;
            try {
                app_icon = Drawable.createFromStream(new ByteArrayInputStream(super.getIconData()), null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                super.clearIconData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Error while creating SplitPackageInfo instance.");
        }
    }

    public Drawable getAppIcon() {
        return app_icon;
    }

    /**
     * Needs a name, a package name and a nonzero bundle version; the time stamp and version code
     * are not checked.
     */
    public boolean isValid() {
        return (getName() != null && getPackageName() != null && getBundleVersion() != 0);
    }
}
