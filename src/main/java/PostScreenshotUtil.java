/*
 * Turns a link to a post into a picture of it for an export. It fetches the post's page, takes its
 * Open Graph image and saves it as a temporary PNG. Any link or fetch that doesn't fit gives null
 * rather than an error.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Pictures of the posts that messages link to, to show in an export in place of the link.
 */
public class PostScreenshotUtil {
	/**
	 * Used as the timeout of each of the two connections, the page and the picture.
	 */
	private static final int FETCH_TIMEOUT_MILLIS = 10000;

	/**
	 * For a link to a post (https://twitter.com/<user>/status/<id>, or on x.com), fetches the
	 * post's page and its Open Graph picture into a temporary PNG and returns it; the ui's
	 * #oginfo tells meanwhile what is fetched. Any other link, or a post or picture that can't be
	 * fetched, gives null.
	 */
	public static File getImageForPost(String url, BrowserUI ui) {
		if (url == null || !url.matches("https?://(www\\.|mobile\\.)?(twitter|x)\\.com/[^/]+/status/[0-9]+.*")) {
			return null;
		}
		// The URL is escaped because it sits inside a single-quoted script string.
		ui.mainThreadBrowserExec("$('#oginfo').text('Fetching a picture of the post " + StringEscapeUtils.escapeEcmaScript(url) + "');");
		try {
			Document page = Jsoup.connect(url).timeout(FETCH_TIMEOUT_MILLIS).get();
			// abs:content resolves the image address against the page URL. Jsoup returns an empty
			// string when the tag or attribute is missing.
			String imageURL = page.select("meta[property=og:image]").attr("abs:content");
			if (imageURL.length() == 0) {
				return null;
			}
			BufferedImage picture = ImageIO.read(Jsoup.connect(imageURL).ignoreContentType(true).timeout(FETCH_TIMEOUT_MILLIS)
					.execute().bodyStream());
			// ImageIO.read gives null when no installed reader knows the format.
			if (picture == null) {
				return null;
			}
			File pictureFile = File.createTempFile("delete_me", ".png");
			// The PNG is removed when the JVM exits, so callers don't need to delete it.
			pictureFile.deleteOnExit();
			ImageIO.write(picture, "png", pictureFile);
			return pictureFile;
		} catch (IOException notFetched) {
			if (Main.DEBUG) {
				notFetched.printStackTrace();
			}
			return null;
		}
	}
}
