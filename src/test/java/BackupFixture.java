/*
 * Builds an iPhone-style backup folder on disk for tests, from files queued with addFile and
 * written out by one call to write. write saves Info.plist, then Manifest.plist, then a SQLite
 * Manifest.db with one Files row per queued file, and stores each file's bytes under a name hashed
 * from its domain and path. With a password, keybag must run before rawKey, because keybag fills
 * classKeys and rawKey uses those keys to wrap the ManifestKey and every per-file key. The
 * encrypted database is first built in a temporary file, and only its encrypted copy is written
 * into the folder.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * Writes an iPhone backup folder the way iTunes/Finder does: Info.plist, Manifest.plist,
 * Manifest.db and each file at fileID[0:2]/fileID. With a password, the backup is encrypted: a
 * keybag wrapped with that password, each file under its own key and Manifest.db under the
 * ManifestKey.
 */
public class BackupFixture {
	/** Protection class of the files, and of the ManifestKey. */
	static final int FILE_CLASS = 3, MANIFEST_CLASS = 4;
	/**
	 * The same count is written to the keybag's ITER and DPIC tags, so a reader deriving the
	 * passcode key runs as many rounds as pbkdf2 did.
	 */
	private static final int ITERATIONS = 10;

	private final File dir;
	private final String password;
	private final SecureRandom random = new SecureRandom();
	/**
	 * Indexed by protection class 1 to 4, with index 0 left null; only keybag fills it, so rawKey
	 * needs keybag to have run first.
	 */
	private final byte[][] classKeys = new byte[MANIFEST_CLASS + 1][];
	/**
	 * Each entry is {domain, relativePath, contents, birth} in that order, and write reads them
	 * back by index with casts. A repeated domain and path gives the same fileID, so the second
	 * insert hits the Files primary key and throws.
	 */
	private final ArrayList<Object[]> files = new ArrayList<Object[]>();

	/**
	 * A null password means a plain backup; any non-null password makes write produce an encrypted
	 * one.
	 */
	public BackupFixture(File backupDir, String passwordOrNullForPlain) {
		dir = backupDir;
		password = passwordOrNullForPlain;
	}

	public void addFile(String domain, String relativePath, byte[] contents) {
		// Birth defaults to the current time in Unix seconds.
		addFile(domain, relativePath, contents, System.currentTimeMillis() / 1000);
	}

	/** A file created at birth (Unix seconds). */
	public void addFile(String domain, String relativePath, byte[] contents, long birth) {
		files.add(new Object[] {domain, relativePath, contents, birth});
	}

	public void write() throws Exception {
		dir.mkdirs();
		NSDictionary info = new NSDictionary();
		info.put("Device Name", "Test iPhone");
		info.put("Display Name", "Test iPhone");
		info.put("Product Type", "iPhone14,2");
		info.put("Product Version", "17.4");
		// Unique Identifier is the folder's own name, so the folder and its Info.plist agree on
		// the device.
		info.put("Unique Identifier", dir.getName());
		info.put("Last Backup Date", new Date());
		PropertyListParser.saveAsXML(info, new File(dir, "Info.plist"));

		NSDictionary manifest = new NSDictionary();
		manifest.put("IsEncrypted", password != null);
		byte[] manifestKey = random(32);
		if (password != null) {
			// keybag must come before rawKey on the next line, because it draws the class keys
			// that the ManifestKey is wrapped with.
			manifest.put("BackupKeyBag", keybag());
			manifest.put("ManifestKey", rawKey(MANIFEST_CLASS, manifestKey));
		}
		PropertyListParser.saveAsBinary(manifest, new File(dir, "Manifest.plist"));

		// In an encrypted backup the folder must only hold the encrypted database, so the plain
		// one is built in a temp file.
		File db = password == null ? new File(dir, "Manifest.db") : File.createTempFile("Manifest", ".db");
		// try-with-resources closes the connection before the temp file is read back below, so
		// every insert is on disk when it is encrypted.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath())) {
			Statement st = c.createStatement();
			st.execute("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
			st.execute("CREATE TABLE Properties (key TEXT PRIMARY KEY, value BLOB)");
			PreparedStatement ps = c.prepareStatement("INSERT INTO Files VALUES (?, ?, ?, 1, ?)");
			for (int i = 0; i < files.size(); i++) {
				String domain = (String) files.get(i)[0], path = (String) files.get(i)[1];
				byte[] contents = (byte[]) files.get(i)[2];
				// fileID is the SHA-1 hex of the text "domain-path", e.g. domain HomeDomain and
				// path a/b hash "HomeDomain-a/b"; the file is stored under a folder named by the
				// first two hex digits.
				String id = DigestUtils.sha1Hex(domain + "-" + path);
				File f = new File(dir, id.substring(0, 2) + File.separator + id);
				f.getParentFile().mkdirs();
				// Each file gets its own random 32-byte key, which is stored, wrapped, in that
				// file's MBFile record.
				byte[] key = password == null ? null : random(32);
				Files.write(f.toPath(), key == null ? contents : encrypt(key, contents));
				ps.setString(1, id);
				ps.setString(2, domain);
				ps.setString(3, path);
				// i + 1000 gives every file a distinct inode number. The size recorded is the
				// plaintext length, not the length of the padded ciphertext.
				ps.setBytes(4, mbfile(path, contents.length, i + 1000, key, (Long) files.get(i)[3]));
				ps.executeUpdate();
			}
		}
		if (password != null) {
			// Reads the finished temp database and writes it into the folder encrypted with the
			// ManifestKey.
			Files.write(new File(dir, "Manifest.db").toPath(), encrypt(manifestKey, Files.readAllBytes(db.toPath())));
			db.delete();
		}
	}

