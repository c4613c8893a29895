// Stand-in for libsu's internal FileUtils: makes a named pipe in java.io.tmpdir through the shell.
package com.topjohnwu.superuser.internal;

import com.topjohnwu.superuser.Shell;
import com.topjohnwu.superuser.io.SuFile;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

class FileUtils {

    static File createTempFIFO() throws IOException {
        SuFile fifo = new SuFile(new File(System.getProperty("java.io.tmpdir"), "fifo-" + UUID.randomUUID()).getPath());
        if (!Shell.sh("mkfifo " + fifo.getEscapedPath()).exec().isSuccess())
            throw new IOException("Cannot create fifo " + fifo);
        return fifo;
    }
}
