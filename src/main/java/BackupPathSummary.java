/*
 * One summary page of the chat list, written as a temporary HTML file that holds the backup
 * folder's absolute path and the number of records in its file list. The base class supplies the
 * page's header and footer through makeWriterAndBootstrapHeader and
 * closeBootstrapHeadersAndWriter. The getters give the titles, icon and save name used to list the
 * page.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The last entry of the chat list: where on this computer the chosen backup is kept, and how
 * many files its manifest lists.
 */
public class BackupPathSummary extends ScavengerHTMLSummary {
	private final MBDB mbdb;
	private final File backupFolder;

	public BackupPathSummary(MBDB mbdb, File backupFolder) {
		this.mbdb = mbdb;
		this.backupFolder = backupFolder;
		// Without a folder there is nothing to show, so the entry is disabled.
		isEnabled = backupFolder != null;
	}

	@Override
	public String getTitle() {
		return "Backup Location";
	}

	@Override
	public String getImageName() {
		return "icon32.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Backup Location";
	}

	@Override
	public String getLoadingMessage() {
		return "Finding the backup...";
	}

	@Override
	public String getDefaultSaveName() {
		return "Backup Location.html";
	}

	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		File htmlTempFile = File.createTempFile("backup_path", ".html");
		htmlTempFile.deleteOnExit();
		BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, getTitle());
		htmlWriter.write("<h3>Backup location</h3>");
		// The udid and the path are HTML-escaped, so characters such as < or & in a folder name
		// show as text.
		htmlWriter.write("<p>The chats above are read from the backup of " + StringEscapeUtils.escapeHtml4(actualUDID) + ", kept in this folder:</p>");
		htmlWriter.write("<p class=\"list-group-item\">" + StringEscapeUtils.escapeHtml4(this.backupFolder.getAbsolutePath()) + "</p>");
		if (mbdb != null) {
			htmlWriter.write("<p>Its manifest lists " + mbdb.getRecordList().size() + " files.</p>");
		} else {
			htmlWriter.write("<p>Its manifest could not be read; files are looked up by their names in the folder.</p>");
		}
		closeBootstrapHeadersAndWriter(htmlWriter);
		return htmlTempFile;
	}
}
