/*
 * Drives a page-based wizard that reads a downloaded user_data.json, either on its own or inside
 * zip archives, lists its direct-message conversations and exports the chosen ones to PDF. Page
 * loads and link clicks arrive through completed and changing, which dispatch on the page URL to
 * the archive prompt, the conversation list, the license check and the export. The chosen package
 * folder, the export target and the profile map read from the JSON are kept in fields and shared
 * by these steps, so the conversation page must load before the license check or the export reads
 * the profile. Slow work runs on background threads that reach the page only through
 * mainThreadBrowserExec and inMainThread2. Each selected conversation is streamed from the JSON
 * into a temporary XML document, which Splitter turns into a PDF.
 */
import com.google.gson.stream.JsonReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

/** Wrapper for TikTok Messages export.
 *
 */
public class TikTokMessages extends BrowserUI implements Reloadable{

	/**
	 * In debug builds, lists the image readers ImageIO has registered under the two names used
	 * here; these readers decide whether downloaded images can later be turned into previews.
	 */
	public TikTokMessages(Display d){
		super(d);
		if (Main.DEBUG)
		{
			Iterator it = ImageIO.getImageReadersByFormatName("image/webp");
			System.out.println("WEBP REaDERs");
			while (it.hasNext())
			{
				System.out.println("reader: " + it.next());
			}

			 it = ImageIO.getImageReadersByFormatName("GIF");
			System.out.println("GIF REaDERs");
			while (it.hasNext())
			{
				System.out.println("reader: " + it.next());
			}
		}
	}

	/** show the welcome page
	 */
	@Override
	public String getInitialURL()
	{
	
		return Util.getHTMLResURL("res/dtt/welcome.html");
	}

	/**
	 * Location and progress changes are only logged; page-specific work happens in completed once
	 * a page has finished loading.
	 */
	public void changed(LocationEvent levt){
		if (Main.DEBUG) System.out.println("changed to location (nop): " + levt.location);

	}

	public void changed(ProgressEvent event) {
		if (Main.DEBUG) System.out.println("progress loading changed (nop): " + event);

	}

	/**
	 * Runs after each page finishes loading and starts the work for that page, matched by a
	 * substring of its URL. Pages that match none of the cases get no extra work.
	 */
	public void completed(ProgressEvent event) {

		if (Main.DEBUG)
		{
			System.out.println("completed: " + event);
			System.out.println("browser url is: " + myBrowser.getUrl());
			System.out.println("window.location is: " + myBrowser.evaluate("window.location.href;"));
		}
		// The debug script calls are wrapped, so a script failure only prints a trace and the page
		// handling below still runs.
		try
		{
			if (Main.DEBUG)
			{
				System.out.println("window.location.href is: " + myBrowser.evaluate("return window.location.href;"));
				System.out.println("document.title is: " + myBrowser.evaluate("return document.title;"));
			}
		}catch (Throwable t)
		{
			t.printStackTrace();
		}

		if (myBrowser == null){
			System.out.println("browser is null, aborting");
			return;
		}
		ensureJavascript();

		String location = myBrowser.getUrl();

		if (location == null)
		{
			System.out.println("how did we get a null location???");
			return;
		}

		// Loading the conversation page starts reading the profile and the conversation list on a
		// background thread.
		if (location.contains( "res/dtt/convo-select.html" ))
		{
			populateConversationChoices();
		}
		else if (location.contains("res/dtt/export.html"))
		{
			// The export page starts the export as soon as it loads, using the selection made
			// earlier on the conversation page.
			doExport();

		}
		else if (location.contains("res/dtt/customize-export.html"))
		{
			// The options page reads _profileInfo, so it relies on the conversation page having
			// been loaded for the current package.
			adjustLicenseInfo();
			ThirdPartyExportUtil.ExportOptionsSelection.initializeDateRangeFromPrefs(this);

		}
		else if (location.contains("res/dtt/download-instructions2.html"))
		{
			//show the appropriate OS-specific text
			if (Util.IS_MAC)
			{
				// Hidden instruction blocks are revealed by removing their hidden class;
				// Util.IS_MAC chooses between the macOS text and the other text.
				mainThreadBrowserExec("$('.mac_open').removeClass('hidden');");
			}
			else
			{
				mainThreadBrowserExec("$('.win_open').removeClass('hidden');");
			}

		}
		else if (location.contains("res/dtt/welcome.html"))
		{
			showMyLicenseButton();
		}
	}


	/**
	 * Runs before each navigation. Setting doit to false cancels it, so every branch that handles
	 * the link itself stops the page from loading. For example, a click on an https link opens in
	 * the system browser while the embedded page stays where it is.
	 */
	public void changing(LocationEvent levt) {
		if (Main.DEBUG) System.out.println("Requested change to location: " + levt.location + levt);

		if (levt.location == null){
			//we don't know what to do about this
			return;
		}

		try
		{
			if (levt.location.startsWith("http://") || levt.location.startsWith("https://"))
			{
				levt.doit = false;
				Util.openURLInBrowser(levt.location);
			}
			else if (levt.location.contains("register.html"))
			{
				// Reads the profile built by determineConversationSender. getFirst needs at least
				// one ID, and an ID exists only when a user name or an e-mail was found in the
				// profile.
				String ownerName = _profileInfo.get("full_name").toString();
				@SuppressWarnings("unchecked")
				LinkedList<String> ownerIDs = (LinkedList<String>) _profileInfo.get("IDENTITIY");
				String primaryEmail = ownerIDs.getFirst();

				//open simple UDID registration dialog
				if (Registration.registerUDID(primaryEmail, ownerName, myShell, this))
				{
					// After a successful registration the page is reloaded, so the license state
					// is shown again.
					reload();
				}
				levt.doit = false;
			}
			else if (levt.location.contains("licmgmt.html"))
			{
				//open license management window
				Registration.openLicenseManagement();
				levt.doit = false;
			}
			else if (levt.location.contains("prompt_select_messages")
				|| levt.location.contains("prompt_select_zip_messages"))
			{
				// Both prompt link names lead to the same file dialog, which accepts either the
				// JSON file or zip archives.
				doPromptForArchive();
				levt.doit =false;
			}
			else if (levt.location.contains("res/dtt/customize-export.html"))
			{
				// Navigation to the options page goes ahead; the options are cleared first, so
				// earlier choices don't carry into this export.
				_exportOptions.reset();
			}
			else if (levt.location.contains("check-update"))
			{
				levt.doit=false;
				Util.checkForUpdates(true);

			}
		}catch (Throwable t)
		{
			// Any failure in these handlers is rethrown wrapped in a RuntimeException.
			throw new RuntimeException(t);
		}


	}



