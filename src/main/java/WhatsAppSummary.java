/*
 * Renders one chat session from an encrypted messaging database in a backup, either as paginated
 * HTML pages or through an export writer. Both generators open the database with connectToDB and
 * query this session's ZWAMESSAGE rows in date order. If the joined query fails they fall back to
 * a simpler one. Each row is turned into an event label or a message with an optional delivery
 * note and media items, and attachment files are resolved against backup records by
 * findWhatsAppAttachmentRecord. The HTML path splits long chats into temp files of about 400 rows
 * each and then appends a navigation bar script to every page. The shared date range fields must
 * be set through setSaveParameters before either generator runs.
 */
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
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Chat summary bound to one session row (sessionID) in one chat database record, plus the list of
 * backup records in which its attachment files are looked up.
 */
public class WhatsAppSummary extends DecipherChatSummary
{
    /**
     * Value bound to ZWAMESSAGE.ZCHATSESSION, so every query returns only this chat's rows.
     */
    private long sessionID; 
    /**
     * Records searched by domain and relative path to map a media row's local path to a file in
     * the backup.
     */
    private HashRecordList myWAFiles; 
    /**
     * Database record reopened through SqliteJDBC.connectToDB, with the keybag, on each
     * generateHTML or generateExport call.
     */
    private MBDB.Record myChatStorage; 
    /**
     * First domain tried when resolving attachments, and also the value that decides which
     * alternate shared domain is tried second.
     */
    private String myChatStorageDomain; 

    /**
     * Stores the database record and its domain for later queries and lookups. The summary is
     * enabled only when a database record was given.
     */
    public WhatsAppSummary(File backupFolder, MBDB.Record chatDatabase, HashRecordList waFiles, String name, String cid, long sid, String thumb, DecipherChatFileFilter.SelfInfo selfInfo)
    {
        super(name, cid, thumb, selfInfo);
        myChatStorage = chatDatabase; 
        // Null when there is no database record. In that case isEnabled is false as well.
        myChatStorageDomain = (chatDatabase != null) ? chatDatabase.domain : null; 
        myWAFiles = waFiles;
        sessionID = sid; 
        isEnabled = (chatDatabase != null);
    }

    @Override
    public String toString()
    {
        // Display name followed by the enabled flag, such as "Name: false" for a chat without a
        // database.
        return displayName + ": " + isEnabled;
    }

    @Override
    public String getImageName()
    {
        return "whatsapp.png"; 
    }

    @Override
    public String getLoadingMessage()
    {
        return "Formatting WhatsApp History..."; 
    }

    @Override
    public String getDefaultSaveNameApp()
    {
        return "WhatsApp"; 
    }

    @Override
    public void setSaveParameters(DecipherChatSummary.DCSaveType type, long start, long end)
    {
        // Delegates to setSaveParametersInAppleSeconds, so _dateRangeStart and _dateRangeEnd hold
        // values in the same units that the queries compare with ZMESSAGEDATE.
        setSaveParametersInAppleSeconds(type, start, end);
    }

