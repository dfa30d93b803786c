/*
 * Generates one HTML report page of recovered messages and writes it piece by piece to a
 * BufferedWriter. The row data is embedded as JavaScript array literals, which jQuery DataTables
 * turns into two tables, one of messages and one of fragments. The static methods must be called
 * in a fixed order: writePageStart, then writeMessageEntry for each message, writeAfterMessages,
 * writeFragment for each fragment, and finally writeAfterFragments. Each boundary method closes a
 * literal that the previous one left open, so the page and its script are valid only once the
 * whole sequence has run. The trial and activation flags decide which call-to-action button the
 * CSS hides and how much of each message is written.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Holds no state; every method writes straight to the writer it is given, and the caller keeps
 * ownership of that writer and must flush or close it.
 */
public class DeletedMessagePage {
	
	/**
	 * Writes the document head up to and including the opening "aaData": [ of the message table,
	 * so writeMessageEntry or writeAfterMessages must follow before the script is well formed.
	 */
	public static void writePageStart(BufferedWriter htmlWriter,boolean isTrial,boolean deviceActivated) throws IOException {
		
		
		
		
		// Opens the head and a style block that stays open so the conditional rules below land
		// inside it; the start-hidden classes keep both tables invisible until the script has
		// filled them.
		htmlWriter.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n<html>\n    <head>\n        <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" />\n        \n        <title>Decipher TextMessage Recovery</title>       \n        <style>.dateSec { color:white; }\n            \n            </style>\n        \n        <link rel=\"stylesheet\" type=\"text/css\" charset=\"UTF-8\" href=\"http://ajax.aspnetcdn.com/ajax/jquery.dataTables/1.9.1/css/jquery.dataTables.css\" />\n        \n        <link href=\"http://netdna.bootstrapcdn.com/twitter-bootstrap/2.3.2/css/bootstrap-combined.min.css\" rel=\"stylesheet\" charset=\"utf8\" />\n        \n        <style>\n            table.dataTable tr.odd { background-color: #e2f2ff; }\n            table.dataTable tr.even { background-color: white; }\n            \n            table.dataTable tr.odd td.sorting_1 { background-color: #d3f0ff; }\n            table.dataTable tr.odd td.sorting_2 { background-color: #DADCFF; }\n            table.dataTable tr.odd td.sorting_3 { background-color: #E0E2FF; }\n            table.dataTable tr.even td.sorting_1 { background-color: #e2f2ff; }\n            table.dataTable tr.even td.sorting_2 { background-color: #F2F3FF; }\n            table.dataTable tr.even td.sorting_3 { background-color: #F9F9FF; }\n            \n            .dataTables_info { font-size:140%; }\n            \n            li { line-height: 28px; }\n            \n            .start-hidden-messages { display: none;}\n            \n            .start-hidden-fragments { display: none;}\n");
		
