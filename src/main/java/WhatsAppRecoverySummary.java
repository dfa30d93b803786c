/*
 * Recovers readable text from the unused space of a WhatsApp ChatStorage.sqlite. getHTMLForSummary
 * decrypts the stored file into a temporary copy, loads all its bytes and hands them to
 * findDeletedText. findDeletedText walks the SQLite page structures itself: it first marks and
 * scans the pages on the free list, then scans every leaf page's unallocated gap and its chain of
 * freed blocks. addText turns each scanned byte range into runs of printable UTF-8. The page lists
 * every run, with only the first three shown in trial mode.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Deleted WhatsApp text: what is left of deleted messages (and other deleted rows) in the unused
 * space of one chat store, ChatStorage.sqlite. SQLite leaves a deleted row's bytes in its page,
 * and whole freed pages, until they are used again; they are read here straight from the file's
 * pages, so this works on a store that could not be opened for the chat list as well.
 */
public class WhatsAppRecoverySummary extends ScavengerHTMLSummary {
	/** Shorter runs of readable bytes are mostly numbers and row headers, not text. */
	private static final int MIN_TEXT_LENGTH = 4;

	/**
	 * The chat store record; its domain picks the title and is shown, with its path, in the page.
	 */
	private final MBDB.Record chatStorage;

	public WhatsAppRecoverySummary(File backupFolder, MBDB.Record chatStorage) {
		this.chatStorage = chatStorage;
		// Enabled only while the record's file is present in the backup folder; the same lookup is
		// repeated when the page is built.
		isEnabled = Util.findRecordInBackup(backupFolder, chatStorage) != null;
	}

	@Override
	public String getTitle() {
		return chatStorage.domain.contains("WhatsAppSMB") ? "Deleted WhatsApp Business Text" : "Deleted WhatsApp Text";
	}

	@Override
	public String getImageName() {
		return "whatsapp.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Recovering";
	}

	@Override
	public String getLoadingMessage() {
		return "Looking for deleted WhatsApp text...";
	}

	@Override
	public String getDefaultSaveName() {
		return getTitle() + ".html";
	}

	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		File original = Util.findRecordInBackup(backupFolder, chatStorage);
		if (original == null) {
			// The file has gone since the summary was made, so a different page is returned.
			return getHTMLForDissapeared(backupFolder.getAbsolutePath());
		}
		File copy = File.createTempFile("wa_recovery", ".sqlite");
		copy.deleteOnExit();
		try {
			// Decrypting into a copy leaves the backup's file untouched; a padding failure is
			// rethrown as an IOException.
			EncryptionReader.decryptFile(original, chatStorage, keybag, copy);
		} catch (BadPaddingException e) {
			throw new IOException(e);
		}
		List<String> found = findDeletedText(Files.readAllBytes(copy.toPath()));
		// The copy is deleted as soon as its bytes are in memory; deleteOnExit covers the case
		// where that delete does not run.
		copy.delete();

