/*
 * Drives the text-message window's toolbar in child JVMs: export to HTML and PDF over a date
 * range, the Sort menu, deleting a conversation and adding a database from another folder.
 * writeMessages spaces the six fixture messages one day apart, so the date filters have clear
 * edges. The jobs press menu items, buttons and dialog controls by sending Selection events. They
 * spin the event loop with dispatchUntil until the status line or a list shows the outcome, then
 * print markers the tests match.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The text-message window's toolbar jobs, each run as TEXTMESSAGE in a JVM of its own by a trial
 * user, on this computer's Messages database (TextMessageTest.messagesDb, one message a day).
 */
class TextMessageToolbarTest {
	@TempDir
	Path home;

	String run(String job) throws Exception {
		Object[] result = StartTest.runJava("TextMessageToolbarTest$" + job, "-Dkind=TEXTMESSAGE", "-Duser.home=" + home);
		assertEquals(0, result[0], (String) result[1]);
		return (String) result[1];
	}

	@Test
	void exportsForADateRangeAsHTMLWithAttachmentsAndAsPDF() throws Exception {
		String out = run("Export");
		String html = out.substring(out.indexOf("HTML"), out.indexOf("PDF"));
		assertTrue(html.contains("Trial version: only the most recent 3 of 5") && html.contains("Group hello") && !html.contains("How are you?"), html);
		assertTrue(html.contains("<a href=\"Attachments/") && html.matches("(?s).*FILES \\[.*-attach.*\\.jpg, .*-attach.*\\.jpg-thumb\\.jpg, bubble-in\\.png, bubble-out\\.png\\].*"), html);
		String pdf = out.substring(out.indexOf("PDF"));
		assertTrue(pdf.contains("TRIAL VERSION") && pdf.contains("Group hello") && pdf.contains("Page 5") && !pdf.contains("How are you?"), pdf);
	}

	@Test
	void sortsConversationsAndMessagesBothWays() throws Exception {
		String out = run("Sort");
		assertTrue(out.contains("Conversations: Oldest First\nDEVICE macOS Messages (Mac)\nCONVO All Contacts\nCONVO 15550101234\nCONVO Group Chat: 15550101234, 15550105678\n"), out);
		assertTrue(out.contains("Conversations: Newest First\nDEVICE macOS Messages (Mac)\nCONVO All Contacts\nCONVO Group Chat: 15550101234, 15550105678\nCONVO 15550101234\n"), out);
		String newest = out.substring(out.indexOf("Messages: Newest First"), out.indexOf("Messages: Oldest First"));
		String oldest = out.substring(out.indexOf("Messages: Oldest First"));
		assertTrue(newest.indexOf("How are you?") < newest.indexOf("Hi Alice") && oldest.indexOf("Hi Alice") < oldest.indexOf("How are you?"), out);
	}

	@Test
	void deletesAConversationAndItsAttachmentFiles() throws Exception {
		String out = run("Delete");
		assertTrue(out.matches("(?s).*BEFORE \\[attach.*\\.jpg, zdmthmbh.*\\.jpg\\].*"), out);
		assertTrue(out.contains("Deleted 4 messages.\nMARKED 0\nAFTER []\nDEVICE macOS Messages (Mac)\nCONVO All Contacts\nCONVO Group Chat: 15550101234, 15550105678\n"), out);
	}

	@Test
	void importsACustomMessagesDatabaseLocation() throws Exception {
		String out = run("CustomLocation");
		assertTrue(out.contains("DEVICE macOS Messages Custom Location (Mac)\nCONVO All Contacts\nCONVO Group Chat: 15550101234, 15550105678\nCONVO 15550101234\n"), out);
	}

	/** This computer's Messages with one message a day, its window started and the Mac device chosen. */
	static Splitter start() throws Exception {
		File messages = MessagesDict.getMessagesFolder();
		writeMessages(messages);
		Splitter splitter = TextMessageTest.start(new MessagesFileFilter());
		// Row 0 is the Mac device; choosing it fills the conversation list.
		TextMessageTest.choose(splitter.myBackupsList, 0);
		return splitter;
	}

