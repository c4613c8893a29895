/*
 * Holds shared app state as public static fields and builds a fixed tree of private working
 * directories under the app's files and cache roots. Most fields are File handles or DocumentFile
 * directories declared next to a String key constant for the same setting, along with
 * BackupDatabase handles, package-name sets and pending-change booleans. Apart from declared
 * initializers, this class assigns none of the public fields, so each stays null, false or zero
 * until other code sets it. initializeCacheLocations works out every private directory path,
 * stores it, then creates any directory that does not exist yet. Each getter checks its own
 * directory for null or absence, calls InitializerUtils.initializeCacheLocations in that case, and
 * returns the field as it stands after that call.
 */
package com.zaltetia.ragib.appbackup.iap.runtime;

import android.content.Context;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.zaltetia.ragib.appbackup.iap.preferences.PreferenceHandler;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.BackupDatabase;
import com.zaltetia.ragib.appbackup.iap.utils._static.InitializerUtils;

import java.io.File;
import java.util.Set;

/**
 * Every member is static, so a value written through any field here is the one every later reader
 * in the same process sees. Nothing in this class writes these fields out, so they start again
 * from their declared initial values whenever the class is loaded in a new process.
 */
public final class RunTimeDataStorage {

    // Backup Location Flags
    public static DocumentFile backup_doc_dir;
    /**
     * The backup root is kept in two forms: this plain File and the DocumentFile in backup_doc_dir
     * above. Both start null and this class sets neither, so code that uses one form cannot assume
     * the other has been filled in.
     */
    public static File backup_dir;
    /**
     * Every *_key constant in this class holds its own field name minus the _key suffix, here
     * "backup_location_uri"; following that pattern for a new key keeps the stored name readable
     * from the constant.
     */
    public static final String backup_location_uri_key = "backup_location_uri";


    // Secondary External Storage (E.g. Micro SD on Some Devices or on External SD Adapter) Location Flags
    public static final String secondary_external_storage_location_uri_key = "secondary_external_storage_location_uri";


    /**
     * Typed File rather than boolean, so the flag holds a path instead of a true or false value,
     * and it is null until assigned elsewhere.
     */
    public static File force_use_saf_flag; // flag to force use SAF instead of direct file access
    public static final String force_use_saf_flag_key = "force_use_saf_flag";


    /**
     * Shared handler reference that this class never assigns; code that dereferences it before
     * another component sets it gets a NullPointerException.
     */
    public static PreferenceHandler preferenceHandler;

    /**
     * Built once, when the class is initialized, by appending "/AppBackup" to the absolute path of
     * the primary external storage root; a root of /storage/emulated/0 gives
     * /storage/emulated/0/AppBackup. Because the field is final, it does not follow any later
     * change of that root.
     */
    public static final String default_backup_location_path =
            String.format("%s/AppBackup", Environment.getExternalStorageDirectory().getAbsolutePath());

    /**
     * Typical pairing in this class: a File handle for a setting is declared next to the String
     * key of the same name, and the File starts null while the key is a fixed constant.
     */
    public static File theme_data_file;
    public static final String theme_id_key = "theme_id";

    public static File install_location_mode_data_file;
    public static final String install_loc_mode_id_key = "install_loc_mode_id";

    // Guide Activity Preview Flag
    public static final String guide_activity_preview_data_key = "guide_activity_preview_data";

    /**
     * Key with no companion File field in this class, like the guide-preview, compression-mode and
     * several other keys.
     */
    public static final String unavailable_features_visibility_flag_key = "unavailable_features_visibility_flag";

    public static final String backup_compression_mode_id_key = "backup_compression_mode_id";


    // ****************************** App Backup List Flags Start ***********************************

    public static final String app_backup_list_filter_id_key = "app_backup_list_filter_id";
    /**
     * Filter and order keys come as a pair for each list; the app list below repeats the pattern
     * with its own key names, so the two lists never share a key string.
     */
    public static final String app_backup_list_order_id_key = "app_backup_list_order_id";

    /**
     * File counterparts of the backup-list filter and order keys above; both start null.
     */
    public static File list_app_backup_filter_data_file;
    public static File list_app_backup_order_data_file;

    /**
     * Named like a flag but typed File, and paired with restore_app_ssaids_flag_key on the next
     * line.
     */
    public static File restore_app_ssaids;
    public static final String restore_app_ssaids_flag_key = "restore_app_ssaids_flag";

    /**
     * Three parallel keys, one per backup kind: installer, external data and full data. No File
     * field is declared for any of them.
     */
    public static final String max_installer_backup_per_package_id_key = "max_installer_backup_per_package_id";
    public static final String max_ext_data_backup_per_package_id_key = "max_ext_data_backup_per_package_id";
    public static final String max_full_data_backup_per_package_id_key = "max_full_data_backup_per_package_id";

