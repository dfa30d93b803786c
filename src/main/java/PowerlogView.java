/*
 * Gives every power-log view the same two pieces of markup: a script that replaces the contents of
 * #main-view, and an escaped link to an app's store page.
 */
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * What the power-log views share: the script that puts a view's HTML in main.html, and the
 * app-store link shown for an app.
 */
class PowerlogView
{
	/**
	 * The script that shows html in the page's main area.
	 */
	static StringBuilder show(CharSequence html)
	{
		// The extra 100 characters cover the script text around the HTML; this only sizes the
		// buffer.
		StringBuilder sb = new StringBuilder(html.length() + 100);
		sb.append("$('#main-view').html(\"");
		// The HTML goes inside a double-quoted script string, so it is escaped as a whole here.
		sb.append(StringEscapeUtils.escapeEcmaScript(html.toString()));
		sb.append("\");");
		return sb;
	}

	/**
	 * The app's name linked to its app store page. Without a name from BundleIDAppName the
	 * common name is used, which is the bundle id itself for unknown apps.
	 */
	static String appLink(String bundleID, String appName)
	{
		if (appName == null)
		{
			// An explicit appName always takes precedence over the common name.
			appName = BatteryUI.getCommonAppName(bundleID);
		}
		// Both the URL and the name are HTML-escaped, so a bundle id or name containing quotes or
		// '<' can't break the tag.
		return "<a href=\"" + StringEscapeUtils.escapeHtml4(BatteryUI.getAppShortcutUrl(bundleID)) + "\">"
				+ StringEscapeUtils.escapeHtml4(appName) + "</a>";
	}
}
