/*
 * Builds the chat summaries for an iOS backup. It finds WhatsApp chat and contact SQLite databases
 * in the main, shared and business domains, using the hashed record list first and a raw-file
 * search second. It lists every non-empty chat session with a thumbnail and the owner's name and
 * ID taken from a preferences plist, then adds WeChat, Viber and WhatsApp call summaries.
 * generateSummaries parses the keybag once and passes it to every generator, which uses it to
 * decrypt protected files. The combined list is sorted, and a backup-path summary is appended
 * last.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class DecipherChatFileFilter extends ScavengerFileFilter {
	/**
	 * The main domain keeps its databases under "Documents/", while the two shared group domains
	 * hold bare file names at their root.
	 */
	public static final String WA_DOMAIN = "AppDomain-net.whatsapp.WhatsApp";
	public static final String WA_CHAT_STORAGE = "Documents/ChatStorage.sqlite";
	public static final String WA_CONTACTS = "Documents/Contacts.sqlite";
	public static final String WA_SHARED_DOMAIN = "AppDomainGroup-group.net.whatsapp.WhatsApp.shared";
	public static final String WA_SHARED_BIZ_DOMAIN = "AppDomainGroup-group.net.whatsapp.WhatsAppSMB.shared";
	public static final String WA_SHARED_CHAT_STORAGE = "ChatStorage.sqlite";
	public static final String WA_SHARED_CONTACTS = "Contacts.sqlite";
	public static final String WA_SHARED_CALL_HISTORY = "CallHistory.sqlite";
	public static final String WA_SHARED_CONTACTS_V2 = "ContactsV2.sqlite";

	//@formatter:off
		public static boolean textOnlyBackupShouldKeepThisFile(String deviceName)
		{
			// getName drops every directory part, so the exact-name tests below match these
			// databases at any depth.
			String filename = FilenameUtils.getName(deviceName);

			// A file is kept if it is one of the four shared databases by exact name, sits under a
			// message-media or profile-media folder, or is a plist whose name contains lowercase
			// "whatsapp". For example,
			// "Library/Preferences/group.net.whatsapp.WhatsApp.shared.plist" is kept.
			return (filename!=null 
					&& (filename.equals(WA_SHARED_CHAT_STORAGE) 
					|| filename.equals(WA_SHARED_CONTACTS)
					|| filename.equals(WA_SHARED_CONTACTS_V2)
					|| filename.equals(WA_SHARED_CALL_HISTORY)
					|| deviceName.contains("/Message/Media/")
					|| deviceName.contains("/Media/Profile/")
					|| (filename.contains("whatsapp") && filename.endsWith(".plist"))
			));  
		}
		//@formatter:on

	@Override
	public ArrayList<ScavengerSummary> generateSummaries(MBDB mbdb, File backupFolder) {
		HashRecordList hmbdb = HashRecordList.fromMBDB(mbdb);

		// The left value is the keybag and may be null. A true right flag with a null keybag makes
		// generateWhatsAppSummaries skip a chat store that has an encryption key.
		org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> keyPair = ScavengerFileFilter.parseKeybag(currentUDID,
				true);

		ArrayList<ScavengerSummary> summariesNormal = generateWhatsAppSummaries(hmbdb, backupFolder, WA_DOMAIN,
				WA_CHAT_STORAGE, WA_CONTACTS, keyPair);
		// The shared and business domains use the same database file names, so they differ only by
		// domain.
		ArrayList<ScavengerSummary> summariesShared = generateWhatsAppSummaries(hmbdb, backupFolder, WA_SHARED_DOMAIN,
				WA_SHARED_CHAT_STORAGE, WA_SHARED_CONTACTS, keyPair);
		ArrayList<ScavengerSummary> summariesBusiness = generateWhatsAppSummaries(hmbdb, backupFolder,
				WA_SHARED_BIZ_DOMAIN, WA_SHARED_CHAT_STORAGE, WA_SHARED_CONTACTS, keyPair);
		// summariesNormal collects every generator's output and becomes the returned list.
		summariesNormal.addAll(summariesShared);
		summariesNormal.addAll(summariesBusiness);
		summariesNormal.addAll(WeChatSummary.generateWeChatSummaries(mbdb, backupFolder, keyPair.getLeft()));
		summariesNormal.addAll(ViberSummary.generateViberSummaries(hmbdb, backupFolder, keyPair.getLeft()));
		// For the shared one
		summariesNormal
				.addAll(WhatsAppCallSummary.generateWhatsAppCallSummaries(hmbdb, WA_SHARED_DOMAIN, backupFolder, keyPair.getLeft()));
		// For the business version
		summariesNormal
				.addAll(WhatsAppCallSummary.generateWhatsAppCallSummaries(hmbdb, WA_SHARED_BIZ_DOMAIN, backupFolder, keyPair.getLeft()));

		// Sorting happens before the BackupPathSummary is added, so that summary always stays at
		// the end.
		Collections.sort(summariesNormal, new Comparator<ScavengerSummary>() {
			// Matches names made only of digits, whitespace and ASCII punctuation. For example,
			// "+1 (555) 010-0199" matches and "Bob" does not.
			private final Pattern isPhoneNumber = Pattern.compile("[0-9\\s\\p{Punct}]+");

			@Override
			public boolean equals(Object other) {
				return ((other != null) && other.getClass().equals(this.getClass()));
			}

			@Override
			public int compare(ScavengerSummary o1, ScavengerSummary o2) {
				// Nulls and summaries that are not DecipherChatSummary rank below every chat
				// summary, so they sort to the front, and such entries tie with each other.
				boolean o1NullOrOther = o1 == null || !(o1 instanceof DecipherChatSummary);
				boolean o2NullOrOther = o2 == null || !(o2 instanceof DecipherChatSummary);
				if (o1NullOrOther) {
					if (o2NullOrOther) {
						return 0;
					} else {
						return -1;
					}
				} else if (o2NullOrOther) {
					return 1;
				}

				String displayName1 = ((DecipherChatSummary) o1).displayName;
				String displayName2 = ((DecipherChatSummary) o2).displayName;

				// A chat with a null display name sorts before any named chat.
				if (displayName1 == null) {
					if (displayName2 == null)
						return 0;
					else
						return -1;
				}

				if (displayName2 == null) {
					return 1;
				}

				// A phone-number name sorts after a real name. Comparing "Alice" with "+44 20"
				// returns -1, so Alice comes first.
				boolean isPhoneNumber1 = isPhoneNumber.matcher(displayName1).matches();
				boolean isPhoneNumber2 = isPhoneNumber.matcher(displayName2).matches();

				if (isPhoneNumber1 && !isPhoneNumber2) {
					return 1;
				} else if (!isPhoneNumber1 && isPhoneNumber2) {
					return -1;
				}

				// String.compareTo compares UTF-16 code units and is case-sensitive, so "Zoe"
				// sorts before "adam".
				return displayName1.compareTo(displayName2);
			}
		});

		summariesNormal.add(new BackupPathSummary(mbdb, backupFolder));

		return summariesNormal;
	}

	/**
	 * Returns one WhatsAppSummary per non-empty chat session, followed by a
	 * WhatsAppRecoverySummary. The list is empty if no chat store is found, or if the store is
	 * encrypted and no keybag exists.
	 */
	public ArrayList<ScavengerSummary> generateWhatsAppSummaries(HashRecordList hmbdb, File backupFolder, String domain,
			String storagePath, String contactsPath, org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> keyPair) {
		ArrayList<ScavengerSummary> summaries = new ArrayList<ScavengerSummary>();

		//Try hashed approach
		MBDB.Record chatStorage = null;
		if (hmbdb != null)
			chatStorage = hmbdb.findRecord(domain, storagePath);

		//Try searching raw files
		if (chatStorage == null) {
			chatStorage = ScavengerSummary.searchRawFiles(backupFolder, domain, storagePath);
		}

		//None found, give up
		if (chatStorage == null) {
			System.out.println("No WA chat storage file found for " + domain);
			return summaries;
		}

		if (Main.DEBUG)
			System.out.println("Found WA chat storage at: " + chatStorage.domain + " " + chatStorage.path
					+ " hmbdb is null? " + (hmbdb == null));
		// The contacts database is optional. If it is missing, contactsConn stays null and
		// getThumbnail skips its contacts lookup.
		MBDB.Record contacts = null;
		if (hmbdb != null)
			contacts = hmbdb.findRecord(domain, contactsPath);

		//Try searching raw files
		if (contacts == null) {
			contacts = ScavengerSummary.searchRawFiles(backupFolder, domain, contactsPath);
		}

		//Probably encrypted; give up
		if (keyPair.getRight() && keyPair.getLeft() == null && chatStorage.hasEncryptionKey()) {
			System.out.println("encrypted file but no decrypt key for " + backupFolder);
			return summaries;
		}

		if (Main.DEBUG)
			System.out.println("added recovery summary");
		// selfInfo is null when the plist is absent or unusable, and WhatsAppSummary receives that
		// null unchanged.
		SelfInfo selfInfo = getSelfInfo(hmbdb, domain, backupFolder, keyPair.getLeft());

		Connection contactsConn = null, chatConn = null;
		try {
			if (contacts != null) {
				contactsConn = SqliteJDBC.connectToDB(contacts, null, backupFolder, keyPair.getLeft());
			}
			chatConn = SqliteJDBC.connectToDB(chatStorage, null, backupFolder, keyPair.getLeft());
			try {
				// The reference test works because the constructor stores the NO_NAME constant
				// itself when no name exists. The ID is then looked up as a chat partner JID to
				// recover a name.
				if (selfInfo != null && selfInfo.name == SelfInfo.NO_NAME && selfInfo.id != SelfInfo.NO_ID) {
					if (Main.DEBUG) {
						System.out.println("Looking in ChatSession for name for " + selfInfo.id);
					}
					// Try and look up their Whatsapp name from the current chat
					// session, if exists, if there's a name we return
					PreparedStatement rescueNameStmt = chatConn
							.prepareStatement("select ZPARTNERNAME from ZWACHATSESSION where ZCONTACTJID=?");
					rescueNameStmt.setString(1, selfInfo.id);
					ResultSet rescueNameRS = rescueNameStmt.executeQuery();

					if (rescueNameRS.next()) {
						selfInfo.setName(rescueNameRS.getString(1));
						if (Main.DEBUG) {
							System.out.println("selfInfo.name is now: " + selfInfo.name);
						}
					}
					rescueNameRS.close();
					rescueNameStmt.close();
				}
			} catch (Throwable t) {
				if (Main.DEBUG) {
					t.printStackTrace();
				}
			}

			Statement stmt = chatConn.createStatement();
			// check for empty chat sessions
			String nonEmptyChatClause = "EXISTS(select 1 from ZWAMESSAGE where ZWAMESSAGE.ZCHATSESSION=ZWACHATSESSION.Z_PK AND (ZTEXT is not null OR ZMEDIAITEM is not null))";
			ResultSet chatSessions;
			try {
				// If this query throws, the same query is retried with the sessions ordered by
				// last-message date.
				chatSessions = stmt.executeQuery(
						"SELECT ZCONTACTJID, ZPARTNERNAME, Z_PK, ZGROUPINFO from ZWACHATSESSION WHERE "
								+ nonEmptyChatClause + " ORDER BY ZPARTNERNAME");
			} catch (Exception e) {
				if (Main.DEBUG) {
					System.out.println("older version");
					e.printStackTrace();
				}
				chatSessions = stmt.executeQuery("SELECT ZCONTACTJID, ZPARTNERNAME, Z_PK, ZGROUPINFO from ZWACHATSESSION WHERE "
						+ nonEmptyChatClause + " ORDER BY ZLASTMESSAGEDATE DESC");
			}
			if (Main.DEBUG)
				System.out.println("querying db");
			// Columns are 1-based: 1 is the JID, 2 the partner name, 3 the session key and 4 the
			// group-info key, which is 0 when NULL.
			while (chatSessions.next()) {
				String name = SqliteJDBC.getEmojiSafeString(chatSessions, 2);
				String cid = SqliteJDBC.getEmojiSafeString(chatSessions, 1); // is typically a phone number followed by "@..."
				long sid = chatSessions.getLong(3);
				long gid = chatSessions.getLong(4);

				// The exception reaches the outer catch and ends the loop. Chats already added are
				// kept, and the recovery summary is still appended.
				if (cid == null)
					throw new RuntimeException("no cid for " + name);

				String thumb = getThumbnail(backupFolder, hmbdb, keyPair.getLeft(), gid, cid, chatConn, contactsConn, domain);
				summaries.add(
						new WhatsAppSummary(backupFolder, chatStorage, hmbdb, name, cid, sid, thumb, selfInfo));
			}

			chatSessions.close();
			stmt.close();
		} catch (Exception e) {
			if (Main.DEBUG) {
				System.out.println("ended early");
				e.printStackTrace();
			}
		} finally {
			// Closing a connection also closes its statements and result sets.
			try {
				if (chatConn != null) {
					chatConn.close();
				}
				if (contactsConn != null) {
					contactsConn.close();
				}
			} catch (SQLException e) {
			}
		}
		// Added whenever a chat store was located, even if the queries failed.
		summaries.add(new WhatsAppRecoverySummary(backupFolder, chatStorage));

		return summaries;
	}

	/**
	 * Tries three sources in order for a stored picture path: the group's picture when gid > 0,
	 * the profile picture item for the JID, then the contacts status for the number before "@".
	 * Returns the picture file's path, a decrypted temp copy's path, or null.
	 */
	private String getThumbnail(File backupFolder, HashRecordList hmbdb, Keybag keybag, long gid, String cid,
			Connection chatConn, Connection contactsConn, String domain) {
		try {
			String iconPartialPath = null;
			// Try groups for the chat thumbnail if this is a group
			if (gid > 0) {
				Statement chatStmt = chatConn.createStatement();
				ResultSet chatIcon = chatStmt.executeQuery("SELECT ZPICTUREPATH FROM ZWAGROUPINFO WHERE Z_PK=" + gid);
				if (chatIcon.next()) {
					iconPartialPath = chatIcon.getString(1);
				}
				chatIcon.close();
				chatStmt.close();
			}
			if (iconPartialPath == null) {
				// Errors here are swallowed, so the contacts lookup below still runs.
				try {
					PreparedStatement chatStmt = chatConn
							.prepareStatement("SELECT ZPATH FROM ZWAPROFILEPICTUREITEM where ZJID=?");
					chatStmt.setString(1, cid);
					ResultSet statusIcon = chatStmt.executeQuery();
					if (statusIcon.next()) {
						iconPartialPath = statusIcon.getString(1);
					}
					statusIcon.close();
					chatStmt.close();
				} catch (Throwable t) {

				}
			}

			if (iconPartialPath == null && contactsConn != null) {
				int atIndex = cid.indexOf("@");
				if (atIndex > 0) {
					String whatsappid = cid.substring(0, atIndex);
					if (Main.DEBUG)
						System.out.println("Whatsappid = " + whatsappid);
					if (whatsappid == null || whatsappid.length() == 0) {
						return null;
					}
					PreparedStatement contactsStmt = contactsConn
							.prepareStatement("SELECT ZPICTUREPATH FROM ZWASTATUS WHERE ZWHATSAPPID=?");
					contactsStmt.setString(1, whatsappid);
					ResultSet statusIcon = contactsStmt.executeQuery();
					if (statusIcon.next()) {
						iconPartialPath = statusIcon.getString(1);
						if (Main.DEBUG)
							System.out.println("Status icon partial path is: " + iconPartialPath);
					}
					statusIcon.close();
					contactsStmt.close();
				}
			}

			// Without a hashed record list the candidates cannot be looked up, so a backup read
			// through raw files gets no thumbnails.
			if (iconPartialPath == null || hmbdb == null) {
				return null;
			}
			MBDB.Record iconRecord = null;

			// For a stored path "Media/Profile/x", the candidates are the shared domain's "x.jpg",
			// then its "x.thumb", then "Library/Media/Profile/x.thumb" in the main domain. The
			// business app's chats use its own shared domain.
			String sharedDomain = WA_SHARED_BIZ_DOMAIN.equals(domain) ? WA_SHARED_BIZ_DOMAIN : WA_SHARED_DOMAIN;
			iconRecord = hmbdb.findRecord(sharedDomain, iconPartialPath + ".jpg");
			if (iconRecord == null) {
				iconRecord = hmbdb.findRecord(sharedDomain, iconPartialPath + ".thumb");
			}
			if (iconRecord == null) {
				iconRecord = hmbdb.findRecord(WA_DOMAIN, "Library/" + iconPartialPath + ".thumb");
			}
			if (iconRecord == null) {
				return null;
			}

			// backupLocation gives the record's file path relative to the backup folder.
			File thumb = new File(backupFolder, iconRecord.backupLocation());

			// A missing or zero-length file falls through to the final null return.
			if (thumb.exists() && thumb.length() > 0) {
				if (iconRecord.hasEncryptionKey()) {
					// A decrypted copy goes to a temp file that is removed when the JVM exits. If
					// decryption fails, the copy is deleted at once and null is returned.
					File tmp = File.createTempFile("tmp", ".jpg");
					tmp.deleteOnExit();
					try {
						EncryptionReader.decryptFile(thumb, iconRecord, keybag, tmp);
					} catch (RuntimeException e) {
						try {
							tmp.delete();
						} catch (Throwable t) {

						}
						return null;
					}
					return tmp.getAbsolutePath();
				}
				return thumb.getAbsolutePath();
			}

		} catch (Exception e) {
			// Any other failure is printed and yields null, so one chat's thumbnail cannot break
			// the listing.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Holds the owner's display name and ID. Missing values become placeholder strings, which
	 * differ only in case, rather than null. The name can be replaced later by setName.
	 */
	static class SelfInfo {
		public String name;
		public String id;
		public static final String NO_NAME = "Unknown";
		public static final String NO_ID = "unknown";

		/**
		 * Plist values are stored through their toString form.
		 */
		public SelfInfo(NSObject nameObj, NSObject idObj) {
			if (nameObj == null) {
				this.name = NO_NAME;
			} else {
				this.name = nameObj.toString();
			}
			if (idObj == null) {
				this.id = NO_ID;
			} else {
				this.id = idObj.toString();
			}
		}

		public SelfInfo(String nameS, String idS) {
			if (nameS == null) {
				this.name = NO_NAME;
			} else {
				this.name = nameS;
			}
			if (idS == null) {
				this.id = NO_ID;
			} else {
				this.id = idS;
			}
		}

		@Override
		public String toString() {
			return "SelfInfo: " + this.name + " (" + this.id + ")";
		}

		public void setName(String newName) {
			this.name = newName;
		}

		public void setID(String newID) {
			this.id = newID;
		}
	}

	/**
	 * Looks in the current backup folder for the Whatsapp plist file and extracts
	 * your name and ID
	 *
	 * @param hmbdb
	 * @param domain The whatsapp domain, either regular WA, WA shared container, or
	 *               the business version of shared
	 * @param backupFolder The directory holding the Manifest file
	 * @param keyBag The keys for the this back up, if any
	 * @return Your name and ID, or null if they could not be found
	 */
	public static SelfInfo getSelfInfo(HashRecordList hmbdb, String domain, File backupFolder, Keybag keyBag) {
		try {
			MBDB.Record plistRecord = null;
			// Strips the domain's prefix up to its first "-", so
			// "AppDomainGroup-group.net.whatsapp.WhatsApp.shared" becomes
			// "Library/Preferences/group.net.whatsapp.WhatsApp.shared.plist" and
			// "AppDomain-net.whatsapp.WhatsApp" "Library/Preferences/net.whatsapp.WhatsApp.plist".
			String plistName = "Library/Preferences/" + domain.substring(domain.indexOf('-') + 1) + ".plist";
			if (Main.DEBUG)
				System.out.println("Looking for self info from file: " + plistName);

			//if there is a record list, then use hashed filename
			if (hmbdb != null)
				plistRecord = hmbdb.findRecord(domain, plistName);
			else //otherwise search raw files
				plistRecord = ScavengerSummary.searchRawFiles(backupFolder, domain, plistName);
			
			//No plist found
			if (plistRecord == null) {
				if (Main.DEBUG)
					System.out.println(plistName + " no record found ");
				return null;
			}

			// Build the file handle to it
			File backupFile = Util.findRecordInBackup(backupFolder, plistRecord);
			if (backupFile == null) {
				if (Main.DEBUG) {
					System.out.println(plistName + " does not exist");
				}
				return null;
			}
			// Only a file that exists but cannot be read is rejected here. A missing file goes on
			// to parsePlist, and any exception it raises ends in the catch below, which returns
			// null.
			if (backupFile.exists()) {
				if (!backupFile.canRead()) {
					if (Main.DEBUG)
						System.out.println(backupFile + " does not exist");
					return null;
				}
			}

			// Decrypt it if there's a key for the item
			NSObject plistContents = EncryptionReader.parsePlist(keyBag, backupFolder, plistRecord);

			// The top-level plist object must be a dictionary to hold the two keys below.
			if (!(plistContents instanceof NSDictionary)) {
				if (Main.DEBUG)
					System.out.println("plist is not dictionary");
				return null;
			}

			NSDictionary dict = (NSDictionary) plistContents;
			NSObject nameObj = dict.objectForKey("FullUserName");
			NSObject idObj = dict.objectForKey("OwnJabberID");
			// A missing or blank OwnJabberID is replaced by the "smb0" entry when that key exists.
			// Otherwise the blank value is kept.
			if (idObj == null || idObj.toString().trim().length() == 0) {
				NSObject trySMB = dict.objectForKey("smb0");
				if (trySMB != null) {
					idObj = trySMB;
				}
			}

			// Returns null only when both values are absent. If one is absent, the constructor
			// fills in its placeholder.
			if (nameObj == null && idObj == null) {
				if (Main.DEBUG)
					System.out.println("nameObj == null && idObj == null");
				return null;
			}

			SelfInfo retVal = new SelfInfo(nameObj, idObj);
			if (Main.DEBUG) {
				System.out.println("Self info from " + plistName + ":");
				System.out.println(retVal);
			}
			return retVal;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
