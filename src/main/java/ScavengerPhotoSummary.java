/*
 * Base for summaries shown in a NicePhotoGallery window rather than as a page.
 * filterSortAndPrepare fills photoFiles, and the gallery shows it in list order. The indexes
 * passed to doCustomSave refer to that same list, so the list must not be reordered between
 * showing it and saving. Code that changes photoFiles synchronizes on the list itself.
 */
import java.io.File;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A summary shown as a gallery (NicePhotoGallery) rather than a page: the backup's files it
 * found, made ready by filterSortAndPrepare, and saved to a folder by doCustomSave.
 */
public abstract class ScavengerPhotoSummary extends ScavengerSummary {
	/** The files shown, in gallery order; also the lock for changing them. */
	protected List<MBDB.Record> photoFiles;
	/** The gallery's thumbnail size in pixels; 0 leaves it to the gallery. */
	protected int preferredSize;

	/** The lines above the gallery: (text, link or null). */
	public abstract Pair[] getInfoLabels();

	/** Finds, checks and sorts photoFiles; false when interrupted before it was done. */
	public abstract boolean filterSortAndPrepare(Keybag keybag, File backupFolder, ProgressCallback pcb);

	/** Leaves out (or stops) the check of each file's contents in filterSortAndPrepare. */
	public abstract void skipContentsScan();

	/**
	 * The text shown while doCustomSave runs.
	 */
	public abstract String getSavingMessage();

	/**
	 * Saves the files at the indexes selections of photoFiles (every file when it is empty) into
	 * the folder newLocation.
	 */
	public abstract boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID,
			int[] selections, ProgressCallback pcb);
}
