public class Kind {
	
	public enum SoftwareKind {
		VOICEMAIL, TEXTMESSAGE, SCAVENGER, ADDRESSBOOK, TMATTACH, CLEANER, REPAIR, WHATSAPP, BATTERY, ACTIVITY, REFRESH, PLTOOL, SCREEN, ICLOUD, MESSENGER, INSTAGRAM, TWITTER, TIKTOK
	}
	
	/**
	 * Read once at start-up from the system property "kind" (default REPAIR); selects which
	 * product variant this run is.
	 */
	public static final SoftwareKind softwareKind = SoftwareKind.valueOf(System.getProperty("kind", "REPAIR"));
	
	/**
	 * A compile-time constant, so branches on it are fixed when compiled.
	 */
	public static final boolean LEOPARD = false; // Mac OS
}
