/*
 * Scans every file under a backup folder, detects its MIME type, and turns each file that passes
 * an optional RawPhotoGalleryFilter into a ManifestDB record added to the inherited photoFiles
 * list. filterSortAndPrepare loads the Tika config, builds a reverse name map from the identifying
 * MBDB, counts files for the progress callback if one is given, then streams the folder once. Each
 * kept file is named by media kind or by the filter's suggested name, plus a running number and a
 * Tika-derived extension. The nested filters pick JPEG/MP4, PDF, iWork zip, or WhatsApp-profile
 * JPEG files. After a completed scan, isSorted makes later calls return without rescanning.
 */
import com.drew.metadata.Metadata;
import com.drew.metadata.jfif.JfifDirectory;
import com.drew.metadata.jpeg.JpegDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AccessDeniedException;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.io.FileUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;

/**
 * Simple utility class to help dump out any unencrypted photos files found in a backup.
 */
public class RawPhotoGallerySummary extends  PhotoGallerySummary {
    File backupFolder;

    /**
     * Contract for choosing files: shouldIncludeFile is only called with a non-null detected type.
     * getTitle replaces the summary title. getSuggestedFilename is the record name prefix for
     * types that are neither image nor video.
     */
    interface RawPhotoGalleryFilter {
        boolean shouldIncludeFile(File f, String type);
        String getTitle();
        String getSuggestedFilename();
    }

    /** Dump out WhatsApp medias */
    static class WhatsAppRawFilter implements RawPhotoGalleryFilter {
        public boolean shouldIncludeFile(File f, String type) {
            // The caller has already checked the type for null, so equals is safe here.
            return (type.equals("image/jpeg") || type.equals("video/mp4"));
        }
        public String getTitle() { return "JPG/MP4 Recovery"; }
        public String getSuggestedFilename() { return "WA_rec"; }
    }

    /** Dump out PDF files */
    static class PDFRawFilter implements RawPhotoGalleryFilter {
        public boolean shouldIncludeFile(File f, String type) {
            return type != null && type.equals("application/pdf");
        }
        public String getTitle() { return "PDF Recovery"; }
        public String getSuggestedFilename() { return "PDF"; }
    }

    /** Search for iWork files */
    static class iWorkRawFilter implements RawPhotoGalleryFilter {
        /**
         * Matches zip files that hold at least one entry ending in ".iwa". An
         * IllegalArgumentException from the zip check counts as no match rather than stopping the
         * scan.
         */
        public boolean shouldIncludeFile(File f, String type) {
            if (type!= null && type.equals("application/zip")) {
                try {
                    return UnzipUtility.zipContainsExtension(f.getAbsolutePath(), ".iwa");
                } catch (IllegalArgumentException malformedZIP) {
                    return false; //Malformed ZIP; skip it
                }
            } else {
                return false;
            }
        }
        public String getTitle() { return "iWork Recovery (Pages/Keynote/Numbers)"; }
        public String getSuggestedFilename() { return "iWork"; }
    }

    /** Dump out JPGs that seem to come from WA. It's a heuristic. */
    static class WhatsAppBetterRawFilter implements RawPhotoGalleryFilter {
        /**
         * Any failure inside, such as an unreadable file, a missing JFIF directory or an absent
         * tag, falls into the catch and yields false.
         */
        public boolean shouldIncludeFile(File f, String type) {
            try {
                if (!type.equals("image/jpeg")) {
                    return false;
                }

                //Does the metadata match the profile that WhatsApp uses for posted images?
                Metadata exifmd;
                try (FileInputStream fis = new FileInputStream(f)) {
                    exifmd = Util.getExifMetadata(fis);
                }

                JfifDirectory directory = exifmd.getFirstDirectoryOfType(JfifDirectory.class);

                //Resolution 1x1 with no density units
                boolean keep = directory.getInt(JfifDirectory.TAG_RESX)==1 &&
                        directory.getInt(JfifDirectory.TAG_RESY)==1 &&
                        directory.getInt(JfifDirectory.TAG_UNITS)==0;

                if (keep) {
                    JpegDirectory jdir = exifmd.getFirstDirectoryOfType(JpegDirectory.class);
                    if (jdir != null) {
                        // Keeps the file only if the JPEG directory's compression type tag equals
                        // 2. A file with no JPEG directory is dropped.
                        keep = jdir.getInt(JpegDirectory.TAG_COMPRESSION_TYPE)==2;
                    } else {
                        keep = false;
                    }
                }

                return keep;
            } catch (Exception e) {
                return false;
            }
        }
        public String getTitle() { return "WhatsApp-Style JPG Recovery"; }
        public String getSuggestedFilename() { return "WA_rec"; }
    }