		// Chooses which button the page hides. A full version on an activated device hides both, a
		// full version without activation shows only the activate button, and a trial shows only
		// the upgrade button, matching the message text branches in writeMessageEntry.
		if (!isTrial) {
			htmlWriter.write(".upgrade {display: none;}\n");
			if (deviceActivated) {
				htmlWriter.write(".activate {display: none;}\n");
			}
		} else {
			htmlWriter.write(".activate {display: none;}\n");
		}
		
		
		// Closes the style block and writes the script helpers. table2csv collects the non-empty
		// header texts and then either every record ("full") or only the rows currently shown
		// ("visible"), strips markup from each row, and shows the CSV in a dismissible alert after
		// removing any previous one. On document ready the script hides the browser warning and
		// defers parse_stuff by a few milliseconds, so the loading notices render before the
		// tables are built.
		htmlWriter.write("</style>\n        \n        <script type=\"text/javascript\" charset=\"utf8\" src=\"http://ajax.aspnetcdn.com/ajax/jQuery/jquery-1.7.1.min.js\" charset=\"utf8\"></script>\n        <script type=\"text/javascript\" charset=\"utf8\" src=\"http://ajax.aspnetcdn.com/ajax/jquery.dataTables/1.9.1/jquery.dataTables.min.js\"></script>\n        \n        <!-- be sure to include jquery before bootstrap -->\n        \n        \n        \n        <script type=\"text/javascript\" charset=\"utf-8\">\n            \n            function table2csv(oTable, exportmode, tableElm) {\n                var csv = '';\n                var headers = [];\n                var rows = [];\n                \n                // Get header names\n                $(tableElm+' thead').find('th').each(function() {\n                                                     var $th = $(this);\n                                                     var text = $th.text();\n                                                     var header = '\"' + text + '\"';\n                                                     // headers.push(header); // original code\n                                                     if(text != \"\") headers.push(header); // actually datatables seems to copy my original headers so there ist an amount of TH cells which are empty\n                                                     });\n                csv += headers.join(',') + \"\\n\";\n                \n                // get table data\n                if (exportmode == \"full\") { // total data\n                    var total = oTable.fnSettings().fnRecordsTotal()\n                    for(i = 0; i < total; i++) {\n                        var row = oTable.fnGetData(i);\n                        row = strip_tags(row);\n\n                        rows.push(row);\n                    }\n                } else { // visible rows only\n                    $(tableElm+' tbody tr:visible').each(function(index) {\n                                                         var row = oTable.fnGetData(this);\n                                                         row = strip_tags(row);\n                                                         rows.push(row);\n                                                         })\n                }\n                csv += rows.join(\",\\n\");\n                \n                // if a csv div is already open, delete it\n                close_alert();\n                \n                // open a div with a download link\n                $('#export_buttons').append('<div class=\"csv-data alert\" id=\"export-alert\"><button type=\"button\" class=\"close\" onClick=\"close_alert()\">&times;</button><p>Your CSV data is below, please select all (Command+a or Ctrl+a) and you can copy the selection for use in another editor (Command+c or Ctrl+c).<form enctype=\"multipart/form-data\" method=\"post\" action=\"/csv.php\"></p><textarea class=\"form\" name=\"csv\" style=\"width:100%; height:200px\">'+csv+'</textarea></form></div>');\n                \n                $('#csv-body').html('<p>Your CSV data is below, please select all (Command+a or Ctrl+a) and you can copy the selection for use in another editor (Command+c or Ctrl+c).<form enctype=\"multipart/form-data\" method=\"post\" action=\"/csv.php\"></p><textarea class=\"form\" name=\"csv\" style=\"width:100%; height:200px\">'+csv+'</textarea></form>');\n                //$('#myModal').modal();\n            }\n            \n            function strip_tags(html) {\n                var tmp = document.createElement(\"div\");\n                tmp.innerHTML = html;\n                return tmp.textContent||tmp.innerText;\n            }\n            \n            function close_alert() {\n                if($('.csv-data').length) $('.csv-data').remove();\n            }\n            \n            $(document).ready(function() {\n                              \n                              $('#ie-warn').hide();\n setTimeout(parse_stuff, 3);\n                 });\n            \n            \n            var oTable;\n");
		
		
		// Defines setup_message_table. It stores the table in the global oTable used by the export
		// buttons, sorts column 2 (the date) in descending order and shows 50 rows per page; -1 in
		// the length menu is the DataTables value for showing all rows. Output stops right after
		// the opening bracket of aaData, where the message rows go.
		htmlWriter.write("\nfunction setup_message_table() {\n            var asInitVals = new Array();\n            \n            \n            oTable = $('#example').dataTable({\n                                                 \"aaSorting\": [[ 2, \"desc\" ]],\n                                                 \"iDisplayLength\": 50,\n                                                 \"aLengthMenu\": [\n                                                                 [10, 25, 50, 100, 1000, -1],\n                                                                 [10, 25, 50, 100, 1000, \"All\"]\n                                                                 ],\n                                                 \"aoColumnDefs\": [\n                                                                  { \"sWidth\": \"150px\", \"aTargets\": [ 2 ] }\n                                                                  ],\n                                                 \"aaData\": [\n ");
		
		
	}
	
	
	/**
	 * Appends one message row as a four-element JavaScript array: other party, sent or received
	 * label, date cell and contents. The row text must pass two parsers, the JavaScript string
	 * literal and the HTML rendered into the cell, so values get HTML escaping first and a
	 * JavaScript-level encoding second.
	 */
	public static void writeMessageEntry(BufferedWriter htmlWriter,PDB.RecoveredMessage m,DateFormat formatter,ResourceBundle res,Date fakeDate,boolean isFirst,String nameLookedUp,boolean isTrial,boolean deviceActivated) throws IOException {
		
		String sub = null;
		// Only the first row is written without a leading comma, so the caller must pass isFirst
		// true for that row alone. Passing true twice puts two arrays side by side with no comma,
		// which is a syntax error in the script.
		if (isFirst) {
			htmlWriter.write("[");
		} else {
			htmlWriter.write(",[");
		}
		
		
		htmlWriter.write("\"");
		// HTML-escapes the looked-up name, then Java-escapes it so quotes, backslashes and control
		// characters cannot end the double-quoted JavaScript string early.
		htmlWriter.write(StringEscapeUtils.escapeJava(StringEscapeUtils.escapeHtml4(nameLookedUp)));
		htmlWriter.write("\",");
		htmlWriter.write("\"");
		// The labels come from the resource bundle unescaped; getString throws
		// MissingResourceException if either key is absent.
		htmlWriter.write(m.incoming ? res.getString("RECOVER_DELETED_RECV") : res.getString("RECOVER_DELETED_SENT"));
		htmlWriter.write("\",");
		
		// Replaces an implausible date with the caller's substitute on the message object itself,
		// so the caller sees the change after this method returns.
		if(PDB.isAbsurdDate(m.date)) { m.date = fakeDate; }
		
		// Writes the date's epoch-seconds value inside a span styled white, ahead of the readable
		// date, so the cell text that the descending date sort compares starts with a numeric
		// timestamp. For a date 1,000,000,000 seconds after the epoch, %1$ts yields (1000000000).
		// The triple backslash in the Java source puts a backslash-escaped quote into the
		// JavaScript string.
		htmlWriter.write(String.format("\"<span class=\\\"dateSec\\\">(%1$ts)</span><br/>",m.date));
		
		
		// The readable date comes from the caller's DateFormat and gets the same two escapes as
		// the name; the closing quote ends the date cell string.
		htmlWriter.write(StringEscapeUtils.escapeJava(StringEscapeUtils.escapeHtml4(formatter.format(m.date))));
		htmlWriter.write("\",");
		
		// In trial mode only a five-character preview of the text is written, followed by an
		// upgrade notice; the preview and the notice are escaped together.
		if (isTrial) {
			// Math.min keeps substring in range for short texts: "Hi" (length 2) stays "Hi", while
			// "Hello world" becomes "Hello". m.message must not be null here, since length() is
			// called on it.
			sub = m.message.substring(0,Math.min(m.message.length(),5));
			htmlWriter.write("\"");
			htmlWriter.write(StringEscapeUtils
					.escapeJava(
								StringEscapeUtils
									.escapeHtml4(sub+" ... To see the rest of this message, <a href=\"http://vendor.example/purchase.html?src=recover\">upgrade to the full version of Decipher TextMessage.<a/>")));
			htmlWriter.write("\"");
		} else if (deviceActivated) {
			// An activated full version writes the whole message as a decodeURIComponent call
			// rather than a plain literal. The browser decodes it while parsing the array, so the
			// cell receives the HTML-escaped text. Util.encodeURIComponent must therefore produce
			// output that decodeURIComponent reverses and that contains no raw double quote.
			htmlWriter.write("decodeURIComponent(");
			htmlWriter.write("\"");
			htmlWriter.write(Util.encodeURIComponent(StringEscapeUtils.escapeHtml4(
					m.message)));
			htmlWriter.write("\"");
			htmlWriter.write(")");
		} else {
			// Without activation the same five-character preview is written, followed instead by a
			// notice about activating the device.
			sub = m.message.substring(0,Math.min(m.message.length(),5));
			htmlWriter.write("\"");
			htmlWriter.write(StringEscapeUtils
					.escapeJava(
								StringEscapeUtils
									.escapeHtml4(sub+" ... To see the rest of this message, <a href=\"https://vendor.example/support/activated-phones/\">activate this device in Decipher TextMessage.<a/>")));
			htmlWriter.write("\"");
		}
		// Closes this row's array; the comma before the next row comes from the next call.
		htmlWriter.write("]");
	}

	/**
	 * Closes the message aaData array, declares the four column titles, finishes
	 * setup_message_table, and opens setup_fragment_table up to the start of its aaData array, so
	 * fragment rows come next.
	 */
	public static void writeAfterMessages(BufferedWriter htmlWriter)throws IOException {
		// If no message rows were written, the brackets here and in writePageStart form an empty
		// array, and the message table renders with no rows.
		htmlWriter.write("],\n                                                 \"aoColumns\": [\n                                                               { \"sTitle\": \"Other Party\" },\n                                                               { \"sTitle\": \"Sent/Received\" },\n                                                               { \"sTitle\": \"Date\" },\n                                                               { \"sTitle\": \"Contents\"}\n                                                               ]\n                                                 });\n            \n\n            }\n            \n            function setup_fragment_table() {\n                $('#fragments').dataTable( { \"aLengthMenu\": [\n                                                                 [10, 25, 50, 100, 1000, -1],\n                                                                 [10, 25, 50, 100, 1000, \"All\"]\n                                                                 ],\n \"aaData\": [");
		
	}
	

	/**
	 * Appends one single-cell fragment row under the same isFirst comma rule as writeMessageEntry;
	 * fragments are never truncated, whatever the trial or activation state.
	 */
	public static void writeFragment(BufferedWriter htmlWriter, PDB.RecoveredMessage f, boolean isFirst) throws IOException {
		if (isFirst) {
			htmlWriter.write("[");
		} else {
			htmlWriter.write(",[");
		}

		
		
		// Uses the same decodeURIComponent wrapping as the activated message branch: the text is
		// HTML-escaped first, then encoded for the string literal.
		htmlWriter.write("decodeURIComponent(");
		htmlWriter.write("\"");
		htmlWriter.write(Util.encodeURIComponent(StringEscapeUtils.escapeHtml4(
				f.message)));
		htmlWriter.write("\"");
		htmlWriter.write(")");
		htmlWriter.write("]");
		
		

	}


	/**
	 * Closes the fragment array and its table setup, then writes the rest of the page, namely the
	 * parse_stuff function and the whole body. It must be called last because it ends the script,
	 * the head and the document.
	 */
	public static void writeAfterFragments(BufferedWriter htmlWriter) throws IOException {
		// parse_stuff binds both export buttons to the message table held in oTable, builds the
		// message table and swaps its loading notice for the table, then does the same for
		// fragments. The #example and #fragments tables it targets are written later in the body,
		// which works because parse_stuff runs only after the document is ready.
		htmlWriter.write("],\n            \"aoColumns\": [ { \"sTitle\": \"Other Party\" } ]\n            });\n \n            }\n            \n            \n            function parse_stuff(){ \n            \n            // bind buttons\n            // export only what is visible right now (filters & paginationapplied)\n            $('#export_visible').click(function(event) {\n         event.preventDefault();\n         table2csv(oTable, 'visible', 'table.display');\n         });\n            \n            // export all table data\n            $('#export_all').click(function(event) {\n     event.preventDefault();\n     table2csv(oTable, 'full', 'table.display');\n     });\n            \n            setup_message_table();\n            \n            $('.start-hidden-messages').show();\n            $('.loading-messages').hide();\n            \n            setup_fragment_table();\n            \n\n            \n            $('.start-hidden-fragments').show();\n            $('.loading-fragments').hide();\n            }\n            \n            \n            </script>\n    </head>\n    <body>\n        <div class=\"container\">\n            \n            \n            <div id=\"export_buttons\">\n \n <h1>Decipher TextMessage Recover!</h1>\n <br/>\n \n               \n \n <div>\n <img src=\"");
		
		// The image source and its double-density srcset entry are resolved through
		// Util.getHTMLResURL from paths built with File.separator, so the separator matches the
		// host platform.
		htmlWriter.write(Util.getHTMLResURL("res"+File.separator+"dtm"+File.separator+"icon_dtm_recovery.png"));

		htmlWriter.write("\" srcset=\"");
		htmlWriter.write(Util.getHTMLResURL("res"+File.separator+"dtm"+File.separator+"icon_dtm_recovery-2x.png"));
		// Finishes the body: usage steps, explanatory notes, the export buttons, the upgrade and
		// activate buttons whose visibility the CSS from writePageStart decides, the loading
		// panels and the two empty tables. Bootstrap's script is loaded at the very end, after
		// jQuery.
		htmlWriter.write(" 2x\" class=\"pull-left\" style=\"margin-right:5px\">\n<ol style=\"color:#0099FF;list-style-position:inside;\"><h4>\n             <li>(Optional) Search for the contact or message text that you're interested in finding.</li>\n             <li>Press \"Export Search Results\" or \"Export All\" to get your messages as copyable text.</li>\n             <li>Select your text and copy it for pasting into the editor of your choice!</li>\n         </h4></ol>\n         <!--</h4>-->\n         </div>\n \n <p><span style=\"color:#e34f22;\"><strong>Please note:</strong></span> When you delete a text message on your iPhone, the message is just marked as deleted.  At some point in the future, the space for those deleted messages is reused or discarded. Below is a list of messages found in the scratch space of the backups for the currently selected phone. If your message isn't listed below, make sure to also try pressing <b>NEXT</b> at the bottom of the list to see more entries.</p><p><span style=\"color:#e34f22;\"><strong>Having trouble?</strong></span> Email us at <a href=\"http://vendor.example/support.html\">info@vendor.example!</a> You can also try the old recovery interface by checking \"Use Old Recovery Window\" in the Decipher TextMessage preferences.</p><p>If your browser can support emoji, you can see this thumbs up: &#128077;!</p>\n \n <!--<p>NOTE: Your iPhone backups must be in the iTunes backup folder for Decipher TextMessage to successfully search for deleted texts.  If you have moved them, please move them back.</p>-->\n \n \n <br/><br/>\n \n <div class=\"text-left\">\n     <button id=\"export_visible\" class=\"btn btn-inverse\">Export Search Results</button>\n     \n     <button id=\"export_all\" class=\"btn btn-inverse\">Export All</button>\n     \n     <a href=\"http://vendor.example/purchase.html?src=recover\" id=\"upgrade\" class=\"upgrade btn btn-success\">See Full Message Text</a>\n <a href=\"https://vendor.example/support/activated-phones/\" id=\"activate\" class=\"activate btn btn-success\">See Full Message Text</a>\n     <br/><br/>\n </div>\n \n            </div>\n            \n            <div>\n <div class=\"alert alert-error\" id=\"ie-warn\">\n     <b>Internet Explorer users:</b> If you see a bar at the top or bottom of this window about ActiveX, please click it and select \"Allow Blocked Content\" to enable search and paging through your recovered messages! (If the warning bar disappears before you can click it, press Ctrl+R or F5 to refresh the page.)\n </div>\n \n \n <div class=\"hero-unit loading-messages\">\n     <h1>Please Wait</h1>\n     <p>Loading and formatting recovered text messages...</p><p>Problems? <a href=\"http://vendor.example/support.html\" target=\"_blank\">Email us at info@vendor.example!</a></p>\n     <div class=\"progress progress-striped active\">\n         <div class=\"bar\" style=\"width: 100%;\"></div>\n     </div>\n </div>\n \n <table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" id=\"example\" class=\"display start-hidden-messages\" style=\"width:100%\"></table>\n            </div>\n            \n            \n            <div>\n <br/><br/>\n <hr/>\n <h3>Message Fragments</h3>\n <p>Sometimes after you delete a message, the entire message isn't recoverable. However, we are able to recover some text that is associated with your deleted messages. Below is the collection of these \"message fragments.\" We recommend scrolling through, or using the search box, to look through these messages.</p>\n \n <div class=\"hero-unit loading-fragments\">\n     <h1>Please Wait</h1>\n     <p>Loading and formatting recovered text fragments...</p><p>Problems? <a href=\"http://vendor.example/support.html\" target=\"_blank\">Email us!</a></p>\n     <div class=\"progress progress-striped active\">\n         <div class=\"bar\" style=\"width: 100%;\"></div>\n     </div>\n </div>\n \n <table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" id=\"fragments\" class=\"display start-hidden-fragments\" style=\"width:100%\">\n     \n </table>\n            </div>\n        </div>\n    <br/><br/></body> <script type=\"text/javascript\" charset=\"utf8\" src=\"http://netdna.bootstrapcdn.com/twitter-bootstrap/2.3.2/js/bootstrap.min.js\"></script>\n</html>");
	}

}
