import java.io.File;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;

/**
 * Simple utility class to help dump out unencrypted audio files found in a backup.
 */
public class RawAudioSummary extends PhotoGallerySummary {
    File backupFolder;
    String myTitle;

    String[] myTypeExtensionFilter;
    String[] myMimeTypePrefixes;
    String myDestExtension;

    /**
     * Creates a new audio summary.
     * @param backupFolder the backup folder to get files from
     * @param mimeTypePrefixes the MIME type prefixes of files to save
     * @param typeExtensions the file extensions of MIME types to save
     * @param destExtension the file extension to save audio files as, or null to keep the detected one
     * @param title the user-friendly title of the recovery utility
     */
    public RawAudioSummary(File backupFolder, String[] mimeTypePrefixes, String[] typeExtensions, String destExtension, String title) {
        super(PhotoGallerySummary.PlainFileNamer.getPlainFileNamer());
        this.backupFolder = backupFolder;
        this.isEnabled = true;
        myTitle = title;
        myTypeExtensionFilter = typeExtensions;
        myMimeTypePrefixes = mimeTypePrefixes;
        myDestExtension = destExtension;
    }

    @Override
    public String getTitle() {
        return myTitle+" Recovery (beta)";
    }

    @Override
    public String getImageName() {
        return "search.png";
    }

    @Override
    public String getLoadingMessage() {
        return "Searching for unencrypted readable audio files.\nThis takes a while...Please be patient!";
    }

    @Override
    public boolean filterSortAndPrepare(Keybag keybag, File backupFolder, ProgressCallback _pcb) {
        if (!isSorted) {
            TikaConfig config= TikaConfig.getDefaultConfig();
            ManifestDB mbdb = new ManifestDB();

            // A missing folder still counts as sorted, so the call returns true with no files and
            // later calls do not scan again.
            if (!backupFolder.exists()) { isSorted = true; return isSorted; }

            //First, count how many files.
            Iterator<File> allFiles = FileUtils.iterateFiles(backupFolder, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
            // The first pass only counts files so the progress bar can get its maximum before the
            // real scan.
            int TOTAL = 0;

            while (allFiles.hasNext()) {
                allFiles.next();
                TOTAL++;
            }

            if (TOTAL == 0) { isSorted = true; return isSorted; }

            allFiles = null;
            // The counting pass used up the first iterator, so the walk starts over for the actual
            // scan.
            allFiles = FileUtils.iterateFiles(backupFolder, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
            if (_pcb != null) { _pcb.setMax(TOTAL); }
            int progress = 0;
            // The number grows only for files that are kept. For example, type "audio/mpeg",
            // number 3 and extension ".mp3" give the record name "audio/mpeg3.mp3".
            int uniqueFileNumber = 1;
            while (allFiles.hasNext()) {
                File f = allFiles.next();

                String type = MBDB.Record.detectMimeTypeWithFile(f);

                if (type!= null) {
                    String name = null;
                    // Prefixes are tried in order and the first match wins. The name is the full
                    // detected type, not the prefix. A null prefix array would throw here.
                    for (String mType : myMimeTypePrefixes) {
                        if (type.startsWith(mType)) { name = type; break; }
                    }
                    if (name != null) {
                        try {
                            MimeType mimeType = config.getMimeRepository().forName(type);
                            String extension = mimeType.getExtension();
                            String toUseExtension = extension;

                            // The extension must equal an entry of the filter exactly. A null
                            // filter array contains nothing, so no file is kept.
                            if (extension != null && ArrayUtils.contains(myTypeExtensionFilter, extension)) {

                                if (myDestExtension != null) {
                                    toUseExtension = myDestExtension;
                                }

                                ManifestDB.Record r = (ManifestDB.Record) mbdb.newRecord("NoDomain", name+uniqueFileNumber+toUseExtension);
                                uniqueFileNumber++;
                                r.forceAlternateFileID(f.getName()); //Otherwise will look for file .../NoDomain/4b028735ffff (nonexistent)
                                photoFiles.add(r);
                            }
                        } catch (MimeTypeException me) {
                            // An unknown type skips only this file, and the scan goes on.
                            me.printStackTrace();
                        }
                    }
                }

                if (_pcb != null) {
                    progress++;
                    // Progress moves in steps of 500, so any remainder under 500 is never reported
                    // before the reset.
                    if (progress%500 == 0) { _pcb.incrementProgress(500); }
                }

            }

            isSorted = true;
            if (_pcb != null) { _pcb.resetProgress(); }
        }
        return isSorted;
    }
}
