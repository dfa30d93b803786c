/*
 * Damages a backup's manifest by zeroing its first 4096 bytes and checks that RepairUI.repair
 * rebuilds it. The cases are a plain backup, an encrypted one, a manifest cut to a length that is
 * not a multiple of 16, and a record whose archived metadata holds zero bytes. A repair returns
 * the number of records it found and keeps the old manifest as Manifest.db.damaged. It changes
 * nothing on a wrong password or on a folder that is not a backup.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepairTest {
	@TempDir
	Path tmp;

	private File damagedBackup(String password) throws Exception {
		File dir = tmp.resolve("backup").toFile();
		BackupFixture fixture = new BackupFixture(dir, password);
		fixture.addFile("HomeDomain", "Library/SMS/sms.db", PlainBackupTest.smsDB(tmp, "hi"));
		fixture.addFile("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", new byte[] {1, 2, 3});
		fixture.write();
		try (RandomAccessFile f = new RandomAccessFile(new File(dir, "Manifest.db"), "rw")) {
			f.write(new byte[4096]); // the first page, with the schema, overwritten
		}
		return dir;
	}

	/** The repaired manifest, read back as the programs read it. */
	private static HashRecordList readBack(File backup, String password) throws Exception {
		ManifestDBLocked locked = new ManifestDBLocked();
		File manifest = new File(backup, "Manifest.db");
		// When unlock returns a value, the manifest is decrypted with locked.manifestKey into a
		// temporary file. Otherwise it is read in place.
		if (locked.unlock(backup, password) != null) {
			manifest = File.createTempFile("Manifest", ".db");
			Keybag.AESDecrypt(locked.manifestKey, new File(backup, "Manifest.db"), manifest);
		}
		return HashRecordList.fromMBDB(new ManifestDB(manifest.getParentFile(), manifest.getName()));
	}

	private static void assertRepaired(File backup, String password) throws Exception {
		// 2 is the number of files the fixture added, and the repair's log output is discarded.
		assertEquals(2, RepairUI.repair(backup, password, new PrintStream(new ByteArrayOutputStream())));
		HashRecordList records = readBack(backup, password);
		MBDB.Record sms = records.findRecord("HomeDomain", "Library/SMS/sms.db");
		assertNotNull(records.findRecord("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG"));
		assertNotNull(Util.findRecordInBackup(backup, sms));
		// The damaged manifest is kept beside the rebuilt one.
		assertTrue(new File(backup, "Manifest.db.damaged").exists());
	}

	@Test
	void repairsPlainBackup() throws Exception {
		assertRepaired(damagedBackup(null), null);
	}

	@Test
	void repairsEncryptedBackupAndRefusesWrongPassword() throws Exception {
		File backup = damagedBackup("pw");
		byte[] before = Files.readAllBytes(new File(backup, "Manifest.db").toPath());
		// The wrong password throws before anything is written, which the unchanged manifest bytes
		// confirm.
		assertThrows(Keybag.InvalidPasswordException.class, () -> RepairUI.repair(backup, "nope", System.out));
		assertArrayEquals(before, Files.readAllBytes(new File(backup, "Manifest.db").toPath()));
		assertRepaired(backup, "pw");
	}

	@Test
	void repairsEncryptedBackupWhoseManifestIsCutShort() throws Exception {
		File backup = damagedBackup("pw");
		try (RandomAccessFile f = new RandomAccessFile(new File(backup, "Manifest.db"), "rw")) {
			f.setLength(f.length() - 4101); // not a whole number of 16-byte blocks
		}
		assertRepaired(backup, "pw");
	}

	/** A file whose metadata holds binary data with a run of zero bytes is found again. */
	@Test
	void repairsRecordWhoseMetadataHoldsZeroBytes() throws Exception {
		File backup = tmp.resolve("backup").toFile();
		BackupFixture fixture = new BackupFixture(backup, null);
		fixture.addFile("HomeDomain", "Library/SMS/sms.db", PlainBackupTest.smsDB(tmp, "hi"));
		fixture.write();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(backup, "Manifest.db"))) {
			ResultSet rs = c.createStatement().executeQuery("SELECT file FROM Files");
			// Rewrites the stored record with binary ExtendedAttributes that hold runs of zero
			// bytes, and only then damages the manifest. Repair therefore has to find the record
			// despite that metadata.
			KeyedArchiveReader.ArchivedObject file = (KeyedArchiveReader.ArchivedObject) KeyedArchiveReader.readArchive(rs.getBytes(1));
			rs.close();
			file.setBytes("ExtendedAttributes", new byte[] {0, 0, 0, 0, 0, 0, 0, 42, 0, 0, 1, 2});
			PreparedStatement ps = c.prepareStatement("UPDATE Files SET file = ?");
			ps.setBytes(1, KeyedArchiveReader.writeArchive(file, null));
			ps.executeUpdate();
		}
		try (RandomAccessFile f = new RandomAccessFile(new File(backup, "Manifest.db"), "rw")) {
			f.write(new byte[4096]);
		}
		// One record, the message database, must be found.
		assertEquals(1, RepairUI.repair(backup, null, new PrintStream(new ByteArrayOutputStream())));
		assertNotNull(readBack(backup, null).findRecord("HomeDomain", "Library/SMS/sms.db"));
	}

	@Test
	void refusesFolderThatIsNotABackup() throws Exception {
		File notBackup = tmp.resolve("photos").toFile();
		notBackup.mkdirs();
		assertThrows(java.io.IOException.class, () -> RepairUI.repair(notBackup, null, System.out));
		// The folder must stay empty, so the refusal creates nothing in it, not even a damaged
		// copy.
		assertArrayEquals(new String[0], notBackup.list());
	}
}
