/*
 * Indexes a file list's records by "domain-path" for constant-time lookups, built once when
 * constructed. Lookups that need a prefix or a path in any domain still scan the whole list each
 * call. reverseMapFromMBDB instead keys records by the name of their file in the backup folder.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A backup's records hashed by domain and path, for quick lookups.
 */
public class HashRecordList {
	/**
	 * Keyed by domain + "-" + path. If two records share a key, the later one in the list wins.
	 */
	private final HashMap<String, MBDB.Record> byDomainAndPath = new HashMap<String, MBDB.Record>();
	private final MBDB mbdb;

	private HashRecordList(MBDB mbdb) {
		this.mbdb = mbdb;
		for (MBDB.Record r : mbdb.getRecordList()) {
			byDomainAndPath.put(r.domain + "-" + r.path, r);
		}
	}

	/**
	 * Null for a null list.
	 */
	public static HashRecordList fromMBDB(MBDB mbdb) {
		return mbdb == null ? null : new HashRecordList(mbdb);
	}

	/**
	 * Maps each file's name in the backup folder (its hashed file ID) to its record; null for a
	 * null list.
	 */
	public static Map<String, MBDB.Record> reverseMapFromMBDB(MBDB mbdb) {
		if (mbdb == null) {
			return null;
		}
		HashMap<String, MBDB.Record> retVal = new HashMap<String, MBDB.Record>();
		for (MBDB.Record r : mbdb.getRecordList()) {
			String location = r.backupLocation();
			// Keeps the part after the last separator. backupLocation returns a bare hex name, so
			// lastIndexOf gives -1 and the whole name is used.
			retVal.put(location.substring(location.lastIndexOf(java.io.File.separatorChar) + 1), r);
		}
		return retVal;
	}

	public MBDB.Record findRecord(String domain, String path) {
		return byDomainAndPath.get(domain + "-" + path);
	}

	public Iterator<MBDB.Record> findRecordWithPathPrefix(String domain, String prefix) {
		ArrayList<MBDB.Record> found = new ArrayList<MBDB.Record>();
		for (MBDB.Record r : mbdb.getRecordList()) {
			// Records with a null path are skipped. domain must be non-null or this throws.
			if (domain.equals(r.domain) && r.path != null && r.path.startsWith(prefix)) {
				found.add(r);
			}
		}
		// The iterator runs over a fresh list, so later changes to mbdb do not affect it.
		return found.iterator();
	}

	/**
	 * Every record with this relative path, in any domain.
	 */
	public List<MBDB.Record> getIterableFilesWithPath(String relPath) {
		ArrayList<MBDB.Record> found = new ArrayList<MBDB.Record>();
		for (MBDB.Record r : mbdb.getRecordList()) {
			if (relPath.equals(r.path)) {
				found.add(r);
			}
		}
		return found;
	}
}
