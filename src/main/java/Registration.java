import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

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
		return null;
	}

	public static void licenseLog(String line) {
		if(Main.DEBUG) System.out.println("license: " + line);
	}

	public static void openLicenseManagement() {
		Display display = Display.getDefault();
		MessageBox box = new MessageBox(display.getActiveShell() != null ? display.getActiveShell() : new Shell(display), SWT.ICON_INFORMATION | SWT.OK);
		box.setText("License");
		box.setMessage("The license server can't be reached, so this copy stays a trial.");
		box.open();
	}
}
