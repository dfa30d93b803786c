/*
 * Loads the programs' localized strings once and hands the same bundle to every caller.
 */
import java.util.ResourceBundle;

/**
 * The programs' localized strings: strings.properties beside the classes.
 */
public class Resources {
	private static ResourceBundle bundle;

	public static synchronized ResourceBundle getLocalizedStringsBundle() {
		// The synchronized lazy load means concurrent first calls load the bundle only once. If
		// getBundle throws, the field stays null and the next call tries again.
		if (bundle == null) {
			bundle = ResourceBundle.getBundle("strings");
		}
		return bundle;
	}
}
