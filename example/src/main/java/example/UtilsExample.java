package example;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import utils.PropertyInputStream;
import utils.jar.JarExtractor;
import utils.jar.Monitor;
import utils.log.Log;

/**
 * Shows how a program calls the utils library: it extracts an archive into a directory, lists
 * the archive's entries, loads a properties file and turns on the trace levels it names, logging
 * each step into a log file in that directory.
 * Usage: UtilsExample ARCHIVE DIRECTORY PROPERTIES
 */
public class UtilsExample
{
	public static void main(String args[]) throws Exception
	{
		String archive = args[0];
		String dir = args[1];
		String propsFile = args[2];

		// Chosen before the first use of Log, so its lines also go to the console.
		Log.logToStdStreams(true);
		Log.setFilename(dir, "example");
		Log.println("Logging to " + new File(dir, Log.getActualFilename()));

		Log.println("Extracting " + archive + " into " + dir);
		JarExtractor extractor = new JarExtractor(dir, archive, null, new Monitor()
		{
			public void uncompressedFile(int totalUncompressed, int totalToUncompress)
			{
				Log.println(totalUncompressed + " of " + totalToUncompress);
			}
		});
		extractor.unjarIt();

		Vector names = extractor.getNames();
		for (int i = 0; i < names.size(); i++)
		{
			Log.println("Entry: " + names.elementAt(i));
		}

		Properties props = new Properties();
		PropertyInputStream is = new PropertyInputStream(new File(propsFile));
		props.load(is);
		is.close();
		Log.println("Loaded " + props.size() + " properties from " + propsFile);
		Log.addTraceLevelsFromProperties(props);
		// Written only when the properties hold trace.utils.
		Log.trace(Log.UTILS, "Done", null);
	}
}
