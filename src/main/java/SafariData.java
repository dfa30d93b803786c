import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;

public class SafariData 
{
	public static final boolean SAFARI_DEBUG = false;
	 
	public final static String SAFARI_DOMAIN = "AppDomain-com.apple.mobilesafari";
	/**
	 * The old domain is the fallback for History.db, the first choice for History.plist, and the
	 * only domain searched for the tabs and bookmarks databases.
	 */
	public final static String SAFARI_OLD_DOMAIN = "HomeDomain";
	
    /**
     * Lists Safari visits from History.db, newest first. Only the first few entries are written in
     * trial mode, but every row is counted.
     */
    public static class SafariBrowsingSummary2 extends ScavengerHTMLSummary
    {
    	public final static String SAFARI_BROWSING_IOS_8_PATH = "Library/Safari/History.db";
    	public final static String SAFARI_BROWSING_IOS_8_PATH_WAL = SAFARI_BROWSING_IOS_8_PATH + "-wal";

    	public final static String SAFARI_BROWSING_IOS_8_DOMAIN = SAFARI_DOMAIN;
    	
    	//DB records
    	private MBDB.Record historyDB;
    	private MBDB.Record historyDB_wal;
    	
    	public SafariBrowsingSummary2(HashRecordList hmbdb, File backupFolder)
    	{
    		//find the history DB record in the MBDB
    		if (hmbdb != null)
    		{
    			// The WAL file is looked up next to the database so the connection can include
    			// changes not yet merged into History.db.
    			this.historyDB = hmbdb.findRecord(SAFARI_DOMAIN, SAFARI_BROWSING_IOS_8_PATH);
    			this.historyDB_wal = hmbdb.findRecord(SAFARI_DOMAIN, SAFARI_BROWSING_IOS_8_PATH_WAL);
    			
    			//try the old domain if the file wasn't found in the safari domain
    			if (this.historyDB == null)
    			{
	    			// Both lookups are repeated together, so the database and its WAL always come
	    			// from the same domain.
	    			this.historyDB = hmbdb.findRecord(SAFARI_OLD_DOMAIN, SAFARI_BROWSING_IOS_8_PATH);
	    			this.historyDB_wal = hmbdb.findRecord(SAFARI_OLD_DOMAIN, SAFARI_BROWSING_IOS_8_PATH_WAL);
    			}
    		}
    		
			
    		//always enabled, a missing DB is reported when formatting
			this.isEnabled = true;
    	}

		@Override
		public String getTitle() 
		{
			return "Safari History (iOS8 and Above)";
		}

		@Override
		public String getImageName() 
		{
			return "safari.png";
		}

		@Override
		public String getLoadingMessage() 
		{
			return "Formatting Safari Browsing History...";
		}

