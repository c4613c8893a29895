/*
 * Maps Storage Access Framework document and tree URIs to absolute file system paths and to
 * storage volumes. The public entry points pick the tree id or the document id by whether
 * DocumentsContract recognises the URI as a document URI. They then pass it to getPath or to the
 * volume helpers. Ids from the external storage provider have the form volume:relative, with
 * "primary" for the built-in volume, and other volumes are matched by StorageVolume UUID. Each
 * volume lookup branches by SDK level: reflection on hidden methods below N, getStorageVolumes
 * with a reflected getPath from N to Q, and the public getDirectory from R. Most failures are
 * printed or swallowed and become null or an empty list.
 */
package com.zaltetia.ragib.appbackup.iap.utils._static;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.zaltetia.ragib.appbackup.iap.models.StorageDeviceInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * @noinspection ALL
 */
public final class UriUtils
{
    /**
     * Resolves a DocumentFile's URI through getPath, treating it as a tree URI whenever
     * DocumentsContract doesn't report it as a document URI. Any exception is printed and gives
     * null, including a null file or an IllegalArgumentException thrown while getPath reads its
     * cursor.
     */
    public static String getDocumentFileAbsPath(Context context, DocumentFile file)
    {
        String absPath = null;
        try
        {
            Uri uri = file.getUri();
            absPath = getPath(context, uri, !DocumentsContract.isDocumentUri(context, uri));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return absPath;
    }
    
    /**
     * Same resolution as getDocumentFileAbsPath, but for a bare Uri; on any exception the stack
     * trace is printed and null is returned.
     */
    public static String getDocumentUriAbsPath(Context context, Uri uri)
    {
        String absPath = null;
        try
        {
            absPath = getPath(context, uri, !DocumentsContract.isDocumentUri(context, uri));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return absPath;
    }
    
    public static String getRawFileAbsPath(String uriString)
    {
        File file = null;
        try
        {
            file = new File(new URI(uriString));
        }
        catch(URISyntaxException e)
        {
            e.printStackTrace();
        }
        return file == null ? null : file.getAbsolutePath();
    }
    
    /**
     * No exception handling: the File constructor throws IllegalArgumentException for any URI that
     * isn't an absolute, hierarchical "file" URI.
     */
    public static String getRawFileAbsPath(URI uri)
    {
        File file = new File(uri);
        return file.getAbsolutePath();
    }
    
    public static String getRootPath(Context context, Uri uri)
    {
        return extractVolumePath(context, uri);
    }
    
    /**
     * Both getRootPath overloads only delegate to extractVolumePath; a null DocumentFile throws
     * NullPointerException here.
     */
    public static String getRootPath(Context context, DocumentFile dFile)
    {
        Uri uri = dFile.getUri();
        return extractVolumePath(context, uri);
    }
    
    /**
     * Maps the URI's volume id, the text before the first colon of its document id, to that
     * volume's mount directory. Returns null when the id can't be read into a volume, no volume
     * matches, or the lookup fails. Exceptions from reading the id itself are not caught and reach
     * the caller.
     */
    public static String extractVolumePath(Context context, Uri uri)
    {
        String path = getVolumeIdFromUri(context, uri);
        String volumePath = null;
        if(path != null)
        {
            volumePath = getVolumePath(context, path);
        }
        if(volumePath == null) return null;
        
        String absPath = volumePath;
        // Only one trailing separator is removed, so "/mnt/media/" becomes "/mnt/media" and
        // callers can append File.separator and a relative path.
        if(absPath.endsWith(File.separator))
        {
            absPath = absPath.substring(0, absPath.length() - 1);
        }
        return absPath;
    }
    
    public static String getVolumeIdFromUri(Context context, Uri uri)
    {
        // A URI that DocumentsContract doesn't call a document URI is assumed to be a tree URI,
        // the same rule the rest of the class uses.
        boolean              isTree = !DocumentsContract.isDocumentUri(context, uri);
        final String         docId  = isTree ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        // split drops trailing empty strings, so "primary:" gives ["primary"] and an id without a
        // colon gives the whole id as the volume. Only an id made entirely of colons gives an
        // empty array and the null below.
        final String[]       split  = docId.split(":");
        
        if(split.length > 0)
        {
            final String volumeId = split[0];
            return volumeId;
        }
        
        return null;
    }
    
    /**
     * Check if current URI is on External/Primary storage
     *
     * @param uri : URI
     *
     * @return {@code true} if URI is on External/Primary storage, {@code false} otherwise
     */
    public static boolean isOnPrimaryStorage(Context context, Uri uri) throws Exception
    {
        // Only URIs from the external storage documents provider can count as primary, and the
        // volume part of the id must equal the literal "primary". Any other authority returns
        // false without reading the id.
        if(isExternalStorageDocument(uri))
        {
            boolean              isTree = !DocumentsContract.isDocumentUri(context, uri);
            final String         docId  = isTree ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
            final String[]       split  = docId.split(":");
            
            // split[0] exists for every id except one made only of colons; then the
            // ArrayIndexOutOfBoundsException passes to the caller through the declared throws.
            final String type = split[0];
            
            if("primary".equals(type))
                return true;
        }
        return false;
    }
    
    public static boolean isTreeUri(Uri uri)
    {
        final List<String> paths = uri.getPathSegments();
        return (paths.size() >= 2 && "tree".equals(paths.get(0)));
    }
    
    /**
     * Volume id used by the external storage provider for the primary volume.
     */
    private static final String PRIMARY_VOLUME_NAME = "primary";
    
    /**
     * Finds the mount directory for a volume id. When the id is "primary", the primary volume is
     * matched by isPrimary(); other volumes are matched by UUID equality, and the first match in
     * the manager's list wins. Unlike getPath, mount state is not checked. Returns null below
     * Lollipop, when nothing matches, or when any reflective or platform call throws.
     */
    public static String getVolumePath(Context context, final String _volumeId)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;
        
        String volumePath = null;
        try
        {
            StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // Below N, getVolumeList and StorageVolume's getUuid, getPath and isPrimary are not
            // public API, so they are looked up and invoked by reflection. A missing method
            // throws, and the outer catch turns that into null.
            if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
                Method getUuid = volumeClass.getMethod("getUuid");
                Method getPath = volumeClass.getMethod("getPath");
                Method isPrimary = volumeClass.getMethod("isPrimary");
                Method getState = volumeClass.getMethod("getState");
                
                StorageVolume[] getVolumeList_ = (StorageVolume[]) getVolumeList.invoke(mStorageManager);
                for(int i = 0; getVolumeList_ != null && i < getVolumeList_.length; i++)
                {
                    StorageVolume volume = (StorageVolume) getVolumeList_[i];
                    String uuid = (String) getUuid.invoke(volume);
                    // Reflection returns isPrimary boxed, so a null result is treated as not
                    // primary.
                    final Boolean primary = (Boolean) isPrimary.invoke(volume);
                    // primary volume?
                    if(primary != null && primary && PRIMARY_VOLUME_NAME.equals(_volumeId))
                    {
                        volumePath = (String) getPath.invoke(volume);
                        break;
                    }
                    // other volumes?
                    if(uuid != null && uuid.equals(_volumeId))
                    {
                        volumePath = (String) getPath.invoke(volume);
                        break;
                    }
                }
            }
            else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // From R the directory comes from the public getDirectory, which is null for a
                // volume that isn't mounted. A matching but unmounted volume therefore yields null
                // and still stops the loop.
                List<StorageVolume> volumes = mStorageManager.getStorageVolumes();
                for(int i = 0; i < volumes.size(); i++)
                {
                    StorageVolume storageVolume = volumes.get(i);
                    final String uuid = storageVolume.getUuid();
                    // primary volume?
                    if(storageVolume.isPrimary() && PRIMARY_VOLUME_NAME.equals(_volumeId))
                    {
                        File storageDir = volumes.get(i).getDirectory();
                        volumePath = (storageDir != null) ? storageDir.getAbsolutePath() : null;
                        break;
                    }
                    // other volumes?
                    if(uuid != null && uuid.equals(_volumeId))
                    {
                        File storageDir = volumes.get(i).getDirectory();
                        volumePath = (storageDir != null) ? storageDir.getAbsolutePath() : null;
                        break;
                    }
                }
            }
            else
            {
                
                // Between N and Q, getStorageVolumes, isPrimary and getUuid are public but
                // StorageVolume.getPath is not, so only getPath goes through reflection.
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                // The result is discarded. The call throws NoSuchMethodException if
                // getStorageVolumes is absent, which ends the lookup with null through the outer
                // catch.
                mStorageManager.getClass().getMethod("getStorageVolumes");
                Method getPath = volumeClass.getMethod("getPath");
                
                List<StorageVolume> getVolumeList_ = mStorageManager.getStorageVolumes();
                for(int i = 0; i < getVolumeList_.size(); i++)
                {
                    StorageVolume volume = (StorageVolume) getVolumeList_.get(i);
                    String uuid = volume.getUuid();
                    // primary volume?
                    if(volume.isPrimary() && PRIMARY_VOLUME_NAME.equals(_volumeId))
                    {
                        volumePath = (String) getPath.invoke(volume);
                        break;
                    }
                    // other volumes?
                    if(uuid != null && uuid.equals(_volumeId))
                    {
                        volumePath = (String) getPath.invoke(volume);
                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {
            // volume path could not be resolved
        }
        return volumePath;
    }
    
    /**
     * Resolves a document or tree URI to an absolute file system path, or null if it can't be resolved.
     */
    public static String getPath(Context context, Uri uri, boolean isTree) throws URISyntaxException
    {
        // These two schemes decide at the end whether to query a provider for its stored path or
        // to read the URI's own path directly.
        final String scheme = "content";
        final String fileScheme = "file";
        String selection = null;
        String[] selectionArgs = null;
        String path = null;
        
        // contentUri starts as the input URI. The downloads and media branches may replace it with
        // a MediaStore collection plus an _id selection, and the query at the end runs against
        // whatever it holds.
        Uri contentUri = uri;
        
        try
        {
            // External storage ids are resolved by building strings rather than by a query. Unless
            // reading the id throws, every path through this branch returns without reaching the
            // query.
            if(isExternalStorageDocument(uri))
            {
                final String         docId = isTree ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
                final String[]       split = docId.split(":");
                String vId = split[0];
                
                // For "primary:Download/Backups" the result is the external storage directory plus
                // "/Download/Backups". Only the text between the first and second colon is
                // appended.
                if("primary".equals(vId))
                {
                    String[] str_s = split;
                    // "primary" and "primary:" both split to a single element, so they give the
                    // storage directory itself.
                    if(str_s.length < 2)
                    {
                        return Environment.getExternalStorageDirectory().getAbsolutePath();
                    }
                    else
                    {
                        String secondPart = str_s[1];
                        // An empty middle part, as in "primary::x", also falls back to the
                        // directory alone.
                        if(secondPart != null && !secondPart.equals(""))
                        {
                            return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + str_s[1];
                        }
                        else
                        {
                            return Environment.getExternalStorageDirectory().getAbsolutePath();
                        }
                    }
                }
                else
                {
                    // Non-primary ids are matched against the UUID of a volume that reports
                    // MEDIA_MOUNTED; an id "<uuid>:Backups" gives that volume's path plus
                    // "/Backups". Any exception in this block is printed and gives null without
                    // falling back to the query.
                    try
                    {
                        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                        
                        // isMounted is reassigned for every volume before it is read, so an
                        // earlier volume's state never carries over.
                        boolean isMounted = false;
                        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                        {
                            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
                            Method getUuid = volumeClass.getMethod("getUuid");
                            Method getPath = volumeClass.getMethod("getPath");
                            Method getState = volumeClass.getMethod("getState");
                            
                            StorageVolume[] getVolumeList_ = (StorageVolume[]) getVolumeList.invoke(mStorageManager);
                            for(int i = 0; getVolumeList_ != null && i < getVolumeList_.length; i++)
                            {
                                StorageVolume volume = (StorageVolume) getVolumeList_[i];
                                // A failing state read counts as unmounted, so the loop moves on
                                // to the next volume instead of aborting the lookup.
                                try
                                {
                                    final String state = (String) getState.invoke(volume);
                                    isMounted = (state != null && state.equals(Environment.MEDIA_MOUNTED));
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                    isMounted = false;
                                }
                                if(isMounted)
                                {
                                    String uuid = (String) getUuid.invoke(volume);
                                    if(uuid != null && uuid.equals(split[0]))
                                    {
                                        String[] str_s = split;
                                        if(str_s.length < 2)
                                        {
                                            return (String) getPath.invoke(volume);
                                        }
                                        else
                                        {
                                            String secondPart = str_s[1];
                                            if(secondPart != null && !secondPart.equals(""))
                                            {
                                                return getPath.invoke(volume) + File.separator + str_s[1];
                                            }
                                            else
                                            {
                                                return (String) getPath.invoke(volume);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        {
                            // From R, state and directory come from public StorageVolume methods,
                            // with no reflection.
                            List<StorageVolume> volumes = mStorageManager.getStorageVolumes();
                            for(int i = 0; i < volumes.size(); i++)
                            {
                                StorageVolume storageVolume = volumes.get(i);
                                try
                                {
                                    final String state = volumes.get(i).getState();
                                    isMounted = (state != null && state.equals(Environment.MEDIA_MOUNTED));
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                    isMounted = false;
                                }
                                if(isMounted)
                                {
                                    String uuid = storageVolume.getUuid();
                                    if(uuid != null && uuid.equals(split[0]))
                                    {
                                        volumes.get(i).getDirectory();
                                        
                                        String[] str_s = split;
                                        if(str_s.length < 2)
                                        {
                                            return volumes.get(i).getDirectory().getAbsolutePath();
                                        }
                                        else
                                        {
                                            String secondPart = str_s[1];
                                            if(secondPart != null && !secondPart.equals(""))
                                            {
                                                return volumes.get(i).getDirectory().getAbsolutePath() + File.separator + str_s[1];
                                            }
                                            else
                                            {
                                                return volumes.get(i).getDirectory().getAbsolutePath();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            
                            // For N to Q, listing, state and UUID use public calls, and only
                            // getPath is reflective. The getMethod call on the manager throws if
                            // getStorageVolumes is absent.
                            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                            mStorageManager.getClass().getMethod("getStorageVolumes");
                            Method getPath = volumeClass.getMethod("getPath");
                            
                            List<StorageVolume> getVolumeList_ = mStorageManager.getStorageVolumes();
                            for(int i = 0; i < getVolumeList_.size(); i++)
                            {
                                StorageVolume volume = (StorageVolume) getVolumeList_.get(i);
                                try
                                {
                                    final String state = getVolumeList_.get(i).getState();
                                    isMounted = (state != null && state.equals(Environment.MEDIA_MOUNTED));
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                    isMounted = false;
                                }
                                if(isMounted)
                                {
                                    String uuid = volume.getUuid();
                                    if(uuid != null && uuid.equals(split[0]))
                                    {
                                        String[] str_s = split;
                                        if(str_s.length < 2)
                                        {
                                            return (String) getPath.invoke(volume);
                                        }
                                        else
                                        {
                                            String secondPart = str_s[1];
                                            if(secondPart != null && !secondPart.equals(""))
                                            {
                                                return getPath.invoke(volume) + File.separator + str_s[1];
                                            }
                                            else
                                            {
                                                return (String) getPath.invoke(volume);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Reached when no mounted volume carries the id's UUID.
                        return null;
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
            else if(isDownloadsDocument(uri))
            {
                // For the downloads provider, the literal id "downloads" is the root and maps to
                // the public Downloads directory. A "raw:" id carries a file path after its
                // prefix.
                final String id = isTree ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
                
                if(id.equals("downloads"))
                {
                    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                }
                else if(id.startsWith("raw:"))
                {
                    // split keeps only the text up to a second colon, so
                    // "raw:/sdcard/Download/a.zip" gives "/sdcard/Download/a.zip".
                    String fullPath = id.split(":")[1]; //Provides full path of the file
                    return fullPath;
                }
                else
                {
                    // From Q, other ids are looked up by _id in MediaStore.Downloads. For an id
                    // "x:42", the part after the first colon, "42", becomes the argument, while a
                    // plain id "42" is used as it is.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        if(id.contains(":"))
                        {
                            contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                            selection = "_id=?";
                            selectionArgs = new String[]
                            {
                                    id.split(":")[1]
                            };
                        }
                        else
                        {
                            contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                            selection = "_id=?";
                            selectionArgs = new String[]
                            {
                                    id
                            };
                        }
                    }
                    else
                    {
                        // older versions query the document URI itself
                        contentUri = uri;
                        selection = null;
                        selectionArgs = null;
                    }
                }
            }
            else if(isMediaDocument(uri))
            {
                // Media provider ids look like "image:17": the prefix picks the Images, Video or
                // Audio collection, and "17" becomes the _id argument. Any other prefix leaves
                // contentUri as the input URI but still applies the _id selection.
                final String id = isTree ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
                final String[] split = id.split(":");
                final String type = split[0];
                
                if("image".equals(type))
                {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if("video".equals(type))
                {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if("audio".equals(type))
                {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                
                selection = "_id=?";
                selectionArgs = new String[]
                {
                        split[1]
                };
                
            }
        }
        catch(Exception e)
        {
            // Exceptions from id parsing are only printed. Resolution then continues with
            // contentUri, selection and selectionArgs as they stood when the exception was thrown.
            e.printStackTrace();
        }
        // Only content URIs are queried. File URIs yield their path component, and any other
        // scheme leaves path null.
        if(scheme.equalsIgnoreCase(contentUri.getScheme()))
        {
            
            // Requests the DATA column from whichever collection or document URI contentUri names;
            // that column holds the stored file path.
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try
            {
                cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
                
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The cursor is read in finally, so this also runs when the query threw; the
                // cursor is then null and nothing happens. getColumnIndexOrThrow throws
                // IllegalArgumentException when the provider lacks the DATA column. That exception
                // leaves getPath and is caught by the two wrapper methods above.
                if(cursor != null && cursor.moveToFirst())
                {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if(cursor.moveToFirst()) path = cursor.getString(column_index);
                    cursor.close();
                }
                else if(cursor != null) cursor.close();
            }
        }
        else if(fileScheme.equalsIgnoreCase(contentUri.getScheme()))
        {
            path = contentUri.getPath();
        }
        
        return path;
    }
    
    /**
     * Lists storage volumes, each with its path wrapped in a StorageDeviceInfo, in the order the
     * StorageManager returns them. A volume is kept only when its state is MEDIA_MOUNTED, or any
     * non-null state if includeUnmounted is true, and its path is non-empty. Returns the list
     * gathered so far, possibly empty and never null, when a lookup throws.
     */
    public static List<StorageDeviceInfo> getStorageDevices(Context context, boolean includeUnmounted)
    {
        List<StorageDeviceInfo> storages = new ArrayList<>(0);
        try
        {
            if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
                Method getPath = volumeClass.getMethod("getPath");
                Method getState = volumeClass.getMethod("getState");
                
                StorageVolume[] getVolumeList_ = null;
                getVolumeList_ = (StorageVolume[]) getVolumeList.invoke(mStorageManager);
                for(int i = 0; getVolumeList_ != null && i < getVolumeList_.length; i++)
                {
                    StorageVolume volume = (StorageVolume) getVolumeList_[i];
                    boolean isMounted = false;
                    String path = null;
                    try
                    {
                        final String state = (String) getState.invoke(volume);
                        // With includeUnmounted the state only has to be non-null. For example,
                        // MEDIA_UNMOUNTED passes when the flag is true and fails when it is false.
                        isMounted = (state != null && (state.equals(Environment.MEDIA_MOUNTED) || includeUnmounted));
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // The path is read in finally, so it is still attempted when the state
                        // read failed. isMounted stays false in that case, so such a volume is
                        // skipped anyway.
                        try
                        {
                            path = (String) getPath.invoke(volume);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if(isMounted && path != null && !path.isEmpty())
                    {
                        storages.add(new StorageDeviceInfo(volume, path));
                    }
                }
            }
            else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // From R the path comes from getDirectory, which is null for a volume that isn't
                // mounted. On these versions includeUnmounted therefore cannot add such volumes.
                StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                List<StorageVolume> volumes = mStorageManager.getStorageVolumes();
                for(int i = 0; i < volumes.size(); i++)
                {
                    StorageVolume storageVolume = volumes.get(i);
                    boolean isMounted = false;
                    String path = null;
                    try
                    {
                        final String state = volumes.get(i).getState();
                        isMounted = (state != null && (state.equals(Environment.MEDIA_MOUNTED) || includeUnmounted));
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            File storageDir = volumes.get(i).getDirectory();
                            path = (storageDir != null) ? storageDir.getAbsolutePath() : null;
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if(isMounted && path != null && !path.isEmpty())
                    {
                        storages.add(new StorageDeviceInfo(storageVolume, path));
                    }
                }
            }
            else
            {
                // For N to Q, volumes and state come from public calls, and only getPath is
                // invoked reflectively. The discarded getMethod call throws if getStorageVolumes
                // is absent, which leaves the list empty.
                StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                mStorageManager.getClass().getMethod("getStorageVolumes");
                Method getPath = volumeClass.getMethod("getPath");
                
                List<StorageVolume> getVolumeList_ = null;
                getVolumeList_ = mStorageManager.getStorageVolumes();
                for(int i = 0; i < getVolumeList_.size(); i++)
                {
                    StorageVolume volume = (StorageVolume) getVolumeList_.get(i);
                    boolean isMounted = false;
                    String path = null;
                    try
                    {
                        final String state = getVolumeList_.get(i).getState();
                        isMounted = (state != null && (state.equals(Environment.MEDIA_MOUNTED) || includeUnmounted));
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            path = (String) getPath.invoke(volume);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if(isMounted && path != null && !path.isEmpty())
                    {
                        storages.add(new StorageDeviceInfo(volume, path));
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return storages;
    }
    
    /**
     * Compares the URI authority with the external storage documents provider. A null authority
     * gives false, since equals is called on the literal.
     */
    public static boolean isExternalStorageDocument(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    
    /**
     * Authority of the downloads documents provider; getPath treats its ids as the "downloads"
     * root, "raw:" paths or MediaStore download ids.
     */
    public static boolean isDownloadsDocument(Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    
    /**
     * Authority of the media documents provider, whose type:id document ids are handled in
     * getPath.
     */
    public static boolean isMediaDocument(Uri uri)
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
