/*
 * Builds an unencrypted backup holding a message database and a photo. It checks that the manifest
 * lists both records and that a record maps to its file in the backup. It also checks that opening
 * the database works through one temporary copy, which disappears on close.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlainBackupTest {
	@TempDir
	Path tmp;

	/** A small sms.db with one message, as bytes. */
	static byte[] smsDB(Path tmp, String text) throws Exception {
		File db = tmp.resolve("sms-source.db").toFile();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			Statement s = c.createStatement();
			s.execute("CREATE TABLE message (ROWID INTEGER PRIMARY KEY, text TEXT)");
			s.execute("INSERT INTO message (text) VALUES ('" + text + "')");
		}
		byte[] bytes = Files.readAllBytes(db.toPath());
		db.delete();
		return bytes;
	}

	private static int tempCopies() {
		// Counts temporary files with the dbbtemp prefix, treating a null listing as zero.
		File[] copies = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("dbbtemp"));
		return copies == null ? 0 : copies.length;
	}

	@Test
	void readsPlainBackup() throws Exception {
		File backup = tmp.resolve("backup").toFile();
		BackupFixture fixture = new BackupFixture(backup, null);
		fixture.addFile("HomeDomain", "Library/SMS/sms.db", smsDB(tmp, "hello plain"));
		fixture.addFile("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", new byte[] {1, 2, 3});
		fixture.write();

		ManifestDB manifest = new ManifestDB(backup, "Manifest.db");
		assertEquals(2, manifest.getRecordList().size());
		MBDB.Record sms = HashRecordList.fromMBDB(manifest).findRecord("HomeDomain", "Library/SMS/sms.db");
		assertNotNull(sms);
		assertFalse(sms.hasEncryptionKey());
		File onDisk = Util.findRecordInBackup(backup, sms);
		// The file is stored in a subfolder named by the first two characters of its name.
		assertEquals(new File(backup, "3d/3d0d7e5fb2ce288813306e4d4636395e047a3d28"), onDisk);

		int before = tempCopies();
		Connection conn = SqliteJDBC.connectToDB(sms, backup, null);
		ResultSet rs = conn.createStatement().executeQuery("SELECT text FROM message");
		assertEquals("hello plain", rs.getString(1));
		// Connecting adds exactly one temporary copy, and closing the connection removes it again.
		assertEquals(before + 1, tempCopies());
		conn.close();
		assertEquals(before, tempCopies());
	}
}
