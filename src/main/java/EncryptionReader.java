/*
 * Gives the rest of the program a backup file's plain contents, whether or not the backup is
 * encrypted. fileKey picks the case. With no keybag or no stored key, the file is read or copied
 * as it lies. Otherwise the record's wrapped key is unwrapped through Keybag, and the bytes go
 * through AES-CBC. openEncryptedFileForRead decrypts lazily as a stream, and parsePlist builds on
 * it. decryptFile writes a whole decrypted copy.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * Reads files of a backup, decrypting them with the keybag when the backup is encrypted.
 */
public class EncryptionReader {

	/**
	 * The record's file key, or null when there is nothing to decrypt (no keybag or no key).
	 */
	private static byte[] fileKey(MBDB.Record r, Keybag keybag) throws IOException {
		// A record whose stored key is 4 bytes or shorter counts as unencrypted, so its bytes pass
		// through unchanged.
		if (keybag == null || !r.hasEncryptionKey()) {
			return null;
		}
		try {
			byte[] key = r.getDecryptionKey(keybag);
			// getDecryptionKey gives null when the keybag has no key for the record's protection
			// class or the unwrap check fails. Both become an IOException here, so callers never
			// get a null key for an encrypted record.
			if (key == null) {
				throw new IOException("Can't unwrap the key of " + r);
			}
			return key;
		} catch (Keybag.InvalidPasswordException e) {
			// The keybag was never unlocked, or its unlock failed.
			throw new IOException("Keybag is locked", e);
		}
	}

	/**
	 * The file's contents: decrypted as they are read when the record has a key, else as stored.
	 */
	public static InputStream openEncryptedFileForRead(File f, MBDB.Record r, Keybag keybag) throws IOException {
		byte[] key = fileKey(r, keybag);
		if (key == null) {
			return new FileInputStream(f);
		}
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV is 16 zero bytes, the same as in Keybag.AESDecrypt.
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			// Decryption happens as the caller reads, and the caller must close the stream.
			return new CipherInputStream(new BufferedInputStream(new FileInputStream(f)), c);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the file's plain contents to dest, cut to the record's size where that is set.
	 */
	public static void decryptFile(File src, MBDB.Record r, Keybag keybag, File dest) throws IOException, BadPaddingException {
		byte[] key = fileKey(r, keybag);
		if (key == null) {
			// Without a key, dest is a byte-for-byte copy.
			PDB.copyFile(src, dest);
			return;
		}
		try {
			Keybag.AESDecrypt(key, src, dest);
		} catch (Keybag.InvalidPasswordException e) {
			// A padding failure is how a wrong file key shows, since AESDecrypt reports it as
			// InvalidPasswordException.
			throw new BadPaddingException("Wrong key for " + r);
		}
		// A size of 0 is taken as unset and never truncates. For example, size 1000 and a
		// 1008-byte dest cut dest to 1000, while a shorter dest is left alone.
		if (r.size > 0 && dest.length() > r.size) {
			RandomAccessFile raf = new RandomAccessFile(dest, "rw");
			try {
				raf.setLength(r.size);
			} finally {
				raf.close();
			}
		}
	}

	/**
	 * The record's plist, decrypted where needed; null when the file is not in the backup.
	 */
	public static NSObject parsePlist(Keybag keybag, File backupFolder, MBDB.Record r) throws Exception {
		File f = Util.findRecordInBackup(backupFolder, r);
		if (f == null) {
			if(Main.DEBUG) System.out.println("No file for " + r);
			return null;
		}
		// Goes through the same null-key path, so a plist from an unencrypted backup is parsed
		// straight from disk.
		InputStream is = openEncryptedFileForRead(f, r, keybag);
		try {
			return PropertyListParser.parse(is);
		} finally {
			// Closed even when parsing throws.
			is.close();
		}
	}

	/**
	 * A record of mbdb for a file known only by domain, path and (in encrypted backups) raw key
	 * and flags.
	 */
	public static MBDB.Record makeTempRecord(String domain, String path, byte[] rawKey, Short flags, MBDB mbdb) {
		// newRecord also appends the record to mbdb's list, so it shows up in later scans of that
		// list.
		MBDB.Record r = mbdb.newRecord(domain, path);
		// A null or short rawKey leaves the record unencrypted.
		r.setRawDecryptionKey(rawKey);
		// Null flags keep the record's default of 0.
		if (flags != null) {
			r.flags = flags;
		}
		return r;
	}
}
