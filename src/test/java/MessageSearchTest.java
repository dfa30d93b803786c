/*
 * Drives the Search menu of the text-message window end to end. Each test launches one of the
 * nested main classes in a JVM of its own, with a temporary home folder, and then checks what that
 * program printed. The child programs print each result page after a "SEARCH " marker, and print
 * other state after "LABEL", "DEVICES" or "ROWS", so the tests split or scan the output in that
 * order. start builds the backup and opens the window, open picks a menu item, find and click
 * reach controls, and printResults waits for the browser to load a new page.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vafada.swtcalendar.SWTCalendar;

/**
 * The Search menu of the text-message window: text search, photo search and the recovery of
 * deleted messages, each run as TEXTMESSAGE by a trial user in a JVM of its own on a phone
 * backup (TextMessageTest's messages, from March 2023).
 */
class MessageSearchTest {
	/**
	 * Passed to the child JVM as user.home, which gives each test a home folder of its own.
	 */
	@TempDir
	Path home;

	/**
	 * Runs the main method of MessageSearchTest$job. A non-zero result[0], such as the watchdog's
	 * 3, fails the test and shows the printed output as the message.
	 */
	String run(String job) throws Exception {
		Object[] result = StartTest.runJava("MessageSearchTest$" + job, "-Dkind=TEXTMESSAGE", "-Duser.home=" + home);
		assertEquals(0, result[0], (String) result[1]);
		return (String) result[1];
	}

	@Test
	void searchesTheMessagesText() throws Exception {
		// Splitting on "SEARCH " leaves the startup output in out[0], so out[1] is the first
		// search and out[7] is the last.
		String[] out = run("TextSearch").split("SEARCH ");
		// The first search uses the default newest-to-oldest order, so the group message must come
		// before the direct one, and the info line reports both hits.
		assertTrue(out[1].indexOf("Group hello") < out[1].indexOf("Hello from Alice") && out[1].contains("2 results for \"hello\""), out[1]);
		// Once the newest-to-oldest box is cleared, the same two hits come back in the opposite
		// order.
		assertTrue(out[2].indexOf("Hello from Alice") < out[2].indexOf("Group hello"), out[2]);
		// With the date restriction set in TextSearch, no message is left, so the page must hold
		// no message elements.
		assertTrue(out[3].contains("0 results") && !out[3].contains("class='msg"), out[3]);
		assertTrue(out[4].contains("Group hello") && !out[4].contains("Hello from Alice"), out[4]);
		// Outgoing Only keeps the sent message with its "Me to" header and drops the received one.
		assertTrue(out[5].contains("Hi Alice") && !out[5].contains("Hello from Alice") && out[5].contains("Me to Alice Smith"), out[5]);
		// The empty query changes only the info label. The DEVICES line and the MODAL DIALOG
		// marker are printed before the next SEARCH, so they also fall in this segment.
		assertTrue(out[6].contains("LABEL Your search text is empty") && out[6].contains("DEVICES 0\nMODAL DIALOG"), out[6]);
		// The "AND hello" query must produce no page of messages.
		assertFalse(out[7].contains("class='msg"), out[7]);
	}

	@Test
	void findsThePhotosOfAMonth() throws Exception {
		String[] out = run("PhotoSearch").split("SEARCH ");
		// The first date picked must bring up a page with an image and the sender's name.
		assertTrue(out[1].contains("<img src=") && out[1].contains("Alice Smith"), out[1]);
		// The second date lies in the same month, and its output must hold no message elements.
		assertFalse(out[2].contains("class='msg"), out[2]);
	}

	@Test
	void recoversDeletedMessages() throws Exception {
		// Recovery prints the row count and then the page source, so both checks read this single
		// output.
		String out = run("Recovery");
		// Recovered rows carry a "Received (recovered)" label, and a long text is cut short with a
		// prompt to see the rest, as the trial user sees it.
		assertTrue(out.contains("\"Alice Smith\",\"Received (recovered)\"") && out.contains("Pleas ... To see the rest of this message"), out);
		// Neither the full secret text nor the "How are you" text may appear among the recovered
		// rows.
		assertFalse(out.contains("delete this secret") || out.contains("How are you"), out);
		// Two of the three inserted messages were deleted in start, so the table must hold exactly
		// two rows.
		assertTrue(out.contains("ROWS 2"), out);
	}

