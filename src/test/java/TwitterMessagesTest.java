/*
 * Drives the TwitterMessages wizard through its welcome, conversation list, options and done pages
 * against an account archive built in memory and written out as a folder or a zip. open constructs
 * the window and schedules typePath three seconds ahead, then clicks the welcome link that opens
 * the file dialog. typePath posts synthetic SWT key events to whatever window has focus. choose
 * waits for the list and the tweet handles, and export ticks conversations and finds the single
 * export folder. Every wait goes through waitUntil, which pumps the SWT event loop so the browser,
 * timers and dialogs keep running. The user lookup cache is cleared before each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The direct-message export wizard, driven through its pages and file dialog as a trial user would. */
class TwitterMessagesTest {
	@TempDir
	Path tmp;

	TwitterMessages window;

	/**
	 * An account archive: the owner (111), tweets naming Alice (222), a conversation with Alice
	 * (four messages: a link to a post, a picture, text) and one with the unknown 333 (text, a GIF).
	 */
	static Map<String, byte[]> archive() throws Exception {
		// LinkedHashMap keeps insertion order, so the folder and the zip receive the entries in
		// the same order.
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put("data/account.js", js("account", "{'account':{'email':'owner@example.com','username':'owner_h','accountId':'111','accountDisplayName':'Owner Name'}}"));
		// This tweet is the only place that gives id 222 a name and handle; 333 appears in no
		// tweet, so it stays an unnamed id.
		files.put("data/tweets.js", js("tweets", "{'tweet':{'full_text':'@alice_h hi','entities':{'user_mentions':[{'name':'Alice Anders','screen_name':'alice_h','indices':['0','8'],'id_str':'222','id':'222'}]}}}"));
		// Messages are listed newest first. The urls entry maps the short link in the text to the
		// expanded address the PDF must show, and &amp; in the text is expected to come out as &
		// in the PDF.
		files.put("data/direct-messages.js", js("direct_messages", "{'dmConversation':{'conversationId':'111-222','messages':["
				+ msg("5004", "222", "111", "2024-01-05", "Look https://t.co/a &amp; tell me", "{'url':'https://t.co/a','expanded':'https://twitter.com/alice_h/status/1234','display':'twitter.com/alice_h/status/1234'}", "") + ","
				+ msg("5003", "111", "222", "2024-01-04", "A picture https://t.co/p", "", "'https://ton.twitter.com/dm/5003/5003/pic1.png'") + ","
				+ msg("5002", "222", "111", "2024-01-03", "Hi owner", "", "") + ","
				+ msg("5001", "111", "222", "2024-01-02", "Oldest hello", "", "") + "]}},"
				+ "{'dmConversation':{'conversationId':'111-333','messages':["
				+ msg("6002", "333", "111", "2024-02-01", "Hello from a stranger", "", "") + ","
				+ msg("6001", "111", "333", "2024-01-31", "A gif", "", "'https://ton.twitter.com/dm/6001/6001/pic2.gif'") + "]}}"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 40×30 image, so the export can decode it; its entry name joins the message id
		// 5003 with the file name from mediaUrls.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		files.put("data/direct_messages_media/5003-pic1.png", png.toByteArray());
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "gif", gif);
		// The GIF sits in the group media folder, and its 40-pixel width is what
		// namesFromTweetsAndUnknownIdsOffline checks in the PDF.
		files.put("data/direct_messages_group_media/6001-pic2.gif", gif.toByteArray());
		return files;
	}

	static String msg(String id, String sender, String recipient, String day, String text, String urls, String media) {
		// Values are spliced in with single quotes that js later turns into double quotes, so text
		// must contain no apostrophe. createdAt becomes the day plus a fixed noon time, e.g.
		// "2024-01-05T12:00:00.000Z".
		return "{'messageCreate':{'recipientId':'" + recipient + "','reactions':[],'urls':[" + urls + "],'text':'" + text + "','mediaUrls':[" + media
				+ "],'senderId':'" + sender + "','id':'" + id + "','createdAt':'" + day + "T12:00:00.000Z'}}";
	}

	/** A data file of the archive: a script assigning the array of entries. */
	static byte[] js(String name, String entries) {
		// Produces "window.YTD.<name>.part0 = [...]", the same quote swap making the entries JSON.
		return ("window.YTD." + name + ".part0 = [" + entries.replace('\'', '"') + "]").getBytes(StandardCharsets.UTF_8);
	}

	File folder() throws Exception {
		// Each call regenerates the archive and overwrites files at the same paths under
		// tmp/archive.
		File root = tmp.resolve("archive").toFile();
		for (Map.Entry<String, byte[]> e : archive().entrySet()) {
			FileUtils.writeByteArrayToFile(new File(root, e.getKey()), e.getValue());
		}
		return root;
	}

	static void waitUntil(BooleanSupplier done) throws Exception {
		// A 90 s deadline, checked once per loop, fails the test with "timed out".
		long end = System.currentTimeMillis() + 90000;
		Display display = Display.getDefault();
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			// readAndDispatch returns false when no event is pending; sleeping then avoids a busy
			// spin while still letting timers and the browser run.
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}

	Object js(String script) {
		return window.myBrowser.evaluate(script);
	}

	/** On page, loaded, and condition (a script expression) holds. */
	boolean ready(String page, String condition) {
		String url = window.myBrowser.getUrl();
		// Same readiness test as in the TikTok test: null URL before loading, and jQuery checked
		// first so condition never runs without $.
		return url != null && url.contains(page) && Boolean.TRUE.equals(js("return window.jQuery !== undefined && (" + condition + ");"));
	}

	/** A key pressed or released on the keyboard, as the window with the focus gets it. */
	static void key(int type, int keyCode) {
		Event key = new Event();
		key.type = type;
		key.keyCode = keyCode;
		// keyCode and character come from the same int; for printable keys such as 'l' or a path
		// character that int is the character itself.
		key.character = (char) keyCode;
		// Display.post queues the event as if typed, so it reaches the focused window (the file
		// dialog) rather than a chosen widget.
		Display.getDefault().post(key);
	}

	/** In the file dialog, which has the focus: Ctrl+L, then the path, then Return, a second apart. */
	static void typePath(String path) {
		key(SWT.KeyDown, SWT.CTRL);
		key(SWT.KeyDown, 'l');
		key(SWT.KeyUp, 'l');
		key(SWT.KeyUp, SWT.CTRL);
		// timerExec callbacks run on the UI thread only while the event loop turns. The first
		// one-second gap lets the location field open before the path is typed, and the second
		// lets the text settle before Return.
		Display.getDefault().timerExec(1000, () -> {
			for (char c : path.toCharArray()) {
				key(SWT.KeyDown, c);
				key(SWT.KeyUp, c);
			}
			Display.getDefault().timerExec(1000, () -> {
				key(SWT.KeyDown, SWT.CR);
				key(SWT.KeyUp, SWT.CR);
			});
		});
	}

	/**
	 * Opens the window and chooses path with the welcome page's link, then waits for the conversations.
	 */
	void choose(String link, File path) throws Exception {
		open(link, path);
		// The list page counts as loaded once #loading_note is hidden.
		waitUntil(() -> ready("convo-select.html", "$('#loading_note').is(':hidden')"));
		// the handles from tweets.js are read while the list shows; the export names files by them
		waitUntil(() -> titles().contains("(alice_h)"));
	}

	/** Opens the window, clicks the welcome page's link and types path into the file dialog it opens. */
	void open(String link, File path) throws Exception {
		window = new TwitterMessages(Display.getDefault());
		waitUntil(() -> ready("welcome.html", "!$('#mylicense_button').hasClass('hidden')"));
		// Scheduled before the click because the click opens the dialog; the timer fires three
		// seconds later while the loop runs inside the dialog.
		Display.getDefault().timerExec(3000, () -> typePath(path.getAbsolutePath()));
		// link is the bare href: prompt_select_messages picks a .js file,
		// prompt_select_zip_messages a zip.
		js("$('a[href=" + link + "]')[0].click();");
	}

	String titles() {
		// Joins the visible conversation titles in page order, e.g. "333,Alice Anders (alice_h)".
		return (String) js("return $('.convo .title').map(function() { return $(this).text(); }).get().join(',');");
	}

	/** Ticks the conversations, goes to the options, and exports; the export folder. */
	File export(File target, String... conversations) throws Exception {
		for (String c : conversations) {
			js("$('input[data-id=" + c + "]').click();");
		}
		js("$('#next_button')[0].click();");
		// Waiting for a non-empty account name ensures the owner's details have been read before
		// the assertions.
		waitUntil(() -> ready("customize-export.html", "$('#acctname').val() != ''"));
		assertEquals("Owner Name", js("return $('#acctname').val();"));
		// The field named acctemail holds the username owner_h here, not the email.
		assertEquals("owner_h", js("return $('#acctemail').val();"));
		js("$('#exportnextbtn')[0].click();");
		waitUntil(() -> ready("done.html", "true"));
		// target is the folder holding the chosen file or zip; the export folder name ends with
		// -DTE-Export.
		File[] exports = target.listFiles((dir, name) -> name.endsWith("-DTE-Export"));
		assertEquals(1, exports.length);
		return exports[0];
	}

	static String pdfText(File pdf) throws Exception {
		// The try-with-resources closes the document once its text is extracted.
		try (PDDocument document = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(document);
		}
	}

	@BeforeEach
	void forgetLookups() {
		// A cleared cache forces names to come from the archive each time;
		// namesFromTweetsAndUnknownIdsOffline checks that 222 is stored again.
		Preferences.clearPreferenceItem("dteUserCache");
	}

	@AfterEach
	void close() {
		if (window != null) {
			window.myShell.dispose();
		}
	}

	@Test
	void exportsFolderArchiveAsTrial() throws Exception {
		File archive = folder();
		choose("prompt_select_messages", new File(archive, "data/direct-messages.js"));
		// One .convo per dmConversation in the archive.
		assertEquals(2, ((Number) js("return $('.convo').length;")).intValue());
		File exported = export(archive, "111-222", "111-333");
		// Two conversations ticked give two PDFs, named owner then other.
		assertEquals(2, exported.list().length);
		String alice = pdfText(new File(exported, "owner_h-alice_h.pdf"));
		// The expanded link and the decoded & both appear, alongside an ordinary message.
		assertTrue(alice.contains("https://twitter.com/alice_h/status/1234") && alice.contains("Look https://t.co/a & tell me") && alice.contains("Hi owner"), alice);
		// Message 5003's picture counts as one attachment, with the PNG type printed.
		assertTrue(alice.contains("1 attachments") && alice.contains("Attachment with type image/png"), alice);
		assertTrue(alice.contains("TRIAL VERSION") && alice.contains("only shows the most recent"), alice);
		// The oldest message of the four is dropped by the trial limit.
		assertFalse(alice.contains("Oldest hello"), alice);
	}

	@Test
	void exportsZippedArchive() throws Exception {
		File zip = tmp.resolve("twitter-2024-01-02.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (Map.Entry<String, byte[]> e : archive().entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
			}
		}
		choose("prompt_select_zip_messages", zip);
		// With a zip, the export folder is created beside the zip file.
		File exported = export(zip.getParentFile(), "111-222");
		String alice = pdfText(new File(exported, "owner_h-alice_h.pdf"));
		assertTrue(alice.contains("Hi owner") && alice.contains("1 attachments"), alice);
	}