	private byte[] mbfile(String path, long size, long inode, byte[] key, long birth) throws Exception {
		KeyedArchiveReader.ArchivedObject o = new KeyedArchiveReader.ArchivedObject("MBFile", new String[] {"MBFile", "NSObject"});
		long now = System.currentTimeMillis() / 1000;
		o.setString(KeyedArchiveReader.MBFILE_RELATIVEPATH, path);
		o.setLong(KeyedArchiveReader.MBFILE_SIZE, size);
		o.setLong(KeyedArchiveReader.MBFILE_LASTMODIFIED, now);
		o.setLong(KeyedArchiveReader.MBFILE_BIRTH, birth);
		o.setLong(KeyedArchiveReader.MBFILE_LASTSTATUSCHANGE, now);
		// 0100644 is a Java octal literal, so its digits are base 8.
		o.setInt(KeyedArchiveReader.MBFILE_MODE, 0100644);
		o.setInt(KeyedArchiveReader.MBFILE_PROTECTIONCLASS, FILE_CLASS);
		o.setInt(KeyedArchiveReader.MBFILE_FLAGS, 0);
		o.setLong(KeyedArchiveReader.MBFILE_INODENUMBER, inode);
		o.setInt(KeyedArchiveReader.MBFILE_USERID, 501);
		o.setInt(KeyedArchiveReader.MBFILE_GROUPID, 501);
		// Only encrypted backups carry EncryptionKey, an NSMutableData whose NS.data holds the
		// class-prefixed wrapped key built by rawKey.
		if (key != null) {
			KeyedArchiveReader.ArchivedObject data = new KeyedArchiveReader.ArchivedObject("NSMutableData",
					new String[] {"NSMutableData", "NSData", "NSObject"});
			data.setBytes("NS.data", rawKey(FILE_CLASS, key));
			o.setNestedObject("EncryptionKey", data);
		}
		return KeyedArchiveReader.writeArchive(o, null);
	}

