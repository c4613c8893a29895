/*
 * Encrypts and decrypts backup data with AES in GCM mode, using a key derived from a password
 * string by PBKDF2 with HMAC-SHA1 (65536 iterations, 128-bit key). An Encryptor picks random IV
 * bytes once at construction and uses them both as the PBKDF2 salt and as the GCM nonce for
 * everything it encrypts. When asked, it prefixes a header made of a 4-byte type, a 4-byte IV
 * length and the IV. A Decryptor reads that header back and re-derives the key from its stored
 * password and the header IV; when told there is no header, it uses the IV it was constructed
 * with. Byte arrays, streams, java.io Files and DocumentFiles are accepted as sources and targets,
 * and failures are printed and reported as null or false rather than thrown.
 */
package com.zaltetia.ragib.appbackup.iap.utils._dynamic;

import android.content.Context;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import com.zaltetia.ragib.appbackup.iap.utils._static.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionManager {
    /**
     * Type codes written as the first int of a header. DATA_TYPE_ALL has no initializer, so it is
     * 0. Decryption reads this value and skips it; only getDecryptionMetadata returns it.
     */
    public static int DATA_TYPE_ALL;
    public static int DATA_TYPE_EXT_DATA_BACKUP_CONTENT = 1;
    public static int DATA_TYPE_FULL_DATA_BACKUP_CONTENT = 2;
    public static int DATA_TYPE_CONTACTS_BACKUP = 3;
    public static int DATA_TYPE_MESSAGES_BACKUP = 4;
    public static int DATA_TYPE_CALL_LOG_BACKUP = 5;

    /**
     * Holds one password-derived key and one IV for its whole lifetime, so every ciphertext from
     * an instance shares the same key and nonce. The header written by the encrypt methods carries
     * that IV, so a Decryptor can derive the same key from it.
     */
    public static class Encryptor
    {
        private final String key;
        private final byte[] IV;
        private final SecretKey secretKey;
        private final GCMParameterSpec parameterSpec;

        public Encryptor(String key) throws Exception
        {
            this.key = key;
            //create IV randomly at runtime
            IV = new byte[(int) (System.currentTimeMillis() % 4 + 12)];
            // The length computed above is 12 to 15 bytes, chosen from the clock's milliseconds
            // modulo 4; for example, a clock value ending in 7 gives 7 % 4 + 12 = 15. Because the
            // length varies, the header stores it, and readers size their IV arrays from that
            // field.
            new SecureRandom().nextBytes(IV);
            // The random IV doubles as the PBKDF2 salt, so two Encryptors with the same password
            // still get different keys. The 65536-iteration derivation runs once per instance
            // here, rather than in each encrypt call.
            secretKey = generateSecretKey(key, IV);
            // 128 is the GCM tag length in bits, so every ciphertext is 16 bytes longer than its
            // plaintext.
            parameterSpec = new GCMParameterSpec(128, IV);
        }

        /**
         * Encrypts an in-memory array in one doFinal call. With createHeader, the result is type,
         * IV length, IV and then ciphertext. For example, 100 data bytes and a 12-byte IV give 100
         * + 16 = 116 ciphertext bytes and 4 + 4 + 12 + 116 = 136 bytes in total. Returns null if
         * any cipher step throws.
         */
        public byte[] getEncryptedDataFromData(byte[] data, int type, boolean createHeader)
        {
            byte[] result = null;
            try
            {
                // A fresh Cipher is created per call, so calls on the same Encryptor share the key
                // and IV but no cipher state.
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
                byte[] encrypted = cipher.doFinal(data);
                if (createHeader)
                {
                    // ByteBuffer writes ints big-endian, which matches ByteBuffer.getInt and
                    // DataInputStream.readInt on the decrypt side. array() returns the whole
                    // backing array, and that array is exactly filled because the allocation
                    // equals the sum of the parts.
                    result = ByteBuffer.allocate(4 + 4 + IV.length + encrypted.length)
                            .putInt(type)
                            .putInt(IV.length)
                            .put(IV)
                            .put(encrypted)
                            .array();
                }
                else result = encrypted;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Same as getEncryptedDataFromData, except that StreamUtils.readStream first reads the
         * plaintext from the stream into one array. The whole input is therefore held in memory
         * alongside the ciphertext.
         */
        public byte[] getEncryptedDataFromStream(InputStream inputStream, int type, boolean createHeader)
        {
            byte[] result = null;
            try
            {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
                byte[] encrypted = cipher.doFinal(StreamUtils.readStream(inputStream ,true));
                if (createHeader)
                {
                    result = ByteBuffer.allocate(4 + 4 + IV.length + encrypted.length)
                            .putInt(type)
                            .putInt(IV.length)
                            .put(IV)
                            .put(encrypted)
                            .array();
                }
                else result = encrypted;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Reads the whole file into memory through StreamUtils.readFile and encrypts it in one
         * call. The header layout is the same as in the array variant, so the Decryptor's
         * header-reading methods parse the result the same way.
         */
        public byte[] getEncryptedDataFromFile(File file, int type, boolean createHeader)
        {
            byte[] result = null;
            try
            {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
                byte[] encrypted = cipher.doFinal(StreamUtils.readFile(file));
                if (createHeader)
                {
                    result = ByteBuffer.allocate(4 + 4 + IV.length + encrypted.length)
                            .putInt(type)
                            .putInt(IV.length)
                            .put(IV)
                            .put(encrypted)
                            .array();
                }
                else result = encrypted;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Encrypts an in-memory array and writes it to a file. Returns true only if encryption,
         * the write and the close all succeed.
         */
        public boolean storeEncryptedFile(byte[] inputData, File outputFile, int type, boolean createHeader)
        {
            boolean enc_result = true;
            BufferedOutputStream bos = null;
            try
            {
                // The output stream is opened before the cipher work, so the target is created or
                // truncated even when encryption then fails. In that case false is returned and an
                // empty or partial file stays behind.
                bos = new BufferedOutputStream(new FileOutputStream(outputFile));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
                byte[] encrypted = cipher.doFinal(inputData);
                if (createHeader)
                {
                    byte[] encrypted_inc = ByteBuffer.allocate(4 + 4 + IV.length + encrypted.length)
                            .putInt(type)
                            .putInt(IV.length)
                            .put(IV)
                            .put(encrypted)
                            .array();
                    bos.write(encrypted_inc);
                }
                else bos.write(encrypted);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                enc_result = false;
            }
            finally
            {
                if (bos != null)
                {
                    try
                    {
                        // Closing flushes the buffered bytes, so a failed close means the data may
                        // not have reached the file; the flag is cleared in that case.
                        bos.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        enc_result = false;
                    }
                }
            }
            return enc_result;
        }

        /**
         * DocumentFile variant: the target is opened through the ContentResolver from the file's
         * Uri. The header is built in place of the ciphertext variable, so a single write covers
         * both the header and no-header cases.
         */
        public boolean storeEncryptedFile(Context context, byte[] inputData, DocumentFile outputFile, int type, boolean createHeader)
        {
            boolean enc_result = true;
            BufferedOutputStream bos = null;
            try
            {
                bos = new BufferedOutputStream(context.getContentResolver().openOutputStream(outputFile.getUri()));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
                byte[] encrypted = cipher.doFinal(inputData);
                if (createHeader)
                {
                    encrypted = ByteBuffer.allocate(4 + 4 + IV.length + encrypted.length)
                            .putInt(type)
                            .putInt(IV.length)
                            .put(IV)
                            .put(encrypted)
                            .array();
                }
                bos.write(encrypted);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                enc_result = false;
            }
            finally
            {
                if (bos != null)
                {
                    try
                    {
                        bos.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        enc_result = false;
                    }
                }
            }
            return enc_result;
        }

        /**
         * Streams a file through the cipher in chunks instead of loading it whole. With
         * createHeader, the header is written first, unencrypted, and the ciphertext follows,
         * giving the same layout as the in-memory methods. Returns true only when doFinal
         * succeeded and the output closed cleanly.
         */
        public boolean storeEncryptedFile(File inputFile, File outputFile, int type, boolean createHeader)
        {
            boolean result = false;
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            try
            {
                bis = new BufferedInputStream(new FileInputStream(inputFile));
                bos = new BufferedOutputStream(new FileOutputStream(outputFile));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
                // Only the header (8 + IV length bytes) is written here; the loop below appends
                // the ciphertext after it.
                if (createHeader) bos.write(ByteBuffer.allocate(4 + 4 + IV.length)
                        .putInt(type)
                        .putInt(IV.length)
                        .put(IV)
                        .array());
                long len = inputFile.length();
                int bufferSize = 8192;
                // The buffer is capped at 8192 bytes and shrunk for small files. For an empty file
                // the size becomes 0, so read on the zero-length array returns 0, the loop is
                // skipped, and doFinal emits just the 16-byte tag.
                bufferSize = (int) Math.min(len, bufferSize);
                byte[] buffer = new byte[bufferSize];
                byte[] outputBytes = null;
                int bytesRead = 0;
                // The loop ends when read returns 0 or -1. update may buffer input and return null
                // or an empty array, hence the null check before writing.
                while ((bytesRead = bis.read(buffer)) > 0)
                {
                    outputBytes = cipher.update(buffer, 0, bytesRead);
                    if(outputBytes != null) bos.write(outputBytes);
                }
                // doFinal emits any bytes the cipher still holds and appends the GCM tag. Without
                // this call, the output would carry no tag for the Decryptor to verify.
                outputBytes = cipher.doFinal();
                if(outputBytes != null) bos.write(outputBytes);
                result = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (bos != null)
                {
                    try
                    {
                        bos.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        result = false;
                    }
                }
                // Errors on closing the input are only printed, because the output has already
                // been closed by then. An output close error, by contrast, clears the result.
                if(bis != null)
                {
                    try
                    {
                        bis.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        /**
         * Both ends go through the ContentResolver, so the input size comes from
         * DocumentFile.length(), which reports 0 when the size is unknown.
         */
        public boolean storeEncryptedFile(Context context, DocumentFile inputFile, DocumentFile outputFile, int type, boolean createHeader)
        {
            boolean result = false;
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            try
            {
                // Each DocumentFile is opened by its Uri. If either open throws, the catch leaves
                // result false, and finally closes whichever stream was already created.
                bis = new BufferedInputStream(context.getContentResolver().openInputStream(inputFile.getUri()));
                bos = new BufferedOutputStream(context.getContentResolver().openOutputStream(outputFile.getUri()));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
                if (createHeader) bos.write(ByteBuffer.allocate(4 + 4 + IV.length)
                        .putInt(type)
                        .putInt(IV.length)
                        .put(IV)
                        .array());
                long len = inputFile.length();
                int bufferSize = 8192;
                // The len > 0 guard keeps the default 8192 when DocumentFile reports no length.
                // This way, a provider that cannot tell the size still has its content streamed
                // instead of read into an empty buffer.
                if (len > 0) bufferSize = (int) Math.min(len, bufferSize);
                byte[] buffer = new byte[bufferSize];
                byte[] outputBytes = null;
                int bytesRead = 0;
                while ((bytesRead = bis.read(buffer)) > 0)
                {
                    outputBytes = cipher.update(buffer, 0, bytesRead);
                    if(outputBytes != null) bos.write(outputBytes);
                }
                outputBytes = cipher.doFinal();
                if(outputBytes != null) bos.write(outputBytes);
                result = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (bos != null)
                {
                    try
                    {
                        bos.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        result = false;
                    }
                }
                if(bis != null)
                {
                    try
                    {
                        bis.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        /**
         * File source, DocumentFile target. The buffer sizing matches the File-to-File variant, so
         * an empty input file yields the header (if requested) followed by only the tag.
         */
        public boolean storeEncryptedFile(Context context, File inputFile, DocumentFile outputFile, int type, boolean createHeader)
        {
            boolean result = false;
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            try
            {
                bis = new BufferedInputStream(new FileInputStream(inputFile));
                bos = new BufferedOutputStream(context.getContentResolver().openOutputStream(outputFile.getUri()));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
                if (createHeader) bos.write(ByteBuffer.allocate(4 + 4 + IV.length)
                        .putInt(type)
                        .putInt(IV.length)
                        .put(IV)
                        .array());
                // File.length() is 0 for an empty file; a missing input has already failed above,
                // when the FileInputStream was opened.
                long len = inputFile.length();
                int bufferSize = 8192;
                bufferSize = (int) Math.min(len, bufferSize);
                byte[] buffer = new byte[bufferSize];
                byte[] outputBytes = null;
                int bytesRead = 0;
                while ((bytesRead = bis.read(buffer)) > 0)
                {
                    outputBytes = cipher.update(buffer, 0, bytesRead);
                    if(outputBytes != null) bos.write(outputBytes);
                }
                outputBytes = cipher.doFinal();
                if(outputBytes != null) bos.write(outputBytes);
                result = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (bos != null)
                {
                    try
                    {
                        bos.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        result = false;
                    }
                }
                if(bis != null)
                {
                    try
                    {
                        bis.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        /**
         * DocumentFile source, File target. As in the other DocumentFile-source method, an unknown
         * length of 0 falls back to an 8192-byte buffer.
         */
        public boolean storeEncryptedFile(Context context, DocumentFile inputFile, File outputFile, int type, boolean createHeader)
        {
            boolean result = false;
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            try
            {
                bis = new BufferedInputStream(context.getContentResolver().openInputStream(inputFile.getUri()));
                bos = new BufferedOutputStream(new FileOutputStream(outputFile));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
                if (createHeader) bos.write(ByteBuffer.allocate(4 + 4 + IV.length)
                        .putInt(type)
                        .putInt(IV.length)
                        .put(IV)
                        .array());
                long len = inputFile.length();
                int bufferSize = 8192;
                if (len > 0) bufferSize = (int) Math.min(len, bufferSize);
                byte[] buffer = new byte[bufferSize];
                byte[] outputBytes = null;
                int bytesRead = 0;
                while ((bytesRead = bis.read(buffer)) > 0)
                {
                    outputBytes = cipher.update(buffer, 0, bytesRead);
                    if(outputBytes != null) bos.write(outputBytes);
                }
                outputBytes = cipher.doFinal();
                if(outputBytes != null) bos.write(outputBytes);
                result = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (bos != null)
                {
                    try
                    {
                        bos.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        result = false;
                    }
                }
                if(bis != null)
                {
                    try
                    {
                        bis.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        /**
         * Thin wrappers for chunked encryption with a cipher from
         * getInitializedCipherForEncryption. Pass each chunk to update and write what it returns,
         * then call finish once to get the remaining bytes and the tag. Unlike finish, update
         * catches nothing, so an IllegalStateException from an uninitialized cipher reaches the
         * caller.
         */
        public byte[] update(Cipher cipher, byte[] data)
        {
            return cipher.update(data);
        }
        /**
         * Returns null instead of throwing if doFinal fails, so callers must treat null as a
         * failed stream.
         */
        public byte[] finish(Cipher cipher, byte[] data)
        {
            byte[] rBytes = null;
            try
            {
                rBytes = cipher.doFinal(data);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return rBytes;
        }
        public byte[] finish(Cipher cipher)
        {
            byte[] rBytes = null;
            try
            {
                rBytes = cipher.doFinal();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return rBytes;
        }

        /**
         * Returns the array held by this instance, which is the same bytes placed in every header
         * it writes. A Decryptor built with this password and these bytes can open this instance's
         * header-less output.
         */
        public byte[] getIV()
        {
            return IV;
        }

        /**
         * Encrypts the IV with the instance's own key and nonce, without a header; a 12-byte IV
         * gives 12 + 16 = 28 bytes. DATA_TYPE_ALL fills the required type parameter, but with
         * createHeader false it is never written.
         */
        public byte[] getEncryptedIV()
        {
            return getEncryptedDataFromData(IV, DATA_TYPE_ALL, false);
        }

        /**
         * Returns a cipher ready for chunked use with update and finish. Each call creates a new
         * Cipher, but with the same key and IV as every other output of this instance.
         */
        public Cipher getInitializedCipherForEncryption() throws Exception
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
            return cipher;
        }

        /**
         * PBKDF2 with HMAC-SHA1 and 65536 iterations turns the password and salt into 128 bits,
         * which SecretKeySpec wraps as an AES-128 key. The same password and salt always yield the
         * same key, which is what lets the Decryptor rebuild it.
         */
        private SecretKey generateSecretKey(String keyString,byte[] salt) throws Exception {
            PBEKeySpec spec = new PBEKeySpec(keyString.toCharArray(), salt, 65536, 128);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = factory.generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        }
    }

    /**
     * Holds a password and an IV. Header-reading paths ignore the constructor IV and derive a new
     * key from the password and the IV stored in the data. Header-less paths use the key and spec
     * built here, so they only succeed when the constructor IV equals the one used to encrypt.
     */
    public static class Decryptor
    {
        /**
         * The password is kept because the header-reading methods must run key derivation again
         * for each IV they find.
         */
        private final String key;
        private final byte[] IV;
        private final SecretKey secretKey;
        private final GCMParameterSpec parameterSpec;

        /**
         * The IV array is stored as passed and also used as the salt. For header-less data, it
         * must be the same bytes the Encryptor used.
         */
        public Decryptor(String key, byte[] IV) throws Exception
        {
            this.key = key;
            this.IV = IV;
            secretKey = generateSecretKey(key, IV);
            parameterSpec = new GCMParameterSpec(128, IV);
        }

        /**
         * With hasHeader, the type int is skipped, the IV length and IV are read, and everything
         * left is ciphertext plus tag. In the Encryptor's 136-byte example, 4 + 4 + 12 header
         * bytes leave 116, and doFinal returns the original 100 bytes. A wrong password or altered
         * data makes doFinal throw, and null is returned.
         */
        public byte[] getDecryptedDataFromData(byte[] encrypted, boolean hasHeader)
        {
            byte[] result = null;
            try
            {
                if (hasHeader)
                {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(encrypted);
                    byteBuffer.getInt(); // int type;
                    // A length field larger than the remaining bytes makes get throw
                    // BufferUnderflowException, and a negative one makes the array allocation
                    // throw. Both are caught and give null.
                    int IVlength = byteBuffer.getInt();
                    byte[] IV = new byte[IVlength];
                    byteBuffer.get(IV);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // The key is re-derived with the header IV as salt, running the full
                    // 65536-iteration PBKDF2 on every call.
                    cipher.init(Cipher.DECRYPT_MODE, generateSecretKey(key, IV), new GCMParameterSpec(128, IV));

                    byte[] fileBytes = new byte[byteBuffer.remaining()];
                    byteBuffer.get(fileBytes);
                    result = cipher.doFinal(fileBytes);
                }
                else
                {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
                    result = cipher.doFinal(encrypted);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Stream variant of getDecryptedDataFromData: the header is read with DataInputStream,
         * then the rest of the stream is read into memory and decrypted in one call. Closing the
         * wrapper in finally also closes the stream that was passed in, so callers cannot keep
         * using it afterwards.
         */
        public byte[] getDecryptedDataFromStream(InputStream inputStream, boolean hasHeader)
        {
            byte[] result = null;
            DataInputStream dis = null;
            try
            {
                dis = new DataInputStream(inputStream);
                if (hasHeader)
                {
                    dis.readInt(); //type
                    int IVlen = dis.readInt();
                    byte[] IV = new byte[IVlen];
                    // readFully throws EOFException if the stream ends inside the IV. Plain read
                    // could instead return a short count and leave the tail of the IV array zero.
                    dis.readFully(IV);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, generateSecretKey(key, IV), new GCMParameterSpec(128, IV));
                    // Everything after the IV is taken as ciphertext, so the ciphertext and tag
                    // must be the rest of the stream; any trailing bytes would make the tag check
                    // fail.
                    result = cipher.doFinal(StreamUtils.readStream(dis, false));
                }
                else
                {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
                    result = cipher.doFinal(StreamUtils.readStream(dis, false));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = null;
            }
            finally
            {
                if(dis != null)
                {
                    try
                    {
                        dis.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        /**
         * Reads a whole encrypted file into memory after its header and returns the plaintext. Any
         * I/O, format or authentication failure gives null.
         */
        public byte[] getDecryptedDataFromFile(File encFile, boolean hasHeader)
        {
            byte[] result = null;
            DataInputStream dis = null;
            try
            {
                dis = new DataInputStream(new FileInputStream(encFile));
                if (hasHeader)
                {
                    dis.readInt();
                    int IVlen = dis.readInt();
                    byte[] IV = new byte[IVlen];
                    dis.readFully(IV);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, generateSecretKey(key, IV), new GCMParameterSpec(128, IV));

                    result = cipher.doFinal(StreamUtils.readStream(dis, false));
                }
                else
                {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
                    result = cipher.doFinal(StreamUtils.readStream(dis, false));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = null;
            }
            finally
            {
                if(dis != null)
                {
                    try
                    {
                        dis.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        /**
         * Decrypts a file to a file in chunks. Returns true from inside the try after flushing,
         * and false after any caught exception; the finally block closes both streams either way.
         */
        public boolean storeDecryptedFile(File encFile, File targetFile, boolean hasHeader)
        {
            DataInputStream dis = null;
            BufferedOutputStream bos = null;
            try
            {
                dis = new DataInputStream(new FileInputStream(encFile));
                bos = new BufferedOutputStream(new FileOutputStream(targetFile));
                Cipher cipher;
                if (hasHeader)
                {
                    dis.readInt();
                    int IVlength = dis.readInt();
                    byte[] IV = new byte[IVlength];
                    dis.readFully(IV);
                    cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, generateSecretKey(key, IV), new GCMParameterSpec(128, IV));
                    long len = encFile.length();
                    // The buffer is sized to the ciphertext after the header, capped at 8192. For
                    // example, a 136-byte file with a 12-byte IV gives min(136 - 20, 8192) = 116.
                    // A file shorter than its declared header gives a negative size, and the
                    // resulting exception is caught and turns into false.
                    byte[] buffer = new byte[(int) Math.min(len - (4 + 4 + IVlength), 8192)];
                    int bytesRead = 0;
                    byte[] outBytes = null;
                    // In decrypt mode, doFinal checks the tag over everything fed to update. Bytes
                    // written from update results are therefore unauthenticated until it returns,
                    // and if it throws, whatever update produced may already be in the target
                    // file.
                    while ((bytesRead = dis.read(buffer)) > 0)
                    {
                        outBytes = cipher.update(buffer, 0, bytesRead);
                        if(outBytes != null) bos.write(outBytes);
                    }
                    outBytes = cipher.doFinal();
                    if(outBytes != null) bos.write(outBytes);
                }
                else
                {
                    cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
                    long len = encFile.length();
                    // Without a header the whole file is ciphertext. An empty file gives a
                    // zero-length buffer, the loop is skipped, and doFinal throws because no tag
                    // is present, so false is returned.
                    byte[] buffer = new byte[(int) Math.min(len, 8192)];
                    int bytesRead = 0;
                    byte[] outBytes = null;
                    while ((bytesRead = dis.read(buffer)) > 0)
                    {
                        outBytes = cipher.update(buffer, 0, bytesRead);
                        if(outBytes != null) bos.write(outBytes);
                    }
                    outBytes = cipher.doFinal();
                    if(outBytes != null) bos.write(outBytes);
                }
                // Flushing before the return pushes buffered output to the file while its errors
                // can still be caught here; the close in finally only prints its exceptions.
                bos.flush();
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (bos != null)
                {
                    try
                    {
                        bos.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                if (dis != null)
                {
                    try
                    {
                        dis.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }

        /**
         * Decrypts an in-memory array fully before anything is written. StreamUtils.writeToFile
         * runs only after doFinal has verified the tag, so a failed check leaves the target file
         * unwritten by this method.
         */
        public boolean storeDecryptedFile(Context context, byte[] encrypted, File targetFile, boolean hasHeader)
        {
            boolean dec_result = true;
            try
            {
                if (hasHeader)
                {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(encrypted);
                    byteBuffer.getInt(); // int type;
                    int IVlength = byteBuffer.getInt();
                    byte[] IV = new byte[IVlength];
                    byteBuffer.get(IV);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, generateSecretKey(key, IV), new GCMParameterSpec(128, IV));
                    byte[] fileBytes = new byte[byteBuffer.remaining()];
                    byteBuffer.get(fileBytes);
                    byte[] decrypted = cipher.doFinal(fileBytes);
                    StreamUtils.writeToFile(targetFile, decrypted, false);
                }
                else
                {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
                    byte[] decrypted = cipher.doFinal(encrypted);
                    StreamUtils.writeToFile(targetFile, decrypted, false);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                dec_result = false;
            }
            return dec_result;
        }

        /**
         * DocumentFile counterpart of the previous method. The plaintext is written through
         * StreamUtils with the Context, again only after doFinal has verified the data.
         */
        public boolean storeDecryptedFile(Context context, byte[] encrypted, DocumentFile targetFile, boolean hasHeader)
        {
            boolean dec_result = true;
            try
            {
                if (hasHeader)
                {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(encrypted);
                    byteBuffer.getInt(); // int type;
                    int IVlength = byteBuffer.getInt();
                    byte[] IV = new byte[IVlength];
                    byteBuffer.get(IV);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, generateSecretKey(key, IV), new GCMParameterSpec(128, IV));
                    byte[] fileBytes = new byte[byteBuffer.remaining()];
                    byteBuffer.get(fileBytes);
                    byte[] decrypted = cipher.doFinal(fileBytes);
                    StreamUtils.writeToFile(context, targetFile, decrypted, false);
                }
                else
                {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
                    byte[] decrypted = cipher.doFinal(encrypted);
                    StreamUtils.writeToFile(context, targetFile, decrypted, false);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                dec_result = false;
            }
            return dec_result;
        }

        /**
         * File source, DocumentFile target, streamed as in the File-to-File method, with the same
         * buffer sizing and failure results.
         */
        public boolean storeDecryptedFile(Context context, File encFile, DocumentFile targetFile, boolean hasHeader)
        {
            DataInputStream dis = null;
            BufferedOutputStream bos = null;
            try
            {
                dis = new DataInputStream(new FileInputStream(encFile));
                bos = new BufferedOutputStream(context.getContentResolver().openOutputStream(targetFile.getUri()));
                Cipher cipher;
                if (hasHeader)
                {
                    dis.readInt();
                    int IVlength = dis.readInt();
                    byte[] IV = new byte[IVlength];
                    dis.readFully(IV);
                    cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, generateSecretKey(key, IV), new GCMParameterSpec(128, IV));
                    long len = encFile.length();
                    byte[] buffer = new byte[(int) Math.min(len - (4 + 4 + IVlength), 8192)];
                    int bytesRead = 0;
                    byte[] outBytes = null;
                    while ((bytesRead = dis.read(buffer)) > 0)
                    {
                        outBytes = cipher.update(buffer, 0, bytesRead);
                        if(outBytes != null) bos.write(outBytes);
                    }
                    outBytes = cipher.doFinal();
                    if(outBytes != null) bos.write(outBytes);
                }
                else
                {
                    cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
                    long len = encFile.length();
                    byte[] buffer = new byte[(int) Math.min(len, 8192)];
                    int bytesRead = 0;
                    byte[] outBytes = null;
                    while ((bytesRead = dis.read(buffer)) > 0)
                    {
                        outBytes = cipher.update(buffer, 0, bytesRead);
                        if(outBytes != null) bos.write(outBytes);
                    }
                    outBytes = cipher.doFinal();
                    if(outBytes != null) bos.write(outBytes);
                }
                bos.flush();
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (bos != null)
                {
                    try
                    {
                        bos.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                if (dis != null)
                {
                    try
                    {
                        dis.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }

        /**
         * DocumentFile source: the buffer sizing adds guards because DocumentFile.length() may be
         * 0 when the size is unknown. If the reported length does not exceed the 8 + IV length
         * header bytes, the buffer falls back to 8192, so the size is never zero or negative.
         */
        public boolean storeDecryptedFile(Context context, DocumentFile encFile, File targetFile, boolean hasHeader)
        {
            DataInputStream dis = null;
            BufferedOutputStream bos = null;
            try
            {
                dis = new DataInputStream(context.getContentResolver().openInputStream(encFile.getUri()));
                bos = new BufferedOutputStream(new FileOutputStream(targetFile));
                Cipher cipher;
                if (hasHeader)
                {
                    dis.readInt();
                    int IVlength = dis.readInt();
                    byte[] IV = new byte[IVlength];
                    dis.readFully(IV);
                    cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, generateSecretKey(key, IV), new GCMParameterSpec(128, IV));

                    long len = encFile.length();
                    // For example, with a 12-byte IV, a reported length of 0 fails 0 > 20 and
                    // gives 8192 bytes, while a length of 116 gives min(96, 8192) = 96.
                    byte[] buffer = new byte[(int) (len > 4 + 4 + IVlength ? Math.min(len - (4 + 4 + IVlength), 8192) : 8192)];
                    int bytesRead = 0;
                    byte[] outBytes = null;
                    while ((bytesRead = dis.read(buffer)) > 0)
                    {
                        outBytes = cipher.update(buffer, 0, bytesRead);
                        if(outBytes != null) bos.write(outBytes);
                    }
                    outBytes = cipher.doFinal();
                    if(outBytes != null) bos.write(outBytes);
                }
                else
                {
                    cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
                    long len = encFile.length();
                    // Header-less branch: a reported length of 0 likewise keeps the 8192-byte
                    // default rather than an empty buffer.
                    byte[] buffer = new byte[(int) (len > 0 ? Math.min(len, 8192) : 8192)];
                    int bytesRead = 0;
                    byte[] outBytes = null;
                    while ((bytesRead = dis.read(buffer)) > 0)
                    {
                        outBytes = cipher.update(buffer, 0, bytesRead);
                        if(outBytes != null) bos.write(outBytes);
                    }
                    outBytes = cipher.doFinal();
                    if(outBytes != null) bos.write(outBytes);
                }
                bos.flush();
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (bos != null)
                {
                    try
                    {
                        bos.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                if (dis != null)
                {
                    try
                    {
                        dis.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }

        /**
         * Both ends are DocumentFiles; the logic and buffer guards match the DocumentFile-to-File
         * method.
         */
        public boolean storeDecryptedFile(Context context, DocumentFile encFile, DocumentFile targetFile, boolean hasHeader)
        {
            DataInputStream dis = null;
            BufferedOutputStream bos = null;
            try
            {
                dis = new DataInputStream(context.getContentResolver().openInputStream(encFile.getUri()));
                bos = new BufferedOutputStream(context.getContentResolver().openOutputStream(targetFile.getUri()));
                Cipher cipher;
                if (hasHeader)
                {
                    dis.readInt();
                    int IVlength = dis.readInt();
                    byte[] IV = new byte[IVlength];
                    dis.readFully(IV);
                    cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, generateSecretKey(key, IV), new GCMParameterSpec(128, IV));

                    long len = encFile.length();
                    byte[] buffer = new byte[(int) (len > 4 + 4 + IVlength ? Math.min(len - (4 + 4 + IVlength), 8192) : 8192)];
                    int bytesRead = 0;
                    byte[] outBytes = null;
                    while ((bytesRead = dis.read(buffer)) > 0)
                    {
                        outBytes = cipher.update(buffer, 0, bytesRead);
                        if(outBytes != null) bos.write(outBytes);
                    }
                    outBytes = cipher.doFinal();
                    if(outBytes != null) bos.write(outBytes);
                }
                else
                {
                    cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
                    long len = encFile.length();
                    byte[] buffer = new byte[(int) (len > 0 ? Math.min(len, 8192) : 8192)];
                    int bytesRead = 0;
                    byte[] outBytes = null;
                    while ((bytesRead = dis.read(buffer)) > 0)
                    {
                        outBytes = cipher.update(buffer, 0, bytesRead);
                        if(outBytes != null) bos.write(outBytes);
                    }
                    outBytes = cipher.doFinal();
                    if(outBytes != null) bos.write(outBytes);
                }
                bos.flush();
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (bos != null)
                {
                    try
                    {
                        bos.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                if (dis != null)
                {
                    try
                    {
                        dis.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }

        /**
         * Chunk helpers for a cipher from getInitializedCipherForDecryption. finish returns null
         * when doFinal throws, which in decrypt mode includes a tag mismatch from a wrong password
         * or altered data. Output from earlier update calls is therefore unauthenticated until
         * finish returns non-null.
         */
        public byte[] update(Cipher cipher, byte[] data)
        {
            return cipher.update(data);
        }
        public byte[] finish(Cipher cipher, byte[] data)
        {
            byte[] outData = null;
            try
            {
                outData = cipher.doFinal(data);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return outData;
        }

        public byte[] finish(Cipher cipher)
        {
            byte[] outData = null;
            try
            {
                outData = cipher.doFinal();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return outData;
        }

        /**
         * Returns the IV the instance was built with, not any IV read from a header.
         */
        public byte[] getIV()
        {
            return IV;
        }

        /**
         * The returned cipher uses the constructor's password-derived key and IV. It fits
         * header-less data, or data whose header the caller has already skipped, only when that
         * data was encrypted with the constructor IV.
         */
        public Cipher getInitializedCipherForDecryption() throws Exception
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
            return cipher;
        }

        /**
         * Must match Encryptor.generateSecretKey in algorithm, 65536 iterations and 128-bit
         * length. Any difference derives a different key, and every decryption then fails its tag
         * check.
         */
        private SecretKey generateSecretKey(String keyString, byte[] salt) throws Exception {
            PBEKeySpec spec = new PBEKeySpec(keyString.toCharArray(), salt, 65536, 128); // 128-bit key size
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = factory.generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        }

        /**
         * Parses the header, then decrypts the payload with this instance's own key and IV rather
         * than the header IV. It returns the type and header IV only when that succeeds, so a
         * non-null result shows the password and constructor IV match the data; otherwise it
         * returns null. Errors while parsing the header are thrown, not caught.
         */
        public Pair<Integer, byte[]> getDecryptionMetadata(byte[] encrypted) throws Exception
        {
            ByteBuffer byteBuffer = ByteBuffer.wrap(encrypted);
            // The type is read into a variable here, rather than skipped, because it becomes the
            // first element of the returned pair.
            int DATA_TYPE = byteBuffer.getInt();
            int IVlength = byteBuffer.getInt();
            byte[] IV = new byte[IVlength];
            byteBuffer.get(IV);
            byte[] remainingBytes = new byte[byteBuffer.remaining()];
            byteBuffer.get(remainingBytes);
            // getDecryptedDataFromData catches its own failures and returns null, so a wrong key
            // shows up here as a null result rather than as an exception.
            byte[] decrypted = getDecryptedDataFromData(remainingBytes, false);
            if (decrypted != null) return new Pair<>(DATA_TYPE, IV);
            else return null;
        }
    }
}