	@Override
	public void reload() {
		String location = myBrowser.getUrl();
		if (location.contains("customize-export.html")){
			myBrowser.setUrl(location);
		}
	}



	/** Allow the user to pick the user_data.json file or zip archive from their downloaded TikTok profile
	 */
	private void doPromptForArchive()
	{
		// Both fields are cleared first, so a cancelled or rejected choice leaves no earlier
		// package behind.
		_workingTikTokPackage = null;
		_exportTarget = null;

		// The dialog starts in the last saved location, or in the Downloads folder under the home
		// directory when none is stored.
		String filterPath = (String) Preferences.getPreferenceItem("saveLocation",  System.getProperty("user.home") + File.separator + "Downloads");

		//prompt user for where TikTok package is exported
		FileDialog dialog = new FileDialog(myShell, SWT.OPEN | SWT.MULTI);
		dialog.setFilterPath(filterPath);
		// The single filter entry allows both the exact file name user_data.json and any .zip
		// file, matching the two branches below.
		String[] filterExt = { "user_data.json;*.zip"};
		dialog.setFilterExtensions(filterExt);
		String selected = dialog.open();

		// A cancelled dialog returns null and sends the user back to the download instructions.
		if (selected == null)
		{
			myBrowser.setUrl( Util.getHTMLResURL("res/dtt/download-instructions2.html"));
			return;
		}

		if (Main.DEBUG) System.out.println("Selected messages item: " + selected);
		final String kind = FilenameUtils.getExtension(selected);

		// The extension test ignores case, so a file ending in .ZIP is also treated as an archive.
		if (kind != null && kind.toLowerCase().equals("zip"))
		{
			//is archive

			//start new thread so unzip doesn't block the UI
			Thread unzipThread = new Thread (new Runnable(){

				@Override
				public void run() {
					try
					{
						//unzip to temp dir
						mainThreadBrowserExec("showUnzipping();");
						// SWT.MULTI lets the user pick several parts. Every zip path returned here
						// for the selection is unzipped into the same temp directory.
						TreeSet<String> zipPaths = FacebookMessages.fuzzyGetMultiZipInputs(selected, dialog.getFileNames());

						Path tempDirWithPrefix = Files.createTempDirectory("dtt");

						File tempDirFile = tempDirWithPrefix.toFile();

						for (String aZipPath : zipPaths)
						{
							if (Main.DEBUG) System.out.println("LOOP Starting unzip of " + aZipPath + " to " + tempDirFile);
							UnzipUtility.unzip( aZipPath, tempDirFile, true);
						}
						// The temp directory is removed only when the JVM exits, because later
						// steps keep reading user_data.json from it.
						FileUtils.forceDeleteOnExit(tempDirFile);//make sure to clean up file
						if (Main.DEBUG) System.out.println("FINISHED unzip of " + selected + " to " + tempDirFile);

						//preserve save preference
						Preferences.setPreferenceItem("saveLocation", FilenameUtils.getPath(new File(selected).getParentFile().getAbsolutePath()));

						// These fields are written on the worker thread before validateImport runs
						// on the UI thread through inMainThread2.
						_workingTikTokPackage = tempDirFile;
						// PDFs made from an archive are saved in the folder that holds the zip,
						// not in the temp directory.
						_exportTarget = new File(selected).getParentFile();

						inMainThread2( new Runnable(){

							@Override
							public void run() {
								validateImport();

							}

						}, new Composite[]{myBrowser});
					}catch (Throwable t){
						// A failure while unzipping is rethrown on the worker thread, which ends
						// that thread before validateImport is reached.
						throw new RuntimeException(t);
					}

				}
			});
			unzipThread.start();

		}
		else
		{
			// A choice that is not a zip is accepted only when its file name is exactly
			// user_data.json. Its own folder then serves as both the package and the export
			// target.
			if (FilenameUtils.getName(selected).equals("user_data.json"))
			{
				//is JSON file
				_workingTikTokPackage = new File(selected).getParentFile();
				_exportTarget = _workingTikTokPackage;
				validateImport();
			}
			else
			{
				//user needs to download the JSON file
				myBrowser.setUrl( Util.getHTMLResURL("res/dtt/download-instructions.html") + "?profile=" + URLEncoder.encode(new File(selected).getParentFile().getAbsolutePath()) + "&errkind=" + URLEncoder.encode("user_data.json"));
				return;
			}
		}
	}

	/**we have reasonable suspicion that we have a valid package, test it
	 *
	 */
	private void validateImport()
	{
		// Checks only that user_data.json exists in the package folder; the contents are parsed
		// later, when the conversation page loads.
		File userData = new File(_workingTikTokPackage, "user_data.json");
		if (!userData.exists())
		{
			// The profile parameter is the parent of the package folder, which for an unzipped
			// archive is the parent of the temp directory.
			myBrowser.setUrl( Util.getHTMLResURL("res/dtt/download-instructions.html") + "?profile=" + URLEncoder.encode(_workingTikTokPackage.getParentFile().getAbsolutePath()) + "&errkind=" + URLEncoder.encode("user_data.json"));
			return;
		}
		else
		{
			// Loading this page makes completed call populateConversationChoices.
			myBrowser.setUrl( Util.getHTMLResURL("res/dtt/convo-select.html"));
		}
	}

	/** the location of a valid tiktok package, or null (e.g. unzipped temp dir)
	 */
	private File _workingTikTokPackage = null;

	/**
	 * the directory to save to (which may be the same as working package if not zipped)
	 */
	private File _exportTarget = null;

	/** our own sender info (e.g. user name, e-mail addresses)
	 */
    private Map<String, Object> _profileInfo = null;


