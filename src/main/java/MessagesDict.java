/*
 * Reads and writes the app's SQLite message store, which holds text messages or voicemails
 * depending on Kind.softwareKind, and fills it from macOS Messages databases, Messages archive
 * files and the macOS address book. Readers build one WHERE clause from three parts: device ids
 * (getDeviceIDQuery), conversation partners (getNumberQA) and an optional date window (DateQuery).
 * They bind the values in that same order, then return lists, names, images or a ResourceIterator
 * that keeps its connection open until close. Contact names and images are kept in static caches
 * keyed by the device-id list, and the image cache is disposed whenever the device set changes.
 * Thumbnail generation walks rows that have a picture but no preview at the chosen resolution,
 * tries a chain of native and library renderers, and writes each new preview path back on the SWT
 * display thread. Deleted messages carry mid=-1: every reader filters on mid>=0, and purgeDeleted
 * removes those rows together with their files.
 */
import java.awt.Dimension;
import java.awt.color.CMMException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.stream.ImageInputStream;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Positions;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.tika.Tika;
import org.apache.tika.io.TikaInputStream;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.scale.AWTUtil;
import org.sqlite.SQLiteException;

/**
 * Nearly every member is static and opens its own connection to getDatabaseFile(). The only
 * instance state is the PDB passed to the constructor, and the PDB.I callback takes no action.
 */
public class MessagesDict implements PDB.I {

    /*
     * Messages marked for deletion have mid=-1.
     * purgeDeleted removes those rows together with their attachment files.
     */

    public static final int HIGHRES_THUMBNAIL_DIM = 500;
    /**
     * Low-resolution preview files start with this prefix. The thumbnail query's "preview NOT LIKE
     * '%prefix%'" test uses it to tell whether a row already has a preview made at the current
     * resolution.
     */
    public static final String LOWRES_THUMBNAIL_PREFIX = "zdmthumb";
    /**
     * High-resolution counterpart of the low-resolution prefix, paired with HIGHRES_THUMBNAIL_DIM.
     * Because the two prefixes differ, changing the resolution preference makes every existing
     * preview count as out of date, so it is generated again.
     */
    public static final String HIGHRES_THUMBNAIL_PREFIX = "zdmthmbh";
    /**
     * Sentinel partner value meaning every conversation. getNumberQA turns it into "? is not null"
     * bound to "1", which is true for every row, and getDateRangeForContact drops the partner
     * condition when it sees this value.
     */
    public static final String THE_ALL_CONTACT = "All Contacts";
    private PDB myPDB;

