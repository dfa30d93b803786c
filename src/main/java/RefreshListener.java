/*
 * Handles the Search button: a click and a default selection both start a search through doSearch,
 * with the button disabled while the search thread is launched. Any throwable, including
 * doSearch's IOException, is rethrown unchecked.
 */
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class RefreshListener extends SelectionAdapter {
	final Button refreshResultsButton;
	final DialogSearchUI outer;
	
	RefreshListener(DialogSearchUI outer, Button refreshResultsButton) {
		this.outer = outer;
		this.refreshResultsButton = refreshResultsButton;
	}

    @Override
    public void widgetSelected(final SelectionEvent e) {
        refresh();
    }

    @Override
    public void widgetDefaultSelected(final SelectionEvent e) {
        refresh();
    }

    private void refresh() {
        try {
            refreshResultsButton.setEnabled(false);
            outer.doSearch();
            // doSearch returns as soon as the thread starts, so the button comes back before
            // results arrive. If doSearch throws, this line is skipped and the button stays
            // disabled.
            refreshResultsButton.setEnabled(true);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
