/*
 * Reads the direct-message files of an unpacked Twitter data archive, lists its conversations in
 * an embedded browser page, resolves numeric account IDs to handles and display names, and renders
 * the chosen conversations to PDF through an intermediate XML file. Navigation drives everything:
 * changing() intercepts page links to start actions such as picking the archive, and completed()
 * runs the handler for whichever page has just loaded. The archive root, the export folder and the
 * owner's profile are set in that order (archive picked, conversation page loaded, export page
 * loaded), and later steps read them as shared fields. Background threads do the parsing, lookups
 * and export, and post UI changes back through mainThreadBrowserExec or inMainThread2. A per-user
 * cache kept in the preferences is shared by all those threads and guarded by synchronizing on
 * this instance.
 */
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.fop.events.Event;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.EventListener;
import org.apache.fop.events.model.EventSeverity;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Screen controller for the archive-to-PDF workflow; the browser pages call back into it by
 * navigation and through the registered BrowserFunction objects, and reload() re-runs the handler
 * of the current page.
 */
public class TwitterMessages  extends BrowserUI implements Reloadable
{
	public TwitterMessages(Display display)
	{
		super(display);
		// The cache map is stored in the preferences as an object. Mutating it later and marking
		// the preferences dirty is what persists new entries. It stays null until the first write,
		// so every writer first creates an empty map and registers it under KEY_USER_CACHE.
		userIDToUserInfo = (Map) Preferences.getPreferenceItem(KEY_USER_CACHE, null);
	}
	
	@Override
	public String getInitialURL() {
		return Util.getHTMLResURL("res/dte/welcome.html");
	}
	
	public void changed(LocationEvent levt)
	{
		if(Main.DEBUG)System.out.println("changed to location (nop): "+levt.location);
	}
	
	public void changed(ProgressEvent event)
	{
		if(Main.DEBUG)System.out.println("progress loading changed (nop): "+event);
	}

