/*
 * Collects backup records that a filter accepts, checks that each can be decrypted and read as an
 * image, sorts them, and exports the chosen ones to a folder. The constructor reads the record
 * iterator only until the first match, which decides whether the gallery is enabled.
 * filterSortAndPrepare then drains the rest of that same iterator, drops records that fail key or
 * content checks, and sorts the list, all under a lock on photoFiles. doCustomSave decrypts each
 * selected record to a file named by a pluggable namer. It can also hand the file to a metadata
 * adder, which fills in missing EXIF date and GPS values from the Photos database.
 */
import com.drew.metadata.Metadata;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import javax.crypto.BadPaddingException;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PhotoGallerySummary extends ScavengerPhotoSummary {

	protected String myTitle;
	protected boolean isSorted = false;
	protected boolean alwaysFullVersion = false;
	/**
	 * Volatile because skipContentsScan may clear it from another thread while the content-scan
	 * loop in filterSortAndPrepare is reading it on every pass.
	 */
	protected volatile boolean shouldContentsScan = true;
	/**
	 * Shared between the constructor, which consumes it up to the first accepted record, and
	 * filterSortAndPrepare, which drains the rest and then sets it to null.
	 */
	protected Iterator<MBDB.Record> _oneShotIterator;
	/**
	 * When above zero, the progress bar counts one step per iterated record plus three for
	 * validation and sorting; at zero the bar has only three steps.
	 */
	protected int _oneShotIteratorCount = 0;
	protected NicePhotoGallery.PhotoGalleryFilter _oneShotFilter;
	protected PhotoGallerySaveNamer _namer;
	protected PhotoGallerySaveMetadataAdder _metadataAdder;
	
	/**
	 * Null means filterSortAndPrepare sorts with MBDB.MBDBDateNewestComparator.
	 */
	private Comparator<MBDB.Record> _comparator = null;
	
	/**
	 * Starts disabled with an empty list; the other constructors enable the gallery only once a
	 * usable record is found.
	 */
	protected PhotoGallerySummary(PhotoGallerySaveNamer namer) {
		photoFiles = new ArrayList<>();
		isEnabled = false;
		_namer = namer;
	}
	
	public PhotoGallerySummary(MBDB mbdb, File backupFolder,
			NicePhotoGallery.PhotoGalleryFilter filter, PhotoGallerySaveNamer namer, String title, boolean forceFull) {
		this(mbdb, backupFolder, filter, namer, title);
		alwaysFullVersion = forceFull;
	}
	
	public PhotoGallerySummary(MBDB mbdb, File backupFolder,
			NicePhotoGallery.PhotoGalleryFilter filter, PhotoGallerySaveNamer namer, String title, int itemSize) {
		this(mbdb, backupFolder, filter, namer, title);
		preferredSize = itemSize;
	}
	
	public PhotoGallerySummary(MBDB mbdb, File backupFolder,
			NicePhotoGallery.PhotoGalleryFilter filter, PhotoGallerySaveNamer namer, String title) {
		// A null MBDB becomes a null iterator, which leaves the gallery disabled.
		this((mbdb == null) ? null : mbdb.getRecordList().iterator(), backupFolder, filter, namer, title);
	}
	
	protected PhotoGallerySummary(Iterator<MBDB.Record> mbdbItr,
			File backupFolder, NicePhotoGallery.PhotoGalleryFilter filter, PhotoGallerySaveNamer namer, String title) {
		this(mbdbItr, backupFolder, filter, namer, null, title);
	}
	
	protected PhotoGallerySummary(Iterator<MBDB.Record> mbdbItr,
			File backupFolder, NicePhotoGallery.PhotoGalleryFilter filter, PhotoGallerySaveNamer namer,
			PhotoGallerySaveMetadataAdder metadataAdder, String title) {
		this(namer);
		_metadataAdder = metadataAdder;
		// With no iterator, the title, filter and iterator stay null, so getTitle returns null and
		// filterSortAndPrepare skips the drain step.
		if(mbdbItr == null) {
			isEnabled = false;
			return;
		}
		
		_oneShotIterator = mbdbItr;
		_oneShotFilter = filter;
		myTitle = title;
		
		// Stops at the first record that passes the filter, is a backed-up file and exists in the
		// backup folder. The remaining records stay in the iterator for filterSortAndPrepare. The
		// accepted record is already past the iterator's position, so it is not added twice.
		while(mbdbItr.hasNext()) {
			MBDB.Record r = mbdbItr.next();
			if(filter.shouldBeInGallery(r) && r.isBackedUpFile()
					&& Util.findRecordInBackup(backupFolder, r) != null) {
				photoFiles.add(r);
				break;
			}
			
		}
		if(photoFiles.size() > 0) {
			isEnabled = true;
		}
		
	}

	@Override
	public Pair[] getInfoLabels() {
		// With every counter at zero or below, only the photo count is shown. Otherwise one label
		// is added per positive counter. For example, encryptionBugCount 2, mimeFailureCount 1 and
		// 40 photos give four labels: the bug line, the damaged-files line, the 40 intact photos
		// line and a link label.
		if(encryptionBugCount <= 0 && encryptedPlainFile <= 0 && encryptionBugWithPlainFiles <= 0 && mimeFailureCount <= 0) {
		return new Pair[] {
				Pair.of(photoFiles.size() + " photos.", null)
		};
		} else {
			ArrayList<Pair> dynamic = new ArrayList<Pair>(4);
			if(encryptionBugCount > 0) {
				dynamic.add(Pair.of(encryptionBugCount + " unreadable photos affected by the iOS encryption bug.", null));
				// The count of bug-affected files that turned out to be plain is reported only
				// when encryptionBugCount is also positive.
				if(encryptionBugWithPlainFiles > 0) {
					dynamic.add(Pair.of(encryptionBugWithPlainFiles + " encryption bug files were not encrypted.", null));
				}
			}
			if(encryptedPlainFile > 0) {
				dynamic.add(Pair.of(encryptedPlainFile + " encrypted records were not encrypted files.", null));
			}
			if(mimeFailureCount > 0) {
				dynamic.add(Pair.of(mimeFailureCount + " files are damaged or encrypted with missing keys.", null));
			}
			dynamic.add(Pair.of(photoFiles.size() + " intact photos shown below.", null));
			if(encryptionBugCount > 0) {
				dynamic.add(Pair.of("Learn more...", "https://docs.example/blog/ios10-backup-encryption-bugs/"));
			}
				
			return dynamic.toArray(new Pair[0]);
		}
	}
	
	/**
	 * Returns an HTML fragment with a font style block, then either the intact count in bold
	 * followed by the bold bug count, or the plain total when no bug-affected records were
	 * removed.
	 */
	public String getOverviewCountHTML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<style>* { font-family: \"Helvetica Neue\",Helvetica,Arial,sans-serif }</style>");
		if(encryptionBugCount > 0) {
			sb.append("<b>" + photoFiles.size());
			sb.append("</b> intact photos shown below.");
			sb.append("<b>" + encryptionBugCount);
			sb.append("</b> ");
		} else {
			sb.append("" + photoFiles.size());
			sb.append(" total photos in gallery.");
		}
		return sb.toString();
	}
	
	/**
	 * Counters that filterSortAndPrepare fills while removing or keeping records; getInfoLabels
	 * and getOverviewCountHTML read them.
	 */
	public int encryptionBugCount = 0, encryptionBugWithPlainFiles = 0, encryptedPlainFile = 0, mimeFailureCount = 0;
	/**
	 * When true, records whose key verifies are also probed for a plain backing file and counted
	 * in encryptedPlainFile.
	 */
	private boolean checkForPlainFiles = false;
	/**
	 * Maximum character count kept by sanitizeLastPathComponent before it replaces characters.
	 */
	private static final int MAX_PATH_COMPONENT = 75;
	
	/**
	 * Runs the whole pipeline while holding the lock on photoFiles: drain the iterator, drop
	 * records whose key fails, drop records whose content fails the MIME check, then sort. Returns
	 * false if the thread is interrupted during validation or sorting. Because isSorted stays
	 * false in that case, a later call runs validation again on the list that remains. Once
	 * isSorted is true, later calls skip straight to returning true.
	 */
	@Override
	public boolean filterSortAndPrepare(Keybag keybag,
			File backupFolder, ProgressCallback pcb) {
		synchronized(photoFiles) {
			//filter here to give loading bar something to do
			if(_oneShotIteratorCount > 0) {
				// Example: with _oneShotIteratorCount 100, the bar runs to 100 while draining and
				// is then widened to 103 for the remaining steps.
				pcb.setMax(_oneShotIteratorCount);
			} else {
				pcb.setMax(3);
			}
			pcb.resetProgress();
			if(_oneShotIterator != null) {
				if(pcb instanceof TextProgressCallback)
					((TextProgressCallback) pcb).setText("Organizing file set...");
				while(_oneShotIterator.hasNext()) {
					MBDB.Record r = _oneShotIterator.next();
					if(_oneShotFilter.shouldBeInGallery(r) && r.isBackedUpFile()
					&& Util.findRecordInBackup(backupFolder, r) != null) {
						photoFiles.add(r);
					}
					if(_oneShotIteratorCount > 0) pcb.incrementProgress(1);
				}
				// Clearing the iterator and filter makes any later call skip the drain.
				_oneShotIterator = null;
				_oneShotFilter = null;
			}
			if(_oneShotIteratorCount > 0) pcb.setMax(_oneShotIteratorCount + 3);
			pcb.incrementProgress(1);
			if(!isSorted) {
				//check and exclude undecryptable records
				if(pcb instanceof TextProgressCallback)
					((TextProgressCallback) pcb).setText("Validating encryption...");
				// Without a keybag there is nothing to verify, so the key check is skipped and the
				// content scan runs with a null keybag.
				if(keybag != null) {
					for(int i = 0; i < photoFiles.size(); i++) {
						MBDB.Record r = photoFiles.get(i);
						boolean bad = false;
						try {
							if(r.hasEncryptionKey()) {
								// A key that fails to verify is tolerated when the backing file is
								// unencrypted on disk; that record is kept and counted as a bug
								// file with plain content.
								bad = !r.verifyEncryptionKey(keybag);
								if(bad) {
									if(r.isUnencryptedRaw(backupFolder)) {
										bad = false;
										encryptionBugWithPlainFiles++;
									}
								} else if(checkForPlainFiles && r.isUnencryptedRaw(backupFolder)) {
									encryptedPlainFile++;
								}
							}
						} catch(Keybag.InvalidPasswordException k) {
							bad = true;
						} catch(Keybag.KeywrapException k) {
							//likely an undecryptable file
							bad = true;
						}
						// Stepping i back after the removal makes the element that shifted into
						// slot i be checked next. For example, removing index 3 of 10 moves the
						// old index 4 to index 3, and the loop revisits index 3.
						if(bad) {
							photoFiles.remove(i);
							i--;
							encryptionBugCount++;
						}
						// Thread.interrupted clears the interrupt flag as it reads it, so the
						// caller sees only the false return.
						if(Thread.interrupted()) {
							return false;
						}
					}
				}
				//perform deep content scan to verify this is actually an image
				if(pcb instanceof TextProgressCallback)
					((TextProgressCallback) pcb).setText("Validating photo files...[0/" + photoFiles.size() + "]");
				if(shouldContentsScan) {
					int lastUpdateNum = 0;
					// Also re-reads shouldContentsScan on each pass, so skipContentsScan stops the
					// scan part way through and the remaining records stay unchecked.
					for(int i = 0; i < photoFiles.size() && shouldContentsScan; i++) {
						MBDB.Record r = photoFiles.get(i);
						if(!r.hasValidMimeTypeWithBackupFolder(keybag, backupFolder)) {
							photoFiles.remove(i);
							i--;
							mimeFailureCount++;
						}
						if(Thread.interrupted()) {
							return false;
						}
						// Refreshes the text roughly every 51 indices. The index and total both
						// reflect removals made so far.
						if(lastUpdateNum + 50 < i && pcb instanceof TextProgressCallback) {
							((TextProgressCallback) pcb).setText("Validating photo files...[" + i + "/" + photoFiles.size() + "]");
							lastUpdateNum = i;
						}
					}
				}
				pcb.incrementProgress(1);
				//sort by whatever
				if(pcb instanceof TextProgressCallback)
					((TextProgressCallback) pcb).setText("Sorting images by date..."); 
				// The comparator must be set before the first successful call, because sorting
				// happens only once.
				if(_comparator != null) {
					Collections.sort(photoFiles, _comparator);
				} else {
					Collections.sort(photoFiles, new MBDB.MBDBDateNewestComparator());
				}
				if(Thread.interrupted()) {
					return false;
				}
				pcb.incrementProgress(1);
				isSorted = true;
			}
		} //synchronize on photoFiles
		return isSorted;
	}
	
	@Override
	public void skipContentsScan() {
		shouldContentsScan = false;
	}
	
	@Override
	public String getTitle() {
		return myTitle;
	}
	  
	@Override
	public String getImageName() {
		return "photos.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Loading Gallery";
	}

	@Override
	public String getLoadingMessage() {
		return "Processing photos...";
	}
	
	@Override
	public String getSavingMessage() {
		return "Saving photos...";
	}
	
	public boolean supportsLoadingBar() {
		return true;
	}
	
	/** Set a custom comparator to order photos properly.  This must be done before photos are loaded. */
	public void setComparator(Comparator<MBDB.Record> c) {
		_comparator = c;
	}
	
	@Override
	public boolean doCustomSave(String newLocation, Keybag keybag,
			boolean trial, File backupFolder, String actualUDID,
			int[] selections, ProgressCallback pcb) {
		try {
			if(Main.DEBUG) System.out.println("doCustomSave PGS to " + newLocation);
			File dir = new File(newLocation);
			// The final exists check accepts a folder that appeared between the first check and
			// mkdirs, for example one made by another thread.
			if(!dir.exists() && !dir.mkdirs() && !dir.exists()) {
				throw new CrashReporter.DiskSpaceException("Could not create folder: " + newLocation);
			}
			
			// Saving all iterates photoFiles itself rather than a copy.
			Collection<MBDB.Record> selectedRecords = photoFiles;
			// An empty selection array means save everything; indices at or above the list size
			// are ignored.
			if(selections.length > 0) {
				selectedRecords = new ArrayList<>(selections.length);
				for(int i = 0; i < selections.length; i++) {
					if(selections[i] < photoFiles.size()) {
						selectedRecords.add(photoFiles.get(selections[i]));
					}
				}
			} else {
				if(Main.DEBUG) System.out.println("Selected to save all.");
			}
			
			pcb.setMax(selectedRecords.size());
			if(Main.DEBUG) System.out.println("Selected to save " + selectedRecords.size() + " records of " + photoFiles.size() + " total records.");
			MBDB dummyMBDB = null;
			int consumedRecordCount = 0;
			TextProgressCallback tpcb = null;
			if(pcb instanceof TextProgressCallback) tpcb = (TextProgressCallback) pcb;
			for(MBDB.Record photo : selectedRecords) {
				try {
					if(Thread.interrupted()) {
						// An interrupt ends the save early but still reports success.
						return true;
					}
					consumedRecordCount++;
					File original = Util.findRecordInBackup(backupFolder, photo);
					if(original != null) {
						// For a record whose backing file is plain, naming and decryption below
						// use a new record made by a placeholder database of the same kind. Only
						// domain, path and time3 are carried over to it. The placeholder is
						// created once and reused for later records.
						if(photo.isUnencryptedRaw(backupFolder)) {
							if(dummyMBDB == null) {
								if(photo instanceof ManifestDB.Record) {
									dummyMBDB = new ManifestDB();
								} else {
									dummyMBDB = new MBDB();
								}
							}
							long time3 = photo.time3;
							photo = dummyMBDB.newRecord(photo.domain, photo.path);
							photo.time3 = time3;
						}
						
						//check for being able to read file
						if(!original.canRead()) {
							if(Main.DEBUG) System.out.println("Skipped " + photo + " because not read permission.");
							continue;
						}
						
						// Namers may return names containing separators, as FullPathFileNamer
						// does, which is why the result is checked against dir next.
						String newFilename = _namer.getFileName(photo, keybag, backupFolder);

						File newFile = new File(dir, newFilename);
						// Canonical paths resolve ".." and absolute parts, so a name that resolves
						// outside dir is skipped instead of written.
						if(!isInsideFolder(dir, newFile)) {
							if(Main.DEBUG) System.out.println("Skipped " + photo + " because its name leads outside " + dir);
							continue;
						}
						// With the bbSkipSaved preference on, existing files are left alone.
						// Otherwise a numbered name is used: if "IMG_1.JPG" exists, "IMG_1
						// (2).JPG" is tried, then "(3)" and so on until a free name is found.
						if(newFile.exists()) {
							if(Preferences.getBooleanPreferenceItem("bbSkipSaved", false)) {
								continue;
							}
							int i = 1;
							String base = FilenameUtils.getBaseName(newFilename);
							String extension = FilenameUtils.getExtension(newFilename);
							do {
								i++;
								String tryAgain = base + " (" + i + ")." + extension;
								newFile = new File(dir, tryAgain);
							} while(newFile.exists());
						}

						if(tpcb != null) tpcb.setText("Saving photos [" + consumedRecordCount + "/" + selectedRecords.size() + "]\n" + newFile.getName());
						if(Main.DEBUG) System.out.println("Saving photo " + newFile);
						EncryptionReader.decryptFile(original, photo, keybag, newFile);

						//Add metadata, if necessary!
						if(_metadataAdder != null) {
							_metadataAdder.addMetadataToExportedPhoto(photo, newFile, keybag, backupFolder);
						}
						
						//special handling for AMR files - convert to mp3
						if(photo.path.endsWith(".amr")) {
							String fromPath = newFile.getAbsolutePath();
							String destPath = fromPath.replace(".amr", ".mp3");
							PDBVM.copyAmrToMp3(fromPath, destPath, "Recovered Voicemail", "Phone Archive Viewer", "", "", "");
						}

						// Progress advances only for written files; skipped records do not move
						// the bar.
						pcb.incrementProgress(1);
					} else {
						if(Main.DEBUG) System.out.println("Skipped " + photo + " because no file found.");
					}
				} catch(IOException ioe) {
					if(Main.DEBUG) {
						System.out.println("Skipped " + photo + " because IOException.");
						ioe.printStackTrace();
					}
				} catch(BadPaddingException cryptoBug) {
					if(Main.DEBUG) {
						System.out.println("Skipped " + photo + " because BadPaddingException.");
						cryptoBug.printStackTrace();
					}
				}
			}
			return true;
			
		} catch(Exception e) {
			if(Main.DEBUG) {
				e.printStackTrace();
			}
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Adding a trailing separator before the prefix test keeps sibling folders from matching. For
	 * example, folder "/out" gives prefix "/out/", which rejects "/outside/x.jpg". The folder
	 * itself is rejected too.
	 */
	private static boolean isInsideFolder(File folder, File candidate) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String candidatePath = candidate.getCanonicalPath();
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return candidatePath.startsWith(prefix);
	}
	
	/**
	 * Null becomes "no name". The text is cut to 75 characters first, which can drop the
	 * extension, and then control characters 1 to 31 and the listed punctuation become
	 * underscores. For example, "a:b?.jpg" becomes "a_b_.jpg".
	 */
	public static String sanitizeLastPathComponent(String toSanitize) {
		if(toSanitize == null) return "no name";
		StringBuffer sb = new StringBuffer(toSanitize);
		if(sb.length() > MAX_PATH_COMPONENT) {
			sb.delete(MAX_PATH_COMPONENT, sb.length());
		}
		for(int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			boolean replace = false;
			if(c >= 0x01 && c <= 0x1f) {
				replace = true;
			} else switch(c) {
			case '[':
			case ']':
			case '"':
			case '+':
			case '&':
			case '*':
			case '>':
			case '=':
			case '/':
			case '?':
			case '<':
			case ':':
			case ';':
			case '\\':
			case '|':
				replace = true;
				break;
			default:
				break;
			}
			if(replace) {
				sb.setCharAt(i, '_');
			}
		}
		return sb.toString();
	}
	
	//returns the file name used for file saves and names for writing in a Zip archive
	interface PhotoGallerySaveNamer{
		/**
		 * The returned name is resolved against the save folder by doCustomSave and may contain
		 * separators.
		 */
		public String getFileName(MBDB.Record metadataFrom, Keybag keybag, File bbfile);
	}

	/** Names photos by their date when enabled, otherwise by the wrapped namer or the original file name. */
	static class PhotoFileNamer implements PhotoGallerySaveNamer {
		private PhotoGallerySaveNamer _wrappedNamer = null;
		private DateFormat dateFormatter;
		/**
		 * Created lazily by getPhotoFileNamer; the shared instance has no wrapped namer, so with
		 * dates off it uses the record's own file name.
		 */
		private static PhotoFileNamer _sharedInstance;
		
		public PhotoFileNamer(PhotoGallerySaveNamer toWrap) {
			super();
			_wrappedNamer = toWrap;
		}
		
		private PhotoFileNamer() {
			super();
		}
		
		public static PhotoFileNamer getPhotoFileNamer() {
			if(_sharedInstance == null) {
				_sharedInstance = new PhotoFileNamer();
			}
			return _sharedInstance;
		}
		
		/**
		 * Only the suffix cases are tested, but String.replace rewrites every occurrence. For
		 * example, "abc.pic_thum" becomes "abcthum.jpg". The ".pic" test cannot catch ".pic_thum"
		 * names because those do not end in ".pic".
		 */
		public static String fixExtensions(String name, MBDB.Record photo) {
			//altPath files and WeChat pictures are saved as .jpg
			if(name.endsWith(".altPath")) {
				name = name.replace(".altPath", ".jpg");
			} else if(photo.domain.equals("AppDomain-com.tencent.xin")) {
				if(name.endsWith(".pic")) {
					name = name.replace(".pic", ".jpg");
				} else if(name.endsWith(".pic_thum")) {
					name = name.replace(".pic_thum", "thum.jpg");
				}
			}
			return name;

		}
		
		@Override
		public String getFileName(MBDB.Record photo, Keybag keybag, File backupFolder) {
			// The EXIF date from the decrypted file is used first. Any failure reading it falls
			// back to time3 in seconds. Names have one-second resolution, so photos from the same
			// second get numbered on save.
			if(Preferences.getBooleanPreferenceItem("bbPhotoDates", false)) {
				//check for existing EXIF DATE
				Date photoDate = null;
				try {
					File original = Util.findRecordInBackup(backupFolder, photo);
					// Any failure here, including a record missing from the backup, is swallowed,
					// and the name falls back to time3.
					InputStream is = EncryptionReader.openEncryptedFileForRead(original, photo, keybag);
					photoDate = Util.getExifDate(is);
					IOUtils.closeQuietly(is);
				} catch(Exception e) {
					photoDate = null;
				}
				if(photoDate == null) {
					// time3 holds seconds; Date needs milliseconds, hence the factor 1000.
					photoDate = new Date(photo.time3 * 1000);
				}
				// SimpleDateFormat is not thread-safe, so the lazily built formatter is locked
				// while formatting.
				if(dateFormatter == null) dateFormatter = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
				String dateName = null;
				synchronized(dateFormatter) {
					dateName = dateFormatter.format(photoDate);
				}
				// The extension comes from the record path, so "x.JPG" keeps ".JPG" after the
				// date. fixExtensions then maps ".altPath" and WeChat suffixes.
				String extension = FilenameUtils.getExtension(photo.path);
				String retVal = dateName + FilenameUtils.EXTENSION_SEPARATOR_STR + extension;
				retVal = fixExtensions(retVal, photo);
				return retVal;
			} else {
				if(_wrappedNamer != null) {
					return _wrappedNamer.getFileName(photo, keybag, backupFolder);
				} else {
					String name = FilenameUtils.getName(photo.path);
					// Names are left unsanitized on Mac.
					if(!Util.IS_MAC) {
						name = PhotoGallerySummary.sanitizeLastPathComponent(name);
					}
					name = fixExtensions(name, photo);
					return name;
				}
			}
		}
	}
	
	/**
	 * Prefixes the name with its parent folder. For example, "Media/DCIM/100APPLE/IMG_0001.JPG"
	 * becomes "100APPLE_IMG_0001.JPG", while a path with no folder yields "_" plus the name.
	 */
	static class CameraRollFileNamer implements PhotoGallerySaveNamer {
		@Override
		public String getFileName(MBDB.Record photo, Keybag keybag, File backupFolder) {
			String name = FilenameUtils.getName(photo.path);
			//include the album directory prefix
			String roll = FilenameUtils.getFullPathNoEndSeparator(photo.path);
			roll = FilenameUtils.getName(roll);
			if(roll == null) roll = "photo";
			
			name = PhotoFileNamer.fixExtensions(name, photo);
			if(!Util.IS_MAC) {
				roll = PhotoGallerySummary.sanitizeLastPathComponent(roll);
				name = PhotoGallerySummary.sanitizeLastPathComponent(name);
			}
			return roll + "_" + name;
		}
	}
	
	static class PlainFileNamer implements PhotoGallerySaveNamer {
		private static PlainFileNamer _sharedInstance;
		private PlainFileNamer() {
			super();
		}
		public static PlainFileNamer getPlainFileNamer() {
			if(_sharedInstance == null) {
				_sharedInstance = new PlainFileNamer();
			}
			return _sharedInstance;
		}
		@Override
		public String getFileName(MBDB.Record r, Keybag k, File f) {
			// Always sanitizes, on every platform, and drops the folder part of the path.
			return PhotoGallerySummary.sanitizeLastPathComponent(FilenameUtils.getName(r.path));
		}
	}
	
	/**
	 * Keeps the whole record path under a folder named for the domain, with app and group domains
	 * shown as the app or group name plus "-folder". The name is not sanitized; doCustomSave's
	 * inside-folder check is what rejects names that resolve outside the save folder.
	 */
	static class FullPathFileNamer implements PhotoGallerySaveNamer {
		private static FullPathFileNamer _sharedInstance;
		private FullPathFileNamer() {
			super();
		}
		public static FullPathFileNamer getFullPathFileNamer() {
			if(_sharedInstance == null) {
				_sharedInstance = new FullPathFileNamer();
			}
			return _sharedInstance;
		}
		@Override
		public String getFileName(MBDB.Record r, Keybag k, File f) {
			StringBuilder sb = new StringBuilder();
			if(r.isAppOrGroupDomain()) {
				sb.append(r.getAppOrGroupDomain());
				sb.append("-folder");
			} else {
				sb.append(r.domain);
			}
			sb.append(File.separator);
			if(Util.IS_MAC) {
				sb.append(r.path);
			} else {
				// On non-Mac systems the forward slashes in the record path become backslashes, so
				// the name maps to nested folders there.
				sb.append(FilenameUtils.separatorsToWindows(r.path));
			}
			return sb.toString();
		}
	}
	
	interface PhotoGallerySaveMetadataAdder {
		/**
		 * Called after the decrypted file is written; implementations edit that exported file in
		 * place and read the record only for lookup.
		 */
		public abstract void addMetadataToExportedPhoto(MBDB.Record originalPhotoDONOTEDIT, File exportedFileToEdit, Keybag keybag, File backupFolder);
	}
	
	/**
	 * Looks up a photo's GPS position and creation time in the camera roll Photos.sqlite and
	 * writes whichever is missing into the exported JPEG's EXIF. The connection and prepared query
	 * are opened lazily and reused across photos.
	 */
	static class CameraRollMetadataAdder implements PhotoGallerySaveMetadataAdder {
		//can either be the MBDB.Record or the raw file
		private MBDB.Record myPhotosDatabase;
		private Connection myPhotosDatabaseConn;
		private PreparedStatement myMetadataQuery;
		
		public CameraRollMetadataAdder(HashRecordList hmbdb, File backupFolder) {
			if(hmbdb != null) {
				// A record found in the list is dropped if its backing file is missing, so the
				// raw-file search below gets a chance.
				myPhotosDatabase = hmbdb.findRecord("CameraRollDomain", "Media/PhotoData/Photos.sqlite");
				if(myPhotosDatabase != null) {
					File backingFile = Util.findRecordInBackup(backupFolder, myPhotosDatabase);
					if(backingFile == null || !backingFile.exists()) {
						myPhotosDatabase = null;
					}
				}
			}
			if(myPhotosDatabase == null) {
				//search raw
				myPhotosDatabase = ScavengerSummary.searchRawFiles(backupFolder, "CameraRollDomain", "Media/PhotoData/Photos.sqlite");
			}
		}
		
		@Override
		public void addMetadataToExportedPhoto(MBDB.Record originalPhotoDONOTEDIT,
				File exportedFileToEdit, Keybag keybag, File backupFolder) {
			//Add nice metadata
			if(!Preferences.getBooleanPreferenceItem("bbAddMetadata", true)) {
				return;
			}
			//safeties
			if(exportedFileToEdit == null || !exportedFileToEdit.exists()) return;
			if(myPhotosDatabase == null) return;
			if(originalPhotoDONOTEDIT.domain == null) return;
			// Only CameraRollDomain records, and MediaDomain records under PhotoStreamsData, are
			// looked up; every other record returns unchanged.
			if(originalPhotoDONOTEDIT.domain.equals("MediaDomain")) {
				//check for shared stream library photo
				if(originalPhotoDONOTEDIT.path == null) return;
				if(!originalPhotoDONOTEDIT.path.startsWith("Media/PhotoStreamsData")) {
					return;
				}
			} else if(!originalPhotoDONOTEDIT.domain.equals("CameraRollDomain")) {
				return;
			}
			//check for existing metadata
			try {
				boolean shouldAddGPS = true;
				boolean shouldAddTimestamp = true;

				Metadata existingMetadata;
				// Existing EXIF values are read from the exported, already decrypted file, and
				// only missing fields are filled in.
				try (InputStream closeThis = FileUtils.openInputStream(exportedFileToEdit)) {
					existingMetadata = Util.getExifMetadata(closeThis);
				}
				Date existingDate = Util.getExifDate(existingMetadata);
				if(existingDate != null) {
					shouldAddTimestamp = false;
				}
				double existingGPS[] = Util.getGPS(existingMetadata);
				if(existingGPS != null) {
					shouldAddGPS = false;
				}
				if(!shouldAddGPS && !shouldAddTimestamp) {
					if(Main.DEBUG) System.out.println(originalPhotoDONOTEDIT + " Already has metadata");
					return;
				}
				if(Main.DEBUG) System.out.println("Looking for metadata in photos db for " + originalPhotoDONOTEDIT);
				//get the relative part of the photo path
				String zdirectorySubstring = null;
				
				//handle various path possibilities
				String photosRecordPath = originalPhotoDONOTEDIT.path;
				// Builds the ZDIRECTORY value from the path. For example,
				// "Media/DCIM/100APPLE/IMG_0001.JPG" finds "APPLE/" and keeps up to its "E",
				// giving "DCIM/100APPLE". The cloud, sync and stream branches cut at "CLOUD",
				// "SYNCD" and "APPLE" the same way.
				int dcimIndex = photosRecordPath.indexOf("DCIM");
				if(dcimIndex >= 0) {
					//DCIM/APPLE/IMG_xxxx.JPG
					int appleIndex = photosRecordPath.indexOf("APPLE/", dcimIndex);
					if(appleIndex > 0) {
						zdirectorySubstring = photosRecordPath.substring(dcimIndex, appleIndex + 5);
					}
				} else {
					int sharingIndex = photosRecordPath.indexOf("PhotoData/PhotoCloudSharingData");
					if(sharingIndex >= 0) {
						//PhotoData/PhotoCloudSharingData/xxxx/CLOUD/xxxx.JPG
						int cloudIndex = photosRecordPath.indexOf("CLOUD/", sharingIndex);
						if(cloudIndex > 0) {
							zdirectorySubstring = photosRecordPath.substring(sharingIndex, cloudIndex + 5);
						}
					} else {
						int syncIndex = photosRecordPath.indexOf("PhotoData/Sync");
						if(syncIndex >= 0) {
							//PhotoData/Sync/xxxx/SYNCD/xxxx.JPG
							int syncdIndex = photosRecordPath.indexOf("SYNCD/", syncIndex);
							if(syncdIndex > 0) {
								zdirectorySubstring = photosRecordPath.substring(syncIndex, syncdIndex + 5);
							}
						} else {
							int streamIndex = photosRecordPath.indexOf("PhotoStreamsData/");
							if(streamIndex >= 0) {
								int rollIndex = photosRecordPath.indexOf("APPLE/", streamIndex);
								if(rollIndex > 0) {
									zdirectorySubstring = photosRecordPath.substring(streamIndex, rollIndex + 5);
								}
							} else {
								int cplAssetsIndex = photosRecordPath.indexOf("PhotoData/CPLAssets/");
								if(cplAssetsIndex >= 0) {
									// "PhotoData/CPLAssets/" is 20 characters long, so the search
									// finds the slash that ends the group folder. For example,
									// "PhotoData/CPLAssets/g1/A.JPG" gives
									// "PhotoData/CPLAssets/g1".
									int endGroup = photosRecordPath.indexOf("/", cplAssetsIndex + 20);
									zdirectorySubstring = photosRecordPath.substring(cplAssetsIndex, endGroup);
								}
							}
						}
					}
				}
				
				if(photosRecordPath == null) {
					return;
				}
				if(zdirectorySubstring == null) {
					if(Main.DEBUG) System.out.println("Unable to identify photo " + originalPhotoDONOTEDIT);
					return;
				}

				int zdirectoryIndex = photosRecordPath.indexOf(zdirectorySubstring);
				// The file stem starts just past the directory and its slash and ends at the next
				// dot. Continuing the DCIM example, this gives "IMG_0001", which is queried as
				// ZFILENAME like "IMG_0001.%".
				int nextPathIndexStart = zdirectoryIndex + zdirectorySubstring.length() + 1;
				int nextPathIndexEnd = photosRecordPath.indexOf(".", nextPathIndexStart);
				if(nextPathIndexEnd < 0) nextPathIndexEnd = photosRecordPath.length();
				String zFilename = photosRecordPath.substring(nextPathIndexStart, nextPathIndexEnd);
				if(zdirectorySubstring == null || zFilename == null) {
					if(Main.DEBUG) System.out.println("metadata - unexpected photo path: " + photosRecordPath);
					return;
				}
				if(Main.DEBUG) {
					System.out.println("metadata - zdirectorySubstring: " + zdirectorySubstring);
					System.out.println("metadata - zFilename: " + zFilename);
				}

				// The connection and query are built only together. If connecting returns null,
				// the next photo retries. Once a connection exists, the table probe is not
				// repeated, so a probe that found neither ZASSET nor ZGENERICASSET leaves every
				// later call stopping at the null check.
				if(myPhotosDatabaseConn == null) {
					// only attempt prepare once
					if(myMetadataQuery == null) {
						myPhotosDatabaseConn = SqliteJDBC.connectToDB(myPhotosDatabase, backupFolder, keybag);
						if(myPhotosDatabaseConn != null) {
							Statement countStatement = myPhotosDatabaseConn.createStatement();
							try {
								// Probes ZASSET first and falls back to ZGENERICASSET when that
								// query throws; the query is prepared for whichever table answers.
								if(countStatement.execute("SELECT COUNT(*) FROM ZASSET")) {
									myMetadataQuery = myPhotosDatabaseConn.prepareStatement("SELECT ZLATITUDE, ZLONGITUDE, ZDATECREATED from ZASSET WHERE ZDIRECTORY=? and ZFILENAME like ?");
								}
							} catch(Throwable t1) {
								try {
									if(countStatement.execute("SELECT COUNT(*) FROM ZGENERICASSET")) {
										myMetadataQuery = myPhotosDatabaseConn.prepareStatement("SELECT ZLATITUDE, ZLONGITUDE, ZDATECREATED from ZGENERICASSET WHERE ZDIRECTORY=? and ZFILENAME like ?");
									}
								} catch(Throwable t2) {
									t2.printStackTrace();
									countStatement.close();
									return;
								}
							}
							countStatement.close();
						}
					}
				}
				if(myPhotosDatabaseConn == null || myMetadataQuery == null) {
					if(Main.DEBUG) System.out.println("query or conn is null");
					return;
				}
				myMetadataQuery.clearParameters();
				myMetadataQuery.setString(1, zdirectorySubstring);
				myMetadataQuery.setString(2, zFilename + ".%");
				ResultSet matchedPhotosRS = myMetadataQuery.executeQuery();
				// -180 marks a missing coordinate and -1 a missing date. Among the matching rows,
				// the first with both coordinates other than -180 supplies the position, and the
				// first with a positive time supplies the date.
				double lat = -180, lon = -180;
				double created = -1;
				while(matchedPhotosRS.next()) {
					//take the first usable result
					if(shouldAddGPS && lat == -180 && lon == -180) {
						double matchLat = matchedPhotosRS.getDouble(1);
						double matchLong = matchedPhotosRS.getDouble(2);
						if(matchLat != -180 && matchLong != -180) {
							lat = matchLat;
							lon = matchLong;
						}
					}
					if(shouldAddTimestamp && created < 0) {
						double matchTime = matchedPhotosRS.getDouble(3);
						if(matchTime > 0) {
							created = matchTime;
						}
					}
				}
				if(lat == -180 || lon == -180) {
					shouldAddGPS = false;
				}
				if(created < 0) {
					shouldAddTimestamp = false;
				}

				if(Main.DEBUG) {
					System.out.println("Will set lat/lon? " + shouldAddGPS);
					System.out.println("Will set time? " + shouldAddTimestamp);
				}

				//HERE we prepare to actually write metadata
				if(shouldAddTimestamp || shouldAddGPS) {
					Date createdDate = null;
					if(shouldAddTimestamp && created > 0) {
						// The database time is converted through Util.dateFromCocoaSecondsAndTZ
						// after being cut to whole seconds.
						createdDate = Util.dateFromCocoaSecondsAndTZ((long) created);
					}
					Double latitude = null;
					Double longitude = null;
					if(shouldAddGPS) {
						if(lat != -180 && lon != -180) {
							latitude = lat;
							longitude = lon;
						}
					}

					try {
						// The new EXIF is written to a temporary file, which then replaces the
						// export. If rewriting fails before the delete, the export stays
						// untouched.
						File tempFile = File.createTempFile("dbb", ".jpg");
						tempFile.deleteOnExit();

						changeExifMetadata(exportedFileToEdit, tempFile,
								createdDate, latitude, longitude);

						FileUtils.delete(exportedFileToEdit);
						FileUtils.moveFile(tempFile, exportedFileToEdit);
					} catch(Throwable t) {
						t.printStackTrace();
					}
				}
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
		
		/**
		 * Built lazily with the colon-separated pattern that EXIF date fields use.
		 */
		private DateFormat exifDateFormat = null;
		
		/** Writes the given date and GPS position into the EXIF data of a JPEG using Apache Commons Imaging.
		 * 
		 * @param jpegImageFile A source image.
	     * @param dst The output file.
	     * @param createdDate Date photo was taken.
	     * @param latitude Latitude - must be provided with longitude (nullable)
	     * @param longitude Longitude - must be provided with latitude (nullable)
	     * @throws IOException
		 * @throws ImageReadException 
		 * @throws ImageWriteException 
		 */
		public void changeExifMetadata(File jpegImageFile, File dst,
                Date createdDate, Double latitude, Double longitude)
        		throws IOException, ImageReadException, ImageWriteException {
			if(exifDateFormat == null) exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    		try (FileOutputStream fos = new FileOutputStream(dst);
                	OutputStream os = new BufferedOutputStream(fos)) {

	            TiffOutputSet outputSet = null;
	            
	            // note that metadata might be null if no metadata is found.
	            final ImageMetadata metadata = Imaging.getMetadata(jpegImageFile);
	            final JpegImageMetadata jpegMetadata = null != metadata ? (JpegImageMetadata) metadata : null;
	            if (null != jpegMetadata) {
	                // note that exif might be null if no Exif metadata is found.
	                final TiffImageMetadata exif = jpegMetadata.getExif();

	                if (null != exif) {
	                    // TiffImageMetadata class is immutable (read-only).
	                    // TiffOutputSet class represents the Exif data to write.
	                    //
	                    // Usually, we want to update existing Exif metadata by
	                    // changing
	                    // the values of a few fields, or adding a field.
	                    // In these cases, it is easiest to use getOutputSet() to
	                    // start with a "copy" of the fields read from the image.
	                    outputSet = exif.getOutputSet();
	                }
	            }

	            // if file does not contain any exif metadata, we create an empty
	            // set of exif metadata.
	            if (null == outputSet) {
	                outputSet = new TiffOutputSet();
	            }

	            if(createdDate != null) {
		            // add date field.
		            final TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();
		            // The old value is removed before adding so the tag does not appear twice.
		            exifDirectory.removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
		            exifDirectory.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, exifDateFormat.format(createdDate));
	            }
	            
	            if(latitude != null && longitude != null) {
		            // add/update GPS info in output set.
		            outputSet.setGPSInDegrees(longitude, latitude);
	            }

	            // Rewrites only the EXIF segment into dst and copies the image data without
	            // re-encoding it.
	            new ExifRewriter()
	                    .updateExifMetadataLossless(jpegImageFile, os, outputSet);
	        }
	    }
	}
}
