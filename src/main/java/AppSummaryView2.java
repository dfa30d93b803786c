/*
 * Builds an HTML table for one device from the power log, summing its app run-time rows per bundle
 * id and joining in the app's name where one is known. The table goes to PowerlogView.show, which
 * returns the finished page.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Per app, the screen-on and background time the power log recorded for a device, most used
 * first.
 */
public class AppSummaryView2
{
	public static String getName()
	{
		return "App Usage Summary";
	}

	public static StringBuilder generate(Connection conn, long did) throws SQLException
	{
		StringBuilder html = new StringBuilder(5000);
		// The left join keeps apps that have no name row, and appLink then gets a null name; each
		// total is divided by 60 for minutes, so a total of 600 shows as 10.
		PreparedStatement stmt = conn.prepareStatement("select r.BundleID, n.AppName, cast(round(sum(r.ScreenOnTime)/60) as integer), cast(round(sum(r.BackgroundTime)/60) as integer) from PLAppTimeService_Aggregate_AppRunTime r left join BundleIDAppName n on n.AppBundleId = r.BundleID where r.dmDevice = ? group by r.BundleID order by sum(r.ScreenOnTime) desc, sum(r.BackgroundTime) desc");
		stmt.setLong(1, did);
		ResultSet rs = stmt.executeQuery();

		while (rs.next())
		{
			// An empty builder means no row has been written yet, so the header is written once,
			// and the same test afterwards tells whether the result was empty.
			if (html.length() == 0)
			{
				html.append("<table><tr><th>App</th><th>Screen on (min)</th><th>Background (min)</th></tr>");
			}
			html.append("<tr><td>").append(PowerlogView.appLink(rs.getString(1), rs.getString(2)));
			html.append("</td><td class='num'>").append(rs.getLong(3));
			html.append("</td><td class='num'>").append(rs.getLong(4)).append("</td></tr>");
		}
		rs.close();
		stmt.close();

		if (html.length() == 0)
		{
			html.append("<p>No app usage recorded for this device.</p>");
		}
		else
		{
			html.append("</table>");
		}
		return PowerlogView.show(html);
	}
}
