/*
 * Builds an HTML report of the WhatsApp calls held in one app container.
 * generateWhatsAppCallSummaries finds the call database, first in the backup's record list and
 * then by searching raw files, finds the chat database the same way, and wraps both in one
 * summary. getHTMLForSummary later opens both over JDBC and reads each call with its participants,
 * newest first. It looks each participant up in the chat database for a name and writes one table
 * row per call into a temporary HTML file. The chat database only adds names, so the report still
 * works without it.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The WhatsApp calls of one app group container (WhatsApp's or WhatsApp Business's), from its
 * CallHistory.sqlite: when, voice or video, incoming or outgoing, how long and with whom, the
 * people named from the chats of the same container where they have one.
 */
public class WhatsAppCallSummary extends ScavengerHTMLSummary {
	/**
	 * Only read by getTitle, which compares it with the business domain constant.
	 */
	private final String domain;
	private final MBDB.Record callHistory;
	/**
	 * May be null; participants are then listed by JID alone.
	 */
	private final MBDB.Record chatStorage;

	/** One summary when the container has a call database, else none. */
	public static Collection<ScavengerSummary> generateWhatsAppCallSummaries(HashRecordList hmbdb, String domain, File backupFolder, Keybag keybag) {
		ArrayList<ScavengerSummary> summaries = new ArrayList<ScavengerSummary>();
		// A null record list goes straight to the raw file search below.
		MBDB.Record calls = (hmbdb != null) ? hmbdb.findRecord(domain, DecipherChatFileFilter.WA_SHARED_CALL_HISTORY) : null;
		if (calls == null) {
			calls = ScavengerSummary.searchRawFiles(backupFolder, domain, DecipherChatFileFilter.WA_SHARED_CALL_HISTORY);
		}
		// an encrypted backup that was not unlocked can't be read
		if (calls == null || (calls.hasEncryptionKey() && keybag == null)) {
			// The list stays empty, so no summary exists for this domain.
			return summaries;
		}
		MBDB.Record chats = (hmbdb != null) ? hmbdb.findRecord(domain, DecipherChatFileFilter.WA_SHARED_CHAT_STORAGE) : null;
		if (chats == null) {
			chats = ScavengerSummary.searchRawFiles(backupFolder, domain, DecipherChatFileFilter.WA_SHARED_CHAT_STORAGE);
		}
		summaries.add(new WhatsAppCallSummary(domain, calls, chats));
		return summaries;
	}

	public WhatsAppCallSummary(String domain, MBDB.Record callHistory, MBDB.Record chatStorage) {
		this.domain = domain;
		this.callHistory = callHistory;
		this.chatStorage = chatStorage;
		// Always true when built by the factory above, which never passes a null call record.
		isEnabled = callHistory != null;
	}

	@Override
	public String getTitle() {
		return domain.equals(DecipherChatFileFilter.WA_SHARED_BIZ_DOMAIN) ? "WhatsApp Business Calls" : "WhatsApp Calls";
	}

	@Override
	public String getImageName() {
		return "phone.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Accessing WhatsApp Calls";
	}

	@Override
	public String getLoadingMessage() {
		return "Reading WhatsApp call history...";
	}

