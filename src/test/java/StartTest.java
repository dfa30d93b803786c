import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the program, and one step of it, in a JVM of its own, as a user's start would. */
class StartTest {
	@TempDir
	Path home;

	/** Runs mainClass in a new JVM with the test class path; returns its exit code and output. */
	static Object[] runJava(String mainClass, String... argsAndProps) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		List<String> args = new ArrayList<String>();
		for (String s : argsAndProps) {
			(s.startsWith("-D") ? cmd : args).add(s);
		}
		cmd.add(mainClass);
		cmd.addAll(args);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Object[] {p.waitFor(), out};
	}

	@Test
	void kindWithoutWindowEndsWithItsError() throws Exception {
		Object[] result = runJava("Main", "-Dkind=ADDRESSBOOK", "-Duser.home=" + home);
		assertNotEquals(0, result[0]);
		assertTrue(((String) result[1]).contains("RuntimeException: No window for ADDRESSBOOK"), (String) result[1]);
		assertFalse(((String) result[1]).contains("NoClassDefFoundError"), (String) result[1]);
	}

	@Test
	void preferencesSurviveRestart() throws Exception {
		runJava("StartTest$Prefs", "-Duser.home=" + home, "set", "/exports/here");
		Object[] result = runJava("StartTest$Prefs", "-Duser.home=" + home, "get");
		assertEquals("/exports/here", ((String) result[1]).trim());
	}

	public static class Prefs {
		public static void main(String[] args) {
			if (args[0].equals("set")) {
				Preferences.setPreferenceItem(Preferences.SAVE_LOCATION, args[1]);
				Preferences.savePreferencesInfo();
			} else {
				System.out.println(Preferences.getPreferenceItem(Preferences.SAVE_LOCATION, "none"));
			}
		}
	}
}
