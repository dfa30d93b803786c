/*
 * Shows or hides the device-filter combo and its panel when the device check box changes. Enabling
 * the combo matters beyond its looks, because computeSearchResults reads the selected device only
 * while the combo is enabled.
 */
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

class DeviceToggleListener extends SelectionAdapter {
	final GridData deviceFilterData;
	final Composite deviceFilteringMaster;
	final Shell searchDialog;
	final DialogSearchUI outer;
	
	DeviceToggleListener(DialogSearchUI outer, GridData deviceFilterData, Composite deviceFilteringMaster, Shell searchDialog) {
		this.outer = outer;
		this.deviceFilterData = deviceFilterData;
		this.deviceFilteringMaster = deviceFilteringMaster;
		this.searchDialog = searchDialog;
	}
	
    @Override
    public void widgetSelected(SelectionEvent e) {
        final Button source = (Button) e.getSource();
        final boolean enabled = source.getSelection();
        outer.deviceFilterCombo.setEnabled(enabled);
        // The cast works because addDateControls gives the combo a GridData. Both its exclude flag
        // and the panel's flag are flipped before the relayout below.
        final GridData deviceFilterComboData = (GridData) outer.deviceFilterCombo.getLayoutData();
        deviceFilterComboData.exclude = !enabled;
        deviceFilterData.exclude = !enabled;
        outer.deviceFilterCombo.setVisible(enabled);
        deviceFilteringMaster.setVisible(enabled);
        deviceFilteringMaster.layout();
        searchDialog.layout();
    }
}
