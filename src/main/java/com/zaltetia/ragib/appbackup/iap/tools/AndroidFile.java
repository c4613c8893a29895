/*
 * Wraps one file or directory in one of two backends, a plain java.io.File or a SAF DocumentFile.
 * The backend is chosen once at construction from the requested access mode ("r", "w" or "rw") and
 * the permissions each backend reports. Construction caches the name, path, id and the permission
 * and type flags, and many other methods switch on TYPE_ID to delegate to the chosen backend.
 * renameTo reruns the matching constructor to refresh that cached state. Children made by
 * createFile, createDirectory and listFiles keep the backend preference, and copying goes to a
 * StreamUtils helper picked by the source and target backend kinds.
 */
package com.zaltetia.ragib.appbackup.iap.tools;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.utils._static.StreamUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// backend for both raw file system & saf tree documents
public class AndroidFile {

    private enum FILE_TYPE {TYPE_RAW_FILE, TYPE_DOC_FILE}

    /**
     * Decides which backend every switch below uses; once construction succeeds, exactly one of
     * rawFile and documentFile is non-null.
     */
    private FILE_TYPE TYPE_ID;
    private File rawFile;
    private DocumentFile documentFile;
    private Context context;

    /**
     * These are snapshots taken at construction and refreshed only by renameTo, so they do not
     * follow later changes made on disk.
     */
    private String name;
    private String path;
    private String mode;
    private String id;
    /**
     * Only the flags for the requested mode are checked: in "w" mode canRead stays false even for
     * a readable file, and in "rw" mode canWrite is assigned only when canRead is true.
     */
    private boolean canRead;
    private boolean canWrite;
    private boolean canExecute;
    private boolean isFile;
    private boolean isDirectory;
    /**
     * Kept so that renameTo and every created or listed child repeat the caller's choice to skip
     * the raw-file backend.
     */
    private boolean forceDocumentFileBackend;

    public AndroidFile(final @NonNull Context mContext, final @NonNull File mRawFile, final @NonNull String mAccessMode) throws Exception {
        constructor(mContext, mRawFile, mAccessMode);
    }

    /**
     * With useDocFileOnly true the document's own permissions decide access, even when the
     * resolved path would be accessible as a plain file.
     */
    public AndroidFile(final @NonNull Context mContext, final @NonNull DocumentFile mDocumentFile, final @NonNull String mAccessMode, final boolean useDocFileOnly) throws Exception {
        constructor(mContext, mDocumentFile, mAccessMode, useDocFileOnly);
    }

    private void constructor(final @NonNull Context mContext, final @NonNull File mRawFile, final @NonNull String mAccessMode) throws Exception { // FILE_TYPE = raw
        context = mContext;
        mode = mAccessMode;
        // A missing path is created as an empty regular file before its permissions are checked,
        // and an IOException from createNewFile goes to the caller.
        if (!mRawFile.exists())
            mRawFile.createNewFile();

        boolean Exception_Permission;
        // Example: mode "rw" on a read-only file sets canRead true and canWrite false, so
        // Exception_Permission is true and the constructor throws before rawFile is assigned.
        switch (mAccessMode) {
            case "r":
                Exception_Permission = !(canRead = mRawFile.canRead());
                if (!Exception_Permission) TYPE_ID = FILE_TYPE.TYPE_RAW_FILE;
                break;
            case "w":
                Exception_Permission = !(canWrite = mRawFile.canWrite());
                if (!Exception_Permission) TYPE_ID = FILE_TYPE.TYPE_RAW_FILE;
                break;
            case "rw":
                Exception_Permission = !((canRead = mRawFile.canRead()) && (canWrite = mRawFile.canWrite()));
                if (!Exception_Permission) TYPE_ID = FILE_TYPE.TYPE_RAW_FILE;
                break;
            default:
                throw new Exception("Invalid access mode.");
        }

        if (Exception_Permission)
            throw new Exception("Required permissions are not available.");

        rawFile = mRawFile;
        documentFile = null;

        canExecute = mRawFile.canExecute();
        isFile = mRawFile.isFile();
        isDirectory = mRawFile.isDirectory();
        name = mRawFile.getName();
        path = mRawFile.getAbsolutePath();
        // For the raw backend the id is the absolute path, which is the same value getIdImpl
        // returns for it.
        id = mRawFile.getAbsolutePath();
    }

