/*
 * Provides a date-driven photo search tab for a Splitter. makeSearchControl builds an optional
 * wrapped warning label and a calendar preset to seven days before today.
 * addSearchControlSelectionListener stores the results browser and attaches an
 * ImageSearchDateListener to that calendar. Each date change, or a triggerSearch call, runs
 * doSearch: it takes the first selected row of splitter.myBackupsList, asks
 * MessagesDict.getPhotoSearch for results from the chosen start date, and hands them to
 * splitter.populateSearchResultsWithTextMessages. Both setup calls must run first, because until
 * then computeSearchResults yields an empty list.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.vafada.swtcalendar.SWTCalendar;

class ImageSearch implements Splitter.SearchUIDef {
    /**
     * Read and written only through getNeedsRefresh and setNeedsRefresh; the constructor starts it
     * at false and nothing else in this class changes it.
     */
    private boolean imageSearchNeedsRefresh;
    private SWTCalendar calStart;
    private Browser resultsBrowser;
    /**
     * Optional text placed above the calendar; when it is null, no label widget is created at all.
     */
    final String warningLabel;
    final Splitter splitter;
    ImageSearch(Splitter _splitter, String _warningLabel){
        splitter = _splitter;
        warningLabel = _warningLabel;
        imageSearchNeedsRefresh = false;
    }
    @Override
    public boolean shouldAddIdeaButton(){
        return false;
    }
    @Override
    public boolean shouldAddExportButton(){
        return false;
    }

    @Override
    public boolean getNeedsRefresh() {
        return imageSearchNeedsRefresh;
    }

    @Override
    public void setNeedsRefresh(boolean needs) {
        imageSearchNeedsRefresh = needs;
    }

    /**
     * Left empty because the calendar built in makeSearchControl is the only date control this
     * search uses.
     */
    @Override
    public void addDateControls(Shell searchDialog) {
    }

    @Override
    public Splitter.SearchUIDef.ImageDisplayKind getHowShowImages() {
        return Splitter.SearchUIDef.ImageDisplayKind.SHOW_PICTURE;
    }
    @Override
    public Widget makeSearchControl(final Shell searchDialog) {
        if(warningLabel != null) {
            Label label = new Label(searchDialog, SWT.LEFT | SWT.WRAP);
            label.setText(warningLabel);
            GridData gridData = new GridData();
            gridData.grabExcessHorizontalSpace = true;
            gridData.horizontalAlignment = GridData.CENTER;
            label.setLayoutData(gridData);
        }
        // Kept in a field so computeSearchResults can read the chosen date later. The -7 day
        // offset below means that opening the dialog on the 10th of a month preselects the 3rd.
        calStart = new SWTCalendar(searchDialog);
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.DATE, -7);
        calStart.setCalendar(startDate);
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace=true;
        gridData.horizontalAlignment = GridData.CENTER;
        calStart.setLayoutData(gridData);
        return calStart;
    }

    @Override
    public void addSearchControlSelectionListener(Widget control, Browser resultsBr){
        // The cast assumes the control passed in is the SWTCalendar that makeSearchControl
        // returned.
        SWTCalendar cal = (SWTCalendar)control;
        // resultsBrowser is set only here. Before this runs, computeSearchResults returns an empty
        // list.
        resultsBrowser = resultsBr;
        cal.addSWTCalendarListener(new ImageSearchDateListener(this));
    }

    /**
     * Wraps the checked IOException from doSearch in a RuntimeException for callers that cannot
     * declare it.
     */
    public void triggerSearch(){
        try {
            doSearch();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an empty list in several cases: no backup row is selected, the row's data is null,
     * the calendar or browser has not been set up, or the calendar has no date. Only the first
     * selected row is searched, even when several are selected.
     */
    public ArrayList<MessagesDict.SearchResult> computeSearchResults() {
        TableItem[] dev = splitter.myBackupsList.getSelection();
        if( dev.length > 0){
            String did = (String)dev[0].getData();
            if(did == null)
                return new ArrayList<>();
            if(calStart == null)
                return new ArrayList<>();
            if(resultsBrowser == null)
                return new ArrayList<>();
            Calendar startDate = calStart.getCalendar();
            if(startDate == null){
                return new ArrayList<>();
            }
            if(Main.DEBUG){
                System.out.println("getting search results...");
            }
            ArrayList<MessagesDict.SearchResult> searchResults = MessagesDict.getPhotoSearch(did, startDate);
            if(Main.DEBUG){
                System.out.println("search results length "+searchResults.size());
            }
            return searchResults;
        }
        return new ArrayList<>();
    }

    @Override
    public String getSearchQuerySummary() {
        return "Image Search";
    }

    /**
     * Passes the list on even when it is empty, together with this definition and the browser
     * stored during listener setup.
     */
    final void doSearch() throws IOException{
        ArrayList<MessagesDict.SearchResult> searchResults = computeSearchResults();
        splitter.populateSearchResultsWithTextMessages(searchResults, this, resultsBrowser);
    }
}
