/*
 * Builds the window for a photo summary and fills it in stages. The constructor lays out the
 * gallery, the buttons and the status line. open has the summary filter, sort and prepare its
 * files behind a loading window, adds the info lines and one gallery item per file, then starts a
 * background thread that decodes thumbnails and hands them to the UI thread. Item i of the
 * gallery's group is always the summary's file i, which is how a selection becomes the indexes
 * that save passes to the summary's own saving code.
 */
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.nebula.widgets.gallery.Gallery;
import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * The window of a photo summary (ScavengerPhotoSummary): its info lines, a gallery of
 * thumbnails of its files in the summary's order, drawn through LazyNoGroupRenderer so only
 * the visible ones keep live images, and Save of the selected files, or all, to a folder.
 */
public class NicePhotoGallery {

	/** Which records of a backup a photo summary shows. */
	public interface PhotoGalleryFilter {
		public boolean shouldBeInGallery(MBDB.Record r);
	}

	/** The photos and videos of domain under one of the path prefixes. */
	static PhotoGalleryFilter mediaUnder(final String domain, final String... prefixes) {
		// For example, mediaUnder(d, "Media/") keeps records of domain d whose path begins with
		// Media/ and names an image, HEIC or video file.
		return r -> domain.equals(r.domain) && StringUtils.startsWithAny(r.path, prefixes)
				&& (Util.isImage(r.path) || Util.isHEIC(r.path) || Util.isVideo(r.path));
	}

	private static final int DEFAULT_SIZE = 128;
	private final ScavengerPhotoSummary summary;
	private final Keybag keybag;
	private final File backupFolder;
	private final String udid;
	private final boolean trial;
	private final int size;
	final Shell shell;
	final Gallery gallery;
	private final GalleryItem group;
	private final Label status;
	/** Makes the thumbnails, one file after another, once the window is open. */
	Thread thumbnailMaker;