    /**
     * When this is null, every file with a detected type passes. However, only image and video
     * types get a name, so other types are dropped.
     */
    RawPhotoGalleryFilter myFilter = null;
    /**
     * Source for the reverse map that restores a record's real domain and path from the backup
     * file name.
     */
    private MBDB forIdentificationMBDB;

    /**
     * Creates a new photo summary
     * @param backupFolder the backup folder to get files from
     * @param forIdentifying the MBDB used to map backup files back to their original domain and path
     */
    public RawPhotoGallerySummary(File backupFolder, MBDB forIdentifying) {
        super(new PhotoGallerySummary.PhotoFileNamer(new PhotoGallerySummary.CameraRollFileNamer()));
        this.backupFolder = backupFolder;
        this.isEnabled = true;
        forIdentificationMBDB = forIdentifying;
    }

    /**
     * Creates a new photo summary with a provided RawPhotoGalleryFilter to determine exactly
     * which files we're dumping out
     * @param backupFolder the backup folder to get files from
     * @param filter the given RawPhotoGalleryFilter to determine which files we're dumping out
     * @param forIdentifying the MBDB used to map backup files back to their original domain and path
     */
    public RawPhotoGallerySummary(File backupFolder, RawPhotoGalleryFilter filter, MBDB forIdentifying) {
        // Chains to the two-argument constructor for the namer and fields, then sets the filter.
        this(backupFolder, forIdentifying);
        myFilter = filter;
    }

    @Override
    public String getImageName() {
        return "camera_red.png";
    }

    @Override
    public String getTitle() {
        if (myFilter != null) {
            return myFilter.getTitle();
        } else {
            return "Image/Video Recovery";
        }
    }

    @Override
    public String getLoadingMessage() {
        return "Searching for unencrypted readable photos/video files.\nThis takes a while...Please be patient!";
    }

    public boolean hasPhotoValidation() {
        return false;
    }

