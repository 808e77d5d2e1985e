package utils.log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Central logging facility with trace levels.
 */
public class Log {

	/** for stamping the build version into the executable */
	public static final String BUILD_VERSION = "build not labeled";

	/**
	 * Debug constant - true for debugger testing, false for production.
	 */
	public static final boolean DEBUG = false;
	public static final boolean PERFORMANCE = false;

	/** The system line separator */
	public static final String CRLF = System.getProperty("line.separator");

	/** this level of tracing represents errors */
	public static final int ERROR = 1;
	/** this level of tracing represents all calls to warning() */
	public static final int WARNING = 2;

	/** This level of tracing represents tracing of the client */
	public static final int CLIENT = 3;
	/** This level of tracing represents tracing of common */
	public static final int COMMON = 4;
	/** This level of tracing represents tracing of the installer */
	public static final int INSTALL = 5;
	/** This level of tracing represents tracing of license handling */
	public static final int LICENSE = 6;
	/**
	 * This level of tracing represents tracing of the management client
	 */
	public static final int MANAGEMENT = 7;
	/** This level of tracing represents tracing of the server */
	public static final int SERVER = 8;
	/** This level of tracing represents tracing of the utilities */
	public static final int UTILS = 9;
	/** This level of tracing represents tracing of the backbone */
	public static final int BACKBONE = 10;
	/** This level of tracing represents tracing of the builder */
	public static final int BUILDER = 11;
	/**
	 * This level of tracing represents tracing of the client common classes
	 */
	public static final int CLIENT_COMMON = 12;
	/**
	 * This level of tracing represents tracing of the download management
	 * package.
	 */
	public static final int DOWNLOAD = 13;
	/**
	 * This level of tracing represents tracing of native (JNI) code
	 */
	public static final int JNI = 14;
	/** This level of tracing represents tracing live/virtual functionality */
	public static final int LIVE_VIRTUAL = 15;
	/**
	 * This level of tracing represents tracing of the recorder functionality.
	 */
	public static final int RECORDER = 16;
	/**
	 * This level of tracing represents tracing of the remote hosting classes.
	 */
	public static final int REMOTE_HOST = 17;
	/** This level of tracing represents tracing of the resources pacakge */
	public static final int RESOURCES = 18;
	/** This level of tracing represents tracing of the tools */
	public static final int TOOLS = 19;
	/** This level of tracing represents tracing of the agenda */
	public static final int AGENDA = 20;
	/** This level of tracing represents tracing of app share functionality */
	public static final int APP_SHARE = 21;
	/** This level of tracing represents tracing of the audio package */
	public static final int AUDIO = 22;
	/** This level of tracing represents tracing of the breakout package */
	public static final int BREAKOUT = 23;
	/**
	 * This level of tracing represents tracing of the browser included with the
	 * client
	 */
	public static final int BROWSER = 24;
	/**
	 * This level of tracing represents tracing of the medias, players, and
	 * windows of the client
	 */
	public static final int MEDIA_WINDOW = 25;
	/** This level of tracing represents tracing of people */
	public static final int PEOPLE = 26;
	/** This level of tracing represents tracing of poll functionality */
	public static final int POLL = 27;
	/** This level of tracing represents tracing of response functionality */
	public static final int RESPONSE = 28;
	/** This level of tracing represents tracing of text chat */
	public static final int TEXTCHAT = 29;
	/** This level of tracing represents tracing of the toolbar */
	public static final int TOOLBAR = 30;
	/** This level of tracing represents tracing of the appshare drawing */
	public static final int APPSHARE_DRAWING = 31;
	/** This level of tracing represents tracing of the whiteboard */
	public static final int WHITEBOARD = 32;
	/** This level of tracing represents tracing to evaluate software */
	public static final int EVALUATION = 33;
	/** This level of tracing represents tracing of the message serial */
	public static final int MESSAGE_SERIAL = 34;
	/**
	 * This level of tracing represents tracing of the configuration management
	 * package
	 */
	public static final int CONFIG_MAN = 35;
	/** This level of tracing represents tracing of the loader package */
	public static final int LOADER = 36;
	/** This level of tracing represents tracing of the packages */
	public static final int PACKAGES = 37;
	/** This level of tracing represents tracing of the SAS */
	public static final int SAS = 38;
	/** This level of tracing represents tracing of the client session */
	public static final int SESSION = 39;
	/** This level of tracing represents tracing of the media player */
	public static final int MEDIA_PLAYER = 40;
	/** This level of tracing represents tracing of the status bar */
	public static final int STATUS_BAR = 41;
	/** This level of tracing represents tracing of the view options */
	public static final int VIEW_OPTIONS = 42;
	/** This level of tracing represents tracing of the Client Properties */
	public static final int CLIENT_PROPERTIES = 43;
	/** This level of tracing represents tracing of the menu bar */
	public static final int MENU_BAR = 44;
    /** This level of tracing represents tracing of the agenda timer */
    public static final int AGENDA_TIMER = 45;
	/** This level of tracing represents tracing of the JavaConsole */
	public static final int JAVA_CONSOLE = 46;
	/** This level of tracing represents tracing of the Database */
	public static final int DATABASE = 47;
	/** This level of tracing represents tracing of the People Array */
	public static final int PEOPLE_ARRAY = 48;
	/** This level of tracing represents general use by test code */
	public static final int TEST = 49;
    /** This level of tracing represents trace of the ContentMgr */
    public static final int CONTENT_MGR = 50;
	/** This level of tracing represents trace of the ContentImporter */
	public static final int CONTENT_IMPORTER = 51;
	/** This level of tracing represents tracing of the Audio Wizard */
	public static final int AUDIO_WIZARD = 52;
	/** This level of tracing represents tracing of the System Check */
	public static final int SYSTEM_CHECK = 53;
	/** This level of tracing represents tracing of the Audio latency test */
	public static final int AUDIO_LATENCY = 54;
	/** This level of tracing represents tracing of the Recording Server */
	public static final int RECORDING_SERVER = 55;
	/** This level of tracing represents tracing of video */
	public static final int VIDEO = 56;
	/** This level of tracing represents tracing of properties files */
	public static final int PROPERTIES = 57;
	/** This level of tracing represents tracing of Insert URL */
	public static final int INSERT_URL = 58;
	/** This level of tracing represents tracing of LRMP */
	public static final int LRMP = 59;
	/** This level of tracing represents tracing Performance of AppShare */
	public static final int APPSHARE_PERF = 60;
	/** This level of tracing represents tracing the performance of RTP segmentation */
	public static final int APPSHARE_PERF_SEGM = 61;
	/** This level of tracing represents tracing the performance of AppShare Web Client Aggregate Drawing Updates */
	public static final int APPSHARE_PERF_DRAWING = 62;
	/** This level of tracing represents tracing of heartbeats */
	public static final int HEARTBEAT = 63;
	/** This level of tracing represents tracing of Insert CKC */
	public static final int INSERT_CKC = 64;
    /** This level of tracing represents tracing the multicast beacon messages */
    public static final int MULTICAST_BEACON = 65;
    /** This level of tracing represents trace of CRS Polling services */
    public static final int CRSPOLL = 66;
    /** This level of tracing represents tracing Appshare Data rate */
    public static final int APPSHARE_DATA_RATE = 67;
    /** Total number of trace levels we have defined. */
	public static final int NUMBER_OF_TRACE_LEVELS = 68;

