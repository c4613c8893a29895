/*
 * Opens a root-writable file for writing through a temporary FIFO. A background cat in the file's
 * shell copies from the FIFO into the file, and this stream writes into the FIFO's other end.
 * checkFile first settles the append flag and makes sure the target exists or is emptied.
 * openStream then builds the redirect from that flag via op. The FIFO path is deleted in a finally
 * block, and the timeout, tag and command constants here are shared with the input counterpart.
 */
package com.topjohnwu.superuser.internal;

import com.topjohnwu.superuser.Shell;
import com.topjohnwu.superuser.io.SuFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FifoOutputStream extends FilterOutputStream {

    /**
     * Starts as the caller's request but may be reset to false by checkFile, and op reads the
     * final value when the shell command is built.
     */
    private boolean append;

    static final int FIFO_TIMEOUT = 250;
    static final String TAG = "FIFOIO";
    static final byte[] END_CMD = "echo\n".getBytes(StandardCharsets.UTF_8);

    FifoOutputStream(final SuFile file, boolean append) throws FileNotFoundException {
        super(null);
        this.append = append;
        checkFile(file);

        File fifo = null;
        try {
            fifo = FileUtils.createTempFIFO();
            openStream(file, fifo);
        } catch (Exception e) {
            if (e instanceof FileNotFoundException)
                throw (FileNotFoundException) e;
            Throwable cause = e.getCause();
            if (cause instanceof FileNotFoundException)
                throw (FileNotFoundException) cause;
            throw (FileNotFoundException)
                    new FileNotFoundException("Cannot open fifo").initCause(e);
        } finally {
            if (fifo != null)
                fifo.delete();
        }
    }

    private void checkFile(final SuFile file) throws FileNotFoundException {
        if (file.isDirectory())
            throw new FileNotFoundException(file.getAbsolutePath() + " is not a file but a directory");
        // Block and character devices always get the truncating > redirect, so the clear below
        // must succeed for them as well.
        if (file.isBlock() || file.isCharacter())
            append = false;
        // In append mode, a target that cannot be written is created first, and the stream is not
        // opened if creation fails.
        if (append && !file.canWrite())
            if (!file.createNewFile())
                throw new FileNotFoundException("Can write to file " + file.getAbsolutePath());
        if (!append && !file.clear())
            throw new FileNotFoundException("Failed to clear file " + file.getAbsolutePath());
    }

    private void openStream(final SuFile file, final File fifo) throws IOException, ExecutionException, InterruptedException, TimeoutException {
        // Perform setup
        file.getShell().execTask((stdin, stdout, stderr) -> {
            String cmd = "cat " + fifo + op() + file.getEscapedPath() + " 2>/dev/null &";
            Utils.log(TAG, cmd);
            stdin.write(cmd.getBytes(StandardCharsets.UTF_8));
            stdin.write('\n');
            stdin.flush();
            stdin.write(END_CMD);
            stdin.flush();
            // The echo's output arrives only after the background cat line has been processed, so
            // the copier is running before the write end is opened. That open blocks until a
            // reader exists and gives up after FIFO_TIMEOUT (250 ms).
            stdout.read(IOFactory.JUNK);
        });
        // Open the opposite end
        out = Shell.EXECUTOR.submit(() -> new FileOutputStream(fifo)).get(FIFO_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    private String op() {
        return append ? " >> " : " > ";
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