	@Test
	void fileThatIsNotAZipGivesItsMessageAndTheWizardGoesOn() throws Exception {
		File notZip = tmp.resolve("notes.zip").toFile();
		// The .zip name steers it to the zip path, but the content is plain text.
		FileUtils.writeStringToFile(notZip, "just text", StandardCharsets.UTF_8);
		open("prompt_select_zip_messages", notZip);
		String[] message = new String[1];
		// The callback stores the message text; a one-slot array is used because the lambda cannot
		// assign a local.
		StartTest.closeMessage("Not a Valid ZIP file.", text -> message[0] = text);
		// Passes once the message was seen and the wizard is back on the welcome page with the
		// unzipping note hidden again.
		waitUntil(() -> message[0] != null && ready("welcome.html", "$('#unzipping').hasClass('hidden')"));
		assertEquals("One of the selected files is not a valid ZIP file.", message[0]);
	}

	@Test
	void namesFromTweetsAndUnknownIdsOffline() throws Exception {
		choose("prompt_select_messages", new File(folder(), "data/direct-messages.js"));
		// 333 has no name, so its bare id is the title; Alice shows her tweet name with the handle
		// in parentheses.
		assertEquals("333,Alice Anders (alice_h)", titles());
		// The unnamed id is wrapped in an element with class dteid333.
		assertEquals(1, ((Number) js("return $('.convo .title .dteid333').length;")).intValue());
		// The name found in tweets.js for 222 is kept in the dteUserCache preference.
		assertTrue(((Map<?, ?>) Preferences.getPreferenceItem("dteUserCache", null)).containsKey("222"));
		File exported = export(tmp.resolve("archive").toFile(), "111-333");
		String stranger = pdfText(new File(exported, "owner_h-333.pdf"));
		// With no name, the header reads "To: 333" and the sender line starts with the bare id.
		assertTrue(stranger.contains("To: 333") && stranger.contains("333 ") && stranger.contains("Hello from a stranger"), stranger);
		// the GIF is shown at its own size, not as a 500-pixel thumbnail
		try (PDDocument document = PDDocument.load(new File(exported, "owner_h-333.pdf"))) {
			PDResources page = document.getPage(0).getResources();
			// Takes the first image on page one; a width of 40 means the original GIF was
			// embedded.
			assertEquals(40, ((PDImageXObject) page.getXObject(page.getXObjectNames().iterator().next())).getWidth());
		}
	}

