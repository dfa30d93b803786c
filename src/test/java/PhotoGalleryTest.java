/*
 * Builds small backups and damaged folders in a temporary directory and checks the photo gallery
 * window against them. The tests cover camera-roll order and saved metadata, recovery of unnamed
 * files by their contents, audio recovery, and the freeing of thumbnails while scrolling. Each
 * test gets summaries from BackupBrowserTest.load or ScavengerFileFilter and opens a
 * NicePhotoGallery through gallery, which waits for thumbnails and one paint. It then saves
 * through save, which reports the file names in the output folder.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.drew.metadata.exif.ExifSubIFDDirectory;

/** The backup browser's galleries: a backup's camera roll, and files recovered by their contents. */
class PhotoGalleryTest {
	@TempDir
	File tmp;

	/**
	 * A blank image 24 pixels high, of the given width, in the given ImageIO format. Using
	 * different widths gives each file different bytes, and so a different name in unnamedFiles.
	 */
	static byte[] image(String format, int width) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, 24, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	/** The start of an ISO media file: its ftyp box with these brands. */
	static byte[] ftyp(String brands) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DataOutputStream(out).writeInt(8 + brands.length());
		out.write(("ftyp" + brands).getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}

	/** A folder of files named as a backup names them, with no file list (as in a damaged backup). */
	static File unnamedFiles(File folder, byte[]... contents) throws Exception {
		// Each file is named by the SHA-1 hex of its contents and stored in a folder named by the
		// first two hex digits, so identical contents end up as one file.
		for (byte[] c : contents) {
			String id = DigestUtils.sha1Hex(c);
			File f = new File(folder, id.substring(0, 2) + File.separator + id);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), c);
		}
		return folder;
	}

	static ScavengerPhotoSummary find(List<ScavengerSummary> summaries, String title) {
		// Throws NoSuchElementException when no summary has the title, and ClassCastException when
		// the match is not a photo summary.
		return (ScavengerPhotoSummary) summaries.stream().filter(s -> title.equals(s.getTitle())).findFirst().get();
	}

	static ScavengerPhotoSummary recovery(File folder, String title) {
		return find(new ScavengerFileFilter().generateSummaries(null, folder), title);
	}

	/** The summary's gallery window, opened as the backup browser opens it, its thumbnails made and drawn. */
	static NicePhotoGallery gallery(ScavengerPhotoSummary summary, File backup) throws Exception {
		// The backup folder's name serves as the UDID for the trial check.
		NicePhotoGallery g = new NicePhotoGallery(new Shell(Display.getDefault()), summary, null, backup, backup.getName(),
				Registration.isTrialForUDID(backup.getName()));
		assertTrue(g.open());
		// Waits for the thumbnail thread before painting, so the items first in view already have
		// images.
		g.thumbnailMaker.join();
		paint(g);
		return g;
	}

	/** Redraws the gallery and waits until it is painted. */
	static void paint(NicePhotoGallery g) {
		// Drains pending events first, so an earlier redraw cannot satisfy the wait below.
		while (Display.getDefault().readAndDispatch()) {
		}
		boolean[] painted = new boolean[1];
		Listener listener = e -> painted[0] = true;
		g.gallery.addListener(SWT.Paint, listener);
		g.gallery.redraw();
		// Waits up to 5 seconds for a Paint event after the redraw, and spin-waits briefly when no
		// event is queued.
		for (long end = System.currentTimeMillis() + 5000; !painted[0] && System.currentTimeMillis() < end;) {
			if (!Display.getDefault().readAndDispatch()) {
				Thread.onSpinWait();
			}
		}
		g.gallery.removeListener(SWT.Paint, listener);
	}

	/** Saves the files at selections (all when none); the saved files' names. */
	static List<String> save(NicePhotoGallery g, File folder, int... selections) {
		// g.save returns null on success. The listing is sorted because File.list gives no order.
		assertNull(g.save(folder.getPath(), selections));
		return Arrays.stream(folder.list()).sorted().collect(Collectors.toList());
	}

	@Test
	void cameraRollIsNewestFirstAndSavedPhotosGetDateAndPlaceFromPhotosDB() throws Exception {
		byte[] plain = image("jpg", 32);
		TiffOutputSet exif = new TiffOutputSet();
		exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2020:01:02 03:04:05");
		// setGPSInDegrees takes longitude first, so this tags latitude 48.8584 and longitude
		// 2.2945, the order checked at the end.
		exif.setGPSInDegrees(2.2945, 48.8584);
		ByteArrayOutputStream tagged = new ByteArrayOutputStream();
		new ExifRewriter().updateExifMetadataLossless(plain, tagged, exif);
		File photosDB = new File(tmp, "Photos.sqlite");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + photosDB)) {
			c.createStatement().execute("CREATE TABLE ZASSET (ZDIRECTORY, ZFILENAME, ZLATITUDE, ZLONGITUDE, ZDATECREATED)");
			PreparedStatement ps = c.prepareStatement("INSERT INTO ZASSET VALUES (?, ?, ?, ?, ?)");
			// Photos.sqlite gives a place and a creation time only for IMG_0002, whose own file
			// has no EXIF, so saving it must write these in.
			Object[] row = {"DCIM/100APPLE", "IMG_0002.JPG", -33.8568, 151.2153, 600000000.0};
			for (int i = 0; i < row.length; i++) {
				ps.setObject(i + 1, row[i]);
			}
			ps.executeUpdate();
		}
		File backup = new File(tmp, "photos-udid");
		BackupFixture fixture = new BackupFixture(backup, null);
		// The last argument orders the camera roll. 3000, 2000 and 1000 give IMG_0002, IMG_0003
		// and IMG_0001 when the newest comes first.
		fixture.addFile("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", tagged.toByteArray(), 1000);
		fixture.addFile("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0002.JPG", plain, 3000);
		fixture.addFile("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0003.MOV", ftyp("qt  \0\0\0\0qt  "), 2000);
		fixture.addFile("CameraRollDomain", "Media/PhotoData/Photos.sqlite", Files.readAllBytes(photosDB.toPath()));
		fixture.write();

		NicePhotoGallery g = gallery(find(BackupBrowserTest.load(backup, null), "Camera Roll"), backup);
		assertEquals(List.of("IMG_0002.JPG", "IMG_0003.MOV", "IMG_0001.JPG"),
				Arrays.stream(g.gallery.getItems()[0].getItems()).map(GalleryItem::getText).collect(Collectors.toList()));
		File out = new File(tmp, "saved");
		// Selections 0 and 2 are IMG_0002 and IMG_0001, so the movie is not saved. Saved names
		// carry the folder name as a prefix.
		assertEquals(List.of("100APPLE_IMG_0001.JPG", "100APPLE_IMG_0002.JPG"), save(g, out, 0, 2));
		File filled = new File(out, "100APPLE_IMG_0002.JPG");
		// The expected EXIF date is the database value converted by Util.dateFromCocoaSecondsAndTZ
		// and formatted as EXIF writes dates.
		assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(Util.dateFromCocoaSecondsAndTZ(600000000)),
				Util.getExifMetadata(new FileInputStream(filled)).getFirstDirectoryOfType(ExifSubIFDDirectory.class)
						.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL));
		assertArrayEquals(new double[] {-33.8568, 151.2153}, Util.getGPS(filled), 1e-4);
		// IMG_0001 keeps the position from its own EXIF.
		assertArrayEquals(new double[] {48.8584, 2.2945}, Util.getGPS(new File(out, "100APPLE_IMG_0001.JPG")), 1e-4);
	}

	@Test
	void imageNamedWithSeveralDotsIsAnImage() {
		// The file has a dotted folder and a name with two dots, and it must still be seen as a
		// png.
		assertTrue(Util.isValidImage(new File(new File(tmp, "john.doe"), "IMG.1.png").getPath()));
	}

	@Test
	void rawRecoveryFindsFilesByContentsAndSavesThemWithTheirExtensions() throws Exception {
		// Of the five files, the jpg, the png and the mp4 ftyp belong to the image and video
		// summary, the PDF to its own summary, and the plain text to neither.
		File folder = unnamedFiles(new File(tmp, "damaged"), image("jpg", 8), image("png", 8), "%PDF-1.4\n%%EOF\n".getBytes(),
				ftyp("mp42\0\0\0\0mp42isom"), "just some text".getBytes());
		List<String> media = save(gallery(recovery(folder, "Image/Video Recovery"), folder), new File(tmp, "media"));
		assertEquals(List.of("jpg", "mp4", "png"), media.stream().map(FilenameUtils::getExtension).sorted().collect(Collectors.toList()));
		assertEquals(List.of("_PDF1.pdf"), save(gallery(recovery(folder, "PDF Recovery"), folder), new File(tmp, "pdf")));
	}

	@Test
	void rawAudioFindsM4aAndAmrAndSavesTheAmrWithAnMp3() throws Exception {
		ByteArrayOutputStream amr = new ByteArrayOutputStream();
		amr.write("#!AMR\n".getBytes());
		// The AMR stream is a text header followed by fifty 32-byte blocks, each one starting with
		// 0x3C and the rest zero.
		for (int i = 0; i < 50; i++) {
			amr.write(0x3C);
			amr.write(new byte[31]);
		}
		File folder = unnamedFiles(new File(tmp, "audio"), ftyp("M4A \0\0\0\0M4A isom"), amr.toByteArray());
		assertEquals(List.of("mp41.m4a"), save(gallery(recovery(folder, "M4A Audio Recovery (beta)"), folder), new File(tmp, "m4a")));
		File out = new File(tmp, "amr");
		// The AMR summary saves the original file together with an MP3 made from it, and the MP3
		// is checked by its MIME type.
		assertEquals(List.of("amr1.amr", "amr1.mp3"), save(gallery(recovery(folder, "AMR Voicemail Recovery (beta)"), folder), out));
		assertEquals("audio/mpeg", Util.getMimeType(new File(out, "amr1.mp3")));
	}

	@Test
	void scrollingFreesThumbnailsOutOfViewAndRebuildsThoseComingIntoView() throws Exception {
		// Sixty PNGs with widths 20 to 79 hash to sixty distinct files, and they are too many to
		// fit in one view.
		byte[][] pngs = new byte[60][];
		for (int i = 0; i < pngs.length; i++) {
			pngs[i] = image("png", 20 + i);
		}
		File folder = unnamedFiles(new File(tmp, "many"), pngs);
		NicePhotoGallery g = gallery(recovery(folder, "Image/Video Recovery"), folder);
		GalleryItem[] items = g.gallery.getItems()[0].getItems();
		// Only items in view get thumbnails at first, so the first item has an image and the last
		// one does not.
		assertNotNull(items[0].getImage());
		assertNull(items[59].getImage());
		ScrollBar bar = g.gallery.getVerticalBar();
		// Setting the scrollbar position sends no event by itself, so the selection event is fired
		// by hand before repainting.
		bar.setSelection(bar.getMaximum());
		bar.notifyListeners(SWT.Selection, new Event());
		paint(g);
		assertNull(items[0].getImage());
		assertNotNull(items[59].getImage());
	}
}
