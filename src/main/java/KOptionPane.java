/*
 * Holds a waiting window that worker threads can open and close, with all widget work sent to the
 * SWT UI thread.
 */
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Small message windows that may be opened from any thread.
 */
public class KOptionPane {

	/**
	 * A "please wait" window with a moving bar, opened on the UI thread whichever thread builds
	 * it, until dispose() is called.
	 */
	public static class WaitingDialog {
		private final Display display = Display.getDefault();
		private Shell shell;

		public WaitingDialog(final String title, final String message) {
			if (!display.isDisposed()) {
				// syncExec makes sure shell is set before the constructor returns.
				display.syncExec(() -> shell = Main.dialogIt(message, title, display, null, null, false, true));
			}
		}

		public void dispose() {
			if (!display.isDisposed()) {
				// Asynchronous so a worker thread is not held. shell stays null when the display
				// was already gone at construction.
				display.asyncExec(() -> {
					if (shell != null && !shell.isDisposed()) {
						shell.dispose();
					}
				});
			}
		}
	}
}