	/** Number of trace levels available for logging */
	public static final int LOG_TRACE_LEVELS = NUMBER_OF_TRACE_LEVELS;

	/**
	 * The constant to enable all levels to be logged.
	 */
	public static final int ALL = 0x7FFFFFFF;

	/**
	 * This method allows you to easily get the ideal name for the log file. The
	 * filename is composed of the prefix directly followed by a timestamp:
	 * prefixMM_dd_yyyy_kk_mm_ss.log
	 */
	private static String getSuggestedFilename(String prefix) {
		StringBuffer filenameBuffer = new StringBuffer(prefix);
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM_dd_yyyy_kk_mm_ss");
		// Formats in the zone named by user.timezone, the same zone the constructor uses for entry
		// timestamps.
		dateFormat.setTimeZone(TimeZone.getTimeZone(System.getProperty("user.timezone"))); // $JL-HARDCODED$
		// The pattern uses kk, so hours run 1 to 24 and midnight appears as 24. The stamp follows
		// the prefix directly, which checkDir relies on when it matches names by prefix.
		dateFormat.format(new Date(), filenameBuffer, new FieldPosition(1));
		filenameBuffer.append(".log"); // $JL-HARDCODED$
		return filenameBuffer.toString(); // $JL-HARDCODED$
	}

