/*
 * Builds the message search dialog and turns its controls into a search. makeSearchControl creates
 * the query field, and addDateControls creates the filters: date range, device, participants, sort
 * order, attachments and direction, with the first three hidden behind check boxes whose toggle
 * listeners show them. Enter in a text field or the Search button calls doSearch, which starts a
 * SearchRunnable thread that reindexes and then has computeSearchResults read every control into
 * MessagesDict.textSearch. Both text and resultsBrowser must be set before any results come back,
 * and the filter controls must exist before a search runs, since computeSearchResults reads them
 * directly.
 */
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

class DialogSearchUI implements Splitter.SearchUIDef {
    
	/**
	 * The owning Splitter: it supplies the sorted device list and the device info table, and it is
	 * the object RefreshIndexDoneRunnable asks to show results.
	 */
	final Splitter outer;
	/**
	 * Only stored and returned through the needs-refresh accessors; nothing in this class sets it
	 * to true.
	 */
	private boolean textSearchNeedsRefresh;
	Text text;
	DateTime calStart;
	DateTime calEnd;
	Combo deviceFilterCombo;
	/**
	 * Parallel to the combo's items, so combo index i selects deviceFilterIDs[i]; both are built
	 * in addDateControls.
	 */
	private String[] deviceFilterIDs;
	private Button enableParticpantFiltering;
	private Text participantFilterText;
	private Button enableDateButton;
	private Button enableDeviceFiltering;
	private Button enableSortDescending;
	private Button enableAttachments;
	Label searchInfoLabel;
	private Button buttonOutgoingOnly;
	private Button buttonIncomingOnly;
	/**
	 * Set by each addSearchControlSelectionListener call. It supplies the display and shell for
	 * the syntax-error dialog and is passed on to show results.
	 */
	Browser resultsBrowser;
	/**
	 * When non-null, this text is shown above the search field and also turns on the idea button.
	 */
	final String warningLabel;
	final Display display;
	/**
	 * Pre-fills the query field; null shows a hint instead.
	 */
	final String initialSearch;
	
	DialogSearchUI(Splitter outer, String warningLabel, Display display, String initialSearch) {
		this.outer = outer;
		this.warningLabel = warningLabel;
		this.display = display;
		this.initialSearch = initialSearch;
		textSearchNeedsRefresh = false;
	}
	
	@Override
	public boolean shouldAddIdeaButton() { return (warningLabel != null); }
	
	@Override
	public boolean shouldAddExportButton() { return true; }
	
	@Override
	public boolean getNeedsRefresh() { return textSearchNeedsRefresh; }
	
	@Override
	public void setNeedsRefresh(boolean needs) { textSearchNeedsRefresh = needs; }
    