	/** VERS..DPSL, then classes 1-4, each key wrapped with the passcode key. */
	private byte[] keybag() throws Exception {
		// The passcode key is derived in two stages: PBKDF2-HMAC-SHA256 of the password with DPSL,
		// then PBKDF2-HMAC-SHA1 of that result with SALT, both for ITERATIONS rounds.
		byte[] salt = random(20), dpsl = random(20);
		byte[] passcodeKey = pbkdf2("HmacSHA1", pbkdf2("HmacSHA256", password.getBytes(StandardCharsets.UTF_8), dpsl), salt);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header tags come first, then one block per class, and each block begins with its own
		// UUID tag.
		tlv(out, "VERS", 4);
		tlv(out, "TYPE", 1);
		tlv(out, "UUID", random(16));
		tlv(out, "HMCK", random(40));
		tlv(out, "WRAP", 0);
		tlv(out, "SALT", salt);
		tlv(out, "ITER", ITERATIONS);
		tlv(out, "DPWT", 1);
		tlv(out, "DPIC", ITERATIONS);
		tlv(out, "DPSL", dpsl);
		// Draws fresh keys for classes 1 to 4, so each call to keybag replaces all of classKeys.
		for (int clas = 1; clas < classKeys.length; clas++) {
			classKeys[clas] = random(32);
			tlv(out, "UUID", random(16));
			tlv(out, "CLAS", clas);
			tlv(out, "WRAP", 2);
			tlv(out, "KTYP", 0);
			tlv(out, "WPKY", wrap(passcodeKey, classKeys[clas]));
		}
		return out.toByteArray();
	}

	/**
	 * An Integer becomes 4 big-endian bytes, and any other value must be a byte[] or the cast
	 * throws. Each entry is written as 4 ASCII tag bytes, a 4-byte big-endian length, then the
	 * value; e.g. tlv(out, "VERS", 4) writes VERS, 00 00 00 04, 00 00 00 04.
	 */
	private static void tlv(ByteArrayOutputStream out, String tag, Object value) {
		byte[] v = value instanceof Integer ? ByteBuffer.allocate(4).putInt((Integer) value).array() : (byte[]) value;
		out.writeBytes(tag.getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(ByteBuffer.allocate(4).putInt(v.length).array());
		out.writeBytes(v);
	}

	/** 4 bytes of class (little-endian), then key wrapped with that class's key. */
	private byte[] rawKey(int clas, byte[] key) throws Exception {
		// 44 bytes is 4 class bytes plus the 40-byte wrap of a 32-byte key, since key wrap adds 8
		// bytes.
		return ByteBuffer.allocate(44).put(new byte[] {(byte) clas, 0, 0, 0}).put(wrap(classKeys[clas], key)).array();
	}

	private static byte[] wrap(byte[] kek, byte[] key) throws Exception {
		// Key wrap output is 8 bytes longer than the wrapped key.
		Cipher c = Cipher.getInstance("AESWrap");
		c.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
		return c.wrap(new SecretKeySpec(key, "AES"));
	}

	private static byte[] encrypt(byte[] key, byte[] plain) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV is 16 zero bytes, so a reader needs only the key to decrypt. PKCS5 padding rounds
		// the output up to a whole number of 16-byte blocks.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return c.doFinal(plain);
	}

	/** PBKDF2 with a raw-byte password, 32 bytes out. */
	private static byte[] pbkdf2(String hmac, byte[] password, byte[] salt) throws Exception {
		// The raw password bytes are the HMAC key; the first U of a block is HMAC(salt followed by
		// the block index), each later U is HMAC of the one before it, and all of them are XORed
		// into t.
		Mac mac = Mac.getInstance(hmac);
		mac.init(new SecretKeySpec(password, hmac));
		// 40 bytes of room is enough for both hashes: SHA-1 fills 20 bytes per block and needs two
		// blocks to reach 32, while SHA-256 fills 32 in one block and the loop stops.
		ByteBuffer out = ByteBuffer.allocate(40);
		for (int block = 1; out.position() < 32; block++) {
			mac.update(salt);
			// mac.update(salt) followed by doFinal(block) computes one HMAC over the salt and then
			// the 4-byte big-endian block number.
			byte[] u = mac.doFinal(ByteBuffer.allocate(4).putInt(block).array()), t = u.clone();
			for (int i = 1; i < ITERATIONS; i++) {
				u = mac.doFinal(u);
				for (int j = 0; j < t.length; j++) {
					t[j] ^= u[j];
				}
			}
			out.put(t);
		}
		// Keeps the first 32 bytes, which drops the last 8 bytes of SHA-1's second block.
		return java.util.Arrays.copyOf(out.array(), 32);
	}

	private byte[] random(int length) {
		byte[] b = new byte[length];
		random.nextBytes(b);
		return b;
	}
}
