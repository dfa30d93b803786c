/*
 * A window in three parts: the backups from BackupLoader.findBackups, the reports of the chosen
 * backup, and a browser showing the chosen report's page, with a Save button. backups and
 * backupInfos are parallel lists indexed by the list widget's selection, and summaries matches the
 * table's rows one to one. Choosing a backup resets all per-backup state, loads the backup through
 * the shared ScavengerFileFilter inside a loading window, and then reads the keybag back from the
 * filter's static map. Choosing a report builds its page in another loading window, or opens a
 * gallery for a photo summary. shownSummary and shownPage are set together and drive Save.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The backup browser window: the backups found on this computer, the summaries (reports) of the
 * chosen one from the program's ScavengerFileFilter, the chosen summary's page, and Save.
 */
public class ScavengerUI {
	private final Shell myShell;
	private final org.eclipse.swt.widgets.List backupList;
	private final Table summaryTable;
	private final Browser myBrowser;
	private final Button saveButton;
	private final Label status;
	private final ScavengerFileFilter filter;
	private final List<File> backups;
	/**
	 * Parallel to backups: the same index gives that backup's info map, which holds the "udid",
	 * "name" and "datelong" entries.
	 */
	private final List<HashMap<String, Object>> backupInfos = new ArrayList<HashMap<String, Object>>();
	private final List<ScavengerSummary> summaries = new ArrayList<ScavengerSummary>();

	/**
	 * Per-backup state, replaced by chooseBackup each time a backup is chosen.
	 */
	private File backupFolder;
	private String udid;
	private Keybag keybag;
	/**
	 * Non-null only after a page was built successfully. The Save button is enabled exactly then,
	 * so save() can rely on it.
	 */
	private ScavengerHTMLSummary shownSummary;
	private File shownPage;

