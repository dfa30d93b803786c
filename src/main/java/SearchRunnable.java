/*
 * Body of the background search thread started by doSearch. It posts RefreshIndexStartRunnable
 * through inMainThread2, runs MessagesDict.dtmReindexSearchTables on this thread, and then posts
 * RefreshIndexDoneRunnable, which reads def to show the results.
 */
import org.eclipse.swt.widgets.Composite;

class SearchRunnable implements Runnable {
	final Splitter.SearchUIDef def;
	final DialogSearchUI outer;
	
	SearchRunnable(DialogSearchUI outer, Splitter.SearchUIDef def) {
		this.outer = outer;
		this.def = def;
	}
	
    @Override
    public void run() {
        // first update the search index
        outer.outer.inMainThread2(
                new RefreshIndexStartRunnable(this)
                , new Composite[] { outer.resultsBrowser }
                );
        MessagesDict.dtmReindexSearchTables();
        outer.outer.inMainThread2(
                new RefreshIndexDoneRunnable(this)
        , new Composite[] { outer.resultsBrowser }
        );
    }

}
