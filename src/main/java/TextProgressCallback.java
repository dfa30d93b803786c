/**
 * Progress that also shows a line of text saying what is being done.
 */
public interface TextProgressCallback extends ProgressCallback {
	/**
	 * Sets the line of text shown with the progress that the ProgressCallback methods report.
	 */
	public void setText(String text);
}
