/*
 * Finds and renders WeChat conversations from a device backup. generateWeChatSummaries scans the
 * backup records for each account's MM.sqlite, opens it, reads Friend to map contact hashes to
 * user names and nicknames, and creates one summary per Chat_ table that has messages. Each
 * summary keeps the database record, the shared record index, its chat hash, its account folder
 * and the friends map. generateHTML and generateExport both call generate. generate reopens the
 * database, reads the messages in time order, strips group-chat sender prefixes, turns message
 * types into text or photo media and sends each message to whichever writer was given.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * One WeChat conversation. Each WeChat account keeps its messages in
 * Documents/&lt;account hash&gt;/DB/MM.sqlite, one table Chat_&lt;MD5 of the contact's user
 * name&gt; a conversation (CreateTime in Unix seconds, Message, Type, Des 0 for sent), the
 * contacts' nicknames in its Friend table and the photos under Img/&lt;contact hash&gt;/.
 */
public class WeChatSummary extends DecipherChatSummary {
	public static final String WECHAT_DOMAIN = "AppDomain-com.tencent.xin";
	/**
	 * group(1) is the account hash, used to build accountFolder.
	 */
	private static final Pattern MM_PATH = Pattern.compile("Documents/([0-9a-f]{32})/DB/MM\\.sqlite");
	/**
	 * group(1) is the contact hash, which is also the key into the friends map.
	 */
	private static final Pattern CHAT_TABLE = Pattern.compile("Chat_([0-9a-f]{32})");

	/** The message databases and the photos of the WeChat accounts. */
	public static boolean textOnlyBackupShouldKeepThisFile(String deviceName) {
		// find matches anywhere in the device path, keeping each account's MM.sqlite and
		// everything under its Img folder.
		return Pattern.compile("/Documents/[0-9a-f]{32}/(DB/MM\\.sqlite$|Img/)").matcher(deviceName).find();
	}

	/** A summary for every conversation with messages, of every account in the backup. */
	public static Collection<ScavengerSummary> generateWeChatSummaries(MBDB mbdb, File backupFolder, Keybag keybag) {
		ArrayList<ScavengerSummary> retVal = new ArrayList<ScavengerSummary>();
		// With no MBDB there is nothing to scan, so the result is an empty list.
		if (mbdb == null) {
			return retVal;
		}
		// Built once and shared by every summary for photo lookups.
		HashRecordList hmbdb = HashRecordList.fromMBDB(mbdb);
		for (MBDB.Record r : mbdb.getRecordList()) {
			// A null path becomes "" so the matcher can run. matches() requires the whole path to
			// be the MM.sqlite path.
			Matcher account = MM_PATH.matcher(r.path == null ? "" : r.path);
			if (!WECHAT_DOMAIN.equals(r.domain) || !account.matches()) {
				continue;
			}
			Connection conn = SqliteJDBC.connectToDB(r, null, backupFolder, keybag);
			// An account whose database cannot be opened is skipped.
			if (conn == null) {
				continue;
			}
			try {
				// contact hash to user name and nickname
				HashMap<String, String[]> friends = new HashMap<String, String[]>();
				// Without a Friend table, conversations are still listed, but only under their
				// hashes.
				try {
					ResultSet friendRS = conn.createStatement().executeQuery("SELECT UsrName, NickName FROM Friend");
					while (friendRS.next()) {
						String userName = friendRS.getString(1);
						if (userName != null) {
							// md5Hex gives lowercase hex, the same form as the Chat_ table suffix,
							// so lookups by table hash hit.
							friends.put(DigestUtils.md5Hex(userName), new String[] {userName, friendRS.getString(2)});
						}
					}
					friendRS.close();
				} catch (SQLException noFriendTable) {
					if (Main.DEBUG) noFriendTable.printStackTrace();
				}
				// ESCAPE makes '_' literal; otherwise LIKE would treat it as any single character.
				ResultSet tables = conn.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'Chat\\_%' ESCAPE '\\'");
				while (tables.next()) {
					Matcher chat = CHAT_TABLE.matcher(tables.getString(1));
					// Requires exactly 32 lowercase hex digits after Chat_; any other table is
					// ignored.
					if (!chat.matches()) {
						continue;
					}
					// LIMIT 1 tests for emptiness without counting every row.
					ResultSet any = conn.createStatement().executeQuery("SELECT 1 FROM " + chat.group() + " LIMIT 1");
					boolean hasMessages = any.next();
					any.close();
					if (hasMessages) {
						String[] friend = friends.get(chat.group(1));
						// An unknown contact falls back to its hash. The display name is the
						// nickname when non-empty, otherwise the user name.
						String userName = (friend != null) ? friend[0] : chat.group(1);
						String name = (friend != null && friend[1] != null && friend[1].length() > 0) ? friend[1] : userName;
						// accountFolder has the form Documents/<account hash>/, which is the
						// prefix for photo paths in generate.
						retVal.add(new WeChatSummary(r, hmbdb, name, userName, chat.group(1), "Documents/" + account.group(1) + "/", friends));
					}
				}
				tables.close();
				conn.close();
			} catch (SQLException e) {
				if (Main.DEBUG) e.printStackTrace();
			}
		}
		return retVal;
	}

