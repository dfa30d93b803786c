/*
 * present runs the recovery inside a loading window. For each backup of the phone, BackupLoader
 * fetches only sms.db through a MessagesFileFilter, whose sync copies the database into a
 * temporary folder and hands it to carve. carve scans the file's raw bytes for record headers
 * shaped like the message table's rows and keeps those not still live. It also gathers leftover
 * text as fragments. Both results collect in containers shared by all backups, and writePage turns
 * them into the page that present opens.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;

/**
 * The deleted text messages of a phone. SQLite leaves a deleted row's bytes in the file until
 * the space is used again, so they are read straight from the sms.db of each of the phone's
 * backups: as rows of its message table, and as loose text (fragments). DeletedMessagePage
 * lists them.
 */
public class DeletedMessageRecovery {
	private static final String SMS_DB = "Library/SMS/sms.db";

	/**
	 * Recovers the deleted messages of the phone udid (did in the store) from its backups while a
	 * loading window shows the progress, then shows the recovery page in a window over parent.
	 */
	static void present(Shell parent, final String did, final String udid) throws IOException {
		// Shared by every backup's sync; the keyed map and the set let a message or fragment found
		// in several backups appear once, in the order first found.
		final LinkedHashMap<String, PDB.RecoveredMessage> messages = new LinkedHashMap<String, PDB.RecoveredMessage>();
		final LinkedHashSet<String> fragments = new LinkedHashSet<String>();
		final LoadingDialog loading = new LoadingDialog(parent.getDisplay(), "Recovering deleted messages...");
		loading.runAndWait(() -> {
			for (File backup : BackupLoader.findBackups()) {
				try {
					// Only backups whose Info.plist udid matches, ignoring case, are loaded; with
					// a null password, loadBackup asks for one when the backup is encrypted.
					if (udid.equalsIgnoreCase((String) BackupLoader.readInfo(backup).get("udid"))) {
						BackupLoader.loadBackup(backup, new MessagesFileFilter() {
							@Override
							public boolean wantsThisRecord(String domain, String path) {
								return "HomeDomain".equals(domain) && SMS_DB.equals(path);
							}

							@Override
							public long sync(Map files, Map backupInfo, MBDB dummyMBDB) throws PDBException {
								File work = null;
								try {
									work = Util.createTempDirectory(PDB.decipherAppDirFile);
									// Looked up by its bare path; a backup without the file is
									// passed over, yet sync still returns the device id.
									if (files.get(SMS_DB) != null) {
										carve(extract(files, (Map) files.get("shaToKeys"), (Keybag) backupInfo.get("keybag"), dummyMBDB, SMS_DB, new File(work, "sms.db")),
												messages, fragments);
									}
									// did must hold a number, or parseLong throws and the backup
									// is reported as unreadable.
									return Long.parseLong(did);
								} catch (Exception e) {
									throw new PDBException(e);
								} finally {
									FileUtils.deleteQuietly(work);
								}
							}
						}, loading, null);
					}
				} catch (Exception e) {
					loading.appendText("Could not read the backup in " + backup + ": " + e);
					if(Main.DEBUG) e.printStackTrace();
				}
			}
		});
		loading.close();
		final File page = writePage(messages.values(), fragments, did, udid);
		final Shell shell = new Shell(parent, SWT.SHELL_TRIM);
		shell.setText("Deleted Messages");
		shell.setImages(Main.icons);
		shell.setLayout(new FillLayout());
		final Browser browser = new Browser(shell, SWT.NONE);
		// The page takes jQuery and DataTables from the web; where they could not be had, they
		// come from res/js (as in BrowserUI.ensureJavascript) and the page is set up as its
		// document.ready would.
		browser.addProgressListener(ProgressListener.completedAdapter(e -> {
			if (browser.getUrl().endsWith(page.getName()) && !Boolean.TRUE.equals(browser.evaluate("return typeof jQuery != 'undefined' && typeof jQuery.fn.dataTable != 'undefined';"))) {
				try {
					for (String js : new String[] {"jquery.min.js", "jquery.dataTables.min.js"}) {
						browser.execute(FileUtils.readFileToString(new File(System.getProperty("user.dir"), "res/js/" + js), StandardCharsets.UTF_8));
					}
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
				browser.execute("$('#ie-warn').hide(); parse_stuff();");
			}
		}));
		browser.setUrl(page.toURI().toString());
		shell.setBounds(Util.calculateWindowLocation(parent, parent.getDisplay(), 1000, 720));
		shell.open();
	}

	/**
	 * Adds the deleted rows of the message table of smsDb to messages (keyed by date, direction,
	 * address and text, so a row found twice is listed once) and the other text of the free space
	 * to fragments. A row is looked for at every byte: a record header with the table's columns
	 * whose ROWID is null (as SQLite keeps an INTEGER PRIMARY KEY), text is text, date a number
	 * and is_from_me 0 or 1. The bytes in front of the header (the row's length and rowid) are
	 * not read, as SQLite writes over them when it frees a row. Rows still in the table are left
	 * out.
	 */
	static void carve(File smsDb, Map<String, PDB.RecoveredMessage> messages, Set<String> fragments) throws Exception {
		byte[] b = Files.readAllBytes(smsDb.toPath());
		// The column names come in table order, which is the order of the serial types in each
		// record header.
		ArrayList<String> columns = new ArrayList<String>();
		HashSet<String> live = new HashSet<String>();
		HashMap<Long, String> handles = new HashMap<Long, String>();
		HashMap<String, String> lookupBox = new HashMap<String, String>();
		Connection conn = SqliteJDBC.connectToDB(smsDb);
		PreparedStatement stmt = conn.prepareStatement("SELECT name FROM pragma_table_info(?)");
		stmt.setString(1, "message");
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			columns.add(rs.getString(1));
		}
		rs = conn.prepareStatement("SELECT date, text FROM message").executeQuery();
		while (rs.next()) {
			// A live row is remembered as date and text, such as "5000 hi", so that a carved copy
			// of it can be dropped.
			live.add(rs.getLong(1) + " " + rs.getString(2));
		}
		rs = conn.prepareStatement("SELECT ROWID, id FROM handle").executeQuery();
		while (rs.next()) {
			handles.put(rs.getLong(1), MessagesDict.unformat(rs.getString(2), lookupBox));
		}
		conn.close();
		int rowid = columns.indexOf("ROWID"), text = columns.indexOf("text"), date = columns.indexOf("date"), fromMe = columns.indexOf("is_from_me"),
				handle = columns.indexOf("handle_id");
		long[] types = new long[columns.size()];
		long[] values = new long[columns.size()];
		// Every byte offset is tried as the first serial type of a header; after a row is taken,
		// the scan resumes just past its body.
		for (int start = 0; start < b.length; start++) {
			int at = start, i = 0;
			long bodyLength = 0;
			for (; i < types.length; i++) {
				long v = 0;
				int n = 0;
				// Reads one big-endian varint of 7 bits per byte, with at most four continuation
				// bytes and a last byte whose top bit is clear; the bytes 0x81 0x05 give (1 << 7)
				// | 5 = 133, a text type of 60 bytes.
				while (at < b.length && n < 4 && (b[at] & 0x80) != 0) {
					v = (v << 7) | (b[at++] & 0x7f);
					n++;
				}
				if (at >= b.length || n == 4) {
					break;
				}
				types[i] = (v << 7) | b[at++];
				// Types 10 and 11 are reserved in SQLite, and the ROWID column must be NULL, so
				// either one ends this attempt.
				if (types[i] == 10 || types[i] == 11 || (i == rowid && types[i] != 0)) {
					break;
				}
				bodyLength += size(types[i]);
			}
			// The header must be complete and its body must fit in the file. Text must be a string
			// type (odd, 13 or more) and date an integer type. is_from_me must be a one-byte
			// integer or the constant 0 or 1, and handle_id a type up to 9, so no text or blob.
			if (i < types.length || at + bodyLength > b.length || types[text] < 13 || types[text] % 2 == 0 || types[date] < 1 || types[date] > 6
					|| (types[fromMe] != 1 && types[fromMe] != 8 && types[fromMe] != 9) || types[handle] > 9) {
				continue;
			}
			String message = null;
			for (int k = 0; k < types.length; k++) {
				int size = size(types[k]);
				// Integers are read big-endian with the first byte signed, so 0xFF 0x38 gives
				// -200; type 9 is the constant 1, and every other type without integer bytes gives
				// 0.
				values[k] = types[k] == 9 ? 1 : 0;
				for (int j = 0; j < size && types[k] <= 6; j++) {
					values[k] = j == 0 ? b[at] : (values[k] << 8) | (b[at + j] & 0xff);
				}
				if (k == text) {
					// decode gives null for bytes that are not valid UTF-8 or that hold control
					// characters, and the row is then dropped below.
					message = decode(b, at, size);
				}
				at += size;
			}
			if (message == null || values[fromMe] > 1 || values[fromMe] < 0 || live.contains(values[date] + " " + message)) {
				continue;
			}
			PDB.RecoveredMessage m = new PDB.RecoveredMessage();
			m.incoming = values[fromMe] == 0;
			m.date = PDB.dateWithAppleEpochSeconds(BigDecimal.valueOf(values[date]));
			m.name = handles.get(values[handle]);
			m.message = message;
			// The key joins date, direction, address and text, so a row found twice, or in two
			// backups, is kept once and the first copy stays.
			messages.putIfAbsent(values[date] + " " + m.incoming + " " + m.name + " " + message, m);
			// The loop adds one, so the next try starts at the first byte after this row's body.
			start = at - 1;
		}
		// Leftover text becomes a fragment only when it neither lies inside a recovered message
		// nor contains one.
		for (String found : WhatsAppRecoverySummary.findDeletedText(b)) {
			boolean inMessage = false;
			for (PDB.RecoveredMessage m : messages.values()) {
				inMessage |= m.message.contains(found) || found.contains(m.message);
			}
			if (!inMessage) {
				fragments.add(found);
			}
		}
	}

