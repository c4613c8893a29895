/*
 * Prepares persisted settings and shared runtime state. initializeAppData copies values from
 * one-value legacy files in the app's files directory into PreferenceHandler keys. When a key is
 * still missing, its value comes from the matching legacy file, which is then deleted, or else
 * from a fixed default. It then, depending on its flags, sets up cache locations, resets
 * RunTimeDataStorage flags, reloads the three auto-backup package sets, and starts
 * AutoBackupManager on the main thread. initializeBackupLocation turns the stored
 * backup_location_uri into File or DocumentFile folders with seven fixed subfolders, and the
 * legacy file paths must be assigned before any migration helper reads them.
 */
package com.zaltetia.ragib.appbackup.iap.utils._static;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.preferences.PreferenceHandler;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.services.AutoBackupManager;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds only static routines and no fields of its own. Apart from starting the service, every
 * effect lands in the given PreferenceHandler or in static fields of RunTimeDataStorage.
 */
public final class InitializerUtils {

    /**
     * Runs up to four stages selected by the flags, in a fixed order: preference migration, cache
     * setup, runtime-state reset with auto-backup set loading, and service start. The order
     * matters where stages overlap. The auto-backup sets are read from the same preferences the
     * first stage may have just written, so a legacy package list migrated in this call is already
     * visible to getAutoBackupMap.
     */
    public static void initializeAppData(final Context context,
                                         PreferenceHandler preferenceHandler,
                                         boolean initializeCaches,
                                         boolean initializePreferences,
                                         boolean initializeAutoBackupMap,
                                         boolean forReinitialization,
                                         boolean startAutoBackupService){

        // Pro status depends only on whether BillingManager returns a non-null cached purchase for
        // the first entry of productIds. It is computed once and decides both whether the backup
        // location is reset and whether the encryption settings are kept or wiped below.
        boolean isProEdition = BillingManager.getCachedPurchase(context, BillingManager.productIds[0]) != null;

        // initialize preferences if requested, migrating values from deprecated data files
        if(initializePreferences){
            // initialize deprecated data file paths
            initializeDeprecatedDataFilePaths(context.getApplicationContext());

            // initialize backup location uri key
            {
                // Unlike the other keys, this one has a computed default: a file: URI for an
                // AppBackup folder under external storage. It is also rewritten on every run for
                // non-pro users, so it is handled inline instead of through a helper.
                if(!preferenceHandler.contains("backup_location_uri")) {
                    // If the legacy backup_loc file exists, its contents are used as the location
                    // when they can be read and are non-empty.
                    if(RunTimeDataStorage.backup_loc_data_file.exists()){
                        String backup_loc = null;
                        try{
                            // The file content becomes the URI string as is, with no trimming. A
                            // read failure leaves backup_loc null, so the finally block falls back
                            // to the default.
                            backup_loc = new String(StreamUtils.readFile(RunTimeDataStorage.backup_loc_data_file));
                        }catch (Exception e){
                            e.printStackTrace();
                        }finally {
                            // TextUtils.isEmpty treats both null and "" as empty, so a failed read
                            // and an empty file take the same default path. The migrated value is
                            // stored with false as the third argument and the default with true.
                            if(!TextUtils.isEmpty(backup_loc)) {
                                preferenceHandler.putString("backup_location_uri", backup_loc, false);
                            }else {
                                preferenceHandler.putString("backup_location_uri",
                                        new File(Environment.getExternalStorageDirectory(),
                                                "AppBackup").toURI().toString(), true);
                            }
                        }
                        // The legacy file is deleted whether or not its content was usable. From
                        // then on the key exists, so later runs go through the outer else branch
                        // instead.
                        RunTimeDataStorage.backup_loc_data_file.delete();
                    }else {
                        // With no key and no legacy file, the default is stored: new
                        // File(externalStorage, "AppBackup").toURI(), e.g. file:<external storage
                        // path>/AppBackup. File.toURI adds a trailing slash when that folder
                        // already exists as a directory.
                        preferenceHandler.putString("backup_location_uri",
                                new File(Environment.getExternalStorageDirectory(),
                                        "AppBackup").toURI().toString(), true);
                    }
                }else {
                    // reset backup location to default when not using pro edition
                    if(!isProEdition){
                        // A stored location is kept only for pro users. Without a cached purchase,
                        // any custom folder, including a content: tree, is replaced by the default
                        // file: URI on every call that has initializePreferences set.
                        preferenceHandler.putString("backup_location_uri",
                                new File(Environment.getExternalStorageDirectory(),
                                        "AppBackup").toURI().toString(), true);
                    }
                }
            }

            // initialize unit preferences key
            {
                // Each call below writes its key only if the key is missing: it tries the matching
                // legacy file first and deletes it, otherwise it uses the literal default. The
                // overload is picked by the default's static type, so null here selects the String
                // version and stores a null string when no legacy file exists.
                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "secondary_external_storage_location_uri",
                        RunTimeDataStorage.current_sd_path_data,
                        null);

                // List order keys default to 1 and are parsed as int from their legacy files. A
                // file holding "3" yields 3, but "3\n" fails Integer.parseInt and yields 1.
                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "app_list_order_id",
                        RunTimeDataStorage.list_app_order_data_file,
                        1);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "app_backup_list_order_id",
                        RunTimeDataStorage.list_app_backup_order_data_file,
                        1);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "system_settings_backup_list_order_id",
                        RunTimeDataStorage.list_sys_settings_backup_order_data_file,
                        1);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "contacts_backup_list_order_id",
                        RunTimeDataStorage.list_contacts_backup_order_data_file,
                        1);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "messages_backup_list_order_id",
                        RunTimeDataStorage.list_messages_backup_order_data_file,
                        1);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "call_log_backup_list_order_id",
                        RunTimeDataStorage.list_call_log_backup_order_data_file,
                        1);

                // Filter ids follow the same int path with default 1.
                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "app_list_filter_id",
                        RunTimeDataStorage.list_app_filter_data_file,
                        1);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "app_backup_list_filter_id",
                        RunTimeDataStorage.list_app_backup_filter_data_file,
                        1);

                // Install location mode is an int defaulting to 0.
                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "install_loc_mode_id",
                        RunTimeDataStorage.install_location_mode_data_file,
                        0);

                // The three per-package keep counts are ints defaulting to 0. Their legacy files
                // are named version_count_data and its ext_data_ and full_data_ forms.
                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "max_installer_backup_per_package_id",
                        RunTimeDataStorage.backup_version_keep_count,
                        0);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "max_ext_data_backup_per_package_id",
                        RunTimeDataStorage.ext_data_backup_version_keep_count,
                        0);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "max_full_data_backup_per_package_id",
                        RunTimeDataStorage.full_data_backup_version_keep_count,
                        0);

                // Boolean keys read their legacy file as an integer and treat exactly 1 as true.
                // "1" gives true, "0" or "2" give false, and text that does not parse keeps the
                // default, here false.
                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "apk_auto_backup_flag",
                        RunTimeDataStorage.apk_auto_backup_switch_file,
                        false);

                // Backup method id defaults to 1; the three auto-backup mode ids default to 0.
                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "apk_backup_method_id",
                        RunTimeDataStorage.apk_backup_method_data_file,
                        1);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "apk_auto_backup_mode_id",
                        RunTimeDataStorage.apk_auto_backup_mode_data_file,
                        0);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "ext_data_auto_backup_flag",
                        RunTimeDataStorage.ext_data_auto_backup_switch_file,
                        false);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "ext_data_auto_backup_mode_id",
                        RunTimeDataStorage.ext_data_auto_backup_mode_data_file,
                        0);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_auto_backup_flag",
                        RunTimeDataStorage.full_data_auto_backup_switch_file,
                        false);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_auto_backup_mode_id",
                        RunTimeDataStorage.full_data_auto_backup_mode_data_file,
                        0);

                // Interval ids default to 1 for installer backups and to 7 for the two data backup
                // kinds.
                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "apk_auto_backup_interval_id",
                        RunTimeDataStorage.apk_auto_backup_interval_data_file,
                        1);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "ext_data_auto_backup_interval_id",
                        RunTimeDataStorage.ext_data_auto_backup_interval_data_file,
                        7);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_auto_backup_interval_id",
                        RunTimeDataStorage.full_data_auto_backup_interval_data_file,
                        7);

                // Schedule times are copied as raw text from the legacy file, with "0:0" when
                // there is none. No format check is made, so whatever the file holds becomes the
                // preference.
                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "apk_backup_schedule_time",
                        RunTimeDataStorage.apk_schedule_time,
                        "0:0");

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "ext_data_backup_schedule_time",
                        RunTimeDataStorage.ext_data_schedule_time,
                        "0:0");

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_backup_schedule_time",
                        RunTimeDataStorage.full_data_schedule_time,
                        "0:0");

                // Package lists are migrated as string sets by splitting the legacy file on single
                // spaces. Because null is passed as the set, the helper builds a fresh HashSet
                // when a file exists and stores null when none does.
                initializeUnitSetPreferenceWithBackwardCompatibility(preferenceHandler,
                        "auto_backup_apk_pkg_list",
                        RunTimeDataStorage.Auto_backup_apk_list_data_file,
                        null,
                        " ");

                initializeUnitSetPreferenceWithBackwardCompatibility(preferenceHandler,
                        "auto_backup_ext_data_pkg_list",
                        RunTimeDataStorage.Auto_backup_ext_data_list_data_file,
                        null,
                        " ");

                initializeUnitSetPreferenceWithBackwardCompatibility(preferenceHandler,
                        "auto_backup_full_data_pkg_list",
                        RunTimeDataStorage.Auto_backup_full_data_list_data_file,
                        null,
                        " ");

                // These are the backup content flags for external-data and full-data bundles.
                // Secondary storage and both caches default to off; obb, media, installer, primary
                // storage and external data default to on.
                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "ext_data_backup_include_storage_secondary_external_flag",
                        RunTimeDataStorage.backup_data_from_sd_flag_file_ext_data,
                        false);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "ext_data_backup_include_obb_flag",
                        RunTimeDataStorage.backup_obb_flag_file_ext_data,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "ext_data_backup_include_media_flag",
                        RunTimeDataStorage.backup_media_flag_file_ext_data,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "ext_data_backup_include_ext_cache_flag",
                        RunTimeDataStorage.backup_ext_cache_flag_file_ext_data,
                        false);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "ext_data_backup_include_installer_flag",
                        RunTimeDataStorage.backup_installer_flag_file_ext_data,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_backup_include_ext_data_flag",
                        RunTimeDataStorage.backup_ext_data_flag_file_full_data,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_backup_include_storage_primary_external_flag",
                        RunTimeDataStorage.backup_data_from_shared_flag_file_full_data,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_backup_include_storage_secondary_external_flag",
                        RunTimeDataStorage.backup_data_from_sd_flag_file_full_data,
                        false);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_backup_include_obb_flag",
                        RunTimeDataStorage.backup_obb_flag_file_full_data,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_backup_include_media_flag",
                        RunTimeDataStorage.backup_media_flag_file_full_data,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_backup_include_int_cache_flag",
                        RunTimeDataStorage.backup_int_cache_flag_file_full_data,
                        false);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_backup_include_ext_cache_flag",
                        RunTimeDataStorage.backup_ext_cache_flag_file_full_data,
                        false);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_backup_include_installer_flag",
                        RunTimeDataStorage.backup_installer_flag_file_full_data,
                        true);

                // Every restore flag defaults to true except restore_app_ssaids below, which
                // defaults to false.
                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "ext_data_restore_obb_flag",
                        RunTimeDataStorage.restore_obb_flag_file_ext_data,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "ext_data_restore_media_flag",
                        RunTimeDataStorage.restore_media_flag_file_ext_data,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "ext_data_restore_ext_cache_flag",
                        RunTimeDataStorage.restore_ext_cache_flag_file_ext_data,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_restore_ext_data_flag",
                        RunTimeDataStorage.restore_ext_data_flag_file_full_data,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_restore_obb_flag",
                        RunTimeDataStorage.restore_obb_flag_file_full_data,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_restore_media_flag",
                        RunTimeDataStorage.restore_media_flag_file_full_data,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_restore_int_cache_flag",
                        RunTimeDataStorage.restore_int_cache_flag_file_full_data,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "full_data_restore_ext_cache_flag",
                        RunTimeDataStorage.restore_ext_cache_flag_file_full_data,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "restore_app_ssaids_flag",
                        RunTimeDataStorage.restore_app_ssaids,
                        false);

                // Without a cached purchase, the security hash and all five encryption flags are
                // removed from preferences and their legacy files deleted. This happens on every
                // call with initializePreferences set, so the keys are cleared even if an earlier
                // run migrated them.
                if(!isProEdition) {
                    preferenceHandler.remove("security_code_hash_data");
                    RunTimeDataStorage.security_code_hash_data_file.delete();

                    preferenceHandler.remove("ext_data_encryption_flag");
                    RunTimeDataStorage.ext_data_encryption_mode_flag_file.delete();

                    preferenceHandler.remove("full_data_encryption_flag");
                    RunTimeDataStorage.full_data_encryption_mode_flag_file.delete();

                    preferenceHandler.remove("contacts_encryption_flag");
                    RunTimeDataStorage.contacts_encryption_mode_flag_file.delete();

                    preferenceHandler.remove("messages_encryption_flag");
                    RunTimeDataStorage.messages_encryption_mode_flag_file.delete();

                    preferenceHandler.remove("call_log_encryption_flag");
                    RunTimeDataStorage.call_log_encryption_mode_flag_file.delete();
                }else {
                    // With a purchase, the same six keys go through normal migration. The hash is
                    // a String with a null default; the encryption flags are booleans defaulting
                    // to false.
                    initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                            "security_code_hash_data",
                            RunTimeDataStorage.security_code_hash_data_file,
                            null);

                    initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                            "ext_data_encryption_flag",
                            RunTimeDataStorage.ext_data_encryption_mode_flag_file,
                            false);

                    initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                            "full_data_encryption_flag",
                            RunTimeDataStorage.full_data_encryption_mode_flag_file,
                            false);

                    initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                            "contacts_encryption_flag",
                            RunTimeDataStorage.contacts_encryption_mode_flag_file,
                            false);

                    initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                            "messages_encryption_flag",
                            RunTimeDataStorage.messages_encryption_mode_flag_file,
                            false);

                    initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                            "call_log_encryption_flag",
                            RunTimeDataStorage.call_log_encryption_mode_flag_file,
                            false);
                }

                // The numbered additional_setting fields map to named keys: 1 is
                // duplicate-installer deletion, 2 corrupted-backup deletion, 3 compression mode, 5
                // app suspension and 6 feature visibility.
                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "delete_duplicate_installers_flag",
                        RunTimeDataStorage.additional_setting_1_storage,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "delete_corrupted_backups_flag",
                        RunTimeDataStorage.additional_setting_2_storage,
                        false);

                // Compression mode is the only int among these, with default 0.
                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "backup_compression_mode_id",
                        RunTimeDataStorage.additional_setting_3_storage,
                        0);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "app_suspension_flag",
                        RunTimeDataStorage.additional_setting_5_storage,
                        true);

                initializeUnitPreferenceWithBackwardCompatibility(preferenceHandler,
                        "unavailable_features_visibility_flag",
                        RunTimeDataStorage.additional_setting_6_storage,
                        true);
            }
        }

        // Cache setup does not depend on the preferences above and is handed the application
        // context.
        if(initializeCaches){
            initializeCacheLocations(context.getApplicationContext());
        }

        if(initializeAutoBackupMap){
            // Resetting runtime state marks the app list for reload and clears the backup-reload
            // and storage-change pending flags. It also drops the three cached backup databases by
            // setting them to null, so any later reader finds them empty until they are rebuilt.
            RunTimeDataStorage.needs_reinitialize_apps_ = true;
            RunTimeDataStorage.needs_reinitialize_backups_ = false;
            RunTimeDataStorage.local_storage_loc_modification_change_pending = false;
            RunTimeDataStorage.installer_backup_database = null;
            RunTimeDataStorage.ext_data_backup_database = null;
            RunTimeDataStorage.full_data_backup_database = null;
        }

        // Reloads the three auto-backup package sets from preferences. getAutoBackupMap never
        // yields null, so these fields always hold a set afterwards, empty when the key is
        // missing.
        if(initializeAutoBackupMap){
            RunTimeDataStorage.apk_auto_backup_map =
                    getAutoBackupMap(preferenceHandler, "auto_backup_apk_pkg_list");
            RunTimeDataStorage.ext_data_auto_backup_map =
                    getAutoBackupMap(preferenceHandler, "auto_backup_ext_data_pkg_list");
            RunTimeDataStorage.full_data_auto_backup_map =
                    getAutoBackupMap(preferenceHandler, "auto_backup_full_data_pkg_list");
        }

        // start auto backup service if requested
        if(startAutoBackupService){
            // Posting to the main looper moves the service start onto the main thread. When this
            // method itself runs on the main thread, the start happens only after it returns.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any exception from starting the service is printed and swallowed, so a
                    // failed start does not crash the main thread running this Runnable.
                    try {
                        // start auto backup service
                        if (Build.VERSION.SDK_INT >= 26) {
                            // startForegroundService exists only from API 26, so older releases
                            // take the plain startService branch below.
                            context.startForegroundService(new Intent(context,
                                    AutoBackupManager.class));
                        } else {
                            context.startService(new Intent(context,
                                    AutoBackupManager.class));
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Resolves backup_location_uri into the working backup folders and creates any missing ones.
     * Returns true only when the root and all seven subfolders (apk, ext_bundle, bundle,
     * system_settings, contacts, messages, call_log) exist afterwards. A file: URI fills the File
     * fields and nulls the DocumentFile fields; a content: URI does the reverse. A null value or
     * any other scheme returns false and changes no field.
     */
    public static boolean initializeBackupLocation(Context context,
                                                   PreferenceHandler preferenceHandler){
        boolean initialized = false;
        // Read with a null default, so a missing key is handled like an unusable one.
        String backup_loc = preferenceHandler.getString("backup_location_uri",
                null,
                false);

        if(backup_loc != null) {
            // file: locations become real paths through new URI and the File(URI) constructor.
            // That constructor accepts only an absolute, hierarchical file URI such as
            // file:/sdcard/AppBackup/; anything else throws, and the exception is only printed.
            if(backup_loc.startsWith("file:")) {
                try{
                    RunTimeDataStorage.backup_dir = new File(new URI(backup_loc));
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // The root is created only if missing: mkdirs() runs only when exists() is
                    // false. If both fail, nothing below runs and the result stays false.
                    if (RunTimeDataStorage.backup_dir != null &&
                            (RunTimeDataStorage.backup_dir.exists() ||
                                    RunTimeDataStorage.backup_dir.mkdirs())) {
                        // Each subfolder is assigned and created if missing. Individual mkdirs
                        // results are not checked, because the combined exists test below decides
                        // success.
                        RunTimeDataStorage.apk_backup_dir = new File(RunTimeDataStorage.backup_dir,
                                "apk");
                        if (!RunTimeDataStorage.apk_backup_dir.exists()) {
                            RunTimeDataStorage.apk_backup_dir.mkdirs();
                        }

                        RunTimeDataStorage.ext_bundle_backup_dir = new File(RunTimeDataStorage.backup_dir,
                                "ext_bundle");
                        if (!RunTimeDataStorage.ext_bundle_backup_dir.exists()) {
                            RunTimeDataStorage.ext_bundle_backup_dir.mkdirs();
                        }

                        RunTimeDataStorage.full_bundle_backup_dir = new File(RunTimeDataStorage.backup_dir,
                                "bundle");
                        if (!RunTimeDataStorage.full_bundle_backup_dir.exists()) {
                            RunTimeDataStorage.full_bundle_backup_dir.mkdirs();
                        }

                        RunTimeDataStorage.system_settings_backup_dir = new File(RunTimeDataStorage.backup_dir,
                                "system_settings");
                        if (!RunTimeDataStorage.system_settings_backup_dir.exists()) {
                            RunTimeDataStorage.system_settings_backup_dir.mkdirs();
                        }

                        RunTimeDataStorage.contacts_backup_dir = new File(RunTimeDataStorage.backup_dir,
                                "contacts");
                        if (!RunTimeDataStorage.contacts_backup_dir.exists()) {
                            RunTimeDataStorage.contacts_backup_dir.mkdirs();
                        }

                        RunTimeDataStorage.messages_backup_dir = new File(RunTimeDataStorage.backup_dir,
                                "messages");
                        if (!RunTimeDataStorage.messages_backup_dir.exists()) {
                            RunTimeDataStorage.messages_backup_dir.mkdirs();
                        }

                        RunTimeDataStorage.call_log_backup_dir = new File(RunTimeDataStorage.backup_dir,
                                "call_log");
                        if (!RunTimeDataStorage.call_log_backup_dir.exists()) {
                            RunTimeDataStorage.call_log_backup_dir.mkdirs();
                        }

                        // All seven subfolders must exist. If any creation failed, the File fields
                        // stay assigned, initialized remains false, and the DocumentFile fields
                        // keep their earlier values.
                        if (RunTimeDataStorage.apk_backup_dir.exists() &&
                                RunTimeDataStorage.ext_bundle_backup_dir.exists() &&
                                RunTimeDataStorage.full_bundle_backup_dir.exists() &&
                                RunTimeDataStorage.system_settings_backup_dir.exists() &&
                                RunTimeDataStorage.contacts_backup_dir.exists() &&
                                RunTimeDataStorage.messages_backup_dir.exists() &&
                                RunTimeDataStorage.call_log_backup_dir.exists()) {
                            // The chained assignment sets all eight DocumentFile fields to null,
                            // so after success only the File family of fields is populated.
                            RunTimeDataStorage.backup_doc_dir =
                                    RunTimeDataStorage.apk_backup_doc_dir =
                                            RunTimeDataStorage.ext_bundle_backup_doc_dir =
                                                    RunTimeDataStorage.full_bundle_backup_doc_dir =
                                                            RunTimeDataStorage.system_settings_backup_doc_dir =
                                                                    RunTimeDataStorage.contacts_backup_doc_dir =
                                                                            RunTimeDataStorage.messages_backup_doc_dir =
                                                                                    RunTimeDataStorage.call_log_backup_doc_dir =
                                                                                            null;
                            initialized = true;
                        }
                    }
                }
            }else if(backup_loc.startsWith("content:")) {
                // content: locations are Storage Access Framework tree URIs. The root is cleared
                // first, so a failed fromTreeUri leaves null instead of an earlier tree, and the
                // check in finally then fails.
                RunTimeDataStorage.backup_doc_dir = null;
                try{
                    RunTimeDataStorage.backup_doc_dir =
                            DocumentFile.fromTreeUri(context, Uri.parse(backup_loc));
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // Only a non-null, existing root goes further. Otherwise the result stays
                    // false and the subfolder fields keep their earlier values.
                    if(RunTimeDataStorage.backup_doc_dir != null &&
                            RunTimeDataStorage.backup_doc_dir.exists()){
                        // findFile searches the root's children by display name for each
                        // subfolder. A null result, or an entry that does not exist, leads to
                        // createDirectory below.
                        RunTimeDataStorage.apk_backup_doc_dir =
                                RunTimeDataStorage.backup_doc_dir.findFile("apk");
                        RunTimeDataStorage.ext_bundle_backup_doc_dir =
                                RunTimeDataStorage.backup_doc_dir.findFile("ext_bundle");
                        RunTimeDataStorage.full_bundle_backup_doc_dir =
                                RunTimeDataStorage.backup_doc_dir.findFile("bundle");
                        RunTimeDataStorage.system_settings_backup_doc_dir =
                                RunTimeDataStorage.backup_doc_dir.findFile("system_settings");
                        RunTimeDataStorage.contacts_backup_doc_dir =
                                RunTimeDataStorage.backup_doc_dir.findFile("contacts");
                        RunTimeDataStorage.messages_backup_doc_dir =
                                RunTimeDataStorage.backup_doc_dir.findFile("messages");
                        RunTimeDataStorage.call_log_backup_doc_dir =
                                RunTimeDataStorage.backup_doc_dir.findFile("call_log");

                        // createDirectory runs only when the lookup found nothing usable, so
                        // existing subfolders are reused.
                        if(RunTimeDataStorage.apk_backup_doc_dir == null ||
                                !RunTimeDataStorage.apk_backup_doc_dir.exists()) {
                            RunTimeDataStorage.apk_backup_doc_dir =
                                    RunTimeDataStorage.backup_doc_dir.createDirectory("apk");
                        }

                        if(RunTimeDataStorage.ext_bundle_backup_doc_dir == null ||
                                !RunTimeDataStorage.ext_bundle_backup_doc_dir.exists()) {
                            RunTimeDataStorage.ext_bundle_backup_doc_dir =
                                    RunTimeDataStorage.backup_doc_dir.createDirectory("ext_bundle");
                        }

                        if(RunTimeDataStorage.full_bundle_backup_doc_dir == null ||
                                !RunTimeDataStorage.full_bundle_backup_doc_dir.exists()) {
                            RunTimeDataStorage.full_bundle_backup_doc_dir =
                                    RunTimeDataStorage.backup_doc_dir.createDirectory("bundle");
                        }

                        if(RunTimeDataStorage.system_settings_backup_doc_dir == null ||
                                !RunTimeDataStorage.system_settings_backup_doc_dir.exists()) {
                            RunTimeDataStorage.system_settings_backup_doc_dir =
                                    RunTimeDataStorage.backup_doc_dir.
                                            createDirectory("system_settings");
                        }

                        if(RunTimeDataStorage.contacts_backup_doc_dir == null ||
                                !RunTimeDataStorage.contacts_backup_doc_dir.exists()) {
                            RunTimeDataStorage.contacts_backup_doc_dir =
                                    RunTimeDataStorage.backup_doc_dir.
                                            createDirectory("contacts");
                        }

                        if(RunTimeDataStorage.messages_backup_doc_dir == null ||
                                !RunTimeDataStorage.messages_backup_doc_dir.exists()) {
                            RunTimeDataStorage.messages_backup_doc_dir =
                                    RunTimeDataStorage.backup_doc_dir.
                                            createDirectory("messages");
                        }

                        if(RunTimeDataStorage.call_log_backup_doc_dir == null ||
                                !RunTimeDataStorage.call_log_backup_doc_dir.exists()) {
                            RunTimeDataStorage.call_log_backup_doc_dir =
                                    RunTimeDataStorage.backup_doc_dir.
                                            createDirectory("call_log");
                        }

                        // Success again requires all seven subfolders to exist after lookup or
                        // creation.
                        if(RunTimeDataStorage.apk_backup_doc_dir.exists() &&
                                RunTimeDataStorage.ext_bundle_backup_doc_dir.exists() &&
                                RunTimeDataStorage.full_bundle_backup_doc_dir.exists() &&
                                RunTimeDataStorage.system_settings_backup_doc_dir.exists() &&
                                RunTimeDataStorage.contacts_backup_doc_dir.exists() &&
                                RunTimeDataStorage.messages_backup_doc_dir.exists() &&
                                RunTimeDataStorage.call_log_backup_doc_dir.exists()) {
                            // This mirrors the file: branch: on success all eight File fields are
                            // nulled, so only the DocumentFile family is populated.
                            RunTimeDataStorage.backup_dir =
                                    RunTimeDataStorage.apk_backup_dir =
                                            RunTimeDataStorage.ext_bundle_backup_dir =
                                                    RunTimeDataStorage.full_bundle_backup_dir =
                                                            RunTimeDataStorage.system_settings_backup_dir =
                                                                    RunTimeDataStorage.contacts_backup_dir =
                                                                            RunTimeDataStorage.messages_backup_dir =
                                                                                    RunTimeDataStorage.call_log_backup_dir =
                                                                                            null;
                            initialized = true;
                        }
                    }
                }
            }
        }

        // False covers a null or unknown-scheme value, an unusable root, and any subfolder that
        // could not be found or created.
        return initialized;
    }

    /**
     * Public pass-through to RunTimeDataStorage.initializeCacheLocations; initializeAppData calls
     * it when initializeCaches is set.
     */
    public static void initializeCacheLocations(Context context){
        RunTimeDataStorage.initializeCacheLocations(context);
    }

    /** initialize file paths for deprecated data storage files for the
     * sole purpose of linking to the file so that the data can be read from
     * the file for backward compatibility */
    private static void initializeDeprecatedDataFilePaths(Context context){
        // Every legacy path is the app's private files directory plus a fixed file name, e.g.
        // <filesDir>/backup_loc. Only File objects are built here; nothing is read or written on
        // disk. These assignments must run before the migration helpers, which call exists() and
        // delete() on these fields.
        String prefix = context.getFilesDir().getAbsolutePath()+ File.separator;

        RunTimeDataStorage.backup_loc_data_file = new File(prefix+"backup_loc");

        RunTimeDataStorage.apk_backup_method_data_file =
                new File(prefix+"apk_backup_method_flag");

        RunTimeDataStorage.apk_auto_backup_mode_data_file =
                new File(prefix+"auto_backup_mode");

        RunTimeDataStorage.apk_auto_backup_switch_file =
                new File(prefix+"auto_apk_bkp_switch");

        RunTimeDataStorage.ext_data_auto_backup_mode_data_file =
                new File(prefix+"ext_data_auto_backup_mode");

        RunTimeDataStorage.ext_data_auto_backup_switch_file =
                new File(prefix+"auto_ext_data_bkp_switch");

        RunTimeDataStorage.full_data_auto_backup_mode_data_file =
                new File(prefix+"full_data_auto_backup_mode");

        RunTimeDataStorage.full_data_auto_backup_switch_file =
                new File(prefix+"auto_full_data_bkp_switch");

        RunTimeDataStorage.apk_auto_backup_interval_data_file =
                new File(prefix+"apk_auto_backup_interval");

        RunTimeDataStorage.ext_data_auto_backup_interval_data_file =
                new File(prefix+"ext_data_auto_backup_interval");

        RunTimeDataStorage.full_data_auto_backup_interval_data_file =
                new File(prefix+"full_data_auto_backup_interval");

        RunTimeDataStorage.list_app_order_data_file =
                new File(prefix+"list_order_data");

        RunTimeDataStorage.list_app_backup_order_data_file =
                new File(prefix+"list_backup_order_data");

        RunTimeDataStorage.list_sys_settings_backup_order_data_file =
                new File(prefix+"list_backup_order_sys_settings");

        RunTimeDataStorage.list_contacts_backup_order_data_file =
                new File(prefix+"list_backup_order_data_contacts");

        RunTimeDataStorage.list_messages_backup_order_data_file =
                new File(prefix+"list_backup_order_data_messages");

        RunTimeDataStorage.list_call_log_backup_order_data_file =
                new File(prefix+"list_backup_order_data_call_log");

        RunTimeDataStorage.list_app_filter_data_file =
                new File(prefix+"list_app_filter_data");

        RunTimeDataStorage.list_app_backup_filter_data_file =
                new File(prefix+"list_app_backup_filter_data");

        // The keep-count fields point at files whose names differ from the field names.
        RunTimeDataStorage.backup_version_keep_count =
                new File(prefix+"version_count_data");

        RunTimeDataStorage.ext_data_backup_version_keep_count =
                new File(prefix+"ext_data_version_count_data");

        RunTimeDataStorage.full_data_backup_version_keep_count =
                new File(prefix+"full_data_version_count_data");

        RunTimeDataStorage.rate_flag_file =
                new File(prefix+"rate_flag");

        RunTimeDataStorage.remove_guide_flag_file =
                new File(prefix+"guide_remover_flag");

        RunTimeDataStorage.force_use_saf_flag =
                new File(prefix+"force_use_saf");

        RunTimeDataStorage.additional_setting_1_storage =
                new File(prefix+"additional_setting_1_storage");

        RunTimeDataStorage.additional_setting_2_storage =
                new File(prefix+"additional_setting_2_storage");

        RunTimeDataStorage.additional_setting_3_storage =
                new File(prefix+"additional_setting_3_storage");

        // Settings 5 and 6 use descriptive file names instead of the additional_setting_N pattern
        // used by 1 to 3.
        RunTimeDataStorage.additional_setting_5_storage =
                new File(prefix+"operation_pre_post_suspension_flag");

        RunTimeDataStorage.additional_setting_6_storage =
                new File(prefix+"hide_unavailable_features_flag_file");

        RunTimeDataStorage.install_location_mode_data_file =
                new File(prefix+"install_loc_mode_data");

        RunTimeDataStorage.backup_data_from_sd_flag_file_ext_data =
                new File(prefix+"backup_sd_data_flag_ext_data");

        RunTimeDataStorage.backup_obb_flag_file_ext_data =
                new File(prefix+"backup_obb_flag_ext_data");

        RunTimeDataStorage.backup_media_flag_file_ext_data =
                new File(prefix + "backup_media_flag_ext_data");

        RunTimeDataStorage.backup_ext_cache_flag_file_ext_data =
                new File(prefix + "backup_ext_cache_flag_ext_data");

        RunTimeDataStorage.backup_installer_flag_file_ext_data =
                new File(prefix + "backup_installer_flag_file_ext_data");

        RunTimeDataStorage.backup_ext_data_flag_file_full_data =
                new File(prefix + "backup_ext_data_flag_full_data");

        RunTimeDataStorage.backup_data_from_shared_flag_file_full_data =
                new File(prefix + "backup_shared_ext_data_flag_full_data");

        RunTimeDataStorage.backup_data_from_sd_flag_file_full_data =
                new File(prefix + "backup_sd_data_flag_full_data");

        RunTimeDataStorage.backup_obb_flag_file_full_data =
                new File(prefix + "backup_obb_flag_full_data");

        RunTimeDataStorage.backup_media_flag_file_full_data =
                new File(prefix + "backup_media_flag_full_data");

        RunTimeDataStorage.backup_int_cache_flag_file_full_data =
                new File(prefix+"backup_int_cache_flag_file_full_data");

        RunTimeDataStorage.backup_ext_cache_flag_file_full_data =
                new File(prefix+"backup_ext_cache_flag_file_full_data");

        RunTimeDataStorage.backup_installer_flag_file_full_data =
                new File(prefix+"backup_installer_flag_file_full_data");

        RunTimeDataStorage.restore_obb_flag_file_ext_data =
                new File(prefix + "restore_obb_flag_ext_data");

        RunTimeDataStorage.restore_media_flag_file_ext_data =
                new File(prefix + "restore_media_flag_ext_data");

        RunTimeDataStorage.restore_ext_cache_flag_file_ext_data =
                new File(prefix+"restore_ext_cache_flag_file_ext_data");

        RunTimeDataStorage.restore_ext_data_flag_file_full_data =
                new File(prefix + "restore_ext_data_flag_full_data");

        RunTimeDataStorage.restore_obb_flag_file_full_data =
                new File(prefix + "restore_obb_flag_full_data");

        RunTimeDataStorage.restore_media_flag_file_full_data =
                new File(prefix + "restore_media_flag_full_data");

        RunTimeDataStorage.restore_ext_cache_flag_file_full_data =
                new File(prefix+"restore_ext_cache_flag_file_full_data");

        RunTimeDataStorage.restore_int_cache_flag_file_full_data =
                new File(prefix+"restore_int_cache_flag_file_full_data");

        RunTimeDataStorage.restore_app_ssaids =
                new File(prefix+"restore_app_ssaids");

        // The security hash and encryption flag paths are assigned for every user, because the
        // non-pro branch deletes these files through these same fields.
        RunTimeDataStorage.security_code_hash_data_file =
                new File(prefix+"security_code_hash_data");

        RunTimeDataStorage.ext_data_encryption_mode_flag_file =
                new File(prefix+"ext_data_encryption_mode_flag_file");

        RunTimeDataStorage.full_data_encryption_mode_flag_file =
                new File(prefix+"full_data_encryption_mode_flag_file");

        RunTimeDataStorage.contacts_encryption_mode_flag_file =
                new File(prefix+"contacts_encryption_mode_flag_file");

        RunTimeDataStorage.messages_encryption_mode_flag_file =
                new File(prefix+"messages_encryption_mode_flag_file");

        RunTimeDataStorage.call_log_encryption_mode_flag_file =
                new File(prefix+"call_log_encryption_mode_flag_file");

        RunTimeDataStorage.current_sd_path_data =
                new File(prefix+"current_sd_path_data");

        RunTimeDataStorage.apk_schedule_time =
                new File(prefix+"apk_schedule_time");

        RunTimeDataStorage.ext_data_schedule_time =
                new File(prefix+"ext_data_schedule_time");

        RunTimeDataStorage.full_data_schedule_time =
                new File(prefix+"full_data_schedule_time");

        RunTimeDataStorage.OBP_translation_request_executed_data_file =
                new File(prefix+"OBP_translation_request_marker");

        RunTimeDataStorage.Auto_backup_apk_list_data_file =
                new File(prefix+"auto_backup_app_list");

        RunTimeDataStorage.Auto_backup_ext_data_list_data_file =
                new File(prefix+"auto_backup_ext_data_list");

        RunTimeDataStorage.Auto_backup_full_data_list_data_file =
                new File(prefix+"auto_backup_full_data_list");
    }

    /**
     * Returns the string set stored under key, or a new empty HashSet when none is stored, so
     * callers never receive null.
     */
    public static Set<String> getAutoBackupMap(PreferenceHandler preferenceHandler,
                                               String key){
        // Read with a null default, so a missing key can be detected and replaced below.
        Set<String> map = preferenceHandler.getStringSet(key, null, false);
        return map != null ? map : new HashSet<String>(0);
    }

    /**
     * Int variant of the migration helper. It does nothing when the key already exists, so a
     * stored value is never overwritten by legacy data or defaults.
     */
    private static void initializeUnitPreferenceWithBackwardCompatibility(PreferenceHandler preferenceHandler,
                                                                          String preference_key,
                                                                          File deprecated_data_file,
                                                                          int default_value){
        if(!preferenceHandler.contains(preference_key)) {
            // The key is missing: the legacy file, when present, takes priority over the default.
            if(deprecated_data_file.exists()){
                try{
                    // default_value doubles as the result slot. On success it holds the parsed
                    // number; on any exception it keeps the caller's default. Exceptions include a
                    // read error, an empty file, stray whitespace, or "2147483648", which is
                    // beyond int range.
                    default_value = Integer.parseInt(
                            new String(StreamUtils.readFile(deprecated_data_file)));
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // Written in finally, so the key is set whether or not parsing worked. Later
                    // calls therefore skip this key.
                    preferenceHandler.putInt(preference_key, default_value);
                }
                // The legacy file is deleted even after a failed parse, so an unreadable value is
                // replaced by the default permanently.
                deprecated_data_file.delete();
            }else {
                // No legacy file: the default is stored directly.
                preferenceHandler.putInt(preference_key, default_value);
            }
        }
    }

    /**
     * Long variant with the same flow, using Long.parseLong and putLong. Overloads are picked by
     * the literal's type, so a plain 0 reaches the int variant; a long default needs an L suffix
     * to land here.
     */
    private static void initializeUnitPreferenceWithBackwardCompatibility(PreferenceHandler preferenceHandler,
                                                                          String preference_key,
                                                                          File deprecated_data_file,
                                                                          long default_value){
        if(!preferenceHandler.contains(preference_key)) {
            if(deprecated_data_file.exists()){
                try{
                    default_value = Long.parseLong(
                            new String(StreamUtils.readFile(deprecated_data_file)));
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    preferenceHandler.putLong(preference_key, default_value);
                }
                deprecated_data_file.delete();
            }else {
                preferenceHandler.putLong(preference_key, default_value);
            }
        }
    }

    /**
     * Float variant using Float.parseFloat, which, unlike Integer.parseInt, trims surrounding
     * whitespace, so "1.5\n" reads as 1.5. A float literal needs an f suffix to reach this
     * overload.
     */
    private static void initializeUnitPreferenceWithBackwardCompatibility(PreferenceHandler preferenceHandler,
                                                                          String preference_key,
                                                                          File deprecated_data_file,
                                                                          float default_value){
        if(!preferenceHandler.contains(preference_key)) {
            if(deprecated_data_file.exists()){
                try{
                    default_value = Float.parseFloat(
                            new String(StreamUtils.readFile(deprecated_data_file)));
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    preferenceHandler.putFloat(preference_key, default_value);
                }
                deprecated_data_file.delete();
            }else {
                preferenceHandler.putFloat(preference_key, default_value);
            }
        }
    }

    /**
     * Boolean variant. The legacy files hold a number, so the flag is true only when the text
     * parses to exactly 1.
     */
    private static void initializeUnitPreferenceWithBackwardCompatibility(PreferenceHandler preferenceHandler,
                                                                          String preference_key,
                                                                          File deprecated_data_file,
                                                                          boolean default_value){
        if(!preferenceHandler.contains(preference_key)) {
            if(deprecated_data_file.exists()){
                try{
                    // Example: "1" gives true and "0" or "5" give false. "true" throws
                    // NumberFormatException and so keeps the default.
                    default_value = Integer.parseInt(
                            new String(StreamUtils.readFile(deprecated_data_file))) == 1;
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    preferenceHandler.putBoolean(preference_key, default_value);
                }
                deprecated_data_file.delete();
            }else {
                preferenceHandler.putBoolean(preference_key, default_value);
            }
        }
    }

    /**
     * String variant. The legacy text is stored verbatim, including any trailing newline. A null
     * default is passed straight to putString when no file exists or reading fails.
     */
    private static void initializeUnitPreferenceWithBackwardCompatibility(PreferenceHandler preferenceHandler,
                                                                          String preference_key,
                                                                          File deprecated_data_file,
                                                                          String default_value){
        if(!preferenceHandler.contains(preference_key)) {
            if(deprecated_data_file.exists()){
                try{
                    default_value = new String(StreamUtils.readFile(deprecated_data_file));
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    preferenceHandler.putString(preference_key, default_value, false);
                }
                deprecated_data_file.delete();
            }else {
                preferenceHandler.putString(preference_key, default_value, false);
            }
        }
    }

    /**
     * Set variant, which splits the legacy text into a string set. separator is a regular
     * expression for String.split: a single space works literally, but characters such as "." or
     * "|" would need escaping.
     */
    private static void initializeUnitSetPreferenceWithBackwardCompatibility(PreferenceHandler preferenceHandler,
                                                                             String preference_key,
                                                                             File deprecated_data_file,
                                                                             Set<String> values_set,
                                                                             String separator){
        if(!preferenceHandler.contains(preference_key)) {
            if(deprecated_data_file.exists()){
                try{
                    String str = new String(StreamUtils.readFile(deprecated_data_file));
                    // split drops trailing empty strings but keeps inner ones, so "a b  c " gives
                    // a, b, "" and c. An empty file gives one empty string, so the set becomes
                    // {""}.
                    String[] values = str.split(separator);
                    // callers may pass no set to fill
                    if (values_set == null) {
                        // A null set from the caller is replaced by a new HashSet so the split
                        // values have somewhere to go.
                        values_set = new HashSet<String>();
                    }
                    // A caller-supplied set is emptied first, so its previous contents do not mix
                    // with the legacy values. Repeated names in the file collapse into one entry.
                    values_set.clear();
                    for (String value : values) {
                        values_set.add(value);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // Stored in finally. If reading fails before a set is created, the caller's
                    // set, possibly null, is stored as is.
                    preferenceHandler.putStringSet(preference_key, values_set, false);
                }
                // The legacy file is deleted after the attempt, as in the other variants.
                deprecated_data_file.delete();
            }else {
                // No legacy file: the caller's set is stored unchanged, and it is null for all
                // three calls in initializeAppData.
                preferenceHandler.putStringSet(preference_key, values_set, false);
            }
        }
    }
}
