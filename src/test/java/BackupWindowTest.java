/*
 * Drives the backup window end to end. Each test starts a child JVM that runs one nested main
 * class with the kind and a temporary user.home, then checks the lines that process prints.
 * writePhone builds, once for the whole class, a folder of domain/relative-path files plus
 * Info.plist, and MakeBackup is pointed at it through device.dir. The nested mains share the
 * static helpers: openBackupWindow builds the kind's main window and opens the backup window from
 * it, find and click walk the SWT widget tree and fire its widgets, and pumpUntil runs the event
 * loop until a condition holds. Every main ends with System.exit(0), so a non-zero exit or a
 * missing line fails the test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * The filtered backup window of TEXTMESSAGE, VOICEMAIL and WHATSAPP, opened from the main
 * window and driven as a trial user would, each kind in a JVM of its own; the phone is the
 * stand-in's folder of files (device.dir).
 */
class BackupWindowTest {
	/**
	 * WA is a bare domain, while AB is a domain and a path joined by '-', the form in which the
	 * FILES line prints entries.
	 */
	static final String WA = "AppDomainGroup-group.net.whatsapp.WhatsApp.shared", AB = "HomeDomain-Library/AddressBook/AddressBook.sqlitedb";

	/**
	 * Static, so every test shares the folder writePhone fills; home is per test, so each child
	 * JVM starts with no backups.
	 */
	@TempDir
	static File phone;
	@TempDir
	Path home;

