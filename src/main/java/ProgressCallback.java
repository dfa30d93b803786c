/**
 * Progress of a long step: the number of steps, then each one done.
 */
public interface ProgressCallback {
	/**
	 * Sets the total before incrementProgress calls report steps.
	 */
	public void setMax(int max);

	public void resetProgress();

	public void incrementProgress(int done);
}
