/*
 * Models a backup's file list as Records and reads the old binary Manifest.mbdb into it. Its
 * static big-endian readers are also used by Keybag. Each Record carries the stored key bytes, and
 * through Keybag and EncryptionReader it can unwrap its file key and read its plain contents.
 * Records are found in the backup folder by the SHA-1 of "domain-path".
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tika.Tika;

/**
 * The file list of an iPhone backup: one Record for each file, folder or link, with its domain,
 * relative path, times, size and (in encrypted backups) its wrapped file key.
 */
public class MBDB {
	/**
	 * The live list: newRecord and makeTempRecord append to it, and getRecordList hands it out
	 * without copying.
	 */
	protected ArrayList<Record> _recordList = new ArrayList<Record>();

	public MBDB() {
	}

	/**
	 * Reads an old backup's Manifest.mbdb: after the "mbdb" header, one entry a file with its
	 * domain, path, link target, hash, key, mode, inode, owner, times, size, flags and
	 * properties.
	 */
	public MBDB(File mbdbFile) throws IOException {
		byte[] b = FileUtils.readFileToByteArray(mbdbFile);
		// A one-element array, so the readers can move the offset. Reading starts after the 6-byte
		// header.
		int[] off = {6};
		while (off[0] < b.length) {
			Record r = new Record(readString(b, off), readString(b, off));
			// Fields are read in file order, and every variable-length field starts with a 2-byte
			// length.
			r.linkTarget = readString(b, off);
			// Skips the stored hash.
			readBytes(b, off);
			byte[] key = readBytes(b, off);
			r.mode = readu16(b, off[0]);
			// Steps past the mode just read, then the inode and owner fields (8 + 4 + 4 bytes).
			off[0] += 2 + 8 + 4 + 4;
			r.time1 = readu32(b, off[0]);
			r.time2 = readu32(b, off[0] + 4);
			r.time3 = readu32(b, off[0] + 8);
			// The size is stored as two big-endian 32-bit halves. High 0 and low 4096 give 4096.
			r.size = readu32(b, off[0] + 12) << 32 | readu32(b, off[0] + 16);
			r.flags = (short) readu8(b, off[0] + 20);
			int properties = readu8(b, off[0] + 21);
			off[0] += 22;
			// Each property is a name and a value, hence two reads each.
			for (int i = 0; i < properties * 2; i++) {
				readBytes(b, off);
			}
			// Set last, after the record's other fields are read.
			r.setRawDecryptionKey(key);
			_recordList.add(r);
		}
	}

	private static byte[] readBytes(byte[] b, int[] off) {
		int length = readu16(b, off[0]);
		off[0] += 2;
		// A length of 0xFFFF marks a missing value, as with an empty link target.
		if (length == 0xFFFF) {
			return null;
		}
		byte[] value = new byte[length];
		System.arraycopy(b, off[0], value, 0, length);
		off[0] += length;
		return value;
	}

