/*
 * Builds a keyed-archive property list by hand, writes it as a binary plist, and checks that
 * KeyedArchiveReader.readArchive follows its UID references back to one object with a class name,
 * a string, a number and data. The objects array is indexed by those UIDs: 1 is the root that $top
 * names, 2 the path string, 3 the data wrapper, and 4 and 5 the class entries that the two $class
 * references point at.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

class KeyedArchiveReaderTest {
	/**
	 * Pairs alternating arguments into an NSDictionary, so callers must pass an even count with
	 * every key a String.
	 */
	private static NSDictionary dict(Object... keysAndValues) {
		NSDictionary d = new NSDictionary();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			d.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return d;
	}

	@Test
	void decodesArchivedObject() throws Exception {
		// An NSKeyedArchiver plist as the phone writes it: an MBFile with a string, a number and data.
		NSArray objects = new NSArray(
				new com.dd.plist.NSString("$null"),
				dict("$class", KeyedArchiveReader.intToUID(4), "RelativePath", KeyedArchiveReader.intToUID(2), "Size", 1234,
						"EncryptionKey", KeyedArchiveReader.intToUID(3)),
				new com.dd.plist.NSString("Library/SMS/sms.db"),
				dict("NS.data", new NSData(new byte[] {1, 2, 3, 4}), "$class", KeyedArchiveReader.intToUID(5)),
				dict("$classname", "MBFile", "$classes", new NSArray(new com.dd.plist.NSString("MBFile"), new com.dd.plist.NSString("NSObject"))),
				dict("$classname", "NSMutableData", "$classes", new NSArray(new com.dd.plist.NSString("NSMutableData"), new com.dd.plist.NSString("NSObject"))));
		NSDictionary archive = dict("$archiver", "NSKeyedArchiver", "$version", 100000, "$objects", objects,
				"$top", dict("root", KeyedArchiveReader.intToUID(1)));

		// The root comes from UID 1 and its class from UID 4, so getClassname is read from that
		// entry's $classname and not from the root dictionary.
		KeyedArchiveReader.ArchivedObject mbfile = (KeyedArchiveReader.ArchivedObject) KeyedArchiveReader
				.readArchive(BinaryPropertyListWriter.writeToArray(archive));
		assertEquals("MBFile", mbfile.getClassname());
		assertEquals("Library/SMS/sms.db", mbfile.stringForKey(KeyedArchiveReader.MBFILE_RELATIVEPATH));
		assertEquals(1234, mbfile.longForKey(KeyedArchiveReader.MBFILE_SIZE));
		// EncryptionKey holds UID 3, a dictionary whose NS.data carries the bytes, so bytesForKey
		// has to follow the reference and unwrap it.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, mbfile.bytesForKey("EncryptionKey"));
	}
}