    /**
     * Despite its count-like name this is a File, so this class holds no number for it;
     * full_data_backup_version_keep_count and ext_data_backup_version_keep_count are typed the
     * same way.
     */
    public static File backup_version_keep_count;

    /**
     * One of three parallel BackupDatabase handles, with full_data_backup_database and
     * ext_data_backup_database; all three are null until assigned outside this class.
     */
    public static BackupDatabase installer_backup_database;

    // ****************************** App Backup List Flags End *************************************


    // ****************************** App List Flags Start ****************************************

    public static final String app_list_filter_id_key = "app_list_filter_id";
    public static final String app_list_order_id_key = "app_list_order_id";

    // App Suspension Flag
    public static final String app_suspension_flag_key = "app_suspension_flag";

    /**
     * App-list filter and order files, counterparts of the app-list keys above and separate from
     * the backup list's pair.
     */
    public static File list_app_filter_data_file;
    public static File list_app_order_data_file;

    // ****************************** App List Flags End ******************************************


    // ********************************* App Rate Dialog Flags ******************************************

    /**
     * App Rate Dialog Preview Flag
     */
    public static final String rate_dialog_preview_flag_key = "rate_dialog_preview_flag";

    /**
     * File counterpart of the rate dialog key above; null until assigned.
     */
    public static File rate_flag_file;

    // ********************************* App Rate Dialog Flags ******************************************


    /**
     * Security Code Hash Shared Preference
     */
    public static final String security_code_hash_data_key = "security_code_hash_data";

    /**
     * File counterpart of the security code hash key; this class only declares it and neither
     * reads nor writes any hash.
     */
    public static File security_code_hash_data_file;


    // **********************************************************************************************
    // *************************** Pending State Flags Start ****************************************
    // **********************************************************************************************

    public static int app_data_initialization_state;

    /**
     * The pending flags are plain statics initialized to false, so each starts cleared whenever
     * the class loads in a new process; a change marked pending only here is forgotten if the
     * process ends before other code acts on it.
     */
    public static boolean reset_change_pending = false;
    /**
     * The two reinitialize flags are independent booleans, so one can be set while the other stays
     * false, and neither is tied to reset_change_pending.
     */
    public static boolean needs_reinitialize_backups_ = false;
    public static boolean needs_reinitialize_apps_ = false;

    public static boolean theme_change_pending = false;

    /**
     * Set to false at declaration like the other pending booleans; nothing in this class ever
     * changes it.
     */
    public static boolean local_storage_loc_modification_change_pending = false;



    /**
     * Declared among the pending booleans but typed File with no initializer, so it starts null
     * rather than false.
     */
    public static File remove_guide_flag_file;


    // **********************************************************************************************
    // *************************** Pending State Flags End ******************************************
    // **********************************************************************************************


    public static File backup_loc_data_file;

    /**
     * File handle with no matching key constant; null until assigned.
     */
    public static File current_sd_path_data;

    // **************************** APK Backup Related Flags Start **********************************

    public static File apk_backup_method_data_file;
    /**
     * Key for the APK backup method, paired with apk_backup_method_data_file above.
     */
    public static final String apk_backup_method_id_key = "apk_backup_method_id";

    // **************************** APK Backup Related Flags End **********************************


    // *************************** Full Data Backup Related Flags Start *****************************

    public static File backup_ext_data_flag_file_full_data;
    /**
     * Backup-side key for including external data in full-data backups; its restore-side
     * counterpart is full_data_restore_ext_data_flag_key further down.
     */
    public static final String full_data_backup_include_ext_data_flag_key = "full_data_backup_include_ext_data_flag";

    /**
     * The SD and shared-storage flag Files have no key constant of matching name; the two
     * storage_*_external keys just below are declared separately.
     */
    public static File backup_data_from_sd_flag_file_full_data;

    public static File backup_data_from_shared_flag_file_full_data;

    /**
     * Primary and secondary external storage keys come as a pair for full-data backups, while the
     * external-data section further down declares only a secondary one.
     */
    public static final String full_data_backup_include_storage_primary_external_flag_key = "full_data_backup_include_storage_primary_external_flag";
    public static final String full_data_backup_include_storage_secondary_external_flag_key = "full_data_backup_include_storage_secondary_external_flag";



    /**
     * From here the full-data section pairs a backup-side include flag with a restore-side flag
     * for each content type: OBB, media, internal cache and external cache, each side having its
     * own File and key.
     */
    public static File backup_obb_flag_file_full_data;
    public static final String full_data_backup_include_obb_flag_key = "full_data_backup_include_obb_flag";

    public static File restore_obb_flag_file_full_data;
    public static final String full_data_restore_obb_flag_key = "full_data_restore_obb_flag";



    public static File backup_media_flag_file_full_data;
    public static final String full_data_backup_include_media_flag_key = "full_data_backup_include_media_flag";