		@Override
		public String getLoadingTitle() 
		{
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() 
		{
			return "safari_history.html";
		}
		

        @Override
		public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException 
        {
        	try
        	{
	        	int limit = 3;
	        	int total = 0;
	        	
				File htmlTempFile = File.createTempFile("saf_srch", ".html");
				// The temp file is deleted when the JVM exits, so a caller that wants to keep the
				// report must copy it first.
				htmlTempFile.deleteOnExit();
				
				BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Archive Explorer Safari History");
				
				
				//if we couldn't find the history DB, then just jump out early (either unsupported iOS version or encrypted without keybag)
				if (this.historyDB == null)
				{
					writeNeedsEncryption(htmlWriter, "Safari History");
					closeBootstrapHeadersAndWriter(htmlWriter);
					return htmlTempFile;
				}
				
				//open the history DB
				htmlWriter.write("<div>");
				Connection conn = null;
				// A null connection writes no list, and the footer then reports a total of 0.
				if ((conn = SqliteJDBC.connectToDB(this.historyDB, this.historyDB_wal, backupFolder, keybag)) != null)
				{		
					DateFormat shortFormatter = getShortDateFormatter();
									
					Statement s = conn.createStatement();
					ResultSet results;
						
					// Each visit is its own row, so a URL visited several times is listed once per
					// visit.
					results = s.executeQuery("select url,  visit_time, title from history_items left outer join history_visits where history_items.id=history_visits.history_item order by visit_time DESC");
					
					htmlWriter.write("<div class=\"list-group\">");
					while (results.next() == true)
					{
						// Rows skipped by the trial limit are still counted here, so the footer
						// can report the full number of visits.
						total++;
						
						//in trial mode only the first entries are written, the rest are just counted
						if (trial == true && total > limit) continue;
						
						String url = results.getString(1);
						// A missing URL becomes "#" so the anchor still has an href.
						if (url == null) url = "#";
						long time = results.getLong(2);
						String title = results.getString(3);
							
						//write the url as a link
						htmlWriter.write("<a href=\"");
						htmlWriter.write(StringEscapeUtils.escapeHtml4(url));
						htmlWriter.write("\" class=\"list-group-item\">");
							
						//if there was a title, then write that too
						if (title != null && title.length() > 0)
						{
							htmlWriter.write("<h4>");
							htmlWriter.write(StringEscapeUtils.escapeHtml4(title));
							htmlWriter.write("<br/><small>");
							htmlWriter.write(StringEscapeUtils.escapeHtml4(url));
							htmlWriter.write("</small>");
							htmlWriter.write("</h4>");
						}
						else
						{
							htmlWriter.write("<h4>");
							htmlWriter.write(StringEscapeUtils.escapeHtml4(url));
							htmlWriter.write("</h4>");
						}
						
						htmlWriter.write("<p>");
						// The normalized value is treated as seconds and scaled to milliseconds
						// for Date. The 1000L keeps the product in long arithmetic whatever type
						// normalizedTimestamp returns.
						htmlWriter.write(shortFormatter.format(new java.util.Date(PDB.normalizedTimestamp(time) * 1000L)));
						htmlWriter.write("</p>");
						//write the link closing tag
						htmlWriter.write("</a>");
					}
					//close the list group
					htmlWriter.write("</div>");
					results.close();
	
					s.close();
					conn.close();
				}
				htmlWriter.write("<div>");
				writeTrialFooter(htmlWriter, limit, "Safari history items", total, actualUDID, trial, false, "safari-history");
	
				closeBootstrapHeadersAndWriter(htmlWriter);
				
				return htmlTempFile;
        	}
        	catch(Exception e)
        	{
        		// Every failure, including an IOException from the writer, reaches the caller as
        		// an unchecked exception.
        		throw new RuntimeException(e);
        	}
		}
    }   
    
    
    /**
     * Lists open tabs from SafariTabs.db, grouped under the title of their parent folder row.
     */
    public static class SafariTabsSummary extends ScavengerHTMLSummary
    {
    	public final static String SAFARI_TABS_DB = "Library/Safari/SafariTabs.db";

    	//DB records
    	private MBDB.Record tabsDB;
    	private MBDB.Record tabsDB_wal;
    	
    	public SafariTabsSummary(HashRecordList hmbdb, File backupFolder)
    	{
    		//find the tabs DB record in the MBDB
    		if (hmbdb != null)
    		{
    			// The tabs database is only looked for in the old domain, with no fallback to the
    			// Safari domain.
    			this.tabsDB = hmbdb.findRecord(SAFARI_OLD_DOMAIN, SAFARI_TABS_DB);
    			this.tabsDB_wal = hmbdb.findRecord(SAFARI_OLD_DOMAIN, SAFARI_TABS_DB + "-wal");
    		}
    		
			
    		//always enabled, a missing DB is reported when formatting
			this.isEnabled = true;
    	}
    	
		@Override
		public String getTitle() 
		{
			return "Safari Browser Tabs";
		}

		@Override
		public String getImageName() 
		{
			return "safari.png";
		}

		@Override
		public String getLoadingMessage() 
		{
			return "Formatting Safari Tabs Data...";
		}

