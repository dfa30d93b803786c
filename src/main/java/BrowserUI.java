/*
 * The constructor builds the window: a shell filled by one SWT Browser, placed from saved
 * preferences, with link and load events sent to the subclass, and then it opens the first page.
 * The other methods drive that page by running jQuery scripts in it, so ensureJavascript must have
 * run on a page before the button methods are used. They move to the UI thread where SWT requires
 * it. runUntilClosed blocks in the event loop until the shell is disposed.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * A program window that is one embedded browser page: the subclass names the first page and
 * answers the page's links (changing) and loads (completed); scripts are run in the page with
 * mainThreadBrowserExec from any thread.
 */
public abstract class BrowserUI implements LocationListener, ProgressListener {
	protected Shell myShell;
	protected Browser myBrowser;

	public BrowserUI(Display display) {
		myShell = new Shell(display);
		myShell.setText(Util.getProductName());
		myShell.setImages(Main.icons);
		myShell.setLayout(new FillLayout());
		myBrowser = new Browser(myShell, SWT.NONE);
		// an error in changing is shown once the browser has been told whether to follow the link,
		// so that a link that changing cancelled leaves the page as it was
		myBrowser.addLocationListener(new LocationListener() {
			public void changing(LocationEvent event) {
				try {
					BrowserUI.this.changing(event);
				} catch (RuntimeException e) {
					display.asyncExec(() -> Main.showUnexpected(e, myShell));
				}
			}

			public void changed(LocationEvent event) {
				BrowserUI.this.changed(event);
			}
		});
		myBrowser.addProgressListener(this);
		Rectangle bounds = Util.calculateWindowLocation(null, display, 1000, 720, Preferences.MAIN_WINDOW_LOCATION, Preferences.MAIN_WINDOW_SIZE);
		myShell.setBounds(bounds);
		Util.addListenerToSaveLoc(myShell, Preferences.MAIN_WINDOW_LOCATION, Preferences.MAIN_WINDOW_SIZE);
		// Called last, once the listeners are in place, so the first page's events reach the
		// subclass; getInitialURL runs inside this constructor, before a subclass's own field
		// initialisers, so it must not rely on them.
		myBrowser.setUrl(getInitialURL());
	}

	/** The page the window opens with. */
	public abstract String getInitialURL();

	/**
	 * Runs script in the page, on the UI thread, waiting for it when called from another thread.
	 */
	public void mainThreadBrowserExec(CharSequence script) {
		final String js = script.toString();
		Display display = myShell.getDisplay();
		// On the UI thread the script runs at once; from any other thread syncExec blocks the
		// caller until it has run there. A disposed browser or display makes the call do nothing.
		if (display.getThread() == Thread.currentThread()) {
			if (!myBrowser.isDisposed()) {
				myBrowser.execute(js);
			}
		} else if (!display.isDisposed()) {
			display.syncExec(() -> {
				if (!myBrowser.isDisposed()) {
					myBrowser.execute(js);
				}
			});
		}
	}

	/**
	 * Makes sure the page has jQuery, which the scripts sent to it use; a page without it gets
	 * res/js/jquery.min.js put in.
	 */
	public void ensureJavascript() {
		// Anything but Boolean TRUE counts as jQuery missing; the file is read relative to the
		// working directory, and a read failure is rethrown unchecked.
		if (!Boolean.TRUE.equals(myBrowser.evaluate("return typeof jQuery != 'undefined';"))) {
			try {
				myBrowser.execute(FileUtils.readFileToString(new File(System.getProperty("user.dir"), "res/js/jquery.min.js"), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Shows the page's register button while no licence is registered. */
	public void showRegisterButton() {
		// An empty licence code means unregistered; the script needs jQuery in the page.
		if (Registration.getLicenseCode().length() == 0) {
			mainThreadBrowserExec("$('#register_button').removeClass('hidden');");
		}
	}

	/** Shows the page's licence-management button. */
	public void showMyLicenseButton() {
		mainThreadBrowserExec("$('#mylicense_button').removeClass('hidden');");
	}

	/**
	 * Runs r on the UI thread, waiting for it, unless one of the given widgets is disposed by
	 * then.
	 */
	public void inMainThread2(final Runnable r, final Composite... mustBeAlive) {
		// Display.getDefault is used rather than the shell's display, and the widgets are checked
		// on the UI thread, so a widget disposed while waiting also stops r; a null widget counts
		// as disposed.
		Display display = Display.getDefault();
		if (display.isDisposed()) {
			return;
		}
		display.syncExec(() -> {
			for (Composite widget : mustBeAlive) {
				if (widget == null || widget.isDisposed()) {
					return;
				}
			}
			r.run();
		});
	}

	/**
	 * Tells the user that folder can't be written to, then shows the page pageRelPath. May be
	 * called from any thread.
	 */
	public void showPermissionsErrorDialog(final File folder, final String pageRelPath) {
		inMainThread2(() -> {
			MessageBox box = new MessageBox(myShell, SWT.ICON_ERROR | SWT.OK);
			box.setText("Can't write the export");
			box.setMessage("The export can't be written to " + folder
					+ ". Check that you may write to that folder (or that security software allows it), then try again.");
			// open blocks until the user closes the box, so the page changes only afterwards.
			box.open();
			myBrowser.setUrl(Util.getHTMLResURL(pageRelPath));
		}, myShell);
	}

	/**
	 * Runs the window's event loop until it is closed.
	 */
	public void runUntilClosed() {
		Main.runUntilDisposed(myShell);
	}
}
