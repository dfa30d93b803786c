/**
 * A program's main window, as the start drives it: it is told the backup filter, filled from
 * the loaded data and shown.
 */
public interface SplitterI {
	/**
	 * Implementations return a boolean; what true and false mean for the caller is left to them.
	 */
	public boolean triggerPreferences();

	public void updateWithPDB(PDB thePdb);

	public void updateWithDeviceInfo(BackupFileFilter filter_info);

	/**
	 * Declared to throw any Exception, so every caller must catch it or declare it too.
	 */
	public void refreshAllFromPDB() throws Exception;

	public void show();
}
