/*
 * Queries the device's app run-time rows grouped by local calendar day and by app, leaving out
 * rows with no screen-on time. It renders them as one table and passes that to PowerlogView.show.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Per day, newest first, the screen-on time of each app used in the foreground that day.
 */
public class AppUsageForeView
{
	public static String getName()
	{
		return "Foreground App Usage by Day";
	}

	public static StringBuilder generate(Connection conn, long did) throws SQLException
	{
		StringBuilder html = new StringBuilder(10000);
		// Ordering by day first keeps each day's rows together, which the blank day cells below
		// rely on.
		PreparedStatement stmt = conn.prepareStatement("select date(r.timestamp, 'unixepoch', 'localtime') as day, r.BundleID, n.AppName, cast(round(sum(r.ScreenOnTime)/60) as integer) from PLAppTimeService_Aggregate_AppRunTime r left join BundleIDAppName n on n.AppBundleId = r.BundleID where r.dmDevice = ? and r.ScreenOnTime > 0 group by day, r.BundleID order by day desc, sum(r.ScreenOnTime) desc");
		stmt.setLong(1, did);
		ResultSet rs = stmt.executeQuery();

		String lastDay = null;
		while (rs.next())
		{
			// lastDay is null only before the first row, so it opens the table once and afterwards
			// tells whether any row came.
			if (lastDay == null)
			{
				html.append("<table><tr><th>Day</th><th>App</th><th>Screen on (min)</th></tr>");
			}
			// The day is written only on its first row.
			String day = rs.getString(1);
			html.append("<tr><td>").append(day.equals(lastDay) ? "" : day);
			html.append("</td><td>").append(PowerlogView.appLink(rs.getString(2), rs.getString(3)));
			html.append("</td><td class='num'>").append(rs.getLong(4)).append("</td></tr>");
			lastDay = day;
		}
		rs.close();
		stmt.close();

		if (lastDay == null)
		{
			html.append("<p>No foreground app usage recorded for this device.</p>");
		}
		else
		{
			html.append("</table>");
		}
		return PowerlogView.show(html);
	}
}