	/** The length of a value of the record serial type. */
	private static int size(long type) {
		// 0 is NULL; 1 to 4 are integers of that many bytes; 5 and 6 take 6 and 8 bytes; 7, a
		// float, takes 8; 8 to 11 take none; from 12 on the size is (type - 12) / 2, so text type
		// 23 is 5 bytes, the same as (23 - 13) / 2.
		return (int) (type <= 4 ? type : type == 5 ? 6 : type <= 7 ? 8 : type < 12 ? 0 : (type - 12) / 2);
	}

	/** The UTF-8 text in b[at, at + length), or null where it is not text. */
	private static String decode(byte[] b, int at, int length) {
		try {
			String s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b, at, length)).toString();
			// Newline, carriage return and tab are allowed; any other character below 0x20 marks
			// the bytes as not text.
			return s.chars().anyMatch(c -> c < 0x20 && c != '\n' && c != '\r' && c != '\t') ? null : s;
		} catch (CharacterCodingException e) {
			return null;
		}
	}

	/**
	 * The recovery page of the phone udid (did in the store): its deleted messages, cut short
	 * for a trial, then the fragments.
	 */
	static File writePage(Collection<PDB.RecoveredMessage> messages, Collection<String> fragments, String did, String udid) throws IOException {
		// No licence code counts as a trial; deviceActivated is true when the udid is not on
		// trial, and both flags go to every entry that DeletedMessagePage writes.
		boolean isTrial = Registration.getLicenseCode().length() == 0;
		boolean deviceActivated = !Registration.isTrialForUDID(udid);
		File page = File.createTempFile("recovered", ".html");
		page.deleteOnExit();
		BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(page), StandardCharsets.UTF_8));
		DeletedMessagePage.writePageStart(htmlWriter, isTrial, deviceActivated);
		boolean isFirst = true;
		for (PDB.RecoveredMessage m : messages) {
			DeletedMessagePage.writeMessageEntry(htmlWriter, m, Util.getDateFormatDateTimeMedium(), Resources.getLocalizedStringsBundle(), PDB.dateWithAppleEpochSeconds(0),
					isFirst, MessagesDict.lookupNameForContact(new String[] {did}, m.name, false), isTrial, deviceActivated);
			isFirst = false;
		}
		DeletedMessagePage.writeAfterMessages(htmlWriter);
		isFirst = true;
		for (String text : fragments) {
			PDB.RecoveredMessage f = new PDB.RecoveredMessage();
			f.message = text;
			DeletedMessagePage.writeFragment(htmlWriter, f, isFirst);
			isFirst = false;
		}
		DeletedMessagePage.writeAfterFragments(htmlWriter);
		htmlWriter.close();
		return page;
	}
}
