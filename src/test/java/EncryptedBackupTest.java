/*
 * Builds an encrypted backup with BackupFixture under the password s3cret, reads its keybag back
 * from Manifest.plist and checks both ends of the decryption path. The first test walks the whole
 * chain: unlock the keybag, unwrap the manifest key, decrypt Manifest.db to a plain copy, look up
 * the SMS record in it, then decrypt that file both to disk and through an SQLite connection. The
 * second test checks that unlock rejects a wrong password.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

class EncryptedBackupTest {
	@TempDir
	File tmp;

	/**
	 * The keybag is parsed from the manifest's BackupKeyBag data exactly as written and comes back
	 * still locked, so the callers here call unlock before unwrapping any key.
	 */
	private Keybag writeBackupAndReadKeybag(File backup, byte[] smsDB) throws Exception {
		BackupFixture fixture = new BackupFixture(backup, "s3cret");
		fixture.addFile("HomeDomain", "Library/SMS/sms.db", smsDB);
		fixture.write();
		NSDictionary manifest = (NSDictionary) PropertyListParser.parse(new File(backup, "Manifest.plist"));
		return new Keybag(((NSData) manifest.objectForKey("BackupKeyBag")).bytes());
	}

	@Test
	void rightPasswordDecryptsManifestFilesAndDatabases() throws Exception {
		File sms = new File(tmp, "sms.db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + sms.getAbsolutePath())) {
			c.createStatement().execute("CREATE TABLE message (text TEXT)");
			c.createStatement().execute("INSERT INTO message VALUES ('hello from the backup')");
		}
		byte[] smsBytes = Files.readAllBytes(sms.toPath());
		File backup = new File(tmp, "backup");
		Keybag keybag = writeBackupAndReadKeybag(backup, smsBytes);
		keybag.unlock("s3cret");

		NSDictionary manifest = (NSDictionary) PropertyListParser.parse(new File(backup, "Manifest.plist"));
		byte[] manifestKey = ((NSData) manifest.objectForKey("ManifestKey")).bytes();
		// The first byte of ManifestKey is passed as the protection class and the wrapped key
		// starts at index 4, so bytes 1 to 3 are skipped.
		byte[] key = keybag.unwrapKeyForClass(manifestKey[0], Arrays.copyOfRange(manifestKey, 4, manifestKey.length));
		Keybag.AESDecrypt(key, new File(backup, "Manifest.db"), new File(tmp, "Manifest-plain.db"));
		MBDB.Record r = HashRecordList.fromMBDB(new ManifestDB(tmp, "Manifest-plain.db")).findRecord("HomeDomain", "Library/SMS/sms.db");

		File out = new File(tmp, "sms-out.db");
		EncryptionReader.decryptFile(Util.findRecordInBackup(backup, r), r, keybag, out);
		// Byte equality with the original database checks the whole decrypted file, not only that
		// SQLite can open it.
		assertArrayEquals(smsBytes, Files.readAllBytes(out.toPath()));
		try (Connection c = SqliteJDBC.connectToDB(r, backup, keybag)) {
			ResultSet rs = c.createStatement().executeQuery("SELECT text FROM message");
			rs.next();
			assertEquals("hello from the backup", rs.getString(1));
		}
	}

	@Test
	void wrongPasswordIsRejected() throws Exception {
		Keybag keybag = writeBackupAndReadKeybag(new File(tmp, "backup"), new byte[] {1, 2, 3});
		assertThrows(Keybag.InvalidPasswordException.class, () -> keybag.unlock("wrong"));
	}
}
