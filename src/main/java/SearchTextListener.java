/*
 * Runs a search through doSearch when Enter is pressed in a search field. When the default
 * selection comes from the field's native cancel icon, detail equals ICON_CANCEL and the field is
 * cleared instead of searched.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

class SearchTextListener extends SelectionAdapter {
	final Text text;
	final DialogSearchUI outer;
	
	SearchTextListener(DialogSearchUI outer, Text text) {
		this.outer = outer;
		this.text = text;
	}

    @Override
    public void widgetDefaultSelected(final SelectionEvent e) {
        try {
            if (e.detail == SWT.ICON_CANCEL) {
                text.setText("");
            }
            else {
                outer.doSearch();
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