    public static File restore_media_flag_file_full_data;
    public static final String full_data_restore_media_flag_key = "full_data_restore_media_flag";



    /**
     * Internal cache flags appear only in this full-data section; the external-data section has no
     * int_cache pair.
     */
    public static File backup_int_cache_flag_file_full_data;
    public static final String full_data_backup_include_int_cache_flag_key = "full_data_backup_include_int_cache_flag";

    public static File restore_int_cache_flag_file_full_data;
    public static final String full_data_restore_int_cache_flag_key = "full_data_restore_int_cache_flag";



    public static File backup_ext_cache_flag_file_full_data;
    public static final String full_data_backup_include_ext_cache_flag_key = "full_data_backup_include_ext_cache_flag";

    public static File restore_ext_cache_flag_file_full_data;
    public static final String full_data_restore_ext_cache_flag_key = "full_data_restore_ext_cache_flag";


    /**
     * Installer inclusion has a backup-side File and key but no restore-side flag in this section.
     */
    public static File backup_installer_flag_file_full_data;
    public static final String full_data_backup_include_installer_flag_key = "full_data_backup_include_installer_flag";

    /**
     * Full-data backup database handle; null until assigned outside this class.
     */
    public static BackupDatabase full_data_backup_database;

    public static File full_data_backup_version_keep_count;


    /**
     * Restore-side external data flag for full-data backups, the counterpart of
     * full_data_backup_include_ext_data_flag_key above.
     */
    public static File restore_ext_data_flag_file_full_data;
    public static final String full_data_restore_ext_data_flag_key = "full_data_restore_ext_data_flag";

    // *************************** Full Data Backup Related Flags End *******************************


    // *************************** Ext Data Backup Related Flags Start ******************************

    public static File backup_data_from_sd_flag_file_ext_data;
    /**
     * In the external-data section only the secondary external storage source has a key; there is
     * no primary or shared-storage key here.
     */
    public static final String ext_data_backup_include_storage_secondary_external_flag_key = "ext_data_backup_include_storage_secondary_external_flag";

    /**
     * The OBB, media and external cache pairs below mirror the full-data ones under ext_data_
     * names, so a choice for one backup kind is held under a different key from the same choice
     * for the other.
     */
    public static File backup_obb_flag_file_ext_data;
    public static final String ext_data_backup_include_obb_flag_key = "ext_data_backup_include_obb_flag";

    public static File restore_obb_flag_file_ext_data;
    public static final String ext_data_restore_obb_flag_key = "ext_data_restore_obb_flag";

    public static File backup_media_flag_file_ext_data;
    public static final String ext_data_backup_include_media_flag_key = "ext_data_backup_include_media_flag";

    public static File restore_media_flag_file_ext_data;
    public static final String ext_data_restore_media_flag_key = "ext_data_restore_media_flag";

    public static File backup_ext_cache_flag_file_ext_data;
    public static final String ext_data_backup_include_ext_cache_flag_key = "ext_data_backup_include_ext_cache_flag";

    public static File restore_ext_cache_flag_file_ext_data;
    public static final String ext_data_restore_ext_cache_flag_key = "ext_data_restore_ext_cache_flag";

    /**
     * Installer inclusion for external-data backups, backup side only, as in the full-data
     * section.
     */
    public static File backup_installer_flag_file_ext_data;
    public static final String ext_data_backup_include_installer_flag_key = "ext_data_backup_include_installer_flag";


    public static BackupDatabase ext_data_backup_database;

    public static File ext_data_backup_version_keep_count;

    // *************************** Ext Data Backup Related Flags End ********************************


    // ********************************* Encryption flags Start ***************************************

    public static File ext_data_encryption_mode_flag_file;
    /**
     * Five parallel encryption File and key pairs start here, one per backup kind: external data,
     * full data, messages, call log and contacts.
     */
    public static final String ext_data_encryption_flag_key = "ext_data_encryption_flag";

    public static File full_data_encryption_mode_flag_file;
    public static final String full_data_encryption_flag_key = "full_data_encryption_flag";

    public static File messages_encryption_mode_flag_file;
    public static final String messages_encryption_flag_key = "messages_encryption_flag";

    public static File call_log_encryption_mode_flag_file;
    public static final String call_log_encryption_flag_key = "call_log_encryption_flag";

    public static File contacts_encryption_mode_flag_file;
    public static final String contacts_encryption_flag_key = "contacts_encryption_flag";

    // ********************************* Encryption flags End ***************************************


    // ********************************* Auto Backup Interval flags Start ***************************

    public static File apk_auto_backup_interval_data_file;
    /**
     * Interval pairs for three kinds: APK, external data and full data. The same three-way split
     * repeats for the mode, switch and schedule-time groups below.
     */
    public static final String apk_auto_backup_interval_id_key = "apk_auto_backup_interval_id";