	public static void addListener(ILogListener listener) {
		getInstance().listeners.addElement(listener);
	}

	/**
	 * Returns the full pathname of a suggested log file: the "logs" directory
	 * below the symposium.home system property, followed by the suggested
	 * filename for the given prefix.
	 */
	public static String getSuggestedFullPathname(String prefix) {
		// If symposium.home is unset, string concatenation produces a path beginning with "null".
		return System.getProperty("symposium.home") + File.separator + "logs" + // $JL-HARDCODED$ Do not localize
				File.separator + getSuggestedFilename(prefix);
	}

	private static void setActualFilename(String filename) {
		Log log = getInstance();
		// Only the first name is kept. Later calls leave it unchanged and print a notice to
		// System.err.
		if (log.logFilename != null) {
			System.err.println("Log.setFileWriter() was called more than once." + "  Ignoring this call." + log);
			return;
		}
		log.logFilename = filename;
	}

	public static String getActualFilename() {
		return getInstance().logFilename;
	}

	/**
	 * Prints the specified object to the log.<p>
	 * A carriage return / line feed is always printed after the object.
	 */
	public static void println(Object printObj) {
		// printObj must not be null: toString() is called outside any catch. A timestamp is added.
		getInstance().write(printObj.toString() + CRLF, true);
	}

	/**
	 * Traces the specified message to the log for the specified tracing level.
	 * The message is only written if the tracing level is enabled.
	 */
	public static void trace(int traceLevel, Object message, Object source) {
		getInstance().logEntry(traceLevel, message, source);
	}

	/**
	 * Traces the specified message to the log.<p> This object will be appended
	 * to the log.
	 */
	public static void trace(Object message, Object source) {
		getInstance().logEntry(message, source);
	}

	/**
	 * A fresh array is built on every registration, so error() always iterates a complete one.
	 * null means none are registered.
	 */
	private static ILogErrorCallback errorCallbacks[] = null;

	/**
	 * Registers a callback which will be notified whenever an error is logged.
	 */
	public static void registerErrorCallback(ILogErrorCallback _errorCallback) {
		ILogErrorCallback newArray[] = null;
		if (errorCallbacks == null) {
			newArray = new ILogErrorCallback[1];
		} else {
			newArray = new ILogErrorCallback[errorCallbacks.length + 1];
			System.arraycopy(errorCallbacks, 0, newArray, 0, errorCallbacks.length);
		}
		// The new callback goes last, so callbacks run in registration order. Registering the same
		// one twice makes it run twice.
		newArray[newArray.length - 1] = _errorCallback;
		errorCallbacks = newArray;
	}

	private static String getClassName(Object source) {
		if (source == null) {
			return "";
		}
		// Keeps only the last two name segments, e.g. "a.b.c.Widget" becomes "c.Widget". Names
		// with two or fewer segments are returned whole.
		String fqcn = source.getClass().getName();
		StringTokenizer tokenizer = new StringTokenizer(fqcn, "."); // $JL-HARDCODED$
		int tokenCount = tokenizer.countTokens();
		if (tokenCount > 2) {
			// countTokens() counts only tokens not yet consumed, so the loop stops with exactly
			// two left.
			while (tokenCount > 2) {
				tokenizer.nextToken();
				tokenCount = tokenizer.countTokens();
			}
			StringBuffer buffer = new StringBuffer(tokenizer.nextToken());
			buffer.append(".");
			buffer.append(tokenizer.nextToken());
			return buffer.toString();
		}
		return fqcn;
	}

	/** if true, then log data is written to the 'std' out and err streams */
	private static boolean loggingToStdStreams;

	/** loggingToStdStreams as the constructor read it */
	private boolean toStdStreams;

	/**
	 * The constructor reads this flag only once, when the singleton is first created. Set it
	 * before any logging to choose between printing to the console and capturing System.out and
	 * System.err.
	 */
	public static void logToStdStreams(boolean logging) {
		Log.loggingToStdStreams = logging;
	}

