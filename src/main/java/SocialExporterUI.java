/*
 * Base of the wizard windows, built on BrowserUI, that handle a social network's data download.
 * populateExistingExportChoices looks for earlier downloads in the Downloads folder and in the
 * last save folder, and hands them all to the page's script in a single call, so the page can
 * offer them as choices.
 */
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.widgets.Display;

/**
 * A wizard window for a social network's data download, with what its kinds share.
 */
public abstract class SocialExporterUI extends BrowserUI {

	public SocialExporterUI(Display display) {
		super(display);
	}

	/**
	 * Offers on the page the downloads already on disk: zips and folders in Downloads, or in the
	 * last folder chosen, whose names start as the service names its downloads. Each goes to
	 * the page's addExistingExport(name, link), the link being ddselect://decipher/ and the
	 * URL-encoded absolute path.
	 */
	public void populateExistingExportChoices() {
		// Any kind other than Instagram looks for the "facebook-" prefix.
		String prefix = Kind.softwareKind == Kind.SoftwareKind.INSTAGRAM ? "instagram-" : "facebook-";
		// A TreeSet scans a folder only once when Downloads and the save folder are the same path,
		// and visits the folders in path order.
		TreeSet<File> folders = new TreeSet<File>();
		folders.add(new File(System.getProperty("user.home"), "Downloads"));
		File saveLocation = new File((String) Preferences.getPreferenceItem(Preferences.SAVE_LOCATION, ""));
		if (saveLocation.isDirectory()) {
			folders.add(saveLocation.getAbsoluteFile());
		}
		StringBuilder sb = new StringBuilder();
		for (File folder : folders) {
			File[] children = folder.listFiles();
			// listFiles returns null for a missing or unreadable folder, which is skipped.
			if (children == null) {
				continue;
			}
			Arrays.sort(children);
			for (File child : children) {
				String name = child.getName();
				// The match ignores case, so "Instagram-x.ZIP" also counts; a directory counts
				// whatever its ending.
				if (name.toLowerCase().startsWith(prefix) && (child.isDirectory() || name.toLowerCase().endsWith(".zip"))) {
					sb.append("addExistingExport('");
					sb.append(StringEscapeUtils.escapeEcmaScript(name));
					sb.append("','ddselect://decipher/");
					// The path is URL-encoded first, so for example a space becomes "+", and is
					// then escaped for the script's single-quoted string.
					sb.append(StringEscapeUtils.escapeEcmaScript(URLEncoder.encode(child.getAbsolutePath(), StandardCharsets.UTF_8)));
					sb.append("');");
				}
			}
		}
		if (Main.DEBUG) {
			System.out.println("existing exports: " + sb);
		}
		// Every found download goes to the page as one script; with none found the script is
		// empty.
		mainThreadBrowserExec(sb);
	}
}