	/**
	 * Creates the filter controls in the order they appear, because the shell places children in
	 * creation order, so each check box directly precedes the panel it reveals. The date, device
	 * and participant panels start hidden and excluded from layout to match their unchecked boxes,
	 * and the listeners built near the end flip them.
	 */
	@Override
    public void addDateControls(Shell searchDialog) {
        enableDateButton = new Button(searchDialog, SWT.CHECK);
        enableDateButton.setText("Restrict results to messages between dates");
        Composite calendars = new Composite(searchDialog, SWT.NONE);
        
        enableDeviceFiltering = new Button(searchDialog, SWT.CHECK);
        enableDeviceFiltering.setText("Restrict results to device");
        Composite deviceFilteringMaster = new Composite(searchDialog, SWT.NONE);

        enableParticpantFiltering = new Button(searchDialog, SWT.CHECK);
        enableParticpantFiltering.setText("Restrict results by participants");
        Composite participantFilteringMaster = new Composite(searchDialog, SWT.NONE);

        enableSortDescending = new Button(searchDialog, SWT.CHECK);
        enableSortDescending.setSelection(true);
        enableSortDescending.setText("Show search results newest to oldest");

        enableAttachments = new Button(searchDialog, SWT.CHECK);
        enableAttachments.setSelection(false);
        enableAttachments.setText("Include messages that are only attachments.");
        
        Group isFromMeGroup = new Group(searchDialog, SWT.CHECK);
        isFromMeGroup.setLayout(new RowLayout(SWT.HORIZONTAL));
        Label describeIsFromMeGroup = new Label(isFromMeGroup, SWT.LEFT);
        describeIsFromMeGroup.setText("Show Incoming/Outgoing Messages:");
        // The three radio buttons share one parent, so SWT keeps only one of them selected. All
        // Messages stays a local variable because computeSearchResults treats neither of the other
        // two being selected as BOTH.
        buttonOutgoingOnly = new Button(isFromMeGroup, SWT.RADIO);
        buttonOutgoingOnly.setText("Outgoing Only");
        buttonIncomingOnly = new Button(isFromMeGroup, SWT.RADIO);
        buttonIncomingOnly.setText("Incoming Only");
        Button buttonBoth = new Button(isFromMeGroup, SWT.RADIO);
        buttonBoth.setText("All Messages");
        buttonBoth.setSelection(true);


        calendars.setLayout(new RowLayout());
        final GridData calendarsData = new GridData();
        calendarsData.exclude = true;
        calendars.setLayoutData(calendarsData);

        final Composite startComposite = new Composite(calendars, SWT.NONE);
        startComposite.setLayout(new RowLayout(SWT.VERTICAL));
        final RowData startCompositeData = new RowData();
        startComposite.setLayoutData(startCompositeData);
        final Composite endComposite = new Composite(calendars, SWT.NONE);
        endComposite.setLayout(new RowLayout(SWT.VERTICAL));
        final RowData endCompositeData = new RowData();
        endComposite.setLayoutData(endCompositeData);
        startCompositeData.exclude = true;
        endCompositeData.exclude = true;
        calendars.setVisible(false);
        // Stores the default locale as a language tag, for example en-US, before the DateTime
        // widgets below are created.
        System.setProperty("swt.datetime.locale", Locale.getDefault().toLanguageTag());
        calStart = new DateTime (startComposite, SWT.DATE | SWT.DROP_DOWN);
        calEnd = new DateTime (endComposite, SWT.DATE | SWT.DROP_DOWN);
        // Restores the range saved by the last search. computeSearchResults stores Calendar
        // objects under these keys, which the casts rely on. Calendar.MONTH and DateTime both
        // count months from 0, so a saved March date passes 2 straight through.
        final Object previousDateStart = Preferences.getPreferenceItem("dmSearchRangeStart", null);
        if (previousDateStart != null) {
            final Calendar prevStartCal = (Calendar) previousDateStart;
            calStart.setDate(prevStartCal.get(Calendar.YEAR),prevStartCal.get(Calendar.MONTH), prevStartCal.get(Calendar.DAY_OF_MONTH));
        }
        final Object previousDateEnd = Preferences.getPreferenceItem("dmSearchRangeEnd", null);
        if (previousDateEnd != null) {
            final Calendar prevEndCal = (Calendar) previousDateEnd;
            calEnd.setDate(prevEndCal.get(Calendar.YEAR),prevEndCal.get(Calendar.MONTH), prevEndCal.get(Calendar.DAY_OF_MONTH));
        }
        deviceFilteringMaster.setLayout(new GridLayout(1,false));
        deviceFilterCombo = new Combo(deviceFilteringMaster, SWT.READ_ONLY);
        // Lists the devices offered for filtering, skipping the ADD_DEVICE entry and any device
        // whose UDID is on trial. For sortedDevices [A, ADD_DEVICE, B] with B on trial, the combo
        // offers only A.
        final LinkedList<String> activatedDevicesIDs = new LinkedList<String>();
        for (final Object did : outer.sortedDevices) {
            if (did.equals("ADD_DEVICE")) {
                continue;
            }
            final String udid = outer.getUDID(did);
            if (! Registration.isTrialForUDID(udid)) {
                activatedDevicesIDs.add((String) did);
            }
        }
        deviceFilterIDs = activatedDevicesIDs.toArray(new String[0]);
        final String[] displayNames = new String[deviceFilterIDs.length];
        HashMap info = null;
        // Each label reads as the device name followed by its mapped type in parentheses. The
        // order matches deviceFilterIDs, so the indexes line up.
        for (int i = 0; i < deviceFilterIDs.length; i++) {
            info = outer.deviceInfoTable.get(deviceFilterIDs[i]);
            displayNames[i] = info.get("name") + " (" + Splitter.mapTypeToName((String) info.get("type")) + ")";
        }
        deviceFilterCombo.setItems(displayNames);
        // The combo starts disabled, hidden and excluded, like its unchecked box.
        // DeviceToggleListener later reads this GridData back from the combo, so it must stay a
        // GridData.
        deviceFilterCombo.setEnabled(false);
        deviceFilterCombo.setVisible(false);
        final GridData deviceFilterComboData = new GridData();
        deviceFilterComboData.exclude = true;
        deviceFilterComboData.horizontalSpan = 1;
        deviceFilterComboData.horizontalAlignment = SWT.FILL;
        deviceFilterCombo.setLayoutData(deviceFilterComboData);

        final GridData deviceFilterData = new GridData();
        deviceFilterData.exclude = true;
        deviceFilterData.horizontalSpan = 1;
        deviceFilterData.horizontalAlignment = SWT.FILL;
        deviceFilteringMaster.setLayoutData(deviceFilterData);


        RowLayout pfmLayout = new RowLayout();
        pfmLayout.type = SWT.VERTICAL;
        participantFilteringMaster.setLayout(pfmLayout);

        // Excluded from the grid until ParticipantToggleListener includes it.
        final GridData participantFilterData = new GridData();
        participantFilterData.exclude = true;
        participantFilterData.horizontalSpan = 1;
        participantFilterData.horizontalAlignment = SWT.FILL;
        participantFilteringMaster.setLayoutData(participantFilterData);
        Label participantFilterLabel = new Label(participantFilteringMaster, SWT.LEFT);
        participantFilterLabel.setText("Enter whole or partial phone numbers/email addresses, separated by spaces:");
        participantFilterText = new Text(participantFilteringMaster, SWT.SEARCH);
        participantFilterText.setText("");
        // Enter in the participant field runs a search too. The call also stores its second
        // argument in `resultsBrowser`, so passing the current value leaves that field unchanged.
        addSearchControlSelectionListener(participantFilterText, resultsBrowser);
        RowData pftData = new RowData();
        pftData.width = 300;
        participantFilterText.setLayoutData(pftData);

        // Each listener keeps the very layout-data objects created above and toggles their exclude
        // flags, so these instances must stay attached to their widgets.
        final SelectionListener enableDateSL = new DateToggleListener(this, startCompositeData, endCompositeData, calendars, calendarsData, searchDialog);
        final SelectionListener enableDeviceFilterSL = new DeviceToggleListener(this, deviceFilterData, deviceFilteringMaster, searchDialog);
        final SelectionListener enableParticipantFilterSL = new ParticipantToggleListener(this, participantFilterData, participantFilteringMaster, searchDialog);
        
        // The pickers start disabled. computeSearchResults applies a date range only when calStart
        // is enabled, and only DateToggleListener enables it.
        calStart.setEnabled(false);
        calEnd.setEnabled(false);
        enableDateButton.addSelectionListener(enableDateSL);
        enableDeviceFiltering.addSelectionListener(enableDeviceFilterSL);
        enableParticpantFiltering.addSelectionListener(enableParticipantFilterSL);

        final Button refreshResultsButton = new Button(searchDialog, SWT.PUSH);
        refreshResultsButton.setText("Search");
        refreshResultsButton.addSelectionListener(new RefreshListener(this, refreshResultsButton));
        final GridData refreshResultsButtonData = new GridData(GridData.HORIZONTAL_ALIGN_END);
        refreshResultsButton.setLayoutData(refreshResultsButtonData);

        
        // Status line rewritten by computeSearchResults and RefreshIndexStartRunnable. Its shell
        // is what the refresh runnables disable and re-enable.
        searchInfoLabel = new Label(searchDialog, SWT.LEFT | SWT.WRAP);
        searchInfoLabel.setText("Please type your search text and click search.");
        final GridData searchInfoLabelData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        searchInfoLabel.setLayoutData(searchInfoLabelData);
    }

