/*
 * Starts the product variant chosen by Kind.softwareKind. It creates the display and icons, opens
 * that variant's window, and always saves preferences and disposes the display when the window
 * ends. It also holds the shared dialog helpers. askText and runUntilDisposed run blocking event
 * loops, loadBackups fills a filter with backups while a LoadingDialog is shown, and
 * showUnexpected reports errors that escape event handlers.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The start: opens the main window of the product variant Kind.softwareKind.
 */
public class Main {
	/**
	 * True only when the JVM runs with -Ddebug=true.
	 */
	public static final boolean DEBUG = Boolean.getBoolean("debug");
	public static Image[] icons = new Image[0];

	public static void main(String[] args) throws Exception {
		Display.setAppName(Util.getProductName());
		Display display = new Display();
		// Needs the display, so it comes after it is created. Until then icons is an empty array.
		icons = new Image[] {Util.loadImage(display, "res/icon16.png"), Util.loadImage(display, "res/icon32.png")};
		try {
			// Battery variants and the text message and voicemail variants load data before
			// showing their windows. The social media variants open their window and run its loop.
			switch (Kind.softwareKind) {
				case REPAIR:
					new RepairUI(display).open();
					break;
				case SCAVENGER:
					new ScavengerUI(display, new ScavengerFileFilter()).open();
					break;
				case WHATSAPP:
					new ScavengerUI(display, new DecipherChatFileFilter()).open();
					break;
				case BATTERY:
				case PLTOOL:
					// BATTERY and PLTOOL share this path.
					BatteryUI batteryUI = new BatteryUI(display);
					PowerlogFileFilter powerlogs = new PowerlogFileFilter();
					batteryUI.updateWithDeviceInfo(powerlogs);
					loadBackups(display, powerlogs);
					batteryUI.refreshAllFromPDB();
					batteryUI.show();
					batteryUI.runUntilClosed();
					break;
				case TEXTMESSAGE:
					Splitter splitter = new Splitter(display);
					splitter.updateWithPDB(new PDB());
					splitter.updateWithDeviceInfo(new MessagesFileFilter());
					splitter.runImports();
					splitter.refreshAllFromPDB();
					splitter.show();
					splitter.runUntilClosed();
					break;
				case VOICEMAIL:
					SplitterVM voicemail = new SplitterVM(display);
					voicemail.updateWithPDB(new PDB());
					voicemail.updateWithDeviceInfo(new PDBVM());
					voicemail.runImports();
					voicemail.refreshAllFromPDB();
					voicemail.show();
					voicemail.runUntilClosed();
					break;
				case MESSENGER:
					FacebookMessages messenger = new FacebookMessages(display);
					messenger.myShell.open();
					messenger.runUntilClosed();
					break;
				case INSTAGRAM:
					InstagramMessages instagram = new InstagramMessages(display);
					instagram.myShell.open();
					instagram.runUntilClosed();
					break;
				case TWITTER:
					TwitterMessages twitter = new TwitterMessages(display);
					twitter.myShell.open();
					twitter.runUntilClosed();
					break;
				case TIKTOK:
					TikTokMessages tiktok = new TikTokMessages(display);
					tiktok.myShell.open();
					tiktok.runUntilClosed();
					break;
				default:
					// A kind without a window fails at startup.
					throw new RuntimeException("No window for " + Kind.softwareKind);
			}
		} finally {
			// Runs even when a window throws, before the display is disposed.
			Preferences.savePreferencesInfo();
			display.dispose();
		}
	}

	/**
	 * Loads every backup into filter while a loading window shows the progress.
	 */
	static void loadBackups(Display display, BackupFileFilter filter) {
		final LoadingDialog loading = new LoadingDialog(display, "Loading backups...");
		// The load runs on a worker thread while runAndWait keeps this thread serving the window's
		// events.
		loading.runAndWait(() -> {
			// Adds a note to the log when BackupLoader.loadBackups returns 0.
			if (BackupLoader.loadBackups(filter, loading) == 0) {
				loading.appendText("No backups found.");
			}
		});
		loading.close();
	}

	/**
	 * Asks for a password in a small modal window; null when cancelled.
	 */
	public static String askPassword(Shell parent, String title, String message) {
		// SWT.PASSWORD hides the typed characters.
		return askText(parent, title, message, "", SWT.PASSWORD);
	}

