/*
 * The main window of the messages program, plus static helpers that export code uses. The
 * constructor lays out the toolbar, device table, conversation table and inherited browser in a
 * three-column grid. updateWithPDB and updateWithDeviceInfo must supply the MessagesDict and the
 * backup filter before refreshAllFromPDB and runImports use them. Choosing a device fills the
 * conversation list from MessagesDict; choosing conversations renders them on a worker thread into
 * a temporary HTML file that the browser then loads. Worker threads reach widgets only through
 * updateText, the progress-bar helpers and inMainThread2. Viewing and exporting both go through
 * writeConversation, which writes HTML, with attachments copied when saving, or export XML that
 * ichat.xsl and FOP turn into a PDF.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.fop.events.EventListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.xml.sax.SAXException;

/**
 * The text-message window: the devices of the store, the chosen device's conversations and the
 * chosen conversation as a page in the browser, under a toolbar to export, sort and delete
 * conversations, set preferences, get help and check for updates. Also the static helpers for writing export
 * files: the UTF-8 writer, file-name cleaning and the XML to PDF step through the ichat.xsl
 * stylesheet and FOP.
 */
public class Splitter extends BrowserUI implements SplitterI {
	/** The devices, each row's data its did, and last the row that loads new backups. */
	public Table myBackupsList;
	/** The conversations of the chosen device, each row's data its address. */
	protected Table myContactsList;
	/** The dids in the order of myBackupsList, then "ADD_DEVICE". */
	public ArrayList<String> sortedDevices = new ArrayList<String>();
	/** Each device's "name", "type" (model id) and "udid", by did. */
	public HashMap<String, HashMap<String, String>> deviceInfoTable = new HashMap<String, HashMap<String, String>>();
	/**
	 * Worker threads change it only through updateText, which posts the change to the UI thread.
	 */
	protected Label statusLabel;
	protected ProgressBar progressBar;
	/**
	 * Set by updateWithPDB; it must be in place before a device is chosen, since deviceSelected
	 * and writeConversation read it.
	 */
	private MessagesDict messagesDict;
	/**
	 * Set by updateWithDeviceInfo, and handed to BackupLoader.loadBackups each time runImports
	 * runs.
	 */
	private BackupFileFilter myFilter;
	/** The window's strings. */
	protected ResourceBundle res = Resources.getLocalizedStringsBundle();
	/** The buttons above the lists; a button that opens a menu keeps it as its data. */
	protected ToolBar myToolBar;
	/** Values of the sort preferences (CONVO_SORT_METHOD, MESSAGE_SORT_METHOD). */
	public static final int SORT_NEWEST_FIRST = 0, SORT_OLDEST_FIRST = 1;

	/**
	 * The window: devices, the chosen device's conversations, and the chosen conversation in the
	 * browser, with a status line and progress bar below.
	 */
	public Splitter(Display display) {
		super(display);
		// Three columns: devices, conversations and the browser. The toolbar spans all three, and
		// the status line spans the first two.
		myShell.setLayout(new GridLayout(3, false));
		myToolBar = new ToolBar(myShell, SWT.FLAT | SWT.RIGHT);
		myToolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		// The toolbar is created after the inherited browser, so it is moved to the front of the
		// shell's children to take the grid's first row.
		myToolBar.moveAbove(null);
		setupToolbar(myShell, myToolBar);
		myBackupsList = makeList("Devices", SWT.SINGLE, 220);
		myContactsList = makeList("Conversations", SWT.MULTI, 260);
		// The browser is moved right after the conversation list, so it lands in the third column
		// of the same row.
		myBrowser.moveBelow(myContactsList);
		myBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		statusLabel = new Label(myShell, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		progressBar = new ProgressBar(myShell, SWT.HORIZONTAL);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// the filtered backup of a phone on USB (messages, or voicemail in SplitterVM)
		addBackupMenu(myShell);
		myBackupsList.addListener(SWT.Selection, e -> deviceSelected());
		myContactsList.addListener(SWT.Selection, e -> showConversation());
		// The "Add a device" row has no deviceInfoTable entry, so renaming does nothing for it or
		// when nothing is chosen.
		addMenuItem(myBackupsList, "Rename Device...", () -> {
			String did = getSelectedDevice();
			if (deviceInfoTable.containsKey(did)) {
				String name = Main.askText(myShell, "Rename Device", "New name of the device:", deviceInfoTable.get(did).get("name"), SWT.NONE);
				if (name != null && name.trim().length() > 0) {
					renameDevice(did, name.trim());
				}
			}
		});
		addMenuItem(myContactsList, "Rename Contact...", () -> {
			TableItem[] chosen = myContactsList.getSelection();
			String other = chosen.length == 1 ? (String) chosen[0].getData() : null;
			// Renaming needs exactly one conversation that is neither "All Contacts" nor a group,
			// whose address joins several members.
			if (other != null && !other.equals(MessagesDict.THE_ALL_CONTACT) && !isGroupConvo(other)) {
				String name = Main.askText(myShell, "Rename Contact", "Name of " + other + ":", chosen[0].getText(), SWT.NONE);
				if (name != null && name.trim().length() > 0) {
					renameContact(getSelectedDevice(), other, name.trim());
				}
			}
		});
		// the searches, and the deleted messages of the chosen phone (text messages only)
		if (Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE) {
			// The existing menu bar set by addBackupMenu is reused, so Search sits beside Backup
			// instead of replacing it.
			Menu searchBar = myShell.getMenuBar() != null ? myShell.getMenuBar() : new Menu(myShell, SWT.BAR);
			MenuItem searchMenu = new MenuItem(searchBar, SWT.CASCADE);
			searchMenu.setText("Search");
			searchMenu.setMenu(new Menu(myShell, SWT.DROP_DOWN));
			addSearchMenuItem(searchMenu.getMenu(), "Search Messages...", () -> presentSearchUI(new DialogSearchUI(this, null, display, null)));
			// presentSearchUI returns the search it was given, so the photo search starts as soon
			// as its window is open.
			addSearchMenuItem(searchMenu.getMenu(), "Photo Search...", () -> presentSearchUI(new ImageSearch(this, null)).triggerSearch());
			addSearchMenuItem(searchMenu.getMenu(), "Recover Deleted Messages...", () -> {
				String did = getSelectedDevice();
				if (deviceInfoTable.containsKey(did)) {
					try {
						// Deleted-message recovery is keyed by the device's udid. An IOException
						// only shows on the status line.
						DeletedMessageRecovery.present(myShell, did, getUDID(did));
					} catch (IOException e) {
						updateText(statusLabel, "Could not recover the deleted messages: " + e);
					}
				}
			});
			myShell.setMenuBar(searchBar);
		}
	}

	private static void addSearchMenuItem(Menu menu, String label, Runnable action) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(label);
		item.addListener(SWT.Selection, e -> action.run());
	}

	/**
	 * The column is 8 pixels narrower than the width hint; with 220 the column is 212.
	 */
	private Table makeList(String title, int style, int width) {
		Table table = new Table(myShell, SWT.BORDER | SWT.FULL_SELECTION | style);
		table.setHeaderVisible(true);
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText(title);
		column.setWidth(width - 8);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
		data.widthHint = width;
		table.setLayoutData(data);
		return table;
	}

	/**
	 * A table holds one context menu, so a second call for the same table replaces the first menu.
	 */
	private static void addMenuItem(Table table, String label, Runnable action) {
		Menu menu = new Menu(table);
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(label);
		item.addListener(SWT.Selection, e -> action.run());
		table.setMenu(menu);
	}

