/*
 * Builds Messages fixtures and runs each job class in a child JVM with kind TEXTMESSAGE and a temp
 * user.home. The fixtures are SQLite message databases, a phone backup through BackupFixture, a
 * keyed-archive .ichat file and a Contacts database. Each job calls start to open a Splitter and
 * import, then prints markers such as DEVICE, CONVO, PAGE, PHOTO and LEAKED. The tests read only
 * that printed text, so the prefixes and the order of lines a job prints are the contract between
 * the two sides. printPage picks a device and a conversation through the tables' listeners and
 * spins the event loop until the browser shows the rendered HTML file.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

/**
 * The text-message window's jobs, each run as TEXTMESSAGE in a JVM of its own (the kind is
 * read once at start), by a trial user; the run prints its lists and pages.
 */
class TextMessageTest {
	/**
	 * Relative attachment path; the databases refer to it under ~/Library/SMS/ or
	 * ~/Library/Messages/, and the fixtures write the photo bytes at the matching place.
	 */
	static final String PHOTO = "Attachments/ab/01/photo.jpg";

	@TempDir
	Path home;

	String run(String job) throws Exception {
		Object[] result = StartTest.runJava("TextMessageTest$" + job, "-Dkind=TEXTMESSAGE", "-Duser.home=" + home);
		// A nonzero exit fails the test with the child's whole output as the message.
		assertEquals(0, result[0], (String) result[1]);
		return (String) result[1];
	}

	@Test
	void importsPhoneBackupsPlainAndEncrypted() throws Exception {
		String out = run("PhoneBackups");
		// split(...).length - 1 counts occurrences as long as the text does not end with the
		// match, since trailing empty pieces are dropped; 2 means the plain and the encrypted
		// backup both imported.
		assertEquals(2, out.split("DEVICE Test iPhone \\(iPhone\\)").length - 1, out);
		assertEquals(2, out.split("CONVO Alice Smith\n").length - 1, out);
		assertEquals(2, out.split("CONVO Group Chat: Alice Smith, Bob Jones\n").length - 1, out);
		// The single chat's page is printed before the group's, so the first "PAGE 15550101234"
		// starts it and the group header ends it.
		String chat = out.substring(out.indexOf("PAGE 15550101234"), out.indexOf("PAGE 15550101234|15550105678"));
		assertTrue(chat.contains("How are you?") && chat.contains("Alice Smith, ") && chat.contains("zdmthmbh"), chat);
		// The chat holds four messages and the trial keeps the newest three, so the oldest, "Hello
		// from Alice", must be missing.
		assertTrue(chat.contains("Trial version: only the most recent 3 of 4") && !chat.contains("Hello from Alice"), chat);
		String group = out.substring(out.indexOf("PAGE 15550101234|15550105678"));
		assertTrue(group.contains("named the conversation &ldquo;Weekend Trip&rdquo;") && group.contains("Bob Jones, ") && group.contains("Group hello"), group);
	}

	@Test
	void importsThisComputersMessagesAndArchive() throws Exception {
		String out = run("MacMessages");
		assertTrue(out.contains("DEVICE macOS Messages (Mac)\nCONVO All Contacts\nCONVO Group Chat: 15550101234, 15550105678\nCONVO 15550101234\n"), out);
		assertTrue(out.contains("DEVICE macOS Messages Archives (Mac)\nCONVO All Contacts\nCONVO Friend Name\n"), out);
		String chat = out.substring(out.indexOf("PAGE 15550101234"));
		assertTrue(chat.contains("How are you?") && chat.contains("zdmthmbh"), chat);
	}

	@Test
	void renamesSurviveARestart() throws Exception {
		run("Rename");
		String out = run("Lists");
		// The renamed contact also appears in the group's title, so the rename reaches every
		// conversation of that device.
		assertTrue(out.contains("DEVICE My Old Phone (iPhone)\nCONVO All Contacts\nCONVO Group Chat: Ally, Bob Jones\nCONVO Ally\n"), out);
	}

	@Test
	void thisComputersContactsKeepTheirPhotosAndConnections() throws Exception {
		String out = run("MacContacts");
		// The Contacts photo must reach the phonebook row, the lookups must leave no sms.sqlite
		// descriptor open, and the shared default image must survive.
		assertTrue(out.contains("PHOTO 15550101234 true\n"), out);
		assertTrue(out.contains("LEAKED 0\n"), out);
		assertTrue(out.contains("SHARED DEFAULT DISPOSED false\n"), out);
	}

