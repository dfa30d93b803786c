/*
 * Drives a browser-based wizard that turns a downloaded account archive (a JSON file, a folder, or
 * one or more zip files) into PDF transcripts of direct-message conversations. Navigation requests
 * are intercepted in changing() to open dialogs or run actions, and each finished page load is
 * dispatched in completed() to a handler for that page. The fields _workingInstaRoot,
 * _exportTarget and _profileInfo carry state from page to page: import sets the root and target,
 * identification fills the profile, the conversation page fills a selection object, and the export
 * reads all of them. Archives that hold a single messages.json are parsed here and written as XML
 * for Splitter to render, while per-conversation message_1.json files are handed to
 * FacebookMessages. Slow work runs on new threads, which reach the page through
 * mainThreadBrowserExec and inMainThread2.
 */
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Controller for the whole wizard. Its instance fields are written by earlier pages and read by
 * later ones, so a page reached out of order (for example, the export page before a root is
 * chosen) meets null fields rather than defaults.
 */
public class InstagramMessages extends SocialExporterUI implements Reloadable
{
	public InstagramMessages(Display display)
	{
		super(display);
	}

	/**
	 * The wizard starts on the welcome page, where completed() shows the license button once the
	 * page has loaded.
	 */
	public String getInitialURL()
	{
		return Util.getHTMLResURL("res/dig/welcome.html");
	}

	/**
	 * Address changes need no work here: actions are taken in changing() before a load starts and
	 * in completed() after it ends.
	 */
	public void changed(final LocationEvent levt)
	{
		if (Main.DEBUG) System.out.println("changed to location (nop): " + levt.location);
	}

	public void changed(ProgressEvent event) 
	{
		if (Main.DEBUG) System.out.println("progress loading changed (nop): " + event);
	}

	/**
	 * Dispatches by substring of the loaded URL, so query strings appended to a page address still
	 * match. The checks do not overlap: "res/dig/customize-export.html" does not contain
	 * "res/dig/export.html", because "customize-" sits between the folder and the file name.
	 */
	public void completed(ProgressEvent event)
	{
		if (myBrowser == null)
		{
			System.out.println("browser is null, aborting");
			return;
		}
		// Runs on every finished load that has a browser and a URL, before any page-specific
		// handler below.
		ensureJavascript();
		final String location = myBrowser.getUrl();
		if (location == null)
		{
			System.out.println("how did we get a null location???");
			return;
		}
		// Each of these handlers returns quickly. The identify, conversation and export handlers
		// start their own threads, so the UI thread is not held while files are read.
		if (location.contains("res/dig/identify.html"))
		{
			constructProfileInfo();
		}
		else if (location.contains("res/dig/convo-select.html"))
		{
			populateConversationChoices();
		}
		else if (location.contains("res/dig/export.html"))
		{
			doExport();
		}
		else if (location.contains("res/dig/customize-export.html"))
		{
			adjustLicenseInfo();
			// The date range is filled in from preferences only after the page has loaded.
			// _exportOptions was already reset when navigation to this page began in changing().
			ThirdPartyExportUtil.ExportOptionsSelection.initializeDateRangeFromPrefs(InstagramMessages.this);
		}
		else if (location.contains("res/dig/welcome.html"))
		{
			showMyLicenseButton();
		}
		else if (location.contains("res/dig/select-download-files.html"))
		{
			populateExistingExportChoices();
		}
	}

	/**
	 * Called before each navigation. Setting levt.doit to false cancels the load inside the
	 * embedded browser; every action URL below does this so that it works like a button. Any
	 * Throwable is rethrown wrapped in a RuntimeException.
	 */
	public void changing(final LocationEvent levt)
	{
		try
		{
			if (Main.DEBUG) System.out.println("Requested change to location: " + levt.location + levt);
			if (levt.location == null)
			{
				return;
			}
			// External web links are sent to the system browser, so the wizard page stays where it
			// is.
			if ((levt.location.startsWith("http://") || levt.location.startsWith("https://")))
			{
				levt.doit = false;
				Util.openURLInBrowser(levt.location);
			}
			else if (levt.location.contains("register.html"))
			{
				// show register message dialog
				final String ownerName = _profileInfo.get(DISPLAY_NAME).toString();
				// "IDENTITIY" holds the list of registration IDs, and its first element is the
				// primary one. If the list is empty, getFirst throws NoSuchElementException, which
				// the outer catch wraps.
				final LinkedList<String> ownerIDs = (LinkedList)_profileInfo.get("IDENTITIY");
				final String primaryEmail = ownerIDs.getFirst();
				// After a successful registration, reload() re-navigates only when the customize
				// page is showing, so its license fields are worked out again.
				if (Registration.registerUDID(primaryEmail, ownerName, myShell, this))
				{
					// clear into trial mode
					reload();
				}
				levt.doit = false;
			}
			else if (levt.location.contains("licmgmt.html"))
			{
				Registration.openLicenseManagement();
				levt.doit = false;
			}
			else if (levt.location.contains("prompt_select_messages"))
			{
				// Starts the dialog in the remembered "saveLocation" folder, falling back to the
				// user's Downloads folder when no value is stored or the stored folder no longer
				// exists.
				String filterPath = (String)Preferences.getPreferenceItem("saveLocation", System.getProperty("user.home") + File.separator + "Downloads");
				if (filterPath == null || !(new File(filterPath).exists()))
				{
					filterPath = System.getProperty("user.home") + File.separator + "Downloads";
				}
				// Multi-select lets the user pick every part of a split zip. open() returns the
				// first selected path, or null on cancel; fuzzyHandleImportFile treats null as "go
				// back to the file selection page".
				FileDialog dialog = new FileDialog(myShell, SWT.OPEN | SWT.MULTI);
				dialog.setFilterPath(filterPath);
				dialog.setFilterExtensions (new String [] {"*.json;*.zip"});
				final String importFilePath = dialog.open();
				if (Main.DEBUG) System.out.println("Selected messages file: " + importFilePath);
				fuzzyHandleImportFile(importFilePath, dialog.getFileNames());
				levt.doit = false;
			}
			else if (levt.location.contains("res/dig/customize-export.html"))
			{
				// Clears earlier export choices before the customize page loads, so one export's
				// options do not carry into the next.
				_exportOptions.reset();
			}
			else if (levt.location.contains("check-update"))
			{
				levt.doit = false;
				Util.checkForUpdates(true);
			}
			else if (levt.location.startsWith("ddselect://decipher/"))
			{
				levt.doit = false;
				final String url = levt.location.substring(20);
				final String absolutePath = java.net.URLDecoder.decode(url);
				fuzzyHandleImportFile(absolutePath);
			}
		}
		catch (Throwable t)
		{
			throw new RuntimeException(t);
		}
	}

	/**
	 * Only the customize page is re-navigated. Reloading it makes changing() reset the options and
	 * completed() run adjustLicenseInfo again, which picks up a new registration state.
	 */
	public void reload()
	{
		final String location = myBrowser.getUrl();
		if (location.contains("customize-export.html"))
		{
			myBrowser.setUrl(location);
		}
	}

	/**
	 * Identity of the archive owner, keyed by DISPLAY_NAME, "full_name", USERNAME, EMAIL,
	 * "IDENTITIY" (list of registration IDs) and "emails". It stays null until a profile file or
	 * the identify page supplies one; populateConversationChoices sends the user back to the
	 * instructions page when it is still null.
	 */
	private Map<String,Object> _profileInfo = null;

	private void adjustLicenseInfo()
	{
		final Thread licenseLookup = new Thread(new Runnable(){public void run()
		{
			final String ownerName = _profileInfo.get(DISPLAY_NAME).toString();
			final LinkedList<String> ownerIDs = (LinkedList)_profileInfo.get("IDENTITIY");
			final String primaryEmail = ownerIDs.getFirst();
			if (Main.DEBUG)
			{
				System.out.println(ownerIDs);
				System.out.print("Who am I? ");
				for (final String activationHook : ownerIDs)
				{
					System.out.print(activationHook);
					System.out.print(" ,");
				}
				System.out.print("\n");
			}
			// Each value is inserted into a single-quoted JavaScript string literal, so
			// escapeEcmaScript keeps quotes or backslashes in names from breaking the script.
			final StringBuilder sb = new StringBuilder();
			sb.append("$('#acctemail').val('");
			if (primaryEmail != null)
			{
				sb.append(StringEscapeUtils.escapeEcmaScript(primaryEmail));
			}
			else
			{
				sb.append("unknown");
			}
			sb.append("'); $('#acctname').val('");
			if (ownerName != null)
			{
				sb.append(StringEscapeUtils.escapeEcmaScript(ownerName));
			}
			else
			{
				sb.append("unknown");
			}
			sb.append("');");
			// more than one
			if (ownerIDs.size() > 1)
			{
				sb.append("$('.devicename').text('");
				sb.append(StringEscapeUtils.escapeEcmaScript(primaryEmail));
				sb.append("');");
			}
			mainThreadBrowserExec(sb.toString());
			sb.setLength(0);
			// Stops at the first non-trial ID; the export path in doExport uses the same rule.
			boolean trial = true;
			for (final String anEmail : ownerIDs)
			{
				if (!Registration.isTrialForUDID(anEmail))
				{
					trial = false;
					break;
				}
			}
			// A trial locks the date-range control. A per-device trial asks for a code; otherwise
			// the page shows how many activations remain.
			if (trial)
			{
				sb.append("$('#daterange').attr('disabled', true);");
				if (Registration.isPerDeviceTrial())
				{
					sb.append("$('#need_code').show();");
				}
				else
				{
					sb.append("$('#need_activation').show();");
					// A count of zero or less hides the activate button, because no activation
					// could succeed.
					final long numActivations = Registration.remainingActivations();
					sb.append("$('#num_activations').text('");
					sb.append(java.lang.Long.toString(numActivations, 10));
					sb.append("');");
					// if no remaining activations, lose the activation button
					if (numActivations <= 0)
					{
						sb.append("$('#activate_button').hide();");
					}
				}
				mainThreadBrowserExec(sb.toString());
				// Writes the candidate IDs to the license log, so the ID the license should match
				// can be found later.
				if (!Registration.isPerDeviceTrial() && ownerIDs != null)
				{
					Registration.licenseLog("potential uuids - " + String.join(", ", ownerIDs));
				}
			}
		}});
		licenseLookup.start();
	}
	
	/**
	 * Counts the elements of the top-level "messages" array by skipping each one, without building
	 * the messages in memory. Other top-level keys are skipped, and a file with no "messages" key
	 * gives 0. The reader and stream are closed only when parsing completes.
	 */
	private int countMessages(File convoFile) throws IOException
	{
		int total = 0;		
		FileInputStream fis = FileUtils.openInputStream(convoFile);
		final JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
		reader.beginObject();
		while(reader.hasNext())
		{
			final String rootKey = reader.nextName();
			if ("messages".equals(rootKey))
			{
				reader.beginArray();
				while (reader.hasNext())
				{
					++total;
					reader.skipValue();
				}
				reader.endArray();
			}
			else
			{
				reader.skipValue();
			}
		}
		reader.endObject();
		reader.close();
		fis.close();
		return total;
	}

