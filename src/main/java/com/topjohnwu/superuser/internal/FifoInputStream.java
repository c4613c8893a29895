/*
 * Opens a root-readable file for reading through a temporary FIFO. The file's shell runs cat in
 * the background into the FIFO, and the FIFO's read end becomes this stream's source. The
 * constructor checks the file, creates the FIFO and calls openStream. A finally block then deletes
 * the FIFO path, and descriptors that are already open keep the pipe working. Every failure
 * reaches the caller as a FileNotFoundException.
 */
package com.topjohnwu.superuser.internal;

import com.topjohnwu.superuser.Shell;
import com.topjohnwu.superuser.io.SuFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FifoInputStream extends FilterInputStream {

    FifoInputStream(SuFile file) throws FileNotFoundException {
        // The wrapped stream starts null and is only set by openStream, so a constructed instance
        // always has it set.
        super(null);

        if (!file.isDirectory() && file.canRead()) {
            File fifo = null;
            try {
                fifo = FileUtils.createTempFIFO();
                openStream(file, fifo);
            } catch (Exception e) {
                if (e instanceof FileNotFoundException)
                    throw (FileNotFoundException) e;
                // Exceptions thrown inside the executor task arrive wrapped in an
                // ExecutionException, so a FileNotFoundException from opening the FIFO is
                // unwrapped here.
                Throwable cause = e.getCause();
                if (cause instanceof FileNotFoundException)
                    throw (FileNotFoundException) cause;
                throw (FileNotFoundException)
                        new FileNotFoundException("Cannot open fifo").initCause(e);
            } finally {
                if (fifo != null)
                    fifo.delete();
            }
        } else {
            throw new FileNotFoundException("No such file or directory: " + file.getAbsolutePath());
        }
    }

    private void openStream(final SuFile file, final File fifo) throws IOException, ExecutionException, InterruptedException, TimeoutException {
        // Perform setup
        file.getShell().execTask((stdin, stdout, stderr) -> {
            String cmd = "cat " + file.getEscapedPath() + " > " + fifo + " 2>/dev/null &";
            Utils.log(FifoOutputStream.TAG, cmd);
            stdin.write(cmd.getBytes(StandardCharsets.UTF_8));
            stdin.write('\n');
            stdin.flush();
            stdin.write(FifoOutputStream.END_CMD);
            stdin.flush();
            // END_CMD makes the shell echo a newline after it has launched the background cat, so
            // this read returns only once the writer has started. Opening the read end then blocks
            // until cat opens its side, which is why it runs on the executor with the FIFO_TIMEOUT
            // limit.
            stdout.read(IOFactory.JUNK);
        });
        // Open the opposite end
        in = Shell.EXECUTOR.submit(() -> new FileInputStream(fifo)).get(FifoOutputStream.FIFO_TIMEOUT, TimeUnit.MILLISECONDS);
    }
}