		@Override
		public String getLoadingTitle() 
		{
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() 
		{
			return "safari_tabs.html";
		}
		
        @Override
        public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException 
        {
        	try
        	{
        	
	        	int limit = 3;
	        	int total = 0;
	        	
				File htmlTempFile = File.createTempFile("safaritb", ".html");
				htmlTempFile.deleteOnExit();
				
				BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Archive Explorer Safari Tabs");
				
				
				//if we couldn't find the tabs DB, then just jump out early (either unsupported iOS version or encrypted without keybag)
				if (this.tabsDB == null)
				{
					writeNeedsEncryption(htmlWriter, "Safari Tabs");
					closeBootstrapHeadersAndWriter(htmlWriter);
					return htmlTempFile;
				}
				
				//open the tab DB
				htmlWriter.write("<div>");
				Connection conn = null;
				if ((conn = SqliteJDBC.connectToDB(this.tabsDB, this.tabsDB_wal, backupFolder, keybag)) != null)
				{
					getShortDateFormatter();
									
					Statement s = conn.createStatement();
					ResultSet results;

					//first read the groups (const type with title)
					results = s.executeQuery("select id,title from bookmarks where type='1' order by order_index;");
					TreeMap<Long, String> bookmarkGroupTitles = new TreeMap<Long, String>();
					while (results.next() == true)
					{
						long groupID = results.getLong(1);
						String groupName = results.getString(2);
						if (groupName == null) groupName = "Untitled";
						// A repeated id keeps the last title read.
						bookmarkGroupTitles.put(groupID, groupName);
					}
					results.close();

					
					//select first all items with lowest index, and then next and so on
					results = s.executeQuery("select parent, title, url, order_index from bookmarks where type='0' order by parent, order_index;");
					
					// -1 means no list group is open yet. The closing checks below only treat a
					// positive parent id as an open group.
					long prevParent = -1;
					while (results.next() == true)
					{
						total++;
						
						//in trial mode only the first entries are written, the rest are just counted
						if (trial == true && total > limit) continue;
						
						long currParent = results.getLong(1);
						// Rows skipped by the trial limit never reach this check, so only groups
						// that have a written row get a header.
						if (prevParent != currParent)
						{
							//if something is opened, then we should close it
							if (prevParent > 0) 
							{
								htmlWriter.write("</div>");
							}
							
							//write new section header and open list group
							
							htmlWriter.write("<h2>");
							String groupName = bookmarkGroupTitles.get(currParent);
							
							//this should never be null, but just in case something weird happens..
							htmlWriter.write(StringEscapeUtils.escapeHtml4("" + groupName));
							htmlWriter.write("</h2>");
							htmlWriter.write("<div class=\"list-group\">");
							prevParent = currParent;
						}
						
						//write the bookmark info
						String url = results.getString(3);
						if (url == null) url = "#";
						String title = results.getString(2);
							
						//write the url as a link
						htmlWriter.write("<a href=\"");
						htmlWriter.write(StringEscapeUtils.escapeHtml4(url));
						htmlWriter.write("\" class=\"list-group-item\">");
							
						//if there was a title, then write that too
						if (title != null && title.length() > 0)
						{
							htmlWriter.write("<h4>");
							htmlWriter.write(StringEscapeUtils.escapeHtml4(title));
							htmlWriter.write("<br/><small>");
							htmlWriter.write(StringEscapeUtils.escapeHtml4(url));
							htmlWriter.write("</small>");
							htmlWriter.write("</h4>");
						}
						else
						{
							htmlWriter.write("<h4>");
							htmlWriter.write(StringEscapeUtils.escapeHtml4(url));
							htmlWriter.write("</h4>");
						}
						
						//close the a tag
						htmlWriter.write("</a>");
					}
					
					//if there ARE items and we wrote them out, then close any tag we may have opened
					if (prevParent > 0) 
					{
						htmlWriter.write("</div>");
					}

					results.close();
	
					s.close();
					conn.close();
				}
				htmlWriter.write("<div>");
				writeTrialFooter(htmlWriter, limit, "Safari tab items", total, actualUDID, trial, false, "safari-tabs");
	
				closeBootstrapHeadersAndWriter(htmlWriter);
				
				return htmlTempFile;
        	}
        	catch(Exception e)
        	{
        		if (Main.DEBUG) e.printStackTrace();
        		
        		throw new RuntimeException(e);
        	}
		}
    }   
    
    
    /**
     * Lists tabs from BrowserState.db, one group per browser window.
     */
    public static class SafariTabs14Summary extends ScavengerHTMLSummary
    {
    	public final static String SAFARI_TABS_DB = "Library/Safari/BrowserState.db";

