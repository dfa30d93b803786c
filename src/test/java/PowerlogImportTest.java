/*
 * Imports power logs from two backups, one plain and one encrypted, into PowerlogFileFilter's
 * database and checks the row counts after a first load and after loading the same backups again.
 * Each backup carries a current log and a gzip-compressed archive, so every table gets two rows
 * per phone. The second test removes the stored database and checks that loading with no power
 * logs still gives an empty devices table.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.zip.GZIPOutputStream;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PowerlogImportTest {
	/**
	 * The domain under which the fixture stores both log files.
	 */
	static final String DOMAIN = "SysSharedContainerDomain-systemgroup.com.apple.powerlog";

	@TempDir
	Path tmp;

	/** A phone's power log with one battery row and one app row at time t. */
	static byte[] powerlog(Path tmp, long t, String bundle) throws Exception {
		File db = Files.createTempFile(tmp, "pl", ".PLSQL").toFile();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			c.createStatement().execute("CREATE TABLE PLBatteryAgent_EventBackward_Battery (timestamp REAL, Level REAL, RawLevel, AtCriticalLevel, Voltage, AppleRawBatteryVoltage, InstantAmperage, FullAvailableCapacity, CurrentCapacity, AppleRawCurrentCapacity, MaxCapacity, AppleRawMaxCapacity, DesignCapacity, CycleCount, ChargeStatus, IsCharging, FullyCharged, Amperage, Temperature, AdapterInfo, ExternalConnected, ChemID, AbsoluteCapacity, PresentDOD, QmaxCell0, AbsoluteLevel, ChargerAlert, ChargerStatus, ChargingCurrent, ChargingVoltage, NominalChargeCapacity, NotChargingReason)");
			c.createStatement().execute("CREATE TABLE PLAppTimeService_Aggregate_AppRunTime (timestamp REAL, timeInterval REAL, BackgroundTime REAL, BundleID TEXT, ScreenOnTime REAL)");
			c.createStatement().execute("CREATE TABLE PLApplicationAgent_EventNone_AllApps (AppBundleId TEXT, AppName TEXT)");
			// Only six of the battery table's declared columns are filled, and the rest stay NULL.
			c.createStatement().execute("INSERT INTO PLBatteryAgent_EventBackward_Battery (timestamp, Level, MaxCapacity, DesignCapacity, CycleCount, Temperature) VALUES (" + t + ", 80, 2800, 3000, 120, 3050)");
			c.createStatement().execute("INSERT INTO PLAppTimeService_Aggregate_AppRunTime VALUES (" + t + ", 3600, 60, '" + bundle + "', 1200)");
			c.createStatement().execute("INSERT INTO PLApplicationAgent_EventNone_AllApps VALUES ('" + bundle + "', 'Maps')");
		}
		return Files.readAllBytes(db.toPath());
	}

	static byte[] gzip(byte[] bytes) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the stream writes the gzip trailer, so the bytes are taken only after the try
		// block.
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(bytes);
		}
		return out.toByteArray();
	}

	private File backup(String name, String password) throws Exception {
		File dir = tmp.resolve(name).toFile();
		BackupFixture fixture = new BackupFixture(dir, password);
		// Two logs at different times, one of them compressed, so each phone adds two battery rows
		// and two app rows.
		fixture.addFile(DOMAIN, "Library/BatteryLife/CurrentPowerlog.PLSQL", powerlog(tmp, 1700000000, "com.apple.Maps"));
		fixture.addFile(DOMAIN, "Library/BatteryLife/Archives/powerlog_2023-11-10.PLSQL.gz", gzip(powerlog(tmp, 1699000000, "com.apple.Maps")));
		fixture.write();
		return dir;
	}

	private static long count(PowerlogFileFilter filter, String table) throws Exception {
		// Opens a new connection for each count and closes it afterwards.
		try (Connection c = filter.getDBConnection()) {
			ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM " + table);
			return rs.getLong(1);
		}
	}

	@Test
	void importsTwoPhonesOnceEach() throws Exception {
		File plain = backup("phone-a", null), encrypted = backup("phone-b", "pw");
		PowerlogFileFilter filter = new PowerlogFileFilter();
		LoadingDialog dialog = new LoadingDialog(Display.getDefault(), "test");
		// The second pass loads the same backups again. Counts staying at 2 devices and 4 rows per
		// table (2 phones × 2 logs) show that a reload adds no duplicates.
		for (int pass = 0; pass < 2; pass++) {
			assertTrue(BackupLoader.loadBackup(plain, filter, dialog, null) >= 0);
			assertTrue(BackupLoader.loadBackup(encrypted, filter, dialog, "pw") >= 0);
			assertEquals(2, count(filter, "devices"));
			assertEquals(4, count(filter, "PLBatteryAgent_EventBackward_Battery"));
			assertEquals(4, count(filter, "PLAppTimeService_Aggregate_AppRunTime"));
		}
		// A wrong password makes loadBackup return -1.
		assertEquals(-1, BackupLoader.loadBackup(encrypted, filter, dialog, "wrong"));
		dialog.close();
	}

	@Test
	void noPowerLogsStillGivesAnEmptyDeviceList() throws Exception {
		// Deletes the stored power log database in PDB.decipherAppDir so the filter starts with
		// none.
		new File(PDB.decipherAppDir, "powerlog.sqlite").delete();
		PowerlogFileFilter filter = new PowerlogFileFilter();
		LoadingDialog dialog = new LoadingDialog(Display.getDefault(), "test");
		BackupLoader.loadBackups(filter, dialog);
		dialog.close();
		assertEquals(0, count(filter, "devices"));
	}
}