	/** A phone backup of TextMessageTest's messages, less two long ones deleted from its sms.db. */
	static Splitter start() throws Exception {
		// Builds TextMessageTest's message database in a temporary file, then adds three long
		// messages and deletes two of them, which gives recovery deleted rows to find.
		File sms = File.createTempFile("sms", ".db");
		TextMessageTest.messagesDb(sms, "~/Library/SMS/" + TextMessageTest.PHOTO);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + sms)) {
			PreparedStatement ps = c.prepareStatement("INSERT INTO message (text, date, is_from_me, handle_id, error) VALUES (?, ?, 0, 1, 0)");
			for (int i = 1; i <= 3; i++) {
				ps.setString(1, "Please delete this secret, number " + i + ". It is long enough to need two bytes for its length in the file, as most messages do.");
				ps.setLong(2, 700001000L + i);
				ps.executeUpdate();
			}
			// The dates 700001001 and 700001002 lie strictly between the bounds and are deleted.
			// 700001003 does not, so the third message stays.
			c.createStatement().execute("DELETE FROM message WHERE date > 700000999 AND date < 700001003");
		}
		// A minimal address book with one contact and one phone number, so result pages can show a
		// name.
		File ab = File.createTempFile("abook", ".sqlitedb");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + ab)) {
			c.createStatement().execute("CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First, Last, Organization)");
			c.createStatement().execute("INSERT INTO ABPerson VALUES (1, 'Alice', 'Smith', NULL)");
			c.createStatement().execute("CREATE TABLE ABMultiValue (record_id, property, value)");
			c.createStatement().execute("INSERT INTO ABMultiValue VALUES (1, 3, '+1 (555) 010-1234')");
		}
		// The backup goes into BackupLoader's mobile-sync folder so the window lists it.
		BackupFixture fixture = new BackupFixture(new File(BackupLoader.getMobileSyncBackupFolder(), "search-udid"), null);
		fixture.addFile("HomeDomain", "Library/SMS/sms.db", Files.readAllBytes(sms.toPath()));
		fixture.addFile("MediaDomain", "Library/SMS/" + TextMessageTest.PHOTO, TextMessageTest.photo());
		fixture.addFile("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", Files.readAllBytes(ab.toPath()));
		fixture.write();
		// Ends the child JVM with exit code 3 after two minutes, so a hang fails the test instead
		// of blocking it. As a daemon thread, it never keeps the JVM alive.
		Thread watchdog = new Thread(() -> {
			sleep(120000);
			System.exit(3);
		});
		watchdog.setDaemon(true);
		watchdog.start();
		return TextMessageTest.start(new MessagesFileFilter());
	}

	/** Chooses the Search menu's item label; returns the window it opens. */
	static Shell open(Splitter splitter, String label) {
		// Records the shells open before the click so the new window can be picked out afterwards.
		// Returns null when no new shell appears, for example when the label is not in the menu.
		java.util.List<Shell> before = java.util.Arrays.asList(splitter.myShell.getShells());
		for (MenuItem item : splitter.myShell.getMenuBar().getItems()) {
			if (item.getText().equals("Search")) {
				for (MenuItem choice : item.getMenu().getItems()) {
					if (choice.getText().equals(label)) {
						// Fires the item's selection listeners directly, so the menu never has to
						// be shown.
						choice.notifyListeners(SWT.Selection, new Event());
					}
				}
			}
		}
		for (Shell shell : splitter.myShell.getShells()) {
			if (!before.contains(shell)) {
				return shell;
			}
		}
		return null;
	}

	/** The control of type in parent (the one labelled text, when given). */
	static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (text == null || text.equals(((Button) c).getText()))) {
				return type.cast(c);
			}
			T inside = c instanceof Composite ? find((Composite) c, type, text) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

	static void click(Composite parent, String button, boolean selected) {
		Button b = find(parent, Button.class, button);
		b.setSelection(selected);
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Runs action, then prints the page it brings into browser (or, past 20 s, nothing new); pages are told apart by file name. */
	static void printResults(Browser browser, Runnable action) throws Exception {
		String before = browser.getUrl().replaceAll(".*/", "");
		action.run();
		Display display = browser.getDisplay();
		// Pumps SWT events until the page's file name changes or 20 seconds pass. It sleeps only
		// when no event was waiting, so pending events are handled without delay.
		for (long end = System.currentTimeMillis() + 20000; browser.getUrl().replaceAll(".*/", "").equals(before) && System.currentTimeMillis() < end;) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		// Prints nothing after the marker when the page never changed. Otherwise it prints the new
		// page read from its file URL, not the browser's rendered content.
		System.out.println("SEARCH " + (browser.getUrl().replaceAll(".*/", "").equals(before) ? "" : new String(Files.readAllBytes(new File(new java.net.URI(browser.getUrl())).toPath()), StandardCharsets.UTF_8)));
	}

	/**
	 * Ignores interruption; the watchdog is its only caller.
	 */
	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Runs seven searches in order, and each printResults adds one SEARCH segment that
	 * searchesTheMessagesText checks by position.
	 */
	public static class TextSearch {
		public static void main(String[] args) throws Exception {
			Splitter splitter = start();
			Shell search = open(splitter, "Search Messages...");
			Text query = find(search, Text.class, null);
			Browser results = find(search, Browser.class, null);
			Runnable searchButton = () -> find(search, Button.class, "Search").notifyListeners(SWT.Selection, new Event());
			// Keeps the last Label among the shell's direct children as the info line. Labels
			// nested in composites are not considered.
			Label info = null;
			for (Control c : search.getChildren()) {
				info = c instanceof Label ? (Label) c : info;
			}
			query.setText("hello");
			printResults(results, searchButton);
			System.out.println("LABEL " + info.getText());
			// click sets the checkbox state and then fires its listener, because setSelection
			// alone sends no selection event.
			click(search, "Show search results newest to oldest", false);
			printResults(results, searchButton);
			click(search, "Restrict results to messages between dates", true);
			find(search, DateTime.class, null).setDate(2023, Calendar.APRIL, 1);
			printResults(results, searchButton);
			System.out.println("LABEL " + info.getText());
			click(search, "Restrict results to messages between dates", false);
			click(search, "Restrict results by participants", true);
			// The participants field sits inside a composite, so every child composite is
			// searched, and each Text found there is filled.
			for (Control c : search.getChildren()) {
				Text participants = c instanceof Composite ? find((Composite) c, Text.class, null) : null;
				if (participants != null) {
					participants.setText("010-5678");
				}
			}
			printResults(results, searchButton);
			click(search, "Restrict results by participants", false);
			click(search, "Outgoing Only", true);
			click(search, "All Messages", false);
			query.setText("alice");
			printResults(results, searchButton);
			click(search, "Outgoing Only", false);
			click(search, "All Messages", true);
			query.setText("");
			printResults(results, searchButton);
			System.out.println("LABEL " + info.getText());
			System.out.println("DEVICES " + find(search, Combo.class, null).getItemCount());
			Display display = search.getDisplay();
			// After the display signals PreExternalEventDispatch, a timer waits one second, prints
			// MODAL DIALOG and posts an Escape press and release. A dialog raised by the last
			// search can then be closed without a user.
			display.addListener(SWT.PreExternalEventDispatch, e -> display.timerExec(1000, () -> {
				System.out.println("MODAL DIALOG");
				for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
					Event key = new Event();
					key.type = type;
					key.keyCode = SWT.ESC;
					display.post(key);
				}
			}));
			query.setText("AND hello");
			printResults(results, searchButton);
			// Exit code 0 is what run expects from a finished job.
			System.exit(0);
		}
	}

	public static class PhotoSearch {
		public static void main(String[] args) throws Exception {
			Splitter splitter = start();
			// Selects the first backup in the list before the menu is used.
			TextMessageTest.choose(splitter.myBackupsList, 0);
			Shell search = open(splitter, "Photo Search...");
			SWTCalendar calendar = find(search, SWTCalendar.class, null);
			Calendar start = Calendar.getInstance();
			start.set(2023, Calendar.FEBRUARY, 15);
			// Each calendar change is the action printResults waits on. Calendar.set changes only
			// the date, so the time of day stays as getInstance gave it.
			printResults(find(search, Browser.class, null), () -> calendar.setCalendar(start));
			start.set(2023, Calendar.FEBRUARY, 1);
			printResults(find(search, Browser.class, null), () -> calendar.setCalendar(start));
			System.exit(0);
		}
	}

	public static class Recovery {
		public static void main(String[] args) throws Exception {
			Splitter splitter = start();
			TextMessageTest.choose(splitter.myBackupsList, 0);
			Shell page = open(splitter, "Recover Deleted Messages...");
			Browser browser = find(page, Browser.class, null);
			Display display = page.getDisplay();
			Object rows = null;
			// Polls for up to 30 seconds until the results table has exactly two rows. The script
			// returns -1 before jQuery has loaded, and evaluate hands numbers back as Double,
			// which is why the comparison uses Double.valueOf(2).
			for (long end = System.currentTimeMillis() + 30000; !Double.valueOf(2).equals(rows) && System.currentTimeMillis() < end;) {
				if (!display.readAndDispatch()) {
					Thread.sleep(20);
					rows = browser.evaluate("return typeof jQuery == 'undefined' ? -1 : $('#example tbody tr').length;");
				}
			}
			System.out.println("ROWS " + rows);
			// Prints the page file's contents so the test can check the recovered texts.
			System.out.println(new String(Files.readAllBytes(new File(new java.net.URI(browser.getUrl())).toPath()), StandardCharsets.UTF_8));
			System.exit(0);
		}
	}
}
