/*
 * Imports voicemails into the shared store and turns their recordings into tagged MP3s.
 * wantsThisRecord picks the backup records needed: the voicemail folder and the address book in
 * HomeDomain. sync then registers the device and extracts the address book and voicemail.db into a
 * temporary folder. It inserts one vm row per voicemail, putting the recording into a reserved
 * file in the app folder. Last, it makes missing MP3 copies through VMMessage.getAudio, which runs
 * ffmpeg via copyAmrToMp3. The temporary folder is deleted however sync ends.
 */
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * The voicemail side of PDB: the store vm.sqlite, and the import of each phone's voicemails
 * from its backups under the phone as a device: Library/Voicemail/voicemail.db, each
 * recording (<ROWID>.amr) copied into the app folder, the phone's transcript of it
 * (<ROWID>.transcript, plain text) where there is one, and the address book into phonebook,
 * as for text messages. AMR recordings are turned into MP3 by Debian's ffmpeg.
 */
public class PDBVM extends MessagesFileFilter {
	/**
	 * Paths are relative to HomeDomain. The trailing '/' keeps both the prefix test and the
	 * file-name concatenation below correct.
	 */
	private static final String VOICEMAIL_FOLDER = "Library/Voicemail/";
	private static final String VOICEMAIL_DB = VOICEMAIL_FOLDER + "voicemail.db";
	private static final String ADDRESS_BOOK = "Library/AddressBook/AddressBook.sqlitedb";

