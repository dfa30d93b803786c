/*
 * Answers the programs' licence questions so that nothing is ever registered. Every device counts
 * as a trial, no activations remain, and there is no licence code or latest version. Each dialog
 * that would register something tells the user the licence server can't be reached and returns
 * false. Only getProductCode returns a value that differs between variants, derived from the
 * running kind.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/*
 * Stand-in for the program's side of the vendor's licence server, which can't be reached here.
 * It never registers: every licence code is refused, every device is a trial device and no
 * activations remain, so the trial limits in the programs stay in force.
 */
public class Registration {

	/**
	 * A distinct code for each product variant; it names the variant's preference files.
	 */
	public static int getProductCode() {
		// The character arithmetic yields an int: ordinal 0 gives 65 and ordinal 2 gives 67, so
		// each kind gets its own code.
		return 'A' + Kind.softwareKind.ordinal();
	}

	public static boolean isPerDeviceTrial() {
		return true;
	}

	public static boolean isTrialForUDID(String udid) {
		return true;
	}

	public static long remainingActivations() {
		return 0;
	}

	/** No licence code is ever registered. */
	public static String getLicenseCode() {
		return "";
	}

	public static String getLatestVersionNumber(Shell errorParent) {
		// Null means no known latest version.
		return null;
	}

	public static void licenseLog(String line) {
		if(Main.DEBUG) System.out.println("license: " + line);
	}

	public static void openLicenseManagement() {
		Display display = Display.getDefault();
		// When no window is active, a new shell is made just to parent the box.
		MessageBox box = new MessageBox(display.getActiveShell() != null ? display.getActiveShell() : new Shell(display), SWT.ICON_INFORMATION | SWT.OK);
		box.setText("License");
		box.setMessage("The license server can't be reached, so this copy stays a trial.");
		box.open();
	}

	/**
	 * Would register the licence for the account id; the licence server can't be reached, so the
	 * user is told so and nothing is registered.
	 */
	public static boolean registerUDID(String id, String ownerName, Shell parent, Reloadable toReload) {
		MessageBox box = new MessageBox(parent, SWT.ICON_WARNING | SWT.OK);
		box.setText("License");
		box.setMessage("The license server can't be reached, so " + ownerName + " (" + id + ") can't be registered and stays a trial.");
		box.open();
		return false;
	}

	/**
	 * A dialog asking for a licence code. Every code is refused, since the licence server can't
	 * be reached; toReload is never reloaded.
	 */
	public static boolean dialogForLicenseCode(Shell parent, boolean modal, Reloadable toReload) {
		final Shell dialog = new Shell(parent, SWT.DIALOG_TRIM | (modal ? SWT.APPLICATION_MODAL : SWT.MODELESS));
		dialog.setText("Enter License Code");
		dialog.setLayout(new GridLayout(2, false));
		Label label = new Label(dialog, SWT.WRAP);
		label.setText("License code:");
		final Text code = new Text(dialog, SWT.BORDER);
		GridData codeData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		codeData.widthHint = 240;
		code.setLayoutData(codeData);
		Button register = new Button(dialog, SWT.PUSH);
		register.setText("Register");
		// The dialog stays open after the message, so the user can only cancel or close it.
		register.addListener(SWT.Selection, e -> {
			MessageBox box = new MessageBox(dialog, SWT.ICON_WARNING | SWT.OK);
			box.setText("License");
			box.setMessage("The license server can't be reached, so the code " + code.getText() + " can't be checked. This copy stays a trial.");
			box.open();
		});
		Button cancel = new Button(dialog, SWT.PUSH);
		cancel.setText(Resources.getLocalizedStringsBundle().getString("CANCEL"));
		cancel.addListener(SWT.Selection, e -> dialog.close());
		dialog.setDefaultButton(register);
		dialog.pack();
		dialog.open();
		// The method blocks here until the dialog is disposed, so false is returned only after the
		// dialog closes.
		Main.runUntilDisposed(dialog);
		return false;
	}
}
