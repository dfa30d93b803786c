/*
 * Shows or hides the date-range pickers when the date check box changes, following the box's
 * checked state. Both DateTime controls are enabled to match, and that enabled state is what
 * computeSearchResults checks before it applies a range. The exclude flags on the two picker
 * panels and on the calendars composite are set so that hidden panels take no space.
 */
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

class DateToggleListener extends SelectionAdapter {

    final RowData startCompositeData;
    final RowData endCompositeData;
    final Composite calendars;
    final GridData calendarsData;
    final Shell searchDialog;
    final DialogSearchUI outer;
    
    DateToggleListener(DialogSearchUI outer, RowData startCompositeData, RowData endCompositeData,  Composite calendars, GridData calendarsData, Shell searchDialog) {
        this.outer = outer;
        this.startCompositeData = startCompositeData;
        this.endCompositeData = endCompositeData;
        this.calendars = calendars;
        this.calendarsData = calendarsData;
        this.searchDialog = searchDialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        final Button source = (Button) e.getSource();
        final boolean enabled = source.getSelection();
        outer.calStart.setEnabled(enabled);
        outer.calEnd.setEnabled(enabled);
        startCompositeData.exclude = !enabled;
        endCompositeData.exclude = !enabled;
        calendars.setVisible(enabled);
        calendarsData.exclude = !enabled;
        // Layout runs only after the exclude flags are set, first inside the calendars composite
        // and then over the whole dialog with all descendants, so the shell resizes to fit the
        // shown or removed panel.
        calendars.layout(true,true);
        searchDialog.layout(true,true);
    }
}
