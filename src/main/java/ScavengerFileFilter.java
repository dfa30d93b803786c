/*
 * Acts as the BackupFileFilter that the backup browser hands to BackupLoader. It turns down every
 * per-file callback and does its work only in validateAndInfo, where it keeps the loaded backup's
 * file list and files its keybag under currentUDID in a static map. The caller must set
 * currentUDID before loading, because that is the key the keybag is stored under. parseKeybag can
 * then answer for any backup loaded in this run. generateSummaries builds the fixed list of
 * reports from the kept file list and the backup folder, and each summary decides for itself
 * whether it is enabled.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The backup browser's side of BackupLoader: it takes no files, only the backup's file list and
 * keybag, and makes the summaries (reports) of the backup.
 */
public class ScavengerFileFilter implements BackupFileFilter {
	/** The device id of the backup being loaded; set before BackupLoader.loadBackup. */
	public String currentUDID;
	/** The file list of the backup last loaded; null when it could not be read. */
	public MBDB currentMBDB;

	/** Device id to (keybag or null, backup is encrypted), for each backup loaded. */
	private static final HashMap<String, Pair<Keybag, Boolean>> keybags = new HashMap<String, Pair<Keybag, Boolean>>();

	/**
	 * The unlocked keybag of the backup of udid, or null, and whether that backup is encrypted. A
	 * backup that was not loaded (as an encrypted one without its password) counts as encrypted
	 * without a keybag.
	 */
	public static Pair<Keybag, Boolean> parseKeybag(String udid, boolean warnIfLocked) {
		// A udid with no entry is one whose load never reached validateAndInfo in this run, for
		// example because loading failed before it.
		Pair<Keybag, Boolean> keyPair = keybags.get(udid);
		if (keyPair == null) {
			// A missing entry is reported as encrypted with no keybag, so a caller's "encrypted
			// and locked" check, such as the status line in ScavengerUI.chooseBackup, treats it as
			// locked.
			keyPair = Pair.of(null, true);
		}
		// Only the locked case prints the warning. An unencrypted backup, or an encrypted one with
		// its keybag, prints nothing.
		if (warnIfLocked && keyPair.getRight() && keyPair.getLeft() == null) {
			System.out.println("The backup of " + udid + " is encrypted and was not unlocked.");
		}
		return keyPair;
	}