    public static File ext_data_auto_backup_interval_data_file;
    public static final String ext_data_auto_backup_interval_id_key = "ext_data_auto_backup_interval_id";

    public static File full_data_auto_backup_interval_data_file;
    public static final String full_data_auto_backup_interval_id_key = "full_data_auto_backup_interval_id";

    // ********************************* Auto Backup Interval flags End *****************************


    // ********************************* Auto Backup Flags Start ************************************

    public static File apk_auto_backup_mode_data_file;
    public static final String apk_auto_backup_mode_id_key = "apk_auto_backup_mode_id";

    public static File ext_data_auto_backup_mode_data_file;
    public static final String ext_data_auto_backup_mode_id_key = "ext_data_auto_backup_mode_id";

    public static File full_data_auto_backup_mode_data_file;
    public static final String full_data_auto_backup_mode_id_key = "full_data_auto_backup_mode_id";

    /**
     * The switch Files and *_auto_backup_flag_key constants are declared apart from the mode pairs
     * above, so each kind has a mode and a switch as separate fields.
     */
    public static File apk_auto_backup_switch_file;
    public static final String apk_auto_backup_flag_key = "apk_auto_backup_flag";

    public static File ext_data_auto_backup_switch_file;
    public static final String ext_data_auto_backup_flag_key = "ext_data_auto_backup_flag";

    public static File full_data_auto_backup_switch_file;
    public static final String full_data_auto_backup_flag_key = "full_data_auto_backup_flag";


    // ********************************* Auto Backup flags End **************************************


    // *************************** Backup Schedule Flags Start **************************************

    public static File apk_schedule_time;
    /**
     * Schedule times are held as File handles, not numbers or time objects; each has a matching
     * key constant.
     */
    public static final String apk_backup_schedule_time_key = "apk_backup_schedule_time";

    public static File ext_data_schedule_time;
    public static final String ext_data_backup_schedule_time_key = "ext_data_backup_schedule_time";

    public static File full_data_schedule_time;
    public static final String full_data_backup_schedule_time_key = "full_data_backup_schedule_time";

    // *************************** Backup Schedule Flags End **************************************


    // ************************** Duplicate Installer Flags Start ************************************

    public static final String delete_duplicate_installers_flag_key = "delete_duplicate_installers_flag";

    // ************************** Duplicate Installer Flags End ***************************************


    // ************************** Corrupted Backup Flags Start ************************************

    public static final String delete_corrupted_backups_flag_key = "delete_corrupted_backups_flag";

    // ************************** Corrupted Backup Flags End ***************************************

    // **********************************OBP translation request Data start ***************

    public static File OBP_translation_request_executed_data_file;
    /**
     * Key paired with OBP_translation_request_executed_data_file above.
     */
    public static final String OBP_translation_request_executed_flag_key = "OBP_translation_request_executed_flag";


    // **********************************OBP translation request Data end ***************


    // ************************** APK Backup Pkg List File Keys **************************************
    public static Set<String> apk_auto_backup_map;
    /**
     * Typed Set<String> despite the map name, so it holds unique strings with no associated
     * values. It sits in the APK section beside apk_auto_backup_map and, like the full-data set,
     * is null until assigned, so calling a method on it earlier throws NullPointerException.
     */
    public static Set<String> ext_data_auto_backup_map;

    /**
     * Key for the APK package list; the full-data and external-data lists below follow the same
     * auto_backup_*_pkg_list naming.
     */
    public static final String auto_backup_apk_pkg_list_key = "auto_backup_apk_pkg_list";

    public static File Auto_backup_apk_list_data_file;

    // ************************** APK Backup Pkg List File Keys **************************************


    // ************************** Full Backup Pkg List File Keys **************************************
    public static Set<String> full_data_auto_backup_map;

    public static final String auto_backup_full_data_pkg_list_key = "auto_backup_full_data_pkg_list";

    public static File Auto_backup_full_data_list_data_file;

    // ************************** Full Backup Pkg List File Keys **************************************


    // *************************** EXT backup pkg list file start **************************************

    public static final String auto_backup_ext_data_pkg_list_key = "auto_backup_ext_data_pkg_list";

    public static File Auto_backup_ext_data_list_data_file;

    // *************************** EXT backup pkg list file End ***************************************



    // *************************** Additional setting 1 for storage file start ************************

    public static File additional_setting_1_storage;

    // *************************** Additional setting 1 for storage file end **************************


    // *************************** Additional setting 2 for storage file start ************************

    public static File additional_setting_2_storage;

    // *************************** Additional setting 2 for storage file end **************************


    // *************************** Additional setting 3 for storage file start ************************

    public static File additional_setting_3_storage;

    // *************************** Additional setting 3 for storage file end **************************


