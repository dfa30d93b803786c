public class Kind {
	
	public enum SoftwareKind {
		VOICEMAIL, TEXTMESSAGE, SCAVENGER, ADDRESSBOOK, TMATTACH, CLEANER, REPAIR, WHATSAPP, BATTERY, ACTIVITY, REFRESH, PLTOOL, SCREEN, ICLOUD, MESSENGER, INSTAGRAM, TWITTER, TIKTOK
	}
	
	/**
	 * Fixed at build time; selects which product variant this build is.
	 */
	public static final SoftwareKind softwareKind = SoftwareKind.REPAIR;
	
	/**
	 * A compile-time constant, so branches on it are fixed when compiled.
	 */
	public static final boolean LEOPARD = false; // Mac OS
}