	@Override
	public String getInitialURL() {
		return "about:blank";
	}

	@Override
	public boolean triggerPreferences() {
		return false;
	}

	@Override
	public void updateWithPDB(PDB thePdb) {
		messagesDict = new MessagesDict(thePdb);
	}

	@Override
	public void updateWithDeviceInfo(BackupFileFilter filter_info) {
		myFilter = filter_info;
	}

	/**
	 * Gives shell a menu bar with Backup > Make a Filtered Backup, which opens BackupUI.
	 */
	static void addBackupMenu(Shell shell) {
		// This replaces the shell's menu bar, so it must run before anything else adds menus to
		// the bar, as the constructor's text-message Search menu does.
		Menu menuBar = new Menu(shell, SWT.BAR);
		MenuItem backupMenu = new MenuItem(menuBar, SWT.CASCADE);
		backupMenu.setText("Backup");
		backupMenu.setMenu(new Menu(shell, SWT.DROP_DOWN));
		MenuItem makeBackup = new MenuItem(backupMenu.getMenu(), SWT.PUSH);
		makeBackup.setText("Make a Filtered Backup of an iPhone...");
		makeBackup.addListener(SWT.Selection, e -> BackupUI.presentBackupUI(shell));
		shell.setMenuBar(menuBar);
	}

	/**
	 * Loads the phones' backups and, for text messages, this computer's Messages (its database,
	 * those named in the preferences, and the archives) into the store while a loading window
	 * shows the progress.
	 */
	public void runImports() {
		// All loading runs inside the loading window, which shows the messages appended to it.
		final LoadingDialog loading = new LoadingDialog(myShell.getDisplay(), "Loading messages...");
		loading.runAndWait(() -> {
			// When loadBackups reports 0, that is noted in the loading window, and the Mac import
			// below still runs.
			if (BackupLoader.loadBackups(myFilter, loading) == 0) {
				loading.appendText("No backups found.");
			}
			if (Kind.softwareKind != Kind.SoftwareKind.TEXTMESSAGE) {
				return; // this computer's Messages are text messages only
			}
			// One failure stops the rest of the Mac import, but not the backup loading that came
			// before it.
			try {
				MessagesDict.readMessagesOSX(loading);
				MessagesDict.maybeImportCustomMacOSDBs(loading);
				MessagesDict.readMessagesMacArchives(loading);
			} catch (Exception e) {
				loading.appendText("Could not import this computer's Messages: " + e);
			}
		});
		loading.close();
	}

	/** Lists the devices of the store, most recently backed up first, and shows the chosen one (else the first). */
	@Override
	public void refreshAllFromPDB() {
		// The current selection is noted before the lists are cleared, so the same device can be
		// chosen again after the refresh.
		String chosen = getSelectedDevice();
		sortedDevices.clear();
		deviceInfoTable.clear();
		myBackupsList.removeAll();
		try {
			Connection conn = SqliteJDBC.connectToDB(MessagesDict.getDatabaseFile());
			// The most recently changed device comes first.
			ResultSet devices = conn.prepareStatement("SELECT did, udid, name, type FROM devices ORDER BY modified DESC").executeQuery();
			while (devices.next()) {
				HashMap<String, String> info = new HashMap<String, String>();
				info.put("udid", devices.getString(2));
				info.put("name", devices.getString(3));
				info.put("type", devices.getString(4));
				deviceInfoTable.put(devices.getString(1), info);
				sortedDevices.add(devices.getString(1));
			}
			conn.close();
		} catch (SQLException e) {
			// A database error escapes as an unchecked exception, leaving the lists empty.
			throw new RuntimeException(e);
		}
		// The sentinel row is always last. It has no deviceInfoTable entry, which is how the label
		// below picks the "Add a device" text.
		sortedDevices.add("ADD_DEVICE");
		for (String did : sortedDevices) {
			TableItem item = new TableItem(myBackupsList, SWT.NONE);
			item.setData(did);
			HashMap<String, String> info = deviceInfoTable.get(did);
			item.setText(info == null ? "Add a device (load new backups)" : info.get("name") + " (" + mapTypeToName(info.get("type")) + ")");
		}
		// indexOf gives -1 when the old device is gone or nothing was chosen; that becomes 0, the
		// first device.
		int index = Math.max(0, sortedDevices.indexOf(chosen));
		// When only the sentinel row exists, nothing is selected, so deviceSelected below sees
		// null and does not start an import by itself.
		if (sortedDevices.size() > 1) {
			myBackupsList.setSelection(index);
		}
		deviceSelected();
	}

	@Override
	public void show() {
		myShell.open();
	}

	public String getUDID(Object did) {
		HashMap<String, String> info = deviceInfoTable.get(did);
		return info == null ? null : info.get("udid");
	}

	private String getSelectedDevice() {
		TableItem[] chosen = myBackupsList.getSelection();
		return chosen.length == 0 ? null : (String) chosen[0].getData();
	}

	/**
	 * Lists the conversations of the chosen device under "All Contacts": by their latest message,
	 * newest first, or by their first message, oldest first, as the sort preference says.
	 */
	private void deviceSelected() {
		String did = getSelectedDevice();
		// Choosing the sentinel clears the selection first, so the refresh below finds nothing
		// chosen and selects the first device. Left selected, the sentinel would be chosen again,
		// and deviceSelected would start another import.
		if ("ADD_DEVICE".equals(did)) {
			myBackupsList.deselectAll();
			runImports();
			refreshAllFromPDB();
			return;
		}
		myContactsList.removeAll();
		// The page is cleared along with the list, so no old conversation stays on screen.
		myBrowser.setUrl(getInitialURL());
		if (did == null) {
			return;
		}
		String[] dids = new String[] {did};
		// The conversation order follows the preference, with newest first as the default; true
		// asks for oldest first.
		ArrayList<String> others = messagesDict.getSortedRecipientsByDateForDevice(dids,
				Preferences.getIntPreferenceItem(Preferences.CONVO_SORT_METHOD, SORT_NEWEST_FIRST) == SORT_OLDEST_FIRST);
		// "All Contacts" is always the first row, even for a device with no conversations.
		others.add(0, MessagesDict.THE_ALL_CONTACT);
		for (String other : others) {
			TableItem item = new TableItem(myContactsList, SWT.NONE);
			item.setData(other);
			item.setText(other.equals(MessagesDict.THE_ALL_CONTACT) ? other : MessagesDict.lookupNameForContact(dids, other, false));
		}
	}

	void renameDevice(String did, String name) {
		// Devices are renamed by udid in the store, and the device list is rebuilt to show the new
		// name.
		MessagesDict.renameDevice(getUDID(did), name);
		refreshAllFromPDB();
	}

	void renameContact(String did, String other, String name) {
		// Contacts are renamed per udid, and only the conversation list is rebuilt.
		MessagesDict.renameContact(other, getUDID(did), name, null);
		deviceSelected();
	}

	/** The addresses of the chosen conversations; null unless a device and a conversation are chosen. */
	private String[] getSelectedConversations() {
		TableItem[] chosen = myContactsList.getSelection();
		// Null also when the sentinel row or no device is chosen, since neither has an entry in
		// deviceInfoTable.
		if (!deviceInfoTable.containsKey(getSelectedDevice()) || chosen.length == 0) {
			return null;
		}
		String[] numbers = new String[chosen.length];
		for (int i = 0; i < chosen.length; i++) {
			numbers[i] = (String) chosen[i].getData();
		}
		return numbers;
	}