    	//DB records
    	private MBDB.Record tabsDB;
    	private MBDB.Record tabsDB_wal;
    	
    	public SafariTabs14Summary(HashRecordList hmbdb, File backupFolder)
    	{
    		//find the browser state DB record in the MBDB
    		if (hmbdb != null)
    		{
    			this.tabsDB = hmbdb.findRecord(SAFARI_OLD_DOMAIN, SAFARI_TABS_DB);
    			this.tabsDB_wal = hmbdb.findRecord(SAFARI_OLD_DOMAIN, SAFARI_TABS_DB + "-wal");
    		}
    		
			
    		//always enabled, a missing DB is reported when formatting
			this.isEnabled = true;
    	}
    	
		@Override
		public String getTitle() 
		{
			return "Safari Browser Tabs (iOS 14 and lower)";
		}

		@Override
		public String getImageName() 
		{
			return "safari.png";
		}

		@Override
		public String getLoadingMessage() 
		{
			return "Formatting Safari Tabs Data...";
		}

		@Override
		public String getLoadingTitle() 
		{
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() 
		{
			return "safari_tabs.html";
		}
		
        @Override
        public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException 
        {
        	try
        	{
        	
	        	int limit = 3;
	        	int total = 0;
	        	
				File htmlTempFile = File.createTempFile("safaritb", ".html");
				htmlTempFile.deleteOnExit();
				
				BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Archive Explorer Safari Tabs");
				
				
				//if we couldn't find the tabs DB, then just jump out early (either unsupported iOS version or encrypted without keybag)
				if (this.tabsDB == null)
				{
					writeNeedsEncryption(htmlWriter, "Safari Tabs");
					closeBootstrapHeadersAndWriter(htmlWriter);
					return htmlTempFile;
				}
				
				//open the tab DB
				htmlWriter.write("<div>");
				Connection conn = null;
				if ((conn = SqliteJDBC.connectToDB(this.tabsDB, this.tabsDB_wal, backupFolder, keybag)) != null)
				{
					getShortDateFormatter();
									
					Statement s = conn.createStatement();
					ResultSet results;

					//first read the browser windows, each one is a group
					results = s.executeQuery("select id from browser_windows order by type, id;");
					TreeMap<Long, String> bookmarkGroupTitles = new TreeMap<Long, String>();
					while (results.next() == true)
					{
						long groupID = results.getLong(1);
						// Windows have no stored title, so the label is built from the id; for
						// example id 3 becomes "Group 3".
						String groupName = "Group " + groupID;
						bookmarkGroupTitles.put(groupID, groupName);
					}
					results.close();

					
					//select first all items with lowest index, and then next and so on
					results = s.executeQuery("select browser_window_id, title, url, order_index from tabs order by browser_window_id, order_index;");
					
					// -1 means no list group is open yet. Only a positive window id is treated as
					// an open group when closing.
					long prevParent = -1;
					while (results.next() == true)
					{
						total++;
						
						//in trial mode only the first entries are written, the rest are just counted
						if (trial == true && total > limit) continue;
						
						long currParent = results.getLong(1);
						if (prevParent != currParent)
						{
							//if something is opened, then we should close it
							if (prevParent > 0) 
							{
								htmlWriter.write("</div>");
							}
							
							//write new section header and open list group
							
							htmlWriter.write("<h2>");
							String groupName = bookmarkGroupTitles.get(currParent);
							
							//this should never be null, but just in case something weird happens..
							htmlWriter.write("" + groupName);
							htmlWriter.write("</h2>");
							htmlWriter.write("<div class=\"list-group\">");
							prevParent = currParent;
						}
						
						//write the tab info
						String url = results.getString(3);
						if (url == null) url = "#";
						String title = results.getString(2);
							
						//write the url as a link
						htmlWriter.write("<a href=\"");
						htmlWriter.write(StringEscapeUtils.escapeHtml4(url));
						htmlWriter.write("\" class=\"list-group-item\">");
							
						//if there was a title, then write that too
						if (title != null && title.length() > 0)
						{
							htmlWriter.write("<h4>");
							htmlWriter.write(StringEscapeUtils.escapeHtml4(title));
							htmlWriter.write("<br/><small>");
							htmlWriter.write(StringEscapeUtils.escapeHtml4(url));
							htmlWriter.write("</small>");
							htmlWriter.write("</h4>");
						}
						else
						{
							htmlWriter.write("<h4>");
							htmlWriter.write(StringEscapeUtils.escapeHtml4(url));
							htmlWriter.write("</h4>");
						}
						
						//close the a tag
						htmlWriter.write("</a>");
					}
					
					//if there ARE items and we wrote them out, then close any tag we may have opened
					if (prevParent > 0) 
					{
						htmlWriter.write("</div>");
					}

					results.close();
	
					s.close();
					conn.close();
				}
				htmlWriter.write("<div>");
				writeTrialFooter(htmlWriter, limit, "Safari tab items", total, actualUDID, trial, false, "safari-tabs");
	
				closeBootstrapHeadersAndWriter(htmlWriter);
				
				return htmlTempFile;
        	}
        	catch(Exception e)
        	{
        		if (Main.DEBUG) e.printStackTrace();
        		
        		throw new RuntimeException(e);
        	}
		}
    }   
    
    
    
