/*
 * Extracts zip archives into a directory, refusing any entry whose resolved path would land
 * outside that directory, and can report whether an archive holds a name with a given extension.
 * The string and File overloads of unzip all end in the File-based method. It streams each entry
 * through extractFile and can mark the extracted files for deletion when the JVM exits.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * This utility extracts files and directories of a standard zip file to
 * a destination directory.
 */
public class UnzipUtility {
	private static final boolean DEBUG_UNZIP = true;
    private static final int BUFFER_SIZE = 4096;
    /**
     * Extracts a zip file specified by the zipFilePath to a directory specified by
     * destDirectory (will be created if does not exists)
     */
    public static void unzip(String zipFilePath, String destDirectory, boolean setDeleteOnExit) throws IOException {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            // mkdir creates only the final directory level; the parent of destDirectory must
            // already exist.
            destDir.mkdir();
        }
        unzip(zipFilePath, destDir, setDeleteOnExit);
    }
    public static void unzip(String zipFilePath, File destDir, boolean setDeleteOnExit) throws IOException {
        File singleZipInput = new File(zipFilePath);
        unzip(singleZipInput, destDir, setDeleteOnExit);
    }
    public static void unzip(File archiveFile, File destDir, boolean setDeleteOnExit) throws IOException {
        if (Main.DEBUG) {
        	System.out.println("archiveFile is: " + archiveFile);
        	try {
	        	BasicFileAttributes attr = Files.readAttributes(archiveFile.toPath(), BasicFileAttributes.class);
	            System.out.println("Created "+attr.creationTime());  
	            System.out.println("Modified "+attr.lastModifiedTime());  
	            System.out.println("Size: "+attr.size());  
        	}
        	catch (Throwable t) {
        		t.printStackTrace();
        	}
        }
        // Opened once and closed on every path shown, including the early return and the rethrow
        // after a failed extraction.
        ZipFile zipIn = new ZipFile(archiveFile);
        Enumeration <ZipArchiveEntry> allEntries = zipIn.getEntries();
        while(allEntries.hasMoreElements()) {
            ZipArchiveEntry entry = allEntries.nextElement();
            File newFile = new File(destDir,entry.getName());
            // Checked before anything is written, so an entry such as "../x" stops the whole
            // extraction with an IOException.
            if (!isWithinDirectory(destDir, newFile)) {
                zipIn.close();
                throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
            }
            if (Main.DEBUG) {
            	System.out.println("Extracting: " + entry.getName());
            }
            if(!entry.isDirectory()) 
            {
                InputStream singleEntryIS;
                // Parent directories are created on demand because archives need not list
                // directory entries before their files.
                new File(newFile.getParent()).mkdirs();
                if (setDeleteOnExit) {
                    try {
                        newFile.deleteOnExit();
                    }
                    catch (IllegalStateException shutdownInProgress) {
                        zipIn.close();
                        return;
                    }
                }
                singleEntryIS = zipIn.getInputStream(entry);
                try {
                    extractFile(singleEntryIS,newFile);
                } catch (IOException failed) {
                    zipIn.close();
                    throw failed;
                }
            }
            else 
            {
                newFile.mkdirs();
            }
        }
        zipIn.close();
    }
    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved first. The separator
     * is appended to the base so that, for a base of "/tmp/out", "/tmp/out2/a" is rejected while
     * "/tmp/out/a" is accepted.
     */
    private static boolean isWithinDirectory(File destDir, File candidate) throws IOException {
        String base = new File(destDir, "").getCanonicalPath();
        String path = candidate.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
    /**
     * Extracts a zip entry (file entry)
     */
    private static void extractFile(InputStream zipEntryIn, File filePath) throws IOException {
        // Both the entry stream and the output file are closed by the try-with-resources, even
        // when the copy fails.
        try (zipEntryIn; BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read = 0;
            while ((read = zipEntryIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        }
    }

	/**
	 * Returns true as soon as any entry name ends with extensionWithDot, using a case-sensitive
	 * match. An unreadable or malformed archive, shown by IOException or IllegalArgumentException,
	 * gives false instead of an exception.
	 */
	public static boolean zipContainsExtension(String zipFilePath, String extensionWithDot) {
		try (ZipFile zipIn = new ZipFile(zipFilePath)) {
	        Enumeration<ZipArchiveEntry> allEntries = zipIn.getEntries();
	        while(allEntries.hasMoreElements()) {
	            ZipArchiveEntry entry = allEntries.nextElement();
	            String name = entry.getName();
	            if (Main.DEBUG) {
	            	System.out.println("name in zipfile: " + name);
	            }
	            if (name != null && name.endsWith(extensionWithDot)) {
	    			return true;
	            }
	        }
		}
		catch (IOException e) {
			return false;
		}
		catch (IllegalArgumentException iae) {
			return false;
		}
		return false;
	}

}
