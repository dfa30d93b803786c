/*
 * Stand-in for the Mac hardware bridge (the native library that gives this Mac's hardware UUID,
 * model and computer name), which these machines lack. The UUID is this computer's machine id,
 * or one made from the host name; model and name are unknown (null), so the Messages import
 * uses its own default name.
 */
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.UUID;

public class Hardware4Mac {

	public static String getUUID() {
		try {
			File machineId = new File("/etc/machine-id");
			if (machineId.exists()) {
				return new String(Files.readAllBytes(machineId.toPath())).trim();
			}
			return UUID.nameUUIDFromBytes(InetAddress.getLocalHost().getHostName().getBytes()).toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getModel() {
		return null;
	}

	public static String getName() {
		return null;
	}
}
