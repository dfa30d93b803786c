/*
 * Parses a backup's keybag into header attributes and per-class tag maps, then unlock turns the
 * password into the passcode key and unwraps the class keys with it. Files are then opened in two
 * steps: unwrapKeyForClass unwraps a file's key with its class key, and AESDecrypt decrypts the
 * file with that key. unlock must succeed before any file key can be unwrapped.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backup keybag from Manifest.plist's BackupKeyBag: a list of tag (4 chars), big-endian
 * length (4 bytes) and value. The first block (up to the second UUID) describes the bag and how
 * the password turns into the passcode key; each later UUID starts one protection class with
 * its CLAS, WRAP, KTYP and WPKY (the class key wrapped with the passcode key).
 */
public class Keybag {
	public static class InvalidPasswordException extends Exception {}
	public static class KeywrapException extends Exception {}

	/** WRAP bit: the class key is wrapped with the passcode key. */
	private static final int WRAP_PASSCODE = 2;

	/**
	 * Tags of the header block, such as SALT, ITER, DPSL and DPIC.
	 */
	private HashMap<String, byte[]> attributes = new HashMap<String, byte[]>();
	/** CLAS to that class's tags (UUID, CLAS, WRAP, KTYP, WPKY). */
	private HashMap<Integer, HashMap<String, byte[]>> classes = new HashMap<Integer, HashMap<String, byte[]>>();
	/** CLAS to unwrapped class key, filled by unlock. */
	private HashMap<Integer, byte[]> classKeys;

	public Keybag(byte[] backupKeyBag) {
		HashMap<String, byte[]> current = null;
		int off = 0;
		// Stops when fewer than 8 bytes remain for a tag and length. A length running past the end
		// makes arraycopy throw.
		while (off + 8 <= backupKeyBag.length) {
			String tag = new String(backupKeyBag, off, 4, StandardCharsets.US_ASCII);
			int length = (int) MBDB.readu32(backupKeyBag, off + 4);
			byte[] value = new byte[length];
			System.arraycopy(backupKeyBag, off + 8, value, 0, length);
			off += 8 + length;
			// The first UUID goes into attributes. Each later UUID closes the class being built
			// and opens a new one. When the second UUID arrives, current is still null and
			// addClass ignores it.
			if (tag.equals("UUID") && attributes.containsKey("UUID")) {
				addClass(current);
				current = new HashMap<String, byte[]>();
			}
			(current == null ? attributes : current).put(tag, value);
		}
		// Saves the last class, which no further UUID closes.
		addClass(current);
		if(Main.DEBUG) System.out.println("Keybag with classes " + classes.keySet());
	}

	private void addClass(HashMap<String, byte[]> classTags) {
		// A block without CLAS is dropped. A repeated CLAS replaces the earlier block.
		if (classTags != null && classTags.containsKey("CLAS")) {
			classes.put(intValue(classTags.get("CLAS")), classTags);
		}
	}

	private static int intValue(byte[] value) {
		// Reads a big-endian value, so the bytes 00 00 27 10 give 10000. A missing tag gives 0.
		return value == null ? 0 : (int) MBDB.readu32(value, 0);
	}

	/**
	 * Derives the passcode key from the password and unwraps every class key wrapped with it.
	 */
	public void unlock(String password) throws InvalidPasswordException {
		byte[] passcodeKey = password.getBytes(StandardCharsets.UTF_8);
		// Newer keybags first stretch the password with PBKDF2-HMAC-SHA256 using DPSL and DPIC.
		// That 32-byte result then becomes the password of the SHA-1 round.
		if (attributes.containsKey("DPSL")) {
			passcodeKey = pbkdf2("HmacSHA256", passcodeKey, attributes.get("DPSL"), intValue(attributes.get("DPIC")));
		}
		passcodeKey = pbkdf2("HmacSHA1", passcodeKey, attributes.get("SALT"), intValue(attributes.get("ITER")));
		HashMap<Integer, byte[]> unwrapped = new HashMap<Integer, byte[]>();
		for (HashMap<String, byte[]> classTags : classes.values()) {
			// Classes not wrapped with the passcode key get no key here, so their files later fail
			// with KeywrapException.
			if ((intValue(classTags.get("WRAP")) & WRAP_PASSCODE) == 0) {
				continue;
			}
			try {
				// A failed integrity check on any class means a wrong password.
				unwrapped.put(intValue(classTags.get("CLAS")), AESUnwrap(passcodeKey, classTags.get("WPKY")));
			} catch (KeywrapException e) {
				throw new InvalidPasswordException();
			}
		}
		// Assigned only after every unwrap succeeds, so a failed unlock leaves the earlier keys in
		// place.
		classKeys = unwrapped;
	}

