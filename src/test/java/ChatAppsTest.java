/*
 * Builds a WhatsApp chat database and a plain backup around it once, then checks what the program
 * lists, renders and saves from that backup. writeBackup fills ChatStorage.sqlite with four
 * sessions, deletes session 3's message so its text is left only in the file's free space, and
 * uses BackupFixture without a password to write it together with media, call history and Viber
 * databases. load runs BackupLoader on the backup the way the window does and returns the
 * summaries; find and page pick one by title and render it for a trial user. The last test starts
 * a child JVM that clicks links in the real window.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The WHATSAPP program's list of chats, conversation pages and saves, from a backup as the window loads it, by a trial user. */
class ChatAppsTest {
	static final String WA = DecipherChatFileFilter.WA_SHARED_DOMAIN, VIBER = ViberSummary.VIBER_DB_DOMAIN;
	/**
	 * User JIDs end in s.whatsapp.net and the group's ends in g.us.
	 */
	static final String ALICE = "15550101234@s.whatsapp.net", BOB = "15550105678@s.whatsapp.net", GROUP = "120363000000@g.us";
	/**
	 * PHOTO is the path within the domain; ZMEDIALOCALPATH stores it without the leading
	 * "Message/" (substring(8)).
	 */
	static final String PHOTO = "Message/Media/" + ALICE + "/a/b/photo.jpg";
	static final String ZOE = "15550107777@s.whatsapp.net";

	@TempDir
	static File tmp;
	static File backup;

