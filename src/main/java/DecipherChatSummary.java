/*
 * Turns one chat conversation into export files: an HTML page, a PDF built from generated XML, a
 * CSV table, and PDF reports that count messages and attachments per month or per day. Subclasses
 * supply the messages through generateExport, which calls a DecipherChatWriter for each message
 * and event. The PDF, CSV and tally writers here are inner classes that read the summary's contact
 * fields, and the PDF writer also adds to the summary's running totals. The HTML path does not use
 * that interface; setupDecipherChatWriter opens the page, and the protected write methods take an
 * explicit Writer. Callers choose a format with setSaveParameters before doCustomSave, which
 * dispatches on _currentSaveType and then resets it to HTML. Attachments are found in a backup
 * folder, decrypted when needed, and either copied beside a saved HTML file or placed in temp
 * files.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.nio.file.FileSystems;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.sqlite.SQLiteException;

/**
 * Subclasses fill in generateHTML, generateExport and getDefaultSaveNameApp; the fields below hold
 * the conversation's identity, the thumbnail cache, the running PDF totals, and the chosen save
 * type and date range.
 */
public abstract class DecipherChatSummary extends ScavengerHTMLSummary {
    
    private static final boolean DEMO_MODE = false;
    
	/**
	 * The local user's name and id, set to a non-null value by the constructor and used in every
	 * participants line and in outgoing sender labels.
	 */
	protected DecipherChatFileFilter.SelfInfo selfInfo;
	/**
	 * Falls back to the contact id when no name is given; it feeds the page title, the default
	 * save names and the saved file names.
	 */
	protected String displayName;
	/**
	 * Path of the conversation thumbnail on disk; null means getDynamicImage has nothing to draw.
	 */
	private String convoThumb = null;
	protected String contactID;
	/**
	 * contactID after trimWhatsAppAddress; used in group and tally sender labels and in names of
	 * copied attachment files.
	 */
	protected String shortContactID;
	
	/**
	 * Composite icon built lazily by getDynamicImage and reused until it is disposed.
	 */
	private Image convoThumbImage = null;
	
	@Override
    public String getTitle() {
        // displayName is null only when both name and cid were null in the constructor, so the
        // title then shows the literal text (null).
        if (displayName == null) {
            return "(null)";
        }
        
        return displayName;
    }
    
    /**
     * Builds the conversation icon once by loading the thumbnail file and painting the type icon,
     * scaled, into its lower-right third. It returns null when there is no thumbnail path, the
     * file is missing or empty, the display is gone, or loading throws; the cache then stays null,
     * so a later call tries again.
     */
    @Override
	public Image getDynamicImage(Display display) {
		 // image is cached
		if ((convoThumbImage == null) || (convoThumbImage.isDisposed())) {
	    	if (convoThumb == null) {
	    		return null;
	    	} else {
	    		File baseImageFile = new File(convoThumb);
	    		if (!baseImageFile.exists() || baseImageFile.length() == 0) {
					return null;
				}
	    		if (display == null || display.isDisposed()) {
	    			return null;
	    		}
	    		try {
	    			convoThumbImage = new Image(display, convoThumb);
	    		} catch (Throwable t) {
	    			//ignore load errors and leave the icon null
	    			convoThumbImage = null;	
	    		}
	    		if (convoThumbImage != null) {
	        		// The type icon is loaded from res/ plus getImageName(), which this class
	        		// inherits.
	        		Image typeIcon = Util.loadImage(display, "res/"+getImageName());
	        		
	        		// The GC draws straight into the cached image, so the composite is painted
	        		// once per loaded image, and the GC is disposed right after drawing.
	        		GC gc = new GC(convoThumbImage);
	        		gc.setAntialias(SWT.ON);
	    			Rectangle thumbBounds = convoThumbImage.getBounds();
	    			Rectangle typeBounds = typeIcon.getBounds();
	        		//put the app icon in the lower right of the icon
	        		//of course, don't let the app icon completely overlap the conversation icon!
	    			int sectionSize = 3;
	    			// Example: a 90 x 90 thumbnail gives 30 x 30 sections, so the icon is scaled
	    			// to 30 x 30 and drawn at (60, 60). Integer division on a 100 x 100 thumbnail
	    			// gives 33 and leaves a 1-pixel strip at the right and bottom.
	    			int sectionThumbHeight = thumbBounds.height/sectionSize; 
	    			int sectionThumbWidth = thumbBounds.width/sectionSize;
	    			
	    			gc.drawImage(typeIcon, 
	    					0, 0, typeBounds.width, typeBounds.height,
	    		    		sectionThumbWidth*(sectionSize-1), 
	    		    		sectionThumbHeight*(sectionSize-1),
	    		    		sectionThumbWidth, sectionThumbHeight);
	    			
	    			
	        		gc.dispose();
	    		}
	    		return convoThumbImage;
	    	}
	    }
	    return convoThumbImage;
    }
	
