/*
 * Drives the InstagramMessages window the same way as FacebookMessagesTest and reuses its timing
 * constants, JSON helpers, waitUntil and PDF reader. Downloads come in two layouts: the
 * per-conversation inbox, given as a zip or a loose folder with or without a profile file, and an
 * older set of single JSON files. Tests pick a download with choose, pass the identify page
 * through pickOwner when an owner must be chosen, then the conversation list and options page
 * through exportAll, and finally check the export folder's name and the PDF text. Two more tests
 * cover a cancelled file dialog and a zip with no messages.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The message-export wizard for the photo network's downloads, driven as a trial user would. */
class InstagramMessagesTest {
	static final long T0 = FacebookMessagesTest.T0, DAY = FacebookMessagesTest.DAY;

	@TempDir
	Path tmp;

	InstagramMessages window;

	static byte[] png() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

	/** A download in the per-conversation layout: two conversations (text, a photo), with or without a profile. */
	static Map<String, byte[]> newLayout(boolean profile) throws Exception {
		// Alice's four messages are listed newest first, so the three-message trial limit drops
		// 'Fourth message'.
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put("messages/inbox/alice_1/message_1.json", FacebookMessagesTest.json("{'participants':[{'name':'Alice Smith'},{'name':'Owner Name'}],'title':'Alice Smith','messages':["
				+ FacebookMessagesTest.msg("Alice Smith", T0 + 3 * DAY, "'content':'Newest hello'") + ","
				+ FacebookMessagesTest.msg("Owner Name", T0 + 2 * DAY, "'photos':[{'uri':'messages/inbox/alice_1/photos/p.png'}]") + ","
				+ FacebookMessagesTest.msg("Alice Smith", T0 + DAY, "'content':'Nice picture'") + ","
				+ FacebookMessagesTest.msg("Owner Name", T0, "'content':'Fourth message'") + "]}"));
		files.put("messages/inbox/alice_1/photos/p.png", png());
		files.put("messages/inbox/bob_2/message_1.json", FacebookMessagesTest.json("{'participants':[{'name':'Bob Jones'},{'name':'Owner Name'}],'title':'Bob Jones','messages':["
				+ FacebookMessagesTest.msg("Owner Name", T0, "'content':'Hi Bob'") + "]}"));
		// Only with this profile does the options page show owner.name as the account; the
		// participants test covers the case without it.
		if (profile) {
			files.put("personal_information/personal_information.json", FacebookMessagesTest.json("{'profile_user':[{'string_map_data':{"
					+ "'Email':{'value':'owner@example.com'},'Username':{'value':'owner.name'}}}]}"));
		}
		return files;
	}

