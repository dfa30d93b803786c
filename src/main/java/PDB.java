/*
 * Holds the groundwork the programs share. It makes the app folder under the user's home when the
 * class loads, and every unique file and MP3 copy later lands there. Constructing a PDB builds the
 * text-message store's tables, but only for the TEXTMESSAGE kind. It also copies and hard-links
 * files and turns Apple timestamps (seconds, milliseconds or nanoseconds since 2001) into Unix
 * seconds and Date values. The updater methods only log and, when asked on the UI thread, tell the
 * user there is no update.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.swt.widgets.Display;

/**
 * The core of the programs: the app folder under user.home, file copies and links, and the
 * date helpers for Apple's timestamps.
 */
public class PDB {
	/** Seconds from 1970-01-01 to Apple's epoch, 2001-01-01. */
	public static final long APPLE_EPOCH_OFFSET = 978307200L;

	/**
	 * The folder is .iphone-tools under the user's home. decipherAppDir is its absolute path,
	 * fixed once at class load.
	 */
	public static final File decipherAppDirFile = new File(System.getProperty("user.home"), ".iphone-tools");
	public static final String decipherAppDir = decipherAppDirFile.getAbsolutePath();

	static {
		// Runs before any member is used, so uniqueDecipherFile can create files there. The result
		// is ignored: if the folder can't be made, createTempFile fails later and surfaces as
		// DiskSpaceException.
		decipherAppDirFile.mkdirs();
	}

	public static String getDecipherAppDir() {
		return decipherAppDir;
	}

	/**
	 * The message store of the program: making one creates the tables of TEXTMESSAGE's
	 * sms.sqlite where they are missing.
	 */
	public PDB() {
		// Any other kind builds no tables here; PDBVM makes its own.
		if (Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE) {
			setupTextMessageStore();
		}
	}

	/**
	 * sms.sqlite as MessagesDict reads and writes it: devices, the messages (txt; mid=-1 marks
	 * a deleted one, and an import re-run skips the rows it already holds) and the contacts of
	 * each device (phonebook; manual_entry rows are the user's renames).
	 */
	public static void setupTextMessageStore() {
		try {
			Connection conn = SqliteJDBC.connectToDB(MessagesDict.getDatabaseFile());
			Statement stmt = conn.createStatement();
			// IF NOT EXISTS lets this run at every start without touching existing data. The
			// unique constraints (udid here, (did, other, date, orig_mid, msg) in txt, (number,
			// did) in phonebook) are what let a repeated import skip rows already held.
			stmt.execute("CREATE TABLE IF NOT EXISTS devices(did integer primary key autoincrement, udid text, name text, version text, modified integer, type text, unique(udid))");
			stmt.execute("CREATE TABLE IF NOT EXISTS txt(uid integer primary key autoincrement, did integer, mid integer, other text, incoming integer, date integer, alt_date integer, "
					+ "msg text, preview text, picture text, orig_mid integer, chat_sender text, service text, expressive_send_style_id text, balloon_bundle_id text, account text, "
					+ "was_downgraded integer, error integer, subject text, date_edited integer, attributedBody blob, item_type integer, group_action_type integer, "
					+ "group_action_other text, group_title text, share_status integer, associated_message_type integer default 0, unique(did, other, date, orig_mid, msg))");
			stmt.execute("CREATE TABLE IF NOT EXISTS phonebook(number text, did integer, rid integer, name text, organization text, x integer, y integer, w integer, h integer, "
					+ "img blob, manual_entry integer default 0, modified integer, unique(number, did))");
			stmt.close();
			conn.close();
		} catch (SQLException e) {
			// Rethrown unchecked, so a store that can't be opened stops the constructor.
			throw new RuntimeException(e);
		}
	}

	/** Takes each message of a store's listing. */
	public interface I {
		public void processMessage(Message m);
	}

