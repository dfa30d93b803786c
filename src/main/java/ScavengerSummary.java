/*
 * Base of every report listed in the backup browser. The window reads each summary's title, icon
 * and loading texts, and lists it only if isEnabled is true once the summary has been built.
 * searchRawFiles lets a summary reach a backup file by domain and path through the backup folder's
 * own naming when the manifest can't supply it.
 */
import java.io.File;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * One report of a backup in the backup browser window: its title and icon in the list, the
 * words of its loading window, and whether this backup has what it reads.
 */
public abstract class ScavengerSummary {
	/** False when this backup lacks what the summary reads; the window then leaves it out. */
	public boolean isEnabled;

	public abstract String getTitle();

	/** The icon's file name under res/. */
	public abstract String getImageName();

	public abstract String getLoadingTitle();

	public abstract String getLoadingMessage();

	/** An icon made for this summary, or null to use getImageName's. */
	public Image getDynamicImage(Display display) {
		return null;
	}

	/** Whether a trial user may save; the summaries limit what they write in trial mode. */
	public boolean allowTrialSave() {
		return true;
	}

	/**
	 * A file of the backup known only by domain and path, when the manifest is missing or lacks
	 * it: the file stored under the hash of "domain-relPath". Null when there is no such file,
	 * or when the backup is encrypted, for without the manifest there is no key to read it.
	 */
	public static MBDB.Record searchRawFiles(File backupFolder, String domain, String relPath) {
		// A record is built from domain and path alone, and the folder is checked for its file
		// before anything else.
		MBDB.Record r = new ManifestDB().newRecord(domain, relPath);
		if (Util.findRecordInBackup(backupFolder, r) == null) {
			return null;
		}
		try {
			// The encryption check runs only after the file is known to exist.
			if (ManifestDBLocked.isEncrypted(backupFolder)) {
				return null;
			}
		} catch (Exception noManifestPlist) {
		}
		return r;
	}
}
