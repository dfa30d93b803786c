/*
 * Helpers for the exporters of downloaded social-network data. decodeFromUtf8 repairs text whose
 * UTF-8 bytes were stored as separate characters. gsonParseObject and gsonParseArray use
 * gsonParseValue to turn a streaming Gson reader into nested TreeMaps and LinkedLists.
 * processOGTags uses jsoup and Thumbnailator to fetch a linked page and its picture, writes the
 * thumbnail to a temporary PNG and appends an atchpreview element to the caller's XML; the static
 * _didPostOGCrash flag is shared by all of its calls. ExportOptionsSelection is a function the
 * options page calls; it keeps each choice in a field for the exporter's getters and saves the
 * date bounds in Preferences, and initializeDateRangeFromPrefs sends those bounds back to the
 * page.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import com.google.gson.stream.JsonReader;

/**
 * Helpers shared by the exporters of social-network data downloads: the export options page,
 * text repair, JSON reading and link previews.
 */
public class ThirdPartyExportUtil {
	/** Set once a failed link preview was reported, so it is reported only once. */
	public static boolean _didPostOGCrash = false;

	/**
	 * Used for both the page fetch and the picture fetch in processOGTags, so a single preview can
	 * take up to about twenty seconds.
	 */
	private static final int FETCH_TIMEOUT_MILLIS = 10000;