    // *************************** Additional setting 5 for storage file start ************************

    public static File additional_setting_5_storage;

    // *************************** Additional setting 5 for storage file end **************************


    // *************************** Additional setting 6 for storage file start ************************

    public static File additional_setting_6_storage;

    // *************************** Additional setting 6 for storage file end **************************


    // **************************** call_log backup database dirs start ****************************

    public static File call_log_backup_dir;
    /**
     * The call log backup location is kept as both a File and a DocumentFile, the same two-form
     * pattern used for contacts, messages, both bundle kinds, system settings and APK backups
     * below; all start null.
     */
    public static DocumentFile call_log_backup_doc_dir;

    /**
     * Call log, contacts, messages and system settings backups each have their own order File and
     * order key; the bundle and APK directories have no order pair here.
     */
    public static File list_call_log_backup_order_data_file;
    public static final String call_log_backup_list_order_id_key = "call_log_backup_list_order_id";

    // **************************** call_log backup database dirs end ********************************

    // **************************** contact backup database dirs start ****************************

    public static File contacts_backup_dir;
    public static DocumentFile contacts_backup_doc_dir;

    public static File list_contacts_backup_order_data_file;
    public static final String contacts_backup_list_order_id_key = "contacts_backup_list_order_id";

    // **************************** contact backup database dirs end ********************************


    // **************************** message backup database dirs start ****************************

    public static File messages_backup_dir;
    public static DocumentFile messages_backup_doc_dir;

    public static File list_messages_backup_order_data_file;
    public static final String messages_backup_list_order_id_key = "messages_backup_list_order_id";

    // **************************** message backup database dirs end ********************************

    // **************************** ext bundle backup database dirs start ***************************

    public static File ext_bundle_backup_dir;
    public static DocumentFile ext_bundle_backup_doc_dir;

    // **************************** ext bundle backup database dirs end *****************************


    // **************************** full bundle backup database dirs start ***************************

    public static File full_bundle_backup_dir;
    public static DocumentFile full_bundle_backup_doc_dir;

    // **************************** full bundle backup database dirs end *****************************

    // **************************** system setting backup database dirs start ***************************

    public static File system_settings_backup_dir;
    public static DocumentFile system_settings_backup_doc_dir;


    public static File list_sys_settings_backup_order_data_file;
    public static final String system_settings_backup_list_order_id_key = "system_settings_backup_list_order_id";


    // **************************** system setting backup database dirs end *****************************

    // ********************************** APK backup dirs start ******************************************
    public static File apk_backup_dir;
    /**
     * APK backup directory in both forms; like the other backup directories it is public and
     * assigned outside this class, unlike the private directories below, which only
     * initializeCacheLocations sets.
     */
    public static DocumentFile apk_backup_doc_dir;

    // ********************************** APK backup dirs end ********************************************


    // ************************************* Shareable Components Related Caches Start *********************

    private static File shareableComponentsDir;
    /**
     * Private, so other code reaches these only through the getters further down, which call
     * InitializerUtils.initializeCacheLocations when the field is null or the directory is
     * missing.
     */
    private static File shareableAPKDir;
    private static File shareableExtBundleDir;
    private static File shareableFullBundleDir;

    // ************************************* Shareable Components Related Caches End *********************

    // ************************************* RunTime Related Caches Start *********************

    private static File runTimeCacheDir;

    /**
     * Runtime cache subdirectories, one per backup content type, all direct children of
     * runTimeCacheDir.
     */
    private static File runTimeAPKCacheDir;
    private static File runTimeExtBundleCacheDir;
    private static File runTimeFullBundleCacheDir;
    private static File runTimeSystemSettingsBackupCacheDir;
    private static File runTimeContactsBackupCacheDir;
    private static File runTimeMessageBackupCacheDir;
    private static File runTimeCallLogBackupCacheDir;

    // ************************************* RunTime Related Caches End *********************


    // ************************************* AutoBackup Related Caches Start *********************

    private static File autoBackupCacheDir;
    /**
     * The auto-backup cache covers only APK, external bundle and full bundle, fewer types than the
     * runtime cache above.
     */
    private static File autoBackupAPKCacheDir;
    private static File autoBackupExtBundleCacheDir;
    private static File autoBackupFullBundleCacheDir;

    // ************************************* AutoBackup Related Caches End *********************


    // ************************************* Cache Trash Related Caches Start *********************

    private static File cacheTrash;

    // ************************************* Cache Trash Related Caches End *********************


    // ***************************************Common Cache***********************************************

