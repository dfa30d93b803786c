/*
 * Posted by SearchRunnable through inMainThread2 once reindexing finishes. It re-enables the
 * dialog that RefreshIndexStartRunnable disabled, computes results from the current controls, and
 * passes them with the SearchRunnable's definition and browser to
 * Splitter.populateSearchResultsWithTextMessages.
 */
import java.io.IOException;
import java.util.ArrayList;

class RefreshIndexDoneRunnable implements Runnable {

	final SearchRunnable outer;
	
	RefreshIndexDoneRunnable(SearchRunnable outer) {
		this.outer = outer;
	}
	
    @Override
    public void run() {
        Splitter.recursiveSetEnabled(outer.outer.searchInfoLabel.getShell(), true);
        ArrayList<MessagesDict.SearchResult> searchResults = outer.outer.computeSearchResults();
        try {
			outer.outer.outer.populateSearchResultsWithTextMessages(searchResults,
			        outer.def, outer.outer.resultsBrowser);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
    }
}
