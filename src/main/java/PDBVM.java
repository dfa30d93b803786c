import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The voicemail side of PDB. So far: AMR recordings turned into MP3 by Debian's ffmpeg.
 */
public class PDBVM {

	/**
	 * Writes the AMR file from as an MP3 file to, tagged with title and artist, and with album,
	 * year and comment where they are not empty. Throws IOException when ffmpeg is missing or
	 * fails.
	 */
	public static void copyAmrToMp3(String from, String to, String title, String artist, String album, String year, String comment)
			throws IOException {
		List<String> cmd = new ArrayList<String>(List.of("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-i", from));
		String[][] tags = {{"title", title}, {"artist", artist}, {"album", album}, {"date", year}, {"comment", comment}};
		for (String[] tag : tags) {
			if (tag[1] != null && tag[1].length() > 0) {
				cmd.add("-metadata");
				cmd.add(tag[0] + "=" + tag[1]);
			}
		}
		cmd.add(to);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (p.waitFor() != 0) {
				throw new IOException("ffmpeg could not convert " + from + ": " + output);
			}
		} catch (InterruptedException e) {
			p.destroy();
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Stopped converting " + from);
		}
		if(Main.DEBUG) System.out.println("Converted " + from + " to " + to);
	}

	/**
	 * A voicemail of the store (vm.sqlite): date in Unix seconds, duration in seconds, the
	 * transcript as message, trashed_date above 0 when deleted on the phone.
	 */
	public static class VMMessage extends PDB.Message {
		public long duration;
		public long trashed_date;
		/** The recording as the store names it. */
		protected String audio;

		public void setAudio(String storedPath) {
			audio = storedPath;
		}
	}
}
