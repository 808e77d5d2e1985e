/*
 * Extends the base extractor to unpack an offline playback package, rewrite its launch properties
 * and run a native launcher. setArgs, called first from main, records the arguments, shows a small
 * splash window and deletes older extracted directories; a daemon thread removes the splash once a
 * named native event is signalled or times out. After the base extract, customSetup unpacks zips
 * nested in the target directory, fills placeholders in the properties file, writes a marker file
 * and blocks until the launcher process exits. The fields set in setArgs are shared by all later
 * steps.
 */
package offline;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Properties;

import utils.PropertyInputStream;

/**
 * Offline extractor PlaybackServer class
 */
public class OfflinePlaybackExtractor extends IOfflineExtractor {	
	String zipFilename;
	String unzipDirectory;
	String loadingMsg; 
	String language;
	String country;
	String eventname;
	
	/**
	 * These paths are relative to unzipDirectory and are joined to it with backslashes.
	 */
	static String PLAYBACK_PROPERTIES = "properties\\offlinePlayback.crnd";
	static String EVENTNAME_PROPERTIES = "eventname.prop";
	static String EVENTNAME_KEY = "EventName";
	static String LAUNCHER_EXE = "\\bin\\launcher.exe";
	/**
	 * Written by markStart; cleanupOld compares its modification time with PREFERENCES_FILE to
	 * choose directories to delete.
	 */
	static String MARKER_FILE = "launched.txt";
	static String PREFERENCES_FILE = "properties\\offlineplayer.preferences";
	FastSplash fs;
	Frame aFrame;
	LoadingRunnable loading;
	/**
	 * Name of the native event that waitForClose waits on before the splash is removed.
	 */
	private static final String CLOSEWINDOW_GUID = "{7980D4A3-A4D6-4ec8-9AD3-7F0D66CC1D0F}";
	
	/** FastSplash class**/
	public static class FastSplash extends Window 
	{
		int fwidth;
		int fheight;
		final OfflinePlaybackExtractor owner;

		public FastSplash(OfflinePlaybackExtractor extractor, Frame parent) 
		{
			super(parent);
			owner = extractor;
			fwidth = 170;
			fheight = 50;
			setSize( fwidth, fheight);
			setBackground(Color.lightGray);
			Rectangle screenRect = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
			// Centres the window; on a 1920x1080 screen the top-left corner is (960-85, 540-25) =
			// (875, 515).
			setLocation( screenRect.width/2 - fwidth/2, screenRect.height/2 - fheight/2);
		}
	
		public void paint(Graphics g) 
		{
			g.setFont(new Font("SansSerif", Font.PLAIN, 15));
			g.drawRect(0,0,size().width-1,size().height-1);
			// The message is read from the owner on each repaint; when it is null only the border
			// is drawn.
			if (owner.loadingMsg != null)
				g.drawString(owner.loadingMsg, 20, 29);		
		}
}   
	/**
		 *	LoadingRunnable 
	 */
	class LoadingRunnable implements Runnable
	{
		/**
		 * Runs on the thread calling showLoading, so the splash is already visible before setArgs
		 * goes on to cleanupOld; it also assigns the outer fs and aFrame fields that clearLoading
		 * later disposes.
		 */
		public LoadingRunnable()
		{
			aFrame = new Frame();
			fs = new FastSplash(OfflinePlaybackExtractor.this, aFrame);
			fs.setVisible(true);
		}
		
		public void run() 
		{
			// Blocks on the background thread until the event is signalled or 20 seconds pass,
			// then hides and disposes both windows.
			waitForClose();
			clearLoading();
		}
		
		public void clearLoading()
		{
			fs.setVisible(false);
			fs.dispose();
			aFrame.setVisible(false);
			aFrame.dispose();
			fs=null;
			aFrame=null;
		}
	}

