/*
 * Adds a decoded icon Drawable and a validity check to SplitPackageMetadata for use by
 * SourceContainer. Each constructor first fills the superclass fields. The two metadata-based
 * constructors then decode the raw icon bytes and discard them, while the compat constructor takes
 * an icon that is already decoded.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.graphics.drawable.Drawable;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SplitPackageInfo extends SplitPackageMetadata {

    private Drawable app_icon;

    /**
     * Gson parse errors surface from the super call, before any handling here. A null or
     * undecodable icon leaves app_icon null rather than failing, and the finally clears the raw
     * bytes either way so that only the Drawable is kept.
     */
    public SplitPackageInfo(byte[] metadata, Gson parser) throws Exception {
        super(parser.fromJson(new String(metadata), SplitPackageMetadata.class));
        try {
            app_icon = null;
            try {
                InputStream bakIn = new ByteArrayInputStream(super.getIconData());
                app_icon = Drawable.createFromStream(bakIn, null);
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

    public SplitPackageInfo(SplitPackageMetadata metadata) throws Exception {
        super(metadata);
        try {
            app_icon = null;
            try {
                InputStream bakIn = new ByteArrayInputStream(super.getIconData());
                app_icon = Drawable.createFromStream(bakIn, null);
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

    public SplitPackageInfo(SplitPackageInfoCompat compatInfo) {
        super(compatInfo.getAppName(),
                compatInfo.getPackageName(),
                compatInfo.getVersionName(),
                compatInfo.getVersionCode(),
                compatInfo.getMinSDK(),
                compatInfo.getTargetSDK(),
                compatInfo.getContainerVersion(),
                null
        );
        app_icon = compatInfo.getAppIcon();
    }

    public Drawable getAppIcon() {
        return app_icon;
    }

    public boolean isValid() {
        // getVersionName() falls back to the version code and never returns null, so validity
        // rests on the app name, the package name and a nonzero containerVersion.
        return getAppName() != null && getPackageName() != null && getVersionName() != null && getContainerVersion() != 0;
    }
}