	/** A Messages database as the phone (sms.db) and the Mac (chat.db) keep it: a chat with Alice, a group with Alice and Bob, a photo. */
	static void messagesDb(File f, String photoFilename) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f)) {
			Statement st = c.createStatement();
			st.execute("CREATE TABLE _SqliteDatabaseProperties (key TEXT, value TEXT)");
			st.execute("INSERT INTO _SqliteDatabaseProperties VALUES ('_ClientVersion', '14006')");
			st.execute("CREATE TABLE handle (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT)");
			st.execute("INSERT INTO handle(id) VALUES ('+15550101234'), ('+15550105678')");
			st.execute("CREATE TABLE message (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, service TEXT, account TEXT, date INTEGER, date_read INTEGER, date_delivered INTEGER,"
					+ " is_from_me INTEGER, handle_id INTEGER, other_handle INTEGER, destination_caller_id TEXT, attributedBody BLOB, item_type INTEGER, group_action_type INTEGER,"
					+ " group_title TEXT, share_status INTEGER, error INTEGER)");
			st.execute("CREATE TABLE chat_message_join (chat_id INTEGER, message_id INTEGER)");
			st.execute("CREATE TABLE chat_handle_join (chat_id INTEGER, handle_id INTEGER)");
			// Chat 1 has handle 1 only; chat 2, the group, has handles 1 and 2.
			st.execute("INSERT INTO chat_handle_join VALUES (1, 1), (2, 1), (2, 2)");
			st.execute("CREATE TABLE attachment (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT)");
			st.execute("CREATE TABLE message_attachment_join (message_id INTEGER, attachment_id INTEGER)");
			// Each row is {chat id, text, handle id, item type, group title}, and handle 0 marks a
			// message from me. The fourth row has no text and gets the photo. The fifth has item
			// type 2 and a group title, so its page shows the conversation being named.
			Object[][] rows = {{1, "Hello from Alice", 1, 0, null}, {1, "Hi Alice", 0, 0, null}, {1, "How are you?", 1, 0, null}, {1, null, 1, 0, null},
					{2, null, 1, 2, "Weekend Trip"}, {2, "Group hello", 2, 0, null}};
			PreparedStatement ps = c.prepareStatement("INSERT INTO message (text, service, account, date, date_read, date_delivered, is_from_me, handle_id, other_handle,"
					+ " item_type, group_action_type, group_title, share_status, error) VALUES (?, 'iMessage', 'e:me@example.com', ?, 0, 0, ?, ?, 0, ?, 0, ?, 0, 0)");
			for (int i = 0; i < rows.length; i++) {
				ps.setObject(1, rows[i][1]);
				// Times are one minute apart, in seconds scaled by 10^9; e.g. the third row, i =
				// 2, gets (700000000 + 120) * 10^9 = 700000120000000000, well within a long.
				ps.setLong(2, (700000000L + i * 60) * 1000000000L);
				// is_from_me is true exactly when the handle id is 0, as for "Hi Alice".
				ps.setBoolean(3, rows[i][2].equals(0));
				ps.setObject(4, rows[i][2]);
				ps.setObject(5, rows[i][3]);
				ps.setObject(6, rows[i][4]);
				ps.executeUpdate();
				// ROWIDs start at 1 in the new table, so i + 1 is the message just inserted.
				st.execute("INSERT INTO chat_message_join VALUES (" + rows[i][0] + ", " + (i + 1) + ")");
			}
			ps = c.prepareStatement("INSERT INTO attachment (filename) VALUES (?)");
			ps.setString(1, photoFilename);
			ps.executeUpdate();
			// Message 4 is the textless one, so the photo is its only content.
			st.execute("INSERT INTO message_attachment_join VALUES (4, 1)");
		}
	}

	static byte[] photo() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A black 64x48 image encoded as JPEG, so the bytes decode as a real picture.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** A phone backup at dir: its messages with the photo, and an address book naming Alice and Bob. */
	static void phoneBackup(File dir, String password, Path tmp) throws Exception {
		// Both databases are built in temporary files, and only their bytes go into the backup.
		File sms = Files.createTempFile(tmp, "sms", ".db").toFile(), ab = Files.createTempFile(tmp, "ab", ".sqlitedb").toFile();
		// The phone's home-relative path, matching the MediaDomain file added below.
		messagesDb(sms, "~/Library/SMS/" + PHOTO);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + ab)) {
			c.createStatement().execute("CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First, Last, Organization)");
			c.createStatement().execute("INSERT INTO ABPerson VALUES (1, 'Alice', 'Smith', NULL), (2, 'Bob', 'Jones', NULL)");
			c.createStatement().execute("CREATE TABLE ABMultiValue (record_id, property, value)");
			// The second person's number lacks the country code that handle 2 carries, yet the
			// group title must name that person, so number matching has to bridge the difference.
			c.createStatement().execute("INSERT INTO ABMultiValue VALUES (1, 3, '+1 (555) 010-1234'), (2, 3, '(555) 010-5678'), (2, 4, 'bob@example.com')");
		}
		BackupFixture fixture = new BackupFixture(dir, password);
		fixture.addFile("HomeDomain", "Library/SMS/sms.db", Files.readAllBytes(sms.toPath()));
		fixture.addFile("MediaDomain", "Library/SMS/" + PHOTO, photo());
		fixture.addFile("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", Files.readAllBytes(ab.toPath()));
		fixture.write();
	}

	/** An old Messages archive (.ichat): one message from a friend, named in its metadata. */
	static void ichat(File f) throws Exception {
		ArrayList<NSObject> objects = new ArrayList<NSObject>();
		// Index 0 of $objects is the "$null" entry, so UID 0 stands for a null reference.
		objects.add(new NSString("$null"));
		// Arguments are evaluated first, so nested objects take lower indices than the objects
		// that refer to them.
		NSObject im = archived(objects, "InstantMessage", "Time", archived(objects, "NSDate", "NS.time", 600000000.0), "OriginalMessage", add(objects, new NSString("Hello from the archive")),
				"Sender", archived(objects, "Presentity", "ID", add(objects, new NSString("friend@example.com")), "ServiceName", add(objects, new NSString("AIM"))));
		// The root array holds two null entries, then the list of messages.
		NSObject root = archived(objects, "NSArray", "NS.objects", new NSArray(KeyedArchiveReader.intToUID(0), KeyedArchiveReader.intToUID(0),
				archived(objects, "NSMutableArray", "NS.objects", new NSArray(im))));
		// PresentityIDs and Participants are parallel lists: the friend's ID at position 1 pairs
		// with "Friend Name", which the test expects as the conversation's name.
		NSObject metadata = archived(objects, "NSDictionary", "NS.keys", new NSArray(add(objects, new NSString("PresentityIDs")), add(objects, new NSString("Participants"))),
				"NS.objects", new NSArray(archived(objects, "NSArray", "NS.objects", new NSArray(add(objects, new NSString("me@example.com")), add(objects, new NSString("friend@example.com")))),
						archived(objects, "NSArray", "NS.objects", new NSArray(add(objects, new NSString("Me")), add(objects, new NSString("Friend Name"))))));
		NSDictionary top = new NSDictionary();
		top.put("root", root);
		top.put("metadata", metadata);
		NSDictionary archive = new NSDictionary();
		archive.put("$archiver", "NSKeyedArchiver");
		archive.put("$version", 100000);
		archive.put("$top", top);
		// The list becomes $objects only after every add, so every UID handed out indexes into it.
		archive.put("$objects", new NSArray(objects.toArray(new NSObject[0])));
		// The dated folder under Archive may not exist yet.
		f.getParentFile().mkdirs();
		BinaryPropertyListWriter.write(f, archive);
	}

	private static NSObject add(ArrayList<NSObject> objects, NSObject o) {
		objects.add(o);
		// The UID is the index just taken; e.g. the first add after "$null" yields UID 1.
		return KeyedArchiveReader.intToUID(objects.size() - 1);
	}

	/** An archived object of class cls with the given keys and values, and its class entry. */
	private static NSObject archived(ArrayList<NSObject> objects, String cls, Object... keysAndValues) {
		NSDictionary o = new NSDictionary();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		NSDictionary classDict = new NSDictionary();
		classDict.put("$classname", cls);
		classDict.put("$classes", new NSArray(new NSString(cls), new NSString("NSObject")));
		// The class entry is appended before the object, so a call that starts with n entries
		// gives the class index n and the object n + 1.
		o.put("$class", add(objects, classDict));
		return add(objects, o);
	}

	/** Starts the window as the program does, and prints each device and its conversations. */
	static Splitter start(MessagesFileFilter filter) {
		// Imports run before the lists are refreshed and shown, so the first view already includes
		// what was found.
		Splitter splitter = new Splitter(new Display());
		splitter.updateWithPDB(new PDB());
		splitter.updateWithDeviceInfo(filter);
		splitter.runImports();
		splitter.refreshAllFromPDB();
		splitter.show();
		return splitter;
	}

	static void printLists(Splitter splitter) {
		for (int row = 0; row < splitter.myBackupsList.getItemCount() - 1; row++) {
			// Choosing a device refills myContactsList through its listener, so its items are read
			// only after the choice.
			choose(splitter.myBackupsList, row);
			System.out.println("DEVICE " + splitter.myBackupsList.getItem(row).getText());
			for (TableItem convo : splitter.myContactsList.getItems()) {
				System.out.println("CONVO " + convo.getText());
			}
		}
	}

	static void choose(org.eclipse.swt.widgets.Table table, int row) {
		// setSelection sends no Selection event, so the listener is notified by hand, as a click
		// would.
		table.setSelection(row);
		table.notifyListeners(SWT.Selection, null);
	}

	/** Shows the conversation other of the first device named device, and prints its page. */
	static void printPage(Splitter splitter, String device, String other) throws Exception {
		// Walking backwards and choosing every match leaves the lowest-index match chosen last;
		// e.g. with matching rows 0 and 2, row 0 ends up chosen.
		for (int row = splitter.myBackupsList.getItemCount() - 1; row >= 0; row--) {
			if (splitter.myBackupsList.getItem(row).getText().startsWith(device + " (")) {
				choose(splitter.myBackupsList, row);
			}
		}
		// Taken before the conversation is chosen, so the loop below can tell the new page from
		// the old one.
		String before = splitter.myBrowser.getUrl();
		for (int i = 0; i < splitter.myContactsList.getItemCount(); i++) {
			// Matched on the item's data, the handle or handles joined by "|", not on the name
			// shown.
			if (other.equals(splitter.myContactsList.getItem(i).getData())) {
				choose(splitter.myContactsList, i);
			}
		}
		Display display = splitter.myShell.getDisplay();
		long end = System.currentTimeMillis() + 60000;
		// Waits until the URL differs from before and names an .html file, or until 60 s pass;
		// after a timeout the current URL is read anyway.
		while ((splitter.myBrowser.getUrl().equals(before) || !splitter.myBrowser.getUrl().endsWith(".html")) && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		// The browser URL is a file URI, turned back into a path so the rendered page can be
		// printed.
		System.out.println("PAGE " + other + "\n" + new String(Files.readAllBytes(new File(new java.net.URI(splitter.myBrowser.getUrl())).toPath()), StandardCharsets.UTF_8));
	}

	public static class PhoneBackups {
		public static void main(String[] args) throws Exception {
			Path tmp = Files.createTempDirectory("tm");
			// The plain backup goes in the folder that start scans. The encrypted one stays
			// outside it and is loaded by hand with its password; refreshAllFromPDB then adds it
			// to the lists.
			phoneBackup(new File(BackupLoader.getMobileSyncBackupFolder(), "plain-udid"), null, tmp);
			File encrypted = new File(tmp.toFile(), "encrypted-udid");
			phoneBackup(encrypted, "pw", tmp);
			MessagesFileFilter filter = new MessagesFileFilter();
			Splitter splitter = start(filter);
			LoadingDialog dialog = new LoadingDialog(Display.getDefault(), "test");
			BackupLoader.loadBackup(encrypted, filter, dialog, "pw");
			dialog.close();
			splitter.refreshAllFromPDB();
			printLists(splitter);
			printPage(splitter, "Test iPhone", "15550101234");
			printPage(splitter, "Test iPhone", "15550101234|15550105678");
		}
	}

	public static class MacMessages {
		public static void main(String[] args) throws Exception {
			// Resolved under the test's temp user.home, so the folders written here start out
			// empty.
			File messages = MessagesDict.getMessagesFolder();
			new File(messages, "Attachments/ab/01").mkdirs();
			Files.write(new File(messages, PHOTO).toPath(), photo());
			messagesDb(new File(messages, "chat.db"), "~/Library/Messages/" + PHOTO);
			// The test expects this archive as a second device, its conversation named from the
			// metadata.
			ichat(new File(messages, "Archive/2020-01-05/Friend on 2020-01-05.ichat"));
			Splitter splitter = start(new MessagesFileFilter());
			printLists(splitter);
			printPage(splitter, "macOS Messages", "15550101234");
		}
	}

	/** This computer's Messages and Contacts: Alice, reached by phone only, has a photo, Bob has none. */
	public static class MacContacts {
		public static void main(String[] args) throws Exception {
			File messages = MessagesDict.getMessagesFolder();
			messages.mkdirs();
			messagesDb(new File(messages, "chat.db"), "~/Library/Messages/" + PHOTO);
			File source = new File(System.getProperty("user.home"), "Library/Application Support/AddressBook/Sources/local");
			new File(source, "Images").mkdirs();
			// The image file is named with the first record's ZUNIQUEID up to the colon, which
			// ties the photo to that record.
			Files.write(new File(source, "Images/ALICE").toPath(), photo());
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(source, "AddressBook-v22.abcddb"))) {
				Statement st = c.createStatement();
				st.execute("CREATE TABLE ZABCDRECORD (Z_PK INTEGER PRIMARY KEY, ZUNIQUEID, ZFIRSTNAME, ZLASTNAME, ZORGANIZATION)");
				st.execute("INSERT INTO ZABCDRECORD VALUES (1, 'ALICE:ABPerson', 'Alice', 'Smith', NULL), (2, 'BOB:ABPerson', 'Bob', 'Jones', NULL)");
				st.execute("CREATE TABLE ZABCDEMAILADDRESS (ZOWNER, ZADDRESS)");
				st.execute("CREATE TABLE ZABCDPHONENUMBER (ZOWNER, ZFULLNUMBER)");
				st.execute("INSERT INTO ZABCDPHONENUMBER VALUES (1, '+1 (555) 010-1234'), (2, '(555) 010-5678')");
			}
			Splitter splitter = start(new MessagesFileFilter());
			long did;
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + MessagesDict.getDatabaseFile())) {
				// The phonebook table in the program's own database must carry the record's number
				// and image once start has run.
				ResultSet rs = c.createStatement().executeQuery("SELECT number, img IS NOT NULL, did FROM phonebook WHERE name = 'Alice Smith'");
				rs.next();
				System.out.println("PHOTO " + rs.getString(1) + " " + rs.getBoolean(2));
				did = rs.getLong(3);
			}
			// Counts descriptors this process holds on sms.sqlite; after three lookups the count
			// must not have grown. It reads /proc, so it needs Linux.
			long before = openFiles("sms.sqlite");
			for (int i = 0; i < 3; i++) {
				MessagesDict.derivePhoneNumberFromiMessage(did);
			}
			System.out.println("LEAKED " + (openFiles("sms.sqlite") - before));
			Display display = splitter.myShell.getDisplay();
			// The default image is taken first so the lookups below, one for the imported did and
			// one for "0", can be checked not to dispose it.
			Image shared = Util.getDefaultImage(display);
			MessagesDict.lookupImageForContact(new String[] {"" + did}, "5550105678", display);
			MessagesDict.lookupImageForContact(new String[] {"0"}, "5550105678", display);
			System.out.println("SHARED DEFAULT DISPOSED " + shared.isDisposed());
			// Exits with 0 explicitly, which run asserts.
			System.exit(0);
		}

		static long openFiles(String name) throws Exception {
			try (java.util.stream.Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
				// Each entry under /proc/self/fd is a link to the file that descriptor has open.
				return fds.filter(fd -> readLink(fd).endsWith(name)).count();
			}
		}

		static String readLink(Path fd) {
			try {
				return Files.readSymbolicLink(fd).toString();
			} catch (Exception e) {
				// A descriptor can close between listing and reading, the listing's own included,
				// so a failed read counts as no match.
				return "";
			}
		}
	}

	public static class Rename {
		public static void main(String[] args) throws Exception {
			phoneBackup(new File(BackupLoader.getMobileSyncBackupFolder(), "renamed-udid"), null, Files.createTempDirectory("tm"));
			Splitter splitter = start(new MessagesFileFilter());
			// Lists, started later in a new JVM with the same home, shows whether both new names
			// were stored.
			splitter.renameDevice(splitter.sortedDevices.get(0), "My Old Phone");
			splitter.renameContact(splitter.sortedDevices.get(0), "15550101234", "Ally");
		}
	}

	public static class Lists {
		public static void main(String[] args) throws Exception {
			printLists(start(new MessagesFileFilter()));
		}
	}
}