	/**
	 * Runs the export on a new thread. In order, it checks that the target can be written, loads
	 * the optional media map, creates a time-stamped output folder, then chooses the old or new
	 * format by whether messages.json exists in the root.
	 */
	private void doExport()
	{
		final Thread exportThread = new Thread(new Runnable(){public void run()
		{
			// A target that cannot be written shows an error on the page and ends the thread
			// before any folder is created.
			if (!_exportTarget.canWrite())
			{
				mainThreadBrowserExec("$('#export_permission_folder').text(\"" + StringEscapeUtils.escapeEcmaScript(_exportTarget.getAbsolutePath()) + "\");$('#export_permission_error').show();");
				return;
			}
			final StringBuilder sb = new StringBuilder(500);
			final Map<String,Object> profileInfo = _profileInfo;
			final LinkedList<String> ownerIDs = (LinkedList)_profileInfo.get("IDENTITIY");
			boolean isTrial = true;
			for (final String aHook : ownerIDs)
			{
				if (!Registration.isTrialForUDID(aHook))
				{
					isTrial = false;
					break;
				}
			}
			mainThreadBrowserExec("$('#exportbar').css('width', '0%'); $('#oginfo').text('Reading downloaded photo/video metadata...');");
			Map<String, String> mediaMap;
			// The media map links a message date to a local media file. If media.json is missing
			// or unreadable, the map is null and the export goes on using only the URLs in the
			// messages.
			try (FileInputStream fis = FileUtils.openInputStream(new File(_workingInstaRoot, "media.json"));
				JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8"))))
			{
				mediaMap = readMediaJSON(reader);
				if (Main.DEBUG)
				{
					System.out.println("mediaMap:");
					for (Map.Entry<String,String> entry : mediaMap.entrySet())
					{
						System.out.println(entry.getKey() + " -- " + entry.getValue());
					}
				}
			}
			catch(final Exception e)
			{
				mediaMap = null;
			}
			mainThreadBrowserExec("$('#exportbar').css('width', '1%'); $('#oginfo').text('');");
			// Uses the default time zone, so the folder name shows the user's local wall-clock
			// time.
			Calendar c = Calendar.getInstance(TimeZone.getDefault());
			// Calendar.MONTH is zero-based, so 1 is added; no field is zero-padded. Minute 5 of hour
			// 14 on day 3 of the first month gives "<year>-1-3-14-5-DIG-Export". Two exports in the
			// same minute share one folder.
			final String outputFolderName = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + "-" + c.get(Calendar.HOUR_OF_DAY) + "-" + c.get(Calendar.MINUTE) + "-DIG-Export";
			final File outputFolder = new File(_exportTarget, outputFolderName);
			// The return value of mkdirs is ignored; the existence and write checks that follow
			// catch a failed creation and route the user back to conversation selection.
			outputFolder.mkdirs();
			if (!outputFolder.exists() || !Files.isWritable(outputFolder.toPath()))
			{
				showPermissionsErrorDialog(_exportTarget, "res/dig/convo-select.html");
				return;
			}
			c = null;
			final File oldInstaMessagesJSON = new File(_workingInstaRoot, "messages.json");
			if (Main.DEBUG) System.out.println(oldInstaMessagesJSON + " exists? " + oldInstaMessagesJSON.exists());
			// The same root was classified the same way in populateConversationChoices, so the
			// selection object filled there matches the export path taken here.
			if (oldInstaMessagesJSON.exists())
			{
				doOldExport(oldInstaMessagesJSON, outputFolder, profileInfo, isTrial, mediaMap);
			}
			else
			{
				doNewExport(outputFolder, profileInfo, isTrial, mediaMap);
			}
		}});
		exportThread.start();
	}
	
	/**
	 * Reads the top-level array of messages.json once and exports each element whose zero-based
	 * position is among the selected indices. Every other element is skipped whole, so positions
	 * stay aligned with the indices readOldConvosFromMessages gave out. When nothing is selected,
	 * nothing is exported, but the folder is still revealed and the done page is shown.
	 */
	private void doOldExport(final File oldInstaMessagesJSON, final File outputFolder, final Map<String,Object> profileInfo, boolean isTrial, Map<String, String> mediaMap)
	{
		final LinkedList<Integer> conversationPaths = _conversationSelection.getConversationIndicies();
		for (final Integer i : conversationPaths)
		{
			System.out.println("Selected: " + i);
		}
		final int totalConvos = conversationPaths.size();
		int i = 0;
		// Each selected conversation gets an equal share of the bar. With 4 selected, the share is
		// 25, and the third exported conversation spans 50 to 75 percent.
		double progressPerConvo = 100.0 / totalConvos;
		try (FileInputStream fis = FileUtils.openInputStream(oldInstaMessagesJSON);
			final JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8"))))
		{
			reader.beginArray();
			int currentConversationIndex = 0;
			int totalExported = 0;
			while(reader.hasNext())
			{
				System.out.println(currentConversationIndex + "?" + conversationPaths.contains(currentConversationIndex));
				// Matching is by list value against the running array position, so the order in
				// which boxes were ticked has no effect on output order.
				if (conversationPaths.contains(currentConversationIndex))
				{
					final double progressStart = totalExported * progressPerConvo;
					final double progressEnd = progressStart + progressPerConvo;
					exportInstaConvoToPDF(reader, outputFolder, profileInfo, isTrial, progressStart, progressEnd, mediaMap);
					++totalExported;
				}
				else
				{
					reader.skipValue();
				}
				++currentConversationIndex;
			}
			reader.endArray();
			// Opens the output folder, then moves the browser to the done page on the UI thread.
			Util.revealFile(outputFolder);
			inMainThread2(new Runnable(){public void run()
			{
				myBrowser.setUrl(Util.getHTMLResURL("res/dig/done.html"));
			}}, myBrowser);
		}
		catch(final IOException ioe)
		{
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Exports each selected new-format conversation through FacebookMessages.exportToPDF, giving
	 * it its own slice of the progress bar. The output is named after the folder holding the
	 * conversation file: ".../inbox/user1_123/message_1.json" gives "user1_123.pdf" and the folder
	 * "user1_123-attachments".
	 */
	private void doNewExport(final File outputFolder, final Map<String,Object> profileInfo, boolean isTrial, Map<String, String> mediaMap)
	{
		final StringBuilder sb = new StringBuilder(500);
		final LinkedList<String> conversationPaths = _newIGFBMConversationSelection.getConversationPaths();
		final int totalConvos = conversationPaths.size();
		int i = 0;
		double progressPerConvo = 100.0 / totalConvos;
		for (final String convoPath : conversationPaths)
		{
			// getPathNoEndSeparator drops the file name, and getBaseName then takes the last
			// folder of what is left.
			final String name = FilenameUtils.getBaseName(FilenameUtils.getPathNoEndSeparator(convoPath));
			File outputFile = new File(outputFolder, name + ".pdf");
			File attachmentsFolder = new File(outputFolder, name + "-attachments");
			sb.append("$('#exportbar').css('width', '" + (i * progressPerConvo) + "%');");
			sb.append("$('#exportinfo').text('Exporting ");
			sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(name)));
			sb.append("');");
			mainThreadBrowserExec(sb);
			sb.setLength(0);
			try
			{
				// i is incremented only after a successful export, so the slice passed in is
				// i*share to (i+1)*share.
				FacebookMessages.exportToPDF(convoPath, outputFile, attachmentsFolder, profileInfo, isTrial, i * progressPerConvo, (i + 1) * progressPerConvo, _exportOptions, this);
				++i;
			}
			catch(final Exception e)
			{
				// One error kind reported by CrashReporter.getErrorKind leads to the permissions
				// dialog and stops the export. Any other failure is rethrown and ends the thread,
				// so later conversations are not exported.
				final CrashReporter.DTErrorKind errorKind = CrashReporter.getErrorKind(e);
				if (errorKind == CrashReporter.DTErrorKind.AVAST)
				{
					showPermissionsErrorDialog(_exportTarget, "res/dig/convo-select.html");
					return;
				}
				else
				{
					throw new RuntimeException(e);
				}
			}
		}
		Util.revealFile(outputFolder);
		inMainThread2(new Runnable(){public void run()
		{
			myBrowser.setUrl(Util.getHTMLResURL("res/dig/done.html"));
		}}, myBrowser);
	}
	
	/**
	 * Folder whose files are read. It may be the chosen archive root, a temporary extraction
	 * folder, or the activity subfolder inside one. fuzzyHandleImportFile sets it, and it is set
	 * to null on paths that give up.
	 */
	private File _workingInstaRoot = null;
	
	/**
	 * Folder under which doExport creates the time-stamped output folder. For zip imports it is
	 * the zip's own folder, because the extraction folder is deleted on exit.
	 */
	private File _exportTarget = null;
	
	/**
	 * Index-based selection, used only for archives that have messages.json.
	 */
	private ConversationSelection _conversationSelection;
	
	/**
	 * Path-based selection for per-conversation files. Both selection objects register the same
	 * JavaScript name, and populateConversationChoices disposes one before creating or resetting
	 * the other.
	 */
	private FacebookMessages.ConversationSelection _newIGFBMConversationSelection;
	
	/**
	 * Export options read from the customize page through the "updateExportOption" browser
	 * function and used by both export paths.
	 */
	private ThirdPartyExportUtil.ExportOptionsSelection _exportOptions = new ThirdPartyExportUtil.ExportOptionsSelection(myBrowser, "updateExportOption");

	/**
	 * Keys of _profileInfo, shared with other classes through these public constants.
	 */
	public static final String DISPLAY_NAME = "display_name";
	public static final String USERNAME = "username";
	public static final String EMAIL = "email";

	/**
	 * First merges the identify page's choice into _profileInfo, on the calling thread. A new
	 * thread then lists conversations. Without a profile it goes back to the instructions page and
	 * clears the root; otherwise it sets up the matching selection object, reads summaries, sorts
	 * them newest first, and sends one addConversation call per conversation.
	 */
	private void populateConversationChoices()
	{
		if (Main.DEBUG) System.out.println("populate" + _workingInstaRoot);
		// idProfileFunc exists only if the identify page was visited. Old-format imports jump
		// straight here and already have _profileInfo from determineConversationSender.
		if (idProfileFunc != null)
		{
			idProfileFunc.recordSelection();
		}
		final Thread populateThread = new Thread(new Runnable(){public void run()
		{
			try
			{
				// The root is sent as a query parameter before the field is cleared, because the
				// page uses it to show which folder failed.
				if (_profileInfo == null)
				{
					if (Main.DEBUG) System.out.println("Null _profileInfo");
					inMainThread2(new Runnable(){public void run()
					{
						myBrowser.setUrl(Util.getHTMLResURL("res/dig/download-instructions.html") + "?profile=" + URLEncoder.encode(_workingInstaRoot.getAbsolutePath()));
					}}, myBrowser);
					_workingInstaRoot = null;
					return;
				}
				final File oldInstaMessagesJSON = new File(_workingInstaRoot, "messages.json");
				final ArrayList<FacebookMessages.SocialExportConversation> allConvos;
				if (oldInstaMessagesJSON.exists())
				{
					// The selection objects are browser functions, so they are created, disposed
					// and reset through the UI thread.
					inMainThread2(new Runnable(){public void run()
					{
						if (_newIGFBMConversationSelection != null)
						{
							_newIGFBMConversationSelection.dispose();
							_newIGFBMConversationSelection = null;
						}
						if (_conversationSelection == null)
						{
							_conversationSelection = new ConversationSelection(myBrowser, "addRemoveConversation");
						}
						_conversationSelection.reset();
					}}, myBrowser);
					allConvos = readOldConvosFromMessages(oldInstaMessagesJSON);
				}
				else
				{
					inMainThread2(new Runnable(){public void run()
					{
						if (_conversationSelection != null)
						{
							_conversationSelection.dispose();
							_conversationSelection = null;
						}
						if (_newIGFBMConversationSelection == null)
						{
							_newIGFBMConversationSelection = new FacebookMessages.ConversationSelection(myBrowser, "addRemoveConversation");
						}
						_newIGFBMConversationSelection.reset();
					}}, myBrowser);
					allConvos = readNewConvosFromRoot();
				}
				// An empty list shows a notice, but the code goes on so the loading note is still
				// hidden at the end.
				if (allConvos.size() == 0)
				{
					mainThreadBrowserExec("$('#no_conversations').show();");
				}
				// Sorts newest first, by comparing values rather than subtracting, which would
				// overflow with the Long.MIN_VALUE sentinel. For example, latest times of 200 and
				// 100 compare to -1, so the conversation at 200 is listed first. Old-format
				// conversations with no parsed date keep Long.MIN_VALUE and sort last.
				Collections.sort(allConvos, new Comparator<FacebookMessages.SocialExportConversation>()
				{
					public int compare(final FacebookMessages.SocialExportConversation o1, final FacebookMessages.SocialExportConversation o2)
					{
						final long m1 = o1.getLatestMessageMillis();
						final long m2 = o2.getLatestMessageMillis();
						if (m1 == m2) return 0;
						else if (m1 < m2) return 1;
						else return -1;
					}
					public boolean equals(Object o)
					{
						return getClass().equals(o.getClass());
					}
				});
				final StringBuilder sb = new StringBuilder();
				for (int i = 0; i < allConvos.size(); ++i)
				{
					final FacebookMessages.SocialExportConversation convo = allConvos.get(i);
					// Builds addConversation(title, range, count, identifier, path): strings are
					// escaped and quoted, and the count is a bare number. Each call is sent on its
					// own and the builder cleared, so the list fills in as it is built.
					sb.append("addConversation('");
					sb.append(StringEscapeUtils.escapeEcmaScript(convo.getTitle()));
					sb.append("','");
					sb.append(StringEscapeUtils.escapeEcmaScript(convo.getConvoRange()));
					sb.append("',").append(convo.getTotalMessages());
					sb.append(",'" + StringEscapeUtils.escapeEcmaScript(convo.getIdentifier()));
					sb.append("','" + StringEscapeUtils.escapeEcmaScript(convo.getPath()));
					sb.append("');");
					mainThreadBrowserExec(sb);
					sb.setLength(0);
				}
				mainThreadBrowserExec("$('#loading_note').hide();");
			}
			catch(final IOException ioe)
			{
				throw new RuntimeException(ioe);
			}
		}});
		populateThread.start();
	}

	/**
	 * Reads every element of the top-level array into an IGJSONConversation, giving it its array
	 * position as its index. If the first element is not an object, which includes an empty array,
	 * an empty list is returned without further reading.
	 */
	private ArrayList<FacebookMessages.SocialExportConversation> readOldConvosFromMessages(final File oldInstaMessagesFile) throws IOException
	{
		FileInputStream fis = FileUtils.openInputStream(oldInstaMessagesFile);
		final JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
		reader.beginArray();
		final ArrayList<FacebookMessages.SocialExportConversation> retVal = new ArrayList<FacebookMessages.SocialExportConversation>();
		int i = 0;
		// peek on an empty array returns END_ARRAY, so an archive with no conversations ends here.
		if (reader.peek() != JsonToken.BEGIN_OBJECT)
		{
			reader.close();
			fis.close();
			return retVal;
		}
		while(reader.hasNext())
		{
			final IGJSONConversation aConvo = new IGJSONConversation(reader, i);
			retVal.add(aConvo);
			++i;
		}
		reader.endArray();
		reader.close();
		fis.close();
		return retVal;
	}
	
	/**
	 * Finds every file named message_1.json, ignoring case, in all folders below the root, and
	 * makes one conversation from each. Continuation files such as message_2.json do not match
	 * this filter.
	 */
	private ArrayList<FacebookMessages.SocialExportConversation> readNewConvosFromRoot() throws IOException
	{
		final Collection<File> allConvoFiles;
		try
		{
			// listFiles throws IllegalArgumentException when the root is not a directory, and the
			// rethrow adds the root path to the message.
			allConvoFiles = FileUtils.listFiles(_workingInstaRoot, new WildcardFileFilter("message_1.json", IOCase.INSENSITIVE), TrueFileFilter.INSTANCE);
		}
		catch(IllegalArgumentException notADirectory)
		{
			throw new RuntimeException("insta package not a directory " + _workingInstaRoot, notADirectory);
		}
		final ArrayList<FacebookMessages.SocialExportConversation> allConvos = new ArrayList<FacebookMessages.SocialExportConversation>(allConvoFiles.size());
		for (final File f : allConvoFiles)
		{
			final FacebookMessages.FBJSONConversation convo = new FacebookMessages.FBJSONConversation(f);
			allConvos.add(convo);
		}
		return allConvos;
	}

	/**
	 * Collects the strings of the next array into a sorted set, so duplicates collapse and order
	 * is lost. nextString also accepts numbers; objects, arrays or nulls throw.
	 */
	public static TreeSet<String> readStringArray(final JsonReader reader) throws IOException
	{
		final TreeSet<String> strings = new TreeSet<String>();
		reader.beginArray();
		while(reader.hasNext())
		{
			strings.add(reader.nextString());
		}
		reader.endArray();
		return strings;
	}

	/**
	 * Unlike readStringArray, keeps array order and duplicates, joined by ", ". An empty array
	 * gives "".
	 */
	public static String stringArrayToString(final JsonReader reader) throws IOException
	{
		final StringBuilder sb = new StringBuilder();
		String delim = "";
		reader.beginArray();
		while(reader.hasNext())
		{
			sb.append(delim);
			sb.append(reader.nextString());
			delim = ", ";
		}
		reader.endArray();
		return sb.toString();
	}

	/**
	 * Joins the string forms of the elements; a null element appears as "null". For example, [a,
	 * b] with ", " gives "a, b". The capacity is only a starting size.
	 */
	public static String join(final Collection c, final String delim)
	{
		final StringBuilder sb = new StringBuilder(c.size() * 5);
		String separator = "";
		for (final Object other : c)
		{
			sb.append(separator);
			sb.append(other);
			separator = delim;
		}
		return sb.toString();
	}

	/**
	 * Summary of one old-format conversation, built by reading exactly one array element from the
	 * shared reader, so the caller's position moves on by one conversation. The title is the
	 * sorted, comma-joined participant set, and the index is the element's array position.
	 */
	static class IGJSONConversation implements FacebookMessages.SocialExportConversation
	{
		private String _title = "Unknown";
		private int _index = 0;
		/**
		 * Start at the opposite extremes, so the first parsed date sets both. If no date parses,
		 * both keep their sentinel values.
		 */
		private long earliestMillis = Long.MAX_VALUE;
		private long latestMillis = Long.MIN_VALUE;
		private long messagesCount = 0;

		protected IGJSONConversation(final JsonReader reader, final int indexOfConvo) throws IOException
		{
			_index = indexOfConvo;
			TreeSet<String> participants = null;
			// Only the first 19 characters of a date, the "yyyy-MM-ddTHH:mm:ss" part, are used,
			// with "+00:00" added, so fractions and the stored offset are dropped and the time is
			// read as UTC. For example, "yyyy-MM-ddTHH:mm:ss.ffffff+00:00" is cut back to its
			// first 19 characters.
			final SimpleDateFormat dateFormatterIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
			dateFormatterIn.setLenient(true);
			// A string or number element is read so the error can quote its first 20 characters;
			// other kinds of element make nextString throw first.
			if (reader.peek() != JsonToken.BEGIN_OBJECT)
			{
				String itsAString = reader.nextString();
				if (itsAString.length() > 20)
				{
					itsAString = itsAString.substring(0, 20);
				}
				throw new IllegalStateException("JSON should have been begin object, " + itsAString);
			}
			reader.beginObject();
			while(reader.hasNext())
			{
				final String convoKey = reader.nextName();
				if (convoKey.equals("participants"))
				{
					participants = readStringArray(reader);
				}
				else if (convoKey.equals("conversation"))
				{
					reader.beginArray();
					while(reader.hasNext())
					{
						// Counted before the fields are read, so messages whose date fails to
						// parse are still counted.
						++messagesCount;
						reader.beginObject();
						while(reader.hasNext())
						{
							final String messageKey = reader.nextName();
							if (messageKey.equals("sender"))
							{
								// A JSON null sender is recorded as "Unknown", so it appears in
								// the title.
								final String participant = nextStringOrNull(reader);
								if (participant != null)
								{
									participants.add(participant);
								}
								else
								{
									participants.add("Unknown");
								}
							}
							else if (messageKey.equals("created_at"))
							{
								String theDate = reader.nextString();
								try
								{
									// Dates shorter than 19 characters are left out of the range,
									// and parse failures are swallowed; in both cases the message
									// still counts.
									int dotIndex = 19;
									if (dotIndex <= theDate.length())
									{
										// parse the first 19 characters as GMT
										String dateGMT = theDate.substring(0, dotIndex) + "+00:00";
										if (Main.DEBUG) System.out.println("Date of truncated " + dateGMT);
										Date d = dateFormatterIn.parse(dateGMT);
										System.out.println("Date of message " + d);
										long millis = d.getTime();
										if (millis < earliestMillis)
										{
											System.out.println("Now earliest");
											earliestMillis = millis;
										}
										if (millis > latestMillis)
										{
											latestMillis = millis;
											System.out.println("Now latest");
										}
									}
								}
								catch(final Throwable pe)
								{
								}
							}
							else
							{
								reader.skipValue();
							}
						}
						reader.endObject();
					}
					reader.endArray();
				}
				else
				{
					reader.skipValue();
				}
			}
			reader.endObject();
			// The title follows the participant set's sorted order, including senders added while
			// messages were read.
			_title = join(participants, ", ");
		}

		public String getTitle()
		{
			return _title;
		}

		public int getIndex()
		{
			return _index;
		}

		/**
		 * The path is the plain decimal index, for example "3" for index 3, which is the form
		 * ConversationSelection.function parses with Integer.valueOf; the identifier adds a
		 * prefix, giving "digconvo3".
		 */
		public String getPath()
		{
			return "" + getIndex();
		}

		public String getIdentifier()
		{
			return "digconvo" + getIndex();
		}

		/**
		 * Gives an empty string when the conversation had no messages; otherwise the short date of
		 * the earliest and latest message, joined by " - ".
		 */
		public String getConvoRange()
		{
			if (messagesCount == 0)
			{
				return "";
			}
			final DateFormat formatter = Util.getDateFormatDateOnlyShort();
			final Date start = new Date(earliestMillis);
			final Date end = new Date(latestMillis);
			final String convoRange = formatter.format(start) + " - " + formatter.format(end);
			System.out.println(start + " " + end + " " + convoRange);
			return convoRange;
		}

		/**
		 * Read by the newest-first sort; stays Long.MIN_VALUE when no date parsed.
		 */
		public long getLatestMessageMillis()
		{
			return latestMillis;
		}

		public long getTotalMessages()
		{
			return messagesCount;
		}

		public String toString()
		{
			return getTitle() + ": " + getConvoRange();
		}
		
		public boolean getHasOutgoing()
		{
			throw new RuntimeException("Implement me");
		}
	}

	/**
	 * Browser function the page calls with (index string, boolean). true adds the index and false
	 * removes one matching value. Ticking twice adds the value twice, and one untick removes only
	 * one copy. Arguments of the wrong type are caught, printed and ignored. The public list is
	 * returned live to doOldExport.
	 */
	public static class ConversationSelection extends BrowserFunction
	{
		public LinkedList<Integer> conversationIndicies = new LinkedList<Integer>();

		public ConversationSelection(Browser browser, String name)
		{
			super(browser, name);
		}

		/**
		 * Called each time the conversation page fills, so ticks from an earlier load do not
		 * remain.
		 */
		public void reset()
		{
			conversationIndicies.clear();
		}

		public Object function(Object[] arguments)
		{
			if (Main.DEBUG) System.out.println("CHANGE OPTION: " + arguments[0] + " = " + arguments[1]);
			try
			{
				final String indexString = (String) arguments[0];
				final Boolean enabled = (Boolean) arguments[1];
				if (indexString == null || enabled == null)
				{
					return null;
				}
				// A non-numeric string throws NumberFormatException, which the catch below
				// absorbs.
				final Integer index = Integer.valueOf(indexString);
				if (Main.DEBUG) System.out.println("SELECTION TOGGLE: "  + index + ": " + enabled);
				if (enabled)
				{
					conversationIndicies.add(index);
				}
				else
				{
					// index is an Integer, so this removes that value, not the element at that
					// position.
					conversationIndicies.remove(index);
				}
				return null;
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				return null;
			}
		}

		public LinkedList<Integer> getConversationIndicies()
		{
			return conversationIndicies;
		}
	}

	/**
	 * Reads the top-level "name", "username" and "email" of profile.json. It returns null when the
	 * file is absent and throws when no username is found. For example,
	 * {"name":"A","username":"u","email":"e"} gives DISPLAY_NAME A, USERNAME u, and IDENTITIY [u,
	 * e], so the username is the primary ID.
	 */
	private Map<String,Object> determineConversationSender()
	{
		try
		{
			Map<String,Object> retVal = new TreeMap<String,Object>();
			File profileFile = new File(_workingInstaRoot, "profile.json");
			if (!profileFile.exists())
			{
				return null;
			}
			FileInputStream fis = FileUtils.openInputStream(profileFile);
			JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
			String username = null;
			String displayName = null;
			String email = null;
			reader.beginObject();
			while (reader.hasNext())
			{
				final String name = reader.nextName();
				if (name.equals("name"))
				{
					displayName = reader.nextString();
				}
				else if (name.equals("username"))
				{
					username = reader.nextString();
				}
				else if (name.equals("email"))
				{
					email = reader.nextString();
				}
				else
				{
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
			fis.close();
			// The display name falls back to the username; both DISPLAY_NAME and "full_name" get
			// the same value.
			if (displayName == null)
			{
				retVal.put(DISPLAY_NAME, username);
			}
			else
			{
				retVal.put(DISPLAY_NAME, displayName);
			}
			retVal.put("full_name", retVal.get(DISPLAY_NAME));
			// One list object is stored under both "IDENTITIY" and "emails", so adding to either
			// changes both.
			LinkedList<String> registrationIDs = new LinkedList<String>();
			if (username != null)
			{
				retVal.put(USERNAME, username);
				registrationIDs.add(username);
			}
			if (email != null)
			{
				retVal.put(EMAIL, email);
				registrationIDs.add(email);
			}
			retVal.put("IDENTITIY", registrationIDs);
			retVal.put("emails", registrationIDs);
			if (Main.DEBUG)
			{
				for (final Map.Entry<String,Object> entry : retVal.entrySet())
				{
					System.out.println("WHO AM I: (" + entry.getKey() + ") " + entry.getValue());	
				}
			}
			// The map is returned only when a username was found, which is the key
			// exportInstaConvoToPDF needs.
			if (username != null)
			{
				return retVal;
			}
			else
			{
				throw new RuntimeException("Cannot determine conversation sender");	
			}
		}
		catch(IOException ioe)
		{
			throw new RuntimeException(ioe);
		}
	}
	
	/**
	 * Reads the newer personal-information layout: the "profile_user" array, then each item's
	 * "string_map_data", whose keys are labels that may be in any of several languages. Each
	 * matched label maps to an object whose "value" holds the data. Later matches overwrite
	 * earlier ones. The map is returned only if a username or email was found; otherwise the
	 * exception lists every key that was seen.
	 */
	private Map<String,Object> determineConversationSender2021_02(File profileFileNew2021, File profileFileNew2022)
	{
		try
		{
			Map<String,Object> retVal = new TreeMap<String,Object>();
			if (Main.DEBUG)
			{
				System.out.println(profileFileNew2021 + " exists? " + profileFileNew2021.exists());
				System.out.println(profileFileNew2022 + " exists? " + profileFileNew2022.exists());
			}
			File profileFileNew;
			// When both layouts exist, the later one takes precedence; null means neither file is
			// present.
			if (profileFileNew2022.exists())
			{
				profileFileNew = profileFileNew2022;
			}
			else if (profileFileNew2021.exists())
			{
				profileFileNew = profileFileNew2021;
			}
			else
			{
				return null;
			}
			FileInputStream fis = FileUtils.openInputStream(profileFileNew);
			JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
			String username = null;
			String displayName = null;
			String email = null;
			final LinkedList<String> DEBUGavailableKeys = new LinkedList<String>();
			reader.beginObject();
			while (reader.hasNext())
			{
				final String rootName = reader.nextName();
				if (Main.DEBUG) System.out.println("rootName: " + rootName);
				if (rootName.equals("profile_user"))
				{
					reader.beginArray();
					while (reader.hasNext())
					{
						reader.beginObject();
						while(reader.hasNext())
						{
							final String arrItemName = reader.nextName();
							if (Main.DEBUG) System.out.println("arrItemName: " + arrItemName);
							if (arrItemName.equals("string_map_data"))
							{
								reader.beginObject();
								while(reader.hasNext())
								{
									String mapKey = reader.nextName();
									if (Main.DEBUG) System.out.println("string_map_data: " + mapKey);
									// Keys pass through ThirdPartyExportUtil.decodeFromUtf8 before
									// matching, so the literals below are compared with its
									// output, not with the raw JSON text.
									mapKey = ThirdPartyExportUtil.decodeFromUtf8(mapKey);
									if (Main.DEBUG) System.out.println("string_map_data (decoded): " + mapKey);
									DEBUGavailableKeys.add(mapKey);
									String mapKeyLower = mapKey.toLowerCase();
									// A few Latin-script labels match by lowercase substring, and
									// the rest by exact string. Email is tested before username,
									// so a label that fits both counts as the email.
									if
									(
										mapKeyLower.contains("email") ||
										mapKeyLower.contains("e-post") ||
										mapKeyLower.contains("e-mail") ||
										mapKey.equals("Sähköpostiosoite") ||
										mapKey.equals("Электронный адрес") ||
										mapKey.equals("อีเมล") ||
										mapKey.equals("Adresse courriel") ||
										mapKey.equals("邮箱") ||
										mapKey.equals("Adresa e-pote") ||
										mapKey.equals("Имейл") ||
										mapKey.equals("Електронна адреса") ||
										mapKey.equals("ईमेल") ||
										mapKey.equals("メールアドレス")
									)
									{
										reader.beginObject();
										while (reader.hasNext())
										{
											String emailKey = reader.nextName();
											if (emailKey.equals("value"))
											{
												email = ThirdPartyExportUtil.decodeFromUtf8(reader.nextString());
											}
											else
											{
												DEBUGavailableKeys.add(emailKey);
												reader.skipValue();
											}
										}
										reader.endObject();
									}
									else if
									(
										mapKeyLower.contains("username") ||
										mapKey.equals("Kullanıcı adı") ||
										mapKey.equals("Nombre de usuario") ||
										mapKey.equals("Nom d’utilisateur") ||
										mapKeyLower.equals("benutzername") ||
										mapKey.equals("Käyttäjänimi") ||
										mapKey.equals("Имя пользователя") ||
										mapKey.equals("Anvndarnamn") ||
										mapKey.equals("ชื่อผู้ใช้") ||
										mapKeyLower.contains("d’utilisateur") ||
										mapKey.equals("Ұ") ||
										mapKeyLower.contains("nome utente") ||
										mapKey.equals("帐号") ||
										mapKey.equals("Benutzername") ||
										mapKey.equals("Korisničko ime") ||
										mapKey.equals("用戶名稱") ||
										mapKey.equals("Потребителско име") ||
										mapKey.equals("Ім'я користувача") ||
										mapKey.equals("사용자 이름") ||
										mapKey.equals("\u092f\u0942\u091c\u093c\u0930\u0928\u0947\u092e") ||
										mapKey.equals("Uživatelské jméno") ||
										mapKey.equals("Nome de utilizador") ||
										mapKey.equals("ユーザーネーム")
									)
									{
										// As with email, only the entry's "value" field is kept;
										// the other field names are recorded for the error
										// message.
										reader.beginObject();
										while (reader.hasNext())
										{
											String usernameKey = reader.nextName();

											DEBUGavailableKeys.add(usernameKey);

											if (usernameKey.equals("value"))
											{
												username = ThirdPartyExportUtil.decodeFromUtf8(reader.nextString());
											}
											else
											{
												DEBUGavailableKeys.add(usernameKey);
												reader.skipValue();
											}
										}
										reader.endObject();
									}
									else
									{
										reader.skipValue();
									}
								}
								reader.endObject();
							}
							else
							{
								reader.skipValue();
							}
						}
						reader.endObject();
					}
					reader.endArray();
				}
				else
				{
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
			fis.close();
			// displayName is not assigned in this method, so DISPLAY_NAME and "full_name" are left
			// for IdentifyProfileFunction.recordSelection to fill.
			if (displayName != null)
			{
				retVal.put(DISPLAY_NAME, displayName);
				retVal.put("full_name", displayName);
			}
			// The same order as determineConversationSender: username before email, so the
			// username is the primary ID when present.
			LinkedList<String> registrationIDs = new LinkedList<String>();
			if (username != null)
			{
				retVal.put(USERNAME, username);
				registrationIDs.add(username);
			}
			if (email != null)
			{
				retVal.put(EMAIL, email);
				registrationIDs.add(email);
			}
			retVal.put("IDENTITIY", registrationIDs);
			retVal.put("emails", registrationIDs);
			if (Main.DEBUG)
			{
				for (final Map.Entry<String,Object> entry : retVal.entrySet())
				{
					System.out.println("WHO AM I: (" + entry.getKey() + ") " + entry.getValue());	
				}
			}
			// Either kind of ID is enough here, unlike the older reader, which needs a username.
			if (registrationIDs.size() > 0)
			{
				return retVal;
			}
			else
			{
				throw new RuntimeException("Cannot determine conversation sender, available:" + stringJoin(",", DEBUGavailableKeys));
			}
		}
		catch(IOException ioe)
		{
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Reads one conversation object from the shared reader and writes it as XML to a temporary
	 * file: a dtm root with layout options, monthsplit blocks of messages, totals and
	 * participants. Splitter.turnXSLtoPDF renders it only if at least one message was used. The
	 * PDF is named from the participants; on a clash a number is appended, so with user1.pdf
	 * present the next is user11.pdf, then user12.pdf.
	 */
	private void exportInstaConvoToPDF(final JsonReader reader, final File exportFolder, final Map<String,Object> profileInfo, boolean isTrial, final double progressStart, final double progressEnd, Map<String, String> mediaMap) throws IOException
	{
		TreeSet<String> participants = null;
		// USERNAME must be present; determineConversationSender, which sets _profileInfo for
		// old-format archives, returns only maps that have it.
		String myUsername = profileInfo.get(USERNAME).toString();
		// deleteOnExit backs up the explicit delete at the end, in case rendering throws.
		File outXMLFile = File.createTempFile("delete_me", ".xml");
		outXMLFile.deleteOnExit();
		final Writer xmlWriter = Splitter.getUTF8Writer(outXMLFile);
		xmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlWriter.write("<dtm>");
		final Splitter.PDFPaperSize currentSize = _exportOptions.getPDFPaperSize();
		currentSize.writeXMLForPaperSize(xmlWriter);
		xmlWriter.write("<pagenums/>");
		xmlWriter.write("<msgfontsize>");
		xmlWriter.write("8pt");
		xmlWriter.write("</msgfontsize>");
		xmlWriter.write("<prog>");
		xmlWriter.write(Util.getProductName());
		xmlWriter.write("</prog>");
		if (_exportOptions.getShouldExportInkSave())
		{
			xmlWriter.write("<colorsave/>");	
		}
		if (isTrial)
		{
			// TRIAL CHECK
			xmlWriter.write("<isTrial></isTrial>");
		}
		// Without a date range the bounds are the extreme long values, so every parsed date passes
		// the test in readInstaMessageToXML.
		long dateStartMillis = Long.MIN_VALUE;
		long dateEndMillis = Long.MAX_VALUE;
		final DateFormat formatter = Util.getDateFormatDateTimeShort();
		if (_exportOptions.getShouldUseDateRange())
		{
			dateStartMillis = _exportOptions.getDateStartMillis();
			dateEndMillis = _exportOptions.getDateEndMillis();
			xmlWriter.write("<daterange>");
			xmlWriter.write("<start>");
			xmlWriter.write(Util.quoteXMLText(formatter.format(dateStartMillis)));
			xmlWriter.write("</start>");
			xmlWriter.write("<end>");
			xmlWriter.write(Util.quoteXMLText(formatter.format(dateEndMillis)));
			xmlWriter.write("</end>");
			xmlWriter.write("</daterange>");
		}
		profileInfo.get(DISPLAY_NAME).toString();
		final MutableInt totalAttachments = new MutableInt(0);
		int totalMessages = 0;
		StringBuilder sb = new StringBuilder();
		// participants is set when its key is read; keys in other orders are handled because
		// senders are added to the set as messages are read.
		reader.beginObject();
		while(reader.hasNext())
		{
			final String convoKey = reader.nextName();
			if (convoKey.equals("participants"))
			{
				participants = readStringArray(reader);
				sb.append("$('#exportbar').css('width', '" + progressStart + "%');");
				sb.append("$('#exportinfo').text('Exporting ");
				sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(join(participants, ", "))));
				sb.append("');");
				mainThreadBrowserExec(sb);
				sb.setLength(0);
			}
			else if (convoKey.equals("conversation"))
			{
				final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
				dateFormatter.setLenient(true);
				final DateFormat dateFormatterOut = Util.getDateFormatDateTimeShort();
				xmlWriter.write("<monthsplit>");
				reader.beginArray();
				while(reader.hasNext())
				{
					// In a trial, once three messages have been used the rest are skipped unread,
					// so the PDF holds at most three.
					if (isTrial && totalMessages >= 3)
					{
						reader.skipValue();
					}
					else
					{
						final boolean messageWasUsed = readInstaMessageToXML(reader, xmlWriter, myUsername, participants, dateFormatter, dateFormatterOut, dateStartMillis, dateEndMillis, mediaMap);
						if (messageWasUsed)
						{
							++totalMessages;
						}
						// Closes and reopens the block whenever the running count is a multiple of
						// 400, for example after the 400th and 800th used message, so each
						// monthsplit block holds a bounded number of messages.
						if (totalMessages % 400 == 0)
						{
							xmlWriter.write("</monthsplit>");
							xmlWriter.write("<monthsplit>");
						}
					}
				}
				reader.endArray();
				// The trial notice goes in as one last event after the messages, inside the last
				// open block.
				if (isTrial)
				{
					// TRIAL CHECK
					xmlWriter.write("<message><dcevent>");
					xmlWriter.write(Util.quoteXMLText("The trial version of Decipher Insta Export only shows the first three messages of your conversion. Please register your license code to export all of the messages."));
					xmlWriter.write("</dcevent></message>");
				}
				xmlWriter.write("</monthsplit>");
			}
		}
		reader.endObject();
		xmlWriter.write("<totalmsg>");
		xmlWriter.write(Util.quoteXMLText("" + totalMessages));
		xmlWriter.write("</totalmsg>");
		xmlWriter.write("<totalimg>");
		xmlWriter.write(Util.quoteXMLText("" + totalAttachments.longValue()));
		xmlWriter.write("</totalimg>");
		xmlWriter.write("<participants>");
		xmlWriter.write("<from>");
		xmlWriter.write(Util.quoteXMLText(myUsername));
		xmlWriter.write("</from>");
		xmlWriter.write("<to>");
		sb = new StringBuilder(participants.size() * 20);
		String separator = "";
		final StringBuilder filenameBuilder = new StringBuilder(participants.size() * 20);
		// The file name joins every participant after Splitter.sanitizeForFileName, the owner
		// included, while the "to" list leaves the owner out. For participants {bob, carol, me}
		// with owner me, the name is "bobcarolme" and "to" is "bob, carol", assuming the names
		// need no change.
		for (final String other : participants)
		{
			filenameBuilder.append(Splitter.sanitizeForFileName(other));
			if (other.equals(myUsername))
			{
				continue;
			}
			sb.append(separator);
			sb.append(other);
			separator = ", ";
		}
		xmlWriter.write(Util.quoteXMLText(sb.toString()));
		xmlWriter.write("</to>");
		xmlWriter.write("</participants>");
		String exportName = filenameBuilder.toString();
		// Keeps the base name at 250 characters or fewer before ".pdf" and any clash number are
		// added.
		if (exportName.length() > 250)
		{
			exportName = exportName.substring(0, 250);
		}
		File exportFile = new File(exportFolder, exportName + ".pdf");
		// Counts upward until it finds an unused name, so several conversations with the same
		// participants all get exported.
		int dupNum = 1;
		while(exportFile.exists())
		{
			exportFile = new File(exportFolder, exportName + dupNum + ".pdf");
			++dupNum;
		}
		xmlWriter.write("</dtm>");
		xmlWriter.close();
		mainThreadBrowserExec("$('#oginfo').text('Creating PDF...');");
		// If every message was out of range, no PDF is made and only the temporary XML is removed.
		if (totalMessages > 0)
		{
			Splitter.turnXSLtoPDF(outXMLFile, exportFile);
		}
		outXMLFile.delete();
	}

	/**
	 * Static, so at most one date-format crash report is posted per process. Once set, the parse
	 * block in readInstaMessageToXML is skipped for every later message.
	 */
	private static boolean _dateParseErrorReported = false;

	/**
	 * Reads one message object. The output is held in outputPurgatory until the date decides
	 * whether the message is used, while readable text collects separately and is written as
	 * msgtxt. Keys depend on earlier ones: "sender" must come before "media" for the outgoing
	 * test, and "created_at" must come before "media" for the local-file lookup. Returns true only
	 * when the message was written.
	 */
	private boolean readInstaMessageToXML(final JsonReader reader, final Writer xmlWriter, final String username, final TreeSet<String> participants, final DateFormat dateFormatterIn, final DateFormat dateFormatterOut, final long dateStartMillis, final long dateEndMillis, Map<String, String> mediaMap) throws IOException
	{
		reader.beginObject();
		StringBuilder outputPurgatory = new StringBuilder(2000);
		// buffer message output until we know whether the message is used
		outputPurgatory.append("<message>");
		// determine whether message in date-range to export
		// if yes, output, else skip reading. will return false
		boolean shouldUseThisMessage = true;
		StringBuilder messageContentSB = new StringBuilder();
		boolean isOutgoing = false;
		String mediaDateKey = null;
		while(reader.hasNext())
		{
			// Once the date falls outside the range, the remaining tokens are skipped until the
			// object ends, and the buffered output is thrown away.
			if (!shouldUseThisMessage)
			{
				// skip reading because the message is outside the date range
				reader.skipValue();
				continue;
			}
			final String name = reader.nextName();
			if (name.equals("sender"))
			{
				// A null sender becomes "Unknown" and is marked incoming; a sender equal to the
				// owner's username is marked outgoing. Every sender joins participants, so it
				// shows in the file name and "to" list.
				String sender = nextStringOrNull(reader);
				if (sender == null)
				{
					sender = "Unknown";
					outputPurgatory.append("<incoming/>");
				}
				else if (sender.equals(username))
				{
					outputPurgatory.append("<outgoing/>");
					isOutgoing = true;
				}
				else
				{
					outputPurgatory.append("<incoming/>");
				}
				outputPurgatory.append("<msglabel>");
				outputPurgatory.append("<senderlabel>");
				outputPurgatory.append(Util.quoteXMLText(sender));
				outputPurgatory.append("</senderlabel>");
				outputPurgatory.append("</msglabel>");
				participants.add(sender);
			}
			else if (name.equals("created_at"))
			{
				// default GMT
				String theDate = reader.nextString();
				// The raw, untruncated date is kept as the key into the media map, so it must
				// match media.json's "taken_at" exactly.
				mediaDateKey = theDate;
				System.out.println("mediaDateKey set to " + mediaDateKey);
				String formattedDate = theDate;
				if (!_dateParseErrorReported)
				{
					try
					{
						// The same 19-character UTC parse as in IGJSONConversation; on success,
						// the displayed date is reformatted in the output format.
						int dotIndex = 19;
						if (dotIndex <= theDate.length())
						{
							String dateGMT = theDate.substring(0, dotIndex) + "+00:00";
							Date d = dateFormatterIn.parse(dateGMT);
							formattedDate = dateFormatterOut.format(d);
							long milliseconds = d.getTime();
							// Both bounds are inclusive: a message exactly at the start or end
							// time is kept.
							if (milliseconds < dateStartMillis || milliseconds > dateEndMillis)
							{
								shouldUseThisMessage = false;
							}
						}
						else if (!_dateParseErrorReported)
						{
							// Too short to parse: the raw date is shown, the message is kept, and
							// one report is posted.
							_dateParseErrorReported = true;
							Util.postCrashReport(new Exception("Unexpected date format IG: " + theDate), true);
						}
					}
					catch(final Throwable pe)
					{
						if (!_dateParseErrorReported)
						{
							_dateParseErrorReported = true;
							Util.postCrashReport(new Exception(theDate, pe), true);
						}
					}
				}
				outputPurgatory.append("<datetime>");
				outputPurgatory.append(Util.quoteXMLText(formattedDate));
				outputPurgatory.append("</datetime>");
				outputPurgatory.append("<rawdate>");
				outputPurgatory.append(Util.quoteXMLText(theDate));
				outputPurgatory.append("</rawdate>");
				outputPurgatory.append("<contents>");
			}
			else if (name.equals("text"))
			{
				// These four fields go into the message text without a label, each separated from
				// earlier text by a blank line.
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, null, false);
			}
			// group/link story share
			else if (name.equals("story_share"))
			{
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, null, false);
			}
			else if (name.equals("heart"))
			{
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, null, false);
			}
			else if (name.equals("action"))
			{
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, null, false);
			}
			else if (name.equals("link"))
			{
				// For fields passed true, an http value becomes a link or image preview instead of
				// plain text.
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Link", true);
			}
			else if (name.equals("media_share_caption"))
			{
				// we don't know that this is a url
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Caption", false);
			}
			else if (name.equals("voice_media"))
			{
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Voice Media", false);
			}
			else if (name.equals("media_owner"))
			{
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Shared Content From", false);
			}
			else if (name.equals("profile_share_username"))
			{
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Shared User Profile", false);
			}
			else if (name.equals("profile_share_name"))
			{
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Shared User Name", false);
			}
			else if (name.equals("media_share_url"))
			{
				// possibly could be an image?
				IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Shared Content", true);
			}
			else if (name.equals("media"))
			{
				File original;
				boolean usedLocal = false;
				// A local file is used only for outgoing messages whose date and media map are
				// both known. The JSON value is skipped only after a thumbnail is written; in
				// every other case the value is read as a URL below.
				if (isOutgoing && mediaDateKey != null && mediaMap != null)
				{
					String localPath = mediaMap.get(mediaDateKey);
					if (localPath != null)
					{
						original = new File(_workingInstaRoot, localPath);
						if (original.exists())
						{
							// A null type, a missing file or a failed thumbnail all fall through
							// to the URL handling.
							String type = MBDB.Record.detectMimeTypeWithFile(original);
							final String attachmentTitle = "Attachment with type " + type;
							if (type != null)
							{
								File toUse = getThumbnailFile(original, type);
								if (toUse != null)
								{
									URI uri = toUse.toPath().toUri();
									writeImageUrl(uri.toString(), outputPurgatory, attachmentTitle);
									usedLocal = true;
									reader.skipValue();
								}
							}
						}
					}
				}
				if(!usedLocal)
				{
					// image
					IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Shared Content", true);
				}
			}
			else if (name.equals("animated_media_images"))
			{
				// only the fixed_width_still size is used
				reader.beginObject();
				// Other sizes are skipped, and within the still size only its "url" is read.
				while(reader.hasNext())
				{
					final String amiName = reader.nextName();
					// gif
					if (amiName.equals("fixed_width_still"))
					{
						reader.beginObject();
						while(reader.hasNext())
						{
							final String fwsName = reader.nextName();
							if (fwsName.equals("url"))
							{
								IGDMReadAppendMaybeStringURL(reader, messageContentSB, outputPurgatory, "Shared GIF", true);
							}
							else
							{
								reader.skipValue();
							}
						}
						reader.endObject();
					}
					else
					{
						reader.skipValue();
					}
				}
				reader.endObject();
			}
			else
			{
				System.out.println("SKIPPING: " + name);
				reader.skipValue();
			}
		}
		reader.endObject();
		// Returns before writing, so neither the buffered sender, date and attachments nor the
		// text reach the output.
		if (!shouldUseThisMessage)
		{
			return false;
		}
		// The buffer already opened contents in the created_at branch; the text and the closing
		// tags follow.
		xmlWriter.write(outputPurgatory.toString());
		outputPurgatory = null;
		if (messageContentSB.length() > 0)
		{
			xmlWriter.write("<msgtxt>");
			xmlWriter.write(Util.quoteXMLText(messageContentSB.toString()));
			xmlWriter.write("</msgtxt>");
		}
		xmlWriter.write("</contents>");
		xmlWriter.write("</message>");
		return true;
	}

    /**
     * Joins the string forms with the separator; a null element throws. For example, ("," , [a,
     * b]) gives "a,b".
     */
    private String stringJoin(String separatorString, Iterable iterable)
    {
        final StringBuilder sb = new StringBuilder();
        String separator = "";
        for (Object o : iterable)
        {
            sb.append(separator);
            sb.append(o.toString());
            separator = separatorString;
        }
        return sb.toString();
    }

	/**
	 * An exact, case-sensitive name check.
	 */
	private static boolean isOldMessagesFile(final File selectedFile)
	{
		return selectedFile.getName().equals("messages.json");
	}

	/**
	 * A folder counts as an archive root when any one of these markers exists: either
	 * personal-information file, profile.json, likes.json, or the inbox, message_requests or
	 * cross-app-inbox folder under messages.
	 */
	private static boolean validateIsExportFolderRoot(final File tempDirFile)
	{
		final File profileFile = new File(tempDirFile, "profile.json");
		final File likesFile = new File(tempDirFile, "likes.json");
		final File messages = new File(tempDirFile, "messages");
		final File inbox = new File(messages, "inbox");
		final File requests = new File(messages, "message_requests");
		final File crossApp = new File(messages, "cross-app-inbox");
		final File newProfile = new File(new File(tempDirFile, "account_information"), "personal_information.json");
		final File newProfile09_2022 = new File(new File(tempDirFile, "personal_information"), "personal_information.json");
		if (Main.DEBUG)
		{
			System.out.println("inbox.exists()" + inbox.exists());
			System.out.println("requests.exists()" + requests.exists());
			System.out.println("profileFile.exists()" + profileFile.exists());
			System.out.println("newProfile.exists()" + newProfile.exists());
			System.out.println("likesFile.exists()" + likesFile.exists());
			System.out.println("crossApp.exists()" + crossApp.exists());
			System.out.println("newProfile09_2022.exists()" + newProfile09_2022.exists());
		}
		boolean retVal = newProfile09_2022.exists() || newProfile.exists() || inbox.exists() || requests.exists() || profileFile.exists() || likesFile.exists() || crossApp.exists();
		if (Main.DEBUG && retVal)
		{
			System.out.println("Valid export root: " + tempDirFile);
		}
		return retVal;
	}
	/**
	 * Created once, in constructProfileInfo, and then reused; populateConversationChoices calls it
	 * only when it exists.
	 */
	IdentifyProfileFunction idProfileFunc = null;

	private static final boolean EXCESSIVE_THUMBNAIL_DEBUG = false;
	/**
	 * Browser function "identifyProfile" that the identify page calls with (owner name,
	 * registration name). The values wait here until recordSelection merges them into the outer
	 * _profileInfo, which is why this is an inner class.
	 */
	public class IdentifyProfileFunction extends BrowserFunction
	{
		private String _ownerName;
		private String _registrationName;
		public IdentifyProfileFunction(final Browser browser)
		{
			super(browser, "identifyProfile");
		}
		public Object function(final Object[] arguments)
		{
			if (Main.DEBUG) System.out.println("IdentifyProfileFunction ownerName: " + arguments[0]);
			if (Main.DEBUG) System.out.println("IdentifyProfileFunction registrationName: " + arguments[1]);
			// Each call overwrites the previous one, so only the last choice made on the page is
			// kept. A non-string argument throws ClassCastException.
			_ownerName = (String)arguments[0];
			_registrationName = (String)arguments[1];
			return null;
		}
		/**
		 * Merges the pending choice into _profileInfo, creating the map and its ID lists when
		 * needed. Names already read from a profile file are kept; the registration name is added
		 * only if it is new. Pending values are then cleared, so a repeat call adds nothing.
		 * Failures are reported and printed, not rethrown.
		 */
		public void recordSelection()
		{
			try
			{
				final String ownerName = _ownerName;
				final String registrationName = _registrationName;
				if (Main.DEBUG)
				{
					System.out.println("recordSelection ownerName: " + ownerName);
					System.out.println("recordSelection registrationName: " + registrationName);
				}
				final List<String> registrationIDs;
				if (_profileInfo == null)
				{
					_profileInfo = new TreeMap<String,Object>();			
					registrationIDs = new LinkedList<String>();
					final List<String> emails = new LinkedList<String>();
					_profileInfo.put("IDENTITIY", registrationIDs);
					_profileInfo.put("emails", emails);
				}
				else
				{
					registrationIDs = (List<String>)_profileInfo.get("IDENTITIY");
					final List<String> emails = (List<String>)_profileInfo.get("emails");
				}
				if (ownerName != null)
				{
					// Fills only missing values, so a name read from a profile file wins over the
					// page's choice.
					if (_profileInfo.get(DISPLAY_NAME) == null)
					{
						_profileInfo.put(DISPLAY_NAME, ownerName);
					}
					if (_profileInfo.get("full_name") == null)
					{
						_profileInfo.put("full_name", ownerName);
					}
				}
				// The contains check keeps repeated calls, or an ID already read from a profile or
				// folder name, from being listed twice.
				if (registrationName != null && !registrationIDs.contains(registrationName))
				{
					if (Main.DEBUG) System.out.println("Adding " + registrationName + " to " + " " + registrationIDs);
					registrationIDs.add(registrationName);
				}
				if (Main.DEBUG)
				{
					System.out.println("recordSelection");
					for (final String key : _profileInfo.keySet())
					{
						System.out.print(key);
						System.out.print(": ");
						final Object o = _profileInfo.get(key);
						if (o instanceof List)
						{
							List list = (List)o;
							for (Object item : list)
							{
								System.out.print(item);
								System.out.print(", ");	
							}
						}
						else
						{
							System.out.print(o);
						}
						System.out.print("\n");
					}
				}
				// Cleared only on success; after an exception the pending values stay for the next
				// call.
				_ownerName = null;
				_registrationName = null;
			}
			catch(Throwable t)
			{
				Util.postCrashReport(t, true);
				t.printStackTrace();
			}
		}
	}

	/**
	 * Guesses the owner's username from the root folder's name and adds it to the IDs. It then
	 * scans every message_*.json below the root, counting for each participant name the number of
	 * files it appears in, and sends addParticipant calls, most frequent first, for the user to
	 * pick from on the identify page.
	 */
	private void readParticipantsFromRoot() throws IOException
	{
		if (Main.DEBUG) System.out.println("readParticipantsFromRoot " + _workingInstaRoot);
		try
		{
			final String foldername = _workingInstaRoot.getName();
			String possibleUsername = null;
			if (Main.DEBUG) System.out.println("folder name is: " + foldername);
			// Two examples: "user1_12345678" gives "user1" through the first pattern, and
			// "instagram-user1.zip" gives "user1" through the second. The first pattern that finds
			// a match wins.
			String[] instaFolderPatterns = new String[]
			{
				// <username>_<8 or more digits>
				"\\A([\\p{Alpha}\\p{Digit}\\._]*)_\\p{Digit}\\p{Digit}\\p{Digit}\\p{Digit}\\p{Digit}\\p{Digit}\\p{Digit}\\p{Digit}",
				// instagram-<username>, optionally with .zip
				"\\Ainstagram-([\\p{Alpha}\\p{Digit}\\._]+?)(?>(?>.zip)|$)"
			};
			for (String aPattern : instaFolderPatterns)
			{
				final Pattern pattern = Pattern.compile(aPattern);
				final Matcher matcher = pattern.matcher(foldername);
				if (matcher.find())
				{
					if (Main.DEBUG) System.out.println("Username from folder is: " + matcher.group(1));
					possibleUsername = matcher.group(1);
					break;
				}
			}
			if (Main.DEBUG && possibleUsername == null)
			{
				System.out.println(" not helpful");
			}
			if (possibleUsername != null)
			{
				final List<String> registrationIDs;
				if (_profileInfo == null)
				{
					_profileInfo = new TreeMap<String,Object>();			
					registrationIDs = new LinkedList<String>();
					final List<String> emails = new LinkedList<String>();
					_profileInfo.put("IDENTITIY", registrationIDs);
					_profileInfo.put("emails", emails);
				}
				else
				{
					registrationIDs = (List<String>)_profileInfo.get("IDENTITIY");
					final List<String> emails = (List<String>)_profileInfo.get("emails");
				}
				// The guessed name is added once, after any IDs read from a profile file.
				if (!registrationIDs.contains(possibleUsername))
				{
					if (Main.DEBUG) System.out.println("Adding " + possibleUsername + " to " + " " + registrationIDs);
					registrationIDs.add(possibleUsername);
				}
			}
		}
		catch(final Throwable t)
		{
			if (Main.DEBUG) t.printStackTrace();
		}
		Iterator<File> allConvoFiles;
		if (Main.DEBUG) System.out.println("Scan for participants");
		try
		{
			if (Main.DEBUG) System.out.println("iterate");
			// iterateFiles yields files lazily, so each one is opened while the scan walks the
			// tree, not after a full listing.
			allConvoFiles = FileUtils.iterateFiles(_workingInstaRoot, new WildcardFileFilter("message_*.json", IOCase.INSENSITIVE), TrueFileFilter.INSTANCE);
			if (Main.DEBUG) System.out.println("post iterate");
		}
		catch(IllegalArgumentException notADirectory)
		{
			if (Main.DEBUG) notADirectory.printStackTrace();
			throw new RuntimeException("insta package not a directory " + _workingInstaRoot, notADirectory);
		}
		catch(final Throwable t)
		{
			t.printStackTrace();
			return;
		}
		if (Main.DEBUG) System.out.println("AFTER Scan for participants");
		final TreeMap<String,MutableInt> participantTallies = new TreeMap<String,MutableInt>();
		if (Main.DEBUG) System.out.println("START Looking through conversation files for display names.");
		while (allConvoFiles.hasNext())
		{
			File f = allConvoFiles.next();
			if (Main.DEBUG) if (!f.exists()) System.out.println("determining profile in convo files" + f + " does not exist!");
			FileInputStream fis = FileUtils.openInputStream(f);
			final JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
			// Reset for each file, so a name appearing in many participant entries of one file
			// counts once for that file.
			final Set<String> alreadyInThisConvo = new TreeSet<String>(); 
			reader.beginObject();
			while(reader.hasNext())
			{
				final String name = reader.nextName();
				if (name.equals("participants"))
				{
					reader.beginArray();
					while(reader.hasNext())
					{
						reader.beginObject();
						while(reader.hasNext())
						{
							final String pName = reader.nextName();
							if (pName.equals("name"))
							{
								final String participant = ThirdPartyExportUtil.decodeFromUtf8(reader.nextString());
								// count each participant once per conversation
								if (!alreadyInThisConvo.contains(participant))
								{
									alreadyInThisConvo.add(participant);
									MutableInt countForParticipant = participantTallies.get(participant);
									if (countForParticipant == null)
									{
										countForParticipant = new MutableInt(0);
										participantTallies.put(participant, countForParticipant);
									}
									countForParticipant.increment();
								}
							}
							else
							{
								reader.skipValue();
							}
						}
						reader.endObject();
					}
					reader.endArray();
				}
				else
				{
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
			fis.close();
		}
		if (Main.DEBUG)
		{
			System.out.println("FINISH Looking through conversation files for display names. Found " + participantTallies.size());
		}
		final LinkedList list = new LinkedList(participantTallies.entrySet());
		// Sorts by count, highest first. Collections.sort is stable, so equal counts keep the
		// TreeMap's alphabetical order.
		Collections.sort(list, new Comparator<Map.Entry<String,MutableInt>>()
		{
			public int compare(final Map.Entry<String,MutableInt> o1, final Map.Entry<String,MutableInt> o2)
			{
				return o2.getValue().compareTo(o1.getValue());
			}
		});
		final StringBuilder sb = new StringBuilder();
		for (Object obj : list)
		{
			final Map.Entry<String,MutableInt> person = (Map.Entry<String,MutableInt>)obj;
			final String theName = person.getKey();
			// The registration form drops all whitespace, so "Ann Lee" becomes "AnnLee".
			String registrationName = theName.replaceAll("\\s+","");
			sb.append("addParticipant('");
			sb.append(StringEscapeUtils.escapeEcmaScript(theName));
			sb.append("','");
			sb.append(StringEscapeUtils.escapeEcmaScript(registrationName));
			sb.append("');");
			mainThreadBrowserExec(sb);
			sb.setLength(0);
		}
		mainThreadBrowserExec("$('#loading_note').hide();");
	}

	/**
	 * Ensures the identify browser function exists, then on a new thread rebuilds _profileInfo:
	 * profile.json first, then a newer-layout profile file, whose result replaces it. With only
	 * profile.json it goes straight to conversation selection; otherwise it lists participants so
	 * the user can confirm who they are.
	 */
	private void constructProfileInfo()
	{
		if (Main.DEBUG) System.out.println("constructProfile" + _workingInstaRoot);
		if (idProfileFunc == null)
		{
			idProfileFunc = new IdentifyProfileFunction(myBrowser);
		}
		final Thread identifyThread = new Thread(new Runnable(){public void run()
		{
			if (Main.DEBUG) System.out.println("identifyThread" + _workingInstaRoot);
			// Cleared first so an identity from an earlier archive cannot carry into this one.
			_profileInfo = null;
			File profileFile = new File(_workingInstaRoot, "profile.json");
			if (profileFile.exists())
			{
				_profileInfo = determineConversationSender();
			}
			boolean needsReadParticipants = false;
			final File profileFile2021_02 = new File(_workingInstaRoot, "account_information" + File.separator + "personal_information.json");
			final File profileFile2022_09 = new File(_workingInstaRoot, "personal_information" + File.separator + "personal_information.json");
			// When a new-layout profile file exists, its reader runs after profile.json and its
			// result replaces the earlier one. needsReadParticipants then routes to the
			// participant list for the user to choose from.
			if (profileFile2021_02.exists() || profileFile2022_09.exists())
			{
				_profileInfo = determineConversationSender2021_02(profileFile2021_02, profileFile2022_09);
				needsReadParticipants = true;
			}
			// A null result from profile.json also leads to the participant list, so the
			// folder-name guess and the page choice can still build a profile.
			if (_profileInfo != null && !needsReadParticipants)
			{
				inMainThread2(new Runnable(){public void run()
				{
					myBrowser.setUrl(Util.getHTMLResURL("res/dig/convo-select.html"));
				}}, myBrowser);
			}
			else
			{
				try
				{
					readParticipantsFromRoot();
				}
				catch(Throwable t)
				{
					throw new RuntimeException(t);
				}
			}
		}});
		identifyThread.start();
	}
	
	/**
	 * Single-path form, used by the drag-and-drop URL; no extra file names are passed for
	 * multi-part zips.
	 */
	private void fuzzyHandleImportFile(final String selectedPath)
	{
		fuzzyHandleImportFile(selectedPath, null);
	}
	
	/**
	 * Works out the archive root from a user's selection. A known top-level file makes its folder
	 * the root. Other JSON files trigger a search up to five folders above for the activity
	 * folder, then for a marker root. Zips are extracted on a new thread and examined the same
	 * way. Anything unrecognized shows the not-found instructions.
	 */
	private void fuzzyHandleImportFile(final String selectedPath, final String[] maybeMoreFiles)
	{
		if (selectedPath == null)
		{
			_workingInstaRoot = null;
			myBrowser.setUrl(Util.getHTMLResURL("res/dig/select-download-files.html"));
			return;
		}
		final File selectedFile = new File(selectedPath);
		if (selectedFile == null)
		{
			_workingInstaRoot = null;
			myBrowser.setUrl(Util.getHTMLResURL("res/dig/download-instructions2.html") + "?notfound=" + URLEncoder.encode(selectedPath));
			return;
		}
		// A selected file is accepted only when it exists; the name checks are exact and
		// case-sensitive.
		if ((isOldMessagesFile(selectedFile) || selectedFile.getName().equals("profile.json")
			|| selectedFile.getName().equals("likes.json")) && selectedFile.exists())
		{
			_workingInstaRoot = selectedFile.getParentFile();
			// Remembers the folder part of the root's path, so the next file dialog opens near it.
			Preferences.setPreferenceItem("saveLocation", FilenameUtils.getPath(_workingInstaRoot.getAbsolutePath()));
			_exportTarget = _workingInstaRoot;
			final File oldMessagesJSON = new File(_workingInstaRoot, "messages.json");
			if (oldMessagesJSON.exists())
			{
				_profileInfo = determineConversationSender();
				myBrowser.setUrl(Util.getHTMLResURL("res/dig/convo-select.html"));
			}
			else
			{
				myBrowser.setUrl(Util.getHTMLResURL("res/dig/identify.html"));
			}
		}
		else
		{
			// Covers message_* files and any other JSON deeper in the archive.
			if (selectedFile.getName().startsWith("message_") || selectedFile.getName().endsWith(".json"))
			{
				final String yourActivityFolder = "your_instagram_activity";
				File parentFile = selectedFile.getParentFile();
				// look upwards for the root
				for (int i = 0; i < 5 && parentFile != null; parentFile = parentFile.getParentFile(), ++i)
				{
					// Tests the selected file's parent and up to four of its ancestors. For
					// root/your_instagram_activity/messages/inbox/c/message_1.json, the match
					// comes at root on the fifth step.
					File instaRoot2024 = new File(parentFile, yourActivityFolder);
					if (Main.DEBUG) System.out.println("LOOKING FOR: " + instaRoot2024);
					if (instaRoot2024.exists())
					{
						// then we know what the export target is
						_exportTarget = instaRoot2024;
						_workingInstaRoot = instaRoot2024;
						Preferences.setPreferenceItem("saveLocation", FilenameUtils.getPath(_exportTarget.getAbsolutePath()));
						myBrowser.setUrl(Util.getHTMLResURL("res/dig/identify.html"));
						return;
					}
				}
				parentFile = selectedFile.getParentFile();
				// look upwards for the root
				for (int i = 0; i < 5 && parentFile != null; parentFile = parentFile.getParentFile(), ++i)
				{
					// Second pass over the same ancestors, now accepting any folder with an
					// archive marker; the first match wins.
					if (validateIsExportFolderRoot(parentFile))
					{
						// then we know what the export target is
						_exportTarget = parentFile;
						_workingInstaRoot = parentFile;
						Preferences.setPreferenceItem("saveLocation", FilenameUtils.getPath(_exportTarget.getAbsolutePath()));
						final File oldMessagesJSON = new File(_workingInstaRoot, "messages.json");
						if (oldMessagesJSON.exists())
						{
							_profileInfo = determineConversationSender();
							myBrowser.setUrl(Util.getHTMLResURL("res/dig/convo-select.html"));
						}
						else
						{
							myBrowser.setUrl(Util.getHTMLResURL("res/dig/identify.html"));
						}
						return;
					}
				}
				// unable to find it
				myBrowser.setUrl(Util.getHTMLResURL("res/dig/download-instructions2.html") + "?notfound=" + URLEncoder.encode(selectedPath));
			}
			// Checked separately from the JSON branch above; for a zip that branch was not taken,
			// so only one route sets the page.
			if (StringUtils.equalsIgnoreCase("zip", FilenameUtils.getExtension(selectedFile.getName())))
			{
				final String selectedZipName = selectedFile.getName();
				final Thread unzipThread = new Thread(new Runnable(){public void run()
				{
					try
					{
						final Composite[] browserCheck = new Composite[]{myBrowser};
						inMainThread2(new Runnable(){public void run()
						{
							mainThreadBrowserExec("showUnzipping();");
						}}, browserCheck);
						final KOptionPane.WaitingDialog unzippingWaitDialog = new KOptionPane.WaitingDialog("Unzipping Zip File", "Unzipping your zip file...");
						// Collects every part of a split archive from the selected path and the
						// dialog's extra names, giving a sorted set of zip paths.
						final TreeSet<String> zipPaths = FacebookMessages.fuzzyGetMultiZipInputs(selectedPath, maybeMoreFiles);
						// If no part contains JSON, the archive is taken to be an HTML-format
						// export and the user is shown instructions naming the first zip.
						boolean anyZipHasJSON = false;
						for (final String aZipPath : zipPaths)
						{
							if (UnzipUtility.zipContainsExtension(aZipPath, ".json"))
							{
								anyZipHasJSON = true;
								break;
							}
						}
						if (!anyZipHasJSON)
						{
							inMainThread2(new Runnable(){public void run()
							{
								myBrowser.setUrl(Util.getHTMLResURL("res/dig/download-instructions.html") + "?htmlexport=" + URLEncoder.encode(zipPaths.first()));
							}}, browserCheck);
							unzippingWaitDialog.dispose();
							return;
						}
						// The temporary folder name starts with the zip's name; every part is
						// extracted into the same folder, so split archives merge into one tree.
						Path tempDirWithPrefix = Files.createTempDirectory(selectedZipName);
						File tempDirFile = tempDirWithPrefix.toFile();
						for(final String aZipPath : zipPaths)
						{
							if (Main.DEBUG) System.out.println("LOOP Starting unzip of " + aZipPath + " to " + tempDirFile);
							UnzipUtility.unzip(aZipPath, tempDirFile, true);
						}
						// The extracted tree is removed when the program exits, which is why the
						// export target is set to the zip's folder below.
						FileUtils.forceDeleteOnExit(tempDirFile);
						if (Main.DEBUG) System.out.println("Done unzip of " + selectedFile + " to " + tempDirFile);
						unzippingWaitDialog.dispose();
						Preferences.setPreferenceItem("saveLocation", FilenameUtils.getPath(selectedFile.getParentFile().getAbsolutePath()));
						// Zips made on macOS may add a __MACOSX folder beside the real content;
						// the first other directory in the listing becomes the base instead.
						// listFiles gives no guaranteed order.
						File macOSXFolder = new File(tempDirFile, "__MACOSX");
						if (macOSXFolder.exists())
						{
							File[] topLevelFiles = tempDirFile.listFiles();
							for (File f : topLevelFiles)
							{
								if (f.isDirectory() && !f.equals(macOSXFolder))
								{
									tempDirFile = f;
									break;
								}
								else if (Main.DEBUG)
								{
									System.out.println("skipping macOS zip artifact " + f);
								}
							}
							System.out.println("Done processing macOS zip artifacts, folder is now " + tempDirFile);
						}
						// A newer archive's content lives under the activity folder, which is
						// preferred when present.
						_workingInstaRoot = new File(tempDirFile, yourActivityFolderName());
						if (_workingInstaRoot.exists())
						{
							if (Main.DEBUG) System.out.println("Using " + _workingInstaRoot + " as _workingInstaRoot");
							// The output goes beside the zip, not into the temporary tree.
							_exportTarget = selectedFile.getParentFile();
							inMainThread2(new Runnable(){public void run()
							{
								myBrowser.setUrl(Util.getHTMLResURL("res/dig/identify.html"));
							}}, browserCheck);
						}
						else
						{
							// Without the activity folder, messages.json marks the old format and
							// goes straight to conversation selection; otherwise a marker check
							// decides whether the folder is a root at all.
							final File messagesFile = new File(tempDirFile, "messages.json");
							if (!messagesFile.exists())
							{
								if (validateIsExportFolderRoot(tempDirFile))
								{
									if (Main.DEBUG) System.out.println("Root is " + tempDirFile);
									_workingInstaRoot = tempDirFile;
									_exportTarget = selectedFile.getParentFile();
									inMainThread2(new Runnable(){public void run()
									{
										myBrowser.setUrl(Util.getHTMLResURL("res/dig/identify.html"));
									}}, browserCheck);
								}
								else
								{
									if (Main.DEBUG) System.out.println(tempDirFile.getName() + " not an export");
									inMainThread2(new Runnable(){public void run()
									{
										myBrowser.setUrl(Util.getHTMLResURL("res/dig/download-instructions.html") + "?profile=" + URLEncoder.encode(selectedPath));
									}}, browserCheck);
								}
							}
							else
							{
								_workingInstaRoot = tempDirFile;
								_exportTarget = selectedFile.getParentFile();
								_profileInfo = determineConversationSender();
								inMainThread2(new Runnable(){public void run()
								{
									myBrowser.setUrl(Util.getHTMLResURL("res/dig/convo-select.html"));
								}}, browserCheck);
							}
						}
					}
					catch(final IOException ioe)
					{
						throw new RuntimeException(ioe);
					}
				}});
				unzipThread.start();
			}
			else
			{
				_workingInstaRoot = null;
				myBrowser.setUrl(Util.getHTMLResURL("res/dig/download-instructions2.html") + "?notfound=" + URLEncoder.encode(selectedPath));
			}
		}
	}

	/**
	 * The same literal as the activity folder searched for in fuzzyHandleImportFile.
	 */
	private static String yourActivityFolderName()
	{
		return "your_instagram_activity";
	}

	/**
	 * A JSON null is consumed and returned as null; strings and numbers come back as strings, and
	 * other tokens make nextString throw.
	 */
	private static String nextStringOrNull(final JsonReader reader) throws IOException
	{
		// it could be a null object or an empty string
		final JsonToken peek = reader.peek();
		if (peek.equals(JsonToken.NULL))
		{
			reader.nextNull();
			return null;
		}
		else
		{
			return reader.nextString();
		}
	}

	/**
	 * Reads one field value. A JSON null is consumed and adds nothing. When checkForImage is set
	 * and the value starts with "http", it becomes an image preview or a labeled link. Otherwise
	 * it is appended to the message text with its label: "hi" followed by a caption "nice" gives
	 * "hi\n\nCaption: nice".
	 */
	private void IGDMReadAppendMaybeStringURL(final JsonReader reader, final StringBuilder msgTextSB, final StringBuilder wholeXMLSB, final String optLabel, final boolean checkForImage) throws IOException
	{
		// it could be a null object or an empty string
		final JsonToken peek = reader.peek();
		if (peek.equals(JsonToken.NULL))
		{
			reader.nextNull();
			return;
		}
		String txt = reader.nextString();
		if (checkForImage && txt.startsWith("http"))
		{
			final int paramsIndex = txt.indexOf("?");
			final String filenameToCheck = (paramsIndex >= 0) ? txt.substring(0, paramsIndex) : txt;
			if (_exportOptions.getShouldGetOGImages() && Util.isImage(filenameToCheck))
			{
				writeTextUrl(txt, wholeXMLSB, "Image attachment link", false);
				writeImageUrl(txt, wholeXMLSB, null);
			}
			else if (checkForImage)
			{
				String theLabel = "Click here to view content."; 
				if (optLabel != null)
				{
					theLabel = optLabel;
				}
				writeTextUrl(txt, wholeXMLSB, theLabel, _exportOptions.getShouldGetOGImages());
			}
		}
		else
		{
			// A blank line separates each field from earlier text in the same message.
			if (msgTextSB.length() > 0)
			{
				msgTextSB.append("\n\n");
			}
			if (optLabel != null)
			{
				msgTextSB.append(optLabel);
				msgTextSB.append(": ");
			}
			msgTextSB.append(txt);
		}
	}

	/**
	 * Adds an attachment preview for a URL. A numbered giphy.com media host, such as
	 * media3.giphy.com, is rewritten to i.giphy.com. For image-CDN URLs the image is downloaded
	 * only to confirm it can be read; if not, a link is written when a title exists and no preview
	 * is added. A GIF is converted to a local PNG of its first frame, whose file URI replaces the
	 * URL.
	 */
	public static void writeImageUrl(String urlToQuote, final StringBuilder wholeXMLSB, final String optTitle) throws IOException
	{
		// The dots in the pattern are regex wildcards, so any character may stand in their place.
		urlToQuote = urlToQuote.replaceFirst("media[0-9]*.giphy.com", "i.giphy.com");
		final int paramsIndex = urlToQuote.indexOf("?");
		final String filenameToCheck = (paramsIndex >= 0) ? urlToQuote.substring(0, paramsIndex) : urlToQuote;
		final String extension = FilenameUtils.getExtension(filenameToCheck);
		// A file URI from getThumbnailFile names a local .jpg or .png, so it passes both checks
		// and goes straight to the preview.
		if (filenameToCheck.contains("cdninstagram.com"))
		{
			try
			{
				// it's an image
				File thumbnail = File.createTempFile("delete_me", ".jpg");
				thumbnail.deleteOnExit();
				final BufferedImage downloadedImage = ImageIO.read(new java.net.URL(urlToQuote));
				if (downloadedImage == null)
				{
					throw new Exception("do text link");
				}
				ImageIO.write(downloadedImage, "jpg", thumbnail);
			}
			catch(final Throwable t)
			{
				if (optTitle != null)
				{
					writeTextUrl(urlToQuote, wholeXMLSB, optTitle, false);
				}
				return;
			}
		}
		else if (extension.equalsIgnoreCase("gif"))
		{
			// it's a gif
			try
			{
				// ImageIO reads only the first GIF frame. If reading or writing fails, the
				// original URL is kept and the preview still points to it.
				File gifTemp = File.createTempFile("delete_me", ".png");
				gifTemp.deleteOnExit();
				ImageIO.write(ImageIO.read(new java.net.URL(urlToQuote)), "png", gifTemp);
				URI uri = gifTemp.toPath().toUri();
				if (Main.DEBUG) System.out.println("Gif attachment " + uri);
				urlToQuote = uri.toString();
			}
			catch(Throwable t)
			{
				
			}
		}
		// highres is written for every preview; the title element is added only when a title is
		// given.
		wholeXMLSB.append("<atchpreview><thumbpath>");
		wholeXMLSB.append(Util.quoteXMLText(urlToQuote));
		wholeXMLSB.append("</thumbpath>"); 
		wholeXMLSB.append("<highres/>");
		if (optTitle != null)
		{
			wholeXMLSB.append("<atchtitle>");
			wholeXMLSB.append(Util.quoteXMLText(optTitle));
			wholeXMLSB.append("</atchtitle>");
		}
		wholeXMLSB.append("</atchpreview>");
	}

	/**
	 * When fetchOG is set, Open Graph data fetched by ThirdPartyExportUtil.processOGTags is
	 * appended just before the link element, so it comes first in the output.
	 */
	private static void writeTextUrl(final String urlToQuote, final StringBuilder wholeXMLSB, final String anchorText, final boolean fetchOG) throws IOException
	{
		if (fetchOG)
		{
			ThirdPartyExportUtil.processOGTags(wholeXMLSB, urlToQuote);
		}
		wholeXMLSB.append("<atchlink><atchtitle>");
		wholeXMLSB.append(Util.quoteXMLText(anchorText));
		wholeXMLSB.append("</atchtitle>");
		wholeXMLSB.append("<desturl>");
		wholeXMLSB.append(Util.quoteXMLText(urlToQuote));
		wholeXMLSB.append("</desturl>");
		wholeXMLSB.append("</atchlink>");
	}
	
    /**
     * Builds a map from each "taken_at" value in the "direct" array to its "path"; other top-level
     * sections are skipped. Entries missing either field are ignored, and when two entries share a
     * date the later one wins.
     */
    private Map<String, String> readMediaJSON(JsonReader reader) throws IOException
    {
		final Map<String, String> retVal = new TreeMap<String, String>();
		reader.beginObject();
		while (reader.hasNext())
		{
			final String topLevelKey = reader.nextName();
			if (topLevelKey.equals("direct"))
			{
				reader.beginArray();
				while (reader.hasNext())
				{
					reader.beginObject();
					String date = null;
					String path = null;
					while (reader.hasNext())
					{
						final String directObjKey = reader.nextName();
						if (directObjKey.equals("taken_at"))
						{
							date = reader.nextString();
						}
						else if (directObjKey.equals("path"))
						{
							path = reader.nextString();
						}
						else
						{
							reader.skipValue();
						}
					}
					// Both fields are needed; the check runs after the inner loop, so field order
					// inside an entry does not matter.
					if (date != null && path != null)
					{
						retVal.put(date, path);
					}
					reader.endObject();
				}
				reader.endArray();
			}
			else
			{
				reader.skipValue();
			}
		}
		reader.endObject();
		return retVal;
    }

	/**
	 * Makes a local preview image for an attachment, or returns null. A GIF becomes a PNG of its
	 * first frame; if that fails, the general path runs. A video gets a frame thumbnail at size
	 * 500 if MessagesDict.generateVideoThumb succeeds. Otherwise Thumbnailator scales the file to
	 * fit within 500 by 500, keeping its aspect ratio. An empty result or any exception gives
	 * null.
	 */
	public static File getThumbnailFile(File forAttachment, final String mimeType)
	{
		try
		{
			// The type test ignores case, so "IMAGE/GIF" also takes the GIF route.
			if (mimeType.equalsIgnoreCase("image/gif"))
			{
				// it's a gif
				try
				{
					File gifTemp = File.createTempFile("delete_me", ".png");
					gifTemp.deleteOnExit();
					ImageIO.write(ImageIO.read(forAttachment), "png", gifTemp);
					return gifTemp;
				}
				catch(IOException iooe)
				{
					
				}
				catch(final Throwable t)
				{
					if (Main.DEBUG) t.printStackTrace();
				}
			}
			final String filename = forAttachment.getName();
			File thumbFile = File.createTempFile("thumb", ".jpg");
			thumbFile.deleteOnExit();
			// The video test uses only the file name; on failure the same file is passed to the
			// image scaler below.
			if (Util.isVideo(filename))
			{
				if (Main.DEBUG)
				{

				}
				boolean success = MessagesDict.generateVideoThumb(forAttachment.getAbsolutePath(), thumbFile, 500, Util.getMimeType(forAttachment));
				if (success)
				{
					return thumbFile;
				}
			}
			if (Main.DEBUG)
			{
				
			}
			// Overwrites the temporary file created above; a file that cannot be read as an image
			// throws, and the catch returns null.
			Thumbnails.of(forAttachment).size(500, 500).toFile(thumbFile);
			if (Main.DEBUG)
			{
				
			}
			// A missing or zero-length result means no usable thumbnail.
			if (!thumbFile.exists())
			{
				return null;
			}
			else if (thumbFile.length() > 0)
			{
				return thumbFile;
			}
			return null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Converts a decimal media ID to base 64 using the given 64-character alphabet, most
	 * significant digit first. For 65: 65 % 64 = 1 gives "B" and leaves 1, then 1 % 64 = 1 gives
	 * "B", so the result is "BB". An ID of 0 gives ""; a non-numeric string throws
	 * NumberFormatException.
	 */
	private String getInstagramPostId(final String mediaIDString)
	{
		long mediaID = Long.parseLong(mediaIDString);
		String postId = "";
		final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
		// (mediaID - remainder) / 64 equals integer division, since the remainder is subtracted
		// first.
		while (mediaID > 0)
		{
			int remainder = (int)(mediaID % 64);
			mediaID = (mediaID - remainder) / 64;
			postId = alphabet.charAt(remainder) + postId;
		}
		System.out.println(mediaIDString + " ---> " + postId);
		return postId;
	}
}