	@Test
	void loginWindowOpensAndCloses() throws Exception {
		choose("prompt_select_messages", new File(folder(), "data/direct-messages.js"));
		// Offline, the list shows the #needs_login prompt.
		waitUntil(() -> ready("convo-select.html", "$('#needs_login').is(':visible')"));
		// The shells are snapshotted before the click, so the login window can be found as the one
		// new shell.
		List<Shell> before = Arrays.asList(Display.getDefault().getShells());
		js("$('#login_link')[0].click();");
		waitUntil(() -> Display.getDefault().getShells().length > before.size());
		Shell login = Arrays.stream(Display.getDefault().getShells()).filter(shell -> !before.contains(shell)).findFirst().get();
		login.close();
		// close() on the login shell must dispose it.
		assertTrue(login.isDisposed());
		// the wizard goes on: to the options and back to the list, read again
		js("$('input[data-id=111-333]').click(); $('#next_button')[0].click();");
		waitUntil(() -> ready("customize-export.html", "$('#acctname').val() != ''"));
		js("$('a[href=\"convo-select.html\"]')[0].click();");
		// Returning to the list rebuilds it: both conversations and the login prompt again.
		waitUntil(() -> ready("convo-select.html", "$('.convo').length == 2 && $('#needs_login').is(':visible')"));
	}
}