    /**
     * Created on the UI thread the first time the conversation page loads and reused after that.
     * It receives the checkbox toggles sent by the page's addRemoveConversation function.
     */
    private TikTokConversationSelection _conversationSelection;
    /**
     * Holds the export options set from the page through its updateExportOption function; the
     * options are reset whenever the options page is requested.
     */
    private ThirdPartyExportUtil.ExportOptionsSelection _exportOptions = new ThirdPartyExportUtil.ExportOptionsSelection(myBrowser, "updateExportOption");
    
    
	/**
	 * Reads the profile and the conversation summaries on a background thread, then adds one row
	 * per conversation to the page, newest first. Each row is sent as an addConversation script
	 * call, and the loading note is hidden at the end.
	 */
	private void populateConversationChoices() {
                Thread populateFiles = new Thread( new Runnable(){
			@Override
			public void run()
			{
				//populate sender info
				_profileInfo = determineConversationSender();
                                
				// A null profile means user_data.json was not found, so the user is sent to the
				// download instructions and the package fields are cleared.
				if (_profileInfo == null)
				{
					 //user needs to download the JSON file
                                        inMainThread2(
                                        new Runnable(){

                                              @Override
                                              public void run() {
                                                      myBrowser.setUrl( Util.getHTMLResURL("res/dtt/download-instructions.html") + "?profile=" + URLEncoder.encode(_workingTikTokPackage.getParentFile().getAbsolutePath()) + "&errkind=" + URLEncoder.encode("user_data.json"));
                                              }
                                        }, new Composite[]{myBrowser});
					_workingTikTokPackage = null;
					_exportTarget = null;


				}

                                inMainThread2(new Runnable(){
                                        @Override
                                        public void run() {
                                                // The selection object is created and reset on the
                                                // UI thread, so each visit to this page starts with
                                                // no conversations chosen.
                                                if (_conversationSelection == null) {
                                                        _conversationSelection = new TikTokConversationSelection(myBrowser, "addRemoveConversation");
                                                }
                                                _conversationSelection.reset();
                                        }

                                }, new Composite[]{myBrowser});


                                ArrayList<FacebookMessages.SocialExportConversation> allConvos = readTTConvoInfoJSON();
                                // Sorts by latest message time, largest first. For example,
                                // conversations ending at 300, 100 and 200 millis come out in the
                                // order 300, 200, 100. A conversation with no dates has 0 and
                                // sorts after any conversation with a positive time.
                                Collections.sort(allConvos, new Comparator<FacebookMessages.SocialExportConversation>(){
                                        @Override
                                        public int compare(FacebookMessages.SocialExportConversation o1, FacebookMessages.SocialExportConversation o2) {
                                                long m1 = o1.getLatestMessageMillis();
                                                long m2 = o2.getLatestMessageMillis();

                                                if (m1 == m2)
                                                {
                                                        return 0;
                                                }
                                                else if (m1 < m2)
                                                {
                                                        return 1;
                                                }
                                                else
                                                {
                                                        return -1;
                                                }
                                        }
                                        @Override
                                        public boolean equals(Object o) {
                                                return this.getClass().equals(o.getClass());
                                        }
                                });


                                StringBuilder sb = new StringBuilder();
				for (int i=0; i < allConvos.size(); i++)
				{
					final FacebookMessages.SocialExportConversation convo = allConvos.get(i);
					System.out.println(convo);

					// Builds addConversation(title, range, count, identifier, path, hasOutgoing).
					// Each string is escaped for a JavaScript single-quoted literal, while the
					// count and the boolean are written bare.
					sb.append("addConversation('");
					sb.append( StringEscapeUtils.escapeEcmaScript(convo.getTitle()));
					sb.append( "','");
					sb.append( StringEscapeUtils.escapeEcmaScript(convo.getConvoRange()));
					sb.append( "'," + convo.getTotalMessages());
					sb.append( ",'");

					sb.append(StringEscapeUtils.escapeEcmaScript(convo.getIdentifier()));
					sb.append("','");
					sb.append(  StringEscapeUtils.escapeEcmaScript(convo.getPath())  );
					sb.append("',"); //has outgoing messages
					sb.append("" + convo.getHasOutgoing());
					sb.append(");");
					
					System.out.println( sb );
                                        mainThreadBrowserExec(  sb );
					sb.setLength(0);
				}
				
				mainThreadBrowserExec("$('#loading_note').hide();");

			}
		});
		populateFiles.start();
		
	}

	/**
	 * Returns the last token after splitting on whitespace and colons. For example, "Chat History
	 * with bob:" splits into Chat, History, with and bob, because split drops the trailing empty
	 * token, so the result is bob.
	 */
	private static String extractPartyFromConvoTitle(String convoTitle) {
		String[] convoTitleTokens = convoTitle.split("[\\s:]"); //split by spaces and colons
		return convoTitleTokens[convoTitleTokens.length - 1];
	}

	/**
	 * Streams user_data.json and builds one summary per conversation found under Direct Messages,
	 * then Chat History, then ChatHistory; every other key at each level is skipped whole. Needs
	 * _profileInfo and _workingTikTokPackage to be set, and wraps read errors in a
	 * RuntimeException.
	 */
	private ArrayList<FacebookMessages.SocialExportConversation> readTTConvoInfoJSON()
	{
	    try
	    {
                // Used to flag conversations that contain at least one message sent by this user.
                String myUserName = (String) _profileInfo.get("username");
		
                ArrayList<FacebookMessages.SocialExportConversation> retVal = new ArrayList<>();
                File userDataFile = new File(_workingTikTokPackage, "user_data.json");
                if ( !userDataFile.exists() )
                {
                        throw new RuntimeException( userDataFile + " disappeared");
                }

                FileInputStream fis = FileUtils.openInputStream(userDataFile);

                JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8")));

                reader.beginObject();
                while (reader.hasNext())
                {
                        String topLevelName = reader.nextName();

                        if ("Direct Messages".equals(topLevelName))
                        {
                                reader.beginObject();
                                while (reader.hasNext())
                                {
                                        String dmDictName = reader.nextName();
                                        if ("Chat History".equals(dmDictName))
                                        {
                                                reader.beginObject();
                                                while (reader.hasNext()) {
                                                        String chDictName = reader.nextName();
                                                        if ("ChatHistory".equals(chDictName)) {


                                                                 reader.beginObject();
                                                                 while (reader.hasNext())
                                                                 {

                                                                         //conversation title, ends with the other user name (conversation partner)
                                                                         String convoTitle = reader.nextName();
										 // The other party is taken from the conversation's key,
										 // not from its messages.
										 String otherPartyName = extractPartyFromConvoTitle(convoTitle);

                                                                         String firstDate = null;
                                                                         String lastDate = null;
                                                                         long messageCount = 0;
                                                                         boolean hasOutgoing = false;
                                                                         reader.beginArray();
                                                                         while (reader.hasNext())
                                                                         {
                                                                                 reader.beginObject();
                                                                                 // Each object in the array counts as a message,
                                                                                 // whether or not it has a Date or a From field.
                                                                                 messageCount += 1;

                                                                                 while( reader.hasNext() ) {
                                                                                         String msgDictName = reader.nextName();

                                                                                         if ("Date".equals(msgDictName)) {
                                                                                                 //capture first and last date
                                                                                                 String aDate = reader.nextString();
                                                                                                 // Dates are taken in array order, so firstDate is
                                                                                                 // the first Date seen and lastDate the last one.
                                                                                                 // With no Date fields, both stay null.
                                                                                                 if (firstDate == null) {
                                                                                                         firstDate = aDate;
                                                                                                 }
                                                                                                 lastDate = aDate;
                                                                                         } else if ("From".equals(msgDictName)) {
                                                                                                 String fromName = reader.nextString();
                                                                                                 // Once one message is found to be from this user,
                                                                                                 // the flag stays set and later names are not
                                                                                                 // compared.
                                                                                                 if (!hasOutgoing && fromName.equals(myUserName)) {
                                                                                                         hasOutgoing = true;
                                                                                                 }
                                                                                         } else {
                                                                                                 reader.skipValue();
                                                                                         }
                                                                                 }

                                                                                 reader.endObject();
                                                                                 continue;
                                                                         }

                                                                         reader.endArray();

                                                                         // The summary's start and end times are parsed from
                                                                         // these strings in its constructor.
                                                                         retVal.add( new TikTokJSONConversationItem(otherPartyName, firstDate, lastDate, messageCount, hasOutgoing));

                                                                         continue;
                                                                 }

                                                                reader.endObject();
                                                        } else {
                                                                if (Main.DEBUG) System.out.println("Chat History skipped name: " + dmDictName);
                                                                reader.skipValue();
                                                        }
                                                }
                                                reader.endObject();
                                        } else {
                                                if (Main.DEBUG) System.out.println("Direct Messages skipped name: " + dmDictName);
                                                reader.skipValue();
                                        }
                                }
                                reader.endObject();
                        } else {
                                reader.skipValue();
                        }
                 }
                reader.endObject();

                 return retVal;

		
	      } catch (IOException ioe) {
	            throw new RuntimeException(ioe);
	      }
	}
        
