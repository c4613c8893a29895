/*
 * Describes one filesystem entry from an ls-style listing: path, name, owner and group as text and
 * as numbers, a mode string and number, and a size. The file type is derived once in the
 * constructor from the first mode character.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import com.zaltetia.ragib.appbackup.iap.enums.LinuxFileType;

public class FilePermissionInfo {
    private final String path;
    private final String fileName;
    private final String modeStr;
    private final LinuxFileType fileType;
    private final long fileSize;
    private final String ownerStr;
    private final String groupStr;
    private final int ownerInt;
    private final int groupInt;
    private final int modeInt;

    /**
     * This class does not calculate the file size.
     * You have to provide fileSize yourself.
     */
    public FilePermissionInfo(String path, String fileName, String modeStr, String ownerStr, String groupStr, long fileSize, int ownerInt, int groupInt, int modeInt) {
        this.path = path;
        this.fileName = fileName;
        this.modeStr = modeStr;
        this.ownerStr = ownerStr;
        this.groupStr = groupStr;
        this.fileSize = fileSize;
        this.ownerInt = ownerInt;
        this.groupInt = groupInt;
        this.modeInt = modeInt;
        // The type comes from the first character of modeStr, for example "drwxr-xr-x" gives
        // TYPE_DIR and "lrwxrwxrwx" gives TYPE_SYMLINK. An empty modeStr throws
        // StringIndexOutOfBoundsException and a null one throws NullPointerException.
        switch(modeStr.charAt(0)) {
            case '-':
                fileType = LinuxFileType.TYPE_FILE;
                break;
            case 'd':
                fileType = LinuxFileType.TYPE_DIR;
                break;
            case 'b':
                fileType = LinuxFileType.TYPE_BLOCK_DEV;
                break;
            case 'c':
                fileType = LinuxFileType.TYPE_CHAR_DEV;
                break;
            case 'l':
                fileType = LinuxFileType.TYPE_SYMLINK;
                break;
            case 's':
                fileType = LinuxFileType.TYPE_SOCKET;
                break;
            case 'p':
                fileType = LinuxFileType.TYPE_PIPE;
                break;
            // Any other leading character is printed and leaves fileType null, so callers of
            // getFileType must handle null.
            default:
                System.out.println("Add type: "+modeStr.charAt(0));
                fileType = null;
        }
    }

    public String getPath()
    {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public String getModeStr()
    {
        return modeStr;
    }

    public String getOwnerStr()
    {
        return ownerStr;
    }

    public String getGroupStr()
    {
        return groupStr;
    }

    public LinuxFileType getFileType() {
        return fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getOwnerInt()
    {
        return ownerInt;
    }

    public int getGroupInt()
    {
        return groupInt;
    }

    public int getModeInt()
    {
        return modeInt;
    }
}