	/**
	 * Asks for a line of text, starting from initial, in a small modal window (style
	 * SWT.PASSWORD hides what is typed); null when cancelled.
	 */
	public static String askText(Shell parent, String title, String message, String initial, int style) {
		final Shell dialog = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialog.setText(title);
		dialog.setLayout(new GridLayout(2, false));
		Label label = new Label(dialog, SWT.WRAP);
		label.setText(message);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		final Text text = new Text(dialog, SWT.BORDER | style);
		text.setText(initial);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// A holder array, so the OK listener can set the result. It stays null if the window is
		// closed any other way.
		final String[] result = new String[1];
		Button ok = new Button(dialog, SWT.PUSH);
		ok.setText("OK");
		ok.addListener(SWT.Selection, e -> {
			result[0] = text.getText();
			dialog.close();
		});
		Button cancel = new Button(dialog, SWT.PUSH);
		cancel.setText(Resources.getLocalizedStringsBundle().getString("CANCEL"));
		// Cancel only closes, so null is returned.
		cancel.addListener(SWT.Selection, e -> dialog.close());
		dialog.setDefaultButton(ok);
		dialog.pack();
		// At least 360 pixels wide, so short prompts still give room for the text field.
		dialog.setBounds(Util.calculateWindowLocation(parent, dialog.getDisplay(), Math.max(dialog.getSize().x, 360), dialog.getSize().y));
		dialog.open();
		// Blocks until the window closes while events keep being served.
		runUntilDisposed(dialog);
		return result[0];
	}

	/**
	 * Runs the event loop until shell is closed. An exception that escapes a handler is shown to
	 * the user, sent as a crash report, and the loop goes on.
	 */
	public static void runUntilDisposed(Shell shell) {
		Display display = shell.getDisplay();
		// Each pass is guarded, so one failing handler does not end the loop or close the window.
		while (!shell.isDisposed()) {
			try {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			} catch (RuntimeException e) {
				showUnexpected(e, shell);
			}
		}
	}

	/** Tells the user in a message over shell what failed, and sends it as a crash report. */
	public static void showUnexpected(RuntimeException e, Shell shell) {
		if (DEBUG) e.printStackTrace();
		Util.postCrashReport(e, false);
		// Falls back to the exception's own text when it has no message. With shell already gone,
		// the message has no parent window.
		MessageDialogs.showPackedModalButtons("This did not work: " + (e.getMessage() != null ? e.getMessage() : e), "Something Went Wrong",
				Display.getCurrent(), shell.isDisposed() ? null : shell, new MessageDialogs.DialogResponder[] {MessageDialogs.OK_DIALOG_RESPONDER}, 350, false);
	}

	/**
	 * Shows message in a message box.
	 */
	public static void dialogIt(String message, String title, Display display, Shell parent) {
		// Without a parent, a new top-level Shell is created to hold the message box.
		MessageBox box = new MessageBox(parent != null ? parent : new Shell(display), SWT.ICON_INFORMATION | SWT.OK);
		box.setText(title);
		box.setMessage(message);
		box.open();
	}

	/**
	 * Opens a small "please wait" window with message and, when busy, a moving progress bar;
	 * it returns at once and the caller closes the window when its work is done.
	 */
	public static Shell dialogIt(String message, String title, Display display, Image image, Shell parent, boolean modal, boolean busy) {
		// APPLICATION_MODAL blocks input to the program's other windows only when modal is set.
		Shell shell = parent != null ? new Shell(parent, SWT.TITLE | SWT.BORDER | (modal ? SWT.APPLICATION_MODAL : SWT.NONE))
				: new Shell(display, SWT.TITLE | SWT.BORDER | (modal ? SWT.APPLICATION_MODAL : SWT.NONE));
		shell.setText(title);
		shell.setLayout(new GridLayout(1, false));
		if (image != null) {
			new Label(shell, SWT.NONE).setImage(image);
		}
		new Label(shell, SWT.WRAP).setText(message);
		if (busy) {
			new ProgressBar(shell, SWT.INDETERMINATE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
		// Sized to fit its message before it opens.
		shell.pack();
		shell.open();
		return shell;
	}
}