    public static void initializeCacheLocations(Context context) {

        // Both roots come from the context passed in and get a trailing separator, so plain string
        // concatenation below forms a child path: a files root of /data/user/0/app/files becomes
        // /data/user/0/app/files/.
        final String _filesDirRoot = RunTimeDataStorage.getAppropriateFilesDirRoot(context).getAbsolutePath() + File.separator;
        // The cache root also ends with a separator; new File(parent, child) below accepts that,
        // and java.io.File normalizes the doubled separator away.
        final String _cacheDirRoot = RunTimeDataStorage.getAppropriateCacheDirRoot(context).getAbsolutePath() + File.separator;

        final String shareableComponentsDirName = "ShareableComponentsDir" + File.separator;

        final String shareableComponentsDirPath = _filesDirRoot + shareableComponentsDirName;

        // shareableComponentsDirPath ends with the separator carried by the directory name, but
        // java.io.File drops a trailing separator, so the stored path is
        // .../files/ShareableComponentsDir.
        RunTimeDataStorage.shareableComponentsDir = new File(shareableComponentsDirPath);

        // The shareable apk, ext_bundle and full_bundle directories sit under the files root, not
        // the cache root, so they are outside the directory whose contents Android may delete when
        // storage runs low.
        RunTimeDataStorage.shareableAPKDir = new File(RunTimeDataStorage.shareableComponentsDir, "apk");
        RunTimeDataStorage.shareableExtBundleDir = new File(RunTimeDataStorage.shareableComponentsDir, "ext_bundle");
        RunTimeDataStorage.shareableFullBundleDir = new File(RunTimeDataStorage.shareableComponentsDir, "full_bundle");

        // The runtime cache sits under the cache root, where Android may delete files when storage
        // runs low; that is one way these directories can vanish after this method has run, which
        // is what the getters' exists() checks catch.
        RunTimeDataStorage.runTimeCacheDir = new File(_cacheDirRoot, "RunTimeCacheDir");

        // The names apk, ext_bundle and full_bundle recur under the shareable and auto-backup
        // roots too, so one type name maps to three distinct directories told apart only by their
        // parent.
        RunTimeDataStorage.runTimeAPKCacheDir = new File(RunTimeDataStorage.runTimeCacheDir, "apk");
        RunTimeDataStorage.runTimeExtBundleCacheDir = new File(RunTimeDataStorage.runTimeCacheDir, "ext_bundle");
        RunTimeDataStorage.runTimeFullBundleCacheDir = new File(RunTimeDataStorage.runTimeCacheDir, "full_bundle");
        RunTimeDataStorage.runTimeSystemSettingsBackupCacheDir = new File(RunTimeDataStorage.runTimeCacheDir, "sys_settings");
        RunTimeDataStorage.runTimeContactsBackupCacheDir = new File(RunTimeDataStorage.runTimeCacheDir, "contacts");
        RunTimeDataStorage.runTimeMessageBackupCacheDir = new File(RunTimeDataStorage.runTimeCacheDir, "messages");
        RunTimeDataStorage.runTimeCallLogBackupCacheDir = new File(RunTimeDataStorage.runTimeCacheDir, "call_log");

        // The auto-backup cache is a sibling of RunTimeCacheDir under the cache root, so deleting
        // either tree leaves the other's files in place.
        RunTimeDataStorage.autoBackupCacheDir = new File(_cacheDirRoot, "AutoBackupCacheDir");

        RunTimeDataStorage.autoBackupAPKCacheDir = new File(RunTimeDataStorage.autoBackupCacheDir, "apk");
        RunTimeDataStorage.autoBackupExtBundleCacheDir = new File(RunTimeDataStorage.autoBackupCacheDir, "ext_bundle");
        RunTimeDataStorage.autoBackupFullBundleCacheDir = new File(RunTimeDataStorage.autoBackupCacheDir, "full_bundle");

        // TRASH is a third sibling under the cache root, with no subdirectories created for it.
        RunTimeDataStorage.cacheTrash = new File(_cacheDirRoot, "TRASH");

        // Every path is assigned above before any directory is created, so the fields are set even
        // when creation fails. mkdirs also creates missing ancestors and its boolean result is
        // ignored, so a failed creation shows up only later, as exists() returning false in the
        // matching getter.
        if (!RunTimeDataStorage.shareableComponentsDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.shareableComponentsDir.mkdirs();
        }
        if (!RunTimeDataStorage.shareableAPKDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.shareableAPKDir.mkdirs();
        }
        if (!RunTimeDataStorage.shareableExtBundleDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.shareableExtBundleDir.mkdirs();
        }
        if (!RunTimeDataStorage.shareableFullBundleDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.shareableFullBundleDir.mkdirs();
        }

        // Checking a parent before its children is not needed for the result, since mkdirs on a
        // child also creates a missing parent.
        if (!RunTimeDataStorage.runTimeCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.runTimeCacheDir.mkdirs();
        }
        if (!RunTimeDataStorage.runTimeAPKCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.runTimeAPKCacheDir.mkdirs();
        }
        if (!RunTimeDataStorage.runTimeExtBundleCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.runTimeExtBundleCacheDir.mkdirs();
        }
        if (!RunTimeDataStorage.runTimeFullBundleCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.runTimeFullBundleCacheDir.mkdirs();
        }
        if (!RunTimeDataStorage.runTimeSystemSettingsBackupCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.runTimeSystemSettingsBackupCacheDir.mkdirs();
        }
        if (!RunTimeDataStorage.runTimeContactsBackupCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.runTimeContactsBackupCacheDir.mkdirs();
        }
        if (!RunTimeDataStorage.runTimeMessageBackupCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.runTimeMessageBackupCacheDir.mkdirs();
        }
        if (!RunTimeDataStorage.runTimeCallLogBackupCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.runTimeCallLogBackupCacheDir.mkdirs();
        }

        if (!RunTimeDataStorage.autoBackupCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.autoBackupCacheDir.mkdirs();
        }
        if (!RunTimeDataStorage.autoBackupAPKCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.autoBackupAPKCacheDir.mkdirs();
        }
        if (!RunTimeDataStorage.autoBackupExtBundleCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.autoBackupExtBundleCacheDir.mkdirs();
        }
        if (!RunTimeDataStorage.autoBackupFullBundleCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.autoBackupFullBundleCacheDir.mkdirs();
        }

        // TRASH is created last; as with the others, an entry that already exists under that name
        // is left as it is.
        if (!RunTimeDataStorage.cacheTrash.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RunTimeDataStorage.cacheTrash.mkdirs();
        }
    }

