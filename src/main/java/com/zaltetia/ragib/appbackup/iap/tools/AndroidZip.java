/*
 * Reads a zip archive backed either by a java.io.File, opened as a ZipFile with random access, or
 * by a DocumentFile, which can only be read front to back as a ZipInputStream from the content
 * resolver. In the document case, each lookup that misses the cache rescans the archive from the
 * start. Every entry such a scan passes is recorded in entryDataPairMap, with its bytes when they
 * fit under unitCacheLenLimit, so later getEntry, getInputStream and getEntryData calls can be
 * answered from memory. Nested archives are read by wrapping one entry's stream in another
 * ZipInputStream. Errors outside the constructor are printed and turned into null or empty results
 * rather than thrown.
 */
package com.zaltetia.ragib.appbackup.iap.tools;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AndroidZip {
    private final Context context;
    private final AndroidFile src;
    /**
     * Cache used only in document mode, keyed by entry name; the second element holds the entry's
     * full bytes, or null when they were empty, too long or not kept. Nothing writes to it while a
     * ZipFile is open, so lookups in that mode always miss.
     */
    private final Map<String, Pair<ZipEntry, byte[]>> entryDataPairMap;
    /**
     * Controls caching in document mode: a negative value makes the constructor read and keep
     * every entry up front, zero keeps only entry metadata, and a positive value keeps the bytes
     * of entries shorter than it.
     */
    private final int unitCacheLenLimit;
    /**
     * Exactly one of zipFile and docSrcUri is non-null, and zipFile == null is the test the
     * methods use to choose the document path.
     */
    private final ZipFile zipFile;
    private final Uri docSrcUri;

    /**
     * Throws when the backend is neither a File nor a DocumentFile, when the ZipFile cannot be
     * opened, or, in eager mode, when the document stream cannot be opened.
     */
    public AndroidZip(Context context, AndroidFile src, int unitCacheLenLimit) throws Exception{
        this.context = context;
        this.src = src;
        this.unitCacheLenLimit = unitCacheLenLimit;
        ZipFile zipFile1 = null;
        Uri uri = null;
        // getBackend decides the mode: a File gets random access through ZipFile, while a
        // DocumentFile only keeps its URI for later streaming.
        Object object = src.getBackend();
        if(object instanceof File){
            zipFile1 = new ZipFile((File)object);
        }
        else if(object instanceof DocumentFile){
            uri = ((DocumentFile)object).getUri();
        }
        else{
            throw new Exception("Invalid backend type.");
        }
        zipFile = zipFile1;
        docSrcUri = uri;
        entryDataPairMap = new HashMap<>(0);
        if(zipFile == null){
            // a negative limit means: cache every entry completely right now
            if(unitCacheLenLimit >= 0) return;
            // Eager load: a single pass over the whole document stream reads every entry in full,
            // because the limit passed is negative.
            ZipInputStream zipInputStream = null;
            byte[] data;
            try {
                zipInputStream = new ZipInputStream(new BufferedInputStream(context.getContentResolver().openInputStream(docSrcUri)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(zipInputStream == null){
                throw new Exception("Could not open Zip stream.");
            }
            try{
                while (true){
                    ZipEntry zipEntry = zipInputStream.getNextEntry();
                    if(zipEntry == null) break;
                    String str = zipEntry.getName();
                    data = readStream(zipInputStream, -1);
                    // Empty entries are stored with null bytes, so getInputStream and getEntryData
                    // treat them as uncached and rescan for them.
                    if(data != null && data.length != 0) entryDataPairMap.put(str, new Pair<>(zipEntry, data));
                    else entryDataPairMap.put(str, new Pair<>(zipEntry, null));
                }
            }
            catch (Exception e) {
                // A failure part way through keeps the entries cached before it, and the
                // constructor still completes.
                e.printStackTrace();
            }
            finally {
                try {
                    zipInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Treats the named entry as a zip archive of its own and walks its headers until one is named
     * nestedEntryPath; returns null when none matches or anything fails. Closing the nested stream
     * also closes the stream from getInputStream, which in document mode is the live archive
     * stream.
     */
    public ZipEntry getNestedEntry(ZipEntry zipEntry, String nestedEntryPath){
        ZipEntry result = null;
        ZipInputStream zipInputStream = null;
        try{
            zipInputStream = new ZipInputStream(getInputStream(zipEntry.getName()));
            while (true){
                ZipEntry entry = zipInputStream.getNextEntry();
                if(entry == null) break;
                if(entry.getName().equals(nestedEntryPath)){
                    result = entry;
                    break;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            try {
                if(zipInputStream != null) zipInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same walk as getNestedEntry but collecting every nested entry; a failure part way returns
     * the entries read so far.
     */
    public List<ZipEntry> getNestedEntries(ZipEntry zipEntry){
        List<ZipEntry> list = new ArrayList<>(0);
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(getInputStream(zipEntry.getName()));
            while (true){
                ZipEntry entry = zipInputStream.getNextEntry();
                if(entry == null) break;
                list.add(entry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(zipInputStream != null) zipInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Names map to the entries from getNestedEntries; when two entries share a name, the later one
     * wins.
     */
    public Map<String, ZipEntry> getNestedEntriesMap(ZipEntry zipEntry, File out_dir, boolean extract){
        Map<String, ZipEntry> map = new HashMap<>(0);List<ZipEntry> list = getNestedEntries(zipEntry);
        for(int i = 0; i < list.size(); i++){map.put(list.get(i).getName(), list.get(i));}
        return map;
    }

    /**
     * In document mode the cache answers first, including entries recorded with null bytes; on a
     * miss the archive is rescanned from its start.
     */
    public ZipEntry getEntry(String path){
        if(zipFile != null){
            return zipFile.getEntry(path);
        }
        Pair<ZipEntry, byte[]> entryDataPair = entryDataPairMap.get(path);
        if(entryDataPair != null){
            return entryDataPair.first;
        }
        else{
            ZipInputStream zipInputStream = null;
            try {
                zipInputStream = new ZipInputStream(new BufferedInputStream(context.getContentResolver().openInputStream(docSrcUri)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ZipEntry entry = null;
            if(zipInputStream != null){
                byte[] data;
                try{
                    while (true){
                        ZipEntry zipEntry = zipInputStream.getNextEntry();
                        if(zipEntry == null) break;
                        String str = zipEntry.getName();
                        // Each passed entry is read up to unitCacheLenLimit bytes so it can be
                        // cached. With a limit of 1000, a 400-byte entry yields 400 bytes and is
                        // cached. A 5000-byte entry yields a truncated 1000 and fails the strict <
                        // test, so it is stored with null bytes, as is an entry of exactly 1000
                        // bytes. A limit of 0 yields an empty array, so only metadata is kept.
                        data = readStream(zipInputStream, unitCacheLenLimit);
                        if(unitCacheLenLimit != 0 &&
                           data != null &&
                           data.length != 0 &&
                           data.length < unitCacheLenLimit)
                        {
                            entryDataPairMap.put(str, new Pair<>(zipEntry, data));
                        }
                        else entryDataPairMap.put(str, new Pair<>(zipEntry, null));
                        // The match is checked after caching, so the wanted entry's bytes are kept
                        // too; entries after it stay unscanned until a later miss.
                        if(str.equals(path)){
                            entry = zipEntry;
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    try {
                        zipInputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return entry;

        }
    }

    /**
     * Returns a stream over one entry's uncompressed bytes, or null when the entry is missing or
     * cannot be opened; the caller owns the stream and must close it.
     */
    public InputStream getInputStream(String path){
        InputStream inputStream = null;
        if(zipFile != null){
            try {
                ZipEntry entry = getEntry(path);
                if(entry != null){
                    inputStream = zipFile.getInputStream(entry);
                }
            } catch (IOException e) {
                e.printStackTrace();
                inputStream = null;
            }
        }
        else{
            Pair<ZipEntry, byte[]> zipEntryPair = entryDataPairMap.get(path);
            if(zipEntryPair != null && zipEntryPair.second != null){
                // Cached bytes are served from memory without opening the document again.
                inputStream = new ByteArrayInputStream(zipEntryPair.second);
            }
            else{
                ZipInputStream zipInputStream = null;
                try {
                    zipInputStream = new ZipInputStream(new BufferedInputStream(context.getContentResolver().openInputStream(docSrcUri)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(zipInputStream != null){
                    byte[] data;
                    try{
                        while (true){
                            ZipEntry zipEntry = zipInputStream.getNextEntry();
                            if(zipEntry == null) break;
                            String str = zipEntry.getName();
                            if(str.equals(path)){
                                // The returned stream is the archive stream itself, positioned at
                                // this entry's data. Its reads end at the entry's end, and closing
                                // it closes the document stream. On this path the wanted entry's
                                // own bytes are not cached.
                                inputStream = zipInputStream;
                                break;
                            }
                            else{
                                // Entries skipped on the way are cached by the same rule as in
                                // getEntry.
                                data = readStream(zipInputStream, unitCacheLenLimit);
                                if(unitCacheLenLimit != 0 &&
                                   data != null &&
                                   data.length != 0 &&
                                   data.length < unitCacheLenLimit)
                                {
                                    entryDataPairMap.put(str, new Pair<>(zipEntry, data));
                                }
                                else entryDataPairMap.put(str, new Pair<>(zipEntry, null));
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        // Close only when nothing is handed back, since a match passes ownership
                        // of this stream to the caller.
                        if(inputStream == null){
                            try {
                                zipInputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return inputStream;
    }

    /**
     * Lists every entry. In document mode this always rescans the whole archive and refreshes the
     * cache as it goes, even when entries are already cached.
     */
    public List<ZipEntry> getEntries(){
        List<ZipEntry> list = new ArrayList<>(0);
        if(zipFile != null){
            ZipEntry zipEntry;
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()){
                zipEntry = enumeration.nextElement();
                list.add(zipEntry);
            }
        }
        else{
            ZipInputStream zipInputStream = null;
            try {
                zipInputStream = new ZipInputStream(new BufferedInputStream(context.getContentResolver().openInputStream(docSrcUri)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(zipInputStream != null){
                try{
                    while (true){
                        ZipEntry zipEntry = zipInputStream.getNextEntry();
                        if(zipEntry == null) break;
                        String str = zipEntry.getName();
                        byte[] data = readStream(zipInputStream, unitCacheLenLimit);
                        if(unitCacheLenLimit != 0 &&
                                data != null &&
                                data.length != 0 &&
                                data.length < unitCacheLenLimit)
                        {
                            entryDataPairMap.put(str, new Pair<>(zipEntry, data));
                        }
                        else entryDataPairMap.put(str, new Pair<>(zipEntry, null));
                        list.add(zipEntry);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // A failed scan returns an empty list rather than a partial one, though the
                    // cache keeps what was recorded before the failure.
                    list.clear();
                }
                finally {
                    try {
                        zipInputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns an entry's full bytes: the cached array itself when present, otherwise everything
     * read from getInputStream, which is then closed. Returns null when the entry is missing or a
     * read fails. With a ZipFile backend the cache is always empty, so the bytes are always
     * streamed.
     */
    public byte[] getEntryData(String path){
        Pair<ZipEntry, byte[]> zipEntryPair = entryDataPairMap.get(path);
        if(zipEntryPair != null && zipEntryPair.second != null){
            return zipEntryPair.second;
        }
        else{
            InputStream inputStream = null;
            byte[] result = null;
            try {
                inputStream = getInputStream(path);
                if(inputStream != null) {
                    result = readStream(inputStream, -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if(inputStream != null) inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Copies the entry to out_file in 8192-byte chunks. Returns an AndroidFile opened "rw" on the
     * output only when the copy loop ran to the end of the entry; a missing entry makes the first
     * read throw, so the result is null.
     */
    public AndroidFile extractEntry(String path, File out_file){
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(getInputStream(path));
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean okay = false;
        BufferedOutputStream bufferedOutputStream = null;
        if(bufferedInputStream != null){
            try{
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(out_file));
                byte[] data = new byte[8192];
                int len;
                while ((len = bufferedInputStream.read(data)) >= 0){
                    bufferedOutputStream.write(data, 0, len);
                }
                okay = true;
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        // Closing the output flushes its buffer; both streams are closed whether or not the copy
        // succeeded.
        try {
            if(bufferedOutputStream != null) bufferedOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if(bufferedInputStream != null) bufferedInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AndroidFile result = null;
        if(okay){
            try {
                result = new AndroidFile(context, out_file, "rw");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same copy as the File overload, but the destination is opened through the content resolver
     * from the document's URI, and the result uses the four-argument AndroidFile constructor.
     */
    public AndroidFile extractEntry(String path, DocumentFile out_file){
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(getInputStream(path));
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean okay = false;
        BufferedOutputStream bufferedOutputStream = null;
        if(bufferedInputStream != null){
            try{
                bufferedOutputStream = new BufferedOutputStream(context.getContentResolver().openOutputStream(out_file.getUri()));
                byte[] data = new byte[8192];
                int len;
                while ((len = bufferedInputStream.read(data)) >= 0){
                    bufferedOutputStream.write(data, 0, len);
                }
                okay = true;
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        try {
            if(bufferedOutputStream != null) bufferedOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if(bufferedInputStream != null) bufferedInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AndroidFile result = null;
        if(okay){
            try {
                result = new AndroidFile(context, out_file, "rw", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    // reads at most lengthLimit bytes; a negative limit reads the whole stream
    private byte[] readStream(InputStream inputStream, int lengthLimit){
        BufferedInputStream bufferedInputStream;
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] result = null;
        try {
            // When the source is a ZipInputStream, the buffer's read-ahead cannot run past the
            // current entry, because its reads end at the entry boundary, and getNextEntry skips
            // whatever is left unread.
            bufferedInputStream = new BufferedInputStream(inputStream);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            int len;
            int bytesWritten;
            if(lengthLimit < 0){
                while ((len = bufferedInputStream.read(data)) >= 0){
                    byteArrayOutputStream.write(data, 0, len);
                }
            }
            else{
                bytesWritten = 0;
                // With a limit of 10000 and full 8192-byte reads, the first pass writes 8192 and
                // the second writes min(8192, 1808) = 1808, so the loop stops at exactly 10000. A
                // limit of 0 skips the loop and yields an empty array, not null.
                while (bytesWritten < lengthLimit &&
                        (len = bufferedInputStream.read(data)) >= 0){
                    byteArrayOutputStream.write(data, 0, Math.min(len, lengthLimit - bytesWritten));
                    bytesWritten += Math.min(len, lengthLimit - bytesWritten);
                }
            }
            // A read failure leaves result null, so callers get null instead of partial data.
            result = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if(byteArrayOutputStream != null) byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The archive source given at construction, whichever backend it has.
     */
    public AndroidFile getSrc(){
        return src;
    }
}