	/**
	 * Builds the query field, preceded by the warning label when one was given. A Text is returned
	 * because addSearchControlSelectionListener casts its control to Text.
	 */
	@Override
	public Widget makeSearchControl(Shell searchDialog) {
		if (warningLabel != null) {
			Label label = new Label(searchDialog, SWT.LEFT | SWT.WRAP);
			label.setText(warningLabel);
			GridData gridData = new GridData();
			gridData.grabExcessHorizontalSpace = true;
			gridData.horizontalAlignment = SWT.FILL;
			label.setLayoutData(gridData);
		}
		text = new Text(searchDialog, SWT.SEARCH | SWT.ICON_CANCEL);
		// No native cancel icon on this platform: add a toolbar button that clears the text
		if ((text.getStyle() & SWT.ICON_CANCEL) == 0) {
			final Image image = display.getSystemImage(SWT.ICON_ERROR);
			final ToolBar toolBar = new ToolBar(searchDialog, SWT.FLAT);
			final ToolItem item = new ToolItem(toolBar, SWT.PUSH);
			item.setImage(image);
			item.addSelectionListener(new ClearTextListener(this));
		}
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// A null initial search leaves the field empty with a hint; otherwise the query is
		// pre-filled.
		if (initialSearch == null) {
			text.setMessage("Type your search text and press enter");
		}
		else {
			text.setText(initialSearch);
		}
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		text.setLayoutData(gridData);
		return text;
	}
	
