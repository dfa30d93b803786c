/*
 * Clears the main search field when the toolbar button that makeSearchControl adds, where the
 * field has no native cancel icon, is selected.
 */
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearTextListener extends SelectionAdapter {
	final DialogSearchUI outer;
	
	ClearTextListener(DialogSearchUI outer) {
		this.outer = outer;
	}

    @Override
    public void widgetSelected(final SelectionEvent e) {
        outer.text.setText("");
    }
}