	@Override
	public void finalize() {
		if ((convoThumbImage != null) && (!convoThumbImage.isDisposed())) {
			Display currentDisplay = (Display) convoThumbImage.getDevice();
			currentDisplay.asyncExec(new Runnable() {

				@Override
				public void run() {
					try {
						convoThumbImage.dispose();
						convoThumbImage = null;
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			});
		}
	}
	
	@Override
	public String getLoadingTitle() { return "Formatting"; }
	@Override
	public boolean allowTrialSave() { return true; }
	
    /**
     * A null name makes the contact id the display name; shortContactID is derived from the id
     * once here and reused by every writer.
     */
    public DecipherChatSummary(String name, String cid, String thumb, DecipherChatFileFilter.SelfInfo selfInfo) {
    	displayName = (name == null) ? cid : name;
    	
    	this.convoThumb = thumb;
    	this.contactID = cid;
    	this.shortContactID = trimWhatsAppAddress(cid);
    	if (selfInfo != null) {
    		this.selfInfo = selfInfo;
    	} else {
    		// A SelfInfo built from null name and id stands in when none is given, so later
    		// selfInfo.name and selfInfo.id reads do not throw. The labels then show "Unknown (unknown)".
    		this.selfInfo = new DecipherChatFileFilter.SelfInfo((String) null, (String) null);
    	}
	}
    
    public abstract File generateHTML(File existingFile, boolean generateNonTempHTML,
        Keybag kb, boolean isDemoMode, File sourceFolder, String sourceFilename) throws IOException;
    
    @Override
	public File getHTMLForSummary(Keybag kb, boolean isDemoMode, File sourceFolder, String sourceFilename) throws IOException {
    	// The temp page is removed at exit; passing false for generateNonTempHTML makes
    	// attachments resolve to temp or in-backup files instead of copies beside the page.
    	File htmlTempFile = File.createTempFile("dechat", ".html");
        htmlTempFile.deleteOnExit();
        return generateHTML(htmlTempFile, false, kb, isDemoMode, sourceFolder, sourceFilename);
	}
    
    /**
     * Running totals for the PDF export: DecipherChatPDFWriter adds one per message and one per
     * media or linked item, and generatePDF zeroes them before and after each run.
     */
    private long _totalAttachments = 0L;
    private long _totalMessages = 0L;
    
    /**
     * Writes the conversation as XML to a temp file, then hands that file to
     * Splitter.turnXSLtoPDF. The header carries paper size, page numbers, font size and the color
     * and trial flags; generateExport fills the body through a DecipherChatPDFWriter, and the
     * participants and totals follow once every message has been seen.
     */
    public File generatePDF(File pdfExportFile, Keybag keybag, boolean demoMode, File backupFolder, String loadedFilename) throws Exception {
		File outXMLFile = File.createTempFile("delete_me", ".xml");
		outXMLFile.deleteOnExit();
		Writer xmlWriter = Splitter.getUTF8Writer(outXMLFile);
		try {
        xmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xmlWriter.write("<dtm>");
        // LETTER is used when no PDF_SIZE preference has been stored.
        Splitter.PDFPaperSize currentSize = (Splitter.PDFPaperSize) Preferences.getPreferenceItem("PDF_SIZE", Splitter.PDFPaperSize.LETTER);
        currentSize.writeXMLForPaperSize(xmlWriter);
        xmlWriter.write("<pagenums/>");
        xmlWriter.write("<prog>Decipher Chat</prog>");
        xmlWriter.write("<msgfontsize>");
        xmlWriter.write("8pt");
        xmlWriter.write("</msgfontsize>");
        if (Preferences.getBooleanPreferenceItem("TM_PDF_COLORSAVE", false)) {
			xmlWriter.write("<colorsave/>");
		}
        if (demoMode) {
			xmlWriter.write("<isTrial></isTrial>");
		}
                
		// Zeroed first so totals left over from an earlier export do not add to this one.
		_totalAttachments = 0;
		_totalMessages = 0;
        DecipherChatWriter pdfDCWriter = new DecipherChatPDFWriter(xmlWriter);
        // The writer's section splits close and reopen this element, so it must be open before
        // generateExport runs and closed after it returns; otherwise the splits would leave the
        // tags unbalanced.
        xmlWriter.write("<monthsplit>");
        generateExport(pdfDCWriter, keybag, demoMode, backupFolder);
        xmlWriter.write("</monthsplit>");
        
        // Participants are written as formatted name (id) strings, for example myName (myId) and
        // the contact's displayName (contactID).
        pdfDCWriter.writeDecipherChatParticipants(selfInfo.name + " (" + selfInfo.id + ")",displayName + " (" + contactID + ")");
        
        // Totals are written after the export so they include every message and attachment the PDF
        // writer counted.
        xmlWriter.write("<totalmsg>");
        xmlWriter.write(Util.quoteXMLText(_totalMessages+""));
        xmlWriter.write("</totalmsg>");
        xmlWriter.write("<totalimg>");
        xmlWriter.write(Util.quoteXMLText(_totalAttachments+""));
        xmlWriter.write("</totalimg>");

        _totalAttachments = 0;
        _totalMessages = 0;
        xmlWriter.write("</dtm>");
        
		} finally {
        // The writer is closed in finally, but an exception during the write skips turnXSLtoPDF
        // entirely.
        xmlWriter.close();
		}
        
		Splitter.turnXSLtoPDF(outXMLFile, pdfExportFile);
		return pdfExportFile;
	}
    
    /**
     * Writes straight to the target file: DecipherChatCSVWriter prints the header row when it is
     * built, then one row per message during generateExport; the participants call writes nothing
     * for CSV.
     */
    public File generateCSV(File csvExportFile, Keybag keybag, boolean demoMode, File backupFolder, String loadedFilename) throws Exception {        
		Writer csvWriter = Splitter.getUTF8Writer(csvExportFile);
		try {
		DecipherChatWriter csvDCWriter = new DecipherChatCSVWriter(csvWriter);

		generateExport(csvDCWriter, keybag, demoMode, backupFolder);
		csvDCWriter.writeDecipherChatParticipants(selfInfo.name + " (" + selfInfo.id + ")",displayName + " (" + contactID + ")");
		} finally {
        csvWriter.close();
		}

		return csvExportFile;
	}
    
    
    /**
     * One attachment of a message. When no thumbnail record is given the full record is reused, so
     * fullRecord != thumbRecord (an identity check) later means a separate thumbnail exists;
     * useFullAsThumb forces the full file to be shown even then.
     */
    class MediaItem {
    	public String title;
    	public MBDB.Record fullRecord;
    	public MBDB.Record thumbRecord;
    	
    	public boolean useFullAsThumb = false;
    	
    	public MediaItem(String t, MBDB.Record fr, MBDB.Record tr) {
    		title = t;
    		fullRecord = fr;
    		thumbRecord = tr;
    		if (thumbRecord == null) {
    			thumbRecord = fullRecord;
    		}
    	}
    	
    	@Override
    	public String toString() {
    		return ("Title: " + title +
    				", " + fullRecord +
    				", " + thumbRecord +
    				", useFullAsThumb? " + useFullAsThumb);
    	}
    }
    
    /**
     * An external link shown with a message, such as a location share. The two-argument form
     * leaves thumbUrl null and width and height 0, so writers show text instead of an image.
     */
    class LinkedMediaItem {
        private String thumbUrl;        
        private String destUrl;
        private int width;
        private int height;
        private String textDisplay;
        
        public LinkedMediaItem(String thumb, String dest, int tWidth, int tHeight, String tDisplay) {
            this.thumbUrl = thumb;
            this.destUrl = dest;
            this.width = tWidth;
            this.height = tHeight;
            this.textDisplay = tDisplay;
        }
        
        public LinkedMediaItem(String dest, String label) {
            this.destUrl = dest;
            textDisplay = label;
        }
        
        public String getLinkUrl() {
            return destUrl;
        }
        
        public String getDisplayUrl() { 
            return thumbUrl;
        }
        
        public String getDisplayText() {
            // With a null label the destination URL doubles as the text, so an unlabelled link
            // still shows something.
            if (textDisplay == null) {
                return destUrl;
            } else {
                return textDisplay;
            }
        }
        
        public int getWidth() {
            return this.width;
        }
        
        public int getHeight() {
            return this.height;
        }
    }
    
    
    /**
     * Lets callers ask a save option for its file extension; DCSaveType implements it here.
     */
    public interface DCSaveOption {
    	public String getExtension();
    }
	
	
    //Creates a PDF summary of message counts
    public File generatePDFCountSummary(File pdfExportFile, Keybag keybag, boolean demoMode, 
    									File backupFolder, String loadedFilename, DCSaveType exportStyle) throws Exception {
    	// Uses the same XML header as generatePDF, but the body is a totals report: a
    	// DecipherChatTallyWriter counts messages and attachments during generateExport, and this
    	// method then walks the tallies month by month. Monthly summaries list each sender per
    	// month; daily summaries list each day and its senders.
    	File outXMLFile = File.createTempFile("delete_me", ".xml");
		outXMLFile.deleteOnExit();
		Writer xmlWriter = Splitter.getUTF8Writer(outXMLFile);
		try {
        xmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xmlWriter.write("<dtm>");
        Splitter.PDFPaperSize currentSize = (Splitter.PDFPaperSize) Preferences.getPreferenceItem("PDF_SIZE", Splitter.PDFPaperSize.LETTER);
        currentSize.writeXMLForPaperSize(xmlWriter);
        xmlWriter.write("<pagenums/>");
        xmlWriter.write("<prog>Decipher Chat</prog>");
        xmlWriter.write("<msgfontsize>");
        xmlWriter.write("8pt");
        xmlWriter.write("</msgfontsize>");
        if (Preferences.getBooleanPreferenceItem("TM_PDF_COLORSAVE", false)) {
			xmlWriter.write("<colorsave/>");
		}
        if (demoMode) {
			xmlWriter.write("<isTrial></isTrial>");
		}
        //begin the totals report at the point after the headers and metadata are written
        xmlWriter.write("<totalsreport>");
        //Create this XML writer based on what type of export is required
        DecipherChatTallyWriter messageTally = new DecipherChatTallyWriter((exportStyle==DCSaveType.PDF_DAILY_SUMMARY), xmlWriter);
        DateFormat dateOnlyShort =  Util.getDateFormatDateOnlyShort();
        //send the total report to the writer
        generateExport(messageTally, keybag, demoMode, backupFolder);

		// Each month key is a Date on the first of its month, printed as the full month name and
		// four-digit year in the default locale.
		SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
		for (java.util.Date month : messageTally.getMonths()) {
			xmlWriter.write("<total_month>"); //begin the monthly totals block
			xmlWriter.write("<month>");
            xmlWriter.write(Util.quoteXMLText(monthFormatter.format(month)));
            xmlWriter.write("</month>");
			
			//add the message count and attachment count for this month
			Pair<MutableInt,MutableInt> monthPair = messageTally.getCountForMonth(month);
			//Display total messages by month
			xmlWriter.write("<month_count>");
        	// The left value of each pair is the message count and the right value the attachment
        	// count.
        	xmlWriter.write("" + monthPair.getLeft());
        	xmlWriter.write("</month_count>");
			
			xmlWriter.write("<month_atch_count>");
        	xmlWriter.write("" + monthPair.getRight());
        	xmlWriter.write("</month_atch_count>");
			
			//if this is a Monthly Summary PDF, display the particular contacts involved
			if (exportStyle == DCSaveType.PDF_MONTHLY_SUMMARY) {
				for (String sender : messageTally.getContactsForMonth(month)) {
					// Each month's dictionary also stores its grand total under All Contacts; that
					// entry is skipped because month_count already shows it.
					if (sender.equals("All Contacts")) {
						continue;
					}
					Pair<MutableInt,MutableInt> monthContactPair = messageTally.getCountForMonth(month, sender);
					xmlWriter.write("<month_by_contact>");
					xmlWriter.write("<sender>");
		            xmlWriter.write(Util.quoteXMLText(sender));
		            xmlWriter.write("</sender>");
					xmlWriter.write("<count>");
					xmlWriter.write("" + monthContactPair.getLeft());
					xmlWriter.write("</count>");
					xmlWriter.write("<atch_count>");
					xmlWriter.write("" + monthContactPair.getRight());
					xmlWriter.write("</atch_count>");
		        	xmlWriter.write("</month_by_contact>");
				}
			}
			//if this is a Daily Summary PDF, display the day-by-day breakdown of contacts for each month
			if (exportStyle == DCSaveType.PDF_DAILY_SUMMARY) {
				for (java.util.Date day : messageTally.getDaysForMonth(month)) {
					xmlWriter.write("<total_day>");
					
					xmlWriter.write("<day>");
		            xmlWriter.write(Util.quoteXMLText(dateOnlyShort.format(day)));
		            xmlWriter.write("</day>");
		            
		            //Display total messages for this day
		            Pair<MutableInt, MutableInt> dayPair = messageTally.getCountForDayInMonth(month, day);
					xmlWriter.write("<day_count>");
		        	xmlWriter.write("" + dayPair.getLeft());
		        	xmlWriter.write("</day_count>");
		        	
		        	xmlWriter.write("<day_atch_count>");
		        	xmlWriter.write("" + dayPair.getRight());
		        	xmlWriter.write("</day_atch_count>");
		        	
					//Fill out the contact breakdown data for messages with that day
		        	for (String sender : messageTally.getContactsForDay(month, day)) {
		        		// The day dictionaries carry the same All Contacts total, already written
		        		// as day_count, so it is skipped here too.
		        		if (sender.equals("All Contacts")) {
							continue;
						}
		        		Pair<MutableInt, MutableInt> dayContactPair = messageTally.getCountForDayInMonth(month, day, sender);
		        		xmlWriter.write("<day_by_contact>");
		        		xmlWriter.write("<sender>");
						xmlWriter.write(Util.quoteXMLText(sender));
			            xmlWriter.write("</sender>");
			         	
			         	xmlWriter.write("<count>");
			        	xmlWriter.write("" + dayContactPair.getLeft());
			        	xmlWriter.write("</count>");
			        	
			        	xmlWriter.write("<atch_count>");
			        	xmlWriter.write("" + dayContactPair.getRight());
			        	xmlWriter.write("</atch_count>");
						
			        	xmlWriter.write("</day_by_contact>");
		        	}
					xmlWriter.write("</total_day>"); //close out the day block for the PDF
				}
			}
			xmlWriter.write("</total_month>"); //close out the month block for the PDF
		}
		xmlWriter.write("</totalsreport>"); //close out the report after the date range or all messages are accounted for
		
		//Write overall data for the report
		messageTally.writeDecipherChatParticipants(selfInfo.name + " (" + selfInfo.id + ")",displayName + " (" + contactID + ")");
		// These totals come from the tally writer; the summary's own _totalMessages and
		// _totalAttachments are not counted during this export and are only zeroed below.
		xmlWriter.write("<totalimg>");
        xmlWriter.write(Util.quoteXMLText(messageTally.getTotalImages() + ""));
        xmlWriter.write("</totalimg>");
        
        xmlWriter.write("<totalmsg>");
        xmlWriter.write(Util.quoteXMLText(messageTally.getTotalMessages() + ""));
        xmlWriter.write("</totalmsg>");

		_totalAttachments = 0;
        _totalMessages = 0;
		
        xmlWriter.write("</dtm>");
            
		} finally {
        xmlWriter.close();
		}
        
        Splitter.turnXSLtoPDF(outXMLFile, pdfExportFile);
		return pdfExportFile;
    }
    
    /**
     * Opens the page through makeWriterAndBootstrapHeader, adds print styles, the heading and an
     * empty dcpagination container, and returns the still-open writer; the caller writes the
     * messages and must close it.
     */
    protected BufferedWriter setupDecipherChatWriter(File htmlTempFile, boolean generateNonTempHTML) throws IOException {
		//Create the HTML writer
        //page header information and styles (internalCSS)
        BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile,"Decipher Chat Conversation with " + displayName);
	    // The print rules shrink padding and fonts and put each attachment panel on its own page.
	    htmlWriter.write("<style>@media print {.alert { padding: 5px; margin-bottom: 5px; } body {line-height:1; font-size:14px; } .h4, h5, .h5, h6, .h6 {margin-top: 5px; margin-bottom: 5px;} .panel-heading {padding: 5px; } .panel-title { font-size: 14px;} .panel-body { padding: 5px;} .img-responsive {max-height:400px;} .panel {page-break-after: always;  page-break-inside: avoid; }</style>");
        // Saved pages also cap image height on screen, not only in print.
        if (generateNonTempHTML) {
        	htmlWriter.write("<style>.img-responsive {max-height:400px;}</style>");
        }
        
        // put the conversation title at top
        htmlWriter.write("<h4 class=\"center-block text-center\">Conversation with " + Util.quoteXMLText(displayName) + "</h4>");
        // The contact id appears under the heading even when it is also the display name.
        htmlWriter.write("<h5 class=\"center-block text-center\">(");
        htmlWriter.write(Util.quoteXMLText(contactID));
        htmlWriter.write(")</h5>");
        
        htmlWriter.write("<div class=\"dcpagination\"></div>");
        
        return htmlWriter;
	}
    
    protected void writeDecipherChatEventLabel(Writer htmlWriter, DateFormat shortFormatter,
        long datelong, String label) throws IOException {
        // An event is a centered row with two labels: the formatted time, then the event text. The
        // normalizedTimestamp result is used as seconds and multiplied by 1000 for Date.
        htmlWriter.write("<div class=\"row\">");
        htmlWriter.write("<p class=\"center-block text-center\"><span class=\"label label-primary\">");
        htmlWriter.write(shortFormatter.format(new Date(PDB.normalizedTimestamp(datelong)*1000)));
        htmlWriter.write("</p>");
        htmlWriter.write("<p class=\"center-block text-center\"><span class=\"label label-primary\">");
        htmlWriter.write(Util.quoteXMLText(label));
        htmlWriter.write("</span></p></div>");
    }
    
    /**
     * Writes one message row: sender and time in small text, the text bubble, one panel per
     * attachment and one per linked item. My messages sit three columns to the right with success
     * styling, others on the left with warning styling. For a saved page each attachment is copied
     * beside the HTML file; otherwise temp or in-backup files are linked through internal URLs.
     */
    protected void writeDecipherChatMessage(Writer htmlWriter, DateFormat shortFormatter,
            long datelong, boolean fromMe, String groupChatSender, String myName, String myContactID, String optionalMessageStatus,
            String text, ArrayList<MediaItem> mediaItems, List<LinkedMediaItem> linkedMediaItems,
            File backupFolder, File htmlTempFile, boolean generateNonTempHTML, Keybag keybag) throws IOException { 
        htmlWriter.write("<div class=\"row\">");
        if (fromMe) {
            htmlWriter.write("<div class=\"col-xs-9 col-xs-offset-3\">");
        } else {
            htmlWriter.write("<div class=\"col-xs-9\">");
        }
        
        // Sender part of the names given to copied attachments, such as groupChatSender plus
        // shortContactID or myName plus myContactID, with no separator between them.
        String nameForSavedMediaFile;
        
        htmlWriter.write("<small>");//Use smaller font for label and date
        // A group sender applies only to others' messages; one-to-one incoming messages are
        // labelled with the full contactID.
        if (!fromMe && groupChatSender != null) {
        	htmlWriter.write(Util.quoteXMLText(groupChatSender));
        	nameForSavedMediaFile = groupChatSender;
        	if (shortContactID != null) {
        		htmlWriter.write(" (");
            	htmlWriter.write(Util.quoteXMLText(shortContactID));
            	htmlWriter.write(")");
            	nameForSavedMediaFile += shortContactID;
        	}
        } else if (fromMe) {
        	htmlWriter.write(Util.quoteXMLText(myName));
        	htmlWriter.write(" (");
        	htmlWriter.write(Util.quoteXMLText(myContactID));
        	htmlWriter.write(")");
        	nameForSavedMediaFile = myName + myContactID;
        } else {
        	htmlWriter.write(Util.quoteXMLText(contactID));
        	nameForSavedMediaFile = contactID;
        }
        htmlWriter.write("<br/>");
        
        // The same timestamp drives both this label and the date-based attachment names in
        // getFileReference.
        htmlWriter.write(shortFormatter.format(new Date(PDB.normalizedTimestamp(datelong)*1000)));
        if (optionalMessageStatus != null) {
            htmlWriter.write("<br/>");
            htmlWriter.write(Util.quoteXMLText(optionalMessageStatus));
            htmlWriter.write("<br/>");
        }
        htmlWriter.write("</small>");
        
        if (text != null) {
	        if (fromMe) {
	            htmlWriter.write("<div class=\"alert alert-success text-right\">");
	        } else {
	            htmlWriter.write("<div class=\"alert alert-warning text-left\">");
	        }
	        // pre-wrap keeps the text's own line breaks, such as the one after a quote
	        htmlWriter.write("<p style='word-wrap: break-word; white-space: pre-wrap;'>");
	        // A null text writes no bubble at all, so messages holding only attachments show just
	        // their panels.
	        htmlWriter.write(Util.quoteXMLText(text));
	        htmlWriter.write("</p>");
	        htmlWriter.write("</div>");
        }
        //else there must not have been a text message
        
        if (mediaItems != null) {
        	//Export the media items when generating a savable HTML
        	nameForSavedMediaFile = Splitter.sanitizeForFileName(nameForSavedMediaFile);
        		
	        // The sender label has already gone through sanitizeForFileName once, before any
	        // attachment in the list is copied.
	        for (MediaItem mediaItem : mediaItems) {
	        	if (fromMe) {
	                htmlWriter.write("<div class=\"panel panel-success text-right\">");
	            } else {
	                htmlWriter.write("<div class=\"panel panel-warning text-left\">");
	            }
	                
	        	if (mediaItem.title != null) {
        			htmlWriter.write("<div class=\"panel-heading\"><p class=\"panel-title\">");
	        		htmlWriter.write(Util.quoteXMLText(mediaItem.title));
	        		htmlWriter.write("</p></div>");
	        	}
	        	if (mediaItem.fullRecord != null) {
	        		htmlWriter.write("<div class=\"panel-body\">");
		        	File toLink = null;
		        	
		        	if (mediaItem.fullRecord != null) {
		        		toLink = getFileReference(mediaItem.fullRecord, nameForSavedMediaFile, backupFolder, 
		        									generateNonTempHTML, htmlTempFile, keybag, datelong);
		        	}
		        	
		        	if (toLink != null) {
		        		String extension = FilenameUtils.getExtension(mediaItem.fullRecord.path);
		        		File toShow;
		        		// Audio attachments get a bundled placeholder image as their preview,
		        		// while the link still points to the audio file.
		        		if (extension.equals("aac") || extension.equals("amr") || extension.equals("opus")) {
		        			toShow = getFileReference("res/audio_eq_blue.png", generateNonTempHTML, htmlTempFile);
		        		} else if ((!mediaItem.useFullAsThumb) && (mediaItem.fullRecord != mediaItem.thumbRecord)) {
		        			// For saved pages a full-size image that is not HEIC is shown
		        			// directly, so the thumbnail is not copied as a second file; HEIC and
		        			// non-image files still show the thumbnail.
		        			if (generateNonTempHTML && Util.isImage(toLink.getName()) && !Util.isHEIC(toLink.getName())) {
		        				toShow = toLink;
		        			} else {
		        				toShow = getFileReference(mediaItem.thumbRecord, nameForSavedMediaFile,
		        						backupFolder, generateNonTempHTML, htmlTempFile, keybag, datelong);
		        			}
		        		} else {
		        			toShow = toLink;
		        		}
		        		// If the thumbnail cannot be found in the backup, the full file is shown
		        		// instead.
		        		if (toShow == null) {
		        			toShow = toLink;
		        		}
		        		//write the html code for the media item and give it a link to the display of the higher res version
		                htmlWriter.write("<a href=\"");
		                // Saved pages link by bare file name because getFileReference copied the
		                // file into the HTML file's own folder.
		                if (generateNonTempHTML) {
		                	htmlWriter.write(Util.quoteXMLText(toLink.getName()));
		                } else {
		                	htmlWriter.write(Util.internalUrl(toLink.getAbsolutePath()));
		                }
		                htmlWriter.write("\">");
		                
		                htmlWriter.write("<img src=\"");
		                if (generateNonTempHTML) {
		                	htmlWriter.write(Util.quoteXMLText(toShow.getName()));
		                } else {
		                	htmlWriter.write(Util.imgSrcUrl(toShow.getAbsolutePath()));
		                }
		                if(fromMe) {
		                    // Images float to the same side as the message bubble.
		                    htmlWriter.write("\" class=\"img img-responsive pull-right\" ");
		                } else {
		                    htmlWriter.write("\" class=\"img img-responsive pull-left\" ");
		                }
		                //when the full-size file is shown, cap its height
		                if (toShow == toLink) { htmlWriter.write("height=\"400\" "); }
		                htmlWriter.write("/> </a>");
		        	} else {
		        		// Shown when the full record's file is not in the backup folder.
		        		htmlWriter.write("<p>Attachment not found</p>");
		        	}
		        	htmlWriter.write("</div>");
	        	}
	        	
	        	htmlWriter.write("</div>");
            } //end go through attachments
        }
        //may be items like location shares which have no attachment
        /* For these messages, <a href... link to external content  Title*/
        if (linkedMediaItems != null) {
        	// Linked items have no local file: the anchor, written only when a link URL exists,
        	// wraps an image when a display URL exists and the display text otherwise.
        	for (LinkedMediaItem lmi : linkedMediaItems) {
        		if (fromMe) {
                    htmlWriter.write("<div class=\"panel panel-success text-right\">");
                } else {
                    htmlWriter.write("<div class=\"panel panel-warning text-left\">");
                }
        		htmlWriter.write("<div class=\"panel-body\">");
				String displayUrl = lmi.getDisplayUrl();
				String linkUrl = lmi.getLinkUrl();
				
				if (linkUrl != null) {
					htmlWriter.write("<a href=\"");
					htmlWriter.write(Util.quoteXMLText(linkUrl));
					htmlWriter.write("\">");
				}
				if (displayUrl != null) {
					htmlWriter.write("<img src=\"");
					htmlWriter.write(Util.quoteXMLText(displayUrl));
					htmlWriter.write("\" style=\"max-width:100%\">");
				} else {
					htmlWriter.write(Util.quoteXMLText(lmi.getDisplayText()));
				}
				if (linkUrl != null) {
					htmlWriter.write("</a>");
				}
				htmlWriter.write("</div>");
				htmlWriter.write("</div>");
			}
        }
        // These close the column div and the row div opened at the top of the method.
        htmlWriter.write("</div>");
        htmlWriter.write("</div>");
    }
//end writeDecipherChatMessage    
    
    private static DateFormat _getFileReferenceDateFormatter = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
    /**
     * Shortcut for the temp case: generateNonTempHTML is false, so the null htmlTempFile is never
     * read.
     */
    private static File getFileReference(MBDB.Record r, String nameLabel, File backupFolder, Keybag keybag,
        long datelong) throws IOException {
        //Use null for htmlTempFile, so that a temp file will be created.
        return getFileReference(r, nameLabel, backupFolder, false, null, keybag, datelong);
    }
    
    /**
     * Finds the record's file in the backup, returning null if it is absent, and returns a file to
     * link. For saved HTML it decrypts into a new name beside the HTML; otherwise it decrypts into
     * a temp file when the record has a key or needs renaming, and else returns the backup file
     * itself.
     */
    private static File getFileReference(MBDB.Record r, String nameLabel, File backupFolder, boolean generateNonTempHTML,
    									 File htmlTempFile, Keybag keybag, long datelong) throws IOException {
        
		File originalFile = Util.findRecordInBackup(backupFolder, r);
        if (originalFile == null) {
            return null;
        }
        File retVal;
        boolean needsCopy = false;
        // Base name and extension come from the record's path, not from the file name inside the
        // backup folder.
        String saveFileBaseName = FilenameUtils.getBaseName(r.path);
        String saveFileExtension = FilenameUtils.getExtension(r.path);
        //Save pic files with a jpeg extension
        if (saveFileExtension.equals("pic")) {
        	// A .pic file is written out as .jpeg, so a copy is needed even when the record is
        	// unencrypted.
        	saveFileExtension = "jpeg";
        	needsCopy = true;
        }
        
        if (generateNonTempHTML) {
        	//If user wants photo dates, name the file by date
	        File saveDir = htmlTempFile.getParentFile();
	        // With the bbPhotoDates preference the name is the message time as yyyy-MM-dd-HHmmss,
	        // a dash, the sender label and the extension, for example that stamp followed by
	        // -L.jpeg for label L.
	        if (Preferences.getBooleanPreferenceItem("bbPhotoDates", false)) {
        		StringBuilder saveFileNameSB = new StringBuilder(100);
	        	String dateName = _getFileReferenceDateFormatter.format(new Date(PDB.normalizedTimestamp(datelong)*1000));
	        	saveFileNameSB.append(dateName);
	        	saveFileNameSB.append("-");
	        	saveFileNameSB.append(nameLabel);
	        	saveFileNameSB.append(FilenameUtils.EXTENSION_SEPARATOR_STR);
	        	saveFileNameSB.append(saveFileExtension);
	        	
	        	// cap the file name length
	        	if (saveFileNameSB.length() > 240) { 
	        		// The 240-character cap applies to the whole name, extension included.
	        		saveFileNameSB.setLength(240);
	        	}
	            retVal = new File(saveDir, saveFileNameSB.toString());
	            
	            if (retVal.exists() ) {
	        		// When the dated name exists the retries drop the label: the stamp followed by
	        		// (1).jpeg, then (2) and so on, until a free name is found.
	        		int i = 0;
	        		do {
	        			i++;
	        			saveFileNameSB = new StringBuilder(100);
	        			saveFileNameSB.append(dateName);
	                	saveFileNameSB.append(" (" + i);
	                	saveFileNameSB.append(").");
	                	saveFileNameSB.append(saveFileExtension);
	        			retVal = new File(saveDir, saveFileNameSB.toString());
	        		}while(retVal.exists());
	        	}
	        } else {
		        // This name uses the attachment's own base name. A name already taken, such as by
		        // an earlier attachment with the same name, retries as "name (1).ext" and so on.
		        StringBuilder saveFileNameSB = new StringBuilder(100);
		        // Example: photo.jpeg taken gives photo (1).jpeg, then photo (2).jpeg.
		        saveFileNameSB.append(saveFileBaseName);
		        saveFileNameSB.append(FilenameUtils.EXTENSION_SEPARATOR_STR);
		        saveFileNameSB.append(saveFileExtension);
		        retVal = new File(saveDir, saveFileNameSB.toString());
		        for (int i = 1; retVal.exists(); i++) {
		        	retVal = new File(saveDir, saveFileBaseName + " (" + i + ")" + FilenameUtils.EXTENSION_SEPARATOR_STR + saveFileExtension);
		        }
	        }
	        
	        try {
				// A BadPaddingException is swallowed, printed only when Main.DEBUG is set, and
				// retVal is returned either way.
				EncryptionReader.decryptFile(originalFile, r, keybag, retVal);
			} catch(BadPaddingException bpe) {
				if (Main.DEBUG) {
					System.out.println("Decryption error on individual file");
					bpe.printStackTrace();
				}
			}
        } else {
        	if ((r.hasEncryptionKey()) || (needsCopy)) {
        		// The temp file keeps the saved extension, such as .jpeg for a .pic record, and is
        		// deleted at exit.
        		retVal = File.createTempFile("tmp", FilenameUtils.EXTENSION_SEPARATOR_STR+saveFileExtension);
        		retVal.deleteOnExit();
        		try {
    				EncryptionReader.decryptFile(originalFile, r, keybag, retVal);
    			} catch(BadPaddingException bpe) {
    				if (Main.DEBUG) {
    					System.out.println("Decryption error on individual file");
    					bpe.printStackTrace();
    				}
    			}
        	} else {
        		// Unencrypted records that need no renaming are linked in place in the backup
        		// folder, with no copy.
        		retVal = originalFile;
        	}
        }
        return retVal;
    }
    
    
    //map from fileName in resource to local temp files
    private static final TreeMap<String, String> _tempedResources = new TreeMap<String, String>();
    
    /**
     * Writes a bundled resource to disk. For saved HTML it is copied into the HTML file's folder
     * under its own file name, or reused if already there; otherwise it goes to a temp .png whose
     * path is cached in _tempedResources, so each resource is extracted once per run.
     */
    private static File getFileReference(String resourcePath, boolean generateNonTempHTML, File htmlTempFile) throws IOException {
    	if (generateNonTempHTML) {
    		File resourceFile = new File(htmlTempFile.getParentFile(), FilenameUtils.getName(resourcePath));
    		
    		if (!resourceFile.exists()) {
	            InputStream from = Util.class.getResourceAsStream(resourcePath);
	            FileOutputStream to = new FileOutputStream(resourceFile);
	            try {
					PDB.copyFileStreams(from, to);
				} catch(BadPaddingException bpe) {
					//should never have a bad padding exception as no encryption is used when reading from the jar
					throw new RuntimeException(bpe);
				}
	            IOUtils.closeQuietly(from);
	            IOUtils.closeQuietly(to);
    		}
    		
    		return resourceFile;
    	} else {
    		String tempPath = _tempedResources.get(resourcePath);
    		if (tempPath == null) {
	            File tempFile = File.createTempFile("default_attch", ".png");
	            tempFile.deleteOnExit();
	            tempPath = tempFile.getAbsolutePath();
	            InputStream from = Util.class.getResourceAsStream(resourcePath);
	            FileOutputStream to = new FileOutputStream(tempFile);
	            try {
					PDB.copyFileStreams(from, to);
				} catch(BadPaddingException bpe) {
					//should never have a bad padding exception as no encryption is used when reading from the jar
					throw new RuntimeException(bpe);
				}
	            IOUtils.closeQuietly(from);
	            IOUtils.closeQuietly(to);
	            
	            // Later calls for the same resourcePath reuse this temp file without copying
	            // again.
	            _tempedResources.put(resourcePath, tempPath);
    		}
            return new File(tempPath);
    	}
    }
    
    /**
     * Temp-only shortcut; the null htmlTempFile is never read when generateNonTempHTML is false.
     */
    private static File getFileReference(String resourcePath) throws IOException {
    	return getFileReference(resourcePath, false, null);
    }
    
    
    
    
    /********************** Export types ***********************************/
    
    // save option constants
    public enum DCSaveType implements DCSaveOption {
    	HTML(), PDF(), CSV(), PDF_DAILY_SUMMARY(), PDF_MONTHLY_SUMMARY();
    	
    	/**
    	 * The three PDF types share .pdf; the default branch is reached only by a constant that
    	 * has no case here.
    	 */
    	public String getExtension() {
    		switch (this) {
    			case PDF:
    			case PDF_DAILY_SUMMARY:
    			case PDF_MONTHLY_SUMMARY: return ".pdf";
    			case CSV: return ".csv";
    			case HTML: return ".html";
    			default: throw new RuntimeException("No extension for: " + this);
    		}
    	}
    }
    
    //Implemented by different writers used to export different output formats
    interface DecipherChatWriter {
    	/**
    	 * The PDF writer calls this itself to start a new section; the CSV and tally writers write
    	 * nothing.
    	 */
    	public void writeDecipherChatMonthSplit() throws IOException;
    	/**
    	 * from and to are the name (id) strings for the local user and the contact; CSV ignores
    	 * them.
    	 */
    	public void writeDecipherChatParticipants(String from, String to) throws IOException;
		/**
		 * Writes a non-message event at its time; only the PDF writer and the HTML method produce
		 * output for it.
		 */
		public void writeDecipherChatEventLabel(DateFormat shortFormatter, long datelong, String label) throws IOException;
		/**
		 * One call per message; groupChatSender matters only when fromMe is false, and myName and
		 * myContactID only when it is true.
		 */
		public void writeDecipherChatMessage(DateFormat shortFormatter, long datelong,
                boolean fromMe, String groupChatSender, String myName, String myContactID, String optionalMessageStatus,
                String text, ArrayList<MediaItem> mediaItems, List<LinkedMediaItem> linkedMediaItems,
                File backupFolder, Keybag keybag) throws IOException;
    }
    
    /**
     * Uses -1 for both bounds.
     */
    public void setSaveParameters(DCSaveType type) {
    	setSaveParameters(type, -1, -1);
    }
    
    /**
     * This class only stores the range in the protected fields; only the type is read here, by the
     * save methods.
     */
    public void setSaveParameters(DCSaveType type, long start, long end) {
    	_currentSaveType = type;
    	_dateRangeStart = start;
    	_dateRangeEnd = end;
    }
    
    // converts milliseconds since 1970 to seconds since 2001
    protected final void setSaveParametersInAppleSeconds(DCSaveType type, long start, long end) {
    	// Example: start = 5,000,000 ms becomes 5,000 s minus PDB.APPLE_EPOCH_OFFSET. Values of 0
    	// or less, such as the -1 default, are copied unchanged instead of converted.
    	_currentSaveType = type;
    	if (start > 0) { 
    		_dateRangeStart = (start/1000 - PDB.APPLE_EPOCH_OFFSET); 
    	} else { 
    		_dateRangeStart = start; 
    	}
    	
    	if (end > 0) { 
    		_dateRangeEnd = (end/1000 - PDB.APPLE_EPOCH_OFFSET); 
    	} else { 
    		_dateRangeEnd = end; 
    	}
    }
    
    /**
     * Set by setSaveParameters, null until then, and reset to HTML after each successful
     * doCustomSave.
     */
    protected DCSaveType _currentSaveType;
    protected long _dateRangeStart;
    protected long _dateRangeEnd;
    
    /**
     * Returns the app-specific word used in default save names
     */
    public abstract String getDefaultSaveNameApp();
    
    @Override
    public final String getDefaultSaveName() {
    	// Example with displayName N and app word W: PDF gives N W.pdf, a daily summary N W
    	// Daily.pdf, and HTML plain N W with no extension.
    	switch (_currentSaveType) {
    		case PDF:
    		case CSV: return displayName + " " + getDefaultSaveNameApp() + _currentSaveType.getExtension();
    		case PDF_DAILY_SUMMARY: return displayName + " " + getDefaultSaveNameApp() + " Daily" + _currentSaveType.getExtension();
    		case PDF_MONTHLY_SUMMARY: return displayName + " " + getDefaultSaveNameApp() + " Monthly" + _currentSaveType.getExtension();
    		case HTML: return displayName + " " + getDefaultSaveNameApp();
    		default: throw new RuntimeException("No default save name for: " + this);
    	}
    }
    
    /**
     * Builds a target name for saving many conversations into one folder and accepts only PDF, CSV
     * and HTML. The contact id is part of the name, so conversations with the same display name
     * get different files.
     */
    public final File getSaveAllFilename(String newLocation) {
    	String extension;
    	switch (_currentSaveType) {
    		case PDF:
    		case CSV: extension = _currentSaveType.getExtension(); break;
    		
    		case HTML: extension = ""; break;
    		default: throw new RuntimeException("Not expecting to save all " + _currentSaveType);
    	}
    	
    	String fileName = Splitter.sanitizeForFileName(displayName + " " + getDefaultSaveNameApp() + " " + contactID);
    	
    	File dir = new File(newLocation);
		
		File retVal = new File(dir,fileName+extension);
		
		//Skip files that were already saved, if the user chose that
		if (Preferences.getBooleanPreferenceItem("bbSkipSaved", false)) {
			if (retVal.exists()) {
				return null;
			}
		}
        // Example: if N W 123.csv exists, N W 123-2.csv is tried, then -3, until a free name turns
        // up; numbering starts at 2.
        int i = 2;
		
		while (retVal.exists()) {
			retVal = new File(dir,fileName+"-"+i+extension);
			i++;
		}
		
		return retVal;
    }
    
    @Override
    public boolean doCustomSave(String newLocation, Keybag kb, boolean isDemoMode, File sourceFolder, String sourceFilename) {
        return doCustomSave(new File(newLocation), kb, isDemoMode, sourceFolder, sourceFilename);
    }
    
    /**
     * Resolves the target, runs the generator for _currentSaveType, records the result for
     * getCustomSaveOpenLocation and resets the type to HTML. Returns false only on
     * SQLiteException; any other failure is rethrown unchecked.
     */
    public boolean doCustomSave(File dir, Keybag kb, boolean isDemoMode, File sourceFolder, String sourceFilename) {
		File newIndex;
		try {
			String extension = _currentSaveType.getExtension(); 
	    	switch(_currentSaveType) {
				case PDF:
				case PDF_DAILY_SUMMARY:
				case PDF_MONTHLY_SUMMARY:
				case CSV: newIndex = dir; /*for these types dir is the target file*/ break;
				
				case HTML: {
					// HTML saves go into dir, which is created first; attachments are copied
					// beside the page there.
					if (dir.exists() == false) {
						dir.mkdirs();
					}
					String fileName = Splitter.sanitizeForFileName(displayName);
					
					newIndex = new File(dir,fileName+extension);
					// Example: if N.html exists the next tries are N2.html, N3.html; unlike
					// getSaveAllFilename there is no dash.
					int i = 2;
					while (newIndex.exists()) {
						newIndex = new File(dir,fileName+i+extension);
						i++;
					}
					break;
				}
				default: throw new RuntimeException("doCustomSave unexpected type: " + _currentSaveType);
			}
	    	
	    	// Cleared first so a failed save leaves getCustomSaveOpenLocation on its default
	    	// location.
	    	lastSaveIndex = null;

	    	switch (_currentSaveType) {
	    		case PDF: {
	    			generatePDF(newIndex, kb, isDemoMode, sourceFolder, sourceFilename);
                    break;
	    		}
	    		case PDF_DAILY_SUMMARY:
                case PDF_MONTHLY_SUMMARY: {
	    			generatePDFCountSummary(newIndex, kb, isDemoMode, sourceFolder, sourceFilename, _currentSaveType);
                    break;
	    		}
                case CSV: {
	        		generateCSV(newIndex, kb, isDemoMode, sourceFolder, sourceFilename);
                    break;
	    		}
                case HTML: {
	        		generateHTML(newIndex, true, kb, isDemoMode, sourceFolder, sourceFilename);
                    break;
	    		}
	    		default:
                    throw new RuntimeException("Need to write save for: " + _currentSaveType);
	    	}
	    	lastSaveIndex = newIndex.getAbsolutePath();
	        // The type goes back to HTML, so a later save made without setSaveParameters produces
	        // HTML.
	        setSaveParameters(DCSaveType.HTML);
	        return true;
		} catch (SQLiteException errorReadingDB) {
			return false;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}
    
    @Override
    public String getCustomSaveMessage(String newLocation) {
        return "Conversation and attachments saved to "+newLocation+". We’ll open your saved messages file for you now.";
    }
    
    @Override
    public String getCustomSaveOpenLocation(String defaultLocation) {
    	// Falls back to the given location when the last doCustomSave did not finish.
    	if (lastSaveIndex == null) { return defaultLocation; }
    	return lastSaveIndex;
	}
    // set by doCustomSave; the saved file is opened after saving
    private String lastSaveIndex;
    
    
    // Drops everything from the '@' on in a WhatsApp address
    protected static String trimWhatsAppAddress(String id) {
    	// Only an '@' after the first character cuts: 123@s gives 123, while @s and ids with no
    	// '@' come back unchanged; null stays null.
    	if (id != null) {
			int atIndex = id.indexOf("@");
			if (atIndex > 0) {
				id = id.substring(0, atIndex);
			}
		}
    	return id;
	}
    
    // Feeds the conversation's messages to the given writer
    public abstract void generateExport(DecipherChatWriter dw, Keybag kb,
			boolean isDemoMode, File sourceFolder) throws Exception;
	
    //Writes a Decipher Chat conversation as XML for a PDF
    class DecipherChatPDFWriter implements DecipherChatWriter {
		
    	/**
    	 * _month is -1 until the first message; _messagesInMonth counts messages since the last
    	 * section split.
    	 */
    	private Writer _writer;
    	private Calendar _c = Calendar.getInstance(Locale.getDefault());
    	private long _messagesInMonth = 0;
    	private int _month = -1;
    	
    	public DecipherChatPDFWriter(Writer w) {
    		_writer = w;
    	}
    	
		@Override
		public void writeDecipherChatMonthSplit() throws IOException {
			// A split closes the current monthsplit element and opens another, relying on
			// generatePDF having opened the first one.
			writeDecipherChatXMLMonthSplit(_writer);
		}
    	
		@Override
		public void writeDecipherChatParticipants(String self, String party) throws IOException {
			writeDecipherChatXMLParticipants(_writer, self, party);
		}
    	
		@Override
		public void writeDecipherChatEventLabel(DateFormat formatter, long datelong, String label) throws IOException {
			writeDecipherChatXMLEventLabel(_writer, formatter, datelong, label);
		}
		
		@Override
		public void writeDecipherChatMessage(DateFormat shortFormatter, long datelong, boolean fromMe,
                							 String groupChatSender, String myName, String myContactID, 
                							 String optionalMessageStatus, String text, 
                							 ArrayList<MediaItem> mediaItems, 
                							 List<LinkedMediaItem> linkedMediaItems, File backupFolder, Keybag keyBagID) throws IOException {
			writeDecipherChatXMLMessage(_writer, shortFormatter, datelong, fromMe, 
										groupChatSender, myName, myContactID, 
                 						optionalMessageStatus, text, 
                 						mediaItems, linkedMediaItems, backupFolder, keyBagID);

		}
		
        public void writeDecipherChatXMLMonthSplit(Writer xmlWriter) throws IOException {
                                                                xmlWriter.write("</monthsplit>");
                                                                xmlWriter.write("<monthsplit>");
        }
        
        /**
         * Each side is written only when non-null, inside one participants element.
         */
        public void writeDecipherChatXMLParticipants(Writer xmlWriter, String meString, String partyString) throws IOException {
                xmlWriter.write("<participants>");
                if (meString != null) {
                        xmlWriter.write("<from>");
                        xmlWriter.write(Util.quoteXMLText(meString));
                        xmlWriter.write("</from>");
                }
                if (partyString != null) {
                        xmlWriter.write("<to>");
                        xmlWriter.write(Util.quoteXMLText(partyString));
                        xmlWriter.write("</to>");
                }
                xmlWriter.write("</participants>");
        }
        
        public void writeDecipherChatXMLEventLabel (Writer xmlWriter, DateFormat shortFormatter, long datelong, String label) throws IOException {
                // Events become message elements with a time and a dcevent in place of sender and
                // contents, and they are not added to the totals.
                xmlWriter.write("<message>");
                String theDate = Util.quoteXMLText(shortFormatter.format(new Date(PDB.normalizedTimestamp(datelong)*1000)));
                //no sent label
                xmlWriter.write("<datetime>");
                xmlWriter.write(theDate);
                xmlWriter.write("</datetime>");
                xmlWriter.write("<dcevent>"); //custom element for Decipher Chat embedded in iChat XSL
                xmlWriter.write(Util.quoteXMLText(label));
                xmlWriter.write("</dcevent>");
    			xmlWriter.write("</message>");
        }
        /**
         * Turns one message into a message element holding display date, raw millisecond time,
         * direction, sender label, status, attachments, linked items and text, in that order,
         * after starting a new section if the split rule fires.
         */
        public void writeDecipherChatXMLMessage(Writer xmlWriter, DateFormat shortFormatter, long datelong,
                boolean fromMe, String groupChatSender, String myName, String myContactID, String optionalMessageStatus,
                String text, ArrayList<MediaItem> mediaItems, List<LinkedMediaItem> linkedMediaItems,
                File backupFolder, Keybag keyBagID) throws IOException {
        	long milliseconds = PDB.normalizedTimestamp(datelong)*1000;
                
                // start a new section after 400 messages, or at a month change after 100
                Date messageDate = new Date(milliseconds);
                _c.setTime(messageDate);
                // Only Calendar.MONTH is compared, so the same month of another year does not
                // count as a change.
                int possiblyNewMonth = _c.get(Calendar.MONTH);
                if (_month < 0) {
                        _month = possiblyNewMonth;
                } else {
                        // Example: after 150 January messages, a February message splits and the
                        // count restarts at 1. After only 50, February messages stay in the
                        // section and _month stays January until the count passes 100; the next
                        // non-January message then splits.
                        if ((_messagesInMonth > 400) || ((_month != possiblyNewMonth) && (_messagesInMonth > 100))) {
                                writeDecipherChatMonthSplit();
                                _month = possiblyNewMonth;
                                _messagesInMonth = 0;
                        }
                }
                _messagesInMonth++;
            
                xmlWriter.write("<message>");
                // Adds to the enclosing summary's total, which generatePDF writes and then zeroes.
                DecipherChatSummary.this._totalMessages++;
                String theDate = Util.quoteXMLText(shortFormatter.format(messageDate));
                xmlWriter.write("<datetime>");
                xmlWriter.write(theDate);
                xmlWriter.write("</datetime>");
                xmlWriter.write("<rawdate>"); //raw timestamp for the XSL
                // rawdate carries the millisecond time beside the formatted datetime.
                xmlWriter.write(Long.toString(milliseconds));
                xmlWriter.write("</rawdate>");
                
                
                
    	/*XML WRITER SETS INCOMMING and OUTGOING*/
        //This puts the messages on the correct side and knows what color the text should be.
                if(fromMe) {
                        // An empty outgoing or incoming element marks the message direction for
                        // the stylesheet.
                        xmlWriter.write("<outgoing/>");
                } else {
                        xmlWriter.write("<incoming/>");
                }
                
                String nameForSavedMediaFile;
                xmlWriter.write("<msglabel>");
                // Sender labels follow the same rules as the HTML writer, but name and id go into
                // one escaped string.
                if (!fromMe && groupChatSender != null) {
                        xmlWriter.write("<senderlabel>");
                        if (shortContactID == null) {
                                xmlWriter.write(Util.quoteXMLText(groupChatSender));
                                nameForSavedMediaFile = groupChatSender;
                        } else {
                                xmlWriter.write(Util.quoteXMLText(groupChatSender + " (" + shortContactID + ")"));
                                nameForSavedMediaFile = groupChatSender + shortContactID;
                        }
                        xmlWriter.write("</senderlabel>"); /*end the senderlabel under msglabel*/
                        
                } else if (fromMe) {
                        xmlWriter.write("<senderlabel>");
                        xmlWriter.write(Util.quoteXMLText(myName + " (" + myContactID + ")"));
                        xmlWriter.write("</senderlabel>"); /*end the senderlabel under msglabel*/
                        
                        nameForSavedMediaFile = myName + myContactID;
                } else {
                        xmlWriter.write("<senderlabel>");
                        xmlWriter.write(Util.quoteXMLText(contactID));
                        xmlWriter.write("</senderlabel>"); /*end the senderlabel under msglabel*/
                        
                        nameForSavedMediaFile = contactID;
                }
                if (optionalMessageStatus != null) {
                        xmlWriter.write("<dcdeliverystatus>"); //custom element for Decipher Chat embedded in iChat XSL
                        xmlWriter.write(Util.quoteXMLText(optionalMessageStatus));
                        xmlWriter.write("</dcdeliverystatus>"); /*end the dcdeliverystatus under msglabel*/
                        
                }
                
                xmlWriter.write("</msglabel>"); /*end the msglabel*/
                
                
            
                xmlWriter.write("<contents>");
                if (mediaItems != null) {
                        nameForSavedMediaFile = Splitter.sanitizeForFileName(nameForSavedMediaFile);
                        
                        for (MediaItem mediaItem : mediaItems) { 
                                // Every media item counts toward the total, including items with
                                // no full record or no file in the backup.
                                _totalAttachments++;
                                if (mediaItem.fullRecord != null) {
                                        File toLink = null;
                                        
                                        if (mediaItem.fullRecord != null) {
                                                toLink = getFileReference(mediaItem.fullRecord, nameForSavedMediaFile, backupFolder, keyBagID, datelong);
                                        }
                                        
                                        if (toLink != null) {
                                                //write the XML for the media item and give it a link to the higher res version
                                                String extension = FilenameUtils.getExtension(mediaItem.fullRecord.path);
                                                File toShow;
                                                if (extension.equals("aac") || extension.equals("amr") || extension.equals("opus")) {
                                                        // Audio uses the bundled placeholder image,
                                                        // extracted to a temp file.
                                                        toShow = getFileReference("res/audio_eq_blue.png");
                                                } else if ((!mediaItem.useFullAsThumb) && (mediaItem.fullRecord != mediaItem.thumbRecord)) {
                                                        // Unlike the HTML path, the PDF always uses a
                                                        // separate thumbnail record when one exists, because
                                                        // its files are temp copies.
                                                        toShow = getFileReference(mediaItem.thumbRecord, nameForSavedMediaFile, backupFolder, keyBagID, datelong);
                                                } else {
                                                        toShow = toLink;
                                                }
                                                if (toShow == null) {
                                                        toShow = toLink;
                                                }
                                                xmlWriter.write("<atchpreview>");
                                                
                                                if (mediaItem.title != null) {
                                                        xmlWriter.write("<atchtitle>");
                                                        xmlWriter.write(Util.quoteXMLText(mediaItem.title));
                                                        xmlWriter.write("</atchtitle>"); /*attachment title*/
                                                }
                                                xmlWriter.write("<thumbpath>");
                                                // The preview path is written as a file URI of the
                                                // absolute path.
                                                URI baseURI = FileSystems.getDefault().getPath(toShow.getAbsolutePath()).toAbsolutePath().toUri();
                                                xmlWriter.write(Util.quoteXMLText(new String(baseURI.toString().getBytes("UTF-8"), "UTF-8")));
                                                xmlWriter.write("</thumbpath>");
                                                
                                                xmlWriter.write("<highres/></atchpreview>");
                                        } else {
                                                // A file missing from the backup is listed by its
                                                // file name and title, without a preview.
                                                xmlWriter.write("<atchfile>");
                                                xmlWriter.write(Util.quoteXMLText(FilenameUtils.getName(mediaItem.fullRecord.path)));
                                                if(mediaItem.title != null) {
                                                        xmlWriter.write("<atchtitle>");
                                                        xmlWriter.write(Util.quoteXMLText(mediaItem.title));
                                                        xmlWriter.write("</atchtitle>"); /*attachment title*/
                                                }
                                                xmlWriter.write("</atchfile>"); /*end the attach file*/
                                        }
                                }
                        }
                }
                if (linkedMediaItems != null) {
                        for (LinkedMediaItem lmi : linkedMediaItems) {
                                // Each linked item also counts as an attachment in the PDF total.
                                _totalAttachments++;
                                xmlWriter.write("<atchlink>");
                                
                                String displayUrl = lmi.getDisplayUrl();
                                if (displayUrl != null) {
                                        xmlWriter.write("<thumbpath>");
                                        xmlWriter.write(Util.quoteXMLText(displayUrl));
                                        xmlWriter.write("</thumbpath>"); /*end the thumbpath element */
                                        
                                }
                                
                                String linkUrl = lmi.getLinkUrl();
                                if (linkUrl != null) {
                                        xmlWriter.write("<desturl>");
                                        xmlWriter.write(Util.quoteXMLText(linkUrl));
                                        xmlWriter.write("</desturl>"); /*end of the desturl element*/
                                }
                                
                                xmlWriter.write("<atchtitle>");
                                xmlWriter.write(Util.quoteXMLText(lmi.getDisplayText()));
                                xmlWriter.write("</atchtitle>"); /*end of atchtitle*/
                                
                                xmlWriter.write("</atchlink>"); /*end of atchlink*/
                                
                        }
                }
                // The text comes after the attachments and links inside contents.
                if (text != null) {
                        xmlWriter.write("<msgtxt>");
                        xmlWriter.write(Util.quoteXMLText(text));
                        xmlWriter.write("</msgtxt>");
                }
                xmlWriter.write("</contents>");
                
    			xmlWriter.write("</message>");
        
                
        }
	}
    
    
    //Writes a Decipher Chat conversation as CSV
    class DecipherChatCSVWriter implements DecipherChatWriter {
		
    	private CSVPrinter _printer;
    	
    	/**
    	 * Writes the UTF-8 byte order mark as the file's first character, then the header row, so
    	 * it always comes before any message rows.
    	 */
    	public DecipherChatCSVWriter(Writer utf8Writer) throws IOException {
    		//Write the UTF8 Byte Order Mark
    		utf8Writer.write( '\ufeff' );
    		_printer = new CSVPrinter(utf8Writer, CSVFormat.DEFAULT);
    		
    		// Six columns; each message row supplies its values in this order.
    		_printer.printRecord("date",
			"incoming/outgoing",
			"sender",
			"message",
			"optional delivery status",
			"number attachments");
    	}
    	
		@Override
		public void writeDecipherChatMonthSplit() throws IOException {
			//do nothing for CSV
		}
    	
		@Override
		public void writeDecipherChatParticipants(String self, String party) throws IOException {
			//do nothing for CSV
		}
    	
		@Override
		public void writeDecipherChatEventLabel(DateFormat formatter, long datelong, String label) throws IOException {
			//do nothing for CSV
		}

		@Override
		public void writeDecipherChatMessage(DateFormat shortFormatter, long datelong, boolean fromMe,
                							 String groupChatSender, String myName, String myContactID, 
                							 String optionalMessageStatus, String text, 
                							 ArrayList<MediaItem> mediaItems, 
                							 List<LinkedMediaItem> linkedMediaItems, File backupFolder, Keybag keyBagID) throws IOException {
			
	        Date messageDate = new Date(PDB.normalizedTimestamp(datelong)*1000);
	        
	        String theDate = Util.quoteXMLText(shortFormatter.format(messageDate));
	        
            // The last column counts media items only, 0 when the list is null, so linked items
            // are left out.
            String inout = fromMe ? "outgoing" : "incoming";
            
            String senderLabel;
            // Sender labels follow the same rules as the PDF writer.
            if (!fromMe && groupChatSender != null) {
            	
            	if (shortContactID != null) {
	            	senderLabel = groupChatSender + " (" + shortContactID + ")"; 
	            } else {
	            	senderLabel = groupChatSender;
	            }
            } else if (fromMe) {
            	
            	senderLabel = myName + " (" + myContactID + ")"; 
            } else {
            	senderLabel = contactID; 
            }
			
            //Write comma separated values with the printer and add a new line
			_printer.printRecord(theDate, inout, senderLabel, text, optionalMessageStatus, 
            	(mediaItems==null) ? "0" : ""+mediaItems.size());
		}
	}
    
    //Writes a ChatTallyWriter's message tallies to a PDF
    class DecipherChatTallyWriter extends Splitter.MessageTally implements DecipherChatWriter {
    	/**
    	 * Target for the participants element only; the counts live in the inherited maps, which
    	 * generatePDFCountSummary reads back.
    	 */
    	private Writer _writer;
    	/**
    	 * Counts the messages seen by this writer, apart from the enclosing summary's own field of
    	 * the same name.
    	 */
    	int _totalMessages = 0;
    	
    	public int getTotalMessages() { return _totalMessages; }
    	
    	public DecipherChatTallyWriter(boolean trackDays, Writer w) {
    		
    		// Passes trackDays and true to Splitter.MessageTally; the _trackDays and _trackSenders
    		// flags read below are inherited from it.
    		super(trackDays, true);
    		_writer = w;
    	}
    	
		@Override
		public void writeDecipherChatMonthSplit() throws IOException {
			//do nothing for PDF
		}
		
		/**
		 * Writes the same participants XML as the PDF writer.
		 */
		@Override
		public void writeDecipherChatParticipants(String meString, String partyString) throws IOException {
			_writer.write("<participants>");
            if (meString != null) {
                    _writer.write("<from>");
                    _writer.write(Util.quoteXMLText(meString));
                    _writer.write("</from>");
            }
            if (partyString != null) {
                    _writer.write("<to>");
                    _writer.write(Util.quoteXMLText(partyString));
                    _writer.write("</to>");
            }
            _writer.write("</participants>");
		}
    	
		@Override
		public void writeDecipherChatEventLabel(DateFormat formatter, long datelong, String label) throws IOException {
			//do nothing for PDF
		}
		
		/**
		 * Adds one message to the inherited tallies: monthMap maps each month key to a sender
		 * dictionary, and, with day tracking, monthlyDayMap maps the month key to day keys with
		 * their own dictionaries. Each dictionary holds an All Contacts pair plus one pair per
		 * sender, each a message count and an attachment count.
		 */
		@Override
		public void writeDecipherChatMessage(DateFormat shortFormatter, long datelong,
                boolean fromMe, String groupChatSender, String myName, String myContactID, String optionalMessageStatus,
                String text, ArrayList<MediaItem> mediaItems, List<LinkedMediaItem> linkedMediaItems,
                File backupFolder, Keybag keybag) throws IOException {
            long milliseconds = PDB.normalizedTimestamp(datelong)*1000;
            Date messageDate = new Date(milliseconds);
            // Only media items count as attachments here; linked items add nothing.
            int attachmentCount = (mediaItems == null) ? 0 : mediaItems.size();
           
            /********** Add the message to the month and day tallies, by sender and attachment count *****************/
            synchronized(c) {
            	// The shared calendar c is locked for all key building, and clear() before set()
            	// zeroes the time fields. Example: a message on day 15 of a month at 14:22 gets
            	// the month key day 1 at 00:00 and the day key day 15 at 00:00.
            	c.clear();
            	c.setTime(messageDate);
            	int year = c.get(Calendar.YEAR);
            	int month = c.get(Calendar.MONTH);
            	int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
            	c.clear();
            	c.set(year, month, 1);
            	java.util.Date monthTallyKey = c.getTime();
                
                //** Get the dictionary from the map
                TreeMap<String, Pair<MutableInt, MutableInt>> monthCountsDict = monthMap.get(monthTallyKey);
                //*** Initialize the dictionary for the month's list of contact tallies if none already exists
                Pair<MutableInt, MutableInt> pairMonthCount;
                // A new month starts with a fresh dictionary seeded with its All Contacts pair.
                MutableInt currMonthMsgCount, currMonthAtchCount;
                //*** If the dictionary does not contain a key, need to initialize
                //** If it does contain it, need to get the current month count
                if (monthCountsDict == null) {
                	currMonthMsgCount = new MutableInt();
                	currMonthAtchCount = new MutableInt();
                	pairMonthCount = Pair.of(currMonthMsgCount, currMonthAtchCount);
                	monthCountsDict = new TreeMap<String, Pair<MutableInt, MutableInt>>();
                	monthCountsDict.put("All Contacts", pairMonthCount);
                	monthMap.put(monthTallyKey, monthCountsDict);
                } else {
                	pairMonthCount = monthCountsDict.get("All Contacts");
                	currMonthMsgCount = pairMonthCount.getLeft();
                	currMonthAtchCount = pairMonthCount.getRight();
                }
                
                // Each attachment raises both the month's attachment count and the inherited
                // _totalImages.
                currMonthMsgCount.increment();
                for (int i = 0; i < attachmentCount; i++) {
                	currMonthAtchCount.increment();//increase attachment count
                	_totalImages++;
                }
            	_totalMessages++;
            	
            	/********************Track the messages if track senders parameter is true******************/
            	String senderKey = null;
            	// Sender keys: group messages use groupChatSender (shortContactID), other incoming
            	// messages the short id alone, and mine myName (myContactID).
            	if (_trackSenders) {
            		if (!fromMe) {
            			if (groupChatSender != null) {
            				senderKey = groupChatSender + " (" + shortContactID + ")";
            			} else {
            				senderKey = shortContactID;
            			}
            		//sent by me
            		} else {
            			senderKey = myName + " (" + myContactID + ")";
            		}
            		//Update the dictionary for that sender by month
            		//Get the key-value-pair using the senderKey or initialize it to zero if this contact has not yet sent a message this month
            		pairMonthCount = monthCountsDict.get(senderKey);
            		// The first message from a sender in a month creates a zeroed pair, which is
            		// then incremented like an existing one.
            		if(pairMonthCount == null) {
            			currMonthMsgCount = new MutableInt();
            			currMonthAtchCount = new MutableInt();
            			pairMonthCount = Pair.of(currMonthMsgCount, currMonthAtchCount);
            			//Add the key-value pair to the dictionary for this month
            			monthCountsDict.put(senderKey, pairMonthCount);
            		} else {		
            			currMonthMsgCount = pairMonthCount.getLeft();
            			currMonthAtchCount = pairMonthCount.getRight();
            		}
            		//Increase the message and attachment counts for this sender
            		currMonthMsgCount.increment();
            		for (int i = 0; i < attachmentCount; i++) {currMonthAtchCount.increment();}
            	}
            	
        		
            	/****************   Track the days *******************************/
            	if (_trackDays) {
            		// Day maps are created per month on first use, so only days with messages get
            		// keys.
            		TreeMap<java.util.Date, TreeMap<String, Pair<MutableInt, MutableInt>>> dayMap = monthlyDayMap.get(monthTallyKey);
            		if(dayMap == null) {
            			dayMap = new TreeMap<java.util.Date, TreeMap<String, Pair<MutableInt, MutableInt>>>();
            			monthlyDayMap.put(monthTallyKey, dayMap);
            		}
            		
            		//Get the counts for this day
            		c.clear();
            		// The day key reuses the year and month from above with the message's own day
            		// of the month.
            		c.set(year, month, dayOfMonth);
            		java.util.Date dayTallyKey = c.getTime();
            		TreeMap<String, Pair<MutableInt, MutableInt>> dictOfCounts = dayMap.get(dayTallyKey);
            		Pair<MutableInt, MutableInt> pairOfCounts;
            		MutableInt msgCount;
            		MutableInt atchCount;
            		if (dictOfCounts == null) { 	
            			msgCount = new MutableInt();
            			atchCount = new MutableInt();
            			pairOfCounts = Pair.of(msgCount, atchCount);
            			dictOfCounts = new TreeMap<String, Pair<MutableInt, MutableInt>>();
                		dictOfCounts.put("All Contacts",pairOfCounts);
               			dayMap.put(dayTallyKey, dictOfCounts); 
            		} else {
            			pairOfCounts = dictOfCounts.get("All Contacts");
            			msgCount = pairOfCounts.getLeft();
            			atchCount = pairOfCounts.getRight();
            		}
            		//Increment the counts for the whole day
            		msgCount.increment();
            		// The day's All Contacts pair gets one count per message and one per media
            		// item.
            		for (int i = 0; i < attachmentCount; i++) {
            			atchCount.increment();
            		}
            		/************ Track each sender per day */
            		if (_trackSenders) {
            			//Increment the sender's count for this day or initialize it
                		pairOfCounts = dictOfCounts.get(senderKey);
            			// Reuses the senderKey built for the month tally, so month and day entries
            			// for a sender share one key.
            			MutableInt currDayMsgCount, currDayAtchCount;
                		if (pairOfCounts == null) { 	
                			currDayMsgCount = new MutableInt();
                			currDayAtchCount = new MutableInt();
                			pairOfCounts = Pair.of(currDayMsgCount, currDayAtchCount);
                			//start the sender map w/this contact's first message
                			dictOfCounts.put(senderKey,pairOfCounts);
                		} else {
                			currDayMsgCount = pairOfCounts.getLeft();
                			currDayAtchCount = pairOfCounts.getRight();
                		}
                		//Count this message for the sender
                		currDayMsgCount.increment(); 
            			for (int i = 0; i < attachmentCount; i++) {currDayAtchCount.increment();}
            		}	
            	}
            }
        }
	}
}