	/** The summaries of the backup: the browser's, call history, per-app contacts, photos and recovered files. */
	public ArrayList<ScavengerSummary> generateSummaries(MBDB mbdb, File backupFolder) {
		// hmbdb is checked for null only before the text-input summary at the end of this group.
		// The call-history and browser summaries are handed it as it is.
		HashRecordList hmbdb = HashRecordList.fromMBDB(mbdb);
		ArrayList<ScavengerSummary> summaries = new ArrayList<ScavengerSummary>();
		summaries.add(new CallHistorySummary(hmbdb, backupFolder));
		// The second call-history summary is the same class built with the extra true flag, so the
		// list always holds two of them.
		summaries.add(new CallHistorySummary(hmbdb, backupFolder, true));
		summaries.add(new SafariData.SafariBrowsingSummary2(hmbdb, backupFolder));
		summaries.add(new SafariData.SafariBrowsingSummary(hmbdb, backupFolder));
		summaries.add(new SafariData.SafariTabsSummary(hmbdb, backupFolder));
		summaries.add(new SafariData.SafariTabs14Summary(hmbdb, backupFolder));
		summaries.add(new SafariData.SafariBookmarksSummary(hmbdb, backupFolder));
		summaries.add(new SafariData.SafariSearchSummary(hmbdb, mbdb, backupFolder));
		if (hmbdb != null) {
			summaries.add(new UITextInputContextIdentifiersSummary(hmbdb, backupFolder));
		}
		// the photo libraries, their photos named after their album and given date and place from Photos.sqlite
		PhotoGallerySummary.CameraRollMetadataAdder photosDB = new PhotoGallerySummary.CameraRollMetadataAdder(hmbdb, backupFolder);
		// Each row is {title, filter}, and the loop below reads them by index as String and
		// PhotoGalleryFilter. A new row must keep that order and those types.
		Object[][] libraries = {{"Camera Roll", NicePhotoGallery.mediaUnder("CameraRollDomain", "Media/DCIM/", "Media/PhotoData/CPLAssets/")},
				{"Photo Stream", NicePhotoGallery.mediaUnder("MediaDomain", "Media/PhotoStreamsData/")},
				{"Shared Albums", NicePhotoGallery.mediaUnder("CameraRollDomain", "Media/PhotoData/PhotoCloudSharingData/")},
				{"Synced Photos", NicePhotoGallery.mediaUnder("CameraRollDomain", "Media/PhotoData/Sync/")}};
		for (Object[] library : libraries) {
			// Each gallery gets its own fresh iterator over the records, because galleries cannot
			// share one iterator. With no file list the gallery gets null instead, and all four
			// still share the one photosDB metadata adder.
			summaries.add(new PhotoGallerySummary(mbdb == null ? null : mbdb.getRecordList().iterator(), backupFolder, (NicePhotoGallery.PhotoGalleryFilter) library[1],
					new PhotoGallerySummary.PhotoFileNamer(new PhotoGallerySummary.CameraRollFileNamer()), photosDB, (String) library[0]));
		}
		// files recovered by their contents from the backup folder, even without its file list
		summaries.add(new RawPhotoGallerySummary(backupFolder, mbdb));
		// These summaries scan the backup folder by content and take mbdb only alongside it, so
		// they are still built when the file list could not be read.
		summaries.add(new RawPhotoGallerySummary(backupFolder, new RawPhotoGallerySummary.PDFRawFilter(), mbdb));
		summaries.add(new RawPhotoGallerySummary(backupFolder, new RawPhotoGallerySummary.iWorkRawFilter(), mbdb));
		// The arrays are the content types and the file endings to match. The next argument is the
		// ending given to the saved files, which is null for AMR.
		summaries.add(new RawAudioSummary(backupFolder, new String[] {"audio/mp4"}, new String[] {".mp4a"}, ".m4a", "M4A Audio"));
		summaries.add(new RawAudioSummary(backupFolder, new String[] {"audio/amr"}, new String[] {".amr"}, null, "AMR Voicemail"));
		return summaries;
	}

	@Override
	public boolean handleEncryptedBackups() {
		// Encrypted backups are accepted, so validateAndInfo still receives their keybag.
		return true;
	}

	@Override
	public boolean parseBackupMBDB() {
		return false;
	}

	@Override
	public boolean handleFileWithDomain() {
		return true;
	}

	@Override
	public boolean wantsThisRecord(String domain, String path) {
		// Every record is turned down, which is why both handleFile overloads can do nothing.
		return false;
	}

	@Override
	public void handleFile(HashMap map, String key, MBDB.Record r, File backupFolder, Keybag keybag, Map shaToDecryptMap)
			throws BadPaddingException {
	}

	@Override
	public void handleFile(HashMap map, String path, String backupFilePath, String domain, byte[] enc_key, Short flags,
			Keybag maybeKeybag, Map shaToDecryptMap) {
	}

	/** Keeps the backup's file list and keybag. */
	@Override
	public boolean validateAndInfo(MBDB mbdb, Keybag maybeKeybag, File backupFolder, LoadingDialog dialog) {
		currentMBDB = mbdb;
		// The encrypted flag is taken from whether a keybag came at all. A backup that reaches
		// here without a keybag is therefore filed as unencrypted, while one that never reaches
		// here counts as encrypted in parseKeybag.
		keybags.put(currentUDID, Pair.of(maybeKeybag, maybeKeybag != null));
		return true;
	}

	@Override
	public long sync(Map files, Map backupInfo, MBDB dummyMBDB) {
		// No syncing is done here; the count is always 0.
		return 0;
	}

	@Override
	public void handleBackupLocation(long did, String backupPath, Map deviceInfo, MBDB dummy) {
	}

	@Override
	public void reconstructMBDB(MBDB toInsertMBDB, File backupDir) {
	}

	@Override
	public void loadBackupsPostHook() {
	}
}
