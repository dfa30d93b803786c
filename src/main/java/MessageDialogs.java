/*
 * Builds an SWT message window holding a wrapped message and a row of buttons, runs the event loop
 * until the window is gone, then calls the clicked button's responder and returns its index. Each
 * DialogResponder supplies one button's label and the action taken after the window closes.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal message windows whose buttons are given as DialogResponders.
 */
public class MessageDialogs {

	/** A button of a message window: its label, and what clicking it does. */
	public static class DialogResponder {
		public final String label;

		public DialogResponder(String label) {
			this.label = label;
		}

		/** Called when the button was clicked and the window closed; the plain button does nothing more. */
		public void respond() {
		}
	}

	/** A button that only closes the window. */
	public static final DialogResponder OK_DIALOG_RESPONDER = new DialogResponder("OK");

	/**
	 * Shows message, wrapped to width pixels, in a window titled title that is modal to parent,
	 * with the responders' buttons packed in a row under it; closeable gives the window a close
	 * box. Returns once a button was clicked (after its respond()) or the window was closed,
	 * with the index of the button clicked, or -1.
	 */
	public static int showPackedModalButtons(String message, String title, Display display, Shell parent,
			DialogResponder[] responders, int width, boolean closeable) {
		// Without closeable the window has only a title and a border, so it can close only through
		// a button; a null parent makes a top-level window on display.
		final Shell dialog = parent != null ? new Shell(parent, (closeable ? SWT.DIALOG_TRIM : SWT.TITLE | SWT.BORDER) | SWT.APPLICATION_MODAL)
				: new Shell(display, (closeable ? SWT.DIALOG_TRIM : SWT.TITLE | SWT.BORDER) | SWT.APPLICATION_MODAL);
		dialog.setText(title);
		dialog.setImages(Main.icons);
		dialog.setLayout(new GridLayout(1, false));
		Label label = new Label(dialog, SWT.WRAP);
		label.setText(message);
		GridData labelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		labelData.widthHint = width;
		label.setLayoutData(labelData);
		Composite buttons = new Composite(dialog, SWT.NONE);
		// One equal-width column per button keeps all the buttons on a single row.
		buttons.setLayout(new GridLayout(responders.length, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		// A one-element array, so the button listeners can record which button was clicked.
		final int[] chosen = new int[] {-1};
		for (int i = 0; i < responders.length; i++) {
			final int index = i;
			Button button = new Button(buttons, SWT.PUSH);
			button.setText(responders[i].label);
			button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			button.addListener(SWT.Selection, e -> {
				chosen[0] = index;
				dialog.close();
			});
			// The first button is the default, so pressing Enter chooses it.
			if (i == 0) {
				dialog.setDefaultButton(button);
			}
		}
		dialog.pack();
		dialog.setBounds(Util.calculateWindowLocation(parent, display, dialog.getSize().x, dialog.getSize().y));
		dialog.open();
		// Blocks here until the window is disposed.
		Main.runUntilDisposed(dialog);
		// Closing through the close box leaves -1, and no respond() runs.
		if (chosen[0] >= 0) {
			responders[chosen[0]].respond();
		}
		return chosen[0];
	}
}