	/**
	 * writes a message (with or without the timestamp) to all registered
	 * ILogListeners and to the logfile (if registered)
	 */
	void write(String message, boolean useTimestamp) {
		// Each message goes to the console (if enabled), then the in-memory buffer, then the
		// listeners, then the file.
		String theMessage = message;
		if (useTimestamp) {
			theMessage = createStampedMessage(message);
		}
		if (toStdStreams == true) {
			System.out.print(theMessage);
		}
		// The buffer keeps every message, so getContents() returns the full history.
		buffer.append(theMessage);
		int listenerCount = listeners.size();
		ILogListener aListener = null;
		// Listeners run on the caller's thread. An exception from one skips the remaining
		// listeners and the file write.
		for (int i = 0; i < listenerCount; i++) {
			aListener = (ILogListener) listeners.elementAt(i);
			aListener.logMessagePrinted(theMessage);
		}
		if (printWriter != null) {
			// Flushed after each message so the file stays current even if the process ends
			// abruptly.
			printWriter.print(theMessage);
			printWriter.flush();
		}
	}

	/**
	 * Deletes files starting with the log prefix that are older than 10 days
	 * from the given directory. Returns false if it is not an existing
	 * directory.
	 */
	private static boolean checkDir(String dirToCheck, String logPrefix) {
		boolean returnValue = false;
		File aDir = new File(dirToCheck);
		if (aDir.exists() && aDir.isDirectory()) {
			File aFile = null;
			String[] dirContents = aDir.list();
			// Only names beginning with logPrefix are considered, so other files in the directory
			// are left alone.
			for (int i = 0; i < dirContents.length; i++) {
				aFile = new File(aDir, dirContents[i]);
				if (dirContents[i].startsWith(logPrefix) == true) {
					Date lastModified = new Date(aFile.lastModified());
					Calendar cal = Calendar.getInstance();
					// The deprecated Date constructor takes years since 1900 and normalizes a day
					// below 1 into the previous month. On the 3rd, the cutoff lands seven days
					// before the last day of the previous month, at midnight.
					Date tenDaysAgo = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) - 10);
					if (lastModified.before(tenDaysAgo) == true) {
						aFile.delete();
					}
				}
			}
			// True whenever the directory exists, whether or not anything was deleted.
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Indexed by level number. Slot 0 has no constant and stays null, as does any level not
	 * assigned below.
	 */
	private static String[] levelStrings = new String[NUMBER_OF_TRACE_LEVELS];
	static {
		// These strings are what getTraceLevelByName matches, so trace.* property keys must use
		// them.
		levelStrings[ERROR] = ">> ERROR <<"; // $JL-DISPLAY$
		levelStrings[WARNING] = "> WARNING <"; // $JL-DISPLAY$
		levelStrings[AUDIO_LATENCY] = "AudioLatency"; // $JL-DISPLAY$
		levelStrings[AUDIO_WIZARD] = "Audio Wizard"; // $JL-DISPLAY$
		levelStrings[CONTENT_IMPORTER] = "ContentImporter"; // $JL-DISPLAY$
		levelStrings[RECORDING_SERVER] = "RecordingServer"; // $JL-DISPLAY$
		levelStrings[SYSTEM_CHECK] = "SystemCheck"; // $JL-DISPLAY$
		levelStrings[TEST] = "Test";
		levelStrings[AGENDA] = "agenda";
		levelStrings[AGENDA_TIMER] = "agendaTimer";
		levelStrings[APPSHARE_DRAWING] = "appshare drawing"; // $JL-DISPLAY$
		levelStrings[APP_SHARE] = "appShare";
		levelStrings[AUDIO] = "audio";
		levelStrings[BACKBONE] = "backbone";
		levelStrings[BREAKOUT] = "breakout";
		levelStrings[BROWSER] = "browser";
		levelStrings[BUILDER] = "builder";
		levelStrings[CLIENT] = "client";
		levelStrings[CLIENT_COMMON] = "clientCommon";
		levelStrings[CLIENT_PROPERTIES] = "ClientProperties";
		levelStrings[COMMON] = "common";
		levelStrings[CONFIG_MAN] = "configurationManager"; // $JL-DISPLAY$
		levelStrings[CONTENT_MGR] = "ContentManager";
		levelStrings[DATABASE] = "database";
		levelStrings[DOWNLOAD] = "download";
		levelStrings[EVALUATION] = "evaluation";
		levelStrings[INSERT_URL] = "InsertURL";
		levelStrings[INSTALL] = "install";
		levelStrings[JAVA_CONSOLE] = "JavaConsole";
		levelStrings[JNI] = "jni";
		levelStrings[LICENSE] = "license";
		levelStrings[LIVE_VIRTUAL] = "liveVirtual"; // $JL-DISPLAY$
		levelStrings[LOADER] = "loader";
		levelStrings[MANAGEMENT] = "management";
		levelStrings[MEDIA_PLAYER] = "MediaPlayer";
		levelStrings[MEDIA_WINDOW] = "mediaWindow";
		levelStrings[MENU_BAR] = "MenuBar";
		levelStrings[MESSAGE_SERIAL] = "messages"; // $JL-DISPLAY$
		levelStrings[PACKAGES] = "packages";
		levelStrings[PEOPLE] = "people";
		levelStrings[PEOPLE_ARRAY] = "PeopleArray";
		levelStrings[POLL] = "poll";
		levelStrings[PROPERTIES] = "properties";
		levelStrings[RECORDER] = "record";
		levelStrings[REMOTE_HOST] = "remoteHost";
		levelStrings[RESOURCES] = "resources";
		levelStrings[RESPONSE] = "response";
		levelStrings[SAS] = "CCS";
		levelStrings[SERVER] = "server";
		levelStrings[SESSION] = "session";
		levelStrings[STATUS_BAR] = "StatusBar";
		levelStrings[TEXTCHAT] = "textchat";
		levelStrings[TOOLBAR] = "toolbar";
		levelStrings[TOOLS] = "tools";
		levelStrings[UTILS] = "utils";
		levelStrings[VIDEO] = "video";
		levelStrings[VIEW_OPTIONS] = "ViewOptionsDialog";
		levelStrings[WHITEBOARD] = "whiteboard";
		levelStrings[APPSHARE_PERF] = "AppsharePerformance";
		levelStrings[APPSHARE_PERF_SEGM] = "AppsharePerformanceSegment";
		levelStrings[APPSHARE_PERF_DRAWING] = "AppshareDrawingAggregateUpdates";
		levelStrings[LRMP] = "lrmp";
		levelStrings[HEARTBEAT] = "heartbeat";
		levelStrings[INSERT_CKC] = "insertCKC";
        levelStrings[MULTICAST_BEACON] = "multicastBeacon";
        levelStrings[CRSPOLL] = "crsPoll";
		levelStrings[APPSHARE_DATA_RATE]= "Appshare Data Rate"; // $JL-HARDCODED$
	}