	/**
	 * Shows the chosen conversations of the chosen device in the browser, after making the
	 * thumbnails of their attachments (on a worker thread, with the progress bar).
	 */
	private void showConversation() {
		final String[] numbers = getSelectedConversations();
		if (numbers == null) {
			return;
		}
		final String[] dids = new String[] {getSelectedDevice()};
		// The work runs on a worker thread; widgets are touched only through updateText and
		// inMainThread2.
		new Thread(() -> {
			try {
				updateText(statusLabel, "Making thumbnails...");
				// Thumbnails are made before the page is written, and the page uses the messages'
				// preview files.
				MessagesDict.generateThumbsForRecipientsAndDevice(numbers, dids, progressBar, null, null);
				updateText(statusLabel, getRecipientLoadingText());
				// Each view gets a new temporary file, removed when the program exits.
				final File page = File.createTempFile("convo", ".html");
				page.deleteOnExit();
				// A page to view, not a PDF and not a saved export, so attachments are neither
				// copied nor numbered.
				writeConversation(page, false, numbers, dids, null, null, 1, false);
				updateText(statusLabel, "");
				inMainThread2(() -> myBrowser.setUrl(page.toURI().toString()), myShell);
			} catch (Exception e) {
				updateText(statusLabel, "Could not show the conversation: " + e);
				if(Main.DEBUG) e.printStackTrace();
			}
		}).start();
	}

	/**
	 * Writes the conversations' messages from start to end (both null: all of them) to file, in
	 * the order of the sort preference (oldest first unless set); a trial device gets only the
	 * most recent trialMessageCount() of them. With pdf the file is a PDF (writePDF) whose pages
	 * are numbered from firstPage; else a page with its bubble images, which for a saved export
	 * (forSave) go with copies of the attachments into getExportAttachmentFolder() beside it.
	 * Returns whether an attachment could not be copied.
	 */
	private boolean writeConversation(File file, boolean pdf, String[] numbers, String[] dids, Calendar start, Calendar end, int firstPage, boolean forSave) throws IOException {
		// Trial status and device name come from the first device only.
		boolean trial = Registration.isTrialForUDID(getUDID(dids[0]));
		String deviceName = deviceInfoTable.get(dids[0]).get("name");
		boolean oldFirst = Preferences.getIntPreferenceItem(Preferences.MESSAGE_SORT_METHOD, SORT_OLDEST_FIRST) == SORT_OLDEST_FIRST;
		// A trial always reads newest first, so the first trialMessageCount() messages read are
		// the most recent ones; they are reversed below when the preference is oldest first. With
		// ten messages and a count of 3, that reads 10, 9, 8 and shows 8, 9, 10.
		MessagesDict.ResourceIterator<PDB.Message> itr = messagesDict.getMsgItrForRecipientsAndDevice(numbers, dids, oldFirst && !trial, start, end);
		ArrayList<PDB.Message> messages = new ArrayList<PDB.Message>();
		while (itr.hasNext() && (!trial || messages.size() < trialMessageCount())) {
			messages.add(itr.next());
		}
		// The iterator's count is compared with the messages read, to decide whether the trial
		// notice is written.
		long total = itr.count();
		String deviceNumbers = itr.getDeviceAccounts();
		itr.close();
		if (trial && oldFirst) {
			Collections.reverse(messages);
		}
		DateFormat formatter = Util.getDateFormatDateTimeMedium();
		// The range is made only when start is given, and end is then formatted too, so the two
		// come together.
		String[] range = start == null ? null : new String[] {formatter.format(start.getTime()), formatter.format(end.getTime())};
		if (pdf) {
			writePDF(file, messages, numbers, dids, deviceName, range, firstPage, trial);
			// A PDF copies no attachments, so it never reports a failed copy.
			return false;
		}
		// The attachment folder sits beside the saved file and is made before any copy.
		File copyFolder = forSave ? new File(file.getAbsoluteFile().getParentFile(), getExportAttachmentFolder()) : null;
		// The bubble image URLs are relative: beside the temporary page when viewing, inside the
		// attachment folder when saving.
		String bubbles = forSave ? getExportAttachmentFolder() + "/" : "";
		if (forSave) {
			copyFolder.mkdirs();
		}
		// The bubble images are written where the URLs above point, before the page that uses
		// them.
		createBubbleImages(file, "bubble-in.png", "bubble-in.png", forSave);
		createBubbleImages(file, "bubble-out.png", "bubble-out.png", forSave);
		Writer htmlWriter = getUTF8Writer(file);
		htmlWriter.write("<html><head><meta charset='utf-8'><style>body{font-family:sans-serif;font-size:14px} .header{font-weight:bold;margin-bottom:12px}"
				+ " .trial{background:#fff3cd;padding:6px;margin-bottom:12px} .msg{clear:both;max-width:70%;margin:4px;border-style:solid;border-width:10px}"
				+ " .in{float:left;border-left-width:16px;border-image:url(" + bubbles + "bubble-in.png) 12 12 12 18 fill stretch}"
				+ " .out{float:right;border-right-width:16px;border-image:url(" + bubbles + "bubble-out.png) 12 18 12 12 fill stretch}"
				+ " .meta{font-size:11px;color:#555} .msg p{margin:4px 0} .msg img{max-width:100%}</style></head><body>");
		writeHTMLConvoHeader(htmlWriter, deviceName, numbers, dids);
		if (range != null) {
			htmlWriter.write("<div class='meta'>" + StringEscapeUtils.escapeHtml4("From " + range[0] + " to " + range[1]) + "</div>");
		}
		if (trial && total > messages.size()) {
			htmlWriter.write("<div class='trial'>Trial version: only the most recent " + messages.size() + " of " + total
					+ " messages are shown. Register a license code to see them all.</div>");
		}
		boolean hadIOErrors = false;
		for (PDB.Message m : messages) {
			// The |= keeps any single failed copy in the result while every message is still
			// written.
			hadIOErrors |= writeHTMLMessage(m, htmlWriter, forSave ? copyFolder.getPath() : null, forSave ? getExportAttachmentFolder() : null, formatter,
					Util.getDateFormatForAttachments(), numbers, dids, "Me", deviceName, deviceNumbers, null);
		}
		htmlWriter.write("</body></html>");
		htmlWriter.close();
		return hadIOErrors;
	}