    //reads the iOS 7 and below version
    public static class SafariBrowsingSummary extends PListScavengerSummary
    {
    	public final static String SAFARI_BROWSING_OLD_PATH = "Library/Safari/History.plist";


		@Override
		public String getTitle() 
		{
			return "Safari Browsing History (iOS7 and Below)";
		}

		@Override
		public String getImageName() 
		{
			return "safari.png";
		}

		@Override
		public String getLoadingMessage() 
		{
			return "Formatting Safari Browsing History...";
		}

		@Override
		public String getLoadingTitle() 
		{
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() 
		{
			return "safari_history.html";
		}
    	
		public SafariBrowsingSummary(HashRecordList hmbdb, File backupFolder)
    	{
    		//find the history plist record in the MBDB
    		if (hmbdb != null)
    		{
    			this.plistRecord = hmbdb.findRecord(SAFARI_OLD_DOMAIN, SAFARI_BROWSING_OLD_PATH);
    			
    			//try the new domain if we couldn't find file
    			if (this.plistRecord == null)
    			{
	    			this.plistRecord = hmbdb.findRecord(SAFARI_DOMAIN, SAFARI_BROWSING_OLD_PATH);
    			}
    		}
    		
    		//see if the record ACTUALLY exists in the backup
    		if (this.plistRecord != null && new File(backupFolder, this.plistRecord.backupLocation()).exists())
    		{
    			this.isEnabled = true;
    		}
    		//not found, disable
    		else
    		{
    			this.isEnabled = false;
    		}
    	}
		
		@Override
		public File getHTMLForPlistContents(Keybag keybag, boolean trial, File backupFolder, String actualUDID, NSObject oDict) throws IOException
		{
			File htmlTempFile = File.createTempFile("saf_history", ".html");
			htmlTempFile.deleteOnExit();
			
			BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(htmlTempFile), Charset.forName("UTF-8")));

			htmlWriter.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n<html>\n    <head>");
			htmlWriter.write("<link rel=\"stylesheet\" href=\"http://netdna.bootstrapcdn.com/bootstrap/3.1.1/css/bootstrap.min.css\">");
			htmlWriter.write("<title>Archive Explorer Safari Browsing History</title>");
			htmlWriter.write("</head><body><div class=\"container\">");

