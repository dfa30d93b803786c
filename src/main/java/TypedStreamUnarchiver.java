/*
 * Decodes an NSArchiver typedstream from a byte array by moving a single cursor, pos, forward.
 * readHeader checks the stream version and signature, then readGroup reads a type-encoding string
 * and passes each encoding to readValue, which recurses into arrays, structs and objects.
 * Back-references index into two shared tables, sharedStrings and objects, at the stored number
 * minus FIRST_REFERENCE, so entries must be appended in exactly the order the stream introduces
 * them. The first object started becomes root and is returned even when decoding stops part way;
 * any RuntimeException, including indexing past the end of the input, ends the read.
 */
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Decodes an NSArchiver typedstream, such as the attributedBody column of the Messages message
 * table. Only little-endian streams ("streamtyped", streamer version 4) are read.
 */
public class TypedStreamUnarchiver {
	/**
	 * Head bytes from -127 to -111 are tags. Any other head byte is itself a small integer value.
	 */
	private static final int TAG_INTEGER_2 = -127;
	private static final int TAG_INTEGER_4 = -126;
	private static final int TAG_FLOATING_POINT = -125;
	private static final int TAG_NEW = -124;
	private static final int TAG_NIL = -123;
	private static final int TAG_END_OF_OBJECT = -122;
	/**
	 * A head at or below this value is a tag and can never be an inline integer; readInteger
	 * rejects it.
	 */
	private static final int LAST_TAG = -111;
	// Reference numbers are stored offset by this value, so small ones fit in a single byte.
	private static final int FIRST_REFERENCE = -110;

	private final byte[] bytes;
	/**
	 * The index of the next unread byte; every read method advances it.
	 */
	private int pos;
	/**
	 * Type encodings and class names, numbered separately from objects.
	 */
	private final ArrayList<String> sharedStrings = new ArrayList<String>();
	// Objects (TreeMap), classes (their chain of names) and C strings, numbered in stream order.
	private final ArrayList<Object> objects = new ArrayList<Object>();
	/**
	 * Set when the first object starts, before its contents are read, so a partial decode still
	 * returns it.
	 */
	private TreeMap<String, Object> root;

	public TypedStreamUnarchiver(byte[] bytes){
		this.bytes = bytes;
	}

	/**
	 * Returns the first object of the stream as a map holding its class name under "Class". An
	 * NSString (or subclass) holds its text under "String", and an NSAttributedString (or
	 * subclass) holds its NSString map under "String". Decoding stops at the first unknown or
	 * truncated value and the map holds what was read before it; input that is not a typedstream
	 * gives an empty map.
	 */
	public TreeMap<String, Object> unarchiveObject(){
		// Catching RuntimeException also covers ArrayIndexOutOfBoundsException from reading past
		// the end of truncated input.
		try{
			readHeader();
			// Only the first top-level group is read; later groups are ignored.
			readGroup(readHead(), null);
		}catch(RuntimeException e){
			if(Main.DEBUG){
				System.out.println("TypedStreamUnarchiver stopped at byte "+pos+": "+e);
			}
		}
		return root == null ? new TreeMap<String, Object>() : root;
	}

	private void readHeader(){
		// The version is a head byte, and the signature is a length-prefixed string whose length
		// head comes next.
		int version = readHead();
		String signature = readUnsharedString(readHead());
		if(version != 4 || !"streamtyped".equals(signature))
			throw new IllegalStateException("Not a little-endian typedstream");
		// The system version is read only to move past it.
		readInteger(readHead(), false); // system version
	}

	/*
	 * stringOwner is the map of an attributed string still missing its "String", or null. An
	 * NSString object read directly in this group is put there as soon as its text is read.
	 */
	private ArrayList<Object> readGroup(int head, TreeMap<String, Object> stringOwner){
		ArrayList<Object> values = new ArrayList<Object>();
		// The encoding itself may be a back-reference to an earlier one, such as a repeated "@".
		// Its values are then read in order.
		for(String type : splitTypes(readSharedString(head))){
			values.add(readValue(type, stringOwner));
		}
		return values;
	}