	/**
	 * One message of the store. Dates are read from Apple-epoch seconds; picture and preview are
	 * the attachment and its thumbnail in the app folder; name is the conversation (a number,
	 * an address, or members joined with '|' for a group) and device its did.
	 */
	public static class Message {
		public enum MessageService {
			SMS, iMessage
		}

		public long uid;
		public long orig_mid;
		public String device;
		public String name;
		public String message;
		public String preview;
		public String picture;
		public String chat_sender;
		public String optAccount;
		public String subject;
		public String expressive_send_style_id;
		public String balloon_bundle_id;
		public String group_action_other;
		public String group_title;
		public boolean incoming;
		public boolean was_deleted;
		public int was_downgraded;
		public int error;
		public int item_type;
		public int group_action_type;
		public int share_status;
		public Date date;
		public Date altDate;
		public Date date_edited;
		public MessageService service;
	}

	/**
	 * A deleted message recovered from the free space of a phone's sms.db: its text, date,
	 * direction and (name) the other party's address where it is known.
	 */
	public static class RecoveredMessage extends Message {
	}

	/** A date no message has: none, before 2001 (Apple's epoch, where a zero date lands) or over a year ahead. */
	public static boolean isAbsurdDate(Date date) {
		// Bounds are in milliseconds. An Apple date of 0 becomes 978307200000 ms, which equals the
		// lower bound and so counts as absurd. Anything more than 365 days past the current clock
		// also counts.
		return date == null || date.getTime() <= APPLE_EPOCH_OFFSET * 1000L || date.getTime() > System.currentTimeMillis() + 365L * 86400000L;
	}

	/** Pictures that stand for an attachment missing from the backup. */
	public static class MissingImageInfo {
		/**
		 * Their file names. No import here writes one: an attachment missing from the backup is
		 * left without a file.
		 */
		public static Collection<String> getMissingImagePlaceholders() {
			return Collections.emptySet();
		}
	}

	/** Sets the message's date from Apple-epoch seconds. */
	public static void setDate(Message m, long appleSeconds) {
		m.date = dateWithAppleEpochSeconds(appleSeconds);
	}

	/**
	 * Makes a JPEG of a Mac sticker (ATX) with the Mac's own image bridge; there is none off the
	 * Mac, so it makes nothing there.
	 */
	public static boolean nativeGenerateATXThumb(String src, String dst) {
		return false;
	}

	/**
	 * A new, unused file name in the app folder: prefix, a number, the extension.
	 */
	public static String uniqueDecipherFile(String prefix, String extension) {
		try {
			// createTempFile puts random digits between prefix and suffix and creates the empty
			// file, which reserves the name. For example, ("voicemail", "amr") gives
			// voicemail<digits>.amr. Java rejects a prefix shorter than three characters.
			return File.createTempFile(prefix, "." + extension, decipherAppDirFile).getAbsolutePath();
		} catch (IOException e) {
			// A file that can't be created is reported as a disk-space problem.
			throw new CrashReporter.DiskSpaceException(e);
		}
	}