	private final MBDB.Record mmDB;
	private final HashRecordList hmbdb;
	private final String chatHash;
	private final String accountFolder;
	private final HashMap<String, String[]> friends;

	public WeChatSummary(MBDB.Record mmDB, HashRecordList hmbdb, String name, String userName, String chatHash, String accountFolder, HashMap<String, String[]> friends) {
		super(name, userName, null, null);
		this.mmDB = mmDB;
		this.hmbdb = hmbdb;
		this.chatHash = chatHash;
		this.accountFolder = accountFolder;
		this.friends = friends;
		// Every generated summary starts enabled.
		isEnabled = true;
	}

	@Override
	public String getImageName() {
		return "wechat.png";
	}

	@Override
	public String getLoadingMessage() {
		return "Formatting WeChat History...";
	}

	@Override
	public String getDefaultSaveNameApp() {
		return "WeChat";
	}

	@Override
	public File generateHTML(File htmlTempFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		BufferedWriter htmlWriter = setupDecipherChatWriter(htmlTempFile, forSave);
		// In trial mode only this many messages are written; writeTrialFooter receives the same
		// limit and the full total.
		int limit = 3;
		int total = generate(htmlWriter, null, keybag, trial, limit, backupFolder, htmlTempFile, forSave);
		// -1 means the database could not be opened. The writer is closed and a page for the
		// missing backup is returned instead of htmlTempFile.
		if (total < 0) {
			htmlWriter.close();
			return getHTMLForDissapeared(backupFolder.getAbsolutePath());
		}
		writeTrialFooter(htmlWriter, limit, "WeChat messages", total, actualUDID, trial, forSave, "wechat");
		closeBootstrapHeadersAndWriter(htmlWriter);
		return htmlTempFile;
	}

	@Override
	public void generateExport(DecipherChatWriter dcWriter, Keybag keybag, boolean trial, File backupFolder) throws Exception {
		// When exporting, a database that cannot be opened becomes a BackupDeletedException.
		if (generate(null, dcWriter, keybag, trial, 3, backupFolder, null, false) < 0) {
			throw new CrashReporter.BackupDeletedException();
		}
	}