	private Object readValue(String type, TreeMap<String, Object> stringOwner){
		switch(type.charAt(0)){
			case 'c':
			case 'C':
				// chars are always stored as one literal byte
				return bytes[pos++];
			case 's':
			case 'i':
			case 'l':
			case 'q':
				// The head is an inline value or a -127/-126 tag followed by 2 or 4 little-endian
				// bytes.
				return readInteger(readHead(), true);
			case 'S':
			case 'I':
			case 'L':
			case 'Q':
				return readInteger(readHead(), false);
			case 'f':
			case 'd':
				int head = readHead();
				// A float without the -125 tag is stored as an integer, so a head byte of 3
				// becomes 3.0. With the tag, raw IEEE bytes follow.
				if(head != TAG_FLOATING_POINT)
					return (double)readInteger(head, true);
				// The float is widened so that both float and double come back as Double.
				if(type.charAt(0) == 'f')
					return (double)Float.intBitsToFloat((int)readLittleEndian(4));
				return Double.longBitsToDouble(readLittleEndian(8));
			case '*':
				return readCString(readHead());
			case '+':
				return readUnsharedString(readHead());
			case '@':
				return readObject(readHead(), stringOwner);
			case '[':
				int digitsEnd = 1;
				// For "[12c]", digitsEnd stops after "12", so count is 12 and the element type is
				// "c".
				while(Character.isDigit(type.charAt(digitsEnd)))
					digitsEnd++;
				int count = Integer.parseInt(type.substring(1, digitsEnd));
				String elementType = type.substring(digitsEnd, type.length() - 1);
				// Byte arrays are skipped by moving pos forward by count, and the value is
				// reported as null.
				if(elementType.equals("c") || elementType.equals("C")){
					// byte arrays are stored as raw bytes
					pos += count;
					return null;
				}
				ArrayList<Object> elements = new ArrayList<Object>();
				for(int i = 0; i < count; i++){
					// Elements and struct fields never pass a stringOwner, so strings inside them
					// are not linked to an attributed string.
					elements.add(readValue(elementType, null));
				}
				return elements;
			case '{':
				// For "{_NSRange=II}", the fields "II" are two unsigned integers. A struct
				// encoding without '=' reads nothing and yields an empty list.
				int equals = type.indexOf('=');
				ArrayList<Object> fields = new ArrayList<Object>();
				if(equals >= 0){
					for(String fieldType : splitTypes(type.substring(equals + 1, type.length() - 1))){
						fields.add(readValue(fieldType, null));
					}
				}
				return fields;
			default:
				throw new IllegalStateException("Unknown type encoding "+type);
		}
	}

	/** Splits a type encoding such as "iI" or "{_NSRange=II}@" into one encoding per value. */
	private static ArrayList<String> splitTypes(String encoding){
		ArrayList<String> types = new ArrayList<String>();
		int start = 0;
		// "{_NSRange=II}@" splits into "{_NSRange=II}" and "@". The depth count keeps nested
		// brackets within one encoding.
		while(start < encoding.length()){
			int end = start + 1;
			char first = encoding.charAt(start);
			if(first == '[' || first == '{'){
				int depth = 1;
				while(depth > 0){
					char c = encoding.charAt(end++);
					if(c == '[' || c == '{')
						depth++;
					else if(c == ']' || c == '}')
						depth--;
				}
			}
			types.add(encoding.substring(start, end));
			start = end;
		}
		return types;
	}

