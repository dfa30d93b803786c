/*
 * Reads a newer backup's file list from the Files table of its SQLite manifest into records, and
 * makes new records for files added later. Each row's archived MBFile blob is kept unchanged and
 * parsed once in the Record constructor for the key, size, mode, times and inode, which the rest
 * of the program reads from the MBDB.Record fields. A record's on-disk name comes from its fileID,
 * either taken from the row or derived from domain and path the first time it is asked for.
 */
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * The file list of a newer backup, read from its Manifest.db: table Files(fileID, domain,
 * relativePath, flags, file), the file column holding an archived MBFile plist.
 */
public class ManifestDB extends MBDB {
	/**
	 * The eight bytes that open a binary plist.
	 */
	public static final byte[] FIRST_BYTES_BPLIST = {'b', 'p', 'l', 'i', 's', 't', '0', '0'};

	public ManifestDB() {
	}

	/**
	 * Loads every record of the plain (or already decrypted) database dir/dbFileName.
	 */
	public ManifestDB(File dir, String dbFileName) throws SQLException {
		// The connection is closed in the finally block whether or not the query fails; the column
		// indexes below follow the SELECT order.
		Connection conn = SqliteJDBC.connectToDB(new File(dir, dbFileName));
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT fileID, domain, relativePath, flags, file FROM Files");
			while (rs.next()) {
				InputStream blob = rs.getBinaryStream(5);
				_recordList.add(new Record(rs.getString(1), rs.getString(2), rs.getString(3), rs.getShort(4), blob));
			}
			rs.close();
			stmt.close();
		} finally {
			conn.close();
		}
	}

	@Override
	public MBDB.Record newRecord(String domain, String path) {
		// A null fileID is derived from domain and path on first use; flags 1 marks a plain file,
		// and with no blob the size, mode, times and inode stay zero.
		Record r = new Record(null, domain, path, (short) 1, null);
		_recordList.add(r);
		return r;
	}

	public static class Record extends MBDB.Record {
		/** Files.flags: 1 file, 2 folder, 4 link. */
		public short dbflags;
		public long inode;
		/** The archived MBFile as read, written back as it is. */
		public byte[] fileBlob;
		private String fileID;

		/**
		 * fileID may be null: it is then the SHA-1 of "domain-path". plistBlob, when not null,
		 * is the archived MBFile with the times, size, mode and encryption key.
		 */
		public Record(String fileID, String domain, String path, short dbflags, InputStream plistBlob) {
			super(domain, path);
			this.fileID = fileID;
			this.dbflags = dbflags;
			// flags, which the MBDB code shares, starts out equal to dbflags.
			this.flags = dbflags;
			if (plistBlob != null) {
				try {
					fileBlob = IOUtils.toByteArray(plistBlob);
					KeyedArchiveReader.ArchivedObject mbfile = (KeyedArchiveReader.ArchivedObject) KeyedArchiveReader.readArchive(fileBlob);
					setRawDecryptionKey(mbfile.bytesForKey("EncryptionKey"));
					size = mbfile.longForKey(KeyedArchiveReader.MBFILE_SIZE);
					mode = mbfile.intForKey(KeyedArchiveReader.MBFILE_MODE);
					time1 = mbfile.longForKey(KeyedArchiveReader.MBFILE_LASTMODIFIED);
					time2 = mbfile.longForKey(KeyedArchiveReader.MBFILE_LASTSTATUSCHANGE);
					time3 = mbfile.longForKey(KeyedArchiveReader.MBFILE_BIRTH);
					inode = mbfile.longForKey(KeyedArchiveReader.MBFILE_INODENUMBER);
				} catch (Exception e) {
					// A blob that fails to read or parse leaves every field not yet set at zero,
					// and the record is still built.
					if(Main.DEBUG) e.printStackTrace();
				}
			}
		}

		public String getFileID() {
			if (fileID == null) {
				// Computed once and cached, so changing domain or path afterwards does not change
				// the id.
				fileID = DigestUtils.sha1Hex(domain + "-" + path);
			}
			return fileID;
		}

		public void forceAlternateFileID(String id) {
			fileID = id;
		}

		@Override
		public String backupLocation() {
			String id = getFileID();
			// The file lies in a folder named for the id's first two characters: an id starting
			// with ab is found at ab/ followed by the whole id.
			return id.substring(0, 2) + File.separator + id;
		}

		@Override
		public boolean isBackedUpFile() {
			return dbflags == 1;
		}
	}
}