    @Override
    public boolean filterSortAndPrepare(Keybag keybag, File backupFolder, ProgressCallback _pcb) {
        // Created lazily on each call, even when the scan has already run.
        if (_metadataAdder == null) {
            _metadataAdder = new PhotoGallerySummary.CameraRollMetadataAdder(null, backupFolder);
        }

        if (!isSorted) {
            TikaConfig config;
            // If loading fails and any cause in the chain is an InterruptedException, false is
            // returned without setting isSorted, so a later call retries. Any other failure is
            // rethrown.
            try {
                config = TikaConfig.getDefaultConfig();
            } catch (Throwable t) {
                Throwable curr = t;
                while (curr != null) {
                    if (curr instanceof InterruptedException) {
                        return false;
                    }
                    curr = curr.getCause();
                }
                throw t;
            }

            // Keyed by on-disk file name. It may be null, which is checked before each lookup.
            Map<String, MBDB.Record> reverseNameMap = HashRecordList.reverseMapFromMBDB(forIdentificationMBDB);

            ManifestDB mbdb = new ManifestDB();

            // A missing folder counts as done, leaving photoFiles empty.
            if (!backupFolder.exists()) { isSorted = true; return isSorted; }

            //First, count how many files.
            if (_pcb != null) {
                if (_pcb instanceof TextProgressCallback) {
                    ((TextProgressCallback)_pcb).setText("Counting all the files in this backup to analyze...");
                }

                // Streams recursively; the null extension array means all files. The long count is
                // cast to int for setMax. If counting fails, the max stays unset and the scan
                // still runs.
                try (Stream<File> allFiles = FileUtils.streamFiles(backupFolder, true, (String[]) null)) {
                    long TOTAL = allFiles.count();
                    _pcb.setMax((int)TOTAL);
                } catch (IOException | UncheckedIOException e) {
                    //Perhaps permission denied happened
                }
            }

            int progress = 0;
            int uniqueFileNumber = 1;
            // Checked again because the folder may disappear during the counting pass.
            if (!backupFolder.exists()) { isSorted = true; return isSorted; }

            if (_pcb != null && _pcb instanceof TextProgressCallback) {
                ((TextProgressCallback)_pcb).setText(getLoadingMessage());
            }

            try (Stream<File> allFiles = FileUtils.streamFiles(backupFolder, true, (String[]) null)) {

                for (File f : IteratorUtils.asIterable(allFiles.iterator())) {

                    String type = MBDB.Record.detectMimeTypeWithFile(f);

                    if (type != null && (myFilter == null || myFilter.shouldIncludeFile(f, type))) {
                        String name = null;
                        // The name prefix comes from the type family first and from the filter
                        // only otherwise. For example, with the PDF filter the third kept file,
                        // "application/pdf", becomes "PDF3.pdf", while a kept "video/mp4" becomes
                        // "video" plus its number.
                        if (type.startsWith("video")) {
                            name = "video";
                        } else if (type.startsWith("image")) {
                            name = "image";
                        } else if (myFilter != null) {
                            name = myFilter.getSuggestedFilename();
                        }

                        if (name != null) {
                            // If Tika cannot resolve the type, the extension stays empty and the
                            // record is still created without one.
                            String extension = "";
                            try {
                                MimeType mimeType = config.getMimeRepository().forName(type);
                                extension = mimeType.getExtension();
                                if (extension == null) {
                                    extension = "";
                                }

                                //QuickTime container: name it .heic if the header says HEIC, otherwise .mov
                                if (extension.equals(".qt")) {
                                    // QuickTime-typed files are told apart by comparing their
                                    // header with HEIC_BYTES_PREFIX.
                                    if (Util.verifyFileHeader(f, HEIC_BYTES_PREFIX, 4)) {
                                        extension = ".heic";
                                    } else {
                                        extension = ".mov";
                                    }
                                }

                            } catch (MimeTypeException me) {
                                me.printStackTrace();
                            }

                            // "NoDomain" is a placeholder. uniqueFileNumber rises only for kept
                            // files, so names have no gaps.
                            ManifestDB.Record r = (ManifestDB.Record) mbdb.newRecord("NoDomain", name + uniqueFileNumber + extension);

                            if (reverseNameMap != null) {
                                // A hit replaces the placeholder domain and path with those of the
                                // matching backup entry.
                                MBDB.Record actual = reverseNameMap.get(f.getName());
                                if (actual != null) {
                                    r.domain = actual.domain;
                                    r.path = actual.path;
                                }
                            }

                            uniqueFileNumber++;
                            r.forceAlternateFileID(f.getName()); //Otherwise will look for file .../NoDomain/4b028735ffff (nonexistent)

                            // All three times take the file's last-modified time in seconds, as
                            // record times are. A missing file gives 0.
                            r.time1 = f.lastModified() / 1000;
                            r.time2 = r.time1;
                            r.time3 = r.time1;

                            photoFiles.add(r);
                        }
                    }

                    if (_pcb != null) {
                        progress++;
                        // Progress is reported in steps of 500. With 1234 files, two steps add
                        // 1000, and the last 234 are never reported before the reset.
                        if (progress % 500 == 0) {
                            _pcb.incrementProgress(500);
                        }
                    }
                }
            } catch (AccessDeniedException e) {

            } catch(IOException ioExceptionAccessingStartingDir) {
                // Only a general IOException, such as failing to open the start folder, aborts.
                // AccessDeniedException and UncheckedIOException end the walk quietly and keep the
                // records collected so far.
                throw new RuntimeException(ioExceptionAccessingStartingDir);
            } catch (UncheckedIOException e) { /* Cannot iterate */

            }
            // Set even after a partial walk, so files past an access error are not retried.
            isSorted = true;
            if (_pcb != null) { _pcb.resetProgress(); }
        }
        return isSorted;
    }

    /**
     * Header signature checked against QuickTime-typed files to choose between .heic and .mov.
     */
    private static final byte[] HEIC_BYTES_PREFIX = {0x66, 0x74, 0x79, 0x70, 0x68, 0x65, 0x69, 0x63}; //ftypheic
}
