/*
 * formatError builds a plain-text report. It gives the product and version, the operating system
 * and Java version, the error kind and an optional detail line, then the full stack trace.
 * getErrorKind sorts an exception by walking its chain of causes.
 */
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.AccessDeniedException;

/**
 * Error reports: the text sent by Util.postCrashReport, and the kinds of error the programs
 * treat specially.
 */
public class CrashReporter {
	public enum DTErrorKind {
		UNKNOWN,
		/** Writing was refused: a virus scanner or the folder's permissions. */
		AVAST
	}

	/** The disk is full, or the native SQLite library could not be written or loaded. */
	public static class DiskSpaceException extends RuntimeException {
		public DiskSpaceException(Throwable cause) {
			super(cause);
		}

		public DiskSpaceException(String message) {
			super(message);
		}
	}

	/** The backup was deleted while it was being read. */
	public static class BackupDeletedException extends RuntimeException {
	}

	public static StringBuilder formatError(Throwable t, DTErrorKind kind) {
		return formatError(t, kind, null);
	}

	public static StringBuilder formatError(Throwable t, DTErrorKind kind, String detail) {
		StringBuilder sb = new StringBuilder();
		sb.append(Util.getProductName()).append(' ').append(Util.getVersionString());
		sb.append(" (").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"));
		sb.append(", Java ").append(System.getProperty("java.version")).append(")\n");
		sb.append("Kind: ").append(kind).append('\n');
		if (detail != null) {
			sb.append(detail).append('\n');
		}
		StringWriter sw = new StringWriter();
		// printStackTrace also writes the chain of causes.
		t.printStackTrace(new PrintWriter(sw));
		sb.append(sw);
		return sb;
	}

	public static DTErrorKind getErrorKind(Exception e) {
		// The first cause at any depth that is an access refusal makes the kind AVAST. A refusal
		// is known by its type, or by the message wording that Windows or Unix-like systems use; a
		// cause with no message is checked by type alone.
		for (Throwable t = e; t != null; t = t.getCause()) {
			String message = t.getMessage();
			if (t instanceof AccessDeniedException || t instanceof SecurityException
					|| (message != null && (message.contains("Access is denied") || message.contains("Permission denied")
							|| message.contains("Operation not permitted")))) {
				return DTErrorKind.AVAST;
			}
		}
		return DTErrorKind.UNKNOWN;
	}
}