	/**
	 * Only ERROR and WARNING are enabled by default; every other level must be added explicitly.
	 */
	private static BitSet traceLevels = new BitSet(NUMBER_OF_TRACE_LEVELS);

	static {
		traceLevels.set(ERROR);
		traceLevels.set(WARNING);
	}

	private static Log instance = null;

	private StringBuffer buffer;
	private Vector listeners;
	private PrintWriter printWriter;
	private String logFilename;
	private SimpleDateFormat dateFormat;
	private TimeZone timeZone;

	/**
	 * Removes the tracing level from the list of active tracing levels. This
	 * method removes a level from the internal bitfield which controls which
	 * levels of information should be traced.
	 */
	public static void removeTraceLevel(int levelToRemove) {
		// Unlike addTraceLevel, an out-of-range value only logs an error line and a stack trace;
		// nothing is thrown.
		if (levelToRemove >= 0 && levelToRemove < NUMBER_OF_TRACE_LEVELS) {
			traceLevels.clear(levelToRemove);
		} else {
			println("ERROR: removeTraceLevel: invalid trace level: " + levelToRemove);
			printStackTrace(new Exception());
		}
	}

	/**
	 * Disabled levels return before any formatting here, so a disabled trace costs only the range
	 * and bit checks.
	 */
	private void logEntry(int traceLevel, Object data, Object source) {
		if (traceLevel >= 0 && traceLevel < NUMBER_OF_TRACE_LEVELS) {
			// $JL-FORMATTING$
			if (traceLevels.get(traceLevel) == false) {
				return;
			}
			String tlStr = levelStrings[traceLevel];
			if (tlStr == null) {
				println("ERROR: display string does not exist for trace level: " + traceLevel);
				tlStr = ">>"; // $JL-DISPLAY$
			}
			StringBuffer buf = new StringBuffer(tlStr);
			buf.append(' ');
			buf.append(data);
			logEntry(buf, source);
		} else {
			println("ERROR: logEntry: invalid trace level: " + traceLevel);
			printStackTrace(new Exception());
		}
	}

