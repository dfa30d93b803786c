/*
 * Lets a subclass build a summary page from one plist without reading it itself. getHTMLForSummary
 * parses plistRecord with the keybag and hands the root to getHTMLForPlistContents. A plist that
 * can't be read still produces a page, built from a null root.
 */
import java.io.File;
import java.io.IOException;

import com.dd.plist.NSObject;

/**
 * A summary whose page is made from one plist of the backup, plistRecord, decrypted where needed.
 */
public abstract class PListScavengerSummary extends ScavengerHTMLSummary {
	/**
	 * Must hold the record before getHTMLForSummary is called; nothing here assigns it.
	 */
	protected MBDB.Record plistRecord;

	/** The page for the parsed plist; root is null when it is missing or can't be parsed. */
	public abstract File getHTMLForPlistContents(Keybag keybag, boolean trial, File backupFolder, String actualUDID, NSObject root) throws IOException;

	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		NSObject root = null;
		try {
			root = EncryptionReader.parsePlist(keybag, backupFolder, plistRecord);
		} catch (Exception e) {
			if(Main.DEBUG) e.printStackTrace();
		}
		return getHTMLForPlistContents(keybag, trial, backupFolder, actualUDID, root);
	}
}