	@Override
	public String getDefaultSaveName() {
		return getTitle() + ".html";
	}

	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		File htmlTempFile = File.createTempFile("wa_calls", ".html");
		htmlTempFile.deleteOnExit();
		BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, getTitle());
		htmlWriter.write("<h3>" + getTitle() + "</h3>");
		// A null connection is treated as a database that could not be opened without keys, so the
		// page holds only that note and is still returned.
		Connection callConn = SqliteJDBC.connectToDB(callHistory, null, backupFolder, keybag);
		if (callConn == null) {
			writeNeedsEncryption(htmlWriter, getTitle());
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		}
		// A chat database that is missing or can't be opened leaves chatConn null; calls are still
		// listed, without names.
		Connection chatConn = (chatStorage != null) ? SqliteJDBC.connectToDB(chatStorage, null, backupFolder, keybag) : null;
		try {
			// Prepared once and rebound for every participant; only the first matching session's
			// name is used.
			PreparedStatement nameStmt = (chatConn != null) ? chatConn.prepareStatement("SELECT ZPARTNERNAME FROM ZWACHATSESSION WHERE ZCONTACTJID=?") : null;
			// one row a call, with the people in it
			ResultSet calls = callConn.createStatement().executeQuery("SELECT ZWACDCALLEVENT.ZDATE, ZWACDCALLEVENT.ZDURATION, ZWAAGGREGATECALLEVENT.ZINCOMING, ZWAAGGREGATECALLEVENT.ZVIDEO,"
					+ " (SELECT group_concat(ZJIDSTRING, ' ') FROM ZWACDCALLEVENTPARTICIPANT WHERE ZWACDCALLEVENTPARTICIPANT.Z1PARTICIPANTS=ZWACDCALLEVENT.Z_PK)"
					+ " FROM ZWACDCALLEVENT LEFT JOIN ZWAAGGREGATECALLEVENT ON ZWAAGGREGATECALLEVENT.Z_PK=ZWACDCALLEVENT.Z1CALLEVENTS ORDER BY ZWACDCALLEVENT.ZDATE DESC");
			DateFormat formatter = getShortDateFormatter();
			final int limit = 3;
			int total = 0;
			htmlWriter.write("<table cellpadding=\"6\"><tr><th>Date</th><th>Call</th><th>Duration</th><th>With</th></tr>");
			while (calls.next()) {
				total++;
				// In trial mode only the first three rows, which are the newest calls, are
				// written, but total still counts every row so the footer can report the full
				// number.
				if (trial && total > limit) continue;
				long duration = calls.getLong(2);
				// The LEFT JOIN leaves ZINCOMING and ZVIDEO NULL for a call with no aggregate row;
				// getBoolean reads NULL as false, so such a call shows as a voice, outgoing call.
				boolean incoming = calls.getBoolean(3);
				// A zero duration marks the call as unanswered; for example, an incoming voice
				// call with duration 0 gives "Voice, Incoming - Not Answered".
				String type = (calls.getBoolean(4) ? "Video, " : "Voice, ") + (incoming ? (duration > 0 ? "Incoming" : "Incoming - Not Answered") : (duration > 0 ? "Outgoing" : "Outgoing - No Answer"));
				StringBuilder with = new StringBuilder();
				String jids = calls.getString(5);
				// group_concat gives NULL when a call has no participant rows, which leaves the
				// With cell empty; otherwise the space-joined JIDs are split back apart.
				for (String jid : (jids == null) ? new String[0] : jids.split(" ")) {
					String name = null;
					if (nameStmt != null) {
						nameStmt.setString(1, jid);
						ResultSet nameRS = nameStmt.executeQuery();
						if (nameRS.next()) {
							name = nameRS.getString(1);
						}
						nameRS.close();
					}
					if (with.length() > 0) with.append("<br/>");
					// Name and JID are escaped, but the <br/> separators are added outside the
					// escaping so they stay markup.
					with.append(StringEscapeUtils.escapeHtml4((name != null) ? name + " (" + jid + ")" : jid));
				}
				// The normalized timestamp is taken as seconds and multiplied by 1000 for Date's
				// milliseconds.
				htmlWriter.write("<tr><td>" + formatter.format(new Date(PDB.normalizedTimestamp(calls.getLong(1)) * 1000)) + "</td><td>" + type + "</td><td>"
						+ CallHistorySummary.convertSecondsToWords(duration) + "</td><td>" + with + "</td></tr>");
			}
			htmlWriter.write("</table><p>" + total + " total call(s).</p>");
			writeTrialFooter(htmlWriter, limit, "WhatsApp calls", total, actualUDID, trial, false, "whatsapp_calls");
			calls.close();
			if (nameStmt != null) nameStmt.close();
		} catch (SQLException e) {
			if (Main.DEBUG) e.printStackTrace();
			// Whatever part of the table was already written stays in the page, followed by this
			// escaped error text.
			htmlWriter.write("<p>This WhatsApp call history could not be read: " + StringEscapeUtils.escapeHtml4(e.getMessage()) + "</p>");
		} finally {
			try {
				// Runs after success and after an SQL failure alike; errors while closing are only
				// printed in debug mode.
				callConn.close();
				if (chatConn != null) chatConn.close();
			} catch (SQLException e) {
				if (Main.DEBUG) e.printStackTrace();
			}
		}
		closeBootstrapHeadersAndWriter(htmlWriter);
		return htmlTempFile;
	}
}