	/**
	 * Writes the messages as the export XML that ichat.xsl reads (a <dtm> document: settings,
	 * participants, the messages, their totals) and turns it into the PDF pdfFile.
	 */
	private void writePDF(File pdfFile, ArrayList<PDB.Message> messages, String[] numbers, String[] dids, String deviceName, String[] range, int firstPage, boolean trial) throws IOException {
		// The temporary XML is deleted after rendering, and at exit if rendering throws first.
		File xmlFile = File.createTempFile("delete_me", ".xml");
		xmlFile.deleteOnExit();
		Writer xmlWriter = getUTF8Writer(xmlFile);
		xmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dtm>");
		((PDFPaperSize) Preferences.getPreferenceItem(Preferences.TM_PDF_SIZE, PDFPaperSize.LETTER)).writeXMLForPaperSize(xmlWriter);
		// Page numbers are always on, starting from firstPage, which defaults to 1 in exportTo.
		xmlWriter.write("<pagenums/><pagestart>" + firstPage + "</pagestart><prog>" + Util.quoteXMLText(Util.getProductName()) + "</prog>");
		if (range != null) {
			xmlWriter.write("<daterange><start>" + Util.quoteXMLText(range[0]) + "</start><end>" + Util.quoteXMLText(range[1]) + "</end></daterange>");
		}
		if (trial) {
			xmlWriter.write("<isTrial/>");
		}
		xmlWriter.write("<participants><from>" + Util.quoteXMLText(deviceName) + "</from><to>" + Util.quoteXMLText(MessagesDict.lookupNamesForContacts(dids, numbers, true))
				+ "</to></participants><monthsplit>");
		DateFormat formatter = Util.getDateFormatDateTimeMedium();
		int attachments = 0;
		for (PDB.Message m : messages) {
			String sender = getSenderName(m, numbers, "Me");
			String event = getEventText(m);
			xmlWriter.write("<message>" + (m.incoming ? "" : "<outgoing/>") + "<datetime>" + Util.quoteXMLText(formatter.format(m.date)) + "</datetime>");
			if (event != null) {
				// A group change writes its one line and closes the message, with no contents
				// element.
				xmlWriter.write("<dcevent>" + Util.quoteXMLText(sender + " " + event) + "</dcevent></message>");
				continue;
			}
			xmlWriter.write("<msglabel><senderlabel>" + Util.quoteXMLText(sender) + "</senderlabel></msglabel><contents>");
			if (m.message != null && m.message.trim().length() > 0) {
				xmlWriter.write("<msgtxt>" + Util.quoteXMLText(m.message) + "</msgtxt>");
			}
			// Attachments are counted for the totals whenever a message has a preview or a
			// picture.
			if (m.preview != null || m.picture != null) {
				attachments++;
				// The thumbnail is given as a file URI. The title is the picture's file name and
				// is written only when there is no thumbnail.
				xmlWriter.write("<atchpreview><thumbpath>" + (m.preview == null ? "" : Util.quoteXMLText(new File(m.preview).toURI().toString())) + "</thumbpath><atchtitle>"
						+ (m.preview != null ? "" : Util.quoteXMLText(new File(m.picture).getName())) + "</atchtitle></atchpreview>");
			}
			xmlWriter.write("</contents></message>");
		}
		// Both totals count only the messages written, which for a trial device is the limited
		// set.
		xmlWriter.write("</monthsplit><totalmsg>" + messages.size() + "</totalmsg><totalimg>" + attachments + "</totalimg></dtm>");
		xmlWriter.close();
		turnXSLtoPDF(xmlFile, pdfFile);
		xmlFile.delete();
	}

	/** The status line while the chosen conversations are written into the page. */
	protected String getRecipientLoadingText() {
		return "Formatting messages...";
	}

	/** How many messages of a conversation a trial device shows. */
	protected int trialMessageCount() {
		// Both conversations and search results use this limit.
		return 3;
	}

	/** The conversation's heading: whose messages with whom. */
	protected void writeHTMLConvoHeader(Writer htmlWriter, String fromString, String[] rawOtherContacts, String[] dids) throws IOException {
		htmlWriter.write("<div class='header'>Messages of " + StringEscapeUtils.escapeHtml4(fromString) + " with ");
		// getNames has already escaped the names for HTML.
		htmlWriter.write(getNames(dids, rawOtherContacts, true));
		htmlWriter.write("</div>");
	}

	/**
	 * Writes one message as a bubble: sender and date, text or group change, and the
	 * attachment's thumbnail (its name where there is none). With copyImagesPath (a saved
	 * export) the attachment and its thumbnail are copied there, named by attachmentFormatter's
	 * date, and linked through copyImagesRelativePath; defaultThumbLocs is not used for text
	 * messages. Returns whether a copy failed.
	 */
	protected boolean writeHTMLMessage(PDB.Message m, Writer htmlWriter, String copyImagesPath, String copyImagesRelativePath, DateFormat formatter,
			DateFormat attachmentFormatter, String[] rawOtherContacts, String[] dids, String fromName, String deviceNameOnly, String allDeviceNumbers,
			HashMap<String, String> defaultThumbLocs) throws IOException {
		boolean hadIOErrors = false;
		String event = getEventText(m);
		// The in or out class picks the bubble's side and image.
		htmlWriter.write("<div class='msg " + (m.incoming ? "in" : "out") + "'><div class='meta'>");
		htmlWriter.write(StringEscapeUtils.escapeHtml4(getSenderName(m, rawOtherContacts, fromName) + ", " + formatter.format(m.date)) + "</div>");
		if (event != null) {
			htmlWriter.write("<p><i>" + StringEscapeUtils.escapeHtml4(event) + "</i></p>");
		} else if (m.message != null && m.message.trim().length() > 0) {
			// The text is escaped before the line breaks are replaced, so the inserted br tags are
			// not escaped themselves.
			htmlWriter.write("<p>" + StringEscapeUtils.escapeHtml4(m.message).replace("\n", "<br/>") + "</p>");
		}
		if (copyImagesPath != null && m.picture != null) {
			// If the formatter gives D and the picture is IMG.jpg, the copy is D-IMG.jpg and its
			// thumbnail D-IMG.jpg-thumb.jpg.
			String copyName = attachmentFormatter.format(m.date) + "-" + new File(m.picture).getName();
			try {
				PDB.copyFile(new File(m.picture), new File(copyImagesPath, copyName));
				if (m.preview != null) {
					PDB.copyFile(new File(m.preview), new File(copyImagesPath, copyName + "-thumb.jpg"));
				}
			} catch (IOException ioe) {
				// A failed copy is only recorded; the link below is still written.
				hadIOErrors = true;
			}
			// The link is relative to the saved page, through the attachment folder's name.
			String link = copyImagesRelativePath + "/" + copyName;
			htmlWriter.write("<a href=\"" + link + "\">" + (m.preview != null ? "<img src=\"" + link + "-thumb.jpg\"/>" : "[" + StringEscapeUtils.escapeHtml4(copyName) + "]") + "</a>");
		} else if (m.preview != null) {
			// When not saving, the preview is shown through Util.imgSrcUrl; the attachment itself
			// is not linked.
			htmlWriter.write("<img src=\"" + Util.imgSrcUrl(m.preview) + "\"/>");
		} else if (m.picture != null) {
			htmlWriter.write("<p>[" + StringEscapeUtils.escapeHtml4(new File(m.picture).getName()) + "]</p>");
		}
		htmlWriter.write("</div>");
		return hadIOErrors;
	}

	/** Who sent m; for a message sent while several conversations are listed, also to whom. */
	private static String getSenderName(PDB.Message m, String[] rawOtherContacts, String fromName) {
		String[] device = new String[] {m.device};
		// In a group, m.name is the group's address, so an incoming message is credited to
		// chat_sender instead.
		String sender = m.incoming ? MessagesDict.lookupNameForContact(device, isGroupConvo(m.name) ? m.chat_sender : m.name, false) : fromName;
		// When several conversations or "All Contacts" are shown, a sent message also names its
		// recipient, as "Me to" followed by the name.
		if (!m.incoming && rawOtherContacts != null && (rawOtherContacts.length > 1 || rawOtherContacts[0].equals(MessagesDict.THE_ALL_CONTACT))) {
			sender = sender + " to " + MessagesDict.lookupNameForContact(device, m.name, false);
		}
		return sender;
	}

	/** The group change m makes (naming the conversation, adding or removing someone); null for a message. */
	private static String getEventText(PDB.Message m) {
		// item_type 2 with a title is a naming. item_type 1 with another member is an add when
		// group_action_type is 0, and a removal otherwise.
		if (m.item_type == 2 && m.group_title != null) {
			return "named the conversation \u201c" + m.group_title + "\u201d";
		} else if (m.item_type == 1 && m.group_action_other != null) {
			return (m.group_action_type == 0 ? "added " : "removed ") + MessagesDict.lookupNameForContact(new String[] {m.device}, m.group_action_other, false);
		}
		return null;
	}

