/*
 * Walks directory trees on the java.io File API and on DocumentFile, the storage-access tree used
 * by androidx. It collects files or subdirectories, deletes trees bottom-up, and creates nested
 * DocumentFile directories from a slash-separated path. It also formats byte counts with
 * 1024-based units. Each public recursive helper seeds a list or a root and delegates to a private
 * overload that recurses depth-first.
 */
package com.zaltetia.ragib.appbackup.iap.utils._static;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FileUtils {

    // get list of all the files in a directory and subdirectories
    public static List<File> getFiles(File dir)
    {
        // The recursive overload appends into this one shared list, so results from every level
        // accumulate in a single list.
        List<File> files = new ArrayList<>(0);
        getFiles(dir, files);
        return files;
    }

    private static void getFiles(File dir, List<File> filesList)
    {
        File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error; the loop guard treats
        // that as empty, so a plain file given as dir yields an empty list.
        for (int i = 0; files != null && i < files.length; i++)
        {
            if (files[i].isFile())
                filesList.add(files[i]);
            else
                getFiles(files[i], filesList);
        }
    }

    // get list of all subdirs in a directory
    public static List<File> getDirs(File dir, boolean appendDir)
    {
        List<File> dirs = new ArrayList<>(0);

        if (appendDir)
        {
            dirs.add(dir);
        }

        getDirs(dir, dirs);

        return dirs;
    }

    /**
     * Adds each subdirectory before descending into it, so parents always precede their children
     * in the list.
     */
    private static void getDirs(File dir, List<File> dirList)
    {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].isDirectory())
            {
                dirList.add(files[i]);
                getDirs(files[i], dirList);
            }
    }

    // erase a directory: files and subdir
    public static void wipeDirectory(File dir, boolean deleteParent)
    {
        // Contents are cleared first because File.delete only removes empty directories;
        // deleteParent then removes the now-empty root itself.
        wipeDirectory(dir);
        if (deleteParent)
        {
            dir.delete();
        }

    }

    private static void wipeDirectory(File dir)
    {
        if (dir.exists())
        {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++)
            {
                if (files[i].isFile())
                    files[i].delete();
                else
                {
                    // Recursion empties a subdirectory before it is deleted, for the same reason:
                    // the delete would fail while children remain.
                    wipeDirectory(files[i]);
                    files[i].delete();
                }
            }
        }
    }

    // erase a directory: files and subdir
    public static void wipeDirectory(DocumentFile dir, boolean deleteParent)
    {
        wipeDirectory(dir);
        if (deleteParent)
        {
            dir.delete();
        }

    }

    private static void wipeDirectory(DocumentFile dir)
    {
        if (dir.exists())
        {
            DocumentFile[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isFile())
                    files[i].delete();
                else
                {
                    wipeDirectory(files[i]);
                    files[i].delete();
                }
            }
        }
    }

    // create dirs recursively for document files
    public static DocumentFile createDocumentFileDirs(DocumentFile parent, String path)
    {
        // Splits on the platform separator, for example "a/b/c" into three names. Each level
        // reuses a matching child found by findFile or else creates a new directory.
        String[] separated = path.split(File.separator);

        DocumentFile ref = parent;
        try
        {
            for (int i = 0; i < separated.length; i++)
            {
                DocumentFile temp = ref.findFile(separated[i]);
                if (temp == null)
                {
                    ref = ref.createDirectory(separated[i]);
                }
                else ref = temp;
            }
        }
        catch (Exception e)
        {
            // On failure the method still returns the deepest directory reached so far, not the
            // full requested path.
            e.printStackTrace();
        }
        return ref;
    }

    // create parent dirs recursively for document files, then create the file itself
    public static DocumentFile getDocumentFileRef(DocumentFile parent, String path)
    {
        String[] separated = path.split(File.separator);

        DocumentFile ref = parent;
        try
        {
            // Every segment except the last is treated as a directory. The last one becomes the
            // file created under it, so "a/b/c.zip" makes folders a and b, then file c.zip.
            for (int i = 0; i < (separated.length - 1); i++)
            {
                DocumentFile temp = ref.findFile(separated[i]);
                if (temp == null)
                {
                    ref = ref.createDirectory(separated[i]);
                }
                else ref = temp;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ref != null ? ref.createFile("*/*", separated[separated.length - 1]) : null;
    }

    public static String getFileSizeStr(long byteSize, String JNKStr)
    {
        int i = 0;
        // Increments i while the size exceeds 1024^(i+1), so i ends as the unit index. Example:
        // 1536 stops at i = 1, printed as "1.50 KB".
        for (; byteSize > 1L << (i + 1) * 10; i++)
        {
        }
        // Divides by 1024^i and formats to two decimals in the device locale, so the decimal
        // separator varies by locale.
        String sizeStr = String.format(Locale.getDefault(), "%.2f", (double) byteSize / (1L << (i * 10)));
        switch (i)
        {
            case 0:
                sizeStr += (byteSize > 1 ? " Bytes" : " Byte");
                break;
            case 1:
                sizeStr += " KB";
                break;
            case 2:
                sizeStr += " MB";
                break;
            case 3:
                sizeStr += " GB";
                break;
            case 4:
                sizeStr += " TB";
                break;
            default:
                // Sizes needing a unit above TB get no number, only the caller's fallback text in
                // brackets.
                sizeStr = "[" + JNKStr + "]";
                break;
        }

        return sizeStr;
    }
}
