/*
 * Base for reports shown as one HTML page. A subclass writes its page into a temporary file in
 * getHTMLForSummary; the window shows that file and, unless doCustomSave handles the save, copies
 * it when saving. The static helpers give every page the same frame. makeWriterAndBootstrapHeader
 * opens a UTF-8 writer and writes the head and the opening container, and one of the two close
 * methods must follow it. closeBootstrapHeadersAndWriter also ends the document and closes the
 * writer, while closeBootstrapHeadersLeaveOpen leaves both to the caller. The notices for trial
 * limits and missing data are shared snippets written into the body.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A summary shown as an HTML page, and saved as that page unless doCustomSave writes something
 * else. The helpers write the pages' common head and foot.
 */
public abstract class ScavengerHTMLSummary extends ScavengerSummary {

	/** The page, in a temporary file. */
	public abstract File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException;

	/**
	 * The file name offered when saving; or "description|*.ext1;*.ext2|name" to offer several
	 * types.
	 */
	public abstract String getDefaultSaveName();

	/**
	 * Saves to newLocation in a way of the summary's own and returns true; false leaves the
	 * caller to save the page.
	 */
	public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID) {
		// The default false makes the caller save the page itself; ScavengerUI.save then copies
		// the page file.
		return false;
	}

	public String getCustomSaveMessage(String newLocation) {
		// The status text shown after a successful save.
		return "Saved to " + newLocation + ".";
	}

	/** What to open after a save to defaultLocation. */
	public String getCustomSaveOpenLocation(String defaultLocation) {
		return defaultLocation;
	}

	/**
	 * Opens htmlFile for writing and writes the page head: the title, jQuery from res/js, the
	 * few list, button and alert styles the pages use; then opens the body's container.
	 */
	public static BufferedWriter makeWriterAndBootstrapHeader(File htmlFile, String title) throws IOException {
		// The encoding is set to UTF-8 explicitly, so the bytes match the charset declared in the
		// meta tag whatever the platform default is.
		BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(htmlFile), StandardCharsets.UTF_8));
		htmlWriter.write("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">");
		// The title is escaped, since it can come from a summary's own text.
		htmlWriter.write("<title>" + StringEscapeUtils.escapeHtml4(title) + "</title>");
		htmlWriter.write("<script src=\"" + Util.getHTMLResURL("res/js/jquery.min.js") + "\"></script>");
		htmlWriter.write("<style>body { font-family: sans-serif; font-size: 14px; color: #333; } .container { padding: 0 15px; } * { box-sizing: border-box; }"
				+ " .list-group { padding: 0; margin-bottom: 20px; } .list-group-item { display: block; padding: 10px 15px; border: 1px solid #ddd; margin-bottom: -1px; color: #555; text-decoration: none; }"
				+ " small { color: #777; } .btn { display: inline-block; padding: 6px 12px; border-radius: 4px; text-decoration: none; } .btn-primary { color: #fff; background: #337ab7; }"
				+ " .img-circle { border-radius: 50%; } .alert { padding: 15px; margin: 20px 0; border: 1px solid #faebcc; border-radius: 4px; background: #fcf8e3; }</style>");
		// The container div is left open for the body. closeBootstrapHeadersLeaveOpen or
		// closeBootstrapHeadersAndWriter closes it.
		htmlWriter.write("</head><body><div class=\"container\">\n");
		return htmlWriter;
	}

	/** Closes the container, leaving the writer open for the caller's scripts and closing tags. */
	public static void closeBootstrapHeadersLeaveOpen(BufferedWriter htmlWriter) throws IOException {
		// Only the container is closed here; body, html and the writer stay open.
		htmlWriter.write("</div>\n");
	}

	public static void closeBootstrapHeadersAndWriter(BufferedWriter htmlWriter) throws IOException {
		closeBootstrapHeadersLeaveOpen(htmlWriter);
		htmlWriter.write("</body></html>\n");
		// Closing flushes the buffered page. A page whose writer is never closed can be left cut
		// short on disk.
		htmlWriter.close();
	}

	/** The page body when the backup has no readable copy of what the summary reads. */
	public static void writeNeedsEncryption(BufferedWriter htmlWriter, String what) throws IOException {
		// The label is escaped once and used in both the heading and the paragraph.
		String name = StringEscapeUtils.escapeHtml4(what);
		htmlWriter.write("<h3>No " + name + " found</h3>");
		htmlWriter.write("<p>This backup has no readable " + name + ". Either the backup is encrypted and its password was not given,"
				+ " or the phone did not keep it. To read an encrypted backup, choose it again and enter its password.</p>");
	}

	/**
	 * In trial mode, when more than limit of total items exist, says that only limit are shown
	 * and links to the full version.
	 */
	public static void writeTrialFooter(BufferedWriter htmlWriter, int limit, String itemLabel, int total, String actualUDID,
			boolean trial, boolean forSave, String tag) throws IOException {
		// Nothing is written outside trial mode or when everything fits. With limit 3, a total of
		// 3 writes nothing and a total of 4 writes "3 of 4". forSave is not read.
		if (!trial || total <= limit) {
			return;
		}
		// tag is appended to the purchase link as its query value, and the item label is escaped.
		htmlWriter.write("<div class=\"alert\">This trial shows " + limit + " of " + total + " " + StringEscapeUtils.escapeHtml4(itemLabel)
				+ ". <a href=\"http://vendor.example/purchase.html?src=" + tag + "\">Buy the full version</a> to see them all.</div>");
	}

	public DateFormat getShortDateFormatter() {
		return Util.getDateFormatDateTimeShort();
	}

	/** A page saying the backup at backupPath was moved or deleted while it was read. */
	public File getHTMLForDissapeared(String backupPath) throws IOException {
		// A new temporary file each time, removed when the program exits.
		File htmlTempFile = File.createTempFile("dissapeared", ".html");
		htmlTempFile.deleteOnExit();
		// The title comes from the subclass, so the page is titled like the summary that failed.
		BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, getTitle());
		htmlWriter.write("<h3>The backup can't be read</h3><p>The backup at " + StringEscapeUtils.escapeHtml4(backupPath)
				+ " was moved or deleted while it was open. Choose a backup again from the list.</p>");
		closeBootstrapHeadersAndWriter(htmlWriter);
		return htmlTempFile;
	}
}