	/** The names of the conversation's contacts, ready for HTML. */
	protected String getNames(String[] dids, String[] rawOtherContacts, boolean withNumber) {
		return StringEscapeUtils.escapeHtml4(MessagesDict.lookupNamesForContacts(dids, rawOtherContacts, withNumber));
	}

	/** The toolbar's buttons, left to right. */
	protected void setupToolbar(Shell shell, ToolBar bar) {
		// Buttons appear in the order they are added.
		setupExportButton(bar, true);
		addToolbarSortButton(bar);
		setupDeleteButton(bar);
		setupPrefrencesButton(bar);
		addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", bar, res);
		addToolbarSpace(bar, 8);
		addToolbarUpdateButton(bar, res);
	}

	/** A button that opens menu below itself. */
	private static ToolItem addToolbarMenu(final ToolBar bar, String text, final Menu menu) {
		final ToolItem item = new ToolItem(bar, SWT.PUSH);
		item.setText(text);
		// The menu is kept as the button's data, as the toolBar field's comment says.
		item.setData(menu);
		item.addListener(SWT.Selection, e -> {
			Rectangle r = item.getBounds();
			// The menu opens just below the button, in display coordinates.
			menu.setLocation(bar.toDisplay(r.x, r.y + r.height));
			menu.setVisible(true);
		});
		return item;
	}

	private static MenuItem addMenuItem(Menu menu, int style, String label, Runnable action) {
		MenuItem item = new MenuItem(menu, style);
		item.setText(label);
		item.addListener(SWT.Selection, e -> action.run());
		return item;
	}

	/**
	 * The Export button: the chosen conversations saved as a page with their
	 * getExportContentsString(), or (withPDF) as a PDF, for a date range.
	 */
	protected void setupExportButton(ToolBar bar, boolean withPDF) {
		Menu menu = new Menu(bar.getShell(), SWT.POP_UP);
		addMenuItem(menu, SWT.PUSH, "Save as HTML with " + getExportContentsString() + "...", () -> exportSelected(false));
		if (withPDF) {
			addMenuItem(menu, SWT.PUSH, "Save as PDF...", () -> exportSelected(true));
		}
		addToolbarMenu(bar, "Export", menu);
	}

	/** Asks where to save the chosen conversations, then exports them there (exportTo). */
	private void exportSelected(boolean pdf) {
		if (getSelectedConversations() == null) {
			Main.dialogIt("Choose a device and the conversations to export first.", "Export", myShell.getDisplay(), myShell);
			return;
		}
		FileDialog dialog = new FileDialog(myShell, SWT.SAVE);
		dialog.setOverwrite(true);
		dialog.setFilterPath((String) Preferences.getPreferenceItem(Preferences.SAVE_LOCATION, System.getProperty("user.home")));
		// The suggested file name is the first chosen row's text with characters not allowed in
		// file names replaced.
		dialog.setFileName(sanitizeForFileName(myContactsList.getSelection()[0].getText()) + (pdf ? ".pdf" : ".html"));
		String path = dialog.open();
		if (path != null) {
			// The dialog's folder becomes the starting folder of later saves.
			Preferences.setPreferenceItem(Preferences.SAVE_LOCATION, dialog.getFilterPath());
			exportTo(new File(path), pdf);
		}
	}

	/**
	 * Asks for the date range (and a PDF's first page number), then writes the chosen
	 * conversations to file on a worker thread, after making their thumbnails.
	 */
	void exportTo(final File file, final boolean pdf) {
		final String[] numbers = getSelectedConversations();
		final String[] dids = new String[] {getSelectedDevice()};
		// A one-element array, so the anonymous handler can set the page number before
		// datesSelected runs; it starts at 1.
		final int[] firstPage = new int[] {1};
		DatePickerUtil.presentDualRangePicker(new DatePickerUtil.DualRangePickerHandler() {
			public void datesSelected(final Calendar start, final Calendar end) {
				// The export runs on a worker thread; status reaches the label through updateText.
				new Thread(() -> {
					try {
						updateText(statusLabel, "Exporting...");
						MessagesDict.generateThumbsForRecipientsAndDevice(numbers, dids, progressBar, start, end);
						boolean hadIOErrors = writeConversation(file, pdf, numbers, dids, start, end, firstPage[0], true);
						// Copy failures do not stop the export; they only change the final status
						// text.
						updateText(statusLabel, (hadIOErrors ? "Some attachments could not be copied. Saved " : "Saved ") + file);
					} catch (Exception e) {
						updateText(statusLabel, "Could not export: " + e);
						if(Main.DEBUG) e.printStackTrace();
					}
				}).start();
			}

			public void setPageStartNumber(int desiredNumber) {
				firstPage[0] = desiredNumber;
			}

			public boolean shouldShowPageNumberPrompt() {
				// The page-number prompt is shown only for a PDF.
				return pdf;
			}
		}, myShell);
	}

	/** What a saved page comes with, in the Export menu. */
	protected String getExportContentsString() {
		return "Attachments";
	}

	/** The folder, beside a saved page, of its attachments and pictures. */
	protected String getExportAttachmentFolder() {
		return "Attachments";
	}