    /**
     * The document is first resolved to an absolute file system path. Unless useDocFileOnly is
     * set, the raw backend wins whenever java.io.File grants the mode's permissions, and the
     * document's own permissions are used only as a fallback.
     */
    private void constructor(final @NonNull Context mContext, final @NonNull DocumentFile mDocumentFile, final @NonNull String mAccessMode, final boolean useDocFileOnly) throws Exception { // FILE_TYPE = raw if the resolved path is accessible and not forced to doc file, otherwise doc file

        context = mContext;
        mode = mAccessMode;
        forceDocumentFileBackend = useDocFileOnly;
        // A document that cannot be mapped to a path is rejected, even when the document backend
        // alone could have served it.
        String docAbsPath = UriUtils.getDocumentFileAbsPath(mContext, mDocumentFile);
        if (docAbsPath == null)
            throw new Exception("File is not usable.");
        File javafile = new File(docAbsPath);

        boolean Exception_Permission;
        if ("r".equals(mAccessMode)) {
            if (useDocFileOnly) {
                Exception_Permission = !(canRead = mDocumentFile.canRead());
                if (!Exception_Permission) TYPE_ID = FILE_TYPE.TYPE_DOC_FILE;
            } else if (canRead = javafile.canRead()) {// backend raw file
                Exception_Permission = false;
                TYPE_ID = FILE_TYPE.TYPE_RAW_FILE;
            } else {
                // Example: mode "r", not forced, with javafile unreadable but the document
                // readable, gives TYPE_DOC_FILE, while path below still holds the resolved file
                // system path.
                Exception_Permission = !(canRead = mDocumentFile.canRead());
                if (!Exception_Permission) TYPE_ID = FILE_TYPE.TYPE_DOC_FILE;
            }
        } else if ("w".equals(mAccessMode)) {
            if (useDocFileOnly) {
                Exception_Permission = !(canWrite = mDocumentFile.canWrite());
                if (!Exception_Permission) TYPE_ID = FILE_TYPE.TYPE_DOC_FILE;
            } else if (canWrite = javafile.canWrite()) {// backend raw file
                Exception_Permission = false;
                TYPE_ID = FILE_TYPE.TYPE_RAW_FILE;
            } else {
                Exception_Permission = !(canWrite = mDocumentFile.canWrite());
                if (!Exception_Permission) TYPE_ID = FILE_TYPE.TYPE_DOC_FILE;
            }
        } else if ("rw".equals(mAccessMode)) {
            if (useDocFileOnly) {
                Exception_Permission = !((canRead = mDocumentFile.canRead()) && (canWrite = mDocumentFile.canWrite()));
                if (!Exception_Permission) TYPE_ID = FILE_TYPE.TYPE_DOC_FILE;
            } else if ((canRead = javafile.canRead()) && (canWrite = javafile.canWrite())) {// backend raw file
                Exception_Permission = false;
                TYPE_ID = FILE_TYPE.TYPE_RAW_FILE;
            } else {
                Exception_Permission = !((canRead = mDocumentFile.canRead()) && (canWrite = mDocumentFile.canWrite()));
                if (!Exception_Permission) TYPE_ID = FILE_TYPE.TYPE_DOC_FILE;
            }
        } else
            throw new Exception("Invalid access mode.");

        if (Exception_Permission)
            throw new Exception("Required permissions are not available.");

        // TYPE_ID is always set here, because every branch that leaves it unset also sets
        // Exception_Permission and has already thrown.
        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                rawFile = javafile;
                documentFile = null;
                canExecute = javafile.canExecute();
                isFile = rawFile.isFile();
                isDirectory = rawFile.isDirectory();
                name = rawFile.getName();
                path = rawFile.getAbsolutePath();
                // id is assigned last because getIdImpl reads TYPE_ID, path and, for documents,
                // documentFile.
                id = getIdImpl();
                break;
            case TYPE_DOC_FILE:
                rawFile = null;
                documentFile = mDocumentFile;
                canExecute = false;// SAF documents are never executable
                isFile = mDocumentFile.isFile();
                isDirectory = mDocumentFile.isDirectory();
                name = mDocumentFile.getName();
                path = docAbsPath;
                id = getIdImpl();
                break;
        }
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    private String getID() {
        return id;
    }

