/*
 * Runs the backup browser's reports end to end against backups built in a temporary folder.
 * writePlainBackup fills one backup with small SQLite databases and binary plists, once for the
 * whole class. Each test then loads a backup the way the window does, picks a summary by class,
 * renders its HTML with the backup's keybag and trial state, and checks the text. db and plist
 * build the file contents, while load, find and page drive the loading and rendering. The last two
 * tests build their own backups to cover missing databases and an encrypted backup.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSObject;

/** The backup browser's reports, made from backups as the window loads them, by a trial user. */
class BackupBrowserTest {
	/**
	 * Domains under which the fixture files are stored.
	 */
	static final String HOME = "HomeDomain", SAFARI = "AppDomain-com.apple.mobilesafari";
	static final String CONTEXT_IDS = "Library/Preferences/UITextInputContextIdentifiers.plist";

	@TempDir
	static File tmp;
	static File plain;

	/** An SQLite file: each CREATE statement followed by its rows (Object[][]). */
	static byte[] db(Object... tablesAndRows) throws Exception {
		// Each call creates a new file under tmp, so databases never share tables.
		File f = File.createTempFile("test", ".sqlite", tmp);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f)) {
			for (int t = 0; t < tablesAndRows.length; t += 2) {
				String create = (String) tablesAndRows[t];
				c.createStatement().execute(create);
				for (Object[] row : (Object[][]) tablesAndRows[t + 1]) {
					// The table name is the third word of the CREATE text, so "CREATE TABLE
					// history_items (id, url)" gives history_items, and a 2-value row gives VALUES
					// (?,?); an empty row would pass -1 to repeat and throw.
					PreparedStatement ps = c.prepareStatement("INSERT INTO " + create.split(" ")[2] + " VALUES (?" + ",?".repeat(row.length - 1) + ")");
					for (int i = 0; i < row.length; i++) {
						ps.setObject(i + 1, row[i]);
					}
					ps.executeUpdate();
				}
			}
		}
		return Files.readAllBytes(f.toPath());
	}

	static byte[] plist(Object root) throws Exception {
		// Java maps, lists, strings and numbers are converted to plist objects and written in
		// binary form.
		return BinaryPropertyListWriter.writeToArray(NSObject.fromJavaObject(root));
	}

	static byte[] history() throws Exception {
		// Visit times fall as ids rise, so Visit One is the newest and, with three rows shown,
		// Visit Four is the one left out.
		return db("CREATE TABLE history_items (id, url)", new Object[][] {{1, "https://one.example/"}, {2, "https://two.example/"}, {3, "https://three.example/"}, {4, "https://four.example/"}},
				"CREATE TABLE history_visits (id, history_item, visit_time, title)", new Object[][] {{1, 1, 700000004, "Visit One"}, {2, 2, 700000003, "Visit Two"}, {3, 3, 700000002, "Visit Three"}, {4, 4, 700000001, "Visit Four"}});
	}

	static byte[] addressBook() throws Exception {
		// The stored numbers are formatted differently from the call and autocomplete entries,
		// which the later tests still expect to match Alice and Bob.
		return db("CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First, Last, Middle, Organization)", new Object[][] {{1, "Alice", "Smith", null, "Acme"}, {2, "Bob", "Jones", null, null}},
				"CREATE TABLE ABMultiValue (record_id, property, value)", new Object[][] {{1, 3, "+1 (555) 010-1234"}, {2, 3, "(555) 010-5678"}});
	}

	@BeforeAll
	static void writePlainBackup() throws Exception {
		plain = new File(tmp, "plain-udid");
		BackupFixture fixture = new BackupFixture(plain, null);
		fixture.addFile(SAFARI, "Library/Safari/History.db", history());
		fixture.addFile(HOME, "Library/Safari/History.plist", plist(Map.of("WebHistoryDates",
				List.of(Map.of("", "https://old.example/", "lastVisitedDate", "400000000.5", "title", "Old Page", "visitCount", 2)))));
		// Folder rows have type 1 and tabs point to them through parent; the second folder's title
		// holds markup so escaping can be checked.
		fixture.addFile(HOME, "Library/Safari/SafariTabs.db", db("CREATE TABLE bookmarks (id, parent, type INTEGER, title, url, order_index)",
				new Object[][] {{1, 0, 1, "Work Tabs", null, 0}, {2, 1, 0, "Tab Alpha", "https://alpha.example/", 0},
						{3, 0, 1, "News & <b>Blogs</b>", null, 1}, {4, 3, 0, "Tab Gamma", "https://gamma.example/", 0}}));
		// The only window has id 7, which the newer tabs report shows as Group 7.
		fixture.addFile(HOME, "Library/Safari/BrowserState.db", db("CREATE TABLE browser_windows (id, type)", new Object[][] {{7, 0}},
				"CREATE TABLE tabs (browser_window_id, title, url, order_index)", new Object[][] {{7, "Tab Beta", "https://beta.example/", 0}}));
		// Four bookmarks under one folder, one more than the trial shows.
		fixture.addFile(HOME, "Library/Safari/Bookmarks.db", db("CREATE TABLE bookmarks (id, parent, type, title, url)",
				new Object[][] {{1, 0, 1, "Favorites", null}, {2, 1, 0, "Mark A", "https://a.example/"}, {3, 1, 0, "Mark B", "https://b.example/"},
						{4, 1, 0, "Mark C", "https://c.example/"}, {5, 1, 0, "Mark D", "https://d.example/"}}));
		fixture.addFile(SAFARI, "Library/Safari/RecentSearches.plist", plist(Map.of("RecentSearches", List.of("alpha", "beta", "gamma", "delta"))));
		// The first call is outgoing and lasts 125 seconds, shown as 2 minutes, 5 seconds; the
		// second is incoming with zero duration, so it counts as unanswered.
		fixture.addFile(HOME, "Library/CallHistoryDB/CallHistory.storedata", db("CREATE TABLE ZCALLRECORD (ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, ZSERVICE_PROVIDER)",
				new Object[][] {{"5550101234", 700000000, 125, 0, 1, "com.apple.Telephony"}, {"+44 20 7946 0000", 699000000, 0, 0, 0, "com.apple.Telephony"}}));
		fixture.addFile(HOME, "Library/AddressBook/AddressBook.sqlitedb", addressBook());
		// The bytes 1, 2, 3 encode in base64 as AQID, which the call page embeds as record 1's
		// picture.
		fixture.addFile(HOME, "Library/AddressBook/AddressBookImages.sqlitedb", db("CREATE TABLE ABThumbnailImage (record_id, data)", new Object[][] {{1, new byte[] {1, 2, 3}}}));
		fixture.addFile(HOME, CONTEXT_IDS, plist(Map.of("ID_+15550101234", true)));
		// A WhatsApp JID whose digits match Bob's number, for the autocomplete report.
		fixture.addFile("AppDomain-net.whatsapp.WhatsApp", CONTEXT_IDS, plist(Map.of("15550105678@s.whatsapp.net", true)));
		fixture.write();
	}

	/** The backup's reports as the window lists them after BackupLoader read it. */
	static List<ScavengerSummary> load(File backup, String password) throws Exception {
		ScavengerFileFilter filter = new ScavengerFileFilter();
		// The folder name serves as the UDID and must be set before loading.
		filter.currentUDID = backup.getName();
		LoadingDialog dialog = new LoadingDialog(Display.getDefault(), "test");
		// The unencrypted backups are loaded with a null password.
		BackupLoader.loadBackup(backup, filter, dialog, password);
		dialog.close();
		// Summaries are generated from the record list that loading left on the filter.
		return filter.generateSummaries(filter.currentMBDB, backup);
	}

	static <T> T find(List<ScavengerSummary> summaries, Class<T> c) {
		// get throws when no summary of that class exists, which fails the test.
		return summaries.stream().filter(c::isInstance).map(c::cast).findFirst().get();
	}

	static String page(ScavengerSummary s, File backup) throws Exception {
		String udid = backup.getName();
		// The keybag comes from parsing this UDID and trial mode is asked of Registration; the "3
		// of 4" checks hold only while these UDIDs count as trial ones.
		Keybag keybag = ScavengerFileFilter.parseKeybag(udid, false).getLeft();
		return Files.readString(((ScavengerHTMLSummary) s).getHTMLForSummary(keybag, Registration.isTrialForUDID(udid), backup, udid).toPath());
	}

	@Test
	void historyListsNewestVisitsUpToTheTrialLimit() throws Exception {
		String html = page(find(load(plain, null), SafariData.SafariBrowsingSummary2.class), plain);
		// Visit One appearing before Visit Three shows the newest visit is listed first.
		assertTrue(html.indexOf("Visit One") < html.indexOf("Visit Three") && html.contains("https://two.example/"), html);
		assertFalse(html.contains("Visit Four"), html);
		// The footer counts all four rows, though only three are listed.
		assertTrue(html.contains("3 of 4 Safari history items"), html);
	}

	@Test
	void oldHistoryPlistListsPages() throws Exception {
		String html = page(find(load(plain, null), SafariData.SafariBrowsingSummary.class), plain);
		assertTrue(html.contains("Old Page") && html.contains("https://old.example/") && html.contains("(Visited 2 times)"), html);
	}

	@Test
	void tabsOfBothDatabasesAreListedByGroup() throws Exception {
		List<ScavengerSummary> summaries = load(plain, null);
		String tabs = page(find(summaries, SafariData.SafariTabsSummary.class), plain);
		assertTrue(tabs.contains("<h2>Work Tabs</h2>") && tabs.contains("Tab Alpha"), tabs);
		// The folder title is escaped in its heading.
		assertTrue(tabs.contains("<h2>News &amp; &lt;b&gt;Blogs&lt;/b&gt;</h2>") && tabs.contains("Tab Gamma"), tabs);
		String tabs14 = page(find(summaries, SafariData.SafariTabs14Summary.class), plain);
		assertTrue(tabs14.contains("<h2>Group 7</h2>") && tabs14.contains("https://beta.example/"), tabs14);
	}

	@Test
	void bookmarksAreAnImportableBookmarkFile() throws Exception {
		String html = page(find(load(plain, null), SafariData.SafariBookmarksSummary.class), plain);
		assertTrue(html.startsWith("<!DOCTYPE NETSCAPE-Bookmark-file-1>"), html);
		// Checks the exact bookmark file layout: the folder heading, then its list, then its first
		// link.
		assertTrue(html.contains("<DT><H3 FOLDED>Favorites</H3>\n<DL><p>\n<DT><A HREF=\"https://a.example/\">Mark A</A>"), html);
		assertTrue(html.contains("Mark C") && !html.contains("Mark D") && html.contains("3 of 5 Safari Bookmarks"), html);
	}

	@Test
	void recentSearchesAreListed() throws Exception {
		String html = page(find(load(plain, null), SafariData.SafariSearchSummary.class), plain);
		// delta, the fourth search, falls beyond the three shown.
		assertTrue(html.contains("alpha") && html.contains("gamma") && !html.contains("delta"), html);
		assertTrue(html.contains("3 of 4 Safari searches"), html);
	}

	@Test
	void callHistoryNamesCallersFromTheAddressBookInPageAndCsv() throws Exception {
		CallHistorySummary calls = find(load(plain, null), CallHistorySummary.class);
		String html = page(calls, plain);
		assertTrue(html.contains("<h4>Alice Smith</h4>") && html.contains("Acme") && html.contains("src=\"data:image;base64,AQID\""), html);
		assertTrue(html.contains("2 minutes, 5 seconds") && html.contains("+44 20 7946 0000") && html.contains("Incoming - Not Answered"), html);
		File csv = new File(tmp, "calls.csv");
		// The CSV holds a header plus one line per call, hence three lines, with Alice named for
		// the outgoing call.
		assertTrue(calls.doCustomSave(csv.getPath(), null, true, plain, plain.getName()));
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("Contact,Number,Date,Call Type,Duration", lines.get(0));
		assertTrue(lines.get(1).startsWith("Alice Smith,5550101234,") && lines.get(1).endsWith(",Outgoing,\"2 minutes, 5 seconds\""), lines.get(1));
		assertEquals(3, lines.size());
	}

	@Test
	void autocompleteContactsOfTwoAppsGetAddressBookNames() throws Exception {
		String html = page(find(load(plain, null), UITextInputContextIdentifiersSummary.class), plain);
		assertTrue(html.contains("<h2>Built-In Apps</h2>") && html.contains("Alice Smith (+15550101234)"), html);
		// The WhatsApp JID is matched to Bob only as a suggestion after the JID.
		assertTrue(html.contains("<h2>WhatsApp</h2>") && html.contains("15550105678@s.whatsapp.net<i>  may be: Bob Jones (15550105678)</i>"), html);
	}

	@Test
	void missingDatabasesDisableOrExplainTheirReports() throws Exception {
		File backup = new File(tmp, "bare-udid");
		// This backup holds only the newer Safari history, so bookmarks and searches are disabled,
		// and both the call history page and its CSV report nothing.
		BackupFixture fixture = new BackupFixture(backup, null);
		fixture.addFile(SAFARI, "Library/Safari/History.db", history());
		fixture.write();
		List<ScavengerSummary> summaries = load(backup, null);
		assertFalse(find(summaries, SafariData.SafariBookmarksSummary.class).isEnabled);
		assertFalse(find(summaries, SafariData.SafariSearchSummary.class).isEnabled);
		assertTrue(page(find(summaries, CallHistorySummary.class), backup).contains("No Call History found"));
		File csv = new File(tmp, "bare-calls.csv");
		assertTrue(find(summaries, CallHistorySummary.class).doCustomSave(csv.getPath(), null, true, backup, backup.getName()));
		// With no calls, the CSV is just its header.
		assertEquals(List.of("Contact,Number,Date,Call Type,Duration"), Files.readAllLines(csv.toPath()));
	}

	@Test
	void encryptedBackupNeedsItsPassword() throws Exception {
		File backup = new File(tmp, "locked-udid");
		// Built with a password, so its files need the keybag to be read.
		BackupFixture fixture = new BackupFixture(backup, "s3cret");
		fixture.addFile(SAFARI, "Library/Safari/History.db", history());
		fixture.addFile(HOME, "Library/Safari/Bookmarks.db", db("CREATE TABLE bookmarks (id, parent, type, title, url)", new Object[][] {{1, 0, 0, "Mark", "https://m.example/"}}));
		fixture.write();
		// the password prompt cancelled: the backup is not loaded
		ScavengerFileFilter filter = new ScavengerFileFilter();
		filter.currentUDID = backup.getName();
		// With a null record list the reports see no files: bookmarks are disabled and the history
		// page says none was found.
		List<ScavengerSummary> locked = filter.generateSummaries(null, backup);
		assertFalse(find(locked, SafariData.SafariBookmarksSummary.class).isEnabled);
		assertTrue(page(find(locked, SafariData.SafariBrowsingSummary2.class), backup).contains("No Safari History found"));

		// Loading with the right password makes the same history readable.
		String html = page(find(load(backup, "s3cret"), SafariData.SafariBrowsingSummary2.class), backup);
		assertTrue(html.contains("Visit One"), html);
	}
}
