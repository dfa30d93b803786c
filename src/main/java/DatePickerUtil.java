import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Provides a user-interface element for selecting a set of dates that may span 
 * two different date range selectors. 
 */
public class DatePickerUtil {

	public static final boolean DATE_PICKER_SECONDS_GRANULARITY = false; 

	/** 
	 * The method should be provided with the parent shell that the datepicker 
	 * window should be placed on top of.  Upon success, the DualRangePickerHandler 
	 * object is given the appropriate objects reflecting the dates selected by 
	 * the user. 
	 */
	public static void presentDualRangePicker(DualRangePickerHandler drph, 
			Shell theShell) {
		final ResourceBundle res = Resources.getLocalizedStringsBundle();
		
		// The dialog is modal to the application, but this method returns right after open().
		// Results arrive only through the handler callbacks.
		final Shell datePickDialog = new Shell(theShell.getDisplay(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		RowLayout entireWindowLayout = new RowLayout(); 
		entireWindowLayout.type = SWT.VERTICAL; 
		datePickDialog.setLayout(entireWindowLayout);
		
		// Read-only Explanatory text intended to guide the user 
		final Text instructions = new Text(datePickDialog, SWT.LEFT | SWT.WRAP | SWT.READ_ONLY);
		instructions.setText("Select the start and end dates (inclusive) for your message export."); 
		
		// The background is matched to the dialog so the read-only text reads like a label.
		instructions.setBackground(datePickDialog.getBackground());  
		
		// The two range selection datepickers each get their own compartment
		// side-by-side 
		Composite calendars = new Composite(datePickDialog, SWT.NONE); 
		calendars.setLayout(new RowLayout()); 
		
		final Composite startComposite = new Composite(calendars, SWT.NONE); 
		startComposite.setLayout(new RowLayout(SWT.VERTICAL)); 
		final Composite endComposite = new Composite(calendars, SWT.NONE);
		endComposite.setLayout(new RowLayout(SWT.VERTICAL)); 	
		// This property is set before any DateTime below is constructed, so keep it ahead of them.
		System.setProperty("swt.datetime.locale", Locale.getDefault().toLanguageTag());
		
		final DateTime calStart = new DateTime(startComposite, SWT.DATE | SWT.DROP_DOWN);
		final DateTime calEnd = new DateTime(endComposite, SWT.DATE | SWT.DROP_DOWN); 
		
		final DateTime timeStart = new DateTime(startComposite, SWT.TIME | SWT.SHORT);
		// With the start at 00:00:00 and the end at 23:59:59 (below), the range covers both chosen
		// days completely, matching the "inclusive" instructions. SWT.SHORT hides the seconds, yet
		// they are still used.
		timeStart.setTime(0, 0, 0); 
		
		final DateTime timeEnd = new DateTime(endComposite, SWT.TIME | SWT.SHORT); 
		timeEnd.setTime(23, 59, 59); 
		
		// Set these calendars to previously-used values
		Object previousDateStart = Preferences.getPreferenceItem("dmDateRangeStart", null); 
		if (previousDateStart != null) {
			// The stored preference is assumed to be a Calendar. Only its date is restored, so the
			// times always reset to 00:00:00 and 23:59:59.
			Calendar prevStartCal = (Calendar) previousDateStart;
			calStart.setDate(prevStartCal.get(Calendar.YEAR), 
					prevStartCal.get(Calendar.MONTH), 
					prevStartCal.get(Calendar.DAY_OF_MONTH));
		}
		
		
		Object previousDateEnd = Preferences.getPreferenceItem("dmDateRangeEnd", null); 
		if (previousDateEnd != null) {
			Calendar prevEndCal = (Calendar) previousDateEnd;
			calEnd.setDate(prevEndCal.get(Calendar.YEAR), 
					prevEndCal.get(Calendar.MONTH), 
					prevEndCal.get(Calendar.DAY_OF_MONTH));
		}
		
		// This is just initial text describing which times the date range selections end up matching; it 
		// will be updated with a listener.
		Label selectedDatesTitle = new Label(datePickDialog, SWT.LEFT | SWT.WRAP); 
		selectedDatesTitle.setText("Will export messages between:");
		
		final Label selectedDatesLabel = new Label(datePickDialog, SWT.LEFT | SWT.WRAP); 
		
		// If the handler asks for it, show the page numbering selector
		Spinner pdfPageNumberTextNotFinal = null; 
		if (drph.shouldShowPageNumberPrompt()) {
			Composite pageNumberPromptComposite = new Composite(datePickDialog, SWT.NONE); 
			final GridLayout pageNumberPromptLayout = new GridLayout(2, false); 
			pageNumberPromptLayout.marginWidth = 0; 
			pageNumberPromptComposite.setLayout(pageNumberPromptLayout);
			Label startPDFPageNumberingAtLabel = new Label(pageNumberPromptComposite, SWT.LEFT | SWT.WRAP);
			startPDFPageNumberingAtLabel.setText("Start numbering PDF pages at: "); 
			
			pdfPageNumberTextNotFinal = new Spinner(pageNumberPromptComposite, SWT.NONE);
			pdfPageNumberTextNotFinal.setSelection(1);
			// Page numbering may start anywhere from 0 up to Integer.MAX_VALUE, with 1 as the
			// default.
			pdfPageNumberTextNotFinal.setMaximum(Integer.MAX_VALUE); 
			pdfPageNumberTextNotFinal.setMinimum(0); 
			GridData labelData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false); 
			pdfPageNumberTextNotFinal.setLayoutData(labelData);

			GridData pageNumberWidth = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
			pageNumberWidth.minimumWidth = 45; 
			pageNumberWidth.widthHint = 45; 
			pdfPageNumberTextNotFinal.setLayoutData(pageNumberWidth);
		}
		
		// The anonymous listener can only capture a final variable. The value is null when the
		// page-number prompt is hidden.
		final Spinner pdfPageNumberText = pdfPageNumberTextNotFinal; // Java quirk 
		 
		// This listener will update the info label as the user selects new information
		
		final SelectionListener infoUpdateListener = new SelectionAdapter() {
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				doSelection(e);
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSelection(e);
			}
			
			private void doSelection(SelectionEvent e) {
				// Two-digit years typed into the date field are moved into the 2000s, so 24
				// becomes 2024. The widget itself is rewritten, so the Save handler later reads
				// the corrected year.
				if (calStart.getYear() < 100)
					calStart.setYear(2000 + calStart.getYear());
				if (calEnd.getYear() < 100)
					calEnd.setYear(2000 + calEnd.getYear());

				Calendar startDate = Calendar.getInstance(Locale.getDefault());
				startDate.set(calStart.getYear(), calStart.getMonth(), calStart.getDay(), 
						timeStart.getHours(), timeStart.getMinutes(), timeStart.getSeconds()); 
				Calendar endDate = Calendar.getInstance(Locale.getDefault());
				endDate.set(calEnd.getYear(), calEnd.getMonth(), calEnd.getDay(), 
						timeEnd.getHours(), timeEnd.getMinutes(), timeEnd.getSeconds());
			
				// Conduct reasonableness checks 
				if (startDate.compareTo(endDate) > 0) {
					Calendar temp = startDate; 
					startDate = endDate; 
					endDate = temp;
				}
				
				final DateFormat formatter = Util.getDateFormatDateTimeMedium();
				selectedDatesLabel.setText(formatter.format(startDate.getTime()) + " and " + formatter.format(endDate.getTime()));
				// The event is null only for the priming call made before the dialog is packed.
				// That call skips the relayout because pack() sizes the window afterwards.
				if (e != null) { 
					datePickDialog.layout(true, true);
				}
			}
		};
		
		// Prime the summary label with the initial dates before any listener is attached and
		// before the dialog is shown.
		infoUpdateListener.widgetSelected(null);
		
		calStart.addSelectionListener(infoUpdateListener);
		calEnd.addSelectionListener(infoUpdateListener);
		timeStart.addSelectionListener(infoUpdateListener);
		timeEnd.addSelectionListener(infoUpdateListener);
		
		// This just holds done/cancel button pair
		Composite buttons = new Composite(datePickDialog, SWT.NONE);
		buttons.setLayout(new RowLayout()); 
		final Button doneButton = new Button(buttons, SWT.PUSH); 
		doneButton.setText(res.getString("TOOLBAR_SAVE_TEXT"));
		final Button cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText(res.getString("CANCEL"));
		
		buttons.pack();
		
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				datePickDialog.close();
				datePickDialog.dispose();				
			}
		});
		
		doneButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Ignore the click if the date widgets have already been disposed.
				if (calStart.isDisposed() || calEnd.isDisposed())
					return;
				
				 Calendar startDate = Calendar.getInstance(Locale.getDefault());
				 startDate.set(calStart.getYear(), calStart.getMonth(), calStart.getDay(),
						 timeStart.getHours(), timeStart.getMinutes(), timeStart.getSeconds());
				 Calendar endDate =Calendar.getInstance(Locale.getDefault());
				 endDate.set(calEnd.getYear(), calEnd.getMonth(), calEnd.getDay(), 
						 timeEnd.getHours(), timeEnd.getMinutes(), timeEnd.getSeconds());
				 
				// Conduct reasonableness checks 
				if (startDate.compareTo(endDate) > 0) {
					Calendar temp = startDate; 
					startDate = endDate; 
					endDate = temp;
				}
				
				// Remember these preference items
				Calendar prefStart = Calendar.getInstance(Locale.getDefault());
				// Only the date part is remembered. The time fields keep the current time from
				// getInstance, and only year, month and day are read back when the dialog opens.
				prefStart.set(calStart.getYear(), calStart.getMonth(), calStart.getDay());
				Preferences.setPreferenceItem("dmDateRangeStart", prefStart);
				
				Calendar prefEnd = Calendar.getInstance(Locale.getDefault());
				prefEnd.set(calEnd.getYear(), calEnd.getMonth(), calEnd.getDay());
				Preferences.setPreferenceItem("dmDateRangeEnd", prefEnd);

				// The page number is handed over before datesSelected, in the order the handler
				// interface describes.
				if (pdfPageNumberText != null)
					try {
						drph.setPageStartNumber(pdfPageNumberText.getSelection());
					} catch (NumberFormatException nfe) {} // This probably wont happen
				
				drph.datesSelected(startDate, endDate);
				if (datePickDialog != null && !datePickDialog.isDisposed()) {
					datePickDialog.close();
					datePickDialog.dispose();
				}
			}
		});
		
		datePickDialog.pack(); 
		datePickDialog.open();
	}
	
	
	/**
	 * Callback for presentDualRangePicker. It is called on Save only; Cancel calls nothing.
	 */
	public static interface DualRangePickerHandler {
		/** If, after the function is called, the user decides to save the data, 
		 * then the method is used is to indicate this. */
		public void datesSelected(Calendar startDate, Calendar endDate); 
		
		
		/** Called by the method prior to datesSelected() to let the handler object 
		 * know which number the user has requested the page numbering be started from. */ 
		public void setPageStartNumber(int desiredNumber); 
		
		/** Return true when the option to choose a starting page number prompt should be shown. */
		public boolean shouldShowPageNumberPrompt(); 
	}	
}