	/**
	 * Adds the tracing level given to the list of active tracing levels.
	 */
	public static void addTraceLevel(int levelToAdd) {
		// Out-of-range values throw an Error through Assert, unlike removeTraceLevel, which only
		// logs.
		Assert.isTrue(levelToAdd >= 0, "addTraceLevel: newLevel is negative.", null); // $JL-HARDCODED$ not user visible
		Assert.isTrue(levelToAdd < NUMBER_OF_TRACE_LEVELS, "addTraceLevel: newLevel too big.", null); // $JL-HARDCODED$not user visible
		traceLevels.set(levelToAdd);
	}

	/**
	 * Writes the specified object to the log with a timestamp, followed by
	 * the short class name of the source if one is given.
	 */
	private void logEntry(Object obj, Object source) {
		// Any Throwable, such as one from toString() or a listener, is caught and printed, so this
		// path never throws to the caller.
		try {
			StringBuffer buf = new StringBuffer(obj.toString());
			// The short class name goes after the message, e.g. "text [c.Widget] ".
			if (source != null) {
				buf.append(" [");
				buf.append(getClassName(source));
				buf.append("] ");
			}
			buf.append(CRLF);
			write(buf.toString(), true);
		} catch (Throwable t) {
			System.out.println(" Exception in Log.logEntry: " + t.getMessage()); // $JL-DISPLAY$
			t.printStackTrace();
		}
	}

	/**
	 * Prints the specified object to the log.<p>
	 * A carriage return / line feed is always printed after the object.<p>
	 * <b>Timestamps are <i><em>NOT</em></i> printed with the specified object.</b>
	 */
	public static void printlnNoTimestamp(Object printObj) {
		getInstance().write(printObj.toString() + CRLF, false);
	}

	/**
	 * Prints the specified exception to the log including the stack trace.<p>
	 * A carriage return / line feed is always printed after the object.
	 */
	public static void printStackTrace(Throwable exception) {
		if (exception == null) {
			// With null, a fresh Throwable is logged so the calling code's stack still appears.
			exception = new Throwable();
		}
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		// The whole trace is rendered into memory first and logged as one entry under a single
		// timestamp.
		PrintWriter writer = new PrintWriter(ostream);
		exception.printStackTrace(writer);
		// close() flushes the writer. Without it the byte stream could be empty or cut short.
		writer.close();
		println(ostream.toString());
	}

	/**
	 * Returns true if the tracing level given is currently enabled, otherwise
	 * false.
	 */
	public static boolean isTraceLevelEnabled(int levelToCheck) {
		// Out-of-range levels are reported in the log and treated as disabled.
		if (levelToCheck >= 0 && levelToCheck < NUMBER_OF_TRACE_LEVELS) {
			return traceLevels.get(levelToCheck);
		}
		println("ERROR: isTraceLevelEnabled: invalid trace level: " + levelToCheck);
		printStackTrace(new Exception());
		return false;
	}

	/**
	 * Returns the String representing the trace level given.
	 */
	public static String getTraceString(int traceLevel) {
		if (traceLevel >= 0 && traceLevel < NUMBER_OF_TRACE_LEVELS) {
			// May return null for a level with no display string, such as 0.
			return levelStrings[traceLevel];
		}
		println("ERROR: getTraceString: invalid trace level: " + traceLevel);
		printStackTrace(new Exception());
		return "";
	}

	private static class LogPrintOutputStream extends OutputStream {
		/**
		 * Receives each byte written to the redirected System.out and System.err and logs it alone
		 * as a character without a timestamp, so console output keeps its own line breaks.
		 */
		public void write(int val) {
			// getInstance() is looked up per byte, so output goes to whichever instance is
			// current.
			getInstance().write(String.valueOf((char) val), false);
		}
	}

	private static class LogPrintStream extends PrintStream {
		final Log owner;

