/*
 * Checks TypedStreamUnarchiver on a hand-built typedstream blob holding a mutable attributed
 * string. The decoded map nests the string object under "String", and that object holds the text
 * under "String" again. A truncated blob or plain text must yield a map without "String" rather
 * than an exception.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class TypedStreamUnarchiverTest {

	/**
	 * The emoji is a surrogate pair: two UTF-16 units but four UTF-8 bytes, so the character count
	 * and the byte count in the blob differ.
	 */
	private static final String TEXT = "Hello \uD83D\uDC4B world";

	/** Integers become single bytes, Strings their UTF-8 bytes. */
	private static byte[] blob(Object... parts){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Integer parts must lie in 0–255 to stand for one byte, since
		// ByteArrayOutputStream.write(int) keeps only the low eight bits.
		for(Object part : parts){
			if(part instanceof Integer)
				out.write((Integer)part);
			else
				out.writeBytes(((String)part).getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	private static byte[] attributedBody(){
		return blob(0x04, 0x0B, "streamtyped", 0x81, 0xE8, 0x03,
				0x84, 0x01, "@",
				0x84, 0x84, 0x84, 0x19, "NSMutableAttributedString", 0x00,
				0x84, 0x84, 0x12, "NSAttributedString", 0x00,
				0x84, 0x84, 0x08, "NSObject", 0x00, 0x85,
				// the string, class chain ending in a reference to NSObject
				0x92, 0x84, 0x84, 0x84, 0x0F, "NSMutableString", 0x01,
				0x84, 0x84, 0x08, "NSString", 0x01, 0x95,
				0x84, 0x01, "+", 0x10, TEXT, 0x86,
				// one attribute run over all 14 UTF-16 units
				0x84, 0x02, "iI", 0x01, 0x0E,
				0x92, 0x84, 0x84, 0x84, 0x0C, "NSDictionary", 0x00, 0x95,
				0x84, 0x01, "i", 0x01,
				0x92, 0x84, 0x98, 0x98, 0x1D, "__kIMMessagePartAttributeName", 0x86,
				0x92, 0x84, 0x84, 0x84, 0x08, "NSNumber", 0x00,
				0x84, 0x84, 0x07, "NSValue", 0x00, 0x95,
				0x84, 0x01, "*", 0x84, 0x9B, 0x9B, 0x00, 0x86,
				0x86,
				0x86);
	}

	@Test
	@SuppressWarnings("unchecked")
	void decodesTextOfAttributedBody(){
		// The top-level object comes back as a TreeMap of its fields, with the inner string object
		// again a TreeMap.
		TreeMap<String, Object> attributedString = new TypedStreamUnarchiver(attributedBody()).unarchiveObject();
		TreeMap<String, Object> nsstring = (TreeMap<String, Object>)attributedString.get("String");
		assertEquals(TEXT, nsstring.get("String"));
	}

	@Test
	void truncatedOrGarbageGivesNoString(){
		// ends inside the UTF-8 text
		byte[] truncated = Arrays.copyOf(attributedBody(), 130);
		// Cutting the blob short must end decoding quietly, with the string field absent.
		assertFalse(new TypedStreamUnarchiver(truncated).unarchiveObject().containsKey("String"));
		// Input lacking the typedstream header also gives a map, just without "String".
		assertFalse(new TypedStreamUnarchiver(blob("not a typedstream")).unarchiveObject().containsKey("String"));
	}
}
