/**
 * Posted through inMainThread2 before reindexing starts; it shows a wait message in the status
 * label and disables the dialog's controls.
 */
class RefreshIndexStartRunnable implements Runnable {

	final SearchRunnable outer;
	
	RefreshIndexStartRunnable(SearchRunnable outer) {
		this.outer = outer;
	}
	
    @Override
    public void run() {
        outer.outer.searchInfoLabel.setText("Refreshing search index, please wait...");
        outer.outer.searchInfoLabel.getParent().layout(true, true);
        Splitter.recursiveSetEnabled(outer.outer.searchInfoLabel.getShell(), false);
    }
}
