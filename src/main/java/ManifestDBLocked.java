/*
 * Builds a Manifest.db from the record list and writes it either plain or AES-encrypted with the
 * backup's manifest key. On an encrypted backup, unlock must run first: it unlocks the keybag and
 * unwraps the manifest key that writeDB encrypts with. getUsedIdents and addFakeRecord let callers
 * add records while skipping files whose inode is already listed. writeDB goes through
 * writeDBDecrypted, writing a temporary plain database and then encrypting it whole;
 * decryptDamaged goes the other way for files that no longer decrypt cleanly.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;

/**
 * A Manifest.db that is written anew, plain or encrypted with the backup's manifest key, as
 * encrypted backups keep it.
 */
public class ManifestDBLocked extends ManifestDB {
	/** The unwrapped key of Manifest.plist's ManifestKey; null for a plain backup. */
	protected byte[] manifestKey;

	public static boolean isEncrypted(File backupFolder) throws Exception {
		NSDictionary manifest = (NSDictionary) PropertyListParser.parse(new File(backupFolder, "Manifest.plist"));
		NSNumber encrypted = (NSNumber) manifest.get("IsEncrypted");
		// A missing IsEncrypted entry counts as a plain backup.
		return encrypted != null && encrypted.boolValue();
	}

	/**
	 * Reads backupFolder's Manifest.plist. For an encrypted backup it unlocks the keybag with
	 * password, keeps the manifest key (newer backups) and returns the keybag; for a plain one it returns null.
	 */
	public Keybag unlock(File backupFolder, String password) throws Exception {
		if (!isEncrypted(backupFolder)) {
			return null;
		}
		NSDictionary manifest = (NSDictionary) PropertyListParser.parse(new File(backupFolder, "Manifest.plist"));
		Keybag keybag = new Keybag(((NSData) manifest.get("BackupKeyBag")).bytes());
		keybag.unlock(password);
		if (manifest.get("ManifestKey") != null) {
			// The wrapped key is set on a blank record so that the record's own keybag unwrapping
			// yields the plain key; with no ManifestKey entry, manifestKey keeps its earlier
			// value.
			MBDB.Record manifestKeyRecord = new MBDB.Record();
			manifestKeyRecord.setRawDecryptionKey(((NSData) manifest.get("ManifestKey")).bytes());
			manifestKey = manifestKeyRecord.getDecryptionKey(keybag);
		}
		return keybag;
	}

	/**
	 * The inode numbers of the records already in this list.
	 */
	public HashSet<Long> getUsedIdents() {
		HashSet<Long> idents = new HashSet<Long>();
		for (MBDB.Record r : _recordList) {
			if (r instanceof ManifestDB.Record) {
				// Records read without a blob all have inode 0, so they share one ident.
				idents.add(((ManifestDB.Record) r).inode);
			}
		}
		return idents;
	}

	/**
	 * Adds r unless a record of the same file (inode) is already here, or always when addIfUsed.
	 */
	public void addFakeRecord(ManifestDB.Record r, HashSet<Long> usedIdents, boolean addIfUsed) {
		// The inode is added to usedIdents before addIfUsed is checked, so even a forced add marks
		// it as used; a record whose inode is already in the set is dropped unless addIfUsed is
		// true.
		if (usedIdents.add(r.inode) || addIfUsed) {
			_recordList.add(r);
		}
	}

	private static Cipher manifestCipher(int mode, byte[] key, String padding) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/" + padding);
		// The IV is sixteen zero bytes, so encryption and decryption here must both use it; the
		// key's length picks the AES key size.
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return cipher;
	}

	/**
	 * Decrypts a damaged encrypted Manifest.db: whole blocks only (the bytes past the last whole
	 * block are dropped), padding unchecked, so a cut or overwritten file still gives what can be read.
	 */
	public static void decryptDamaged(File encrypted, byte[] key, File out) throws IOException {
		byte[] data = Files.readAllBytes(encrypted.toPath());
		// Only whole 16-byte blocks are fed in, so a 1000-byte file gives 992 bytes; with
		// NoPadding, the last block's padding bytes stay in the output.
		try (InputStream in = new CipherInputStream(new ByteArrayInputStream(data, 0, data.length / 16 * 16), manifestCipher(Cipher.DECRYPT_MODE, key, "NoPadding"));
				OutputStream os = new FileOutputStream(out)) {
			IOUtils.copy(in, os);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Writes the records into a new database at toWriteTo, encrypted with manifestKey.
	 */
	public void writeDB(File toWriteTo, PrintStream repairLogPW) {
		try {
			// The plain database is first built in a temporary file, then read back through the
			// cipher.
			File plain = File.createTempFile("Manifest", ".db");
			writeDBDecrypted(plain, repairLogPW);
			// PKCS5 padding adds 1 to 16 bytes, so a 4096-byte database becomes 4112 encrypted
			// bytes.
			try (InputStream in = new FileInputStream(plain);
					OutputStream os = new CipherOutputStream(new FileOutputStream(toWriteTo), manifestCipher(Cipher.ENCRYPT_MODE, manifestKey, "PKCS5Padding"))) {
				IOUtils.copy(in, os);
			}
			plain.delete();
			repairLogPW.println("Encrypted " + toWriteTo);
		} catch (IOException | GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the records into a new plain database at toWriteTo, as Manifest.db's Files table.
	 */
	public void writeDBDecrypted(File toWriteTo, PrintStream repairLogPW) {
		// Any old file is deleted first so the CREATE TABLE statements below do not meet existing
		// tables.
		toWriteTo.delete();
		Connection conn = SqliteJDBC.connectToDB(toWriteTo);
		try {
			Statement stmt = conn.createStatement();
			stmt.execute("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
			stmt.execute("CREATE INDEX FilesDomainIdx ON Files(domain)");
			stmt.execute("CREATE INDEX FilesRelativePathIdx ON Files(relativePath)");
			stmt.execute("CREATE INDEX FilesFlagsIdx ON Files(flags)");
			// Properties is created empty.
			stmt.execute("CREATE TABLE Properties (key TEXT PRIMARY KEY, value BLOB)");
			stmt.close();
			// With auto-commit off, all the inserts form one transaction, which the commit after
			// the loop ends.
			conn.setAutoCommit(false);
			// A second record with the same fileID, the primary key, is skipped and executeUpdate
			// returns 0 for it, so written counts only stored rows while the log still lists every
			// record.
			PreparedStatement insert = conn.prepareStatement("INSERT OR IGNORE INTO Files (fileID, domain, relativePath, flags, file) VALUES (?, ?, ?, ?, ?)");
			int written = 0;
			for (MBDB.Record r : _recordList) {
				// Records of other kinds have no fileID or blob and are left out.
				if (!(r instanceof ManifestDB.Record)) {
					continue;
				}
				ManifestDB.Record mr = (ManifestDB.Record) r;
				insert.setString(1, mr.getFileID());
				insert.setString(2, mr.domain);
				insert.setString(3, mr.path);
				insert.setInt(4, mr.dbflags);
				insert.setBytes(5, mr.fileBlob);
				written += insert.executeUpdate();
				repairLogPW.println(mr.domain + " " + mr.path);
			}
			insert.close();
			conn.commit();
			repairLogPW.println("Wrote " + written + " records to " + toWriteTo);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}
	}
}
