/*
 * Copies bytes between a path string and a File, AndroidFile, InputStream or OutputStream, either
 * through Java file streams or, when asRoot is set, by piping through a su shell that runs cat.
 * Wrapper overloads open the File or AndroidFile side, delegate to a stream-level overload, and
 * close what they opened, while the stream-level overloads own the shell process and the path-side
 * stream. Both directions come in plain, Encryptor and Decryptor variants; the cipher variants
 * pass every chunk through a Cipher and append the finish output at the end. Batch methods run the
 * path-to-file or path-to-zip copy over a list of FilePair, counting failures instead of stopping.
 * Copy methods catch their own exceptions, print them and report success as a boolean.
 */
package com.zaltetia.ragib.appbackup.iap.utils._static;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zaltetia.ragib.appbackup.iap.models.FilePair;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

/**
 * Holds no fields; every method is static and keeps its streams and process in locals, so separate
 * calls share no state inside this class.
 */
public final class CatCopyUtil {

    // Wraps a path in single quotes for the su shell, escaping any quotes inside it
    private static String shellQuote(String path) {
        // Each embedded quote becomes quote, backslash, quote, quote, which closes the quoted run,
        // adds a literal quote and reopens it: a path a'b becomes 'a'\''b'. String.valueOf turns a
        // null path into the text null instead of throwing.
        return "'" + String.valueOf(path).replace("'", "'\\''") + "'";
    }

    /**
     * FileOutputStream creates or truncates dest before the source is opened, so a source that
     * fails to open still leaves an empty dest behind. The stream-level overload never closes its
     * output, so this wrapper closes bos in finally, and that close also flushes the last buffered
     * bytes. A failure during close is only printed and does not change the returned value.
     */
    public static boolean copyFromSrc(@NonNull String src, @NonNull File dest, long srcFileLen, boolean asRoot) {
        BufferedOutputStream bos = null;
        boolean result = false;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(dest));

            result = copyFromSrc(src, bos, srcFileLen, asRoot);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * Same shape as the plain File wrapper, but dest receives whatever the Encryptor produces
     * rather than a byte-for-byte copy of src.
     */
    public static boolean copyFromSrc(@NonNull String src, @NonNull File dest, @NonNull EncryptionManager.Encryptor encryptor,
                                      long srcFileLen, boolean asRoot) {
        BufferedOutputStream bos = null;
        boolean result = false;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(dest));

            result = copyFromSrc(src, bos, encryptor, srcFileLen, asRoot);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * A null decryptor falls through to a plain copy in the stream-level overload. Because the
     * Encryptor and Decryptor overloads take that argument in the same position, a literal null is
     * ambiguous to the compiler and must be cast to EncryptionManager.Decryptor.
     */
    public static boolean copyFromSrc(@NonNull String src, @NonNull File dest, @Nullable EncryptionManager.Decryptor decryptor,
                                      long srcFileLen, boolean asRoot) {
        BufferedOutputStream bos = null;
        boolean result = false;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(dest));