	/**
	 * Creates the parent folders first, then runs each statement in turn on the SQLite file at f.
	 */
	static void sql(File f, String... statements) throws Exception {
		f.getParentFile().mkdirs();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f)) {
			for (String s : statements) {
				c.createStatement().execute(s);
			}
		}
	}

	/** A phone with messages and a photo, voicemail, a WhatsApp chat, contacts, and other apps' files. */
	@BeforeAll
	static void writePhone() throws Exception {
		// Creates the SMS folder before messagesDb writes its database into it.
		new File(phone, "HomeDomain/Library/SMS").mkdirs();
		TextMessageTest.messagesDb(new File(phone, "HomeDomain/Library/SMS/sms.db"), "~/Library/SMS/" + TextMessageTest.PHOTO);
		FileUtils.writeByteArrayToFile(new File(phone, "MediaDomain/Library/SMS/" + TextMessageTest.PHOTO), TextMessageTest.photo());
		// Alice Smith is the name the TEXTMESSAGE case expects on its CONVO line.
		sql(new File(phone, "HomeDomain/Library/AddressBook/AddressBook.sqlitedb"), "CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First, Last, Organization)",
				"INSERT INTO ABPerson VALUES (1, 'Alice', 'Smith', NULL)", "CREATE TABLE ABMultiValue (record_id, property, value)",
				"INSERT INTO ABMultiValue VALUES (1, 3, '+1 (555) 010-1234')");
		// The voicemail table is created with no rows.
		sql(new File(phone, "HomeDomain/Library/Voicemail/voicemail.db"), "CREATE TABLE voicemail (ROWID INTEGER PRIMARY KEY, sender, date)");
		FileUtils.writeByteArrayToFile(new File(phone, "HomeDomain/Library/Voicemail/1.amr"), "#!AMR\n".getBytes());
		sql(new File(phone, WA + "/ChatStorage.sqlite"), "CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZCONTACTJID, ZPARTNERNAME, ZGROUPINFO)",
				"INSERT INTO ZWACHATSESSION VALUES (1, '15550101234@s.whatsapp.net', 'Alice', NULL)", "CREATE TABLE ZWAGROUPINFO (Z_PK INTEGER PRIMARY KEY, ZPICTUREPATH)",
				"CREATE TABLE ZWAPROFILEPICTUREITEM (ZJID, ZPATH)", "CREATE TABLE ZWAGROUPMEMBER (Z_PK INTEGER PRIMARY KEY, ZMEMBERJID)",
				"CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION, ZISFROMME, ZMESSAGEDATE, ZFROMJID, ZTOJID, ZTEXT, ZMEDIAITEM, ZGROUPEVENTTYPE, ZMESSAGESTATUS, ZGROUPMEMBER, ZSTANZAID)",
				"INSERT INTO ZWAMESSAGE VALUES (1, 1, 0, 700000000, '15550101234@s.whatsapp.net', NULL, 'Hi there', NULL, 0, 0, NULL, NULL)",
				"CREATE TABLE ZWAMEDIAITEM (Z_PK INTEGER PRIMARY KEY, ZTITLE, ZMEDIALOCALPATH, ZXMPPTHUMBPATH, ZVCARDNAME, ZVCARDSTRING, ZMETADATA)");
		// Safari history and a camera-roll photo belong to no kind, so a filtered backup must
		// leave them out, or the file count in the parameterized test comes out too high.
		FileUtils.writeByteArrayToFile(new File(phone, "AppDomain-com.apple.mobilesafari/Library/Safari/History.db"), new byte[] {1});
		FileUtils.writeByteArrayToFile(new File(phone, "CameraRollDomain/Media/DCIM/100APPLE/IMG_0001.JPG"), TextMessageTest.photo());
		NSDictionary info = new NSDictionary();
		info.put("Device Name", "Test Phone");
		info.put("Display Name", "Test Phone");
		info.put("Product Type", "iPhone14,2");
		// usb-udid is the folder name every test looks for under .iphone-tools/Backups.
		info.put("Unique Identifier", "usb-udid");
		PropertyListParser.saveAsXML(info, new File(phone, "Info.plist"));
	}

	/**
	 * Passes -Dkind, -Duser.home and then any extra properties, and runs BackupWindowTest$job in a
	 * new JVM. result[0] is the exit code and result[1] is the printed output, which is also used
	 * as the failure message.
	 */
	String run(String job, String kind, String... props) throws Exception {
		String[] args = new String[props.length + 2];
		args[0] = "-Dkind=" + kind;
		args[1] = "-Duser.home=" + home;
		System.arraycopy(props, 0, args, 2, props.length);
		Object[] result = StartTest.runJava("BackupWindowTest$" + job, args);
		assertEquals(0, result[0], (String) result[1]);
		return (String) result[1];
	}

	/**
	 * Each row gives the kind, its expected files in the sorted order the TreeSet prints them, and
	 * a line the program prints after reading the backup.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {"TEXTMESSAGE | " + AB + " HomeDomain-Library/SMS/sms.db MediaDomain-Library/SMS/Attachments/ab/01/photo.jpg | CONVO Alice Smith",
			"VOICEMAIL | " + AB + " HomeDomain-Library/Voicemail/1.amr HomeDomain-Library/Voicemail/voicemail.db | BACKUP Test Phone",
			"WHATSAPP | " + WA + "-ChatStorage.sqlite " + AB + " | SUMMARY Alice"})
	void backupKeepsOnlyTheKindsFilesAndIsRead(String kind, String files, String read) throws Exception {
		String out = run("MakeBackup", kind, "-Ddevice.dir=" + phone);
		assertTrue(out.contains("Backup is finished!"), out);
		assertTrue(out.contains("FILES " + files + "\n"), out);
		File backup = new File(home.toFile(), ".iphone-tools/Backups/usb-udid");
		// At the top level only the three manifest files have a dot in their names; the
		// two-hex-digit folders have none.
		assertEquals(Set.of("Info.plist", "Manifest.db", "Manifest.plist"), Set.of(backup.list((d, n) -> n.contains("."))));
		// listFiles counts every file recursively, and removing the three manifest files leaves
		// one stored file per expected entry; e.g. VOICEMAIL expects 3.
		assertEquals(files.split(" ").length, FileUtils.listFiles(backup, null, true).size() - 3);
		assertTrue(out.contains(read + "\n"), out);
	}

	@Test
	void withoutAPhoneTheWindowSaysNoneIsConnected() throws Exception {
		// No device.dir is passed here.
		String out = run("MakeBackup", "VOICEMAIL");
		assertTrue(out.contains("It does not look like there is an iPhone or iPad connected via USB."), out);
		assertFalse(out.contains("Backup is finished!"), out);
	}

	@Test
	void listsDeletesAndFinalizesBackups() throws Exception {
		String out = run("ManageBackups", "TEXTMESSAGE");
		// Rows are printed sorted, so old-udid comes before stuck-udid whatever order the table
		// uses.
		assertTrue(out.contains("ROW Old Phone | iPhone | old-udid\nROW Stuck Phone | iPad | stuck-udid\n"), out);
		// After the delete only stuck-udid remains. Finalizing brings Snapshot's Manifest.db and
		// ab folder up into the backup itself, next to Info.plist.
		assertTrue(out.contains("AFTER DELETE [stuck-udid]\nFINALIZE true\nAFTER FINALIZE [Info.plist, Manifest.db, ab]\n"), out);
	}

	@Test
	void aFinalizeThatFailsSaysSoAndKeepsItsButton() throws Exception {
		String out = run("FinalizeFails", "TEXTMESSAGE");
		// The message names the destination that blocked the move, the button stays visible and
		// enabled, and Snapshot is kept.
		assertTrue(out.contains("SAID This did not work: Destination '") && out.contains("FINALIZE true true SNAPSHOT true\n"), out);
	}

	/**
	 * Gives up after 60 seconds without failing, leaving the caller's next check to report the
	 * state. It sleeps 20 ms only when no event was waiting.
	 */
	static void pumpUntil(java.util.function.BooleanSupplier done) throws Exception {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}

	/**
	 * Matches on the end of the title and skips disposed shells; returns null when no open shell
	 * matches.
	 */
	static Shell shell(String titleEnd) {
		for (Shell s : Display.getDefault().getShells()) {
			if (!s.isDisposed() && s.getText().endsWith(titleEnd)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Searches depth-first and returns the first match. A non-null text is compared through a cast
	 * to Button, so text may only be given when c is Button or a subclass of it.
	 */
	static <T extends Control> T find(Composite parent, Class<T> c, String text) {
		for (Control child : parent.getChildren()) {
			if (c.isInstance(child) && (text == null || ((Button) child).getText().equals(text))) {
				return c.cast(child);
			}
			T inside = child instanceof Composite ? find((Composite) child, c, text) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

	/**
	 * Sends Selection straight to the button's listeners, with no mouse input involved.
	 */
	static void click(Button b) {
		b.notifyListeners(SWT.Selection, null);
	}

	/**
	 * Set by openBackupWindow for TEXTMESSAGE only; MakeBackup later reads its backups list.
	 */
	static Splitter splitter;

	/** Opens the backup window from the kind's main window (VOICEMAIL's is a plain window for now). */
	static Shell openBackupWindow() throws Exception {
		// An uncaught exception in any thread ends the child JVM with exit code 1, which run then
		// reports as a failed test.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			e.printStackTrace();
			System.exit(1);
		});
		Shell main;
		if (Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE) {
			splitter = TextMessageTest.start(new MessagesFileFilter());
			main = splitter.myShell;
		} else if (Kind.softwareKind == Kind.SoftwareKind.WHATSAPP) {
			// ScavengerUI builds the WHATSAPP window, and the first shell of the default display
			// is taken as its main window.
			new ScavengerUI(new Display(), new DecipherChatFileFilter());
			main = Display.getDefault().getShells()[0];
		} else {
			main = new Shell(new Display());
			BackupUI.presentBackupUI(main);
		}
		// Only a window with a menu bar has the first item of its first menu fired to open the
		// backup window.
		if (main.getMenuBar() != null) {
			main.getMenuBar().getItem(0).getMenu().getItem(0).notifyListeners(SWT.Selection, null);
		}
		// Returns null if no shell title ends with -Only Backup, so the finds that follow would
		// fail.
		return shell("-Only Backup");
	}

	/** Makes a backup with the window, prints its log and files, and what the program reads from it. */
	public static class MakeBackup {
		public static void main(String[] args) throws Exception {
			Shell window = openBackupWindow();
			// A null text finds the first Text in the window, which is the log.
			Text log = find(window, Text.class, null);
			Button make = find(window, Button.class, "Make Backup");
			click(make);
			// Waits until the button is enabled again and the log shows either ending, success or
			// Contact Support, so a failed backup also ends the wait.
			pumpUntil(() -> make.isEnabled() && (log.getText().contains("Backup is finished!") || log.getText().contains("Contact Support")));
			System.out.println("LOG " + log.getText());
			File backup = new File(BackupLoader.getFilteredBackupFolder(), "usb-udid");
			// With no backup folder, the process exits 0 after printing the log and leaves the
			// checks to the test.
			if (!backup.exists()) {
				System.exit(0);
			}
			TreeSet<String> files = new TreeSet<String>();
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(backup, "Manifest.db"))) {
				// Joins domain and relativePath with '-' and sorts them in the TreeSet, the same
				// form as the test's FILES column.
				ResultSet rs = c.createStatement().executeQuery("SELECT domain || '-' || relativePath FROM Files");
				while (rs.next()) {
					files.add(rs.getString(1));
				}
			}
			System.out.println("FILES " + String.join(" ", files));
			if (Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE) {
				// Chooses the last entry in the backups list.
				TextMessageTest.choose(splitter.myBackupsList, splitter.myBackupsList.getItemCount() - 1);
				TextMessageTest.printLists(splitter);
			} else if (Kind.softwareKind == Kind.SoftwareKind.WHATSAPP) {
				DecipherChatFileFilter filter = new DecipherChatFileFilter();
				// currentUDID is set before loading, as ChatAppsTest.load also does.
				filter.currentUDID = "usb-udid";
				BackupLoader.loadBackup(backup, filter, new LoadingDialog(Display.getDefault(), "test"), null);
				for (ScavengerSummary s : filter.generateSummaries(filter.currentMBDB, backup)) {
					System.out.println("SUMMARY " + s.getTitle());
				}
			} else {
				// Prints the name of the first backup that findBackups returns.
				System.out.println("BACKUP " + BackupLoader.readInfo(BackupLoader.findBackups().get(0)).get("name"));
			}
			System.exit(0);
		}
	}

	/** Lists two backups, deletes the first, and finalizes the other, whose files are still in its Snapshot folder. */
	public static class ManageBackups {
		public static void main(String[] args) throws Exception {
			// Each backup is given as udid, display name and product type.
			String[][] backups = {{"old-udid", "Old Phone", "iPhone12,1"}, {"stuck-udid", "Stuck Phone", "iPad8,1"}};
			for (String[] b : backups) {
				NSDictionary info = new NSDictionary();
				info.put("Display Name", b[1]);
				info.put("Product Type", b[2]);
				info.put("Last Backup Date", new Date());
				File folder = new File(BackupLoader.getFilteredBackupFolder(), b[0]);
				folder.mkdirs();
				PropertyListParser.saveAsXML(info, new File(folder, "Info.plist"));
			}
			File stuck = new File(BackupLoader.getFilteredBackupFolder(), "stuck-udid");
			// stuck-udid keeps its Manifest.db and ab/abcd inside Snapshot, and the test expects
			// this backup's Finalize button to be visible.
			FileUtils.writeByteArrayToFile(new File(stuck, "Snapshot/Manifest.db"), new byte[] {1});
			FileUtils.writeByteArrayToFile(new File(stuck, "Snapshot/ab/abcd"), new byte[] {2});
			Shell window = openBackupWindow();
			click(find(window, Button.class, "View/Delete Backups"));
			Shell list = shell("-Only Backups List");
			Table table = find(list, Table.class, null);
			TreeSet<String> rows = new TreeSet<String>();
			int old = 0;
			for (int row = 0; row < table.getItemCount(); row++) {
				// Reads columns 0, 1 and 3 of each row; column 2 is skipped.
				rows.add("ROW " + table.getItem(row).getText(0) + " | " + table.getItem(row).getText(1) + " | " + table.getItem(row).getText(3) + "\n");
				// Remembers which row holds old-udid, so no table order is assumed.
				old = table.getItem(row).getText(3).equals("old-udid") ? row : old;
			}
			System.out.println(String.join("", rows));
			TextMessageTest.choose(table, old);
			click(find(list, Button.class, "Delete Selected Backup"));
			pumpUntil(() -> table.getItemCount() == 1);
			System.out.println("AFTER DELETE " + Arrays.toString(BackupLoader.getFilteredBackupFolder().list()));
			TextMessageTest.choose(table, 0);
			Button finalize = find(list, Button.class, "Finalize Stuck Backup");
			System.out.println("FINALIZE " + finalize.getVisible());
			click(finalize);
			// Waits until Snapshot is gone and the Finalize button is hidden.
			pumpUntil(() -> !new File(stuck, "Snapshot").exists() && !finalize.getVisible());
			String[] names = stuck.list();
			// File.list returns names in no set order, so they are sorted before printing.
			Arrays.sort(names);
			System.out.println("AFTER FINALIZE " + Arrays.toString(names));
			System.exit(0);
		}
	}

	/** Finalizes a backup whose Snapshot has a folder where the backup has a file of that name, so the move fails. */
	public static class FinalizeFails {
		public static void main(String[] args) throws Exception {
			File stuck = new File(BackupLoader.getFilteredBackupFolder(), "stuck-udid");
			NSDictionary info = new NSDictionary();
			info.put("Display Name", "Stuck Phone");
			info.put("Product Type", "iPad8,1");
			info.put("Last Backup Date", new Date());
			stuck.mkdirs();
			PropertyListParser.saveAsXML(info, new File(stuck, "Info.plist"));
			// ab is a folder inside Snapshot but a plain file at the top level of the backup.
			FileUtils.writeByteArrayToFile(new File(stuck, "Snapshot/ab/abcd"), new byte[] {2});
			FileUtils.writeByteArrayToFile(new File(stuck, "ab"), new byte[] {3});
			Shell window = openBackupWindow();
			click(find(window, Button.class, "View/Delete Backups"));
			Shell list = shell("-Only Backups List");
			TextMessageTest.choose(find(list, Table.class, null), 0);
			Button finalize = find(list, Button.class, "Finalize Stuck Backup");
			Display display = Display.getDefault();
			// Polls every 100 ms until the error dialog opens, then 500 ms later prints its label
			// and presses OK. timerExec runs these on the UI thread while events are pumped.
			Runnable answer = new Runnable() {
				public void run() {
					Shell said = shell("Something Went Wrong");
					if (said == null) {
						display.timerExec(100, this);
						return;
					}
					display.timerExec(500, () -> {
						System.out.println("SAID " + find(said, Label.class, null).getText());
						click(find(said, Button.class, "OK"));
					});
				}
			};
			// Scheduled before the click, so the polling is already running if the dialog opens
			// before click returns.
			display.timerExec(100, answer);
			click(finalize);
			// Done once the button is enabled again and neither the progress shell nor the error
			// shell is open.
			pumpUntil(() -> finalize.isEnabled() && shell("Finalizing Backup") == null && shell("Something Went Wrong") == null);
			System.out.println("FINALIZE " + finalize.getVisible() + " " + finalize.isEnabled() + " SNAPSHOT " + new File(stuck, "Snapshot").exists());
			System.exit(0);
		}
	}
}