	public static void copyFile(File src, File dst) throws IOException {
		// An existing dst is overwritten.
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copyFileStreams(InputStream from, FileOutputStream to) throws IOException, javax.crypto.BadPaddingException {
		// Copies to the end of from. Neither stream is closed here, so the caller owns both.
		IOUtils.copy(from, to);
	}

	public static boolean hardLinkFile(String src, String dst) {
		// The two-argument form always replaces an existing dst.
		return hardLinkFile(src, dst, true);
	}

	/**
	 * Links dst to src, or copies src where a link can't be made. True on success.
	 */
	public static boolean hardLinkFile(String src, String dst, boolean replaceExisting) {
		File dstFile = new File(dst);
		if (dstFile.exists()) {
			if (!replaceExisting) {
				return false;
			}
			// The delete result is not checked. If it fails, createLink throws and the copy below,
			// which replaces existing files, takes over.
			dstFile.delete();
		}
		try {
			// createLink takes the new link first and the existing file second, so dst becomes a
			// second name for src. Exception is caught, not just IOException, because a file
			// system without links throws UnsupportedOperationException.
			Files.createLink(dstFile.toPath(), new File(src).toPath());
			return true;
		} catch (Exception linkFailed) {
			try {
				copyFile(new File(src), dstFile);
				return true;
			} catch (IOException e) {
				if(Main.DEBUG) e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Apple's timestamps count seconds, milliseconds or (in newer databases) nanoseconds since
	 * 2001; the result is whole seconds since 2001.
	 */
	public static long truncateDateToSeconds(BigDecimal date) {
		if (date == null) {
			return 0;
		}
		// The unit is picked by the absolute value, but the signed value is divided, so negative
		// dates keep their sign. For example, 600000000000 (over 1e11, milliseconds) becomes
		// 600000000, and 600000000000000000 (over 1e14, nanoseconds) also becomes 600000000.
		// longValue drops any fraction first.
		long value = Math.abs(date.longValue());
		if (value > 100000000000000L) {
			return date.longValue() / 1000000000L;
		} else if (value > 100000000000L) {
			return date.longValue() / 1000L;
		}
		return date.longValue();
	}

	/**
	 * An Apple timestamp (seconds or nanoseconds since 2001) as Unix seconds.
	 */
	public static long normalizedTimestamp(long appleTime) {
		// For example, appleTime 0 gives 978307200, and a nanosecond value of 1000000000 gives 1 +
		// 978307200.
		return truncateDateToSeconds(BigDecimal.valueOf(appleTime)) + APPLE_EPOCH_OFFSET;
	}

	public static Date dateWithAppleEpochSeconds(long seconds) {
		// Seconds since 2001 are shifted to Unix seconds, then scaled to milliseconds. 0 gives
		// 2001-01-01 UTC.
		return new Date((seconds + APPLE_EPOCH_OFFSET) * 1000L);
	}

	public static Date dateWithAppleEpochSeconds(BigDecimal date) {
		// A null BigDecimal counts as 0, so it yields the Apple epoch itself, which isAbsurdDate
		// rejects.
		return dateWithAppleEpochSeconds(truncateDateToSeconds(date));
	}

	public static String lookupToString(Map info, String key) {
		Object o = info.get(key);
		// Any value is accepted and turned into its toString form. Only a missing key gives null.
		return o == null ? null : o.toString();
	}

	public static long lookupToLong(Map info, String key) {
		Object o = info.get(key);
		// Numbers are truncated to long, and Dates give epoch milliseconds. Anything else is
		// parsed from its text, so a non-numeric string throws NumberFormatException, and a
		// missing key gives 0.
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		if (o instanceof Date) {
			return ((Date) o).getTime();
		}
		return o == null ? 0 : Long.parseLong(o.toString());
	}

	/*
	 * Stand-in for the vendor's update server, which can't be reached here: there is never an
	 * update.
	 */
	public static void initializeUpdater(String productName, String version) {
		// Prints only with Main.DEBUG and does nothing else.
		if(Main.DEBUG) System.out.println("No updater for " + productName + " " + version);
	}

	/**
	 * Left empty because initializeUpdater starts nothing that needs stopping.
	 */
	public static void cleanupUpdater() {
	}

	/** Finds no update; says so when asked to (showUIIfNoUpdate, on the UI thread). */
	public static void forceUpdaterCheck(boolean showUIIfNoUpdate) {
		if(Main.DEBUG) System.out.println("No update available");
		// Display.getCurrent is null off the SWT UI thread, so the dialog appears only for calls
		// made on that thread.
		Display display = Display.getCurrent();
		if (showUIIfNoUpdate && display != null) {
			Main.dialogIt("You have the latest version of " + Util.getProductName() + ".", "No Update Available", display, display.getActiveShell());
		}
	}
}
