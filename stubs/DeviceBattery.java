/*
 * Stand-in for the phone bridge (the native library that talks to an iPhone on USB: pairing,
 * and the backup service that streams the phone's files to the computer), which these machines
 * lack. The "phone" is simulated: it is paired when the system property device.dir names a
 * folder, else there is no device (-3). That folder holds the phone's files, one subfolder per
 * backup domain (HomeDomain/Library/SMS/sms.db, MediaDomain/Library/SMS/Attachments/...,
 * AppDomain-<app id>/..., AppDomainGroup-<group id>/...), and may hold the phone's Info.plist
 * (Device Name, Product Type, Unique Identifier...). A backup offers each file to the
 * callbacks under its path on the phone and writes the kept ones, with Manifest.db,
 * Manifest.plist and Info.plist, into <destination>/<udid>/ as the phone's sync app lays out
 * a backup.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

public class DeviceBattery {
	private static volatile boolean cancelled;

	private static File device() {
		String dir = System.getProperty("device.dir");
		return dir != null && new File(dir).isDirectory() ? new File(dir) : null;
	}

	/** 0: a paired phone is connected; -3: no device. */
	public static int getPairingStatus() {
		return device() == null ? -3 : 0;
	}

	/** Where the file is on the phone: app containers are named by a UUID, the rest is under the mobile user's home. */
	private static String devicePath(String domain, String relativePath) {
		String uuid = UUID.nameUUIDFromBytes(domain.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
		if (domain.startsWith("AppDomainGroup-")) {
			return "/private/var/mobile/Containers/Shared/AppGroup/" + uuid + "/" + relativePath;
		}
		if (domain.startsWith("AppDomain-")) {
			return "/private/var/mobile/Containers/Data/Application/" + uuid + "/" + relativePath;
		}
		return "/private/var/mobile/" + relativePath;
	}

	/** Backs the phone up into destFolder/<udid>; 0 when done, -3 without a device, -1 when cancelled or failed. */
	public static int backupUSB(String destFolder, BackupUI.BackupCallbacks callbacks) {
		cancelled = false;
		File device = device();
		if (device == null) {
			return -3;
		}
		try {
			File phoneInfo = new File(device, "Info.plist");
			NSDictionary info = phoneInfo.exists() ? (NSDictionary) PropertyListParser.parse(phoneInfo) : new NSDictionary();
			String[][] defaults = {{"Device Name", "iPhone"}, {"Display Name", "iPhone"}, {"Product Type", "iPhone14,2"}, {"Product Version", "17.4"},
					{"Unique Identifier", DigestUtils.sha1Hex(device.getAbsolutePath())}};
			for (String[] d : defaults) {
				if (!info.containsKey(d[0])) {
					info.put(d[0], d[1]);
				}
			}
			String udid = info.get("Unique Identifier").toString();
			File backup = new File(destFolder, udid);
			backup.mkdirs();
			ArrayList<String[]> files = new ArrayList<String[]>();
			File[] domains = device.listFiles(File::isDirectory);
			for (File domain : domains) {
				for (File f : FileUtils.listFiles(domain, null, true)) {
					String relativePath = domain.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
					files.add(new String[] {domain.getName(), relativePath, f.getAbsolutePath()});
				}
			}
			Collections.sort(files, (a, b) -> (a[0] + "-" + a[1]).compareTo(b[0] + "-" + b[1]));
			callbacks.progressCallbackMessage("STATUSReceiving " + files.size() + " files from " + info.get("Device Name") + "...");
			File manifestDB = new File(backup, "Manifest.db");
			manifestDB.delete();
			int kept = 0;
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + manifestDB.getAbsolutePath())) {
				c.createStatement().execute("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
				c.createStatement().execute("CREATE TABLE Properties (key TEXT PRIMARY KEY, value BLOB)");
				PreparedStatement insert = c.prepareStatement("INSERT OR REPLACE INTO Files (fileID, domain, relativePath, flags) VALUES (?, ?, ?, 1)");
				for (int i = 0; i < files.size(); i++) {
					if (cancelled) {
						callbacks.progressCallbackMessage("STATUSBackup cancelled.");
						return -1;
					}
					String[] f = files.get(i);
					String fileID = DigestUtils.sha1Hex(f[0] + "-" + f[1]);
					String backupName = udid + "/" + fileID.substring(0, 2) + "/" + fileID;
					if (callbacks.shouldKeepThisFile(devicePath(f[0], f[1]), backupName)) {
						FileUtils.copyFile(new File(f[2]), new File(backup, fileID.substring(0, 2) + File.separator + fileID));
						insert.setString(1, fileID);
						insert.setString(2, f[0]);
						insert.setString(3, f[1]);
						insert.executeUpdate();
						kept++;
					}
					callbacks.progressCallbackPercent(100.0 * (i + 1) / files.size());
				}
			}
			NSDictionary manifest = new NSDictionary();
			manifest.put("IsEncrypted", false);
			manifest.put("Date", new Date());
			PropertyListParser.saveAsXML(manifest, new File(backup, "Manifest.plist"));
			info.put("Last Backup Date", new Date());
			PropertyListParser.saveAsXML(info, new File(backup, "Info.plist"));
			callbacks.progressCallbackMessage("STATUSKept " + kept + " of " + files.size() + " files in " + backup);
			return 0;
		} catch (Exception e) {
			callbacks.progressCallbackMessage("ERROR: " + e);
			return -1;
		}
	}

	/** Stops a running backup after the file being copied. */
	public static void cancelBackupUSB() {
		cancelled = true;
	}
}
