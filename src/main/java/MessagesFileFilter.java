/*
 * Picks the messages database, its attachments and the address book out of each backup, recording
 * for each path its file in the backup and, for encrypted backups, the key data needed to read it.
 * sync later decrypts those files into a temporary folder, rewrites the attachment names in the
 * messages database to the Mac's layout, and passes the result to MessagesDict under the device's
 * id. The address book goes into phonebook under the same id.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FileUtils;

/**
 * Takes a phone's text messages from each backup into sms.sqlite, under the phone as a device:
 * Library/SMS/sms.db (the schema of the Mac's chat.db, so MessagesDict's Messages import reads
 * it) with its attachments, and the address book into phonebook.
 */
public class MessagesFileFilter implements BackupFileFilter {
	private static final String SMS_DB = "Library/SMS/sms.db";
	private static final String SMS_FOLDER = "Library/SMS/";
	private static final String ATTACHMENTS = "Library/SMS/Attachments/";
	private static final String ADDRESS_BOOK = "Library/AddressBook/AddressBook.sqlitedb";

	/** The loading window of the backup being read. */
	private LoadingDialog dialog;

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
		// The equals calls accept a null path; only the attachments test needs the null check.
		return ("HomeDomain".equals(domain) && (SMS_DB.equals(path) || ADDRESS_BOOK.equals(path)))
				|| ("MediaDomain".equals(domain) && path != null && path.startsWith(ATTACHMENTS));
	}

	@Override
	public void handleFile(HashMap map, String key, MBDB.Record r, File backupFolder, Keybag keybag, Map shaToDecryptMap)
			throws BadPaddingException {
		// A record with no file in the backup adds nothing.
		File actualFile = Util.findRecordInBackup(backupFolder, r, true);
		if (actualFile != null) {
			handleFile(map, key, actualFile.getAbsolutePath(), r.domain, r.getRawDecryptionKey(), r.flags, keybag, shaToDecryptMap);
		}
	}

	@Override
	public void handleFile(HashMap map, String path, String backupFilePath, String domain, byte[] enc_key, Short flags,
			Keybag maybeKeybag, Map shaToDecryptMap) {
		map.put(path, backupFilePath);
		// what sync needs to decrypt the file of an encrypted backup
		if (shaToDecryptMap != null && maybeKeybag != null && enc_key != null && enc_key.length > 4) {
			// Only keys longer than four bytes get an entry; extract reads key, flags and domain
			// back from this map under the same path.
			TreeMap decryptData = new TreeMap();
			decryptData.put("key", enc_key);
			if (flags != null) {
				decryptData.put("flags", flags);
			}
			decryptData.put("domain", domain);
			shaToDecryptMap.put(path, decryptData);
		}
	}

	@Override
	public boolean validateAndInfo(MBDB mbdb, Keybag maybeKeybag, File backupFolder, LoadingDialog dialog) {
		this.dialog = dialog;
		return true;
	}

	/**
	 * The attachments are laid out in a folder in the app folder the way the Mac keeps them
	 * below ~/Library/Messages, so the import finds them there (and links them on the same
	 * disk); the folder is removed afterwards.
	 */
	@Override
	public long sync(Map files, Map backupInfo, MBDB dummyMBDB) throws PDBException {
		// shaToKeys may be null; extract then treats every file as having no key data.
		Map pathToKeys = (Map) files.get("shaToKeys");
		Keybag keybag = (Keybag) backupInfo.get("keybag");
		File work = null;
		try {
			Connection conn = SqliteJDBC.connectToDB(MessagesDict.getDatabaseFile());
			// The device row is made or updated first so that its id tags everything imported
			// below.
			long did = PowerlogFileFilter.insertOrUpdateDevice(conn, backupInfo);
			conn.close();
			// The work folder is made under PDB.decipherAppDirFile and deleted in finally, even
			// when the import fails.
			work = Util.createTempDirectory(PDB.decipherAppDirFile);
			for (Object path : files.keySet()) {
				if (path instanceof String && ((String) path).startsWith(ATTACHMENTS)) {
					// Attachments keep their path below Library/SMS/, so
					// Library/SMS/Attachments/ab/x.jpg is written to work/Attachments/ab/x.jpg.
					extract(files, pathToKeys, keybag, dummyMBDB, (String) path, new File(work, ((String) path).substring(SMS_FOLDER.length())));
				}
			}
			if (files.get(SMS_DB) != null) {
				File sms = extract(files, pathToKeys, keybag, dummyMBDB, SMS_DB, new File(work, "sms.db"));
				// The phone names attachments ~/Library/SMS/... (older phones /var/mobile/Library/SMS/...).
				Connection smsConn = SqliteJDBC.connectToDB(sms);
				// All three remaining parameters are the folder. For
				// ~/Library/SMS/Attachments/ab/x.jpg the folder starts at character 2 and is 13
				// characters long, so substr keeps everything from character 14,
				// /Attachments/ab/x.jpg, and the name becomes
				// ~/Library/Messages/Attachments/ab/x.jpg; the /var/mobile form gives the same
				// result. Names without the folder are left unchanged.
				PreparedStatement rebase = smsConn.prepareStatement("UPDATE attachment SET filename = ? || substr(filename, instr(filename, ?) + length(?) - 1) WHERE instr(filename, ?) > 0");
				rebase.setString(1, "~/Library/Messages");
				for (int i = 2; i <= 4; i++) {
					rebase.setString(i, "/" + SMS_FOLDER);
				}
				rebase.executeUpdate();
				smsConn.close();
				MessagesDict.readMessagesOSX(dialog, sms, PDB.lookupToLong(backupInfo, "datelong"), work, did);
			}
			if (files.get(ADDRESS_BOOK) != null) {
				importAddressBook(extract(files, pathToKeys, keybag, dummyMBDB, ADDRESS_BOOK, new File(work, "AddressBook.sqlitedb")), did);
			}
			return did;
		} catch (Exception e) {
			throw new PDBException(e);
		} finally {
			FileUtils.deleteQuietly(work);
		}
	}

	/** Writes the plain contents of the backup's file for path to dest. */
	static File extract(Map files, Map pathToKeys, Keybag keybag, MBDB dummyMBDB, String path, File dest) throws Exception {
		// With no key map for path, the record gets a null domain, key and flags.
		Map keyInfo = pathToKeys == null ? null : (Map) pathToKeys.get(path);
		MBDB.Record r = EncryptionReader.makeTempRecord(keyInfo == null ? null : (String) keyInfo.get("domain"), path,
				keyInfo == null ? null : (byte[]) keyInfo.get("key"), keyInfo == null ? null : (Short) keyInfo.get("flags"), dummyMBDB);
		// Parent folders are created because attachment paths are nested.
		dest.getParentFile().mkdirs();
		EncryptionReader.decryptFile(new File((String) files.get(path)), r, keybag, dest);
		return dest;
	}

	/**
	 * The phone numbers (property 3) and email addresses (4) of each contact, under the
	 * addresses' form in the messages. The user's renames (manual entries) are kept; the rest of
	 * the device's contacts is replaced.
	 */
	static void importAddressBook(File addressBook, long did) throws SQLException {
		Connection abConn = SqliteJDBC.connectToDB(addressBook);
		Connection conn = SqliteJDBC.connectToDB(MessagesDict.getDatabaseFile());
		// Only rows with manual_entry 0 are removed, so the user's own entries for the device
		// stay.
		PreparedStatement clearOld = conn.prepareStatement("DELETE FROM phonebook WHERE did=? AND manual_entry=0");
		clearOld.setLong(1, did);
		clearOld.executeUpdate();
		clearOld.close();
		// OR IGNORE skips rows the phonebook's constraints refuse, instead of failing the import.
		PreparedStatement insertStmt = conn.prepareStatement("INSERT OR IGNORE INTO phonebook(number, did, rid, name, organization) VALUES (?, ?, ?, ?, ?)");
		// Gives one row per phone number or address of a person; a missing first or last name
		// becomes empty, so a person with only First Ann gets the name Ann followed by a space.
		ResultSet people = abConn.prepareStatement("SELECT p.ROWID, coalesce(p.First, '') || ' ' || coalesce(p.Last, ''), p.Organization, v.value "
				+ "FROM ABPerson p JOIN ABMultiValue v ON (v.record_id = p.ROWID) WHERE v.property IN (3, 4)").executeQuery();
		// One lookupBox is shared by every unformat call of this import.
		HashMap<String, String> lookupBox = new HashMap<String, String>();
		while (people.next()) {
			insertStmt.setString(1, MessagesDict.unformat(people.getString(4), lookupBox));
			insertStmt.setLong(2, did);
			// rid is the contact's ROWID in the address book.
			insertStmt.setLong(3, people.getLong(1));
			insertStmt.setString(4, people.getString(2));
			insertStmt.setString(5, people.getString(3));
			insertStmt.executeUpdate();
		}
		people.close();
		insertStmt.close();
		conn.close();
		abConn.close();
	}

	@Override
	public void handleBackupLocation(long did, String backupPath, Map deviceInfo, MBDB dummy) {
	}

	@Override
	public void reconstructMBDB(MBDB toInsertMBDB, File backupDir) {
	}

	public void loadBackupsPostHook() {
	}
}