		public LogPrintStream(Log log) {
			super(new LogPrintOutputStream());
			owner = log;
		}
	}

	/**
	 * Private, so the only instance comes from getInstance().
	 */
	private Log() {
		toStdStreams = loggingToStdStreams;
		if (loggingToStdStreams == true) {
			try {
				// The Debugger class is loaded by name so this code still runs where it is absent,
				// keeping the current streams. Where it exists, its out and err streams become
				// System.out and System.err.
				Class debugClass = Class.forName("com.ms.debug.Debugger"); // $JL-HARDCODED$msjvm call
				Field outField = debugClass.getField("out"); // $JL-HARDCODED$msjvm call
                System.setOut((PrintStream) outField.get(null));
				Field errField = debugClass.getField("err"); // $JL-HARDCODED$msjvm call
                System.setErr((PrintStream) errField.get(null));
			} catch (Exception e) {
				// debugger class not available, keep the current streams
			}
		} else {
			// Without console logging, System.out and System.err are redirected into the log, so
			// stray prints land in the buffer, the listeners and the file.
			PrintStream log = new LogPrintStream(this);
            System.setOut(log);
            System.setErr(log);

		}
		logFilename = null;
		timeZone = TimeZone.getDefault(); // the user's time zone; user.timezone may be unset until it is first read
		dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss"); // $JL-HARDCODED$standard java date format
		dateFormat.setTimeZone(timeZone);
		listeners = new Vector();
		// listeners and buffer must exist before the first write(), which dereferences both.
		buffer = new StringBuffer();
	}

	/**
	 * This method logs a warning status to the log for the specified object.
	 */
	public static void warning(String desc, Object source) {
		getInstance().logEntry(WARNING, desc, source);
	}

	private static void setFileWriter(Writer writer) {
		Log log = getInstance();
		if (log.printWriter != null) {
			System.err.println("Log.setFileWriter() was called more than once." + "  Ignoring this call." + log);
			try {
				writer.close();
			} catch (IOException e) {
				// nothing was written to it
			}
			return;
		}
		log.printWriter = new PrintWriter(writer, true);
		log.printWriter.write(log.buffer.toString());
	}

	/**
	 * Returns the contents of the log's buffer.
	 */
	public static String getContents() {
		return getInstance().buffer.toString();
	}

	/**
	 * Allows you to set the name of the log by providing a directory and a
	 * prefix, the date and the file suffix will then be added to the name.
	 */
	public static boolean setFilename(String dirToSetUp, String logPrefix) {
		String realDir = dirToSetUp;
		// A trailing separator is added so the filename can be appended directly. Either slash
		// style counts.
		if (realDir.endsWith("/") == false && realDir.endsWith("\\") == false) {
			realDir += "/"; // $JL-HARDCODED$
		}
		File realDirFile = new File(realDir);
		boolean okToContinue = true;
		// A missing directory is created. An existing one is first pruned of old logs with this
		// prefix.
		if (realDirFile.exists() == false) {
			realDirFile.mkdirs();
		} else {
			// Make sure there's not TOO much log files down in here...
			okToContinue = checkDir(realDir, logPrefix);
		}
		if (okToContinue == true) {
			String filename = Log.getSuggestedFilename(logPrefix);
			String path = realDir + filename;
			FileOutputStream fos = null;
			Writer out = null;
			try {
			    // Write out UTF8 BOM
                fos = new FileOutputStream(path);
                // These three bytes are the UTF-8 byte order mark, written raw before the UTF-8
                // writer wraps the stream.
                fos.write(0xef);
                fos.write(0xbb);
                fos.write(0xbf);
                out = new OutputStreamWriter(fos, "UTF8"); //$NON-NLS-1$
			} catch (IOException e) {
				System.err.println("SetFilename(): could not create " + path); // $JL-DISPLAY$
				try {
					if (fos != null) fos.close();
				} catch (IOException ce) {
					// already reported above
				}
				return false;
			}
			// The writer is installed before the name is recorded. A failure to open returns false
			// earlier and sets neither.
			Log.setFileWriter(out);
			Log.setActualFilename(filename);
			return true;
		}
		return false;
	}