	/**
	 * Downloads write text as UTF-8 bytes escaped one by one (é as the two characters C3 A9). A string
	 * whose characters are all bytes and form valid UTF-8 is decoded; any other is returned as
	 * it is.
	 */
	public static String decodeFromUtf8(String s) {
		// Null is returned as null, so callers can pass optional JSON fields straight through.
		if (s == null) {
			return null;
		}
		for (int i = 0; i < s.length(); i++) {
			// A character above 0xFF cannot be a single byte, so the string already holds real
			// Unicode and must not be decoded a second time.
			if (s.charAt(i) > 0xFF) {
				return s;
			}
		}
		try {
			// ISO_8859_1 maps each character 0x00–0xFF to exactly one byte. The two characters C3
			// A9 become the bytes C3 A9 and decode to é. A lone character E9 is not valid UTF-8,
			// so the decoder, which reports malformed input by default, throws and the string is
			// returned unchanged.
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(s.getBytes(StandardCharsets.ISO_8859_1))).toString();
		} catch (CharacterCodingException notUTF8) {
			return s;
		}
	}

	/**
	 * Reads one JSON object: objects become TreeMaps, arrays LinkedLists, strings Strings,
	 * numbers Longs (or Doubles), true/false Booleans and null null.
	 */
	public static TreeMap<String, Object> gsonParseObject(JsonReader reader) throws IOException {
		// A TreeMap keeps keys sorted, and a duplicate key keeps only the last value read.
		TreeMap<String, Object> retVal = new TreeMap<String, Object>();
		// Throws IllegalStateException when the next token is not an object; the caller must have
		// positioned the reader there.
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			retVal.put(key, gsonParseValue(reader));
		}
		reader.endObject();
		return retVal;
	}

	/** Reads one JSON array, its elements as gsonParseObject reads values. */
	public static LinkedList<Object> gsonParseArray(JsonReader reader) throws IOException {
		LinkedList<Object> retVal = new LinkedList<Object>();
		reader.beginArray();
		while (reader.hasNext()) {
			retVal.add(gsonParseValue(reader));
		}
		reader.endArray();
		return retVal;
	}

	private static Object gsonParseValue(JsonReader reader) throws IOException {
		// peek only inspects the next token; each branch below then consumes exactly one complete
		// value, recursing for objects and arrays.
		switch (reader.peek()) {
			case BEGIN_OBJECT:
				return gsonParseObject(reader);
			case BEGIN_ARRAY:
				return gsonParseArray(reader);
			case BOOLEAN:
				return reader.nextBoolean();
			case NULL:
				reader.nextNull();
				return null;
			case NUMBER:
				// nextString gives the number's literal text, so the type is chosen here: "42"
				// becomes Long 42, while "4.5", "1e3" or 9223372036854775808 (one past
				// Long.MAX_VALUE) fail Long.valueOf and become Doubles.
				String number = reader.nextString();
				try {
					return Long.valueOf(number);
				} catch (NumberFormatException notALong) {
					return Double.valueOf(number);
				}
			default:
				// Reached for STRING tokens.
				return reader.nextString();
		}
	}

	/**
	 * Fetches the page at url and, when its Open Graph tags name a picture, appends it as an
	 * attachment preview (thumbnail and og:title) to xml. A page or picture that can't be
	 * fetched adds nothing.
	 */
	public static void processOGTags(StringBuilder xml, String url) throws IOException {
		String title;
		BufferedImage thumbnail;
		try {
			// jsoup throws an IOException for an unreachable page or an HTTP error status, which
			// the first catch below turns into "no preview".
			Document page = Jsoup.connect(url).timeout(FETCH_TIMEOUT_MILLIS).get();
			// abs:content resolves a relative image path against the page URL. The result is an
			// empty string, never null, when the tag is missing.
			String imageURL = page.select("meta[property=og:image]").attr("abs:content");
			if (imageURL.length() == 0) {
				return;
			}
			// An empty string when the page has no og:title, so the title element is left out
			// further down.
			title = page.select("meta[property=og:title]").attr("content");
			// ignoreContentType is needed because jsoup otherwise refuses non-HTML responses such
			// as images. The picture is scaled to fit within 500×500 pixels, keeping its aspect
			// ratio.
			thumbnail = Thumbnails.of(Jsoup.connect(imageURL).ignoreContentType(true).timeout(FETCH_TIMEOUT_MILLIS)
					.execute().bodyStream()).size(500, 500).asBufferedImage();
		} catch (IOException notFetched) {
			// Failed fetches such as dead links or being offline are common, so they are only
			// printed in debug builds.
			if (Main.DEBUG) {
				notFetched.printStackTrace();
			}
			return;
		} catch (Exception e) {
			// Any other failure, such as an image that cannot be decoded, is sent as a crash
			// report at most once per run and only in debug builds.
			if (Main.DEBUG && !_didPostOGCrash) {
				_didPostOGCrash = true;
				Util.postCrashReport(e, true);
			}
			return;
		}
		// From here on an IOException goes to the caller instead of being skipped. The file must
		// outlive this method because the XML points at it by file URI; it is deleted when the JVM
		// exits.
		File thumbFile = File.createTempFile("delete_me", ".png");
		thumbFile.deleteOnExit();
		ImageIO.write(thumbnail, "png", thumbFile);
		xml.append("<atchpreview><thumbpath>");
		xml.append(Util.quoteXMLText(thumbFile.toURI().toString()));
		xml.append("</thumbpath><highres/>");
		// title was set in the try block before the thumbnail, so it is non-null here.
		if (title.length() > 0) {
			xml.append("<atchtitle>");
			xml.append(Util.quoteXMLText(title));
			xml.append("</atchtitle>");
		}
		xml.append("</atchpreview>");
	}

	/**
	 * GIF-service links carry long tracking queries; their display form drops the query. Other
	 * links are returned as they are.
	 */
	public static String shortenGiphyLink(String url) {
		if (url.contains("giphy.com/") && url.indexOf('?') > 0) {
			return url.substring(0, url.indexOf('?'));
		}
		return url;
	}

	/**
	 * The picture address of a post link (https://www.instagram.com/p/<id>/...), or null for
	 * other links.
	 */
	public static String getIGMediaURL(String postUrl) {
		String prefix = "https://www.instagram.com/p/";
		if (!postUrl.startsWith(prefix)) {
			return null;
		}
		// The id ends at the first '/', '?' or '#'. For example, .../p/ABC123/?igshid=x gives
		// ABC123 and .../p/ABC123/media/?size=l; a bare prefix leaves an empty id and returns
		// null.
		String id = postUrl.substring(prefix.length()).split("[/?#]")[0];
		if (id.length() == 0) {
			return null;
		}
		return prefix + id + "/media/?size=l";
	}

	/**
	 * The export options page's choices, sent by the page as updateExportOption(option,
	 * value): the check boxes (twocol, skipdatetime, inksave, daterange, onlycalls, reactions,
	 * ogimages, attachments) with true or false, papersize with a PDFPaperSize name and
	 * datestart and dateend with yyyy-mm-dd dates (empty for no bound). The dates are
	 * remembered in the preferences.
	 */
	public static class ExportOptionsSelection extends BrowserFunction {
		private boolean twoColumns;
		private boolean skipDatetimeRepeat;
		private boolean inkSave;
		private boolean useDateRange;
		private boolean onlyCalls;
		private boolean showReactionMessages;
		private boolean getOGImages;
		private boolean showAttachments;
		/**
		 * Long.MIN_VALUE and Long.MAX_VALUE stand for no lower and no upper bound. The end bound
		 * is the last millisecond of the chosen day.
		 */
		private long dateStartMillis;
		private long dateEndMillis;
		private Splitter.PDFPaperSize paperSize;

		/**
		 * name is the JavaScript function the page calls, updateExportOption. reset sets the
		 * starting choices so that an untouched page gives the defaults.
		 */
		public ExportOptionsSelection(Browser browser, String name) {
			super(browser, name);
			reset();
		}

		/** Back to the choices the options page starts with. */
		public void reset() {
			twoColumns = false;
			skipDatetimeRepeat = false;
			inkSave = false;
			useDateRange = false;
			onlyCalls = false;
			// Reactions and attachments start switched on; every other check box starts off.
			showReactionMessages = true;
			getOGImages = false;
			showAttachments = true;
			dateStartMillis = Long.MIN_VALUE;
			dateEndMillis = Long.MAX_VALUE;
			paperSize = Splitter.PDFPaperSize.LETTER;
		}

		/** {@inheritDoc} */
		@Override
		public Object function(Object[] arguments) {
			// The page always sends two arguments: the option name, then a Boolean for check boxes
			// or a String for papersize and the dates.
			String option = (String) arguments[0];
			Object value = arguments[1];
			// Boolean.TRUE.equals treats null or any non-Boolean value as false instead of
			// throwing.
			boolean on = Boolean.TRUE.equals(value);
			if (Main.DEBUG) {
				System.out.println("export option " + option + " = " + value);
			}
			try {
				switch (option) {
					case "twocol":
						twoColumns = on;
						break;
					case "skipdatetime":
						skipDatetimeRepeat = on;
						break;
					case "inksave":
						inkSave = on;
						break;
					case "daterange":
						useDateRange = on;
						break;
					case "onlycalls":
						onlyCalls = on;
						break;
					case "reactions":
						showReactionMessages = on;
						break;
					case "ogimages":
						getOGImages = on;
						break;
					case "attachments":
						showAttachments = on;
						break;
					case "papersize":
						// valueOf throws IllegalArgumentException for a name that is not a
						// PDFPaperSize constant; it is not caught here.
						paperSize = Splitter.PDFPaperSize.valueOf((String) value);
						break;
					case "datestart":
						// SimpleDateFormat parses in the default time zone, so the start is local
						// midnight of the chosen day. An empty or null value removes the bound.
						dateStartMillis = value == null || value.toString().length() == 0 ? Long.MIN_VALUE
								: new SimpleDateFormat("yyyy-MM-dd").parse(value.toString()).getTime();
						Preferences.setPreferenceItem(Preferences.DATE_RANGE_START, dateStartMillis);
						break;
					case "dateend":
						// the whole end day is in the range
						dateEndMillis = value == null || value.toString().length() == 0 ? Long.MAX_VALUE
								: new SimpleDateFormat("yyyy-MM-dd").parse(value.toString()).getTime() + 24L * 60 * 60 * 1000 - 1;
						// Adding 24·60·60·1000 − 1 = 86,399,999 ms moves local midnight to
						// 23:59:59.999 of the same day. Formatting that stored value with
						// yyyy-MM-dd gives the same day back, so restoring from preferences is
						// stable.
						Preferences.setPreferenceItem(Preferences.DATE_RANGE_END, dateEndMillis);
						break;
					default:
						if (Main.DEBUG) {
							System.out.println("unknown export option " + option);
						}
				}
			} catch (ParseException badDate) {
				// function cannot throw a checked exception, so a malformed date is rethrown
				// unchecked.
				throw new RuntimeException(badDate);
			}
			// The page expects no result.
			return null;
		}

		/**
		 * Puts the remembered date range into the options page's date fields, whose change
		 * handlers send it back through updateExportOption.
		 */
		public static void initializeDateRangeFromPrefs(BrowserUI ui) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			StringBuilder sb = new StringBuilder();
			Long start = (Long) Preferences.getPreferenceItem(Preferences.DATE_RANGE_START, Long.MIN_VALUE);
			if (start != Long.MIN_VALUE) {
				// Calling .change() runs the field's change handler, which calls
				// updateExportOption. That refills the fields above and saves the preference
				// again. DateFormat.format accepts the Long as epoch milliseconds.
				sb.append("$('#datestart').val('" + format.format(start) + "').change();");
			}
			Long end = (Long) Preferences.getPreferenceItem(Preferences.DATE_RANGE_END, Long.MAX_VALUE);
			if (end != Long.MAX_VALUE) {
				sb.append("$('#dateend').val('" + format.format(end) + "').change();");
			}
			// The browser script must run on the UI thread, so it goes through
			// mainThreadBrowserExec. Nothing is sent to the page when no bounds were saved.
			ui.mainThreadBrowserExec(sb);
		}

		public boolean getShouldExportTwoColumns() {
			return twoColumns;
		}

		public boolean getShouldSkipDatetimeRepeat() {
			return skipDatetimeRepeat;
		}

		public boolean getShouldExportInkSave() {
			return inkSave;
		}

		public boolean getShouldUseDateRange() {
			return useDateRange;
		}

		public boolean getShouldExportOnlyCalls() {
			return onlyCalls;
		}

		public boolean getShouldShowReactionMessages() {
			return showReactionMessages;
		}

		public boolean getShouldGetOGImages() {
			return getOGImages;
		}

		public boolean getShouldShowAttachments() {
			return showAttachments;
		}

		public long getDateStartMillis() {
			return dateStartMillis;
		}

		public long getDateEndMillis() {
			return dateEndMillis;
		}

		public Splitter.PDFPaperSize getPDFPaperSize() {
			return paperSize;
		}
	}
}
