import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * The core of the programs: the app folder under user.home, file copies and links, and the
 * date helpers for Apple's timestamps.
 */
public class PDB {
	/** Seconds from 1970-01-01 to Apple's epoch, 2001-01-01. */
	public static final long APPLE_EPOCH_OFFSET = 978307200L;

	public static final File decipherAppDirFile = new File(System.getProperty("user.home"), ".iphone-tools");
	public static final String decipherAppDir = decipherAppDirFile.getAbsolutePath();

	static {
		decipherAppDirFile.mkdirs();
	}

	public static String getDecipherAppDir() {
		return decipherAppDir;
	}

	/**
	 * A new, unused file name in the app folder: prefix, a number, the extension.
	 */
	public static String uniqueDecipherFile(String prefix, String extension) {
		try {
			return File.createTempFile(prefix, "." + extension, decipherAppDirFile).getAbsolutePath();
		} catch (IOException e) {
			throw new CrashReporter.DiskSpaceException(e);
		}
	}

	public static void copyFile(File src, File dst) throws IOException {
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copyFileStreams(InputStream from, FileOutputStream to) throws IOException {
		IOUtils.copy(from, to);
	}

	public static boolean hardLinkFile(String src, String dst) {
		return hardLinkFile(src, dst, true);
	}

	/**
	 * Links dst to src, or copies src where a link can't be made. True on success.
	 */
	public static boolean hardLinkFile(String src, String dst, boolean replaceExisting) {
		File dstFile = new File(dst);
		if (dstFile.exists()) {
			if (!replaceExisting) {
				return false;
			}
			dstFile.delete();
		}
		try {
			Files.createLink(dstFile.toPath(), new File(src).toPath());
			return true;
		} catch (Exception linkFailed) {
			try {
				copyFile(new File(src), dstFile);
				return true;
			} catch (IOException e) {
				if(Main.DEBUG) e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Apple's timestamps count seconds, milliseconds or (in newer databases) nanoseconds since
	 * 2001; the result is whole seconds since 2001.
	 */
	public static long truncateDateToSeconds(BigDecimal date) {
		if (date == null) {
			return 0;
		}
		long value = Math.abs(date.longValue());
		if (value > 100000000000000L) {
			return date.longValue() / 1000000000L;
		} else if (value > 100000000000L) {
			return date.longValue() / 1000L;
		}
		return date.longValue();
	}

	/**
	 * An Apple timestamp (seconds or nanoseconds since 2001) as Unix seconds.
	 */
	public static long normalizedTimestamp(long appleTime) {
		return truncateDateToSeconds(BigDecimal.valueOf(appleTime)) + APPLE_EPOCH_OFFSET;
	}

	public static Date dateWithAppleEpochSeconds(long seconds) {
		return new Date((seconds + APPLE_EPOCH_OFFSET) * 1000L);
	}

	public static Date dateWithAppleEpochSeconds(BigDecimal date) {
		return dateWithAppleEpochSeconds(truncateDateToSeconds(date));
	}

	public static String lookupToString(Map info, String key) {
		Object o = info.get(key);
		return o == null ? null : o.toString();
	}

	public static long lookupToLong(Map info, String key) {
		Object o = info.get(key);
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		if (o instanceof Date) {
			return ((Date) o).getTime();
		}
		return o == null ? 0 : Long.parseLong(o.toString());
	}

	/*
	 * Stand-in for the vendor's update server, which can't be reached here: there is never an
	 * update.
	 */
	public static void initializeUpdater(String productName, String version) {
		if(Main.DEBUG) System.out.println("No updater for " + productName + " " + version);
	}

	public static void cleanupUpdater() {
	}

	public static void forceUpdaterCheck(boolean showUIIfNoUpdate) {
		if(Main.DEBUG) System.out.println("No update available");
	}
}
