/*
 * Seven Linux file kinds: file, directory, devices, symlink, socket, pipe.
 */
package com.zaltetia.ragib.appbackup.iap.enums;

public enum LinuxFileType {
    TYPE_FILE,
    TYPE_DIR,
    TYPE_BLOCK_DEV,
    TYPE_CHAR_DEV,
    TYPE_SYMLINK,
    TYPE_SOCKET,
    TYPE_PIPE
}
