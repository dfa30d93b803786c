/*
 * Specializes Splitter for voicemail backups. It chooses the toolbar buttons, adds a preference
 * that toggles MP3 conversion, and renders each PDBVM.VMMessage as an HTML block. Each block shows
 * the date, an optional deletion time, a link to the audio file, its duration and any transcript.
 * When an export folder is given, writeHTMLMessage copies the audio there and links it by relative
 * path; otherwise it links the original file through Util.internalUrl. The value
 * PDBVM.willConvertToMP3 reports drives three things: the menu's initial check state, the toggle's
 * new value and the loading text.
 */
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;

public class SplitterVM extends Splitter {
    public SplitterVM(Display display) {
        super(display);
    }

    @Override
    protected void setupToolbar(Shell shell, ToolBar bar) {
        setupExportButton(bar, false);
        this.addToolbarSortButton(bar);
        setupDeleteButton(bar);
        setupPrefrencesButton(bar);
        addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", bar, res);
        addToolbarSpace(bar, 8);
        addToolbarUpdateButton(bar, res);
    }

    @Override
    protected ArrayList<MenuItemDesc> programSpecificPrefs() {
        MenuItemDesc vmFormat = getVMFormatMenu();
        ArrayList<MenuItemDesc> retVal = new ArrayList<>();
        retVal.add(vmFormat);
        return retVal;
    }
    /**
     * Builds a checkable menu entry whose initial check state is the current willConvertToMP3
     * value. shouldBeEnabled is overridden so the entry stays enabled whatever backup or name rows
     * are selected.
     */
    public MenuItemDesc getVMFormatMenu(){
        SelectionAdapter toggleConvert = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Flips the current setting instead of reading the menu item's own state, stores
                // it under "mp3Convert", and mirrors it onto the item's check mark. For example,
                // when willConvertToMP3 is true, false is saved and the item is unchecked.
                boolean shouldConvert = !PDBVM.willConvertToMP3();
                Preferences.setPreferenceItem("mp3Convert",shouldConvert);
                MenuItem convertItem = (MenuItem) e.getSource();
                if(Main.DEBUG){
                    System.out.println(""+(convertItem.getStyle() & SWT.CHECK));
                }
                if(convertItem != null)
                    convertItem.setSelection(shouldConvert);
            }
        };
        return new MenuItemDesc("Convert audio to MP3", toggleConvert, null, PDBVM.willConvertToMP3()){
            @Override
            public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name){
                return true;
            }
        };
    }

    @Override
    protected String getExportContentsString() {
        return "Audio Files";
    }

    @Override
    protected String getExportAttachmentFolder() {
        return "AudioFiles";
    }

    @Override
    protected int trialMessageCount() {
        return 1;
    }

    /**
     * Returns true only when copying the audio file threw an IOException. In that case the link to
     * the intended copy is still written, so the rest of the HTML is unaffected.
     */
    @Override
    protected boolean writeHTMLMessage(PDB.Message m, Writer htmlWriter, String copyImagesPath, String copyImagesRelativePath, DateFormat formatter, DateFormat attachmentFormatter,String[] rawOtherContacts, String[] dids, String fromName, String deviceNameOnly, String allDeviceNumbers, HashMap<String,String> defaultThumbLocs) throws IOException {
        boolean hadIOErrors = false;
        PDBVM.VMMessage vmm = (PDBVM.VMMessage) m;
        htmlWriter.write("<div class='vm alert alert-info'>");
            String contactName = MessagesDict.lookupNameForContact(new String[]{m.device}, m.name, true);
            // A per-message contact name is shown only when the view spans several contacts, that
            // is when the list holds "All Contacts" or has more than one entry. A null list means
            // no label.
            boolean needsContactLabel = rawOtherContacts != null && (ArrayUtils.contains(rawOtherContacts, "All Contacts") || rawOtherContacts.length > 1);
            htmlWriter.write(StringEscapeUtils.escapeHtml4(formatter.format(m.date)) + "<br/>");
            // trashed_date is passed through PDB.normalizedTimestamp and multiplied by 1000L, so
            // the normalized value is treated as seconds and Date receives milliseconds; zero or
            // less means the message was not deleted.
            if(vmm.trashed_date > 0){
            	if(Main.DEBUG){
            	    System.out.println("message with "+contactName+" was deleted "+formatter.format(new Date(PDB.normalizedTimestamp(vmm.trashed_date)*1000L)));
            	}
                htmlWriter.write(StringEscapeUtils.escapeHtml4("Deleted "+formatter.format(new Date(PDB.normalizedTimestamp(vmm.trashed_date)*1000L))) + "<br/>");
            }
            // getAudio can yield null or a path that does not exist on disk. Both fall through to
            // the "not found" branch, which still prints the duration.
            String vmPath = vmm.getAudio(contactName);
            if(vmPath != null && new File(vmPath).exists()){
                if(needsContactLabel){
                    htmlWriter.write(StringEscapeUtils.escapeHtml4(contactName));
                }
                if(copyImagesPath != null){
                    File audioFile = new File(vmPath);
                    // The name joins the contact name with the message date formatted by
                    // attachmentFormatter, is sanitized, and keeps the source file's extension.
                    // Two messages from one contact with the same formatted date therefore map to
                    // the same file name.
                    String copyAudioName =  contactName + attachmentFormatter.format(m.date);
                    copyAudioName = sanitizeForFileName(copyAudioName)+BackupLoader.getExtension(audioFile);
                    File copyAudioFile = new File(copyImagesPath+File.separator+copyAudioName);
                    try {
                        PDB.copyFile(audioFile, copyAudioFile);
                    } catch (IOException ioe) {
                        hadIOErrors = true;
                    }
                    String relativeVMPath = copyImagesRelativePath+File.separator+copyAudioName;
                    htmlWriter.write("<a href=\""+relativeVMPath+"\" style=\"text-decoration:underline\">");
                }else{
                    htmlWriter.write("<a href=\""+Util.internalUrl(vmPath)+"\" style=\"text-decoration:underline\">");
                }
                htmlWriter.write("Click to Open</a><br/>");
                // Splits the duration in seconds into minutes and remaining seconds. For 125
                // seconds, toMinutes gives 2, 2 minutes is 120 seconds, and 5 is left, shown as "2
                // Minutes, 05 Seconds".
                htmlWriter.write(String.format("%d Minutes, %02d Seconds", 
                TimeUnit.SECONDS.toMinutes(vmm.duration),
                vmm.duration - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(vmm.duration))));
                // The transcript is written only when it is non-empty, and it is HTML-escaped
                // because it is free text from the message.
                if(vmm.message!=null && vmm.message.length() > 0){
                    htmlWriter.write("<p class='msg-txt vm-transcript text-left'>");
                    htmlWriter.write(StringEscapeUtils.escapeHtml4(vmm.message));
                    htmlWriter.write("</p>");
                }
            }else{
                htmlWriter.write("Voicemail File Not Found");
                htmlWriter.write(String.format("%d Minutes, %02d Seconds", 
                    TimeUnit.SECONDS.toMinutes(vmm.duration),
                    vmm.duration - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(vmm.duration))));
            }
	    // The clearing div that follows keeps later floated content from wrapping beside this
	    // block.
	    htmlWriter.write("</div>");
        htmlWriter.write("<div style=\"clear:both;\"></div>");
        return hadIOErrors;
    }

    @Override
    protected void writeHTMLConvoHeader(Writer htmlWriter, String fromString, String[] rawOtherContacts, String[] dids) throws IOException {
        // The header is a fixed prefix followed by the names getNames builds from dids and
        // rawOtherContacts, written as returned.
        htmlWriter.write("<div class='header'> Voicemails from ");
        htmlWriter.write(getNames(dids, rawOtherContacts, true));
        htmlWriter.write("</div>");
    }

    @Override
    protected String getRecipientLoadingText(){
        // The loading text follows the MP3 setting and mentions conversion only when it is on.
        if(!PDBVM.willConvertToMP3())
            return "Formatting voicemail log...";
        return "Converting new messages to MP3...";
    }

    @Override
    protected void createBubbleImages(File htmlRetFile, String bubbleSrcName, String bubbleDestName, boolean forSave) {
    }

}