            result = copyFromSrc(src, bos, decryptor, srcFileLen, asRoot);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * The output stream comes from AndroidFile.getOutputStream with mode rw; it is wrapped, handed
     * to the stream-level copy, and closed here exactly as in the File variant.
     */
    public static boolean copyFromSrc(@NonNull String src, @NonNull AndroidFile dest, long srcFileLen, boolean asRoot) {
        BufferedOutputStream bos = null;
        boolean result = false;
        try {
            bos = new BufferedOutputStream(dest.getOutputStream("rw"));

            result = copyFromSrc(src, bos, srcFileLen, asRoot);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * AndroidFile counterpart of the encrypting File wrapper; only how the output stream is
     * obtained differs.
     */
    public static boolean copyFromSrc(@NonNull String src, @NonNull AndroidFile dest, @NonNull EncryptionManager.Encryptor encryptor,
                                      long srcFileLen, boolean asRoot) {
        BufferedOutputStream bos = null;
        boolean result = false;
        try {
            bos = new BufferedOutputStream(dest.getOutputStream("rw"));

            result = copyFromSrc(src, bos, encryptor, srcFileLen, asRoot);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * AndroidFile counterpart of the decrypting File wrapper; a null decryptor again yields a
     * plain copy.
     */
    public static boolean copyFromSrc(@NonNull String src, @NonNull AndroidFile dest, @Nullable EncryptionManager.Decryptor decryptor,
                                      long srcFileLen, boolean asRoot) {
        BufferedOutputStream bos = null;
        boolean result = false;
        try {
            bos = new BufferedOutputStream(dest.getOutputStream("rw"));

            result = copyFromSrc(src, bos, decryptor, srcFileLen, asRoot);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Reads up to srcFileLen bytes from the path src into dst and never closes dst, which lets
     * callers such as the zip batch keep writing further entries to the same stream. Without root
     * the file is opened directly; with root a su shell is told to cat the file, and the bytes
     * arrive on the process's stdout. Success means the read and write loop finished without
     * throwing.
     */
    public static boolean copyFromSrc(@NonNull String src, @NonNull OutputStream dst, long srcFileLen, boolean asRoot) {
        Process process = null;
        BufferedInputStream bis = null;

        BufferedOutputStream bosToProcess = null;
        BufferedInputStream bisError = null;

        boolean result = false;
        try {
            // The direct branch uses a plain FileInputStream, so src must be readable by this
            // process itself; a missing file throws here and the method returns false.
            if (!asRoot) {
                bis = new BufferedInputStream(new FileInputStream(src));
            } else {
                // exec of su starts a shell whose stdin receives commands as text and whose stdout
                // becomes the data source below.
                process = Runtime.getRuntime().exec("su");

                bis = new BufferedInputStream(process.getInputStream());

                bosToProcess = new BufferedOutputStream(process.getOutputStream());
                bisError = new BufferedInputStream(process.getErrorStream());

                // Quoting keeps spaces and shell characters in src literal, and the trailing exit
                // makes the shell quit once cat is done, so stdout closes. The flush is needed
                // because bosToProcess buffers; without it the shell would never receive the
                // command while this thread blocks in read.
                bosToProcess.write(("cat " + shellQuote(src) + "; exit\n").getBytes());
                bosToProcess.flush();
            }

            // With an 8192-byte buffer and srcFileLen 10000, the first read gives 8192 (total
            // 8192, still below 10000) and the second gives the remaining 1808 (total 10000),
            // after which the condition stops the loop without another read. If the source is
            // longer and both reads return 8192, the total reaches 16384 before the loop stops.
            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalBytesRead = 0;

            // srcFileLen bounds the loop; in root mode the shell exits after cat, so its stdout
            // also reaches EOF if fewer bytes arrive. The check runs before each read, so a length of 0 or
            // less reads nothing, and the last chunk is written whole even if it passes the limit.
            while ((totalBytesRead < srcFileLen) && (bytesRead = bis.read(buffer)) >= 0) {
                totalBytesRead += bytesRead;

                // Only the first bytesRead bytes are written, since the rest of buffer may still
                // hold data from an earlier read.
                dst.write(buffer, 0, bytesRead);
            }

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each pipe is closed in its own try so one failure does not skip the others, and
            // waitFor comes last, so the method returns only once the su process has ended.
            if (bosToProcess != null) {
                try {
                    bosToProcess.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bisError != null) {
                try {
                    bisError.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (process != null) {
                try {
                    process.waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * Encrypting read from the path src. Source setup and the length bound are the same as in the
     * plain overload, but each chunk goes through the Encryptor with one Cipher obtained before
     * the loop, so all chunks of one call share that Cipher.
     */
    public static boolean copyFromSrc(@NonNull String src, @NonNull OutputStream dst, @NonNull EncryptionManager.Encryptor encryptor,
                                      long srcFileLen, boolean asRoot) {
        Process process = null;
        BufferedInputStream bis = null;

        BufferedOutputStream bosToProcess = null;
        BufferedInputStream bisError = null;

        boolean result = false;
        try {
            if (!asRoot) {
                bis = new BufferedInputStream(new FileInputStream(src));
            } else {
                process = Runtime.getRuntime().exec("su");

                bis = new BufferedInputStream(process.getInputStream());

                bosToProcess = new BufferedOutputStream(process.getOutputStream());
                bisError = new BufferedInputStream(process.getErrorStream());

                bosToProcess.write(("cat " + shellQuote(src) + "; exit\n").getBytes());
                bosToProcess.flush();
            }

            // The Cipher is fetched after the source is opened; if this call throws, the catch
            // returns false and finally still closes the shell pipes and waits for su.
            Cipher cipher = encryptor.getInitializedCipherForEncryption();

            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalBytesRead = 0;
            byte[] encryptedBytes;

            // totalBytesRead counts plaintext bytes read, so srcFileLen is compared with the
            // source length, not with the size of the encrypted output.
            while ((totalBytesRead < srcFileLen) && (bytesRead = bis.read(buffer)) >= 0) {
                totalBytesRead += bytesRead;

                // Arrays.copyOf trims the buffer to exactly bytesRead bytes, so the Encryptor sees
                // only fresh input; a final read of 1808 bytes yields a 1808-byte array, not 8192.
                // A null result means there is nothing to write for this chunk.
                encryptedBytes = encryptor.update(cipher, Arrays.copyOf(buffer, bytesRead));
                if (encryptedBytes != null)
                    dst.write(encryptedBytes);
            }
            // finish is called once, after the last chunk, and whatever it returns is appended. It
            // is also reached when srcFileLen is 0 and nothing was read, so even an empty copy
            // writes the finish output.
            encryptedBytes = encryptor.finish(cipher);
            if (encryptedBytes != null)
                dst.write(encryptedBytes);

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bosToProcess != null) {
                try {
                    bosToProcess.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bisError != null) {
                try {
                    bisError.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (process != null) {
                try {
                    process.waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * Decrypting read from the path src; with a null decryptor it behaves like the plain overload.
     * srcFileLen bounds the bytes read from src, which are the encrypted bytes, so it has to be
     * the stored file's length, not the length of the decrypted content.
     */
    public static boolean copyFromSrc(@NonNull String src, @NonNull OutputStream dst, @Nullable EncryptionManager.Decryptor decryptor,
                                      long srcFileLen, boolean asRoot) {
        Process process = null;
        BufferedInputStream bis = null;

        BufferedOutputStream bosToProcess = null;
        BufferedInputStream bisError = null;

        boolean result = false;
        try {
            if (!asRoot) {
                bis = new BufferedInputStream(new FileInputStream(src));
            } else {
                process = Runtime.getRuntime().exec("su");

                bis = new BufferedInputStream(process.getInputStream());

                bosToProcess = new BufferedOutputStream(process.getOutputStream());
                bisError = new BufferedInputStream(process.getErrorStream());

                bosToProcess.write(("cat " + shellQuote(src) + "; exit\n").getBytes());
                bosToProcess.flush();
            }

            Cipher cipher;
            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalBytesRead = 0;
            byte[] decryptedBytes;

            // The null check selects a straight copy that never asks for a Cipher.
            if (decryptor == null) {
                while ((totalBytesRead < srcFileLen) && (bytesRead = bis.read(buffer)) >= 0) {
                    totalBytesRead += bytesRead;

                    dst.write(buffer, 0, bytesRead);
                }
            } else {
                // One Cipher serves the whole stream, so chunk boundaries at 8192 bytes do not
                // need to line up with the cipher's block structure.
                cipher = decryptor.getInitializedCipherForDecryption();

                while ((totalBytesRead < srcFileLen) && (bytesRead = bis.read(buffer)) >= 0) {
                    totalBytesRead += bytesRead;

                    // Each chunk is cut to its exact length before update, as in the encrypting
                    // overload, and null outputs are skipped.
                    decryptedBytes = decryptor.update(cipher, Arrays.copyOf(buffer, bytesRead));
                    if (decryptedBytes != null)
                        dst.write(decryptedBytes);
                }
                // finish runs once after the loop; if it throws, the bytes already written to dst
                // stay there and the method returns false.
                decryptedBytes = decryptor.finish(cipher);
                if (decryptedBytes != null)
                    dst.write(decryptedBytes);
            }

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bosToProcess != null) {
                try {
                    bosToProcess.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bisError != null) {
                try {
                    bisError.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (process != null) {
                try {
                    process.waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Opens the local File and delegates to the InputStream overload. No length is passed, because
     * the InputStream overloads read until EOF.
     */
    public static boolean copyToDest(@NonNull File src, @NonNull String dest, boolean asRoot) {
        BufferedInputStream bis = null;
        boolean result = false;
        try {
            bis = new BufferedInputStream(new FileInputStream(src));

            result = copyToDest(bis, dest, asRoot);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * The file at src is read to EOF and the Encryptor output, not the plain bytes, is written to
     * the path dest.
     */
    public static boolean copyToDest(@NonNull File src, @NonNull String dest, @NonNull EncryptionManager.Encryptor encryptor, boolean asRoot) {
        BufferedInputStream bis = null;
        boolean result = false;
        try {
            bis = new BufferedInputStream(new FileInputStream(src));

            result = copyToDest(bis, dest, encryptor, asRoot);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * A null decryptor makes the stream-level overload fall back to a plain copy; a literal null
     * needs a cast to EncryptionManager.Decryptor to choose this overload.
     */
    public static boolean copyToDest(@NonNull File src, @NonNull String dest, @Nullable EncryptionManager.Decryptor decryptor, boolean asRoot) {
        BufferedInputStream bis = null;
        boolean result = false;
        try {
            bis = new BufferedInputStream(new FileInputStream(src));

            result = copyToDest(bis, dest, decryptor, asRoot);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * The AndroidFile's input stream is wrapped and handed to the InputStream overload, and closed
     * here afterwards.
     */
    public static boolean copyToDest(@NonNull AndroidFile src, @NonNull String dest, boolean asRoot) {
        BufferedInputStream bis = null;
        boolean result = false;
        try {
            bis = new BufferedInputStream(src.getInputStream());

            result = copyToDest(bis, dest, asRoot);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * AndroidFile counterpart of the encrypting File reader.
     */
    public static boolean copyToDest(@NonNull AndroidFile src, @NonNull String dest, @NonNull EncryptionManager.Encryptor encryptor, boolean asRoot) {
        BufferedInputStream bis = null;
        boolean result = false;
        try {
            bis = new BufferedInputStream(src.getInputStream());

            result = copyToDest(bis, dest, encryptor, asRoot);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * AndroidFile counterpart of the decrypting File reader; null decryptor means plain copy.
     */
    public static boolean copyToDest(@NonNull AndroidFile src, @NonNull String dest, @Nullable EncryptionManager.Decryptor decryptor, boolean asRoot) {
        BufferedInputStream bis = null;
        boolean result = false;
        try {
            bis = new BufferedInputStream(src.getInputStream());

            result = copyToDest(bis, dest, decryptor, asRoot);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Streams src to the path dest until EOF. Without root, bosToProcess is in fact a
     * FileOutputStream on dest, so the same write loop serves both modes; with root the shell is
     * given a cat > command and the data is piped into its stdin, where cat copies it into dest.
     */
    public static boolean copyToDest(@Nullable InputStream src, @NonNull String dest, boolean asRoot) {
        Process process = null;
        BufferedInputStream bisError = null;
        BufferedInputStream bisFromProcess = null;

        BufferedInputStream bis = null;
        BufferedOutputStream bosToProcess = null;

        boolean result = false;
        try {
            if (!asRoot) {
                bis = new BufferedInputStream(src);
                bosToProcess = new BufferedOutputStream(new FileOutputStream(dest));
            } else {
                process = Runtime.getRuntime().exec("su");

                bisFromProcess = new BufferedInputStream(process.getInputStream());
                bosToProcess = new BufferedOutputStream(process.getOutputStream());
                bisError = new BufferedInputStream(process.getErrorStream());

                bis = new BufferedInputStream(src);
                // No exit is appended here: cat reads the shell's stdin until EOF, which only
                // arrives when bosToProcess is closed in finally, and the shell then also hits EOF
                // on its input and ends.
                bosToProcess.write(("cat > " + shellQuote(dest) + "\n").getBytes());
                bosToProcess.flush();
            }

            byte[] buffer = new byte[8192];
            int bytesRead;

            // There is no length bound here; the loop ends only at EOF of src.
            while ((bytesRead = bis.read(buffer)) >= 0) {
                bosToProcess.write(buffer, 0, bytesRead);
            }

            // In root mode this marks that every byte was handed to the shell pipe; the waitFor in
            // finally is what waits for the shell to finish.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Order matters: the input is closed first, then bosToProcess, whose close flushes the
            // last buffered bytes and, in root mode, delivers EOF to cat. Only after that can su
            // end, so waitFor must stay last or it would wait on a cat still reading stdin.
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bosToProcess != null) {
                try {
                    bosToProcess.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bisFromProcess != null) {
                try {
                    bisFromProcess.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bisError != null) {
                try {
                    bisError.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (process != null) {
                try {
                    process.waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * Encrypting writer to the path dest. The Cipher is created once before the loop, and the
     * Encryptor output, not the input, is what reaches the file or the cat pipe.
     */
    public static boolean copyToDest(@Nullable InputStream src, @NonNull String dest, @NonNull EncryptionManager.Encryptor encryptor, boolean asRoot) {
        Process process = null;
        BufferedInputStream bisError = null;
        BufferedInputStream bisFromProcess = null;

        BufferedInputStream bis = null;
        BufferedOutputStream bosToProcess = null;

        boolean result = false;
        try {
            if (!asRoot) {
                bis = new BufferedInputStream(src);
                bosToProcess = new BufferedOutputStream(new FileOutputStream(dest));
            } else {
                process = Runtime.getRuntime().exec("su");

                bisFromProcess = new BufferedInputStream(process.getInputStream());
                bosToProcess = new BufferedOutputStream(process.getOutputStream());
                bisError = new BufferedInputStream(process.getErrorStream());

                bis = new BufferedInputStream(src);
                bosToProcess.write(("cat > " + shellQuote(dest) + "\n").getBytes());
                bosToProcess.flush();
            }

            Cipher cipher = encryptor.getInitializedCipherForEncryption();

            byte[] buffer = new byte[8192];
            int bytesRead;
            byte[] encryptedBytes;

            while ((bytesRead = bis.read(buffer)) >= 0) {
                // Copying exactly bytesRead bytes keeps leftover buffer bytes out of the cipher,
                // and a null chunk output is skipped.
                encryptedBytes = encryptor.update(cipher, Arrays.copyOf(buffer, bytesRead));
                if (encryptedBytes != null)
                    bosToProcess.write(encryptedBytes);
            }
            // finish output is written before finally closes bosToProcess, so it becomes part of
            // dest; an empty src still produces the finish output alone.
            encryptedBytes = encryptor.finish(cipher);
            if (encryptedBytes != null)
                bosToProcess.write(encryptedBytes);

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bosToProcess != null) {
                try {
                    bosToProcess.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bisFromProcess != null) {
                try {
                    bisFromProcess.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bisError != null) {
                try {
                    bisError.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (process != null) {
                try {
                    process.waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * A null decryptor returns early into the plain overload before any process or stream is
     * created, so the rest of this method always has a decryptor.
     */
    public static boolean copyToDest(@Nullable InputStream src, @NonNull String dest, @Nullable EncryptionManager.Decryptor decryptor, boolean asRoot) {
        if (decryptor == null)
            return copyToDest(src, dest, asRoot);
        Process process = null;
        BufferedInputStream bisError = null;
        BufferedInputStream bisFromProcess = null;

        BufferedInputStream bis = null;
        BufferedOutputStream bosToProcess = null;

        boolean result = false;
        try {
            if (!asRoot) {
                bis = new BufferedInputStream(src);
                bosToProcess = new BufferedOutputStream(new FileOutputStream(dest));
            } else {
                process = Runtime.getRuntime().exec("su");

                bisFromProcess = new BufferedInputStream(process.getInputStream());
                bosToProcess = new BufferedOutputStream(process.getOutputStream());
                bisError = new BufferedInputStream(process.getErrorStream());

                bis = new BufferedInputStream(src);
                bosToProcess.write(("cat > " + shellQuote(dest) + "\n").getBytes());
                bosToProcess.flush();
            }

            // Fetched after the shell or file is set up, so a failure here still runs the full
            // cleanup in finally.
            Cipher cipher = decryptor.getInitializedCipherForDecryption();

            byte[] buffer = new byte[8192];
            int bytesRead;
            byte[] decryptedBytes;

            while ((bytesRead = bis.read(buffer)) >= 0) {
                // Same trimming and null skipping as the encrypting writer, applied to decrypted
                // output.
                decryptedBytes = decryptor.update(cipher, Arrays.copyOf(buffer, bytesRead));
                if (decryptedBytes != null)
                    bosToProcess.write(decryptedBytes);
            }
            // Whatever finish returns is the last data written before EOF reaches dest.
            decryptedBytes = decryptor.finish(cipher);
            if (decryptedBytes != null)
                bosToProcess.write(decryptedBytes);

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bosToProcess != null) {
                try {
                    bosToProcess.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bisFromProcess != null) {
                try {
                    bisFromProcess.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bisError != null) {
                try {
                    bisError.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (process != null) {
                try {
                    process.waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Copies each FilePair's source path to a File at its destination path, using the pair's
     * recorded length as the read bound. A failing pair is counted and the loop goes on, so later
     * pairs are still copied. The result is true only if the count stays 0, so an empty list
     * returns true; three pairs with the second failing give failed 1 and return false.
     */
    public static boolean bulkCopySeparate(@NonNull List<FilePair> pairs, boolean asRoot) {
        boolean result;
        int failed = 0;
        for (int i=0; i<pairs.size(); i++) {
            try {
                FilePair pair = pairs.get(i);

                if (!copyFromSrc(pair.getSource(), new File(pair.getDestination()), pair.getSourceLen(), asRoot))
                    failed++;
            } catch (Exception e) {
                e.printStackTrace();
                failed++;
            }
        }
        result = (failed == 0);
        return result;
    }
    /**
     * Same loop with every file encrypted by the one shared Encryptor; each copy asks it for an
     * initialized Cipher anew, so pairs are encrypted independently of each other.
     */
    public static boolean bulkCopySeparate(@NonNull List<FilePair> pairs, @NonNull EncryptionManager.Encryptor encryptor, boolean asRoot) {
        boolean result;
        int failed = 0;
        for (int i=0; i<pairs.size(); i++) {
            try {
                FilePair pair = pairs.get(i);

                if (!copyFromSrc(pair.getSource(), new File(pair.getDestination()), encryptor, pair.getSourceLen(), asRoot))
                    failed++;
            } catch (Exception e) {
                e.printStackTrace();
                failed++;
            }
        }
        result = (failed == 0);
        return result;
    }
    /**
     * Writes every pair into one zip: the destination string becomes the entry name and the source
     * bytes become its content. The stream-level copy leaves zos open, which lets the next entry
     * follow, so the caller owns zos and must finish and close it.
     */
    public static boolean bulkCopySeparate(@NonNull List<FilePair> pairs, @NonNull ZipOutputStream zos, boolean asRoot) {
        boolean result;
        int failed = 0;
        for (int i=0; i<pairs.size(); i++) {
            try {
                FilePair pair = pairs.get(i);

                // A duplicate entry name makes putNextEntry throw, which is caught below and
                // counted as one failure for that pair.
                zos.putNextEntry(new ZipEntry(pair.getDestination()));
                if (!copyFromSrc(pair.getSource(), zos, pair.getSourceLen(), asRoot))
                    failed++;
                // closeEntry also runs after a false return, so an entry keeps whatever bytes were
                // written. If putNextEntry or the copy throws, this line is skipped, and the next
                // putNextEntry closes the still-open entry itself.
                zos.closeEntry();
            } catch (Exception e) {
                e.printStackTrace();
                failed++;
            }
        }
        result = (failed == 0);
        return result;
    }
    /**
     * Each entry's content is the Encryptor output for that source, so entries are encrypted one
     * by one rather than the archive as a whole.
     */
    public static boolean bulkCopySeparate(@NonNull List<FilePair> pairs, @NonNull ZipOutputStream zos,
                                           @NonNull EncryptionManager.Encryptor encryptor, boolean asRoot) {
        boolean result;
        int failed = 0;
        for (int i=0; i<pairs.size(); i++) {
            try {
                FilePair pair = pairs.get(i);

                zos.putNextEntry(new ZipEntry(pair.getDestination()));
                if (!copyFromSrc(pair.getSource(), zos, encryptor, pair.getSourceLen(), asRoot))
                    failed++;
                zos.closeEntry();
            } catch (Exception e) {
                e.printStackTrace();
                failed++;
            }
        }
        result = (failed == 0);
        return result;
    }
    /**
     * Each entry holds the decrypted content of its source, and the pair's source length bounds
     * the encrypted bytes read.
     */
    public static boolean bulkCopySeparate(@NonNull List<FilePair> pairs, @NonNull ZipOutputStream zos,
                                           @NonNull EncryptionManager.Decryptor decryptor, boolean asRoot) {
        boolean result;
        int failed = 0;
        for (int i=0; i<pairs.size(); i++) {
            try {
                FilePair pair = pairs.get(i);

                zos.putNextEntry(new ZipEntry(pair.getDestination()));
                if (!copyFromSrc(pair.getSource(), zos, decryptor, pair.getSourceLen(), asRoot))
                    failed++;
                zos.closeEntry();
            } catch (Exception e) {
                e.printStackTrace();
                failed++;
            }
        }
        // Failures from any pair make the whole batch report false.
        result = (failed == 0);
        return result;
    }

}