	/**
	 * Writes the bubble picture res/bubbleSrcName as bubbleDestName beside the page htmlRetFile,
	 * or for a saved export (forSave) into its getExportAttachmentFolder().
	 */
	protected void createBubbleImages(File htmlRetFile, String bubbleSrcName, String bubbleDestName, boolean forSave) throws IOException {
		File folder = htmlRetFile.getAbsoluteFile().getParentFile();
		if (forSave) {
			folder = new File(folder, getExportAttachmentFolder());
		}
		// The bubble image is read from res under the working folder and replaces any file of the
		// same name.
		Files.copy(new File(System.getProperty("user.dir"), "res/" + bubbleSrcName).toPath(), new File(folder, bubbleDestName).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The Sort button: conversations newest or oldest first, and messages oldest or newest first. */
	protected void addToolbarSortButton(ToolBar bar) {
		Menu menu = new Menu(bar.getShell(), SWT.POP_UP);
		// Each item passes the same default as the code that reads the preference: conversations
		// newest first, as in deviceSelected, and messages oldest first, as in writeConversation.
		addSortItem(menu, "Conversations: Newest First", Preferences.CONVO_SORT_METHOD, SORT_NEWEST_FIRST, SORT_NEWEST_FIRST);
		addSortItem(menu, "Conversations: Oldest First", Preferences.CONVO_SORT_METHOD, SORT_OLDEST_FIRST, SORT_NEWEST_FIRST);
		new MenuItem(menu, SWT.SEPARATOR);
		addSortItem(menu, "Messages: Oldest First", Preferences.MESSAGE_SORT_METHOD, SORT_OLDEST_FIRST, SORT_OLDEST_FIRST);
		addSortItem(menu, "Messages: Newest First", Preferences.MESSAGE_SORT_METHOD, SORT_NEWEST_FIRST, SORT_OLDEST_FIRST);
		addToolbarMenu(bar, "Sort", menu);
	}

	/** A radio item setting the preference key to value (its default dflt), then listing again. */
	private void addSortItem(Menu menu, String label, final String key, final int value, int dflt) {
		final MenuItem item = new MenuItem(menu, SWT.RADIO);
		item.setText(label);
		item.setSelection(Preferences.getIntPreferenceItem(key, dflt) == value);
		item.addListener(SWT.Selection, e -> {
			// A radio change fires for both the item turned off and the one turned on, so acting
			// only when selected runs it once.
			if (item.getSelection()) {
				Preferences.setIntPreferenceItem(key, value);
				if (key.equals(Preferences.CONVO_SORT_METHOD)) {
					// Conversation order rebuilds the list, while message order renders the chosen
					// conversations again.
					deviceSelected();
				} else {
					showConversation();
				}
			}
		});
	}

	/** The Delete button: deletes the chosen conversations from the store (deleteConversations). */
	protected void setupDeleteButton(ToolBar bar) {
		ToolItem item = new ToolItem(bar, SWT.PUSH);
		item.setText("Delete");
		item.addListener(SWT.Selection, e -> {
			final String[] numbers = getSelectedConversations();
			if (numbers == null) {
				Main.dialogIt("Choose a device and the conversations to delete first.", "Delete", myShell.getDisplay(), myShell);
				return;
			}
			final String[] dids = new String[] {getSelectedDevice()};
			MessageDialogs.DialogResponder[] buttons = new MessageDialogs.DialogResponder[] {new MessageDialogs.DialogResponder("Delete"),
					new MessageDialogs.DialogResponder(res.getString("CANCEL"))};
			// Index 0 is the Delete button; cancelling or closing the dialog does nothing.
			if (MessageDialogs.showPackedModalButtons("Delete the messages of " + MessagesDict.lookupNamesForContacts(dids, numbers, false)
					+ " and their attachments from this program? The phone and its backups are not changed.", "Delete", myShell.getDisplay(), myShell, buttons, 400, true) == 0) {
				// The deletion runs on a worker thread. Afterwards the conversation list is
				// rebuilt on the UI thread, whether or not it succeeded.
				new Thread(() -> {
					try {
						deleteConversations(numbers, dids);
					} catch (Exception ex) {
						updateText(statusLabel, "Could not delete: " + ex);
					}
					inMainThread2(this::deviceSelected, myShell);
				}).start();
			}
		});
	}

	/**
	 * Marks the conversations' messages deleted (mid=-1), then purges the store of the messages
	 * so marked and of their attachment files, with the progress, and tells how many went.
	 */
	void deleteConversations(String[] numbers, String[] dids) throws SQLException {
		ArrayList<Long> uids = new ArrayList<Long>();
		// All of the conversations' messages are read, with no date limit, to collect their uids.
		MessagesDict.ResourceIterator<PDB.Message> itr = messagesDict.getMsgItrForRecipientsAndDevice(numbers, dids, true);
		while (itr.hasNext()) {
			uids.add(itr.next().uid);
		}
		itr.close();
		Connection conn = SqliteJDBC.connectToDB(MessagesDict.getDatabaseFile());
		// Autocommit is off, so all the marks are saved in one commit.
		conn.setAutoCommit(false);
		// Voicemail marks rows in the vm table; every other kind uses txt.
		PreparedStatement mark = conn.prepareStatement("UPDATE " + (Kind.softwareKind == Kind.SoftwareKind.VOICEMAIL ? "vm" : "txt") + " SET mid=-1 WHERE uid=?");
		for (long uid : uids) {
			mark.setLong(1, uid);
			mark.executeUpdate();
		}
		conn.commit();
		conn.close();
		// The deleted count before the purge minus the count after gives the number removed; 40
		// before and 0 after reports "Deleted 40".
		long before = messagesDict.countDeleted();
		MessagesDict.purgeDeleted(statusLabel, progressBar);
		updateText(statusLabel, "Deleted " + (before - messagesDict.countDeleted()) + " messages.");
	}

	/**
	 * The Preferences button: a menu of the programSpecificPrefs() items, each enabled, when the
	 * menu opens, as its shouldBeEnabled says for the chosen device and conversations.
	 */
	protected void setupPrefrencesButton(ToolBar bar) {
		final Menu menu = new Menu(bar.getShell(), SWT.POP_UP);
		for (MenuItemDesc desc : programSpecificPrefs()) {
			MenuItem item = new MenuItem(menu, SWT.CHECK);
			item.setText(desc.label);
			item.setImage(desc.image);
			item.setSelection(desc.checked);
			item.addSelectionListener(desc.listener);
			item.setData(desc);
		}
		// Each item's enabled state is worked out again every time the menu opens, from the
		// current selections.
		menu.addListener(SWT.Show, e -> {
			for (MenuItem item : menu.getItems()) {
				item.setEnabled(((MenuItemDesc) item.getData()).shouldBeEnabled(myBackupsList.getSelection(), myContactsList.getSelection()));
			}
		});
		addToolbarMenu(bar, "Preferences", menu);
	}

	/** The text-message preferences: the custom Messages database locations to import (checked when there are some). */
	protected ArrayList<MenuItemDesc> programSpecificPrefs() {
		ArrayList<MenuItemDesc> retVal = new ArrayList<MenuItemDesc>();
		SelectionAdapter addLocation = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(myShell, SWT.OPEN);
				dialog.setText("Choose a Messages database (chat.db)");
				dialog.setFilterPath((String) Preferences.getPreferenceItem(Preferences.CUSTOM_MACOS_DB_START, MessagesDict.getMessagesFolder().getPath()));
				String path = dialog.open();
				if (path != null) {
					addCustomMacOSDB(path);
				}
				((MenuItem) e.widget).setSelection(Preferences.getPreferenceItem(Preferences.CUSTOM_MACOS_DB, null) != null);
			}
		};
		// The item shows checked when any custom location is already stored.
		retVal.add(new MenuItemDesc("Add Custom Messages Database Location...", addLocation, null, Preferences.getPreferenceItem(Preferences.CUSTOM_MACOS_DB, null) != null));
		return retVal;
	}

	/** Adds path to the custom Messages database locations (cbMacOSDB), then imports and lists the devices again. */
	void addCustomMacOSDB(String path) {
		// The stored list, or a new empty one, is extended and stored back.
		ArrayList<String> locations = (ArrayList<String>) Preferences.getPreferenceItem(Preferences.CUSTOM_MACOS_DB, new ArrayList<String>());
		// A path already in the list is not added twice, but the import below still runs.
		if (!locations.contains(path)) {
			locations.add(path);
		}
		Preferences.setPreferenceItem(Preferences.CUSTOM_MACOS_DB, locations);
		// The next file dialog starts in the chosen database's folder.
		Preferences.setPreferenceItem(Preferences.CUSTOM_MACOS_DB_START, new File(path).getParent());
		// The new location is imported at once, and the device list is rebuilt to show its
		// devices.
		runImports();
		refreshAllFromPDB();
	}

	/**
	 * An item of the preferences menu: a check item with its label, listener, optional image and
	 * state, enabled for the chosen devices (backup) and conversations (name) as
	 * shouldBeEnabled says; always, unless overridden.
	 */
	public static class MenuItemDesc {
		public final String label;
		public final SelectionListener listener;
		public final Image image;
		public final boolean checked;

		public MenuItemDesc(String label, SelectionListener listener, Image image, boolean checked) {
			this.label = label;
			this.listener = listener;
			this.image = image;
			this.checked = checked;
		}

		public boolean shouldBeEnabled(TableItem[] backup, TableItem[] name) {
			// The default enables the item whatever is chosen; a subclass overrides this to depend
			// on the chosen rows.
			return true;
		}
	}

	/** A button labelled res's textKey with the picture named by its imageKey, showing how to use the window. */
	protected void addToolbarHelpButton(String textKey, String imageKey, ToolBar bar, final ResourceBundle res) {
		ToolItem item = new ToolItem(bar, SWT.PUSH);
		item.setText(res.getString(textKey));
		item.setImage(Util.loadImage(bar.getDisplay(), res.getString(imageKey)));
		item.addListener(SWT.Selection, e -> Main.dialogIt("Choose a device on the left, then one or more conversations (Ctrl+click for several) to read them."
				+ " Export saves the chosen conversations for a date range. Sort changes the order of the conversations and of the messages."
				+ " Delete removes the chosen conversations from this program, not from the phone or its backups."
				+ " Choose \"Add a device\" to load new backups.", res.getString(textKey), myShell.getDisplay(), myShell));
	}