	/**
	 * Writes the messages to htmlWriter, or when that is null to dcWriter; in trial mode only the
	 * first limit. Returns how many there are, or -1 when the database can't be opened.
	 */
	private int generate(BufferedWriter htmlWriter, DecipherChatWriter dcWriter, Keybag keybag, boolean trial, int limit, File backupFolder, File htmlTempFile, boolean forSave) throws IOException {
		// The database is reopened on every call.
		Connection conn = SqliteJDBC.connectToDB(mmDB, null, backupFolder, keybag);
		if (conn == null) {
			return -1;
		}
		try {
			// the range is kept in milliseconds; CreateTime is in seconds
			boolean inRange = _dateRangeStart > 0 && _dateRangeEnd > 0;
			PreparedStatement stmt = conn.prepareStatement("SELECT CreateTime, Message, Type, Des, MesLocalID FROM Chat_" + chatHash
					+ (inRange ? " WHERE CreateTime >= ? AND CreateTime <= ?" : "") + " ORDER BY CreateTime");
			if (inRange) {
				stmt.setLong(1, _dateRangeStart / 1000);
				stmt.setLong(2, _dateRangeEnd / 1000);
			}
			ResultSet messages = stmt.executeQuery();
			DateFormat shortFormatter = getShortDateFormatter();
			int total = 0;
			while (messages.next()) {
				total++;
				// Messages past the limit are still counted, so total is the full count used in
				// the footer.
				if (trial && total > limit) continue;
				// the writers take Apple seconds
				long datelong = messages.getLong(1) - PDB.APPLE_EPOCH_OFFSET;
				String text = SqliteJDBC.getEmojiSafeString(messages, 2);
				int type = messages.getInt(3);
				// Des 0 marks a sent message; any other value counts as received.
				boolean fromMe = messages.getInt(4) == 0;
				String groupChatSender = null;
				// a group's received messages start with the sender's user name and ":\n"
				if (!fromMe && contactID.endsWith("@chatroom") && text != null && text.indexOf(":\n") > 0) {
					String sender = text.substring(0, text.indexOf(":\n"));
					String[] friend = friends.get(DigestUtils.md5Hex(sender));
					groupChatSender = (friend != null && friend[1] != null) ? friend[1] : sender;
					text = text.substring(text.indexOf(":\n") + 2);
				}
				ArrayList<MediaItem> mediaItems = null;
				switch (type) {
					case 1:
						// Type 1 keeps its text as it is.
						break;
					case 3: {
						// The photo path is the account folder, Img/<chat hash>/ and the
						// MesLocalID. The .pic file is used when present, otherwise the .pic_thum
						// thumbnail; with neither, a placeholder text is shown.
						String photo = accountFolder + "Img/" + chatHash + "/" + messages.getLong(5);
						MBDB.Record full = hmbdb.findRecord(WECHAT_DOMAIN, photo + ".pic");
						MBDB.Record thumb = hmbdb.findRecord(WECHAT_DOMAIN, photo + ".pic_thum");
						if (full == null) {
							full = thumb;
						}
						if (full != null) {
							mediaItems = new ArrayList<MediaItem>();
							mediaItems.add(new MediaItem(null, full, thumb));
							// The text is cleared so that only the picture is shown.
							text = null;
						} else {
							text = "[Photo]";
						}
						break;
					}
					// Voice, video, sticker and location messages are shown only as labels.
					case 34: text = "[Voice message]"; break;
					case 43: text = "[Video]"; break;
					case 47: text = "[Sticker]"; break;
					case 48: text = "[Location]"; break;
					case 10000: {
						// a system message: written as an event
						text = (text != null) ? text : "System message";
						if (htmlWriter != null) {
							writeDecipherChatEventLabel(htmlWriter, shortFormatter, datelong, text);
						} else {
							dcWriter.writeDecipherChatEventLabel(shortFormatter, datelong, text);
						}
						continue;
					}
					// An unknown type shows its number, so type 49 becomes "[WeChat message of
					// type 49]".
					default: text = "[WeChat message of type " + type + "]";
				}
				if (htmlWriter != null) {
					writeDecipherChatMessage(htmlWriter, shortFormatter, datelong, fromMe, groupChatSender, selfInfo.name, selfInfo.id, null, text, mediaItems, null, backupFolder, htmlTempFile, forSave, keybag);
				} else {
					dcWriter.writeDecipherChatMessage(shortFormatter, datelong, fromMe, groupChatSender, selfInfo.name, selfInfo.id, null, text, mediaItems, null, backupFolder, keybag);
				}
			}
			messages.close();
			stmt.close();
			conn.close();
			return total;
		} catch (SQLException e) {
			// SQLException is rethrown unchecked because the callers only declare IOException or
			// Exception.
			throw new RuntimeException(e);
		}
	}
}
