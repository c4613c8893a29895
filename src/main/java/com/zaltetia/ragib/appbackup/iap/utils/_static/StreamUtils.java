/*
 * Static helpers that move bytes between plain files, storage-framework DocumentFiles, AndroidFile
 * objects, raw streams and zip entries. Most methods catch every exception, print its stack trace
 * and report failure as a null array or false, so callers check the return value rather than
 * handling exceptions; only the zip-writing helpers let exceptions reach the caller. The read and
 * write paths funnel into readStream, readStreamFully, writeToStream and copyFromStreamToStream,
 * whose flags decide who closes the stream. The recursive recCopy overloads walk a directory tree
 * and call the matching single-file copy for each file. Encrypted and decrypted copies are handed
 * to EncryptionManager.
 */
package com.zaltetia.ragib.appbackup.iap.utils._static;

import android.content.Context;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

/**
 * Has no fields, so calls share no state and can run independently, provided they do not touch the
 * same destination.
 */
public final class StreamUtils {
	/**
	 * @return --- Null on Error
	 * */
	public static byte[] readFile(@NonNull File src) {
		try {
			// readStream is told to close the buffered wrapper, which also closes the
			// FileInputStream; a missing or unreadable file makes the constructor throw, which
			// lands in the catch below.
			return readStream(new BufferedInputStream(new FileInputStream(src)), true);
		} catch(Exception err) {err.printStackTrace();}
		
		// Reached only when opening the stream threw; read failures inside readStream already
		// return null from there.
		return null;
	}
	
	/**
	 * @return --- Null on Error
	 * */
	public static byte[] readFile(@NonNull File src, @IntRange(from = 0) int bytesToRead) {
		try {
			// bytesToRead must not exceed the file length: a 10-byte file read with bytesToRead 16
			// makes readFully hit end of stream, and the call returns null rather than a short
			// array.
			return readStreamFully(new BufferedInputStream(new FileInputStream(src)), bytesToRead, true);
		} catch(Exception err) {err.printStackTrace();}
		
		return null;
	}
	
	/**
	 * @return --- Null on Error
	 * */
	public static byte[] readFile(@NonNull Context ctx, @NonNull DocumentFile src) {
		try {
			// The content resolver stream goes straight to readStream, which does its own 8 KB
			// chunking, so no buffered wrapper is added here.
			return readStream(ctx.getContentResolver().openInputStream(src.getUri()), true);
		} catch(Exception err) {err.printStackTrace();}
		
		return null;
	}
	
	/**
	 * @return --- Null on Error
	 * */
	public static byte[] readFile(@NonNull Context ctx, @NonNull DocumentFile src, @IntRange(from = 0) int bytesToRead) {
		try {
			// Reads exactly bytesToRead bytes from the start of the document; the rest of the
			// document is never read.
			return readStreamFully(new BufferedInputStream(ctx.getContentResolver().openInputStream(src.getUri())), bytesToRead, true);
		} catch(Exception err) {err.printStackTrace();}
		
		return null;
	}
	
	/**
	 * @return --- Null on Error
	 * */
	public static byte[] readFile(@NonNull AndroidFile src) {
		try {
			// The AndroidFile input stream is owned here and closed by readStream once the read is
			// done.
			return readStream(new BufferedInputStream(src.getInputStream()), true);
		} catch(Exception err) {err.printStackTrace();}
		
		return null;
	}
	
	/**
	 * @return --- Null on Error
	 * */
	public static byte[] readFile(@NonNull AndroidFile src, @IntRange(from = 0) int bytesToRead) {
		try {
			return readStreamFully(new BufferedInputStream(src.getInputStream()), bytesToRead, true);
		} catch(Exception err) {err.printStackTrace();}
		
		return null;
	}
	
	/**
	 * @return --- Null on Error
	 * */
	public static byte[] readStream(@NonNull InputStream src, boolean closeWhenDone) {
		// Declared outside the try so the finally block can close it on both the success and the
		// failure path.
		ByteArrayOutputStream baos = null;
		try {
			// Chunk size only affects how many read calls are made, not the result.
			byte[] buff = new byte[8 * 1024]; // 8kb bytes.
			int size = 0;
			
			// Starts with zero capacity and grows as chunks arrive, so an empty stream yields a
			// zero-length array, not null.
			baos = new ByteArrayOutputStream(0);
			while((size = src.read(buff)) >= 0) baos.write(buff, 0, size);
			
			// The copy is made inside the try, before finally closes the buffer and possibly the
			// source.
			return baos.toByteArray();
		} catch(Exception err) {err.printStackTrace();}
		finally {
			// Closing a ByteArrayOutputStream has no effect on the array already returned.
			if(baos != null) {
				try {baos.close();}
				catch(Exception err) {err.printStackTrace();}
			}
			
			// When closeWhenDone is false the caller keeps ownership of src and its position is
			// left at end of stream.
			if(closeWhenDone) {
				try {src.close();}
				catch(Exception err) {err.printStackTrace();}
			}
		}
		
		// Only reached when a read or write threw; the partial data collected so far is discarded.
		return null;
	}
	
