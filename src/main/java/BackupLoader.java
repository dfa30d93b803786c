/*
 * findBackups gathers every folder holding an Info.plist from the sync app's folder, the filtered
 * backups and the locations set in the preferences. loadBackups runs loadBackup on each and
 * reports failures to the dialog without stopping. loadBackup reads the details with readInfo,
 * unlocks an encrypted backup to get its keybag and reads the file list with readManifest. It then
 * offers that list to the filter, which stores the chosen files in sync.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * Finds the iPhone backups on this computer and drives a program's BackupFileFilter through
 * each: its Info.plist, its file list (Manifest.db, or Manifest.mbdb in old backups; an
 * encrypted backup after its password) and the files the filter wants.
 */
public class BackupLoader {

	/** Where the phone's sync app keeps its backups. */
	public static File getMobileSyncBackupFolder() {
		return new File(System.getProperty("user.home"), "Library" + File.separator + "Application Support" + File.separator + "MobileSync" + File.separator + "Backup");
	}

	/** The backups that keep only what the programs need, one subfolder each. */
	public static File getFilteredBackupFolder() {
		return new File(PDB.decipherAppDirFile, "Backups");
	}

	/** The file's extension with its dot, or "" when it has none. */
	public static String getExtension(File f) {
		String extension = FilenameUtils.getExtension(f.getName());
		// For "photo.jpg" this gives ".jpg", for "a.tar.gz" only ".gz", and for "README" the empty
		// string.
		return extension.length() == 0 ? "" : "." + extension;
	}

	private static void addBackupsIn(File folder, List<File> backups) {
		// listFiles gives null for a missing or unreadable folder, which is then skipped; only
		// direct subfolders are looked at.
		File[] subfolders = folder.listFiles(File::isDirectory);
		if (subfolders != null) {
			for (File f : subfolders) {
				if (new File(f, "Info.plist").exists()) {
					backups.add(f);
				}
			}
		}
	}

	/**
	 * Every backup folder: those of the sync app, the filtered ones, those in the custom
	 * locations of the preferences (folders of backups, and single backups).
	 */
	public static List<File> findBackups() {
		List<File> backups = new ArrayList<File>();
		addBackupsIn(getMobileSyncBackupFolder(), backups);
		addBackupsIn(getFilteredBackupFolder(), backups);
		// A custom location is a folder of backups and goes through the same subfolder scan, while
		// a single backup must hold Info.plist itself; a folder reached by two routes is listed
		// twice.
		for (Object location : (List<?>) Preferences.getPreferenceItem(Preferences.CUSTOM_BACKUP_LOCATIONS, new ArrayList<String>())) {
			addBackupsIn(new File(location.toString()), backups);
		}
		for (Object single : (List<?>) Preferences.getPreferenceItem(Preferences.CUSTOM_SINGLE_BACKUPS, new ArrayList<String>())) {
			if (new File(single.toString(), "Info.plist").exists()) {
				backups.add(new File(single.toString()));
			}
		}
		return backups;
	}

	/**
	 * Loads every backup found into filter; returns how many were taken.
	 */
	public static int loadBackups(BackupFileFilter filter, LoadingDialog dialog) {
		int loaded = 0;
		for (File backup : findBackups()) {
			try {
				// A skipped backup returns -1 and is not counted; an exception from one backup is
				// written to the dialog and the loop goes on.
				if (loadBackup(backup, filter, dialog, null) >= 0) {
					loaded++;
				}
			} catch (Exception e) {
				dialog.appendText("Could not read the backup in " + backup + ": " + e);
				if(Main.DEBUG) e.printStackTrace();
			}
		}
		filter.loadBackupsPostHook();
		return loaded;
	}

	/**
	 * The backup's details as the filters read them: udid, name, version, type, datelong.
	 */
	static HashMap<String, Object> readInfo(File backupFolder) throws Exception {
		NSDictionary info = (NSDictionary) PropertyListParser.parse(new File(backupFolder, "Info.plist"));
		HashMap<String, Object> backupInfo = new HashMap<String, Object>();
		// The udid falls back to the Target Identifier key, then to the folder name, so it is
		// never null.
		String udid = infoString(info, "Unique Identifier", "Target Identifier");
		backupInfo.put("udid", udid != null ? udid : backupFolder.getName());
		backupInfo.put("name", infoString(info, "Device Name", "Display Name"));
		backupInfo.put("version", infoString(info, "Product Version", null));
		backupInfo.put("type", infoString(info, "Product Type", null));
		NSObject date = info.get("Last Backup Date");
		// Without a Last Backup Date, the time Info.plist was last changed is used; both are
		// milliseconds since the epoch.
		backupInfo.put("datelong", date instanceof NSDate ? ((NSDate) date).getDate().getTime() : new File(backupFolder, "Info.plist").lastModified());
		return backupInfo;
	}

