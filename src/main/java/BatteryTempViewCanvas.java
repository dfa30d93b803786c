/*
 * Collects the device's battery temperatures in time order into a script array while tracking the
 * lowest and highest. It returns the page from PowerlogView.show with a script appended that draws
 * the readings as one line on the canvas.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The battery temperature over time, drawn as a line on a canvas, with the lowest and highest
 * temperature.
 */
public class BatteryTempViewCanvas
{
	public static String getName()
	{
		return "Battery Temperature Over Time";
	}

	public static StringBuilder generate(Connection conn, long did) throws SQLException
	{
		// points as a script array of [unix seconds, degrees C]
		StringBuilder points = new StringBuilder(20000);
		// Both start beyond any reading so the first row sets them; they are used only after at
		// least one row.
		double lo = Double.MAX_VALUE;
		double hi = -Double.MAX_VALUE;
		// Temperature is logged in hundredths of a degree.
		PreparedStatement stmt = conn.prepareStatement("select timestamp, Temperature/100.0 from PLBatteryAgent_EventBackward_Battery where dmDevice = ? and Temperature is not null order by timestamp");
		stmt.setLong(1, did);
		ResultSet rs = stmt.executeQuery();

		while (rs.next())
		{
			// A logged 3050 arrives here as 30.5.
			double temp = rs.getDouble(2);
			lo = Math.min(lo, temp);
			hi = Math.max(hi, temp);
			points.append(points.length() == 0 ? "[" : ",");
			points.append("[").append(rs.getLong(1)).append(",").append(temp).append("]");
		}
		rs.close();
		stmt.close();

		if (points.length() == 0)
		{
			return PowerlogView.show("<p>No battery temperatures recorded for this device.</p>");
		}
		points.append("]");

		StringBuilder sb = PowerlogView.show("<p>Lowest " + lo + " &deg;C, highest " + hi + " &deg;C</p><canvas id='temp-canvas' width='720' height='320'></canvas>");
		sb.append("(function(){var d=").append(points).append(",lo=").append(lo).append(",hi=").append(hi).append(";");
		sb.append("var g=document.getElementById('temp-canvas').getContext('2d');");
		// The || 1 keeps a single reading or a constant temperature from dividing by zero.
		sb.append("var t0=d[0][0],span=(d[d.length-1][0]-t0)||1,range=(hi-lo)||1;");
		sb.append("g.font='12px sans-serif';g.fillText(hi+'\\u00B0C',2,20);g.fillText(lo+'\\u00B0C',2,290);");
		sb.append("g.fillText(new Date(t0*1000).toLocaleString(),50,312);g.textAlign='right';");
		sb.append("g.fillText(new Date(d[d.length-1][0]*1000).toLocaleString(),715,312);");
		sb.append("g.strokeStyle='#c0392b';g.beginPath();");
		// Time maps to x from 50 to 710 and temperature to y from 290 up to 15; with lo 25 and hi
		// 35, a reading of 30 sits at y 152.5.
		sb.append("for(var i=0;i<d.length;i++){var x=50+(d[i][0]-t0)/span*660,y=290-(d[i][1]-lo)/range*275;");
		sb.append("if(i)g.lineTo(x,y);else g.moveTo(x,y);}");
		sb.append("g.stroke();})();");
		return sb;
	}
}