	/**
	 * A black JPEG that is width pixels wide and 30 high; the width is what tells Zoe's two photos
	 * apart after saving.
	 */
	static byte[] jpeg(int width) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	@BeforeAll
	static void writeBackup() throws Exception {
		// Columns follow ZWAMESSAGE: Z_PK, session, from-me flag, date, from, to, text, media
		// item, group event type, status, group member, stanza id. Message 2's media item 3 has
		// metadata containing message 1's stanza id, which is how the reply quotes it.
		List<Object[]> messages = new ArrayList<Object[]>(List.of(
				// Alice: a text, a reply quoting it, a photo, two more
				new Object[] {1, 1, 0, 700000000, ALICE, null, "Are you coming tonight?", null, 0, 0, null, "3EB0A1B2C3D4E5F60718"},
				new Object[] {2, 1, 1, 700000060, null, ALICE, "Yes, see you at 8", 3, 0, 8, null, "3EB0FFFFFFFFFFFFFFFF"},
				new Object[] {3, 1, 0, 700000120, ALICE, null, null, 1, 0, 0, null, null},
				new Object[] {4, 1, 1, 700086400, null, ALICE, "Next day", null, 0, 8, null, null},
				new Object[] {5, 1, 0, 703000000, ALICE, null, "Next month", null, 0, 0, null, null},
				// the group: created, Bob's voice note, a text of the owner
				new Object[] {6, 2, 1, 700000000, null, GROUP, null, null, 12, 0, null, null},
				new Object[] {7, 2, 0, 700000100, GROUP, null, null, 2, 0, 0, 1, null},
				new Object[] {8, 2, 1, 700000200, null, GROUP, "Hello club", null, 0, 8, null, null},
				new Object[] {9, 3, 0, 700000000, BOB, null, "Meet me at the old pier", null, 0, 0, null, null}));
		// Zoe's rows use keys above 100 and dates before all of Alice's.
		messages.add(new Object[] {101, 4, 0, 690000001, ZOE, null, "Row 1", null, 0, 0, null, null});
		// Zoe sends two photos that are both named photo.jpg
		messages.add(new Object[] {102, 4, 0, 690000002, ZOE, null, null, 4, 0, 0, null, null});
		messages.add(new Object[] {103, 4, 0, 690000003, ZOE, null, null, 5, 0, 0, null, null});
		File chatStorage = new File(tmp, "ChatStorage.sqlite");
		// The rows after each CREATE statement fill that table, and the bytes are written to a
		// real file so the delete below can run on it.
		Files.write(chatStorage.toPath(), BackupBrowserTest.db(
				"CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZCONTACTJID, ZPARTNERNAME, ZGROUPINFO)",
				new Object[][] {{1, ALICE, "Alice", null}, {2, GROUP, "Book Club", 1}, {3, BOB, "Bob", null}, {4, ZOE, "Zoe", null}},
				"CREATE TABLE ZWAGROUPINFO (Z_PK INTEGER PRIMARY KEY, ZPICTUREPATH)", new Object[][] {{1, null}},
				"CREATE TABLE ZWAPROFILEPICTUREITEM (ZJID, ZPATH)", new Object[][] {{ALICE, "Media/Profile/15550101234-1700000000"}},
				"CREATE TABLE ZWAGROUPMEMBER (Z_PK INTEGER PRIMARY KEY, ZMEMBERJID)", new Object[][] {{1, BOB}},
				"CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION, ZISFROMME, ZMESSAGEDATE, ZFROMJID, ZTOJID, ZTEXT, ZMEDIAITEM, ZGROUPEVENTTYPE, ZMESSAGESTATUS, ZGROUPMEMBER, ZSTANZAID)",
				messages.toArray(new Object[0][]),
				"CREATE TABLE ZWAMEDIAITEM (Z_PK INTEGER PRIMARY KEY, ZTITLE, ZMEDIALOCALPATH, ZXMPPTHUMBPATH, ZVCARDNAME, ZVCARDSTRING, ZMETADATA)",
				new Object[][] {{1, "Beach day", PHOTO.substring(8), null, null, null, null}, {2, null, "Media/" + GROUP + "/c/d/voice.opus", null, null, null, null},
						{3, null, null, null, null, null, "*\u00143EB0A1B2C3D4E5F607182\u001a" + ALICE},
						{4, null, "Media/" + ZOE + "/e/f/photo.jpg", null, null, null, null}, {5, null, "Media/" + ZOE + "/g/h/photo.jpg", null, null, null, null}}));
		// Alice deletes the conversation about the pier: its text stays in the file's free space
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + chatStorage)) {
			// Session 3 stays in ZWACHATSESSION with no messages; its text is expected only on the
			// Deleted WhatsApp Text page.
			c.createStatement().execute("DELETE FROM ZWAMESSAGE WHERE ZCHATSESSION=3");
		}

		backup = new File(tmp, "chat-udid");
		// With a null password the backup is plain, so BackupLoader reads the files as stored.
		BackupFixture fixture = new BackupFixture(backup, null);
		fixture.addFile(WA, "ChatStorage.sqlite", Files.readAllBytes(chatStorage.toPath()));
		// The owner's name and JID, which outgoing messages show as Owen Owner (15550100000).
		fixture.addFile(WA, "Library/Preferences/group.net.whatsapp.WhatsApp.shared.plist",
				BackupBrowserTest.plist(Map.of("FullUserName", "Owen Owner", "OwnJabberID", "15550100000@s.whatsapp.net")));
		// Stored at ZWAPROFILEPICTUREITEM's path plus .jpg, this gives Alice's entry a thumbnail;
		// the group's picture path is null.
		fixture.addFile(WA, "Media/Profile/15550101234-1700000000.jpg", jpeg(40));
		fixture.addFile(WA, PHOTO, jpeg(40));
		fixture.addFile(WA, "Message/Media/" + ZOE + "/e/f/photo.jpg", jpeg(40));
		// 80 pixels wide against the 40 of the e/f photo, so the save test can tell which file
		// became photo (2).jpg.
		fixture.addFile(WA, "Message/Media/" + ZOE + "/g/h/photo.jpg", jpeg(80));
		fixture.addFile(WA, "Message/Media/" + GROUP + "/c/d/voice.opus", new byte[] {'O', 'g', 'g', 'S'});
		// Call 1 is an outgoing video call to Alice that lasted 125 seconds (2 minutes, 5
		// seconds); call 2 is an incoming voice call of 0 seconds, which the page shows as Not
		// Answered.
		fixture.addFile(WA, "CallHistory.sqlite", BackupBrowserTest.db(
				"CREATE TABLE ZWACDCALLEVENT (Z_PK INTEGER PRIMARY KEY, ZDATE, ZDURATION, Z1CALLEVENTS)", new Object[][] {{1, 700000500, 125, 1}, {2, 700000400, 0, 2}},
				"CREATE TABLE ZWAAGGREGATECALLEVENT (Z_PK INTEGER PRIMARY KEY, ZINCOMING, ZVIDEO)", new Object[][] {{1, 0, 1}, {2, 1, 0}},
				"CREATE TABLE ZWACDCALLEVENTPARTICIPANT (Z1PARTICIPANTS, ZJIDSTRING)", new Object[][] {{1, ALICE}, {2, "15550109999@s.whatsapp.net"}}));
		fixture.addFile(VIBER, ViberSummary.VIBER_SETTINGS_DB_PATH, BackupBrowserTest.db("CREATE TABLE Data (key, value)", new Object[][] {{"_myMemberID", "me"}, {"_myUserName", "Owen"}}));
		// Conversation 2 is a group whose roles point at phone rows 3 and 2, Erin and Dave, and it
		// is listed as Dave, Erin. Conversation 1's member has no name, so it is listed by its
		// number +15550109999. The third message's alt_text, Menu: pizza, is what its page shows.
		fixture.addFile(VIBER, ViberSummary.VIBER_DB_PATH, BackupBrowserTest.db(
				"CREATE TABLE ZCONVERSATION (Z_PK INTEGER PRIMARY KEY, ZINTERLOCUTOR, ZGROUPID)", new Object[][] {{1, 1, null}, {2, null, "group-77"}},
				"CREATE TABLE ZMEMBER (Z_PK INTEGER PRIMARY KEY, ZDISPLAYFULLNAME, ZMEMBERID)", new Object[][] {{1, null, "m1"}, {2, "Dave", "m2"}, {3, "Erin", "m3"}, {4, "Owen", "me"}},
				"CREATE TABLE ZPHONENUMBER (ZMEMBER, ZPHONE)", new Object[][] {{1, "+15550109999"}, {2, "+15550102222"}, {3, "+15550103333"}, {4, "+15550100000"}},
				"CREATE TABLE ZCONVERSATIONROLE (ZCONVERSATION, ZPHONENUMBERINDEX)", new Object[][] {{2, 3}, {2, 2}},
				"CREATE TABLE ZVIBERMESSAGE (ZCONVERSATION, ZDATE, ZTEXT, ZSTATE, ZATTACHMENT, ZMETADATA, ZSYSTEMTYPE, ZPHONENUMINDEX)",
				new Object[][] {{2, 700000000, "Who brings snacks?", "received", null, null, null, 2}, {2, 700000100, "I will", "delivered", null, null, null, null},
						{2, 700000200, "[{\"Text\":\"Menu\"}]", "received", null, "{\"pa_message_data\":{\"alt_text\":\"Menu: pizza\"}}", "formatted", 3}},
				"CREATE TABLE ZATTACHMENT (Z_PK INTEGER PRIMARY KEY, ZNAME, ZPHOTOLIBRARYASSETIDENTIFIER, ZTHUMBNAILURL, ZPICTUREDOODLETYPE, ZTYPE)", new Object[][] {}));
		fixture.write();
	}

	/** The backup's entries as the window lists them after BackupLoader read it. */
	static List<ScavengerSummary> load() throws Exception {
		DecipherChatFileFilter filter = new DecipherChatFileFilter();
		filter.currentUDID = backup.getName();
		LoadingDialog dialog = new LoadingDialog(Display.getDefault(), "test");
		BackupLoader.loadBackup(backup, filter, dialog, null);
		// Closes the dialog once loading has finished.
		dialog.close();
		return filter.generateSummaries(filter.currentMBDB, backup);
	}

	static ScavengerHTMLSummary find(String title) throws Exception {
		// Loads the backup again on every call; get() throws if no entry has that title.
		return (ScavengerHTMLSummary) load().stream().filter(s -> s.getTitle().equals(title)).findFirst().get();
	}

	static String page(ScavengerSummary s) throws Exception {
		// The trial flag comes from Registration for this backup's UDID, and the text of the
		// returned file is the page.
		return Files.readString(((ScavengerHTMLSummary) s).getHTMLForSummary(null, Registration.isTrialForUDID(backup.getName()), backup, backup.getName()).toPath());
	}

	static String pdfText(File pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	@Test
	void chatsOfBothAppsAreListedInOrderWithThumbnails() throws Exception {
		List<ScavengerSummary> summaries = load();
		// Bob's session has no messages left and is not listed; its text appears only under
		// Deleted WhatsApp Text.
		assertEquals(List.of("Deleted WhatsApp Text", "WhatsApp Calls", "Alice", "Book Club", "Dave, Erin", "Zoe", "+15550109999", "Backup Location"),
				summaries.stream().map(ScavengerSummary::getTitle).collect(Collectors.toList()));
		// Alice has a profile picture and the group has none.
		assertNotNull(summaries.get(2).getDynamicImage(Display.getDefault()));
		assertNull(summaries.get(3).getDynamicImage(Display.getDefault()));
		assertFalse(new WhatsAppSummary(backup, null, null, "Zoe", ZOE, 4, null, null).isEnabled);
	}

	@Test
	void conversationPagesShowTextPhotoQuoteVoiceAndEvents() throws Exception {
		String alice = page(find("Alice"));
		// Photos are linked by their stored fileID, the SHA-1 hex of "domain-path", which is how
		// BackupFixture names them.
		String photo = DigestUtils.sha1Hex(WA + "-" + PHOTO);
		assertTrue(alice.contains("Are you coming tonight?") && alice.contains("&gt; Alice: Are you coming tonight?\nYes, see you at 8"), alice);
		assertTrue(alice.contains("Owen Owner (15550100000)") && alice.contains("(sent, delivered, and opened)"), alice);
		assertTrue(alice.contains("Beach day") && alice.contains(photo), alice);
		// As a trial, the page stops after 3 of Alice's 5 messages, so the fourth, Next day, is
		// missing.
		assertTrue(!alice.contains("Next day") && alice.contains("This trial shows 3 of 5 WhatsApp messages"), alice);
		String group = page(find("Book Club"));
		// Message 6, with group event type 12, is expected to show as Group created, and Bob is
		// named through group member 1.
		assertTrue(group.contains("Group created") && group.contains("Bob (120363000000)") && group.contains("default_attch"), group);
		assertTrue(group.contains("Hello club"), group);
		String viber = page(find("Dave, Erin"));
		assertTrue(viber.contains("Dave (+15550102222)") && viber.contains("Who brings snacks?") && viber.contains("Owen (+15550100000)") && viber.contains("I will") && viber.contains("Menu: pizza"), viber);

	}

	@Test
	void conversationSavesAsHtmlFolderPdfCsvAndCountReports() throws Exception {
		WhatsAppSummary alice = (WhatsAppSummary) find("Alice");
		String udid = backup.getName();
		boolean trial = Registration.isTrialForUDID(udid);
		File folder = new File(tmp, "saved");
		alice.setSaveParameters(DecipherChatSummary.DCSaveType.HTML);
		assertEquals("Alice WhatsApp", alice.getDefaultSaveName());
		// Saving as HTML copies each attachment next to the page and points src at the copy.
		assertTrue(alice.doCustomSave(folder.getPath(), null, trial, backup, udid));
		assertTrue(Files.readString(new File(folder, "Alice.html").toPath()).contains("src=\"photo.jpg\""));
		assertTrue(new File(folder, "photo.jpg").length() > 0);
		WhatsAppSummary zoe = (WhatsAppSummary) find("Zoe");
		zoe.setSaveParameters(DecipherChatSummary.DCSaveType.HTML);
		assertTrue(zoe.doCustomSave(folder.getPath(), null, trial, backup, udid));
		String zoePage = Files.readString(new File(folder, "Zoe.html").toPath());
		// Both of Zoe's files are named photo.jpg, so the save numbers them (1) and (2) and keeps
		// both.
		assertTrue(zoePage.contains("src=\"photo (1).jpg\"") && zoePage.contains("src=\"photo (2).jpg\""), zoePage);
		// The 80-pixel photo became photo (2).jpg, so the numbering follows message order, 102
		// then 103.
		assertEquals(80, ImageIO.read(new File(folder, "photo (2).jpg")).getWidth());

		File pdf = new File(tmp, "alice.pdf"), csv = new File(tmp, "alice.csv"), daily = new File(tmp, "daily.pdf"), monthly = new File(tmp, "monthly.pdf");
		alice.setSaveParameters(DecipherChatSummary.DCSaveType.PDF);
		assertTrue(alice.doCustomSave(pdf.getPath(), null, trial, backup, udid));
		String text = pdfText(pdf);
		assertTrue(text.contains("From: Owen Owner (15550100000@s.whatsapp.net)") && text.contains("Yes, see you at 8") && text.contains("Beach day"), text);
		assertTrue(text.contains("TRIAL VERSION") && !text.contains("Next day"), text);

		alice.setSaveParameters(DecipherChatSummary.DCSaveType.CSV);
		assertTrue(alice.doCustomSave(csv.getPath(), null, trial, backup, udid));
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("\ufeffdate,incoming/outgoing,sender,message,optional delivery status,number attachments", lines.get(0));
		assertTrue(lines.get(2).contains(",outgoing,Owen Owner (15550100000),\"Yes, see you at 8\",\"(sent, delivered, and opened)\",0"), lines.get(2));
		// A header line plus the three trial messages; index 2 is message 2, the reply.
		assertEquals(4, lines.size());

		alice.setSaveParameters(DecipherChatSummary.DCSaveType.PDF_DAILY_SUMMARY);
		assertTrue(alice.doCustomSave(daily.getPath(), null, trial, backup, udid));
		alice.setSaveParameters(DecipherChatSummary.DCSaveType.PDF_MONTHLY_SUMMARY);
		assertTrue(alice.doCustomSave(monthly.getPath(), null, trial, backup, udid));
		String dailyText = pdfText(daily), monthlyText = pdfText(monthly);
		// Messages 1 to 3, dated 700000000 to 700000120 in Apple-epoch seconds, fall on one day: 3
		// messages and the photo as the 1 attachment, 2 of them from Alice.
		String day = Util.getDateFormatDateOnlyShort().format(PDB.dateWithAppleEpochSeconds(700000000)) + ": 3 messages, 1 attachments";
		assertTrue(dailyText.contains(day) && dailyText.contains("Alice (15550101234): 2 messages, 1 attachments"), dailyText);
		// The monthly report counts the owner's 1 message and has no per-day line.
		assertTrue(monthlyText.contains("Owen Owner (15550100000): 1 messages, 0 attachments") && !monthlyText.contains(day), monthlyText);
	}

	@Test
	void callListDeletedTextAndBackupPathEntriesShowWhatTheyAreFor() throws Exception {
		String calls = page(find("WhatsApp Calls"));
		assertTrue(calls.contains("Video, Outgoing") && calls.contains("2 minutes, 5 seconds") && calls.contains("Alice (15550101234@s.whatsapp.net)"), calls);
		assertTrue(calls.contains("Voice, Incoming - Not Answered") && calls.contains("15550109999@s.whatsapp.net") && calls.contains("2 total call(s)."), calls);
		String deleted = page(find("Deleted WhatsApp Text"));
		assertTrue(deleted.contains("Meet me at the old pier") && !deleted.contains("Are you coming tonight?"), deleted);
		assertTrue(page(find("Backup Location")).contains(backup.getAbsolutePath()));
	}

	@Test
	void attachmentLinksLeaveTheChatPageShown() throws Exception {
		// Runs ClickAttachments in a child JVM with its own user.home and passes the backup folder
		// as its only argument.
		Object[] result = StartTest.runJava("ChatAppsTest$ClickAttachments", "-Dkind=WHATSAPP", "-Duser.home=" + new File(tmp, "home"), backup.getPath());
		assertEquals(0, result[0], (String) result[1]);
		assertTrue(((String) result[1]).contains("Alice STAYS true\nBook Club STAYS true\n"), (String) result[1]);
	}

	/** WHATSAPP's window as Main builds it: each chat's first file link (Alice's photo, the group's voice note) is clicked. */
	public static class ClickAttachments {
		public static void main(String[] args) throws Exception {
			// Copies the backup, keeping the chat-udid name, into the folder the window scans for
			// backups.
			FileUtils.copyDirectory(new File(args[0]), new File(BackupLoader.getMobileSyncBackupFolder(), "chat-udid"));
			new ScavengerUI(new Display(), new DecipherChatFileFilter());
			Shell window = Display.getDefault().getShells()[0];
			window.open();
			while (Display.getDefault().readAndDispatch());
			org.eclipse.swt.widgets.List backups = BackupWindowTest.find(window, org.eclipse.swt.widgets.List.class, null);
			backups.select(0);
			backups.notifyListeners(org.eclipse.swt.SWT.Selection, null);
			Table chats = BackupWindowTest.find(window, Table.class, null);
			Browser browser = BackupWindowTest.find(window, Browser.class, null);
			String link = "document.querySelector('a[href^=\"display:\"]')";
			for (String chat : new String[] {"Alice", "Book Club"}) {
				String before = browser.getUrl();
				// Finds the chat's row by its title text and selects it.
				TextMessageTest.choose(chats, List.of(chats.getItems()).stream().map(i -> i.getText()).collect(Collectors.toList()).indexOf(chat));
				// Waits until the browser has moved to a new page that has a display: link and
				// whose URL matches document.URL.
				BackupWindowTest.pumpUntil(() -> !browser.getUrl().equals(before) && browser.getUrl().equals(browser.evaluate("return " + link + " && document.URL")));
				String page = browser.getUrl();
				browser.execute(link + ".click()");
				// Gives the click 3 seconds to navigate away, if it is going to.
				long end = System.currentTimeMillis() + 3000;
				BackupWindowTest.pumpUntil(() -> System.currentTimeMillis() > end);
				// STAYS true needs the URL to be unchanged, still an .html page, and the display:
				// link still in the page text.
				System.out.println(chat + " STAYS " + (page.endsWith(".html") && page.equals(browser.getUrl()) && browser.getText().contains("display:")));
			}
			System.exit(0);
		}
	}
}
