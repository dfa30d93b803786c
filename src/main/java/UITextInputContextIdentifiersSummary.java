/*
 * Builds an HTML report that lists, per app, the keyboard context identifiers stored in each
 * backed-up UITextInputContextIdentifiers.plist, with known people's names added where a lookup
 * database can be found. getHTMLForSummary takes the matching backup records and sorts them. For
 * each record it picks a ContextIdentifierFilter from getFilterForApp, or a plain default filter.
 * It writes one heading and list per record by passing every plist key through that filter, then
 * closes it. Filters that open SQLite connections hold them only for that one record, so close
 * must run after its list is written.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.sqlite.Function;

public class UITextInputContextIdentifiersSummary extends ScavengerHTMLSummary {

	/**
	 * Backup file index used both to locate the plist records and to find the contact databases
	 * the filters open.
	 */
	private HashRecordList hmbdb = null;

	public UITextInputContextIdentifiersSummary(HashRecordList phmbdb, File backupFolder) {
		this.hmbdb = phmbdb;
		this.isEnabled = true;
	}

	@Override
	public String getTitle() {
		return "Per-App Autocomplete Contacts";
	}

	@Override
	public String getImageName() {
		return "contacts.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Accessing Mail and Messages Recents";
	}

	@Override
	public String getLoadingMessage() {
		return "Reading Recent Contacts...";
	}

	@Override
	public String getDefaultSaveName() {
		return "mail_recents.html";
	}

	@Override
	public File getHTMLForSummary(Keybag keybag, boolean isTrial, File backupFolder, String actualUDID)
			throws IOException {
		// Any Throwable, including plist or database failures, is rethrown wrapped in a
		// RuntimeException rather than as an IOException.
		try {
			final int limit = 3;
			int numContactItems = 0;
			File htmlTempFile = File.createTempFile("mail_recents", ".html");
			// The report lives in a temp file that the JVM removes at exit, so callers must copy
			// it if they need it later.
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Contacts");
			List<MBDB.Record> sortedRecords = hmbdb.getIterableFilesWithPath("Library/Preferences/UITextInputContextIdentifiers.plist");
			// Orders records by descending time1: with r1.time1=100 and r2.time1=200 the result is
			// 100, so r2 is listed first.
			Collections.sort(sortedRecords, new Comparator<MBDB.Record>() {
				public int compare(MBDB.Record r1, MBDB.Record r2) {
					if (r1==null && r2==null) { 
						return 0;
					}
					else {
						return (int)(r2.time1 - r1.time1);
					}
				}
			});
			// Records whose plist does not parse to a dictionary are skipped without output.
			for (MBDB.Record inputRecord: sortedRecords) {
				NSObject inputDictO = EncryptionReader.parsePlist(keybag, backupFolder, inputRecord);
				if (inputDictO instanceof NSDictionary){
					NSDictionary inputDict = (NSDictionary)inputDictO;
					if (inputDict == null) {
						continue;
					}
					// The app or group domain is preferred; if it is absent, the record's raw
					// domain, or "unknown", becomes the key for getFilterForApp.
					String appBID = inputRecord.getAppOrGroupDomain();
					if (appBID == null) {
						if (inputRecord.domain == null) {
							appBID = "unknown";
						}
						else {
							appBID = inputRecord.domain;
						}
					}
					else 
					if (appBID.equals("com.facebook.Messenger.ShareExtension") ||
						appBID.equals("com.apple.Pages") ||
						appBID.equals("com.apple.mobilesafari")) {
							continue;
					}
					final String title = appBID;
					ContextIdentifierFilter filterForDomain = getFilterForApp(appBID,backupFolder,keybag );
					// Apps without a dedicated filter get the base key rules and use their bundle
					// id as the heading.
					if (filterForDomain == null) {
						filterForDomain = new ContextIdentifierFilter() {
							
							@Override
							public String getTitle() {
								return title;
							}
							
							@Override
							public void close() {
							}
						};
					}
								

					htmlWriter.write("<h2>");
					htmlWriter.write(filterForDomain.getTitle());
					htmlWriter.write("</h2>");
					
					htmlWriter.write("<p><small>Source file last updated: ");
					// time2 is treated as seconds and multiplied by 1000 because Date expects
					// milliseconds.
					htmlWriter.write(""+new Date(inputRecord.time2*1000L));
					htmlWriter.write("</small></p>");

					htmlWriter.write("<ul>");
					for (String recentEntryKey: inputDict.keySet()) {
						
						String displayMarkup = filterForDomain.getHTMLMarkupForIdentifier(recentEntryKey);
						// A null from the filter means the key is hidden, so no list item is
						// written for it.
						if (displayMarkup == null) continue;
						htmlWriter.write("<li>");
						htmlWriter.write(displayMarkup);
						htmlWriter.write("</li>");
					}
					htmlWriter.write("</ul>");
					// Closed per record, so each database connection a filter opened is released
					// before the next record opens its own.
					filterForDomain.close();
				}
				else {
					continue;
				}

			}
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
			
		}
		catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}
	
	/**
	 * Base mapping from a plist key to display markup. Keys starting with "ID_CK_" are hidden by
	 * returning null; other "ID_" keys lose that prefix, for example "ID_abc" becomes "abc"; any
	 * other key is returned unchanged.
	 */
	static abstract class ContextIdentifierFilter {
		public String getHTMLMarkupForIdentifier(String key) {
			if (key.startsWith("ID_CK_")) {
				return null;
			}
			else
			if (key.startsWith("ID_")) {
				return key.substring(3); // strip generic ID_ prefix.
			}
			return key;
		}
		abstract public String getTitle();
		abstract public void close();
	}
	
	/**
	 * Maps a bundle id or domain to a filter, or returns null so the caller builds the default
	 * one. The AddressBookFilter and WhatsAppIdentifierFilter instances open databases in their
	 * constructors, so every non-null result must be closed.
	 */
	private ContextIdentifierFilter getFilterForApp(String bid, File backupFolder, Keybag maybeKeybag) {
		switch(bid){
		case "HomeDomain":
			return new AddressBookFilter(hmbdb, "Built-In Apps", backupFolder, maybeKeybag);
		case "com.apple.MobileSMS.MessagesNotificationExtension":
			return new AddressBookFilter(hmbdb, "Notifications", backupFolder, maybeKeybag);
		case "net.whatsapp.WhatsApp":
			return new WhatsAppIdentifierFilter("AppDomainGroup-group.net.whatsapp.WhatsApp.shared",
					hmbdb, "WhatsApp", backupFolder, maybeKeybag);
		case "net.whatsapp.WhatsAppSMB":
			return new WhatsAppIdentifierFilter("AppDomainGroup-group.net.whatsapp.WhatsAppSMB.shared",
					hmbdb, "WhatsApp Business",  backupFolder, maybeKeybag);
		case "com.facebook.Facebook":
			return new FacebookContextIdentifierFilter("Facebook", "ID_FBTextInputContentIdentifierPrefix:");
		case "com.facebook.Messenger":
			return new FacebookContextIdentifierFilter("Facebook Messenger", "ID_MNComposeViewTextInputContentIdentifier:");
		case "jp.naver.line":
			return new ContextIdentifierFilter() {
				@Override
				public String getTitle() {
					return "LINE";
				}
				
				@Override
				public void close() {
				}
			};
		default: return null;
		}
	}
	
	/**
	 * Resolves identifiers first against the app's ChatStorage.sqlite chat sessions and then,
	 * failing that, against the device address book, using the part of the identifier before '@'.
	 */
	static class WhatsAppIdentifierFilter extends ContextIdentifierFilter {

		Connection contactLookupConn = null;
		PreparedStatement contactLookupStmt = null;
		String myTitle;
		private AddressBookFilter addressBookLookup = null;
		
		
		public WhatsAppIdentifierFilter(String domain, HashRecordList hmbdb, String title, File backupFolder, Keybag maybeKeybag) {
			this.myTitle = title;
			MBDB.Record chatstorage = null;
			if (hmbdb != null) {
				// With an index the record is looked up by domain; without one the raw backup
				// folder is searched instead.
				chatstorage = hmbdb.findRecord(domain, "ChatStorage.sqlite");
			}
			else {
				chatstorage = ScavengerSummary.searchRawFiles(backupFolder, domain, "ChatStorage.sqlite");
			}
			try {
				if (chatstorage != null) {
					contactLookupConn = SqliteJDBC.connectToDB(chatstorage, null,backupFolder,maybeKeybag);
					if (contactLookupConn != null) {
						contactLookupStmt = contactLookupConn.prepareStatement("SELECT ZPARTNERNAME from ZWACHATSESSION where ZCONTACTJID = ?");
					}
				}
			}
			catch (Exception e) {
				// On any setup failure both handles end up null, so lookups skip the chat query
				// and go straight to the address book fallback.
				contactLookupStmt = null;
				if (contactLookupConn != null) {
					try {
						contactLookupConn.close();
					} catch (SQLException e1) {
					}
					contactLookupConn = null;
				}
			}	
			// Created in every case, including when the chat database is missing, because it
			// serves as the fallback lookup.
			addressBookLookup = new AddressBookFilter(hmbdb, "", backupFolder, maybeKeybag);

		}
		
		@Override
		public String getHTMLMarkupForIdentifier(String s) {
			// Base rules run first, so hidden "ID_CK_" keys come back null and lookups use the
			// prefix-stripped value.
			s = super.getHTMLMarkupForIdentifier(s);
			try {
				if (s == null) return s;
				if (contactLookupStmt != null) {
					String retVal = s;
					boolean success = false;
					contactLookupStmt.setString(1, s);
					ResultSet rs = contactLookupStmt.executeQuery();
					if (rs.next()) {
						String name = rs.getString(1);
						// Only the first matching row is used, giving markup such as "name (id)".
						retVal = name + " ("+s+")";
						success = true;
					}
					rs.close();
					if (success) return retVal;
				}
				
				// Fall back to address book
				if (addressBookLookup != null) {
					int index = s.indexOf("@");
					// Needs an '@' past position 0; for "12345@x" the address book is queried with
					// "12345".
					if (index > 0) {
						String core = s.substring(0,index);
						String newMarkup = addressBookLookup.getHTMLMarkupForIdentifier(core);
						// An unchanged result means the address book found no one, so the
						// identifier is shown without a guess.
						if (newMarkup.equals(core)) return s;
						
						return s+"<i>  may be: " + newMarkup +"</i>";
					}
				}
				return s;
			}
			catch (SQLException sql) {
				return s;
			}
		}
		@Override
		public String getTitle() {
			return myTitle;
		}
		@Override
		public void close() {
			if (contactLookupStmt != null) {
				try {
					contactLookupStmt.close();
				} catch (SQLException e) {
				}
			}
			if (contactLookupConn != null) {
				try {
					contactLookupConn.close();
				} catch (SQLException e) {
				}
			}
			if (addressBookLookup != null) addressBookLookup.close();
		}
		
	}
	
	
	/**
	 * Looks identifiers up in the backup's AddressBook.sqlitedb, matching phone numbers in a
	 * normalized form and showing the person's formatted name beside the identifier.
	 */
	static class AddressBookFilter extends ContextIdentifierFilter {
		Connection contactLookupConn = null;
		PreparedStatement contactLookupStmt = null;
		String myTitle;

		public AddressBookFilter(HashRecordList hmbdb, String title, File backupFolder, Keybag maybeKeybag) {
			MBDB.Record addressBookDB = null;
			this.myTitle=title;
			if (hmbdb != null) {
				addressBookDB = hmbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
			}
			else { // search raw files
				addressBookDB = ScavengerSummary.searchRawFiles(backupFolder, "HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
			}
			try {
				if (addressBookDB != null) {
					contactLookupConn = SqliteJDBC.connectToDB(addressBookDB, null,backupFolder,maybeKeybag);
					if (contactLookupConn != null) {
						// Registers "unformat" as a SQL function so the database can apply the
						// same stripChars normalization that lookups apply to their input.
						SqliteJDBC.functionCreate(contactLookupConn, "unformat", new Function() {
								protected void xFunc() throws SQLException
								{
									result(stripChars(value_text(0)));
						        }
							}
						);
						{
							// Rewrites every ABMultiValue value in the opened database to its
							// normalized form; the equality match in the lookup query depends on
							// both sides being normalized the same way.
							PreparedStatement stmt = contactLookupConn.prepareStatement("update ABMultiValue set value=unformat(value);");
							stmt.executeUpdate();
							stmt.close();
						}
					
						// The outer join links each person to their multi-values by record_id, and
						// the query matches on a value exactly.
						contactLookupStmt = contactLookupConn.prepareStatement("select First,Last,Middle,Organization from ABPerson left outer join ABMultiValue on (ABPerson.ROWID=record_id) where value=?;");
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				contactLookupStmt = null;
				if (contactLookupConn != null) {
					try {
						contactLookupConn.close();
					} catch (SQLException e1) {
					}
					contactLookupConn = null;
				}
			}
		}
		
		/**
		 * Normalizes a phone-like string to its national number using libphonenumber and a region
		 * taken from the default locale. Values containing '@' are returned untouched. If parsing
		 * fails, only digits are kept and one leading "1" is dropped, so "1-555-0100" becomes
		 * "5550100"; if no digits remain the input is returned as is.
		 */
		private static String stripChars(String value) {
			if (value != null && value.indexOf("@") < 0) { // only values without '@' are normalized as phone numbers
				try {
		            PhoneNumberUtil phoneUtil;
		            // The region is computed once and cached in a static field shared by every
		            // filter for the rest of the JVM's life.
		            if (_countryCode == null) {
		               _countryCode = Locale.getDefault().getCountry();
		               if (_countryCode == null) {
		                   _countryCode = "US";
		               }
		               else if (_countryCode.length() > 2) {
		                   _countryCode = _countryCode.substring(0,2);
		               }
		            }
		            phoneUtil = PhoneNumberUtil.getInstance();
		            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(value, _countryCode);
	                return ""+numberProto.getNationalNumber();
		        } catch (Throwable t) {
		            t.printStackTrace();
		            StringBuffer sb = new StringBuffer(value.length());
					for (char c: value.toCharArray()) {
						if (Character.isDigit(c)) {
							sb.append(c);
						}
					}
					String	retVal = sb.toString();
					if (retVal.startsWith("1")) retVal = retVal.substring(1);
					if (retVal == null || retVal.length() == 0) {
						return value;
					}
					return retVal;
		        }
		       
			}
			return value;
		}

		/**
		 * Lazily set by stripChars on its first parse attempt.
		 */
		private static String _countryCode = null;

		@Override
		public String getHTMLMarkupForIdentifier(String s) {
			s = super.getHTMLMarkupForIdentifier(s);
			try {
				if (s == null) return s;
				if (contactLookupStmt != null) {
					String retVal = s;
					// Stripped the same way as the rewritten column, so formatted input such as
					// "(555) 0100" can still match.
					String stripped = stripChars(s);
					contactLookupStmt.setString(1, stripped);
					ResultSet rs = contactLookupStmt.executeQuery();
					if (rs.next()) {
						String first = rs.getString(1);
						String last = rs.getString(2);
						String middle = rs.getString(3);
						String org = rs.getString(4);
						String combo = AddressBookData.formatDisplayName(first, last, org, null, middle);
						// If no display name can be built from the row, the bare identifier is
						// kept rather than an empty "( id )".
						if (combo == null) {
							retVal = s;
						}
						else {
							retVal = combo + " ("+s+")";
						}
					}
					rs.close();
					return retVal;
				}
				return s;
			}
			catch (SQLException sql) {
				sql.printStackTrace();
				return s;
			}
		}
		@Override
		public String getTitle() {
			return myTitle;
		}
		@Override
		public void close() {
			if (contactLookupStmt != null) {
				try {
					contactLookupStmt.close();
				} catch (SQLException e) {
				}
			}
			if (contactLookupConn != null) {
				try {
					contactLookupConn.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	/**
	 * Turns keys carrying an app-specific prefix, or underscore-separated "ID_" keys, into links
	 * to user profile pages; any other key falls back to the base rules.
	 */
	static class FacebookContextIdentifierFilter extends ContextIdentifierFilter {
		String fbprefix;
		String title;
		
		public FacebookContextIdentifierFilter(String title, String prefix) {
			this.title = title;
			this.fbprefix = prefix;
		}
		public String getHTMLMarkupForIdentifier(String key) {
			String[] userid = null;
			if (key.startsWith(fbprefix)) {
				userid = new String[1];
				userid[0] = key.substring(fbprefix.length());
			}
			else 
			if (key.startsWith("ID_")) {
				// All underscore parts except the last are taken as user ids: "ID_111_222_xyz"
				// yields 111 and 222. A key with a single part yields no ids and uses the base
				// rules.
				String[] split = key.substring(3).split("_");
				if (split.length > 1) {
					userid = new String[split.length-1];
					for (int i=0; i<userid.length; i++) {
						userid[i] = split[i];
					}
				}
			}
			if (userid != null) {
				StringBuilder sb = new StringBuilder();
				for (int i=0; i<userid.length; i++) {
					String aUserID = userid[i];
					sb.append("<a href='https://facebook.com/");
					sb.append(aUserID);
					sb.append("'>Facebook user: ");
					sb.append(aUserID);
					sb.append("</a>");
					// Separates the links with ", " and adds none after the last one.
					if (i != userid.length-1) {
						sb.append(", ");
					}
				}
				return sb.toString();
			}
			else {
				return super.getHTMLMarkupForIdentifier(key);
			}
		}
		
		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public void close() {
			 
		}
	}

}
