/*
 * Shows battery and power-log data in an embedded browser page, driving it through custom link
 * schemes and injected jQuery script. refreshAllFromPDB loads the main page. When that page
 * finishes loading, completed fills the device menu from the devices table. A devslct link fills
 * the view menu for one device, and a viewslct link runs that view class's static generate against
 * a new database connection and injects the script it returns. An appstore link opens a page from
 * the static bundle tables or, failing that, from the store lookup service, and every database
 * step uses the filter set by updateWithDeviceInfo.
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;

public class BatteryUI extends BrowserUI implements SplitterI
{		
		/**
		 * Set only by updateWithDeviceInfo. Every database query in this class dereferences it, so
		 * that call must come before the page reaches main.html.
		 */
		private PowerlogFileFilter _powerlogDB;

		// standard apple bundleids in use across multiple devices
        private static TreeMap<String,String> _bundleToAppName=new TreeMap<String,String>();
        /**
         * Keyed by bundle id and filled once by the static block. A hit here lets changing open a
         * page with no network lookup, while _bundleToAppName supplies getCommonAppName.
         */
        private static TreeMap<String,String> _bundleToURL=new TreeMap<String,String>();

        // view classes, looked up by name; each provides a static getName()
        private static final String[] VIEW_CLASSES = {"AppSummaryView2",
                                                      "BatteryHealthView",
                                                      "BatteryLevelView",
                                                      "AppUsageForeView",
                                                      "BatteryTempViewCanvas"};
        /**
         * Runs once when the class loads, so both tables are filled before any link is handled or
         * any name is looked up.
         */
        static
        {
            putBundleInfo("com.apple.springboard.home-screen", "Home Screen", "https://support.apple.com/en-us/HT200290");
            putBundleInfo("com.apple.lock-screen", "Lock Screen", "https://support.apple.com/en-us/HT200290");
            putBundleInfo("com.apple.control-center", "Control Center", "https://vendor.example");
        }

        /**
         * sets the name and the URL in lookup tables for a given bundleID
         */
        private static void putBundleInfo(String bid, String name, String url)
        {
            // A repeated bid overwrites both entries, which keeps the two tables holding the same
            // keys.
            _bundleToAppName.put(bid, name);
            _bundleToURL.put(bid, url);
        }

		public BatteryUI(Display parent)
        {
            super(parent);
        }

        @Override
        public String getInitialURL()
        {
            // This loading page stays up until refreshAllFromPDB replaces it with main.html.
            return (Util.getHTMLResURL("res/pltool/loading.html"));
        }

        @Override
        public boolean triggerPreferences()
        {
            return false;
        }

        @Override
        public void updateWithPDB(PDB thePdb)
        {
            if (Main.DEBUG) System.out.println("BatteryUI updatewithpdb? " + thePdb);
        }

        @Override
        public void updateWithDeviceInfo(BackupFileFilter filter_info)
        {
            if (Main.DEBUG) System.out.println("updateWithDeviceInfo: " + filter_info);


            // Any other filter type counts as a setup error and throws, which leaves _powerlogDB
            // unchanged.
            if (filter_info instanceof PowerlogFileFilter)
            {
                _powerlogDB = ((PowerlogFileFilter) (filter_info));

                if (Main.DEBUG)
                {
                    System.out.println("UpdateWithDeviceInfo" + _powerlogDB);
                }
            }
            else
            {
                throw new RuntimeException("Scavenger run without file filter");
            }
        }

        @Override
        public void refreshAllFromPDB() throws Exception
        {
            if (Main.DEBUG) System.out.println("refreshAllFromPDB() in BatteryUI");
            String url = Util.getHTMLResURL("res/pltool/main.html");
            // Setting the URL only starts an asynchronous load. The device list is filled later,
            // from completed, once main.html has finished loading.
            myBrowser.setUrl(url);
        }

        @Override
        public void show()
        {
            if (Main.DEBUG) System.out.println("showing battery ui");

            // Returns early when the shell is gone, since opening a disposed widget throws in SWT.
            if (myShell.isDisposed())
            {
                return;
            }

            Display d = myShell.getDisplay();

            // asyncExec queues the Runnable on the UI thread, so show can be called from any
            // thread. The disposal check is repeated inside because the shell can be disposed
            // between queueing and running.
            d.asyncExec(new Runnable()
            {
                public void run()
                {
                    if (!myShell.isDisposed())
                    {
                        myShell.open();
                    }
                    else
                    {
                        System.out.println("Main window disposed");
                    }
                }
            });

        }


        // handles the page's custom link schemes (device, view and app store selection)
        public void changing(LocationEvent levt)
        {
            if (Main.DEBUG)
            {
                System.out.println("Requested change to location: "+ levt.location + levt);
            }

            // Each branch that handles a custom scheme sets doit to false, so the browser stays on
            // the current page. Locations matching no branch fall through and navigate normally.
            if (levt.location == null)
            {
                return;  //all sane data has a location associated with it
            }

			try
	        {
	            if (levt.location.startsWith("devslct://"))
	            {
	                levt.doit = false;  // don't try to update the url

	                // data passed in request URL is: devslct://dataHere
	                System.out.println(levt.location.substring("devslct://".length()));
	                Long deviceNumber = Long.valueOf(levt.location.substring("devslct://".length()));

	                updateViewsList(deviceNumber);
	            }
	            else if (levt.location.startsWith("viewslct://"))
	            {
	                levt.doit = false;

	                String viewInfo = levt.location.substring("viewslct://".length());
	                System.out.println("viewInfo: " + viewInfo);
	                String[] parts = viewInfo.split("-");
	                Long deviceNumber = Long.valueOf(parts[0]);
	                String view = parts[1];

	                System.out.println("Show " + view + " for " + deviceNumber);

	                // updateMainView checks the name against VIEW_CLASSES, so a class name typed
	                // into a link is not loaded.
	                updateMainView(view, deviceNumber);
	            }
	            else if (levt.location.startsWith("http"))
	            {
	                // Any http or https link leaves the embedded page and opens in the system
	                // browser instead.
	                Util.openURLInBrowser(levt.location);
	                levt.doit = false;
	            }
	            else if (levt.location.startsWith("appstore://"))
                {
                    levt.doit = false;

                    boolean openSuccess = false;

                    String bundleID = levt.location.substring("appstore://".length());

                    // The static table is checked first, so only unknown bundle ids reach the
                    // network.
                    String url = _bundleToURL.get(bundleID);
                    if (url != null)
                    {
                        Util.openURLInBrowser(url);

                        openSuccess = true;
                    }
                    else
                    {
                        JsonReader reader = null;
                        try
                        {
                            System.out.println("BundleID: " + bundleID);

                            // Query the iTunes lookup API to get information for the bundleID.
                            URL lookupURL = new URL("https://itunes.apple.com/lookup?bundleId=" + bundleID);

                            // Reads the lookup response as a JSON stream. Any network or parse
                            // failure goes to the catch below and leaves openSuccess false.
                            reader = new JsonReader(new java.io.InputStreamReader(lookupURL.openStream()));

                            Gson gson = new GsonBuilder().create();
                            while (reader.hasNext())
                            {
                                // With Object values, Gson turns JSON arrays into ArrayList and
                                // objects into maps. The instanceof check and the casts below
                                // depend on that.
                                Map<String, Object> map = gson.fromJson(reader, new TypeToken<TreeMap<String, Object>>()
                                {
                                }.getType());

                                if (map != null)
                                {
                                    Object results = map.get("results");
                                    if (results != null)
                                    {
                                        if (results instanceof ArrayList)
                                        {
                                            ArrayList resultsArr = (ArrayList) results;

                                            if (resultsArr.size() > 0)
                                            {
                                                // Only the first result is used. An empty results
                                                // array, or a first result with no trackViewUrl,
                                                // leaves openSuccess false.
                                                Map m = (Map) resultsArr.get(0);

                                                url = (String) m.get("trackViewUrl");
                                                if (url != null)
                                                {
                                                    // append affiliate token
                                                    url = url + "&at=AFFILIATE_TOKEN";
                                                    Util.openURLInBrowser(url);

                                                    openSuccess = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // A failed lookup (offline, for one) leaves openSuccess false.
                            openSuccess = false;
                        }
                        finally
                        {
                            // closing the reader closes the lookup's connection
                            IOUtils.closeQuietly(reader);
                        }
                    }

                    // Reached when the lookup throws or returns no usable URL. A bundle id found
                    // in _bundleToURL never reaches the dialog.
                    if (!openSuccess)
                    {
                        Main.dialogIt("Could not look up " + bundleID + " in the App Store.", "App Store", myShell.getDisplay(), myShell);
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure in the branches, such as a non-numeric device number or a viewslct
                // location without '-', leaves the listener as an unchecked exception.
                throw new RuntimeException(e);
            }
        }

		public void changed(LocationEvent levt)
        {
            if (Main.DEBUG)
            {
                System.out.println("changed to location (nop): " + levt.location);
            }
        }

        public void completed(ProgressEvent event)
		{
			// Guards the shutdown case, where a progress event can still arrive after the browser
			// is gone.
			if (myBrowser == null)
			{
                System.out.println("browser is null, aborting");
				return;  //if we're shutting down
			}

			if (Main.DEBUG)
			{
                System.out.println("completed location: " + event);
			}

            String location = myBrowser.getUrl();
            if (location == null)
			{
                System.out.println("how did we get a null location???");
				return;
			}

			// Acts only when main.html finishes loading. Matching on the end of the URL works
			// however the resource URL is prefixed.
			if (location.endsWith("res/pltool/main.html"))
			{
				// Filling the list here, after the load, means #device-select already exists when
				// the script runs.
				updateDevicesList();
			}
		}

        public void changed(ProgressEvent event)
		{
			if (Main.DEBUG)
			{
                System.out.println("progress loading changed (nop): " + event);
			}
		}

		private void updateDevicesList()
		{
            // Builds one script for all devices and sends it in a single mainThreadBrowserExec
            // call. Rows arrive newest first by modified.
            StringBuilder sb = new StringBuilder(5000);
            try (Connection pldbConn = _powerlogDB.getDBConnection())
            {
                PreparedStatement devsStmt = pldbConn.prepareStatement("select did, name, udid from devices order by modified DESC");
                ResultSet devsRS = devsStmt.executeQuery();

                // reset device and view selectors
                sb.append("$('#display-device').html(\"Select a Device <span class='caret'></span>\");");
                sb.append("$('#display-view').html(\"Select a View <span class='caret'></span>\");");

                while (devsRS.next())
                {
                    sb.append("$('#device-select').append(\"<li><a href='devslct://");
                    sb.append("" + devsRS.getLong(1));
                    sb.append("'>");

                    sb.append("<img src='");
                    // trial devices get the plain icon
                    if (Registration.isPerDeviceTrial() || Registration.isTrialForUDID(devsRS.getString(3)))
                        sb.append("iphone_plain.png");
                    else
                        sb.append("iphone_active.png");
                    sb.append("'>");

                    // Device names go into the page as text inside a double-quoted script string,
                    // so they are escaped for HTML, then so that a quote or backslash in a name
                    // cannot end that string early.
                    sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(SqliteJDBC.getEmojiSafeString(devsRS,2))));
                    // This closes the string literal and the append call opened at the start of
                    // the row. For example, the name Tom"s becomes Tom&quot;s after escapeHtml4,
                    // and an apostrophe that passes through escapeHtml4 becomes \' after
                    // escapeEcmaScript.
                    sb.append("</a></li>\");");
                }

                devsRS.close();
                devsStmt.close();
                pldbConn.close();

                mainThreadBrowserExec(sb);
            }
            catch (SQLException e)
            {
                throw new RuntimeException(e);
            }
        }

		private void updateViewsList(long deviceNumber)
		{
			// The old entries are cleared in a separate call before the new list is built, so an
			// exception further down leaves the menu empty rather than stale.
			mainThreadBrowserExec("$('#summary-select').empty();");

			StringBuilder sb=new StringBuilder(5000);

			// set proper device name
            sb.append("$('#display-device').html(\"");

            // A query failure is not fatal here. The catch falls back to "Unnamed Device" and the
            // view list is still built.
            try (Connection pldbConn = _powerlogDB.getDBConnection())
            {
                PreparedStatement devsStmt = pldbConn.prepareStatement("select name, udid from devices where did=?");
                devsStmt.setLong(1, deviceNumber);
                ResultSet devsRS = devsStmt.executeQuery();

                if (devsRS.next())
                {
                    // The udid is used only for the trial check. Column 1, the name, is what gets
                    // shown.
                    String udid = devsRS.getString(2);

                    sb.append("<img src='");
                    // trial devices get the plain icon
                    if (Registration.isPerDeviceTrial() || Registration.isTrialForUDID(udid))
                        sb.append("iphone_plain.png");
                    else
                        sb.append("iphone_active.png");
                    sb.append("'>");

                    sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(SqliteJDBC.getEmojiSafeString(devsRS,1))));
                }
                else
                {
                    sb.append("Unnamed Device");
                }

                devsRS.close();
                devsStmt.close();
                pldbConn.close();
            }
            catch (SQLException e)
            {
                sb.append("Unnamed Device");
            }

            // Closes the html(" call opened above, so the caret follows the device name in every
            // case, including the fallback.
            sb.append(" <span class='caret'></span>\");");

            // view classes, looked up by name; each provides a static getName()
				String[] views = VIEW_CLASSES;
					// Each link encodes deviceNumber-ClassName, the format changing splits on '-'.
					// The label comes from the class's static getName, called by reflection with a
					// null receiver.
					for (int i=0; i<views.length; i++)
					{
						sb.append("$('#summary-select').append(\"<li><a href='viewslct://");
						sb.append(deviceNumber);
						sb.append("-");
						sb.append(views[i]);
						sb.append("'>");

						try
						{
							Class clazz = Class.forName(views[i]);

							Method method = clazz.getMethod("getName");
							String displayName = (String)method.invoke(null);

							sb.append(displayName);
						}
						catch (Exception e)
						{
							// A listed class that cannot be loaded, or that lacks a public static
							// getName, aborts the whole list with an unchecked exception.
							throw new RuntimeException(e);
						}

						sb.append("</a></li>\");");
					}

					mainThreadBrowserExec(sb);
				}

		private void updateMainView(String viewClass, long deviceNumber)
        {
            // Only names in VIEW_CLASSES reach Class.forName below. Any other name is logged and
            // ignored.
            if (!Arrays.asList(VIEW_CLASSES).contains(viewClass))
            {
                System.out.println("Unknown view: " + viewClass);
                return;
            }

            try
            {
                Class clazz = Class.forName(viewClass);

                Method method = clazz.getMethod("getName");
                String displayName = (String) method.invoke(null);

                StringBuilder sb = new StringBuilder(500);
                sb.append("$('#display-view').html(\"");
                sb.append(displayName);
                sb.append("<span class='caret'></span>\");");
                // The view title is sent before generate runs, so the title is sent even when
                // generate then fails.
                mainThreadBrowserExec(sb);

                sb = null;

                try (Connection pldbConn = _powerlogDB.getDBConnection())
                {
                    // static generate(Connection, long) builds the view's script
                    method = clazz.getMethod("generate", Connection.class, long.class);
                    // The null receiver means generate must be static. Its result is cast to
                    // StringBuilder, so a view returning another type throws ClassCastException.
                    sb = (StringBuilder) method.invoke(null, pldbConn, deviceNumber);

                    // The connection is closed once generate returns or fails, so a view must finish
                    // with it inside that call.
                    pldbConn.close();
                }


                // Runs after the try-with-resources has closed the connection, so the returned
                // script must not depend on it.
                mainThreadBrowserExec(sb);
            }
            catch (SQLException sql)
            {
                // SQLException, from opening or using the connection, is wrapped here. Reflection
                // failures, and exceptions thrown inside getName or generate (which reach here
                // wrapped in InvocationTargetException), go to the next catch.
                throw new RuntimeException(sql);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        public static String getAppShortcutUrl(String bundleID)
        {
            return "appstore://" + bundleID;
        }

        public static String getCommonAppName(String bundleID)
        {
            // An unknown id falls back to the raw bundle id, so a non-null id always gets a
            // display string. A null id throws from TreeMap.get.
            String retVal = _bundleToAppName.get(bundleID);
            if (retVal != null)
            {
                return retVal;
            }
            else
            {
                return bundleID;
            }
        }
    }
