/*
 * Averages the device's logged battery levels per local hour in SQL and renders one table row per
 * hour, oldest first, for PowerlogView.show.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The battery level over time, as one bar per hour with the hour's average level.
 */
public class BatteryLevelView
{
	public static String getName()
	{
		return "Battery Level Over Time";
	}

	public static StringBuilder generate(Connection conn, long did) throws SQLException
	{
		StringBuilder html = new StringBuilder(20000);
		// Formatting the time down to the hour is what groups the readings, so levels 80 and 77
		// within one hour become one row showing 79 (78.5 rounded).
		PreparedStatement stmt = conn.prepareStatement("select strftime('%Y-%m-%d %H:00', timestamp, 'unixepoch', 'localtime') as hour, cast(round(avg(Level)) as integer) from PLBatteryAgent_EventBackward_Battery where dmDevice = ? and Level is not null group by hour order by hour");
		stmt.setLong(1, did);
		ResultSet rs = stmt.executeQuery();

		while (rs.next())
		{
			if (html.length() == 0)
			{
				html.append("<table>");
			}
			long level = rs.getLong(2);
			html.append("<tr><td>").append(rs.getString(1));
			html.append("</td><td class='num'>").append(level).append("%");
			// The level doubles as the bar's width, in percent of the cell.
			html.append("</td><td class='bar-cell'><div class='bar' style='width:").append(level).append("%'></div></td></tr>");
		}
		rs.close();
		stmt.close();

		if (html.length() == 0)
		{
			html.append("<p>No battery levels recorded for this device.</p>");
		}
		else
		{
			html.append("</table>");
		}
		return PowerlogView.show(html);
	}
}