			//make sure dictionary is correct
			if (oDict != null && oDict instanceof NSDictionary)
			{
				htmlWriter.write("<div class=\"list-group\">");
				NSDictionary history = (NSDictionary)oDict;
				
				// If the key is missing, no entries are written and an empty list group is
				// produced.
				NSArray webHistoryDates = (NSArray)history.objectForKey("WebHistoryDates");
				if (webHistoryDates != null)
				{
					NSObject[] webHistoryArray = webHistoryDates.getArray();
				for (int i=0;i<webHistoryArray.length;i++)
				{
					// Each array entry must be a dictionary; any other type throws
					// ClassCastException out of this method.
					NSDictionary webHistoryItem = (NSDictionary) webHistoryArray[i];
					NSString url = (NSString) webHistoryItem.objectForKey("");
					NSString date = (NSString) webHistoryItem.objectForKey("lastVisitedDate");
					NSString title = (NSString) webHistoryItem.objectForKey("title");
					NSNumber visitCount = (NSNumber) webHistoryItem.objectForKey("visitCount");
					
					
					htmlWriter.write("<a href=\"");
					// A missing value is written as the text "null", because concatenation does
					// not throw on null.
					htmlWriter.write(StringEscapeUtils.escapeHtml4(url + ""));
					htmlWriter.write("\" class=\"list-group-item\">");
					
					htmlWriter.write("<h4 class=\"list-group-item-heading\">" + StringEscapeUtils.escapeHtml4("" + title) + "</h4>");
					// A missing visit count also prints as "null".
					htmlWriter.write("<p class=\"list-group-item-text\">(Visited " + visitCount + " times)</p>");
					
					if (date != null)
					{
						// The date is stored as a decimal string of seconds. A non-numeric value
						// throws NumberFormatException.
						Double secondsAppleEpoch = Double.valueOf(date.toString());
						// The cast drops the fraction, so "123.9" becomes 123 whole seconds.
						long seconds = (long)secondsAppleEpoch.doubleValue();
						Date d = new Date(PDB.normalizedTimestamp(seconds) * 1000L);
						// Date.toString formats in the JVM's default time zone, not with the short
						// formatter used by the other summaries.
						htmlWriter.write("<p class=\"list-group-item-text\">Last visit: " + d + "</p>");
					}
					htmlWriter.write("</a>");
				}
				}
				htmlWriter.write("</div>");
			}
			else
			{
				htmlWriter.write("<p>There was an error reading your Safari history file! We would love to know about this error. Please click below to contact our customer support.</p>");
				htmlWriter.write("<a href=\"http://vendor.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
			}
			
			htmlWriter.write("</body></html>");
			htmlWriter.close();
			
			return htmlTempFile;
		}
    }   
    
    
    /**
     * Exports bookmarks as a Netscape bookmark file, walking the folder tree from parent 0.
     */
    public static class SafariBookmarksSummary extends ScavengerHTMLSummary
    {
    	public final static String SAFARI_BOOKMARKS_PATH = "Library/Safari/Bookmarks.db";

    	//DB record
    	private MBDB.Record bookmarksDB;
    	
    	
		@Override
		public String getTitle() 
		{
			return "Safari Bookmarks";
		}

		@Override
		public String getImageName() 
		{
			return "safari.png";
		}

		@Override
		public String getLoadingMessage() 
		{
			return "Formatting Safari Bookmarks...";
		}

