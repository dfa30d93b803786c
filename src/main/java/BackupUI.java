/*
 * Builds the window for an iOS backup that keeps only the files one data kind needs, and runs that
 * backup on a worker thread. presentBackupUI builds the widgets and wires the buttons. It also
 * starts a timer that checks for a USB device every few seconds through getConnectediOSInfo. The
 * Make Backup handler checks pairing, then calls DeviceBattery.backupUSB with an anonymous
 * BackupCallbacks object that decides which files to keep and reports progress back to the UI
 * thread through inMainThread. addBackupManagementUI and populateBackupsTable list the saved
 * backups, which can be deleted, revealed or finalized. The static backupWindow field keeps at
 * most one backup window open.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class BackupUI
{
	/**
	 * Constant flag that no code in this class reads.
	 */
	private static final boolean ADD_ENCRYPT_OPTION = false;

	/**
	 * Runs r synchronously on the SWT UI thread that owns theShell, so worker threads can touch
	 * widgets. syncExec blocks the caller until r has finished. Callers can therefore rely on
	 * state that r sets, for example the attachments choice read before the backup starts. A null
	 * or disposed shell makes the call a no-op, and r never runs.
	 */
	private static void inMainThread( final Shell theShell, final Runnable r )
	{
		if( theShell == null || theShell.isDisposed() ) return;
		theShell.getDisplay().syncExec(
				new Runnable()
				{
					public void run()
					{
						// Checked again inside the runnable because the shell can be disposed
						// between queuing the task and the UI thread running it.
						if( theShell.isDisposed() ) return;
						r.run();
					}
				}
			);
	}
	/**
	 * The one open backup window, or null. presentBackupUI reuses it while it is undisposed, and
	 * the cancel and close handlers reset it to null so the next call builds a fresh window.
	 */
	private static Shell backupWindow = null;
	/**
	 * Set whenever a progress message is logged and cleared when the device poller writes its
	 * line. During a backup the poller therefore adds at most one device line after each burst of
	 * progress, rather than one every few seconds.
	 */
	private static boolean progressTextAreaUpdated = false;

	/**
	 * Shows the backup window, or raises and focuses the existing one. The title and help text
	 * come from Kind.softwareKind, and an unsupported kind throws before any widget is created.
	 * All widget setup runs on the calling UI thread. Only the backup itself, the backup deletion
	 * and the stuck-backup finalization run on worker threads.
	 */
	public static void presentBackupUI( final Shell theShell )
	{
		if( backupWindow != null && !backupWindow.isDisposed() )
		{
			backupWindow.moveAbove( null );
			backupWindow.forceActive();
			return;
		}
		String kindOfData;
		// The kind chosen here is only a display label. shouldKeepThisFile switches on
		// Kind.softwareKind again at backup time to pick the files.
		switch( Kind.softwareKind )
		{
			case TEXTMESSAGE:
				kindOfData = "Messages";
				break;
			case VOICEMAIL:
				kindOfData = "Voicemails";
				break;
			case WHATSAPP:
				kindOfData = "Supported Chat Apps";
				break;
			default:
				throw new RuntimeException( "Unknown what to backup." );
		}
		final DateFormat dateTimeFormatShort = Util.getDateFormatDateTimeShort();
		backupWindow = new Shell( theShell.getDisplay(), SWT.CLOSE|SWT.TITLE|SWT.RESIZE );
		backupWindow.setImages( Main.icons );
		// Asks for an 800 by 800 window placed relative to the parent shell. The returned
		// rectangle may be smaller, so both its size and its origin are applied.
		Rectangle clientConstraints = Util.calculateWindowLocation( theShell, theShell.getDisplay(), 800, 800 );
		backupWindow.setSize( clientConstraints.width, clientConstraints.height );
		backupWindow.setLocation( clientConstraints.x, clientConstraints.y );
		backupWindow.setText( kindOfData+"-Only Backup" );
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		backupWindow.setLayout( gridLayout );
		Label introLabel = new Label( backupWindow, SWT.LEFT|SWT.WRAP );
		introLabel.setText( "Plug in your iPhone and unlock the screen. Click \"Make Backup\" to back up your iPhone. This backup only contains the files relevant to " +
						   Util.getProductName() +
						   ", " +
						   kindOfData +
						   " and contacts, which can be especially useful if you're short on drive space.");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		introLabel.setLayoutData(gd);

		introLabel = new Label( backupWindow, SWT.LEFT|SWT.WRAP );
		introLabel.setText( "iOS always sends all of the files needed for a backup to the computer. " +
						   Util.getProductName() +
						   " discards the files not relevant to importing your " +
						   kindOfData +
						   " data. However, since the iPhone will still send the extraneous files which we discard, the backup will still take time while those additional files are transmitted from the device. So the backup will be smaller in size, but may not go any faster than usual.");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		introLabel.setLayoutData(gd);

		final ProgressBar progressBar = new ProgressBar(backupWindow, SWT.HORIZONTAL|SWT.SMOOTH);
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		progressBar.setSelection(0);
		GridData pbgd = new GridData();
		pbgd.horizontalAlignment = GridData.FILL;
		pbgd.horizontalSpan = 2;
		progressBar.setLayoutData(pbgd);

		final Label statusLabel = new Label( backupWindow, SWT.LEFT|SWT.WRAP );
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		statusLabel.setLayoutData(gd);
		statusLabel.setText( "Please plug in your device and click 'Make Backup'!" );

		final Label connectedDeviceLabel = new Label( backupWindow, SWT.LEFT|SWT.WRAP );
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		connectedDeviceLabel.setLayoutData(gd);
		connectedDeviceLabel.setText("");

		final Label timeRemaining = new Label( backupWindow, SWT.LEFT|SWT.WRAP );
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		timeRemaining.setLayoutData(gd);
		timeRemaining.setText("");

		// Read-only log of timestamped progress lines. The support button later sends its last
		// 1000 characters to the support form.
		final Text progressTextArea = new Text( backupWindow, SWT.V_SCROLL|SWT.READ_ONLY|SWT.H_SCROLL|SWT.WRAP );
		progressTextArea.setBackground(progressTextArea.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.heightHint=300;
		progressTextArea.setLayoutData( gridData );
		// The attachments checkbox exists only for text-message backups. For the other kinds this
		// variable stays null, and the backup handler then treats attachments as included.
		final Button includeAttachmentsCheckbox = (Kind.softwareKind==Kind.SoftwareKind.TEXTMESSAGE)
			?(new Button( backupWindow, SWT.CHECK ))
			:null;
		if( Kind.softwareKind==Kind.SoftwareKind.TEXTMESSAGE )
		{
			includeAttachmentsCheckbox.setText("Include photos, videos, and other messages attachments in backup.");
			includeAttachmentsCheckbox.setSelection( true );
			GridData optionsGD = new GridData();
			optionsGD.horizontalAlignment = GridData.FILL;
			optionsGD.horizontalSpan = 2;
			includeAttachmentsCheckbox.setLayoutData(optionsGD);
		}
		Composite buttons = new Composite(backupWindow, SWT.NONE);
		buttons.setLayout(new RowLayout());
		final Button backupButton = new Button( buttons, SWT.PUSH );
		backupButton.setText( "Make Backup" );
		backupWindow.setDefaultButton( backupButton );
		// Exits the whole process with System.exit. It stays disabled until a backup attempt has
		// run to its end.
		final Button closeDTMButton = new Button( buttons, SWT.PUSH );
		closeDTMButton.setText( "Close "+Util.getProductName() );
		closeDTMButton.addSelectionListener(
			new SelectionAdapter(){
				public void widgetSelected( SelectionEvent e ){
					System.exit( 0 );
				}
			}
		);
		closeDTMButton.setEnabled( false );
		final String cancelButtonText = "Close This Window";
		final Button cancelButton = new Button( buttons, SWT.PUSH );
		cancelButton.setText( cancelButtonText );
		// Stays hidden until a pairing problem or a failed backup shows it.
		final Button contactUsButton = new Button( buttons, SWT.PUSH );
		contactUsButton.setText( "Contact Support" );
		contactUsButton.setVisible( false );
		// The returned button is disabled while a backup runs and enabled again when the attempt
		// ends, so no backup can be deleted mid-run.
		final Button manageBackupsButton = addBackupManagementUI( backupWindow, kindOfData );
		final Button downloadInstallerButton = new Button( backupWindow, SWT.PUSH );
		downloadInstallerButton.setText( "Download Windows iOS Drivers" );
		Image image = backupWindow.getDisplay().getSystemImage(SWT.ICON_WARNING);
		downloadInstallerButton.setImage(image);
		// Opens the driver download page in the browser. The button is shown only on non-Mac
		// systems after a pairing failure or a failed backup.
		downloadInstallerButton.addSelectionListener(
			new SelectionAdapter()
			{
				public void widgetSelected( SelectionEvent e )
				{
					Util.openURLInBrowser( "https://vendor.example/custom-build.html?product=Apple%20Mobile%20Device%20Support&download=https%3A//vendor.example/downloads/AppleMobileDeviceSupport64.msi&label=Apple%20Mobile%20Device%20Support%20installer%20for%20Windows.%20Download%20and%20run%20this%20installer%20to%20install%20Apple%27s%20iPhone/iPad%20device%20drivers.&build-date=January%2010%2C%202024&build-os=Windows"
						);
				}
			}
		);
		downloadInstallerButton.setVisible( false );
		// Every worker thread started by Make Backup, so that cancel or window close can interrupt
		// them all.
		final ArrayList<Thread> runningBackups = new ArrayList<Thread>(1);
		// Refreshes the device line by running a USB scan. It must run on the UI thread because it
		// writes to widgets. When the scan cannot run, the device label is blanked and nothing is
		// logged. While idle, detected by the Make Backup button being enabled, it updates the
		// status prompt. During a backup it writes to the log instead, and only if another message
		// was logged since its last write.
		final Runnable updateConnectedDeviceInfo =
			new Runnable()
			{
				public void run()
				{
					if( connectedDeviceLabel.isDisposed() ) return;
					ConnectedDeviceInfo deviceInfo  = getConnectediOSInfo();
					String deviceLabelText, statusLabelText, progressAreaText;
					if( deviceInfo == null ) //  no device found
					{
						deviceLabelText = "No iOS device detected via USB.";
						statusLabelText = "Please plug in your device and click 'Make Backup' to start a backup!";
						progressAreaText = deviceLabelText;
					}
					else if( deviceInfo == ConnectedDeviceInfo.CANNOT_CHECK ) //  cannot run check right now
					{
						deviceLabelText = "";
						statusLabelText = "Please plug in your device and click 'Make Backup' to start a backup!";
						progressAreaText = null;
					}
					else
					{
						deviceLabelText = deviceInfo._deviceDescription + " connected via USB, protocol is USB " + deviceInfo._speedDescription;
						statusLabelText = "Please click 'Make Backup' to start a backup!";
						progressAreaText = deviceInfo._deviceDescription + " still connected via USB " + deviceInfo._speedDescription;
					}
					connectedDeviceLabel.setText( deviceLabelText );
					if( backupButton.isEnabled() )
					{
						statusLabel.setText( statusLabelText );
					}
					else if( progressAreaText != null )
					{
						final String end = Util.IS_MAC?"\n\n":"\r\n\r\n";
						if( progressTextAreaUpdated )
						{
							progressTextArea.append(dateTimeFormatShort.format( new Date() ) + " - " );
							progressTextArea.append( deviceLabelText );
							progressTextArea.append( "\n\n" );
							progressTextAreaUpdated = false;
						}
					}
				}
			};
		// Progress sink handed to the USB backup. Its methods are called from the worker thread,
		// so every widget change goes through inMainThread. It also filters the files to keep, and
		// records the backup start time used for the time estimate.
		BackupCallbacks progressCB  = new BackupCallbacks()
		{
			private boolean shouldKeepSMSAttachments = true;
			// Stays at -1 until the first file decision, so the time estimate waits until file
			// transfer has actually begun.
			private long backupStartedMillis = -1;
			StringBuilder sb = new StringBuilder( 1000 );
			public void progressCallbackMessage(String msg)
			{
				if( backupWindow == null || backupWindow.isDisposed() ) return;
				// This exact receive error triggers a device refresh in the log and opens the -256
				// help page, then falls through so the message itself is logged as well.
				if( msg != null && msg.equals( "ERROR: Could not receive from mobilebackup2 (-256)\n" ) )
				{
					inMainThread(
						backupWindow,
						new Runnable()
						{
							public void run()
							{
								updateConnectedDeviceInfo.run();
							}
						}
					);
					progressErrorCode( -256 );
				}
				inMainThread(
					backupWindow,
					new Runnable()
					{
						public void run()
						{
							if( Main.DEBUG ) System.out.println( "PROGRESS: " + msg );
							if( statusLabel == null || statusLabel.isDisposed() ) return;
							String logMessage = msg;
							// strip out the STATUS prefix
							if( logMessage != null && logMessage.startsWith( "STATUS" ) )
							{
								logMessage = logMessage.substring( "STATUS".length(), logMessage.length() );
								statusLabel.setText(logMessage);
							}
							if( progressTextArea == null || progressTextArea.isDisposed() ) return;
							progressTextArea.append(dateTimeFormatShort.format( new Date() ) + " - " );
							progressTextArea.append( logMessage );
							progressTextArea.append( "\n\n" );
							progressTextAreaUpdated = true;
						}
					}
				);
			}
			// Maps backup error codes to a help page. Both -105 and 105 open the same page, -256
			// opens another, and any other code does nothing. The browser is opened on the UI
			// thread and the action is logged through progressCallbackMessage.
			public void progressErrorCode( final int code )
			{
				String helpURL = null;
				switch( code )
				{
					case -105:
					case 105:
						helpURL = "https://vendor.example/support/knowledge-base/error-105-when-making-an-iphone-backup/";
						break;
					case -256:
						helpURL = "https://vendor.example/support/knowledge-base/error-256-when-making-an-iphone-backup/";
						break;
				}
				if( helpURL != null )
				{
					final String openHelpURL = helpURL;
					inMainThread(
						backupWindow,
						new Runnable()
						{
							public void run()
							{
								Util.openURLInBrowser( openHelpURL );
							}
						}
					);
					progressCallbackMessage("Opening browser to "+helpURL);
				}
			}
			// Moves the bar to the integer part of percent and updates the remaining-time label.
			// The timestamp is taken on the worker thread before the UI hop, so waiting for the UI
			// thread does not skew the estimate.
			public void progressCallbackPercent( final double percent )
			{
				if( backupWindow == null || backupWindow.isDisposed() ) return;
				final long currentTimeMillis = System.currentTimeMillis();
				inMainThread(
					backupWindow,
					new Runnable()
					{
						public void run()
						{
							if( Main.DEBUG ) System.out.println( "PROGRESS: " + (int)percent );
							if( progressBar == null || progressBar.isDisposed() ) return;

							progressBar.setSelection( (int)percent );
							if( progressTextArea == null || progressTextArea.isDisposed() ) return;
							// No estimate until file transfer has started and more than 3 percent
							// is done, because earlier numbers swing widely.
							if( backupStartedMillis > 0 &&
								percent > 3
							)
							{
								long millisecondsElapsed = currentTimeMillis-backupStartedMillis;
								// Projects total time from the rate so far. With 60000 ms elapsed
								// at 10 percent, total is 600000 ms and 540 s remain, so HH is 0
								// and MM is 9, shown as "9 minutes".
								long totalTime = (long)(((100*millisecondsElapsed)/percent));
								long secondsRemaining = (totalTime-millisecondsElapsed)/1000;
								long HH = secondsRemaining/3600;
								long MM = (secondsRemaining%3600)/60;
								StringBuilder timeSB = new StringBuilder( "Estimated time remaining: " );
								// Adds " and " only when an hour part was written. HH 1 with MM 1
								// gives "1 hour and one minute". Leftover seconds are dropped, so
								// under a minute left gives HH and MM both 0.
								boolean needsAnd = false;
								if( HH == 1 )
								{
									timeSB.append( "1 hour" );
									needsAnd = true;
								}
								else if( HH > 1 )
								{
									timeSB.append( HH + " hours" );
									needsAnd = true;
								}

								if( MM > 0 )
								{
									if( needsAnd ) timeSB.append( " and " );
									if( MM == 1 )
										timeSB.append("one minute");
									else if( MM > 1 )
										timeSB.append( MM + " minutes" );
								}
								if( HH == 0 && MM == 0 )
									timeSB.append( "too short for accurate estimate" );
								timeRemaining.setText(timeSB.toString());
							}
							else
							{
								timeRemaining.setText("Estimating time remaining...");
							}
						}
					}
				);
			}
			// Decides for each file sent by the device whether it goes into the filtered backup.
			// backupName is the file's name inside the backup and deviceName is its path on the
			// device. Manifest.db and .plist files are always kept, whatever the kind. The first
			// call also stamps the backup start time.
			public boolean shouldKeepThisFile( final String deviceName, final String backupName )
			{
				if( backupStartedMillis < 0 )
					backupStartedMillis = System.currentTimeMillis();
				if( backupName.endsWith("Manifest.db") || backupName.endsWith(".plist") )
					return true;
				switch( Kind.softwareKind )
				{
					case TEXTMESSAGE:
						// Text messages keep sms.db in all cases. Other Library/SMS files, the
						// attachments, are kept only when the checkbox was ticked. The
						// address-book .sqlitedb files are kept for contact names.
						return deviceName.endsWith("Library/SMS/sms.db")?true:
							((shouldKeepSMSAttachments && deviceName.contains("Library/SMS"))?true:
							        ( deviceName.contains( "Library/AddressBook/AddressBook" ) && deviceName.endsWith( ".sqlitedb" ) )?true:
									false)
							;
					case VOICEMAIL:
						return ( deviceName.contains("Library/Voicemail/") )?true:
										( deviceName.contains( "Library/AddressBook/AddressBook" ) && deviceName.endsWith( ".sqlitedb" ) )?true:
										false;
					case WHATSAPP:
					{
						// Files in app data or app group containers are kept if any of the three
						// chat-app filters accepts them. Outside those containers only the address
						// book is kept.
						if( deviceName.contains( "/Containers/Data/Application/" ) ||
						    deviceName.contains( "/Containers/Shared/AppGroup/" ) )
						{
							return
								DecipherChatFileFilter.textOnlyBackupShouldKeepThisFile( deviceName ) ||
								WeChatSummary.textOnlyBackupShouldKeepThisFile( deviceName ) ||
								ViberSummary.textOnlyBackupShouldKeepThisFile( deviceName );
						}
						else
						{
							return deviceName.contains( "Library/AddressBook/AddressBook" ) && deviceName.endsWith( ".sqlitedb" );
						}
					}
					default:
						return false;
				}
			}
			// Must be called before the backup starts. The handler does this just before
			// backupUSB, with the value it read from the checkbox on the UI thread.
			public void setShouldKeepTextAttachments( boolean shouldKeep )
			{
				shouldKeepSMSAttachments = shouldKeep;
			}
		};
		backupButton.addSelectionListener(
			new SelectionAdapter()
			{
				// These fields live on the one listener instance, so they carry over between
				// clicks. The not-trusted counter counts repeated failures across attempts.
				boolean includeAttachments=true;
				private int _troubleshootNotTrusted = 0;
				public void widgetSelected(SelectionEvent e)
				{
					// Each click starts a new worker thread, so the blocking pairing check and the
					// backup never freeze the UI. The first step, run synchronously, disables the
					// controls and reads the checkbox before any backup work.
					Thread backupWorkThread = new Thread(
						new Runnable()
						{
							public void run()
							{
								inMainThread(
									backupWindow,
									new Runnable()
									{
										public void run()
										{
											contactUsButton.setEnabled( false );
											contactUsButton.setVisible( false );
											backupButton.setEnabled( false );
											cancelButton.setText( "Cancel Backup and Close This Window" );
											buttons.pack();
											backupWindow.layout();
											// The checkbox can only be read on the UI thread, so
											// it is read here and stored in the field for the
											// worker.
											includeAttachments = (includeAttachmentsCheckbox==null)?true:includeAttachmentsCheckbox.getSelection();
											manageBackupsButton.setEnabled(false);
											ConnectedDeviceInfo deviceInfo = getConnectediOSInfo();
											if( deviceInfo != ConnectedDeviceInfo.CANNOT_CHECK )
											{
												progressTextArea.append(dateTimeFormatShort.format( new Date() ) + " - " );
											    if( deviceInfo == null )  //  no device found
												{
													progressTextArea.append( "No iOS device detected via USB." );
												}
												else
												{
													progressTextArea.append( deviceInfo._deviceDescription +
											                                 " detected via USB, protocol is " +
											                                 deviceInfo._speedDescription );
												}
												progressTextArea.append( "\n\n" );
											}
										}
									}
								);
								// The backup folder is created up front. mkdirs also succeeds
								// silently when it already exists.
								File backupFolder = BackupLoader.getFilteredBackupFolder();
								backupFolder.mkdirs();
								progressCB.progressCallbackMessage("Looking to see if device needs trust dialog...");
								int pairingStatus = DeviceBattery.getPairingStatus();
					            // A non-zero pairing status means the backup cannot run. The
					            // handler explains the problem, restores the controls and returns
					            // without calling backupUSB.
					            if( pairingStatus != 0 )
					            {
									boolean promptedForDrivers = false;
									// NOT TRUSTED, can't make the backup
									if( !Util.IS_MAC )
									{
										// On Windows, if the driver registry entry is missing but
										// a device is still visible over USB, the missing driver
										// is the likely cause. The driver message then replaces
										// the status-specific advice below.
										if( !hasMobileDeviceSupportRegistryKey() )
										{
											ConnectedDeviceInfo deviceInfo  = getConnectediOSInfo();
											if( deviceInfo != null && deviceInfo != ConnectedDeviceInfo.CANNOT_CHECK )
											{
												progressCB.progressCallbackMessage( "It looks like you may need to install the necessary iPhone/iPad drivers for your PC to initiate the iPhone \"trust\" dialog and start a backup. " +
																					"Please click the button below titled \"Download Windows iOS Drivers\" or go to this URL to download the drivers.\n" +
												                                    "https://vendor.example/downloads/AppleMobileDeviceSupport64.msi\n\n" +
												                                    "Unplug your device, run the downloaded installer, and then reconnect your device. " +
												                                    "Then please try making the backup again. " +
											                                        "(Error code: " + pairingStatus + ")\n\n" );
												promptedForDrivers = true;
											}
										}
										// On every non-Mac pairing failure the driver download
										// button is shown and made the default, even when the
										// drivers look installed.
										inMainThread(
												backupWindow,
												new Runnable()
												{
													public void run()
													{
														if( downloadInstallerButton.isDisposed() ) return;
														downloadInstallerButton.setEnabled( true );
														downloadInstallerButton.setVisible( true );
														backupWindow.setDefaultButton( downloadInstallerButton );
													}
												}
											);
									}
									if( !promptedForDrivers )
									{
										switch( pairingStatus )
										{
											case -18:
												progressCB.progressCallbackMessage(
													"It looks like the \"Trust\" dialog request was previously rejected. "+
													"Please do the following to reprompt the iOS Trust dialog:\n"+
													"    1) Unplug your iPhone.\n"+
													"    2) Wait 10 seconds.\n"+
													"    3) Plug the iPhone back in.\n"+
													"    4) Unlock the iPhone screen.\n"+
													"    5) Look at the iPhone screen and respond to any dialog windows on the iPhone. Tap \"Trust\" for the dialog \"Trust this Computer?\"\n"+
													"    6) Click Make Backup to try backing up again.\n"+
													"Please click \"Contact Support\" below if you continue to receive this error, or are not seeing the trust dialog.");
												break;
											case -17:
											case -19:
												progressCB.progressCallbackMessage(
													"It looks like the \"Trust\" dialog request on your iPhone/iPad has not been answered yet. "+
													"Please unlock and look at the iPhone screen and respond to any dialog boxes on the device. Tap \"Trust\" for the dialog \"Trust this Computer?\"  " +
													"Please click \"Contact Support\" below if you continue to receive this error, or are not seeing the trust dialog on your iPhone. "+
													"(Error code: " + pairingStatus + ")");
												break;
											case -3:
												progressCB.progressCallbackMessage(
														"It does not look like there is an iPhone or iPad connected via USB. " +
														"Please try unlocking your device's screen, reconnecting your device, " +
														"changing USB cables, and/or changing USB ports. " +
														"Please click \"Contact Support\" below if you continue to receive this error.");
												break;
											default:
												progressCB.progressCallbackMessage(
													"Device NOT already trusted with computer. "+
													"Please click 'Trust' on your device and then click Make Backup again. " +
													"If you do not see a popup dialog on the iPhone/iPad asking you to trust the computer, please unplug and plug in the device and try again. "+
												    "(Error code " + pairingStatus + ")");
												// Every third generic not-trusted failure opens the
												// troubleshooting page and resets the count. Clicks
												// one and two only log the message, click three
												// opens the browser, and the count starts over.
												_troubleshootNotTrusted++;
												if( _troubleshootNotTrusted > 2 )
												{
													String helpURL = "https://vendor.example/support/knowledge-base/textmessage-device-not-trusted/";
													progressCB.progressCallbackMessage("Opening browser to "+helpURL);
													_troubleshootNotTrusted = 0;
													Util.openURLInBrowser(helpURL);
												}
												break;
										}
									}
									// Puts the controls back to idle. Each early return stops at
									// the first disposed widget, so a window closed during the
									// check is not touched.
									inMainThread(
											backupWindow,
											new Runnable()
											{
												public void run()
												{
													if( backupButton.isDisposed() ) return;
													backupButton.setEnabled( true );
													if( cancelButton.isDisposed() ) return;
													cancelButton.setEnabled( true );
													cancelButton.setText( "Close This Window" );
													if( backupWindow.isDisposed() ) return;
													backupWindow.layout();
													if( contactUsButton.isDisposed() ) return;
													contactUsButton.setEnabled( true );
													contactUsButton.setVisible( true );
													if( manageBackupsButton.isDisposed() ) return;
													manageBackupsButton.setEnabled( true );
												}
											}
										);
									return;
					            }
								progressCB.setShouldKeepTextAttachments(includeAttachments);
					            // Blocks until the backup finishes, fails or is cancelled. Zero
					            // means success, any other value is an error code.
					            final int backupErrorCode = DeviceBattery.backupUSB(backupFolder.getAbsolutePath(), progressCB);
								inMainThread(
										backupWindow,
										new Runnable()
										{
											public void run()
											{
												if( backupButton.isDisposed() ) return;
												backupButton.setEnabled( true );
												if( cancelButton.isDisposed() ) return;
												cancelButton.setEnabled( true );
												cancelButton.setText( "Close This Window" );
												if( backupWindow.isDisposed() ) return;
												backupWindow.layout();
												if( progressTextArea.isDisposed() ) return;
												// On success the user is told to restart the
												// program, presumably so it picks up the new backup.
												// The support button is hidden again.
												if( backupErrorCode == 0 ) // success!
												{
													String finished = "Backup is finished! Please restart "+Util.getProductName()+"!";
													progressTextArea.append(finished);
													statusLabel.setText(finished);
													contactUsButton.setVisible( false );
													contactUsButton.setEnabled( false );
												}
												else
												{
													// On failure, a fresh device line and both
													// free-space figures are logged first to help
													// diagnose the error. Any failure while measuring
													// space is logged as one line instead.
													updateConnectedDeviceInfo.run();
													try
													{
														progressTextArea.append("DM Free space: "+FileUtils.byteCountToDisplaySize( Util.getAppDirCapacity() ) + "\n");
														progressTextArea.append("App support free space: "+FileUtils.byteCountToDisplaySize( Util.getAppdataCapacity() ) + "\n");
													}
													catch( Throwable t )
													{
														progressTextArea.append("Error calculating free space\n");
													}
													// Default failure text shows the code with its sign
													// flipped, so -105 appears as (105). The cases below
													// replace it for codes that have a known cause.
													String errorFinished = "Backup failed, please retry the backup or click Contact Support below if you need assistance. ("+(backupErrorCode*-1)+")";
													if( !Util.IS_MAC )
													{
														if( !downloadInstallerButton.isDisposed() )
														{
															downloadInstallerButton.setEnabled( true );
															downloadInstallerButton.setVisible( true );
															backupWindow.setDefaultButton( downloadInstallerButton );
														}
													}
													String iTunesFinder = Util.WORD_FOR_ITUNES;
													switch( backupErrorCode )
													{
														case -208:
															errorFinished = "The device timed-out while waiting for your passcode to be entered to approve making the backup.\nPlease try the backup again and enter your passcode on the device when prompted. "+
																"Please click Contact Support if you need further assistance with this error.";
															break;
														case -207:
															errorFinished = "Backup failed because there is an mobile device management profile on the iPhone that requires encrypted backups on this iPhone but the encrypted backup setting is not enabled on the iPhone. "+
																            "Please set up encrypted backups in "+iTunesFinder+" and then try your backup again. "+
																            "Please click Contact Support if you need further assistance with this error.";
															break;
														// For the disk-capacity code the backup folder path
														// is logged too, so the user can see which drive is
														// full.
														case 617:
															File backupFolder = BackupLoader.getFilteredBackupFolder();
															progressTextArea.append( "Backup folder is: " + backupFolder.getAbsolutePath() );
															errorFinished = "Backup failed because the hard drive is nearing capacity. "+
																            "Please click Contact Support below for assistance. ("+(backupErrorCode*-1)+")";
															break;
															
													}
													progressTextArea.append( errorFinished );
													progressTextArea.append( "\n\n" );

													statusLabel.setText(errorFinished);
													contactUsButton.setVisible( true );
													contactUsButton.setEnabled( true );
												}
												// The exit button becomes usable only after the
												// first backup attempt has ended, success or
												// failure.
												if( closeDTMButton.isDisposed() ) return;
												closeDTMButton.setEnabled( true );
											}
										}
									);
							}
						}
						);
					runningBackups.add(backupWorkThread);
					backupWorkThread.start();
				}
			}
		);
		// Stops any USB backup in progress, interrupts every worker thread ever started, and
		// closes the window. It then clears backupWindow so the next presentBackupUI builds a new
		// window.
		cancelButton.addSelectionListener(
			new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					if( Main.DEBUG ) System.out.println("Cancel button widget selected "+backupWindow);
					DeviceBattery.cancelBackupUSB();
					for( Thread t : runningBackups )
						t.interrupt();
					backupWindow.close();
					backupWindow = null;
				}
			}
		);
		// Runs the same cancel steps when the window is closed from its title bar, so a backup
		// cannot keep running after its window is gone.
		backupWindow.addListener(
				SWT.Close,
				new Listener()
				{
					public void handleEvent(Event e)
					{
						if( Main.DEBUG ) System.out.println("Close button event "+backupWindow);
						DeviceBattery.cancelBackupUSB();
						for( Thread t : runningBackups )
							t.interrupt();
						backupWindow = null;
					}
				}
			);
		contactUsButton.addSelectionListener(
				new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						// Sends only the tail of the log. With 1500 characters startIndex is 500,
						// so the last 1000 are kept, and a log of 1000 or fewer is sent whole.
						String backupsText = progressTextArea.getText();
						int startIndex = backupsText.length()-1000;
						if( startIndex > 0 )
							backupsText = backupsText.substring( startIndex );
						backupsText = URLEncoder.encode( backupsText );
						// URLEncoder encodes spaces as +. They are rewritten to %20 so the support
						// form sees spaces, while literal plus signs stay %2B.
						backupsText = backupsText.replaceAll( "\\+", "%20" );
						Util.openURLInBrowser( "http://vendor.example/support.html?dbr=%0A%0A%3D%3DWRITE%20MESSAGE%20ABOVE%20HERE%3D%3D%0A" + backupsText );
					}
				}
			);
			// Polls for the device: first after 1 second, then every 5 seconds. It reschedules
			// itself until the device label is disposed, which ends the loop once the window
			// closes.
			Runnable runnableConnectedDevice = new Runnable()
			{
				public void run()
				{
					if( connectedDeviceLabel.isDisposed() ) return;
					updateConnectedDeviceInfo.run();
					connectedDeviceLabel.getDisplay().timerExec(5000, this );
				}
			};
			connectedDeviceLabel.getDisplay().timerExec(1000, runnableConnectedDevice );
		backupWindow.open();
	}

	/**
	 * Adds the View/Delete Backups button to the main backup window and returns it, so the backup
	 * flow can disable it while a backup runs. Clicking it opens a modal list window. The button
	 * stays disabled until that window closes.
	 */
	private static Button addBackupManagementUI( final Shell backupWindow, final String kindOfData )
	{
		final Button openWindowButton = new Button( backupWindow, SWT.PUSH );
		openWindowButton.setText( "View/Delete Backups" );
		GridData buttonData = new GridData();
		buttonData.horizontalSpan = 2;
		openWindowButton.setLayoutData(buttonData);

		openWindowButton.addSelectionListener(
				new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						final Shell backupListShell = new Shell( backupWindow.getDisplay(), SWT.PRIMARY_MODAL|SWT.RESIZE|SWT.CLOSE|SWT.TITLE );
						backupListShell.setImages( Main.icons );
						Rectangle clientConstraints = Util.calculateWindowLocation( backupWindow, backupWindow.getDisplay(), 1000, 500 );
						backupListShell.setSize( clientConstraints.width, clientConstraints.height );
						backupListShell.setLocation( clientConstraints.x+20, clientConstraints.y+20 );
						backupListShell.setText( kindOfData+"-Only Backups List" );
						// Re-enables the opening button when the list closes, unless the main
						// window has already been disposed.
						backupListShell.addListener(
								SWT.Close,
								new Listener()
								{
									public void handleEvent(Event e)
									{
										if( Main.DEBUG ) System.out.println("Close button event "+backupListShell);
										if( !openWindowButton.isDisposed() )
											openWindowButton.setEnabled( true );
									}
								}
							);
						GridLayout gridLayout = new GridLayout();
						backupListShell.setLayout( gridLayout );
						Table table = new Table (backupListShell, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION );
						table.setLinesVisible(true);
						table.setHeaderVisible(true);
						GridData data = new GridData( SWT.FILL, SWT.BEGINNING, true, true );
						data.heightHint = 200;
						table.setLayoutData( data );
						// Column order fixes the indices that populateBackupsTable writes into: 0
						// name, 1 model, 2 completion date, 3 folder, 4 folder modification time.
						String [] titles = {"Device Name", "Device Model", "Date Completed", "Folder Name", "Folder Last Modified" };
						for (String title : titles) {
							TableColumn column = new TableColumn (table, SWT.NONE);
							column.setText (title);
						}
						populateBackupsTable( table );

						Composite buttons = new Composite(backupListShell, SWT.NONE);
						buttons.setLayout(new RowLayout());
						final Button deleteBackup = new Button( buttons, SWT.PUSH );
						deleteBackup.setText( "Delete Selected Backup" );
						deleteBackup.addSelectionListener(
								new SelectionAdapter()
								{
									public void widgetSelected(SelectionEvent e)
									{
										// Each row carries its backup folder as item data, which
										// is what the buttons below act on. Anything other than
										// exactly one selected row is ignored.
										TableItem[] selectedTableItems = table.getSelection();
							            if( selectedTableItems.length != 1 )
							                return;
										deleteBackup.setEnabled(false);
							            final File toDelete = (File) selectedTableItems[0].getData();
							            if( Main.DEBUG ) System.out.println("trashing backup: "+toDelete);
										// A modal progress dialog stays up while the folder is
										// moved to the trash or recycle bin on a worker thread.
										// Afterwards the table is rebuilt on the UI thread and the
										// dialog is closed.
										final Shell loading = Main.dialogIt( "Moving "+toDelete+" to "+((Util.IS_MAC)?"Trash":"Recycle Bin"), "Deleting Backup", backupListShell.getDisplay(), null, backupListShell, true, true);
										Thread t = new Thread(
												new Runnable()
												{
													public void run()
													{
														Util.quickDeleteFile( toDelete );
														inMainThread( backupListShell,
																		 new Runnable()
																		 {
																			 public void run()
																			 {
																				 deleteBackup.setEnabled( true );
																				 table.removeAll();
																			     // Rebuilding from disk, rather than removing the one
																			     // row, keeps the table in line with what the
																			     // deletion actually left behind.
																			     populateBackupsTable( table );
																			     table.setRedraw( true );
																			     table.layout( true );
																			     loading.close();
																			     loading.dispose();
																			 }
																		 });
													}
												}
											);
										t.start();
									}
								}
						);

						final Button revealBackupButton = new Button( buttons, SWT.PUSH );
						revealBackupButton.setText( "Reveal Backup's Folder" );
						revealBackupButton.setEnabled(false);
						revealBackupButton.addSelectionListener(
								new SelectionAdapter()
								{
									public void widgetSelected(SelectionEvent e)
									{
										TableItem[] selectedTableItems = table.getSelection();
							            if( selectedTableItems.length != 1 )
							                return;
							            File backupToReveal = (File) selectedTableItems[0].getData();
										Util.openFolderInFinderExplorer( backupToReveal );
									}
								}
						);

						// Shown only when the selected backup still has a Snapshot subfolder. The
						// table selection handler turns it on and off.
						final Button finalizeButton = new Button( buttons, SWT.PUSH );
						finalizeButton.setText( "Finalize Stuck Backup" );
						finalizeButton.setVisible(false);
						finalizeButton.setEnabled(false);
						finalizeButton.addSelectionListener(
								new SelectionAdapter()
								{
									public void widgetSelected(SelectionEvent e)
									{
										finalizeButton.setEnabled(false);
										TableItem[] selectedTableItems = table.getSelection();
                                        if( selectedTableItems.length != 1 )
                                            return;
                                        File backupToFinalize = (File) selectedTableItems[0].getData();
			                            final Shell loading = Main.dialogIt( "Moving files in "+backupToFinalize.getName()+" to their final spots...", "Finalizing Backup", backupListShell.getDisplay(), null, backupListShell, true, true);
			                            Thread t = new Thread(
		                                    new Runnable()
		                                    {
		                                        public void run()
		                                        {
		                                            // Moves the contents of Snapshot up into the backup
		                                            // folder and then removes Snapshot. If there is no
		                                            // Snapshot, nothing is moved and the dialog just
		                                            // closes. A failed move closes the dialog too, keeps
		                                            // the button for another try and is shown to the user.
		                                            File snapshot = new File( backupToFinalize, "Snapshot" );
		                                            // One-element array so the worker thread can pass an
		                                            // exception to the UI runnable, which can only
		                                            // capture effectively final locals.
		                                            final IOException[] failure = new IOException[1];
		                                            if( snapshot.exists() )
		                                            {
							                            try
														{
							                                moveDirToDir( snapshot, backupToFinalize, true );
							                                FileUtils.deleteQuietly( snapshot );
														}
							                            catch( IOException ioe )
														{
							                               failure[0] = ioe;
														}
		                                            }
							                        inMainThread( backupListShell,
		                                                      new Runnable()
		                                                      {
		                                                          public void run()
		                                                          {
		                                                              if( !finalizeButton.isDisposed() )
		                                                              {
			                                                              // After a failure the button stays visible and
			                                                              // enabled for another attempt. After a success it is
			                                                              // hidden.
			                                                              finalizeButton.setEnabled( failure[0] != null );
			                                                              finalizeButton.setVisible( failure[0] != null );
		                                                              }
		                                                              if( !loading.isDisposed() )
		                                                              {
			                                                              loading.close();
			                                                              loading.dispose();
		                                                              }
		                                                              if( failure[0] != null )
		                                                              {
			                                                              // Wrapped in a RuntimeException for the error
			                                                              // dialog, keeping the original exception as the
			                                                              // cause.
			                                                              Main.showUnexpected( new RuntimeException( failure[0].getMessage(), failure[0] ), backupListShell );
		                                                              }
		                                                          }
			                                                  });
		                                        }
		                                   }
		                                );
		                                t.start();
									}
								}
						);
						// Updates the buttons on each selection: the finalize button follows
						// whether a Snapshot folder exists, and reveal is enabled once a row is
						// picked. Reveal stays enabled afterwards, even after a deletion.
						table.addSelectionListener(
								new SelectionAdapter()
								{
									public void widgetSelected(SelectionEvent e)
									{
										TableItem[] selectedTableItems = table.getSelection();
							            if( selectedTableItems.length != 1 )
							                return;
							            File backupToFinalize = (File) selectedTableItems[0].getData();
							            File snapshot = new File( backupToFinalize, "Snapshot" );
							            boolean turnOn = snapshot.exists();
							            finalizeButton.setEnabled( turnOn );
							            finalizeButton.setVisible( turnOn );
							            revealBackupButton.setEnabled(true);
									}
								}
						);

						backupListShell.open();
						openWindowButton.setEnabled( false );
					}
				}
		);
		return openWindowButton;
	}
	/**
	 * Fills the table with one row per subfolder of the filtered backup folder. Each row stores
	 * its File as item data. Name, model and completion date come from the folder's Info.plist
	 * when it can be read. The folder name and modification time are always filled in.
	 */
	private static void populateBackupsTable( Table table )
	{
		File backupFolder = BackupLoader.getFilteredBackupFolder();
		File[] backupArray = backupFolder.listFiles(
        		new FileFilter()
        		{
        			public boolean accept( File fileToAccept )
        			{
        				return fileToAccept.isDirectory();
        			}
        		}
        	);
		// listFiles returns null when the folder is missing or cannot be read. The table is then
		// left empty.
		if( backupArray == null ) backupArray = new File[0];
		ArrayList<File> backups = new ArrayList<File>();
		for( File backup : backupArray )
		{
			backups.add(backup);
		}

        final DateFormat shortFormatter = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );
        table.removeAll();
        for (File backup : backups)
        {
        	if( Main.DEBUG ) System.out.println( "Adding table item for: " + backup.getName() );
        	TableItem item = new TableItem (table, SWT.NONE);
            item.setText(3, backup.getName() );
            item.setData( backup );
        	File infoPlist = new File(backup, "Info.plist" );
        	// Any parse or cast failure is swallowed and leaves columns 0 to 2 blank for that row.
        	// Only the keys that are present are written.
        	if( infoPlist.exists() )
        	{
        		try
        		{
					NSDictionary infoDict = (NSDictionary) PropertyListParser.parse( infoPlist );
					if( infoDict != null )
					{
						NSString nsname = (NSString) infoDict.objectForKey( "Display Name");
						if( nsname != null )
						{
							item.setText( 0, nsname.toString() );
						}
						NSString nsType = (NSString) infoDict.objectForKey( "Product Type");
						if( nsType != null )
						{
							// The raw product type is converted to a readable model name before
							// display.
							item.setText( 1, Splitter.mapTypeToName( nsType.toString() ) );
						}
						NSDate nsdate = (NSDate) infoDict.objectForKey( "Last Backup Date");
						if( nsdate != null )
						{
							Date actualBackupDate = nsdate.getDate();
							String backupDate = shortFormatter.format(actualBackupDate);
							item.setText(2, backupDate);
						}
					}
        		}
        		catch( Throwable t ) {}
        	}
            String lastMod = shortFormatter.format( new Date(backup.lastModified()) );
            item.setText(4, lastMod );
        }
        // Columns are packed after all rows are added, so each fits its widest cell.
        for (int i=0; i<table.getColumnCount(); i++) {
            table.getColumn (i).pack ();
        }
	}

	/**
	 * Contract between the backup runner and its UI. The one implementation in this class is the
	 * anonymous progress object in presentBackupUI, which is passed to DeviceBattery.backupUSB.
	 */
	public static interface BackupCallbacks
	{
		public void progressCallbackMessage( String msg );
		public void progressCallbackPercent( final double percent );
		public boolean shouldKeepThisFile( String deviceName, String backupName );
		public void setShouldKeepTextAttachments( boolean shouldKeep );
	}

	/**
	 * Description and USB speed text of a detected device. The CANNOT_CHECK instance, with null
	 * fields, is a marker compared by identity to mean the scan could not run.
	 */
	private static class ConnectedDeviceInfo
	{
		public ConnectedDeviceInfo(String dev, String speed){ _deviceDescription=dev;_speedDescription=speed; }
		private static ConnectedDeviceInfo getCannotCheck(){ return new ConnectedDeviceInfo(null,null); }
		public static final ConnectedDeviceInfo CANNOT_CHECK = getCannotCheck();
		public String _deviceDescription, _speedDescription;
	}
	/**
	 * Makes sure a failing USB scan is reported only once per run, even though the poller calls it
	 * every 5 seconds.
	 */
	private static boolean _hasReportedConnectedInfoCrash = false;
	/**
	 * Scans USB for an iPhone or iPad and returns its name and speed. It returns null when the
	 * scan ran and found none, and CANNOT_CHECK when the scan is unsupported on this system or
	 * anything throws. Each branch searches the USB device tree breadth first with a work list and
	 * stops at the first match.
	 */
	private static ConnectedDeviceInfo getConnectediOSInfo()
	{
		try
		{
			if( Util.IS_MAC )
			{
				if( Util.isCatalinaOrHigher() )
				{
					// Newer macOS versions are queried for JSON output. The top-level
					// SPUSBDataType array seeds the work list, and each node's _items children are
					// queued after it.
					String [] argz = {"system_profiler", "-json", "SPUSBDataType" };
					Process p = Runtime.getRuntime().exec( argz );
					JsonReader gsonReader = new JsonReader( new InputStreamReader( p.getInputStream() ) );
					TreeMap<String,Object> jsonTree = ThirdPartyExportUtil.gsonParseObject( gsonReader );
					gsonReader.close();
					LinkedList<TreeMap<String,Object>> workList = new LinkedList<TreeMap<String,Object>>();
					Object maybeUSBTypeArray = jsonTree.get("SPUSBDataType" );
					if( maybeUSBTypeArray != null && maybeUSBTypeArray instanceof LinkedList )
					{
						for( Object anItemObj : (LinkedList)maybeUSBTypeArray )
						{
							if( anItemObj != null && anItemObj instanceof TreeMap ) workList.add( (TreeMap<String,Object>)anItemObj );
						}
					}
					while( !workList.isEmpty() )
					{
						TreeMap<String,Object> worklistItem = workList.removeFirst();
						Object maybeName = worklistItem.get("_name");
						if( maybeName != null && maybeName instanceof String )
						{
							String name = (String) maybeName;
							if( name.equals("iPhone") || name.equals("iPad") )
							{
								Object maybeSpeed = worklistItem.get("device_speed");
								if( maybeSpeed != null && maybeSpeed instanceof String )
								{
									String speed = (String) maybeSpeed;
									String usbSpeedDescription;
									// The system profiler speed names map to USB versions. Any
									// other value is shown as the raw string.
									if( speed.equals( "high_speed" ) )
									{
										usbSpeedDescription = "2.0";
									}
									else if( speed.equals( "super_speed" ) )
									{
										usbSpeedDescription = "3.0 Super Speed";
									}
									else if( speed.equals( "super_speed_plus" ) )
									{
										usbSpeedDescription = "3.1 Super Speed+";
									}
									else
									{
										usbSpeedDescription = speed;
									}
									return new ConnectedDeviceInfo( name, usbSpeedDescription );
								}
							}
						}
						Object maybeItemsArray = worklistItem.get("_items");
						if( maybeItemsArray != null && maybeItemsArray instanceof LinkedList )
						{
							for( Object anItemObj : (LinkedList)maybeItemsArray )
							{
								if( anItemObj != null && anItemObj instanceof TreeMap ) workList.add( (TreeMap<String,Object>)anItemObj );
							}
						}
					}
					return null;
				}
				else
				{
					// Older macOS versions are queried for XML property-list output, which parses
					// to an array of dictionaries. Here the work list holds arrays, and nested
					// _items arrays are queued.
					String [] argz = {"system_profiler", "-xml", "SPUSBDataType" };
					Process p = Runtime.getRuntime().exec( argz );
					LinkedList<NSArray> workList = new LinkedList<NSArray>();
					NSArray listOfDicts = (NSArray) PropertyListParser.parse( p.getInputStream() );
					p.getInputStream().close();
					workList.add( listOfDicts );
					while( !workList.isEmpty() )
					{
						NSArray listOfUSB = workList.removeFirst();
						for( NSObject nsobj : listOfUSB.getArray() )
						{
							if( nsobj instanceof NSDictionary )
							{
								NSDictionary dict = (NSDictionary) nsobj;
								if( dict.containsKey( "_name" ) )
								{
									NSObject nameObj = dict.objectForKey( "_name" );
									if( nameObj instanceof NSString )
									{
										String name = nameObj.toString();
										if( name.equals("iPhone") || name.equals("iPad") )
										{
											NSObject maybeSpeed = dict.objectForKey("device_speed");
											if( maybeSpeed != null && maybeSpeed instanceof NSString )
											{
												String speed = maybeSpeed.toString();
												String usbSpeedDescription;
												if( speed.equals( "high_speed" ) )
												{
													usbSpeedDescription = "2.0";
												}
												else if( speed.equals( "super_speed" ) )
												{
													usbSpeedDescription = "3.0 Super Speed";
												}
												else if( speed.equals( "super_speed_plus" ) )
												{
													usbSpeedDescription = "3.1 Super Speed+";
												}
												else
												{
													usbSpeedDescription = speed;
												}
												return new ConnectedDeviceInfo( name, usbSpeedDescription );
											}
										}
									}
								}
								if( dict.containsKey( "_items" ) )
								{
									NSObject itemsObj = dict.objectForKey( "_items" );
									if( itemsObj instanceof NSArray )
										workList.add( (NSArray)itemsObj );
								}
							}
						}
					}
					return null;
				}
			}
			else if( Util.atLeastWindows10() )
			{
				// The helper executable is expected in the parent of the Java home directory. If
				// it is missing the scan reports no device, not CANNOT_CHECK.
				File jreBin = new File( System.getProperty("java.home") );
				File usbviewExe = new File( jreBin.getParentFile(), "usbview2.exe" );
				if( !usbviewExe.exists() )
				{
					System.out.println( usbviewExe + " does not exist" );
					return null;
				}
				String [] argz = {usbviewExe.getAbsolutePath(), "/json" };
				Process p = Runtime.getRuntime().exec( argz );
				BufferedReader is = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
				while( true )
				{
					String line = is.readLine();
					if( line == null ) break;
					// Only output lines that start with { are parsed, each as a JSON object on its
					// own. Devices hang under the object's values, and child devices are reached
					// through their Details lists.
					if( line.startsWith( "{" ) )
					{
						JsonReader gsonReader = new JsonReader( new StringReader( line ) );
						TreeMap<String,Object> jsonTree = ThirdPartyExportUtil.gsonParseObject( gsonReader );
						LinkedList<TreeMap<String,Object>> workList = new LinkedList<TreeMap<String,Object>>();
						workList.add( jsonTree );
						while( !workList.isEmpty() )
						{
							TreeMap<String,Object> worklistItem = workList.removeFirst();
							for( String key : worklistItem.keySet() )
							{
								Object maybeItem = worklistItem.get( key );
								if( maybeItem == null || !( maybeItem instanceof TreeMap ) )
									continue;
								TreeMap<String,Object> item = (TreeMap<String,Object>) maybeItem;
								Object maybeIProductArray = item.get("iProduct");
								if( maybeIProductArray != null && maybeIProductArray instanceof LinkedList )
								{
									LinkedList iProductArray = (LinkedList) maybeIProductArray;
									// iProduct must be a two-element list whose second element is
									// the product string. Only exactly iPhone or iPad count as a
									// match.
									if( iProductArray.size() == 2 )
									{
										Object secondItem = iProductArray.get(1);
										if( secondItem != null && secondItem instanceof String )
										{
											if( secondItem.equals("iPhone") || secondItem.equals("iPad") )
											{
												String itemDescription = (String) secondItem;
												String usbSpeedDescription = "unknown";
												Object speed = item.get("bcdUSB");
												if( speed != null && speed instanceof Double )
												{
													Double asNum = (Double)speed;
													int asInt = asNum.intValue();
													// bcdUSB holds the USB version as binary-coded
													// decimal: 0x0200 (512) is 2.0, 0x0300 is 3.0,
													// 0x0310 is 3.1. Anything above 0x0310, such as
													// 0x0320, is reported as better than 3.1.
													if( asInt > 0x0310 )
													{
														usbSpeedDescription = "Better than 3.1 Super Speed+";
													}
													else if( asInt >= 0x0310 )
													{
														usbSpeedDescription = "3.1 Super Speed+";
													}
													else if( asInt >= 0x0300 )
													{
														usbSpeedDescription = "3.0 Super Speed";
													}
													else if( asInt >= 0x0200 )
													{
														usbSpeedDescription = "2.0";
													}
													else if( asInt >= 0x0110 )
													{
														usbSpeedDescription = "1.1 Low Speed";
													}
													else if( asInt >= 0x0100 )
													{
														usbSpeedDescription = "1.0 Low Speed";
													}
													else
													{
														usbSpeedDescription = "unknown (" + asInt +")";
													}
												}
												else
												{
													usbSpeedDescription = "unknown (" + speed +")";
												}
												is.close();
												return new ConnectedDeviceInfo( itemDescription, usbSpeedDescription );
											}
										}
									}
								}
								Object maybeDetailsArray = item.get("Details");
								if( maybeDetailsArray != null && maybeDetailsArray instanceof LinkedList )
								{
									LinkedList detailsArray = (LinkedList) maybeDetailsArray;
									// Details entries are removed from the list as they are
									// queued.
									while( !detailsArray.isEmpty() )
									{
										Object detail = detailsArray.removeFirst();
										if( detail != null && detail instanceof TreeMap ) workList.add( (TreeMap<String,Object>)detail );
									}
								}
							}
						}
					}
				}
				is.close();
				return null;
			}
			// Reached on Windows versions below 10 and on any other non-Mac system, where no scan
			// is attempted.
			return ConnectedDeviceInfo.CANNOT_CHECK;
		}
		catch( Throwable t )
		{
			if( !_hasReportedConnectedInfoCrash )
			{
				_hasReportedConnectedInfoCrash = true;
				Util.postCrashReport( t, true );
			}
			return ConnectedDeviceInfo.CANNOT_CHECK;
		}
	}
	/**
	 * Moves the whole contents of srcDir into destDir by copy and delete, recursing into
	 * subfolders, and merges into folders that already exist. Files with the same name in destDir
	 * are overwritten by the copy. srcDir itself is left in place for the caller to remove.
	 */
	private static void moveDirToDir(File srcDir, File destDir, boolean preserveFileDate) throws IOException
	{
		File[] srcFiles = srcDir.listFiles();
		// Fails before anything moves if the source cannot be listed. A null listing means the
		// path is not a readable directory.
		if( srcFiles == null )
			throw new IOException("Failed to list contents of " + srcDir);
		// Check destination
		if( destDir.exists() )
		{
			if( !destDir.isDirectory() )
			{
				throw new IOException("Destination '" + destDir + "' exists but is not a directory");
			}
		}
		else if( !destDir.mkdirs() && !destDir.isDirectory() ) // i.e. nothing here and cannot be made
			throw new IOException("Destination '" + destDir + "' directory cannot be created");
		if( !destDir.canWrite() )
			throw new IOException("Destination '" + destDir + "' cannot be written to");
		// Iterate source directory
		for( File srcFile : srcFiles )
		{
			File dstFile = new File(destDir, srcFile.getName());
			if( srcFile.isDirectory() )
			{
				moveDirToDir(srcFile, dstFile, preserveFileDate);
				// A subfolder is deleted only after its own contents have been moved by the
				// recursive call.
				FileUtils.deleteQuietly( srcFile );
			}
			else
			{
				FileUtils.copyFile(srcFile, dstFile, preserveFileDate);
				FileUtils.deleteQuietly( srcFile );
			}
		}
		// Done last because moving entries into destDir changes its modification time, so setting
		// it earlier would be overwritten.
		if( preserveFileDate )
		{
			destDir.setLastModified(srcDir.lastModified());
		}
	}
	/**
	 * Returns true only when the driver registry entry names a file that exists. A missing key,
	 * unexpected output or any exception gives false.
	 */
	private static boolean hasMobileDeviceSupportRegistryKey()
	{
		// The MobileDeviceDLL value line holds the path of the driver DLL as its third column;
		// the drivers count as installed when that file exists.
		boolean retVal = false;
		try
		{
			ProcessBuilder builder = new ProcessBuilder("reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Apple Inc.\\Apple Mobile Device Support\\Shared");
			Process reg = builder.start();

			try( BufferedReader output = new BufferedReader(new InputStreamReader(reg.getInputStream())) )
			{
				Stream<String> keys = output.lines().filter(l -> !l.isEmpty());
				Stream<String> matches = keys.filter(l -> l.contains("MobileDeviceDLL"));
				Optional<String> key = matches.findFirst();
				if( Main.DEBUG ) System.out.println( key );
				if( key.isPresent() )
				{
					String line = key.get().trim();
					// Splits into at most three fields: value name, type and data. Spaces inside
					// the path stay in the third field. A line with fewer than three fields throws
					// and is caught, which gives false.
					String location = line.split("\\s+", 3)[2];
					if( Main.DEBUG ) System.out.println("location is: " + location);
					retVal = new File( location ).exists();
				}
			}
			// Waits only after the output has been read to its end, so the child process cannot
			// stall on a full output pipe.
			reg.waitFor();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		if( Main.DEBUG ) System.out.println("hasMobileDeviceSupportRegistryKey? "+retVal);
		return retVal;
	}
}
