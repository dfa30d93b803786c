/*
 * Runs each voicemail job as the main of a nested class in a child JVM, with its own user.home and
 * XDG folders that make a small shell "player" the desktop's handler for AMR and MP3 files. The
 * test then asserts on what the child printed, which is the only channel back. start builds a
 * plain phone backup in the mobile sync folder, sets up SplitterVM with PDB and PDBVM, runs the
 * imports and picks the first backup. Import, Mp3, Export and Purge then act on that window and
 * print lists, pages, file names or counts.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The voicemail window's jobs, each run as VOICEMAIL in a JVM of its own by a trial user, on a
 * phone backup with three voicemails: Alice's with a transcript, Bob's deleted on the phone, and
 * one from a number not in the address book.
 */
class VoicemailTest {
	@TempDir
	Path home;

	/** Runs job with a desktop whose player for AMR and MP3 files writes the file's path to home/opened. */
	String run(String job) throws Exception {
		Files.createDirectories(home.resolve("xdg/applications"));
		// The Exec line writes its %f argument into home/opened, which the Import job waits for
		// and the test reads back.
		Files.writeString(home.resolve("xdg/applications/player.desktop"), "[Desktop Entry]\nType=Application\nName=Player\nExec=sh -c 'echo \"$1\" > "
				+ home.resolve("opened") + "' sh %f\nMimeType=audio/AMR;audio/mpeg;\n");
		// mimeapps.list makes player.desktop the default for both audio types, so opening a
		// recording runs the shell line.
		Files.writeString(home.resolve("xdg/mimeapps.list"), "[Default Applications]\naudio/AMR=player.desktop\naudio/mpeg=player.desktop\n");
		// Uses surefire's test class path when running under Maven, else the current one; the main
		// class is the nested VoicemailTest$<job>.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Dkind=VOICEMAIL", "-Duser.home=" + home, "VoicemailTest$" + job).redirectErrorStream(true);
		// Both XDG variables point desktop lookups into home, away from the real user settings.
		pb.environment().put("XDG_DATA_HOME", home.resolve("xdg").toString());
		pb.environment().put("XDG_CONFIG_HOME", home.resolve("xdg").toString());
		Process p = pb.start();
		// All output is read before waitFor, so the child never blocks on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A non-zero exit fails with the child's output as the message.
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void importsVoicemailsPlainAndEncryptedAndOpensTheAudio() throws Exception {
		String out = run("Import");
		// Splitting on the whole device-and-conversations block and subtracting one counts its
		// occurrences, which must be two; the order is All Contacts, the unknown number, Bob, then
		// Alice.
		assertEquals(2, out.split("DEVICE Test iPhone \\(iPhone\\)\nCONVO All Contacts\nCONVO 15550109999\nCONVO Bob Jones\nCONVO Alice Smith\n").length - 1, out);
		// Alice's page is the text between her PAGE marker and Bob's, which Import prints in that
		// order.
		String alice = out.substring(out.indexOf("PAGE 15550101234"), out.indexOf("PAGE 15550105678"));
		assertTrue(alice.contains("Voicemails from Alice Smith (15550101234)") && alice.contains("0 Minutes, 42 Seconds") && alice.contains("Call me back about dinner")
				&& !alice.contains("Deleted"), alice);
		String bob = out.substring(out.indexOf("PAGE 15550105678"));
		// 125 s shows as "2 Minutes, 05 Seconds"; Bob's row has a non-zero trashed_date, hence
		// "Deleted".
		assertTrue(bob.contains("Deleted ") && bob.contains("2 Minutes, 05 Seconds") && bob.contains("Click to Open"), bob);
		String link = alice.replaceAll("(?s).*href=\"display://([^\"]*\\.amr)\".*", "$1");
		assertEquals(link, Files.readString(home.resolve("opened")).trim());
		// amr() makes 6 + 50 × 32 = 1606 bytes, so a copy over 1000 bytes is the whole recording.
		assertTrue(new File(link).length() > 1000, link);
	}

	@Test
	void convertsTheAudioToMP3WhenToggledAndImportedAgain() throws Exception {
		String out = run("Mp3");
		// No MP3 existed before the toggle, and three exist after the second import, detected as
		// audio/mpeg.
		assertTrue(out.contains("BEFORE []\nAFTER 3 audio/mpeg\n"), out);
	}

	@Test
	void exportsThePageWithCopiesOfTheAudio() throws Exception {
		String out = run("Export");
		assertTrue(out.contains("Saved ") && out.contains("Call me back about dinner"), out);
		// The back-reference \1 requires the linked AudioFiles name to be the only file in that
		// folder.
		assertTrue(out.matches("(?s).*<a href=\"AudioFiles/(Alice Smith[^\"]*\\.amr)\".*FILES \\[\\1\\].*"), out);
	}

	@Test
	void purgesDeletedVoicemailsAndTheirAudio() throws Exception {
		String out = run("Purge");
		// Three recordings before, Bob's deleted voicemail and its audio removed, two after, and
		// Bob gone from the list.
		assertTrue(out.contains("AUDIO 3\nDeleted 1 messages.\nAUDIO 2\nDEVICE Test iPhone (iPhone)\nCONVO All Contacts\nCONVO 15550109999\nCONVO Alice Smith\n"), out);
	}

	/** A voicemail.db as the phone keeps it, a voicemail on each of the second to fourth day after Apple's second 700000000. */
	static void voicemailDb(File f) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f)) {
			c.createStatement().execute("CREATE TABLE voicemail (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, remote_uid INTEGER, date INTEGER, token TEXT, sender TEXT,"
					+ " callback_num TEXT, duration INTEGER, expiration INTEGER, trashed_date INTEGER, flags INTEGER)");
			// Dates are written as offsets from PDB.APPLE_EPOCH_OFFSET plus 700000000, so each row
			// falls two, three and four days past that base. Durations are 42, 125 and 7 s, and
			// only Bob's row has a non-zero trashed_date.
			long day = PDB.APPLE_EPOCH_OFFSET + 700000000L;
			c.createStatement().execute("INSERT INTO voicemail (remote_uid, date, sender, duration, trashed_date, flags) VALUES (1, " + (day + 2 * 86400) + ", '+15550101234', 42, 0, 1),"
					+ " (2, " + (day + 3 * 86400) + ", '+15550105678', 125, 701000000, 1), (3, " + (day + 4 * 86400) + ", '+15550109999', 7, 0, 1)");
		}
	}

	/** A short AMR recording, as the phone makes them. */
	static byte[] amr() throws Exception {
		ByteArrayOutputStream amr = new ByteArrayOutputStream();
		// The header is followed by 50 frames of one header byte and 31 zero bytes, 1606 bytes in
		// all.
		amr.write("#!AMR\n".getBytes());
		for (int i = 0; i < 50; i++) {
			amr.write(0x3C);
			amr.write(new byte[31]);
		}
		return amr.toByteArray();
	}

	/** A phone backup at dir: its voicemails, their recordings, Alice's transcript and the address book naming Alice and Bob. */
	static void phoneBackup(File dir, String password, Path tmp) throws Exception {
		// The two databases are built in temp files first, then their bytes are copied into the
		// backup.
		File vm = Files.createTempFile(tmp, "vm", ".db").toFile(), ab = Files.createTempFile(tmp, "ab", ".sqlitedb").toFile();
		voicemailDb(vm);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + ab)) {
			c.createStatement().execute("CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First, Last, Organization)");
			c.createStatement().execute("INSERT INTO ABPerson VALUES (1, 'Alice', 'Smith', NULL), (2, 'Bob', 'Jones', NULL)");
			c.createStatement().execute("CREATE TABLE ABMultiValue (record_id, property, value)");
			// The numbers carry spaces and brackets, unlike the senders in voicemail.db, yet the
			// expected names Alice Smith and Bob Jones show they are matched.
			c.createStatement().execute("INSERT INTO ABMultiValue VALUES (1, 3, '+1 (555) 010-1234'), (2, 3, '(555) 010-5678')");
		}
		// A null password gives a plain backup; Import passes "pw" for the encrypted one.
		BackupFixture fixture = new BackupFixture(dir, password);
		fixture.addFile("HomeDomain", "Library/Voicemail/voicemail.db", Files.readAllBytes(vm.toPath()));
		for (int i = 1; i <= 3; i++) {
			// Recordings 1.amr to 3.amr follow the row order of the three voicemails.
			fixture.addFile("HomeDomain", "Library/Voicemail/" + i + ".amr", amr());
		}
		// Only the first voicemail, Alice's, gets a transcript.
		fixture.addFile("HomeDomain", "Library/Voicemail/1.transcript", "Call me back about dinner".getBytes(StandardCharsets.UTF_8));
		fixture.addFile("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", Files.readAllBytes(ab.toPath()));
		fixture.write();
	}

	/** The window as the program starts it, on a plain backup of the phone, the phone chosen. */
	static SplitterVM start() throws Exception {
		// The backup goes into the mobile sync folder under user.home, which the child points at
		// the test's home.
		phoneBackup(new File(BackupLoader.getMobileSyncBackupFolder(), "plain-udid"), null, Files.createTempDirectory("vm"));
		SplitterVM splitter = new SplitterVM(new Display());
		// Database, device info, imports, refresh and show are called in this order before a
		// backup is chosen.
		splitter.updateWithPDB(new PDB());
		splitter.updateWithDeviceInfo(new PDBVM());
		splitter.runImports();
		splitter.refreshAllFromPDB();
		splitter.show();
		// Index 0 is the plain backup just written.
		TextMessageTest.choose(splitter.myBackupsList, 0);
		return splitter;
	}

	static void choose(SplitterVM splitter, String other) {
		for (int i = 0; i < splitter.myContactsList.getItemCount(); i++) {
			// Each contact item carries its number as data; the last match becomes the selection.
			if (other.equals(splitter.myContactsList.getItem(i).getData())) {
				splitter.myContactsList.setSelection(i);
			}
		}
	}

	/** Clicks the button labelled text in the open windows. */
	static void click(String text) {
		// Walks every control of every open shell, so buttons in dialogs are found too; every
		// matching, undisposed button gets a Selection event.
		for (Control c : TextMessageToolbarTest.controls(Display.getDefault().getShells(), new ArrayList<Control>())) {
			if (!c.isDisposed() && c instanceof Button && text.equals(((Button) c).getText())) {
				c.notifyListeners(SWT.Selection, null);
			}
		}
	}

	static String audioFiles(String ext) {
		// Counts the files in PDB.decipherAppDirFile with the given suffix, e.g. "3" before Purge.
		String[] files = PDB.decipherAppDirFile.list((dir, name) -> name.endsWith(ext));
		return String.valueOf(files.length);
	}

	public static class Import {
		public static void main(String[] args) throws Exception {
			Path tmp = Files.createTempDirectory("vm");
			// A second, encrypted backup of the same phone, loaded in addition to the plain one
			// start picks.
			File encrypted = new File(tmp.toFile(), "encrypted-udid");
			phoneBackup(encrypted, "pw", tmp);
			SplitterVM splitter = start();
			LoadingDialog dialog = new LoadingDialog(Display.getDefault(), "test");
			// The password lets BackupLoader read the encrypted backup into a fresh PDBVM.
			BackupLoader.loadBackup(encrypted, new PDBVM(), dialog, "pw");
			dialog.close();
			splitter.refreshAllFromPDB();
			TextMessageTest.printLists(splitter);
			TextMessageTest.printPage(splitter, "Test iPhone", "15550101234");
			// the audio link, clicked once the page is in
			File opened = new File(System.getProperty("user.home"), "opened");
			// Waits up to 20 s for the player's file. When no event is pending it clicks the
			// page's first link, with the window.clicked flag making sure it is clicked only once.
			for (long end = System.currentTimeMillis() + 20000; !opened.exists() && System.currentTimeMillis() < end;) {
				if (!Display.getDefault().readAndDispatch()) {
					splitter.myBrowser.execute("if (!window.clicked && document.querySelector('a')) { window.clicked = true; document.querySelector('a').click(); }");
					Thread.sleep(20);
				}
			}
			TextMessageTest.printPage(splitter, "Test iPhone", "15550105678");
		}
	}

	public static class Mp3 {
		public static void main(String[] args) throws Exception {
			SplitterVM splitter = start();
			System.out.println("BEFORE " + Arrays.toString(PDB.decipherAppDirFile.list((dir, name) -> name.endsWith(".mp3"))));
			// The toggle takes effect only on the next import, which the selection below triggers.
			TextMessageToolbarTest.chooseMenuItem(splitter, "Preferences", "Convert audio to MP3");
			// "Add a device": imports again
			TextMessageTest.choose(splitter.myBackupsList, splitter.myBackupsList.getItemCount() - 1);
			File[] mp3s = PDB.decipherAppDirFile.listFiles((dir, name) -> name.endsWith(".mp3"));
			// mp3s[0] exists only if the conversion ran; its type is printed for the test.
			System.out.println("AFTER " + mp3s.length + " " + Util.getMimeType(mp3s[0]));
		}
	}

	public static class Export {
		public static void main(String[] args) throws Exception {
			SplitterVM splitter = start();
			File folder = Files.createTempDirectory("export").toFile();
			choose(splitter, "15550101234");
			// exportTo sets the target file and opens the export options, which are then filled in
			// through their controls.
			splitter.exportTo(new File(folder, "voicemail.html"), false);
			// from the first to the fifth day
			Calendar day = Calendar.getInstance();
			int dates = 0;
			for (Control c : TextMessageToolbarTest.controls(Display.getDefault().getShells(), new ArrayList<Control>())) {
				if (c instanceof DateTime && (c.getStyle() & SWT.DATE) != 0) {
					// dates++ == 0 holds only for the first date control, so the range runs from
					// day 1 to day 5 and spans all three voicemails.
					day.setTime(PDB.dateWithAppleEpochSeconds(700000000L + (dates++ == 0 ? 1 : 5) * 86400L));
					((DateTime) c).setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
				}
			}
			click("Save");
			// Waits until the status shows either outcome, so a failure shows up in the printed
			// output instead of a hang.
			TextMessageToolbarTest.waitForStatus(splitter, "Saved", "Could not");
			System.out.println("HTML\n" + new String(Files.readAllBytes(new File(folder, "voicemail.html").toPath()), StandardCharsets.UTF_8));
			System.out.println("FILES " + Arrays.toString(new File(folder, "AudioFiles").list()));
		}
	}

	public static class Purge {
		public static void main(String[] args) throws Exception {
			SplitterVM splitter = start();
			choose(splitter, "15550105678");
			System.out.println("AUDIO " + audioFiles(".amr"));
			// the confirmation's Delete button, once it is open
			Display.getDefault().timerExec(1000, () -> click("Delete"));
			for (ToolItem tool : splitter.myToolBar.getItems()) {
				if ("Delete".equals(tool.getText())) {
					// Sends the Selection event straight to the toolbar's Delete item.
					tool.notifyListeners(SWT.Selection, null);
				}
			}
			TextMessageToolbarTest.waitForStatus(splitter, "Deleted", "Could not");
			// the list of conversations again, from the deleting thread
			for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end;) {
				if (!Display.getDefault().readAndDispatch()) {
					Thread.sleep(20);
				}
			}
			// The second count must drop by Bob's one recording.
			System.out.println("AUDIO " + audioFiles(".amr"));
			TextMessageTest.printLists(splitter);
		}
	}
}