	public ScavengerUI(Display display, ScavengerFileFilter filter) {
		this.filter = filter;
		myShell = new Shell(display);
		myShell.setText(Util.getProductName());
		myShell.setImages(Main.icons);
		myShell.setLayout(new FillLayout());
		// Only the WhatsApp kind of the program gets the Backup menu bar.
		if (Kind.softwareKind == Kind.SoftwareKind.WHATSAPP) {
			// the chat apps' filtered backup of a phone on USB
			Splitter.addBackupMenu(myShell);
		}
		SashForm sash = new SashForm(myShell, SWT.HORIZONTAL);

		Composite left = new Composite(sash, SWT.NONE);
		left.setLayout(new GridLayout(1, false));
		new Label(left, SWT.NONE).setText("Backups");
		backupList = new org.eclipse.swt.widgets.List(left, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		backupList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		new Label(left, SWT.NONE).setText("Reports");
		summaryTable = new Table(left, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		summaryTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite right = new Composite(sash, SWT.NONE);
		right.setLayout(new GridLayout(2, false));
		myBrowser = new Browser(right, SWT.NONE);
		myBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// Links with the display: scheme are handed to the desktop instead of loading in the
		// browser.
		myBrowser.addLocationListener(LocationListener.changingAdapter(Splitter::openInternalLink));
		saveButton = new Button(right, SWT.PUSH);
		saveButton.setText("Save...");
		saveButton.setEnabled(false);
		status = new Label(right, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		sash.setWeights(new int[] {1, 3});

		backups = BackupLoader.findBackups();
		for (File backup : backups) {
			HashMap<String, Object> info;
			try {
				info = BackupLoader.readInfo(backup);
			} catch (Exception e) {
				// When readInfo fails, the row is built from the folder's name and modification
				// time, so the backup still shows in the list and can be chosen.
				info = new HashMap<String, Object>();
				info.put("udid", backup.getName());
				info.put("name", backup.getName());
				info.put("datelong", backup.lastModified());
			}
			backupInfos.add(info);
			// The cast needs "datelong" to be a Long, which both readInfo's map and the fallback
			// above must provide.
			backupList.add(info.get("name") + " - " + Util.getDateFormatDateTimeShort().format(new Date((Long) info.get("datelong"))));
		}
		status.setText(backups.isEmpty() ? "No backups found." : "Choose a backup.");

		backupList.addListener(SWT.Selection, e -> chooseBackup(backupList.getSelectionIndex()));
		summaryTable.addListener(SWT.Selection, e -> showSummary(summaryTable.getSelectionIndex()));
		// a chat is saved as the type chosen from a menu
		final Menu saveTypes = new Menu(saveButton);
		// One menu entry per DCSaveType. Labels are picked by ordinal, so the label array must
		// have an entry, in the same order, for every value; there are five here.
		for (DecipherChatSummary.DCSaveType type : DecipherChatSummary.DCSaveType.values()) {
			MenuItem item = new MenuItem(saveTypes, SWT.PUSH);
			item.setText(new String[] {"HTML (folder with attachments)", "PDF", "CSV", "PDF of daily counts", "PDF of monthly counts"}[type.ordinal()]);
			item.addListener(SWT.Selection, e -> {
				((DecipherChatSummary) shownSummary).setSaveParameters(type);
				save();
			});
		}
		saveButton.addListener(SWT.Selection, e -> {
			// A chat first asks which type to save as; any other summary saves at once.
			if (shownSummary instanceof DecipherChatSummary) {
				saveTypes.setVisible(true);
			} else {
				save();
			}
		});

		// A default size of 1100 by 720, replaced by the position and size saved in the
		// preferences, which the listener below keeps up to date.
		Rectangle bounds = Util.calculateWindowLocation(null, display, 1100, 720, Preferences.MAIN_WINDOW_LOCATION, Preferences.MAIN_WINDOW_SIZE);
		myShell.setBounds(bounds);
		Util.addListenerToSaveLoc(myShell, Preferences.MAIN_WINDOW_LOCATION, Preferences.MAIN_WINDOW_SIZE);
	}

	public void open() {
		myShell.open();
		// Returns only once the window has been disposed.
		Main.runUntilDisposed(myShell);
	}

	private boolean isTrial() {
		// Trial status is per device, so it depends on the chosen backup's udid, which is null
		// before any backup is chosen.
		return Registration.isTrialForUDID(udid);
	}

	/**
	 * Loads the backup (its password is asked for when it is encrypted) and lists its summaries.
	 */
	private void chooseBackup(int index) {
		// -1 arrives when the selection is cleared.
		if (index < 0) {
			return;
		}
		final File folder = backups.get(index);
		backupFolder = folder;
		udid = (String) backupInfos.get(index).get("udid");
		// The filter must know the udid before loading, because validateAndInfo files the keybag
		// under it. currentMBDB is cleared so a failed load can't leave the previous backup's file
		// list in place.
		filter.currentUDID = udid;
		filter.currentMBDB = null;
		summaries.clear();
		summaryTable.removeAll();
		shownSummary = null;
		saveButton.setEnabled(false);
		myBrowser.setText("");
		final LoadingDialog loading = new LoadingDialog(myShell.getDisplay(), "Loading backup...");
		final String[] error = new String[1];
		// The two try blocks are separate, so summaries are still built when loading fails, with
		// currentMBDB null, and summaries that scan the folder can still work. A second error
		// replaces the first.
		loading.runAndWait(() -> {
			try {
				BackupLoader.loadBackup(folder, filter, loading, null);
			} catch (Exception e) {
				error[0] = "Could not read the backup's file list: " + e;
				if(Main.DEBUG) e.printStackTrace();
			}
			try {
				for (ScavengerSummary s : filter.generateSummaries(filter.currentMBDB, folder)) {
					// Disabled summaries never enter the list, so table row n is always
					// summaries.get(n).
					if (s.isEnabled) {
						summaries.add(s);
					}
				}
			} catch (Exception e) {
				error[0] = "Could not read the backup: " + e;
				if(Main.DEBUG) e.printStackTrace();
			}
		});
		loading.close();
		// The keybag is read back from the filter's map under this udid. A backup whose load never
		// reached validateAndInfo comes back as encrypted with no keybag.
		org.apache.commons.lang3.tuple.Pair<Keybag, Boolean> keyPair = ScavengerFileFilter.parseKeybag(udid, false);
		keybag = keyPair.getLeft();
		for (ScavengerSummary s : summaries) {
			TableItem item = new TableItem(summaryTable, SWT.NONE);
			item.setText(s.getTitle());
			Image image = s.getDynamicImage(myShell.getDisplay());
			item.setImage(image != null ? image : Util.loadImage(myShell.getDisplay(), "res/" + s.getImageName()));
		}
		// A load or summary error is shown first, then the locked notice, and otherwise the number
		// of reports.
		if (error[0] != null) {
			status.setText(error[0]);
		} else if (keyPair.getRight() && keybag == null) {
			status.setText("The backup is encrypted and was not unlocked: its files can't be read.");
		} else {
			status.setText(summaries.size() + " reports.");
		}
	}

	/** Makes the summary's page, with its loading window, and shows it; a photo summary opens its gallery window. */
	private void showSummary(int index) {
		// A photo summary opens its own window and leaves the shown page and the Save button as
		// they were.
		if (index >= 0 && summaries.get(index) instanceof ScavengerPhotoSummary) {
			new NicePhotoGallery(myShell, (ScavengerPhotoSummary) summaries.get(index), keybag, backupFolder, udid, isTrial()).open();
			return;
		}
		// A summary of any other type does nothing here.
		if (index < 0 || !(summaries.get(index) instanceof ScavengerHTMLSummary)) {
			return;
		}
		final ScavengerHTMLSummary summary = (ScavengerHTMLSummary) summaries.get(index);
		final boolean trial = isTrial();
		final LoadingDialog loading = new LoadingDialog(myShell.getDisplay(), summary.getLoadingTitle());
		loading.appendText(summary.getLoadingMessage());
		final File[] page = new File[1];
		final String[] error = new String[1];
		loading.runAndWait(() -> {
			try {
				page[0] = summary.getHTMLForSummary(keybag, trial, backupFolder, udid);
			} catch (Exception e) {
				error[0] = e.toString();
				if(Main.DEBUG) e.printStackTrace();
			}
		});
		loading.close();
		// A failure clears shownSummary and disables Save, so Save can never copy a page that was
		// not made.
		shownSummary = page[0] != null ? summary : null;
		shownPage = page[0];
		saveButton.setEnabled(shownSummary != null);
		String html = null;
		try {
			// The whole page is read so its first characters can be checked.
			html = page[0] == null ? null : new String(Files.readAllBytes(page[0].toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			error[0] = e.toString();
		}
		if (html != null && html.startsWith("<!DOCTYPE NETSCAPE-Bookmark-file-1>")) {
			// the browser takes a bookmarks file by its content for one to download, not to show
			myBrowser.setText(html, true);
			status.setText(summary.getTitle());
		} else if (html != null) {
			// A normal page is loaded by URL, so files it names relative to its own location are
			// found.
			myBrowser.setUrl(page[0].toURI().toString());
			status.setText(summary.getTitle());
		} else {
			// The error text is escaped, because exception messages can hold markup characters.
			myBrowser.setText("<h3>" + StringEscapeUtils.escapeHtml4(summary.getTitle()) + "</h3><p>Could not read it: "
					+ StringEscapeUtils.escapeHtml4(error[0]) + "</p>");
			status.setText("");
		}
	}

	/**
	 * Saves the shown summary where the user chooses: the summary's own way (doCustomSave), else
	 * a copy of its page; then opens what was saved.
	 */
	private void save() {
		final ScavengerHTMLSummary summary = shownSummary;
		final boolean trial = isTrial();
		// A trial user is stopped here before the file dialog opens, when the summary forbids
		// trial saving.
		if (trial && !summary.allowTrialSave()) {
			Main.dialogIt("Saving this report needs the full version.", "Trial", myShell.getDisplay(), myShell);
			return;
		}
		FileDialog fd = new FileDialog(myShell, SWT.SAVE);
		fd.setOverwrite(true);
		// "description|*.ext1;*.ext2|name" offers several types
		String[] saveName = summary.getDefaultSaveName().split("\\|");
		// For example, "Text|*.txt;*.csv|notes" gives one filter named Text with those endings and
		// the file name notes. A plain "report.html" splits into one part, which becomes the file
		// name.
		if (saveName.length == 3) {
			fd.setFilterNames(new String[] {saveName[0]});
			fd.setFilterExtensions(new String[] {saveName[1]});
		}
		fd.setFileName(saveName[saveName.length - 1]);
		fd.setFilterPath((String) Preferences.getPreferenceItem(Preferences.SAVE_LOCATION, System.getProperty("user.home")));
		final String location = fd.open();
		if (location == null) {
			return;
		}
		// The chosen folder becomes the starting folder of the next save dialog.
		Preferences.setPreferenceItem(Preferences.SAVE_LOCATION, new File(location).getParent());
		final File page = shownPage;
		final LoadingDialog loading = new LoadingDialog(myShell.getDisplay(), "Saving...");
		final String[] error = new String[1];
		loading.runAndWait(() -> {
			try {
				// The summary's own save runs first; only when it returns false is the page file
				// copied.
				if (!summary.doCustomSave(location, keybag, trial, backupFolder, udid)) {
					PDB.copyFile(page, new File(location));
				}
			} catch (Exception e) {
				error[0] = e.toString();
				if(Main.DEBUG) e.printStackTrace();
			}
		});
		loading.close();
		// On failure nothing is opened, and the status line keeps its old text.
		if (error[0] != null) {
			Main.dialogIt("Could not save to " + location + ": " + error[0], "Not Saved", myShell.getDisplay(), myShell);
			return;
		}
		status.setText(summary.getCustomSaveMessage(location));
		// The summary may name something other than the saved file to open, such as a folder.
		Program.launch(summary.getCustomSaveOpenLocation(location));
	}

	/**
	 * A LIKE pattern that finds a phone number in the address book by its last digits, whatever
	 * its formatting (the digits-only form of the stored number is matched); an email address
	 * as it is; null when the address has neither.
	 */
	public static String getPhoneSuffix(String address) {
		if (address == null) {
			return null;
		}
		// An email address is passed through as it is, with no wildcard.
		if (address.indexOf('@') >= 0) {
			return address;
		}
		// For example, "+1 (555) 010-0199" becomes "15550100199". If Util.getShortPhone returns a
		// shorter form, the result is "%" plus that form, so any stored number ending in those
		// digits matches; otherwise the full digit string is returned.
		String digits = address.replaceAll("[^0-9]", "");
		if (digits.length() == 0) {
			return null;
		}
		String shortPhone = Util.getShortPhone(digits);
		return shortPhone.length() < digits.length() ? "%" + shortPhone : digits;
	}
}