	private Object readObject(int head, TreeMap<String, Object> stringOwner){
		if(head == TAG_NIL)
			return null;
		// Any head other than nil or new is a reference; the earlier object is returned as already
		// decoded, not read again.
		if(head != TAG_NEW)
			return objects.get(readInteger(head, true) - FIRST_REFERENCE);
		TreeMap<String, Object> object = new TreeMap<String, Object>();
		if(root == null)
			root = object;
		// the object is numbered before its classes
		objects.add(object);
		ArrayList<String> classes = readClass(readHead());
		// Element 0 of the chain is the object's own class. The membership checks below search the
		// whole chain, so subclasses of NSString count too.
		object.put("Class", classes.get(0));
		boolean isString = classes.contains("NSString");
		boolean isAttributedString = classes.contains("NSAttributedString");
		// Groups of instance values are read until the end-of-object tag.
		for(int next = readHead(); next != TAG_END_OF_OBJECT; next = readHead()){
			// An attributed string offers itself as owner only while it has no text yet, so only
			// the first NSString read directly inside it is attached.
			ArrayList<Object> values = readGroup(next, isAttributedString && !object.containsKey("String") ? object : null);
			for(Object value : values){
				// Only the first String value of an NSString object becomes its text. The object's
				// map is then stored as the owner's "String".
				if(isString && value instanceof String && !object.containsKey("String")){
					object.put("String", value);
					if(stringOwner != null)
						stringOwner.put("String", object);
				}
			}
		}
		return object;
	}

	/** Returns the class names from the class itself up to its root class. */
	@SuppressWarnings("unchecked")
	private ArrayList<String> readClass(int head){
		ArrayList<String> names = new ArrayList<String>();
		// Each new class brings a name and a version, then the head of its superclass. The loop
		// runs while superclasses are new and ends at nil (a root class) or at a reference to an
		// earlier chain.
		for(; head == TAG_NEW; head = readHead()){
			names.add(readSharedString(readHead()));
			readInteger(readHead(), true); // class version
		}
		ArrayList<String> superclass = new ArrayList<String>();
		if(head != TAG_NIL)
			superclass = (ArrayList<String>)objects.get(readInteger(head, true) - FIRST_REFERENCE);
		ArrayList<String> result = superclass;
		// Each new class gets its own chain, numbered in stream order. For example,
		// NSMutableString, then NSString, then nil adds [NSMutableString, NSString] and then
		// [NSString], and the first chain is returned.
		for(int i = 0; i < names.size(); i++){
			ArrayList<String> chain = new ArrayList<String>(names.subList(i, names.size()));
			chain.addAll(superclass);
			objects.add(chain);
			if(i == 0)
				result = chain;
		}
		return result;
	}

	private String readCString(int head){
		if(head == TAG_NIL)
			return null;
		if(head != TAG_NEW)
			return (String)objects.get(readInteger(head, true) - FIRST_REFERENCE);
		// The text is a shared string, but the C string also takes a number in objects, which
		// later references count on.
		String string = readSharedString(readHead());
		objects.add(string);
		return string;
	}

	private String readSharedString(int head){
		if(head == TAG_NIL)
			return null;
		if(head != TAG_NEW)
			return sharedStrings.get(readInteger(head, true) - FIRST_REFERENCE);
		String string = readUnsharedString(readHead());
		sharedStrings.add(string);
		return string;
	}

	private String readUnsharedString(int head){
		if(head == TAG_NIL)
			return null;
		// The length is read as unsigned, and then that many bytes are decoded as UTF-8.
		int length = readInteger(head, false);
		String string = new String(bytes, pos, length, StandardCharsets.UTF_8);
		pos += length;
		return string;
	}

	private int readInteger(int head, boolean signed){
		if(head == TAG_INTEGER_2){
			int value = (int)readLittleEndian(2);
			// Bytes FF FF give 65535 unsigned, or -1 when the short cast sign-extends for signed.
			return signed ? (short)value : value;
		}
		if(head == TAG_INTEGER_4)
			return (int)readLittleEndian(4);
		if(head <= LAST_TAG)
			throw new IllegalStateException("Unexpected tag "+head);
		// readHead already sign-extends, so byte 0xC8 is -56 when signed and 200 after masking.
		return signed ? head : head & 0xFF;
	}

	private long readLittleEndian(int count){
		long value = 0;
		for(int i = 0; i < count; i++){
			// Masking with 0xFFL stops sign extension; bytes 34 12 give 0x1234.
			value |= (bytes[pos++] & 0xFFL) << (8 * i);
		}
		return value;
	}

	private int readHead(){
		// A Java byte is signed (-128 to 127), so tags compare as the negative constants above.
		return bytes[pos++];
	}
}