		@Override
		public String getLoadingTitle() 
		{
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() 
		{
			return "safari_bookmarks.html";
		}
		
    	public SafariBookmarksSummary(HashRecordList hmbdb, File backupFolder)
    	{
    		MBDB.Record r = null;
    		
    		//find the bookmarks DB record in the MBDB
    		if (hmbdb != null)
    		{
    			r = hmbdb.findRecord(SAFARI_OLD_DOMAIN, SAFARI_BOOKMARKS_PATH);
    		}
    		
    		//if we couldn't find it, then search in the raw files
    		if (r == null)
    		{
    			// This raw-file search is used when there is no manifest or the manifest has no
    			// entry. When it also fails, the summary is disabled and bookmarksDB stays null.
    			r = searchRawFiles(backupFolder, SAFARI_OLD_DOMAIN, SAFARI_BOOKMARKS_PATH);
    		}
    		
    		//see if the file actually exists in the backup
    		if (r != null && Util.findRecordInBackup(backupFolder, r) != null)
    		{
    			this.isEnabled = true;
    			this.bookmarksDB = r;
    		}
    		else
    		{
    			this.isEnabled = false;
    		}
    	}

    	@Override
    	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException 
    	{
    		int limit = 3;
    		int total = 0;
    		
    		File htmlTempFile = File.createTempFile("saf_bookmark", ".html");
    		htmlTempFile.deleteOnExit();
    		
    		BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(htmlTempFile), Charset.forName("UTF-8")));
    		
    		// This header follows the Netscape bookmark format, which browsers accept for import.
    		htmlWriter.write("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<HTML>");
    		
    		// The declared charset matches the writer's UTF-8 encoding.
    		htmlWriter.write("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n");
    		htmlWriter.write("<Title>Bookmarks</Title>\n");
    		htmlWriter.write("<H1>Bookmarks</H1>\n");
    		try
    		{
    			//open the bookmarks database
    			Connection conn;
    			if ((conn = SqliteJDBC.connectToDB(this.bookmarksDB, backupFolder, keybag)) != null)
    			{
    				// Parent 0 is taken as the root. The returned count includes bookmarks in
    				// every nested folder that was visited.
    				try
    				{
    					total += writeBookmarksForParent(0, htmlWriter, conn, trial);
    				}
    				finally
    				{
    					conn.close();
    				}
    			}
    			else
    			{
					htmlWriter.write("Error reading bookmarks database.");
    			}
    		}
    		catch (SQLException e)
    		{
    			throw new RuntimeException(e);
    		}

    		htmlWriter.write("<br/><br/>");
    		writeTrialFooter(htmlWriter, limit, "Safari Bookmarks", total, actualUDID, trial, false, "safari-bookmarks");
    		
    		htmlWriter.write("</HTML>");
    		htmlWriter.close();
			return htmlTempFile;
    	}
    	
    	/**
    	 * Writes a parent's children and recurses into folders. The trial limit applies per call,
    	 * so each folder shows at most 3 children.
    	 */
    	private static int writeBookmarksForParent(long parentID, BufferedWriter htmlWriter, Connection conn, boolean trial) throws IOException
    	{
    		try
    		{
    			int limit = 3;
    			int total = 0;
    			
        		//select all children of the parent
        		PreparedStatement stmt = conn.prepareStatement("select title, url, type, id from bookmarks where parent=? ORDER BY type DESC");
        		stmt.setLong(1, parentID);

        		ResultSet bookmarks = stmt.executeQuery();
        		
        		while (bookmarks.next() == true)
        		{
        			total++;
        			
        			//in trial mode only the first entries are written, the rest are just counted
        			if (trial == true && total > limit) continue;
        			
        			String title = bookmarks.getString(1);
        			String url = bookmarks.getString(2);
        			long type = bookmarks.getLong(3);
        			long id = bookmarks.getLong(4);
        			
        			if (type == 1)
        			{
						htmlWriter.write("<DT><H3 FOLDED>");
						//if there was a title, then write that too
						if (title != null && title.length() > 0)
						{
							htmlWriter.write(org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
						}
						//no title? use ours
						else
						{
							htmlWriter.write("Untitled Bookmark Folder");
						}

						htmlWriter.write("</H3>\n");
						
						htmlWriter.write("<DL><p>\n");
						// The nested count is added so the caller's footer total covers the whole
						// subtree.
						total += writeBookmarksForParent(id, htmlWriter, conn, trial);
						htmlWriter.write("</DL><p>\n");
        			}
        			else if (type == 0 && (url != null && url.length() != 0))
        			{
						htmlWriter.write("<DT><A HREF=\"");
						htmlWriter.write(org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(url));
						htmlWriter.write("\">");
						//if there was a title, then write that too
						if (title != null && title.length() > 0)
						{
							htmlWriter.write(org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(title));
						}
						//no title? use ours
						else
						{
							htmlWriter.write("Untitled Bookmark");
						}

						htmlWriter.write("</A>\n");
        			}
        		}
        		
        		bookmarks.close();
        		stmt.close();
        		
        		return total;
    		}
    		catch(SQLException sql)
    		{
    			throw new RuntimeException(sql);
    		}
    	}
    	
    	
    }   

