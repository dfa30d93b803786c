/*
 * Shows or hides the participant-filter panel when its check box changes, setting the panel's
 * exclude flag so a hidden panel takes no grid space. The text field inside is never disabled
 * here; computeSearchResults reads it only while the check box is selected.
 */
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

class ParticipantToggleListener extends SelectionAdapter {
	final GridData participantFilterData;
	final Composite participantFilteringMaster;
	final Shell searchDialog;
	final DialogSearchUI outer;
	
	ParticipantToggleListener(DialogSearchUI outer, GridData participantFilterData, Composite participantFilteringMaster, Shell searchDialog) {
		this.outer = outer;
		this.participantFilterData = participantFilterData;
		this.participantFilteringMaster = participantFilteringMaster;
		this.searchDialog = searchDialog;
	}

    @Override
    public void widgetSelected(SelectionEvent e) {
        final Button source = (Button) e.getSource();
        final boolean enabled = source.getSelection();
        participantFilterData.exclude = !enabled;
        participantFilteringMaster.setVisible(enabled);
        // The panel is laid out before the dialog, so the dialog measures the panel's new size.
        participantFilteringMaster.layout();
        searchDialog.layout();
    }
}
