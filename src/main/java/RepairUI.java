/*
 * Lets the user pick a backup folder and rebuild its Manifest.db. chooseAndRepair checks the
 * folder and asks for a password if the backup is encrypted, on the UI thread. It then runs repair
 * on a background thread and posts the result, with the log gathered meanwhile, back to the
 * window. repair keeps the old file as Manifest.db.damaged before writing the rebuilt one.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;


/**
 * The backup repair window: the user picks a backup folder and its damaged Manifest.db is
 * rebuilt by ManifestDBReconstruct and written where the backup reads it.
 */
public class RepairUI {
	private final Shell myShell;
	private final Label status;
	private final ProgressBar progress;
	private final Text log;
	private final Button chooseButton;

	public RepairUI(Display display) {
		myShell = new Shell(display);
		myShell.setText(Util.getProductName());
		myShell.setImages(Main.icons);
		myShell.setLayout(new GridLayout(1, false));
		Label intro = new Label(myShell, SWT.WRAP);
		intro.setText("Pick the folder of a backup whose Manifest.db is damaged. The old file is kept as Manifest.db.damaged.");
		chooseButton = new Button(myShell, SWT.PUSH);
		chooseButton.setText("Choose Backup Folder and Repair...");
		chooseButton.addListener(SWT.Selection, e -> chooseAndRepair());
		status = new Label(myShell, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Shown only while a repair runs.
		progress = new ProgressBar(myShell, SWT.INDETERMINATE);
		progress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progress.setVisible(false);
		log = new Text(myShell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		log.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Shares the main window's saved position and size preferences.
		Rectangle bounds = Util.calculateWindowLocation(null, display, 700, 500, Preferences.MAIN_WINDOW_LOCATION, Preferences.MAIN_WINDOW_SIZE);
		myShell.setBounds(bounds);
		Util.addListenerToSaveLoc(myShell, Preferences.MAIN_WINDOW_LOCATION, Preferences.MAIN_WINDOW_SIZE);
	}

	public void open() {
		myShell.open();
		Main.runUntilDisposed(myShell);
	}

	private void chooseAndRepair() {
		DirectoryDialog dd = new DirectoryDialog(myShell);
		dd.setText("Choose the backup folder to repair");
		String chosen = dd.open();
		// Null means the user cancelled the dialog.
		if (chosen == null) {
			return;
		}
		final File backupFolder = new File(chosen);
		final String password;
		try {
			if (!isBackup(backupFolder)) {
				Main.dialogIt(backupFolder + " is not a backup: it has no Manifest.plist and Manifest.db.", "Not a Backup", myShell.getDisplay(), myShell);
				return;
			}
			if (ManifestDBLocked.isEncrypted(backupFolder)) {
				// A null password means the user cancelled, so nothing starts.
				password = Main.askPassword(myShell, "Backup Password", "This backup is encrypted. Enter its password:");
				if (password == null) {
					return;
				}
			} else {
				password = null;
			}
		} catch (Exception e) {
			Main.dialogIt("Could not read " + backupFolder + ": " + e.getMessage(), "Not a Backup", myShell.getDisplay(), myShell);
			return;
		}
		// The button stays off until the result is posted, so only one repair runs at a time.
		chooseButton.setEnabled(false);
		progress.setVisible(true);
		status.setText("Repairing " + backupFolder + "...");
		log.setText("");
		final ByteArrayOutputStream logBytes = new ByteArrayOutputStream();
		// Autoflush means everything written is already in logBytes when the result is shown.
		final PrintStream logStream = new PrintStream(logBytes, true, StandardCharsets.UTF_8);
		final Display display = myShell.getDisplay();
		// The repair runs off the UI thread so the window stays responsive. Widgets are touched
		// only in the asyncExec block below.
		new Thread(() -> {
			String result;
			try {
				int count = repair(backupFolder, password, logStream);
				result = "Repaired: " + count + " records written to " + new File(backupFolder, "Manifest.db");
			} catch (Keybag.InvalidPasswordException ipe) {
				result = "Wrong password: nothing was changed.";
			} catch (Exception e) {
				e.printStackTrace(logStream);
				result = "The repair failed: " + e;
			}
			final String done = result;
			display.asyncExec(() -> {
				// The window may have been closed during the repair; its widgets can't be used
				// then.
				if (myShell.isDisposed()) {
					return;
				}
				progress.setVisible(false);
				status.setText(done);
				log.setText(new String(logBytes.toByteArray(), StandardCharsets.UTF_8));
				chooseButton.setEnabled(true);
				// The wrong-password case is recognised by this prefix of the result text, so the
				// message set in the catch above must keep it.
				if (done.startsWith("Wrong password")) {
					Main.dialogIt(done, "Wrong Password", display, myShell);
				}
			});
		}).start();
	}

	static boolean isBackup(File backupFolder) {
		return new File(backupFolder, "Manifest.plist").isFile() && new File(backupFolder, "Manifest.db").isFile();
	}

	/**
	 * Rebuilds backupFolder's Manifest.db, decrypting and encrypting it with the manifest key
	 * when the backup is encrypted; returns the number of records. Nothing is changed when the
	 * folder is not a backup or the password is wrong.
	 */
	public static int repair(File backupFolder, String password, PrintStream repairLog) throws Exception {
		if (!isBackup(backupFolder)) {
			throw new IOException(backupFolder + " is not a backup: it has no Manifest.plist and Manifest.db");
		}
		ManifestDBReconstruct rebuilt = new ManifestDBReconstruct();
		File manifestDB = new File(backupFolder, "Manifest.db");
		// The damaged database is read from a temporary copy, decrypted when there is a manifest
		// key, so the original stays untouched during reconstruction.
		File damaged = File.createTempFile("Manifest", ".db");
		// A non-null result from unlock is taken as an encrypted backup, and its manifest key
		// decrypts the copy.
		if (rebuilt.unlock(backupFolder, password) != null) {
			ManifestDBLocked.decryptDamaged(manifestDB, rebuilt.manifestKey, damaged);
		} else {
			PDB.copyFile(manifestDB, damaged);
		}
		// Every write to the backup folder comes after unlock and reconstruct2, so an exception
		// from either, including a wrong password, leaves the folder as it was.
		rebuilt.reconstruct2(damaged, rebuilt.manifestKey, backupFolder);
		damaged.delete();
		// The old database is saved before writeDB overwrites Manifest.db.
		PDB.copyFile(manifestDB, new File(backupFolder, "Manifest.db.damaged"));
		rebuilt.writeDB(manifestDB, repairLog);
		return rebuilt.getRecordList().size();
	}
}
