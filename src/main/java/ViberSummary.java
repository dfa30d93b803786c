/*
 * Reads a messaging app's chat and settings SQLite databases out of a device backup and turns one
 * conversation into HTML or PDF chat output. The static generateViberSummaries runs first: it
 * reads the owner's member ID and name from the settings database, then creates one summary per
 * one-to-one or group conversation, all sharing one SelfInfo object. For each summary,
 * generateHTML or generateExport calls generate, which queries that conversation's messages and
 * resolves attachments through the backup index. It also reads link metadata and formatted text,
 * then hands each message to the chosen writer. setSaveParameters should run before generate,
 * because generate filters on the date range it stores.
 */
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViberSummary extends DecipherChatSummary {
	/**
	 * Domain and relative paths passed to HashRecordList.findRecord or searchRawFiles to locate
	 * the chat database, the settings database and attachment files inside the backup.
	 */
	public static final String VIBER_DB_DOMAIN = "AppDomainGroup-group.viber.share.container";
	public static final String VIBER_DB_PATH = "com.viber/database/Contacts.data";
	public static final String VIBER_ATTACH_DOMAIN = "AppDomain-com.viber";
	public static final String VIBER_ATTACH_FOLDER = "Documents/Attachments/";

	public static final String VIBER_SETTINGS_DB_PATH = "com.viber/settings/Settings.data"; 


	/**
	 * Decides whether a backup file is kept in a text-only backup. It is kept if it ends with the
	 * chat or settings database path or lies anywhere under the attachments folder, which is
	 * matched with contains rather than endsWith. deviceName must not be null.
	 */
	public static boolean textOnlyBackupShouldKeepThisFile(String deviceName) {
		if (deviceName.endsWith(VIBER_DB_PATH)) 
			return true;
		else if (deviceName.contains(VIBER_ATTACH_FOLDER)) 
			return true;
		else if (deviceName.endsWith(VIBER_SETTINGS_DB_PATH)) 
			return true;
		else 
			return false;
	}

	/**
	 * Backup record of the chat database, opened afresh on every call to generate.
	 */
	private MBDB.Record myViberDB;
	/**
	 * Z_PK of the conversation row, bound to ZCONVERSATION in the message query.
	 */
	private long myConversationZPK;
	/**
	 * Backup index used to look up attachment files, the photo library database, photos and
	 * thumbnails.
	 */
	private HashRecordList hmbdb;
	
	/**
	 * The display name and contact ID passed to the superclass come from generateViberSummaries:
	 * member names or a phone number, or placeholders when those are missing. A new summary starts
	 * enabled.
	 */
	public ViberSummary(File backupFolder, MBDB.Record viberDB, HashRecordList hmbdb, String name, long convoID, String contactID, DecipherChatFileFilter.SelfInfo inSelfInfo) {
		super(name, contactID, null, inSelfInfo);
		this.myViberDB = viberDB;
		this.myConversationZPK = convoID;
		isEnabled = true;
		this.hmbdb = hmbdb;
	}

	/**
	 * Override setSaveParameters to convert dates from Unix milliseconds to Cocoa seconds
	 */
	@Override
	public void setSaveParameters(DCSaveType type, long start, long end) {
		// Inputs are Unix milliseconds; message ZDATE values are compared in seconds on the other
		// epoch. For example, a start of 5500 ms becomes 5 after integer division, minus
		// PDB.APPLE_EPOCH_OFFSET. Zero or negative values pass through unchanged and turn the
		// filter off.
		_currentSaveType = type;
		if (start > 0)
			_dateRangeStart = (start / 1000) - PDB.APPLE_EPOCH_OFFSET;
		else
			_dateRangeStart = start;
		if (end > 0)
			_dateRangeEnd = (end / 1000) - PDB.APPLE_EPOCH_OFFSET;
		else
			_dateRangeEnd = end;
	}


	@Override
	public void generateExport(DecipherChatWriter dcWriter, Keybag keybag, boolean trial, File backupFolder) throws Exception {
		// PDF export passes a limit of 3, so a trial run writes only the first three messages.
		this.generate(null, dcWriter, DCSaveType.PDF, backupFolder, keybag, 3, trial);
	}

	/**
	 * Returns the number of messages matched by the query, including those a trial run skips, so
	 * the caller can report how many were withheld.
	 */
	public int generate(Writer theWriter, DecipherChatWriter dcWriter, DCSaveType saveType, File backupFolder, Keybag keybag, int limit, boolean isTrial, File htmlTempFile, boolean forSave) throws IOException {
		Connection viberConn = null, photosConn = null;
		try {
			viberConn = SqliteJDBC.connectToDB(myViberDB,backupFolder,keybag);

			// A missing connection is reported as a deleted backup, which generateHTML turns into
			// a placeholder page.
			if (viberConn == null) {
				if (Main.DEBUG) System.out.println("Could not connect to " + myViberDB);
				throw new CrashReporter.BackupDeletedException();
			}

			String dateRangeString = "";
			// The range applies only when both ends are positive. If only one end is set, no date
			// filtering is done. The values are longs, so they are concatenated straight into the
			// SQL.
			if (_dateRangeStart > 0 && _dateRangeEnd > 0) {
				dateRangeString = " and ZDATE >= " + _dateRangeStart + " AND ZDATE <= " + _dateRangeEnd;
			}

			// Left joins keep messages that have no attachment, member or phone row. Those columns
			// come back as NULL. The getters below depend on this column order, numbered 1 to 13.
			PreparedStatement stmt = viberConn.prepareStatement("select ZDATE,ZTEXT,ZVIBERMESSAGE.ZSTATE," +
					"ZATTACHMENT.Z_PK, "  +
					"ZATTACHMENT.ZNAME," +
					"ZATTACHMENT.ZPHOTOLIBRARYASSETIDENTIFIER," +
					"ZATTACHMENT.ZTHUMBNAILURL," +
					"ZVIBERMESSAGE.ZMETADATA, " +
					"ZVIBERMESSAGE.ZSYSTEMTYPE," +
					"ZATTACHMENT.ZPICTUREDOODLETYPE, " +
					"ZATTACHMENT.ZTYPE, " + // Used for stickers
					"ZMEMBER.ZDISPLAYFULLNAME, " +
					"ZPHONENUMBER.ZPHONE " +
					"from ZVIBERMESSAGE " +
					"LEFT JOIN ZATTACHMENT on (ZATTACHMENT=ZATTACHMENT.Z_PK) " +
					" LEFT JOIN ZMEMBER on (ZMEMBER.Z_PK=ZVIBERMESSAGE.ZPHONENUMINDEX) " +
					" Left JOIN ZPHONENUMBER on (ZPHONENUMBER.ZMEMBER=ZMEMBER.Z_PK) " +
					"where ZCONVERSATION=?"+ dateRangeString);


			stmt.setLong(1, myConversationZPK);

			ResultSet messagesRS = stmt.executeQuery();
			DateFormat shortFormatter = getShortDateFormatter();
			int total = 0;
			PreparedStatement photosStmt = null;
			// The photo library database is looked up once. If its file is not in the backup the
			// record is cleared, so no asset lookup ever tries to open it.
			MBDB.Record photosRecord = hmbdb.findRecord("CameraRollDomain", "Media/PhotoData/Photos.sqlite");
			if (Util.findRecordInBackup(backupFolder, photosRecord) == null)
				photosRecord = null;
			while (messagesRS.next()) {
				total++;
				// Skipped rows still count toward total, but after the limit nothing more is
				// parsed or written.
				if (isTrial && total > limit)
					continue;
				long datelong = messagesRS.getLong(1);
				String text = messagesRS.getString(2);
				String state = messagesRS.getString(3);
				boolean fromMe = true;
				String incomingName = messagesRS.getString(12);
				String incomingNum = messagesRS.getString(13);
				// Only messages with state "received" are incoming. Each one with a sender number
				// overwrites shortContactID, so the last received number wins.
				if (state != null && state.equals("received")) {
					fromMe = false;
					if (incomingNum != null) {
						shortContactID = incomingNum;
					}
				}
				ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
				ArrayList<LinkedMediaItem> linkedMediaItems = new ArrayList<LinkedMediaItem>();
				// getLong returns 0 for a NULL attachment key, so messages without an attachment
				// skip this whole block.
				long attachmentPK = messagesRS.getLong(4);
				if (attachmentPK > 0) {
					String attachmentZNAME = messagesRS.getString(5);
					String assetIdentifier = messagesRS.getString(6);
					String thumbURL = messagesRS.getString(7);
					boolean attachmentFound = false;
					if (Main.DEBUG) {
						System.out.println("ZNAME: " + attachmentZNAME);
						System.out.println("ident: " + assetIdentifier);
						System.out.println("turl : " + thumbURL);
					}
					// The attachment is resolved in order: a file in the attachments folder named
					// by ZNAME, then a photo library asset, then the doodle and sticker
					// placeholders. Each step runs only if the earlier ones found nothing.
					if (attachmentZNAME != null) {

						MBDB.Record incomingPicture = hmbdb.findRecord(ViberSummary.VIBER_ATTACH_DOMAIN, ViberSummary.VIBER_ATTACH_FOLDER + attachmentZNAME);
						if (incomingPicture != null) {
							if (Util.findRecordInBackup(backupFolder, incomingPicture) != null) {
								mediaItems.add(new MediaItem(attachmentZNAME,incomingPicture,null));
								attachmentFound = true;
							}
						}
					}
					if (!attachmentFound && assetIdentifier != null) {
						// Keep only the part before the first slash, if there is one.
						int slashIndex = assetIdentifier.indexOf("/");
						// Only a slash after the first character trims the identifier; for example
						// "A1B2/L0/001" becomes "A1B2". A slash at index 0 leaves the string
						// whole.
						if (slashIndex > 0) {
							assetIdentifier = assetIdentifier.substring(0, slashIndex);
						}


						// The photo library connection is opened on first need, reused for later
						// messages, and closed in the finally block.
						if (photosConn == null && photosRecord != null) {
							photosConn = SqliteJDBC.connectToDB(photosRecord, backupFolder, keybag);
						}
						if (photosConn != null) {
							try {
								// The asset statement is prepared once and rebound for each
								// message.
								if (photosStmt == null)
									photosStmt = photosConn.prepareStatement("select ZDIRECTORY,ZFILENAME from ZASSET where ZUUID=?");
								if (photosStmt != null) {
									if (Main.DEBUG) System.out.println("Looking up asset identifier: " + assetIdentifier);


									photosStmt.setString(1,assetIdentifier);
									ResultSet photosAppRS = photosStmt.executeQuery();
									if (photosAppRS.next()) {
										String myPhotoDir = photosAppRS.getString(1);
										String myPhotoName = photosAppRS.getString(2);
										// For example, directory "dir" and file "a.jpg" give
										// "dir/a.jpg", looked up under "Media/" and under the
										// thumbnail prefix.
										String photoSuffix = myPhotoDir + "/" + myPhotoName;
										if (Main.DEBUG) System.out.println("looking for photo at: Media/" + photoSuffix);
										MBDB.Record photoRecord = hmbdb.findRecord("CameraRollDomain", "Media/" + photoSuffix);
										MBDB.Record thumbRecord = null;

										// Use the first thumbnail that exists in the backup
										Iterator<MBDB.Record> thumbIter = hmbdb.findRecordWithPathPrefix("CameraRollDomain", "Media/PhotoData/Thumbnails/V2/" + photoSuffix + "/");
										while (thumbIter.hasNext()) {
											MBDB.Record maybeThumb = thumbIter.next();
											if (Util.findRecordInBackup(backupFolder, maybeThumb) != null) {
												thumbRecord = maybeThumb;
												break;
											}
										}
										thumbIter = null;	
										// When the full-size photo has no record, the thumbnail
										// stands in as the main image.
										if (photoRecord == null) {
											photoRecord = thumbRecord;
										}
										if (Main.DEBUG) {
											System.out.println(photoSuffix);
											System.out.println(photoRecord);
											System.out.println(thumbRecord);
										}
										if (photoRecord != null) {
											if (Util.findRecordInBackup(backupFolder, photoRecord) != null) {
												mediaItems.add(new MediaItem(attachmentZNAME +"",photoRecord,thumbRecord));
												attachmentFound = true;
											}
										}
									}
									photosAppRS.close();
								}
							} catch (Throwable t) {
								if (Main.DEBUG) t.printStackTrace();
							}
						}
					}

					if (!attachmentFound) {
						String doodleType = messagesRS.getString(10);
						if (doodleType != null && doodleType.equals("doodle")) {
							attachmentFound = true;
							text = "[Doodle attachment]";
						}
					}
					if (!attachmentFound) {
						String attachmentType = messagesRS.getString(11);
						if (attachmentType != null && attachmentType.equals("sticker")) {
							attachmentFound = true;
							text = "[Sticker]";
						}
					}
					// When an attachment or placeholder was found and the body is empty, text
					// becomes null, so no empty text is written with it.
					if (attachmentFound && text != null && text.length() == 0)
						text = null;
				}
				// Load metadata, e.g. for links
				String metadataJSON = messagesRS.getString(8);
				if (metadataJSON != null && metadataJSON.length() > 0) {
					if (Main.DEBUG) 
						System.out.println("metadata: " + metadataJSON);
					try {
						Gson gson = new Gson();
						// The metadata is parsed into untyped maps. alt_text under pa_message_data
						// replaces the message body. The FavoritesMetadata under rich_media
						// supplies a link preview with a fixed 50 by 50 size.
						Map map = gson.fromJson(metadataJSON, Map.class);
						if (map != null) {
							Object paData = map.get("pa_message_data");
							if (paData != null && paData instanceof Map) {
								@SuppressWarnings("unchecked")
								Map<String,Object> paMsgData = (Map<String,Object>)paData;
								// This is a URL or other plain-text description of the link
								String altText = (String)paMsgData.get("alt_text");
								if (altText != null)
									text = altText;
								Object richMediaMap = paMsgData.get("rich_media");
								if (richMediaMap != null && richMediaMap instanceof Map) {
									@SuppressWarnings("unchecked")
									Map<String,Object> rmm = (Map<String,Object>)richMediaMap;
									Object favMetaData = rmm.get("FavoritesMetadata");
									if (favMetaData != null && favMetaData instanceof Map) {
										String thumbnail = (String)((Map)favMetaData).get("thumbnail");
										// Only thumbnails on the one CDN host named here have
										// their scheme changed to https.
										if (thumbnail != null && thumbnail.startsWith("http://content.cdn.viber.com/"))
											thumbnail = thumbnail.replaceFirst("http:", "https:");
										String url = (String)((Map)favMetaData).get("url");
										String title = (String)((Map)favMetaData).get("title");

										if (thumbnail != null) {
											LinkedMediaItem lmi = new LinkedMediaItem(thumbnail,url,50,50,title);
											linkedMediaItems.add(lmi);
										}
									}
								}
							}
						}
					} catch (Throwable badJSON) {
						// A parse or cast failure drops the remaining metadata. Any alt text
						// already assigned stays.
						if (Main.DEBUG) System.out.println("Skipping malformed JSON");
					}		    						
				}
				// Formatted messages store their text as a JSON list; join the Text parts
				String systemType = messagesRS.getString(9);
				if (systemType != null && systemType.equals("formatted")) {
					StringBuilder newText = new StringBuilder();
					Gson gson = new Gson();
					Type type = new TypeToken<List<Map>>(){}.getType();
					// A formatted message's body is replaced by its Text parts, each followed by a
					// space. For example, [{"Text":"a"},{"Text":"b"}] becomes "a b ". A body that is
					// not such a list, such as link alt text or a placeholder put in above, is kept.
					List<Map> formatList = null;
					try {
						// Gson returns null for a null body, so formatList stays null and text is
						// kept.
						formatList = gson.fromJson(text,type);
					} catch (JsonSyntaxException notAList) {
						// text stays as it is
					}
					if (formatList != null) {
						for (Map m : formatList) {
							if (m.containsKey("Text")) {
								newText.append(m.get("Text").toString());
								newText.append(" ");
							}
						}
						text = newText.toString();
					}
				}


				// PDF output goes to dcWriter. HTML and every other save type go to theWriter
				// through the inherited HTML writer, which also takes the temp file and forSave.
				switch (saveType) {
				case PDF:
					dcWriter.writeDecipherChatMessage(shortFormatter, datelong, fromMe, incomingName,selfInfo.name, selfInfo.id, null, text,mediaItems,linkedMediaItems,backupFolder,keybag);
					break;
				case HTML:
				default:
					writeDecipherChatMessage(theWriter,shortFormatter, datelong, fromMe, incomingName,selfInfo.name, selfInfo.id,null, text,mediaItems,linkedMediaItems,backupFolder,htmlTempFile,forSave,keybag);
				}
			}
			messagesRS.close();
			stmt.close();
			if (photosStmt != null)
				photosStmt.close();
			return total;
		} catch (SQLException e) {
			if (Main.DEBUG) e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Closing a connection also closes its statements and result sets.
			try {
				// The photo connection is closed before the chat connection. Close errors are
				// ignored, so they cannot replace the result or an exception already thrown.
				if (photosConn != null)
					photosConn.close();
				if (viberConn != null)
					viberConn.close();
			} catch (SQLException e) {
			}
		}
	}


	/**
	 * Overload used when there is no HTML temp file; it passes forSave as true.
	 */
	public int generate(Writer theWriter, DecipherChatWriter dcWriter,DCSaveType saveType, File backupFolder, Keybag keybag, int limit, boolean isTrial)  throws IOException {
		return generate(theWriter,dcWriter,saveType,backupFolder,keybag,limit,isTrial,null,true);
	}

	@Override
	public String getDefaultSaveNameApp() {
		return "Viber";
	}

	@Override
	public String getLoadingMessage() {
		return "Formatting Viber History...";
	}

	@Override
	public String getImageName() {
		return "viber.png";
	}


	@Override
	public File generateHTML(File htmlTempFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder,String actualUDID) throws IOException {
		try {
			// The writer set up here is closed by closeBootstrapHeadersAndWriter only on the
			// normal path.
			BufferedWriter htmlWriter = setupDecipherChatWriter(htmlTempFile, forSave);


			// The same limit goes to generate and to the trial footer, which compares it with the
			// full message total.
			int limit = 3;
			int total = generate(htmlWriter,null,DCSaveType.HTML,backupFolder,keybag,limit, trial, htmlTempFile, forSave);

			writeTrialFooter(htmlWriter,limit,"Viber messages",total,actualUDID,trial,forSave,"viber");
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		} catch (CrashReporter.BackupDeletedException bde) {
			if (Main.DEBUG) bde.printStackTrace();
			return getHTMLForDissapeared(backupFolder.getAbsolutePath());
		} catch (Throwable t) {
			t.printStackTrace();
			throw t;
		}
	}

	/**
	 * Returns an empty or partial list rather than throwing. A failure reading the settings
	 * database leaves selfInfo null, and a failure in the chat database returns the summaries
	 * built so far.
	 */
	public static ArrayList<ScavengerSummary> generateViberSummaries(HashRecordList hmbdb,File backupFolder, Keybag keybag){
		ArrayList<ScavengerSummary> retVal = new ArrayList<ScavengerSummary>();
		DecipherChatFileFilter.SelfInfo selfInfo = null;
		try {
			MBDB.Record settingsRecord = hmbdb.findRecord(ViberSummary.VIBER_DB_DOMAIN, ViberSummary.VIBER_SETTINGS_DB_PATH);
			if (settingsRecord == null) {
				// When the backup index has no record, the raw backup files are searched for the
				// same domain and path.
				settingsRecord = ScavengerSummary.searchRawFiles(backupFolder, ViberSummary.VIBER_DB_DOMAIN, ViberSummary.VIBER_SETTINGS_DB_PATH);
			}
			Connection settingsConn = SqliteJDBC.connectToDB(settingsRecord,null,backupFolder, keybag);
			String meMemberID = null;
			String meDisplayName = null;

			PreparedStatement meInfoStmt = settingsConn.prepareStatement("select value from Data where key='_myMemberID';");
			ResultSet meInfoRS = meInfoStmt.executeQuery();
			if (meInfoRS.next()) {
				meMemberID = meInfoRS.getString(1);
			}
			meInfoStmt.close();
			meInfoRS.close();

			meInfoStmt = settingsConn.prepareStatement("select value from Data where key='_myUserName';");
			meInfoRS = meInfoStmt.executeQuery();
			if (meInfoRS.next()) {
				meDisplayName = meInfoRS.getString(1);
			}
			// Either value may be null if its key is missing from the Data table.
			selfInfo = new DecipherChatFileFilter.SelfInfo(meDisplayName,meMemberID);

		} catch (Throwable t) {
			if (Main.DEBUG) t.printStackTrace();
		}

		MBDB.Record viberDB = null;
		if (hmbdb != null)
			viberDB = hmbdb.findRecord(ViberSummary.VIBER_DB_DOMAIN, ViberSummary.VIBER_DB_PATH);
		if (viberDB == null) {
			viberDB = ScavengerSummary.searchRawFiles(backupFolder, ViberSummary.VIBER_DB_DOMAIN, ViberSummary.VIBER_DB_PATH);
		}
		if (viberDB == null)
			return retVal;
		// The chat database must exist both in the index and as a file in the backup; otherwise no
		// conversations are returned.
		if (Util.findRecordInBackup(backupFolder, viberDB) == null)
			return retVal;
		try {
			Connection viberChatConn = SqliteJDBC.connectToDB(viberDB,null, backupFolder, keybag);
			// Keeps conversations that have either a member ID (one-to-one) or a group ID. A
			// conversation with neither is never listed.
			PreparedStatement viberConnStmt = viberChatConn.prepareStatement("select ZCONVERSATION.Z_PK as conversationID, " +
					"ZINTERLOCUTOR, ZDISPLAYFULLNAME, ZMEMBERID, " +
					"ZCONVERSATION.ZGROUPID, " +
					"ZPHONENUMBER.ZPHONE " +
					"from ZCONVERSATION " +
					"left outer join ZMEMBER on (ZMEMBER.Z_PK=ZCONVERSATION.ZINTERLOCUTOR) " +
					"Left JOIN ZPHONENUMBER on (ZPHONENUMBER.ZMEMBER=ZMEMBER.Z_PK)  " +
					"where ZMEMBERID is not null or ZCONVERSATION.ZGROUPID is not null");
			ResultSet viberConversationRS = viberConnStmt.executeQuery();

			PreparedStatement groupInfoStmt = viberChatConn.prepareStatement("select ZMEMBER.ZDISPLAYFULLNAME, ZPHONENUMBER.ZPHONE " +
					"from ZCONVERSATIONROLE " +
					"LEFT JOIN ZMEMBER on (ZMEMBER.Z_PK=ZCONVERSATIONROLE.ZPHONENUMBERINDEX)  " +
					"LEFT JOIN ZPHONENUMBER on (ZPHONENUMBER.ZMEMBER=ZMEMBER.Z_PK)  " +
					"where ZCONVERSATION=? ORDER BY ZMEMBER.ZDISPLAYFULLNAME");


			while (viberConversationRS.next()) {
				long convoID = viberConversationRS.getLong(1);
				String memberID = viberConversationRS.getString(4);
				// An empty or null member ID marks a group conversation. Its participants are read
				// through ZCONVERSATIONROLE, sorted by display name.
				if (memberID == null || memberID.length() == 0) {
					String groupID = viberConversationRS.getString(5);
					StringBuilder groupNameSB = new StringBuilder();
					StringBuilder groupNumberSB = new StringBuilder();
					
					groupInfoStmt.setLong(1,convoID);
					ResultSet groupMemberInfoRS = groupInfoStmt.executeQuery();
					while (groupMemberInfoRS.next()) {
						String fullName = groupMemberInfoRS.getString(1);
						String number = groupMemberInfoRS.getString(2);
						// Names are always joined with ", ", while numbers skip members without
						// one. For example, A with 555, B with none and C with 777 give "A, B, C"
						// and "555, 777".
						if (groupNameSB.length() > 0)
							groupNameSB.append(", ");
						// A member without a phone number row adds no number.
						if (groupNumberSB.length() > 0 && number != null)
							groupNumberSB.append(", ");
						groupNameSB.append(fullName);
						if (number != null)
							groupNumberSB.append(number);
					}
					// If this is a group chat with no one in it, at least put in a placeholder name that makes some sense
					if (groupNameSB.length() == 0) {
						groupNameSB.append("Unknown");
					}
					// With no participant numbers, the group ID serves as the contact ID.
					if (groupNumberSB.length() == 0)
						groupNumberSB.append(groupID);

					ViberSummary newSummary = new ViberSummary(backupFolder,viberDB,hmbdb,groupNameSB.toString(),convoID,groupNumberSB.toString(),selfInfo);
					retVal.add(newSummary);

					continue;
				}

				String name = viberConversationRS.getString(3);
				String phoneNumber = viberConversationRS.getString(6);
				// A one-to-one chat with no phone row is listed with the contact ID "unknown".
				if (phoneNumber == null)
					phoneNumber = "unknown";

				ViberSummary newSummary = new ViberSummary(backupFolder,viberDB,hmbdb,name,convoID,phoneNumber,selfInfo);
				retVal.add(newSummary);
			}

			try {
				// Replaces the owner's ID, first the member ID from settings, with the phone
				// number found for that member. The same SelfInfo object was passed to every
				// summary built above. Any failure here leaves the ID unchanged.
				PreparedStatement myNumberStmt = viberChatConn.prepareStatement("select ZPHONENUMBER.ZPHONE from ZMEMBER left join ZPHONENUMBER on (ZPHONENUMBER.ZMEMBER=ZMEMBER.Z_PK) where ZMEMBER.ZMEMBERID=?");
				myNumberStmt.setString(1,selfInfo.id);
				ResultSet myInfoRS = myNumberStmt.executeQuery();
				if (myInfoRS.next()) {
					selfInfo.setID(myInfoRS.getString(1));
				}
				myInfoRS.close();
				myNumberStmt.close();
			} catch (Throwable t) {

			}
			viberConversationRS.close();
			viberConnStmt.close();
			viberChatConn.close();
			return retVal;
		} catch (Exception e) {
			return retVal;
		}
	}
}