	/**
	 * Runs after each page load and dispatches on a substring of the loaded URL, so each page's
	 * setup happens exactly once per load, including loads triggered by reload().
	 */
	public void completed(ProgressEvent event)
	{
		if(Main.DEBUG)System.out.println("completed: "+event);
		if(Main.DEBUG)System.out.println("browser url is: "+myBrowser.getUrl());
		if(Main.DEBUG)System.out.println("window.location is: "+myBrowser.evaluate("window.location.href;"));
		// Script evaluation can throw while a page is half ready; catching here keeps the debug
		// output from aborting the page handling below.
		try
		{
			if(Main.DEBUG)System.out.println("window.location.href is: "+myBrowser.evaluate("return window.location.href;"));
			if(Main.DEBUG)System.out.println("document.title is: "+myBrowser.evaluate("return document.title;"));
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		
		if(myBrowser == null)
		{
			System.out.println("browser is null, aborting");
			return;
		}
		
		ensureJavascript();
		String location = myBrowser.getUrl();
		if(location == null)
		{
			System.out.println("how did we get a null location???");
			return;
		}
		
		// Runs for every page before the page-specific branch, so the register button state is
		// refreshed on each navigation.
		showRegisterButton();
		
		// Both tasks start their own threads and run at the same time. Pre-caching names from
		// tweets.js and loading conversations both write the user cache, which is why those writes
		// synchronize on this instance.
		if(location.contains("res/dte/convo-select.html"))
		{
			prepopulateKnownTwitterIDs();
			populateConversationChoices();
		}
		else if(location.contains("res/dte/export.html"))
		{
			doExport();
		}
		else if(location.contains("res/dte/customize-export.html"))
		{
			// Leaving the conversation list ends the background name lookups. The lookup thread
			// sees the flag only between lookups, so one in-flight lookup can still finish.
			stopLookupQueue();
			adjustLicenseInfo();
			
			// restore last date range
			_exportOptions.initializeDateRangeFromPrefs(this);
		}
		else if(location.contains("res/dte/download-instructions2.html"))
		{
			// The instructions page carries both platform variants hidden, and only the one for
			// the running platform is revealed.
			if(Util.IS_MAC)
				mainThreadBrowserExec("$('.mac_open').removeClass('hidden');");
			else
				mainThreadBrowserExec("$('.win_open').removeClass('hidden');");
		}
		else if(location.contains("res/dte/welcome.html"))
		{
			// The license button is shown only on the welcome page.
			showMyLicenseButton();
		}
	}

	/**
	 * Intercepts navigation requests. Setting doit to false cancels the load in the embedded
	 * browser so the action is handled here instead. Any failure is rethrown unchecked.
	 */
	public void changing(LocationEvent levt)
	{
		if(Main.DEBUG)System.out.println("Requested change to location: "+levt.location+levt);
		if(levt.location == null)
			return;
		
		try
		{
			// External web links are handed to the system browser rather than replacing the app's
			// own pages.
			if(levt.location.startsWith("http://") || levt.location.startsWith("https://"))
			{
				levt.doit = false;
				Util.openURLInBrowser(levt.location);
			}
			else if(levt.location.contains("register.html"))
			{
				levt.doit = false;
				// With a loaded profile, registration uses the first entry of the identity list,
				// which determineConversationSender fills in the order username, account ID,
				// email. So a username is preferred when the account file had one.
				if(_profileInfo !=null)
				{
					String ownerName = _profileInfo.get("full_name").toString();
					LinkedList<String> ownerIDs = (LinkedList<String>) _profileInfo.get("IDENTITIY");
					String primaryEmail = ownerIDs.getFirst();
					// A successful registration reloads the current page so its handler reruns and
					// picks up the new license state.
					if(Registration.registerUDID(primaryEmail, 	ownerName, myShell, this))
						reload();
				}
				else
				{
					Registration.dialogForLicenseCode(myShell, true, this);
				}
			}
			else if(levt.location.contains("licmgmt.html"))
			{
				Registration.openLicenseManagement();
				levt.doit = false;
			}
			else if(levt.location.contains("prompt_select_messages")
					|| levt.location.contains("prompt_select_zip_messages"))
			{
				// Both archive prompts share one file dialog; the dialog accepts bare message
				// files as well as zip archives.
				doPromptForArchive();
				levt.doit = false;
			}
			else if(levt.location.contains("res/dte/customize-export.html"))
			{
				// Navigation to the options page is allowed to proceed, but the stored options are
				// cleared first. completed() then restores the remembered date range once the page
				// has loaded.
				_exportOptions.reset();
			}
			else if(levt.location.contains("check-update"))
			{
				levt.doit = false;
				Util.checkForUpdates(true);
			}
			else if(levt.location.contains("loginToTwitter"))
			{
				levt.doit = false;
				// Opens a separate login window. Once signed in, that window starts the queued
				// name lookups itself.
				setupBrowserForLookups(myBrowser.getDisplay());
			}
		}
		catch(Throwable t)
		{
			throw new RuntimeException(t);
		}
	}

	@Override
	public void reload()
	{
		String location = myBrowser.getUrl();
		if(location.contains("customize-export.html"))
		{
			myBrowser.setUrl(location);
		}
		else
		{
			myBrowser.setUrl(location);
		}
	}
	
	/**
	 * Previous archive and export locations are cleared first, so a cancelled or failed pick never
	 * leaves an older archive active.
	 */
	private void doPromptForArchive()
	{
		_workingTwitterPackage = null;
		_exportTarget = null;
		
		String filterPath = (String) Preferences.getPreferenceItem("saveLocation",
				System.getProperty("user.home")+File.separator+"Downloads");
		final FileDialog dialog = new FileDialog(myShell, SWT.OPEN|SWT.MULTI);
		dialog.setFilterPath(filterPath);
		// A single filter entry whose semicolon-separated patterns accept either a direct-message
		// JavaScript file by name or any zip file.
		String filterTypes[] = { "direct-messages.js;direct-message.js;direct-messages-group.js;direct-message-group.js;" +
				"*.zip" };
		dialog.setFilterExtensions(filterTypes);
		final String selected = dialog.open();
		
		// Cancelling sends the user back to the download instructions rather than leaving an empty
		// conversation page.
		if(selected == null)
		{
			// insist they select the file
			myBrowser.setUrl(
					Util.getHTMLResURL("res/dte/download-instructions2.html"));
			return;
		}
		
		if(Main.DEBUG)System.out.println("Selected messages item: "+selected);

		String kind = FilenameUtils.getExtension(selected);
		
		// Any selection without a zip extension is taken as a file inside the archive's data
		// folder. The archive root is therefore two levels up, e.g.
		// /home/a/archive/data/direct-messages.js gives /home/a/archive, and the PDFs are written
		// into that same root.
		if(kind == null || !kind.toLowerCase().equals("zip"))
		{
			// we're good
	  		try {
				_workingTwitterPackage = new File(selected).getParentFile().getParentFile();
				_exportTarget = _workingTwitterPackage;
				validateImport();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		else
		{
			// we may need to unzip archives then submit them
			Thread unzipThread = new Thread(new Runnable() {
				public void run() {
					try
					{
						mainThreadBrowserExec("showUnzipping();");
							
						// Unpack all of the selected zip files into one temporary directory
						TreeSet<String> zipPaths = FacebookMessages.fuzzyGetMultiZipInputs(selected,
								dialog.getFileNames());
						
						// Every selected zip is unpacked into the same temporary directory, so an
						// archive split across several zips ends up as one tree with a single data
						// folder.
						Path tempDirWithPrefix = Files.createTempDirectory("dte");
			            File tempDirFile = tempDirWithPrefix.toFile();
						for(String aZipPath: zipPaths)
						{
							if(Main.DEBUG)System.out.println("LOOP Starting unzip of "+aZipPath+" to "+tempDirFile);
							UnzipUtility.unzip(aZipPath, tempDirFile, true);
						}
						// The unpacked tree is removed only when the JVM exits, because export
						// later reads attachments from it.
						FileUtils.forceDeleteOnExit(tempDirFile);

						if(Main.DEBUG)System.out.println("FINISHED unzip of "+selected+" to "+tempDirFile);				
						// Remembers the selection's folder as the starting path for the next file
						// dialog.
						Preferences.setPreferenceItem("saveLocation", 
								FilenameUtils.getPath(new File(selected).getParentFile().getAbsolutePath()));
						// Both fields are set on the worker thread before validateImport is queued
						// to the UI thread, so the conversation page sees the new archive.
						_workingTwitterPackage = tempDirFile;
						
						// export next to the selected archive
						_exportTarget = new File(selected).getParentFile();
						
						inMainThread2(new Runnable() {
							public void run()
							{
								validateImport();
							}
						}, myBrowser);
					}
					catch(final ZipException notAZipFile)
					{
						inMainThread2(new Runnable() {
							public void run()
							{
								MessageDialogs.showPackedModalButtons("One of the selected files is not a valid ZIP file.",
										"Not a Valid ZIP file.", myBrowser.getDisplay(), myBrowser.getShell(), 
										new MessageDialogs.DialogResponder[] {MessageDialogs.OK_DIALOG_RESPONDER}, 350, false);
								reload();
							}
						}, myBrowser);
					}
					catch(Throwable t)
					{
						throw new RuntimeException(t);
					}
				}
			});
			unzipThread.start();
		}
	}
	
	/**
	 * Only navigates. The actual loading starts when completed() sees the conversation-selection
	 * page.
	 */
	private void validateImport()
	{
		myBrowser.setUrl(
				Util.getHTMLResURL("res/dte/convo-select.html"));			
	}
	
	/**
	 * Root of the unpacked archive; all parsing and attachment lookup expect a data folder beneath
	 * it. It is null when no archive is picked or the account file was missing.
	 */
	private File _workingTwitterPackage = null;
	/**
	 * Folder in which each export creates its timestamped output folder: the archive root for a
	 * picked file, or the zip's folder for zips.
	 */
	private File _exportTarget = null;

	/**
	 * Owner profile built from data/account.js, with keys display_name, full_name, username,
	 * account_id and IDENTITIY/emails (the same list under both keys). It is null until the
	 * conversation list has loaded. Conversation parsing, licensing and export all read it.
	 */
	private Map<String,Object> _profileInfo = null;
	
	/**
	 * Created once and then only reset, because constructing a BrowserFunction registers its name
	 * as a script function in the browser.
	 */
	private TwitterConversationSelection _conversationSelection;
	
	/**
	 * Field initializers run after the super constructor, so myBrowser is already set when this
	 * selection registers its script function.
	 */
	private ThirdPartyExportUtil.ExportOptionsSelection _exportOptions = 
			new ThirdPartyExportUtil.ExportOptionsSelection(myBrowser, "updateExportOption");

	/**
	 * Map key for the owner's numeric account ID in the profile map.
	 */
	public static final String ACCOUNT_ID = "account_id";
	
	// cached user info keyed by account ID, kept in the preferences
	private static final String KEY_USER_CACHE = "dteUserCache";
	/**
	 * Values are small maps keyed by username, display and accountID. An entry holding only
	 * accountID records a failed lookup; it counts as not useful and is purged at the next
	 * listing.
	 */
	@SuppressWarnings("unchecked") 
	private Map<String, Map<String, String>> userIDToUserInfo;
	
	/**
	 * IDs whose names are still unknown. Access is synchronized on the list itself because it is
	 * filled by the loading thread and drained by the lookup thread. Each listing replaces it with
	 * a new list.
	 */
	private LinkedList<String> lookupQueue;
	private void populateConversationChoices()
	{
		lookupQueue = new LinkedList<String>();

		// read the conversations in the background
		Thread populateFiles = new Thread(new Runnable() {
			public void run()
			{
				// throw away cached lookups that found no username
				clearUselessInfo();
				
				// The profile must exist before conversations are parsed, because parsing needs
				// the owner's account ID to detect outgoing messages and drop the owner from
				// titles.
				_profileInfo = determineConversationSender();
				
				// Without account.js the page switches to the instructions page, which is told the
				// archive's parent folder and the missing relative path, and the archive selection
				// is cleared.
				if(_profileInfo == null)
				{
					inMainThread2(new Runnable() {
						public void run()
						{
							// couldn't find sender
							String absPath =_workingTwitterPackage == null ? "null" :
								_workingTwitterPackage.getParentFile().getAbsolutePath();
							myBrowser.setUrl(
									Util.getHTMLResURL("res/dte/download-instructions.html")+
											"?profile="+URLEncoder.encode(absPath)+
											"&errkind="+URLEncoder.encode("data"+File.separator+"account.js"));
						}
					}, myBrowser);
					_workingTwitterPackage = null;
					_exportTarget = null;
				}
						
				// The selection is created on the UI thread because SWT widgets and browser
				// functions must be touched from the display thread. Resetting it clears picks
				// from an earlier archive.
				inMainThread2(new Runnable() {
					public void run()
					{
						if(_conversationSelection == null)
						{
							_conversationSelection = new TwitterConversationSelection(myBrowser, "addRemoveConversation");
						}
						_conversationSelection.reset();
					}
				}, myBrowser);
				
				
				// A large archive spreads messages over several part files, so one conversation ID
				// can appear in more than one file. Entries sharing an ID are merged before
				// display.
				ArrayList<FacebookMessages.SocialExportConversation> allConvos = new ArrayList<>();
				List<File> conversationFiles = getConversationFiles();
				for(File convoFile: conversationFiles)
				{
					allConvos.addAll(getConversationsFromFile(convoFile));
				}
				
				allConvos = listWithMergedEntries(allConvos);
				
				// Sort in date order
				Collections.sort(allConvos, new Comparator<FacebookMessages.SocialExportConversation>()
				{
					@Override
					public int compare(FacebookMessages.SocialExportConversation o1, FacebookMessages.SocialExportConversation o2)
					{
						long m1 = o1.getLatestMessageMillis();
						long m2 = o2.getLatestMessageMillis();
						if(m1 == m2)
							return 0;
						
						// reverse list to newest at top
						if(m1 < m2)
							return 1;
						else
							return -1;
					}
					
					@Override
					public boolean equals(Object o)
					{
						return this.getClass().equals(o.getClass());
					}
				});
				
				
				// One script call per conversation lets rows appear as they are produced. String
				// arguments are ECMAScript-escaped to stay inside the single-quoted literals,
				// while the count and the outgoing flag are emitted bare. The builder is cleared
				// after each call.
				StringBuilder sb = new StringBuilder();
				for(int i = 0; i < allConvos.size(); i++)
				{
					// The cast holds because every list entry was built by
					// getConversationsFromFile.
					TwitterJSConversation convo = (TwitterJSConversation) allConvos.get(i);
							
					sb.append("addConversation('");
					sb.append(StringEscapeUtils.escapeEcmaScript(convo.getTitle()));
					sb.append("','");
					sb.append(StringEscapeUtils.escapeEcmaScript(convo.getConvoRange()));
					sb.append("',"+convo.getTotalMessages());
					sb.append(",'");
					sb.append(StringEscapeUtils.escapeEcmaScript(convo.getIdentifier()));
					sb.append("','");
					sb.append(StringEscapeUtils.escapeEcmaScript(convo.getPath()));
					sb.append("',");
					sb.append(""+convo.getHasOutgoing());
					sb.append(");");
					mainThreadBrowserExec(sb);
					sb.setLength(0);
					
					// we'll try to fix these up later
					for(String participant: convo.getParticipantIDs())
					{
						addNeedsLookup(participant);	
					}
				}
				// Lookups need a signed-in session. Without one, the login notice is shown and the
				// loginToTwitter link opens a window that starts the queue after sign-in.
				mainThreadBrowserExec("$('#loading_note').hide();");
				inMainThread2(new Runnable() {
					public void run()
					{
						if(browserIsLoggedInToTwitter())
						{
							mainThreadBrowserExec("$('#needs_login').addClass('hidden');");
							mainThreadBrowserExec("$('#account_note').removeClass('hidden');");
							processLookupQueue();
						}
						else
						{
							mainThreadBrowserExec("$('#needs_login').removeClass('hidden');");
						}
					}
				}, myBrowser);
			}
		});
		populateFiles.start();
		
	}
	

	/**
	 * Searches data recursively for the single and split direct-message files, e.g.
	 * direct-messages-part1.js matches direct-messages-part*.js. It returns an empty list when
	 * there is no data folder. File order follows the directory listing, which is why callers
	 * merge by conversation ID rather than rely on order.
	 */
	private List<File> getConversationFiles()
	{
		File dataFolder = new File(_workingTwitterPackage, "data");
		LinkedList<File> retVal = new LinkedList<File>();
		
		if(!dataFolder.exists())
			return retVal;

	    // list all possible DM files
	    LinkedList<IOFileFilter> allFileKinds = new LinkedList<>();
	    allFileKinds.add(new WildcardFileFilter("direct-messages.js"));
	    allFileKinds.add(new WildcardFileFilter("direct-messages-group.js"));
	    allFileKinds.add(new WildcardFileFilter("direct-messages-part*.js"));
	    allFileKinds.add(new WildcardFileFilter("direct-messages-group-part*.js"));		
	    
	    // return matching files
	    for(File aConvoFile: FileUtils.listFiles(dataFolder, new OrFileFilter(allFileKinds), TrueFileFilter.INSTANCE))
	    {
	    	if(Main.DEBUG)System.out.println("detected DM conversation file: "+aConvoFile);
	    	retVal.add(aConvoFile);
	    }

		return retVal;
	}
	
	/**
	 * Parses data/account.js into the owner profile map. It returns null when the file is missing,
	 * and rethrows any read or parse failure unchecked.
	 */
	private Map<String, Object> determineConversationSender()
	{
		try
		{
			Map<String, Object> retVal = new TreeMap<String, Object>();
			File accountInfoFile = new File(_workingTwitterPackage, 
					"data" +File.separator+"account.js");
			if(!accountInfoFile.exists())
			{
				if(Main.DEBUG)System.out.println(accountInfoFile+" not found");
				if(Main.DEBUG)System.out.println("workingTwitterPackage: "+_workingTwitterPackage);
				return null;
			}
			
			FileInputStream fis = FileUtils.openInputStream(accountInfoFile);
			// skip past the '=' of the JS assignment to reach the json array
			while (fis.read() != '=');
			
			String displayName = null;
			String userName = null;
			String accountID = null;
			String email = null;
			
			JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
			// Expected shape: an array of objects, each possibly holding an account object. Other
			// top-level fields are skipped, and a repeated account object overwrites earlier
			// values.
			reader.beginArray();
			
			while (reader.hasNext())
			{
				reader.beginObject();
				
				while(reader.hasNext())
				{
					String accountObjFieldName = reader.nextName();
					if(Main.DEBUG)System.out.println("TL field: "+accountObjFieldName);
					if("account".equals(accountObjFieldName))
					{
						reader.beginObject();
						while(reader.hasNext()) {
							// remember stuff!
							String fieldName = reader.nextName();
							if(Main.DEBUG)System.out.println("acct field: "+accountObjFieldName);
							if("email".equals(fieldName)) {
								email = reader.nextString();
							} else if("username".equals(fieldName)) {
								userName = reader.nextString();
							} else if("accountId".equals(fieldName)) {
								accountID = reader.nextString();
							} else if("accountDisplayName".equals(fieldName)) {
								displayName = reader.nextString();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} else {
						// no op 
						reader.skipValue();
					}
				}
				reader.endObject();
			}
			
			reader.endArray();
			reader.close();
			fis.close();
			
			LinkedList<String> registrationIDs = new LinkedList<String>();
			
			// display_name falls back from display name to username to account ID, ending in
			// Unknown, so the UI always has some label.
			if(displayName != null) {
				retVal.put("display_name", displayName);
				retVal.put("full_name", displayName);
			} else if(userName != null) {
				retVal.put("display_name", userName);
				retVal.put("full_name", displayName);
			} else if(accountID != null) {
				retVal.put("display_name", accountID);
				retVal.put("full_name", displayName);
			} else {
				retVal.put("display_name", "Unknown");
				retVal.put("full_name", displayName);
			}
			
			// The identity list is ordered username, account ID, email. Registration and licensing
			// use its first element and test every element for trial status.
			if(userName != null) {
				retVal.put("username", userName);
				registrationIDs.add(userName);
			}
			if(accountID != null) {
				retVal.put(ACCOUNT_ID, accountID);
				registrationIDs.add(accountID);
			}
			if(email != null) {
				registrationIDs.add(email);
			}

			retVal.put("IDENTITIY", registrationIDs);
			retVal.put("emails", registrationIDs);
			
			// The owner is cached only when all three values are known, and an existing entry for
			// the ID is never overwritten. The lock matches the one used by the tweets pre-cache
			// thread and by clearUselessInfo.
			if(accountID != null && displayName != null && userName != null)
			{
				synchronized(this)
				{
					if(userIDToUserInfo == null)
					{
						userIDToUserInfo = new HashMap<String, Map<String,String>>();
						Preferences.setPreferenceItem(KEY_USER_CACHE, userIDToUserInfo);
					}
					if(!userIDToUserInfo.containsKey(accountID)) {
						// save!
						TreeMap<String, String> userEntry = new TreeMap<String, String>();
						userEntry.put(USER_INFO_KEY_HANDLE, userName.trim());
						userEntry.put(USER_INFO_KEY_DISPLAY, displayName.trim());
						userEntry.put(USER_INFO_KEY_ID, accountID);
						userIDToUserInfo.put(accountID, userEntry);
						System.out.println("Added "+accountID+", "+userInfoToString(userEntry));
					}
				}
			}

			if(Main.DEBUG)
			{
				for(Map.Entry<String, Object> entry: retVal.entrySet())
				{
					System.out.println("WHO AM I: ("+entry.getKey()+") "+entry.getValue());
				}
			}
			
			return retVal;
		}
		catch(Throwable t)
		{
			throw new RuntimeException(t);
		}
	}
	
	/**
	 * Set by stopLookupQueue and cleared just before a new lookup thread starts; the thread checks
	 * it once per queued ID.
	 */
	private boolean lookupQueueShouldStop = false;
	/**
	 * Cached IDs are not queued, including ID-only failure entries, although clearUselessInfo has
	 * normally purged those first. The contains check keeps each ID queued at most once.
	 */
	private void addNeedsLookup(String userID)
	{
		Map checkCache = lookupTwitterUserOnlyCache(userID);
		if(checkCache != null)
		{
			if(Main.DEBUG)System.out.println("We already know info for "+checkCache);
			return;
		}
		
		synchronized(lookupQueue)
		{
			if(!lookupQueue.contains(userID))
				lookupQueue.add(userID);
		}
	}
	private void stopLookupQueue()
	{
		lookupQueueShouldStop = true;
	}
	/**
	 * Starts one thread that drains the queue. It can be started both from the listing and from
	 * the login window. The poll under the list's lock hands each ID to only one thread, so two
	 * drainers never look up the same ID.
	 */
	private void processLookupQueue()
	{
		if(lookupQueue == null || lookupQueue.size() == 0)
		{
			if(Main.DEBUG)System.out.println("No lookups!");
			return;
		}
		
		Thread lookupQueueThread = new Thread(new Runnable() {
			public void run()
			{
				if(Main.DEBUG)System.out.println("SPAWNING LOOKUP: "+lookupQueue.size());

				StringBuilder sb = new StringBuilder();

				while(!lookupQueueShouldStop)
				{
					// double check lookup just in case another thread has
					// put it in the cache since we queued the lookup
					String userID;
					synchronized(lookupQueue)
					{
						// pollFirst returns null on an empty list, which is the signal to hide the
						// lookup note and end the thread.
						userID = lookupQueue.pollFirst(); 
					}
					if(userID == null)
					{
						System.out.println("LOOKUP QUEUE DONE");
						mainThreadBrowserExec("$('#account_note').hide();");
						return;
					}

					// Actualize the user if it is not already cached
					Map<String, String> userInfo= lookupTwitterUser(userID);
					// Only results with a handle update the page. The selector '.dteid' plus the
					// ID matches the span class that getTitle gives to names still unresolved.
					if(userInfoUseful(userInfo)) 
					{
						if(Main.DEBUG)System.out.println("lookup good for "+userID
								+", adjust the UI for "+userInfoToString(userInfo));

						sb.setLength(0);
						sb.append("updateConversationTitle('.dteid");
						sb.append(StringEscapeUtils.escapeEcmaScript(userID));
						sb.append("', '");
						sb.append(StringEscapeUtils.escapeEcmaScript(userInfoToString(userInfo)));
						sb.append("');");
						mainThreadBrowserExec(sb);
					}
					else
					{
						if(Main.DEBUG)System.out.println("User info not useful ");
					}
				}
				if(lookupQueueShouldStop && Main.DEBUG)
				{
					System.out.println("~~~~~Lookup queue terminated by changing screens");
				}
			}
		});
		
		// Cleared before starting, so a stop requested on an earlier screen does not end the new
		// thread at once.
		lookupQueueShouldStop = false;
		lookupQueueThread.start();
	}
	
	/**
	 * Cache-only read with no network access. Any stored entry is returned, even an ID-only
	 * failure record.
	 */
	private Map<String, String> lookupTwitterUserOnlyCache(String userID)
	{
		if(userIDToUserInfo != null)
		{
			Map<String, String> retVal = userIDToUserInfo.get(userID);
			if(retVal != null)
			{
				return retVal;
			}
		}
		return null;
	}
	
	private void setupBrowserForLookups(Display display)
	{
		setupBrowserForLookups(display, false);
	}
	/**
	 * Opens a separate window on the Twitter home page so the user can sign in; the session cookie
	 * it sets is what the lookups depend on. asyncExec lets callers on any thread use it. In
	 * logout mode the listener never closes the window, leaving it open for a manual sign-out.
	 */
	private void setupBrowserForLookups(Display display, boolean isForDebugLogout)
	{
		// start in display context
		display.asyncExec(new Runnable(){
			public void run()
			{
				final Shell shellForLookups =
						new Shell(display, SWT.SHELL_TRIM);
				GridLayout gridLayout = new GridLayout();
				gridLayout.numColumns = 1;
				shellForLookups.setLayout(gridLayout);

				final Browser browserToUseForLookups = Splitter.getBrowser(shellForLookups);
				String safari = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.6 Safari/605.1.15";
				browserToUseForLookups.setUrl("https://twitter.com/", null, new String[] {"user-agent:"+safari});

				GridData browserLayoutData = new GridData();
				browserLayoutData.grabExcessVerticalSpace = true;
				browserLayoutData.grabExcessHorizontalSpace = true;
				browserLayoutData.verticalAlignment = GridData.FILL;
				browserLayoutData.horizontalAlignment = GridData.FILL;
				browserToUseForLookups.setLayoutData(browserLayoutData);

				// Fires after every page load in the login window, so the cookie check repeats
				// until sign-in succeeds. The listener then removes itself, closes the window,
				// swaps the notices and starts the queued lookups.
				browserToUseForLookups.addProgressListener(new ProgressAdapter() {
					public void completed(ProgressEvent event)
					{
						String location = browserToUseForLookups.getUrl();
						if(Main.DEBUG)System.out.println("LOOKUPS completed: "+event);
						if(Main.DEBUG)System.out.println("LOOKUPS browser url is: "+location);
						
						if(isForDebugLogout)
							return;
						
						if(browserIsLoggedInToTwitter())
						{
							browserToUseForLookups.removeProgressListener(this);
							shellForLookups.close();
							
							// good, poll the queue
							myBrowser.execute("$('#needs_login').addClass('hidden');");
							myBrowser.execute("$('#account_note').removeClass('hidden');");
							processLookupQueue();
						}
						// else keep waiting for the user to login
					}
				});

				shellForLookups.open();
			}
		});
	}
	private boolean browserIsLoggedInToTwitter()
	{
		// SWT's WebKit reads cookies through the browser made last; once that one (a lookup or
		// login browser) is disposed, the answer comes after the read gave up and kills the
		// event loop, so read them through this window's browser
		try
		{
			java.lang.reflect.Method setCookieBrowser = Class.forName("org.eclipse.swt.browser.WebKit$Webkit2AsyncToSync")
					.getDeclaredMethod("setCookieBrowser", Browser.class);
			setCookieBrowser.setAccessible(true);
			setCookieBrowser.invoke(null, myBrowser);
		}
		catch(ReflectiveOperationException notWebKit)
		{
			if(Main.DEBUG)notWebKit.printStackTrace();
		}
		// Signed in means the auth_token cookie for the Twitter domain is present; its value is
		// not checked further. On a browser without that internal class, the reflective call fails
		// and is ignored.
		String cookieValue = Browser.getCookie("auth_token", "https://twitter.com");
		if(Main.DEBUG)System.out.println("LOOKUPS auth cookie: "+cookieValue);
		return cookieValue != null;
	}
	
	/**
	 * Opens the login window in logout mode, which never auto-closes.
	 */
	private void clearLoginCookieToTwitter()
	{
		setupBrowserForLookups(myBrowser.getDisplay(), true);
	}
	
	/**
	 * Fallback lookup that loads the user's page in a hidden browser and reads the name from the
	 * page title. It runs on a worker thread and blocks for up to five seconds on the semaphore,
	 * which the title listener releases on the UI thread. The final StringBuilders act as mutable
	 * holders, since the anonymous classes can only capture effectively final locals.
	 */
	private Map<String, String> lookupTwitterUserBrowserVersion(String userID)
	{
		if(Main.DEBUG)System.out.println("Lookup user browser version: "+userID);

		if(userIDToUserInfo == null)
		{
			userIDToUserInfo = new HashMap<String, Map<String,String>>();
			Preferences.setPreferenceItem(KEY_USER_CACHE, userIDToUserInfo);
		}

		Map<String, String> retVal = userIDToUserInfo.get(userID);
		if(retVal != null)
		{
			return retVal;
		}
		retVal = new TreeMap<String, String>();

		final StringBuilder username = new StringBuilder(20);
		final StringBuilder displayName = new StringBuilder(40);
		final StringBuilder signalFailure = new StringBuilder(1);

		// look the user up in a temporary browser and read the page title
		final Composite browserWidgets[] = new Composite[] {myBrowser};
		final Semaphore waitSem = new Semaphore(0);
		inMainThread2(new Runnable() {
			public void run()
			{
				// Once the main browser is disposed, no lookup browser is created. Nothing then
				// releases the semaphore, and the wait below times out.
				if(myBrowser.isDisposed())
				{
					// we're shutting down
					return;
				}
				try {
					final Browser tempBrowser = Splitter.getBrowser(myBrowser.getShell());				
					tempBrowser.addTitleListener(new TitleListener() {
						public void changed(TitleEvent event)
						{
							if(Main.DEBUG)System.out.println("lookupTwitterUserBrowserVersion - the title is now: "+event.title);

							final String title = event.title;
							if(title == null)
								return;

							// For the title "(3) Jane Doe (@jdoe) / Twitter", the last '(' is at
							// 13 and the last ')' at 19. The first '(' at 0 and its ')' at 2 come
							// before these, so the name starts at 3: display is " Jane Doe "
							// (trimmed later) and the handle is substring(15, 19) = "jdoe", the +2
							// skipping "(@". Without a leading count in parentheses, the first and
							// last '(' coincide and the name starts at 0.
							final int lastOpenParen = title.lastIndexOf("(");
							final int lastParen = title.lastIndexOf(")");

							if(lastOpenParen > 0 && lastParen > 0 && lastParen > lastOpenParen)
							{
								int possiblyNotificationParen = title.indexOf("(");
								int startDisplayIndex = 0;

								if(possiblyNotificationParen < lastOpenParen)
								{
									// is this a notification ref followed by actual name, or 
									// are we wrapping around the real name

									int possiblyNotificationCloseParen = title.indexOf(")");
									if(possiblyNotificationCloseParen < lastParen)
										startDisplayIndex = possiblyNotificationCloseParen + 1;
								}

								displayName.append(title.substring(startDisplayIndex, lastOpenParen));
								username.append(title.substring(lastOpenParen+2, lastParen));
								if(Main.DEBUG)System.out.println("FOUND: "+username+", "+displayName);

								waitSem.release();
							}
							else if(title.equals("Page not found / Twitter"))
							{
								signalFailure.append("F");
								waitSem.release();
							}
						}

						});
					final String usernameLookupURL = "https://mobile.twitter.com/i/user/"+userID;
					tempBrowser.setUrl(usernameLookupURL, null, new String[] {"user-agent:"+LOOKUP_USER_AGENT});
				} catch(SWTException webViewLocked) {
					if (Main.DEBUG) {
						System.out.println("Can't do username lookups with FileDialog open, quietly fail.");
					}
				}
			}
		}, browserWidgets);
		boolean lookupFailed = false;
		try
		{
			// After a timeout or a not-found page, an ID-only entry is cached and returned, so
			// userInfoToString yields the bare ID. Such entries fail userInfoUseful and are purged
			// at the next listing, so the ID is retried then.
			boolean gotOne = waitSem.tryAcquire(5, TimeUnit.SECONDS);
			if(!gotOne || signalFailure.length() > 0)
			{
				// we're done here!
				if(Main.DEBUG)System.out.println("No person found, storing only userID");
				retVal.put(USER_INFO_KEY_ID, userID);
				userIDToUserInfo.put(userID, retVal);
				Preferences.setPreferencesDirty();
				lookupFailed = true;
			}
		}
		catch(InterruptedException okbye)
		{
			okbye.printStackTrace();
			System.out.println("InterruptedException");
			return null;
		}
		
		// close temp browser
		inMainThread2(new Runnable() {
			public void run()
			{
				Control[] children = myBrowser.getShell().getChildren();
				for(Control c: children)
				{
					if(c instanceof Browser)
					{
						if(c != myBrowser)
						{
							c.dispose();
							break;
						}
					}
				}
			}		
		}, browserWidgets);
		if(lookupFailed)
		{
			return retVal;
		}
		
		if(username.length() > 0)
		{
			retVal.put(USER_INFO_KEY_HANDLE, username.toString().trim());
			if(Main.DEBUG)System.out.println(" lookup returning username: "+username);
		}
		if(displayName.length() > 0)
		{
			if(Main.DEBUG)System.out.println(" lookup returning display: "+displayName);
			retVal.put(USER_INFO_KEY_DISPLAY, displayName.toString().trim());
		}
		retVal.put(USER_INFO_KEY_ID, userID);

		// Cache and return it
		if(retVal.size() > 1)
		{
			userIDToUserInfo.put(userID, retVal);
			Preferences.setPreferencesDirty();
			return retVal;
		}
		else
		{
			return null;
		}
	}	
	/**
	 * Request header used by both lookup paths, chosen by platform.
	 */
	public static final String LOOKUP_USER_AGENT = Util.IS_MAC ? 
			"Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) " +
			"Chrome/103.0.0.0 Mobile Safari/537.36" :
			"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/103.0.0.0 Safari/537.36 Edg/103.0.1264.71";
	/**
	 * Resolves an account ID to a user map. It checks the cache first, then fetches the public
	 * intent page over HTTP with a 12 s timeout and parses the document title, and falls back to
	 * the browser lookup when that yields nothing useful or fails. It returns null only when the
	 * browser lookup is interrupted or finds nothing.
	 */
	private Map<String, String> lookupTwitterUser(String userID)
	{
		if(userIDToUserInfo == null)
		{
			userIDToUserInfo = new HashMap<String, Map<String,String>>();
			Preferences.setPreferenceItem(KEY_USER_CACHE, userIDToUserInfo);
		}
		Map<String, String> retVal = userIDToUserInfo.get(userID);
		if(retVal != null)
		{
			return retVal;
		}
		retVal = new TreeMap<>();

		StringBuilder username = new StringBuilder(20);
		StringBuilder displayName = new StringBuilder(40);
		
		String href = "https://twitter.com/intent/user?user_id="+userID;
		try
		{
			Connection.Response response = Jsoup.connect(href).ignoreContentType(true)
					.userAgent(LOOKUP_USER_AGENT)
					.referrer("http://www.google.com")
					.timeout(12000)
					.followRedirects(true)
					.execute();

			Document doc = response.parse();

			String title = doc.title();
			if(title != null)
			{
				// Unlike the browser path, the name runs from the start of the title up to the
				// first '('. For "Jane Doe (@jdoe) / Twitter", firstParen is 9 and lastParen 15,
				// giving display "Jane Doe" after trimming and handle substring(11, 15) = "jdoe".
				final int firstParen = title.indexOf("(");
				final int lastParen = title.lastIndexOf(")");

				if(firstParen > 0 && lastParen > 0 && lastParen > firstParen)
				{
					displayName.append(title.substring(0, firstParen));
					username.append(title.substring(firstParen+2, lastParen));
				}

				if(username.length() > 0)
				{
					retVal.put(USER_INFO_KEY_HANDLE, username.toString().trim());
					if(Main.DEBUG)System.out.println("curl lookup returning username: "+username);
				}
				if(displayName.length() > 0)
				{
					retVal.put(USER_INFO_KEY_DISPLAY, displayName.toString().trim());
					if(Main.DEBUG)System.out.println("curl lookup returning display: "+displayName);
				}
				retVal.put(USER_INFO_KEY_ID, userID);

				// Cache and return it
				if(retVal.size() > 1)
				{
					userIDToUserInfo.put(userID, retVal);
					Preferences.setPreferencesDirty();
					return retVal;
				}
			}
		}
		catch(HttpStatusException error403)
		{
			if(Main.DEBUG)error403.printStackTrace();
		}
		catch(javax.net.ssl.SSLHandshakeException handshakeFailed)
		{
			if(Main.DEBUG)handshakeFailed.printStackTrace();
		}
		catch(java.net.SocketTimeoutException noAnswer)
		{
			if(Main.DEBUG)noAnswer.printStackTrace();
		}
		catch(java.net.UnknownHostException nosite)
		{
			if(Main.DEBUG)nosite.printStackTrace();
		}
		catch(javax.net.ssl.SSLProtocolException badProtocol)
		{
			if(Main.DEBUG)badProtocol.printStackTrace();
		}
		catch(Exception e)
		{
			// In debug mode, any other exception posts one crash report per run; the shared flag
			// suppresses repeats.
			if(Main.DEBUG && !ThirdPartyExportUtil._didPostOGCrash)
			{
				ThirdPartyExportUtil._didPostOGCrash = true;
				Util.postCrashReport(e, true);
			}

			if(Main.DEBUG)e.printStackTrace();
		}

		return lookupTwitterUserBrowserVersion(userID);
	}

	/**
	 * Synchronized on this instance like the other cache writers. Keys are collected first and
	 * removed afterwards, because removing entries while iterating entrySet would throw
	 * ConcurrentModificationException.
	 */
	private synchronized void clearUselessInfo()
	{
		if(Main.DEBUG) System.out.println("Doing a scan for saved failures and removing...");
		
		if(userIDToUserInfo == null)
			return;
				
		if(Main.DEBUG) System.out.println("Size before: "+userIDToUserInfo.size());
		
		LinkedList<String> toRemove = new LinkedList<>();
		for(Map.Entry<String, Map<String, String>> kv: userIDToUserInfo.entrySet())
		{
			Map<String, String> userInfo = kv.getValue();
			if(!userInfoUseful(userInfo))
			{
				toRemove.add(kv.getKey());
			}
		}
		for(String key: toRemove)
			userIDToUserInfo.remove(key);
		
		if(Main.DEBUG) System.out.println("Size after: "+userIDToUserInfo.size());
		Preferences.setPreferencesDirty();		
	}
	
	/**
	 * These key strings are stored in the persisted cache, so renaming one would make previously
	 * saved entries unreadable as names.
	 */
	private static String USER_INFO_KEY_HANDLE = "username";
	private static String USER_INFO_KEY_DISPLAY = "display";
	private static String USER_INFO_KEY_ID = "accountID";
	/**
	 * Useful means a handle is known; an entry with only a display name or only an ID does not
	 * count.
	 */
	public static boolean userInfoUseful(Map<String, String> userInfo)
	{
		return(userInfo != null && userInfo.containsKey(USER_INFO_KEY_HANDLE));				
	}
	
	/**
	 * Picks a label: display "Jane" with handle "jdoe" gives "Jane (jdoe)". Equal values give just
	 * "Jane", a missing display name gives the handle, and with neither the account ID is
	 * returned.
	 */
	public static String userInfoToString(Map<String, String> userInfo)
	{
		String username = userInfo.get(USER_INFO_KEY_HANDLE);
		String display = userInfo.get(USER_INFO_KEY_DISPLAY);
		String accountID = userInfo.get(USER_INFO_KEY_ID);
		
		if(display == null)
		{
			if(username == null)
				return accountID;
			else
				return username;
		}
		else
		{
			if(username == null)
				return display;
			else if(username.equals(display))
				return display;
			else
				return display+" ("+username+")";
		}
	}
	
	/**
	 * Summarises one direct-message file into conversation entries holding participants, message
	 * count, time span and whether the owner sent anything; message text is not kept. _profileInfo
	 * must already be set. Any read or parse failure is rethrown unchecked.
	 */
	private ArrayList<FacebookMessages.SocialExportConversation> getConversationsFromFile(File convoFile)
	{
		try
		{
			ArrayList<FacebookMessages.SocialExportConversation> retVal = new ArrayList<FacebookMessages.SocialExportConversation>();
			if(!convoFile.exists())
			{
				if(Main.DEBUG)System.out.println(convoFile+" does not exist.");
				return retVal;
			}
			
			if(Main.DEBUG)System.out.println(convoFile+" exists, size: "+convoFile.length());

			FileInputStream fis = FileUtils.openInputStream(convoFile);
			// skip past the '=' of the JS assignment to reach the json array
			while (fis.read() != '=');
			
			// Pattern for the UTC-offset form that the truncated timestamps below are turned into.
			SimpleDateFormat dateFormatterIn = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssXXX");
			dateFormatterIn.setLenient(true);

			// Null when account.js had no accountId. Owner checks then never match, and removing
			// null from the participant set throws inside the catch-all below.
			String accountOwnerID = (String) _profileInfo.get(ACCOUNT_ID);
			
			JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
			reader.beginArray();
			
			while (reader.hasNext())
			{
				reader.beginObject();
				
				while(reader.hasNext())
				{
				    // Build up a list of participants and the time extent of this conversation
					String wrapperObjName = reader.nextName();
					
				    if("dmConversation".equals(wrapperObjName))
					{
				    	TreeSet<String> participants = new TreeSet<>();
						// Start at the opposite extremes so the first parsed date sets both
						// bounds. A conversation without messageCreate entries keeps these
						// sentinels, and its range then shows empty because its count is 0.
						long earliestMillis = Long.MAX_VALUE;
						long latestMillis = Long.MIN_VALUE;
						long messagesCount = 0;
						String convoID = null;
						boolean hasOutgoingMessages = false;
						
						reader.beginObject();
						
						while(reader.hasNext())
						{
							String convoFieldName = reader.nextName();
							
							if("conversationId".equals(convoFieldName))
							{
								convoID = reader.nextString();
							}
							else if("messages".equals(convoFieldName))
							{
								reader.beginArray();
								
								while(reader.hasNext())
								{
									reader.beginObject();
									
									while(reader.hasNext())
									{
										String messageKind = reader.nextName();
								
										if("messageCreate".equals(messageKind))
										{
											// Only messageCreate entries count as messages;
											// membership events add participants but not to the
											// count.
											messagesCount++;
											reader.beginObject();
											while(reader.hasNext())
											{
												String msgCreateField = reader.nextName();
												if(!"recipientId".equals(msgCreateField) && !"senderId".equals(msgCreateField))
												{
													if("createdAt".equals(msgCreateField))
													{
														// "2017-12-02T08:32:35.000Z",
														String msgDate = reader.nextString();
														// The first 19 characters keep date and time to the
														// second, dropping fractional seconds and the
														// trailing Z. Appending +00:00 makes the parse UTC:
														// "2017-12-02T08:32:35.000Z" becomes
														// "2017-12-02T08:32:35+00:00".
														msgDate = msgDate.substring(0, 19)+"+00:00";
														Date d = dateFormatterIn.parse(msgDate);
														long millis = d.getTime();
														if(millis < earliestMillis)
																earliestMillis = millis;
														if(millis > latestMillis)
														{
															latestMillis = millis;
														}
													}
													else
													{
														reader.skipValue();
													}
												}
												else
												{
													// Sender and recipient IDs both become participants.
													// A message is outgoing when its sender is the
													// owner, and the flag is never cleared once set.
													String anID = reader.nextString(); 
													participants.add(anID);
													if(!hasOutgoingMessages && "senderId".equals(msgCreateField)
															&& anID.equals(accountOwnerID))
													{
														hasOutgoingMessages = true;
													}
												}
											}
											reader.endObject();
										}
										else if("joinConversation".equals(messageKind))
										{
											// this group joined, they should have written
											// down all of the partners
											reader.beginObject();
											while(reader.hasNext())
											{
											    String joinName = reader.nextName();
											    if(joinName.equals("participantsSnapshot"))
											    {
											    	reader.beginArray();
											    	while(reader.hasNext())
											    	{
											    		String anId = reader.nextString();
												        participants.add(anId);
											    	}
											    	reader.endArray();
											    }
											    else
											    {
											    	reader.skipValue();
											    }
											}
											reader.endObject();
										}
										else if("participantsJoin".equals(messageKind))
										{
											// inviters, and not included in conversation snapshot
											reader.beginObject();
											while(reader.hasNext())
											{
											    String joinName = reader.nextName();
											    if("userIds".equals(joinName))
											    {
											    	reader.beginArray();
											    	while(reader.hasNext())
											    	{
											    		String anAddedUserID = reader.nextString();
												        participants.add(anAddedUserID);
											    	}
											    	reader.endArray();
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

						// If the array was *just* the reference to this user, don't filter
						// them out and lose the whole thing!
						participants.remove(accountOwnerID);
						if(participants.size() == 0)
							participants.add(accountOwnerID);

						retVal.add(new TwitterJSConversation(convoID, participants.toArray(new String[0]),
								latestMillis, earliestMillis, messagesCount, hasOutgoingMessages));
					}
				}
				reader.endObject();
			}
			reader.endArray();
			reader.close();
			fis.close();
			return retVal;
		}
		catch(Throwable t)
		{
			throw new RuntimeException(t);
		}
	}
	
	/**
	 * Keeps the first entry for each conversation ID in its original position and folds later
	 * entries into it. For example, one ID found in two part files with 50 and 30 messages becomes
	 * a single entry of 80 messages spanning both files' dates.
	 */
	private ArrayList<FacebookMessages.SocialExportConversation> listWithMergedEntries(ArrayList<FacebookMessages.SocialExportConversation> twitterConversations)
	{
		TreeMap<String, FacebookMessages.SocialExportConversation> convoIdToGroups = new TreeMap<String, FacebookMessages.SocialExportConversation>();
		ArrayList<FacebookMessages.SocialExportConversation> retVal = new ArrayList<FacebookMessages.SocialExportConversation>(twitterConversations.size());
		
		for(FacebookMessages.SocialExportConversation convo: twitterConversations)
		{
			String convoID = convo.getIdentifier();
			FacebookMessages.SocialExportConversation existingConvo = convoIdToGroups.get(convoID);
			if(existingConvo == null)
			{
				convoIdToGroups.put(convoID, convo);
				retVal.add(convo);
			}
			else
			{
				TwitterJSConversation existingTwitterConvo = (TwitterJSConversation) existingConvo;
				TwitterJSConversation addedTwitterConvo = (TwitterJSConversation) convo;
						
				if(Main.DEBUG) System.out.println("Merging "+addedTwitterConvo+" into "+existingTwitterConvo);
				existingTwitterConvo.mergeIn(addedTwitterConvo);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Inner class rather than static, because titles read the outer user cache and merging reads
	 * the owner's ID from _profileInfo.
	 */
	class TwitterJSConversation implements FacebookMessages.SocialExportConversation
	{
		private long myMessageCount;
		private String myConversationID;
		private String myTitle;
		private String[] myRawIDs;
		private long myStartMillis;
		private long myEndMillis;
		private boolean myHasOutgoingConversations;
		public TwitterJSConversation(String identifier,
				String rawOtherIDs[],
				long latest,
				long earliest,
				long count,
				boolean hasOutgoingConversations)
		{
			myMessageCount = count;
			myConversationID = identifier;
			myStartMillis = earliest;
			myEndMillis = latest;
			myRawIDs = rawOtherIDs;
			myHasOutgoingConversations = hasOutgoingConversations;
		}
		
		/**
		 * The other entry must have the same ID, otherwise this throws. The title cache is cleared
		 * so the next getTitle reflects the merged participants. The date range only widens, and
		 * the outgoing flag is ORed.
		 */
		public void mergeIn(TwitterJSConversation other)
		{
			myMessageCount += other.myMessageCount;
			if(!myConversationID.equals(other.myConversationID))
				throw new RuntimeException("Cannot merge! "+myConversationID+" and "+other.myConversationID);
			myTitle = null;
			TreeSet<String> mergedIDs = new TreeSet<String>();
			for(String s: myRawIDs)
				mergedIDs.add(s);
			for(String s: other.myRawIDs)
				mergedIDs.add(s);
			
			// The owner is dropped only when other IDs remain, which keeps a self-only
			// conversation labelled with the owner as in getConversationsFromFile.
			if(mergedIDs.size() > 1)
			{
				String accountOwnerID = (String) _profileInfo.get(ACCOUNT_ID);
				mergedIDs.remove(accountOwnerID);
			}
			
			myRawIDs = mergedIDs.toArray(new String[0]);

			if(myStartMillis > other.myStartMillis)
			{
				myStartMillis = other.myStartMillis;
			}
			if(myEndMillis < other.myEndMillis)
			{
				myEndMillis = other.myEndMillis;
			}
			myHasOutgoingConversations |= other.myHasOutgoingConversations;
		}
		
		public String[] getParticipantIDs()
		{
			return myRawIDs;
		}
		
		public long getLatestMessageMillis()
		{
			return myEndMillis;
		}
		
		/**
		 * Built once and cached, so names resolved later do not change this string. The page is
		 * updated through updateConversationTitle instead. Unresolved IDs become spans whose class
		 * is dteid plus the ID, with apostrophes entity-encoded so the class attribute stays
		 * closed.
		 */
		public String getTitle()
		{
			if(myTitle != null)
				return myTitle;
			
			StringBuilder titleSB = new StringBuilder();
			if(Main.DEBUG)
			{
				titleSB.append(myConversationID);
				titleSB.append(": ");
			}
			
			boolean first = true;
			for(String accountID: myRawIDs)
			{
				if(!first)
					titleSB.append(", ");

				first = false;
				Map<String, String> userInfo = lookupTwitterUserOnlyCache(accountID);
				if(userInfo == null)
				{
					titleSB.append("<span class='dteid");
					titleSB.append(StringEscapeUtils.escapeHtml4(accountID).replace("'", "&#39;"));
					titleSB.append("'>");
					titleSB.append(StringEscapeUtils.escapeHtml4(accountID));
					titleSB.append("</span>");
				}
				else
				{
					titleSB.append(StringEscapeUtils.escapeHtml4(userInfoToString(userInfo)));
				}
			}

			myTitle = titleSB.toString();
			return myTitle;
		}
		
		/**
		 * Empty for a conversation without messages, otherwise "start - end" in the short
		 * date-only format.
		 */
		public String getConvoRange()
		{
			if(myMessageCount == 0)
				return "";
			
			DateFormat formatter = Util.getDateFormatDateOnlyShort();
			Date start = new Date(myStartMillis);
			Date end = new Date(myEndMillis);
			return formatter.format(start)+" - "+formatter.format(end);
		}
		
		public long getTotalMessages()
		{
			return myMessageCount;
		}
		
		@Override
		public String getIdentifier()
		{
			return myConversationID;
		}
		
		/**
		 * Export matches this value against each file's conversationId.
		 */
		public String getPath()
		{
			// the conversation ID doubles as the path
			return myConversationID;
		}
		
		public String toString()
		{
			return myConversationID +": "+getTitle() +": "+getConvoRange();
		}
		@Override
		public boolean getHasOutgoing() {
			return myHasOutgoingConversations;
		}
	}

	/**
	 * Script-callable function through which the page reports each conversation checkbox change as
	 * (identifier, enabled). The list order is the click order, and export runs in that order.
	 */
	public static class TwitterConversationSelection extends BrowserFunction
	{
		public LinkedList<String> _conversationIdentifiers = new LinkedList<String>();
		
		public TwitterConversationSelection(Browser b, String name)
		{
			super(b, name);
		}

		public void reset()
		{
			_conversationIdentifiers.clear();
		}

		public Object function(Object[] arguments) 
		{
			if(Main.DEBUG)System.out.println("CHANGE OPTION: "+arguments[0]+" = "+arguments[1]);
			try
			{
				String identifier = (String) arguments[0];
				Boolean enabled = (Boolean) arguments[1];
				// Missing arguments are ignored, and wrong types end in the catch below, so a bad
				// call from the page only logs.
				if(identifier == null || enabled == null)
					return null;

				if(Main.DEBUG)System.out.println("SELECTION TOGGLE: "+identifier+": "+enabled);
				if(enabled)
				{
					// Checking the same box on twice adds the identifier twice, and remove drops
					// only one occurrence.
					_conversationIdentifiers.add(identifier);
				}
				else
				{
					_conversationIdentifiers.remove(identifier);
				}
				return null;
			}
			catch(Throwable t)
			{
				t.printStackTrace();
				return null;
			}
		}
		
		public LinkedList<String> getConversationIdentifiers()
		{
			return _conversationIdentifiers;
		}
	}
	
	/**
	 * Fills the options page with owner details and trial restrictions on a background thread,
	 * because the registration checks can take time.
	 */
	private void adjustLicenseInfo()
	{
		Thread licenseLookup = new Thread(new Runnable() {
			public void run()
			{
				String ownerName = _profileInfo.get("display_name").toString();
				LinkedList<String> ownerIDs = (LinkedList<String>) _profileInfo.get("IDENTITIY");
				String primaryEmail = ownerIDs.getFirst();
				StringBuilder sb = new StringBuilder();
				sb.append("$('#acctemail').val('");
				if(primaryEmail != null)
					sb.append(StringEscapeUtils.escapeEcmaScript(primaryEmail));
				else
					sb.append("unknown");
				
				sb.append("'); $('#acctname').val('");
				if(ownerName != null)
					sb.append(StringEscapeUtils.escapeEcmaScript(ownerName));
				else
					sb.append("unknown");
				sb.append("');");
				// With more than one identity, the first one is also shown as the device name.
				if(ownerIDs.size() > 1)
				{
					// show the primary ID as the device name
					sb.append("$('.devicename').text('");
					sb.append(StringEscapeUtils.escapeEcmaScript(primaryEmail));
					sb.append("');");
				}
				
				mainThreadBrowserExec(sb.toString());
				sb.setLength(0);
				
				// The account counts as a trial only if every identity is a trial: for identities
				// [jdoe, 123] where 123 is registered, the loop stops at 123 and trial becomes
				// false.
				boolean trial = true;
				for(String anEmail: ownerIDs)
				{
					System.out.println("is trial for "+anEmail);
					if(!Registration.isTrialForUDID(anEmail)) {
						System.out.println("Not trial for: "+anEmail);
						trial = false;
						break;
					}
				}
				System.out.println("Trial for "+ownerName+" "+primaryEmail+"? "+trial);
				
				// Trial users cannot pick a date range. They are then shown either the code prompt
				// or the activation prompt with its remaining count, and the activate button is
				// hidden at zero.
				if(trial)
				{
					// disable the local date range!
					sb.append("$('#daterange').attr('disabled', true);");
					
					if(Registration.isPerDeviceTrial())
					{
						// need a code!	
						sb.append("$('#need_code').show();");
					}
					else
					{
						sb.append("$('#need_activation').show();");
						
						long numActivations = Registration.remainingActivations();
						sb.append("$('#num_activations').text('");
						sb.append(Long.toString(numActivations, 10));
						sb.append("');");

						// if 0 activations remaining hide the button
						if(numActivations <= 0)
						{
							sb.append("$('#activate_button').hide();");
						}
					}
					
					mainThreadBrowserExec(sb.toString());
				}
			}
		});
		licenseLookup.start();
	}
	/**
	 * Runs the export off the UI thread: it decides trial status as adjustLicenseInfo does,
	 * creates the output folder, writes the PDFs and then shows the done page.
	 */
	private void doExport()
	{
		Thread exportThread = new Thread(new Runnable() {
			public void run() 
			{
				StringBuilder sb = new StringBuilder(500);

				Map<String, ? extends Object> profileInfo = _profileInfo;

				@SuppressWarnings("unchecked")
				LinkedList<String> ownerIDs = (LinkedList<String>) _profileInfo.get("IDENTITIY");
				boolean isTrial = true;
				for(String aHook: ownerIDs)
				{
					if(!Registration.isTrialForUDID(aHook))
					{
						isTrial = false;
						break;
					}
				}
				
				// zero progress bar
				mainThreadBrowserExec("$('#exportbar').css('width', '1%'); $('#oginfo').text('');");

				// create timestamp folder
				Calendar c = Calendar.getInstance(TimeZone.getDefault());
				// Folder name is year-month-day-hour-minute-DTE-Export with unpadded fields.
				// Calendar.MONTH is 0-based, hence the +1, so two exports in the same minute share
				// a folder; PDF names are then deduplicated below.
				String outputFolderName = c.get(Calendar.YEAR)+"-"+(c.get(Calendar.MONTH)+1)+"-"+c.get(Calendar.DAY_OF_MONTH)+
						"-"+c.get(Calendar.HOUR_OF_DAY)+"-"+c.get(Calendar.MINUTE)+"-DTE-Export";
				
				File outputFolder = new File(_exportTarget, outputFolderName);
				outputFolder.mkdirs();
				// If the folder cannot be created or written, a permissions dialog appears naming
				// the target, with the conversation page to return to.
				if(!outputFolder.exists() || !Files.isWritable(outputFolder.toPath()))
				{
					showPermissionsErrorDialog(_exportTarget, "res/dte/convo-select.html");
				}
				else
				{
					c = null;
					outputFolderName = null;
					
					doExportWork(outputFolder, profileInfo, isTrial);
					// report!
					Util.revealFile(outputFolder);
						
					inMainThread2(new Runnable() {
						public void run()
						{
							myBrowser.setUrl(
									Util.getHTMLResURL("res/dte/done.html"));			
						}
					}, myBrowser);
				}
			}
		});
		exportThread.start();
	}

	/**
	 * For each selected conversation ID, rescans every direct-message file and streams the
	 * matching conversation into one temporary XML file, which is then turned into a PDF. Because
	 * a conversation can span part files, the writer is opened on the first match and later
	 * matches append to it. IO failures are rethrown unchecked.
	 */
	private void doExportWork(File outputFolder, Map<String, ? extends Object> profileInfo, boolean isTrial) 
	{
		LinkedList<String> conversationPaths = _conversationSelection.getConversationIdentifiers();
		if(Main.DEBUG)
		{
			for(String id: conversationPaths) 
			{
				System.out.println("Selected: "+id);
			}
		}
		
		int totalConvos = conversationPaths.size();
		// Each finished conversation advances the bar by an equal share: with 4 selected, each is
		// 25% and the bar reads 25 × totalExported.
		double progressPerConvo = 100.0 / totalConvos;
		int totalExported = 0;
		
		for(String conversationToExportID: conversationPaths) {
			File outXMLFile = null;
			Writer xmlWriter = null;
			
			// With date filtering off, these bounds span all long values, so every message passes
			// the range checks.
			long dateStartMillis = Long.MIN_VALUE;
			long dateEndMillis = Long.MAX_VALUE;
			org.apache.commons.lang3.mutable.MutableInt totalMessages = new org.apache.commons.lang3.mutable.MutableInt(0);
			org.apache.commons.lang3.mutable.MutableInt totalAttachments = new org.apache.commons.lang3.mutable.MutableInt(0);
			org.apache.commons.lang3.mutable.MutableBoolean hasConversationEvents = new org.apache.commons.lang3.mutable.MutableBoolean(false);

			String myAccountID = profileInfo.get(ACCOUNT_ID).toString();
			TreeSet<String> participants = new TreeSet<String>();
			
			try 
			{
				for(File messagesFile: getConversationFiles())
				{
					if(Main.DEBUG)System.out.println("Exporting from: "+messagesFile);
					
					if(!messagesFile.exists())
					{
						if(Main.DEBUG)System.out.println(messagesFile+" not found");
						continue;
					}
					
					FileInputStream fis = FileUtils.openInputStream(messagesFile);
					// skip past the '=' of the JS assignment to reach the json array
					while (fis.read() != '=');
	
					JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
					reader.beginArray();
					
					while (reader.hasNext())
					{
						reader.beginObject();
						
						// Reading is strict about order: each wrapper object must start with its
						// dmConversation key, and that object must start with conversationId, or
						// export stops with an exception.
						String dmConversationKey = reader.nextName();
						
						if(dmConversationKey.equals("dmConversation")) 
						{
							reader.beginObject();
							
							String convoObjectKey = reader.nextName();
							if(!convoObjectKey.equals("conversationId")) 
							{
								throw new RuntimeException("Expected conversationId, got "+convoObjectKey);
							}
							String convoID = reader.nextString();
							// Other conversations are skipped by consuming their remaining fields,
							// leaving the reader ready for the endObject below.
							if(!conversationToExportID.equals(convoID))
							{
								// we may have surplus convos in the JSON that we don't want
								while(reader.hasNext())
									reader.skipValue();
							}
							else 
							{			
								// The XML header and options are written only once per
								// conversation, on its first matching file.
								if(xmlWriter == null)
								{
									if(Main.DEBUG)System.out.println("===> starting export new convo "+convoID);
	    							    
									outXMLFile = File.createTempFile("delete_me", ".xml");		
									outXMLFile.deleteOnExit();
									xmlWriter = Splitter.getUTF8Writer(outXMLFile);

									xmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
									xmlWriter.write("<dtm>");
									Splitter.PDFPaperSize currentSize = _exportOptions.getPDFPaperSize();
									currentSize.writeXMLForPaperSize(xmlWriter);

									if(_exportOptions.getShouldExportTwoColumns())
										xmlWriter.write("<twocol/>");

									xmlWriter.write("<pagenums/>");

									xmlWriter.write("<msgfontsize>");
									xmlWriter.write("8pt");
									xmlWriter.write("</msgfontsize>");

									xmlWriter.write("<prog>");
									xmlWriter.write(Util.getProductName());
									xmlWriter.write("</prog>");

									if(_exportOptions.getShouldExportInkSave())
										xmlWriter.write("<colorsave/>");
									
									if(isTrial)
									{
										xmlWriter. write("<isTrial></isTrial>");
									}

									if(_exportOptions.getShouldUseDateRange())
									{
										DateFormat formatter = Util.getDateFormatDateTimeShort();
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
									
									// Counts conversations that started output, and drives the
									// progress bar.
									totalExported++;
								}
								if(Main.DEBUG)System.out.println("===> adding messages convo "+convoID);
								
								// Consumes the rest of the dmConversation object. The counters and
								// participant set persist across part files, so totals, the trial
								// limit and the 400-message splits carry over from file to file.
								exportTwitterConvoToPDF(reader, outputFolder, profileInfo, isTrial, dateStartMillis, dateEndMillis,
										totalMessages, totalAttachments, hasConversationEvents, participants, xmlWriter);
							}	
							reader.endObject();
						} 
						else 
						{
							reader.skipValue();
						}
						reader.endObject();
					}
					reader.endArray();
					reader.close();
					fis.close();
				}
					
				// A selected ID found in no file produces no output and does not advance the bar.
				if(xmlWriter == null)
				{
					// no data for this conversation, abort
				}
				else
				{
					// Totals and participants are written after the message blocks, because they
					// are only known once every part file has been read.
					xmlWriter.write("<totalmsg>");
					xmlWriter.write(Util.quoteXMLText(""+totalMessages.longValue()));
					xmlWriter.write("</totalmsg>");
					
					xmlWriter.write("<totalimg>");
					xmlWriter.write(Util.quoteXMLText(""+totalAttachments.longValue()));
					xmlWriter.write("</totalimg>");
					
					// parts other than me
					xmlWriter.write("<participants>");
					
					xmlWriter.write("<from>");
					xmlWriter.write(Util.quoteXMLText(
							userInfoToString(lookupTwitterUser(myAccountID))));
					xmlWriter.write("</from>");

					xmlWriter.write("<to>");
					
					String separator = "";
					String filenameSeparator = "";
					StringBuilder filenameBuilder = new StringBuilder(participants.size() * 20);
					// Every participant's handle, or the bare ID when no handle is known, goes
					// into the file name in the set's string order, including the owner. Only
					// others go into the to-list. For IDs 111 (owner, jdoe) and 222 (asmith), the
					// name is jdoe-asmith and the to-list holds asmith's label.
					for(String otherID: participants)
					{
						mainThreadBrowserExec("$('#oginfo').text('Looking up participant display name for "+otherID+"...');");
						
						Map<String, String> otherUserInfo = lookupTwitterUser(otherID);
						
						// Make the user name the file name
						String otherHandle = otherUserInfo.get(USER_INFO_KEY_HANDLE);
						if(otherHandle == null)
							otherHandle = otherID;
						filenameBuilder.append(filenameSeparator);
						filenameBuilder.append(Splitter.sanitizeForFileName(otherHandle));
						filenameSeparator = "-";

						// handle may be missing if this was cancelled or lookup failed, etc!
						
						if(otherID.equals(myAccountID))
							continue;
						
						xmlWriter.write(separator);
						xmlWriter.write(Util.quoteXMLText(
								userInfoToString(otherUserInfo)));
						separator = ", ";
					}
					xmlWriter.write("</to>");
					xmlWriter.write("</participants>");
					
					// output file is named after the participants' handles
					String exportName = filenameBuilder.toString();
					// Capped at 240 characters, leaving room for a duplicate number and .pdf
					// within a 255-character name.
					if(exportName.length() > 240)
					{
						exportName = exportName.substring(0, 240);
					}

					File exportFile = new File(outputFolder,exportName+".pdf");
					// Existing files are not overwritten: if jdoe.pdf exists the next name tried
					// is jdoe1.pdf, then jdoe2.pdf.
					int dupNum = 1;
					while(exportFile.exists())
					{
						exportFile = new File(outputFolder,exportName+dupNum+".pdf");
						dupNum++;
					}
					
					// close the document
					xmlWriter.write("</dtm>");
					xmlWriter.close();

					final String exportFileName = exportFile.getName();
					if(Main.DEBUG)System.out.println("'Creating "+exportFileName+"...');");
					mainThreadBrowserExec("$('#oginfo').text('Creating "+exportFileName+"...');");

					// Setting this true keeps the intermediate XML and reveals it instead of
					// deleting it.
					boolean revealXML = false;
					if(revealXML)
					{
						Util.revealFile(outXMLFile);
					}
					
					// A PDF is made only when a message or an event was written; otherwise only
					// the temporary XML is removed.
					if(totalMessages.longValue() > 0 || hasConversationEvents.booleanValue())
					{
						// Informational rendering events are shown as status text; other
						// severities are not displayed.
						Splitter.turnXSLtoPDF(outXMLFile, exportFile, new EventListener() {
							@Override
							public void processEvent(Event event) {
								String msg = EventFormatter.format(event);
								EventSeverity severity = event.getSeverity();
								if (severity == EventSeverity.INFO) {
									mainThreadBrowserExec("$('#oginfo').text('Creating "+exportFileName+": "+msg+"');");
								}
							}
						});
					}
					if(!revealXML)
					{
						outXMLFile.delete();
					}
					mainThreadBrowserExec("$('#exportbar').css('width', '"+(progressPerConvo * totalExported)+"%');");
				} // converastion finished
			} 
			catch(IOException ioe) 
			{
				throw new RuntimeException(ioe);
			}
		}
	}
	
	/**
	 * Limits unknown-message crash reports to one per instance.
	 */
	boolean _reportedUnknownMessage = false;
	/**
	 * Expects the reader to be inside a dmConversation object just past its conversationId, and
	 * consumes the remaining fields. Messages and events are written inside monthsplit blocks, one
	 * block per 400 messages. The trial limit of 3 uses the running count shared across part
	 * files.
	 */
	private void exportTwitterConvoToPDF(final JsonReader reader, final File exportFolder, 
			final Map<String, ? extends Object> profileInfo, boolean isTrial, long dateStartMillis, long dateEndMillis, 
			org.apache.commons.lang3.mutable.MutableInt totalMessages, org.apache.commons.lang3.mutable.MutableInt totalAttachments, 
			org.apache.commons.lang3.mutable.MutableBoolean hasConversationEvents, TreeSet<String> participants, final Writer xmlWriter) 
					throws IOException 
	{
		String myAccountID = profileInfo.get(ACCOUNT_ID).toString();
		SimpleDateFormat dateFormatterIn = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssXXX");
		dateFormatterIn.setLenient(true);
		DateFormat dateFormatterOut = Util.getDateFormatDateTimeShort();
		xmlWriter.write("<monthsplit>");
		
		boolean anythingWrittenCurrMonthSplit = false;

		// HANDLE participants joining, leaving and changing name
		while(reader.hasNext())
		{
			String convoEventKey = reader.nextName();
			if("messages".equals(convoEventKey))
			{
				reader.beginArray();
				
				while(reader.hasNext())
				{

					reader.beginObject();

					String messageKind = reader.nextName();
					
					if("messageCreate".equals(messageKind))
					{
						// Once a trial export has written 3 messages, later messages and events
						// are skipped whole. joinConversation is still read because it only feeds
						// the participant set.
						if(isTrial && totalMessages.longValue() >= 3)
						{
							// skip the rest of the messages
							reader.skipValue();
						}
						else
						{
							boolean used = readTwitterMessageToXML(reader, xmlWriter, myAccountID, participants, dateFormatterIn,
									dateFormatterOut, dateStartMillis, dateEndMillis, totalAttachments);
							
							if(used)
							{
								totalMessages.increment();
								anythingWrittenCurrMonthSplit = true;
								// The block is closed and reopened after every 400th written
								// message: the 400th ends the first block and the 401st opens the
								// next.
								if(totalMessages.longValue() % 400 == 0)
								{
									xmlWriter.write("</monthsplit>");
									xmlWriter.write("<monthsplit>");	
									anythingWrittenCurrMonthSplit = false;
								}
							}
						}
					}
					else if("conversationNameUpdate".equals(messageKind))
					{
						if(isTrial && totalMessages.longValue() >= 3)
						{
							// skip the rest of the messages
							reader.skipValue();
						}
						else
						{
							reader.beginObject();
							String initiator = null;
							String newName = null;
							String dateString = null;
							while(reader.hasNext())
							{
								String convoUpdateKey = reader.nextName();
								if("initiatingUserId".equals(convoUpdateKey))
								{
									initiator = reader.nextString();
								}
								else if("name".equals(convoUpdateKey))
								{
									newName = reader.nextString();
								}
								else if("createdAt".equals(convoUpdateKey))
								{
									dateString = reader.nextString();
								}
								else
								{
									reader.skipValue();
								}
							}
							reader.endObject();
							
							// A name change needs both a name and a date. An out-of-range date
							// drops the event, while an unparseable date keeps it with the raw
							// string as its displayed date.
							if(newName != null && dateString != null)
							{
								// Build the name change message
								String formattedDate = dateString; // the raw date if we can't format it for some reason
								boolean shouldUseThisMessage = true;

								Date d = parseTwitterDate(dateString, dateFormatterIn);
								if(d != null)
								{
									long milliseconds = d.getTime(); 
									if(milliseconds < dateStartMillis || milliseconds > dateEndMillis)
									{
										shouldUseThisMessage = false;
									}
									else
									{
										formattedDate = dateFormatterOut.format(d);
									}
								}	
								if(shouldUseThisMessage)
								{
									String eventInfo = null;
									if(initiator != null)
									{
										String changerName = Util.quoteXMLText(userInfoToString(
												lookupTwitterUser(initiator)));
										// Parts are XML-quoted here because writeEvent writes the
										// event text unescaped.
										eventInfo = changerName+" changed group chat name to "+Util.quoteXMLText(newName);
									}
									else
									{
										eventInfo = "Group chat name changed to "+Util.quoteXMLText(newName);
									}								
									
									// Write the event
									writeEvent(xmlWriter, eventInfo, formattedDate, dateString);
									hasConversationEvents.setTrue();
								}
							}					
						}
					}
					else if("joinConversation".equals(messageKind))
					{
						// this group joined, they should have written
						// down all of the partners
						reader.beginObject();
						while(reader.hasNext())
						{
						    String joinName = reader.nextName();
						    if(joinName.equals("participantsSnapshot"))
						    {
						    	reader.beginArray();
						    	while(reader.hasNext())
						    	{
						    		String anId = reader.nextString();
							        participants.add(anId);
						    	}
						    	reader.endArray();
						    }
						    else
						    {
						    	reader.skipValue();
						    }
						}
						reader.endObject();
					}
					else if("participantsLeave".equals(messageKind))
					{
						if(isTrial && totalMessages.longValue() >= 3)
						{
							// skip the rest of the messages
							reader.skipValue();
						}
						else
						{
							List<String> leavingUserIDs = new LinkedList<>();
							String leaveDate = null;
							reader.beginObject();
							while(reader.hasNext())
							{
							    String name = reader.nextName();
							    if("userIds".equals(name))
							    {
							    	reader.beginArray();
							    	while(reader.hasNext())
							    	{
							    		String leavingID = reader.nextString();
							    		leavingUserIDs.add(leavingID);
							    	}
							    	reader.endArray();
							    }
							    else if("createdAt".equals(name))
							    {
							    	leaveDate = reader.nextString();
							    }
							    else
							    {
							    	reader.skipValue();
							    }
							}
							reader.endObject();

							if(leavingUserIDs.size() > 0 && leaveDate != null)
							{
								// Build the leave message
								String formattedDate = leaveDate; // the raw date if we can't format it for some reason
								boolean shouldUseThisMessage = true;

								Date d = parseTwitterDate(leaveDate, dateFormatterIn);
								if(d != null)
								{
									long milliseconds = d.getTime(); 
									if(milliseconds < dateStartMillis || milliseconds > dateEndMillis)
									{
										shouldUseThisMessage = false;
									}
									else
									{
										formattedDate = dateFormatterOut.format(d);
									}
								}	
								if(shouldUseThisMessage)
								{
									StringBuilder leftUserDisplay = new StringBuilder();
									for(int i = 0; i < leavingUserIDs.size(); i++)
									{
										if(i > 0) {
											leftUserDisplay.append(", ");
										}
										leftUserDisplay.append(Util.quoteXMLText(userInfoToString(
												lookupTwitterUser(leavingUserIDs.get(i)))));
									}
									// Write the event
									writeEvent(xmlWriter, leftUserDisplay+" left the conversation.", formattedDate, leaveDate);
									hasConversationEvents.setTrue();
								}
							}				
						}
					}
					else if("participantsJoin".equals(messageKind))
					{
						if(isTrial && totalMessages.longValue() >= 3)
						{
							// skip the rest of the messages
							reader.skipValue();
						}
						else
						{
							String personWhoAddedOthers = null;
							List<String> addedUserIDs = new LinkedList<>();
							String addedDate = null;
							reader.beginObject();
							while(reader.hasNext())
							{
							    String joinName = reader.nextName();
							    if("initiatingUserId".equals(joinName))
							    {
							    	personWhoAddedOthers = reader.nextString();
							    }
							    else if("createdAt".equals(joinName))
							    {
							    	addedDate = reader.nextString();
							    }
							    else if("userIds".equals(joinName))
							    {
							    	reader.beginArray();
							    	while(reader.hasNext())
							    	{
							    		String anAddedUserID = reader.nextString();
								        addedUserIDs.add(anAddedUserID);
							    	}
							    	reader.endArray();
							    }
							    else
							    {
							    	reader.skipValue();
							    }
							}
							reader.endObject();
							
							if(addedUserIDs.size() > 0 && addedDate != null)
							{
								// Build the join message
								String formattedDate = addedDate; // the raw date if we can't format it for some reason
								boolean shouldUseThisMessage = true;

								Date d = parseTwitterDate(addedDate, dateFormatterIn);
								if(d != null)
								{
									long milliseconds = d.getTime(); 
									if(milliseconds < dateStartMillis || milliseconds > dateEndMillis)
									{
										shouldUseThisMessage = false;
									}
									else
									{
										formattedDate = dateFormatterOut.format(d);
									}
									// Added members count as participants when the join falls at
									// or before the end of the range, even before its start, so
									// the to-list includes people who were in the group during the
									// range. This only happens when the date parses.
									if(milliseconds <= dateEndMillis)
									{
										participants.addAll(addedUserIDs);
									}
								}	

								if(shouldUseThisMessage)
								{
									StringBuilder addedUserDisplay = new StringBuilder();
									for(int i = 0; i < addedUserIDs.size(); i++)
									{
										if(i > 0) {
											addedUserDisplay.append(", ");
										}
										addedUserDisplay.append(Util.quoteXMLText(userInfoToString(
												lookupTwitterUser(addedUserIDs.get(i)))));
									}
									// Write the event
									hasConversationEvents.setTrue();
									if(personWhoAddedOthers != null)
									{
										String adderDisplay = Util.quoteXMLText(userInfoToString(lookupTwitterUser(personWhoAddedOthers)));
										writeEvent(xmlWriter, adderDisplay+" added "+addedUserDisplay+" to the conversation.", formattedDate, addedDate);
									}
									else
									{
										writeEvent(xmlWriter, addedUserDisplay+" joined the conversation.", formattedDate, addedDate);
									}
								}
							}
						}
					}
					else 
					{
						// An unknown message kind is skipped after one crash report.
						if(!_reportedUnknownMessage)
						{
							Util.postCrashReport(new Exception("Unexpected message key: ["+messageKind+"]"), true);
							_reportedUnknownMessage = true;
						}
						reader.skipValue();
					}
					reader.endObject();
				}
				reader.endArray();
			}
			else
			{
				Util.postCrashReport(new Exception("Unexpected convo key: ["+convoEventKey+"]"), true);
			}
		}
		
		// The trial notice is added only when this call wrote something since its last block
		// split. It lands in the final block written for this part file.
		if(isTrial && anythingWrittenCurrMonthSplit)
		{
			xmlWriter.write("<message><dcevent>");
			xmlWriter.write(Util.quoteXMLText("The trial version of "+Util.getProductName()+" only shows the most recent "
					+"three messages of your conversion. Please register your license code to export all of the messages."));
			xmlWriter.write("</dcevent></message>");
		}
		
		xmlWriter.write("</monthsplit>");
	}

	/**
	 * Converts one messageCreate object into a message element. The object is parsed into a map
	 * first, so field order does not matter. Metadata is buffered and written only after the range
	 * check, so a message outside the range writes nothing and returns false. An unparseable date
	 * leaves out the datetime and rawdate tags but keeps the message.
	 */
	private boolean readTwitterMessageToXML(JsonReader reader, Writer xmlWriter, String myAccountID,
			TreeSet<String> participants, DateFormat dateFormatterIn,
			DateFormat dateFormatterOut, long dateStartMillis, long dateEndMillis,
			org.apache.commons.lang3.mutable.MutableInt totalAttachments) throws IOException {
		
		StringBuilder metadataPurgatory = new StringBuilder(500);
		StringBuilder contentsPurgatory = new StringBuilder(500);
		metadataPurgatory.append("<message>");
		boolean shouldUseThisMessage = true;
		StringBuilder messageContentSB = new StringBuilder();
		String shortUrl = null;
		
		TreeMap<String, Object> messageMap = ThirdPartyExportUtil.gsonParseObject(reader);
		String theDate = (String) messageMap.get("createdAt");
		String formattedDate = theDate; // the raw date if we can't format it for some reason
		Date d = parseTwitterDate(theDate, dateFormatterIn);
		
		if(d != null)
		{
			long milliseconds = d.getTime(); 
			if(milliseconds < dateStartMillis || milliseconds > dateEndMillis)
			{
				shouldUseThisMessage = false;
			}
			else
			{
				formattedDate = dateFormatterOut.format(d);
				metadataPurgatory.append("<datetime>");
				metadataPurgatory.append(Util.quoteXMLText(formattedDate));
				metadataPurgatory.append("</datetime>");

				// details
				metadataPurgatory.append("<rawdate>");
				metadataPurgatory.append(Util.quoteXMLText(theDate));
				metadataPurgatory.append("</rawdate>");
			}
		}	
		if(!shouldUseThisMessage)
			return false;
		
		// Direction, sender, recipient
		String senderID = (String) messageMap.get("senderId");
		// Direction is decided by comparing the sender with the owner's account ID.
		if(senderID.equals(myAccountID))
		{
			metadataPurgatory.append("<outgoing/>");
		}
		else
		{
			metadataPurgatory.append("<incoming/>");
		}
		metadataPurgatory.append("<msglabel>");
		metadataPurgatory.append("<senderlabel>");
		mainThreadBrowserExec("$('#oginfo').text('Looking up participant display name for "+senderID+"...');");
		
		metadataPurgatory.append(Util.quoteXMLText(
				userInfoToString(lookupTwitterUser(senderID))));
		metadataPurgatory.append("</senderlabel>");
		metadataPurgatory.append("</msglabel>");
		// Sender and recipient feed the participant set used later for the PDF's to-list and file
		// name.
		participants.add(senderID);

		String otherID = (String) messageMap.get("recipientId");
		if(otherID != null)
		{
			participants.add(otherID);
		}

		// URL parts of the message if any
		LinkedList<Object> urls = (LinkedList<Object>) messageMap.get("urls");
		for(Object aUrlObj: urls)
		{
			Map<String, Object> aUrlMap = (Map<String, Object>) aUrlObj;
			shortUrl = (String) aUrlMap.get("url");
			String expandedUrl = (String) aUrlMap.get("expanded");
			String displayUrl = (String) aUrlMap.get("display");
			if(shortUrl == null) {
				shortUrl = expandedUrl;
			}
			if(displayUrl == null) {
				displayUrl = shortUrl;
			}
			appendURL(shortUrl, expandedUrl, displayUrl, messageContentSB, contentsPurgatory);
		}
		
		String msgText = (String) messageMap.get("text");
		// Text arrives HTML-escaped and is unescaped here; quoteXMLText escapes it again for XML.
		// A message whose whole text equals its last URL, e.g. a bare shared link, gets no msgtxt
		// because the link element already shows it.
		msgText = StringEscapeUtils.unescapeHtml4(msgText);
		if(msgText != null && msgText.length() > 0)
		{
			if(shortUrl == null || !msgText.equals(shortUrl))
				messageContentSB.append(msgText);
		}

		String messageID = (String) messageMap.get("id");
		// append other attachments; if attachments are off, name them in the message text
		LinkedList<Object> mediaUrls = (LinkedList<Object>) messageMap.get("mediaUrls");
		// With attachments off, each media file appears only as a line naming it in the message
		// text.
		boolean shouldShowAttachments = _exportOptions.getShouldShowAttachments();
		for(Object aMediaURLObj: mediaUrls)
		{
			String aMediaURL = (String) aMediaURLObj;
			
			if(shouldShowAttachments)
			{
				if(Main.DEBUG)System.out.println("Should show attachment: "+aMediaURL);
				processMediaURL(aMediaURL, messageID, contentsPurgatory, messageContentSB, totalAttachments);
			}
			else
			{
				if(Main.DEBUG)System.out.println("Should not show attachment, show as text: "+aMediaURL);
				String filename = FilenameUtils.getName(aMediaURL);
				messageContentSB.append("\nAttachment: ");
				messageContentSB.append(Util.quoteXMLText(filename));
			}
		}
		
		// Output order is metadata, then previews and images, then the text, all inside one
		// message element.
		xmlWriter.write(metadataPurgatory.toString());
		xmlWriter.write("<contents>");
		xmlWriter.write(contentsPurgatory.toString());
		if(messageContentSB.length() > 0)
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
	 * Media under these two URL prefixes is looked up in the archive as <messageID>-<filename>,
	 * first in the direct-message media folder and then in the group media folder; e.g. message
	 * 789 with media file abc.jpg becomes 789-abc.jpg. Only a written thumbnail counts as an
	 * attachment. Otherwise the URL is written as a link. Other media URLs are written as remote
	 * images and are not counted.
	 */
	private void processMediaURL(String aMediaURL, String messageID, StringBuilder contentsPurgatory, 
			StringBuilder messageContentSB, org.apache.commons.lang3.mutable.MutableInt totalAttachments) throws IOException
	{
		if(Main.DEBUG)System.out.println("Processing media url: "+aMediaURL);
		
		if(aMediaURL.startsWith("https://ton.twitter.com/dm/") || aMediaURL.startsWith("https://video.twimg.com/dm_gif/"))
		{
			// image or other media in local attachments folder
			String filename = FilenameUtils.getName(aMediaURL);
			File mediaFile = new File(_workingTwitterPackage, "data"+ File.separator +"direct_messages_media" + 
					File.separator +messageID + "-"+filename);
			if(!mediaFile.exists())
				mediaFile = new File(_workingTwitterPackage, "data"+ File.separator +"direct_messages_group_media" +
						File.separator +messageID + "-"+filename);
			boolean wroteImage = false;
			if(!mediaFile.exists())
			{
				if(Main.DEBUG)System.out.println(mediaFile+" does not exist");
			}
			else
			{
				System.out.println("Attachment "+mediaFile);
				String type = MBDB.Record.detectMimeTypeWithFile(mediaFile);
				String attachmentTitle ="Attachment with type "+type;
				
				if(Main.DEBUG)System.out.println("Attachment has mime type: "+attachmentTitle);
				if(type != null)
				{
					File toUse = InstagramMessages.getThumbnailFile(mediaFile, type);
					if(Main.DEBUG)System.out.println("Thumbnail temp file is: "+toUse);
					if(toUse != null)
					{
						URI uri = toUse.toPath().toUri();
						if(Main.DEBUG)System.out.println("URI: "+uri);
						InstagramMessages.writeImageUrl(uri.toString(), contentsPurgatory, attachmentTitle);
						wroteImage = true;
						if(Main.DEBUG)System.out.println("Wrote image url: "+uri);
					}
				}
			}
			
			if(!wroteImage)
			{
				// fall back to raw media url.
				if(Main.DEBUG)System.out.println("Fallback url: "+aMediaURL);
				appendURL(aMediaURL, aMediaURL, aMediaURL, messageContentSB, contentsPurgatory);
			}
			else
			{
				totalAttachments.increment();
			}
		}
		else
		{
			// not a local attachment, write the remote URL as an image
			if(Main.DEBUG)System.out.println("Unexpected media URL: "+aMediaURL);
			InstagramMessages.writeImageUrl(aMediaURL, contentsPurgatory, null);
		}
	}

	private void appendURL(final String shortUrl, final String expandedUrl, final String displayUrl, final StringBuilder msgTxtSB, final StringBuilder wholeXMLSB) 
			throws IOException 
	{
		System.out.println("appendURL("+shortUrl+", "+expandedUrl+", "+displayUrl);

		// Message-media links are skipped, because the same files arrive through mediaUrls and are
		// handled as attachments.
		if(expandedUrl != null && expandedUrl.startsWith("https://twitter.com/messages/media/"))
		{
			System.out.println("Skipping media url: "+expandedUrl);
		}
		else
		{
			// use a picture of the linked post if there is one
			File embedPicture = PostScreenshotUtil.getImageForPost(expandedUrl, this);
			System.out.println(embedPicture);
			if(embedPicture != null)
			{
				URI uri = embedPicture.toPath().toUri();
				InstagramMessages.writeImageUrl(uri.toString(), wholeXMLSB, null);
				return;
			}
				
			// hyperlink URL
			if(_exportOptions.getShouldGetOGImages())
			{
				mainThreadBrowserExec("$('#oginfo').text('Fetching metadata/image for "+StringEscapeUtils.escapeEcmaScript(shortUrl)+"');");
				ThirdPartyExportUtil.processOGTags(wholeXMLSB, expandedUrl);
				mainThreadBrowserExec("$('#oginfo').text('Processing messages...');");
			}

			wholeXMLSB.append("<atchlink><atchtitle>");
			wholeXMLSB.append(Util.quoteXMLText(expandedUrl));
			wholeXMLSB.append("</atchtitle>");
			wholeXMLSB.append("<desturl>");
			wholeXMLSB.append(Util.quoteXMLText(expandedUrl));
			wholeXMLSB.append("</desturl>");
			wholeXMLSB.append("</atchlink>");
		}
	}

	/////////////// UTILITY ///////////////////
	
	private static Date parseTwitterDate(String dateString, DateFormat dateFormatterIn)
	{
		// Strings shorter than 19 characters return null without parsing. Otherwise the first 19
		// characters plus +00:00 are parsed as UTC, e.g. "2019-03-01T10:00:00.123Z" becomes
		// "2019-03-01T10:00:00+00:00". A parse failure also returns null, and callers then fall
		// back to the raw string.
		int dotIndex = 19;
		Date d = null;
		if(dotIndex <= dateString.length())
		{
			try
			{
				dateString = dateString.substring(0, dotIndex)+"+00:00";
				d = dateFormatterIn.parse(dateString);
			}
			catch(ParseException pe)
			{
				return null;
			}
		}
		return d;
	}

	/**
	 * Writes an event in the same message shape as a chat message, with the dates quoted.
	 * eventInfo is written as is, so callers must XML-quote any user text inside it.
	 */
	private static void writeEvent(Writer xmlWriter, String eventInfo, String formattedDate, String rawDateString) throws IOException {
		xmlWriter.write("<message>");
		
		// date info
		xmlWriter.write("<datetime>");
		xmlWriter.write(Util.quoteXMLText(formattedDate));
		xmlWriter.write("</datetime>");
		
		// raw date
		xmlWriter.write("<rawdate>");
		xmlWriter.write(Util.quoteXMLText(rawDateString));
		xmlWriter.write("</rawdate>");
			
		// event info
		xmlWriter.write("<dcevent>");
		xmlWriter.write(eventInfo);
		xmlWriter.write("</dcevent></message>");
	}
	
	////////////////// UNZIP PRE-CACHE USERNAMES //////////////
	
	private void prepopulateKnownTwitterIDs() {
		// Reads data/tweets.js and caches every mentioned user's handle, ID and name, so
		// conversation titles and lookups for those people need no network. It runs alongside the
		// conversation loading, and titles built before it finishes still show IDs. Entries it
		// finds replace existing cache entries for the same ID.
		Thread cacheTwitterIDsThread = new Thread(new Runnable() {
			// Descends through nested objects. Arrays other than user_mentions are skipped whole,
			// so mentions inside objects held in other arrays are not seen.
			private void recurseObject(final JsonReader reader) throws IOException {
				reader.beginObject();
				while(reader.hasNext())
				{
					String key = reader.nextName();
					JsonToken nextItem = reader.peek();
					switch(nextItem)
					{
						case BEGIN_ARRAY: {
							if(key.equals("user_mentions")) {
								reader.beginArray();
								while(reader.hasNext()) {
									reader.beginObject();
									String displayName = null;
									String username = null;
									String userID = null;
									while(reader.hasNext())
									{
										String mentionKey = reader.nextName();
										if(mentionKey.equals("name")) {
											displayName = reader.nextString();
										} else if(mentionKey.equals("screen_name")) {
											username = reader.nextString();
										} else if(mentionKey.equals("id") || mentionKey.equals("id_str")) {
											// id and id_str are both read with nextString, which
											// the JSON reader also accepts for numbers; whichever
											// appears later in the object wins.
											userID = reader.nextString();
										} else {
											reader.skipValue();
										}
									}
									reader.endObject();
									// Only mentions with both a handle and an ID are cached; the
									// display name is optional.
									if(username != null && userID != null) {
										TreeMap<String, String> userEntry = new TreeMap<String, String>();
										userEntry.put(USER_INFO_KEY_HANDLE, username);
										userEntry.put(USER_INFO_KEY_ID, userID);
										if(displayName != null)
											userEntry.put(USER_INFO_KEY_DISPLAY, displayName);
										// the conversation thread reads and purges the same cache meanwhile
										synchronized(TwitterMessages.this)
										{
											if(userIDToUserInfo == null)
											{
												userIDToUserInfo = new HashMap<String, Map<String,String>>();
												Preferences.setPreferenceItem(KEY_USER_CACHE, userIDToUserInfo);
											}
											userIDToUserInfo.put(userID, userEntry);
										}
									}
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
							break;
						}
						case BEGIN_OBJECT: {
							recurseObject(reader);
							break;
						}
						default: {
							reader.skipValue();
						}
					}
				}
				reader.endObject();
			}
			
			@Override
			public void run() {
				try {	
					File tweetsFile = new File(_workingTwitterPackage, 
							"data" +File.separator+"tweets.js");
					
					// Without tweets.js there is nothing to pre-cache and the thread ends quietly.
					if(!tweetsFile.exists())
					{
						if(Main.DEBUG)System.out.println(tweetsFile+" not found");
						if(Main.DEBUG)System.out.println("workingTwitterPackage: "+_workingTwitterPackage);
						return;
					}
					FileInputStream fis = FileUtils.openInputStream(tweetsFile);
					// skip past the '=' of the JS assignment to reach the json array
					while (fis.read() != '=');

					JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
					reader.beginArray();
					
					while (reader.hasNext())
					{
						recurseObject(reader);					
					}
					reader.endArray();
					reader.close();
					fis.close();
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		});
		cacheTwitterIDsThread.start();
	}
}
