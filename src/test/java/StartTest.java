/*
 * Runs the program's entry points in child JVMs and drives SWT windows on this JVM's display to
 * check how failures reach the user. runJava builds a java command from the current runtime and
 * class path, puts -D options before the main class and other arguments after it, and returns the
 * exit code with the merged output. The UI tests pair a Selection or link handler that throws once
 * with closeMessage. Its polling timer closes the error window and records its text. It then lets
 * the test act on the still-live window and dispose it, so Main.runUntilDisposed returns.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the program, and one step of it, in a JVM of its own, as a user's start would; and its event loop. */
class StartTest {
	/**
	 * A fresh folder for each test, passed as user.home so every child JVM's preferences and data
	 * land in it.
	 */
	@TempDir
	Path home;

	/** Runs mainClass in a new JVM with the test class path; returns its exit code and output. */
	static Object[] runJava(String mainClass, String... argsAndProps) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		// The surefire property holds the full test class path under the surefire runner;
		// otherwise this JVM's own class path is used.
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		List<String> args = new ArrayList<String>();
		// -D entries must precede the main class so the child JVM takes them as system properties;
		// e.g. ("Main", "-Dkind=X", "get") becomes java -cp … -Dkind=X Main get.
		for (String s : argsAndProps) {
			(s.startsWith("-D") ? cmd : args).add(s);
		}
		cmd.add(mainClass);
		cmd.addAll(args);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so a child that fills the pipe cannot block
		// forever; stderr is merged in, so stack traces appear here.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Index 0 is the boxed exit code, index 1 the output text.
		return new Object[] {p.waitFor(), out};
	}

	@Test
	void kindWithoutWindowEndsWithItsError() throws Exception {
		// The child must fail with the kind's own error rather than a class-loading one.
		Object[] result = runJava("Main", "-Dkind=ADDRESSBOOK", "-Duser.home=" + home);
		assertNotEquals(0, result[0]);
		assertTrue(((String) result[1]).contains("RuntimeException: No window for ADDRESSBOOK"), (String) result[1]);
		assertFalse(((String) result[1]).contains("NoClassDefFoundError"), (String) result[1]);
	}

	@Test
	void preferencesSurviveRestart() throws Exception {
		// Both runs share the temp home, so get sees the value only if set wrote it to disk.
		runJava("StartTest$Prefs", "-Duser.home=" + home, "set", "/exports/here");
		Object[] result = runJava("StartTest$Prefs", "-Duser.home=" + home, "get");
		assertEquals("/exports/here", ((String) result[1]).trim());
	}

	@Test
	void handlerErrorIsShownAndTheWindowGoesOn() {
		Display display = Display.getDefault();
		Shell window = new Shell(display);
		int[] clicks = new int[1];
		window.addListener(SWT.Selection, e -> {
			// Only the first selection throws; clicks reaches 2 only if the window still handles a
			// selection after the error message.
			if (clicks[0]++ == 0) {
				throw new RuntimeException("Cannot run program \"rundll32\"");
			}
		});
		window.open();
		// The click comes from a timer, so it is dispatched inside runUntilDisposed's loop, where
		// the error handling under test runs.
		display.timerExec(100, () -> window.notifyListeners(SWT.Selection, null));
		String[] message = new String[1];
		closeMessage("Something Went Wrong", text -> {
			message[0] = text;
			// the window answers again, then is closed
			window.notifyListeners(SWT.Selection, null);
			window.dispose();
		});
		Main.runUntilDisposed(window);
		assertEquals("This did not work: Cannot run program \"rundll32\"", message[0]);
		assertEquals(2, clicks[0]);
	}

	@Test
	void linkErrorIsShownAndThePageStays() throws Exception {
		// a page whose link's handler cancels the link, then fails the first time, as BATTERY's App Store links do offline
		File page = home.resolve("page.html").toFile();
		FileUtils.writeStringToFile(page, "<a href='appstore://com.apple.springboard.home-screen'>Home Screen</a>", StandardCharsets.UTF_8);
		int[] clicks = new int[1];
		BrowserUI window = new BrowserUI(Display.getDefault()) {
			public String getInitialURL() {
				return page.toURI().toString();
			}

			// doit is cleared before the throw, so even the failing click leaves the browser on
			// page.html.
			public void changing(LocationEvent event) {
				if (event.location.startsWith("appstore:")) {
					event.doit = false;
					if (clicks[0]++ == 0) {
						throw new RuntimeException("No browser for " + event.location);
					}
				}
			}

			public void changed(LocationEvent event) {
			}

			public void changed(ProgressEvent event) {
			}

			public void completed(ProgressEvent event) {
			}
		};
		window.myShell.open();
		String click = "document.querySelector('a').click()";
		Display display = Display.getDefault();
		// the message, the page before the click and the page after it
		String[] message = new String[3];
		// The wait lets the file page load before its URL is recorded and the link is clicked from
		// script.
		display.timerExec(1000, () -> {
			message[1] = window.myBrowser.getUrl();
			window.myBrowser.execute(click);
		});
		closeMessage("Something Went Wrong", text -> {
			message[0] = text;
			message[2] = window.myBrowser.getUrl();
			// the window answers the link again, then is closed
			window.myBrowser.execute(click);
			// The delay gives the second scripted click time to reach changing before the loop
			// ends and clicks is checked.
			display.timerExec(1000, () -> window.myShell.dispose());
		});
		Main.runUntilDisposed(window.myShell);
		assertEquals("This did not work: No browser for appstore://com.apple.springboard.home-screen", message[0]);
		// message[1] and message[2] match only if the failed link left the browser on the file
		// page.
		assertTrue(message[1].endsWith("page.html") && message[1].equals(message[2]), message[1] + " " + message[2]);
		assertEquals(2, clicks[0]);
	}

	/** Closes the message window titled title, which has its own event loop, from a timer once it is open; then gets its text. */
	static void closeMessage(String title, Consumer<String> then) {
		Display display = Display.getDefault();
		boolean[] open = new boolean[1];
		// Reschedules itself every 200 ms. A matching shell is only marked on the tick that first
		// sees it and is closed on a later tick, because open is tested before it is set; e.g.
		// seen at 200 ms, closed at 400 ms.
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getText().equals(title) && open[0]) {
						// The text comes from the shell's first child, which must be a Label or
						// the cast fails.
						String text = ((Label) shell.getChildren()[0]).getText();
						shell.close();
						// then runs after the close on the UI thread, so it may touch widgets
						// directly.
						then.accept(text);
						return;
					}
					open[0] |= shell.getText().equals(title);
				}
				display.timerExec(200, this);
			}
		});
	}

	public static class Prefs {
		public static void main(String[] args) {
			// "set" stores the save location and writes it to disk; any other first argument
			// prints it, or "none" when it is unset.
			if (args[0].equals("set")) {
				Preferences.setPreferenceItem(Preferences.SAVE_LOCATION, args[1]);
				Preferences.savePreferencesInfo();
			} else {
				System.out.println(Preferences.getPreferenceItem(Preferences.SAVE_LOCATION, "none"));
			}
		}
	}
}