	private static String infoString(NSDictionary info, String key, String otherKey) {
		NSObject value = info.get(key);
		if (value == null && otherKey != null) {
			value = info.get(otherKey);
		}
		return value == null ? null : value.toString();
	}

	/**
	 * Loads one backup into filter, asking the dialog for the password of an encrypted one
	 * unless password is given. Returns the device id from the filter's sync, or -1 when the
	 * backup was skipped.
	 */
	public static long loadBackup(File backupFolder, BackupFileFilter filter, LoadingDialog dialog, String password) throws Exception {
		HashMap<String, Object> backupInfo = readInfo(backupFolder);
		dialog.appendText("Reading backup of " + backupInfo.get("name") + " (" + new Date((Long) backupInfo.get("datelong")) + ")");
		ManifestDBLocked manifest = new ManifestDBLocked();
		Keybag keybag = null;
		// An encrypted backup needs the filter's consent, a password and a successful unlock; each
		// failure skips the backup with -1 and a line in the dialog, and a wrong password is not
		// asked for again.
		if (ManifestDBLocked.isEncrypted(backupFolder)) {
			if (!filter.handleEncryptedBackups()) {
				dialog.appendText("Skipped: the backup is encrypted.");
				return -1;
			}
			if (password == null) {
				password = dialog.askPassword("The backup of " + backupInfo.get("name") + " is encrypted. Enter its password:");
			}
			if (password == null) {
				dialog.appendText("Skipped: no password given.");
				return -1;
			}
			try {
				keybag = manifest.unlock(backupFolder, password);
			} catch (Keybag.InvalidPasswordException wrong) {
				dialog.appendText("Skipped: wrong password for the backup of " + backupInfo.get("name") + ".");
				return -1;
			}
		}
		// Put even when null, so the filter's sync finds the key for unencrypted backups too.
		backupInfo.put("keybag", keybag);
		// Must follow unlock, because readManifest looks at the manifestKey of this same manifest
		// object.
		MBDB mbdb = readManifest(backupFolder, manifest);
		if (!filter.validateAndInfo(mbdb, keybag, backupFolder, dialog)) {
			return -1;
		}
		HashMap files = new HashMap();
		HashMap shaToKeys = new HashMap();
		if (filter.parseBackupMBDB()) {
			for (MBDB.Record r : mbdb.getRecordList()) {
				if (filter.wantsThisRecord(r.domain, r.path)) {
					// With domains the key reads as "HomeDomain-Library/SMS/sms.db", otherwise it
					// is just the path.
					filter.handleFile(files, filter.handleFileWithDomain() ? r.domain + "-" + r.path : r.path, r, backupFolder, keybag, shaToKeys);
				}
			}
		}
		// The decryption keys that handleFile gathered reach sync inside files under this key.
		files.put("shaToKeys", shaToKeys);
		// An empty file list of the same kind as the backup's, handed to sync and to
		// handleBackupLocation.
		MBDB dummy = mbdb instanceof ManifestDB ? new ManifestDB() : new MBDB();
		filter.reconstructMBDB(mbdb, backupFolder);
		long did = filter.sync(files, backupInfo, dummy);
		filter.handleBackupLocation(did, backupFolder.getAbsolutePath(), backupInfo, dummy);
		return did;
	}

	/**
	 * The backup's file list: Manifest.db (decrypted to a temporary copy with the manifest key
	 * when locked), or an old backup's Manifest.mbdb.
	 */
	static MBDB readManifest(File backupFolder, ManifestDBLocked unlocked) throws Exception {
		File db = new File(backupFolder, "Manifest.db");
		if (!db.exists()) {
			return new MBDB(new File(backupFolder, "Manifest.mbdb"));
		}
		// A manifest with no key is opened where it lies; otherwise its decrypted copy in a
		// temporary file is opened.
		if (unlocked.manifestKey == null) {
			return new ManifestDB(backupFolder, db.getName());
		}
		File plain = File.createTempFile("Manifest", ".db");
		try {
			Keybag.AESDecrypt(unlocked.manifestKey, db, plain);
			return new ManifestDB(plain.getParentFile(), plain.getName());
		} finally {
			plain.delete();
		}
	}
}