	private static String readString(byte[] b, int[] off) {
		byte[] value = readBytes(b, off);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	public ArrayList<Record> getRecordList() {
		return _recordList;
	}

	/**
	 * Makes a record for domain and path and adds it to this list.
	 */
	public Record newRecord(String domain, String path) {
		Record r = new Record(domain, path);
		_recordList.add(r);
		return r;
	}

	public static int readu8(byte[] b, int off) {
		return b[off] & 0xff;
	}

	/**
	 * Big-endian: bytes 01 02 give 258.
	 */
	public static int readu16(byte[] b, int off) {
		return (readu8(b, off) << 8) | readu8(b, off + 1);
	}

	/**
	 * Returned as a long, so values at or above 2^31 stay positive.
	 */
	public static long readu32(byte[] b, int off) {
		return ((long) readu16(b, off) << 16) | readu16(b, off + 2);
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Newest first, by the creation time (time3).
	 */
	public static class MBDBDateNewestComparator implements Comparator<Record> {
		public int compare(Record r1, Record r2) {
			// r2 first, so newer records sort ahead.
			return Long.compare(r2.time3, r1.time3);
		}
	}

	/**
	 * Tika is created only when MimeDetector is first used.
	 */
	private static class MimeDetector {
		static final Tika TIKA = new Tika();
	}

	public static class Record {
		public String domain;
		public String path;
		public String linkTarget;
		public int mode;
		/** Unix seconds: last modified, last status change, created. */
		public long time1, time2, time3;
		public long size;
		public short flags;
		public int protectionClass;
		/** The key as stored in the backup: 4 bytes of protection class (little-endian), then the wrapped key. */
		protected byte[] encryptionKey;

		public Record() {
		}

		public Record(String domain, String path) {
			this.domain = domain;
			this.path = path;
		}

		/**
		 * Where the file lies in the backup folder: old backups keep it under the SHA-1 of
		 * "domain-path".
		 */
		public String backupLocation() {
			// Both parts are joined as strings, so a null domain or path hashes as "null".
			return DigestUtils.sha1Hex(domain + "-" + path);
		}

		public boolean hasEncryptionKey() {
			// More than 4 bytes, so the class prefix is followed by a wrapped key.
			return encryptionKey != null && encryptionKey.length > 4;
		}

		public byte[] getRawDecryptionKey() {
			return encryptionKey;
		}

		public void setRawDecryptionKey(byte[] rawKey) {
			encryptionKey = rawKey;
			if (hasEncryptionKey()) {
				// Little-endian: the prefix 03 00 00 00 gives class 3.
				protectionClass = (int) (readu8(rawKey, 0) | readu8(rawKey, 1) << 8 | readu8(rawKey, 2) << 16 | readu8(rawKey, 3) << 24);
			}
		}

		private byte[] wrappedKey() {
			// Strips the 4-byte class prefix.
			byte[] wrapped = new byte[encryptionKey.length - 4];
			System.arraycopy(encryptionKey, 4, wrapped, 0, wrapped.length);
			return wrapped;
		}

		/**
		 * The file's AES key, or null when there is none or it can't be unwrapped.
		 */
		public byte[] getDecryptionKey(Keybag keybag) throws Keybag.InvalidPasswordException {
			if (keybag == null || !hasEncryptionKey()) {
				return null;
			}
			try {
				return keybag.unwrapKeyForClass(protectionClass, wrappedKey());
			} catch (Keybag.KeywrapException e) {
				// A key that does not unwrap becomes null. EncryptionReader then reports it as an
				// IOException.
				return null;
			}
		}

		public boolean verifyEncryptionKey(Keybag keybag) throws Keybag.InvalidPasswordException, Keybag.KeywrapException {
			// Unlike getDecryptionKey, this needs a non-null keybag and lets KeywrapException
			// through.
			return hasEncryptionKey() && keybag.unwrapKeyForClass(protectionClass, wrappedKey()) != null;
		}

		/**
		 * True when the file in the backup is stored as plain text: an encrypted copy is padded,
		 * so it is never exactly the file's size.
		 */
		public boolean isUnencryptedRaw(File backupFolder) {
			File f = Util.findRecordInBackup(backupFolder, this);
			// A missing file is never raw.
			return f != null && f.length() == size;
		}

		public boolean isBackedUpFile() {
			// Checks the file-type bits of mode for a regular file, so folders and links are
			// false.
			return (mode & 0xF000) == 0x8000;
		}

		public boolean isAppOrGroupDomain() {
			return getAppOrGroupDomain() != null;
		}

		/**
		 * The bundle id of an app, app group or app plug-in domain, else null.
		 */
		public String getAppOrGroupDomain() {
			if (domain == null) {
				return null;
			}
			// Checked in this order. A domain "AppDomain-x.y" gives "x.y".
			for (String prefix : new String[] {"AppDomainGroup-", "AppDomainPlugin-", "AppDomain-"}) {
				if (domain.startsWith(prefix)) {
					return domain.substring(prefix.length());
				}
			}
			return null;
		}

		public static String detectMimeTypeWithFile(File f) {
			return Util.getMimeType(f);
		}

		/**
		 * True when the file's contents, decrypted where needed, are an image or a video.
		 */
		public boolean hasValidMimeTypeWithBackupFolder(Keybag keybag, File backupFolder) {
			File f = Util.findRecordInBackup(backupFolder, this);
			if (f == null) {
				return false;
			}
			InputStream is = null;
			try {
				is = EncryptionReader.openEncryptedFileForRead(f, this, keybag);
				// Tika reads the first bytes of the stream and uses path as a name hint, so only
				// the start of the file is decrypted.
				String type = MimeDetector.TIKA.detect(is, path);
				return type != null && (type.startsWith("image/") || type.startsWith("video/"));
			} catch (Exception e) {
				// Any read or decrypt failure, such as a locked keybag, counts as not media.
				return false;
			} finally {
				IOUtils.closeQuietly(is);
			}
		}

		public String toString() {
			return domain + "-" + path;
		}
	}
}
