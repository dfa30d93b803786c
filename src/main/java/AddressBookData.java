/*
 * Reads one contact from two SQLite databases of the address book: the name and organisation
 * columns of its ABPerson row, and its thumbnail bytes from ABThumbnailImage, both matched on the
 * same record id. The map it returns is keyed by the constants below. Callers pick the values out
 * of it by those keys, and formatDisplayName turns such values into one label.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Contacts of the phone's address book (AddressBook.sqlitedb, photos in
 * AddressBookImages.sqlitedb).
 */
public class AddressBookData {
	/**
	 * Keys of the map that getContactInfoForNum returns; FIRST to ORG hold strings.
	 */
	public static final String FIRST = "first";
	public static final String LAST = "last";
	public static final String MIDDLE = "middle";
	public static final String ORG = "org";
	/** The contact's thumbnail as image bytes. */
	public static final String THUMB = "thumb";

	/**
	 * The names and organisation of the contact recordId, and its thumbnail when abImages is
	 * given and has one; values are absent where the contact has none.
	 */
	public static Map<String, Object> getContactInfoForNum(Connection ab, Connection abImages, long recordId) throws SQLException {
		HashMap<String, Object> info = new HashMap<String, Object>();
		PreparedStatement stmt = ab.prepareStatement("SELECT First, Last, Middle, Organization FROM ABPerson WHERE ROWID=?");
		stmt.setLong(1, recordId);
		ResultSet rs = stmt.executeQuery();
		// With no row for recordId the map stays empty; with a row, all four keys are put, holding
		// null for empty columns.
		if (rs.next()) {
			info.put(FIRST, rs.getString(1));
			info.put(LAST, rs.getString(2));
			info.put(MIDDLE, rs.getString(3));
			info.put(ORG, rs.getString(4));
		}
		rs.close();
		stmt.close();
		if (abImages != null) {
			stmt = abImages.prepareStatement("SELECT data FROM ABThumbnailImage WHERE record_id=?");
			stmt.setLong(1, recordId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				info.put(THUMB, rs.getBytes(1));
			}
			rs.close();
			stmt.close();
		}
		return info;
	}

	/**
	 * "First Middle Last" of the parts that are there; else the organisation; else fallback
	 * (which may be null).
	 */
	public static String formatDisplayName(String first, String last, String org, String fallback, String middle) {
		StringBuilder sb = new StringBuilder();
		// Parts are trimmed and blank ones dropped, so first " Ann ", middle null and last "Lee"
		// give "Ann Lee" with one space.
		for (String part : new String[] {first, middle, last}) {
			if (part != null && part.trim().length() > 0) {
				if (sb.length() > 0) sb.append(' ');
				sb.append(part.trim());
			}
		}
		if (sb.length() > 0) {
			return sb.toString();
		}
		if (org != null && org.trim().length() > 0) {
			return org.trim();
		}
		return fallback;
	}
}
