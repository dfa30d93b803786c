/*
 * Converts keyed-archive property lists into trees of ArchivedObject and back. A keyed archive is
 * a dictionary with $top, $objects and class records. Reading parses a plist from a backup record,
 * file, stream or bytes, then follows UID references from the $top root through the $objects
 * array. Each decoded index is memoized in a static cache that every read resets. ArchivedObject
 * keeps its properties in a sorted map and offers typed getters that unwrap NSDate, NSURL,
 * NSMutableString and nested NS.data records. Writing flattens an ArchivedObject into an $objects
 * array with shared class records and emits a binary plist, optionally through a cipher.
 */
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class KeyedArchiveReader {


	public static final String NS_OBJECTS = "NS.objects";
	
	public static final String MBFILE_BIRTH = "Birth";
	public static final String MBFILE_FLAGS = "Flags";
	public static final String MBFILE_GROUPID = "GroupID";
	public static final String MBFILE_INODENUMBER = "InodeNumber";
	public static final String MBFILE_LASTMODIFIED = "LastModified";
	public static final String MBFILE_LASTSTATUSCHANGE = "LastStatusChange";
	public static final String MBFILE_MODE = "Mode";
	public static final String MBFILE_PROTECTIONCLASS = "ProtectionClass";
	public static final String MBFILE_RELATIVEPATH = "RelativePath";
	public static final String MBFILE_SIZE = "Size";
	public static final String MBFILE_USERID = "UserID";
	
	/**
	 * Maps an index in $objects to its decoded value during one read. It is static, so all callers
	 * share it, and it is replaced at the start of each readArchive(NSDictionary) and
	 * readMultiTopArchive.
	 */
	private static TreeMap<Integer, Object> _uidCache;

	private static final String CLASSUID = "$class";
	private static final String DOLLAR_CLASSNAME = "$classname";
	private static final String DOLLAR_CLASSES = "$classes";

	/**
	 * One archived object: its class name, the $classes list and its properties. When built by
	 * decoding, the UID references in its properties are already resolved to ArchivedObject,
	 * NSString, NSData, NSNumber or Object[] values.
	 */
	static class ArchivedObject {
		private String _className;
		private String[] _hierarchy;
		private TreeMap<String, Object> _properties;

		public ArchivedObject(String ofClass, NSArray hier) {
			// The class name and each hierarchy entry pass through Util.boxIntern, while the other
			// constructor stores its arguments unchanged.
			_className = Util.boxIntern(ofClass);
			int length = hier.count();
			_hierarchy = new String[length];
			for (int i = 0; i < length; i++) {
				_hierarchy[i] = Util.boxIntern(hier.objectAtIndex(i)
						.toString());
			}
			_properties = new TreeMap<String, Object>();
		}

		public ArchivedObject(String ofClass, String[] superclasses) {
			_className = ofClass; // trust caller can intern some
			_hierarchy = superclasses;
			_properties = new TreeMap<String, Object>();
		}

		private static String internKey(String key) {
			return Util.boxIntern(key);
		}

		/**
		 * Every setter routes the key through internKey, so keys are interned the same way as
		 * those produced by decoding. setShort widens to int, so its value is stored as a plain
		 * NSNumber.
		 */
		public void addProperty(String key, Object value) {
			_properties.put(internKey(key), value);
		}

		public void setBytes(String key, byte[] value) {
			_properties.put(internKey(key), new NSData(value));
		}

		public void setBytes(String key, NSData value) {
			_properties.put(internKey(key), value);
		}

		public void setLong(String key, long value) {
			_properties.put(internKey(key), new NSNumber(value));
		}

		public void setInt(String key, int value) {
			_properties.put(internKey(key), new NSNumber(value));
		}

		public void setShort(String key, short value) {
			setInt(key, value);
		}

		public void setString(String key, String value) {
			_properties.put(internKey(key), new NSString(value));
		}

		public void setNestedObject(String key, ArchivedObject value) {
			_properties.put(internKey(key), value);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(1000);
			sb.append(_className);
			sb.append(" {\n");
			for (Map.Entry<String, Object> entry : _properties.entrySet()) {
				sb.append(entry.getKey());
				sb.append(": ");
				Object val = entry.getValue();
				// Decoded arrays print inline, NSData prints as hex through MBDB.bytesToHex, and
				// any other value prints followed by its runtime class.
				if (val instanceof Object[]) {
					sb.append("\t[");
					Object[] arr = (Object[]) val;
					for (Object o : arr) {
						sb.append(o);
						sb.append(",\n\t");
					}
					sb.append("\t]");
				} else if (val instanceof NSData) {
					NSData d = (NSData) val;
					sb.append("(NSData)");
					sb.append(MBDB.bytesToHex(d.bytes()));
				} else {
					sb.append(val.toString());
					sb.append(val.getClass().toString());
				}
				sb.append(",\n");
			}
			sb.append("}");
			return sb.toString();
		}

		public Set<Map.Entry<String, Object>> entrySet() {
			return _properties.entrySet();
		}

		public Set<String> keySet() {
			return _properties.keySet();
		}

		/**
		 * Debug only, dump all entries, keys and obj types/values
		 */
		public void debugEntries() {
			for (String key : keySet()) {
				System.out.println("____" + key + "____");
				Object o = objectForKey(key);
				System.out.print(o.getClass());
				System.out.println(" ");
				System.out.println(o);
				System.out.println("\n\n\n");
			}
		}

		public Object objectForKey(String key) {
			return _properties.get(key);
		}

		public String getClassname() {
			return _className;
		}

		public String[] getHierarchy() {
			return _hierarchy;
		}

		/**
		 * Accepts raw NSData, or a nested object whose NS.data holds the bytes. A missing key, or
		 * a nested object without NS.data, returns null, and any other value type throws.
		 */
		public byte[] bytesForKey(String key) {
			Object o = _properties.get(key);
			if (o instanceof ArchivedObject) { // is it nsmutabledata?
				ArchivedObject nsmd = (ArchivedObject) o;
				o = nsmd._properties.get("NS.data");
			}
			if (o != null) {
				if (!(o instanceof NSData)) {
					throw new RuntimeException("Expected bytes, got " + o.getClass() + " " + o.toString());
				}
			}

			NSData nsdata = (NSData) o;

			if (nsdata == null) {
				return null;
			}
			return nsdata.bytes();
		}

		/**
		 * The key must be present and hold an NSNumber; otherwise the cast or the unboxing call
		 * throws.
		 */
		public long longForKey(String key) { // java long, not real unsigned long
			NSNumber nsnum = (NSNumber) _properties.get(key);
			return nsnum.longValue();
		}

		public int intForKey(String key) {
			NSNumber nsnum = (NSNumber) _properties.get(key);
			return nsnum.intValue();
		}

		/**
		 * Narrows the int value to 16 bits, so 70000 comes back as 4464.
		 */
		public short shortForKey(String key) {
			NSNumber nsnum = (NSNumber) _properties.get(key);
			return (short) nsnum.intValue();
		}

		/**
		 * in the archive, both mutablestring and string are ran down to a
		 * string.
		 */
		public String stringForKey(String key) {
			Object o = _properties.get(key);
			if (o == null) {
				return null;
			}
			// Wraps the conversion failure so that the message names the key.
			try {
				return archivedObjectAsString(o);
			} catch (RuntimeException r) {
				throw new RuntimeException(key + " was not a string", r);
			}
		}

		/**
		 * Resolves plain strings and NSMutableString records, recursing into the record's
		 * NS.string. The "$null" string, which writeArchive stores at index 0 as the null marker,
		 * becomes null.
		 */
		public static String archivedObjectAsString(Object o) {
			if (o instanceof NSString) {
				String retVal = ((NSString) o).toString();
				if (retVal.equals("$null")) {
					return null;
				}
				return retVal;
			}
			if (o instanceof ArchivedObject) {
				ArchivedObject archive = (ArchivedObject) o;
				String classname = archive.getClassname();
				if (classname != null && classname.equals("NSMutableString")) {
					return archive.stringForKey("NS.string");
				}
				throw new RuntimeException("Not string: "
						+ archive.getClassname());
			}
			throw new RuntimeException("Tried to treat: " + o + " as string");
		}

		public double floatingForKey(String key) {
			NSNumber nsnum = (NSNumber) _properties.get(key);
			return nsnum.doubleValue();
		}

		/**
		 * Returns null for a missing key or for any value that is not an NSDate record. NS.time is
		 * truncated to whole seconds before conversion, so 12.9 becomes 12.
		 */
		public Date nsdateForKey(String key) {
			Object o = _properties.get(key);
			if (o == null)
				return null;
			if (o instanceof ArchivedObject) {
				ArchivedObject ao = (ArchivedObject) o;
				String clazz = ao.getClassname();
				if (clazz != null && clazz.equals("NSDate")) {
					double time = ao.floatingForKey("NS.time");
					return PDB.dateWithAppleEpochSeconds((long) time);
				}
			}
			return null;
		}

		/**
		 * Unlike nsdateForKey, this returns the unrounded NS.time value. It throws for a missing
		 * key, a non-record value or a record of another class.
		 */
		public double nsdateLongForKey(String key) {
			Object o = _properties.get(key);
			if (o != null) {
				if (o instanceof ArchivedObject) {
					ArchivedObject ao = (ArchivedObject) o;
					String clazz = ao.getClassname();
					if (clazz != null && clazz.equals("NSDate")) {
						return ao.floatingForKey("NS.time");
					} else {
						throw new RuntimeException(
								key + " does not map to NSDate");
					}
				}
			}
			throw new RuntimeException("Expected NSDate, got: " + o);
		}

		/**
		 * Returns NS.relative of an NSURL archive, or null for a missing or
		 * $null value.
		 */
		public String relativeUrlForKey(String key) {
			Object o = _properties.get(key);
			if (o == null) {
				return null;
			}
			// A "$null" string means no URL; any other plain string falls through to the type
			// check below and throws.
			if (o instanceof NSString) {
				if (o.toString().equals("$null"))
					return null;
			}
			if (!(o instanceof ArchivedObject)) {
				throw new RuntimeException("Expected NSURL, got: " + o);
			}
			ArchivedObject ao = (ArchivedObject) o;
			String clazz = ao.getClassname();
			if (clazz != null && clazz.equals("NSURL")) {
				return ao.stringForKey("NS.relative");
			} else {
				throw new RuntimeException(key + " does not map to NSURL");
			}
		}

		/**
		 * A missing key reads as "(null)", and a "$null" value is returned literally. Records,
		 * including NSMutableString, throw instead of being resolved the way stringForKey resolves
		 * them.
		 */
		public String nonNullStringForKey(String key) {
			Object o = _properties.get(key);
			if (o == null) {
				return "(null)";
			}
			if (o instanceof ArchivedObject) {

				ArchivedObject a = (ArchivedObject) o;

				throw new RuntimeException(key
						+ " mapped to ArchivedObject of type "
						+ a.getClassname() + ", not NSString");

			}
			NSString s = (NSString) o;
			return s.toString();
		}

		public ArchivedObject nestedObjectForKey(String key) {
			return (ArchivedObject) _properties.get(key);
		}

		/**
		 * A missing key or the "$null" string gives null; any other non-record value fails the
		 * cast.
		 */
		public ArchivedObject maybeObjectForKey(String key) {
			Object o = _properties.get(key);
			if (o == null)
				return null;
			if (o instanceof NSString) {
				if (o.toString().equals("$null"))
					return null;
			}

			return (ArchivedObject) o;

		}

		public boolean hasKey(String key) {
			return objectForKey(key) != null;
		}

		/**
		 * pass all keys you know are in this archive. If this is called, then
		 * you cant have extra info, such as NS.foo appearing unexpectedly
		 */
		public void errorIfExtraKeys(String[] keys) {
			// Copies the present keys, removes each expected one, and throws listing whatever is
			// left. Expected keys that are absent are ignored, so passing NS.keys and NS.objects
			// accepts an object that has only NS.keys.
			Set<String> keySet = keySet();
			ArrayList<String> hasAny = new ArrayList<String>(keySet.size());
			for (String s : keySet) {
				hasAny.add(s);
			}
			for (String s : keys) {
				hasAny.remove(s);
			}
			if (hasAny.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (String s : hasAny) {
					sb.append(s);
					sb.append(",");
				}
				if (Main.DEBUG) {
					debugEntries();
				}
				throw new RuntimeException("Archive has other keys: " + sb);
			}

		}

		/**
		 * value is either an ArchivedObject or a String basically, can be
		 * (ArchivedObject)NSData
		 */
		public Object archivedDictionaryObjectForKey(Object key) {
			// NS.keys and NS.objects are parallel decoded arrays. The value at the first index
			// whose key equals the argument, directly or after string conversion, is returned, and
			// null if none match. A stored key that is neither equal to the argument nor
			// convertible to a string throws from archivedObjectAsString.
			Object[] keys = (Object[]) objectForKey("NS.keys");
			for (int i = 0; i < keys.length; i++) {
				Object otherKey = keys[i];
				if (key.equals(otherKey)
						|| key.equals(archivedObjectAsString(otherKey))) {
					Object[] values = (Object[]) objectForKey("NS.objects");
					return values[i];
				}
			}
			return null;
		}

		/**
		 * returns the decoded NS.objects array.
		 */
		public Object[] archivedArrayGetObjects() {
			return (Object[]) objectForKey("NS.objects");
		}

	}

	/**
	 * do decrypt, if necessary
	 */

	public static Object readArchive(MBDB.Record r, File backupFolder, Keybag keybag)
			throws Exception {
		// Reads the record's plist through EncryptionReader with the keybag, then decodes it like
		// any other archive.
		NSObject plistContents = EncryptionReader.parsePlist(keybag,
				backupFolder, r);
		return readArchive((NSDictionary)plistContents);
	}

public static Object readArchive(File f) throws Exception {
		NSDictionary nsdict = (NSDictionary) PropertyListParser.parse(f);
		return readArchive(nsdict);
	}
	public static Object readArchive(InputStream is) throws Exception {
		NSDictionary nsdict = (NSDictionary)PropertyListParser.parse(is);
		return readArchive(nsdict);
	}
	
	public static Object readArchive(byte[] bytes) throws Exception {
		NSObject parseResult = PropertyListParser.parse(bytes);
		return readArchive((NSDictionary)parseResult);
	}

/**
 * Resets the UID cache even for null input, then decodes starting from the UID stored under
 * $top/root.
 */
public static Object readArchive(NSDictionary nsdict) {
		_uidCache = new TreeMap<Integer, Object>();
		if (nsdict == null) {
			return null;
		}
		NSDictionary nsTopDict = (NSDictionary) nsdict.objectForKey("$top");
		UID top = (UID) nsTopDict.objectForKey("root");
		NSArray nsObjectsArr = (NSArray) nsdict.objectForKey("$objects");
		return decodeObject(top, nsObjectsArr);
	}

	/**
	 * Decodes every $top entry with one shared cache, so an object referenced from several roots
	 * is decoded once and returned as the same instance.
	 */
	public static Map<String, Object> readMultiTopArchive(File f)
			throws Exception {
		_uidCache = new TreeMap<Integer, Object>();
		NSDictionary nsdict = (NSDictionary) PropertyListParser.parse(f);
		if (nsdict == null) {
			return null;
		}
		NSArray nsObjectsArr = (NSArray) nsdict.objectForKey("$objects");

		NSDictionary nsTopDict = (NSDictionary) nsdict.objectForKey("$top");
		TreeMap<String, Object> retVal = new TreeMap<String, Object>();
		for (String key : nsTopDict.keySet()) {
			UID top = (UID) nsTopDict.objectForKey(key);
			Object decoded = decodeObject(top, nsObjectsArr);
			retVal.put(key.toString(), decoded);
		}
		return retVal;
	}

	/**
	 * For $null just give the string
	 */
	private static Object decodeObject(NSObject nsObj, NSArray nsObjectsArr) {
		// Strings, data and numbers are returned unchanged. Dictionaries are object records whose
		// $class UID points at a class record in $objects holding $classname and $classes.
		if (nsObj instanceof UID) {
			return decodeObject((UID) nsObj, nsObjectsArr);
		} else if (nsObj instanceof NSString) {
			return nsObj;
		}else if (nsObj instanceof NSData) {
			return nsObj;
		} else if (nsObj instanceof NSNumber) {
			return nsObj;
		} else if (nsObj instanceof NSDictionary) {
			NSDictionary nsObjInfo = (NSDictionary) nsObj;
			UID classRef = (UID) nsObjInfo.objectForKey(CLASSUID);
			NSDictionary nsClassDict = (NSDictionary) nsObjectsArr
					.objectAtIndex(uidToInt(classRef));
			String classname = nsClassDict.objectForKey(DOLLAR_CLASSNAME)
					.toString();
			NSArray classHierarchy = (NSArray) nsClassDict
					.objectForKey(DOLLAR_CLASSES);

			ArchivedObject retVal = new ArchivedObject(classname,
					classHierarchy);
			// Decodes each property except $class: UIDs are followed through the cache, arrays
			// become Object[] with every element decoded, and any other value is kept unchanged.
			for (Map.Entry<String, NSObject> entry : nsObjInfo.entrySet()) {
				String key = entry.getKey();
				if (key.equals(CLASSUID)) {
					continue;
				}
				Object value = entry.getValue();
				if (value instanceof UID) {
					UID uidRef = (UID) value;
					value = decodeObject(uidRef, nsObjectsArr);
				} else if (value instanceof NSArray) {
					NSArray valueArr = (NSArray) value;
					int len = valueArr.count();
					Object[] newValue = new Object[len];
					for (int i = 0; i < len; i++) {
						newValue[i] = decodeObject(valueArr.objectAtIndex(i),
								nsObjectsArr);
					}
					value = newValue;
				}
				retVal.addProperty(key, value);
			}
			return retVal;
		}
		// Other plist types, such as an NSArray or NSDate reached directly through a UID, end
		// here.
		throw new RuntimeException("Unexpected type of referenced object: "
				+ nsObj.getClass());
	}

	/**
	 * memoized array has de-optimization of "RECURSIVE SNIP"
	 */
	private static Object decodeObject(UID objIndex, NSArray nsObjectsArr) {
		// Memoizes by index so that shared references decode to one object. For example, if object
		// 3 has a property pointing back to 3, the inner lookup finds the placeholder string and
		// stores it as that property instead of recursing forever.
		int index = uidToInt(objIndex);
		Integer cacheKey = Integer.valueOf(index);
		Object cacheValue = _uidCache.get(cacheKey);
		if (cacheValue != null) {
			return cacheValue;
		}
		// placeholder while decoding, so cyclic references terminate
		_uidCache.put(cacheKey, "%%%%%%%%RECURSIVE SNIP%%%%%%%");
		NSObject nsObj = nsObjectsArr.objectAtIndex(index);
		cacheValue = decodeObject(nsObj, nsObjectsArr);
		// Replaces the placeholder with the finished value for later lookups.
		_uidCache.put(cacheKey, cacheValue);
		return cacheValue;
	}

	// -- -- -- -- -- -- -- Write -- -- -- -- -- -- --

	public static byte[] writeArchive(ArchivedObject obj, Cipher withCipher) throws IOException {
		// Builds $objects in order of first visit: index 0 is the "$null" marker, then the root
		// record, then its children and class records. For example, a root with one NSString
		// property gives ["$null", root record, string, class record] and a root UID of 1.
		TreeMap<String,UID> classMap = new TreeMap<String,UID>();
		ArrayList<NSObject> objects = new ArrayList<NSObject>();
		objects.add(new NSString("$null"));
		UID root = addObject(obj, objects, classMap);
		NSArray objectsArr = new NSArray(objects.size());
		for (int i=0;i<objects.size();i++) {
			objectsArr.setValue(i, objects.get(i));
		}
		NSDictionary nsdict = new NSDictionary();
		nsdict.put("$version", new NSNumber(100000));
		nsdict.put("$objects", objectsArr);
		nsdict.put("$archiver", new NSString("NSKeyedArchiver"));
		NSDictionary nsTopDict = new NSDictionary();
		nsTopDict.put("root", root);
		nsdict.put("$top", nsTopDict);

		ByteArrayOutputStream baos = new ByteArrayOutputStream(800);
		OutputStream outStream = baos;
		// With a cipher, the binary plist is encrypted as it is written. Closing the stream
		// flushes the cipher's final block into baos, so close must come before toByteArray.
		if (withCipher != null) {
			outStream = new CipherOutputStream(baos, withCipher);
		}
		BinaryPropertyListWriter.write(outStream, nsdict);
		outStream.close();
		return baos.toByteArray();
	}

	/**
	 * Returns the UID of the value's slot in objects. Strings and data get a new slot each time
	 * they are seen, and equal values do not share a slot.
	 */
	private static UID addObject(Object obj, ArrayList<NSObject> objects,
			TreeMap<String, UID> classMap) {		
		if ((obj instanceof NSString) || (obj instanceof NSData)) {
			int retVal = objects.size();
			objects.add((NSObject)obj);
			return KeyedArchiveReader.intToUID(retVal);
		}
		if (obj instanceof ArchivedObject) {
			NSDictionary encoded = new NSDictionary();
			// The record's slot is reserved before its properties are visited, so a parent always
			// has a lower index than its children.
			int retVal = objects.size();
			objects.add(encoded);

			ArchivedObject archive = (ArchivedObject)obj;
			for (Map.Entry<String, Object> entry : archive.entrySet()) {
				final NSObject toAdd;
				Object o = entry.getValue();
				String key = entry.getKey();
				// Records, strings, and data other than an NS.data payload become UID references.
				// Anything else, such as NSNumber, is stored inline and must already be an
				// NSObject.
				if (o instanceof ArchivedObject
						|| o instanceof NSString 
						|| ((o instanceof NSData) && !key.equals("NS.data"))) { // NS.data holds the actual data inline
					toAdd = addObject(o, objects, classMap);
				}
				else {
					toAdd = (NSObject)o; // attempt to add primatives
				}
				encoded.put(key, toAdd);
			}
			String name = archive.getClassname();
			// One class record exists per class name, created on first use and reused afterwards.
			// Its hierarchy comes from the first object with that name, so later objects of the
			// same name share it even if their own hierarchy differs.
			UID classDictUID = classMap.get(name);
			if (classDictUID == null) {
				NSDictionary classDict = new NSDictionary();
				classDict.put(DOLLAR_CLASSNAME, name);
				String[] classes = archive.getHierarchy();
				NSArray hierArr = new NSArray(classes.length);
				for (int i=0;i<classes.length;i++) {
					hierArr.setValue(i, new NSString(classes[i]));
				}
				classDict.put(DOLLAR_CLASSES, hierArr);
				classDictUID = intToUID(objects.size());
				objects.add(classDict);
				classMap.put(name, classDictUID);
			}
			encoded.put(CLASSUID, classDictUID);
			return intToUID(retVal);
		}
		throw new RuntimeException("Not handled addObject: "+obj.getClass());
	}

	/**
	 * Reads 1-, 2- or 4-byte UIDs through MBDB's unsigned readers; any other width throws.
	 */
	public static int uidBytesToInt(byte[] bytes) {
		if (bytes.length == 1) {
			return MBDB.readu8(bytes, 0);
		} else if (bytes.length == 2) {
			return MBDB.readu16(bytes, 0);
		} else if (bytes.length == 4) {
			return (int) MBDB.readu32(bytes, 0);
		}
		throw new RuntimeException("too big byte UID array: " + bytes.length);
	}

	public static int uidToInt(UID ref) {
		return uidBytesToInt(ref.getBytes());
	}
	
	/**
	 * Only single-byte UIDs are produced, so values above 127 throw. This caps a written archive
	 * at 128 $objects entries, counting the "$null" marker and the class records.
	 */
	public static UID intToUID(int x) {
		if (x > 127) {
			throw new RuntimeException("too big UID int: " + x);
		}
		return new UID(null,new byte[] {(byte)x});
	}

	@SuppressWarnings("unused")
	private static void printDict(NSDictionary nsdict, String tabify) {
		for (Map.Entry<String, NSObject> entry : nsdict.entrySet()) {
			NSObject value = entry.getValue();
			System.out.print(tabify);
			System.out.print(entry.getKey() + " --> ("
					+ value.getClass() + ") ");
			printThing(value, tabify);
		}
	}

	@SuppressWarnings("unused")
	private static void printArray(NSArray nsarray, String tabify) {
		NSObject[] values = nsarray.getArray();
		for (int i = 0; i < values.length; i++) {
			NSObject value = values[i];
			System.out.print(tabify);
			System.out.print(i + " => ");
			printThing(value, tabify);
		}
	}

	/**
	 * Debug printer: UIDs print with their decoded index, and dictionaries and arrays recurse with
	 * one more tab of indentation.
	 */
	private static void printThing(NSObject value, String tabify) {
		if (value instanceof UID) {
			UID uid = (UID) value;
			byte[] bytes = uid.getBytes();
			System.out.println("(UID: " + uid.getName() + ") "
					+ uidBytesToInt(bytes));
		} else if (value instanceof NSDictionary) {
			System.out.println("{");
			printDict((NSDictionary) value, tabify + "\t");
			System.out.print(tabify);
			System.out.println("}");
		} else if (value instanceof NSArray) {
			System.out.println("[");
			printArray((NSArray) value, tabify + "\t");
			System.out.print(tabify);
			System.out.println("]");
		} else {
			System.out.println(value);
		}
	}
	
	
}