        /**
         * Returns the one file the export reads: user_data.json in the package folder.
         */
        private List<File> getConversationFiles()
        {
            LinkedList<File> retVal = new LinkedList<>();
            
            retVal.add( new File( _workingTikTokPackage, "user_data.json"));

            if (Main.DEBUG) {
                for (File f : retVal) {
                    System.out.println(f);
                }
            }

            return retVal;

        }


        /**
         * reads our own profile info from user_data.json
         * @return the profile info, or null if user_data.json is missing
         */
	private Map<String, Object> determineConversationSender() {
		try
		{
			// display_name, full_name and username all hold the profile user name. IDENTITIY and
			// emails share a single list of IDs, with the user name first and then the e-mail.
			Map<String, Object> retVal = new TreeMap<>();
			
			File accountInfoFile = new File(_workingTikTokPackage, "user_data.json");
			// A missing file returns null, which populateConversationChoices treats as a package
			// without user_data.json.
			if ( !accountInfoFile.exists() )
			{
                                if (Main.DEBUG) System.out.println(accountInfoFile + " not found");
				return null;
			}
			
			FileInputStream fis = FileUtils.openInputStream(accountInfoFile);
			
			String userName = null;
			String email = null;

			JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
			// Only Profile, then Profile Information, then ProfileMap is descended into.
			// emailAddress and userName are read there, and every other value is skipped.
			reader.beginObject();
			while (reader.hasNext()) 
			{
			  String topLevelName = reader.nextName();
			  
			  if ("Profile".equals(topLevelName))
			  {
				  reader.beginObject();
				  while (reader.hasNext()) //"Profile Information" and maybe others?
				  {
					  String profileName = reader.nextName();
					  if ("Profile Information".equals(profileName)) {
						  reader.beginObject();
						  while(reader.hasNext()) //one key is "ProfileMap"
						  {
							  String profileInfoName = reader.nextName();
							  if ("ProfileMap".equals(profileInfoName)) {
								  reader.beginObject();
								  while (reader.hasNext()) {
									  String fieldName = reader.nextName();

									  if ("emailAddress".equals(fieldName)) {
										  email = reader.nextString();
									  } else if ("userName".equals(fieldName)) {
										  userName = reader.nextString();
									  }	else {
										  reader.skipValue();
									  }
								  }
								  reader.endObject();
							  }		else {
								  reader.skipValue();
							  }

						  }
						  reader.endObject();
					  } else
					  {
						  reader.skipValue();
					  }
				  }
				  reader.endObject();
			  } else 
			  {
				  reader.skipValue();
			  }
			}
			reader.endObject();

			reader.close();
			fis.close();

			// The list order makes the user name the primary ID when it is present. Without a user
			// name the e-mail becomes the first entry, and with neither the list is empty.
			LinkedList<String> registrationIDs = new LinkedList<>();
			if (userName != null) {
				retVal.put("display_name", userName);
				retVal.put("full_name", userName);
				retVal.put("username", userName); //used elsewhere in the program
				registrationIDs.add(userName);

			}

			// An e-mail given as the text None is treated as absent.
			if (email != null && !email.equals("None")) {
				registrationIDs.add(email);
			}

			retVal.put("IDENTITIY", registrationIDs); //THIS IS THE ONLY ONE USED FOR REGISTRATION
			retVal.put("emails", registrationIDs);

			if (Main.DEBUG){
				for (java.util.Map.Entry<String, Object> entry : retVal.entrySet()){
					System.out.println("WHO AM I: ("+ entry.getKey() + ") " + entry.getValue());
				}
			}
			
			return retVal;
			
		}catch (Throwable t)
		{
			// A read or parse failure is rethrown unchecked, unlike a missing file, which returns
			// null.
			throw new RuntimeException(t);
		}
		
	}
        
        /**
         * Conversation summary built from one ChatHistory entry. The other party's name serves as
         * title, identifier and path, and doExportWork matches the selection against that name.
         */
        class TikTokJSONConversationItem implements FacebookMessages.SocialExportConversation {

		private long myMessageCount;
		private String myOtherPartyUserID;
		private boolean myHasOutgoing;
		private long myStartMillis;
		private long myEndMillis;
		
