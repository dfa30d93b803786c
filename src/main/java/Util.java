/*
 * Acts as the shared static helper for a family of desktop products. The static block runs once
 * when the class loads: it switches on Kind.softwareKind to pick the version, update base URL,
 * installer extension and info name, then sets IS_MAC, builds License.USER_AGENT, patches the EXIF
 * reader and creates the two image caches. The rest falls into groups. SWT images are loaded and
 * cached by path, window bounds are restored from saved preferences, and file types are judged by
 * extension or by Tika content sniffing. Files, folders and URLs open through OS commands, dotted
 * version strings are compared, and GPS, date and thumbnail data come from EXIF in plain or
 * encrypted backup files. Byte and string helpers and background HTTPS reports round it out. The
 * getters that build version strings depend on the values the static block fills in.
 */
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegSegmentMetadataReader;
import com.drew.imaging.jpeg.JpegSegmentType;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifReader;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.exif.GpsDirectory;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.ImageFileNameProvider;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Util {
	private static boolean USES_CIPHER_UPDATE = false;
	/**
	 * Read once by the static block to pick versions and URLs, so changing it later does not alter
	 * the chosen version; canSkipBackups reads WILL_UPDATE_TO_5 again on every call.
	 */
	public static boolean WILL_UPDATE_TO_5 = true;
	public static boolean WILL_UPDATE_TO_7 = true;
	private static String PRODUCT_NAME_PREFIX_WIN;
	private static String PRODUCT_NAME_PREFIX_MAC;
	private static String PRODUCT_INSTALLER_EXTENSION_WIN;
	private static String TM_INFO;
	/**
	 * Set by the static block for the current product and read by getVersionString, getWelcomeURL,
	 * isAtLeastVersion, updateAvailable and initializeUpdater.
	 */
	public static String currentVersion;
	private static String updateBaseURL;

	// Per-product version and update settings
	static {
		// The prefix starts with the product code cast to a char, so a code of 84 would give
		// "T_windows" and "T_mac"; the legacy branches below overwrite these for two products.
		if (WILL_UPDATE_TO_5) {
			PRODUCT_NAME_PREFIX_WIN = (char)Registration.getProductCode() + "_windows";
			PRODUCT_NAME_PREFIX_MAC = (char)Registration.getProductCode() + "_mac";
		}
		// Every product kind needs a case here, because the default throws during class
		// initialization, which leaves Util unusable for the rest of the run. Later field
		// initializers in this class run after this block in text order, so fields declared
		// further down without an initializer keep the values set here.
		switch (Kind.softwareKind) {
			case TMATTACH:
			case TEXTMESSAGE:	
				// For these two kinds only the 7 flag assigns a version; the 5 flag decides just
				// the update URL and name prefixes.
				if (WILL_UPDATE_TO_7) {
					currentVersion = "17.5.2";
				}
				if (WILL_UPDATE_TO_5) {
					if (isLeopardOrSnow()) {
						updateBaseURL = "http://vendor.example/updates/leopards";
					} else {
						updateBaseURL = "http://vendor.example/updates";
					}
				} else {
					updateBaseURL = "http://vendor.example/dtmu";
					PRODUCT_NAME_PREFIX_WIN = "tm_windows";
					PRODUCT_NAME_PREFIX_MAC = "tm_mac";
				}
				PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
				TM_INFO = "tm_info";
				break;
			case VOICEMAIL:
				// The version comes from the highest enabled flag: the 7 flag first, then the 5
				// flag, else the oldest release string.
				if (WILL_UPDATE_TO_7) {
					currentVersion = "17.4.0";
				} else if (WILL_UPDATE_TO_5) {
					currentVersion = "5.2.3";
				} else {
					currentVersion = "4.3.0";
				}
				if (WILL_UPDATE_TO_5) {
					if (isLeopardOrSnow()) {
						updateBaseURL = "http://vendor.example/updates/leopards";
					} else {
						updateBaseURL = "http://vendor.example/updates";
					}
				} else {
					updateBaseURL = "http://vendor.example/dvmu";	
					PRODUCT_NAME_PREFIX_WIN = "vm_windows";
					PRODUCT_NAME_PREFIX_MAC = "vm_mac";
				}
				PRODUCT_INSTALLER_EXTENSION_WIN = ".exe";
				TM_INFO = "vm_info";
				break;
			case SCAVENGER:
				if (WILL_UPDATE_TO_7) {
					currentVersion = "17.4.1";
				} else {
					currentVersion = "5.0.27";
				}
				if (isLeopardOrSnow()) {
					updateBaseURL = "http://vendor.example/updates/leopards";
				} else {
					updateBaseURL = "http://vendor.example/updates";
				}
				PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
				TM_INFO = "bb_info";
				break;
			// TM_INFO is set to null explicitly for this product, while products further down
			// never assign it.
			case ADDRESSBOOK:
				currentVersion = "5.0.4";
				updateBaseURL = "http://vendor.example/updates";
				PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
				TM_INFO = null;
				break;
			case CLEANER:
				currentVersion = "8.0.1";
				if (isLeopardOrSnow()) {
					updateBaseURL = "http://vendor.example/updates/leopards";
				} else {
					updateBaseURL = "http://vendor.example/updates";
				}
				PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
				break;
			case REPAIR:
				currentVersion = "17.5.0";
				if (isLeopardOrSnow()) {
					updateBaseURL = "http://vendor.example/updates/leopards";
				} else {
					updateBaseURL = "http://vendor.example/updates";
				}
				PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
				break;
			case WHATSAPP:
				currentVersion = "17.3.1";
				if (isLeopardOrSnow()) {
					updateBaseURL = "http://vendor.example/updates/leopards";
				} else {
					updateBaseURL = "http://vendor.example/updates";
				}
				PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
				break;
			case BATTERY:
				currentVersion = "7.0.0";
				if (isLeopardOrSnow()) {
					updateBaseURL = "http://vendor.example/updates/leopards";
				} else {
					updateBaseURL = "http://vendor.example/updates";
				}
				PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
				break;
			case ACTIVITY:
				currentVersion = "14.0.0";
				if (isLeopardOrSnow()) {
					updateBaseURL = "http://vendor.example/updates/leopards";
				} else {
					updateBaseURL = "http://vendor.example/updates";
				}
				PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
				break;
			case REFRESH:
				currentVersion = "14.0.0";
				if (isLeopardOrSnow()) {
					updateBaseURL = "http://vendor.example/updates/leopards";
				} else {
					updateBaseURL = "http://vendor.example/updates";
				}
				PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
				break;
			case PLTOOL:
			case SCREEN:
				currentVersion = "16.5.1";
				if (isLeopardOrSnow()) {
					updateBaseURL = "http://vendor.example/updates/leopards";
				} else {
					updateBaseURL = "http://vendor.example/updates";
				}
				PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
				break;
			case ICLOUD:
				currentVersion = "11.0.0";
				if (isLeopardOrSnow()) {
					updateBaseURL = "http://vendor.example/updates/leopards";
				} else {
					updateBaseURL = "http://vendor.example/updates";
				}
				PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
				break;
			// These four kinds set only a version, so updateBaseURL,
			// PRODUCT_INSTALLER_EXTENSION_WIN and the name prefixes stay at their defaults for
			// them.
			case MESSENGER:
				currentVersion = "4.3.0";
				break;
			case INSTAGRAM:
				currentVersion = "3.0.1";
				break;
			case TWITTER:
				currentVersion = "2.0.7";
				break;
			case TIKTOK:
				currentVersion = "1.0.2";
				break;
			default:
				throw new RuntimeException("Need to fill in product version");
		}
		
		// A missing os.name property counts as not Mac; otherwise any name containing "Mac" or
		// "mac" sets IS_MAC.
		String os = System.getProperty("os.name");
		if (os == null) {
			IS_MAC = false;
		} else {
			IS_MAC = os.contains("Mac") || os.contains("mac");
		}

		// This must follow the switch, because getVersionString needs currentVersion; a result
		// looks like product name, version, OS name and OS version joined by spaces.
		License.USER_AGENT = getVersionString() + " "
				+ os + " " + System.getProperty("os.version");
		// Rewrites the metadata library's shared reader list, so it affects every later JPEG
		// metadata read in the process.
		updateExifReaderToLoadThumbData();
		filePathToImage = new HashMap<String,Image>();
		resourcePathToImage = new HashMap<String,Image>();
		// -1 marks that the last-run file has not been read yet; getLastRunMillis checks for a
		// negative value.
		lastRun = -1;
	}

	public static String getVersionString() {
		// Joins the product name and full version with one space.
		return getProductName() + " " + currentVersion;
	}

	public static String getMajorVersionString() {
		// Keeps only the text before the first dot, so "17.5.2" becomes "17". A version with no
		// dot, or with a dot at index 0, is kept whole.
		String majorVersion = currentVersion;
		int firstDot = majorVersion.indexOf('.');
		if (firstDot > 0) {
			majorVersion = new String(majorVersion.substring(0,firstDot));
		}
		return getProductName() + " " + majorVersion;
	}
	
	public static String getBackupTag() {
		// Picks the marker string that names backup folders for this product; kinds not listed
		// share the default marker.
		switch (Kind.softwareKind) {
			case TMATTACH:
			case SCAVENGER:
			case ADDRESSBOOK:
			case WHATSAPP:
				return "DecipherBB.Tag.SafeToErase";
			case TEXTMESSAGE:
				return "DecipherTM10.Mark.SafeToErase";
			case VOICEMAIL:
				return "DecipherVM10.Mark.SafeToErase";
			case PLTOOL:
			case SCREEN:
				return "Decipher.PV.SafeToErase";
			default:
				return "PleaseEraseMe.Decipher";
		}
	}
	
	public static String getProductName() {
		// Has the same coverage rule as the static switch: a kind with no case throws, and the
		// version strings, temp directory prefix and crash report subject all go through here.
		switch (Kind.softwareKind) {
		case TMATTACH:
			return "BETA: DTM Attachment Recovery";
		case TEXTMESSAGE:
			return Util.NAME_DTM;
		case VOICEMAIL:
			return Util.NAME_DVM;
		case SCAVENGER:
			return Util.NAME_DBB;
		case ADDRESSBOOK:
			return Util.NAME_DCB;
		case CLEANER:
			return "Decipher Phone Cleaner";
		case REPAIR:
			return Util.NAME_DBR;
		case WHATSAPP:
			return Util.NAME_DC;
		case BATTERY:
			return "Decipher Battery Status";
		case ACTIVITY:
			return Util.NAME_DAT;
		case REFRESH:
			return Util.NAME_DPR;
		case PLTOOL:
		case SCREEN:
			return Util.NAME_DST;
		case ICLOUD:
			return "Decipher iCloud Backup Downloader";
		case MESSENGER:
			return Util.NAME_DME;
		case INSTAGRAM:
			return Util.NAME_DIG;
		case TWITTER:
			return Util.NAME_DTE;
		case TIKTOK:
			return Util.NAME_DTT;
		default:
			throw new RuntimeException("Add product name");
		}
	}

	public static StringBuilder getWelcomeURLPrefix() {
		// The StringBuilder is returned unfinished so getWelcomeURL can append the query string.
		// Only the listed kinds have a page, and any other kind throws.
		StringBuilder sb = new StringBuilder("http://vendor.example/welcome/");
		switch (Kind.softwareKind) {
			case TEXTMESSAGE: sb.append("tm-welcome.html"); break;
			case VOICEMAIL: sb.append("vm-welcome.html"); break;
			case SCAVENGER:
			case PLTOOL: sb.append("bb-welcome.html"); break;
			case WHATSAPP: sb.append("wa-welcome.html"); break;
			default:
				throw new RuntimeException("Put in a welcome url");
		}
		return sb;
	}
	
	public static String getWelcomeURL(long numDevices) {
		// On a trial this yields prefix + "?trial=yes&devices=2&version=17.5.2" for two devices;
		// otherwise the license code follows "?lc=" as is, without URL encoding.
		StringBuilder retVal = getWelcomeURLPrefix();
		if (Registration.isPerDeviceTrial()) {
			retVal.append("?trial=yes");
		} else {
			retVal.append("?lc="+Registration.getLicenseCode());
		}
		retVal.append("&devices="+numDevices);
		retVal.append("&version="+currentVersion);
		return retVal.toString();
	}

	public static boolean isWelcomeURL(String url) {
		// A plain substring test on the host and path prefix; null is never a welcome URL.
		return url!=null && url.contains("vendor.example/welcome");
	}
	
	public static String getBackupLabel() {
		// Products in the first group show the backup's own date, and all others show the last
		// backup time.
		switch (Kind.softwareKind) {
			case TMATTACH:
			case SCAVENGER:
			case ADDRESSBOOK:
			case WHATSAPP:
				return "Backup Date: ";
			default:
				return "Last Backup: ";
		}
	}
	
	// non-iOS device types get an import label
	public static String getBackupLabel(String type) {
		// The checks are case-sensitive prefixes, and a null type is treated like an iOS device.
		if (type == null || type.startsWith("iPhone") || type.startsWith("iPad") || type.startsWith("iPod")) {
			return getBackupLabel();
		} else {
			return "Last Import: ";
		}
	}
	
	// icon path for the device type, registration and encryption state
	public static String getBackupIcon(String type, boolean isRegistered, boolean isEncrypted) {
		// Starts as the default icon kind, which is kept when type is null or matches no rule
		// below.
		String kind = "iphone";
		if (type != null) {
			// Model identifiers from iPhone11 to iPhone16, plus exactly "iPhone10,6", get the
			// notch icon. The prefix test ignores case, but the two exceptions just below use
			// exact equals. For example, "iPhone12,1" that is registered and encrypted gives
			// "device-icons/notch_active_enc.png", while "iPhone12,8" stays "iphone".
			if (StringUtils.startsWithIgnoreCase(type, "iPhone11,") || 
					StringUtils.startsWithIgnoreCase(type, "iPhone12,") ||
					StringUtils.startsWithIgnoreCase(type, "iPhone13,") ||
					StringUtils.startsWithIgnoreCase(type, "iPhone14,") ||
					StringUtils.startsWithIgnoreCase(type, "iPhone15,") ||
					StringUtils.startsWithIgnoreCase(type, "iPhone16,") ||
					type.equals("iPhone10,6")) {
				if (type.equals("iPhone12,8") || type.equals("iPhone14,6")) {
					kind = "iphone";
				} else {
					kind = "notch";
				}
			} else {
				if (StringUtils.startsWithIgnoreCase(type, "iPad")) {
					kind = "ipad";
				} else if (StringUtils.containsIgnoreCase(type, "mac")) {
					kind = "messages";
					isEncrypted = false;
				}
			}
		}
		String suffix = ".png";
		if (isEncrypted) {
			suffix = "_enc.png";
		}
		// The final path is device-icons/ + kind + "_" + active or plain + suffix, for example
		// "device-icons/ipad_plain.png".
		String active = isRegistered ? "active" : "plain";
		return "device-icons/"+kind+"_"+active+suffix;
	}
	
	// products listed here never skip making a backup
	public static boolean canSkipBackups() {
		// The listed kinds always return false; every other kind follows WILL_UPDATE_TO_5, read at
		// call time.
		switch (Kind.softwareKind) {
			case TMATTACH:
			case SCAVENGER:
			case ADDRESSBOOK:
			case CLEANER:
			case WHATSAPP:
				return false;
			default:
				return Util.WILL_UPDATE_TO_5;
		}
	}

	public static final String DOTDOT = "..";
	/** Product names. */
	public static final String NAME_DTM = "Decipher TextMessage";
	public static final String NAME_DVM = "Decipher VoiceMail";
	public static final String NAME_DBB = "Decipher Backup Browser";
	public static final String NAME_DST = "Decipher Screen Time";
	public static final String NAME_DCB = "Decipher Contact Browser";
	public static final String NAME_DPR = "Decipher Phone Refresh";
	public static final String NAME_DBR = "Decipher Backup Repair";
	public static final String NAME_DC = "Decipher Chat";
	public static final String NAME_DAT = "Decipher Activity Transfer";
	public static final String NAME_DME = "Decipher Messenger Export";
	public static final String NAME_DIG = "Decipher Insta Export";
	public static final String NAME_DTE = "Decipher Twit-DM Export";
	public static final String NAME_DTT = "Decipher TIK Export";
	
	/** Images loaded from files, keyed by file path. */
	private static HashMap<String,Image> filePathToImage;

	/** Images loaded from resources, keyed by resource path. */
	private static HashMap<String,Image> resourcePathToImage;
	
	/**
	 * Set by the static block and read by the URL, OS-version and open helpers below.
	 */
	public static boolean IS_MAC;
	/**
	 * Stays -1 until the last-run file is read successfully, and getLastRunMillis retries the file
	 * on every call while it is negative.
	 */
	private static long lastRun;

	public static boolean isCachedImage(Image image) {
		// Scans the values of both maps, so the cost grows with the number of cached images.
		return filePathToImage.containsValue(image) || resourcePathToImage.containsValue(image);
	}

	/** Loads and caches a resource image; for res/ paths the 150% and 200% variants are offered as well. */
	public static Image loadImage(Device parent, String imgPath) {
		// A cached image that someone disposed directly is dropped from the map and loaded again,
		// so callers never get a disposed image from here.
		Image cached = resourcePathToImage.get(imgPath);
		if (cached != null && cached.isDisposed()) {
			cached = null;
			resourcePathToImage.remove(imgPath);
		}
		// Only paths starting with "res/" get multi-zoom providers; every other path skips
		// straight to the single-stream load at the end.
		if (cached == null && imgPath.startsWith("res/")) {
			try {
				ImageDataProvider dataProvider = new ImageDataProvider() {
					// Strips the four-character "res/" prefix and looks for the same name under
					// the zoom folder, so "res/icon.png" at 200% becomes "res2_0x/icon.png". A
					// missing resource or a decode error returns null, which tells SWT there is no
					// image for that zoom.
					private ImageData getImageDataFor(String imgPath, String zoomFolder) {
						try {
							String nores = imgPath.substring(4);
							InputStream stream = Util.class.getResourceAsStream(zoomFolder + nores);
							if (stream == null) {
								return null;
							}
							return new ImageData(stream);
						} catch (Exception e) {
							return null;
						}
					}

					public ImageData getImageData(int zoom) {
						switch (zoom) {
							case 100:
								// The 100% image comes straight from the classpath. If this throws
								// while the Image is built, the catch below moves on to the
								// file-based provider.
								return new ImageData(Util.class.getResourceAsStream(imgPath));
							case 150:
								return getImageDataFor(imgPath, "res1_5x/");
							case 200:
								return getImageDataFor(imgPath, "res2_0x/");
							default:
								return null;
						}
					}
				};
				cached = new Image(parent, dataProvider);
				if (cached != null) {
					resourcePathToImage.put(imgPath, cached);
					return cached;
				}
			} catch (Exception e) {
				cached = null;
			}
			if (cached == null) {
				// fall back to loading the images from files
				try {
					// The file-based fallback uses the same zoom folder names, resolved as files
					// against the working directory.
					ImageFileNameProvider filenameProvider = new ImageFileNameProvider() {
						public String getImagePath(int zoom) {
							String nores = imgPath.substring(4);
							String result;
							switch (zoom) {
								case 100:
									// The 100% path is returned without an existence check, while
									// the 150% and 200% paths are returned only if the file
									// exists.
									return imgPath;
								case 150:
									result = "res1_5x/" + nores;
									break;
								case 200:
									result = "res2_0x/" + nores;
									break;
								default:
									return null;
							}
							if (new File(result).exists()) {
								return result;
							}
							return null;
						}
					};
					cached = new Image(parent, filenameProvider);
					if (cached != null) {
						if (Main.DEBUG) {
							System.out.println("Used filename provider");
						}
						resourcePathToImage.put(imgPath, cached);
						return cached;
					}
				} catch (Exception e) {
					cached = null;
				}
			}
		}
		// This is the last resort for non-res paths or when both providers failed. A missing
		// resource throws IllegalArgumentException instead of returning null, so a bad path
		// reaches the caller.
		if (cached == null) {
			InputStream stream = Util.class.getResourceAsStream(imgPath);
			if (stream == null) {
				throw new IllegalArgumentException(imgPath + " resource resulted in null stream");
			}
			cached = new Image(parent, stream);
			resourcePathToImage.put(imgPath, cached);
		}
		return cached;
	}

	public static void disposeImage(Image i, String imgPath) {
		// The key must be the same path used to load the image, or the map keeps a stale entry
		// that loadImage evicts only when it next sees it disposed.
		resourcePathToImage.remove(imgPath);
		i.dispose();
	}

	public static void disposeImageFromFile(Image i, String imgPath) {
		filePathToImage.remove(imgPath);
		i.dispose();
	}

	public static Image loadImageFromFile(Device parent, String imgPath) {
		// Mirrors loadImage for images on disk, using the separate filePathToImage map and the
		// same evict-if-disposed rule.
		Image cached = filePathToImage.get(imgPath);
		if (cached != null && cached.isDisposed()) {
			cached = null;
			filePathToImage.remove(imgPath);
		}
		if (cached == null) {
			cached = new Image(parent, imgPath);
			filePathToImage.put(imgPath, cached);
		}
		return cached;
	}

	public static boolean isValidImage(String path) {
		// Judges by extension only, ignoring case. A path with no dot, or one ending in a dot such
		// as "photo.", returns false. The odd extension "pluginPayloadAttachment" is accepted
		// alongside jpg, jpeg, png and gif.
		int dotIndex = path.lastIndexOf('.');
		if (dotIndex >= 0 && dotIndex != path.length() - 1) {
			String type = path.substring(dotIndex + 1);
			return type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg") || type.equalsIgnoreCase("png")
					|| type.equalsIgnoreCase("gif") || type.equalsIgnoreCase("pluginPayloadAttachment");
		}
		return false;
	}

	public static Image resizeImage(Image image, int width, int height, Display display) {
		// Stretches the whole source into the new size without keeping the aspect ratio. The
		// source is left intact, and the caller must dispose both images.
		Image scaled = new Image(display, width, height);
		GC gc = new GC(scaled);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, width, height);
		gc.dispose();
		return scaled;
	}

	public static String imgSrcUrl(String filePath) {
		if (IS_MAC) {
			return fileUrl(filePath);
		}
		return "file:///" + filePath;
	}

	public static String getResURL(String relPath) {
		// A missing resource makes getResource return null, and this line then throws
		// NullPointerException.
		return fileUrl(Util.class.getResource(relPath).getPath());
	}

	public static String getHTMLResURL(String relPath) {
		// Resolves relPath against the working directory; on Windows File.toURI percent-encodes
		// characters such as spaces.
		if (IS_MAC) {
			String cwd = System.getProperty("user.dir");
			return fileUrl(cwd + File.separator + relPath);
		}
		String cwd = System.getProperty("user.dir");
		File htmlFile = new File(cwd, relPath);
		return htmlFile.toURI().toString();
	}

	public static String fileUrl(String filePath) {
		try {
			if (!IS_MAC) {
				return "file://" + StringEscapeUtils.escapeHtml4(filePath);
			}
			URI uri = new URI("file", "//" + filePath, null);
			URL url = uri.toURL();
			return url.toString();
		} catch (Exception e) {
			return "file://" + StringEscapeUtils.escapeHtml4(filePath);
		}
	}

	public static String internalUrl(String filePath) {
		try {
			// toURL needs a URL handler for the display scheme; when none is registered it throws,
			// and the catch builds the string by hand with HTML escaping.
			URI uri = new URI("display", "//" + filePath, null);
			URL url = uri.toURL();
			return url.toString();
		} catch (Exception e) {
			return "display:///" + StringEscapeUtils.escapeHtml4(filePath);
		}
	}

	public static long getLastRunMillis() {
		// Reads the per-product last-run file once per process and then writes the current time,
		// so the value returned is the previous run's time in epoch milliseconds.
		if (lastRun < 0) {
			File updateFile = new File(PDB.decipherAppDir + File.separator + "lastrun" + Registration.getProductCode() + ".dat");
			Date now = new Date();
			// Read the previous run time, if any, and record this run
			try {
				if (updateFile.exists()) {
					// Any read or parse failure, including an empty file whose readLine is null,
					// jumps to the catch before the write below, so lastRun stays -1 and the next
					// call tries again.
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(updateFile)));
					String dateline = reader.readLine();
					reader.close();
					long millis = Long.parseLong(dateline);
					lastRun = millis;
				}
				// Written only after a successful read or when no file exists. On the first run
				// ever, this call returns -1 and a later call in the same process returns this
				// run's own time.
				PrintWriter pw = new PrintWriter(updateFile);
				pw.println(now.getTime());
				pw.close();
			} catch (Exception e) {
				// ignore problems here
			}
		}
		return lastRun;
	}
	
	/**
	 * Evaluated during class initialization after the static block in text order, so IS_MAC has
	 * already been set when isCatalinaOrHigher runs.
	 */
	public final static String WORD_FOR_ITUNES = isCatalinaOrHigher() ? "Finder" : "iTunes";
	/**
	 * Only the listed spellings match, so "photo.Jpg" is not an image; matches() anchors the whole
	 * path, and "altPath" counts as an image extension.
	 */
	private final static Pattern imagePattern = Pattern.compile(".*[.](?:jpg|jpeg|JPG|JPEG|gif|GIF|giff|GIFF|tif|TIF|tiff|TIFF|png|PNG|altPath)$");
	private final static Pattern heicPattern = Pattern.compile(".*[.](?:heic|HEIC)$");
	/**
	 * The inline (?i) makes these single-extension patterns ignore case.
	 */
	private final static Pattern webpPattern = Pattern.compile(".*[.](?:(?i)webp)$");
	private final static Pattern svgPattern = Pattern.compile(".*[.](?:(?i)svg)$");
	/**
	 * Also limited to the listed spellings, so "song.Mp3" is not audio.
	 */
	private final static Pattern audioPattern = Pattern.compile(".*[.](?:m4a|M4A|aac|AAC|AIFF|aiff|mp3|MP3|wav|WAF|3gp|3GP|amr|AMR|caf|CAF|opus)$");
	/**
	 * m4a and 3gp appear in both this pattern and the audio pattern, so such paths answer true to
	 * both isAudio and isVideo, and the caller's order of checks decides.
	 */
	private final static Pattern videoPattern = Pattern.compile(".*[.](?:mov|MOV|avi|AVI|qt|QT|wmv|WMV|mp4|MP4|m4p|M4P|m4v|M4V|m4a|M4A|mpg|MPG|mpeg|MPEG|m4v|M4V|3gp|3GP|3g2|3G2)$");
	private final static Pattern ktxPattern = Pattern.compile(".*[.](?:(?i)ktx)$");
	/**
	 * The first (?i) already applies to the rest of the group, so every database extension matches
	 * in any case.
	 */
	private final static Pattern dbPattern = Pattern.compile(".*[.](?:(?i)db|(?i)sqlite|(?i)sqlitedb|(?i)storedata)$");
	private final static Pattern pdfPattern = Pattern.compile(".*[.](?:(?i)pdf)$");
	private final static Pattern plistPattern = Pattern.compile(".*[.](?:(?i)plist)$");
	/**
	 * One shared instance is used by getMimeType for every detection.
	 */
	private final static Tika tika = new Tika();

	public static void addListenerToSaveLoc(Shell theWindow, String locationKey, String sizeKey) {
		// Every move or resize is written to preferences at once; pass the same keys to
		// calculateWindowLocation to restore the window.
		theWindow.addControlListener(new ControlAdapter() {
			public void controlMoved(ControlEvent e) {
				Preferences.setPreferenceItem(locationKey, theWindow.getLocation());
			}

			public void controlResized(ControlEvent e) {
				Preferences.setPreferenceItem(sizeKey, theWindow.getSize());
			}
		});
	}

	/** Centers the window, using the saved location and size when they are available. */
	public static Rectangle calculateWindowLocation(Shell optionalParent, Display optionalDisplay, int suggestedWidth,
			int suggestedHeight, String locationKey, String sizeKey) {
		// Takes the display from the parent when none is given. If both are null, the bounds check
		// below throws, the saved location is ignored, and the inner overload then throws.
		if (optionalDisplay == null && optionalParent != null) {
			optionalDisplay = optionalParent.getDisplay();
		}
		Point loc = null;
		int width = suggestedWidth;
		int height = suggestedHeight;
		try {
			if (locationKey != null) {
				Point locPt = (Point) Preferences.getPreferenceItem(locationKey, null);
				// A saved location is used only if that point lies inside the display bounds, so a
				// position saved on a screen that is gone falls back to centering.
				if (locPt != null && optionalDisplay.getBounds().contains(locPt)) {
					loc = locPt;
				}
			}
		} catch (Throwable t) {
			loc = null;
		}
		try {
			if (sizeKey != null) {
				// A stored value that is not a Point throws ClassCastException, and the catch
				// restores the suggested size; the saved size is still clamped by the inner
				// overload.
				Point sizePt = (Point) Preferences.getPreferenceItem(sizeKey, null);
				if (sizePt != null) {
					width = sizePt.x;
					height = sizePt.y;
				}
			}
		} catch (Throwable t) {
			width = suggestedWidth;
			height = suggestedHeight;
		}
		// Sizes and centers first, then replaces only x and y with the saved location, so a saved
		// position wins over centering.
		Rectangle fresh = calculateWindowLocation(optionalParent, optionalDisplay, width, height);
		if (loc != null) {
			fresh.x = loc.x;
			fresh.y = loc.y;
		}
		return fresh;
	}

	public static Rectangle calculateWindowLocation(Shell optionalParent, Display optionalDisplay, int width,
			int height) {
		Rectangle parentArea = null;
		if (optionalParent != null) {
			// With a parent, the parent's monitor client area is used, which leaves out task bars;
			// without one, the full bounds of the primary monitor are used.
			parentArea = optionalParent.getMonitor().getClientArea();
			if (Main.DEBUG) {
				System.out.println("parent client area: " + optionalParent.getMonitor().getClientArea());
			}
		} else if (optionalDisplay != null) {
			parentArea = optionalDisplay.getPrimaryMonitor().getBounds();
		}
		if (parentArea == null) {
			throw new RuntimeException("Cannot calculate window location with no monitor information.");
		}
		// Clamps the size to the area, so a 2500-pixel-wide request on a 1920-pixel area becomes
		// 1920 wide.
		if (width > parentArea.width) {
			width = parentArea.width;
		}
		if (height > parentArea.height) {
			height = parentArea.height;
		}
		Rectangle retVal = null;
		if (optionalParent != null) {
			Rectangle pl = optionalParent.getBounds();
			// Centers on the parent's own bounds. A 1000x800 parent at 100,100 and a 400x300
			// window give x = 100 + 500 - 200 = 400 and y = 100 + 400 - 150 = 350.
			retVal = new Rectangle(pl.x + pl.width / 2 - width / 2, pl.y + pl.height / 2 - height / 2, width, height);
		} else {
			// Centers on the monitor area: 0,0,1920x1080 with 800x600 gives x = 960 - 400 = 560
			// and y = 540 - 300 = 240.
			retVal = new Rectangle(parentArea.x + parentArea.width / 2 - width / 2,
					parentArea.y + parentArea.height / 2 - height / 2, width, height);
		}
		if (Main.DEBUG) {
			System.out.println("calculateWindowLocation retval is: " + retVal);
		}
		return retVal;
	}

	private static boolean needsQuoting(String s) {
		int len = s.length();
		// An empty string must be quoted, or it would vanish as an argument on the command line.
		if (len == 0) {
			return true;
		}
		for (int i = 0; i < len; i++) {
			switch (s.charAt(i)) {
				case '\t':
				case ' ':
				case '"':
				case '\\':
					return true;
				default:
					break;
			}
		}
		return false;
	}

	private static String winQuote(String s) {
		// Follows the Windows command-line quoting rules. Backslashes before a quote are doubled
		// and the quote is escaped, so a"b becomes "a\"b". Trailing backslashes are doubled so
		// they don't escape the closing quote, so C:\dir\ becomes "C:\dir\\".
		if (!needsQuoting(s)) {
			return s;
		}
		s = s.replaceAll("([\\\\]*)\"", "$1$1\\\\\"");
		s = s.replaceAll("([\\\\]*)\\z", "$1$1");
		return "\"" + s + "\"";
	}

	public static void revealFile(String path) {
		revealFile(new File(path));
	}

	public static void revealFile(File f) {
		try {
			// A missing file is skipped silently; other failures come back as RuntimeException. A
			// compat implementation is chosen on every call.
			if (!f.exists()) {
				return;
			}
			JCFactory.create().revealFile(f);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void quickDeleteFile(File f) {
		// Null or missing files are ignored; how deletion happens depends on the JavaCompat
		// chosen, and Java7Compat only schedules it for JVM exit.
		if (f != null && f.exists()) {
			JCFactory.create().quickDeleteFile(f);
		}
	}

	public static boolean isImage(String pathI) {
		// Each isX test returns false for null and otherwise matches the whole path against its
		// extension pattern above.
		if (pathI == null) return false;
		return imagePattern.matcher(pathI).matches();
	}

	public static boolean isHEIC(String pathI) {
		if (pathI == null) return false;
		return heicPattern.matcher(pathI).matches();
	}

	public static boolean isWEBP(String pathI) {
		if (pathI == null) return false;
		return webpPattern.matcher(pathI).matches();
	}

	public static boolean isSVG(String pathI) {
		if (pathI == null) return false;
		return svgPattern.matcher(pathI).matches();
	}

	public static boolean isAudio(String pathI) {
		if (pathI == null) return false;
		return audioPattern.matcher(pathI).matches();
	}
	
	public static boolean isVideo(String pathI) {
        if (pathI == null) return false;
        return videoPattern.matcher(pathI).matches();
    }

	public static boolean isKTX(String pathI) {
		if (pathI == null) return false;
		return ktxPattern.matcher(pathI).matches();
	}
    
    public static boolean isSqlite(String pathI) {
    	System.out.println(pathI);
        if (pathI == null) return false;
        return dbPattern.matcher(pathI).matches();
    }

    public static boolean isPDF(String pathI) {
        if (pathI == null) return false;
        return pdfPattern.matcher(pathI).matches();
    }

    public static boolean isPlist(String pathI) {
        if (pathI == null) return false;
        return plistPattern.matcher(pathI).matches();
    }

	public static String getMimeType(String srcPath) {
		return getMimeType(new File(srcPath));
	}

	public static String getMimeType(File srcFile) {
		try {
			// Tika sniffs the file contents rather than the extension. Any failure, such as a
			// missing file, returns null.
			InputStream fis = FileUtils.openInputStream(srcFile);
			TikaInputStream tis = TikaInputStream.get(fis);
			// determine mimetype
			String mimeType = tika.detect(tis);
			IOUtils.closeQuietly(tis);
			IOUtils.closeQuietly(fis);
			return mimeType;
		} catch (Throwable t) {
			if (Main.DEBUG) {
				t.printStackTrace();
			}
			return null;
		}
	}

	public static String getExtensionForMimeType(String mimeTypeString) {
		try {
		    // The MIME repository lookup gives the type's preferred extension with its leading
		    // dot, such as ".jpg" for "image/jpeg"; a name Tika rejects gives null.
		    MimeType mimeType = TikaConfig.getDefaultConfig().getMimeRepository().forName(mimeTypeString);
			return mimeType.getExtension();
		} catch (MimeTypeException e) {
			return null;
		}
	}

	public static boolean isXMLPropertyList(File f) {
		try {
			// Reads up to eight bytes and checks for the "<?xml" text prefix, so binary property
			// lists and files with a byte-order mark return false. Bytes not filled by a short
			// file stay zero, which also gives false.
			FileInputStream fis = new FileInputStream(f);
			byte[] magic = new byte[8];
			fis.read(magic);
			String magic_string = new String(magic);
			fis.close();
			return magic_string.startsWith("<?xml");
		} catch (Exception e) {
			return false;
		}
	}

	/** Opens the file with an application chosen by the system.
	 * @param path String giving the name of the file
	 */
	public static int openFile(String path) {
		try {
			// Return codes: 0 when a normal open succeeded, -1 when only the Mac text-editor
			// fallback worked, and 1 when that also failed; any exception is rethrown as
			// RuntimeException.
			String pathI = path.toLowerCase(Locale.US);

			String os = System.getProperty("os.name");
			if (os.contains("Mac") || os.contains("mac")) {
				// On Mac, .m4a files and database files first try a specific application. If that
				// process exits non-zero, control falls through to the generic open.
				if (pathI.endsWith(".m4a")) {
					String[] argz = {"open", "-a", "/Applications/QuickTime Player.app", path};
					Process p = Runtime.getRuntime().exec(argz);
					if ( p.waitFor() == 0 )
						return 0;
				}
				if (pathI.endsWith(".sqlite") || pathI.endsWith(".db") || pathI.endsWith(".sqlitedb")) {
					String[] argz = {"open","-a","/Applications/SQLite Database Browser 2.0 b1.app", path};
					Process p = Runtime.getRuntime().exec(argz);
					if ( p.waitFor() == 0 )
						return 0;
				}
				// An IOException from the generic open is rethrown with the path in the message,
				// so the text-editor fallback runs only when open exits non-zero.
				try {
					String[] argz = {"open", path};
					Process p = Runtime.getRuntime().exec(argz);
					int retVal = p.waitFor();
					if (retVal == 0)
						return 0;
				} catch (IOException e) {
					throw new RuntimeException("toOpen: "+path,e);
				}
				String[] argz2StupidCompiler = {"open","-e", path};
				Process p = Runtime.getRuntime().exec(argz2StupidCompiler);
				int retVal = p.waitFor();

				if (retVal == 0) {
					return -1;
				} else
					return 1;
			} else {
				// On Windows the launched process is not waited on, so 0 only means it was
				// started. An .exe runs directly, images go to the default handler, and other
				// files try the Open With dialog first.
				if (path.endsWith(".exe")) {
					String[] argz = { path };
					Runtime.getRuntime().exec( argz );
					return 0;
				} else {
					// Not executable... try various ways to open with some program
					if (isImage(pathI)) {
						// Images open with the default handler
						Runtime.getRuntime().exec(new String[]{ "rundll32", "url.dll,FileProtocolHandler", path });
						return 0;
					} else {
						try {
							// Show the Open With dialog first
							Runtime.getRuntime().exec(new String[]{ "rundll32", "shell32.dll,OpenAs_RunDLL", path });
							return 0;
						} catch(IOException CreateProcess740Error) {
							// fall back to the default handler
							Runtime.getRuntime().exec(new String[]{ "rundll32", "url.dll,FileProtocolHandler", path });
							return 0;
						}
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isVenturaOrHigher() {
		// Compares os.version with 13.0 on Mac only; "13.4.1" compares 13 to 13 and then 4 to 0,
		// so the result is true.
		if (IS_MAC) {
			String osVersion = System.getProperty("os.version");
			if (osVersion == null) {
				return false;
			}
			return Util.compareVersionStrings(osVersion, "13.0") >= 0;
		} else {
			return false;
		}
	}

	public static boolean isCatalinaOrHigher() {
		// On Mac, "10.14.6" against "10.15.0" stops at 14 < 15, so the result is false.
		if (IS_MAC) {
			String osVersion = System.getProperty("os.version");
			return Util.compareVersionStrings(osVersion, "10.15.0") >= 0;
		} else {
			return false;
		}
	}

	public static boolean atLeastWindows10() {
		// Only the shared leading components are compared, so os.version "6.1" gives false and
		// "10.0" gives true.
		if (IS_MAC) {
			return false;
		} else {
			String osVersion = System.getProperty("os.version");
			if (osVersion == null) {
				return false;
			}
			return Util.compareVersionStrings(osVersion, "10") >= 0;
		}
	}
	
	public static boolean isLeopardOrSnow() {
		// True only on Mac with an OS version below 10.7.0; a missing os.version gives false.
		if (IS_MAC) {
			String osVersion = System.getProperty("os.version");
			if (osVersion == null) {
				return false;
			}
			return Util.compareVersionStrings(osVersion, "10.7.0") < 0;
		} else {
			return false;
		}
	}

	public static boolean isAtLeastVersion(String verNum) {
		// True when the running product version equals or is newer than verNum.
		int comp = Util.compareVersionStrings(currentVersion, verNum);
		return comp >= 0;
	}

	/** returns 1 if v1 is greater than v2, -1 if v1 is less than v2, 0 if equal.*/
	public static int compareVersionStrings(String v1, String v2) {
		// Only the components both strings have are compared, so "17.5" and "17.5.2" count as
		// equal. A non-numeric part counts as 0, so "17.5b" sorts below "17.1". A null argument
		// throws from StringTokenizer.
		int[] oldVersions = getVersionNumbers(v1);
		int[] newVersions = getVersionNumbers(v2);
		for (int i=0; i<oldVersions.length && i<newVersions.length; i++) { 
			if (oldVersions[i] < newVersions[i]) {
				return -1;
			} else if (oldVersions[i] > newVersions[i]) {
				return 1;
			}
		}
		return 0;
	}

	/** Splits a dotted version string into numbers; parts that aren't numbers become 0. */
	private static int[] getVersionNumbers(String verString) {
		// StringTokenizer skips empty tokens, so "1..2" gives [1, 2] instead of [1, 0, 2].
		StringTokenizer strtok = new StringTokenizer(verString, ".");
		int count = strtok.countTokens();
		int[] retVal = new int[count];
		for (int i=0; i<count && strtok.hasMoreTokens(); i++) {
			String num = strtok.nextToken();
			try {
				retVal[i] = Integer.parseInt(num);
			} catch (NumberFormatException nfe) {
				retVal[i] = 0;
			}
		}
		return retVal;
	}

	private static String updateAvailable(Shell toErrorInto) {
		// Returns the server's version only when it is strictly newer than currentVersion; no
		// answer, an equal version or an older one all give null.
		String newVersion = Registration.getLatestVersionNumber(toErrorInto);
		System.out.println("New version is: " + newVersion);
		if (newVersion == null) {
			return null;
		}
		int comp = compareVersionStrings(currentVersion, newVersion);
		if (comp < 0) {
			return newVersion;
		}
		return null;
	}

	public static void openURLInIE(String fullyFormedURL) {
		try {
			// cmd treats & as a command separator, so it is escaped as ^&. exec(String) splits the
			// whole command on whitespace, so the URL must contain none.
			fullyFormedURL = fullyFormedURL.replace("&", "^&");
			Runtime.getRuntime().exec("cmd /c start iexplore " + fullyFormedURL );
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void openURLInBrowser(String fullyFormedURL) {
		if (Main.DEBUG) {
			System.out.println("openURLInBrowser: "+fullyFormedURL);
		}
		try {
			if (IS_MAC) {
				Runtime.getRuntime().exec(new String[]{ "open", fullyFormedURL });
			} else {
				if (Main.DEBUG) {
					System.out.println("opening "+fullyFormedURL);
				}
				try {
					// On Windows the URL goes to the default handler through rundll32;
					// Desktop.browse is used only when starting that process throws.
					Runtime.getRuntime().exec(new String[]{ "rundll32", "url.dll,FileProtocolHandler", fullyFormedURL });
				} catch (Exception e) {
					if (fullyFormedURL.startsWith("file:///")) {
						String path = fullyFormedURL.replace("file:///", "");
						path = URLDecoder.decode(path, "UTF-8");
						URI uriFromPath = Paths.get(path).toUri();
						Desktop.getDesktop().browse(uriFromPath);
					} else {
						Desktop.getDesktop().browse(URI.create(fullyFormedURL));
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void openURLInBrowser(String fullyFormedURLMAC, String fullyFormedURLWIN) {
		// Picks which of the two URLs to open from IS_MAC and delegates the work to the
		// one-argument overload.
		try {
			if (IS_MAC) {
				openURLInBrowser(fullyFormedURLMAC);
			} else {
				openURLInBrowser(fullyFormedURLWIN);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static void openFolderInFinderExplorer(File dirPath) {
		openFolderInFinderExplorer(dirPath.getAbsolutePath());
	}


	public static void openFolderInFinderExplorer(String dirPath) {
		try {
			// Starts the file manager without waiting; only a failure to start the process is
			// reported, as RuntimeException.
			if (IS_MAC) {
				Runtime.getRuntime().exec(new String[]{ "open", dirPath });
			} else {
				Runtime.getRuntime().exec(new String[]{ "rundll32", "url.dll,FileProtocolHandler", dirPath });
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String formatAsSize(long size) {
		// Uses ONE_K (1000) for the byte and KB thresholds. 1500 gives "1.50 KB", and 2,500,000 is
		// divided by 1024 * 1024 to give "2.38 MB". String.format uses the default locale, so the
		// decimal separator may be a comma.
		if (size < ONE_K) {
			return size + " B";
		} else if (size < ONE_K * ONE_K) {
			double kb = (size) / (1000.0);
			return String.format("%1$.2f KB", kb);
		} else {
			double mb = (size) / (1024.0 * 1024.0);
			return String.format("%1$.2f MB", mb);
		}
	}
	/**
	 * A compile-time constant, so its use above, before this declaration, is inlined and the order
	 * does not matter.
	 */
	private static final long ONE_K = 1000;

	/**
	 * Phone numbers are compared on their last seven characters.
	 */
	private static final int PHONE_SUFFIX_MATCH_LENGTH = 7;

	public static String getShortPhone(String phone) {
		// Values of seven characters or fewer, email-style handles with "@", and values with "|"
		// after the first character come back unchanged; otherwise "+15551234567" gives "1234567".
		if (phone == null ||
				phone.length() <= PHONE_SUFFIX_MATCH_LENGTH ||
				phone.indexOf("@") >= 0 ||
				phone.indexOf("|") > 0) {
			return phone;
		}
		return phone.substring(phone.length()-PHONE_SUFFIX_MATCH_LENGTH,phone.length());
	}
	
	private static Pattern csvChars = null;
	private static Pattern csvQuoter = null;

	public static String escapeCSV(String original) {
		// Both patterns are compiled on the first call and reused after that.
		if (csvChars == null) {
			csvChars = Pattern.compile("[,\"\r\n]");
			csvQuoter = Pattern.compile("\"");
		}
		Matcher m = csvChars.matcher(original);
		// A field with a comma, quote, CR or LF is wrapped in quotes with inner quotes doubled, so
		// He said "hi", ok becomes "He said ""hi"", ok"; other fields pass through, and null
		// throws.
		if (m.find()) {
			Matcher qm = csvQuoter.matcher(original);
			return "\"" + qm.replaceAll("\"\"") + "\"";
		}
		return original;
	}

	public static Image getDefaultImage(Display display) {
		// The icon file name comes from the localized strings bundle, and the image is cached by
		// loadImage, so release it with disposeImage rather than dispose.
		ResourceBundle res = Resources.getLocalizedStringsBundle();
		return loadImage(display, "res/" + res.getString("CONTACT_DEFAULT_ICON"));
	}

	public static Image getGroupImage(Display display) {
		Resources.getLocalizedStringsBundle();
		return loadImage(display, "res/group.png");
	}

	/**
	 * Side of the contact thumbnail at 100% zoom; frameImage derives its scale from the image
	 * width divided by this.
	 */
	private static final int THUMB_DIM = 60;

	/** Rounds the thumb with a white mask and places it on a slightly larger canvas. Disposes img. */
	private static Image frameImage(Image img) {
		// Paints white arcs over the image's edges to round its shape, then copies it onto a
		// larger canvas. The input image is disposed, and the caller owns the returned one.
		GC gc = new GC(img);
		Rectangle bounds = img.getBounds();
		Device display = img.getDevice();
		gc.setAntialias(SWT.ON);
		gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		Path path = new Path(display);
		int arcSize = bounds.width;
		path.addArc(0, 0, arcSize, arcSize, 90, 180);
		path.addArc(0 - arcSize, bounds.y, arcSize, arcSize, 270, 180);
		path.addArc(0, 0, arcSize, arcSize, 90, -180);
		path.addArc(arcSize * 2, bounds.y, arcSize, arcSize, 270, -180);
		gc.fillPath(path);
		path.dispose();
		gc.dispose();
		// A 120-pixel thumb gives MULTIPLIER 2, so the canvas is 126x132 and the image is drawn at
		// y = 6; a width below 60 gives 0 and an empty size.
		int MULTIPLIER = bounds.width / THUMB_DIM;
		int newWidth = 63 * MULTIPLIER;
		int newHeight = 66 * MULTIPLIER;
		Image retVal = new Image(display, newWidth, newHeight);
		gc = new GC(retVal);
		gc.setAntialias(SWT.ON);
		gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.drawImage(img, 0, 3 * MULTIPLIER);
		img.dispose();
		gc.dispose();
		return retVal;
	}

	public static Image makeContactThumb(InputStream binStream, Display display) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Thumbnailator fits the picture within 120x120 keeping its aspect ratio, applies the
			// EXIF orientation and writes at full quality; an IOException gives null.
			Thumbnails.of(binStream).size(120, 120).outputQuality(1.0f).useExifOrientation(true)
					.toOutputStream(bos);
			return makeContactThumbOLD(bos.toByteArray(), display);
		} catch (IOException ios) {
			return null;
		}
	}

	public static Image makeContactThumbOLD(byte[] img, Display display) {
		if (img == null) {
			return null;
		}
		try {
			// Decodes the bytes once; a format SWT cannot read throws SWTException, which gives
			// null.
			Image originalThumb = new Image(display, new ByteArrayInputStream(img));
			ImageDataProvider thumbZoomProvider = new ImageDataProvider() {
				// Builds 60-pixel framed thumbs for 100% zoom and 120-pixel ones for 200%, each
				// resized from the decoded image; other zooms return null.
				public ImageData getImageData(int zoom) {
					switch (zoom) {
						case 100: {
							Image thumb = Util.resizeImage(originalThumb, THUMB_DIM, THUMB_DIM, display);
							thumb = Util.frameImage(thumb);
							ImageData retVal = thumb.getImageData();
							thumb.dispose();
							return retVal;
						}
						case 200:
							try {
								Image thumb = Util.resizeImage(originalThumb, THUMB_DIM * 2, THUMB_DIM * 2, display);
								thumb = Util.frameImage(thumb);
								ImageData retVal = thumb.getImageData();
								thumb.dispose();
								return retVal;
							} catch (Exception e) {
								e.printStackTrace();
								return null;
							}
						default:
							return null;
					}
				}
			};
			Image retVal = new Image(display, thumbZoomProvider);
			originalThumb.dispose();
			return retVal;
		} catch (SWTException swte) {
			return null;
		}
	}

	public static String getUniqueFilename(String absPath) {
		if (Main.DEBUG) {
			System.out.println("absPath is: " + absPath);
		}
		if (absPath == null) {
			return null;
		}
		// Splits the path into folder, base name and extension and returns the folder plus the
		// free name, so an existing "/tmp/a.txt" gives "/tmp/a-1.txt".
		String folder = FilenameUtils.getFullPath(absPath);
		String newName = getUniqueFilename(FilenameUtils.getBaseName(absPath), FilenameUtils.getExtension(absPath),
				folder);
		return folder + newName;
	}

	/** Returns a file name in directory that doesn't exist yet, adding -1, -2, ... as needed. */
	public static String getUniqueFilename(String name, String extensionNoDot, String directory) {
		// Tries the plain name first and then name-1, name-2 and so on; with a.txt and a-1.txt
		// present the result is a-2.txt. Nothing is created, so another writer can still take the
		// name before the caller does.
		int uniqCount = 1;
		File f = new File(directory, name + FilenameUtils.EXTENSION_SEPARATOR_STR + extensionNoDot);
		while (f.exists()) {
			f = new File(directory, name + "-" + uniqCount + FilenameUtils.EXTENSION_SEPARATOR_STR + extensionNoDot);
			uniqCount++;
		}
		return f.getName();
	}

	public static String byteCountToDisplaySize(long size) {
		// Uses binary units with three decimals, so 1536 gives "1.500 KB" and anything under 1024
		// gives "N bytes". 1024 * 1024 * 1024 still fits in an int, so the divisor does not
		// overflow.
		double div = size / (double)(1024 * 1024 * 1024);
		if(div >= 1) {
			return String.format("%.3f GB", div);
		} else {
			div = size / (double) (1024 * 1024);
			if (div >= 1) {
				return String.format("%.3f MB", div);
			} else {
				div = size / (double) (1024);
				if (div >= 1) {
					return String.format("%.3f KB", div);
				} else {
					return Long.toString(size) + " bytes";
				}
			}
		}
	}

	public static String byteCountToShortDisplaySize(long size) {
		// Same binary thresholds as byteCountToDisplaySize, but with one decimal, so 1536 gives
		// "1.5 KB".
		double div = size / (double)(1024 * 1024 * 1024);
		if (div >= 1) {
			return String.format("%.1f GB", div);
		} else {
			div = size / (double)(1024 * 1024);
			if (div >= 1) {
				return String.format("%.1f MB", div);
			} else {
				div = size / (double)(1024);
				if (div >= 1) {
					return String.format("%.1f KB", div);
				} else {
					return Long.toString(size) + " bytes";
				}
			}
		}
	}

	public static String getGPSURL(double[] gps) {
		if (gps==null) return null;
		// Expects [latitude, longitude] in decimal degrees, as getGPS returns, and builds a map
		// search link; null gives null.
		return "https://maps.google.com/maps?q="+gps[0]+","+gps[1];
	}

	public static final boolean GPS_EXPLORE_DEBUG = false;

	public static double[] getGPS(File realFile, MBDB.Record photo, Keybag keybag) {
		double[] retVal = null;
		try {
			// Opens the record's file through the backup decryption reader. Any failure returns
			// null, because retVal is still null then.
			InputStream is = EncryptionReader.openEncryptedFileForRead(realFile, photo, keybag);
			retVal = getGPS(is);
			is.close();
			return retVal;
		} catch (Exception e) {
			return retVal;
		}
	}

	public static double[] getGPS(File f) {
		double[] retVal = null;
		try {
			// Reads EXIF from a plain file; any failure is swallowed and gives null.
			InputStream is = new FileInputStream(f);
			retVal = getGPS(is);
			is.close();
		} catch (Exception e) {
			// ignore
		}
		return retVal;
	}

	public static double[] getGPS(InputStream is) {
		try {
			// Any parse failure, including an unrecognized format, gives null.
			Metadata metadata = getExifMetadata(is);
			return getGPS(metadata);
		} catch (Exception e) {
			return null;
		}
	}

	public static double[] getGPS(Metadata metadata) {
		try {
			if (metadata == null) {
				return null;
			}
			GpsDirectory directory = metadata.getFirstDirectoryOfType(GpsDirectory.class);
			if (directory == null) {
				return null;
			}

			// Latitude and longitude must each be three rationals (degrees, minutes, seconds) with
			// their reference letters, or no position is returned.
			Rational[] lat = directory.getRationalArray(GpsDirectory.TAG_LATITUDE);
			Rational[] lon = directory.getRationalArray(GpsDirectory.TAG_LONGITUDE);
			String latR = directory.getString(GpsDirectory.TAG_LATITUDE_REF);
			String lonR = directory.getString(GpsDirectory.TAG_LONGITUDE_REF);

			if (lat == null || lat.length != 3 ||
					lon == null || lon.length != 3 ||
					latR == null || lonR == null) {
				return null;
			}

			// Degrees + minutes/60 + seconds/3600, so 37, 46 and 30 give 37 + 0.76667 + 0.00833 =
			// 37.775.
			double lats = lat[0].doubleValue() + lat[1].doubleValue()/60.0 + lat[2].doubleValue()/3600.0;
			double lons = lon[0].doubleValue() + lon[1].doubleValue()/60.0 + lon[2].doubleValue()/3600.0;

			// South latitudes and west longitudes become negative, so 37.775 N and 122.4 W give
			// [37.775, -122.4].
			if (latR.equalsIgnoreCase("S")) {
				lats *= -1;
			}
			if (lonR.equalsIgnoreCase("W")) {
				lons *= -1;
			}

			return new double[] {lats, lons};
		} catch (Exception e) {
			if (Main.DEBUG) {
				e.printStackTrace();
			}
			return null;
		}
	}

	public static Date getExifDate(File f) {
		Date retVal = null;
		try {
			// Reads EXIF from a plain file and closes it; any failure gives null.
			InputStream is = new FileInputStream(f);
			retVal = getExifDate(is);
			is.close();
		} catch (Exception e) {
			// ignore
		}
		return retVal;
	}

	public static Date getExifDate(InputStream is) {
		try {
			Metadata metadata = getExifMetadata(is);
			// Parse failures print a stack trace and give null.
			return Util.getExifDate(metadata);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Date getExifDate(Metadata metadata) {
		try {
			if (metadata == null) {
				return null;
			}
			Iterable<Directory> directories = metadata.getDirectories();
			// Returns the original-capture date from the first directory in the library's order
			// that has one.
			for (Directory directory: directories) {
				Date date = directory.getDate(ExifDirectoryBase.TAG_DATETIME_ORIGINAL);
				if (date != null) {
					return date;
				}
			}
			return null;
		} catch (Throwable t) {
			return null;
		}
	}

	public static Metadata getExifMetadata(File realFile, MBDB.Record record, Keybag keybag) {
		Metadata retVal = null;
		try {
			// Like the GPS variant, but it also catches OutOfMemoryError, so a huge or damaged
			// file gives null instead of ending the thread.
			InputStream is = EncryptionReader.openEncryptedFileForRead(realFile, record, keybag);
			retVal = getExifMetadata(is);
			is.close();
			return retVal;
		} catch (Exception e) {
			return retVal;
		} catch (OutOfMemoryError messyFile) {
			return retVal;
		}
	}
	
	public static Metadata getExifMetadata(InputStream is) throws ImageProcessingException, IOException {
		// The library detects the file format from the stream; an unknown format throws
		// ImageProcessingException.
		return ImageMetadataReader.readMetadata(is);
	}

	/**
	 * EXIF tag numbers are 16-bit, and this value lies above 0xFFFF, so the extra key can never be
	 * a tag read from a file.
	 */
	private static int TAG_THUMBNAIL_DATA = 0x10000;

	// Replaces the EXIF reader so the embedded thumbnail bytes are kept under TAG_THUMBNAIL_DATA
	private static void updateExifReaderToLoadThumbData() {
		// Only these two products get the patched reader, so getEXIFThumbnail returns bytes only
		// for them.
		switch (Kind.softwareKind) {
			case TEXTMESSAGE:
			case SCAVENGER:
				// Edits the library's shared reader list in place. The replacement is an anonymous
				// subclass, so its class is no longer ExifReader.class, and a second run would
				// find nothing to replace.
				List<JpegSegmentMetadataReader> allReaders = (List<JpegSegmentMetadataReader>) JpegMetadataReader.ALL_READERS;
				int cnt = allReaders.size();
				for (int n=0; n<cnt; n++) {
					if (allReaders.get(n).getClass() == ExifReader.class) {
						allReaders.set(n, new ExifReader() {
							@Override
							public void readJpegSegments(Iterable<byte[]> segments, Metadata metadata, JpegSegmentType segmentType) {
								// The normal parse must run first so the thumbnail directory and
								// its offset and length tags exist.
								super.readJpegSegments(segments, metadata, segmentType);
								for(byte[] segmentBytes : segments) {
									if (startsWithJpegExifPreamble(segmentBytes)) {
										try {
											ExifThumbnailDirectory tnDirectory = metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
											if (tnDirectory != null && tnDirectory.containsTag(ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET)) {
												int offset = tnDirectory.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET);
												int length = tnDirectory.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH);
												byte[] tnData = new byte[length];
												// The thumbnail offset counts from the TIFF header,
												// which begins after the segment's Exif preamble, so
												// the copy starts at preamble length + offset. An
												// offset of 1000 and length 5000 copy 5000 bytes
												// from just past the preamble plus 1000.
												System.arraycopy(segmentBytes, ExifReader.JPEG_SEGMENT_PREAMBLE.length()+offset, tnData, 0, length);
												tnDirectory.setObject(TAG_THUMBNAIL_DATA, tnData);
											}
										} catch (MetadataException e) {
											e.printStackTrace();
										}
									}
								}
							}
						});
						// Only the first matching reader is replaced.
						break;						
					}
				}
			default:				
		}
	}

	public static byte[] getEXIFThumbnail(InputStream is) {
		try {
			Metadata metadata = getExifMetadata(is);
			if (metadata == null) {
				return null;
			}
			return getEXIFThumbnail(metadata);
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] getEXIFThumbnail(Metadata metadata) {
		// Returns the raw thumbnail bytes saved by the patched reader; without that patch the
		// custom tag is absent and the result is null.
		if (metadata == null) {
			return null;
		}
		ExifThumbnailDirectory directory = metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
		if (directory == null) {
			return null;
		}
		System.out.println(directory);
		return (byte[]) directory.getObject(TAG_THUMBNAIL_DATA);
	}

	public static byte[] getEXIFThumbnail(File realFile, MBDB.Record photo, Keybag keybag) {
		byte[] retVal = null;
		try {
			// Opens the file through the backup decryption reader; any failure gives null.
			InputStream is = EncryptionReader.openEncryptedFileForRead(realFile, photo, keybag);
			retVal = getEXIFThumbnail(is);
			is.close();
			return retVal;
		} catch (Exception e) {
			return retVal;
		}
	}

	public static File findRecordInBackup(File backupFolder, MBDB.Record r) {
		return findRecordInBackup(backupFolder, r, true);
	}
	public static File findRecordInBackup(File backupFolder, MBDB.Record r, boolean searchOld) {
		// Checks in order: the record's backup location in the folder, then under Snapshot, then,
		// for ManifestDB records when searchOld is set, the file ID in the folder and under
		// Snapshot. It returns null if none exists.
		if (r == null) return null;
		File retVal = new File(backupFolder, r.backupLocation());
		if (retVal.exists()) {
			return retVal;
		}

		retVal = new File(backupFolder, "Snapshot"+File.separator+r.backupLocation());
		if (retVal.exists()) {
			return retVal;
		}
		if (searchOld && r instanceof ManifestDB.Record) {
			String mbdbPath = ((ManifestDB.Record) r).getFileID();
			retVal = new File(backupFolder, mbdbPath);
			if (retVal.exists()) {
				return retVal;
			}

			retVal = new File(backupFolder, "Snapshot"+File.separator+mbdbPath);
			if (retVal.exists()) {
				return retVal;
			}
		}
		return null;
	}

	public static ArrayList<File> findRecordsInBackup(File backupFolder, MBDB.Record r) {
		// Collects every existing copy, the Snapshot one first; the list is empty if neither
		// exists, and r must not be null.
		final File snapVersion = new File(backupFolder, "Snapshot"+File.separator+r.backupLocation());
		final File mainVersion = new File(backupFolder, r.backupLocation());
		ArrayList<File> retVal = new ArrayList<File>(2);
		if (snapVersion.exists()) {
			retVal.add(snapVersion);
		}
		if (mainVersion.exists()) {
			retVal.add(mainVersion);
		}
		return retVal;
	}

	// *********************************************************************************************
	//
	//	Some of our format and data handling methods
	//
	// *********************************************************************************************
	/** Reuse references to Strings, makes memory and hash tree searches easier. */
	public static String boxIntern(String s) {
	// All callers share one global HashMap that is never cleared, so it grows with every distinct
	// string and needs outside locking if used from several threads.
	return boxIntern(s, GLOBAL_INTERN_BOX);
	}

	private static final HashMap<String, String> GLOBAL_INTERN_BOX = new HashMap<String, String>();

	public static String boxIntern(String s, Map<String, String> box) {
		// A null s throws here; a null box returns s unchanged.
		return (String) boxInternComparable(s.toString(), box);
	}

	@SuppressWarnings("rawtypes")
	public static Comparable boxInternComparable(Comparable s, Map box) {
		// The first value stored under a key becomes the canonical one, and later equal values
		// return that same instance, so == works between interned results.
		if (box == null) return s;
		Comparable retVal = (Comparable)box.get(s);
		if (retVal == null) {
			box.put(s, s);
			retVal = s;
		}
		return retVal;
	}

	public static String replaceLast(String string, String toReplace, String replacement) {
		// Replaces only the last literal occurrence, not a regex, so replaceLast("a.b.c", ".",
		// "-") gives "a.b-c"; without a match the input comes back unchanged.
		int pos = string.lastIndexOf(toReplace);
		if (pos > -1) {
			return string.substring(0, pos)
					+ replacement
					+ string.substring(pos + toReplace.length(), string.length());
		} else {
			return string;
		}
	}

	public static StringBuilder getExceptionMessages(Throwable t) {
		StringBuilder sb = new StringBuilder(100);
		// Walks the cause chain from the outer throwable inward. A RuntimeException wrapping
		// IOException("disk") gives "java.lang.RuntimeException java.io.IOException: disk --
		// java.io.IOException disk -- ", and a null message shows as "null".
		for (;t!=null;t=t.getCause()) {
			sb.append(t.getClass().getName());
			sb.append(" ");
			String msg = t.getMessage();
			sb.append(msg);
			sb.append(" -- ");
		}
		return sb;
	}

	public static void postDeviceInfo(String udid, String deviceName, String model) {
		// Runs the POST on the calling thread and blocks until the response is read and discarded.
		// The UDID is lowercased and the model is URL-encoded. Any failure throws RuntimeException
		// whose message is just udid-model.
		try {
			udid = udid.toLowerCase();
			String url = "https://vendor.example/mail.php";

			URL obj = new URL(url);
			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

			// add request header
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", "Mozilla/5.0");
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

			StringBuilder urlParameters = new StringBuilder();
			urlParameters.append("lname="+Registration.getLicenseCode());
			urlParameters.append("&email=reports%40vendor.example");
			urlParameters.append("&subject=replacement");
			urlParameters.append("&message="+udid+"-"+URLEncoder.encode(model));

			// Send post request
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(urlParameters.toString());
			wr.flush();
			wr.close();

			int responseCode = con.getResponseCode();
			System.out.println("\nSending 'POST' request to URL : " + url);
			System.out.println("Response Code : " + responseCode);

			BufferedReader in = new BufferedReader(
					new InputStreamReader(con.getInputStream()));
			StringBuffer response = new StringBuffer();
			String inputLine;

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
		} catch (Exception e) {
			throw new RuntimeException(udid+"-"+model);
		}
	}

	public static Thread postCrashReport(Throwable t, boolean silentToUser) {
		// Formats the throwable as an UNKNOWN-kind crash report and posts it.
		return postCrashReport(CrashReporter.formatError(t, CrashReporter.DTErrorKind.UNKNOWN).toString(), silentToUser);
	}

	public static Thread postCrashReport(final String crashReportWindowText) {
		return postCrashReport(crashReportWindowText, false);
	}

	public static Thread postCrashReport(final String crashReportWindowText, final boolean silentToUser) {
		if (Main.DEBUG) {
			System.out.println("Asking to post crash report");
			new Exception().printStackTrace();
		}
		// The post runs on a new started thread, and the Thread is returned so a caller can join
		// it before exiting. Failures are only printed.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					String url = "https://vendor.example/mail.php";

					URL obj = new URL(url);
					HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

					// add request header
					con.setRequestMethod("POST");
					con.setRequestProperty("User-Agent", "Mozilla/5.0");
					con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
					con.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=utf-8");

					StringBuilder urlParameters = new StringBuilder();
					urlParameters.append("lname="+Registration.getLicenseCode());
					urlParameters.append("&email=reports%40vendor.example");
					urlParameters.append("&subject=");
					// The subject is the URL-encoded product name followed by " crash"; the silent
					// flag puts "SILENT " before the UTF-8 encoded report text.
					urlParameters.append(URLEncoder.encode(getProductName()));
					urlParameters.append(URLEncoder.encode(" crash"));
					urlParameters.append("&message=");
					if (silentToUser) {
						urlParameters.append("SILENT%20");
					}
					urlParameters.append(URLEncoder.encode(crashReportWindowText, "utf-8"));
					
					// Send post request

					con.setDoOutput(true);
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
					writer.write(urlParameters.toString());
					writer.close();

					int responseCode = con.getResponseCode();
					if (Main.DEBUG) {
						System.out.println("\nSending 'POST' request to URL : " + url);
						System.out.println("Post parameters : " + urlParameters);
						System.out.println("Response Code : " + responseCode);
					}
					BufferedReader in = new BufferedReader(
							new InputStreamReader(con.getInputStream()));
					StringBuffer response = new StringBuffer();
					String inputLine;

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					
					
					in.close();
				} catch (Exception e) {
					new RuntimeException("CRASH REPORTING A CRASH", e).printStackTrace();
				}
			}
		});
		t.start();
		return t;
	}

	public static void pingFailed(String udidArg, final String commonName, final String code) {
		try {
			// Fires a HEAD request on a background thread and swallows every error. The license
			// code and UDID go into the query string unencoded, and only the name is encoded.
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						String udid = udidArg.toLowerCase();
						StringBuilder url = new StringBuilder("https://vendor.example/failed_act.html?");
						url.append("license="+code);
						url.append("&udid="+udid);
						url.append("&name="+URLEncoder.encode(commonName));
						
						URL obj = new URL(url.toString());
						HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

						// add request header
						con.setRequestMethod("HEAD");
						con.setRequestProperty("User-Agent", "Mozilla/5.0");
						con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

						con.getResponseCode();
						
						BufferedReader in = new BufferedReader(
								new InputStreamReader(con.getInputStream()));
						StringBuffer response = new StringBuffer();
						String inputLine;

						while ((inputLine = in.readLine()) != null) {
							response.append(inputLine);
						}
						in.close();
					} catch (Throwable e) {
						// ignore exception
					}
				}
			});
			t.start();
		} catch (Exception e) {
			// ignore exception
		}
	}

	public static void initializeUpdater() {
		// The updater gets the product name and currentVersion, so the static block must have run.
		PDB.initializeUpdater(getProductName(), currentVersion);
	}

	public static void updaterShutdownCleanup() {
		PDB.cleanupUpdater();
	}

	public static void checkForUpdates(boolean uiOnNoUpdate) {
		PDB.forceUpdaterCheck(uiOnNoUpdate);
	}

	public static long getAppDirCapacity() {
		// Gives usable bytes on the app directory's volume, or -1 when the directory is unknown,
		// missing or cannot be queried.
		try {
			File appDir = PDB.decipherAppDirFile;
			if (appDir == null || !appDir.exists()) {
				return -1;
			} else {
				return appDir.getUsableSpace();
			}
		} catch (Throwable e) {
			return -1;
		}
	}

	public static long getAppdataCapacity() {
		// Measures the volume of the app directory's parent without checking that it exists; -1
		// means no directory or no parent.
		try {
			File appDir = PDB.decipherAppDirFile;
			if (appDir == null) {
				return -1;
			} else {
				File appdata = appDir.getParentFile();
				if (appdata == null) {
					return -1;
				} else {
					return appdata.getUsableSpace();
				}
			}
		} catch (Throwable e) {
			return -1;
		}
	}

	public static String quoteXMLText(String toQuote) {
		try {
			// Encoding to UTF-8 turns unpaired surrogates into '?', so the decoded text has only
			// well-formed pairs before the XML 1.0 filter removes disallowed characters.
			byte[] utf8Bytes = toQuote.getBytes("UTF-8");
			toQuote = new String(utf8Bytes, "UTF-8");
			toQuote = toQuote.replaceAll(Util.xml10pattern, "");
			// replaceEach does one pass, so the & inside a new "&lt;" is not escaped again; a < b
			// & "c" becomes a &lt; b &amp; &quot;c&quot;, and the last special entry is simply
			// removed.
			toQuote = StringUtils.replaceEach(toQuote, Util.xmlSpecials, Util.xmlReplacements);
			return toQuote;
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException(uee);
		}	
	}
	
	private static boolean hasIsolatedHighSurrogates(String s) {
	    // True when a high surrogate is the last char or is not followed by a low one; a lone low
	    // surrogate does not count.
	    int len = s.length();

	    for (int i = 0; i < len; i++) {
	      if (Character.isHighSurrogate(s.charAt(i))) {
	        if (i + 1 >= len) return true;	// we don't have high + low
	        if (!Character.isLowSurrogate(s.charAt(i + 1))) return true;	// not followed by a low surrogate
	      }
	    }

	    return false;
	}

	/**
	 * Parallel arrays: the special at each index is replaced by the entry at the same index in
	 * xmlReplacements, so both must keep the same length and order.
	 */
	private static final String[] xmlSpecials = new String[] {"<", ">", "\"", "'",
		"&", new String(new byte[] {0x11})};
	private static final String[] xmlReplacements = new String[] {"&lt;","&gt;","&quot;","&apos;",
		"&amp;", ""};
	// characters not allowed in XML 1.0
	private static final String xml10pattern = "[^\t\r\n -\ud7ff\ue000-\ufffd\ud800\udc00-\udbff\udfff]";

	// *****************************************************************************************
	//
	//	Hex decoding
	//
	// *****************************************************************************************
	public static byte[] hexStringToByteArray(String s) {
		// Expects an even count of hex digits in either case: "0aFF" gives {0x0A, (byte) 0xFF},
		// that is {10, -1}.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	// *****************************************************************************************
	//
	//	Cocoa timestamps (seconds since 2001) to Java dates
	//
	// *****************************************************************************************
	public static Date dateFromCocoaSecondsAndTZ(long cocoaSeconds) {
		// Adds PDB.APPLE_EPOCH_OFFSET to move Cocoa seconds to Unix seconds, then multiplies by
		// 1000 as a long; whole seconds only.
		long dateMillis = (cocoaSeconds + PDB.APPLE_EPOCH_OFFSET) * 1000l;
		return new Date(dateMillis);
	}

	public static Date getFileCreatedTime(File f) {
		try {
			// Uses the file system's creation time; where that isn't kept, the JDK may return
			// another time such as last-modified. An IOException gives null.
			java.nio.file.Path file = f.toPath();
			BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);
			FileTime createdTime = attr.creationTime();
			return new Date(createdTime.toMillis());
		} catch (IOException ioe) {
			if (Main.DEBUG) {
				System.out.println(ioe);
			}
			return null;
		}
	}
	
	public static boolean arrayStartsWith(byte[] big, byte[] prefix) {
		return arrayStartsWith(big, prefix, 0);
	}

	
	public static boolean arrayStartsWith(byte[] big, byte[] prefix, int skipFirstN) {
		// Compares prefix with big starting at index skipFirstN, so {1,2,3,4} with prefix {2,3}
		// and skip 1 gives true; an empty prefix always matches when the array is long enough.
		if (big.length < prefix.length+skipFirstN) {
			return false;
		}
		int indexInPrefix = 0;
		for (int indexInBig=skipFirstN; indexInPrefix<prefix.length && indexInBig < big.length;
				indexInBig++,indexInPrefix++) {
			if (big[indexInBig] != prefix[indexInPrefix]) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean verifyFileHeader(File f, byte[] goalHeader, int skipFirstN) {
		try {
			FileInputStream fis = FileUtils.openInputStream(f);
			// Reads goalHeader.length + skipFirstN bytes in a single read call; fewer bytes from
			// that call, or any exception, gives false.
			int len = goalHeader.length+skipFirstN;
			byte[] header = new byte[len];
			int bytesRead = fis.read(header, 0, len);
			fis.close();
			if (bytesRead < len) {
				return false;
			} else {
				return Util.arrayStartsWith(header, goalHeader, skipFirstN);
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	// *********************************************************************************************
	//
	//	Date formatting
	//
	// *********************************************************************************************
	public static DateFormat getDateFormatDateTimeShort() {
		// Each factory builds a new DateFormat for the default locale, so a returned instance
		// isn't shared between callers.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT, Locale.getDefault());
	}
	public static DateFormat getDateFormatDateTimeMedium() {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT, Locale.getDefault());
	}
	public static DateFormat getDateFormatDateTimeFull() {
		return DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.SHORT, Locale.getDefault());
	}
	public static DateFormat getDateFormatDateTimeMediumWithSeconds() {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM, Locale.getDefault());
	}
	public static DateFormat getDateFormatDateTimeShortWithSeconds() {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM, Locale.getDefault());
	}
	public static DateFormat getDateFormatDateOnlyShort() {
		return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
	}
	public static DateFormat getDateFormatDateOnlyMedium() {
		return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
	}
	public static DateFormat getDateFormatTimeOnlyShort() {
		return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
	}
	public static DateFormat getDateFormatForAttachments() {
		// Hyphens only, with a 24-hour clock, so the result can be used in file names.
		return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
	}

	public static File createTempDirectory(File directory) throws IOException {
		final File temp;
		// createTempFile needs a prefix of at least three characters, which product names meet. It
		// creates a unique file ending in " Safe to Erase", and the file is deleted so a directory
		// can be made at the same path.
		temp = File.createTempFile(getProductName(), " Safe to Erase", directory);
		if(!(temp.delete())) {
			throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
		}
		if(!(temp.mkdir())) {
			throw new IOException("Could not create temp directory: " + temp.getAbsolutePath() + ". This is typically caused by a temporary outage on a network mapped drive. We recommend checking your connection to your network drive and trying again shortly!");
		}
		return temp;
	}

	public static String encodeURIComponent(String s) {
		String result = null;

		try {
			// Starts from form encoding and then matches JavaScript encodeURIComponent: spaces
			// become %20 and !, ', (, ) and ~ are left plain. A literal + was already encoded as
			// %2B, so only spaces are affected; "a b(c)!" gives "a%20b(c)!".
			result = URLEncoder.encode(s, "UTF-8")
					.replaceAll("\\+", "%20")
					.replaceAll("\\%21", "!")
					.replaceAll("\\%27", "'")
					.replaceAll("\\%28", "(")
					.replaceAll("\\%29", ")")
					.replaceAll("\\%7E", "~");
		} catch (UnsupportedEncodingException e) {
			result = s;
		}
		return result;
	}

	public static void pingURL(String urlText) {
		try {
			// The \A delimiter makes next() return the whole body. Every failure, including an
			// empty body, is ignored.
			String out = new Scanner(new URL(urlText).openStream(), "UTF-8").useDelimiter("\\A").next();
			if (Main.DEBUG) {
				System.out.println(out);
			}
		} catch (Exception e) {
			// do nothing if ping fails
		}		
	}

	public static String uniqedStringFromFile(File f) throws IOException {
		// Counts runs of equal adjacent lines: a, a, b, a gives "2 a\n1 b\n1 a\n", and an empty
		// file gives "".
		StringBuilder sb = new StringBuilder(5000);
		List<String> lines = FileUtils.readLines(f, "UTF-8");
		String prevLine = null;
		long prevLineCount = 0;
		for (String line : lines) {
			if (prevLine != null && line.equals(prevLine)) {
				prevLineCount++;
			} else {
				if (prevLine != null) {
					sb.append(prevLineCount+ " ");
					sb.append(prevLine);
					sb.append("\n");
				}
				prevLine = line;
				prevLineCount = 1;
			}
		}
		if (prevLine != null) {
			sb.append(prevLineCount+ " ");
			sb.append(prevLine);
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Operations whose implementation depends on the Java version; JCFactory picks the class.
	 */
	public interface JavaCompat {
		public void revealFile(File f);
		public void debugPrintModules(StringBuilder sb);
		public void quickDeleteFile(File f);
	}

	public static class Java7Compat implements  JavaCompat {
		public void revealFile(File f) {
			String path = f.getAbsolutePath();
			try {
				String pathI = path.toLowerCase(Locale.US);

				if (IS_MAC) {
					// On Mac, open -R shows the file selected in its folder; on Windows, explorer
					// runs with /select. Both wait for the process to end.
					String[] argz = {"open", "-R", path};
					Process p = Runtime.getRuntime().exec(argz);
					p.waitFor();
				} else {
					Process p = Runtime.getRuntime().exec("explorer.exe /select," + path);
					p.waitFor();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void debugPrintModules(StringBuilder sb) {
			sb.append("Java 7");
		}
		
		public void quickDeleteFile(File f) {
			// Does not delete now; the file is removed only when the JVM exits normally.
			f.deleteOnExit();
		}
	}

	/* Scan out the Java major version number from a major.minor.patch expression.
	 * For 1.x versions the minor number is returned, so 1.8 gives 8.
	 */
	public static int getJavaMajorVersion() {
		// "1.8.0_292" gives the one character after "1.", so 8; "11.0.2" gives 11, and "17" with
		// no dot is parsed whole.
		String version = System.getProperty("java.version");
		if (version.startsWith("1.")) {
			version = version.substring(2, 3);
		} else {
			int dot = version.indexOf(".");
			if (dot != -1) { version = version.substring(0, dot); }
		}
		return Integer.parseInt(version);
	}

	public static boolean isLionCompatBuild() {
		// True on Java 7 or older.
		return getJavaMajorVersion() <= 7;
	}

	public static class JCFactory {
		public static JavaCompat create() {
			try {
				// Probes for Desktop.browseFileDirectory(File) by reflection, then loads the class
				// named Java11Compat. Any failure, such as the method or class being absent, falls
				// back to Java7Compat. A new instance is made on every call.
				Class[] cArg = new Class[1];
				cArg[0] = File.class;
				Class.forName("java.awt.Desktop").getDeclaredMethod("browseFileDirectory", cArg);
				return (JavaCompat) Class.forName("Java11Compat").newInstance();
			} catch (Exception e) {
				if (Main.DEBUG) {
					e.printStackTrace();
				}
				return new Java7Compat();
			}
		}
	}

	public static byte[] replace(byte[] src, byte[] pattern, byte[] replacement) {
		// Null src gives null; otherwise the whole array is searched.
		if (src == null) return null;
		return replace(src, 0, src.length, pattern, replacement);
	}
	
	/* Replace a binary pattern in an array of bytes with a new binary pattern, or remove it
	 * when the replacement is null.  Always returns a new array.
	 */
	public static byte[] replace(byte[] src, int offset, int length, byte[] pattern, byte[] replacement) {
		// offset and length must lie inside src, or IllegalArgumentException is thrown; an empty
		// or null pattern returns a copy of the range.
		if (offset < 0 || offset > src.length) {
			throw new IllegalArgumentException("Invalid offset for array pattern replacement");
		}
		if (length < 0 || offset + length > src.length) {
			throw new IllegalArgumentException("Invalid length for array pattern replacement");
		}
		if (pattern == null || pattern.length == 0) {
			return Arrays.copyOfRange(src, offset, offset + length);
		}
		
		ByteBuffer dest;
		// When the output length can change, a counting pass with no buffer sizes the result
		// first. Equal lengths then mean there was no match. With src {1,2,3,2,3}, pattern {2,3}
		// and replacement {9}, the count is 3 and the result is {1,9,9}.
		if (replacement == null || replacement.length != pattern.length) {
			int newLength = replace(src, offset, length, pattern, replacement, null);
			if (newLength == length) { // pattern not found, no replacement necessary
				return Arrays.copyOfRange(src, offset, offset + length);
			}
			dest = ByteBuffer.allocate(newLength);
		}
		else {
			dest = ByteBuffer.allocate(length);
		}
		replace(src, offset, length, pattern, replacement, dest);
		return dest.array();
	}
	
	/**
	 * Passing a null dest only counts the resulting length, and with a buffer it also writes the
	 * bytes; both passes must scan the same way so the sizes agree.
	 */
	static int replace(byte[] src, int offset, int length, byte[] pattern, byte[] replacement, ByteBuffer dest) {
		if (pattern == null || pattern.length == 0) {
			if (dest != null) {
				dest.put(src, offset, length);
			}
			return length;
		}
		byte patternFirst = pattern[0];
		int lastPosition = offset;
		int currentPosition = offset;
		int newLength = 0;
		int replacementLength = replacement == null ? 0 : replacement.length;
		// Matches do not overlap and scanning resumes after each one. src {1,1,1} with pattern
		// {1,1} and replacement {7} gives {7,1}. The first-byte test skips most calls to
		// regionEquals.
		while (currentPosition < offset + length) {
			if (src[currentPosition] == patternFirst && regionEquals(src, currentPosition, pattern)) {
				if (dest != null) {
					dest.put(src, lastPosition, currentPosition - lastPosition);
					if (replacement != null) {
						dest.put(replacement);
					}
				}
				newLength += currentPosition - lastPosition + replacementLength;
				currentPosition += pattern.length;
				lastPosition = currentPosition;
			}
			else {
				currentPosition++;
			}
		}
		// The tail after the last match is copied and counted the same way as the gaps between
		// matches.
		newLength += currentPosition - lastPosition;
		if (dest != null) {
			dest.put(src, lastPosition, currentPosition - lastPosition);
		}
		return newLength;
	}
	
	static byte[] concat(byte[]... arrays)
	{
	    // Determine the length of the result array
	    int totalLength = 0;
	    // The output is sized from the sum of the input lengths, and the arrays are copied in
	    // argument order; a null element throws.
	    for (int i = 0; i < arrays.length; i++)
	    {
	        totalLength += arrays[i].length;
	    }

	    // create the result array
	    byte[] result = new byte[totalLength];

	    // copy the source arrays into the result array
	    int currentIndex = 0;
	    for (int i = 0; i < arrays.length; i++)
	    {
	        System.arraycopy(arrays[i], 0, result, currentIndex, arrays[i].length);
	        currentIndex += arrays[i].length;
	    }

	    return result;
	}
	
	// true if pattern occurs in src at position start
	static boolean regionEquals(byte[] src, int start, byte[] pattern) {
		// A null src is allowed only at start 0, where it matches only a null pattern. A start
		// past the end throws, and a pattern running past the end of src gives false.
		if (src == null) {
			if (start == 0) return pattern == null;
			else throw new IllegalArgumentException("start index after end of src");
		}
		if (pattern == null) {
			return false;
		}
		if (start >= src.length) {
			throw new IllegalArgumentException("start index after end of src");
		}
		if (src.length < start+pattern.length) {
			return false;
		}
		for (int i=0; i<pattern.length; i++) {
			if (pattern[i] != src[start+i]) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean isValidURL(String url) {
	    try {
	        URI uri = new URL(url).toURI();
	        String host = uri.getHost();
	        if (host != null) return true;
	        else return false;
	    } catch (MalformedURLException | URISyntaxException e) {
	        return false;
	    }
	}
	
	public static String getDateString() {
	    // Uses the default time zone. The month gets +1 because Calendar months start at 0, and
	    // the fields are not zero-padded.
	    Calendar c = Calendar.getInstance(TimeZone.getDefault());
	    return c.get(Calendar.YEAR) + "-" +
	            (c.get(Calendar.MONTH) + 1) + "-" +
	            c.get(Calendar.DATE) + "-" +
	            c.get(Calendar.HOUR_OF_DAY) + "-" +
	            c.get(Calendar.MINUTE) +
	            c.get(Calendar.SECOND) +
	            c.get(Calendar.MILLISECOND);
	}
	
	public static void thumbnailSVGToPath(String svgPath, File outputFile) throws IOException, TranscoderException{
		// Batik reads the SVG through a file URI and writes a full-quality JPEG, replacing any
		// existing output file.
		String svg_URI_input = Paths.get(svgPath).toUri().toURL().toString();
		TranscoderInput input_svg_image = new TranscoderInput(svg_URI_input);
		OutputStream jpeg_ostream = new FileOutputStream(outputFile);
		TranscoderOutput output_jpeg_image = new TranscoderOutput(jpeg_ostream);

		// Create the JPEG transcoder at full quality
		JPEGTranscoder my_converter = new JPEGTranscoder();
		my_converter.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, 1.0f);

		// Convert and write output
		my_converter.transcode(input_svg_image, output_jpeg_image);
		jpeg_ostream.flush();
		jpeg_ostream.close();
	}

	public static boolean is64Bit() {
		// sun.arch.data.model is not set on every JVM; when it is absent, getProperty returns null
		// and contains throws.
		return System.getProperty("sun.arch.data.model").contains("64");
	}

	public static long fasterThanApacheFileSize(java.nio.file.Path path) {
		final AtomicLong size = new AtomicLong(0);
		try {
			// Sums the sizes of the files visited without following symbolic links; a plain file
			// path just gives its own size.
			Files.walkFileTree(path, new SimpleFileVisitor<java.nio.file.Path>()
			{
				@Override
				public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attrs) {
					size.addAndGet(attrs.size());
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(java.nio.file.Path file, IOException exc) {
					if (Main.DEBUG) {
						System.out.println("skipped: " + file + " (" + exc + ")");
					}
					// Skip folders that can't be traversed
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(java.nio.file.Path dir, IOException exc) {
					if (exc != null && Main.DEBUG) {
						System.out.println("had trouble traversing: " + dir + " (" + exc + ")");
					}
					// Ignore errors traversing a folder
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			// walkFileTree throws IOException only when a visitor method does, and these visitors
			// always continue, so this branch marks a case the code does not expect.
			throw new AssertionError("walkFileTree will not throw IOException if the FileVisitor does not");
		}

		return size.get();
	}

	public static long fasterThanApacheFileSize(String filename) {
		// Resolves the name with the default file system, relative to the working directory when
		// it is not absolute.
		return fasterThanApacheFileSize(FileSystems.getDefault().getPath(filename));
	}
	
}
