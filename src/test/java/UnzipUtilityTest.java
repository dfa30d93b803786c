/*
 * Exercises UnzipUtility against small zips written into a temp folder. Extraction must recreate
 * entry folders and write file contents, and zipContainsExtension must match by suffix and release
 * the archive after each look. An entry whose path leaves the target must fail with an IOException
 * and write nothing.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnzipUtilityTest {
	@TempDir
	Path tmp;

	private File zip(String... namesAndContents) throws Exception {
		File zip = tmp.resolve("export.zip").toFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// Arguments alternate name and content, so an odd count throws
			// ArrayIndexOutOfBoundsException at i + 1.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zos.putNextEntry(new ZipEntry(namesAndContents[i]));
				zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		return zip;
	}

	@Test
	void extractsEntriesIntoFolders() throws Exception {
		File zip = zip("messages/inbox/a/message_1.json", "{\"x\":1}", "readme.txt", "hi");
		File dest = tmp.resolve("out").toFile();
		UnzipUtility.unzip(zip, dest, false);
		assertEquals("{\"x\":1}", Files.readString(new File(dest, "messages/inbox/a/message_1.json").toPath()));
		// Only message_1.json ends in .json; .iwa matches no entry.
		assertTrue(UnzipUtility.zipContainsExtension(zip.getAbsolutePath(), ".json"));
		assertFalse(UnzipUtility.zipContainsExtension(zip.getAbsolutePath(), ".iwa"));
		// the archive is closed again after each look
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(zip.getCanonicalPath(), fd.getCanonicalPath());
		}
	}

	@Test
	void refusesEntryOutsideTarget() throws Exception {
		// "../escaped.txt" would resolve into tmp itself, one level above the out folder.
		File zip = zip("../escaped.txt", "bad");
		File dest = tmp.resolve("out").toFile();
		Exception e = assertThrows(java.io.IOException.class, () -> UnzipUtility.unzip(zip, dest, false));
		assertTrue(e.getMessage().contains("outside of the target directory"));
		// The refusal must come before any bytes are written outside the target.
		assertFalse(tmp.resolve("escaped.txt").toFile().exists());
	}
}