    /**
     * Supplies the root for every cache-side directory, so changing the source here moves
     * RunTimeCacheDir, AutoBackupCacheDir and TRASH together.
     */
    private static File getAppropriateCacheDirRoot(Context applicationContext) {

        return applicationContext.getCacheDir();
    }

    /**
     * Supplies the root for the shareable tree, the only directories this class builds under the
     * files directory.
     */
    private static File getAppropriateFilesDirRoot(Context applicationContext) {

        return applicationContext.getFilesDir();
    }


    // *************** Lazily Re-initialized Cache Directory Getters Start *****************

    public static File getShareableComponentsDir(Context applicationContext) {

        // Re-initializes the cache locations if the directory is unset or missing

        if (RunTimeDataStorage.shareableComponentsDir == null ||
                !RunTimeDataStorage.shareableComponentsDir.exists() ) {

            // The initializer called here belongs to InitializerUtils, not to this class, and the
            // field is read only after it returns, so the result is whatever that call leaves in
            // shareableComponentsDir.
            InitializerUtils.initializeCacheLocations(applicationContext);
        }


        // Returns the stored File itself, so every caller receives the same object.
        return RunTimeDataStorage.shareableComponentsDir;
    }

    /**
     * Each getter from here on uses the same test: null covers a process in which no initializer
     * has run yet, and !exists() covers a directory removed after creation. Only the getter's own
     * directory is tested, so a missing sibling is not rebuilt until its own getter is called.
     */
    public static File getShareableAPKDir(Context context) {

        if (RunTimeDataStorage.shareableAPKDir == null ||
                !RunTimeDataStorage.shareableAPKDir.exists() ) {

            // Takes the caller's context as it is; nothing here converts it to an application
            // context before passing it on.
            InitializerUtils.initializeCacheLocations(context);

        }

        return RunTimeDataStorage.shareableAPKDir;
    }

    public static File getShareableExtBundleDir(Context context) {

        if (RunTimeDataStorage.shareableExtBundleDir == null ||
                !RunTimeDataStorage.shareableExtBundleDir.exists() ) {

            InitializerUtils.initializeCacheLocations(context);
        }

        return RunTimeDataStorage.shareableExtBundleDir;
    }

    public static File getShareableFullBundleDir(Context context) {

        if (RunTimeDataStorage.shareableFullBundleDir == null ||
                !RunTimeDataStorage.shareableFullBundleDir.exists() ) {

            InitializerUtils.initializeCacheLocations(context);
        }

        return RunTimeDataStorage.shareableFullBundleDir;
    }

    public static File getRunTimeCacheDir(Context context) {

        // The null test comes first and || short-circuits, so exists() is never called on a null
        // field.
        if (RunTimeDataStorage.runTimeCacheDir == null ||
                !RunTimeDataStorage.runTimeCacheDir.exists() ) {

            InitializerUtils.initializeCacheLocations(context);
        }

        return RunTimeDataStorage.runTimeCacheDir;
    }

    public static File getRunTimeAPKCacheDir(Context context) {

        // For example, after the cache root is cleared, runTimeAPKCacheDir is non-null but
        // exists() returns false, so the condition holds and the initializer runs before the field
        // is returned.
        if (RunTimeDataStorage.runTimeAPKCacheDir == null ||
                !RunTimeDataStorage.runTimeAPKCacheDir.exists() ) {

            InitializerUtils.initializeCacheLocations(context);
        }

        return RunTimeDataStorage.runTimeAPKCacheDir;
    }

