/*
 * BackupLoader.loadBackup calls these in order for each backup. It calls handleEncryptedBackups
 * for encrypted ones, then validateAndInfo, then, if parseBackupMBDB is true, wantsThisRecord and
 * the record form of handleFile for each record. After that come reconstructMBDB, sync, and
 * handleBackupLocation with the device id that sync returned; loadBackups calls
 * loadBackupsPostHook at the end.
 */
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;

/**
 * What a program takes from each backup: BackupLoader offers it every backup and every file of
 * each, and hands it the files it wants to store.
 */
public interface BackupFileFilter {
	/** Whether encrypted backups are offered (after their password is asked for). */
	public boolean handleEncryptedBackups();

	/** Whether each record of the backup's file list is offered to wantsThisRecord. */
	public boolean parseBackupMBDB();

	/** Whether the files map is keyed by "domain-path" rather than by path alone. */
	public boolean handleFileWithDomain();

	/**
	 * Asked for each record of the file list; true sends the record to handleFile.
	 */
	public boolean wantsThisRecord(String domain, String path);

	/** Puts the wanted record's file into map under key. */
	public void handleFile(HashMap map, String key, MBDB.Record r, File backupFolder, Keybag keybag, Map shaToDecryptMap)
			throws BadPaddingException;

	public void handleFile(HashMap map, String path, String backupFilePath, String domain, byte[] enc_key, Short flags,
			Keybag maybeKeybag, Map shaToDecryptMap);

	/** False skips this backup. */
	public boolean validateAndInfo(MBDB mbdb, Keybag maybeKeybag, File backupFolder, LoadingDialog dialog);

	/** Stores the files of one backup; returns the device id they were stored under. */
	public long sync(Map files, Map backupInfo, MBDB dummyMBDB) throws PDBException;

	/**
	 * Gets the device id that sync returned, the backup's absolute path, its Info.plist details
	 * and the same empty MBDB that sync was given.
	 */
	public void handleBackupLocation(long did, String backupPath, Map deviceInfo, MBDB dummy);

	public void reconstructMBDB(MBDB toInsertMBDB, File backupDir);

	/** Called once after every backup was loaded. */
	public void loadBackupsPostHook();
}
