/*
 * Drives the FacebookMessages window end to end: it builds a data download on disk or in zips,
 * feeds its path into the embedded browser and steps through the wizard's pages with jQuery
 * scripts. Each page change is awaited with waitUntil, which pumps the SWT event loop until ready
 * sees the expected page URL and a script condition holds. choose opens the window and hands the
 * path over, and listConversations and export build on it, so every test starts with a fresh
 * window that close disposes afterwards. Assertions read field values from the pages and text from
 * the exported PDFs.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The message-export wizard, driven through its pages as a trial user would. */
class FacebookMessagesTest {
	static final long T0 = 1704196800000L, DAY = 86400000L; // 2024-01-02 12:00 UTC

	@TempDir
	Path tmp;

	FacebookMessages window;

	/** A data download: profile, three conversations (text, Cyrillic text, a photo, a reaction, a call). */
	static Map<String, byte[]> download() throws Exception {
		// Insertion order matters because zip slices these entries by position; the messages
		// inside each conversation are listed newest first.
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		// The Cyrillic word is stored as its UTF-8 bytes, each widened to one char, and json then
		// encodes those chars as UTF-8 again; the export test expects the original word in the
		// PDF, so the reader must undo this. The reaction's escaped code points are read the same
		// way and must come out as a heart. Of Alice's five messages, the date range drops the
		// oldest, and the three-message trial limit then drops 'Fourth in range'.
		files.put("messages/inbox/alice_1/message_1.json", json("{'participants':[{'name':'Alice Smith'},{'name':'Owner Name'}],'title':'Alice Smith','messages':["
				+ msg("Alice Smith", T0 + 3 * DAY, "'content':'Newest hello " + new String("Привет".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + "'") + ","
				+ msg("Owner Name", T0 + 2 * DAY, "'photos':[{'uri':'messages/inbox/alice_1/photos/p.png'}]") + ","
				+ msg("Alice Smith", T0 + DAY, "'content':'Nice picture https://example.com/p','reactions':[{'reaction':'\\u00e2\\u009d\\u00a4','actor':'Owner Name'}]") + ","
				+ msg("Owner Name", T0 + DAY - 1000, "'content':'Fourth in range'") + ","
				+ msg("Owner Name", T0 - 30 * DAY, "'content':'Old message'") + "]}"));
		// The call message carries call_duration 65, which the call-history test expects to see as
		// 0:01:05.
		files.put("messages/inbox/bob_2/message_1.json", json("{'participants':[{'name':'Bob Jones'},{'name':'Owner Name'}],'title':'Bob Jones','messages':["
				+ msg("Bob Jones", T0 + DAY, "'content':'Bob called','type':'Call','call_duration':65") + ","
				+ msg("Owner Name", T0, "'content':'Hi Bob'") + "]}"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		files.put("messages/inbox/alice_1/photos/p.png", png.toByteArray());
		// Carol's conversation has a single participant and lies before the export date range.
		files.put("messages/inbox/carol_3/message_1.json", json("{'participants':[{'name':'Carol'}],'title':'Carol','messages':["
				+ msg("Carol", T0 - 5 * DAY, "'content':'Hi from Carol'") + "]}"));
		// The name and email here are what the options page must show for both the folder and the
		// split zips.
		files.put("profile_information/profile_information.json", json("{'profile_v2':{'name':{'full_name':'Owner Name'},"
				+ "'emails':{'emails':['owner@example.com']},'registration_timestamp':1262304000}}"));
		return files;
	}

	static String msg(String sender, long millis, String rest) {
		return "{'sender_name':'" + sender + "','timestamp_ms':" + millis + "," + rest + "}";
	}

	/**
	 * Lets the JSON above be written with single quotes; an apostrophe inside content would also
	 * become a double quote, so the fixtures contain none.
	 */
	static byte[] json(String s) {
		return s.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Always writes under the same facebook-owner root and creates the parent folders of each
	 * entry path.
	 */
	File folder(Map<String, byte[]> files) throws Exception {
		File root = tmp.resolve("facebook-owner").toFile();
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			FileUtils.writeByteArrayToFile(new File(root, e.getKey()), e.getValue());
		}
		return root;
	}

	/** Zips the files from index from up to index to, in their order. */
	File zip(String name, Map<String, byte[]> files, int from, int to) throws Exception {
		File zip = tmp.resolve(name).toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			int i = 0;
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				// The range is half-open: with the five download entries, 0..3 packs the Alice and
				// Bob JSON and the photo, and 3..5 packs Carol and the profile.
				if (i >= from && i < to) {
					out.putNextEntry(new ZipEntry(e.getKey()));
					out.write(e.getValue());
				}
				i++;
			}
		}
		return zip;
	}

	/**
	 * Runs on the UI thread and pumps its events while polling, because the browser only advances
	 * when the display dispatches; when nothing is queued it sleeps 20 ms. It fails the test once
	 * 60 seconds have passed.
	 */
	static void waitUntil(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		Display display = Display.getDefault();
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}

	/**
	 * Browser.evaluate runs the script as a function body, so a script must return a value to get
	 * one back; results arrive as Boolean, Double, String or null.
	 */
	Object js(String script) {
		return window.myBrowser.evaluate(script);
	}

	/**
	 * A null URL before the first page loads counts as not being on the page.
	 */
	boolean onPage(String page) {
		String url = window.myBrowser.getUrl();
		return url != null && url.contains(page);
	}

	/** On page, loaded, and condition (a script expression) holds. */
	boolean ready(String page, String condition) {
		// jQuery is checked first because the page's own scripts may not have loaded yet;
		// Boolean.TRUE.equals also treats a null or non-boolean result as not ready.
		return onPage(page) && Boolean.TRUE.equals(js("return window.jQuery !== undefined && (" + condition + ");"));
	}

	/** Opens the window and picks path as from the list of downloads found on the computer. */
	void choose(File path) throws Exception {
		window = new FacebookMessages(Display.getDefault());
		waitUntil(() -> ready("welcome.html", "!$('#mylicense_button').hasClass('hidden')"));
		LocationEvent pick = new LocationEvent(window.myBrowser);
		// The path is URL-encoded so that separators and spaces stay inside one location, and
		// changing handles the event as if the page had navigated there.
		pick.location = "ddselect://decipher/" + URLEncoder.encode(path.getAbsolutePath(), StandardCharsets.UTF_8);
		window.changing(pick);
	}

	void listConversations(File path) throws Exception {
		choose(path);
		waitUntil(() -> ready("convo-select.html", "$('#loading_note').is(':hidden')"));
	}

	/** Ticks the conversations, then the options (scripts on the options page), then exports. */
	File export(File path, String options, String... conversations) throws Exception {
		listConversations(path);
		for (String c : conversations) {
			// Each name is the data-id of a conversation checkbox, which the tests pass as the
			// inbox folder name.
			js("$('input[data-id=" + c + "]').click();");
		}
		js("$('#next_button')[0].click();");
		waitUntil(() -> ready("customize-export.html", "!$('#exportnextbtn').hasClass('disabled')"));
		// options is placed before the click, so it must end with a semicolon or be empty.
		js(options + "$('#exportnextbtn')[0].click();");
		waitUntil(() -> onPage("done.html"));
		// The export folder is created inside the chosen download folder, so this lookup only
		// works for folder downloads, and exactly one must exist.
		File[] exports = path.listFiles((dir, name) -> name.endsWith("-DME-Export"));
		assertEquals(1, exports.length);
		return exports[0];
	}

	static String pdfText(File pdf) throws Exception {
		try (PDDocument document = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(document);
		}
	}

	@AfterEach
	void close() {
		// window stays null if a test failed before choose opened it.
		if (window != null) {
			window.myShell.dispose();
		}
	}

	@Test
	void recognisesOwnerAndConversationsInFolderAndSplitZips() throws Exception {
		Map<String, byte[]> files = download();
		File folder = folder(files), firstPart = zip("facebook-owner-2024-01-02-1.zip", files, 0, 3);
		zip("facebook-owner-2024-01-02-2.zip", files, 3, 5);
		// The first zip part holds neither the profile nor Carol, so finding both shows that the
		// matching second part is read as well.
		for (File download : new File[] {folder, firstPart}) {
			listConversations(download);
			assertEquals("Alice Smith,Bob Jones,Carol", js("return $('.convo .title').map(function() { return $(this).text().trim(); }).get().join(',');"));
			js("$('#next_button')[0].click();");
			waitUntil(() -> ready("customize-export.html", "$('#acctname').val() != ''"));
			assertEquals("Owner Name", js("return $('#acctname').val();"));
			assertEquals("owner@example.com", js("return $('#acctemail').val();"));
			// Disposes this window so that the next iteration opens a fresh one.
			close();
		}
	}

	@Test
	void exportsTwoConversationsInDateRangeWithTrialLimit() throws Exception {
		File download = folder(download());
		File exported = export(download, "updateExportOption('daterange', true); $('#datestart').val('2024-01-01').change(); $('#dateend').val('2024-01-10').change();",
				"alice_1", "bob_2");
		// The three entries are the two PDFs plus alice_1-attachments, where the photo is stored
		// renamed as p1.png.
		assertEquals(3, exported.list().length);
		assertTrue(new File(exported, "alice_1-attachments/p1.png").exists());
		String alice = pdfText(new File(exported, "alice_1.pdf"));
		assertTrue(alice.contains("TRIAL VERSION") && alice.contains("Newest hello") && alice.contains("Nice picture https://example.com/p"), alice);
		// characters that Helvetica lacks print in a system font that has them
		assertTrue(alice.contains("Привет") && alice.contains("❤"), alice);
		assertTrue(alice.contains("only shows the most recent three messages"), alice);
		assertFalse(alice.contains("Fourth in range") || alice.contains("Old message"), alice);
		assertTrue(pdfText(new File(exported, "bob_2.pdf")).contains("Hi Bob"));
	}

	@Test
	void exportsOnlyTheCallHistory() throws Exception {
		File download = folder(download());
		// Only Bob's call should survive the onlycalls option, with its 65 seconds shown as hours,
		// minutes and seconds.
		String bob = pdfText(new File(export(download, "$('input[data-option=onlycalls]').click();", "bob_2"), "bob_2.pdf"));
		assertTrue(bob.contains("Call history") && bob.contains("Bob called") && bob.contains("Duration: 0:01:05"), bob);
		assertFalse(bob.contains("Hi Bob"), bob);
	}

	@Test
	void zipWithoutJSONShowsDownloadInstructions() throws Exception {
		// A zip holding only an HTML file has no message JSON, and the wizard answers it with the
		// instructions page flagged htmlexport.
		Map<String, byte[]> html = new LinkedHashMap<String, byte[]>();
		html.put("index.html", "<html></html>".getBytes(StandardCharsets.UTF_8));
		choose(zip("facebook-owner.zip", html, 0, 1));
		waitUntil(() -> ready("download-instructions.html?htmlexport=", "$('#htmlexport').is(':visible')"));
	}
}