    /**
     * Compacts the SQLite file at path f. Try-with-resources closes the statement and then the
     * connection, and any failure, including a failed connect, is rethrown unchecked.
     */
    public static void vacuumDB(String f) {
        try (Connection conn = SqliteJDBC.connectToDB(f); PreparedStatement stmt = conn.prepareStatement("vacuum")) {
            stmt.execute();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static final Boolean mark = Boolean.TRUE;

    private static final boolean DEBUG_CONTACTS = false;
    private static final boolean DEBUG_OUTGOING_ACCOUNTS = false;
    private static final boolean DEBUG_CONTACTS_SHOW_NUMBERS = false;

    public MessagesDict(PDB pdb) {
        myPDB = pdb;
    }

    /**
     * This class gets no per-message callbacks, so the method has an empty body.
     */
    @Override
    public void processMessage(PDB.Message m) {
    }

    /**
     * Every database-touching method in this class goes through here, so a product kind other than
     * text messages or voicemail makes those methods throw unless they check the kind first.
     */
    static String getDatabaseFile() {
        String retVal = null;
        switch (Kind.softwareKind) {
            case TEXTMESSAGE:
                retVal = PDB.decipherAppDir + File.separator + "sms.sqlite";
                break;
            case VOICEMAIL:
                retVal = PDB.decipherAppDir + File.separator + "vm.sqlite";
                break;
            default:
                throw new RuntimeException("Unknown database file for messages dict.");
        }
        return retVal;
    }

    /**
     * Runs in stages so progress can be shown. Deleted rows without attachments go first in single
     * bulk deletes. The remaining attachment rows are then counted and deleted in chunks, removing
     * their files before each row. A final bulk delete clears whatever mid=-1 rows are left. Only
     * text-message and voicemail stores are supported.
     */
    public static void purgeDeleted(Label t, ProgressBar pb) throws SQLException {

        switch (Kind.softwareKind) {
            case TEXTMESSAGE:
                // The connection is not opened in a try block, so an SQLException thrown part way
                // leaves it open and propagates to the caller.
                Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());

                // Text rows with no picture have no files on disk, so one statement can remove
                // them all without the per-row loop.
                Splitter.updateText(t, "Deleting messages without attachments...");

                // wipe out all that isn't pictures
                PreparedStatement deleteThemAllStmt = conn.prepareStatement("delete from txt WHERE mid=-1 AND picture is null");
                deleteThemAllStmt.executeUpdate();
                deleteThemAllStmt.close();

                // Rows whose picture ends in placeholder.png are removed here without deleting any
                // file, so the placeholder image itself is never passed to the file-deletion loop
                // below.
                PreparedStatement deleteThemAllStmt1 = conn.prepareStatement("delete from txt WHERE mid=-1 AND picture like '%placeholder.png'");
                deleteThemAllStmt1.executeUpdate();
                deleteThemAllStmt1.close();

                Splitter.updateText(t, "Counting attachments to delete...");

                // Counts the rows still owning attachment files. The count only sets the progress
                // bar maximum and the "[done/total]" label; the loop itself does not rely on it.
                PreparedStatement countStmt = conn.prepareStatement("SELECT count(uid) from txt where mid=-1 and picture is not null;");
                ResultSet countRS = countStmt.executeQuery();
                int photoMessagesTotal = countRS.getInt(1);
                countRS.close();
                countStmt.close();

                // Both platforms use the same chunk size, 1000 rows per SELECT.
                long CHUNK_SIZE = Util.IS_MAC ? 1000l : 1000l;
                long total = 0;
                Splitter.setProgressBarMax(pb, photoMessagesTotal);
                Splitter.updateText(t, "Deleting attachments: [0/" + photoMessagesTotal + "]");

                /*
                 * Delete in chunks of CHUNK_SIZE rows.
                 */
                boolean workToDo = true;
                // Prepared once with a LIMIT and executed again on each pass. Every row a pass
                // returns is deleted during that pass, so the next execution returns the next
                // batch. For example, 2500 rows give passes of 1000, 1000 and 500, and then an
                // empty pass leaves workToDo false and ends the loop.
                PreparedStatement toDeleteStmt = conn
                        .prepareStatement("SELECT uid, picture, preview from txt where mid=-1 and picture is not null limit " + CHUNK_SIZE);
                do {
                    workToDo = false;
                    ResultSet absolutePathsToDelete = toDeleteStmt.executeQuery();
                    while (absolutePathsToDelete.next()) {
                        long uid = absolutePathsToDelete.getLong(1);
                        String absPath = absolutePathsToDelete.getString(2);
                        if (absPath != null && absPath.length() > 0) {

                            // Stored paths are mapped by file name into the app directory. A
                            // missing file gives null and deletion is skipped, but the row is
                            // still deleted below.
                            File toDelete = getAttachmentFile(absPath);
                            if (toDelete != null) {
                                FileUtils.deleteQuietly(toDelete);
                            }
                        }
                        String previewAbsPath = absolutePathsToDelete.getString(3);
                        if (previewAbsPath != null && previewAbsPath.length() > 0) {

                            // The preview thumbnail is a separate file from the picture and is
                            // deleted the same way, when present.
                            File toDelete = getAttachmentFile(previewAbsPath);
                            if (toDelete != null) {
                                FileUtils.deleteQuietly(toDelete);
                            }
                        }
                        // Rows are deleted one by one by uid, after their files, so a row always
                        // leaves the table together with or after its files and never before them.
                        PreparedStatement deleteRowStmt = conn.prepareStatement("DELETE from txt where uid=?");
                        deleteRowStmt.setLong(1, uid);
                        deleteRowStmt.executeUpdate();
                        deleteRowStmt.close();
                        workToDo = true;
                        total++;
                    }
                    absolutePathsToDelete.close();
                    // Progress is refreshed once per chunk, not per row, so the UI updates about
                    // once every 1000 rows.
                    Splitter.updateText(t, "Deleting attachments: [" + total + "/" + photoMessagesTotal + "]");
                    Splitter.updateProgressBar(pb, (int) total);
                } while (workToDo);
                Splitter.updateText(t, "Finalizing deletion...");
                toDeleteStmt.close();

                // Final sweep: removes any mid=-1 rows still present, whatever their picture
                // column holds.
                PreparedStatement deleteThemAllStmt2 = conn.prepareStatement("delete from txt where mid=-1");
                deleteThemAllStmt2.executeUpdate();
                deleteThemAllStmt2.close();

                conn.close();
                break;
            // The voicemail path uses chunks of 10 rows and prepares its SELECT again on each
            // pass. The stop rule is the same: a pass that returns no rows ends the loop.
            case VOICEMAIL:
                Splitter.updateText(t, "Counting attachments to delete...");

                conn = SqliteJDBC.connectToDB(getDatabaseFile());
                countStmt = conn.prepareStatement("SELECT count(uid) from vm where mid=-1 and audio is not null;");
                countRS = countStmt.executeQuery();
                int audioMessagesTotal = countRS.getInt(1);
                countRS.close();
                countStmt.close();

                CHUNK_SIZE = 10;
                total = 0;
                Splitter.setProgressBarMax(pb, audioMessagesTotal);
                Splitter.updateText(t, "Deleting audio files: [0/" + audioMessagesTotal + "]");

                workToDo = true;
                do {
                    workToDo = false;
                    toDeleteStmt = conn.prepareStatement("SELECT uid, audio from vm where mid=-1 and audio is not null limit " + CHUNK_SIZE);
                    ResultSet absolutePathsToDelete = toDeleteStmt.executeQuery();
                    while (absolutePathsToDelete.next()) {
                        long uid = absolutePathsToDelete.getLong(1);
                        String absPath = absolutePathsToDelete.getString(2);
                        if (absPath != null && absPath.length() > 0) {

                            // Deletes the audio file found by name, then a file with the same base
                            // name and an .mp3 extension in PDB.decipherAppDirFile. For example,
                            // stored "x.wav" also removes "x.mp3".
                            File toDelete = getAttachmentFile(absPath);
                            if (toDelete != null) {
                                Util.quickDeleteFile(toDelete);
                                String asmp3 = FilenameUtils.getBaseName(toDelete.getName()) + ".mp3";
                                toDelete = new File(PDB.decipherAppDirFile, asmp3);
                                Util.quickDeleteFile(toDelete);
                            }
                        }

                        PreparedStatement deleteRowStmt = conn.prepareStatement("DELETE from vm where uid=?");
                        deleteRowStmt.setLong(1, uid);
                        deleteRowStmt.executeUpdate();
                        deleteRowStmt.close();
                        workToDo = true;
                        total++;
                    }
                    absolutePathsToDelete.close();
                    toDeleteStmt.close();
                    Splitter.updateText(t, "Deleting audio files: [" + total + "/" + audioMessagesTotal + "]");
                    Splitter.updateProgressBar(pb, (int) total);
                } while (workToDo);
                Splitter.updateText(t, "Finalizing deletion...");
                // Final sweep of any mid=-1 voicemail rows left after the chunked loop.
                toDeleteStmt = conn.prepareStatement("delete from vm where mid=-1");
                toDeleteStmt.executeUpdate();
                toDeleteStmt.close();

                conn.close();
                break;
            default:
                // Any other product kind has no deletion scheme here, and the exception names the
                // product.
                throw new RuntimeException("Delete not implemented for " + Util.getProductName());
        }

    }

    /**
     * Returns the did column of every device row as decimal strings; the other selected columns
     * are not read. Any failure is rethrown unchecked.
     */
    public Set getDevices() {
        try {
            Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            Set<String> retVal = new HashSet<>();
            PreparedStatement devicesStmt = conn.prepareStatement("SELECT did, udid, name, version, modified FROM devices");
            ResultSet devices = devicesStmt.executeQuery();
            while (devices.next()) {
                retVal.add(String.valueOf(devices.getLong(1)));
            }
            conn.close();
            return retVal;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the display name of the device whose udid matches. An unknown udid updates nothing, and
     * every exception is caught with no action, so the caller gets no signal either way.
     */
    public static void renameDevice(String udid, String newName) {
        try {
            Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            PreparedStatement deviceRenameStmt = conn.prepareStatement("UPDATE devices set name=? where udid=?");
            deviceRenameStmt.setString(1, newName);
            deviceRenameStmt.setString(2, udid);
            deviceRenameStmt.executeUpdate();
            deviceRenameStmt.close();
            conn.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Stores a manual phonebook entry (manual_entry=1) for address under the device that has this
     * udid. INSERT OR REPLACE replaces an existing row when one conflicts with the table's unique
     * key. The modified time is Unix seconds minus PDB.APPLE_EPOCH_OFFSET.
     */
    public static void renameContact(String address, String udid, String name, String company) {
        try {
            Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            // getThisComputerDID returns -1 when no device has this udid, and the entry is then
            // written with did -1.
            long did = getThisComputerDID(conn, udid);
            PreparedStatement personRenameStmt = conn
                    .prepareStatement("INSERT or REPLACE into phonebook(manual_entry, number, name, organization, did, modified) VALUES (1,?,?,?,?,?)");
            personRenameStmt.setString(1, address);
            personRenameStmt.setString(2, name);
            personRenameStmt.setString(3, company);
            personRenameStmt.setLong(4, did);
            personRenameStmt.setLong(5, (System.currentTimeMillis() / 1000) - PDB.APPLE_EPOCH_OFFSET);
            personRenameStmt.executeUpdate();
            personRenameStmt.close();
            conn.close();

            // Drops both cached variants of this contact's name (with and without number) so that
            // lookupNameForContact reads the new name. The key matches only lookups made with a
            // single-device array. For example, did 3 and address "5551234" give "[3]5551234true"
            // and "[3]5551234false".
            if (lookupNameForContactCache != null) {
                String keyPrefix = Arrays.toString(new String[] { "" + did }) + address;
                lookupNameForContactCache.remove(keyPrefix + "true");
                lookupNameForContactCache.remove(keyPrefix + "false");
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * did must parse as a long. Any Throwable, including a NumberFormatException or a database
     * error, makes this return 0, so 0 can mean either no voicemails or a failure.
     */
    public static long getTotalVoicemails(String did) {
        try {
            Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            PreparedStatement countStmt = conn.prepareStatement("SELECT count(*) from vm where did=?");
            countStmt.setLong(1, Long.parseLong(did));
            ResultSet rs = countStmt.executeQuery();
            long retVal = 0;
            if (rs.next()) {
                retVal = rs.getLong(1);
            }
            rs.close();
            countStmt.close();
            conn.close();
            return retVal;
        }
        catch (Throwable t) {
            return 0;
        }
    }

    /**
     * A null predicate returns the full unsorted list; otherwise non-matching partners are removed
     * in place.
     */
    public ArrayList<String> getRecipientsForDevice(String[] dids, Predicate<String> p) {
        ArrayList<String> retVal = getRecipientsForDevice(dids);
        if (p == null) return retVal;
        filterByFilterText(retVal, p);
        return retVal;
    }

    /**
     * CollectionUtils.filter keeps only the elements for which the predicate is true, changing the
     * list in place.
     */
    private void filterByFilterText(ArrayList<String> othersList, Predicate<String> p) {
        CollectionUtils.filter(othersList, p);
    }

    public static boolean COUNT_CHATS = false;

    /**
     * Diagnostic run against a Messages-app connection, not the app store: each message's joined
     * chat handles are concatenated, and the distinct lists are counted in a TreeSet. The uniq
     * variant removes repeated handle ids within each list before concatenating, so the two
     * printed counts can differ.
     */
    public static void debugGroupChatCount(boolean uniq, Connection conn) throws SQLException {
        PreparedStatement getDistinctGroups;
        if (uniq) {
            getDistinctGroups = conn.prepareStatement(
                    "select group_concat(DISTINCT g.id) from message m join chat_message_join cmj on (m.ROWID = cmj.message_id) "
                            + "join chat_handle_join chj on (cmj.chat_id = chj.chat_id) "
                            + "LEFT OUTER JOIN handle mh on (mh.ROWID = m.handle_id) " + "join handle g on (chj.handle_id = g.ROWID) "
                            + "group by m.ROWID;");
        }
        else {
            getDistinctGroups = conn.prepareStatement(
                    "select group_concat(g.id) from message m join chat_message_join cmj on (m.ROWID = cmj.message_id) "
                            + "join chat_handle_join chj on (cmj.chat_id = chj.chat_id) "
                            + "LEFT OUTER JOIN handle mh on (mh.ROWID = m.handle_id) " + "join handle g on (chj.handle_id = g.ROWID) "
                            + "group by m.ROWID;");
        }

        ResultSet distinctGroupRS = getDistinctGroups.executeQuery();
        TreeSet<String> counts = new TreeSet<String>();
        while (distinctGroupRS.next()) {
            String id = distinctGroupRS.getString(1);
            counts.add(id);
        }
        System.out.print("Group chats " + (uniq ? "uniq:" : ":"));
        System.out.println(counts.size());

        distinctGroupRS.close();

        getDistinctGroups.close();

    }

    /**
     * Lists each conversation partner ("other") once, from the table for the current product kind.
     * mid>=0 leaves out deleted rows. Null or empty dids return an empty list without opening the
     * database.
     */
    public ArrayList<String> getRecipientsForDevice(String[] dids) {
        try {
            if (dids == null || dids.length == 0)
                return new ArrayList<String>();
            Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            ArrayList<String> retVal = new ArrayList<String>();

            String didQuery = getDeviceIDQuery(dids);
            String table;
            switch (Kind.softwareKind) {
                case TEXTMESSAGE:
                    table = "txt";
                    break;
                case VOICEMAIL:
                    table = "vm";
                    break;
                default:
                    throw new RuntimeException("Don't know how to get recipients for this program");
            }
            // The only placeholders in this statement come from getDeviceIDQuery, so the loop
            // below binds dids[i] to position i+1.
            PreparedStatement peopleStmt = conn.prepareStatement("SELECT other FROM " + table + " WHERE mid>=0 AND " + didQuery + " GROUP BY other ");
            for (int i = 0; i < dids.length; i++) {
                peopleStmt.setString(i + 1, dids[i]);
            }
            ResultSet people = peopleStmt.executeQuery();
            while (people.next()) {
                retVal.add(people.getString(1));
            }
            people.close();
            peopleStmt.close();
            conn.close();
            return retVal;
        }
        catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as the predicate overload with no filter.
     */
    public ArrayList<String> getSortedRecipientsByDateForDevice(String[] dids, boolean ascending) {
        return getSortedRecipientsByDateForDevice(dids, ascending, null);
    }

    /**
     * Orders partners by their earliest message (ascending) or their latest message (descending).
     * For example, A with dates 10 and 50 and B with dates 20 and 40 give A,B ascending (min 10 <
     * 20) and A,B descending (max 50 > 40). The predicate is applied in Java after the query.
     */
    public ArrayList<String> getSortedRecipientsByDateForDevice(String[] dids, boolean ascending, Predicate<String> p) {
        try {
            if (dids == null || dids.length == 0)
                return new ArrayList<String>();
            Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            // The same aggregate text is used in both the select list and the ORDER BY, so the
            // ordering follows that aggregate.
            final String minMax = (ascending ? "min" : "max") + "(date) ";
            final String asdDesc = ascending ? "ASC" : "DESC";
            String didQuery = getDeviceIDQuery(dids);
            PreparedStatement peopleStmt;
            switch (Kind.softwareKind) {
                case TEXTMESSAGE:
                    peopleStmt = conn
                            .prepareStatement("SELECT other, " + minMax + " FROM txt WHERE " + didQuery + " AND mid>=0 GROUP BY other ORDER BY " + minMax
                                    + asdDesc);
                    break;
                case VOICEMAIL:
                    peopleStmt = conn.prepareStatement(
                            "SELECT other, " + minMax + " FROM vm WHERE mid>=0 AND " + didQuery + " GROUP BY other ORDER BY " + minMax + asdDesc);
                    break;
                default:
                    throw new RuntimeException("Don't know how to get sorted recipients for this program");
            }
            for (int i = 0; i < dids.length; i++) {
                peopleStmt.setString(i + 1, dids[i]);
            }
            ResultSet peopleAndDates = peopleStmt.executeQuery();

            // Rows the predicate rejects are skipped; a null predicate keeps all rows.
            ArrayList<String> retVal = new ArrayList();
            while (peopleAndDates.next()) {
                String newbie = peopleAndDates.getString(1);
                if (p != null && !p.evaluate(newbie))
                    continue;
                retVal.add(newbie);
            }
            peopleAndDates.close();
            peopleStmt.close();
            conn.close();
            return retVal;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sorts the full partner list in Java with the given comparator after the database query.
     */
    public ArrayList<String> getRecipientsForDevice(String[] dids, Comparator c) {
        ArrayList retVal = getRecipientsForDevice(dids);
        Collections.sort(retVal, c);
        return retVal;
    }

    /**
     * Filters first and then sorts, so the comparator only sees the partners that were kept.
     */
    public ArrayList<String> getRecipientsForDevice(String[] dids, Comparator c, Predicate<String> p) {
        ArrayList<String> retVal = getRecipientsForDevice(dids);
        filterByFilterText(retVal, p);
        Collections.sort(retVal, c);
        return retVal;
    }

    /**
     * No date range is applied: both calendars are null, so DateQuery adds no condition.
     */
    public ResourceIterator<PDB.Message> getMsgItrForRecipientsAndDevice(String[] numbers, String[] dids, boolean oldFirst) {
        return getMsgItrForRecipientsAndDevice(numbers, dids, oldFirst, null, null);
    }

    // Returns the part after "prefix:" of an account, or null when it is empty
    private static String getNumEmailFromAccount(String account) {
        if (account == null) {
            return null;
        }
        String[] parts = account.split(":", 2);
        if (parts.length == 2) {
            String s = parts[1].trim();
            if (s.length() > 0) {
                return s;
            }
        }
        return null;
    }

    /**
     * Iterator backed by an open result set and connection. Callers must call close when done.
     * count is fixed when the iterator is created, and the account methods describe which accounts
     * sent the matched messages.
     */
    public interface ResourceIterator<T> extends Iterator<T> {
        public void close();

        public long count();

        public String getDeviceAccounts();

        public String getDeviceAccounts(String did);
    }

    /**
     * A SQL fragment (left) and the values for its placeholders (right), in placeholder order.
     * Callers append the values right after the device ids and before the date bounds, to match
     * where the fragment sits in the SQL.
     */
    private static class NumberMatcher {
        public String left;
        public ArrayList<Object> right;

        public NumberMatcher(String l, ArrayList<Object> r) {
            left = l;
            right = r;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(left);
            sb.append(" <<<< ");
            for (Object r : right) {
                sb.append(" ");
                sb.append(r.toString());
            }
            return sb.toString();
        }

        /**
         * Only String and Integer values occur: the Integer is the length limit for group
         * conversations. Any other type, or null, throws.
         */
        public static void setValue(PreparedStatement stmt, int index, Object numberMatchA) throws SQLException {
            if (numberMatchA instanceof String) {
                stmt.setString(index, (String) numberMatchA);
            }
            else if (numberMatchA instanceof Integer) {
                stmt.setInt(index, (Integer) numberMatchA);
            }
            else {
                throw new RuntimeException("How to set kind " + (numberMatchA == null ? "null" : numberMatchA.getClass()));
            }
        }
    }

    /**
     * Builds an OR of one clause per non-null number, wrapped in parentheses. With no usable
     * numbers the fragment is "false", so the query matches nothing. Each clause adds its values
     * to the list in the same order as its placeholders, which callers depend on when binding.
     */
    private static NumberMatcher getNumberQA(String[] numbers) {
        StringBuffer numberMatchQ = new StringBuffer();
        ArrayList<Object> numberMatchA = new ArrayList<Object>(numbers.length);
        boolean hasOpenParen = false;
        boolean needsOr = false;
        for (int i = 0; i < numbers.length; i++) {
            String number = numbers[i];
            if (number == null)
                continue;
            if (!hasOpenParen) {
                numberMatchQ.append("(");
                hasOpenParen = true;
            }
            if (needsOr)
                numberMatchQ.append(" OR ");
            else
                needsOr = true;
            // The all-contacts sentinel becomes a condition that is always true, bound to the
            // string "1".
            if (number.equals(THE_ALL_CONTACT)) {
                numberMatchQ.append("? is not null");
                numberMatchA.add("1");
            }
            else {
                // When the shortened form differs, a suffix LIKE matches stored numbers that end
                // with it, whatever prefix they carry. "NOT LIKE '%|%'" keeps group conversations
                // out of a one-to-one match.
                String shortString = Util.getShortPhone(number);
                if (shortString != null && !shortString.equals(number)) {
                    numberMatchQ.append("other LIKE ? AND other NOT LIKE '%|%'");
                    numberMatchA.add("%" + shortString);
                }
                else {
                    // Group key: every participant must appear as a substring, and the stored
                    // value can be no longer than the requested key. For example, "x|y" gives "(
                    // other like ?  AND other like ?  AND length(other)<=? )" with %x%, %y% and 3.
                    // That still matches "y|x" but leaves out a longer group such as "x|y|z".
                    if (number != null && number.contains("|")) {
                        String[] participants = number.split("\\|");
                        boolean and = false;
                        for (String part : participants) {
                            if (and) {
                                numberMatchQ.append(" AND other like ? ");
                            }
                            else {
                                numberMatchQ.append(" other like ? ");
                                and = true;
                            }

                            numberMatchA.add("%" + part + "%");
                        }
                        numberMatchQ.append(" AND length(other)<=? ");
                        numberMatchA.add(number.length());
                    }
                    else {
                        numberMatchQ.append("other=?");
                        numberMatchA.add(number);
                    }
                }
            }
        }
        if (hasOpenParen)
            numberMatchQ.append(")");
        else
            numberMatchQ.append("false");
        return new NumberMatcher(numberMatchQ.toString(), numberMatchA);
    }

    /**
     * Needs at least one id. One id gives "did=?" and three give "did in (?,?,?)". With an empty
     * array, repeat receives -1 and throws IllegalArgumentException.
     */
    private static final String getDeviceIDQuery(String[] dids) {
        String didQuery;
        if (dids.length == 1) {
            didQuery = "did=?";
        }
        else {
            didQuery = "did in (" + "?,".repeat(dids.length - 1) + "?)";
        }
        return didQuery;
    }

    /**
     * A WHERE fragment for an inclusive date window, together with its two bound values in the
     * store's own units.
     */
    static class DateQuery {
        String dateFilter;
        long dateStart;
        long dateEnd;

        private DateQuery(String df, long ds, long de) {
            dateFilter = df;
            dateStart = ds;
            dateEnd = de;
        }

        /**
         * The fragment is only set when both ends are given; otherwise it is empty and
         * needsToBeUsed is false. Text-message dates are Unix seconds minus
         * PDB.APPLE_EPOCH_OFFSET, and voicemail dates are plain Unix seconds. For example, a
         * calendar at 1,000,000,000,000 ms gives 1,000,000,000 s before the offset is taken off.
         */
        public static DateQuery getDateQueryFilter(Calendar startRange, Calendar endRange) {
            String dateFilter = "";
            long dateStart = 0;
            long dateEnd = 0;
            if (startRange != null && endRange != null) {
                //inclusive range
                dateFilter = " and date >= ? and date <= ? ";
                switch (Kind.softwareKind) {
                    case TEXTMESSAGE:
                        dateStart = startRange.getTimeInMillis() / 1000l - PDB.APPLE_EPOCH_OFFSET;
                        dateEnd = endRange.getTimeInMillis() / 1000l - PDB.APPLE_EPOCH_OFFSET;
                        break;
                    case VOICEMAIL:
                        dateStart = startRange.getTimeInMillis() / 1000l;
                        dateEnd = endRange.getTimeInMillis() / 1000l;
                        break;
                }
                if (Main.DEBUG) {
                    System.out.println("getDateQueryFilter date start: " + dateStart);
                    System.out.println("getDateQueryFilter date end: " + dateEnd);
                }
            }
            return new DateQuery(dateFilter, dateStart, dateEnd);
        }

        /**
         * Callers bind the two bounds only when this is true, so the number of bound values
         * matches the fragment.
         */
        public boolean needsToBeUsed() {
            return dateFilter != null && dateFilter.length() > 0;
        }
    }

    /**
     * Three statements share one WHERE clause and one binding order: device ids, then number
     * values, then date bounds. First the matching rows are counted. For text messages, the
     * outgoing accounts are then gathered per device. Finally the message query is returned
     * wrapped in an iterator that owns the connection. The fragments must stay in the order
     * didQuery, numberMatchers.left, dateFilter, or the bindings no longer line up.
     */
    public ResourceIterator<PDB.Message> getMsgItrForRecipientsAndDevice(String[] numbers, String[] dids, boolean oldFirst, Calendar startRange,
            Calendar endRange) {

        // Holds the last SQL text so that a failure can be rethrown with the statement text as its
        // message.
        String preparedStmtText = null;
        try {
            if (Main.DEBUG) {
                System.out.println("getMsgItrForRecipientsAndDevice dates: " + startRange + " - " + endRange);
            }
            Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            // Any kind other than text messages reads the voicemail table here, even though the
            // message query below rejects other kinds.
            String tableName = Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE ? "txt" : "vm";

            NumberMatcher numberMatchers = getNumberQA(numbers);

            DateQuery dateQuery = DateQuery.getDateQueryFilter(startRange, endRange);
            String didQuery = getDeviceIDQuery(dids);
            preparedStmtText = "SELECT count(uid) FROM " + tableName + " WHERE mid>=0 and " + didQuery + " and " + numberMatchers.left
                    + dateQuery.dateFilter;
            PreparedStatement countStmt = conn.prepareStatement(preparedStmtText);

            // Placeholder positions continue across the three groups. For example, two dids and
            // three number values put the date bounds at positions 6 and 7.
            int queryIndex = 1;
            for (int i = 0; i < dids.length; i++) {
                countStmt.setString(queryIndex, dids[i]);
                queryIndex++;
            }
            for (Object numberMatchA : numberMatchers.right) {
                NumberMatcher.setValue(countStmt, queryIndex, numberMatchA);
                queryIndex++;
            }
            if (dateQuery.needsToBeUsed()) {
                countStmt.setLong(queryIndex++, dateQuery.dateStart);
                countStmt.setLong(queryIndex++, dateQuery.dateEnd);
            }

            ResultSet countSet = countStmt.executeQuery();
            // A COUNT query always returns one row, so this guard only fires when the driver
            // returns none.
            if (!countSet.next()) {
                throw new RuntimeException("Unable to get messages count");
            }
            long count = countSet.getLong(1);
            countSet.close();
            countStmt.close();

            // devAccountsTmp ends up as a comma-joined list of all distinct sending accounts.
            // devAccountsMap holds a sorted set per device id, and cleanedUpDevAccountsMap holds
            // the same sets joined into one string per device.
            String devAccountsTmp = null;
            TreeMap<String, Set<String>> devAccountsMap = new TreeMap<String, Set<String>>();
            TreeMap<String, String> cleanedUpDevAccountsMap = new TreeMap<String, String>();
            switch (Kind.softwareKind) {
                case TEXTMESSAGE:
                    /*
                     * Do the total device lookup
                     */
                    PreparedStatement accountStmt = conn.prepareStatement("SELECT account, did FROM txt WHERE mid>=0 and " + didQuery
                            + " and incoming=0 and " + numberMatchers.left + dateQuery.dateFilter + " GROUP BY account, did");

                    // The account statement adds incoming=0, so only sent messages count, but it
                    // binds the same values in the same order as the count query.
                    queryIndex = 1;
                    for (int i = 0; i < dids.length; i++) {
                        accountStmt.setString(queryIndex, dids[i]);
                        queryIndex++;
                    }
                    for (Object numberMatchA : numberMatchers.right) {
                        NumberMatcher.setValue(accountStmt, queryIndex, numberMatchA);
                        queryIndex++;
                    }
                    if (dateQuery.needsToBeUsed()) {
                        accountStmt.setLong(queryIndex++, dateQuery.dateStart);
                        accountStmt.setLong(queryIndex++, dateQuery.dateEnd);
                    }

                    ResultSet accounts = accountStmt.executeQuery();
                    Set<String> acctSet = new TreeSet<String>();
                    while (accounts.next()) {
                        String account = accounts.getString(1);
                        if (account == null)
                            continue;
                        // Accounts with nothing after the prefix give null and are skipped for
                        // both the overall set and the per-device map.
                        String s = getNumEmailFromAccount(account);
                        if (s != null) {
                            acctSet.add(s);

                            String did = accounts.getString(2);
                            Set<String> accountsForDevice = devAccountsMap.get(did);
                            if (accountsForDevice == null) {
                                accountsForDevice = new TreeSet<String>();
                                devAccountsMap.put(did, accountsForDevice);
                            }

                            /*
                             * Per device accounts lookup:
                             * 1) email accounts are kept once each.
                             * 2) phone numbers that only differ in format are not added twice.
                             */
                            boolean alreadyHaveThis = false;
                            // Per-device de-duplication of phone numbers: a number is dropped when
                            // Util.getShortPhone maps it to the same string as a number already
                            // kept for that device. Emails take part in neither side of the
                            // comparison. The overall acctSet is not de-duplicated this way, so it
                            // can list both forms of one number.
                            if (!alreadyHaveThis) {
                                if (s.indexOf("@") < 0) {
                                    //not an email, check for short phone dupes
                                    String shortPhone = Util.getShortPhone(s);
                                    for (String otherNum : accountsForDevice) {
                                        if (otherNum.indexOf("@") < 0) {
                                            if (shortPhone.equals(Util.getShortPhone(otherNum))) {
                                                alreadyHaveThis = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            if (!alreadyHaveThis) {
                                accountsForDevice.add(s);
                            }

                        }
                    }
                    accounts.close();
                    accountStmt.close();
                    for (String deviceIDKey : devAccountsMap.keySet()) {
                        Set<String> accountsForThisDev = devAccountsMap.get(deviceIDKey);
                        cleanedUpDevAccountsMap.put(deviceIDKey, String.join(", ", accountsForThisDev));
                    }

                    StringBuilder sb = new StringBuilder();
                    boolean first = true;
                    for (String s : acctSet) {
                        if (!first) {
                            sb.append(", ");
                        }
                        first = false;
                        sb.append(s);
                    }
                    // An empty set gives null rather than an empty string, so getDeviceAccounts
                    // returns null when no sent message matched.
                    if (sb.length() > 0) {
                        devAccountsTmp = sb.toString();
                    }
                    else {
                        devAccountsTmp = null;
                    }
                    sb = null;
                    break;
                default:
                    devAccountsTmp = null;
                    break;
            }

            // A final copy is needed because the anonymous iterator below captures it.
            final String devAccounts = devAccountsTmp;

            PreparedStatement msgStmt;
            switch (Kind.softwareKind) {
                case TEXTMESSAGE:
                    // The select-list order is fixed: next() reads these columns by position, 1 to
                    // 25, so adding or moving a column means changing the getter indexes too. With
                    // the reactions preference off, rows whose associated_message_type lies
                    // between 2000 and 3999 inclusive are left out.
                    String txtForStmt = "SELECT uid, did, other, incoming, date, msg, preview," + " picture," + " orig_mid, chat_sender," + " service,"
                            + " expressive_send_style_id," + " alt_date," + " balloon_bundle_id," + " account," + " was_downgraded,"
                            + " error," + " subject," + " date_edited," + " attributedBody," + " item_type," + " group_action_type,"
                            + " group_action_other," + " group_title," + " share_status" + " FROM txt WHERE mid>=0 and " + didQuery + " and "
                            + numberMatchers.left + dateQuery.dateFilter + (Preferences.getBooleanPreferenceItem(Preferences.TM_SHOW_REACTIONS, true) ? "" : " AND (associated_message_type < 2000 or associated_message_type > 3999)")
                            + " ORDER BY date " + (oldFirst ? "ASC" : "DESC");
                    // When any requested partner is a group key (contains '|'), GROUP BY date,
                    // chat_sender, msg, attributedBody is put in just before ORDER BY. Rows that
                    // agree on all four values then come back as one row.
                    if (numbers != null) {
                        boolean hasGroup = false;
                        for (String otherText : numbers) {
                            if (otherText != null && otherText.contains("|")) {
                                hasGroup = true;
                                break;
                            }
                        }
                        if (hasGroup) {
                            StringBuilder sb = new StringBuilder(txtForStmt);
                            // " ORDER BY" is always present in the built text, so the index is
                            // valid.
                            int spliceIndex = sb.indexOf(" ORDER BY");
                            sb.insert(spliceIndex, " GROUP BY date, chat_sender, msg, attributedBody");
                            txtForStmt = sb.toString();
                        }
                    }
                    if (Main.DEBUG) {
                        System.out.println("TEXT FOR STMT IS: " + txtForStmt);
                    }
                    msgStmt = conn.prepareStatement(txtForStmt);
                    break;
                case VOICEMAIL:
                    // Voicemail rows have no reaction or group columns; their positions 1 to 8
                    // match the VOICEMAIL branch of next().
                    msgStmt = conn.prepareStatement("SELECT uid, did, other, date, audio, duration, transcript, trashed_date FROM vm where mid>=0 and "
                            + didQuery + " and " + numberMatchers.left + dateQuery.dateFilter + " ORDER BY date " + (oldFirst ? "ASC" : "DESC"));
                    break;
                default:
                    throw new RuntimeException("unable to get messages from this type of program");
            }
            queryIndex = 1;
            for (int i = 0; i < dids.length; i++) {
                msgStmt.setString(queryIndex, dids[i]);
                queryIndex++;
            }
            for (Object numberMatchA : numberMatchers.right) {
                NumberMatcher.setValue(msgStmt, queryIndex, numberMatchA);
                queryIndex++;
            }
            if (dateQuery.needsToBeUsed()) {
                msgStmt.setLong(queryIndex++, dateQuery.dateStart);
                msgStmt.setLong(queryIndex++, dateQuery.dateEnd);
            }
            ResultSet messages;
            try {
                // An SQLiteException while running the query is reported as a disk-space problem.
                // Other SQLExceptions reach the outer catch and are wrapped together with the
                // statement text.
                messages = msgStmt.executeQuery();
            }
            catch (SQLiteException sqle) {
                throw new CrashReporter.DiskSpaceException(sqle);
            }

            // needsNextCall and stillMore implement look-ahead over the result set. hasNext
            // advances the cursor at most once and remembers the answer. next uses that advance,
            // or advances the cursor itself when hasNext was not called, and then marks that a new
            // advance is needed.
            return new ResourceIterator<PDB.Message>() {
                private boolean needsNextCall = true;
                private boolean stillMore = true;

                @Override
                public String getDeviceAccounts() {
                    return devAccounts;
                }

                @Override
                public String getDeviceAccounts(String did) {
                    return cleanedUpDevAccountsMap.get(did);
                }

                // Repeated hasNext calls without next do not skip rows, because the cursor only
                // moves when needsNextCall is set.
                public boolean hasNext() {
                    try {
                        if (needsNextCall) {
                            stillMore = messages.next();
                            needsNextCall = false;
                        }
                        return stillMore;
                    }
                    catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }

                public PDB.Message next() {
                    try {
                        // Once hasNext has returned false, next always throws. Calling next
                        // directly at the end throws from the advance below instead.
                        if (!stillMore) {
                            throw new RuntimeException("Tried to next when hasNext returned false");
                        }
                        if (!needsNextCall) {
                            //ok we can read
                        }
                        else {
                            if (!messages.next()) {
                                throw new RuntimeException("Tried to next when there was no next");
                            }
                        }
                        needsNextCall = true;
                        PDB.Message m;
                        switch (Kind.softwareKind) {
                            case TEXTMESSAGE:
                                m = new PDB.Message();
                                m.uid = messages.getLong(1);
                                // The device is read as a number and turned into a decimal string,
                                // matching the form used for dids elsewhere.
                                m.device = String.valueOf(messages.getLong(2));
                                m.name = messages.getString(3);
                                m.incoming = messages.getBoolean(4);

                                m.was_downgraded = messages.getInt(16);
                                m.error = messages.getInt(17);

                                String service = messages.getString(11);
                                // Only the exact value "SMS" maps to SMS; null or any other
                                // service text is treated as iMessage.
                                if (service != null && service.equals("SMS")) {
                                    m.service = PDB.Message.MessageService.SMS;
                                }
                                else {
                                    m.service = PDB.Message.MessageService.iMessage;
                                }

                                PDB.setDate(m, messages.getLong(5));

                                long altDateL = messages.getLong(13);
                                // An alt_date of 0 (or NULL, which getLong reads as 0) leaves
                                // altDate unset.
                                if (altDateL != 0) {
                                    m.altDate = PDB.dateWithAppleEpochSeconds(altDateL);
                                }

                                String sendStyle = messages.getString(12);
                                if (sendStyle != null) {
                                    // intern() makes repeated style and bundle ids share one
                                    // String instance across all the messages read.
                                    m.expressive_send_style_id = sendStyle.intern();
                                }

                                String balloonProvider = messages.getString(14);
                                if (balloonProvider != null) {
                                    m.balloon_bundle_id = balloonProvider.intern();
                                }

                                String messageText = SqliteJDBC.getEmojiSafeString(messages, 6);
                                m.message = stripObjChars(messageText);

                                m.preview = messages.getString(7);
                                m.picture = messages.getString(8);

                                // Stored paths are mapped by file name into the app directory. A
                                // file that no longer exists turns the field into null instead of
                                // a stale path.
                                if (m.preview != null && m.preview.length() > 0) {
                                    m.preview = getAttachmentPath(m.preview);
                                }

                                if (m.picture != null && m.picture.length() > 0) {
                                    m.picture = getAttachmentPath(m.picture);
                                }

                                m.orig_mid = messages.getLong(9);
                                // Only do chat stuff in group chats
                                m.chat_sender = (m.name != null && m.name.indexOf('|') >= 0) ? messages.getString(10) : null;

                                /* incoming message accounts */

                                m.optAccount = getNumEmailFromAccount(messages.getString(15));

                                m.subject = messages.getString(18);
                                // date_edited is only set when it is positive. Together with an
                                // empty body and no attributedBody, it marks the message as
                                // deleted below.
                                long date_editedL = messages.getLong(19);
                                if (date_editedL > 0) {
                                    m.date_edited = PDB.dateWithAppleEpochSeconds(BigDecimal.valueOf(date_editedL));
                                }

                                //without plain text, fall back on the text stored in attributedBody
                                if (m.message == null || m.message.trim().length() == 0) {
                                    // Reads the archived attributed string as a map whose "String"
                                    // entry is another map with a "String" entry, and uses that
                                    // text only when it is not blank.
                                    byte[] bytes = messages.getBytes(20);
                                    if (bytes != null) {
                                        TypedStreamUnarchiver unarchiver = new TypedStreamUnarchiver(bytes);

                                        TreeMap<String, Object> attributedString = unarchiver.unarchiveObject();
                                        if (attributedString.containsKey("String")) {
                                            TreeMap<String, Object> nsstring = (TreeMap<String, Object>) attributedString.get("String");
                                            if (nsstring.containsKey("String")) {
                                                String newText = (String) nsstring.get("String");
                                                if (newText != null && newText.trim().length() > 0) {
                                                    m.message = stripObjChars(newText);
                                                }
                                            }
                                        }
                                    }
                                    else if (m.date_edited != null) {
                                        // An edited message with neither plain text nor
                                        // attributedBody is flagged as deleted.
                                        m.was_deleted = true;
                                    }
                                }
                                m.item_type = messages.getInt(21);
                                m.group_action_type = messages.getInt(22);
                                m.group_action_other = messages.getString(23);
                                m.group_title = messages.getString(24);
                                m.share_status = messages.getInt(25);

                                return m;
                            case VOICEMAIL:
                                // The voicemail date column holds Unix seconds, so it is
                                // multiplied by 1000 to give a Date.
                                PDBVM.VMMessage vmm = new PDBVM.VMMessage();
                                vmm.uid = messages.getLong(1);
                                vmm.device = String.valueOf(messages.getLong(2));
                                vmm.name = messages.getString(3);
                                vmm.date = new Date(messages.getLong(4) * 1000L);
                                vmm.setAudio(messages.getString(5));
                                vmm.duration = messages.getLong(6);
                                vmm.message = messages.getString(7);
                                vmm.trashed_date = messages.getLong(8);
                                return vmm;
                        }
                        // Reached only for product kinds that have no branch above.
                        throw new RuntimeException("Don't know how to get message for this program.");
                    }
                    catch (SQLException e) {
                        System.out.println(e);
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                }

                // Closes the connection opened when the iterator was built. The result set and
                // statements are not closed one by one here.
                public void close() {
                    try {
                        conn.close();
                    }
                    catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }

                // The total from the count query, taken before iterating. It does not change as
                // rows are read.
                public long count() {
                    return count;
                }

                public void remove() {
                    throw new UnsupportedOperationException("ah ah ah");
                }

            };
        }
        catch (Exception e) {
            // When the SQL text is known, it becomes the exception message so the failing
            // statement can be seen.
            if (preparedStmtText != null) {
                throw new RuntimeException(preparedStmtText, e);
            }
            throw new RuntimeException(e);
        }

    }

    /**
     * Dates less than an hour apart, with both orig_mid values non-negative and less than 5 apart,
     * are ordered by orig_mid instead of date. For example, 10:00:00/mid 101 and 10:00:30/mid 99
     * put 99 first. Identical dates compare equal. For newest-first, every result is negated.
     */
    private Comparator<PDB.Message> makeMessageComparer(boolean oldFirst) {
        return new Comparator<PDB.Message>() {
            public int compare(PDB.Message m1, PDB.Message m2) {
                long dateDiff = Math.abs(m1.date.getTime() - m2.date.getTime());
                int retVal;
                if (dateDiff < 1 * 60 * 60 * 1000 && m1.orig_mid >= 0 && m2.orig_mid >= 0 && Math.abs(m1.orig_mid - m2.orig_mid) < 5) {
                    // If the dates are this close to each other and we're
                    // a mixed chat message then use orig_mid to get a precise
                    // ordering
                    if (dateDiff == 0) {
                        return 0;
                    }

                    long diff = m1.orig_mid - m2.orig_mid;
                    retVal = diff > 0 ? 1 : diff < 0 ? -1 : 0;

                }
                else {
                    // Otherwise use the date to get a rough ordering
                    retVal = m1.date.compareTo(m2.date);
                }

                // Reverse sorted if newest shows first
                return oldFirst ? retVal : retVal * -1;
            }

            // An overload, not an override of Comparator.equals(Object), so sorting code never
            // calls it.
            public boolean equals(PDB.Message m1, PDB.Message m2) {
                return m1.date.equals(m2.date);
            }
        };
    }

    /**
     * A PDB.I sink that appends each message it receives to its public list, in arrival order.
     */
    private class MessageCollection implements PDB.I {
        public ArrayList<PDB.Message> retVal = new ArrayList<PDB.Message>();

        public void processMessage(PDB.Message m) {
            retVal.add(m);
        }
    }

    /**
     * Images keyed by Arrays.toString(dids) plus the shortened number. The cache owns every image
     * in it and disposes them all when the device selection changes.
     */
    private static HashMap<String, Image> lookupImageForContactCache = new HashMap<String, Image>();

    /**
     * The device-list key the image cache was filled for; null until the first lookup.
     */
    private static String contactCacheCurrDevice = null;

    /**
     * Disposes each SWT image before removing it. Removing through the iterator avoids a
     * ConcurrentModificationException during the loop.
     */
    private static void purgeAllContactThumbs() {
        Set<Map.Entry<String, Image>> entrySet = lookupImageForContactCache.entrySet();
        Iterator<Map.Entry<String, Image>> entryItr = entrySet.iterator();
        while (entryItr.hasNext()) {
            Map.Entry<String, Image> entry = entryItr.next();
            Image value = entry.getValue();
            value.dispose();
            entryItr.remove();
        }
    }

    public static void debugPrintContacts() {
    }

    /**
     * A null number gets the default image and a group conversation gets the group image. Neither
     * is cached, so the shared images never go through the purge. Other numbers are shortened
     * first, so the key and the query both use the short form.
     */
    public static Image lookupImageForContact(String[] dids, String number, Display display) {
        if (number == null) {
            return Util.getDefaultImage(display);
        }
        else if (Splitter.isGroupConvo(number)) {
            return Util.getGroupImage(display);
        }
        number = Util.getShortPhone(number);
        String contactDIDCacheKey = Arrays.toString(dids);
        // A different device list than last time empties the whole cache, so images of one device
        // set never appear under another.
        if (contactCacheCurrDevice == null) {
            contactCacheCurrDevice = contactDIDCacheKey;
        }
        else if (!contactCacheCurrDevice.equals(contactDIDCacheKey)) {
            contactCacheCurrDevice = contactDIDCacheKey;
            purgeAllContactThumbs();
        }
        String cacheKey = contactDIDCacheKey + number;
        Image cachedValue = lookupImageForContactCache.get(cacheKey);
        if (cachedValue != null) {
            return cachedValue;
        }
        Image retVal;
        try {
            String didQuery = getDeviceIDQuery(dids);
            Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            // A suffix LIKE on the shortened number, so stored entries with any prefix match. Only
            // the first matching row's image is used.
            PreparedStatement stmt = conn.prepareStatement("SELECT img FROM phonebook WHERE " + didQuery + "AND number like ?");
            int queryIndex = 1;
            for (int i = 0; i < dids.length; i++) {
                stmt.setString(queryIndex++, dids[i]);
            }
            stmt.setString(queryIndex++, "%" + number);
            ResultSet images = stmt.executeQuery();
            retVal = null;
            if (images.next()) {
                InputStream imgStream = images.getBinaryStream(1);
                if (imgStream != null) {
                    // A row without image bytes leaves retVal null, and the default-image copy
                    // below is used instead.
                    retVal = Util.makeContactThumb(imgStream, display);
                }
            }
            if (retVal == null) {
                // A copy, so that the purge disposes the cache's own image and not the shared one.
                retVal = new Image(display, Util.getDefaultImage(display), SWT.IMAGE_COPY);
            }
            conn.close();
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            throw new RuntimeException(sqle);
        }
        lookupImageForContactCache.put(cacheKey, retVal);
        return retVal;
    }

    /**
     * Joins the names in English list form. One name is returned alone, two give "A and B", and
     * three give "A, B, and C": the ", " comes before each later name, and "and " also before the
     * last.
     */
    public static String lookupNamesForContacts(String[] dids, String[] numbers, boolean withNumber) {
        StringBuilder bigList = new StringBuilder();
        for (int i = 0; i < numbers.length; i++) {
            if (i > 0) {
                if (numbers.length == 2) {
                    bigList.append(" and ");
                }
                else {
                    bigList.append(", ");
                    if (i == numbers.length - 1) {
                        bigList.append("and ");
                    }
                }
            }
            bigList.append(lookupNameForContact(dids, numbers[i], withNumber));
        }
        return bigList.toString();
    }

    /**
     * Names keyed by Arrays.toString(dids) + number + withNumber. Entries are only removed by
     * renameContact, so phonebook changes made in other ways are not seen until the application
     * restarts.
     */
    private static HashMap<String, String> lookupNameForContactCache = new HashMap<String, String>();
    /**
     * The play-button overlay, loaded once by getPlayButtonOverlay and then reused.
     */
    private static BufferedImage _playButton;

    /**
     * A null number gives "unknown", and no devices gives the number unchanged. A group key gives
     * "Group Chat: " followed by each member's name, looked up recursively. For a single number,
     * the exact phonebook match is tried first, then a suffix match on the shortened form. Both
     * found names and plain-number fallbacks are cached.
     */
    public static String lookupNameForContact(String[] dids, String number, boolean withNumber) {
        if (number == null) {
            return "unknown";
        }
        else if (dids == null || dids.length == 0) {
            return number;
        }
        else if (Splitter.isGroupConvo(number)) {
            StringTokenizer st = new StringTokenizer(number, "|", false);
            StringBuilder nameBuilder = new StringBuilder();
            nameBuilder.append("Group Chat: ");
            String delim = ", ";

            while (st.hasMoreTokens()) {
                String oneNumber = st.nextToken();
                String name = lookupNameForContact(dids, oneNumber, withNumber);
                nameBuilder.append(name);
                nameBuilder.append(delim);
            }
            // Removes the trailing ", " left by the loop. For example, "a|b" gives "Group Chat:
            // NameA, NameB".
            if (nameBuilder.length() > delim.length()) {
                nameBuilder.delete(nameBuilder.length() - delim.length(), nameBuilder.length());
            }
            return nameBuilder.toString();
        }
        try {
            String cacheKey = Arrays.toString(dids) + number + withNumber;
            String cachedValue = lookupNameForContactCache.get(cacheKey);
            if (cachedValue != null) {
                return cachedValue;
            }

            Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            String didQuery = getDeviceIDQuery(dids);

            PreparedStatement stmt = conn.prepareStatement("SELECT name, organization FROM phonebook WHERE " + didQuery + " AND number=?");
            int queryIndex = 1;
            for (int i = 0; i < dids.length; i++) {
                stmt.setString(queryIndex, dids[i]);
                queryIndex++;
            }
            stmt.setString(queryIndex++, number);
            ResultSet contacts;

            contacts = stmt.executeQuery();
            // No exact match: the suffix query is only tried when shortening changes the number,
            // since otherwise it would repeat the same lookup.
            if (!contacts.next()) {
                contacts.close();
                contacts = null;

                String shortString = Util.getShortPhone(number);
                if (!shortString.equals(number)) {
                    stmt.close();

                    stmt = conn.prepareStatement("SELECT name, organization FROM phonebook WHERE " + didQuery + " AND number like ?");
                    queryIndex = 1;
                    for (int i = 0; i < dids.length; i++) {
                        stmt.setString(queryIndex, dids[i]);
                        queryIndex++;
                    }
                    stmt.setString(queryIndex++, "%" + shortString);

                    contacts = stmt.executeQuery();
                }
                if (contacts == null || !contacts.next()) {
                    if (contacts != null) {
                        contacts.close();
                    }
                    stmt.close();
                    conn.close();
                    // One hard-coded number gets a fixed display name, returned before the cache
                    // is written.
                    if (number != null && number.equals("882212377911790775316")) {
                        return "The Home Depot (Business Messages)";
                    }
                    // An unmatched number is cached as itself, so later lookups skip the database.
                    lookupNameForContactCache.put(cacheKey, number);
                    return number;
                }
            }
            // Each row becomes "name [org]", "name" or "org", with blank values treated as
            // missing. Duplicates are dropped and the results joined with "/". For example, rows
            // (N,O), (N,"") and ("",O) give "N [O]/N/O", plus " (number)" when withNumber is set.
            ArrayList<String> descriptions = new ArrayList<String>();
            do {
                String name = contacts.getString(1);
                String org = contacts.getString(2);
                if (name != null) {
                    name = name.trim();
                    if (name.length() == 0) {
                        name = null;
                    }
                }
                if (org != null) {
                    org = org.trim();
                    if (org.length() == 0) {
                        org = null;
                    }
                }
                String desc = null;
                if (name != null) {
                    if (org == null) {
                        desc = name;
                    }
                    else {
                        desc = name + " [" + org + "]";
                    }
                }
                else if (org != null) {
                    desc = org;
                }
                if (desc != null && !descriptions.contains(desc)) {
                    descriptions.add(desc);
                }
            } while (contacts.next());
            if (contacts != null) {
                contacts.close();
            }
            stmt.close();
            conn.close();

            StringBuilder retVal = new StringBuilder();
            if (descriptions.size() > 0) {
                retVal.append(descriptions.stream().collect(Collectors.joining("/")));
                if (withNumber) {
                    retVal.append(" (");
                    retVal.append(number);
                    retVal.append(")");
                }
            }
            else {
                // When every matching row has blank name and organization, the number is returned
                // without parentheses.
                retVal.append(number);
            }
            String fin = retVal.toString();

            lookupNameForContactCache.put(cacheKey, fin);
            return fin;
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            throw new RuntimeException(sqle);
        }
    }

    /**
     * Returns {min, max} of the date column in the store's own units, for one partner or for every
     * partner with the all-contacts sentinel. With no matching rows the aggregates are NULL and
     * getLong reads them as 0, giving {0, 0}. Other product kinds and any error give null.
     */
    public static long[] getDateRangeForContact(String[] dids, String number) {
        String tableName = null;
        switch (Kind.softwareKind) {
            case TEXTMESSAGE:
                tableName = "txt";
                break;
            case VOICEMAIL:
                tableName = "vm";
                break;
            default:
                return null; //not implemented for other apps
        }
        try {
            Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            PreparedStatement stmt;
            String didQuery = getDeviceIDQuery(dids);

            if (number != null && number.equals(THE_ALL_CONTACT)) {
                stmt = conn.prepareStatement("SELECT min(date),max(date) FROM " + tableName + " WHERE " + didQuery + ";");
                int queryIndex = 1;
                for (int i = 0; i < dids.length; i++) {
                    stmt.setString(queryIndex++, dids[i]);
                }
            }
            else {
                stmt = conn.prepareStatement("SELECT min(date),max(date) FROM " + tableName + " WHERE " + didQuery + " AND other=?;");
                int queryIndex = 1;
                for (int i = 0; i < dids.length; i++) {
                    stmt.setString(queryIndex++, dids[i]);
                }
                stmt.setString(queryIndex++, number);
            }
            ResultSet rs = stmt.executeQuery();
            long[] retVal = null;
            if (rs.next()) {
                retVal = new long[] { rs.getLong(1), rs.getLong(2) };
            }

            rs.close();
            stmt.close();
            conn.close();
            return retVal;
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the display zoom through SWT's internal DPIUtil; 200 is the value that selects the
     * double-size play button.
     */
    public static int getDeviceZoom() {
        return DPIUtil.getDeviceZoom();
    }

    /**
     * Set after a failed read so that the overlay is never tried again; later calls return null
     * without reading anything.
     */
    private static boolean _abortPlayButton = false;

    /**
     * Loads the overlay once. A zoom of exactly 200 picks the double-size resource and any other
     * value the normal one. A missing resource leaves the overlay null without setting the abort
     * flag, so the next call tries again. Callers treat null as "no watermark".
     */
    public static BufferedImage getPlayButtonOverlay() throws IOException {
        if (_playButton == null && !_abortPlayButton) {
            int deviceZoom = getDeviceZoom();

            String resourceForZoom = null;
            if (deviceZoom == 200) {
                resourceForZoom = "res2_0x/playbutton.png";
            }
            else {
                resourceForZoom = "res/playbutton.png";
            }

            try {
                InputStream is = Util.class.getResourceAsStream(resourceForZoom);
                if (is != null) {
                    _playButton = ImageIO.read(is);
                }
                IOUtils.closeQuietly(is);
            }
            catch (IOException ioe) {

                StringBuilder silentCrashToReport = CrashReporter.formatError(ioe, CrashReporter.DTErrorKind.UNKNOWN, resourceForZoom);
                Util.postCrashReport(silentCrashToReport.toString(), true);

                _playButton = null;
                _abortPlayButton = true;
            }
            return _playButton;
        }
        else {
            return _playButton;
        }

    }

    /**
     * Cuts data into arrays of chunkSize, the last one shorter when needed. The outer length is
     * the rounded-up quotient. For example, 25 items with a chunk size of 10 give [0,10), [10,20)
     * and then the remainder [20,25). Twenty items give exactly two arrays, and an empty input
     * gives none.
     */
    private static String[][] splitStrings(String[] data, int chunkSize) {
        int length = data.length;
        String[][] dest = new String[(length + chunkSize - 1) / chunkSize][];

        int destIndex = 0;
        int stopIndex = 0;
        for (int startIndex = 0; startIndex + chunkSize <= length; startIndex += chunkSize) {
            stopIndex += chunkSize;
            dest[destIndex++] = Arrays.copyOfRange(data, startIndex, stopIndex);
        }

        if (stopIndex < length) {
            dest[destIndex] = Arrays.copyOfRange(data, stopIndex, length);
        }

        return dest;
    }

    /**
     * Processes partners ten at a time. Each batch resets the progress bar to its own count.
     */
    public static void generateThumbsForRecipientsAndDevice(String[] numbers, String[] dids, ProgressBar pb, Calendar startRange, Calendar endRange) {
        final int chunkSize = 10;
        String[][] batches = splitStrings(numbers, chunkSize);

        for (int i = 0; i < batches.length; i++) {
            generateThumbsForRecipientsAndDevice(batches[i], dids, pb, i, batches.length, startRange, endRange);
        }

    }

    /**
     * Set on the display thread when the progress bar or display has been disposed or an update
     * fails, and checked by the worker after each row. It is reset at the start of every batch.
     */
    private static boolean _SHUTDOWN_THUMBNAILS = false;

    /**
     * Generates missing previews for one batch of partners. It counts rows with a picture but
     * without a preview at the current resolution, makes each thumbnail, deletes the old preview
     * file, and stores the new path through the display thread. The loop stops on a thread
     * interrupt, the shutdown flag, or an SQLiteException.
     */
    @SuppressWarnings("deprecation")
    private static void generateThumbsForRecipientsAndDevice(String[] numbers, String[] dids, ProgressBar pb, int batchNumber, int totalBatches,
            Calendar startRange, Calendar endRange) {
        if (Main.DEBUG) {
            System.out.println("WERE DOING THUMBS for: " + Arrays.toString(dids));
            System.out.println(Arrays.toString(numbers));
            System.out.println(" with date range " + startRange + "-" + endRange);
        }

        _SHUTDOWN_THUMBNAILS = false;

        String lastPreparedStatement = null;
        try {

            String THUMBNAIL_PREFIX;
            int THUMBNAIL_DIM;
            switch (Kind.softwareKind) {
                case TEXTMESSAGE:
                    // High resolution uses HIGHRES_THUMBNAIL_DIM with its prefix; otherwise 200
                    // pixels with the low-resolution prefix. Only text messages have pictures, so
                    // other kinds return at once.
                    boolean wantBigThumbs = Preferences.getBooleanPreferenceItem(Preferences.TM_RESOLUTION_THUMBS, true);
                    if (wantBigThumbs) {
                        THUMBNAIL_PREFIX = HIGHRES_THUMBNAIL_PREFIX;
                        THUMBNAIL_DIM = HIGHRES_THUMBNAIL_DIM;
                    }
                    else {
                        THUMBNAIL_PREFIX = LOWRES_THUMBNAIL_PREFIX;
                        THUMBNAIL_DIM = 200;
                    }
                    break;
                default:
                    System.out.println("No thumbs in not DTM");
                    return;
            }

            BufferedImage playButton;

            playButton = getPlayButtonOverlay();

            Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            String tableName = "txt"; //only text messages have pictures

            NumberMatcher numberMatchers = getNumberQA(numbers);
            DateQuery dateQuery = DateQuery.getDateQueryFilter(startRange, endRange);
            String didQuery = getDeviceIDQuery(dids);
            // The preview condition picks rows with no preview, an empty preview, or a preview
            // made under the other prefix. Rows already done at this resolution are skipped, so a
            // run that stops can simply be started again.
            lastPreparedStatement = "SELECT count(*) FROM txt WHERE mid>=0 and " + didQuery + " and " + numberMatchers.left + dateQuery.dateFilter
                    + " and picture IS NOT NULL and (preview IS NULL OR preview==''  OR preview NOT LIKE '%" + THUMBNAIL_PREFIX + "%')";
            PreparedStatement countStmt = conn.prepareStatement(lastPreparedStatement);

            // Bound in the shared order: device ids, then number values, then the date bounds when
            // present.
            int queryIndex = 1;
            for (int i = 0; i < dids.length; i++) {
                countStmt.setString(queryIndex++, dids[i]);
            }
            for (Object numberMatchA : numberMatchers.right) {
                NumberMatcher.setValue(countStmt, queryIndex++, numberMatchA);
            }
            if (dateQuery.needsToBeUsed()) {
                countStmt.setLong(queryIndex++, dateQuery.dateStart);
                countStmt.setLong(queryIndex++, dateQuery.dateEnd);
            }

            ResultSet countSet = countStmt.executeQuery();
            if (!countSet.next()) {
                throw new RuntimeException("Unable to get messages count");
            }
            int count = countSet.getInt(1);
            countSet.close();
            countStmt.close();

            Splitter.setProgressBarMax(pb, count);
            if (Main.DEBUG) {
                System.out.println(lastPreparedStatement);
                System.out.println("numberMatchA is: ");
                for (Object numberMatchA : numberMatchers.right) {
                    System.out.println("\t" + numberMatchA);
                }
                System.out.println("DateQuery :" + dateQuery.dateStart + "-" + dateQuery.dateEnd);
            }

            lastPreparedStatement = "SELECT uid, picture, preview FROM txt WHERE mid>=0 and " + didQuery + " and " + numberMatchers.left
                    + dateQuery.dateFilter + " and picture IS NOT NULL and (preview IS NULL OR preview==''  OR preview NOT LIKE '%" + THUMBNAIL_PREFIX
                    + "%')";

            PreparedStatement msgStmt = conn.prepareStatement(lastPreparedStatement);

            queryIndex = 1;
            for (int i = 0; i < dids.length; i++) {
                msgStmt.setString(queryIndex++, dids[i]);
            }
            for (Object numberMatchA : numberMatchers.right) {
                NumberMatcher.setValue(msgStmt, queryIndex++, numberMatchA);
            }
            if (dateQuery.needsToBeUsed()) {
                msgStmt.setLong(queryIndex++, dateQuery.dateStart);
                msgStmt.setLong(queryIndex++, dateQuery.dateEnd);
            }
            ResultSet messages = msgStmt.executeQuery();

            int pbCount = 0;
            while (messages.next()) {
                try {
                    // The bar moves every tenth row. The first row reports 1 and the eleventh
                    // reports 11.
                    if (pbCount++ % 10 == 0) {
                        Splitter.updateProgressBar(pb, pbCount);
                    }

                    // A picture whose file no longer exists maps to null. The File construction
                    // then throws, the general catch below skips the row, and the loop moves on.
                    String picPath = getAttachmentPath(messages.getString(2));
                    long uid = messages.getLong(1);

                    // A placeholder image or a failed render gives null, and the row is left
                    // unchanged.
                    String thumbPath = generateDTMThumbnail(picPath, THUMBNAIL_DIM, THUMBNAIL_PREFIX, playButton);
                    if (thumbPath == null) {
                        continue;
                    }

                    try {
                        //remove the previous preview file if it differs from the new thumbnail
                        String prePath = messages.getString(3);
                        if (prePath != null && prePath.length() > 0) {
                            File previewFile = getAttachmentFile(prePath);
                            if (previewFile != null) {
                                // The old preview is deleted only when it is a different file from
                                // the new thumbnail, so a preview that already points at the new
                                // path survives.
                                if (!previewFile.equals(new File(thumbPath))) {
                                    previewFile.delete();
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                    }

                    if (pb != null) {
                        // The database write runs on the display thread through syncExec, so the
                        // worker waits for it. When the progress bar or display is gone, the flag
                        // is set and no write happens. If the write throws, the new thumbnail file
                        // is deleted so that no file is left without a row pointing to it.
                        pb.getDisplay().syncExec(new Runnable() {

                            @Override
                            public void run() {
                                if (pb.isDisposed()) {
                                    _SHUTDOWN_THUMBNAILS = true;
                                    Util.postCrashReport(new RuntimeException("#1882 aborting gracefully due to disposed pb"), true);
                                }
                                else if (pb.getDisplay().isDisposed()) {
                                    _SHUTDOWN_THUMBNAILS = true;
                                    Util.postCrashReport(new RuntimeException("#1882 aborting gracefully due to disposed display"), true);
                                }
                                else {
                                    try {
                                        PreparedStatement updatePreview = conn.prepareStatement("UPDATE txt SET preview=? WHERE uid=?");
                                        updatePreview.setString(1, thumbPath);
                                        updatePreview.setLong(2, uid);
                                        updatePreview.executeUpdate();
                                        updatePreview.close();
                                    }
                                    catch (Throwable t) {
                                        _SHUTDOWN_THUMBNAILS = true;
                                        Util.postCrashReport(new RuntimeException("#1882 aborting thumbs in main thread", t), true);
                                        FileUtils.deleteQuietly(new File(thumbPath));
                                    }
                                }
                            }
                        });
                    }

                    // Checked after every row, so an interrupt or shutdown stops the batch once
                    // the current thumbnail is finished.
                    if (Thread.currentThread().isInterrupted()) {
                        Util.postCrashReport(new RuntimeException("#1882 aborting gracefully due to interrupted thread"), true);
                        break;
                    }
                    else if (_SHUTDOWN_THUMBNAILS) {
                        break;
                    }
                }
                catch (SQLiteException e) {
                    Util.postCrashReport(new RuntimeException("#1882 aborting thumbs loop", e), true);
                    break;
                }
                catch (Exception e) {
                    //a single failed thumbnail is skipped
                    e.printStackTrace();
                }
            }
            messages.close();
            msgStmt.close();
            conn.close();
        }
        catch (Exception e) {
            // Setup or query failures are rethrown with the last SQL text as the message.
            e.printStackTrace();

            if (lastPreparedStatement != null) {
                throw new RuntimeException(lastPreparedStatement, e);
            }
            throw new RuntimeException(e);
        }

    }

    /**
     * MIME types for which QuickLook did not produce a thumbnail. Those types are not sent to
     * QuickLook again while the application runs.
     */
    private static TreeSet<String> _thumbnailReportedQLTypes = new TreeSet<String>();

    /**
     * Placeholder images, named by PDB.MissingImageInfo, get no thumbnail. Every other picture
     * gets a new unique file with the given prefix and a jpg extension.
     */
    private static String generateDTMThumbnail(String picPath, int thumbnail_dimension, String THUMBNAIL_PREFIX, BufferedImage playButton) {
        String originalName = new File(picPath).getName();
        if (originalName != null && !PDB.MissingImageInfo.getMissingImagePlaceholders().contains(originalName)) {
            String thumbPath = PDB.uniqueDecipherFile(THUMBNAIL_PREFIX, "jpg");
            File f = new File(thumbPath);
            return generateThumbnail(picPath, f, thumbnail_dimension, playButton);
        }
        else {
            if (Main.DEBUG) {
                System.out.println("Skip thumb due to being a placeholder for: " + picPath);
            }
        }
        return null;
    }

    /**
     * Tries renderers in a fixed order and returns the thumbnail path on the first success: native
     * Windows provider, QuickLook on macOS, HEIC conversion, Thumbnailator for images, a video
     * frame, the first PDF page, then SVG. An unknown MIME type and every failure end in null, and
     * a zero-length output file is deleted.
     */
    public static String generateThumbnail(String picPath, File f, int thumbnail_dimension, BufferedImage playButton) {
        boolean made = false;
        String thumbPath = f.getAbsolutePath();

        File picFile = new File(picPath);
        String mimeType = Util.getMimeType(picFile);
        if (Main.DEBUG) {
            System.out.println("MIME type of " + picPath + " is: " + mimeType);
        }
        if (mimeType == null) {
            return null;
        }
        // Icons are hard-linked unchanged as their own thumbnail on macOS. Elsewhere they are
        // reduced to 100 pixels rather than the requested size.
        if (mimeType.equals("image/vnd.microsoft.icon")) {
            if (Util.IS_MAC) {
                if (PDB.hardLinkFile(picPath, thumbPath)) {
                    return thumbPath;
                }
                else {
                    return null;
                }
            }
            else {
                thumbnail_dimension = 100;
            }
        }

        /*
         * Native thumbnail provider on 64-bit Windows.
         */
        if (!Util.IS_MAC) {
            // The native provider is used only on 64-bit Windows. Its output is then read again
            // and rewritten at the requested bound, with the play button centred at 0.8 opacity
            // for videos.
            if (Util.is64Bit()) {
                try {
                    made = HEICConverter.nativeWindowsBMPThumb(picPath, f.getAbsolutePath(), thumbnail_dimension);
                    if (made) {
                        if (Main.DEBUG) {
                            System.out.println("iThumbProvider SUCCESS " + picPath + " -> " + f);
                        }
                        Thumbnails.Builder<File> builder = Thumbnails.of(f).size(thumbnail_dimension, thumbnail_dimension);
                        if (mimeType.contains("video/") && playButton != null) {
                            builder = builder.watermark(Positions.CENTER, playButton, 0.8f);
                        }
                        builder.outputQuality(1.0).toFile(f);
                        return thumbPath;
                    }
                    else {
                        if (Main.DEBUG) {
                            System.out.println("iThumbProvider FAIL " + picPath + " -> " + f);
                        }
                    }
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        // QuickLook is skipped for the listed types and for types it has already failed on. Both a
        // false result and an IOException add the type to that list.
        if (Util.IS_MAC) {
            /*
             * Try QuickLook for all types except those known to fail.
             */
            if (!mimeType.equals("application/octet-stream") && !mimeType.equals("text/x-vcard") &&
                    !mimeType.equals("audio/mp4") &&
                    !mimeType.equals("application/pkcs7-signature") &&
                    !mimeType.equals("image/wmf") && !_thumbnailReportedQLTypes.contains(mimeType)) {
                try {
                    if (Main.DEBUG) {
                        System.out.println("ALL QL thumb attempt: " + picPath + " -> " + f.getAbsolutePath());
                    }
                    made = generateThumbUsingQuicklook(picPath, f, thumbnail_dimension, mimeType);
                    if (made) {
                        // A failed watermark is printed and ignored; the un-watermarked QuickLook
                        // thumbnail is still returned.
                        if (mimeType.contains("video/") && playButton != null) {
                            try {
                                if (Main.DEBUG) {
                                    System.out.println("adding play button " + playButton);
                                }
                                Thumbnails.of(f).size(thumbnail_dimension, thumbnail_dimension).watermark(Positions.CENTER, playButton, 0.8f)
                                        .outputQuality(1.0).toFile(f);
                            }
                            catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                        return thumbPath;
                    }
                }
                catch (IOException e) {
                }
                if (!_thumbnailReportedQLTypes.contains(mimeType)) {
                    _thumbnailReportedQLTypes.add(mimeType);
                }

            }
        }

        /*
         * HEIC
         */
        if (mimeType.equals("image/heic") || Util.isHEIC(picPath)) {
            if (Main.DEBUG) {
                System.out.println("HEIC->JPG thumb attempt: " + picPath + " -> " + f.getAbsolutePath());
            }
            // The native HEIC conversion only counts as made when the output exists and is
            // non-empty.
            if (picFile.exists() && picFile.canRead()) {
                //dump jpeg
                made = HEICConverter.nativeHEICtoJPEGThumb(picPath, f.getAbsolutePath(), thumbnail_dimension, true);
                made = made && f.exists() && f.length() > 0;
                if (Main.DEBUG) {
                    System.out.println("HEIC made? " + made);
                }
                if (made) {
                    return thumbPath;
                }
            }
        }

        /*
         * Resize image
         */
        if (mimeType.contains("image/")) {
            try {
                if (Main.DEBUG) {
                    System.out.println("Thumbnailator thumb attempt: " + picPath + " -> " + f.getAbsolutePath());
                }

                // Thumbnailator's size(d, d) keeps the aspect ratio and fits the image inside a d
                // by d box.
                Thumbnails.of(new File(picPath)).size(thumbnail_dimension, thumbnail_dimension).outputQuality(1.0).toFile(f);
            }
            catch (Exception e) {
            }
            catch (OutOfMemoryError oom) {
                System.out.println("****OOOM on image " + picPath);
                if (f.exists()) {
                    f.delete();
                }
            }
            made = f.exists() && f.length() > 0;
            if (made) {
                return thumbPath;
            }
        }

        /*
         * Video frame extraction
         */
        if (mimeType.contains("video/")) {
            try {
                // When no play-button image is available, the frame is only resized.
                made = generateVideoThumb(picPath, f, thumbnail_dimension, mimeType);
                if (made) {
                    try {
                        if (playButton == null) {
                            Thumbnails.of(f).size(thumbnail_dimension, thumbnail_dimension).outputQuality(1.0).toFile(f);
                        }
                        else {
                            Thumbnails.of(f).size(thumbnail_dimension, thumbnail_dimension).watermark(Positions.CENTER, playButton, 0.8f)
                                    .outputQuality(1.0).toFile(f);
                        }
                    }
                    catch (Exception e) {
                        if (f.exists()) {
                            f.delete();
                        }
                        if (Main.DEBUG) {
                            System.out.println("Watermark video exception " + f);
                        }
                        made = false;
                    }
                }
                else {
                    if (Main.DEBUG) {
                        System.out.println("Failed video extraction: " + picPath);
                    }
                    made = false;
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
            catch (Throwable t) {
                if (f.exists()) {
                    f.delete();
                    made = false;
                }
            }
            if (made) {
                return thumbPath;
            }
        }

        /*
         * PDF: render the first page
         */
        if (mimeType.equalsIgnoreCase("application/pdf")) {
            PDDocument document = null;
            try {
                // Renders page 0 at 72 DPI as RGB and fits it into the bound. A document with zero
                // pages leaves made false. The document is closed on every path, and a failure
                // while closing discards the output.
                document = PDDocument.load(new File(picPath));
                PDFRenderer pdfRenderer = new PDFRenderer(document);
                if (document.getNumberOfPages() > 0) {
                    BufferedImage bim = pdfRenderer.renderImageWithDPI(0, 72, ImageType.RGB);
                    Thumbnails.of(bim).size(thumbnail_dimension, thumbnail_dimension).outputQuality(1.0).toFile(f);
                    made = true;
                }
            }
            catch (CMMException cmme) {
                System.out.println("pdf thumb failed CMMException");
                made = false;
            }
            catch (OutOfMemoryError e) {
            }
            catch (Throwable e) {
                System.out.println("pdf thumb failed");
                made = false;
            }
            if (document != null) {
                try {
                    document.close();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                    made = false;
                    f.delete();
                }
            }
            if (made) {
                return thumbPath;
            }
        }
        try {
            // SVG is checked by content or name through Util, not by MIME type, and counts as made
            // only when a non-empty file results.
            if (Util.isSVG(picPath)) {
                Util.thumbnailSVGToPath(picPath, f);
                if (f.exists() && f.length() > 0) {
                    made = true;
                }
            }
        }
        catch (Throwable t) {
            if (Main.DEBUG) {
                System.out.println("svg thumb failed");
                t.printStackTrace();
            }
            made = false;
        }
        if (made) {
            return thumbPath;
        }
        // Cleanup for the case where nothing succeeded. An empty file is deleted, and each
        // remaining branch only differs in its debug message; all return null.
        if (f.exists() && f.length() <= 0) {
            //fail
            if (Main.DEBUG) {
                System.out.println("This was a failure: " + picPath);
            }
            f.delete();
            return null;
        }
        else if (!f.exists()) {
            if (Main.DEBUG) {
                System.out.println("No thumbnail made for: " + picPath);
            }
            return null;
        }
        else {
            if (Main.DEBUG) {
                System.out.println("fallthrough dtm thumbnail for " + picPath);
            }
            return null;
        }
    }

    /**
     * Reads image 0 while keeping only every Nth pixel in both directions, N coming from
     * scaleSubsamplingMaintainAspectRatio. A single factor for both axes keeps the aspect ratio.
     * The progress listener is attached only for the duration of the read.
     */
    public static BufferedImage subsampleImage(ImageInputStream inputStream, int x, int y, IIOReadProgressListener progressListener)
            throws IOException {
        BufferedImage resampledImage = null;

        // Grab an ImageReader able to parse the supplied image stream.
        Iterator<ImageReader> readers = ImageIO.getImageReaders(inputStream);
        ImageReader reader = null;

        // Use the first reader that is not ignoring metadata, otherwise the last one.
        while (readers.hasNext()) {
            // Takes the first reader that is not ignoring metadata; if every reader ignores
            // metadata, the last one is used.
            reader = readers.next();

            if (!reader.isIgnoringMetadata()) {
                break;
            }
        }

        if (reader == null) {
            throw new IOException("No reader available for supplied image stream.");
        }

        // Setup an ImageReadParam for the current image.
        ImageReadParam imageReaderParams = reader.getDefaultReadParam();

        // Provide the current image being read to the ImageReader.
        reader.setInput(inputStream);

        // Determine the appropriate subsample values, depending on the current
        // image.
        Dimension d1 = new Dimension(reader.getWidth(0), reader.getHeight(0));
        Dimension d2 = new Dimension(x, y);
        int subsampling = (int) scaleSubsamplingMaintainAspectRatio(d1, d2);

        // Specify the subsample settings to use.
        imageReaderParams.setSourceSubsampling(subsampling, subsampling, 0, 0);

        // Add the progress listener to monitor the reading process.
        reader.addIIOReadProgressListener(progressListener);

        // IOException may be thrown at this step.
        resampledImage = reader.read(0, imageReaderParams);

        // Remove the progress listener.
        reader.removeAllIIOReadProgressListeners();

        return resampledImage;
    }

    /**
     * Width is tried first, and height only when the width already fits. For example, 4000x3000
     * into 500x500 gives round(8.0)=8, and 400x2000 into 500x500 gives 2000/500=4. An image that
     * fits in both directions gives 1.
     */
    public static long scaleSubsamplingMaintainAspectRatio(Dimension d1, Dimension d2) {
        // Subsampling should not alter the aspect ratio of the original image.
        long subsampling = 1;

        if ((d1.getWidth() > d2.getWidth())) {
            subsampling = Math.round(d1.getWidth() / d2.getWidth());
        }
        else if ((d1.getHeight() > d2.getHeight())) {
            subsampling = Math.round(d1.getHeight() / d2.getHeight());
        }

        return subsampling;
    }

    /**
     * Rebuilds the full-text search tables through SqliteJDBC on a fresh connection.
     */
    public static void dtmReindexSearchTables() {
        try {
            Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            SqliteJDBC.setupDTMSearchTables(conn);
            conn.close();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects the sent-from accounts of one device and keeps only values without '@', after the
     * prefix is removed. It returns a value only when exactly one distinct number remains. Zero or
     * several numbers, other product kinds and SQL errors all give null.
     */
    public static String derivePhoneNumberFromiMessage(long did) {
        if (Main.DEBUG) {
            System.out.println("derivePhoneNumberFromiMessage(" + did + ")");
        }
        if (Kind.softwareKind != Kind.SoftwareKind.TEXTMESSAGE) {
            return null;
        }
        try (Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
                final PreparedStatement stmt = conn.prepareStatement("select account from txt where did=? and incoming=0 group by account;")) {
            stmt.setLong(1, did);
            final ResultSet accountsRS = stmt.executeQuery();

            TreeSet<String> accountSet = new TreeSet<String>();
            while (accountsRS.next()) {
                String account = accountsRS.getString(1);
                if (account != null) {
                    if (Main.DEBUG) {
                        System.out.println("DERIVED ACCOUNT FROM DEVICE: " + account);
                    }
                    String s = getNumEmailFromAccount(account);
                    if (s != null && !s.contains("@")) {
                        accountSet.add(s);
                    }
                }
            }
            if (Main.DEBUG) {
                for (String a : accountSet) {
                    System.out.println("DERIVED ACCOUNT: " + a);
                }
            }
            if (accountSet.size() == 1) {
                return accountSet.first();
            }

        }
        catch (SQLException e) {
            return null;
        }
        return null;
    }

    /**
     * Searches the searchv2 full-text table joined to txt by rowid. The WHERE clause always starts
     * with "txt.mid >=0", so each later condition takes the AND path. The values are bound at the
     * end in the same order the conditions are appended: device, dates, partner filters, search
     * text.
     */
    private static PreparedStatement getMessageSearchStmt(Connection conn, String searchText, long millisStart, long millisEnd, String maybeDeviceID,
            List<String> otherFilter, FilterDirectionKind filterByDirection, boolean isByDescendingDate) throws SQLException {
        SqliteJDBC.setupDTMSearchTables(conn); //add tables if newly required

        StringBuilder queryBuilder = new StringBuilder(500);
        queryBuilder.append(
                "select search.docid, search.did, search.incoming, search.other, null, search.msg, txt.date, txt.subject, txt.picture, txt.preview, txt.item_type, txt.group_action_type, txt.group_action_other, txt.group_title, txt.share_status ");
        queryBuilder.append("from searchv2 as search left outer join txt on docid=txt.rowid ");
        boolean needsAND = false;
        boolean hasWHERE = false;

        //skip messages marked as deleted
        queryBuilder.append(" WHERE txt.mid >=0 ");
        hasWHERE = true;
        needsAND = true;

        if (maybeDeviceID != null) {
            if (!hasWHERE) {
                queryBuilder.append(" WHERE ");
                hasWHERE = true;
            }
            if (needsAND) {
                queryBuilder.append(" AND ");
            }
            queryBuilder.append(" search.did = ? ");
            needsAND = true;
        }

        // Both bounds must be non-negative; callers pass -1 to turn off the date condition. The
        // bounds are given in milliseconds and converted when bound below.
        if (millisStart >= 0 && millisEnd >= 0) {
            if (!hasWHERE) {
                queryBuilder.append(" WHERE ");
                hasWHERE = true;
            }
            if (needsAND) {
                queryBuilder.append(" AND ");
            }
            queryBuilder.append(" txt.date >= ? AND txt.date <= ? ");
            needsAND = true;
        }

        if (otherFilter != null && otherFilter.size() > 0) {
            if (!hasWHERE) {
                queryBuilder.append(" WHERE ");
                hasWHERE = true;
            }
            if (needsAND) {
                queryBuilder.append(" AND ");
            }
            queryBuilder.append("(");
            boolean needsOR = false;
            // One "search.other like ?" per filter entry, joined with OR in parentheses. Each is
            // bound later as a %value% substring.
            for (String otherString : otherFilter) {
                if (needsOR) {
                    queryBuilder.append(" OR ");
                }
                queryBuilder.append(" search.other like ? ");
                needsOR = true;
            }
            queryBuilder.append(")");
            needsAND = true;
        }

        // INCOMING_ONLY adds " search.incoming ", which is true for incoming rows, and
        // OUTGOING_ONLY puts NOT in front of it. BOTH or null adds no condition.
        if (filterByDirection != null && filterByDirection != FilterDirectionKind.BOTH) {
            if (!hasWHERE) {
                queryBuilder.append(" WHERE ");
                hasWHERE = true;
            }
            if (needsAND) {
                queryBuilder.append(" AND ");
            }
            switch (filterByDirection) {
                case OUTGOING_ONLY:
                    queryBuilder.append(" NOT ");
                    break;
            }
            queryBuilder.append(" search.incoming ");
            needsAND = true;
        }

        // Text that is blank after trimming counts as absent, so no MATCH is added and every row
        // passing the other conditions is returned.
        if (searchText != null) {
            searchText = searchText.trim();
            if (searchText.length() == 0) {
                searchText = null;
            }
        }

        if (searchText != null) {
            if (!hasWHERE) {
                queryBuilder.append(" WHERE ");
                hasWHERE = true;
            }
            if (needsAND) {
                queryBuilder.append(" AND ");
            }
            queryBuilder.append("search.msg match ? ");
            needsAND = true;

            //symbols the full text match ignores are also required with a LIKE
            String[] banditSymbols = { "$", "#", "@", "!", "&", "(", ")" };
            // Each listed symbol in the text adds a literal LIKE for that symbol. For example,
            // "a&b" adds " AND search.msg like '%&%' ". The symbols come from this fixed list, not
            // from user text.
            for (String symbol : banditSymbols) {
                if (searchText.contains(symbol)) {
                    queryBuilder.append(" AND search.msg like '%" + symbol + "%' ");
                }
            }
        }

        String orderByDate = " ORDER BY txt.date";
        if (isByDescendingDate) {
            queryBuilder.append(orderByDate + " DESC");
        }
        else {
            queryBuilder.append(orderByDate);
        }

        if (Main.DEBUG) {
            System.out.println(queryBuilder);
            System.out.println("With search text: " + searchText);
        }

        PreparedStatement stmt = conn.prepareStatement(queryBuilder.toString());
        int bindIndex = 1;

        if (maybeDeviceID != null) {
            // The device id is parsed as an int, so a non-numeric id throws NumberFormatException.
            stmt.setInt(bindIndex++, Integer.parseInt(maybeDeviceID));
        }
        if (millisStart >= 0 && millisEnd >= 0) {
            // Milliseconds become Unix seconds and then the txt table's epoch seconds, the same
            // conversion DateQuery uses for text messages.
            long appleStart = millisStart / 1000l - PDB.APPLE_EPOCH_OFFSET;
            long appleEnd = millisEnd / 1000l - PDB.APPLE_EPOCH_OFFSET;
            stmt.setLong(bindIndex++, appleStart);
            stmt.setLong(bindIndex++, appleEnd);
        }

        if (otherFilter != null && otherFilter.size() > 0) {
            for (String otherString : otherFilter) {
                String withPercents = "%" + otherString + "%";
                stmt.setString(bindIndex++, withPercents);
            }
        }

        if (searchText != null) {
            stmt.setString(bindIndex++, searchText);
        }

        return stmt;
    }

    /**
     * Full-text search with no date window (-1), no device, no partner filter and both directions.
     */
    public static ArrayList<SearchResult> textSearch(String query, boolean isByDescendingDate) {
        return textSearch(query, -1, -1, null, null, FilterDirectionKind.BOTH, isByDescendingDate);
    }

    enum FilterDirectionKind {
        BOTH,
        OUTGOING_ONLY,
        INCOMING_ONLY
    }

    /**
     * Runs the search and retries once if the statement fails. The retry removes double quotes,
     * backslashes and parentheses, and a trailing OR or AND. For example, "(dog OR" becomes "dog
     * OR" after stripping and trimming, and then "dog ". A second failure closes the connection
     * and throws InvalidSearchQueryException.
     */
    public static ArrayList<SearchResult> textSearch(String query, long millisStart, long millisEnd, String maybeDeviceID, List<String> otherFilter,
            FilterDirectionKind directionFilter, boolean isByDescendingDate) {

        try {
            String dbFile = getDatabaseFile();

            Connection conn = SqliteJDBC.connectToDB(dbFile);
            PreparedStatement searchStmt = getMessageSearchStmt(conn, query, millisStart, millisEnd, maybeDeviceID, otherFilter, directionFilter,
                    isByDescendingDate);
            ResultSet rs;
            try {
                rs = searchStmt.executeQuery();
            }
            catch (SQLException goofyQuery) {
                searchStmt.close();
                //strip symbols that break the full text query and retry once
                String[] illegalWords = new String[] { "\"", "\\", "(", ")" };
                for (String word : illegalWords) {
                    query = query.replace(word, "");
                }
                query = query.trim();
                if (query.endsWith("OR")) {
                    query = query.substring(0, query.length() - 2);
                }
                if (query.endsWith("AND")) {
                    query = query.substring(0, query.length() - 3);
                }

                searchStmt = getMessageSearchStmt(conn, query, millisStart, millisEnd, maybeDeviceID, otherFilter, directionFilter,
                        isByDescendingDate);
                try {
                    rs = searchStmt.executeQuery();
                }
                catch (SQLException goofyQuery2) {
                    searchStmt.close();
                    conn.close();
                    //Invalid queries are UI actionable
                    throw new InvalidSearchQueryException();
                }
            }

            ArrayList<SearchResult> retVal = new ArrayList<SearchResult>();
            while (rs.next()) {
                long uid = rs.getLong(1);
                String did = rs.getString(2);
                boolean incoming = rs.getBoolean(3);
                String other = rs.getString(4);
                // Column 5 is a NULL literal in the select list, so partyName is always null here.
                String name = rs.getString(5);
                // The text is read with SqliteJDBC's emoji-safe getter and then has object
                // characters removed, the same treatment as in the message iterator.
                String msg = SqliteJDBC.getEmojiSafeString(rs, 6);
                msg = stripObjChars(msg);
                long dateLong = rs.getLong(7);
                PDB.Message m = new PDB.Message();
                m.uid = uid;
                m.device = did;
                m.incoming = incoming;
                m.name = other;
                m.message = msg;

                m.subject = rs.getString(8);

                PDB.setDate(m, dateLong);

                // Unlike the message iterator, picture and preview are returned as stored, without
                // mapping them into the app directory.
                m.picture = rs.getString(9);
                m.preview = rs.getString(10);

                m.item_type = rs.getInt(11);
                m.group_action_type = rs.getInt(12);
                m.group_action_other = rs.getString(13);
                m.group_title = rs.getString(14);

                m.share_status = rs.getInt(15);

                SearchResult sr = new SearchResult(m, name);
                retVal.add(sr);
            }
            rs.close();
            searchStmt.close();
            conn.close();
            return retVal;
        }
        catch (Exception e) {
            // The invalid-query signal is passed through unwrapped so the UI can catch that type;
            // all other failures are wrapped with the query text.
            if (e instanceof InvalidSearchQueryException) {
                throw (InvalidSearchQueryException) e;
            }
            throw new RuntimeException(query, e);
        }
    }

    /**
     * Marker type with no message, thrown after both search attempts fail.
     */
    static public class InvalidSearchQueryException extends RuntimeException {

    }

    /**
     * A message paired with a display name for the other party; both builders in this class leave
     * the name null.
     */
    public static class SearchResult {
        public PDB.Message m;
        public String partyName;

        public SearchResult(PDB.Message pM, String pPartyName) {
            m = pM;
            partyName = pPartyName;
        }
    }

    /**
     * Returns text messages with a picture for one device within a window starting on startRange's
     * day. The caller's Calendar is changed: its hour and minute are set to 0, seconds and
     * milliseconds are kept. Results are newest first, with ties broken by orig_mid in descending
     * order.
     */
    public static ArrayList<SearchResult> getPhotoSearch(String did, Calendar startRange) {
        if (did == null)
            throw new RuntimeException("PhotoSearch with null device selection");
        ArrayList<SearchResult> retVal = new ArrayList<SearchResult>();

        try {
            startRange.set(Calendar.HOUR_OF_DAY, 0);
            startRange.set(Calendar.MINUTE, 0);
            long dateStart = 0;

            switch (Kind.softwareKind) {
                case TEXTMESSAGE:
                    dateStart = startRange.getTimeInMillis() / 1000l - PDB.APPLE_EPOCH_OFFSET;

                    Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());

                    PreparedStatement msgStmt = conn
                            .prepareStatement("SELECT uid, did, incoming, other, preview, picture, date FROM txt WHERE mid>=0 and did=? and"
                                    + " date >= ? AND date <= ? AND picture is not null ORDER BY date DESC, orig_mid DESC");

                    msgStmt.setString(1, did);
                    // startDate month range is just +31 days
                    msgStmt.setLong(2, dateStart);
                    // The window is 31 days of 86400 seconds, 2,678,400 seconds after the start,
                    // with both ends inclusive.
                    msgStmt.setLong(3, dateStart + 31 * 86400l);

                    ResultSet messages = msgStmt.executeQuery();
                    while (messages.next()) {
                        PDB.Message m = new PDB.Message();
                        SearchResult sr = new SearchResult(m, null);
                        m.uid = messages.getLong(1);
                        m.device = String.valueOf(messages.getLong(2));
                        m.name = messages.getString(4);
                        m.incoming = messages.getBoolean(3);

                        PDB.setDate(m, messages.getLong(7));

                        m.preview = messages.getString(5);
                        m.picture = messages.getString(6);

                        // Paths are mapped into the app directory as in the iterator; a missing
                        // file becomes null.
                        if (m.preview != null && m.preview.length() > 0) {
                            m.preview = getAttachmentPath(m.preview);
                        }

                        if (m.picture != null && m.picture.length() > 0) {
                            m.picture = getAttachmentPath(m.picture);
                        }

                        retVal.add(sr);
                    }
                    messages.close();
                    msgStmt.close();
                    conn.close();
                    break;
                default:
                    throw new RuntimeException("Not a query for other apps");
            }
            return retVal;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Absolute path of the file with the same name in the app directory, or null when no such file
     * exists.
     */
    private static String getAttachmentPath(File fromDB) {
        File reconstructPath = getAttachmentFile(fromDB);
        return reconstructPath != null ? reconstructPath.getAbsolutePath() : null;
    }

    private static String getAttachmentPath(String fromDB) {
        File reconstructPath = getAttachmentFile(fromDB);
        return reconstructPath != null ? reconstructPath.getAbsolutePath() : null;
    }

    private static File getAttachmentFile(String absPath) {
        // Look the file up by name in the app directory, whatever folder the stored path names
        if (absPath != null) {
            // Only the file name counts. For example, "/old/dir/attach1.jpg" becomes "attach1.jpg"
            // in PDB.getDecipherAppDir(). A missing file or a directory gives null.
            String name = FilenameUtils.getName(absPath);
            File reconstructPath = new File(PDB.getDecipherAppDir(), name);
            if (reconstructPath != null && reconstructPath.exists() && !reconstructPath.isDirectory()) {
                return reconstructPath;
            }
        }
        return null;
    }

    private static File getAttachmentFile(File fromDB) {
        // Look the file up by name in the app directory, whatever folder the stored path names
        if (fromDB != null) {
            // Turns the File into an absolute path and reuses the string version, so only its
            // final name part matters.
            String absPath = fromDB.getAbsolutePath();
            return getAttachmentFile(absPath);
        }
        return null;
    }

    /**
     * The Messages folder under the user's home directory, built without checking that it exists.
     */
    public static File getMessagesFolder() {
        return new File(System.getProperty("user.home") + File.separator + "Library" + File.separator + "Messages");
    }

    /**
     * Copies chat.db and its WAL file into a temporary pair, and the import reads those copies.
     * The WAL copy is named "<copy>-wal", which is the name SQLite looks for next to a database
     * file. lastModified is the later of the two originals' times. When chat.db is missing, the
     * copied WAL is deleted and nothing is imported.
     */
    public static void readMessagesOSX(LoadingDialog loadDialog) throws Exception {
        File messagesFolder = getMessagesFolder();
        File messagesDB = File.createTempFile("dtmmsg", "sqlite");
        File messagesDBWal = new File(messagesDB.getParent(), messagesDB.getName() + "-wal");
        messagesDB.deleteOnExit();
        messagesDBWal.deleteOnExit();

        long messagesLastModified = 0;
        File wal = new File(messagesFolder, "chat.db-wal");
        if (wal.exists()) {
            messagesLastModified = wal.lastModified();
            PDB.copyFile(wal, messagesDBWal);
            if (Main.DEBUG) {
                System.out.println("Wal file copy is" + messagesDBWal);
            }
        }

        File chat = new File(messagesFolder, "chat.db");
        if (chat.exists()) {
            PDB.copyFile(chat, messagesDB);
            if (Main.DEBUG) {
                System.out.println("Messages copy is" + messagesDB);
            }

            long modified = chat.lastModified();
            if (modified > messagesLastModified) {
                messagesLastModified = modified;
            }
        }
        else {
            if (messagesDBWal.exists()) {
                messagesDBWal.delete();
            }
            return;
        }

        readMessagesOSX(loadDialog, messagesDB, messagesLastModified, messagesFolder);
    }

    /**
     * Imports each database path stored in the preferences. Missing or unreadable files are
     * reported and skipped. The WAL is looked up as chat.db-wal in the file's folder whatever the
     * chosen file is called. Each path's folder is passed as the import root, so it becomes a
     * device of its own.
     */
    public static void maybeImportCustomMacOSDBs(LoadingDialog loadDialog) throws Exception {
        ArrayList<String> additionalLocs = (ArrayList<String>) Preferences.getPreferenceItem(Preferences.CUSTOM_MACOS_DB, null);
        if (additionalLocs == null || additionalLocs.size() == 0) {
            return;
        }
        for (String aPath : additionalLocs) {

            File messagesDatabaseFile = new File(aPath);
            if (!messagesDatabaseFile.exists()) {
                loadDialog.appendText("Failed to import macOS Messages from " + aPath + ", file does not exist.");
                continue;
            }
            if (!messagesDatabaseFile.canRead()) {
                loadDialog.appendText("Failed to import macOS Messages from " + aPath + ", file read permission denied.");
                continue;
            }
            loadDialog.appendText("Importing macOS Messages from " + aPath);
            File messagesFolder = messagesDatabaseFile.getParentFile();
            File messagesDB = File.createTempFile("dtmmsg", "sqlite");
            File messagesDBWal = new File(messagesDB.getParent(), messagesDB.getName() + "-wal");
            messagesDB.deleteOnExit();
            messagesDBWal.deleteOnExit();

            long messagesLastModified = 0;
            File wal = new File(messagesFolder, "chat.db-wal");
            if (wal.exists()) {
                messagesLastModified = wal.lastModified();
                PDB.copyFile(wal, messagesDBWal);
                if (Main.DEBUG) {
                    System.out.println("Wal file copy is" + messagesDBWal);
                }
            }

            File chat = messagesDatabaseFile;
            if (chat.exists()) {
                PDB.copyFile(chat, messagesDB);
                if (Main.DEBUG) {
                    System.out.println("Messages copy is" + messagesDB);
                }

                long modified = chat.lastModified();
                if (modified > messagesLastModified) {
                    messagesLastModified = modified;
                }
            }
            else {
                if (messagesDBWal.exists()) {
                    messagesDBWal.delete();
                }
                return;
            }

            try {
                readMessagesOSX(loadDialog, messagesDB, messagesLastModified, messagesFolder);
            }
            catch (Throwable t) {
                loadDialog.appendText("Failed to import macOS Messages from " + aPath + ":");
                Throwable p = t;
                // Appends the message of every cause in the chain, so the reason behind a wrapped
                // failure shows in the dialog.
                while (p != null) {
                    loadDialog.appendText(p.getMessage());
                    p = p.getCause();
                }
            }
        }
    }

    /**
     * Imports under this Mac's device (phoneDid -1).
     */
    public static void readMessagesOSX(LoadingDialog loadDialog, File messagesAppDatabaseFileCOPY, long messagesDatabaseFileOriginalLastModified,
            File importMessagesFolderRoot) throws Exception {
        readMessagesOSX(loadDialog, messagesAppDatabaseFileCOPY, messagesDatabaseFileOriginalLastModified, importMessagesFolderRoot, -1);
    }

    /**
     * Only databases whose _ClientVersion lies in 7006..17008 inclusive are imported. When no
     * version row exists, version stays 0 and the unsupported-version text is shown. SQL errors
     * are reported in the dialog. A phone's sms.db, which has the same schema, is imported under
     * the phone's phoneDid and without this Mac's contacts; with phoneDid -1 the messages go under
     * this Mac's device.
     */
    public static void readMessagesOSX(LoadingDialog loadDialog, File messagesAppDatabaseFileCOPY, long messagesDatabaseFileOriginalLastModified,
            File importMessagesFolderRoot, long phoneDid) throws Exception {
        long lastModified = messagesDatabaseFileOriginalLastModified;
        long version;

        // Two connections: the app store and the copy of the Messages database. Both are closed at
        // the end of the try block.
        Connection dtmConn = SqliteJDBC.connectToDB(getDatabaseFile());
        Connection messagesConn = SqliteJDBC.connectToDB(messagesAppDatabaseFileCOPY);

        try {

            // Only the first row is read, because the loop breaks after one value.
            PreparedStatement versionStmt = messagesConn.prepareStatement("SELECT value from _SqliteDatabaseProperties where key='_ClientVersion'");
            ResultSet versionRs = versionStmt.executeQuery();
            version = 0;
            while (versionRs.next()) {
                version = versionRs.getLong(1);
                break;
            }
            versionRs.close();
            if (Main.DEBUG) {
                System.out.println("macOS db version: " + version);
            }

            if (version >= 7006 && version <= 17008) {

                // The oldest and newest message dates are shown in the dialog before the import
                // starts.
                PreparedStatement earlyMessage = messagesConn.prepareStatement("SELECT date FROM message ORDER BY date limit 1;");
                ResultSet emRS = earlyMessage.executeQuery();
                if (emRS.next()) {
                    BigDecimal date = emRS.getBigDecimal(1);

                    loadDialog.appendText("Oldest message is from " + PDB.dateWithAppleEpochSeconds(PDB.truncateDateToSeconds(date)));
                }
                emRS.close();
                earlyMessage.close();

                PreparedStatement lateMessage = messagesConn.prepareStatement("SELECT date FROM message ORDER BY date DESC limit 1;");
                ResultSet lmRS = lateMessage.executeQuery();
                if (lmRS.next()) {
                    BigDecimal date = lmRS.getBigDecimal(1);

                    loadDialog.appendText("Newest message is from " + PDB.dateWithAppleEpochSeconds(PDB.truncateDateToSeconds(date)));
                }
                lmRS.close();
                lateMessage.close();

                // Memo for unformat, shared by the message and contact imports so that each raw
                // address is normalized only once.
                HashMap<String, String> lookupBox = new HashMap(100);

                //create did
                long did = readMessages7to9(messagesConn, dtmConn, importMessagesFolderRoot, lastModified, loadDialog, lookupBox, phoneDid);
                // A negative did means readMessages7to9 gave up, and then no contacts are
                // imported.
                if (did >= 0 && phoneDid < 0) {
                    loadDialog.appendText("Importing contacts for macOS Messages...");
                    importContactsForMessages7to9(dtmConn, did, lookupBox, loadDialog);
                    loadDialog.appendText("\n");
                }
            }
            else {
                loadDialog.appendText("This version of macOS is newer than the  version of Decipher TextMessage. "
                        + "Please update Decipher TextMessage or contact us if no update is available. (Error code " + version + ") "
                        + "https://vendor-site.example/support.html");
            }
            versionStmt.close();
            messagesConn.close();
            dtmConn.close();
        }
        catch (SQLException sqle) {
            // The dialog always shows the SQL error code and message; a crash report is only
            // posted in debug builds.
            if (Main.DEBUG) {
                sqle.printStackTrace();
                Util.postCrashReport(CrashReporter.formatError(sqle, CrashReporter.DTErrorKind.UNKNOWN).toString(), true);
            }
            loadDialog.appendText("There was an error reading the macOS Messages database (" + sqle.getErrorCode() + ") " + sqle.getMessage());
        }

    }

    /**
     * Finds or creates the device row for this Mac. The hardware UUID plus an optional suffix,
     * uppercased, is the udid: for example "ab12" with suffix "/Users/x/db" gives
     * "AB12/USERS/X/DB". A missing model or name becomes "macOS Messages", and a name suffix is
     * added after a space. An existing row gets its modified time, type and name updated;
     * otherwise a row is inserted and its did read back.
     */
    private static long getAddMacOSDeviceID(Connection dtmConn, long lastModified, String uuidSuffix, String nameSuffix) throws SQLException {
        String uuid = Hardware4Mac.getUUID();
        String model = Hardware4Mac.getModel();
        String name = Hardware4Mac.getName();
        if (Main.DEBUG) {
            System.out.println("UUID = " + uuid);
            System.out.println("Model = " + model);
            System.out.println("Name = " + name);
        }
        if (uuid == null) {
            throw new RuntimeException("Null UUID");
        }
        if (uuidSuffix != null) {
            uuid = uuid + uuidSuffix;
            if (Main.DEBUG) {
                System.out.println("uuid with suffix = " + uuid);
            }
        }

        uuid = uuid.toUpperCase();

        String dflt = "macOS Messages";
        if (model == null) {
            model = dflt;
        }

        if (name == null) {
            name = dflt;
        }

        if (nameSuffix != null) {
            name = name + " " + nameSuffix;
            if (Main.DEBUG) {
                System.out.println("Name with suffix = " + name);
            }
        }

        long ourDid = getThisComputerDID(dtmConn, uuid);

        // Only a did greater than 0 counts as existing; getThisComputerDID returns -1 when there
        // is none.
        if (ourDid > 0) {
            PreparedStatement deviceUpdate = dtmConn.prepareStatement("update devices set modified=?, type=?, name=? where udid=?");
            deviceUpdate.setLong(1, lastModified);
            deviceUpdate.setString(2, model);
            deviceUpdate.setString(3, name);
            deviceUpdate.setString(4, uuid);
            deviceUpdate.executeUpdate();
            deviceUpdate.close();
        }
        else {
            try {
                PreparedStatement deviceAdd = dtmConn.prepareStatement("insert into devices(name,version,modified,udid,type) values(?,?,?,?,?)");
                deviceAdd.setString(1, name);
                deviceAdd.setString(2, System.getProperty("os.version"));
                deviceAdd.setLong(3, lastModified);
                deviceAdd.setString(4, uuid);
                deviceAdd.setString(5, model);
                deviceAdd.executeUpdate();
                deviceAdd.close();
            }
            catch (SQLException uniqueConstraint) {
                StringBuilder existingUDIDsb = new StringBuilder();
                PreparedStatement deviceList = dtmConn.prepareStatement("select udid from devices");
                ResultSet rs = deviceList.executeQuery();
                while (rs.next()) {
                    existingUDIDsb.append("|" + rs.getString(1) + "|, ");
                }
                rs.close();
                deviceList.close();

                throw new RuntimeException("Device id: |" + uuid + "| unique " + existingUDIDsb, uniqueConstraint);
            }

            ourDid = getThisComputerDID(dtmConn, uuid);

            if (ourDid < 0) {
                throw new RuntimeException("No device added for Messages");
            }
        }
        return ourDid;
    }

    /**
     * Copies one Messages database into the store. Each source message is inserted with INSERT OR
     * IGNORE under the source ROWID as mid. Attachments are processed only for rows that were
     * actually inserted, so importing again does not add file links twice. At the end every
     * non-deleted row of the device gets mid 0.
     */
    private static long readMessages7to9(Connection messagesConn, Connection dtmConn, File importFolderRoot, long lastModified,
            LoadingDialog loadDialog, HashMap<String, String> lookupBox, long phoneDid) throws Exception {
        PreparedStatement newMessagesStatement;
        PreparedStatement insertMessage;
        long ourDid = phoneDid;
        // A phone's messages keep its did. The default Messages folder maps to the bare hardware
        // UUID. Any other folder appends its absolute path to the UUID, so each custom location
        // becomes its own device, named with " Custom Location".
        if (ourDid < 0 && getMessagesFolder().equals(importFolderRoot)) {
            ourDid = getAddMacOSDeviceID(dtmConn, lastModified, null, null);
        }
        else if (ourDid < 0) {
            String uuidSuffix = importFolderRoot.getAbsolutePath();
            String nameSuffix = "Custom Location";

            ourDid = getAddMacOSDeviceID(dtmConn, lastModified, uuidSuffix, nameSuffix);
        }

        // Seventeen placeholders, matching the order of the set calls in the loop.
        insertMessage = dtmConn.prepareStatement(
                "INSERT or IGNORE into txt(did, mid, other, incoming, date, alt_date, msg, orig_mid, chat_sender, account, service, attributedBody, item_type, group_action_type, group_action_other, group_title, share_status) "
                        + "values(?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ? ,?, ?)");

        // Extra rows for the second and later attachments of one message. They carry the message's
        // metadata and the attachment path, with mid 0, no text and no attributedBody.
        PreparedStatement insertMessageWithAttachment = dtmConn.prepareStatement(
                "INSERT or IGNORE into txt(did, mid, other, incoming, date, alt_date, msg, orig_mid, chat_sender, account, service, attributedBody, picture, item_type, group_action_type, group_action_other, group_title, share_status) values(?, 0, ?, ?, ?, ?, null, ? , ?, ?, ?, NULL, ?, ?, ?, ?, ?, ?) ");

        // The first attachment of a message is written onto the row just inserted, matched by
        // device and source ROWID. That update also sets mid to 0.
        PreparedStatement updateMessageWithAttachment = dtmConn.prepareStatement("UPDATE txt set mid=0, picture=? where did=? and mid=?");

        PreparedStatement getAttachments = messagesConn
                .prepareStatement("SELECT filename FROM attachment JOIN message_attachment_join ON (attachment_id = ROWID) where message_id = ?");

        try {
            // The full query reads columns that older Messages databases lack. SQLite rejects
            // unknown columns when the statement is prepared, which sends those databases to the
            // fallback with NULL and 0 placeholders.
            newMessagesStatement = messagesConn
                    .prepareStatement("SELECT m.ROWID, text, replace(group_concat(DISTINCT g.id), ',', '|'), m.service,  account,  date, "
                            + "date_read, date_delivered,  is_from_me,  mh.id, destination_caller_id, attributedBody, item_type, group_action_type, "
                            + "gehandles.id, group_title, share_status "
                            + " from message m join chat_message_join cmj on (m.ROWID = cmj.message_id) join chat_handle_join chj on (cmj.chat_id = chj.chat_id)"
                            + " LEFT OUTER JOIN handle mh on (mh.ROWID = m.handle_id) " + "JOIN handle g on (chj.handle_id = g.ROWID) "
                            + "LEFT OUTER JOIN handle gehandles on (gehandles.ROWID = m.other_handle) "
                            + " where error=0 group by m.ROWID");
        }
        catch (SQLiteException e) {
            //fall back on a query without the newer columns
            try {
                newMessagesStatement = messagesConn.prepareStatement("SELECT m.ROWID, text, replace(group_concat(DISTINCT g.id), ',', '|'), m.service,  account,  date, "
                        + "date_read, date_delivered,  is_from_me,  mh.id, NULL, NULL, 0,0,NULL,NULL, 0 "
                        + " from message m join chat_message_join cmj on (m.ROWID = cmj.message_id) join chat_handle_join chj on (cmj.chat_id = chj.chat_id)"
                        + " LEFT OUTER JOIN handle mh on (mh.ROWID = m.handle_id) " + "JOIN handle g on (chj.handle_id = g.ROWID) "
                        + " where error=0 group by m.ROWID");
            }
            catch (SQLiteException abortE) {
                loadDialog.appendText("There was an error reading the macOS messages database. " + abortE.getMessage());
                return -1;
            }

        }

        long totalAttachments = 0;
        try {
            // Total attachment count in the source, used only as the denominator of the progress
            // label.
            PreparedStatement countStatement = messagesConn.prepareStatement("Select count(ROWID) from attachment");
            ResultSet countRS = countStatement.executeQuery();
            if (countRS.next()) {
                totalAttachments = countRS.getLong(1);
            }
        }
        catch (SQLiteException brokenMacOS) {
            loadDialog.appendText("There was an error reading the macOS messages database. " + brokenMacOS.getMessage());
            return -1;

        }

        long attachmentsWeAlreadyHave = 0;
        // The progress counter starts at the number of attachments this device already has, so the
        // label counts on from there.
        PreparedStatement countStatement = dtmConn.prepareStatement("select count(*) from txt where picture is not NULL and did=?");
        countStatement.setLong(1, ourDid);
        ResultSet countRS = countStatement.executeQuery();
        if (countRS.next()) {
            attachmentsWeAlreadyHave = countRS.getLong(1);
        }

        ResultSet messages = newMessagesStatement.executeQuery();

        long currAttachmentCount = attachmentsWeAlreadyHave;

        int result;
        long lastAttachmentCountUpdate = 0;

        while (messages.next()) {
            insertMessage.setLong(1, ourDid);
            long mid = messages.getLong(1);

            insertMessage.setLong(2, mid);
            String otherPreUnformat = messages.getString(3);

            String other = unformat(otherPreUnformat, lookupBox);
            insertMessage.setString(3, other);
            boolean fromMe = messages.getBoolean(9);

            insertMessage.setBoolean(4, !fromMe);

            long date = PDB.truncateDateToSeconds(messages.getBigDecimal(6));
            long date_read = PDB.truncateDateToSeconds(messages.getBigDecimal(7));
            long date_delivered = PDB.truncateDateToSeconds(messages.getBigDecimal(8));
            // Sent messages use the read date as alt_date, and received messages use the delivered
            // date.
            long alt_date = fromMe ? date_read : date_delivered;
            insertMessage.setLong(5, date);
            insertMessage.setLong(6, alt_date);
            String text = messages.getString(2);
            // A NULL text is stored as a single space.
            if (text == null) {
                text = " ";
            }

            insertMessage.setString(7, text); //msg
            insertMessage.setLong(8, mid); //orig_mid
            String senderPreFormat = messages.getString(10);
            String sender = unformat(senderPreFormat, lookupBox);
            insertMessage.setString(9, sender); //chat_sender
            String account = messages.getString(11);
            if (account != null && account.length() > 3) {
                if (account.indexOf(":") < 0) {
                    account = "e:" + account;
                }
            }
            else {
                account = messages.getString(5);
            }
            insertMessage.setString(10, account);

            String service = messages.getString(4);
            insertMessage.setString(11, service);

            byte[] attributedBody = messages.getBytes(12);
            insertMessage.setBytes(12, attributedBody);

            //message types
            int item_type = messages.getInt(13);
            int group_action_type = messages.getInt(14);
            String group_action_other = messages.getString(15);
            String group_title = messages.getString(16);
            int share_status = messages.getInt(17);

            insertMessage.setInt(13, item_type);
            insertMessage.setInt(14, group_action_type);
            insertMessage.setString(15, group_action_other);
            insertMessage.setString(16, group_title);
            insertMessage.setInt(17, share_status);

            // txt, ignoring duplicates
            result = insertMessage.executeUpdate();

            // result is 0 when the row already existed and the insert was ignored, so attachments
            // are only handled for new messages.
            if (result > 0) {
                getAttachments.setLong(1, mid);
                ResultSet attachments = getAttachments.executeQuery();
                int attachmentsForThisMessage = 0;
                boolean first = true;
                while (attachments.next()) {
                    attachmentsForThisMessage++;

                    String path = attachments.getString(1);
                    if (path == null) {
                        if (Main.DEBUG) {
                            System.out.println("No attachment file.");
                        }
                        continue;
                    }
                    // The results from querying the SMS db have paths
                    // who start with ~/Library/Messages
                    path = path.replace("~/Library/Messages", importFolderRoot.getAbsolutePath());
                    // The attachment is hard-linked into a new unique file in the app directory
                    // with the same extension, not copied.
                    String copyPath = PDB.uniqueDecipherFile("attach", FilenameUtils.getExtension(path));
                    PDB.hardLinkFile(path, copyPath);
                    // The first attachment goes onto the message row and every further one becomes
                    // a row of its own.
                    if (first) {
                        updateMessageWithAttachment.setString(1, copyPath);
                        updateMessageWithAttachment.setLong(2, ourDid);
                        updateMessageWithAttachment.setLong(3, mid);
                        updateMessageWithAttachment.executeUpdate();
                        first = false;
                    }
                    else {
                        insertMessageWithAttachment.setLong(1, ourDid);
                        insertMessageWithAttachment.setString(2, other);
                        insertMessageWithAttachment.setBoolean(3, !fromMe);
                        insertMessageWithAttachment.setLong(4, date);
                        insertMessageWithAttachment.setLong(5, alt_date);
                        insertMessageWithAttachment.setLong(6, mid);
                        insertMessageWithAttachment.setString(7, sender); //chat_sender
                        insertMessageWithAttachment.setString(8, account);
                        insertMessageWithAttachment.setString(9, service);
                        insertMessageWithAttachment.setString(10, copyPath);

                        insertMessageWithAttachment.setInt(11, item_type);
                        insertMessageWithAttachment.setInt(12, group_action_type);
                        insertMessageWithAttachment.setString(13, group_action_other);
                        insertMessageWithAttachment.setString(14, group_title);
                        insertMessageWithAttachment.setInt(15, share_status);
                        insertMessageWithAttachment.executeUpdate(); //picture

                    }
                }
                attachments.close();

                if (attachmentsForThisMessage > 0) {
                    currAttachmentCount += attachmentsForThisMessage;
                    // The label is refreshed once more than 10 attachments have been added since
                    // the last refresh. For example, with 100 already present, the first new
                    // attachment shows 101, and the next refresh needs more than 111.
                    if (currAttachmentCount == attachmentsWeAlreadyHave || currAttachmentCount - lastAttachmentCountUpdate > 10) {
                        lastAttachmentCountUpdate = currAttachmentCount;

                        StringBuffer str = new StringBuffer(100);
                        str.append("Referencing macOS Messages Attachments [");
                        str.append("" + currAttachmentCount);
                        str.append("/");
                        str.append("" + totalAttachments);
                        str.append("]");
                        LoadingDialog.setStatusLabel(str.toString());
                    }
                }
            }
        }
        messages.close();
        newMessagesStatement.close();
        insertMessage.close();
        insertMessageWithAttachment.close();
        updateMessageWithAttachment.close();
        getAttachments.close();

        /*
         * All done with batch, fire off updates.
         */
        PreparedStatement stmt = dtmConn.prepareStatement("update txt set mid=0 where did=? and mid >= 0");
        // Every row of this device with mid >= 0 gets mid 0, while rows marked -1 keep their
        // deletion mark.
        stmt.setLong(1, ourDid);
        stmt.executeUpdate();
        return ourDid;
    }

    /**
     * Returns the did of the device row with this udid, or -1 when there is none.
     */
    private static long getThisComputerDID(Connection dtmConn, String uuid) throws SQLException {
        PreparedStatement didStmt = dtmConn.prepareStatement("SELECT did FROM devices WHERE udid=?");
        didStmt.setString(1, uuid);
        ResultSet didRS = didStmt.executeQuery();
        long ourDid = -1;
        if (didRS.next()) {
            ourDid = didRS.getLong(1);
        }
        didRS.close();
        didStmt.close();
        return ourDid;
    }

    /**
     * Reads every AddressBook-v22.abcddb file under the address book sources and stores emails and
     * phone numbers as phonebook rows for this device, with name, organization and image. A
     * missing folder returns quietly and an unreadable one shows permission steps. All existing
     * phonebook rows of the device are deleted first, including manual entries.
     */
    private static void importContactsForMessages7to9(Connection dtmConn, long ourDID, HashMap<String, String> lookupBox, LoadingDialog loadDialog)
            throws Exception {
        File addressBookRoot = new File(System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support"
                + File.separator + "AddressBook" + File.separator + "Sources");
        if (!addressBookRoot.exists() || !addressBookRoot.isDirectory()) {
            return;
        }
        PreparedStatement insertStmt;

        if (!addressBookRoot.canRead()) {
            loadDialog.appendText(
                    "We need macOS Contacts/Address Book permissions granted before we can read contact data from your Mac.\n * Go to System Preferences > Security & Privacy > Privacy.\n * Select \"Contacts\" from the list.\n * Add Decipher TextMessage to the apps allowed access to Contacts.\n");
            return;
        }
        PreparedStatement clearOld = dtmConn.prepareStatement("delete from phonebook where did=?");
        clearOld.setLong(1, ourDID);
        clearOld.executeUpdate();
        clearOld.close();

        Iterator<File> sourcesIter = FileUtils.iterateFiles(addressBookRoot, new NameFileFilter("AddressBook-v22.abcddb"), TrueFileFilter.INSTANCE);
        while (sourcesIter.hasNext()) {
            try {
                File abcdOrig = sourcesIter.next();
                File metadataDir = new File(abcdOrig.getParentFile(), "Metadata");
                if (metadataDir.exists()) {
                    // When a Metadata folder exists without any .abcdp files, that source has no
                    // people and is skipped; a source with no Metadata folder is still read.
                    Iterator<File> peopleCards = FileUtils.iterateFiles(metadataDir, new String[] { "abcdp" }, false);
                    if (!peopleCards.hasNext()) {
                        //no person entries in this source
                        continue;
                    }
                }
                System.out.println("abcd: " + abcdOrig);
                File abcdOrigWal = new File(abcdOrig.getAbsolutePath() + "-wal");

                // The database and WAL are copied to a temporary pair with the same "-wal" naming,
                // and the copies are read. A copy that fails with an IOException skips that
                // source.
                File abcd = File.createTempFile("dtmpb", "sqlite");
                File abcdWal = new File(abcd.getParent(), abcd.getName() + "-wal");

                abcd.deleteOnExit();
                abcdWal.deleteOnExit();
                if (abcdOrigWal.exists()) {
                    PDB.copyFile(abcdOrigWal, abcdWal);
                }

                if (abcdOrig.exists() && abcdOrig.canRead()) {
                    try {
                        PDB.copyFile(abcdOrig, abcd);
                    }
                    catch (IOException ioError) {
                        continue;
                    }
                    Connection pbConn = SqliteJDBC.connectToDB(abcd);

                    // The name is first and last joined by a space, with missing parts as empty
                    // strings. That can leave a leading or trailing space, which
                    // lookupNameForContact trims when it reads names.
                    PreparedStatement emailStmt = pbConn.prepareStatement(
                            "select ZABCDRECORD.ZUNIQUEID, coalesce(ZFIRSTNAME, '') || ' ' || coalesce(ZLASTNAME, ''), "
                                    + "ZORGANIZATION, ZADDRESS, ZABCDRECORD.Z_PK from ZABCDRECORD "
                                    + "join ZABCDEMAILADDRESS ON (ZABCDEMAILADDRESS.ZOWNER=ZABCDRECORD.Z_PK)");
                    insertStmt = dtmConn.prepareStatement(
                            "INSERT OR REPLACE INTO phonebook (number, did, rid, name, organization, x,y,w,h, img) values (?, ?, ?, ?, ?,0,0,0,0,?)");

                    ResultSet people = emailStmt.executeQuery();
                    while (people.next()) {
                        // Emails contain '@' after the first character, so unformat keeps them
                        // unchanged.
                        String email = unformat(people.getString(4), lookupBox);
                        insertStmt.setString(1, email);
                        insertStmt.setLong(2, ourDID);
                        insertStmt.setLong(3, people.getLong(5));
                        insertStmt.setString(4, people.getString(2));
                        insertStmt.setString(5, people.getString(3));
                        String uniqID = people.getString(1);
                        byte[] thumbBytes = null;
                        if (uniqID != null) {
                            // The image file name is the unique id up to its first colon. For
                            // example, "ABC-1:ABPerson" gives Images/ABC-1 in the source folder. A
                            // missing or unreadable image stores NULL.
                            int cutoff = uniqID.indexOf(":");

                            if (cutoff > 0) {
                                uniqID = uniqID.substring(0, cutoff);
                            }

                            File thumb = new File(abcdOrig.getParent(), "Images" + File.separator + uniqID);
                            if (thumb.exists()) {
                                try {
                                    InputStream is = FileUtils.openInputStream(thumb);
                                    thumbBytes = IOUtils.toByteArray(is);
                                    IOUtils.closeQuietly(is);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    thumbBytes = null;
                                }
                            }
                            else {
                                if (Main.DEBUG) {
                                    System.out.println(thumb + " does not exist.");
                                }
                            }
                        }
                        insertStmt.setBytes(6, thumbBytes);
                        insertStmt.executeUpdate();
                    }
                    people.close();
                    emailStmt.close();

                    PreparedStatement phoneStmt = pbConn
                            .prepareStatement("select ZABCDRECORD.ZUNIQUEID, coalesce(ZFIRSTNAME, '') || ' ' || coalesce(ZLASTNAME, ''), ZORGANIZATION,"
                                    + " ZFULLNUMBER, ZABCDRECORD.Z_PK from ZABCDRECORD"
                                    + " join ZABCDPHONENUMBER ON (ZABCDPHONENUMBER.ZOWNER=ZABCDRECORD.Z_PK)");

                    people = phoneStmt.executeQuery();
                    while (people.next()) {
                        // Phone numbers are reduced to digits, so "+1 (555) 010-9999" is stored as
                        // "15550109999", the same form the message import produces.
                        String number = unformat(people.getString(4), lookupBox);
                        insertStmt.setString(1, number);
                        insertStmt.setLong(2, ourDID);
                        insertStmt.setLong(3, people.getLong(5));
                        insertStmt.setString(4, people.getString(2));
                        insertStmt.setString(5, people.getString(3));
                        String uniqID = people.getString(1);
                        byte[] thumbBytes = null;
                        if (uniqID != null) {
                            // As for email rows, the image name is the unique id up to its first colon.
                            int cutoff = uniqID.indexOf(":");

                            if (cutoff > 0) {
                                uniqID = uniqID.substring(0, cutoff);
                            }

                            File thumb = new File(abcdOrig.getParent(), "Images" + File.separator + uniqID);
                            if (thumb.exists()) {
                                try {
                                    InputStream is = FileUtils.openInputStream(thumb);
                                    thumbBytes = IOUtils.toByteArray(is);
                                    IOUtils.closeQuietly(is);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    thumbBytes = null;
                                }
                            }
                        }
                        insertStmt.setBytes(6, thumbBytes);
                        insertStmt.executeUpdate();
                    }
                    people.close();
                    phoneStmt.close();
                    pbConn.close();

                }
            }
            catch (SQLException malformedAddressBook) {
                if (Main.DEBUG) {
                    Util.postCrashReport(CrashReporter.formatError(malformedAddressBook, CrashReporter.DTErrorKind.UNKNOWN).toString(), true);
                }
            }
        }
    }

    /**
     * Reads the two default archive folders and then any custom folders stored in the preferences.
     * A failure in a custom folder is reported in the dialog and the next one is tried, while
     * failures in the default folders propagate.
     */
    public static void readMessagesMacArchives(LoadingDialog loadDialog) throws Exception {
        File messagesArchiveFolder = new File(System.getProperty("user.home") + File.separator + "Library" + File.separator + "Messages"
                + File.separator + "Archive");
        readMessagesMacArchives(loadDialog, messagesArchiveFolder);

        messagesArchiveFolder = new File(System.getProperty("user.home") + File.separator + "Library" + File.separator + "Containers"
                + File.separator + "com.apple.iChat" + File.separator + "Data" + File.separator + "Library" + File.separator + "Messages"
                + File.separator + "Archive");
        readMessagesMacArchives(loadDialog, messagesArchiveFolder);

        //Custom archive locations
        ArrayList<String> additionalLocs = (ArrayList<String>) Preferences.getPreferenceItem(Preferences.CUSTOM_MACOS_ARCHIVES, new ArrayList<String>());
        for (String additionalLoc : additionalLocs) {
            try {
                readMessagesMacArchives(loadDialog, new File(additionalLoc));
            }
            catch (Throwable t) {
                loadDialog.appendText("Error trying to import archives from " + additionalLoc + ", " + t.getMessage() + "\n");
            }
        }
    }

    /**
     * Makes sure only the first archive file that fails during this run is reported.
     */
    private static boolean reportedArchiveError = false;

    /**
     * Imports every .ichat file under the folder, recursively. All archive folders use the same
     * device, the UUID with the "archive" suffix, so their messages share one device. The files
     * are counted first to give the progress total.
     */
    private static void readMessagesMacArchives(LoadingDialog loadDialog, File messagesArchiveFolder) throws Exception {
        loadDialog.appendText("Reading archive folder: " + messagesArchiveFolder);
        if (messagesArchiveFolder.exists() && messagesArchiveFolder.canRead()) {
            if (Main.DEBUG) {
                System.out.println(messagesArchiveFolder + " exists and readable");
            }
            Long lastModified = messagesArchiveFolder.lastModified();
            loadDialog.appendText("Last modified for archive is: " + new Date(lastModified) + "\n");
            Connection dtmConn = SqliteJDBC.connectToDB(getDatabaseFile());

            long ourDid = getAddMacOSDeviceID(dtmConn, lastModified, "archive", "Archives");
            MutableInt totalSources = new MutableInt(0);

            try (Stream<File> fileCountStream = FileUtils.streamFiles(messagesArchiveFolder, true, new String[] { "ichat" })) {
                totalSources.setValue((int) fileCountStream.count());
            }

            HashMap<String, String> lookupBox = new HashMap(100);

            MutableInt currentSourceCount = new MutableInt(0);
            try (Stream<File> fileProcessStream = FileUtils.streamFiles(messagesArchiveFolder, true, new String[] { "ichat" })) {
                fileProcessStream.forEach(f -> {
                    currentSourceCount.increment();
                    // Progress is shown on every tenth file and on the last one.
                    if (currentSourceCount.intValue() == totalSources.intValue() || currentSourceCount.intValue() % 10 == 0) {
                        StringBuffer str = new StringBuffer(100);
                        str.append("Reading macOS archive [");
                        str.append(currentSourceCount.toString());
                        str.append("/");
                        str.append(totalSources.toString());
                        str.append("]");
                        LoadingDialog.setStatusLabel(str.toString());
                    }

                    try {
                        if (!f.exists()) {
                            return;
                        }
                        // The file's root object must be an archived object, or the file is
                        // skipped; the metadata object is cast without a check.
                        Map<String, Object> multiTopArchive = KeyedArchiveReader.readMultiTopArchive(f);
                        Object o = multiTopArchive.get("root");
                        if (!(o instanceof KeyedArchiveReader.ArchivedObject)) {
                            return;
                        }
                        KeyedArchiveReader.ArchivedObject messageArchive = (KeyedArchiveReader.ArchivedObject) o;
                        Object m = multiTopArchive.get("metadata");
                        KeyedArchiveReader.ArchivedObject metadataArchive = (KeyedArchiveReader.ArchivedObject) m;
                        // Any failure in one file, including a ClassCastException on the metadata,
                        // is caught so the remaining files are still imported.
                        importMessageArchive(messageArchive, metadataArchive, lookupBox, dtmConn, ourDid);
                    }
                    catch (Throwable bigArchive) {
                        //report only the first failing archive
                        if (!reportedArchiveError) {
                            reportedArchiveError = true;
                            Util.postCrashReport(CrashReporter.formatError(bigArchive, CrashReporter.DTErrorKind.UNKNOWN).toString(), true);
                        }
                    }
                });
            }
            catch (Throwable t) {
                Util.postCrashReport(t, true);
            }

            dtmConn.close();
        }
        else {
            if (messagesArchiveFolder.exists()) {
                System.out.println(messagesArchiveFolder + " not readable");
                loadDialog.appendText(messagesArchiveFolder + " not readable\n");
            }
            else {
                System.out.println(messagesArchiveFolder + " does not exist");
                loadDialog.appendText(messagesArchiveFolder + " does not exist\n");
            }
        }
    }

    /**
     * Turns one archived conversation into txt rows. The participants, without the user's own
     * entry, are normalized and joined by '|' to form the conversation key. Names are added to the
     * phonebook with INSERT OR IGNORE, so existing names stay. Each message is inserted with a
     * sequence number as mid, which restarts for every file.
     */
    private static void importMessageArchive(KeyedArchiveReader.ArchivedObject messageArchive, KeyedArchiveReader.ArchivedObject metadataArchive,
            HashMap<String, String> lookupBox, Connection dtmConn, long deviceID) throws Exception {
        PreparedStatement insertMessage, insertStmt;

        insertStmt = dtmConn.prepareStatement("INSERT OR IGNORE INTO phonebook (number, did, name) values (?,?,?)");

        Object othersObj = metadataArchive.archivedDictionaryObjectForKey("PresentityIDs");

        if (othersObj == null) {
            throw new RuntimeException("Expected nsarray for PresentityIDs, got null");
        }
        if (!(othersObj instanceof KeyedArchiveReader.ArchivedObject)) {
            throw new RuntimeException("Expected nsarray for PresentityIDs, got " + othersObj.getClass());
        }
        KeyedArchiveReader.ArchivedObject others = (KeyedArchiveReader.ArchivedObject) othersObj;
        // Participants is read at the same index as PresentityIDs, so the two arrays are expected
        // to list people in the same order.
        Object[] presentitiesOthers = others.archivedArrayGetObjects();

        //index zero is our own account
        String rawMeEntry = KeyedArchiveReader.ArchivedObject.archivedObjectAsString(presentitiesOthers[0]);

        Object participantsObj = metadataArchive.archivedDictionaryObjectForKey("Participants");

        if (participantsObj == null) {
            throw new RuntimeException("Expected nsarray for Participants, got null");
        }
        if (!(participantsObj instanceof KeyedArchiveReader.ArchivedObject)) {
            throw new RuntimeException("Expected nsarray for Participants, got " + participantsObj.getClass());
        }
        Object[] participantOthers = ((KeyedArchiveReader.ArchivedObject) participantsObj).archivedArrayGetObjects();

        StringBuilder otherBuilder = new StringBuilder();
        for (int i = 1; i < presentitiesOthers.length; i++) {
            String chatMember = KeyedArchiveReader.ArchivedObject.archivedObjectAsString(presentitiesOthers[i]);
            chatMember = unformat(chatMember, lookupBox);
            if (i > 1) {
                otherBuilder.append("|");
            }
            otherBuilder.append(chatMember);
            String chatName = KeyedArchiveReader.ArchivedObject.archivedObjectAsString(participantOthers[i]);
            if (chatName != null) {
                insertStmt.setString(1, chatMember);
                insertStmt.setLong(2, deviceID);
                insertStmt.setString(3, chatName.trim());
                insertStmt.executeUpdate();
            }
        }
        String othersForSql = otherBuilder.toString();

        Object[] archiveElements = messageArchive.archivedArrayGetObjects();
        if (archiveElements == null) {
            insertStmt.close();
            return;
        }

        // The messages array is taken from element 2 of the root archive.
        KeyedArchiveReader.ArchivedObject instantMessages = (KeyedArchiveReader.ArchivedObject) archiveElements[2];
        Object[] instantMessagesArr = (Object[]) instantMessages.objectForKey("NS.objects");
        insertMessage = dtmConn.prepareStatement(
                "INSERT or IGNORE into txt(did, mid, other, incoming, date, alt_date, msg, orig_mid, chat_sender, account, service, error, picture) "
                        + "values(?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?)");

        // Starts at 2000 and is incremented before use, so the first message of each file gets
        // 2001.
        int messageIDForConvo = 2000;
        for (Object archiveElem : instantMessagesArr) {
            messageIDForConvo++;

            KeyedArchiveReader.ArchivedObject instantMessage = (KeyedArchiveReader.ArchivedObject) archiveElem;
            instantMessage.nsdateForKey("Time");
            double appleEpochDate = instantMessage.nsdateLongForKey("Time");
            long date = PDB.truncateDateToSeconds(new BigDecimal(appleEpochDate));
            String message = instantMessage.stringForKey("OriginalMessage");

            boolean incoming = false;
            String chat_sender = null;
            String service = null;

            Object senderObj = instantMessage.objectForKey("Sender");
            if (senderObj == null) {
                //no sender
            }
            else if (!(senderObj instanceof KeyedArchiveReader.ArchivedObject)) {
                chat_sender = senderObj.toString();
            }
            else {
                //dictionaries
                KeyedArchiveReader.ArchivedObject sender = instantMessage.nestedObjectForKey("Sender");
                String senderStr = sender.stringForKey("ID");
                // A sender whose ID equals the user's own entry marks an outgoing message, using
                // the sender's service. Any other sender marks an incoming one, using the
                // Subject's service, with the sender stored as chat_sender. A sender that is not a
                // dictionary is stored as text.
                if (senderStr.equals(rawMeEntry)) {
                    incoming = false;
                    service = sender.stringForKey("ServiceName");
                }
                else {
                    KeyedArchiveReader.ArchivedObject recipient = instantMessage.nestedObjectForKey("Subject");
                    incoming = true;
                    if (recipient != null) {
                        service = recipient.stringForKey("ServiceName");
                    }

                    chat_sender = unformat(senderStr, lookupBox);
                }
            }

            long errorCode = 0;
            KeyedArchiveReader.ArchivedObject nserror = instantMessage.maybeObjectForKey("Error");
            if (nserror != null) {
                // The NSCode is only used as the error code when NSDomain is present too;
                // otherwise the error stays 0.
                if (nserror.hasKey("NSCode") && nserror.hasKey("NSDomain")) {
                    errorCode = nserror.longForKey("NSCode");
                }
            }

            String attachmentStr = null;
            StringBuilder attachmentBuilder = new StringBuilder();
            boolean messageNeedsUpdate = false;

            //extract attachment names only
            KeyedArchiveReader.ArchivedObject attrStringArchive = instantMessage.nestedObjectForKey("MessageText");
            // NSAttributes may be a single dictionary or an array of them, and both are handled.
            // Each filename attribute adds " [name]".
            if (attrStringArchive != null) {
                KeyedArchiveReader.ArchivedObject attrArrayOrDictArchive = attrStringArchive.nestedObjectForKey("NSAttributes");
                Object[] attributes = null;
                if (attrArrayOrDictArchive != null) {
                    if (attrArrayOrDictArchive.getClassname().indexOf("Dictionary") >= 0) {
                        attributes = new Object[] { attrArrayOrDictArchive };
                    }
                    else if (attrArrayOrDictArchive.getClassname().indexOf("Array") >= 0) {
                        attributes = attrArrayOrDictArchive.archivedArrayGetObjects();
                    }
                }
                if (attributes != null) {
                    for (int i = 0; i < attributes.length; i++) {
                        if (attributes[i] instanceof KeyedArchiveReader.ArchivedObject) {
                            KeyedArchiveReader.ArchivedObject attributeDict = (KeyedArchiveReader.ArchivedObject) attributes[i];
                            if (attributeDict != null) {
                                Object filenameObj = attributeDict.archivedDictionaryObjectForKey("__kIMFilenameAttributeName");
                                if (filenameObj != null) {
                                    attachmentBuilder.append(" [");
                                    attachmentBuilder.append(filenameObj.toString());
                                    attachmentBuilder.append("]");
                                    messageNeedsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            // Attachment names are appended to the text and also stored in the picture column as
            // that bracketed text, not as a path. For example, "hi" with "a.jpg" gives msg "hi
            // [a.jpg]" and picture " [a.jpg]".
            if (messageNeedsUpdate) {
                attachmentStr = attachmentBuilder.toString();
                if (message != null) {
                    message = message + attachmentStr;
                }
                else {
                    message = attachmentStr;
                }
            }

            insertMessage.setLong(1, deviceID);
            insertMessage.setLong(2, messageIDForConvo);
            insertMessage.setString(3, othersForSql);
            insertMessage.setBoolean(4, incoming);
            insertMessage.setLong(5, date);
            insertMessage.setLong(6, 0);
            insertMessage.setString(7, message);
            insertMessage.setLong(8, messageIDForConvo);

            insertMessage.setString(9, chat_sender);
            insertMessage.setString(10, rawMeEntry);
            insertMessage.setString(11, service);
            insertMessage.setLong(12, errorCode);
            insertMessage.setString(13, attachmentStr);
            insertMessage.executeUpdate();
            insertMessage.clearParameters();
        }
        insertMessage.close();
        insertStmt.close();
    }

    static String unformat(String address, HashMap<String, String> lookupBox) {
        if (address == null) {
            return null;
        }
        String cached = lookupBox.get(address);
        if (cached != null) {
            return cached;
        }

        if (address.indexOf("|") < 0) {
            if (address.indexOf("@") > 0) {
                lookupBox.put(address, address);
                return address;
            }
            else {
                StringBuffer sb = new StringBuffer(address.length());
                for (char c : address.toCharArray()) {
                    if (Character.isDigit(c)) {
                        sb.append(c);
                    }
                }
                String asString = sb.toString();
                lookupBox.put(address, asString);
                return asString;
            }
        }
        else {
            String[] contacts = address.split("\\|");
            StringBuffer retVal = new StringBuffer(address.length());
            for (int i = 0; i < contacts.length; i++) {
                String contact = contacts[i];
                String done = unformat(contact, lookupBox);
                retVal.append(done);
                if (i != contacts.length - 1) {
                    retVal.append('|');
                }
            }
            String asString = retVal.toString();
            lookupBox.put(address, asString);
            return asString;
        }
    }

    /**
     * Only macOS has the native converter; other platforms get false. Any Throwable also gives
     * false, except in debug builds, where it is rethrown.
     */
    public static boolean generateJPGFromATX(String filePath, File fileDest) {
        try {
            String dest = fileDest.getAbsolutePath();
            if (!Util.IS_MAC) {
                return false;
            }

            return PDB.nativeGenerateATXThumb(filePath, dest);
        }
        catch (Throwable t) {
            if (Main.DEBUG) {
                throw new RuntimeException(t);
            }
            return false;
        }
    }

    /**
     * On macOS this uses QuickLook. Elsewhere jcodec decodes frame 0 with its orientation, and the
     * frame is written as PNG to fileDest whatever that file's extension is. Any failure gives
     * false.
     */
    public static boolean generateVideoThumb(String filePath, File fileDest, int THUMBNAIL_DIM, String forMimeType) {
        try {
            if (Util.IS_MAC) {
                return generateThumbUsingQuicklook(filePath, fileDest, THUMBNAIL_DIM, forMimeType);
            }
            else {
                File fileSrc = new File(filePath);

                //grab the first frame
                int frameNumber = 0;
                FileChannelWrapper channel = NIOUtils.readableChannel(fileSrc);
                PictureWithMetadata pictureWM = FrameGrab.createFrameGrab(channel).seekToFramePrecise(frameNumber).getNativeFrameWithMetadata();
                channel.close();

                BufferedImage bufferedImage = AWTUtil.toBufferedImage(pictureWM.getPicture(), pictureWM.getOrientation());

                ImageIO.write(bufferedImage, "png", fileDest);
                return true;
            }
        }
        catch (Throwable e) {
            if (Main.DEBUG) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Runs qlmanage into a new temporary folder next to fileDest, waits up to 15 seconds and kills
     * the process when it is still running, then moves the resulting "<name>.png" over fileDest.
     * It returns true only when a non-empty result was moved, and the temporary folder is deleted
     * afterwards.
     */
    public static boolean generateThumbUsingQuicklook(String filePath, File fileDest, int THUMBNAIL_DIM, String mimeType) throws IOException {
        File quickLookTempFolder = Files.createTempDirectory(fileDest.getParentFile().toPath(), "qltemp").toFile();
        if (!quickLookTempFolder.exists()) {
            quickLookTempFolder.mkdirs();
        }
        if (!quickLookTempFolder.exists() || !quickLookTempFolder.isDirectory()) {
            return false;
        }
        quickLookTempFolder.deleteOnExit();

        //give the source an extension matching its MIME type so QuickLook can read it
        String mimeBasedExtension = Util.getExtensionForMimeType(mimeType);
        if (mimeBasedExtension == null || mimeBasedExtension.length() == 0) {
            return false;
        }
        File srcFileTEMP = null;
        // When the file's extension differs from the one for its MIME type, a hard link with that
        // extension added is used instead. For example, "attach1" with ".mov" is linked as
        // "attach1.mov", and the output is then "attach1.mov.png".
        if (!("." + FilenameUtils.getExtension(filePath)).equals(mimeBasedExtension)) {
            srcFileTEMP = new File(quickLookTempFolder, FilenameUtils.getName(filePath) + mimeBasedExtension);
            PDB.hardLinkFile(filePath, srcFileTEMP.getAbsolutePath());
            //deleted after qlmanage has run
            filePath = srcFileTEMP.getAbsolutePath();
            srcFileTEMP.deleteOnExit();

            quickLookTempFolder.deleteOnExit();

        }

        String resultFilename = FilenameUtils.getName(filePath) + ".png";
        File quickLookDestination = new File(quickLookTempFolder, resultFilename);
        quickLookDestination.deleteOnExit();

        String[] args = new String[] { "qlmanage", "-t", filePath, "-s", THUMBNAIL_DIM + "", "-o", quickLookTempFolder.getAbsolutePath() };
        if (Main.DEBUG) {
            System.out.println(Arrays.toString(args));
        }
        try {
            Process p = Runtime.getRuntime().exec(args);
            boolean finished = p.waitFor(15, TimeUnit.SECONDS);
            if (!finished) {
                p.destroyForcibly();
            }
        }
        catch (InterruptedException e) {
            if (Main.DEBUG) {
                System.out.println("#1882 quicklook was interrupted");
            }
            Thread.currentThread().interrupt();
        }
        if (srcFileTEMP != null) {
            FileUtils.deleteQuietly(srcFileTEMP);

        }

        boolean retVal = false;
        if (quickLookDestination.exists() && quickLookDestination.length() > 0) {
            FileUtils.deleteQuietly(fileDest);
            FileUtils.moveFile(quickLookDestination, fileDest);
            retVal = fileDest.exists();
        }
        FileUtils.deleteQuietly(quickLookTempFolder);
        return retVal;
    }

    /**
     * Removes every occurrence of the character with code 65532. A null input returns null,
     * because StringUtils.replace passes null through.
     */
    private static String stripObjChars(String txt) {
        return StringUtils.replace(txt, String.valueOf((char) 65532), StringUtils.EMPTY);
    }

    /**
     * Counts rows marked deleted. It returns -1 for product kinds without a table, -2 if the count
     * returned no row, and -3 after an SQL error.
     */
    public long countDeleted() {
        String countQuery;
        switch (Kind.softwareKind) {
            case TEXTMESSAGE:
                countQuery = "select count(*) from txt where mid=-1";
                break;
            case VOICEMAIL:
                countQuery = "select count(*) from vm where mid=-1";
                break;
            default:
                return -1;
        }
        long retVal = -2;
        try {
            String dbFile = getDatabaseFile();
            Connection conn = SqliteJDBC.connectToDB(dbFile);
            PreparedStatement countStmt = conn.prepareStatement(countQuery);
            ResultSet countRS = countStmt.executeQuery();
            if (countRS.next()) {
                retVal = countRS.getLong(1);
            }
            countRS.close();
            countStmt.close();
            conn.close();
        }
        catch (SQLException e) {
            retVal = -3;
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Checks text rows that have a picture but no preview. A row is deleted when its file is
     * missing, or when Tika detects nothing or only application/octet-stream; the file is deleted
     * too when it exists. An IOException while reading keeps the row.
     */
    public static void scanForBrokenImagesInDevice(LoadingDialog loadDialog) {
        if (Kind.softwareKind != Kind.SoftwareKind.TEXTMESSAGE) {
            return;
        }
        boolean shouldTrashMissing = true;
        try {
            Tika tika = new Tika();
            Connection conn = SqliteJDBC.connectToDB(getDatabaseFile());
            PreparedStatement imagesWithoutThumbnail = conn.prepareStatement("SELECT uid, picture FROM txt where picture is not null and preview is null");
            PreparedStatement deleteStmt = conn.prepareStatement("DELETE from txt where uid=?");
            ResultSet rs = imagesWithoutThumbnail.executeQuery();
            while (rs.next()) {
                String picturePath = rs.getString(2);
                File pictureFile = getAttachmentFile(picturePath);
                // shouldTrashMissing is always true here, so a missing file alone is enough to
                // delete the row.
                boolean shouldTrash = shouldTrashMissing && (pictureFile == null || !pictureFile.exists());
                if (!shouldTrash && pictureFile.exists()) {
                    //files of unknown type are treated as broken
                    try {
                        InputStream fis = FileUtils.openInputStream(pictureFile);
                        // Tika looks at the file content through a TikaInputStream to decide its
                        // type, so the file name and extension do not matter.
                        TikaInputStream tis = TikaInputStream.get(fis);
                        String mimeType = tika.detect(tis);
                        if (mimeType == null || mimeType.equalsIgnoreCase("application/octet-stream")) {
                            shouldTrash = true;
                        }
                        IOUtils.closeQuietly(tis);
                        IOUtils.closeQuietly(fis);
                    }
                    catch (IOException ioe) {
                        if (Main.DEBUG) {
                            ioe.printStackTrace();
                        }
                    }
                }
                if (shouldTrash) {
                    long uid = rs.getLong(1);
                    deleteStmt.setLong(1, uid);
                    loadDialog.appendText("Deleting broken attachment: " + picturePath);
                    deleteStmt.executeUpdate();
                    if (pictureFile != null) {
                        pictureFile.delete();
                    }
                }
            }
            rs.close();
            imagesWithoutThumbnail.close();
            deleteStmt.close();
            conn.close();
        }
        catch (SQLException sqle) {
            throw new RuntimeException(sqle);
        }
    }
}
