/*
 * Shows a progress window with a status line, a bar and a log. All widget changes go through the
 * UI thread, so loading code on a worker thread can report through it. runAndWait keeps the UI
 * thread pumping events while the work runs, and askPassword lets the worker block until the user
 * answers.
 */
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The progress window shown while backups and other data are loaded: a status line, a moving
 * bar and a log. Its methods may be called from any thread.
 */
public class LoadingDialog {
	/**
	 * The most recently opened dialog, used by the static setStatusLabel. close clears it only
	 * when it still points at that dialog.
	 */
	private static LoadingDialog current;
	private final Display display;
	private final Shell shell;
	private final Label status;
	private final Text log;

	/**
	 * Builds widgets, so it must be called on the UI thread.
	 */
	public LoadingDialog(Display display, String title) {
		this.display = display;
		shell = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.RESIZE);
		shell.setText(title);
		shell.setImages(Main.icons);
		shell.setLayout(new GridLayout(1, false));
		status = new Label(shell, SWT.NONE);
		status.setText(title);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new ProgressBar(shell, SWT.INDETERMINATE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		log = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY | SWT.WRAP);
		log.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		shell.setBounds(Util.calculateWindowLocation(null, display, 560, 320));
		shell.open();
		current = this;
	}

	private void inUIThread(Runnable r) {
		if (!display.isDisposed()) {
			// Asynchronous so the calling thread never waits. The check skips updates that arrive
			// after the window is closed.
			display.asyncExec(() -> {
				if (!shell.isDisposed()) {
					r.run();
				}
			});
		}
	}

	public void appendText(String text) {
		if(Main.DEBUG) System.out.println(text);
		// Adds a newline when text lacks one, so each call starts a new log line.
		inUIThread(() -> log.append(text + (text.endsWith("\n") ? "" : "\n")));
	}

	/**
	 * Sets the status line of the open loading window, if any.
	 */
	public static void setStatusLabel(String text) {
		final LoadingDialog dialog = current;
		if (dialog != null) {
			dialog.inUIThread(() -> dialog.status.setText(text));
		}
	}

	/**
	 * Asks for a backup's password from any thread; null when cancelled.
	 */
	public String askPassword(String message) {
		final String[] result = new String[1];
		// syncExec blocks the worker until the user answers or cancels.
		display.syncExec(() -> result[0] = Main.askPassword(shell, "Backup Password", message));
		return result[0];
	}

	/**
	 * Runs task on a worker thread while the window stays responsive, and returns when it ends.
	 */
	public void runAndWait(Runnable task) {
		final AtomicBoolean done = new AtomicBoolean();
		// Exceptions from task end the worker thread, not this call.
		Thread worker = new Thread(() -> {
			try {
				task.run();
			} finally {
				// Set in finally, so the loop below ends even when task throws.
				done.set(true);
				// Wakes display.sleep so the loop sees done at once.
				display.wake();
			}
		});
		worker.start();
		// A nested event loop keeps the window redrawing and serves the syncExec and asyncExec
		// calls the task makes.
		while (!done.get()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	public void close() {
		if (current == this) {
			current = null;
		}
		if (!shell.isDisposed()) {
			shell.dispose();
		}
	}
}