	/** An empty space of width pixels. */
	protected void addToolbarSpace(ToolBar bar, int width) {
		new ToolItem(bar, SWT.SEPARATOR).setWidth(width);
	}

	/** A button that checks for a newer version of the program. */
	protected void addToolbarUpdateButton(ToolBar bar, ResourceBundle res) {
		ToolItem item = new ToolItem(bar, SWT.PUSH);
		item.setText(res.getString("TOOLBAR_UPDATE_TEXT"));
		// true is passed to Util.checkForUpdates.
		item.addListener(SWT.Selection, e -> Util.checkForUpdates(true));
	}

	/**
	 * A search of the store, shown in a search window (presentSearchUI): the window takes the
	 * search's own controls, and each search writes its results into the window's browser
	 * (populateSearchResultsWithTextMessages).
	 */
	public interface SearchUIDef {
		/** How a result's attachment shows: its name, its picture, or (for a message that is only an attachment) not at all. */
		public enum ImageDisplayKind {
			AS_WORD, SKIP_JUST_IMAGES, SHOW_PICTURE
		}

		public boolean shouldAddIdeaButton();

		public boolean shouldAddExportButton();

		public boolean getNeedsRefresh();

		public void setNeedsRefresh(boolean needs);

		public void addDateControls(Shell searchDialog);

		public Widget makeSearchControl(Shell searchDialog);

		public void addSearchControlSelectionListener(Widget control, Browser resultsBr);

		public void triggerSearch();

		public String getSearchQuerySummary();

		public ImageDisplayKind getHowShowImages();

		public ArrayList<MessagesDict.SearchResult> computeSearchResults();
	}

	/**
	 * Opens a search window for def: its search control, its other controls, and below them the
	 * browser its results are shown in.
	 */
	SearchUIDef presentSearchUI(SearchUIDef def) {
		// A child window of the main shell with the usual title-bar buttons.
		Shell searchDialog = new Shell(myShell, SWT.SHELL_TRIM);
		searchDialog.setText("Search");
		searchDialog.setImages(Main.icons);
		searchDialog.setLayout(new GridLayout(1, false));
		// Children are added in order: the search control, the date controls, then the results
		// browser, which the control's listener is given.
		Widget control = def.makeSearchControl(searchDialog);
		def.addDateControls(searchDialog);
		Browser resultsBrowser = new Browser(searchDialog, SWT.BORDER);
		resultsBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		def.addSearchControlSelectionListener(control, resultsBrowser);
		// 760 by 700, placed relative to the main window.
		searchDialog.setBounds(Util.calculateWindowLocation(myShell, myShell.getDisplay(), 760, 700));
		searchDialog.open();
		return def;
	}

	/**
	 * Shows the results of a search in resultsBrowser, in the order they come, as bubbles like a
	 * conversation's with the attachments as def.getHowShowImages() says; as in a conversation, a
	 * trial device shows only trialMessageCount() of its messages.
	 */
	public void populateSearchResultsWithTextMessages(ArrayList<MessagesDict.SearchResult> results, SearchUIDef def, Browser resultsBrowser) throws IOException {
		File page = File.createTempFile("search", ".html");
		page.deleteOnExit();
		Writer htmlWriter = getUTF8Writer(page);
		htmlWriter.write("<html><head><meta charset='utf-8'><style>body{font-family:sans-serif;font-size:14px} .header{font-weight:bold;margin-bottom:12px}"
				+ " .trial{clear:both;background:#fff3cd;padding:6px} .msg{clear:both;max-width:70%;margin:4px;padding:6px 10px;border-radius:12px}"
				+ " .in{float:left;background:#e5e5ea} .out{float:right;background:#cfe3ff} .meta{font-size:11px;color:#555} .msg p{margin:4px 0}"
				+ " .msg img{max-width:100%}</style></head><body><div class='header'>" + StringEscapeUtils.escapeHtml4(def.getSearchQuerySummary()) + "</div>");
		// Shown messages are counted per device, so the trial limit applies to each trial device
		// separately; with a limit of 3, a fourth result from the same device is counted as not
		// shown.
		HashMap<String, Integer> shown = new HashMap<String, Integer>();
		int notShown = 0;
		for (MessagesDict.SearchResult result : results) {
			PDB.Message m = result.m;
			// Attachment-only results are dropped before the trial count, so they never use up the
			// limit.
			if (def.getHowShowImages() == SearchUIDef.ImageDisplayKind.SKIP_JUST_IMAGES && m.picture != null && (m.message == null || m.message.trim().length() == 0)) {
				continue;
			}
			if (Registration.isTrialForUDID(getUDID(m.device)) && shown.getOrDefault(m.device, 0) >= trialMessageCount()) {
				notShown++;
				continue;
			}
			shown.put(m.device, shown.getOrDefault(m.device, 0) + 1);
			// The result's message is changed in place. AS_WORD removes the preview, so the
			// attachment's name is printed, and SHOW_PICTURE uses the picture file itself as the
			// preview.
			if (def.getHowShowImages() == SearchUIDef.ImageDisplayKind.AS_WORD) {
				m.preview = null;
			} else if (def.getHowShowImages() == SearchUIDef.ImageDisplayKind.SHOW_PICTURE && m.preview == null) {
				m.preview = m.picture;
			}
			// With no copy path, only the preview or name branch of writeHTMLMessage runs. Passing
			// "All Contacts" makes sent messages name their recipient.
			writeHTMLMessage(m, htmlWriter, null, null, Util.getDateFormatDateTimeMedium(), Util.getDateFormatForAttachments(), new String[] {MessagesDict.THE_ALL_CONTACT},
					new String[] {m.device}, "Me", null, null, null);
		}
		if (notShown > 0) {
			htmlWriter.write("<div class='trial'>Trial version: " + notShown + " more messages are not shown. Register a license code to see them all.</div>");
		}
		htmlWriter.write("</body></html>");
		htmlWriter.close();
		resultsBrowser.setUrl(page.toURI().toString());
	}

	/**
	 * The participant filter's phrases: the words of text; a phone number's digits only, as the
	 * store keeps numbers.
	 */
	public static List<String> getContactFilterPhrases(String text) {
		ArrayList<String> phrases = new ArrayList<String>();
		for (String phrase : text.trim().split("\\s+")) {
			if (phrase.length() > 0) {
				// A phrase with no digit stays as typed.
				phrases.add(phrase.indexOf('@') < 0 && phrase.matches(".*\\d.*") ? phrase.replaceAll("\\D", "") : phrase);
			}
		}
		return phrases;
	}