		public TikTokJSONConversationItem(String otherUserID, String firstDate, String lastDate, long count, boolean hasOutgoing) {
			
			myMessageCount = count;
			myOtherPartyUserID = otherUserID;
			myHasOutgoing = hasOutgoing;

			// kk reads hours from 1 to 24. The English locale keeps parsing independent of the
			// system locale.
			SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd kk:mm:ss", Locale.ENGLISH );

			try
			{
				// A conversation with no Date fields (or no messages) has no range to parse.
				if (firstDate != null)
				{
					// When firstDate is set, lastDate is set too, since both are assigned at the
					// first Date. With no dates, both times stay 0.
					Date parsed = formatter.parse( firstDate );
					myStartMillis = parsed.getTime();
					
					parsed = formatter.parse( lastDate );
					myEndMillis = parsed.getTime();
				}
				
			}catch (ParseException pe)
			{
				// An unparseable date stops building the whole list, and both date texts are given
				// in the exception message.
				throw new RuntimeException( firstDate + " through " + lastDate, pe );
			}

		
		}

		@Override
		public long getLatestMessageMillis() {
			// Used only for sorting the list; it is 0 when the conversation had no dates.
			return myEndMillis;
		}

		
		@Override
		public String getTitle() {
			return myOtherPartyUserID;
		}

		@Override
		public String getConvoRange() {
			// The range text is empty when the conversation has no messages or no dates.
			if (myMessageCount == 0 || myEndMillis == 0) {
				return "";
			}

			// Both ends are shown in the short date-only format from Util, without times.
			DateFormat formatter = Util.getDateFormatDateOnlyShort();
			Date start = new Date(myStartMillis);
			Date end = new Date(myEndMillis);

			return formatter.format(start) + " - " + formatter.format(end);


		}

		@Override
		public long getTotalMessages() {
			return myMessageCount;
		}



		@Override
		public String getIdentifier() {
			return myOtherPartyUserID;
		}



		@Override
		public String getPath() {
			return myOtherPartyUserID;
		}

		@Override
		public boolean getHasOutgoing() {
			return myHasOutgoing;
		}
		
	}

        
        /**
         * Backs the page function addRemoveConversation, which the page calls with a conversation
         * identifier and a boolean whenever a checkbox changes.
         */
        public static class TikTokConversationSelection extends BrowserFunction
	{
		/** the conversations the user selected
		 */
		public LinkedList<String> _conversationIdentifiers = new LinkedList<>();

		public TikTokConversationSelection(Browser b, String name) {
			super(b, name);

		}

		/**
		 * Empties the selection; called each time the conversation page loads.
		 */
		public void reset() {
			_conversationIdentifiers.clear();
		}

		@Override
		public Object function(Object[] arguments) {
			if (Main.DEBUG) System.out.println( "CHANGE OPTION: " + arguments[0] + " = " + arguments[1]);
			try
			{
				// The casts expect a string and a boolean. A value of another type is caught
				// below, which only prints a trace and leaves the selection unchanged.
				String identifier = (String) arguments[0];
				Boolean enabled = (Boolean) arguments[1];

				if (identifier == null || enabled == null)
				{
					return null;
				}

				if (Main.DEBUG) System.out.println( "SELECTION TOGGLE: " + identifier + ": " + enabled);

				// Checking adds the identifier to the end of the list, and unchecking removes its
				// first occurrence, so the list keeps the order in which boxes were checked. For
				// example, checking bob and then alice gives [bob, alice].
				if (enabled)
				{
					_conversationIdentifiers.add( identifier );
				}
				else
				{
					_conversationIdentifiers.remove( identifier );
				}
			}catch (Throwable t)
			{
				t.printStackTrace();
			}

			// Returns null, so the page receives no value.
			return null;
		}

		/**
		 * Returns the live list, which doExportWork reads while exporting.
		 */
		public LinkedList<String> getConversationIdentifiers() {
			return _conversationIdentifiers;
		}

	}

