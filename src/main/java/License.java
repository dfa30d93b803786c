/**
 * Licence details shared by the programs' web requests.
 */
public class License {
	/** Set by Util from the product name, version and OS. */
	public static String USER_AGENT = "Mozilla/5.0";
}
