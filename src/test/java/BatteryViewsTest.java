/*
 * Checks the HTML that each power-log view generates for one device, using a private SQLite file
 * whose tables copy the program's own powerlog schema. fillPowerlog runs first: sync is called so
 * that getDBConnection can be opened, its CREATE TABLE statements are replayed into the temp file,
 * and two battery rows and two app-runtime rows 60 seconds apart are inserted for device 7. Each
 * view's script is unescaped from ECMAScript string form before the tests search its markup.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The power-log views over one device's rows. */
class BatteryViewsTest {
	/**
	 * The base Unix timestamp; every test row is at T or T + 60.
	 */
	static final long T = 1700000000L;
	static final long did = 7;
	static Connection conn;

	@TempDir
	static Path tmp;

	/**
	 * Binds the values by position and closes the statement; JDBC connections autocommit by
	 * default, so no commit is needed.
	 */
	static void insert(String sql, Object... values) throws Exception {
		PreparedStatement stmt = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			stmt.setObject(i + 1, values[i]);
		}
		stmt.executeUpdate();
		stmt.close();
	}

	/** A database of its own with powerlog.sqlite's tables, which sync creates, and the rows of one device. */
	@BeforeAll
	static void fillPowerlog() throws Exception {
		// Called with empty maps and a null third argument, only for its effect on the program's
		// database.
		new PowerlogFileFilter().sync(new HashMap(), new HashMap(), null);
		conn = DriverManager.getConnection("jdbc:sqlite:" + tmp.resolve("powerlog.sqlite"));
		try (Connection real = new PowerlogFileFilter().getDBConnection()) {
			// SQLite creates sqlite_sequence itself for AUTOINCREMENT tables and refuses to have
			// it created by hand, so it is skipped.
			ResultSet rs = real.createStatement().executeQuery("select sql from sqlite_master where type = 'table' and name != 'sqlite_sequence'");
			while (rs.next()) {
				conn.createStatement().execute(rs.getString(1));
			}
		}
		String battery = "insert into PLBatteryAgent_EventBackward_Battery(timestamp, Level, MaxCapacity, DesignCapacity, CycleCount, Temperature, dmDevice) values(?,?,?,?,?,?,?)";
		// Temperature is stored in hundredths; the temperature test expects 3050 and 3225 to be
		// drawn as 30.5 and 32.25.
		insert(battery, T, 80, 2800, 2800, 10, 3050, did);
		insert(battery, T + 60, 70, 2500, 2716, 312, 3225, did);
		String apps = "insert into PLAppTimeService_Aggregate_AppRunTime(timestamp, timeInterval, BackgroundTime, BundleID, ScreenOnTime, dmDevice) values(?,3600,?,'com.example.app',?,?)";
		// Screen-on time of 600 + 900 seconds is 25 minutes and background time of 120 + 60
		// seconds is 3 minutes, the >25< and >3< the summary test looks for.
		insert(apps, T, 120, 600, did);
		insert(apps, T + 60, 60, 900, did);
		insert("insert into BundleIDAppName(AppBundleId, AppName) values('com.example.app', 'Example')");
	}

	@AfterAll
	static void close() throws Exception {
		conn.close();
	}

	/** the HTML the view's script puts in the page */
	static String html(StringBuilder script) {
		return StringEscapeUtils.unescapeEcmaScript(script.toString());
	}

	@Test
	void appSummaryTotalsScreenOnAndBackgroundMinutes() throws Exception {
		String out = html(AppSummaryView2.generate(conn, did));
		assertTrue(out.contains("<a href=\"appstore://com.example.app\">Example</a>"), out);
		assertTrue(out.contains(">25<") && out.contains(">3<"), out);
	}

	@Test
	void healthIsLatestMaxOverDesignCapacity() throws Exception {
		String out = html(BatteryHealthView.generate(conn, did));
		// The later row's 2500 / 2716 is 92.05%, shown as 92%, and 312 is that row's cycle count.
		assertTrue(out.contains(">92%<") && out.contains("Cycle count: 312"), out);
	}

	@Test
	void levelIsAveragedPerHour() throws Exception {
		String out = html(BatteryLevelView.generate(conn, did));
		// T and T + 60 fall in the same hour, so levels 80 and 70 average to 75.
		assertTrue(out.contains(">75%<"), out);
	}

	@Test
	void foregroundUsageIsScreenOnMinutesPerDay() throws Exception {
		String out = html(AppUsageForeView.generate(conn, did));
		// The day is computed in the system time zone, so the test passes wherever it runs.
		String day = LocalDate.ofInstant(Instant.ofEpochSecond(T), ZoneId.systemDefault()).toString();
		assertTrue(out.contains(">" + day + "<") && out.contains("Example</a></td><td class='num'>25<"), out);
	}

	@Test
	void temperatureIsDrawnFromEachRow() throws Exception {
		String out = html(BatteryTempViewCanvas.generate(conn, did));
		assertTrue(out.contains("[[" + T + ",30.5],[" + (T + 60) + ",32.25]]") && out.contains("highest 32.25"), out);
	}

	/** The window's device list and, once the device is chosen, its heading show a name with markup as text. */
	@Test
	void deviceNameWithMarkupIsShownAsText() throws Exception {
		insert("insert into devices(udid, name, modified) values('udid-markup', '<b>Bold</b> & Co', 0)");
		BatteryUI window = new BatteryUI(Display.getDefault());
		window.updateWithDeviceInfo(new PowerlogFileFilter() {
			@Override
			public Connection getDBConnection() {
				try {
					return DriverManager.getConnection("jdbc:sqlite:" + tmp.resolve("powerlog.sqlite"));
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		});
		window.refreshAllFromPDB();
		// Polls until jQuery has loaded on the page and has filled the device list.
		FacebookMessagesTest.waitUntil(() -> Boolean.TRUE.equals(window.myBrowser.evaluate("return window.jQuery !== undefined && $('#device-select a').length > 0;")));
		// The text shows the markup literally and no <b> element exists, so the name was put in as
		// text.
		assertEquals("<b>Bold</b> & Co|0", window.myBrowser.evaluate("return $('#device-select a').text() + '|' + $('#device-select b').length;"));
		window.myBrowser.execute("$('#device-select a')[0].click();");
		FacebookMessagesTest.waitUntil(() -> Boolean.TRUE.equals(window.myBrowser.evaluate("return $('#summary-select a').length > 0;")));
		assertEquals("<b>Bold</b> & Co|0", window.myBrowser.evaluate("return $.trim($('#display-device').text()) + '|' + $('#display-device b').length;"));
		window.myShell.dispose();
	}

	@Test
	void deviceWithoutRowsSaysSo() throws Exception {
		long none = -1;
		// -1 matches no row's dmDevice.
		for (StringBuilder script : new StringBuilder[] {AppSummaryView2.generate(conn, none), BatteryHealthView.generate(conn, none),
				BatteryLevelView.generate(conn, none), AppUsageForeView.generate(conn, none), BatteryTempViewCanvas.generate(conn, none)}) {
			assertTrue(html(script).contains("recorded for this device"), script.toString());
		}
	}
}