	/**
	 * Lists recent Safari search terms from RecentSearches.plist.
	 */
	public static class SafariSearchSummary extends PListScavengerSummary
	{
		public static String SAFARI_SEARCH_PATH = "Library/Safari/RecentSearches.plist";
		
		@Override
		public String getTitle() 
		{
			return "Safari Search History";
		}

		@Override
		public String getImageName() 
		{
			return "safari.png";
		}

		@Override
		public String getLoadingMessage() 
		{
			return "Formatting Safari Search History...";
		}

		@Override
		public String getLoadingTitle() 
		{
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() 
		{
			return "safari_search.html";
		}
    	
		public SafariSearchSummary(HashRecordList hmbdb, MBDB mbdb, File backupFolder)
    	{
    		MBDB.Record r = null;
    		
    		//find the recent searches record in the MBDB
    		if (hmbdb != null && mbdb != null)
    		{
    			r = hmbdb.findRecord(SAFARI_DOMAIN, SAFARI_SEARCH_PATH);
    		}
    		//if the hash DB doesn't exist, or we don't have an mbdb, then search manually through the raw files of this backup
    		else
    		{
    			r = searchRawFiles(backupFolder, SAFARI_DOMAIN, SAFARI_SEARCH_PATH);
    		}
    		
    		//see if the file actually exists in the backup
    		if (r != null && new File(backupFolder, r.backupLocation()).exists())
    		{
    			this.isEnabled = true;
    			this.plistRecord = r;
    		}
    		else
    		{
    			this.isEnabled = false;
    		}
    	}

		@Override
		public File getHTMLForPlistContents(Keybag keybag, boolean trial, File backupFolder, String actualUDID, NSObject oDict) throws IOException
		{
			int limit = 3;
			
			File htmlTempFile = File.createTempFile("saf_srch", ".html");
			htmlTempFile.deleteOnExit();
			
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Archive Explorer Safari Search History");
			
			//make sure dictionary is correct
			if (oDict != null && oDict instanceof NSDictionary)
			{
				NSDictionary dict = (NSDictionary)oDict;
				NSArray arr = (NSArray)dict.objectForKey("RecentSearches");
				
				if (arr == null)
				{
					htmlWriter.write("<p>Safari search history has an unexpected format. Please let us know!</p><br/><a href=\"http://vendor.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
				}
				else
				{
					htmlWriter.write("<ul class=\"list-group\">");
					
					int max = arr.count();
					// In trial mode max is capped at limit; for example 10 searches give max 3.
					if (trial == true) max = Math.min(limit, max);
					
					for (int i=0;i<max && (!trial || i <= limit);i++)
					{
						NSObject oEntry = arr.objectAtIndex(i);
						String entry = null;
						// A null entry is shown as "Null search" so the list keeps one item per
						// array slot.
						if (oEntry != null) entry = oEntry.toString();
						else entry = "Null search";
						
						htmlWriter.write("<li class=\"list-group-item\">");
						htmlWriter.write(StringEscapeUtils.escapeHtml4(entry));
						htmlWriter.write("</li>");
					}
					
					htmlWriter.write("</ul>");
					writeTrialFooter(htmlWriter, limit, "Safari searches", arr.count(), actualUDID, trial, false, "safari-search");
				}
			}
			else
			{
				htmlWriter.write("<p>Safari search history not found or has an unexpected format. Please let us know!</p><br/><a href=\"http://vendor.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
			}
			
			closeBootstrapHeadersAndWriter(htmlWriter);
			
			return htmlTempFile;
		}
	}
}
