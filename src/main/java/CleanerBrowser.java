/*
 * Wraps the Commons IO size wording, so 1536 bytes read "1 KB" and 5,000,000 bytes read "4 MB".
 */
import org.apache.commons.io.FileUtils;

/**
 * The CLEANER product's window. For now only the size wording the other windows borrow.
 */
public class CleanerBrowser {

	/** A byte count in words: "12 KB", "3 MB", rounded down to whole units. */
	public static String byteCountToDisplaySize(long size) {
		return FileUtils.byteCountToDisplaySize(size);
	}
}
