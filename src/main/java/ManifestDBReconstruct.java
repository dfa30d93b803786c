/*
 * Rebuilds a backup manifest database from a damaged copy in two passes. First, recoverReconstruct
 * runs the damaged file through the sqlite3 command line's .recover into a temporary database and
 * copies the surviving records into _recordList. Then reconstruct2 searches the raw bytes for
 * embedded binary plists, decodes each as a keyed archive, and adds a record for each one whose
 * RelativePath maps to a known domain. Records come from both passes, so the identifier set from
 * getUsedIdents is passed to every addFakeRecord call. writeDB picks the encrypted or decrypted
 * writer depending on whether reconstruct2 was given a key.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;

public class ManifestDBReconstruct extends ManifestDBLocked{

	/** Scans for the string of bytes. Consuming the string it scanned for */
	public static boolean scanFor(InputStream fis, byte[] searchBytes) throws IOException {
		int matchedLength = 0;
		byte[] currByteArr = new byte[1];

		while (matchedLength < searchBytes.length) {
			if (fis.read(currByteArr) < 1) {
				return false;
			}
			byte currByte = currByteArr[0];
			if (currByte != searchBytes[matchedLength]) {
				matchedLength = 0;
			}

			if (currByte == searchBytes[matchedLength]) {
				matchedLength++;
			} else {
				matchedLength = 0;
			}
		}

		if (matchedLength != searchBytes.length) {
			throw new RuntimeException("Scan failed " + matchedLength);
		}
		return true;
	}

	public void reconstruct2(File tempFile, byte[] manifestKey, File backupFolder) {
		if (Main.DEBUG) {
			System.out.println("reconstruct2");
		}
		// The key is stored before any work, so a null key later makes writeDB choose the
		// decrypted writer and makes isEncryptedReconstruction return false.
		this.manifestKey = manifestKey;
		recoverReconstruct(tempFile);
		HashSet<Long> idents = getUsedIdents();
		// Caps how far one candidate plist may run past its header. The read counter stops before
		// this many bytes, so reset never has to return to a mark the buffer has already
		// discarded.
		int MARK_READ_LIMIT = 10 * 1024;

		try (FileInputStream is = FileUtils.openInputStream(tempFile);
				BufferedInputStream fis = new BufferedInputStream(is)) {
			while (true) {
				// scanFor consumes the header, so the header bytes are written back into bigPlist
				// by hand below.
				boolean foundPlist = scanFor(fis, ManifestDB.FIRST_BYTES_BPLIST);
				if(!foundPlist) {
					return;
				}
				
				System.out.println("found bplist");
				
				// The mark sits just after the header. Every failure path resets here, so scanning
				// resumes inside the rejected candidate and a plist nested within it can still be
				// found.
				fis.mark(MARK_READ_LIMIT);
				int currReadPastMark = 2;

				// Read till end of plist
				ByteArrayOutputStream bigPlist = new ByteArrayOutputStream();

				byte[] currByteArr = new byte[1];

				// Counts open plists. A header seen inside the body opens another level and each
				// completed trailer closes one. For example: outer header (1), inner header (2),
				// inner trailer (1), outer trailer (0), which ends the loop.
				int nestedPlistStack = 1;
				boolean successfulScan = true;
				int nestedStartProgress = 0;
				int nestedEndProgress = 0;
				bigPlist.write(FIRST_BYTES_BPLIST, 0, FIRST_BYTES_BPLIST.length);

				while (nestedPlistStack > 0) {
					if ( fis.read(currByteArr) < 1 || currReadPastMark++ >= MARK_READ_LIMIT) {
						successfulScan = false;
						break;
					}
					byte b = currByteArr[0];

					bigPlist.write(b);
					// Matches nested headers with the same restart rule as scanFor; a full match
					// resets the progress and deepens the nesting.
					if (b == ManifestDB.FIRST_BYTES_BPLIST[nestedStartProgress]) {
						nestedStartProgress++;
						if (nestedStartProgress == FIRST_BYTES_BPLIST.length) {
							nestedStartProgress = 0;
							nestedPlistStack++;
						}
					} else {
						nestedStartProgress = 0;
						if (b == ManifestDB.FIRST_BYTES_BPLIST[nestedStartProgress]) {
							nestedStartProgress++;
						}
					}

					// Detects the binary plist trailer: six or more zero bytes, then two size
					// bytes in 1..4. State 6 waits for the first size byte and state 7 for the
					// second; any other byte starts the search again.
					if (nestedEndProgress < 6) {
						if (b == 0) {
							nestedEndProgress++;
						} else {
							nestedEndProgress = 0;
						}
					} else if (nestedEndProgress == 6) {
						if (b == 0) {
							nestedEndProgress = 6;
						} else if (b == 1 || b == 2 || b == 3 || b == 4) {
							nestedEndProgress = 7;
						} else {
							nestedEndProgress = 0;
						}
					} else if (b == 1 || b == 2 || b == 3 || b == 4) {
						nestedEndProgress = 0;
						nestedStartProgress = 0;
						nestedPlistStack--;

						for (int i = 0; i < 24; i++) {
							if ( fis.read(currByteArr) < 1 || currReadPastMark++ >= MARK_READ_LIMIT) {
								successfulScan = false;
								break;
							}
							bigPlist.write(currByteArr[0]);
						}
						if (!successfulScan) { break; }
					} else {
						// A zero that fails the second size check counts as the first byte of a
						// new zero run.
						if (b == 0) {
							nestedEndProgress = 1;
						} else {
							nestedEndProgress = 0;
						}
					}

				}

				// When the stream ends or the limit is hit, the collected bytes are dropped and
				// the search resumes from the mark.
				if (!successfulScan) {
					fis.reset();
					continue;
				}
				
				byte[] toParse = bigPlist.toByteArray();
				bigPlist = null;

				try {
					// A plist that decodes to anything other than an archived object is skipped by
					// rewinding to the mark.
					Object archive = KeyedArchiveReader.readArchive(toParse);
					if (!(archive instanceof KeyedArchiveReader.ArchivedObject)) {
						fis.reset();
						continue;
					}
					KeyedArchiveReader.ArchivedObject metadata = (KeyedArchiveReader.ArchivedObject) archive;
					String relativePath = metadata.stringForKey("RelativePath");
					String impliedDomain = null;

					// The domain is inferred from the path alone, using prefix tests for system
					// and media paths and exact names for two app containers. The first match
					// wins, and an unmatched path leaves it null.
					if (relativePath.startsWith("Library/SMS/Attachments")
							|| relativePath.startsWith("Media/PhotoStreamsData")) {
						impliedDomain = "MediaDomain";
					} else if (relativePath.startsWith("Media/PhotoData")
							|| relativePath.startsWith("Media/DCIM")) {
						impliedDomain = "CameraRollDomain";
					} else if (relativePath.startsWith("Library/SMS/sms.db")
							|| relativePath.startsWith("Library/AddressBook/")
							|| relativePath.startsWith("Library/SMS/Drafts/")
							|| relativePath.startsWith("Library/Mobile Documents/")) {
						impliedDomain = "HomeDomain";
					} else if (relativePath.startsWith("Documents/stitches/project_")
							|| relativePath.startsWith("Documents/stitches/current.stitch/")) {
						impliedDomain = "AppDomain-com.bigblueclip.picstitch";
					} else if (relativePath.equals("ChatStorage.sqlite")
							|| relativePath.equals("Contacts.sqlite")
							|| relativePath.equals("ChatSearch.sqlite")
							|| relativePath.equals("Library/Preferences/group.net.whatsapp.WhatsApp.shared.plist")
							|| relativePath.equals("pw.dat")
							|| relativePath.equals("PPDB.plist")
							|| relativePath.equals("ContactsV2.sqlite")
							|| relativePath.equals("Biz/Biz.sqlite")
							|| relativePath.equals("Media/Profile/Photo.jpg")
							|| relativePath.equals("emoji.sqlite")
							|| relativePath.equals("emojis.sqlite")
							|| relativePath.startsWith("Message/")
						) { 
						impliedDomain = "AppDomainGroup-group.net.whatsapp.WhatsApp.shared";
					} else if (relativePath.equals("Documents/StatusMessages.plist")
							|| relativePath.equals("Documents/SyncHistory.plist")
							|| relativePath.equals("Documents/wallpaper")
							|| relativePath.equals("Library/Preferences/net.whatsapp.WhatsApp.plist")
							|| relativePath.equals("Documents/Colors.plist")
							|| relativePath.equals("Documents/blockedcontacts.dat")
							|| relativePath.equals("Documents/calls.log")
							|| relativePath.equals("Library/Backup/Uploaded.plist")
							|| relativePath.equals("Documents/current_wallpaper.jpg")
							|| relativePath.equals("Library/FieldStats/wam.wam")
							|| relativePath.equals("Library/Logs/active.log")
							|| relativePath.equals("Library/Preferences/UITextInputContextIdentifiers.plist")
						) { 
						impliedDomain = "AppDomain-net.whatsapp.WhatsApp";
					}

					// A size of 0 gives flags 2 and any other size gives 1; the backup-folder
					// check below can still change 2 to 1.
					short dbflags = 0;
					long size = metadata.longForKey("Size");
					if (size == 0) {
						dbflags = 0x2;
					} else {
						dbflags = 1;
					}

					if (impliedDomain != null) {
						// The record carries the carved plist bytes, wrapped as a stream.
						ManifestDB.Record r = new ManifestDB.Record(null, impliedDomain, relativePath, dbflags, new ByteArrayInputStream(toParse));						
						if (Util.findRecordInBackup(backupFolder, r) != null) {
							// File exists in the backup folder, so mark it as a regular file.
							r.dbflags = 1;
						}
						addFakeRecord(r, idents, false);
					} else {
						if(Main.DEBUG) {
							System.out.println("Cannot reconstruct domain for: " + relativePath);
						}
					}
					// A successful parse does not reset, so the search continues after this
					// plist's trailer rather than inside it.
					continue;
				} catch(Exception e) {
					// Any failure while parsing or adding prints the cause chain and rewinds to
					// the mark, so one bad candidate does not stop the scan.
					Throwable t = e;
					while(t != null) {
						t.printStackTrace();
						t = t.getCause();
					}
					// Carry on.
					fis.reset();
				} catch(OutOfMemoryError e) {
					// An OutOfMemoryError while decoding is handled the same way, so a huge
					// candidate does not end the scan either.
					Throwable t = e;
					while(t != null) {
						t.printStackTrace();
						t = t.getCause();
					}
					// Carry on.
					fis.reset();
				} 
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	@Override
	public void writeDB(File toWriteTo, PrintStream repairLogPW) {
		// A null key means the manifest is written unencrypted; otherwise the parent's encrypting
		// writer is used.
		if (manifestKey == null) {
			super.writeDBDecrypted(toWriteTo, repairLogPW);
		} else {
			super.writeDB(toWriteTo, repairLogPW);
		}
	}
	
	public boolean isEncryptedReconstruction() {
		return this.manifestKey != null;
	}
	
	private void recoverReconstruct(File corruptDatabaseTempFile) {
		
        // Only attempted off Mac. Expects sqlite3.exe in the parent folder of the Java home,
        // else Debian's sqlite3.
        if(!Util.IS_MAC) try {
        	File javaHome = new File(System.getProperty("java.home"));
        	
        	File sqlite3Exe = new File(javaHome.getParentFile(), "sqlite3.exe");
        	if (!sqlite3Exe.exists()) sqlite3Exe = new File("/usr/bin/sqlite3");

            File new_db_file = File.createTempFile("Manifest", ".db");
            // This removes the temporary file at exit even in debug mode, where the explicit
            // delete below is skipped.
            new_db_file.deleteOnExit();

            // Pipe the ".recover" output of the corrupt database into a fresh one, run through cmd.
            String sqliteCommand = "\"" + sqlite3Exe.getAbsolutePath() + "\" \"" + corruptDatabaseTempFile + "\" .recover | \"" + sqlite3Exe.getAbsolutePath() + "\" \"" + new_db_file.getAbsolutePath() + "\"";
            if(Main.DEBUG) {
            	System.out.println(sqliteCommand);
            }

            // cmd /C (sh -c) is needed because the pipe between the two sqlite3 processes is shell
            // syntax, which exec does not interpret.
            String[] argz = sqlite3Exe.getName().endsWith(".exe") ? new String[] {"cmd", "/C", sqliteCommand} : new String[] {"sh", "-c", sqliteCommand};
            Process p = Runtime.getRuntime().exec(argz);

            if(Main.DEBUG) {
            	System.out.println("Recovering to " + new_db_file);
            }
            // Blocks until both sqlite3 processes finish, so the temporary database is complete
            // before it is opened.
            p.waitFor();

        	ManifestDB recoveredManifest = new ManifestDB(new_db_file.getParentFile(), new_db_file.getName());

        	for (MBDB.Record r: recoveredManifest.getRecordList()) {
        		// Recovered records are appended to _recordList, not swapped in for it.
        		_recordList.add(r);
        	}
        	
        	if(Main.DEBUG) {
        		System.out.println("Records after .recover: " + _recordList.size());
        	}

        	if(!Main.DEBUG) { FileUtils.deleteQuietly(new_db_file); }

        } catch (Throwable failed) {
        	if(Main.DEBUG) {
        		failed.printStackTrace();
        	} else {
        		// Outside debug mode the failure is sent through Util.postCrashReport instead of
        		// being printed.
        		Util.postCrashReport(failed, true);
        	}
        }
        else if(Main.DEBUG) { System.out.println("Not trying sqlite recovery on Mac yet."); }
	}
}