        /**
         * Runs on a background thread. Fills the account fields on the options page from the
         * profile and, when every ID is still a trial, disables the date range and shows the code
         * or activation prompt.
         */
        private void adjustLicenseInfo()
	{
		//do new thread
		Thread licenseLookup = new Thread( new Runnable(){
			@Override
			public void run()
			{
				String ownerName = _profileInfo.get("display_name").toString();
				@SuppressWarnings("unchecked")
				LinkedList<String> ownerIDs = (LinkedList<String>) _profileInfo.get("IDENTITIY");
				// getFirst requires at least one ID in the profile.
				String primaryEmail = ownerIDs.getFirst();

				StringBuilder sb = new StringBuilder();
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

				// The list holds at most two IDs, so this branch runs only when both a user name
				// and an e-mail were found. The primary ID is then also shown as the device name.
				if (ownerIDs.size() > 1)
				{
					sb.append("$('.devicename').text('");
					sb.append(StringEscapeUtils.escapeEcmaScript(primaryEmail));
					sb.append("');");
				}

				mainThreadBrowserExec(sb.toString());
				// The builder is emptied, so the trial script below is sent on its own.
				sb.setLength(0);


				// The account counts as a trial only if every ID is a trial, and the first
				// non-trial ID ends the loop. For example, with IDs [bob, mail] where only mail is
				// registered, trial ends as false.
				boolean trial = true;
				for (String anEmail : ownerIDs)
				{
					System.out.println("is trial for " + anEmail );
					if (!Registration.isTrialForUDID(anEmail))
					{
						System.out.println("Not trial for: " + anEmail );
						trial = false;
						break;
					}
				}
				System.out.println("Trial for " + ownerName + " " + primaryEmail + "? " + trial);

				if (trial)
				{
					sb.append("$('#daterange').attr('disabled', true);");
					// A per-device trial asks for a code. Otherwise the number of remaining
					// activations is shown, and the activate button is hidden when none remain.
					if (Registration.isPerDeviceTrial())
					{
						sb.append("$('#need_code').show();");
					}
					else
					{
						sb.append("$('#need_activation').show();");
						long numActivations = Registration.remainingActivations();
						sb.append("$('#num_activations').text('");
						sb.append(Long.toString(numActivations, 10));
						sb.append("');");

						if (numActivations <= 0)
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

	/** users selected their options, now it's time to export
	 */
	private void doExport() {
		// Runs the export on a background thread. It works out the trial state, resets the
		// progress bar, creates a time-stamped folder under the export target and exports the
		// selected conversations. It then reveals the folder and moves the page to done.html.
		Thread exportThread = new Thread( new Runnable(){
			@Override
			public void run()
			{
				StringBuilder sb = new StringBuilder(500);

				//gather selection info here
                                Map<String, Object> profileInfo = _profileInfo;
				
				@SuppressWarnings("unchecked")
				LinkedList<String> ownerIDs = (LinkedList<String>) _profileInfo.get("IDENTITIY");
				
				// Uses the same rule as the license page: trial only when every ID is a trial.
				boolean isTrial = true;
				for (String aHook : ownerIDs)
				{
					if (!Registration.isTrialForUDID(aHook))
					{
						isTrial = false;
						break;
					}
				}

				// Resets the progress bar to 1% and clears the status text before the work starts.
				mainThreadBrowserExec("$('#exportbar').css('width', '1%'); $('#oginfo').text('');");

				//create output folder
				Calendar c = Calendar.getInstance( TimeZone.getDefault() );
				// Calendar.MONTH is zero based, so 1 is added to write the first month as 1. No
				// field is zero padded. The name also contains no seconds, so two exports started in the
				// same minute share this folder.
				String outputFolderName = "" + c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE) + "-" + c.get(Calendar.HOUR_OF_DAY) + "-" + c.get(Calendar.MINUTE) + "-TikTok-Export";
				File outputFolder = new File(_exportTarget, outputFolderName);
				
				// Any missing parent folders are created as well.
				outputFolder.mkdirs();
				
				c = null; //make eligible for GC
				outputFolderName = null;

				// Runs on this worker thread and returns after every selected conversation has
				// been written.
				doExportWork( outputFolder, profileInfo, isTrial);

				Util.revealFile(outputFolder);
				
				inMainThread2(new Runnable(){

					@Override
					public void run() {
						myBrowser.setUrl( Util.getHTMLResURL("res/dtt/done.html"));
					}
					
				}, new Composite[]{myBrowser});
			
				
			}
		});
		
		exportThread.start();
				
	}
	
	/**
	 * Streams user_data.json again and exports each conversation whose extracted party name is in
	 * the selection, passing the reader positioned at that conversation's message array.
	 * Conversations that were not selected are skipped whole, so the reader stays aligned with the
	 * JSON structure.
	 */
	private void doExportWork(File outputFolder, Map<String, Object> profileInfo, boolean isTrial){
            LinkedList<String> conversationPaths = _conversationSelection.getConversationIdentifiers();
          
            for (String id : conversationPaths) {
                System.out.println("Selected: " + id);
            }
          
            int totalConvos = conversationPaths.size();

            // Each export adds an equal share of the bar. With 4 conversations selected, each adds
            // 25.0, so after 3 the width is 75.0%. With none selected, no conversation matches and
            // the share is never used.
            final double progressPerConvo = 100.0 / totalConvos;
            
            int totalExported = 0;
            try
            {
                    for (File messagesFile : getConversationFiles()) {
                        if (Main.DEBUG) {
                            System.out.println("Exporting from: " + messagesFile);
                        }
                        if (!messagesFile.exists()) {
                            if (Main.DEBUG) {
                                System.out.println(messagesFile + " not found");
                            }
                            continue;
                        }

                        FileInputStream fis = FileUtils.openInputStream(messagesFile);

                        JsonReader reader = new JsonReader(new InputStreamReader(fis, Charset.forName("UTF-8")));

                        reader.beginObject();
                        while (reader.hasNext()) {
                            String topLevelName = reader.nextName();

                            if ("Direct Messages".equals(topLevelName)) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String dmDictName = reader.nextName();
                                    if ("Chat History".equals(dmDictName)) {
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            String chDictName = reader.nextName();
                                            if ("ChatHistory".equals(chDictName)) {

                                                reader.beginObject();
                                                while (reader.hasNext()) {

                                                    String convoTitle = reader.nextName();
                                                    
                                                    String otherPartyName = extractPartyFromConvoTitle(convoTitle);

                                                    if (Main.DEBUG) {
                                                        System.out.println("===> maybeExport export new convo " + otherPartyName);
                                                    }

                                                    // Matching uses the name taken from the key, so two
                                                    // keys ending in the same name are both exported for
                                                    // one selection.
                                                    if (conversationPaths.contains( otherPartyName ) ) {
                                                        //do PDF export
                                                        if (Main.DEBUG) {
                                                            System.out.println("===> starting export new convo " + otherPartyName);
                                                        }

                                                        // This call consumes the whole message array, so the
                                                        // loop can go on to read the next key.
                                                        exportTikTokConvoToPDF(reader, outputFolder, profileInfo, otherPartyName, isTrial);
                                                        totalExported++;
                                                        mainThreadBrowserExec("$('#exportbar').css('width', '" + (progressPerConvo * totalExported) + "%');");
                                                    } else {
                                                        reader.skipValue();
                                                    }
                                                }

                                                reader.endObject();
                                            } else {
                                                reader.skipValue();
                                            }
                                        }
                                        reader.endObject();
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();

                        reader.close();
                        fis.close();
                    }
            } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
            }
	}


	
	
	/**
	 * Writes one conversation as an XML document in a temp file and, if any message was kept,
	 * turns it into a PDF named after the participants. The reader must be positioned at the
	 * conversation's message array, and the array is fully consumed even in trial mode.
	 */
	private void exportTikTokConvoToPDF(JsonReader reader, File exportFolder, Map<String, Object> profileInfo, String otherPartyName, boolean isTrial) throws IOException
	{
		TreeSet<String> participants = new TreeSet<>();

		String myUserName = profileInfo.get("username").toString();
		// The sorted set starts with both names and gains each sender seen while reading. It later
		// supplies the recipient list and the file name.
		participants.add( myUserName );
		participants.add( otherPartyName );
		
		// The XML temp file is deleted after the PDF is built, with deleteOnExit as a fallback.
		File outXMLFile =  File.createTempFile("delete_me", ".xml");
		outXMLFile.deleteOnExit();
		Writer xmlWriter = Splitter.getUTF8Writer(outXMLFile);
		xmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlWriter.write("<dtm>");

		// The paper size comes from preferences, and is letter when none is stored.
		Splitter.PDFPaperSize currentSize = (Splitter.PDFPaperSize) Preferences.getPreferenceItem("PDF_SIZE",  Splitter.PDFPaperSize.LETTER);
		currentSize.writeXMLForPaperSize( xmlWriter );

		xmlWriter.write("<pagenums/>");
		xmlWriter.write("<msgfontsize>");
		xmlWriter.write("8pt");
		xmlWriter.write("</msgfontsize>");
		xmlWriter.write("<prog>");
		xmlWriter.write(Util.getProductName());
		xmlWriter.write("</prog>");

		//if user prefers to save ink/toner from backgrounds
		if (_exportOptions.getShouldExportInkSave())
		{
			xmlWriter.write("<colorsave/>");
		}


		if (isTrial)
		{
			xmlWriter.write("<isTrial></isTrial>");
		}

		// Without a date range, the bounds are the extreme long values, so every parsed date
		// passes the range test.
		long dateStartMillis = Long.MIN_VALUE;
		long dateEndMillis = Long.MAX_VALUE;

		DateFormat formatter = Util.getDateFormatDateTimeShort();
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
		MutableInt totalAttachments = new MutableInt(0);

		int totalMessages = 0;
		boolean hasConversationEvents = false;
		
		SimpleDateFormat dateFormatterIn = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
		// Lenient parsing lets out-of-range fields roll over instead of failing; for example,
		// month 13 rolls into the next year.
		dateFormatterIn.setLenient(true);
		
		DateFormat dateFormatterOut = Util.getDateFormatDateTimeShort();

                // Messages are grouped in monthsplit elements of at most 400 kept messages. After
                // the 400th and the 800th kept message, the current group is closed and a new one
                // is opened.
                xmlWriter.write("<monthsplit>");


                reader.beginArray();
                while (reader.hasNext()) {
                    // In trial mode, once three messages have been kept the rest are skipped,
                    // which still moves the reader past them.
                    if (isTrial && totalMessages >= 3) {
                        //trial version stops after 3rd message
                        reader.skipValue();

                    } else {
                        // Returns false for a message outside the date range. Only kept messages
                        // count toward the 400 limit and toward the total.
                        boolean used = readTikTokMessageToXML(reader, xmlWriter, myUserName, participants, dateFormatterIn, dateFormatterOut, dateStartMillis, dateEndMillis, totalAttachments);
                        if (used) {
                            totalMessages++;
                            if (totalMessages % 400 == 0) {

                                xmlWriter.write("</monthsplit>");
                                xmlWriter.write("<monthsplit>");
                            }
                        }
                    }
                }
                reader.endArray();


		if (isTrial)
		{
			xmlWriter.write("<message><dcevent>");
			xmlWriter.write(Util.quoteXMLText("The trial version of " + Util.getProductName() + " only shows the last three messages of your conversion. Please register your license code to export all of the messages."));
			xmlWriter.write("</dcevent></message>");
		}
		
		
		xmlWriter.write("</monthsplit>");

		xmlWriter.write("<totalmsg>");
		xmlWriter.write(Util.quoteXMLText("" + totalMessages));
		xmlWriter.write("</totalmsg>");

		xmlWriter.write("<totalimg>");
		xmlWriter.write(Util.quoteXMLText("" + totalAttachments.longValue()));
		xmlWriter.write("</totalimg>");

		xmlWriter.write("<participants>");
		xmlWriter.write("<from>");
		xmlWriter.write(Util.quoteXMLText(myUserName));
		xmlWriter.write("</from>");

		xmlWriter.write("<to>");


		String separator = "";

		String filenameSeparator = "";
		StringBuilder filenameBuilder = new StringBuilder(participants.size() * 20);
		// The TreeSet gives a sorted order. With participants alice and me, the file name becomes
		// alice-me while the to list holds only alice, because the own user name is left out of
		// it.
		for (String otherID : participants){
			System.out.println("Other id: " + otherID);
			filenameBuilder.append(filenameSeparator);
			filenameBuilder.append(Splitter.sanitizeForFileName( otherID ));
			filenameSeparator = "-";

			if (otherID.equals(myUserName))
			{
				continue;
			}

			xmlWriter.write(separator);
			xmlWriter.write(Util.quoteXMLText(otherID));
			separator = ", ";
		}

		xmlWriter.write("</to>");
		xmlWriter.write("</participants>");


		String exportName = filenameBuilder.toString();
		// Long names are cut to 240 characters before .pdf and any number are added.
		if (exportName.length() > 240){
			exportName = exportName.substring(0, 240);
		}

		File exportFile = new File(exportFolder, exportName + ".pdf");

		int dupNum = 1;
		// An existing file gets a number before the extension. If alice-me.pdf exists, the next
		// try is alice-me1.pdf, then alice-me2.pdf.
		while (exportFile.exists()){
			exportFile = new File(exportFolder, exportName + dupNum + ".pdf");
			dupNum++;
		}

		xmlWriter.write("</dtm>");
		xmlWriter.close();

		mainThreadBrowserExec("$('#oginfo').text('Creating PDF...');");


		// revealXML is a local switch set to false, so the XML is not revealed and is deleted
		// below.
		boolean revealXML = false;
		if (revealXML){
			Util.revealFile(outXMLFile);
		}

		// A PDF is made only when at least one message was kept; otherwise only the temp XML is
		// written and then deleted.
		if (totalMessages > 0 || hasConversationEvents)
		{
			Splitter.turnXSLtoPDF(outXMLFile, exportFile);

		}

		if (!revealXML){
			outXMLFile.delete();
		}
		
	}
        
        /**
         * Reads one message object and, if its date is within the range, writes it as a message
         * element. While reading, header parts go into metadataPurgatory and text goes into
         * messageContentSB, so nothing reaches the writer for a message that is dropped.
         */
        private boolean readTikTokMessageToXML(JsonReader reader, Writer xmlWriter, String myUserName, TreeSet<String> participants, DateFormat dateFormatterIn, DateFormat dateFormatterOut, long dateStartMillis, long dateEndMillis, MutableInt totalAttachments) throws IOException
	{
		//parse the raw message to a temp structure before writing


		StringBuilder metadataPurgatory = new StringBuilder(500);
		// Holds the preview elements added by processMediaURL, which are written before the text
		// inside contents.
		StringBuilder contentsPurgatory = new StringBuilder(500);
                
                LinkedList<String> mediaUrls = new LinkedList<>();

		metadataPurgatory.append("<message>");


		//keep track of whether we got a date in range.
		boolean shouldUseThisMessage = true;


                StringBuilder messageContentSB = new StringBuilder();
                reader.beginObject();
                while (reader.hasNext()) 
                {
                        String messageItemKey = reader.nextName();

                        if ("From".equals(messageItemKey))
                        {
                           
                                String senderID = reader.nextString();

				// The direction is set by comparing the sender with the own user name from the
				// profile.
				if (senderID.equals(myUserName))
				{
					metadataPurgatory.append("<outgoing/>");
				}
				else
				{
					metadataPurgatory.append("<incoming/>");
				}

				metadataPurgatory.append("<msglabel>");

				metadataPurgatory.append("<senderlabel>");
				metadataPurgatory.append(Util.quoteXMLText(senderID));
				metadataPurgatory.append("</senderlabel>");
				
					

				metadataPurgatory.append("</msglabel>");
				// Each sender joins the participant set that later names the PDF.
				participants.add(senderID);
                        }
                        else if ("Content".equals(messageItemKey))
                        {
                            String msgText = reader.nextString(); //TEXT message text
				
                            // A Content of the form [http...] is taken as a media link: the
                            // brackets are stripped and no text is added. Share links are kept as
                            // text and are also handled as media.
                            if (msgText.startsWith("[http") && msgText.endsWith("]"))
                            {
                                   String url = msgText.substring(1, msgText.length()-1);
                                   mediaUrls.add(url); //strip [ ]
                                   continue;

                            }
                            else if (msgText.startsWith("https://www.tiktokv.com/share/"))
                            {
                                    mediaUrls.add( msgText );
                            }
                            messageContentSB.append( Util.quoteXMLText( msgText));

                        }
                        else if ("Date".equals(messageItemKey))
                        {

                            String theDate = reader.nextString();
			
				String formattedDate = theDate;

				try {
                                    // On a good parse, the date is shown in the short date-time
                                    // format and tested against the range; the raw text is also
                                    // kept as rawdate.
                                    Date d = dateFormatterIn.parse(theDate);
                                    if (d != null)
                                    {
                                            formattedDate = dateFormatterOut.format( d );
					
                                            //compare to date range
                                            long milliseconds = d.getTime();
                                            if (milliseconds < dateStartMillis || milliseconds > dateEndMillis)
                                            {
                                                    shouldUseThisMessage = false;
                                                    //message date is outside of desired range
                                            }

				}
                                    

				metadataPurgatory.append( "<datetime>" );
				metadataPurgatory.append(Util.quoteXMLText(formattedDate));
				metadataPurgatory.append( "</datetime>" );

				metadataPurgatory.append( "<rawdate>" );
				metadataPurgatory.append(Util.quoteXMLText( theDate ));
				metadataPurgatory.append( "</rawdate>" );
                                    
                                } catch (ParseException pe) {
                                    // An unparseable date stops the export, with the date text as
                                    // the exception message.
                                    throw new RuntimeException(theDate);
                                }
                        }
                        else
                        {
                                reader.skipValue();
                        }
                }
                reader.endObject();
                
		// Out-of-range messages return before anything is written and are not counted.
		if (!shouldUseThisMessage)
		{
			return false;
		}
		
		
		if (mediaUrls.size() > 0) {
                        for (String aMediaURL : mediaUrls)
                        {
				
				// Every media link counts as an attachment, whether or not previews are enabled.
				totalAttachments.increment();
				if (_exportOptions.getShouldShowAttachments()) 
				{
                                        
                                        processMediaURL(aMediaURL, contentsPurgatory, messageContentSB, totalAttachments);
                                        
				}
				else
				{
					String fileName = FilenameUtils.getName(aMediaURL);
					// With attachments hidden, only the XML-escaped link is added to the text.
					messageContentSB.append( " Attachment [" );
					messageContentSB.append( Util.quoteXMLText(aMediaURL));
					messageContentSB.append( "]" );
				}

			}
		}

		
		
	
		
		// The output order is the header, then contents holding the previews, then msgtxt when
		// there is any text.
		xmlWriter.write(metadataPurgatory.toString());

		xmlWriter.write("<contents>");

		xmlWriter.write( contentsPurgatory.toString() );

		if (messageContentSB.length() > 0)
		{
			xmlWriter.write("<msgtxt>");
			xmlWriter.write(messageContentSB.toString()); //its parts are quoted as they are added
			xmlWriter.write("</msgtxt>");
		}


		xmlWriter.write("</contents>");
                
                xmlWriter.write("</message>");

		return true;
	}

	/**
	 * Tries to fetch the link. HTML pages get OG tag content, and images are converted to a PNG
	 * temp file that is shown as a preview. If neither adds anything, a short text naming the
	 * content type and host is appended. Any failure is swallowed and printed only in debug.
	 */
	private void processMediaURL(String aMediaURL, StringBuilder contentsPurgatory, StringBuilder messageContentSB, MutableInt totalAttachments) throws IOException {
		//Try to dereference and do OG:Tags if possible
                boolean infoShown = false;
		try {
			URLConnection urlConnection = new URL(aMediaURL).openConnection();
			// getContentType can return null when no type is known, and then no preview is tried.
			String mimeType = urlConnection.getContentType();

			if (Main.DEBUG) System.out.println("Mime for " + aMediaURL + " is " + mimeType);

			if (mimeType != null) {
				// Whether anything was shown is judged by whether contentsPurgatory grew.
				int lengthBefore = contentsPurgatory.length();

                                if (mimeType.startsWith("text/html")) {
                                      ThirdPartyExportUtil.processOGTags(contentsPurgatory, aMediaURL);
                                }
                                else if (mimeType.startsWith("image"))
                                {
					try {
						File pngTemp = File.createTempFile("delete_me", ".png");
						pngTemp.deleteOnExit();
						
						//TODO scale down big images here

						
                                                BufferedImage downloadedImage = ImageIO.read(new URL(aMediaURL));
						if (Main.DEBUG) System.out.println("webpImage: " + downloadedImage);
						
						// ImageIO.read returns null when no reader fits, and write then throws.
						// The catch leaves no preview, and the text fallback below is used.
						ImageIO.write(downloadedImage, "png", pngTemp);
						
						// The preview points at the local PNG through a file URI.
						URI uri = pngTemp.toPath().toUri();

						//downloaded image is attached from local temp file
						contentsPurgatory.append("<atchpreview><thumbpath>");
						contentsPurgatory.append(Util.quoteXMLText( uri.toString()) );
						contentsPurgatory.append("</thumbpath>");
                                                contentsPurgatory.append( "<highres/>");
					    contentsPurgatory.append("</atchpreview>");

					}catch (Throwable t)
					{
						if (Main.DEBUG) t.printStackTrace();
					}

                                } 

                                int lengthAfter = contentsPurgatory.length();
                                if (lengthBefore != lengthAfter){
                                         infoShown = true;
                                }

                        }

                         if (!infoShown)
                         {
                                // Also reached when the type is null, and then the text reads
                                // "Attachment of type null from" followed by the host.
                                URL url = new URL(aMediaURL);
                                messageContentSB.append( " Attachment of type " + mimeType + " from ");
                                messageContentSB.append( url.getHost());
                         }

                    } catch (Throwable t)
                    {
                         // A failure to open the link, or one thrown from the OG tag step, leaves
                         // neither a preview nor any text for it.
                         if (Main.DEBUG) t.printStackTrace();

                    //TODO URL to local file for any thumbnails
                    }

	}

}
