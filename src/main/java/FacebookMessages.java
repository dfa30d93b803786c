/*
 * Runs a wizard in an embedded SWT browser that imports a downloaded Facebook data export, given
 * as zip parts or an extracted folder, lists its conversations and renders the chosen ones to PDF.
 * changing() turns special links and file prompts into actions, and completed() prepares each page
 * once it has loaded. handleSelectedFacebookData sets _workingFacebookPackage and _exportTarget;
 * the conversation page then fills _profileInfo and the conversation list, and the export page
 * makes doExport call exportToPDF for each selection. exportToPDF streams the JSON with Gson into
 * a temporary XML file through the static helpers and has Splitter render it. Background threads
 * write shared fields, so pages must be visited in wizard order.
 */
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipException;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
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
 * Facebook specific web handling.
 */
public class FacebookMessages extends SocialExporterUI implements Reloadable {
	private static final boolean DEBUG_DATE = false;

	public FacebookMessages(Display display) {
		super(display);
	}

	/** {@inheritDoc} */
	@Override
	public String getInitialURL() {
		// The wizard starts at the bundled welcome page; when that page finishes loading,
		// completed() adds the license button to it.
		return Util.getHTMLResURL("res/dme/welcome.html");
	}

	/**
	 * Navigation is handled in changing() and completed(); this listener and the progress listener
	 * below only log, and only when Main.DEBUG is set.
	 */
	public void changed(LocationEvent levt) {
		if (Main.DEBUG) {
			System.out.println("changed to location (nop): " + levt.location);
		}
	}

	public void changed(ProgressEvent event) {
		if (Main.DEBUG) {
			System.out.println("progress loading changed (nop): " + event);
		}
	}

	/**
	 * Dispatches on the URL of the page that just finished loading. Matching uses contains(), so
	 * query strings such as ?corruptzip or ?totalZips=3 still select the right branch, and each
	 * page gets its setup script only after it has fully loaded.
	 */
	public void completed(ProgressEvent event) {
		if (myBrowser == null) {
			System.out.println("browser is null, aborting");
			return;
		}
		// Runs on every load before any page-specific script is sent, and is followed by the
		// register button, which is shown on every page.
		ensureJavascript();
		String location = myBrowser.getUrl();
		if (location == null) {
			System.out.println("how did we get a null location???");
			return;
		}
		showRegisterButton();
		// Loading the conversation page is what starts owner detection and the conversation
		// listing; it expects _workingFacebookPackage to have been set by
		// handleSelectedFacebookData.
		if (location
				.contains("res/dme/convo-select.html")) {
			populateConversationChoices();
		} else if (location.contains("res/dme/export.html")) {
			doExport();
		} else if (location
				.contains("res/dme/customize-export.html")) {
			// The license lookup runs in the background and reads _profileInfo, so this page must
			// come after the conversation page has filled it. The Next button is enabled only
			// after the date range has been restored from preferences.
			adjustLicenseInfo();
			_exportOptions.initializeDateRangeFromPrefs(this);
			mainThreadBrowserExec("$('#exportnextbtn').removeClass('disabled');");
		} else if (location
				.contains("res/dme/download-instructions2.html")) {
			// Reveals the platform-specific instructions: Util.IS_MAC selects the Mac block, and
			// every other platform gets the Windows block.
			if (Util.IS_MAC) {
				mainThreadBrowserExec("$('.mac_open').removeClass('hidden');");
			} else {
				mainThreadBrowserExec("$('.win_open').removeClass('hidden');");
			}
		} else if (location.contains("res/dme/welcome.html")) {
			showMyLicenseButton();
		} else if (location
				.contains("res/dme/select-download-files.html")) {
			populateExistingExportChoices();
		}
	}