	/**
	 * constructor */
	public OfflinePlaybackExtractor()
	{
	}
	
	
	/**
   * cleanupOld
	 * 	  */
	public void cleanupOld()
	{
		try
		{	
			// The parent is taken up to the last backslash, e.g. "C:\cache\ev1" gives "C:\cache";
			// a path with no backslash makes substring throw, which the catch below prints.
			int lastslash = unzipDirectory.lastIndexOf("\\");
			String cleanupdir = unzipDirectory.substring(0, lastslash);
		
			System.out.println("OfflinePlaybackExtractor.setZipInfo cleaning from "+cleanupdir);
			
			File dir = new File(cleanupdir);
			// find extracted directories that are no longer in use
			String res[] = dir.list(new ZipFilenameFilter());
			for (int i=0; i<res.length; i++)
			{
				File idir = new File(dir, res[i]);
				File zips = new File(dir, res[i]+".zip");
		
				System.out.println("OfflinePlaybackExtractor.setZipInfo deleting unused dir "+idir+" & zip "+zips);
				if (idir.exists())
					deleteFiles(idir);
				
				// deleteFiles only empties the directory, so the directory itself and its sibling
				// "<name>.zip" are removed here.
				idir.delete();
				zips.delete();
			}
		}
		catch (Throwable th)
		{
			System.out.println("OfflinePlaybackExtractor.setZipInfo throwable "+th);
		}
		
}
	