    public Uri getUri() {
        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                if (Build.VERSION.SDK_INT >= 24)
                    return FileProvider.getUriForFile(context, context.getString(R.string.provider_name), rawFile);
                else
                    return Uri.fromFile(rawFile);
            default:
                return documentFile.getUri();
        }
    }

    /**
     * Unlike the cached flags, length, lastModified and exists query the backend again on every
     * call.
     */
    public long length() {
        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                return rawFile.length();
            default:
                return documentFile.length();
        }
    }

    public long lastModified() {
        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                return rawFile.lastModified();
            default:
                return documentFile.lastModified();
        }
    }

    public boolean exists() {
        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                return rawFile.exists();
            default:
                return documentFile.exists();
        }
    }

    public boolean canRead() {
        return canRead;
    }

    public boolean canWrite() {
        return canWrite;
    }

    public boolean canExecute() {
        return canExecute;
    }

    public boolean isFile() {
        return isFile;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    /**
     * Deletes through the chosen backend and leaves the cached fields, such as isFile, unchanged.
     */
    public boolean delete() {
        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                return rawFile.delete();
            default:
                return documentFile.delete();
        }
    }

    /**
     * After a successful rename the matching constructor runs again with the stored mode, so the
     * cached fields and the id follow the new name. If that check throws, the method returns false
     * even though the backend rename already happened.
     */
    public boolean renameTo(String name) {
        boolean renameResult;
        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                File oldFile = rawFile, newFile = null;
                final File parentFile = oldFile.getParentFile();
                // The new file is placed in the same parent, so name is a plain file name and not
                // a path; a file without a parent is never renamed.
                renameResult = parentFile != null && oldFile.renameTo(newFile = new File(parentFile, name));
                if (renameResult) {
                    try {
                        constructor(context, newFile, mode);
                    } catch (Exception e) {
                        e.printStackTrace();
                        renameResult = false;
                    }
                }
                break;
            default:
                renameResult = documentFile.renameTo(name);
                if (renameResult) {
                    try {
                        // The same DocumentFile object is reused; unless the backend is forced,
                        // this re-run may switch to the raw backend if the resolved path now
                        // grants the mode's permissions.
                        constructor(context, documentFile, mode, forceDocumentFileBackend);
                    } catch (Exception e) {
                        e.printStackTrace();
                        renameResult = false;
                    }
                }
        }

        return renameResult;
    }

    /**
     * Copies only when both sides are regular files by their cached isFile flags. The target's
     * backend type picks the overload, and any other pairing returns false without copying.
     */
    public boolean copy(final AndroidFile to) {
        if (to.getBackend() instanceof File && isFile() && to.isFile())
            return copy((File) to.getBackend());
        if (to.getBackend() instanceof DocumentFile && isFile() && to.isFile())
            return copy((DocumentFile) to.getBackend());
        return false;
    }

    /**
     * The StreamUtils helper is picked by this object's backend, while the target here is always a
     * plain File.
     */
    public boolean copy(final File to) {
        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                return StreamUtils.copyFF((File) getBackend(), to);
            default:
                return StreamUtils.copyDF(context, (DocumentFile) getBackend(), to);
        }
    }

    /**
     * Same dispatch as the File overload, with a DocumentFile target that needs the context to
     * open streams.
     */
    public boolean copy(final DocumentFile to) {
        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                return StreamUtils.copyFD(context, (File) getBackend(), to);
            default:
                return StreamUtils.copyDD(context, (DocumentFile) getBackend(), to);
        }
    }

    /**
     * A parent that is not a directory throws, while a failed mkdir, for example on an existing
     * name, returns null. The child is checked against the given access mode rather than this
     * object's mode.
     */
    public AndroidFile createDirectory(final String displayName, final String mAccessMode) throws Exception {
        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                if (isDirectory) {
                    final File file_cd = new File(rawFile, displayName);
                    if (file_cd.mkdir())
                        return new AndroidFile(context, file_cd, mAccessMode);
                } else
                    throw new Exception("Parent is not a directory.");
                break;
            default:
                if (isDirectory) {
                    final DocumentFile file_cd = documentFile.createDirectory(displayName);
                    if (file_cd != null)
                        return new AndroidFile(context, file_cd, mAccessMode, forceDocumentFileBackend);
                } else
                    throw new Exception("Parent is not a directory.");
                break;
        }
        return null;
    }

    public AndroidFile createFile(final String displayName, final String mAccessMode) throws Exception {
        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                if (isDirectory) {
                    final File file_cf = new File(rawFile, displayName);
                    if (file_cf.createNewFile())
                        return new AndroidFile(context, file_cf, mAccessMode);
                } else
                    throw new Exception("Parent is not a directory.");
                break;
            default:
                if (isDirectory) {
                    final DocumentFile file_cf = documentFile.createFile("*/*", displayName);
                    if (file_cf != null)
                        return new AndroidFile(context, file_cf, mAccessMode, forceDocumentFileBackend);
                } else
                    throw new Exception("Parent is not a directory.");
                break;
        }
        return null;
    }

    /**
     * Children inherit this object's mode and force flag. A child that fails its permission check
     * is logged and left out, and a directory that cannot be listed gives an empty list rather
     * than null.
     */
    public List<AndroidFile> listFiles() {
        List<AndroidFile> templist = new ArrayList<>(0);

        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                final File[] rawFiles_javaFile = rawFile.listFiles();
                if (rawFiles_javaFile != null) {
                    for (int i = 0; i < rawFiles_javaFile.length; i++) {
                        try {
                            templist.add(new AndroidFile(context, rawFiles_javaFile[i], mode));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            default:
                final DocumentFile[] rawFiles_DocumentFile;
                // Exceptions from listing documents are caught, and the caller gets the empty list
                // instead.
                try {
                    rawFiles_DocumentFile = documentFile.listFiles();
                } catch (Exception e) {
                    e.printStackTrace();
                    return templist;
                }
                if (rawFiles_DocumentFile != null) {
                    for (int i = 0; i < rawFiles_DocumentFile.length; i++) {
                        try {
                            templist.add(new AndroidFile(context, rawFiles_DocumentFile[i], mode, forceDocumentFileBackend));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        }

        return templist;
    }

    /**
     * Returns a File or a DocumentFile depending on TYPE_ID; callers test or cast the result, as
     * the copy methods do.
     */
    public Object getBackend() {
        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                return rawFile;
            default:
                return documentFile;
        }
    }

    public InputStream getInputStream() throws Exception {
        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                return new FileInputStream(rawFile);
            default:
                return context.getContentResolver().openInputStream(documentFile.getUri());
        }
    }

    /*
    * mode is used only by the document backend and is passed to
    * ContentResolver.openOutputStream
    * */
    public OutputStream getOutputStream(final String mode) throws Exception {
        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                // FileOutputStream truncates an existing file, so writes through the raw backend
                // always start from an empty file.
                return new FileOutputStream(rawFile);
            default:
                return context.getContentResolver().openOutputStream(documentFile.getUri(), mode);
        }
    }

    /**
     * Prefers a provider document id. A document Uri yields its document id, and a tree Uri on API
     * 24 and later, where isTreeUri exists, yields the tree's document id. Anything else falls
     * back to the path.
     */
    private String getIdImpl() {
        switch (TYPE_ID) {
            case TYPE_RAW_FILE:
                return path;
            default:
                if (DocumentsContract.isDocumentUri(context, documentFile.getUri()))
                    return DocumentsContract.getDocumentId(documentFile.getUri());
                else if (Build.VERSION.SDK_INT >= 24 && DocumentsContract.isTreeUri(documentFile.getUri()))
                    return DocumentsContract.getTreeDocumentId(documentFile.getUri());
                return path;
        }
    }
}