	/**
	 * @return --- Null on Error
	 * */
	public static byte[] readStreamFully(@NonNull InputStream src, @IntRange(from = 0) int bytesToRead, boolean closeWhenDone) {
		// Kept outside the try so the finally block can close it, which also closes src.
		DataInputStream dis = null;
		try {
			// DataInputStream supplies readFully, which keeps reading until the whole range is
			// filled instead of returning after one partial read.
			dis = new DataInputStream(src);
			// A negative bytesToRead throws NegativeArraySizeException here, which the catch turns
			// into a null result; zero yields an empty array without reading.
			byte[] bytes = new byte[bytesToRead];
			// Throws EOFException if the stream ends early, so a non-null result always has
			// exactly bytesToRead bytes.
			dis.readFully(bytes, 0, bytesToRead);
			
			return bytes;
		} catch(Exception err) {err.printStackTrace();}
		finally {
			// With closeWhenDone false the wrapper is simply dropped; it holds no buffer of its
			// own, so no bytes are lost to the caller.
			if(closeWhenDone && dis != null) {
				try {dis.close();}
				catch(Exception err) {err.printStackTrace();}
			}
		}
		
		return null;
	}
	
	/**
	 * @return --- Whether written successfully.
	 * */
	public static boolean writeToFile(@NonNull File dest, @NonNull byte[] data, boolean append) {
		// The FileOutputStream constructor creates the file if needed; with append false existing
		// content is replaced, with append true the data goes after it.
		try {return writeToStream(new BufferedOutputStream(new FileOutputStream(dest, append)), data, true);}
		catch(Exception err) {err.printStackTrace(); return false;}
	}
	
	/**
	 * @return --- Whether written successfully.
	 * */
	public static boolean writeToFile(@NonNull Context ctx, @NonNull DocumentFile dest, @NonNull byte[] data, boolean append) {
		// Mode "wa" asks the provider to append and "w" to write; writeToStream closes the
		// resolver stream through its wrappers.
		try {return writeToStream(new BufferedOutputStream(ctx.getContentResolver().openOutputStream(dest.getUri(), append ? "wa" : "w")), data, true);}
		catch(Exception err) {err.printStackTrace(); return false;}
	}
	
	/**
	 * @return --- Whether written successfully.
	 * */
	public static boolean writeToFile(@NonNull AndroidFile dest, @NonNull byte[] data, boolean append) {
		// Uses the same "wa" and "w" mode strings as the DocumentFile overload, leaving their
		// meaning to AndroidFile.getOutputStream.
		try {return writeToStream(new BufferedOutputStream(dest.getOutputStream(append ? "wa" : "w")), data, true);}
		catch(Exception err) {err.printStackTrace();}
		
		return false;
	}
	
	/**
	 * @return --- Whether written successfully.
	 * */
	public static boolean writeToStream(@NonNull OutputStream dest, @NonNull byte[] data, boolean closeWhenDone) {
		// A further buffered layer is added even when dest is already buffered; flush below pushes
		// both layers through.
		BufferedOutputStream dos = null;
		try {
			// Wrapping does not take ownership by itself; only the close in finally, when
			// closeWhenDone is set, closes dest.
			dos = new BufferedOutputStream(dest);
			dos.write(data, 0, data.length);
			// Flushing here matters when closeWhenDone is false, since otherwise the bytes could
			// stay in this wrapper, which is then discarded.
			dos.flush();
			
			return true;
		} catch(Exception err) {err.printStackTrace();}
		finally {
			// Closing the wrapper closes dest as well, so callers passing true must not use dest
			// afterwards.
			if(closeWhenDone && dos != null) {
				try {dos.close();}
				catch(Exception err) {err.printStackTrace();}
			}
		}
		
		return false;
	}
	
	/**
	 * @return --- Whether copied successfully.
	 * */
	public static boolean copyFF(@NonNull File src, @NonNull File dest) {
		// Both streams start as null so the finally block can tell which of them were actually
		// opened before a failure.
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			// If the output below fails to open, this input is already open and only the finally
			// block closes it.
			bis = new BufferedInputStream(new FileInputStream(src));
			// FileOutputStream without an append flag replaces any existing content of dest.
			bos = new BufferedOutputStream(new FileOutputStream(dest));
			
			// copyFromStreamToStream closes both streams itself; the finally block below then
			// closes them again, which has no further effect on already-closed streams.
			return copyFromStreamToStream(bis, bos, true, true);
		} catch(Exception err) {err.printStackTrace();}
		finally {
			// The output is closed first so its buffered bytes are flushed before the input is
			// released.
			if(bos != null) {
				try {bos.close();}
				catch(Exception err) {err.printStackTrace();}
			}
			
			if(bis != null) {
				try {bis.close();}
				catch(Exception err) {err.printStackTrace();}
			}
		}
		