	/** showLoading **/
	public void showLoading()
	{
		loading = new LoadingRunnable();
		Thread t = new Thread(loading);
		// A daemon thread does not keep the JVM alive if the wait is still pending when main
		// finishes.
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * This method returns a new string with all occurances of inputString being replaced with newString
	 * in the target string.
	 * @param The input string
	 * @param The string to replace
	 * @param The string to put in instead
	 * @return The modified string
	 */
	public String replaceString(String s, String stringToRemove, String newString)
	{
		int loc = 0;
		int oldLoc = 0;
		int originalLength = 0;
		StringBuffer modifiedString = new StringBuffer("");
		boolean done = false;
		String targetString = s;

		while (!done)
		{
			// Example: s "a\b", remove "\", new "/": match at 1 appends "a" and "/", oldLoc
			// becomes 2, the next search fails and "b" is appended, giving "a/b".
			if ((loc=targetString.indexOf(stringToRemove,oldLoc)) !=-1)
			{
				modifiedString.append(targetString.substring(oldLoc, loc));
				modifiedString.append(newString);
				oldLoc = loc + stringToRemove.length();
				originalLength = targetString.length();
				// A match ending exactly at the end leaves no tail to copy, so the loop stops
				// without the else branch.
				if (oldLoc >= originalLength)
				{
					done = true;
					continue;
				}
			}
			else
			{
				modifiedString.append(targetString.substring(oldLoc));
				done = true;
			}
		}

		return (modifiedString.toString());
	}

	/**
		* set the args for the extractor 
		* @param a list of args
  */
	public void setArgs(String args[])
	{
		zipFilename = null;
		unzipDirectory = null;
		loadingMsg = null;
		String backFile = null;
		language = null;
		country = null;
		eventname = null;

		int argc = 0;
	
		if (args != null && argc < args.length)
		{
			// Argument order: zip, unzip directory, the class name main reads, language, country,
			// loading message; language therefore starts at the fourth argument.
			zipFilename = args[argc++];
			if (argc < args.length)
				unzipDirectory = args[argc++];	
			if (argc < args.length)
				backFile = args[argc++];	
			if (argc < args.length)
				language = args[argc++];	
			if (argc < args.length)
				country = args[argc++];	
			if (argc < args.length)
				loadingMsg = args[argc++];	
		}
		
		// The splash must exist before cleanupOld, and both run before main calls extract.
		showLoading();
		cleanupOld();
		
	}
	
	/**
		* runLauncher 
  */
	public void runLauncher()
	{
		getcp();
		String rootDir = unzipDirectory;
		
		String cmdLine[] = new String[2];
		cmdLine[0] = rootDir+LAUNCHER_EXE;
		// E.g. unzipDirectory "C:\cache\ev1" runs "C:\cache\ev1\bin\launcher.exe" with
		// "C:\cache\ev1\properties\offlinePlayback.crnd" as its argument.
		cmdLine[1] = rootDir+"\\"+PLAYBACK_PROPERTIES;
		Process myProcess = null;

		try 
		{
			for (int i=0; i<cmdLine.length; i++)
			{
				System.out.print(cmdLine[i]+" ");
			}
			System.out.println("");

			myProcess = Runtime.getRuntime().exec(cmdLine);
		}
		catch (Throwable e) 
		{
			System.out.println("OfflinePlaybackExtractor.runLauncher:IOException "+e);
			return;
		}

		// wait for the launcher to exit
		try 
		{
			// Blocks until the launcher exits, so customSetup and main's System.exit only happen
			// after playback ends.
			myProcess.waitFor();
		}
		catch (InterruptedException ex) 
		{
			System.out.println("OfflinePlaybackExtractor.runLauncher:InterruptedException "+ex.getMessage());
		}
	}
	
	/**
	 * Recursively deletes everything inside startFile but not startFile itself; returns true only
	 * if every delete succeeded, and false for null or a non-directory.
	 */
	public boolean deleteFiles(File startFile) throws Throwable
	{
		// check for startfile / all content disposed of...
		if ( (startFile == null) || (!startFile.isDirectory()))
		{
			return false;
		}

		boolean empty = true;

		// delete all files in that directory
		String[] filesDir = startFile.list();

		for (int i=0; i< filesDir.length; i++)
		{
			File temp = new File(startFile, filesDir[i]);
			if (temp.isDirectory())
			{
				// Contents of a subdirectory are removed first, because File.delete cannot remove
				// a directory that still has entries.
				empty &= deleteFiles(temp);
			}
			empty &= temp.delete();
		}

		return empty;
	}

	
	private static native int WaitForSingleObject(int nHandle, int nTimeout);

	/** wait for exit flag
	 */
	public void waitForClose()
	{
		int nHandle = CreateEvent(0, true, false, CLOSEWINDOW_GUID);
		if ( nHandle !=0 )
		{
			// Timeout is in milliseconds, so the splash stays at most about 20 seconds when no
			// signal arrives.
			WaitForSingleObject(nHandle, 20000);
			CloseHandle( nHandle);
		}
	}

	/**
	 * Builds a semicolon-separated list of absolute paths of the .jar files in lib, e.g. a.jar and
	 * b.txt give "<abs path>\a.jar;" with a trailing semicolon; no lib directory gives "".
	 */
	public String getcp() {
		String cp = "";
		File ld = new File(unzipDirectory+"/lib");
		if (ld.exists()) {
			String list[] = ld.list();
			for (int i=0; i<list.length; i++) {
				
				File f = new File(unzipDirectory+"/lib", list[i]);
				if (list[i].endsWith(".jar"))
					cp+= f.getAbsolutePath()+";";
			}
			return cp;
		}else
			return "";
	}
	
	public void fixProperties() throws Throwable {
	
		String launchFile = unzipDirectory+"\\"+PLAYBACK_PROPERTIES;
		
		StringBuffer sbuf = new StringBuffer();
		FileReader fis = new FileReader(launchFile);
		BufferedReader br = new BufferedReader(fis);
		String line = null;
		
		try {
			while ((line=br.readLine()) != null) {
				// Lines are rejoined with CRLF whatever their original endings were.
				sbuf.append(line).append("\r\n");				
			}
		} finally {
			br.close();
		}
		String outbuff = sbuf.toString();
		
		Properties props = null;
		try
		{
			File zipprops = new File(unzipDirectory, EVENTNAME_PROPERTIES);
			if (zipprops.exists()) {
				props = new Properties();
				PropertyInputStream is = new PropertyInputStream(zipprops);
				try {
					props.load(is);
				} finally {
					is.close();
				}
			}
		}
		catch (Exception e) 
		{
			System.out.println("loadOptions: "+e.getMessage());
			e.printStackTrace();
			props = null;
		}
		

		// "--" is kept when eventname.prop is missing, unreadable or lacks the EventName key.
		eventname = "--";
		if (props != null && props.containsKey(EVENTNAME_KEY))
			eventname = (String) props.get(EVENTNAME_KEY);

		String loc = "file://localhost/"+replaceString(unzipDirectory,"\\","/");
		
		eventname = replaceString(eventname, "\"", "");
		String newOutbuff = replaceString(outbuff,"%eventname%", eventname );
		newOutbuff = replaceString(newOutbuff,"%local%", loc );
		newOutbuff = replaceString(newOutbuff,"%locl%", language );
		newOutbuff = replaceString(newOutbuff,"%locc%", country );
		// Runs after the other substitutions, so "%20" inside substituted values also becomes a
		// space.
		newOutbuff = replaceString(newOutbuff,"%20", " " );

		// The file is read with the platform default charset but written back as UTF-8,
		// overwriting it in place.
		OutputStreamWriter osw = 
			new OutputStreamWriter(new FileOutputStream(launchFile), "UTF8");
		BufferedWriter bw = new BufferedWriter(osw);
		bw.write(newOutbuff);
		bw.close();			
	}
	
	/**
		 * extract nested zips, fix the properties and start the launcher
	 */
	public void customSetup()
	{
		try
		{
			File ud = new File(unzipDirectory);
			if (ud.exists()) {
				// The listing is taken once, so zips produced by extracting a nested zip are not
				// themselves extracted in this pass.
				String list[] = ud.list();
				for (int i=0; i<list.length; i++) {
					if (list[i].endsWith(".zip")) {
						File zips = new File(unzipDirectory, list[i]);
						extract(zips.getAbsolutePath(), unzipDirectory);
						zips.delete();
					}
				}
				// Placeholders can only be filled after the nested zips have been unpacked, and
				// the marker is written before the launcher blocks.
				fixProperties();	
				markStart();
				runLauncher();
			}
		}
		catch (Throwable th)
		{
			System.out.println("Exception in OfflineExtractor.customSetup "+th);
			th.printStackTrace(System.out);
		}
	}
	
	/**
	* native event used to wait for the close signal
	*/
	private static native int CreateEvent(int lpAttrs, boolean bManualReset, boolean bInitialState, String utf8EventName);
	
	private static native boolean CloseHandle(int nHandle);
	
	class ZipFilenameFilter implements FilenameFilter
	{
		public boolean accept(File directory, String filename)
		{
			boolean flag = false;

			File afile = new File(directory, filename);

			if (afile.isDirectory())
			{
				File marker = new File(afile, MARKER_FILE);
				File props = new File(afile, PREFERENCES_FILE);
				// Selects a directory only when both files exist and the preferences file was
				// modified after the launch marker was written.
				if (marker.exists() && props.exists() && marker.lastModified() < props.lastModified())
				{
					flag = true;
				}
			}

			return flag;
		}
	}
	
	/**
	* mark start of playback - so we can recycle the unzipped directory
  */
	public void markStart()
	{
		try
		{
			// Overwrites any earlier marker, so its timestamp records the latest launch from this
			// directory.
			FileWriter fw = new FileWriter(unzipDirectory+"/"+MARKER_FILE);
			String txt = "Launched playback "+(new Date());
			fw.write(txt);
			fw.flush();
			fw.close();
		}
		catch (Throwable th)
		{
			System.out.println("OfflinePlaybackExtractor.markStart:Exception "+th.getMessage());
		}
	}
}