		File htmlTempFile = File.createTempFile("wa_recovery", ".html");
		htmlTempFile.deleteOnExit();
		BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, getTitle());
		htmlWriter.write("<h3>" + getTitle() + "</h3>");
		htmlWriter.write("<p>Text left in the unused space of " + StringEscapeUtils.escapeHtml4(chatStorage.domain + " " + chatStorage.path)
				+ ": pieces of deleted messages, names and numbers, kept until WhatsApp writes over them. Each line is one piece, in the order found in the file.</p>");
		final int limit = 3;
		int total = 0;
		htmlWriter.write("<div class=\"list-group\">");
		for (String text : found) {
			total++;
			// Trial mode writes only the first three pieces, while total still counts all of them
			// for the footer.
			if (trial && total > limit) continue;
			htmlWriter.write("<p class=\"list-group-item\">" + StringEscapeUtils.escapeHtml4(text) + "</p>");
		}
		htmlWriter.write("</div><p>" + total + " pieces of deleted text found.</p>");
		writeTrialFooter(htmlWriter, limit, "pieces of deleted text", total, actualUDID, trial, false, "whatsapp_recovery");
		closeBootstrapHeadersAndWriter(htmlWriter);
		return htmlTempFile;
	}

	/**
	 * The readable text in the free space of an SQLite file: its free pages, and in each leaf
	 * page (where rows and index entries are kept) the gap between the cell pointers and the
	 * cells and the freed blocks.
	 */
	static List<String> findDeletedText(byte[] b) {
		ArrayList<String> found = new ArrayList<String>();
		// Input shorter than the 100-byte SQLite header, or without the header's magic text, gives
		// an empty list.
		if (b.length < 100 || !new String(b, 0, 15, StandardCharsets.US_ASCII).equals("SQLite format 3")) {
			return found;
		}
		// The header keeps the page size at offset 16, where the value 1 stands for 65536 because
		// that size does not fit in 16 bits.
		int pageSize = u16(b, 16) == 1 ? 65536 : u16(b, 16);
		// A trailing partial page is ignored; free is indexed by 1-based page number, hence the
		// extra slot.
		int pages = b.length / pageSize;
		boolean[] free = new boolean[pages + 1];
		// trunk pages of the free list, each listing free leaf pages
		for (long trunk = u32(b, 32); trunk > 0 && trunk <= pages && !free[(int) trunk]; trunk = u32(b, (int) (trunk - 1) * pageSize)) {
			int start = (int) (trunk - 1) * pageSize;
			free[(int) trunk] = true;
			// The leaf count is capped at the slots that fit after the trunk's 8-byte header, so a
			// corrupt count can't read into the next page; for 4096-byte pages that is (4096 - 8)
			// / 4 = 1022.
			long leaves = Math.min(u32(b, start + 4), (pageSize - 8) / 4);
			for (int i = 0; i < leaves; i++) {
				long leaf = u32(b, start + 8 + 4 * i);
				if (leaf > 0 && leaf <= pages && !free[(int) leaf]) {
					free[(int) leaf] = true;
					// A free leaf page holds no live rows, so the whole page is scanned.
					addText(found, b, (int) (leaf - 1) * pageSize, (int) leaf * pageSize);
				}
			}
			// The trunk's bytes past its listed leaf numbers are unused as well.
			addText(found, b, start + 8 + 4 * (int) leaves, start + pageSize);
		}
		for (int page = 1; page <= pages; page++) {
			// Page 1 begins with the 100-byte file header, so its b-tree header comes after it;
			// with 4096-byte pages, for example, page 3 starts at byte 8192.
			int start = (page - 1) * pageSize, header = start + (page == 1 ? 100 : 0);
			int type = b[header];
			// Free pages were already scanned, and any page whose type byte is not one of the two
			// leaf types is skipped.
			if (free[page] || (type != 10 && type != 13)) {
				continue;
			}
			int cells = u16(b, header + 3);
			// The cell content start at offset 5 is stored as 0 when it means 65536.
			int content = u16(b, header + 5) == 0 ? 65536 : u16(b, header + 5);
			// The gap runs from the end of the 8-byte leaf header plus 2 bytes per cell pointer up
			// to the first cell; if the pointers reach past that start, from exceeds to and
			// nothing is added.
			addText(found, b, header + 8 + 2 * cells, start + Math.min(content, pageSize));
			// freed blocks: 2 bytes next block, 2 bytes size, then what was there
			for (int block = u16(b, header + 1); block > 0 && block + 4 <= pageSize; ) {
				// Text is read from just after the block's own 4-byte header to the end of its
				// size, clipped to the page; a block at offset 500 with size 60 scans page bytes
				// 504 to 560.
				addText(found, b, start + block + 4, start + Math.min(block + u16(b, start + block + 2), pageSize));
				int next = u16(b, start + block);
				// Only a forward link is followed, so a chain that loops or points backwards ends
				// here.
				block = next > block ? next : 0;
			}
		}
		return found;
	}

	/** Adds each run of at least MIN_TEXT_LENGTH readable UTF-8 characters in b[from, to). */
	private static void addText(List<String> found, byte[] b, int from, int to) {
		StringBuilder run = new StringBuilder();
		// The loop runs one step past to, where length stays 0, so the last run is flushed.
		for (int i = from; i <= to; ) {
			int length = 0;
			if (i < to) {
				int lead = b[i] & 0xff;
				// Valid UTF-8 lead bytes give the sequence length; continuation bytes, 0xc0, 0xc1
				// and bytes above 0xf4 give 0.
				length = lead < 0x80 ? 1 : lead >= 0xc2 && lead < 0xe0 ? 2 : lead >= 0xe0 && lead < 0xf0 ? 3 : lead >= 0xf0 && lead < 0xf5 ? 4 : 0;
				for (int k = 1; k < length; k++) {
					// A sequence cut off by to, or with a byte that isn't of the form 10xxxxxx, is
					// rejected.
					if (i + k >= to || (b[i + k] & 0xc0) != 0x80) {
						length = 0;
					}
				}
			}
			String c = length == 0 ? null : new String(b, i, length, StandardCharsets.UTF_8);
			// A replacement character means the decoder still rejected the sequence, as with
			// overlong or surrogate forms; C0 controls, DEL and C1 controls also end a run.
			if (c != null && c.indexOf('\ufffd') < 0 && c.codePointAt(0) >= 0x20 && c.codePointAt(0) != 0x7f
					&& !(c.codePointAt(0) >= 0x80 && c.codePointAt(0) < 0xa0)) {
				run.append(c);
				i += length;
			} else {
				// Runs are trimmed before the length test: " ab " counts as two characters and is
				// dropped, and the bytes "Hi!" followed by a zero byte give a run of 3, below
				// MIN_TEXT_LENGTH.
				if (run.toString().trim().length() >= MIN_TEXT_LENGTH) {
					found.add(run.toString().trim());
				}
				run.setLength(0);
				// After a rejected byte only that one byte is skipped, so a valid sequence that
				// starts inside a bad one is still found.
				i++;
			}
		}
	}

	private static int u16(byte[] b, int at) {
		return MBDB.readu16(b, at);
	}

	private static long u32(byte[] b, int at) {
		return MBDB.readu32(b, at);
	}
}
