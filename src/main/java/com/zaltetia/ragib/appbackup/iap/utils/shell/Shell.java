/*
 * Runs shell commands through an su or sh process and collects their output. run writes every
 * command into the process's stdin at once and closes stdin. It reads stdout on the calling thread
 * while a helper thread drains stderr, then waits for the exit code. The ReadStream overloads
 * either read a stream to its end or read an exact byte count. Errors are printed and swallowed,
 * so callers see them only as empty or partial results.
 */
package com.zaltetia.ragib.appbackup.iap.utils.shell;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class Shell {

    public static String shellMountMaster() {
        return "su --mount-master";
    }

    /**
     * Example: marker "busybox" with commands {"ls", "id"} sends "busybox" ls and "busybox" id on
     * separate lines, while a null marker sends the commands bare. The result starts as empty
     * output and unsuccessful, and any stage that fails leaves those defaults.
     */
    public static CommandResult run(boolean useRoot, boolean newMountMaster, String marker, String... command) {
        CommandResult result = new CommandResult("", "", false);
        Process process = null;
        BufferedInputStream bufferedInputStreamOut = null;
        BufferedInputStream bufferedInputStreamErr = null;
        BufferedOutputStream bufferedOutputStream = null;

        try {
            // newMountMaster matters only when useRoot is true, and without root a plain sh runs.
            process = Runtime.getRuntime().exec(useRoot ? (newMountMaster ? shellMountMaster() : "su") : "sh");
            bufferedInputStreamOut = new BufferedInputStream(process.getInputStream());
            bufferedOutputStream = new BufferedOutputStream(process.getOutputStream());
            bufferedInputStreamErr = new BufferedInputStream(process.getErrorStream());
            StringBuilder stringBuilder = new StringBuilder(0);
            for (int i = 0; i < command.length; i++) {
                stringBuilder.append((marker != null ? ("\"" + marker + "\" ") : "") + command[i]).append("\n");
            }
            bufferedOutputStream.write(stringBuilder.toString().getBytes());
            bufferedOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (bufferedOutputStream != null) {
                // Closing stdin gives the shell end-of-input, so it exits after the last command
                // and both output streams end. Without this, the reads below would wait forever.
                bufferedOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // stderr is drained on its own thread while stdout is read below, so a command that fills
        // the error pipe can't block before its stdout ends.
        final BufferedInputStream errStream = bufferedInputStreamErr;
        // A one-slot array lets the anonymous thread hand back its bytes, and the join below makes
        // that write visible before it is read.
        final byte[][] errBuf = new byte[1][];
        Thread errReader = new Thread(new Runnable() {
            @Override
            public void run() {
                if (errStream != null) errBuf[0] = ReadStream(errStream, false);
            }
        });
        errReader.start();

        try {
            if (bufferedInputStreamOut != null) {
                byte[] buf = ReadStream(bufferedInputStreamOut, false);
                if (buf != null) {
                    String strBuf = new String(buf);
                    // Drops the last character, normally the newline that ends the final output
                    // line.
                    result.setStdOut(strBuf.substring(0, strBuf.length() - 1));
                }
                bufferedInputStreamOut.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (bufferedInputStreamErr != null) {
                errReader.join();
                byte[] buf = errBuf[0];
                if (buf != null) {
                    String strBuf = new String(buf);
                    result.setStdErr(strBuf.substring(0, strBuf.length() - 1));
                }
                bufferedInputStreamErr.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (process != null) {
                // waitFor blocks until the process exits, and only exit status 0 counts as
                // success.
                result.setSuccessful((process.waitFor() == 0) ? true : false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the stream in 8 KiB chunks until end-of-stream and returns every byte. It returns null
     * if reading fails before the bytes are copied out, and closes the given stream only when
     * close is true.
     */
    public static byte[] ReadStream(InputStream is, boolean close) {
        byte[] byte_out = null;
        BufferedInputStream bufferedInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(is);
            byte[] buf = new byte[1024 * 8];
            int n;
            byteArrayOutputStream = new ByteArrayOutputStream();
            while ((n = bufferedInputStream.read(buf)) >= 0) {
                byteArrayOutputStream.write(buf, 0, n);
            }
            byte_out = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (close) {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byte_out;
    }

    /**
     * Reads exactly sizeInBytes bytes, and returns an empty array instead of partial data if the
     * stream ends early or fails. The stream is closed afterwards through its wrapper.
     */
    public static byte[] ReadStream(InputStream is, boolean close, int sizeInBytes) {
        byte[] byte_out = new byte[sizeInBytes];
        DataInputStream dataInputStream = null;

        try {
            dataInputStream = new DataInputStream(is);
            dataInputStream.readFully(byte_out, 0, sizeInBytes);
        } catch (Exception e) {
            e.printStackTrace();
            byte_out = "".getBytes();
        }
        try {
            if (dataInputStream != null) {
                dataInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byte_out;
    }
}
