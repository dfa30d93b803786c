/*
 * Reads the newest battery row of one device from the power log and writes its capacity share,
 * capacities, cycle count and time as paragraphs for PowerlogView.show.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The battery's latest maximum capacity as a share of its design capacity, and its cycle count.
 */
public class BatteryHealthView
{
	public static String getName()
	{
		return "Battery Health";
	}

	public static StringBuilder generate(Connection conn, long did) throws SQLException
	{
		StringBuilder html = new StringBuilder(500);
		// Rows where either capacity is zero are left out, which keeps the division defined; the
		// share is rounded, so 2580 of 2815 gives 91.65 and shows 92%.
		PreparedStatement stmt = conn.prepareStatement("select cast(round(100.0*MaxCapacity/DesignCapacity) as integer), MaxCapacity, DesignCapacity, CycleCount, datetime(timestamp, 'unixepoch', 'localtime') from PLBatteryAgent_EventBackward_Battery where dmDevice = ? and MaxCapacity > 0 and DesignCapacity > 0 order by timestamp desc limit 1");
		stmt.setLong(1, did);
		ResultSet rs = stmt.executeQuery();

		if (rs.next())
		{
			html.append("<p class='big'>").append(rs.getLong(1)).append("%</p>");
			html.append("<p>Maximum capacity ").append(rs.getLong(2)).append(" of design capacity ").append(rs.getLong(3)).append("</p>");
			html.append("<p>Cycle count: ").append(rs.getLong(4)).append("</p>");
			html.append("<p>As of ").append(rs.getString(5)).append("</p>");
		}
		else
		{
			html.append("<p>No battery capacity recorded for this device.</p>");
		}
		rs.close();
		stmt.close();

		return PowerlogView.show(html);
	}
}