	/**
	 * Intercepts navigation before it happens. Setting doit to false cancels the load in the
	 * embedded browser, so the special pages and links below act as commands rather than
	 * destinations. Any Throwable is rethrown wrapped in a RuntimeException.
	 */
	public void changing(LocationEvent levt) {
		if (Main.DEBUG) {
			System.out.println("Requested change to location: " + levt.location
					+ levt);
		}
		if (levt.location == null) {
			return;
		}
		try {
			// Web links leave the embedded browser and open in the system browser instead.
			if (levt.location.startsWith("http://")
					|| levt.location.startsWith("https://")) {
				levt.doit = false;
				Util.openURLInBrowser(levt.location);
				return;
			}
			// With a known profile, registration uses the first identity as the key along with the
			// full name, and on success reload() reruns the current page setup so the license
			// state refreshes. Without a profile, the user is asked for a license code instead.
			if (levt.location.contains("register.html")) {
				levt.doit = false;
				if (_profileInfo != null) {
					String ownerName = _profileInfo.get(FULL_NAME).toString();
					@SuppressWarnings("unchecked")
					LinkedList<String> ownerIDs = (LinkedList<String>) _profileInfo
							.get(IDENTITIES);
					String primaryEmail = ownerIDs.getFirst();
					if (Registration.registerUDID(primaryEmail, ownerName,
							myShell, this)) {
						reload();
					}
					return;
				}
				Registration.dialogForLicenseCode(myShell, true, this);
				return;
			}
			if (levt.location.contains("licmgmt.html")) {
				Registration.openLicenseManagement();
				levt.doit = false;
				return;
			}
			// Both prompt links open a native multi-select dialog limited to JSON and zip files.
			// It starts in the saved saveLocation folder, or in the user's Downloads folder when
			// nothing has been saved yet.
			if (levt.location.contains("prompt_select_messages")
					|| levt.location.contains("prompt_select_zip_messages")) {
				levt.doit = false;
				String filterPath = (String) Preferences.getPreferenceItem(
						"saveLocation",
						System.getProperty("user.home") + File.separator
								+ "Downloads");
				FileDialog dialog = new FileDialog(myShell, SWT.OPEN | SWT.MULTI);
				if (filterPath != null) {
					dialog.setFilterPath(filterPath);
				}
				String[] filterExt = { "*.json;*.zip" };
				dialog.setFilterExtensions(filterExt);
				// A disposed shell cannot host the dialog, so in that case the prompt is dropped
				// silently.
				if (myShell.isDisposed()) {
					return;
				}
				String selected = dialog.open();
				// Cancelling returns to the file selection page. Otherwise open() yields the first
				// chosen path and getFileNames() the bare names of all chosen files, which
				// fuzzyGetMultiZipInputs resolves against that first path's folder.
				if (selected == null) {
					myBrowser
							.setUrl(Util
									.getHTMLResURL("res/dme/select-download-files.html"));
					return;
				}
				handleSelectedFacebookData(selected, dialog.getFileNames());
			} else {
				if (levt.location
						.contains("res/dme/customize-export.html")) {
					// The navigation is allowed to continue. The options are cleared here, and
					// completed() restores the date range once the page has loaded.
					_exportOptions.reset();
					return;
				}
				if (levt.location.contains("check-update")) {
					levt.doit = false;
					Util.checkForUpdates(true);
					return;
				}
				// Links with this scheme carry a URL-encoded local path after the prefix. The path
				// is decoded, for example %20 becomes a space, and then handled like a single file
				// chosen in the dialog.
				if (levt.location.startsWith("ddselect://decipher/")) {
					levt.doit = false;
					String url = levt.location.substring("ddselect://decipher/".length());
					String absolutePath = URLDecoder.decode(url);
					handleSelectedFacebookData(absolutePath);
				}
			}
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void reload() {
		// Navigating to the current URL again makes completed() rerun that page's setup, for
		// example to refresh the license fields after a registration.
		String location = myBrowser.getUrl();
		if (location.contains("customize-export.html")) {
			myBrowser.setUrl(location);
		} else {
			myBrowser.setUrl(location);
		}
	}

	/**
	 * Owner profile built by determineConversationSender: FULL_NAME maps to a String, while EMAILS
	 * and IDENTITIES map to LinkedLists of Strings. It stays null until the conversation page has
	 * loaded; the license, registration and export steps read it afterwards.
	 */
	private Map<String, Object> _profileInfo = null;

	/**
	 * Fills the account fields of the customize page and shows the trial prompts. It runs on its
	 * own thread and sends its results as jQuery snippets through mainThreadBrowserExec.
	 */
	private void adjustLicenseInfo() {
		if (Main.DEBUG) {
			new Exception("Adjust license info").printStackTrace();
		}
		Thread licenseLookup = new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				Object nsOwnerName = _profileInfo.get(FULL_NAME);
				String ownerName = (nsOwnerName == null) ? null : nsOwnerName
						.toString();
				LinkedList<String> ownerIDs = (LinkedList<String>) _profileInfo
						.get(IDENTITIES);
				// The first identity is an email only when the profile listed one; otherwise it is
				// the profile URI tail, the registration timestamp or a name-derived id, as
				// ordered by determineConversationSender. Values are ECMAScript-escaped for the
				// single-quoted script literals, and a null name or identity is shown as unknown.
				String primaryEmail = ownerIDs.getFirst();
				StringBuilder sb = new StringBuilder();
				sb.append("$('#acctemail').val('");
				if (primaryEmail != null) {
					sb.append(StringEscapeUtils.escapeEcmaScript(primaryEmail));
				} else {
					sb.append("unknown");
				}
				sb.append("'); $('#acctname').val('");
				if (ownerName != null) {
					sb.append(StringEscapeUtils.escapeEcmaScript(ownerName));
				} else {
					sb.append("unknown");
				}
				sb.append("');");
				// When there is more than one identity, the page also names which one is primary.
				if (ownerIDs.size() > 1) {
					sb.append("$('.devicename').text('");
					sb.append(StringEscapeUtils.escapeEcmaScript(primaryEmail));
					sb.append("');");
				}
				mainThreadBrowserExec(sb.toString());
				sb.setLength(0);
				// The export counts as a trial only while every identity is a trial one, so a
				// single licensed identity lifts it. An empty list leaves trial true.
				boolean trial = true;
				for (String aEmail : ownerIDs) {
					if (!Registration.isTrialForUDID(aEmail)) {
						trial = false;
						break;
					}
				}
				if (trial) {
					// Trials lock the date range. A per-device trial asks for a license code;
					// otherwise the remaining activation count is shown, and the activate button
					// is hidden once that count reaches zero or less.
					sb.append("$('#daterange').attr('disabled', true);");
					if (Registration.isPerDeviceTrial()) {
						sb.append("$('#need_code').show();");
					} else {
						sb.append("$('#need_activation').show();");
						long numActivations = Registration.remainingActivations();
						sb.append("$('#num_activations').text('");
						sb.append(Long.toString(numActivations, 10));
						sb.append("');");
						if (numActivations <= 0) {
							sb.append("$('#activate_button').hide();");
						}
					}
					mainThreadBrowserExec(sb.toString());
					// Outside per-device trials, all candidate identities are written to the
					// license log, joined with commas.
					if (!Registration.isPerDeviceTrial() && ownerIDs != null) {
						Registration.licenseLog("potential uuids - "
								+ String.join(", ", ownerIDs));
					}
				}
			}
		});
		licenseLookup.start();
	}

	private void handleSelectedFacebookData(final String selected) {
		// A path from the custom link carries no extra file names, so only sibling-zip discovery
		// can add further parts.
		handleSelectedFacebookData(selected, null);
	}

	/**
	 * 
	 * @param selected
	 *            the user-selected zip or folder
	 * @param multipleSelectedFilename
	 *            if not null, the names of each selected file
	 */
	private void handleSelectedFacebookData(final String selected,
			final String[] multipleSelectedFilename) {
		// Zips are unpacked and searched on a background thread; anything else is treated as a
		// path inside an already extracted export and resolved on the calling thread. Both routes
		// end either by setting _workingFacebookPackage and _exportTarget and loading the
		// conversation page, or by loading an instructions page that explains what was missing.
		if (Main.DEBUG) {
			System.out.println("Selected messages item: " + selected);
		}
		String kind = FilenameUtils.getExtension(selected);
		// getExtension gives an empty string for names without a dot and null only for a null
		// path. A null selection therefore falls to the else branch, which handles it.
		if (kind != null && kind.toLowerCase().equals("zip")) {
			Thread unzipThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Composite browserCheck[] = new Composite[] { myBrowser };
						KOptionPane.WaitingDialog unzippingWaitDialog = new KOptionPane.WaitingDialog(
								"Unzipping Zip File",
								"Unzipping your zip file...");
						mainThreadBrowserExec("showUnzipping();");
						// The set is ordered by path string. It includes any other selected zips
						// plus sibling parts found by their name pattern.
						final TreeSet<String> zipPaths = fuzzyGetMultiZipInputs(selected,
								multipleSelectedFilename);
						// A set of archives with no .json entry at all sends the user to the
						// instructions page with the first path of the sorted set, which need not
						// be the one selected. Nothing is unpacked in that case.
						boolean anyZipHasJSON = false;
						for (String aZipPath : zipPaths) {
							if (UnzipUtility.zipContainsExtension(aZipPath,
									".json")) {
								anyZipHasJSON = true;
								break;
							}
						}
						if (!anyZipHasJSON) {
							inMainThread2(new Runnable() {
								@Override
								public void run() {
									myBrowser
											.setUrl(Util
													.getHTMLResURL("res/dme/download-instructions.html")
													+ "?htmlexport="
													+ URLEncoder
															.encode(zipPaths
																	.first()));
								}
							}, browserCheck);
							unzippingWaitDialog.dispose();
							return;
						}
						// All parts are unpacked into one shared temporary folder, so a multi-part
						// export merges into a single tree.
						Path tempDirWithPrefix = Files
								.createTempDirectory("dme");
						File tempDirFile = tempDirWithPrefix.toFile();
						for (String aZipPath : zipPaths) {
							if (Main.DEBUG) {
								System.out.println("LOOP Starting unzip of "
										+ aZipPath + " to " + tempDirFile);
							}
							try {
								// The folder is only marked for deletion at JVM exit, because
								// later steps read the unpacked files long after this thread ends.
								UnzipUtility.unzip(aZipPath, tempDirFile, true); // Main
																					// unzipping
																					// step!
								FileUtils.forceDeleteOnExit(tempDirFile);
							} catch (ZipException bustedZip) {
								// The first corrupt part stops the whole import: a crash report is
								// posted and the corrupt-zip instructions page is shown.
								unzippingWaitDialog.dispose();
								FileUtils.forceDeleteOnExit(tempDirFile); // delete
																			// any
																			// partial
																			// directory
								Util.postCrashReport(bustedZip, true);
								inMainThread2(new Runnable() {
									@Override
									public void run() {
										myBrowser
												.setUrl(Util
														.getHTMLResURL("res/dme/download-instructions2.html") + "?corruptzip");
									}
								}, browserCheck);
								return;
							}
						}
						FileUtils.forceDeleteOnExit(tempDirFile);
						if (Main.DEBUG) {
							System.out.println("FINISHED unzip of " + selected
									+ " to " + tempDirFile);
						}
						unzippingWaitDialog.dispose();
						// Stores a path derived from the zip's folder under saveLocation, which is
						// where the next file dialog in changing() starts.
						Preferences.setPreferenceItem("saveLocation",
								FilenameUtils.getPath(new File(selected)
										.getParentFile().getAbsolutePath()));
						// Known locations of the messages folder inside different export layouts,
						// tried in this order.
						String messagesSubfolderPossibilities[] = {
								"messages",
								"this_profile's_activity_across_facebook/messages",
								"your_activity_across_facebook/messages",
								"your_facebook_activity/messages" };
						// A candidate counts only if it exists and holds a message_1.json
						// somewhere below it; the first such candidate wins.
						for (String msgSubPossibility : messagesSubfolderPossibilities) {
							_workingFacebookPackage = new File(tempDirFile,
									msgSubPossibility);
							if (_workingFacebookPackage.exists()) {
								if (hasMessageJsonDescendant(_workingFacebookPackage)) {
									if (Main.DEBUG) {
										System.out
												.println("_workingFacebookPackage = "
														+ _workingFacebookPackage);
									}
									break;
								} else {
									if (Main.DEBUG) {
										System.out
												.println(_workingFacebookPackage
														+ " found but has no message_1.json");
									}
								}
							} else {
								if (Main.DEBUG) {
									System.out.println(_workingFacebookPackage
											+ " not found");
								}
							}
							// Only failed candidates reach this line, because a match breaks out
							// of the loop first. After the loop the field is therefore null
							// exactly when no candidate matched.
							_workingFacebookPackage = null;
						}
						if (_workingFacebookPackage == null) {
							if (Main.DEBUG) {
								System.out
										.println("no facebook working package found");
							}
							_workingFacebookPackage = null;
							_exportTarget = null;
							// More than one zip is described by its count, for example the text 3
							// zip files followed by a comma; a single zip is described by its
							// path. URLEncoder uses form encoding with + for spaces, so + is
							// replaced by %20 before the text goes into the query string.
							int numZipFiles = zipPaths.size();
							String whatToCallIt = (numZipFiles > 1) ? (numZipFiles + " zip files,")
									: new File(selected).getAbsolutePath();
							inMainThread2(new Runnable() {
								@Override
								public void run() {
									myBrowser
											.setUrl(Util
													.getHTMLResURL("res/dme/download-instructions.html")
													+ "?profile="
													+ URLEncoder.encode(
															whatToCallIt)
															.replaceAll(
																	"\\+",
																	"%20")
													+ "&errkind=messages");
								}
							}, new Composite[] { myBrowser });
							return;
						}
						if (Main.DEBUG) {
							System.out.println("working package: "
									+ _workingFacebookPackage);
						}
						// PDFs are written beside the selected zip.
						_exportTarget = new File(selected).getParentFile();
						// A null result means no single profile file was found and no participant
						// name could be taken from the conversations either.
						Object testProfileResult = determineConversationSender();
						if (testProfileResult == null) {
							if (Main.DEBUG) {
								System.out
										.println(_workingFacebookPackage
												+ " has messages but zip didn't contain profile data");
							}
							// If conversations are present anyway, the temporary folder is deleted
							// at once and the user is told how many zips were read. If none are
							// present, the code falls through to the conversation page, whose own
							// detection fails and shows the profile instructions.
							Collection<File> messageFiles = FileUtils
									.listFiles(
											_workingFacebookPackage,
											new WildcardFileFilter(
													"message_1.json",
													IOCase.INSENSITIVE),
											TrueFileFilter.INSTANCE);
							if (messageFiles != null
									&& messageFiles.size() > 0) {
								// we found the conversations, but we have
								// no profile info.
								// delete the temp folder to avoid
								// accumulating a lot of temporary data.
								FileUtils.deleteQuietly(tempDirFile);
								// Parts count as unique by file length, so two paths to archives
								// of the same size count once. For sizes 10, 20 and 10 the page
								// gets 3 (2 unique); when all sizes differ, only the count is
								// sent.
								TreeSet<Long> seenZipSizes = new TreeSet<>();
								int totalUniqueZips = 0;
								for (String aPath : zipPaths) {
									File aFile = new File(aPath);
									long aFileSize = aFile.length();
									if (!seenZipSizes
											.contains(aFileSize)) {
										totalUniqueZips++;
										seenZipSizes.add(aFileSize);
									}
								}
								int totalZips = zipPaths.size();
								final String totalZipsInfo;
								if (totalZips == totalUniqueZips) {
									totalZipsInfo = URLEncoder
											.encode((zipPaths.size())
													+ "");
								} else {
									totalZipsInfo = URLEncoder
											.encode(
													(zipPaths.size() + " ("
															+ totalUniqueZips + " unique)"))
											.replaceAll("\\+", "%20");
								}
								inMainThread2(new Runnable() {
									@Override
									public void run() {
										myBrowser
												.setUrl(Util
														.getHTMLResURL("res/dme/download-instructions.html")
														+ "?totalZips="
														+ totalZipsInfo);
									}
								}, new Composite[] { myBrowser });
								return;
							}
						}
						// Everything needed was found, and loading the conversation page triggers
						// populateConversationChoices.
						inMainThread2(new Runnable() {
							@Override
							public void run() {
								myBrowser.setUrl(Util
										.getHTMLResURL("res/dme/convo-select.html"));
							}
						}, new Composite[] { myBrowser });
					} catch (FileNotFoundException fnfe) {
						// A missing zip clears the working folder and reports the path on the
						// not-found instructions page. Any other I/O error ends the thread with a
						// RuntimeException.
						fnfe.printStackTrace();
						_workingFacebookPackage = null;
						inMainThread2(new Runnable() {
							@Override
							public void run() {
								myBrowser
										.setUrl(Util
												.getHTMLResURL("res/dme/download-instructions2.html")
												+ "?notfound="
												+ URLEncoder.encode(selected));
							}
						}, new Composite[] { myBrowser });
					} catch (IOException ioe) {
						ioe.printStackTrace();
						throw new RuntimeException(ioe);
					}
				}
			});
			unzipThread.start();
		} else {
			// A null selection shows the generic download instructions.
			if (selected == null) {
				myBrowser.setUrl(Util
						.getHTMLResURL("res/dme/download-instructions2.html"));
			} else {
				File importFolderFile = new File(selected);
				// Walks into or up from the chosen path to find the messages folder. For example,
				// a message_1.json picked inside messages/inbox/friend_123 resolves three levels
				// up, to messages.
				importFolderFile = fuzzyGetImportFolder(importFolderFile);
				if (importFolderFile == null) {
					_workingFacebookPackage = null;
					myBrowser
							.setUrl(Util
									.getHTMLResURL("res/dme/download-instructions2.html")
									+ "?notfound=" + URLEncoder.encode(selected));
					return;
				}
				Preferences
						.setPreferenceItem("saveLocation",
								FilenameUtils.getPath(importFolderFile
										.getAbsolutePath()));
				_workingFacebookPackage = importFolderFile;
				// PDFs go next to the messages folder, in its parent.
				_exportTarget = _workingFacebookPackage.getParentFile();
				myBrowser.setUrl(Util
						.getHTMLResURL("res/dme/convo-select.html"));
			}
		}
	}

	/**
	 * Counts the elements of each file's top-level messages array without reading them, only to
	 * size the progress bar in exportToPDF; all other keys are skipped.
	 */
	private static int countMessages(File[] convoFiles) throws IOException {
		int total = 0;
		for (File convoFile : convoFiles) {
			try (FileInputStream fis = FileUtils.openInputStream(convoFile);
					JsonReader reader = new JsonReader(new InputStreamReader(fis,
					Charset.forName("UTF-8")))) {
				reader.beginObject();
				while (reader.hasNext()) {
					String rootKey = reader.nextName();
					if ("messages".equals(rootKey)) {
						reader.beginArray();
						while (reader.hasNext()) {
							total++;
							reader.skipValue();
						}
						reader.endArray();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
				reader.close();
				fis.close();
			}
		}
		return total;
	}

	/**
	 * Runs the export on its own thread. It decides the trial status, creates a timestamped output
	 * folder under _exportTarget, then calls exportToPDF once per selected conversation, giving
	 * each an equal slice of the progress bar.
	 */
	private void doExport() {
		Thread exportThread = new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				StringBuilder sb = new StringBuilder(500);
				Map<String,Object> profileInfo = _profileInfo;
				LinkedList<String> ownerIDs = (LinkedList<String>) profileInfo
						.get(IDENTITIES);
				// As in adjustLicenseInfo, a single non-trial identity is enough to export in
				// full.
				boolean isTrial = true;
				for (String aHook : ownerIDs) {
					if (!Registration.isTrialForUDID(aHook)) {
						isTrial = false;
						break;
					}
				}
				LinkedList<String> conversationPaths = _conversationSelection
						.getConversationPaths();
				int totalConvos = conversationPaths.size();
				int i = 0;
				Calendar c = Calendar.getInstance(TimeZone.getDefault());
				// The folder name is the local year, month, day, hour and minute joined by hyphens
				// without zero padding, followed by a fixed suffix. Calendar.MONTH is zero-based,
				// hence the + 1. Exports started within the same minute share one folder.
				String outputFolderName = c.get(Calendar.YEAR) + "-"
						+ (c.get(Calendar.MONTH) + 1) + "-"
						+ c.get(Calendar.DAY_OF_MONTH) + "-"
						+ c.get(Calendar.HOUR_OF_DAY) + "-"
						+ c.get(Calendar.MINUTE) + "-DME-Export";
				File outputFolder = new File(_exportTarget, outputFolderName);
				outputFolder.mkdirs();
				// The export proceeds only if the folder now exists and is writable; otherwise the
				// permissions dialog is shown.
				if (outputFolder.exists()
						&& Files.isWritable(outputFolder.toPath())) {
					c = null;
					outputFolderName = null;
					// Each conversation gets an equal share of 100 percent: with 4 conversations,
					// conversation i covers i*25 to (i+1)*25.
					final double progressPerConvo = 100.0 / totalConvos;
					for (String convoPath : conversationPaths) {
						// The PDF and the attachments folder are named after the conversation
						// folder. For .../inbox/friend_123/message_1.json they become
						// friend_123.pdf and friend_123-attachments.
						String name = FilenameUtils
								.getBaseName(FilenameUtils
										.getPathNoEndSeparator(convoPath));
						File outputFile = new File(outputFolder, name + ".pdf");
						File attachmentsFolder = new File(outputFolder, name
								+ "-attachments");
						sb.append("$('#exportbar').css('width', '"
								+ (progressPerConvo * i) + "%');");
						sb.append("$('#exportinfo').text('Exporting ");
						// The name is HTML-escaped and then ECMAScript-escaped so it can sit
						// inside the single-quoted script string.
						sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils
								.escapeHtml4(name)));
						sb.append("');");
						mainThreadBrowserExec(sb);
						sb.setLength(0);
						try {
							exportToPDF(convoPath, outputFile,
									attachmentsFolder, profileInfo, isTrial,
									progressPerConvo * i,
									progressPerConvo * (i + 1),
									_exportOptions, FacebookMessages.this);
							i++;
						} catch (Exception e) {
							if (Main.DEBUG) {
								e.printStackTrace();
							}
							// One error kind classified by CrashReporter ends the export with the
							// permissions dialog. Every other failure is rethrown and ends the
							// thread, leaving the later conversations unexported.
							CrashReporter.DTErrorKind errorKind = CrashReporter.getErrorKind(e);
							if (errorKind == CrashReporter.DTErrorKind.AVAST) {
								showPermissionsErrorDialog(_exportTarget,
										"res/dme/convo-select.html");
								return;
							} else {
								throw new RuntimeException(e);
							}
						}
					}
					// Shows the output folder and moves the wizard to its final page.
					Util.revealFile(outputFolder);
					inMainThread2(new Runnable() {
						@Override
						public void run() {
							myBrowser.setUrl(Util
									.getHTMLResURL("res/dme/done.html"));
						}
					}, new Composite[] { myBrowser });
				} else {
					if (Main.DEBUG) {
						System.out.println(outputFolder + " exists? "
								+ outputFolder.exists());
						System.out.println(outputFolder.toPath()
								+ " writable? "
								+ Files.isWritable(outputFolder.toPath()));
					}
					showPermissionsErrorDialog(_exportTarget,
							"res/dme/convo-select.html");
				}
			}
		});
		exportThread.start();
	}

	/**
	 * the facebook messages folder being imported.
	 */
	private File _workingFacebookPackage = null;

	/**
	 * the folder in which to export to.
	 */
	private File _exportTarget = null;

	/**
	 * Created on the first visit to the conversation page and reset on each later visit. Its list
	 * of checked paths is what doExport exports.
	 */
	private ConversationSelection _conversationSelection;

	/**
	 * Browser-side function updateExportOption, which collects the customize page's choices.
	 * changing() resets it, and exportToPDF reads the paper size, date range and other flags from
	 * it.
	 */
	private ThirdPartyExportUtil.ExportOptionsSelection _exportOptions = new ThirdPartyExportUtil.ExportOptionsSelection(
			myBrowser, "updateExportOption");

	/**
	 * Registers the addRemoveConversation browser function once and clears any previous picks. It
	 * then detects the owner and lists the conversations on a background thread.
	 */
	private void populateConversationChoices() {
		if (_conversationSelection == null) {
			_conversationSelection = new ConversationSelection(myBrowser,
					"addRemoveConversation");
		}
		_conversationSelection.reset();
		if (Main.DEBUG) {
			System.out.println("populate" + _workingFacebookPackage);
		}
		Thread populateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				System.out.println("determine sender from package"
						+ _workingFacebookPackage);
				// Owner detection needs _workingFacebookPackage. A null result sends the user to
				// the profile instructions, naming the package's parent folder, and clears the
				// working state.
				FacebookMessages.this._profileInfo = determineConversationSender();
				if (_profileInfo == null) {
					inMainThread2(new Runnable() {
						@Override
						public void run() {
							String profileLoc;
							if (_workingFacebookPackage == null
									|| _workingFacebookPackage.getParentFile() == null) {
								profileLoc = null;
							} else {
								profileLoc = URLEncoder
										.encode(_workingFacebookPackage
												.getParentFile()
												.getAbsolutePath());
							}
							myBrowser
									.setUrl(Util
											.getHTMLResURL("res/dme/download-instructions.html")
											+ "?profile="
											+ profileLoc);
						}
					}, new Composite[] { myBrowser });
					_workingFacebookPackage = null;
					_exportTarget = null;
					return;
				}
				// Each conversation folder has a message_1.json, so matching that name alone,
				// case-insensitively and in all subfolders, yields one file per conversation.
				Collection<File> allConvoFiles;
				try {
					allConvoFiles = FileUtils.listFiles(
							_workingFacebookPackage, new WildcardFileFilter(
									"message_1.json", IOCase.INSENSITIVE),
							TrueFileFilter.INSTANCE);
				} catch (IllegalArgumentException notADirectory) {
					boolean exists = _workingFacebookPackage == null ? false
							: _workingFacebookPackage.exists();
					throw new RuntimeException("fb package not a directory "
							+ _workingFacebookPackage + " exists? " + exists,
							notADirectory);
				}
				ArrayList<FBJSONConversation> allConvos = new ArrayList<FBJSONConversation>(
						allConvoFiles.size());
				// Each constructor reads every part file of its conversation to collect the title,
				// count and date span, so this loop reads the whole export once.
				for (File f : allConvoFiles) {
					FBJSONConversation convo;
					convo = new FBJSONConversation(f);
					allConvos.add(convo);
				}
				// Newest conversation first: compare returns 1 when o1's latest message is older,
				// so latest times 5 and 9 put o2 first. Conversations without timestamps keep
				// Long.MIN_VALUE and sort last.
				Collections.sort(allConvos,
						new Comparator<FBJSONConversation>() {
							@Override
							public int compare(FBJSONConversation o1,
									FBJSONConversation o2) {
								long m1 = o1.getLatestMessageMillis();
								long m2 = o2.getLatestMessageMillis();
								if (m1 == m2)
									return 0;
								return m1 < m2 ? 1 : -1;
							}

							@Override
							public boolean equals(Object o) {
								return getClass().equals(o.getClass());
							}
						});
				StringBuilder sb = new StringBuilder();
				// Sends one addConversation call per conversation with the title, date range,
				// message count as a bare number, folder name and file path. Text arguments are
				// ECMAScript-escaped for the single-quoted literals.
				for (int i = 0; i < allConvos.size(); i++) {
					FBJSONConversation convo = allConvos.get(i);
					sb.append("addConversation('");
					sb.append(StringEscapeUtils.escapeEcmaScript(convo.getTitle()));
					sb.append("','");
					sb.append(StringEscapeUtils.escapeEcmaScript(convo.getConvoRange()));
					sb.append("',"+convo.getTotalMessages()); //$NON-NLS-1$
					sb.append(",'");
					sb.append(StringEscapeUtils.escapeEcmaScript(convo.getIdentifier()));
					sb.append("','");
					sb.append(StringEscapeUtils.escapeEcmaScript(convo.getPath()));
					sb.append("');");
					mainThreadBrowserExec(sb);
					sb.setLength(0);
				}
				// The loading note is hidden and Next is enabled only after every conversation has
				// been sent.
				mainThreadBrowserExec("$('#loading_note').hide();");
				mainThreadBrowserExec("$('#next_button').removeClass('disabled');");
			}
		});
		populateThread.start();
	}

	/**
	 * summary of a conversation that can be offered for export.
	 */
	static interface SocialExportConversation {

		/**
		 * The latest message time drives the newest-first order of the conversation list; the
		 * other getters fill the addConversation call.
		 */
		long getLatestMessageMillis();

		String getTitle();

		String getConvoRange();

		long getTotalMessages();

		String getIdentifier();

		String getPath();

		boolean getHasOutgoing();
	}

	/**
	 * Summary of one conversation folder. The constructor scans every message_*.json part in the
	 * folder of the given file, counting messages and tracking the earliest and latest
	 * timestamp_ms. The title comes from the last part that has one.
	 */
	static class FBJSONConversation implements SocialExportConversation {
		private String _title="Unknown";

		private LinkedList<File> _files;

		/**
		 * The extremes serve as sentinels so the first timestamp seen replaces both; without any
		 * timestamp they stay unchanged.
		 */
		private long earliestMillis = Long.MAX_VALUE;

		private long latestMillis = Long.MIN_VALUE;
		
		private long totalMessages = 0;

		protected FBJSONConversation(File aFile) {
			try {
				if (!aFile.exists()) {
					throw new RuntimeException(aFile + " was deleted!");
				}
				if (Main.DEBUG) {
					try {
						FileInputStream fis = FileUtils.openInputStream(aFile);
						InputStreamReader reader = new InputStreamReader(fis,
								Charset.forName("UTF-8"));
						char[] start = new char[20];
						reader.read(start, 0, 20);
						IOUtils.closeQuietly(fis);
						IOUtils.closeQuietly(reader);
					} catch (Throwable t) {
						if (Main.DEBUG) {
							t.printStackTrace();
						}
					}
				}
				_files = new LinkedList<File>();
				// Part files are matched case-insensitively, also in subfolders. listFiles gives
				// no particular order, so _files keeps the order in which they were read.
				Collection<File> thisConvoFiles = FileUtils.listFiles(
						aFile.getParentFile(), new WildcardFileFilter(
								"message_*.json", IOCase.INSENSITIVE),
						TrueFileFilter.INSTANCE);
				for (File convoFile : thisConvoFiles) {
					FileInputStream fis = FileUtils.openInputStream(convoFile);
					JsonReader reader = new JsonReader(new InputStreamReader(
							fis, Charset.forName("UTF-8")));
					// A part that is malformed at its very first token is closed and left out of
					// _files. Errors later in a file propagate and fail the whole constructor as a
					// RuntimeException.
					try {
						reader.beginObject();
					} catch (MalformedJsonException brokenJSON) {
						try {
							reader.close();
							fis.close();
						} catch (Throwable e) {
							continue;
						}
						continue;
					}
					while (reader.hasNext()) {
						String key = reader.nextName();
						if ("title".equals(key)) {
							// Each part can carry a title; the last one read overwrites earlier
							// ones. Like other export text, it goes through decodeFromUtf8.
							_title = ThirdPartyExportUtil.decodeFromUtf8(reader.nextString());
						} else if ("messages".equals(key)) {
							reader.beginArray();
							while (reader.hasNext()) {
								totalMessages++;
								reader.beginObject();
								while (reader.hasNext()) {
									String messageKey = reader.nextName();
									if ("timestamp_ms".equals(messageKey)) {
										long millis = reader.nextLong();
										if (millis < earliestMillis) {
											earliestMillis = millis;
										}
										if (millis > latestMillis) {
											latestMillis = millis;
										}
									} else {
										reader.skipValue();
									}
								}
								reader.endObject();
							}
							reader.endArray();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					reader.close();
					fis.close();
					_files.add(convoFile);
				}
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}

		@Override
		public String getTitle() {
			return _title;
		}

		public LinkedList<File> getFiles() {
			return _files;
		}

		@Override
		public String getIdentifier() {
			// The identifier is the name of the folder holding the first part read, for example
			// friend_123.
			return getFiles().getFirst().getParentFile().getName();
		}

		@Override
		public String getPath() {
			// Path of the first part read. exportToPDF and the attachment helpers use only its
			// folder, so any part would serve.
			return getFiles().getFirst().getAbsolutePath();
		}

		@Override
		public String getConvoRange() {
			// Short date-only forms of the earliest and latest timestamps, joined by a spaced
			// hyphen.
			DateFormat formatter = Util.getDateFormatDateOnlyShort();
			return formatter.format(new Date(earliestMillis))
					+ " - "
					+ formatter.format(new Date(
							latestMillis));
		}

		@Override
		public long getLatestMessageMillis() {
			return latestMillis;
		}

		@Override
		public long getTotalMessages() {
			return totalMessages;
		}

		@Override
		public String toString() {
			return getTitle() + ": " + getConvoRange();
		}
		
		@Override
		public boolean getHasOutgoing() {
			throw new RuntimeException("Implement me");
		}
	}

	/**
	 * Browser callback tracking which conversations are selected for export.
	 */
	public static class ConversationSelection extends BrowserFunction {

		/**
		 * Checked conversation paths, in the order they were checked. getConversationPaths hands
		 * out this live list, not a copy.
		 */
		public LinkedList<String> conversationFiles = new LinkedList<String>();

		public ConversationSelection(Browser browser, String name) {
			super(browser, name);
		}

		public void reset() {
			conversationFiles.clear();
		}

		/** {@inheritDoc} */
		@Override
		public Object function(Object[] arguments) {
			// Called from page script as addRemoveConversation(path, enabled). true appends the
			// path and false removes its first occurrence; a null in either argument is ignored.
			// The script always gets null back.
			String path = (String) arguments[0];
			Boolean enabled = (Boolean) arguments[1];
			if (path == null || enabled == null) {
				return null;
			}
			if (enabled) {
				conversationFiles.add(path);
			} else {
				conversationFiles.remove(path);
			}
			return null;
		}

		/**
		 * 
		 * @return the selected conversation paths
		 */
		public LinkedList<String> getConversationPaths() {
			return conversationFiles;
		}
	}

	/**
	 * Keys into the profile map shared by _profileInfo and exportToPDF.
	 */
	public static final String FULL_NAME = "full_name";

	public static final String EMAILS = "emails";

	/**
	 * Key of the list of registration identifiers; its string value is used as it stands.
	 */
	public static final String IDENTITIES = "IDENTITIY";

	/**
	 * 
	 * @return null if unable to determine conversation sender.
	 */
	private Map<String, Object> determineConversationSender() {
		// Builds the owner profile map. It looks for exactly one profile file by name below the
		// export root; with none, or with more than one, it falls back to the most frequent
		// participant name. A parsed profile without any name throws, and IOExceptions are
		// rethrown as RuntimeException.
		try {
			Map<String, Object> retVal = new TreeMap<String, Object>();
			String profileFolder = "profile_information";
			String[] profileFilePossibilities = { "profile_information.json" ,
					"page_profile_information.json",
					"your_child's_profile.json"} ;
			// The search starts one level above the messages folder, or two levels above when that
			// parent is one of the activity wrapper folders, so profile files beside the messages
			// tree are found.
			File rootToSearchFrom = _workingFacebookPackage;
			File parentFile = _workingFacebookPackage.getParentFile();
			if (parentFile != null && parentFile.exists()) {
				rootToSearchFrom = parentFile;
				if (parentFile.getName().equals("your_activity_across_facebook")
						|| parentFile.getName().equals("this_profile's_activity_across_facebook")
						|| parentFile.getName().equals("your_facebook_activity")) {
					File parentParentFile = parentFile.getParentFile();
					if (parentParentFile != null && parentFile.exists()) {
						rootToSearchFrom = parentParentFile;
					}
				}
			}
			// Names are matched case-sensitively, in all subfolders.
			Collection<File> profileFiles = FileUtils.listFiles(
					rootToSearchFrom,
					new NameFileFilter(profileFilePossibilities,IOCase.SENSITIVE),
					TrueFileFilter.INSTANCE);
			File profileFile = null;
			if (profileFiles.size() > 0) {
				// Several candidates are reported as a crash and then treated like none, falling
				// back to participant names.
				if (profileFiles.size() > 1) {
					Util.postCrashReport(
							new Throwable("multiple profileFiles: "
									+ profileFiles.toString()), true);
					profileFile =  null;
				}
				else {
					profileFile = profileFiles.iterator().next();
				}
			}
			if (profileFile == null || !profileFile.exists()) {
				if (Main.DEBUG) {
					System.out.println("no profile found");
				}
				// The fallback profile has the full name from conversation participants, no
				// emails, and one identity made from the name with spaces removed and in lower
				// case, so Full Name becomes fullname. Null is returned only when no participant
				// was found either.
				String myDisplayName = extractDisplayNameFromConversationFiles();
				if (myDisplayName != null) {
					String actualName = ThirdPartyExportUtil.decodeFromUtf8(myDisplayName);
					retVal.put(FULL_NAME, actualName);
					retVal.put(EMAILS, new LinkedList<String>());
					LinkedList<String> registrationIDs = new LinkedList<String>();
					actualName = actualName.replace(" ", "").toLowerCase();
					registrationIDs.add(actualName);
					retVal.put(IDENTITIES, registrationIDs);
					return retVal;
				}
				return null;
			}
			if (Main.DEBUG) {
				System.out.println(profileFile + " is of size "
						+ profileFile.length());
			}
			FileInputStream fis = FileUtils.openInputStream(profileFile);
			JsonReader reader = new JsonReader(new InputStreamReader(fis,
					Charset.forName("UTF-8")));
			String registrationTimestamp = null;
			String profileURL = null;
			LinkedList<String> emails = new LinkedList<>();
			retVal.put(EMAILS, emails);
			String displayNameAsUUID = null;
			StringBuilder profileKeys = new StringBuilder();
			// Streams the profile JSON, reading only the four profile container keys and skipping
			// everything else. Top-level keys are collected for the error message further down.
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				profileKeys.append(key);
				profileKeys.append(", ");
				if ("profile".equals(key) || "profile_v2".equals(key) || "messenger_kids_profile_v2".equals(key) || "page_profile_v2".equals(key)) {
					reader.beginObject();
					while (reader.hasNext()) {
						String profileKey = reader.nextName();
						// The name may be a plain string or an object holding full_name. Only the
						// object form also yields the name-derived identity.
						if ("name".equals(profileKey) || "title".equals (profileKey)) {
							JsonToken nameKind = reader.peek();
							if (nameKind == JsonToken.STRING) {
								String rawString = reader.nextString();
								String actualName = ThirdPartyExportUtil.decodeFromUtf8(rawString);
								if (Main.DEBUG) {
									System.out.println("FULL_NAME (raw mk): "
											+ Hex.encodeHexString(rawString
													.getBytes()));
									System.out.println("FULL_NAME (decoded mk): "
											+ Hex.encodeHexString(actualName
													.getBytes()));
								}
								retVal.put(FULL_NAME, actualName);
							} else {
								reader.beginObject();
								while (reader.hasNext()) {
									String nameKey = reader.nextName();
									if ("full_name".equals(nameKey)) {
										String rawString = reader.nextString();
										String actualName = ThirdPartyExportUtil.decodeFromUtf8(rawString);
										if (Main.DEBUG) {
											System.out
													.println("FULL_NAME (raw): "
															+ Hex.encodeHexString(rawString
																	.getBytes()));
											System.out
													.println("FULL_NAME (decoded): "
															+ Hex.encodeHexString(actualName
																	.getBytes()));
										}
										retVal.put(FULL_NAME, actualName);
										displayNameAsUUID= actualName.replace(" ", "").toLowerCase();
									} else {
										reader.skipValue();
									}
								}
								reader.endObject();
							}
						} else if ("emails".equals(profileKey)) {
							reader.beginObject();
							while (reader.hasNext()) {
								String emailsKey = reader.nextName();
								// Current and previous emails go into the same list, in file
								// order.
								if ("emails".equals(emailsKey) || "previous_emails".equals(emailsKey)) {
									reader.beginArray();
									while (reader.hasNext()) {
										String rawString = reader.nextString();
										String actualEmail = ThirdPartyExportUtil.decodeFromUtf8(rawString);
										emails.add(actualEmail);
										if (Main.DEBUG) {
											System.out
													.println("email (raw): "
															+ Hex.encodeHexString(rawString
																	.getBytes()));
											System.out
													.println("email (decoded): "
															+ Hex.encodeHexString(actualEmail
																	.getBytes()));
										}
									}
									reader.endArray();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if ("registration_timestamp".equals(profileKey) || "creation_date".equals(profileKey)) {
							// The registration or creation time is kept as a decimal string
							// identity.
							registrationTimestamp = ""+ reader.nextLong();
						} else if ("profile_uri".equals(profileKey)) {
							// Only the part after the last slash is kept, so a URI ending in
							// /some.user gives some.user. When the slash is at index 0 or at the
							// very end, the whole value is kept.
							profileURL = reader.nextString();
							// strip to end
							int lastSlash = profileURL.lastIndexOf("/");
							if (lastSlash > 0 && lastSlash < (profileURL.length()-1)) {
								profileURL = profileURL.substring(lastSlash+1);
								if (Main.DEBUG) {
									System.out.println("profileURL (raw): "
											+ Hex.encodeHexString(profileURL.getBytes()));
									try {
										String actualURL = ThirdPartyExportUtil.decodeFromUtf8(profileURL);
										System.out.println("profileURL (decoded not used): "
												 + Hex.encodeHexString(actualURL.getBytes()));
									} catch (Throwable t) {
										t.printStackTrace();
									}
								}
							}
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
			
			// The identity order is fixed: emails first, then the URI tail, the timestamp and the
			// name-derived id. Callers treat the first entry as primary.
			LinkedList<String> registrationIDs = new LinkedList<>();
			registrationIDs.addAll(emails);
			if (profileURL != null) {
				registrationIDs.add(profileURL);
			}
			if (registrationTimestamp != null) {
				registrationIDs.add(registrationTimestamp);
			}
			if (displayNameAsUUID != null) {
				registrationIDs.add(displayNameAsUUID);
			}
			retVal.put(IDENTITIES, registrationIDs);
			if (Main.DEBUG) {
				for (Map.Entry<String, Object> entry : retVal.entrySet()) {
					System.out.println("WHO AM I: (" + entry.getKey() + ") "
							+ entry.getValue());
				}
			}
			// Even a profile file that was found must name the owner; the collected top-level keys
			// let the error show which layout was met.
			if (!retVal.containsKey(FULL_NAME)) {
				throw new RuntimeException("Cannot determine conversation sender from "+
						profileKeys);
			}
			return retVal;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Converts one conversation to a PDF by writing an intermediate XML document into a temporary
	 * file and handing it to Splitter.turnXSLtoPDF. Part files are read newest-first, messages
	 * pass through processMessage or processCall, and the progress bar moves from progressStart to
	 * progressEnd.
	 */
	public static void exportToPDF(String convoPath, File outputFile,
			File attachmentsFolder, Map<String,Object> profileInfo, boolean isTrial,
			double progressStart, double progressEnd,
			ThirdPartyExportUtil.ExportOptionsSelection exportOptions,
			BrowserUI uiCallback) throws Exception {
		File oneConvoFile = new File(convoPath);
		// The file is deleted explicitly at the end; deleteOnExit covers runs that fail before
		// that point.
		File outXMLFile = File.createTempFile("delete_me", ".xml");
		outXMLFile.deleteOnExit();
		Writer xmlWriter = Splitter.getUTF8Writer(outXMLFile);
		xmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlWriter.write("<dtm>");
		// Header elements are written before any message and carry the layout options chosen on
		// the customize page.
		Splitter.PDFPaperSize currentSize = exportOptions.getPDFPaperSize();
		currentSize.writeXMLForPaperSize(xmlWriter);
		if (exportOptions.getShouldExportTwoColumns()) {
			xmlWriter.write("<twocol/>");
		}
		if (exportOptions.getShouldSkipDatetimeRepeat()) {
			xmlWriter.write("<skipDatetimeRepeat/>");
		}
		xmlWriter.write("<pagenums/>");
		xmlWriter.write("<msgfontsize>");
		xmlWriter.write("8"+"pt");
		xmlWriter.write("</msgfontsize>");
		xmlWriter.write("<prog>Decipher Messenger Export</prog>");
		if (exportOptions.getShouldExportInkSave()) {
			xmlWriter.write("<colorsave/>");
		}
		// Without a date range the bounds are the long extremes, so every timestamp passes the
		// inclusive check in processMessage and processCall.
		long dateStartMillis = Long.MIN_VALUE;
		long dateEndMillis = Long.MAX_VALUE;
		DateFormat formatter = Util.getDateFormatDateTimeShort();
		if (exportOptions.getShouldUseDateRange()) {
			dateStartMillis = exportOptions.getDateStartMillis();
			dateEndMillis = exportOptions.getDateEndMillis();
			if (Main.DEBUG) {
				System.out.println("Date range selected: " + dateStartMillis + " - " + dateEndMillis);
			}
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
		if (isTrial) {
			xmlWriter.write("<isTrial></isTrial>");
		}
		String convoOwnerName = profileInfo.get(FULL_NAME).toString();
		boolean doingCallHistory = exportOptions.getShouldExportOnlyCalls();
		if (Main.DEBUG) {
			System.out.println("Exporting call history? " + doingCallHistory);
		}
		File parentFile = oneConvoFile.getParentFile();
		File [] thisConvoFiles;
		// Collects all message_*.json parts of the conversation folder, including subfolders. A
		// missing folder gives an empty array and an almost empty document.
		if (parentFile.isDirectory())  {
			thisConvoFiles = FileUtils.listFiles(parentFile ,
					new WildcardFileFilter("message_*.json", IOCase.INSENSITIVE),
					TrueFileFilter.INSTANCE).toArray(new File[0]);
		} else {
			thisConvoFiles = new File[0];
		}
		// reverse chronological order.
		Arrays.sort(thisConvoFiles, new Comparator<File> () {
			// Reads only until the first timestamp_ms found in the messages array and returns -1
			// when there is none. The reader is closed without finishing the document.
			private long getADateFromFile(File aFile) {
				try {
					if (Main.DEBUG) {
						System.out.print("Date of first message in "+aFile.getName());
					}
					FileInputStream fis = FileUtils.openInputStream(aFile);
					JsonReader reader = new JsonReader(new InputStreamReader(
							fis, Charset.forName("UTF-8")));
					long retVal = -1;
					reader.beginObject();
					while (retVal < 0 && reader.hasNext()) {
						String rootKey = reader.nextName();
						if ("messages".equals(rootKey)) {
							reader.beginArray();
							while (reader.hasNext()) {
								reader.beginObject();
								while (reader.hasNext()) {
									String messageRootKey = reader.nextName();
									if ("timestamp_ms".equals(messageRootKey)) {
										retVal = reader.nextLong();
										break;
									} else {
										reader.skipValue();
									}
								}
								if (retVal > 0) {
									break;
								}
								reader.endObject();
							}
							if (retVal > 0) {
								break;
							}
							reader.endArray();
						} else {
							reader.skipValue();
						}
					}
					reader.close();
					fis.close();
					if (Main.DEBUG) {
						System.out.println(": "+ retVal);
					}
					return retVal;
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			}
			
			// Sorts descending by that date, so a part starting at 200 goes before one starting at
			// 100. Each comparison reopens both files.
			@Override
			public int compare(File f1, File f2) {
				long date1 = getADateFromFile (f1);
				long date2 = getADateFromFile(f2);
				if (date1 < date2) {
					return 1;
				}
				if (date1 > date2) {
					return -1;
				}
				return 0;
			}
		});
		if (Main.DEBUG) {
			System.out.print("Sorted file order is: ");
			for (int i=0; i < thisConvoFiles.length;i++) {
				File convoFile = thisConvoFiles[i];
				System.out.print(convoFile.getName()+", ");
			}
			System.out.println("");
		}
		// Progress advances once per 10 messages. With start 25, end 50 and 200 messages there are
		// 20 blocks of 1.25 percent each, so after message 10 the bar reads 26.25.
		int PROGRESS_BLOCK = 10;
		int messagesCountForProgress = countMessages(thisConvoFiles);
		int numberBlocksTotal = messagesCountForProgress / PROGRESS_BLOCK;
		double progressPerBlock = (progressEnd - progressStart) / numberBlocksTotal;
		int progressMessageCount = 0;
		int progressBlocks = 0;
		for (int i=0; i < thisConvoFiles.length;i++) {
			File convoFile = thisConvoFiles[i];
			if (Main.DEBUG) {
				System.out.println("convoFile: "+convoFile.getName());
			}
			FileInputStream fis = FileUtils.openInputStream(convoFile);
			JsonReader reader = new JsonReader(new InputStreamReader(
					fis, Charset.forName("UTF-8")));
			reader.beginObject();
			boolean hasProcessedTitle = false;
			while (reader.hasNext()) {
				String rootKey = reader.nextName();
				if ("participants".equals(rootKey)) {
					reader.skipValue();
				} else if ("title".equals(rootKey)) {
					if (!hasProcessedTitle) {
						if (Main.DEBUG) {
							System.out.println("processTitle in file "+i);
						}
						processTitle(reader, xmlWriter, profileInfo, convoFile);
					}
					else {
						if (Main.DEBUG) {
							System.out.println("Already processed title");
						}
						reader.skipValue();
					}
				} else if ("messages".equals(rootKey)) {
					// The wrapper opens with the first part's messages and closes after the last
					// part's, so all parts share one dmecalls or monthsplit sequence.
					if (i == 0) {
						if (doingCallHistory) {
							xmlWriter.write("<dmecalls>");
						} else {
							xmlWriter.write("<monthsplit>");
						}
					}
					// Clears the static duplicate-detection state so that a message is never
					// compared with one from another part or an earlier conversation.
					prevText = null;
					currDate = -1;
					prevDate = -1;
					reader.beginArray();
					while (reader.hasNext()) {
						// Trial exports keep only the first three used messages in processing
						// order. The rest are skipped unread and do not move the progress bar.
						if (isTrial) {
							if (totalMessages >= 3) {
								reader.skipValue();
								continue;
							}
						}
						boolean messageWasUsed = false;
						if (doingCallHistory) {
							messageWasUsed = processCall(reader, xmlWriter,
									convoOwnerName, dateStartMillis, dateEndMillis, formatter);
							if (messageWasUsed) {
								totalMessages++;
							}
						} else {
							messageWasUsed = processMessage(reader, xmlWriter,
									convoOwnerName, dateStartMillis, dateEndMillis, formatter, convoPath, totalAttachments, attachmentsFolder, exportOptions, uiCallback);
							if (messageWasUsed) {
								totalMessages++;
								// Every 400th kept message closes the current monthsplit and opens
								// a new one, for example after messages 400 and 800.
								if (totalMessages % 400 == 0) {
									if (Main.DEBUG) {
										System.out.println("/monthsplit monthsplit");
									}
									xmlWriter.write("</monthsplit>");
									xmlWriter.write("<monthsplit>");
								}
							}
						}
						progressMessageCount++;
						if ((progressMessageCount % PROGRESS_BLOCK) == 0) {
							progressBlocks++;
							double progress = progressStart + (progressPerBlock * progressBlocks);
							uiCallback.mainThreadBrowserExec("$('#exportbar').css('width', '"
									+ progress + "%');");
						}
					}
					reader.endArray();
					if (Main.DEBUG) {
						System.out.println("totalMessages: "+totalMessages);
					}
					if (i == thisConvoFiles.length -1 ) {
						// The trial note ends the last part, but only in message exports.
						if (isTrial) {
							if (!doingCallHistory) {
								xmlWriter.write("<message><dcevent>");
								xmlWriter.write(Util.quoteXMLText("The trial version of Decipher Messenger Export only shows the most recent three messages of your conversion. Please register your license code to export all of the messages in chronological order."));
								xmlWriter.write("</dcevent></message>");
							}
						}
						// A call export with no kept call gets a placeholder entry.
						if (doingCallHistory) {
							if (totalMessages == 0) {
								xmlWriter.write("<dmecall><log>No messages.</log></dmecall>");
							}
							xmlWriter.write("</dmecalls>");
						} else {
							if (Main.DEBUG) {
								System.out.println("/monthsplit");
							}
							xmlWriter.write("</monthsplit>");
						}
					}
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
			fis.close();
		}
		// Guarantees at least one monthsplit element when no message was kept.
		if (totalMessages == 0 && !doingCallHistory) {
			xmlWriter.write("<monthsplit>");
			xmlWriter.write("</monthsplit>");
		}
		// Totals follow the content. totalimg counts stickers, photos, gifs and videos, but not
		// audio or other files.
		xmlWriter.write("<totalmsg>");
		xmlWriter.write(Util.quoteXMLText(""+totalMessages));
		xmlWriter.write("</totalmsg>");
		xmlWriter.write("<totalimg>");
		xmlWriter.write(Util.quoteXMLText(""+totalAttachments.longValue()));
		xmlWriter.write("</totalimg>");
		xmlWriter.write("</dtm>");
		xmlWriter.close();
		uiCallback.mainThreadBrowserExec("$('#oginfo').text('Creating PDF...');");
		// The XML file is complete and closed at this point, and turnXSLtoPDF renders it into the
		// requested output file.
		Splitter.turnXSLtoPDF(outXMLFile, outputFile);
		if (Main.DEBUG) {
			System.out.println("END " + outXMLFile + " --> " + outputFile);
		}
		outXMLFile.delete();
	}

	private String stringJoin(String separatorString, Iterable iterable) {
		StringBuilder sb = new StringBuilder();
		String separator = "";
		for (Object object : iterable) {
			sb.append(separator);
			sb.append(object.toString());
			separator = separatorString;
		}
		return sb.toString();
	}

	/**
	 * Static duplicate-detection state shared by every processMessage call: the text and timestamp
	 * of the last message with content, and the timestamp of the message being read. exportToPDF
	 * resets them for each messages array.
	 */
	private static String prevText = null;

	private static long prevDate;

	private static long currDate = -1;

	/**
	 * Keys already logged as unhandled, so each is printed only once per run in debug mode.
	 */
	private static final Set<String> _loggedUnhandledTypes = new TreeSet<>();

	/**
	 * Folder name of the sticker files. It shrinks sticker thumbnails and serves as the fallback
	 * anchor in getFBAttachmentURL.
	 */
	private static final String stickers_used = "stickers_used";

	/**
	 * Marker in attachment URIs that getCorrectedLocalURL tries to map to a local file. URIs that
	 * still hold it afterwards are reported as missing attachments.
	 */
	private static final String INTERNCACHE = "interncache";

	/**
	 * Converts one message object. Header parts (direction, sender, time, reactions, unsent flag)
	 * collect in sb, while each content block (text, link, photo, video, file) is kept separately
	 * in multiContents. Returns whether the message passed the date, duplicate and reaction
	 * filters.
	 */
	private static boolean processMessage(JsonReader reader, Writer xmlWriter, String convoOwner,
			  long dateStartMillis, long dateEndMillis, DateFormat formatter, String convoPath, MutableInt totalAttachments,
			  File attachmentsFolder, ThirdPartyExportUtil.ExportOptionsSelection exportOptions,
			  BrowserUI uiCallback)
			throws IOException {
		reader.beginObject();
		@SuppressWarnings("unused")
		Set <String> attachmentNamesToSkip = new TreeSet<>();
		@SuppressWarnings("unused")
		Set <String> exceptionNamesToSkip = new TreeSet<>();
		boolean shouldUseThisMessage = true;
		boolean shouldShowReactionMessages = exportOptions.getShouldShowReactionMessages();
		StringBuilder sb = new StringBuilder(2000);
		StringBuilder maybeTextContents = null;
		// capture all message content as a write. write out with sb at the end of function if shouldUseThisMessage
		LinkedList<StringBuilder> multiContents = new LinkedList<>();
		sb.append("<message>");
		while (reader.hasNext()) {
			// Once the message is rejected, the remaining keys are skipped without being parsed.
			if (!shouldUseThisMessage) {
				reader.skipValue();
				continue;
			}
			String rootKey = reader.nextName();
			if ("sender_name".equals(rootKey)) {
				String sender = ThirdPartyExportUtil.decodeFromUtf8 (reader.nextString());
				// A message is outgoing only when the decoded sender equals the owner's full name
				// exactly.
				if (sender != null && sender.equals(convoOwner)) {
					sb.append("<outgoing/>");
				} else {
					sb.append("<incoming/>");
				}
				sb.append("<msglabel>");
				sb.append("<senderlabel>");
				sb.append(Util.quoteXMLText(sender));
				sb.append("</senderlabel>");
				sb.append("</msglabel>");
			} else if ("timestamp_ms".equals(rootKey)) {
				long milliseconds = reader.nextLong();
				currDate = milliseconds;
				// The range is inclusive; a timestamp outside it rejects the whole message.
				if (milliseconds >= dateStartMillis && milliseconds <= dateEndMillis) {
					String datetimeFormatted = Util.quoteXMLText(formatter
							.format(new Date(milliseconds)));
					sb.append("<datetime>");
					sb.append(datetimeFormatted);
					sb.append("</datetime>");
					sb.append("<rawdate>");
					sb.append(milliseconds + "");
					sb.append("</rawdate>");
				} else {
					shouldUseThisMessage = false;
					continue;
				}
			} else if ("content".equals(rootKey)) {
				String content = ThirdPartyExportUtil.decodeFromUtf8(reader.nextString());
				// Empty content adds nothing. Emoji replacement runs before XML quoting, so
				// patterns containing <, such as <3, still match.
				if (content != null && content.length() != 0) {
					if (maybeTextContents == null) {
						maybeTextContents = new StringBuilder(1000);
						multiContents.add(maybeTextContents);
						maybeTextContents.append("<contents>");
					}
					maybeTextContents.append("<msgtxt>");
					content = replaceASCIIEmoji(content);
					String messageText = Util.quoteXMLText(content);
					maybeTextContents.append(messageText);
					// The same timestamp and the same quoted text as the previous message with
					// content mark a repeated entry, which is dropped. This relies on timestamp_ms
					// coming before content in the object; otherwise currDate still holds the
					// previous message's time.
					if (currDate == prevDate) {
						if (prevText != null && messageText.equals(prevText)) {
							if (Main.DEBUG) {
								System.out.println("Double message in source detected!");
							}
							shouldUseThisMessage = false;
						}
					}
					// When reaction messages are hidden, text of the form Reacted ... to your
					// message, including the trailing space, is dropped.
					if (!shouldShowReactionMessages && messageText != null && 
							messageText.startsWith("Reacted ") &&
							messageText.endsWith(" to your message "))  {
						if (Main.DEBUG) {
								System.out.println("Reaction message removed");
						}
						shouldUseThisMessage = false;
					}
					prevText = messageText;
					prevDate = currDate;
					maybeTextContents.append("</msgtxt>");
				}
			} else if ("share".equals(rootKey)) {
				// A share may hold a link, the original post owner and share text; a contents
				// block is opened if any of them is present.
				reader.beginObject();
				String url = null;
				String contentOwner = null;
				String shareText = null;
				while (reader.hasNext()) {
					String shareKey = reader.nextName();
					if ("link".equals(shareKey)) {
						url = ThirdPartyExportUtil.decodeFromUtf8(reader.nextString());
					} else if ("original_content_owner".equals(shareKey)) {
						contentOwner = ThirdPartyExportUtil.decodeFromUtf8(reader.nextString());
					} else if ("share_text".equals(shareKey)) {
						shareText = ThirdPartyExportUtil.decodeFromUtf8(reader.nextString());
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
				if (url != null || contentOwner != null || shareText != null) {
					if (maybeTextContents == null) {
						maybeTextContents = new StringBuilder(1000);
						multiContents.add(maybeTextContents);
						maybeTextContents.append("<contents>");
					}
				}
				if (url != null) {
					if (exportOptions.getShouldGetOGImages()) {
						uiCallback.mainThreadBrowserExec("$('#oginfo').text('Downloading preview picture for " + StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(url))+"');");
					}
					boolean needsOG = true;
					boolean insertedImage = false;
					// instagram media lookup is disabled
					boolean tryInstaMedia = false;
					// Preview images are fetched through processOGTags only for ordinary links;
					// Instagram post and story links never go through it here.
					if (exportOptions.getShouldGetOGImages()) {
						if (url.startsWith("https://www.instagram.com/p/")) {
							if (tryInstaMedia) {
								String urlFixedUp;
								urlFixedUp = ThirdPartyExportUtil.getIGMediaURL(url);
								if (urlFixedUp != null) {
									maybeTextContents.append("<atchpreview><thumbpath>");
									maybeTextContents.append(Util.quoteXMLText(urlFixedUp));
									maybeTextContents.append("</thumbpath>");
									maybeTextContents.append("<highres/>");
									maybeTextContents
									.append("</atchpreview>");
									needsOG = false; // don't bother with OG
									insertedImage = true;
								} else {
									needsOG = false; // don't bother with OG
								}
							} else {
								needsOG = false; // don't bother with OG
							}
						} else if (url.startsWith("https://instagram.com/stories/")) {
							needsOG = false; // stories are not fetched
						}
						if (needsOG) {
							ThirdPartyExportUtil.processOGTags (maybeTextContents, url);
							insertedImage = true;
						}
					}
					// Every link becomes an atchlink whose destination is the bracket-cleaned URL.
					// Its title is Shared Link: plus the shortened link, followed by any post
					// metadata after a blank line.
					maybeTextContents.append("<atchlink>");
					maybeTextContents.append("<desturl>");
					maybeTextContents.append(Util.quoteXMLText(cleanupURL(url)));
					maybeTextContents.append("</desturl>");
					maybeTextContents.append("<atchtitle>");
					if (insertedImage) {
						maybeTextContents.append(Util.quoteXMLText("\n\n"));
					}
					maybeTextContents.append(Util.quoteXMLText("Shared Link: "));
					maybeTextContents.append(Util.quoteXMLText(ThirdPartyExportUtil.shortenGiphyLink(url)));
					StringBuilder postMetadata = formatPostMetadata(contentOwner,
							shareText);
					if (postMetadata != null) {
						maybeTextContents.append(Util.quoteXMLText("\n\n"));
						maybeTextContents.append(postMetadata);
					}
					maybeTextContents.append("</atchtitle></atchlink>");
				} else if (contentOwner != null || shareText != null) {
					maybeTextContents.append("<msgtxt>");
					StringBuilder postMetadata = formatPostMetadata(contentOwner,
							shareText);
					if (postMetadata != null) {
						maybeTextContents.append(postMetadata);
					}
					maybeTextContents.append("</msgtxt>");
				}
			} else if ("sticker".equals(rootKey)) {
				// Each sticker uri becomes its own contents block and counts toward the attachment
				// total.
				reader.beginObject();
				while (reader.hasNext()) {
					String photoStickerKey = reader.nextName();
					if ("uri".equals(photoStickerKey)) {
						StringBuilder contents = new StringBuilder(1000);
						contents.append("<contents>");
						processAttachmentOrSticker(convoPath,
								attachmentsFolder, reader, contents, 
								exportOptions);
						contents.append("</contents>");
						multiContents.add(contents);
						totalAttachments.increment();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else if ("photos".equals(rootKey) || "gifs".equals(rootKey)) {
				if (exportOptions.getShouldShowAttachments()) {
					uiCallback.mainThreadBrowserExec("$('#oginfo').text('Creating thumbnails for photo/gif attachments.');");
				}
				// Photos get thumbnails through processAttachmentOrSticker. Gifs are copied by
				// processAudioGIFAttachment under the name GIF plus a number.
				boolean isPhotos = "photos".equals(rootKey);
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					while (reader.hasNext()) {
						String photoStickerKey = reader.nextName();
						if ("uri".equals(photoStickerKey)) {
							StringBuilder contents = new StringBuilder(1000);
							contents.append("<contents>");
							if (isPhotos) {
								processAttachmentOrSticker(convoPath,
										attachmentsFolder, reader, contents,
										exportOptions);
							} else { // gifs
								processAudioGIFAttachment(convoPath, attachmentsFolder, reader, contents, "GIF",
										exportOptions);
							}
							contents.append("</contents>");
							multiContents.add(contents);
							totalAttachments.increment();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				reader.endArray();
			} else if ("videos".equals(rootKey)) {
				if (exportOptions.getShouldShowAttachments()) {
					uiCallback.mainThreadBrowserExec("$('#oginfo').text('Creating thumbnails for video attachments.');");
				}
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					// One block per video: a supplied thumbnail is shown as an image, and the
					// video file itself is linked.
					StringBuilder contents = new StringBuilder(1000);
					contents.append("<contents>");
					boolean hasThumbnail = false;
					File useForThumbnail = null;
					while (reader.hasNext()) {
						String videoKey = reader.nextName();
						if ("thumbnail".equals(videoKey)) {
							reader.beginObject();
							while (reader.hasNext()) {
								String thumbnailKey = reader.nextName();
								if ("uri".equals(thumbnailKey)) {
									processAttachmentOrSticker(convoPath,
											attachmentsFolder, reader, contents,
											exportOptions);
									hasThumbnail = true;
								} else {

									reader.skipValue();
								}
							}
							reader.endObject();
						} else if ("uri".equals(videoKey)) {
							useForThumbnail = processAudioGIFAttachment(convoPath, attachmentsFolder, reader, contents, "Video",
									exportOptions);
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					// When no thumbnail was supplied but a local video file exists, a 500-pixel
					// thumbnail is generated into a temporary JPEG. I/O failures leave the block
					// with only the link.
					if (!hasThumbnail && useForThumbnail != null) {
						try {
							File videoThumbFile = File.createTempFile("video", ".jpg");
							videoThumbFile.deleteOnExit();
							String mime = Util.getMimeType(useForThumbnail);
							MessagesDict.generateVideoThumb(useForThumbnail.getAbsolutePath(), videoThumbFile, 500, mime);
							URI imgUri = videoThumbFile.toURI();
							final String urlToQuote = imgUri.toString();
							contents.append("<atchpreview><thumbpath>");
							contents.append(Util.quoteXMLText(urlToQuote));
							contents.append("</thumbpath>");
							contents.append("<highres/>");
							contents.append("</atchpreview>");
						} catch (IOException e) {
							// ignore;
						}
					}
					contents.append("</contents>");
					multiContents.add(contents);
					totalAttachments.increment();
				}
				reader.endArray();
			} else if ("call_duration".equals(rootKey)) {
				// show the call duration as text
				int duration = reader.nextInt();
				if (duration > 0) {
					int hours = duration / 3600;
					int minutes = (duration % 3600) / 60;
					int seconds = duration % 60;
					if (maybeTextContents == null) {
						maybeTextContents = new StringBuilder(1000);
						multiContents.add(maybeTextContents);
						maybeTextContents.append("<contents>");
					}
					maybeTextContents.append("<msgtxt>");
					maybeTextContents.append(String.format("Duration: %d:%02d:%02d", hours, minutes, seconds));
					maybeTextContents.append("</msgtxt>");
				}
			} else if ("audio_files".equals(rootKey) || "files".equals(rootKey)) {
				// Audio files are renamed Audio1, Audio2 and so on, while other files keep their
				// base name because their kind is null. Neither counts toward the attachment
				// total.
				String fileKind = null;
				if ("audio_files".equals(rootKey)){
					fileKind = "Audio";
				} 
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					while (reader.hasNext()) {
						String audioKey = reader.nextName();
						if ("uri".equals(audioKey)) {
							StringBuilder contents = new StringBuilder(1000);
							contents.append("<contents>");
							processAudioGIFAttachment(convoPath, attachmentsFolder, reader, contents, fileKind,
									exportOptions);
							contents.append("</contents>");
							multiContents.add(contents);
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				reader.endArray();
			} else if ("reactions".equals(rootKey)) {
				// Reactions are de-duplicated per actor against that actor's previous reaction.
				// Two identical reactions in a row from one actor count once, but x, y, x from one
				// actor counts three.
				boolean needsLineBreak = true;
				TreeMap<String,String> reactionDeDup = new TreeMap<>();
				StringBuilder reactionIconsSB = new StringBuilder(500);
				reactionIconsSB.append("<reactions><icons>");
				int reactionsCount = 0;
				reader.beginArray();
				while (reader.hasNext() ) {
					reader.beginObject();
					String reactionText = "";
					String reactionActor = "unknown";
					while (reader.hasNext()) {
						String reactionInfoKey = reader.nextName();
						if (reactionInfoKey.equals("reaction")) {
							reactionText = ThirdPartyExportUtil.decodeFromUtf8(reader.nextString());
						} else if (reactionInfoKey.equals("actor")) {
							reactionActor = ThirdPartyExportUtil.decodeFromUtf8 (reader.nextString());
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					String checkDupReaction = reactionDeDup.get(reactionActor);
					if (checkDupReaction != null 
							&& checkDupReaction.equals(reactionText)) {
						continue;
					}
					reactionIconsSB.append(Util.quoteXMLText(reactionText));
					reactionsCount++;
					reactionDeDup.put(reactionActor,reactionText);
				}
				reactionIconsSB.append("</icons><reactionCount>");
				reactionIconsSB.append(""+reactionsCount);
				reactionIconsSB.append("</reactionCount>");
				reactionIconsSB.append("</reactions>");
				sb.append(reactionIconsSB); // reactions go at the top of the message
				reader.endArray();
			} else if ("type".equals(rootKey)) {
				// A type key seen before any content block adds an Empty message note naming the
				// type. Blocks from keys that come after it are added as further blocks.
				String type = reader.nextString();
				if (maybeTextContents == null && shouldUseThisMessage) {
					if (multiContents.size() == 0) {
						// a typed message without any content; note it
						maybeTextContents = new StringBuilder(1000);
						multiContents.add(maybeTextContents);
						maybeTextContents.append("<contents><msgtxt>Empty &#8220;");
						maybeTextContents.append(StringEscapeUtils.escapeEcmaScript(type));
						maybeTextContents.append("&#8221; message. ");
						maybeTextContents.append("(Shared instagram reel/video.) ");
						maybeTextContents.append("</msgtxt>");
					}
				}
			} else if ("payment_info".equals(rootKey)) {
				// ignored
				reader.skipValue();
			} else if ("is_unsent".equals(rootKey)) {
				// mark unsent messages
				boolean is_unsent = reader.nextBoolean();
				// Unsent messages are flagged in the header.
				if (is_unsent) {
					sb.append ("<error/>");
				}
			} else {
				reader.skipValue();
				if (Main.DEBUG) {
					if (!_loggedUnhandledTypes.contains(rootKey)) {
						System.out.println("UNHANDLED: " + rootKey);
						_loggedUnhandledTypes.add(rootKey);
					}
				}
			}
		}
		reader.endObject();
		if (maybeTextContents != null) {
			maybeTextContents.append("</contents>");
		}
		// Each block is written as its own message element with the header in front of it. A kept
		// message with no block writes nothing yet still returns true and is counted.
		if (shouldUseThisMessage) {
			for (StringBuilder oneContents : multiContents) {
				// sometimes there is no text of a message. do this to
				// accommodate.
				xmlWriter.write(sb.toString());
				xmlWriter.write(oneContents.toString());
				xmlWriter.write("</message>");
			}
		}
		return shouldUseThisMessage;
	}

	/**
	 * Returns the decoded uri as given in the export, together with its resolved URL: an http URL,
	 * a local file URI, or null when it cannot be resolved.
	 */
	private static String[] getAttachmentURLFromReader(String convoPath,
			JsonReader reader) throws IOException {
		String url = ThirdPartyExportUtil.decodeFromUtf8 (reader.nextString());
		File convoFile = new File(convoPath);
		Path importConvoFolderPath = FileSystems.getDefault().getPath(convoPath).getParent(); 
		File importConvoFolder = convoFile.getParentFile();
		String urlToQuote = getFBAttachmentURL(importConvoFolder,
						importConvoFolder.getName(), 
						url,
						importConvoFolderPath);
		return new String[] {url, urlToQuote};
	}

	/**
	 * Copies a local attachment into the attachments folder as a hard link, then writes either a
	 * thumbnail preview or a bracketed placeholder.
	 */
	private static void processAttachmentOrSticker(String convoPath,
			File attachmentsFolder, JsonReader reader, StringBuilder contents,
			ThirdPartyExportUtil.ExportOptionsSelection exportOptions) throws IOException {
		String urls[] = getAttachmentURLFromReader(convoPath, reader);
		// hardlink the file
		try {
			// Only file URIs convert to a path. A null or remote URL throws here and, like any
			// copy failure, is swallowed so the message still renders.
			File fileOfAttachment = Paths.get(new URI(urls[1])).toFile();
			if (fileOfAttachment != null && fileOfAttachment.exists()) {
				attachmentsFolder.mkdirs();
				String fileName = fileOfAttachment.getName();
				String extension = FilenameUtils.getExtension(fileName);
				int i = 0;
				String exportFileName = FilenameUtils
						.getBaseName(fileName);
				File destAttachmentFile;
				// Takes the first free numbered name starting at 1: photo.jpg becomes photo1.jpg,
				// or photo2.jpg if that name already exists.
				do {
					i++;
					destAttachmentFile = new File(attachmentsFolder,
							exportFileName + i + FilenameUtils.EXTENSION_SEPARATOR_STR
								+ extension);
				} while (destAttachmentFile.exists());
				PDB.hardLinkFile(fileOfAttachment.getAbsolutePath(), destAttachmentFile.getAbsolutePath(), false);
			}
		} catch (Throwable t) {
			if (Main.DEBUG) {
				t.printStackTrace();
			}
		}
		// With attachments hidden, the text names the extension taken from the raw uri, as in
		// [.jpg attachment], or just [Attachment] when there is no extension.
		if (exportOptions.getShouldShowAttachments()) {
			writeUrlForAttachment(contents, urls);
		} else {
			contents.append("<msgtxt>");
			boolean written = false;
			if (urls != null && urls[0] != null) {
				String type = FilenameUtils.getExtension(urls[0]);
				if (type != null && type.length() > 0) {
					contents.append(Util.quoteXMLText("["
							+ "." + type + " attachment]"));
					written = true;
				}
			}
			if (!written) {
				contents.append(Util.quoteXMLText("[Attachment]"));
			}
			contents.append("</msgtxt>");
		}
	}

	/**
	 * Renders a preview. Unresolved URIs become plain text, interncache URIs become a
	 * missing-attachment note with the file name, and anything else becomes a thumbnail.
	 */
	private static void writeUrlForAttachment(StringBuilder contents,
			String[] urls) {
		String url = urls[0];
		String urlToQuote = urls[1];
		if (urlToQuote == null) {
			contents.append("<msgtxt>");
			contents.append(Util.quoteXMLText(url));
			contents.append("</msgtxt>");
		} else if (urlToQuote.contains(INTERNCACHE)) {
			if (Main.DEBUG) {
				System.out.println("writeUrlForAttachment missing: "
						+ urlToQuote);
			}
			contents.append("<msgtxt>");
			contents.append("Missing attachment " + Util.quoteXMLText(getFilenameInterncache(url)));
			contents.append("</msgtxt>");
		} else {
			try {
				int thumbnailDimension = 500;
				// Thumbnails fit within 500 pixels, or 60 for stickers, and Thumbnailator keeps
				// the aspect ratio inside that box.
				if (urlToQuote.indexOf(stickers_used) >= 0) {
					// stickers get small thumbnails
					thumbnailDimension = 60;
				}
				File tempThumbFile = File.createTempFile("thumb", ".png");
				tempThumbFile.deleteOnExit();
				BufferedImage finalImage;
				finalImage = Thumbnails.of(new URL(urlToQuote))
						.size(thumbnailDimension, thumbnailDimension).imageType(BufferedImage.TYPE_INT_ARGB)
						.asBufferedImage();
				boolean writeSuccess = ImageIO.write(finalImage, "png",
						tempThumbFile);
				// Only a non-empty PNG replaces the URL; on any failure the preview points at the
				// original URL.
				if (writeSuccess && tempThumbFile.exists()
						&& tempThumbFile.length() > 0) {
					Path thumbPath = tempThumbFile.toPath();
					URI uri = thumbPath.toUri();
					urlToQuote = uri.toString();
				}
			} catch (Throwable t) {
				if (Main.DEBUG) {
					t.printStackTrace();
				}
			}
			contents.append("<atchpreview><thumbpath>");
			contents.append(Util.quoteXMLText(urlToQuote));
			contents.append("</thumbpath>");
			contents.append("<highres/>");
			contents.append("</atchpreview>");
		}
	}

	/**
	 * Handles gif, video, audio and plain file attachments. It writes a text note when the file is
	 * unresolved or attachments are hidden, defers to writeUrlForAttachment for remote URLs, and
	 * copies local files as numbered hard links. Returns the original local file only when it ends
	 * up as an external link, which lets video handling build a thumbnail.
	 */
	private static File processAudioGIFAttachment(String convoPath, File attachments,
			JsonReader reader, StringBuilder contents, String kind,
			ThirdPartyExportUtil.ExportOptionsSelection exportOptions) throws IOException {
		boolean shouldRename = true;
		// No kind means a plain file: it is labelled File and keeps its base name instead of being
		// renamed after the kind.
		if (kind == null) {
			kind = "File";
			shouldRename = false;
		}
		String[] urls = getAttachmentURLFromReader(convoPath, reader);
		final String processedUrl = urls[1];
		if (processedUrl == null) {
			contents.append("<msgtxt>");
			contents.append(("Missing " + kind + " attachment."));
			contents.append("</msgtxt>");
			return null;
		}
		if (!exportOptions.getShouldShowAttachments()) {
			contents.append("<msgtxt>");
			contents.append(Util.quoteXMLText("[" + kind + " attachment]"));
			contents.append("</msgtxt>");
			return null;
		}
		// Resolved URLs from getFBAttachmentURL are either http URLs or local file URIs.
		if (processedUrl.startsWith("http")
				) {
			// Remote interncache URLs are reported as missing by file name instead of being
			// fetched.
			if ( processedUrl.contains(INTERNCACHE)) {
				if (Main.DEBUG) {
					System.out
					.println("processAudioGIFAttachment processed URL missing: "
							+ processedUrl);
				}					
				contents.append("<msgtxt>");
				contents.append("Missing attachment " + Util.quoteXMLText(getFilenameInterncache(processedUrl)));
				contents.append("</msgtxt>");
				return null;
			} else {
				writeUrlForAttachment(contents, urls);
				return null;
			}
		} else {
			Path processedPath = null;
			try {
				// A local file URI becomes a path; a URI syntax error gives the missing-attachment
				// note.
				processedPath = Paths.get(new URL(processedUrl).toURI());
			} catch (URISyntaxException ugh) {
				if (Main.DEBUG) {
					ugh.printStackTrace();
				}
				contents.append("<msgtxt>");
				contents.append(("Missing " + kind + " attachment."));
				contents.append("</msgtxt>");
				return null;
			}
			File originalAttachmentFile = processedPath.toFile();
			if (originalAttachmentFile != null && originalAttachmentFile.exists()) {
				attachments.mkdirs();
				String fileName = originalAttachmentFile.getName();
				String extension = FilenameUtils.getExtension(fileName);
				int i = 0;
				String exportFileName;
				// Renamed copies take the kind plus a number, such as Video1.mp4, while others
				// keep their base name, such as notes1.pdf.
				if (shouldRename) {
					exportFileName = kind;
				} else {
					exportFileName = FilenameUtils.getBaseName(fileName);
				}
				File destAttachmentFile;
				do {
					i++;
					destAttachmentFile= new File(attachments,
							exportFileName + i + FilenameUtils.EXTENSION_SEPARATOR_STR + extension);
				} while (destAttachmentFile.exists());
				PDB.hardLinkFile(originalAttachmentFile.getAbsolutePath(), destAttachmentFile.getAbsolutePath(), false);
				// A gif is previewed through a PNG of the frame that ImageIO reads. Any failure,
				// including an unreadable image, falls through to the plain link below.
				if (extension.equalsIgnoreCase("gif")) {
					try {
						File gifTemp = File.createTempFile("delete_me", ".png");
						gifTemp.deleteOnExit();
						ImageIO.write(ImageIO.read(originalAttachmentFile), "png",
								gifTemp);
						Path thumbPath = gifTemp.toPath();
						URI uri = thumbPath.toUri();
						if (Main.DEBUG) {
							System.out.println("Gif attachment " + uri);
						}
						contents.append("<atchpreview><thumbpath>");
						contents.append(Util.quoteXMLText(uri.toString()));
						contents.append("</thumbpath>");
						contents.append("<highres/>");
						contents.append("</atchpreview>");
						return null;
					} catch (IOException e) {
						// fall back to bare attachment
					} catch (Throwable t) {
						if (Main.DEBUG) {
							t.printStackTrace();
						}
					}
				}
				// The link is relative to the PDF's folder, for example
				// friend_123-attachments/Video1.mp4, because the attachments folder sits beside
				// the PDF.
				String urlToQuote = attachments.getName()+"/"+destAttachmentFile.getName();
				if (Main.DEBUG) {
					System.out.println("Including audio image: "+ urlToQuote);
				}
				contents.append ("<atchexternal><uri>");
				contents.append (Util.quoteXMLText(urlToQuote));
				contents.append ("</uri><name>");
				contents.append (Util.quoteXMLText(urlToQuote));
				contents.append ("</name><kind>");
				contents.append (kind);
				contents.append ("</kind></atchexternal>");
				return originalAttachmentFile;
			} else {
				// When the file is not found, only its name is shown.
				contents.append("<msgtxt>");
				contents.append(Util.quoteXMLText(originalAttachmentFile.getName()));
				contents.append("</msgtxt>");
			}
			return null;
		}
	}

	/**
	 * An owner alone gives Post by: owner, and both values give Post by: owner - text. Text alone
	 * is preceded by a blank line. Returns null when both are null.
	 */
	private static StringBuilder formatPostMetadata(String contentOwner,
			String shareText) {
		if (contentOwner == null && shareText == null) {
			return null;
		}
		StringBuilder retVal = new StringBuilder();
		if (contentOwner != null) {
			retVal.append(Util.quoteXMLText("Post by: " + contentOwner));
		}
		if (shareText != null) {
			if (contentOwner == null) {
				retVal.append(Util.quoteXMLText("\n\n"));
			} else {
				retVal.append(Util.quoteXMLText(" - "));
			}
			retVal.append(Util.quoteXMLText(shareText));
		}
		return retVal;
	}

	private void processParticipants(JsonReader reader, Writer xmlWriter,
			Map<String,Object> profileInfo) throws IOException {
		xmlWriter.write("<participants>");
		xmlWriter.write("<from>");
		String ownerName = profileInfo.get(FULL_NAME).toString();
		@SuppressWarnings("unchecked")
		LinkedList<String> ownerEmails = (LinkedList<String>) profileInfo
				.get(EMAILS);
		xmlWriter.write(Util.quoteXMLText(ownerName));
		if (ownerEmails.size() > 0) {
			String ownerEmailString = this.stringJoin(", ", ownerEmails);
			if (!ownerName.equals(ownerEmailString)) {
				xmlWriter.write(Util.quoteXMLText(" ("));
				xmlWriter.write(Util.quoteXMLText(ownerEmailString));
				xmlWriter.write(Util.quoteXMLText(" )"));
			}
		}
		xmlWriter.write("</from>");
		LinkedList<String> participants = new LinkedList<>();
		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginObject();
			while (reader.hasNext()) {
				String rootKey = reader.nextName();
				if ("name".equals(rootKey)) {
					participants.add(ThirdPartyExportUtil.decodeFromUtf8(reader.nextString()));
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		reader.endArray();
		xmlWriter.write("<to>");
		xmlWriter.write(Util.quoteXMLText(stringJoin(", ", participants)));
		xmlWriter.write("</to>");
		xmlWriter.write("</participants>");
	}

	/**
	 * Writes the participants header. The from part is the owner's name plus the first email in
	 * parentheses unless the two match; the to part is the conversation title.
	 */
	private static void processTitle(JsonReader reader, Writer xmlWriter,
			Map<String,Object> profileInfo, File convoFileForUsernames) throws IOException {
		xmlWriter.write("<participants>");
		xmlWriter.write("<from>");
		String ownerName = profileInfo.get(FULL_NAME).toString();
		@SuppressWarnings("unchecked")
		LinkedList<String> ownerEmails = (LinkedList<String>) profileInfo
				.get(EMAILS);
		xmlWriter.write(Util.quoteXMLText(ownerName));
		if (ownerEmails.size() > 0) {
			String ownerEmailString = ownerEmails.getFirst();
			if (!ownerName.equals(ownerEmailString)) {
				xmlWriter.write(Util.quoteXMLText(" ("));
				xmlWriter.write(Util.quoteXMLText(ownerEmailString));
				xmlWriter.write(Util.quoteXMLText(" )"));
			}
		}
		xmlWriter.write("</from>");
		xmlWriter.write("<to>");
		String convoTitle = (Util.quoteXMLText(ThirdPartyExportUtil.decodeFromUtf8(reader.nextString())));
		xmlWriter.write(convoTitle);
		// The folder name up to its first underscore is appended when it differs from the quoted
		// title, so folder friendname_123 with title Friend Name adds (friendname). Names without
		// an underscore, or starting with one, add nothing.
		String parentFolderName = convoFileForUsernames.getParentFile().getName();
		int userIndex = parentFolderName.indexOf("_");
		if (userIndex  > 0) {
			parentFolderName = parentFolderName.substring(0,userIndex);
			if (parentFolderName != null && parentFolderName.length() > 0 && !parentFolderName.equals(convoTitle)) {
				xmlWriter.write(" (");
				xmlWriter.write(parentFolderName);
				xmlWriter.write(")");
			}
		}
		xmlWriter.write("</to>");
		xmlWriter.write("</participants>");
	}

	/**
	 * Resolves an attachment uri from the export. interncache URIs are first mapped to local
	 * files, and http URLs pass through when valid. Local paths are re-anchored at the
	 * conversation folder name, then at stickers_used, then from four levels up; the file must
	 * exist and stay within the chosen base, and the result is its real path as a file URI.
	 */
	private static String getFBAttachmentURL(File convoFolder,
			String convoFolderName, String src, Path importConvoFolderPath)
			throws UnsupportedEncodingException {
		if (Main.DEBUG) {
			System.out.println("IMAGE src: " + src);
		}
		String correctedUrl = getCorrectedLocalURL(src, convoFolder);
		if (correctedUrl != null) {
			if (Main.DEBUG) {
				System.out.println("Corrected " + src + " to " + correctedUrl);
			}
			src = correctedUrl;
		}
		if (src.startsWith("http")) {
			if (Util.isValidURL(src)) {
				return src;
			} else {
				if (Main.DEBUG) {
					System.out.println("Invalid http");
				}
				return null;
			}
		} else {
			String backToMessages;
			String upToBase;
			// The conversation folder name is searched case-insensitively. Source
			// messages/inbox/friend_123/photos/a.jpg becomes ../friend_123/photos/a.jpg, resolved
			// from the conversation folder, which lands in that folder's photos subfolder.
			int indexOfImportFolder = StringUtils.indexOfIgnoreCase(src, convoFolderName);
			if (indexOfImportFolder < 0 ){
				// fall back to the "stickers_used" folder
				int stickerIndex = src.indexOf(stickers_used);
				if (stickerIndex < 0) {
					if (Main.DEBUG) {
						System.out.println("substring error: "+convoFolderName +" not in "+src);
					}
					return null;
				}
				// The stickers_used part is resolved from two levels above the conversation
				// folder.
				upToBase = ".." + File.separator + ""+ "..";
				backToMessages = upToBase + File.separator + src.substring(stickerIndex);
			} else {
				upToBase = "..";
				backToMessages = upToBase + File.separator + src.substring(indexOfImportFolder);
			}
			File atchFile = new File(convoFolder, backToMessages);
			if (Main.DEBUG) {
				System.out.println("Attachment file resolves to: " + atchFile);
			}
			// Paths rooted at an activity wrapper folder are tried again from four levels up,
			// using the whole src.
			if (!atchFile.exists() && (src.startsWith("your_activity_across_facebook") || src.startsWith("your_facebook_activity"))) {
				upToBase = ".." + File.separator + ".." + File.separator + ".."+ File.separator + "..";
				backToMessages = upToBase + File.separator + src;
				atchFile = new File(convoFolder, backToMessages);
			}
			if (!atchFile.exists()) {
				if (Main.DEBUG) {
					System.out.println("ERROR: " + atchFile + " not exists");
				}
				return null;
			} else if (!isWithinFolder(new File(convoFolder, upToBase), atchFile)) {
				if (Main.DEBUG) {
					System.out.println("ERROR: " + atchFile + " outside of export folder");
				}
				return null;
			} else {
				try {
					// toRealPath resolves links and requires the file to exist; any failure
					// returns null.
					URI imgUri = (importConvoFolderPath.resolve(backToMessages)
							.toRealPath().toUri());
					return new String(imgUri.toString().getBytes("UTF-8"),
							"UTF-8");
				} catch (IOException realPathError) {
					if (Main.DEBUG) {
						realPathError.printStackTrace();
					}
					return null;
				}
			}
		}
	}

	/**
	 * Compares canonical paths element by element, so /a/bc is not inside /a/b. An I/O error
	 * counts as outside.
	 */
	private static boolean isWithinFolder(File folder, File candidate) {
		try {
			Path base = folder.getCanonicalFile().toPath();
			return candidate.getCanonicalFile().toPath().startsWith(base);
		} catch (IOException ioe) {
			return false;
		}
	}

	/**
	 * True when a file named exactly message_1.json is among the .json files at any depth; unlike
	 * the wildcard filters elsewhere, this match is case-sensitive. I/O errors give false.
	 */
	private static boolean hasMessageJsonDescendant(
			File aFolder) {
		try (
				 Stream<File> fileExistsStream = FileUtils.streamFiles( aFolder, true, new String[] { "json" } ) ){
			return fileExistsStream.anyMatch( f -> f.getName().equals( "message_1.json" ) );
		} catch (IOException ioe) {
			if (Main.DEBUG) {
				ioe.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * A messages folder is one that is named messages or holds an inbox subfolder, and that also
	 * has a message_1.json below it.
	 */
	private static boolean isMessagesFolder(File selectedFile) {
		return  (selectedFile.getName().equals("messages") ||
				new File(selectedFile,"inbox").exists()) && hasMessageJsonDescendant(selectedFile)
				;
	}

	private static File fuzzyGetImportFolder(File selectedFile) {
		// Up to four ancestors are examined.
		return fuzzyGetImportFolder(selectedFile, 4);
	}
	
	/**
	 * Tries the path itself, then its messages child (checked for existence only), then each
	 * ancestor up to depth: first the ancestor itself, then its messages subfolder and any
	 * messages folders nested inside that. Returns null when nothing matches.
	 */
	private static File fuzzyGetImportFolder(File selectedFile, int depth) {
		if (isMessagesFolder(selectedFile)) {
			return selectedFile;
		}
		File messagesMaybe = new File(selectedFile, "messages");
		if (messagesMaybe.exists()) {
			return messagesMaybe;
		}
		File parent = selectedFile;
		for (int i=0; i < depth; i++) {
			parent = parent.getParentFile();
			if (parent == null) {
				break;
			}
			if (isMessagesFolder(parent)) {
				return parent;
			}
			if (parent.isDirectory()) {
				for (File aMessagesFolder : FileUtils.listFilesAndDirs (parent,
						FileFilterUtils.nameFileFilter("messages"), FileFilterUtils.nameFileFilter("messages"))) {
					if (isMessagesFolder(aMessagesFolder)) {
						return aMessagesFolder;
					}
				}
			}
		}
		return null;
	}

	/**
	 * try to find more zip inputs to go along with the selected zipfile path
	 * naming scheme is of the form
	 * <p>
	 * facebook-account-yyyy-mm-dd-part.zip
	 * <p>
	 * 
	 * @param zipFilePath specified file to add
	 * @param maybeMoreFiles other file names selected in the same folder, may be null
	 * @return paths of all zip files to unzip
	 */
	public static TreeSet<String> fuzzyGetMultiZipInputs(String zipFilePath, String maybeMoreFiles[]) throws IOException {
		// Starts with the chosen zip and any other selected .zip names resolved in its folder. A
		// name that starts with facebook- or instagram- and has at least five hyphens adds a
		// pattern made of the name up to its last hyphen plus *.zip: facebook-acct-A-B-C-1.zip
		// gives facebook-acct-A-B-C*.zip, which also picks up the -2 part. Matching is
		// case-insensitive and not recursive.
		if (Main.DEBUG) {
			System.out.println("zipFilePath: "+zipFilePath);
		}
		TreeSet<String> retVal = new TreeSet<>();
		retVal.add(zipFilePath);
		String rootPath = FilenameUtils.getFullPathNoEndSeparator(zipFilePath);
		if (maybeMoreFiles != null) {
			for (String aFile : maybeMoreFiles) {
				if (Main.DEBUG) {
					System.out.println("more zip file: "+aFile);
				}
				String extension = FilenameUtils.getExtension(aFile);
				if (extension != null && extension.equalsIgnoreCase("zip")) {
					retVal.add(rootPath + File.separator + aFile);
				}
			}
		}
		if (Main.DEBUG) {
			System.out.println ("zipFilePaths before additional search: "+retVal);
		}
		TreeSet<File> folders = new TreeSet<>();
		TreeSet<String> wildcards = new TreeSet<>();
		for (String aZip : retVal) {
			try {
				File aZipFile = new File(aZip);
				String aZipName = aZipFile.getName();
				if ((aZipName.startsWith("facebook-") || aZipName.startsWith("instagram-")) && StringUtils.countMatches(aZipName, "-")>=5) {
					wildcards.add(aZipName.substring(0,aZipName.lastIndexOf("-"))+"*.zip");
				}
				folders.add(aZipFile.getParentFile());
			} catch (Throwable e ) {
				// ignore invalid path.  zip will not be opened and error will be shown to user
			}
		}
		if (folders.size() > 0 && wildcards.size() > 0) {
			for (File aZipFolder : folders) {
				Iterator<File> moreFilesItr = FileUtils.iterateFiles(aZipFolder, new WildcardFileFilter(wildcards.toArray(new String[0]),IOCase.INSENSITIVE), null);
				while (moreFilesItr.hasNext()) {
					File moreFile = moreFilesItr.next();
					retVal.add(moreFile.getAbsolutePath());
				}
			}
		}
		if (Main.DEBUG) {
			System.out.println ("zipFilePaths after additional search: "+retVal);
		}
		return retVal;
	}
	
	/**
	 * Call-history variant of processMessage. It keeps a message only if its type, when present,
	 * is Call, it has a call_duration key (zero included) and its time is in range. It then writes
	 * a dmecall with the time, the log text and the duration, so 59 seconds gives 0:00:59.
	 */
	private static boolean processCall(JsonReader reader, Writer xmlWriter, String convoOwner, 
			long dateStartMillis, long dateEndMillis, DateFormat formatter)
			throws IOException {
		reader.beginObject();
		boolean shouldUseThisMessage = true;
		StringBuilder sb = new StringBuilder(2000);
		sb.append("<dmecall>");
		boolean hasCallDuration = false;
		while (reader.hasNext()) {
			if (!shouldUseThisMessage) {
				reader.skipValue();
				continue;
			}
			String rootKey = reader.nextName();
			if ("timestamp_ms".equals(rootKey)) {
				long milliseconds = reader.nextLong();
				if (milliseconds >= dateStartMillis && milliseconds <= dateEndMillis) {
					sb.append("<datetime>");
					sb.append(Util.quoteXMLText(formatter.format(new Date(milliseconds))));
					sb.append("</datetime>");
					sb.append("<rawdate>");
					sb.append(milliseconds + "");
					sb.append("</rawdate>");
				} else {
					shouldUseThisMessage = false;
					continue;
				}
			} else if ("content".equals(rootKey)) {
				sb.append("<log>");
				sb.append(Util.quoteXMLText(ThirdPartyExportUtil.decodeFromUtf8(reader.nextString())));
				sb.append("</log>");
			} else if ("call_duration".equals(rootKey)) {
				int duration = reader.nextInt();
				if (duration > 0) {
					int hours = duration / 3600;
					int minutes = (duration % 3600) / 60;
					int seconds = duration % 60;
					sb.append("<duration>");
					sb.append(String.format("%d:%02d:%02d", hours, minutes, seconds));
					sb.append("</duration>");
				}
				hasCallDuration = true;
			} else if ("type".equals(rootKey)) {
				String type = reader.nextString();
				if (!type.equals("Call")) {
					if (Main.DEBUG) {
						System.out.println("Ignoring non-call of type: "+type);
					}
					shouldUseThisMessage = false;
				}
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		// Checked only after the whole object has been read, because call_duration may come after
		// the other keys.
		if (!hasCallDuration) {
			shouldUseThisMessage = false;
		}
		if (shouldUseThisMessage) {
			xmlWriter.write(sb.toString());
			xmlWriter.write("</dmecall>");
		}
		return shouldUseThisMessage;
	}
	
	/**
	 *
	 * @return the name of the person who is associated with most messages
	 */
	@SuppressWarnings("unchecked")
	private String extractDisplayNameFromConversationFiles() {
		// Counts, for each participant name, how many conversations list it in their
		// message_1.json, and takes the name with the highest count as the owner. Ties keep the
		// alphabetically first name, because only a strictly higher count replaces the winner.
		// Returns null when no participant was found.
		Collection<File> allConvoFiles;
		try {
			allConvoFiles = FileUtils.listFiles(_workingFacebookPackage,
					new WildcardFileFilter("message_1.json", IOCase.INSENSITIVE),
					TrueFileFilter.INSTANCE);
		} catch (IllegalArgumentException notADirectory) {
			boolean exists = _workingFacebookPackage == null ? false : _workingFacebookPackage.exists();
			throw new RuntimeException("fb package not a directory "+ _workingFacebookPackage
					+ " exists? " + exists, notADirectory);
		}
		try {
			TreeMap<String, MutableInt> countParticipants = new TreeMap<>();
			@SuppressWarnings("unused")
			MutableInt totalParticipantCount = new MutableInt(0);
			
			for (File f : allConvoFiles) {
				FileInputStream fis = FileUtils.openInputStream(f);
				JsonReader reader = new JsonReader(new InputStreamReader(fis,
						Charset.forName("UTF-8")));
				reader.beginObject();
				boolean needsEndObject = true;
				while (reader.hasNext()) {
					String rootKey = reader.nextName();
					if ("participants".equals(rootKey)) {
						LinkedList<Object> participants = ThirdPartyExportUtil.gsonParseArray(reader);
						for (Object pO : participants) {
							Map<String,Object> pMap = (Map<String,Object>)pO;
							String participant = (String) pMap.get("name");
							MutableInt pCount = countParticipants.get(participant);
							if (pCount == null) {
								pCount = new MutableInt(1);
								countParticipants.put(participant, pCount);
							} else {
								pCount.increment();
							}
						}
						// Once participants have been read, the rest of the file is not needed,
						// and the reader is closed without reaching the end of the object.
						needsEndObject = false;
						// done with the participants key.  this file is read and we don't need it.
						// we will clean up this stream later.
						break;
					} else {
						reader.skipValue();
					}
				}
				if (needsEndObject) {
					reader.endObject();
				}
				reader.close();
				fis.close();
			}
			int currentWinnerCount = 0;
			String currentWinner = null;
			for (Map.Entry<String,MutableInt> entry : countParticipants.entrySet()) {
				int thisEntryCount = entry.getValue().intValue();
				if (thisEntryCount > currentWinnerCount) {
					currentWinner = entry.getKey();
					currentWinnerCount = thisEntryCount;
				}
			}
			if (Main.DEBUG) {
				System.out.println ("Winner of participant count is: "+currentWinner+" with "+currentWinnerCount);
			}
			return currentWinner;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
	
	/**
	 * Returns the last path segment of the URL, dropping any query, so a path ending in /x/pic.jpg
	 * gives pic.jpg. Input that is not a URL comes back unchanged.
	 */
	private static String getFilenameInterncache(String originalUrl) {
		try {
			URL url = new URL(originalUrl);
			String path = url.getPath();
			return FilenameUtils.getName(path);
		} catch (MalformedURLException bleh) {
			return originalUrl;
		}
	}
	
	private static File debugListConvoFolder = null;
	
	/**
	 * Maps an interncache URI to a file in the conversation folder, or returns null. The part from
	 * interncache up to any ? gives a base name and an extension, and the first file matching
	 * base*.ext (case-sensitive, in any subfolder) wins: .../interncache/x/pic.jpg?t=1 searches
	 * for pic*.jpg. Any other URI returns null.
	 */
	private static String getCorrectedLocalURL(String originalUrl,
			File convoFolder) {
		if (!originalUrl.contains(INTERNCACHE)) {
			// not modified
			return null;
		}
		if (Main.DEBUG) {
			System.out.println("original local url is: "+originalUrl);
		}
		int indexOfQuestion = originalUrl.indexOf("?");
		if (indexOfQuestion < 0) {
			indexOfQuestion = originalUrl.length();
		}
		originalUrl = originalUrl.substring(originalUrl.indexOf(INTERNCACHE),
				indexOfQuestion);
		String nameNoExtension = FilenameUtils.getBaseName(originalUrl);
		String extension = FilenameUtils.getExtension(originalUrl);
		if (nameNoExtension.startsWith("audioclip")) {
			//  audioclip-1561401565000-5210 becomes audioclip15614015650005210
			nameNoExtension = nameNoExtension.replaceAll("-", "");
		}
		String wildcard = nameNoExtension + "*." + extension;
		if (Main.DEBUG) {
			System.out.println("wildcard is: "+wildcard);
			System.out.println("convoFolder is: "+convoFolder);
		}
		Iterator<File> prefixFiles = FileUtils.iterateFiles(
				convoFolder, new WildcardFileFilter(wildcard),
				TrueFileFilter.INSTANCE);
		if (prefixFiles.hasNext()) {
			return prefixFiles.next().getAbsolutePath();
		} else  {
			if (Main.DEBUG) {
				System.out.println("Unable to find replacement for: "+wildcard);
				if (convoFolder != debugListConvoFolder) {
					debugListConvoFolder = convoFolder;
					Iterator<File> listAllInConvo = FileUtils.iterateFiles(
							convoFolder, TrueFileFilter.INSTANCE,
							TrueFileFilter.INSTANCE);
					System.out.println("Listing all files in " + convoFolder);
					while (listAllInConvo.hasNext()) {
						System.out.println(listAllInConvo.next());
					}
				} 
			}
			return null;
		}
	}
	
	/**
	 * A valid URI is left unchanged; otherwise only square brackets are percent-encoded, so a[1]
	 * becomes a%5B1%5D.
	 */
	private static String cleanupURL(String originalURL) {
		try {
			new URI(originalURL);
			return originalURL;
		} catch (URISyntaxException bad) {
			String oneReplace = originalURL.replaceAll("\\[", "%5B");
			return oneReplace.replaceAll("\\]", "%5D");
		}
	}

	/**
	 * Translate ascii emojis to the unicode equivalent.
	 * 
	 * @param originalContent
	 * @return replaced content
	 * @throws UnsupportedEncodingException
	 */
	public static String replaceASCIIEmoji(String originalContent)
			throws UnsupportedEncodingException {

		// Matching scans the text left to right; at each position the first listed alternative
		// that fits wins. ":/" followed by another "/" is the scheme of a link, not a face.
		String regex = ":\\)|:-\\)|:\\]|=\\)|^_^|:-\\(|:\\(|:\\[|=\\(|:-P|:P|=P|:-p|:p|=p|:-D|:D|=D|:-O|:O|:o|:-o|;-\\)|;\\)|8-\\)|8\\)|B-\\)|B\\)|>:\\(|>:-\\(|>:O|>:-O|:/(?!/)|:-/|:\\|:-\\\\|:'\\(|3:\\)|3:-\\)|O:\\)|O:-\\)|0:\\)|0:-\\)|:-\\*|:\\*|<3|-_-|<\\(\"\\)";
		// The pattern is compiled on every call, and matches are then replaced one by one in text
		// order.
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(originalContent);
		StringBuffer sb = new StringBuffer();
		// Each match maps to one emoji through the chain below; for example, :-) becomes the
		// slightly smiling face. The P and O forms are compared ignoring case, so :p and :o map
		// too, and a match with no branch is written back unchanged.
		while (m.find()) {
			String asciiEmoji = m.group();
			String replacement = asciiEmoji;
			// smiles
			if (asciiEmoji.equals(":-)") || asciiEmoji.equals(":)")
					|| asciiEmoji.equals(":]")) {
				replacement = "\uD83D\uDE42"; // 🙂
			} else if (asciiEmoji.equals("=)") || asciiEmoji.equals("^_^")) {
				replacement = "\uD83D\uDE01"; // 😁
			} else if (asciiEmoji.equals(":-(") || asciiEmoji.equals(":(")
					|| asciiEmoji.equals(":[") || asciiEmoji.equals("=(")) {
				replacement = "\uD83D\uDE41"; // 🙁
			} else if (asciiEmoji.equalsIgnoreCase(":-P")
					|| asciiEmoji.equalsIgnoreCase(":P")
					|| asciiEmoji.equalsIgnoreCase("=P")) {
				replacement = "\uD83D\uDE1B"; // 😛
			} else if (asciiEmoji.equals(":-D") || asciiEmoji.equals(":D")
					|| asciiEmoji.equals("=D")) {
				replacement = "\uD83D\uDE03"; // 😃
			} else if (asciiEmoji.equalsIgnoreCase(":-O")
					|| asciiEmoji.equalsIgnoreCase(":O")) {
				replacement = "\uD83D\uDE2E"; // 😮
			} else if (asciiEmoji.equals(";-)") || asciiEmoji.equals(";)")) {
				replacement = "\uD83D\uDE09"; // 😉
			} else if (asciiEmoji.equals("8-)") || asciiEmoji.equals("8)")
					|| asciiEmoji.equals("B-)") || asciiEmoji.equals("B)")) {
				replacement = "\uD83D\uDE0E"; // 😎
			} else if (asciiEmoji.equals(">:(") || asciiEmoji.equals(">:-(")) {
				replacement = "\uD83D\uDE20"; // 😠
			} else if (asciiEmoji.equals(">:O") || asciiEmoji.equals(">:-O")) {
				replacement = "\uD83D\uDE20"; // 😠
			} else if (asciiEmoji.equals(":/") || asciiEmoji.equals(":-/")
					|| asciiEmoji.equals(":\\") || asciiEmoji.equals(":-\\")) {
				replacement = "\uD83D\uDE15"; // 😕
			} else if (asciiEmoji.equals(":'(")) {
				replacement = "\uD83D\uDE22"; // 😢
			} else if (asciiEmoji.equals("3:)") || asciiEmoji.equals("3:-)")) {
				replacement = "\uD83D\uDE08"; // 😈
			} else if (asciiEmoji.equals("0:)") || asciiEmoji.equals("0:-)")
					|| asciiEmoji.equals("O:)") || asciiEmoji.equals("O:-)")) {
				replacement = "\uD83D\uDE07"; // 😇
			} else if (asciiEmoji.equals(":-*") || asciiEmoji.equals(":*")) {
				replacement = "\uD83D\uDE17"; // 😗
			}
			// hearts
			else if (asciiEmoji.equals("<3")) {
				replacement = "\u2764"; // ❤
			}
			// misc
			else if (asciiEmoji.equals("-_-")) {
				replacement = "\uD83D\uDE11"; // 😑
			} else if (asciiEmoji.equals("<(\")")) {
				replacement = "\uD83D\uDC27"; // 🐧
			}
			// Copies the text since the previous match, then the replacement.
			m.appendReplacement(sb, replacement);
		}
		// Copies the rest of the text after the last match, so text without any match comes back
		// as it was.
		m.appendTail(sb);
		return sb.toString();
	}
}