    public static File getRunTimeExtBundleCacheDir(Context context) {

        if (RunTimeDataStorage.runTimeExtBundleCacheDir == null ||
                !RunTimeDataStorage.runTimeExtBundleCacheDir.exists() ) {

            InitializerUtils.initializeCacheLocations(context);
        }

        return RunTimeDataStorage.runTimeExtBundleCacheDir;
    }

    public static File getRunTimeFullBundleCacheDir(Context context) {

        if (RunTimeDataStorage.runTimeFullBundleCacheDir == null ||
                !RunTimeDataStorage.runTimeFullBundleCacheDir.exists() ) {

            InitializerUtils.initializeCacheLocations(context);
        }

        return RunTimeDataStorage.runTimeFullBundleCacheDir;
    }

    public static File getRunTimeSystemSettingsBackupCacheDir(Context context) {

        if (RunTimeDataStorage.runTimeSystemSettingsBackupCacheDir == null ||
                !RunTimeDataStorage.runTimeSystemSettingsBackupCacheDir.exists() ) {

            InitializerUtils.initializeCacheLocations(context);
        }

        return RunTimeDataStorage.runTimeSystemSettingsBackupCacheDir;
    }

    public static File getRunTimeContactsBackupCacheDir(Context context) {

        if (RunTimeDataStorage.runTimeContactsBackupCacheDir == null ||
                !RunTimeDataStorage.runTimeContactsBackupCacheDir.exists() ) {

            InitializerUtils.initializeCacheLocations(context);
        }

        return RunTimeDataStorage.runTimeContactsBackupCacheDir;
    }

    public static File getRunTimeMessageBackupCacheDir(Context context) {

        if (RunTimeDataStorage.runTimeMessageBackupCacheDir == null ||
                !RunTimeDataStorage.runTimeMessageBackupCacheDir.exists() ) {

            InitializerUtils.initializeCacheLocations(context);
        }

        return RunTimeDataStorage.runTimeMessageBackupCacheDir;
    }

    public static File getRunTimeCallLogBackupCacheDir(Context context) {

        if (RunTimeDataStorage.runTimeCallLogBackupCacheDir == null ||
                !RunTimeDataStorage.runTimeCallLogBackupCacheDir.exists() ) {

            InitializerUtils.initializeCacheLocations(context);
        }

        return RunTimeDataStorage.runTimeCallLogBackupCacheDir;
    }

    public static File getAutoBackupCacheDir(Context context) {

        // Tests only the auto-backup root; its apk, ext_bundle and full_bundle children have their
        // own getters below and are not checked here.
        if (RunTimeDataStorage.autoBackupCacheDir == null ||
                !RunTimeDataStorage.autoBackupCacheDir.exists() ) {

            InitializerUtils.initializeCacheLocations(context);
        }

        return RunTimeDataStorage.autoBackupCacheDir;
    }

    public static File getAutoBackupAPKCacheDir(Context context) {

        if (RunTimeDataStorage.autoBackupAPKCacheDir == null ||
                !RunTimeDataStorage.autoBackupAPKCacheDir.exists() ) {

            InitializerUtils.initializeCacheLocations(context);
        }

        return RunTimeDataStorage.autoBackupAPKCacheDir;
    }

    public static File getAutoBackupExtBundleCacheDir(Context context) {

        if (RunTimeDataStorage.autoBackupExtBundleCacheDir == null ||
                !RunTimeDataStorage.autoBackupExtBundleCacheDir.exists() ) {

            InitializerUtils.initializeCacheLocations(context);
        }

        return RunTimeDataStorage.autoBackupExtBundleCacheDir;
    }

    public static File getAutoBackupFullBundleCacheDir(Context context) {

        if (RunTimeDataStorage.autoBackupFullBundleCacheDir == null ||
                !RunTimeDataStorage.autoBackupFullBundleCacheDir.exists() ) {

            InitializerUtils.initializeCacheLocations(context);
        }

        return RunTimeDataStorage.autoBackupFullBundleCacheDir;
    }

    public static File getCacheTrash(Context context) {

        // Same null-then-exists test as the other getters, so each call costs one file-system
        // lookup even when the directory is present.
        if (RunTimeDataStorage.cacheTrash == null ||
                !RunTimeDataStorage.cacheTrash.exists() ) {

            InitializerUtils.initializeCacheLocations(context);
        }

        // Returns the TRASH directory under the cache root, after reinitialization if it was found
        // null or missing.
        return RunTimeDataStorage.cacheTrash;
    }


    // *************** Lazily Re-initialized Cache Directory Getters End *****************


    //**************************************Common Cache***********************************************

}
