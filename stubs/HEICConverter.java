/*
 * Stand-in for the native thumbnail bridges (the Windows shell's thumbnails and the HEIC
 * decoder), which these machines lack. A HEIC picture is handed on to Debian's heif-convert
 * where it is installed and the result scaled down; otherwise no thumbnail is made.
 */
import java.io.File;
import java.util.concurrent.TimeUnit;

import net.coobird.thumbnailator.Thumbnails;

public class HEICConverter {

	/** There is no Windows shell here: no thumbnail. */
	public static boolean nativeWindowsBMPThumb(String src, String dst, int dim) {
		return false;
	}

	/** A JPEG of src at most dim on a side in dst; false when none could be made. The native option is not used. */
	public static boolean nativeHEICtoJPEGThumb(String src, String dst, int dim, boolean option) {
		try {
			File full = File.createTempFile("heic", ".jpg");
			try {
				Process p = new ProcessBuilder("heif-convert", src, full.getAbsolutePath()).redirectErrorStream(true)
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				if (!p.waitFor(30, TimeUnit.SECONDS)) {
					p.destroyForcibly();
					return false;
				}
				if (p.exitValue() != 0 || full.length() == 0) {
					return false;
				}
				Thumbnails.of(full).size(dim, dim).toFile(dst);
				return new File(dst).length() > 0;
			} finally {
				full.delete();
			}
		} catch (Exception noConverter) {
			return false;
		}
	}
}