	private static byte[] pbkdf2(String macAlgorithm, byte[] password, byte[] salt, int iterations) {
		try {
			Mac mac = Mac.getInstance(macAlgorithm);
			mac.init(new SecretKeySpec(password, macAlgorithm));
			byte[] key = new byte[32];
			// PBKDF2: block i is the XOR of U1..Uc, where U1 = HMAC(salt || i as 4 big-endian
			// bytes) and each later U is the HMAC of the one before. HMAC-SHA1 yields 20 bytes, so
			// 32 bytes take two blocks (20 + 12). HMAC-SHA256 needs one.
			for (int block = 1, done = 0; done < key.length; block++) {
				mac.update(salt);
				// doFinal resets the Mac, so each block starts fresh with its own salt.
				byte[] u = mac.doFinal(new byte[] {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
				byte[] t = u.clone();
				// With 0 or 1 iterations the block is just U1.
				for (int i = 1; i < iterations; i++) {
					u = mac.doFinal(u);
					for (int j = 0; j < t.length; j++) {
						t[j] ^= u[j];
					}
				}
				int n = Math.min(t.length, key.length - done);
				System.arraycopy(t, 0, key, done, n);
				done += n;
			}
			return key;
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The 32-byte file key: wrappedKey unwrapped with the key of protectionClass.
	 */
	public byte[] unwrapKeyForClass(int protectionClass, byte[] wrappedKey) throws InvalidPasswordException, KeywrapException {
		if (classKeys == null) {
			// unlock has not succeeded yet.
			throw new InvalidPasswordException();
		}
		byte[] classKey = classKeys.get(protectionClass);
		// No key for this class, for example when it is not passcode-wrapped.
		if (classKey == null) {
			throw new KeywrapException();
		}
		return AESUnwrap(classKey, wrappedKey);
	}

	/**
	 * RFC 3394 AES key unwrap; KeywrapException when the integrity check fails.
	 */
	public static byte[] AESUnwrap(byte[] kek, byte[] wrapped) throws KeywrapException {
		try {
			Cipher c = Cipher.getInstance("AESWrap");
			c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
			return c.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded();
		} catch (GeneralSecurityException e) {
			// Any failure, including a key of the wrong length, becomes KeywrapException.
			if(Main.DEBUG) System.out.println("AES unwrap failed: " + e);
			throw new KeywrapException();
		}
	}

	/**
	 * Decrypts a backup file (AES-256-CBC, zero IV, PKCS#7 padding) from in to out. A wrong key
	 * shows as bad padding: InvalidPasswordException.
	 */
	public static void AESDecrypt(byte[] key, File in, File out) throws IOException, InvalidPasswordException {
		InputStream is = new BufferedInputStream(new FileInputStream(in));
		OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			// Works in 64 KiB chunks, so large files are never held in memory whole.
			byte[] buffer = new byte[65536];
			int n;
			while ((n = is.read(buffer)) != -1) {
				byte[] plain = c.update(buffer, 0, n);
				// update gives null or nothing until a full 16-byte block is buffered.
				if (plain != null) {
					os.write(plain);
				}
			}
			// doFinal decrypts the last block and strips its padding, so out holds only the plain
			// bytes.
			os.write(c.doFinal());
		} catch (BadPaddingException e) {
			throw new InvalidPasswordException();
		} catch (IllegalBlockSizeException e) {
			// Input whose length is not a multiple of 16 cannot be AES-CBC output.
			throw new IOException("Not an encrypted file: " + in, e);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} finally {
			// Both files are closed on every path, and on failure out keeps what was written so
			// far.
			is.close();
			os.close();
		}
	}
}
