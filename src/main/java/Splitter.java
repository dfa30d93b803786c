import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.fop.events.EventListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The text-message window: the devices of the store, the chosen device's conversations and the
 * chosen conversation as a page in the browser. Also the static helpers for writing export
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
	protected Label statusLabel;
	protected ProgressBar progressBar;
	private MessagesDict messagesDict;
	private BackupFileFilter myFilter;

	/**
	 * The window: devices, the chosen device's conversations, and the chosen conversation in the
	 * browser, with a status line and progress bar below.
	 */
	public Splitter(Display display) {
		super(display);
		myShell.setLayout(new GridLayout(3, false));
		myBackupsList = makeList("Devices", SWT.SINGLE, 220);
		myContactsList = makeList("Conversations", SWT.MULTI, 260);
		myBrowser.moveBelow(myContactsList);
		myBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		statusLabel = new Label(myShell, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		progressBar = new ProgressBar(myShell, SWT.HORIZONTAL);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		myBackupsList.addListener(SWT.Selection, e -> deviceSelected());
		myContactsList.addListener(SWT.Selection, e -> showConversation());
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
			if (other != null && !other.equals(MessagesDict.THE_ALL_CONTACT) && !isGroupConvo(other)) {
				String name = Main.askText(myShell, "Rename Contact", "Name of " + other + ":", chosen[0].getText(), SWT.NONE);
				if (name != null && name.trim().length() > 0) {
					renameContact(getSelectedDevice(), other, name.trim());
				}
			}
		});
	}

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
	 * Loads the phones' backups and this computer's Messages (its database, those named in the
	 * preferences, and the archives) into the store while a loading window shows the progress.
	 */
	public void runImports() {
		final LoadingDialog loading = new LoadingDialog(myShell.getDisplay(), "Loading messages...");
		loading.runAndWait(() -> {
			if (BackupLoader.loadBackups(myFilter, loading) == 0) {
				loading.appendText("No backups found.");
			}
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
		String chosen = getSelectedDevice();
		sortedDevices.clear();
		deviceInfoTable.clear();
		myBackupsList.removeAll();
		try {
			Connection conn = SqliteJDBC.connectToDB(MessagesDict.getDatabaseFile());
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
			throw new RuntimeException(e);
		}
		sortedDevices.add("ADD_DEVICE");
		for (String did : sortedDevices) {
			TableItem item = new TableItem(myBackupsList, SWT.NONE);
			item.setData(did);
			HashMap<String, String> info = deviceInfoTable.get(did);
			item.setText(info == null ? "Add a device (load new backups)" : info.get("name") + " (" + mapTypeToName(info.get("type")) + ")");
		}
		int index = Math.max(0, sortedDevices.indexOf(chosen));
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

	/** Lists the conversations of the chosen device, the latest first, under "All Contacts". */
	private void deviceSelected() {
		String did = getSelectedDevice();
		if ("ADD_DEVICE".equals(did)) {
			myBackupsList.deselectAll();
			runImports();
			refreshAllFromPDB();
			return;
		}
		myContactsList.removeAll();
		myBrowser.setUrl(getInitialURL());
		if (did == null) {
			return;
		}
		String[] dids = new String[] {did};
		ArrayList<String> others = messagesDict.getSortedRecipientsByDateForDevice(dids, false);
		others.add(0, MessagesDict.THE_ALL_CONTACT);
		for (String other : others) {
			TableItem item = new TableItem(myContactsList, SWT.NONE);
			item.setData(other);
			item.setText(other.equals(MessagesDict.THE_ALL_CONTACT) ? other : MessagesDict.lookupNameForContact(dids, other, false));
		}
	}

	void renameDevice(String did, String name) {
		MessagesDict.renameDevice(getUDID(did), name);
		refreshAllFromPDB();
	}

	void renameContact(String did, String other, String name) {
		MessagesDict.renameContact(other, getUDID(did), name, null);
		deviceSelected();
	}

	/**
	 * Shows the chosen conversations of the chosen device in the browser, after making the
	 * thumbnails of their attachments (on a worker thread, with the progress bar).
	 */
	private void showConversation() {
		final String did = getSelectedDevice();
		TableItem[] chosen = myContactsList.getSelection();
		if (!deviceInfoTable.containsKey(did) || chosen.length == 0) {
			return;
		}
		final String[] dids = new String[] {did};
		final String[] numbers = new String[chosen.length];
		for (int i = 0; i < chosen.length; i++) {
			numbers[i] = (String) chosen[i].getData();
		}
		final boolean trial = Registration.isTrialForUDID(getUDID(did));
		final String deviceName = deviceInfoTable.get(did).get("name");
		new Thread(() -> {
			try {
				updateText(statusLabel, "Making thumbnails...");
				MessagesDict.generateThumbsForRecipientsAndDevice(numbers, dids, progressBar, null, null);
				updateText(statusLabel, "");
				final File page = writeConversationPage(numbers, dids, trial, deviceName);
				inMainThread2(() -> myBrowser.setUrl(page.toURI().toString()), myShell);
			} catch (Exception e) {
				updateText(statusLabel, "Could not show the conversation: " + e);
				if(Main.DEBUG) e.printStackTrace();
			}
		}).start();
	}

	/**
	 * The page of the conversations, oldest message first; a trial device shows only the most
	 * recent trialMessageCount() of them.
	 */
	private File writeConversationPage(String[] numbers, String[] dids, boolean trial, String deviceName) throws IOException {
		MessagesDict.ResourceIterator<PDB.Message> itr = messagesDict.getMsgItrForRecipientsAndDevice(numbers, dids, !trial);
		ArrayList<PDB.Message> messages = new ArrayList<PDB.Message>();
		while (itr.hasNext() && (!trial || messages.size() < trialMessageCount())) {
			messages.add(itr.next());
		}
		long total = itr.count();
		String deviceNumbers = itr.getDeviceAccounts();
		itr.close();
		if (trial) {
			Collections.reverse(messages);
		}
		File page = File.createTempFile("convo", ".html");
		page.deleteOnExit();
		Writer htmlWriter = getUTF8Writer(page);
		htmlWriter.write("<html><head><meta charset='utf-8'><style>body{font-family:sans-serif;font-size:14px} .header{font-weight:bold;margin-bottom:12px}"
				+ " .trial{background:#fff3cd;padding:6px;margin-bottom:12px} .msg{clear:both;max-width:70%;margin:4px;padding:6px 10px;border-radius:12px}"
				+ " .in{float:left;background:#e5e5ea} .out{float:right;background:#cfe3ff} .meta{font-size:11px;color:#555} .msg p{margin:4px 0}"
				+ " .msg img{max-width:100%}</style></head><body>");
		writeHTMLConvoHeader(htmlWriter, deviceName, numbers, dids);
		if (trial && total > messages.size()) {
			htmlWriter.write("<div class='trial'>Trial version: only the most recent " + messages.size() + " of " + total
					+ " messages are shown. Register a license code to see them all.</div>");
		}
		DateFormat formatter = Util.getDateFormatDateTimeMedium();
		for (PDB.Message m : messages) {
			writeHTMLMessage(m, htmlWriter, null, null, formatter, Util.getDateFormatForAttachments(), numbers, dids, "Me", deviceName, deviceNumbers, null);
		}
		htmlWriter.write("</body></html>");
		htmlWriter.close();
		return page;
	}

	/** How many messages of a conversation a trial device shows. */
	protected int trialMessageCount() {
		return 3;
	}

	/** The conversation's heading: whose messages with whom. */
	protected void writeHTMLConvoHeader(Writer htmlWriter, String fromString, String[] rawOtherContacts, String[] dids) throws IOException {
		htmlWriter.write("<div class='header'>Messages of " + StringEscapeUtils.escapeHtml4(fromString) + " with ");
		htmlWriter.write(getNames(dids, rawOtherContacts, true));
		htmlWriter.write("</div>");
	}

	/**
	 * Writes one message as a bubble: sender and date, text or group change, and the
	 * attachment's thumbnail (its name where there is none). The export arguments
	 * (copyImagesPath, copyImagesRelativePath, attachmentFormatter, defaultThumbLocs) are not
	 * used for text messages yet, as nothing is exported; returns whether a copy failed, so false.
	 */
	protected boolean writeHTMLMessage(PDB.Message m, Writer htmlWriter, String copyImagesPath, String copyImagesRelativePath, DateFormat formatter,
			DateFormat attachmentFormatter, String[] rawOtherContacts, String[] dids, String fromName, String deviceNameOnly, String allDeviceNumbers,
			HashMap<String, String> defaultThumbLocs) throws IOException {
		String[] device = new String[] {m.device};
		String sender = m.incoming ? MessagesDict.lookupNameForContact(device, isGroupConvo(m.name) ? m.chat_sender : m.name, false) : fromName;
		if (!m.incoming && rawOtherContacts != null && (rawOtherContacts.length > 1 || rawOtherContacts[0].equals(MessagesDict.THE_ALL_CONTACT))) {
			sender = sender + " to " + MessagesDict.lookupNameForContact(device, m.name, false);
		}
		htmlWriter.write("<div class='msg " + (m.incoming ? "in" : "out") + "'><div class='meta'>");
		htmlWriter.write(StringEscapeUtils.escapeHtml4(sender + ", " + formatter.format(m.date)) + "</div>");
		if (m.item_type == 2 && m.group_title != null) {
			htmlWriter.write("<p><i>" + StringEscapeUtils.escapeHtml4("named the conversation \u201c" + m.group_title + "\u201d") + "</i></p>");
		} else if (m.item_type == 1 && m.group_action_other != null) {
			htmlWriter.write("<p><i>" + StringEscapeUtils.escapeHtml4((m.group_action_type == 0 ? "added " : "removed ")
					+ MessagesDict.lookupNameForContact(device, m.group_action_other, false)) + "</i></p>");
		} else if (m.message != null && m.message.trim().length() > 0) {
			htmlWriter.write("<p>" + StringEscapeUtils.escapeHtml4(m.message).replace("\n", "<br/>") + "</p>");
		}
		if (m.preview != null) {
			htmlWriter.write("<img src=\"" + Util.imgSrcUrl(m.preview) + "\"/>");
		} else if (m.picture != null) {
			htmlWriter.write("<p>[" + StringEscapeUtils.escapeHtml4(new File(m.picture).getName()) + "]</p>");
		}
		htmlWriter.write("</div>");
		return false;
	}

	/** The names of the conversation's contacts, ready for HTML. */
	protected String getNames(String[] dids, String[] rawOtherContacts, boolean withNumber) {
		return StringEscapeUtils.escapeHtml4(MessagesDict.lookupNamesForContacts(dids, rawOtherContacts, withNumber));
	}

	public void changing(LocationEvent event) {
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
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
	}

	/**
	 * Replaces characters that can't be in a file name (path separators, wildcards, quotes,
	 * control characters) with '_'.
	 */
	public static String sanitizeForFileName(String name) {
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
		FopFactory fopFactory = FopFactory.newInstance(pdfFile.getAbsoluteFile().getParentFile().toURI());
		FOUserAgent userAgent = fopFactory.newFOUserAgent();
		if (listener != null) {
			userAgent.getEventBroadcaster().addEventListener(listener);
		}
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(pdfFile))) {
			Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, userAgent, out);
			Transformer transformer = TransformerFactory.newInstance().newTransformer(
					new StreamSource(Splitter.class.getResource("/ichat.xsl").toString()));
			transformer.transform(new StreamSource(xmlFile), new SAXResult(fop.getDefaultHandler()));
		} catch (FOPException | TransformerException e) {
			throw new IOException(e);
		}
		if (Main.DEBUG) {
			System.out.println("PDF written: " + pdfFile);
		}
	}
}