	public NicePhotoGallery(Shell parent, ScavengerPhotoSummary summary, Keybag keybag, File backupFolder, String udid, boolean trial) {
		this.summary = summary;
		this.keybag = keybag;
		this.backupFolder = backupFolder;
		this.udid = udid;
		this.trial = trial;
		// A preferredSize of zero or below falls back to 128 pixels.
		size = summary.preferredSize > 0 ? summary.preferredSize : DEFAULT_SIZE;
		shell = new Shell(parent, SWT.SHELL_TRIM);
		shell.setText(summary.getTitle());
		shell.setImages(Main.icons);
		shell.setLayout(new GridLayout(3, false));
		gallery = new Gallery(shell, SWT.MULTI | SWT.BORDER);
		gallery.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		LazyNoGroupRenderer renderer = new LazyNoGroupRenderer();
		renderer.setItemSize(size, size + 20);
		gallery.setGroupRenderer(renderer);
		// All items go under this one group; saveToChosenFolder relies on its item order matching
		// the order of the summary's files.
		group = new GalleryItem(gallery, SWT.NONE);
		final Button saveSelected = new Button(shell, SWT.PUSH);
		saveSelected.setText("Save Selected...");
		// Stays disabled until the gallery's selection listener sees at least one selected item.
		saveSelected.setEnabled(false);
		saveSelected.addListener(SWT.Selection, e -> saveToChosenFolder(false));
		Button saveAll = new Button(shell, SWT.PUSH);
		saveAll.setText("Save All...");
		saveAll.addListener(SWT.Selection, e -> saveToChosenFolder(true));
		status = new Label(shell, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		gallery.addListener(SWT.Selection, e -> {
			int selected = gallery.getSelection().length;
			saveSelected.setEnabled(selected > 0);
			status.setText(selected + " selected.");
		});
		// A 900 by 700 window, placed by Util relative to parent.
		shell.setBounds(Util.calculateWindowLocation(parent, parent.getDisplay(), 900, 700));
	}

	/**
	 * Prepares the summary's files (with a loading window), shows them and starts making their
	 * thumbnails; false when they could not be prepared.
	 */
	public boolean open() {
		LoadingDialog loading = new LoadingDialog(shell.getDisplay(), summary.getLoadingTitle());
		loading.appendText(summary.getLoadingMessage());
		final boolean[] ready = new boolean[1];
		final String[] error = new String[1];
		// runAndWait returns after the task has run; an exception leaves ready false and puts its
		// text in error.
		loading.runAndWait(() -> {
			try {
				ready[0] = summary.filterSortAndPrepare(keybag, backupFolder, new LoadingProgress());
			} catch (Exception e) {
				error[0] = e.toString();
				if(Main.DEBUG) e.printStackTrace();
			}
		});
		loading.close();
		if (!ready[0]) {
			// The parent is read before the shell is disposed, so the error can be shown on it.
			Shell parent = (Shell) shell.getParent();
			shell.dispose();
			Main.dialogIt("Could not load " + summary.getTitle() + (error[0] != null ? ": " + error[0] : "."), "Not Loaded", parent.getDisplay(), parent);
			return false;
		}
		for (Pair label : summary.getInfoLabels()) {
			Link link = new Link(shell, SWT.NONE);
			final String url = (String) label.getRight();
			// An entry with no URL is plain text; one with a URL becomes a link that opens it in
			// the browser.
			link.setText(url == null ? (String) label.getLeft() : "<a>" + label.getLeft() + "</a>");
			link.addListener(SWT.Selection, e -> Util.openURLInBrowser(url));
			link.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
			// Moved above the gallery so the info lines sit at the top of the grid.
			link.moveAbove(gallery);
		}
		// A fixed copy, so the thumbnail thread sees the same files in the same order as items.
		final List<MBDB.Record> records = new ArrayList<MBDB.Record>(summary.photoFiles);
		final GalleryItem[] items = new GalleryItem[records.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new GalleryItem(group, SWT.NONE);
			items[i].setText(FilenameUtils.getName(records.get(i).path));
		}
		shell.layout();
		shell.open();
		final Display display = shell.getDisplay();
		thumbnailMaker = new Thread(() -> {
			// The loop ends early once the window is closed.
			for (int i = 0; i < items.length && !shell.isDisposed(); i++) {
				final GalleryItem item = items[i];
				// Decoding and scaling happen on this thread; only the Image is made on the UI
				// thread, through asyncExec, as SWT requires.
				final ImageData data = thumbnail(records.get(i));
				if (data != null && !display.isDisposed()) {
					display.asyncExec(() -> setThumbnail(item, data));
				}
			}
		});
		// As a daemon, the thread does not keep the program running after the windows close.
		thumbnailMaker.setDaemon(true);
		thumbnailMaker.start();
		return true;
	}

	/**
	 * The record's image scaled to the gallery's size, or null for what SWT can't read (videos,
	 * damaged files).
	 */
	private ImageData thumbnail(MBDB.Record r) {
		try (InputStream is = EncryptionReader.openEncryptedFileForRead(Util.findRecordInBackup(backupFolder, r), r, keybag)) {
			ImageData data = new ImageData(is);
			// Images are only shrunk, never enlarged: 1024 by 768 at size 128 gives a scale of
			// 0.125 and a 128 by 96 thumbnail, and Math.max(1, ...) keeps a 2000 by 10 strip at
			// least 1 pixel high.
			double scale = Math.min(1.0, (double) size / Math.max(data.width, data.height));
			return data.scaledTo(Math.max(1, (int) (data.width * scale)), Math.max(1, (int) (data.height * scale)));
		} catch (Exception e) {
			if(Main.DEBUG) System.out.println("No thumbnail for " + r + ": " + e);
			return null;
		}
	}

	/**
	 * Gives the item its thumbnail, freed with the item: LazyNoGroupRenderer frees and rebuilds
	 * only the images of items with such a dispose listener.
	 */
	private void setThumbnail(GalleryItem item, ImageData data) {
		// The item may already be gone when this asyncExec runs, if the window closed in between.
		if (item.isDisposed()) {
			return;
		}
		final Image image = new Image(item.getDisplay(), data);
		// The image is freed together with its item, because an SWT Image is not freed on its own.
		item.addDisposeListener(e -> {
			if (!image.isDisposed()) {
				image.dispose();
			}
		});
		item.setImage(image);
	}

	private void saveToChosenFolder(boolean all) {
		// In the trial, only summaries that allow it can save.
		if (trial && !summary.allowTrialSave()) {
			Main.dialogIt("Saving these files needs the full version.", "Trial", shell.getDisplay(), shell);
			return;
		}
		DirectoryDialog dd = new DirectoryDialog(shell, SWT.SAVE);
		dd.setText(summary.getSavingMessage());
		// Starts in the last folder saved to, or else the user's home folder.
		dd.setFilterPath((String) Preferences.getPreferenceItem(Preferences.SAVE_LOCATION, System.getProperty("user.home")));
		String folder = dd.open();
		if (folder == null) {
			return;
		}
		Preferences.setPreferenceItem(Preferences.SAVE_LOCATION, folder);
		List<GalleryItem> order = Arrays.asList(group.getItems());
		// Save All passes an empty selection, which save reads as every file.
		GalleryItem[] selected = all ? new GalleryItem[0] : gallery.getSelection();
		int[] selections = new int[selected.length];
		for (int i = 0; i < selected.length; i++) {
			// indexOf turns each selected item into its position in the group, which is the index
			// of its file in the summary's list.
			selections[i] = order.indexOf(selected[i]);
		}
		String error = save(folder, selections);
		if (error != null) {
			Main.dialogIt("Could not save to " + folder + ": " + error, "Not Saved", shell.getDisplay(), shell);
			return;
		}
		// After a successful save, the chosen folder is opened.
		Program.launch(folder);
	}

	/**
	 * Saves the files at the indexes selections (every file when it is empty) into folder, with
	 * the summary's saving window; null when saved, else what went wrong.
	 */
	String save(final String folder, final int[] selections) {
		LoadingDialog saving = new LoadingDialog(shell.getDisplay(), summary.getSavingMessage());
		final String[] error = new String[1];
		saving.runAndWait(() -> {
			try {
				summary.doCustomSave(folder, keybag, trial, backupFolder, udid, selections, new LoadingProgress());
			} catch (Exception e) {
				error[0] = e.toString();
				if(Main.DEBUG) e.printStackTrace();
			}
		});
		saving.close();
		// A failed save clears the status line, and the error goes back to the caller.
		status.setText(error[0] == null ? "Saved to " + folder + "." : "");
		return error[0];
	}

	/** Progress shown in the open loading window: its status line takes the text. */
	private static class LoadingProgress implements TextProgressCallback {
		/**
		 * Only setText has an effect; the counts and progress calls are ignored.
		 */
		public void setMax(int max) {
		}

		public void resetProgress() {
		}

		public void incrementProgress(int done) {
		}

		public void setText(String text) {
			LoadingDialog.setStatusLabel(text);
		}
	}
}
