/*
 * Reads the package name, version name and code, and minimum and target SDK levels from an
 * installer file, all during construction. The constructor opens the source as a zip and picks one
 * of two paths. If the marker entry is present, the values come from a SplitPackageInfo. That info
 * is built from metadata/metadata.json, or from a single-letter-key layout when that JSON fails
 * validation, or from separate zip entries when no JSON exists. Otherwise the zip must hold
 * AndroidManifest.xml. Its binary XML is then walked with a parser opened through a freshly
 * created AssetManager. Failures reach the caller as a plain Exception from the constructor.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class InstallerMetaData {

    /**
     * Only used to open the zip; it is not kept for later use beyond construction.
     */
    private final Context context;
    private final AndroidFile source;
    /**
     * Gson instance used both for the regular JSON layout and for the single-letter fallback
     * layout.
     */
    private final Gson parser;

    /** Package name */
    public String packageName;
    /** Version name */
    public String versionName;
    /** Version code */
    public int versionCode;
    /** Minimum SDK required to install this package */
    public int minSdkVersion;
    /** Target SDK for this package to run */
    public int targetSdkVersion;

    /**
     * Parsing is eager, so any unreadable or unrecognised file makes this constructor throw and no
     * instance is returned.
     */
    public InstallerMetaData(Context context, Gson parser, AndroidFile source) throws Exception {
        this.context = context;
        this.source = source;
        this.parser = parser;

        extractMetaData();
    }

    private void extractMetaData() throws Exception {
        // Initialize zip backend
        AndroidZip zip = null;
        try {
            zip = new AndroidZip(context, source, 0);
        } catch (Exception e) {
            // The cause is only printed; the null check below turns every open failure into one
            // generic message.
            e.printStackTrace();
        }
        if(zip == null) // Invalid/damaged file
            throw new Exception("Error while extracting installer metadata: Invalid/damaged installer file, or not enough permission to read.");

        // The marker entry separates the app's own split-package bundles from plain installer
        // files; only its presence is checked, not its content.
        if(zip.getEntry("metadata/appbackup_split_apk_package_file_validation_key_1503050") != null) {
            // Make sure this is us
            SplitPackageInfo info;
            // File format with json support
            byte[] jsonString = zip.getEntryData("metadata/metadata.json");
            // A missing metadata.json entry yields null here, which selects the per-entry format.
            if(jsonString == null) {
                // No json metadata: read the older per-entry format
                info = new SplitPackageInfo(new SplitPackageInfoCompat(zip));
            } else {
                info = new SplitPackageInfo(jsonString, parser);
                // JSON that parses but fails validation is read a second time from the same bytes
                // using the single-letter key layout.
                if(!info.isValid()) {
                    // Fall back to the single-letter field layout
                    info = new SplitPackageInfo(new ObfuscatedSplitPackageMetadata(
                            parser.fromJson(new String(jsonString), ObfuscatedSplitPackageMetadata.class)).convertToValid());
                }
            }
            // Fields are copied only from a valid info; an invalid one after both attempts ends
            // construction with an exception.
            if(info.isValid()) {
                this.packageName = info.getPackageName();
                this.versionCode = info.getVersionCode();
                this.versionName = info.getVersionName();
                this.minSdkVersion = info.getMinSDK();
                this.targetSdkVersion = info.getTargetSDK();
            } else
                throw new Exception("Could not parse metadata.");
        } else {
            // Determine if this is an installer zip file by looking for AndroidManifest.xml
            if(zip.getEntry("AndroidManifest.xml") == null)
                throw new Exception("Error while extracting installer metadata: Invalid or damaged installer file.");
            // Started with ZIP validation stuffs. Now continuing with AndroidManifest file parsing.
            // At this point, origin is expected to be a regular file
            if(!(source.getBackend() instanceof File)) throw new Exception("Could not read the file: Read access denied.");
            // This local parser shadows the Gson field of the same name for the rest of this
            // branch.
            XmlResourceParser parser = getParserForManifest((File) source.getBackend());
            try {
                // Starting at -1 makes the first pass skip the tag check and go straight to
                // next(), which moves to the first real event.
                int eventType = -1;
                int requiredContent = 0;
                while (eventType != XmlResourceParser.END_DOCUMENT) {
                    if (eventType == XmlResourceParser.START_TAG) {
                        // Attributes are matched by name alone, so an attribute with the same name
                        // on any other tag is ignored by the tag-name checks below.
                        for (int i = 0, size2 = parser.getAttributeCount(); i < size2; i++) {
                            String attribute = parser.getAttributeName(i);
                            switch (attribute) {
                                case "versionCode":
                                    if (parser.getName().equals("manifest")) {
                                        ++requiredContent;
                                        // The field is set to 0 before parsing so a non-numeric
                                        // value leaves 0; for example, "abc" gives
                                        // NumberFormatException and versionCode stays 0.
                                        versionCode = 0;
                                        try {
                                            versionCode = Integer.parseInt(parser.getAttributeValue(i));
                                        } catch (Exception t) {
                                            versionCode = 0;
                                        }
                                    }
                                    break;
                                case "package":
                                    if (parser.getName().equals("manifest")) {
                                        ++requiredContent;
                                        // The package name is stored as read, with no validation.
                                        packageName = parser.getAttributeValue(i);
                                    }
                                    break;
                                case "versionName":
                                    if (parser.getName().equals("manifest")) {
                                        ++requiredContent;
                                        versionName = parser.getAttributeValue(i);
                                    }
                                    break;
                                case "minSdkVersion":
                                    // SDK levels are taken only from the uses-sdk tag, not from
                                    // the manifest tag.
                                    if (parser.getName().equals("uses-sdk")) {
                                        ++requiredContent;
                                        minSdkVersion = 0;
                                        try {
                                            minSdkVersion = Integer.parseInt(parser.getAttributeValue(i));
                                        } catch (Exception t) {
                                            minSdkVersion = 0;
                                        }
                                    }
                                    break;
                                case "targetSdkVersion":
                                    if (parser.getName().equals("uses-sdk")) {
                                        ++requiredContent;
                                        targetSdkVersion = 0;
                                        try {
                                            targetSdkVersion = Integer.parseInt(parser.getAttributeValue(i));
                                        } catch (Exception t) {
                                            targetSdkVersion = 0;
                                        }
                                    }
                                    break;
                            }
                            // Stop scanning this tag's attributes once all five values were seen
                            if (requiredContent >= 5) break;
                        }
                    }
                    // The loop ends at END_DOCUMENT, so the whole manifest is walked even after
                    // all five values have been found.
                    eventType = parser.next();
                }
            } finally {
                // Closing in finally releases the parser even when attribute reading throws.
                parser.close();
            }
        }
    }

    /**
     * Builds an AssetManager, registers the APK path on it to get a cookie, and opens that APK's
     * AndroidManifest.xml as compiled XML for the caller to walk and close.
     */
    private XmlResourceParser getParserForManifest(File apk) throws IOException {
        Object assetManager = getAssetManager();
        int cookie = addAssets(apk, assetManager);
        try {
            return ((AssetManager) assetManager).openXmlResourceParser(cookie, "AndroidManifest.xml");
        } finally {
            // The opened parser keeps its own reference, so the native assets live until it closes
            ((AssetManager) assetManager).close();
        }
    }

    /**
     * Calls AssetManager.addAssetPath through reflection with the absolute APK path and returns
     * the cookie it gives back; any reflective failure is printed and reported as -1.
     */
    private int addAssets(File apk, Object assetManager) {
        try {
            Method mAddAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
            return ((Integer) mAddAssetPath.invoke(assetManager, apk.getAbsolutePath())).intValue();
        } catch (NoSuchMethodException nsme) {
            nsme.printStackTrace();
            return -1;
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
            return -1;
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
            return -1;
        }
    }

    /**
     * Creates an AssetManager through its no-argument constructor by reflection, returning null
     * when the class cannot be loaded or instantiated.
     */
    private Object getAssetManager() {
        try {
            Class assetMgrCls = Class.forName("android.content.res.AssetManager");
            return assetMgrCls.newInstance();
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
            return null;
        } catch (InstantiationException ie) {
            ie.printStackTrace();
            return null;
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
            return null;
        }
    }
}