	/**
	 * Unlike FacebookMessagesTest.folder, this takes the root name as a parameter, because one
	 * test depends on that name.
	 */
	File folder(String name, Map<String, byte[]> files) throws Exception {
		File root = tmp.resolve(name).toFile();
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			FileUtils.writeByteArrayToFile(new File(root, e.getKey()), e.getValue());
		}
		return root;
	}

	/**
	 * Packs every entry into one zip, in map order.
	 */
	File zip(String name, Map<String, byte[]> files) throws Exception {
		File zip = tmp.resolve(name).toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
			}
		}
		return zip;
	}

	Object js(String script) {
		return window.myBrowser.evaluate(script);
	}

	boolean ready(String page, String condition) {
		String url = window.myBrowser.getUrl();
		// jQuery is checked before the condition, so a page that is still loading counts as not
		// ready.
		return url != null && url.contains(page) && Boolean.TRUE.equals(js("return window.jQuery !== undefined && (" + condition + ");"));
	}

	/** Opens the window and picks path as from the list of downloads found on the computer. */
	void choose(File path) throws Exception {
		window = new InstagramMessages(Display.getDefault());
		FacebookMessagesTest.waitUntil(() -> ready("welcome.html", "!$('#mylicense_button').hasClass('hidden')"));
		LocationEvent pick = new LocationEvent(window.myBrowser);
		pick.location = "ddselect://decipher/" + URLEncoder.encode(path.getAbsolutePath(), StandardCharsets.UTF_8);
		window.changing(pick);
	}

	/**
	 * Joins the trimmed texts of all matches with bare commas, so titles that themselves contain
	 * ', ' can still be told apart in the result.
	 */
	String shown(String selector) {
		return (String) js("return $('" + selector + "').map(function() { return $(this).text().trim(); }).get().join(',');");
	}

	/** On the identify page: waits for the names, then picks the one with registration name owner. */
	String pickOwner(String owner) throws Exception {
		// Both the profile and no-profile tests pass through this page; the names are read before
		// the click because next leaves the page.
		FacebookMessagesTest.waitUntil(() -> ready("identify.html", "$('#loading_note').is(':hidden')"));
		String names = shown("#participants .title");
		// Radio values are the displayed names with the spaces removed, which is why the tests
		// pass OwnerName and AliceSmith.
		js("$('input[value=" + owner + "]').click(); $('#next_button')[0].click();");
		return names;
	}

	/** On the conversations page: ticks all, goes to the options page and checks the account, then exports. */
	File exportAll(File exportTarget, String account) throws Exception {
		FacebookMessagesTest.waitUntil(() -> ready("convo-select.html", "$('#loading_note').is(':hidden')"));
		// Clicks every conversation checkbox at once.
		js("$('#conversations input').click(); $('#next_button')[0].click();");
		// The field checked as the account is acctemail, which in these tests holds the username
		// owner.name rather than the email address.
		FacebookMessagesTest.waitUntil(() -> ready("customize-export.html", "$('#acctemail').val() != ''"));
		assertEquals(account, js("return $('#acctemail').val();"));
		js("$('#exportnextbtn')[0].click();");
		FacebookMessagesTest.waitUntil(() -> window.myBrowser.getUrl().contains("done.html"));
		// The -DIG-Export folder appears in exportTarget, which callers set to the zip's folder or
		// the download folder; exactly one is expected.
		File[] exports = exportTarget.listFiles((dir, name) -> name.endsWith("-DIG-Export"));
		assertEquals(1, exports.length);
		// named after this month, counted from 1
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the added 1, and the month is not zero-padded.
		assertTrue(exports[0].getName().startsWith(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-"), exports[0].getName());
		return exports[0];
	}

	@AfterEach
	void close() {
		if (window != null) {
			window.myShell.dispose();
		}
	}

	@Test
	void exportsNewLayoutZipWithProfile() throws Exception {
		choose(zip("instagram-owner.zip", newLayout(true)));
		// Even with a profile, the identify page lists the owner first, followed by the
		// conversation partners.
		assertEquals("Owner Name,Alice Smith,Bob Jones", pickOwner("OwnerName"));
		FacebookMessagesTest.waitUntil(() -> ready("convo-select.html", "$('#loading_note').is(':hidden')"));
		assertEquals("Alice Smith,Bob Jones", shown(".convo .title"));
		// The zip was written to tmp, so the export lands there.
		File exported = exportAll(tmp.toFile(), "owner.name");
		assertTrue(new File(exported, "alice_1-attachments/p1.png").exists());
		String alice = FacebookMessagesTest.pdfText(new File(exported, "alice_1.pdf"));
		// The sender line puts the username in brackets, with a space before the closing bracket.
		assertTrue(alice.contains("TRIAL VERSION") && alice.contains("From: Owner Name (owner.name )") && alice.contains("Newest hello"), alice);
		assertFalse(alice.contains("Fourth message"), alice);
		assertTrue(FacebookMessagesTest.pdfText(new File(exported, "bob_2.pdf")).contains("Hi Bob"));
	}

	@Test
	void exportsOldSingleFileLayout() throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		// The old layout keeps every conversation in one array, names participants by username and
		// dates messages with ISO timestamps.
		files.put("messages.json", FacebookMessagesTest.json("[{'participants':['owner.name','carol'],'conversation':["
				+ "{'sender':'carol','created_at':'2024-01-05T12:00:00.123456+00:00','text':'Carol newest'},"
				+ "{'sender':'owner.name','created_at':'2024-01-04T12:00:00.123456+00:00','media':'https://example.invalid/x.jpg'},"
				+ "{'sender':'carol','created_at':'2024-01-03T12:00:00.123456+00:00','text':'Carol third'},"
				+ "{'sender':'owner.name','created_at':'2024-01-02T12:00:00.123456+00:00','text':'Owner fourth'}]},"
				+ "{'participants':['owner.name','dave'],'conversation':[{'sender':'dave','created_at':'2023-12-01T10:00:00+00:00','text':'Dave says hi'}]}]"));
		files.put("profile.json", FacebookMessagesTest.json("{'name':'Owner Name','username':'owner.name','email':'owner@example.com'}"));
		// media.json pairs a local file with the same taken_at as the owner's media message, and
		// the PDF is expected to describe it as an image/png attachment.
		files.put("media.json", FacebookMessagesTest.json("{'direct':[{'taken_at':'2024-01-04T12:00:00.123456+00:00','path':'direct/p.png'}]}"));
		files.put("direct/p.png", png());
		File root = folder("old", files);
		// The messages.json file itself is chosen rather than its folder, and the export lands in
		// that file's folder.
		choose(new File(root, "messages.json"));
		FacebookMessagesTest.waitUntil(() -> ready("convo-select.html", "$('#loading_note').is(':hidden')"));
		// Each title puts the other participant before the owner, joined by ', ', while the PDF
		// names below join them with nothing in between.
		assertEquals("carol, owner.name,dave, owner.name", shown(".convo .title"));
		File exported = exportAll(root, "owner.name");
		String carol = FacebookMessagesTest.pdfText(new File(exported, "carolowner.name.pdf"));
		// Here the trial note speaks of the first three messages, which in this file's order are
		// the newest.
		assertTrue(carol.contains("TRIAL VERSION") && carol.contains("Carol newest") && carol.contains("Attachment with type image/png")
				&& carol.contains("only shows the first three messages"), carol);
		assertFalse(carol.contains("Owner fourth"), carol);
		assertTrue(FacebookMessagesTest.pdfText(new File(exported, "daveowner.name.pdf")).contains("Dave says hi"));
	}

	@Test
	void withoutProfileTheOwnerIsPickedFromTheParticipants() throws Exception {
		// The folder name matters, because the account email asserted below matches its part
		// before the underscore.
		File root = folder("owner_12345678", newLayout(false));
		// A message file deep inside the download is chosen, yet the identify page still lists the
		// participants from the whole inbox.
		choose(new File(root, "messages/inbox/bob_2/message_1.json"));
		// Picking a conversation partner as the owner makes that name the account name.
		assertEquals("Owner Name,Alice Smith,Bob Jones", pickOwner("AliceSmith"));
		FacebookMessagesTest.waitUntil(() -> ready("convo-select.html", "$('#loading_note').is(':hidden')"));
		js("$('#next_button')[0].click();");
		FacebookMessagesTest.waitUntil(() -> ready("customize-export.html", "$('#acctname').val() != ''"));
		assertEquals("Alice Smith", js("return $('#acctname').val();"));
		assertEquals("owner", js("return $('#acctemail').val();"));
	}

	@Test
	void cancellingTheFileDialogShowsTheChoicePage() throws Exception {
		window = new InstagramMessages(Display.getDefault());
		FacebookMessagesTest.waitUntil(() -> ready("welcome.html", "!$('#mylicense_button').hasClass('hidden')"));
		// timerExec runs on the UI thread after three seconds, giving changing below time to open
		// the file dialog; the test expects this Escape press and release to cancel it.
		Display.getDefault().timerExec(3000, () -> {
			TwitterMessagesTest.key(SWT.KeyDown, SWT.ESC);
			TwitterMessagesTest.key(SWT.KeyUp, SWT.ESC);
		});
		LocationEvent prompt = new LocationEvent(window.myBrowser);
		// This location asks the window to open its file dialog instead of passing a path.
		prompt.location = "prompt_select_messages";
		window.changing(prompt);
		FacebookMessagesTest.waitUntil(() -> ready("select-download-files.html", "true"));
		// After the cancel, the choice page shown must be the one under res/dig/.
		assertTrue(window.myBrowser.getUrl().contains("res/dig/"), window.myBrowser.getUrl());
	}

	@Test
	void zipThatIsNotAnExportShowsInstructions() throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		// A zip that holds JSON but no messages or profile does not count as an export.
		files.put("notes/data.json", "{}".getBytes(StandardCharsets.UTF_8));
		choose(zip("instagram-other.zip", files));
		FacebookMessagesTest.waitUntil(() -> ready("download-instructions.html?profile=", "$('#noprofile').is(':visible')"));
		// The instructions page names the chosen zip, and its full path ends with the zip's file
		// name.
		assertTrue(shown("#noprofile_name").endsWith("instagram-other.zip"));
	}
}