	/**
	 * This method logs a status to the log for the specified object.
	 */
	public static void error(Object data, Object source) {
		getInstance().logEntry(ERROR, data, source);
		// Callbacks run even if the ERROR level has been disabled, since this loop does not check
		// traceLevels.
		if (errorCallbacks != null) {
			int callbackCount = errorCallbacks.length;
			for (int i = 0; i < callbackCount; i++) {
				// data must not be null here, because this toString() is outside logEntry's catch.
				errorCallbacks[i].onLogError(data.toString());
			}
		}
	}

	/**
	 * This method prefixes the message with a timestamp in the format
	 * MM/dd HH:mm:ss, for example: 02/25 17:17:10
	 */
	private String createStampedMessage(String statusMsg) {
		Date date = new Date();
		StringBuffer timeStamp = new StringBuffer(dateFormat.format(date));
		timeStamp.append(' ');
		timeStamp.append(statusMsg);
		return timeStamp.toString();
	}

	/**
	 * This method prints all active threads of the topmost thread group
	 * reachable from the current thread, including all subgroups. All output
	 * goes to the log.
	 */
	public static void printThreads() {
		Thread ct = Thread.currentThread();
		println("Current thread name: " + ct.getName());
		ThreadGroup tg = ct.getThreadGroup();
		if (tg == null) {
			println("Log.printThreads: current thread group is null, unable to print threads");
			return;
		}
		ThreadGroup tgParent = tg.getParent();
		if (tgParent != null) {
			// Climbs to the root thread group so every reachable thread is listed, not just the
			// current group's.
			while (true) {
				ThreadGroup ptgParent = tgParent.getParent();
				if (ptgParent == null) {
					break;
				}
				tgParent = ptgParent;
			}
		} else {
			tgParent = tg;
		}
		println("    List of active threads:");
		// activeCount() is only an estimate, so the array is doubled. enumerate() drops threads
		// that do not fit.
		Thread tArray[] = new Thread[tgParent.activeCount() * 2];
		int number = tgParent.enumerate(tArray, true);
		for (int i = 0; i < number; i++) {
			StringBuffer tName = new StringBuffer(tArray[i].getName());
			// Pads names to 32 characters so the priority column lines up.
			if (tName.length() < 32) {

				int difference = 32 - tName.length();
				for (int j = 0; j < difference; j++) {
					tName.append(' ');
				}
			}
			println("        " + i + ") Name: " + tName + " Priority: " + tArray[i].getPriority());
		}
		println("");
	}

	/** the number of trace levels we have defined */
	public static int getNumberOfTraceLevels() {
		return NUMBER_OF_TRACE_LEVELS;
	}

	/**
	 * Created lazily on first use, which is when the constructor's stream setup runs.
	 */
	static Log getInstance() {
		if (instance == null) {
			instance = new Log();
		}
		return instance;
	}

	/**
	 * Finds out a trace level number by looking for a property with a key that
	 * starts with "trace.*"<br />
	 * Traces the trace level number and adds the trace level
	 */
	public static void addTraceLevelsFromProperties(Properties props) {
		Enumeration names = props.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if (name.startsWith("trace.")) { // $JL-HARDCODED$feature
                println("Adding trace level: " + name); // $JL-DISPLAY$
				// 6 is the length of "trace.", so "trace.audio" gives "audio". The property value
				// is ignored, so the key alone enables the level, even "trace.audio=false".
				String traceName = name.substring(6);
				// Names are matched case-sensitively against the display strings, not the constant
				// names, so "trace.appShare" enables APP_SHARE.
				int traceLevel = Log.getTraceLevelByName(traceName);
				if (traceLevel != -1) {
					Log.addTraceLevel(traceLevel);
				} else {
					println("Could not add trace level: " + traceName); // $JL-DISPLAY$
				}
			}
		}
	}

	/**
	 * returns the tracelevel associated with the logLevelString given, returns
	 * -1 if no level is associated
	 */
	public static int getTraceLevelByName(String logLevelString) {
		int returnValue = -1;
		// Returns the first match. Null slots are skipped, so level 0 can never be found by name.
		for (int i = 0; i < LOG_TRACE_LEVELS; i++) {
			if (levelStrings[i] == null) {
				continue;
			} else if (levelStrings[i].equals(logLevelString)) {
				returnValue = i;
				break;
			}
		}
		return returnValue;
	}
}