	/**
	 * The cast expects either the Text made by makeSearchControl or the participant field.
	 * SearchTextListener then runs doSearch when Enter is pressed.
	 */
	@Override
	public void addSearchControlSelectionListener(Widget control, Browser resultsBr) {
		Text text = (Text) control;
		// Each call overwrites `resultsBrowser`. `computeSearchResults` returns nothing until it is
		// set.
		this.resultsBrowser = resultsBr;
		text.addSelectionListener(new SearchTextListener(this, text));
	}
	
	/**
	 * doSearch declares IOException, and wrapping it lets callers of this interface method skip
	 * checked exceptions.
	 */
	@Override
	public void triggerSearch() {
		try {
			doSearch();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getSearchQuerySummary() { return text.getText(); }

	/**
	 * A checked attachments box maps to AS_WORD, and an unchecked one maps to SKIP_JUST_IMAGES.
	 */
	@Override
	public Splitter.SearchUIDef.ImageDisplayKind getHowShowImages() {
		if (enableAttachments.getSelection()) {
			return Splitter.SearchUIDef.ImageDisplayKind.AS_WORD;
		}
		else {
			return Splitter.SearchUIDef.ImageDisplayKind.SKIP_JUST_IMAGES;
		}
	}
	
	/**
	 * Reads every search control and runs MessagesDict.textSearch, updating the status label, so
	 * it must run on the display thread where SWT widgets may be read. It returns an empty list
	 * when the field or browser is unset, when the query is blank and neither the participant box
	 * nor the date box is checked, or when the query has invalid syntax.
	 */
	@Override
    public ArrayList<MessagesDict.SearchResult> computeSearchResults() {
    		try {
    			if (text == null) return new ArrayList<MessagesDict.SearchResult>();
    			if (resultsBrowser == null) return new ArrayList<MessagesDict.SearchResult>();
    			String searchText = text.getText();
    			if (searchText == null) return new ArrayList<MessagesDict.SearchResult>();
    			// A blank query is still searched when a participant or date filter is checked, so
    			// those filters alone can select messages. Otherwise the label explains the
    			// situation and nothing is searched.
    			if (searchText != null && searchText.trim().length() == 0) {
    				boolean overrideEmptyText =
    						(enableParticpantFiltering.getSelection() && participantFilterText != null)
    						||
    						(enableDateButton.getSelection() && calStart != null && calEnd != null);
    				if (!overrideEmptyText) {
    					searchInfoLabel.setText("Your search text is empty. Rather than searching for all messages, we recommend clicking Preferences and enabling \"Show All Contacts Option\" to see all messages with all contacts for this iPhone/iPad.");
    					searchInfoLabel.getParent().layout(true, true);
    					return new ArrayList<MessagesDict.SearchResult>();
    				}
    			}
    			// Both bounds stay -1 unless the date filter is checked with enabled pickers.
    			long startMillis = -1;
    			long endMillis = -1;
    			StringBuilder searchInfoText = new StringBuilder(100);
    			if (searchText != null && searchText.trim().length() > 0) {
    				searchInfoText.append("Searching for \"");
        			searchInfoText.append(searchText);
    				searchInfoText.append("\"");
    			}
    			// Figure out if date filter is enabled
    			if (enableDateButton.getSelection()) {
    				// The range runs from 00:00:00 on the start day to 23:59:59 on the end day in
    				// local time, so picking 5 May for both covers all of 5 May.
    				if (calStart != null && calEnd != null && calStart.isEnabled()) {
    					Calendar startDate = Calendar.getInstance(Locale.getDefault());
    					startDate.set(calStart.getYear(), calStart.getMonth(), calStart.getDay(), 0, 0, 0);
    					Calendar endDate = Calendar.getInstance(Locale.getDefault());
    					endDate.set(calEnd.getYear(), calEnd.getMonth(), calEnd.getDay(), 23, 59, 59);
    					final DateFormat formatter = Util.getDateFormatDateTimeShort();
    					searchInfoText.append(" between ");
    					searchInfoText.append(formatter.format(startDate.getTime()));
    					searchInfoText.append(" and ");
    					searchInfoText.append(formatter.format(endDate.getTime()));
    					startMillis = startDate.getTimeInMillis();
    					endMillis = endDate.getTimeInMillis();
    				}
    			}
    			// Null means no device filter. A combo with nothing chosen returns index -1, which
    			// keeps it null.
    			String filterByDBDeviceID = null;
    			if (enableDeviceFiltering.getSelection()) {
    				if (deviceFilterCombo != null && deviceFilterIDs != null) {
    					if (deviceFilterCombo.isEnabled()) {
    						final int selectedIndex = deviceFilterCombo.getSelectionIndex();
    					    if (selectedIndex >= 0) {
    							filterByDBDeviceID = deviceFilterIDs[selectedIndex];
    						}
    					}
    				}
    			}
    			List<String> otherFilter = null;
    			// The participant text is split into phrases by Splitter.getContactFilterPhrases;
    			// the list stays null when the box is unchecked.
    			if (enableParticpantFiltering.getSelection()) {
    				if (participantFilterText != null) {
    					final String rawParticipantFilter = participantFilterText.getText();
    					otherFilter = Splitter.getContactFilterPhrases(rawParticipantFilter);
    				}
    			}
    			// Stays BOTH when All Messages is the selected radio button.
    			MessagesDict.FilterDirectionKind filterByDirection = MessagesDict.FilterDirectionKind.BOTH;
    			if (buttonOutgoingOnly.getSelection()) {
    				filterByDirection = MessagesDict.FilterDirectionKind.OUTGOING_ONLY;
    			}
    			else if (buttonIncomingOnly.getSelection()) {
    				filterByDirection = MessagesDict.FilterDirectionKind.INCOMING_ONLY;
    			}
    			boolean isByDescendingDate = enableSortDescending.getSelection();
    			ArrayList<MessagesDict.SearchResult> searchResults = MessagesDict.textSearch(searchText,
    					startMillis, endMillis, filterByDBDeviceID, otherFilter, filterByDirection,
    					isByDescendingDate);
    			// This text describes the query and the range. For a non-blank query it is
    			// replaced below by the result count, so it stays only for filter-only searches,
    			// such as " between <start> and <end>".
    			if (searchInfoLabel != null) {
        			searchInfoLabel.setText(searchInfoText.toString());
        			searchInfoLabel.getParent().layout(true, true);
    			}
    			// Save date range for next time
    			if (calStart != null && calEnd != null && calStart.isEnabled()) {
    				Calendar prefStart = Calendar.getInstance(Locale.getDefault());
    				prefStart.set(calStart.getYear(), calStart.getMonth(), calStart.getDay());
    				Preferences.setPreferenceItem("dmSearchRangeStart", prefStart);
    				Calendar prefEnd = Calendar.getInstance(Locale.getDefault());
    				prefEnd.set(calEnd.getYear(), calEnd.getMonth(), calEnd.getDay());
    				Preferences.setPreferenceItem("dmSearchRangeEnd", prefEnd);
    			}
    			if (searchText != null && searchText.trim().length() > 0) {
    				if (searchInfoLabel != null) {
    					searchInfoText = new StringBuilder();
    					// The count is 0 if textSearch returns null. For example, 12 hits for cat
    					// gives the label 12 results for "cat".
    					final int countResults = searchResults == null ? 0 : searchResults.size();
    					searchInfoText.append(countResults + " results for \"");
    					searchInfoText.append(searchText);
    					searchInfoText.append("\"");
    					searchInfoLabel.setText(searchInfoText.toString());
    					searchInfoLabel.getParent().layout(true, true);
    				}
    			}
   			    return searchResults;
    		}
    		catch (MessagesDict.InvalidSearchQueryException e) {
    			// resultsBrowser is non-null here because its null case returned earlier, so its
    			// display and shell can parent the dialog.
    			Main.dialogIt("Syntax error in sqlite style search query.", "Search Text Error", resultsBrowser.getDisplay(), resultsBrowser.getShell());
    			return new ArrayList<MessagesDict.SearchResult>();
    		}
    }

    // From UI thread; reindexing and searching continue on a new thread
    public void doSearch() throws IOException {
    	// `this` is passed a second time as the definition that `RefreshIndexDoneRunnable` hands
    	// to `populateSearchResultsWithTextMessages`.
        final Thread stickInNewThread = new Thread(new SearchRunnable(this, this));
        // The thread is not joined, so doSearch returns at once and the search finishes later
        // through the runnables it posts.
        stickInNewThread.start();
    }
}
