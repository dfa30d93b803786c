/*
 * Keeps user settings as one serialized HashMap in a file in the shared app directory, named using
 * the product code. getPreferencesInfo loads the file once into a static cache, and every getter
 * and setter works on that cache. Setters only mark it dirty. Changes reach disk only when
 * savePreferencesInfo is called, and only if something was marked dirty.
 */
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class Preferences {
	public static final String MAIN_WINDOW_LOCATION = "mainWindowLocation";
	public static final String MAIN_WINDOW_SIZE = "mainWindowSize";
	public static final String BL_WINDOW_LOCATION = "blWindowLocation";
	public static final String BL_WINDOW_SIZE = "blWindowSize";
	public static final String CONVO_SORT_METHOD = "convoSortMethod";
	public static final String MESSAGE_SORT_METHOD = "messageSortMethod";
	public static final String SKIP_READ_BACKUPS = "skipReadBackups";
	public static final String READ_INCOMPLETE_BACKUPS = "readIncompleteBacks";
	public static final String HIDE_EMPTY_DEVICES = "hideEmptyDevices";
	public static final String BUG_FOR_LICENSE_CODE = "dialogForBuy";
	public static final String HAS_OPENED_FULL = "hasOpenedFull";
	public static final String HAS_SHARED = "hasShared";
	public static final String MESSAGES_PER_PAGE = "messagesPerPage";
	public static final String SAVE_LOCATION = "saveLocation";
	public static final String CUSTOM_BACKUP_CHOICE_START = "cbchoicestart";
	
	public static final String CUSTOM_BACKUP_LOCATIONS = "cbLocations";
	public static final String CUSTOM_SINGLE_BACKUPS = "cbSingleBak";
	public static final String CUSTOM_BACKUP_CHOICE_START_SINGLE = "cbsingchoicestart";
	
	public static final String CUSTOM_MACOS_ARCHIVES = "cbArchives";
	public static final String CUSTOM_MACOS_ARCHIVES_START = "cbarchivesstart";
	public static final String CUSTOM_MACOS_DB = "cbMacOSDB";
	public static final String CUSTOM_MACOS_DB_START = "cbMacOSDBstart";
	
	//text message
	public static final String MP3_CONVERT = "mp3Convert";
	public static final String TM_DATE_CHANGE_ONLY = "tmDateOnly";
	public static final String TM_SPLIT_PDF_DAY = "tmSplitPDFDay";
	public static final String TM_DELIVERED_TIME = "tmDeliveredTime";
	public static final String TM_VIEWED_TIME = "tmViewedTime";
	public static final String TM_IMPORT_MAC = "tmImportMac";
	public static final String TM_IMPORT_MAC_ARCHIVE = "tmImportMacArchive";
	public static final String TM_SHOW_NAME_NUM_ALWAYS = "tmNameAlways";
	public static final String TM_SHOW_NUM_ALWAYS = "tmNumAlways";
	public static final String TM_SHOW_NAME_ALL_CONTACTS = "tmAllContacts";
	
	public static final String TM_SHOW_REACTIONS = "tmShowReactionMsg";
	public static final String TM_NEW_BUBBLES_PRINT = "tmPrintBg";
	public static final String TM_RESOLUTION_THUMBS = "tmBigThumbs";
	public static final String TM_USE_OLD_RECOVERY = "tmOldRecovery";
	public static final String TM_FORCE_IE_EDGE = "tmForceIEEdge";
	public static final String SMS_DARK_GREEN = "smsDarkGreen";
	public static final String SMS_BLACK = "smsBlack";
	public static final String TM_TWO_COLUMN = "exportColumn";
	public static final String TM_PDF_SIZE = "PDF_SIZE";
	public static final String TM_PDF_PAGE_NUMBERS = "PDF_PAGENUM";
	public static final String TM_PDF_COLORSAVE = "TM_PDF_COLORSAVE";
	public static final String TM_NO_IMAGES = "TM_NO_EXPORT_IMAGES";
	public static final String PDF_WATERMARK = "PDF_WATERMARK";
	public static final String PDF_HEADER_ALL_PAGES = "PDF_HEADER_ALL_PAGES";
	public static final String PDF_HEADER_NONE = "PDF_HEADER_NONE";
	public static final String TM_PAGINATE_ALWAYS = "TM_PAGINATE_ALWAYS";
	public static final String BB_PHOTO_DATES = "bbPhotoDates";
	public static final String BB_SKIP_SAVED = "bbSkipSaved";
	public static final String BB_ADD_METADATA = "bbAddMetadata";
	
	/**
	 * Stored in the same serialized map as every other setting.
	 */
	public static final String PROXY_PASSWORD = "proxyPassword";
	public static final String PROXY_HOST = "proxyHost";
	public static final String PROXY_PORT = "proxyPort";
	
	public static final String DWA_SAVE_IMAGE_HEIGHT = "dwaSImageHeight";
	public static final String DME_SLEEP_LEN = "dmeSleepLen";
	public static final String DME_WHITE_BG = "dmeWhiteBG";
	
	public static final String DTE_USER_CACHE = "dteUserCache";
	
	public static final String DATE_RANGE_START = "dmDateRangeStart";
	public static final String DATE_RANGE_END = "dmDateRangeEnd";
	public static final String SEARCH_RANGE_START = "dmSearchRangeStart";
	public static final String SEARCH_RANGE_END = "dmSearchRangeEnd";
	
	
	private static String getPrefsFile(){
		// The product code is cast to a single char inside the name, so each product keeps a
		// separate file.
		return "dm"+((char)Registration.getProductCode())+"prefs.dat";
	}
	
	/**
	 * Null until the first read. After that it is the one map all callers share, and it is never
	 * reloaded from disk.
	 */
	private static HashMap _cachedPrefs = null;
	/**
	 * Set by every change made through this class and cleared only after a successful write, so a
	 * failed save leaves it set for the next try.
	 */
	private static boolean isDirty = false;
	
	//keeps copy in memory for fast reading!
	private static HashMap getPreferencesInfo(){
		
		// The cache is filled on the first call only. A missing file yields an empty map, as do
		// read errors below, so callers always get a map.
		if(_cachedPrefs!=null) return _cachedPrefs;
		try{
			
			File prefFile = new File(PDB.decipherAppDir+File.separator+getPrefsFile());
			
			if(prefFile.exists()){
				try(FileInputStream fis = new FileInputStream(prefFile);
						ObjectInputStream ois = new ObjectInputStream(fis)){
					
					HashMap info = (HashMap)ois.readObject();
					ois.close();
					_cachedPrefs = info;
					return info;	
				}
			}
			_cachedPrefs = new HashMap();
			return _cachedPrefs;
		}catch(java.io.EOFException eof){
			if(Main.DEBUG) System.out.println("Corrupt prefrences file...");
			_cachedPrefs = new HashMap();
			return _cachedPrefs;
		}catch(IOException ioe){
			if(Main.DEBUG) {
				System.out.println("Corrupt prefrences file..."+ioe);
				ioe.printStackTrace(System.out);
			}
			_cachedPrefs = new HashMap();
			return _cachedPrefs;
		}catch(ClassNotFoundException cnfe){
			// shouldn't happen; rethrow
			throw new RuntimeException(cnfe);
		}catch(Throwable t){
			// Any other failure is reported, and the program goes on with empty settings instead
			// of stopping.
			Util.postCrashReport(t, true);
			_cachedPrefs = new HashMap();
			return _cachedPrefs;
		}
	}
	/**
	 * Writes the whole cached map, replacing the file. It does nothing if the cache was never
	 * loaded or nothing changed since the last save.
	 */
	public static void savePreferencesInfo(){	
		if(_cachedPrefs == null || !isDirty){
			if(Main.DEBUG) System.out.println("no save preferences needed");
			return;
		}
		try{
			if(Main.DEBUG) System.out.println("save preferences");
			File prefFile = new File(PDB.decipherAppDir+File.separator+getPrefsFile());
			try(FileOutputStream fos = new FileOutputStream(prefFile);
					ObjectOutputStream oos = new ObjectOutputStream(fos)){
				oos.writeObject(_cachedPrefs);
				oos.close();
			}
			//local cache now up to date
			isDirty = false;
			if(Main.DEBUG) System.out.println("done.");
		}catch(java.io.IOException ioe){
			if(Main.DEBUG){
				System.out.println("Error saving preferences file:\n");
				System.out.println(ioe);
				System.out.println("--------");
				ioe.printStackTrace();
			}
		}
	}
	
	public static void setPreferenceItem(String key, Object value){
		HashMap prefs = getPreferencesInfo();
		prefs.put(key, value);
		isDirty = true;
	}
	public static void clearPreferenceItem(String key){
		HashMap prefs = getPreferencesInfo();
		prefs.remove(key);
		isDirty = true;
	}
	/**
	 * A key stored with a null value and a missing key both return dflt.
	 */
	public static Object getPreferenceItem(String key, Object dflt){
		HashMap prefs = getPreferencesInfo();
		Object retVal = prefs.get(key);
		if(retVal==null) return dflt;
		return retVal;
	}
	public static boolean getBooleanPreferenceItem(String key, boolean dflt){
		HashMap prefs = getPreferencesInfo();
		Object retVal = prefs.get(key);
		if(retVal==null) return dflt;
		// The value must have been stored as a Boolean. A value of another type for the same key
		// makes this cast throw ClassCastException.
		return ((Boolean)retVal).booleanValue();
	}
	public static int getIntPreferenceItem(String key, int dflt){
		HashMap prefs = getPreferencesInfo();
		Object retVal = prefs.get(key);
		if(retVal==null) return dflt;
		// Same rule as above, with an Integer expected.
		return ((Integer)retVal).intValue();
	}
	public static void setBooleanPreferenceItem(String key, boolean value){
		setPreferenceItem(key, Boolean.valueOf(value));
	}
	public static void setIntPreferenceItem(String key, int value){
		setPreferenceItem(key, Integer.valueOf(value));
	}
	
	
	/**
	 * getPreferenceItem returns the stored object itself. A caller that changes such a value in
	 * place calls this so the change is written on the next save.
	 */
	public static void setPreferencesDirty(){
		isDirty = true;
	}
}
