/*
 * Pulls the device power log databases out of a backup, the current one and gzip-compressed
 * archives, and merges their battery, app run time and app name tables into one local SQLite store
 * keyed by device. handleFile runs while the backup is scanned and records each wanted path with
 * its backup file, plus key data for encrypted backups. sync later walks those recorded paths,
 * decrypts or unpacks each into a temp file, and calls importNewData. importNewData registers the
 * device and attaches the temp file to copy rows across. openSetupDB creates the tables before any
 * of this can insert.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class PowerlogFileFilter implements BackupFileFilter {

	private static final String POWERLOG_DOMAIN = "SysSharedContainerDomain-systemgroup.com.apple.powerlog";
	
	/**
	 * The store sits in the shared app directory, next to the preferences file.
	 */
	private static String getDatabaseFile(){
		return PDB.decipherAppDir+File.separator+"powerlog.sqlite";
	}
	
	@Override
	public boolean handleEncryptedBackups() {
		return true;
	}

	@Override
	public boolean parseBackupMBDB() {
		return true;
	}

	@Override
	public boolean handleFileWithDomain() {
		return false;
	}

	@Override
	public boolean wantsThisRecord(String domain, String path) {
		// A null domain is rejected here so equals is never called on null.
		return domain != null && domain.equals(POWERLOG_DOMAIN);
	}

	@Override
	public void handleFile(HashMap map, String key, MBDB.Record r, File backupFolder, Keybag keybag, Map shaToDecryptMap)
			throws BadPaddingException {
		if (wantsThisRecord(r.domain, r.path)) {
			File actualFile = Util.findRecordInBackup(backupFolder, r, true);
			if (actualFile != null) {
				handleFile(map, key, actualFile.getAbsolutePath(), r.domain, 
						r.getRawDecryptionKey(), r.flags, keybag, shaToDecryptMap);
			}
			
		}
	}

	@Override
	public void handleFile(HashMap map, String path, String backupFilePath, String domain, byte[] enc_key, Short flags,
			Keybag maybeKeybag, Map shaToDecryptMap) {

		System.out.println(domain + " " + path);
		// Two path shapes are accepted: the live log at exactly
		// "Library/BatteryLife/CurrentPowerlog.PLSQL", and archives under
		// "Library/BatteryLife/Archives/" ending in ".PLSQL.gz". For example
		// "Library/BatteryLife/Archives/x.PLSQL.gz" passes, while "Library/BatteryLife/x.PLSQL.gz"
		// does not.
		if(domain != null && domain.equals(POWERLOG_DOMAIN) 
				&& (
				path.equals("Library/BatteryLife/CurrentPowerlog.PLSQL")
				|| (path.startsWith("Library/BatteryLife/Archives/") && path.endsWith(".PLSQL.gz"))
				)){
			map.put(path, backupFilePath);
			//the decrypt map is a special map to map path to real info
			//we use this for decrypting the files ourselves.
			//since there is no decrypted file on disk, we have to do it ourselves.
			if (shaToDecryptMap != null && maybeKeybag != null && enc_key != null && enc_key.length > 4) {
				TreeMap decryptData = new TreeMap();
				if (enc_key != null) {
					decryptData.put("key", enc_key);
				}
				if (flags != null) {
					decryptData.put("flags", flags);
				}
				if (domain != null) {
					decryptData.put("domain", domain);
				}
				if (path != null) {
					decryptData.put("path", path);
				}
				// The entry is keyed by the backup-relative path, the same string used in map, so
				// sync can pair each file with its key data.
				shaToDecryptMap.put(path, decryptData);
			}
		}		
	}

	@Override
	public boolean validateAndInfo(MBDB mbdb, Keybag maybeKeybag, File backupFolder, LoadingDialog dialog) {
		return true;
	}

	@Override
	public long sync(Map files, Map backupInfo, MBDB dummyMBDB) throws PDBException {

		try {
			// Opening and closing a set-up connection first makes sure the tables exist even if no
			// file below is imported.
			Connection ourDBConn = openSetupDB();
			if (ourDBConn != null) {
				ourDBConn.close();
			}
		} catch (SQLException sqle) {
			throw new RuntimeException(sqle);
		}
		
		long deviceIDRetVal = -1;
		if(files == null) {
			System.out.println("files map is null");
			return deviceIDRetVal;
		}
		// Per-path key data is read from the "shaToKeys" entry; when that entry is absent an empty
		// map stands in, and every file is then read as unencrypted.
		HashMap pathToKeys = (HashMap) files.get("shaToKeys");
		if(pathToKeys == null) {
			pathToKeys = new HashMap();
		}
		Keybag maybeKeybag = (Keybag) backupInfo.get("keybag");
		System.out.println("decrypt map: "+pathToKeys);

		Iterator keySetItr = files.keySet().iterator();
		while(keySetItr.hasNext()) {
			Object pathO = keySetItr.next();
			// The files map holds non-path entries, such as the "shaToKeys" map itself, so only
			// String keys with String values are handled as files.
			if(! (pathO instanceof String)) {
				continue;
			}
			String backupPath;
			String path = (String)pathO;
			System.out.println("path is: "+path);
			if(!(files.get(path) instanceof String)) {
				continue;
			}
			backupPath = (String) files.get(path);
			// Each handled path is removed from the caller's map through the iterator, the one
			// removal that does not break the running iteration.
			keySetItr.remove();
			
			if(backupPath == null) {
				if(Main.DEBUG) System.out.println("no backup path"+backupPath);
				continue;
			}
			
			Map keyInfo = (Map) pathToKeys.get(path);
			
			File tempPowerlog = null;
			try {
				// key and flags are null for unencrypted backups
				MBDB.Record r = EncryptionReader.makeTempRecord(POWERLOG_DOMAIN, path, 
						keyInfo == null? null : (byte[]) keyInfo.get("key"), 
								keyInfo == null? null : (Short) keyInfo.get("flags"), 
								dummyMBDB);
				// The decrypted or unpacked database is written to its own temp file, so SQLite
				// can attach it as a plain file.
				tempPowerlog = File.createTempFile("powlog", ".sqlite");
				// Archives are decrypted and gunzipped in one pass through chained streams. The
				// live log only needs decrypting.
				if (path.endsWith(".PLSQL.gz")) {
					//decrypt and decompress into the temp file
					try (InputStream in = EncryptionReader.openEncryptedFileForRead(new File(backupPath), r, maybeKeybag);
							// Open the compressed file
							GzipCompressorInputStream gzIn = new GzipCompressorInputStream(in);
							// Open the output file
							FileOutputStream out = new FileOutputStream(tempPowerlog)) {
						int buffersize = 2048;
						byte[] buffer = new byte[buffersize];
						int n = 0;
						while (-1 != (n = gzIn.read(buffer))) {
							out.write(buffer, 0, n);
						}
						out.close();
						gzIn.close();
					}
				}else {
					EncryptionReader.decryptFile(new File(backupPath), r, maybeKeybag, tempPowerlog);
				}
				System.out.println("IMPORTING: " + path);
				// Each import overwrites the return value, so sync returns the device id from the
				// last import that ran, or -1 if none did.
				deviceIDRetVal = importNewData(backupInfo, tempPowerlog);
				tempPowerlog.delete();
			}catch(IOException ioe) {
				ioe.printStackTrace();
			}catch(BadPaddingException bpe) {
				bpe.printStackTrace();
			}finally {
				// the temp copy is removed also when decrypting or unpacking it failed
				if (tempPowerlog != null) tempPowerlog.delete();
			}
		}
		
		return deviceIDRetVal;
		
	}

	@Override
	public void handleBackupLocation(long did, String backupPath, Map deviceInfo, MBDB dummy) {
		// no per device archives store for powerlog
	}

	private long importNewData(Map backupInfo, File tempDatabase) {
		// make sure db is set up...
		// now, open our database connection; it is closed also when the merge fails
		try (Connection ourDBConn = openSetupDB()) {
			// A null connection means setting up the tables failed; -1 tells sync that nothing was
			// imported.
			if (ourDBConn == null) {
				return -1;
			}
			
			// A negative id stops the merge, because every copied row is tagged with this id.
			long did = insertOrUpdateDevice(ourDBConn, backupInfo);
			if (did < 0) {
				return did;
			}
			
			mergeInData(ourDBConn, tempDatabase, did);
			
			ourDBConn.close();
			return did;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return -1;
	}
	
	
	/**
	 * The temp file is attached under the alias newPL, so one connection can select from it and
	 * insert into the store. Each copy fills dmDevice through the single parameter.
	 */
	private void mergeInData(Connection ourDBConn, File tempDatabase, long did) throws SQLException{
		
		PreparedStatement attachStmt = ourDBConn.prepareStatement("ATTACH DATABASE ? as newPL");
		attachStmt.setString(1, tempDatabase.getAbsolutePath());
		attachStmt.executeUpdate();
		attachStmt.close();
		
		// INSERT OR IGNORE leans on unique(dmDevice, timestamp). Importing the same archive twice
		// for device 3 adds no rows the second time, and overlapping logs are merged without
		// duplicates.
		PreparedStatement copyAll = ourDBConn.prepareStatement("INSERT OR IGNORE into PLBatteryAgent_EventBackward_Battery(timestamp, Level, RawLevel, AtCriticalLevel, Voltage, AppleRawBatteryVoltage, InstantAmperage, FullAvailableCapacity, CurrentCapacity, AppleRawCurrentCapacity, MaxCapacity, AppleRawMaxCapacity, DesignCapacity, CycleCount, ChargeStatus, IsCharging, FullyCharged, Amperage, Temperature, AdapterInfo, ExternalConnected, ChemID, AbsoluteCapacity, PresentDOD, QmaxCell0, AbsoluteLevel, ChargerAlert, ChargerStatus, ChargingCurrent, ChargingVoltage, NominalChargeCapacity, NotChargingReason, dmDevice) select timestamp, Level, RawLevel, AtCriticalLevel, Voltage, AppleRawBatteryVoltage, InstantAmperage, FullAvailableCapacity, CurrentCapacity, AppleRawCurrentCapacity, MaxCapacity, AppleRawMaxCapacity, DesignCapacity, CycleCount, ChargeStatus, IsCharging, FullyCharged, Amperage, Temperature, AdapterInfo, ExternalConnected, ChemID, AbsoluteCapacity, PresentDOD, QmaxCell0, AbsoluteLevel, ChargerAlert, ChargerStatus, ChargingCurrent, ChargingVoltage, NominalChargeCapacity, NotChargingReason, ? from newPL.PLBatteryAgent_EventBackward_Battery");
		copyAll.setLong(1, did);
		copyAll.executeUpdate();
		copyAll.close();		
		
		// Here the unique key also includes BundleID, so two apps with the same timestamp and
		// device both keep their rows.
		copyAll = ourDBConn.prepareStatement("INSERT OR IGNORE into PLAppTimeService_Aggregate_AppRunTime(timestamp, timeInterval, BackgroundTime, BundleID, ScreenOnTime, dmDevice) select timestamp, timeInterval, BackgroundTime, BundleID, ScreenOnTime, ? from newPL.PLAppTimeService_Aggregate_AppRunTime");
		copyAll.setLong(1, did);
		copyAll.executeUpdate();
		copyAll.close();
		
		// App names are not tagged with a device. unique(AppBundleId) keeps the first name seen
		// for each bundle id across all devices.
		copyAll = ourDBConn.prepareStatement("INSERT or IGNORE into BundleIDAppName (AppBundleId, AppName) select AppBundleId, AppName from newPL.PLApplicationAgent_EventNone_AllApps");
		copyAll.executeUpdate();
		copyAll.close();		
		
		// Detaching releases the alias, so the next import can attach a new temp file as newPL
		// again.
		Statement stmt = ourDBConn.createStatement();
		stmt.execute("detach newPL");
		stmt.close();
	}
	
	/**
	 * Returns the device's row id, creating the row if the udid is new. The udid is upper-cased
	 * before lookup, so ids that differ only in letter case map to one device under unique(udid).
	 */
	static long insertOrUpdateDevice(Connection conn, Map info) throws SQLException {
		String udid = PDB.lookupToString(info, "udid").toUpperCase();
		long backupDate = PDB.lookupToLong(info, "datelong");
		long did = -1;
		// look for this device in our list...
		PreparedStatement deviceExistsStmt = conn.prepareStatement("select did, modified from devices where udid=?");
		deviceExistsStmt.setString(1, udid);
		ResultSet deviceExistsRS = deviceExistsStmt.executeQuery();
		boolean needsUpdate = false;
		if (deviceExistsRS.next()) {
			did = deviceExistsRS.getLong(1);
			long modified = deviceExistsRS.getLong(2);
			// The stored details are replaced only by a newer backup. With modified 100 and a
			// backup date of 90, nothing is updated and the existing did is returned.
			if (backupDate > modified) {
				needsUpdate = true;
			}
		}
		deviceExistsRS.close();
		
		if (did >= 0) {
			if (needsUpdate) {
				// now update the entry...
				PreparedStatement updateDeviceStmt 
					= conn.prepareStatement("update devices set name=?, version=?, modified=?, type=? where udid=?");
				updateDeviceStmt.setString(1, PDB.lookupToString(info, "name"));
				updateDeviceStmt.setString(2, PDB.lookupToString(info, "version"));
				updateDeviceStmt.setLong(3, backupDate);
				updateDeviceStmt.setString(4, PDB.lookupToString(info, "type"));
				updateDeviceStmt.setString(5, udid);
				updateDeviceStmt.execute();
				updateDeviceStmt.close();
			}
		} else {
			// insert the device...
			PreparedStatement insertDeviceStmt = conn.prepareStatement("insert into devices(name,version,modified,type,udid) values(?,?,?,?,?)");
			insertDeviceStmt.setString(1, PDB.lookupToString(info, "name"));
			insertDeviceStmt.setString(2, PDB.lookupToString(info, "version"));
			insertDeviceStmt.setLong(3, backupDate);
			insertDeviceStmt.setString(4, PDB.lookupToString(info, "type"));
			insertDeviceStmt.setString(5, udid);
			insertDeviceStmt.execute();
			insertDeviceStmt.close();
			
			// now re-run the lookup query...
			deviceExistsStmt.setString(1, udid);
			deviceExistsRS = deviceExistsStmt.executeQuery();
			if (deviceExistsRS.next()) {
				did = deviceExistsRS.getLong(1);
			} else {
				throw new RuntimeException("no entry for device we just inserted?");
			}
			
			deviceExistsRS.close();
		}
		deviceExistsStmt.close();
		return did;
	}
	
	public Connection getDBConnection(){
		File dbFile = new File(getDatabaseFile());
		return SqliteJDBC.connectToDB(dbFile.getAbsolutePath());
	}
	
	/**
	 * Every CREATE uses IF NOT EXISTS, so this can run before each sync and import without
	 * touching existing data. On an SQL error the connection is closed and null is returned.
	 */
	private Connection openSetupDB(){
		Connection conn = getDBConnection();
		try{
			
			Statement stmt = conn.createStatement();
			// unique(dmDevice, timestamp) is what makes the INSERT OR IGNORE in mergeInData drop
			// repeated rows.
			stmt.execute("CREATE TABLE IF NOT EXISTS 'PLBatteryAgent_EventBackward_Battery' ('ID' INTEGER PRIMARY KEY AUTOINCREMENT, 'timestamp' REAL, 'Level' REAL, 'RawLevel' REAL, 'AtCriticalLevel' INTEGER, 'Voltage' INTEGER, 'AppleRawBatteryVoltage' INTEGER, 'InstantAmperage' INTEGER, 'FullAvailableCapacity' INTEGER, 'CurrentCapacity' INTEGER, 'AppleRawCurrentCapacity' INTEGER, 'MaxCapacity' INTEGER, 'AppleRawMaxCapacity' INTEGER, 'DesignCapacity' INTEGER, 'CycleCount' INTEGER, 'ChargeStatus' TEXT, 'IsCharging' INTEGER, 'FullyCharged' INTEGER, 'Amperage' INTEGER, 'Temperature' REAL, 'AdapterInfo' INTEGER, 'ExternalConnected' INTEGER, 'ChemID' INTEGER, 'AbsoluteCapacity' INTEGER, 'PresentDOD' INTEGER, 'QmaxCell0' INTEGER, 'AbsoluteLevel' REAL, 'ChargerAlert' INTEGER, 'ChargerStatus' INTEGER, 'ChargingCurrent' INTEGER, 'ChargingVoltage' INTEGER, 'NominalChargeCapacity' INTEGER, 'NotChargingReason' INTEGER, 'dmDevice' INTEGER, unique(dmDevice, timestamp))");
			stmt.execute("CREATE TABLE IF NOT EXISTS devices(did integer primary key AUTOINCREMENT, udid text,name text,version text,modified integer,type text, unique(udid))");
			stmt.execute("CREATE TABLE IF NOT EXISTS 'PLAppTimeService_Aggregate_AppRunTime' ('ID' INTEGER PRIMARY KEY AUTOINCREMENT, 'timestamp' REAL, 'timeInterval' REAL, 'BackgroundTime' REAL, 'BundleID' TEXT, 'ScreenOnTime' REAL, 'dmDevice' INTEGER, unique(dmDevice, timestamp, BundleID))");
			stmt.execute("CREATE TABLE IF NOT EXISTS 'BundleIDAppName' ('AppBundleId' TEXT, 'AppName' TEXT, unique(AppBundleId))");
			stmt.close();
			return conn;
		} catch (SQLException sqle) {
			try {
				sqle.printStackTrace();
				conn.close();
			}catch(SQLException sqle2) {
			}
		}
		return null;
	}
	
	@Override
	public void reconstructMBDB(MBDB toInsertMBDB, File backupDir) {
		//do not construct the info in our MBDB
	}

	public void loadBackupsPostHook() {
		// The tables are made even when no backup had a power log, so the window can list none.
		Connection ourDBConn = openSetupDB();
		try {
			if (ourDBConn != null) {
				ourDBConn.close();
			}
		} catch (SQLException sqle) {
			throw new RuntimeException(sqle);
		}
	}

}