	/**
	 * Makes the tables of vm.sqlite where they are missing: devices and phonebook as in
	 * sms.sqlite, and vm (mid is the voicemail's ROWID on the phone, -1 once marked deleted
	 * here; date in Unix seconds; trashed_date the phone's, Apple-epoch, above 0 when deleted
	 * there; an import re-run skips the voicemails it already holds).
	 */
	public PDBVM() {
		try {
			Connection conn = SqliteJDBC.connectToDB(MessagesDict.getDatabaseFile());
			Statement stmt = conn.createStatement();
			stmt.execute("CREATE TABLE IF NOT EXISTS devices(did integer primary key autoincrement, udid text, name text, version text, modified integer, type text, unique(udid))");
			stmt.execute("CREATE TABLE IF NOT EXISTS vm(uid integer primary key autoincrement, did integer, mid integer, other text, date integer, audio text, duration integer, "
					+ "transcript text, trashed_date integer, unique(did, other, date))");
			stmt.execute("CREATE TABLE IF NOT EXISTS phonebook(number text, did integer, rid integer, name text, organization text, x integer, y integer, w integer, h integer, "
					+ "img blob, manual_entry integer default 0, modified integer, unique(number, did))");
			stmt.close();
			conn.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean willConvertToMP3() {
		return Preferences.getBooleanPreferenceItem(Preferences.MP3_CONVERT, false);
	}

	@Override
	public boolean wantsThisRecord(String domain, String path) {
		// For example, ("HomeDomain", "Library/Voicemail/12.amr") is wanted, but the same path
		// under any other domain is not.
		return "HomeDomain".equals(domain) && path != null && (path.startsWith(VOICEMAIL_FOLDER) || ADDRESS_BOOK.equals(path));
	}

	/**
	 * The address book first, so the MP3 copies of the device's recordings, made here when the
	 * preference says so, are tagged with the callers' names.
	 */
	@Override
	public long sync(Map files, Map backupInfo, MBDB dummyMBDB) throws PDBException {
		// This map and the keybag go into every extract call below.
		Map pathToKeys = (Map) files.get("shaToKeys");
		Keybag keybag = (Keybag) backupInfo.get("keybag");
		File work = null;
		try {
			Connection conn = SqliteJDBC.connectToDB(MessagesDict.getDatabaseFile());
			// Every vm row and phonebook entry written in this run carries this did.
			long did = PowerlogFileFilter.insertOrUpdateDevice(conn, backupInfo);
			// The temporary folder sits inside the app folder and is removed in finally, even on
			// failure.
			work = Util.createTempDirectory(PDB.decipherAppDirFile);
			if (files.get(ADDRESS_BOOK) != null) {
				importAddressBook(extract(files, pathToKeys, keybag, dummyMBDB, ADDRESS_BOOK, new File(work, "AddressBook.sqlitedb")), did);
			}
			if (files.get(VOICEMAIL_DB) != null) {
				Connection vmConn = SqliteJDBC.connectToDB(extract(files, pathToKeys, keybag, dummyMBDB, VOICEMAIL_DB, new File(work, "voicemail.db")));
				ResultSet voicemails = vmConn.prepareStatement("SELECT ROWID, sender, date, duration, trashed_date FROM voicemail").executeQuery();
				PreparedStatement insertStmt = conn.prepareStatement("INSERT OR IGNORE INTO vm(did, mid, other, date, audio, duration, transcript, trashed_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
				HashMap<String, String> lookupBox = new HashMap<String, String>();
				while (voicemails.next()) {
					// With ROWID 12 this gives Library/Voicemail/12.amr and
					// Library/Voicemail/12.transcript.
					String amr = VOICEMAIL_FOLDER + voicemails.getLong(1) + ".amr";
					String transcript = VOICEMAIL_FOLDER + voicemails.getLong(1) + ".transcript";
					String other = MessagesDict.unformat(voicemails.getString(2), lookupBox);
					// The name is reserved before the insert so it can't collide with another
					// recording. When the backup has no recording, audio stays null and the row
					// has no file.
					String audio = files.get(amr) != null ? PDB.uniqueDecipherFile("voicemail", "amr") : null;
					insertStmt.setLong(1, did);
					insertStmt.setLong(2, voicemails.getLong(1));
					insertStmt.setString(3, other);
					insertStmt.setLong(4, voicemails.getLong(3));
					insertStmt.setString(5, audio);
					insertStmt.setLong(6, voicemails.getLong(4));
					insertStmt.setString(7, files.get(transcript) == null ? null
							: FileUtils.readFileToString(extract(files, pathToKeys, keybag, dummyMBDB, transcript, new File(work, "transcript")), StandardCharsets.UTF_8).trim());
					insertStmt.setLong(8, voicemails.getLong(5));
					// No row was inserted because (did, other, date) is already in vm. The
					// reserved file is deleted, and the stored row keeps its first recording.
					// Otherwise the recording is extracted only after its row exists.
					if (insertStmt.executeUpdate() == 0) {
						if (audio != null) {
							new File(audio).delete();
						}
					} else if (audio != null) {
						extract(files, pathToKeys, keybag, dummyMBDB, amr, new File(audio));
					}
				}
				insertStmt.close();
				vmConn.close();
			}
			if (willConvertToMP3()) {
				// mid>=0 leaves out voicemails marked deleted here (mid -1).
				PreparedStatement audioStmt = conn.prepareStatement("SELECT other, audio FROM vm WHERE did=? AND mid>=0 AND audio IS NOT NULL");
				audioStmt.setLong(1, did);
				ResultSet audios = audioStmt.executeQuery();
				while (audios.next()) {
					VMMessage vmm = new VMMessage();
					vmm.setAudio(audios.getString(2));
					// The returned path is not used; the call is made to create the MP3 copy,
					// tagged with the caller's name from this device's phonebook.
					vmm.getAudio(MessagesDict.lookupNameForContact(new String[] {String.valueOf(did)}, audios.getString(1), true));
				}
				audioStmt.close();
			}
			conn.close();
			return did;
		} catch (Exception e) {
			// Every failure, SQL or file, reaches the caller as PDBException.
			throw new PDBException(e);
		} finally {
			FileUtils.deleteQuietly(work);
		}
	}

	/**
	 * Writes the AMR file from as an MP3 file to, tagged with title and artist, and with album,
	 * year and comment where they are not empty. Throws IOException when ffmpeg is missing or
	 * fails.
	 */
	public static void copyAmrToMp3(String from, String to, String title, String artist, String album, String year, String comment)
			throws IOException {
		// -nostdin stops ffmpeg from reading the console, and -y overwrites an existing output.
		// -loglevel error limits the output to errors, which then go into the exception message.
		List<String> cmd = new ArrayList<String>(List.of("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-i", from));
		String[][] tags = {{"title", title}, {"artist", artist}, {"album", album}, {"date", year}, {"comment", comment}};
		for (String[] tag : tags) {
			if (tag[1] != null && tag[1].length() > 0) {
				cmd.add("-metadata");
				// For example, title "Voicemail" becomes the two arguments -metadata and
				// title=Voicemail.
				cmd.add(tag[0] + "=" + tag[1]);
			}
		}
		cmd.add(to);
		// Error output is merged into standard output and read to the end before waitFor, so
		// ffmpeg can't stall on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (p.waitFor() != 0) {
				throw new IOException("ffmpeg could not convert " + from + ": " + output);
			}
		} catch (InterruptedException e) {
			// The process is stopped and the interrupt flag is set again, so code further up still
			// sees the interruption.
			p.destroy();
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Stopped converting " + from);
		}
		if(Main.DEBUG) System.out.println("Converted " + from + " to " + to);
	}

	/**
	 * A voicemail of the store (vm.sqlite): date in Unix seconds, duration in seconds, the
	 * transcript as message, trashed_date above 0 when deleted on the phone.
	 */
	public static class VMMessage extends PDB.Message {
		public long duration;
		public long trashed_date;
		/** The recording as the store names it. */
		protected String audio;

		public void setAudio(String storedPath) {
			audio = storedPath;
		}

		/**
		 * The recording to play or export: while the MP3 preference is on, its MP3 copy beside
		 * it in the app folder (made now if missing, tagged with the caller's name), else the
		 * recording as stored, which is also the answer when no copy can be made.
		 */
		public String getAudio(String contactName) {
			if (audio == null || !willConvertToMP3()) {
				return audio;
			}
			// For example, stored audio .../voicemail123.amr maps to voicemail123.mp3 in the app
			// folder. An existing copy is reused, so its tags are not refreshed.
			File mp3 = new File(PDB.decipherAppDirFile, FilenameUtils.getBaseName(audio) + ".mp3");
			if (!mp3.exists()) {
				try {
					copyAmrToMp3(audio, mp3.getAbsolutePath(), "Voicemail", contactName, "", "", "");
				} catch (IOException e) {
					if(Main.DEBUG) e.printStackTrace();
					// A partial output is removed so the next call tries again instead of
					// returning a broken file.
					mp3.delete();
					return audio;
				}
			}
			return mp3.getAbsolutePath();
		}
	}
}