	/** Enables or disables control and everything in it. */
	public static void recursiveSetEnabled(Control control, boolean enabled) {
		// Children are set before the control itself, at every level of nesting.
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				recursiveSetEnabled(child, enabled);
			}
		}
		control.setEnabled(enabled);
	}

	public void changing(LocationEvent event) {
		openInternalLink(event);
	}

	/** Hands a page's file link (Util.internalUrl, display:) to the desktop's program for its type; the page stays. */
	public static void openInternalLink(LocationEvent event) {
		// Only display: links are stopped; the rest load in the browser as usual.
		if (event.location.startsWith("display:")) {
			event.doit = false;
			// The URI's path part is what the desktop is asked to open.
			Program.launch(java.net.URI.create(event.location).getPath());
		}
	}

	public void changed(LocationEvent event) {
	}

	public void changed(ProgressEvent event) {
	}

	public void completed(ProgressEvent event) {
	}

	/** Sets the label's text from any thread. */
	public static void updateText(final Label label, final String text) {
		if (label != null && !label.isDisposed()) {
			// The change is posted with asyncExec, so the call returns before the text changes.
			// Disposal is checked again when it runs, since the window may close in between.
			label.getDisplay().asyncExec(() -> {
				if (!label.isDisposed()) {
					label.setText(text);
				}
			});
		}
	}

	/** Sets the bar's maximum, and empties it, from any thread. */
	public static void setProgressBarMax(final ProgressBar pb, final int max) {
		if (pb != null && !pb.isDisposed()) {
			pb.getDisplay().asyncExec(() -> {
				if (!pb.isDisposed()) {
					// The bar is emptied whenever its maximum changes.
					pb.setMaximum(max);
					pb.setSelection(0);
				}
			});
		}
	}

	/** Moves the bar to value from any thread. */
	public static void updateProgressBar(final ProgressBar pb, final int value) {
		if (pb != null && !pb.isDisposed()) {
			pb.getDisplay().asyncExec(() -> {
				if (!pb.isDisposed()) {
					pb.setSelection(value);
				}
			});
		}
	}

	/** A group conversation's address joins its members with '|'. */
	public static boolean isGroupConvo(String other) {
		return other != null && other.indexOf('|') >= 0;
	}

	/** The kind of device of a model id ("iPhone14,2" is an iPhone). */
	public static String mapTypeToName(String productType) {
		if (productType == null) {
			return "Unknown";
		}
		// The prefix decides: "iPad8,1" gives iPad. Otherwise any id containing "mac", in any
		// case, gives Mac, and anything else is returned unchanged.
		for (String family : new String[] {"iPhone", "iPad", "iPod"}) {
			if (productType.startsWith(family)) {
				return family;
			}
		}
		return productType.toLowerCase().contains("mac") ? "Mac" : productType;
	}


	/**
	 * Paper sizes for PDF exports. Stored in the preferences, so serializable.
	 */
	public enum PDFPaperSize implements Serializable {
		LETTER("8.5in", "11in"),
		A4("210mm", "297mm");

		private final String width;
		private final String height;

		PDFPaperSize(String width, String height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * Writes the page size element the stylesheet reads: <papersize width=".." height=".."/>.
		 */
		public void writeXMLForPaperSize(Writer xmlWriter) throws IOException {
			// The sizes are written as given, with their units, into the attributes the stylesheet
			// reads.
			xmlWriter.write("<papersize width=\"" + width + "\" height=\"" + height + "\"/>");
		}
	}

	/**
	 * Message and attachment counts (a pair: messages, attachments) by month, and where asked
	 * by day within the month and by sender, for the count reports. Whoever fills it keeps each
	 * month's and day's total under the sender "All Contacts". Months and days are the dates of
	 * their first moment, in order.
	 */
	public static class MessageTally {
		/** Makes the month and day dates; also the lock around the maps. */
		protected final Calendar c = Calendar.getInstance();
		/**
		 * TreeMaps keep the months, and the days within them, in date order.
		 */
		protected final Map<Date, TreeMap<String, Pair<MutableInt, MutableInt>>> monthMap = new TreeMap<Date, TreeMap<String, Pair<MutableInt, MutableInt>>>();
		protected final Map<Date, TreeMap<Date, TreeMap<String, Pair<MutableInt, MutableInt>>>> monthlyDayMap = new TreeMap<Date, TreeMap<Date, TreeMap<String, Pair<MutableInt, MutableInt>>>>();
		protected final boolean _trackDays;
		protected final boolean _trackSenders;
		protected int _totalImages = 0;

		public MessageTally(boolean trackDays, boolean trackSenders) {
			_trackDays = trackDays;
			_trackSenders = trackSenders;
		}

		public Iterable<Date> getMonths() {
			return monthMap.keySet();
		}

		public Pair<MutableInt, MutableInt> getCountForMonth(Date month) {
			return getCountForMonth(month, "All Contacts");
		}

		public Pair<MutableInt, MutableInt> getCountForMonth(Date month, String sender) {
			// The month must be one of getMonths(); for any other, get returns null and this call
			// throws.
			return monthMap.get(month).get(sender);
		}

		public Iterable<String> getContactsForMonth(Date month) {
			return monthMap.get(month).keySet();
		}

		public Iterable<Date> getDaysForMonth(Date month) {
			return monthlyDayMap.get(month).keySet();
		}

		public Pair<MutableInt, MutableInt> getCountForDayInMonth(Date month, Date day) {
			return getCountForDayInMonth(month, day, "All Contacts");
		}

		public Pair<MutableInt, MutableInt> getCountForDayInMonth(Date month, Date day, String sender) {
			// The day maps are there only when this tally is set to track days; otherwise these
			// calls have no entry to read.
			return monthlyDayMap.get(month).get(day).get(sender);
		}

		public Iterable<String> getContactsForDay(Date month, Date day) {
			return monthlyDayMap.get(month).get(day).keySet();
		}

		public int getTotalImages() {
			return _totalImages;
		}
	}

	public static Writer getUTF8Writer(File f) throws IOException {
		// A buffered UTF-8 writer; callers must close it to flush what they wrote.
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
	}

	/**
	 * Replaces characters that can't be in a file name (path separators, wildcards, quotes,
	 * control characters) with '_'.
	 */
	public static String sanitizeForFileName(String name) {
		// "A/B: C?" becomes "A_B_ C_". Spaces at either end are trimmed after the replacement.
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
	}

	/** A browser widget in parent. */
	public static Browser getBrowser(Composite parent) {
		return new Browser(parent, SWT.NONE);
	}

	public static void turnXSLtoPDF(File xmlFile, File pdfFile) throws IOException {
		turnXSLtoPDF(xmlFile, pdfFile, null);
	}

	/**
	 * Renders the export XML (a <dtm> document) to pdfFile through ichat.xsl and FOP. Relative
	 * links in the XML resolve against the PDF's folder. FOP's events go to listener, if any.
	 */
	public static void turnXSLtoPDF(File xmlFile, File pdfFile, EventListener listener) throws IOException {
		// The FOP configuration comes from the classpath, and both streams are closed by
		// try-with-resources.
		try (InputStream conf = Splitter.class.getResourceAsStream("/fop.xconf");
				OutputStream out = new BufferedOutputStream(new FileOutputStream(pdfFile))) {
			// The configuration's base URI is the PDF's folder, so relative references resolve
			// there.
			FopFactory fopFactory = new FopConfParser(conf, pdfFile.getAbsoluteFile().getParentFile().toURI()).getFopFactoryBuilder().build();
			FOUserAgent userAgent = fopFactory.newFOUserAgent();
			if (listener != null) {
				userAgent.getEventBroadcaster().addEventListener(listener);
			}
			Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, userAgent, out);
			Transformer transformer = TransformerFactory.newInstance().newTransformer(
					new StreamSource(Splitter.class.getResource("/ichat.xsl").toString()));
			transformer.transform(new StreamSource(xmlFile), new SAXResult(fop.getDefaultHandler()));
		} catch (SAXException | TransformerException e) {
			// SAX and transformer errors are wrapped so callers handle a single IOException.
			throw new IOException(e);
		}
		if (Main.DEBUG) {
			System.out.println("PDF written: " + pdfFile);
		}
	}
}