	static void writeMessages(File folder) throws Exception {
		new File(folder, "Attachments/ab/01").mkdirs();
		Files.write(new File(folder, TextMessageTest.PHOTO).toPath(), TextMessageTest.photo());
		File db = new File(folder, "chat.db");
		TextMessageTest.messagesDb(db, "~/Library/Messages/" + TextMessageTest.PHOTO);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			// Spreads ROWIDs 1 to 6 one day apart: ROWID 1 at 700000000 s, ROWID 6 at 700000000 +
			// 5 * 86400 = 700432000 s, again scaled by 10^9.
			c.createStatement().execute("UPDATE message SET date = (700000000 + (ROWID - 1) * 86400) * 1000000000");
		}
	}

	/** Chooses the menu item label of the toolbar button button. */
	static void chooseMenuItem(Splitter splitter, String button, String label) {
		for (ToolItem tool : splitter.myToolBar.getItems()) {
			if (button.equals(tool.getText())) {
				// Each toolbar button keeps its drop-down Menu in its data.
				for (MenuItem item : ((Menu) tool.getData()).getItems()) {
					// The items act as a radio group: only the item with this label stays checked,
					// and only it is notified.
					item.setSelection(label.equals(item.getText()));
					if (label.equals(item.getText())) {
						item.notifyListeners(SWT.Selection, null);
					}
				}
			}
		}
	}

	/** Runs the event loop until done (for a minute at most). */
	static void dispatchUntil(Splitter splitter, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
			// Sleeps 20 ms when no event waits; after a minute it returns whether done or not, and
			// the caller prints what it has.
			if (!splitter.myShell.getDisplay().readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}

	/** Runs the event loop until the status line starts with one of texts, and prints it. */
	static void waitForStatus(Splitter splitter, String... texts) throws Exception {
		dispatchUntil(splitter, () -> Arrays.stream(texts).anyMatch(t -> splitter.statusLabel.getText().startsWith(t)));
		// Printed so the test can see the outcome, such as "Deleted 4 messages.".
		System.out.println(splitter.statusLabel.getText());
	}

	/** The controls of the open windows, in order. */
	static java.util.List<Control> controls(Composite[] composites, java.util.List<Control> into) {
		// Depth first, each control before its children; ToolItems are not Controls and never
		// appear.
		for (Composite composite : composites) {
			for (Control c : composite.getChildren()) {
				into.add(c);
				if (c instanceof Composite) {
					controls(new Composite[] {(Composite) c}, into);
				}
			}
		}
		return into;
	}

	/** Exports All Contacts to file from the second to the sixth day, the PDF's pages numbered from 5. */
	static void export(Splitter splitter, File file, boolean pdf) throws Exception {
		splitter.myContactsList.setSelection(0);
		// Cleared so a status left by an earlier export cannot end the wait below.
		splitter.statusLabel.setText("");
		// Returns with the export window open; its date pickers, spinner and Save button are then
		// found among all shells.
		splitter.exportTo(file, pdf);
		java.util.List<Control> all = controls(splitter.myShell.getDisplay().getShells(), new java.util.ArrayList<Control>());
		Calendar day = Calendar.getInstance();
		int dates = 0;
		for (Control c : all) {
			if (c instanceof DateTime && (c.getStyle() & SWT.DATE) != 0) {
				// The first date control gets day 1 and every later one day 5, that is 700086400 s
				// and 700432000 s. That range holds ROWIDs 2 to 6, five messages, and the trial
				// keeps the newest three, so "How are you?" (ROWID 3) drops out.
				day.setTime(PDB.dateWithAppleEpochSeconds(700000000L + (dates++ == 0 ? 1 : 5) * 86400L));
				((DateTime) c).setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
			} else if (c instanceof Spinner) {
				((Spinner) c).setSelection(5);
			}
		}
		// The Save button is found by its text; get() throws if no such button is open.
		all.stream().filter(c -> c instanceof Button && "Save".equals(((Button) c).getText())).findFirst().get().notifyListeners(SWT.Selection, null);
		// Either outcome ends the wait, so a failed save prints its message instead of timing out.
		waitForStatus(splitter, "Saved", "Could not");
	}

	public static class Export {
		public static void main(String[] args) throws Exception {
			Splitter splitter = start();
			File folder = Files.createTempDirectory("export").toFile();
			export(splitter, new File(folder, "chat.html"), false);
			System.out.println("HTML\n" + new String(Files.readAllBytes(new File(folder, "chat.html").toPath()), StandardCharsets.UTF_8));
			// Sorted because File.list gives no order; the test matches the attachment, thumbnail
			// and bubble images by name.
			String[] files = new File(folder, "Attachments").list();
			Arrays.sort(files);
			System.out.println("FILES " + Arrays.toString(files));
			export(splitter, new File(folder, "chat.pdf"), true);
			try (PDDocument pdf = PDDocument.load(new File(folder, "chat.pdf"))) {
				// PDFBox extracts the text, so the test can look for the trial banner and page
				// numbers starting at 5.
				System.out.println("PDF\n" + new PDFTextStripper().getText(pdf));
			}
		}
	}

	public static class Sort {
		public static void main(String[] args) throws Exception {
			Splitter splitter = start();
			for (String order : new String[] {"Conversations: Oldest First", "Conversations: Newest First"}) {
				chooseMenuItem(splitter, "Sort", order);
				System.out.println(order);
				TextMessageTest.printLists(splitter);
			}
			for (String order : new String[] {"Messages: Newest First", "Messages: Oldest First"}) {
				TextMessageTest.choose(splitter.myBackupsList, 0);
				chooseMenuItem(splitter, "Sort", order);
				System.out.println(order);
				TextMessageTest.printPage(splitter, "macOS Messages", "15550101234");
			}
		}
	}

	public static class Delete {
		public static void main(String[] args) throws Exception {
			Splitter splitter = start();
			TextMessageTest.printPage(splitter, "macOS Messages", "15550101234");
			// Read after the page has been shown; the test expects two .jpg files in this folder
			// before the delete.
			String[] before = PDB.decipherAppDirFile.list((dir, name) -> name.endsWith(".jpg"));
			Arrays.sort(before);
			System.out.println("BEFORE " + Arrays.toString(before));
			Display display = splitter.myShell.getDisplay();
			// the confirmation's Delete button, once it is open
			display.timerExec(1000, () -> {
				controls(display.getShells(), new java.util.ArrayList<Control>()).stream().filter(c -> c instanceof Button && "Delete".equals(((Button) c).getText())).findFirst().get().notifyListeners(SWT.Selection, null);
			});
			for (ToolItem tool : splitter.myToolBar.getItems()) {
				if ("Delete".equals(tool.getText())) {
					tool.notifyListeners(SWT.Selection, null);
				}
			}
			waitForStatus(splitter, "Deleted", "Could not");
			// The list is refilled after the delete; two rows, All Contacts and the group, mean
			// the one-to-one chat is gone.
			dispatchUntil(splitter, () -> splitter.myContactsList.getItemCount() == 2);
			// A fresh MessagesDict on a new PDB reads the stored state, which must hold no marked
			// messages.
			System.out.println("MARKED " + new MessagesDict(new PDB()).countDeleted());
			System.out.println("AFTER " + Arrays.toString(PDB.decipherAppDirFile.list((dir, name) -> name.endsWith(".jpg"))));
			TextMessageTest.printLists(splitter);
		}
	}

	public static class CustomLocation {
		public static void main(String[] args) throws Exception {
			File folder = Files.createTempDirectory("elsewhere").toFile();
			writeMessages(folder);
			Splitter splitter = TextMessageTest.start(new MessagesFileFilter());
			// The folder lies outside the Messages folder, so its database shows up only through
			// addCustomMacOSDB, as a device of its own.
			splitter.addCustomMacOSDB(new File(folder, "chat.db").getPath());
			TextMessageTest.printLists(splitter);
		}
	}
}
