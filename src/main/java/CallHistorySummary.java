/*
 * Builds the call-history view of a backup, either as an HTML page or as a CSV file, from a call
 * history SQLite database, and matches each number against the address book. The constructors find
 * the database records in the backup's record list and keep them as instance state.
 * getCallHistoryIterator opens the connections and wraps one query in a lazy iterator that turns
 * each row into a CallHistoryEntry with a display name, organisation, photo and call-type label.
 * The HTML and CSV writers both drain that iterator, count every row, and in trial mode write only
 * the first three. Each writer must close the iterator to release its result set, statement and
 * connections.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.sqlite.Function;

/**
 * Instances are set up once by a constructor. After that, each save or render opens its own
 * iterator and does not change the stored records.
 */
public class CallHistorySummary extends ScavengerHTMLSummary {

	@Override
	public String getTitle() {return _title;}

	@Override
	public String getImageName() {return "phone.png";}

	@Override
	public String getLoadingTitle() {return "Accessing Call History";}

	@Override
	public String getLoadingMessage() {return "Reading Call History and Contacts...";}

	@Override
	public String getDefaultSaveName() {return "Call History as HTML or CSV|*.html;*.csv|Call History";}

	@Override
	public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID) {
		if (newLocation.toLowerCase().endsWith(".csv")) {
			writeCSVForCalls(newLocation, keybag, trial, backupFolder, actualUDID);
			return true;
		}
		return false;
	}

	/**
	 * Writes a header row and then one row per call, with every field passed through
	 * Util.escapeCSV. Any failure, including one while opening the iterator, ends up wrapped in a
	 * RuntimeException. The finally block closes the iterator whether or not writing succeeded.
	 */
	private void writeCSVForCalls(String newLocation, Keybag keybag,
			boolean trial, File backupFolder, String actualUDID) {
		CallHistoryIterator<CallHistoryEntry> callHistoryItr = null; 
		// The file is encoded as UTF-8 explicitly, so contact names do not depend on the
		// platform's default charset.
		try (BufferedWriter csvWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newLocation), Charset.forName("UTF-8")))) {
			try {
				callHistoryItr = getCallHistoryIterator(keybag, trial, backupFolder, actualUDID);
			} catch (Exception e) {
				// A SQLException from opening the databases is wrapped here. The outer catch then
				// wraps it a second time.
				throw new RuntimeException(e);
			}
			final DateFormat formatter = getShortDateFormatter();
			String lineTerm = System.getProperty("line.separator");
			csvWriter.write("Contact,Number,Date,Call Type,Duration");
			csvWriter.write(lineTerm);
			final int limit = 3;
			int total = 0;
			// Same trial rule as the HTML path: all rows are counted, only the first three are
			// written. A null iterator (no connection or no matching schema, which the page reports
			// as unreadable) leaves the header alone.
			while (callHistoryItr != null && callHistoryItr.hasNext()) {
				CallHistoryEntry entry = callHistoryItr.next();
				total++;
				if (trial && total > limit) continue;
				csvWriter.write(Util.escapeCSV(entry.displayName));
				csvWriter.write(",");
				csvWriter.write(Util.escapeCSV(entry.address));
				csvWriter.write(",");
				String dateStr; 
				// The date column is read raw. Rows from the newer schema pass through
				// PDB.normalizedTimestamp before the conversion to milliseconds. Legacy rows are
				// taken as seconds and multiplied by 1000 directly.
				if (entry.newCallDB) dateStr = formatter.format(new Date(PDB.normalizedTimestamp(entry.date) * 1000));
				else dateStr = formatter.format(new Date(entry.date * 1000));
				csvWriter.write(Util.escapeCSV(dateStr));
				csvWriter.write(",");
				csvWriter.write(Util.escapeCSV(entry.callType));
				csvWriter.write(",");
				csvWriter.write(Util.escapeCSV(convertSecondsToWords(entry.duration)));
				csvWriter.write(lineTerm);
			}
			csvWriter.close();
		} catch (Throwable t) {
			throw new RuntimeException(t);
		} finally {
			if (callHistoryItr != null) callHistoryItr.close();
		}
	}
	
	/**
	 * Appends one self-contained div block per call to an already open page. The page's filter
	 * script shows and hides these blocks by class "growing" and by their data-dbbcontact
	 * attribute, so both must stay in this markup.
	 */
	private void writeHTMLForCall(BufferedWriter htmlWriter, CallHistoryEntry callHistoryEntry) {
		final DateFormat formatter = getShortDateFormatter();

		final String address = callHistoryEntry.address;
		final String displayName = callHistoryEntry.displayName;
		final String orgz = callHistoryEntry.orgz;
		final String callType = callHistoryEntry.callType;
		final long date = callHistoryEntry.date;
		final long duration = callHistoryEntry.duration;
		final byte[] thumb = callHistoryEntry.thumb;
		
		
		try {
			// The attribute holds the lowercased display name, then the address and organisation
			// when present, then the call type. The address is added only when it differs from the
			// name, so the same text is not repeated. The filter script matches typed text as a
			// substring of this value.
			htmlWriter.write("<div class=\"growing\" data-dbbcontact=\"" );
			htmlWriter.write(escapeHTML(displayName.toLowerCase()));
			if (address != null) {
				if (!displayName.equals(address)) htmlWriter.write(" " + escapeHTML(address.toLowerCase()));
			}
			if (orgz != null) {
				htmlWriter.write(" " + escapeHTML(orgz.toLowerCase()));
			}
			if (callType != null) {
				htmlWriter.write(" " + escapeHTML(callType));
			}
			htmlWriter.write("\">");
			htmlWriter.write("<table>");

			htmlWriter.write("<tr>");
			htmlWriter.write("<td style=\"padding-right:15px; margin-right:15px\">");
			htmlWriter.write("<img width=\"50\" class=\"img img-responsive img-circle");
			// With a contact photo, the image gets an inline base64 data URI. Without one it gets
			// the needsCallIcon class and no src, and a script at the end of the page fills in the
			// shared icon.
			if (thumb != null) {
				 htmlWriter.write("\" src=\"data:image;base64,");
				 htmlWriter.write(Base64.encodeBase64String(thumb));
				 htmlWriter.write("\"");
			} else htmlWriter.write(" needsCallIcon\"");
			htmlWriter.write(" />");
			htmlWriter.write("</td><td>");
			htmlWriter.write("<h4>" + escapeHTML(displayName) + "</h4>"); 
			if (orgz != null) {
				htmlWriter.write("<div style=\"color:#BBB\">" + escapeHTML(orgz) + "</div>");
			}
			htmlWriter.write("</td></tr>");
			
			if (address != null) {
				if (!displayName.equals(address)) {
					// If the display name is plain different than the address field, we display
					// it here.
					htmlWriter.write("<tr><td></td><td>");
					htmlWriter.write(escapeHTML(address));
					htmlWriter.write("</td></tr>");
				}
			}

			String dateStr; 
			if (callHistoryEntry.newCallDB) dateStr = formatter.format(new Date(PDB.normalizedTimestamp(date) * 1000));
			else dateStr = formatter.format(new Date(date * 1000));
			if (Main.DEBUG) System.out.println("Call log item on: " + dateStr);
			htmlWriter.write("<tr><td></td><td>" + dateStr + "</td></tr>");
			htmlWriter.write("<tr><td></td><td>" + escapeHTML(callType) + "</td></tr>");
			// Calls with zero duration get no duration row. The CSV writer, by contrast, still
			// writes "0 seconds" for them.
			if (duration > 0) {
				htmlWriter.write("<tr><td></td><td> " + convertSecondsToWords(duration) + "</td></tr>");
			}
			htmlWriter.write("</table><hr/></div>");
			
			
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}

	}
	
	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		final int limit = 3;
		int total = 0;
		File htmlTempFile = File.createTempFile("call_history", ".html");
		htmlTempFile.deleteOnExit();

		BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Handset Archive Viewer Call History");
		// Without a call history record there is nothing to query. The page carries only the
		// notice from writeNeedsEncryption and is returned early.
		if (callHistoryDB == null) {
			String name = getTitle();
			ScavengerHTMLSummary.writeNeedsEncryption(htmlWriter, name);
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		}

		htmlWriter.write("<style> #filtertext { width: 100%; font-size: 16px; padding: 12px 12px 12px 12px; border: 1px solid #337ab7; margin-bottom: 12px; }</style>");
		
		CallHistoryIterator<CallHistoryEntry> callHistoryItr = null; 
		// Both failure cases lead to the same error page below. A thrown exception and a null
		// return (no connection, or no query matched the schema) are handled alike.
		try {
			callHistoryItr = getCallHistoryIterator(keybag, trial, backupFolder, actualUDID);
		} catch (Exception e) {
			callHistoryItr = null;
		}
		if (callHistoryItr == null) {
			htmlWriter.write("<p>Error reading Call History data file. This may be from a very old call history database, or a corrupt call history file. Please contact us if you think you're seeing this message in error. Let us know what version of iOS made the backup (approximate) if you know.</p>");
			htmlWriter.write("<a href=\"http://support.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		}

		htmlWriter.write("<br/><input type='text' id='filtertext' onkeyup='myFunction()' placeholder='Search/Filter...'>");
		
		while (callHistoryItr.hasNext()) {
			CallHistoryEntry entry = callHistoryItr.next();
			total++;
			if (trial && total > limit) continue;
			writeHTMLForCall(htmlWriter, entry);
		}

		// The total counts every row, including those skipped in trial mode. For example, 10 calls
		// in trial mode produce 3 blocks and "10 total call(s)."; writeTrialFooter receives the
		// same limit and total.
		htmlWriter.write("<p>" + total); 
		htmlWriter.write(" total call(s).</p>");

		writeTrialFooter(htmlWriter, limit, "call logs", total, actualUDID, trial, false, "call_logs");

		callHistoryItr.close();
		// The writer is left open here so the scripts can be appended after the header is closed.
		// That is why this method writes the closing body and html tags itself.
		closeBootstrapHeadersLeaveOpen(htmlWriter);
		// Empty input shows every block. Otherwise the text is lowercased, all blocks are hidden,
		// and only those whose data-dbbcontact contains the text are shown again. The script
		// relies on jQuery's $ being available on the page.
		htmlWriter.write("<script> function myFunction() { var x = $(\'#filtertext\').val(); if(x == null || x.length == 0) { $(\'div.growing\').show(); } else { x = x.toLowerCase(); $(\'div.growing\').hide(); $(\'div.growing[data-dbbcontact*=\"\' + x +\'\"]\').show(); } }</script>");
		
		// Sets the embedded icon as the src of every image marked needsCallIcon. It must run after
		// all call blocks have been written.
		htmlWriter.write("<script>$(\".needsCallIcon\").attr({\"src\" : \"data:image;base64,");
		
		htmlWriter.write(_callIcon);
		
		htmlWriter.write("\"});</script>");
		htmlWriter.write("</body></html>");
		htmlWriter.close();
		return htmlTempFile;
	}

	/**
	 * Uses integer division and remainders. For example, 45 gives "45 seconds", 90 gives "1
	 * minutes, 30 seconds", and 3725 gives 3725/3600 = 1 hour, (3725-3600)/60 = 2 minutes and
	 * 3725%60 = 5 seconds, so "1 hours, 2 minutes, 5 seconds". Units are always plural.
	 */
	public static String convertSecondsToWords(long seconds) {
		if (seconds < 60) {
			return seconds + " seconds";
		}
		if (seconds < 60 * 60) {
			// Less than an hour
			return (seconds / 60) + " minutes, " + (seconds % 60) + " seconds"; 
		}
		long hours = seconds / (60*60);
		return hours + " hours, " + ((seconds - 60*60*hours) / 60) + " minutes, " + (seconds % 60) + " seconds";
	}

	/**
	 * Replaces the ampersand first, so the entities added by the later replacements are not
	 * escaped again. For example, <a & "b"> becomes &lt;a &amp; &quot;b&quot;&gt;. Null input
	 * returns null.
	 */
	private static String escapeHTML(String text) {
		if (text == null) return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private String _title = "Call History";
	
	/**
	 * Appended to both ZCALLRECORD queries, which excludes rows from one service provider id. The
	 * legacy call table query does not use it.
	 */
	protected String whereClause ="WHERE ZSERVICE_PROVIDER!='com.apple.FaceTime'";
	private String CALL_HISTORY_PATH = "Library/CallHistoryDB/CallHistory.storedata";
	private String CALL_HISTORY_PATH_WAL = "Library/CallHistoryDB/CallHistory.storedata-wal";
	private String CALL_HISTORY_TEMP_PATH = "Library/CallHistoryDB/CallHistoryTemp.storedata";
	
	/**
	 * The backup records for each database and its WAL file. Each pair is passed together to
	 * SqliteJDBC.connectToDB. Any of them may remain null when the file is not in the backup.
	 */
	private MBDB.Record callHistoryDB = null;
	private MBDB.Record callHistoryDB_wal = null;
	private MBDB.Record addressBookDB = null;
	private MBDB.Record addressBookPhotosDB = null;
	private MBDB.Record addressBookDB_wal = null;
	private MBDB.Record addressBookPhotosDB_wal = null;

	/**
	 * Looks for the call history database at the newer HomeDomain path first, then at the older
	 * WirelessDomain path, and finally by searching the raw files. It also records the address
	 * book and address book image databases with their WAL files. A null record list leaves every
	 * record null.
	 */
	public CallHistorySummary(HashRecordList hmbdb, File backupFolder) {
		if (hmbdb != null) {
			this.callHistoryDB = hmbdb.findRecord("HomeDomain", CALL_HISTORY_PATH);
			this.callHistoryDB_wal = hmbdb.findRecord("HomeDomain", CALL_HISTORY_PATH_WAL);
			if (callHistoryDB == null) {
				// Fall back to the older call history location
				this.callHistoryDB = hmbdb.findRecord("WirelessDomain", "Library/CallHistory/call_history.db");
				this.callHistoryDB_wal = hmbdb.findRecord("WirelessDomain", "Library/CallHistory/call_history.db-wal");
			}
			// Only the main file is searched on disk. The WAL record keeps whatever the lookups
			// above returned.
			if (callHistoryDB == null) {
				callHistoryDB = searchRawFiles(backupFolder, "HomeDomain", CALL_HISTORY_PATH);
			}
			this.addressBookDB = hmbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
			this.addressBookPhotosDB = hmbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
			this.addressBookDB_wal = hmbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
			this.addressBookPhotosDB_wal = hmbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");
		}
		// Enabled whenever a record list exists, even if no call history database was found. In
		// that case getHTMLForSummary renders its early notice page.
		isEnabled = hmbdb != null;
	}

	/**
	 * Reads the temporary call history file instead of the main one, with the same address book
	 * lookups. The boolean parameter is never read; passing it only selects this overload.
	 */
	public CallHistorySummary(HashRecordList hmbdb, File backupFolder, boolean uselessVarForTemp) {
		if (hmbdb != null) {
			this.callHistoryDB = hmbdb.findRecord("HomeDomain", CALL_HISTORY_TEMP_PATH);
			this.callHistoryDB_wal = hmbdb.findRecord("HomeDomain", CALL_HISTORY_TEMP_PATH + "-wal");
			if (callHistoryDB == null) {
				callHistoryDB = searchRawFiles(backupFolder, "HomeDomain", CALL_HISTORY_TEMP_PATH);
			}
			this.addressBookDB = hmbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
			this.addressBookPhotosDB = hmbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
			this.addressBookDB_wal = hmbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
			this.addressBookPhotosDB_wal = hmbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");
		}
		// Unlike the other constructor, this one is enabled only when the temporary database was
		// actually found.
		isEnabled = this.callHistoryDB != null;
		_title = "Call History Temp File";
	}
	
	
	/**
	 * One call as shown to the user. The date is the raw column value, and newCallDB records which
	 * schema the row came from, which decides how that date is converted when it is formatted.
	 */
	private static class CallHistoryEntry {
		public String address = null;
		public String displayName = null;
		public String orgz = null;
		public String callType = null;
		public long date;
		public long duration = 0;
		public byte[] thumb = null;
		public boolean newCallDB = false;
	}
	
	/**
	 * An iterator over open database resources. Callers must call close when they are done,
	 * because nothing else releases the connections.
	 */
	public static interface CallHistoryIterator<T> extends Iterator<T> {
		void close();
	}

	/**
	 * Opens the address book, image and call history connections and returns an iterator over
	 * calls, newest first. Returns null when the call history connection cannot be made or no
	 * query matches the schema, after closing what was already opened. Contact lookup is optional:
	 * without an address book, or if its statement fails to prepare, entries keep the raw address
	 * as their name.
	 */
	private CallHistoryIterator<CallHistoryEntry> getCallHistoryIterator(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws SQLException {
		Connection abConn = (addressBookDB != null) ? SqliteJDBC.connectToDB(addressBookDB, addressBookDB_wal, backupFolder, keybag) : null;
		Connection abiConn = (addressBookPhotosDB != null) ? SqliteJDBC.connectToDB(addressBookPhotosDB, addressBookPhotosDB_wal, backupFolder, keybag) : null;
		PreparedStatement rowNumStmtTMP = null;
		if (abConn != null) {
			try {
				// Strips formatting from phone numbers; values containing '@' are returned unchanged
				SqliteJDBC.functionCreate(abConn, "unformat", new Function() {
					@Override
					protected void xFunc() {
						String toUnformat;
						try {
							toUnformat = value_text(0);
							if (toUnformat == null) {
								result((String)null);
								return;
							}
							// Keeps only digits, so "(555) 123-4567" becomes "5551234567". A
							// string containing '@' is returned as it is, even if digits were
							// collected before the '@' was reached.
							StringBuilder sb = new StringBuilder(toUnformat.length());
							for (char c : toUnformat.toCharArray()) {
								if (c == '@') {
									result(toUnformat);
									return;
								}
								if (Character.isDigit((c))) sb.append(c);
							}
							result(sb.toString());
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				});
				// Finds the address book record whose unformatted value matches the LIKE pattern
				// built from the call's phone suffix. Only the first matching record is used.
				rowNumStmtTMP = abConn.prepareStatement("SELECT record_id FROM ABMultiValue WHERE unformat(value) LIKE ?");
			} catch (SQLException sqle) {
				// A failure here disables contact lookup but still lets the call list be read.
				sqle.printStackTrace();
				rowNumStmtTMP = null;
			}
		}
		final PreparedStatement rowNumStmt = rowNumStmtTMP;
		final Connection callHistoryConn = SqliteJDBC.connectToDB(callHistoryDB, callHistoryDB_wal, backupFolder, keybag);
		// No call history connection means no data, so the address book resources opened above are
		// closed before returning null.
		if (callHistoryConn == null) {
			if (rowNumStmt != null) rowNumStmt.close();
			if (abiConn != null) abiConn.close();
			if (abConn != null) abConn.close();
			return null;
		}
		final PreparedStatement fStmt;
		boolean newCallDBTMP;
		PreparedStatement stmt = null;
		try {
			// Three queries are tried in turn, and the first one that prepares decides the schema.
			// First the newer table with the provider column, then the same table with NULL in
			// place of a provider column it may lack, then the legacy call table with a flags
			// column.
			stmt = callHistoryConn.prepareStatement("SELECT ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, ZSERVICE_PROVIDER FROM ZCALLRECORD " + this.whereClause + " ORDER BY ZDATE DESC");
			newCallDBTMP = true;
		} catch (Exception ex) {
			try {
				// Column 6 is then always null, so the provider suffix is never appended for these
				// rows.
				stmt = callHistoryConn.prepareStatement("SELECT ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, NULL FROM ZCALLRECORD " + this.whereClause + " ORDER BY ZDATE DESC");
				newCallDBTMP = true;
			
			} catch (Exception exc) {
				try {
					// Legacy rows set newCallDB to false, which switches both the call-type
					// decoding and the date conversion.
					stmt = callHistoryConn.prepareStatement("SELECT address, date, duration, flags FROM call ORDER BY date DESC");
					newCallDBTMP = false;
				} catch (Exception e) {
					callHistoryConn.close();
					if (rowNumStmt != null) rowNumStmt.close();
					if (abiConn != null) abiConn.close();
					if (abConn != null) abConn.close();
					return null;
				}
			}
			
		}
		final boolean newCallDB = newCallDBTMP;
		fStmt = stmt;
		final ResultSet results = fStmt.executeQuery();
		return new CallHistoryIterator<CallHistoryEntry>() {
			// hasNext advances the result set only once per element and caches the answer, so
			// repeated hasNext calls do not skip rows.
			private boolean needsNext = true;
			private boolean hasNext = false;
			
			@Override
			public boolean hasNext() {
				try {
					if (this.needsNext) {
						this.hasNext = results.next();
						this.needsNext = false;
					}
					return this.hasNext;
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
			
			@Override
			public CallHistoryEntry next() {
				try {
					this.needsNext = true;
					String address = results.getString(1);
					// A missing address becomes "Unknown", which also becomes the display name
					// unless a contact matches.
					if (address == null) address = "Unknown";
					long date = results.getLong(2);
					long duration = results.getLong(3);
					String displayName = address;
					byte[] thumb = null;
					String orgz = null;
					String suffix = ScavengerUI.getPhoneSuffix(address);
					// The lookup runs only when a phone suffix was found and the statement
					// prepared. On a match, the name, organisation and photo come from
					// AddressBookData. The contacts result set is closed on each call.
					if (suffix != null && rowNumStmt != null) {
						rowNumStmt.setString(1, suffix);
						ResultSet contacts = rowNumStmt.executeQuery();
						if (contacts.next()) {
							long rownum = contacts.getLong(1);
							Map<String, Object> contactInfo = AddressBookData.getContactInfoForNum(abConn, abiConn, rownum);
							String first = (String) contactInfo.get(AddressBookData.FIRST);
							String last = (String) contactInfo.get(AddressBookData.LAST);
							String middle = (String) contactInfo.get(AddressBookData.MIDDLE);
							orgz = (String) contactInfo.get(AddressBookData.ORG);
							thumb = (byte[]) contactInfo.get(AddressBookData.THUMB);
							displayName = AddressBookData.formatDisplayName(first, last, null, address, null);
						}
						contacts.close();
					}
					String callType = "No Answer";
					// Example: originated with duration 0 gives "Outgoing - No Answer", not
					// originated but answered gives "Incoming", and neither gives "Incoming - Not
					// Answered". Duration matters only for outgoing calls.
					if (newCallDB) {
						boolean answered = results.getBoolean(4);
						boolean originated = results.getBoolean(5);
						if (originated) {
							if (duration > 0) callType = "Outgoing";
							else callType = "Outgoing - No Answer";
						} else if (answered) {
							callType = "Incoming";
						} else {
							callType = "Incoming - Not Answered";
						}
						String provider = results.getString(6);
						// Any provider other than the telephony id is appended by its text after
						// the last dot. For example, a provider "org.example.voip" turns
						// "Incoming" into "Incoming, voip". A provider with no dot, or whose first
						// dot is at index 0, is appended whole.
						if (provider != null && !provider.equals("com.apple.Telephony")) {
							// Append the last part of the provider id for non-telephony calls
							int dotIndex = provider.lastIndexOf(".");
							if (dotIndex > 0 && provider.length() > dotIndex) {
								provider = provider.substring(dotIndex + 1);
							}
							callType += ", " + provider;
						}
					} else {
						// Bit 0x01 marks an outgoing call and bit 0x10 appends " Facetime". For
						// example, flags 0x11 with duration 0 gives "No Answer Facetime", and
						// flags 0 with duration 30 gives "Incoming".
						long flags = results.getLong(4);
						if ((flags & 0x01) > 0) {
							if (duration > 0) callType = "Outgoing";
							else callType = "No Answer";
						} else {
							if (duration > 0) callType = "Incoming";
							else callType = "Missed";
						}
						if ((flags & 0x10) > 0) {
							callType += " Facetime";
						}
					}
					CallHistoryEntry retVal = new CallHistoryEntry();
					retVal.address = address;
					retVal.displayName = displayName;
					retVal.orgz = orgz;
					retVal.callType = callType;
					retVal.date = date;
					retVal.duration = duration;
					retVal.thumb = thumb;
					retVal.newCallDB = newCallDB;
					return retVal;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			
			@Override
			public void remove() {
				throw new UnsupportedOperationException("No remove in CallHistoryEntry iterator");
			}
			
			@Override
			public void close() {
				try {
					results.close();
					fStmt.close();
					callHistoryConn.close();
					if (abiConn != null) abiConn.close();
					if (abConn != null) {
						try {
							// Failure to remove the function is only printed, so the connection is
							// still closed.
							Function.destroy(abConn, "unformat");
						} catch (Throwable t) {System.out.println(t); t.printStackTrace();}
						abConn.close();
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				
			}
		};
	}

	
	/**
	 * Base64 image data written into the page script for calls without a contact photo.
	 */
	private static final String _callIcon = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAIAAAAlC+aJAAAKuGlDQ1BJQ0MgUHJvZmlsZQAASImVlwdUk8kWx+f70kNCS0A6oTdBepUSeijSq42QBBJKCCmo2BARV8CGiAgoC7IqouBaAFkrFiwsCva6QRYFdV0s2FDzPuARdt87773z/ufczO/czNx7Z85Mzg0ApE9MgSALVgYgmy8WRgf50hKTkmm4IQABHMADc+DAZIkE9MjIMIBoevy7PtxBZiO6aT0R69+//69SYXNELACgSIRT2SJWNsLHEJOyBEIxAKgKxG+0RCyY4A6EqUKkQIR7Jjh9iqUTnDrF7yfnxEb7AYDGA4AnMZnCdABIVMRPy2OlI3FIjgjb8tk8PsJshL1YXCYykhoRnp2dnTPBNxA2T/1LnPS/xUyVx2Qy0+U8tZdJ4f15IkEWc9n/eRz/W9lZkukcpoiRuMLg6Il8yJndy8wJlTM/dV7ENPPYUzVNMFcSHDfNLJFf8jSzmf6h8rVZ88KmOY0XyJDHETNip5kjCoiZZmFOtDxXmtCPPs1M4UxeSWac3M/lMOTx87mxCdOcx4ufN82izJjQmTl+cr9QEi2vn8MP8p3JGyjfe7boL/vlMeRrxdzYYPnemTP1c/j0mZiiRHltbI5/wMycOPl8gdhXnkuQFSmfz8kKkvtFeTHytWLkQs6sjZSfYQYzJHKaAQ+EAyZgiTlLxRPF++UIlgl56VwxjY68Kg6NwWfZzKbZ29rbATDxRqeuwOj1ybcHaarM+Ip+Q660m0wma5/xhawF4GgzAMSRGZ8ZkkdRB4DLG1kSYd6UDz3xgQFEoASoQBPoASPkN8Aa2ANn4AF8QAAIAREgFiSBRYAFuCAbCMESsAKsAcWgFGwB20E1qAN7wH5wCBwB7eAkOAcugWvgBrgNHgIpGAIvwSj4AMYhCMJBZIgCaUL6kAlkBdlDrpAXFACFQdFQEpQCpUN8SAKtgNZCpVA5VA3VQ03Qz9AJ6Bx0BeqD7kMD0Aj0FvoCo2ASTIV1YVN4DuwK0+FQOBZeCKfDuXA+XARvgqvgBvgg3Aafg6/Bt2Ep/BIeQwGUAkodZYCyRrmi/FARqGRUGkqIWoUqQVWiGlAtqE5UN+omSop6hfqMxqIpaBraGu2BDkbHoVnoXPQqdBm6Gr0f3Ya+gL6JHkCPor9jyBgdjBXGHcPAJGLSMUswxZhKzF7MccxFzG3MEOYDFotVx5phXbDB2CRsBnY5tgy7C9uKPYvtww5ix3A4nCbOCueJi8AxcWJcMW4n7iDuDK4fN4T7hFfA6+Pt8YH4ZDwfX4ivxB/An8b345/jxwnKBBOCOyGCwCYsI2wmNBI6CdcJQ4RxogrRjOhJjCVmENcQq4gtxIvER8R3CgoKhgpuClEKPIUChSqFwwqXFQYUPpNUSZYkP9ICkoS0ibSPdJZ0n/SOTCabkn3IyWQxeRO5iXye/IT8SZGiaKPIUGQrrlasUWxT7Fd8rURQMlGiKy1SyleqVDqqdF3plTJB2VTZT5mpvEq5RvmE8l3lMRWKip1KhEq2SpnKAZUrKsOqOFVT1QBVtmqR6h7V86qDFBTFiOJHYVHWUhopFylDVCzVjMqgZlBLqYeovdRRNVU1R7V4taVqNWqn1KTqKHVTdYZ6lvpm9SPqd9S/zNKdRZ/FmbVhVsus/lkfNbQ1fDQ4GiUarRq3Nb5o0jQDNDM1t2q2az7WQmtZakVpLdHarXVR65U2VdtDm6Vdon1E+4EOrGOpE62zXGePTo/OmK6ebpCuQHen7nndV3rqej56GXoVeqf1RvQp+l76PP0K/TP6L2hqNDoti1ZFu0AbNdAxCDaQGNQb9BqMG5oZxhkWGrYaPjYiGrkapRlVGHUZjRrrG4cbrzBuNn5gQjBxNeGa7DDpNvloamaaYLretN102EzDjGGWb9Zs9sicbO5tnmveYH7LAmvhapFpscvihiVs6WTJtayxvG4FWzlb8ax2WfXNxsx2m82f3TD7rjXJmm6dZ91sPWCjbhNmU2jTbvN6jvGc5Dlb53TP+W7rZJtl22j70E7VLsSu0K7T7q29pT3Lvsb+lgPZIdBhtUOHwxtHK0eO427He04Up3Cn9U5dTt+cXZyFzi3OIy7GLikutS53Xamuka5lrpfdMG6+bqvdTrp9dnd2F7sfcf/Tw9oj0+OAx/Bcs7mcuY1zBz0NPZme9Z5SL5pXitePXlJvA2+md4P3Ux8jH7bPXp/ndAt6Bv0g/bWvra/Q97jvRz93v5V+Z/1R/kH+Jf69AaoBcQHVAU8CDQPTA5sDR4OcgpYHnQ3GBIcGbw2+y9BlsBhNjNEQl5CVIRdCSaExodWhT8Msw4RhneFweEj4tvBH80zm8ee1R4AIRsS2iMeRZpG5kb9EYaMio2qinkXbRa+I7o6hxCyOORDzIdY3dnPswzjzOElcV7xS/IL4pviPCf4J5QnSxDmJKxOvJWkl8ZI6knHJ8cl7k8fmB8zfPn9ogdOC4gV3FpotXLrwyiKtRVmLTi1WWsxcfDQFk5KQciDlKzOC2cAcS2Wk1qaOsvxYO1gv2T7sCvYIx5NTznme5plWnjac7pm+LX2E682t5L7i+fGqeW8ygjPqMj5mRmTuy5RlJWS1ZuOzU7JP8FX5mfwLOXo5S3P6BFaCYoE01z13e+6oMFS4VwSJFoo6xFSkGeqRmEvWSQbyvPJq8j4tiV9ydKnKUv7SnmWWyzYse54fmP/TcvRy1vKuFQYr1qwYWElfWb8KWpW6qmu10eqi1UMFQQX71xDXZK75tdC2sLzw/dqEtZ1FukUFRYPrgtY1FysWC4vvrvdYX/cD+gfeD70bHDbs3PC9hF1ytdS2tLL0axmr7OpGu41VG2Wb0jb1bnbevHsLdgt/y52t3lv3l6uU55cPbgvf1lZBqyipeL998fYrlY6VdTuIOyQ7pFVhVR07jXdu2fm1mlt9u8a3prVWp3ZD7cdd7F39u312t9Tp1pXWffmR9+O9+qD6tgbThso92D15e541xjd2/+T6U9Nerb2le7/t4++T7o/ef6HJpanpgM6Bzc1ws6R55OCCgzcO+R/qaLFuqW9Vby09DA5LDr/4OeXnO0dCj3QddT3acszkWO1xyvGSNqhtWdtoO7dd2pHU0Xci5ERXp0fn8V9sftl30uBkzSm1U5tPE08XnZadyT8zdlZw9tW59HODXYu7Hp5PPH/rQtSF3ouhFy9fCrx0vpvefeay5+WTV9yvnLjqerX9mvO1th6nnuO/Ov16vNe5t+26y/WOG243Ovvm9p3u9+4/d9P/5qVbjFvXbs+73Xcn7s69uwvuSu+x7w3fz7r/5kHeg/GHBY8wj0oeKz+ufKLzpOE3i99apc7SUwP+Az1PY54+HGQNvvxd9PvXoaJn5GeVz/WfNw3bD58cCRy58WL+i6GXgpfjr4r/UPmj9rX562N/+vzZM5o4OvRG+Eb2tuyd5rt97x3fd41Fjj35kP1h/GPJJ81P+z+7fu7+kvDl+fiSr7ivVd8svnV+D/3+SJYtkwmYQuZkK4BCDE5LA+DtPgDISQBQkJ6YOH+qh54UNNX3TxL4TzzVZ0/KGYAWZJhohehnAThSgLSwPkhsxCIQi/UBsIOD3P4pUZqD/VQsRaR/wRnIZG9zACAg9jVIJhuPlMm+1SLF3gLg9PBU7z4hLPKPpoXymSMU938vKAD/on8AnKYR/VGCA0EAAAAJcEhZcwAACxMAAAsTAQCanBgAAAILaVRYdFhNTDpjb20uYWRvYmUueG1wAAAAAAA8eDp4bXBtZXRhIHhtbG5zOng9ImFkb2JlOm5zOm1ldGEvIiB4OnhtcHRrPSJYTVAgQ29yZSA1LjQuMCI+CiAgIDxyZGY6UkRGIHhtbG5zOnJkZj0iaHR0cDovL3d3dy53My5vcmcvMTk5OS8wMi8yMi1yZGYtc3ludGF4LW5zIyI+CiAgICAgIDxyZGY6RGVzY3JpcHRpb24gcmRmOmFib3V0PSIiCiAgICAgICAgICAgIHhtbG5zOnRpZmY9Imh0dHA6Ly9ucy5hZG9iZS5jb20vdGlmZi8xLjAvIj4KICAgICAgICAgPHRpZmY6UmVzb2x1dGlvblVuaXQ+MjwvdGlmZjpSZXNvbHV0aW9uVW5pdD4KICAgICAgICAgPHRpZmY6Q29tcHJlc3Npb24+MTwvdGlmZjpDb21wcmVzc2lvbj4KICAgICAgICAgPHRpZmY6T3JpZW50YXRpb24+MTwvdGlmZjpPcmllbnRhdGlvbj4KICAgICAgICAgPHRpZmY6UGhvdG9tZXRyaWNJbnRlcnByZXRhdGlvbj4yPC90aWZmOlBob3RvbWV0cmljSW50ZXJwcmV0YXRpb24+CiAgICAgIDwvcmRmOkRlc2NyaXB0aW9uPgogICA8L3JkZjpSREY+CjwveDp4bXBtZXRhPgoPRSqTAAAPeElEQVRoBc1aeXDU1R1/73fsZrM5N4FwCkm4qiFcyil4AFoGL6io9ehgi9Vaj7bqH844znSm7XjUammRahlrrY7KiFULOq2DjEIUK6JSFEsxcgUlISHLJnv9jtfPe2/35be/3Q1BqPbNL7/9vu/73u/7zl8oY4x4CiOoM41owHWTzjbSepgc7CZHeknMIqm0eFzigoYIyiwrzQLAS1iJVU2SxEuAJkHGCKUaJVRjmkkDAVISIIFSUl5JaurIiOGkPkIGg9lrW1YdoV4HYJk0vZXtep+8eZC0llATBgEvjXYJw8OtV+YpSScPwAOCyAlP4AzRpDFxlhxB66eyeWPpRChRRkqFfQ64xNGIniC9r7HnDtE9sDDF0lSIU8Hm3sqo+cJazHoV7mIEXrwk5r0B6fwPb2hk1A3SgEboIDZyEf1uOamSpkrWjAMS1U4OrWWrCXVSzBKc4uXVkYW9HeD1RRmcNSaTT1k+3nOS3guoVgBeaahyMu4QpQxOGA5jl5MfjqANygfugOyUw+zgX9gjmkZdlznE8Qr9P4F1oiPDGHGvZDefRsfASGCoy1z4Fyc9j7u/srUUT3YCP/2R+MZ9EF2BlNKojkFJV9C7q2ktnOGzDcrL7lNMsx2H2cx20SlisMoh+3/y5iYxnhquwzRNe5n9WRhODYT/U/bhIe3ztG05iP4ACtIU8fimCkOCOKRLP7zdbZmqzTFgx9vuRlu3xfw4IAc8+fV1OcITKBMxgMiQFGFb3U3cgXZ2qI3udS0m4nocg9BdOjHQjw6xDWLy8fK1lRzTHEyT3WbHPneP0cr+bWpG2rF5x/iKzBXpOmM6NW2W7iAHw6QqTCuPsc5SUpHhyNCImuQC6GX3Sc6vemLMG73mKoGKC4HkS57+GfnUOOjudTTMPXyJVQQZQCL4mxkk0M3aK0jtldqt47QzKmnVJ+6Op+yHKulgh1iE91+2KDF97Nmm/n8Vo48sH88xrk3sNnevcYS120gJ1+knH5At7WT/TO3blxlXl9NM1Kfo01vdSza5L9SQ4TZ8+JoLJTYhXe4RI8ai3AHMUVR4qtzNxJTHvp0dWKhfsdS8hjtOHOwvMKlho3KhccmH6ZYkSWBgZLZHYJeMElDV47rno0QVBaKUnFwJmIscy+1indoxt9tKYwrC+isesW9TVSwcUdY5kc5ZYl4NCcAj85CBsB5wGS1fpq/ocPdrzOhjV3IAKLES2c/bRynNUBKUVVkAEUfSpEjSSGJGyhu9yluEIEniF5nLYLSwPrPwgQA+IOrNxtRznctb3FcjZKhN0tn4KwH/U4D3uuEiTEUKUqWHRBvppGHaSJDIzW0+7cXmsu3JFhwVhPVFpeUznhKM5uTuGlBVDwyKs57BdJhBsymeq1N2S7UWudq8qY39Rycm1nI5oUmxPuGyqeA7n9IrAbB6fOw8d3Ot6quBFFsjDNA+VB4ku2W6OXueveSfzhsROuRrnpH6cwArLiV6zD0Gs8XSkWe+QMix8Z3ANdsTLRbDMJALinf6UBOTkiAxkla1+pBKAvA+GIwZYg1bvGKPzRyThQ65B1IM+Q0ZkFKgyBmpTh+y1Fje5rZS7DWYI2RiWpPC5RTnVZSd9DiBavUhZVPBt+JyoczNOpM1TtrJPXQDJNTq7up0jwzTh2fDkCXL+43QmgTrwU5LpKXoMxm4PMoCCB+lskHiZRVsqjOyIgwkQM5GgDcIcr6wMRweutiXe6zdcECKyjLm/MoE+8DeFiY1FrMgUXSY0ObdZeQw+SrQlskK0ZCxoU+OJM/sOfso+SkzY7FPoHDDIlYlq3vb2jy35Nxi06gcA/vtfa9Za4fQURgGQjnEyd9szS8/v55PmS/Bj+lvEEMDjMMG7k17/ZXWtfUmjtKZexevchn+VxLr+P0Bn++KTmterlMFizHQrzCN4BDnvpF6/QfmjflzkXTpX6mPnrMeHa+dJYd7v/JOcaOYhcRxk88YClAwYbBpKK1fm37ioH0ADnjXDaQt8irpJp5M/HEwaUiztF+IlCPXSj7hCBW5SydXKvUqvKSUxOotkT5KGIDo8gdhFpHOvBVSNOEmMc2sl+LrED1x65SJopxYO5yO95y3cN+Udvmpuk+ahKUorwqFKQb4GCVZQSRz5SxUqFs9IypJksNJ45rUfeelFpwRbEInaNiPZle3IcbQ6dp5u5wdFbQK1xp+WR45/iZfPZ/SO2LzYcGuT7hrDAI5gAdrQnmr1To/tNCkJuiRTjyjiIudUh0d+mDy7kbalEZXDUjaQDQOiEYff1fjQFQiN8pJ5Sbn6VFs4unBM6QDCAF8AIxOGOGMuz/9iyY6CXt0oAci85TQ6GPvhANy4TnO2yLpEfSMZ6xVF5pLBhmDcAGJO3GZBXCjKTix3Kp80np4nDY5yRK4ehmg2JMk08fc2TDgSPCAh0jlh6kPLggtCmpB5I9MJEgAcFbJDM0KP2GvnECbk2L7hOllwMK/IqXeeEc9Ng3iGlqIEPeKXKtESgBvFMp312W04h33ddMOzwrNlvkjfeALAtVmlcwOW9UPWY8004kphlxCrwpRePseIVCK5U2yqmhQBaxsUHgJAJ/F6PV3jFaVDCCZsxS5rRik6dF03Epr1TQ2dXxwPNcrrvLhhvRhRmhmjRX5TfqRZq0pyZLomlwJfbpz8D6lqsoV4C/L5YWFhXT+oXNkHg/4zbdoJaR0g/vatupt00qnYfOs48JOFO4Dzp6E/K5z5W3J2y/VLo6RKI6m2X1RjhJkvyxwviBBtr2/X3pu27z+2ou04aIe6lvZ7o21mxuCDUV9SNx+sb44xnAk6ts/CpFYwvUgCSLrwIuJC72RR1NEdy6azjt4di5mQDXoC5BglHWHafjZQc8PDQz1+oBWEVSyqnPVLfFbFuuLYiwmDcQbH4tCNNTNolvdd6Wy87Xz0G9wQ3INyIIsEZ1zYHYWPrFfWFlCStpJey2tfaL2T/XBerVCQ5CCn+x68vrY9QuNBTig4qNbKQ0lWGKL23KBvnB56XLscD9OfbwivqKKlM/QZidYHBeGJ+QGnbV/5okZ3kfNRy1iieuxNtb2Ru2m5tJm2C0/aYFK9cOG6IaLui8aSUeO0kZtcbZM0ibdW3bvgooFFXrmlnJvau/qo6sfSD0wRZtSQ2t6WW+WFx12nEKn75uRl5+Cx5e0BeVwPW4JCeFS6F333bcib80tnwscaGUUBcwnqV2JXb8/umqjvfH20G3LqpbVmrWggbdSKkYCKFtiLfdH719vrz9HPwehwUrC5zeVeZJUjnaPbfTMfWfJpq/8hm6TmAYxtjib11evX1y12OsDxMp0whpyzDkWMSISozpKEQDodXpf7P7r92LX1dK6Jnp6jMSOm050yt5p4Dz5gg+GIRLa7Lz5auTVRVWLCvoALT680gs8itzk7kl8dn/nfWusNXO0s+MkoWgKAnTS51MLNpw4kh9uSmm4xX5rXfW6pZGlkKCGMuBipnsVKTfQXU8feeb62PLp2qwUv7QsWvRBt9dxNp5r/GSEN2Av4G3K39soLqQzWnGiH6ON/XX8wTpryLTwVDnNy7giGY6fD/y8xA99WBknhyePskc9mlxVrzWoi6l8A8Sh3jMmuKd8EBZfVeSoEiScMpcXZ7ejJDpHm3dz7Ee7rd331N1TY0ZgkDfjJWs/b+k2fJhXNo9EeW7hLJoxyzeIGb/mF0dVeeJU5858pCLwNnlhxctYB+ucpZ39SPLh8w8s3B77AAYh9jhq9mN0wab9qf0iJyhOI9xOqc6rFGdihOeUP5hc4cM0bUY3i037Yupjhx/H9KKLwwN0FbTVi0TSIvxpN/149xpCS+IsLjqhsJ20cc/p8NKbCCovJOB9e9V4YdCgeIWgirk8SINhEtrmbD3fuOCXNT+fWckXTdiH0k9SyV3J8x1rr+q68kxjZheLYvfBFRQq+tDbRtjUhgW+8QFFXNNXfWTK4usb5sFGOuYjd/fq2G974vGRxohBgUHSevQG5Hts4wkO63HI3tmzc377+c36tG6+FGA2E5Z4jgGcEdSU6RN+2hQ1juGTn3CAo0/tA/W9JF5NKkZr9S+m166KrkrH7WqtOmJGTPx7FoqYncQbvmC4aAeSBy5ru8Li21UTIShoD/qbaayEheil+5d9SHfQOAZK8U9lhfruRHA8tIhZBS0ziL7DeR9BWhK4fGnZZZPDk4YFh5XpZUh6dEjUjr4X23Zd542drGOCNi7GesXpggfbVzh9kI1hDfTWL372ElmvxzQr/0rHx3RyVe4E7118Zw4HiPkR24ZORxmuj52jn1mlVcZYz7PWBuIeHaI1lNPSHhbHuC9guzADOxe3zD2PzTMmBpteTP0N2SXm2pOzcQDc2J11kx6M7wbyrbAegn0d7Oha61nhGhlBx0b0BsxdMRbHwBU35xmhwv8+Bch+V2cTjSZjTuks5wj/Us93fnys9BXweAuPnqhLGl+rl7IYrCSAN05SvTgx839i0EfTCQi22IFaX7IuMefwWV8pkoyKHQDGhptgcwfPNk4PTphsNn8Q3EHifH/v1S35FUbxS4yvVZEpwEcv8VCQ9TwjAKZY2f8zkU0wXQkBICuSUcI4jjoBZ4zbOKP0LH4AvzlyA7oDzPz2uPiD7umnNb+pIH0xJPAFm5RYbyu6CKfBGyPfh/HIM/y3pXb5/mvf1FuMmI4PRMppuJQTCjQUKjJsklKxKKAQB8d5uRSNl0sSyCZlBpAYvk6ZO9me+Hr9K8jAjAMdTueMPed2G8fMNHzIu2FWGr5pAAPGNp2AbW4ds2m0eRqizy+KsPnG4rcjuXP+5xfbAcdMG+gHOO2NASz3YlRIpEeKUtL4KGWrQirAG42CSKUUrSgBalqGhXG6YeQLs0tnINAm/ucPDqBNVnYmP7lk31VdYfQEP6Ri/yhmbsFd4CWVSuEFmouj4FE+lwqCnw/LM+YovO0yp7Q3tG7U07NKp0uDQZpxAJBEdTlHbzr4k7+TjVCBywEknDxYw08gsP0mRMdOjCtBQ7+Fmyl97Jcs0yjiKETiWiVzfhASkNAOLcXnczrXmfnY8JXDzaHKevD2OYCKzCUA/+h5Y+WRP2zufcctF5st7Eewz8D05h4hbpr7BqK8IHJ9wBcpsrUoDRpkTBBuvU4ECrES2Kg7Kzz9xzU3XFqxGDS4OEJYlZIcB4DFUoBYQwbgvel9W3q3bk981Jre2+50HHOiPfagpF1uMYPfuHLnlRw+YFRNwf0AfZwC0vj/5DJDc0r0nrDRXqaVDdZr6wOjpoQmnR2eOTbYCCqvbYr9v1fGlRQw+xpPAAAAAElFTkSuQmCC";
}
