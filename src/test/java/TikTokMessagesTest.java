/*
 * Drives the TikTokMessages wizard from start to finish against a user_data.json written into a
 * per-test temp folder, either as a plain file or inside a zip. pick builds the window, waits for
 * the welcome page and starts a background shell that uses xdotool to find this JVM's untitled
 * file dialog and type the path into it. It then clicks the select button and returns the listed
 * chat ids. export ticks chats, passes the options page and looks up the single export folder. The
 * window field links these helpers, so pick must run before js, ready or export, and close
 * disposes the window after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The direct-message export wizard, driven through its pages as a trial user would; the file
 * dialog is answered with xdotool.
 */
class TikTokMessagesTest {
	/**
	 * Written with single quotes for readability, so it becomes JSON only after the replace('\'',
	 * '"') that USER_DATA and the last test apply.
	 */
	static final String PROFILE = "'Profile':{'Profile Information':{'ProfileMap':{'emailAddress':'owner@example.com','userName':'owner_tt'}}}";

	/**
	 * Three chats, each message list newest first; the chat keys end in a colon after the handle,
	 * while the ids the page lists are the bare handles, e.g. "alice_tt". The first test expects
	 * the oldest of alice's four messages to be missing under the trial and the bracketed link to
	 * show as an attachment line.
	 */
	static final String USER_DATA = ("{" + PROFILE + ",'Direct Messages':{'Chat History':{'ChatHistory':{"
			+ "'Chat History with alice_tt:':[{'Date':'2024-03-05 10:04:00','From':'alice_tt','Content':'Hi <3 & more'},"
			+ "{'Date':'2024-03-05 10:03:00','From':'owner_tt','Content':'[https://example.com/page]'},"
			+ "{'Date':'2024-03-05 10:02:00','From':'alice_tt','Content':'Third'},"
			+ "{'Date':'2024-03-05 10:01:00','From':'owner_tt','Content':'Fourth message'}],"
			+ "'Chat History with bob_tt:':[{'Date':'2024-02-01 09:00:00','From':'owner_tt','Content':'Hi Bob'}],"
			+ "'Chat History with carol_tt:':[{'Date':'2024-04-01 08:00:00','From':'carol_tt','Content':'Hello'}]}}}}").replace('\'', '"');

	@TempDir
	Path tmp;

	TikTokMessages window;

	File userData(String json) throws Exception {
		// The file lands in a download subfolder of the temp dir, and writeStringToFile creates
		// that folder; export later searches this same folder for the export.
		File file = tmp.resolve("download/user_data.json").toFile();
		FileUtils.writeStringToFile(file, json, StandardCharsets.UTF_8);
		return file;
	}

	Object js(String script) {
		// Runs the script in the wizard's browser and returns whatever evaluate yields, so callers
		// cast to String, Number or Boolean.
		return window.myBrowser.evaluate(script);
	}

	/** On page, loaded, and condition (a script expression) holds. */
	boolean ready(String page, String condition) {
		String url = window.myBrowser.getUrl();
		// The URL is null before the first page loads, and the jQuery test short-circuits in the
		// script so condition's $ calls never run before jQuery exists.
		return url != null && url.contains(page) && Boolean.TRUE.equals(js("return window.jQuery !== undefined && (" + condition + ");"));
	}

	/**
	 * Opens the window and picks file in the file dialog, typing its path there with xdotool;
	 * the chats listed.
	 */
	String pick(File file) throws Exception {
		window = new TikTokMessages(Display.getDefault());
		FacebookMessagesTest.waitUntil(() -> ready("welcome.html", "!$('#mylicense_button').hasClass('hidden')"));
		// Matches only visible windows of this process whose name is empty, which is how the file
		// dialog is told apart.
		String dialog = "xdotool search --all --onlyvisible --pid " + ProcessHandle.current().pid() + " --name '^$'";
		// The shell waits up to 60 s (--sync) for such a window and takes the last match, focuses
		// it, opens the location field with Ctrl+L and types the path. It then presses Return once
		// a second, at most 30 times, until that window id stops being listed. The process is
		// started, not awaited, so the click below can open the dialog it answers; its output is
		// discarded.
		new ProcessBuilder("sh", "-c", "w=$(timeout 60 " + dialog.replace("search", "search --sync") + " | tail -1); xdotool windowfocus $w key ctrl+l type '"
				+ file + "'; for i in $(seq 30); do " + dialog + " | grep -qx $w || break; sleep 1; xdotool key Return; done").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// This click opens the file dialog that the xdotool process is waiting for.
		js("$('#select_json')[0].click();");
		FacebookMessagesTest.waitUntil(() -> ready("convo-select.html", "$('#loading_note').is(':hidden')"));
		// Joins every listed chat's data-id in page order, so an empty list gives "".
		return (String) js("return $('.convo input').map(function() { return $(this).attr('data-id'); }).get().join(',');");
	}

