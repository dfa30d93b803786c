/*
 * Implements the platform helpers for newer Java runtimes. It reveals files in the system file
 * manager, reports the runtime version for debug output, and deletes files without raising errors.
 */
import java.awt.Desktop;
import java.io.File;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

/**
 * The Util.JavaCompat that Util.JCFactory picks on Java 9 and later.
 */
public class Java11Compat implements Util.JavaCompat {

	/**
	 * Shows f in the file manager: selected in its folder on a Mac, elsewhere by opening the
	 * folder that holds it (or f itself when it is a folder) with the desktop's handler, if any.
	 */
	public void revealFile(File f) {
		if (Util.IS_MAC) {
			Desktop.getDesktop().browseFileDirectory(f);
			return;
		}
		final String folder = (f.isDirectory() ? f : f.getAbsoluteFile().getParentFile()).getAbsolutePath();
		// SWT's Program.launch runs on the UI thread. syncExec blocks the caller until the launch
		// is tried, and the debug line prints whether it succeeded.
		Display.getDefault().syncExec(() -> {
			boolean opened = Program.launch(folder);
			if (Main.DEBUG) {
				System.out.println("reveal " + folder + ": " + opened);
			}
		});
	}

	public void debugPrintModules(StringBuilder sb) {
		sb.append("Java ").append(Runtime.version());
	}

	public void quickDeleteFile(File f) {
		// Also removes a folder with its contents, and ignores any failure to delete.
		FileUtils.deleteQuietly(f);
	}
}