    /**
     * Writes the chat as HTML and returns the first page. When forSave is false, a new temp page
     * starts after every 400 result rows, and once all rows are written each page gets a Prev,
     * numbered and Next link bar. When the database cannot be opened it returns the page from
     * getHTMLForDissapeared instead.
     */
    @Override
    public File generateHTML(File htmlTempFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException
    {
        Connection chatConnection = null;
        BufferedWriter htmlWriter = null;
        try
        {
            // Opened anew per call. The success path closes it after the loop, and the catch block
            // closes it on failure.
            chatConnection = SqliteJDBC.connectToDB(myChatStorage, null, backupFolder, keybag);
            if (chatConnection == null)
                return getHTMLForDissapeared(backupFolder.getAbsolutePath());

            // In trial mode only the first 3 result rows are rendered. total still counts every
            // row so the footer can report the full count.
            int limit = 3; 
            int total = 0; 
            // Counts result rows, not written messages, on the current page, so event rows and
            // skipped empty rows also move pages along.
            int totalPerThisPage = 0; 

            // Every page file in order, with the first being the caller's file. Pages are linked
            // by bare file name, so all of them are created in the first page's folder.
            List<File> paginatedFiles = new LinkedList<File>(); 
            paginatedFiles.add(htmlTempFile); 

            htmlWriter = setupDecipherChatWriter(htmlTempFile, forSave);

            // The range filter is added only when both bounds are positive. It adds two
            // placeholders, which are bound as parameters 2 and 3 under the same condition below.
            String dateRangeString = ""; 
            if ((_dateRangeStart > 0) && (_dateRangeEnd > 0))
                dateRangeString = " AND ZMESSAGEDATE >= ? AND ZMESSAGEDATE <= ? ";

            PreparedStatement stmt;
            ResultSet messages; 
            try
            {
                // Column 6 is the sender name. It comes from the group member's session when the
                // message has a group member, and otherwise from the session whose contact JID
                // matches the sender JID. Column 3 is a constant that the loop never reads.
                stmt = chatConnection.prepareStatement("SELECT ZISFROMME, ZMESSAGEDATE, 1, ZFROMJID, ZTOJID, case when ZWAMESSAGE.ZGROUPMEMBER IS NULL THEN ZWACHATSESSION.ZPARTNERNAME else GROUPSESSION.ZPARTNERNAME end, ZTEXT, ZMEDIAITEM, ZGROUPEVENTTYPE, ZMESSAGESTATUS from ZWAMESSAGE left outer join ZWAGROUPMEMBER on (ZWAGROUPMEMBER.Z_PK=ZWAMESSAGE.ZGROUPMEMBER) left outer join ZWACHATSESSION on (ZWACHATSESSION.ZCONTACTJID=ZWAMESSAGE.ZFROMJID) left outer join ZWACHATSESSION as GROUPSESSION on (GROUPSESSION.ZCONTACTJID=ZWAGROUPMEMBER.ZMEMBERJID) WHERE ZWAMESSAGE.ZCHATSESSION=? " + dateRangeString + " ORDER BY ZMESSAGEDATE ");

                stmt.setLong(1, sessionID);
                // Must match the condition that added the placeholders, or the statement would
                // have unbound or nonexistent parameters.
                if ((_dateRangeStart > 0) && (_dateRangeEnd > 0))
                {
                    stmt.setLong(2, _dateRangeStart);
                    stmt.setLong(3, _dateRangeEnd);
                }
                // Any SQLException from preparing, binding or running the joined query sends
                // control to the simpler query below.
                messages = stmt.executeQuery();
            }
            catch(SQLException olderWA)
            {
                olderWA.printStackTrace();
                // Same column order as the joined query, but the sender name is read from
                // ZPUSHNAME with no joins, so the loop below reads either result the same way.
                stmt = chatConnection.prepareStatement("SELECT ZISFROMME, ZMESSAGEDATE, 1, ZFROMJID, ZTOJID, ZPUSHNAME, ZTEXT, ZMEDIAITEM, ZGROUPEVENTTYPE, ZMESSAGESTATUS from ZWAMESSAGE WHERE ZCHATSESSION=? " + dateRangeString + " ORDER BY ZMESSAGEDATE ");
                stmt.setLong(1, sessionID);
                if ((_dateRangeStart > 0) && (_dateRangeEnd > 0))
                {
                    stmt.setLong(2, _dateRangeStart);
                    stmt.setLong(3, _dateRangeEnd);
                }
                messages = stmt.executeQuery();
            }

            DateFormat shortFormatter = getShortDateFormatter(); 
            // Own address as shortened by trimWhatsAppAddress, passed with selfInfo.name to every
            // written message.
            String shortID = trimWhatsAppAddress(selfInfo.id);

            while(messages.next())
            {
                total++;
                totalPerThisPage++;
                // Rows past the trial limit are counted but not rendered, and no pagination
                // happens for them.
                if ((trial == true) && (total > limit))
                {
                    continue;
                }
                else
                {
                    // Pagination only applies to the viewing path. With forSave every row goes
                    // into one file. Example: row 401 sees the counter at 401, closes page one,
                    // and is written as the first row of page two.
                    if ((!forSave) && (totalPerThisPage > 400))
                    {
                        // Placeholder div that the navigation script appended at the end fills in.
                        // It is written at the end of each page.
                        htmlWriter.write("<div class=\"dcpagination\"></div>");
                        closeBootstrapHeadersAndWriter(htmlWriter);
                        htmlWriter = null; 
                        // Each new page is a temp file deleted on exit, in the same folder as the
                        // previous page.
                        htmlTempFile = File.createTempFile("dechat", ".html", htmlTempFile.getParentFile());
                        htmlTempFile.deleteOnExit();
                        paginatedFiles.add(htmlTempFile); 
                        htmlWriter = setupDecipherChatWriter(htmlTempFile, forSave);
                        totalPerThisPage = 0; 
                    }
                }

                // Columns are read by position, in the order of the SELECT list shared by both
                // queries.
                boolean fromMe = messages.getBoolean(1);
                long datelong = messages.getLong(2);
                String fromJid = SqliteJDBC.getEmojiSafeString(messages, 4);
                String toJid = SqliteJDBC.getEmojiSafeString(messages, 5);
                String pushname = SqliteJDBC.getEmojiSafeString(messages, 6);
                String text = SqliteJDBC.getEmojiSafeString(messages, 7);
                long mediaItem = messages.getLong(8);
                int eventType = messages.getInt(9);
                int messageStatus = messages.getInt(10);

                // Nonzero event types with a label are written as a dated label and the row ends
                // there. Type 2 gets no label and falls through to normal message handling, as
                // does type 0.
                if (eventType != 0)
                {
                    String optionalLabel = null; 
                    switch (eventType)
                    {
                        case 12:
                            optionalLabel = "Group created";
                            break;
                        case 3:
                            optionalLabel = "You Left this Group";
                            break;
                        case 4:
                            optionalLabel = "Group Icon Changed";
                            break;
                        case 26:
                            optionalLabel = "This chat is with a business account.";
                            break;
                        case 2:
                            break;
                        // Any event type not listed still produces a label that shows its raw
                        // number.
                        default:
                            optionalLabel = "Unknown group event: " + eventType;
                            break;
                    };

                    if (optionalLabel != null)
                    {
                        writeDecipherChatEventLabel(htmlWriter, shortFormatter, datelong, optionalLabel);
                        continue; 
                    }
                }

                String optionalMessageStatus = null;
                // Delivery notes are only shown for the user's own messages. Status 2 shows no
                // note, and unlisted statuses show their raw number.
                if (fromMe)
                {
                    switch (messageStatus)
                    {
                        case 1:
                            optionalMessageStatus = "(sent but not delivered)";
                            break;
                        case 6:
                            optionalMessageStatus = "(delivered but not opened)"; 
                            break;
                        case 2:
                            break;
                        case 8:
                            optionalMessageStatus = "(sent, delivered, and opened)";
                            break;
                        case 9:
                            optionalMessageStatus = "(waiting to be sent)";
                            break;
                        default:
                            optionalMessageStatus = ("Status is: " + messageStatus);
                            break;
                    }
                }  // if from Me

                ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
                // A media key greater than zero triggers up to three lookups on the same
                // ZWAMEDIAITEM row: file attachments, a contact card, and a quoted message.
                if (mediaItem > 0)
                {
                    // One statement per media message, reused for all three queries and closed
                    // after the quote lookup.
                    Statement attachStmt = chatConnection.createStatement(); 
                    
                    // The key is concatenated into the SQL as a long number. A row is returned
                    // only when at least one of the title, local path or thumbnail path is
                    // present.
                    ResultSet info = attachStmt.executeQuery("SELECT ZTITLE, ZMEDIALOCALPATH, ZXMPPTHUMBPATH from ZWAMEDIAITEM WHERE ZWAMEDIAITEM.Z_PK=" + mediaItem + " and (ZTITLE is not null or ZMEDIALOCALPATH is not null or ZXMPPTHUMBPATH is not null)");
                    while(info.next())
                    {
                       String title = SqliteJDBC.getEmojiSafeString(info, 1);
                       String localPath = SqliteJDBC.getEmojiSafeString(info, 2);
                       String thumbPath = SqliteJDBC.getEmojiSafeString(info, 3);

                       MBDB.Record fullRecord = null; 
                       MBDB.Record thumbRecord = null; 
                       // With no local path the item keeps only its title and has no file records,
                       // even if a thumbnail path exists.
                       if (localPath != null)
                       {
                            MBDB.Record attach = findWhatsAppAttachmentRecord(localPath, backupFolder); 
                            MBDB.Record thumb = null; 
                            if (thumbPath != null)
                                thumb = findWhatsAppAttachmentRecord(thumbPath, backupFolder); 
                                    
                            // When the thumbnail path is absent or cannot be found in the backup,
                            // the full attachment record also serves as the thumbnail.
                            if (thumb == null)
                               thumb = attach; 

                            fullRecord = attach; 
                            thumbRecord = thumb; 
                       }
                       MediaItem toAdd = new MediaItem(title, fullRecord, thumbRecord); 

                       // Mark that the full size image is safe to use as a thumb since it's an image
                       if ((fullRecord != null) && (fullRecord.path != null) && Util.isImage(fullRecord.path))
                           toAdd.useFullAsThumb = true; 

                       mediaItems.add(toAdd); 
                    } // while (mediaItem info) 
                    info.close(); 

                    // A contact card adds an item with a label but no file. The card text must
                    // start with BEGIN:VCARD to match.
                    info = attachStmt.executeQuery("select ZVCARDNAME from ZWAMEDIAITEM WHERE ZWAMEDIAITEM.Z_PK=" + mediaItem + " and ZVCARDSTRING is not null and ZVCARDSTRING like 'BEGIN:VCARD%'");
                    while(info.next())
                    {
                       String vcardName = SqliteJDBC.getEmojiSafeString(info, 1);
                       MediaItem toAdd = new MediaItem("Contact card for: " + vcardName, null, null); 
                       mediaItems.add(toAdd); 
                    } // while (mediaItem info) 
                    info.close(); 


                    // Matches metadata that starts with an asterisk and contains the address
                    // shown. Column 2 is the 20 characters starting at the third character, which
                    // is used as the stanza ID.
                    info = attachStmt.executeQuery("select ZMETADATA, substr(ZMETADATA,3,20) from ZWAMEDIAITEM where ZWAMEDIAITEM.Z_PK=" + mediaItem + " and ZMETADATA like '*%@s.whatsapp.net%'");
                    // Prepared once per media message and re-bound for each metadata row. It
                    // returns the quoted message's text and sender name, with the sender name
                    // resolved the same way as in the main query.
                    PreparedStatement findOriginalStmt = chatConnection.prepareStatement("select ZWAMESSAGE.ZTEXT, case when ZWAMESSAGE.ZGROUPMEMBER IS NULL THEN ZWACHATSESSION.ZPARTNERNAME else GROUPSESSION.ZPARTNERNAME end  from ZWAMESSAGE  left outer join ZWAGROUPMEMBER on (ZWAGROUPMEMBER.Z_PK=ZWAMESSAGE.ZGROUPMEMBER) left outer join ZWACHATSESSION on (ZWACHATSESSION.ZCONTACTJID=ZWAMESSAGE.ZFROMJID) left outer join ZWACHATSESSION as GROUPSESSION on (GROUPSESSION.ZCONTACTJID=ZWAGROUPMEMBER.ZMEMBERJID) WHERE ZWAMESSAGE.ZSTANZAID=?");
                    while(info.next())
                    {
                        // If it has a WhatsApp address and a substring holding a stanza ID then it's a
                        // quoted message; the original is looked up by that stanza ID.
                        String stanza = info.getString(2);
                        String messageText = null;
                        String contactName = null;
                        if (stanza != null)
                        {
                            findOriginalStmt.setString(1, stanza);
                            ResultSet originalMessage = findOriginalStmt.executeQuery();

                            // If several messages share the stanza ID, the last row read wins.
                            while(originalMessage.next())
                            {
                                messageText = SqliteJDBC.getEmojiSafeString(originalMessage, 1);
                                contactName = SqliteJDBC.getEmojiSafeString(originalMessage, 2);
                            }
                            originalMessage.close();
                            
                            // When no original message is found, the raw metadata column becomes
                            // the quoted text and no name is shown.
                            if (messageText == null)
                            {
                                messageText = SqliteJDBC.getEmojiSafeString(info, 1);
                                contactName = null;
                            }
                            if (messageText != null)
                            {
                                // The quote is plain text, "> name: original" on a line of its
                                // own; the writer escapes it together with the message text.
                                StringBuilder sb = new StringBuilder(500);
                                sb.append("> ");
                                if (contactName != null)
                                {
                                    sb.append(contactName);
                                    sb.append(": ");
                                }
                                sb.append(messageText);
                                sb.append("\n");

                                // The quote goes before the message text.
                                if (text == null)
                                    text = sb.toString();
                                else
                                    text = sb.toString() + text; 
                            } // if (messageText != null)
                        } // if stanza
                    } // while info
                    // Result set, lookup statement and shared statement are closed in that order
                    // before the next message row.
                    info.close(); 
                    findOriginalStmt.close(); 
                    attachStmt.close();
                } // if message item

                // A row with no media items and empty or null text writes nothing. A quote or a
                // contact card alone is enough for the row to be written.
                if ((mediaItems == null || mediaItems.size() == 0) && (text == null || text.length() == 0))
                {
                    continue;
                    // Don't write out a message for attachments without links
                }
                else
                {
                    // Written to the current page's writer and file, so the message lands on the
                    // page chosen by the pagination step above.
                    writeDecipherChatMessage(htmlWriter, shortFormatter, datelong, fromMe, pushname, selfInfo.name, shortID,  optionalMessageStatus, text, mediaItems, null, backupFolder, htmlTempFile, forSave, keybag);
                }
            }  // while messages
            // Result set, statement and connection are closed before the footer is written, and
            // the footer goes to the last page.
            messages.close();
            stmt.close(); 
            chatConnection.close(); 
            // Receives the trial flag, limit and the full row count, so the footer can reflect how
            // many rows were left out.
            writeTrialFooter(htmlWriter, limit, "WhatsApp messages", total, actualUDID, trial, forSave, "whatsapp");

            // The last page gets the same placeholder div as the earlier pages before its writer
            // is closed.
            htmlWriter.write("<div class=\"dcpagination\"></div>"); 
            closeBootstrapHeadersAndWriter(htmlWriter);
            // Reports only the last page's size, because htmlTempFile now points to the newest
            // page.
            if (Main.DEBUG)
                System.out.println(htmlTempFile + ": " + CleanerBrowser.byteCountToDisplaySize(htmlTempFile.length()));
            // A single page gets no navigation script, so its placeholder divs stay empty.
            if (paginatedFiles.size() > 1)
            {
                for(int i = 0; i < paginatedFiles.size(); i++)
                {
                    File oneChatFile = paginatedFiles.get(i);
                    // Each page is reopened in append mode after its headers were closed, so the
                    // script and style end up after the existing page content.
                    htmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(oneChatFile,true), Charset.forName("UTF-8")));
                    htmlWriter.write("<script>");

                    // A jQuery call that replaces the contents of every placeholder div on the
                    // page with the link bar. The HTML is built inside a single-quoted script
                    // string.
                    htmlWriter.write("$('.dcpagination').html('"); 
                        
                    // Write the first "Prev" button which can be disabled
                    if (i == 0)
                        htmlWriter.write("<span class=\"disabled\">Prev</span>&nbsp;&nbsp;");
                    else
                        htmlWriter.write("<a href=\"" + paginatedFiles.get(i-1).getName() + "\">Prev</a>&nbsp;&nbsp;");

                    // Write a numbered link for each page
                    for(int otherPageIndex = 0; otherPageIndex < paginatedFiles.size(); otherPageIndex++)
                    {
                        htmlWriter.write("<a data-ajax=\"false\"");
                        if (otherPageIndex == i)
                            htmlWriter.write("class=\"current\" ");
                        htmlWriter.write("href=\"" + paginatedFiles.get(otherPageIndex).getName() + "\">");
                        htmlWriter.write((otherPageIndex + 1) + "</a>&nbsp;&nbsp;");
                        // Inserts two line breaks after the links at index 10, 20 and so on, which
                        // are the links labelled 11, 21 and so on.
                        if ((otherPageIndex > 9) && ((otherPageIndex % 10) == 0))
                        {
                            htmlWriter.write("<br/>");
                            htmlWriter.write("<br/>");
                        }
                    }

                    // Write one more button which can also be disabled
                    if (i == (paginatedFiles.size() -1))
                        htmlWriter.write("<span class=\"disabled\">Next</span>");
                    else
                        htmlWriter.write("<a id=\"nextref\" href=\"" + paginatedFiles.get(i+1).getName() + "\">Next</a>");
                    
                    // Close the call
                    htmlWriter.write("');");
                    // The style block that follows sizes the link bar and marks the current page
                    // and the disabled Prev and Next.
                    htmlWriter.write("</script>");

                    // Write styles 
                    htmlWriter.write("<style>.dcpagination {  margin:0;  background-color: #FFFFFF;  text-align: center; font-size: 10px;  margin-bottom: 5px; border-radius:0; -webkit-border-radius:0; -moz-border-radius:0; padding: 10px; }  /* Pagination Link */  .dcpagination a { font-size: 10px; text-decoration: none; color: #000000; border: 1px solid #dddddd; padding: 3px; -webkit-border-radius: 3px; display:inline;  width:auto;  }  .dcpagination a:hover { font-size: 10px; text-decoration: none; color: #000000; border: 1px solid #A7A7A7; background-color: white; padding: 3px; -webkit-border-radius: 3px; }  /* Pagination Current Page */  .dcpagination a.current { font-size: 10px; text-decoration: none; color: #000000; border: 1px solid #336699; background-color: #F5F7FA; padding: 3px; -webkit-border-radius: 3px; }  /* Pagination Disabled Page */  .dcpagination span.disabled { font-size: 10px; text-decoration: none; color: #C6C7C7; border: 1px solid #C6C7C7; background-color: white; padding: 3px; -webkit-border-radius: 3px; }</style>");

                    // Closes this page before the loop reopens the next one, so only one page is
                    // open at a time.
                    htmlWriter.close();
                }
            } // if more than one file for pagination was created
            
            // The first page is always the caller's original file, which callers open first.
            return paginatedFiles.get(0); // Return reference to the first page
        }
        catch (Exception e)
        {
            // Every failure, including IOException and SQLException, reaches the caller as a
            // RuntimeException, after the connection (with its statements) and the open page are
            // closed.
            try
            {
                // The connection may still be null if connectToDB threw. The writer may be null
                // between pages, which closeQuietly accepts.
                if (chatConnection != null)
                    chatConnection.close();
            }
            catch (SQLException closing)
            {
            }
            IOUtils.closeQuietly(htmlWriter);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first record for the path that also exists in the backup folder, trying three
     * places in order. First it tries the chat's own domain under Message/, then the other of the
     * two shared group domains under Message/, then the app's own domain under Library/. Returns
     * null when none of them is present.
     */
    private MBDB.Record findWhatsAppAttachmentRecord(String localPath, File backupFolder)
    {
        MBDB.Record retVal = myWAFiles.findRecord(myChatStorageDomain, "Message/" + localPath);
        // A record counts only if Util.findRecordInBackup also finds its file in the backup.
        // Otherwise the next location is tried.
        if ((retVal != null) && (Util.findRecordInBackup(backupFolder, retVal) != null))
            return retVal; 
        
        // Some attachments come from the alternate business app 
        if (myChatStorageDomain.equals("AppDomainGroup-group.net.whatsapp.WhatsApp.shared"))
            retVal = myWAFiles.findRecord("AppDomainGroup-group.net.whatsapp.WhatsAppSMB.shared", "Message/" + localPath);
        else
            retVal = myWAFiles.findRecord("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", "Message/" + localPath);
        // Same existence check for the alternate shared domain.
        if ((retVal != null) && (Util.findRecordInBackup(backupFolder, retVal) != null))
            return retVal; 

        // Downloaded images are sometimes stored under the app's own Library folder
        retVal = myWAFiles.findRecord("AppDomain-net.whatsapp.WhatsApp", "Library/" + localPath);
        if ((retVal != null) && (Util.findRecordInBackup(backupFolder, retVal) != null))
            return retVal; 

        // Callers treat null as a missing file. For thumbnails they then fall back to the full
        // record.
        return null; 
    }

    @Override
    public void generateExport(DecipherChatSummary.DecipherChatWriter dcWriter , Keybag keybag, boolean trial, File backupFolder) throws Exception
    {
        Connection chatConnection = null;
        try
        {
            if (Main.DEBUG)
                System.out.println("Generate export for " + displayName + "\nstorage: " + myChatStorage + "\nbackupFolder: " + backupFolder);
            chatConnection = SqliteJDBC.connectToDB(myChatStorage, null, backupFolder, keybag);
            // Wrapped by the catch below into another RuntimeException.
            if (chatConnection == null)
                throw new RuntimeException("Backup disappeared"); 

            int limit = 3; 
            int total = 0; 

            String dateRangeString = ""; 
            // Here both bounds may be zero, and their values are written into the SQL as literals,
            // so no extra parameters are bound.
            if ((_dateRangeStart >= 0) && (_dateRangeEnd >= 0))
                dateRangeString = " AND ZMESSAGEDATE >= " + _dateRangeStart + " AND ZMESSAGEDATE <= " + _dateRangeEnd; 

            PreparedStatement stmt;
            ResultSet messages; 
            try
            {
                stmt = chatConnection.prepareStatement("SELECT ZISFROMME, ZMESSAGEDATE, 1, ZFROMJID, ZTOJID, case when ZWAMESSAGE.ZGROUPMEMBER IS NULL THEN ZWACHATSESSION.ZPARTNERNAME else GROUPSESSION.ZPARTNERNAME end, ZTEXT, ZMEDIAITEM, ZGROUPEVENTTYPE, ZMESSAGESTATUS from ZWAMESSAGE left outer join ZWAGROUPMEMBER on (ZWAGROUPMEMBER.Z_PK=ZWAMESSAGE.ZGROUPMEMBER) left outer join ZWACHATSESSION on (ZWACHATSESSION.ZCONTACTJID=ZWAMESSAGE.ZFROMJID) left outer join ZWACHATSESSION as GROUPSESSION on (GROUPSESSION.ZCONTACTJID=ZWAGROUPMEMBER.ZMEMBERJID) WHERE ZWAMESSAGE.ZCHATSESSION=? " + dateRangeString + " ORDER BY ZMESSAGEDATE ");

                stmt.setLong(1, sessionID);

                // As in generateHTML, any SQLException from the joined query falls through to the
                // simpler ZPUSHNAME query.
                messages = stmt.executeQuery();
            }
            catch(SQLException olderWA)
            {
                olderWA.printStackTrace();
                stmt = chatConnection.prepareStatement("SELECT ZISFROMME, ZMESSAGEDATE, 1, ZFROMJID, ZTOJID, ZPUSHNAME, ZTEXT, ZMEDIAITEM, ZGROUPEVENTTYPE, ZMESSAGESTATUS from ZWAMESSAGE WHERE ZCHATSESSION=? " + dateRangeString + " ORDER BY ZMESSAGEDATE ");
                stmt.setLong(1, sessionID);

                messages = stmt.executeQuery();
            }

            DateFormat shortFormatter = getShortDateFormatter(); 
            String shortID = trimWhatsAppAddress(selfInfo.id);

            while(messages.next())
            {
                total++;
                // Only the first 3 rows are written in trial mode. Unlike generateHTML, no footer
                // reports the total here.
                if ((trial == true) && (total > limit))
                {
                    continue;
                }

                boolean fromMe = messages.getBoolean(1);
                long datelong = messages.getLong(2);
                String fromJid = SqliteJDBC.getEmojiSafeString(messages, 4);
                String toJid = SqliteJDBC.getEmojiSafeString(messages, 5);
                String pushname = SqliteJDBC.getEmojiSafeString(messages, 6);
                String text = SqliteJDBC.getEmojiSafeString(messages, 7);
                long mediaItem = messages.getLong(8);
                int eventType = messages.getInt(9);
                int messageStatus = messages.getInt(10);

                // Same event mapping as generateHTML. Type 2 and type 0 rows continue as ordinary
                // messages.
                if (eventType != 0)
                {
                    String optionalLabel = null; 
                    switch (eventType)
                    {
                        case 12:
                            optionalLabel = "Group created";
                            break;
                        case 3:
                            optionalLabel = "You Left this Group";
                            break;
                        case 4:
                            optionalLabel = "Group Icon Changed";
                            break;
                        case 26:
                            optionalLabel = "This chat is with a business account.";
                            break;
                        case 2:
                            break;
                        default:
                            optionalLabel = "Unknown group event: " + eventType;
                            break;
                    };

                    if (optionalLabel != null)
                    {
                        dcWriter.writeDecipherChatEventLabel(shortFormatter, datelong, optionalLabel);
                        continue; 
                    }
                }

                String optionalMessageStatus = null;
                // Same delivery notes as generateHTML, only for the user's own messages.
                if (fromMe)
                {
                    switch (messageStatus)
                    {
                        case 1:
                            optionalMessageStatus = "(sent but not delivered)";
                            break;
                        case 6:
                            optionalMessageStatus = "(delivered but not opened)"; 
                            break;
                        case 2:
                            break;
                        case 8:
                            optionalMessageStatus = "(sent, delivered, and opened)";
                            break;
                        case 9:
                            optionalMessageStatus = "(waiting to be sent)";
                            break;
                        default:
                            optionalMessageStatus = ("Status is: " + messageStatus);
                            break;
                    }
                }  // if from Me

                ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
                // Resolves file attachments exactly as generateHTML does, trying the thumbnail
                // first and falling back to the full record.
                if (mediaItem > 0)
                {
                    Statement attachStmt = chatConnection.createStatement(); 
                    
                    ResultSet info = attachStmt.executeQuery("SELECT ZTITLE, ZMEDIALOCALPATH, ZXMPPTHUMBPATH from ZWAMEDIAITEM WHERE ZWAMEDIAITEM.Z_PK=" + mediaItem + " and (ZTITLE is not null or ZMEDIALOCALPATH is not null or ZXMPPTHUMBPATH is not null)");
                    while(info.next())
                    {
                       String title = SqliteJDBC.getEmojiSafeString(info, 1);
                       String localPath = SqliteJDBC.getEmojiSafeString(info, 2);
                       String thumbPath = SqliteJDBC.getEmojiSafeString(info, 3);

                       MBDB.Record fullRecord = null; 
                       MBDB.Record thumbRecord = null; 
                       if (localPath != null)
                       {
                            MBDB.Record attach = findWhatsAppAttachmentRecord(localPath, backupFolder); 
                            MBDB.Record thumb = null; 
                            if (thumbPath != null)
                                thumb = findWhatsAppAttachmentRecord(thumbPath, backupFolder); 
                                    
                            if (thumb == null)
                               thumb = attach; 

                            fullRecord = attach; 
                            thumbRecord = thumb; 
                       }
                       MediaItem toAdd = new MediaItem(title, fullRecord, thumbRecord); 

                       // Mark that the full size image is safe to use as a thumb since it's an image
                       if ((fullRecord != null) && (fullRecord.path != null) && Util.isImage(fullRecord.path))
                           toAdd.useFullAsThumb = true; 

                       mediaItems.add(toAdd); 
                    } // while (mediaItem info) 
                    info.close(); 
                    // This statement was created per message and serves only the attachment query.
                    attachStmt.close();
                } // if message item

                // Rows with no items and no text produce nothing in the export.
                if ((mediaItems == null || mediaItems.size() == 0) && (text == null || text.length() == 0))
                {
                    continue;
                    // Don't write out a message for attachments without links
                }
                else
                {
                    // Unlike generateHTML, no page file is passed. The writer handles where output
                    // goes.
                    dcWriter.writeDecipherChatMessage(shortFormatter, datelong, fromMe, pushname, selfInfo.name, shortID,  optionalMessageStatus, text, mediaItems, null, backupFolder, keybag);
                }
            }  // while messages
            messages.close();
            stmt.close(); 
            chatConnection.close(); 
        }
        catch (Exception e)
        {
            // The connection is closed with its statements before the failure is passed on.
            if (chatConnection != null)
                chatConnection.close();
            // The original exception is the cause of the RuntimeException.
            throw new RuntimeException(e); 
        }
    }
}