	/** Ticks the chats, leaves the links unfetched and exports; the export folder beside file. */
	File export(File file, String... chats) throws Exception {
		for (String c : chats) {
			// The id goes unquoted into the selector, so ids must be plain handles such as
			// carol_tt.
			js("$('input[data-id=" + c + "]').click();");
		}
		js("$('#next_button')[0].click();");
		// The #need_code element being visible marks the options page as fully set up.
		FacebookMessagesTest.waitUntil(() -> ready("customize-export.html", "$('#need_code').is(':visible')"));
		assertEquals("owner_tt", js("return $('#acctname').val();"));
		// Clicks the attachments option before export, so links are not fetched.
		js("$('input[data-option=attachments]').click(); $('#exportnextbtn')[0].click();");
		FacebookMessagesTest.waitUntil(() -> ready("done.html", "true"));
		// Only one folder ending in -TikTok-Export can exist because each test gets a fresh temp
		// folder; the assertion catches a second or missing export.
		File[] exports = file.getParentFile().listFiles((dir, name) -> name.endsWith("-TikTok-Export"));
		assertEquals(1, exports.length);
		return exports[0];
	}

	@AfterEach
	void close() {
		// window is null when pick failed before constructing it, so there is nothing to dispose.
		if (window != null) {
			window.myShell.dispose();
		}
	}

	@Test
	void exportsEachChatOfUserDataJson() throws Exception {
		// a chat with no messages is listed too
		File file = userData(USER_DATA.replace("\"Chat History with bob_tt:\"", "\"Chat History with dave_tt:\":[],\"Chat History with bob_tt:\""));
		assertEquals("carol_tt,alice_tt,bob_tt,dave_tt", pick(file));
		File exported = export(file, "carol_tt", "alice_tt", "bob_tt");
		// One PDF per ticked chat; dave_tt is listed but not ticked, so three files.
		assertEquals(3, exported.list().length);
		String alice = FacebookMessagesTest.pdfText(new File(exported, "alice_tt-owner_tt.pdf"));
		// The text with < and & comes through as-is, and the link-only message is printed as an
		// attachment line under the trial banner.
		assertTrue(alice.contains("TRIAL VERSION") && alice.contains("Hi <3 & more") && alice.contains("Attachment [https://example.com/page]"), alice);
		// The oldest of alice's four messages is the one the trial leaves out.
		assertFalse(alice.contains("Fourth message"), alice);
		assertTrue(FacebookMessagesTest.pdfText(new File(exported, "carol_tt-owner_tt.pdf")).contains("Hello"));
	}

	@Test
	void exportsAChatFromAZip() throws Exception {
		File zip = tmp.resolve("tiktok.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("user_data.json"));
			out.write(USER_DATA.getBytes(StandardCharsets.UTF_8));
		}
		// The zip holds the unmodified USER_DATA, so no dave_tt this time.
		assertEquals("carol_tt,alice_tt,bob_tt", pick(zip));
		File exported = export(zip, "bob_tt");
		// Exactly one PDF, named other-then-owner like the folder export.
		assertArrayEquals(new String[] {"bob_tt-owner_tt.pdf"}, exported.list());
		assertTrue(FacebookMessagesTest.pdfText(new File(exported, "bob_tt-owner_tt.pdf")).contains("Hi Bob"));
	}

	@Test
	void userDataWithoutDirectMessagesSaysSo() throws Exception {
		// Without a Direct Messages section no .convo inputs exist, so pick's join gives "".
		assertEquals("", pick(userData(("{" + PROFILE + "}").replace('\'', '"'))));
		assertEquals(Boolean.TRUE, js("return $('#no_convos').is(':visible');"));
	}
}