		// Reached when either stream failed to open or the copy threw before returning.
		return false;
	}
	
	/**
	 * @return --- Whether copied successfully.
	 * */
	public static boolean copyFD(@NonNull Context ctx, @NonNull File src, @NonNull DocumentFile dest) {
		// Same open, copy and close order as the file-to-file copy, with the output opened through
		// the content resolver.
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			bis = new BufferedInputStream(new FileInputStream(src));
			// openOutputStream without a mode uses the resolver's default write mode for the
			// document.
			bos = new BufferedOutputStream(ctx.getContentResolver().openOutputStream(dest.getUri()));
			
			return copyFromStreamToStream(bis, bos, true, true);
		} catch(Exception err) {err.printStackTrace();}
		finally {
			if(bos != null) {
				try {bos.close();}
				catch(Exception err) {err.printStackTrace();}
			}
			
			if(bis != null) {
				try {bis.close();}
				catch(Exception err) {err.printStackTrace();}
			}
		}
		
		return false;
	}
	
	/**
	 * @return --- Whether copied successfully.
	 * */
	public static boolean copyDF(@NonNull Context ctx, @NonNull DocumentFile src, @NonNull File dest) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			// The input comes from the document URI and the output is a plain file that is
			// overwritten.
			bis = new BufferedInputStream(ctx.getContentResolver().openInputStream(src.getUri()));
			bos = new BufferedOutputStream(new FileOutputStream(dest));
			
			return copyFromStreamToStream(bis, bos, true, true);
		} catch(Exception err) {err.printStackTrace();}
		finally {
			if(bos != null) {
				try {bos.close();}
				catch(Exception err) {err.printStackTrace();}
			}
			
			if(bis != null) {
				try {bis.close();}
				catch(Exception err) {err.printStackTrace();}
			}
		}
		
		return false;
	}
	
	/**
	 * @return --- Whether copied successfully.
	 * */
	public static boolean copyDD(@NonNull Context ctx, @NonNull DocumentFile src, @NonNull DocumentFile dest) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			bis = new BufferedInputStream(ctx.getContentResolver().openInputStream(src.getUri()));
			// Both ends go through the same content resolver, so source and destination may belong
			// to different providers.
			bos = new BufferedOutputStream(ctx.getContentResolver().openOutputStream(dest.getUri()));
			
			return copyFromStreamToStream(bis, bos, true, true);
		} catch(Exception err) {err.printStackTrace();}
		finally {
			if(bos != null) {
				try {bos.close();}
				catch(Exception err) {err.printStackTrace();}
			}
			
			if(bis != null) {
				try {bis.close();}
				catch(Exception err) {err.printStackTrace();}
			}
		}
		
		return false;
	}
	
	/**
	 * @return --- Whether copied successfully.
	 * */
	public static boolean copySF(@NonNull InputStream src, @NonNull File dest) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			// src belongs to the caller but is closed here, both through copyFromStreamToStream
			// and the finally block.
			bis = new BufferedInputStream(src);
			bos = new BufferedOutputStream(new FileOutputStream(dest));
			
			return copyFromStreamToStream(bis, bos, true, true);
		} catch(Exception err) {err.printStackTrace();}
		finally {
			if(bos != null) {
				try {bos.close();}
				catch(Exception err) {err.printStackTrace();}
			}
			
			if(bis != null) {
				try {bis.close();}
				catch(Exception err) {err.printStackTrace();}
			}
		}
		
		return false;
	}
	
	/**
	 * @return --- Whether copied successfully.
	 * */
	public static boolean copySD(@NonNull Context ctx, @NonNull InputStream src, @NonNull DocumentFile dest) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			bis = new BufferedInputStream(src);
			// The caller's stream is consumed and closed; the document receives it through the
			// resolver's default write mode.
			bos = new BufferedOutputStream(ctx.getContentResolver().openOutputStream(dest.getUri()));
			
			return copyFromStreamToStream(bis, bos, true, true);
		} catch(Exception err) {err.printStackTrace();}
		finally {
			if(bos != null) {
				try {bos.close();}
				catch(Exception err) {err.printStackTrace();}
			}
			
			if(bis != null) {
				try {bis.close();}
				catch(Exception err) {err.printStackTrace();}
			}
		}
		
		return false;
	}
	
	/**
	  @return --- Whether written successfully. */
	public static boolean copyFF(@NonNull File src, @NonNull File dest, @NonNull EncryptionManager.Encryptor encryptor,
				@IntRange(from = 0) final int chunkSize, boolean append)
	{ return encryptor.storeEncryptedFile(src, dest, chunkSize, append); }
	
	/**
	  @return --- Whether written successfully. */
	public static boolean copyFD(@NonNull Context ctx, @NonNull File src, @NonNull DocumentFile dest, @NonNull EncryptionManager.Encryptor encryptor,
				@IntRange(from = 0) final int chunkSize, boolean append)
	{ return encryptor.storeEncryptedFile(ctx, src, dest, chunkSize, append); }
	
	/**
	  @return --- Whether written successfully. */
	public static boolean copyDF(@NonNull Context ctx, @NonNull DocumentFile src, @NonNull File dest, @NonNull EncryptionManager.Encryptor encryptor,
				@IntRange(from = 0) final int chunkSize, boolean append)
	{ return encryptor.storeEncryptedFile(ctx, src, dest, chunkSize, append); }
	
	/**
	  @return --- Whether written successfully. */
	public static boolean copyDD(@NonNull Context ctx, @NonNull DocumentFile src, @NonNull DocumentFile dest, @NonNull EncryptionManager.Encryptor encryptor,
				@IntRange(from = 0) final int chunkSize, boolean append)
	{ return encryptor.storeEncryptedFile(ctx, src, dest, chunkSize, append); }
	
	/**
	  @return --- Whether written successfully. */
	public static boolean copyFF(@NonNull File src, @NonNull File dest, @NonNull EncryptionManager.Decryptor decryptor, boolean append)
	{ return decryptor.storeDecryptedFile(src, dest, append); }
	
	/**
	  @return --- Whether written successfully. */
	public static boolean copyFD(@NonNull Context ctx, @NonNull File src, @NonNull DocumentFile dest, @NonNull EncryptionManager.Decryptor decryptor, boolean append)
	{ return decryptor.storeDecryptedFile(ctx, src, dest, append); }
	
	/**
	  @return --- Whether written successfully. */
	public static boolean copyDF(@NonNull Context ctx, @NonNull DocumentFile src, @NonNull File dest, @NonNull EncryptionManager.Decryptor decryptor, boolean append)
	{ return decryptor.storeDecryptedFile(ctx, src, dest, append); }
	
	/**
	  @return --- Whether written successfully. */
	public static boolean copyDD(@NonNull Context ctx, @NonNull DocumentFile src, @NonNull DocumentFile dest, @NonNull EncryptionManager.Decryptor decryptor, boolean append)
	{ return decryptor.storeDecryptedFile(ctx, src, dest, append); }
	
	/**
	  @return --- Fully written or not. */
	public static boolean copyFromStreamToStream(@NonNull InputStream src, @NonNull OutputStream dest, boolean closeSrc, boolean closeDest) {
		// Returns true only after the source reports end of stream; any read or write exception
		// returns false after closing per the flags.
		try {
			
			// 8192 bytes, the same 8 KB chunk used by the read helpers.
			byte[] buff = new byte[8192];
			int size = 0;
			while((size = src.read(buff)) >= 0) dest.write(buff, 0, size);
			
			// dest is not flushed here; buffered bytes reach their target only when closeDest is
			// true or the caller flushes.
			return true;
		} catch(Exception err) {err.printStackTrace();}
		finally {
			// Each stream is closed in its own try, so a failing source close still lets the
			// destination close run.
			if(closeSrc) {
				try {src.close();}
				catch(Exception err) {err.printStackTrace();}
			}
			
			if(closeDest) {
				try {dest.close();}
				catch(Exception err) {err.printStackTrace();}
			}
		}
		
		return false;
	}
	
	/**
	 * Rebuilds the directory structure of src under destParent and copies files only where a
	 * same-named file already exists in the destination; source files are deleted after a
	 * successful copy when removeSrc is set, but source directories are never deleted.
	 */
	public static void recCopy(@NonNull File src, @NonNull File destParent, boolean removeSrc) {
		if(src.isDirectory()) {
			// For src /a/b and destParent /x this is /x/b, and the children of /a/b are then
			// placed inside /x/b.
			File parent = new File(destParent, src.getName());
			// mkdir creates only one level, so destParent must already exist; if it cannot be
			// created the whole subtree is skipped.
			if(parent.exists() || parent.mkdir()) {
				// listFiles returns null on an I/O error, which the loop condition treats as an
				// empty directory.
				File[] lst = src.listFiles();
				for(int i = 0; lst != null && i < lst.length; ++i)
					recCopy(lst[i], parent, removeSrc);
			}
		}
		else {
			// This is a file; it is only copied over an existing destination.
			
			File dest = new File(destParent, src.getName());
			// A file with no existing counterpart in the destination is skipped, and its source
			// stays in place.
			if(dest.exists()) {
				boolean copied = copyFF(src, dest);
				
				// Deletion waits for a successful copy, so a failed copy leaves the source intact.
				if(removeSrc && copied) src.delete();
			}
		}
	}
	
	// DF
	public static void recCopy(@NonNull Context ctx, @NonNull DocumentFile src, @NonNull File destParent, boolean removeSrc) {
		// Same walk as the file overload, with a DocumentFile source and a plain-file destination
		// tree.
		if(src.isDirectory()) {
			File parent;
			// DocumentFile.getName may return null, and new File with a null child throws
			// NullPointerException; the catch skips this subtree.
			try {parent = new File(destParent, src.getName());}
			catch(Exception err) {err.printStackTrace(); return;}
			
			if(parent.exists() || parent.mkdir()) {
				// Each child recurses with the same Context, so the whole tree is read through one
				// content resolver.
				DocumentFile[] lst = src.listFiles();
				for(int i = 0; i < lst.length; ++i)
					recCopy(ctx, lst[i], parent, removeSrc);
			}
		}
		else {
			// This is a file; it is only copied over an existing destination.
			
			File dest;
			// A null name ends this branch early, before any exists check or copy.
			try {dest = new File(destParent, src.getName());}
			catch(Exception err) {err.printStackTrace(); return;}
			
			if(dest.exists()) {
				boolean copied = copyDF(ctx, src, dest);
				
				// Deletes the source document only after copyDF reported success.
				if(removeSrc && copied) src.delete();
			}
		}
	}
	
	// FD
	public static void recCopy(@NonNull Context ctx, @NonNull File src, @NonNull DocumentFile destParent, boolean removeSrc) {
		// Unlike the plain-file walks, this one creates any missing destination directories and
		// files instead of skipping them.
		if(src.isDirectory()) {
			// findFile looks the child up by display name inside destParent.
			DocumentFile parent = destParent.findFile(src.getName());
			// A missing or non-existing match is replaced by a newly created directory, which may
			// be null if the provider refuses.
			if(parent == null || !parent.exists()) parent = destParent.createDirectory(src.getName());
			// If no usable directory results, the subtree is skipped and nothing is deleted.
			if(parent != null && parent.exists()) {
				File[] lst = src.listFiles();
				for(int i = 0; lst != null && i < lst.length; ++i)
					recCopy(ctx, lst[i], parent, removeSrc);
			}
		}
		else {
			// This is a file.
			
			DocumentFile dest = destParent.findFile(src.getName());
			// A missing file is created with a generic binary MIME type; an existing one is reused
			// and overwritten by the copy.
			if(dest == null) dest = destParent.createFile("application/octet-stream", src.getName());
			if(dest != null && dest.exists()) {
				// copyFD opens the document in the resolver's default write mode, so existing
				// content is replaced.
				boolean copied = copyFD(ctx, src, dest);
				
				if(removeSrc && copied) src.delete();
			}
		}
	}
	
	// Crypto.
	
	public static void recCopy(@NonNull File src, @NonNull File destParent, @NonNull EncryptionManager.Encryptor encryptor,
			@IntRange(from = 0) int chunkSize, boolean append, boolean removeSrc) {
		// Same tree walk as the plain recCopy, but each file goes through the encryptor with the
		// given chunk size and append flag.
		if(src.isDirectory()) {
			File parent = new File(destParent, src.getName());
			if(parent.exists() || parent.mkdir()) {
				File[] lst = src.listFiles();
				for(int i = 0; lst != null && i < lst.length; ++i)
					recCopy(lst[i], parent, encryptor, chunkSize, append, removeSrc);
			}
		}
		else {
			// This is a file; it is only copied over an existing destination.
			
			File dest = new File(destParent, src.getName());
			if(dest.exists()) {
				// The encrypted copy's success decides whether the source file is deleted.
				boolean copied = copyFF(src, dest, encryptor, chunkSize, append);
				
				if(removeSrc && copied) src.delete();
			}
		}
	}
	
	// DF
	public static void recCopy(@NonNull Context ctx, @NonNull DocumentFile src, @NonNull File destParent, @NonNull EncryptionManager.Encryptor encryptor,
			@IntRange(from = 0) int chunkSize,boolean append, boolean removeSrc) {
		// Document-to-file walk with encryption; a null child name again aborts only that branch.
		if(src.isDirectory()) {
			File parent;
			try {parent = new File(destParent, src.getName());}
			catch(Exception err) {err.printStackTrace(); return;}
			
			if(parent.exists() || parent.mkdir()) {
				DocumentFile[] lst = src.listFiles();
				for(int i = 0; i < lst.length; ++i)
					recCopy(ctx, lst[i], parent, encryptor, chunkSize, append, removeSrc);
			}
		}
		else {
			// This is a file; it is only copied over an existing destination.
			
			File dest;
			try {dest = new File(destParent, src.getName());}
			catch(Exception err) {err.printStackTrace(); return;}
			
			if(dest.exists()) {
				// Passes chunkSize and append through unchanged to the encryptor.
				boolean copied = copyDF(ctx, src, dest, encryptor, chunkSize, append);
				
				if(removeSrc && copied) src.delete();
			}
		}
	}
	
	// FD
	public static void recCopy(@NonNull Context ctx, @NonNull File src, @NonNull DocumentFile destParent, @NonNull EncryptionManager.Encryptor encryptor,
			@IntRange(from = 0) int chunkSize, boolean append, boolean removeSrc) {
		// Creates missing destination directories and files like the unencrypted file-to-document
		// walk, then encrypts into them.
		if(src.isDirectory()) {
			DocumentFile parent = destParent.findFile(src.getName());
			if(parent == null || !parent.exists()) parent = destParent.createDirectory(src.getName());
			if(parent != null && parent.exists()) {
				File[] lst = src.listFiles();
				for(int i = 0; lst != null && i < lst.length; ++i)
					recCopy(ctx, lst[i], parent, encryptor, chunkSize, append, removeSrc);
			}
		}
		else {
			// This is a file.
			
			DocumentFile dest = destParent.findFile(src.getName());
			// The created file gets a generic binary MIME type regardless of the encrypted
			// content.
			if(dest == null) dest = destParent.createFile("application/octet-stream", src.getName());
			if(dest != null && dest.exists()) {
				boolean copied = copyFD(ctx, src, dest, encryptor, chunkSize, append);
				
				if(removeSrc && copied) src.delete();
			}
		}
	}
	
	// Decrypting.
	
	public static void recCopy(@NonNull File src, @NonNull File destParent, @NonNull EncryptionManager.Decryptor decryptor,
			boolean append, boolean removeSrc) {
		// Mirror of the encrypting walk using a decryptor, which takes no chunk size.
		if(src.isDirectory()) {
			File parent = new File(destParent, src.getName());
			if(parent.exists() || parent.mkdir()) {
				File[] lst = src.listFiles();
				for(int i = 0; lst != null && i < lst.length; ++i)
					recCopy(lst[i], parent, decryptor, append, removeSrc);
			}
		}
		else {
			// This is a file; it is only copied over an existing destination.
			
			File dest = new File(destParent, src.getName());
			if(dest.exists()) {
				boolean copied = copyFF(src, dest, decryptor, append);
				
				if(removeSrc && copied) src.delete();
			}
		}
	}
	
	// DF
	public static void recCopy(@NonNull Context ctx, @NonNull DocumentFile src, @NonNull File destParent, @NonNull EncryptionManager.Decryptor decryptor,
			boolean append, boolean removeSrc) {
		// Document-to-file decrypting walk; directories are created under destParent and only
		// existing destination files are written.
		if(src.isDirectory()) {
			File parent;
			try {parent = new File(destParent, src.getName());}
			catch(Exception err) {err.printStackTrace(); return;}
			
			if(parent.exists() || parent.mkdir()) {
				DocumentFile[] lst = src.listFiles();
				for(int i = 0; i < lst.length; ++i)
					recCopy(ctx, lst[i], parent, decryptor, append, removeSrc);
			}
		}
		else {
			// This is a file; it is only copied over an existing destination.
			
			File dest;
			try {dest = new File(destParent, src.getName());}
			catch(Exception err) {err.printStackTrace(); return;}
			
			if(dest.exists()) {
				boolean copied = copyDF(ctx, src, dest, decryptor, append);
				
				if(removeSrc && copied) src.delete();
			}
		}
	}
	
	// FD
	public static void recCopy(@NonNull Context ctx, @NonNull File src, @NonNull DocumentFile destParent, @NonNull EncryptionManager.Decryptor decryptor,
			boolean append, boolean removeSrc) {
		// File-to-document decrypting walk that creates missing directories and files before
		// decrypting into them.
		if(src.isDirectory()) {
			DocumentFile parent = destParent.findFile(src.getName());
			if(parent == null || !parent.exists()) parent = destParent.createDirectory(src.getName());
			if(parent != null && parent.exists()) {
				File[] lst = src.listFiles();
				for(int i = 0; lst != null && i < lst.length; ++i)
					recCopy(ctx, lst[i], parent, decryptor, append, removeSrc);
			}
		}
		else {
			// This is a file.
			
			DocumentFile dest = destParent.findFile(src.getName());
			if(dest == null) dest = destParent.createFile("application/octet-stream", src.getName());
			if(dest != null && dest.exists()) {
				boolean copied = copyFD(ctx, src, dest, decryptor, append);
				
				if(removeSrc && copied) src.delete();
			}
		}
	}
	
	// Zip functionalities.
	public static void writeZipEntry(@NonNull ZipOutputStream os, @NonNull String name, @NonNull byte[] bytes)
			throws Exception
	{
		// An entry must be opened before writing and closed before the next one starts; here the
		// whole array becomes one entry's content.
		os.putNextEntry(new ZipEntry(name));
		os.write(bytes);
		// Exceptions from any of these steps are not caught and reach the caller, who owns the
		// ZipOutputStream.
		os.closeEntry();
	}
	
	/**
	 * Writes one entry whose content CatCopyUtil reads from the file's absolute path, encrypting
	 * when enc is non-null; size and skipLast are forwarded unchanged.
	 */
	public static void writeZipEntry(@NonNull ZipOutputStream os, @NonNull String name, @NonNull File src,
			@Nullable EncryptionManager.Encryptor enc, long size, boolean skipLast)
			throws Exception
	{
		// The entry is opened before CatCopyUtil writes into os, so its output becomes this
		// entry's data.
		os.putNextEntry(new ZipEntry(name));
		
		// The choice between the two CatCopyUtil overloads depends only on whether an encryptor
		// was supplied.
		if(enc != null) CatCopyUtil.copyFromSrc(src.getAbsolutePath(), os, enc, size, skipLast);
		else CatCopyUtil.copyFromSrc(src.getAbsolutePath(), os, size, skipLast);
		
		os.closeEntry();
	}
	
	/**
	 * Same as the File overload, but the source path comes from AndroidFile.getPath.
	 */
	public static void writeZipEntry(@NonNull ZipOutputStream os, @NonNull String name, @NonNull AndroidFile src,
			@Nullable EncryptionManager.Encryptor enc, long size, boolean skipLast)
			throws Exception
	{
		os.putNextEntry(new ZipEntry(name));
		
		// getPath is passed as is; unlike the File overload no absolute path is computed here.
		if(enc != null) CatCopyUtil.copyFromSrc(src.getPath(), os, enc, size, skipLast);
		else CatCopyUtil.copyFromSrc(src.getPath(), os, size, skipLast);
		
		os.closeEntry();
	}
	
	/**
	 * @return --- Whether written successfully.
	 * @b Will Close the streams.
	 * */
	public static boolean extractEntry(@NonNull Context ctx, @NonNull AndroidZip zip, @NonNull String name,
			@NonNull AndroidFile dest)
	{
		// Both streams are closed in finally, output first so buffered bytes are written out.
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			bis = new BufferedInputStream(zip.getInputStream(name));
			// The AndroidFile is opened in "rw" mode before any entry data is read.
			bos = new BufferedOutputStream(dest.getOutputStream("rw"));
			
			byte[] buff = new byte[8 * 1024];
			int size = 0;
			while((size = bis.read(buff)) >= 0) bos.write(buff, 0, size);
			
			return true;
		} catch(Exception err) {err.printStackTrace();}
		finally {
			if(bos != null) {
				try {bos.close();}
				catch(Exception err) {err.printStackTrace();}
			}
			
			if(bis != null) {
				try {bis.close();}
				catch(Exception err) {err.printStackTrace();}
			}
		}
		
		return false;
	}
	
	/**
	 * @return --- Whether written successfully.
	 * @b Will Close the streams.
	 * */
	public static boolean extractEntry(@NonNull Context ctx, @NonNull AndroidZip zip, @NonNull String name,
			@NonNull AndroidFile dest, @NonNull EncryptionManager.Decryptor decryptor)
	{
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			bis = new BufferedInputStream(zip.getInputStream(name));
			bos = new BufferedOutputStream(dest.getOutputStream("rw"));
			
			// One cipher instance serves the whole entry, so the update calls must see the chunks
			// in stream order.
			Cipher cipher = decryptor.getInitializedCipherForDecryption();
			byte[] buff = new byte[8 * 1024];
			int size = 0;
			while((size = bis.read(buff)) >= 0) {
				// Only the bytes actually read are passed: a 20000-byte entry arrives as 8192,
				// 8192 and 3616 bytes, and copying just the first size bytes keeps stale buffer
				// bytes out of the last update.
				byte[] tmp = decryptor.update(cipher, Arrays.copyOf(buff, size));
				
				// An update may yield nothing, so check before writing.
				if(tmp != null) bos.write(tmp);
			}
			
			// Write whatever the final step of the cipher yields.
			byte[] tmp = decryptor.finish(cipher);
			// If finish throws, the catch returns false but output written by earlier updates
			// stays in dest.
			if(tmp != null) bos.write(tmp);
			
			return true;
		} catch(Exception err) {err.printStackTrace();}
		finally {
			if(bos != null) {
				try {bos.close();}
				catch(Exception err) {err.printStackTrace();}
			}
			
			if(bis != null) {
				try {bis.close();}
				catch(Exception err) {err.printStackTrace();}
			}
		}
		
		return false;
	}
	
	/**
	 * Extraction to a plain file is handed to CatCopyUtil with the absolute path and append flag;
	 * its result is returned directly.
	 */
	public static boolean extractEntry(@NonNull Context ctx, @NonNull AndroidZip zip, @NonNull String name,
			@NonNull File dest, boolean append)
	{
		try {
			// The buffered entry stream is passed to CatCopyUtil, and no close happens here.
			return CatCopyUtil.copyToDest(new BufferedInputStream(zip.getInputStream(name)),
					dest.getAbsolutePath(), append);
		} catch(Exception err) {err.printStackTrace();}
		
		return false;
	}
	
	/**
	 * Same as the previous overload, with the decryptor passed along so CatCopyUtil decrypts while
	 * writing.
	 */
	public static boolean extractEntry(@NonNull Context ctx, @NonNull AndroidZip zip, @NonNull String name,
			@NonNull File dest, @NonNull EncryptionManager.Decryptor decryptor, boolean append)
	{
		try {
			return CatCopyUtil.copyToDest(new BufferedInputStream(zip.getInputStream(name)),
					dest.getAbsolutePath(), decryptor, append);
		} catch(Exception err) {err.printStackTrace();}
		
		return false;
	}
	
	/**
	 * @return --- Whether written successfully.
	 * @b Will Close the streams.
	 * */
	public static boolean extractEntry(@NonNull Context ctx, @NonNull AndroidZip zip, @NonNull String name,
			@NonNull DocumentFile dest)
	{
		// Plain copy of one entry into a document, closing both streams in finally.
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			bis = new BufferedInputStream(zip.getInputStream(name));
			// openOutputStream without a mode uses the resolver's default write mode for the
			// document.
			bos = new BufferedOutputStream(ctx.getContentResolver().openOutputStream(dest.getUri()));
			
			byte[] buff = new byte[8 * 1024];
			int size = 0;
			while((size = bis.read(buff)) >= 0) bos.write(buff, 0, size);
			
			return true;
		} catch(Exception err) {err.printStackTrace();}
		finally {
			if(bos != null) {
				try {bos.close();}
				catch(Exception err) {err.printStackTrace();}
			}
			
			if(bis != null) {
				try {bis.close();}
				catch(Exception err) {err.printStackTrace();}
			}
		}
		
		return false;
	}
	
	/**
	 * @return --- Whether written successfully.
	 * @b Will Close the streams.
	 * */
	public static boolean extractEntry(@NonNull Context ctx, @NonNull AndroidZip zip, @NonNull String name,
			@NonNull DocumentFile dest, @NonNull EncryptionManager.Decryptor decryptor)
	{
		// Decrypting copy of one entry into a document through the content resolver.
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			bis = new BufferedInputStream(zip.getInputStream(name));
			bos = new BufferedOutputStream(ctx.getContentResolver().openOutputStream(dest.getUri()));
			
			// Cipher setup happens after both streams opened, so a setup failure still closes them
			// in finally.
			Cipher cipher = decryptor.getInitializedCipherForDecryption();
			byte[] buff = new byte[8 * 1024];
			int size = 0;
			while((size = bis.read(buff)) >= 0) {
				// Arrays.copyOf trims the buffer to the bytes read, as in the AndroidFile variant.
				byte[] tmp = decryptor.update(cipher, Arrays.copyOf(buff, size));
				
				// An update may yield nothing, so check before writing.
				if(tmp != null) bos.write(tmp);
			}
			
			// Write whatever the final step of the cipher yields.
			byte[] tmp = decryptor.finish(cipher);
			// The final cipher block is written after the loop; without it the end of the
			// decrypted data would be missing.
			if(tmp != null) bos.write(tmp);
			
			return true;
		} catch(Exception err) {err.printStackTrace();}
		finally {
			if(bos != null) {
				try {bos.close();}
				catch(Exception err) {err.printStackTrace();}
			}
			
			if(bis != null) {
				try {bis.close();}
				catch(Exception err) {err.printStackTrace();}
			}
		}
		
		// Reached when opening, reading, decrypting or writing threw; the document may already
		// hold partial output.
		return false;
	}
}
